import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 4, table rules and scoring: the ball is shot at each kind of part of the table in b0 and the
 * game's own collision code scores it.
 */
public class TableRulesTest {

    @Test
    public void partsOfTheTableScoreAsTheRulesSay() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        Player.launch();
        Player.hold();
        Emulator.set("shownHintBits", 0x3e);   // the zone explanations were read
        Player.noCrawlers();
        // The score is taken once, and each check below is an offset from it.
        int score = Player.score();

        // left bank: 100 a target, the third lights the bank for 1000 more
        Player.shoot("bank target 1", 136, 259, -3000, 0, () -> Emulator.element("partStates", 15) == 1);
        assertEquals(score + 100, Player.score());
        Player.shoot("bank target 2", 136, 268, -3000, 0, () -> Emulator.element("partStates", 14) == 1);
        Player.shoot("bank target 3", 136, 277, -3000, 0, () -> Player.label(100).equals(Player.message()));
        // 1300 is 3 targets of 100 plus 1000 for the lit bank.
        assertEquals(score + 1300, Player.score());

        // grid rollover: 300, and gauge 0 rises by 20 at level 1
        Player.shoot("grid target", 176, 256, 0, -2500, () -> Emulator.element("areaProgress", 0) == 20);
        // 1600 is 1300 plus 300.
        assertEquals(score + 1600, Player.score());

        // the pair arms the left ramp, which pays 1000, opens the gate over the drain and sends
        // the ball out at the ramp's end
        Player.shoot("pair target 1", 154, 246, 0, -2500, () -> Emulator.element("partStates", 19) == 1);
        Player.shoot("pair target 2", 164, 249, 0, -2500, () -> (Emulator.element("partStates", 33) & 2) == 2);
        ((boolean[]) Emulator.get("nodeEnabled"))[0] = false;
        // Slot 0 was lowered just before, so the gate being up shows the ramp raised it.
        Player.shoot("left ramp", 145, 156, 0, -2500, () -> Player.label(101).equals(Player.message()));
        assertTrue("gate up", ((boolean[]) Emulator.get("nodeEnabled"))[0]);
        assertEquals(136, (int) Player.x());
        // 2800 is 1600, plus 200 for the pair, plus 1000 for the ramp.
        assertEquals(score + 2800, Player.score());

        // slingshot: 50 and a kick away
        Player.shoot("slingshot", 150, 286, -2000, 2000, () -> Emulator.element("entityData", 2) > 2000);
        assertEquals(score + 2850, Player.score());

        // loops: the right one within 5 s of the left one is a combo of 1000
        Player.shoot("left loop", 57, 35, 3000, 0, () -> Emulator.getInt("loopState") != 0);
        Player.shoot("right loop", 327, 35, -3000, 0, () -> "Bonus 1000".equals(Player.message()));
        // The loops alone add nothing: 3850 is 2850 plus the combo.
        assertEquals(score + 3850, Player.score());

        // an extra ball at 400000 points
        Emulator.set("currentScore", 399990);
        // 399990 plus 300 from the grid target crosses 400000.
        Player.shoot("grid target 2", 184, 256, 0, -2500, () -> Emulator.getInt("extraTurns") == 1);
        assertEquals(Player.label(113), Player.message());

        // level 3 opens the side areas: three quick hits fill the left gauge, with a time bonus
        Emulator.call("initLevel", 2);
        Player.noCrawlers();
        // the left area has a ring of three orbiting targets now: one met in the area pays 400
        Player.shoot("the left area", 120, 125, 0, -2500, () -> Emulator.getInt("currentArea") == 3);
        assertTrue(((boolean[]) Emulator.get("nodeEnabled"))[22]);
        int ring = Player.score() + 400;
        int[] e = (int[]) Emulator.get("entityData");   // the held ball waits on the ring's path
        // Positions are px times 256, so 1280 is 5 px past the ring slot's offset, where a ring
        // target passes.
        e[1] = 89 * 256 + Emulator.element("partOffsets", 357) + 1280;
        e[0] = 29 * 256 + Emulator.element("partOffsets", 356) + 1280;
        Emulator.waitFor("a ring target", () -> Player.score() >= ring);
        assertTrue("taken off the ring for a while", !((boolean[]) Emulator.get("nodeEnabled"))[22] && Emulator.element("ringSlotTimers", 0) > 0);
        for (int i = 1; i <= 2; i++) {
            // Each gauge target pays 200.
            int hit = Player.score() + 200;
            Player.shoot("gauge target " + i, 48, 66, 0, -2500, () -> Player.score() == hit);
        }
        assertTrue(Emulator.getInt("leftGaugeFill") > 8960);
        // The third hit fills the gauge and ends the area with phase 4.
        Player.shoot("gauge target 3", 48, 66, 0, -2500, () -> Emulator.getInt("gamePhase") == 4);
        assertEquals("the left area done", 100, Emulator.element("areaProgress", 3));
        assertEquals(3, Emulator.getInt("completedArea"));
        // The first Fire shows the area text, and the second returns to play.
        Emulator.key(Emulator.FIRE);
        assertEquals(Player.label(94), Player.message());
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("play", () -> Emulator.getInt("gamePhase") == 0);
        // the right kicker pays 500 twice, then starts a 3-ball multiball
        Player.shoot("kicker 1", 275, 95, 0, 2500, () -> Emulator.element("partStates", 218) == 1);
        assertEquals(Player.label(106), Player.message());
        assertEquals(374, (int) Player.x());
        Player.shoot("kicker 2", 275, 95, 0, 2500, () -> Emulator.element("partStates", 219) == 1);
        int before = Player.score();
        // The third kicker shot adds 2000 and starts the multiball.
        Player.shoot("kicker 3", 275, 95, 0, 2500, () -> Emulator.getInt("ballsInPlay") == 3);
        assertEquals(Player.label(107), Player.message());
        assertEquals(before + 2000, Player.score());
        // with three balls in play every point counts three times
        Emulator.set("enemySpawnTimer", 1 << 30);
        Player.shoot("bank target", 136, 259, -3000, 0, () -> Player.score() > before + 2000);
        // 100 for a bank target, times 3 for three balls, is 300.
        assertEquals(before + 2300, Player.score());
    }
}
