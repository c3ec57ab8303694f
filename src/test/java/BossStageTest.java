import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
        Emulator.set("flagBits", 0x1e);   // the table's explanations were read, not the boss zone's
        Player.noCrawlers();
        // gauges: upper table full, main table one grid target short (the side areas are full on level 1)
        Emulator.call("setGaugeValue", 1, 100);
        Emulator.call("setGaugeValue", 0, 80);
        Player.shoot("the main table full", 176, 256, 0, -2500, () -> Emulator.getInt("gameMode") == 4);
        assertEquals("mission complete", 100, Emulator.element("areaProgress", 0));
        Emulator.key(Emulator.FIRE);
        assertEquals(Player.label(92), Player.message());
        Emulator.key(Emulator.FIRE);
        // the camera goes to the gate, which opens
        Emulator.waitFor("the gate sequence", () -> Emulator.getInt("gameMode") == 3);
        Player.panned();
        Emulator.waitFor("the gate open", () -> !((boolean[]) Emulator.get("flags"))[77]);
        Player.panned();
        Emulator.waitFor("play again", () -> Emulator.getInt("gameMode") == 0);
        assertEquals(Player.label(99), Player.message());

        Player.toBoss();
        assertEquals(Player.label(90), Player.message());
        Emulator.key(Emulator.FIRE);
        assertEquals("ship at the bottom", 100, (int) Player.y());
        assertTrue(Emulator.getInt("enemyCount2") > 0);
        // it fires by itself; left steps it 4 px
        Emulator.waitFor("shots", () -> Emulator.getInt("pauseMenuIndex") > 0);
        double x = Player.x();
        Emulator.key(Emulator.LEFT);
        assertEquals(x - 4, Player.x(), 0.01);
        // falling debris costs a shield
        int[] debris = (int[]) Emulator.get("debrisData");
        debris[0] = Emulator.element("entityData", 0);
        debris[1] = 25728 - 256;
        debris[2] = 0;
        debris[3] = 2000;
        Emulator.set("invulnTimer", 0);
        Emulator.set("cameraZoom", 1);
        Emulator.waitFor("the hit", () -> Emulator.getInt("comboLevel") == 1);
        assertEquals(Player.label(98), Player.message());
        int score = Player.score();
        Player.beatBoss();
        Emulator.waitFor("level complete", () -> Emulator.getInt("gameMode") == 5);
        assertTrue(Player.score() >= score + 20000);
        assertFalse(Emulator.getBool("bossDefeated"));
    }
}
