/*
 * Tests pick-ups, which are actors of typeId ITEM whose kind is their animIndex. pickUp walks to
 * one and presses 5 until it goes inactive. The tests heal, add score, fill the meter, and take a
 * knife that gives cuts until its uses run out and it drops. They also check the 4 key turning an
 * attack left, a knockdown dropping the knife, and a broken crate leaving a heal item.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PickupTest {
    /**
     * ITEM and CRATE are typeIds; HEAL, SCORE, POWER and KNIFE are animIndex values for Play.find.
     */
    static final int ITEM = 18, HEAL = 0, SCORE = 1, POWER = 2, KNIFE = 3, CRATE = 5;

    /** Walks to a pick-up and presses 5 until it is taken. */
    static void pickUp(Actor item) throws Exception {
        // At most 10 tries, each walking to within 10 pixels and waiting 500 ms.
        for (int i = 0; i < 10 && item.active; i++) {
            Play.walkTo(item, 10);
            Play.press(Play.FIVE);
            Thread.sleep(500);
        }
        Play.check(!item.active, "picked up");
    }

    public void pickUpsHealScoreFillTheMeterAndArm() throws Exception {
        Actor player = Play.newGame();
        MainCanvas canvas = Play.canvas();

        // Damage first, so the heal has room to show.
        player.takeDamage(10);
        int hp = player.hp;
        pickUp(Play.find(ITEM, HEAL));
        Play.check(player.hp > hp && player.hp <= player.maxHp, "healed to " + player.hp + ", at most " + player.maxHp);

        int score = Integer.parseInt(String.valueOf(MainCanvas.scoreDigits));
        pickUp(Play.find(ITEM, SCORE));
        Play.check(Integer.parseInt(String.valueOf(MainCanvas.scoreDigits)) >= score + 500, "500 more points");

        int meter = canvas.meterValue;
        pickUp(Play.find(ITEM, POWER));
        // The gain may stop at maxMeter: from 90 with a maximum of 100, at least 100 is expected.
        Play.check(canvas.meterValue >= Math.min(meter + 40, canvas.maxMeter), "meter " + canvas.meterValue);

        pickUp(Play.find(ITEM, KNIFE));
        Play.check(player.modeFlags == 32 && player.chargeValue == 6 && canvas.itemFrame == KNIFE, "armed with 6 uses");
        // Down to one use, so the next cut spends the knife.
        player.chargeValue = 1;
        long end = System.currentTimeMillis() + 40000;
        boolean cut = false, dropped = false;
        while (player.modeFlags != 0) {
            Play.check(System.currentTimeMillis() < end, player.chargeValue + " uses left");
            Play.walkTo(Play.nearestEnemy(), 26);
            Play.press(Play.FIVE);
            // 32768 is the knife's cut action.
            cut |= player.actionState == 32768;
            // After each press, up to 15 polls 40 ms apart, 600 ms, look for the knife back on the
            // ground with modeFlags cleared.
            for (int f = 0; f < 15 && !dropped; f++) {
                Thread.sleep(40);
                dropped = player.modeFlags == 0 && Play.find(ITEM, KNIFE) != null;
            }
        }
        Play.check(cut, "cut with the knife");
        Play.check(dropped, "the spent knife dropped");
    }

    public void keyFourTurnsAPunchOrACutLeft() throws Exception {
        Actor player = Play.newGame();
        // Without a knife the attack action is 2097152; with one it is 32768.
        attackAndPressFour(player, 2097152);
        pickUp(Play.find(ITEM, KNIFE));
        attackAndPressFour(player, 32768);
    }

    /** Faces right, starts an attack with 5 and, in the next frame, presses 4, the other left key. */
    static void attackAndPressFour(Actor player, int attack) throws Exception {
        MainCanvas canvas = Play.canvas();
        Play.press(Play.RIGHT);
        Play.check(!player.facingLeft, "faces right");
        // Each key is pressed and held until a frame takes it, so 4 arrives while the attack from
        // 5 runs.
        int[] keys = {Play.FIVE, Canvas.KEY_NUM4};
        for (int key : keys) {
            canvas.keyPressed(key);
            for (int i = 0; canvas.pendingPress != 0; i++) {
                Play.frameWait(i);
            }
        }
        Play.check(player.actionState == attack && player.facingLeft, "turned left in attack " + player.actionState);
        canvas.keyReleased(Play.FIVE);
        canvas.keyReleased(Canvas.KEY_NUM4);
        Thread.sleep(500);
    }

    public void aKnockedDownPlayerDropsTheKnife() throws Exception {
        Actor player = Play.newGame();
        pickUp(Play.find(ITEM, KNIFE));
        player.takeDamage(player.hp);
        for (int i = 0; Play.find(ITEM, KNIFE) == null; i++) {
            Play.frameWait(i);
        }
        // Picked up with 6 uses, the dropped knife's hp reads 4.
        Play.check(player.modeFlags == 0 && Play.find(ITEM, KNIFE).hp == 4, "dropped, with its uses but two");
    }

    public void aBrokenCrateLeavesItsItem() throws Exception {
        Play.newGame();
        Actor crate = Play.find(CRATE, -1);
        int heals = heals();
        // At most 20 hits on the crate.
        for (int i = 0; crate.hp > 0; i++) {
            Play.check(i < 20, "the crate stands");
            Play.walkTo(crate, 30);
            Play.press(Play.FIVE);
        }
        // The crate's item may appear a few frames after it breaks.
        for (int i = 0; heals() == heals; i++) {
            Play.frameWait(i / 4);
        }
    }

    /**
     * Counts the active heal items, compared before and after the crate breaks.
     */
    static int heals() throws InterruptedException {
        int n = 0;
        for (Actor a : Play.canvas().actors) {
            n += a != null && a.typeId == ITEM && a.animIndex == HEAL && a.active ? 1 : 0;
        }
        return n;
    }
}
