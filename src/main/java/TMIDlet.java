/*
 * Application entry point. The constructor publishes the MIDlet as instance, which SoundPlayer
 * uses to load resources. startApp builds and shows the MainCanvas only once, so resuming after
 * pauseApp keeps the same canvas. pauseApp forwards to the canvas's hideNotify, and destroyApp
 * clears the display before reporting destruction.
 */
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class TMIDlet extends MIDlet {
    public static TMIDlet instance;
    private MainCanvas screen;

    public TMIDlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        Display.getDisplay(instance).setCurrent(null);
        notifyDestroyed();
        this.screen = null;
    }

    protected void pauseApp() {
        this.screen.hideNotify();
    }

    public void openGamePage() {
        try {
            platformRequest("http://portal.example/gamecms/go/game");
        } catch (ConnectionNotFoundException e) {
            e.printStackTrace();
        }

    }

    protected void startApp() throws MIDletStateChangeException {
        if (this.screen == null) {
            this.screen = new MainCanvas();
            Display.getDisplay(this).setCurrent(this.screen);
        }
    }
}
