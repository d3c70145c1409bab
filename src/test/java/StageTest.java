/*
 * Plays stage one from a new game with a seeded Random so runs repeat: the player walks, runs on a
 * double tap, takes a hit, fights until the score rises and reaches stage 2, whose save then
 * drives the main menu's continue option back into stage 2.
 */
import java.util.Random;

import javax.microedition.rms.RecordStore;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StageTest {
    public void aPlayerWalksRunsAndPunchesThroughStageOne() throws Exception {
        GameScreen.random = new Random(1);
        Actor player = Play.newGame();
        MainCanvas canvas = Play.canvas();
        Play.check(MainCanvas.stageNumber == 1 && !canvas.dialogActive, "stage 1 running, its dialog closed");
        int x = player.x;
        Play.hold(Play.LEFT, 6);
        // The distance is compared shifted left 8, here 10 << 8 = 2560.
        Play.check(player.x < x - (10 << 8), "walked left");
        Play.press(Play.LEFT);
        // A second press straight after the first makes the double tap.
        canvas.keyPressed(Play.LEFT);
        Thread.sleep(300);
        Play.check(player.actionState == 8, "runs on a double tap, action " + player.actionState);
        canvas.keyReleased(Play.LEFT);
        // Waits until the player has taken damage, the wait argument growing by one every three
        // passes.
        for (int i = 0; player.hp == player.maxHp; i++) {
            Play.frameWait(i / 3);
        }

        Play.fight(90);
        Play.check(canvas.comboLevel > 0 && !"0".equals(String.valueOf(MainCanvas.scoreDigits)), "hits score");
        for (int i = 0; MainCanvas.stageNumber != 2 || GameScreen.currentScreen != Play.GAME; i++) {
            Play.frameWait(i / 4);
        }
        // Record 1 of "sclm" starts with the stage number reached.
        Play.check(RecordStore.openRecordStore("sclm", false).getRecord(1)[0] == 2, "saved at stage 2");

        Play.mainMenu();
        Play.select("startMenuIndex", 1, 1048576);
        Play.check(canvas.startStage == 2, "continue offers stage " + canvas.startStage);
        Play.select("saveCursor", 1, Play.GAME);
        Play.check(MainCanvas.stageNumber == 2, "stage 2 again");
    }
}
