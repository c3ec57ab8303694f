/*
 * Sets the player count on the players page and types the first name in a TextBox. It then checks
 * the record mrgdefnames, restarts, and checks that the names came back. The FIRE press and its
 * release are split around the TextBox so that the key is not left held.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/** Job: the number of players and their names, typed in a TextBox and kept in "mrgdefnames". */
public class PlayersTest {

    @Test
    public void countAndNamesAreSetAndKept() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Emulator.choose(1);
        assertEquals("the players page", 3, Emulator.getInt("menuType"));
        Emulator.key(Emulator.DOWN);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.RIGHT);
        Emulator.key(Emulator.LEFT);
        // The count goes 1, 2, 3 with the two RIGHTs, then back to 2 with LEFT.
        assertEquals("two players", 2, Emulator.getInt("selectedPlayerCount"));

        Emulator.key(Emulator.DOWN);
        // A press alone opens the entry; the matching release follows once the game screen is
        // back.
        Emulator.display().keyPressed(Emulator.FIRE);
        Emulator.waitFor("the name entry", () -> Emulator.current() instanceof TextBox);
        TextBox box = (TextBox) Emulator.current();
        assertEquals("Enter name", box.getTitle());
        assertEquals("the default name is cleared", "", box.getString());
        box.setString("Ann");
        // The OK command is delivered straight to the display's command handler, as if it had been
        // chosen on the TextBox.
        Emulator.display().commandAction((Command) Emulator.get("promptOkCommand"), box);
        Emulator.waitFor("the game screen", () -> !(Emulator.current() instanceof TextBox));
        Emulator.display().keyReleased(Emulator.FIRE);
        assertEquals("Ann", Emulator.element2("playerNames", 0));

        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.UP);
        Emulator.key(Emulator.FIRE);
        // Two UPs move back past the count row to the title row, where FIRE leaves for the mode
        // page.
        assertEquals("the title row goes on to the game mode", 5, Emulator.page());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("mrgdefnames")));
        // The record holds the count as one byte, then one writeUTF string per name.
        assertEquals(2, in.readByte());
        assertEquals("Ann", in.readUTF());
        // The second name is still its default, because only the first one was typed.
        assertEquals("Player 2", in.readUTF());

        Emulator.restart();
        Emulator.toMainMenu(false);
        Emulator.choose(1);
        assertEquals("names are kept across starts", "Ann", Emulator.element2("playerNames", 0));
        // Slot 2 exists and keeps its default name, even though only two players were chosen.
        assertTrue(Emulator.element2("playerNames", 2).equals("Player 3"));
    }
}
