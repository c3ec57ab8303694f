/*
 * Drives the main menu, the options page and the help page by pointer events instead of keys. The
 * pointer events include a drag that scrolls the help text. It finishes with the soft-key exit
 * confirmation. Tap positions are computed from the font height and the list's cursor state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: taps and drags in the menus do what the keys do; the soft keys answer taps. */
public class TouchTest {

    /**
     * Set from fontHeight at the start of the test, before rowY reads it.
     */
    private static int rowHeight;

    /** The middle of a row of the list on screen. */
    private static int rowY(int row) throws Exception {
        // The test treats cursorY as the top of the selected row and steps back the visible rows
        // above it to find the first visible row. For example, with cursorY 100, selectedItem 2,
        // scrollTop 0 and rowHeight 20, top is 60 and rowY(1) is 90.
        int top = Emulator.getInt("cursorY") - (Emulator.getInt("selectedItem") - Emulator.getInt("scrollTop")) * rowHeight;
        return top + row * rowHeight + rowHeight / 2;
    }

    @Test
    public void tapsAndDragsWorkTheMenus() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        rowHeight = (Integer) Emulator.call("fontHeight", 0);
        // Soft-key taps land half a row above y 319, with x 230 for the right key and 10 for the
        // left.
        int softKeys = 319 - rowHeight / 2;

        Emulator.tap(120, rowY(1));
        assertEquals("a tap on Options opens it", 7, Emulator.page());
        // On the options page, x 180 falls on the volume bar of row 1 and x 60 falls on its label,
        // which is why the two taps act differently on appOptions element 2.
        Emulator.tap(180, rowY(1));
        assertEquals("a tap on the volume bar sets it", 1, Emulator.selectedItem());
        assertTrue(Emulator.element("appOptions", 2) > 0);
        Emulator.tap(60, rowY(1));
        assertEquals("and one on its label turns it off", 0, Emulator.element("appOptions", 2));
        Emulator.tap(230, softKeys);
        assertEquals("the right soft key goes back", 0, Emulator.page());

        Emulator.tap(120, rowY(2));
        assertEquals("help", 8, Emulator.page());
        // Press, drag and release are sent separately, and settle runs before lineOffset is read.
        // A drag of three row heights is expected to scroll three lines.
        Emulator.display().pointerPressed(120, 250);
        Emulator.display().pointerDragged(120, 250 - 3 * rowHeight);
        Emulator.settle();
        assertEquals("dragging up scrolls three rows", 3, Emulator.getInt("lineOffset"));
        Emulator.display().pointerReleased(120, 250 - 3 * rowHeight);
        Emulator.settle();
        Emulator.tap(230, softKeys);

        // On the main menu the right soft key sets confirmPending instead of leaving. The left-key
        // press and release then confirms, and waitFor polls until gameThread is null.
        Emulator.tap(230, softKeys);
        assertTrue("back on the main menu asks to exit", Emulator.getBool("confirmPending"));
        Emulator.display().pointerPressed(10, softKeys);
        Emulator.display().pointerReleased(10, softKeys);
        Emulator.waitFor("the left soft key to confirm", () -> Emulator.get("gameThread") == null);
    }
}
