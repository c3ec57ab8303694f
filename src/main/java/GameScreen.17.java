import java.io.DataInputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    // ── 数量常量 ──────────────────────────────────────────────────────
    private static final int MAX_ENTITIES  = 110;
    private static final int TOTAL_FRAMES  = 251;

    private static int[] levelData;

    private static int frameCounter;

    private static int phase;

    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBufferA = new byte[13024];


    private static int distanceScale;

    private static VolumeControl volumeControl;

    // ── 状态 ───────────────────────────────────────────────────────
    private static int currentScreen = -1;
    private static int selectedIndex = -1;

    private static int timer;

    private static boolean isPaused;
    private static short[]  frameIndexTable;
    private static boolean isAnimating;


    private static int playerX;
    private static int cameraX;


    private static int loadStage;
    private static String[] labels = new String[133];

    private static int bossHealth;

    private static int[] activeKeys = new int[20];
    private static boolean[] buttonStates = new boolean[20];
    private static int keyState = 0;


    private static DataInputStream dataIn;


    private static int coins;

    private static int healthPoints;

    private static int menuState;
    private static String[] recordNames;

    private static String playerName;
    private static int accelZ;
    private static int[] itemFlags;
    private static int enemyCount;
    private static int[] enemyData;

    private static int jumpTimer;
    private static int[] animationTable;
    private static int clockMs;
    private static int bestScore0, bestScore1;
    private static int comboCount;
    private static int aiState;
    private static boolean ambientLight;


    private static short[][] spatialGrid;
    private static int atlasCols;


    private static int atlasRows;

    private static short[] pointX;
    private static short[] edgeData;


    private static int[] nodeStart;


    private static int nodeCount;

    private static short[] nodeTypes;
    private static boolean[] flags;

    private static int[] boundsBox;

    private static short[] copyTiles;
    private static short[] frameTriggers;
    private static int activeCount;
    private static byte[] flags2;




    private static short[] boneParents;
    private static int boneDepth;

    // ── 震动/渐黑 ───────────────────────────────────────────────
    private static int shakeTimer;
    private static int fadeLevel;
    private static boolean stopped;
    private static int enemyCount3;
    private static int[] entityData;
    private static int hitKind;
    private static int hitSubIndex;
    private static int hitObject;
    private static int[] clipResult;

    private static int[] candidates;
    private static int candidateCount;
    private static int[] bodyTimer;
    private static byte[] bodyFlags;
    private static int[] bodyKind;
    private static int gammaLevel;
    private static boolean bonusActive;

    private static boolean exitRequested2;
    private static boolean levelDone;

    private static boolean musicOn;

    private static int scaleY;
    private static int offsetX2;

    private static boolean gamePaused;

    private static boolean demoMode;

    private static void startTransition(int zone) {
        if (stopped) return;

        // jitter2 is half of jitter, so 768 gives a push of 384.
        int jitter = 768 + (nextRandom() >> 22);
        int jitter2 = jitter << 7 >> 8;

        // 按方向推动物体
        for (int i = 0; i < enemyCount3; i++) {
            // Only bodies with a negative timer are pushed. resetLevel gives body 0 the value -1.
            if (bodyTimer[i] < 0) {
                if (zone == 0) { entityData[i * 6 + 2] -= jitter2; }
                else if (zone == 1) { entityData[i * 6 + 2] += jitter2; }
                else if (zone == 2) { entityData[i * 6 + 3] += jitter2; }
                else if (zone == 3) { entityData[i * 6 + 3] -= jitter2; }
            }
        }

        boneDepth = zone;
        shakeTimer = 16;
        // A negative level restarts at 40. Without other decay, the second call reaches 80, which
        // shows the warning above 60, and the third reaches 120, which passes 90 and finishes the
        // fade.
        if (fadeLevel < 0) fadeLevel = 40;
        else fadeLevel += 40;

        if (stopped) {
            if (fadeLevel > 90) fadeLevel = 90;
            return;
        }

        if (fadeLevel > 90) {
            // ── 渐黑完成 ──────────────────────────
            writeSlot();
            clearEntry(13);
            clearEntry(14);
            clearEntry(15);
            clearEntry(10);
            clearEntry(11);
            clearEntry(12);
            clearEntry(18);
            clearEntry(19);
            clearEntry(16);
            clearEntry(17);
            clearEntry(31);
            clearEntry(30);
            clearEntry(33);
            clearEntry(32);
            clearEntry(36);
            flags[0] = false;
            clearEntry(57);
            clearEntry(58);
            clearEntry(59);
            clearEntry(60);
            flags[2] = false;
            for (int i = 0; i < 20; i++) clearEntry(37 + i);
            // This loop only ends because removeEnemy lowers enemyCount. Each enemy leaves a spark
            // at its position.
            while (enemyCount > 0) {
                addSpark(enemyData[1], enemyData[2]);
                removeEnemy(0);
            }
            clearEntry(90); clearEntry(91); clearEntry(92);
            clearEntry(96); clearEntry(97); clearEntry(98);
            clearEntry(103); clearEntry(104); clearEntry(105); clearEntry(106);
            // Ends only as removeLastRunner lowers jumpTimer.
            while (jumpTimer > 0) {
                addSpark(animationTable[1], animationTable[2]);
                removeLastRunner();
            }
            clearEntry(77); clearEntry(76); clearEntry(75);
            clearEntry(80); clearEntry(79); clearEntry(78);
            clearEntry(149);
            clearEntry(153); clearEntry(154);
            clearEntry(159); clearEntry(160); clearEntry(161);
            clearEntry(162); clearEntry(163); clearEntry(164);
            clearEntry(165); clearEntry(166); clearEntry(167);
            clearEntry(171); clearEntry(172); clearEntry(173);
            clearEntry(175);
            clearEntry(155); clearEntry(156); clearEntry(157);
            clearEntry(158);
            bestScore0 = 0;
            clearEntry(200); clearEntry(206); clearEntry(207);
            clearEntry(212); clearEntry(213); clearEntry(214);
            clearEntry(215); clearEntry(216); clearEntry(217);
            clearEntry(218); clearEntry(219); clearEntry(220);
            clearEntry(224); clearEntry(225); clearEntry(226);
            clearEntry(228);
            clearEntry(208); clearEntry(209); clearEntry(210);
            clearEntry(211);
            bestScore1 = 0;
            aiState = -1;
            comboCount = -1;
            showStyledTextBox(labels[111], 4194303, false, true, 8, 13639712, 789, 13639712);
            slideUnit(4); slideUnit(5);
            // -1 makes the next hit start from 40 again. stopped makes startTransition do nothing
            // until resetLevel clears it.
            fadeLevel = -1;
            stopped = true;
            return;
        }

        if (fadeLevel > 60) {
            showTextBox(labels[112], 2000, false, true);
        }
    }

    /**
     * Returns the x where the segment crosses the line y = yThreshold, or -16000000 when both ends
     * lie on the same side. A segment with cy0 == cy1 always lands in that case, so the division
     * never divides by zero. For (0,0)-(100,200) at y 50 the result is 25.
     */
    private static int interpolateX(int yThreshold, int cx0, int cy0, int cx1, int cy1) {
        if ((cy0 < yThreshold && cy1 < yThreshold) || (cy0 >= yThreshold && cy1 >= yThreshold)) {
            return -16000000;
        }
        return cx0 + (yThreshold - cy0) * (cx1 - cx0) / (cy1 - cy0);
    }

    private static int interpolateY(int xThreshold, int cx0, int cy0, int cx1, int cy1) {
        if ((cx0 < xThreshold && cx1 < xThreshold) || (cx0 >= xThreshold && cx1 >= xThreshold)) {
            return -16000000;
        }
        return cy0 + (xThreshold - cx0) * (cy1 - cy0) / (cx1 - cx0);
    }

    private static void collectSegmentHit(int ox, int oy, int nx, int ny, int obj, int subIdx) {
        // Each edge is a 5-short record: start vertex, end vertex, normal x, normal y, flags.
        // Vertex coordinates are stored shifted down by 4, and copyTiles holds the owning object's
        // x/y offset.
        int v0x = (pointX[edgeData[nodeStart[obj] + subIdx * 5] << 1] << 4) + copyTiles[obj << 1];
        int v0y = (pointX[(edgeData[nodeStart[obj] + subIdx * 5] << 1) + 1] << 4) + copyTiles[(obj << 1) + 1];
        int v1x = (pointX[edgeData[nodeStart[obj] + subIdx * 5 + 1] << 1] << 4) + copyTiles[obj << 1];
        int v1y = (pointX[(edgeData[nodeStart[obj] + subIdx * 5 + 1] << 1) + 1] << 4) + copyTiles[(obj << 1) + 1];

        boolean hit = false;
        // 包围盒快速排除
        boolean xOverlap;
        if (nx - ox >= 0) {
            if (v1x - v0x >= 0) xOverlap = !(v1x < ox || v0x > nx);
            else xOverlap = !(v0x < ox || v1x > nx);
        } else {
            if (v1x - v0x >= 0) xOverlap = !(v1x < nx || v0x > ox);
            else xOverlap = !(v0x < nx || v1x > ox);
        }
        if (xOverlap) {
            // bbox passed, check Y range
            boolean yOverlap;
            if (ny - oy >= 0) {
                if (v1y - v0y >= 0) yOverlap = !(v1y < oy || v0y > ny);
                else yOverlap = !(v0y < oy || v1y > ny);
            } else {
                if (v1y - v0y >= 0) yOverlap = !(v1y < ny || v0y > oy);
                else yOverlap = !(v0y < ny || v1y > oy);
            }
            // This is one-sided. The path must start strictly on the positive side and end on or
            // past the line, and the edge ends must lie on opposite sides of the path, so bodies
            // moving out from behind an edge pass through it.
            if (yOverlap) {
                // 轨迹从边的一侧穿到另一侧，且边的两端分居轨迹两侧
                if (crossProduct2(v0x, v0y, v1x, v1y, ox, oy) > 0
                        && crossProduct2(v0x, v0y, v1x, v1y, nx, ny) <= 0
                        && crossProduct2(ox, oy, nx, ny, v1x, v1y) >= 0
                        && crossProduct2(ox, oy, nx, ny, v0x, v0y) <= 0) {
                    hit = true;
                }
            }
        }

        if (hit && intersectLines(clipResult, ox, oy, nx, ny, v0x, v0y, v1x, v1y)) {
            int dist = ((clipResult[0] - ox) * (clipResult[0] - ox) + (clipResult[1] - oy) * (clipResult[1] - oy)) >> 8;

            // 按距离插入排序
            boolean inserted = false;
            // Keeps candidates sorted by ascending distance in triples (dist, obj, sub). The
            // strict > puts equal distances after earlier ones.
            for (int k = 0; k < candidateCount; k++) {
                if (candidates[k * 3] > dist) {
                    for (int j = candidateCount; j > k; j--) {
                        candidates[j * 3]     = candidates[(j - 1) * 3];
                        candidates[j * 3 + 1] = candidates[(j - 1) * 3 + 1];
                        candidates[j * 3 + 2] = candidates[(j - 1) * 3 + 2];
                    }
                    candidates[k * 3]     = dist;
                    candidates[k * 3 + 1] = obj;
                    candidates[k * 3 + 2] = subIdx;
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                candidates[candidateCount * 3]     = dist;
                candidates[candidateCount * 3 + 1] = obj;
                candidates[candidateCount * 3 + 2] = subIdx;
            }
            candidateCount++;
        }
    }

    private static boolean moveBody(int index, int speedIndex) {
        int dt = 256;

        // dt is the unused share of this frame's step in 1/256 units. Every pass subtracts at
        // least 1, so the loop always ends, even when no stepping happens (steps stays 0).
        while (dt > 0) {
            // Velocity is scaled by speedIndex and dt >> 14. With speedIndex 64, v 256 and dt 256
            // the move is 256. diff is gravity, which is switched off while aiState > 0.
            int moveX = speedIndex * entityData[index * 6 + 2] * dt >> 14;
            int moveY = speedIndex * entityData[index * 6 + 3] * dt >> 14;
            int diff = speedIndex * (aiState > 0 ? 0 : 130) * dt >> 14;
            int dist = isqrt((moveX * moveX + moveY * moveY) >> 8);
            // Nothing to move. This early return also keeps dist from being a divisor of zero
            // further down.
            if (dist == 0) {
                entityData[index * 6 + 3] += diff;
                return true;
            }

            int startX = entityData[index * 6];
            int startY = entityData[index * 6 + 1];
            int endX = startX + moveX;
            int endY = startY + moveY;

            candidateCount = 0;

            // ── 网格查询 ─────────────────────────────────────────
            int gridMinX = min(atlasCols - 1, clampNonNegative(0, startX / 8192));
            int gridMaxX = min(atlasCols - 1, clampNonNegative(0, endX / 8192));
            int gridMinY = min(atlasRows - 1, clampNonNegative(0, startY / 8192));
            int gridMaxY = min(atlasRows - 1, clampNonNegative(0, endY / 8192));

            // 确保 min <= max
            if (gridMaxX < gridMinX) { int tmp = gridMinX; gridMinX = gridMaxX; gridMaxX = tmp; }
            // Swap so the cell loops also run when moving toward negative x or y.
            if (gridMaxY < gridMinY) { int tmp = gridMinY; gridMinY = gridMaxY; gridMaxY = tmp; }

            for (int gy = gridMinY; gy <= gridMaxY; gy++) {
                for (int gx = gridMinX; gx <= gridMaxX; gx++) {
                    // Grid cells are 8192 units wide. Entries pack object << 8 | edge, so an
                    // object may list at most 256 edges here.
                    int cellIdx = gy * atlasCols + gx;
                    if (spatialGrid[cellIdx] == null) continue;

                    for (int k = 0; k < spatialGrid[cellIdx].length; k++) {
                        int objIdx = spatialGrid[cellIdx][k] >> 8;
                        int subIdx = spatialGrid[cellIdx][k] & 0xFF;

                        // The grid only holds objects at zero offset. Moved objects are checked
                        // separately through their bounds box, and disabled objects are skipped in
                        // both paths.
                        if (copyTiles[objIdx << 1] != 0 ||
                                copyTiles[(objIdx << 1) + 1] != 0 ||
                                !flags[objIdx]) {
                            continue;
                        }

                        if ((edgeData[nodeStart[objIdx] + subIdx * 5 + 4] & 0x1) != 1) continue;

                        collectSegmentHit(startX, startY, endX, endY, objIdx, subIdx);
                    }
                }
            }

            // ── 遍历所有对象（附加节点） ──────────────────────────────
            for (int obj = 0; obj < nodeCount; obj++) {
                int fi4 = obj << 2;
                int fi2 = obj << 1;

                if (copyTiles[fi2] == 0 && copyTiles[fi2 + 1] == 0) continue;
                // The box tests below skip an object only when both ends of the path lie on the
                // same outer side of its offset bounds, stored as minX, minY, maxX, maxY.
                if (!flags[obj]) continue;

                // AABB 快速排除
                if (!((startX >= boundsBox[fi4] + copyTiles[fi2])
                        || (endX >= boundsBox[fi4] + copyTiles[fi2]))) {
                    continue;
                }
                if (!((startX <= boundsBox[fi4 + 2] + copyTiles[fi2])
                        || (endX <= boundsBox[fi4 + 2] + copyTiles[fi2]))) {
                    continue;
                }
                if (!((startY >= boundsBox[fi4 + 1] + copyTiles[fi2 + 1])
                        || (endY >= boundsBox[fi4 + 1] + copyTiles[fi2 + 1]))) {
                    continue;
                }
                if (!((startY <= boundsBox[fi4 + 3] + copyTiles[fi2 + 1])
                        || (endY <= boundsBox[fi4 + 3] + copyTiles[fi2 + 1]))) {
                    continue;
                }

                // nodeStart's second half holds each object's edge count, and the first half holds
                // the offset of its first record.
                int subCount = nodeStart[nodeCount + obj];
                for (int sub = 0; sub < subCount; sub++) {
                    if ((edgeData[nodeStart[obj] + sub * 5 + 4] & 0x1) == 1) {
                        collectSegmentHit(startX, startY, endX, endY, obj, sub);
                    }
                }
            }

            // ── 对最近命中分发处理 ──────────────────────────────
            hitKind = -1;
            for (int k = 0; k < candidateCount; k++) {
                // Candidates arrive nearest first. Only edges of objects whose type matches the
                // body's type in slot 4 count. A false from applyAction ends the move with hitKind
                // -2, and moveBody then returns false without moving the body.
                if (nodeTypes[candidates[k * 3 + 1]] != entityData[index * 6 + 4]) {
                    continue;
                }

                if (!applyAction(index, candidates[k * 3 + 1],
                        edgeData[nodeStart[candidates[k * 3 + 1]] +
                                candidates[k * 3 + 2] * 5 + 4] >> 8)) {
                    hitKind = -2;
                    break;
                }

                // Edges with none of bits 6 and 7 set only trigger their action and the body keeps
                // going past them. Any of those bits makes the nearest such edge the blocking hit,
                // and hitKind takes its distance (>= 0).
                if ((edgeData[nodeStart[candidates[k * 3 + 1]] +
                        candidates[k * 3 + 2] * 5 + 4] & 0xC0) != 0) {
                    hitKind = candidates[k * 3];
                    hitObject = candidates[k * 3 + 1];
                    hitSubIndex = candidates[k * 3 + 2];
                    break;
                }
            }

            // ── 无碰撞：移动到终点 ───────────────────────────────
            if (hitKind < 0) {
                if (hitKind == -1) {
                    // While aiState > 0, speed is pulled toward zero along the move direction. It
                    // is clamped so each component stops at zero instead of changing sign.
                    int mag = aiState > 0 ? 32 : 0;
                    if (mag > 0) {
                        int dx = (moveX << 5) * speedIndex / dist >> 4;
                        int dy = (moveY << 5) * speedIndex / dist >> 4;
                        if (entityData[index * 6 + 2] > 0) {
                            entityData[index * 6 + 2] -= dx;
                            if (entityData[index * 6 + 2] < 0) entityData[index * 6 + 2] = 0;
                        } else {
                            entityData[index * 6 + 2] -= dx;
                            if (entityData[index * 6 + 2] > 0) entityData[index * 6 + 2] = 0;
                        }
                        if (entityData[index * 6 + 3] > 0) {
                            entityData[index * 6 + 3] -= dy;
                            if (entityData[index * 6 + 3] < 0) entityData[index * 6 + 3] = 0;
                        } else {
                            entityData[index * 6 + 3] -= dy;
                            if (entityData[index * 6 + 3] > 0) entityData[index * 6 + 3] = 0;
                        }
                    }

                    entityData[index * 6]     += moveX;
                    entityData[index * 6 + 1] += moveY;
                    entityData[index * 6 + 3] += diff;
                    return true;
                }

                return false;
            }

            // ── 有碰撞：法线反弹 ──────────────────────────────────
            int normalX = edgeData[nodeStart[hitObject] + hitSubIndex * 5 + 2];
            int normalY = edgeData[nodeStart[hitObject] + hitSubIndex * 5 + 3];

            int dot = normalX * entityData[index * 6 + 2]
                    + normalY * entityData[index * 6 + 3] >> 6;

            // Moving away from the wall: only gravity is applied, and the position is not advanced
            // on this call.
            if (dot > 0) {
                // 离开墙体 → 直接下移
                entityData[index * 6 + 3] += diff;
                return true;
            }

            // 碰撞响应
            int impX = (dot >> 6) * (normalX >> 6) >> 10;
            int impY = (dot >> 6) * (normalY >> 6) >> 10;
            entityData[index * 6 + 2] -= impX * 320 >> 8;
            entityData[index * 6 + 3] -= impY * 320 >> 8;

            // 弹跳/能量反弹（bit7 = 弹跳）
            if (!stopped && (edgeData[nodeStart[hitObject] + hitSubIndex * 5 + 4] & 0x80) != 0) {
                // Flag bits 1..6 give the bounce strength, shifted up 6. For example, 0x10 gives
                // 1024, plus a random term. Bouncing is off once stopped is set.
                int bounceMag = (edgeData[nodeStart[hitObject] +
                        hitSubIndex * 5 + 4] & 0x7E) << 8 >> 2;
                int bounce = bounceMag + (nextRandom() >> 23);
                entityData[index * 6 + 2] += bounce * normalX >> 14;
                entityData[index * 6 + 3] += bounce * normalY >> 14;
            }

            // ── 精确碰撞点定位 ────────────────────────────────────
            int dirX = (moveX << 8) / dist;
            int dirY = (moveY << 8) / dist;
            int px = entityData[index * 6];
            int py = entityData[index * 6 + 1];
            int sx = (pointX[edgeData[nodeStart[hitObject] +
                    hitSubIndex * 5] << 1] << 4) + copyTiles[hitObject << 1];
            int sy = (pointX[(edgeData[nodeStart[hitObject] +
                    hitSubIndex * 5] << 1) + 1] << 4) + copyTiles[(hitObject << 1) + 1];
            int ex = (pointX[edgeData[nodeStart[hitObject] +
                    hitSubIndex * 5 + 1] << 1] << 4) + copyTiles[hitObject << 1];
            int ey = (pointX[(edgeData[nodeStart[hitObject] +
                    hitSubIndex * 5 + 1] << 1) + 1] << 4) + copyTiles[(hitObject << 1) + 1];

            // 中间交点 → 粒子
            if (intersectLines(clipResult, sx, sy, ex, ey,
                    entityData[index * 6], entityData[index * 6 + 1],
                    entityData[index * 6] + moveX, entityData[index * 6 + 1] + moveY)) {
                int hitX = clipResult[0];
                int hitY = clipResult[1];

                if (comboCount >= 0) {
                    addParticleFull(hitX, hitY, true, true);
                } else if (accelZ > 0 && (itemFlags[(accelZ - 1) * 3] & 2) != 0 &&
                        (itemFlags[(accelZ - 1) * 3] >> 2) < 1000) {
                    addParticleFull(hitX, hitY, true, false);
                }
            }

            // 线性迭代到交点
            int steps = 0;
            // Walk toward the edge only while heading into it, stepping until the point crosses
            // the edge line. Then back off two steps so the body stays on the front side. dirX and
            // dirY are non-zero because dist > 0.
            if (normalX * dirX + normalY * dirY <= 0) {
                do {
                    px += dirX;
                    py += dirY;
                    steps += 256;
                } while (crossProduct2(sx, sy, ex, ey, px, py) >= 0);

                px -= dirX << 1;
                py -= dirY << 1;
            }

            entityData[index * 6] = px;
            entityData[index * 6 + 1] = py;

            // 扣除本次已走过的时间
            dt -= (steps << 8) / dist + 1;
        }

        return true;
    }

    /**
     * The sign tells which side of the line A→B the point P lies on. For A(0,0), B(1,0), P(0,1) it
     * is 1, and 0 means the point is on the line.
     */
    private static int crossProduct2(int ax, int ay, int bx, int by, int px, int py) {
        return (px - ax) * (py - by) - (px - bx) * (py - ay);
    }

    private static void setSprite(int index, int x, int y, int vx, int vy, int kind, boolean flag) {
        setSprite(index, x, y, vx, vy, kind, flag, -1);
    }

    private static void setSprite(int index, int x, int y, int vx, int vy, int kind, boolean flag, int subKind) {
        setSprite(index, x, y, vx, vy, kind, flag, subKind, false);
    }

    private static void setSprite(int index, int x, int y, int vx, int vy, int kind, boolean flag, int subKind, boolean flag2) {
        entityData[index * 6] = x;
        entityData[index * 6 + 1] = y;
        entityData[index * 6 + 2] = vx;
        entityData[index * 6 + 3] = vy;
        // A timer of 400 + kind is non-negative for ordinary kinds, so startTransition does not
        // push these bodies. Flag bit 0 is flag, and bit 1 is flag2.
        bodyTimer[index] = 400 + kind;
        bodyKind[index] = subKind;
        bodyFlags[index] = 0;
        if (flag) {
            bodyFlags[index] = (byte) (bodyFlags[index] | 0x1);
        }
        if (flag2) {
            bodyFlags[index] = (byte) (bodyFlags[index] | 0x2);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // 初始化
    // ══════════════════════════════════════════════════════════════════
    private static void resetLevel() {
        for (int i = 0; i < MAX_ENTITIES; i++) flags[i] = true;
        for (int i = 0; i < TOTAL_FRAMES; i++) {
            flags2[i] = (byte) ((boneParents[10 + i * 5 + 4] & 0x1) == 1 ? 1 : 0);
        }

        for (int s = 0; s < 12; s++) updateUnitState(s);
        for (int obj = 0; obj < nodeCount; obj++) {
            for (int s = 0; s < nodeStart[nodeCount + obj]; s++) {
                edgeData[nodeStart[obj] + s * 5 + 4] |= 0x1;
            }
        }

        // 220 entries are the x/y offsets of 110 objects. 502 entries cover 251 frames, two each.
        for (int b = 0; b < 220; b++) copyTiles[b] = 0;
        for (int e = 0; e < 502; e++) frameTriggers[e] = 0;
        activeCount = 0;
        // Only body 0 is live after a reset, and its -1 timer marks it as the body startTransition
        // pushes.
        bodyTimer[0] = -1;
        enemyCount3 = 1;

        // Runs again after the offsets and edges are reset, so unit state is rebuilt against the
        // cleared data.
        for (int s = 0; s < 12; s++) updateUnitState(s);
        stopped = false;
    }

    private static void initGame() {
        scaleY = 0;
        offsetX2 = 0;
        gamePaused = false;
        resetLevel();
        bonusActive = false;
        exitRequested2 = false;
        musicOn = false;
        saveOrLoadSlot(!demoMode);
        saveRecord();
        gammaLevel = 2;
        clockMs = 1;
        releaseSoundData(0);
        if (!demoMode) {
            moveCursor(0);
            setPending(false, Integer.MAX_VALUE);
            setPhase(2, 0);
            stopSound();
            playSound(7, 170, 1);
        } else {
            showInfoScreen();
            setPhase(0, 0);
        }
        ambientLight = true;
        levelDone = false;
    }
}
