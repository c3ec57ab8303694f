import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Sprite frames are built by wrapping each frame's palette-indexed pixels in a minimal PNG and
 * passing it to Image.createImage. pngWorkBuffer serves as both pixel store and PNG output.
 */
public final class GameScreen
    extends GameCanvas
    implements Runnable, CommandListener
{

    private static int[] crcTable;
    private static int crc;
    private static int pngWriteOffset;
    private static int pngLength;
    /**
     * Chunk type names as defined by the PNG format.
     */
    private static byte[] ihdrChunk = "IHDR".getBytes();
    private static byte[] plteChunk = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendChunk = "IEND".getBytes(); // PNG IEND chunk type bytes, used by encodePng
    private static byte[] idatChunk = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean paletteLoaded = false;
    /**
     * Staging for one chunk's data. The largest, an IDAT block, is 4087 + 5 bytes.
     */
    private static byte[] chunkDataBuffer = new byte[4096];
    private static byte[] pngWorkBuffer = new byte[13024];
    private static int frameFormat;
    private static boolean frameTransposed;
    private static int frameWidth;
    private static int frameHeight;
    private static byte[] savedFramePixels = new byte[13024];
    private static int framePixelOffset;
    /**
     * Image slots indexed through dataTable. frameTransforms runs in parallel.
     */
    private static Image[] frameImages = new Image[261];
    private static int[] frameTransforms = new int[261];
    private static int firstPixelOffset;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoops = 1;
    private static boolean[] soundGroupLoaded;
    private static int currentSound;
    private static byte[][] soundData;
    private static PlayerListener playerListener = new PlayerEventListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundInitialized = false;
    private static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font font1 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font font2 = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
    private static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private static int textOutlineColor;
    private static int cachedFontId = -1;
    private static int cachedFontFrame = -1;
    private static Graphics cachedFontGraphics = null;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int frameCount;
    private static int smoothedTime;
    private static int playTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int lastBlinkTime;
    private static boolean timerFlag;
    private static int realTime;
    private static int previousTime;
    private static int sampleCount;
    private static int averageFrameTime;
    private static int startTime;
    private static int[] frameTimes = new int[4];
    // The options saved in the record "ropt", then the header tables of resource "i"
    private static byte[] appOptions;
    private static byte[] soundFormats;
    private static short[] dataTable;
    private static int[] valueTable;
    private static boolean resourcesLoaded;
    private static byte savedVolume;
    private static boolean hideControls;
    private static int busyRepaintCount;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEventThisPass;
    private static DataInputStream resourceStream;
    private static String[] labels = new String[133];
    private static boolean pointerEvent = false;
    private static boolean pointerDragging;
    private static int dragDistance;
    /**
     * keyQueue and keyQueuePressed form a parallel queue of up to 20 events; keyHeld is indexed by
     * key indices below 75.
     */
    private static int[] keyQueue = new int[20];
    private static boolean[] keyHeld = new boolean[75];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueSize = 0;
    private static boolean keyEvent;
    /**
	 * This is the graphics object that should be used to draw all the game.
	 */
    private static Graphics screenGraphics;
    // The game thread and the host's paint thread hand frames over through these two flags
    private static volatile boolean fullRepaintRequested = false;
    private static volatile boolean paintFinished;
    private static boolean textPromptOpen = false;
    private static Command promptOkCommand;
    private static ByteArrayOutputStream byteBuffer;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean showBusyScreen;
    private static boolean needRepaint;
    private static boolean screenChanged;
    private static MainMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean leaveMenu;
    private static boolean inStartupSequence;
    private static boolean confirmPending;
    private static boolean introInitialized;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    private static int[] menuIdStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollTop;
    private static int pendingMenu;
    private static int returnMenu;
    private static int lineOffset;
    private static int visibleRows;
    private static int cursorY;
    private static String[] playerNames;
    private static int playersPageCursor;
    private static int playersPageMode;
    private static int playersPageScroll;
    private static int playersPageRows;
    private static int selectedPlayerCount;
    private static int maxPlayerCount;
    private static int confirmTextPage;
    private static int scrollBase;
    private static int loadedScoreTable;
    private static int[] scoreData;
    private static String[] scoreNames;
    private static int textRowsPerPage;
    private static int textRowCount;
    private static int textPageCount;
    private static int textScrollMax;
    private static int[] textRowStyles = new int[100];
    private static String[] textRows = new String[100];
    private static String[] textRowRightTexts = new String[100];
    private static int[] textRowHighlightBlocks = new int[100];
    private static boolean textLayoutReady;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxTextX;
    private static int boxTextY;
    private static int maxRowWidth;
    private static int boxTextFont;
    private static int boxFirstRow;
    private static int textWrapWidth;
    private static int messageFont;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static Random random;
    private static int sparkCount;
    private static int[] sparkRecords;
    private static int scorePopupCount;
    private static int[] scorePopupRecords;
    private static int particleTotal;
    private static int[] particleRecords;
    private static short[] enemyPath;
    private static int enemyBaseFrame;
    private static int enemyPivotX;
    private static int enemyPivotY;
    private static int blinkTimer;
    private static int ringTargetCount;
    /**
   * Left ring from index 0, right ring from index 10. A non-negative value counts down to the
   * slot's target coming back; a negative one means no countdown runs.
   */
    private static short[] ringSlotTimers;
    private static int ringAngle;
    private static int enemyCount;
    private static int enemySpawnTimer;
    private static int spawnSide;
    // 9 ints per enemy: path state, x, y, target x, target y, hit points, direction, previous x, previous y
    private static int[] enemyData;
    private static short[] runnerPath;
    private static int runnerCount;
    // 8 ints per runner: path state, x, y, target x, target y, direction, previous x, previous y
    private static int[] runnerData;
    private static int runnerSpawnTimer;
    private static int maxRunners;
    private static int runnerRefillTimer;
    // Boss enemies: 7 ints each: [x, y, path state, hit points, arm count or flash state, fire timer, animation timer]
    private static int[] bossEnemyData;
    private static int bossEnemyCount;
    // Hit points a boss enemy starts with
    private static int bossEnemyMaxHitPoints;
    // 0 = random waypoints, 1 and 2 = parametric paths
    private static int enemyMovePattern;
    private static int armsPerBossEnemy;
    private static int bossArmMaxSegments;
    private static int enemyDropMode;
    private static int debrisDropDelayBase;
    private static int debrisSpeed;
    private static int highlightIndex;
    private static int aliveEnemies;
    private static boolean blinking;
    // regular enemy sprite
    private static int bossEnemyFrame;
    // blinking enemy sprite
    private static int bossEnemyBlinkFrame;
    private static int bossArmCount;
    // Arm buffer: 26 ints per arm: [segment count, growth timer, then per segment: angle, x, y]
    private static int[] bossArmData;
    // Shots: pairs of [x, y]
    private static int[] shotPositions;
    private static int shotCount;
    private static int shotFireTimer;
    // Debris (falling obstacle) buffer: each entry uses 4 ints: [x, y, dx, dy]
    private static int[] debrisData;
    private static int debrisCount;
    private static boolean allEnemiesDead;
    private static int invulnTimer;
    private static int shipShields;
    private static short[] mapModelLines;
    private static short[] mapModelPoints;
    private static int mapModelPointCount;
    private static int mapModelLineCount;
    private static short[] sphereLines;
    private static short[] spherePoints;
    private static int spherePointCount;
    private static int[] projectedPoints;
    private static int[] bandColors;
    private static int textBoxTimeLeft;
    private static boolean boxVisible;
    private static int textBoxTextColor;
    private static int textBoxFillColor;
    private static int borderColor;
    private static int sparkStepLeftover;
    private static int shownTallyLine;
    private static int endingStage;
    private static int previousEndingStage;
    private static int endingStageTime;
    private static int mapHiddenTimer;
    private static int mapBlinkCountdown;
    private static int mapStretchScale;
    private static int mapStretchTimer;
    private static int mapSpinJumpAngle;
    private static int mapSpinJumpTimer;
    private static int mapTiltJitterTimer;
    // Cosine lookup table indexed by degree (0-359)
    private static short[] cosineTable;
    private static int actionSoundId;
    private static int actionSoundPriority;
    private static int clockMs;
    private static int backdropDriftX;
    private static int backdropDriftY;
    private static int selectionChangeTime;
    private static int lastMenuSelectionKey;
    private static int backdropTileOffsetX;
    private static int backdropTileOffsetY;
    private static int backdropBandTime;
    private static int backdropTitleLabel;
    private static int[] introLightningBolts;
    private static int introTimer;
    private static boolean introLogoShowing;
    private static boolean introStarted;
    private static boolean introFlashShown;
    private static boolean introSecondTextLaidOut;
    private static boolean introFirstTextLaidOut;
    private static int queuedSound;
    private static int randomSeed;
    /**
   * A value of 100 or more marks an area complete and stops its targets scoring.
   */
    private static int[] areaProgress;
    private static int currentLevel;
    private static boolean inBossStage;
    private static boolean launchHintPending;
    private static boolean infoBoxShown;
    private static boolean endingReached;
    /**
   * Counted in 1/256 units; 25600 (100 << 8) is full.
   */
    private static int leftGaugeFill;
    private static int rightGaugeFill;
    private static int leftLaneLastSwitch;
    private static int rightLaneLastSwitch;
    private static int leftBankTimer;
    private static int rightBankTimer;
    private static int powerTimer;
    private static int ballControlTimer;
    private static int cameraY;
    private static int gateOpenTimer;
    private static int shipTransformTimer;
    private static int launchRingTimer;
    private static int gamePhase;
    private static int phaseTimer;
    private static int nextExtraBallScore;
    private static int backgroundTileFrame;
    private static int runnerCombo;
    private static int enemyComboTime;
    private static int enemyComboCount;
    private static int leftComboTime;
    private static int leftComboCount;
    private static int rightComboTime;
    private static int rightComboCount;
    // low bit: side of the last loop shot, remaining bits: deadline for a combo
    private static int loopState;
    private static int loopCombo;
    private static int leftGaugeStart;
    private static int rightGaugeStart;
    private static boolean topBarDirty;
    private static int pendingShipSteps;
    private static short[] backgroundDecorations;
    private static int effectCount;
    private static int shownHintBits;
    private static boolean textBoxAwaitsConfirm;
    private static int completedArea;
    private static int currentScore;
    private static int currentArea;
    private static int tableWidth;
    private static int tableHeight;
    private static int areaWidth;
    private static int areaHeight;
    /**
     * Edge keys per cell, indexed row * gridColumns + column.
     */
    private static short[][] spatialGrid;
    private static int gridColumns;
    private static int gridRows;
    private static short[] mapPoints;
    private static short[] edgeData;
    private static int[] nodeEdgeRanges;
    private static int nodeCount;
    private static short[] nodeTypes;
    private static boolean[] nodeEnabled;
    private static int[] boundsBox;
    private static short[] nodeOffsets;
    private static short[] partOffsets;
    private static int partAnimationCount;
    private static int[] partAnimations;
    private static byte[] partStates;
    private static int[] unitRegions;
    private static byte[] unitFacing;
    private static byte[] unitStates;
    private static int[] animationPatterns;
    private static byte[] spriteIds;
    private static short[] areaOrigins;
    private static byte[] unitGroups;
    private static short[] partTable;
    private static int[] unitTable;
    private static byte[] slideTable;
    private static int lastPushingUnit;
    private static int shakeDirection;
    private static int shakeTimeRemaining;
    private static int tiltMeter;
    private static boolean tilted;
    private static int ballsInPlay;
    // Gameplay state variables
    /**
     * Six ints per entity: x, y, push x, push y, a type matched against nodeTypes (the switch
     * events set it to 0 or 1), and one more field. Fields 0 and 1 are passed as the pop-up
     * position.
     */
    private static int[] entityData;
    private static int hitDistance;
    private static int hitEdge;
    private static int hitNode;
    private static int[] intersectionPoint;
    private static int[] candidates;
    private static int candidateCount;
    private static int[] ballTimers;
    private static byte[] bodyFlags;
    private static int[] ballReleaseSounds;
    private static int playerCount;
    private static int currentPlayer;
    private static int gameState;
    private static int previousState;
    private static int ballsLeft;
    private static int cameraPositionX;
    private static int cameraPositionY;
    private static boolean cameraSnapPending;
    private static int scrollTargetX;
    private static int scrollTargetY;
    private static boolean scrollTargetActive;
    private static boolean clampScrollTarget;
    private static boolean turnOver;
    private static boolean exitToMenu;
    private static boolean extraBallTurn;
    private static int extraTurns;
    private static int flipperTapStamp;
    private static int mapOriginScreenX;
    private static int mapOriginScreenY;
    private static int scaledPlayTime;
    private static int gameScoreTable;
    private static int speedFactor;
    private static byte[] continueRecordBytes;
    private static int[] playerScores;
    private static boolean gamePaused;
    private static boolean drawTableWhilePaused;
    private static int pauseTimeLeft;
    private static int areaOriginX;
    private static int areaOriginY;
    private static int menuFirstShownTime;
    private static boolean continueGame;

    /**
     * Table-driven CRC-32 with the reflected polynomial 0xedb88320, as PNG uses, folding the first
     * length bytes of buffer into crc. The table goes into crcTable on the first call. Callers set crc to
     * -1 before and complement it after.
     */
    private static void updateCrc(byte[] buffer, int length)
    {
        if(crcTable == null)
        {
            crcTable = new int[256];
            for(int j = 0; j < 256; j++)
            {
                int entry = j;
                for(int bit = 0; bit < 8; bit++)
                    if((entry & 1) != 0)
                        entry = 0xedb88320 ^ entry >>> 1;
                    else
                        entry >>>= 1;

                crcTable[j] = entry;
            }

        }
        for(int i = 0; i < length; i++)
            crc = crcTable[(crc ^ buffer[i]) & 0xff] ^ crc >>> 8;

    }

    /**
     * Stores big-endian, as PNG integers are, into chunkDataBuffer[offset..offset+3].
     */
    private static void writeIntAt(int offset, int value)
    {
        chunkDataBuffer[offset] = (byte)(value >> 24);
        chunkDataBuffer[offset + 1] = (byte)(value >>> 16);
        chunkDataBuffer[offset + 2] = (byte)(value >>> 8);
        chunkDataBuffer[offset + 3] = (byte)value;
    }

    private static void writeBytes(byte bytes[], int length)
    {
        for(int j = 0; j < length; j++)
            pngWorkBuffer[pngWriteOffset++] = bytes[j];

    }

    /**
     * Appends big-endian at pngWriteOffset, advancing it by four.
     */
    private static void appendPngInt(int value)
    {
        pngWorkBuffer[pngWriteOffset++] = (byte)(value >> 24);
        pngWorkBuffer[pngWriteOffset++] = (byte)(value >>> 16);
        pngWorkBuffer[pngWriteOffset++] = (byte)(value >>> 8);
        pngWorkBuffer[pngWriteOffset++] = (byte)value;
    }

    /**
     * Emits one PNG chunk: the length, the type, the first length bytes of chunkDataBuffer, then the CRC
     * over type and data but not length. Data must already be staged in chunkDataBuffer, so length ≤ 4096.
     */
    private static void writeChunk(byte chunkType[], int length)
    {
        crc = -1;
        appendPngInt(length);
        writeBytes(chunkType, 4);
        writeBytes(chunkDataBuffer, length);
        updateCrc(chunkType, 4);
        updateCrc(chunkDataBuffer, length);
        appendPngInt(~crc);
    }

    // Builds an indexed-colour PNG from the frame's pixel bytes starting at rowOffset;
    // the file is written to the start of pngWorkBuffer and its length stored in pngLength.
    private static int encodePng(int rowOffset)
    {
        // The PNG is written from offset 0 of pngWorkBuffer while the pixels are read from
        // rowOffset near its tail. The bytes written must never overtake pixels not yet read.
        pngWriteOffset = 0;
        writeBytes(new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10
        }, 8);
        // a rotated frame has its stored dimensions swapped
        int pngW = frameTransposed ? frameHeight : frameWidth;
        int pngH = frameTransposed ? frameWidth : frameHeight;
        int paletteIndex = frameFormat;

        // IHDR: 8-bit depth, colour type 3 (palette), default compression and filter, no
        // interlace.
        writeIntAt(0, pngW);
        writeIntAt(4, pngH);
        chunkDataBuffer[8] = 8;
        chunkDataBuffer[9] = 3;
        chunkDataBuffer[10] = 0;
        chunkDataBuffer[11] = 0;
        chunkDataBuffer[12] = 0;
        writeChunk(ihdrChunk, 13);
        // palette entries are RGB565, expanded to 8 bits per channel
        for(int k = 1; k < palettes[paletteIndex].length; k++)
        {
            // Entry 0 is skipped, so its three bytes are the top three bytes of the width left
            // there by IHDR.
            short color = palettes[paletteIndex][k];
            int channel = color >> 11 & 0x1f;
            // 5-bit 31 gives (31 << 3) + (31 >> 2) = 255 and 6-bit 63 gives 252 + 3 = 255, so full
            // intensity maps to 255 and 0 stays 0.
            chunkDataBuffer[k * 3] = (byte)((channel << 3) + (channel >> 2));
            channel = color >> 5 & 0x3f;
            chunkDataBuffer[k * 3 + 1] = (byte)((channel << 2) + (channel >> 4));
            channel = color & 0x1f;
            chunkDataBuffer[k * 3 + 2] = (byte)((channel << 3) + (channel >> 2));
        }

        writeChunk(plteChunk, palettes[paletteIndex].length * 3 + 3);
        // one tRNS entry: palette index 0 takes chunkDataBuffer[0], the width's high byte
        writeChunk(trnsChunk, 1);
        // This is the offset of the first pixel from the frame start at framePixelOffset. Both calls in
        // loadFrame pass framePixelOffset, so it is 0 there and the copy routines start at the frame
        // start.
        firstPixelOffset = rowOffset - framePixelOffset;
        // zlib header, then stored deflate blocks and an Adler-32 trailer
        chunkDataBuffer[0] = 120;
        chunkDataBuffer[1] = -38;
        // 0x78 0xDA passes zlib's header check: 0x78DA = 30938 = 31 × 998. Stored blocks need no
        // particular level bits.
        writeChunk(idatChunk, 2);
        // Adler-32 of the uncompressed stream starts at a = 1, b = 0.
        int adlerA = 1;
        int adlerB = 0;
        // The raw stream is one filter byte per row plus the pixels. A 10 × 4 image gives 40 + 4 =
        // 44 bytes.
        int remaining = pngW * pngH + pngH;
        int streamPos = 0;
        do
        {
            int blockLength = remaining;
            // Capping at 4087 keeps the 5-byte block header plus data inside the 4096-byte
            // chunkDataBuffer.
            if(remaining > 4087)
                blockLength = 4087;
            remaining -= blockLength;
            for(int j = 0; j < blockLength; j++)
            {
                int value = 0;
                // The first byte of each row is the PNG filter type, left at 0 (None), and it
                // takes no pixel. streamPos counts across blocks, so one row may be split over two IDAT
                // chunks.
                if(streamPos % (pngW + 1) != 0)
                {
                    value = pngWorkBuffer[rowOffset];
                    rowOffset++;
                }
                streamPos++;
                chunkDataBuffer[j + 5] = (byte)value;
                // Bytes are signed, so each is widened to 0..255 before entering the checksum.
                // Filter bytes are counted too.
                if(value < 0)
                    value += 256;
                adlerA += value;
                adlerB += adlerA;
                // Reducing after every byte keeps both sums below 2 × 65521, far from int
                // overflow.
                adlerA %= 65521;
                adlerB %= 65521;
            }

            // Only the last stored block has BFINAL set. The do-while always emits at least one
            // block, so an image with no rows still gets an empty final block.
            if(remaining == 0)
                chunkDataBuffer[0] = 1;
            else
                chunkDataBuffer[0] = 0;
            // LEN is little-endian and NLEN is its one's complement. For 4087 (0x0FF7) the bytes
            // are F7 0F, then 08 F0.
            chunkDataBuffer[1] = (byte)blockLength;
            chunkDataBuffer[2] = (byte)(blockLength >>> 8);
            chunkDataBuffer[3] = (byte)((char)-1 - blockLength);
            chunkDataBuffer[4] = (byte)((char)-1 - blockLength >>> 8);
            writeChunk(idatChunk, blockLength + 5);
        } while(remaining > 0);
        // The Adler-32 trailer, with b in the high half, goes in its own IDAT chunk after the
        // final block.
        writeIntAt(0, (adlerB << 16) + adlerA);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        // pngLength receives the PNG length. The return value is rowOffset advanced by pngW × pngH.
        pngLength = pngWriteOffset;
        return rowOffset;
    }

    private static Image createImageFromBytes(byte bytes[], int unusedOffset, int length)
    {
        return Image.createImage(bytes, 0, length);
    }

    /**
     * Writes the saved frame from savedFramePixels back into pngWorkBuffer at framePixelOffset, mirrored, at
     * unchanged size. targetIdx indexes the target and savedIdx the saved copy.
     */
    private static void copyFrameMirrored(boolean flipX, boolean flipY)
    {
        frameTransposed = false;
        int dx = 1;
        int dy = 0;
        int targetIdx = framePixelOffset + firstPixelOffset;
        int savedIdx = firstPixelOffset;
        if(flipX)
        {
            dx = -1;
            targetIdx += frameWidth - 1;
            if(!flipY)
                dy = frameWidth << 1;
        }
        if(flipY)
        {
            targetIdx += frameWidth * (frameHeight - 1);
            // Going upward, a row leaves targetIdx at its own start + width, and subtracting 2 ×
            // width reaches the previous row's start. With both flips dy stays 0, since running
            // backwards already lands on the previous row's end.
            if(!flipX)
                dy = -frameWidth << 1;
        }
        for(int r = 0; r < frameHeight; r++)
        {
            for(int c = 0; c < frameWidth; c++)
            {
                pngWorkBuffer[targetIdx] = savedFramePixels[savedIdx];
                targetIdx += dx;
                savedIdx++;
            }
            targetIdx += dy;
        }
    }

    /**
     * Writes the saved frame transposed. The result is frameHeight wide and frameWidth tall, so
     * frameTransposed is set for encodePng. Source pixel (r, c) lands at row c, col r for code 6; row c,
     * col H−1−r for code 1 (90° clockwise); row W−1−c, col r for code 3 (90° counter-clockwise);
     * row W−1−c, col H−1−r for code 7.
     */
    private static void copyFrameTransposed(boolean flipX, boolean flipY)
    {
        frameTransposed = true;
        int dx = frameHeight;
        // dx = H moves down one output row per source column. dy undoes the W steps (W × H) and
        // moves one column right. With W = 3, H = 2, pixel (1, 2) lands at 2 × 2 + 1 = 5, which is
        // row 2, col 1.
        int dy = -frameWidth * frameHeight + 1;
        int targetIdx = framePixelOffset + firstPixelOffset;
        int savedIdx = firstPixelOffset;
        if(flipX && flipY)
        {
            dx = -frameHeight;
            dy = frameWidth * frameHeight - 1;
            targetIdx += frameWidth * frameHeight - 1;
        } 
        else
        if(flipX)
        {
            dx = frameHeight;
            dy = -frameHeight * frameWidth - 1;
            targetIdx += frameHeight - 1;
        } 
        else
        if(flipY)
        {
            dx = -frameHeight;
            dy = frameHeight * frameWidth + 1;
            targetIdx += frameHeight * (frameWidth - 1);
        } else
        {
            dx = frameHeight;
            dy = -frameWidth * frameHeight + 1;
        }
        for(int r = 0; r < frameHeight; r++)
        {
            for(int c = 0; c < frameWidth; c++)
            {
                pngWorkBuffer[targetIdx] = savedFramePixels[savedIdx];
                targetIdx += dx;
                savedIdx++;
            }
            targetIdx += dy;
        }
    }

    // frameTransforms[n] holds the transform of the image stored at n + 1; 0xf ends the list
    private static int findFrameIndex(int frameId, int transform)
    {
        // dataTable[frameId + 66] is the untransformed image, and its copies follow it.
        int idx = dataTable[frameId + 66];
        if(transform == 0)
            return idx;
        int storedTransform;
        do
        {
            // When the transform is absent, the scan stops at the 0xf marker and returns the
            // group's last image.
            if((storedTransform = frameTransforms[idx]) == 0xf)
                return idx;
            idx++;
        } while(storedTransform != transform);
        return idx;
    }

    private static int getFrameHeight(int frameId)
    {
        int idx = findFrameIndex(frameId, 0);
        return frameImages[idx].getHeight();
    }

    private static int getFrameWidth(int frameId)
    {
        int idx = findFrameIndex(frameId, 0);
        return frameImages[idx].getWidth();
    }

    private static void loadSprite(int spriteId)
    {
        // Sprite spriteId owns images from dataTable[spriteId + 56] up to, but not including,
        // dataTable[spriteId + 57].
        int imageIndex = dataTable[spriteId + 56];
        // Palettes are read once from resource "p": an unsigned count, then per palette an
        // unsigned entry count and entries 1 … n−1 as shorts. Entry 0 stays 0. After an exception
        // paletteLoaded stays false and the next call retries.
        if(!paletteLoaded)
            try
            {
                openResource("p", 0L);
                int paletteCount = resourceStream.readByte();
                if(paletteCount < 0)
                    paletteCount += 256;
                palettes = new short[paletteCount][];
                for(int i = 0; i < paletteCount; i++)
                {
                    int entryCount = resourceStream.readByte();
                    if(entryCount < 0)
                        entryCount += 256;
                    palettes[i] = new short[entryCount];
                    for(int j = 1; j < entryCount; j++)
                        palettes[i][j] = resourceStream.readShort();

                }

                paletteLoaded = true;
            }
            catch(Exception _ex) { }
        // A non-null first image counts as the whole sprite being loaded.
        if(frameImages[imageIndex] != null)
            return;
        try
        {
            openResource((new StringBuffer()).append("g").append(spriteId).toString(), 0L);
            while(imageIndex < dataTable[56 + (spriteId + 1)]) 
            { 
                loadingProgress(2, imageIndex); 
                // loadFrame returns the index just past the frame and its transformed copies.
                imageIndex = loadFrame(imageIndex); 
            }
            closeResource();
        }
        catch(Exception _ex) { }
        return;
    }

    /**
     * Nulls the sprite's images so the next loadSprite reads them again.
     */
    private static void unloadSprite(int spriteId)
    {
        for(int imageIndex = dataTable[spriteId + 56]; imageIndex < dataTable[56 + (spriteId + 1)]; imageIndex++)
            frameImages[imageIndex] = null;

    }

    private static int loadFrame(int imageIndex)
    {
        try
        {
            frameWidth = resourceStream.readUnsignedShort();
            frameHeight = resourceStream.readUnsignedShort(); 
            frameFormat = resourceStream.readUnsignedByte();
            int dataLength = ((frameFormat == 255)?frameWidth << 2: frameWidth) * frameHeight;
            // Pixels sit at the tail of pngWorkBuffer, one byte short of its end, so the PNG can
            // grow from offset 0. A 16 × 16 frame gives pixelOffset = 13024 − 256 − 1 = 12767.
            int pixelOffset = 13024 - dataLength - 1;
            readFully(pixelOffset, dataLength, pngWorkBuffer);
            frameTransposed = false;
            framePixelOffset = pixelOffset;
            // encodePng overwrites pngWorkBuffer, so the untransformed pixels are kept in
            // savedFramePixels to rebuild each transformed copy from.
            for(int i = 0; i < dataLength; i++)
                savedFramePixels[i] = pngWorkBuffer[i + pixelOffset];

            encodePng(pixelOffset);
            frameImages[imageIndex] = createImageFromBytes(pngWorkBuffer, 0, pngLength);
            int copyCount;
            // the low nibble counts the transformed copies that follow the frame
            if((copyCount = resourceStream.readByte() & 0xf) > 0)
            {
                int copyTransforms[] = new int[copyCount];
                for(int j = 0; j < copyCount; j++)
                    copyTransforms[j] = resourceStream.readByte();

                for(int k = 0; k < copyCount; k++)
                {
                    int transform = copyTransforms[k];
                    for(int j = 0; j < firstPixelOffset; j++)
                        pngWorkBuffer[j + framePixelOffset] = savedFramePixels[j];

                    // Codes 4, 5 and 2 mirror horizontally, vertically and both ways. Codes 1, 3,
                    // 6 and 7 transpose, matching the size swap in drawFrame.
                    switch(transform)
                    {
                    default:
                        break;

                    case 4: // '\004'
                        copyFrameMirrored(true, false);
                        break;

                    case 2: // '\002'
                        copyFrameMirrored(true, true);
                        break;

                    case 5: // '\005'
                        copyFrameMirrored(false, true);
                        break;

                    case 1: // '\001'
                    copyFrameTransposed(true, false);
                    break;

                    case 3: // '\003'
                    copyFrameTransposed(false, true);
                    break;

                    case 7: // '\007'
                    copyFrameTransposed(true, true);
                    break;

                    case 6: // '\006'
                        copyFrameTransposed(false, false);
                        break;
                    }
                    encodePng(framePixelOffset);
                    frameImages[imageIndex + 1] = createImageFromBytes(pngWorkBuffer, 0, pngLength);
                    // frameTransforms[n] names the transform of image n + 1, which findFrameIndex
                    // relies on.
                    frameTransforms[imageIndex] = copyTransforms[k];
                    imageIndex++;
                }

                // imageIndex now indexes the group's last image, and the marker ends findFrameIndex's scan.
                // A base of 10 with two copies fills images 10–12, sets frameTransforms[10] and [11] to
                // codes and [12] to 0xf, and returns 13.
                frameTransforms[imageIndex] = 0xf;
            }
        }
        catch(Exception _ex) { }
        return imageIndex + 1;
    }

    private static void drawFrame(int frameId, int x, int y, int anchor, int transform)
    {
        int dx = 0;
        int width = getFrameWidth(frameId);
        int height = getFrameHeight(frameId);
        // Transforms 1, 3, 6 and 7 select transposed copies, whose images are height × width, so the
        // base size is swapped before anchoring.
        if(transform == 1 || transform == 3 || transform == 6 || transform == 7)
        {
            dx = width;
            width = height;
            height = dx;
        }
        // anchor uses the Graphics anchor bits HCENTER (1), RIGHT (8), VCENTER (2) and BOTTOM
        // (0x20). The offset is applied here and the image is drawn top-left. A width of 20 with
        // HCENTER at x = 100 draws from x = 90.
        if((anchor & 1) != 0)
            dx = width >> 1;
        else
        if((anchor & 8) != 0)
            dx = width;
        else
            dx = 0;
        x -= dx;
        int dy = 0;
        if((anchor & 2) != 0)
            dy = height >> 1;
        else
        if((anchor & 0x20) != 0)
            dy = height;
        else
            dy = 0;
        y -= dy;
        int imageIndex = findFrameIndex(frameId, transform);
        screenGraphics.drawImage(frameImages[imageIndex], x, y, 0);
    }

    private static void setVolume(int vol) {
        if (player != null) {
            // Maps 0..64 to 0..100, then scales by 160/256: 64 gives 100, then 62; 32 gives 50,
            // then 31. The clamp keeps VolumeControl's 0..100 range.
            int uiVol = vol * 100 >> 6;
            int level = uiVol * 160 >> 8;
            if (level > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    private static void loadSoundGroup(int group) {
        if (!soundInitialized) {
            player = null;
            currentSound = -1;
            soundGroupLoaded = new boolean[2];
            soundData = new byte[11][];
            for (int k = 0; k < 2; k++) {
                soundGroupLoaded[k] = false;
            }
            soundInitialized = true;
        }
        if (soundGroupLoaded[group]) {
            return;
        }
        short first = dataTable[group + 234];
        short count = dataTable[group + 232];
        int offset = valueTable[first + 4];
        try {
            openResource("s", offset);
            for (int i = first; i < first + count; i++) {
                loadingProgress(3, i);
                byte type = soundFormats[i];
                int size = valueTable[i + 106];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                        {
                            short dataIndex = dataTable[i + 236];
                            soundData[dataIndex] = new byte[size];
                            readFully(0, size, soundData[dataIndex]);
                            break;
                        }
                    default:
                        // skip resources that are not sounds
                        for (long remaining = size; remaining > 0L; remaining -= resourceStream.skip(remaining)) {}
                        break;
                }
            }
            soundGroupLoaded[group] = true;
            closeResource();
        } catch (Exception e) {
        }
    }

    private static void unloadSoundGroup(int group) {
        if (!soundInitialized) {
            return;
        }
        int groupIndex = 0;
        if (soundGroupLoaded[groupIndex]) {
            short first = dataTable[groupIndex + 234];
            short count = dataTable[groupIndex + 232];
            if (first <= currentSound && first + count > currentSound) {
                stopSound();
            }
        }
        if (soundGroupLoaded[0]) {
            short first = dataTable[234];
            short count = dataTable[232];
            for (int i = first; i < first + count; i++) {
                byte type = soundFormats[i];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                        soundData[dataTable[i + 236]] = null;
                        break;
                    default:
                        break;
                }
            }
            soundGroupLoaded[0] = false;
        }
    }

    private static void playSound(int index, String contentType, int loops) {
        stopSound();
        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundData[index]), contentType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(appOptions[2]);
            if (loops != 1) {
                if (loops == 0) {
                    loops = -1;
                }
                player.setLoopCount(loops);
            }
            player.start();
        } catch (Exception e) {
        }
    }

    private static void startSound(int sound, int priority, int unused) {
        byte type = soundFormats[sound];
        if (appOptions[0] != 0 && type != 0) {
            // a lower priority sound does not interrupt one that is still playing
            if (priority < soundPriority && (soundLoops <= 0 || smoothedTime < soundStartTime + soundLoops * soundDuration)) {
                return;
            }
            stopSound();
            short dataIndex = dataTable[sound + 236];
            switch (type) {
                case 1:
                    playSound(dataIndex, "audio/midi", 1);
                    break;
                case 3:
                    playSound(dataIndex, "audio/x-wav", 1);
                    break;
                case 4:
                    playSound(dataIndex, "audio/amr", 1);
                    break;
                case 9:
                    playSound(dataIndex, "audio/mpeg", 1);
                    break;
                case 11:
                    {
                        stopSound();
                        try {
                            player = Manager.createPlayer("device://tone");
                            player.realize();
                            ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
                            toneControl.setSequence(soundData[dataIndex]);
                            setVolume(appOptions[2]);
                            player.start();
                        } catch (Exception e) {
                        }
                        break;
                    }
                case 15:
                    playSound(dataIndex, "audio/aac", 1);
                    break;
                case 16:
                    playSound(dataIndex, "audio/mp4", 1);
                    break;
                default:
                    break;
            }
            currentSound = sound;
            soundStartTime = smoothedTime;
            soundPriority = priority;
            soundDuration = valueTable[sound + 55];
            soundLoops = 1;
        }
    }

    private static void stopSound(int sound) {
        if (sound == currentSound) {
            stopSound();
        }
    }

    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        if (currentSound != -1 && soundInitialized) {
            try {
                player.stop();
                player.close();
            } catch (Exception e) {
            }
            player = null;
            currentSound = -1;
        }
    }

    // style: low 7 bits pick the font, 0x200 draws a shadow, 0x400 an outline
    private static void drawText(int style, String text, int x, int y, int anchor) {
        int fontId = style & 0x7f;
        if (cachedFontGraphics != screenGraphics || cachedFontFrame != frameCount || cachedFontId != fontId) {
            cachedFontGraphics = screenGraphics;
            cachedFontFrame = frameCount;
            cachedFontId = fontId;
            screenGraphics.setFont(getFont(fontId));
        }
        int color = screenGraphics.getColor();
        screenGraphics.setColor(textOutlineColor);
        if ((style & 0x200) != 0) {
            screenGraphics.drawString(text, x - 1, y + 1, anchor);
        }
        if ((style & 0x400) != 0) {
            screenGraphics.drawString(text, x - 1, y, anchor);
            screenGraphics.drawString(text, x, y - 1, anchor);
            screenGraphics.drawString(text, x + 1, y, anchor);
            screenGraphics.drawString(text, x, y + 1, anchor);
        }
        screenGraphics.setColor(color);
        screenGraphics.drawString(text, x, y, anchor);
    }

    private static int textWidth(int style, String text) {
        return getFont(style).stringWidth(text);
    }

    private static Font getFont(int style) {
        switch (style & 0x7f) {
            case 0:
                return font;
            case 1:
                return font1;
            case 2:
                return font2;
            case 16:
                return smallFont;
            default:
                return null;
        }
    }

    private static int fontHeight(int style) {
        switch (style & 0x7f) {
            case 0:
                return font.getHeight();
            case 1:
                return font1.getHeight();
            case 2:
                return font2.getHeight();
            case 16:
                return smallFont.getHeight();
            default:
                return -1;
        }
    }

    private static void setClipArea(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    private static void drawHLine(int x1, int y, int x2) {
        if (x2 < x1) {
            int t = x1;
            x1 = x2;
            x2 = t;
        }
        screenGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        int t;
        // sort the vertices by y
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 < y2) {
            t = y3;
            y3 = y2;
            y2 = t;
            t = x3;
            x3 = x2;
            x2 = t;
        }
        if (y2 < y1) {
            t = y2;
            y2 = y1;
            y1 = t;
            t = x2;
            x2 = x1;
            x1 = t;
        }
        if (y3 >= 0 && y1 <= 320) {
            int height12 = y2 - y1;
            int height13 = y3 - y1;
            int height23 = y3 - y2;
            int slope12 = 0;
            int slope13 = 0;
            int slope23 = 0;
            // slopes in 8.8 fixed point
            if (height12 != 0) {
                slope12 = (x2 - x1 << 8) / height12;
            }
            if (height13 != 0) {
                slope13 = (x3 - x1 << 8) / height13;
            }
            if (height23 != 0) {
                slope23 = (x3 - x2 << 8) / height23;
            }
            int offset12 = 0;
            int offset13 = 0;
            for (int y = y1; y < y2; y++) {
                drawHLine(x1 + (offset12 >> 8), y, x1 + (offset13 >> 8));
                offset12 += slope12;
                offset13 += slope13;
            }
            int offset23 = 0;
            for (int y = y2; y < y3; y++) {
                drawHLine(x2 + (offset23 >> 8), y, x1 + (offset13 >> 8));
                offset23 += slope23;
                offset13 += slope13;
            }
        }
    }

    private static void resetTimer() {
        frameCount = 0;
        sampleCount = 0;
        frameDelta = 0;
        playTime = 0;
        timerFlag = false;
        smoothedTime = (int) System.currentTimeMillis() - startTime;
        for (int i = 0; i < 4; i++) {
            frameTimes[i] = 0;
        }
        blinkOn = true;
        lastBlinkTime = 0;
    }

    private static void updateTimer() {
        frameCount++;
        previousTime = smoothedTime;
        realTime = (int) System.currentTimeMillis() - startTime;
        int elapsed = realTime - previousTime;
        for (int i = 0; i < 3; i++) {
            frameTimes[i] = frameTimes[i + 1];
        }
        frameTimes[3] = realTime;
        if (sampleCount < 4) {
            sampleCount++;
        }
        if (sampleCount > 1) {
            averageFrameTime = (realTime - frameTimes[4 - sampleCount]) / (sampleCount - 1);
        } else {
            averageFrameTime = 0;
        }
        // advance by the average frame time, then move a quarter of the way towards the real time
        frameDelta = smoothedTime;
        smoothedTime += averageFrameTime;
        smoothedTime += realTime - smoothedTime >> 2;
        frameDelta = smoothedTime - frameDelta;
        if (elapsed < -1000 || elapsed > 1000) {
            frameDelta = 10;
        }
        if (frameDelta < 0) {
            frameDelta = 0;
        }
        if (inGame) {
            playTime += frameDelta;
        }
        if (smoothedTime - lastBlinkTime > 300) {
            blinkOn = !blinkOn;
            lastBlinkTime = smoothedTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", appOptions);
    }

    private static void loadingProgress(int stage, int value) {
        if (!resourcesLoaded) {
            return;
        }
        updateTimer();
        waitForPaint();
        screenChanged = true;
    }

    public final void hideNotify() {
        introTimer = 34200;
        introLogoShowing = false;
        queuedSound = -1;
        // Only the intro is left this way; before it starts, the key would answer the sound question
        if (inStartupSequence && introInitialized && !confirmPending) {
            instance.keyPressed(dataTable[28] - 10);
        }
        screenChanged = true;
        stopSound();
        if (inGame && !textPromptOpen) {
            openInGameMenu();
        }
    }

    public final void showNotify() {
        resetKeys();
        screenChanged = true;
        needRepaint = true;
        // Only the intro is left this way; before it starts, the key would answer the sound question
        if (inStartupSequence && introInitialized && !confirmPending) {
            instance.keyPressed(dataTable[28] - 10);
        }
    }

    private static boolean pointerInRightSoftKey() {
        if (pointerY > 319 - fontHeight(0) && pointerX > SCREEN_CENTER_X + (fontHeight(0) << 1)) {
            return true;
        }
        return false;
    }

    private static byte[] readRecord(String name) {
        RecordStore recordStore = null;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore(name, false);
            data = recordStore.getRecord(1);
        } catch (Exception e) {
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return data;
    }

    private static boolean writeRecord(String name, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;
        try {
            recordStore = RecordStore.openRecordStore(name, true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            byte[] bytes = byteArrayOutputStream.toByteArray();
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(bytes, 0, bytes.length);
            } else {
                recordStore.setRecord(1, bytes, 0, bytes.length);
            }
        } catch (Exception e) {
            success = false;
        }
        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception e) {
        }
        return success;
    }

    private static void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void closeResource() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception e) {
            }
            resourceStream = null;
        }
    }

    private static void openResource(String name, long offset) {
        try {
            loadingProgress(4, (int) offset);
            closeResource();
            DataInputStream dataInputStream = new DataInputStream(instance.getClass()
                    .getResourceAsStream(new StringBuffer("/").append(name).toString()));
            while (offset > 0L) {
                offset -= dataInputStream.skip(offset);
            }
            resourceStream = dataInputStream;
        } catch (Exception e) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) throws IOException {
        while (length > 0) {
            int read = resourceStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    private static byte[] loadBytes(int file, int offset, int length, byte[] unused) {
        byte[] bytes = new byte[length];
        try {
            openResource(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, length, bytes);
            closeResource();
        } catch (IOException e) {
        }
        return bytes;
    }

    private static int[] loadInts(int file, int offset, int length, int[] unused) {
        int[] values = new int[length >> 2];
        byte[] bytes = loadBytes(0, offset, length, null);
        for (int i = 0; i < length; i += 4) {
            values[i >> 2] = ((bytes[i] & 0xff) << 24) + ((bytes[i + 1] & 0xff) << 16) + ((bytes[i + 2] & 0xff) << 8)
                    + (bytes[i + 3] & 0xff);
        }
        return values;
    }

    private static short[] loadShorts(int file, int offset, int length, short[] unused) {
        short[] values = new short[length >> 1];
        byte[] bytes = loadBytes(0, offset, length, null);
        for (int i = 0; i < length; i += 2) {
            values[i >> 1] = (short) (((bytes[i] & 0xff) << 8) + (bytes[i + 1] & 0xff));
        }
        return values;
    }

    private static void vibrate(int duration) {
        if (appOptions[1] != 0) {
            MainMidlet.display.vibrate(duration);
        }
    }

    private static void unloadTexts(int group) {
        for (int i = dataTable[group + 51]; i < dataTable[51 + (group + 1)]; i++) {
            labels[i] = null;
        }
    }

    private static void loadTexts(int group) {
        if (labels[dataTable[group + 51]] != null) {
            return;
        }
        try {
            openResource("l", valueTable[group]);
            for (int i = dataTable[group + 51]; i < dataTable[51 + (group + 1)]; i++) {
                labels[i] = resourceStream.readUTF();
            }
            closeResource();
        } catch (Exception e) {
        }
    }

    // replaces the first "%n" in the text
    private static String replaceParam(String text, String value, int number) {
        String marker = new StringBuffer("%").append(number).toString();
        int index = text.indexOf(marker);
        if (index == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, index)).append(value)
                .append(text.substring(index + marker.length(), text.length())).toString();
    }

    private static String replaceParams(String text, String[] values) {
        for (int i = 0; i < values.length; i++) {
            text = replaceParam(text, values[i], i + 1);
        }
        return text;
    }

    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        dragDistance = pressY - y;
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerEvent = true;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH && pointerY >= 0 && pointerY < 320) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEvent = true;
        pointerDragging = false;
        dragDistance = 0;
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH && pointerY >= 0 && pointerY < 320) {
            keyReleased(47);
        }
    }

    private static void resetKeys() {
        keyQueueSize = 0;
        for (int i = 0; i < 75; i++) {
            keyHeld[i] = false;
        }
        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    // key codes are queued offset by 10 so that negative codes fit the tables
    public final void keyPressed(int key) {
        if (key + 10 >= 75 || key < -10) {
            return;
        }
        keyEvent = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        key += 10;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = true;
        keyQueueSize++;
    }

    public final void keyReleased(int key) {
        if (key + 10 >= 75 || key < -10) {
            return;
        }
        keyEvent = true;
        if (keyQueueSize >= 19) {
            resetKeys();
        }
        key += 10;
        keyQueue[keyQueueSize] = key;
        keyQueuePressed[keyQueueSize] = false;
        keyQueueSize++;
    }

    /**
     * Handles the queued key presses and releases.
     */
    private static void processKeys() {
        // pointerEvent is consumed here, so pointerEventThisPass stays true for exactly one pass
        // after each request.
        if (pointerEvent) {
            pointerEvent = false;
            pointerEventThisPass = true;
        } else {
            pointerEventThisPass = false;
        }

        // Entries are handled in queue order. A release is acted on only while the key is still
        // marked held, so a release without a matching press is ignored.
        for (int k = 0; k < keyQueueSize; k++) {
            int key = keyQueue[k];
            if (keyQueuePressed[k]) { // key pressed
                keyHeld[key] = true;
                if (!inGame) {
                    if (!leaveMenu) {
                        if (confirmPending) {
                            if (codeMatches(key, 262172)) {
                                runMenuAction(14, 1);
                            }
                            if (codeMatches(key, 262176)) {
                                runMenuAction(15, 1);
                            }
                            if (codeMatches(key, 131096)) {
                                // The page index is kept within 0..textPageCount - 1 by the
                                // clamps on both directions.
                                if ((confirmTextPage = confirmTextPage + -1) < 0) {
                                    confirmTextPage = 0;
                                }
                            }
                            if (codeMatches(key, 131098)) {
                                if ((confirmTextPage = confirmTextPage + 1) >= textPageCount - 1) {
                                    confirmTextPage = textPageCount - 1;
                                }
                            }
                        } else {
                            if (inStartupSequence) {
                                if (introInitialized) {
                                    boolean stayInIntro;
                                    // Confirm works in steps. With introLogoShowing set, it restarts
                                    // sound 5 and resets the timer. Before the timer reaches
                                    // 23000, it only jumps the timer there. Only when the timer is
                                    // already at 23000 or more does a confirm leave the intro.
                                    if (codeMatches(key, 262172) || codeMatches(key, 57)) {
                                        if (introLogoShowing) {
                                            stopSound();
                                            startSound(5, 128, 1);
                                            queuedSound = 5;
                                            introTimer = 0;
                                            introLogoShowing = false;
                                            stayInIntro = true;
                                        } else if (introTimer >= 23000) {
                                            stayInIntro = false;
                                        } else {
                                            // skip ahead to the end of the timer
                                            introTimer = 23000;
                                            stayInIntro = true;
                                        }
                                    } else {
                                        stayInIntro = true;
                                    }
                                    if (!stayInIntro) {
                                        // Intro resources are released before showMenu, and input
                                        // is reset after the menu is built.
                                        inStartupSequence = false;
                                        unloadSprite(0);
                                        unloadTexts(1);
                                        unloadSoundGroup(0);
                                        showMenu();
                                        resetKeys();
                                    }
                                }
                            } else {
                                switch (menuType) {
                                case 0: { // list menu
                                    int step = 0;
                                    if (codeMatches(key, 131096)) {
                                        step = -1;
                                    }
                                    if (codeMatches(key, 131098)) {
                                        step = 1;
                                    }
                                    // step until an entry whose flag is zero is reached
                                    while (step != 0) {
                                        blinkOn = true;
                                        lastBlinkTime = smoothedTime;
                                        selectedItem = selectedItem + step;
                                        if (selectedItem < 0) {
                                            selectedItem = itemCount - 1;
                                        }
                                        if (selectedItem >= itemCount) {
                                            selectedItem = 0;
                                        }
                                        // Each action owns four table entries starting at 430, and
                                        // the third is read as a skip flag; action 3, for example,
                                        // reads dataTable[444]. The step repeats, wrapping at
                                        // both ends, until a flag of 0 is found, so at least one
                                        // item must have a zero flag or this loop never ends.
                                        int itemState = dataTable[(((visibleItems[selectedItem]) << 2) + 2) + 430];
                                        if (itemState == 0) {
                                            step = 0;
                                        }
                                    }
                                    int action = visibleItems[selectedItem];
                                    if (!codeMatches(key, 262172)
                                            && !codeMatches(key, 131117)
                                            && !codeMatches(key, 131119)) {
                                        // Leaving the switch with break still runs the shared
                                        // back-key check after it.
                                        break;
                                    }
                                    // keyAction is 1 for code 262172, 2 for 131117 and 3 for 131119;
                                    // 262172 wins when a key matches more than one list.
                                    int keyAction = 1;
                                    if (!codeMatches(key, 262172)) {
                                        if (codeMatches(key, 131117)) {
                                            keyAction = 2;
                                        } else if (codeMatches(key, 131119)) {
                                            keyAction = 3;
                                        }
                                    }
                                    runMenuAction(action, keyAction);
                                    break;
                                }
                                case 1: {
                                    boolean pagedView = false;
                                    int menuId = menuIdStack[menuDepth];
                                    // Menu 6 is a paged view: down and up scroll only
                                    // while boxFirstRow is inside 0..textScrollMax, and the case
                                    // ends with continue, skipping the shared back-key check. Any
                                    // other menu moves lineOffset and clamps it to
                                    // 0..textScrollMax.
                                    if (menuId == 6) {
                                        pagedView = true;
                                        int pageMenuId = menuIdStack[menuDepth];
                                        if (codeMatches(key, 131098)) {
                                            if (boxFirstRow < textScrollMax) {
                                                scrollBoxByRow(2);
                                            }
                                        } else if (codeMatches(key, 131096)) {
                                            if (boxFirstRow > 0) {
                                                scrollBoxByRow(4);
                                            }
                                        } else if (codeMatches(key, 262176)) {
                                            popMenu();
                                        } else if (codeMatches(key, 262172)) {
                                            if (pageMenuId == 6) {
                                                openMoreGames();
                                            } else {
                                                destroyMidlet();
                                            }
                                        }
                                    }
                                    if (!pagedView) {
                                        if (codeMatches(key, 131098)) {
                                            lineOffset++;
                                        }
                                        if (codeMatches(key, 131096)) {
                                            lineOffset--;
                                        }
                                        if (lineOffset > textScrollMax) {
                                            lineOffset = textScrollMax;
                                        }
                                        if (lineOffset < 0) {
                                            lineOffset = 0;
                                        }
                                        break;
                                    }
                                    continue;
                                }
                                // Rows run from -2 (the row that saves) through -1 (the name
                                // count) to 0..selectedPlayerCount - 1 (the names), and up and down
                                // wrap across that whole range. Every path ends in continue, so
                                // the shared back-key check after the switch is never reached
                                // here, and nothing happens unless playersPageMode is 1.
                                case 3: // players page
                                    if (playersPageMode == 1) {
                                        if (codeMatches(key, 262176)) {
                                            runMenuAction(13, 1);
                                            continue;
                                        }
                                        if (codeMatches(key, 131096)) {
                                            if (--playersPageCursor < -2) {
                                                playersPageCursor = selectedPlayerCount - 1;
                                            }
                                            blinkOn = true;
                                            continue;
                                        }
                                        if (codeMatches(key, 131098)) {
                                            if (++playersPageCursor == selectedPlayerCount) {
                                                playersPageCursor = -2;
                                            }
                                            blinkOn = true;
                                            continue;
                                        }
                                        if (playersPageCursor == -1) {
                                            if (codeMatches(key, 131119)) {
                                                // The count cycles within 1..maxPlayerCount: 131119
                                                // lowers it, and 131117 or confirm raises it.
                                                if (--selectedPlayerCount == 0) {
                                                    selectedPlayerCount = maxPlayerCount;
                                                }
                                                blinkOn = true;
                                                continue;
                                            }
                                            if (!codeMatches(key, 131117)) {
                                                if (!codeMatches(key, 262172)) {
                                                    continue;
                                                }
                                            }
                                            if (++selectedPlayerCount > maxPlayerCount) {
                                                selectedPlayerCount = 1;
                                            }
                                            blinkOn = true;
                                            continue;
                                        }
                                        if (codeMatches(key, 262172)) {
                                            if (playersPageCursor == -2) {
                                                try {
                                                    // The record holds one byte with the count, then one
                                                    // UTF string per name. An empty name is stored as
                                                    // labels[32] plus its 1-based number, so the third
                                                    // becomes labels[32] followed by "3". Any exception
                                                    // is swallowed, and runMenuAction still runs.
                                                    byteBuffer = new ByteArrayOutputStream();
                                                    dataOut = new DataOutputStream(byteBuffer);
                                                    dataOut.writeByte(selectedPlayerCount);
                                                    for (int i = 0; i < selectedPlayerCount; i++) {
                                                        String name = playerNames[i];
                                                        if (name.equals("")) {
                                                            name = new StringBuffer()
                                                                    .append(labels[32]).append(i + 1)
                                                                    .toString();
                                                        }
                                                        dataOut.writeUTF(name);
                                                    }
                                                    byte recordBytes[] = byteBuffer.toByteArray();
                                                    byteBuffer = null;
                                                    dataOut = null;
                                                    writeRecord("mrgdefnames", recordBytes);
                                                } catch (Exception e) {
                                                }
                                                runMenuAction(visibleItems[0], 1);
                                                continue;
                                            }
                                            // A name that still starts with the default prefix
                                            // labels[32] is cleared so the prompt opens empty.
                                            // The prompt keeps at most 8 characters.
                                            if (playersPageCursor >= 0) {
                                                // change name
                                                if (playerNames[playersPageCursor].startsWith(
                                                        labels[32])) {
                                                    playerNames[playersPageCursor] = "";
                                                }
                                                playerNames[playersPageCursor] = promptText(
                                                        labels[45], playerNames[playersPageCursor],
                                                        labels[73], 8);
                                            }
                                        }
                                    }
                                    continue;
                                default:
                                    break;
                                }
                                // With menuDepth 0, back dispatches 11 when gameStarted is set
                                // and 5 otherwise; any other menuDepth dispatches 13.
                                if (codeMatches(key, 262176)) {
                                    if (menuDepth == 0) {
                                        if (gameStarted) {
                                            runMenuAction(11, 1);
                                        } else {
                                            runMenuAction(5, 1);
                                        }
                                    } else {
                                        runMenuAction(13, 1);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    processInput(key);
                }
            } else if (keyHeld[key]) { // key released
                keyHeld[key] = false;
                if (!inGame) {
                    // A release of key 57 is handled as a tap. Near the bottom edge, when
                    // pointerY is above 319 minus a font height, the x position against 120
                    // plus or minus a font height picks key 62 or 63, and the tap areas are
                    // checked afterwards unless menuType is 2. Elsewhere only the first matching
                    // tap area fires.
                    if (codeMatches(key, 57)) {
                        if (pointerY > 319 - fontHeight(0) && (!handlePointerTap() || confirmPending)) {
                            if (pointerX < SCREEN_CENTER_X - fontHeight(0)) {
                                instance.keyPressed(62);
                            } else if (pointerX > SCREEN_CENTER_X + fontHeight(0)) {
                                instance.keyPressed(63);
                            }
                            if (menuType != 2) {
                                if (isTapOn(1)) {
                                    instance.keyPressed(61);
                                }
                                if (isTapOn(0)) {
                                    instance.keyPressed(60);
                                }
                                if (isTapOn(2)) {
                                    instance.keyPressed(58);
                                }
                                if (isTapOn(3)) {
                                    instance.keyPressed(59);
                                }
                            }
                        } else if (isTapOn(1)) {
                            instance.keyPressed(61);
                        } else if (isTapOn(0)) {
                            instance.keyPressed(60);
                        } else if (!confirmPending && (menuType == 0 || menuType == 3) && handlePointerTap()) {
                            // dataTable[28] is the first entry of the list checked for code
                            // 262172. The continue skips the menuType 4 check below.
                            instance.keyPressed(dataTable[28] - 10);
                            continue;
                        }
                        if (menuType == 4) {
                            instance.keyPressed(dataTable[28] - 10);
                        }
                    }
                } else {
                    handleDragInput(key);
                }
            }
        }
        keyQueueSize = 0;
    }

    // A code of 65536 or more packs a count in its high half and an offset
    // into dataTable in its low half; the listed key indices are checked.
    private static boolean isAnyKeyDown(int code) {
        // A code of 65536 or more is a count shifted left 16 plus a table offset. For example,
        // 262172 is 4 << 16 plus 28, so the four indices dataTable[28] to [31] are checked,
        // and 131096 is 2 << 16 plus 24, so the two indices from [24] are checked. Table entries
        // of 75 or more are skipped because keyHeld has 75 slots.
        if (code >= 65536) {
            for (int k = 0; k < (code >> 16); k++) {
                int keyIndex = (int) (dataTable[(code & 65535) + k]);
                if (keyIndex < 75) {
                    if (keyHeld[keyIndex]) {
                        return true;
                    }
                }
            }
            return false;
        } else if (code < 75) {
            return keyHeld[code];
        }
        return false;
    }

    // Same encoding as isAnyKeyDown: either a single key or a packed list of keys.
    private static boolean codeMatches(int keyIndex, int code) {
        // A code below 65536 matches only that exact key index. A packed code matches any of its
        // listed entries, so one key can satisfy several codes.
        if (!(code >= 65536)) {
            boolean matches = false;
            if (keyIndex == code) {
                matches = true;
            }
            return matches;
        }
        for (int k = 0; k < code >> 16; k++) {
            if (dataTable[(code & 65535) + k] == keyIndex) {
                return true;
            }
        }
        return false;
    }

    /**
     * Fully repaint the screen
     * 
     * @see #paint
     */
    private void requestRepaint() {
        // paintFinished is cleared before repainting and is set again only at the end of a full
        // paint, which is what waitForPaint polls for.
        paintFinished = false;
        fullRepaintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * Draws the busy indicator, the title, or the current screen.
     * 
     * @see #requestRepaint
     */
    public final void paint(Graphics g) {
        cachedFontId = -1;
        // Repaints not requested through requestRepaint return here without drawing and leave
        // paintFinished unchanged. cachedFontId is still reset on every call, including these.
        if (!fullRepaintRequested) {
            return;
        }
        fullRepaintRequested = false;
        screenGraphics = g;
        if (showBusyScreen) {
            if (hideControls) {
                String loadingStr = labels[19];
                // Appends one to three dots, cycling with each busy repaint.
                for (int n = 0; n < 1 + busyRepaintCount % 3; n++) {
                    loadingStr = new StringBuffer().append(loadingStr).append('.').toString();
                }
                busyRepaintCount++;
                // The box is sized for three dots so its width stays fixed as the dots cycle;
                // busyBoxWidth is a quarter wider, so 80 becomes 100.
                final int width = textWidth(0, new StringBuffer().append(labels[19]).append("...").toString());
                int busyBoxWidth = width + (width >> 2);
                final int fontHeight = font.getHeight();
                int y = 160 - (fontHeight >> 1) - fontHeight;
                // A black copy shifted one pixel left and two down is drawn first as a shadow, and
                // the box is two font lines tall.
                screenGraphics.setColor(0);
                screenGraphics.fillRect(SCREEN_CENTER_X - (busyBoxWidth >> 1) - 1, y + 2, busyBoxWidth, fontHeight << 1);
                screenGraphics.setColor(789);
                screenGraphics.fillRect(SCREEN_CENTER_X - (busyBoxWidth >> 1), y, busyBoxWidth, fontHeight << 1);
                screenGraphics.setColor(51151);
                screenGraphics.drawRect(SCREEN_CENTER_X - (busyBoxWidth >> 1), y, busyBoxWidth, fontHeight << 1);
                drawText(0, loadingStr, SCREEN_CENTER_X - (textWidth(0,
                        new StringBuffer().append(labels[19]).append("...").toString()) >> 1), 160, 36);
                // hideControls lasts for one paint; later busy paints draw the tunnel instead.
                hideControls = false;
            } else {
                drawBusyTunnel();
            }
        } else if (!inGame) {
            drawMenu();
        } else {
            renderFrame();
        }
        paintFinished = true;
    }

    // Shows the busy screen and waits until it has been painted.
    private static void waitForPaint() {
        // If a requested paint has not finished yet, this returns at once without waiting.
        if (!paintFinished) {
            return;
        }
        needRepaint = false;
        showBusyScreen = true;
        instance.requestRepaint();
        // Yields rather than sleeps until paint sets paintFinished.
        do {
            try {
                Thread.yield();
            } catch (Exception err) {
            }
        } while (!paintFinished);
        showBusyScreen = false;
        screenChanged = true;
    }

    /**
     * Opens a text-input screen and blocks until its command is triggered.
     */
    private static String promptText(String title, String initialText, String okLabel, int unusedMaxLength) {
        textPromptOpen = true;
        // Holds at most 8 characters, and constraint 0 accepts any text. Command type 4 is OK.
        TextBox textBox = new TextBox(title, initialText, 8, 0);
        promptOkCommand = new Command(okLabel, 4, 0);
        textBox.addCommand(promptOkCommand);
        textBox.setCommandListener(instance);
        MainMidlet.display.setCurrent(textBox);
        try {
            // Blocks the calling thread until promptOkCommand is notified.
            synchronized (promptOkCommand) {
                promptOkCommand.wait();
            }
        } catch (InterruptedException e) {
            // On interrupt, returns an empty string without switching the display back or
            // resetting input.
            textPromptOpen = false;
            return "";
        }
        MainMidlet.display.setCurrent(instance);
        promptOkCommand = null;
        textPromptOpen = false;
        resetKeys();
        return textBox.getString();
    }

    private static boolean openPlatformUrl(String url) {
        try {
            // platformRequest returning true means the MIDlet must exit before the request is
            // served, so it is destroyed here. The method returns true whenever no exception is
            // thrown.
            if (midlet.platformRequest(url)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public final void run() {
        resourcesLoaded = false;
        loadedScoreTable = -1;
        paintFinished = true;
        try {
            openResource("i", 0L);
            // The header is read in this fixed order: 51 bytes, then 574 shorts, then 157 ints. An
            // IOException part way through leaves the rest of the tables unread.
            soundFormats = new byte[51];
            readFully(0, 51, soundFormats);
            dataTable = new short[574];
            for (int i = 0; i < 574; i++) {
                dataTable[i] = resourceStream.readShort();
            }
            valueTable = new int[157];
            for (int i = 0; i < 157; i++) {
                valueTable[i] = resourceStream.readInt();
            }
            closeResource();
        } catch (IOException e) {}
        if (!resourcesLoaded) {
            startTime = (int) System.currentTimeMillis();
            smoothedTime = 0;
            realTime = 0;
            previousTime = 0;
            resetKeys();
            appOptions = readRecord("ropt");
            // Only a record of exactly 5 bytes is kept. Anything else falls back to defaults, with
            // index 2 starting at 0.
            if ((appOptions == null) || (appOptions.length != (5 + 0)))
            {
                appOptions = new byte[5];
                for (int i = 0; i < appOptions.length; i++) {
                    appOptions[i] = 0;
                }
                appOptions[0] = 1;
                appOptions[1] = 1;
                appOptions[2] = 0;
            }
            // Index 0 is the sound toggle. It always starts off, whatever was saved.
            appOptions[0] = 0;

            // The saved volume is kept in savedVolume and zeroed here. It is only put back when
            // menu item 9 runs.
            savedVolume = appOptions[2];
            appOptions[2] = 0;
            inStartupSequence = true;
            pendingMenu = -1;
            introInitialized = false;
            menuInitialized = false;
            menuParam = -1;
            returnMenu = -1;
            cursorY = -1;
            confirmPending = false;
            selectedPlayerCount = 1;
            tableWidth = 384;
            tableHeight = 345;
            areaWidth = 128;
            areaHeight = 115;
            gameScoreTable = 0;
            menuFirstShownTime = -1;
            currentArea = -1;
            speedFactor = 256;
            shakeDirection = 0;
            tiltMeter = -1;
            shakeTimeRemaining = -1;
            tilted = false;
            clockMs = 1;

            // Cosine table in 1/32768 units, built with cos(n + 1) = 2 cos(1) cos(n) - cos(n - 1)
            cosineTable = new short[360];
            // Seeds are cos 0° and cos 1° scaled by 2^30; the multiplier is 2·cos 1° in the same
            // scale. Every product stays under 2^61, so it fits in a long.
            long prev = 1073741824L;
            long cur = 1073578287L;
            cosineTable[0] = 32767;
            cosineTable[1] = 32763;
            for (int i = 2; i < 90; i++) {
                long next = (cur * 2147156574L >> 30) - prev;
                // Shifting by 15 converts 2^30 units to 1/32768 units; for example, index 60 comes
                // out near 16383.
                cosineTable[i] = (short) (next >> 15);
                prev = cur;
                cur = next;
            }
            cosineTable[90] = 0;
            // Fills 91..179 with cos(90+i) = -cos(90-i).
            for (int i = 89; i > 0; i--) {
                cosineTable[i + 90] = (short) -cosineTable[90 - i];
            }
            cosineTable[180] = -32768;
            // Fills 181..359 with cos(180+i) = cos(180-i), so indices cover 0..359 degrees.
            for (int i = 179; i > 0; i--) {
                cosineTable[i + 180] = cosineTable[180 - i];
            }
            loadWireframeModels();
            for (int i = 0; i < 7; i++) {
                bandColors[i] = 0;
            }

            loadSprite(0);
            loadSprite(2);
            byte[] data = loadBytes(0, 3229, 18272, null);
            loadMap(data);
            spriteIds = loadBytes(0, 548, 19, null);
            areaOrigins = loadShorts(0, 567, 20, null);
            unitGroups = loadBytes(0, 62, 14, null);
            partTable = loadShorts(0, 699, 2530, null);
            unitTable = loadInts(0, 76, 472, null);
            animationPatterns = loadInts(0, 587, 112, null);
            slideTable = loadBytes(0, 21501, 16, null);
            playerScores = new int[8];
            continueRecordBytes = new byte[372];
            ballTimers = new int[10];
            bodyFlags = new byte[10];
            ballReleaseSounds = new int[10];
            candidates = new int[96];
            entityData = new int[60];
            intersectionPoint = new int[2];
            partAnimations = new int[64];
            // Sprites named from index 10 of spriteIds onward are loaded here as well.
            for (int i = 10; i < spriteIds.length; i++) {
                loadSprite(spriteIds[i]);
            }
            nodeEnabled = new boolean[nodeCount];
            unitStates = new byte[12];
            partStates = new byte[251];
            unitFacing = new byte[12];
            // unitGroups[0] and unitGroups[1] count the kind-0 and kind-1 ids, which follow from
            // index 2 in that order.
            for (int i = 2; i < 2 + unitGroups[0]; i++) {
                unitFacing[unitGroups[i]] = 0;
            }
            for (int i = 2 + unitGroups[0]; i < 2 + unitGroups[0] + unitGroups[1]; i++) {
                unitFacing[unitGroups[i]] = 1;
            }
            // Start positions to 24.8 fixed point, centred in their cell
            for (int i = 0; i < 12; i++) {
                // Each unit record is 9 ints starting at index 10. For example, cell 3 becomes
                // 3<<8 + 0x80 = 896.
                unitTable[10 + i * 9] = (unitTable[10 + i * 9] << 8) + 0x80;
                unitTable[10 + i * 9 + 1] = (unitTable[10 + i * 9 + 1] << 8) + 0x80;
            }
            unitRegions = loadInts(0, 25769, 720, null);
            if (appOptions[4] > 0) {
                dataTable[520] = 0;
            }
            loadSoundGroup(1);
            enemyData = new int[90];
            enemyPath = loadShorts(0, 26645, 156, null);
            ringSlotTimers = new short[20];
            blinkTimer = 400;
            runnerData = new int[192];
            runnerPath = loadShorts(0, 26489, 156, null);
            shotPositions = new int[64];
            debrisData = new int[64];
            textBoxTimeLeft = 0;
            loadTexts(3);
            areaProgress = new int[5];
            effectCount = 0;
            sparkRecords = new int[192];
            scorePopupRecords = new int[24];
            particleRecords = new int[384];
            backgroundDecorations = loadShorts(0, 26801, 112, null);
            loadTexts(0);
            resourcesLoaded = true;
        }

        gameStarted = false;
        inGame = false;
        showBusyScreen = false;
        needRepaint = false;
        screenChanged = true;
        hideControls = false;
        showMenu();
        resetTimer();

        while (gameThread != null) {
            updateTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                int delta;
                // Frame time is clamped to 1..100 ms, so a long stall cannot advance the game by
                // more than 100 ms at once.
                if ((delta = frameDelta) < 1) {
                    delta = 1;
                }
                if (delta > 100) {
                    delta = 100;
                }
                // speedFactor is in 1/256 units: 256 is normal speed and 384 runs 1.5× faster. For
                // example, 40 ms at 384 gives 60.
                int timeDelta = delta * speedFactor >> 8;
                scaledPlayTime += timeDelta;
                if (gameState == 2) {
                    updateGameLogic(timeDelta);
                    if (!gamePaused) {
                        for (int i = 0; i < ballsInPlay; i++) {
                            // Timers above 400 only count down. The sound plays on the single
                            // frame the timer crosses to 400 or below, because the next frame
                            // takes the other branch.
                            if (ballTimers[i] > 400) {
                                // With flag 0x02 the timer uses the raw frameDelta, which is
                                // neither clamped nor speed-scaled.
                                if ((bodyFlags[i] & 0x02) != 0) {
                                    ballTimers[i] -= frameDelta;
                                } else {
                                    ballTimers[i] -= timeDelta;
                                }

                                if (ballTimers[i] <= 400 && ballReleaseSounds[i] >= 0) {
                                    startSound(ballReleaseSounds[i], 128, 1);
                                }
                            } else {
                                if (ballTimers[i] >= 0) {
                                    if ((bodyFlags[i] & 0x02) != 0) {
                                        ballTimers[i] -= frameDelta;
                                    } else {
                                        ballTimers[i] -= timeDelta;
                                    }
                                }
                                int countBefore = ballsInPlay;
                                moveBody(i, timeDelta);
                                // When moveBody lowers ballsInPlay, index i is processed
                                // again; the loop bound is read afresh on each pass.
                                if (ballsInPlay < countBefore) {
                                    i--;
                                }
                            }
                        }

                        for (int i = 0; i < 12; i++) {
                            if (unitStates[i] == 2) {
                                updateUnitState(i);
                            }
                        }
                    } else if ((pauseTimeLeft -= timeDelta) <= 0) {
                        gamePaused = false;
                    }
                    updateCamera(timeDelta);

                    if (turnOver) {
                        turnOver = false;
                        if (!tilted) {
                            writeSlot();
                        }
                        // The current player's score is stored before the turn moves on, and
                        // reloaded for the new player below.
                        playerScores[currentPlayer] = currentScore;
                        boolean firstRound;
                        // The post-decrement means a positive extraTurns keeps the same player.
                        // Otherwise play passes on, and wrapping past the last player uses up one
                        // round.
                        if (extraTurns-- <= 0) {
                            if (++currentPlayer >= playerCount) {
                                currentPlayer = 0;
                                ballsLeft--;
                            }
                            extraTurns = 0;
                            boolean stillFirst = false;
                            // ballsLeft starts at 3 in item 17, so this is true only while the
                            // first round is still going.
                            if (ballsLeft == 3) {
                                stillFirst = true;
                            }
                            firstRound = stillFirst;
                            extraBallTurn = false;
                        } else {
                            firstRound = false;
                            extraBallTurn = true;
                        }

                        // After the last round every player's score is recorded, the saved
                        // continue game is removed, and play goes to state 5.
                        if (ballsLeft <= 0) {
                            for (int i = 0; i < playerCount; i++) {
                                insertHighScore(gameScoreTable, playerNames[i], playerScores[i], 0, 0, null);
                            }
                            deleteRecord("flicontinue");
                            dataTable[432] = 2;
                            dataTable[432] = 2;
                            gameState = 5;
                            showScoreboard();
                        } else {
                            resetLevel();
                            saveOrLoadSlot(firstRound);
                            saveContinueRecord();
                            currentScore = playerScores[currentPlayer];
                            showInfoScreen();
                        }
                    }

                    updatePartAnimations(timeDelta);
                    if (shakeTimeRemaining >= 0) {
                        // The +1 makes both countdowns drop by at least 1 per frame. For example,
                        // timeDelta 40 takes 2 off the shake and 3 off the tilt meter. Once a value is
                        // below 0 it stays put.
                        shakeTimeRemaining -= (timeDelta >> 5) + 1;
                    }
                    if (tiltMeter >= 0) {
                        tiltMeter -= (timeDelta >> 4) + 1;
                    }
                }
                needRepaint = true;
                if (exitToMenu) {
                    if (gameThread == null) {
                        return;
                    }
                    resetKeys();
                    gameStarted = false;
                    inGame = false;
                    screenChanged = true;
                    needRepaint = false;
                    showMenu();
                    resetTimer();
                }
            } else {
                int stayInMenu;
                // While the sound prompt is up, the intro is set up once and any queued sound
                // replaces the current one.
                if (inStartupSequence) {
                    if (!confirmPending) {
                        if (!introInitialized) {
                            startIntro();
                            introInitialized = true;
                        }
                        if (queuedSound >= 0) {
                            stopSound();
                            startSound(queuedSound, 128, 1);
                            queuedSound = -1;
                        }
                    }
                    needRepaint = true;
                    stayInMenu = 1;
                } else if (!leaveMenu) {
                    if (pointerEventThisPass) {
                        handlePointerTap();
                    }
                    updateScrollPosition();
                    // Moves the window so that scrollTop <= selectedItem < scrollTop +
                    // visibleRows.
                    while (scrollTop > selectedItem) {
                        scrollTop--;
                    }
                    while ((scrollTop + visibleRows) <= selectedItem) {
                        scrollTop++;
                    }
                    updateCursor();
                    needRepaint = true;
                    stayInMenu = 1;
                } else {
                    stayInMenu = 0;
                }
                if (stayInMenu == 0) {
                    if (gameThread == null) {
                        return;
                    }
                    needRepaint = false;
                    screenChanged = true;
                    inGame = true;
                    if (!gameStarted) {
                        unloadSprite(1);
                        unloadTexts(2);
                        confirmText = null;
                        resetKeys();
                        gameStarted = true;
                        initGame();
                    } else if (messageText != null) {
                        wrapText(messageFont, messageText, messageWidth, messageHeight, false);
                    }
                    resetTimer();
                }
            }

            if (gameThread == null) {
                return;
            }

            if (needRepaint) {
                instance.requestRepaint();
                // Wait until the frame has been painted while the canvas is shown
                do {
                    keyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception e) {
                    }
                } while (!paintFinished || keyEvent);
                needRepaint = false;
                continue;
            }
            if (gameThread == null) {
                return;
            }
            try {
                Thread.yield();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Clearing gameThread makes run() return at its next check; these checks come after input,
     * after each update branch and before waiting.
     */
    public static void stopGame() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void destroyMidlet() {
        midlet.destroyApp(false);
    }

    private static void openInGameMenu() {
        stopSound();
        inGame = false;
        screenChanged = true;
        showMenu();
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == promptOkCommand) {
            // notifyAll must be called while holding the monitor of promptOkCommand; it wakes any
            // thread waiting on it.
            synchronized (promptOkCommand) {
                promptOkCommand.notifyAll();
            }
        }
    }

    /**
     * Sound prompt first. Once a game has started, return to the in-game page: returnMenu if set,
     * else page 2. Otherwise show the main menu.
     */
    private static void showMenu() {
        if (inStartupSequence) {
            loadSprite(0);
            loadTexts(1);
            loadSoundGroup(0);
            appOptions[0] = 0;
            askConfirmationIfNeeded(9);
            return;
        }
        leaveMenu = false;
        menuDepth = -1;
        if (gameStarted) {
            if (returnMenu != -1) {
                pushMenu(returnMenu);
                returnMenu = -1;
            } else {
                pushMenu(2);
            }

            stopSound();
            return;
        }

        loadSprite(1);
        loadTexts(2);
        if (!menuInitialized) {
            try {
                String appProperty;
                // With the property missing or empty, or if the lookup throws, dataTable[496] is
                // set to 2.
                if ((appProperty = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    dataTable[496] = 2;
                }
            } catch (Exception e) {
                dataTable[496] = 2;
            }

            // Insert item 16 into the main menu list at the position of the entry after item 3
            int offset = indexOfItem(0, 3);
            short listBase = dataTable[406];
            short followingItem = dataTable[287 + (listBase + 4 + offset)];
            int newItem = 16;
            int index = indexOfItem(0, followingItem);
            short base = dataTable[0 + 406];
            // The list length sits at base+2 and entries start at base+3. Entries from index
            // onward shift up one slot and the one at position count-1 is overwritten; the length
            // is left unchanged.
            for (int j = dataTable[287 + (base + 2)] - 1; j > index; j--) {
                dataTable[287 + (base + j + 3)] = dataTable[287 + (base + j + 2)];
            }
            dataTable[287 + (base + index + 3)] = (short) newItem;

            if (!menuInitialized) {
                unloadSprite(0);
                menuFirstShownTime = smoothedTime;
                loadContinueRecord();
                menuInitialized = true;
            }
        }

        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean handlePointerTap() {
        int x = pointerX;
        int y = pointerY;
        // Taps count only inside the view area: x 0..239, y from 86 down to 20 px plus one line
        // above 319.
        if (x >= 0 && x < SCREEN_WIDTH && y >= 86 && y < 319 - fontHeight(0) - 20) {
            if (menuType == 3 && playersPageMode != 2) {
                if (y >= 86 && y < 86 + playersPageRows * fontHeight(0)) {
                    int idx;
                    if ((idx = (y - 86) / fontHeight(0) + playersPageScroll) >= selectedPlayerCount) {
                        return false;
                    }
                    playersPageCursor = idx;
                    return true;
                }
                return false;
            }
            int lineHeight = fontHeight(0);
            int contentHeightPx;
            // A short list is drawn centred in the view area
            if ((contentHeightPx = itemCount * lineHeight) < 319 - fontHeight(0) - 20 - 86) {
                y -= (319 - fontHeight(0) - 20 - 86 >> 1) - (contentHeightPx >> 1);
            }
            int index;
            if ((index = (y - 86) / lineHeight + scrollTop) >= scrollTop && index < visibleRows + scrollTop && index < itemCount && y - 86 > 0
                    && dataTable[430 + ((visibleItems[index] << 2) + 2)] == 0) {
                selectedItem = index;
                // Menu items are 4 shorts at 430+4·index: type, option, third field, text id. Type
                // 5 is a slider.
                if (dataTable[430 + (visibleItems[index] << 2)] == 5 && visibleItems[index] == 8) {
                    // Tapping the volume row sets the level from the slider position
                    if (isAnyKeyDown(57)) {
                        int labelWidth;
                        // barX is where the 60 px bar starts, with label plus bar centred on
                        // 120.
                        int barX = SCREEN_CENTER_X - ((labelWidth = textWidth(0, labels[dataTable[430 + ((visibleItems[index] << 2) + 3)]] + " : ")) + 60 >> 1) + labelWidth;

                        byte oldValue;
                        int newValue = oldValue = appOptions[2];
                        if (pointerX >= barX - labelWidth && pointerX < barX) {
                            newValue = 0;
                        } else if (pointerX >= barX && pointerX < barX + 60) {
                            int step;
                            // The bar maps to steps 1..8, stored as 8..64. For example, 30 px in
                            // gives (240/60)+1 = 5, so 40. A tap on the label sets 0.
                            newValue = (step = (pointerX - barX << 3) / 60 + 1) << 3;
                        }
                        if (newValue != oldValue) {
                            appOptions[2] = (byte) newValue;
                            changeSetting(0, 0);
                        }
                    }
                    // Returns false so the tap changes the level without also activating the row.
                    return false;
                }
                return true;
            }
            return false;
        }
        return false;
    }

    private static void updateScrollPosition() {
        if (!pointerDragging) {
            // With no drag in progress, the drag start follows the current offset.
            scrollBase = lineOffset;
            return;
        }

        // Only type-1 menus scroll by drag, in whole rows counted from scrollBase. Clamping to
        // 0..textScrollMax also moves the base, so dragging back responds at once.
        if (menuType == 1) {
            int newOffset = dragDistance / fontHeight(0);
            if ((lineOffset = scrollBase + newOffset) < 0) {
                lineOffset = 0;
                scrollBase = 0;
            }

            if (lineOffset > textScrollMax) {
                lineOffset = textScrollMax;
                scrollBase = textScrollMax;
            }
        }
    }

    // Items flagged for confirmation ask first; returns true once the action may run
    private static boolean askConfirmationIfNeeded(int index) {
        short confirmFlag = dataTable[430 + ((index << 2) + 1)];
        if (!confirmPending && confirmFlag == 1) {
            confirmPending = true;
            confirmItem = index;
            confirmText = replaceParam(labels[4], labels[dataTable[430 + ((index << 2) + 3)]], 1);
            wrapText(0, confirmText, 210, 319 - fontHeight(0) - 20 - 86, false);
            confirmTextPage = 0;
            return false;
        }
        return true;
    }

    private static void runMenuAction(int index, int key) {
        short itemType = dataTable[430 + (index << 2)];
        short option = dataTable[430 + ((index << 2) + 1)];

        if (key == 1 && index == 16) {
            openMoreGames();
        }

        if (itemType == 1 && key == 1) {
            // Type 1 opens the page given by option.
            pushMenu(option);
        }

        if (itemType == 4 && key == 1) {
            // Type 4 flips a 0/1 option. Turning index 0 off stops sound, and turning index 1 on
            // vibrates as feedback.
            appOptions[option] = (byte) (1 - appOptions[option]);
            saveOptions();
            if (option == 0) stopSound();
            if (option == 1 && appOptions[1] != 0) vibrate(300);
        }

        if (itemType == 5) {
            // Key 1 sets the slider by 100, keys 2 and 3 step it by +1 and -1. A zero sound level
            // stops playback.
            if (key == 1) changeSetting(option, 100);
            if (key == 2) changeSetting(option, 1);
            if (key == 3) changeSetting(option, -1);
            if (option == 0 && appOptions[option] == 0) stopSound();
            saveOptions();
        }

        boolean mayRun;

        if (itemType == 2 && key == 1) {
            mayRun = askConfirmationIfNeeded(index);
            if (mayRun) {
                switch (index) {
                    case 11: leaveMenu = true; break;
                    case 5: destroyMidlet(); break;
                    case 13: popMenu(); break;
                    case 14:
                        // The stored item runs while confirmPending is still true, so its own
                        // askConfirmationIfNeeded returns true instead of asking again.
                        runMenuAction(confirmItem, 1);
                        confirmPending = false;
                        break;
                    case 15: confirmPending = false; break;
                    case 7:
                        // initScores may change loadedScoreTable, so it is saved and put back.
                        int savedTable = loadedScoreTable;
                        for (int i = 0; i < 2; i++) {
                            initScores(i);
                        }
                        loadedScoreTable = savedTable;
                        break;
                    case 9:
                        // Restores the volume saved at startup, with 64 when it was 0, and turns
                        // sound on.
                        appOptions[2] = savedVolume;
                        if (appOptions[2] == 0) appOptions[2] = 64;
                        appOptions[0] = 1;
                        setVolume(appOptions[2]);
                        break;
                }
            }
        }

        if (itemType == 3 && key == 1) {
            mayRun = askConfirmationIfNeeded(index);
            if (mayRun) {
                switch (index) {
                    case 12: leaveMenu = true; exitToMenu = true; break;
                    case 11:
                        // Leaving for the game from state 2 marks the game as paused. For gamePhase
                        // 0 the state also moves to 4.
                        if (gameState == 2) {
                            previousState = gameState;
                            topBarDirty = true;
                            if (gamePhase == 0) {
                                gameState = 4;
                            }
                        }
                        leaveMenu = true;
                        break;
                    case 0: continueGame = true; currentScore = playerScores[currentPlayer]; leaveMenu = true; break;
                    // New game: playerCount comes from selectedPlayerCount, play starts at player 0 with 3
                    // rounds, and all 8 scores are cleared.
                    case 17: continueGame = false; playerCount = selectedPlayerCount; currentPlayer = 0; ballsLeft = 3; extraTurns = 0; for (int i = 0; i < 8; i++) { playerScores[i] = 0; } leaveMenu = true; break;
                    case 21:
                        // Item 21 runs at normal speed and item 22 at 1.5×; both then
                        // start a new game through item 17.
                        gameScoreTable = 0;
                        speedFactor = 256;
                        runMenuAction(17, 1);
                        break;
                    case 22:
                        gameScoreTable = 1;
                        speedFactor = 384;
                        runMenuAction(17, 1);
                        break;
                }
            }
        }
    }

    // Builds the item list of the menu on top of the stack
    private static void setupMenu() {
        int menuId = menuIdStack[menuDepth];
        short offset = dataTable[menuId + 406];
        menuType = dataTable[offset + 287];
        menuParam = dataTable[287 + (offset + 1)];
        itemCount = 0;
        scrollTop = 0;
        int rowHeight = fontHeight(0);
        // Counts the rows that fit between the list top at y 86 and 20 px above the soft-key row.
        // Example: font height 16 gives (319-16-20-86)/16 = 12.
        visibleRows = (319 - fontHeight(0) - 20 - 86) / rowHeight;
        // Clamps scrollTop so that selectedItem stays inside the visible window.
        while (scrollTop > selectedItem) {
            scrollTop--;
        }
        while (scrollTop + visibleRows <= selectedItem) {
            scrollTop++;
        }
        if (menuType == 0) {
            int firstEnabled = -1;
            for (int i = 3; i < dataTable[287 + (offset + 2)] + 3; i++) {
                short item;
                // Items with state 2 are hidden. State 0 is selectable, and state 1 is shown grey.
                if ((item = dataTable[287 + (offset + i)]) != -1 && dataTable[430 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && dataTable[430 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection is not selectable, the cursor moves to the first
            // selectable item. If there is none, the selection is kept.
            if (dataTable[430 + ((visibleItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = dataTable[287 + (offset + 2)];
            short textId = dataTable[287 + (offset + 3)];
            switch (source) {
                case 1:
                    text = labels[textId];
                    // Menu 3 gets labels[37] appended after a blank line.
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(labels[37]).toString();
                    }
                    break;
                case 2:
                    // Numeric text exists only for ids below 256; other ids leave the text empty.
                    if (textId < 256) {
                        text = formatHighScoreText(textId);
                    }
                    break;
                default:
                    break;
            }
            wrapText(0, text, 210, 319 - fontHeight(0) - 20 - 86, false);
            lineOffset = 0;
            // A text page counts as a single item.
            itemCount++;
        } else if (menuType == 3) {
            maxPlayerCount = dataTable[287 + (offset + 2)];
            visibleItems[itemCount] = dataTable[287 + (offset + 4)];
            if (playerNames == null) {
                playerNames = new String[8];
            }
            // Cursor -2 is the title row, -1 is the slot count row, and 0 onward are the slot
            // names.
            playersPageCursor = -2;
            playersPageMode = 1;
            playersPageScroll = -2;
            playersPageRows = (319 - fontHeight(0) - 20 - 86) / fontHeight(0);
            loadBytes(0, 0, 51, null);
            loadBytes(0, 51, 11, null);
            byte storedCount = 0;
            byte[] data;
            // The record holds a count byte followed by that many UTF names. Slots without a
            // stored name get labels[32] followed by the 1-based slot number.
            if ((data = readRecord("mrgdefnames")) != null) {
                try {
                    byteIn = new ByteArrayInputStream(data);
                    storedCount = (dataIn = new DataInputStream(byteIn)).readByte();
                    for (int i = 0; i < storedCount; i++) {
                        playerNames[i] = dataIn.readUTF();
                    }
                    byteIn = null;
                    dataIn = null;
                } catch (Exception e) {}
            }
            for (int i = storedCount; i < 8; i++) {
                playerNames[i] = new StringBuffer().append(labels[32]).append(i + 1).toString();
            }
        }
        updateCursor();
    }

    private static void pushMenu(int menuId) {
        // menuDepth is -1 for an empty stack, which has no selection to save. The stacks hold five
        // levels.
        if (menuDepth >= 0) {
            selectionStack[menuDepth] = selectedItem;
        }
        menuDepth++;
        menuIdStack[menuDepth] = menuId;
        selectedItem = 0;
        setupMenu();
    }

    private static void popMenu() {
        menuDepth--;
        // Restores the selection the parent menu had when the child was pushed.
        selectedItem = selectionStack[menuDepth];
        setupMenu();
    }

    private static int indexOfItem(int menuId, int item) {
        short offset = dataTable[menuId + 406];
        // Returns the raw position in the menu's list, counting -1 entries, not the visible row.
        for (int i = 0; i < dataTable[287 + (offset + 2)]; i++) {
            if (dataTable[287 + (offset + 3 + i)] == item) {
                return i;
            }
        }
        return -1;
    }

    // Area: 0 = left arrow, 1 = right arrow of the selected item, 2 = scroll up, 3 = scroll down
    private static boolean isTapOn(int area) {
        int tapLeft = 0;
        int tapRight = 0;
        int tapUp = 0;
        int tapDown = 0;
        // Arrow taps apply only to volume (kind 5) and kind 6 items, and only above the soft-key
        // row.
        if (menuParam != -1) {
            int item = visibleItems[selectedItem];
            short kind = dataTable[430 + (item << 2)];
            if (pointerY <= 319 - fontHeight(0) && (kind == 5 || kind == 6)) {
                int labelWidth = textWidth(0,
                        new StringBuffer().append(labels[dataTable[430 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
                        .toString());
                int extraWidth = 1;
                if (kind == 5) {
                    extraWidth = 60;
                }
                // This is half the width of the label plus the bar (60 px for kind 5, 1 px for
                // kind 6) plus a 5 px margin. drawMenu uses the same width to place the arrows.
                int halfWidth = labelWidth + extraWidth + 2 + 3 >> 1;
                int x = pointerX;
                // A left-arrow tap lies within (fontHeight+1)/2 px left of the label. The second
                // test also covers an arrow pinned to the screen edge.
                if ((x < SCREEN_CENTER_X - halfWidth || x < fontHeight(0) + 1 >> 1) && x >= SCREEN_CENTER_X - halfWidth - (fontHeight(0) + 1 >> 1)) {
                    tapLeft = 1;
                }
                if ((x > halfWidth + SCREEN_CENTER_X || x > SCREEN_WIDTH - (fontHeight(0) + 1 >> 1)) && x <= halfWidth + SCREEN_CENTER_X + (fontHeight(0) + 1 >> 1)) {
                    tapRight = 1;
                }
            }
        }
        // Scroll arrows sit in the soft-key row, within fontHeight/2 of the centre. The upper half
        // means up and the lower half means down. A tap exactly on the midline is neither.
        if (pointerY > 319 - fontHeight(0) && pointerX > SCREEN_CENTER_X - (fontHeight(0) >> 1) && pointerX < SCREEN_CENTER_X + (fontHeight(0) >> 1)) {
            if (pointerY < 319 - fontHeight(0) + (fontHeight(0) >> 1)) {
                tapUp = 1;
            }
            if (pointerY > 319 - fontHeight(0) + (fontHeight(0) >> 1)) {
                tapDown = 1;
            }
        }
        if (area == 0 && tapLeft != 0) {
            return true;
        }
        if (area == 1 && tapRight != 0) {
            return true;
        }
        if (area == 2 && tapUp != 0) {
            return true;
        }
        if (area == 3 && tapDown != 0) {
            return true;
        }
        return false;
    }

    private static void openMoreGames() {
        // The application exits only when openPlatformUrl returns true.
        if (openPlatformUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            destroyMidlet();
        }
    }

    private static void updateCursor() {
        if (menuType == 0) {
            int rowHeight = fontHeight(0);
            // Adds the same half of the spare height that drawMenu uses to centre a short list.
            cursorY = 86 + (selectedItem - scrollTop) * rowHeight;
            int listHeight;
            if ((listHeight = itemCount * rowHeight) < 319 - fontHeight(0) - 20 - 86) {
                cursorY += 319 - fontHeight(0) - 20 - 86 - listHeight >> 1;
            }
        } else if (menuType == 3) {
            while (playersPageScroll > playersPageCursor) {
                playersPageScroll--;
            }
            while (playersPageScroll + playersPageRows <= playersPageCursor) {
                playersPageScroll++;
            }
            cursorY = 86 + (playersPageCursor - playersPageScroll) * fontHeight(0);
        } else {
            cursorY = -1;
        }
        // The text view has no cursor.
        if (confirmPending) {
            cursorY = -1;
        }
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (hideControls) {
            return;
        }
        // Arrow size is half the soft-key row height, rounded up. Example: font height 16 gives
        // size 8 and a centre at y 312.
        int size = 320 - (319 - fontHeight(0)) >> 1;
        int centerY = 320 - size;
        screenGraphics.setColor(0);
        if (up) {
            fillTriangle(SCREEN_CENTER_X - size, centerY - 1, SCREEN_CENTER_X, centerY - size - 1, size + SCREEN_CENTER_X, centerY - 1);
        }
        if (down) {
            fillTriangle(SCREEN_CENTER_X - size, centerY + 1, SCREEN_CENTER_X, centerY + size + 1, size + SCREEN_CENTER_X, centerY + 1);
        }
        // The coloured triangles are drawn 1 px up and to the right of the black ones, which act
        // as a shadow.
        centerY--;
        boolean upTapped = isTapOn(2);
        boolean downTapped = isTapOn(3);
        if (upTapped) {
            screenGraphics.setColor(16777215);
        } else {
            screenGraphics.setColor(52422);
        }
        if (up) {
            fillTriangle(121 - size, centerY - 1, 121, centerY - size - 1, size + 121, centerY - 1);
        }
        if (downTapped) {
            screenGraphics.setColor(16777215);
        } else {
            screenGraphics.setColor(52422);
        }
        if (down) {
            fillTriangle(121 - size, centerY + 1, 121, centerY + size + 1, size + 121, centerY + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (hideControls) {
            return;
        }
        textOutlineColor = 0;
        int leftTapped = 0;
        int rightTapped = 0;
        // A tap counts for the left or right soft key only outside a band of fontHeight either
        // side of the centre. That band is left to the scroll arrows.
        if (pointerY > 319 - fontHeight(0) && pointerY < 320) {
            if (pointerX < SCREEN_CENTER_X - fontHeight(0)) {
                leftTapped = 1;
            } else if (pointerX > SCREEN_CENTER_X + fontHeight(0)) {
                rightTapped = 1;
            }
        }
        screenGraphics.setColor(37774);
        if (leftTapped != 0) {
            screenGraphics.setColor(16777215);
        }
        if (leftText != -1) {
            drawText(0, labels[leftText], 3, 319 - fontHeight(0), 20);
        }
        screenGraphics.setColor(37774);
        if (rightTapped != 0) {
            screenGraphics.setColor(16777215);
        }
        if (rightText != -1) {
            drawText(0, labels[rightText], 237, 319 - fontHeight(0), 24);
        }
    }

    private static void drawMenu() {
        setClipArea(0, 0, SCREEN_WIDTH, 320);
        if (confirmPending) {
            drawBackdrop();
            int textHeight = textRowCount * fontHeight(0);
            int y = 86;
            // Text shorter than the content area is centred vertically.
            if (textHeight < 319 - fontHeight(0) - 20 - 86) {
                y = 86 + (319 - fontHeight(0) - 20 - 86 >> 1) - (textHeight >> 1);
            }
            screenGraphics.setColor(37774);
            drawRows(0, 15, y, confirmTextPage * textRowsPerPage);
            boolean up = false;
            if (confirmTextPage > 0) {
                up = true;
            }
            boolean down = false;
            if (confirmTextPage < textPageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (inStartupSequence) {
            drawIntroScene();
            drawSoftKeys(34, -1);
            return;
        }
        drawBackdrop();
        int y = 86;
        int leftText = -1;
        boolean up = false;
        boolean down = false;
        int rightText;
        // Right soft key is 6 in submenus, 9 at top level during a game, and 8 otherwise.
        if (menuDepth > 0) {
            rightText = 6;
        } else if (gameStarted) {
            rightText = 9;
        } else {
            rightText = 8;
        }
        switch (menuType) {
            case 0:
                {
                    int listHeight;
                    if ((listHeight = itemCount * fontHeight(0)) < 319 - fontHeight(0) - 20 - 86) {
                        y = 86 + (319 - fontHeight(0) - 20 - 86 >> 1) - (listHeight >> 1);
                    }
                    for (int row = scrollTop; row < itemCount && row - scrollTop < visibleRows; row++) {
                        int itemOffset = visibleItems[row] << 2;
                        short kind = dataTable[itemOffset + 430];
                        short value = dataTable[430 + (itemOffset + 1)];
                        short state = dataTable[430 + (itemOffset + 2)];
                        short textId = dataTable[430 + (itemOffset + 3)];
                        String label = labels[textId];
                        int color = 51151;
                        if (kind == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (appOptions[value] == 1) {
                                label = new StringBuffer().append(prefix).append(labels[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(labels[11]).toString();
                            }
                        }
                        int textX = SCREEN_CENTER_X;
                        if (kind == 5) {
                            label = new StringBuffer().append(label).append(" : ").toString();
                            int labelWidth;
                            int barX;
                            // The label and the 60 px bar are centred together on x 120. barX
                            // starts right after the label, and textX is the label's centre
                            // because the label is drawn centred. Example: label width 80 gives
                            // barX 130 and textX 90.
                            textX = (barX = SCREEN_CENTER_X - ((labelWidth = textWidth(0, label)) + 60 >> 1) + labelWidth) - (labelWidth >> 1);
                            if (value == 0) {
                                drawVolumeBar(barX, y, 60, fontHeight(0), appOptions[2]);
                            } else {
                                drawVolumeBar(barX, y, 60, fontHeight(0), appOptions[value]);
                            }
                        }
                        if (state == 1) {
                            color = 6710886;
                        } else if (row == selectedItem) {
                            if (blinkOn) {
                                color = 16777215;
                            }
                            if (kind == 4) {
                                leftText = 7;
                            } else if (kind == 5) {
                                if (value == 0) {
                                    int isOn = 0;
                                    if (appOptions[2] != 0) {
                                        isOn = 1;
                                    }
                                    leftText = isOn + 10;
                                } else {
                                    int isOn = 0;
                                    if (appOptions[value] != 0) {
                                        isOn = 1;
                                    }
                                    leftText = isOn + 10;
                                }
                            } else {
                                leftText = 5;
                            }
                        }
                        textOutlineColor = 0;
                        screenGraphics.setColor(color);
                        drawText(0, label, textX, y, 17);
                        if ((kind == 5 || kind == 6) && row == selectedItem) {
                            int labelWidth = textWidth(0,
                                    new StringBuffer().append(labels[dataTable[430 + ((itemOffset >> 2 << 2) + 3)]])
                                    .append(kind == 5 ? " : " : "").toString());
                            int extraWidth = 1;
                            if (kind == 5) {
                                extraWidth = 60;
                            }
                            int totalWidth = labelWidth + extraWidth + 2 + 3;
                            if (!hideControls) {
                                int arrowY = y + (fontHeight(0) >> 1);
                                int arrowHalf = fontHeight(0) >> 1;
                                int halfWidth = totalWidth >> 1;
                                int leftX = SCREEN_CENTER_X - halfWidth;
                                int rightX = halfWidth + SCREEN_CENTER_X;
                                // The arrow width is forced to an odd number.
                                int arrowWidth = (arrowHalf & 1) != 0 ? arrowHalf : arrowHalf + 1;
                                int clamped = 0;
                                // Arrows that would leave the 240 px screen are pinned to its edge
                                // and then drawn only on blink frames.
                                if (leftX - arrowWidth < 0) {
                                    leftX = arrowWidth;
                                    clamped = 1;
                                }
                                if (rightX + arrowWidth >= SCREEN_WIDTH) {
                                    rightX = SCREEN_WIDTH - arrowWidth;
                                    clamped = 1;
                                }
                                if (clamped == 0 || blinkOn) {
                                    screenGraphics.setColor(isTapOn(0) ? 16777215 : 52422);
                                    fillTriangle(leftX - 1, arrowY - arrowHalf, leftX - arrowWidth, arrowY, leftX - 1, arrowY + arrowHalf);
                                    screenGraphics.setColor(isTapOn(1) ? 16777215 : 52422);
                                    fillTriangle(rightX + 1, arrowY - arrowHalf, rightX + arrowWidth, arrowY, rightX + 1, arrowY + arrowHalf);
                                }
                            }
                        }
                        y += fontHeight(0);
                    }
                    if (scrollTop > 0) {
                        up = true;
                    }
                    // The down arrow shows while rows remain below the window.
                    if (scrollTop < itemCount - visibleRows) {
                        down = true;
                    }
                    drawScrollArrows(up, down);
                    drawSoftKeys(leftText, rightText);
                    return;
                }
            case 1:
                screenGraphics.setColor(51151);
                drawRows(0, 15, 86, lineOffset);
                if (lineOffset > 0) {
                    up = true;
                }
                if (lineOffset < textScrollMax) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightText);
                break;
            case 3:
                {
                    int rowY = 86;
                    int slot = playersPageScroll;
                    // When scrolled to the top, the title and count rows take the first lines, and
                    // the slot index advances past them.
                    if (playersPageScroll == -2) {
                        if (blinkOn && playersPageCursor == -2) {
                            screenGraphics.setColor(16777215);
                        } else {
                            screenGraphics.setColor(51151);
                        }
                        drawText(0, labels[dataTable[430 + ((visibleItems[0] << 2) + 3)]], SCREEN_CENTER_X, 86, 17);
                        rowY = 86 + fontHeight(0);
                        slot++;
                    }
                    if (playersPageScroll <= -1) {
                        if (blinkOn && playersPageCursor == -1) {
                            screenGraphics.setColor(16777215);
                        } else {
                            screenGraphics.setColor(51151);
                        }
                        drawText(0, replaceParam(labels[44], new StringBuffer().append(selectedPlayerCount).toString(), 1), SCREEN_CENTER_X, rowY, 17);
                        rowY += fontHeight(0);
                        slot++;
                    }
                    if (slot < 0) {
                        slot = 0;
                    }
                    int lastSlot = playersPageScroll + playersPageRows;
                    // Slot rows stop at maxPlayerCount, at the end of the scroll window, or at the
                    // bottom of the content area.
                    for (; slot < maxPlayerCount && slot < lastSlot && rowY < 319 - fontHeight(0) - 20; rowY += fontHeight(0), slot++) {
                        String name = slot < selectedPlayerCount ? playerNames[slot] : null;
                        // While editing (mode 2), the selected name gets a '_' cursor. Otherwise
                        // empty slots show dashes.
                        if (playersPageMode == 2 && slot == playersPageCursor) {
                            name = new StringBuffer().append(name).append('_').toString();
                        } else if (name == null) {
                            name = "--------";
                        }
                        // The selected slot is highlighted on blink frames, and steadily while
                        // editing.
                        if (!blinkOn && playersPageMode != 2 || playersPageCursor != slot) {
                            screenGraphics.setColor(51151);
                        } else {
                            screenGraphics.setColor(16777215);
                        }
                        drawText(0, name, SCREEN_CENTER_X, rowY, 17);
                    }
                    int leftKey = 73;
                    if (playersPageMode == 1) {
                        leftKey = playersPageCursor == -2 ? 5 : 7;
                    }
                    int rightKey = playersPageMode == 1 ? 6 : 74;
                    drawScrollArrows(true, true);
                    drawSoftKeys(leftKey, rightKey);
                    return;
                }
            default:
                break;
        }
    }

    // Volume steps by 8 in the range 0..64; a delta of 100 toggles between off and full
    private static void changeSetting(int setting, int delta) {
        // Only setting 0 is handled; any other setting is ignored.
        if (setting == 0) {
            if (delta == 100) {
                if (appOptions[2] > 0) {
                    appOptions[2] = 0;
                } else {
                    appOptions[2] = 64;
                }
            } else if (delta > 0) {
                // Stepping wraps: 64 + 8 goes to 0, and 0 - 8 goes to 64. The byte never exceeds
                // 72, so it cannot overflow.
                if ((appOptions[2] += 8) > 64) {
                    appOptions[2] = 0;
                }
            } else if (delta < 0 && (appOptions[2] -= 8) < 0) {
                appOptions[2] = 64;
            }
            // appOptions[0] mirrors whether the volume is nonzero.
            if (appOptions[2] == 0) {
                appOptions[0] = 0;
            } else {
                appOptions[0] = 1;
            }
            setVolume(appOptions[2]);
            return;
        }
    }

    private static void drawVolumeBar(int x, int y, int width, int height, int level) {
        // Step is width / 8 in 8.8 fixed point, and step >> 8 is the pixel pitch of each bar.
        // Example: width 60 gives 1920, a pitch of 7, and bars 6 px wide with a 1 px gap.
        int step = (width << 8) / 8;
        for (int i = 0; i < 8; i++) {
            // level << 3 >> 6 is level / 8, so 0..8 bars are lit over the 0..64 volume range.
            // Level 32 lights four.
            if (level << 3 >> 6 > i) {
                screenGraphics.setColor(-1);
            } else {
                screenGraphics.setColor(-12303292);
            }
            int barHeight;
            // Bar heights rise as (i+1)/9 of the inner height, at least 1 px, all bottom aligned.
            // Example: height 16 gives 1, 3, 4, 6, 7, 9, 10, 12.
            if ((barHeight = (i + 1) * (height - 2) / 9) <= 0) {
                barHeight = 1;
            }
            screenGraphics.fillRect(x + i * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
        }
    }

    // The table holds 10 entries in five blocks: score, rank, save count, time, flag; names in two blocks
    private static int insertHighScore(int table, String name, int score, int unusedA, int unusedB, String unusedText) {
        // Reloads only when another table was last loaded or nothing has been loaded yet.
        if (loadedScoreTable != table || scoreData == null) {
            loadScores(table);
        }
        int entry = -1;
        for (int rank = 0; rank < 10; rank++) {
            // The comparison is strict, so a new score equal to an existing one is placed below
            // it.
            if (score > scoreData[rank]) {
                // Shifts entries from rank 8 down to the insertion rank, last first, across all
                // five int blocks and both name blocks. The old tenth entry is overwritten and
                // lost.
                for (int k = 8; k >= rank; k--) {
                    for (int block = 0; block < 5; block++) {
                        scoreData[k + 1 + block * 10] = scoreData[k + block * 10];
                    }
                    for (int block = 0; block < 2; block++) {
                        scoreNames[k + 1 + block * 10] = scoreNames[k + block * 10];
                    }
                }
                scoreData[rank] = score;
                scoreData[rank + 10] = rank;
                scoreData[rank + 20] = 0;
                // Stores seconds, not milliseconds, so the value fits an int.
                scoreData[rank + 30] = (int) (System.currentTimeMillis() / 1000L);
                scoreData[rank + 40] = 0;
                scoreNames[rank] = name;
                scoreNames[rank + 10] = "";
                entry = rank;
                break;
            }
        }
        // A score not above any of the ten entries leaves the table unsaved and returns -1.
        // Otherwise the 0-based rank is returned.
        if (entry < 0) {
            return -1;
        }
        int position = 1;
        int lastScore = -1;
        // Recomputes 1-based positions. An entry shares the previous position only when its score
        // equals the last one and its flag in block 40 is nonzero. New entries get flag 0, so they
        // always take their own position. Example: scores 90, 90 with the second flag set give
        // positions 1, 1; with the flag clear they give 1, 2.
        for (int i = 0; i < 10; i++) {
            if (scoreData[i] == lastScore && scoreData[i + 40] != 0) {
                scoreData[i + 10] = position;
            } else {
                scoreData[i + 10] = i + 1;
                position = i + 1;
                lastScore = scoreData[i];
            }
        }
        saveScores();
        return entry;
    }

    private static boolean loadScores(int table) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = table;
        byte[] data;
        // Each table has its own record, named "420" followed by the table number.
        if ((data = readRecord(new StringBuffer("420").append(loadedScoreTable).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                // Reads must follow the order saveScores writes: 50 ints, then 20 UTF names.
                for (int i = 0; i < scoreData.length; i++) {
                    scoreData[i] = dataIn.readInt();
                }
                for (int i = 0; i < scoreNames.length; i++) {
                    scoreNames[i] = dataIn.readUTF();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
            return true;
        }
        // With no stored record, the table is filled by initScores and false is returned.
        initScores(table);
        return false;
    }

    private static boolean saveScores() {
        // A negative loadedScoreTable means no table has been loaded, so nothing is written.
        if (loadedScoreTable < 0) {
            return false;
        }
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            for (int i = 0; i < scoreData.length; i++) {
                dataOut.writeInt(scoreData[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }
            byte[] data = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(loadedScoreTable).toString(), data);
        } catch (Exception e) {}
        return false;
    }

    /**
     * Resets the shared table to ten entries. scoreData 0..9 hold scores from 2000000 down to
     * 10000, 10..19 ranks 1..10, 20..29 -1, 30..39 the time in seconds and 40..49 zero.
     * scoreNames 10..19 are empty.
     */
    private static void initScores(int gameType) {
        if (scoreData == null) {
            scoreData = new int[50];
            scoreNames = new String[20];
        }
        loadedScoreTable = gameType;
        int defaultScore;
        for(int i = 0; i < 10; ++i) {
            scoreData[i + 10] = i + 1;
            if (i < 2) {
                defaultScore = 2000000 - i * 1000000;
            } else if (i < 7) {
                defaultScore = 700000 - i * 100000;
            } else if (i < 9) {
                defaultScore = 225000 - i * 25000;
            } else {
                defaultScore = 10000;
            }
            scoreData[i] = defaultScore;
            scoreData[i + 20] = -1;
            scoreNames[i] = "Mr.G";
            scoreData[i + 40] = 0;
            scoreData[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            scoreNames[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Reloads when another game's table is held. wrapText turns each row into a left name column
     * and a right-anchored score.
     */
    private static String formatHighScoreText(int game) {
        if (loadedScoreTable != game) {
            loadScores(game);
        }
        StringBuffer text = new StringBuffer();

        // '\u0014' starts a row, '\u0015' separates the name from the score
        for(int i = 0; i < 10; ++i) {
            text.append('\u0014');
            text.append(scoreData[i + 10]);
            text.append(' ');
            text.append(scoreNames[i]);
            text.append('\u0015');
            text.append(scoreData[i]);
        }
        return text.toString();
    }

    /**
     * Splits text into rows no wider than maxWidth. Row text goes to textRows, the row style to
     * textRowStyles and a split row's second column to textRowRightTexts. There is room for 100 rows.
     */
    private static void wrapText(int fontId, String text, int maxWidth, int maxHeight, boolean resetScroll) {
        if (resetScroll) {
            messageFont = fontId;
            messageText = text;
            messageWidth = maxWidth;
            messageHeight = maxHeight;
        }

        int index = 0;
        int previousRowEnd = -1;
        int lastSpaceIndex = -1;
        int rowStyle = 17;

        int i;
        for (i = 0; i < 100; ++i) {
            textRows[i] = null;
            textRowRightTexts[i] = null;
        }

        System.gc();
        textWrapWidth = maxWidth;
        // Rows per page is never below 1, so the page-count loop at the end terminates.
        textRowsPerPage = maxHeight / fontHeight(fontId);
        if (textRowsPerPage < 1) {
            textRowsPerPage = 1;
        }

        textRowCount = 0;
        String leftColumnText = null;
        int columnBreakIndex = -1;
        boolean rowHasText = false;

        for (i = 0; i < 100; ++i) {
            textRowHighlightBlocks[i] = -1;
        }

        int blockCount = 0;
        int rowsSinceNewline = 0;
        int markerRow = -1;
        int lastRepaintTime = (int)System.currentTimeMillis();
        textLayoutReady = false;

        // control characters: '\u0014' and '\u0016' switch the row style, '\u0015' splits a row into two columns
        while(index < text.length()) {
            // Long texts repaint at most every 250 ms, except while both gameStarted and inGame
            // are set.
            if ((!gameStarted || !inGame && gameStarted)
                    && (int)(System.currentTimeMillis() - lastRepaintTime) > 250) {
                hideControls = true;
                waitForPaint();
                lastRepaintTime = (int)System.currentTimeMillis();
            }

            int textStyle = -1;
            boolean eol = true;
            boolean brokenMidWord = false;
            int endChar = index;
            char strChar;
            // A newline closes the block begun by a row that held char 24. Those rows are tagged
            // in textRowHighlightBlocks with the running block count, and drawRows fills a background
            // behind tagged rows while paused.
            if ((strChar = text.charAt(index)) == '\n') {
                if (markerRow != -1 && rowsSinceNewline != 0) {
                    for(--rowsSinceNewline; rowsSinceNewline > 0; --rowsSinceNewline) {
                        textRowHighlightBlocks[markerRow + (rowsSinceNewline - 1)] = blockCount;
                    }
                }

                rowsSinceNewline = 0;
                markerRow = -1;
            } else if (strChar == '\u0014') {
                textStyle = 20;
            } else if (strChar == '\u0016') {
                textStyle = 17;
            } else if (strChar == '\u0015') {
                if (rowStyle == 20 && columnBreakIndex < 0) {
                    leftColumnText = text.substring(previousRowEnd + 1, index);
                    columnBreakIndex = index;
                    eol = false;
                    strChar = ' ';
                } else {
                    textStyle = 24;
                }
            } else {
                rowHasText = true;
                eol = false;
            }

            // A style character before any printable one only sets the current row's style and is
            // skipped. After printable text it ends the row, and the style applies to the next
            // row.
            if (!rowHasText && textStyle != -1) {
                rowStyle = textStyle;
                eol = false;
                textStyle = -1;
                ++previousRowEnd;
            } else if (!eol
                    && textWidth(fontId, text.substring(previousRowEnd + 1, index + 1)) >= textWrapWidth) {
                eol = true;
                if (columnBreakIndex >= 0) {
                    endChar = columnBreakIndex;
                    columnBreakIndex = -1;
                    textStyle = 24;
                } else if (lastSpaceIndex != -1) {
                    endChar = lastSpaceIndex;
                } else {
                    endChar = index - 1;
                    brokenMidWord = true;
                }
            }

            if (strChar == ' ') {
                lastSpaceIndex = index;
            }

            if (!eol && index == text.length() - 1) {
                eol = true;
                endChar = text.length();
            }

            if (eol) {
                if (columnBreakIndex >= 0) {
                    textRows[textRowCount] = leftColumnText;
                    textRowRightTexts[textRowCount] = text.substring(columnBreakIndex + 1, endChar);
                    // -65535 marks a two-column row, which drawRows draws left-anchored with the
                    // textRowRightTexts text right-anchored at the far edge.
                    textRowStyles[textRowCount] = -65535;
                    columnBreakIndex = -1;
                } else {
                    textRows[textRowCount] = text.substring(previousRowEnd + 1, endChar);
                    textRowStyles[textRowCount] = rowStyle;
                }

                index = endChar;
                previousRowEnd = endChar;
                if (brokenMidWord) {
                    --previousRowEnd;
                }

                int markerIndex;
                // Char 24 is removed from the row text, and the row stays as the first of its
                // block.
                if ((markerIndex = textRows[textRowCount].indexOf(24)) != -1) {
                    ++blockCount;
                    textRows[textRowCount] = textRows[textRowCount]
                            .substring(0, markerIndex)
                            + textRows[textRowCount].substring(markerIndex + 1);
                    markerRow = textRowCount;
                }

                ++rowsSinceNewline;
                ++textRowCount;
                lastSpaceIndex = -1;
                rowHasText = false;
                if (textStyle != -1) {
                    rowStyle = textStyle;
                }

                int rowWidth;
                if ((rowWidth = textWidth(fontId, textRows[textRowCount - 1])) > maxRowWidth) {
                    maxRowWidth = rowWidth;
                }
            }

            ++index;
        }

        textPageCount = 0;

        // textPageCount is the page count rounded up; for example, 12 rows at 5 per page gives 3.
        while(textPageCount * textRowsPerPage < textRowCount) {
            ++textPageCount;
        }

        // This is the largest first visible row. It is negative when every row fits on one page.
        textScrollMax = textRowCount - textRowsPerPage;
        textLayoutReady = true;
        hideControls = false;
        System.gc();
    }

    private static void drawRows(int font, int x, int y, int firstRow) {
        // textLayoutReady is false while wrapText runs, so repaints during layout draw no rows.
        if (!textLayoutReady) {
            return;
        }

        for (int row = firstRow; row < firstRow + textRowsPerPage && row < textRowCount; ++row) {
            if (row >= 0 && row < 100) {
                int style = textRowStyles[row];
                int rowX = x;
                boolean twoColumns = false;
                if (style == -65535) {
                    style = 20;
                    twoColumns = true;
                }

                // Styles are Graphics anchors: 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is
                // TOP|RIGHT. Bit 1 moves x to the middle of the wrapped width and bit 8 to its
                // right edge.
                if ((style & 1) != 0) {
                    rowX = x + (textWrapWidth >> 1);
                }

                if ((style & 8) != 0) {
                    rowX = x + textWrapWidth;
                }

                int rowHgt = fontHeight(font);
                if (textRowHighlightBlocks[row] != -1) {
                    if (blinkOn) {
                        int savedColor = screenGraphics.getColor();
                        screenGraphics.setColor(19543);
                        screenGraphics.fillRect(9, y, 222, rowHgt);
                        screenGraphics.setColor(savedColor);
                    }
                }

                drawText(font, textRows[row], rowX, y, style);
                if (twoColumns) {
                    drawText(font, textRowRightTexts[row], rowX + textWrapWidth, y, 24);
                }

                y += fontHeight(font);
            }
        }

    }

    /**
     * Lays text out 224 pixels wide from x 8. Results: the frame in boxX, boxY, boxWidth and
     * boxHeight, the text origin in boxTextX and boxTextY, the font in boxTextFont, and scroll row boxFirstRow reset
     * to 0.
     */
    private static void openPanel(int font, String text, int x, int y, int width, int height, int padding, int verticalPadding,
                                  int align, boolean scroll) {
        maxRowWidth = 0;

        // the panel is always laid out across a fixed 224-pixel width
        wrapText(font, text, 224 - (padding << 1), height - (verticalPadding << 1), true);

        boxX = 8 + padding;
        boxY = y + verticalPadding;
        boxWidth = 224 - (padding << 1);
        boxHeight = height - (verticalPadding << 1);
        boxTextX = boxX;
        boxTextY = boxY;
        int txtHeight;
        // Text shorter than the box is centred vertically; for example, a 100-high box with 60 of
        // text moves the text down 20.
        if ((txtHeight = textRowCount * fontHeight(font)) < boxHeight) {
            boxTextY = boxTextY + (boxHeight >> 1) - (txtHeight >> 1);
        }

        if (align != 0) {
            // These bits apply only when the text fits on one page. Bits 4 and 8 together centre
            // the box on the text, 4 alone keeps the box's bottom edge and 8 alone its top.
            if (textPageCount == 1) {
                int verticalSlack = height - (verticalPadding << 1) - txtHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += verticalSlack >> 1;
                    boxHeight -= verticalSlack;
                } else if ((align & 4) != 0) {
                    boxY = boxTextY = boxY + boxHeight - txtHeight;
                    boxHeight = txtHeight;
                } else if ((align & 8) != 0) {
                    boxTextY = boxY;
                    boxHeight = txtHeight;
                }
            }

            // The box shrinks toward the widest row. Bits 1 and 2 centre it, 1 alone keeps the
            // right edge, and 2 alone keeps the left edge and trims half the slack.
            int horizontalSlack = 224 - (padding << 1) - maxRowWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += horizontalSlack >> 1;
                boxWidth -= horizontalSlack;
            } else if ((align & 1) != 0) {
                boxX += horizontalSlack >> 1;
                boxWidth -= horizontalSlack >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= horizontalSlack >> 1;
            }
        }

        // Padding is added back so the box fields describe the outer frame.
        boxX -= padding;
        boxY -= verticalPadding;
        boxWidth += padding << 1;
        boxHeight += verticalPadding << 1;
        boxTextFont = font;
        boxFirstRow = 0;
    }

    /**
     * Direction 2 moves the first visible row down one and 4 moves it up, within 0..textScrollMax.
     * False means the row was already at the limit; other directions return true without moving.
     */
    private static boolean scrollBoxByRow(int direction) {
        if (direction == 2) {
            if (++boxFirstRow > textScrollMax) {
                boxFirstRow = textScrollMax;
                return false;
            }
        } else if (direction == 4 && --boxFirstRow < 0) {
            boxFirstRow = 0;
            return false;
        }

        return true;
    }

    /**
     * Moves a whole page. The first visible row may reach the last row: 12 rows at 5 per page
     * allows 0, 5 and 10.
     */
    private static boolean scrollBoxPageDown(int step) {
        if ((boxFirstRow += textRowsPerPage) > textScrollMax + textRowsPerPage - 1) {
            boxFirstRow -= textRowsPerPage;
            return false;
        } else {
            return true;
        }
    }

    private static int abs(int number) {
        if (number < 0) {
            return -number;
        }

        return number;
    }

    
    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }

        // Clearing the sign bit keeps results non-negative, so the % uses give valid table
        // indices.
        return random.nextInt() & 2147483647;
    }

    /**
     * Mixes two 0xRRGGBB colours, with strength 0 giving color1 and 256 giving color2. Red and
     * blue share one multiply because the 8-bit gaps hold the carries. For example, 0xFF0000 and
     * 0x0000FF at 128 give 0x7F007F.
     */
    private static int blendColor(int color1, int color2, int strength) {
        return ((color1 & 0xff00ff) * (256 - strength) + (color2 & 0xff00ff) * strength & ~0xff00ff
                | (color1 & 0xff00) * (256 - strength) + (color2 & 0xff00) * strength & 0xff0000) >> 8;
    }

    private static void drawSparks(int offsetX, int offsetY) {
        for (int i = 0; i < sparkCount; ++i) {
            drawFrame(47 + (sparkRecords[i * 3] >> 16), sparkRecords[i * 3 + 1] + offsetX,
                    sparkRecords[i * 3 + 2] + offsetY, 20, 0);
        }
    }

    /**
     * Input is in 1/256 pixels. The stored pixel position puts frame 47 centred on the point, and
     * sparks beyond 64 are dropped.
     */
    private static void addSpark(int x, int y) {
        if (sparkCount < 64) {
            sparkRecords[sparkCount * 3] = 0;
            sparkRecords[sparkCount * 3 + 1] = (x >> 8) - (getFrameWidth(47) >> 1);
            sparkRecords[sparkCount * 3 + 2] = (y >> 8) - (getFrameHeight(47) >> 1);
            ++sparkCount;
        }
    }

    private static void drawScorePopups(int offsetX, int offsetY) {
        int[] orangeFrames = new int[10];
        orangeFrames[0] = 86;
        orangeFrames[2] = 87;
        orangeFrames[3] = 88;
        orangeFrames[4] = 89;
        orangeFrames[8] = 90;

        for(int i = 0; i < scorePopupCount; ++i) {
            // The score sits in the top 16 bits, so values of 32768 and up read back negative and,
            // like 0, draw no digits.
            int number = scorePopupRecords[i * 3] >> 16;
            boolean orangeFlag = false;
            if ((scorePopupRecords[i * 3] & 1) == 1) {
                orangeFlag = true;
            }

            int px;
            int py = (scorePopupRecords[i * 3 + 2] >> 8);

            // digits are drawn right to left
            for(px = scorePopupRecords[i * 3 + 1] >> 8; number > 0; number /= 10) {
                int frame;
                if (orangeFlag) {
                    frame = orangeFrames[number % 10];
                } else {
                    frame = 76 + number % 10;
                }

                drawFrame(frame, px + offsetX, py + offsetY, 20, 0);
                px -= 7;
            }
        }

    }

    private static void addScorePopup(int score, int x, int y, boolean orange) {
        if (scorePopupCount < 8) {
            int index;
            scorePopupRecords[(index = scorePopupCount++) * 3] = (orange ? 1 : 0) | 2000 | (score << 16);
            // The popup starts 2.5 pixels left of x and moves 3.5 pixels right per extra digit. For
            // example, 345 gives x + 1152, putting the rightmost digit 4.5 pixels right of x. y is
            // raised 8 pixels.
            scorePopupRecords[index * 3 + 1] = 128 + (x - 768);
            for(int digitPlace = 10; digitPlace <= score; digitPlace *= 10) {
                scorePopupRecords[index * 3 + 1] += 896;
            }

            scorePopupRecords[index * 3 + 2] = y - 2048;
        }
    }

    private static void addParticle(int x, int y) {
        addParticleFull(x, y, true, true);
    }

    private static void addParticleEx(int x, int y, boolean addSparks) {
        addParticleFull(x, y, addSparks, true);
    }

    private static void addParticleFull(int x, int y, boolean addSparks, boolean addLightning) {
        int i;
        // At 128 entries the oldest is dropped by shifting the rest down one triple.
        while(particleTotal >= 128) {
            for(i = 1; i < particleTotal; ++i) {
                System.arraycopy(particleRecords, i * 3, particleRecords, (i - 1) * 3, 3);
            }

            --particleTotal;
        }

        if (particleTotal < 128) {
            i = particleTotal++;
            particleRecords[i * 3] = (addSparks ? 1 : 0) | (addLightning ? 2 : 0) | 4000;
            particleRecords[i * 3 + 1] = x >> 8;
            particleRecords[i * 3 + 2] = y >> 8;
        }
    }

    private static void drawParticles(int offsetX, int offsetY) {
        int arcs = 2;

        int i;
        int prevX;
        int prevY;
        int k;
        for(i = 0; i < particleTotal; ++i) {
            prevX = offsetX + particleRecords[i * 3 + 1];
            prevY = offsetY + particleRecords[i * 3 + 2];

            for(int count = 0; count < arcs; ++count) {
                // cosineTable is indexed in whole degrees and scaled by 32768, and the entry 90 on is
                // minus the sine. With two arcs, each arc stays in its own half turn.
                int direction = count * 360 / arcs + nextRandom() % 180;
                int length = 2 + nextRandom() % 6;
                int endX = prevX + (cosineTable[direction] * length >> 15);
                int endY = prevY + (cosineTable[(direction + 90) % 360] * length >> 15);
                screenGraphics.setColor(pickColor(nextRandom() & 255));
                screenGraphics.drawLine(prevX, prevY, endX, endY);

                int branches = nextRandom() & 3;
                for(k = 0; k < branches; ++k) {
                    length = 2 + nextRandom() % 6;
                    // Adding 360 keeps the jitter of up to 25 degrees either way non-negative
                    // before the modulo.
                    int branchDirection = (direction + 360 + nextRandom() % 50 - 25) % 360;
                    screenGraphics.setColor(pickColor(nextRandom() & 255));
                    int p2x = endX + (cosineTable[branchDirection] * length >> 15);
                    int p2y = endY + (cosineTable[(branchDirection + 90) % 360] * length >> 15);
                    screenGraphics.drawLine(endX, endY, p2x, p2y);
                }
            }
        }

        // lightning between consecutive particles
        for(i = 1; i < particleTotal; ++i) {
            // A bolt joins consecutive particles only when the earlier one has bit 2 and the later
            // has bit 1, so addParticleEx with addSparks false breaks the chain.
            if ((particleRecords[(i - 1) * 3] & 2) != 0 && (particleRecords[i * 3] & 1) != 0) {
                prevX = offsetX + particleRecords[(i - 1) * 3 + 1];
                prevY = offsetY + particleRecords[(i - 1) * 3 + 2];
                int curX = offsetX + particleRecords[i * 3 + 1];
                int curY = offsetY + particleRecords[i * 3 + 2];

                for(k = 0; k < 3; ++k) {
                    int x1 = (nextRandom() & 7) - 3;
                    int y1 = (nextRandom() & 7) - 3;
                    int x2 = (nextRandom() & 7) - 3;
                    int y2 = (nextRandom() & 7) - 3;
                    screenGraphics.setColor(pickColor(nextRandom() & 255));
                    screenGraphics.drawLine(prevX + x1, prevY + y1, curX + x2, (prevY + curY) / 2 + y2);
                    screenGraphics.drawLine(curX + x2, (prevY + curY) / 2 + y2, curX + x1, curY + y1);
                }
            }
        }

    }

    private static int pickColor(int raw) {
        // Cases 1 and 2 share a colour, so it comes up half the time.
        switch(raw & 3) {
            case 0:
                return 16777215;
            case 1:
            case 2:
                return 15174;
            case 3:
                return 61415;
            default:
                return 16777215;
        }
    }

    private static void updateRotatingRings(int elapsed) {
        if (tilted) {
            return;
        }

        // angles are kept in 1/256 degree, 92160 being a full turn
        int previousAngle = ringAngle;
        // The wrap subtracts 92160 only once, so elapsed must stay at or below 4850 (92160 / 19)
        // to keep the angle inside one turn.
        if ((ringAngle += elapsed * 19) >= 92160) {
            ringAngle -= 92160;
        }

        // This is a loop so that an elapsed value longer than the 400 period still leaves the
        // timer in 0..399.
        while ((blinkTimer -= elapsed) < 0) {
            blinkTimer += 400;
        }

        int blink = 0;
        if (blinkTimer < 200) {
            blink = 1;
        }

        // Frame 133 is shown for the first half of each 400 period and 134 for the second.
        int frame = 134 - blink;

        int i;
        int degrees;
        for(i = 0; i < ringTargetCount; ++i) {
            // Shifting the sum right by 8 turns 1/256 degrees into whole degrees and spaces the
            // ringTargetCount items evenly round the turn. The sum can pass 359, so each lookup takes %
            // 360.
            degrees = ringAngle + i * 92160 / ringTargetCount >> 8;
            int cosine = cosineTable[degrees % 360] >> 7;
            int minusSine = cosineTable[(degrees + 90) % 360] >> 7;
            int onePlusCosine = cosineTable[degrees % 360] + 32768 >> 2;
            int x = 3744 * cosine - 4878 * (minusSine * (32768 + onePlusCosine) >> 15) >> 8;
            int y = 6485 * cosine + 2816 * (minusSine * (32768 + onePlusCosine) >> 15) >> 8;
            // This is the same position at the angle before this step, so the hit test below
            // checks the whole segment swept this frame, not only its end.
            degrees = previousAngle + i * 92160 / ringTargetCount >> 8;
            cosine = cosineTable[degrees % 360] >> 7;
            minusSine = cosineTable[(degrees + 90) % 360] >> 7;
            onePlusCosine = cosineTable[degrees % 360] + 32768 >> 2;
            int x2 = 3744 * cosine - 4878 * (minusSine * (32768 + onePlusCosine) >> 15) >> 8;
            int y2 = 6485 * cosine + 2816 * (minusSine * (32768 + onePlusCosine) >> 15) >> 8;
            int j;
            // A non-negative entry is a countdown. The step that takes it below zero activates the
            // item once, and a negative entry means active from then on.
            if (ringSlotTimers[i] >= 0 && (ringSlotTimers[i] = (short)(ringSlotTimers[i] - elapsed)) < 0) {
                nodeEnabled[i + 22] = true;
                showPart(i + 178);
                if (currentArea == 3) {
                    vibrate(100);
                }
            }

            if (ringSlotTimers[i] < 0) {
                if (currentArea == 3 || ballsInPlay > 1) {
                    for(j = 0; j < ballsInPlay; ++j) {
                        if (entityData[j * 6 + 4] == 0 && isPointNearSegment(
                                entityData[j * 6], entityData[j * 6 + 1],
                                8704 + x2, 24064 + y2,
                                8704 + x, 24064 + y, 1024)) {
                            hitRingTarget(0, i, i + 178);
                            flipVelocity(j);
                            // Only the first matching entity is handled for each item in a step.
                            break;
                        }
                    }
                }

                movePartTo(i + 178, 8704 + x - 1280, 24064 + y - 1280);
                nodeOffsets[i + 22 << 1] = partOffsets[i + 178 << 1];
                nodeOffsets[(i + 22 << 1) + 1] = partOffsets[(i + 178 << 1) + 1];
                setPartFrame(i + 178, frame);
            }

            // The mirrored set uses entries 10 to 19, so the two sets stay apart only while
            // ringTargetCount is at most 10.
            if (ringSlotTimers[i + 10] >= 0 && (ringSlotTimers[i + 10] = (short)(ringSlotTimers[i + 10] - elapsed)) < 0) {
                nodeEnabled[i + 46] = true;
                showPart(i + 231);
                if (currentArea == 4) {
                    vibrate(100);
                }
            }

            if (ringSlotTimers[i + 10] < 0) {
                if (currentArea == 4 || ballsInPlay > 1) {
                    for(j = 0; j < ballsInPlay; ++j) {
                        // This set is mirrored: x is 89344 minus the x offsets. The
                        // radius 1024 is 4 pixels in these 1/256-pixel units.
                        if (entityData[j * 6 + 4] == 0 && isPointNearSegment(
                                entityData[j * 6], entityData[j * 6 + 1],
                                89344 - x2, 24064 + y2,
                                89344 - x, 24064 + y, 1024)) {
                            hitRingTarget(1, i, i + 231);
                            flipVelocity(j);
                            break;
                        }
                    }
                }

                movePartTo(i + 231, 89344 - x - 1280, 24064 + y - 1280);
                nodeOffsets[i + 46 << 1] = partOffsets[i + 231 << 1];
                nodeOffsets[(i + 46 << 1) + 1] = partOffsets[(i + 231 << 1) + 1];
                setPartFrame(i + 231, frame);
            }
        }

    }

    /**
     * Positions carry 8 fractional bits and speed is (6 + currentLevel)/256 pixel per ms. At
     * level 0 a 16 ms step moves 96 units, 0.375 pixel. Each target reached uses up its
     * length and fetches the next point 16/256 further on, so one long step can pass several
     * targets.
     */
    private static void stepEnemies(int ms) {
        if (tilted) {
            return;
        }
        for (int i = 0; i < enemyCount; i++) {
            int remaining = ms * (6 + currentLevel);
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
                advanceEnemyPathTarget(i, 16);
            }
            repositionEnemy(i);
            if (currentArea == 0 || ballsInPlay > 1) {
                for (int j = 0; j < ballsInPlay; j++) {
                    // The swept test runs from the previous to the new position with radius 1024
                    // (4 pixels), so an enemy cannot pass through a ball within one step. Enemies
                    // collide only in area 0 or with more than one ball.
                    if (entityData[j * 6 + 4] == 0 && isPointNearSegment(entityData[j * 6], entityData[j * 6 + 1],
                            enemyData[i * 9 + 7], enemyData[i * 9 + 8],
                            enemyData[i * 9 + 1], enemyData[i * 9 + 2], 1024)) {
                        onEnemyBumped(i);
                        flipVelocity(j);
                        // Slot i is visited again. If the enemy was removed, it now holds the next
                        // record, which would otherwise be skipped.
                        i--;
                        break;
                    }
                }
            }
        }
        // The live cap is 2 at level 0, 4 at 1, 6 at 2 and 3, and 8 at 4. The spawn timer
        // counts down only while below it.
        if (enemyCount < (currentLevel << 1) + (currentLevel > 2 ? 0 : 2)) {
            // During the last second before a spawn, the gate tile on that side is animated and
            // the step ends here.
            if ((enemySpawnTimer -= ms) < 1000 && enemySpawnTimer > 0) {
                if (spawnSide == 0 && (partStates[31] & 2) != 2 && leftBankTimer < 0) {
                    animatePart(31, 1, 1000, true);
                }
                if (spawnSide == 1 && (partStates[30] & 2) != 2 && rightBankTimer < 0) {
                    animatePart(30, 1, 1000, true);
                }
                return;
            }
            if (enemySpawnTimer <= 0) {
                // A spawn needs the side's gate tile to have bit 2 set or its gate timer to be
                // negative.
                if (spawnSide == 0 && ((partStates[31] & 2) == 2 || leftBankTimer < 0)
                        || spawnSide == 1 && ((partStates[30] & 2) == 2 || rightBankTimer < 0)) {
                    // This limit of 10 applies whatever the cap above allows.
                    if (enemyCount < 10) {
                        int idx = enemyCount++;
                        enemyData[idx * 9] = 0;
                        // hit points
                        enemyData[idx * 9 + 5] = (currentLevel > 2 ? 1 : 0) + 1;
                        // Enemies start at x 134 or 249, y 286 in pixels. The previous position
                        // equals the start, so the first sweep has zero length.
                        enemyData[idx * 9 + 7] = enemyData[idx * 9 + 1] = (spawnSide == 0 ? 134 : 249) << 8;
                        enemyData[idx * 9 + 2] = 286 << 8;
                        enemyData[idx * 9 + 8] = 286 << 8;
                        advanceEnemyPathTarget(idx, 0);
                        // Sprite 61 + i and marker 3 + i belong to slot i, and the new record sits
                        // at enemyCount - 1.
                        showPart(61 + enemyCount - 1);
                        nodeEnabled[3 + enemyCount - 1] = true;
                        repositionEnemy(idx);
                    }
                }
                // The timer rearms and the side alternates even when no enemy was added, for
                // example 3000 ms at level 2.
                enemySpawnTimer = 4000 - currentLevel * 500;
                spawnSide = 1 - spawnSide;
            }
        }
    }

    private static void repositionEnemy(int idx) {
        int dir = enemyData[idx * 9 + 6];
        int tile = enemyBaseFrame + (dir & 1);
        int width8 = getFrameWidth(tile) << 8;
        int height8 = getFrameHeight(tile) << 8;
        int quarterTurns;
        // For dir 0..7 this equals dir >> 1, the quarter turn stored as the sprite transform. For
        // turns 1 and 3, width and height swap in the offsets below.
        if (dir >> 1 < 2) {
            quarterTurns = 1 - (dir >> 1 == 0 ? 1 : 0);
        } else {
            quarterTurns = 3 - (dir >> 1 == 2 ? 1 : 0);
        }
        int offsetX;
        int offsetY;
        switch (quarterTurns) {
            case 0:
                offsetX = -enemyPivotX;
                offsetY = -enemyPivotY;
                break;
            case 1:
                offsetX = -(height8 - enemyPivotY);
                offsetY = -enemyPivotX;
                break;
            case 2:
                offsetX = -(width8 - enemyPivotX);
                offsetY = -(height8 - enemyPivotY);
                break;
            default:
                offsetX = -enemyPivotY;
                offsetY = -(width8 - enemyPivotX);
                break;
        }
        // Sprite records are 5 shorts from index 10: field 0 is the frame and field 3 the
        // transform.
        partTable[10 + (idx + 61) * 5] = (short) tile;
        partTable[10 + (idx + 61) * 5 + 3] = (short) quarterTurns;
        movePartTo(idx + 61, enemyData[idx * 9 + 1] + offsetX, enemyData[idx * 9 + 2] + offsetY);
        nodeOffsets[idx + 3 << 1] = partOffsets[idx + 61 << 1];
        nodeOffsets[(idx + 3 << 1) + 1] = partOffsets[(idx + 61 << 1) + 1];
    }

    /**
     * Later records shift down one slot. The last sprite slot is hidden because sprites follow
     * slots and are repositioned from the data. The vacated record keeps its old values.
     */
    private static void removeEnemy(int idx) {
        for (int j = idx; j < enemyCount - 1; j++) {
            System.arraycopy(enemyData, (j + 1) * 9, enemyData, j * 9, 9);
        }
        hidePart(61 + enemyCount - 1);
        nodeEnabled[3 + enemyCount - 1] = false;
        enemyCount--;
    }

    /**
     * Word 0 of an enemy record packs the segment index in bits 0-7 and t (0..255) above them, so
     * a step of 16 crosses a segment in 16 calls. The path table starts with a (base, count) pair
     * per level, and its points are (x, y) short pairs from index 10, shifted here to 8
     * fractional bits.
     */
    private static void advanceEnemyPathTarget(int idx, int step) {
        short base = enemyPath[currentLevel << 1];
        short count = enemyPath[(currentLevel << 1) + 1];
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
        enemyData[idx * 9 + 6] = vectorToDirection(enemyData[idx * 9 + 3] - enemyData[idx * 9 + 1],
                enemyData[idx * 9 + 4] - enemyData[idx * 9 + 2]);
        enemyData[idx * 9] = segIdx | t << 8;
    }

    // maps a movement vector to one of eight directions
    private static int vectorToDirection(int dx, int dy) {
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
     * Each side keeps its own combo, and a hit within 2000 ms of that side's previous one
     * extends it. Reaching 1 + currentLevel pays 600 per hit (1800 for three at level 2)
     * and resets the count to 0.
     */
    private static void hitRingTarget(int side, int target, int sprite) {
        if (side == 0) {
            if (clockMs <= leftComboTime + 2000) {
                leftComboCount++;
            } else {
                leftComboCount = 1;
            }
            leftComboTime = clockMs;
            if (leftComboCount >= 1 + currentLevel) {
                int payout = 600 * leftComboCount;
                String[] args = { "" + leftComboCount, "" + payout };
                showMessage(replaceParams(labels[115], args), 2000, false);
                addPoints(payout);
                leftComboCount = 0;
            }
        } else {
            if (clockMs <= rightComboTime + 2000) {
                rightComboCount++;
            } else {
                rightComboCount = 1;
            }
            rightComboTime = clockMs;
            if (rightComboCount >= 1 + currentLevel) {
                int payout = 600 * rightComboCount;
                String[] args = { "" + rightComboCount, "" + payout };
                showMessage(replaceParams(labels[115], args), 2000, false);
                addPoints(payout);
                rightComboCount = 0;
            }
        }
        hidePart(sprite);
        nodeEnabled[(side == 0 ? 22 : 46) + target] = false;
        // Right-side targets use timer slots from 10 up.
        ringSlotTimers[target + (side == 0 ? 0 : 10)] = 10000;
        // 92160 is 360 * 256, so targets sit evenly in degrees with 8 fractional bits, for example
        // 45° apart for 8 targets. The whole sum is shifted, since >> binds looser than +.
        int angle = ringAngle + target * 92160 / ringTargetCount >> 8;
        // The second lookup is a quarter turn ahead of the first.
        int px = 3744 * (cosineTable[angle % 360] >> 7)
                - 4878 * ((cosineTable[(angle + 90) % 360] >> 7) * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
        int py = 6485 * (cosineTable[angle % 360] >> 7)
                + 2816 * ((cosineTable[(angle + 90) % 360] >> 7) * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8;
        int x;
        int y;
        if (side == 0) {
            x = px + 8704;
            y = py + 24064;
        } else {
            // The right side mirrors the left about x = 49024 (191.5 pixels), because 8704 + px
            // and 89344 - px sum to 98048.
            x = 89344 - px;
            y = py + 24064;
        }
        addSpark(x, y);
        addScorePopup(400, x, y, false);
        addPoints(400);
        actionSoundId = 28;
        vibrate(100);
    }

    /**
     * Hit points drop by one, or straight to zero while powerTimer is positive. A survivor scores
     * 200 and a kill 800. Bumps at most 2000 ms apart build the combo, and 3 or more flag the
     * popup.
     */
    private static void onEnemyBumped(int idx) {
        addSpark(enemyData[idx * 9 + 1], enemyData[idx * 9 + 2]);
        if (clockMs <= enemyComboTime + 2000) {
            enemyComboCount++;
        } else {
            enemyComboCount = 1;
        }
        enemyComboTime = clockMs;
        if (powerTimer > 0) {
            enemyData[idx * 9 + 5] = 0;
        } else {
            enemyData[idx * 9 + 5]--;
        }
        if (enemyData[idx * 9 + 5] > 0) {
            actionSoundId = 27;
            addPoints(200);
            addScorePopup(200, enemyData[idx * 9 + 1], enemyData[idx * 9 + 2], enemyComboCount >= 3);
            return;
        }
        actionSoundId = 28;
        vibrate(100);
        addPoints(800);
        addScorePopup(800, enemyData[idx * 9 + 1], enemyData[idx * 9 + 2], enemyComboCount >= 3);
        removeEnemy(idx);
    }

    /**
     * All maxRunners records move every step so they hold their places on the path. Only the first
     * runnerCount can be hit, and at most one is destroyed per step.
     */
    private static void stepRunners(int ms) {
        if (tilted) {
            return;
        }
        boolean bumped = false;
        int distance = ms * (6 + currentLevel);
        for (int i = 0; i < maxRunners; i++) {
            moveRunner(i, distance);
            // Runners collide only in area 1 or with more than one ball.
            if ((currentArea == UPPER_AREA_INDEX || ballsInPlay > 1) && i < runnerCount && !bumped) {
                for (int j = 0; j < ballsInPlay; j++) {
                    if (entityData[j * 6 + 4] == 0 && isPointNearSegment(entityData[j * 6], entityData[j * 6 + 1],
                            runnerData[(i << 3) + 6], runnerData[(i << 3) + 7],
                            runnerData[(i << 3) + 1], runnerData[(i << 3) + 2], 1024)) {
                        destroyRunner(i);
                        bumped = true;
                        flipVelocity(j);
                        break;
                    }
                }
            }
            int dir = runnerData[(i << 3) + 5];
            partTable[10 + (i + 116) * 5] = (short) ((i == 0 ? 121 : 123) + (dir & 1));
            int quarterTurns;
            if (dir >> 1 < 2) {
                quarterTurns = 1 - (dir >> 1 == 0 ? 1 : 0);
            } else {
                quarterTurns = 3 - (dir >> 1 == 2 ? 1 : 0);
            }
            partTable[10 + (i + 116) * 5 + 3] = (short) quarterTurns;
            // The sprite is drawn 7 pixels up and left of the path point. The lead marker below
            // uses 9.
            movePartTo(i + 116, runnerData[(i << 3) + 1] - 1792, runnerData[(i << 3) + 2] - 1792);
            nodeOffsets[i + 86 << 1] = partOffsets[i + 116 << 1];
            nodeOffsets[(i + 86 << 1) + 1] = partOffsets[(i + 116 << 1) + 1];
        }
        if (areaProgress[UPPER_AREA_INDEX] < FULL_BAR && runnerRefillTimer >= 0) {
            runnerRefillTimer += ms;
            // After 60000 ms accumulate, only 100 is taken off per release, so a runner appears
            // every 100 ms until maxRunners. -1 then halts this timer until removeRunner empties the
            // chain and resets it to 0.
            while (runnerRefillTimer >= 60000) {
                showPart(116 + runnerCount);
                nodeEnabled[86 + runnerCount] = true;
                showPart(140);
                runnerCount++;
                runnerCombo = 0;
                vibrate(100);
                runnerRefillTimer -= 100;
                if (runnerCount >= maxRunners) {
                    runnerRefillTimer = -1;
                }
            }
        }
        if (runnerCount > 0) {
            // the leading runner carries an extra marker sprite
            int lead = runnerCount - 1 << 3;
            int dir = runnerData[lead + 5];
            // 710 and 713 are fields 0 and 3 of sprite 140's record.
            partTable[710] = (short) (125 + (dir & 1));
            int quarterTurns;
            if (dir >> 1 < 2) {
                quarterTurns = 1 - (dir >> 1 == 0 ? 1 : 0);
            } else {
                quarterTurns = 3 - (dir >> 1 == 2 ? 1 : 0);
            }
            partTable[713] = (short) quarterTurns;
            movePartTo(140, runnerData[lead + 1] - 2304, runnerData[lead + 2] - 2304);
            // Regular growth happens only while a runner is out, every 5000 - 750 * currentLevel ms
            // (3500 at level 2). A combo of n ≥ 5 pays 300 * n * n, which is 7500 for five.
            if (runnerCount < maxRunners && (runnerSpawnTimer += ms) > 5000 - currentLevel * 750) {
                runnerSpawnTimer = 0;
                showPart(116 + runnerCount);
                nodeEnabled[86 + runnerCount] = true;
                runnerCount++;
                if (runnerCombo >= 5) {
                    int payout = 300 * runnerCombo * runnerCombo;
                    String[] args = { "" + runnerCombo, "" + payout };
                    showMessage(replaceParams(labels[115], args), 2000, false);
                    addPoints(payout);
                }
                runnerCombo = 0;
                updateUpperAreaProgress();
                if (currentArea == UPPER_AREA_INDEX) {
                    vibrate(100);
                }
            }
        }
    }

    private static void moveRunner(int idx, int distance) {
        runnerData[(idx << 3) + 6] = runnerData[(idx << 3) + 1];
        runnerData[(idx << 3) + 7] = runnerData[(idx << 3) + 2];
        while (distance > 0) {
            int dx = runnerData[(idx << 3) + 3] - runnerData[(idx << 3) + 1];
            int dy = runnerData[(idx << 3) + 4] - runnerData[(idx << 3) + 2];
            int len = approxDistance(dx, dy);
            if (distance < len) {
                runnerData[(idx << 3) + 1] += dx * distance / len;
                runnerData[(idx << 3) + 2] += dy * distance / len;
                distance = 0;
                continue;
            }
            runnerData[(idx << 3) + 1] = runnerData[(idx << 3) + 3];
            runnerData[(idx << 3) + 2] = runnerData[(idx << 3) + 4];
            distance -= len;
            advanceRunnerPathTarget(idx, 16);
        }
    }

    private static void advanceRunnerPathTarget(int idx, int step) {
        short base = runnerPath[currentLevel << 1];
        short count = runnerPath[(currentLevel << 1) + 1];
        int segIdx = runnerData[idx << 3] & 0xff;
        int t = (runnerData[idx << 3] >> 8) + step;
        while (t >= 256) {
            t -= 256;
            segIdx++;
            if (segIdx >= count >> 1) {
                segIdx = 0;
            }
        }
        runnerData[(idx << 3) + 3] = cubicInterpolate(runnerPath[10 + (base + segIdx << 1)] << 8,
                runnerPath[10 + (base + (segIdx + 1) % count << 1)] << 8,
                runnerPath[10 + (base + (segIdx + 2) % count << 1)] << 8,
                runnerPath[10 + (base + (segIdx + 3) % count << 1)] << 8, t);
        runnerData[(idx << 3) + 4] = cubicInterpolate(runnerPath[10 + (base + segIdx << 1) + 1] << 8,
                runnerPath[10 + (base + (segIdx + 1) % count << 1) + 1] << 8,
                runnerPath[10 + (base + (segIdx + 2) % count << 1) + 1] << 8,
                runnerPath[10 + (base + (segIdx + 3) % count << 1) + 1] << 8, t);
        runnerData[(idx << 3) + 5] = vectorToDirection(runnerData[(idx << 3) + 3] - runnerData[(idx << 3) + 1],
                runnerData[(idx << 3) + 4] - runnerData[(idx << 3) + 2]);
        runnerData[idx << 3] = segIdx | t << 8;
    }

    /**
     * This always takes the last runner off the chain, whichever was hit, and records are not
     * shifted. The spawn timer restarts, so each hit delays the next runner.
     */
    private static void removeRunner() {
        runnerCount--;
        runnerSpawnTimer = 0;
        hidePart(116 + runnerCount);
        nodeEnabled[86 + runnerCount] = false;
        if (runnerCount <= 0) {
            runnerRefillTimer = 0;
            hidePart(140);
        }
    }

    private static void destroyRunner(int idx) {
        runnerCombo++;
        addSpark(runnerData[(idx << 3) + 1], runnerData[(idx << 3) + 2]);
        addPoints(300);
        removeRunner();
        // The hit record is still read here, because removeRunner changes only the count and
        // sprites.
        addScorePopup(300, runnerData[(idx << 3) + 1], runnerData[(idx << 3) + 2], runnerCombo >= 5);
        // With powerTimer at zero or above, a second runner goes too. Its popup is placed at the
        // slot before the hit one, or the slot after for slot 0.
        if (powerTimer >= 0 && runnerCount > 0) {
            removeRunner();
            runnerCombo++;
            addPoints(300);
            int neighbour = idx - (idx > 0 ? 1 : -1);
            addScorePopup(300, runnerData[(neighbour << 3) + 1], runnerData[(neighbour << 3) + 2],
                    runnerCombo >= 5);
        }
        // Clearing the chain pays 5000, plus any combo bonus, which adds a second to the message.
        if (runnerCount <= 0) {
            String message = labels[108];
            int duration = 2000;
            if (runnerCombo >= 5) {
                int payout = 300 * runnerCombo * runnerCombo;
                String[] args = { "" + runnerCombo, "" + payout };
                message = message + '\n' + replaceParams(labels[115], args);
                addPoints(payout);
                duration += 1000;
            }
            runnerCombo = 0;
            addPoints(5000);
            showMessage(message, duration, false);
        }
        updateUpperAreaProgress();
        // An areaProgress[1] of 100 or more completes the area and returns before priority 140 is set.
        if (areaProgress[UPPER_AREA_INDEX] >= FULL_BAR) {
            showCompletedAreaOneParts();
            actionSoundId = 13;
            vibrate(2000);
            actionSoundPriority = 145;
            showAreaComplete(UPPER_AREA_INDEX);
            return;
        }
        if (runnerCount <= 0) {
            actionSoundId = 29;
            actionSoundPriority = 140;
            vibrate(300);
            return;
        }
        actionSoundId = 28;
        vibrate(100);
    }

    /**
     * Initialise stage parameters for the given stage.
     */
    private static void configureBossStage(int stage) {
        highlightIndex = -1;   // no highlighted enemy at stage start
        allEnemiesDead = false;
        invulnTimer = 0;
        shipShields = 2;
        switch (stage) {
            case 0:
                bossEnemyCount = 1;
                bossEnemyMaxHitPoints = 24;
                enemyMovePattern = 2;
                armsPerBossEnemy = 2;
                bossArmMaxSegments = 8;
                enemyDropMode = 0;
                debrisDropDelayBase = 0;
                debrisSpeed = 0;
                blinking = false;
                bossEnemyFrame = 159;
                break;
            case 1:
                bossEnemyCount = 1;
                bossEnemyMaxHitPoints = 24;
                enemyMovePattern = 0;
                armsPerBossEnemy = 3;
                bossArmMaxSegments = 8;
                enemyDropMode = 2;
                debrisDropDelayBase = 800;
                debrisSpeed = 2048;
                blinking = true;
                bossEnemyFrame = 157;
                bossEnemyBlinkFrame = 158;
                break;
            case 2:
                bossEnemyCount = 2;
                bossEnemyMaxHitPoints = 24;
                enemyMovePattern = 1;
                armsPerBossEnemy = 0;
                bossArmMaxSegments = 0;
                enemyDropMode = 1;
                debrisDropDelayBase = 1000;
                debrisSpeed = 2048;
                blinking = false;
                bossEnemyFrame = 160;
                break;
            case 3:
                bossEnemyCount = 2;
                bossEnemyMaxHitPoints = 24;
                enemyMovePattern = 2;
                armsPerBossEnemy = 2;
                bossArmMaxSegments = 8;
                enemyDropMode = 0;
                debrisDropDelayBase = 0;
                debrisSpeed = 0;
                blinking = false;
                bossEnemyFrame = 159;
                break;
            case 4:
                bossEnemyCount = 3;
                bossEnemyMaxHitPoints = 24;
                enemyMovePattern = 0;
                armsPerBossEnemy = 0;
                bossArmMaxSegments = 0;
                enemyDropMode = 2;
                debrisDropDelayBase = 1000;
                debrisSpeed = 2048;
                blinking = false;
                bossEnemyFrame = 160;
                break;
        }
        aliveEnemies = bossEnemyCount;
        bossEnemyData = new int[bossEnemyCount * 7];
        // Each arm takes one 26-int row: count, timer, then 8 segments of 3 ints, so
        // bossArmMaxSegments must stay at or below 8. Rows are laid out enemy by enemy, armsPerBossEnemy rows
        // each, in the same order updateBossStage walks with armRow.
        bossArmData = new int[(bossArmCount = bossEnemyCount * armsPerBossEnemy) * ARM_RECORD_SIZE];
        int armRow = 0;
        for (int e = 0; e < bossEnemyCount; e++) {
            bossEnemyData[e * 7] = 0;
            bossEnemyData[e * 7 + 1] = 0;
            if (enemyMovePattern != 0) {
                // Spreads path parameters over 180 degrees in 8.8 fixed point, so two enemies
                // start 90 degrees apart.
                bossEnemyData[e * 7 + 2] = e * 46080 / bossEnemyCount;
            } else {
                pickRandomWaypoint(e);
            }
            bossEnemyData[e * 7 + 3] = bossEnemyMaxHitPoints;
            // The first fire delay staggers enemies by 2048 ms each. Whenever enemyDropMode is
            // nonzero, debrisDropDelayBase must be nonzero too, or the modulo throws
            // ArithmeticException.
            bossEnemyData[e * 7 + 5] = (e + 1) * 2048 + ((enemyDropMode != 0) ? debrisDropDelayBase + nextRandom() % debrisDropDelayBase : 0);
            bossEnemyData[e * 7 + 6] = 0;
            if (armsPerBossEnemy > 0) {
                bossEnemyData[e * 7 + 4] = armsPerBossEnemy;
            } else {
                // Sets the phase rate to 0x100, one phase unit per ms, and keeps the low half.
                bossEnemyData[e * 7 + 4] = bossEnemyData[e * 7 + 4] & 0xFFFF | 0x1000000;
                // Staggers each enemy's phase by 512, a quarter of a 2048 ms window.
                bossEnemyData[e * 7 + 4] = (e << 9 & 0xFFFF) | bossEnemyData[e * 7 + 4] & ~0xFFFF;
            }
            for (int f = 0; f < armsPerBossEnemy; f++) {
                bossArmData[armRow * ARM_RECORD_SIZE] = bossArmMaxSegments;
                // Spaces arm roots evenly around 360 degrees in 8.8 fixed point: 92160 / 3 puts
                // three arms 120 degrees apart.
                bossArmData[armRow * ARM_RECORD_SIZE + 2] = f * 92160 / armsPerBossEnemy;
                for (int g = 1; g < bossArmMaxSegments; g++) {
                    // Every segment after the root starts bent -20 degrees (-5120 / 256) from the
                    // one before.
                    bossArmData[armRow * ARM_RECORD_SIZE + 2 + g * 3] = -5120;
                }
                armRow++;
            }
        }
        shotCount = 0;
        shotFireTimer = 0;
        debrisCount = 0;
    }

    /**
     * Angle is degrees in 8.8 fixed point and must not be negative, or the % 360 index goes
     * negative. Kind 1 traces x proportional to -cos t and y proportional to -sin t cos t, a
     * figure-eight. Kind 2 is the same figure turned one degree for every 16 degrees of t (angle
     * >> 12). Other kinds return the origin.
     */
    private static int figureEightCoordinate(int kind, int part, int angle) {
        // part 0 = x, part 1 = y
        switch (kind) {
            case 1:
                if (part == 0) {
                    return -cosineTable[(angle >> 8) % 360] >> 2;
                }
                return (cosineTable[(angle >> 8) % 360] >> 5) * (cosineTable[((angle >> 8) + 90) % 360] >> 5) >> 7;
            case 2:
                int figureX = -cosineTable[(angle >> 8) % 360] >> 2;
                int figureY = (cosineTable[(angle >> 8) % 360] >> 5) * (cosineTable[((angle >> 8) + 90) % 360] >> 5) >> 7;
                // the figure is rotated slowly as the angle advances
                int rotation = (angle >> 12) % 360;
                if (part == 0) {
                    return figureX * cosineTable[rotation] + figureY * cosineTable[(rotation + 90) % 360] >> 15;
                }
                return -figureX * cosineTable[(rotation + 90) % 360] + figureY * cosineTable[rotation] >> 15;
            default:
                return 0;
        }
    }

    /** Pick a random waypoint for an enemy that keeps clear of the other enemies' waypoints. */
    private static void pickRandomWaypoint(int index) {
        boolean ok;
        int rx;
        int ry;
        do {
            ok = true;
            rx = nextRandom() % 102 - 51;
            ry = nextRandom() % 52 - 36;
            for (int j = 0; j < bossEnemyCount && ok; j++) {
                // Waypoints pack x + 128 in the low byte and y + 128 in the next. A waiting enemy
                // holds only a timer in the high half, and an unset slot holds 0. Both decode to
                // (-128, -128), outside the random range, so they never block a new waypoint. A
                // waypoint closer than 11 pixels on both axes to another is rejected.
                if (j != index && abs(((bossEnemyData[j * 7 + 2] & 255) - 128 << 8 >> 8) - rx) < 11 && abs(((bossEnemyData[j * 7 + 2] & 65280) - 32768 >> 8) - ry) < 11) {
                    ok = false;
                }
            }
        } while (!ok);
        bossEnemyData[index * 7 + 2] = rx + 128 | ry + 128 << 8;
    }

    private static void updateBossStage(int dt) {
        if (tilted) {
            return;
        }
        if (shipShields <= 0) {
            setPhase(7, 0);
            if (ballsLeft <= 1 && extraTurns <= 0 && currentPlayer >= playerCount - 1) {
                startSound(16, 128, 1);
                vibrate(300);
                return;
            }
            startSound(11, 128, 1);
            vibrate(300);
            return;
        }
        int shift;
        // With key 57 held, the player steers toward pointerX - mapOriginScreenX, covering dt / 256 of the
        // gap per tick and at most 16 pixels per 256 ms. Otherwise each queued pendingShipSteps step
        // moves 4 pixels, and the offset is used up every update.
        if (isAnyKeyDown(57)) {
            int clampedDiff;
            if ((clampedDiff = (((-mapOriginScreenX) + pointerX) << 8) - entityData[0]) > 4096) {
                clampedDiff = 4096;
            }
            if (clampedDiff < -4096) {
                clampedDiff = -4096;
            }
            shift = 0 + (clampedDiff * dt >> 8);
        } else {
            shift = 0 + (pendingShipSteps << 2 << 8);
        }
        pendingShipSteps = 0;
        // Player x is kept between 154.5 and 229.5 pixels. shift is applied only at the end, after
        // the collision tests that interpolate with it.
        if (entityData[0] + shift < 39552) {
            shift = 39552 - entityData[0];
        }
        if (entityData[0] + shift > 58752) {
            shift = 58752 - entityData[0];
        }
        // Once all enemies are down, the rest of the update stops. The stage ends only when sparkCount
        // is no longer positive, and currentLevel below 4 picks phase 5 over phase 6.
        if (allEnemiesDead) {
            if (sparkCount <= 0) {
                if (currentLevel < 4) {
                    addPoints(20000);
                    inBossStage = false;
                    pausePlayUntilResumed(true);
                    scrollToArea(2);
                    setPhase(5, 0);
                    endingStage = 0;
                    previousEndingStage = -1;
                    shownTallyLine = -1;
                    vibrate(3000);
                    return;
                } else {
                    dataTable[520] = 0;
                    appOptions[4] = 1;
                    saveOptions();
                    addPoints(100000);
                    inBossStage = false;
                    pausePlayUntilResumed(true);
                    scrollToArea(2);
                    setPhase(6, 0);
                    endingStage = 0;
                    previousEndingStage = -1;
                    shownTallyLine = -1;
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
        if (bossEnemyCount > 1 && aliveEnemies == 1) {
            step = dt + dt;
        }
        int armRow = 0;
        for (int i = 0; i < bossEnemyCount; i++) {
            if (bossEnemyData[i * 7 + 3] > 0) {
                if (enemyMovePattern != 1 && enemyMovePattern != 2) {
                    // In random-waypoint mode field 2 holds either a wait time in its high 16 bits
                    // or a packed waypoint. A positive high half means the enemy is pausing.
                    if (bossEnemyData[i * 7 + 2] >> 16 > 0) {
                        bossEnemyData[i * 7 + 2] = (bossEnemyData[i * 7 + 2] >> 16) - step << 16;
                        if (bossEnemyData[i * 7 + 2] >> 16 <= 0) {
                            pickRandomWaypoint(i);
                        }
                    } else {
                        // Unpacks the waypoint straight into 8.8 fixed point; the y byte already
                        // sits at bit 8.
                        int tx = (bossEnemyData[i * 7 + 2] & 255) - 128 << 8;
                        int ty = (bossEnemyData[i * 7 + 2] & 65280) - 32768;
                        int dx = tx - bossEnemyData[i * 7];
                        int dy = ty - bossEnemyData[i * 7 + 1];
                        int dist = approxDistance(dx, dy);
                        int speed;
                        // Enemies move 8 units (1/32 pixel) per ms. Within one step of the
                        // waypoint an enemy stops and pauses 1000 ms plus a random remainder of
                        // 3000. This test also keeps dist above zero for the divisions below while
                        // step is positive.
                        if ((speed = step << 3) > dist) {
                            bossEnemyData[i * 7 + 2] = 1000 + nextRandom() % 3000 << 16;
                        } else {
                            bossEnemyData[i * 7] = bossEnemyData[i * 7] + dx * speed / dist;
                            bossEnemyData[i * 7 + 1] = bossEnemyData[i * 7 + 1] + dy * speed / dist;
                        }
                    }
                } else {
                    bossEnemyData[i * 7 + 2] += step << 4;
                    bossEnemyData[i * 7] = figureEightCoordinate(enemyMovePattern, 0, bossEnemyData[i * 7 + 2]);
                    bossEnemyData[i * 7 + 1] = figureEightCoordinate(enemyMovePattern, 1, bossEnemyData[i * 7 + 2]);
                }
                if ((bossEnemyData[i * 7 + 6] -= step) < 0) {
                    // Fewer hit points shorten the random range. The modulus is never zero here,
                    // because only living enemies reach this line.
                    bossEnemyData[i * 7 + 6] = 680 + nextRandom() % (bossEnemyData[i * 7 + 3] * 340);
                }
                if (enemyDropMode != 0) {
                    bossEnemyData[i * 7 + 5] -= step;
                    if (bossEnemyData[i * 7 + 5] < 0) {
                        // Drops happen only while the enemy is above y 4096 (16 pixels); the timer
                        // restarts either way.
                        if (bossEnemyData[i * 7 + 1] < 4096) {
                            if (enemyDropMode == 2) {
                                // Debris holds at most 16 entries, and further drops are
                                // discarded. Mode 2 fans three pieces out with dx of minus half,
                                // zero and plus half debrisSpeed.
                                for (int k = 0; k < 3 && debrisCount < 16; k++) {
                                    // The +48896 / +12032 offset moves enemy positions into the
                                    // frame shared by shots, debris and the player.
                                    debrisData[debrisCount << 2] = bossEnemyData[i * 7] + 48896;
                                    debrisData[(debrisCount << 2) + 1] = bossEnemyData[i * 7 + 1] + 12032;
                                    debrisData[(debrisCount << 2) + 2] = (k - 1) * (debrisSpeed >> 1);
                                    debrisData[(debrisCount << 2) + 3] = debrisSpeed;
                                    debrisCount++;
                                }
                            } else if (enemyDropMode == 1) {
                                for (int k = 0; k < 2 && debrisCount < 16; k++) {
                                    debrisData[debrisCount << 2] = bossEnemyData[i * 7] + 48896 + ((k == 0) ? -12 : 12) * 256;
                                    debrisData[(debrisCount << 2) + 1] = bossEnemyData[i * 7 + 1] + 12032;
                                    debrisData[(debrisCount << 2) + 2] = 0;
                                    debrisData[(debrisCount << 2) + 3] = debrisSpeed;
                                    debrisCount++;
                                }
                            }
                        }
                        bossEnemyData[i * 7 + 5] = (enemyDropMode != 0) ? debrisDropDelayBase + nextRandom() % debrisDropDelayBase : 0;
                    }
                }
                if (bossArmCount > 0) {
                    // Each enemy has its own armsPerBossEnemy rows, also while the enemies before it are
                    // dead.
                    armRow = i * armsPerBossEnemy;
                    for (int k = 0; k < bossEnemyData[i * 7 + 4]; k++) {
                        // A missing segment regrows every 2048 ms. The timer only counts while the
                        // arm is short of bossArmMaxSegments.
                        if (bossArmData[armRow * ARM_RECORD_SIZE + 0] < bossArmMaxSegments && (bossArmData[armRow * ARM_RECORD_SIZE + 1] += step) >= 2048) {
                            bossArmData[armRow * ARM_RECORD_SIZE + 1] = 0;
                            bossArmData[armRow * ARM_RECORD_SIZE + 0]++;
                        }
                        // The root turns step * 360 / 32 units per ms, about 44 degrees per
                        // second.
                        int angle = (bossArmData[armRow * ARM_RECORD_SIZE + 2] + (step * 360 >> 5)) % 92160;
                        bossArmData[armRow * ARM_RECORD_SIZE + 2] = angle;
                        int direction = angle;
                        // Scaled by 14 >> 7, the cosine puts the root 14 pixels from the enemy
                        // centre in 8.8 fixed point.
                        int px = bossEnemyData[i * 7] + (cosineTable[direction >> 8] * 14 >> 7) + 48896;
                        bossArmData[armRow * ARM_RECORD_SIZE + 2 + 1] = px;
                        int prevX = px;
                        int py = bossEnemyData[i * 7 + 1] + (cosineTable[((direction >> 8) + 90) % 360] * 14 >> 7) + 12032;
                        bossArmData[armRow * ARM_RECORD_SIZE + 2 + 2] = py;
                        int prevY = py;
                        for (int seg = 1; seg < bossArmData[armRow * ARM_RECORD_SIZE + 0]; seg++) {
                            // Each stored segment angle is a bend added to the previous direction.
                            // The sum is kept in 0..92159 so it stays a valid table index after >>
                            // 8.
                            if ((direction = (direction + bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3]) % 92160) < 0) {
                                direction += 92160;
                            }
                            // Segments are 5 pixels long.
                            int nx = prevX + (cosineTable[direction >> 8] * 5 >> 7);
                            int ny = prevY + (cosineTable[((direction >> 8) + 90) % 360] * 5 >> 7);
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
                                if (crossProduct(prevX, prevY, nx, ny, entityData[0] - 1024, entityData[1]) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0] + 1024, entityData[1]) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] - 1024) < 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] + 1024) < 0 && (bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3] -= step << 3) < -10240) {
                                    bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3] = -10240;
                                }
                            } else if (side > 0) {
                                if (crossProduct(prevX, prevY, nx, ny, entityData[0] - 1024, entityData[1]) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0] + 1024, entityData[1]) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] - 1024) > 0 && crossProduct(prevX, prevY, nx, ny, entityData[0], entityData[1] + 1024) > 0 && (bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3] += step << 3) > 10240) {
                                    bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3] = 10240;
                                }
                            }
                            bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3 + 1] = nx;
                            prevX = nx;
                            bossArmData[armRow * ARM_RECORD_SIZE + 2 + seg * 3 + 2] = ny;
                            prevY = ny;
                        }
                        armRow++;
                    }
                } else {
                    // Armless enemies keep a phase in the low 16 bits of field 4 and a rate in the
                    // high bits. Each update adds rate * step >> 8 to the phase, wrapping below
                    // 0xFFFF. With the 0x100 rate set at stage start, the phase grows one unit per
                    // ms, so (phase >> 11) % 3 changes every 2048 ms.
                    bossEnemyData[i * 7 + 4] = ((bossEnemyData[i * 7 + 4] & 0xFFFF) + ((bossEnemyData[i * 7 + 4] >> 16) * step >> 8)) % 0xFFFF | bossEnemyData[i * 7 + 4] & ~0xFFFF;
                }
            }
        }
        int shotIndex = 0;
        while (shotIndex < shotCount) {
            // Shots rise 26 units per ms, about 100 pixels per second. The hit tests span the
            // shot's old y to its new y, so a shot cannot pass through a target within one tick.
            int shotDy = -(dt * 6656) >> 8;
            boolean hit = false;
            int armSlot = 0;
            for (int i = 0; i < bossEnemyCount && !hit; i++) {
                if (bossEnemyData[i * 7 + 3] > 0) {
                    if (bossArmCount > 0) {
                        armSlot = i * armsPerBossEnemy;
                        for (int k = 0; k < bossEnemyData[i * 7 + 4] && !hit; k++) {
                            for (int seg = 0; seg < bossArmData[armSlot * ARM_RECORD_SIZE + 0] && !hit; seg++) {
                                int bx = bossArmData[armSlot * ARM_RECORD_SIZE + 2 + seg * 3 + 1];
                                int by;
                                if ((by = bossArmData[armSlot * ARM_RECORD_SIZE + 2 + seg * 3 + 2]) + 1536 > shotPositions[(shotIndex << 1) + 1] + shotDy && by - 1536 < shotPositions[(shotIndex << 1) + 1] && abs(bx - shotPositions[shotIndex << 1]) < 1536) {
                                    hit = true;
                                    vibrate(300);
                                    // Resetting the timer restarts the 2048 ms regrowth wait.
                                    bossArmData[armSlot * ARM_RECORD_SIZE + 1] = 0;
                                    addPoints(200);
                                    addScorePopup(200, bx, by, false);
                                    addSpark(bx, by);
                                    if (powerTimer >= 0 && seg > 0) {
                                        int px = bossArmData[armSlot * ARM_RECORD_SIZE + 2 + (seg - 1) * 3 + 1];
                                        int py = bossArmData[armSlot * ARM_RECORD_SIZE + 2 + (seg - 1) * 3 + 2];
                                        addPoints(200);
                                        addScorePopup(200, px, py, false);
                                        addSpark(px, py);
                                        bossArmData[armSlot * ARM_RECORD_SIZE + 0]--;
                                    }
                                    // Segments are removed by lowering the count, so the arm loses
                                    // its tip rather than the segment struck. With powerTimer not
                                    // negative it loses two.
                                    bossArmData[armSlot * ARM_RECORD_SIZE + 0]--;
                                }
                            }
                            armSlot++;
                        }
                    }
                    if (!hit && bossEnemyData[i * 7 + 1] + 12032 + 3072 > shotPositions[(shotIndex << 1) + 1] + shotDy && bossEnemyData[i * 7 + 1] + 12032 - 3072 < shotPositions[(shotIndex << 1) + 1] && abs(bossEnemyData[i * 7] + 48896 - shotPositions[shotIndex << 1]) < 3072) {
                        hit = true;
                        if (((bossEnemyData[i * 7 + 4] & 0xFFFF) >> 11) % 3 >= 2) {
                            vibrate(300);
                        }
                        // An armless enemy is hurt only while (phase >> 11) % 3 is 2, one window
                        // in three; enemies with arms take every hit. When powerTimer is not
                        // negative a hit costs two hit points and scores twice, so hit points can
                        // drop below zero, which the <= 0 test allows for.
                        if (armsPerBossEnemy > 0 || ((bossEnemyData[i * 7 + 4] & 0xFFFF) >> 11) % 3 >= 2) {
                            bossEnemyData[i * 7 + 3]--;
                            highlightIndex = i;
                            addSpark(shotPositions[shotIndex << 1], shotPositions[(shotIndex << 1) + 1] + shotDy);
                            if (powerTimer >= 0) {
                                bossEnemyData[i * 7 + 3]--;
                                addPoints(1000);
                                addScorePopup(1000, shotPositions[shotIndex << 1], shotPositions[(shotIndex << 1) + 1] + shotDy - 896, false);
                            }
                            addPoints(1000);
                            addScorePopup(1000, shotPositions[shotIndex << 1], shotPositions[(shotIndex << 1) + 1] + shotDy, false);
                            if (bossEnemyData[i * 7 + 3] <= 0) {
                                aliveEnemies--;
                                allEnemiesDead = aliveEnemies < 1;
                            }
                        }
                    }
                }
            }
            shotPositions[(shotIndex << 1) + 1] += shotDy;
            // Removal shifts later entries down without advancing shotIndex, so the shot moved into
            // this slot is handled next and order is kept.
            if (!hit && shotPositions[(shotIndex << 1) + 1] >= 0) {
                shotIndex++;
                continue;
            } else {
                for (int i = shotIndex + 1; i < shotCount; i++) {
                    System.arraycopy(shotPositions, i << 1, shotPositions, i - 1 << 1, 2);
                }
                shotCount--;
            }
        }
        // One volley fires every 540 ms. If several fall due in one tick, the first uses the
        // newest leftover and each later one is 540 ms older. With 1100 ms accumulated, the
        // volleys start 20 ms and 560 ms of travel above the launch point, which is 6 pixels above
        // the player.
        int shotAge = (shotFireTimer += dt) % 540;
        while (shotFireTimer >= 540) {
            if (shipTransformTimer < 0) {
                // Two shots fire 4 pixels either side while shipShields is above 1, otherwise one.
                // At most 32 shots exist.
                if (shipShields > 1) {
                    if (shotCount < 32) {
                        shotPositions[shotCount << 1] = entityData[0] - 1024;
                        shotPositions[(shotCount << 1) + 1] = entityData[1] - (shotAge * 6656 >> 8) - 1536;
                        shotCount++;
                    }
                    if (shotCount < 32) {
                        shotPositions[shotCount << 1] = entityData[0] + 1024;
                        shotPositions[(shotCount << 1) + 1] = entityData[1] - (shotAge * 6656 >> 8) - 1536;
                        shotCount++;
                    }
                } else if (shotCount < 32) {
                    shotPositions[shotCount << 1] = entityData[0];
                    shotPositions[(shotCount << 1) + 1] = entityData[1] - (shotAge * 6656 >> 8) - 1536;
                    shotCount++;
                }
            }
            shotAge += 540;
            shotFireTimer -= 540;
        }
        int debrisIndex = 0;
        while (debrisIndex < debrisCount) {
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
                    // A hit lowers shipShields. While it stays above zero, a message shows and 2500
                    // ms of invulnerability follow. At zero nothing shows here, and the next
                    // update ends play through the shipShields check.
                    if (invulnTimer <= 0 && --shipShields > 0) {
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
                for (int i = debrisIndex + 1; i < debrisCount; i++) {
                    System.arraycopy(debrisData, i << 2, debrisData, i - 1 << 2, 4);
                }
                debrisCount--;
            }
        }
        if (bossArmCount > 0 && invulnTimer <= 0) {
            boolean hitAny = false;
            // Only the first touching segment counts in a tick; the box reaches 6 pixels each way.
            // The arms of a dead enemy are no longer drawn, and hit nothing.
            for (int i = 0; i < bossArmCount && !hitAny; i++) {
                for (int k = 0; k < bossArmData[i * ARM_RECORD_SIZE + 0] && bossEnemyData[i / armsPerBossEnemy * 7 + 3] > 0 && !hitAny; k++) {
                    int bx = bossArmData[i * ARM_RECORD_SIZE + 2 + k * 3 + 1];
                    int by = bossArmData[i * ARM_RECORD_SIZE + 2 + k * 3 + 2];
                    if (abs(entityData[0] - bx) < 1536 && abs(entityData[1] - by) < 1536) {
                        hitAny = true;
                        addSpark(entityData[0] + bx >> 1, entityData[1] + by >> 1);
                        if (invulnTimer <= 0 && --shipShields > 0) {
                            showMessage(labels[98], 2000, false);
                            invulnTimer = 2500;
                        }
                    }
                }
            }
        }
        entityData[0] += shift;
        int scrollTarget;
        // The camera follows cameraY, but is pulled down so the player stays no more than 36992
        // (144.5 pixels) below the target.
        if ((scrollTarget = cameraY << 7) + 36992 < entityData[1]) {
            scrollTarget = entityData[1] - 36992;
        }
        setScrollTarget(entityData[0], scrollTarget, true);
    }

    private static void drawBossStageObjects (int offsetX, int offsetY)
    {
        // if not game state -> return
        if (currentArea != 2)
        {
            // Sprites are drawn only in area 2.
            return;
        }

        // draw enemies
        int armRow = 0, j, k, f, octant, direction;
        for (int i = 0; i < bossEnemyCount; i++)
        {
            if (bossEnemyData[i*7+3] > 0) // hit points
            {
                // Exhaust shows only when no arms are out, and it is hidden one step in three
                // of the counter in bits 11 and up, which makes it flicker.
                if (bossArmCount == 0 && ((bossEnemyData[i*7+4] & 0xFFFF) >> 11) % 3 < 2)
                {
                    // draw active enemy exhaust
                    k = offsetX + (bossEnemyData[i*7] + 0xBF00 >> 8); // enemy x
                    f = offsetY + (bossEnemyData[i*7+1] + 0x2F00 >> 8); // enemy y
                    if( ((bossEnemyData[i*7+4]&0xFFFF) >> 8 & 3) < 2 ) // phase bits 8 and 9
                    {
                        // Both branches pick a frame equal to the direction in bits 8 and 9, 0 to
                        // 3.
                        drawFrame(161, k, f, 3, 1-( (((bossEnemyData[i*7+4]&0xFFFF) >> 8 & 3) == 0 ? 1 : 0) ));
                    }
                    else
                    {                        
                        drawFrame(161, k, f, 3, 3-( (((bossEnemyData[i*7+4]&0xFFFF) >> 8 & 3) == 2 ? 1 : 0) ));
                    }
                }

                // draw arms on enemy
                if (bossArmCount > 0)
                {
                    // Each enemy's records start at its index times armsPerBossEnemy, as they are laid out.
                    // Each record is 26 ints: a segment count, one int not read here, then up to
                    // eight (angle, x, y) triplets.
                    armRow = i * armsPerBossEnemy;
                    for (k = 0; k < bossEnemyData[i*7+4]; k++) // arm count
                    {
                        direction = 0;
                        for (j = 0; j < bossArmData[armRow*ARM_RECORD_SIZE]; j++)
                        {
                            // The segment angles add up along the record. Shifting out the 8
                            // fraction bits and dividing by 45 gives an octant; for example, 90 <<
                            // 8 gives octant 2.
                            octant = ((direction += bossArmData[armRow*ARM_RECORD_SIZE+2+j*3]) >> 8) / 45;
                            
                            // Adding 2 turns the octant by 90 degrees, and & 7 wraps it into 0..7.
                            octant = (octant + 2) & 7;
                            f = bossArmData[armRow*ARM_RECORD_SIZE+2+j*3+1]; // segment x
                            int g = bossArmData[armRow*ARM_RECORD_SIZE+2+j*3+2]; // segment y
                            // Even and odd octants use sprites 124 and 123. The pair index (octant
                            // >> 1) maps to frames 0..3 in order.
                            drawFrame(124 - (octant & 1), offsetX + (f >> 8), offsetY + (g >> 8),
                                      3, (octant >> 1) < 2 ? 1 - ((octant >> 1) == 0 ? 1 : 0) : 3 - ((octant >> 1) == 2 ? 1 : 0));
                        }
    
                        armRow++;
                    }
                }

                // highlightIndex is cleared here, so the white disc shows for a single frame.
                if (highlightIndex == i) // highlighted enemy is drawn as a white disc once
                {
                    screenGraphics.setColor(0xffffff);
                    screenGraphics.fillArc(offsetX + (bossEnemyData[i*7] + 0xBF00 >> 8) - 11, offsetY + (bossEnemyData[i*7+1] + 0x2f00 >> 8) - 11, 22, 22, 0, 360);
                    highlightIndex = -1;
                } else if (blinking && bossEnemyData[i*7+6] < 340)
                {
                    drawFrame(bossEnemyBlinkFrame, offsetX + (bossEnemyData[i*7] + 0xBF00 >> 8), offsetY + (bossEnemyData[i*7+1] + 0x2f00 >> 8), 3, 0);
                } else
                {
                    drawFrame(bossEnemyFrame, offsetX + (bossEnemyData[i*7] + 0xBF00 >> 8), offsetY + (bossEnemyData[i*7+1] + 0x2f00 >> 8), 3, 0);
                }
            }
        }

        // shot frame: flashes while powerTimer is active
        if (powerTimer >= 0)
            k = 164 - ((scaledPlayTime & 0x1FF) < 256 ? 1 : 0);
        else
            k = 162;
        
        for (int i = 0; i < shotCount; i++)
        {
            // shotPositions holds x, y pairs in 8.8 for each of the shotCount shots.
            drawFrame(k, offsetX + (shotPositions[i<<1] >> 8), offsetY + (shotPositions[(i<<1)+1] >> 8), 3, 0);
        }
        
        // draw debris
        for (int i = 0; i < debrisCount; i++)
        {
        	// Each debris entry takes 4 ints, and the first two are x and y in 8.8.
        	f = debrisData[i << 2] >> 8;
            k = debrisData[(i << 2) + 1] >> 8;
            drawFrame(165, offsetX + f, offsetY + k, 3, 0);
        }
        // draw enemy power bar
        screenGraphics.setColor(0xffffff);
        for (int i = 0; i < bossEnemyCount; i++)
        {
            // Bars are 34 pixels wide and 38 apart, centred on the 240-pixel screen: 103 + 17 =
            // 120.
            if (bossEnemyCount == 1)
                k = 103;
            else if (bossEnemyCount == 2)
                k = (i == 0) ? 84 : 122;
            else
                k = (i == 0) ? 65 : ((i == 1) ? 103 : 141);
            // The bar is scaled to 32 pixels against bossEnemyMaxHitPoints, which must not be zero. For
            // example, power 50 of 100 fills 16 pixels.
            f = (32 * bossEnemyData[i*7+3]) / bossEnemyMaxHitPoints; // hit points
            screenGraphics.setColor(0xffffff);
            screenGraphics.fillRect(k, 33, 34, 6);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(k + 1, 34, 32, 4);
            screenGraphics.setColor(0xff0000);
            screenGraphics.fillRect(k + 1, 34, f, 4);
        }
    }

    /**
     * left, top and width are not used. The view is fixed at 0, 0 with width 240; height and
     * rotation are passed on.
     */
    private static void drawModel(int left, int top, int width, int height, int rotation) // draws the loaded model
    {
        drawWireframe(mapModelPointCount, mapModelPoints, mapModelLines, 0, 0, SCREEN_WIDTH, height, rotation, 94208, 2100, 0);
    }

    /**
     * Draws a wireframe model. The points are rotated around the vertical axis,
     * projected and connected with lines. 'polyData' holds groups of
     * [line count, color index, vertex index pairs...], ended by a value
     * less or equal zero.
     * 
     * @param pointCount  number of points
     * @param point       point coordinates (x, y, z)
     * @param polyData    line groups
     * @param x           left of the view
     * @param y           top of the view
     * @param width       width of the view
     * @param height      height of the view
     * @param rotation    rotation angle in degrees
     * @param mapScale    projection scale
     * @param cameraDepth distance added to the depth of each point
     * @param roll        tilting of the lines
     */
    private static void drawWireframe(int pointCount, short[] point, short[] polyData, int x,
            int y, int width, int height, int rotation, int mapScale, int cameraDepth, int roll) {
        // rotation matrix around the vertical axis
        int[] mat = new int[9];
        // The identity is set first, but only mat[4] keeps its 256; y passes through unchanged, so
        // this turns points around the vertical axis.
        mat[0] = 256;
        mat[4] = 256;
        mat[8] = 256;
        
        // Table entries shifted right by 7 act as 8.8 factors, matching the >>8 after each
        // product. An index of rotation + 270 reads the value 90 degrees back. rotation must not
        // be negative, or % 360 yields a negative index.
        mat[0] = (cosineTable[(rotation) % 360] >> 7);
        mat[2] = (-cosineTable[(rotation + 270) % 360] >> 7);
        mat[6] = (cosineTable[(rotation + 270) % 360] >> 7);
        mat[8] = (cosineTable[(rotation) % 360] >> 7);
        // rotate points
        for (int i = 0; i < pointCount; i++) {
            projectedPoints[i * 3] = ((mat[0] * point[i * 3] + mat[2] * point[i * 3 + 2]) >> 8);
            projectedPoints[i * 3 + 1] = (mat[4] * point[i * 3 + 1] >> 8);
            projectedPoints[i * 3 + 2] = ((mat[6] * point[i * 3] + mat[8] * point[i * 3 + 2]) >> 8);
        }
        int tx, ty, polyPointer = 0, polyLen;
        // z over depth gives the projection factor, and >>16 turns it back into pixels. For
        // example, mapScale 94208 and height 320 give z = 30146560; a point at depth 0 plus
        // cameraDepth 2100 gives ti = 14355, so x = 512 maps to 512 * 14355 >> 16 = 112 pixels
        // from the centre. The product must fit in an int, which holds for screen-sized heights.
        int z = mapScale * height, ti;
        for (int i = 0; i < pointCount; i++) {
            tx = projectedPoints[i * 3 + 2] + cameraDepth;
            // A point at or behind the camera plane is marked with -0x7FFF in its x slot. Any line
            // touching that point is then skipped when drawing.
            if (tx > 0) {
                ti = z / tx;
                projectedPoints[i * 3] = projectedPoints[i * 3] * ti >> 16;
                projectedPoints[i * 3 + 1] = projectedPoints[i * 3 + 1] * ti >> 16;
            } else
                projectedPoints[i * 3] = -0x7FFF; // do not draw
        }

        // polyData must end with a count of zero or less, or this loop reads past the end of the
        // array.
        while ((polyLen = polyData[polyPointer]) > 0) {
            int clrVal = polyData[polyPointer + 1] & 255;
            // The & 255 still allows values up to 255, but bandColors has only 7 entries, so
            // colour indices in the data must be 0 to 6.
            clrVal = bandColors[clrVal];
            screenGraphics.setColor(clrVal);
            polyPointer += 2;
            for (int p0 = 0; p0 < polyLen; p0++) {
                tx = projectedPoints[polyData[polyPointer] * 3]; // X of start
                ty = projectedPoints[polyData[polyPointer + 1] * 3]; // X of end
                if (tx != -0x7FFF && ty != -0x7FFF) {
                    int y0 = projectedPoints[polyData[polyPointer] * 3 + 1]; // Y of start
                    int y1 = projectedPoints[polyData[polyPointer + 1] * 3 + 1]; // Y of end
                    if (clrVal >= 0) {
                        if (roll > 0) {
                            screenGraphics.drawLine(x + (width >> 1) + tx + ((y0 - y1) * roll >> 8), y + (height >> 1) + y0 + ((tx - ty) * roll >> 8),
                            x + (width >> 1) + ty + ((y1 - y0) * roll >> 8), y + (height >> 1) + y1 + ((ty - tx) * roll >> 8));
                        } else {
                            screenGraphics.drawLine(x + (width >> 1) + tx, y + (height >> 1) + y0, x + (width >> 1) + ty,
                                    y + (height >> 1) + y1);
                        }
                    }
                }
                polyPointer += 2;
            }
        }      
    }

    /**
     * Loads the model from resources and builds the sphere model.
     */
    private static void loadWireframeModels() {
        mapHiddenTimer = mapBlinkCountdown = mapStretchScale = mapStretchTimer = mapSpinJumpAngle = mapSpinJumpTimer = mapTiltJitterTimer = -1;
        bandColors = new int[7];
        try {
           
        	openResource("b0", 21517L);            
            mapModelPointCount = resourceStream.readShort(); // number of points
            mapModelPoints = new short[mapModelPointCount*3];
            for (int i = 0; i < mapModelPointCount*3; i++) mapModelPoints[i] = resourceStream.readShort();
            short count;
            mapModelLines = new short[count = resourceStream.readShort()];
            for (int i = 0; i < count; i++)
                mapModelLines[i] = resourceStream.readShort();
            
            short remap[] = new short[] { 4, 3, 0, 2, 1 }; // color index remap

            short segs;
            // Each group takes 2 + 2 * segs shorts. mapModelLineCount ends up as the total line count,
            // and the walk needs a count of zero or less at the end of the file data.
            for (int i = mapModelLineCount = 0; (segs = mapModelLines[i]) > 0; i += 2 + (segs << 1))
            {
                // Colour indices read from the file must be 0 to 4, or the remap lookup throws.
                mapModelLines[i + 1] = remap[mapModelLines[i + 1]];
                mapModelLineCount += segs;
            }         
            // If reading fails, the exception is ignored and the sphere below is still built.
            closeResource();

        } catch (Exception e)
        {
        }

        // sphere points: south pole, 8 rings of 16 points, north pole
        spherePointCount = 130;
        // The sphere has 1 + 8 * 16 + 1 = 130 points, each as x, y, z.
        spherePoints = new short[130 * 3];
        int i = 0;
        spherePoints[i++] = (short) (0);
        spherePoints[i++] = (short) (-512);
        spherePoints[i++] = (short) (0);
        for (int la = 0; la < 8; la++)
        {
            // Latitude steps by 20 degrees, from -70 for la = 0 to 70 for la = 7.
            int latitude = (la + 1) * 180 / 9 - 90;
            for (int lo = 0; lo < 16; lo++)
            {
                int longitude = lo * 360 / 16;
                // Adding 360 keeps the index positive for negative latitudes. The product of two
                // shifted entries has 16 fraction bits, and << 9 >> 16 scales it to the radius 512
                // used at the poles.
                int x = (cosineTable[(longitude + 270) % 360] >> 7) * (cosineTable[(latitude + 360) % 360] >> 7) << 9 >> 16;
                int y = cosineTable[(latitude + 270) % 360] << 9 >> 15;
                int z = (cosineTable[(longitude) % 360] >> 7) * (cosineTable[(latitude + 360) % 360] >> 7) << 9 >> 16;
                spherePoints[i++] = (short) (x);
                spherePoints[i++] = (short) (y);
                spherePoints[i++] = (short) (z);
            }
        }
        spherePoints[i] = (short) (0);
        spherePoints[i + 1] = (short) (512);
        spherePoints[i + 2] = (short) (0);

        // sphere lines, one group per color band
        sphereLines = new short[495];
        // The array size is exact. Band 0 takes 2 + 32 shorts, bands 1 to 5 take 2 + 64 each, band
        // 6 takes 2 + 128, and the terminator takes one more: 34 + 330 + 130 + 1 = 495.
        int lineIndex = 0;
        for (i = 0; i < 7; i++)
        {        
            // The ring pairs run 3/4, 3/4, 2/5, 2/5, 1/6, 1/6, 0/7 for i = 0 to 6. Ring r, step j
            // is point 1 + r * 16 + j.
            int lolimit = 3 - i / 2;
            int hilimit = 4 + i / 2;
            if (i == 0) // meridian segments between the two middle rings
            {
                sphereLines[lineIndex++] = (short) (16);
                sphereLines[lineIndex++] = (short) (i); // band     
                for (int j = 0; j < 16; j++)
                {
                    sphereLines[lineIndex++] = (short) (1 + (lolimit << 4) + j);
                    sphereLines[lineIndex++] = (short) (1 + (hilimit << 4) + j);
                }
            } else if (i == 6) // meridian segments at both poles
            {
                sphereLines[lineIndex++] = (short) (64);
                sphereLines[lineIndex++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    sphereLines[lineIndex++] = (short) (0);
                    sphereLines[lineIndex++] = (short) (j + 1);
                    sphereLines[lineIndex++] = (short) (j + 1);
                    sphereLines[lineIndex++] = (short) (j + 17);
                    sphereLines[lineIndex++] = (short) (j + 113);
                    // 129 is the last point and 113 + j is ring 7. The pole at point 0 links to
                    // ring 0 at 1 + j, and ring 0 links on to ring 1 at 17 + j.
                    sphereLines[lineIndex++] = (short) (spherePointCount - 1);
                    sphereLines[lineIndex++] = (short) (j + 97);
                    sphereLines[lineIndex++] = (short) (j + 113);
                }

            } else if ((i & 1) == 1) // ring segments
            {
                sphereLines[lineIndex++] = (short) (32);
                sphereLines[lineIndex++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    sphereLines[lineIndex++] = (short) (1 + (lolimit << 4) + j);
                    // (j + 1) % 16 links the last point of the ring back to the first, closing it.
                    sphereLines[lineIndex++] = (short) (1 + (lolimit << 4) + (j + 1) % 16); // next
                    sphereLines[lineIndex++] = (short) (1 + (hilimit << 4) + j);
                    sphereLines[lineIndex++] = (short) (1 + (hilimit << 4) + (j + 1) % 16);
                }

            } else // meridian segments to the next ring inwards
            {
                sphereLines[lineIndex++] = (short) (32);
                sphereLines[lineIndex++] = (short) (i); // band
                for (int j = 0; j < 16; j++) {
                    sphereLines[lineIndex++] = (short) (1 + (lolimit << 4) + j);
                    sphereLines[lineIndex++] = (short) (1 + ((lolimit + 1) << 4) + j);
                    sphereLines[lineIndex++] = (short) (1 + (hilimit << 4) + j);
                    sphereLines[lineIndex++] = (short) (1 + ((hilimit - 1) << 4) + j);
                }
            }
        }
        sphereLines[lineIndex] = (short) (0); // terminator
        // projectedPoints is scratch shared by both models, so it is sized for whichever has more
        // points.
        projectedPoints = new int[3 * (mapModelPointCount > spherePointCount ? mapModelPointCount : spherePointCount)];
    }

    /**
     * Displays a text without a box.
     * 
     * @param text text
     * @param duration display time in ms
     * @param pauseGame not used
     */
    private static void showMessage(String text, int duration, boolean pauseGame)
    {
        showTextBoxSized(text, duration, false, false, 8);
    }

    /**
     * Displays a text inside a framed box.
     * 
     * @param text text
     * @param duration display time in ms
     * @param pauseGame whether a pause is set
     * @param framed not used
     */
    private static void showTextBox(String text, int duration, boolean pauseGame, boolean framed)
    {
        showTextBoxSized(text, duration, pauseGame, true, 8);
    }

    private static void showTextBoxSized(String text, int duration, boolean pauseGame, boolean framed, int align)
    {
        if (framed) layoutTextBox(text, duration, pauseGame, framed, 8, 51151, 789, 32894); // framed box
        else layoutTextBox(text, duration, pauseGame, framed, 8, 14220040, 789, 789);
    }

    private static void layoutTextBox(String text, int duration, boolean pauseGame, boolean framed, int align,
            int textColor, int fillColor, int borderColor)
    {
        GameScreen.textBoxTextColor = textColor;
        GameScreen.textBoxFillColor = fillColor;
        GameScreen.borderColor  = borderColor;
        textBoxTimeLeft = duration;
        boxVisible  = framed;
        openPanel(!boxVisible && (GameScreen.borderColor >= 0) ? 512 : 0, text, 8, 39, 224, 319 - fontHeight(0) - 31 - 16, 6, 6, align, true);
        if (pauseGame)
            pausePlay(framed, duration+1000);
    }

    private static void resetText()
    {
        textBoxTimeLeft = -1;
        gamePaused = false;
    }

    /**
     * Draws text box using pre-set values.
     * 
     * @see #showMessage
     * @see #showTextBox
     */
    private static void drawTextBox()
    {
        if (boxVisible)
        {
            // fill & draw border of message box
            screenGraphics.setColor(textBoxFillColor);
            screenGraphics.fillRect(boxX, boxY, boxWidth, boxHeight);
            screenGraphics.setColor(borderColor);
            screenGraphics.drawRect(boxX, boxY, boxWidth, boxHeight);
        }

        // draw text into message box
        screenGraphics.setColor(textBoxTextColor);
        textOutlineColor = borderColor;
        drawRows(boxTextFont, boxTextX, boxTextY, boxFirstRow);
    }

    private static void updateAreaCompleteScreen(int delta) {

    	phaseTimer += delta; // logical time counter
        if (phaseTimer < 1500) updatePartAnimations(delta); // update part animations

        // Until 2500 sparks are added on every call and the method returns early, so the text
        // below waits.
        if (phaseTimer < 2500)
        {
            // particles around the area's origin
            addSpark(areaOrigins[completedArea << 1] + nextRandom() % 128 << 8, areaOrigins[(completedArea << 1) + 1] + nextRandom() % 115 << 8);
            addParticleFull(areaOrigins[completedArea << 1] + nextRandom() % 128 << 8, areaOrigins[(completedArea << 1) + 1] + nextRandom() % 115 << 8, (nextRandom() & 3) > 0, true);

            return;
        }

        // This holds on exactly one call, the one that crosses 2500, as long as delta is positive.
        if (phaseTimer - delta < 2500) // first frame after the particles
        {
            sparkCount = 0;
            particleTotal = 0;

            startSound(14, 146, 1);

            // completedArea 2 shows no text here.
            switch (completedArea) // text
            {
            case 0: layoutTextBox(labels[92], ENDLESS_DURATION, false, false, 4, 51151, -1, 789); break;
            case 1: layoutTextBox(labels[93], ENDLESS_DURATION, false, false, 4, 51151, -1, 789); break;
            case 3: layoutTextBox(labels[94], ENDLESS_DURATION, false, false, 4, 51151, -1, 789); break;
            case 4: layoutTextBox(labels[95], ENDLESS_DURATION, false, false, 4, 51151, -1, 789); break;
            default: break;
            }            

            pausePlay(false, Integer.MAX_VALUE);
        }
    }

    // draw intro 
    private static void drawGameStartAnimation()
    {
        int x, y, w, h;
        
        // The intro timeline runs as follows: grid until 2000, the sphere until 9900, and a fade
        // from 9400 on.
        if (phaseTimer >= 0 && phaseTimer < 1000) // vertical grid lines grow downwards
        {
            screenGraphics.setColor(789);
            screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);

            screenGraphics.setColor(0x2939);
            for (x = 0; x < SCREEN_WIDTH; x += 8)
                screenGraphics.drawLine(x, 0, x, 320 * phaseTimer / 1000);
        }

		if (phaseTimer >= 1000 && phaseTimer < 2000) // horizontal grid lines grow to the right
		{
			screenGraphics.setColor(789);
			screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
	
			screenGraphics.setColor(0x2939);
			for (x = 0; x < SCREEN_WIDTH; x += 8)
				screenGraphics.drawLine(x, 0, x, 319);
			
			x = SCREEN_WIDTH * (phaseTimer - 1000) / 1000;
			for (y = 0; y < 320; y += 8)
	            screenGraphics.drawLine(0, y, x, y);

			// grid crossing points
			screenGraphics.setColor(0x525A);
            for (int dotX = 0; dotX < x; dotX += 8) {
				for (y = 0; y < 320; y += 8) {
					// A line with equal ends draws a single pixel.
					screenGraphics.drawLine(dotX, y, dotX, y);
				}
			}
		}      

		if (phaseTimer >= 2000 && phaseTimer < 9900) {
            drawCornerFrame(51151, 3, 3, 234, 319 - fontHeight(0) - 6, true, true);

            // sphere fills the screen, then shrinks and moves down
            if (phaseTimer < 8400) {
                x = 0;
                y = 0;
                w = SCREEN_WIDTH;
                h = 320;
            }
            else if (phaseTimer < 9400) {
                // Over 1000 ms the size falls from 240 x 320 to 17 x 17. At 9400 this gives x =
                // 112 and y = 212, the same as the fixed values below, so there is no jump.
                w = SCREEN_WIDTH - 223 * (phaseTimer - 8400) / 1000;
                h = 320 - 303 * (phaseTimer - 8400) / 1000;
                x = SCREEN_CENTER_X - (w >> 1);
                y = 160 + 60 * (phaseTimer - 8400) / 1000 - (h >> 1);
            }
            else {
                w = 17;
                h = 17;
                x = 112;
                y = 212;
            }

            // highlighted bands move every second, later all bands fade to the highlight color
            if (phaseTimer < 6000) {
            	// The lit band index steps 0, 2, 4, 6 each second, and the bands next to it light
            	// as well. The colour fades in over the first 256 ms and out over the last 256 ms
            	// of each second.
            	int band = 2 * ((phaseTimer - 2000) / 1000);
            	int cycleTime;
            	int color;
            	if ((cycleTime = (phaseTimer - 2000) % 1000) < 256) color = blendColor(0x4C57, 0xC7CF, cycleTime);
            	else if (cycleTime >= 744) color = blendColor(0xC7CF, 0x4C57, cycleTime - 744);
            	else color = 0xC7CF;

                for (int i = 0; i < 7; i++)
                    bandColors[i] = i >= band - 1 && i <= band + 1 ? color : 0x4C57;
            }
            else {
              	int color = 0xC7CF;
              	// All bands fade to the highlight colour over 256 ms.
              	if (phaseTimer < 6256) color = blendColor(0x4C57, 0xC7CF, phaseTimer - 6000);
                for (int i = 0; i < 7; i++)
                    bandColors[i] = color;
            }            

            // spin, speeding up after 8 seconds
            int rotation = phaseTimer < 8000 ? phaseTimer>>4 : (phaseTimer>>4)+((phaseTimer-8000)*(phaseTimer-8000)>>16);
            drawWireframe(spherePointCount, spherePoints, sphereLines,
                    x, y, w, h, rotation, 94208, 2100, 0);
		}
		drawSoftKeys(28, -1);

        if (phaseTimer > 9400) // fade out
            drawWipe(0, true, ((phaseTimer-9400)<<8)/500);
    }

    /**
     * Advances the scripted sequence by delta milliseconds. Each block is keyed to a range of
     * phaseTimer. The countdowns in the >= 9800 block re-arm at random once they go negative.
     */
    private static void updateLevelCompleteSequence(int delta) {
        phaseTimer += delta;
        if (phaseTimer < 1500) {
            updatePartAnimations(delta);
        }
        if (phaseTimer < 5500) {
            int edgeY=0;
            int offsetX=0;
            int sparkY = 0;
            topBarDirty = true;
            // sparks are emitted in 75 ms steps, using a local copy of the timeline
            int t = phaseTimer;
            // sparkStepLeftover carries the leftover milliseconds between calls, so a long frame emits
            // several steps and a short one may emit none. t advances with each step, so those
            // sparks land at their own timeline positions.
            for (sparkStepLeftover += delta; sparkStepLeftover > 75; sparkStepLeftover -= 75) {
                int stepTime = t;
                if (stepTime < 500) {
                    // Positions are fixed point with 8 fraction bits. At stepTime = 250, offsetX = 31 << 8 =
                    // 7936 and sparkY = 1920, giving a pair mirrored around 49152.
                    offsetX = (stepTime * 62 << 8) / 500;
                    sparkY = (stepTime * 15 << 8) / 500;
                    addSpark(49152 + offsetX, sparkY);
                    addSpark(49152 - offsetX, sparkY);
                } else if (stepTime < 1000) {
                    stepTime -= 500;
                    edgeY = 3840 + (stepTime * 65 << 8) / 500;
                    addSpark(65024, edgeY);
                    addSpark(33280, edgeY);
                } else if (stepTime < 1500) {
                    stepTime -= 1000;
                    offsetX = (stepTime * 20 << 8) / 500;
                    sparkY = 20480 + (stepTime * 32 << 8) / 500;
                    addSpark(65024 - offsetX, sparkY);
                    addSpark(33280 + offsetX, sparkY);
                } else if (stepTime < 2500) {
                    stepTime -= 1500;
                    // The drop grows with stepTime on every 75 ms step, so entityData[1] falls faster
                    // each step.
                    entityData[1] -= (stepTime * 75) >> 4;
                } else {
                    entityData[1] = 84480;
                    stepTime -= 2500;
                    for (int n = 0; n < 1 + stepTime / 1500; n++) {
                        // One spark per step, plus one more for every 1500 ms past 2500, each
                        // inside a 128 by 115 box at areaOrigins[4], areaOrigins[5].
                        addSpark((areaOrigins[4] + nextRandom() % 128) << 8, (areaOrigins[5] + nextRandom() % 115) << 8);
                    }
                }
                t += 75;
            }
        } else if ((phaseTimer - delta) < 5500) {
            sparkCount = 0;
            particleTotal = 0;
            startSound(9, 165, 1);
            pausePlay(false, 0x7fffffff);
        }
        if (phaseTimer >= 9800) {
            mapTiltJitterTimer -= delta;
            mapSpinJumpTimer -= delta;
            mapStretchTimer -= delta;
            mapStretchScale += delta;
            mapBlinkCountdown -= delta;
            mapHiddenTimer -= delta;
            if (mapTiltJitterTimer < 0 && nextRandom() % 6 == 0) {
                mapTiltJitterTimer = 120 + nextRandom() % 600;
                if (true) {
                    nextRandom();
                }
            }
            if (mapSpinJumpTimer < 0 && nextRandom() % 8 == 0) {
                mapSpinJumpTimer = 100 + nextRandom() % 220;
                mapSpinJumpAngle = 30 + (nextRandom() & 0x1f);
            }
            if (mapStretchTimer < 0 && nextRandom() % 12 == 0) {
                mapStretchTimer = 50 + nextRandom() % 300;
                mapStretchScale = 256 + (nextRandom() & 0x1ff);
            }
            if (mapBlinkCountdown < 0) {
                // mapHiddenTimer is the 30..129 ms gap in which drawLevelCompleteSequence skips the wireframe.
                mapHiddenTimer = 30 + nextRandom() % 100;
                int spread;
                // The random spread shrinks from 1200 ms at 9800 to a floor of 1000 ms from 10800
                // on. The +1200 keeps blinks at least 1200 ms apart beyond the mapHiddenTimer gap.
                if ((spread = (6000 - ((phaseTimer - 9800))) / 5) < 1000) {
                    spread = 1000;
                }
                mapBlinkCountdown = mapHiddenTimer + 1200 + nextRandom() % spread;
            }
        }
        if (phaseTimer >= 15200) {
            // Same crossing test: the text box is laid out only on the frame that reaches 15200.
            if ((phaseTimer - delta) < 15200) {
                if (currentLevel < 4) {
                    layoutTextBox(labels[96], ENDLESS_DURATION, false, false, 12, 0xc7cf, -1, -1);
                } else {
                    layoutTextBox(labels[97], ENDLESS_DURATION, false, false, 12, 0xc7cf, -1, -1);
                }
            }
        }
        int time;
        if (currentLevel >= 4 && (time = phaseTimer) >= 15200) {
            if (endingStage == 0) {
                // endingStage still holds 0 only on the first frame past 15200, before it is set
                // below.
                startSound(10, 250, 1);
            }
            if (time < 24088) {
                endingStage = 1;
            } else if (time < 55196) {
                endingStage = 2;
            } else {
                // After 55196 each stage lasts 4444 ms, so stage 14 begins at 104080, the time
                // that enables soft key 28 in drawLevelCompleteSequence.
                endingStage = 3 + (time - 55196) / 4444;
            }
            if (endingStage != previousEndingStage) {
                if (endingStage >= 3) {
                    // Stages 3..13 show labels 120..130. Stage 14 shows 131, or 132 when speedFactor
                    // is 384.
                    int iTextType = 120 + endingStage - 3;
                    if (endingStage == 14) {
                        iTextType = 131;
                        if (speedFactor == 384) {
                            iTextType = 132;
                        }
                    }
                    if (endingStage <= 14) {
                        wrapText(512, labels[iTextType], SCREEN_WIDTH, 65536, true);
                    }
                }
            } else {
                if (endingStage == 2 && phaseTimer >= 37420) {
                    int tallyLine;
                    // tallyLine steps from -1 to 3, once per 4444 ms, across the 17776 ms before 55196.
                    // For example, phaseTimer 46308 leaves 8888, and 8888*4/17776 = 2, so tallyLine = 1.
                    // Comparing with shownTallyLine makes each label, and the score bonus, happen
                    // only when tallyLine changes.
                    if ((tallyLine = 3 - ((55196 - phaseTimer) << 2) / 17776) != shownTallyLine) {
                        String tallyText = labels[tallyLine + 116];
                        if (tallyLine == 1) {
                            tallyText = replaceParam(tallyText, new StringBuffer().append(currentScore).toString(), 1);
                        }
                        if (tallyLine == 2) {
                            tallyText = replaceParam(tallyText, new StringBuffer().append(ballsLeft).toString(), 1);
                        }
                        if (tallyLine == 3) {
                            currentScore += ballsLeft * 50000;
                            tallyText = replaceParam(tallyText, new StringBuffer().append(currentScore).toString(), 1);
                        }
                        wrapText(512, tallyText, SCREEN_WIDTH, 65536, true);
                        shownTallyLine = tallyLine;
                    }
                }
            }
            previousEndingStage = endingStage;
            if (endingStage >= 3) {
                if (endingStage < 15) {
                    // Position within the current 4444 ms stage, 0..4443, which drawLevelCompleteSequence turns
                    // into the text slide.
                    endingStageTime = (time - 55196) % 4444;
                }
                if (endingStage >= 14) {
                    endingStage = 19;
                }
            }
        }
    }

    
    /**
     * Draws the sequence once phaseTimer reaches 5500. Before that nothing is drawn.
     */
    private static void drawLevelCompleteSequence() {
        if (phaseTimer < 5500) {
            return;
        }
        int fullHeight = 319 - fontHeight(0) - 6;
        // Shrunken frame. With fullHeight = 300 it starts at y 28 with height 68, instead of y 3 with
        // height 300.
        int top = 3 + (fullHeight >> 1) - (fullHeight * 80) / 192;
        int height = (fullHeight * 44) / 192;
        boolean showBackdrop = true;
        if (phaseTimer < 6000 || phaseTimer >= 9300) {
            top = 3;
            height = fullHeight;
        } else if (phaseTimer >= 6000 && phaseTimer < 6500) {
            // Linear shrink over 500 ms, reversed over 8800..9300. showBackdrop is false only while the
            // frame moves.
            top = 3 + ((top - 3) * (phaseTimer - 6000)) / 500;
            height = fullHeight + ((height - fullHeight) * (phaseTimer - 6000)) / 500;
            showBackdrop = false;
        } else if (phaseTimer >= 8800 && phaseTimer < 9300) {
            top += ((3 - top) * (phaseTimer - 8800)) / 500;
            height += ((fullHeight - height) * (phaseTimer - 8800)) / 500;
            showBackdrop = false;
        }
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        if (currentLevel >= 4 && endingStage == 2 && phaseTimer >= 30754) {
            screenGraphics.setColor(0x2939);
            int gridTime;
            if ((gridTime = phaseTimer - 30754) < 2222) {
                int lineEnd = SCREEN_WIDTH - (gridTime * SCREEN_WIDTH) / 2222;
                for (int y = 0; y < 320; y += 8) {
                    screenGraphics.drawLine(0, y, lineEnd, y);
                }
                for (int x = 0; x < SCREEN_WIDTH; x += 8) {
                    screenGraphics.drawLine(x, 0, x, 320);
                }
            } else if (gridTime < 4444) {
                int lineEnd = 320 - ((gridTime - 2222) * 320) / 2222;
                for (int x = 0; x < SCREEN_WIDTH; x += 8) {
                    screenGraphics.drawLine(x, 0, x, lineEnd);
                }
            }
        }
        boolean showMainBox = false;
        if (phaseTimer < 30754) {
            showMainBox = true;
        }
        drawCornerFrame(0xc7cf, 3, top, 234, height, showBackdrop, showMainBox);
        // The screen is cleared after the frame is drawn, so the frame no longer shows once the
        // stages pass 55196.
        if (phaseTimer >= 55196) {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        }
        for (int band = 0; band < 5; band++) {
            if (phaseTimer >= 9800) {
                // 600 ms cycle: 300 ms red, 300 ms dim.
                bandColors[band] = phaseTimer % 600 < 300 ? 0xff0000 : 0x4c57;
            } else if (band == 2) {
                if (phaseTimer < 6700) {
                    bandColors[band] = 0xc7cf;
                } else if (phaseTimer < 8600) {
                    bandColors[band] = phaseTimer % 600 < 300 ? 0xff0000 : 0x4c57;
                } else {
                    bandColors[band] = 0x4c57;
                }
            } else {
                bandColors[band] = 0x4c57;
            }
        }

        if (phaseTimer < 9800) {
            drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0), phaseTimer >> 4);
        } else if (phaseTimer < 14700) {
            // The spin accelerates. At 1000 ms past 9800 the extra term is 1000000 >> 14 = 61.
            int rotation = (phaseTimer >> 4) + (((phaseTimer - 9800) * (phaseTimer - 9800)) >> 14);
            int roll = 0;
            int viewTop = 0;
            int viewHeight = 319 - fontHeight(0);
            if (mapTiltJitterTimer >= 0) {
                roll = (nextRandom() & 0x7f);
            }
            if (mapSpinJumpTimer >= 0) {
                rotation -= mapSpinJumpAngle;
            }
            if (mapStretchTimer >= 0) {
                int stretchedHeight = (viewHeight * mapStretchScale) >> 8;
                viewTop = -((stretchedHeight - viewHeight) >> 1);
                viewHeight = stretchedHeight;
            }
            if (mapHiddenTimer < 0) {
                drawWireframe(mapModelPointCount, mapModelPoints, mapModelLines, 0, viewTop, SCREEN_WIDTH, viewHeight, rotation, 0x17000, 2100, roll);
            }
        } else if (phaseTimer >= 15200) {
            if (currentLevel < 4 || phaseTimer < 15200) {
                drawTextBox();
            }
        }
        if (currentLevel >= 4) {
            if (endingStage == 1) {
                drawTextBox();
            }
            if (endingStage == 2) {
                if (phaseTimer < 37420) {
                    int stageTime = phaseTimer - 24088;
                    int litStep;
                    // litStep is rounded down to an even count, so the lit bands change every 1666 ms
                    // rather than every 833.
                    if ((litStep = stageTime / 833) > 0 && (litStep & 1) == 1) {
                        litStep--;
                    }
                    for (int band = 0; band < 7; band++) {
                        if (stageTime > 8888) {
                            // Past 8888 ms all bands fade toward 0, with weight 0..256 over 4444
                            // ms.
                            int weight = ((stageTime - 8888) << 8) / 4444;
                            bandColors[band] = blendColor(0x4c57, 0, weight);
                        } else if ((7 - band - 1) > (litStep - 4)) {
                            bandColors[band] = 0xc7cf;
                        } else {
                            bandColors[band] = 0x4c57;
                        }
                    }

                    int depth;
                    // Zoom falls by 0xffff every 2499 ms and reaches the floor of 2100, the value
                    // used for the earlier wireframe, at stageTime = 2499.
                    if ((depth = 67635 - stageTime * 0xffff / 2499) < 2100) {
                        depth = 2100;
                    }
                    drawWireframe(spherePointCount, spherePoints, sphereLines, 0, 0, SCREEN_WIDTH, 320, (stageTime >> 6) % 360, 0x17000, depth, 0);
                } else {
                    int slotTime;
                    // The blend weight ramps over the 1111 ms at each end of every 4444 ms slot.
                    // The middle 2222 ms use the full colour.
                    if ((slotTime = (55196 - phaseTimer) % 4444) < 1111) {
                        screenGraphics.setColor(blendColor(0, 0xc7cf, (slotTime << 8) / 1111));
                    } else if (slotTime > 3333) {
                        screenGraphics.setColor(blendColor(0, 0xc7cf, ((4444 - slotTime) << 8) / 1111));
                    } else {
                        screenGraphics.setColor(0xc7cf);
                    }
                    drawRows(512, 0, 160 - ((textRowCount * fontHeight(512)) >> 1), 0);
                }
            }
            if (endingStage >= 3) {
                int halfTextHeight = (textRowCount * fontHeight(512)) >> 1;
                int slide;
                if (((endingStage & 1) != 0) && (endingStage != 19)) {
                    // Odd stages slide from -256 to 256 and even ones back, so consecutive stages
                    // alternate direction. Stage 19 holds at 0 in its second half.
                    slide = -256 + ((endingStageTime << 9) / 4444);
                } else {
                    slide = 256 - ((endingStageTime << 9) / 4444);
                }
                if (endingStage == 19 && endingStageTime > 2222) {
                    slide = 0;
                }
                int cube;
                // slide stays within ±256, so the product peaks at 2048*256*2048 = 2^30 and still
                // fits an int. At slide = 256, textOffset = 8192, outside ±3200, so the text is hidden at
                // both ends of a stage and crosses the middle near slide = 0.
                int textOffset = (cube = (slide * slide * slide) >> 13) * slide * cube >> 17;
                if (halfTextHeight > 160) {
                    textOffset += slide << 3;
                }
                // Signed square, within ±256, that shifts every dot size along with the slide.
                int dotBias = (slide * abs(slide)) >> 8;
                for (int rowY = 0; rowY < 320; rowY += 16) {
                    int rowTerm = 0;
                    boolean onlyBaseFrames = false;
                    boolean useSprites = false;
                    int skew = 1;
                    if ((((endingStage - 1) >> 1) & 1) == 0) {
                        useSprites = true;
                    }
                    if ((((endingStage - 1) >> 2) & 1) == 1) {
                        onlyBaseFrames = true;
                    }
                    if (endingStage == 13) {
                        useSprites = false;
                    }
                    switch (endingStage % 5) {
                    case 1:
                    case 2:
                        skew = 3;
                        break;

                    case 0:
                        rowTerm = (rowY - 320) * (rowY - 320);
                        skew = ((endingStage + 3) * 3 >> 2) % 2;
                        break;

                    case 3:
                        rowTerm = (rowY - 160) * (rowY - 160);
                        skew = ((endingStage + 3) * 3 >> 2) % 2;
                        break;

                    case 4:
                        rowTerm = rowY * 160;
                        skew = ((endingStage + 3) * 3 >> 2) % 2;
                        break;
                    }
                    int xScale = (endingStage + 1) % 3;
                    // Java's % keeps the sign of the dividend, so the 0x40000000 bias keeps wave
                    // positive and its remainder in 0..512 while smoothedTime << 4 stays small.
                    int rowBase = rowTerm + (0x40000000 - (smoothedTime << 4));
                    for (int cellX = 0; cellX < SCREEN_WIDTH; cellX += 16) {
                        int dx = (cellX - SCREEN_CENTER_X) * xScale;
                        int wave = dx * dx + rowBase + ((rowY * dx * skew) >> 1);
                        int dotSize;
                        // The sum is taken before the shift: (0..256 + dotBias) >> 5 gives -8..16,
                        // clamped to 7. Zero or less draws nothing in this 16-pixel cell.
                        if ((dotSize = abs((wave >> 6) % 513 - 256) + dotBias >> 5) > 7) {
                            dotSize = 7;
                        }
                        if (dotSize > 0) {
                            if (useSprites) {
                                if (!onlyBaseFrames && dotSize > 2) {
                                    drawFrame(47 + (dotSize - 3), cellX, rowY, 20, 0);
                                } else {
                                    drawFrame(22 + (dotSize - 1), cellX, rowY, 20, 0);
                                }
                            } else {
                                screenGraphics.setColor(0x343b);
                                screenGraphics.fillRect((cellX + 7) - dotSize, (rowY + 7) - dotSize, (dotSize << 1) + 2, (dotSize << 1) + 2);
                                screenGraphics.setColor(0xc7cf);
                                screenGraphics.fillRect((cellX + 7) - (dotSize >> 1), (rowY + 7) - (dotSize >> 1), dotSize, dotSize);
                            }
                        }
                    }
                }
                screenGraphics.setColor(0xffffff);
                if (textOffset > -3200 && textOffset < 3200) {
                    drawRows(512, 0, (160 - halfTextHeight) - (((textOffset * (halfTextHeight + 320)) / 3200)), 0);
                }
            }
        }
        if (phaseTimer < 6000) {
            // Fade-in over the first 500 ms, with weight 0..256.
            drawWipe(0xc7cf, false, ((phaseTimer - 5500) << 8) / 500);
        }
        int softKey = -1;
        if (currentLevel < 4 || phaseTimer >= 104080) {
            softKey = 28;
        }
        drawSoftKeys(softKey, -1);
    }

    
    /**
     * Busy screen: a scrolling band with a fading glow and a tunnel of nested rectangles.
     */
    private static void drawBusyTunnel() {
        screenGraphics.setColor(0);
        screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
        int lineColor = 37776;
        // The band position wraps every 380 pixels, so it spends part of each cycle below the
        // 320-pixel screen.
        int bandY = (smoothedTime >> 4) % 380;
        screenGraphics.setColor(lineColor);
        drawHLine(0, bandY, SCREEN_WIDTH);
        // fading gradient above the band
        for (int k = 0; k < 20; k++) {
            int fade = 256 - ((k << 8) / 20);
            int red = (fade * 0) >> 8;
            int green = (fade * 77) >> 8;
            int blue = (fade * 78) >> 8;
            screenGraphics.setColor((red << 16) + (green << 8) + blue);
            screenGraphics.fillRect(0, bandY - k * 3 - 1, SCREEN_WIDTH, 3);
        }

        screenGraphics.setColor(lineColor);
        // Starts at 1..16 and cycles every 16 frames, which gives the forward motion.
        int depth = 256 - (busyRepaintCount++ & 0xf) - 240;
        for (int rect = 15; rect >= 0; rect--) {
            if (depth == 0) {
                depth = 1;
            }
            // Perspective size is 2560 / depth. At depth = 128 the rectangle is 40 by 40 around (120,
            // 160), and the nearest ones are far larger than the screen.
            int left = SCREEN_CENTER_X - 2560 / depth;
            int top = 160 - 2560 / depth;
            screenGraphics.setColor(blendColor(0xc7cf, 0x4d4e, depth));
            screenGraphics.drawRect(left, top, (SCREEN_CENTER_X - left) << 1, (160 - top) << 1);
            depth += 16;
        }

        screenGraphics.setColor(0xc7cf);
        drawText(0, labels[19], 7, 310, 36);
    }

  /**
   * Applies one hit or trigger event. Returns false in area 2 and for events that hand the ball on
   * (drain, ramps, kickers). Also returns false when node 68 option 8 enters the boss stage. Otherwise
   * it returns true. While tilted, most scoring branches return true at once and make no sound.
   */
  private static boolean applyAction(int ball, int node, int option) {
    if (currentArea == 2) {
      return false;
    }
    // Reset on each call so only a branch that picks a sound plays one. Priority falls back to 128.
    actionSoundId = -1;
    actionSoundPriority = 128;
    boolean consumed = true;
    switch (node) {
      case 0:
        // Option 1 closes the gate opened by the left ramp reward.
        if (tilted) {
          return false;
        }
        if (option == 1) {
          actionSoundId = 22;
          vibrate(300);
          addSpark(49152, 87552);
          hidePart(36);
          nodeEnabled[0] = false;
          gateOpenTimer = -1;
        }
        break;
      case 1:
        switch (option) {
          case 1:
          case 2:
          case 3:
            if (tilted) {
              return true;
            }
            // Area 0 targets score only until its progress reaches 100. After that a hit changes
            // nothing and plays no sound.
            if (areaProgress[0] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              vibrate(100);
              if (option == 3) {
                animatePartThenHide(23, 3, 0);
                addParticle(35072, 66304);
                // Any non-zero state counts as already lit. The 100 progress is still added, but
                // the break skips the pop-up and the set check.
                if (partStates[13] > 0) {
                  break;
                }
                showPart(13);
                addScorePopup(100, 35072, 66304, false);
              } else if (option == 2) {
                animatePartThenHide(24, 3, 0);
                addParticle(35072, 68608);
                if (partStates[14] > 0) {
                  break;
                }
                showPart(14);
                addScorePopup(100, 35072, 68608, false);
              } else {
                animatePartThenHide(25, 3, 0);
                addParticle(35072, 70912);
                if (partStates[15] > 0) {
                  break;
                }
                showPart(15);
                addScorePopup(100, 35072, 70912, false);
              }
              // This runs only on the hit that lights the last of the three, since lit targets
              // break out above. It pays 1000 more and relights the three for 1500 with the last
              // argument true. It also starts leftBankTimer at 30000.
              if ((partStates[13] & 1) == 1 && (partStates[14] & 1) == 1 && (partStates[15] & 1) == 1) {
                addPoints(1000);
                addScorePopup(1000, 34560, 73216, false);
                showMessage(labels[100], 2000, false);
                animatePart(13, 1, 1500, true);
                animatePart(14, 1, 1500, true);
                animatePart(15, 1, 1500, true);
                hidePart(31);
                leftBankTimer = 30000;
                actionSoundId = 44;
              }
            }
            break;
          case 4:
          case 5:
            if (tilted) {
              return true;
            }
            if (areaProgress[0] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              vibrate(100);
              if (option == 5) {
                animatePartThenHide(28, 3, 0);
                addParticle(41984, 62720);
                if (partStates[18] > 0) {
                  break;
                }
                addScorePopup(100, 41984, 62720, false);
                showPart(18);
              } else {
                animatePartThenHide(29, 3, 0);
                addParticle(39424, 61952);
                if (partStates[19] > 0) {
                  break;
                }
                addScorePopup(100, 39424, 61952, false);
                showPart(19);
              }
              // Completing this pair queues part 33, which arms the left ramp reward in node 17.
              if ((partStates[18] & 1) == 1 && (partStates[19] & 1) == 1) {
                animatePart(18, 1, 1250, true);
                animatePart(19, 1, 1250, true);
                animatePartThenHide(33, 1, ENDLESS_DURATION);
              }
            }
            break;
          case 6:
          case 7:
            if (tilted) {
              return true;
            }
            if (areaProgress[0] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              vibrate(100);
              if (option == 6) {
                animatePartThenHide(26, 3, 0);
                addParticle(56064, 62720);
                if (partStates[16] > 0) {
                  break;
                }
                addScorePopup(100, 56064, 62720, false);
                showPart(16);
              } else {
                animatePartThenHide(27, 3, 0);
                addParticle(58624, 61952);
                if (partStates[17] > 0) {
                  break;
                }
                addScorePopup(100, 58624, 61952, false);
                showPart(17);
              }
              // Completing this pair queues part 32, which arms the right ramp reward in node 17.
              if ((partStates[16] & 1) == 1 && (partStates[17] & 1) == 1) {
                animatePart(16, 1, 1250, true);
                animatePart(17, 1, 1250, true);
                animatePartThenHide(32, 1, ENDLESS_DURATION);
              }
            }
            break;
          case 8:
          case 9:
          case 10:
            if (tilted) {
              return true;
            }
            // Mirrors the left bank but without vibration. Completing it starts rightBankTimer.
            if (areaProgress[0] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              if (option == 8) {
                animatePartThenHide(20, 3, 0);
                addParticle(62976, 66304);
                if (partStates[10] > 0) {
                  break;
                }
                showPart(10);
                addScorePopup(100, 62976, 66304, false);
              } else if (option == 9) {
                animatePartThenHide(21, 3, 0);
                addParticle(62976, 68608);
                if (partStates[11] > 0) {
                  break;
                }
                showPart(11);
                addScorePopup(100, 62976, 68608, false);
              } else {
                animatePartThenHide(22, 3, 0);
                addParticle(62976, 70912);
                if (partStates[12] > 0) {
                  break;
                }
                showPart(12);
                addScorePopup(100, 62976, 70912, false);
              }
              if ((partStates[10] & 1) == 1 && (partStates[11] & 1) == 1 && (partStates[12] & 1) == 1) {
                addPoints(1000);
                addScorePopup(1000, 63488, 73216, false);
                showMessage(labels[100], 2000, false);
                animatePart(10, 1, 1500, true);
                animatePart(11, 1, 1500, true);
                animatePart(12, 1, 1500, true);
                hidePart(30);
                rightBankTimer = 30000;
                actionSoundId = 44;
              }
            }
            break;
          case 11:
            // Ball 0 with fewer than two balls is the last ball. It starts phase 8, with sound 16
            // when no ball, extra ball or later player remains, and 15 otherwise. Any other ball is
            // only removed.
            if (ball == 0 && ballsInPlay < 2) {
              pausePlayUntilResumed(true);
              setPhase(8, 0);
              if (ballsLeft <= 1 && extraTurns <= 0 && currentPlayer >= playerCount - 1) {
                actionSoundId = 16;
              } else {
                actionSoundId = 15;
              }
              actionSoundPriority = 200;
            } else {
              removeBall(ball);
            }
            // Both drain branches report the event as not consumed.
            consumed = false;
            break;
          case 12:
            if (currentArea == 0) {
              if (ball == 0) {
                enterArea(1);
                if (!tilted) {
                  actionSoundId = 36;
                  actionSoundPriority = 130;
                }
              }
              // Area 0 only. Moves field 2 further from zero by 0 to 511, keeping its sign, with
              // zero counted as positive. Lowers field 3 by 2048.
              if (entityData[ball * 6 + 2] < 0) {
                entityData[ball * 6 + 2] -= nextRandom() & 0x1ff;
              } else {
                entityData[ball * 6 + 2] += nextRandom() & 0x1ff;
              }
              entityData[ball * 6 + 3] -= 2048;
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        {
          if (tilted) {
            return true;
          }
          int target;
          hitGridTarget(target = option - 1);
          // powerTimer is started at 30000 by the right ramp reward in node 17. While it is
          // non-negative, one hit also lights the neighbours. Example: option 8 is target 7 (row
          // 1, column 2), which also lights 6, 8, 2 and 12.
          if (powerTimer >= 0) {
            // targets form a 5-wide grid; also hit the four neighbours
            int row = target / 5;
            int column;
            if ((column = target % 5) > 0) {
              hitGridTarget(row * 5 + column - 1);
            }
            if (column < 4) {
              hitGridTarget(row * 5 + column + 1);
            }
            if (row > 0) {
              hitGridTarget((row - 1) * 5 + column);
            }
            // Rows run 0 to 3, so targets are 0 to 19.
            if (row < 3) {
              hitGridTarget((row + 1) * 5 + column);
            }
          }
          // Once area 0 reaches 100, this hit starts the level. Every area-0 target and lane entry
          // goes idle and all enemies are removed. The break keeps sound 13 instead of miss sound
          // 21.
          if (areaProgress[0] >= FULL_BAR) {
            enterArea(0);
            actionSoundId = 13;
            vibrate(2000);
            actionSoundPriority = 145;
            showAreaComplete(0);
            showPart(18);
            showPart(19);
            showPart(16);
            showPart(17);
            showPart(13);
            showPart(14);
            showPart(15);
            showPart(10);
            showPart(11);
            showPart(12);
            showPart(33);
            showPart(32);
            showPart(31);
            showPart(30);
            showPart(23);
            showPart(24);
            showPart(25);
            showPart(20);
            showPart(21);
            showPart(22);
            showPart(28);
            showPart(29);
            showPart(26);
            showPart(27);
            // Each pass sparks at enemy 0 and removes it. The loop ends only because removeEnemy
            // lowers enemyCount.
            while (enemyCount > 0) {
              addSpark(enemyData[1], enemyData[2]);
              removeEnemy(0);
            }
            break;
          }
          actionSoundId = 21;
          vibrate(100);
          break;
        }
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        {
          if (tilted) {
            return true;
          }
          // Nodes 3 to 12 map to enemies 0 to 9.
          onEnemyBumped(node - 3);
          break;
        }
      case 17:
        if (option == 1) {
          // While tilted the ball is still sent out, but nothing scores.
          if (tilted) {
            placeBall(ball, 34944, 62080, 4096, 3072, 400, true);
          } else if ((partStates[33] & 2) == 2 && areaProgress[0] < FULL_BAR) {
            actionSoundId = 42;
            vibrate(100);
            addPoints(1000);
            addScorePopup(1000, 34816, 61952, false);
            showMessage(labels[101], 2000, false);
            placeBall(ball, 34944, 62080, 4096, 3072, 3000, true, 33);
            animatePart(35, 3, 3000, false);
            hidePart(18);
            hidePart(19);
            hidePart(33);
            showPart(36);
            nodeEnabled[0] = true;
            gateOpenTimer = -1;
          } else {
            actionSoundId = 42;
            vibrate(100);
            placeBall(ball, 34944, 62080, 4096, 3072, 400, true, 33);
          }
        } else if (option == 2) {
          if (tilted) {
            placeBall(ball, 63360, 62080, -4096, 3072, 400, true, 33);
          } else if ((partStates[32] & 2) == 2 && areaProgress[0] < FULL_BAR) {
            actionSoundId = 42;
            addPoints(1000);
            addScorePopup(1000, 63232, 61952, false);
            showMessage(labels[102], 2000, false);
            placeBall(ball, 63360, 62080, -4096, 3072, 3000, true, 33);
            animatePart(34, 3, 3000, false);
            hidePart(16);
            hidePart(17);
            hidePart(32);
            powerTimer = 30000;
          } else {
            actionSoundId = 42;
            vibrate(100);
            placeBall(ball, 63360, 62080, -4096, 3072, 400, true, 33);
          }
        }
        // Both ramps send the ball on through placeBall, so the event is not consumed.
        consumed = false;
        break;
      case 18:
        if (option == 1) {
          if (tilted) {
            return true;
          }
          actionSoundId = 22;
          vibrate(300);
          if (areaProgress[0] < FULL_BAR) {
            addPoints(50);
            addParticleEx(39424, 76032, false);
            addParticleEx(40960, 80640, true);
            addParticleEx(40192, 78336, false);
            addScorePopup(50, 38656, 78080, false);
            animatePartThenHide(9, 8, 0);
          }
        }
        break;
      case 19:
        if (option == 1) {
          if (tilted) {
            return true;
          }
          actionSoundId = 22;
          vibrate(300);
          if (areaProgress[0] < FULL_BAR) {
            addPoints(50);
            addParticleEx(58624, 76032, false);
            addParticleEx(57088, 80640, true);
            addParticleEx(57856, 78336, false);
            addScorePopup(50, 59392, 78080, false);
            animatePartThenHide(8, 8, 0);
          }
        }
        break;
      case 20:
        if (option != 2 && option != 3) {
          if (option == 1) {
            entityData[ball * 6 + 4] = 1;
            if (ball == 0) {
              enterArea(0);
              if (!tilted) {
                actionSoundId = 37;
                actionSoundPriority = 130;
              }
              // Only when area 3 is already complete: raises nodeEnabled[84], which node 68 option 9
              // reads.
              if (areaProgress[3] >= FULL_BAR) {
                nodeEnabled[84] = true;
                nodeEnabled[41] = false;
                showPart(174);
                showPart(175);
              }
            }
            break;
          }
          if (option == 7) {
            // Acts only for ball 0 in area 3. The sound is 36 when area 3 is complete and 37
            // otherwise.
            if (currentArea == 3 && ball == 0) {
              enterArea(1);
              if (areaProgress[3] >= FULL_BAR) {
                nodeEnabled[84] = true;
                nodeEnabled[41] = false;
                showPart(174);
                showPart(175);
                if (!tilted) {
                  actionSoundId = 36;
                  actionSoundPriority = 130;
                }
                break;
              }
              if (!tilted) {
                actionSoundId = 37;
                actionSoundPriority = 130;
              }
            }
            break;
          }
          // Options 8 and above do nothing here.
          if (option != 4 && option != 5 && option != 6) {
            break;
          }
          if (tilted) {
            return true;
          }
          actionSoundId = 17;
          if (areaProgress[3] < FULL_BAR) {
            if (option == 4) {
              animatePartThenHide(168, 3, 0);
              addParticle(17152, 17152);
              // A lit target breaks before addPoints, so repeat hits add no progress, unlike the
              // area 0 banks.
              if ((partStates[171] & 1) == 1) {
                break;
              }
              addScorePopup(100, 17152, 17152, false);
              showPart(171);
            } else if (option == 5) {
              animatePartThenHide(169, 3, 0);
              addParticle(19200, 17664);
              if ((partStates[172] & 1) == 1) {
                break;
              }
              addScorePopup(100, 19200, 17664, false);
              showPart(172);
            } else if (option == 6) {
              animatePartThenHide(170, 3, 0);
              addParticle(21248, 18432);
              if ((partStates[173] & 1) == 1) {
                break;
              }
              addScorePopup(100, 21248, 18432, false);
              showPart(173);
            }
            addPoints(100);
            // Completing 171 to 173 idles 149 and queues 150. Filling the left gauge clears 150
            // again.
            if ((partStates[171] & 1) == 1 && (partStates[172] & 1) == 1 && (partStates[173] & 1) == 1) {
              showPart(149);
              animatePart(150, 3, ENDLESS_DURATION, false);
              animatePart(171, 6, 2000, true);
              animatePart(172, 5, 2000, true);
              animatePart(173, 4, 2000, true);
              showMessage(labels[104], 2000, false);
              addPoints(800);
              addScorePopup(800, 6912, 21248, false);
              actionSoundId = 40;
              vibrate(100);
            }
          }
          break;
        }
        // Reached only for options 2 and 3.
        entityData[ball * 6 + 4] = 1;
        break;
      case 21:
        if (option != 1 && option != 2) {
          break;
        }
        entityData[ball * 6 + 4] = 0;
        break;
      case 22:
      case 23:
      case 24:
      case 25:
      case 26:
      case 27:
      case 28:
      case 29:
      case 30:
      case 31:
        {
          // Nodes 22 to 31 are side-0 ring targets 0 to 9 with parts 178 to 187. The left ring
          // clear uses the same numbering.
          int ringTarget = node - 22;
          hitRingTarget(0, ringTarget, ringTarget + 178);
          break;
        }
      case 32:
        if (tilted) {
          return true;
        }
        if (leftGaugeFill < 25600) {
          addPoints(200);
          addScorePopup(200, entityData[ball * 6], entityData[ball * 6 + 1], false);
          animatePartThenHide(176, 0, 500);
          // Only the first scoring hit sets the start, since the start is kept while it is
          // positive.
          if (leftGaugeStart <= 0) {
            leftGaugeStart = clockMs;
          }
          // Level 2 uses the same step as level 1.
          int step = currentLevel;
          if (currentLevel == 2) {
            step--;
          }
          // The shift binds looser than the minus, so each hit adds (40 - step * 5) * 256, and
          // 25600 means full. At level 0 a hit adds 10240, so the third hit (30720) fills it.
          // At level 1 or 2 a hit adds 8960, and the third hit also fills it.
          if ((leftGaugeFill += 40 - step * 5 << 8) >= 25600) {
            // gauge filled quickly enough: time bonus
            if (clockMs <= leftGaugeStart + (4000 + currentLevel * 2000)) {
              showMessage(replaceParam(labels[114], new StringBuffer().append(10000 * (currentLevel + 1)).toString(), 1), 2000, false);
              addPoints(10000 * (currentLevel + 1));
            }
            setGaugeValue(3, FULL_BAR);
            leftGaugeFill = 25600;
            showAreaComplete(3);
            actionSoundId = 13;
            vibrate(2000);
            actionSoundPriority = 145;
            if (areaProgress[1] >= FULL_BAR) {
              showPart(99);
              showPart(100);
            } else {
              hidePart(99);
              hidePart(100);
            }
            hidePart(150);
            showPart(149);
            showPart(153);
            showPart(154);
            showPart(159);
            showPart(160);
            showPart(161);
            showPart(162);
            showPart(163);
            showPart(164);
            showPart(165);
            showPart(166);
            showPart(167);
            showPart(171);
            showPart(172);
            showPart(173);
            showPart(168);
            showPart(169);
            showPart(170);
            // Only occupied slots spark and lose their flag and part. Left slots use ringSlotTimers
            // from index 0 and right slots from index 10, so ringTargetCount above 10 would run the left
            // ring into the right one.
            for (int slot = 0; slot < ringTargetCount; slot++) {
              if (ringSlotTimers[slot] < 0) {
                // angle of this slot on the rotating ring
                int angle = ringAngle + slot * 92160 / ringTargetCount >> 8;
                addSpark(8704 + (3744 * (cosineTable[angle % 360] >> 7) - 4878
                        * ((cosineTable[(angle + 90) % 360] >> 7) * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15)
                        >> 8),
                    24064 + (6485 * (cosineTable[angle % 360] >> 7) + 2816
                        * ((cosineTable[(angle + 90) % 360] >> 7) * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15)
                        >> 8));
                nodeEnabled[slot + 22] = false;
                hidePart(slot + 178);
              } else {
                // After this loop every slot on the ring is negative, whichever branch it took.
                ringSlotTimers[slot] = -1;
              }
            }
            break;
          }
          actionSoundId = 25;
          vibrate(100);
        }
        break;
      case 39:
        if (!tilted && areaProgress[3] < FULL_BAR) {
          actionSoundId = 42;
          vibrate(100);
          // The first two hits light 165 and 166 for 500 each. The third, with both lit, pays 2000
          // and queues all three for 3000.
          if ((partStates[165] & 1) != 1) {
            addPoints(500);
            addScorePopup(500, 27648, 24320, false);
            showMessage(labels[106], 2000, false);
            showPart(165);
            placeBall(ball, 2816, 38400, 0, -4096, 600, false, 32);
            animatePart(177, 1, 1000, false);
          } else if ((partStates[166] & 1) != 1) {
            addPoints(500);
            addScorePopup(500, 27648, 24320, false);
            showMessage(labels[106], 2000, false);
            showPart(166);
            placeBall(ball, 2816, 38400, 0, -4096, 600, false, 32);
            animatePart(177, 1, 1000, false);
          } else if ((partStates[167] & 1) != 1) {
            addPoints(2000);
            addScorePopup(2000, 27648, 24320, false);
            showMessage(labels[107], 2000, false);
            animatePartThenHide(165, 4, 3000);
            animatePartThenHide(166, 5, 3000);
            animatePartThenHide(167, 6, 3000);
            // Each successful addBall is followed by a placeBall on ballsInPlay - 1. Delays of
            // 3000, 3500 and 4000 stagger the extra balls and this one.
            if (addBall(27904, 23552, 0, 0, 0)) {
              placeBall(ballsInPlay - 1, 27904, 23552, -3072, 2048, 3000, true, 33);
            }
            if (addBall(27904, 23552, 0, 0, 0)) {
              placeBall(ballsInPlay - 1, 27904, 23552, -3072, 2048, 3500, true, 33);
            }
            placeBall(ball, 27904, 23552, -3072, 2048, 4000, true, 33);
            animatePart(177, 3, 4000, false);
          }
        } else {
          // When tilted or area 3 is complete, the ball is only bounced out, with no score.
          if (!tilted) {
            actionSoundId = 42;
          }
          placeBall(ball, 27776, 23424, -4096, 3072, 400, true);
        }
        consumed = false;
        break;
      case 41:
        if (currentArea != 3 && option == 2 && ball == 0) {
          enterArea(3);
          if (!tilted) {
            actionSoundId = 36;
            actionSoundPriority = 130;
          }
        }
        break;
      case 42:
        if (option == 1) {
          entityData[ball * 6 + 4] = 0;
        }
        break;
      case 43:
        if (tilted) {
          return true;
        }
        if (areaProgress[3] < FULL_BAR) {
          if (option == 4 || option == 1) {
            actionSoundId = 43;
          }
          // A point needs option 2 right after option 4, or option 3 right after option 1. leftLaneLastSwitch
          // keeps the previous option only while this branch runs.
          if (option == 2 && leftLaneLastSwitch == 4) {
            addPoints(300);
            addScorePopup(300, entityData[ball * 6], entityData[ball * 6 + 1], false);
            actionSoundId = 34;
            // Lights 159, 160, 161 in order, skipping any with bit 1 or bit 2 set.
            if ((partStates[159] & 1) != 1 && (partStates[159] & 2) != 2) {
              showPart(159);
            } else if ((partStates[160] & 1) != 1 && (partStates[160] & 2) != 2) {
              showPart(160);
            } else if ((partStates[161] & 1) != 1 && (partStates[161] & 2) != 2) {
              // The third light finishes the set. If the other set already has bit 2, both sets
              // are queued for 30000 and ballControlTimer starts. Otherwise only this set is
              // queued, with ENDLESS_DURATION, and 2500 is added.
              if ((partStates[162] & 2) == 2 && (partStates[163] & 2) == 2 && (partStates[164] & 2) == 2) {
                animatePartThenHide(159, 4, 30000);
                animatePartThenHide(160, 5, 30000);
                animatePartThenHide(161, 6, 30000);
                animatePartThenHide(162, 4, 30000);
                animatePartThenHide(163, 5, 30000);
                animatePartThenHide(164, 6, 30000);
                showMessage(labels[105], 2000, false);
                ballControlTimer = 30000;
              } else {
                animatePartThenHide(159, 4, ENDLESS_DURATION);
                animatePartThenHide(160, 5, ENDLESS_DURATION);
                animatePartThenHide(161, 6, ENDLESS_DURATION);
                addPoints(2500);
              }
              actionSoundId = 41;
            }
          }
          if (option == 3 && leftLaneLastSwitch == 1) {
            addPoints(300);
            addScorePopup(300, entityData[ball * 6], entityData[ball * 6 + 1], false);
            actionSoundId = 34;
            if ((partStates[162] & 1) != 1 && (partStates[162] & 2) != 2) {
              showPart(162);
            } else if ((partStates[163] & 1) != 1 && (partStates[163] & 2) != 2) {
              showPart(163);
            } else if ((partStates[164] & 1) != 1 && (partStates[164] & 2) != 2) {
              if ((partStates[159] & 2) == 2 && (partStates[160] & 2) == 2 && (partStates[161] & 2) == 2) {
                animatePartThenHide(159, 4, 30000);
                animatePartThenHide(160, 5, 30000);
                animatePartThenHide(161, 6, 30000);
                animatePartThenHide(162, 4, 30000);
                animatePartThenHide(163, 5, 30000);
                animatePartThenHide(164, 6, 30000);
                showMessage(labels[105], 2000, false);
                ballControlTimer = 30000;
                addPoints(5000);
              } else {
                animatePartThenHide(162, 4, ENDLESS_DURATION);
                animatePartThenHide(163, 5, ENDLESS_DURATION);
                animatePartThenHide(164, 6, ENDLESS_DURATION);
                addPoints(2500);
              }
              actionSoundId = 41;
            }
          }
          leftLaneLastSwitch = option;
        }
        break;
      case 44:
        if (option != 2 && option != 3) {
          if (option == 1) {
            entityData[ball * 6 + 4] = 1;
            if (ball == 0) {
              enterArea(0);
              if (!tilted) {
                actionSoundId = 37;
                actionSoundPriority = 130;
              }
              if (areaProgress[4] >= FULL_BAR) {
                nodeEnabled[85] = true;
                nodeEnabled[65] = false;
                showPart(227);
                showPart(228);
              }
            }
            break;
          }
          if (option == 7) {
            if (currentArea == 4 && ball == 0) {
              enterArea(1);
              if (areaProgress[4] >= FULL_BAR) {
                nodeEnabled[85] = true;
                nodeEnabled[65] = false;
                showPart(227);
                showPart(228);
                if (!tilted) {
                  actionSoundId = 36;
                  actionSoundPriority = 130;
                }
                break;
              }
              if (!tilted) {
                actionSoundId = 37;
                actionSoundPriority = 130;
              }
            }
            break;
          }
          if (option != 4 && option != 5 && option != 6) {
            break;
          }
          if (tilted) {
            return true;
          }
          actionSoundId = 17;
          if (areaProgress[4] < FULL_BAR) {
            if (option == 4) {
              animatePartThenHide(221, 3, 0);
              addParticle(80896, 17152);
              if ((partStates[224] & 1) == 1) {
                break;
              }
              addScorePopup(100, 80896, 17152, false);
              showPart(224);
            } else if (option == 5) {
              animatePartThenHide(222, 3, 0);
              addParticle(78848, 17664);
              if ((partStates[225] & 1) == 1) {
                break;
              }
              addScorePopup(100, 78848, 17664, false);
              showPart(225);
            } else if (option == 6) {
              animatePartThenHide(223, 3, 0);
              addParticle(76800, 18432);
              if ((partStates[226] & 1) == 1) {
                break;
              }
              addScorePopup(100, 76800, 18432, false);
              showPart(226);
            }
            addPoints(100);
            if ((partStates[224] & 1) == 1 && (partStates[225] & 1) == 1 && (partStates[226] & 1) == 1) {
              showPart(200);
              animatePart(201, 3, ENDLESS_DURATION, false);
              animatePart(224, 6, 2000, true);
              animatePart(225, 5, 2000, true);
              animatePart(226, 4, 2000, true);
              showMessage(labels[104], 2000, false);
              addPoints(800);
              addScorePopup(800, 91136, 21248, false);
              actionSoundId = 40;
              vibrate(100);
            }
          }
          break;
        }
        entityData[ball * 6 + 4] = 1;
        break;
      case 45:
        if (option != 1 && option != 2) {
          break;
        }
        entityData[ball * 6 + 4] = 0;
        break;
      case 46:
      case 47:
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
        {
          // Nodes 46 to 55 are side-1 ring targets 0 to 9 with parts 231 to 240.
          int ringTarget = node - 46;
          hitRingTarget(1, ringTarget, ringTarget + 231);
          break;
        }
      case 56:
        if (tilted) {
          return true;
        }
        if (rightGaugeFill < 25600) {
          addPoints(200);
          addScorePopup(200, entityData[ball * 6], entityData[ball * 6 + 1], false);
          animatePartThenHide(229, 0, 500);
          if (rightGaugeStart <= 0) {
            rightGaugeStart = clockMs;
          }
          int step = currentLevel;
          if (currentLevel == 2) {
            step--;
          }
          if ((rightGaugeFill += 40 - step * 5 << 8) >= 25600) {
            // gauge filled quickly enough: time bonus
            if (clockMs <= rightGaugeStart + (4000 + currentLevel * 2000)) {
              showMessage(replaceParam(labels[114], new StringBuffer().append(10000 * (currentLevel + 1)).toString(), 1), 2000, false);
              addPoints(10000 * (currentLevel + 1));
            }
            setGaugeValue(4, FULL_BAR);
            rightGaugeFill = 25600;
            showAreaComplete(4);
            actionSoundId = 13;
            vibrate(2000);
            actionSoundPriority = 145;
            if (areaProgress[1] >= FULL_BAR) {
              showPart(101);
              showPart(102);
            } else {
              hidePart(101);
              hidePart(102);
            }
            hidePart(201);
            showPart(200);
            showPart(206);
            showPart(207);
            showPart(212);
            showPart(213);
            showPart(214);
            showPart(215);
            showPart(216);
            showPart(217);
            showPart(218);
            showPart(219);
            showPart(220);
            showPart(224);
            showPart(225);
            showPart(226);
            showPart(221);
            showPart(222);
            showPart(223);
            // The right ring is cleared only from level 2. Its slots start at ringSlotTimers index
            // 10, with nodes from 46 and parts from 231.
            if (currentLevel >= 2) {
              for (int slot = 0; slot < ringTargetCount; slot++) {
                if (ringSlotTimers[slot + 10] < 0) {
                  // angle of this slot on the rotating ring, mirrored to the right side
                  int angle = ringAngle + slot * 92160 / ringTargetCount >> 8;
                  // Same ring geometry as the left side, mirrored by subtracting the x offset from
                  // 89344.
                  addSpark(89344 - (3744 * (cosineTable[angle % 360] >> 7) - 4878 * ((cosineTable[(angle + 90) % 360] >> 7)
                          * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8),
                      24064 + (6485 * (cosineTable[angle % 360] >> 7) + 2816 * ((cosineTable[(angle + 90) % 360] >> 7)
                          * (32768 + (cosineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8));
                  nodeEnabled[slot + 46] = false;
                  hidePart(slot + 231);
                } else {
                  ringSlotTimers[slot + 10] = -1;
                }
              }
            }
            break;
          }
          actionSoundId = 25;
          vibrate(100);
        }
        break;
      case 63:
        if (!tilted && areaProgress[4] < FULL_BAR) {
          actionSoundId = 42;
          vibrate(100);
          if ((partStates[218] & 1) != 1) {
            addPoints(500);
            addScorePopup(500, 70400, 24320, false);
            showMessage(labels[106], 2000, false);
            showPart(218);
            placeBall(ball, 95744, 38400, 0, -4096, 600, false, 32);
            animatePart(230, 1, 1000, false);
          } else if ((partStates[219] & 1) != 1) {
            addPoints(500);
            addScorePopup(500, 70400, 24320, false);
            showMessage(labels[106], 2000, false);
            showPart(219);
            placeBall(ball, 95744, 38400, 0, -4096, 600, false, 32);
            animatePart(230, 1, 1000, false);
          } else if ((partStates[220] & 1) != 1) {
            addPoints(2000);
            addScorePopup(2000, 70400, 24320, false);
            showMessage(labels[107], 2000, false);
            animatePartThenHide(218, 4, 3000);
            animatePartThenHide(219, 5, 3000);
            animatePartThenHide(220, 6, 3000);
            if (addBall(70144, 23552, 0, 0, 0)) {
              placeBall(ballsInPlay - 1, 70144, 23552, 3072, 2048, 3000, true, 33);
            }
            if (addBall(70144, 23552, 0, 0, 0)) {
              placeBall(ballsInPlay - 1, 70144, 23552, 3072, 2048, 3500, true, 33);
            }
            placeBall(ball, 70144, 23552, 3072, 2048, 4000, true, 33);
            animatePart(230, 3, 4000, false);
          }
        } else {
          if (!tilted) {
            actionSoundId = 42;
          }
          placeBall(ball, 70528, 23424, 4096, 3072, 400, true);
        }
        consumed = false;
        break;
      case 65:
        if (currentArea != 4 && option == 2 && ball == 0) {
          enterArea(4);
          if (!tilted) {
            actionSoundId = 36;
            actionSoundPriority = 130;
          }
        }
        break;
      case 66:
        if (option == 1) {
          entityData[ball * 6 + 4] = 0;
        }
        break;
      case 67:
        if (tilted) {
          return true;
        }
        if (areaProgress[4] < FULL_BAR) {
          if (option == 4 || option == 1) {
            actionSoundId = 43;
          }
          // Uses rightLaneLastSwitch, so this side tracks its order apart from node 43.
          if (option == 2 && rightLaneLastSwitch == 4) {
            addPoints(300);
            addScorePopup(300, entityData[ball * 6], entityData[ball * 6 + 1], false);
            actionSoundId = 34;
            if ((partStates[212] & 1) != 1 && (partStates[212] & 2) != 2) {
              showPart(212);
            } else if ((partStates[213] & 1) != 1 && (partStates[213] & 2) != 2) {
              showPart(213);
            } else if ((partStates[214] & 1) != 1 && (partStates[214] & 2) != 2) {
              if ((partStates[215] & 2) == 2 && (partStates[216] & 2) == 2 && (partStates[217] & 2) == 2) {
                animatePartThenHide(212, 4, 30000);
                animatePartThenHide(213, 5, 30000);
                animatePartThenHide(214, 6, 30000);
                animatePartThenHide(215, 4, 30000);
                animatePartThenHide(216, 5, 30000);
                animatePartThenHide(217, 6, 30000);
                showMessage(labels[105], 2000, false);
                ballControlTimer = 30000;
              } else {
                animatePartThenHide(212, 4, ENDLESS_DURATION);
                animatePartThenHide(213, 5, ENDLESS_DURATION);
                animatePartThenHide(214, 6, ENDLESS_DURATION);
                addPoints(2500);
              }
              actionSoundId = 41;
            }
          }
          if (option == 3 && rightLaneLastSwitch == 1) {
            addPoints(300);
            addScorePopup(300, entityData[ball * 6], entityData[ball * 6 + 1], false);
            actionSoundId = 34;
            if ((partStates[215] & 1) != 1 && (partStates[215] & 2) != 2) {
              showPart(215);
            } else if ((partStates[216] & 1) != 1 && (partStates[216] & 2) != 2) {
              showPart(216);
            } else if ((partStates[217] & 1) != 1 && (partStates[217] & 2) != 2) {
              if ((partStates[212] & 2) == 2 && (partStates[213] & 2) == 2 && (partStates[214] & 2) == 2) {
                animatePartThenHide(215, 4, 30000);
                animatePartThenHide(216, 5, 30000);
                animatePartThenHide(217, 6, 30000);
                animatePartThenHide(212, 4, 30000);
                animatePartThenHide(213, 5, 30000);
                animatePartThenHide(214, 6, 30000);
                showMessage(labels[105], 2000, false);
                ballControlTimer = 30000;
              } else {
                animatePartThenHide(215, 4, ENDLESS_DURATION);
                animatePartThenHide(216, 5, ENDLESS_DURATION);
                animatePartThenHide(217, 6, ENDLESS_DURATION);
                addPoints(2500);
              }
              actionSoundId = 41;
            }
          }
          rightLaneLastSwitch = option;
        }
        break;
      case 68:
        switch (option) {
          case 1:
            if (currentArea == 1) {
              if (ball == 0) {
                enterArea(0);
                if (!tilted) {
                  actionSoundId = 37;
                  actionSoundPriority = 130;
                }
              }
              // Same push with 0 to 2047, in area 1 only, and field 3 is left as it is.
              if (entityData[ball * 6 + 2] < 0) {
                entityData[ball * 6 + 2] -= nextRandom() & 0x7ff;
              } else {
                entityData[ball * 6 + 2] += nextRandom() & 0x7ff;
              }
            }
            break;
          case 2:
          case 3:
          case 4:
            if (tilted) {
              return true;
            }
            if (areaProgress[1] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              if (option == 2) {
                animatePartThenHide(81, 3, 0);
                addParticle(39680, 32512);
                if (partStates[77] > 0) {
                  break;
                }
                addScorePopup(100, 39680, 32512, false);
                showPart(77);
                updateUpperAreaProgress();
              } else if (option == 3) {
                animatePartThenHide(82, 3, 0);
                addParticle(41984, 31744);
                if (partStates[76] > 0) {
                  break;
                }
                addScorePopup(100, 41984, 31744, false);
                showPart(76);
                updateUpperAreaProgress();
              } else {
                animatePartThenHide(83, 3, 0);
                addParticle(44288, 31232);
                if (partStates[75] > 0) {
                  break;
                }
                addScorePopup(100, 44288, 31232, false);
                showPart(75);
                updateUpperAreaProgress();
              }
              if ((partStates[77] & 1) == 1 && (partStates[76] & 1) == 1 && (partStates[75] & 1) == 1) {
                // A completed bank redeems the first lit part of 87, 88, 89, paying 1000, 1000 or
                // 2000. It hides that part with its pair (90 to 92) and disables nodes 78 to 80.
                if ((partStates[87] & 1) == 1) {
                  addPoints(1000);
                  addScorePopup(1000, 36352, 32768, false);
                  hidePart(87);
                  hidePart(90);
                  nodeEnabled[78] = false;
                } else if ((partStates[88] & 1) == 1) {
                  addPoints(1000);
                  addScorePopup(1000, 35840, 31488, false);
                  hidePart(88);
                  hidePart(91);
                  nodeEnabled[79] = false;
                } else if ((partStates[89] & 1) == 1) {
                  addPoints(2000);
                  addScorePopup(2000, 35328, 30208, false);
                  hidePart(89);
                  hidePart(92);
                  nodeEnabled[80] = false;
                }
                updateUpperAreaProgress();
                if (areaProgress[1] >= FULL_BAR) {
                  showCompletedAreaOneParts();
                  showAreaComplete(1);
                  actionSoundId = 13;
                  vibrate(2000);
                  actionSoundPriority = 145;
                  // Pops objects from the end, sparking at fields 1 and 2 of each 8-int record.
                  while (runnerCount > 0) {
                    addSpark(runnerData[(runnerCount - 1 << 3) + 1], runnerData[(runnerCount - 1 << 3) + 2]);
                    removeRunner();
                  }
                } else {
                  actionSoundId = 35;
                }
                // With none of 87 to 89 lit, the bank relights with true, and from level 1
                // parts 99 and 100 are queued. Otherwise it relights with false.
                if ((partStates[87] & 1) != 1 && (partStates[88] & 1) != 1 && (partStates[89] & 1) != 1) {
                  if (areaProgress[1] < FULL_BAR) {
                    animatePart(77, 6, 2000, true);
                    animatePart(76, 5, 2000, true);
                    animatePart(75, 4, 2000, true);
                  }
                  if (currentLevel > 0) {
                    showMessage(labels[109], 2000, false);
                    animatePartThenHide(99, 5, ENDLESS_DURATION);
                    animatePartThenHide(100, 4, ENDLESS_DURATION);
                  }
                } else {
                  animatePart(77, 6, 2000, false);
                  animatePart(76, 5, 2000, false);
                  animatePart(75, 4, 2000, false);
                  if (currentLevel > 0) {
                    showMessage(labels[103], 2000, false);
                  }
                }
              }
            }
            break;
          case 5:
          case 6:
          case 7:
            if (tilted) {
              return true;
            }
            if (areaProgress[1] < FULL_BAR) {
              addPoints(100);
              actionSoundId = 17;
              if (option == 7) {
                animatePartThenHide(84, 3, 0);
                addParticle(58368, 32512);
                if ((partStates[80] & 1) == 1) {
                  break;
                }
                addScorePopup(100, 58368, 32512, false);
                showPart(80);
                updateUpperAreaProgress();
              } else if (option == 6) {
                animatePartThenHide(85, 3, 0);
                addParticle(56064, 31744);
                if ((partStates[79] & 1) == 1) {
                  break;
                }
                addScorePopup(100, 56064, 31744, false);
                showPart(79);
                updateUpperAreaProgress();
              } else {
                animatePartThenHide(86, 3, 0);
                addParticle(53760, 31232);
                if ((partStates[78] & 1) == 1) {
                  break;
                }
                addScorePopup(100, 53760, 31232, false);
                showPart(78);
                updateUpperAreaProgress();
              }
              if ((partStates[80] & 1) == 1 && (partStates[79] & 1) == 1 && (partStates[78] & 1) == 1) {
                if ((partStates[93] & 1) == 1) {
                  addPoints(1000);
                  addScorePopup(1000, 61696, 32768, false);
                  hidePart(93);
                  hidePart(96);
                  nodeEnabled[81] = false;
                } else if ((partStates[94] & 1) == 1) {
                  addPoints(1000);
                  addScorePopup(1000, 62208, 31488, false);
                  hidePart(94);
                  hidePart(97);
                  nodeEnabled[82] = false;
                } else if ((partStates[95] & 1) == 1) {
                  addPoints(2000);
                  addScorePopup(2000, 62720, 30208, false);
                  hidePart(95);
                  hidePart(98);
                  nodeEnabled[83] = false;
                }
                updateUpperAreaProgress();
                if (areaProgress[1] >= FULL_BAR) {
                  showCompletedAreaOneParts();
                  showAreaComplete(1);
                  actionSoundId = 13;
                  vibrate(2000);
                  actionSoundPriority = 145;
                  while (runnerCount > 0) {
                    addSpark(runnerData[(runnerCount - 1 << 3) + 1], runnerData[(runnerCount - 1 << 3) + 2]);
                    removeRunner();
                  }
                } else {
                  actionSoundId = 35;
                }
                if ((partStates[93] & 1) != 1 && (partStates[94] & 1) != 1 && (partStates[95] & 1) != 1) {
                  if (areaProgress[1] < FULL_BAR) {
                    animatePart(80, 6, 2000, true);
                    animatePart(79, 5, 2000, true);
                    animatePart(78, 4, 2000, true);
                  }
                  // This side needs level 2 or more.
                  if (currentLevel > 1) {
                    showMessage(labels[110], 2000, false);
                    animatePartThenHide(101, 5, ENDLESS_DURATION);
                    animatePartThenHide(102, 4, ENDLESS_DURATION);
                  }
                } else {
                  animatePart(80, 6, 2000, false);
                  animatePart(79, 5, 2000, false);
                  animatePart(78, 4, 2000, false);
                  if (currentLevel > 1) {
                    showMessage(labels[103], 2000, false);
                  }
                }
              }
            }
            break;
          case 8:
            // Enters the boss stage, adding 2000 when lastPushingUnit is 0 or 1. The return skips the sound
            // at the end.
            if (!tilted) {
              if (lastPushingUnit == 0 || lastPushingUnit == 1) {
                addPoints(2000);
              }
              enterBossStage();
              return false;
            }
            break;
          case 9:
            if (nodeEnabled[84]) {
              entityData[ball * 6 + 4] = 1;
            }
            break;
          case 10:
            if (nodeEnabled[85]) {
              entityData[ball * 6 + 4] = 1;
            }
            break;
          default:
            break;
        }
        break;
      case 84:
      case 85:
        {
          // Option 1 clears field 4. Only option 2 goes on to the loop combo.
          if (option == 1 || option == 1) {
            entityData[ball * 6 + 4] = 0;
          }
          if (option != 2 && option != 2) {
            break;
          }
          // Node 84 is side 1 and node 85 is side 0.
          int side = 0;
          if (node == 84) {
            side = 1;
          }
          int otherSide = 1 - side;
          // alternating sides within the time window builds a combo
          if ((loopState & 1) == 1 - otherSide && clockMs < loopState >> 1) {
            // Post-increment: the first chained loop pays 1000, the second 2000, the third 3000. A
            // miss resets the chain to 0.
            int points = 1000 + loopCombo++ * 1000;
            showMessage(replaceParam(labels[114], new StringBuffer().append(points).toString(), 1), 2000, false);
            addPoints(points);
          } else {
            loopCombo = 0;
          }
          // Stores the deadline clockMs + 5000 above the low bit and otherSide in the low bit.
          // Only the opposite node then finds its own side there. The shifted deadline stays
          // exact only while clockMs + 5000 is below 2^30.
          loopState = otherSide | clockMs + 5000 << 1;
          break;
        }
      case 86:
      case 87:
      case 88:
      case 89:
      case 90:
      case 91:
      case 92:
      case 93:
      case 94:
      case 95:
      case 96:
      case 97:
      case 98:
      case 99:
      case 100:
      case 101:
      case 102:
      case 103:
      case 104:
      case 105:
      case 106:
      case 107:
      case 108:
      case 109:
        {
          if (tilted) {
            return true;
          }
          // Nodes 86 to 109 map to runners 0 to 23.
          destroyRunner(node - 86);
          break;
        }
      default:
        break;
    }
    // Sound plays once, only if a branch chose one. Early returns skip it, and nothing plays while
    // tilted.
    if (!tilted && actionSoundId >= 0) {
      startSound(actionSoundId, actionSoundPriority, 1);
    }
    return consumed;
  }

	static {
		cachedFontFrame = -1;
		keyQueueSize = 0;
		pngWorkBuffer = new byte[13024];
		plteChunk = "PLTE".getBytes();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		labels = new String[133];
		menuIdStack = new int[5];
	}

	private static void hitGridTarget(final int index) {
		// Only parts with bit 0 set act. hidePart runs before the effects, so a repeated call
		// returns early.
		if ((partStates[37 + index] & 1) != 1) {
			return;
		}
		addPoints(300);
		hidePart(37 + index);
		disableEdgesWithOption(2, index + 1);
		// Each partTable record is 5 shorts from 10 + slot*5: frame, x, y. Coordinates are
		// shifted into 8-bit fixed point. The spark sits at the frame centre and the number at
		// twice its height.
		addSpark(
				(partTable[10 + (37 + index) * 5 + 1] +
				(getFrameWidth(partTable[10 + (37 + index) * 5]) >> 1)) <<
				8,
				(partTable[10 + (37 + index) * 5 + 2] +
				(getFrameHeight(partTable[10 + (37 + index) * 5]) >> 1)) <<
				8);
		addScorePopup(
				300,
				(partTable[10 + (37 + index) * 5 + 1] +
				(getFrameWidth(partTable[10 + (37 + index) * 5]) >> 1)) <<
				8,
				(partTable[10 + (37 + index) * 5 + 2] +
				(getFrameHeight(partTable[10 + (37 + index) * 5]) << 1)) << 8,
				false);
		int step;
		// Level 0..3 gives steps of 20, 10, 6 (7 from index 10) and 5. Any other value also
		// gives 5.
		if (currentLevel == 0) {
			step = 20;
		} else if (currentLevel == 1) {
			step = 10;
		} else if (currentLevel == 2) {
			int extra = 0;
			if (index >= 10) {
				extra = 1;
			}
			step = 6 + extra;
		} else {
			step = 5;
		}
		setGaugeValue(0, step + areaProgress[0]);
	}

	private static void drawBackdrop() {
		screenGraphics.setColor(0);
		screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
		int hotzoneW = 10;
		int speed = frameDelta / 30;
		// The order matters. The floor of 1 applies first, then fast frames (under 20 ms)
		// alternate 0/1 on frameCount, and the cap of 4 comes last.
		if (speed == 0) {
			speed = 1;
		}
		if (frameDelta < 20) {
			speed = frameCount & 1;
		}
		if (speed > 4) {
			speed = 4;
		}
		if (menuFirstShownTime != -1) {
			// playersPageCursor sits in the upper 16 bits, and menuIdStack[menuDepth] and selectedItem share the
			// lower bits. A change in any of them rerolls the drift direction. menuDepth must
			// stay within 0..4.
			final int key = (playersPageCursor << 16) | ((menuIdStack[menuDepth] << 8) +
					selectedItem);
			if (lastMenuSelectionKey != key) {
				// Reroll until at least one axis is non-zero, so the tiles keep drifting after
				// every key change.
				do {
					backdropDriftX = (nextRandom() % 3) - 1;
					backdropDriftY = (nextRandom() % 3) - 1;
				} while (backdropDriftX == 0 && backdropDriftY == 0);
				lastMenuSelectionKey = key;
				selectionChangeTime = smoothedTime;
			}
			int pulseTimeLeft = 512 - (smoothedTime - selectionChangeTime);
			if (pulseTimeLeft < 0) {
				pulseTimeLeft = 0;
			}
			// The border widens right after the key changes, then shrinks as smoothedTime advances.
			// With pulseTimeLeft = 512 the term is 512*240*512 >> 23 = 7, so the hotzone grows by up to 7 px,
			// and by 0 once smoothedTime is 512 past selectionChangeTime.
			hotzoneW += (pulseTimeLeft * 240 * pulseTimeLeft) >> 23;
		}
		final int hotzoneUpper = 86 - hotzoneW;
		final int hotzoneLower = 319 - fontHeight(0) - 20 + hotzoneW;
		final int hotzoneLeft = 15 - hotzoneW;
		final int hotzoneRight = 225 + hotzoneW;
		backdropTileOffsetX += speed * backdropDriftX;
		backdropTileOffsetY += speed * backdropDriftY;
		// Java's % keeps the sign, so offsets land in -159..-1. The 80x64 tile grid therefore
		// always starts left of and above the screen, whichever way it drifts.
		final int tileStartX = (backdropTileOffsetX % 80) - 80;
		final int tileStartY = (backdropTileOffsetY % 64) - 64;
		backdropBandTime += frameDelta;
		// One pixel of band movement takes 16 ms of accumulated time, and the band wraps every 480
		// px.
		final int bandY = (backdropBandTime >> 4) % 480;
		// Region 0 paints the full screen. Region 1 repaints only inside the hotzone in darker
		// colours. The clip is restored before the title is drawn.
		for (int region = 0; region < 2; region++) {
			int lineColor = 37776;
			int fadeColor = 19790;
			if (region == 1) {
				setClipArea(hotzoneLeft, hotzoneUpper, hotzoneRight - (hotzoneLeft),
						hotzoneLower - (hotzoneUpper));
				lineColor = 18760;
				fadeColor = 9767;
			}
			drawGradientBar(lineColor,
					fadeColor,
					bandY,
					20);
			if (!gameStarted && menuFirstShownTime != -1) {
				for (int y = tileStartY; y < 320; y += 64) {
					for (int x = tileStartX; x < SCREEN_WIDTH; x += 80) {
						drawFrame(8 + region, x, y, 20, 0);
					}
				}
			}
			setClipArea(0, 0, SCREEN_WIDTH, 320);
			if (gameStarted) {
				screenGraphics.setColor(37774);
				drawText(1, labels[backdropTitleLabel], SCREEN_CENTER_X, 10, 17);
			} else if (menuFirstShownTime != -1) {
				drawFrame(7, SCREEN_CENTER_X, 10, 17, 0);
			}
		}
		screenGraphics.setColor(32894);
		screenGraphics.drawRect(hotzoneLeft,
				hotzoneUpper,
				hotzoneRight - hotzoneLeft,
				hotzoneLower - hotzoneUpper);
	}

	// Draws one line of lineColor at y, then fades fadeColor out in 20 bands of 3 pixels above y.
	private static void drawGradientBar(final int lineColor,
			final int fadeColor,
			final int y,
			final int bands) {
		screenGraphics.setColor(lineColor);
		drawHLine(0, y, SCREEN_WIDTH);
		for (int row = 0; row < 20; row++) {
			// The scale falls from 256 to 13 by row 19. Each channel is scaled on its own, so no
			// carry spills into the next channel.
			final int scale = 256 - ((row << 8) / 20);
			screenGraphics.setColor(
					((fadeColor & 0xff) * scale >> 8) +
							(((fadeColor >> 8 & 0xff) * scale >> 8) << 8) +
							(((fadeColor >> 16 & 0xff) * scale >> 8) << 16));
			screenGraphics.fillRect(0, (y - (row * 3)) - 1, SCREEN_WIDTH, 3);
		}
	}

	private static void startIntro() {
		backdropDriftX = 1;
		backdropDriftY = 1;
		selectionChangeTime = 0;
		introLogoShowing = true;
		introStarted = false;
		queuedSound = -1;
		introFlashShown = false;
		introSecondTextLaidOut = false;
		introFirstTextLaidOut = false;
		loadSprite(0);
		introTimer = -1;
		introLightningBolts = new int[10];
		for (int i = 0; i < 5; i++) {
			// The second word packs drift in bits 0-15, the active flag in bit 16 and the timer
			// from bit 17. (512..1023) << 16 gives a timer of 256..511 and takes the active bit
			// from the random low bit.
			introLightningBolts[i << 1] = nextRandom();
			introLightningBolts[(i << 1) + 1] = (512 + (nextRandom() & 511)) << 16;
		}
		startSound(4, 128, 1);
	}

	private static void drawIntroScene() {
		// The first call starts the clock at 0 rather than at the first delta, so every phase is
		// timed from the first drawn frame.
		if (introTimer < 0) {
			introTimer = 0;
		} else {
			introTimer += frameDelta;
		}
		if (introLogoShowing) {
			screenGraphics.setColor(789);
			screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
			if (!introStarted) {
				introStarted = true;
			}
			if (introTimer < 2000) {
				// The height grows 400 px in 2500 ms, so it fills the 320 px screen at 2000 ms,
				// when the reveal ends and the logo holds until the title slides in at 2400.
				final int revealHeight = 400 * introTimer / 2500;
				drawGradientBar(37776, 19790, revealHeight, 20);
				setClipArea(0, 0, SCREEN_WIDTH, revealHeight);
				drawFrame(0, SCREEN_CENTER_X, 109, 17, 0);
				drawFrame(1, SCREEN_CENTER_X, 199, 3, 0);
				setClipArea(0, 0, SCREEN_WIDTH, 320);
			} else {
				if (introTimer < 2400) {
					drawFrame(0, SCREEN_CENTER_X, 109, 17, 0);
					drawFrame(1, SCREEN_CENTER_X, 199, 3, 0);
					return;
				}
				if (introTimer < 4500) {
					int titleOffset = 0;
					final int firstOffset = (introTimer < 2450)
							? 0
							: (-((introTimer - 2450) * SCREEN_WIDTH / 250));
					int secondOffset;
					if (introTimer < 2500) {
						secondOffset = (100 - (introTimer - 2400)) * SCREEN_WIDTH / 100;
					} else if (introTimer < 2975) {
						final int amplitude = 12 +
								((cosineTable[(((introTimer - 2500) / 2) + 90) %
										360] *
								12) >> 15);
						secondOffset = (475 - (introTimer - 2500)) * amplitude / 475;
					} else if (introTimer < 3400) {
						secondOffset = 0;
					} else if (introTimer < 3760) {
						final int swing = (cosineTable[(((introTimer - 3400) / 2) +
								90) % 360] *
								24) >> 15;
						secondOffset = -(swing * (introTimer - 3400)) / 1000;
					} else {
						secondOffset = -((introTimer - 3760) * 360) / 200;
					}
					if (introTimer >= 2475 && introTimer < 2975) {
						final int bounce = (5 -
								cosineTable[(introTimer - 2475 + 90) % 360] *
								5) >> 14;
						titleOffset = (bounce * (500 - (introTimer - 2475))) / 500;
					} else if (introTimer >= 3760) {
						// The title rises quadratically. At 3960 ms drop is 400 and the offset is
						// -500.
						final int drop = (introTimer - 3760) * 400 / 200;
						titleOffset = -((drop * drop) / 320);
					}
					drawFrame(0, SCREEN_CENTER_X, 109 + titleOffset, 17, 0);
					drawFrame(1, SCREEN_CENTER_X + firstOffset, 199, 3, 0);
					drawFrame(2, SCREEN_CENTER_X + secondOffset, 199, 3, 0);
				} else {
					// After 4500 ms the logo phase hands over to the grid phase with the clock
					// reset.
					queuedSound = 5;
					introTimer = 0;
					introLogoShowing = false;
				}
			}
		} else if (introTimer < 600) {
			screenGraphics.setColor(789);
			screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
			screenGraphics.setColor(10553);
			for (int i = 0; i < SCREEN_WIDTH; i += 8) {
				screenGraphics.drawLine(i, 0, i, 320 * introTimer / 600);
			}
		} else if (introTimer < 1200) {
			screenGraphics.setColor(789);
			screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
			screenGraphics.setColor(10553);
			for (int x = 0; x < SCREEN_WIDTH; x += 8) {
				screenGraphics.drawLine(x, 0, x, 319);
			}
			final int gridWidth = SCREEN_WIDTH * (introTimer - 600) / 600;
			for (int y = 0; y < 320; y += 8) {
				screenGraphics.drawLine(0, y, gridWidth, y);
			}
			screenGraphics.setColor(21082);
			for (int x = 0; x < gridWidth; x += 8) {
				for (int y = 0; y < 320; y += 8) {
					screenGraphics.drawLine(x, y, x, y);
				}
			}
		} else if (introTimer < 1400) {
			drawCornerFrame(51151,
					3,
					3,
					SCREEN_WIDTH - (6),
					319 - (fontHeight(0)) - (6),
					false,
					true);
		} else if (introTimer < 4200) {
			drawCornerFrame(51151,
					3,
					3,
					SCREEN_WIDTH - (6),
					319 - (fontHeight(0)) - (6),
					true,
					true);
			// The text blinks 300 ms on and 300 ms off. openPanel runs only once, guarded by
			// introFirstTextLaidOut.
			if (((introTimer - 1400) % 600) < 300) {
				screenGraphics.setColor(51151);
				if (!introFirstTextLaidOut) {
					textOutlineColor = 789;
					openPanel(512,
							labels[79],
							8,
							8,
							SCREEN_WIDTH - (16),
							319 - (fontHeight(0)) - (16),
							3,
							3,
							12,
							true);
					introFirstTextLaidOut = true;
				}
				drawRows(boxTextFont, boxTextX, boxTextY, boxFirstRow);
			}
		} else {
			if (introTimer < 4300) {
				drawCornerFrame(51151,
						3,
						3,
						SCREEN_WIDTH - (6),
						319 - (fontHeight(0)) - (6),
						false,
						true);
			} else if (introTimer < 13900) {
				// Four stages of 2400 ms cover 4300..13900. Each stage zooms in for 500 ms, holds
				// and blinks for 1400 ms, then zooms back out for 500 ms.
				final int stage = (introTimer - 4300) / 2400;
				final int stageTime = (introTimer - 4300) % 2400;
				bandColors[0] = bandColors[1] = bandColors[2] = bandColors[3] =
						bandColors[4] = -1;
				int highlight;
				if (stageTime < 500) {
					highlight = -1;
				} else if (stageTime < 600) {
					highlight = blendColor(19543, 51151, (stageTime - 500 << 8) / 100);
				} else if (stageTime < 1900) {
					highlight = (stageTime % 600) < 300 ? 51151 : 19543;
				} else {
					highlight = blendColor(51151,
							19543,
							(stageTime - 1900 << 8) / 500);
				}
				final int fullHeight = 319 - (fontHeight(0)) - (6);
				int boxX = 3;
				int boxY = 3;
				int boxWidth = SCREEN_WIDTH - (6);
				int boxHeight = fullHeight;
				switch (stage) {
					case 0:
						bandColors[0] = highlight;
						// Box positions and heights are in 192nds of the full frame height.
						boxY = 3 + (boxHeight >> 1) - ((boxHeight * 8) / 192);
						boxHeight = (boxHeight * 94) / 192;
						break;
					case 1:
						bandColors[0] = 19543;
						bandColors[1] = highlight;
						boxY = 3 + (boxHeight >> 1) - ((boxHeight * 84) / 192);
						boxHeight = (boxHeight * 106) / 192;
						break;
					case 2:
						bandColors[0] = bandColors[1] = 19543;
						bandColors[3] = bandColors[4] = highlight;
						boxY = 3 + (boxHeight >> 1) - ((boxHeight * 70) / 192);
						boxHeight = (boxHeight * 110) / 192;
						break;
					case 3:
						bandColors[0] = bandColors[1] = bandColors[3] =
								bandColors[4] = 19543;
						bandColors[2] = highlight;
						boxY = 3 + (boxHeight >> 1) - ((boxHeight * 80) / 192);
						boxHeight = (boxHeight * 44) / 192;
						break;
				}
				if (stageTime < 500) {
					boxX = 3 + (0 * stageTime / 500);
					boxY = 3 + ((boxY - 3) * stageTime / 500);
					boxWidth = SCREEN_WIDTH - (6) + (0 * stageTime / 500);
					boxHeight = fullHeight +
							((boxHeight - fullHeight) * stageTime / 500);
				} else if (stageTime >= 1900) {
					boxX = 3 + (0 * (stageTime - 1900) / 500);
					boxY = boxY + ((3 - boxY) * (stageTime - 1900) / 500);
					boxWidth = SCREEN_WIDTH - 6 + (0 * (stageTime - 1900) / 500);
					boxHeight = boxHeight +
							((fullHeight - boxHeight) * (stageTime - 1900) /
									500);
				}
				boolean showBackdrop = false;
				if (stageTime >= 500 && stageTime < 1900) {
					showBackdrop = true;
				}
				drawCornerFrame(51151,
						boxX,
						boxY,
						boxWidth,
						boxHeight,
						showBackdrop,
						true);
				drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0), introTimer >> 4);
			} else if (introTimer < 34200) {
				drawCornerFrame(51151,
						3,
						3,
						SCREEN_WIDTH - (6),
						319 - (fontHeight(0)) - (6),
						false,
						true);
				if (introTimer < 22400) {
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = 19543;
					drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0),
							(introTimer <= 46080) ? (introTimer >> 4) : 0);
					if (introTimer >= 14400 && introTimer < 19200) {
						if (!introSecondTextLaidOut) {
							textOutlineColor = 789;
							openPanel(512,
									labels[80],
									8,
									8,
									SCREEN_WIDTH - (16),
									319 - (fontHeight(0)) - (16),
									3,
									3,
									12,
									true);
							introSecondTextLaidOut = true;
						}
						screenGraphics.setColor(51151);
						drawRows(boxTextFont, boxTextX, boxTextY, boxFirstRow);
					}
				} else if (introTimer < 22700) {
					final int blended = blendColor(19543,
							51151,
							(introTimer - 22400 << 8) / 300);
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = blended;
					drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0),
							(introTimer <= 46080) ? (introTimer >> 4) : 0);
				} else if (introTimer < 23000) {
					final int blended = blendColor(51151,
							19543,
							(introTimer - 22700 << 8) / 300);
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = blended;
					drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0),
							(introTimer <= 46080) ? (introTimer >> 4) : 0);
				} else if (introTimer >= 23700) {
					int spread = 0;
					if (introTimer < 24000) {
						// The two halves start 160 px apart and close over 300 ms.
						spread = 160 - ((introTimer - 23700) * 160 / 300);
					} else if (introTimer < 34200) {
						if (introTimer < 24200) {
							// The quotient runs 0..3, and values of 2 and above are mirrored. This
							// gives a 0,1,2,1 jolt over 200 ms.
							spread = (introTimer - 24000 << 2) / 200;
							if (spread >= 2) {
								spread = 4 - spread;
							}
						} else {
							spread = 0;
						}
						// Each bolt packs its drift (low 16 bits), active flag (bit 16) and timer (bits 17+).
						for (int index = 0; index < 5; index++) {
							int state = (introLightningBolts[(index << 1) + 1] >> 16) & 1;
							final int timer = introLightningBolts[(index << 1) + 1] >> 17;
							int remaining = timer - frameDelta;
							if (remaining < 0) {
								if (state == 0) {
									remaining = frameDelta + 800 +
											(nextRandom() & 2047);
									introLightningBolts[index << 1] = nextRandom();
									introLightningBolts[(index << 1) + 1] = 0x8000 | (remaining << 16);
									state = 1;
								} else {
									remaining = frameDelta + 200 +
											(nextRandom() & 511);
									state = 0;
								}
							}
							if (state == 0) {
								final int next = remaining - frameDelta;
								introLightningBolts[(index << 1) + 1] = next << 17;
							} else {
								// Reseeding from the stored word gives each bolt the same base
								// angle every frame, shifted only by its drift.
								randomSeed = introLightningBolts[index << 1] ^ 0x5deed;
								final int drift = (introLightningBolts[(index << 1) + 1] & 0xffff) -
										32768;
								// Adding 360 keeps the sum non-negative for the signed drift>>8
								// offset (-128..127) before the modulo.
								final int angle = (abs(randomSeed = (randomSeed * 384751) +
										11) + 360 + (drift >> 8)) % 360;
								final int next = remaining - frameDelta;
								int newDrift;
								// The drift random-walks by frameDelta*(128..255)/64 per frame,
								// which is 2..4 units per millisecond, up or down with equal odds.
								if ((abs(randomSeed = (randomSeed * 384751) + 11) & 1) == 0) {
									newDrift = drift + ((frameDelta *
											(128 + (abs(randomSeed = (randomSeed * 384751) +
													11) & 127))) >>
											6);
								} else {
									newDrift = drift - ((frameDelta *
											(128 + (abs(randomSeed = (randomSeed * 384751) +
													11) & 127))) >>
											6);
								}
								introLightningBolts[(index << 1) + 1] = newDrift + 32768 |
										(state << 16) | (next << 17);
								// The seed is not reset between the two drawLightningBolt calls, so the
								// white and coloured bolts get different jags.
								randomSeed = angle ^ 0x5deed;
								screenGraphics.setColor(0xffffff);
								drawLightningBolt(angle);
								screenGraphics.setColor(51151);
								drawLightningBolt(angle);
							}
						}
					}
					// A white flash fills 23950..24050 ms. The halves reappear after it only once
					// introFlashShown has been set by a flash frame.
					if (introTimer < 23950 ||
							(introTimer > 24050 && introFlashShown)) {
						drawFrame(3, SCREEN_CENTER_X, 160 - spread, 33, 0);
						drawFrame(4, SCREEN_CENTER_X, 160 + spread, 17, 0);
						if (spread == 0) {
							drawFrame(5 + ((smoothedTime >> 7) & 1), 117, 157, 3, 0);
						}
					} else {
						screenGraphics.setColor(0xffffff);
						screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
						introFlashShown = true;
					}
				}
			} else {
				introLightningBolts = null;
				instance.keyPressed(dataTable[28] - 10);
			}
		}
	}

	// Draws a jagged bolt from a point on a circle around the screen centre outwards along the angle.
	private static void drawLightningBolt(final int angle) {
		final int clipped[] = new int[2];
		final int startX = SCREEN_CENTER_X + ((30 * cosineTable[angle]) >> 15);
		final int startY = 160 + ((30 * cosineTable[(angle + 90) % 360]) >> 15);
		// The tip is one table unit away, up to about 32767 px, so it is normally pulled back to
		// the screen edge by similar triangles.
		int tipX = startX + cosineTable[angle % 360];
		int tipY = startY + cosineTable[(angle + 90) % 360];
		if (startY < 0 || startY >= 320 || startX < 0 || startX >= SCREEN_WIDTH) {
			clipped[0] = startX;
			clipped[1] = startY;
		} else {
			if (tipY < 0) {
				// tipY < 0 <= startY here, so the divisor is never zero. The same holds for each
				// edge branch below.
				tipX = startX + (-startY * (tipX - startX) / (tipY - startY));
				tipY = 0;
			} else if (tipY >= 320) {
				tipX = startX + ((320 - startY) * (tipX - startX) / (tipY - startY));
				tipY = 319;
			}
			if (tipX < 0) {
				tipY = startY + (-startX * (tipY - startY) / (tipX - startX));
				tipX = 0;
			} else if (tipX >= SCREEN_WIDTH) {
				tipY = startY + ((SCREEN_WIDTH - startX) * (tipY - startY) / (tipX - startX));
				tipX = 239;
			}
			clipped[0] = tipX;
			clipped[1] = tipY;
		}
		final int endX = clipped[0];
		final int endY = clipped[1];
		// Each bolt has 4..6 segments, and every interior point is jittered by -8..8 px on each
		// axis.
		final int segments = 4 +
				(abs(randomSeed = (randomSeed * 384751) +
						11) % 3);
		final int stepX = (endX - startX) / segments;
		final int stepY = (endY - startY) / segments;
		int lastX = startX;
		int lastY = startY;
		for (int segment = 1; segment < segments; segment++) {
			final int nextX = startX + (segment * stepX) +
					(abs(randomSeed = (randomSeed * 384751) +
							11) % 17) -
					8;
			final int nextY = startY + (segment * stepY) +
					(abs(randomSeed = (randomSeed * 384751) +
							11) % 17) -
					8;
			screenGraphics.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
		}
		// The last segment ends exactly on the clipped tip, whatever the rounding in the step
		// sizes.
		screenGraphics.drawLine(lastX, lastY, endX, endY);
	}

	/**
	 * Corner brackets are boxWidth/32 long, so a width of 234 gives 7-pixel arms.
	 */
	private static void drawCornerFrame(int color, int left, int top, int boxWidth, int boxHeight, boolean drawBackdrop, boolean tileBackground) {
		int armLength;
		if (tileBackground) {
			for (int y = 0; y < 320; y += 64) {
				for (int x = 0; x < SCREEN_WIDTH; x += 64) {
					drawFrame(11, x, y, 20, 0);
				}
			}
		}

		if (drawBackdrop) { // Image drawing pattern.
			// The backdrop frame cycles through three images, one every 128 smoothedTime units.
			drawFrame(12 + (smoothedTime >> 7) % 3, left + 4, top + 4, 20, 0);
		}

		armLength = (boxWidth) >> 5;
		screenGraphics.setColor(color);
		screenGraphics.drawLine(left, top, left + armLength, top);
		screenGraphics.drawLine(left, top, left, top + armLength);
		screenGraphics.drawLine(left + (boxWidth) - 1, top, left + (boxWidth) - 1 - armLength, top);
		screenGraphics.drawLine(left + (boxWidth) - 1, top, left + (boxWidth) - 1, top + armLength);
		screenGraphics.drawLine(left, top + (boxHeight) - 1, left + armLength, top + (boxHeight) - 1);
		screenGraphics.drawLine(left, top + (boxHeight) - 1, left, top + (boxHeight) - 1 - armLength);
		screenGraphics.drawLine(left + (boxWidth) - 1, top + (boxHeight) - 1, left + (boxWidth) - 1 - armLength, top + (boxHeight) - 1);
		screenGraphics.drawLine(left + (boxWidth) - 1, top + (boxHeight) - 1, left + (boxWidth) - 1, top + (boxHeight) - 1 - armLength);
	}

	private static void updateGameLogic(int timeDelta) {
		int i, j, flagBit;
		int recordTime, frameCounter;
		if (textBoxTimeLeft >= 0) {
			textBoxTimeLeft -= timeDelta;
		}
		effectCount += timeDelta << 2;
		// Sparks: the low 16 bits hold the sub-frame time, the high bits the animation frame.
		for (i = 0; i < sparkCount; ++i) {
			// The high half holds the frame and the low half the time within it; the cast to char
			// makes the mask on the next line 0xFFFF.
			frameCounter = ((sparkRecords[(i) * 3]) & 0xffff0000) >> 16;
			recordTime = ((sparkRecords[(i) * 3]) & ((char)0xffffffff));
			recordTime += timeDelta;
			// Each 100 time units moves one frame on, with the remainder kept: 80 stored plus 250
			// elapsed gives 3 frames and 30 left.
			while (recordTime >= 100) {
				++frameCounter;
				recordTime -= 100;
			}

			// A spark is dropped after frame 4. Later records move down one 3-int slot, and --i
			// makes the loop look at the record that moved into slot i.
			if (frameCounter >= 5) {
				for (j = i + 1; j < sparkCount; ++j) {
					System.arraycopy(sparkRecords, j * 3, sparkRecords, (j - 1) * 3, 3);
				}

				--sparkCount;
				--i; // Do over i.
				continue;
			}
			sparkRecords[(i) * 3] = ((frameCounter) << 16) | recordTime;
		}
		// i only advances when the record is kept, because a removal moves the next record into
		// slot i.
		for (i = 0; i < particleTotal;) {
			// The low 2 bits are flags that are kept as they are. The remaining bits are a
			// countdown, and the record is removed once it goes below zero.
			frameCounter = (particleRecords[(i) * 3]) >> 2;
			frameCounter -= timeDelta;
			if (frameCounter < 0) {
				for (j = i + 1; j < particleTotal; ++j) {
					System.arraycopy(particleRecords, j * 3, particleRecords, (j - 1) * 3, 3);
				}

				--particleTotal;
				continue;
			}
			particleRecords[(i) * 3] = (particleRecords[(i) * 3] & 0x3) | ((frameCounter) << 2);
			++i;
		}
		for (i = 0; i < scorePopupCount; ++i) {
			// Layout: bit 0 is a flag, bits 1..15 are the remaining life (at most 32767) and the
			// high 16 bits a frame. All three are put back together below.
			recordTime = ((scorePopupRecords[(i) * 3] >> 1) & 0x7FFF);
			recordTime -= timeDelta;
			frameCounter = ((scorePopupRecords[(i) * 3]) >> 16);
			flagBit = ((scorePopupRecords[(i) * 3]) & 1);

			if (recordTime < 0) {
				for (j = i + 1; j < scorePopupCount; ++j) {
					System.arraycopy(scorePopupRecords, j * 3, scorePopupRecords, (j - 1) * 3, 3);
				}

				--scorePopupCount;
				--i;
				continue;
			}
			// The third int of each record drops by 5 per time unit.
			scorePopupRecords[i * 3 + 2] -= timeDelta * 5;

			scorePopupRecords[(i) * 3] = (flagBit) | (recordTime << 1) | (frameCounter << 16);

		}
		switch (gamePhase) {
		case 0:
			if (!gamePaused) {
				if (gateOpenTimer > 0) {
					gateOpenTimer -= timeDelta;
					if (gateOpenTimer < 0) {
						hidePart(36);
						nodeEnabled[0] = false;
						addSpark(49152, 87552);
					}
				}

				if (launchRingTimer >= 0) {
					launchRingTimer -= frameDelta;
				}

				// Key input pushes the balls around.
				if (!tilted) {
					if (ballControlTimer > 0) {
						if (isAnyKeyDown(57)) {
							int pointerMapX = (pointerX - mapOriginScreenX) << 8;
							int pointerMapY = (pointerY - mapOriginScreenY) << 8;
							for (i = 0; i < ballsInPlay; i++) {
								int dx, dy, distance;
								dx = (pointerMapX - entityData[(i) * 6]);
								dy = (pointerMapY - entityData[(i) * 6 + 1]);
								// Only beyond this squared distance is the offset divided by distance.
								// Nearer balls are pulled in plain proportion to how far off
								// they are.
								if (((dx * dx + dy * dy) >> 8) > (0x10000)) {
									distance = isqrt((dx * dx + dy * dy) >> 8);
									dx = (dx << 12) / distance;
									dy = (dy << 12) / distance;
								}
								// The pull scales with elapsed time; the >> 10 keeps the velocity
								// change small per unit.
								entityData[(i) * 6 + 2] += (dx * (timeDelta)) >> 10;
								entityData[(i) * 6 + 3] += (dy * (timeDelta)) >> 10;
							}
						}
						if (isAnyKeyDown(0x30000)) {
							for (i = 0; i < ballsInPlay; i++) {
								entityData[(i) * 6 + 3] -= (timeDelta) << 2;
							}
						}

						if (isAnyKeyDown(0x30003)) {
							for (i = 0; i < ballsInPlay; i++) {
								entityData[(i) * 6 + 3] += (timeDelta) << 2;
							}
						}

						if (isAnyKeyDown(0x30006)) {
							for (i = 0; i < ballsInPlay; i++) {
								entityData[(i) * 6 + 2] -= (timeDelta) << 2;
							}
						}

						if (isAnyKeyDown(0x30009)) {
							for (i = 0; i < ballsInPlay; i++) {
								entityData[(i) * 6 + 2] += (timeDelta) << 2;
							}
						}
					}
				}

				if (leftBankTimer > 0) {
					leftBankTimer -= timeDelta;
					if (leftBankTimer < 0) {
						hidePart(13);
						hidePart(14);
						hidePart(15);
						showPart(31);
					}
				}

				if (rightBankTimer > 0) {
					rightBankTimer -= timeDelta;
					if (rightBankTimer < 0) {
						hidePart(10);
						hidePart(11);
						hidePart(12);
						showPart(30);
					}
				}

				stepEnemies(timeDelta);
				stepRunners(timeDelta);
				updateRotatingRings(timeDelta);
				slideUpperAreaParts(timeDelta);

				// Decays only while below 25600 (100 << 8) and while bit 0 of the flag is clear,
				// and is clamped at 0.
				if (leftGaugeFill < 25600) {
					if ((partStates[149] & 0x1) != 0x1) {
						leftGaugeFill -= (timeDelta) >> 2;
						if (leftGaugeFill < 0) {
							leftGaugeFill = 0;
						}
					}
				}

				resetPartOffset(151);
				// The shift grows with the gauge fill: 25600 gives -2048 on x and twice that on y.
				// Items 151, 32 and 176 move together.
				shiftPartOffset(151, (-8 * leftGaugeFill) / 100, (-8 * (leftGaugeFill)) / 100 << 1);
				resetNodeOffset(32);
				shiftNodeOffset(32, (-8 * leftGaugeFill) / 100, (-8 * (leftGaugeFill)) / 100 << 1);
				resetPartOffset(176);
				shiftPartOffset(176, (-8 * leftGaugeFill) / 100, (-8 * (leftGaugeFill)) / 100 << 1);
				setGaugeValue(3, leftGaugeFill >> 8);

				if (rightGaugeFill < 25600) {
					if ((partStates[200] & 0x1) != 0x1) {
						rightGaugeFill -= (timeDelta) >> 2;
						if (rightGaugeFill < 0) {
							rightGaugeFill = 0;
						}

					}

				}

				resetPartOffset(202);
				// Same as the first gauge but with x mirrored, so the two slide in opposite
				// directions.
				shiftPartOffset(202, (8 * rightGaugeFill) / 100, (-8 * (rightGaugeFill)) / 100 << 1);
				resetNodeOffset(56);
				shiftNodeOffset(56, (8 * rightGaugeFill) / 100, (-8 * (rightGaugeFill)) / 100 << 1);
				resetPartOffset(229);
				shiftPartOffset(229, (8 * rightGaugeFill) / 100, (-8 * (rightGaugeFill)) / 100 << 1);
				setGaugeValue(4, rightGaugeFill >> 8);

				if (currentArea == 2) {
					updateBossStage(timeDelta);

					if (cameraY >= 0) {
						cameraY -= timeDelta << 6;
					}

					if (shipTransformTimer >= 0) {
						shipTransformTimer += timeDelta;
					}
				}

				// Each time the score reaches the threshold, the threshold rises by 400000. Only
				// one step is taken per call, even if the score jumps past several.
				if (nextExtraBallScore <= currentScore) {
					extraTurns += 1;
					nextExtraBallScore += 400000;
					showMessage(labels[113], 2000, false);
				}

				// Combo bonus for 3 or more in a row.
				if (enemyComboCount >= 3) {
					// The bonus is paid 2000 units after enemyComboTime and is count squared times 500; a
					// run of 4 pays 8000.
					if (clockMs > enemyComboTime + 2000) {
						int bonus = (enemyComboCount * enemyComboCount * 500);
						String values[] = {enemyComboCount + "", bonus + ""};
						showMessage(replaceParams(labels[115], values), 2000, false);
						addPoints(bonus);
						enemyComboCount = 0;
					}
				}

				powerTimer -= timeDelta;
				ballControlTimer -= timeDelta;
				clockMs += timeDelta;
			}
			break;
		case 1:
			return;
		case 2:
			phaseTimer += frameDelta;
			// True only on the call where phaseTimer crosses 9900, so the reset runs once. The
			// return keeps the 10900 check out of that call.
			if (phaseTimer - frameDelta < 9900 && phaseTimer >= 9900) {
				showInfoScreen();
				pausePlay(true, Integer.MAX_VALUE);
				return;
			}
			if (phaseTimer - frameDelta < 10900 && phaseTimer >= 10900) {
				setPhase(0, 0);
			}
			return;
		case 3:
			// The high byte holds the step, the low 24 bits the time within it.
			if ((phaseTimer & 0xff000000) == 0) {
				if (isNearScrollTarget()) {
					// Step 1 starts with its time at 0.
					phaseTimer = 0x01000000;
					for (i = 0; i < 8; ++i) {
						// x lies in 38656..45652, and half the time is shifted a further 13994 to
						// the right.
						addSpark(38656 + nextRandom() % 6997 + ((nextRandom() & 0x01) == 0 ? 13994 : 0), 29440);
					}
				}
			} else if ((phaseTimer & 0xff000000) == 0x01000000) {
				// Time is added into the low 24 bits. The step byte stays intact while that time
				// is below 2^24.
				phaseTimer += frameDelta;
				if ((phaseTimer & 0xffffff) >= 2000) {
					hidePart(107);
					nodeEnabled[77] = false;
					scrollTargetActive = false;
					phaseTimer = 0x02000000;
				}
			} else if ((phaseTimer & 0xff000000) == 0x02000000) {
				if (isNearScrollTarget()) {
					phaseTimer = 0x03000000;
				}
			} else if ((phaseTimer & 0xff000000) == 0x03000000) {
				phaseTimer += frameDelta;
				if ((phaseTimer & 0xffffff) > 1000) {
					gamePaused = false;
					setPhase(0, 0);
					showMessage(labels[99], 2000, false);
				}
			}
			return;
		case 4:
			updateAreaCompleteScreen(frameDelta);
			return;
		case 5:
			updateLevelCompleteSequence(frameDelta);
			return;
		case 6:
			updateLevelCompleteSequence(frameDelta);
			return;
		case 7:
			if ((phaseTimer += frameDelta) >= 4000) {
				pausePlay(true, Integer.MAX_VALUE);
				setPhase(8, 0);
			}
			return;
		case 8:
			// The message flag is raised once, when 600 is crossed. The 1200 end matches the wipe
			// in, black hold and wipe out drawn in paintScene.
			if (phaseTimer < 600 && phaseTimer + timeDelta >= 600) {
				turnOver = true;
			}

			phaseTimer += timeDelta;
			if (phaseTimer >= 1200) {
				setPhase(0, 0);
			}
			return;
		case 9:
			if (endingReached) {
				turnOver = true;
				return;
			}
			setPhase(0, 0);
			return;
		default:
			break;
		}
	}

	private static void showAreaComplete(int area) {
		pausePlay(true, Integer.MAX_VALUE);
		setPhase(4, 0);
		scrollToArea(area);
		completedArea = area;
	}

	/**
	 * Draws one layer: 0x10000000 is the full-screen overlay, -1 the background tiles,
	 * 0 and 7 the layers above the playfield.
	 */
	private static void paintScene(int depth, int dx, int dy) {
		if (depth == 0x10000000) {
			if (gamePhase == 4) {
				if (phaseTimer >= 2500) {
					// Height left between the 3-pixel top margin and the soft-key text line.
					final int gap = 319 - fontHeight(0) - 6;
					int cornerTop = 3, cornerHeight = gap;

					switch (completedArea) {
					case 0:
						// Each area's box is given in 192ths of the full height.
						cornerTop = 3 + (gap >> 1) - (gap * 8) / 192;
						cornerHeight = (gap * 94) / 192;
						break;
					case 1:
						cornerTop = 3 + (gap >> 1) - (gap * 84) / 192;
						cornerHeight = (gap * 106) / 192;
						break;
					case 2:
						cornerTop = 3 + (gap >> 1) - (gap * 80) / 192;
						cornerHeight = (gap * 44) / 192;
						break;
					case 3:
					case 4:
						cornerTop = 3 + (gap >> 1) - (gap * 70) / 192;
						cornerHeight = (gap * 110) / 192;
						break;
					default:
						;
					}

					boolean showBackdrop = true;
					// From 3000 to 3500 the frame shrinks from full size to the area box, and
					// from 7500 to 8000 it grows back. The backdrop is left out while it moves.
					// Outside 3000..8000 it stays full size.
					if (phaseTimer >= 3000 && phaseTimer < 8000) {
						if (phaseTimer >= 3000 && phaseTimer < 3500) {

							cornerTop = 3 + ((cornerTop - 3) * (phaseTimer - 3000)) / 500;
							cornerHeight = gap
									+ (((cornerHeight - gap) * (phaseTimer - 3000)) / 500);
							showBackdrop = false;
						} else if (phaseTimer >= 7500 && phaseTimer < 8000) {
							cornerTop = cornerTop + (((3 - cornerTop) * (phaseTimer - 7500)) / 500);
							cornerHeight = cornerHeight + (((gap - cornerHeight) * (phaseTimer - 7500)) / 500);
							showBackdrop = false;
						}
					} else {
						cornerTop = 3;
						cornerHeight = gap;
					}

					drawCornerFrame(0x00C7CF, 3, cornerTop, 234, cornerHeight,
							showBackdrop, true);

					for (int i = 0; i < 5; i++) {
						if (i == completedArea) {
							if (phaseTimer >= 3700 && phaseTimer < 7300) {
								// The chosen area blinks, 300 units red then 300 units dark,
								// between 3700 and 7300.
								bandColors[i] = (((phaseTimer - 2500 - 1200) % 600) < 300) ? 0xff0000
										: 0x004C57;

							} else if (phaseTimer < 3700) {
								bandColors[i] = 0x00C7CF;
							} else {
								bandColors[i] = 0x004C57;
							}
						} else {
							// Other areas are dimmed once their progress reaches 100; area 2 is
							// never dimmed.
							if (i != 2 && areaProgress[i] >= FULL_BAR) {
								bandColors[i] = 0x004C57;
							} else {
								bandColors[i] = 0x00C7CF;
							}
						}
					}
					drawModel(0, 0, SCREEN_WIDTH, 319 - fontHeight(0), (phaseTimer >> 4));
					if (phaseTimer > 3500) {
						drawTextBox();
					}
					if (phaseTimer < 3000) {
						// Maps 500 units onto a step of 0..255; at 2999 the step is 255.
						drawWipe(0x00C7CF, false, (((phaseTimer - 2500) << 8) / 500));
					}

					drawSoftKeys(28, -1);
				}
			} else if (gamePhase == 5) {
				drawLevelCompleteSequence();
			} else if (gamePhase == 2 && phaseTimer < 14000) {
				drawGameStartAnimation();
			} else if (gamePhase == 6) {
				drawLevelCompleteSequence();
			}
			return;
		}

		if (depth == -1) {
			int tileWidth = getFrameWidth(backgroundTileFrame);
			int tileHeight = getFrameHeight(backgroundTileFrame);
			// The background scrolls at half the camera speed. The modulo keeps the start within
			// one tile, and the sign test copes with negative offsets.
			int startX = (dx < 0 ? -((-dx >> 1) % tileWidth) : (-dx >> 1) % tileWidth);
			int startY = (dy < 0 ? -((dy >> 1) - (smoothedTime >> 6)) % tileHeight : -(-(dy >> 1) - (smoothedTime >> 6)) % tileHeight);

			// The first row must start at or above 0 so no gap shows at the top.
			if (startY > 0) {
				startY -= tileHeight;
			}

			for (int y = startY; y < 320; y += tileHeight) {
				for (int x = startX; x < SCREEN_WIDTH; x += tileWidth) {
					drawFrame(backgroundTileFrame, x, y, Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			final int len = backgroundDecorations.length;
			for (int i = 0; i < len; i += 4) {

				final int x = ((backgroundDecorations[i + 2] << 8) >> 8) + dx;
				final int y = ((backgroundDecorations[i + 3] << 8) >> 8) + dy;

				final short decorFrame = backgroundDecorations[i];
				final short flip = backgroundDecorations[i + 1];

				final int frameW = getFrameWidth(decorFrame);
				final int frameH = getFrameHeight(decorFrame);
				// Frames wholly off the 240x320 screen are skipped.
				if (((x < SCREEN_WIDTH) && (y < 320))
						&& (((x + frameW) >= 0) && ((y + frameH) >= 0))) {
					drawFrame(decorFrame, x, y, Graphics.TOP | Graphics.LEFT, flip);
				}
			}
		}

		if (depth == 0) {
			if (cameraY > 0) {
				screenGraphics.setColor(0x0F1F0F);
				// The bar half-width grows to 17 pixels as cameraY rises. The two rects spread
				// left and right from x 192.
				final int halfWidth = ((17 * cameraY) >> 16);
				screenGraphics.fillRect(dx + 175 + 17 - halfWidth, dy + 108, halfWidth, 3);
				screenGraphics.fillRect(dx + 175 + 17, dy + 108, halfWidth, 3);
			}

			if (gamePhase == 3 && (phaseTimer & 0xff000000) == 0x01000000) {
				if ((phaseTimer & 0xffffff) < 2000) {
					screenGraphics.setColor(0x0F1F0F);
					// Over 2000 units the half-width grows from 0 to 11, centred on x 192.
					final int halfWidth = ((12 * (phaseTimer & 0xffffff)) / 2000);
					screenGraphics.fillRect(dx + 180 + 12 - halfWidth, dy + 109, halfWidth << 1, 10);
				}
			}

			if (gamePhase == 7) {
				int baseX = dx + (entityData[0] >> 8);
				int baseY = dy + (entityData[1] >> 8);
				// Frame 35 or 36, switching every 128 units.
				int blinkFrame = 35 + (((phaseTimer & 0xff) < 128) ? 1 : 0);

				if (phaseTimer < 2000) {
					drawFrame(blinkFrame, baseX, baseY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

				// Expanding rings of sparks.
				for (int j = 0; j < 8; j++) {
					// Ring j starts at j*j*300/8 units (ring 7 at 1837) and lives for 500. Its
					// radius grows to 62 and its frame steps from 34 down to 32.
					int ringTime = phaseTimer - ((j * j * 300) / 8);
					if (ringTime >= 0 && ringTime < 500) {
						int radius = ringTime / 8;
						int sparkFrame = 34 - (ringTime / 170);
						for (int i = 0; i < 360; i += 45) {
							// The cosine table has 360 entries scaled by 2^15, and +90 degrees gives
							// the negated sine. Each ring is turned by 8 degrees per index.
							drawFrame(sparkFrame, baseX + ((radius
									* cosineTable[(i + (j << 3)) % 360]) >> 15), baseY
									+ ((radius * cosineTable[(i + 90 + (j << 3)) % 360])
											>> 15), Graphics.HCENTER | Graphics.VCENTER, 0);
						}
					}
				}
			}

			if (launchRingTimer >= 0 && !gamePaused) {
				drawRotatingRing(dx + 192, dy + 285, 2000 - launchRingTimer);
			}
		}

		if (depth == 0x07) {
			drawBossStageObjects(dx, dy);
			drawParticles(dx, dy);
			drawSparks(dx, dy);
			drawScorePopups(dx, dy);

			setClipArea(0, 0, SCREEN_WIDTH, 320);

			if (!tilted) {
				if (textBoxTimeLeft > 0) {
					drawTextBox();
					if (textBoxAwaitsConfirm && blinkOn) {
						drawFrame(10, 1, 319, 36, 0);
					}
				}
			} else {
				drawTextBox();
			}

			if (topBarDirty || screenChanged) {
				final int height = 31;

				screenGraphics.setColor(0x0F1F00);
				screenGraphics.fillRect(0, 0, SCREEN_WIDTH, height);
				screenGraphics.setColor(0x3F5F00);
				for (int x = 0; x < SCREEN_WIDTH; x += 64) {
					drawFrame(75, x, 0, Graphics.TOP | Graphics.LEFT, 0);
				}

				drawFrame(64, 3, 7, Graphics.TOP | Graphics.LEFT, 0);
				drawFrame(65 + ballsLeft, 31, 6, Graphics.TOP | Graphics.LEFT, 0);
				// Drawing score, always at least 8 digits.
				int x = 229;

				// Runs while digits remain or the score is nonzero. A score of 0 shows eight zeros
				// and larger scores get extra digits, drawn right to left from x 229.
				for (int pScore = currentScore, digits = 8; pScore > 0 || digits > 0; pScore /= 10, --digits) {
					drawFrame(65 + pScore % 10, x, 6, Graphics.TOP | Graphics.LEFT, 0);
					x -= 10;
				}
				// The top bar is drawn only when asked for; setPhase raises the flag again.
				topBarDirty = false;
			}

			// The wipe runs from 1800 to 2300, then the screen is solid colour until 2500, when
			// the level screen takes over.
			if (gamePhase == 4 && phaseTimer < 2500) {
				if (phaseTimer >= 2300) {
					screenGraphics.setColor(0x00C7CF);
					screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
				} else if (phaseTimer >= 1800) {
					drawWipe(0x00C7CF, true, (((phaseTimer - 1800) << 8) / 500));
				}
			} else if ((gamePhase == 5 || gamePhase == 6) && phaseTimer < 5500) {
				if (phaseTimer >= 5300) {
					screenGraphics.setColor(0x00C7CF);
					screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
				} else if (phaseTimer >= 4800) {
					drawWipe(0x00C7CF, true, (((phaseTimer - 4800) << 8) / 500));
				}
			}

			if (gamePhase == 2 && phaseTimer >= 9900) {
				if (phaseTimer < 10100) {
					screenGraphics.setColor(0x000315);
					screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
				} else if (phaseTimer < 10600) {
					drawWipe(0, false, (((phaseTimer - 10100) << 8) / 500));
				}
			}

			if (gamePhase == 8) {
				if (phaseTimer < 500) {
					drawWipe(0, true, ((phaseTimer << 8) / 500));
				} else if (phaseTimer < 700) {
					screenGraphics.setColor(0);
					screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
				} else {
					drawWipe(0, false, (((phaseTimer - 700) << 8) / 500));
				}
			}

			if (gamePhase == 9) {
				screenGraphics.setColor(0);
				screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
			}

			if (gameState == 4 && blinkOn) {
				drawFrame(10, 1, 319, 36, 0);
			}
		}
	}

	/**
	 * step runs from 0 to 255 and gives a stripe height of 0..15 within each 16-pixel band. With
	 * fillIn true the bands fill in; with it false they clear. A step of 256 would make the
	 * clearing height negative.
	 */
	private static void drawWipe(int color, boolean fillIn, int step) {
		int stripeHeight;
		final int bandHeight = 16; // height
		stripeHeight = step >> 4;
		screenGraphics.setColor(color);

		if (fillIn) {
			for (int y = 0; y < 320; y += bandHeight) {
				screenGraphics.fillRect(0, y, SCREEN_WIDTH, stripeHeight);
			}
		} else {
			for (int y = 0; y < 320; y += bandHeight) {
				screenGraphics.fillRect(0, y + stripeHeight + 1, SCREEN_WIDTH, bandHeight - 1 - stripeHeight);
			}
		}
	}

	/**
	 * The timer restarts at 0 for every phase, and the top bar is marked for redraw.
	 */
	private static void setPhase(int phase, int param) {
		gamePhase = phase;
		phaseTimer = 0;
		topBarDirty = true;
	}

    private static final int UPPER_AREA_INDEX = 1;

    private static final int ARM_RECORD_SIZE = 26;

    private static final int FULL_BAR = 100;

    private static final int ENDLESS_DURATION = 0x3FFFFF;

    private static void initLevel(int level) {
        int runnerSlot = 0;
        int i, j, k;

        currentLevel = level;
        resetLevel();
        // Index 2 is ignored by setGaugeValue. An index whose cached value is already 0 is not
        // redrawn.
        for (i = 0; i < 5; i++)
            setGaugeValue(i, 0);

        particleTotal = 0;
        sparkCount = 0;
        scorePopupCount = 0;

        enemyCount = 0;
        enemySpawnTimer = 4000;
        spawnSide = 0;
        for (int spriteIndex = 0; spriteIndex < 10; spriteIndex++) {
            nodeEnabled[spriteIndex + 3] = false;
            hidePart((spriteIndex + 61 ));
        }

        switch (currentLevel) {
            case 0:
                enemyBaseFrame = 98;
                enemyPivotX = 1280;
                enemyPivotY = 1280;
                break;
            case 1:
                enemyBaseFrame = 100;
                enemyPivotX = 0x280;
                enemyPivotY = 0x280;
                break;
            case 2:
                enemyBaseFrame = 102;
                enemyPivotX = 0x680;
                enemyPivotY = 0x680;
                break;
            case 3:
                enemyBaseFrame = 104;
                enemyPivotX = 0x680;
                enemyPivotY = 0x680;
                break;
            default:
                enemyBaseFrame = 106;
                enemyPivotX = 0x680;
                enemyPivotY = 0x680;
                break;
        }

        // Levels 0 and 1 get no auto slots. Levels 2, 3 and 4 get 3, 4 and 5 of the 10
        // slots.
        ringTargetCount = (currentLevel + 1);
        if (currentLevel < 2) {
            ringTargetCount = 0;
        }
        ringAngle = 0;
        for (int slot = 0; slot < 10; slot++) {
            ringSlotTimers[slot + 10] = -1;
            ringSlotTimers[slot] = -1;
            if (slot < ringTargetCount) {
                showPart(slot + 178);
                showPart(slot + 231);
            } else {
                hidePart(slot + 178);
                hidePart(slot + 231);
            }

            nodeEnabled[slot + 22] = (slot < ringTargetCount);

            nodeEnabled[slot + 46] = (slot < ringTargetCount);
        }
        showPart(36);
        gateOpenTimer = 15000;

        // Entries of the levels above the chosen one are cleared, and their edges lose bit 0
        for (k = 0; k < 3 - level; k++) {
            for (j = 0; j < 5; j++) {
                hidePart(k * 5 + j + 37);

                // Edge records are 5 shorts each, starting at nodeEdgeRanges[2]. The high byte of field
                // 4 holds the entry number minus 36 (entry 37 matches 1). Only bit 0 is cleared.
                for (i = 0; i < nodeEdgeRanges[nodeCount + 2]; i++) {
                    if ((edgeData[nodeEdgeRanges[2] + i * 5 + 4] >> 8) == k * 5 + j + 1) {
                        edgeData[nodeEdgeRanges[2] + i * 5 + 4] &= 0xfffe;
                    }
                }
            }
        }
        // These are the same end offsets that slideUpperAreaParts snaps to (-5632, -2304). The two
        // sides mirror in X.
        shiftPartOffset(108, -5632, -2304);
        shiftNodeOffset(69, -5632, -2304);
        shiftPartOffset(110, 5632, -2304);
        shiftNodeOffset(73, 5632, -2304);

        // Each threshold either hides a pair of parts together with their nodes or shows the
        // matching parts.
        if (currentLevel < 4) {
            hidePart(89);

            nodeEnabled[80] = false;
            hidePart(95);

            nodeEnabled[83] = false;

        } else {
            animatePart(92, 3, ENDLESS_DURATION, false);

            animatePart(98, 3, ENDLESS_DURATION, false);
        }
        if (currentLevel < 3) {
            hidePart(88);

            nodeEnabled[79] = false;
            hidePart(94);

            nodeEnabled[82] = false;
        } else {
            animatePart(91, 3, ENDLESS_DURATION, false);

            animatePart(97, 3, ENDLESS_DURATION, false);
        }
        if (currentLevel < 2) {
            hidePart(93);

            nodeEnabled[81] = false;
            nodeEnabled[85] = true;
            nodeEnabled[65] = false;

            showPart(227);
            showPart(228);

        } else {
            animatePart(96, 3, ENDLESS_DURATION, false);

            nodeEnabled[85] = false;
            disableEdgesWithOption(65, 1);
        }

        if (currentLevel < 1) {
            hidePart(87);

            nodeEnabled[78] = false;
            nodeEnabled[84] = true;
            nodeEnabled[41] = false;

            showPart(174);
            showPart(175);

        } else {
            animatePart(90, 3, ENDLESS_DURATION, false);

            nodeEnabled[84] = false;
            disableEdgesWithOption(41, 1);
        }

        // Runners per level: 8 + level * 4, so level 2 gives 16. The clearing loop below stops at
        // 24 slots, so only levels up to 4 fit; level 4 uses all 24.
        maxRunners = 8 + level * 4;
        runnerCount = maxRunners;

        runnerSpawnTimer = 0;
        runnerRefillTimer = -2;

        for (k = 0; k < runnerCount; k++) {

            runnerData[k << 3] = 0;

            advanceRunnerPathTarget(k, 0);

            runnerData[(k << 3) + 1] = runnerData[(k << 3) + 6] = runnerData[(k << 3) + 3];

            runnerData[(k << 3) + 2] = runnerData[(k << 3) + 7] = runnerData[(k << 3) + 4];

            // Each runner starts 1280 units behind the one before it. With runnerCount 8, runner 0
            // advances 2560 * 7 >> 1 = 8960 and the last runner advances 0.
            moveRunner(k,  2560 * (runnerCount - k - 1) >> 1);

            partTable[10 + (k + 116) * 5] = (short) ((k == 0 ? 121 : 123) + (runnerData[(k << 3) + 5] & 1));

            // Maps d = field 5 >> 1 to itself for 0 to 3; d of 4 or more gives 3 and a negative d
            // gives 1. For example, field 5 = 5 gives d = 2, so the value is 2.
            partTable[10 + (k + 116) * 5 + 3] = (short) ((runnerData[(k << 3) + 5] >> 1) < 2 ? 1 - ((runnerData[(k << 3) + 5] >> 1) == 0 ? 1 : 0) : (3 - ((runnerData[(k << 3) + 5] >> 1) == 2 ? 1 : 0)));

            movePartTo(k + 116, runnerData[(k << 3) + 1] - 1792, runnerData[(k << 3) + 2] - 1792);

            // Copies the position pair of entry 116 + k into the pair of entry 86 + k. It must
            // come after movePartTo so it picks up the new offset.
            nodeOffsets[(k + 86) << 1] = partOffsets[(k + 116) << 1];
            nodeOffsets[((k + 86) << 1) + 1] = partOffsets[((k + 116) << 1) + 1];

        }

        // Guards the (runnerCount - 1) index, which would be -1 if no runners were set up.
        // Subtraction binds tighter than <<, so this reads record runnerCount - 1.
        if (runnerCount > 0) {
            showPart(116 + 24);

            partTable[10 + (116 + 24) * 5] = (short) (125 + (runnerData[(runnerCount - 1 << 3) + 5] & 1));
            partTable[10 + (116 + 24) * 5 + 3] = (short) ((runnerData[(runnerCount - 1 << 3) + 5] >> 1) < 2 ? 1 - ((runnerData[(runnerCount - 1 << 3) + 5] >> 1) == 0 ? 1 : 0) : (3 - ((runnerData[(runnerCount - 1 << 3) + 5] >> 1) == 2 ? 1 : 0)));

            movePartTo(116 + 24, runnerData[(runnerCount - 1 << 3) + 1] - 2304, runnerData[(runnerCount - 1 << 3) + 2] - 4608);
        }

        for (k = 0; k < runnerCount; k++) {

            nodeEnabled[k + 86] = true;

            showPart(k + 116);

        }

        for (runnerSlot = runnerCount; runnerSlot < 0x18; runnerSlot++) {

            nodeEnabled[runnerSlot + 86] = false;

            hidePart(runnerSlot + 116);

        }
        // 0x6400 is 25600, which still fits the signed short that saveState writes.
        if (level > 0) {

            animatePart(153, 5, ENDLESS_DURATION, false);

            animatePart(154, 4, ENDLESS_DURATION, false);

            leftGaugeFill = 0;

        } else {
            setGaugeValue(3, FULL_BAR);
            leftGaugeFill = 0x6400;
        }
        if (level > 1) {

            animatePart(206, 5, ENDLESS_DURATION, false);

            animatePart(207, 4, ENDLESS_DURATION, false);

            rightGaugeFill = 0;

        } else {
            setGaugeValue(4, FULL_BAR);
            rightGaugeFill = 0x6400;
        }

        configureBossStage(level);

        shipTransformTimer = -1;

        cameraY = -1;

        ballControlTimer = 0;

        powerTimer = 0;

        enemyComboCount = 0;
        runnerCombo = 0;
        leftComboCount = 0;
        loopCombo = 0;
        rightComboCount = 0;

        rightGaugeStart = 0;
        leftGaugeStart = 0;
        pendingShipSteps = 0;

        runnerRefillTimer = -2;

        rightBankTimer = -1;

        leftBankTimer = -1;

        backgroundTileFrame = 38 + currentLevel;

    }

    private static void updateUpperAreaProgress() {
        // When everything is done the parts sum to 100. For example, at level 3 four checks
        // of 15 plus 40 make 100. setGaugeValue clamps any excess to 100.
        int baseRate = (currentLevel == 4 ? 10 : (currentLevel == 3 ? 15 : 30));

        int fallbackRate = (currentLevel == 4 ? 3 : (currentLevel == 3 ? 5 : 10));

        int progress = 0;

        if (currentLevel > 0) {
            // The empty branch means baseRate is added only when bit 0 is clear.
            if ((partStates[87] & 1) == 1) {
            } else {
                progress += baseRate;
            }
        } else if (((partStates[77]) > 0 && (partStates[76]) > 0 && (partStates[75]) > 0)) {
            progress += baseRate;
        }

        if (currentLevel > 1) {
            if ((partStates[93] & 1) == 1) {
            } else {
                progress += baseRate;
            }
        } else if (((partStates[80]) > 0 && (partStates[79]) > 0 && (partStates[78]) > 0)) {
            progress += baseRate;
        }

        if (currentLevel > 2) {
            if ((partStates[88] & 1) == 1) {
            } else {
                progress += baseRate;
            }

            if ((partStates[94] & 1) == 1) {
            } else {
                progress += baseRate;
            }
        }

        if (currentLevel > 3) {
            if ((partStates[89] & 1) == 1) {
            } else {
                progress += baseRate;
            }

            if ((partStates[95] & 1) == 1) {
            } else {
                progress += baseRate;
            }
        }

        // A triple counts fallbackRate per set flag only while it is incomplete, so a finished
        // triple is never counted twice.
        if (!(((partStates[77]) > 0 && (partStates[76]) > 0 && (partStates[75]) > 0))) {
            if (((partStates[77]) > 0)) {

                progress += fallbackRate;
            }

            if (((partStates[76]) > 0)) {

                progress += fallbackRate;
            }

            if (((partStates[75]) > 0)) {

                progress += fallbackRate;
            }
        }
        if (!(((partStates[80]) > 0 && (partStates[79]) > 0 && (partStates[78]) > 0))) {
            if (((partStates[80]) > 0)) {

                progress += fallbackRate;
            }

            if (((partStates[79]) > 0)) {

                progress += fallbackRate;
            }

            if (((partStates[78]) > 0)) {

                progress += fallbackRate;
            }
        }

        // A runnerRefillTimer value above -2 gives the full 40; initLevel leaves it at -2.
        if (runnerRefillTimer > -2) {
            progress += 40;
        } else {
            // Partial credit for runners still left. For example, maxRunners 16 and runnerCount 12
            // give 4 * 40 / 16 = 10. initLevel sets maxRunners to at least 8 for level 0 and up, so
            // the divisor is nonzero.
            progress += (maxRunners - runnerCount) * 40 / maxRunners;
        }

        setGaugeValue(1, progress);
    }

    private static void setGaugeValue(int index, int value) {
        int progressSpriteId;
        int tensSpriteId;
        int onesSpriteId;
        int fullSpriteId;

        // The cache holds the value before clamping, so 150 followed by 120 still redraws. Indexes
        // other than 0, 1, 3 and 4 return without caching.
        if (areaProgress[index] == value) {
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

        areaProgress[index] = value;
        if (value > 99) {
            value = FULL_BAR;
        }

        if (value < 0) {
            value = 0;
        }

        if (value == FULL_BAR) {
            hidePart(tensSpriteId);
            hidePart(onesSpriteId);
            hidePart(fullSpriteId);
            showPart(progressSpriteId);

            return;
        }

        // Digits are sprite cells 52 plus the digit. For example, 47 gives cells 56 and 59.
        setPartFrame(tensSpriteId,  (52 + (value % FULL_BAR ) / 10));

        setPartFrame(onesSpriteId,  (52 + value % 10));
    }

    private static void slideUpperAreaParts(int deltaTicks) {
        // Per tick the move is 22 units in X and 9 in Y (5632 >> 8 and 2304 >> 8), so a full
        // 5632-unit travel takes 256 ticks.
        int deltaX = (5632 * deltaTicks) >> 8;

        int deltaY = (-2304 * deltaTicks) >> 8;

        if (currentArea == UPPER_AREA_INDEX) {
            // partOffsets[216] and [217] are the pair for entry 108 (108 << 1). This mode moves
            // it back toward 0 from -5632.
            if (partOffsets[216] < 0) {

                shiftPartOffset(108, deltaX, -deltaY);

                shiftNodeOffset(69, deltaX, -deltaY);

                shiftPartOffset(110, -deltaX, -deltaY);

                shiftNodeOffset(73, -deltaX, -deltaY);

                // Once X reaches 0 or beyond, all four are reset to their base positions instead
                // of being corrected by the overshoot.
                if (partOffsets[216] >= 0) {
                    resetPartOffset(108);

                    resetNodeOffset(69);

                    resetPartOffset(110);

                    resetNodeOffset(73);

                }
            }
        } else {
            if (partOffsets[216] > -5632) {

                shiftPartOffset(108, -deltaX, deltaY);

                shiftNodeOffset(69, -deltaX, deltaY);

                shiftPartOffset(110, deltaX, deltaY);

                shiftNodeOffset(73, deltaX, deltaY);

                // Snap back onto the end position when the move overshot it
                if (partOffsets[216] <= -5632) {
                    int offsetX = -5632 - partOffsets[216];
                    int offsetY = -2304 - partOffsets[217];

                    shiftPartOffset(108, offsetX, offsetY);

                    shiftNodeOffset(69, offsetX, offsetY);

                    shiftPartOffset(110, -offsetX, offsetY);

                    shiftNodeOffset(73, -offsetX, offsetY);

                }
            }
        }
    }

    private static void enterBossStage() {
        // Entry 0 is never removed. The loop ends only once removeBall has lowered ballsInPlay to
        // 1.
        while (ballsInPlay > 1) {
            removeBall(1);

        }

        // Only the first call sets these, because inBossStage becomes true below. enterArea(2)
        // runs while the flag still holds its old value.
        if (!inBossStage) {

            shipTransformTimer = 0;

            cameraY = 0x10200;
        }

        enterArea(2);
        inBossStage = true;

        placeBall(0, 0xC080, 0x6480, 0, 0, ENDLESS_DURATION, false);

        animatePart(145, 1, ENDLESS_DURATION, false);

        animatePart(146, 2, ENDLESS_DURATION, false);

        invulnTimer = 3500;

        shipShields = 2;

        stopSound();

    }

    private static void saveState() {
        // The byte layout below is positional, so any reader must consume the fields in this exact
        // order. Any exception ends the save silently, leaving whatever was already written.
        try {

            dataOut.writeByte(((endingReached ? 1 : 0)| (speedFactor == 0x180 ? 1<< 1 : 0)));

            dataOut.writeByte((byte) currentLevel);

            dataOut.writeInt(nextExtraBallScore);

            dataOut.writeShort((short) leftBankTimer);

            dataOut.writeShort((short) rightBankTimer);

            dataOut.writeInt(runnerRefillTimer);

            // The byte cast keeps only the low 7 bits of shownHintBits.
            dataOut.writeByte((byte) ((inBossStage ? 1 : 0)| (shownHintBits << 1)));

            // Bit 0 of each flag is packed into one bit of the written value
            int bits = 0;
            for (int k = 0; k < 20; k++) {

                if ((partStates[k + 37] & 1) == 1) {

                    bits |= (1 << k);
                }
            }

            dataOut.writeInt(bits);

            dataOut.writeByte((byte) areaProgress[0]);

            bits = ((partStates[18] & 1)| ((partStates[19] & 1) << 1)| ((partStates[16] & 1) << 2)| ((partStates[17] & 1) << 3)| ((partStates[13] & 1) << 4)| ((partStates[14] & 1) << 5)| ((partStates[15] & 1) << 6)| ((partStates[10] & 1) << 7)| ((partStates[11] & 1) << 8)| ((partStates[12] & 1) << 9));

            dataOut.writeShort((short) bits);

            dataOut.writeByte((byte) areaProgress[1]);

            dataOut.writeByte((byte) runnerCount);

            bits = ((partStates[87] & 1)| ((partStates[88] & 1) << 1)| ((partStates[89] & 1) << 2)| ((partStates[93] & 1) << 3)| ((partStates[94] & 1) << 4)| ((partStates[95] & 1) << 5)| ((partStates[77] & 1) << 6)| ((partStates[76] & 1) << 7)| ((partStates[75] & 1) << 8)| ((partStates[80] & 1) << 9)| ((partStates[79] & 1) << 10)| ((partStates[78] & 1) << 11)| ((partStates[107] & 1) << 12));

            dataOut.writeShort((short) bits);

            dataOut.writeShort(leftGaugeFill);

            bits = ((partStates[171] & 1)| ((partStates[172] & 1) << 1)| ((partStates[173] & 1) << 2)| ((partStates[165] & 1) << 3)| ((partStates[166] & 1) << 4)| ((partStates[167] & 1) << 5));

            // Bits 6 to 11 are added only while ballControlTimer is negative. A complete triple sets all
            // three of its bits.
            if (ballControlTimer < 0) {
                if (!(partStates[159] > 0 && partStates[160] > 0 && partStates[161] > 0)) {
                    // Each bit also takes a higher bit of the triple's first flag: bit 7 uses
                    // partStates[160] or bit 2 of partStates[159].
                    bits |= ((((partStates[159]) | (partStates[159] >> 1)) & 1) << 6)| ((((partStates[160]) | (partStates[159] >> 2)) & 1) << 7)| ((((partStates[161]) | (partStates[159] >> 3)) & 1) << 8);

                } else {
                    bits |= 7 << 6;
                }

                if (!(partStates[162] > 0 && partStates[163] > 0 && partStates[164] > 0)) {
                    bits |= ((((partStates[162]) | (partStates[162] >> 1)) & 1) << 9)| ((((partStates[163]) | (partStates[162] >> 2)) & 1) << 10)| ((((partStates[164]) | (partStates[162] >> 3)) & 1) << 11);

                } else {
                    bits |= 7 << 9;
                }
            }

            dataOut.writeShort((short) bits);

            dataOut.writeShort(rightGaugeFill);

            bits = ((partStates[224] & 1)| ((partStates[225] & 1) << 1)| ((partStates[226] & 1) << 2)| ((partStates[218] & 1) << 3)| ((partStates[219] & 1) << 4)| ((partStates[220] & 1) << 5));

            if (ballControlTimer < 0) {
                if (!(partStates[212] > 0 && partStates[213] > 0 && partStates[214] > 0)) {
                    bits |= ((((partStates[212]) | (partStates[212] >> 1)) & 1) << 6)| ((((partStates[213]) | (partStates[212] >> 2)) & 1) << 7)| ((((partStates[214]) | (partStates[212] >> 3)) & 1) << 8);

                } else {
                    bits |= 7 << 6;
                }

                if (!(partStates[215] > 0 && partStates[216] > 0 && partStates[217] > 0)) {
                    bits |= ((((partStates[215]) | (partStates[215] >> 1)) & 1) << 9)| ((((partStates[216]) | (partStates[215] >> 2)) & 1) << 10)| ((((partStates[217]) | (partStates[215] >> 3)) & 1) << 11);

                } else {
                    bits |= 7 << 9;
                }
            }

            dataOut.writeShort((short) bits);

            int armIndex = 0;

            // Enemy records are 7 ints. Field 3 is written as a byte. With armsPerBossEnemy set, field 4
            // counts values taken from bossArmData at a stride of 26 ints, and armIndex keeps
            // running across all enemies.
            for (int k = 0; k < bossEnemyCount; k++) {

                dataOut.writeByte((byte) bossEnemyData[k * 7 + 3]);

                if (armsPerBossEnemy > 0) {
                    for (bits = 0; bits < bossEnemyData[k * 7 + 4]; bits++) {

                        dataOut.writeByte((byte) bossArmData[(armIndex++) * ARM_RECORD_SIZE]);

                    }
                }
            }

        } catch (Exception e) {
        }
    }

    static {
        chunkDataBuffer = new byte[4096];
        // -1 means nothing is selected.
        cachedFontFrame = -1;
        labels = new String[133];
        keyQueue = new int[20];
        keyQueueSize = 0;
        menuIdStack = new int[5];
    }

    /**
     * Rebuilds state from dataIn in a fixed field order. The reads must match the writer one for
     * one, or every later field is misread. Any exception stops restoring where it occurs. Values
     * already set stay, and the resets at the end are skipped.
     */
    private static void restoreState(final boolean useDefaults) {
        try {
            if (!useDefaults) {
                final byte headerFlags = GameScreen.dataIn.readByte();
                // Bit 0 is endingReached. Bit 1 chooses the faster 384 speedFactor over the
                // normal 256.
                endingReached = ((headerFlags & 0x1) == 0x1);
                if ((headerFlags & 0x2) == 0x2) {
                    GameScreen.speedFactor = 384;
                    GameScreen.gameScoreTable = 1;
                }
                else {
                    GameScreen.speedFactor = 256;
                    GameScreen.gameScoreTable = 0;
                }
                // A reached ending returns before the multiplier and lane resets at the end.
                if (endingReached) {
                    markTurnOver();
                    return;
                }
                initLevel(GameScreen.dataIn.readByte());
                GameScreen.nextExtraBallScore = GameScreen.dataIn.readInt();
                GameScreen.leftBankTimer = GameScreen.dataIn.readShort();
                GameScreen.rightBankTimer = GameScreen.dataIn.readShort();
                // A negative saved value means none is pending. Otherwise the matching entry is
                // cleared.
                if (GameScreen.leftBankTimer >= 0) {
                    hidePart(31);
                }
                if (GameScreen.rightBankTimer >= 0) {
                    hidePart(30);
                }
                GameScreen.runnerRefillTimer = GameScreen.dataIn.readInt();
                final byte startFlags = GameScreen.dataIn.readByte();
                inBossStage = ((startFlags & 0x1) != 0x0);
                // The byte is signed, so a set top bit makes shownHintBits negative through sign
                // extension.
                GameScreen.shownHintBits = startFlags >> 1;
                if (inBossStage) {
                    enterBossStage();
                }
                else {
                    placeBall(0, 49280, 73088, 0, 0, ENDLESS_DURATION, true);
                    selectArea(0);
                }
                // Bit i set keeps part i + 37 and its edges. A clear bit removes both.
                final int presentMask = GameScreen.dataIn.readInt();
                for (int i = 0; i < 20; ++i) {
                    if ((presentMask & 1 << i) == 0x0) {
                        hidePart(i + 37);
                        disableEdgesWithOption(2, i + 1);
                    }
                }
                setGaugeValue(0, GameScreen.dataIn.readByte());
                // A gauge of 100 or more marks its whole group idle at once.
                if (GameScreen.areaProgress[0] >= FULL_BAR) {
                    hidePart(30);
                    hidePart(31);
                    showPart(18);
                    showPart(19);
                    showPart(16);
                    showPart(17);
                    showPart(13);
                    showPart(14);
                    showPart(15);
                    showPart(10);
                    showPart(11);
                    showPart(12);
                    showPart(23);
                    showPart(24);
                    showPart(25);
                    showPart(20);
                    showPart(21);
                    showPart(22);
                    showPart(28);
                    showPart(29);
                    showPart(26);
                    showPart(27);
                }
                // one bit per entry, lowest bit first
                int bits = GameScreen.dataIn.readShort();
                GameScreen.partStates[18] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[19] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[16] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[17] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[13] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[14] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[15] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[10] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[11] = (byte)(bits & 0x1);
                bits >>= 1;
                GameScreen.partStates[12] = (byte)(bits & 0x1);
                // Completed pairs are queued only while the gauge is below 100. Otherwise the
                // whole group was already made idle above.
                if (GameScreen.areaProgress[0] < FULL_BAR) {
                    if ((GameScreen.partStates[18] & 0x1) == 0x1 && (GameScreen.partStates[19] & 0x1) == 0x1) {
                        animatePartThenHide(33, 1, ENDLESS_DURATION);
                    }
                    if ((GameScreen.partStates[16] & 0x1) == 0x1 && (GameScreen.partStates[17] & 0x1) == 0x1) {
                        animatePartThenHide(32, 1, ENDLESS_DURATION);
                    }
                }
                setGaugeValue(1, GameScreen.dataIn.readByte());
                if (GameScreen.areaProgress[1] >= FULL_BAR) {
                    showPart(77);
                    showPart(76);
                    showPart(75);
                    showPart(80);
                    showPart(79);
                    showPart(78);
                    showPart(81);
                    showPart(82);
                    showPart(83);
                    showPart(84);
                    showPart(85);
                    showPart(86);
                }
                final byte savedRunners = GameScreen.dataIn.readByte();
                // This ends only once runnerCount is no more than the saved count.
                while (savedRunners < GameScreen.runnerCount) {
                    removeRunner();
                }
                // Bits 0 to 5 keep one entry pair and flag each. Bits 6 to 11 mark single entries
                // idle. Bit 12 keeps entry 107.
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) == 0x0) {
                    hidePart(87);
                    hidePart(90);
                    GameScreen.nodeEnabled[78] = false;
                }
                if ((bits & 0x2) == 0x0) {
                    hidePart(88);
                    hidePart(91);
                    GameScreen.nodeEnabled[79] = false;
                }
                if ((bits & 0x4) == 0x0) {
                    hidePart(89);
                    hidePart(92);
                    GameScreen.nodeEnabled[80] = false;
                }
                if ((bits & 0x8) == 0x0) {
                    hidePart(93);
                    hidePart(96);
                    GameScreen.nodeEnabled[81] = false;
                }
                if ((bits & 0x10) == 0x0) {
                    hidePart(94);
                    hidePart(97);
                    GameScreen.nodeEnabled[82] = false;
                }
                if ((bits & 0x20) == 0x0) {
                    hidePart(95);
                    hidePart(98);
                    GameScreen.nodeEnabled[83] = false;
                }
                if ((bits & 0x40) != 0x0) {
                    showPart(77);
                }
                if ((bits & 0x80) != 0x0) {
                    showPart(76);
                }
                if ((bits & 0x100) != 0x0) {
                    showPart(75);
                }
                if ((bits & 0x200) != 0x0) {
                    showPart(80);
                }
                if ((bits & 0x400) != 0x0) {
                    showPart(79);
                }
                if ((bits & 0x800) != 0x0) {
                    showPart(78);
                }
                if ((bits & 0x1000) == 0x0) {
                    hidePart(107);
                    GameScreen.nodeEnabled[77] = false;
                }
                GameScreen.leftGaugeFill = GameScreen.dataIn.readShort();
                // This applies only past the first level. The score and the entries it
                // touches are both needed.
                if (GameScreen.currentLevel > 0 && GameScreen.leftGaugeFill >= 25600) {
                    GameScreen.nodeEnabled[84] = true;
                    GameScreen.nodeEnabled[41] = false;
                    showPart(175);
                    showPart(174);
                    showPart(149);
                    showPart(153);
                    showPart(154);
                    showPart(159);
                    showPart(160);
                    showPart(161);
                    showPart(162);
                    showPart(163);
                    showPart(164);
                    showPart(165);
                    showPart(166);
                    showPart(167);
                    showPart(171);
                    showPart(172);
                    showPart(173);
                    showPart(168);
                    showPart(169);
                    showPart(170);
                    for (int i = 0; i < GameScreen.ringTargetCount; ++i) {
                        GameScreen.nodeEnabled[i + 22] = false;
                        hidePart(i + 178);
                    }
                }
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) != 0x0) {
                    showPart(171);
                }
                if ((bits & 0x2) != 0x0) {
                    showPart(172);
                }
                if ((bits & 0x4) != 0x0) {
                    showPart(173);
                }
                // All three set completes the chain and also idles entry 149.
                if ((GameScreen.partStates[171] & 0x1) == 0x1 && (GameScreen.partStates[172] & 0x1) == 0x1 && (GameScreen.partStates[173] & 0x1) == 0x1) {
                    showPart(149);
                }
                if ((bits & 0x8) != 0x0) {
                    showPart(165);
                }
                if ((bits & 0x10) != 0x0) {
                    showPart(165);
                }
                if ((bits & 0x20) != 0x0) {
                    showPart(165);
                }
                if ((bits & 0x40) != 0x0) {
                    showPart(159);
                }
                if ((bits & 0x80) != 0x0) {
                    showPart(160);
                }
                if ((bits & 0x100) != 0x0) {
                    showPart(161);
                }
                if ((GameScreen.partStates[159] & 0x1) == 0x1 && (GameScreen.partStates[160] & 0x1) == 0x1 && (GameScreen.partStates[161] & 0x1) == 0x1) {
                    animatePartThenHide(159, 4, ENDLESS_DURATION);
                    animatePartThenHide(160, 5, ENDLESS_DURATION);
                    animatePartThenHide(161, 6, ENDLESS_DURATION);
                }
                if ((bits & 0x200) != 0x0) {
                    showPart(162);
                }
                if ((bits & 0x400) != 0x0) {
                    showPart(163);
                }
                if ((bits & 0x800) != 0x0) {
                    showPart(164);
                }
                if ((GameScreen.partStates[162] & 0x1) == 0x1 && (GameScreen.partStates[163] & 0x1) == 0x1 && (GameScreen.partStates[164] & 0x1) == 0x1) {
                    animatePartThenHide(162, 4, ENDLESS_DURATION);
                    animatePartThenHide(163, 5, ENDLESS_DURATION);
                    animatePartThenHide(164, 6, ENDLESS_DURATION);
                }
                GameScreen.rightGaugeFill = GameScreen.dataIn.readShort();
                if (GameScreen.currentLevel > 1 && GameScreen.rightGaugeFill >= 25600) {
                    showPart(228);
                    showPart(227);
                    GameScreen.nodeEnabled[85] = true;
                    GameScreen.nodeEnabled[65] = false;
                    showPart(200);
                    showPart(206);
                    showPart(207);
                    showPart(212);
                    showPart(213);
                    showPart(214);
                    showPart(215);
                    showPart(216);
                    showPart(217);
                    showPart(218);
                    showPart(219);
                    showPart(220);
                    showPart(224);
                    showPart(225);
                    showPart(226);
                    showPart(221);
                    showPart(222);
                    showPart(223);
                    for (int i = 0; i < GameScreen.ringTargetCount; ++i) {
                        GameScreen.nodeEnabled[i + 22] = false;
                        hidePart(i + 178);
                    }
                }
                bits = GameScreen.dataIn.readShort();
                if ((bits & 0x1) != 0x0) {
                    showPart(224);
                }
                if ((bits & 0x2) != 0x0) {
                    showPart(225);
                }
                if ((bits & 0x4) != 0x0) {
                    showPart(226);
                }
                if ((GameScreen.partStates[224] & 0x1) == 0x1 && (GameScreen.partStates[225] & 0x1) == 0x1 && (GameScreen.partStates[226] & 0x1) == 0x1) {
                    showPart(200);
                }
                if ((bits & 0x8) != 0x0) {
                    showPart(218);
                }
                if ((bits & 0x10) != 0x0) {
                    showPart(218);
                }
                if ((bits & 0x20) != 0x0) {
                    showPart(218);
                }
                if ((bits & 0x40) != 0x0) {
                    showPart(212);
                }
                if ((bits & 0x80) != 0x0) {
                    showPart(213);
                }
                if ((bits & 0x100) != 0x0) {
                    showPart(214);
                }
                if ((GameScreen.partStates[212] & 0x1) == 0x1 && (GameScreen.partStates[213] & 0x1) == 0x1 && (GameScreen.partStates[214] & 0x1) == 0x1) {
                    animatePartThenHide(212, 4, ENDLESS_DURATION);
                    animatePartThenHide(213, 5, ENDLESS_DURATION);
                    animatePartThenHide(214, 6, ENDLESS_DURATION);
                }
                if ((bits & 0x200) != 0x0) {
                    showPart(215);
                }
                if ((bits & 0x400) != 0x0) {
                    showPart(216);
                }
                if ((bits & 0x800) != 0x0) {
                    showPart(217);
                }
                if ((GameScreen.partStates[215] & 0x1) == 0x1 && (GameScreen.partStates[216] & 0x1) == 0x1 && (GameScreen.partStates[217] & 0x1) == 0x1) {
                    animatePartThenHide(215, 4, ENDLESS_DURATION);
                    animatePartThenHide(216, 5, ENDLESS_DURATION);
                    animatePartThenHide(217, 6, ENDLESS_DURATION);
                }
                // One health byte per enemy, with 7 ints per enemy record. With armsPerBossEnemy on, the
                // extra bytes per enemy come from slot 4 of its record and land in every 26th
                // bossArmData slot. Both counts must equal the writer's.
                int armIndex = 0;
                for (int j = 0; j < GameScreen.bossEnemyCount; ++j) {
                    GameScreen.bossEnemyData[j * 7 + 3] = GameScreen.dataIn.readByte();
                    // Zero or negative health counts the enemy as dead.
                    if (GameScreen.bossEnemyData[j * 7 + 3] <= 0) {
                        --GameScreen.aliveEnemies;
                    }
                    if (GameScreen.armsPerBossEnemy > 0) {
                        for (int k = 0; k < GameScreen.bossEnemyData[j * 7 + 4]; ++k) {
                            GameScreen.bossArmData[armIndex++ * ARM_RECORD_SIZE] = GameScreen.dataIn.readByte();
                        }
                    }
                }
                if (GameScreen.currentLevel > 0 && (GameScreen.partStates[89] & 0x1) != 0x1) {
                    if (GameScreen.leftGaugeFill < 25600) {
                        animatePartThenHide(99, 5, ENDLESS_DURATION);
                        animatePartThenHide(100, 4, ENDLESS_DURATION);
                    }
                    else {
                        showPart(99);
                        showPart(100);
                    }
                }
                if (GameScreen.currentLevel > 1 && (GameScreen.partStates[95] & 0x1) != 0x1) {
                    if (GameScreen.rightGaugeFill < 25600) {
                        animatePartThenHide(101, 5, ENDLESS_DURATION);
                        animatePartThenHide(102, 4, ENDLESS_DURATION);
                    }
                    else {
                        showPart(101);
                        showPart(102);
                    }
                }
            }
            else {
                // A new game starts at level 0 with no score and the full timer.
                endingReached = false;
                initLevel(0);
                GameScreen.currentScore = 0;
                inBossStage = false;
                GameScreen.shownHintBits = 0;
                selectArea(0);
                GameScreen.nextExtraBallScore = 400000;
            }
            // The score multiplier goes back to 1. The -1 values mean no last lane switch on
            // either side and no completed area.
            GameScreen.ballsInPlay = 1;
            GameScreen.rightLaneLastSwitch = -1;
            GameScreen.leftLaneLastSwitch = -1;
            GameScreen.completedArea = -1;
        }
        catch (Exception ex) {}
    }

    /**
     * Info box text, one item per line: the extra-ball line while extraBallTurn, the player name,
     * the level or final label, then the ball number. Level is shown 1-based, so currentLevel 0
     * reads 1.
     */
    private static void showInfoScreen() {
        scrollToArea((inBossStage ? 2 : 0));
        final StringBuffer sb = new StringBuffer();
        if (GameScreen.extraBallTurn) {
            sb.append(GameScreen.labels[78]).append("\n");
        }
        sb.append(GameScreen.playerNames[GameScreen.currentPlayer]).append("\n");
        if (GameScreen.currentLevel < 4) {
            sb.append(replaceParam(GameScreen.labels[75], "" + (GameScreen.currentLevel + 1), 1));
        }
        else {
            sb.append(GameScreen.labels[77]);
        }
        // With ballsLeft 3, this shows ball 1.
        sb.append("\n").append(replaceParam(GameScreen.labels[76], "" + (4 - GameScreen.ballsLeft), 1));
        showTextBox(sb.toString(), ENDLESS_DURATION, true, true);
        GameScreen.textBoxAwaitsConfirm = true;
        // The launch hint is pending only on ballsLeft 3 with shownHintBits bit 0 clear.
        GameScreen.launchHintPending = (GameScreen.ballsLeft == 3 && (GameScreen.shownHintBits & 0x1) == 0x0);
        GameScreen.infoBoxShown = true;
    }

    /**
     * Every area except the one matching currentArea ends with selectArea(area). A match selects it and
     * returns at once.
     */
    private static void enterArea(final int area) {
        GameScreen.topBarDirty = true;
        if (area == GameScreen.currentArea) {
            selectArea(area);
            return;
        }
        switch (area) {
            case 0: {
                if (!GameScreen.tilted) {
                    showMessage(GameScreen.labels[81], 2000, false);
                    break;
                }
                break;
            }
            case 1: {
                if (GameScreen.tilted) {
                    break;
                }
                // Bits 1, 2 and 3 record that each level's intro text was shown, so it shows
                // once. Later uses get the short message.
                if (GameScreen.currentLevel == 0 && (GameScreen.shownHintBits & 0x2) == 0x0) {
                    GameScreen.shownHintBits |= 2;
                    scrollToArea(area);
                    showTextBox(GameScreen.labels[87], ENDLESS_DURATION, true, true);
                    GameScreen.textBoxAwaitsConfirm = true;
                    break;
                }
                if (GameScreen.currentLevel == 1 && (GameScreen.shownHintBits & 0x4) == 0x0) {
                    GameScreen.shownHintBits |= 4;
                    scrollToArea(area);
                    showTextBox(GameScreen.labels[88], ENDLESS_DURATION, true, true);
                    GameScreen.textBoxAwaitsConfirm = true;
                    break;
                }
                if (GameScreen.currentLevel == 2 && (GameScreen.shownHintBits & 0x8) == 0x0) {
                    GameScreen.shownHintBits |= 8;
                    scrollToArea(area);
                    showTextBox(GameScreen.labels[89], ENDLESS_DURATION, true, true);
                    GameScreen.textBoxAwaitsConfirm = true;
                    break;
                }
                showMessage(GameScreen.labels[82], 2000, false);
                break;
            }
            case 2: {
                if (!GameScreen.tilted) {
                    if ((GameScreen.shownHintBits & 0x20) == 0x0) {
                        GameScreen.shownHintBits |= 32;
                        scrollToArea(area);
                        showTextBox(GameScreen.labels[90], ENDLESS_DURATION, true, true);
                        GameScreen.textBoxAwaitsConfirm = true;
                        break;
                    }
                    showMessage(GameScreen.labels[83], 2000, false);
                    break;
                }
                break;
            }
            case 3:
            case 4: {
                if (GameScreen.tilted) {
                    break;
                }
                // Areas 3 and 4 share bit 4, so one intro covers both.
                if ((GameScreen.shownHintBits & 0x10) == 0x0) {
                    GameScreen.shownHintBits |= 16;
                    scrollToArea(area);
                    showTextBox(GameScreen.labels[91], ENDLESS_DURATION, true, true);
                    GameScreen.textBoxAwaitsConfirm = true;
                    break;
                }
                String message;
                // The reward goes through addPoints, so it is multiplied by ballsInPlay. The
                // message still says 2000.
                if (GameScreen.lastPushingUnit == 0 || GameScreen.lastPushingUnit == 1) {
                    addPoints(2000);
                    message = replaceParam(GameScreen.labels[114], "2000", 1);
                }
                else {
                    message = ((area == 3) ? GameScreen.labels[84] : GameScreen.labels[85]);
                }
                showMessage(message, 2000, false);
                break;
            }
        }
        selectArea(area);
    }

    /**
     * areaOrigins holds x, y pairs. The offset is added before the shift, since + binds tighter
     * than <<. A coordinate of 100 gives 164 << 8 = 41984.
     */
    private static void scrollToArea(final int area) {
        final int x = GameScreen.areaOrigins[area << 1] + 64 << 8;
        final int y = GameScreen.areaOrigins[(area << 1) + 1] + 57 << 8;
        setScrollTarget(x, y, false);
    }

    /**
     * Marks the 75–86 group idle. The 99/100 and 101/102 pairs follow only when their gauge has
     * reached 100.
     */
    private static void showCompletedAreaOneParts() {
        showPart(77);
        showPart(76);
        showPart(75);
        showPart(80);
        showPart(79);
        showPart(78);
        showPart(81);
        showPart(82);
        showPart(83);
        showPart(84);
        showPart(85);
        showPart(86);
        if (GameScreen.areaProgress[3] >= FULL_BAR) {
            showPart(99);
            showPart(100);
        }
        if (GameScreen.areaProgress[4] >= FULL_BAR) {
            showPart(101);
            showPart(102);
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
                        drawFrame(frame, centerX + (GameScreen.cosineTable[(angle + angleOffset) % 360] * radius >> 15), centerY + (GameScreen.cosineTable[(angle + angleOffset + 90) % 360] * radius >> 15), 3, 0);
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
            // t is where the point projects onto the line through a and b, in 256ths of the way
            // from a to b.
            final int t = ((px - ax) * (bx - ax) + (py - ay) * (by - ay) << 8) / ((bx - ax) * (bx - ax) + (by - ay) * (by - ay));
            final int projX = ax + (t * (bx - ax) >> 8);
            final int projY = ay + (t * (by - ay) >> 8);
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
     * The amount is scaled by the multiplier ballsInPlay, so 2000 at multiplier 1 adds 2000. Any
     * change also sets topBarDirty.
     */
    private static void addPoints(final int amount) {
        GameScreen.currentScore += amount * GameScreen.ballsInPlay;
        GameScreen.topBarDirty = true;
    }

    /**
     * Reads the point count and x,y pairs, the node count, then per node its type, edge count and
     * edge strips. Any read error is swallowed, leaving the map partly loaded and without a
     * spatial grid.
     */
    private static void loadMap(byte[] bytes) {
        try {
            byteIn = new ByteArrayInputStream(bytes);
            dataIn = new DataInputStream(byteIn);

            mapPoints = new short[dataIn.readShort() << 1];
            for (int i = 0; i < mapPoints.length; i++) {
                mapPoints[i] = dataIn.readShort();
            }

            nodeCount = dataIn.readShort();
            // All edges are packed back to back as 5 shorts: start point, end point, normal x,
            // normal y, flags. The first half of nodeEdgeRanges holds each node's first index and the
            // second half its edge count.
            edgeData = new short[13475];
            nodeEdgeRanges = new int[nodeCount << 1];

            nodeTypes = new short[nodeCount];
            boundsBox = new int[nodeCount << 2];
            nodeOffsets = new short[nodeCount << 1];
            partOffsets = new short[PART_COUNT << 1];

            for (int i = (nodeCount << 1) - 1; i >= 0; i--) {
                nodeOffsets[i] = 0;
            }
            int edgeIndex = 0;
            int i = 0;

            while (i < nodeCount) {
                nodeTypes[i] = dataIn.readShort();

                short edgeCount = dataIn.readShort();
                nodeEdgeRanges[i] = edgeIndex;
                nodeEdgeRanges[i + nodeCount] = edgeCount;

                int j = 0;
                while (j < edgeCount) {
                    // Edges come in strips: each edge starts at the end point of the previous one
                    short stripEdgeCount = dataIn.readShort();
                    short start = dataIn.readShort();

                    for (int p = 0; p < stripEdgeCount; p++) {
                        edgeData[edgeIndex + j * 5 + 4] = dataIn.readShort();
                        // Bit 0 is set on every loaded edge and cleared by disableEdgesWithOption.
                        edgeData[edgeIndex + j * 5 + 4] |= 1;
                        edgeData[edgeIndex + j * 5] = start;
                        edgeData[edgeIndex + j * 5 + 1] = start = dataIn.readShort();

                        // The normal is the perpendicular (-(y2 - y1), x2 - x1) of the edge, so
                        // the node anchor from nodeOffsets cancels out of both components.
                        int dx = -((mapPoints[(edgeData[nodeEdgeRanges[i] + j * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(i << 1) + 1] - ((mapPoints[(edgeData[nodeEdgeRanges[i] + j * 5] << 1) + 1] << 4) + nodeOffsets[(i << 1) + 1]));
                        int dy = (mapPoints[edgeData[nodeEdgeRanges[i] + j * 5 + 1] << 1] << 4) + nodeOffsets[i << 1] - ((mapPoints[edgeData[nodeEdgeRanges[i] + j * 5] << 1] << 4) + nodeOffsets[i << 1]);
                        // isqrt's root carries 8 fraction bits, so the squared length shifted down 8
                        // gives len as the edge length itself, and the normal is about 16384 long;
                        // a zero length gives a zero normal instead of a division by zero.
                        int len = isqrt((dx * dx + dy * dy) >> 8);
                        if (len == 0) {
                            edgeData[nodeEdgeRanges[i] + j * 5 + 2] = 0;
                            edgeData[nodeEdgeRanges[i] + j * 5 + 3] = 0;
                        } else {
                            edgeData[nodeEdgeRanges[i] + j * 5 + 2] = (short) ((dx << 14) / len);
                            edgeData[nodeEdgeRanges[i] + j * 5 + 3] = (short) ((dy << 14) / len);
                        }
                        j++;
                    }
                }

                if (edgeCount > 0) {
                    // The box (min x, min y, max x, max y) is seeded from the first edge's start
                    // point; a node without edges keeps a zero box.
                    boundsBox[i << 2] = boundsBox[(i << 2) + 2] = (mapPoints[edgeData[nodeEdgeRanges[i]] << 1] << 4) + nodeOffsets[i << 1];
                    boundsBox[(i << 2) + 1] = boundsBox[(i << 2) + 3] = (mapPoints[(edgeData[nodeEdgeRanges[i]] << 1) + 1] << 4) + nodeOffsets[(i << 1) + 1];

                    for (int p = 0; p < edgeCount; p++) {
                        int x1 = (mapPoints[edgeData[nodeEdgeRanges[i] + p * 5] << 1] << 4) + nodeOffsets[i << 1];
                        int y1 = (mapPoints[(edgeData[nodeEdgeRanges[i] + p * 5] << 1) + 1] << 4) + nodeOffsets[(i << 1) + 1];
                        int x2 = (mapPoints[edgeData[nodeEdgeRanges[i] + p * 5 + 1] << 1] << 4) + nodeOffsets[i << 1];
                        int y2 = (mapPoints[(edgeData[nodeEdgeRanges[i] + p * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(i << 1) + 1];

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
                // Keeps nodeEdgeRanges of the next node equal to the running offset.
                edgeIndex += edgeCount * 5;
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
        if (x < unitRegions[idx] || x >= unitRegions[idx + 2] || y < unitRegions[idx + 1] || y >= unitRegions[(idx + 2) + 1]) {
            return false;
        }

        // The point must lie on the inner side of each of the four region edges
        for (int p = 3; p < 7; p++) {
            // A point exactly on an edge gives 0 and counts as inside.
            if (crossProduct(unitRegions[idx + ((p - 1) << 1)], unitRegions[(idx + ((p - 1) << 1)) + 1], unitRegions[idx + (p << 1)], unitRegions[(idx + (p << 1)) + 1], x, y) < 0) {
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
        // unitStates is 0 only after updateUnitState found the region empty, so a unit slides at
        // most once between updates and never while occupied.
        if (unitStates[unit] > 0) {
            return false;
        }
        // A unit whose first entry still has a nonzero offset does not slide.
        if (partOffsets[unitTable[10 + unit * 9 + 4] << 1] != 0 || partOffsets[(unitTable[10 + unit * 9 + 4] << 1) + 1] != 0) {
            return false;
        }

        boolean sliding = false;
        for (int j = 0; j < ballsInPlay; j++) {
            if (nodeTypes[unitTable[10 + unit * 9 + 2]] == entityData[j * 6 + 4]) {
                if (isInsideRegion(entityData[j * 6], entityData[j * 6 + 1], unit)) {
                    int dx = entityData[j * 6] - unitTable[10 + unit * 9];
                    int dy = entityData[j * 6 + 1] - unitTable[10 + unit * 9 + 1];
                    int radius = isqrt((dx * dx + dy * dy) >> 8);
                    int cosAng = (dx << 8) / radius;
                    int unitSin = (dy << 8) / radius;
                    int unitCos = 0 - cosAng;

                    // Position along the slide table, split into a step index and its fraction
                    int dist = (radius << 11) / unitRegions[unit * 15 + 14];
                    // The integer part picks the table step and the low 8 bits are the blend
                    // toward the next step, e.g. dist 704 gives step 2 with fraction 192.
                    int step = dist >> 8;
                    int frac = dist - (step << 8);
                    // step is clamped to 0..7 but frac keeps its value.
                    if (step < 0) {
                        step = 0;
                    } else if (step > 7) {
                        step = 7;
                    }

                    int idx = step << 1;
                    // Each step's table value is scaled by (step + 7) / 8; steps past 7 count as
                    // zero, so only the first 16 bytes of slideTable are read.
                    int x = (slideTable[idx] * (step + 7)) >> 3;
                    int p1 = 0;
                    if (step <= 6) {
                        p1 = (slideTable[idx + 2] * (step + 8)) >> 3;
                    }
                    int p2 = 0;
                    if (step < 6) {
                        p2 = (slideTable[idx + 4] * (step + 9)) >> 3;
                    }
                    int slideX = interpolate(x, p1, p2, frac);
                    idx++;
                    int y = (slideTable[idx] * (step + 7)) >> 3;
                    p1 = 0;
                    if (step <= 6) {
                        p1 = (slideTable[idx + 2] * (step + 8)) >> 3;
                    }
                    p2 = 0;
                    if (step < 6) {
                        p2 = (slideTable[idx + 4] * (step + 9)) >> 3;
                    }
                    int slideY = interpolate(y, p1, p2, frac);
                    // Facing 0 keeps cosAng and any other facing negates it; facing 1 then also
                    // mirrors the rotated x.
                    if (unitFacing[unit] == 0) {
                        unitCos = 0 - unitCos;
                    }
                    x = (unitCos * slideX - unitSin * slideY) >> 8;
                    y = (unitSin * slideX + unitCos * slideY) >> 8;
                    if (unitFacing[unit] == 1) {
                        x = 0 - x;
                    }
                    // The rotated push is scaled by the unit's factor in eighths, e.g. factor 12
                    // turns 40 into 60.
                    entityData[j * 6 + 2] = (x * unitTable[10 + unit * 9 + 8]) >> 3;
                    entityData[j * 6 + 3] = (y * unitTable[10 + unit * 9 + 8]) >> 3;

                    // Clip the movement against the region's exit edges
                    idx = unit * 15;
                    // The entity moves only when its push crosses the exit edge from offset 8 to
                    // offset 10, and it then stops on the crossing point.
                    if (intersectLines(intersectionPoint, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], unitRegions[idx + 8], unitRegions[idx + 8 + 1], unitRegions[idx + 10], unitRegions[idx + 10 + 1])) {
                        x = intersectionPoint[0];
                        y = intersectionPoint[1];
                        // If that crossing lies outside either side edge, the push is clipped
                        // against the side edge on the unit's facing side instead.
                        if (crossProduct(unitRegions[idx + 6], unitRegions[idx + 6 + 1], unitRegions[idx + 8], unitRegions[idx + 8 + 1], x, y) < 0 || crossProduct(unitRegions[idx + 10], unitRegions[idx + 10 + 1], unitRegions[idx + 12], unitRegions[idx + 12 + 1], x, y) < 0) {
                            if (unitFacing[unit] == 0) {
                                intersectLines(intersectionPoint, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], unitRegions[idx + 6], unitRegions[idx + 6 + 1], unitRegions[idx + 8], unitRegions[idx + 8 + 1]);
                            } else {
                                intersectLines(intersectionPoint, entityData[j * 6], entityData[j * 6 + 1], entityData[j * 6] + entityData[j * 6 + 2], entityData[j * 6 + 1] + entityData[j * 6 + 3], unitRegions[idx + 10], unitRegions[idx + 10 + 1], unitRegions[idx + 12], unitRegions[idx + 12 + 1]);
                            }
                            x = intersectionPoint[0];
                            y = intersectionPoint[1];
                        }
                        entityData[j * 6] = x;
                        entityData[j * 6 + 1] = y;
                    }
                    sliding = true;
                    // lastPushingUnit ends as the last unit that moved an entity.
                    lastPushingUnit = unit;
                }
            }
        }
        // This runs whether or not an entity moved: the unit is marked held and its two parts
        // and two nodes take the reverse of updateUnitState's empty state.
        unitStates[unit] = 1;
        hidePart(unitTable[10 + unit * 9 + 4]);
        showPart(unitTable[10 + unit * 9 + 5]);
        nodeEnabled[unitTable[10 + unit * 9 + 2]] = false;
        nodeEnabled[unitTable[10 + unit * 9 + 3]] = true;
        return sliding;
    }

    private static void updateUnitState(int unit) {
        // Units 4 and 5 keep their state while tilted.
        if (tilted && (unit == 4 || unit == 5)) {
            return;
        }
        unitStates[unit] = 0;
        // Any entity inside counts, whatever its type, while slideUnit also requires a matching
        // node type.
        for (int j = 0; j < ballsInPlay; j++) {
            if (isInsideRegion(entityData[j * 6], entityData[j * 6 + 1], unit)) {
                unitStates[unit] = 2;
            }
        }
        if (unitStates[unit] == 0) {
            showPart(unitTable[10 + unit * 9 + 4]);
            hidePart(unitTable[10 + unit * 9 + 5]);
            nodeEnabled[unitTable[10 + unit * 9 + 2]] = true;
            nodeEnabled[unitTable[10 + unit * 9 + 3]] = false;
        }
    }

    /**
     * partStates per part: 0 hidden, 1 shown, 2 or 3 while it animates in partAnimations.
     */
    private static void showPart(int part) {
        if ((partStates[part] & 2) == 2) {
            for (int i = 0; i < partAnimationCount; i++) {
                if ((partAnimations[i << 1] >> 20) == part) {
                    // Later pairs move down one so the list stays packed and in order; removing
                    // the first match is enough because animatePart clears a key before adding it.
                    for (int j = i + 1; j < partAnimationCount; j++) {
                        partAnimations[(j - 1) << 1] = partAnimations[j << 1];
                        partAnimations[((j - 1) << 1) + 1] = partAnimations[(j << 1) + 1];
                    }
                    partAnimationCount--;
                    break;
                }
            }
        }
        partStates[part] = 1;
    }

    private static void hidePart(int part) {
        if ((partStates[part] & 2) == 2) {
            for (int i = 0; i < partAnimationCount; i++) {
                if ((partAnimations[i << 1] >> 20) == part) {
                    for (int j = i + 1; j < partAnimationCount; j++) {
                        partAnimations[(j - 1) << 1] = partAnimations[j << 1];
                        partAnimations[((j - 1) << 1) + 1] = partAnimations[(j << 1) + 1];
                    }
                    partAnimationCount--;
                    break;
                }
            }
        }
        partStates[part] = 0;
    }

    private static void animatePart(int key, int frame, int duration, boolean showAtEnd) {
        // A negative duration leaves any existing entry for the key in place.
        if (duration < 0) {
            return;
        }
        hidePart(key);
        // With 32 entries queued the new one is dropped, though its key has already been cleared.
        if (partAnimationCount < 32) {
            if (duration == 0) {
                // Duration 0 takes the frame's own length, the low 6 bits times the rest, e.g. 323
                // gives 3 * 5 = 15.
                duration = (animationPatterns[frame << 1] & 63) * (animationPatterns[frame << 1] >> 6);
            }
            partAnimations[partAnimationCount << 1] = key << 20;
            // Packs bit 31 as the show-at-end flag, the frame from bit 22 up and the duration below it,
            // so frame must stay under 512 and duration under 4194304 or the fields overlap; the
            // key sits above bit 20 and is read back with >> 20.
            partAnimations[(partAnimationCount << 1) + 1] = (showAtEnd ? Integer.MIN_VALUE : 0) | (frame << 22) | duration;
            partAnimationCount++;
            partStates[key] = 2;
        }
    }

    private static void animatePartThenHide(int key, int frame, int duration) {
        animatePart(key, frame, duration, false);
    }

    private static void shiftPartOffset(int part, int dx, int dy) {
        partOffsets[part << 1] += dx;
        partOffsets[(part << 1) + 1] += dy;
    }

    private static void movePartTo(int part, int x, int y) {
        // Shifts the offset so the base value times 256 plus the offset equals the target: base 3,
        // offset 100 and target 1000 shift by 132 to offset 232.
        shiftPartOffset(part, x - ((partTable[10 + part * 5 + 1] << 8) + partOffsets[part << 1]), y - ((partTable[10 + part * 5 + 2] << 8) + partOffsets[(part << 1) + 1]));
    }

    private static void shiftNodeOffset(int node, int dx, int dy) {
        // Every point of the node is read with this anchor added, but boundsBox and spatialGrid are
        // not updated here.
        nodeOffsets[node << 1] += dx;
        nodeOffsets[(node << 1) + 1] += dy;
    }

    private static void resetPartOffset(int part) {
        shiftPartOffset(part, -partOffsets[part << 1], -partOffsets[(part << 1) + 1]);
    }

    private static void resetNodeOffset(int node) {
        shiftNodeOffset(node, -nodeOffsets[node << 1], -nodeOffsets[(node << 1) + 1]);
    }

    private static void setPartFrame(int part, int frame) {
        partTable[10 + part * 5] = (short) frame;
    }

    private static void disableEdgesWithOption(int node, int option) {
        for (int e = 0; e < nodeEdgeRanges[nodeCount + node]; e++) {
            if ((edgeData[nodeEdgeRanges[node] + e * 5 + 4] >> 8) == option) {
                // The mask clears only bit 0, the bit loadMap sets on every edge; the high byte
                // selects which edges are affected.
                edgeData[nodeEdgeRanges[node] + e * 5 + 4] &= 65534;
            }
        }
    }

    // Buckets every edge into each 8192-unit grid cell that it touches
    private static void buildSpatialGrid() {
        // The grid is fixed at 13 by 11 cells of 8192 units; edges past the right or bottom end
        // land in the last column or row.
        gridColumns = 13;
        gridRows = 11;
        spatialGrid = new short[gridRows * gridColumns][];
        Vector[] cellEdges = new Vector[gridRows * gridColumns];

        for (int node = 0; node < nodeCount; node++) {
            for (int e = 0; e < nodeEdgeRanges[nodeCount + node]; e++) {
                int x1 = (mapPoints[edgeData[nodeEdgeRanges[node] + e * 5] << 1] << 4) + nodeOffsets[node << 1];
                int y1 = (mapPoints[(edgeData[nodeEdgeRanges[node] + e * 5] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];
                int x2 = (mapPoints[edgeData[nodeEdgeRanges[node] + e * 5 + 1] << 1] << 4) + nodeOffsets[node << 1];
                int y2 = (mapPoints[(edgeData[nodeEdgeRanges[node] + e * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];

                int minI = min(gridColumns - 1, clampNonNegative(0, x1 / 8192));
                int maxI = min(gridColumns - 1, clampNonNegative(0, x2 / 8192));
                int minJ = min(gridRows - 1, clampNonNegative(0, y1 / 8192));
                int maxJ = min(gridRows - 1, clampNonNegative(0, y2 / 8192));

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
                        x1 = (mapPoints[edgeData[nodeEdgeRanges[node] + e * 5] << 1] << 4) + nodeOffsets[node << 1];
                        y1 = (mapPoints[(edgeData[nodeEdgeRanges[node] + e * 5] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];
                        x2 = (mapPoints[edgeData[nodeEdgeRanges[node] + e * 5 + 1] << 1] << 4) + nodeOffsets[node << 1];
                        y2 = (mapPoints[(edgeData[nodeEdgeRanges[node] + e * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];

                        int cellDownY = (j + 1) << 13;
                        int cellRightX = (i + 1) << 13;
                        int cellTopY = j << 13;
                        int cellLeftX = i << 13;

                        boolean intersects = false;
                        // Rejects cells where both end points lie past the same side, accepts
                        // cells holding an end point, and otherwise tests crossings with the four
                        // borders; -16000000 is the no-crossing result.
                        if (!((x1 < cellLeftX && x2 < cellLeftX) || (x1 >= cellRightX && x2 >= cellRightX) || (y1 < cellTopY && y2 < cellTopY) || (y1 >= cellDownY && y2 >= cellDownY))) {
                            if ((x1 >= cellLeftX && x1 < cellRightX && y1 >= cellTopY && y1 < cellDownY) || (x2 >= cellLeftX && x2 < cellRightX && y2 >= cellTopY && y2 < cellDownY)) {
                                intersects = true;
                            } else {
                                int t = interpolateX(cellTopY, x1, y1, x2, y2);
                                if (t != -16000000 && t >= cellLeftX && t < cellRightX) {
                                    intersects = true;
                                } else {
                                    t = interpolateX(cellDownY, x1, y1, x2, y2);
                                    if (t != -16000000 && t >= cellLeftX && t < cellRightX) {
                                        intersects = true;
                                    } else {
                                        t = interpolateY(cellLeftX, x1, y1, x2, y2);
                                        if (t != -16000000 && t >= cellTopY && t < cellDownY) {
                                            intersects = true;
                                        } else {
                                            t = interpolateY(cellRightX, x1, y1, x2, y2);
                                            if (t != -16000000 && t >= cellTopY && t <= cellDownY) {
                                                intersects = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        if (intersects) {
                            if (cellEdges[j * gridColumns + i] == null) {
                                cellEdges[j * gridColumns + i] = new Vector(2, 2);
                            }
                            // The key holds the node in the high byte and the edge in the low
                            // byte, so a node can list at most 256 edges before keys collide.
                            cellEdges[j * gridColumns + i].addElement(new Short((short) ((node << 8) | e)));
                        }
                    }
                }
            }
        }

        int k = 0;
        for (int j = 0; j < gridRows; j++) {
            for (int i = 0; i < gridColumns; i++) {
                if (cellEdges[k] != null) {
                    spatialGrid[k] = new short[cellEdges[k].size()];
                    for (int m = 0; m < spatialGrid[k].length; m++) {
                        spatialGrid[k][m] = ((Short) cellEdges[k].elementAt(m)).shortValue();
                    }
                } else {
                    // Cells without edges stay null and readers must check for that.
                    spatialGrid[k] = null;
                }
                k++;
            }
        }
    }

    // ── Count constants ──────────────────────────────────────────────────────
    private static final int MAP_NODE_COUNT  = 110;

    private static final int PART_COUNT  = 251;

    private static void nudgeTable(int direction) {
        if (tilted) return;

        // push is half of jitter, so 768 gives a push of 384.
        int jitter = 768 + (nextRandom() >> 22);
        int push = jitter << 7 >> 8;

        // Push the bodies in the given direction
        for (int i = 0; i < ballsInPlay; i++) {
            // Only bodies with a negative timer are pushed. resetLevel gives body 0 the value -1.
            if (ballTimers[i] < 0) {
                if (direction == 0) { entityData[i * 6 + 2] -= push; }
                else if (direction == 1) { entityData[i * 6 + 2] += push; }
                else if (direction == 2) { entityData[i * 6 + 3] += push; }
                else if (direction == 3) { entityData[i * 6 + 3] -= push; }
            }
        }

        shakeDirection = direction;
        shakeTimeRemaining = 16;
        // A negative level restarts at 40. Without other decay, the second call reaches 80, which
        // shows the warning above 60, and the third reaches 120, which passes 90 and tilts the
        // table.
        if (tiltMeter < 0) tiltMeter = 40;
        else tiltMeter += 40;

        if (tilted) {
            if (tiltMeter > 90) tiltMeter = 90;
            return;
        }

        if (tiltMeter > 90) {
            // ── Tilt ──────────────────────────────────
            writeSlot();
            hidePart(13);
            hidePart(14);
            hidePart(15);
            hidePart(10);
            hidePart(11);
            hidePart(12);
            hidePart(18);
            hidePart(19);
            hidePart(16);
            hidePart(17);
            hidePart(31);
            hidePart(30);
            hidePart(33);
            hidePart(32);
            hidePart(36);
            nodeEnabled[0] = false;
            hidePart(57);
            hidePart(58);
            hidePart(59);
            hidePart(60);
            nodeEnabled[2] = false;
            for (int i = 0; i < 20; i++) hidePart(37 + i);
            // This loop only ends because removeEnemy lowers enemyCount. Each enemy leaves a spark
            // at its position.
            while (enemyCount > 0) {
                addSpark(enemyData[1], enemyData[2]);
                removeEnemy(0);
            }
            hidePart(90); hidePart(91); hidePart(92);
            hidePart(96); hidePart(97); hidePart(98);
            hidePart(103); hidePart(104); hidePart(105); hidePart(106);
            // Ends only as removeRunner lowers runnerCount. Each spark marks the last runner, the one
            // removeRunner takes.
            while (runnerCount > 0) {
                addSpark(runnerData[(runnerCount - 1 << 3) + 1], runnerData[(runnerCount - 1 << 3) + 2]);
                removeRunner();
            }
            hidePart(77); hidePart(76); hidePart(75);
            hidePart(80); hidePart(79); hidePart(78);
            hidePart(149);
            hidePart(153); hidePart(154);
            hidePart(159); hidePart(160); hidePart(161);
            hidePart(162); hidePart(163); hidePart(164);
            hidePart(165); hidePart(166); hidePart(167);
            hidePart(171); hidePart(172); hidePart(173);
            hidePart(175);
            hidePart(155); hidePart(156); hidePart(157);
            hidePart(158);
            leftGaugeFill = 0;
            hidePart(200); hidePart(206); hidePart(207);
            hidePart(212); hidePart(213); hidePart(214);
            hidePart(215); hidePart(216); hidePart(217);
            hidePart(218); hidePart(219); hidePart(220);
            hidePart(224); hidePart(225); hidePart(226);
            hidePart(228);
            hidePart(208); hidePart(209); hidePart(210);
            hidePart(211);
            rightGaugeFill = 0;
            ballControlTimer = -1;
            powerTimer = -1;
            layoutTextBox(labels[111], ENDLESS_DURATION, false, true, 8, 13639712, 789, 13639712);
            slideUnit(4); slideUnit(5);
            // -1 makes the next hit start from 40 again. tilted makes nudgeTable do nothing
            // until resetLevel clears it.
            tiltMeter = -1;
            tilted = true;
            return;
        }

        if (tiltMeter > 60) {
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

    private static void collectSegmentHit(int startX, int startY, int endX, int endY, int node, int edge) {
        // Each edge is a 5-short record: start vertex, end vertex, normal x, normal y, flags.
        // Vertex coordinates are stored shifted down by 4, and nodeOffsets holds the owning object's
        // x/y offset.
        int v0x = (mapPoints[edgeData[nodeEdgeRanges[node] + edge * 5] << 1] << 4) + nodeOffsets[node << 1];
        int v0y = (mapPoints[(edgeData[nodeEdgeRanges[node] + edge * 5] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];
        int v1x = (mapPoints[edgeData[nodeEdgeRanges[node] + edge * 5 + 1] << 1] << 4) + nodeOffsets[node << 1];
        int v1y = (mapPoints[(edgeData[nodeEdgeRanges[node] + edge * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(node << 1) + 1];

        boolean hit = false;
        // Bounding-box quick reject
        boolean xOverlap;
        if (endX - startX >= 0) {
            if (v1x - v0x >= 0) xOverlap = !(v1x < startX || v0x > endX);
            else xOverlap = !(v0x < startX || v1x > endX);
        } else {
            if (v1x - v0x >= 0) xOverlap = !(v1x < endX || v0x > startX);
            else xOverlap = !(v0x < endX || v1x > startX);
        }
        if (xOverlap) {
            // bbox passed, check Y range
            boolean yOverlap;
            if (endY - startY >= 0) {
                if (v1y - v0y >= 0) yOverlap = !(v1y < startY || v0y > endY);
                else yOverlap = !(v0y < startY || v1y > endY);
            } else {
                if (v1y - v0y >= 0) yOverlap = !(v1y < endY || v0y > startY);
                else yOverlap = !(v0y < endY || v1y > startY);
            }
            // This is one-sided. The path must start strictly on the positive side and end on or
            // past the line, and the edge ends must lie on opposite sides of the path, so bodies
            // moving out from behind an edge pass through it.
            if (yOverlap) {
                // The path crosses the edge from one side to the other, and the edge ends lie on both sides of the path
                if (pointSideOfLine(v0x, v0y, v1x, v1y, startX, startY) > 0
                        && pointSideOfLine(v0x, v0y, v1x, v1y, endX, endY) <= 0
                        && pointSideOfLine(startX, startY, endX, endY, v1x, v1y) >= 0
                        && pointSideOfLine(startX, startY, endX, endY, v0x, v0y) <= 0) {
                    hit = true;
                }
            }
        }

        if (hit && intersectLines(intersectionPoint, startX, startY, endX, endY, v0x, v0y, v1x, v1y)) {
            int dist = ((intersectionPoint[0] - startX) * (intersectionPoint[0] - startX) + (intersectionPoint[1] - startY) * (intersectionPoint[1] - startY)) >> 8;

            // Insertion sort by distance
            boolean inserted = false;
            // Keeps candidates sorted by ascending distance in triples (dist, node, edge). The
            // strict > puts equal distances after earlier ones.
            for (int k = 0; k < candidateCount; k++) {
                if (candidates[k * 3] > dist) {
                    for (int j = candidateCount; j > k; j--) {
                        candidates[j * 3]     = candidates[(j - 1) * 3];
                        candidates[j * 3 + 1] = candidates[(j - 1) * 3 + 1];
                        candidates[j * 3 + 2] = candidates[(j - 1) * 3 + 2];
                    }
                    candidates[k * 3]     = dist;
                    candidates[k * 3 + 1] = node;
                    candidates[k * 3 + 2] = edge;
                    inserted = true;
                    break;
                }
            }
            if (!inserted) {
                candidates[candidateCount * 3]     = dist;
                candidates[candidateCount * 3 + 1] = node;
                candidates[candidateCount * 3 + 2] = edge;
            }
            candidateCount++;
        }
    }

    private static boolean moveBody(int index, int timeDelta) {
        int dt = 256;

        // dt is the unused share of this frame's step in 1/256 units. Every pass subtracts at
        // least 1, so the loop always ends, even when no stepping happens (steps stays 0).
        while (dt > 0) {
            // Velocity is scaled by timeDelta and dt >> 14. With timeDelta 64, v 256 and dt 256
            // the move is 256. gravity is switched off while ballControlTimer > 0.
            int moveX = timeDelta * entityData[index * 6 + 2] * dt >> 14;
            int moveY = timeDelta * entityData[index * 6 + 3] * dt >> 14;
            int gravity = timeDelta * (ballControlTimer > 0 ? 0 : 130) * dt >> 14;
            int dist = isqrt((moveX * moveX + moveY * moveY) >> 8);
            // Nothing to move. This early return also keeps dist from being a divisor of zero
            // further down.
            if (dist == 0) {
                entityData[index * 6 + 3] += gravity;
                return true;
            }

            int startX = entityData[index * 6];
            int startY = entityData[index * 6 + 1];
            int endX = startX + moveX;
            int endY = startY + moveY;

            candidateCount = 0;

            // ── Grid query ─────────────────────────────────────────
            int gridMinX = min(gridColumns - 1, clampNonNegative(0, startX / 8192));
            int gridMaxX = min(gridColumns - 1, clampNonNegative(0, endX / 8192));
            int gridMinY = min(gridRows - 1, clampNonNegative(0, startY / 8192));
            int gridMaxY = min(gridRows - 1, clampNonNegative(0, endY / 8192));

            // Make sure min <= max
            if (gridMaxX < gridMinX) { int tmp = gridMinX; gridMinX = gridMaxX; gridMaxX = tmp; }
            // Swap so the cell loops also run when moving toward negative x or y.
            if (gridMaxY < gridMinY) { int tmp = gridMinY; gridMinY = gridMaxY; gridMaxY = tmp; }

            for (int gy = gridMinY; gy <= gridMaxY; gy++) {
                for (int gx = gridMinX; gx <= gridMaxX; gx++) {
                    // Grid cells are 8192 units wide. Entries pack object << 8 | edge, so an
                    // object may list at most 256 edges here.
                    int cellIdx = gy * gridColumns + gx;
                    if (spatialGrid[cellIdx] == null) continue;

                    for (int k = 0; k < spatialGrid[cellIdx].length; k++) {
                        int node = spatialGrid[cellIdx][k] >> 8;
                        int edge = spatialGrid[cellIdx][k] & 0xFF;

                        // The grid only holds objects at zero offset. Moved objects are checked
                        // separately through their bounds box, and disabled objects are skipped in
                        // both paths.
                        if (nodeOffsets[node << 1] != 0 ||
                                nodeOffsets[(node << 1) + 1] != 0 ||
                                !nodeEnabled[node]) {
                            continue;
                        }

                        if ((edgeData[nodeEdgeRanges[node] + edge * 5 + 4] & 0x1) != 1) continue;

                        collectSegmentHit(startX, startY, endX, endY, node, edge);
                    }
                }
            }

            // ── Go through all objects (attached nodes) ──────────────────────────────
            for (int node = 0; node < nodeCount; node++) {
                int boxIndex = node << 2;
                int offsetIndex = node << 1;

                if (nodeOffsets[offsetIndex] == 0 && nodeOffsets[offsetIndex + 1] == 0) continue;
                // The box tests below skip an object only when both ends of the path lie on the
                // same outer side of its offset bounds, stored as minX, minY, maxX, maxY.
                if (!nodeEnabled[node]) continue;

                // AABB quick reject
                if (!((startX >= boundsBox[boxIndex] + nodeOffsets[offsetIndex])
                        || (endX >= boundsBox[boxIndex] + nodeOffsets[offsetIndex]))) {
                    continue;
                }
                if (!((startX <= boundsBox[boxIndex + 2] + nodeOffsets[offsetIndex])
                        || (endX <= boundsBox[boxIndex + 2] + nodeOffsets[offsetIndex]))) {
                    continue;
                }
                if (!((startY >= boundsBox[boxIndex + 1] + nodeOffsets[offsetIndex + 1])
                        || (endY >= boundsBox[boxIndex + 1] + nodeOffsets[offsetIndex + 1]))) {
                    continue;
                }
                if (!((startY <= boundsBox[boxIndex + 3] + nodeOffsets[offsetIndex + 1])
                        || (endY <= boundsBox[boxIndex + 3] + nodeOffsets[offsetIndex + 1]))) {
                    continue;
                }

                // nodeEdgeRanges's second half holds each object's edge count, and the first half holds
                // the offset of its first record.
                int edgeCount = nodeEdgeRanges[nodeCount + node];
                for (int edge = 0; edge < edgeCount; edge++) {
                    if ((edgeData[nodeEdgeRanges[node] + edge * 5 + 4] & 0x1) == 1) {
                        collectSegmentHit(startX, startY, endX, endY, node, edge);
                    }
                }
            }

            // ── Dispatch the nearest hits ──────────────────────────────
            hitDistance = -1;
            for (int k = 0; k < candidateCount; k++) {
                // Candidates arrive nearest first. Only edges of objects whose type matches the
                // body's type in slot 4 count. A false from applyAction ends the move with hitDistance
                // -2, and moveBody then returns false without moving the body.
                if (nodeTypes[candidates[k * 3 + 1]] != entityData[index * 6 + 4]) {
                    continue;
                }

                if (!applyAction(index, candidates[k * 3 + 1],
                        edgeData[nodeEdgeRanges[candidates[k * 3 + 1]] +
                                candidates[k * 3 + 2] * 5 + 4] >> 8)) {
                    hitDistance = -2;
                    break;
                }

                // Edges with none of bits 6 and 7 set only trigger their action and the body keeps
                // going past them. Any of those bits makes the nearest such edge the blocking hit,
                // and hitDistance takes its distance (>= 0).
                if ((edgeData[nodeEdgeRanges[candidates[k * 3 + 1]] +
                        candidates[k * 3 + 2] * 5 + 4] & 0xC0) != 0) {
                    hitDistance = candidates[k * 3];
                    hitNode = candidates[k * 3 + 1];
                    hitEdge = candidates[k * 3 + 2];
                    break;
                }
            }

            // ── No collision: move to the end point ───────────────────────────────
            if (hitDistance < 0) {
                if (hitDistance == -1) {
                    // While ballControlTimer > 0, speed is pulled toward zero along the move direction. It
                    // is clamped so each component stops at zero instead of changing sign.
                    int mag = ballControlTimer > 0 ? 32 : 0;
                    if (mag > 0) {
                        int dx = (moveX << 5) * timeDelta / dist >> 4;
                        int dy = (moveY << 5) * timeDelta / dist >> 4;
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
                    entityData[index * 6 + 3] += gravity;
                    return true;
                }

                return false;
            }

            // ── Collision: bounce along the normal ──────────────────────────────────
            int normalX = edgeData[nodeEdgeRanges[hitNode] + hitEdge * 5 + 2];
            int normalY = edgeData[nodeEdgeRanges[hitNode] + hitEdge * 5 + 3];

            int dot = normalX * entityData[index * 6 + 2]
                    + normalY * entityData[index * 6 + 3] >> 6;

            // Moving away from the wall: only gravity is applied, and the position is not advanced
            // on this call.
            if (dot > 0) {
                // Leaving the wall → just fall
                entityData[index * 6 + 3] += gravity;
                return true;
            }

            // Collision response
            int impX = (dot >> 6) * (normalX >> 6) >> 10;
            int impY = (dot >> 6) * (normalY >> 6) >> 10;
            entityData[index * 6 + 2] -= impX * 320 >> 8;
            entityData[index * 6 + 3] -= impY * 320 >> 8;

            // Bounce / energy kick (bit 7 = bounce)
            if (!tilted && (edgeData[nodeEdgeRanges[hitNode] + hitEdge * 5 + 4] & 0x80) != 0) {
                // Flag bits 1..6 give the bounce strength, shifted up 6. For example, 0x10 gives
                // 1024, plus a random term. Bouncing is off once tilted is set.
                int bounceMag = (edgeData[nodeEdgeRanges[hitNode] +
                        hitEdge * 5 + 4] & 0x7E) << 8 >> 2;
                int bounce = bounceMag + (nextRandom() >> 23);
                entityData[index * 6 + 2] += bounce * normalX >> 14;
                entityData[index * 6 + 3] += bounce * normalY >> 14;
            }

            // ── Locate the exact collision point ────────────────────────────────────
            int dirX = (moveX << 8) / dist;
            int dirY = (moveY << 8) / dist;
            int px = entityData[index * 6];
            int py = entityData[index * 6 + 1];
            int sx = (mapPoints[edgeData[nodeEdgeRanges[hitNode] +
                    hitEdge * 5] << 1] << 4) + nodeOffsets[hitNode << 1];
            int sy = (mapPoints[(edgeData[nodeEdgeRanges[hitNode] +
                    hitEdge * 5] << 1) + 1] << 4) + nodeOffsets[(hitNode << 1) + 1];
            int ex = (mapPoints[edgeData[nodeEdgeRanges[hitNode] +
                    hitEdge * 5 + 1] << 1] << 4) + nodeOffsets[hitNode << 1];
            int ey = (mapPoints[(edgeData[nodeEdgeRanges[hitNode] +
                    hitEdge * 5 + 1] << 1) + 1] << 4) + nodeOffsets[(hitNode << 1) + 1];

            // Intersection point → particles
            if (intersectLines(intersectionPoint, sx, sy, ex, ey,
                    entityData[index * 6], entityData[index * 6 + 1],
                    entityData[index * 6] + moveX, entityData[index * 6 + 1] + moveY)) {
                int hitX = intersectionPoint[0];
                int hitY = intersectionPoint[1];

                if (powerTimer >= 0) {
                    addParticleFull(hitX, hitY, true, true);
                } else if (particleTotal > 0 && (particleRecords[(particleTotal - 1) * 3] & 2) != 0 &&
                        (particleRecords[(particleTotal - 1) * 3] >> 2) < 1000) {
                    addParticleFull(hitX, hitY, true, false);
                }
            }

            // Step linearly up to the intersection
            int steps = 0;
            // Walk toward the edge only while heading into it, stepping until the point crosses
            // the edge line. Then back off two steps so the body stays on the front side. dirX and
            // dirY are non-zero because dist > 0.
            if (normalX * dirX + normalY * dirY <= 0) {
                do {
                    px += dirX;
                    py += dirY;
                    steps += 256;
                } while (pointSideOfLine(sx, sy, ex, ey, px, py) >= 0);

                px -= dirX << 1;
                py -= dirY << 1;
            }

            entityData[index * 6] = px;
            entityData[index * 6 + 1] = py;

            // Subtract the time used by this pass
            dt -= (steps << 8) / dist + 1;
        }

        return true;
    }

    /**
     * The sign tells which side of the line A→B the point P lies on. For A(0,0), B(1,0), P(0,1) it
     * is 1, and 0 means the point is on the line.
     */
    private static int pointSideOfLine(int ax, int ay, int bx, int by, int px, int py) {
        return (px - ax) * (py - by) - (px - bx) * (py - ay);
    }

    private static void placeBall(int index, int x, int y, int vx, int vy, int holdTime, boolean appearAnimated) {
        placeBall(index, x, y, vx, vy, holdTime, appearAnimated, -1);
    }

    private static void placeBall(int index, int x, int y, int vx, int vy, int holdTime, boolean appearAnimated, int releaseSound) {
        placeBall(index, x, y, vx, vy, holdTime, appearAnimated, releaseSound, false);
    }

    private static void placeBall(int index, int x, int y, int vx, int vy, int holdTime, boolean appearAnimated, int releaseSound, boolean unscaledTimer) {
        entityData[index * 6] = x;
        entityData[index * 6 + 1] = y;
        entityData[index * 6 + 2] = vx;
        entityData[index * 6 + 3] = vy;
        // A timer of 400 + holdTime is non-negative for ordinary hold times, so nudgeTable does not
        // push these bodies. Flag bit 0 is appearAnimated, and bit 1 is unscaledTimer.
        ballTimers[index] = 400 + holdTime;
        ballReleaseSounds[index] = releaseSound;
        bodyFlags[index] = 0;
        if (appearAnimated) {
            bodyFlags[index] = (byte) (bodyFlags[index] | 0x1);
        }
        if (unscaledTimer) {
            bodyFlags[index] = (byte) (bodyFlags[index] | 0x2);
        }
    }

    // ══════════════════════════════════════════════════════════════════
    // Initialisation
    // ══════════════════════════════════════════════════════════════════
    private static void resetLevel() {
        for (int i = 0; i < MAP_NODE_COUNT; i++) nodeEnabled[i] = true;
        for (int i = 0; i < PART_COUNT; i++) {
            partStates[i] = (byte) ((partTable[10 + i * 5 + 4] & 0x1) == 1 ? 1 : 0);
        }

        for (int unit = 0; unit < 12; unit++) updateUnitState(unit);
        for (int node = 0; node < nodeCount; node++) {
            for (int edge = 0; edge < nodeEdgeRanges[nodeCount + node]; edge++) {
                edgeData[nodeEdgeRanges[node] + edge * 5 + 4] |= 0x1;
            }
        }

        // 220 entries are the x/y offsets of 110 objects. 502 entries cover 251 frames, two each.
        for (int b = 0; b < 220; b++) nodeOffsets[b] = 0;
        for (int e = 0; e < 502; e++) partOffsets[e] = 0;
        partAnimationCount = 0;
        // Only body 0 is live after a reset, and its -1 timer marks it as the body nudgeTable
        // pushes.
        ballTimers[0] = -1;
        ballsInPlay = 1;

        // Runs again after the offsets and edges are reset, so unit state is rebuilt against the
        // cleared data.
        for (int unit = 0; unit < 12; unit++) updateUnitState(unit);
        tilted = false;
    }

    private static void initGame() {
        flipperTapStamp = 0;
        scaledPlayTime = 0;
        gamePaused = false;
        resetLevel();
        scrollTargetActive = false;
        turnOver = false;
        extraBallTurn = false;
        saveOrLoadSlot(!continueGame);
        saveContinueRecord();
        gameState = 2;
        clockMs = 1;
        unloadSoundGroup(0);
        if (!continueGame) {
            scrollToArea(0);
            pausePlay(false, Integer.MAX_VALUE);
            setPhase(2, 0);
            stopSound();
            startSound(7, 170, 1);
        } else {
            showInfoScreen();
            setPhase(0, 0);
        }
        topBarDirty = true;
        exitToMenu = false;
    }

    // ==================== Screen Layout ====================
    private static final int SCREEN_WIDTH = 240;

    private static final int SCREEN_CENTER_X = 120;

    private static final int PLAY_AREA_HEIGHT = 289;

    private static final int PLAY_AREA_CENTER_Y = 144;

    // ==================== Camera Easing ====================
    private static final int CAMERA_EASE_FACTOR = 104;

    /**
     * Handles key input
     * @param keys key state bit mask
     */
    private static void processInput(int keys)
    {
        // State 4 is left at once for the state held in previousState.
        if(gameState == 4)
        {
            gameState = previousState;
        }
        if(codeMatches(keys, 57) && pointerInRightSoftKey())
        {
            return;
        }
        if(codeMatches(keys, 262164))
        {
            openInGameMenu();
            return;
        }
        // Scoreboard pages: scroll or close
        if(gameState == 5 || gameState == 6)
        {
            // Scrolling is only taken while there is more above (boxFirstRow > 0) or below (boxFirstRow <
            // textScrollMax). These are the same tests that show the arrows in renderFrame.
            if(codeMatches(keys, 196608) || (boxFirstRow > 0 && codeMatches(keys, 57) && isTapOn(2)))
            {
                scrollBoxByRow(4);
                return;
            }
            if(codeMatches(keys, 196611) || (boxFirstRow < textScrollMax && codeMatches(keys, 57) && isTapOn(3)))
            {
                scrollBoxByRow(2);
                return;
            }
            if(codeMatches(keys, 327720))
            {
                resetKeys();
                if(gameState == 5)
                {
                    // The page must change before showScoreboard, which picks its content from
                    // gameState. Confirming on page 6 returns to the menu instead.
                    gameState = 6;
                    showScoreboard();
                    return;
                }
                exitToMenu = true;
            }
            return;
        }
        if(gameState != 2)
        {
            return;
        }
        // A tap left of the map's horizontal middle on screen (areaOriginX + mapOriginScreenX + half of
        // areaWidth) slides the first group of units. A tap at or right of it slides the second.
        // unitGroups[0] and [1] give the two group sizes, and the unit ids follow from index 2.
        if(codeMatches(keys, 57) && pressX < areaOriginX + mapOriginScreenX + (areaWidth >> 1) && !gamePaused && !tilted)
        {
            boolean unitMoved = false;
            for(int i = 2; i < unitGroups[0] + 2; i++)
            {
                if(slideUnit(unitGroups[i]))
                {
                    unitMoved = true;
                }
            }

            // flipperTapStamp keeps a stamp from smoothedTime in its upper bits and, in bit 0, whether that
            // stamp came with a moved unit. It is renewed after more than 500, or at once when a
            // unit moves and bit 0 is clear. For example, smoothedTime 1200 with a move gives 2401.
            if(smoothedTime - (flipperTapStamp >> 1) > 500 || (unitMoved && (flipperTapStamp & 1) == 0))
            {
                flipperTapStamp = (smoothedTime << 1) | (
                    unitMoved ? 1 : 0);
            }
        }
        if(codeMatches(keys, 57) && pressX >= areaOriginX + mapOriginScreenX + (areaWidth >> 1) && !gamePaused && !tilted)
        {
            boolean unitMoved = false;
            for(int j = 2 + unitGroups[0]; j < 2 + unitGroups[0] + unitGroups[1]; j++)
            {
                if(slideUnit(unitGroups[j]))
                {
                    unitMoved = true;
                }
            }

            if(smoothedTime - (flipperTapStamp >> 1) > 500 || (unitMoved && (flipperTapStamp & 1) == 0))
            {
                flipperTapStamp = (smoothedTime << 1) | (
                    unitMoved ? 1 : 0);
            }
        }
        if(gameState == 4)
        {
            gameState = 2;
        }
        if(!gamePaused)
        {
            // In currentArea 2 the direction codes move pendingShipSteps instead of starting a move.
            if(currentArea != 2)
            {
                if(ballControlTimer <= 0 && !tilted)
                {
                    if(codeMatches(keys, 196608))
                    {
                        nudgeTable(3);
                    }
                    if(codeMatches(keys, 196614))
                    {
                        nudgeTable(0);
                    }
                    if(codeMatches(keys, 196617))
                    {
                        nudgeTable(1);
                    }
                    if(codeMatches(keys, 196611))
                    {
                        nudgeTable(2);
                    }
                }
                return;
            }
            if(codeMatches(keys, 196614))
            {
                pendingShipSteps--;
            }
            if(codeMatches(keys, 196617))
            {
                pendingShipSteps++;
            }
            return;
        }
        if(codeMatches(keys, 327720))
        {
            switch(gamePhase)
            {
            case 2:
                stopSound(7);
                showInfoScreen();
                setPhase(0, 0);
                return;

            case 3:
                hidePart(107);
                nodeEnabled[77] = false;
                scrollTargetActive = false;
                gamePaused = false;
                setPhase(0, 0);
                showMessage(labels[99], 2000, false);
                return;

            case 4:
                // The first confirm fast-forwards: animations catch up to 1500, the timer jumps to
                // 2500 and the text for the area shows. Only areas 0, 1, 3 and 4 have a text.
                // A later confirm ends the mode.
                if(phaseTimer < 1500)
                {
                    updatePartAnimations(1500 - phaseTimer);
                }
                if(phaseTimer < 2500)
                {
                    phaseTimer = 2500;
                    sparkCount = 0;
                    particleTotal = 0;
                    startSound(14, 146, 1);
                    switch(completedArea)
                    {
                    case 0:
                        layoutTextBox(labels[92], ENDLESS_DURATION, false, false, 4, 51151, -1, -1);
                        break;

                    case 1:
                        layoutTextBox(labels[93], ENDLESS_DURATION, false, false, 4, 51151, -1, -1);
                        break;

                    case 3:
                        layoutTextBox(labels[94], ENDLESS_DURATION, false, false, 4, 51151, -1, -1);
                        break;

                    case 4:
                        layoutTextBox(labels[95], ENDLESS_DURATION, false, false, 4, 51151, -1, -1);
                        break;

                    default:
                        break;
                    }
                    pausePlay(false, Integer.MAX_VALUE);
                    return;
                }
                completedArea = -1;
                resetText();
                scrollTargetActive = false;
                stopSound(14);
                // The ending branch needs the values for areas 0, 1, 3 and 4 to reach 100 and
                // bit 0 of entry 107 to be set.
                if(areaProgress[0] >= FULL_BAR && areaProgress[1] >= FULL_BAR && areaProgress[3] >= FULL_BAR && areaProgress[4] >= FULL_BAR && (partStates[107] & 1) == 1)
                {
                    setScrollTarget(49152, 31744, false);
                    pausePlay(true, Integer.MAX_VALUE);
                    setPhase(3, 0);
                    vibrate(300);
                    return;
                }
                setPhase(0, 0);
                return;

            case 5:
            case 6:
                // As in mode 4, the first confirm only jumps the timer to 5500. Mode 6 moves on
                // only once the timer has reached 104080.
                if(phaseTimer < 5500)
                {
                    phaseTimer = 5500;
                    sparkCount = 0;
                    particleTotal = 0;
                    pausePlay(false, Integer.MAX_VALUE);
                    startSound(9, 165, 1);
                    return;
                }
                if(gamePhase == 5)
                {
                    stopSound(9);
                    setPhase(0, 0);
                    // currentLevel wraps from 4 back to 0. The score is put into playerScores before
                    // writeSlot and saveContinueRecord so the saved record includes it.
                    initLevel((currentLevel + 1) % 5);
                    playerScores[currentPlayer] = currentScore;
                    writeSlot();
                    saveContinueRecord();
                    enterArea(0);
                    extraBallTurn = false;
                    showInfoScreen();
                    return;
                }
                if(gamePhase == 6 && phaseTimer >= 104080)
                {
                    endingReached = true;
                    setPhase(9, 0);
                }
                return;

            case 7:
                pausePlay(true, Integer.MAX_VALUE);
                setPhase(8, 0);
                return;

            case 8:
            case 9:
                return;

            default:
                if(textBoxAwaitsConfirm)
                {
                    if(launchHintPending)
                    {
                        showTextBox(labels[86], ENDLESS_DURATION, true, true);
                        textBoxAwaitsConfirm = true;
                        shownHintBits |= 1;
                        launchHintPending = false;
                        return;
                    }
                    if(infoBoxShown)
                    {
                        if(!scrollBoxPageDown(1))
                        {
                            entityData[4] = 0;
                            resetText();
                            scrollTargetActive = false;
                            if(!inBossStage)
                            {
                                // With a non-negative nextRandom this gives an angle of 45 to 134.
                                // Index (angle + 270) % 360 is a quarter turn back, so in a 360-entry
                                // sine table its negation is the cosine. Both parts are divided by
                                // 8.
                                int angle = 45 + nextRandom() % 90;
                                placeBall(0, 49280, 73088, cosineTable[angle] >> 3, -cosineTable[(angle + 270) % 360] >> 3, 2300, false, -1, true);
                                startSound(38, 190, 1);
                                launchRingTimer = 2000;
                            }
                            textBoxAwaitsConfirm = false;
                            infoBoxShown = false;
                        }
                        return;
                    }
                    if(!scrollBoxPageDown(1))
                    {
                        resetText();
                        scrollTargetActive = false;
                        textBoxAwaitsConfirm = false;
                    }
                }
                return;
            }
        }
    }

    /** Handles a pointer drag: a long enough drag starts a move in its main direction. */
    private static void handleDragInput(int keys)
    {
        // A tap in the menu area opens the in-game menu instead of being used as a drag.
        if(codeMatches(keys, 57) && pointerInRightSoftKey())
        {
            openInGameMenu();
            return;
        }
        if(codeMatches(keys, 57))
        {
            for(int i = 0; i < 12; i++)
            {
                if(unitStates[i] != 0)
                {
                    updateUnitState(i);
                }
            }

        }
        if(codeMatches(keys, 57) && !gamePaused && currentArea != 2 && ballControlTimer <= 0 && !tilted)
        {
            int dx = pointerX - pressX;
            int dy = pointerY - pressY;
            // Only a drag longer than 16 in summed x and y distance counts. Equal x and y
            // distances count as vertical.
            if((abs(dx) + abs(dy)) > 16)
            {
                if(abs(dx) > abs(dy))
                {
                    if(dx <= 0)
                    {
                        nudgeTable(0);
                        return;
                    }
                    nudgeTable(1);
                } else
                {
                    if(dy > 0)
                    {
                        nudgeTable(3);
                        return;
                    }
                    nudgeTable(2);
                }
            }
        }
    }

    /**
     * Shows the game scoreboard pages
     */
    private static void showScoreboard()
    {
        // This is an insertion sort of indices by playerScores, highest first, and equal scores keep
        // index order. Indices are stored as bytes, so playerCount must stay below 128.
        byte order[] = new byte[playerCount];
        for(int i = 0; i < playerCount; i++)
        {
            order[i] = (byte)i;
            for(int j = i; j > 0; j--)
            {
                if(playerScores[order[j - 1]] < playerScores[i])
                {
                    byte tmp = order[j - 1];
                    order[j - 1] = order[j];
                    order[j] = tmp;
                } else
                {
                    break;
                }
            }

        }

        StringBuffer sbContent = new StringBuffer();
        if(gameState == 5)
        {
            sbContent.append(labels[30]);
            sbContent.append("\n\n");
            for(int k = 0; k < playerCount; k++)
            {
                byte playerIndex = order[k];
                String args[] = {
                    (new StringBuffer()).append(k + 1).toString(), playerNames[playerIndex], (new StringBuffer()).append(playerScores[playerIndex]).toString()
                };
                sbContent.append(replaceParams(labels[29], args));
                if(k + 1 < playerCount)
                {
                    sbContent.append("\n");
                }
            }

        } else
        {
            sbContent.append(labels[31]);
            sbContent.append("\n\n");
            for(int i = 0; i < 10; i++)
            {
                // scoreData holds 20 values: entry i fills the third field and entry i + 10 fills
                // the first.
                String args[] = {
                    (new StringBuffer()).append(scoreData[i + 10]).toString(), scoreNames[i], (new StringBuffer()).append(scoreData[i]).toString()
                };
                // Mark entries set in the current game
                for(int j = 0; j < playerCount; j++)
                {
                    if(scoreNames[i].equals(playerNames[j]) && scoreData[i] == playerScores[j])
                    {
                        sbContent.append('\030');
                        break;
                    }
                }

                sbContent.append(replaceParams(labels[29], args));
                if(i + 1 < 10)
                {
                    sbContent.append("\n");
                }
            }

        }
        // The panel size matches the frame renderFrame draws for these pages, so change both
        // together.
        openPanel(0, sbContent.toString(), 8, 8, 224, 319 - fontHeight(0) - 8 - 8, 8, 8, 8, true);
    }

    /**
     * Advances every active animation by the elapsed time and updates the
     * visibility flag of its entry; expired animations are removed.
     */
    private static void updatePartAnimations(int delta)
    {
        for(int i = 0; i < partAnimationCount; i++)
        {
            // Each animation takes two ints. The first holds the part index from bit 20 up, a
            // step timer in bits 6 to 19 and the step number in bits 0 to 5. In the second, bit 31
            // means show the part on expiry instead of hiding it. Bits 22 to 29 pick the pattern, and
            // bits 0 to 21 hold the remaining time.
            int part = partAnimations[i << 1] >> 20;
            int pattern = (partAnimations[(i << 1) + 1] >> 22) & 0xFF;
            int stepTimer = (partAnimations[i << 1] >> 6) & 0x3FFF;
            int step = partAnimations[i << 1] & 0x3F;
            int lifetime = partAnimations[(i << 1) + 1] & 0x3FFFFF;
            boolean showAtEnd = (partAnimations[(i << 1) + 1] & 0x80000000) != 0;

            // A pattern is two ints in animationPatterns. The low 6 bits of the first give its length in
            // steps and the rest give the time per step. The second holds one visibility bit per
            // step.
            int mask = animationPatterns[(pattern << 1) + 1];
            int stepCount = animationPatterns[pattern << 1] & 0x3F;
            int stepTime = animationPatterns[pattern << 1] >> 6;

            // 0x3FFFFF marks an endless animation
            if(lifetime < ENDLESS_DURATION && (lifetime -= delta) < 0)
            {
                if(showAtEnd)
                {
                    showPart(part);
                } else
                {
                    hidePart(part);
                }
                // The stepped-back index makes the loop read slot i again. showPart or hidePart
                // must therefore take this entry out of the list. Otherwise the same stored
                // lifetime expires again on every pass.
                i--;
                continue;
            }

            stepTimer += delta;
            // Both loops need a step time and a length of at least 1, since a zero never ends
            // them. Example: step time 100, timer 30 and delta 250 give timer 80 and two more
            // steps.
            while(stepTimer >= stepTime)
            {
                stepTimer -= stepTime;
                step++;
            }
            while(step >= stepCount)
            {
                step -= stepCount;
            }
            // Step 0 reads the highest of the pattern's bits. With 4 steps, step 1 tests bit 2 of
            // the mask.
            boolean visible = ((mask & (1L << (stepCount - 1 - step))) > 0L);
            // renderFrame tests bit 0 of this byte on map parts to decide whether to draw. So 3
            // means shown and 2 means hidden.
            partStates[part] = (byte)((visible ? 1 : 0) + 2);
            partAnimations[i << 1] = (part << 20) | (stepTimer << 6) | step;
            partAnimations[(i << 1) + 1] = (showAtEnd ? Integer.MIN_VALUE : 0) | (pattern << 22) | lifetime;
        }

    }

    /** Sets a fixed camera target; with clampToMap set it is kept inside the map. */
    private static void setScrollTarget(int x, int y, boolean clampToMap)
    {
        scrollTargetX = x;
        scrollTargetY = y;
        scrollTargetActive = true;
        clampScrollTarget = clampToMap;
    }

    /** Whether the camera is within two pixels (512 in 1/256 units) of its target. */
    private static boolean isNearScrollTarget()
    {
        int dx = cameraPositionX - scrollTargetX;
        if(dx < -512 || dx > 512)
        {
            return false;
        }
        int dy = cameraPositionY - scrollTargetY;
        return dy >= -512 && dy <= 512;
    }

    /** Eases the camera toward the scroll target or the player. */
    private static void updateCamera(int timeDelta)
    {
        int x;
        int y;
        // A set scroll target takes priority over the player position.
        if(scrollTargetActive)
        {
            x = scrollTargetX;
            y = scrollTargetY;
        } else
        {
            // Entity positions sit in the low 24 bits, and the shift pair sign-extends them. Units
            // are 1/256 pixel.
            x = (entityData[0] << 8) >> 8;
            y = (entityData[1] << 8) >> 8;
        }

        if(!scrollTargetActive || clampScrollTarget)
        {
            // Keep the target inside the map bounds before easing.
            if(SCREEN_WIDTH > areaWidth)
            {
                // For a map wider than the screen, the centre is held in [areaOriginX + 120, areaOriginX +
                // areaWidth - 120], so nothing outside the map shows. For a narrower map the
                // bounds swap and the map stays fully in view. Example: areaWidth 400 with areaOriginX 0
                // keeps the centre between 120 and 280 pixels. Equal sizes leave it unclamped.
                if(-((x >> 8) - areaOriginX) + areaWidth > SCREEN_CENTER_X)
                {
                    x = (areaOriginX + areaWidth - SCREEN_CENTER_X) << 8;
                } else
                if(SCREEN_CENTER_X - ((x >> 8) - areaOriginX) < 0)
                {
                    x = (areaOriginX + (SCREEN_CENTER_X)) << 8;
                }
            } else
            if(SCREEN_WIDTH < areaWidth)
            {
                if(-((x >> 8) - areaOriginX) + areaWidth < SCREEN_CENTER_X)
                {
                    x = (areaOriginX + areaWidth - SCREEN_CENTER_X) << 8;
                } else
                if(SCREEN_CENTER_X - ((x >> 8) - areaOriginX) > 0)
                {
                    x = (areaOriginX + (SCREEN_CENTER_X)) << 8;
                }
            }
            // The same rule applies vertically, with areaHeight and a centre of 144.
            if(PLAY_AREA_HEIGHT > areaHeight)
            {
                if(-((y >> 8) - areaOriginY) + areaHeight > PLAY_AREA_CENTER_Y)
                {
                    y = (areaOriginY + areaHeight - PLAY_AREA_CENTER_Y) << 8;
                } else
                if(PLAY_AREA_CENTER_Y - ((y >> 8) - areaOriginY) < 0)
                {
                    y = (areaOriginY + (PLAY_AREA_CENTER_Y)) << 8;
                }
            } else
            if(PLAY_AREA_HEIGHT < areaHeight)
            {
                if(-((y >> 8) - areaOriginY) + areaHeight < PLAY_AREA_CENTER_Y)
                {
                    y = (areaOriginY + areaHeight - PLAY_AREA_CENTER_Y) << 8;
                } else
                if(PLAY_AREA_CENTER_Y - ((y >> 8) - areaOriginY) > 0)
                {
                    y = (areaOriginY + (PLAY_AREA_CENTER_Y)) << 8;
                }
            }
            // The clamped value is stored back, so isNearScrollTarget compares against a point the
            // camera can reach.
            scrollTargetX = x;
            scrollTargetY = y;
        }
        // A pending snap jumps straight to the target once; later calls ease again.
        if(cameraSnapPending)
        {
            cameraPositionX = x;
            cameraPositionY = y;
            cameraSnapPending = false;
        } else
        {
            // Each call moves timeDelta/256 times 104/256 of the remaining distance. A 100-pixel
            // gap (25600) with timeDelta 256 gives a step of 10400, about 40.6 pixels. The first
            // product must fit in an int, so a gap near 2^23 with timeDelta 256 overflows.
            cameraPositionX += ((((x - cameraPositionX) * timeDelta) >> 8) * CAMERA_EASE_FACTOR) >> 8;
            cameraPositionY += ((((y - cameraPositionY) * timeDelta) >> 8) * CAMERA_EASE_FACTOR) >> 8;
        }
    }

    /**
     * Draws one frame: the scoreboard pages, or the map with its parts,
     * layered scenery and the entities sorted by depth.
     */
    private static void renderFrame()
    {
        if(gameState == 5 || gameState == 6)
        {
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, SCREEN_WIDTH, 320);
            screenGraphics.setColor(789);
            screenGraphics.fillRect(8, 8, 224, 319 - fontHeight(0) - 8 - 8);
            screenGraphics.setColor(32894);
            screenGraphics.drawRect(8, 8, 224, 319 - fontHeight(0) - 8 - 8);
            screenGraphics.setColor(51151);
            drawRows(boxTextFont, boxTextX, boxTextY, boxFirstRow);
            drawSoftKeys(28, -1);
            boolean upArrow = false;
            if(boxFirstRow > 0)
            {
                upArrow = true;
            }
            boolean downArrow = false;
            if(boxFirstRow < textScrollMax)
            {
                downArrow = true;
            }
            drawScrollArrows(upArrow, downArrow);
            return;
        }
        if(gamePaused)
        {
            // While paused, nothing after the scene is drawn until drawTableWhilePaused is set.
            paintScene(268435456, 0, 0);
            if(!drawTableWhilePaused)
            {
                return;
            }
        }

        // The play area runs from y 31 to 320, so 31 is added to the vertical offset.
        int camX = SCREEN_CENTER_X - (cameraPositionX >> 8);
        int camY = PLAY_AREA_CENTER_Y - (cameraPositionY >> 8) + 31;
        // Center a small map, otherwise keep the view inside its margins.
        if(SCREEN_WIDTH > tableWidth + 32 + 32)
        {
            // Shift binds looser than minus, so this is (240 - tableWidth) / 2. A 100-pixel map
            // gets camX 70.
            camX = SCREEN_WIDTH - tableWidth - 32 + 32 >> 1;
        } else
        if(camX > 32)
        {
            // Otherwise the map edge may come at most 32 pixels inside the screen on either side.
            camX = 32;
        } else
        if(camX < SCREEN_WIDTH - tableWidth - 32)
        {
            camX = SCREEN_WIDTH - tableWidth - 32;
        }
        // Vertical margins are 24 above (55 - 31) and 40 below. A 150-pixel map is placed at (289
        // - 150 - 64) / 2 + 31 = 68.
        if(PLAY_AREA_HEIGHT > tableHeight + 24 + 40)
        {
            camY = (PLAY_AREA_HEIGHT - tableHeight - 24 - 40 >> 1) + 31;
        } else
        if(camY > 55)
        {
            camY = 55;
        } else
        if(camY < 320 - tableHeight - 40)
        {
            camY = 320 - tableHeight - 40;
        }

        if(SCREEN_WIDTH >= areaWidth || PLAY_AREA_HEIGHT >= areaHeight)
        {
            // Black backdrop when the map does not cover the play area.
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 31, SCREEN_WIDTH, PLAY_AREA_HEIGHT);
        }
        // These are stored before the shake offset, so the tap split in processInput ignores
        // shaking.
        mapOriginScreenX = camX;
        mapOriginScreenY = camY;
        setClipArea(0, 31, SCREEN_WIDTH, PLAY_AREA_HEIGHT);

        if(shakeTimeRemaining > 0)
        {
            // The offset cycles from 0 to 3 pixels with the timer. shakeDirection 0 to 3 picks left,
            // right, up or down, and any other value gives none.
            int off = (shakeTimeRemaining & 7) >> 1;
            camX += (shakeDirection == 0) ? -off : (shakeDirection == 1 ? off : 0);
            camY += (shakeDirection == 2) ? -off : (shakeDirection == 3 ? off : 0);
        }

        paintScene(-1, camX, camY);

        // Map parts of every layer except the one the entities walk on.
        for(int layer = 4; layer >= 0; layer--)
        {
            if(layer != currentArea)
            {
                // partTable holds each layer's first part at [layer] and its part count at
                // [layer + 5]. From index 10 come five shorts per part: frame, x, y, transform,
                // and depth times two. A negative frame hides the part.
                for(int part = partTable[layer]; part < partTable[layer] + partTable[layer + 5]; part++)
                {
                    if(partTable[10 + part * 5] >= 0 && (partStates[part] & 1) == 1)
                    {
                        // 256 * v >> 16 turns the partOffsets offset into v >> 8 pixels.
                        int partX = camX + partTable[10 + part * 5 + 1] + (256 * partOffsets[part << 1] >> 16);
                        int partY = camY + partTable[10 + part * 5 + 2] + (256 * partOffsets[(part << 1) + 1] >> 16);
                        if(partX < SCREEN_WIDTH && partY < 320 && partX + getFrameWidth(partTable[10 + part * 5]) > 0 && partY + getFrameHeight(partTable[10 + part * 5]) > 0)
                        {
                            drawFrame(partTable[10 + part * 5], partX, partY, 20, partTable[10 + part * 5 + 3]);
                        }
                    }
                }
            }
        }

        // Entity layer: parts, scenery and entities interleaved by depth.
        int itemPart = partTable[currentArea];
        for(int depth = 0; depth <= 7; depth++)
        {
            // Parts of the entity layer must be sorted by depth from 0 to 7. This loop only
            // advances while a part's depth equals the current one. A part out of order or deeper
            // than 7 stops the drawing of every later part.
            for(; itemPart < partTable[currentArea] + partTable[currentArea + 5] && depth == partTable[10 + itemPart * 5 + 4] >> 1; itemPart++)
            {
                if(partTable[10 + itemPart * 5] >= 0 && (partStates[itemPart] & 1) == 1)
                {
                    int itemX = camX + partTable[10 + itemPart * 5 + 1] + (256 * partOffsets[itemPart << 1] >> 16);
                    int itemY = camY + partTable[10 + itemPart * 5 + 2] + (256 * partOffsets[(itemPart << 1) + 1] >> 16);
                    if(itemX < SCREEN_WIDTH && itemY < 320 && itemX + getFrameWidth(partTable[10 + itemPart * 5]) > 0 && itemY + getFrameHeight(partTable[10 + itemPart * 5]) > 0)
                    {
                        drawFrame(partTable[10 + itemPart * 5], itemX, itemY, 20, partTable[10 + itemPart * 5 + 3]);
                    }
                }
            }
            paintScene(depth, camX, camY);
            // State 3 draws the map without entities.
            if(gameState != 3)
            {
                for(int i = 0; i < ballsInPlay; i++)
                {
                    if(entityData[i * 6 + 4] != depth)
                    {
                        continue;
                    }

                    // Pick the entity's frame from its current state.
                    int spriteId;
                    if(currentArea == 2)
                    {
                        int frame = -1;
                        if(shipShields > 1)
                        {
                            if(shipTransformTimer < 0)
                            {
                                // The low 8 bits of invulnTimer drive a blink that hides the frame
                                // in the upper half of each 256 cycle. A negative invulnTimer never
                                // hides it.
                                if(textBoxAwaitsConfirm || invulnTimer < 0 || (invulnTimer & 0xff) < 128)
                                {
                                    frame = 150;
                                }
                            } else
                            {
                                // Each frame of this animation lasts 240. Step 0 shows 26 and
                                // steps 1 to 5 show 151 to 155. After that 150 stays and the timer
                                // is set to -1 to end the animation.
                                int step = shipTransformTimer / 240;
                                if(step == 0)
                                {
                                    frame = 26;
                                } else
                                if(step < 6)
                                {
                                    frame = step + 151 - 1;
                                } else
                                {
                                    frame = 150;
                                    shipTransformTimer = -1;
                                }
                            }
                        } else
                        if(shipShields > 0)
                        {
                            frame = 156;
                            if(invulnTimer > 0 && (invulnTimer & 0xff) > 127)
                            {
                                frame = -1;
                            }
                        }
                        spriteId = frame;
                    } else
                    if(gamePhase != 8 && gamePhase != 9 && !infoBoxShown && launchRingTimer < 0)
                    {
                        if((bodyFlags[i] & 1) != 0 && ballTimers[i] > 0 && ballTimers[i] < 600)
                        {
                            // fr runs from 0 to 8 as the timer falls from 599 to 1. This gives
                            // frames 22 to 28, then back to 27 and 26.
                            int fr = 9 * (600 - ballTimers[i]) / 600;
                            spriteId = 22 + ((fr > 6) ? (12 - fr) : fr);
                        } else
                        {
                            // With more than one entity, entity 0 always uses frame 31.
                            spriteId = ballsInPlay > 1 && i == 0 ? 31
                                    : ballControlTimer > 0 ? (ballControlTimer & 0xff) < 128 ? 31 : 26
                                    : powerTimer > 0 ? (powerTimer & 0xff) < 128 ? 29 : 30 : 26;
                        }
                    } else
                    {
                        spriteId = -1;
                    }

                    // Entity positions are 24-bit signed values in 1/256 pixels.
                    if((ballTimers[i] < 600 || (bodyFlags[i] & 1) == 0) && spriteId >= 0)
                    {
                        // Subtracting half the frame size (size << 7 in 1/256 units) centres the
                        // frame on the position. x 25600 with width 20 draws at camX + 90.
                        drawFrame(spriteId, camX + (((entityData[i * 6] << 8) >> 8) - (getFrameWidth(spriteId) << 7) >> 8), camY + (((entityData[i * 6 + 1] << 8) >> 8) - (getFrameHeight(spriteId) << 7) >> 8), 20, 0);
                    }
                }
            }
        }

        // The clip is reset to the full 320-line screen for any later drawing.
        setClipArea(0, 0, SCREEN_WIDTH, 320);
        screenChanged = false;
    }

    private static void selectArea(int area) {
      // currentArea caches the last selected area, so picking the same area again leaves areaOriginX and
      // areaOriginY as they are.
      if(currentArea == area) return;
      // areaOrigins holds two shorts per area, x then y; area 3 reads entries 6 and 7.
      short packedX = areaOrigins[area << 1];
      short packedY = areaOrigins[(area << 1) + 1];
      // sign-extend the low 24 bits of each packed coordinate
      areaOriginX = packedX << 8 >> 8;
      areaOriginY = packedY << 8 >> 8;
      currentArea = area;
   }

    /**
     * Entries are 6 ints apart and only the first five are moved; order is kept, and index must be
     * below ballsInPlay.
     */
    private static void removeBall(int index) {
        // shift the following entries down by one slot
        for(int i = index; i < ballsInPlay - 1; ++i) {
           entityData[i * 6] = entityData[(i + 1) * 6];
           entityData[i * 6 + 1] = entityData[(i + 1) * 6 + 1];
           entityData[i * 6 + 2] = entityData[(i + 1) * 6 + 2];
           entityData[i * 6 + 3] = entityData[(i + 1) * 6 + 3];
           entityData[i * 6 + 4] = entityData[(i + 1) * 6 + 4];
           ballTimers[i] = ballTimers[i + 1];
           bodyFlags[i] = bodyFlags[i + 1];
        }
        --ballsInPlay;
     }

    private static boolean addBall(int x, int y, int vx, int vy, int layer) {
        // At most 10 entries; when full nothing is written and false is returned.
        if(ballsInPlay >= 10) {
           return false;
        } else {
           entityData[ballsInPlay * 6] = x;
           entityData[ballsInPlay * 6 + 1] = y;
           entityData[ballsInPlay * 6 + 2] = vx;
           entityData[ballsInPlay * 6 + 3] = vy;
           entityData[ballsInPlay * 6 + 4] = layer;
           ++ballsInPlay;
           return true;
        }
     }

    private static void markTurnOver() {
      turnOver = true;
   }

    private static void pausePlay(boolean drawTable, int delay) {
        gamePaused = true;
        drawTableWhilePaused = drawTable;
        pauseTimeLeft = delay;
     }

    private static void pausePlayUntilResumed(boolean drawTable) {
      // Integer.MAX_VALUE stands in for the delay when the caller gives none.
      pausePlay(drawTable, Integer.MAX_VALUE);
   }

    private static void saveOrLoadSlot(boolean save) {
        try {
           if(save) {
              restoreState(true);
              writeSlot();
           } else {
              // each slot is 46 bytes after a 4-byte header
              byte[] slotBytes = new byte[46];
              // Slot offset example: currentPlayer 2 copies bytes 96 to 141.
              System.arraycopy(continueRecordBytes, 4 + currentPlayer * 46, slotBytes, 0, 46);
              byteIn = new ByteArrayInputStream(slotBytes);
              dataIn = new DataInputStream(byteIn);
              restoreState(false);
              byteIn = null;
              dataIn = null;
           }
        } catch (Exception e) {
           ;
        }
  
        // Reached even when an exception was swallowed, so the selection is reset and the slot
        // counts as loaded either way.
        lastPushingUnit = -1;
        cameraSnapPending = true;
     }

    private static void writeSlot() {
        try {
           byteBuffer = new ByteArrayOutputStream();
           dataOut = new DataOutputStream(byteBuffer);
           saveState();
           byte[] slotBytes = byteBuffer.toByteArray();
           byteBuffer = null;
           dataOut = null;
           // At most 46 bytes are copied; a shorter slot leaves the old tail bytes in place.
           System.arraycopy(slotBytes, 0, continueRecordBytes, 4 + currentPlayer * 46, slotBytes.length < 46?slotBytes.length:46);
        } catch (Exception e) {
           ;
        }
  
     }

    private static void saveContinueRecord() {
        try {
           // The 4-byte header is refreshed from the progress fields before continueRecordBytes is written
           // out.
           continueRecordBytes[0] = (byte)playerCount;
           continueRecordBytes[1] = (byte)currentPlayer;
           continueRecordBytes[2] = (byte)ballsLeft;
           continueRecordBytes[3] = (byte)extraTurns;
           byteBuffer = new ByteArrayOutputStream();
           dataOut = new DataOutputStream(byteBuffer);
           // Layout is a length int, the raw bytes, then 8 name and score pairs; loadContinueRecord reads
           // them back in this order.
           dataOut.writeInt(continueRecordBytes.length);
  
           for(int i = 0; i < continueRecordBytes.length; ++i) {
              dataOut.writeByte(continueRecordBytes[i]);
           }
  
           for(int i = 0; i < 8; ++i) {
              dataOut.writeUTF(playerNames[i]);
              dataOut.writeInt(playerScores[i]);
           }
  
           writeRecord("flicontinue", byteBuffer.toByteArray());
           byteBuffer = null;
           dataOut = null;
           dataTable[432] = 0;
        } catch (Exception e) {
           ;
        }
  
     }

    private static void loadContinueRecord() {
        try {
           byte[] data = readRecord("flicontinue");
           if(data == null) {
              // Set to 2 when no record exists and to 0 after a successful read or write.
              dataTable[432] = 2;
              return;
           }
  
           byteIn = new ByteArrayInputStream(data);
           dataIn = new DataInputStream(byteIn);
           int length = dataIn.readInt();
  
           // The length comes from the record, so continueRecordBytes must be at least that long.
           for(int i = 0; i < length; ++i) {
              continueRecordBytes[i] = dataIn.readByte();
           }
  
           // Bytes read back are signed, so only values 0 to 127 round-trip unchanged.
           playerCount = continueRecordBytes[0];
           currentPlayer = continueRecordBytes[1];
           ballsLeft = continueRecordBytes[2];
           extraTurns = continueRecordBytes[3];
           // Only playerNames is created here; playerScores must already exist.
           if(playerNames == null) {
              playerNames = new String[8];
           }
  
           for(int i = 0; i < 8; ++i) {
              playerNames[i] = dataIn.readUTF();
              playerScores[i] = dataIn.readInt();
           }
  
           byteIn = null;
           dataIn = null;
           dataTable[432] = 0;
        } catch (Exception e) {
           ;
        }
  
     }

    
    public GameScreen() {
      // false means key events still reach the canvas.
      super(false);
   }

    public GameScreen(MainMidlet owner) {
        super(false);
        midlet = owner;
        instance = this;
        this.setFullScreenMode(true);
        // The thread is created here but not started.
        gameThread = new Thread(this);
     }


}
