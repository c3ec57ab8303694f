import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 7: ball lost, next player and next ball, game over, results, and the entry in the high scores. */
public class GameOverTest {

    static void nextBall(String expected) throws Exception {
        assertTrue(Player.message(), Player.message().startsWith(expected));
        Player.launch();
    }

    @Test
    public void twoPlayersPlayTheirBallsToTheHighScores() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(2, false);
        Player.launch();
        Player.hold();
        // Set just before the drain, so this is the score kept for player 1.
        Emulator.set("currentScore", 300000);   // player 1 plays well
        Player.drain();
        assertEquals("player 1's score is kept", 300000, Emulator.element("playerScores", 0));
        nextBall("Player 2\nLevel 1\nBall 1");
        Player.hold();
        Emulator.set("currentScore", 30000);
        Player.drain();
        nextBall("Player 1\nLevel 1\nBall 2");
        // Under 310000 allows for points the launch picks up on the way.
        assertTrue("player 1 plays on from his score", Player.score() >= 300000 && Player.score() < 310000);
        // With one ball left, this round is the last.
        Emulator.set("ballsLeft", 1);        // on to the last round
        Player.drain();
        nextBall("Player 2\nLevel 1\nBall 3");
        // Player 2's third ball ends the game.
        Player.drain();

        // game over: the results, then the high scores with this game's entries marked
        Emulator.waitFor("the results", () -> Emulator.getInt("gameState") == 5);
        // sorted by score; a launch may pick up some points on its way (crawlers)
        assertTrue(Player.message(), Player.message().matches("Results\n\n1\\. Player 1 30\\d{4}\n2\\. Player 2 3\\d{4}"));
        assertEquals(2, ((short[]) Emulator.get("dataTable"))[432]);
        assertNull("the saved game is gone", Emulator.record("flicontinue"));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the high scores", () -> Emulator.getInt("gameState") == 6);
        String table = Player.message();
        assertTrue(table, table.startsWith("High scores") && table.contains(" Player 1 30") && table.contains(" Player 2 3"));
        // Counts the marker characters (octal 030) by splitting on them.
        assertEquals("both entries marked", 2, table.split("\030").length - 1);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        // The saved game is gone, so the menu starts at item 1, not Continue.
        assertEquals("no Continue", 1, Emulator.selectedItemId());
    }
}
