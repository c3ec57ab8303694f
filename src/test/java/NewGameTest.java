import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import org.junit.Test;

/** Job 1: a new game in the normal mode, and in the fast mode once it is unlocked; the start animation. */
public class NewGameTest {

    /**
     * Counts the non-black pixels of the 240 by 320 screen; the mask drops alpha.
     */
    static int lit(BufferedImage screen) {
        int n = 0;
        for (int y = 0; y < 320; y++) {
            for (int x = 0; x < 240; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) != 0) {
                    n++;
                }
            }
        }
        return n;
    }

    @Test
    public void normalAndFastGamesStartWithTheAnimation() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        assertEquals("start animation", 2, Emulator.getInt("gamePhase"));
        // 256 is the normal speed; the fast mode gives 384.
        assertEquals(256, Emulator.getInt("speedFactor"));
        assertEquals("3 balls", 3, Emulator.getInt("ballsLeft"));
        Emulator.pause(2000);
        assertTrue("the sphere and grid are drawn", lit(Emulator.screen()) > 500);
        Emulator.key(Emulator.FIRE);   // skips it
        Emulator.waitFor("the ball's info box", () -> Emulator.getInt("gamePhase") == 0 && Emulator.getBool("infoBoxShown"));
        assertTrue(Player.message().startsWith("Player 1\nLevel 1\nBall 1"));

        // quit to the main menu; the fast mode shows on the mode page once unlocked (as after the ending)
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2);
        // Item 12 quits to the main menu, and Fire confirms it.
        Emulator.choose(12);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        ((short[]) Emulator.get("dataTable"))[520] = 0;
        // The ending leaves the 0 written above in slot 520; the mode page then offers the fast
        // mode.
        Player.newGame(1, true);
        assertEquals(384, Emulator.getInt("speedFactor"));
        // The fast game keeps its own high-score table, index 1.
        assertEquals("fast scores table", 1, Emulator.getInt("gameScoreTable"));
        assertEquals(2, Emulator.getInt("gamePhase"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the ball's info box", () -> Emulator.getBool("infoBoxShown"));
    }
}
