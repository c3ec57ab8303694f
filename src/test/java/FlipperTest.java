import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: flippers raised by a touch on either half, nudging by a key or a drag, and the tilt. */
public class FlipperTest {

    @Test
    public void flippersNudgesAndTilt() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        Player.launch();

        // a ball resting on the left flipper is shot up by a touch on the left half
        Player.ball(165, 316, 0, 0);
        // Pressed but not yet released, so the flipper stays up while it is checked.
        Emulator.display().pointerPressed(30, 200);
        Emulator.waitFor("the left flipper up", () -> Emulator.element("unitStates", 4) == 1);
        // Negative vertical speed is upward; below -1500 means the flipper struck the ball.
        assertTrue("ball flipped: " + Emulator.element("entityData", 3), Emulator.element("entityData", 3) < -1500);
        assertEquals("raised flipper shown", 1, Emulator.element("partStates", 242));
        // The right flipper stays down.
        assertEquals(0, Emulator.element("unitStates", 5));
        Emulator.display().pointerReleased(30, 200);
        Emulator.waitFor("the left flipper down", () -> Emulator.element("partStates", 241) == 1);
        // and on the right flipper by a touch on the right half
        Player.ball(219, 316, 0, 0);
        Emulator.display().pointerPressed(210, 200);
        Emulator.waitFor("the right flipper up", () -> Emulator.element("unitStates", 5) == 1);
        assertTrue(Emulator.element("entityData", 3) < -1500);
        // From the right flipper, a negative x speed sends the ball towards the middle.
        assertTrue("towards the middle", Emulator.element("entityData", 2) < 0);
        Emulator.display().pointerReleased(210, 200);

        // a nudge by the left key pushes the ball left and shakes the table that way
        Player.ball(192, 150, 0, 0);
        Emulator.key(Emulator.LEFT);
        assertTrue(Emulator.element("entityData", 2) < -300);
        // 0 for a shake to the left, 1 to the right.
        assertEquals(0, Emulator.getInt("shakeDirection"));
        // a drag to the right pushes it right
        Player.ball(192, 150, 0, 0);
        Emulator.display().pointerPressed(100, 200);
        // A 40 px drag to the right.
        Emulator.display().pointerDragged(140, 200);
        Emulator.display().pointerReleased(140, 200);
        Emulator.waitFor("the drag nudge", () -> Emulator.element("entityData", 2) > 300);
        assertEquals(1, Emulator.getInt("shakeDirection"));
        // nudges in quick succession warn, then tilt the table
        for (int i = 0; i < 3; i++) {
            // Bare presses without settle(), so the three nudges come in quick succession.
            Emulator.display().keyPressed(Emulator.UP);
            Emulator.display().keyReleased(Emulator.UP);
        }
        Emulator.waitFor("the tilt", () -> Emulator.getBool("tilted"));
        assertEquals(Player.label(111), Player.message());
        // after a tilt the flippers are dead
        Player.ball(165, 316, 0, 0);
        Emulator.tap(30, 200);
        // The touch no longer sends the ball up.
        assertFalse(Emulator.element("entityData", 3) < -1500);
    }
}
