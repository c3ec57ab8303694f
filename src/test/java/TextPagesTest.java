/*
 * Runs the emulator from the main menu into the help page, then the about page. On the help page
 * it checks that DOWN and UP move lineOffset and that scrolling is clamped at textScrollMax. On
 * the about page it checks that the rows end with the version line. It then calls wrapText
 * directly to check how a leading block marker and a trailing newline are handled.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job: the help and about text pages, and scrolling them. */
public class TextPagesTest {

    @Test
    public void helpScrollsAndAboutShowsTheVersion() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(3);
        assertEquals("help", 8, Emulator.page());
        int last = Emulator.getInt("textScrollMax");
        assertTrue("the help text is longer than the page", last > 0);
        Emulator.key(Emulator.DOWN);
        assertEquals(1, Emulator.getInt("lineOffset"));
        // From offset 1, another last + 1 presses would reach last + 2 without a clamp, so the
        // next assertion shows the clamp.
        for (int i = 0; i <= last; i++) {
            Emulator.key(Emulator.DOWN);
        }
        assertEquals("scrolling stops at the last page", last, Emulator.getInt("lineOffset"));
        Emulator.key(Emulator.UP);
        assertEquals(last - 1, Emulator.getInt("lineOffset"));
        Emulator.key(Emulator.SOFT_RIGHT);

        Emulator.choose(6);
        assertEquals("about", 3, Emulator.page());
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < Emulator.getInt("textRowCount"); row++) {
            // The '|' after each row makes endsWith match "Version 1.0" only as a whole final row,
            // not as the tail of a longer one.
            text.append(Emulator.element2("textRows", row)).append('|');
        }
        assertTrue(text.toString(), text.toString().endsWith("Version 1.0|"));

        // a block marker (char 24) in the first row is taken out of its text, and the row stays
        Emulator.onEventThread(() -> Emulator.call("wrapText", 0, "\u0018First line\nSecond\n", 210, 200, false));
        // The trailing newline produces no third row.
        assertEquals(2, Emulator.getInt("textRowCount"));
        assertEquals("First line", Emulator.element2("textRows", 0));
    }
}
