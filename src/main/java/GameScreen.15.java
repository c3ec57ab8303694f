import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] valueTable;
    private static int frameCounter;
    private static byte[] idatChunkType = "IDAT".getBytes();
    private static byte[] readBuffer;
    private static int distanceScale;
    private static int selectedIndex;
    private static int mapHeight2;
    private static int timer;
    private static boolean isPaused;
    private static int avgFrameTime;
    private static byte currentMode;
    private static int cursorX;
    private static int playerX;
    private static int cameraX;
    private static int bonusTimer;
    private static String[] labels;
    private static int bossHealth;
    private static int[] activeKeys;
    private static int keyState;
    private static DataInputStream dataIn;
    private static int[] choices;
    private static int coins;
    private static String[] recordNames;
    private static int autoCount;
    private static int jumpTimer;
    private static int animLoops;
    private static int[] enemyData2;
    private static int enemyCount2;
    private static int flagMode;
    private static int aliveEnemies;
    private static int[] bufferData;
    private static short[] sineTable;
    private static int[] indexOffsets;
    private static int difficulty;
    private static boolean startAtAltSpot;
    private static boolean musicEnabled;
    private static boolean confirmPending;
    private static boolean quickRestore;
    private static int bestScore0;
    private static int bestScore1;
    private static int lastKey;
    private static int lastCommand;
    private static int alarmTimer;
    private static int markerB;
    private static int gameTime;
    private static boolean ambientLight;
    private static int flagBits;
    private static boolean inGameplay;
    private static int levelChoice;
    private static int lastScore;
    private static int phase2;
    private static boolean[] flags;
    private static byte[] flags2;
    private static short[] spotCoords;
    private static int rewardState;
    private static boolean stopped;
    private static int enemyCount3;
    private static int[] entityData;
    private static int currentStage;
    private static int bonusLevel;
    private static boolean musicOn;
    private static int layoutMode;
    private static int paddingX;

    static {
        readBuffer = new byte[4096];
        // -1 means nothing is selected.
        selectedIndex = -1;
        labels = new String[133];
        activeKeys = new int[20];
        keyState = 0;
        choices = new int[5];
    }

    /**
     * Rebuilds state from dataIn in a fixed field order. The reads must match the writer one for
     * one, or every later field is misread. Any exception stops restoring where it occurs. Values
     * already set stay, and the resets at the end are skipped.
     */
    private static void restoreState(final boolean useDefaults) {
        try {
            if (!useDefaults) {
                final byte bonusFlag = GameScreen.dataIn.readByte();
                // Bit 0 asks for a quick restore. Bit 1 chooses the 384-wide layout over the
                // 256-wide one.
                quickRestore = ((bonusFlag & 0x1) == 0x1);
                if ((bonusFlag & 0x2) == 0x2) {
                    GameScreen.paddingX = 384;
                    GameScreen.layoutMode = 1;
                }
                else {
                    GameScreen.paddingX = 256;
                    GameScreen.layoutMode = 0;
                }
                // A quick restore returns before the multiplier and input resets at the end.
                if (quickRestore) {
                    markReady();
                    return;
                }
                initLevel(GameScreen.dataIn.readByte());
                GameScreen.gameTime = GameScreen.dataIn.readInt();
                GameScreen.alarmTimer = GameScreen.dataIn.readShort();
                GameScreen.markerB = GameScreen.dataIn.readShort();
                // A negative saved value means none is pending. Otherwise the matching entry is
                // cleared.
                if (GameScreen.alarmTimer >= 0) {
                    clearEntry(31);
                }
                if (GameScreen.markerB >= 0) {
                    clearEntry(30);
                }
                GameScreen.animLoops = GameScreen.dataIn.readInt();
                final byte startFlags = GameScreen.dataIn.readByte();
                startAtAltSpot = ((startFlags & 0x1) != 0x0);
                // The byte is signed, so a set top bit makes flagBits negative through sign
                // extension.
                GameScreen.flagBits = startFlags >> 1;
                if (startAtAltSpot) {
                    resetGame();
                }
                else {
                    setSprite(0, 49280, 73088, 0, 0, 4194303, true);
                    selectTile(0);
                }
                // Bit i set keeps entry i + 37 and its flags. A clear bit removes both.
                final int presentMask = GameScreen.dataIn.readInt();
                for (int i = 0; i < 20; ++i) {
                    if ((presentMask & 1 << i) == 0x0) {
                        clearEntry(i + 37);
                        clearFlagsFor(2, i + 1);
                    }
                }
                setGaugeValue(0, GameScreen.dataIn.readByte());
                // A gauge of 100 or more marks its whole group idle at once.
                if (GameScreen.indexOffsets[0] >= 100) {
                    clearEntry(30);
                    clearEntry(31);
                    markIdle(18);
                    markIdle(19);
                    markIdle(16);
                    markIdle(17);
                    markIdle(13);
                    markIdle(14);
                    markIdle(15);
                    markIdle(10);
                    markIdle(11);
                    markIdle(12);
                    markIdle(23);
                    markIdle(24);
                    markIdle(25);
                    markIdle(20);
                    markIdle(21);
                    markIdle(22);
                    markIdle(28);
                    markIdle(29);
                    markIdle(26);
                    markIdle(27);
                }
                // one bit per entry, lowest bit first
                int bits = GameScreen.dataIn.readShort();
                GameScreen.flags2[18] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[19] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[16] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[17] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[13] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[14] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[15] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[10] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[11] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.flags2[12] = (byte)(bits & 0x1);
                // Completed pairs are queued only while the gauge is below 100. Otherwise the
                // whole group was already made idle above.
                if (GameScreen.indexOffsets[0] < 100) {
                    if ((GameScreen.flags2[18] & 0x1) == 0x1 && (GameScreen.flags2[19] & 0x1) == 0x1) {
                        queueEntry(33, 1, 4194303);
                    }
                    if ((GameScreen.flags2[16] & 0x1) == 0x1 && (GameScreen.flags2[17] & 0x1) == 0x1) {
                        queueEntry(32, 1, 4194303);
                    }
                }
                setGaugeValue(1, GameScreen.dataIn.readByte());
                if (GameScreen.indexOffsets[1] >= 100) {
                    markIdle(77);
                    markIdle(76);
                    markIdle(75);
                    markIdle(80);
                    markIdle(79);
                    markIdle(78);
                    markIdle(81);
                    markIdle(82);
                    markIdle(83);
                    markIdle(84);
                    markIdle(85);
                    markIdle(86);
                }
                final byte savedRunners = GameScreen.dataIn.readByte();
                // This ends only once jumpTimer is no more than the saved count.
                while (savedRunners < GameScreen.jumpTimer) {
                    removeLastRunner();
                }
                // Bits 0 to 5 keep one entry pair and flag each. Bits 6 to 11 mark single entries
                // idle. Bit 12 keeps entry 107.
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) == 0x0) {
                    clearEntry(87);
                    clearEntry(90);
                    GameScreen.flags[78] = false;
                }
                if ((bits & 0x2) == 0x0) {
                    clearEntry(88);
                    clearEntry(91);
                    GameScreen.flags[79] = false;
                }
                if ((bits & 0x4) == 0x0) {
                    clearEntry(89);
                    clearEntry(92);
                    GameScreen.flags[80] = false;
                }
                if ((bits & 0x8) == 0x0) {
                    clearEntry(93);
                    clearEntry(96);
                    GameScreen.flags[81] = false;
                }
                if ((bits & 0x10) == 0x0) {
                    clearEntry(94);
                    clearEntry(97);
                    GameScreen.flags[82] = false;
                }
                if ((bits & 0x20) == 0x0) {
                    clearEntry(95);
                    clearEntry(98);
                    GameScreen.flags[83] = false;
                }
                if ((bits & 0x40) != 0x0) {
                    markIdle(77);
                }
                if ((bits & 0x80) != 0x0) {
                    markIdle(76);
                }
                if ((bits & 0x100) != 0x0) {
                    markIdle(75);
                }
                if ((bits & 0x200) != 0x0) {
                    markIdle(80);
                }
                if ((bits & 0x400) != 0x0) {
                    markIdle(79);
                }
                if ((bits & 0x800) != 0x0) {
                    markIdle(78);
                }
                if ((bits & 0x1000) == 0x0) {
                    clearEntry(107);
                    GameScreen.flags[77] = false;
                }
                GameScreen.bestScore0 = GameScreen.dataIn.readShort();
                // This applies only past the first difficulty step. The score and the entries it
                // touches are both needed.
                if (GameScreen.difficulty > 0 && GameScreen.bestScore0 >= 25600) {
                    GameScreen.flags[84] = true;
                    GameScreen.flags[41] = false;
                    markIdle(175);
                    markIdle(174);
                    markIdle(149);
                    markIdle(153);
                    markIdle(154);
                    markIdle(159);
                    markIdle(160);
                    markIdle(161);
                    markIdle(162);
                    markIdle(163);
                    markIdle(164);
                    markIdle(165);
                    markIdle(166);
                    markIdle(167);
                    markIdle(171);
                    markIdle(172);
                    markIdle(173);
                    markIdle(168);
                    markIdle(169);
                    markIdle(170);
                    for (int i = 0; i < GameScreen.autoCount; ++i) {
                        GameScreen.flags[i + 22] = false;
                        clearEntry(i + 178);
                    }
                }
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) != 0x0) {
                    markIdle(171);
                }
                if ((bits & 0x2) != 0x0) {
                    markIdle(172);
                }
                if ((bits & 0x4) != 0x0) {
                    markIdle(173);
                }
                // All three set completes the chain and also idles entry 149.
                if ((GameScreen.flags2[171] & 0x1) == 0x1 && (GameScreen.flags2[172] & 0x1) == 0x1 && (GameScreen.flags2[173] & 0x1) == 0x1) {
                    markIdle(149);
                }
                if ((bits & 0x8) != 0x0) {
                    markIdle(165);
                }
                if ((bits & 0x10) != 0x0) {
                    markIdle(165);
                }
                if ((bits & 0x20) != 0x0) {
                    markIdle(165);
                }
                if ((bits & 0x40) != 0x0) {
                    markIdle(159);
                }
                if ((bits & 0x80) != 0x0) {
                    markIdle(160);
                }
                if ((bits & 0x100) != 0x0) {
                    markIdle(161);
                }
                if ((GameScreen.flags2[159] & 0x1) == 0x1 && (GameScreen.flags2[160] & 0x1) == 0x1 && (GameScreen.flags2[161] & 0x1) == 0x1) {
                    queueEntry(159, 4, 4194303);
                    queueEntry(160, 5, 4194303);
                    queueEntry(161, 6, 4194303);
                }
                if ((bits & 0x200) != 0x0) {
                    markIdle(162);
                }
                if ((bits & 0x400) != 0x0) {
                    markIdle(163);
                }
                if ((bits & 0x800) != 0x0) {
                    markIdle(164);
                }
                if ((GameScreen.flags2[162] & 0x1) == 0x1 && (GameScreen.flags2[163] & 0x1) == 0x1 && (GameScreen.flags2[164] & 0x1) == 0x1) {
                    queueEntry(162, 4, 4194303);
                    queueEntry(163, 5, 4194303);
                    queueEntry(164, 6, 4194303);
                }
                GameScreen.bestScore1 = GameScreen.dataIn.readShort();
                if (GameScreen.difficulty > 1 && GameScreen.bestScore1 >= 25600) {
                    markIdle(228);
                    markIdle(227);
                    GameScreen.flags[85] = true;
                    GameScreen.flags[65] = false;
                    markIdle(200);
                    markIdle(206);
                    markIdle(207);
                    markIdle(212);
                    markIdle(213);
                    markIdle(214);
                    markIdle(215);
                    markIdle(216);
                    markIdle(217);
                    markIdle(218);
                    markIdle(219);
                    markIdle(220);
                    markIdle(224);
                    markIdle(225);
                    markIdle(226);
                    markIdle(221);
                    markIdle(222);
                    markIdle(223);
                    for (int i = 0; i < GameScreen.autoCount; ++i) {
                        GameScreen.flags[i + 22] = false;
                        clearEntry(i + 178);
                    }
                }
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) != 0x0) {
                    markIdle(224);
                }
                if ((bits & 0x2) != 0x0) {
                    markIdle(225);
                }
                if ((bits & 0x4) != 0x0) {
                    markIdle(226);
                }
                if ((GameScreen.flags2[224] & 0x1) == 0x1 && (GameScreen.flags2[225] & 0x1) == 0x1 && (GameScreen.flags2[226] & 0x1) == 0x1) {
                    markIdle(200);
                }
                if ((bits & 0x8) != 0x0) {
                    markIdle(218);
                }
                if ((bits & 0x10) != 0x0) {
                    markIdle(218);
                }
                if ((bits & 0x20) != 0x0) {
                    markIdle(218);
                }
                if ((bits & 0x40) != 0x0) {
                    markIdle(212);
                }
                if ((bits & 0x80) != 0x0) {
                    markIdle(213);
                }
                if ((bits & 0x100) != 0x0) {
                    markIdle(214);
                }
                if ((GameScreen.flags2[212] & 0x1) == 0x1 && (GameScreen.flags2[213] & 0x1) == 0x1 && (GameScreen.flags2[214] & 0x1) == 0x1) {
                    queueEntry(212, 4, 4194303);
                    queueEntry(213, 5, 4194303);
                    queueEntry(214, 6, 4194303);
                }
                if ((bits & 0x200) != 0x0) {
                    markIdle(215);
                }
                if ((bits & 0x400) != 0x0) {
                    markIdle(216);
                }
                if ((bits & 0x800) != 0x0) {
                    markIdle(217);
                }
                if ((GameScreen.flags2[215] & 0x1) == 0x1 && (GameScreen.flags2[216] & 0x1) == 0x1 && (GameScreen.flags2[217] & 0x1) == 0x1) {
                    queueEntry(215, 4, 4194303);
                    queueEntry(216, 5, 4194303);
                    queueEntry(217, 6, 4194303);
                }
                // One health byte per enemy, with 7 ints per enemy record. With flagMode on, the
                // extra bytes per enemy come from slot 4 of its record and land in every 26th
                // bufferData slot. Both counts must equal the writer's.
                int bufferIndex = 0;
                for (int j = 0; j < GameScreen.enemyCount2; ++j) {
                    GameScreen.enemyData2[j * 7 + 3] = GameScreen.dataIn.readByte();
                    // Zero or negative health counts the enemy as dead.
                    if (GameScreen.enemyData2[j * 7 + 3] <= 0) {
                        --GameScreen.aliveEnemies;
                    }
                    if (GameScreen.flagMode > 0) {
                        for (int k = 0; k < GameScreen.enemyData2[j * 7 + 4]; ++k) {
                            GameScreen.bufferData[bufferIndex++ * 26] = GameScreen.dataIn.readByte();
                        }
                    }
                }
                if (GameScreen.difficulty > 0 && (GameScreen.flags2[89] & 0x1) != 0x1) {
                    if (GameScreen.bestScore0 < 25600) {
                        queueEntry(99, 5, 4194303);
                        queueEntry(100, 4, 4194303);
                    }
                    else {
                        markIdle(99);
                        markIdle(100);
                    }
                }
                if (GameScreen.difficulty > 1 && (GameScreen.flags2[95] & 0x1) != 0x1) {
                    if (GameScreen.bestScore1 < 25600) {
                        queueEntry(101, 5, 4194303);
                        queueEntry(102, 4, 4194303);
                    }
                    else {
                        markIdle(101);
                        markIdle(102);
                    }
                }
            }
            else {
                // A new game starts at level 0 with no score and the full timer.
                quickRestore = false;
                initLevel(0);
                GameScreen.lastScore = 0;
                startAtAltSpot = false;
                GameScreen.flagBits = 0;
                selectTile(0);
                GameScreen.gameTime = 400000;
            }
            // The score multiplier goes back to 1. The -1 values mean no pending key, command or
            // level choice.
            GameScreen.enemyCount3 = 1;
            GameScreen.lastCommand = -1;
            GameScreen.lastKey = -1;
            GameScreen.levelChoice = -1;
        }
        catch (Exception ex) {}
    }

    /**
     * Info box text, one item per line: optional music line, stage name, level or final label,
     * then remaining bonus count. Level is shown 1-based, so difficulty 0 reads 1.
     */
    private static void showInfoScreen() {
        moveCursor((startAtAltSpot ? 2 : 0));
        final StringBuffer sb = new StringBuffer();
        if (GameScreen.musicOn) {
            sb.append(GameScreen.labels[78]).append("\n");
        }
        sb.append(GameScreen.recordNames[GameScreen.currentStage]).append("\n");
        if (GameScreen.difficulty < 4) {
            sb.append(replacePlaceholder(GameScreen.labels[75], "" + (GameScreen.difficulty + 1), 1));
        }
        else {
            sb.append(GameScreen.labels[77]);
        }
        // With bonusLevel 3, this shows 1 remaining.
        sb.append("\n").append(replacePlaceholder(GameScreen.labels[76], "" + (4 - GameScreen.bonusLevel), 1));
        showTextBox(sb.toString(), 4194303, true, true);
        GameScreen.inGameplay = true;
        // Music is enabled only on bonusLevel 3 with flagBits bit 0 clear.
        GameScreen.musicEnabled = (GameScreen.bonusLevel == 3 && (GameScreen.flagBits & 0x1) == 0x0);
        GameScreen.confirmPending = true;
    }

    /**
     * Every item except the one matching phase2 ends with selectTile(item). A match selects it and
     * returns at once.
     */
    private static void onMenuItem(final int item) {
        GameScreen.ambientLight = true;
        if (item == GameScreen.phase2) {
            selectTile(item);
            return;
        }
        switch (item) {
            case 0: {
                if (!GameScreen.stopped) {
                    showMessage(GameScreen.labels[81], 2000, false);
                    break;
                }
                break;
            }
            case 1: {
                if (GameScreen.stopped) {
                    break;
                }
                // Bits 1, 2 and 3 record that each difficulty's intro text was shown, so it shows
                // once. Later uses get the short message.
                if (GameScreen.difficulty == 0 && (GameScreen.flagBits & 0x2) == 0x0) {
                    GameScreen.flagBits |= 2;
                    moveCursor(item);
                    showTextBox(GameScreen.labels[87], 4194303, true, true);
                    GameScreen.inGameplay = true;
                    break;
                }
                if (GameScreen.difficulty == 1 && (GameScreen.flagBits & 0x4) == 0x0) {
                    GameScreen.flagBits |= 4;
                    moveCursor(item);
                    showTextBox(GameScreen.labels[88], 4194303, true, true);
                    GameScreen.inGameplay = true;
                    break;
                }
                if (GameScreen.difficulty == 2 && (GameScreen.flagBits & 0x8) == 0x0) {
                    GameScreen.flagBits |= 8;
                    moveCursor(item);
                    showTextBox(GameScreen.labels[89], 4194303, true, true);
                    GameScreen.inGameplay = true;
                    break;
                }
                showMessage(GameScreen.labels[82], 2000, false);
                break;
            }
            case 2: {
                if (!GameScreen.stopped) {
                    if ((GameScreen.flagBits & 0x20) == 0x0) {
                        GameScreen.flagBits |= 32;
                        moveCursor(item);
                        showTextBox(GameScreen.labels[90], 4194303, true, true);
                        GameScreen.inGameplay = true;
                        break;
                    }
                    showMessage(GameScreen.labels[83], 2000, false);
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                if (GameScreen.stopped) {
                    break;
                }
                // Items 3 and 4 share bit 4, so one intro covers both.
                if ((GameScreen.flagBits & 0x10) == 0x0) {
                    GameScreen.flagBits |= 16;
                    moveCursor(item);
                    showTextBox(GameScreen.labels[91], 4194303, true, true);
                    GameScreen.inGameplay = true;
                    break;
                }
                String s;
                // The reward goes through addProgress, so it is multiplied by enemyCount3. The
                // message still says 2000.
                if (GameScreen.rewardState == 0 || GameScreen.rewardState == 1) {
                    addProgress(2000);
                    s = replacePlaceholder(GameScreen.labels[114], "2000", 1);
                }
                else {
                    s = ((item == 3) ? GameScreen.labels[84] : GameScreen.labels[85]);
                }
                showMessage(s, 2000, false);
                break;
            }
        }
        selectTile(item);
    }

    /**
     * spotCoords holds x, y pairs. The offset is added before the shift, since + binds tighter
     * than <<. A coordinate of 100 gives 164 << 8 = 41984.
     */
    private static void moveCursor(final int spot) {
        final int x = GameScreen.spotCoords[spot << 1] + 64 << 8;
        final int y = GameScreen.spotCoords[(spot << 1) + 1] + 57 << 8;
        setScrollTarget(x, y, false);
    }

    /**
     * Marks the 75–86 group idle. The 99/100 and 101/102 pairs follow only when their gauge has
     * reached 100.
     */
    private static void unlockDefaults() {
        markIdle(77);
        markIdle(76);
        markIdle(75);
        markIdle(80);
        markIdle(79);
        markIdle(78);
        markIdle(81);
        markIdle(82);
        markIdle(83);
        markIdle(84);
        markIdle(85);
        markIdle(86);
        if (GameScreen.indexOffsets[3] >= 100) {
            markIdle(99);
            markIdle(100);
        }
        if (GameScreen.indexOffsets[4] >= 100) {
            markIdle(101);
            markIdle(102);
        }
    }

    /**
     * Four rings start 300 ticks apart, each shrinking from radius 40 as the square of its age. At
     * age 600 the radius is 40 − 12 = 28. A ring is drawn only while its radius exceeds 6, about
     * 1010 ticks.
     */
    private static void drawRotatingRing(final int centerX, final int centerY, final int time) {
        for (int i = 0; i < 4; ++i) {
            if (time >= i * 300) {
                final int radius = 40 - (time - i * 300) * (time - i * 300) * 40 / 1200000;
                if (radius > 6) {
                    // Frames run 32 at radius 40 to 34 near radius 7.
                    final int frame = 32 + (40 - radius) * 3 / 34;
                    // Rings spin one degree per 5 ticks, each 30 degrees ahead of the last. The
                    // table is indexed in degrees with values scaled by 2^15, and +90 turns sine
                    // into cosine.
                    final int angleOffset = time / 5 + i * 30;
                    for (int angle = 0; angle < 360; angle += 45) {
                        drawFrame(frame, centerX + (GameScreen.sineTable[(angle + angleOffset) % 360] * radius >> 15), centerY + (GameScreen.sineTable[(angle + angleOffset + 90) % 360] * radius >> 15), 3, 0);
                    }
                }
                else if (i == 0) {
                    if ((time & 0xFF) < 128) {
                        drawFrame(35, centerX, centerY, 3, 0);
                    }
                    else {
                        drawFrame(36, centerX, centerY, 3, 0);
                    }
                }
            }
        }
    }

    /**
     * Returns false when the segment's two ends coincide.
     */
    private static boolean isPointNearSegment(final int px, final int py, final int ax, final int ay, final int bx, final int by, final int reach) {
        if (bx == ax && by == ay) {
            return false;
        }
        int minX;
        int maxX;
        if (ax < bx) {
            minX = ax;
            maxX = bx;
        }
        else {
            minX = bx;
            maxX = ax;
        }
        int minY;
        int maxY;
        if (ay < by) {
            minY = ay;
            maxY = by;
        }
        else {
            minY = by;
            maxY = ay;
        }
        // A cheap box test with a 1024 margin runs before any multiply.
        if (px + 1024 >= minX && px - 1024 < maxX && py + 1024 >= minY && py - 1024 < maxY) {
            final int projX = ax + (((px - ax) * (bx - ax) + (py - ay) * (by - ay)) / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay) >> 8) * (bx - ax) >> 8);
            final int projY = ay + 0;
            boolean near = false;
            // 1024 << 10 equals 1024², so this tests a distance under 1024.
            if ((px - projX) * (px - projX) + (py - projY) * (py - projY) < 1024 << 10) {
                near = true;
            }
            return near;
        }
        return false;
    }

    /**
     * Entity records are 6 ints long. Slots 2 and 3 are negated together, reversing direction and
     * keeping speed.
     */
    private static void flipVelocity(final int entity) {
        GameScreen.entityData[entity * 6 + 2] = -GameScreen.entityData[entity * 6 + 2];
        GameScreen.entityData[entity * 6 + 3] = -GameScreen.entityData[entity * 6 + 3];
    }

    private static int min(final int first, final int second) {
        return (first < second) ? first : second;
    }

    /**
     * The first argument is never read.
     */
    private static int clampNonNegative(final int ignored, final int value) {
        return (value < 0) ? 0 : value;
    }

    /**
     * Integer distance estimate without a square root: about 0.983 × the longer leg plus 0.43 ×
     * the shorter, rounded. Sign does not matter. For dx = 3000, dy = 4000 it gives (4,028,000 +
     * 1,323,000 − 160,000 + 512) >> 10 = 5069, against a true 5000.
     */
    private static int approxDistance(int dx, int dy) {
        if (dx < 0) {
            dx = -dx;
        }
        if (dy < 0) {
            dy = -dy;
        }
        int small;
        int large;
        if (dx < dy) {
            small = dx;
            large = dy;
        }
        else {
            small = dy;
            large = dx;
        }
        int result = 1007 * large + 441 * small;
        // The correction applies unless one leg is at least 16 times the other. Near-axis vectors
        // keep the plain sum.
        if (large < small << 4) {
            result -= large * 40;
        }
        return result + 512 >> 10;
    }

    /**
     * Fixed-point square root with 8 fraction bits. It returns the largest root with root² >> 8
     * below value. For 1024 (4.0) it gives 511, just under 512 (2.0).
     */
    private static int isqrt(int value) {
        int root = 0;
        int shift;
        // Each step quarters the value and later doubles the root. Below 4194304 the root fits in
        // 15 bits, so candidate² stays within int.
        for (shift = 0; value >= 4194304; value >>= 2, ++shift) {}
        for (int bit = 14; bit >= 0; --bit) {
            final int candidate = (root | 1 << bit);
            if ((candidate * candidate >> 8) < value) {
                root |= candidate;
            }
        }
        return root << shift;
    }

    /**
     * 2D cross product with one factor of 256 dropped, so 8-bit fixed-point inputs give a
     * fixed-point result. Long operands keep the products from overflowing.
     */
    private static long crossProduct(final long ax, final long ay, final long bx, final long by) {
        return (ax * by - ay * bx) >> 8;
    }

    /**
     * Intersection of the two infinite lines, not the segments, written to out[0] and out[1]. It
     * returns false, leaving out untouched, if either pair of points coincides or the lines are
     * parallel.
     */
    private static boolean intersectLines(final int[] out, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3, final int x4, final int y4) {
        if ((x1 == x2 && y1 == y2) || (x3 == x4 && y3 == y4)) {
            return false;
        }
        // work relative to the centre of the four points to keep the products small
        final int centerX = x1 + x2 + x3 + x4 >> 2;
        final int centerY = y1 + y2 + y3 + y4 >> 2;
        final int rx1 = x1 - centerX;
        final int rx2 = x2 - centerX;
        final int rx3 = x3 - centerX;
        final int rx4 = x4 - centerX;
        final int ry1 = y1 - centerY;
        final int ry2 = y2 - centerY;
        final int ry3 = y3 - centerY;
        final int ry4 = y4 - centerY;
        final long cross1 = crossProduct(rx1, ry1, rx2, ry2);
        final long cross2 = crossProduct(rx3, ry3, rx4, ry4);
        final long denominator = crossProduct(rx1 - rx2, ry1 - ry2, rx3 - rx4, ry3 - ry4);
        if (denominator == 0L) {
            return false;
        }
        // The numerator is shifted up by 8 before dividing, so the quotient keeps its fixed-point
        // scale.
        out[0] = (int)((crossProduct(cross1, rx1 - rx2, cross2, rx3 - rx4) << 8) / denominator);
        out[1] = (int)((crossProduct(cross1, ry1 - ry2, cross2, ry3 - ry4) << 8) / denominator);
        out[0] += centerX;
        out[1] += centerY;
        return true;
    }

    /**
     * Quadratic through p0 at t = 0, p1 at t = 256 and p2 at t = 512, with t in 1/256 steps. For
     * p0 = 0, p1 = 256, p2 = 0, t = 128 gives 128 + 64 = 192.
     */
    private static int interpolate(final int p0, final int p1, final int p2, final int t) {
        return p0 + (t * (p1 - p0) >> 8) + ((t * (t - 256) >> 9) * (p2 - p1 - p1 + p0) >> 8);
    }

    /**
     * The amount is scaled by the multiplier enemyCount3, so 2000 at multiplier 1 adds 2000. Any
     * change also sets ambientLight.
     */
    private static void addProgress(final int amount) {
        GameScreen.lastScore += amount * GameScreen.enemyCount3;
        GameScreen.ambientLight = true;
    }
}
