import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
   private static int[] palette;
   private static int bestScore2;
   private static int frameCount;
   private static byte[] IEND = "IEND".getBytes();
   private static byte[] IDAT = "IDAT".getBytes();
   private static byte[] crcTable = new byte[4096];
   private static byte[] imageData = new byte[39206];
   private static int imageLength;
   private static byte[] imageBackup = new byte[39206];
   private static int imagePos = 0;
   private static int state = 0;
   private static Player player;
   private static int focusIndex2 = -1;
   private static int hoverIndex = -1;
   private static int storeRemaining;
   private static int boardX;
   private static int currentX;
   private static int lives;
   private static int dragDistance;
   private static byte[] options;
   private static boolean menuActive;
   private static int cursorX;
   private static int mapHeight;
   private static String[] strings = new String[417];
   private static Graphics gameGraphics;
   private static Graphics backBuffer;
   private static ByteArrayOutputStream byteOut;
   private static DataOutputStream dataOut;
   private static boolean canContinue;
   private static boolean repaintPending;
   private static boolean inputLocked;
   private static int currentBlock;
   private static int[] buttonIds = new int[5];
   private static int loadStep;
   private static int images3;
   private static int loadIndex;
   private static int animFrame;
   private static boolean layoutDirty;
   private static int scrollX;
   private static int scrollY;
   private static int scrollLimit;
   private static int[] keyStates;
   private static int touchX;
   private static int touchY;
   private static int touchStartX;
   private static int touchStartY;
   private static int pressedKey;
   private static int releasedKey;
   private static int keyRepeatCount;
   private static int expectedFrame;
   private static boolean paused;
   private static String statusText;
   private static boolean soundOn;
   private static boolean vibrationOn;
   private static ActionItem[] actions;
   private static int bitFlag;
   private static int elapsed;
   private static int focusSlot;
   private static int focusSlotB;
   private static int boundsW;
   private static int[] candidateBuf;
   private static short[] sineTable;
   private static int bossIndex;
   private static int[] compactSlotStates;
   private static int activeSlot;
   private static int activeRow;
   private static int activeCol;
   private static int activeColumn;
   private static int[] colOffsets;
   private static int[] posYs;
   private static int[] handleKeyEvent;
   private static int[] scoreTable;
   private static int cursorRow;
   private static int cursorCol;
   private static int cursorStep;
   private static int activeRow2;
   private static int activeIndex;
   private static int[] cursorPath;
   private static int pathLength;
   private static int[] cellOffsets;
   private static int[] collisionMap;
   private static int[] decoMap;
   private static int[] aTable;
   private static int[] bTable;
   private static int[] cTable;
   private static int[] dTable;
   private static int bonusA;
   private static int bonusB;
   private static int[] levelRewards;
   private static int bannerState;
   private static int fadeStep;
   private static int fadeTarget;
   private static int columnStart;
   private static int overlayCount;
   private static int overlayId;
   private static int lastChoice;
   private static int menuItemCount;
   private static boolean boardReady;
   private static int[] columnValues;
   private static byte[] actionTable;
   private static byte[] dataD;
   private static boolean demoMode;
   private static int activeLevel;
   private static int achievementFlags;
   private static int[] demoFlags;
   private static int achievementBits;

   /**
    * Re-rolls a slot's tile set according to its level. Level 0 starts from an empty set and adds
    * 3 tiles, level 1 adds 1, and any higher level removes one random tile and adds one.
    */
   private static void resetTile(int slot) {
      int level = cursorPath[slot];
      colOffsets[slot] = 0;
      if (level == 0) {
         posYs[slot] = 100;
      }

      int removeCount = 0;
      int tiles = decoMap[slot];
      int addCount;
      if (level == 0) {
         tiles = 0;
         addCount = 3;
      } else if (level == 1) {
         addCount = 1;
      } else {
         addCount = 1;
         removeCount = 1;
      }

      for (int round = 0; round < removeCount; round++) {
         int start = randomInt(32);
         int bit = -1;

         for (int step = 0; step < 32; step++) {
            // This reads as (start + step) & 0x1f, because + binds tighter than &. The scan wraps
            // around all 32 bits from a random start.
            int candidate = start + step & 0x1f;
            if ((tiles & 1 << candidate) != 0) {
               bit = candidate;
               break;
            }
         }

         tiles &= ~(1 << bit);
      }

      // every third bit, offset by the slot
      int mask = 4681 << slot;

      // A bit is added only if it lies in the slot's mask and was never granted before in
      // scoreTable[slot]. Because scoreTable keeps its bits across resets, each tile is handed out
      // at most once per slot. When no such bit is free, the round adds nothing.
      for (int round = 0; round < addCount; round++) {
         int start = randomInt(18);

         for (int step = 0; step < 18; step++) {
            int bit = (start + step) % 18;
            if ((mask & 1 << bit) != 0 && (scoreTable[slot] & 1 << bit) == 0) {
               scoreTable[slot] |= 1 << bit;
               tiles |= 1 << bit;
               break;
            }
         }
      }

      decoMap[slot] = tiles;
      clearActions(slot);
      assignActions(slot, bTable[slot], -1);
      // Only a fresh level-0 slot loses its three compact state words. Higher levels keep them.
      if (level == 0) {
         for (int n = 0; n < 3; n++) {
            compactSlotStates[slot * 3 + n] = 0;
         }
      }
   }

   /**
    * The state is cleared before saveState, so the saved record holds the cleared values.
    */
   private static void resetGame() {
      resetState();
      resetSelection();
      saveState();
      options[5] = 0;
      options[6] = 0;
      options[7] = 0;
      options[19] = 0;
      bossIndex = 0;

      for (int n = 0; n < 11; n++) {
         options[n + 8] = 0;
      }

      saveOptions();
      int column = 0;
      if (activeColumn >= 0) {
         column = activeColumn;
      }

      ensurePage(28 + column);
   }

   private static void setViewport(int row, int col) {
      activeRow = row;
      activeCol = col;
   }

   /**
    * A negative slot clears the selection. quiet skips saving and page loading but still refreshes
    * the stage and bossIndex.
    */
   private static void selectLevel(int slot, boolean quiet) {
      activeSlot = slot;
      if (slot < 0) {
         resetSelection();
      } else {
         releaseSlot(slot);
         updateStage();
         if (!quiet) {
            saveState();
            if (options[5] == 0) {
               options[5] = 1;
               saveOptions();
            }

            int column = 0;
            if (activeColumn >= 0) {
               column = activeColumn;
            }

            ensurePage(28 + column);
         }

         bossIndex = colOffsets[activeSlot] >> 10;
      }
   }

   /**
    * The write order below is the record layout, so any reader must consume the fields in exactly
    * this order. Nothing is written in demo mode, and any write error is silently dropped.
    */
   private static void saveState() {
      if (!demoMode) {
         try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            dataOut.writeInt(activeSlot);
            dataOut.writeInt(pathLength);
            dataOut.writeInt(activeRow);
            dataOut.writeInt(activeCol);
            dataOut.writeInt(bonusA);
            dataOut.writeInt(bonusB);
            dataOut.writeInt(bannerState);
            dataOut.writeInt(activeColumn);
            dataOut.writeInt(achievementBits);
            dataOut.writeInt(bossIndex);

            int n;
            for (n = 0; n < levelRewards.length; n++) {
               dataOut.writeInt(levelRewards[n]);
            }

            for (n = 0; n < compactSlotStates.length; n++) {
               dataOut.writeInt(compactSlotStates[n]);
            }

            for (n = 0; n < 3; n++) {
               dataOut.writeInt(colOffsets[n]);
               dataOut.writeInt(posYs[n]);
               dataOut.writeInt(cursorPath[n]);
               dataOut.writeInt(decoMap[n]);
               dataOut.writeInt(cellOffsets[n]);
               dataOut.writeInt(collisionMap[n]);
               dataOut.writeInt(handleKeyEvent[n]);
               dataOut.writeInt(scoreTable[n]);
            }

            for (n = 0; n < cTable.length; n++) {
               dataOut.writeInt(cTable[n]);
            }

            for (n = 0; n < dTable.length; n++) {
               dataOut.writeInt(dTable[n]);
            }

            for (n = 0; n < aTable.length; n++) {
               dataOut.writeInt(aTable[n]);
            }

            for (n = 0; n < bTable.length; n++) {
               dataOut.writeInt(bTable[n]);
            }

            for (n = 0; n < columnValues.length; n++) {
               dataOut.writeInt(columnValues[n]);
            }

            // end marker of the record
            dataOut.writeInt(181062826);
            byte[] record = byteOut.toByteArray();
            // The streams are released after each save. They are recreated on the next call.
            byteOut = null;
            dataOut = null;
            writeRecord("ink", record);
         } catch (Exception ignored) {
         }
      }
   }

   /**
    * A negative bit means no requirement and always passes. Flags use the same layout of three
    * entries per slot as the action table.
    */
   private static boolean hasFlag(int bit, int index) {
      if (bit < 0) {
         return true;
      } else if (demoMode) {
         return (demoFlags[index] & 1 << bit) != 0;
      } else {
         int slotIndex = activeSlot * 3 + index;
         return (compactSlotStates[slotIndex] & 1 << bit) != 0;
      }
   }

   /**
    * The stage column is the level capped at 2, or 0 with no slot selected. shiftColumn runs
    * before activeColumn changes, so it can still see the old column.
    */
   private static void updateStage() {
      int column = 0;
      if (activeSlot >= 0) {
         column = cursorPath[activeSlot] <= 2 ? cursorPath[activeSlot] : 2;
      }

      int newColumn = column;
      if (column != activeColumn) {
         shiftColumn(newColumn);
         activeColumn = newColumn;
      }
   }

   private static int getRowHeight(int slot) {
      // The active slot uses the current stage column instead of its stored level. Levels 0 and 1
      // give 15 and anything higher gives 25.
      int level = activeSlot == slot ? activeColumn : cursorPath[slot];
      if (level == 0) {
         return 15;
      } else {
         return level == 1 ? 15 : 25;
      }
   }

   private static void clearSlots() {
      setSpriteActive(activeRow2, false);
      setSpriteActive(activeIndex, false);
   }

   /**
    * Mode 1 ends the selection, mode 2 asks about a maxed slot and stores the target column, and
    * any other mode just finishes.
    */
   private static void setMode(int mode) {
      cursorStep = mode;
      if (mode == 1) {
         clearSlots();
         drainNotices(1);
         finishOrHold();
         enqueueNotice(0, 48, 1, -1);
      } else if (mode == 2) {
         clearSlots();
         enqueueNotice(0, 49, 1, 2);
         actions[bitFlag].target = cursorCol;
      } else {
         finishOrHold();
      }
   }

   /**
    * In mode 0, a column below cursorRow opens that slot, or asks first if it is maxed. Any other
    * column goes to mode 1.
    */
   private static void updateMode() {
      if (cursorStep == 0) {
         if (cursorCol < cursorRow) {
            if (isMaxed(cursorCol)) {
               setMode(2);
            } else {
               selectLevel(cursorCol, false);
               popState();
               handleBackKey();
               enterScreen(8);
            }
         } else {
            setMode(1);
         }
      } else if (cursorStep == 2) {
         resetSlot(cursorCol);
         selectLevel(cursorCol, false);
         handleBackKey();
         enterScreen(8);
      } else {
         setMode(3);
      }
   }

   private static void paintSlot(int id, int x, int y, int width, int height) {
      // Ids 12544 to 12546 map to slots 0 to 2. Drawing is skipped when the slot lies wholly
      // outside the 240-pixel-wide screen.
      if (id >= 12544 && id < 12547) {
         if (x < 240 && x > -width) {
            int slot = id - 12544;
            int backHeight = height * 2 / 3;
            drawSlotBack(x, y, width, backHeight);
            if (slot < cursorRow) {
               drawFrame(slot + 35, x, y, 20, 0);
            } else {
               drawFrame(34, x, y, 20, 0);
            }

            if (isMaxed(slot)) {
               drawFrame(519, x + width, y, 24, 0);
            }

            drawText(5, strings[slot + 57], x + (width >> 1), y + (backHeight + 62 - getFontHeight(5) >> 1), 17);
         }
      } else if (id == 10241 || id == 10242) {
         int flip = id == 10242 ? 4 : 0;
         int direction = id == 10242 ? 1 : -1;
         // The sine index advances once every 4 ticks of elapsed and wraps at 512 entries. The
         // offset is wave * 10 / 1024, so a wave of 512 gives 5 pixels, to the left or right by
         // direction.
         int wave = absValue(sineTable[elapsed / 2 >> 1 & 0x1ff]);
         int offset = direction * (wave * 10 >> 10);
         int target = findSprite(getProgress(activeRow2), direction << 8, 0, false);
         boolean linked = containsLink(activeRow2, target);
         if (linked) {
            drawFrame(47, x + (width >> 1) + offset, y + (height >> 1), 3, flip);
         }
      }
   }

   private static void clearActions(int slot) {
      for (int n = 0; n < 3; n++) {
         aTable[slot * 3 + n] = -1;
      }
   }

   private static int getAction(int index) {
      if (demoMode) {
         if (activeLevel == 1 && index == 0) {
            return 12;
         } else if (activeLevel == 2 && index == 0) {
            return 3;
         } else {
            return -1;
         }
      } else {
         return aTable[activeSlot * 3 + index];
      }
   }

   /**
    * Fills empty action positions of a slot, at most count of them, and never picks excluded.
    * cTable holds 6 ints per (slot, tile) pair: 1 pattern, 2 random choice, 3 owner, 4 last turn
    * used, 5 use count. For slot 1, tile 4 the base is (18 + 4) * 6 = 132, so the use count sits
    * at 137.
    */
   private static void assignActions(int slot, int count, int excluded) {
      int index = slot * 3;
      // The whole part of the progress (colOffsets >> 10) reaching the row height replaces all
      // actions with the single level-up action 15 + level. applyResult treats any action of 15 or
      // more as level-up.
      if (colOffsets[slot] >> 10 >= getRowHeight(slot)) {
         clearActions(slot);
         aTable[index] = 15 + cursorPath[slot];
      } else {
         // count is decremented for every position visited, filled or not. Only the first count
         // positions can be refilled.
         for (int pos = 0; pos < 3 && count-- > 0; pos++) {
            if (aTable[index] == -1) {
               int found = 0;
               int lowest = Integer.MAX_VALUE;

               // prefer tiles that were used least and not too recently
               for (int gap = bitCount(decoMap[slot]) - 1; gap > 0; gap--) {
                  for (int tile = 0; tile < 18; tile++) {
                     if ((decoMap[slot] & 1 << tile) != 0 && tile != excluded) {
                        int taken = 0;

                        for (int k = 0; k < 3; k++) {
                           // A tile already shown in any of the three positions is skipped, so no
                           // tile appears twice at once.
                           taken |= aTable[slot * 3 + k] == tile ? 1 : 0;
                        }

                        if (taken == 0) {
                           int lastTurn = cTable[(slot * 18 + tile) * 6 + 4];
                           int uses = cTable[(slot * 18 + tile) * 6 + 5];
                           // A tile qualifies if it was never used, or if at least gap turns have
                           // passed since its last use.
                           if (uses == 0 || handleKeyEvent[slot] - lastTurn >= gap) {
                              // A lower use count discards the earlier candidates, so candidateBuf
                              // ends up holding only the least-used qualifying tiles.
                              if (uses < lowest) {
                                 found = 0;
                                 lowest = uses;
                              }

                              if (uses == lowest) {
                                 candidateBuf[found++] = tile;
                              }
                           }
                        }
                     }
                  }

                  if (found != 0) {
                     break;
                  }
               }

               int chosen = found == 0 ? -1 : candidateBuf[randomInt(found)];
               int turn = ++handleKeyEvent[slot];
               int uses = cTable[(slot * 18 + chosen) * 6 + 5] + 1;
               aTable[index] = chosen;
               int owner;
               if (slot == 0) {
                  owner = 1;
               } else if (slot == 1) {
                  owner = 2;
               } else {
                  owner = 0;
               }

               cTable[(slot * 18 + chosen) * 6 + 3] = owner;
               int pattern = actionTable[chosen];
               int shift = 0;

               // the first two-bit field set to 3 is replaced by a random choice
               while (shift < 8) {
                  if ((pattern >> shift & 3) != 3) {
                     shift += 2;
                     continue;
                  }

                  int choice = randomInt(2);
                  pattern = choice << shift | pattern & ~(3 << shift);
                  int row = 0;
                  if (slot > 0) {
                     row = slot;
                  }

                  cTable[(row * 18 + chosen) * 6 + 2] = choice;
                  break;
               }

               int row = 0;
               if (slot > 0) {
                  row = slot;
               }

               cTable[(row * 18 + chosen) * 6 + 1] = pattern;
               cTable[(slot * 18 + chosen) * 6 + 4] = turn;
               cTable[(slot * 18 + chosen) * 6 + 5] = uses;
            }

            index++;
         }
      }
   }

   /**
    * A failure lowers bTable[slot] but never below 1. A failed level-up also halves the progress.
    */
   private static void applyResult(int slot, int action, boolean success) {
      if (!success) {
         if (bTable[slot] > 1) {
            bTable[slot]--;
         }

         if (action >= 15) {
            colOffsets[slot] >>= 1;
         }

         removeAction(slot, action, false);
      } else if (action >= 15) {
         int level = cursorPath[slot] + 1;
         int owner = slot;
         cursorPath[owner] = level;
         // Reaching level 3 marks the slot as maxed in the pathLength bit mask. isMaxed tests the
         // same value.
         if (level == 3) {
            pathLength |= 1 << owner;
         }

         if (!isMaxed(slot)) {
            resetTile(slot);
         }
      } else {
         // A success raises bTable only from 1 to 2, undoing the failure floor.
         if (bTable[slot] == 1) {
            bTable[slot]++;
         }

         removeAction(slot, action, false);
      }
   }

   /**
    * Removes the action by shifting the later positions left and putting -1 in the last one. The
    * refill then excludes the removed action so it is not drawn again at once.
    */
   private static void removeAction(int slot, int action, boolean unused) {
      int base = slot * 3;

      for (int pos = 0; pos < 3; pos++) {
         if (aTable[base + pos] == action) {
            for (int shift = pos; shift < 3; shift++) {
               if (shift == 2) {
                  aTable[base + shift] = -1;
               } else {
                  aTable[base + shift] = aTable[base + shift + 1];
               }
            }
         }
      }

      assignActions(slot, bTable[slot], action);
   }

   private static boolean isMaxed(int slot) {
      return cursorPath[slot] == 3;
   }

   private static boolean hasDestination() {
      return collisionMap[activeSlot] >= 0;
   }

   /**
    * dataD holds three thresholds per index, checked in order, and the first one met gives level 3
    * - n. With thresholds {50, 30, 10} and value 35 the second one matches, so the level is 2.
    * Indices past the table clamp the value itself to 0..3.
    */
   private static int computeLevel(int index, int value) {
      int level;
      if (index * 3 < dataD.length) {
         level = 0;

         for (int n = 0; n < 3; n++) {
            if (value >= dataD[index * 3 + n]) {
               level = 3 - n;
               break;
            }
         }
      } else {
         level = clamp(value, 0, 3);
      }

      dTable[index] = level;
      return level;
   }

   private static void toggleMenuIcons(boolean show) {
      int label;
      if (show) {
         if (getPauseMode() != -1) {
            label = drawRightLabelBox(strings[getPauseMode()], getOriginX(getPauseMode()));
            setSpriteDepth(label, Integer.MAX_VALUE);
            removeSpriteFlag(label, 128);
            queueEvent(label, 196621, 1);
            focusSlotB = label;
         }

         if (getCursorMode() == -1) {
            boundsW = -1;
            return;
         }

         label = drawLabelBox(strings[getCursorMode()], getOriginX(getCursorMode()));
         setSpriteDepth(label, Integer.MAX_VALUE);
         removeSpriteFlag(label, 128);
         queueEvent(label, 196616, 1);
         boundsW = label;
      } else {
         if (hasNode(focusSlotB)) {
            resetSpriteState(focusSlotB);
         }

         if (hasNode(boundsW)) {
            resetSpriteState(boundsW);
         }

         boundsW = -1;
         focusSlotB = -1;
      }
   }

   /**
    * Showing works only from overlay state 4 and moves it to 5; hiding works only from 5 and moves
    * it to 3. Each card is 240 wide, and the strip is shifted left by page * 240 so the selected
    * action's card starts on screen.
    */
   private static void toggleOverlay(boolean show) {
      if (show && overlayCount == 4) {
         resetTimer();
         overlayCount = 5;
         setSpriteActive(focusSlot, false);
         int selected = fadeStep;
         int page = 0;

         for (int n = 0; n < 3; n++) {
            if (getAction(n) == selected) {
               page = n;
               break;
            }
         }

         overlayId = createNode(4864, 0, -page * 240 + 5, 0, 240 + page * 2 * 240, 237, true);
         setSpriteDepth(overlayId, 100);
         queueEvent(overlayId, 196616, 1);
         int offset = 0;
         int action;

         // Cards stop at the first empty action, so they are always contiguous from position 0.
         for (int n = 0; n < 3 && (action = getAction(n)) >= 0; n++) {
            int card = createNode(action + 5120, overlayId, offset + 115 - 115, 0, 230, 237, true);
            int leftId = n + 5376;
            int rightId = n + 5632;
            int left = createNamedNode(leftId, card, "", 23, 192, 45, 45);
            removeSpriteFlag(left, 128);
            int right = createNamedNode(rightId, card, "", 163, 192, 45, 45);
            queueEvent(right, 196621, 1);
            removeSpriteFlag(right, 128);
            offset += 240;
         }

         updateCursorFrame(fadeStep);
         // The demo intro returns early and skips toggleMenuIcons. The intro path handles the menu
         // icons itself.
         if (demoMode && activeLevel == 1 && (achievementFlags & 1) == 0) {
            achievementFlags |= 1;
            startIntro();
            showLevelIntro(40);
            return;
         }
      } else if (!show && overlayCount == 5) {
         overlayCount = 3;
         lastChoice = -1;
         resetSpriteState(overlayId);
         setSpriteActive(focusSlot, true);
         updateCursorFrame(fadeStep);
      }

      toggleMenuIcons(!show);
   }

   private static void buildMenu() {
      // menuItemCount is only added to here, so it counts across calls unless it is reset
      // elsewhere.
      for (int n = 0; n < 3 && getAction(n) >= 0; n++) {
         menuItemCount++;
      }

      columnStart = createNode(4096, fadeTarget, 0, 31, 240, 175, false);
      queueEvent(columnStart, 196616, 1);
      int x = 120;
      int count = 0;

      for (int n = 0; n < 3; n++) {
         int action = getAction(n);
         if (n == 0) {
            // fadeStep takes the first action even when it is -1, meaning no actions.
            fadeStep = action;
         }

         if (action < 0) {
            break;
         }

         count++;
         int page = createNode(n + 4352, columnStart, x - 85, 0, 171, 175, true);
         setSpriteDepth(page, 1);
         x += 240;
      }

      setSpriteMask(columnStart, 1);
      boardReady = false;
      // Paging attributes and the two arrows exist only with more than one page. The arrows sit at
      // x = 2 and x = 216.
      if (count > 1) {
         boardReady = true;
         setSpriteMask(columnStart, 896);
         computeActorBounds(columnStart);
         setAttribute(columnStart, 16, 64);
         setAttribute(columnStart, 12, 1536);
         int arrowX = 13;

         for (int n = 0; n < 2; n++) {
            int arrow = createNamedNode(n + 10241, 0, "", arrowX - 11, 98, 22, 40);
            queueEvent(arrow, n == 0 ? 131076 : 131078, 1);
            removeSpriteFlag(arrow, 128);
            arrowX += 214;
            setSpriteDepth(arrow, 2);
         }
      }

      if (!demoMode) {
         updateCursorFrame(fadeStep);
      }
   }
}
