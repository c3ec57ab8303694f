import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.device.j2se.J2SEMutableImage;

/** Job: the intro plays after the sound question and select skips it, step by step; its wireframe. */
public class IntroTest {

    @Test
    public void playsAndIsSkippedBySelect() throws Exception {
        Emulator.start();
        Emulator.waitFor("the question", () -> Emulator.getBool("confirmPending"));
        Emulator.key(Emulator.SOFT_RIGHT);
        // Above 300, so the intro clock is known to be running.
        Emulator.waitFor("the intro clock", () -> Emulator.getInt("introTimer") > 300);
        assertTrue("the logo plays", Emulator.getBool("introLogoShowing"));
        int clock = Emulator.getInt("introTimer");
        Emulator.pause(300);
        assertTrue("the intro runs on", Emulator.getInt("introTimer") > clock);

        Emulator.key(Emulator.FIRE);
        assertFalse("select skips the logo", Emulator.getBool("introLogoShowing"));
        // The first select skips only the logo; the clock stays before 23000, where the second
        // select puts it.
        assertTrue(Emulator.getInt("introTimer") < 23000);
        Emulator.key(Emulator.FIRE);
        assertTrue("then jumps to the title", Emulator.getInt("introTimer") >= 23000);
        assertTrue(Emulator.getBool("inStartupSequence"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        assertFalse(Emulator.getBool("inStartupSequence"));
        // Once the menu is up, the intro's label slots hold null.
        assertEquals("intro texts are freed", null, Emulator.element2("labels", 79));

        // the intro's wireframe leaves out a line that ends behind the camera, and draws the next
        // line of its group: drawn into an image
        short[] points = {0, 0, -3000, -500, 0, 0, 500, 0, 0};   // x, y, z: point 0 is behind
        short[] lines = {2, 6, 0, 1, 1, 2, 0};   // one group of 2 lines in colour 6, then the end
        Image image = Image.createImage(240, 320);
        // On the event thread, since screenGraphics and bandColors are static and shared with the
        // host's paint.
        Emulator.onEventThread(() -> {
            Object screen = Emulator.get("screenGraphics");
            int[] colours = (int[]) Emulator.get("bandColors");
            int colour = colours[6];
            // Pure red, so the line can be told from anything else in the image.
            colours[6] = 0xff0000;
            Emulator.set("screenGraphics", image.getGraphics());
            Emulator.call("drawWireframe", 3, points, lines, 0, 0, 240, 320, 0, 94208, 2100, 0);
            // The game's own Graphics and colour go back before the host paints again.
            Emulator.set("screenGraphics", screen);
            colours[6] = colour;
        });
        BufferedImage pixels = (BufferedImage) ((J2SEMutableImage) image).getImage();
        // (120, 160) is the middle of the 240 x 320 image; the mask drops the alpha byte.
        assertEquals("the line from point 1 to 2", 0xff0000, pixels.getRGB(120, 160) & 0xffffff);
    }
}
