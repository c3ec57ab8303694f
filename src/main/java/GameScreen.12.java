import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
	private static Font font;
	private static Graphics graphics2;
	private static int coins;
	private static int bonusCount;
	private static int difficulty;
	private static int lastResult;
	private static int frameDelta;
	private static int avgFrameTime;
	private static int textColor2;
	private static int hudHeight;
	private static int liftY;
	private static int choices[];
	private static short frameIndexTable[];
	private static short boneParents[];
	private static int frameCounter;
	private static int scrollY;
	private static int fogTop;
	private static int fogMaxHeight;
	private static int selectedIndex;
	private static boolean paused;
	private static int exitTimer;
	private static int entityCount;
	private static int entityMax;
	private static int entities[];
	private static int indexOffsets[];
	private static byte flags2[];
	private static int lastKeyHash;
	private static int scrollPos;
	private static int frameTick;
	private static int editIndex;
	private static boolean inputLocked;
	private static int cameraCenterX;
	private static String labels[];
	private static int keyState;
	private static short sineTable[];
	private static GameScreen instance;
	private static int randomSeed;
	private static byte dataBuffer[];
	private static byte chunkTypePlte[];
	private static int blinkPhase;
	private static VolumeControl volumeControl;
	private static boolean cutsceneActive;
	private static boolean introStarted;
	private static boolean cutsceneShown2;
	private static boolean cutsceneShown1;
	private static int exitStep;
	private static int bandColors[];
	private static int offsetX;
	private static int offsetY;
	private static int particles[];
	private static int scissorX;
	private static int dirX;
	private static int dirY;
	private static boolean exitRequested;
	private static int scrollAccum;
	private static int boxX2;
	private static int boxY2;
	private static int boxW;
	private static int boxH;
	static {
		selectedIndex = -1;
		keyState = 0;
		dataBuffer = new byte[13024];
		chunkTypePlte = "PLTE".getBytes();
		font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD,
				Font.SIZE_LARGE);
		labels = new String[133];
		choices = new int[5];
	}

	private static void highlightEntry(final int index) {
		// Only entries with bit 0 set act. clearEntry runs before the effects, so a repeated call
		// returns early.
		if ((flags2[37 + index] & 1) != 1) {
			return;
		}
		addProgress(300);
		clearEntry(37 + index);
		clearFlagsFor(2, index + 1);
		final int n = 300;
		// Each boneParents record is 5 shorts from 10 + slot*5: frame, x, y. Coordinates are
		// shifted into 8-bit fixed point. The spark sits at the frame centre and the number at
		// twice its height.
		addSpark(
				(boneParents[10 + (37 + index) * 5 + 1] +
				(getFrameWidth(boneParents[10 + (37 + index) * 5]) >> 1)) <<
				8,
				(boneParents[10 + (37 + index) * 5 + 2] +
				(getFrameHeight(boneParents[10 + (37 + index) * 5]) >> 1)) <<
				8);
		addNumber(
				n,
				(boneParents[10 + (37 + index) * 5 + 1] +
				(getFrameWidth(boneParents[10 + (37 + index) * 5]) >> 1)) <<
				8,
				(boneParents[10 + (37 + index) * 5 + 2] +
				(getFrameHeight(boneParents[10 + (37 + index) * 5]) << 1)) << 8,
				false);
		int step;
		// Difficulty 0..3 gives steps of 20, 10, 6 (7 from index 10) and 5. Any other value also
		// gives 5.
		if (difficulty == 0) {
			step = 20;
		} else if (difficulty == 1) {
			step = 10;
		} else if (difficulty == 2) {
			int extra = 0;
			if (index >= 10) {
				extra = 1;
			}
			step = 6 + extra;
		} else {
			step = 5;
		}
		setGaugeValue(0, step + indexOffsets[0]);
	}

	private static void drawBackdrop() {
		graphics2.setColor(0);
		graphics2.fillRect(0, 0, 240, 320);
		int hotzoneW = 10;
		int speed = frameDelta / 30;
		// The order matters. The floor of 1 applies first, then fast frames (under 20 ms)
		// alternate 0/1 on blinkPhase, and the cap of 4 comes last.
		if (speed == 0) {
			speed = 1;
		}
		if (frameDelta < 20) {
			speed = blinkPhase & 1;
		}
		if (speed > 4) {
			speed = 4;
		}
		if (lastResult != -1) {
			// editIndex sits in the upper 16 bits, and choices[bonusCount] and coins share the
			// lower bits. A change in any of them rerolls the drift direction. bonusCount must
			// stay within 0..4.
			final int key = (editIndex << 16) | ((choices[bonusCount] << 8) +
					coins);
			if (lastKeyHash != key) {
				// Reroll until at least one axis is non-zero, so the tiles keep drifting after
				// every key change.
				do {
					dirX = (nextRandom() % 3) - 1;
					dirY = (nextRandom() % 3) - 1;
				} while (dirX == 0 && dirY == 0);
				lastKeyHash = key;
				scissorX = scrollY;
			}
			int n = 512 - (scrollY - scissorX);
			if (n < 0) {
				n = 0;
			}
			// The border widens right after the key changes, then shrinks as scrollY advances.
			// With n = 512 the term is 512*240*512 >> 23 = 7, so the hotzone grows by up to 7 px,
			// and by 0 once scrollY is 512 past scissorX.
			hotzoneW += (n * 240 * n) >> 23;
		}
		final int hotzoneUpper = 86 - hotzoneW;
		final int hotzoneLower = 319 - getFontHeight(0) - 20 + hotzoneW;
		final int hotzoneSide = 15 - hotzoneW;
		final int hotzoneRight = 225 + hotzoneW;
		offsetX += speed * dirX;
		offsetY += speed * dirY;
		// Java's % keeps the sign, so offsets land in -159..-1. The 80x64 tile grid therefore
		// always starts left of and above the screen, whichever way it drifts.
		final int bgx = (offsetX % 80) - 80;
		final int bgy = (offsetY % 64) - 64;
		scrollAccum += frameDelta;
		// One pixel of band movement takes 16 ms of accumulated time, and the band wraps every 480
		// px.
		final int scrollSpeed = (scrollAccum >> 4) % 480;
		// Region 0 paints the full screen. Region 1 repaints only inside the hotzone in darker
		// colours. The clip is restored before the title is drawn.
		for (int region = 0; region < 2; region++) {
			int upperGradient = 37776;
			int lowerGradient = 19790;
			if (region == 1) {
				setClip(hotzoneSide, hotzoneUpper, hotzoneRight - (hotzoneSide),
						hotzoneLower - (hotzoneUpper));
				upperGradient = 18760;
				lowerGradient = 9767;
			}
			drawGradientBar(upperGradient,
					lowerGradient,
					scrollSpeed,
					20);
			if (!inputLocked && lastResult != -1) {
				for (int y = bgy; y < 320; y += 64) {
					for (int x = bgx; x < 240; x += 80) {
						drawFrame(8 + region, x, y, 20, 0);
					}
				}
			}
			setClip(0, 0, 240, 320);
			if (inputLocked) {
				graphics2.setColor(37774);
				drawText(1, labels[cameraCenterX], 120, 10, 17);
			} else if (lastResult != -1) {
				drawFrame(7, 120, 10, 17, 0);
			}
		}
		graphics2.setColor(32894);
		graphics2.drawRect(hotzoneSide,
				hotzoneUpper,
				hotzoneRight - hotzoneSide,
				hotzoneLower - hotzoneUpper);
	}

	// Fills with lineColor from the top down to y, then fades fadeColor out in 20 bands of 3 pixels above y.
	private static void drawGradientBar(final int lineColor,
			final int fadeColor,
			final int y,
			final int bands) {
		graphics2.setColor(lineColor);
		drawHLine(0, y, 240);
		for (int row = 0; row < 20; row++) {
			// The scale falls from 256 to 13 by row 19. Each channel is scaled on its own, so no
			// carry spills into the next channel.
			final int scale = 256 - ((row << 8) / 20);
			graphics2.setColor(
					((fadeColor & 0xff) * scale >> 8) +
							(((fadeColor >> 8 & 0xff) * scale >> 8) << 8) +
							(((fadeColor >> 16 & 0xff) * scale >> 8) << 16));
			graphics2.fillRect(0, (y - (row * 3)) - 1, 240, 3);
		}
	}

	private static void resetState() {
		dirX = 1;
		dirY = 1;
		scissorX = 0;
		exitRequested = true;
		introStarted = false;
		exitStep = -1;
		cutsceneActive = false;
		cutsceneShown2 = false;
		cutsceneShown1 = false;
		loadSprite(0);
		exitTimer = -1;
		particles = new int[10];
		for (int i = 0; i < 5; i++) {
			// The second word packs drift in bits 0-15, the active flag in bit 16 and the timer
			// from bit 17. (512..1023) << 16 gives a timer of 256..511 and takes the active bit
			// from the random low bit.
			particles[i << 1] = nextRandom();
			particles[(i << 1) + 1] = (512 + (nextRandom() & 511)) << 16;
		}
		playSound(4, 128, 1);
	}

	private static void drawIntroScene() {
		// The first call starts the clock at 0 rather than at the first delta, so every phase is
		// timed from the first drawn frame.
		if (exitTimer < 0) {
			exitTimer = 0;
		} else {
			exitTimer += frameDelta;
		}
		if (exitRequested) {
			graphics2.setColor(789);
			graphics2.fillRect(0, 0, 240, 320);
			if (!introStarted) {
				introStarted = true;
			}
			if (exitTimer < 2500) {
				// The height reaches 400 at 2500 ms. It already passes the 320 px screen at 2000
				// ms, so the reveal is complete early.
				final int revealHeight = 400 * exitTimer / 2500;
				drawGradientBar(37776, 19790, revealHeight, 20);
				setClip(0, 0, 240, revealHeight);
				drawFrame(0, 120, 109, 17, 0);
				drawFrame(1, 120, 199, 3, 0);
				setClip(0, 0, 240, 320);
			} else {
				if (exitTimer < 2400) {
					drawFrame(0, 120, 109, 17, 0);
					drawFrame(1, 120, 199, 3, 0);
					return;
				}
				if (exitTimer < 4500) {
					int titleOffset = 0;
					final int firstOffset = (exitTimer < 2450)
							? 0
							: (-((exitTimer - 2450) * 240 / 250));
					int secondOffset;
					if (exitTimer < 2500) {
						secondOffset = (100 - (exitTimer - 2400)) * 240 / 100;
					} else if (exitTimer < 2975) {
						final int amplitude = 12 +
								((sineTable[(((exitTimer - 2500) / 2) + 90) %
										360] *
								12) >> 15);
						secondOffset = (475 - (exitTimer - 2500)) * amplitude / 475;
					} else if (exitTimer < 3400) {
						secondOffset = 0;
					} else if (exitTimer < 3760) {
						final int swing = (sineTable[(((exitTimer - 3400) / 2) +
								90) % 360] *
								24) >> 15;
						secondOffset = -(swing * (exitTimer - 3400)) / 1000;
					} else {
						secondOffset = -((exitTimer - 3760) * 360) / 200;
					}
					if (exitTimer >= 2475 && exitTimer < 2975) {
						final int bounce = (5 -
								sineTable[(exitTimer - 2475 + 90) % 360] *
								5) >> 14;
						titleOffset = (bounce * (500 - (exitTimer - 2475))) / 500;
					} else if (exitTimer >= 3760) {
						// The title rises quadratically. At 3960 ms drop is 400 and the offset is
						// -500.
						final int drop = (exitTimer - 3760) * 400 / 200;
						titleOffset = -((drop * drop) / 320);
					}
					drawFrame(0, 120, 109 + titleOffset, 17, 0);
					drawFrame(1, 120 + firstOffset, 199, 3, 0);
					drawFrame(2, 120 + secondOffset, 199, 3, 0);
				} else {
					// After 4500 ms the logo phase hands over to the grid phase with the clock
					// reset.
					exitStep = 5;
					exitTimer = 0;
					exitRequested = false;
				}
			}
		} else if (exitTimer < 600) {
			graphics2.setColor(789);
			graphics2.fillRect(0, 0, 240, 320);
			graphics2.setColor(10553);
			for (int i = 0; i < 240; i += 8) {
				graphics2.drawLine(i, 0, i, 320 * exitTimer / 600);
			}
		} else if (exitTimer < 1200) {
			graphics2.setColor(789);
			graphics2.fillRect(0, 0, 240, 320);
			graphics2.setColor(10553);
			for (int x = 0; x < 240; x += 8) {
				graphics2.drawLine(x, 0, x, 319);
			}
			final int gridWidth = 240 * (exitTimer - 600) / 600;
			for (int y = 0; y < 320; y += 8) {
				graphics2.drawLine(0, y, gridWidth, y);
			}
			graphics2.setColor(21082);
			for (int x = 0; x < gridWidth; x += 8) {
				for (int y = 0; y < 320; y += 8) {
					graphics2.drawLine(x, y, x, y);
				}
			}
		} else if (exitTimer < 1400) {
			drawCornerFrame(51151,
					3,
					3,
					240 - (6),
					319 - (getFontHeight(0)) - (6),
					false,
					true);
		} else if (exitTimer < 4200) {
			drawCornerFrame(51151,
					3,
					3,
					240 - (6),
					319 - (getFontHeight(0)) - (6),
					true,
					true);
			// The text blinks 300 ms on and 300 ms off. openPanel runs only once, guarded by
			// cutsceneShown1.
			if (((exitTimer - 1400) % 600) < 300) {
				graphics2.setColor(51151);
				if (!cutsceneShown1) {
					textColor2 = 789;
					openPanel(512,
							labels[79],
							8,
							8,
							240 - (16),
							319 - (getFontHeight(0)) - (16),
							3,
							3,
							12,
							true);
					cutsceneShown1 = true;
				}
				drawRows(boxX2, boxY2, boxW, boxH);
			}
		} else {
			if (exitTimer < 4300) {
				drawCornerFrame(51151,
						3,
						3,
						240 - (6),
						319 - (getFontHeight(0)) - (6),
						false,
						true);
			} else if (exitTimer < 13900) {
				// Four stages of 2400 ms cover 4300..13900. Each stage zooms in for 500 ms, holds
				// and blinks for 1400 ms, then zooms back out for 500 ms.
				final int stage = (exitTimer - 4300) / 2400;
				final int stageTime = (exitTimer - 4300) % 2400;
				bandColors[0] = bandColors[1] = bandColors[2] = bandColors[3] =
						bandColors[4] = -1;
				int highlight;
				if (stageTime < 500) {
					highlight = -1;
				} else if (stageTime < 600) {
					highlight = blendColor(19543, 51151, (stageTime - 500 << 8) / 200);
				} else if (stageTime < 1900) {
					highlight = (stageTime % 600) < 300 ? 51151 : 19543;
				} else {
					highlight = blendColor(51151,
							19543,
							(stageTime - 1900 << 8) / 500);
				}
				final int fullHeight = 319 - (getFontHeight(0)) - (6);
				int boxX = 3;
				int boxY = 3;
				int boxWidth = 240 - (6);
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
					boxWidth = 240 - (6) + (0 * stageTime / 500);
					boxHeight = fullHeight +
							((boxHeight - fullHeight) * stageTime / 500);
				} else if (stageTime >= 1900) {
					boxX = 3 + (0 * (stageTime - 1900) / 500);
					boxY = boxY + ((3 - boxY) * (stageTime - 1900) / 500);
					boxWidth = 240 - 6 + (0 * (stageTime - 1900) / 500);
					boxHeight = boxHeight +
							((fullHeight - boxHeight) * (stageTime - 1900) /
									500);
				}
				boolean flag = false;
				if (stageTime >= 500 && stageTime < 1900) {
					flag = true;
				}
				drawCornerFrame(51151,
						boxX,
						boxY,
						boxWidth,
						boxHeight,
						flag,
						true);
				final int left = 0;
				final int top = 0;
				final int width = 240;
				final int height = 319 - getFontHeight(0);
				final int frame = exitTimer >> 4;
				drawModel(left, top, width, height, frame);
			} else if (exitTimer < 34200) {
				drawCornerFrame(51151,
						3,
						3,
						240 - (6),
						319 - (getFontHeight(0)) - (6),
						false,
						true);
				if (exitTimer < 22400) {
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = 19543;
					final int left = 0;
					final int top = 0;
					final int width = 240;
					final int height = 319 - getFontHeight(0);
					final int frame = (exitTimer <= 46080) ? (exitTimer >> 4)
							: 0;
					drawModel(left, top, width, height, frame);
					if (exitTimer >= 14400 && exitTimer < 19200) {
						if (!cutsceneShown2) {
							textColor2 = 789;
							openPanel(512,
									labels[80],
									8,
									8,
									240 - (16),
									319 - (getFontHeight(0)) - (16),
									3,
									3,
									12,
									true);
							cutsceneShown2 = true;
						}
						graphics2.setColor(51151);
						drawRows(boxX2, boxY2, boxW, boxH);
					}
				} else if (exitTimer < 22700) {
					final int blended = blendColor(19543,
							51151,
							(exitTimer - 22400 << 8) / 300);
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = blended;
					final int left = 0;
					final int top = 0;
					final int width = 240;
					final int height = 319 - getFontHeight(0);
					final int frame = (exitTimer <= 46080) ? (exitTimer >> 4)
							: 0;
					drawModel(left, top, width, height, frame);
				} else if (exitTimer < 23000) {
					final int blended = blendColor(51151,
							19543,
							(exitTimer - 22700 << 8) / 300);
					bandColors[0] = bandColors[1] = bandColors[2] =
							bandColors[3] = bandColors[4] = blended;
					final int left = 0;
					final int top = 0;
					final int width = 240;
					final int height = 319 - getFontHeight(0);
					final int frame = (exitTimer <= 46080) ? (exitTimer >> 4)
							: 0;
					drawModel(left, top, width, height, frame);
				} else if (exitTimer >= 23700) {
					int spread = 0;
					if (exitTimer < 24000) {
						// The two halves start 160 px apart and close over 300 ms.
						spread = 160 - ((exitTimer - 23700) * 160 / 300);
					} else if (exitTimer < 34200) {
						if (exitTimer < 24200) {
							// The quotient runs 0..3, and values of 2 and above are mirrored. This
							// gives a 0,1,2,1 jolt over 200 ms.
							spread = (exitTimer - 24000 << 2) / 200;
							if (spread >= 2) {
								spread = 4 - spread;
							}
						} else {
							spread = 0;
						}
						// Each particle packs its drift (low 16 bits), active flag (bit 16) and timer (bits 17+).
						for (int index = 0; index < 5; index++) {
							int state = (particles[(index << 1) + 1] >> 16) & 1;
							final int timer = particles[(index << 1) + 1] >> 17;
							int remaining = timer - frameDelta;
							if (remaining < 0) {
								if (state == 0) {
									remaining = frameDelta + 800 +
											(nextRandom() & 2047);
									particles[index << 1] = nextRandom();
									particles[(index << 1) + 1] = 0x8000 | (remaining << 16);
									state = 1;
								} else {
									remaining = frameDelta + 200 +
											(nextRandom() & 511);
									state = 0;
								}
							}
							if (state == 0) {
								final int next = remaining - frameDelta;
								particles[(index << 1) + 1] = next << 17;
							} else {
								// Reseeding from the stored word gives each particle the same base
								// angle every frame, shifted only by its drift.
								randomSeed = particles[index << 1] ^ 0x5deed;
								final int drift = (particles[(index << 1) + 1] & 0xffff) -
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
								particles[(index << 1) + 1] = newDrift + 32768 |
										(state << 16) | (next << 17);
								// The seed is not reset between the two drawSpark calls, so the
								// white and coloured bolts get different jags.
								randomSeed = angle ^ 0x5deed;
								graphics2.setColor(0xffffff);
								drawSpark(angle);
								graphics2.setColor(51151);
								drawSpark(angle);
							}
						}
					}
					// A white flash fills 23950..24050 ms. The halves reappear after it only once
					// cutsceneActive has been set by a flash frame.
					if (exitTimer < 23950 ||
							(exitTimer > 24050 && cutsceneActive)) {
						drawFrame(3, 120, 160 - spread, 33, 0);
						drawFrame(4, 120, 160 + spread, 17, 0);
						if (spread == 0) {
							drawFrame(5 + ((scrollY >> 7) & 1), 117, 157, 3, 0);
						}
					} else {
						graphics2.setColor(0xffffff);
						graphics2.fillRect(0, 0, 240, 320);
						cutsceneActive = true;
					}
				}
			} else {
				particles = null;
				instance.keyPressed(frameIndexTable[28] - 10);
			}
		}
	}

	// Draws a jagged bolt from a point on a circle around the screen centre outwards along the angle.
	private static void drawSpark(final int angle) {
		final int clipped[] = new int[2];
		final int startX = 120 + ((30 * sineTable[angle]) >> 15);
		final int startY = 160 + ((30 * sineTable[(angle + 90) % 360]) >> 15);
		// The tip is one table unit away, up to about 32767 px, so it is normally pulled back to
		// the screen edge by similar triangles.
		int tipX = startX + sineTable[angle % 360];
		int tipY = startY + sineTable[(angle + 90) % 360];
		if (startY < 0 || startY >= 320 || startX < 0 || startX >= 240) {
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
			} else if (tipX >= 240) {
				tipY = startY + ((240 - startX) * (tipY - startY) / (tipX - startX));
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
			graphics2.drawLine(lastX, lastY, nextX, nextY);
			lastX = nextX;
			lastY = nextY;
		}
		// The last segment ends exactly on the clipped tip, whatever the rounding in the step
		// sizes.
		graphics2.drawLine(lastX, lastY, endX, endY);
	}

}
