import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.Test;

/**
 * Job 9: the game is kept in record "flicontinue", Continue resumes it after the MIDlet is
 * restarted, and the record goes at game over. The records outlive the restart, as on a phone.
 */
public class ContinueTest {

    @Test
    public void savedGameContinuesAfterARestartUntilGameOver() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(2, false);
        Player.launch();
        Player.hold();
        // A copy, so later writes into the game's array cannot change what the record is checked
        // against.
        String[] names = ((String[]) Emulator.get("playerNames")).clone();
        Emulator.set("currentScore", 12345);
        Player.drain();   // player 1's ball is over: saved, player 2 is next

        // the record: length, players / current player / balls left / extra balls, a 46-byte slot
        // per player (flags, level, next extra-ball score, ...), then 8 names and scores
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(Emulator.record("flicontinue")));
        // 372 = 4 header bytes + 8 slots of 46; the names and scores follow outside that length.
        assertEquals(372, in.readInt());
        byte[] raw = new byte[372];
        in.readFully(raw);
        // The current player is zero-based: 1 is player 2.
        assertEquals("2 players, player 2 next, 3 balls, no extra", "2 1 3 0", raw[0] + " " + raw[1] + " " + raw[2] + " " + raw[3]);
        // Player 1's slot starts right after the 4 header bytes.
        DataInputStream slot = new DataInputStream(new ByteArrayInputStream(raw, 4, 46));
        assertEquals("normal speed", 0, slot.readByte());
        assertEquals("level 1", 0, slot.readByte());
        assertEquals("next extra ball", 400000, slot.readInt());
        assertEquals(names[0], in.readUTF());
        assertEquals(12345, in.readInt());
        assertEquals(names[1], in.readUTF());

        Emulator.restart();   // the phone is switched off and on
        Emulator.toMainMenu(false);
        // With a saved game, Continue (item 0) is the first item on the main menu.
        assertEquals("Continue first", 0, Emulator.selectedItemId());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game", () -> Emulator.getBool("inGame") && Emulator.getBool("infoBoxShown"));
        assertTrue(Player.message(), Player.message().startsWith(names[1] + "\nLevel 1\nBall 1"));
        // Player 1's score comes back from the record.
        assertEquals(12345, Emulator.element("playerScores", 0));
        assertEquals(2, Emulator.getInt("playerCount"));
        Player.launch();
        Emulator.set("ballsLeft", 1);   // the last round: game over after player 2
        Player.drain();
        Emulator.waitFor("the results", () -> Emulator.getInt("gameState") == 5);
        assertNull("the record goes at game over", Emulator.record("flicontinue"));

        Emulator.restart();
        Emulator.toMainMenu(false);
        // Without the record the menu starts at item 1.
        assertEquals("no Continue", 1, Emulator.selectedItemId());
        // Only the saved game goes; record "ropt" outlives the game over and the restart.
        assertNotNull(Emulator.record("ropt"));
    }
}
