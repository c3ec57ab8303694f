import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static int[] levelData;
    private static int snowFlakes;
    private static byte[] pngChunkType = "IDAT".getBytes();
    private static byte[] pngBuffer = new byte[13024];
    private static byte[] pngWorkBuffer = new byte[13024];
    private static Image[] images = new Image[261];
    private static VolumeControl volumeControl;
    private static int selectedIndex = -1;
    private static int blinkPhase;
    private static int bonusTimer;
    private static int timer;

    // Per-stage configuration parameters
    private static byte[] options;
    private static short[] frameIndexTable;
    private static boolean paused;
    private static int playerX;
    private static int frameCounter;
    private static DataInputStream dataInput;
    private static String[] labels = new String[133];
    private static boolean[] flags = new boolean[75];
    private static int[] choices = new int[5];

    // Sine lookup table indexed by degree (0-359)
    private static short[] sineTable;

    // Gameplay state variables
    private static int[] entityData;
    private static int accelX;
    private static int enemyCount2;
    // Enemies: 7 ints each: [x, y, path state, hit points, arm count or flash state, fire timer, animation timer]
    private static int[] enemyData2;
    private static int highlightIndex;
    private static int hudX;
    private static int alertSprite;
    private static int cursorOffset;
    private static int scrollY;

    private static boolean stopped;

    private static int colorCount;
    private static int currentStage;
    private static int bonusLevel;
    private static int comboTimer;
    private static int cameraZoom;
    private static int comboLevel;

    private static int pauseMenuIndex;
    private static int targetX2;
    private static int optionIndex;
    private static int boostTimer;
    private static int dropCounter;
    // Stage configuration flags for current stage
    private static int enemyRadius;
    private static int enemyMovePattern; // 0 = random waypoints, 1 and 2 = parametric paths
    private static int flagMode;
    private static int bulletCapacity;
    private static int enemyDropMode;
    private static int spawnDelayBase;
    private static int bulletSpeed;
    private static boolean blinking;
    private static int aliveEnemies;
    private static int bulletTotal;
    private static boolean allEnemiesDead;
    private static int invulnTimer;
    private static int lastState;
    private static int comboCount;
    // Arm buffer: 26 ints per arm: [segment count, growth timer, then per segment: angle, x, y]
    private static int[] bufferData;
    // Shots: pairs of [x, y]
    private static int[] hudValues;
    // Debris (falling obstacle) buffer: each entry uses 4 ints: [x, y, dx, dy]
    private static int[] debrisData;

    private static int fontFace;
    private static int difficulty;
    private static boolean bossDefeated;

    /**
     * Initialise stage parameters for the given stage.
     */
    private static void configureLevel(int stage) {
        highlightIndex = -1;   // no highlighted enemy at stage start
        allEnemiesDead = false;
        invulnTimer = 0;
        comboLevel = 2;
        int stageCopy = stage;
        switch (stage) {
            case 0:
                enemyCount2 = 1;
                enemyRadius = 24;
                enemyMovePattern = 2;
                flagMode = 2;
                bulletCapacity = 8;
                enemyDropMode = 0;
                spawnDelayBase = 0;
                bulletSpeed = 0;
                blinking = false;
                hudX = 159;
                break;
            case 1:
                enemyCount2 = 1;
                enemyRadius = 24;
                enemyMovePattern = 0;
                flagMode = 3;
                bulletCapacity = 8;
                enemyDropMode = 2;
                spawnDelayBase = 800;
                bulletSpeed = 2048;
                blinking = true;
                hudX = 157;
                alertSprite = 158;
                break;
            case 2:
                enemyCount2 = 2;
                enemyRadius = 24;
                enemyMovePattern = 1;
                flagMode = 0;
                bulletCapacity = 0;
                enemyDropMode = 1;
                spawnDelayBase = 1000;
                bulletSpeed = 2048;
                blinking = false;
                hudX = 160;
                break;
            case 3:
                enemyCount2 = 2;
                enemyRadius = 24;
                enemyMovePattern = 2;
                flagMode = 2;
                bulletCapacity = 8;
                enemyDropMode = 0;
                spawnDelayBase = 0;
                bulletSpeed = 0;
                blinking = false;
                hudX = 159;
                break;
            case 4:
                enemyCount2 = 3;
                enemyRadius = 24;
                enemyMovePattern = 0;
                flagMode = 0;
                bulletCapacity = 0;
                enemyDropMode = 2;
                spawnDelayBase = 1000;
                bulletSpeed = 2048;
                blinking = false;
                hudX = 160;
                break;
        }
        aliveEnemies = enemyCount2;
        enemyData2 = new int[enemyCount2 * 7];
        // Each arm takes one 26-int row: count, timer, then 8 segments of 3 ints, so
        // bulletCapacity must stay at or below 8. Rows are laid out enemy by enemy, flagMode rows
        // each, in the same order updateGame walks with bulletRow.
        bufferData = new int[(bulletTotal = enemyCount2 * flagMode) * 26];
        int bulletIndex = 0;
        for (int e = 0; e < enemyCount2; e++) {
            enemyData2[e * 7] = 0;
            enemyData2[e * 7 + 1] = 0;
            if (enemyMovePattern != 0) {
                // Spreads path parameters over 180 degrees in 8.8 fixed point, so two enemies
                // start 90 degrees apart.
                enemyData2[e * 7 + 2] = e * 46080 / enemyCount2;
            } else {
                randomizePosition(e);
            }
            enemyData2[e * 7 + 3] = enemyRadius;
            // The first fire delay staggers enemies by 2048 ms each. Whenever enemyDropMode is
            // nonzero, spawnDelayBase must be nonzero too, or the modulo throws
            // ArithmeticException.
            enemyData2[e * 7 + 5] = (e + 1) * 2048 + ((enemyDropMode != 0) ? spawnDelayBase + nextRandom() % spawnDelayBase : 0);
            enemyData2[e * 7 + 6] = 0;
            if (flagMode > 0) {
                enemyData2[e * 7 + 4] = flagMode;
            } else {
                // Sets the phase rate to 0x100, one phase unit per ms, and keeps the low half.
                enemyData2[e * 7 + 4] = enemyData2[e * 7 + 4] & 0xFFFF | 0x1000000;
                // Staggers each enemy's phase by 512, a quarter of a 2048 ms window.
                enemyData2[e * 7 + 4] = (e << 9 & 0xFFFF) | enemyData2[e * 7 + 4] & ~0xFFFF;
            }
            for (int f = 0; f < flagMode; f++) {
                bufferData[bulletIndex * 26] = bulletCapacity;
                // Spaces arm roots evenly around 360 degrees in 8.8 fixed point: 92160 / 3 puts
                // three arms 120 degrees apart.
                bufferData[bulletIndex * 26 + 2] = f * 92160 / flagMode;
                for (int g = 1; g < bulletCapacity; g++) {
                    // Every segment after the root starts bent -20 degrees (-5120 / 256) from the
                    // one before.
                    bufferData[bulletIndex * 26 + 2 + g * 3] = -5120;
                }
                bulletIndex++;
            }
        }
        pauseMenuIndex = 0;
        optionIndex = 0;
        cameraZoom = 0;
    }

    /**
     * Angle is degrees in 8.8 fixed point and must not be negative, or the % 360 index goes
     * negative. Kind 1 traces x proportional to -sin t and y proportional to sin t cos t, a
     * figure-eight. Kind 2 is the same figure turned one degree for every 16 degrees of t (angle
     * >> 12). Other kinds return the origin.
     */
    private static int sinCosLookup(int kind, int part, int angle) {
        // part 0 = x, part 1 = y
        switch (kind) {
            case 1:
                if (part == 0) {
                    return -sineTable[(angle >> 8) % 360] >> 2;
                }
                return (sineTable[(angle >> 8) % 360] >> 5) * (sineTable[((angle >> 8) + 90) % 360] >> 5) >> 7;
            case 2:
                int sinPart = -sineTable[(angle >> 8) % 360] >> 2;
                int cosPart = (sineTable[(angle >> 8) % 360] >> 5) * (sineTable[((angle >> 8) + 90) % 360] >> 5) >> 7;
                // the figure is rotated slowly as the angle advances
                int rotation = (angle >> 12) % 360;
                if (part == 0) {
                    return sinPart * sineTable[rotation] + cosPart * sineTable[(rotation + 90) % 360] >> 15;
                }
                return -sinPart * sineTable[(rotation + 90) % 360] + cosPart * sineTable[rotation] >> 15;
            default:
                return 0;
        }
    }

    /** Pick a random waypoint for an enemy that keeps clear of the other enemies' waypoints. */
    private static void randomizePosition(int index) {
        boolean ok;
        int rx;
        int ry;
        do {
            ok = true;
            rx = nextRandom() % 102 - 51;
            ry = nextRandom() % 52 - 36;
            for (int j = 0; j < enemyCount2 && ok; j++) {
                // Waypoints pack x + 128 in the low byte and y + 128 in the next. A waiting enemy
                // holds only a timer in the high half, and an unset slot holds 0. Both decode to
                // (-128, -128), outside the random range, so they never block a new waypoint. A
                // waypoint closer than 11 pixels on both axes to another is rejected.
                if (j != index && abs(((enemyData2[j * 7 + 2] & 255) - 128 << 8 >> 8) - rx) < 11 && abs(((enemyData2[j * 7 + 2] & 65280) - 32768 >> 8) - ry) < 11) {
                    ok = false;
                }
            }
        } while (!ok);
        enemyData2[index * 7 + 2] = rx + 128 | ry + 128 << 8;
    }

    private static void updateGame(int dt) {
        if (stopped) {
            return;
        }
        if (comboLevel <= 0) {
            setPhase(7, 0);
            if (bonusLevel <= 1 && comboTimer <= 0 && currentStage >= colorCount - 1) {
                playSound(16, 128, 1);
                vibrate(300);
                return;
            }
            playSound(11, 128, 1);
            vibrate(300);
            return;
        }
        int shift;
        // With key 57 held, the player steers toward playerX - targetX2, covering dt / 256 of the
        // gap per tick and at most 16 pixels per 256 ms. Otherwise each queued cursorOffset step
        // moves 4 pixels, and the offset is used up every update.
        if (isAnyKeyDown(57)) {
            int diff;
            int clampedDiff;
            if ((clampedDiff = (diff = ((-targetX2) + playerX) << 8) - entityData[0]) > 4096) {
                clampedDiff = 4096;
            }
            if (clampedDiff < -4096) {
                clampedDiff = -4096;
            }
            shift = 0 + (clampedDiff * dt >> 8);
        } else {
            shift = 0 + (cursorOffset << 2 << 8);
        }
        cursorOffset = 0;
        // Player x is kept between 154.5 and 229.5 pixels. shift is applied only at the end, after
        // the collision tests that interpolate with it.
        if (entityData[0] + shift < 39552) {
            shift = 39552 - entityData[0];
        }
        if (entityData[0] + shift > 58752) {
            shift = 58752 - entityData[0];
        }
        // Once all enemies are down, the rest of the update stops. The stage ends only when accelX
        // is no longer positive, and difficulty below 4 picks phase 5 over phase 6.
        if (allEnemiesDead) {
            if (accelX <= 0) {
                if (difficulty < 4) {
                    addProgress(20000);
                    bossDefeated = false;
                    setPendingDefault(true);
                    moveCursor(2);
                    setPhase(5, 0);
                    fontFace = 0;
                    lastState = -1;
                    dropCounter = -1;
                    vibrate(3000);
                    return;
                } else {
                    frameIndexTable[520] = 0;
                    options[4] = 1;
                    loadOptions();
                    addProgress(100000);
                    bossDefeated = false;
                    setPendingDefault(true);
                    moveCursor(2);
                    setPhase(6, 0);
                    fontFace = 0;
                    lastState = -1;
                    dropCounter = -1;
                    vibrate(3000);
                }
            }
            return;
        }
        if (invulnTimer > 0) {
            invulnTimer -= dt;
        }
        int step = dt;
        // The last enemy left on a multi-enemy stage moves and acts at double speed.
        if (enemyCount2 > 1 && aliveEnemies == 1) {
            step = dt + dt;
        }
        int bulletRow = 0;
        for (int i = 0; i < enemyCount2; i++) {
            if (enemyData2[i * 7 + 3] > 0) {
                if (enemyMovePattern != 1 && enemyMovePattern != 2) {
                    // In random-waypoint mode field 2 holds either a wait time in its high 16 bits
                    // or a packed waypoint. A positive high half means the enemy is pausing.
                    if (enemyData2[i * 7 + 2] >> 16 > 0) {
                        enemyData2[i * 7 + 2] = (enemyData2[i * 7 + 2] >> 16) - step << 16;
                        if (enemyData2[i * 7 + 2] >> 16 <= 0) {
                            randomizePosition(i);
                        }
                    } else {
                        // Unpacks the waypoint straight into 8.8 fixed point; the y byte already
                        // sits at bit 8.
                        int tx = (enemyData2[i * 7 + 2] & 255) - 128 << 8;
                        int ty = (enemyData2[i * 7 + 2] & 65280) - 32768;
                        int dx = tx - enemyData2[i * 7];
                        int dy = ty - enemyData2[i * 7 + 1];
                        int dist = approxDistance(dx, dy);
                        int speed;
                        // Enemies move 8 units (1/32 pixel) per ms. Within one step of the
                        // waypoint an enemy stops and pauses 1000 ms plus a random remainder of
                        // 3000. This test also keeps dist above zero for the divisions below while
                        // step is positive.
                        if ((speed = step << 3) > dist) {
                            enemyData2[i * 7 + 2] = 1000 + nextRandom() % 3000 << 16;
                        } else {
                            enemyData2[i * 7] = enemyData2[i * 7] + dx * speed / dist;
                            enemyData2[i * 7 + 1] = enemyData2[i * 7 + 1] + dy * speed / dist;
                        }
                    }
                } else {
                    enemyData2[i * 7 + 2] += step << 4;
                    enemyData2[i * 7] = sinCosLookup(enemyMovePattern, 0, enemyData2[i * 7 + 2]);
                    enemyData2[i * 7 + 1] = sinCosLookup(enemyMovePattern, 1, enemyData2[i * 7 + 2]);
                }
                if ((enemyData2[i * 7 + 6] -= step) < 0) {
                    // Fewer hit points shorten the random range. The modulus is never zero here,
                    // because only living enemies reach this line.
                    enemyData2[i * 7 + 6] = 680 + nextRandom() % (enemyData2[i * 7 + 3] * 340);
                }
                if (enemyDropMode != 0) {
                    enemyData2[i * 7 + 5] -= step;
                    if (enemyData2[i * 7 + 5] < 0) {
                        // Drops happen only while the enemy is above y 4096 (16 pixels); the timer
                        // restarts either way.
                        if (enemyData2[i * 7 + 1] < 4096) {
                            if (enemyDropMode == 2) {
                                // Debris holds at most 16 entries, and further drops are
                                // discarded. Mode 2 fans three pieces out with dx of minus half,
                                // zero and plus half bulletSpeed.
                                for (int k = 0; k < 3 && cameraZoom < 16; k++) {
                                    // The +48896 / +12032 offset moves enemy positions into the
                                    // frame shared by shots, debris and the player.
                                    debrisData[cameraZoom << 2] = enemyData2[i * 7] + 48896;
                                    debrisData[(cameraZoom << 2) + 1] = enemyData2[i * 7 + 1] + 12032;
                                    debrisData[(cameraZoom << 2) + 2] = (k - 1) * (bulletSpeed >> 1);
                                    debrisData[(cameraZoom << 2) + 3] = bulletSpeed;
                                    cameraZoom++;
                                }
                            } else if (enemyDropMode == 1) {
                                for (int k = 0; k < 2 && cameraZoom < 16; k++) {
                                    debrisData[cameraZoom << 2] = enemyData2[i * 7] + 48896 + ((k == 0) ? -12 : 12) * 256;
                                    debrisData[(cameraZoom << 2) + 1] = enemyData2[i * 7 + 1] + 12032;
                                    debrisData[(cameraZoom << 2) + 2] = 0;
                                    debrisData[(cameraZoom << 2) + 3] = bulletSpeed;
                                    cameraZoom++;
                                }
                            }
                        }
                        enemyData2[i * 7 + 5] = (enemyDropMode != 0) ? spawnDelayBase + nextRandom() % spawnDelayBase : 0;
                    }
                }
                if (bulletTotal > 0) {
                    for (int k = 0; k < enemyData2[i * 7 + 4]; k++) {
                        // A missing segment regrows every 2048 ms. The timer only counts while the
                        // arm is short of bulletCapacity.
                        if (bufferData[bulletRow * 26 + 0] < bulletCapacity && (bufferData[bulletRow * 26 + 1] += step) >= 2048) {
                            bufferData[bulletRow * 26 + 1] = 0;
                            bufferData[bulletRow * 26 + 0]++;
                        }
                        int[] bufferRef = bufferData;
                        // The root turns step * 360 / 32 units per ms, about 44 degrees per
                        // second.
                        int angle = (bufferData[bulletRow * 26 + 2] + (step * 360 >> 5)) % 92160;
                        bufferRef[bulletRow * 26 + 2] = angle;
                        int a8 = angle;
                        int[] bufferRef2 = bufferData;
                        // Scaled by 14 >> 7, the sine puts the root 14 pixels from the enemy
                        // centre in 8.8 fixed point.
                        int px = enemyData2[i * 7] + (sineTable[a8 >> 8] * 14 >> 7) + 48896;
                        bufferRef2[bulletRow * 26 + 2 + 1] = px;
                        int prevX = px;
                        int[] bufferRef3 = bufferData;
                        int py = enemyData2[i * 7 + 1] + (sineTable[((a8 >> 8) + 90) % 360] * 14 >> 7) + 12032;
                        bufferRef3[bulletRow * 26 + 2 + 2] = py;
                        int prevY = py;
                        for (int seg = 1; seg < bufferData[bulletRow * 26 + 0]; seg++) {
                            // Each stored segment angle is a bend added to the previous direction.
                            // The sum is kept in 0..92159 so it stays a valid table index after >>
                            // 8.
                            if ((a8 = (a8 + bufferData[bulletRow * 26 + 2 + seg * 3]) % 92160) < 0) {
                                a8 += 92160;
                            }
                            // Segments are 5 pixels long.
                            int nx = prevX + (sineTable[a8 >> 8] * 5 >> 7);
                            int ny = prevY + (sineTable[((a8 >> 8) + 90) % 360] * 5 >> 7);
                            int side = crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1]);
                            // While invulnerable the side is flipped, so the arm bends the
                            // opposite way.
                            if (invulnTimer > 0) {
                                side = -side;
                            }
                            if (side < 0) {
                                // The bend changes only when the whole 4-pixel cross around the
                                // player lies on one side of the segment. It moves 1/32 degree per
                                // ms and is clamped at plus or minus 40 degrees (10240).
                                if (crossProduct(prevX, prevY, nx, ny, entityData[0] - 1024, entityData[1]) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0] + 1024, entityData[1]) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] - 1024) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] + 1024) < 0 && (bufferData[bulletRow * 26 + 2 + seg * 3] -= step << 3) < -10240) {
                                    bufferData[bulletRow * 26 + 2 + seg * 3] = -10240;
                                }
                            } else if (side > 0) {
                                if (crossProduct(prevX, prevY, nx, ny, entityData[0] - 1024, entityData[1]) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0] + 1024, entityData[1]) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] - 1024) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] + 1024) > 0 && (bufferData[bulletRow * 26 + 2 + seg * 3] += step << 3) > 10240) {
                                    bufferData[bulletRow * 26 + 2 + seg * 3] = 10240;
                                }
                            }
                            bufferData[bulletRow * 26 + 2 + seg * 3 + 1] = nx;
                            prevX = nx;
                            bufferData[bulletRow * 26 + 2 + seg * 3 + 2] = ny;
                            prevY = ny;
                        }
                        bulletRow++;
                    }
                } else {
                    // Armless enemies keep a phase in the low 16 bits of field 4 and a rate in the
                    // high bits. Each update adds rate * step >> 8 to the phase, wrapping below
                    // 0xFFFF. With the 0x100 rate set at stage start, the phase grows one unit per
                    // ms, so (phase >> 11) % 3 changes every 2048 ms.
                    enemyData2[i * 7 + 4] = ((enemyData2[i * 7 + 4] & 0xFFFF) + ((enemyData2[i * 7 + 4] >> 16) * step >> 8)) % 0xFFFF | enemyData2[i * 7 + 4] & ~0xFFFF;
                }
            }
        }
        int hudIndex = 0;
        while (hudIndex < pauseMenuIndex) {
            // Shots rise 26 units per ms, about 100 pixels per second. The hit tests span the
            // shot's old y to its new y, so a shot cannot pass through a target within one tick.
            int hudShift = -(dt * 6656) >> 8;
            boolean hit = false;
            int bulletSlot = 0;
            for (int i = 0; i < enemyCount2 && !hit; i++) {
                if (enemyData2[i * 7 + 3] > 0) {
                    if (bulletTotal > 0) {
                        for (int k = 0; k < enemyData2[i * 7 + 4] && !hit; k++) {
                            for (int b2 = 0; b2 < bufferData[bulletSlot * 26 + 0] && !hit; b2++) {
                                int bx = bufferData[bulletSlot * 26 + 2 + b2 * 3 + 1];
                                int by;
                                if ((by = bufferData[bulletSlot * 26 + 2 + b2 * 3 + 2]) + 1536 > hudValues[(hudIndex << 1) + 1] + hudShift && by - 1536 < hudValues[(hudIndex << 1) + 1] && abs(bx - hudValues[hudIndex << 1]) < 1536) {
                                    hit = true;
                                    vibrate(300);
                                    // Resetting the timer restarts the 2048 ms regrowth wait.
                                    bufferData[bulletSlot * 26 + 1] = 0;
                                    addProgress(200);
                                    addParticleFull(200, bx, by, false);
                                    addSpark(bx, by);
                                    if (comboCount >= 0 && b2 > 0) {
                                        int px = bufferData[bulletSlot * 26 + 2 + (b2 - 1) * 3 + 1];
                                        int py = bufferData[bulletSlot * 26 + 2 + (b2 - 1) * 3 + 2];
                                        addProgress(200);
                                        addParticleFull(200, px, py, false);
                                        addSpark(px, py);
                                        bufferData[bulletSlot * 26 + 0]--;
                                    }
                                    // Segments are removed by lowering the count, so the arm loses
                                    // its tip rather than the segment struck. With comboCount not
                                    // negative it loses two.
                                    bufferData[bulletSlot * 26 + 0]--;
                                }
                            }
                            bulletSlot++;
                        }
                    }
                    if (!hit && enemyData2[i * 7 + 1] + 12032 + 3072 > hudValues[(hudIndex << 1) + 1] + hudShift && enemyData2[i * 7 + 1] + 12032 - 3072 < hudValues[(hudIndex << 1) + 1] && abs(enemyData2[i * 7] + 48896 - hudValues[hudIndex << 1]) < 3072) {
                        hit = true;
                        if (((enemyData2[i * 7 + 4] & 0xFFFF) >> 11) % 3 >= 2) {
                            vibrate(300);
                        }
                        // An armless enemy is hurt only while (phase >> 11) % 3 is 2, one window
                        // in three; enemies with arms take every hit. When comboCount is not
                        // negative a hit costs two hit points and scores twice, so hit points can
                        // drop below zero, which the <= 0 test allows for.
                        if (flagMode > 0 || ((enemyData2[i * 7 + 4] & 0xFFFF) >> 11) % 3 >= 2) {
                            enemyData2[i * 7 + 3]--;
                            highlightIndex = i;
                            addSpark(hudValues[hudIndex << 1], hudValues[(hudIndex << 1) + 1] + hudShift);
                            if (comboCount >= 0) {
                                enemyData2[i * 7 + 3]--;
                                addProgress(1000);
                                addParticleFull(1000, hudValues[hudIndex << 1], hudValues[(hudIndex << 1) + 1] + hudShift - 896, false);
                            }
                            addProgress(1000);
                            addParticleFull(1000, hudValues[hudIndex << 1], hudValues[(hudIndex << 1) + 1] + hudShift, false);
                            if (enemyData2[i * 7 + 3] <= 0) {
                                aliveEnemies--;
                                allEnemiesDead = aliveEnemies < 1;
                            }
                        }
                    }
                }
            }
            hudValues[(hudIndex << 1) + 1] += hudShift;
            // Removal shifts later entries down without advancing hudIndex, so the shot moved into
            // this slot is handled next and order is kept.
            if (!hit && hudValues[(hudIndex << 1) + 1] >= 0) {
                hudIndex++;
                continue;
            } else {
                for (int i = hudIndex + 1; i < pauseMenuIndex; i++) {
                    System.arraycopy(hudValues, i << 1, hudValues, i - 1 << 1, 2);
                }
                pauseMenuIndex--;
            }
        }
        // One volley fires every 540 ms. If several fall due in one tick, the first uses the
        // newest leftover and each later one is 540 ms older. With 1100 ms accumulated, the
        // volleys start 20 ms and 560 ms of travel above the launch point, which is 6 pixels above
        // the player.
        int hudTick = (optionIndex += dt) % 540;
        while (optionIndex >= 540) {
            if (boostTimer < 0) {
                // Two shots fire 4 pixels either side while comboLevel is above 1, otherwise one.
                // At most 32 shots exist.
                if (comboLevel > 1) {
                    if (pauseMenuIndex < 32) {
                        hudValues[pauseMenuIndex << 1] = entityData[0] - 1024;
                        hudValues[(pauseMenuIndex << 1) + 1] = entityData[1] - (hudTick * 6656 >> 8) - 1536;
                        pauseMenuIndex++;
                    }
                    if (pauseMenuIndex < 32) {
                        hudValues[pauseMenuIndex << 1] = entityData[0] + 1024;
                        hudValues[(pauseMenuIndex << 1) + 1] = entityData[1] - (hudTick * 6656 >> 8) - 1536;
                        pauseMenuIndex++;
                    }
                } else if (pauseMenuIndex < 32) {
                    hudValues[pauseMenuIndex << 1] = entityData[0];
                    hudValues[(pauseMenuIndex << 1) + 1] = entityData[1] - (hudTick * 6656 >> 8) - 1536;
                    pauseMenuIndex++;
                }
            }
            hudTick += 540;
            optionIndex -= 540;
        }
        int debrisIndex = 0;
        while (debrisIndex < cameraZoom) {
            int debrisDx = dt * debrisData[(debrisIndex << 2) + 2] >> 8;
            int debrisDy = dt * debrisData[(debrisIndex << 2) + 3] >> 8;
            boolean hitFlag = false;
            // Debris can hit the player only in the tick it crosses y 25728. The crossing implies
            // debrisDy > 0, so the divisor is positive. frac is the crossing point as a 0..256
            // fraction of the tick, and the player's x is moved by the same fraction of this
            // tick's shift.
            if (debrisData[(debrisIndex << 2) + 1] < 25728 && debrisData[(debrisIndex << 2) + 1] + debrisDy > 25728 && invulnTimer <= 0) {
                int frac = (25728 - debrisData[(debrisIndex << 2) + 1] << 8) / debrisDy;
                int hitX = debrisData[debrisIndex << 2] + (frac * debrisDx >> 8);
                if (abs(hitX - (entityData[0] + (frac * shift >> 8))) < 1536) {
                    hitFlag = true;
                    addSpark(hitX, 25728);
                    // A hit lowers comboLevel. While it stays above zero, a message shows and 2500
                    // ms of invulnerability follow. At zero nothing shows here, and the next
                    // update ends play through the comboLevel check.
                    if (invulnTimer <= 0 && --comboLevel > 0) {
                        showMessage(labels[98], 2000, false);
                        invulnTimer = 2500;
                    }
                }
            }
            debrisData[debrisIndex << 2] += debrisDx;
            debrisData[(debrisIndex << 2) + 1] += debrisDy;
            if (!hitFlag && debrisData[(debrisIndex << 2) + 1] <= 29440) {
                debrisIndex++;
            } else {
                for (int i = debrisIndex + 1; i < cameraZoom; i++) {
                    System.arraycopy(debrisData, i << 2, debrisData, i - 1 << 2, 4);
                }
                cameraZoom--;
            }
        }
        if (bulletTotal > 0 && invulnTimer <= 0) {
            boolean hitAny = false;
            // Only the first touching segment counts in a tick; the box reaches 6 pixels each way.
            for (int i = 0; i < bulletTotal && !hitAny; i++) {
                for (int k = 0; k < bufferData[i * 26 + 0] && !hitAny; k++) {
                    int bx = bufferData[i * 26 + 2 + k * 3 + 1];
                    int by = bufferData[i * 26 + 2 + k * 3 + 2];
                    if (abs(entityData[0] - bx) < 1536 && abs(entityData[1] - by) < 1536) {
                        hitAny = true;
                        addSpark(entityData[0] + bx >> 1, entityData[1] + by >> 1);
                        if (invulnTimer <= 0 && --comboLevel > 0) {
                            showMessage(labels[98], 2000, false);
                            invulnTimer = 2500;
                        }
                    }
                }
            }
        }
        entityData[0] += shift;
        int scrollTarget;
        // The camera follows scrollY, but is pulled down so the player stays no more than 36992
        // (144.5 pixels) below the target.
        if ((scrollTarget = scrollY << 7) + 36992 < entityData[1]) {
            scrollTarget = entityData[1] - 36992;
        }
        setScrollTarget(entityData[0], scrollTarget, true);
    }
}
