import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Start-up: the resources load, the sound question and the intro lead to the main menu. */
public class StartTest {

    @Test
    public void startsThroughTheIntroToTheMainMenu() throws Exception {
        Emulator.start();
        // false answers no to the sound question.
        Emulator.toMainMenu(false);
        assertTrue("resources loaded", Emulator.getBool("resourcesLoaded"));
        assertFalse("intro over", Emulator.getBool("inStartupSequence"));
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < Emulator.getInt("itemCount"); i++) {
            items.add(Emulator.element("visibleItems", i));
        }
        // New game, options, help, more games, high scores, about, exit; no saved game to continue
        assertEquals(Arrays.asList(1, 2, 3, 16, 4, 6, 5), items);
        assertTrue("the game loop runs", Emulator.get("gameThread") != null);
        BufferedImage screen = Emulator.screen();
        int text = 0;
        // Counts pixels of exactly this colour in rows 86 to 299 across the 240 px width; over 200
        // means the labels were drawn.
        for (int y = 86; y < 300; y++) {
            for (int x = 0; x < 240; x++) {
                if ((screen.getRGB(x, y) & 0xffffff) == 0x00c7cf) {
                    text++;
                }
            }
        }
        assertTrue("menu labels are drawn: " + text, text > 200);
    }
}
