import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * 游戏主屏幕画布类
 * 处理输入、状态切换和渲染
 */
public final class GameScreen
    extends GameCanvas
    implements Runnable, CommandListener
{

    // ==================== Screen Layout ====================
    private static final int SCREEN_WIDTH = 240;
    private static final int SCREEN_CENTER_X = 120;
    private static final int SCREEN_HEIGHT = 289;
    private static final int SCREEN_CENTER_Y = 144;

    // ==================== Camera Easing ====================
    private static final int SMALL_DELTA = 104;

    // ==================== Resource Buffers ====================
    private static int[] levelData;
    private static int menuState;
    private static int confirmButton;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] pixelBufferA = new byte[13024];
    private static int menuCount;
    private static int anim;
    private static byte[] pixelBufferB = new byte[13024];
    private static int currentScreen = 1;

    // ==================== Key Arrays ====================
    private static boolean[] keyFlags;

    // ==================== Sound System (Media API) ====================
    private static VolumeControl volumeControl;

    // ==================== Game State ====================
    private static boolean paused = false;
    private static int stateChange = -1;
    private static int scrollY;
    private static boolean gameOver;
    private static int phase;
    private static int[] levelScores;
    private static boolean isAnimating;
    private static boolean dirty;
    private static int cameraCenterX;
    private static int playerX;
    private static int cameraX;
    private static int bonusTimer;
    private static int loadStage;
    private static String[] labels = new String[133];
    private static int hexX;
    private static int hexDirection = 0;

    // ==================== Graphics & Display ====================
    private static Graphics graphics2;
    private static boolean dirtyFlag2;
    private static int animSpeed;
    private static int enemyCount;
    private static int cursorX;
    private static int cursorY;
    private static int checkpoint;
    private static int lives;
    private static int bonusCount;

    // ==================== Stage & Record Systems ====================
    private static String[] recordNames;
    private static int[] highScores;
    private static String[] highScoreNames;

    // ==================== Text Panel ====================
    private static int brightness;
    private static int boxY2;
    private static int boxW;
    private static int boxX2;
    private static int boxH;

    // ==================== Entity & Physics ====================
    private static int accelX;
    private static int accelZ;
    private static int aiCooldown;
    private static int specialMode;
    private static short[] sineTable;
    private static int[] indexOffsets;
    private static int difficulty;
    private static boolean bossDefeated;
    private static boolean musicEnabled;
    private static boolean confirmPending;
    private static boolean bonusReady;
    private static int blinkTimer;
    private static int aiState;
    private static int specialFrameTime;
    private static int emitterTimer;
    private static int gameMode;
    private static int gameTimer;
    private static int cursorOffset;
    private static int flagBits;
    private static boolean inGameplay;
    private static int levelChoice;
    private static int lastScore;
    private static int phase2;

    // ==================== Map System ====================
    private static int cameraWidth;
    private static int cameraHeight;
    private static int rainDrops;
    private static int snowFlakes;

    // ==================== Boolean Flag Arrays ====================
    private static boolean[] flags;

    // ==================== Map Parts & Animations ====================
    private static short[] frameTriggers;
    private static int activeCount;
    private static int[] activeList;
    private static byte[] flags2;
    private static byte[] buttonHeld;
    private static int[] fontData;
    private static byte[] boneWeights;
    private static short[] boneParents;
    private static int boneDepth;
    private static int shakeTimer;
    private static boolean stopped;

    // ==================== Entities ====================
    private static int enemyCount3;
    private static int[] entityData;
    private static int[] bodyTimer;
    private static byte[] bodyFlags;

    // ==================== Level & Stage Progress ====================
    private static int colorCount;
    private static int currentStage;
    private static int gammaLevel;
    private static int contrast;

    // ==================== Camera & View ====================
    private static int cameraX2;
    private static int brightnessLevel;
    private static boolean cameraSnap;
    private static int targetX;
    private static int targetY;
    private static boolean bonusActive;
    private static boolean flipH;

    // ==================== Boolean State Flags ====================
    private static boolean levelDone;
    private static boolean musicOn;
    private static int scaleY;
    private static int targetX2;
    private static int marginY;
    private static int[] rankScores;
    private static boolean gamePaused;
    private static boolean loaded;
    private static int baseX;
    private static int baseY;

    /**
     * 处理按键输入
     * @param keys 按键状态位掩码
     */
    private static void processInput(int keys)
    {
        // State 4 is left at once for the state held in contrast.
        if(gammaLevel == 4)
        {
            gammaLevel = contrast;
        }
        if(codeMatches(keys, 57) && isPointerInMenu())
        {
            return;
        }
        if(codeMatches(keys, 262164))
        {
            restartGame();
            return;
        }
        // Scoreboard pages: scroll or close
        if(gammaLevel == 5 || gammaLevel == 6)
        {
            // Scrolling is only taken while there is more above (boxH > 0) or below (boxH <
            // brightness). These are the same tests that show the arrows in renderFrame.
            if(codeMatches(keys, 196608) || (boxH > 0 && codeMatches(keys, 57) && isTapOn(2)))
            {
                moveSelection(4);
                return;
            }
            if(codeMatches(keys, 196611) || (boxH < brightness && codeMatches(keys, 57) && isTapOn(3)))
            {
                moveSelection(2);
                return;
            }
            if(codeMatches(keys, 327720))
            {
                resetInput();
                if(gammaLevel == 5)
                {
                    // The page must change before showScoreboard, which picks its content from
                    // gammaLevel. Confirming on page 6 ends the level instead.
                    gammaLevel = 6;
                    showScoreboard();
                    return;
                }
                levelDone = true;
            }
            return;
        }
        if(gammaLevel != 2)
        {
            return;
        }
        // A tap left of the map's horizontal middle on screen (baseX + targetX2 + half of
        // rainDrops) slides the first group of units. A tap at or right of it slides the second.
        // boneWeights[0] and [1] give the two group sizes, and the unit ids follow from index 2.
        if(codeMatches(keys, 57) && bonusTimer < baseX + targetX2 + (rainDrops >> 1) && !gamePaused && !stopped)
        {
            boolean flag2 = false;
            for(int i = 2; i < boneWeights[0] + 2; i++)
            {
                if(slideUnit(boneWeights[i]))
                {
                    flag2 = true;
                }
            }

            // scaleY keeps a stamp from scrollY in its upper bits and, in bit 0, whether that
            // stamp came with a moved unit. It is renewed after more than 500, or at once when a
            // unit moves and bit 0 is clear. For example, scrollY 1200 with a move gives 2401.
            if(scrollY - (scaleY >> 1) > 500 || (flag2 && (scaleY & 1) == 0))
            {
                scaleY = (scrollY << 1) | (
                    flag2 ? 1 : 0);
            }
        }
        if(codeMatches(keys, 57) && bonusTimer >= baseX + targetX2 + (rainDrops >> 1) && !gamePaused && !stopped)
        {
            boolean flag3 = false;
            for(int j = 2 + boneWeights[0]; j < 2 + boneWeights[0] + boneWeights[1]; j++)
            {
                if(slideUnit(boneWeights[j]))
                {
                    flag3 = true;
                }
            }

            if(scrollY - (scaleY >> 1) > 500 || (flag3 && (scaleY & 1) == 0))
            {
                scaleY = (scrollY << 1) | (
                    flag3 ? 1 : 0);
            }
        }
        if(gammaLevel == 4)
        {
            gammaLevel = 2;
        }
        if(!gamePaused)
        {
            // In phase2 2 the direction codes move cursorOffset instead of starting a move.
            if(phase2 != 2)
            {
                if(aiState <= 0 && !stopped)
                {
                    if(codeMatches(keys, 196608))
                    {
                        startTransition(3);
                    }
                    if(codeMatches(keys, 196614))
                    {
                        startTransition(0);
                    }
                    if(codeMatches(keys, 196617))
                    {
                        startTransition(1);
                    }
                    if(codeMatches(keys, 196611))
                    {
                        startTransition(2);
                    }
                }
                return;
            }
            if(codeMatches(keys, 196614))
            {
                cursorOffset--;
            }
            if(codeMatches(keys, 196617))
            {
                cursorOffset++;
            }
            return;
        }
        if(codeMatches(keys, 327720))
        {
            switch(gameMode)
            {
            case 2:
                stopIfCurrent(7);
                showInfoScreen();
                setPhase(0, 0);
                return;

            case 3:
                clearEntry(107);
                flags[77] = false;
                bonusActive = false;
                gamePaused = false;
                setPhase(0, 0);
                showMessage(labels[99], 2000, false);
                return;

            case 4:
                // The first confirm fast-forwards: animations catch up to 1500, the timer jumps to
                // 2500 and the text for the choice shows. Only choices 0, 1, 3 and 4 have a text.
                // A later confirm ends the mode.
                if(gameTimer < 1500)
                {
                    updateParticles(1500 - gameTimer);
                }
                if(gameTimer < 2500)
                {
                    gameTimer = 2500;
                    accelX = 0;
                    accelZ = 0;
                    playSound(14, 146, 1);
                    switch(levelChoice)
                    {
                    case 0:
                        layoutTextBox(labels[92], 4194303, false, false, 4, 51151, -1, -1);
                        break;

                    case 1:
                        layoutTextBox(labels[93], 4194303, false, false, 4, 51151, -1, -1);
                        break;

                    case 3:
                        layoutTextBox(labels[94], 4194303, false, false, 4, 51151, -1, -1);
                        break;

                    case 4:
                        layoutTextBox(labels[95], 4194303, false, false, 4, 51151, -1, -1);
                        break;

                    default:
                        break;
                    }
                    setPending(false, Integer.MAX_VALUE);
                    return;
                }
                levelChoice = -1;
                resetText();
                bonusActive = false;
                stopIfCurrent(14);
                // The ending branch needs the values for choices 0, 1, 3 and 4 to reach 100 and
                // bit 0 of entry 107 to be set.
                if(indexOffsets[0] >= 100 && indexOffsets[1] >= 100 && indexOffsets[3] >= 100 && indexOffsets[4] >= 100 && (flags2[107] & 1) == 1)
                {
                    setScrollTarget(49152, 31744, false);
                    setPending(true, Integer.MAX_VALUE);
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
                if(gameTimer < 5500)
                {
                    gameTimer = 5500;
                    accelX = 0;
                    accelZ = 0;
                    setPending(false, Integer.MAX_VALUE);
                    playSound(9, 165, 1);
                    return;
                }
                if(gameMode == 5)
                {
                    stopIfCurrent(9);
                    setPhase(0, 0);
                    // difficulty wraps from 4 back to 0. The score is put into rankScores before
                    // writeSlot and saveRecord so the saved record includes it.
                    initLevel((difficulty + 1) % 5);
                    rankScores[currentStage] = lastScore;
                    writeSlot();
                    saveRecord();
                    onMenuItem(0);
                    musicOn = false;
                    showInfoScreen();
                    return;
                }
                if(gameMode == 6 && gameTimer >= 104080)
                {
                    bonusReady = true;
                    setPhase(9, 0);
                }
                return;

            case 7:
                setPending(true, Integer.MAX_VALUE);
                setPhase(8, 0);
                return;

            case 8:
            case 9:
                return;

            default:
                if(inGameplay)
                {
                    if(musicEnabled)
                    {
                        showTextBox(labels[86], 4194303, true, true);
                        inGameplay = true;
                        flagBits |= 1;
                        musicEnabled = false;
                        return;
                    }
                    if(confirmPending)
                    {
                        if(!scrollDown(1))
                        {
                            entityData[4] = 0;
                            resetText();
                            bonusActive = false;
                            if(!bossDefeated)
                            {
                                // With a non-negative nextRandom this gives an angle of 45 to 134.
                                // Index (i1 + 270) % 360 is a quarter turn back, so in a 360-entry
                                // sine table its negation is the cosine. Both parts are divided by
                                // 8.
                                int i1 = 45 + nextRandom() % 90;
                                setSprite(0, 49280, 73088, sineTable[i1] >> 3, -sineTable[(i1 + 270) % 360] >> 3, 2300, false, -1, true);
                                playSound(38, 190, 1);
                                emitterTimer = 2000;
                            }
                            inGameplay = false;
                            confirmPending = false;
                        }
                        return;
                    }
                    if(!scrollDown(1))
                    {
                        resetText();
                        bonusActive = false;
                        inGameplay = false;
                    }
                }
                return;
            }
        }
    }

    /** Handles a pointer drag: a long enough drag starts a move in its main direction. */
    private static void handleDragInput(int keys)
    {
        // A tap in the menu area restarts instead of being used as a drag.
        if(codeMatches(keys, 57) && isPointerInMenu())
        {
            restartGame();
            return;
        }
        if(codeMatches(keys, 57))
        {
            for(int i = 0; i < 12; i++)
            {
                if(buttonHeld[i] != 0)
                {
                    updateUnitState(i);
                }
            }

        }
        if(codeMatches(keys, 57) && !gamePaused && phase2 != 2 && aiState <= 0 && !stopped)
        {
            int dx = playerX - bonusTimer;
            int dy = cameraX - loadStage;
            // Only a drag longer than 16 in summed x and y distance counts. Equal x and y
            // distances count as vertical.
            if((abs(dx) + abs(dy)) > 16)
            {
                if(abs(dx) > abs(dy))
                {
                    if(dx <= 0)
                    {
                        startTransition(0);
                        return;
                    }
                    startTransition(1);
                } else
                {
                    if(dy > 0)
                    {
                        startTransition(3);
                        return;
                    }
                    startTransition(2);
                }
            }
        }
    }

    /**
     * 显示游戏得分榜页面
     */
    private static void showScoreboard()
    {
        // This is an insertion sort of indices by rankScores, highest first, and equal scores keep
        // index order. Indices are stored as bytes, so colorCount must stay below 128.
        byte order[] = new byte[colorCount];
        for(int i = 0; i < colorCount; i++)
        {
            order[i] = (byte)i;
            for(int j = i; j > 0; j--)
            {
                if(rankScores[order[j - 1]] < rankScores[i])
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
        if(gammaLevel == 5)
        {
            sbContent.append(labels[30]);
            sbContent.append("\n\n");
            for(int k = 0; k < colorCount; k++)
            {
                byte sb = order[k];
                String args[] = {
                    (new StringBuffer()).append(k + 1).toString(), recordNames[sb], (new StringBuffer()).append(rankScores[sb]).toString()
                };
                sbContent.append(formatString(labels[29], args));
                if(k + 1 < colorCount)
                {
                    sbContent.append("\n");
                }
            }

        } else
        {
            sbContent.append(labels[31]);
            sbContent.append("\n\n");
            for(int i1 = 0; i1 < 10; i1++)
            {
                // highScores holds 20 values: entry i fills the third field and entry i + 10 fills
                // the first.
                String args1[] = {
                    (new StringBuffer()).append(highScores[i1 + 10]).toString(), highScoreNames[i1], (new StringBuffer()).append(highScores[i1]).toString()
                };
                // Mark entries set in the current game
                for(int j1 = 0; j1 < colorCount; j1++)
                {
                    if(highScoreNames[i1].equals(recordNames[j1]) && highScores[i1] == rankScores[j1])
                    {
                        sbContent.append('\030');
                        break;
                    }
                }

                sbContent.append(formatString(labels[29], args1));
                if(i1 + 1 < 10)
                {
                    sbContent.append("\n");
                }
            }

        }
        // The panel size matches the frame renderFrame draws for these pages, so change both
        // together.
        openPanel(0, sbContent.toString(), 8, 8, 224, 319 - getFontHeight(0) - 8 - 8, 8, 8, 8, true);
    }

    /**
     * Advances every active animation by the elapsed time and updates the
     * visibility flag of its entry; expired animations are removed.
     */
    private static void updateParticles(int delta)
    {
        for(int i = 0; i < activeCount; i++)
        {
            // Each animation takes two ints. The first holds the entry index from bit 20 up, a
            // step timer in bits 6 to 19 and the step number in bits 0 to 5. In the second, bit 31
            // means mark idle on expiry instead of clearing. Bits 22 to 29 pick the pattern, and
            // bits 0 to 21 hold the remaining time.
            int v = activeList[i << 1] >> 20;
            int flipPattern = (activeList[(i << 1) + 1] >> 22) & 0xFF;
            int fallPattern = (activeList[i << 1] >> 6) & 0x3FFF;
            int fallStep = activeList[i << 1] & 0x3F;
            int lifetime = activeList[(i << 1) + 1] & 0x3FFFFF;
            boolean flipAtEnd = (activeList[(i << 1) + 1] & 0x80000000) != 0;

            // A pattern is two ints in fontData. The low 6 bits of the first give its length in
            // steps and the rest give the time per step. The second holds one visibility bit per
            // step.
            int mask = fontData[(flipPattern << 1) + 1];
            int rowBits = fontData[flipPattern << 1] & 0x3F;
            int stepsPerFall = fontData[flipPattern << 1] >> 6;

            // 0x3FFFFF marks an endless animation
            if(lifetime < 0x3FFFFF && (lifetime -= delta) < 0)
            {
                if(flipAtEnd)
                {
                    markIdle(v);
                } else
                {
                    clearEntry(v);
                }
                // The stepped-back index makes the loop read slot i again. markIdle or clearEntry
                // must therefore take this entry out of the list. Otherwise the same stored
                // lifetime expires again on every pass.
                i--;
                continue;
            }

            fallPattern += delta;
            // Both loops need a step time and a length of at least 1, since a zero never ends
            // them. Example: step time 100, timer 30 and delta 250 give timer 80 and two more
            // steps.
            while(fallPattern >= stepsPerFall)
            {
                fallPattern -= stepsPerFall;
                fallStep++;
            }
            while(fallStep >= rowBits)
            {
                fallStep -= rowBits;
            }
            // Step 0 reads the highest of the pattern's bits. With 4 steps, step 1 tests bit 2 of
            // the mask.
            boolean flip = ((mask & (1L << (rowBits - 1 - fallStep))) > 0L);
            // renderFrame tests bit 0 of this byte on map parts to decide whether to draw. So 3
            // means shown and 2 means hidden.
            flags2[v] = (byte)((flip ? 1 : 0) + 2);
            activeList[i << 1] = (v << 20) | (fallPattern << 6) | fallStep;
            activeList[(i << 1) + 1] = (flipAtEnd ? Integer.MIN_VALUE : 0) | (flipPattern << 22) | lifetime;
        }

    }

    /** Sets a fixed camera target; with clamp set it is kept inside the map. */
    private static void setScrollTarget(int x, int y, boolean flipW)
    {
        targetX = x;
        targetY = y;
        bonusActive = true;
        flipH = flipW;
    }

    /** Whether the camera is within two pixels (512 in 1/256 units) of its target. */
    private static boolean isNearScrollTarget()
    {
        int dx = cameraX2 - targetX;
        if(dx < -512 || dx > 512)
        {
            return false;
        }
        int dy = brightnessLevel - targetY;
        return dy >= -512 && dy <= 512;
    }

    /** Eases the camera toward the scroll target or the player. */
    private static void updateCamera(int segments)
    {
        int x;
        int y;
        // A set scroll target takes priority over the player position.
        if(bonusActive)
        {
            x = targetX;
            y = targetY;
        } else
        {
            // Entity positions sit in the low 24 bits, and the shift pair sign-extends them. Units
            // are 1/256 pixel.
            x = (entityData[0] << 8) >> 8;
            y = (entityData[1] << 8) >> 8;
        }

        if(!bonusActive || flipH)
        {
            // Keep the target inside the map bounds before easing.
            if(SCREEN_WIDTH > rainDrops)
            {
                // For a map wider than the screen, the centre is held in [baseX + 120, baseX +
                // rainDrops - 120], so nothing outside the map shows. For a narrower map the
                // bounds swap and the map stays fully in view. Example: rainDrops 400 with baseX 0
                // keeps the centre between 120 and 280 pixels. Equal sizes leave it unclamped.
                if(-((x >> 8) - baseX) + rainDrops > SCREEN_CENTER_X)
                {
                    x = (baseX + rainDrops - SCREEN_CENTER_X) << 8;
                } else
                if(SCREEN_CENTER_X - ((x >> 8) - baseX) < 0)
                {
                    x = (baseX + (SCREEN_CENTER_X)) << 8;
                }
            } else
            if(SCREEN_WIDTH < rainDrops)
            {
                if(-((x >> 8) - baseX) + rainDrops < SCREEN_CENTER_X)
                {
                    x = (baseX + rainDrops - SCREEN_CENTER_X) << 8;
                } else
                if(SCREEN_CENTER_X - ((x >> 8) - baseX) > 0)
                {
                    x = (baseX + (SCREEN_CENTER_X)) << 8;
                }
            }
            // The same rule applies vertically, with snowFlakes and a centre of 144.
            if(SCREEN_HEIGHT > snowFlakes)
            {
                if(-((y >> 8) - baseY) + snowFlakes > SCREEN_CENTER_Y)
                {
                    y = (baseY + snowFlakes - SCREEN_CENTER_Y) << 8;
                } else
                if(SCREEN_CENTER_Y - ((y >> 8) - baseY) < 0)
                {
                    y = (baseY + (SCREEN_CENTER_Y)) << 8;
                }
            } else
            if(SCREEN_HEIGHT < snowFlakes)
            {
                if(-((y >> 8) - baseY) + snowFlakes < SCREEN_CENTER_Y)
                {
                    y = (baseY + snowFlakes - SCREEN_CENTER_Y) << 8;
                } else
                if(SCREEN_CENTER_Y - ((y >> 8) - baseY) > 0)
                {
                    y = (baseY + (SCREEN_CENTER_Y)) << 8;
                }
            }
            // The clamped value is stored back, so isNearScrollTarget compares against a point the
            // camera can reach.
            targetX = x;
            targetY = y;
        }
        // A pending snap jumps straight to the target once; later calls ease again.
        if(cameraSnap)
        {
            cameraX2 = x;
            brightnessLevel = y;
            cameraSnap = false;
        } else
        {
            // Each call moves segments/256 times 104/256 of the remaining distance. A 100-pixel
            // gap (25600) with segments 256 gives a step of 10400, about 40.6 pixels. The first
            // product must fit in an int, so a gap near 2^23 with segments 256 overflows.
            cameraX2 += ((((x - cameraX2) * segments) >> 8) * SMALL_DELTA) >> 8;
            brightnessLevel += ((((y - brightnessLevel) * segments) >> 8) * SMALL_DELTA) >> 8;
        }
    }

    /**
     * Draws one frame: the scoreboard pages, or the map with its parts,
     * layered scenery and the entities sorted by depth.
     */
    private static void renderFrame()
    {
        if(gammaLevel == 5 || gammaLevel == 6)
        {
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, SCREEN_WIDTH, 320);
            graphics2.setColor(789);
            graphics2.fillRect(8, 8, 224, 319 - getFontHeight(0) - 8 - 8);
            graphics2.setColor(32894);
            graphics2.drawRect(8, 8, 224, 319 - getFontHeight(0) - 8 - 8);
            graphics2.setColor(51151);
            drawRows(boxX2, boxY2, boxW, boxH);
            drawSoftKeys(28, -1);
            boolean upArrow = false;
            if(boxH > 0)
            {
                upArrow = true;
            }
            boolean downArrow = false;
            if(boxH < brightness)
            {
                downArrow = true;
            }
            drawScrollArrows(upArrow, downArrow);
            return;
        }
        if(gamePaused)
        {
            // While paused, nothing after the scene is drawn until loaded is set.
            paintScene(268435456, 0, 0);
            if(!loaded)
            {
                return;
            }
        }

        // The play area runs from y 31 to 320, so 31 is added to the vertical offset.
        int camX = SCREEN_CENTER_X - (cameraX2 >> 8);
        int camY = SCREEN_CENTER_Y - (brightnessLevel >> 8) + 31;
        // Center a small map, otherwise keep the view inside its margins.
        if(SCREEN_WIDTH > cameraWidth + 32 + 32)
        {
            // Shift binds looser than minus, so this is (240 - cameraWidth) / 2. A 100-pixel map
            // gets camX 70.
            camX = SCREEN_WIDTH - cameraWidth - 32 + 32 >> 1;
        } else
        if(camX > 32)
        {
            // Otherwise the map edge may come at most 32 pixels inside the screen on either side.
            camX = 32;
        } else
        if(camX < SCREEN_WIDTH - cameraWidth - 32)
        {
            camX = SCREEN_WIDTH - cameraWidth - 32;
        }
        // Vertical margins are 24 above (55 - 31) and 40 below. A 150-pixel map is placed at (289
        // - 150 - 64) / 2 + 31 = 68.
        if(SCREEN_HEIGHT > cameraHeight + 24 + 40)
        {
            camY = (SCREEN_HEIGHT - cameraHeight - 24 - 40 >> 1) + 31;
        } else
        if(camY > 55)
        {
            camY = 55;
        } else
        if(camY < 320 - cameraHeight - 40)
        {
            camY = 320 - cameraHeight - 40;
        }

        if(SCREEN_WIDTH >= rainDrops || SCREEN_HEIGHT >= snowFlakes)
        {
            // Black backdrop when the map does not cover the play area.
            graphics2.setColor(0);
            graphics2.fillRect(0, 31, SCREEN_WIDTH, SCREEN_HEIGHT);
        }
        // These are stored before the shake offset, so the tap split in processInput ignores
        // shaking.
        targetX2 = camX;
        marginY = camY;
        setClip(0, 31, SCREEN_WIDTH, SCREEN_HEIGHT);

        if(shakeTimer > 0)
        {
            // The offset cycles from 0 to 3 pixels with the timer. boneDepth 0 to 3 picks left,
            // right, up or down, and any other value gives none.
            int off = (shakeTimer & 7) >> 1;
            camX += (boneDepth == 0) ? -off : (boneDepth == 1 ? off : 0);
            camY += (boneDepth == 2) ? -off : (boneDepth == 3 ? off : 0);
        }

        paintScene(-1, camX, camY);

        // Map parts of every layer except the one the entities walk on.
        for(int layer = 4; layer >= 0; layer--)
        {
            if(layer != phase2)
            {
                // boneParents holds each layer's first part at [layer] and its part count at
                // [layer + 5]. From index 10 come five shorts per part: frame, x, y, transform,
                // and depth times two. A negative frame hides the part.
                for(int part = boneParents[layer]; part < boneParents[layer] + boneParents[layer + 5]; part++)
                {
                    if(boneParents[10 + part * 5] >= 0 && (flags2[part] & 1) == 1)
                    {
                        // 256 * v >> 16 turns the frameTriggers offset into v >> 8 pixels.
                        int partX = camX + boneParents[10 + part * 5 + 1] + (256 * frameTriggers[part << 1] >> 16);
                        int partY = camY + boneParents[10 + part * 5 + 2] + (256 * frameTriggers[(part << 1) + 1] >> 16);
                        if(partX < SCREEN_WIDTH && partY < 320 && partX + getFrameWidth(boneParents[10 + part * 5]) > 0 && partY + getFrameHeight(boneParents[10 + part * 5]) > 0)
                        {
                            drawFrame(boneParents[10 + part * 5], partX, partY, 20, boneParents[10 + part * 5 + 3]);
                        }
                    }
                }
            }
        }

        // Entity layer: parts, scenery and entities interleaved by depth.
        int itemPart = boneParents[phase2];
        for(int depth = 0; depth <= 7; depth++)
        {
            // Parts of the entity layer must be sorted by depth from 0 to 7. This loop only
            // advances while a part's depth equals the current one. A part out of order or deeper
            // than 7 stops the drawing of every later part.
            for(; itemPart < boneParents[phase2] + boneParents[phase2 + 5] && depth == boneParents[10 + itemPart * 5 + 4] >> 1; itemPart++)
            {
                if(boneParents[10 + itemPart * 5] >= 0 && (flags2[itemPart] & 1) == 1)
                {
                    int itemX = camX + boneParents[10 + itemPart * 5 + 1] + (256 * frameTriggers[itemPart << 1] >> 16);
                    int itemY = camY + boneParents[10 + itemPart * 5 + 2] + (256 * frameTriggers[(itemPart << 1) + 1] >> 16);
                    if(itemX < SCREEN_WIDTH && itemY < 320 && itemX + getFrameWidth(boneParents[10 + itemPart * 5]) > 0 && itemY + getFrameHeight(boneParents[10 + itemPart * 5]) > 0)
                    {
                        drawFrame(boneParents[10 + itemPart * 5], itemX, itemY, 20, boneParents[10 + itemPart * 5 + 3]);
                    }
                }
            }
            paintScene(depth, camX, camY);
            // State 3 draws the map without entities.
            if(gammaLevel != 3)
            {
                for(int i = 0; i < enemyCount3; i++)
                {
                    if(entityData[i * 6 + 4] != depth)
                    {
                        continue;
                    }

                    // Pick the entity's frame from its current state.
                    int spriteId;
                    if(phase2 == 2)
                    {
                        int frame = -1;
                        if(specialMode > 1)
                        {
                            if(specialFrameTime < 0)
                            {
                                // The low 8 bits of aiCooldown drive a blink that hides the frame
                                // in the upper half of each 256 cycle. A negative cooldown never
                                // hides it.
                                if(inGameplay || aiCooldown < 0 || (aiCooldown & 0xff) < 128)
                                {
                                    frame = 150;
                                }
                            } else
                            {
                                // Each frame of this animation lasts 240. Step 0 shows 26 and
                                // steps 1 to 5 show 151 to 155. After that 150 stays and the timer
                                // is set to -1 to end the animation.
                                int step = specialFrameTime / 240;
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
                                    specialFrameTime = -1;
                                }
                            }
                        } else
                        if(specialMode > 0)
                        {
                            frame = 156;
                            if(aiCooldown > 0 && (aiCooldown & 0xff) > 127)
                            {
                                frame = -1;
                            }
                        }
                        spriteId = frame;
                    } else
                    if(gameMode != 8 && gameMode != 9 && !confirmPending && emitterTimer < 0)
                    {
                        if((bodyFlags[i] & 1) != 0 && bodyTimer[i] > 0 && bodyTimer[i] < 600)
                        {
                            // fr runs from 0 to 8 as the timer falls from 599 to 1. This gives
                            // frames 22 to 28, then back to 27 and 26.
                            int fr = 9 * (600 - bodyTimer[i]) / 600;
                            spriteId = 22 + ((fr > 6) ? (12 - fr) : fr);
                        } else
                        {
                            // With more than one entity, entity 0 always uses frame 31.
                            spriteId = enemyCount3 > 1 && i == 0 ? 31
                                    : aiState > 0 ? (aiState & 0xff) < 128 ? 31 : 26
                                    : blinkTimer > 0 ? (blinkTimer & 0xff) < 128 ? 29 : 30 : 26;
                        }
                    } else
                    {
                        spriteId = -1;
                    }

                    // Entity positions are 24-bit signed values in 1/256 pixels.
                    if((bodyTimer[i] < 600 || (bodyFlags[i] & 1) == 0) && spriteId >= 0)
                    {
                        // Subtracting half the frame size (size << 7 in 1/256 units) centres the
                        // frame on the position. x 25600 with width 20 draws at camX + 90.
                        drawFrame(spriteId, camX + (((entityData[i * 6] << 8) >> 8) - (getFrameWidth(spriteId) << 7) >> 8), camY + (((entityData[i * 6 + 1] << 8) >> 8) - (getFrameHeight(spriteId) << 7) >> 8), 20, 0);
                    }
                }
            }
        }

        // The clip is reset to the full 320-line screen for any later drawing.
        setClip(0, 0, SCREEN_WIDTH, 320);
        dirtyFlag2 = false;
    }


}
