import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the intro plays after the sound question and select skips it, step by step. */
public class IntroTest {

    @Test
    public void playsAndIsSkippedBySelect() throws Exception {
        Emulator.start();
        Emulator.waitFor("the question", () -> Emulator.getBool("confirmPending"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the intro clock", () -> Emulator.getInt("exitTimer") > 300);
        assertTrue("the logo plays", Emulator.getBool("exitRequested"));
        int clock = Emulator.getInt("exitTimer");
        Emulator.pause(300);
        assertTrue("the intro runs on", Emulator.getInt("exitTimer") > clock);

        Emulator.key(Emulator.FIRE);
        assertFalse("select skips the logo", Emulator.getBool("exitRequested"));
        assertTrue(Emulator.getInt("exitTimer") < 23000);
        Emulator.key(Emulator.FIRE);
        assertTrue("then jumps to the title", Emulator.getInt("exitTimer") >= 23000);
        assertTrue(Emulator.getBool("askSound"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        assertFalse(Emulator.getBool("askSound"));
        assertEquals("intro texts are freed", null, Emulator.element2("labels", 79));
    }
}
