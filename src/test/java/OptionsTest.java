/*
 * Sets the options by keys on the options page, checks appOptions after each step (index 0 sound,
 * 1 vibration, 2 volume) and the bytes written to ropt. It then restarts and checks that vibration
 * and volume come back.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the options (sound on, volume, vibration), kept in record "ropt" across starts. */
public class OptionsTest {

    @Test
    public void optionsChangeAndAreKept() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(2);
        assertEquals("options page", 7, Emulator.page());

        Emulator.choose(9);
        assertTrue("sound on asks first", Emulator.getBool("confirmPending"));
        Emulator.key(Emulator.FIRE);
        assertEquals("sound on", 1, Emulator.element("appOptions", 0));
        // Sound turned on starts at full volume, 64.
        assertEquals(64, Emulator.element("appOptions", 2));

        Emulator.moveTo(8);
        Emulator.key(Emulator.LEFT);
        // Each LEFT or RIGHT moves the volume by 8: 64 becomes 56.
        assertEquals("left steps the volume down", 56, Emulator.element("appOptions", 2));
        Emulator.key(Emulator.FIRE);
        assertEquals("select turns the volume off", 0, Emulator.element("appOptions", 2));
        assertEquals("and with it the sound", 0, Emulator.element("appOptions", 0));
        Emulator.key(Emulator.RIGHT);
        // From 0, RIGHT gives 8 and switches sound back on.
        assertEquals(8, Emulator.element("appOptions", 2));
        assertEquals(1, Emulator.element("appOptions", 0));

        Emulator.choose(10);
        assertEquals("vibration off", 0, Emulator.element("appOptions", 1));
        // The first three bytes mirror appOptions 0, 1 and 2 (sound 1, vibration 0, volume 8).
        assertArrayEquals(new byte[] {1, 0, 8, 0, 0}, Emulator.record("ropt"));

        Emulator.restart();
        // Answering yes to the sound question lets the kept volume be checked against sound
        // switched on.
        Emulator.toMainMenu(true);
        assertEquals("vibration stays off", 0, Emulator.element("appOptions", 1));
        assertEquals("the kept volume comes back", 8, Emulator.element("appOptions", 2));
    }
}
