import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] scratchInts;
   private static int frameTick;
   private static int bestScore2;
   private static int frameCount;
   private static byte[] iendTag = new byte[]{73, 69, 78, 68};
   private static byte[] idatTag = new byte[]{73, 68, 65, 84};
   private static byte[] readBuffer = new byte[4096];
   private static byte[] pixelBuffer = new byte[39206];
   private static int bufferLength;
   private static byte[] imageData = new byte[39206];
   private static int animFrame4 = 0;
   private static int phase = 0;
   private static int hoverIndex = -1;
   private static int lives;
   private static int cursorY;
   private static byte[] options;
   private static int[] intTable;
   private static int cursorX;
   private static int pointerY;
   private static String[] strings = new String[417];
   private static ByteArrayInputStream dataStream;
   private static DataInputStream inputStream;
   public static boolean audioEnabled;
   private static int animStep;
   private static boolean hasSelection;
   private static int tickCount;
   private static int focusIndex;
   private static int currentLevel2;
   private static int comboCount;
   private static boolean paused2;
   private static int[] actorTypes;
   private static int alphaLevel;
   private static int anchorZ;
   private static int anchorY;
   private static int anchorX2;
   private static int anchorY2;
   private static int comboCount2;
   private static int animFrame;
   private static int ammo2;
   private static int boostTimer;
   private static int fuel;
   private static int activeActor;
   private static int elapsedTicks;
   private static int buttonCount;
   private static int eventCount;
   private static int currentNode;
   private static int cameraLeft;
   private static int cameraTop;
   private static int cameraBottom;
   private static byte[] levelFlags;
   private static boolean facingLeft;
   private static Actor[] actions;
   private static int actionHead;
   private static int actionTail;
   private static int cursorIndex;
   private static int drawCount;
   private static int[] boardFlags;
   private static int activeSlot;
   private static int activeRow;
   private static int activeColumn;
   private static int[] posYs;
   private static int[] cursorPath;
   private static int[] cellOffsets;
   private static int[] decoMap;
   private static int[] cTable;
   private static int[] dTable;
   private static int bonusA;
   private static int[] levelRewards;
   private static int bannerState;
   private static int activeColumn2;
   private static int bestScore4;
   private static int lockCount;
   private static int[] columnValues;
   private static int bestScore3;
   private static int currentLevel3;
   private static int nextScore;
   private static int saveCount;
   private static int loadSlot;
   private static int lastReward;
   private static int loadChecksum;
   private static int loadLength;
   private static int loadOffset;
   private static Animation[] animations;
   private static int animFrame2;
   private static int animSpeed;
   private static int animCount;
   private static boolean animLoop;
   private static boolean animPaused;
   private static boolean animReverse;
   private static int animStart;
   private static int animEnd;
   private static int animX;
   private static int animY;
   private static int animScale;
   private static boolean animFlipX;
   private static int animRotation;
   private static int animAlpha;
   private static int animDelay;
   private static int animTimer;
   private static int animSeq;
   private static boolean animDone;
   private static int animSpeedX;
   private static int animSpeedY;
   private static boolean animVisible;
   private static int animFrame3;
   private static int touchX;
   private static int touchY;
   private static int cameraZoom;
   private static int cameraRoll;
   private static int camX;
   private static int camY;
   private static int cameraBoundsY;
   private static int cameraDeadzone;
   private static int cameraSmoothing;
   private static int[] cameraHistory;
   private static byte[] dataC;
   private static int markerIndex;
   private static int lapScore;
   private static int mixPitch;
   private static int mixDelay;
   private static int mixRate;
   private static int mixPhase;
   private static int mixStep;
   private static int mixGain;
   private static int mixMark;
   private static int decayTicks;
   private static boolean finishReached;
   private static int scrollStep;
   private static int cursorX2;
   private static int cursorY2;
   private static int soundPan;
   private static int offsetX;
   private static int offsetY;
   private static int anchorX5;
   private static int anchorY5;
   private static int brightness;
   private static int[] mapCells;
   private static int[] mapShadow;
   private static int[] cellCosts;
   private static int[] cellFlags;
   private static byte[] mapBytes;
   private static int[] curveBounds;
   private static int cellCount;
   private static int mapHeight;
   private static int mapOffset;
   private static int mapDepth;
   private static int dwellStat;
   private static int loadedStage;
   private static boolean mapPainted;
   private static boolean demoMode;
   private static int activeLevel;
   private static int creditPool;
   private static int[] compactSlotStates;
   private static int achievementBits;

   private static void handleSelection() {
      // Lock states: 3 means a win, 2 a miss with tries left, and 4 the row locked out; they are
      // set by evaluateMove.
      if (lockCount == 3) {
         finishNotice();
         animSeq = 0;
         resetTimer(4200);
      } else if (lockCount == 2) {
         finishOrHold();
         setLockCount(0);
         activeColumn2 = 2;
         refreshScreen(peekState());
      } else if (lockCount == 4) {
         cursorIndex = 0;
         resetTile();
      } else {
         int value = bestScore4;
         boolean allowed;
         if (allowed = hasFlag(value, activeColumn2 - 1)) {
            allowed = true;

            // A confirmation is allowed only if the other columns' current values are also
            // unlocked.
            for (int column = 0; column < 3; column++) {
               if (column != activeColumn2 - 1 && !hasFlag(columnValues[column], column)) {
                  allowed = false;
                  break;
               }
            }

            if (demoMode && allowed && lockCount == 0) {
               int firstValue = 0;
               if (value == 0) {
                  firstValue = 1;
               }

               // In demo mode only a zero value may be confirmed in the first step. Any other
               // value posts notice 209 and is refused.
               allowed = firstValue != 0;
               if (firstValue == 0) {
                  enqueueNotice(6, 209, 1, -1);
               }
            }

            if (allowed) {
               columnValues[activeColumn2 - 1] = value;
               if (lockCount == 0) {
                  if (!demoMode) {
                     cellOffsets[activeSlot] = bestScore4;
                  }

                  evaluateMove();
               } else {
                  evaluateMove();
               }
            }
         } else {
            // Not unlocked yet: try to buy it.
            int column = activeColumn2 - 1;
            int bought = 0;
            int bit = value;
            // The middle column costs the char '2', which is 50. The other columns cost 20.
            int cost = column == 1 ? '2' : 20;
            // && binds tighter than ||, so the per-slot balance posYs[activeSlot] is also checked
            // in demo mode. The deduction still comes from creditPool, so the demo can buy on a
            // slot balance while its pool is short.
            if (demoMode && creditPool >= cost || posYs[activeSlot] >= cost) {
               if (demoMode) {
                  creditPool -= cost;
               } else {
                  posYs[activeSlot] -= cost;
               }

               int slotColumn = column;
               int slotBit = bit;
               if (demoMode) {
                  // Purchases set bit `value` of the column's unlock mask. Demo mode keeps one
                  // mask per column, and normal play keeps three masks per slot in boardFlags.
                  compactSlotStates[slotColumn] |= 1 << slotBit;
               } else {
                  int flagIndex = activeSlot * 3 + slotColumn;
                  boardFlags[flagIndex] |= 1 << slotBit;
               }

               bought = 1;
            }

            if (bought != 0) {
               playSoundEffect(5, 1, 1);
               // After a purchase, every column except the middle one advances its value past the
               // bought entry.
               if (activeColumn2 != 2) {
                  value++;
               }

               columnValues[activeColumn2 - 1] = value;
               refreshScreen(peekState());
               resetLocks();
            } else {
               if (demoMode) {
                  enqueueNotice(6, 210, 1, -1);
               }

               playSoundEffect(9, 1, 1);
               queueMessage(201, 118, -1, false);
            }
         }
      }
   }

   private static void evaluateMove() {
      int stageBits = dataC[columnValues[1] << 1];
      int matches = 0;
      int nearMisses = 0;
      // Each slot owns 18 rows of 6 ints in cTable. Field 1 holds the packed target and field 3
      // holds the tries left. A negative activeSlot is clamped to 0 here, but not at the tries
      // index further down.
      int slotBits = cTable[((activeSlot > 0 ? activeSlot : 0) * 18 + activeRow) * 6 + 1];

      // Compare the four 2-bit fields of both values.
      for (int shift = 0; shift < 8; shift += 2) {
         int ours = stageBits >> shift & 3;
         int theirs = slotBits >> shift & 3;
         if (ours == theirs) {
            matches++;
         } else if (ours + theirs == 1) {
            nearMisses++;
         }
      }

      // Any match gives a positive result and wins outright. With no matches, the result is the
      // negated near-miss count, so 0 means nothing was close at all and counts as neither a win
      // nor a loss.
      int result = matches > 0 ? matches : -nearMisses;
      computeLevel(0, result);
      if (result < 0) {
         int triesIndex = (activeSlot * 18 + activeRow) * 6 + 3;
         // The stored count never goes below 0, but the unclamped value decides the outcome. The
         // row only locks out (lockCount 4) when a miss is charged while the count is already 0.
         int triesLeft = -1 + cTable[triesIndex];
         cTable[triesIndex] = triesLeft > 0 ? triesLeft : 0;
         if (triesLeft < 0) {
            lockCount = 4;
            enqueueNotice(1, 294 + activeRow, 1, -1);
            applyResult(activeSlot, activeRow, false);
            resetState();
            playSoundEffect(33, 1, 1);
         } else {
            lockCount = 2;
            enqueueNotice(1, 327 + activeRow, 1, -1);
         }
      } else {
         lockCount = 3;
         enqueueNotice(1, 312 + activeRow, 1, -1);
      }

   }

   private static void startStage(int stage) {
      bestScore3 = 0;
      currentLevel3 = stage;
      nextScore = 0;
      if (stage == 0) {
         enqueueNotice(2, 90, 0, -1);
         nextScore = 500;
         loadSlot = 50;
         lastReward = 0;
      } else if (stage >= 1 && stage < 5) {
         int index = stage - 1;
         int track = 17;
         if (dTable[index] >= 2) {
            track++;
         }

         if (dTable[index] >= 3) {
            track++;
         }

         // The track goes from 17 up to 19 as dTable for the stage reaches 2 and then 3. The
         // threshold is 400 plus intTable[track + 39], so it reads entries 56 to 58.
         nextScore = 400 + intTable[track + 39];
         playSoundEffect(track, 1, 1);
         // The reward of the previous stage is credited only when the next stage starts.
         loadSlot += lastReward;
         lastReward = levelRewards[index];
         if (lastReward > 0) {
            playSoundEffect(20, 1, 1);
         }
      } else if (stage == 5) {
         nextScore = 2000;
         if (bannerState > 0) {
            playSoundEffect(21, 1, 0);
            playSoundEffect(22, 1, 1);
         }

         loadSlot = bonusA;
         lastReward = 0;
      } else if (stage == 6) {
         stopIfTrack(21);
      }

   }

   private static void addStageTime(int elapsed) {
      // Time is not counted while the head action in the queue is of kind 6. The drawing of
      // messages pauses on the same condition.
      if (actionHead == actionTail || actions[actionHead].kind != 6) {
         bestScore3 += elapsed;
         // Stage 2 jumps straight to stage 4 when its threshold is reached, so stage 3 is never
         // entered from here. A nextScore of 0 stops advancing, as in stages 6 and above.
         if (nextScore > 0 && bestScore3 >= nextScore) {
            if (currentLevel3 == 2) {
               currentLevel3++;
            }

            startStage(currentLevel3 + 1);
         }

         saveCount += elapsed;
      }
   }

   private static void restartLevel() {
      startStage(6);
      cursorIndex = -1;
      setViewport(activeRow, 0);
      if (demoMode && activeLevel == 2) {
         setScene(130);
      } else {
         resetLocks();
         if (!demoMode && hasPendingLevel()) {
            resetTimer(-1);
            facingLeft = true;
            enterScreen(6);
         } else {
            resetTimer(2301);
            showLevelIntro(-1);
         }
      }
   }

   private static void showLevelIntro(int state) {
      clearTrackSlots();
      if (state < 0) {
         state = 0;
      }

      advanceState(state);
   }

   /**
    * The states fall through in order, and each check can skip ahead one step. Because of that,
    * the order of these if blocks matters: state 3 can turn into 4 and then be skipped again by
    * the check for column 2.
    */
   private static void advanceState(int state) {
      if (state == 0) {
         if (activeRow >= 15) {
            state = 1;
         } else {
            state = 6;
         }
      } else if (state == 1 && !isMaxed(activeSlot)) {
         state++;
      }

      if (state == 2 && activeColumn == 2) {
         state++;
      }

      if (state == 3) {
         if (isMaxed(activeSlot)) {
            state = 7;
         } else {
            state++;
            updateStage();
            int column = activeColumn;
            if (activeColumn < 0) {
               column = 0;
            }

            ensurePage(28 + column);
         }
      }

      if (state == 4 && activeColumn == 2) {
         state++;
      }

      if (state == 5 && activeColumn == 0) {
         state++;
      }

      loadChecksum = state;
      loadLength = 0;
      loadOffset = 0;
      // States 2 and 4 are timed: tickStateTimer moves on after 500 ms. The other states wait for
      // an explicit nextState call.
      switch(state) {
      case 1:
         enqueueNotice(5, '\u8002', 0, -1);
         break;
      case 2:
      case 4:
         loadOffset = 500;
         break;
      case 5:
         enqueueNotice(5, '\u8004', 0, -1);
         break;
      case 6:
         resetTimer(2205);
         break;
      case 7:
         enqueueNotice(5, '\u8003', 0, -1);
         break;
      case 8:
         handleBackKey();
         break;
      case 9:
         enqueueNotice(5, '\u8001', 0, -1);
         break;
      case 10:
         handleBackKey();
         if (!startQueuedLevel()) {
            enterScreen(8);
         }
      }

   }

   private static void tickStateTimer(int elapsed) {
      loadLength += elapsed;
      // Automatic advance stops before state 6, so the end states are never entered by the timer.
      if (loadOffset > 0 && loadLength >= loadOffset && loadChecksum < 6) {
         advanceState(loadChecksum + 1);
      }

   }

   private static void nextState() {
      finishOrHold();
      advanceState(loadChecksum + 1);
   }

   private static void clearMessages() {
      animFrame2 = 0;
      queueMessage(-1, 0, -1, false);
   }

   private static void queueMessage(int textId, int y, int frame, boolean hold) {
      // The queue holds at most 8 messages, and any further ones are dropped silently. An id below
      // 0 queues an empty entry, and clearMessages relies on this after it resets the count.
      if (animFrame2 < 8) {
         Animation message = animations[animFrame2];
         message.elapsed = 0;
         message.yPos = y;
         message.waiting = false;
         message.textId = textId;
         if (textId < 0) {
            message.textLength = 0;
            message.scrollInEnd = -1;
            message.holdTime = -1;
            message.scrollOutTime = -1;
            message.totalTime = -1;
         } else {
            message.textLength = strings[textId].length();
            // Each letter lands 50 ms after the previous one, after a 200 ms lead-in. A text of 5
            // letters lands at 400 ms, holds for 750 ms, then scrolls out for 500 ms, 1650 ms in
            // total.
            message.scrollInEnd = 200 + (message.textLength - 1) * 50;
            // Holding uses 2^30 - 1 instead of the largest int, so adding the scroll times cannot
            // overflow the total.
            message.holdTime = hold ? 1073741823 : 750;
            message.scrollOutTime = 500;
            message.totalTime = message.scrollInEnd + message.holdTime + message.scrollOutTime;
         }

         message.frameId = -1;
         if (animFrame2 == 0) {
            startFirstMessage();
         }

         animFrame2++;
      }
   }

   private static void startFirstMessage() {
      Animation first;
      if (!(first = animations[0]).waiting) {
         resetMessage(animations[0]);
      }

   }

   private static void updateMessages(int elapsed) {
      if (animFrame2 > 0) {
         // The head message advances on every call. Once it expires, the others shift down one
         // place, keeping the array objects where they are. The next message starts only if it had
         // not already started.
         if (!advanceMessage(animations[0], elapsed)) {
            if (animFrame2 > 1) {
               // Shift the queue down by one.
               for (int index = 1; index < animFrame2; index++) {
                  Animation next = animations[index];
                  Animation previous = animations[index - 1];
                  Animation source = next;
                  previous.elapsed = source.elapsed;
                  previous.totalTime = source.totalTime;
                  previous.waiting = source.waiting;
                  previous.textId = source.textId;
                  previous.textLength = source.textLength;
                  previous.scrollInEnd = source.scrollInEnd;
                  previous.holdTime = source.holdTime;
                  previous.scrollOutTime = source.scrollOutTime;
                  previous.yPos = source.yPos;
                  previous.frameId = source.frameId;
               }

               startFirstMessage();
            }

            animFrame2--;

            for (int index = 0; index < animFrame2; index++) {
               Animation message;
               if ((message = animations[index]).waiting && isMessageActive(animations[index])) {
                  advanceMessage(animations[index], elapsed);
                  // A message may start once the one before it has finished landing its letters,
                  // so their scroll-ins overlap.
                  if (index + 1 < animFrame2 && !(message = animations[index + 1]).waiting && isMessageDelayed(animations[index])) {
                     resetMessage(animations[index + 1]);
                  }
               }
            }

         } else {
            if (animFrame2 > 1) {
               for (int index = 0; index < animFrame2; index++) {
                  Animation message;
                  if ((message = animations[index]).waiting && isMessageActive(animations[index])) {
                     // Index 0 was already advanced above, so it is skipped here to avoid adding
                     // the elapsed time twice.
                     if (index > 0) {
                        advanceMessage(animations[index], elapsed);
                     }

                     if (index + 1 < animFrame2 && !(message = animations[index + 1]).waiting && isMessageDelayed(animations[index])) {
                        resetMessage(animations[index + 1]);
                     }
                  }
               }

            }
         }
      }
   }

   private static void drawMessages() {
      if (actionHead == actionTail || actions[actionHead].kind != 6) {
         for (int index = 0; index < animFrame2; index++) {
            Animation message;
            if (isMessageActive(message = animations[index]) && message.elapsed != 0) {
               String text = strings[message.textId];
               int width = measureText(5, text);
               int fontHeight = getFontHeight(5);
               int left = 120 - (width >> 1);
               if (message.frameId > -1) {
                  drawFrame(message.frameId, 120, 118, 3, 0);
               }

               if (message.elapsed < message.scrollInEnd) {
                  // Letters that have landed are drawn at once, the rest bounce in one by one.
                  int landed = 0;
                  width = 0;

                  int charIndex;
                  // The search runs backward to find the longest prefix that has fully landed.
                  // That prefix is drawn as a single string and sets the x position for the
                  // letters still moving.
                  for (charIndex = message.textLength; charIndex > 0; charIndex--) {
                     if (message.elapsed >= 200 + charIndex * 50) {
                        width = measureText(5, text.substring(0, charIndex));
                        drawText(5, text.substring(0, charIndex), left, message.yPos, 36);
                        landed = charIndex;
                        break;
                     }
                  }

                  // The clip stops the falling letters below y 118. It is restored to the full 240
                  // by 237 area afterward.
                  setClipRect(0, 0, 240, 118);

                  for (charIndex = landed; charIndex < message.textLength; charIndex++) {
                     int start = charIndex * 50;
                     int end;
                     if (message.elapsed >= start && message.elapsed <= (end = 200 + (charIndex + 1) * 50)) {
                        String letter = text.substring(charIndex, charIndex + 1);
                        // A moving letter drops from above and bounces. It descends over the first
                        // half of its window and settles over the second half.
                        if (message.elapsed <= (end + start) / 2) {
                           drawText(5, letter, left + width, message.yPos - fontHeight + fontHeight * 2 * ((end + start) / 2 - message.elapsed) / ((end + start) / 2 - start), 36);
                        } else {
                           drawText(5, letter, left + width, message.yPos - fontHeight * (end - message.elapsed) / ((end + start) / 2 - start), 36);
                        }

                        width += measureText(5, letter);
                     }
                  }

                  setClipRect(0, 0, 240, 237);
               } else if (message.elapsed >= message.scrollInEnd + message.holdTime) {
                  // Scroll out: letters spread apart and rise.
                  int outTime = message.scrollOutTime;
                  // The spread grows from 0 to 120 pixels over the scroll-out. The left edge moves
                  // back by half the added gaps, so the text stays centred at x 120.
                  int spread = (message.elapsed - (message.totalTime - message.scrollOutTime)) * 120 / outTime;
                  int x = left - (message.textLength - 1) * spread / 2;

                  for (int charIndex = 0; charIndex < message.textLength; charIndex++) {
                     String letter = text.substring(charIndex, charIndex + 1);
                     int letterWidth = measureText(5, letter);
                     drawText(5, letter, x, message.yPos - 4 * getFontHeight(5) - spread * 2 + absValue(120 - x) / 4, 36);
                     x += spread + letterWidth;
                  }
               } else {
                  drawText(5, text, left, message.yPos - 4 * getFontHeight(5) * (message.elapsed - message.scrollInEnd) / (message.scrollInEnd + message.holdTime), 36);
               }
            }
         }

      }
   }

   private static void resetMessage(Animation message) {
      message.elapsed = 0;
      message.waiting = true;
   }

   private static boolean isMessageActive(Animation message) {
      boolean active = false;
      if (message.elapsed <= message.totalTime) {
         active = true;
      }

      return active;
   }

   private static boolean isMessageDelayed(Animation message) {
      boolean delayed = false;
      if (message.elapsed >= message.scrollInEnd) {
         delayed = true;
      }

      return delayed;
   }

   private static boolean advanceMessage(Animation message, int elapsed) {
      message.elapsed += elapsed;
      if (message.elapsed > message.totalTime) {
         return false;
      } else {
         return true;
      }
   }

   private static void initScreenSize(boolean resetCamera) {
      touchX = 228;
      touchY = 58;
      if (resetCamera) {
         camX = touchX << 10;
         camY = touchY << 10;
      }

   }

   private static void resetGameState() {
      animVisible = false;
      initScreenSize(true);
      int zoom = 0;
      if (peekState() == 4200) {
         int finished = 0;
         if (cameraBoundsY == 4) {
            finished = 1;
         }

         // The zoom is -1 at state 4200 unless cameraBoundsY is 4; in every other state it is 0.
         zoom = finished - 1;
      }

      cameraZoom = zoom;
      cameraRoll = 0;
      if (peekState() == 4100) {
         animCount = 12012;
      }

   }

   private static void updateScroll() {
      if (animVisible) {
         animSpeedX = -1;
      } else if (animSpeedX > 0) {
         // The alpha fades to half its value over 1500 ms. It then rebases and halves again from
         // there, so it decays geometrically while not visible.
         int elapsed = animTimer - animSpeedX;
         animAlpha = lerp(animSpeedY, animSpeedY >> 1, elapsed, 1500);
         if (elapsed >= 1500) {
            animSpeedX = animTimer;
            animSpeedY = animAlpha;
         }
      } else {
         animSpeedX = animTimer;
         animSpeedY = animAlpha;
      }

   }

   private static void triggerWin() {
      if (!animDone) {
         if (animSeq < 4) {
            if (options[19] != 1 || demoMode) {
               // Each achievement bit is set once, so its notice appears only the first time.
               if ((achievementBits & 2) == 0) {
                  achievementBits |= 2;
                  enqueueNotice(6, 219, 0, -1);
               }
            }

            enqueueNotice(1, 276 + activeRow, 1, -1);
            animDone = true;
            animAlpha = 300;
            animEnd += 1500;
            animVisible = false;
            moveCursor2(0, 0);
         } else {
            if (options[19] != 1 || demoMode) {
               if ((achievementBits & 4) == 0) {
                  achievementBits |= 4;
                  enqueueNotice(6, 220, 0, -1);
               }
            }

            animPaused = true;
         }

         animSeq++;
      }

   }

   private static void loadStage() {
      int stage = columnValues[1];
      if (loadedStage != stage) {
         // The old arrays are released before the new load, and loadedStage stays -1 until the
         // load finishes. If the load throws, the next call retries instead of reusing
         // half-cleared arrays.
         if (loadedStage > -1) {
            mapCells = null;
            mapShadow = null;
            curveBounds = null;
            loadedStage = -1;
         }

         // Cells and shadow are reloaded only when the stage changes. The shadow is sized to match
         // the cell array, and each resource takes three consecutive intTable entries at 109 +
         // (stage + offset) * 3. Stage 0 reads entries 151 to 153 for cells and 175 to 177 for
         // curve bounds.
         mapShadow = new int[(mapCells = loadIntArray(intTable[109 + (stage + 14) * 3], intTable[109 + ((stage + 14) * 3 + 1)], intTable[109 + ((stage + 14) * 3 + 2)], (int[])null)).length];
         curveBounds = loadIntArray(intTable[109 + (stage + 22) * 3], intTable[109 + ((stage + 22) * 3 + 1)], intTable[109 + ((stage + 22) * 3 + 2)], (int[])null);
         loadedStage = stage;
      }

      cameraBoundsY = 0;
      drainNotices(1);
      finishOrHold();
      drawCount = 0;
      animSpeed = 0;
      animCount = 0;
      animLoop = false;
      animPaused = false;
      animReverse = false;
      animStart = 0;
      animEnd = 0;
      animX = 0;
      animAlpha = 0;
      animTimer = 0;
      animDelay = 0;
      animDone = false;
      animSpeedX = -1;
      animSpeedY = 0;
      animFrame3 = 0;
      animRotation = 0;
      resetGameState();
      cameraDeadzone = 0;
      clearMessages();
      mixPhase = 0;
      mixStep = 0;
      mixGain = 0;
      mixMark = 0;
      decayTicks = 0;
      // The marker starts at the first cell, so mapCells must hold at least one entry.
      markerIndex = mapCells[0];
      fillArray(mapShadow, 0);
      lapScore = 0;
      mixPitch = 0;
      cellCount = 0;
      mapHeight = 0;
      fillArray(cellCosts, 0);
      byte[] bytes = mapBytes;
      int offset = 0;
      byte[] target;
      int length = (target = bytes).length;

      for (int i = 0; i < length; i++) {
         target[i] = 0;
      }

      fillArray(cellFlags, 0);
      dwellStat = 0;
      mapOffset = 0;
      mapDepth = 7;
      mixDelay = 0;
      mixRate = 0;
      brightness = 128;
      cursorX2 = 0;
      cursorY2 = 0;
      soundPan = 0;
      offsetX = 0;
      // Map cells pack a position as y * 155 + x, so modulo 155 gives the column and division
      // gives the row; with 155 * 3 + 7 = 472, the column is 7 and the row is 3. The anchor is
      // offset by animY and animScale.
      offsetY = 0;
      anchorX5 = 120;
      anchorY5 = 178;
      // Map cells hold positions packed as y * 155 + x.
      anchorX5 = animY + mapCells[animCount] % 155;
      anchorY5 = animScale + mapCells[animCount] / 155;
      // This spreads a fixed total of 10240000 over the cells. With 1000 cells the step is 10240.
      // An empty mapCells would divide by zero, but mapCells[0] was already read above, so an
      // empty array fails there first.
      scrollStep = 10240000 / mapCells.length;
      animFlipX = false;
      int historyIndex = 2 * columnValues[1];
      cameraSmoothing = cameraHistory[historyIndex];
      finishReached = false;
      mapPainted = false;
   }

}
