import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {

	private static int[] intBuffer;

	private static int chunkOffset;

	private static int chunkLength;

	private static byte[] iendTag = "IEND".getBytes();

	private static byte[] idatTag = "IDAT".getBytes();

	private static byte[] readBuffer = new byte[4096];

	private static byte[] pngBuffer = new byte[13024];

	private static int pngLength;

	private static byte[] pngBuffer2 = new byte[13024];

	private static Image[] images = new Image[261];

	private static int imageCount;

	private static int loadIndex = 0;

	private static int loadStep = 0;

	private static int soundId;

	private static VolumeControl volumeControl;

	private static int volumeLevel;

	private static int currentSound = -1;

	private static int pendingSound = -1;

	private static int frameTime;

	private static int scrollY;

	private static int elapsedTime;

	private static int frameDelta;

	private static boolean isPaused;

	private static int keyStates;

	private static int keyPressedStates;

	private static int keyReleasedStates;

	private static int keyHoldTime;

	private static int[] keyMap;

	private static int playerX;

	private static int cameraX;

	private static int cameraZ;

	private static String[] labels = new String[133];

	private static int labelCount;

	private static int messageIndex = 0;

	/**
	 * This is the graphics object that should be used to draw all the game.
	 */
	private static Graphics graphics2;

	private static boolean dirtyFlag2;

	private static int offsetX;

	private static int offsetY;

	private static int accelX;

	private static int[] particleData;

	private static int accelY;

	private static int[] bubbleData;

	private static int accelZ;

	private static int[] itemFlags;

	private static int[] bandColors;

	private static int activeText;

	private static short[] sineTable;

	private static int gameTick;

	private static int[] indexOffsets;

	private static boolean demoN;

	private static int bestScore0;

	private static int bestScore1;

	private static int ailimentTimer;

	private static int markerB;

	private static int comboCount;

	private static int aiState;

	private static int cameraY;

	private static int bossDraws2;

	private static int boostTimer;

	private static int emitterTimer;

	private static int gameMode;

	private static int gameTimer;

	private static int gameTime;

	private static int snowRate;

	private static int comboC;

	private static int comboCount2;

	private static boolean ambientLight;

	private static short[] lightMap;

	private static int totalTicks;

	private static boolean inGameplay;

	private static int levelChoice;

	private static int lastScore;

	private static int phase2;

	private static boolean[] entryActive;

	private static byte[] flags2;

	private static boolean stopped;

	private static int enemyCount3;

	private static int[] entityData;

	private static int gammaLevel;

	private static int bonusLevel;

	private static boolean pauseWindDraw;

	private static boolean messageFlag;

	private static int comboTimer;

	private static int targetWalkStep;

	private static int targetWalkStepY;

	private static boolean gamePaused;

	/**
	 * Corner brackets are boxWidth/32 long, so a width of 234 gives 7-pixel arms.
	 */
	private static void drawCornerFrame(int color, int left, int top, int boxWidth, int boxHeight, boolean drawBackdrop, boolean drawMainBox) {
		int slice;
		if (drawMainBox) {
			for (int y = 0; y < 320; y += 64) {
				for (int x = 0; x < 240; x += 64) {
					drawFrame(11, x, y, 20, 0);
				}
			}
		}

		if (drawBackdrop) { // Image drawing pattern.
			// The backdrop frame cycles through three images, one every 128 scrollY units.
			drawFrame(12 + (scrollY >> 7) % 3, left + 4, top + 4, 20, 0);
		}

		slice = (boxWidth) >> 5;
		graphics2.setColor(color);
		graphics2.drawLine(left, top, left + slice, top);
		graphics2.drawLine(left, top, left, top + slice);
		graphics2.drawLine(left + (boxWidth) - 1, top, left + (boxWidth) - 1 - slice, top);
		graphics2.drawLine(left + (boxWidth) - 1, top, left + (boxWidth) - 1, top + slice);
		graphics2.drawLine(left, top + (boxHeight) - 1, left + slice, top + (boxHeight) - 1);
		graphics2.drawLine(left, top + (boxHeight) - 1, left, top + (boxHeight) - 1 - slice);
		graphics2.drawLine(left + (boxWidth) - 1, top + (boxHeight) - 1, left + (boxWidth) - 1 - slice, top + (boxHeight) - 1);
		graphics2.drawLine(left + (boxWidth) - 1, top + (boxHeight) - 1, left + (boxWidth) - 1, top + (boxHeight) - 1 - slice);
	}

	private static void advanceTimers(int totalTime) {
		int i, j, k;
		int currentTime;
		int particleCnt, frameCounter, totalTime2;
		if (activeText >= 0) {
			activeText -= totalTime;
		}
		totalTicks += totalTime << 2;
		currentTime = totalTime;
		// Particles: the low 16 bits hold the sub-frame time, the high bits the animation frame.
		for (i = 0; i < accelX; ++i) {
			// The high half holds the frame and the low half the time within it; the cast to char
			// makes the mask on the next line 0xFFFF.
			frameCounter = ((particleData[(i) * 3]) & 0xffff0000) >> 16;
			particleCnt = ((particleData[(i) * 3]) & ((char)0xffffffff));
			particleCnt += currentTime;
			// Each 100 time units moves one frame on, with the remainder kept: 80 stored plus 250
			// elapsed gives 3 frames and 30 left.
			while (particleCnt >= 100) {
				++frameCounter;
				particleCnt -= 100;
			}

			// A particle is dropped after frame 4. Later records move down one 3-int slot, and --i
			// makes the loop look at the record that moved into slot i.
			if (frameCounter >= 5) {
				for (j = i + 1; j < accelX; ++j) {
					System.arraycopy(particleData, j * 3, particleData, (j - 1) * 3, 3);
				}

				--accelX;
				--i; // Do over i.
				continue;
			}
			particleData[(i) * 3] = ((frameCounter) << 16) | particleCnt;
		}
		currentTime = totalTime;
		// i only advances when the record is kept, because a removal moves the next record into
		// slot i.
		for (i = 0; i < accelZ;) {
			// The low 2 bits are flags that are kept as they are. The remaining bits are a
			// countdown, and the record is removed once it goes below zero.
			frameCounter = (itemFlags[(i) * 3]) >> 2;
			frameCounter -= currentTime;
			if (frameCounter < 0) {
				for (j = i + 1; j < accelZ; ++j) {
					System.arraycopy(itemFlags, j * 3, itemFlags, (j - 1) * 3, 3);
				}

				--accelZ;
				continue;
			}
			itemFlags[(i) * 3] = (itemFlags[(i) * 3] & 0x3) | ((frameCounter) << 2);
			++i;
		}
		totalTime2 = totalTime;
		for (i = 0; i < accelY; ++i) {
			// Layout: bit 0 is a flag, bits 1..15 are the remaining life (at most 32767) and the
			// high 16 bits a frame. All three are put back together below.
			particleCnt = ((bubbleData[(i) * 3] >> 1) & 0x7FFF);
			particleCnt -= totalTime2;
			frameCounter = ((bubbleData[(i) * 3]) >> 16);
			k = ((bubbleData[(i) * 3]) & 1);

			if (particleCnt < 0) {
				for (j = i + 1; j < accelY; ++j) {
					System.arraycopy(bubbleData, j * 3, bubbleData, (j - 1) * 3, 3);
				}

				--accelY;
				--i;
				continue;
			}
			// The third int of each record drops by 5 per time unit.
			bubbleData[i * 3 + 2] -= totalTime2 * 5;

			bubbleData[(i) * 3] = (k) | (particleCnt << 1) | (frameCounter << 16);

		}
		switch (gameMode) {
		case 0:
			if (!gamePaused) {
				if (bossDraws2 > 0) {
					bossDraws2 -= totalTime;
					if (bossDraws2 < 0) {
						clearEntry(36);
						entryActive[0] = false;
						addSpark(49152, 87552);
					}
				}

				if (emitterTimer >= 0) {
					emitterTimer -= frameDelta;
				}

				// Key input pushes the enemies around.
				if (!stopped) {
					if (aiState > 0) {
						if (isAnyKeyDown(57)) {
							int targetX2 = (playerX - targetWalkStep) << 8;
							int pontiff = (cameraX - targetWalkStepY) << 8;
							for (i = 0; i < enemyCount3; i++) {
								int sx, vAbscissa, dis;
								sx = (targetX2 - entityData[(i) * 6]);
								vAbscissa = (pontiff - entityData[(i) * 6 + 1]);
								// Only beyond this squared distance is the offset divided by dis.
								// Nearer enemies are pulled in plain proportion to how far off
								// they are.
								if (((sx * sx + vAbscissa * vAbscissa) >> 8) > (0x10000)) {
									dis = isqrt((sx * sx + vAbscissa * vAbscissa) >> 8);
									sx = (sx << 12) / dis;
									vAbscissa = (vAbscissa << 12) / dis;
								}
								// The pull scales with elapsed time; the >> 10 keeps the velocity
								// change small per unit.
								entityData[(i) * 6 + 2] += (sx * (totalTime)) >> 10;
								entityData[(i) * 6 + 3] += (vAbscissa * (totalTime)) >> 10;
							}
						}
						if (isAnyKeyDown(0x30000)) {
							for (i = 0; i < enemyCount3; i++) {
								entityData[(i) * 6 + 3] -= (totalTime) << 2;
							}
						}

						if (isAnyKeyDown(0x30003)) {
							for (i = 0; i < enemyCount3; i++) {
								entityData[(i) * 6 + 3] += (totalTime) << 2;
							}
						}

						if (isAnyKeyDown(0x30006)) {
							for (i = 0; i < enemyCount3; i++) {
								entityData[(i) * 6 + 2] -= (totalTime) << 2;
							}
						}

						if (isAnyKeyDown(0x30009)) {
							for (i = 0; i < enemyCount3; i++) {
								entityData[(i) * 6 + 2] += (totalTime) << 2;
							}
						}
					}
				}

				if (ailimentTimer > 0) {
					ailimentTimer -= totalTime;
					if (ailimentTimer < 0) {
						clearEntry(13);
						clearEntry(14);
						clearEntry(15);
						markIdle(31);
					}
				}

				if (markerB > 0) {
					markerB -= totalTime;
					if (markerB < 0) {
						clearEntry(10);
						clearEntry(11);
						clearEntry(12);
						markIdle(30);
					}
				}

				advanceEnemies(totalTime);
				updateRunners(totalTime);
				updateWave(totalTime);
				scrollBackground(totalTime);

				// Decays only while below 25600 (100 << 8) and while bit 0 of the flag is clear,
				// and is clamped at 0.
				if (bestScore0 < 25600) {
					if ((flags2[149] & 0x1) != 0x1) {
						bestScore0 -= (totalTime) >> 2;
						if (bestScore0 < 0) {
							bestScore0 = 0;
						}
					}
				}

				resetOffset(151);
				// The shift grows with the score: 25600 gives -2048 on x and twice that on y.
				// Items 151, 32 and 176 move together.
				shiftOffset(151, (-8 * bestScore0) / 100, (-8 * (bestScore0)) / 100 << 1);
				resetAnchor(32);
				shiftAnchor(32, (-8 * bestScore0) / 100, (-8 * (bestScore0)) / 100 << 1);
				resetOffset(176);
				shiftOffset(176, (-8 * bestScore0) / 100, (-8 * (bestScore0)) / 100 << 1);
				setGaugeValue(3, bestScore0 >> 8);

				if (bestScore1 < 25600) {
					if ((flags2[200] & 0x1) != 0x1) {
						bestScore1 -= (totalTime) >> 2;
						if (bestScore1 < 0) {
							bestScore1 = 0;
						}

					}

				}

				resetOffset(202);
				// Same as the first gauge but with x mirrored, so the two slide in opposite
				// directions.
				shiftOffset(202, (8 * bestScore1) / 100, (-8 * (bestScore1)) / 100 << 1);
				resetAnchor(56);
				shiftAnchor(56, (8 * bestScore1) / 100, (-8 * (bestScore1)) / 100 << 1);
				resetOffset(229);
				shiftOffset(229, (8 * bestScore1) / 100, (-8 * (bestScore1)) / 100 << 1);
				setGaugeValue(4, bestScore1 >> 8);

				if (phase2 == 2) {
					updateGame(totalTime);

					if (cameraY >= 0) {
						cameraY -= totalTime << 6;
					}

					if (boostTimer >= 0) {
						boostTimer += totalTime;
					}
				}

				// Each time the score reaches the threshold, the threshold rises by 400000. Only
				// one step is taken per call, even if the score jumps past several.
				if (gameTime <= lastScore) {
					comboTimer += 1;
					gameTime += 400000;
					showMessage(labels[113], 2000, false);
				}

				// Combo bonus for 3 or more in a row.
				if (comboCount2 >= 3) {
					// The bonus is paid 2000 units after comboC and is count squared times 500; a
					// run of 4 pays 8000.
					if (gameTick > comboC + 2000) {
						int ipoint = (comboCount2 * comboCount2 * 500);
						String values[] = {comboCount2 + "", ipoint + ""};
						showMessage(formatString(labels[115], values), 2000, false);
						addProgress(ipoint);
						comboCount2 = 0;
					}
				}

				comboCount -= totalTime;
				aiState -= totalTime;
				gameTick += totalTime;
			}
			break;
		case 1:
			return;
		case 2:
			gameTimer += frameDelta;
			// True only on the call where gameTimer crosses 9900, so the reset runs once. The
			// return keeps the 10900 check out of that call.
			if (gameTimer - frameDelta < 9900 && gameTimer >= 9900) {
				resetScene();
				setPending(true, Integer.MAX_VALUE);
				return;
			}
			if (gameTimer - frameDelta < 10900 && gameTimer >= 10900) {
				setPhase(0, 0);
			}
			return;
		case 3:
			// The high byte holds the step, the low 24 bits the time within it.
			if ((gameTimer & 0xff000000) == 0) {
				if (isNearScrollTarget()) {
					// Step 1 starts with its time at 0.
					gameTimer = 0x01000000;
					for (i = 0; i < 8; ++i) {
						// x lies in 38656..45652, and half the time is shifted a further 13994 to
						// the right.
						addSpark(38656 + nextRandom() % 6997 + ((nextRandom() & 0x01) == 0 ? 13994 : 0), 29440);
					}
				}
			} else if ((gameTimer & 0xff000000) == 0x01000000) {
				// Time is added into the low 24 bits. The step byte stays intact while that time
				// is below 2^24.
				gameTimer += frameDelta;
				if ((gameTimer & 0xffffff) >= 2000) {
					clearEntry(107);
					entryActive[77] = false;
					pauseWindDraw = false;
					gameTimer = 0x02000000;
				}
			} else if ((gameTimer & 0xff000000) == 0x02000000) {
				if (isNearScrollTarget()) {
					gameTimer = 0x03000000;
				}
			} else if ((gameTimer & 0xff000000) == 0x03000000) {
				gameTimer += frameDelta;
				if ((gameTimer & 0xffffff) > 1000) {
					gamePaused = false;
					setPhase(0, 0);
					showMessage(labels[99], 2000, false);
				}
			}
			return;
		case 4:
			updateScene(frameDelta);
			return;
		case 5:
			advanceTimeline(frameDelta);
			return;
		case 6:
			advanceTimeline(frameDelta);
			return;
		case 7:
			if ((gameTimer += frameDelta) >= 4000) {
				setPending(true, Integer.MAX_VALUE);
				setPhase(8, 0);
			}
			return;
		case 8:
			// The message flag is raised once, when 600 is crossed. The 1200 end matches the wipe
			// in, black hold and wipe out drawn in paintScene.
			if (gameTimer < 600 && gameTimer + totalTime >= 600) {
				messageFlag = true;
			}

			gameTimer += totalTime;
			if (gameTimer >= 1200) {
				setPhase(0, 0);
			}
			return;
		case 9:
			if (demoN) {
				messageFlag = true;
				return;
			}
			setPhase(0, 0);
			return;
		default:
			break;
		}
	}

	private static void startLevel(int i) {
		setPending(true, Integer.MAX_VALUE);
		setPhase(4, 0);
		moveCursor(i);
		levelChoice = i;
	}

	/**
	 * Draws one layer: 0x10000000 is the full-screen overlay, -1 the background tiles,
	 * 0 and 7 the layers above the playfield.
	 */
	private static void paintScene(int depth, int dx, int dy) {
		int adx = dx;
		int ady = dy;

		if (depth == 0x10000000) {
			if (gameMode == 4) {
				if (gameTimer >= 2500) {
					// Height left between the 3-pixel top margin and the soft-key text line.
					final int gap = 319 - getFontHeight(0) - 6;
					int cy = 3, h = gap;

					switch (levelChoice) {
					case 0:
						// Each level's box is given in 192ths of the full height.
						cy = 3 + (gap >> 1) - (gap * 8) / 192;
						h = (gap * 94) / 192;
						break;
					case 1:
						cy = 3 + (gap >> 1) - (gap * 84) / 192;
						h = (gap * 106) / 192;
						break;
					case 2:
						cy = 3 + (gap >> 1) - (gap * 80) / 192;
						h = (gap * 44) / 192;
						break;
					case 3:
					case 4:
						cy = 3 + (gap >> 1) - (gap * 70) / 192;
						h = (gap * 110) / 192;
						break;
					default:
						;
					}

					boolean baseFlag = true;
					// From 3000 to 3500 the frame shrinks from full size to the level box, and
					// from 7500 to 8000 it grows back. The backdrop is left out while it moves.
					// Outside 3000..8000 it stays full size.
					if (gameTimer >= 3000 && gameTimer < 8000) {
						if (gameTimer >= 3000 && gameTimer < 3500) {

							cy = 3 + ((cy - 3) * (gameTimer - 3000)) / 500;
							h = gap
									+ (((h - gap) * (gameTimer - 3000)) / 500);
							baseFlag = false;
						} else if (gameTimer >= 7500 && gameTimer < 8000) {
							cy = cy + (((3 - cy) * (gameTimer - 7500)) / 500);
							h = h + (((gap - h) * (gameTimer - 7500)) / 500);
							baseFlag = false;
						}
					} else {
						cy = 3;
						h = gap;
					}

					drawCornerFrame(0x00C7CF, 3, cy, 234, h,
							baseFlag, true);

					for (int i = 0; i < 5; i++) {
						if (i == levelChoice) {
							if (gameTimer >= 3700 && gameTimer < 7300) {
								// The chosen level blinks, 300 units red then 300 units dark,
								// between 3700 and 7300.
								final int color = (((gameTimer - 2500 - 1200) % 600) < 300) ? 0xff0000
										: 0x004C57;
								bandColors[i] = color;

							} else if (gameTimer < 3700) {
								bandColors[i] = 0x00C7CF;
							} else {
								bandColors[i] = 0x004C57;
							}
						} else {
							// Other levels are dimmed once their offset reaches 100; level 2 is
							// never dimmed.
							if (i != 2 && indexOffsets[i] >= 100) {
								bandColors[i] = 0x004C57;
							} else {
								bandColors[i] = 0x00C7CF;
							}
						}
					}
					drawModel(0, 0, 240, 319 - getFontHeight(0), (gameTimer >> 4));
					if (gameTimer > 3500) {
						drawTextBox();
					}
					if (gameTimer < 3000) {
						// Maps 500 units onto a step of 0..255; at 2999 the step is 255.
						drawWipe(0x00C7CF, false, (((gameTimer - 2500) << 8) / 500));
					}

					drawSoftKeys(28, -1);
				}
			} else if (gameMode == 5) {
				renderFrame2();
			} else if (gameMode == 2 && gameTimer < 14000) {
				drawIntro();
			} else if (gameMode == 6) {
				renderFrame2();
			}
			return;
		}

		if (depth == -1) {
			int y0 = ady;
			int x0 = adx;
			int wX = getFrameWidth(snowRate);
			int hX = getFrameHeight(snowRate);
			// The background scrolls at half the camera speed. The modulo keeps the start within
			// one tile, and the sign test copes with negative offsets.
			int ddx = (x0 < 0 ? -((-x0 >> 1) % wX) : (-x0 >> 1) % wX);
			int ddy = (y0 < 0 ? -((y0 >> 1) - (scrollY >> 6)) % hX : -(-(y0 >> 1) - (scrollY >> 6)) % hX);

			// The first row must start at or above 0 so no gap shows at the top.
			if (ddy > 0) {
				ddy -= hX;
			}

			for (int y = ddy; y < 320; y += hX) {
				for (int x = ddx; x < 240; x += wX) {
					drawFrame(snowRate, x, y, Graphics.TOP | Graphics.LEFT, 0);
				}
			}

			final int len = lightMap.length;
			for (int i = 0; i < len; i += 4) {

				final int x = ((lightMap[i + 2] << 8) >> 8) + adx;
				final int y = ((lightMap[i + 3] << 8) >> 8) + ady;

				final short value = lightMap[i];
				final short flip = lightMap[i + 1];

				final int frameW = getFrameWidth(value);
				final int frameH = getFrameHeight(value);
				// Frames wholly off the 240x320 screen are skipped.
				if (((x < 240) && (y < 320))
						&& (((x + frameW) >= 0) && ((y + frameH) >= 0))) {
					drawFrame(value, x, y, Graphics.TOP | Graphics.LEFT, flip);
				}
			}
		}

		if (depth == 0) {
			if (cameraY > 0) {
				graphics2.setColor(0x0F1F0F);
				// The bar half-width grows to 17 pixels as cameraY rises. The two rects spread
				// left and right from x 192.
				final int ddy = ((17 * cameraY) >> 16);
				graphics2.fillRect(adx + 175 + 17 - ddy, ady + 108, ddy, 3);
				graphics2.fillRect(adx + 175 + 17, ady + 108, ddy, 3);
			}

			if (gameMode == 3 && (gameTimer & 0xff000000) == 0x01000000) {
				if ((gameTimer & 0xffffff) < 2000) {
					graphics2.setColor(0x0F1F0F);
					// Over 2000 units the half-width grows from 0 to 11, centred on x 192.
					final int ddy = ((12 * (gameTimer & 0xffffff)) / 2000);
					graphics2.fillRect(adx + 180 + 12 - ddy, ady + 109, ddy << 1, 10);
				}
			}

			if (gameMode == 7) {
				int baseX = adx + (entityData[0] >> 8);
				int baseY = ady + (entityData[1] >> 8);
				int x = baseX;
				// Frame 35 or 36, switching every 128 units.
				int color = 35 + (((gameTimer & 0xff) < 128) ? 1 : 0);

				if (gameTimer < 2000) {
					drawFrame(color, x, baseY, Graphics.HCENTER | Graphics.VCENTER, 0);
				}

				// Expanding rings of sparks.
				for (int j = 0; j < 8; j++) {
					// Ring j starts at j*j*300/8 units (ring 7 at 1837) and lives for 500. Its
					// radius grows to 62 and its frame steps from 34 down to 32.
					int count = gameTimer - ((j * j * 300) / 8);
					if (count >= 0 && count < 500) {
						int r = count / 8;
						int tcolor = 34 - (count / 170);
						for (int i = 0; i < 360; i += 45) {
							// The sine table has 360 entries scaled by 2^15, and +90 degrees gives
							// the cosine. Each ring is turned by 8 degrees per index.
							drawFrame(tcolor, x + ((r
									* sineTable[(i + (j << 3)) % 360]) >> 15), baseY
									+ ((r * sineTable[(i + 90 + (j << 3)) % 360])
											>> 15), Graphics.HCENTER | Graphics.VCENTER, 0);
						}
					}
				}
			}

			if (emitterTimer >= 0 && !gamePaused) {
				drawRotatingRing(adx + 192, ady + 285, 2000 - emitterTimer);
			}
		}

		if (depth == 0x07) {
			drawSprites(adx, ady);
			drawParticles(adx, ady);
			drawSparks(adx, ady);
			drawNumbers(adx, ady);

			setClip(0, 0, 240, 320);

			if (!stopped) {
				if (activeText > 0) {
					drawTextBox();
					if (inGameplay && isPaused) {
						drawFrame(10, 1, 319, 36, 0);
					}
				}
			} else {
				drawTextBox();
			}

			if (ambientLight || dirtyFlag2) {
				final int height = 31;

				graphics2.setColor(0x0F1F00);
				graphics2.fillRect(0, 0, 240, height);
				graphics2.setColor(0x3F5F00);
				for (int x = 0; x < 240; x += 64) {
					drawFrame(75, x, 0, Graphics.TOP | Graphics.LEFT, 0);
				}

				drawFrame(64, 3, 7, Graphics.TOP | Graphics.LEFT, 0);
				drawFrame(65 + bonusLevel, 31, 6, Graphics.TOP | Graphics.LEFT, 0);
				// Drawing score, always at least 8 digits.
				int x = 229;

				// Runs while digits remain or the score is nonzero. A score of 0 shows eight zeros
				// and larger scores get extra digits, drawn right to left from x 229.
				for (int pScore = lastScore, digits = 8; pScore > 0 || digits > 0; pScore /= 10, --digits) {
					drawFrame(65 + pScore % 10, x, 6, Graphics.TOP | Graphics.LEFT, 0);
					x -= 10;
				}
				// The top bar is drawn only when asked for; setPhase raises the flag again.
				ambientLight = false;
			}

			// The wipe runs from 1800 to 2300, then the screen is solid colour until 2500, when
			// the level screen takes over.
			if (gameMode == 4 && gameTimer < 2500) {
				if (gameTimer >= 2300) {
					graphics2.setColor(0x00C7CF);
					graphics2.fillRect(0, 0, 240, 320);
				} else if (gameTimer >= 1800) {
					drawWipe(0x00C7CF, true, (((gameTimer - 1800) << 8) / 500));
				}
			} else if ((gameMode == 5 || gameMode == 6) && gameTimer < 5500) {
				if (gameTimer >= 5300) {
					graphics2.setColor(0x00C7CF);
					graphics2.fillRect(0, 0, 240, 320);
				} else if (gameTimer >= 4800) {
					drawWipe(0x00C7CF, true, (((gameTimer - 4800) << 8) / 500));
				}
			}

			if (gameMode == 2 && gameTimer >= 9900) {
				if (gameTimer < 10100) {
					graphics2.setColor(0x000315);
					graphics2.fillRect(0, 0, 240, 320);
				} else if (gameTimer < 10600) {
					drawWipe(0, false, (((gameTimer - 10100) << 8) / 500));
				}
			}

			if (gameMode == 8) {
				if (gameTimer < 500) {
					drawWipe(0, true, ((gameTimer << 8) / 500));
				} else if (gameTimer < 700) {
					graphics2.setColor(0);
					graphics2.fillRect(0, 0, 240, 320);
				} else {
					drawWipe(0, false, (((gameTimer - 700) << 8) / 500));
				}
			}

			if (gameMode == 9) {
				graphics2.setColor(0);
				graphics2.fillRect(0, 0, 240, 320);
			}

			if (gammaLevel == 4 && isPaused) {
				drawFrame(10, 1, 319, 36, 0);
			}
		}
	}

	/**
	 * step runs from 0 to 255 and gives a stripe width of 0..15 within each 16-pixel band. With
	 * drawFrame true the bands fill in; with it false they clear. A step of 256 would make the
	 * clearing height negative.
	 */
	private static void drawWipe(int color, boolean drawFrame, int step) {
		int offsetX;
		final int h = 16; // height
		offsetX = step >> 4;
		graphics2.setColor(color);

		if (drawFrame) {
			for (int y = 0; y < 320; y += h) {
				graphics2.fillRect(0, y, 240, offsetX);
			}
		} else {
			for (int y = 0; y < 320; y += h) {
				graphics2.fillRect(0, y + offsetX + 1, 240, h - 1 - offsetX);
			}
		}
	}

	/**
	 * The timer restarts at 0 for every phase, and the top bar is marked for redraw.
	 */
	private static void setPhase(int phase, int param) {
		gameMode = phase;
		gameTimer = 0;
		ambientLight = true;
	}
}
