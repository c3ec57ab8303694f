import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

/**
 * Canvas that runs the whole game loop on its own thread; nearly all state is static, so only one
 * screen is live at a time and currentInstance is the one that gets repainted.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener
{
    private static int[] crcTable;
    private static int bitBuffer;
    private static int bitCount;
    /**
     * Chunk type names as defined by the PNG format.
     */
    private static byte PLTE[] = "PLTE".getBytes();
    private static byte tRNS[] = "tRNS".getBytes();
    private static byte IEND[] = "IEND".getBytes();
    private static byte IDAT[] = "IDAT".getBytes();
    private static boolean hasAlpha = false;
    private static byte[] buffer = new byte[4096];
    private static byte[] compressedData = new byte[13024];
    private static int compressedLength;
    private static boolean decodeFinished;
    private static int decodedLength;
    private static byte[] decodedData = new byte[13024];
    private static Image bufferedImage[] = new Image[261];
    private static int[] imageResourceIds = new int[261];
    private static int loadedImageCount = 0;
    private static int loadedSoundCount = 0;
    private static int currentTrack = 0;
    private static int loopCount = 1;
    private static int soundPosition;
    private static PlayerListener playerListener = new PlayerEventListener();
    /**
     * Proportional, bold, large face in MIDP Font constants.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int playingSound;
    private static int lastSound = -1;
    private static int drawOriginX;
    private static int drawOriginY;
    private static int drawFlags;
    private static int tickCount;
    private static int frameTime;
    private static int keyStates;
    private static int keysPressed;
    private static int lastKey;
    private static int startTime;
    public static byte appOptions[];
    private static byte[] headerData;
    private static short[] dataTable;
    private static int[] valueTable;
    private static boolean resourcesLoaded;
    private static byte currentMode;
    private static boolean inputLocked;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static boolean pointerTapped;
    private static DataInputStream resourceDataStream;
    private static String[] texts = new String[133];
    private static boolean dragging;
    private static int dragDistance;
    private static int dragStart = 0;
    private static boolean paintPending;
    private static boolean isShown;
    private static Command cancelCommand;
    private static boolean gameStarted;
    private static boolean inGame;
    private static boolean menuVisible;
    private static boolean needRepaint;
    private static boolean screenChanged;
    private static MainMidlet mainMidlet;
    public static Thread gameThread;
    private static GameScreen currentInstance;
    private static boolean leaveMenu;
    private static boolean askSound;
    private static boolean confirmPending;
    private static boolean startupInitialized;
    private static boolean menuInitialized;
    private static int confirmItem;
    private static String confirmText;
    private static int mainMenu[] = new int[9];
    private static int lastSelection;
    private static int selectedIndex;
    private static int itemCount;
    private static int menuType;
    private static int previousMenu;
    private static int scrollTop;
    private static int pendingMenu;
    private static int returnMenu;
    private static int scrollOffset;
    private static int visibleRows;
    private static int activeField;
    private static String[] playerNames;
    private static int selectedEntry;
    private static int editMode;
    private static int listTop;
    private static int listRows;
    private static int entryCount;
    private static int confirmScroll;
    private static int scrollBase;
    private static int recordSlot;
    private static int maxScroll;
    private static int messageFont;
    private static int messageWidth;
    private static int messageHeight;
    private static String messageText;
    private static int[] particleData;
    private static int[] particleState;
    private static int[] particleBuffer;
    private static short[] pathData;
    private static int pathLength;
    private static short[] pathPoints;
    private static int[] trackTable;
    private static short[] laneData;
    private static int[] laneState;
    private static int[] objectX;
    private static int[] objectY;
    private static int[] counters;
    private static int objectCount;
    private static short[] cosTable;
    private static int speedLevel;
    private static int queuedSound;
    private static int[] scoreDigits;
    private static int gameType;
    private static boolean wasPaused;
    private static short[] effectData;
    private static int effectCount;
    private static int currentScore;
    private static int targetIndex;
    private static int fieldWidth;
    private static int fieldHeight;
    private static int cameraX;
    private static int cameraY;
    private static int flagCount;
    private static boolean[] flags;
    private static int[] spawnQueue;
    private static byte[] tileStates;
    private static int[] waveData;
    private static byte[] enemyKinds;
    private static byte[] enemyStates;
    private static int[] spriteData;
    private static byte[] spriteIds;
    private static short[] spriteFrames;
    private static byte[] enemyGroups;
    private static short[] levelData;
    private static int[] enemyData;
    private static byte[] levelParams;
    private static int waveIndex;
    private static int shakeTimeRemaining;
    private static int flashTimeRemaining;
    private static boolean runningDemo;
    private static int activeEnemyCount;
    private static int[] bulletData;
    private static int[] bulletCounts;
    private static int[] shotData;
    private static int[] enemyTimers;
    private static byte[] enemyFlags;
    private static int[] enemySounds;
    private static int playerCount;
    private static int currentPlayer;
    private static int gameState;
    private static int previousState;
    private static int roundsLeft;
    private static boolean roundOver;
    private static boolean exitToMenu;
    private static boolean extraTurn;
    private static int extraTurns;
    private static int playTime;
    private static int difficulty;
    private static int speedFactor;
    private static byte[] mapCells;
    private static int[] playerScores;
    private static boolean gamePaused;
    private static int aOrBDelay;
    private static int sessionStart;
    private static boolean continueGame;

    public final void run() {
        resourcesLoaded = false;
        recordSlot = -1;
        isShown = true;
        try {
            chooseResource("i", 0L);
            // The header is read in this fixed order: 51 bytes, then 574 shorts, then 157 ints. An
            // IOException part way through leaves the rest of the tables unread.
            headerData = new byte[51];
            readStream(0, 51, headerData);
            dataTable = new short[574];
            for (int i = 0; i < 574; i++) {
                dataTable[i] = resourceDataStream.readShort();
            }
            valueTable = new int[157];
            for (int i = 0; i < 157; i++) {
                valueTable[i] = resourceDataStream.readInt();
            }
            closeResource();
        } catch (IOException localIOException) {}
        if (!resourcesLoaded) {
            startTime = (int) System.currentTimeMillis();
            tickCount = 0;
            keyStates = 0;
            keysPressed = 0;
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

            // The saved volume is kept in currentMode and zeroed here. It is only put back when
            // menu item 9 runs.
            currentMode = appOptions[2];
            appOptions[2] = 0;
            askSound = true;
            pendingMenu = -1;
            startupInitialized = false;
            menuInitialized = false;
            previousMenu = -1;
            returnMenu = -1;
            activeField = -1;
            confirmPending = false;
            entryCount = 1;
            fieldWidth = 384;
            fieldHeight = 345;
            cameraX = 128;
            cameraY = 115;
            difficulty = 0;
            sessionStart = -1;
            targetIndex = -1;
            speedFactor = 256;
            waveIndex = 0;
            flashTimeRemaining = -1;
            shakeTimeRemaining = -1;
            runningDemo = false;
            speedLevel = 1;

            // Cosine table in 1/32768 units, built with cos(n + 1) = 2 cos(1) cos(n) - cos(n - 1)
            cosTable = new short[360];
            // Seeds are cos 0° and cos 1° scaled by 2^30; the multiplier is 2·cos 1° in the same
            // scale. Every product stays under 2^61, so it fits in a long.
            long prev = 1073741824L;
            long cur = 1073578287L;
            cosTable[0] = 32767;
            cosTable[1] = 32763;
            for (int i = 2; i < 90; i++) {
                long next = (cur * 2147156574L >> 30) - prev;
                // Shifting by 15 converts 2^30 units to 1/32768 units; for example, index 60 comes
                // out near 16383.
                cosTable[i] = (short) (next >> 15);
                prev = cur;
                cur = next;
            }
            cosTable[90] = 0;
            // Fills 91..179 with cos(90+i) = -cos(90-i).
            for (int i = 89; i > 0; i--) {
                cosTable[i + 90] = (short) -cosTable[90 - i];
            }
            cosTable[180] = -32768;
            // Fills 181..359 with cos(180+i) = cos(180-i), so indices cover 0..359 degrees.
            for (int i = 179; i > 0; i--) {
                cosTable[i + 180] = cosTable[180 - i];
            }
            initTables();
            for (int i = 0; i < 7; i++) {
                counters[i] = 0;
            }

            loadSprite(0);
            loadSprite(2);
            byte[] data = readArray(0, 3229, 18272, (byte[]) null);
            loadMap(data);
            spriteIds = readArray(0, 548, 19, (byte[]) null);
            spriteFrames = readShortArray(0, 567, 20, (short[]) null);
            enemyGroups = readArray(0, 62, 14, (byte[]) null);
            levelData = readShortArray(0, 699, 2530, (short[]) null);
            enemyData = readIntArray(0, 76, 472, (int[]) null);
            spriteData = readIntArray(0, 587, 112, (int[]) null);
            levelParams = readArray(0, 21501, 16, (byte[]) null);
            playerScores = new int[8];
            mapCells = new byte[372];
            enemyTimers = new int[10];
            enemyFlags = new byte[10];
            enemySounds = new int[10];
            shotData = new int[96];
            bulletData = new int[60];
            bulletCounts = new int[2];
            spawnQueue = new int[64];
            // Sprites named from index 10 of spriteIds onward are loaded here as well.
            for (int i = 10; i < spriteIds.length; i++) {
                loadSprite(spriteIds[i]);
            }
            flags = new boolean[flagCount];
            enemyStates = new byte[12];
            tileStates = new byte[251];
            enemyKinds = new byte[12];
            // enemyGroups[0] and enemyGroups[1] count the kind-0 and kind-1 ids, which follow from
            // index 2 in that order.
            for (int i = 2; i < 2 + enemyGroups[0]; i++) {
                enemyKinds[enemyGroups[i]] = 0;
            }
            for (int i = 2 + enemyGroups[0]; i < 2 + enemyGroups[0] + enemyGroups[1]; i++) {
                enemyKinds[enemyGroups[i]] = 1;
            }
            // Start positions to 24.8 fixed point, centred in their cell
            for (int i = 0; i < 12; i++) {
                // Each enemy record is 9 ints starting at index 10. For example, cell 3 becomes
                // 3<<8 + 0x80 = 896.
                enemyData[10 + i * 9] = (enemyData[10 + i * 9] << 8) + 0x80;
                enemyData[10 + i * 9 + 1] = (enemyData[10 + i * 9 + 1] << 8) + 0x80;
            }
            waveData = readIntArray(0, 25769, 720, (int[]) null);
            if (appOptions[4] > 0) {
                dataTable[520] = 0;
            }
            loadSoundData(1);
            trackTable = new int[90];
            pathData = readShortArray(0, 26645, 156, (short[]) null);
            pathPoints = new short[20];
            pathLength = 400;
            laneState = new int[192];
            laneData = readShortArray(0, 26489, 156, (short[]) null);
            objectX = new int[64];
            objectY = new int[64];
            objectCount = 0;
            loadStrings(3);
            scoreDigits = new int[5];
            effectCount = 0;
            particleData = new int[192];
            particleState = new int[24];
            particleBuffer = new int[384];
            effectData = readShortArray(0, 26801, 112, (short[]) null);
            loadStrings(0);
            resourcesLoaded = true;
        }

        gameStarted = false;
        inGame = false;
        menuVisible = false;
        needRepaint = false;
        screenChanged = true;
        inputLocked = false;
        showMenu();
        resetTimer();

        while (gameThread != null) {
            updateTime();
            processInput();
            if (gameThread == null) {
                return;
            }
            if (inGame) {
                int delta;
                // Frame time is clamped to 1..100 ms, so a long stall cannot advance the game by
                // more than 100 ms at once.
                if ((delta = frameTime) < 1) {
                    delta = 1;
                }
                if (delta > 100) {
                    delta = 100;
                }
                // speedFactor is in 1/256 units: 256 is normal speed and 384 runs 1.5× faster. For
                // example, 40 ms at 384 gives 60.
                int timeDelta = delta * speedFactor >> 8;
                playTime += timeDelta;
                if (gameState == 2) {
                    determineEnemySpawns(timeDelta);
                    if (!gamePaused) {
                        for (int i = 0; i < activeEnemyCount; i++) {
                            // Timers above 400 only count down. The sound plays on the single
                            // frame the timer crosses to 400 or below, because the next frame
                            // takes the other branch.
                            if (enemyTimers[i] > 400) {
                                // With flag 0x02 the timer uses the raw frameTime, which is
                                // neither clamped nor speed-scaled.
                                if ((enemyFlags[i] & 0x02) != 0) {
                                    enemyTimers[i] -= frameTime;
                                } else {
                                    enemyTimers[i] -= timeDelta;
                                }

                                if (enemyTimers[i] <= 400 && enemySounds[i] >= 0) {
                                    playSound(enemySounds[i], 128, 1);
                                }
                            } else {
                                if (enemyTimers[i] >= 0) {
                                    if ((enemyFlags[i] & 0x02) != 0) {
                                        enemyTimers[i] -= frameTime;
                                    } else {
                                        enemyTimers[i] -= timeDelta;
                                    }
                                }
                                int countBefore = activeEnemyCount;
                                jumpLogic(i, timeDelta);
                                // When jumpLogic lowers activeEnemyCount, index i is processed
                                // again; the loop bound is read afresh on each pass.
                                if (activeEnemyCount < countBefore) {
                                    i--;
                                }
                            }
                        }

                        processReloadingBullets(timeDelta);

                        for (int i = 0; i < 12; i++) {
                            if (enemyStates[i] == 2) {
                                enemyShootAt(i);
                            }
                        }
                    } else if ((aOrBDelay -= timeDelta) <= 0) {
                        gamePaused = false;
                    }

                    if (roundOver) {
                        roundOver = false;
                        if (!runningDemo) {
                            saveEngineCoordinates();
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
                                roundsLeft--;
                            }
                            extraTurns = 0;
                            boolean stillFirst = false;
                            // roundsLeft starts at 3 in item 17, so this is true only while the
                            // first round is still going.
                            if (roundsLeft == 3) {
                                stillFirst = true;
                            }
                            firstRound = stillFirst;
                            extraTurn = false;
                        } else {
                            firstRound = false;
                            extraTurn = true;
                        }

                        // After the last round every player's score is recorded, the saved
                        // continue game is removed, and play goes to state 5.
                        if (roundsLeft <= 0) {
                            for (int i = 0; i < playerCount; i++) {
                                recordOtherStuff(difficulty, playerNames[i], playerScores[i], 0, 0, null);
                            }
                            deleteStore("flicontinue");
                            dataTable[432] = 2;
                            dataTable[432] = 2;
                            gameState = 5;
                            initMainLevel();
                        } else {
                            resetRound();
                            saveCurrentGame(firstRound);
                            submitHighScore();
                            currentScore = playerScores[currentPlayer];
                            initScoreboard();
                        }
                    }

                    updateParticles(timeDelta);
                    if (shakeTimeRemaining >= 0) {
                        // The +1 makes both countdowns drop by at least 1 per frame. For example,
                        // timeDelta 40 takes 2 off the shake and 3 off the flash. Once a value is
                        // below 0 it stays put.
                        shakeTimeRemaining -= (timeDelta >> 5) + 1;
                    }
                    if (flashTimeRemaining >= 0) {
                        flashTimeRemaining -= (timeDelta >> 4) + 1;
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
                // While the sound prompt is up, enemy data is set up once and any queued sound
                // replaces the current one.
                if (askSound) {
                    if (!confirmPending) {
                        if (!startupInitialized) {
                            initEnemyData();
                            startupInitialized = true;
                        }
                        if (queuedSound >= 0) {
                            stopSound();
                            playSound(queuedSound, 128, 1);
                            queuedSound = -1;
                        }
                    }
                    needRepaint = true;
                    stayInMenu = 1;
                } else if (!leaveMenu) {
                    if (pointerTapped) {
                        handlePointerTap();
                    }
                    updateScrollPosition();
                    // Moves the window so that scrollTop <= selectedIndex < scrollTop +
                    // visibleRows.
                    while (scrollTop > selectedIndex) {
                        scrollTop--;
                    }
                    while ((scrollTop + visibleRows) <= selectedIndex) {
                        scrollTop++;
                    }
                    updateMenu();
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
                        releaseSprite(1);
                        prepareLevel(2);
                        confirmText = null;
                        resetKeys();
                        gameStarted = true;
                        startRound();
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
                currentInstance.requestRepaint();
                // Wait until the frame has been painted while the canvas is shown
                do {
                    paintPending = false;
                    try {
                        Thread.yield();
                    } catch (Exception localException2) {
                    }
                } while (!isShown || paintPending);
                needRepaint = false;
                continue;
            }
            if (gameThread == null) {
                return;
            }
            try {
                Thread.yield();
            } catch (Exception localException1) {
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
        mainMidlet.destroyApp(false);
    }

    private static void restartGame() {
        int flag = 1;
        stopSound();
        inGame = false;
        screenChanged = true;
        showMenu();
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == cancelCommand) {
            // notifyAll must be called while holding the monitor of cancelCommand; it wakes any
            // thread waiting on it.
            synchronized (cancelCommand) {
                cancelCommand.notifyAll();
            }
        }
    }

    /**
     * Sound prompt first. Once a game has started, return to the in-game page: returnMenu if set,
     * else page 2. Otherwise show the main menu.
     */
    private static void showMenu() {
        if (askSound) {
            loadSprite(0);
            loadStrings(1);
            loadSoundData(0);
            appOptions[0] = 0;
            activateMenuItem(9);
            return;
        }
        leaveMenu = false;
        lastSelection = -1;
        if (gameStarted) {
            if (returnMenu != -1) {
                pushPage(returnMenu);
                returnMenu = -1;
            } else {
                pushPage(2);
            }

            stopSound();
            return;
        }

        loadSprite(1);
        loadStrings(2);
        if (!menuInitialized) {
            try {
                String appProperty;
                // With the property missing or empty, or if the lookup throws, dataTable[496] is
                // set to 2.
                if ((appProperty = mainMidlet.getAppProperty("X-Mrg-GMG-URL")) == null || appProperty.equals("")) {
                    dataTable[496] = 2;
                }
            } catch (Exception localException) {
                dataTable[496] = 2;
            }

            int len = 3;
            int spotToInsert = 16;
            int start = 0;
            // Insert item 16 into the main menu list at a random position
            int offset = randomInt(0, 3);
            short listBase = dataTable[406];
            short listLimit = dataTable[287 + (listBase + 4 + offset)];
            int newItem = 16;
            int index = randomInt(0, listLimit);
            int item = newItem;
            short base = dataTable[0 + 406];
            // The list length sits at base+2 and entries start at base+3. Entries from index
            // onward shift up one slot and the one at position count-1 is overwritten; the length
            // is left unchanged.
            for (int j = dataTable[287 + (base + 2)] - 1; j > index; j--) {
                dataTable[287 + (base + j + 3)] = dataTable[287 + (base + j + 2)];
            }
            dataTable[287 + (base + index + 3)] = (short) item;

            if (!menuInitialized) {
                releaseSprite(0);
                sessionStart = tickCount;
                startSession();
                menuInitialized = true;
            }
        }

        pushPage(0);
        if (pendingMenu != -1) {
            pushPage(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean handlePointerTap() {
        int x = pointerX;
        int y = pointerY;
        // Taps count only inside the view area: x 0..239, y from 86 down to 20 px plus one line
        // above 319.
        if (x >= 0 && x < 240 && y >= 86 && y < 319 - getFontHeight(0) - 20) {
            if (menuType == 3 && editMode != 2) {
                if (y >= 86 && y < 86 + listRows * getFontHeight(0)) {
                    int idx;
                    if ((idx = (y - 86) / getFontHeight(0) + listTop) >= entryCount) {
                        return false;
                    }
                    selectedEntry = idx;
                    return true;
                }
                return false;
            }
            int lineHeight = getFontHeight(0);
            int contentHeightPx;
            // A short list is drawn centred in the view area
            if ((contentHeightPx = itemCount * lineHeight) < 319 - getFontHeight(0) - 20 - 86) {
                y -= (319 - getFontHeight(0) - 20 - 86 >> 1) - (contentHeightPx >> 1);
            }
            int index;
            if ((index = (y - 86) / lineHeight + scrollTop) >= scrollTop && index < visibleRows + scrollTop && index < itemCount && y - 86 > 0
                    && dataTable[430 + ((mainMenu[index] << 2) + 2)] == 0) {
                selectedIndex = index;
                // Menu items are 4 shorts at 430+4·index: type, option, third field, text id. Type
                // 5 is a slider.
                if (dataTable[430 + (mainMenu[index] << 2)] == 5 && mainMenu[index] == 8) {
                    // Tapping the volume row sets the level from the slider position
                    if (isAnyKeyDown(57)) {
                        int len;
                        // posValue is where the 60 px bar starts, with label plus bar centred on
                        // 120.
                        int posValue = 120 - ((len = textWidth(0, texts[dataTable[430 + ((mainMenu[index] << 2) + 3)]] + " : ")) + 60 >> 1) + len;

                        byte oldValue;
                        int newValue = oldValue = appOptions[2];
                        if (pointerX >= posValue - len && pointerX < posValue) {
                            newValue = 0;
                        } else if (pointerX >= posValue && pointerX < posValue + 60) {
                            int step;
                            // The bar maps to steps 1..8, stored as 8..64. For example, 30 px in
                            // gives (240/60)+1 = 5, so 40. A tap on the label sets 0.
                            newValue = (step = (pointerX - posValue << 3) / 60 + 1) << 3;
                        }
                        if (newValue != oldValue) {
                            appOptions[2] = (byte) newValue;
                            adjustVolume(0, 0);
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
        if (!dragging) {
            // With no drag in progress, the drag start follows the current offset.
            scrollBase = scrollOffset;
            return;
        }

        // Only type-1 menus scroll by drag, in whole rows counted from scrollBase. Clamping to
        // 0..maxScroll also moves the base, so dragging back responds at once.
        if (menuType == 1) {
            int newOffset = dragDistance / getFontHeight(0);
            if ((scrollOffset = scrollBase + newOffset) < 0) {
                scrollOffset = 0;
                scrollBase = 0;
            }

            if (scrollOffset > maxScroll) {
                scrollOffset = maxScroll;
                scrollBase = maxScroll;
            }
        }
    }

    // Items flagged for confirmation ask first; returns true once the action may run
    private static boolean activateMenuItem(int index) {
        short flag = dataTable[430 + ((index << 2) + 1)];
        if (!confirmPending && flag == 1) {
            confirmPending = true;
            confirmItem = index;
            confirmText = replacePlaceholder(texts[4], texts[dataTable[430 + ((index << 2) + 3)]], 1);
            wrapText(0, confirmText, 210, 319 - getFontHeight(0) - 20 - 86, false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    private static void runMenuAction(int index, int key) {
        short itemType = dataTable[430 + (index << 2)];
        short option = dataTable[430 + ((index << 2) + 1)];

        if (key == 1 && index == 16) {
            showExtraScreen();
        }

        if (itemType == 1 && key == 1) {
            // Type 1 opens the page given by option.
            pushPage(option);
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
            if (key == 1) adjustVolume(option, 100);
            if (key == 2) adjustVolume(option, 1);
            if (key == 3) adjustVolume(option, -1);
            if (option == 0 && appOptions[option] == 0) stopSound();
            saveOptions();
        }

        boolean flag;

        if (itemType == 2 && key == 1) {
            flag = activateMenuItem(index);
            if (flag) {
                switch (index) {
                    case 11: leaveMenu = true; break;
                    case 5: destroyMidlet(); break;
                    case 13: popPage(); break;
                    case 14:
                        // The stored item runs while confirmPending is still true, so its own
                        // activateMenuItem returns true instead of asking again.
                        runMenuAction(confirmItem, 1);
                        confirmPending = false;
                        break;
                    case 15: confirmPending = false; break;
                    case 7:
                        // initScores may change recordSlot, so it is saved and put back.
                        int value = recordSlot;
                        for (int i = 0; i < 2; i++) {
                            initScores(i);
                        }
                        recordSlot = value;
                        break;
                    case 9:
                        // Restores the volume saved at startup, with 64 when it was 0, and turns
                        // sound on.
                        appOptions[2] = currentMode;
                        if (appOptions[2] == 0) appOptions[2] = 64;
                        appOptions[0] = 1;
                        setVolume(appOptions[2]);
                        break;
                }
            }
        }

        if (itemType == 3 && key == 1) {
            flag = activateMenuItem(index);
            if (flag) {
                switch (index) {
                    case 12: leaveMenu = true; exitToMenu = true; break;
                    case 11:
                        // Leaving for the game from state 2 marks the game as paused. For gameType
                        // 0 the state also moves to 4.
                        if (gameState == 2) {
                            previousState = gameState;
                            wasPaused = true;
                            if (gameType == 0) {
                                gameState = 4;
                            }
                        }
                        leaveMenu = true;
                        break;
                    case 0: continueGame = true; currentScore = playerScores[currentPlayer]; leaveMenu = true; break;
                    // New game: playerCount comes from entryCount, play starts at player 0 with 3
                    // rounds, and all 8 scores are cleared.
                    case 17: continueGame = false; playerCount = entryCount; currentPlayer = 0; roundsLeft = 3; extraTurns = 0; for (int i = 0; i < 8; i++) { playerScores[i] = 0; } leaveMenu = true; break;
                    case 21:
                        // Difficulty 0 runs at normal speed and difficulty 1 at 1.5×; both then
                        // start a new game through item 17.
                        difficulty = 0;
                        speedFactor = 256;
                        runMenuAction(17, 1);
                        break;
                    case 22:
                        difficulty = 1;
                        speedFactor = 384;
                        runMenuAction(17, 1);
                        break;
                }
            }
        }
    }
}
