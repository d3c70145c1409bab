/*
 * Grabs a small enemy by walking into it, carries it and throws it, checking the actions and the
 * damage from the throw.
 */
import org.junit.runner.RunWith;

@RunWith(MidletRunner.class)
public class GrabTest {
    public void walkingIntoAnEnemyGrabsItToCarryAndThrow() throws Exception {
        Actor player = Play.newGame();
        Actor thug = Play.nearestEnemy();
        Play.check(Play.grab(thug) == 1024, "holds a small enemy");

        int toward = thug.x > player.x ? Play.RIGHT : Play.LEFT;
        Play.canvas().keyPressed(toward);
        Thread.sleep(400);
        // Positions are fixed point with 8 fraction bits (walkTo shifts them by 8), so 22 << 8 is
        // 5632, a 22 pixel gap.
        Play.check(player.actionState == 4096 && Math.abs(thug.x - player.x) == 22 << 8, "carries it, action " + player.actionState);
        Play.canvas().keyReleased(toward);
        Thread.sleep(200);

        int hp = thug.hp;
        Play.press(Play.FIVE);
        Play.check(player.actionState == 16384 && thug.actionState == 16384, "throws it");
        // targetIndex drops below 0 once the thrown enemy is released.
        for (int i = 0; Actor.targetIndex >= 0; i++) {
            Play.frameWait(i / 4);
        }
        Play.check(thug.hp < hp, "the throw hurts");
    }
}
