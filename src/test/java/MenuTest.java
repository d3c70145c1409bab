/*
 * Walks through the main menu items, chosen by startMenuIndex. Continue (1) runs with and without
 * a save, help (2) and about (5) scroll their text, hero score (3) shows no record, and settings
 * (4) switch the sound. All tests share one running MIDlet, so each ends back on the main menu for
 * the next.
 */
import javax.microedition.rms.RecordStore;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class MenuTest {
    public void continueWithoutASaveStartsANewGame() throws Exception {
        Play.mainMenu();
        try {
            // Removes the store that Play.save writes; the exception when it does not exist yet is
            // ignored.
            RecordStore.deleteRecordStore("sclm");
        } catch (Exception noSaveYet) {
        }
        Play.select("startMenuIndex", 1, Play.GAME);
        Play.check(MainCanvas.stageNumber == 1, "stage " + MainCanvas.stageNumber);
        Play.canvas().showScreen(Play.MAIN_MENU);
    }

    public void continueWithASaveOffersItOrANewGame() throws Exception {
        Play.save(1, 4321);
        // Choice 1 loads the save, with its score 4321; choice 0 starts over from 0.
        for (int choice = 1; choice >= 0; choice--) {
            Play.mainMenu();
            Play.select("startMenuIndex", 1, 1048576);
            Play.check(Play.field(Play.canvas(), "dateText") != null, "the save's date shown");
            Play.select("saveCursor", choice, Play.GAME);
            Play.check(String.valueOf(MainCanvas.scoreDigits).equals(choice == 1 ? "4321" : "0"), "score " + String.valueOf(MainCanvas.scoreDigits));
            Play.canvas().showScreen(Play.MAIN_MENU);
        }
    }

    public void helpAndAboutShowTheirTextAndScroll() throws Exception {
        // Steps by 3, so only items 2 and 5: help opens screen 8 with infoMenu, about opens screen
        // 32 with creditsMenu.
        for (int item = 2; item <= 5; item += 3) {
            Play.mainMenu();
            Play.select("startMenuIndex", item, item == 2 ? 8 : 32);
            TextPager text = (TextPager) Play.field(Play.canvas(), item == 2 ? "infoMenu" : "creditsMenu");
            // More lines than a page, or scrolling could not move firstLine.
            Play.check(text.lineCount > text.linesPerPage, text.lineCount + " lines");
            // Holds DOWN about 10 frames, 800 ms.
            Play.hold(Play.DOWN, 10);
            Play.check(text.firstLine > 0, "scrolled");
            Play.press(Play.RIGHT_SOFT);
            Play.waitScreen(Play.MAIN_MENU);
        }
    }

    public void heroScoreShowsNoRecordYet() throws Exception {
        Play.mainMenu();
        Play.select("startMenuIndex", 3, 524288);
        Play.check(Play.intField("bestScore") == 0, "no best score");
        Play.press(Play.RIGHT_SOFT);
        Play.waitScreen(Play.MAIN_MENU);
    }

    public void settingsTurnTheSoundOnAndOff() throws Exception {
        Play.mainMenu();
        Play.select("startMenuIndex", 4, 2097152);
        // GameScreen.ready holds the sound setting that RIGHT and LEFT switch.
        boolean sound = GameScreen.ready;
        Play.press(Play.RIGHT);
        Play.check(GameScreen.ready != sound, "sound switched");
        Play.press(Play.LEFT);
        Play.check(GameScreen.ready == sound, "sound switched back");
        Play.press(Play.RIGHT_SOFT);
        Play.waitScreen(Play.MAIN_MENU);
    }
}
