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
        for (int i = 0; player.hp == player.maxHp; i++) {
            Play.frameWait(i / 3);
        }

        int x = player.x;
        Play.hold(Play.LEFT, 6);
        Play.check(player.x < x - (10 << 8), "walked left");
        Play.press(Play.LEFT);
        canvas.keyPressed(Play.LEFT);
        Thread.sleep(300);
        Play.check(player.actionState == 8, "runs on a double tap, action " + player.actionState);
        canvas.keyReleased(Play.LEFT);

        Play.fight(90);
        Play.check(canvas.comboLevel > 0 && !"0".equals(String.valueOf(MainCanvas.scoreDigits)), "hits score");
        Play.waitScreen(Play.MAIN_MENU);
        byte[] saved = RecordStore.openRecordStore("sclms", false).getRecord(1);
        Play.check(saved[4] != 0 || saved[3] != 0, "the best score is saved");
    }
}
