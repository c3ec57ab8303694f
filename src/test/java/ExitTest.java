/*
 * Runs the MIDlet to its main menu, picks item 5, confirms, and checks that the game loop thread
 * ends and that the host drops the MIDlet and its context.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job: Exit leaves the MIDlet through destroyApp and notifyDestroyed. */
public class ExitTest {

    @Test
    public void exitAsksThenEndsTheMidlet() throws Exception {
        Emulator.start();
        MIDlet game = MIDletBridge.getCurrentMIDlet();
        Emulator.toMainMenu(false);
        Emulator.choose(5);
        assertTrue("exit asks first", Emulator.getBool("confirmPending"));
        // Use a bare press here, not key(): key() then waits on passes of the game loop, and that
        // loop ends.
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitFor("the game loop to end", () -> Emulator.get("gameThread") == null);
        Emulator.waitFor("the host to take the MIDlet back", () -> MIDletBridge.getCurrentMIDlet() != game);
        assertEquals("the host has ended it", null, MIDletBridge.getMIDletContext(game));
    }
}
