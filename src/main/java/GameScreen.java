/*
 * Runs a full-screen MIDP canvas as a frame loop and as a shared input and drawing layer for
 * subclasses. run() loops on its own thread, and showNotify starts one after a pause; the loop
 * calls repaint() about every frameDelay milliseconds. paint() folds the keys queued by keyPressed
 * and keyReleased into the static heldKeys and pressedKeys masks, stores its Graphics in the
 * static graphics field and calls the subclass's renderFrame(). The static helpers fillScreen,
 * resetClip, restoreClip and drawRegionWithClip draw through that field, so they work only while
 * renderFrame runs, because paint sets it back to null afterwards. drawTransformed draws an image
 * region either through the Nokia DirectGraphics path or through Graphics.drawRegion.
 */
import com.nokia.mid.ui.DirectUtils;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class GameScreen extends Canvas implements Runnable {
    /**
     * Half of the screen size, set by setScreenSize with a right shift, so an odd width of 177
     * gives 88.
     */
    public static int centerX;
    public static int centerY;
    public static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Graphics of the paint call in progress; it is non-null only during renderFrame, so every
     * static drawing helper here must be called from there.
     */
    public static Graphics graphics;
    public static final int FLAG_1 = 1;
    public static final int FLAG_2 = 2;
    public static final int FLAG_4 = 4;
    public static final int FLAG_8 = 8;
    public static final int FLAG_16 = 16;
    public static final int FLAG_32 = 32;
    public static final int FLAG_64 = 64;
    public static final int FLAG_128 = 128;
    public static final int FLAG_256 = 256;
    public static final int FLAG_512 = 512;
    public static final int FLAG_1024 = 1024;
    public static final int FLAG_2048 = 2048;
    public static final int FLAG_4096 = 4096;
    public static final int FLAG_8192 = 8192;
    public static final int FLAG_16384 = 16384;
    public static final int FLAG_32768 = 32768;
    public static final int FLAG_65536 = 65536;
    public static final int FLAG_131072 = 131072;
    public static final int FLAG_262144 = 262144;
    public static final int FLAG_524288 = 524288;
    public static final int FLAG_1048576 = 1048576;
    public static final int FLAG_2097152 = 2097152;
    public static final int FLAG_4194304 = 4194304;
    public static final int FLAG_8388608 = 8388608;
    public static final int FLAG_16777216 = 16777216;
    public static final int FLAG_33554432 = 33554432;
    public static final int NONE = 0;
    public static final int ACTION_26 = 26;
    public static final int ACTION_27 = 27;
    public static final int ACTION_28 = 28;
    public static final int ACTION_29 = 29;
    /**
     * Switches read by keyToFlag and drawTransformed: altKeyMode turns 2, 4, 5, 6 and 8 into
     * direction and fire bits, useAltKeys remaps some negative key codes, softKeysSwapped
     * exchanges the two soft-key bits, and useDirectDraw selects the DirectGraphics path.
     */
    public static boolean altKeyMode = false;
    public static boolean useAltKeys = false;
    public static boolean softKeysSwapped = false;
    public static boolean useDirectDraw = false;
    public static boolean ready;
    /**
     * Set by hideNotify and cleared by showNotify, so each of them acts only once per pause.
     */
    public static boolean paused;
    /**
     * One bit per key, so a set of keys fits in one int mask; each value equals the FLAG_ constant
     * with the same bit.
     */
    public static final int KEY_NUM0 = 1;
    public static final int KEY_NUM1 = 2;
    public static final int KEY_NUM2 = 4;
    public static final int KEY_NUM3 = 8;
    public static final int KEY_NUM4 = 16;
    public static final int KEY_NUM5 = 32;
    public static final int KEY_NUM6 = 64;
    public static final int KEY_NUM7 = 128;
    public static final int KEY_NUM8 = 256;
    public static final int KEY_NUM9 = 512;
    public static final int KEY_UP = 1024;
    public static final int KEY_DOWN = 2048;
    public static final int KEY_LEFT = 4096;
    public static final int KEY_RIGHT = 8192;
    public static final int KEY_FIRE = 16384;
    public static final int KEY_SOFT_LEFT = 32768;
    public static final int KEY_SOFT_RIGHT = 65536;
    public static final int KEY_POUND = 131072;
    public static final int KEY_STAR = 262144;
    /**
     * Keys down as of the current frame; updated only at the start of paint.
     */
    public static int heldKeys;
    /**
     * Keys pressed this frame; cleared at the end of each paint, so isPressed reports a press
     * during one paint only.
     */
    public static int pressedKeys;
    public static final int KEYS_NUM1_NUM3 = KEY_NUM1 | KEY_NUM3;
    public static final int KEYS_NUM1_TO_NUM9 = KEY_NUM1 | KEY_NUM2 | KEY_NUM3 | KEY_NUM4 | KEY_NUM5 | KEY_NUM6 | KEY_NUM7 | KEY_NUM8 | KEY_NUM9;
    /**
     * Each direction and fire mask also accepts its keypad digit, so isHeld(KEYS_UP) is true for
     * the up key or for 2.
     */
    public static final int KEYS_UP = KEY_UP | KEY_NUM2;
    public static final int KEYS_LEFT = KEY_LEFT | KEY_NUM4;
    public static final int KEYS_FIRE = KEY_FIRE | KEY_NUM5;
    public static final int KEYS_RIGHT = KEY_RIGHT | KEY_NUM6;
    public static final int KEYS_DOWN = KEY_DOWN | KEY_NUM8;
    public static final int KEYS_LEFT_RIGHT = KEYS_LEFT | KEYS_RIGHT;
    public static final int KEYS_UP_DOWN = KEYS_UP | KEYS_DOWN;
    public static final int KEYS_UP_LEFT = KEYS_UP | KEYS_LEFT;
    public static final int KEYS_DOWN_RIGHT = KEYS_DOWN | KEYS_RIGHT;
    /**
     * Confirms with the left soft key, fire or 5.
     */
    public static final int KEYS_CONFIRM = KEY_SOFT_LEFT | KEYS_FIRE;
    public static final int KEYS_DIRECTION = KEYS_LEFT_RIGHT | KEYS_UP_DOWN;
    public static Random random = new Random();
    public static int screenHeight;
    /**
     * Game clip used by restoreClip; setScreenSize sets its width and height to the full screen
     * and leaves clipX and clipY unchanged.
     */
    public static int clipHeight;
    public static int clipY;
    public static int screenWidth;
    public static int clipWidth;
    public static int clipX;
    public static int currentScreen;
    public int previousScreen;
    /**
     * Ends the run loop; once it is set, run closes sound and destroys the MIDlet.
     */
    public boolean quitting = false;
    /**
     * Key bits queued by the key callbacks and applied by the next paint, so the masks change only
     * between frames and never in the middle of renderFrame.
     */
    public int pendingPress;
    public int pendingRelease;
    /**
     * Target frame time for run, in milliseconds.
     */
    public long frameDelay = 80;
    /**
     * True while paint runs; volatile so the loop thread sees the change and does not request
     * another repaint mid-frame.
     */
    private volatile boolean painting = false;

    public GameScreen() {
        setFullScreenMode(true);
    }

    /**
     * Tests the mask against both held keys and keys just pressed this frame.
     */
    public static final boolean isHeld(int keyMask) {
        return ((heldKeys | pressedKeys) & keyMask) != 0;
    }

    public static final boolean isPressed(int keyMask) {
        return (pressedKeys & keyMask) != 0;
    }

    /**
     * Widens the clip before filling, which also leaves the clip at full screen for later drawing.
     */
    public static final void fillScreen(int color) {
        graphics.setColor(color);
        resetClip();
        graphics.fillRect(0, 0, screenWidth, screenHeight);
    }

    /**
     * Maps a raw key code to one key bit, or to 0 for any code not listed. The codes in the first
     * group give the right soft key; codes that break out of the switch, including -6 without
     * useAltKeys, reach the final return and give the left soft key, and softKeysSwapped exchanges
     * the two. With useAltKeys, -5, -6 and -2 become right, down and left; without it, -5 is fire
     * and -2 is down.
     */
    public static final int keyToFlag(int keyCode) {
        switch (keyCode) {
            case -22:
            case -11:
            case -7:
            case 22:
            case 203:
                return softKeysSwapped ? KEY_SOFT_LEFT : KEY_SOFT_RIGHT;
            case -21:
            case 21:
            case 202:
                break;
            case -5:
                if (useAltKeys) {
                    return KEY_RIGHT;
                }
                // falls through
            case -20:
            case 20:
                return KEY_FIRE;
            case -6:
                if (useAltKeys) {
                    return KEY_DOWN;
                }
                break;
            case -4:
            case 5:
                return KEY_RIGHT;
            case -3:
            case 2:
                return KEY_LEFT;
            case -2:
                if (useAltKeys) {
                    return KEY_LEFT;
                }
                // falls through
            case 6:
                return KEY_DOWN;
            case -1:
            case 1:
                return KEY_UP;
            case Canvas.KEY_POUND /*35*/:
                return KEY_POUND;
            case Canvas.KEY_STAR /*42*/:
                return KEY_STAR;
            case Canvas.KEY_NUM0 /*48*/:
                return KEY_NUM0;
            case Canvas.KEY_NUM1 /*49*/:
                return KEY_NUM1;
            case Canvas.KEY_NUM2 /*50*/:
                // In altKeyMode these digits return only the direction or fire bit, so the KEYS_
                // masks still match but isHeld(KEY_NUM2) does not.
                return altKeyMode ? KEY_UP : KEY_NUM2;
            case Canvas.KEY_NUM3 /*51*/:
                return KEY_NUM3;
            case Canvas.KEY_NUM4 /*52*/:
                return altKeyMode ? KEY_LEFT : KEY_NUM4;
            case Canvas.KEY_NUM5 /*53*/:
                return altKeyMode ? KEY_FIRE : KEY_NUM5;
            case Canvas.KEY_NUM6 /*54*/:
                return altKeyMode ? KEY_RIGHT : KEY_NUM6;
            case Canvas.KEY_NUM7 /*55*/:
                return KEY_NUM7;
            case Canvas.KEY_NUM8 /*56*/:
                return altKeyMode ? KEY_DOWN : KEY_NUM8;
            case Canvas.KEY_NUM9 /*57*/:
                return KEY_NUM9;
            default:
                return 0;
        }
        return softKeysSwapped ? KEY_SOFT_RIGHT : KEY_SOFT_LEFT;
    }

    public static final void resetClip() {
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * Drops both current and queued key state so that no key carries over, for example across
     * hideNotify.
     */
    public final void clearKeyState() {
        pressedKeys = 0;
        heldKeys = 0;
        pendingPress = 0;
        pendingRelease = 0;
    }

    public void run() {
        try {
            long lastTime = System.currentTimeMillis();
            while (!quitting) {
                // While a paint is in progress the loop spins without sleeping.
                if (!painting) {
                    long deltaTime = System.currentTimeMillis() - lastTime;
                    // Sleeps only four fifths of the time left in the frame, so a late wake-up
                    // does not run past frameDelay; with frameDelay 80 and 30 ms elapsed it sleeps
                    // 40 ms, and a frame slower than frameDelay gets no sleep.
                    if (deltaTime < frameDelay) {
                        Thread.sleep((frameDelay - deltaTime) * 4 / 5);
                    }
                    lastTime = System.currentTimeMillis();
                    repaint();
                }
            }
        } catch (Exception ex) {
        }
        // Any exception, including an interrupt during sleep, ends the loop; the MIDlet is
        // destroyed only when quitting caused the exit.
        if (quitting) {
            SoundPlayer.closePlayer(-1);
            TMIDlet.instance.destroyApp(true);
        }
    }

    /**
     * Stores the size and derives the center and the clip size from it.
     */
    public void setScreenSize(int width, int height) {
        screenWidth = width;
        screenHeight = height;
        centerX = screenWidth >> 1;
        centerY = screenHeight >> 1;
        clipWidth = screenWidth;
        clipHeight = screenHeight;
    }

    /**
     * Pauses once per hide: it clears keys so that none stays stuck, stops sound with -1 and shows
     * screen 2048.
     */
    protected void hideNotify() {
        if (paused) {
            return;
        }
        paused = true;
        clearKeyState();
        SoundPlayer.closePlayer(-1);
        showScreen(2048);
    }

    protected void keyPressed(int keyCode) {
        // Assigns rather than ORs, so when several presses arrive between frames only the last one
        // reaches paint.
        pendingPress = keyToFlag(keyCode);
    }

    protected void keyReleased(int keyCode) {
        int flag = keyToFlag(keyCode);
        // ORs the bit in, so every release since the last frame is applied.
        pendingRelease |= flag;
    }

    /**
     * Draws one frame through the static graphics field; the key masks are already updated for
     * this frame when it runs.
     */
    protected abstract void renderFrame();

    protected void paint(Graphics g) {
        int keyCode = NONE;
        painting = true;
        // A new press replaces both masks, so any other key still down loses its held bit.
        if (pendingPress != 0) {
            pressedKeys = pendingPress;
            heldKeys = pendingPress;
            pendingPress = 0;
        }
        if (pendingRelease != 0) {
            // Releases are applied after the press, so a key pressed and released within one frame
            // still shows in pressedKeys but not in heldKeys.
            heldKeys &= ~pendingRelease;
            pendingRelease = 0;
        }
        graphics = g;
        renderFrame();
        graphics = null;
        // soft keys act as single presses
        if (isHeld(KEY_SOFT_LEFT)) {
            keyCode = 21;
        } else if (isHeld(KEY_SOFT_RIGHT)) {
            keyCode = 22;
        }
        // The queued release takes effect at the start of the next paint.
        if (keyCode != 0) {
            keyReleased(keyCode);
        }
        // Clears the one-frame press bits.
        pressedKeys = 0;
        painting = false;
    }

    protected abstract void showScreen(int screen);

    protected void showNotify() {
        // Starts a new loop thread only when resuming from the pause set by hideNotify.
        if (paused) {
            paused = false;
            new Thread(this).start();
        }
    }

    public static void restoreClip() {
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Draws a w by h region of img at (dstX, dstY) using a drawRegion transform code from 0 to 7.
     * The clip is narrowed to the destination rectangle, with width and height swapped for codes 4
     * and above because those turn the region a quarter; clipRect intersects the clip, so callers
     * reset it first.
     */
    public static final void drawTransformed(Graphics g, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        if (transform < 4) {
            g.clipRect(dstX, dstY, w, h);
        } else {
            g.clipRect(dstX, dstY, h, w);
        }
        // The DirectGraphics path draws the whole image, offset so the source region lands on the
        // destination, and relies on the clip to hide the rest; for example, code 0 with srcX 10
        // and dstX 50 draws the image at x 40.
        if (useDirectDraw) {
            // Gaps between the region's right and bottom edges and the image's edges; a flipped
            // image puts these gaps at its left or top instead.
            int srcRight = (img.getWidth() - w) - srcX;
            int srcBottom = (img.getHeight() - h) - srcY;
            int drawX;
            int drawY;
            // Nokia manipulation: flip flags combined with rotation in degrees
            switch (transform) {
                case 1:
                    drawX = dstX - srcX;
                    drawY = dstY - srcBottom;
                    transform = 16384;
                    break;
                case 2:
                    drawX = dstX - srcRight;
                    drawY = dstY - srcY;
                    transform = 8192;
                    break;
                case 3:
                    drawX = dstX - srcRight;
                    drawY = dstY - srcBottom;
                    transform = 180;
                    break;
                case 4:
                    drawX = dstX - srcY;
                    drawY = dstY - srcX;
                    transform = 16474;
                    break;
                case 5:
                    drawX = dstX - srcBottom;
                    drawY = dstY - srcX;
                    transform = 270;
                    break;
                case 6:
                    drawX = dstX - srcY;
                    drawY = dstY - srcRight;
                    transform = 90;
                    break;
                case 7:
                    drawX = dstX - srcBottom;
                    drawY = dstY - srcRight;
                    transform = 8282;
                    break;
                default:
                    drawX = dstX - srcX;
                    drawY = dstY - srcY;
                    break;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT, also used by drawRegion below.
            DirectUtils.getDirectGraphics(g).drawImage(img, drawX, drawY, 20, transform);
            return;
        }
        g.drawRegion(img, srcX, srcY, w, h, transform, dstX, dstY, 20);
    }

    /**
     * Sets the clip before each draw, to the game clip when isLeft is true and to the full screen
     * otherwise, because drawTransformed only narrows the current clip.
     */
    public static final void drawRegionWithClip(boolean isLeft, Image img, int srcX, int srcY, int w, int h, int transform, int dstX, int dstY) {
        if (isLeft) {
            restoreClip();
        } else {
            resetClip();
        }
        drawTransformed(graphics, img, srcX, srcY, w, h, transform, dstX, dstY);
    }
}
