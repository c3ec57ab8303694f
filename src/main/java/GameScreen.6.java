import java.util.Random;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int[] valueTable;
    private static int mainState;
    private static int subState;
    private static byte[] readBuffer = new byte[4096];
    private static byte[] workBuffer = new byte[13024];
    private static int readLength;
    private static int readOffset;
    private static byte[] backupBuffer = new byte[13024];
    private static int backupLength;
    private static int loadStep = 0;
    private static int loadTotal = 0;
    private static int soundLevel = 1;
    private static int currentTrack;
    private static Player musicPlayer;
    private static VolumeControl volumeControl;
    private static Font font = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font fontSmall = Font.getFont(0, 0, 8);
    private static int menuIndex;
    private static boolean isPaused;
    private static boolean soundOn;
    private static boolean vibrateOn;
    private static boolean isAnimating;
    private static int selectedItem;
    private static int itemCount;
    private static Graphics graphics2;
    private static boolean inputLocked;
    private static boolean gameOver2;
    private static int jumpHeight;
    private static int[] levelData2;
    private static String[] highScoreNames;
    private static int frameWidth;
    private static int horizonLevel;
    private static int frameTotal;
    private static int brightness;
    private static int[] recentScores = new int[100];
    private static String[] recentNames = new String[100];
    private static String[] messageQueue = new String[100];
    private static int[] messageTimers = new int[100];
    private static boolean needsLayout;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxY2;
    private static int boxW;
    private static int maxRowWidth;
    private static int boxX2;
    private static int boxH;
    private static int scrollCount;
    private static int titleId;
    private static int floorCount;
    private static int ceilingCount;
    private static String playerName;
    private static Random random;
    private static int accelX;
    private static int[] particleData;
    private static int accelY;
    private static int[] bubbleData;
    private static int accelZ;
    private static int[] itemFlags;
    private static int blinkTimer;
    private static int autoCount;
    private static short[] cellTypes;
    private static int angleOffset;
    private static short[] sineTable;
    private static int phase2;
    private static boolean[] flags;
    private static short[] copyTiles;
    private static short[] frameTriggers;
    private static boolean stopped;
    private static int enemyCount;
    private static int[] entityData;

    /**
     * Resets the shared table to ten entries. levelData2 0..9 hold scores from 2000000 down to
     * 10000, 10..19 ranks 1..10, 20..29 -1, 30..39 the time in seconds and 40..49 zero.
     * highScoreNames 10..19 are empty.
     */
    private static void initScores(int gameType) {
        if (levelData2 == null) {
            levelData2 = new int[50];
            highScoreNames = new String[20];
        }
        jumpHeight = gameType;
        int defaultScore;
        for(int i = 0; i < 10; ++i) {
            levelData2[i + 10] = i + 1;
            if (i < 2) {
                defaultScore = 2000000 - i * 1000000;
            } else if (i < 7) {
                defaultScore = 700000 - i * 100000;
            } else if (i < 9) {
                defaultScore = 225000 - i * 25000;
            } else {
                defaultScore = 10000;
            }
            levelData2[i] = defaultScore;
            levelData2[i + 20] = -1;
            highScoreNames[i] = "Mr.G";
            levelData2[i + 40] = 0;
            levelData2[i + 30] = (int)(System.currentTimeMillis() / 1000L);
            highScoreNames[i + 10] = "";
        }
        saveScores();
    }

    /**
     * Reloads when another game's table is held. wrapText turns each row into a left name column
     * and a right-anchored score.
     */
    private static String encodeScores(int game) {
        if (jumpHeight != game) {
            loadScores(game);
        }
        StringBuffer letter = new StringBuffer();

        // '\u0014' starts a row, '\u0015' separates the name from the score
        for(int i = 0; i < 10; ++i) {
            letter.append('\u0014');
            letter.append(levelData2[i + 10]);
            letter.append(' ');
            letter.append(highScoreNames[i]);
            letter.append('\u0015');
            letter.append(levelData2[i]);
        }
        return letter.toString();
    }

    /**
     * Splits text into rows no wider than maxWidth. Row text goes to recentNames, the row style to
     * recentScores and a split row's second column to messageQueue. There is room for 100 rows.
     */
    private static void wrapText(int id, String text, int maxWidth, int maxHeight, boolean resetScroll) {
        if (resetScroll) {
            titleId = id;
            playerName = text;
            floorCount = maxWidth;
            ceilingCount = maxHeight;
        }

        int index = 0;
        int startCharsIndex = -1;
        int spaceCharsIndex = -1;
        int daTxtStyle = 17;

        int i;
        for (i = 0; i < 100; ++i) {
            recentNames[i] = null;
            messageQueue[i] = null;
        }

        System.gc();
        scrollCount = maxWidth;
        // Rows per page is never below 1, so the page-count loop at the end terminates.
        frameWidth = maxHeight / getFontHeight(id);
        if (frameWidth < 1) {
            frameWidth = 1;
        }

        horizonLevel = 0;
        String subScoreStr = null;
        int textFilled = -1;
        boolean stringFound = false;

        for (i = 0; i < 100; ++i) {
            messageTimers[i] = -1;
        }

        int bullets = 0;
        int strBuffStartIndex = 0;
        int strBuffEaten = -1;
        int elapsedTime = (int)System.currentTimeMillis();
        needsLayout = false;

        // control characters: '\u0014' and '\u0016' switch the row style, '\u0015' splits a row into two columns
        while(index < text.length()) {
            // Long texts repaint at most every 250 ms, except while both inputLocked and gameOver2
            // are set.
            if ((!inputLocked || !gameOver2 && inputLocked)
                    && (int)(System.currentTimeMillis() - elapsedTime) > 250) {
                isAnimating = true;
                waitForPaint();
                elapsedTime = (int)System.currentTimeMillis();
            }

            int textStyle = -1;
            boolean eol = true;
            boolean bullet = false;
            int endChar = index;
            char strChar;
            // A newline closes the block begun by a row that held char 24. Those rows are tagged
            // in messageTimers with the running block count, and drawRows fills a background
            // behind tagged rows while paused.
            if ((strChar = text.charAt(index)) == '\n') {
                if (strBuffEaten != -1 && strBuffStartIndex != 0) {
                    for(--strBuffStartIndex; strBuffStartIndex > 0; --strBuffStartIndex) {
                        messageTimers[strBuffEaten + (strBuffStartIndex - 1)] = bullets;
                    }
                }

                strBuffStartIndex = 0;
                strBuffEaten = -1;
            } else if (strChar == '\u0014') {
                textStyle = 20;
            } else if (strChar == '\u0016') {
                textStyle = 17;
            } else if (strChar == '\u0015') {
                if (daTxtStyle == 20 && textFilled < 0) {
                    subScoreStr = text.substring(startCharsIndex + 1, index);
                    textFilled = index;
                    eol = false;
                    strChar = ' ';
                } else {
                    textStyle = 24;
                }
            } else {
                stringFound = true;
                eol = false;
            }

            // A style character before any printable one only sets the current row's style and is
            // skipped. After printable text it ends the row, and the style applies to the next
            // row.
            if (!stringFound && textStyle != -1) {
                daTxtStyle = textStyle;
                eol = false;
                textStyle = -1;
                ++startCharsIndex;
            } else if (!eol
                    && textWidth(id, text.substring(startCharsIndex + 1, index + 1)) >= scrollCount) {
                eol = true;
                if (textFilled >= 0) {
                    endChar = textFilled;
                    textFilled = -1;
                    textStyle = 24;
                } else if (spaceCharsIndex != -1) {
                    endChar = spaceCharsIndex;
                } else {
                    endChar = index - 1;
                    bullet = true;
                }
            }

            if (strChar == ' ') {
                spaceCharsIndex = index;
            }

            if (!eol && index == text.length() - 1) {
                eol = true;
                endChar = text.length();
            }

            if (eol) {
                if (textFilled >= 0) {
                    recentNames[horizonLevel] = subScoreStr;
                    messageQueue[horizonLevel] = text.substring(textFilled + 1, endChar);
                    // -65535 marks a two-column row, which drawRows draws left-anchored with the
                    // messageQueue text right-anchored at the far edge.
                    recentScores[horizonLevel] = -65535;
                    textFilled = -1;
                } else {
                    recentNames[horizonLevel] = text.substring(startCharsIndex + 1, endChar);
                    recentScores[horizonLevel] = daTxtStyle;
                }

                index = endChar;
                startCharsIndex = endChar;
                if (bullet) {
                    --startCharsIndex;
                }

                int bulletIndex;
                // Char 24 is removed from the row text. Stepping horizonLevel back cancels the
                // increment below for this row.
                if ((bulletIndex = recentNames[horizonLevel].indexOf(24)) != -1) {
                    ++bullets;
                    recentNames[horizonLevel] = recentNames[horizonLevel]
                            .substring(0, bulletIndex)
                            + recentNames[horizonLevel].substring(bulletIndex + 1);
                    strBuffEaten = horizonLevel;
                    --horizonLevel;
                }

                ++strBuffStartIndex;
                ++horizonLevel;
                spaceCharsIndex = -1;
                stringFound = false;
                if (textStyle != -1) {
                    daTxtStyle = textStyle;
                }

                int textWidth;
                if ((textWidth = textWidth(id, recentNames[horizonLevel - 1])) > maxRowWidth) {
                    maxRowWidth = textWidth;
                }
            }

            ++index;
        }

        frameTotal = 0;

        // frameTotal is the page count rounded up; for example, 12 rows at 5 per page gives 3.
        while(frameTotal * frameWidth < horizonLevel) {
            ++frameTotal;
        }

        // This is the largest first visible row. It is negative when every row fits on one page.
        brightness = horizonLevel - frameWidth;
        needsLayout = true;
        isAnimating = false;
        System.gc();
    }

    private static void drawRows(int font, int x, int y, int firstRow) {
        // needsLayout is false while wrapText runs, so repaints during layout draw no rows.
        if (!needsLayout) {
            return;
        }

        for (int row = firstRow; row < firstRow + frameWidth && row < horizonLevel; ++row) {
            if (row >= 0 && row < 100) {
                int opt = recentScores[row];
                int x2 = x;
                boolean drawWords = false;
                if (opt == -65535) {
                    opt = 20;
                    drawWords = true;
                }

                // Styles are Graphics anchors: 17 is TOP|HCENTER, 20 is TOP|LEFT and 24 is
                // TOP|RIGHT. Bit 1 moves x to the middle of the wrapped width and bit 8 to its
                // right edge.
                if ((opt & 1) != 0) {
                    x2 = x + (scrollCount >> 1);
                }

                if ((opt & 8) != 0) {
                    x2 = x + scrollCount;
                }

                int rowHgt = getFontHeight(font);
                if (messageTimers[row] != -1) {
                    int h = rowHgt;
                    int y2 = y;
                    if (isPaused) {
                        int bottomColor = graphics2.getColor();
                        graphics2.setColor(19543);
                        graphics2.fillRect(9, y2, 222, h);
                        graphics2.setColor(bottomColor);
                    }
                }

                drawText(font, recentNames[row], x2, y, opt);
                if (drawWords) {
                    drawText(font, messageQueue[row], x2 + scrollCount, y, 24);
                }

                y += getFontHeight(font);
            }
        }

    }

    /**
     * Lays text out 224 pixels wide from x 8. Results: the frame in boxX, boxY, boxWidth and
     * boxHeight, the text origin in boxY2 and boxW, the font in boxX2, and scroll row boxH reset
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
        boxY2 = boxX;
        boxW = boxY;
        int txtHeight;
        // Text shorter than the box is centred vertically; for example, a 100-high box with 60 of
        // text moves the text down 20.
        if ((txtHeight = horizonLevel * getFontHeight(font)) < boxHeight) {
            boxW = boxW + (boxHeight >> 1) - (txtHeight >> 1);
        }

        if (align != 0) {
            // These bits apply only when the text fits on one page. Bits 4 and 8 together centre
            // the box on the text, 4 alone keeps the box's bottom edge and 8 alone its top.
            if (frameTotal == 1) {
                int verticalDivision = height - (verticalPadding << 1) - txtHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    boxY += verticalDivision >> 1;
                    boxHeight -= verticalDivision;
                } else if ((align & 4) != 0) {
                    boxY = boxW = boxY + boxHeight - txtHeight;
                    boxHeight = txtHeight;
                } else if ((align & 8) != 0) {
                    boxW = boxY;
                    boxHeight = txtHeight;
                }
            }

            // The box shrinks toward the widest row. Bits 1 and 2 centre it, 1 alone keeps the
            // right edge, and 2 alone keeps the left edge and trims half the slack.
            int horizontalDivision = 224 - (padding << 1) - maxRowWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                boxX += horizontalDivision >> 1;
                boxWidth -= horizontalDivision;
            } else if ((align & 1) != 0) {
                boxX += horizontalDivision >> 1;
                boxWidth -= horizontalDivision >> 1;
            } else if ((align & 2) != 0) {
                boxWidth -= horizontalDivision >> 1;
            }
        }

        // Padding is added back so the box fields describe the outer frame.
        boxX -= padding;
        boxY -= verticalPadding;
        boxWidth += padding << 1;
        boxHeight += verticalPadding << 1;
        boxX2 = font;
        boxH = 0;
    }

    /**
     * Direction 2 moves the first visible row down one and 4 moves it up, within 0..brightness.
     * False means the row was already at the limit; other directions return true without moving.
     */
    private static boolean moveSelection(int direction) {
        if (direction == 2) {
            if (++boxH > brightness) {
                boxH = brightness;
                return false;
            }
        } else if (direction == 4 && --boxH < 0) {
            boxH = 0;
            return false;
        }

        return true;
    }

    /**
     * Moves a whole page. The first visible row may reach the last row: 12 rows at 5 per page
     * allows 0, 5 and 10.
     */
    private static boolean scrollDown(int step) {
        if ((boxH += frameWidth) > brightness + frameWidth - 1) {
            boxH -= frameWidth;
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
        for (int i = 0; i < accelX; ++i) {
            drawFrame(47 + (particleData[i * 3] >> 16), particleData[i * 3 + 1] + offsetX,
                    particleData[i * 3 + 2] + offsetY, 20, 0);
        }
    }

    /**
     * Input is in 1/256 pixels. The stored pixel position puts frame 47 centred on the point, and
     * sparks beyond 64 are dropped.
     */
    private static void addSpark(int x, int y) {
        if (accelX < 64) {
            particleData[accelX * 3] = 0;
            particleData[accelX * 3 + 1] = (x >> 8) - (getFrameWidth(47) >> 1);
            particleData[accelX * 3 + 2] = (y >> 8) - (getFrameHeight(47) >> 1);
            ++accelX;
        }
    }

    private static void drawNumbers(int offsetX, int offsetY) {
        int[] orange = new int[10];
        orange[0] = 86;
        orange[2] = 87;
        orange[3] = 88;
        orange[4] = 89;
        orange[8] = 90;
        int[] orange_ = orange;

        for(int i = 0; i < accelY; ++i) {
            // The score sits in the top 16 bits, so values of 32768 and up read back negative and,
            // like 0, draw no digits.
            int number = bubbleData[i * 3] >> 16;
            boolean orangeFlag = false;
            if ((bubbleData[i * 3] & 1) == 1) {
                orangeFlag = true;
            }

            int px;
            int py = (bubbleData[i * 3 + 2] >> 8);

            // digits are drawn right to left
            for(px = bubbleData[i * 3 + 1] >> 8; number > 0; number /= 10) {
                int frame;
                if (orangeFlag) {
                    frame = orange_[number % 10];
                } else {
                    frame = 76 + number % 10;
                }

                drawFrame(frame, px + offsetX, py + offsetY, 20, 0);
                px -= 7;
            }
        }

    }

    private static void addNumber(int score, int t, int y, boolean orange) {
        if (accelY < 8) {
            int index;
            bubbleData[(index = accelY++) * 3] = (orange ? 1 : 0) | 2000 | (score << 16);
            // x starts 2.5 pixels left of t and moves 3.5 pixels right per extra digit. For
            // example, 345 gives t + 1152, putting the rightmost digit 4.5 pixels right of t. y is
            // raised 8 pixels.
            bubbleData[index * 3 + 1] = 128 + (t - 768);
            for(int x = 10; x <= score; x *= 10) {
                bubbleData[index * 3 + 1] += 896;
            }

            bubbleData[index * 3 + 2] = y - 2048;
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
        while(accelZ >= 128) {
            for(i = 1; i < accelZ; ++i) {
                System.arraycopy(itemFlags, i * 3, itemFlags, (i - 1) * 3, 3);
            }

            --accelZ;
        }

        if (accelZ < 128) {
            i = accelZ++;
            itemFlags[i * 3] = (addSparks ? 1 : 0) | (addLightning ? 2 : 0) | 4000;
            itemFlags[i * 3 + 1] = x >> 8;
            itemFlags[i * 3 + 2] = y >> 8;
        }
    }

    private static void drawParticles(int offsetX, int offsetY) {
        int arcs = 2;

        int i;
        int prevX;
        int prevY;
        int k;
        for(i = 0; i < accelZ; ++i) {
            prevX = offsetX + itemFlags[i * 3 + 1];
            prevY = offsetY + itemFlags[i * 3 + 2];

            for(int count = 0; count < arcs; ++count) {
                // sineTable is indexed in whole degrees and scaled by 32768, and cosine is the
                // entry 90 on. With two arcs, each arc stays in its own half turn.
                int direction = count * 360 / arcs + nextRandom() % 180;
                int length = 2 + nextRandom() % 6;
                int endX = prevX + (sineTable[direction] * length >> 15);
                int endY = prevY + (sineTable[(direction + 90) % 360] * length >> 15);
                graphics2.setColor(pickColor(nextRandom() & 255));
                graphics2.drawLine(prevX, prevY, endX, endY);

                int branches = nextRandom() & 3;
                for(k = 0; k < branches; ++k) {
                    length = 2 + nextRandom() % 6;
                    // Adding 360 keeps the jitter of up to 25 degrees either way non-negative
                    // before the modulo.
                    int branchDirection = (direction + 360 + nextRandom() % 50 - 25) % 360;
                    graphics2.setColor(pickColor(nextRandom() & 255));
                    int p2x = endX + (sineTable[branchDirection] * length >> 15);
                    int p2y = endY + (sineTable[(branchDirection + 90) % 360] * length >> 15);
                    graphics2.drawLine(endX, endY, p2x, p2y);
                }
            }
        }

        // lightning between consecutive particles
        for(i = 1; i < accelZ; ++i) {
            // A bolt joins consecutive particles only when the earlier one has bit 2 and the later
            // has bit 1, so addParticleEx with addSparks false breaks the chain.
            if ((itemFlags[(i - 1) * 3] & 2) != 0 && (itemFlags[i * 3] & 1) != 0) {
                prevX = offsetX + itemFlags[(i - 1) * 3 + 1];
                prevY = offsetY + itemFlags[(i - 1) * 3 + 2];
                int curX = offsetX + itemFlags[i * 3 + 1];
                int curY = offsetY + itemFlags[i * 3 + 2];

                for(k = 0; k < 3; ++k) {
                    int x1 = (nextRandom() & 7) - 3;
                    int y1 = (nextRandom() & 7) - 3;
                    int x2 = (nextRandom() & 7) - 3;
                    int y2 = (nextRandom() & 7) - 3;
                    graphics2.setColor(pickColor(nextRandom() & 255));
                    graphics2.drawLine(prevX + x1, prevY + y1, curX + x2, (prevY + curY) / 2 + y2);
                    graphics2.drawLine(curX + x2, (prevY + curY) / 2 + y2, curX + x1, curY + y1);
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

    private static void updateWave(int elapsed) {
        if (stopped) {
            return;
        }

        // angles are kept in 1/256 degree, 92160 being a full turn
        int previousAngle = angleOffset;
        // The wrap subtracts 92160 only once, so elapsed must stay at or below 4850 (92160 / 19)
        // to keep the angle inside one turn.
        if ((angleOffset += elapsed * 19) >= 92160) {
            angleOffset -= 92160;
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
        int t;
        for(i = 0; i < autoCount; ++i) {
            // Shifting the sum right by 8 turns 1/256 degrees into whole degrees and spaces the
            // autoCount items evenly round the turn. The sum can pass 359, so each lookup takes %
            // 360.
            t = angleOffset + i * 92160 / autoCount >> 8;
            int powTo5 = sineTable[t % 360] >> 7;
            int cosTo5 = sineTable[(t + 90) % 360] >> 7;
            int powTo2 = sineTable[t % 360] + 32768 >> 2;
            int x = 3744 * powTo5 - 4878 * (cosTo5 * (32768 + powTo2) >> 15) >> 8;
            int y = 6485 * powTo5 + 2816 * (cosTo5 * (32768 + powTo2) >> 15) >> 8;
            // This is the same position at the angle before this step, so the hit test below
            // checks the whole segment swept this frame, not only its end.
            t = previousAngle + i * 92160 / autoCount >> 8;
            powTo5 = sineTable[t % 360] >> 7;
            cosTo5 = sineTable[(t + 90) % 360] >> 7;
            powTo2 = sineTable[t % 360] + 32768 >> 2;
            int x2 = 3744 * powTo5 - 4878 * (cosTo5 * (32768 + powTo2) >> 15) >> 8;
            int y2 = 6485 * powTo5 + 2816 * (cosTo5 * (32768 + powTo2) >> 15) >> 8;
            int j;
            // A non-negative entry is a countdown. The step that takes it below zero activates the
            // item once, and a negative entry means active from then on.
            if (cellTypes[i] >= 0 && (cellTypes[i] = (short)(cellTypes[i] - elapsed)) < 0) {
                flags[i + 22] = true;
                markIdle(i + 178);
                if (phase2 == 3) {
                    vibrate(100);
                }
            }

            if (cellTypes[i] < 0) {
                if (phase2 == 3 || enemyCount > 1) {
                    for(j = 0; j < enemyCount; ++j) {
                        if (entityData[j * 6 + 4] == 0 && isPointNearSegment(
                                entityData[j * 6], entityData[j * 6 + 1],
                                8704 + x2, 24064 + y2,
                                8704 + x, 24064 + y, 1024)) {
                            onRunnerCaught(0, i, i + 178);
                            flipVelocity(j);
                            // Only the first matching entity is handled for each item in a step.
                            break;
                        }
                    }
                }

                setOffsetTo(i + 178, 8704 + x - 1280, 24064 + y - 1280);
                copyTiles[i + 22 << 1] = frameTriggers[i + 178 << 1];
                copyTiles[(i + 22 << 1) + 1] = frameTriggers[(i + 178 << 1) + 1];
                setCellValue(i + 178, frame);
            }

            // The mirrored set uses entries 10 to 19, so the two sets stay apart only while
            // autoCount is at most 10.
            if (cellTypes[i + 10] >= 0 && (cellTypes[i + 10] = (short)(cellTypes[i + 10] - elapsed)) < 0) {
                flags[i + 46] = true;
                markIdle(i + 231);
                if (phase2 == 4) {
                    vibrate(100);
                }
            }

            if (cellTypes[i + 10] < 0) {
                if (phase2 == 4 || enemyCount > 1) {
                    for(j = 0; j < enemyCount; ++j) {
                        // This set is mirrored about x 89344 with the x offsets negated. The
                        // radius 1024 is 4 pixels in these 1/256-pixel units.
                        if (entityData[j * 6 + 4] == 0 && isPointNearSegment(
                                entityData[j * 6], entityData[j * 6 + 1],
                                89344 - x2, 24064 + y2,
                                89344 - x, 24064 + y, 1024)) {
                            onRunnerCaught(1, i, i + 231);
                            flipVelocity(j);
                            break;
                        }
                    }
                }

                setOffsetTo(i + 231, 89344 - x - 1280, 24064 + y - 1280);
                copyTiles[i + 46 << 1] = frameTriggers[i + 231 << 1];
                copyTiles[(i + 46 << 1) + 1] = frameTriggers[(i + 231 << 1) + 1];
                setCellValue(i + 231, frame);
            }
        }

    }

}
