/*
 * Inserts a score straight into table 1 and finds it on top there while the other table is
 * unchanged. Reads it back from record "4201", then resets through the confirmed menu item and
 * sees the table and record back at their starting entries.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/** Job: the two high-score tables, records "4200" and "4201", and their reset. */
public class HighScoresTest {

    /**
     * Joins each text row with its right-hand text, one row per "|", so a page reads like "1 Mr.G
     * 2000000|2 Mr.G 1000000|".
     */
    private static String page() throws Exception {
        StringBuilder text = new StringBuilder();
        for (int row = 0; row < Emulator.getInt("textRowCount"); row++) {
            text.append(Emulator.element2("textRows", row)).append(' ')
                    .append(Emulator.element2("textRowRightTexts", row)).append('|');
        }
        return text.toString();
    }

    @Test
    public void tablesAreShownKeptAndReset() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        // a finished fast game put Ann first in table 1
        assertEquals(0, Emulator.call("insertHighScore", 1, "Ann", 3000000, 0, 0, null));
        Emulator.choose(4);
        Emulator.choose(19);
        assertTrue(page(), page().startsWith("1 Mr.G 2000000|2 Mr.G 1000000|"));
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(20);
        assertTrue(page(), page().startsWith("1 Ann 3000000|2 Mr.G 2000000|"));

        // The record holds 50 ints, whose first is the top score, followed by the names as UTF
        // strings in table order.
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("4201")));
        int[] values = new int[50];
        for (int i = 0; i < 50; i++) {
            values[i] = in.readInt();
        }
        assertEquals(3000000, values[0]);
        assertEquals("ranks follow the scores", 2, values[11]);
        assertEquals("Ann", in.readUTF());
        assertEquals("Mr.G", in.readUTF());

        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.choose(7);
        assertTrue("reset asks first", Emulator.getBool("confirmPending"));
        // FIRE confirms the reset, so Ann is gone and Mr.G's 2000000 leads the table again.
        Emulator.key(Emulator.FIRE);
        Emulator.choose(20);
        assertTrue(page(), page().startsWith("1 Mr.G 2000000|"));
        in = new DataInputStream(new ByteArrayInputStream(Emulator.record("4201")));
        assertEquals(2000000, in.readInt());
    }
}
