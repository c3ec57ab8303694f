import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2: the info box before a ball, the launch hint on the first one, and the plunger launch. */
public class LaunchTest {

    @Test
    public void infoBoxThenTheBallLeavesThePlunger() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(2, false);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the info box", () -> Emulator.getBool("infoBoxShown") && Emulator.getInt("gamePhase") == 0);
        assertEquals("Player 1\nLevel 1\nBall 1", Player.message());
        assertTrue("play is frozen", Emulator.getBool("gamePaused"));
        Emulator.key(Emulator.FIRE);
        // The launch hint only shows on the first ball, after the info box.
        assertEquals(Player.label(86), Player.message());
        // Reason given in the existing comment; set before the key that launches.
        Player.noCrawlers();   // a crawler on its round across the lane's top would turn the ball back
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the launch", () -> !Emulator.getBool("infoBoxShown"));
        // The launch starts the ball from the plunger at x 192, y 285.
        assertEquals(192, (int) Player.x());
        assertEquals(285, (int) Player.y());
        int vx = Emulator.element("entityData", 2);
        int vy = Emulator.element("entityData", 3);
        // Upward with |vx| <= -vy: within 45 degrees of straight up either way; the extra 100 is
        // slack.
        assertTrue("upward, 45 to 134 degrees: " + vx + "," + vy, vy < 0 && Math.abs(vx) <= -vy + 100);
        assertTrue("the ring at the plunger", Emulator.getInt("launchRingTimer") > 0);
        // Above y 250 the ball has left the lane.
        Emulator.waitFor("the ball out of the lane", () -> Player.y() < 250);
    }
}
