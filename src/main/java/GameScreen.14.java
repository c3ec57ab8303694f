import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state here is static and shared by every instance.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static final int MODE_VIBRATION = 1;
    private static final int CELL_ENTRIES = 26;
    private static final int FULL_BAR = 100;
    private static final int POOL_FILLER = 0x3FFFFF;
    private static int[] levelData;
    private static int keys;
    private static byte[] dataBuffer = new byte[13024];
    private static byte[] dataBufferCopy = new byte[13024];
    private static int tickCount = 0;
    private static int animSpeed = 1;
    private static int lives;
    private static int selectedIndex = -1;
    private static int bonusCount;
    private static int hitCount;
    private static int stateTimer;
    private static int menuIndex;
    private static int menuOffset;
    private static int viewX;
    private static int viewY;
    private static int gameState;
    private static int keyState = 0;
    private static DataOutputStream dataOut;
    private static int levelIndex;
    private static int levelCount;
    private static int stageTimer;
    private static int killCount;
    private static int pickupCount;
    private static int enemyCount;
    private static int baseFrame;
    private static int mapTop;
    private static int mapHeight;
    private static int autoCount;
    private static short[] cellTypes;
    private static int angleOffset;
    private static int speed;
    private static int acceleration;
    private static int maxSpeed;
    private static int jumpTimer;
    private static int[] animationTable;
    private static int animDelay;
    private static int animStep;
    private static int animLoops;
    private static int[] enemyData2;
    private static int enemyCount2;
    private static int flagMode;
    private static int[] entryTable;
    private static int invulnTimer;
    private static int comboLevel;
    private static int[] bufferData;
    private static int difficulty;
    private static boolean bossDefeated;
    private static boolean bonusReady;
    private static int bestScore0;
    private static int bestScore1;
    private static int alarmTimer;
    private static int markerB;
    private static int comboCount;
    private static int aiState;
    private static int cameraY;
    private static int cameraLimit;
    private static int boostTimer;
    private static int gameTime;
    private static int snowRate;
    private static int comboB;
    private static int comboA;
    private static int comboCount2;
    private static int comboD;
    private static int comboC;
    private static int misses;
    private static int lavaLevel;
    private static int cursorOffset;
    private static int flagBits;
    private static int phase2;
    private static short[] edgeData;
    private static int[] nodeStart;
    private static int nodeCount;
    private static boolean[] flags;
    private static short[] copyTiles;
    private static short[] frameTriggers;
    private static byte[] flags2;
    private static short[] boneParents;
    private static int enemyCount3;
    private static int paddingX;

    private static void initLevel(int level) {
        int tick2 = 0;
        int i, j, k;

        difficulty = level;
        resetLevel();
        // Index 2 is ignored by setGaugeValue. An index whose cached value is already 0 is not
        // redrawn.
        for (i = 0; i < 5; i++)
            setGaugeValue(i, 0);

        enemyCount = 0;
        killCount = 0;
        pickupCount = 0;

        speed = 0;
        acceleration = 4000;
        maxSpeed = 0;
        for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++) {
            flags[spriteIndex + 3] = false;
            clearEntry((spriteIndex + 61 ));
        }

        switch (difficulty) {
            case 0:
                baseFrame = 98;
                mapTop = 1280;
                mapHeight = 1280;
                break;
            case 1:
                baseFrame = 100;
                mapTop = 0x280;
                mapHeight = 0x280;
                break;
            case 2:
                baseFrame = 102;
                mapTop = 0x680;
                mapHeight = 0x680;
                break;
            case 3:
                baseFrame = 104;
                mapTop = 0x680;
                mapHeight = 0x680;
                break;
            default:
                baseFrame = 106;
                mapTop = 0x680;
                mapHeight = 0x680;
                break;
        }

        // Difficulties 0 and 1 get no auto slots. Difficulties 2, 3 and 4 get 3, 4 and 5 of the 10
        // slots.
        autoCount = (difficulty + 1);
        if (difficulty < 2) {
            autoCount = 0;
        }
        angleOffset = 0;
        for (int slot = 0; slot < 10; slot++) {
            cellTypes[slot + 10] = -1;
            cellTypes[slot] = -1;
            if (slot < autoCount) {
                markIdle(slot + 178);
                markIdle(slot + 231);
            } else {
                clearEntry(slot + 178);
                clearEntry(slot + 231);
            }

            flags[slot + 22] = (slot < autoCount);

            flags[slot + 46] = (slot < autoCount);
        }
        markIdle(36);
        cameraLimit = 15000;

        // Entries of the levels above the chosen one are cleared, and their edges lose bit 0
        for (k = 0; k < 3 - level; k++) {
            for (j = 0; j < 5; j++) {
                clearEntry(k * 5 + j + 37);

                // Edge records are 5 shorts each, starting at nodeStart[2]. The high byte of field
                // 4 holds the entry number minus 36 (entry 37 matches 1). Only bit 0 is cleared.
                for (i = 0; i < nodeStart[nodeCount + 2]; i++) {
                    if ((edgeData[nodeStart[2] + i * 5 + 4] >> 8) == k * 5 + j + 1) {
                        edgeData[nodeStart[2] + i * 5 + 4] &= 0xfffe;
                    }
                }
            }
        }
        // These are the same end offsets that scrollBackground snaps to (-5632, -2304). The two
        // sides mirror in X.
        shiftOffset(108, -5632, -2304);
        shiftAnchor(69, -5632, -2304);
        shiftOffset(110, 5632, -2304);
        shiftAnchor(73, 5632, -2304);

        // Each threshold either removes a pair of entries together with their flags or adds the
        // matching entries.
        if (difficulty < 4) {
            clearEntry(89);

            flags[80] = false;
            clearEntry(95);

            flags[83] = false;

        } else {
            addEntry(92, 3, 0x3FFFFF, false);

            addEntry(98, 3, 0x3FFFFF, false);
        }
        if (difficulty < 3) {
            clearEntry(88);

            flags[79] = false;
            clearEntry(94);

            flags[82] = false;
        } else {
            addEntry(91, 3, 0x3FFFFF, false);

            addEntry(97, 3, 0x3FFFFF, false);
        }
        if (difficulty < 2) {
            clearEntry(93);

            flags[81] = false;
            flags[85] = true;
            flags[65] = false;

            markIdle(227);
            markIdle(228);

        } else {
            addEntry(96, 3, 0x3FFFFF, false);

            flags[85] = false;
            clearFlagsFor(65, 1);
        }

        if (difficulty < 1) {
            clearEntry(87);

            flags[78] = false;
            flags[84] = true;
            flags[41] = false;

            markIdle(174);
            markIdle(175);

        } else {
            addEntry(90, 3, 0x3FFFFF, false);

            flags[84] = false;
            clearFlagsFor(41, 1);
        }

        // Runners per level: 8 + level * 4, so level 2 gives 16. The clearing loop below stops at
        // 24 slots, so only levels up to 4 fit; level 4 uses all 24.
        animStep = 8 + level * 4;
        jumpTimer = animStep;

        animDelay = 0;
        animLoops = -2;

        for (k = 0; k < jumpTimer; k++) {

            animationTable[k << 3] = 0;

            interpolateRunner(k, 0);

            animationTable[(k << 3) + 1] = animationTable[(k << 3) + 6] = animationTable[(k << 3) + 3];

            animationTable[(k << 3) + 2] = animationTable[(k << 3) + 7] = animationTable[(k << 3) + 4];

            // Each runner starts 1280 units behind the one before it. With jumpTimer 8, runner 0
            // advances 2560 * 7 >> 1 = 8960 and the last runner advances 0.
            advanceRunner(k,  2560 * (jumpTimer - k - 1) >> 1);

            boneParents[10 + (k + 116) * 5] = (short) ((k == 0 ? 121 : 123) + (animationTable[(k << 3) + 5] & 1));

            // Maps d = field 5 >> 1 to itself for 0 to 3; d of 4 or more gives 3 and a negative d
            // gives 1. For example, field 5 = 5 gives d = 2, so the value is 2.
            boneParents[10 + (k + 116) * 5 + 3] = (short) ((animationTable[(k << 3) + 5] >> 1) < 2 ? 1 - ((animationTable[(k << 3) + 5] >> 1) == 0 ? 1 : 0) : (3 - ((animationTable[(k << 3) + 5] >> 1) == 2 ? 1 : 0)));

            setOffsetTo(k + 116, animationTable[(k << 3) + 1] - 1792, animationTable[(k << 3) + 2] - 1792);

            // Copies the position pair of entry 116 + k into the pair of entry 86 + k. It must
            // come after setOffsetTo so it picks up the new offset.
            copyTiles[(k + 86) << 1] = frameTriggers[(k + 116) << 1];
            copyTiles[((k + 86) << 1) + 1] = frameTriggers[((k + 116) << 1) + 1];

        }

        // Guards the (jumpTimer - 1) index, which would be -1 if no runners were set up.
        // Subtraction binds tighter than <<, so this reads record jumpTimer - 1.
        if (jumpTimer > 0) {
            markIdle(116 + 24);

            boneParents[10 + (116 + 24) * 5] = (short) (125 + (animationTable[(jumpTimer - 1 << 3) + 5] & 1));
            boneParents[10 + (116 + 24) * 5 + 3] = (short) ((animationTable[(jumpTimer - 1 << 3) + 5] >> 1) < 2 ? 1 - ((animationTable[(jumpTimer - 1 << 3) + 5] >> 1) == 0 ? 1 : 0) : (3 - ((animationTable[(jumpTimer - 1 << 3) + 5] >> 1) == 2 ? 1 : 0)));

            setOffsetTo(116 + 24, animationTable[(jumpTimer - 1 << 3) + 1] - 2304, animationTable[(jumpTimer - 1 << 3) + 2] - 4608);
        }

        for (k = 0; k < jumpTimer; k++) {

            flags[k + 86] = true;

            markIdle(k + 116);

        }

        for (tick2 = jumpTimer; tick2 < 0x18; tick2++) {

            flags[tick2 + 86] = false;

            clearEntry(tick2 + 116);

        }
        // 0x6400 is 25600, which still fits the signed short that saveState writes.
        if (level > 0) {

            addEntry(153, 5, 0x3FFFFF, false);

            addEntry(154, 4, 0x3FFFFF, false);

            bestScore0 = 0;

        } else {
            setGaugeValue(3, 100);
            bestScore0 = 0x6400;
        }
        if (level > 1) {

            addEntry(206, 5, 0x3FFFFF, false);

            addEntry(207, 4, 0x3FFFFF, false);

            bestScore1 = 0;

        } else {
            setGaugeValue(4, 100);
            bestScore1 = 0x6400;
        }

        configureLevel(level);

        boostTimer = -1;

        cameraY = -1;

        aiState = 0;

        comboCount = 0;

        comboA = 0;
        comboB = 0;
        comboCount2 = 0;
        comboC = 0;
        comboD = 0;

        lavaLevel = 0;
        misses = 0;
        cursorOffset = 0;

        animLoops = -2;

        markerB = -1;

        alarmTimer = -1;

        snowRate = 38 + difficulty;

    }

    private static void updateBars() {
        // When everything is done the parts sum to 100. For example, at difficulty 3 four checks
        // of 15 plus 40 make 100. setGaugeValue clamps any excess to 100.
        int baseRate = (difficulty == 4 ? 10 : (difficulty == 3 ? 15 : 30));

        int fallbackRate = (difficulty == 4 ? 3 : (difficulty == 3 ? 5 : 10));

        int postal = 0;

        if (difficulty > 0) {
            // The empty branch means baseRate is added only when bit 0 is clear.
            if ((flags2[87] & 1) == 1) {
            } else {
                postal += baseRate;
            }
        } else if (((flags2[77]) > 0 && (flags2[76]) > 0 && (flags2[75]) > 0)) {
            postal += baseRate;
        }

        if (difficulty > 1) {
            if ((flags2[93] & 1) == 1) {
            } else {
                postal += baseRate;
            }
        } else if (((flags2[80]) > 0 && (flags2[79]) > 0 && (flags2[78]) > 0)) {
            postal += baseRate;
        }

        if (difficulty > 2) {
            if ((flags2[88] & 1) == 1) {
            } else {
                postal += baseRate;
            }

            if ((flags2[94] & 1) == 1) {
            } else {
                postal += baseRate;
            }
        }

        if (difficulty > 3) {
            if ((flags2[89] & 1) == 1) {
            } else {
                postal += baseRate;
            }

            if ((flags2[95] & 1) == 1) {
            } else {
                postal += baseRate;
            }
        }

        // A triple counts fallbackRate per set flag only while it is incomplete, so a finished
        // triple is never counted twice.
        if (!(((flags2[77]) > 0 && (flags2[76]) > 0 && (flags2[75]) > 0))) {
            if (((flags2[77]) > 0)) {

                postal += fallbackRate;
            }

            if (((flags2[76]) > 0)) {

                postal += fallbackRate;
            }

            if (((flags2[75]) > 0)) {

                postal += fallbackRate;
            }
        }
        if (!(((flags2[80]) > 0 && (flags2[79]) > 0 && (flags2[78]) > 0))) {
            if (((flags2[80]) > 0)) {

                postal += fallbackRate;
            }

            if (((flags2[79]) > 0)) {

                postal += fallbackRate;
            }

            if (((flags2[78]) > 0)) {

                postal += fallbackRate;
            }
        }

        // An animLoops value above -2 gives the full 40; initLevel leaves it at -2.
        if (animLoops > -2) {
            postal += 40;
        } else {
            // Partial credit for runners still left. For example, animStep 16 and jumpTimer 12
            // give 4 * 40 / 16 = 10. initLevel sets animStep to at least 8 for level 0 and up, so
            // the divisor is nonzero.
            postal += (animStep - jumpTimer) * 40 / animStep;
        }

        setGaugeValue(1, postal);
    }

    private static void setGaugeValue(int index, int value) {
        int progressSpriteId;
        int tensSpriteId;
        int onesSpriteId;
        int fullSpriteId;

        // The cache holds the value before clamping, so 150 followed by 120 still redraws. Indexes
        // other than 0, 1, 3 and 4 return without caching.
        if (bufferData[index] == value) {
            return;
        }

        switch (index) {
            case 0:
                progressSpriteId = 60;
                tensSpriteId = 57;
                onesSpriteId = 58;
                fullSpriteId = 59;
                break;

            case 1:
                progressSpriteId = 106;
                tensSpriteId = 103;
                onesSpriteId = 104;
                fullSpriteId = 105;
                break;

            case 3:
                progressSpriteId = 158;
                tensSpriteId = 155;
                onesSpriteId = 156;
                fullSpriteId = 157;
                break;

            case 4:
                progressSpriteId = 211;
                tensSpriteId = 208;
                onesSpriteId = 209;
                fullSpriteId = 210;
                break;

            default:
                return;
        }

        bufferData[index] = value;
        if (value > 99) {
            value = FULL_BAR;
        }

        if (value < 0) {
            value = 0;
        }

        if (value == FULL_BAR) {
            clearEntry(tensSpriteId);
            clearEntry(onesSpriteId);
            clearEntry(fullSpriteId);
            markIdle(progressSpriteId);

            return;
        }

        // Digits are sprite cells 52 plus the digit. For example, 47 gives cells 56 and 59.
        setCellValue(tensSpriteId,  (52 + (value % FULL_BAR ) / 10));

        setCellValue(onesSpriteId,  (52 + value % 10));
    }

    private static void scrollBackground(int deltaTicks) {
        // Per tick the move is 22 units in X and 9 in Y (5632 >> 8 and 2304 >> 8), so a full
        // 5632-unit travel takes 256 ticks.
        int deltaX = (5632 * deltaTicks) >> 8;

        int deltaY = (-2304 * deltaTicks) >> 8;

        if (phase2 == MODE_VIBRATION) {
            // frameTriggers[216] and [217] are the pair for entry 108 (108 << 1). This mode moves
            // it back toward 0 from -5632.
            if (frameTriggers[216] < 0) {

                shiftOffset(108, deltaX, -deltaY);

                shiftAnchor(69, deltaX, -deltaY);

                shiftOffset(110, -deltaX, -deltaY);

                shiftAnchor(73, -deltaX, -deltaY);

                // Once X reaches 0 or beyond, all four are reset to their base positions instead
                // of being corrected by the overshoot.
                if (frameTriggers[216] >= 0) {
                    resetOffset(108);

                    resetAnchor(69);

                    resetOffset(110);

                    resetAnchor(73);

                }
            }
        } else {
            if (frameTriggers[216] > -5632) {

                shiftOffset(108, -deltaX, deltaY);

                shiftAnchor(69, -deltaX, deltaY);

                shiftOffset(110, deltaX, deltaY);

                shiftAnchor(73, deltaX, deltaY);

                // Snap back onto the end position when the move overshot it
                if (frameTriggers[216] <= -5632) {
                    int offsetX = -5632 - frameTriggers[216];
                    int offsetY = -2304 - frameTriggers[217];

                    shiftOffset(108, offsetX, offsetY);

                    shiftAnchor(69, offsetX, offsetY);

                    shiftOffset(110, -offsetX, offsetY);

                    shiftAnchor(73, -offsetX, offsetY);

                }
            }
        }
    }

    private static void resetGame() {
        // Entry 0 is never removed. The loop ends only once removeEntry has lowered enemyCount3 to
        // 1.
        while (enemyCount3 > 1) {
            removeEntry(1);

        }

        // Only the first call sets these, because bossDefeated becomes true below. onMenuItem(2)
        // runs while the flag still holds its old value.
        if (!bossDefeated) {

            boostTimer = 0;

            cameraY = 0x10200;
        }

        onMenuItem(2);
        bossDefeated = true;

        setSprite(0, 0xC080, 0x6480, 0, 0, POOL_FILLER, false);

        addEntry(145, 1, POOL_FILLER, false);

        addEntry(146, 2, POOL_FILLER, false);

        invulnTimer = 3500;

        comboLevel = 2;

        stopSound();

    }

    private static void saveState() {
        // The byte layout below is positional, so any reader must consume the fields in this exact
        // order. Any exception ends the save silently, leaving whatever was already written.
        try {

            dataOut.writeByte(((bonusReady ? 1 : 0)| (paddingX == 0x180 ? 1<< 1 : 0)));

            dataOut.writeByte((byte) difficulty);

            dataOut.writeInt(gameTime);

            dataOut.writeShort((short) alarmTimer);

            dataOut.writeShort((short) markerB);

            dataOut.writeInt(animLoops);

            // The byte cast keeps only the low 7 bits of flagBits.
            int flagsPacked = (byte) ((bossDefeated ? 1 : 0)| (flagBits << 1));

            dataOut.writeByte(flagsPacked);

            // Bit 0 of each flag is packed into one bit of the written value
            int tickA = 0;
            for (int k = 0; k < 20; k++) {

                if ((flags2[k + 37] & 1) == 1) {

                    tickA |= (1 << k);
                }
            }

            dataOut.writeInt(tickA);

            dataOut.writeByte((byte) bufferData[0]);

            tickA = ((flags2[18] & 1)| ((flags2[19] & 1) << 1)| ((flags2[16] & 1) << 2)| ((flags2[17] & 1) << 3)| ((flags2[13] & 1) << 4)| ((flags2[14] & 1) << 5)| ((flags2[15] & 1) << 6)| ((flags2[10] & 1) << 7)| ((flags2[11] & 1) << 8)| ((flags2[12] & 1) << 9));

            dataOut.writeShort((short) tickA);

            dataOut.writeByte((byte) bufferData[1]);

            dataOut.writeByte((byte) jumpTimer);

            tickA = ((flags2[87] & 1)| ((flags2[88] & 1) << 1)| ((flags2[89] & 1) << 2)| ((flags2[93] & 1) << 3)| ((flags2[94] & 1) << 4)| ((flags2[95] & 1) << 5)| ((flags2[77] & 1) << 6)| ((flags2[76] & 1) << 7)| ((flags2[75] & 1) << 8)| ((flags2[80] & 1) << 9)| ((flags2[79] & 1) << 10)| ((flags2[78] & 1) << 11)| ((flags2[107] & 1) << 12));

            dataOut.writeShort((short) tickA);

            dataOut.writeShort(bestScore0);

            tickA = ((flags2[171] & 1)| ((flags2[172] & 1) << 1)| ((flags2[173] & 1) << 2)| ((flags2[165] & 1) << 3)| ((flags2[166] & 1) << 4)| ((flags2[167] & 1) << 5));

            // Bits 6 to 11 are added only while aiState is negative. A complete triple sets all
            // three of its bits.
            if (aiState < 0) {
                if (!(flags2[159] > 0 && flags2[160] > 0 && flags2[161] > 0)) {
                    // Each bit also takes a higher bit of the triple's first flag: bit 7 uses
                    // flags2[160] or bit 2 of flags2[159].
                    tickA |= ((((flags2[159]) | (flags2[159] >> 1)) & 1) << 6)| ((((flags2[160]) | (flags2[159] >> 2)) & 1) << 7)| ((((flags2[161]) | (flags2[159] >> 3)) & 1) << 8);

                } else {
                    tickA |= 7 << 6;
                }

                if (!(flags2[162] > 0 && flags2[163] > 0 && flags2[164] > 0)) {
                    tickA |= ((((flags2[162]) | (flags2[162] >> 1)) & 1) << 9)| ((((flags2[163]) | (flags2[162] >> 2)) & 1) << 10)| ((((flags2[164]) | (flags2[162] >> 3)) & 1) << 11);

                } else {
                    tickA |= 7 << 9;
                }
            }

            dataOut.writeShort((short) tickA);

            dataOut.writeShort(bestScore1);

            tickA = ((flags2[224] & 1)| ((flags2[225] & 1) << 1)| ((flags2[226] & 1) << 2)| ((flags2[218] & 1) << 3)| ((flags2[219] & 1) << 4)| ((flags2[220] & 1) << 5));

            if (aiState < 0) {
                if (!(flags2[212] > 0 && flags2[213] > 0 && flags2[214] > 0)) {
                    tickA |= ((((flags2[212]) | (flags2[212] >> 1)) & 1) << 6)| ((((flags2[213]) | (flags2[212] >> 2)) & 1) << 7)| ((((flags2[214]) | (flags2[212] >> 3)) & 1) << 8);

                } else {
                    tickA |= 7 << 6;
                }

                if (!(flags2[215] > 0 && flags2[216] > 0 && flags2[217] > 0)) {
                    tickA |= ((((flags2[215]) | (flags2[215] >> 1)) & 1) << 9)| ((((flags2[216]) | (flags2[215] >> 2)) & 1) << 10)| ((((flags2[217]) | (flags2[215] >> 3)) & 1) << 11);

                } else {
                    tickA |= 7 << 9;
                }
            }

            dataOut.writeShort((short) tickA);

            int entryIndex = 0;

            // Enemy records are 7 ints. Field 3 is written as a byte. With flagMode set, field 4
            // counts values taken from entryTable at a stride of 26 ints, and entryIndex keeps
            // running across all enemies.
            for (int k = 0; k < enemyCount2; k++) {

                dataOut.writeByte((byte) enemyData2[k * 7 + 3]);

                if (flagMode > 0) {
                    for (tickA = 0; tickA < enemyData2[k * 7 + 4]; tickA++) {

                        dataOut.writeByte((byte) entryTable[(entryIndex++) * CELL_ENTRIES]);

                    }
                }
            }

        } catch (Exception e) {
        }
    }
}
