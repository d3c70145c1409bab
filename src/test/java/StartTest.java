import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class StartTest {
    public void keyPressReachesKeyState() throws Exception {
        MainCanvas canvas = Play.canvas();
        canvas.keyPressed(Canvas.KEY_NUM5);
        for (int i = 0; canvas.pendingPress != 0; i++) {
            Play.frameWait(i);
        }
        if (GameScreen.heldKeys != GameScreen.KEY_NUM5) {
            throw new AssertionError("held keys " + GameScreen.heldKeys);
        }
        canvas.keyReleased(Canvas.KEY_NUM5);
    }
}
