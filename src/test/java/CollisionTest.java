import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The collision rules the table rests on, through the game's moveBody on a ball held out of the
 * game loop: walls block from their front only, each body meets only edges of its own type, and
 * the swept test for crawlers copes with moves shorter than a pixel.
 */
public class CollisionTest {

    /** Two steps of 100 ms (few calls: Java 17 cannot make fast reflection into the MIDlet's loader). */
    static void move() throws Exception {
        Emulator.call("moveBody", 0, 100);
        Emulator.call("moveBody", 0, 100);
    }

    static void put(double x, double y, int vx, int vy, int type) throws Exception {
        int[] e = (int[]) Emulator.get("entityData");
        // Positions are kept in 1/256 px, so x 10 is stored as 2560.
        e[0] = (int) (x * 256);
        e[1] = (int) (y * 256);
        e[2] = vx;
        e[3] = vy;
        e[4] = type;
    }

    @Test
    public void wallsAreOneSidedAndTyped() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        Player.launch();
        Player.hold();
        Emulator.pause(50);

        // the left wall turns the ball back, losing three quarters of its speed
        put(10, 150, -4000, 0, 0);
        move();
        assertTrue(Player.x() >= 2);
        // -4000 in, a quarter back out is +1000; over 800 leaves room for rounding and is positive
        // only if it bounced.
        assertTrue("bounced: " + Emulator.element("entityData", 2), Emulator.element("entityData", 2) > 800);
        // the closed gate stops a ball from below but not one from above
        put(192, 122, 0, -4000, 0);
        move();
        // Still below the gate and now moving down: stopped from below.
        assertTrue(Player.y() > 117 && Emulator.element("entityData", 3) > 0);
        put(192, 105, 0, 4000, 0);
        move();
        assertTrue(Player.y() > 117);
        // a ball on the upper layer (type 1) passes the walls of layer 0
        put(10, 150, -4000, 0, 1);
        move();
        // Past the wall that turned the type 0 ball back.
        assertTrue(Player.x() < 2);
        // a bouncing wall: the slingshot's face kicks the ball out harder than it came
        put(150, 286, -2000, 2000, 0);
        // One 40 ms step, so the ball meets the face once.
        Emulator.call("moveBody", 0, 40);
        assertTrue(Emulator.element("entityData", 2) > 2000);

        // a crawler's step of less than a pixel next to the ball
        assertEquals(Boolean.TRUE, Emulator.call("isPointNearSegment", 25600, 25600, 25600, 25600 + 512, 25605, 25600 + 512, 1024));
        // The same tiny step, but some 4400 units away on each axis.
        assertEquals(Boolean.FALSE, Emulator.call("isPointNearSegment", 25600, 25600, 30000, 30000, 30003, 30000, 1024));
        // and next to the far end of a step straight down
        assertEquals(Boolean.TRUE, Emulator.call("isPointNearSegment", 25856, 27648, 25600, 25600, 25600, 27648, 1024));
    }
}
