import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

/**
 * Full-screen canvas. All state is static, timings are in milliseconds, and drawing assumes a 240
 * by 320 screen.
 */
public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
    private static int frameCounter;
    private static int phase;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] imageData = new byte[13024];
    private static int hudHeight;
    /**
     * MIDP constants: proportional face, bold style, large size.
     */
    private static Font font = Font.getFont(64, 1, 16);
    private static int scrollY;
    private static int scrollX;
    private static int frameDelta;
    private static int cameraY2;
    private static int cursorX2;
    private static boolean paused;
    private static String[] labels = new String[133];
    private static int cameraCenterX;
    private static int horizonLevel;
    private static int accelX;
    private static int accelZ;
    private static int textX;
    private static short[] fontWidths; // int16
    private static short[] fontHeights; // int16
    private static short[] shadeWidths;
    private static short[] shadeHeights;
    private static int shadeTexture;
    private static int fontSize;
    private static int dropCounter;
    private static int fontFace;
    private static int lastState;
    private static int shadowColor;
    private static int bgColor;
    private static int fgColor;
    private static int highlightColor;
    private static int alpha;
    private static int blendMode;
    private static int clipX;
    private static int clipY;
    private static int difficulty;
    private static int gameTimer;
    private static boolean ambientLight;
    private static int lastScore;
    private static int bonusLevel;
    private static int paddingX;
    private static VolumeControl volumeControl;
    private static int[] levelData;
    private static Graphics graphics2;
    private static int nextSparkleTimer;
    private static int[] bandColors;
    private static short[] boneTable;
    private static int[] entityData;

    /**
     * Advances the scripted sequence by i milliseconds. Each block is keyed to a range of
     * gameTimer. The countdowns in the >= 9800 block re-arm at random once they go negative.
     */
    private static void advanceTimeline(int i) {
        gameTimer += i;
        if (gameTimer < 1500) {
            updateParticles(i);
        }
        if (gameTimer < 5500) {
            int j=0;
            int j1=0;
            int k = 0;
            ambientLight = true;
            // sparks are emitted in 75 ms steps, using a local copy of the timeline
            int t = gameTimer;
            // fontSize carries the leftover milliseconds between calls, so a long frame emits
            // several steps and a short one may emit none. t advances with each step, so those
            // sparks land at their own timeline positions.
            for (fontSize += i; fontSize > 75; fontSize -= 75) {
                int l = t;
                if (l < 500) {
                    // Positions are fixed point with 8 fraction bits. At l = 250, j1 = 31 << 8 =
                    // 7936 and k = 1920, giving a pair mirrored around 49152.
                    j1 = (l * 62 << 8) / 500;
                    k = (l * 15 << 8) / 500;
                    addSpark(49152 + j1, k);
                    addSpark(49152 - j1, k);
                } else if (l < 1000) {
                    l -= 500;
                    j = 3840 + (l * 65 << 8) / 500;
                    addSpark(65024, j);
                    addSpark(33280, j);
                } else if (l < 1500) {
                    l -= 1000;
                    j1 = (l * 20 << 8) / 500;
                    k = 20480 + (l * 32 << 8) / 500;
                    addSpark(65024 - j1, k);
                    addSpark(33280 + j1, k);
                } else if (l < 2500) {
                    l -= 1500;
                    // The drop grows with l on every 75 ms step, so entityData[1] falls faster
                    // each step.
                    entityData[1] -= (l * 75) >> 4;
                } else {
                    entityData[1] = 84480;
                    l -= 2500;
                    for (int i2 = 0; i2 < 1 + l / 1500; i2++) {
                        // One spark per step, plus one more for every 1500 ms past 2500, each
                        // inside a 128 by 115 box at boneTable[4], boneTable[5].
                        addSpark((boneTable[4] + nextRandom() % 128) << 8, (boneTable[5] + nextRandom() % 115) << 8);
                    }
                }
                t += 75;
            }
        } else if ((gameTimer - i) < 5500) {
            accelX = 0;
            accelZ = 0;
            playSound(9, 165, 1);
            boolean flag = false;
            setPending(false, 0x7fffffff);
        }
        if (gameTimer >= 9800) {
            nextSparkleTimer -= i;
            bgColor -= i;
            highlightColor -= i;
            alpha += i;
            blendMode -= i;
            clipX -= i;
            if (nextSparkleTimer < 0 && nextRandom() % 6 == 0) {
                nextSparkleTimer = 120 + nextRandom() % 600;
                if (true) {
                    nextRandom();
                }
            }
            if (bgColor < 0 && nextRandom() % 8 == 0) {
                bgColor = 100 + nextRandom() % 220;
                fgColor = 30 + (nextRandom() & 0x1f);
            }
            if (highlightColor < 0 && nextRandom() % 12 == 0) {
                highlightColor = 50 + nextRandom() % 300;
                alpha = 256 + (nextRandom() & 0x1ff);
            }
            if (blendMode < 0) {
                // clipX is the 30..129 ms gap in which renderFrame2 skips the wireframe.
                clipX = 30 + nextRandom() % 100;
                int j3;
                // The random spread shrinks from 1200 ms at 9800 to a floor of 1000 ms from 10800
                // on. The +1200 keeps blinks at least 1200 ms apart beyond the clipX gap.
                if ((j3 = (6000 - ((gameTimer - 9800))) / 5) < 1000) {
                    j3 = 1000;
                }
                blendMode = clipX + 1200 + nextRandom() % j3;
            }
        }
        if (gameTimer >= 15200) {
            // Same crossing test: the text box is laid out only on the frame that reaches 15200.
            if ((gameTimer - i) < 15200) {
                if (difficulty < 4) {
                    layoutTextBox(labels[96], 0x3fffff, false, false, 12, 0xc7cf, -1, -1);
                } else {
                    layoutTextBox(labels[97], 0x3fffff, false, false, 12, 0xc7cf, -1, -1);
                }
            }
        }
        int state;
        if (difficulty >= 4 && (state = gameTimer) >= 15200) {
            if (fontFace == 0) {
                // fontFace still holds 0 only on the first frame past 15200, before it is set
                // below.
                playSound(10, 250, 1);
            }
            if (state < 24088) {
                fontFace = 1;
            } else if (state < 55196) {
                fontFace = 2;
            } else {
                // After 55196 each stage lasts 4444 ms, so stage 14 begins at 104080, the time
                // that enables soft key 28 in renderFrame2.
                fontFace = 3 + (state - 55196) / 4444;
            }
            if (fontFace != lastState) {
                if (fontFace >= 3) {
                    // Stages 3..13 show labels 120..130. Stage 14 shows 131, or 132 when paddingX
                    // is 384.
                    int iTextType = 120 + fontFace - 3;
                    if (fontFace == 14) {
                        iTextType = 131;
                        if (paddingX == 384) {
                            iTextType = 132;
                        }
                    }
                    if (fontFace <= 14) {
                        wrapText(512, labels[iTextType], 240, 65536, true);
                    }
                }
            } else {
                if (fontFace == 2 && gameTimer >= 37420) {
                    int j2;
                    // j2 steps from -1 to 3, once per 4444 ms, across the 17776 ms before 55196.
                    // For example, gameTimer 46308 leaves 8888, and 8888*4/17776 = 2, so j2 = 1.
                    // Comparing with dropCounter makes each label, and the score bonus, happen
                    // only when j2 changes.
                    if ((j2 = 3 - ((55196 - gameTimer) << 2) / 17776) != dropCounter) {
                        String s3 = labels[j2 + 116];
                        if (j2 == 1) {
                            s3 = replacePlaceholder(s3, new StringBuffer().append(lastScore).toString(), 1);
                        }
                        if (j2 == 2) {
                            s3 = replacePlaceholder(s3, new StringBuffer().append(bonusLevel).toString(), 1);
                        }
                        if (j2 == 3) {
                            lastScore += bonusLevel * 50000;
                            s3 = replacePlaceholder(s3, new StringBuffer().append(lastScore).toString(), 1);
                        }
                        wrapText(512, s3, 240, 65536, true);
                        dropCounter = j2;
                    }
                }
            }
            lastState = fontFace;
            if (fontFace >= 3) {
                if (fontFace < 15) {
                    // Position within the current 4444 ms stage, 0..4443, which renderFrame2 turns
                    // into the text slide.
                    shadowColor = (state - 55196) % 4444;
                }
                if (fontFace >= 14) {
                    fontFace = 19;
                }
            }
        }
    }
    
    /**
     * Draws the sequence once gameTimer reaches 5500. Before that nothing is drawn.
     */
    private static void renderFrame2() {
        if (gameTimer < 5500) {
            return;
        }
        int i1 = 319 - getFontHeight(0) - 6;
        // Shrunken frame. With i1 = 300 it starts at y 28 with height 68, instead of y 3 with
        // height 300.
        int k1 = 3 + (i1 >> 1) - (i1 * 80) / 192;
        int l1 = (i1 * 44) / 192;
        boolean flag = true;
        if (gameTimer < 6000 || gameTimer >= 9300) {
            k1 = 3;
            l1 = i1;
        } else if (gameTimer >= 6000 && gameTimer < 6500) {
            // Linear shrink over 500 ms, reversed over 8800..9300. flag is false only while the
            // frame moves.
            k1 = 3 + ((k1 - 3) * (gameTimer - 6000)) / 500;
            l1 = i1 + ((l1 - i1) * (gameTimer - 6000)) / 500;
            flag = false;
        } else if (gameTimer >= 8800 && gameTimer < 9300) {
            k1 += ((3 - k1) * (gameTimer - 8800)) / 500;
            l1 += ((i1 - l1) * (gameTimer - 8800)) / 500;
            flag = false;
        }
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 240, 320);
        if (difficulty >= 4 && fontFace == 2 && gameTimer >= 30754) {
            graphics2.setColor(0x2939);
            int i3;
            if ((i3 = gameTimer - 30754) < 2222) {
                int l3 = 240 - (i3 * 240) / 2222;
                for (int j4 = 0; j4 < 320; j4 += 8) {
                    graphics2.drawLine(0, j4, l3, j4);
                }
                for (int k4 = 0; k4 < 240; k4 += 8) {
                    graphics2.drawLine(k4, 0, k4, 320);
                }
            } else if (i3 < 4444) {
                int i4 = 320 - ((i3 - 2222) * 320) / 2222;
                for (int l4 = 0; l4 < 240; l4 += 8) {
                    graphics2.drawLine(l4, 0, l4, i4);
                }
            }
        }
        boolean flag1 = false;
        if (gameTimer < 30754) {
            flag1 = true;
        }
        drawCornerFrame(0xc7cf, 3, k1, 234, l1, flag, flag1);
        // The screen is cleared after the frame is drawn, so the frame no longer shows once the
        // stages pass 55196.
        if (gameTimer >= 55196) {
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 240, 320);
        }
        for (int j3 = 0; j3 < 5; j3++) {
            if (gameTimer >= 9800) {
                // 600 ms cycle: 300 ms red, 300 ms dim.
                bandColors[j3] = gameTimer % 600 < 300 ? 0xff0000 : 0x4c57;
            } else if (j3 == 2) {
                if (gameTimer < 6700) {
                    bandColors[j3] = 0xc7cf;
                } else if (gameTimer < 8600) {
                    bandColors[j3] = gameTimer % 600 < 300 ? 0xff0000 : 0x4c57;
                } else {
                    bandColors[j3] = 0x4c57;
                }
            } else {
                bandColors[j3] = 0x4c57;
            }
        }

        if (gameTimer < 9800) {
            drawModel(0, 0, 240, 319 - getFontHeight(0), gameTimer >> 4);
        } else if (gameTimer < 14700) {
            // The spin accelerates. At 1000 ms past 9800 the extra term is 1000000 >> 14 = 61.
            int k = (gameTimer >> 4) + (((gameTimer - 9800) * (gameTimer - 9800)) >> 14);
            int l = 0;
            int i2 = 0;
            int j2 = 319 - getFontHeight(0);
            if (nextSparkleTimer >= 0) {
                l = (nextRandom() & 0x7f);
            }
            if (bgColor >= 0) {
                k -= fgColor;
            }
            if (highlightColor >= 0) {
                int k2 = (j2 * alpha) >> 8;
                i2 = -((k2 - j2) >> 1);
                j2 = k2;
            }
            if (clipX < 0) {
                drawWireframe(textX, fontHeights, fontWidths, 0, i2, 240, j2, k, 0x17000, 2100, l);
            }
        } else if (gameTimer >= 15200) {
            if (difficulty < 4 || gameTimer < 15200) {
                drawTextBox();
            }
        }
        if (difficulty >= 4) {
            if (fontFace == 1) {
                drawTextBox();
            }
            if (fontFace == 2) {
                if (gameTimer < 37420) {
                    int i5 = gameTimer - 24088;
                    int k5;
                    // k5 is rounded down to an even count, so the lit bands change every 1666 ms
                    // rather than every 833.
                    if ((k5 = i5 / 833) > 0 && (k5 & 1) == 1) {
                        k5--;
                    }
                    for (int i6 = 0; i6 < 7; i6++) {
                        if (i5 > 8888) {
                            // Past 8888 ms all bands fade toward 0, with weight 0..256 over 4444
                            // ms.
                            int k6 = ((i5 - 8888) << 8) / 4444;
                            bandColors[i6] = blendColor(0x4c57, 0, k6);
                        } else if ((7 - i6 - 1) > (k5 - 4)) {
                            bandColors[i6] = 0xc7cf;
                        } else {
                            bandColors[i6] = 0x4c57;
                        }
                    }

                    int j6;
                    // Zoom falls by 0xffff every 2499 ms and reaches the floor of 2100, the value
                    // used for the earlier wireframe, at i5 = 2499.
                    if ((j6 = 67635 - i5 * 0xffff / 2499) < 2100) {
                        j6 = 2100;
                    }
                    drawWireframe(shadeTexture, shadeHeights, shadeWidths, 0, 0, 240, 320, (i5 >> 6) % 360, 0x17000, j6, 0);
                } else {
                    int l5;
                    // The blend weight ramps over the 1111 ms at each end of every 4444 ms slot.
                    // The middle 2222 ms use the full colour.
                    if ((l5 = (55196 - gameTimer) % 4444) < 1111) {
                        graphics2.setColor(blendColor(0, 0xc7cf, (l5 << 8) / 1111));
                    } else if (l5 > 3333) {
                        graphics2.setColor(blendColor(0, 0xc7cf, ((4444 - l5) << 8) / 1111));
                    } else {
                        graphics2.setColor(0xc7cf);
                    }
                    drawRows(512, 0, 160 - ((horizonLevel * getFontHeight(512)) >> 1), 0);
                }
            }
            if (fontFace >= 3) {
                int i7 = (horizonLevel * getFontHeight(512)) >> 1;
                int l7;
                if (((fontFace & 1) != 0) && (fontFace != 19)) {
                    // Odd stages slide from -256 to 256 and even ones back, so consecutive stages
                    // alternate direction. Stage 19 holds at 0 in its second half.
                    l7 = -256 + ((shadowColor << 9) / 4444);
                } else {
                    l7 = 256 - ((shadowColor << 9) / 4444);
                }
                if (fontFace == 19 && shadowColor > 2222) {
                    l7 = 0;
                }
                int i8;
                // l7 stays within ±256, so the product peaks at 2048*256*2048 = 2^30 and still
                // fits an int. At l7 = 256, k7 = 8192, outside ±3200, so the text is hidden at
                // both ends of a stage and crosses the middle near l7 = 0.
                int k7 = (i8 = (l7 * l7 * l7) >> 13) * l7 * i8 >> 17;
                if (i7 > 160) {
                    k7 += l7 << 3;
                }
                int l8;
                // Signed square, within ±256, that shifts every dot size along with the slide.
                int k8 = l8 = (l7 * abs(l7)) >> 8;
                for (int i9 = 0; i9 < 320; i9 += 16) {
                    int k9 = 0;
                    boolean flag5 = false;
                    boolean flag7 = false;
                    int l9 = 1;
                    if ((((fontFace - 1) >> 1) & 1) == 0) {
                        flag7 = true;
                    }
                    if ((((fontFace - 1) >> 2) & 1) == 1) {
                        flag5 = true;
                    }
                    if (fontFace == 13) {
                        flag7 = false;
                    }
                    switch (fontFace % 5) {
                    case 1:
                    case 2:
                        l9 = 3;
                        break;

                    case 0:
                        k9 = (i9 - 320) * (i9 - 320);
                        l9 = ((fontFace + 3) * 3 >> 2) % 2;
                        break;

                    case 3:
                        k9 = (i9 - 160) * (i9 - 160);
                        l9 = ((fontFace + 3) * 3 >> 2) % 2;
                        break;

                    case 4:
                        k9 = i9 * 160;
                        l9 = ((fontFace + 3) * 3 >> 2) % 2;
                        break;
                    }
                    int i10 = (fontFace + 1) % 3;
                    // Java's % keeps the sign of the dividend, so the 0x40000000 bias keeps k11
                    // positive and its remainder in 0..512 while scrollY << 4 stays small.
                    int j10 = k9 + (0x40000000 - (scrollY << 4));
                    for (int l10 = 0; l10 < 240; l10 += 16) {
                        int i11 = (l10 - (240 >> 1)) * i10;
                        int j11 = i11;
                        int k11 = i11 * i11 + j10 + ((i9 * j11 * l9) >> 1);
                        int l11;
                        // The sum is taken before the shift: (0..256 + k8) >> 5 gives -8..16,
                        // clamped to 7. Zero or less draws nothing in this 16-pixel cell.
                        if ((l11 = abs((k11 >> 6) % 513 - 256) + k8 >> 5) > 7) {
                            l11 = 7;
                        }
                        if (l11 > 0) {
                            if (flag7) {
                                if (!flag5 && l11 > 2) {
                                    drawFrame(47 + (l11 - 3), l10, i9, 20, 0);
                                } else {
                                    drawFrame(22 + (l11 - 1), l10, i9, 20, 0);
                                }
                            } else {
                                graphics2.setColor(0x343b);
                                graphics2.fillRect((l10 + 7) - l11, (i9 + 7) - l11, (l11 << 1) + 2, (l11 << 1) + 2);
                                graphics2.setColor(0xc7cf);
                                graphics2.fillRect((l10 + 7) - (l11 >> 1), (i9 + 7) - (l11 >> 1), l11, l11);
                            }
                        }
                    }
                }
                graphics2.setColor(0xffffff);
                if (k7 > -3200 && k7 < 3200) {
                    drawRows(512, 0, (160 - i7) - (((k7 * (i7 + 320)) / 3200)), 0);
                }
            }
        }
        if (gameTimer < 6000) {
            // Fade-in over the first 500 ms, with weight 0..256.
            drawWipe(0xc7cf, false, ((gameTimer - 5500) << 8) / 500);
        }
        int i = -1;
        if (difficulty < 4 || gameTimer >= 104080) {
            i = 28;
        }
        drawSoftKeys(i, -1);
    }
    
    /**
     * Title screen: a scrolling band with a fading glow and a tunnel of nested rectangles.
     */
    private static void renderTitle() {
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 240, 320);
        int i = 37776;
        // The band position wraps every 380 pixels, so it spends part of each cycle below the
        // 320-pixel screen.
        int j = (scrollY >> 4) % 380;
        graphics2.setColor(i);
        drawBand(0, j, 240);
        // fading gradient above the band
        for (int k = 0; k < 20; k++) {
            int l1 = 256 - ((k << 8) / 20);
            int l = (l1 * 0) >> 8;
            int i1 = (l1 * 77) >> 8;
            int j1 = (l1 * 78) >> 8;
            graphics2.setColor((l << 16) + (i1 << 8) + j1);
            graphics2.fillRect(0, j - k * 3 - 1, 240, 3);
        }

        graphics2.setColor(i);
        // Starts at 1..16 and cycles every 16 frames, which gives the forward motion.
        int i2 = 256 - (clipY++ & 0xf) - 240;
        for (int k2 = 15; k2 >= 0; k2--) {
            if (i2 == 0) {
                i2 = 1;
            }
            // Perspective size is 2560 / i2. At i2 = 128 the rectangle is 40 by 40 around (120,
            // 160), and the nearest ones are far larger than the screen.
            int l2 = 120 - 2560 / i2;
            int i3 = 160 - 2560 / i2;
            graphics2.setColor(blendColor(0xc7cf, 0x4d4e, i2));
            graphics2.drawRect(l2, i3, (120 - l2) << 1, (160 - i3) << 1);
            i2 += 16;
        }

        graphics2.setColor(0xc7cf);
        drawText(0, labels[19], 7, 310, 36);
    }

}
