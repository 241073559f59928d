import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int frameTick;
    private static int bestScore2;
    private static int frameCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[39206];
    private static int bufferLength;
    private static byte[] imageData = new byte[39206];
    private static int bitCount;
    private static int pendingAction;
    private static int currentLevel = 0;
    private static int pendingLevel = 0;
    private static int levelProgress = 0;
    private static VolumeControl volumeControl;
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pressedKey = -1;
    private static int heldKey = -1;
    private static int pointerStartX;
    private static int pointerStartY;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static int elapsedMs;
    private static boolean gameOver;
    private static byte[] options;
    private static byte[] alphaBytes;
    private static int[] colorTable;
    private static boolean menuActive;
    private static boolean vibrateEnabled;
    private static boolean focusLost;
    private static boolean dirty3;
    private static int[] inputQueue = new int[20];
    private static int inputCount = 0;
    private static boolean isLoaded;
    private static boolean paused = false;
    private static boolean soundEnabled;
    private static boolean musicEnabled;
    private static Actor2[] actorPool;
    private static int nodeCount;
    private static int[] eventArgs;
    private static int nextNodeId;
    private static int[] freeSlots;
    private static int freeSlotCount;
    private static int focusedNode;
    private static int candidateNode;
    private static UiEvent[] eventQueue;
    private static int eventCount;
    private static int cameraLeft;
    private static int cameraTop;
    private static int cameraRight;
    private static int cameraBottom;
    private static int[] drawQueue;
    private static int[] drawOrder;
    private static short[] frameTable;

    private static void moveFocusToward(int dx, int dy) {
        if (focusedNode == -1) {
            return;
        }
        // integer square root of the vector length, scaled down first to avoid overflow
        int lengthSquared = dx * dx + dy * dy;
        int root = 0;
        int shift = 0;
        // Shrinks the squared length by 4 per step so the 16-bit root search below stays in range;
        // the root is shifted back by the same count, so the length loses some low bits. For
        // example 40000 becomes 10000 after one step, its root is 100, and 100 << 1 gives 200.
        while (lengthSquared >= 32768) {
            lengthSquared >>= 2;
            shift++;
        }
        // Bitwise integer square root: it tries each bit from high to low and keeps it only when
        // the square still fits under the scaled length.
        for (int bit = 15; bit >= 0; bit--) {
            int candidate;
            if ((candidate = root | 1 << bit) * candidate <= lengthSquared) {
                root |= candidate;
            }
        }
        int length = root << shift;
        // The direction is a unit vector in 8.8 fixed point, 256 meaning 1.0. A zero-length move
        // makes length 0 and the division throws, so callers must pass a nonzero dx or dy.
        int dirX = (dx << 8) / length;
        int dirY = (dy << 8) / length;
        Actor2 focused = actorPool[slotOf(focusedNode)];
        eventArgs[0] = dirX;
        eventArgs[1] = dirY;
        postNodeEvent(focused.id, 2097152);
        int current = focusedNode;
        int target;
        if (current == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = dirX;
            direction[1] = dirY;
            // Lets the focused node answer the move itself first; Integer.MIN_VALUE means it gave
            // no answer, and then the geometric neighbour search below runs.
            target = queryNode(current, 2, direction);
        }
        if (target != Integer.MIN_VALUE) {
            if (target != focusedNode) {
                setFocus(target);
            }
            return;
        }
        int next;
        // 128 is half of 1.0 in the 8.8 scale used for the direction.
        if ((next = findNeighbour(focusedNode, dirX, dirY, true, 128)) != -1) {
            setFocus(next);
        }
    }

    private static void scrollIntoView(int id) {
        Actor2 node;
        // Walks up from the node toward the root and scrolls each scrollable ancestor so the child
        // lies inside its bounds. It stops at the first ancestor that has no data block.
        for (; (node = actorPool[slotOf(id)]).parent != -1; id = node.parent) {
            Actor2 parentNode;
            if ((parentNode = actorPool[slotOf(node.parent)]).data == null) {
                return;
            }
            int offsetX = scrollOffsetX(node.id, parentNode.data[0] >> 8);
            int offsetY = scrollOffsetY(node.id, parentNode.data[1] >> 8);
            if (node.x + offsetX < 0) {
                // Integer.MIN_VALUE leaves that axis unscrolled, so each call changes only x or
                // only y.
                scrollBy(node.parent, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + offsetX > parentNode.width) {
                scrollBy(node.parent, parentNode.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + offsetY < 0) {
                scrollBy(node.parent, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + offsetY > parentNode.height) {
                scrollBy(node.parent, Integer.MIN_VALUE, parentNode.height - node.height - node.y);
            }
        }
    }

    private static int findNearestNode(int origin, int x, int y, int dirX, int dirY, int mask, int mode) {
        candidateNode = -1;
        switch (mode) {
            case 0:
                {
                    findBestInDirection(origin, x, y, dirX, dirY, mask, Integer.MIN_VALUE);
                    break;
                }
            case 1:
                {
                    int bestDistance = Integer.MAX_VALUE;
                    int best = -1;
                    int centerX = absoluteX(origin, 0) + x;
                    int centerY = absoluteY(origin, 0) + y;
                    boolean horizontal = false;
                    // The dominant axis of the direction decides whether candidates are compared
                    // by their horizontal or their vertical centre.
                    if ((dirX < 0 ? -dirX : dirX) > (dirY < 0 ? -dirY : dirY)) {
                        horizontal = true;
                    }
                    int index = 0;
                    // Scans all 250 pool slots. The id is read one slot ahead through index % 250,
                    // so the last step wraps to slot 0 and never goes past the array.
                    int candidate = actorPool[0].id;
                    while (index < 250) {
                        if (!actorPool[index].free && candidate != origin && (actorPool[slotOf(candidate)].flags & mask) == mask) {
                            if (horizontal) {
                                int center = absoluteX(candidate, 0) + (nodeWidth(candidate) >> 1);
                                // Keeps only candidates whose centre lies strictly on the side the
                                // direction points to, and among those the one nearest along that
                                // axis.
                                if ((dirX <= 0 || center > centerX) && (dirX >= 0 || center < centerX)
                                        && (centerX - center < 0 ? -(centerX - center) : centerX - center) < bestDistance) {
                                    bestDistance = centerX - center < 0 ? -(centerX - center) : centerX - center;
                                    best = candidate;
                                }
                            } else {
                                int center = absoluteY(candidate, 0) + (nodeHeight(candidate) >> 1);
                                if ((dirY <= 0 || center > centerY) && (dirY >= 0 || center < centerY)
                                        && (centerY - center < 0 ? -(centerY - center) : centerY - center) < bestDistance) {
                                    bestDistance = centerY - center < 0 ? -(centerY - center) : centerY - center;
                                    best = candidate;
                                }
                            }
                        }
                        index++;
                        candidate = actorPool[index % 250].id;
                    }
                    candidateNode = best;
                    break;
                }
            default:
                break;
        }
        return candidateNode;
    }

    private static int findBestInDirection(int parentId, int x, int y, int dirX, int dirY, int mask, int bestScore) {
        Actor2 parent = actorPool[slotOf(parentId)];
        for (int i = 0; i < parent.childCount; i++) {
            Actor2 child;
            if ((child = actorPool[slotOf(parent.children[i])]).id != focusedNode && !isHidden(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.flags & mask) != mask) {
                    // not a candidate itself: search inside it
                    updateLayout(child.id);
                    int scrollX = 0;
                    int scrollY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            scrollY = 0 + cameraTop;
                        } else {
                            scrollY = 0 + cameraBottom;
                        }
                    } else if (dirX > 0) {
                        scrollX = 0 + cameraLeft;
                    } else {
                        scrollX = 0 + cameraRight;
                    }
                    bestScore = findBestInDirection(child.id, x - left + scrollX, y - top + scrollY, dirX, dirY, mask, bestScore);
                } else {
                    int relX = x - centerX;
                    int relY = y - centerY;
                    if (relX != 0 || relY != 0) {
                        int cornerX = right - centerX;
                        int cornerY = top - centerY;
                        // which side of the child's two diagonals the point lies on
                        boolean pastMainDiagonal = cornerX * relY < cornerY * relX;
                        boolean pastAntiDiagonal = cornerX * relY < -cornerY * relX;
                        if (pastMainDiagonal && pastAntiDiagonal ? dirY > 0
                                : !pastMainDiagonal && !pastAntiDiagonal ? dirY < 0
                                : pastMainDiagonal && !pastAntiDiagonal ? dirX > 0 : dirX < 0) {
                            int towardX = -relX;
                            int towardY = -relY;
                            int distanceSquared;
                            int score;
                            if ((distanceSquared = towardX * towardX + towardY * towardY) != 0
                                    && (score = ((towardX * dirX + towardY * dirY) << 8) / distanceSquared) >= 0
                                    && score > bestScore) {
                                bestScore = score;
                                candidateNode = child.id;
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    private static void clearEvents() {
        eventCount = 0;
    }

    private static void queueEvent(int value, int type, int extra) {
        // No bounds check: eventCount must stay below eventQueue.length, and clearEvents must
        // reset it between batches. The extra argument is ignored.
        eventQueue[eventCount].type = type;
        eventQueue[eventCount].value = value;
        eventQueue[eventCount].count = 1;
        eventQueue[eventCount].time = elapsedMs;
        eventCount++;
    }

    private static void findNearestSameType(int id, int x, int y, int dirX, int dirY, int mask) {
        findNearestOfTypes(id, actorPool[slotOf(id)].typeIds, x, y, dirX, dirY, mask);
    }

    private static int getScrollPosition(int id, int request) {
        int position = 0;
        switch (actorPool[slotOf(id)].kind) {
            case 1:
                {
                    int mode = 0;
                    int value;
                    // mode is fixed at 0, so the value comes from the content offset along the
                    // slider's axis, clamped to 0..extent.
                    switch (mode) {
                        case 0:
                            {
                                boolean vertical = getProperty(id, 4) != 0;
                                if (!vertical) {
                                    value = 0;
                                    if (contentOffsetX(id) >= 0) {
                                        value = contentOffsetX(id) > actorPool[slotOf(id)].width ? actorPool[slotOf(id)].width : contentOffsetX(id);
                                    }
                                    break;
                                }
                                value = 0;
                                if (contentOffsetY(id) >= 0) {
                                    value = contentOffsetY(id) > actorPool[slotOf(id)].height ? actorPool[slotOf(id)].height : contentOffsetY(id);
                                }
                                break;
                            }
                        case 1:
                            {
                                value = getProperty(id, 3);
                                break;
                            }
                        default:
                            value = 0;
                            break;
                    }
                    position = value;
                    break;
                }
            case 2:
                position = 0;
                break;
            case 3:
                position = 0;
                break;
            default:
                break;
        }
        return position;
    }

    private static int createSlider(int kind, int parent, int left, int top, int right, int bottom, boolean visible, int x, int option, int minimum, int maximum) {
        int sliderHeight = 13;
        int sliderWidth = 50;
        int sliderTop = 12;
        int vertical = 0;
        int optionIndex = 0;
        int initialValue = 0;
        int maxValue = 8;
        int minValue = 0;
        int slider = createNode(10, parent, x, sliderTop, sliderWidth, sliderHeight, true);
        actorPool[slotOf(slider)].kind = 1;
        setProperty(slider, 0, optionIndex);
        setProperty(slider, 1, minValue);
        setProperty(slider, 2, maxValue);
        setProperty(slider, 3, initialValue);
        setProperty(slider, 4, vertical);
        setProperty(slider, 5, 1);
        int steps = maxValue - minValue;
        if (vertical == 0) {
            setDataValue(slider, 21, 2);
            // 8.8 pixels per step, spread over steps - 1 intervals. With width 50 and 8 steps this
            // is (50 << 8) / 7 = 1828. If maxValue - minValue were 1 this would divide by zero.
            setDataValue(slider, 24, (sliderWidth << 8) / (steps - 1));
            addEventMask(slider, 896);
            setScrollArea(slider, 0, 0, sliderWidth, 0);
        } else {
            setDataValue(slider, 21, 3);
            setDataValue(slider, 24, (sliderHeight << 8) / (steps - 1));
            addEventMask(slider, 28672);
            setScrollArea(slider, 0, 0, 0, sliderHeight);
        }
        // Registers the value-changed event that syncSliderValue and setChecked post.
        addEventMask(slider, 4194304);
        if (optionIndex != -1) {
            // options must be loaded before any slider is created, because the initial value is
            // read from options[optionIndex].
            setSliderValue(slider, options[optionIndex]);
        }
        return slider;
    }

    private static int getSliderValue(int id) {
        return getProperty(id, 3);
    }

    private static int computeSliderValue(int id) {
        Actor2 node = actorPool[slotOf(id)];
        int min = getProperty(id, 1);
        int max = getProperty(id, 2);
        int step = node.data[24];
        int steps;
        // Converts the pixel offset into a step count, rounding to the nearest step by adding half
        // a step, then clamps the result to min..max. For example, an offset of 10 px with step
        // 1828 gives (2560 + 914) / 1828 = 1.
        return (steps = ((contentOffsetX(id) << 8) + (step >> 1)) / step) + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void syncSliderValue(int id) {
        int previous = getProperty(id, 3);
        int value = computeSliderValue(id);
        if (previous != value) {
            setProperty(id, 3, value);
            // Listeners get the old value in eventArgs[0]; the new value is already stored in
            // property 3.
            eventArgs[0] = previous;
            postNodeEvent(id, 4194304);
        }
    }

    private static void setSliderValue(int id, int value) {
        int offset = value - getProperty(id, 1);
        boolean vertical = getProperty(id, 4) != 0;
        int step = actorPool[slotOf(id)].data[24];
        if (vertical) {
            // The value becomes an offset in 8.8 fixed point and is shifted back to whole pixels.
            // Only the slider's own axis changes; the other offset is kept.
            setContentOffset(id, contentOffsetX(id), offset * step >> 8);
            return;
        }
        setContentOffset(id, offset * step >> 8, contentOffsetY(id));
    }

    private static boolean isChecked(int id) {
        boolean checked = false;
        if (getProperty(id, 1) != 0) {
            checked = true;
        }
        return checked;
    }

    private static void setChecked(int id, boolean checked) {
        // Does nothing when the state is unchanged, so no event is posted and the options are not
        // saved again.
        if ((checked ? 1 : 0) != getProperty(id, 1)) {
            setProperty(id, 1, checked ? 1 : 0);
            postNodeEvent(id, 4194304);
            int option;
            // A negative property 0 means the checkbox is not tied to an option. Otherwise the
            // option byte is written, applied and saved at once.
            if ((option = getProperty(id, 0)) >= 0) {
                options[option] = (byte) (checked ? 1 : 0);
                if (option == 1 && checked) {
                    playFeedback(100);
                }
                applyOption(option);
                saveOptions();
            }
        }
    }

    private static void setFlag(int id, int mask, boolean on) {
        if (on) {
            addFlags(id, mask);
            return;
        }
        clearFlags(id, mask);
    }

    private static void addFlags(int id, int mask) {
        Actor2 node = actorPool[slotOf(id)];
        node.flags |= mask;
    }

    private static void clearFlags(int id, int mask) {
        Actor2 node = actorPool[slotOf(id)];
        node.flags &= ~mask;
    }

    private static void addEventMask(int id, int mask) {
        Actor2 node = actorPool[slotOf(id)];
        // These event bits need the per-node data block, so it is allocated before the mask is
        // set.
        if ((mask & 0x7380) != 0) {
            ensureData(node);
        }
        node.eventMask |= mask;
    }

    private static void removeNode(int id, boolean parentGone) {
        // The removal event is posted before the children and the slot are freed, so listeners
        // still see a live node.
        postNodeEvent(id, 131072);
        Actor2 node = actorPool[slotOf(id)];
        for (int i = 0; i < node.childCount; i++) {
            // Passing true tells children not to unlink themselves, because the whole parent is
            // going away.
            removeNode(node.children[i], true);
        }
        if (focusedNode == id) {
            // move focus to the nearest focusable ancestor
            int ancestor;
            if ((ancestor = focusedNode) != 0) {
                // Climbs to the first ancestor with flag 0x80, or to node 0. Focus therefore
                // always lands on a node that is still linked.
                while ((ancestor = actorPool[slotOf(ancestor)].parent) != 0 && (actorPool[slotOf(ancestor)].flags & 0x80) == 0) {}
            }
            setFocus(ancestor);
        }
        // This is read before the parent check. When the parent is -1, slotOf(-1) must still map
        // to a valid slot.
        Actor2 parentNode = actorPool[slotOf(node.parent)];
        if (node.parent != -1 && !parentGone) {
            for (int i = 0; i < parentNode.childCount; i++) {
                if (parentNode.children[i] == id) {
                    for (int j = i; j < parentNode.childCount - 1; j++) {
                        parentNode.children[j] = parentNode.children[j + 1];
                    }
                    parentNode.childCount--;
                    break;
                }
            }
        }
        // The slot goes back on the free stack that allocateNode pops from.
        freeSlots[freeSlotCount] = slotOf(id);
        freeSlotCount++;
        releaseNode(node);
        nodeCount--;
    }

    private static int childSlot(Actor2 node, int index) {
        return slotOf(node.children[index]);
    }

    private static void setZOrder(int id, int zOrder) {
        Actor2 node = actorPool[slotOf(id)];
        boolean raised = false;
        // Only raising the z-order re-sorts the node; a lowered value stays in place until some
        // later sort.
        if (zOrder > node.zOrder) {
            raised = true;
        }
        node.zOrder = zOrder;
        if (raised) {
            sortIntoParent(id);
        }
    }

    private static void sortIntoParent(int id) {
        while (true) {
            Actor2 node;
            if ((node = actorPool[slotOf(id)]).parent == -1) {
                return;
            }
            Actor2 parentNode = actorPool[slotOf(node.parent)];
            int from = -1;
            for (int i = 0; i < parentNode.childCount; i++) {
                if (parentNode.children[i] == node.id) {
                    from = i;
                    break;
                }
            }
            int to = -1;
            // Moves the node toward the front, past siblings whose zOrder is not greater. The
            // array stays ordered with the highest zOrder first, and this step is repeated for
            // each ancestor up to the root.
            for (int i = from; i >= 0; i--) {
                if (i == 0 || actorPool[slotOf(parentNode.children[i - 1])].zOrder > node.zOrder) {
                    to = i;
                    break;
                }
            }
            for (int i = from; i > to; i--) {
                parentNode.children[i] = parentNode.children[i - 1];
            }
            parentNode.children[to] = node.id;
            if (node.parent == -1) {
                break;
            }
            id = node.parent;
        }
    }

    private static void ensureData(Actor2 node) {
        if (node.data == null) {
            // Defaults: the min bounds are Integer.MIN_VALUE, the max bounds Integer.MAX_VALUE,
            // and the scale-like slots are 256 (1.0 in 8.8) or 1024.
            node.data = new int[36];
            node.data[0] = node.data[1] = 0;
            node.data[2] = node.data[3] = 0;
            node.data[4] = node.data[5] = 0;
            node.data[6] = node.data[7] = 0;
            node.data[11] = node.data[9] = Integer.MIN_VALUE;
            node.data[10] = node.data[8] = Integer.MAX_VALUE;
            node.data[28] = node.data[29] = Integer.MIN_VALUE;
            node.data[12] = 1024;
            node.data[13] = 1024;
            node.data[32] = 0;
            node.data[33] = 0;
            node.data[14] = 256;
            node.data[15] = 256;
            node.data[16] = 256;
            node.data[17] = 256;
            node.data[18] = 256;
            node.data[19] = 1024;
            node.data[20] = 1024;
            node.data[21] = 0;
            node.data[22] = 256;
            node.data[23] = 256;
        }
    }

    private static void setStateRecursive(int id, int state) {
        Actor2 node = actorPool[slotOf(id)];
        setState(id, state);
        for (int i = 0; i < node.childCount; i++) {
            setStateRecursive(node.children[i], state);
        }
    }

    private static void invalidateSize(int id) {
        Actor2 node = actorPool[slotOf(id)];
        // -2 marks the size as needing measurement, and all descendants are set to state 4 as
        // well.
        node.measuredWidth = -2;
        node.measuredHeight = -2;
        setStateRecursive(id, 4);
    }

    private static void setEnabled(int id, boolean enabled) {
        if (!enabled) {
            setStateRecursive(id, 5);
            return;
        }
        // Enabling only clears the disabled state 5, so any other state set meanwhile is kept.
        if (getState(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static Actor2 allocateNode(int type, int parentId) {
        // Pops a free slot. There is no check for an empty stack, so more nodes than free slots
        // throw.
        int slot = freeSlots[freeSlotCount - 1];
        freeSlotCount--;
        Actor2 node;
        (node = actorPool[slot]).free = false;
        // Ids keep increasing and are never reused, even when slots are; slotOf maps an id back to
        // its slot.
        node.id = nextNodeId++;
        node.parent = parentId;
        node.typeIds = null;
        node.typeCount = 0;
        node.payload = null;
        node.payloadSize = 0;
        // typeIds was just set to null, so this always allocates a new array before the first type
        // is stored.
        if (node.typeIds == null || node.typeCount >= node.typeIds.length) {
            node.typeIds = growArray(node.typeIds);
        }
        node.typeIds[node.typeCount] = type;
        node.typeCount++;
        node.kind = 0;
        node.content = null;
        node.zOrder = 0;
        node.height = 0;
        node.width = 0;
        node.y = 0;
        node.x = 0;
        node.measuredWidth = 0;
        node.text = null;
        node.flags = 831;
        node.eventMask = 12520575;
        node.measuredHeight = -1;
        node.data = null;
        node.styleId = 0;
        node.children = null;
        node.childCount = 0;
        node.props = new int[24];
        nodeCount++;
        node.linkedNode = -1;
        setState(node.id, 0);
        if (parentId != -1) {
            Actor2 parentNode = actorPool[slotOf(parentId)];
            Actor2 child = actorPool[slotOf(node.id)];
            child.parent = parentNode.id;
            if (parentNode.children == null || parentNode.childCount >= parentNode.children.length) {
                parentNode.children = growArray(parentNode.children);
            }
            parentNode.children[parentNode.childCount] = child.id;
            parentNode.childCount++;
        }
        // Posted last, so listeners see the node fully set up and already linked into its parent.
        postNodeEvent(node.id, 1024);
        return node;
    }
}
