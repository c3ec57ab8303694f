import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 8: pause and resume by the soft key, a tap or a phone interruption; the in-game menu. */
public class PauseTest {

    /**
     * Positions are sampled 300 ms apart after the first wait; equal values mean the table is not
     * moving.
     */
    static void frozen() throws Exception {
        Emulator.pause(100);   // a frame that began before the pause ends
        int x = Emulator.element("entityData", 0);
        int y = Emulator.element("entityData", 1);
        Emulator.pause(300);
        assertEquals(x, Emulator.element("entityData", 0));
        assertEquals(y, Emulator.element("entityData", 1));
    }

    static void resume() throws Exception {
        // Resume is item 11 and is selected when the menu opens.
        assertEquals("resume first", 11, Emulator.selectedItemId());
        Emulator.key(Emulator.FIRE);
        // gameState 4 keeps the table frozen until a key is pressed.
        Emulator.waitFor("the frozen table", () -> Emulator.getBool("inGame") && Emulator.getInt("gameState") == 4);
        frozen();
        Emulator.key(Emulator.FIRE);   // any key plays on
        Emulator.waitFor("play", () -> Emulator.getInt("gameState") == 2);
        Player.ball(100, 150, 0, -2000);   // where nothing else on the table runs into it
        // More than 2 px of movement proves that play resumed.
        Emulator.waitFor("the ball moving", () -> Math.abs(Player.y() - 150) > 2);
        Player.hold();   // and kept out of the drain meanwhile
    }

    @Test
    public void pausedByKeyTapAndInterruptionThenResumedOrQuit() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        Player.launch();
        Emulator.set("shownHintBits", 0x3e);   // the zone explanations were read
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2);
        assertFalse(Emulator.getBool("inGame"));
        frozen();
        resume();

        // On the 240 by 320 screen this is 10 px from the bottom right.
        Emulator.tap(230, 315);   // the right soft key's corner
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2);
        resume();

        Emulator.display().keyPressed(Emulator.FIRE);   // held down when a call comes in
        Emulator.pause(100);
        // pauseApp as on an incoming call, with Fire still down.
        MIDletBridge.getMIDletAccess().pauseApp();
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2 && !Emulator.getBool("inGame"));
        MIDletBridge.getMIDletAccess().startApp();   // back: the canvas is shown again
        // Called by reflection, as a canvas that is shown again would receive it.
        Emulator.current().getClass().getMethod("showNotify").invoke(Emulator.current());
        assertFalse("keys let go", ((boolean[]) Emulator.get("keyHeld"))[Emulator.FIRE + 10]);
        // Released here to match the press made before the call.
        Emulator.display().keyReleased(Emulator.FIRE);
        frozen();
        resume();

        // quit to the main menu, confirmed; the game is kept to continue
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2);
        Emulator.choose(12);
        assertTrue("asks first", Emulator.getBool("confirmPending"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        assertFalse(Emulator.getBool("gameStarted"));
        assertEquals("Continue offered", 0, Emulator.selectedItemId());
    }
}
