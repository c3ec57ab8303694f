import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] rgbData;
    private static int dataLength;
    private static int dataOffset;
    private static byte[] trnsChunkTag = "tRNS".getBytes();
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] imageBuffer = new byte[13024];
    private static boolean imagesReady;
    private static int bufferLength;
    private static byte[] imageBuffer2 = new byte[13024];
    private static Image[] images = new Image[261];
    private static int loadIndex = 0;
    private static int loadStage = 0;
    private static int loadCounter = 0;
    private static boolean[] resourceFlags;
    private static int resourceCount;
    private static byte[][] resourceData;
    private static boolean resourcesReady = false;
    /**
     * 64, 1 and 16 are FACE_PROPORTIONAL, STYLE_BOLD and SIZE_LARGE.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int currentWidth = -1;
    private static int currentHeight = -1;
    private static int drawX;
    private static int drawY;
    private static int infoScrollOffset;
    private static boolean infoScrollNeeded;
    private static int textScrollOffset;
    private static boolean scrolling;
    private static int frameCounter;
    private static short[] frameSubTable;
    private static boolean busyHint;
    private static int busyRepaintCount;
    private static int editX;
    private static int cameraEdgeY;
    private static boolean loadAcknowledged;
    private static String[] strings = new String[133];
    private static boolean loadRequested = false;
    /**
     * keyBuffer and pressedFlags form a parallel queue of up to 20 events; keyHeld is indexed by
     * key indices below 75.
     */
    private static int[] keyBuffer = new int[20];
    private static boolean[] keyHeld = new boolean[75];
    private static boolean[] pressedFlags = new boolean[20];
    private static int keyCount = 0;
    private static Graphics graphics2;
    private static boolean fullRepaintRequested = false;
    private static boolean midletPaused;
    private static boolean playSound = false;
    private static Command exitCommand;
    private static ByteArrayOutputStream chooseFileOutput;
    private static DataOutputStream chooseFileDataOutput;
    private static boolean disableQuit;
    private static boolean gameOver2;
    private static boolean showBusyScreen;
    private static boolean inLoading;
    private static boolean dirtyFlag2;
    private static GameMidlet midlet;
    private static GameScreen instance;
    private static boolean inputLocked;
    private static boolean useSoftKeys;
    private static boolean singleKey;
    private static boolean useSubMenuTimer;
    private static int[] choices = new int[5];
    private static int[] menuActions = new int[9];
    private static int bonusCount;
    private static int selectedPlan;
    private static int boardingPlans;
    private static int menuState;
    private static int lineOffset;
    private static String[] chooseFileCustomNames;
    private static int chooseFileSelected;
    private static int chooseFileMode;
    private static int chooseFileNames;
    private static int filesTotal;
    private static int currentFrameHash;
    private static int numberOfFrames;
    private static int scrollEndLine;
    private static int pageOffset;
    private static int menuTimer;
    private static boolean subMenuTimer;
    private static int exitIndex;

    /**
     * Handles the queued key presses and releases.
     */
    private static void processKeys() {
        // loadRequested is consumed here, so loadAcknowledged stays true for exactly one pass
        // after each request.
        if (loadRequested) {
            loadRequested = false;
            loadAcknowledged = true;
        } else {
            loadAcknowledged = false;
        }

        // Entries are handled in queue order. A release is acted on only while the key is still
        // marked held, so a release without a matching press is ignored.
        for (int k = 0; k < keyCount; k++) {
            int idx = keyBuffer[k];
            if (pressedFlags[k]) { // key pressed
                keyHeld[idx] = true;
                if (!gameOver2) {
                    int ikey = idx;
                    if (!inputLocked) {
                        if (singleKey) {
                            if (codeMatches(ikey, 262172)) {
                                dispatchKey(14, 1);
                            }
                            if (codeMatches(ikey, 262176)) {
                                dispatchKey(15, 1);
                            }
                            if (codeMatches(ikey, 131096)) {
                                // The frame index is kept within 0..numberOfFrames - 1 by the
                                // clamps on both directions.
                                if ((currentFrameHash = currentFrameHash + -1) < 0) {
                                    currentFrameHash = 0;
                                }
                            }
                            if (codeMatches(ikey, 131098)) {
                                if ((currentFrameHash = currentFrameHash + 1) >= numberOfFrames - 1) {
                                    currentFrameHash = numberOfFrames - 1;
                                }
                            }
                        } else {
                            if (useSoftKeys) {
                                if (useSubMenuTimer) {
                                    boolean stayInIntro;
                                    // Confirm works in steps. With subMenuTimer set, it restarts
                                    // sound 5 and resets the timer. Before the timer reaches
                                    // 23000, it only jumps the timer there. Only when the timer is
                                    // already at 23000 or more does a confirm leave the intro.
                                    if (codeMatches(ikey, 262172) || codeMatches(ikey, 57)) {
                                        if (subMenuTimer) {
                                            stopSound();
                                            startSound(5, 128, 1);
                                            exitIndex = 5;
                                            menuTimer = 0;
                                            subMenuTimer = false;
                                            stayInIntro = true;
                                        } else if (menuTimer >= 23000) {
                                            stayInIntro = false;
                                        } else {
                                            // skip ahead to the end of the timer
                                            menuTimer = 23000;
                                            stayInIntro = true;
                                        }
                                    } else {
                                        stayInIntro = true;
                                    }
                                    if (!stayInIntro) {
                                        // Intro resources are released before initMenu, and input
                                        // is reset after the menu is built.
                                        useSoftKeys = false;
                                        unloadSprite(0);
                                        clearStrings(1);
                                        releaseSoundData(0);
                                        initMenu();
                                        resetInput();
                                    }
                                }
                            } else {
                                switch (menuState) {
                                case 0: { // menu plan selection
                                    int bank1data = 0;
                                    if (codeMatches(ikey, 131096)) {
                                        bank1data = -1;
                                    }
                                    if (codeMatches(ikey, 131098)) {
                                        bank1data = 1;
                                    }
                                    // step until an entry whose flag is zero is reached
                                    while (bank1data != 0) {
                                        infoScrollNeeded = true;
                                        textScrollOffset = infoScrollOffset;
                                        selectedPlan = selectedPlan + bank1data;
                                        if (selectedPlan < 0) {
                                            selectedPlan = boardingPlans - 1;
                                        }
                                        if (selectedPlan >= boardingPlans) {
                                            selectedPlan = 0;
                                        }
                                        // Each action owns four table entries starting at 430, and
                                        // the third is read as a skip flag; action 3, for example,
                                        // reads frameSubTable[444]. The step repeats, wrapping at
                                        // both ends, until a flag of 0 is found, so at least one
                                        // plan must have a zero flag or this loop never ends.
                                        int j = frameSubTable[(((menuActions[selectedPlan]) << 2) + 2) + 430];
                                        if (j == 0) {
                                            bank1data = 0;
                                        }
                                    }
                                    int action = menuActions[selectedPlan];
                                    if (!codeMatches(ikey, 262172)
                                            && !codeMatches(ikey, 131117)
                                            && !codeMatches(ikey, 131119)) {
                                        // Leaving the switch with break still runs the shared
                                        // back-key check after it.
                                        break;
                                    }
                                    // r is 1 for code 262172, 2 for 131117 and 3 for 131119;
                                    // 262172 wins when a key matches more than one list.
                                    int r = 1;
                                    if (!codeMatches(ikey, 262172)) {
                                        if (codeMatches(ikey, 131117)) {
                                            r = 2;
                                        } else if (codeMatches(ikey, 131119)) {
                                            r = 3;
                                        }
                                    }
                                    dispatchKey(action, r);
                                    break;
                                }
                                case 1: {
                                    boolean myswitch = false;
                                    int mychoicestate = choices[bonusCount];
                                    // Choice state 6 is a paged view: down and up scroll only
                                    // while pageOffset is inside 0..scrollEndLine, and the case
                                    // ends with continue, skipping the shared back-key check. Any
                                    // other state moves lineOffset and clamps it to
                                    // 0..scrollEndLine.
                                    if (mychoicestate == 6) {
                                        myswitch = true;
                                        int state5 = choices[bonusCount];
                                        if (codeMatches(ikey, 131098)) {
                                            if (pageOffset < scrollEndLine) {
                                                scrollLines(2);
                                            }
                                        } else if (codeMatches(ikey, 131096)) {
                                            if (pageOffset > 0) {
                                                scrollLines(4);
                                            }
                                        } else if (codeMatches(ikey, 262176)) {
                                            popPage();
                                        } else if (codeMatches(ikey, 262172)) {
                                            if (state5 == 6) {
                                                checkAppUrl();
                                            } else {
                                                destroyMidlet();
                                            }
                                        }
                                    }
                                    if (!myswitch) {
                                        if (codeMatches(ikey, 131098)) {
                                            lineOffset++;
                                        }
                                        if (codeMatches(ikey, 131096)) {
                                            lineOffset--;
                                        }
                                        if (lineOffset > scrollEndLine) {
                                            lineOffset = scrollEndLine;
                                        }
                                        if (lineOffset < 0) {
                                            lineOffset = 0;
                                        }
                                        break;
                                    }
                                    continue;
                                }
                                // Rows run from -2 (the row that saves) through -1 (the name
                                // count) to 0..chooseFileNames - 1 (the names), and up and down
                                // wrap across that whole range. Every path ends in continue, so
                                // the shared back-key check after the switch is never reached
                                // here, and nothing happens unless chooseFileMode is 1.
                                case 3: // choose file screen
                                    if (chooseFileMode == 1) {
                                        if (codeMatches(ikey, 262176)) {
                                            dispatchKey(13, 1);
                                            continue;
                                        }
                                        if (codeMatches(ikey, 131096)) {
                                            if (--chooseFileSelected < -2) {
                                                chooseFileSelected = chooseFileNames - 1;
                                            }
                                            infoScrollNeeded = true;
                                            continue;
                                        }
                                        if (codeMatches(ikey, 131098)) {
                                            if (++chooseFileSelected == chooseFileNames) {
                                                chooseFileSelected = -2;
                                            }
                                            infoScrollNeeded = true;
                                            continue;
                                        }
                                        if (chooseFileSelected == -1) {
                                            if (codeMatches(ikey, 131119)) {
                                                // The count cycles within 1..filesTotal: 131119
                                                // lowers it, and 131117 or confirm raises it.
                                                if (--chooseFileNames == 0) {
                                                    chooseFileNames = filesTotal;
                                                }
                                                infoScrollNeeded = true;
                                                continue;
                                            }
                                            if (!codeMatches(ikey, 131117)) {
                                                if (!codeMatches(ikey, 262172)) {
                                                    continue;
                                                }
                                            }
                                            if (++chooseFileNames > filesTotal) {
                                                chooseFileNames = 1;
                                            }
                                            infoScrollNeeded = true;
                                            continue;
                                        }
                                        if (codeMatches(ikey, 262172)) {
                                            if (chooseFileSelected == -2) {
                                                try {
                                                    // The record holds one byte with the count, then one
                                                    // UTF string per name. An empty name is stored as
                                                    // strings[32] plus its 1-based number, so the third
                                                    // becomes strings[32] followed by "3". Any exception
                                                    // is swallowed, and dispatchKey still runs.
                                                    chooseFileOutput = new ByteArrayOutputStream();
                                                    chooseFileDataOutput = new DataOutputStream(chooseFileOutput);
                                                    chooseFileDataOutput.writeByte(chooseFileNames);
                                                    for (int i = 0; i < chooseFileNames; i++) {
                                                        String s = chooseFileCustomNames[i];
                                                        if (s.equals("")) {
                                                            s = new StringBuffer()
                                                                    .append(strings[32]).append(i + 1)
                                                                    .toString();
                                                        }
                                                        chooseFileDataOutput.writeUTF(s);
                                                    }
                                                    byte customsavedata[] = chooseFileOutput.toByteArray();
                                                    chooseFileOutput = null;
                                                    chooseFileDataOutput = null;
                                                    writeRecord("mrgdefnames", customsavedata);
                                                } catch (Exception e) {
                                                }
                                                dispatchKey(menuActions[0], 1);
                                                continue;
                                            }
                                            // A name that still starts with the default prefix
                                            // strings[32] is cleared so the prompt opens empty.
                                            // The prompt keeps at most 8 characters.
                                            if (chooseFileSelected >= 0) {
                                                // change name
                                                if (chooseFileCustomNames[chooseFileSelected].startsWith(
                                                        strings[32])) {
                                                    chooseFileCustomNames[chooseFileSelected] = "";
                                                }
                                                chooseFileCustomNames[chooseFileSelected] = promptText(
                                                        strings[45], chooseFileCustomNames[chooseFileSelected],
                                                        strings[73], 8);
                                            }
                                        }
                                    }
                                    continue;
                                default:
                                    break;
                                }
                                // With bonusCount 0, back dispatches 11 when disableQuit is set
                                // and 5 otherwise; any other bonusCount dispatches 13.
                                if (codeMatches(ikey, 262176)) {
                                    if (bonusCount == 0) {
                                        if (disableQuit) {
                                            dispatchKey(11, 1);
                                        } else {
                                            dispatchKey(5, 1);
                                        }
                                    } else {
                                        dispatchKey(13, 1);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    handleGameOverKey(idx);
                }
            } else if (keyHeld[idx]) { // key released
                keyHeld[idx] = false;
                if (!gameOver2) {
                    int ikey5 = idx;
                    // A release of key 57 is handled as a tap. Near the bottom edge, when
                    // cameraEdgeY is above 319 minus a font height, the x position against 120
                    // plus or minus a font height picks key 62 or 63, and the tap areas are
                    // checked afterwards unless menuState is 2. Elsewhere only the first matching
                    // tap area fires.
                    if (codeMatches(ikey5, 57)) {
                        if (cameraEdgeY > 319 - getFontHeight(0) && (!pointerPressed() || singleKey)) {
                            if (editX < 120 - getFontHeight(0)) {
                                instance.keyPressed(62);
                            } else if (editX > 120 + getFontHeight(0)) {
                                instance.keyPressed(63);
                            }
                            if (menuState != 2) {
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
                        } else if (!singleKey && (menuState == 0 || menuState == 3) && pointerPressed()) {
                            // frameSubTable[28] is the first entry of the list checked for code
                            // 262172. The continue skips the menuState 4 check below.
                            instance.keyPressed(frameSubTable[28] - 10);
                            continue;
                        }
                        if (menuState == 4) {
                            instance.keyPressed(frameSubTable[28] - 10);
                        }
                    }
                } else {
                    handleDragInput(idx);
                }
            }
        }
        keyCount = 0;
    }

    // A code of 65536 or more packs a count in its high half and an offset
    // into frameSubTable in its low half; the listed key indices are checked.
    private static boolean isAnyKeyDown(int i) {
        // A code of 65536 or more is a count shifted left 16 plus a table offset. For example,
        // 262172 is 4 << 16 plus 28, so the four indices frameSubTable[28] to [31] are checked,
        // and 131096 is 2 << 16 plus 24, so the two indices from [24] are checked. Table entries
        // of 75 or more are skipped because keyHeld has 75 slots.
        if (i >= 65536) {
            for (int k = 0; k < (i >> 16); k++) {
                int kt = (int) (frameSubTable[(i & 65535) + k]);
                if (kt < 75) {
                    if (keyHeld[kt]) {
                        return true;
                    }
                }
            }
            return false;
        } else if (i < 75) {
            return keyHeld[i];
        }
        return false;
    }

    // Same encoding as isAnyKeyDown: either a single key or a packed list of keys.
    private static boolean codeMatches(int ikey, int i) {
        // A code below 65536 matches only that exact key index. A packed code matches any of its
        // listed entries, so one key can satisfy several codes.
        if (!(i >= 65536)) {
            boolean sw = false;
            if (ikey == i) {
                sw = true;
            }
            return sw;
        }
        for (int k = 0; k < i >> 16; k++) {
            if (frameSubTable[(i & 65535) + k] == ikey) {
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
        // midletPaused is cleared before repainting and is set again only at the end of a full
        // paint, which is what waitForPaint polls for.
        midletPaused = false;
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
        currentWidth = -1;
        // Repaints not requested through requestRepaint return here without drawing and leave
        // midletPaused unchanged. currentWidth is still reset on every call, including these.
        if (!fullRepaintRequested) {
            return;
        }
        fullRepaintRequested = false;
        graphics2 = g;
        if (showBusyScreen) {
            if (busyHint) {
                String loadingStr = strings[19];
                // Appends one to three dots, cycling with each busy repaint.
                for (int n = 0; n < 1 + busyRepaintCount % 3; n++) {
                    loadingStr = new StringBuffer().append(loadingStr).append('.').toString();
                }
                busyRepaintCount++;
                // The box is sized for three dots so its width stays fixed as the dots cycle;
                // width3 is a quarter wider, so 80 becomes 100.
                final int width = textWidth(0, new StringBuffer().append(strings[19]).append("...").toString());
                int width3 = width + (width >> 2);
                final int fontHeight = font.getHeight();
                int y = 160 - (fontHeight >> 1) - fontHeight;
                // A black copy shifted one pixel left and two down is drawn first as a shadow, and
                // the box is two font lines tall.
                graphics2.setColor(0);
                graphics2.fillRect(120 - (width3 >> 1) - 1, y + 2, width3, fontHeight << 1);
                graphics2.setColor(789);
                graphics2.fillRect(120 - (width3 >> 1), y, width3, fontHeight << 1);
                graphics2.setColor(51151);
                graphics2.drawRect(120 - (width3 >> 1), y, width3, fontHeight << 1);
                drawText(0, loadingStr, 120 - (textWidth(0,
                        new StringBuffer().append(strings[19]).append("...").toString()) >> 1), 160, 36);
                // busyHint lasts for one paint; later busy paints draw the title instead.
                busyHint = false;
            } else {
                renderTitle();
            }
        } else if (!gameOver2) {
            paintScreen();
        } else {
            renderFrame();
        }
        midletPaused = true;
    }

    // Shows the busy screen and waits until it has been painted.
    private static void waitForPaint() {
        // If a requested paint has not finished yet, this returns at once without waiting.
        if (!midletPaused) {
            return;
        }
        inLoading = false;
        showBusyScreen = true;
        instance.requestRepaint();
        // Yields rather than sleeps until paint sets midletPaused.
        do {
            try {
                Thread.yield();
            } catch (Exception err) {
            }
        } while (!midletPaused);
        showBusyScreen = false;
        dirtyFlag2 = true;
    }

    /**
     * Opens a text-input screen and blocks until its command is triggered.
     */
    private static String promptText(String s, String s1, String s2, int i) {
        playSound = true;
        // Holds at most 8 characters, and constraint 0 accepts any text. Command type 4 is OK.
        TextBox i_text = new TextBox(s, s1, 8, 0);
        exitCommand = new Command(s2, 4, 0);
        i_text.addCommand(exitCommand);
        i_text.setCommandListener(instance);
        GameMidlet.display.setCurrent(i_text);
        try {
            // Blocks the calling thread until exitCommand is notified.
            synchronized (exitCommand) {
                exitCommand.wait();
            }
        } catch (InterruptedException _ex) {
            // On interrupt, returns an empty string without switching the display back or
            // resetting input.
            playSound = false;
            return "";
        }
        GameMidlet.display.setCurrent(instance);
        exitCommand = null;
        playSound = false;
        resetInput();
        return i_text.getString();
    }

    private static boolean openPlatformUrl(String s) {
        try {
            // platformRequest returning true means the MIDlet must exit before the request is
            // served, so it is destroyed here. The method returns true whenever no exception is
            // thrown.
            if (midlet.platformRequest(s)) {
                destroyMidlet();
            }
            return true;
        } catch (Exception _ex) {
            return false;
        }
    }
}
