import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

/** Drives the running game from a test: loaded, like the game, through the MIDlet's class loader. */
class Play {
    /**
     * Negative device codes for the soft keys and arrows; FIVE is the digit key.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIVE = Canvas.KEY_NUM5;
    static final int MAIN_MENU = 128, GAME = 256, PAUSE_MENU = 512, PRESS_ANY_KEY = 262144;

    static MainCanvas canvas() throws InterruptedException {
        // Up to 1000 tries of 10 ms, about 10 s, for the MIDlet to show its canvas.
        for (int i = 0; i < 1000; i++) {
            if (TMIDlet.instance != null && Display.getDisplay(TMIDlet.instance).getCurrent() instanceof MainCanvas) {
                return (MainCanvas) Display.getDisplay(TMIDlet.instance).getCurrent();
            }
            Thread.sleep(10);
        }
        throw new AssertionError("the MIDlet shows no MainCanvas");
    }

    /** Presses and releases a key, each seen by one frame of the game. */
    static void press(int keyCode) throws InterruptedException {
        MainCanvas canvas = canvas();
        canvas.keyPressed(keyCode);
        // pendingPress clears when a frame takes the key; releasing earlier could let a frame miss
        // the press.
        for (int i = 0; canvas.pendingPress != 0; i++) {
            frameWait(i);
        }
        canvas.keyReleased(keyCode);
        for (int i = 0; canvas.pendingRelease != 0; i++) {
            frameWait(i);
        }
    }

    /** Holds a key down for about the given number of frames, then lets the move end. */
    static void hold(int keyCode, int frames) throws InterruptedException {
        canvas().keyPressed(keyCode);
        // About 80 ms a frame: 10 frames hold the key for 800 ms.
        Thread.sleep(frames * 80L);
        canvas().keyReleased(keyCode);
        // 320 ms lets the move end after the release.
        Thread.sleep(320);
    }

    /** Sleeps a little for the i-th time in a wait for the game, failing after about five seconds. */
    static void frameWait(int i) throws InterruptedException {
        // 1000 sleeps of 5 ms, about 5 s, when i counts single waits; callers passing i / 10 wait
        // ten times longer.
        if (i > 1000) {
            throw new AssertionError("the game stopped drawing frames");
        }
        Thread.sleep(5);
    }

    /** Waits, at most half a minute, for the game to show a screen (its GameScreen.currentScreen). */
    static void waitScreen(int screen) throws InterruptedException {
        for (int i = 0; GameScreen.currentScreen != screen; i++) {
            // 3000 tries of 10 ms, about 30 s.
            if (i > 3000) {
                throw new AssertionError("screen " + GameScreen.currentScreen + " shown, not " + screen);
            }
            Thread.sleep(10);
        }
    }

    /** Goes through the start-up to the main menu, or back to it from elsewhere. */
    static void mainMenu() throws InterruptedException {
        MainCanvas canvas = canvas();
        // 0, 65536 and PRESS_ANY_KEY are start-up screens: wait for press-any-key and press 5;
        // from elsewhere jump straight to the menu.
        if (GameScreen.currentScreen == 0 || GameScreen.currentScreen == 65536 || GameScreen.currentScreen == PRESS_ANY_KEY) {
            waitScreen(PRESS_ANY_KEY);
            press(FIVE);
        } else if (GameScreen.currentScreen != MAIN_MENU) {
            canvas.showScreen(MAIN_MENU);
        }
        waitScreen(MAIN_MENU);
    }

    /** Writes the game's save record (MainCanvas.saveProgress's layout): a game to continue at a stage with a score. */
    static void save(int stage, int score) throws Exception {
        ByteArrayOutputStream record = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(record);
        // Order and sizes must match saveProgress: byte stage, int score, byte -1, long save time.
        out.writeByte(stage);
        out.writeInt(score);
        out.writeByte(-1);
        out.writeLong(System.currentTimeMillis());
        ResourceReader.accessRecord("sclm", 1, record.toByteArray(), false);
    }

    /** Moves a menu's highlight (held in the canvas field given) to an item. */
    static void choose(String indexField, int item) throws Exception {
        // The highlight is read back from the canvas field after each press, so the loop stops on
        // the field's value, not a count.
        while (intField(indexField) != item) {
            press(DOWN);
        }
    }

    /** Chooses a menu item with 5 and waits for the screen it opens. */
    static void select(String indexField, int item, int screen) throws Exception {
        choose(indexField, item);
        press(FIVE);
        waitScreen(screen);
    }

    /** From the main menu, 开始游戏: waits until stage 1 runs and closes its first dialog. */
    static Actor newGame() throws Exception {
        mainMenu();
        select("startMenuIndex", 0, GAME);
        closeDialog();
        return player();
    }

    static void closeDialog() throws Exception {
        MainCanvas canvas = canvas();
        // First waits for a dialog to open, then pages it away with right soft until it is gone.
        for (int i = 0; !canvas.dialogActive; i++) {
            frameWait(i / 10);
        }
        for (int i = 0; canvas.dialogActive; i++) {
            frameWait(i);
            press(RIGHT_SOFT);
        }
    }

    static Actor player() throws InterruptedException {
        return canvas().actors[canvas().playerIndex];
    }

    /** The living enemy nearest the player, or null. */
    static Actor nearestEnemy() throws InterruptedException {
        Actor player = player(), nearest = null;
        for (Actor a : canvas().actors) {
            // stateType 4 marks enemies; the dead and those at 0 HP are skipped.
            if (a != null && a.stateType == 4 && !a.dead && a.hp > 0
                    && (nearest == null || Math.abs(a.x - player.x) < Math.abs(nearest.x - player.x))) {
                nearest = a;
            }
        }
        return nearest;
    }

    /** Walks to the nearest enemy and punches until no enemy is left or the time runs out. */
    static void fight(int seconds) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        Actor enemy;
        while ((enemy = nearestEnemy()) != null && GameScreen.currentScreen == GAME) {
            check(System.currentTimeMillis() < end, "enemies still standing: " + enemy.hp + " HP");
            walkTo(enemy, 26);
            press(FIVE);
        }
    }

    /** Walks up to an actor, to within reach on the x axis and a few pixels of depth, and faces it. */
    static void walkTo(Actor target, int reach) throws Exception {
        for (int i = 0; i < 100; i++) {
            Actor player = player();
            // Positions are 8.8 fixed point; >> 8 gives pixels, e.g. 5632 >> 8 = 22.
            int dx = (target.x - player.x) >> 8, dy = (target.y - player.y) >> 8;
            if (Math.abs(dy) > 3) {
                // About 4 px of depth a held frame: dy 12 holds 4 frames.
                hold(dy < 0 ? UP : DOWN, Math.abs(dy) / 4 + 1);
            } else if (Math.abs(dx) > reach) {
                int x = player.x;
                // About 6 px a frame beyond reach: 40 px away with reach 10 holds 6 frames.
                hold(dx < 0 ? LEFT : RIGHT, (Math.abs(dx) - reach) / 6 + 1);
                // 512 is 2 px; moving less means blocked. Below, - binds tighter than <<, so the
                // bound is (walkBottom - 40) << 8.
                if (Math.abs(player.x - x) < 512) {
                    // blocked, by an obstacle or a body on the ground: go round it
                    hold(player.y > canvas().stageMap.walkBottom - 40 << 8 ? UP : DOWN, 8);
                }
            } else {
                // Turns only when facing away; a press toward the target turns the player.
                if (player.facingLeft != dx < 0) {
                    press(dx < 0 ? LEFT : RIGHT);
                }
                return;
            }
        }
        throw new AssertionError("cannot reach the actor: at " + (target.x >> 8) + "," + (target.y >> 8) + " from "
                + (player().x >> 8) + "," + (player().y >> 8) + ", actions " + target.actionState + ", " + player().actionState);
    }

    /** Walks into an enemy until the player holds it; returns the holding action (512 a boss, 1024 a small enemy). */
    static int grab(Actor enemy) throws Exception {
        Actor player = player();
        // 512 holds a boss, 1024 a small enemy; the inner wait also stops on 256.
        for (int i = 0; i < 40 && (player.actionState & (512 | 1024)) == 0; i++) {
            walkTo(enemy, 30);
            int toward = enemy.x < player.x ? LEFT : RIGHT;
            canvas().keyPressed(toward);
            // Up to 8 × 80 ms for the walk-in to become a grab.
            for (int f = 0; f < 8 && (player.actionState & (256 | 512 | 1024)) == 0; f++) {
                Thread.sleep(80);
            }
            canvas().keyReleased(toward);
            Thread.sleep(200);
        }
        // The hold must be on this enemy, not on any other.
        check(Actor.targetIndex == enemy.uid, "holds the enemy");
        return player.actionState;
    }

    /** A living actor of a type, and with an animation if that is not negative. */
    static Actor find(int typeId, int anim) throws InterruptedException {
        for (Actor a : canvas().actors) {
            // First match in actor order; null if none.
            if (a != null && a.typeId == typeId && !a.dead && a.active && (anim < 0 || a.animIndex == anim)) {
                return a;
            }
        }
        return null;
    }

    static int intField(String name) throws Exception {
        return ((Number) field(canvas(), name)).intValue();
    }

    static Object field(Object target, String name) throws Exception {
        // getDeclaredField sees only fields declared on the target's own class, not inherited
        // ones.
        Field f = target.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(target);
    }

    static void check(boolean condition, String what) {
        if (!condition) {
            throw new AssertionError(what);
        }
    }
}
