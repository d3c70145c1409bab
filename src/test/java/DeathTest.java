/*
 * Tests what follows a hit or the loss of all HP: a new life bought with score, getting up after a
 * knockdown, and the failed mission screen. Damage goes in directly through takeDamage; hurt posts
 * it with callSerially, so it lands between two frames as a real hit does.
 */
import javax.microedition.lcdui.Display;

import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class DeathTest {
    public void aScoreOverTenThousandBuysANewLife() throws Exception {
        Actor player = Play.newGame();
        // 25000 is over the 10000 that a life costs.
        MainCanvas.scoreDigits = "25000".toCharArray();
        player.takeDamage(player.hp);
        Play.closeDialog();
        // Waits for the new life, and for the game to stop freezing actors.
        for (int i = 0; player.hp <= 0 || Actor.frozen; i++) {
            Play.frameWait(i / 4);
        }
        Play.check(player.hp == player.maxHp, "a fresh life: " + player.hp);
        Play.check(String.valueOf(MainCanvas.scoreDigits).equals("15000"), "paid 10000: " + String.valueOf(MainCanvas.scoreDigits));
    }

    public void aKnockedDownPlayerGetsUpOnTheGround() throws Exception {
        Actor player = Play.newGame();
        // 25 is over 20, so this hit knocks the player down.
        hurt(player, 25);
        for (int i = 0; player.actionState != 128; i++) {
            Play.frameWait(i / 4);
        }
        Play.check(player.z == 0, "gets up on the ground, not at z " + player.z);
        // No damage, so only the hurt action 16 starts; the two loops wait for it to begin and
        // then to end.
        hurt(player, 0);
        for (int i = 0; player.actionState != 16; i++) {
            Play.frameWait(i);
        }
        for (int i = 0; player.actionState == 16; i++) {
            Play.frameWait(i / 4);
        }
    }

    /** Between two frames, as a hit does: hurt, and with more than 20 damage his own handler knocks him down. */
    static void hurt(final Actor player, final int damage) {
        // callSerially runs run() on the event thread, serialized with paint and key events, so
        // the game never sees half a hit.
        Display.getDisplay(TMIDlet.instance).callSerially(new Runnable() {
            public void run() {
                player.setAction(16, true);
                player.takeDamage(damage);
            }
        });
    }

    public void withoutTheScoreTheMissionFails() throws Exception {
        Actor player = Play.newGame();
        Play.check(String.valueOf(MainCanvas.scoreDigits).equals("0"), "a new game starts from no score");
        player.takeDamage(player.hp);
        // With a score of 0 no life can be bought, so the failure screen 4096 follows.
        Play.waitScreen(4096);
        Play.press(Play.RIGHT_SOFT);
        Play.waitScreen(Play.MAIN_MENU);
    }
}
