import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] intTable;
    private static int screenWidth;
    private static int screenHeight;
    private static byte[] pixelBufferA = new byte[13024];
    private static byte[] pixelBufferB = new byte[13024];
    private static int animFrame = 0;
    private static int animSpeed = 1;
    private static int viewX;
    private static int viewY;
    private static int currentScreen = -1;
    private static int selectedIndex = -1;
    private static Graphics graphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int frameTime;
    private static int[] quadValues = new int[4];
    private static boolean paused;
    private static int lastTime;
    private static int deltaTime;
    private static String[] labels = new String[133];
    private static int messageTime;
    private static int keyState = 0;
    private static int[] choices = new int[5];
    private static short[] enemyPath;
    private static int enemyTileBase;
    private static int spriteOffsetX;
    private static int spriteOffsetY;
    private static int targetCount;
    private static short[] targetTimers;
    private static int angleOffset;
    private static int enemyCount;
    private static int enemySpawnTimer;
    private static int spawnSide;
    // 9 ints per enemy: path state, x, y, target x, target y, hit points, direction, previous x, previous y
    private static int[] enemyData;
    private static short[] brickPath;
    private static int brickCount;
    // 8 ints per brick: path state, x, y, target x, target y, direction, previous x, previous y
    private static int[] brickData;
    private static int brickSpawnTimer;
    private static int brickMax;
    private static int brickReleaseTimer;
    private static short[] sineTable;
    private static int effectId;
    private static int pendingState;
    private static int currentTime;
    private static int[] levelStats;
    private static int difficulty;
    private static int leftGateTimer;
    private static int rightGateTimer;
    private static int powerTimer;
    private static int brickCombo;
    private static int enemyComboTime;
    private static int enemyComboCount;
    private static int leftComboTime;
    private static int leftComboCount;
    private static int rightComboTime;
    private static int rightComboCount;
    private static int playMode;
    private static boolean[] spriteVisible;
    private static short[] markerPositions;
    private static short[] spritePositions;
    private static byte[] tileFlags;
    private static short[] spriteTable;
    private static boolean stopped;
    private static int ballCount;
    private static int[] ballData;

    /**
     * Positions carry 8 fractional bits and speed is (6 + difficulty)/256 pixel per ms. At
     * difficulty 0 a 16 ms step moves 96 units, 0.375 pixel. Each target reached uses up its
     * length and fetches the next point 16/256 further on, so one long step can pass several
     * targets.
     */
    private static void stepEnemies(int ms) {
        if (stopped) {
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            int remaining = ms * (6 + difficulty);
            // remember the previous position for the collision sweep
            enemyData[i * 9 + 7] = enemyData[i * 9 + 1];
            enemyData[i * 9 + 8] = enemyData[i * 9 + 2];
            while (remaining > 0) {
                int dx = enemyData[i * 9 + 3] - enemyData[i * 9 + 1];
                int dy = enemyData[i * 9 + 4] - enemyData[i * 9 + 2];
                int len = approxDistance(dx, dy);
                if (remaining < len) {
                    enemyData[i * 9 + 1] += dx * remaining / len;
                    enemyData[i * 9 + 2] += dy * remaining / len;
                    remaining = 0;
                    continue;
                }
                enemyData[i * 9 + 1] = enemyData[i * 9 + 3];
                enemyData[i * 9 + 2] = enemyData[i * 9 + 4];
                remaining -= len;
                curveSegment(i, 16);
            }
            repositionEnemy(i);
            if (playMode == 0 || ballCount > 1) {
                for (int j = 0; j < ballCount; j++) {
                    // The swept test runs from the previous to the new position with radius 1024
                    // (4 pixels), so an enemy cannot pass through a ball within one step. Enemies
                    // collide only in play mode 0 or with more than one ball.
                    if (ballData[j * 6 + 4] == 0 && isPointNearSegment(ballData[j * 6], ballData[j * 6 + 1],
                            enemyData[i * 9 + 7], enemyData[i * 9 + 8],
                            enemyData[i * 9 + 1], enemyData[i * 9 + 2], 1024)) {
                        onEnemyBumped(i);
                        reverseDirection(j);
                        // Slot i is visited again. If the enemy was removed, it now holds the next
                        // record, which would otherwise be skipped.
                        i--;
                        break;
                    }
                }
            }
        }
        // The live cap is 2 at difficulty 0, 4 at 1, 6 at 2 and 3, and 8 at 4. The spawn timer
        // counts down only while below it.
        if (enemyCount < (difficulty << 1) + (difficulty > 2 ? 0 : 2)) {
            // During the last second before a spawn, the gate tile on that side is animated and
            // the step ends here.
            if ((enemySpawnTimer -= ms) < 1000 && enemySpawnTimer > 0) {
                if (spawnSide == 0 && (tileFlags[31] & 2) != 2 && leftGateTimer < 0) {
                    setTileAnimation(31, 1, 1000, true);
                }
                if (spawnSide == 1 && (tileFlags[30] & 2) != 2 && rightGateTimer < 0) {
                    setTileAnimation(30, 1, 1000, true);
                }
                return;
            }
            if (enemySpawnTimer <= 0) {
                // A spawn needs the side's gate tile to have bit 2 set or its gate timer to be
                // negative.
                if (spawnSide == 0 && ((tileFlags[31] & 2) == 2 || leftGateTimer < 0)
                        || spawnSide == 1 && ((tileFlags[30] & 2) == 2 || rightGateTimer < 0)) {
                    int side = spawnSide;
                    // This limit of 10 applies whatever the cap above allows.
                    if (enemyCount < 10) {
                        int idx = enemyCount++;
                        enemyData[idx * 9] = 0;
                        // hit points
                        enemyData[idx * 9 + 5] = (difficulty > 2 ? 1 : 0) + 1;
                        // Enemies start at x 134 or 249, y 286 in pixels. The previous position
                        // equals the start, so the first sweep has zero length.
                        enemyData[idx * 9 + 7] = enemyData[idx * 9 + 1] = (side == 0 ? 134 : 249) << 8;
                        enemyData[idx * 9 + 2] = 286 << 8;
                        enemyData[idx * 9 + 8] = 286 << 8;
                        curveSegment(idx, 0);
                        // Sprite 61 + i and marker 3 + i belong to slot i, and the new record sits
                        // at enemyCount - 1.
                        showSprite(61 + enemyCount - 1);
                        spriteVisible[3 + enemyCount - 1] = true;
                        repositionEnemy(idx);
                    }
                }
                // The timer rearms and the side alternates even when no enemy was added, for
                // example 3000 ms at difficulty 2.
                enemySpawnTimer = 4000 - difficulty * 500;
                spawnSide = 1 - spawnSide;
            }
        }
    }

    private static void repositionEnemy(int idx) {
        int dir = enemyData[idx * 9 + 6];
        int tile = enemyTileBase + (dir & 1);
        int width8 = getFrameWidth(tile) << 8;
        int height8 = getFrameHeight(tile) << 8;
        int corner;
        // For dir 0..7 this equals dir >> 1, the quarter turn stored as the sprite transform. For
        // turns 1 and 3, width and height swap in the offsets below.
        if (dir >> 1 < 2) {
            corner = 1 - (dir >> 1 == 0 ? 1 : 0);
        } else {
            corner = 3 - (dir >> 1 == 2 ? 1 : 0);
        }
        int offA;
        int offB;
        switch (corner) {
            case 0:
                offA = -spriteOffsetX;
                offB = -spriteOffsetY;
                break;
            case 1:
                offA = -(height8 - spriteOffsetY);
                offB = -spriteOffsetX;
                break;
            case 2:
                offA = -(width8 - spriteOffsetX);
                offB = -(height8 - spriteOffsetY);
                break;
            default:
                offA = -spriteOffsetY;
                offB = -(width8 - spriteOffsetX);
                break;
        }
        // Sprite records are 5 shorts from index 10: field 0 is the frame and field 3 the
        // transform.
        spriteTable[10 + (idx + 61) * 5] = (short) tile;
        spriteTable[10 + (idx + 61) * 5 + 3] = (short) corner;
        setSpritePosition(idx + 61, enemyData[idx * 9 + 1] + offA, enemyData[idx * 9 + 2] + offB);
        markerPositions[idx + 3 << 1] = spritePositions[idx + 61 << 1];
        markerPositions[(idx + 3 << 1) + 1] = spritePositions[(idx + 61 << 1) + 1];
    }

    /**
     * Later records shift down one slot. The last sprite slot is hidden because sprites follow
     * slots and are repositioned from the data. The vacated record keeps its old values.
     */
    private static void removeEnemy(int idx) {
        for (int j = idx; j < enemyCount - 1; j++) {
            System.arraycopy(enemyData, (j + 1) * 9, enemyData, j * 9, 9);
        }
        hideSprite(61 + enemyCount - 1);
        spriteVisible[3 + enemyCount - 1] = false;
        enemyCount--;
    }

    /**
     * Word 0 of an enemy record packs the segment index in bits 0-7 and t (0..255) above them, so
     * a step of 16 crosses a segment in 16 calls. The path table starts with a (base, count) pair
     * per difficulty, and its points are (x, y) short pairs from index 10, shifted here to 8
     * fractional bits.
     */
    private static void curveSegment(int idx, int step) {
        short base = enemyPath[difficulty << 1];
        short count = enemyPath[(difficulty << 1) + 1];
        int segIdx = enemyData[idx * 9] & 0xff;
        int t = (enemyData[idx * 9] >> 8) + step;
        while (t >= 256) {
            t -= 256;
            segIdx++;
            if (segIdx >= count >> 1) {
                segIdx = 0;
            }
        }
        // << binds looser than +, so each index is (base + point) * 2 + 10. The segment index
        // wraps at count / 2, while the control points wrap modulo count.
        enemyData[idx * 9 + 3] = cubicInterpolate(enemyPath[10 + (base + segIdx << 1)] << 8,
                enemyPath[10 + (base + (segIdx + 1) % count << 1)] << 8,
                enemyPath[10 + (base + (segIdx + 2) % count << 1)] << 8,
                enemyPath[10 + (base + (segIdx + 3) % count << 1)] << 8, t);
        enemyData[idx * 9 + 4] = cubicInterpolate(enemyPath[10 + (base + segIdx << 1) + 1] << 8,
                enemyPath[10 + (base + (segIdx + 1) % count << 1) + 1] << 8,
                enemyPath[10 + (base + (segIdx + 2) % count << 1) + 1] << 8,
                enemyPath[10 + (base + (segIdx + 3) % count << 1) + 1] << 8, t);
        // Direction points from the current position to the new target.
        enemyData[idx * 9 + 6] = vectorToIndex(enemyData[idx * 9 + 3] - enemyData[idx * 9 + 1],
                enemyData[idx * 9 + 4] - enemyData[idx * 9 + 2]);
        enemyData[idx * 9] = segIdx | t << 8;
    }

    // maps a movement vector to one of eight directions
    private static int vectorToIndex(int dx, int dy) {
        // r is dy/dx with 8 fractional bits, and a vertical vector gets 2048 so it lands in the
        // steep band. 106/256 and 618/256 are about tan 22.5° and tan 67.5°, which gives 45°
        // sectors.
        int r = dx == 0 ? 2048 : (dy << 8) / dx;
        if (abs(r) < 106) {
            // Indices run 0 left, 1 up-left, 2 up, 3 up-right, 4 right, 5 down-right, 6 down, 7
            // down-left, taking negative dy as up. A zero vector returns 6.
            return dx < 0 ? 0 : 4;
        }
        if (abs(r) > 618) {
            return dy < 0 ? 2 : 6;
        }
        if (r < 0) {
            return dx < 0 ? 7 : 3;
        }
        return dx < 0 ? 1 : 5;
    }

    /**
     * Newton forward-difference cubic through four evenly spaced points, with t in 1/256 steps. t
     * = 0 gives p0 and t = 256 gives p1, so the curve passes through every control point and t in
     * 0..255 spans p0 to p1.
     */
    private static int cubicInterpolate(int p0, int p1, int p2, int p3, int t) {
        int dp0 = p1 - p0;
        int dp1 = p2 - p1;
        int dp2 = p3 - p2;
        int ddp0 = dp1 - dp0;
        int ddp1 = dp2 - dp1;
        int dddp = ddp1 - ddp0;
        return p0 + ((t * dp0) >> 8)
                + ((((t * (t - 256)) >> 9) * ddp0) >> 8)
                + ((((t * (t - 256) / 6) >> 8) * (t - 512) >> 8) * dddp >> 8);
    }

    /**
     * Each side keeps its own combo, and a placement within 2000 ms of that side's previous one
     * extends it. Reaching 1 + difficulty pays 600 per placement (1800 for three at difficulty 2)
     * and resets the count to 0.
     */
    private static void placeBlockOnField(int slot, int target, int sprite) {
        if (slot == 0) {
            if (currentTime <= leftComboTime + 2000) {
                leftComboCount++;
            } else {
                leftComboCount = 1;
            }
            leftComboTime = currentTime;
            if (leftComboCount >= 1 + difficulty) {
                int payout = 600 * leftComboCount;
                String[] args = { "" + leftComboCount, "" + payout };
                showMessage(formatMessage(labels[115], args), 2000, false);
                addScore(payout);
                leftComboCount = 0;
            }
        } else {
            if (currentTime <= rightComboTime + 2000) {
                rightComboCount++;
            } else {
                rightComboCount = 1;
            }
            rightComboTime = currentTime;
            if (rightComboCount >= 1 + difficulty) {
                int payout = 600 * rightComboCount;
                String[] args = { "" + rightComboCount, "" + payout };
                showMessage(formatMessage(labels[115], args), 2000, false);
                addScore(payout);
                rightComboCount = 0;
            }
        }
        hideSprite(sprite);
        spriteVisible[(slot == 0 ? 22 : 46) + target] = false;
        // Right-side targets use timer slots from 10 up.
        targetTimers[target + (slot == 0 ? 0 : 10)] = 10000;
        // 92160 is 360 * 256, so targets sit evenly in degrees with 8 fractional bits, for example
        // 45° apart for 8 targets. The whole sum is shifted, since >> binds looser than +.
        int angle = angleOffset + target * 92160 / targetCount >> 8;
        // The second lookup is a quarter turn ahead of the first.
        int px = 3744 * (sineTable[angle % 360] >> 7)
                - 4878 * ((sineTable[(angle + 90) % 360] >> 7) * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
        int py = 6485 * (sineTable[angle % 360] >> 7)
                + 2816 * ((sineTable[(angle + 90) % 360] >> 7) * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
        int x;
        int y;
        if (slot == 0) {
            x = px + 8704;
            y = py + 24064;
        } else {
            // The right side mirrors the left about x = 49024 (191.5 pixels), because 8704 + px
            // and 89344 - px sum to 98048.
            x = 89344 - px;
            y = py + 24064;
        }
        addSpark(x, y);
        showScorePopup(400, x, y, false);
        addScore(400);
        effectId = 28;
        vibrate(100);
    }

    /**
     * Hit points drop by one, or straight to zero while powerTimer is positive. A survivor scores
     * 200 and a kill 800. Bumps at most 2000 ms apart build the combo, and 3 or more flag the
     * popup.
     */
    private static void onEnemyBumped(int idx) {
        addSpark(enemyData[idx * 9 + 1], enemyData[idx * 9 + 2]);
        if (currentTime <= enemyComboTime + 2000) {
            enemyComboCount++;
        } else {
            enemyComboCount = 1;
        }
        enemyComboTime = currentTime;
        if (powerTimer > 0) {
            enemyData[idx * 9 + 5] = 0;
        } else {
            enemyData[idx * 9 + 5]--;
        }
        if (enemyData[idx * 9 + 5] > 0) {
            effectId = 27;
            addScore(200);
            showScorePopup(200, enemyData[idx * 9 + 1], enemyData[idx * 9 + 2], enemyComboCount >= 3);
            return;
        }
        effectId = 28;
        vibrate(100);
        addScore(800);
        showScorePopup(800, enemyData[idx * 9 + 1], enemyData[idx * 9 + 2], enemyComboCount >= 3);
        removeEnemy(idx);
    }

    /**
     * All brickMax records move every step so they hold their places on the path. Only the first
     * brickCount can be hit, and at most one is destroyed per step.
     */
    private static void stepBricks(int ms) {
        if (stopped) {
            return;
        }
        boolean bumped = false;
        int distance = ms * (6 + difficulty);
        for (int i = 0; i < brickMax; i++) {
            moveBrick(i, distance);
            // Bricks collide only in play mode 1 or with more than one ball.
            if ((playMode == 1 || ballCount > 1) && i < brickCount && !bumped) {
                for (int j = 0; j < ballCount; j++) {
                    if (ballData[j * 6 + 4] == 0 && isPointNearSegment(ballData[j * 6], ballData[j * 6 + 1],
                            brickData[(i << 3) + 6], brickData[(i << 3) + 7],
                            brickData[(i << 3) + 1], brickData[(i << 3) + 2], 1024)) {
                        destroyBrick(i);
                        bumped = true;
                        reverseDirection(j);
                        break;
                    }
                }
            }
            int dir = brickData[(i << 3) + 5];
            spriteTable[10 + (i + 116) * 5] = (short) ((i == 0 ? 121 : 123) + (dir & 1));
            int corner;
            if (dir >> 1 < 2) {
                corner = 1 - (dir >> 1 == 0 ? 1 : 0);
            } else {
                corner = 3 - (dir >> 1 == 2 ? 1 : 0);
            }
            spriteTable[10 + (i + 116) * 5 + 3] = (short) corner;
            // The sprite is drawn 7 pixels up and left of the path point. The lead marker below
            // uses 9.
            setSpritePosition(i + 116, brickData[(i << 3) + 1] - 1792, brickData[(i << 3) + 2] - 1792);
            markerPositions[i + 86 << 1] = spritePositions[i + 116 << 1];
            markerPositions[(i + 86 << 1) + 1] = spritePositions[(i + 116 << 1) + 1];
        }
        if (levelStats[1] < 100 && brickReleaseTimer >= 0) {
            brickReleaseTimer += ms;
            // After 60000 ms accumulate, only 100 is taken off per release, so a brick appears
            // every 100 ms until brickMax. -1 then halts this timer until removeBrick empties the
            // chain and resets it to 0.
            while (brickReleaseTimer >= 60000) {
                showSprite(116 + brickCount);
                spriteVisible[86 + brickCount] = true;
                showSprite(140);
                brickCount++;
                brickCombo = 0;
                vibrate(100);
                brickReleaseTimer -= 100;
                if (brickCount >= brickMax) {
                    brickReleaseTimer = -1;
                }
            }
        }
        if (brickCount > 0) {
            // the leading brick carries an extra marker sprite
            int lead = brickCount - 1 << 3;
            int dir = brickData[lead + 5];
            // 710 and 713 are fields 0 and 3 of sprite 140's record.
            spriteTable[710] = (short) (125 + (dir & 1));
            int corner;
            if (dir >> 1 < 2) {
                corner = 1 - (dir >> 1 == 0 ? 1 : 0);
            } else {
                corner = 3 - (dir >> 1 == 2 ? 1 : 0);
            }
            spriteTable[713] = (short) corner;
            setSpritePosition(140, brickData[lead + 1] - 2304, brickData[lead + 2] - 2304);
            // Regular growth happens only while a brick is out, every 5000 - 750 * difficulty ms
            // (3500 at difficulty 2). A combo of n ≥ 5 pays 300 * n * n, which is 7500 for five.
            if (brickCount < brickMax && (brickSpawnTimer += ms) > 5000 - difficulty * 750) {
                brickSpawnTimer = 0;
                showSprite(116 + brickCount);
                spriteVisible[86 + brickCount] = true;
                brickCount++;
                if (brickCombo >= 5) {
                    int payout = 300 * brickCombo * brickCombo;
                    String[] args = { "" + brickCombo, "" + payout };
                    showMessage(formatMessage(labels[115], args), 2000, false);
                    addScore(payout);
                }
                brickCombo = 0;
                updateBars();
                if (playMode == 1) {
                    vibrate(100);
                }
            }
        }
    }

    private static void moveBrick(int idx, int distance) {
        brickData[(idx << 3) + 6] = brickData[(idx << 3) + 1];
        brickData[(idx << 3) + 7] = brickData[(idx << 3) + 2];
        while (distance > 0) {
            int dx = brickData[(idx << 3) + 3] - brickData[(idx << 3) + 1];
            int dy = brickData[(idx << 3) + 4] - brickData[(idx << 3) + 2];
            int len = approxDistance(dx, dy);
            if (distance < len) {
                brickData[(idx << 3) + 1] += dx * distance / len;
                brickData[(idx << 3) + 2] += dy * distance / len;
                distance = 0;
                continue;
            }
            brickData[(idx << 3) + 1] = brickData[(idx << 3) + 3];
            brickData[(idx << 3) + 2] = brickData[(idx << 3) + 4];
            distance -= len;
            curveChainSegment(idx, 16);
        }
    }

    private static void curveChainSegment(int idx, int step) {
        short base = brickPath[difficulty << 1];
        short count = brickPath[(difficulty << 1) + 1];
        int segIdx = brickData[idx << 3] & 0xff;
        int t = (brickData[idx << 3] >> 8) + step;
        while (t >= 256) {
            t -= 256;
            segIdx++;
            if (segIdx >= count >> 1) {
                segIdx = 0;
            }
        }
        brickData[(idx << 3) + 3] = cubicInterpolate(brickPath[10 + (base + segIdx << 1)] << 8,
                brickPath[10 + (base + (segIdx + 1) % count << 1)] << 8,
                brickPath[10 + (base + (segIdx + 2) % count << 1)] << 8,
                brickPath[10 + (base + (segIdx + 3) % count << 1)] << 8, t);
        brickData[(idx << 3) + 4] = cubicInterpolate(brickPath[10 + (base + segIdx << 1) + 1] << 8,
                brickPath[10 + (base + (segIdx + 1) % count << 1) + 1] << 8,
                brickPath[10 + (base + (segIdx + 2) % count << 1) + 1] << 8,
                brickPath[10 + (base + (segIdx + 3) % count << 1) + 1] << 8, t);
        brickData[(idx << 3) + 5] = vectorToIndex(brickData[(idx << 3) + 3] - brickData[(idx << 3) + 1],
                brickData[(idx << 3) + 4] - brickData[(idx << 3) + 2]);
        brickData[idx << 3] = segIdx | t << 8;
    }

    /**
     * This always takes the last brick off the chain, whichever was hit, and records are not
     * shifted. The spawn timer restarts, so each hit delays the next brick.
     */
    private static void removeBrick() {
        brickCount--;
        brickSpawnTimer = 0;
        hideSprite(116 + brickCount);
        spriteVisible[86 + brickCount] = false;
        if (brickCount <= 0) {
            brickReleaseTimer = 0;
            hideSprite(140);
        }
    }

    private static void destroyBrick(int idx) {
        brickCombo++;
        addSpark(brickData[(idx << 3) + 1], brickData[(idx << 3) + 2]);
        addScore(300);
        removeBrick();
        // The hit record is still read here, because removeBrick changes only the count and
        // sprites.
        showScorePopup(300, brickData[(idx << 3) + 1], brickData[(idx << 3) + 2], brickCombo >= 5);
        // With powerTimer at zero or above, a second brick goes too. Its popup is placed at the
        // slot before the hit one, or the slot after for slot 0.
        if (powerTimer >= 0 && brickCount > 0) {
            removeBrick();
            brickCombo++;
            addScore(300);
            int neighbour = idx - (idx > 0 ? 1 : -1);
            showScorePopup(300, brickData[(neighbour << 3) + 1], brickData[(neighbour << 3) + 2],
                    brickCombo >= 5);
        }
        // Clearing the chain pays 5000, plus any combo bonus, which adds a second to the message.
        if (brickCount <= 0) {
            String s = labels[108];
            int duration = 2000;
            if (brickCombo >= 5) {
                int payout = 300 * brickCombo * brickCombo;
                String[] args = { "" + brickCombo, "" + payout };
                s = s + '\n' + formatMessage(labels[115], args);
                addScore(payout);
                duration += 1000;
            }
            brickCombo = 0;
            addScore(5000);
            showMessage(s, duration, false);
        }
        updateBars();
        // A levelStats[1] of 100 or more ends the level and returns before state 140 can be set.
        if (levelStats[1] >= 100) {
            unlockDefaults();
            effectId = 13;
            vibrate(2000);
            pendingState = 145;
            startLevel(1);
            return;
        }
        if (brickCount <= 0) {
            effectId = 29;
            pendingState = 140;
            vibrate(300);
            return;
        }
        effectId = 28;
        vibrate(100);
    }
}
