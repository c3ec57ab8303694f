import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Vector;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// One part of a larger class. It holds the shared state and the helpers for the map loader,
// the spatial grid, the unit state updates, the animation entries and the slide logic.
// Members used here and declared in other parts:
//   private static int isqrt(int value)
//   private static int interpolate(int a, int b, int c, int t)
//   private static int interpolateX(int a, int b, int c, int d, int t)
//   private static int interpolateY(int a, int b, int c, int d, int t)
//   private static int min(int a, int b)
//   private static int clampNonNegative(int a, int b)
//   private static boolean intersectLines(int[] result, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4)
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

    private static byte[] uncompressBuffer = new byte[4096];
    private static byte[] image3 = new byte[13024];
    private static byte[] image2 = new byte[13024];

    private static int[] levelData;
	
    private static int frameCounter;
	
	private static int distanceScale;

    private static int animTick = 0;

    private static int clipX2;
    private static int mapHeight2;
    private static boolean isPaused;
    private static byte currentMode;
    private static boolean isAnimating;
    private static int stageIndex;
    private static DataInputStream resourceStream;
    private static int bossHealth;
    private static int[] activeKeys = new int[20];
    private static boolean[] buttonStates = new boolean[20];
    private static int keyState = 0;
    private static Graphics graphics2;
    private static ByteArrayInputStream byteIn;
	private static DataInputStream dataIn;
	private static int currentHP;
	private static int maxHP;
    /**
     * Edge keys per cell, indexed row * atlasCols + column.
     */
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
    private static int[] activeList;
    private static byte[] flags2;
	private static int[] keyframeTimes;
    private static byte[] facingFlags;
    private static byte[] buttonHeld;
    private static int[] fontData;
    private static short[] boneParents;
    private static int[] boneOffsets;
    private static byte[] boneNames;
    private static int boneCount;
    private static boolean stopped;
    private static int enemyCount3;
    /**
     * Six ints per entity: x, y, push x, push y, a type matched against nodeTypes, and one more
     * field.
     */
    private static int[] entityData;
    private static int[] clipResult;

    /**
     * Reads the point count and x,y pairs, the node count, then per node its type, edge count and
     * edge strips. Any read error is swallowed, leaving the map partly loaded and without a
     * spatial grid.
     */
    private static void loadMap(byte[] bytes) {
        try {
            byteIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(byteIn);

            pointX = new short[dataIn.readShort() << 1];
            for (int i = 0; i < pointX.length; i++) {
                pointX[i] = dataIn.readShort();
            }

            nodeCount = dataIn.readShort();
            // All edges are packed back to back as 5 shorts: start point, end point, normal x,
            // normal y, flags. The first half of nodeStart holds each node's first index and the
            // second half its edge count.
            edgeData = new short[13475];
            nodeStart = new int[nodeCount << 1];

            nodeTypes = new short[nodeCount];
            boundsBox = new int[nodeCount << 2];
            copyTiles = new short[nodeCount << 1];
            frameTriggers = new short[251 << 1];

            for (int i = (nodeCount << 1) - 1; i >= 0; i--) {
                copyTiles[i] = 0;
            }
            int idx = 0;
            int i = 0;

            while (i < nodeCount) {
                nodeTypes[i] = dataIn.readShort();

                short size = dataIn.readShort();
                nodeStart[i] = idx;
                nodeStart[i + nodeCount] = size;

                int j = 0;
                while (j < size) {
                    // Edges come in strips: each edge starts at the end point of the previous one
                    short sharedCount = dataIn.readShort();
                    short start = dataIn.readShort();

                    for (int p = 0; p < sharedCount; p++) {
                        edgeData[idx + j * 5 + 4] = dataIn.readShort();
                        // Bit 0 is set on every loaded edge and cleared by clearFlagsFor.
                        edgeData[idx + j * 5 + 4] |= 1;
                        edgeData[idx + j * 5] = start;
                        edgeData[idx + j * 5 + 1] = start = dataIn.readShort();

                        // The normal is the perpendicular (-(y2 - y1), x2 - x1) of the edge, so
                        // the node anchor from copyTiles cancels out of both components.
                        int dx = -((pointX[(edgeData[nodeStart[i] + j * 5 + 1] << 1) + 1] << 4) + copyTiles[(i << 1) + 1] - ((pointX[(edgeData[nodeStart[i] + j * 5] << 1) + 1] << 4) + copyTiles[(i << 1) + 1]));
                        int dy = (pointX[edgeData[nodeStart[i] + j * 5 + 1] << 1] << 4) + copyTiles[i << 1] - ((pointX[edgeData[nodeStart[i] + j * 5] << 1] << 4) + copyTiles[i << 1]);
                        // The squared length is shifted down 8 before the root, so len is the edge
                        // length divided by 16; a zero length gives a zero normal instead of a
                        // division by zero.
                        int len = isqrt((dx * dx + dy * dy) >> 8);
                        if (len == 0) {
                            edgeData[nodeStart[i] + j * 5 + 2] = 0;
                            edgeData[nodeStart[i] + j * 5 + 3] = 0;
                        } else {
                            edgeData[nodeStart[i] + j * 5 + 2] = (short) ((dx << 14) / len);
                            edgeData[nodeStart[i] + j * 5 + 3] = (short) ((dy << 14) / len);
                        }
                        j++;
                    }
                }

                if (size > 0) {
                    // The box (min x, min y, max x, max y) is seeded from the first edge's start
                    // point; a node without edges keeps a zero box.
                    boundsBox[i << 2] = boundsBox[(i << 2) + 2] = (pointX[edgeData[nodeStart[i]] << 1] << 4) + copyTiles[i << 1];
                    boundsBox[(i << 2) + 1] = boundsBox[(i << 2) + 3] = (pointX[(edgeData[nodeStart[i]] << 1) + 1] << 4) + copyTiles[(i << 1) + 1];

                    for (int p = 0; p < size; p++) {
                        int x1 = (pointX[edgeData[nodeStart[i] + p * 5] << 1] << 4) + copyTiles[i << 1];
                        int y1 = (pointX[(edgeData[nodeStart[i] + p * 5] << 1) + 1] << 4) + copyTiles[(i << 1) + 1];
                        int x2 = (pointX[edgeData[nodeStart[i] + p * 5 + 1] << 1] << 4) + copyTiles[i << 1];
                        int y2 = (pointX[(edgeData[nodeStart[i] + p * 5 + 1] << 1) + 1] << 4) + copyTiles[(i << 1) + 1];

                        if (x1 < boundsBox[i << 2]) {
                            boundsBox[i << 2] = x1;
                        }
                        if (x1 > boundsBox[(i << 2) + 2]) {
                            boundsBox[(i << 2) + 2] = x1;
                        }
                        if (x2 < boundsBox[i << 2]) {
                            boundsBox[i << 2] = x2;
                        }
                        if (x2 > boundsBox[(i << 2) + 2]) {
                            boundsBox[(i << 2) + 2] = x2;
                        }
                        if (y1 < boundsBox[(i << 2) + 1]) {
                            boundsBox[(i << 2) + 1] = y1;
                        }
                        if (y1 > boundsBox[(i << 2) + 3]) {
                            boundsBox[(i << 2) + 3] = y1;
                        }
                        if (y2 < boundsBox[(i << 2) + 1]) {
                            boundsBox[(i << 2) + 1] = y2;
                        }
                        if (y2 > boundsBox[(i << 2) + 3]) {
                            boundsBox[(i << 2) + 3] = y2;
                        }
                    }
                }
                i++;
                // Keeps nodeStart of the next node equal to the running offset.
                idx += size * 5;
            }

            byteIn = null;
            dataIn = null;
            buildSpatialGrid();

        } catch (Exception e) {
        }
    }

    private static boolean isInsideRegion(int x, int y, int unit) {
        int idx = unit * 15;
        // Box test first, with exclusive max sides; each unit has 15 ints: the box, five corner
        // points from offset 4 to 13, and a slide length at 14.
        if (x < keyframeTimes[idx] || x >= keyframeTimes[idx + 2] || y < keyframeTimes[idx + 1] || y >= keyframeTimes[(idx + 2) + 1]) {
            return false;
        }

        // The point must lie on the inner side of each of the four region edges
        for (int p = 3; p < 7; p++) {
            // A point exactly on an edge gives 0 and counts as inside.
            if (crossProduct(keyframeTimes[idx + ((p - 1) << 1)], keyframeTimes[(idx + ((p - 1) << 1)) + 1], keyframeTimes[idx + (p << 1)], keyframeTimes[(idx + (p << 1)) + 1], x, y) < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Sign of the point's side of the edge, e.g. edge (0,0) to (10,0) gives -50 for point (0,5)
     * and 50 for point (0,-5).
     */
    private static int crossProduct(int x1, int y1, int x2, int y2, int px, int py) {
        return (px - x1) * (y2 - y1) - (x2 - x1) * (py - y1);
    }

    private static boolean slideUnit(int unit) {
        // buttonHeld is 0 only after updateUnitState found the region empty, so a unit slides at
        // most once between updates and never while occupied.
        if (buttonHeld[unit] > 0) {
            return false;
        }
        // A unit whose first entry still has a nonzero offset does not slide.
        if (frameTriggers[boneOffsets[10 + unit * 9 + 4] << 1] != 0 || frameTriggers[(boneOffsets[10 + unit * 9 + 4] << 1) + 1] != 0) {
            return false;
        }

        boolean sliding = false;
        for (int j = 0; j < enemyCount3; j++) {
            if (nodeTypes[boneOffsets[10 + unit * 9 + 2]] == entityData[j * 6 + 4]) {
                if (isInsideRegion(entityData[j * 6], entityData[j * 6 + 1], unit)) {
                    int dx = entityData[j * 6] - boneOffsets[10 + unit * 9];
                    int dy = entityData[j * 6 + 1] - boneOffsets[10 + unit * 9 + 1];
                    int twoR = isqrt((dx * dx + dy * dy) >> 8);
                    int cosAng = (dx << 8) / twoR;
                    int sinAng = (dy << 8) / twoR;
                    int unitSin = sinAng;
                    int unitCos = 0 - cosAng;

                    // Position along the slide table, split into a step index and its fraction
                    int dist = (twoR << 11) / keyframeTimes[unit * 15 + 14];
                    // The integer part picks the table step and the low 8 bits are the blend
                    // toward the next step, e.g. dist 704 gives step 2 with fraction 192.
                    int f = dist >> 8;
                    int frac = dist - (f << 8);
                    // f is clamped to 0..7 but frac keeps its value.
                    if (f < 0) {
                        f = 0;
                    } else if (f > 7) {
                        f = 7;
                    }

                    int idx = f << 1;
                    // Each step's table value is scaled by (step + 7) / 8; steps past 7 count as
                    // zero, so only the first 16 bytes of boneNames are read.
                    int i2 = (boneNames[idx] * (f + 7)) >> 3;
                    int i3 = 0;
                    if (f <= 6) {
                        i3 = (boneNames[idx + 2] * (f + 8)) >> 3;
                    }
                    int i4 = 0;
                    if (f < 6) {
                        i4 = (boneNames[idx + 4] * (f + 9)) >> 3;
                    }
                    int x1 = interpolate(i2, i3, i4, frac);
                    idx++;
                    int y1 = (boneNames[idx] * (f + 7)) >> 3;
                    i3 = 0;
                    if (f <= 6) {
                        i3 = (boneNames[idx + 2] * (f + 8)) >> 3;
                    }
                    i4 = 0;
                    if (f < 6) {
                        i4 = (boneNames[idx + 4] * (f + 9)) >> 3;
                    }
                    int y2 = interpolate(y1, i3, i4, frac);
                    // Facing 0 keeps cosAng and any other facing negates it; facing 1 then also
                    // mirrors the rotated x.
                    if (facingFlags[unit] == 0) {
                        unitCos = 0 - unitCos;
                    }
                    i2 = (unitCos * x1 - unitSin * y2) >> 8;
                    y1 = (unitSin * x1 + unitCos * y2) >> 8;
                    if (facingFlags[unit] == 1) {
                        i2 = 0 - i2;
                    }
                    // The rotated push is scaled by the unit's factor in eighths, e.g. factor 12
                    // turns 40 into 60.
                    entityData[j * 6 + 2] = (i2 * boneOffsets[10 + unit * 9 + 8]) >> 3;
                    entityData[j * 6 + 3] = (y1 * boneOffsets[10 + unit * 9 + 8]) >> 3;

                    // Clip the movement against the region's exit edges
                    idx = unit * 15;
                    // The entity moves only when its push crosses the exit edge from offset 8 to
                    // offset 10, and it then stops on the crossing point.
                    if (intersectLines(clipResult, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], keyframeTimes[idx + 8], keyframeTimes[idx + 8 + 1], keyframeTimes[idx + 10], keyframeTimes[idx + 10 + 1])) {
                        i2 = clipResult[0];
                        y1 = clipResult[1];
                        // If that crossing lies outside either side edge, the push is clipped
                        // against the side edge on the unit's facing side instead.
                        if (crossProduct(keyframeTimes[idx + 6], keyframeTimes[idx + 6 + 1], keyframeTimes[idx + 8], keyframeTimes[idx + 8 + 1], i2, y1) < 0 || crossProduct(keyframeTimes[idx + 10], keyframeTimes[idx + 10 + 1], keyframeTimes[idx + 12], keyframeTimes[idx + 12 + 1], i2, y1) < 0) {
                            if (facingFlags[unit] == 0) {
                                intersectLines(clipResult, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], keyframeTimes[idx + 6], keyframeTimes[idx + 6 + 1], keyframeTimes[idx + 8], keyframeTimes[idx + 8 + 1]);
                            } else {
                                intersectLines(clipResult, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], keyframeTimes[idx + 10], keyframeTimes[idx + 10 + 1], keyframeTimes[idx + 12], keyframeTimes[idx + 12 + 1]);
                            }
                            i2 = clipResult[0];
                            y1 = clipResult[1];
                        }
                        entityData[j * 6] = i2;
                        entityData[j * 6 + 1] = y1;
                    }
                    sliding = true;
                    // boneCount ends as the last unit that moved an entity.
                    boneCount = unit;
                }
            }
        }
        // This runs whether or not an entity moved: the unit is marked held and its two entries
        // and two flags take the reverse of updateUnitState's empty state.
        buttonHeld[unit] = 1;
        clearEntry(boneOffsets[10 + unit * 9 + 4]);
        markIdle(boneOffsets[10 + unit * 9 + 5]);
        flags[boneOffsets[10 + unit * 9 + 2]] = false;
        flags[boneOffsets[10 + unit * 9 + 3]] = true;
        return sliding;
    }

    private static void updateUnitState(int unit) {
        // Units 4 and 5 keep their state while stopped.
        if (stopped && (unit == 4 || unit == 5)) {
            return;
        }
        buttonHeld[unit] = 0;
        // Any entity inside counts, whatever its type, while slideUnit also requires a matching
        // node type.
        for (int j = 0; j < enemyCount3; j++) {
            if (isInsideRegion(entityData[j * 6], entityData[j * 6 + 1], unit)) {
                buttonHeld[unit] = 2;
            }
        }
        if (buttonHeld[unit] == 0) {
            markIdle(boneOffsets[10 + unit * 9 + 4]);
            clearEntry(boneOffsets[10 + unit * 9 + 5]);
            flags[boneOffsets[10 + unit * 9 + 2]] = true;
            flags[boneOffsets[10 + unit * 9 + 3]] = false;
        }
    }

    /**
     * flags2 per entry: 0 cleared, 1 idle, 2 queued in activeList.
     */
    private static void markIdle(int entry) {
        if ((flags2[entry] & 2) == 2) {
            for (int i = 0; i < activeCount; i++) {
                if ((activeList[i << 1] >> 20) == entry) {
                    // Later pairs move down one so the list stays packed and in order; removing
                    // the first match is enough because addEntry clears a key before adding it.
                    for (int j = i + 1; j < activeCount; j++) {
                        activeList[(j - 1) << 1] = activeList[j << 1];
                        activeList[((j - 1) << 1) + 1] = activeList[(j << 1) + 1];
                    }
                    activeCount--;
                    break;
                }
            }
        }
        flags2[entry] = 1;
    }

    private static void clearEntry(int entry) {
        if ((flags2[entry] & 2) == 2) {
            for (int i = 0; i < activeCount; i++) {
                if ((activeList[i << 1] >> 20) == entry) {
                    for (int j = i + 1; j < activeCount; j++) {
                        activeList[(j - 1) << 1] = activeList[j << 1];
                        activeList[((j - 1) << 1) + 1] = activeList[(j << 1) + 1];
                    }
                    activeCount--;
                    break;
                }
            }
        }
        flags2[entry] = 0;
    }

    private static void addEntry(int key, int frame, int duration, boolean loop) {
        // A negative duration leaves any existing entry for the key in place.
        if (duration < 0) {
            return;
        }
        clearEntry(key);
        // With 32 entries queued the new one is dropped, though its key has already been cleared.
        if (activeCount < 32) {
            if (duration == 0) {
                // Duration 0 takes the frame's own length, the low 6 bits times the rest, e.g. 323
                // gives 3 * 5 = 15.
                duration = (fontData[frame << 1] & 63) * (fontData[frame << 1] >> 6);
            }
            activeList[activeCount << 1] = key << 20;
            // Packs bit 31 as the loop flag, the frame from bit 22 up and the duration below it,
            // so frame must stay under 512 and duration under 4194304 or the fields overlap; the
            // key sits above bit 20 and is read back with >> 20.
            activeList[(activeCount << 1) + 1] = (loop ? Integer.MIN_VALUE : 0) | (frame << 22) | duration;
            activeCount++;
            flags2[key] = 2;
        }
    }

    private static void queueEntry(int key, int frame, int duration) {
        addEntry(key, frame, duration, false);
    }

    private static void shiftOffset(int i, int dx, int dy) {
        frameTriggers[i << 1] += dx;
        frameTriggers[(i << 1) + 1] += dy;
    }

    private static void setOffsetTo(int i, int x, int y) {
        // Shifts the offset so the base value times 256 plus the offset equals the target: base 3,
        // offset 100 and target 1000 shift by 132 to offset 232.
        shiftOffset(i, x - ((boneParents[10 + i * 5 + 1] << 8) + frameTriggers[i << 1]), y - ((boneParents[10 + i * 5 + 2] << 8) + frameTriggers[(i << 1) + 1]));
    }

    private static void shiftAnchor(int i, int dx, int dy) {
        // Every point of node i is read with this anchor added, but boundsBox and spatialGrid are
        // not updated here.
        copyTiles[i << 1] += dx;
        copyTiles[(i << 1) + 1] += dy;
    }

    private static void resetOffset(int i) {
        shiftOffset(i, -frameTriggers[i << 1], -frameTriggers[(i << 1) + 1]);
    }

    private static void resetAnchor(int i) {
        shiftAnchor(i, -copyTiles[i << 1], -copyTiles[(i << 1) + 1]);
    }

    private static void setCellValue(int i, int value) {
        boneParents[10 + i * 5] = (short) value;
    }

    private static void clearFlagsFor(int node, int value) {
        for (int e = 0; e < nodeStart[nodeCount + node]; e++) {
            if ((edgeData[nodeStart[node] + e * 5 + 4] >> 8) == value) {
                // The mask clears only bit 0, the bit loadMap sets on every edge; the high byte
                // selects which edges are affected.
                edgeData[nodeStart[node] + e * 5 + 4] &= 65534;
            }
        }
    }

    // Buckets every edge into each 8192-unit grid cell that it touches
    private static void buildSpatialGrid() {
        // The grid is fixed at 13 by 11 cells of 8192 units; edges past the right or bottom end
        // land in the last column or row.
        atlasCols = 13;
        atlasRows = 11;
        spatialGrid = new short[atlasRows * atlasCols][];
        Vector[] vectors = new Vector[atlasRows * atlasCols];

        for (int node = 0; node < nodeCount; node++) {
            for (int e = 0; e < nodeStart[nodeCount + node]; e++) {
                int x1 = (pointX[edgeData[nodeStart[node] + e * 5] << 1] << 4) + copyTiles[node << 1];
                int y1 = (pointX[(edgeData[nodeStart[node] + e * 5] << 1) + 1] << 4) + copyTiles[(node << 1) + 1];
                int x2 = (pointX[edgeData[nodeStart[node] + e * 5 + 1] << 1] << 4) + copyTiles[node << 1];
                int y2 = (pointX[(edgeData[nodeStart[node] + e * 5 + 1] << 1) + 1] << 4) + copyTiles[(node << 1) + 1];

                int minI = min(atlasCols - 1, clampNonNegative(0, x1 / 8192));
                int maxI = min(atlasCols - 1, clampNonNegative(0, x2 / 8192));
                int minJ = min(atlasRows - 1, clampNonNegative(0, y1 / 8192));
                int maxJ = min(atlasRows - 1, clampNonNegative(0, y2 / 8192));

                // End points come in any order, so the cell range is sorted before the loops.
                if (maxI < minI) {
                    int tmp = minI;
                    minI = maxI;
                    maxI = tmp;
                }
                if (maxJ < minJ) {
                    int tmp = minJ;
                    minJ = maxJ;
                    maxJ = tmp;
                }

                for (int j = minJ; j <= maxJ; j++) {
                    for (int i = minI; i <= maxI; i++) {
                        x1 = (pointX[edgeData[nodeStart[node] + e * 5] << 1] << 4) + copyTiles[node << 1];
                        y1 = (pointX[(edgeData[nodeStart[node] + e * 5] << 1) + 1] << 4) + copyTiles[(node << 1) + 1];
                        x2 = (pointX[edgeData[nodeStart[node] + e * 5 + 1] << 1] << 4) + copyTiles[node << 1];
                        y2 = (pointX[(edgeData[nodeStart[node] + e * 5 + 1] << 1) + 1] << 4) + copyTiles[(node << 1) + 1];

                        int cellDownY = (j + 1) << 13;
                        int cellRightX = (i + 1) << 13;
                        int cellTopY = j << 13;
                        int cellLeftX = i << 13;
                        int ln_maxY = y2;
                        int ln_maxX = x2;
                        int ln_minY = y1;
                        int ln_minX = x1;

                        boolean intersects = false;
                        // Rejects cells where both end points lie past the same side, accepts
                        // cells holding an end point, and otherwise tests crossings with the four
                        // borders; -16000000 is the no-crossing result.
                        if (!((x1 < cellLeftX && x2 < cellLeftX) || (ln_minX >= cellRightX && ln_maxX >= cellRightX) || (ln_minY < cellTopY && ln_maxY < cellTopY) || (ln_minY >= cellDownY && ln_maxY >= cellDownY))) {
                            if ((ln_minX >= cellLeftX && ln_minX < cellRightX && ln_minY >= cellTopY && ln_minY < cellDownY) || (ln_maxX >= cellLeftX && ln_maxX < cellRightX && ln_maxY >= cellTopY && ln_maxY < cellDownY)) {
                                intersects = true;
                            } else {
                                int t = interpolateX(cellTopY, ln_minX, ln_minY, ln_maxX, ln_maxY);
                                if (t != -16000000 && t >= cellLeftX && t < cellRightX) {
                                    intersects = true;
                                } else {
                                    t = interpolateX(cellDownY, ln_minX, ln_minY, ln_maxX, ln_maxY);
                                    if (t != -16000000 && t >= cellLeftX && t < cellRightX) {
                                        intersects = true;
                                    } else {
                                        t = interpolateY(cellLeftX, ln_minX, ln_minY, ln_maxX, ln_maxY);
                                        if (t != -16000000 && t >= cellTopY && t < cellDownY) {
                                            intersects = true;
                                        } else {
                                            t = interpolateY(cellRightX, ln_minX, ln_minY, ln_maxX, ln_maxY);
                                            if (t != -16000000 && t >= cellTopY && t <= cellDownY) {
                                                intersects = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (intersects) {
                            if (vectors[j * atlasCols + i] == null) {
                                vectors[j * atlasCols + i] = new Vector(2, 2);
                            }
                            // The key holds the node in the high byte and the edge in the low
                            // byte, so a node can list at most 256 edges before keys collide.
                            vectors[j * atlasCols + i].addElement(new Short((short) ((node << 8) | e)));
                        }
                    }
                }
            }
        }

        int k = 0;
        for (int j = 0; j < atlasRows; j++) {
            for (int i = 0; i < atlasCols; i++) {
                if (vectors[k] != null) {
                    spatialGrid[k] = new short[vectors[k].size()];
                    for (int m = 0; m < spatialGrid[k].length; m++) {
                        spatialGrid[k][m] = ((Short) vectors[k].elementAt(m)).shortValue();
                    }
                } else {
                    // Cells without edges stay null and readers must check for that.
                    spatialGrid[k] = null;
                }
                k++;
            }
        }
    }
	
}
