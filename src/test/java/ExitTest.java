/*
 * Checks the exit item. The left soft key declines it and returns to the main menu; the right soft
 * key confirms it and ends the MIDlet.
 */
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class ExitTest {
    public void exitAsksFirstThenEndsTheMidlet() throws Exception {
        Play.mainMenu();
        Play.select("startMenuIndex", 6, 2048);
        Play.press(Play.LEFT_SOFT);
        Play.waitScreen(Play.MAIN_MENU);
        Play.press(Play.FIVE);
        Play.waitScreen(2048);
        MainCanvas canvas = Play.canvas();
        canvas.keyPressed(Play.RIGHT_SOFT);
        // The MIDlet's screen field turns null once it ends.
        for (int i = 0; Play.field(TMIDlet.instance, "screen") != null; i++) {
            Play.frameWait(i);
        }
        Play.check(canvas.quitting, "quitting");
    }
}
