/*
 * Walks the main menu by keys: the cursor skips the hidden Continue and wraps at both ends. It
 * also checks a help text page and its back key, the Exit confirmation (answered no), the exit
 * question that back raises on the main menu, and two nested pages unwound by two backs. Each step
 * starts from where the last one left the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the main menu and its navigation: lists that wrap, text pages, confirmation, back. */
public class MenuTest {

    @Test
    public void listsPagesConfirmationAndBack() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        // Without a saved game, Continue (id 0) is hidden, so the cursor starts on New game.
        assertEquals("the hidden Continue is skipped", 1, Emulator.selectedItemId());
        Emulator.key(Emulator.UP);
        assertEquals("up from the top wraps to Exit", 5, Emulator.selectedItemId());
        Emulator.key(Emulator.DOWN);
        assertEquals("and down wraps back", 1, Emulator.selectedItemId());

        Emulator.choose(3);
        assertEquals("Help opens its text page", 8, Emulator.page());
        assertEquals(1, Emulator.getInt("menuType"));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals("back returns to the main menu", 0, Emulator.page());
        assertEquals("with the cursor where it was", 3, Emulator.selectedItemId());

        Emulator.choose(5);
        assertTrue("Exit asks first", Emulator.getBool("confirmPending"));
        assertEquals("Exit?", Emulator.get("confirmText"));
        Emulator.key(Emulator.SOFT_RIGHT);
        assertFalse("no keeps the game", Emulator.getBool("confirmPending"));
        // The game thread still running shows that answering no kept the game alive.
        assertTrue(Emulator.get("gameThread") != null);

        Emulator.key(Emulator.SOFT_RIGHT);
        assertTrue("back on the main menu asks to exit", Emulator.getBool("confirmPending"));
        // This SOFT_RIGHT answers no to the exit question, leaving the main menu in place for the
        // next choices.
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(4);
        Emulator.choose(20);
        // Page 10 opens from inside page 9, so it takes two backs to reach the main menu.
        assertEquals("a page inside a page", 10, Emulator.page());
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.key(Emulator.SOFT_RIGHT);
        assertEquals(0, Emulator.page());
    }
}
