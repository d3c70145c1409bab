import javax.microedition.lcdui.Display;

/** Drives the running game from a test: loaded, like the game, through the MIDlet's class loader. */
class Play {
    static MainCanvas canvas() throws InterruptedException {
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
        for (int i = 0; canvas.pendingPress != 0; i++) {
            frameWait(i);
        }
        canvas.keyReleased(keyCode);
        for (int i = 0; canvas.pendingRelease != 0; i++) {
            frameWait(i);
        }
    }

    /** Sleeps a little for the i-th time in a wait for the game, failing after about five seconds. */
    static void frameWait(int i) throws InterruptedException {
        if (i > 1000) {
            throw new AssertionError("the game stopped drawing frames");
        }
        Thread.sleep(5);
    }
}
