/*
 * Plays level 1 to its boss and beats it, then checks the level-complete texts, the next level's
 * info box and the saved game. It then jumps to level 5, beats that boss too and steps the
 * ending's timer through each of its parts. Last, it checks that the fast mode is unlocked and
 * kept, and that a fast game can start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 6: level complete and the next level; the ending after level 5 and the unlock of the fast mode. */
public class LevelEndingTest {

    /**
     * Launches and holds the ball, marks the zone hints as read, clears the crawlers and opens the
     * gate; only then does the shot into the boss zone get through. It is used on level 1 and
     * again on level 5.
     */
    static void toBossAndBeatIt() throws Exception {
        Player.launch();
        Player.hold();
        Emulator.set("shownHintBits", 0x3e);
        Player.noCrawlers();
        ((boolean[]) Emulator.get("nodeEnabled"))[77] = false;   // the gate is open (see BossStageTest)
        Player.toBoss();
        Player.beatBoss();
    }

    @Test
    public void levelCompleteNextLevelAndTheEnding() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        toBossAndBeatIt();
        // Phase 5 is the level-complete sequence: the first FIRE jumps to its text, and the second
        // goes on to the next level.
        Emulator.waitFor("level complete", () -> Emulator.getInt("gamePhase") == 5);
        Emulator.key(Emulator.FIRE);   // fast forward
        Emulator.waitFor("the text", () -> Player.label(96).equals(Player.message()));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the next level", () -> Emulator.getBool("infoBoxShown"));
        // currentLevel counts from 0, so 1 is the level the info box shows as Level 2, and
        // initLevel(4) below is level 5.
        assertEquals(1, Emulator.getInt("currentLevel"));
        assertTrue(Player.message(), Player.message().startsWith("Player 1\nLevel 2\nBall 1"));
        byte[] saved = Emulator.record("flicontinue");
        assertEquals("saved on level 2", 1, saved[4 + 4 + 1]);

        // on to level 5 and its boss
        Emulator.call("initLevel", 4);
        toBossAndBeatIt();
        Emulator.waitFor("the ending", () -> Emulator.getInt("gamePhase") == 6);
        assertEquals("unlocked", 0, ((short[]) Emulator.get("dataTable"))[520]);
        assertEquals("and kept", 1, (Emulator.record("ropt"))[4]);
        // the ending runs 104 s: its clock is moved on to each part of it
        int balls = Emulator.getInt("ballsLeft");
        // Each timer value lands in the next part of the ending, and the wait polls until that
        // part's text is shown.
        Emulator.set("phaseTimer", 37500);
        Emulator.waitFor("the tally", () -> Player.label(116).equals(Player.message()));
        int score = Player.score();
        Emulator.set("phaseTimer", 41900);
        Emulator.waitFor("the score", () -> ("Score " + score).equals(Player.message()));
        Emulator.set("phaseTimer", 46400);
        Emulator.waitFor("the balls", () -> ("Balls left " + balls).equals(Player.message()));
        Emulator.set("phaseTimer", 50800);
        Emulator.waitFor("the total", () -> Player.message().startsWith("Total "));
        // Each ball left adds 50000: a score of 12000 with 2 balls left must read Total 112000.
        assertEquals("50000 a ball left", "Total " + (score + balls * 50000), Player.message());
        Emulator.set("phaseTimer", 55200);
        Emulator.waitFor("the credits", () -> Player.label(120).equals(Player.message()));
        Emulator.key(Emulator.FIRE);
        // FIRE during the credits must not end phase 6.
        assertEquals("not before the end", 6, Emulator.getInt("gamePhase"));
        Emulator.set("phaseTimer", 104080);
        Emulator.waitFor("the end", () -> Player.label(131).equals(Player.message()));
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the player's game over", () -> Emulator.getInt("gameState") == 5);
        Emulator.key(Emulator.FIRE);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the main menu", () -> Emulator.page() == 0);
        Player.newGame(1, true);
        // 384 is 1.5 times the normal 256, which marks the fast mode.
        assertEquals("the fast game", 384, Emulator.getInt("speedFactor"));
    }
}
