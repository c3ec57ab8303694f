import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener {
  private static int[] valueTable;
  private static int canvasWidth;
  private static int canvasHeight;
  private static byte[] readBuffer = new byte[4096];
  private static byte[] pixelBufferA = new byte[13024];
  private static byte[] pixelBufferB = new byte[13024];
  private static int keyState = 0;
  private static VolumeControl volumeControl;
  private static int selectedIndex = -1;
  private static int previousIndex = -1;
  private static int screenW;
  private static int screenH;
  private static int centerX;
  private static int centerY;
  private static int camX;
  private static int camY;
  private static short[] frameIndexTable;
  private static int scale;
  private static int score;
  private static String[] labels = new String[133];
  private static int frameCounter;
  private static int keyRepeat = 0;
  private static int gameMode;
  private static int autoCount;
  /**
   * Left ring from index 0, right ring from index 10. A negative value means empty.
   */
  private static short[] cellTypes;
  private static int angleOffset;
  private static int enemyCount;
  private static int[] enemyTable;
  private static int objectCount;
  private static int[] objectTable;
  private static short[] sineTable;
  private static int soundId;
  private static int soundVolume;
  private static int clockMs;
  /**
   * A value of 100 or more marks an area complete and stops its targets scoring.
   */
  private static int[] areaProgress;
  private static int difficulty;
  /**
   * Counted in 1/256 units; 25600 (100 << 8) is full.
   */
  private static int leftGauge;
  private static int rightGauge;
  private static int lastKey;
  private static int lastCommand;
  private static int leftBonusTimer;
  private static int rightBonusTimer;
  private static int spreadTimer;
  private static int targetBonusTimer;
  private static int gateState;
  // low bit: side of the last loop shot, remaining bits: deadline for a combo
  private static int loopState;
  private static int loopCombo;
  private static int leftGaugeStart;
  private static int rightGaugeStart;
  private static int currentArea;
  private static boolean[] flags;
  private static byte[] flags2;
  private static int launchState;
  private static boolean stopped;
  private static int ballCount;
  /**
   * Six ints per entity. Fields 0 and 1 are passed as the pop-up position, and the switch events
   * set field 4 to 0 or 1.
   */
  private static int[] entityData;
  private static int stageCount;
  private static int currentStage;
  private static int ballsLeft;
  private static int extraBalls;

  /**
   * Applies one hit or trigger event. Returns false in area 2 and for events that hand the ball on
   * (drain, ramps, kickers). Also returns false when cmd 68 option 8 leaves the stage. Otherwise
   * it returns true. While stopped, most scoring branches return true at once and make no sound.
   */
  private static boolean applyAction(int item, int cmd, int option) {
    if (currentArea == 2) {
      return false;
    }
    // Reset on each call so only a branch that picks a sound plays one. Volume falls back to 128.
    soundId = -1;
    soundVolume = 128;
    boolean consumed = true;
    switch (cmd) {
      case 0:
        // Option 1 closes the gate opened by the left ramp reward.
        if (stopped) {
          return false;
        }
        if (option == 1) {
          soundId = 22;
          vibrate(300);
          addSpark(49152, 87552);
          clearEntry(36);
          flags[0] = false;
          gateState = -1;
        }
        break;
      case 1:
        switch (option) {
          case 1:
          case 2:
          case 3:
            if (stopped) {
              return true;
            }
            // Area 0 targets score only until its progress reaches 100. After that a hit changes
            // nothing and plays no sound.
            if (areaProgress[0] < 100) {
              addProgress(100);
              soundId = 17;
              vibrate(100);
              if (option == 3) {
                queueEntry(23, 3, 0);
                addParticle(35072, 66304);
                // Any non-zero state counts as already lit. The 100 progress is still added, but
                // the break skips the pop-up and the set check.
                if (flags2[13] > 0) {
                  break;
                }
                markIdle(13);
                addNumber(100, 35072, 66304, false);
              } else if (option == 2) {
                queueEntry(24, 3, 0);
                addParticle(35072, 68608);
                if (flags2[14] > 0) {
                  break;
                }
                markIdle(14);
                addNumber(100, 35072, 68608, false);
              } else {
                queueEntry(25, 3, 0);
                addParticle(35072, 70912);
                if (flags2[15] > 0) {
                  break;
                }
                markIdle(15);
                addNumber(100, 35072, 70912, false);
              }
              // This runs only on the hit that lights the last of the three, since lit targets
              // break out above. It pays 1000 more and relights the three for 1500 with the last
              // argument true. It also starts leftBonusTimer at 30000.
              if ((flags2[13] & 1) == 1 && (flags2[14] & 1) == 1 && (flags2[15] & 1) == 1) {
                addProgress(1000);
                addNumber(1000, 34560, 73216, false);
                showMessage(labels[100], 2000, false);
                addEntry(13, 1, 1500, true);
                addEntry(14, 1, 1500, true);
                addEntry(15, 1, 1500, true);
                clearEntry(31);
                leftBonusTimer = 30000;
                soundId = 44;
              }
            }
            break;
          case 4:
          case 5:
            if (stopped) {
              return true;
            }
            if (areaProgress[0] < 100) {
              addProgress(100);
              soundId = 17;
              vibrate(100);
              if (option == 5) {
                queueEntry(28, 3, 0);
                addParticle(41984, 62720);
                if (flags2[18] > 0) {
                  break;
                }
                addNumber(100, 41984, 62720, false);
                markIdle(18);
              } else {
                queueEntry(29, 3, 0);
                addParticle(39424, 61952);
                if (flags2[19] > 0) {
                  break;
                }
                addNumber(100, 39424, 61952, false);
                markIdle(19);
              }
              // Completing this pair queues entry 33, which arms the left ramp reward in cmd 17.
              if ((flags2[18] & 1) == 1 && (flags2[19] & 1) == 1) {
                addEntry(18, 1, 1250, true);
                addEntry(19, 1, 1250, true);
                queueEntry(33, 1, 4194303);
              }
            }
            break;
          case 6:
          case 7:
            if (stopped) {
              return true;
            }
            if (areaProgress[0] < 100) {
              addProgress(100);
              soundId = 17;
              vibrate(100);
              if (option == 6) {
                queueEntry(26, 3, 0);
                addParticle(56064, 62720);
                if (flags2[16] > 0) {
                  break;
                }
                addNumber(100, 56064, 62720, false);
                markIdle(16);
              } else {
                queueEntry(27, 3, 0);
                addParticle(58624, 61952);
                if (flags2[17] > 0) {
                  break;
                }
                addNumber(100, 58624, 61952, false);
                markIdle(17);
              }
              // Completing this pair queues entry 32, which arms the right ramp reward in cmd 17.
              if ((flags2[16] & 1) == 1 && (flags2[17] & 1) == 1) {
                addEntry(16, 1, 1250, true);
                addEntry(17, 1, 1250, true);
                queueEntry(32, 1, 4194303);
              }
            }
            break;
          case 8:
          case 9:
          case 10:
            if (stopped) {
              return true;
            }
            // Mirrors the left bank but without vibration. Completing it starts rightBonusTimer.
            if (areaProgress[0] < 100) {
              addProgress(100);
              soundId = 17;
              if (option == 8) {
                queueEntry(20, 3, 0);
                addParticle(62976, 66304);
                if (flags2[10] > 0) {
                  break;
                }
                markIdle(10);
                addNumber(100, 62976, 66304, false);
              } else if (option == 9) {
                queueEntry(21, 3, 0);
                addParticle(62976, 68608);
                if (flags2[11] > 0) {
                  break;
                }
                markIdle(11);
                addNumber(100, 62976, 68608, false);
              } else {
                queueEntry(22, 3, 0);
                addParticle(62976, 70912);
                if (flags2[12] > 0) {
                  break;
                }
                markIdle(12);
                addNumber(100, 62976, 70912, false);
              }
              if ((flags2[10] & 1) == 1 && (flags2[11] & 1) == 1 && (flags2[12] & 1) == 1) {
                addProgress(1000);
                addNumber(1000, 63488, 73216, false);
                showMessage(labels[100], 2000, false);
                addEntry(10, 1, 1500, true);
                addEntry(11, 1, 1500, true);
                addEntry(12, 1, 1500, true);
                clearEntry(30);
                rightBonusTimer = 30000;
                soundId = 44;
              }
            }
            break;
          case 11:
            // Item 0 with fewer than two balls is the last ball. It starts phase 8, with sound 16
            // when no ball, extra ball or later stage remains, and 15 otherwise. Any other ball is
            // only removed.
            if (item == 0 && ballCount < 2) {
              setPendingDefault(true);
              setPhase(8, 0);
              if (ballsLeft <= 1 && extraBalls <= 0 && currentStage >= stageCount - 1) {
                soundId = 16;
              } else {
                soundId = 15;
              }
              soundVolume = 200;
            } else {
              removeEntry(item);
            }
            // Both drain branches report the event as not consumed.
            consumed = false;
            break;
          case 12:
            if (currentArea == 0) {
              if (item == 0) {
                onMenuItem(1);
                if (!stopped) {
                  soundId = 36;
                  soundVolume = 130;
                }
              }
              // Area 0 only. Moves field 2 further from zero by 0 to 511, keeping its sign, with
              // zero counted as positive. Lowers field 3 by 2048.
              if (entityData[item * 6 + 2] < 0) {
                entityData[item * 6 + 2] -= nextRandom() & 0x1ff;
              } else {
                entityData[item * 6 + 2] += nextRandom() & 0x1ff;
              }
              entityData[item * 6 + 3] -= 2048;
            }
            break;
          default:
            break;
        }
        break;
      case 2:
        {
          if (stopped) {
            return true;
          }
          int target;
          highlightEntry(target = option - 1);
          // spreadTimer is started at 30000 by the right ramp reward in cmd 17. While it is
          // non-negative, one hit also lights the neighbours. Example: option 8 is target 7 (row
          // 1, column 2), which also lights 6, 8, 2 and 12.
          if (spreadTimer >= 0) {
            // targets form a 5-wide grid; also hit the four neighbours
            int row = target / 5;
            int column;
            if ((column = target % 5) > 0) {
              highlightEntry(row * 5 + column - 1);
            }
            if (column < 4) {
              highlightEntry(row * 5 + column + 1);
            }
            if (row > 0) {
              highlightEntry((row - 1) * 5 + column);
            }
            // Rows run 0 to 3, so targets are 0 to 19.
            if (row < 3) {
              highlightEntry((row + 1) * 5 + column);
            }
          }
          // Once area 0 reaches 100, this hit starts the level. Every area-0 target and lane entry
          // goes idle and all enemies are removed. The break keeps sound 13 instead of miss sound
          // 21.
          if (areaProgress[0] >= 100) {
            onMenuItem(0);
            soundId = 13;
            vibrate(2000);
            soundVolume = 145;
            startLevel(0);
            markIdle(18);
            markIdle(19);
            markIdle(16);
            markIdle(17);
            markIdle(13);
            markIdle(14);
            markIdle(15);
            markIdle(10);
            markIdle(11);
            markIdle(12);
            markIdle(33);
            markIdle(32);
            markIdle(31);
            markIdle(30);
            markIdle(23);
            markIdle(24);
            markIdle(25);
            markIdle(20);
            markIdle(21);
            markIdle(22);
            markIdle(28);
            markIdle(29);
            markIdle(26);
            markIdle(27);
            // Each pass sparks at enemy 0 and removes it. The loop ends only because removeEnemy
            // lowers enemyCount.
            while (enemyCount > 0) {
              addSpark(enemyTable[1], enemyTable[2]);
              removeEnemy(0);
            }
            break;
          }
          soundId = 21;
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
          if (stopped) {
            return true;
          }
          int enemy;
          // Commands 3 to 12 map to enemies 0 to 9.
          handleEnemyHit(enemy = cmd - 3);
          break;
        }
      case 17:
        if (option == 1) {
          // While stopped the ball is still sent out, but nothing scores.
          if (stopped) {
            setSprite(item, 34944, 62080, 4096, 3072, 400, true);
          } else if ((flags2[33] & 2) == 2 && areaProgress[0] < 100) {
            soundId = 42;
            vibrate(100);
            addProgress(1000);
            addNumber(1000, 34816, 61952, false);
            showMessage(labels[101], 2000, false);
            setTypedSprite(item, 34944, 62080, 4096, 3072, 3000, true, 33);
            addEntry(35, 3, 3000, false);
            clearEntry(18);
            clearEntry(19);
            clearEntry(33);
            markIdle(36);
            flags[0] = true;
            gateState = -1;
          } else {
            soundId = 42;
            vibrate(100);
            setTypedSprite(item, 34944, 62080, 4096, 3072, 400, true, 33);
          }
        } else if (option == 2) {
          if (stopped) {
            setTypedSprite(item, 63360, 62080, -4096, 3072, 400, true, 33);
          } else if ((flags2[32] & 2) == 2 && areaProgress[0] < 100) {
            soundId = 42;
            addProgress(1000);
            addNumber(1000, 63232, 61952, false);
            showMessage(labels[102], 2000, false);
            setTypedSprite(item, 63360, 62080, -4096, 3072, 3000, true, 33);
            addEntry(34, 3, 3000, false);
            clearEntry(16);
            clearEntry(17);
            clearEntry(32);
            spreadTimer = 30000;
          } else {
            soundId = 42;
            vibrate(100);
            setTypedSprite(item, 63360, 62080, -4096, 3072, 400, true, 33);
          }
        }
        // Both ramps send the ball on through a sprite, so the event is not consumed.
        consumed = false;
        break;
      case 18:
        if (option == 1) {
          if (stopped) {
            return true;
          }
          soundId = 22;
          vibrate(300);
          if (areaProgress[0] < 100) {
            addProgress(50);
            addParticleEx(39424, 76032, false);
            addParticleEx(40960, 80640, true);
            addParticleEx(40192, 78336, false);
            addNumber(50, 38656, 78080, false);
            queueEntry(9, 8, 0);
          }
        }
        break;
      case 19:
        if (option == 1) {
          if (stopped) {
            return true;
          }
          soundId = 22;
          vibrate(300);
          if (areaProgress[0] < 100) {
            addProgress(50);
            addParticleEx(58624, 76032, false);
            addParticleEx(57088, 80640, true);
            addParticleEx(57856, 78336, false);
            addNumber(50, 59392, 78080, false);
            queueEntry(8, 8, 0);
          }
        }
        break;
      case 20:
        if (option != 2 && option != 3) {
          if (option == 1) {
            entityData[item * 6 + 4] = 1;
            if (item == 0) {
              onMenuItem(0);
              if (!stopped) {
                soundId = 37;
                soundVolume = 130;
              }
              // Only when area 3 is already complete: raises flags[84], which cmd 68 option 9
              // reads.
              if (areaProgress[3] >= 100) {
                flags[84] = true;
                flags[41] = false;
                markIdle(174);
                markIdle(175);
              }
            }
            break;
          }
          if (option == 7) {
            // Acts only for item 0 in area 3. The sound is 36 when area 3 is complete and 37
            // otherwise.
            if (currentArea == 3 && item == 0) {
              onMenuItem(1);
              if (areaProgress[3] >= 100) {
                flags[84] = true;
                flags[41] = false;
                markIdle(174);
                markIdle(175);
                if (!stopped) {
                  soundId = 36;
                  soundVolume = 130;
                }
                break;
              }
              if (!stopped) {
                soundId = 37;
                soundVolume = 130;
              }
            }
            break;
          }
          // Options 8 and above do nothing here.
          if (option != 4 && option != 5 && option != 6) {
            break;
          }
          if (stopped) {
            return true;
          }
          soundId = 17;
          if (areaProgress[3] < 100) {
            if (option == 4) {
              queueEntry(168, 3, 0);
              addParticle(17152, 17152);
              // A lit target breaks before addProgress, so repeat hits add no progress, unlike the
              // area 0 banks.
              if ((flags2[171] & 1) == 1) {
                break;
              }
              addNumber(100, 17152, 17152, false);
              markIdle(171);
            } else if (option == 5) {
              queueEntry(169, 3, 0);
              addParticle(19200, 17664);
              if ((flags2[172] & 1) == 1) {
                break;
              }
              addNumber(100, 19200, 17664, false);
              markIdle(172);
            } else if (option == 6) {
              queueEntry(170, 3, 0);
              addParticle(21248, 18432);
              if ((flags2[173] & 1) == 1) {
                break;
              }
              addNumber(100, 21248, 18432, false);
              markIdle(173);
            }
            addProgress(100);
            // Completing 171 to 173 idles 149 and queues 150. Filling the left gauge clears 150
            // again.
            if ((flags2[171] & 1) == 1 && (flags2[172] & 1) == 1 && (flags2[173] & 1) == 1) {
              markIdle(149);
              addEntry(150, 3, 4194303, false);
              addEntry(171, 6, 2000, true);
              addEntry(172, 5, 2000, true);
              addEntry(173, 4, 2000, true);
              showMessage(labels[104], 2000, false);
              addProgress(800);
              addNumber(800, 6912, 21248, false);
              soundId = 40;
              vibrate(100);
            }
          }
          break;
        }
        // Reached only for options 2 and 3.
        entityData[item * 6 + 4] = 1;
        break;
      case 21:
        if (option != 1 && option != 2) {
          break;
        }
        entityData[item * 6 + 4] = 0;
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
          // Commands 22 to 31 are side-0 runners 0 to 9 with entries 178 to 187. The left ring
          // clear uses the same numbering.
          int runner = cmd - 22;
          onRunnerCaught(0, runner, runner + 178);
          break;
        }
      case 32:
        if (stopped) {
          return true;
        }
        if (leftGauge < 25600) {
          addProgress(200);
          addNumber(200, entityData[item * 6], entityData[item * 6 + 1], false);
          queueEntry(176, 0, 500);
          // Only the first scoring hit sets the start, since the start is kept while it is
          // positive.
          if (leftGaugeStart <= 0) {
            leftGaugeStart = clockMs;
          }
          // Difficulty 2 uses the same step as difficulty 1.
          int step = difficulty;
          if (difficulty == 2) {
            step--;
          }
          // The shift binds looser than the minus, so each hit adds (40 - step * 5) * 256, and
          // 25600 means full. At difficulty 0 a hit adds 10240, so the third hit (30720) fills it.
          // At difficulty 1 or 2 a hit adds 8960, and the third hit also fills it.
          if ((leftGauge += 40 - step * 5 << 8) >= 25600) {
            // gauge filled quickly enough: time bonus
            if (clockMs <= leftGaugeStart + (4000 + difficulty * 2000)) {
              showMessage(replacePlaceholder(labels[114], new StringBuffer().append(10000 * (difficulty + 1)).toString(), 1), 2000, false);
              addProgress(10000 * (difficulty + 1));
            }
            setGaugeValue(3, 100);
            leftGauge = 25600;
            startLevel(3);
            soundId = 13;
            vibrate(2000);
            soundVolume = 145;
            if (areaProgress[1] >= 100) {
              markIdle(99);
              markIdle(100);
            } else {
              clearEntry(99);
              clearEntry(100);
            }
            clearEntry(150);
            markIdle(149);
            markIdle(153);
            markIdle(154);
            markIdle(159);
            markIdle(160);
            markIdle(161);
            markIdle(162);
            markIdle(163);
            markIdle(164);
            markIdle(165);
            markIdle(166);
            markIdle(167);
            markIdle(171);
            markIdle(172);
            markIdle(173);
            markIdle(168);
            markIdle(169);
            markIdle(170);
            // Only occupied slots spark and lose their flag and entry. Left slots use cellTypes
            // from index 0 and right slots from index 10, so autoCount above 10 would run the left
            // ring into the right one.
            for (int slot = 0; slot < autoCount; slot++) {
              if (cellTypes[slot] < 0) {
                // angle of this slot on the rotating ring
                int angle = angleOffset + slot * 92160 / autoCount >> 8;
                addSpark(8704 + (3744 * (sineTable[angle % 360] >> 7) - 4878
                        * ((sineTable[(angle + 90) % 360] >> 7) * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15)
                        >> 8),
                    24064 + (6485 * (sineTable[angle % 360] >> 7) + 2816
                        * ((sineTable[(angle + 90) % 360] >> 7) * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15)
                        >> 8));
                flags[slot + 22] = false;
                clearEntry(slot + 178);
              } else {
                // After this loop every slot on the ring is negative, whichever branch it took.
                cellTypes[slot] = -1;
              }
            }
            break;
          }
          soundId = 25;
          vibrate(100);
        }
        break;
      case 39:
        if (!stopped && areaProgress[3] < 100) {
          soundId = 42;
          vibrate(100);
          // The first two hits light 165 and 166 for 500 each. The third, with both lit, pays 2000
          // and queues all three for 3000.
          if ((flags2[165] & 1) != 1) {
            addProgress(500);
            addNumber(500, 27648, 24320, false);
            showMessage(labels[106], 2000, false);
            markIdle(165);
            setTypedSprite(item, 2816, 38400, 0, -4096, 600, false, 32);
            addEntry(177, 1, 1000, false);
          } else if ((flags2[166] & 1) != 1) {
            addProgress(500);
            addNumber(500, 27648, 24320, false);
            showMessage(labels[106], 2000, false);
            markIdle(166);
            setTypedSprite(item, 2816, 38400, 0, -4096, 600, false, 32);
            addEntry(177, 1, 1000, false);
          } else if ((flags2[167] & 1) != 1) {
            addProgress(2000);
            addNumber(2000, 27648, 24320, false);
            showMessage(labels[107], 2000, false);
            queueEntry(165, 4, 3000);
            queueEntry(166, 5, 3000);
            queueEntry(167, 6, 3000);
            // Each successful canLaunchAt is followed by a sprite on ballCount - 1. Delays of
            // 3000, 3500 and 4000 stagger the extra balls and this one.
            if (canLaunchAt(27904, 23552, 0, 0, 0)) {
              setTypedSprite(ballCount - 1, 27904, 23552, -3072, 2048, 3000, true, 33);
            }
            if (canLaunchAt(27904, 23552, 0, 0, 0)) {
              setTypedSprite(ballCount - 1, 27904, 23552, -3072, 2048, 3500, true, 33);
            }
            setTypedSprite(item, 27904, 23552, -3072, 2048, 4000, true, 33);
            addEntry(177, 3, 4000, false);
          }
        } else {
          // When stopped or area 3 is complete, the ball is only bounced out, with no score.
          if (!stopped) {
            soundId = 42;
          }
          setSprite(item, 27776, 23424, -4096, 3072, 400, true);
        }
        consumed = false;
        break;
      case 41:
        if (currentArea != 3 && option == 2 && item == 0) {
          onMenuItem(3);
          if (!stopped) {
            soundId = 36;
            soundVolume = 130;
          }
        }
        break;
      case 42:
        if (option == 1) {
          entityData[item * 6 + 4] = 0;
        }
        break;
      case 43:
        if (stopped) {
          return true;
        }
        if (areaProgress[3] < 100) {
          if (option == 4 || option == 1) {
            soundId = 43;
          }
          // A point needs option 2 right after option 4, or option 3 right after option 1. lastKey
          // keeps the previous option only while this branch runs.
          if (option == 2 && lastKey == 4) {
            addProgress(300);
            addNumber(300, entityData[item * 6], entityData[item * 6 + 1], false);
            soundId = 34;
            // Lights 159, 160, 161 in order, skipping any with bit 1 or bit 2 set.
            if ((flags2[159] & 1) != 1 && (flags2[159] & 2) != 2) {
              markIdle(159);
            } else if ((flags2[160] & 1) != 1 && (flags2[160] & 2) != 2) {
              markIdle(160);
            } else if ((flags2[161] & 1) != 1 && (flags2[161] & 2) != 2) {
              // The third light finishes the set. If the other set already has bit 2, both sets
              // are queued for 30000 and targetBonusTimer starts. Otherwise only this set is
              // queued, with 4194303, and 2500 is added.
              if ((flags2[162] & 2) == 2 && (flags2[163] & 2) == 2 && (flags2[164] & 2) == 2) {
                queueEntry(159, 4, 30000);
                queueEntry(160, 5, 30000);
                queueEntry(161, 6, 30000);
                queueEntry(162, 4, 30000);
                queueEntry(163, 5, 30000);
                queueEntry(164, 6, 30000);
                showMessage(labels[105], 2000, false);
                targetBonusTimer = 30000;
              } else {
                queueEntry(159, 4, 4194303);
                queueEntry(160, 5, 4194303);
                queueEntry(161, 6, 4194303);
                addProgress(2500);
              }
              soundId = 41;
            }
          }
          if (option == 3 && lastKey == 1) {
            addProgress(300);
            addNumber(300, entityData[item * 6], entityData[item * 6 + 1], false);
            soundId = 34;
            if ((flags2[162] & 1) != 1 && (flags2[162] & 2) != 2) {
              markIdle(162);
            } else if ((flags2[163] & 1) != 1 && (flags2[163] & 2) != 2) {
              markIdle(163);
            } else if ((flags2[164] & 1) != 1 && (flags2[164] & 2) != 2) {
              if ((flags2[159] & 2) == 2 && (flags2[160] & 2) == 2 && (flags2[161] & 2) == 2) {
                queueEntry(159, 4, 30000);
                queueEntry(160, 5, 30000);
                queueEntry(161, 6, 30000);
                queueEntry(162, 4, 30000);
                queueEntry(163, 5, 30000);
                queueEntry(164, 6, 30000);
                showMessage(labels[105], 2000, false);
                targetBonusTimer = 30000;
                addProgress(5000);
              } else {
                queueEntry(162, 4, 4194303);
                queueEntry(163, 5, 4194303);
                queueEntry(164, 6, 4194303);
                addProgress(2500);
              }
              soundId = 41;
            }
          }
          lastKey = option;
        }
        break;
      case 44:
        if (option != 2 && option != 3) {
          if (option == 1) {
            entityData[item * 6 + 4] = 1;
            if (item == 0) {
              onMenuItem(0);
              if (!stopped) {
                soundId = 37;
                soundVolume = 130;
              }
              if (areaProgress[4] >= 100) {
                flags[85] = true;
                flags[65] = false;
                markIdle(227);
                markIdle(228);
              }
            }
            break;
          }
          if (option == 7) {
            if (currentArea == 4 && item == 0) {
              onMenuItem(1);
              if (areaProgress[4] >= 100) {
                flags[85] = true;
                flags[65] = false;
                markIdle(227);
                markIdle(228);
                if (!stopped) {
                  soundId = 36;
                  soundVolume = 130;
                }
                break;
              }
              if (!stopped) {
                soundId = 37;
                soundVolume = 130;
              }
            }
            break;
          }
          if (option != 4 && option != 5 && option != 6) {
            break;
          }
          if (stopped) {
            return true;
          }
          soundId = 17;
          if (areaProgress[4] < 100) {
            if (option == 4) {
              queueEntry(221, 3, 0);
              addParticle(80896, 17152);
              if ((flags2[224] & 1) == 1) {
                break;
              }
              addNumber(100, 80896, 17152, false);
              markIdle(224);
            } else if (option == 5) {
              queueEntry(222, 3, 0);
              addParticle(78848, 17664);
              if ((flags2[225] & 1) == 1) {
                break;
              }
              addNumber(100, 78848, 17664, false);
              markIdle(225);
            } else if (option == 6) {
              queueEntry(223, 3, 0);
              addParticle(76800, 18432);
              if ((flags2[226] & 1) == 1) {
                break;
              }
              addNumber(100, 76800, 18432, false);
              markIdle(226);
            }
            addProgress(100);
            if ((flags2[224] & 1) == 1 && (flags2[225] & 1) == 1 && (flags2[226] & 1) == 1) {
              markIdle(200);
              addEntry(201, 3, 4194303, false);
              addEntry(224, 6, 2000, true);
              addEntry(225, 5, 2000, true);
              addEntry(226, 4, 2000, true);
              showMessage(labels[104], 2000, false);
              addProgress(800);
              addNumber(800, 91136, 21248, false);
              soundId = 40;
              vibrate(100);
            }
          }
          break;
        }
        entityData[item * 6 + 4] = 1;
        break;
      case 45:
        if (option != 1 && option != 2) {
          break;
        }
        entityData[item * 6 + 4] = 0;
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
          // Commands 46 to 55 are side-1 runners 0 to 9 with entries 231 to 240.
          int runner = cmd - 46;
          onRunnerCaught(1, runner, runner + 231);
          break;
        }
      case 56:
        if (stopped) {
          return true;
        }
        if (rightGauge < 25600) {
          addProgress(200);
          addNumber(200, entityData[item * 6], entityData[item * 6 + 1], false);
          queueEntry(229, 0, 500);
          if (rightGaugeStart <= 0) {
            rightGaugeStart = clockMs;
          }
          int step = difficulty;
          if (difficulty == 2) {
            step--;
          }
          if ((rightGauge += 40 - step * 5 << 8) >= 25600) {
            // gauge filled quickly enough: time bonus
            if (clockMs <= rightGaugeStart + (4000 + difficulty * 2000)) {
              showMessage(replacePlaceholder(labels[114], new StringBuffer().append(10000 * (difficulty + 1)).toString(), 1), 2000, false);
              addProgress(10000 * (difficulty + 1));
            }
            setGaugeValue(4, 100);
            rightGauge = 25600;
            startLevel(4);
            soundId = 13;
            vibrate(2000);
            soundVolume = 145;
            if (areaProgress[1] >= 100) {
              markIdle(101);
              markIdle(102);
            } else {
              clearEntry(101);
              clearEntry(102);
            }
            clearEntry(201);
            markIdle(200);
            markIdle(206);
            markIdle(207);
            markIdle(212);
            markIdle(213);
            markIdle(214);
            markIdle(215);
            markIdle(216);
            markIdle(217);
            markIdle(218);
            markIdle(219);
            markIdle(220);
            markIdle(224);
            markIdle(225);
            markIdle(226);
            markIdle(221);
            markIdle(222);
            markIdle(223);
            // The right ring is cleared only from difficulty 2. Its slots start at cellTypes index
            // 10, with flags from 46 and entries from 231.
            if (difficulty >= 2) {
              for (int slot = 0; slot < autoCount; slot++) {
                if (cellTypes[slot + 10] < 0) {
                  // angle of this slot on the rotating ring, mirrored to the right side
                  int angle = angleOffset + slot * 92160 / autoCount >> 8;
                  // Same ring geometry as the left side, mirrored by subtracting the x offset from
                  // 89344.
                  addSpark(89344 - (3744 * (sineTable[angle % 360] >> 7) - 4878 * ((sineTable[(angle + 90) % 360] >> 7)
                          * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8),
                      24064 + (6485 * (sineTable[angle % 360] >> 7) + 2816 * ((sineTable[(angle + 90) % 360] >> 7)
                          * (32768 + (sineTable[angle % 360] + 32768 >> 2)) >> 15) >> 8));
                  flags[slot + 46] = false;
                  clearEntry(slot + 231);
                } else {
                  cellTypes[slot + 10] = -1;
                }
              }
            }
            break;
          }
          soundId = 25;
          vibrate(100);
        }
        break;
      case 63:
        if (!stopped && areaProgress[4] < 100) {
          soundId = 42;
          vibrate(100);
          if ((flags2[218] & 1) != 1) {
            addProgress(500);
            addNumber(500, 70400, 24320, false);
            showMessage(labels[106], 2000, false);
            markIdle(218);
            setTypedSprite(item, 95744, 38400, 0, -4096, 600, false, 32);
            addEntry(230, 1, 1000, false);
          } else if ((flags2[219] & 1) != 1) {
            addProgress(500);
            addNumber(500, 70400, 24320, false);
            showMessage(labels[106], 2000, false);
            markIdle(219);
            setTypedSprite(item, 95744, 38400, 0, -4096, 600, false, 32);
            addEntry(230, 1, 1000, false);
          } else if ((flags2[220] & 1) != 1) {
            addProgress(2000);
            addNumber(2000, 70400, 24320, false);
            showMessage(labels[107], 2000, false);
            queueEntry(218, 4, 3000);
            queueEntry(219, 5, 3000);
            queueEntry(220, 6, 3000);
            if (canLaunchAt(70144, 23552, 0, 0, 0)) {
              setTypedSprite(ballCount - 1, 70144, 23552, 3072, 2048, 3000, true, 33);
            }
            if (canLaunchAt(70144, 23552, 0, 0, 0)) {
              setTypedSprite(ballCount - 1, 70144, 23552, 3072, 2048, 3500, true, 33);
            }
            setTypedSprite(item, 70144, 23552, 3072, 2048, 4000, true, 33);
            addEntry(230, 3, 4000, false);
          }
        } else {
          if (!stopped) {
            soundId = 42;
          }
          setSprite(item, 70528, 23424, 4096, 3072, 400, true);
        }
        consumed = false;
        break;
      case 65:
        if (currentArea != 4 && option == 2 && item == 0) {
          onMenuItem(4);
          if (!stopped) {
            soundId = 36;
            soundVolume = 130;
          }
        }
        break;
      case 66:
        if (option == 1) {
          entityData[item * 6 + 4] = 0;
        }
        break;
      case 67:
        if (stopped) {
          return true;
        }
        if (areaProgress[4] < 100) {
          if (option == 4 || option == 1) {
            soundId = 43;
          }
          // Uses lastCommand, so this side tracks its order apart from cmd 43.
          if (option == 2 && lastCommand == 4) {
            addProgress(300);
            addNumber(300, entityData[item * 6], entityData[item * 6 + 1], false);
            soundId = 34;
            if ((flags2[212] & 1) != 1 && (flags2[212] & 2) != 2) {
              markIdle(212);
            } else if ((flags2[213] & 1) != 1 && (flags2[213] & 2) != 2) {
              markIdle(213);
            } else if ((flags2[214] & 1) != 1 && (flags2[214] & 2) != 2) {
              if ((flags2[215] & 2) == 2 && (flags2[216] & 2) == 2 && (flags2[217] & 2) == 2) {
                queueEntry(212, 4, 30000);
                queueEntry(213, 5, 30000);
                queueEntry(214, 6, 30000);
                queueEntry(215, 4, 30000);
                queueEntry(216, 5, 30000);
                queueEntry(217, 6, 30000);
                showMessage(labels[105], 2000, false);
                targetBonusTimer = 30000;
              } else {
                queueEntry(212, 4, 4194303);
                queueEntry(213, 5, 4194303);
                queueEntry(214, 6, 4194303);
                addProgress(2500);
              }
              soundId = 41;
            }
          }
          if (option == 3 && lastCommand == 1) {
            addProgress(300);
            addNumber(300, entityData[item * 6], entityData[item * 6 + 1], false);
            soundId = 34;
            if ((flags2[215] & 1) != 1 && (flags2[215] & 2) != 2) {
              markIdle(215);
            } else if ((flags2[216] & 1) != 1 && (flags2[216] & 2) != 2) {
              markIdle(216);
            } else if ((flags2[217] & 1) != 1 && (flags2[217] & 2) != 2) {
              if ((flags2[212] & 2) == 2 && (flags2[213] & 2) == 2 && (flags2[214] & 2) == 2) {
                queueEntry(215, 4, 30000);
                queueEntry(216, 5, 30000);
                queueEntry(217, 6, 30000);
                queueEntry(212, 4, 30000);
                queueEntry(213, 5, 30000);
                queueEntry(214, 6, 30000);
                showMessage(labels[105], 2000, false);
                targetBonusTimer = 30000;
              } else {
                queueEntry(215, 4, 4194303);
                queueEntry(216, 5, 4194303);
                queueEntry(217, 6, 4194303);
                addProgress(2500);
              }
              soundId = 41;
            }
          }
          lastCommand = option;
        }
        break;
      case 68:
        switch (option) {
          case 1:
            if (currentArea == 1) {
              if (item == 0) {
                onMenuItem(0);
                if (!stopped) {
                  soundId = 37;
                  soundVolume = 130;
                }
              }
              // Same push with 0 to 2047, in area 1 only, and field 3 is left as it is.
              if (entityData[item * 6 + 2] < 0) {
                entityData[item * 6 + 2] -= nextRandom() & 0x7ff;
              } else {
                entityData[item * 6 + 2] += nextRandom() & 0x7ff;
              }
            }
            break;
          case 2:
          case 3:
          case 4:
            if (stopped) {
              return true;
            }
            if (areaProgress[1] < 100) {
              addProgress(100);
              soundId = 17;
              if (option == 2) {
                queueEntry(81, 3, 0);
                addParticle(39680, 32512);
                if (flags2[77] > 0) {
                  break;
                }
                addNumber(100, 39680, 32512, false);
                markIdle(77);
                updateTargets();
              } else if (option == 3) {
                queueEntry(82, 3, 0);
                addParticle(41984, 31744);
                if (flags2[76] > 0) {
                  break;
                }
                addNumber(100, 41984, 31744, false);
                markIdle(76);
                updateTargets();
              } else {
                queueEntry(83, 3, 0);
                addParticle(44288, 31232);
                if (flags2[75] > 0) {
                  break;
                }
                addNumber(100, 44288, 31232, false);
                markIdle(75);
                updateTargets();
              }
              if ((flags2[77] & 1) == 1 && (flags2[76] & 1) == 1 && (flags2[75] & 1) == 1) {
                // A completed bank redeems the first lit entry of 87, 88, 89, paying 1000, 1000 or
                // 2000. It clears that entry with its pair (90 to 92) and drops flags 78 to 80.
                if ((flags2[87] & 1) == 1) {
                  addProgress(1000);
                  addNumber(1000, 36352, 32768, false);
                  clearEntry(87);
                  clearEntry(90);
                  flags[78] = false;
                } else if ((flags2[88] & 1) == 1) {
                  addProgress(1000);
                  addNumber(1000, 35840, 31488, false);
                  clearEntry(88);
                  clearEntry(91);
                  flags[79] = false;
                } else if ((flags2[89] & 1) == 1) {
                  addProgress(2000);
                  addNumber(2000, 35328, 30208, false);
                  clearEntry(89);
                  clearEntry(92);
                  flags[80] = false;
                }
                updateTargets();
                if (areaProgress[1] >= 100) {
                  addCompletionBonus();
                  startLevel(1);
                  soundId = 13;
                  vibrate(2000);
                  soundVolume = 145;
                  // Pops objects from the end, sparking at fields 1 and 2 of each 8-int record.
                  while (objectCount > 0) {
                    addSpark(objectTable[(objectCount - 1 << 3) + 1], objectTable[(objectCount - 1 << 3) + 2]);
                    removeLastObject();
                  }
                } else {
                  soundId = 35;
                }
                // With none of 87 to 89 lit, the bank relights with true, and from difficulty 1
                // entries 99 and 100 are queued. Otherwise it relights with false.
                if ((flags2[87] & 1) != 1 && (flags2[88] & 1) != 1 && (flags2[89] & 1) != 1) {
                  if (areaProgress[1] < 100) {
                    addEntry(77, 6, 2000, true);
                    addEntry(76, 5, 2000, true);
                    addEntry(75, 4, 2000, true);
                  }
                  if (difficulty > 0) {
                    showMessage(labels[109], 2000, false);
                    queueEntry(99, 5, 4194303);
                    queueEntry(100, 4, 4194303);
                  }
                } else {
                  addEntry(77, 6, 2000, false);
                  addEntry(76, 5, 2000, false);
                  addEntry(75, 4, 2000, false);
                  if (difficulty > 0) {
                    showMessage(labels[103], 2000, false);
                  }
                }
              }
            }
            break;
          case 5:
          case 6:
          case 7:
            if (stopped) {
              return true;
            }
            if (areaProgress[1] < 100) {
              addProgress(100);
              soundId = 17;
              if (option == 7) {
                queueEntry(84, 3, 0);
                addParticle(58368, 32512);
                if ((flags2[80] & 1) == 1) {
                  break;
                }
                addNumber(100, 58368, 32512, false);
                markIdle(80);
                updateTargets();
              } else if (option == 6) {
                queueEntry(85, 3, 0);
                addParticle(56064, 31744);
                if ((flags2[79] & 1) == 1) {
                  break;
                }
                addNumber(100, 56064, 31744, false);
                markIdle(79);
                updateTargets();
              } else {
                queueEntry(86, 3, 0);
                addParticle(53760, 31232);
                if ((flags2[78] & 1) == 1) {
                  break;
                }
                addNumber(100, 53760, 31232, false);
                markIdle(78);
                updateTargets();
              }
              if ((flags2[80] & 1) == 1 && (flags2[79] & 1) == 1 && (flags2[78] & 1) == 1) {
                if ((flags2[93] & 1) == 1) {
                  addProgress(1000);
                  addNumber(1000, 61696, 32768, false);
                  clearEntry(93);
                  clearEntry(96);
                  flags[81] = false;
                } else if ((flags2[94] & 1) == 1) {
                  addProgress(1000);
                  addNumber(1000, 62208, 31488, false);
                  clearEntry(94);
                  clearEntry(97);
                  flags[82] = false;
                } else if ((flags2[95] & 1) == 1) {
                  addProgress(2000);
                  addNumber(2000, 62720, 30208, false);
                  clearEntry(95);
                  clearEntry(98);
                  flags[83] = false;
                }
                updateTargets();
                if (areaProgress[1] >= 100) {
                  addCompletionBonus();
                  startLevel(1);
                  soundId = 13;
                  vibrate(2000);
                  soundVolume = 145;
                  while (objectCount > 0) {
                    addSpark(objectTable[(objectCount - 1 << 3) + 1], objectTable[(objectCount - 1 << 3) + 2]);
                    removeLastObject();
                  }
                } else {
                  soundId = 35;
                }
                if ((flags2[93] & 1) != 1 && (flags2[94] & 1) != 1 && (flags2[95] & 1) != 1) {
                  if (areaProgress[1] < 100) {
                    addEntry(80, 6, 2000, true);
                    addEntry(79, 5, 2000, true);
                    addEntry(78, 4, 2000, true);
                  }
                  // This side needs difficulty 2 or more.
                  if (difficulty > 1) {
                    showMessage(labels[110], 2000, false);
                    queueEntry(101, 5, 4194303);
                    queueEntry(102, 4, 4194303);
                  }
                } else {
                  addEntry(80, 6, 2000, false);
                  addEntry(79, 5, 2000, false);
                  addEntry(78, 4, 2000, false);
                  if (difficulty > 1) {
                    showMessage(labels[103], 2000, false);
                  }
                }
              }
            }
            break;
          case 8:
            // Leaves the stage, adding 2000 when launchState is 0 or 1. The return skips the sound
            // at the end.
            if (!stopped) {
              if (launchState == 0 || launchState == 1) {
                addProgress(2000);
              }
              exitStage();
              return false;
            }
            break;
          case 9:
            if (flags[84]) {
              entityData[item * 6 + 4] = 1;
            }
            break;
          case 10:
            if (flags[85]) {
              entityData[item * 6 + 4] = 1;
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
            entityData[item * 6 + 4] = 0;
          }
          if (option != 2 && option != 2) {
            break;
          }
          // Command 84 is side 1 and command 85 is side 0.
          int side = 0;
          if (cmd == 84) {
            side = 1;
          }
          int otherSide = 1 - side;
          // alternating sides within the time window builds a combo
          if ((loopState & 1) == 1 - otherSide && clockMs < loopState >> 1) {
            // Post-increment: the first chained loop pays 1000, the second 2000, the third 3000. A
            // miss resets the chain to 0.
            int points = 1000 + loopCombo++ * 1000;
            showMessage(replacePlaceholder(labels[114], new StringBuffer().append(points).toString(), 1), 2000, false);
            addProgress(points);
          } else {
            loopCombo = 0;
          }
          // Stores the deadline clockMs + 5000 above the low bit and otherSide in the low bit.
          // Only the opposite command then finds its own side there. The shifted deadline stays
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
          if (stopped) {
            return true;
          }
          int runner;
          // Commands 86 to 109 map to runners 0 to 23.
          onRunnerEscaped(runner = cmd - 86);
          break;
        }
      default:
        break;
    }
    // Sound plays once, only if a branch chose one. Early returns skip it, and nothing plays while
    // stopped.
    if (!stopped && soundId >= 0) {
      playSound(soundId, soundVolume, 1);
    }
    return consumed;
  }
}
