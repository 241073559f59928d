import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
	private static int[] palette;
	private static int frameCount;
	private static int frameTick;
	private static int tickCount;
	private static byte[] iendTag = "IEND".getBytes();
	private static byte[] readBuffer = new byte[4096];
	private static byte[] pixelBuffer = new byte[39206];
	private static byte[] imageData = new byte[39206];
	private static int tickCount2;
	private static int bitCount = 0;
	private static int bitCount3 = 0;
	private static int bitCount4 = 0;
	private static int currentLevel = 1;
	private static boolean[] loadedFlags;
	private static int currentLevel4;
	private static Font fontLarge = Font.getFont(64, 1, 16);
	private static int animFrame2 = -1;
	private static int animFrame3 = -1;
	private static int clipX;
	private static int clipY;
	private static int clipWidth;
	private static int clipHeight;
	private static int anchorX;
	private static int anchorY2;
	private static int[] colOffsets = new int[4];
	private static byte[] alphaBytes;
	private static short[] shortTable;
	private static int cellH;
	private static int baseHeight;
	private static String[] strings = new String[417];
	private static boolean initDone = false;
	private static boolean active;
	private static int[] keyQueue = new int[20];
	private static int ammo = 0;
	private static Graphics graphics2;
	private static boolean isActive;
	private static boolean isLoaded;
	private static boolean enemyActive2;
	private static boolean dirty3;
	private static boolean paused;
	private static boolean hasSelection;
	private static int animSpeed;
	private static int[] buttonIds = new int[5];
	private static int[] enemyStats = new int[5];
	private static int[] buttonStates = new int[9];
	private static int focusIndex;
	private static int inputMode;
	private static Actor2[] actorPool;
	private static int[] actorTypes;
	private static int animSpeed2;
	private static int animOffset2;
	private static int animOffset3;
	private static int animOffset;
	private static int itemTotal;
	private static int anchorX4;
	private static int anchorY4;
	private static int barX2;
	private static int currentIndex;
	private static byte[] levelFlags;
	private static Actor[] actions;
	private static int actionHead;
	private static int actionTail;
	private static int bitFlag;
	private static int hoverTarget;
	private static int emitterX;
	private static int emitterY;
	private static int bitPos;
	private static int bitValue;
	private static boolean emitting;
	private static int bitRun;
	private static int focusSlot;
	private static int boundsH;
	private static int anchorX3;
	private static boolean hasHighlight;
	private static int homeTarget;
	private static int hudY;
	private static int hudScale;
	private static int cursorIndex;
	private static short[] sineTable;
	private static boolean enemyActive;
	private static int activeSlot;
	private static int[] posYs;
	private static int[] cellOffsets;
	private static int[] scoreTable;
	private static int cursorCol;
	private static int activeRow2;
	private static int activeIndex;
	private static int[] keyCodes;
	private static int columnStart;
	private static int columnEnd;
	private static int lastChoice;
	private static boolean exitReached;
	private static int pendingValue;
	private static int activeCard;
	private static int animSeq;
	private static boolean demoMode;
	private static int musicChannel;

	private static void handleInput(int node, int key) {
        int state;
        // The loop only repeats when key 6 is turned into key 5 on a node whose command is 1. That
        // path then runs the normal confirm handling on the same node.
        while (true) {
            state = peekState();
            if (key == 5) {
                // Confirm acts only on nodes in mode 1 or 2, or on the home target. Anything else
                // is ignored.
                if (getNodeMode(node) != 1 && getNodeMode(node) != 2 && node != homeTarget) {
                    return;
                }
                int command = getNodeFlagByte(node, 1);
                if (command == 1) {
                    int volume = 1;
                    int sound = 23;
                    playSoundEffect(23, 1, volume);
                    // A negative activeSlot means no slot is chosen, so the game goes to screen 7
                    // rather than 8.
                    if (activeSlot < 0) {enterScreen(7);}else{ enterScreen(8);}
                } else if (command == 17) {
                    int flag = 1;
                    musicChannel = 1;
                    animSeq = 0;
                    // With a queued slot, command 17 starts that level at once and skips the
                    // screen change.
                    if (activeSlot != -1) {
                        startQueuedLevel();
                        return;
                    }
                        enterScreen(7);
                } else if (command == 16) {
                    int volume = 1;
                    int sound = 23;
                    playSoundEffect(23, 1, volume);
                    enterScreen(7);
                } else {
                    tryAction(command);
                }
                return;
            }
            if (key != 6)
                break;
            int command = getNodeFlagByte(node, 1);
            if (getNodeMode(node) != 1 && getNodeMode(node) != 2)
                return;
            if (command == 1) {
                // handled like a confirm press on the same node
                key = 5;
            } else {
                int button = 0;
                if (hasSelection && focusIndex >= 0) {
                    button = buttonIds[focusIndex];
                }
                // Before the command runs, it is recorded in boundsH or anchorX3, depending on
                // which button is focused.
                if (button == 1)
                    boundsH = command;
                else {
                    int otherButton = 0;
                    if (hasSelection && focusIndex >= 0) {
                        otherButton = buttonIds[focusIndex];
                    }
                    if (otherButton == 4)
                        anchorX3 = command;
                }
                if (command == 17) {
                    int flag = 1;
                    musicChannel = 1;
                    animSeq = 0;
                    if (activeSlot != -1) {
                        startQueuedLevel();
                        return;
                    }
                        enterScreen(7);
                } else
                    tryAction(getNodeFlagByte(node, 1));
                return;
            }
        }
        if (key == 8) {
            if (!isLoaded) {
                int button = 0;
                if (hasSelection && focusIndex >= 0) {
                    button = buttonIds[focusIndex];
                }
                if (button != 6) {
                    int otherButton = 0;
                    if (hasSelection && focusIndex >= 0) {
                        otherButton = buttonIds[focusIndex];
                    }
                    if (otherButton == 8) {
                        // In demo mode this key is refused with notice 12 unless columnEnd is 5.
                        // The only exception is column 4, which is first stepped back to 3.
                        if (!demoMode || columnEnd == 5) {
                            if (columnEnd == 5) {
                                toggleOverlay(false);
                            } else {
                                cursorIndex = -1;
                                if (columnEnd == 3 || columnEnd == 4) {
                                    drainNotices(1);
                                    finishOrHold();
                                    // exitReached decides whether the view moves to focusSlot and
                                    // ends at column 8, or returns to columnStart at column 6.
                                    if (exitReached) {
                                        setTarget(focusSlot, 0, 0);
                                        columnEnd = 8;
                                    } else {
                                        columnEnd = 6;
                                        setSpriteMask(columnStart, 896);
                                        setTarget(columnStart, 0, getInterpolatedY(columnStart));
                                    }
                                }
                            }
                        } else {
                            if (columnEnd == 4) {
                                drainNotices(1);
                                finishOrHold();
                                columnEnd--;
                            }
                            enqueueNotice(12, 232, 1, 2);
                        }
                        return;
                    }
                }
                handleBackKey();
            } else if (!enemyActive2 && isLoaded) {
                int button = 0;
                if (hasSelection && focusIndex >= 0) {
                    button = buttonIds[focusIndex];
                }
                if (button == 2) {
                    confirmSelection();
                } else {
                    handleBackKey();
                }
            } else {
                handleKeyEvent(peekState(), 1);
            }
            return;
        }
        if (key == 7) {
            if (!isLoaded || !enemyActive2 && isLoaded) {
                int button = 0;
                if (hasSelection && focusIndex >= 0) {
                    button = buttonIds[focusIndex];
                }
                if (button == 6) {
                    finishMenu();
                } else {
                    int button2 = 0;
                    if (hasSelection && focusIndex >= 0) {
                        button2 = buttonIds[focusIndex];
                    }
                    if (button2 == 8) {
                        if (columnEnd == 3 || columnEnd == 4) {
                            drainNotices(1);
                            finishOrHold();
                            columnEnd = 4;
                            toggleOverlay(true);
                        }
                    } else {
                        int button3 = 0;
                        if (hasSelection && focusIndex >= 0) {
                            button3 = buttonIds[focusIndex];
                        }
                        if (button3 == 7) {
                            updateMode();
                        } else {
                            int button4 = 0;
                            if (hasSelection && focusIndex >= 0) {
                                button4 = buttonIds[focusIndex];
                            }
                            if (button4 == 0 && homeTarget > -1) {
                                handleInput(homeTarget, 5);
                            } else if (enemyStats[focusIndex] > -1 && inputMode == 2) {
                                tryAction(enemyStats[focusIndex]);
                            } else {
                                int button5 = 0;
                                if (hasSelection && focusIndex >= 0) {
                                    button5 = buttonIds[focusIndex];
                                }
                                if (isNoSelection(button5) && inputMode == 2) {
                                    canHandleKey();
                                }
                            }
                        }
                    }
                }
            } else {
                handleKeyEvent(peekState(), 0);
            }
            return;
        }
        if (key == 16640 || key == 16896) {
            // soft keys answer the notice currently shown
            if (actionHead != actionTail) {
                // Soft keys act only on the front notice, and only once it is fully open (phase
                // 2). A command of -1 means that key has no action.
                Actor notice;
                if (actions[actionHead].phase > 0) {
                    if (actions[actionHead].phase == 2) {
                        notice = actions[actionHead];
                        if (key == 16640 && notice.primaryCommand != -1) {
                            handleNoticeInput(notice, peekState(), notice.primaryCommand);
                        } else if (key == 16896 && notice.secondaryCommand != -1) {
                            handleNoticeInput(notice, peekState(), notice.secondaryCommand);
                        }
                        return;
                    }
                }
            }
            return;
        }
        if (key == 10) {
            if (getNodeMode(getParentNode(node)) == 1 || getNodeMode(getParentNode(node)) == 2) {
                int oldValue;
                int newValue = oldValue = getNodeDataByte(node, 3);
                // The two codes step the node's stored value down or up by one. The volume is
                // written only when the value actually changed.
                if (matchesCode(actorTypes[0], 131076)) {
                    newValue--;
                }
                if (matchesCode(actorTypes[0], 131078)) {
                    newValue++;
                }
                if (oldValue != newValue) {
                    setSpriteSoundVolume(node, newValue);
                    return;
                }
            }
        } else if (key == 20482) {
            finishMenu();
        } else if (key == 11) {
            setTarget(hudY, getNodeX(hudY), 237);
        } else if (key == 12) {
            setTarget(hudY, getNodeX(hudY), -237);
        } else {
            if (enemyActive2 || !isLoaded) {
                switch (state) {
                    default:
                        break;
                    case 4400:
                        if (inputMode == 1) {
                            if (!isNodeSelected(pendingValue) || activeCard != node) {
                                applyCommand(key);
                            } else {
                                applyCommand(getNodeFlagByte(pendingValue, 0));
                            }
                        } else {
                            applyCommand(key);
                        }
                        return;
                    case 2205:
                        if (inputMode == 1) {
                            if (key == 4096) {
                                if (lastChoice == -1) {
                                    // With no previous choice, the first child of columnStart's
                                    // sprite is used if it has any children. Otherwise the key
                                    // does nothing.
                                    int firstChild = actorPool[findSpriteSlot(columnStart)].childCount > 0 ? actorPool[findSpriteSlot(columnStart)].childIds[0] : -1;
                                    if (0 < actorPool[findSpriteSlot(columnStart)].childCount) {
                                        dispatchCommand(firstChild, getNodeFlagByte(firstChild, 0));
                                    }
                                    return;
                                }
                                dispatchCommand(lastChoice, getNodeFlagByte(lastChoice, 0));
                                return;
                            }
                            if (key == 4864) {
                                clearActive();
                            }
                        }
                        dispatchCommand(node, key);
                        return;
                    case 2100:
                        if (node == activeIndex) {
                            updateMode();
                        }
                        // Keys 12544 to 12546 pick columns 0 to 2. A column other than the current
                        // one moves the actor one step toward it instead of jumping.
                        if (key >= 12544 && key < 12547) {
                            int column = key - 12544;
                            if (cursorCol != column) {
                                if (column < cursorCol) {
                                    stepActor(activeRow2, -1, 0);
                                    return;
                                }
                                stepActor(activeRow2, 1, 0);
                                return;
                            }
                            cursorCol = column;
                            updateMode();
                        }
                        if (key == 10241) {
                            stepActor(activeRow2, -1, 0);
                        }
                        if (key == 10242) {
                            stepActor(activeRow2, 1, 0);
                        }
                        break;
                }
            }
        }
    }

	private static boolean drawItem(int node, int[] item, int pass, int x, int y, int width, int height) {
        // Only pass 0 draws anything. Every other pass reports success without drawing.
        if (pass != 0) {
            return true;
        }
        int type = item[0];
        if (type == 5)
            drawPanel(node, x, y, width, height, true);
        if (type == 6) {
            int savedX = clipX;
            int savedY = clipY;
            int savedWidth = clipWidth;
            int savedHeight = clipHeight;
            // Without a highlight, the panel is clipped so it cannot paint below y 237. The
            // caller's clip is restored afterwards.
            if (!hasHighlight)
                setClipRect(savedX, savedY, savedWidth, 237 - savedY);
            drawPanel(node, x, y, width, height, false);
            setClipRect(savedX, savedY, savedWidth, savedHeight);
        }
        // Buttons of type 7 and 8 are hidden while the front notice has soft-key commands, so they
        // do not overlap the notice's own keys.
        if ((type == 7 || type == 8) && (actionHead == actionTail || actions[actionHead].primaryCommand < 0 && actions[actionHead].secondaryCommand < 0)) {
            int mode = getNodeMode(node);
            int frame = getNodeFlagByte(node, 1);
            if (frame != -1) {
                if (mode == 2)
                    frame++;
                drawFrame(frame, x, y, 20, 0);
            } else {
                drawText(3, getNodeName(node), getAbsoluteX(node), getAbsoluteY(node), 20);
            }
        }
        if (type == 9)
            drawPanel(node, x, y, width, height, false);
        if (type == 10) {
            graphics2.setColor(13360088);
            graphics2.fillRect(x, y, width, height);
            graphics2.setColor(0);
            // The black part of the bar is as wide as measureWidth reports for this node, drawn
            // over the light background.
            graphics2.fillRect(x, y, measureWidth(node, 0), height);
            return true;
        }
        if (type == 1) {
            x += getInterpolatedX(node);
            y += getInterpolatedY(node);
            drawPointer(x, y + 320, 36);
            int button = 0;
            if (hasSelection && focusIndex >= 0) {
                button = buttonIds[focusIndex];
            }
            if (button == 0) {
                updateHudVisibility(false);
            }
        }
        if (type == 4608) {
            int button = 0;
            if (hasSelection && focusIndex >= 0) {
                button = buttonIds[focusIndex];
            }
            if (button == 0) {
                drawFrame(518, x, y, 20, 0);
                return true;
            }
        }
        if (type == 16640 || type == 16896) {
            if (actionHead != actionTail && actions[actionHead].phase > 0 && actions[actionHead].phase == 2) {
                int frame = getNodeFlagByte(node, 1);
                if (frame != -1) {
                    int mode = getNodeMode(node);
                    int offset = 0;
                    if (mode == 1 || mode == 2)
                        offset = 1;
                    frame += offset;
                    drawFrame(frame, getAbsoluteX(node), getAbsoluteY(node), 20, 0);
                } else {
                    int font = 0;
                    if (node == hoverTarget || node == emitterX)
                        font = 3;
                    else
                        font = 5;
                    drawText(font, getNodeName(node), getAbsoluteX(node), getAbsoluteY(node), 20);
                }
            }
        }
        if (type == 20481) {
            int index = item[1];
            // Entry labels start at index 251 of the strings table. levelFlags[index] of 0 selects
            // the alternate frame.
            String label = strings[index + 251];
            int frame = 514;
            if (levelFlags[index] == 0)
                frame = 515;
            drawFrame(frame, x + 68, y, 17, 0);
            int centerX = x + 68;
            // caption only for the entry near the screen centre
            if (abs(120 - centerX) < 24) {
                int textWidth = measureText(5, label);
                int textY = y + 96 + 33;
                drawIconPanel(29, 31, centerX, textY, textWidth, false);
                drawText(5, label, centerX, textY, 33);
            }
        }
        if (type == 20482) {
            int mode = getNodeMode(node);
            int frame = 0;
            if (mode == 1 || mode == 2)
                frame = 1;
            frame += 12;
            drawFrame(frame, x, y, 20, 0);
        }
        if (type == 16384 && (actionHead != actionTail && actions[actionHead].phase > 0)) {
            Actor notice = actions[actionHead];
            // Kind 12 notices are widened: they start no further right than x 45 and are at least
            // 150 wide before the 6-pixel margin is added on each side.
            int left = notice.kind == 12 ? notice.x <= 45 ? notice.x : 45 : notice.x;
            int boxWidth = notice.kind == 12 ? notice.width >= 150 ? notice.width : 150 : notice.width;
            int boxX = left - 6;
            int boxY = notice.y - 6;
            boxWidth += 12;
            int boxHeight = notice.height + 12;
            if (boxWidth > 0 && boxHeight > 0) {
                int centerX = boxX + (boxWidth >> 1);
                int centerY = boxY + (boxHeight >> 1);
                // 1024 is full size; opening and closing scale the box around its centre
                int scale = 1024;
                if (notice.phase == 1 && notice.openDuration > 0)
                    scale = (notice.timer << 10) / notice.openDuration;
                else if (notice.phase == 3 && notice.closeDuration > 0)
                    scale = (notice.closeDuration - notice.timer << 10) / notice.closeDuration;
                if (scale != 1024) {
                    // Width and height shrink around the centre saved above, so the box stays
                    // centred while it scales: scale 512 on a width of 100 gives 50, and boxX
                    // moves to centerX - 25.
                    boxWidth = scale * boxWidth >> 10;
                    boxHeight = scale * boxHeight >> 10;
                    boxX = centerX - (boxWidth >> 1);
                    boxY = centerY - (boxHeight >> 1);
                }
                if (notice.phase == 2 && notice.wobble && notice.timer < 400) {
                    // The wobble fades out over the first 400 ticks of the shown phase. At timer 0
                    // the amplitude is (400 >> 4) * 256 >> 9 = 25 * 256 / 512 = 12, and at timer
                    // 384 it is (16 >> 4) * 256 >> 9 = 0.
                    int amplitude = (400 - notice.timer >> 4) * 256 >> 9;
                    // The mask 0x1ff keeps the index inside a 512-entry sine table. Adding 128, a
                    // quarter turn, makes dy a cosine, so width and height swing out of phase.
                    int dx = sineTable[notice.timer << 2 >> 1 & 0x1ff] * amplitude >> 10;
                    int dy = sineTable[(notice.timer << 2 >> 1) + 128 & 0x1ff] * amplitude >> 10;
                    boxWidth += dx;
                    boxHeight += dy;
                    // Half of each size change is taken off the position, so the wobble stays
                    // centred on the same point.
                    boxX -= dx >> 1;
                    boxY -= dy >> 1;
                }
                switch (notice.kind) {
                    case 1:
                        paintBlock(boxX, boxY, boxWidth, boxHeight);
                        break;
                    case 2: {
                        int noticeX = notice.x;
                        int noticeY = notice.y;
                        int noticeWidth = notice.width;
                        int noticeHeight = notice.height;
                        // This is the height left for the filler strips in each of the two halves,
                        // after the fixed 23 + 130 pixels of cap art. It is floored at zero so
                        // short notices draw only the caps.
                        int fill = (noticeHeight - 23 - 130) / 2;
                        if (fill < 0)
                            fill = 0;
                        int rowY = noticeY - (enemyActive ? 25 : 32);
                        drawFrame(558, noticeX + (noticeWidth >> 1), rowY, 17, 0);
                        rowY += 71;
                        for (int part = 0; part < 2; part++) {
                            int stripX = noticeX + (noticeWidth >> 1) - 1 - 107;
                            // The filler is tiled in 25-pixel pieces. The last piece is clipped to
                            // whatever height remains, so the strip ends exactly at rowY + fill.
                            for (int offset = 0; offset < fill; offset += 25) {
                                if (fill - offset >= 25)
                                    drawFrame(561, stripX, rowY + offset, 20, 0);
                                else
                                    drawSpriteAt(561, stripX, rowY + offset, 20, 215, fill - offset, 0, 0);
                            }
                            int endY = rowY + fill;
                            int capFrame = part + 559;
                            drawFrame(capFrame, noticeX + (noticeWidth >> 1), endY, 17, 0);
                            rowY = endY + getFrameHeight(capFrame);
                        }
                        break;
                    }
                    case 4:
                        drawIconPanel(29, 31, boxX + (boxWidth >> 1), boxY + boxHeight - 10 - 3, boxWidth, false);
                        break;
                    case 7: {
                        int panelHeight = boxHeight;
                        int panelWidth = boxWidth;
                        int panelY = boxY;
                        int panelX = boxX;
                        int corner = getFrameWidth(516);
                        int corners = corner + corner;
                        int innerWidth = panelWidth - corners;
                        int innerHeight = panelHeight - corners;
                        // When the box is smaller than its two corners, the side and centre fills
                        // are dropped and the box grows to two corners wide, shifted by half the
                        // shortfall so it stays centred.
                        if (innerWidth < 0) {
                            panelX += innerWidth >> 1;
                            innerWidth = 0;
                            panelWidth = corners;
                        }
                        if (innerHeight < 0) {
                            panelY += innerHeight >> 1;
                            innerHeight = 0;
                            panelHeight = corners;
                        }
                        drawFrame(516, panelX, panelY, 20, 0);
                        drawFrame(516, panelX + panelWidth, panelY, 24, 1);
                        drawFrame(516, panelX, panelY + panelHeight, 36, 3);
                        drawFrame(516, panelX + panelWidth, panelY + panelHeight, 40, 2);
                        drawFillPiece(517, panelX + corner, panelY, innerWidth, corner);
                        drawFillPiece(517, panelX, panelY + corner, corner, innerHeight);
                        drawFillPiece(517, panelX + panelWidth - corner, panelY + corner, corner, innerHeight);
                        drawFillPiece(517, panelX + corner, panelY + panelHeight - corner, innerWidth, corner);
                        graphics2.setColor(0);
                        graphics2.fillRect(panelX + corner, panelY + corner, innerWidth, innerHeight);
                        break;
                    }
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                        paintBlock(boxX, boxY, boxWidth, boxHeight);
                        break;
                    default:
                        paintBlock(boxX, boxY, boxWidth, boxHeight);
                        break;
                }
                if (notice.phase == 2) {
                    graphics2.setColor(0);
                    paintPage(barX2, anchorX4, anchorY4, animOffset >> 10);
                    boolean canGoBack = false;
                    // Back stays enabled on the first page while animOffset is still positive, so
                    // a page turn in progress can be reversed.
                    if (currentIndex > 0 || animOffset > 0) {
                        canGoBack = true;
                    }
                    boolean canGoForward = false;
                    if (currentIndex < itemTotal - 1) {
                        canGoForward = true;
                    }
                    drawButtons(canGoBack, canGoForward);
                }
            }
        }
        if (type == 11) {
            if (getInterpolatedY(hudY) < -1)
                drawFrame(10, x + (width >> 1), y + height, 33, 2);
        } else if (type == 12 && getInterpolatedY(hudY) > 208 - hudScale)
            drawFrame(10, x + (width >> 1), y, 17, 0);
        if (enemyActive2 || !isLoaded) {
            int state = peekState();
            switch (state) {
                case 2100:
                    paintSlot(item[0], x, y, width, height);
                    break;
                case 2205:
                    drawSliderItem(node, item[0], x, y, width, height);
                    break;
                case 4400:
                    drawSliderRow(node, item[0], x, y, width, height);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

	 // number of queued notices in the ring buffer
	 private static int queueSize() {
            int count = actionTail - actionHead;
            // The queue is a ring with bitPos slots. When the tail has wrapped past the head, the
            // raw difference is negative and the ring length is added back: head 5, tail 2, bitPos
            // 8 gives 5.
            if (count < 0) count += bitPos;
            return count;
        }

	 /**
	  * bitPos is set to 6 after clearQueue. queueSize and restoreSlots both read it, so the order
	  * of these two steps matters.
	  */
	 private static void reset() {
        clearQueue();
        bitPos = 6;
        bitValue = 0;
        emitting = false;
        bitRun = 0;
    }

	 private static void clearQueue() {
            clearNotices();
            actionHead = actionTail = 0;
            bitFlag = 0;
            // -1 in the hover and emitter fields means no soft key is highlighted. drawItem
            // compares node ids against them.
            hoverTarget = emitterX = emitterY = -1;
            setNoticeIndex(0, true);
        }

	 private static void restoreSlots() {
           // This empties the queue and pops the low bit of bitValue, which is used as a stack of
           // pending flags.
           actionTail = actionHead = bitFlag = 0;
           int pending = bitValue & 1;
            bitValue >>= 1;
            if (pending != 0)
            {
                // move the held-back notices to the front of the queue
                while (bitRun > 0) {
                    copySlot(bitPos++, --bitRun);
                    bitFlag = actionTail++;
                }
                emitting = true;
            }
        }

	 // copies every field of notice slot "from" into slot "to"
	 private static void copySlot(int from, int to) {
            // Copying a slot onto itself is skipped. The target Actor keeps its own identity, and
            // only its field values change.
            if (to != from) {
                Actor target = actions[to];
                Actor source = actions[from];
                target.kind = source.kind;
                target.variant = source.variant;
                target.primaryCommand = source.primaryCommand;
                target.secondaryCommand = source.secondaryCommand;
                target.argument = source.argument;
                target.extra = source.extra;
                target.x = source.x;
                target.y = source.y;
                target.width = source.width;
                target.height = source.height;
                target.tag = source.tag;
                target.phase = source.phase;
                target.timer = source.timer;
                target.openDuration = source.openDuration;
                target.closeDuration = source.closeDuration;
                target.wobble = source.wobble;
                target.secondFlag = source.secondFlag;
                target.thirdFlag = source.thirdFlag;
            }
        }
}
