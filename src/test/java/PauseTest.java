/*
 * Checks the pause menu opened by the left soft key: resuming, the screens its items open, the
 * return to the main menu, and a pause sent by the host with pauseApp.
 */
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PauseTest {
    public void leftSoftKeyPausesAndItsMenuWorks() throws Exception {
        Play.newGame();
        Play.press(Play.LEFT_SOFT);
        Play.waitScreen(Play.PAUSE_MENU);
        // Item 0 resumes the game.
        Play.select("pageIndex", 0, Play.GAME);

        int[] items = {2, 3};
        // Items 2 and 3 open the screens 8 and 2097152, which the main menu's help and settings
        // open too; the right soft key comes back to the pause menu.
        int[] screens = {8, 2097152};
        for (int i = 0; i < items.length; i++) {
            Play.press(Play.LEFT_SOFT);
            Play.waitScreen(Play.PAUSE_MENU);
            Play.select("pageIndex", items[i], screens[i]);
            Play.press(Play.RIGHT_SOFT);
            Play.waitScreen(Play.PAUSE_MENU);
        }

        // Item 1 opens screen 29, from which the left soft key returns to the pause menu and the
        // right soft key goes to the main menu.
        Play.select("pageIndex", 1, 29);
        Play.press(Play.LEFT_SOFT);
        Play.waitScreen(Play.PAUSE_MENU);
        Play.press(Play.FIVE);
        Play.waitScreen(29);
        Play.press(Play.RIGHT_SOFT);
        Play.waitScreen(Play.MAIN_MENU);
    }

    public void theHostPausingTheMidletWaitsForFive() throws Exception {
        Actor player = Play.newGame();
        // Called directly, as the host would call it; only 5 leaves the pause screen 64.
        TMIDlet.instance.pauseApp();
        Play.waitScreen(64);
        Play.press(Play.LEFT);
        Play.check(GameScreen.currentScreen == 64, "still paused");
        Play.press(Play.FIVE);
        Play.waitScreen(Play.GAME);
        // The same player object on stage 1, so the stage went on and was not restarted.
        Play.check(player == Play.player() && MainCanvas.stageNumber == 1, "the same stage goes on");
    }
}
