import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] chunkIend = "IEND".getBytes();
    private static byte[] chunkIdat = "IDAT".getBytes();
    private static int imageWidth;
    private static int imageHeight;
    private static int loadStep = 0;
    private static int loadStepSize = 1;
    private static byte[][] resourceData;
    private static Player player;
    private static boolean playerStarted = false;
    /**
     * 64, 1, 16 are the Font constants for proportional face, bold style and large size.
     */
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font fontTitle = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int textLine;
    private static int savedIndex = -1;
    private static int pendingIndex = -1;
    private static int tickCount;
    private static int frameCount;
    private static int elapsedTime;
    private static boolean blinkOn;
    private static int animFrame;
    private static int animTimer;
    private static byte[] settings;
    private static short[] menuData;
    private static boolean hideControls;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[133];
    private static Graphics graphics;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream byteIn;
    private static DataInputStream dataIn;
    private static boolean gameInProgress;
    private static MainMidlet midlet;
    private static boolean infoShown;
    private static boolean textViewShown;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedItem;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollTop;
    private static int textScroll;
    private static int visibleRows;
    private static int cursorY;
    private static String[] slotNames;
    private static int slotCursor;
    private static int slotMode;
    private static int slotScroll;
    private static int slotRows;
    private static int slotCount;
    private static int slotLimit;
    private static int textPage;
    private static int scoreTable;
    private static int[] scoreData;
    private static String[] scoreNames;
    private static int textPageHeight;
    private static int textLineCount;
    private static int textPageCount;
    private static int textScrollMax;

    // Builds the item list of the menu on top of the stack
    private static void setupMenu() {
        int menuId = menuStack[menuDepth];
        short offset = menuData[menuId + 406];
        menuType = menuData[offset + 287];
        menuParam = menuData[287 + (offset + 1)];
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
            for (int i = 3; i < menuData[287 + (offset + 2)] + 3; i++) {
                short item;
                // Items with state 2 are hidden. State 0 is selectable, and state 1 is shown grey.
                if ((item = menuData[287 + (offset + i)]) != -1 && menuData[430 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    if (firstEnabled == -1 && menuData[430 + ((item << 2) + 2)] == 0) {
                        firstEnabled = itemCount;
                    }
                    itemCount++;
                }
            }
            // If the restored selection is not selectable, the cursor moves to the first
            // selectable item. If there is none, the selection is kept.
            if (menuData[430 + ((visibleItems[selectedItem] << 2) + 2)] != 0 && firstEnabled > -1) {
                selectedItem = firstEnabled;
            }
        } else if (menuType == 1) {
            String text = "";
            short source = menuData[287 + (offset + 2)];
            short textId = menuData[287 + (offset + 3)];
            switch (source) {
                case 1:
                    text = texts[textId];
                    // Menu 3 gets texts[37] appended after a blank line.
                    if (menuId == 3) {
                        text = new StringBuffer().append(text).append("\n\n").append(texts[37]).toString();
                    }
                    break;
                case 2:
                    // Numeric text exists only for ids below 256; other ids leave the text empty.
                    if (textId < 256) {
                        text = getNumberText(textId);
                    }
                    break;
                default:
                    break;
            }
            wrapText(0, text, 210, 319 - fontHeight(0) - 20 - 86, false);
            textScroll = 0;
            // A text page counts as a single item.
            itemCount++;
        } else if (menuType == 3) {
            slotLimit = menuData[287 + (offset + 2)];
            visibleItems[itemCount] = menuData[287 + (offset + 4)];
            if (slotNames == null) {
                slotNames = new String[8];
            }
            // Cursor -2 is the title row, -1 is the slot count row, and 0 onward are the slot
            // names.
            slotCursor = -2;
            slotMode = 1;
            slotScroll = -2;
            slotRows = (319 - fontHeight(0) - 20 - 86) / fontHeight(0);
            loadImageRange(0, 0, 51, (byte[]) null);
            loadImageRange(0, 51, 11, (byte[]) null);
            byte storedCount = 0;
            byte[] data;
            // The record holds a count byte followed by that many UTF names. Slots without a
            // stored name get texts[32] followed by the 1-based slot number.
            if ((data = readRecord("mrgdefnames")) != null) {
                try {
                    byteIn = new ByteArrayInputStream(data);
                    storedCount = (dataIn = new DataInputStream(byteIn)).readByte();
                    for (int i = 0; i < storedCount; i++) {
                        slotNames[i] = dataIn.readUTF();
                    }
                    byteIn = null;
                    dataIn = null;
                } catch (Exception e) {}
            }
            for (int i = storedCount; i < 8; i++) {
                slotNames[i] = new StringBuffer().append(texts[32]).append(i + 1).toString();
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
        menuStack[menuDepth] = menuId;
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
        short offset = menuData[menuId + 406];
        // Returns the raw position in the menu's list, counting -1 entries, not the visible row.
        for (int i = 0; i < menuData[287 + (offset + 2)]; i++) {
            if (menuData[287 + (offset + 3 + i)] == item) {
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
            short kind = menuData[430 + (item << 2)];
            if (pointerY <= 319 - fontHeight(0) && (kind == 5 || kind == 6)) {
                int labelWidth = stringWidth(0,
                        new StringBuffer().append(texts[menuData[430 + ((item << 2) + 3)]]).append(kind == 5 ? " : " : "")
                        .toString());
                int extraWidth = 1;
                if (kind == 5) {
                    extraWidth = 60;
                }
                // This is half the width of the label plus the bar (60 px for kind 5, 1 px for
                // kind 6) plus a 5 px margin. drawMenu uses the same width to place the arrows.
                int halfWidth = labelWidth + extraWidth + 2 + 3 >> 1;
                int x = pointerX;
                int left = 0;
                // A left-arrow tap lies within (fontHeight+1)/2 px left of the label. The second
                // test also covers an arrow pinned to the screen edge.
                if ((x < 120 - halfWidth || x < fontHeight(0) + 1 >> 1) && x >= 120 - halfWidth - (fontHeight(0) + 1 >> 1)) {
                    left = 1;
                }
                tapLeft = left;
                int right = 0;
                if ((x > halfWidth + 120 || x > 240 - (fontHeight(0) + 1 >> 1)) && x <= halfWidth + 120 + (fontHeight(0) + 1 >> 1)) {
                    right = 1;
                }
                tapRight = right;
            }
        }
        // Scroll arrows sit in the soft-key row, within fontHeight/2 of the centre. The upper half
        // means up and the lower half means down. A tap exactly on the midline is neither.
        if (pointerY > 319 - fontHeight(0) && pointerX > 120 - (fontHeight(0) >> 1) && pointerX < 120 + (fontHeight(0) >> 1)) {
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
        boolean mustExit;
        // The application exits only when openUrl returns true.
        if (mustExit = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApplication();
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
            while (slotScroll > slotCursor) {
                slotScroll--;
            }
            while (slotScroll + slotRows <= slotCursor) {
                slotScroll++;
            }
            cursorY = 86 + (slotCursor - slotScroll) * fontHeight(0);
        } else {
            cursorY = -1;
        }
        // The text view has no cursor.
        if (textViewShown) {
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
        graphics.setColor(0);
        if (up) {
            fillTriangle(120 - size, centerY - 1, 120, centerY - size - 1, size + 120, centerY - 1);
        }
        if (down) {
            fillTriangle(120 - size, centerY + 1, 120, centerY + size + 1, size + 120, centerY + 1);
        }
        // The coloured triangles are drawn 1 px up and to the right of the black ones, which act
        // as a shadow.
        centerY--;
        boolean upTapped = isTapOn(2);
        boolean downTapped = isTapOn(3);
        if (upTapped) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(52422);
        }
        if (up) {
            fillTriangle(121 - size, centerY - 1, 121, centerY - size - 1, size + 121, centerY - 1);
        }
        if (downTapped) {
            graphics.setColor(16777215);
        } else {
            graphics.setColor(52422);
        }
        if (down) {
            fillTriangle(121 - size, centerY + 1, 121, centerY + size + 1, size + 121, centerY + 1);
        }
    }

    private static void drawSoftKeys(int leftText, int rightText) {
        if (hideControls) {
            return;
        }
        textLine = 0;
        int leftTapped = 0;
        int rightTapped = 0;
        // A tap counts for the left or right soft key only outside a band of fontHeight either
        // side of the centre. That band is left to the scroll arrows.
        if (pointerY > 319 - fontHeight(0) && pointerY < 320) {
            if (pointerX < 120 - fontHeight(0)) {
                leftTapped = 1;
            } else if (pointerX > 120 + fontHeight(0)) {
                rightTapped = 1;
            }
        }
        graphics.setColor(37774);
        if (leftTapped != 0) {
            graphics.setColor(16777215);
        }
        if (leftText != -1) {
            drawString(0, texts[leftText], 3, 319 - fontHeight(0), 20);
        }
        graphics.setColor(37774);
        if (rightTapped != 0) {
            graphics.setColor(16777215);
        }
        if (rightText != -1) {
            drawString(0, texts[rightText], 237, 319 - fontHeight(0), 24);
        }
    }

    private static void drawMenu() {
        setClipArea(0, 0, 240, 320);
        if (textViewShown) {
            drawBackground();
            int textHeight = textLineCount * fontHeight(0);
            int y = 86;
            // Text shorter than the content area is centred vertically.
            if (textHeight < 319 - fontHeight(0) - 20 - 86) {
                y = 86 + (319 - fontHeight(0) - 20 - 86 >> 1) - (textHeight >> 1);
            }
            graphics.setColor(37774);
            drawWrappedText(0, 15, y, textPage * textPageHeight);
            boolean up = false;
            if (textPage > 0) {
                up = true;
            }
            boolean down = false;
            if (textPage < textPageCount - 1) {
                down = true;
            }
            drawScrollArrows(up, down);
            drawSoftKeys(2, 3);
            return;
        }
        if (infoShown) {
            drawInfoScreen();
            drawSoftKeys(34, -1);
            return;
        }
        drawBackground();
        int y = 86;
        int leftText = -1;
        boolean up = false;
        boolean down = false;
        int rightText;
        // Right soft key is 6 in submenus, 9 at top level during a game, and 8 otherwise.
        if (menuDepth > 0) {
            rightText = 6;
        } else if (gameInProgress) {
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
                        short kind = menuData[itemOffset + 430];
                        short value = menuData[430 + (itemOffset + 1)];
                        short state = menuData[430 + (itemOffset + 2)];
                        short textId = menuData[430 + (itemOffset + 3)];
                        String label = texts[textId];
                        int color = 51151;
                        if (kind == 4) {
                            String prefix = new StringBuffer().append(label).append(" : ").toString();
                            if (settings[value] == 1) {
                                label = new StringBuffer().append(prefix).append(texts[10]).toString();
                            } else {
                                label = new StringBuffer().append(prefix).append(texts[11]).toString();
                            }
                        }
                        int textX = 120;
                        if (kind == 5) {
                            label = new StringBuffer().append(label).append(" : ").toString();
                            int labelWidth;
                            int barX;
                            // The label and the 60 px bar are centred together on x 120. barX
                            // starts right after the label, and textX is the label's centre
                            // because the label is drawn centred. Example: label width 80 gives
                            // barX 130 and textX 90.
                            textX = (barX = 120 - ((labelWidth = stringWidth(0, label)) + 60 >> 1) + labelWidth) - (labelWidth >> 1);
                            if (value == 0) {
                                drawVolumeBar(barX, y, 60, fontHeight(0), settings[2]);
                            } else {
                                drawVolumeBar(barX, y, 60, fontHeight(0), settings[value]);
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
                                    if (settings[2] != 0) {
                                        isOn = 1;
                                    }
                                    leftText = isOn + 10;
                                } else {
                                    int isOn = 0;
                                    if (settings[value] != 0) {
                                        isOn = 1;
                                    }
                                    leftText = isOn + 10;
                                }
                            } else {
                                leftText = 5;
                            }
                        }
                        textLine = 0;
                        graphics.setColor(color);
                        drawString(0, label, textX, y, 17);
                        if ((kind == 5 || kind == 6) && row == selectedItem) {
                            int labelWidth = stringWidth(0,
                                    new StringBuffer().append(texts[menuData[430 + ((itemOffset >> 2 << 2) + 3)]])
                                    .append(kind == 5 ? " : " : "").toString());
                            int extraWidth = 1;
                            if (kind == 5) {
                                extraWidth = 60;
                            }
                            int rowY = y;
                            int totalWidth = labelWidth + extraWidth + 2 + 3;
                            int unusedA = 1;
                            int unusedB = 1;
                            if (!hideControls) {
                                int arrowY = rowY + (fontHeight(0) >> 1);
                                int arrowHalf = fontHeight(0) >> 1;
                                int halfWidth = totalWidth >> 1;
                                int leftX = 120 - halfWidth;
                                int rightX = halfWidth + 120;
                                // The arrow width is forced to an odd number.
                                int arrowWidth = (arrowHalf & 1) != 0 ? arrowHalf : arrowHalf + 1;
                                int clamped = 0;
                                // Arrows that would leave the 240 px screen are pinned to its edge
                                // and then drawn only on blink frames.
                                if (leftX - arrowWidth < 0) {
                                    leftX = arrowWidth;
                                    clamped = 1;
                                }
                                if (rightX + arrowWidth >= 240) {
                                    rightX = 240 - arrowWidth;
                                    clamped = 1;
                                }
                                if (clamped == 0 || blinkOn) {
                                    graphics.setColor(isTapOn(0) ? 16777215 : 52422);
                                    fillTriangle(leftX - 1, arrowY - arrowHalf, leftX - arrowWidth, arrowY, leftX - 1, arrowY + arrowHalf);
                                    graphics.setColor(isTapOn(1) ? 16777215 : 52422);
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
                graphics.setColor(51151);
                drawWrappedText(0, 15, 86, textScroll);
                if (textScroll > 0) {
                    up = true;
                }
                if (textScroll < textScrollMax) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, rightText);
                break;
            case 3:
                {
                    int rowY = 86;
                    int slot = slotScroll;
                    // When scrolled to the top, the title and count rows take the first lines, and
                    // the slot index advances past them.
                    if (slotScroll == -2) {
                        if (blinkOn && slotCursor == -2) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(51151);
                        }
                        drawString(0, texts[menuData[430 + ((visibleItems[0] << 2) + 3)]], 120, 86, 17);
                        rowY = 86 + fontHeight(0);
                        slot++;
                    }
                    if (slotScroll <= -1) {
                        if (blinkOn && slotCursor == -1) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(51151);
                        }
                        drawString(0, formatText(texts[44], new StringBuffer().append(slotCount).toString(), 1), 120, rowY, 17);
                        rowY += fontHeight(0);
                        slot++;
                    }
                    if (slot < 0) {
                        slot = 0;
                    }
                    int lastSlot = slotScroll + slotRows;
                    // Slot rows stop at slotLimit, at the end of the scroll window, or at the
                    // bottom of the content area.
                    for (; slot < slotLimit && slot < lastSlot && rowY < 319 - fontHeight(0) - 20; rowY += fontHeight(0), slot++) {
                        String name = slot < slotCount ? slotNames[slot] : null;
                        // While editing (mode 2), the selected name gets a '_' cursor. Otherwise
                        // empty slots show dashes.
                        if (slotMode == 2 && slot == slotCursor) {
                            name = new StringBuffer().append(name).append('_').toString();
                        } else if (name == null) {
                            name = "--------";
                        }
                        // The selected slot is highlighted on blink frames, and steadily while
                        // editing.
                        if (!blinkOn && slotMode != 2 || slotCursor != slot) {
                            graphics.setColor(51151);
                        } else {
                            graphics.setColor(16777215);
                        }
                        drawString(0, name, 120, rowY, 17);
                    }
                    int leftKey = 73;
                    if (slotMode == 1) {
                        leftKey = slotCursor == -2 ? 5 : 7;
                    }
                    int rightKey = slotMode == 1 ? 6 : 74;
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
                if (settings[2] > 0) {
                    settings[2] = 0;
                } else {
                    settings[2] = 64;
                }
            } else if (delta > 0) {
                // Stepping wraps: 64 + 8 goes to 0, and 0 - 8 goes to 64. The byte never exceeds
                // 72, so it cannot overflow.
                if ((settings[2] += 8) > 64) {
                    settings[2] = 0;
                }
            } else if (delta < 0 && (settings[2] -= 8) < 0) {
                settings[2] = 64;
            }
            // settings[0] mirrors whether the volume is nonzero.
            if (settings[2] == 0) {
                settings[0] = 0;
            } else {
                settings[0] = 1;
            }
            setVolume(settings[2]);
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
                graphics.setColor(-1);
            } else {
                graphics.setColor(-12303292);
            }
            int barHeight;
            // Bar heights rise as (i+1)/9 of the inner height, at least 1 px, all bottom aligned.
            // Example: height 16 gives 1, 3, 4, 6, 7, 9, 10, 12.
            if ((barHeight = (i + 1) * (height - 2) / 9) <= 0) {
                barHeight = 1;
            }
            graphics.fillRect(x + i * (step >> 8), y + 1 + (height - 2) - barHeight, (step >> 8) - 1, barHeight);
        }
    }

    // The table holds 10 entries in five blocks: score, rank, save count, time, flag; names in two blocks
    private static int addScore(int table, String name, int score, int unusedA, int unusedB, String unusedText) {
        // Reloads only when another table was last loaded or nothing has been loaded yet.
        if (scoreTable != table || scoreData == null) {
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
        scoreTable = table;
        byte[] data;
        // Each table has its own record, named "420" followed by the table number.
        if ((data = readRecord(new StringBuffer("420").append(scoreTable).toString())) != null) {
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
        // A negative scoreTable means no table has been loaded, so nothing is written.
        if (scoreTable < 0) {
            return false;
        }
        boolean result = false;
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int i = 0; i < scoreData.length; i++) {
                dataOut.writeInt(scoreData[i]);
            }
            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            return writeRecord(new StringBuffer("420").append(scoreTable).toString(), data);
        } catch (Exception e) {}
        return result;
    }
}
