import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int paletteSize;
    private static int transparentIndex;
    private static byte[] ihdrTag = "IHDR".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateWindow = new byte[4096];
    private static int bitBuffer;
    private static int bitCount;
    private static int readPosition;
    private static byte[] imageBuffer = new byte[39206];
    private static int imageLength;
    private static int imageOffset;
    private static int frameCounter = 0;
    private static boolean[] keyStates;
    private static int keyCode;
    private static boolean isLoaded = false;
    private static Font captionFont = Font.getFont(0, 0, 8);
    private static int lastKey = -1;
    private static int repeatKey = -1;
    private static int screenWidth;
    private static int screenHeight;
    private static int viewX;
    private static int viewY;
    private static int viewWidth;
    private static int elapsedMs;
    private static int frameDelta;
    private static boolean needsRedraw;
    private static int touchX;
    private static int touchY;
    private static byte[] settings;
    private static byte[] saveData;
    private static int[] keyQueue;
    private static boolean active;
    private static byte currentMode;
    private static boolean paused;
    private static int cursorX;
    private static int pointerX;
    private static int pointerY;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[417];
    private static boolean fullscreen;
    private static int[] highScores = new int[20];
    private static int stateIndex = 0;
    private static boolean isActive;
    private static Graphics backBuffer;
    private static boolean repaintPending = false;
    private static boolean layoutPending;
    private static boolean soundPending;
    private static boolean musicOn;
    private static boolean vibrationOn;
    private static boolean exitRequested;
    private static boolean menuOpen;
    private static boolean hasSelection;
    private static int[] buttonIds = new int[5];
    private static int[] enemyStats = new int[5];
    private static int focusIndex;
    private static int inputMode;
    private static Actor2[] actorPool;
    private static int[] registers;
    private static int sceneId;
    private static int sceneCount;
    private static int focusNode;
    private static Enemy[] eventQueue;
    private static int eventCount;
    private static int cameraLeft;
    private static int cameraTop;
    private static int cameraRight;
    private static int cameraBottom;
    private static int timerValue;
    private static int timerOrigin;
    private static int timerDuration;
    private static int timerStart;
    private static int timerDelay;
    private static int timerOffset;
    private static short[] frameOffsets = new short[80];
    private static int[] hitboxes;
    private static int[] eventQueue2;
    private static int menuCursor;
    private static int menuIndex;
    private static boolean menuReady;
    private static int[] highlightStates;
    private static int[] rowOffsets;
    private static int bannerNode;
    private static int anchorY3;
    private static boolean confirmPending;
    private static int homeTarget;
    private static short[] tileMap;
    private static short[] tileFlags;
    private static int[] columnHeights;
    private static int[] columnWidths;
    private static int selectedCode;
    private static int focusSlot;
    private static int fadeStep;
    private static int activeColumn;
    private static int pageType;
    private static int pageNode;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean boardReady;
    private static int lockCount;
    private static int bestScore4;
    private static int combo;
    private static int lockPhase;
    private static int pendingAction;
    private static int[] columnValues;
    private static int[] currentLevel4;
    private static int animFrame;

    // Walks up the parent chain until a node handles every bit of the mask.
    private static int findHandler(int id, int mask) {
        Actor2 item;
        for (; id != -1; id = item.parent) {
            if (((item = actorPool[findSpriteSlot(id)]).eventMask & mask) == mask) {
                return item.handlerId;
            }
        }
        return -1;
    }

    /**
     * Finds the handler for mask starting from whichever node lies under the point (x, y).
     */
    private static int findHandlerAt(int mask, int x, int y) {
        int node;
        return findHandler(node = nodeAt(x, y), mask);
    }

    private static void setRegister(int index, int value) {
        registers[index] = value;
    }

    private static int getRegister(int index) {
        return registers[index];
    }

    /**
     * Delivers event bit mask to node id. It climbs to the parent when this node's eventMask has
     * none of the bits, and stops silently once the parent is -1. Only the node that accepts the
     * event runs the rest of this method.
     */
    private static void applyActorFlags(int id, int mask) {
        if (id == -1) return;
        int index = id;
        Actor2 item = actorPool[findSpriteSlot(index)];
        if ((mask & item.eventMask) != 0) {
            int flags1 = mask;
            // Stamps the current elapsedMs into eventTimes for each of the low 24 bits set in
            // mask. Bits above 23 are never recorded, and eventTimes must hold at least 24
            // entries.
            for (int i = 0; i < 24; i++) {
                if ((flags1 & 0x1) == 0x1) item.eventTimes[i] = elapsedMs;
                flags1 >>= 1;
            }
        } else {
            applyActorFlags(item.parent, mask);
            return;
        }
        // Slots 30 and 31 of values capture the interpolated position at the moment of events 128
        // and 4096. These fire only when mask is exactly that single bit.
        if (mask == 128) item.values[30] = getInterpolatedX(index);
        if (mask == 4096) item.values[31] = getInterpolatedY(index);
        // Event 131072 drops every queued entry for this node. It shifts later entries down field
        // by field and steps i2 back so the entry moved into the freed slot is also checked. With
        // entries A(n) B(n) C(m), both n entries go and C ends up at index 0.
        if (mask == 131072) {
            for (int i2 = 0; i2 < eventCount; i2++) {
                if (eventQueue[i2].nodeId == index) {
                    // eventCount is decremented before the shift, so the loop copies j+1 into j
                    // only up to the new last entry.
                    eventCount--;
                    for (int j = i2; j < eventCount; j++) {
                        eventQueue[j].keyCode = eventQueue[j + 1].keyCode;
                        eventQueue[j].nodeId = eventQueue[j + 1].nodeId;
                        eventQueue[j].action = eventQueue[j + 1].action;
                        eventQueue[j].time = eventQueue[j + 1].time;
                    }
                    i2--;
                }
            }
        }
        // Widget-specific handling runs before the generic action dispatch below, so a slider or
        // toggle updates its own state first.
        if (item.widgetType != 0) {
            switch (actorPool[findSpriteSlot(index)].widgetType) {
                case 1: {
                    int value1 = mask;
                    int actorId1 = index;
                    int components = getNodeMode(actorId1);
                    // Event 4194304 writes byte 3 of the node data into the settings slot named by
                    // byte 0. A negative slot index means no setting is bound.
                    if (value1 == 4194304) {
                        int mem = getNodeDataByte(actorId1, 0);
                        byte val1 = (byte) getNodeDataByte(actorId1, 3);
                        if (mem >= 0) {
                            settings[mem] = val1;
                            // Settings slot 2 drives slot 0: it becomes 0 when slot 2 is 0,
                            // otherwise 1. The timer is then reset from slot 2.
                            if (mem == 2) {
                                if (settings[2] == 0) settings[0] = 0;
                                else settings[0] = 1;
                                resetTimer(settings[2]);
                            }
                            handleConfirm(mem);
                        }
                    }
                    boolean touchMask1 = false;
                    if (value1 == 65536) {
                        if (components != 3) touchMask1 = true;
                    } else if (value1 == 256 || value1 == 8192) touchMask1 = true;
                    if (touchMask1) clampSpriteValue(actorId1);

                    // Event 2097152 reads a swipe vector from registers 0 and 1. It only steps the
                    // value when the swipe's dominant axis matches the widget orientation set by
                    // data byte 4. A vertical widget needs |h| > |v|, and a horizontal one needs
                    // |v| > |h|. Ties change nothing.
                    if (value1 == 2097152) {
                        int v2 = registers[0];
                        int h2 = registers[1];
                        boolean ver1 = getNodeDataByte(actorId1, 4) != 0;

                        boolean top1 = false, bottom1 = false;
                        if (ver1) {
                            if ((v2 < 0 ? -v2 : v2) < (h2 < 0 ? -h2 : h2)) {
                                top1 = h2 < 0;
                                bottom1 = h2 > 0;
                            }
                        } else if ((v2 < 0 ? -v2 : v2) > (h2 < 0 ? -h2 : h2)) {
                            top1 = v2 > 0;
                            bottom1 = v2 < 0;
                        }

                        int delta = getNodeDataByte(actorId1, 5);

                        if (top1) {
                            int value2 = computeSpriteValue(actorId1);
                            setSpriteSoundVolume(actorId1, value2 + delta);
                        }

                        if (bottom1) {
                            int value2 = computeSpriteValue(actorId1);
                            setSpriteSoundVolume(actorId1, value2 - delta);
                        }
                    }

                    // Event 64 in pointer mode 2 maps the pointer position inside the widget onto
                    // min..max. For example, min 0, max 9, width 100 and pointer x 50 give range
                    // 10 and 0 + 500/100 - (11/100 >> 1) = 5. Width or height 0 would divide by
                    // zero.
                    if (value1 == 64) {
                        int min1 = getNodeDataByte(actorId1, 1);
                        int max1 = getNodeDataByte(actorId1, 2);
                        int w2 = getNodeWidth(actorId1);
                        int h2 = getNodeHeight(actorId1);
                        int range = max1 - min1 + 1;
                        boolean vertical2 = getNodeDataByte(actorId1, 4) != 0;

                        if (inputMode == 2) {
                            int dragX = sumOffsetX(actorId1, 0);
                            int dragY = sumOffsetY(actorId1, 0);
                            int targetX = getPointerX() - dragX;
                            int targetY = getPointerY() - dragY;

                            int value2;
                            if (vertical2)
                                value2 = min1 + (range * targetY) / h2 - ((range + 1) / h2 >> 1);
                            else value2 = min1 + (range * targetX) / w2 - ((range + 1) / w2 >> 1);

                            setSpriteSoundVolume(actorId1, value2);
                        }
                    }
                    break;
                }
                case 3: {
                    int mask1 = mask;
                    int c1 = index;
                    // A type-3 widget flips its visibility on every event 64.
                    if (mask1 == 64)
                        setSpriteVisible(c1, !isSpriteVisible(c1));
                    break;
                }
                default:
                    break;
            }
        }

        int type = mask;
        int[] args = item.actionArgs;
        int rawArgs = args[0];

        // For 4194304 the level value is stored in settings slot 2 scaled by 8, so value 3 is
        // stored as 24. Slot 0 goes to 0 when the value falls to 0, and to 1 when it rises from 0.
        if (type == 4194304) {
            int val1 = getLevelValue(index);
            if (settings[0] == 1 && val1 == 0) {
                settings[0] = 0;
                resetState();
            } else if (settings[0] == 0 && val1 > 0)
                settings[0] = 1;
            settings[2] = (byte) (val1 << 3);
            resetTimer(val1 << 3);
        }

        if (type == 64) {
            setSpriteStateRecursive(index, rawArgs);
            return;
        }

        if (type == 65536) {
            int value1 = rawArgs;
            int c1 = index;
            // Argument 20480 selects the index in eventQueue2, which has 11 entries, that matches
            // register 0. If none matches it falls back to 0, then queues notice 262 + index.
            if (value1 == 20480) {
                int selectedIndex = getRegister(0);
                finishNotice();

                int idx = 0;
                for (int i3 = 0; i3 < 11; i3++) {
                    if (eventQueue2[i3] == selectedIndex) {
                        idx = i3;
                        break;
                    }
                }

                menuIndex = idx;
                enqueueNotice(7, idx + 262, -1, -1);
            } else {
                switch (peekState()) {
                    case 2100:
                        if (value1 == 12288) {
                            int node = getRegister(0);
                            selectedCode = getNodeFlagByte(node, 0) % 256;
                            resetGame(node);
                        }
                        break;
                    case 2205:
                        // On page type 5 only the page node itself reacts. Types 3 and 4 map a
                        // code offset by 4352. Every other page type ignores the event.
                        if (pageType == 5) {
                            if (c1 == pageNode) {
                                applySelection(fadeStep = getNodeFlagByte(getRegister(0), 0) - 5120);
                            }
                            return;
                        }
                        if (pageType != 3 && pageType != 4) {
                            return;
                        }
                        applySelection(fadeStep = mapSelection(getNodeFlagByte(getRegister(0), 0) - 4352));
                        return;
                    case 4400:
                        if (value1 == 8192) {
                            animFrame = 0;
                            int node = getRegister(0);
                            int code = getNodeFlagByte(node, 0) % 256;
                            combo = code;
                            // Column selection: when lockCount is not 2, code 0 means no choice
                            // (-1) and the bit index uses code - 1. When lockCount is 2, code is
                            // used directly. lockCount must be at least 1 or the array index goes
                            // negative.
                            if (lockCount != 2) {
                                if (code == 0) bestScore4 = -1;
                                else bestScore4 = findSetBit(currentLevel4[lockCount - 1], code - 1);
                            } else bestScore4 = findSetBit(currentLevel4[lockCount - 1], code);

                            columnValues[lockCount - 1] = bestScore4;
                            pendingAction = node;
                        }
                        setSpriteDepth(8, 1);
                        return;
                    default:
                        return;
                }
            }
            setSpriteDepth(8, 1);
            return;
        }

        if (type == 16) {
            int value1 = rawArgs;
            int status = peekState();
            if (status == 4400) {
                if (lockPhase == 5) {
                    resetAnim();
                }
            } else if (status == 2205 && (value1 >= 4352 && value1 < 4370)) {
                dragStartX = pointerX;
                dragStartY = pointerY;
            }

            if (value1 == 5) anchorY3 = 0;

            return;
        }

        // Event 1 is a directional press. Buttons 7 and 8 both act as arrow buttons. Left/right
        // codes 131076 and 131078 step the focused slot or slide the board by 215 pixels.
        if (type == 1) {
            int id1 = 0;
            if (hasSelection && focusIndex >= 0)
                id1 = buttonIds[focusIndex];

            boolean arrowButton = id1 == 7;
            if (!arrowButton) {
                id1 = 0;
                if (hasSelection && focusIndex >= 0)
                    id1 = buttonIds[focusIndex];

                arrowButton = id1 == 8;
            }

            if (arrowButton) {
                switch (peekState()) {
                    case 2100:
                        if (getMode() == 1 && hasNode(focusSlot)) {
                            if (matchesCode(getRegister(0), 131076)) {
                                stepActor(focusSlot, -1, 0);
                            } else if (matchesCode(getRegister(0), 131078)) {
                                stepActor(focusSlot, 1, 0);
                            }
                        }
                        break;
                    case 2205:
                        if (getMode() == 1) {
                            boolean left = matchesCode(getRegister(0), 131076);
                            boolean right = matchesCode(getRegister(0), 131078);

                            if (boardReady && left) {
                                setTarget(activeColumn, getInterpolatedX(activeColumn) + 215, getInterpolatedY(activeColumn));
                            } else if (boardReady && right) {
                                setTarget(activeColumn, getInterpolatedX(activeColumn) - 215, getInterpolatedY(activeColumn));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            int item1 = 0;
            if (hasSelection && focusIndex >= 0)
                item1 = buttonIds[focusIndex];

            if (item1 == 6) {
                int dir = getRegister(0);

                if (!isFinished()) {
                    if (matchesCode(dir, 131076)) {
                        if ((menuIndex - 1) >= 0)
                            setTarget(menuCursor, -getNodeX(eventQueue2[menuIndex - 1]) + 52 + 1, 0);
                        return;
                    }
                    if (matchesCode(dir, 131078) && (menuIndex + 1) < 11)
                        setTarget(menuCursor, -getNodeX(eventQueue2[menuIndex + 1]) + 52 + 1, 0);
                }
            }
            return;
        }

        if (type == 4) {
            int enemyId = index;

            resetGame(enemyId);
            if (rawArgs == 6 || rawArgs == 5) {
                int field = getNodeFlagByte(enemyId, 1);

                if (focusIndex >= 0)
                    enemyStats[focusIndex] = field;

                homeTarget = enemyId;
                if (rawArgs == 5) {
                    int height = getNodeHeight(enemyId);
                    int top = getNodeTop(enemyId);
                    // In confirm mode a node whose bottom edge passes y 237 is pulled back so it
                    // anchors at 237 using anchor 36.
                    if (top + height > 237 && confirmPending) {
                        positionActorWithOffset(enemyId, getNodeUvRectY(enemyId), 237, 36);
                    }

                    if (field == 15) {
                        computeNodeBounds(bannerNode);
                        setTarget(bannerNode, 0, -25);
                    }
                }
            }
        }
    }

    /**
     * Sends key code to the focused node as event 1 when pressed, or event 2 otherwise. In mode 1
     * it then runs matching queued events one per pass, in queue order, until a pass finds none.
     * If nothing matched it moves focus by direction.
     */
    private static boolean tryMoveActor(int code, boolean pressed) {
        int previousFocus = focusNode;
        int mode = inputMode;
        setMode2(1);
        registers[0] = code;
        // Register 0 must hold the code before dispatch, because handlers read it from there.
        applyActorFlags(focusNode, 2 - (pressed ? 1 : 0));
        int result = 0;
        if (mode == 1) {
            int outcome = 0;
            if (pressed) {
                boolean handled = false;
                int pass = 0;

                while (true) {
                    int target = -1;
                    int matchIndex = 0;

                    for (int i = 0; i < eventCount; i++) {
                        if (matchesCode(code, eventQueue[i].keyCode) && hasNode(eventQueue[i].nodeId)
                                && elapsedMs > eventQueue[i].time) {
                            if (matchIndex == pass) {
                                int node = eventQueue[i].nodeId;
                                int action = eventQueue[i].action;
                                if (!isContainerNode(node)) {
                                    switch (action) {
                                        case 0:
                                            if (inputMode == 1) {
                                                handleCommand2(node);
                                            }
                                            break;
                                        case 1:
                                            registers[2] = getNodeWidth(node) >> 1;
                                            registers[3] = getNodeHeight(node) >> 1;
                                            applyActorFlags(node, 64);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                target = eventQueue[i].nodeId;
                            }

                            matchIndex++;
                        }
                    }

                    if (target != -1) {
                        handled = true;
                        if (hasNode(target)
                                && (actorPool[findSpriteSlot(target)].flags & 0x400) == 0) {
                            // Outcome 2 means handled on a node without flag 0x400. Outcome 3
                            // means the target is gone or flagged. Outcome 1 means focus moved.
                            outcome = 2;
                        } else {
                            outcome = 3;
                        }
                    }

                    pass++;
                    if (target == -1) {
                        if (!handled) {
                            boolean moved = false;
                            int before = focusNode;
                            if (matchesCode(code, 131074)) {
                                moveTowardTarget(0, 1);
                                moved = true;
                            } else if (matchesCode(code, 131072)) {
                                moveTowardTarget(0, -1);
                                moved = true;
                            } else if (matchesCode(code, 131076)) {
                                moveTowardTarget(-1, 0);
                                moved = true;
                            } else if (matchesCode(code, 131078)) {
                                moveTowardTarget(1, 0);
                                moved = true;
                            } else if (matchesCode(code, 196616)) {
                                applyActorFlags(focusNode, 64);
                            }

                            if (moved && before != focusNode) {
                                boolean wasFlagged = (actorPool[findSpriteSlot(before)].flags & 0x400) != 0;
                                boolean isFlagged = (actorPool[findSpriteSlot(focusNode)].flags & 0x400) != 0;

                                // Moving between two flagged nodes counts as not consumed (3).
                                if (wasFlagged && isFlagged) {
                                    outcome = 3;
                                    break;
                                }

                                outcome = 1;
                            }
                        }
                        break;
                    }
                }
            }
            result = outcome;
        }

        boolean previousFlagged = false;
        if (previousFocus != -1 && hasNode(previousFocus)) {
            if ((actorPool[findSpriteSlot(previousFocus)].flags & 0x400) != 0) {
                previousFlagged = true;
            }
        }

        update();
        // Returns true on a focus move, or when the result is not 3 and the previously focused
        // node was not flagged 0x400.
        return result != 3 && !previousFlagged || result == 1;
    }

    /**
     * Sets insets so the node's content keeps within the camera margins. Only negative
     * right/bottom and positive left/top offsets are applied; the rest stay 0.
     */
    private static void clampActorToCamera(int id, int value) {
        int i = id;
        computeNodeBounds(i);
        int h = getNodeHeight(i);
        int w = getNodeWidth(i);
        int top = -cameraTop;
        int bottom = h - cameraBottom;
        int left = -cameraLeft;
        int right = w - cameraRight;

        setNodeInsets(i, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
    }

    private static void computeActorBounds(int id) {
        // Find the bounds of the centers of all child nodes.
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        // The child index wraps modulo childCount, so the final increment reads children[0] again
        // instead of running past the array. A node with no children leaves left/top at MAX_VALUE
        // and right/bottom at MIN_VALUE.
        for (int i = 0, x, y, child = actorPool[findSpriteSlot(id)].childCount > 0 ? actorPool[findSpriteSlot(id)].children[0] : -1; i < actorPool[findSpriteSlot(id)].childCount; i++,
                child = actorPool[findSpriteSlot(id)].children[i % actorPool[findSpriteSlot(id)].childCount]) {
            x = getNodeX(child);
            x += (getNodeWidth(child) >> 1);
            y = (child == -1 ? 0 : actorPool[findSpriteSlot(child)].y);
            y += (getNodeHeight(child) >> 1);

            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
        }

        int cx = getNodeWidth(id) >> 1;
        int cy = getNodeHeight(id) >> 1;

        // Offsets of the bounds relative to the node's center.
        top = cy - top;
        bottom = cy - bottom;
        left = cx - left;
        right = cx - right;

        int px1 = 0;
        if (left > 0) px1 = left;
        int py1 = 0;
        if (top > 0) py1 = top;
        int px2 = 0;
        if (right < 0) px2 = right;
        int py2 = 0;
        if (bottom < 0) py2 = bottom;

        setNodeInsets(id, px2, py2, px1, py1);

        // Attribute 21 set to 1 selects the default path in stepActor, and attribute 24 holds the
        // anchor 3 used there.
        setAttribute(id, 21, 1);
        setAttribute(id, 24, 3);

        // Store the center location of the node.
        setAttribute(id, 25, getNodeWidth(id) >> 1);
        setAttribute(id, 26, getNodeHeight(id) >> 1);
    }

    /**
     * Moves the parent so that the anchored point of this node lands on (px, py). Anchor bits 1
     * and 8 pick horizontal center or right, and bits 2 and 32 pick vertical center or bottom.
     */
    private static void positionActorWithOffset(int id, int px, int py, int anchor) {
        Actor2 item = actorPool[findSpriteSlot(id)];

        // Find the delta point on the sprite which is attached to the parent node.
        int dx2 = getAnchorX(id, getInterpolatedX(item.parent));
        int dy2 = getAnchorY(id, getInterpolatedY(item.parent));
        int x2 = item.x + dx2;
        int y2 = item.y + dy2;
        int w2 = getNodeWidth(id);
        int h2 = getNodeHeight(id);

        // Apply the anchor point within the node.
        if ((anchor & 13) == 1) x2 += (w2 >> 1);
        else if ((anchor & 13) == 8) x2 += w2;
        if ((anchor & 50) == 2) y2 += (h2 >> 1);
        else if ((anchor & 50) == 32) y2 += h2;

        // Offset of the desired point relative to the anchor point.
        w2 = px - x2;
        h2 = py - y2;

        setTarget(item.parent, dx2 + w2, dy2 + h2);
    }

    /**
     * Attribute 21 picks the stepping style. Style 2 shifts by attribute 32792 (the sign is
     * opposite to stepY). Style 3 never steps. Any other value jumps to the neighbouring linked
     * sprite and anchors it at the stored center.
     */
    private static boolean stepActor(int id, int stepY, int reserved) {
        switch (getAttribute(id, 21)) {
            case 2:
                if (stepY > 0) {
                    setTarget(id, getInterpolatedX(id) - getAttribute(id, 32792),
                            getInterpolatedY(id));
                } else if (stepY < 0) {
                    setTarget(id, getInterpolatedX(id) + getAttribute(id, 32792),
                            getInterpolatedY(id));
                }

                return stepY != 0;

            case 3:
                return false;

            default: {
                // stepY is shifted into the upper byte of the search offset.
                int index = findSprite(getProgress(id), stepY << 0x08, 0, false);

                // It's possible to be at the beginning or end of the list.
                if (index != -1 && containsLink(id, index)) {
                    positionActorWithOffset(index, getAttribute(id, 25), getAttribute(id, 26),
                        getAttribute(id, 24));
                    return true;
                }

                return false;
            }
        }
    }

    private static boolean isTimerRunning() {
        // Running while the start time plus the duration is still later than elapsedMs. A duration
        // of 0 is never running.
        return timerStart + timerDuration > elapsedMs;
    }

    /**
     * Captures the current timer value as the origin so the interpolation starts from where the
     * timer currently is.
     */
    private static void startTimer(int duration, int delay) {
        timerOrigin = timerValue;
        timerStart = elapsedMs;
        timerDelay = delay;
        timerDuration = duration;
        timerOffset = 0;
    }

    private static void addTimerOffset(int ticks) {
        // A manual offset cancels any pending start delay.
        timerOffset += ticks;
        timerDelay = 0;
    }
}
