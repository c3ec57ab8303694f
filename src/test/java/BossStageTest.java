import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 5: all gauges full open the gate; the boss zone turns the ball into a ship that fights the boss. */
public class BossStageTest {

    @Test
    public void gateOpensAndTheShipFightsTheBoss() throws Exception {
        Emulator.start();
        Emulator.toMainMenu(false);
        Player.newGame(1, false);
        Player.launch();
        Player.hold();
        Emulator.set("shownHintBits", 0x1e);   // the table's explanations were read, not the boss zone's
        Player.noCrawlers();
        // gauges: upper table full, main table one grid target short (the side areas are full on level 1)
        Emulator.call("setGaugeValue", 1, 100);
        Emulator.call("setGaugeValue", 0, 80);
        Player.shoot("the main table full", 176, 256, 0, -2500, () -> Emulator.getInt("gamePhase") == 4);
        assertEquals("mission complete", 100, Emulator.element("areaProgress", 0));
        Emulator.key(Emulator.FIRE);
        assertEquals(Player.label(92), Player.message());
        Emulator.key(Emulator.FIRE);
        // the camera goes to the gate, which opens
        Emulator.waitFor("the gate sequence", () -> Emulator.getInt("gamePhase") == 3);
        Player.panned();
        Emulator.waitFor("the gate open", () -> !((boolean[]) Emulator.get("nodeEnabled"))[77]);
        Player.panned();
        Emulator.waitFor("play again", () -> Emulator.getInt("gamePhase") == 0);
        assertEquals(Player.label(99), Player.message());

        Player.toBoss();
        assertEquals(Player.label(90), Player.message());
        Emulator.key(Emulator.FIRE);
        assertEquals("ship at the bottom", 100, (int) Player.y());
        assertTrue(Emulator.getInt("bossEnemyCount") > 0);
        // it fires by itself; left steps it 4 px
        Emulator.waitFor("shots", () -> Emulator.getInt("shotCount") > 0);
        double x = Player.x();
        Emulator.key(Emulator.LEFT);
        // One key press moves exactly 4 px; the delta only absorbs double rounding.
        assertEquals(x - 4, Player.x(), 0.01);
        // falling debris costs a shield
        int[] debris = (int[]) Emulator.get("debrisData");
        // Same x as the ship, so the debris falls straight onto it.
        debris[0] = Emulator.element("entityData", 0);
        // In the 1/256 px units of entityData: 25728 - 256 = 25472, that is 99.5 px, just above
        // the ship at y 100.
        debris[1] = 25728 - 256;
        debris[2] = 0;
        debris[3] = 2000;
        // With the timer cleared the hit counts; otherwise the shield stays.
        Emulator.set("invulnTimer", 0);
        Emulator.set("debrisCount", 1);
        Emulator.waitFor("the hit", () -> Emulator.getInt("shipShields") == 1);
        assertEquals(Player.label(98), Player.message());

        // two armed enemies, as on the fourth level: once the first falls, the other keeps its own
        // arms going round, and the fallen one's stay where they were
        Emulator.key(Emulator.SOFT_RIGHT);
        Emulator.waitFor("the in-game menu", () -> Emulator.page() == 2);
        // Level numbers are zero-based, as in the saved slot, so 3 sets up the fourth level's
        // stage.
        Emulator.call("configureBossStage", 3);
        ((int[]) Emulator.get("bossEnemyData"))[3] = 0;
        Emulator.set("aliveEnemies", 1);
        // 1 << 20 keeps the ship out of harm while the arms are watched.
        Emulator.set("invulnTimer", 1 << 20);
        Emulator.key(Emulator.FIRE);   // resume, then any key plays on
        Emulator.waitFor("the frozen table", () -> Emulator.getInt("gameState") == 4);
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("play", () -> Emulator.getInt("gameState") == 2);
        // Arm records are 26 ints long: records 0 and 1 stay with the fallen enemy, 2 and 3 go
        // with the one still alive.
        int[] arms = (int[]) Emulator.get("bossArmData");
        int fallen = arms[3];
        int own = arms[2 * 26 + 3];
        // Long enough for a living arm to move.
        Emulator.pause(300);
        assertEquals(fallen, arms[3]);
        assertNotEquals(own, arms[2 * 26 + 3]);
        // nor does the fallen one's arm hit the ship any more (the other's are taken off meanwhile)
        arms[2 * 26] = arms[3 * 26] = 0;
        // Puts the fallen enemy's arm right on the ship.
        arms[3] = Emulator.element("entityData", 0);
        arms[4] = Emulator.element("entityData", 1);
        Emulator.set("invulnTimer", 0);
        Emulator.pause(200);
        // Shields unchanged at 2 with invulnerability off: the parked arm dealt no hit.
        assertEquals("shields", 2, Emulator.getInt("shipShields"));

        int score = Player.score();
        Player.beatBoss();
        Emulator.waitFor("level complete", () -> Emulator.getInt("gamePhase") == 5);
        // Beating the boss is worth at least 20000.
        assertTrue(Player.score() >= score + 20000);
        assertFalse(Emulator.getBool("inBossStage"));
    }
}
