/**
 * What a player does on the table, through Emulator: start a game from the main menu, page through
 * the info boxes, and (to reach a situation quickly) put ball 0 somewhere with a given speed. The
 * table is the one tools/make_resources.py writes into b0; positions are in pixels.
 */
final class Player {
    /** New game from the main menu: the players page (count raised to {@code players}), then a mode. */
    static void newGame(int players, boolean fast) throws Exception {
        while (Emulator.selectedItemId() != 1) {
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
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
            Emulator.key(Emulator.DOWN);
        }
        Emulator.key(Emulator.FIRE);
        Emulator.waitFor("the game", () -> Emulator.getBool("inGame") && Emulator.getInt("gameState") == 2);
    }

    /** Confirms the boxes in front of the ball (start animation, info box, hint) until it is out. */
    static void launch() throws Exception {
        for (int i = 0; i < 6 && (Emulator.getBool("gamePaused") || Emulator.getBool("infoBoxShown")); i++) {
            Emulator.key(Emulator.FIRE);
        }
        Emulator.waitFor("the ball in play", () -> !Emulator.getBool("gamePaused") && Emulator.element("enemyTimers", 0) < 400);
    }

    /** Puts ball 0 at (x, y) px moving at (vx, vy) (4096 is about 250 px/s), free to move at once. */
    static void ball(double x, double y, int vx, int vy) throws Exception {
        int[] e = (int[]) Emulator.get("entityData");
        int[] timers = (int[]) Emulator.get("enemyTimers");
        timers[0] = 1 << 22;   // held first, so that the game does not move it while it is set
        Emulator.pause(40);
        e[4] = 0;
        e[2] = vx;
        e[3] = vy;
        e[1] = (int) (y * 256);
        e[0] = (int) (x * 256);
        timers[0] = -1;
    }

    /** Holds ball 0 where it is, as a kicker holds it, until the next {@link #ball}. */
    static void hold() throws Exception {
        ((int[]) Emulator.get("enemyTimers"))[0] = 1 << 22;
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
        Emulator.pause(30);   // the frame that made the effect runs to its end
    }

    static double x() throws Exception {
        return Emulator.element("entityData", 0) / 256.0;
    }

    static double y() throws Exception {
        return Emulator.element("entityData", 1) / 256.0;
    }

    static int score() throws Exception {
        return Emulator.getInt("lastScore");
    }

    static String message() throws Exception {
        return (String) Emulator.get("messageText");
    }

    /** Lets the ball fall onto the drain with the ball saver down; waits for the next info box or the results. */
    static void drain() throws Exception {
        ((boolean[]) Emulator.get("flags"))[0] = false;
        ball(192, 330, 0, 1000);
        Emulator.waitFor("the ball lost", () -> Emulator.getInt("gameMode") == 8);
        Emulator.waitFor("the next ball", () -> Emulator.getInt("gameMode") == 0 || Emulator.getInt("gameState") == 5);
    }
}
