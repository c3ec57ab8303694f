import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job: the sound question at start; yes turns sound on at the saved volume, no leaves it off. */
public class SoundQuestionTest {

    @Test
    public void yesRestoresTheSavedVolumeAndNoLeavesSoundOff() throws Exception {
        Emulator.start();
        // confirmText stays null until the question is up.
        Emulator.waitFor("the question", () -> Emulator.get("confirmText") != null);
        assertEquals("Sound on?", Emulator.get("confirmText"));
        assertEquals("sound is off while asking", 0, Emulator.element("appOptions", 0));
        Emulator.toMainMenu(true);
        assertEquals("sound on", 1, Emulator.element("appOptions", 0));
        assertEquals("no saved volume: full volume", 64, Emulator.element("appOptions", 2));

        // the volume a player sets is the one the next "yes" restores
        Emulator.choose(2);
        Emulator.moveTo(8);
        Emulator.key(Emulator.LEFT);
        // The volume steps by 8, so two Lefts take 64 to 48, which the restart below restores.
        Emulator.key(Emulator.LEFT);
        assertEquals(48, Emulator.element("appOptions", 2));
        Emulator.restart();
        Emulator.toMainMenu(true);
        assertEquals(1, Emulator.element("appOptions", 0));
        assertEquals(48, Emulator.element("appOptions", 2));

        Emulator.restart();
        Emulator.toMainMenu(false);
        assertEquals("sound off", 0, Emulator.element("appOptions", 0));
        // No turns both off, and the saved 48 is not used.
        assertEquals(0, Emulator.element("appOptions", 2));
    }
}
