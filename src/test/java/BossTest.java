/*
 * Plays the two boss fights of stage 2 inside the running MIDlet. Each test continues a saved
 * stage 2 game through stageTwo and cuts a boss's HP with takeDamage into its low range. It then
 * calls knee, which grabs the boss and presses 5 until Actor.inQteA or Actor.bossMode turns on.
 * The tests mash 5, let the slider run out, or key in the shown sequence, and poll actor fields
 * through Play.frameWait until the expected state appears.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class BossTest {
    /**
     * Actor typeIds for Play.find; the second boss's summons are also checked against BOSS_A.
     */
    static final int BOSS_A = 9, BOSS_B = 12;

    /** Continues a game saved at stage 2, as after stage 1, and closes the first boss's words. */
    static Actor stageTwo() throws Exception {
        Play.save(2, 0);
        Play.mainMenu();
        // Item 1 opens the screen with saveCursor; choosing 1 there loads the save, as MenuTest
        // shows with its score.
        Play.select("startMenuIndex", 1, 1048576);
        Play.select("saveCursor", 1, Play.GAME);
        Play.closeDialog();
        return Play.player();
    }

    /** Grabs a boss and knees it: it gets up into its quick-time sequence. */
    static void knee(Actor boss) throws Exception {
        // Play.grab returns the player's holding action, and 512 is the boss hold.
        Play.check(Play.grab(boss) == 512, "holds the boss");
        Play.press(Play.FIVE);
        // Serves both bosses: boss A raises inQteA, boss B bossMode. With i / 10, frameWait fails
        // once i passes 10010, after about 50 seconds of 5 ms sleeps.
        for (int i = 0; !Actor.inQteA && !Actor.bossMode; i++) {
            Play.frameWait(i / 10);
        }
    }

    public void bossAFallsToAMashedQteA() throws Exception {
        stageTwo();
        Actor boss = Play.find(BOSS_A, -1);
        // The check below proves that 60 damage reaches a fifth of maxHp; if maxHp changes, this
        // amount must change too.
        boss.takeDamage(60);
        Play.check(boss.strengthPercent == 0 && boss.hp <= boss.maxHp / 5, "below a fifth of its HP");
        knee(boss);
        for (int i = 0; Actor.inQteA; i++) {
            // One press of 5 each pass; 200 presses without closing the sequence fail, with the
            // slider position in the message.
            Play.check(i < 200, "QTE A still open, slider at " + Play.canvas().sliderPos);
            Play.press(Play.FIVE);
        }
        for (int i = 0; boss.stateType != 128; i++) {
            Play.frameWait(i / 4);
        }
        Play.check(boss.hp <= 0, "defeated");
    }

    public void qteALostWhenTheSliderRunsOut() throws Exception {
        Actor player = stageTwo();
        Actor boss = Play.find(BOSS_A, -1);
        boss.takeDamage(60);
        // Kept to show that a lost sequence leaves the boss's HP untouched.
        int bossHp = boss.hp;
        knee(boss);
        int hp = player.hp;
        // No key is pressed, so the slider runs out.
        for (int i = 0; Actor.inQteA; i++) {
            Play.frameWait(i / 10);
        }
        Play.check(player.hp <= hp - 20 && boss.hp == bossHp && boss.stateType == 2, "the player pays, the boss stands");
    }

    public void bossBQteBRoundsCostItAFifthAndBringSummonsUntilItFalls() throws Exception {
        stageTwo();
        Actor bossA = Play.find(BOSS_A, -1);
        // Twice its HP kills boss A whatever it has left, and its death opens the dialog closed
        // next.
        bossA.takeDamage(bossA.hp * 2);
        Play.closeDialog();
        Actor boss = Play.find(BOSS_B, -1);
        boss.takeDamage(75);
        // With a maxHp of 100, say, hp is at most 40 and each won round costs 20, so there are at
        // most two rounds, with summons only between them.
        Play.check(boss.strengthPercent == 0 && boss.hp <= boss.maxHp * 2 / 5, "below two fifths of its HP");
        while (boss.hp > 0) {
            int hp = boss.hp;
            knee(boss);
            MainCanvas canvas = Play.canvas();
            // Key codes are KEY_NUM0 plus the digit, since MIDP numbers the keys 0 to 9 in a row:
            // digit 7 gives KEY_NUM7.
            while (Actor.bossMode && canvas.pressIndex < canvas.sequenceLength) {
                Play.press(Canvas.KEY_NUM0 + canvas.sequenceKeys[canvas.pressIndex]);
            }
            // Waits until the sequence is over and the HP has changed, so the check below sees the
            // round's result.
            for (int i = 0; Actor.bossMode || boss.hp == hp; i++) {
                Play.frameWait(i / 10);
            }
            Play.check(boss.hp == hp - boss.maxHp / 5, "a won round costs a fifth");
            if (boss.hp > 0) {
                for (int i = 0; boss.childCount != 2; i++) {
                    Play.frameWait(i / 10);
                }
                for (Actor a : canvas.actors) {
                    // Summons point back to their boss by holding its uid in parentIndex.
                    if (a != null && a.parentIndex == boss.uid) {
                        Play.check(a.typeId == BOSS_A || a.typeId == 11, "summons 9 and 11");
                        a.takeDamage(a.hp * 2);
                    }
                }
                // Summons must be gone before the next knee, or the grab could reach one of them.
                for (int i = 0; boss.childCount != 0; i++) {
                    Play.frameWait(i / 10);
                }
            }
        }
        Play.waitScreen(Play.MAIN_MENU);
        // The score is kept as a char array of digits.
        int score = Integer.parseInt(String.valueOf(MainCanvas.scoreDigits));
        // Item 3 opens the screen that shows bestScore.
        Play.select("startMenuIndex", 3, 524288);
        Play.check(score > 0 && Play.intField("bestScore") == score, "the new best score shows");
    }
}
