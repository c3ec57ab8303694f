/**
 * What a player does on the table, through Emulator: start a game from the main menu, page through
 * the info boxes, and (to reach a situation quickly) put ball 0 somewhere with a given speed. The
 * table is the one tools/make_resources.py writes into b0; positions are in pixels.
 */
final class Player {
    /** New game from the main menu: the players page (count raised to {@code players}), then a mode. */
    static void newGame(int players, boolean fast) throws Exception {
        // The players page is 4 and the mode page 5. Down reaches the count row, each Right raises
        // it by one, and Up returns to the title row, whose Fire goes on.
        Emulator.choose(1);
        Emulator.waitFor("the players page", () -> Emulator.page() == 4);
        if (players > 1) {
            Emulator.key(Emulator.DOWN);
            for (int i = 1; i < players; i++) {
                Emulator.key(Emulator.RIGHT);
            }
            Emulator.key(Emulator.UP);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the mode page", () -> Emulator.page() == 5);
        if (fast) {
            // Down picks the fast mode, which the page offers only once it is unlocked.
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game", () -> Emulator.getBool("inGame") && Emulator.getInt("gameState") == 2);
    }

    /** Confirms the boxes in front of the ball (start animation, info box, hint) until it is out. */
    static void launch() throws Exception {
        // At most 6 presses, so this ends even if a box stays open.
        for (int i = 0; i < 6 && (Emulator.getBool("gamePaused") || Emulator.getBool("infoBoxShown")); i++) {
            Emulator.key(Emulator.FIRE);
        }
        // The ball counts as in play once its timer drops below 400.
        Emulator.waitFor("the ball in play", () -> Emulator.element("ballTimers", 0) < 400);
    }

    /** Puts ball 0 at (x, y) px moving at (vx, vy) (4096 is about 250 px/s), free to move at once. */
    static void ball(double x, double y, int vx, int vy) throws Exception {
        int[] e = (int[]) Emulator.get("entityData");
        int[] timers = (int[]) Emulator.get("ballTimers");
        timers[0] = 1 << 22;   // held first, so that the game does not move it while it is set
        Emulator.passes(2);   // and a move already under way has ended
        // Velocity is set before position, with x last. Positions are px times 256, so x 192 is
        // 49152.
        e[4] = 0;
        e[2] = vx;
        e[3] = vy;
        e[1] = (int) (y * 256);
        e[0] = (int) (x * 256);
        timers[0] = -1;
    }

    /** Holds ball 0 where it is, as a kicker holds it, until the next {@link #ball}. */
    static void hold() throws Exception {
        ((int[]) Emulator.get("ballTimers"))[0] = 1 << 22;
    }

    /** Shoots ball 0 from (x, y) and waits for what the shot should do, then holds the ball. */
    static void shoot(String what, double x, double y, int vx, int vy, Emulator.Condition effect) throws Exception {
        ball(x, y, vx, vy);
        long end = System.currentTimeMillis() + 5000;
        while (!effect.holds()) {   // polled closely, so that the ball is held before it hits more
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(1);
        }
        hold();
        Emulator.passes(2);   // the frame that made the effect runs to its end
    }

    /** Keeps the crawlers off the table, so that they do not get in the way of the shots. */
    static void noCrawlers() throws Exception {
        // 1 << 30 keeps the spawn timer from running out during a test.
        Emulator.set("enemySpawnTimer", 1 << 30);
        while (Emulator.getInt("enemyCount") > 0) {
            // removeEnemy(0) must lower enemyCount, or this never ends.
            Emulator.call("removeEnemy", 0);
        }
    }

    /**
     * Waits for a camera pan to end. At the 0 to 1 ms frames of the headless host the camera's
     * easing stops about 2.4 px short of its target, outside the 2 px that isNearScrollTarget
     * asks for (frames of 2 ms or more get there), so there the camera is put on its target.
     */
    static void panned() throws Exception {
        Emulator.pause(1500);
        if (!(Boolean) Emulator.call("isNearScrollTarget")) {
            Emulator.set("cameraPositionX", Emulator.get("scrollTargetX"));
            Emulator.set("cameraPositionY", Emulator.get("scrollTargetY"));
        }
    }

    /** Enters the boss zone through the open gate; the ball becomes the ship. */
    static void toBoss() throws Exception {
        shoot("the boss zone", 192, 130, 0, -3000, () -> Emulator.getInt("currentArea") == 2);
        Emulator.waitFor("the ship", () -> Emulator.getInt("shipShields") == 2);
    }

    /** Leaves every boss enemy one hit from its end, and waits for the ship's shots to finish them. */
    static void beatBoss() throws Exception {
        int[] enemies = (int[]) Emulator.get("bossEnemyData");
        // Boss enemies are 7 ints each: [3] is the health and [0] the x in px times 256. Dead ones
        // at 0 are left alone.
        for (int i = 0; i < Emulator.getInt("bossEnemyCount"); i++) {
            if (enemies[i * 7 + 3] > 0) {
                enemies[i * 7 + 3] = 1;
            }
        }
        Emulator.set("invulnTimer", 1 << 20);   // nothing hits the ship meanwhile
        long end = System.currentTimeMillis() + 30000;
        while (!Emulator.getBool("allEnemiesDead")) {
            int[] e = (int[]) Emulator.get("bossEnemyData");
            // steer under the first enemy left, holding the pointer there
            for (int i = 0; i < Emulator.getInt("bossEnemyCount"); i++) {
                if (e[i * 7 + 3] > 0) {
                    // + binds tighter than >>, so this is (x + 48896) >> 8, that is x in px plus
                    // 191, then offset by the map's screen origin.
                    int x = Emulator.getInt("mapOriginScreenX") + (e[i * 7] + 48896 >> 8);
                    Emulator.display().pointerPressed(x, 300);
                    Emulator.pause(200);
                    Emulator.display().pointerReleased(x, 300);
                    break;
                }
            }
            // Checked after each steer, so a pass may run 200 ms past the limit.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the boss to fall");
            }
        }
    }

    /**
     * Positions are kept in px times 256.
     */
    static double x() throws Exception {
        return Emulator.element("entityData", 0) / 256.0;
    }

    static double y() throws Exception {
        return Emulator.element("entityData", 1) / 256.0;
    }

    static int score() throws Exception {
        return Emulator.getInt("currentScore");
    }

    /** Text n of resource l, as the game has it loaded. */
    static String label(int n) throws Exception {
        return ((String[]) Emulator.get("labels"))[n];
    }

    static String message() throws Exception {
        return (String) Emulator.get("messageText");
    }

    /** Lets the ball fall onto the drain with the ball saver down; waits for the next info box or the results. */
    static void drain() throws Exception {
        ((boolean[]) Emulator.get("nodeEnabled"))[0] = false;
        // Slot 0, lowered above, is the gate over the drain that the left ramp raises.
        ball(192, 330, 0, 1000);
        Emulator.waitFor("the ball lost", () -> Emulator.getInt("gamePhase") == 8);
        // Phase 0 is the next ball's box; gameState 5 is game over after the last ball.
        Emulator.waitFor("the next ball", () -> Emulator.getInt("gamePhase") == 0 || Emulator.getInt("gameState") == 5);
    }
}
