/*
 * Checks the key 0 moves. With a low HP and the meter reset by resetMeter(false) no special
 * starts, but with HP restored it does. A meter set by resetMeter(true) freezes actors for a
 * flash, then dashes and empties the meter.
 */
import javax.microedition.lcdui.Canvas;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class PowerTest {
    public void keyZeroSpecialWhenTheMeterAllowsIt() throws Exception {
        Actor player = Play.newGame();
        MainCanvas canvas = Play.canvas();
        player.takeDamage(60);
        canvas.resetMeter(false);
        Play.press(Canvas.KEY_NUM0);
        Play.check(player.actionState != 262144, "no special at low HP with an empty meter");

        // Negative damage adds the 100 back.
        player.takeDamage(-100);
        // Leaves the game frames to take in the new HP before the key.
        Thread.sleep(300);
        Play.press(Canvas.KEY_NUM0);
        Play.check(player.actionState == 262144, "special, action " + player.actionState);
    }

    public void keyZeroWithAFullMeterFlashesThenDashes() throws Exception {
        Actor player = Play.newGame();
        MainCanvas canvas = Play.canvas();
        canvas.resetMeter(true);
        Play.press(Canvas.KEY_NUM0);
        // Integer.MIN_VALUE is the flash action, while Actor.frozen holds every actor.
        Play.check(Actor.frozen && player.actionState == Integer.MIN_VALUE, "the screen flashes");
        for (int i = 0; player.actionState != 524288; i++) {
            Play.frameWait(i / 4);
        }
        Play.check(!Actor.frozen && canvas.meterValue == 0, "the dash empties the meter");
    }
}
