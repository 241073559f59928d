import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas
  implements Runnable
{
  private static int[] intTable;
  private static int bufferPos;
  private static int bufferLength;
  private static byte[] iendChunk = "IEND".getBytes();
  private static byte[] idatChunk = "IDAT".getBytes();
  private static byte[] chunkBuffer = new byte[4096];
  private static byte[] imageData = new byte[39206];
  private static int imageDataLength;
  private static int imageDataOffset;
  private static byte[] inflateBuffer = new byte[39206];
  private static int readIndex = 0;
  private static int readCount = 0;
  private static Player player;
  private static Font font = Font.getFont(64, 1, 16);
  private static int soundIndex = -1;
  private static int clipX;
  private static int clipY;
  private static int clipWidth;
  private static int clipHeight;
  private static int drawOffsetX;
  private static int drawOffsetY;
  private static int drawFlags;
  private static int frameDelta;
  private static int frameCounter;
  private static byte[] options;
  private static byte[] recordData;
  private static short[] shortTable;
  private static boolean redrawPending;
  private static int tickCount;
  private static int frameCount;
  private static int loopCount;
  private static int lastTick;
  private static String[] strings = new String[417];
  private static int stringCount = 0;
  private static Graphics graphics2;
  private static boolean initialized = false;
  private static DataInputStream dataStream;
  private static boolean isLoaded;
  private static boolean isActive;
  private static int pendingAction;
  private static boolean fireHeld;
  private static boolean hasSelection;
  private static int[] buttonIds = new int[5];
  private static int focusIndex;
  private static int selectionStart;
  private static int selectionEnd;
  private static int selectionCount;
  private static int currentText;
  private static String messageText;
  private static boolean musicOn;
  private static boolean soundOn;
  private static int inputMode;
  private static int[] slotValues;
  private static int scoreValue;
  private static int bonusValue;
  private static int timeValue;
  private static int sceneTimer;
  private static int animOffset;
  private static boolean iconsLoaded;
  private static int itemTotal;
  private static int barX;
  private static int barY;
  private static int barWidth;
  private static int barHeight;
  private static int anchorX4;
  private static int anchorY4;
  private static int barX2;
  private static int currentIndex;
  private static int[] pageOffsets;
  private static boolean facingLeft;
  private static boolean levelImageIndex;
  private static int pageId;
  private static int[] layoutValues;
  private static int[] highlightStates;
  private static int minX;
  private static int elapsed;
  private static int focusSlot;
  private static int focusSlotB;
  private static int boundsW;
  private static int boundsH;
  private static int anchorX3;
  private static int anchorY3;
  private static boolean confirmPending;
  private static boolean showHud;
  private static boolean hasHighlight;
  private static int pressedNode;
  private static int hudY;
  private static int hudScale;
  private static int hudAlpha;
  private static int[] hudOffsets;
  private static int cursorIndex;
  private static short[] frameTable;
  private static short[] layoutTable;
  private static int activeSlot;
  private static int activeRow;
  private static int activeColumn;
  private static int[] cursorPath;
  private static int[] dTable;
  private static int currentLevel3;
  private static int saveCount;
  private static boolean demoMode;
  private static int activeLevel;
  private static int achievementFlags;
  
  private static void handleCommand(int id)
  {
    // push the new state onto the state stack
    highlightStates[minX++] = id;
    elapsed = 0;
    releasePendingSounds();
    handleCommand2(id);
    
    if ((!isActive) && (isLoaded)) {
      return;
    }
    
    // shortTable[1610] is set to 2 for every command except 4400 on a row of 15 or more. Case 4200
    // then overrides it with 0.
    if ((id != 4400) || (activeRow < 15)) {
      shortTable[1610] = 2;
    }
    
    switch (id)
    {
    case 2300: 
      currentLevel3 = -1;
      saveCount = 0;
      if (!demoMode) {
        // A non-demo finish on row 15 or later sets the option flag at index 13 plus (activeRow -
        // 15), but only once. Row 15 maps to index 13 and row 16 to index 14.
        if ((activeRow >= 15) && (options[(8 + (5 + (activeRow - 15)))] == 0)) {
          options[(8 + (5 + (activeRow - 15)))] = 1;
        }
        // A maxed slot sets the flag at index 16 plus activeSlot, so slot 0 uses index 16 and slot
        // 2 uses index 18.
        if ((isMaxed(activeSlot)) && (options[(8 + (8 + activeSlot))] == 0)) {
          options[(8 + (8 + activeSlot))] = 1;
        }
        // options[4] is a byte finish counter. It stops at 127 so the increment cannot wrap to a
        // negative value and undo the thresholds tested below.
        if (options[4] < 127) {
          options[4]++;
        }
        if (options[8] == 0) {
          options[8] = 1;
        }
        // The flags at indexes 9 and 10 latch once the counter reaches 10 and 20. They are only
        // ever set here, never cleared.
        if ((options[4] >= 10) && (options[9] == 0)) {
          options[9] = 1;
        }
        if ((options[4] >= 20) && (options[10] == 0)) {
          options[10] = 1;
        }
        if ((dTable[0] >= 3) && (dTable[1] >= 3) && (dTable[3] >= 3) && (options[11] == 0)) {
          options[11] = 1;
        }
        if ((dTable[1] >= 3) && (options[12] == 0)) {
          options[12] = 1;
        }
        // Options are saved only outside demo mode, so a demo run never changes the stored flags.
        saveOptions();
      }
      // Achievement bit 2 makes this demo branch run at most once. Later finishes of demo level 1
      // fall through to startStage.
      if ((demoMode) && (activeLevel == 1) && ((achievementFlags & 0x2) == 0)) {
        achievementFlags |= 2;
        int sampleId = peekState();
        dispatchScreen(sampleId);
        setScene(70);
        break;
      }
      if ((demoMode) && (activeLevel == 2)) {
        setScene(120);
        break;
      }
      startStage(0);
      break;
    case 2205: 
      // Bit activeSlot of options[6] records that this slot's intro has been shown. The first
      // visit shows it and saves; later visits skip straight to the page.
      if ((!demoMode) && ((options[6] & 1 << activeSlot) == 0)) {
        options[6] |= 1 << activeSlot;
        saveOptions();
        resetTimer(2301);
        showLevelIntro(9);
        break;
      }
      if ((!demoMode) && (cursorPath[activeSlot] == 3))
      {
        cursorIndex = -1;
        handleBackKey();
        enterScreen(7);
      } else {
        ensurePage(28 + (activeColumn >= 0 ? activeColumn : 0));
      }
      break;
    case 4200: 
      setViewport(activeRow, 1);
      saveState();
      shortTable[1610] = 0;
      break;
    }
    // updateScreen runs only if the pushed state is still on top. A command handler that pushes or
    // pops another state suppresses it.
    if (id == peekState()) {
      updateScreen(id);
    }
  }
  
  private static void popState()
  {
    // There is no underflow check here. Popping an empty stack drives minX below zero, and
    // peekState then reports -1.
    minX -= 1;
    elapsed = 0;
    releasePendingSounds();
    handleCommand2(peekState());
    refreshScreen(peekState());
  }
  
  // top of the state stack, or -1 when it is empty
  private static int peekState()
  {
    // A depth of zero or less reads as empty, so callers receive -1 and never an out-of-range
    // index.
    if (minX <= 0) {
      return -1;
    }
    return highlightStates[(minX - 1)];
  }
  
  private static void drawScreen(int id)
  {
    int deltaMs = frameDelta;
    graphics2.setColor(0);
    graphics2.fillRect(0, 0, 240, 237);
    
    if (fireHeld) {
      // The step passed to advanceQueue is capped at 400 ms. A long stall then advances the queue
      // by at most 400 ms in one frame.
      advanceQueue(deltaMs > 400 ? 400 : deltaMs);
    }
    
    // Screens 7 and 8 paint only the state on top of the stack and skip the usual page, title and
    // button drawing.
    if ((id == 7) || (id == 8)) {
      paintScreen(peekState());
      return;
    }
    
    paintAll();
    
    if ((getAction(id) == 1) || (getAction(id) == 4))
    {
      int focused = 0;
      if ((hasSelection) && (focusIndex >= 0)) {
        focused = buttonIds[focusIndex];
      }
      
      if (!isNoSelection(focused))
      {
        String str = strings[currentText];
        int wid = measureText(5, str), hgt = getFontHeight(5);
        // This centres the title baseline in a 57-pixel band. For a font height of 13, (57 - 13) /
        // 2 + 13 = 35.
        int ypos = (57 - hgt >> 1) + hgt;
        
        drawBackdrop(29, 31, 120, ypos, wid, false);
        drawText(5, str, 120, ypos, 33);
        
        drawBox(barX - 2, barY - 2 - 10, barWidth + 4 + 2, barHeight + 4 + 20 + 2);
      }
      
      // animOffset is kept in 1/1024 units, and the shift by 10 turns it into whole steps.
      paintPage(barX2, anchorX4, anchorY4, animOffset >> 10);
      
      boolean wp = false; boolean wn = false;
      // The previous button shows while an animation is still running, even on the first item. The
      // next button hides on the last item.
      if ((currentIndex > 0) || (animOffset > 0)) {
        wp = true;
      }
      if (currentIndex < itemTotal - 1) {
        wn = true;
      }
      drawButtons(wp, wn);
    }
  }
  
  private static void handleConfirm(int ok)
  {
    // Only ok == 0 acts. The options[0] flag chooses between continuing and resetting, and any
    // other value of ok does nothing.
    if ((ok == 0) && (options[0] != 0))
    {
      if (!isLoaded)
      {
        ensurePage(28 + (activeColumn >= 0 ? activeColumn : 0));
      }
      else
      {
        playSoundEffect(2, 1, 1);
        if ((peekState() == 4200) || (peekState() == 4100)) {
          pageId = 31;
          levelImageIndex = true;
        }
      }
    }
    else if ((ok == 0) && (options[0] == 0))
    {
      resetInput();
      
      resetState();
    }
  }
  
  private static void buildMenu(int screen)
  {
    int item3 = 651;
    int width = 240;
    pressedNode = -1;
    confirmPending = false;
    hasHighlight = false;
    hudY = -1;
    hudScale = 0;
    clearQueue();
    initScene();
    int dx = 0;
    // width is 240 and never exceeds max(240, 651), so dx stays 0. The centring only matters if
    // the root is narrower than the screen.
    if (width > max(width, item3)) {
      dx = width - max(width, item3) >> 1;
    }
    focusSlot = createNode(1, 0, dx, 0, max(width, item3), 320, true);
    if (screen == 0) {
      createNode(4608, focusSlot, 0, 218, width, 102, true);
    }
    if (screen == 6) {
      playSoundEffect(25, 1, 1);
      initMenu();
    } else if (screen == 7) {
      clearQueue();
      resetTimer(2100);
    } else {
      if (screen == 8) {
        clearQueue();
        setMenuVisible(false);
        return;
      }
      // On screen 0 with a pending cursorIndex, the normal menu build is replaced by screen 8.
      if ((screen == 0) && (cursorIndex != -1)) {
        clearQueue();
        enterScreen(8);
        return;
      }
      if ((getAction(screen) != 0) && (getAction(screen) != 5))
      {
        if ((getAction(screen) == 1) || (getAction(screen) == 4)) {
          int left = max(15, 10);
          int right = width - max(15, 10);
          createTextBox(3, messageText, left, 67, right - left, 114, 2, 2, 8, true);
          focusNode(-1, true);
        }
      }
      else
      {
        // shortTable[screen + 1523] gives the menu's offset in the block at 1459. Slot 2 holds the
        // entry count, and entries start at slot 3. An id of -1 or an entry whose type field (the
        // block at 1536, 4 shorts per entry) equals 2 is hidden.
        int mi = shortTable[(screen + 1523)];
        int menuType = shortTable[(mi + 1459)];
        int count;
        if ((menuType == 5) || (menuType == 0)) {
          // count the entries that are not hidden
          int index = 0;
          for (int i = 3; i < shortTable[(1459 + (mi + 2))] + 3; i++) {
            int id = shortTable[(1459 + (mi + i))];
            if ((id != -1) && (shortTable[(1536 + ((id << 2) + 2))] != 2)) {
              index++;
            }
          }
          count = index;
        } else {
          count = 0;
        }
        if (screen == 0)
        {
          hudAlpha = 0;
          fillArray(hudOffsets, -1);
          for (int k = 0; k < count; k++)
          {
            int type = findVisibleItem(screen, k);
            // Each entry record at 1536 + id * 4 holds the kind at +0, the option index at +1 and
            // the string id at +3.
            String text = strings[shortTable[1536 + ((type << 2) + 3)]];
            int node = -1;
            int imgid = layoutTable[1 + activeColumn * 3];
            if (type == 1) {
              node = drawOption(focusSlot, text, imgid, 182, 241, 0, -55, type);
              setCurrentNode(node);
            } else if (type == 2) {
              node = drawOption(focusSlot, text, 48, 121, 292, 0, -35, type);
            } else if (type == 15) {
              node = drawOption(focusSlot, text, 50, 40, 180, 0, -85, type);
            } else if (type == 16) {
              int icon = activeSlot >= 0 ? 35 + activeSlot : 34;
              int cx = 200 + (getFrameWidth(icon) >> 1);
              if (width > max(width, item3)) {
                cx = max(width, item3) - 40 + (getFrameWidth(icon) >> 1);
              }
              int cy = 27 + getFrameHeight(icon) >> 1;
              node = drawOption(focusSlot, text, icon, cx, cy, 0, 35, type);
            } else if (type == 14) {
              node = drawOption(focusSlot, text, 49, 122, 320, 0, -25, type);
            } else if (hudAlpha < 4) {
              // entries without their own picture are listed on the next page
              hudOffsets[hudAlpha] = type;
              hudAlpha += 1;
            }
            if (node == -1) {
              continue;
            }
            setNodeFlagByte(node, 1, type);
            queueEvent(node, 196628, 1);
            setSpriteFlag(node, 128, true);
            setSpriteMask(node, 1 << 2);
            setSpriteDepth(node, 10);
          }
          setSpriteMask(focusSlot, (1 << 0 | 1 << 1 | 1 << 2) << 12);
        }
        else
        {
          int item2 = width > max(width, item3) ? max(width, item3) : width;
          int item7 = hudY = createNode(7427351, focusSlot, 0, screen == 0 ? 40 : 14, item2, screen == 0 ? 183 : 208, true);
          int toff = 0;
          // hudOffsets and hudAlpha are filled by a previous screen-0 build. Screen 1 lists them
          // first, then its own entries.
          if ((screen == 1) && (hudAlpha > 0) && ((isActive) || (!isLoaded))) {
            for (int i = 0; i < hudAlpha; i++) {
              int id = hudOffsets[i];
              String text = strings[shortTable[1536 + ((id << 2) + 3)]];
              int taux = measureText(5, text);
              int node = createNamedNode(6, item7, text, item2 - taux >> 1, toff, taux, 13 * 3);
              setNodeFlagByte(node, 1, id);
              setNodeFlagByte(node, 2, -1);
              queueEvent(node, 196628, 1);
              setSpriteFlag(node, 128, true);
              if (id == boundsH) {
                setCurrentNode(node);
              }
              toff += 39;
              hudScale += 39;
            }
          }
          for (int k = 0; k < count; k++) {
            int type = findVisibleItem(screen, k);
            String text = strings[shortTable[1536 + ((type << 2) + 3)]];
            int taux = measureText(5, text);
            // Each entry takes the focus as it is built, so the last one ends up focused. With a
            // remembered boundsH or anchorX3, only the matching entry takes it.
            int wantFocus = 1;
            if (((screen == 1) && (boundsH != -1)) || ((screen == 4) && (anchorX3 != -1))) {
              wantFocus = 0;
            }
            int node;
            // Kind 5 entries become a label with a 50-pixel slider. Kind 4 entries are widened to
            // fit the wider of strings 10 and 11 shown beside them.
            if (shortTable[1536 + (type << 2)] == 5) {
              node = createNamedNode(9, item7, text, item2 - (taux + 60) >> 1, toff, taux + 10 + 50, 13 * 3);
              int crb = createSliderNode(10, node, 0, 8, 0, 0, false, taux + 10, 12, 50, 13);
              queueEvent(crb, 131076, 1);
              queueEvent(crb, 131078, 1);
              setSpriteFlag(node, 128, true);
              setNodeFlagByte(node, 1, type);
              setNodeFlagByte(node, 2, -1);
              if (wantFocus != 0) {
                setCurrentNode(node);
              }
            } else {
              if (shortTable[1536 + (type << 2)] == 4) {
                taux += 5 + (measureText(5, strings[10]) >= measureText(5, strings[11]) ? measureText(5, strings[10]) : measureText(5, strings[11]));
              }
              node = createNamedNode(6, item7, text, item2 - taux >> 1, toff, taux, 13 * 3);
              setNodeFlagByte(node, 1, type);
              setNodeFlagByte(node, 2, -1);
              queueEvent(node, 196628, 1);
              setSpriteFlag(node, 128, true);
              if (wantFocus != 0) {
                setCurrentNode(node);
              }
              if (((screen == 1) && (type == boundsH)) || ((screen == 4) && (type == anchorX3))) {
                setCurrentNode(node);
              }
            }
            // Every row is 39 pixels (3 lines of 13), and hudScale accumulates the total list
            // height.
            toff += 39;
            hudScale += 39;
          }
          if (toff > getNodeHeight(item7)) {
            // the list does not fit: make it scroll and add the two arrows
            clampActorToCamera(item7, 0);
            int p3 = (1 << 0 | 1 << 1 | 1 << 2) << 12;
            setSpriteMask(item7, p3);
            hasHighlight = true;
            int scrollOffset = getNodeY(item7, 0);
            int scrollPos = 33;
            for (int k = 0; k < 2; k++) {
              // The first arrow uses position bits 33 and the second uses 17. Bit 1 selects x 113,
              // bit 8 selects x 105, and otherwise x is 120. Bit 2 lifts y by 7 and bit 32 lifts y
              // by 14. The second arrow sits one list height lower.
              int scroll = createNamedNode(11 + k, 0, "", (scrollPos & 0x1) != 0 ? 113 : (scrollPos & 0x8) != 0 ? 105 : 120, (scrollPos & 0x2) != 0 ? scrollOffset - 7 : (scrollPos & 0x20) != 0 ? scrollOffset - 14 : scrollOffset, 15, 14);
              removeSpriteFlag(scroll, 128);
              setSpriteDepth(scroll, 2);
              scrollPos = 17;
              scrollOffset += getNodeHeight(item7);
            }
          }
        }
        clampActorToCamera(focusSlot, 0);
        if (screen == 0) {
          computeNodeBounds(focusSlot);
          // -576 + 493 gives a y of -83. The optional setPosition uses -576 + 513, which is -63.
          setNodeUvRect(focusSlot, 0, -576 + 493, 0, 0);
          if (showHud) {
            setPosition(focusSlot, 0, -576 + 513);
            showHud = false;
          }
          confirmPending = true;
        }
      }
    }
    if ((getPauseMode() != -1) && ((screen != 6) || (!facingLeft))) {
      int node = drawRightLabelBox(strings[getPauseMode()], findIconIndex(getPauseMode()));
      setSpriteDepth(node, 2147483647);
      removeSpriteFlag(node, 128);
      queueEvent(node, 196621, 1);
      focusSlotB = node;
    } else {
      focusSlotB = -1;
    }
    if ((getCursorMode() != -1) && (screen != 6)) {
      if ((getAction(screen) == 1) || (getAction(screen) == 4)) {
        int focused = 0;
        if ((hasSelection) && (focusIndex >= 0)) {
          focused = buttonIds[focusIndex];
        }
        // A visible title (action 1 or 4 with a selection) takes the place of the left label.
        // boundsW is set to -1 and the method returns early.
        if (!isNoSelection(focused)) {
          boundsW = -1;
          return;
        }
      }
      int node = drawLabelBox(strings[getCursorMode()], findIconIndex(getCursorMode()));
      setSpriteDepth(node, 2147483647);
      removeSpriteFlag(node, 128);
      queueEvent(node, 196616, 1);
      boundsW = node;
    } else {
      boundsW = -1;
    }
  }
  
  private static int drawOption(int parent, String text, int imgid, int cx, int tdy, int tparentWidth, int toff, int type)
  {
    int wid = getFrameWidth(imgid);
    int hgt = getFrameHeight(imgid);
    int ypos = tdy;
    if (type == 15) {
      // Type 15 options are drawn 100 pixels lower and 50 pixels taller, and their label offset is
      // raised by 25.
      ypos += 100;
      hgt += 50;
      toff -= 25;
    }
    int node = createNamedNode(5, parent, text, cx - wid / 2, ypos - hgt, wid, hgt);
    setNodeFlagByte(node, 2, imgid);
    setNodeFlagByte(node, 3, 0);
    setNodeFlagByte(node, 4, toff);
    return node;
  }
  
  private static void drawPanel(int node, int x, int y, int wid, int hgt, boolean isMain)
  {
    int mode = getNodeMode(node);
    int dataIndex = getNodeFlagByte(node, 1);
    boolean hasarrows = shortTable[(1536 + (dataIndex << 2))] == 5;
    boolean hastip = false;
    if (shortTable[(1536 + (dataIndex << 2))] == 4) {
      hastip = true;
    }
    int imgid = getNodeFlagByte(node, 2);
    int cx1;
    int cy1;
    int cx2;
    int cy2;
    if (imgid != -1) {
      boolean nofix = false;
      cx1 = clipX;
      cy1 = clipY;
      cx2 = clipWidth;
      cy2 = clipHeight;
      // Frames 35 to 37 and 39 to 41 are drawn with the clip widened to the whole 240x237 area.
      // The saved clip is restored only in the 34 to 37 branch.
      if (((imgid >= 35) && (imgid <= 37)) || ((imgid >= 39) && (imgid <= 41))) {
        nofix = true;
        setClipRect(0, 0, 240, 237);
      }
      if (dataIndex == 15) {
        y -= 50;
      }
      drawFrame(imgid, x, y, 20, nofix ? 4 : 0);
      if ((imgid >= 34) && (imgid <= 37))
      {
        // matching overlay frame, centred on the first one
        int simgid = 38 + (imgid - 34);
        int sox = (getFrameWidth(simgid) - getFrameWidth(imgid)) / 2;
        drawFrame(simgid, x - sox, y - (getFrameHeight(simgid) - getFrameHeight(imgid)) / 2, 20, nofix ? 4 : 0);
        setClipRect(cx1, cy1, cx2, cy2);
      }
    }
    cx1 = x + wid / 2 + getNodeFlagByte(node, 3);
    cy1 = y + hgt * 2 / 3 + getNodeFlagByte(node, 4) + 1;
    
    cx2 = 29; cy2 = 31;
    boolean cstum = false;
    if ((mode == 2) || (mode == 1))
    {
      cx2++; cy2++;
      cstum = true;
    }
    String rsip;
    if (((rsip = getNodeName(node)) != null) && (rsip.length() > 0)) {
      int focused = 0;
      if ((hasSelection) && (focusIndex >= 0)) {
        focused = buttonIds[focusIndex];
      }
      // The label is drawn only when something is focused, the node is in mode 2, or input mode 1
      // meets node mode 1.
      if ((focused == 0) && (mode != 2) && ((inputMode != 1) || (mode != 1))) {
        return;
      }
      int taux = measureText(5, rsip);
      
      if ((isMain) && (anchorY3 < 25 * 3))
      {
        // While anchorY3 is below 75, the backdrop width grows from 0 toward full. For example,
        // anchorY3 = 30 gives (30*4*30/75 - 30)/3 = 6, so 6/75 of the width.
        taux = lerp(0, taux, (anchorY3 * 4 * anchorY3 / 75 - anchorY3) / 3, 25 * 3);
      }
      
      if (hasarrows) {
        taux += 50;
      }
      if (hastip) {
        taux += 5 + (measureText(5, strings[10]) >= measureText(5, strings[11]) ? measureText(5, strings[10]) : measureText(5, strings[11]));
      }
      drawBackdrop(cx2, cy2, cx1, cy1, taux, isMain);
      
      if (isMain)
      {
        // keep the box inside the visible area
        int left = cx1 - taux / 2 - getFrameWidth(cx2);
        
        int clp = 0;
        // 240 never exceeds max(240, 651), so both clp and offset reduce to 0 and 240. The box is
        // shifted back inside 0..240.
        if (240 > max(240, 651)) {
          clp = 240 - max(240, 651) >> 1;
        }
        if (left - clp < 0)
        {
          cx1 -= left - clp;
        }
        
        int right = cx1 + taux / 2 + getFrameWidth(cx2);
        
        int offset = 240 > max(240, 651) ? 240 - (240 - max(240, 651) >> 1) : 240;
        
        if (right > offset)
        {
          cx1 -= right - offset;
        }
      }
      
      if ((!isMain) && (cstum)) {
        int px = clipX;
        int py = clipY;
        int pw = clipWidth;
        int ph = clipHeight;
        setClipRect(px, 0, pw, py + ph);
        drawFrame(18, cx1, cy1 - 10, 3, 0);
        setClipRect(px, py, pw, ph);
      }
      
      // Plain labels are drawn centred (anchor 33). Labels with a tip or arrows start from their
      // left edge (anchor 36), so cx1 is moved left by half the width.
      int anchor = (!hastip) && (!hasarrows) ? 33 : 36;
      if ((hastip) || (hasarrows)) {
        cx1 -= taux >> 1;
      }
      
      if ((!isMain) || (anchorY3 >= 25 * 3)) {
        drawText(5, rsip, cx1, cy1, anchor);
      }
      
      if (hastip) {
        int textwid = measureText(5, rsip);
        cx1 += textwid + 5;
        drawText(5, options[shortTable[(1536 + ((dataIndex << 2) + 1))]] == 1 ? strings[10] : strings[11], cx1, cy1, 36);
      }
    }
  }
  
  private static int drawLabelBox(String text, int imgid)
  {
    int wid = 0; int hgt = 0;
    
    if (imgid != -1) {
      wid = getFrameWidth(imgid);
      hgt = getFrameHeight(imgid);
    } else {
      wid = measureText(3, text);
      hgt = getFontHeight(3);
    }
    
    // Both label boxes sit 86 pixels above the 320 bottom edge, inset 7 pixels from the left or
    // right side.
    int node = createNamedNode(7, 0, text, 7, 320 - 86 - hgt, wid, hgt);
    setNodeFlagByte(node, 1, imgid);
    setSpriteFlag(node, 128, false);
    queueEvent(node, 196628, 1);
    setSpriteDepth(node, 7427351);
    
    return node;
  }
  
  private static int drawRightLabelBox(String text, int imgid)
  {
    int wid = 0; int hgt = 0;
    
    if (imgid != -1) {
      wid = getFrameWidth(imgid);
      hgt = getFrameHeight(imgid);
    } else {
      wid = measureText(3, text);
      hgt = getFontHeight(3);
    }
    
    int tpp = 240 - 7 - wid;
    
    int node = createNamedNode(8, 0, text, tpp, 320 - 86 - hgt, wid, hgt);
    setNodeFlagByte(node, 1, imgid);
    setSpriteFlag(node, 128, false);
    queueEvent(node, 196631, 1);
    setSpriteDepth(node, 7427351);
    
    return node;
  }
  
  // the table holds pairs of (string id, frame id)
  private static int findIconIndex(int type)
  {
    if (frameTable == null) {
      // The table is loaded on first use and cached. A type not found in it returns -1, which
      // means no icon, and callers then size the box from the text.
      frameTable = loadShortArray(0, 1221, 64, (short[]) null);
    }
    for (int i = 0; i < frameTable.length; i += 2) {
      if (frameTable[i] == type) {
        return frameTable[(i + 1)];
      }
    }
    return -1;
  }
  
}
