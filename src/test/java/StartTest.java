/*
 * Drives the canvas from startup: a raw key press must reach the held-key state, and the splash
 * and loading screens must lead to press-any-key and then the main menu.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {
    public void keyPressReachesKeyState() throws Exception {
        MainCanvas canvas = Play.canvas();
        canvas.keyPressed(Canvas.KEY_NUM5);
        // The press stays pending until a frame consumes it, so wait for that.
        for (int i = 0; canvas.pendingPress != 0; i++) {
            Play.frameWait(i);
        }
        Play.check(GameScreen.heldKeys == GameScreen.KEY_NUM5, "held keys " + GameScreen.heldKeys);
        canvas.keyReleased(Canvas.KEY_NUM5);
    }

    public void splashAndLoadingLeadToPressAnyKeyThenTheMainMenu() throws Exception {
        Play.waitScreen(0);
        Play.waitScreen(65536);
        Play.waitScreen(Play.PRESS_ANY_KEY);
        MainCanvas canvas = Play.canvas();
        // Loading must have filled the digit sprite, frame table and second sprites.
        Play.check(canvas.digitSprite != null && canvas.frameTable != null && canvas.secondSprites.length > 0, "loaders done");
        Play.press(Canvas.KEY_NUM0);
        Play.waitScreen(Play.MAIN_MENU);
    }
}
