import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.control.VolumeControl;

// Game canvas that keeps a pool of scene nodes, updates them and paints them.
public final class GameScreen extends GameCanvas implements Runnable
{
    private static int[] frameTicks;

    private static int bestScore2;

    private static int frameCount;

    private static int alpha;

    private static byte[] chunkTypeHeader = "IHDR".getBytes();

    private static byte[] chunkTypePalette = "PLTE".getBytes();

    private static byte[] iendTag = "IEND".getBytes();

    private static byte[] idatTag = "IDAT".getBytes();

    private static short[][] palettes;

    private static byte[] readBuffer = new byte[4096];

    private static byte[] pixelBuffer = new byte[39206];

    private static int bytesRead;

    private static int bufferLength;

    private static int bitBuffer;

    private static byte[] imageData = new byte[39206];

    private static int bitCount;

    private static int initialState = 0;

    private static int defaultState = 1;

    private static int currentLevel4;

    private static VolumeControl volumeControl;

    // Large bold proportional font.
    private static Font font = Font.getFont(64, 1, 16);

    private static int focusIndex2 = -1;

    private static int hoverIndex = -1;

    private static Graphics graphics = null;

    // Current clip rectangle.
    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int fillColor;

    private static int elapsedMs;

    private static int rowHeight;

    private static int frameDelta;

    private static boolean gameOver;

    private static byte[] options;

    private static byte[] alphaBytes;

    private static short[] shortTable;

    private static boolean vibrateEnabled;

    private static boolean dirty2;

    private static boolean gameOverFlag;

    private static boolean initDone = false;

    private static boolean soundOn;

    private static boolean focusLost;

    private static boolean fullscreen = false;

    private static boolean dirty3;

    private static boolean isLoaded;

    private static boolean isActive;

    private static boolean active;

    private static boolean bgmPlaying;

    private static boolean introDone;

    private static int[] buttonIds = new int[5];

    private static int inputMode;

    private static Actor2[] actorPool;

    private static int actorCount;

    private static int[] actorTypes;

    private static int cellWidth;

    private static int[] coinValues;

    private static int boardX;

    private static int alphaLevel;

    private static int anchorZ;

    private static int comboCount2;

    private static int animFrame;

    private static int ammo2;

    private static int boostTimer;

    private static int fuel;

    private static int activeActor;

    private static int elapsedTicks;

    private static int eventCount;

    private static int currentNode;

    private static int cameraLeft;

    private static int cameraTop;

    private static int cameraBottom;

    private static int cameraRight;

    private static int[] hitRegions;

    private static int[] eventQueue2;

    private static short[] frameTable;

    /**
     * Finds the child of a node that lies nearest to a reference point.
     * @param nodeId node whose children are searched
     * @param targetX reference x coordinate
     * @param targetY reference y coordinate
     * @param flags offset bits: 1 and 8 add half and full width, 2 and 32 add half and full height
     * @return id of the nearest child or -1 if none
     */
    private static int findNearestNode(int nodeId, int targetX, int targetY, int flags)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        int sw = node.data[0] >> 8;
        int sh = node.data[1] >> 8;
        // The distance is computed in long so squared offsets up to about 2^31 per axis cannot
        // overflow. A child at exactly Long.MAX... cannot occur; any int distance beats this
        // start.
        long minDist2 = 2147483647L;
        int nearest = -1;

        for (int i = 0; i < node.childCount; i++)
        {
            Actor2 node2 = actorPool[findSpriteSlot(node.childIds[i])];
            // With a non-null data buffer, the fallback is the parent's data entry in whole units
            // (fixed point >> 8). getAnchorX/Y return that fallback here.
            int adjX = node2.posX + getAnchorX(node2.spriteId, sw);
            int adjY = node2.posY + getAnchorY(node2.spriteId, sh);

            // apply offsets based on the flag bits
            if ((flags & 1) != 0) adjX += node2.width >> 1;
            if ((flags & 8) != 0) adjX += node2.width;
            if ((flags & 2) != 0) adjY += node2.height >> 1;
            if ((flags & 32) != 0) adjY += node2.height;

            long dx = adjX - targetX;
            long dy = adjY - targetY;
            long dist = dx * dx + dy * dy;
            // A strict less-than keeps the earliest child on ties, so child order decides between
            // equally near children.
            if (dist >= minDist2) continue;

            minDist2 = dist;
            nearest = node2.spriteId;
        }
        return nearest;
    }

    /**
     * Sets the mode of a node and flags the transition via applyActorFlags.
     * Nodes in mode 4 keep their mode.
     */
    private static void setNodeMode(int nodeId, int mode)
    {
        if (nodeId == -1) return;
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        // Mode 4 is final: once there, no later call changes the mode or raises transition flags.
        if (node.mode == 4) return;
        if (node.mode == mode) return;

        int oldMode = node.mode;

        // The flag calls run before node.mode is updated, so the old mode is still readable in the
        // branches below.
        if (mode == 4) applyActorFlags(nodeId, 2048);
        if (mode == 5) applyActorFlags(nodeId, 524288);
        else if (node.mode == 5) applyActorFlags(nodeId, 262144);

        // Transitions into or out of mode 3 raise no enter/leave flags, and neither does mode 2 to
        // 1.
        if (mode == 3 || node.mode == 3)
        {
        }
        else if (node.mode == 2)
        {
            if (mode == 1) { }
            else if (mode == 0) applyActorFlags(nodeId, 32);
        }
        else if (node.mode == 0)
        {
            if (mode == 1) applyActorFlags(nodeId, 4);
            else if (mode == 2) applyActorFlags(nodeId, 16);
        }
        else if (node.mode == 1)
        {
            if (mode == 0) applyActorFlags(nodeId, 8);
            else if (mode == 2) applyActorFlags(nodeId, 16);
        }

        // Children are reordered before the new mode is stored.
        if (mode == 2) reorderSpriteChildren(node.spriteId);
        node.mode = mode;

        // store the old and new mode before flagging the change
        if (hasNode(nodeId))
        {
            actorTypes[0] = oldMode;
            actorTypes[1] = mode;
            applyActorFlags(nodeId, 1048576);
        }
    }

    private static int getNodeMode(int nodeId)
    {
        // Id -1 is accepted as "no node" here and in the getters below; other ids must resolve to
        // a slot or indexing fails.
        return nodeId == -1 ? -1 : actorPool[findSpriteSlot(nodeId)].mode;
    }

    private static int getParentNode(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findSpriteSlot(nodeId)].parentId;
    }

    private static int getNodeX(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findSpriteSlot(nodeId)].posX;
    }

    private static int getNodeWidth(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findSpriteSlot(nodeId)].width;
    }

    private static int getNodeHeight(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findSpriteSlot(nodeId)].height;
    }

    /**
     * Returns the node's own id when it is of type 1, the axis is 2 and the two
     * values favour its orientation; Integer.MIN_VALUE otherwise.
     * @param nodeId node to test, -1 yields -1
     * @param axis axis selector
     * @param values two values compared by magnitude
     */
    private static int pickNode(int nodeId, int axis, int[] values)
    {
        if (nodeId == -1) return -1;

        int[] values2 = values;
        int axis2 = axis;
        int nodeId2 = nodeId;
        int value = Integer.MIN_VALUE;

        Actor2 node = actorPool[findSpriteSlot(nodeId2)];

        switch (node.type)
        {
            case 2:
                break;

            case 3:
                break;

            case 1:
                // Entry 4 of the node's values picks the orientation. getNodeDataByte does not
                // grow the array, so a type-1 node must already hold at least five values.
                int dir = getNodeDataByte(nodeId2, 4) != 0 ? 1 : 0;

                if (axis2 == 2)
                {
                    // Magnitudes only, so the sign of either value never changes the outcome. The
                    // orientation decides whether the second value must exceed the first or the
                    // other way round; equal magnitudes never select the node.
                    int x = (values2[0]<0 ? -values2[0]:values2[0] );
                    int y = (values2[1]<0 ? -values2[1]:values2[1] );

                    if(dir != 0)
                    {
                        if(x < y){
                            value = nodeId2;
                        }
                    }
                    else if(x > y)
                    {
                        value = nodeId2;
                    }
                }
                break;
        }

        // Both branches return value, so the result is the node id or Integer.MIN_VALUE as
        // computed above.
        return value == Integer.MIN_VALUE ? Integer.MIN_VALUE : value;
    }

    private static int getAnchorX(int nodeId, int fallback)
    {
        // Passes axis 0 and null values, so pickNode never reaches the axis-2 test and this always
        // returns the fallback. Axis 2 would dereference the values array.
        int v = pickNode(nodeId, 0, null);
        return v != Integer.MIN_VALUE ? v : fallback;
    }

    private static int getAnchorY(int nodeId, int fallback)
    {
        int v = pickNode(nodeId, 1, null);
        return v != Integer.MIN_VALUE ? v : fallback;
    }

    /**
     * Returns the interpolated X coordinate for the sprite (during animation).
     * @param nodeId sprite handle
     * @return interpolated X
     */
    private static int getInterpolatedX(int nodeId)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        if (node.data == null) return 0;

        // alphaLevel is taken as a step out of 16 and scaled to 0..256. Values above 16 push the
        // weight past 256 and give the previous entry a negative share.
        long weight = ((long)alphaLevel << 8) / 16L;
        // Blends the current fixed-point entry (data[0]) with the previous one (data[2]) by
        // alphaLevel/16 and drops 16 bits: 8 for the weight and 8 for the fixed point. Example:
        // alphaLevel 8 gives weight 128, so data[0]=2560 and data[2]=512 yield (327680+65536)>>16
        // = 6.
        return (int)(node.data[0] * weight + node.data[2] * (256L - weight) >> 16);
    }

    /**
     * Returns the interpolated Y coordinate for the sprite (during animation).
     * @param nodeId sprite handle
     * @return interpolated Y
     */
    private static int getInterpolatedY(int nodeId)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        if (node.data == null) return 0;

        long weight = ((long)alphaLevel << 8) / 16L;
        // Same blend as getInterpolatedX on the y entries data[1] and data[3].
        return (int)(node.data[1] * weight + node.data[3] * (256L - weight) >> 16);
    }

    /**
     * Returns the absolute X of the specified sprite by summing its own and all
     * ancestors' positions plus their anchor offsets.
     * @param nodeId sprite handle whose absolute position is needed
     * @return absolute x in pixels
     */
    private static int getAbsoluteX(int nodeId)
    {
        return accumulateX(nodeId, 0);
    }

    private static int accumulateX(int nodeId, int total)
    {
        // Walks from the node up to the root, so the cost grows with tree depth on every call.
        // paintNode and findNodeAt call this per node.
        while (nodeId != -1)
        {
            Actor2 node = actorPool[findSpriteSlot(nodeId)];
            // The root (parentId -1) adds only its own position. Every other node adds its
            // position plus the anchor taken from the parent's interpolated position.
            int extra = node.parentId == -1 ? 0 : getAnchorX(node.spriteId, getInterpolatedX(node.parentId));
            total += node.posX + extra;
            nodeId = node.parentId;
        }
        return total;
    }

    private static int getAbsoluteY(int nodeId)
    {
        return accumulateY(nodeId, 0);
    }

    private static int accumulateY(int nodeId, int total)
    {
        while (nodeId != -1)
        {
            Actor2 node = actorPool[findSpriteSlot(nodeId)];
            int extra = node.parentId == -1 ? 0 : getAnchorY(node.spriteId, getInterpolatedY(node.parentId));
            total += node.posY + extra;
            nodeId = node.parentId;
        }
        return total;
    }

    /**
     * Converts a global coordinate into the node's local space by walking up the
     * tree and subtracting each node's position and data offset.
     * @param nodeId sprite handle used as anchor for the transformation
     * @param x4Bit global x coordinate to convert
     * @return translated x coordinate
     */
    private static int unclipX(int nodeId, int x4Bit)
    {
        // Mirrors accumulateX in reverse, except that it subtracts the raw data[0] >> 8 rather
        // than the interpolated anchor. The two match only when the interpolation has settled.
        Actor2 node;
        do
        {
            node = actorPool[findSpriteSlot(nodeId)];
            // Nodes without a data buffer contribute only their position.
            if (node.data != null)
                x4Bit -= (node.data[0] >> 8);

            x4Bit -= node.posX;
            if (node.parentId == -1)
                break;

            nodeId = node.parentId;
        }
        while (true);
        return x4Bit;
    }

    /**
     * Vertical counterpart of {@link #unclipX(int,int)}.
     * @param nodeId sprite handle used as anchor
     * @param y4Bit global y coordinate to convert
     * @return translated y coordinate
     */
    private static int unclipY(int nodeId, int y4Bit)
    {
        Actor2 node;
        do
        {
            node = actorPool[findSpriteSlot(nodeId)];
            if (node.data != null)
                y4Bit -= (node.data[1] >> 8);
            y4Bit -= node.posY;
            if (node.parentId == -1)
                break;
            nodeId = node.parentId;
        }
        while (true);
        return y4Bit;
    }

    /**
     * Clears and releases all dynamic resources referenced by a sprite slot.
     * @param node slot to reset
     */
    private static void resetNode(Actor2 node)
    {
        if (node.childIds != null)
            node.childIds = null;
        if (node.attrs != null)
        {
            node.attrs = null;
            node.attrCount = 0;
        }
        if (node.values != null)
        {
            node.values = null;
            node.valueCount = 0;
        }
        if (node.auxData != null)
            node.auxData = null;
        if (node.data != null)
            node.data = null;
        if (node.name != null)
            node.name = null;
        // Marking the slot released is what evictOneNode and updateNode test. The id-to-slot
        // mapping itself is left unchanged here.
        node.released = true;
    }

    /**
     * Assigns the current node and, in input mode 1, passes it to the hover
     * handling unless the active actor has flag 0x80 set.
     * @param nodeId node to mark as current
     */
    private static void setCurrentNode(int nodeId)
    {
        currentNode = nodeId;
        // Only input mode 1 forwards to setHoverSprite. initScene switches to mode 1 for the call,
        // but id -1 is never forwarded.
        if (inputMode == 1 && currentNode != -1
                && (activeActor == -1 || (actorPool[findSpriteSlot(activeActor)].flags & 0x00000080) == 0))
            setHoverSprite(currentNode);
    }

    /**
     * Wipes all sprites, restores the node pool to its initial state and creates a
     * new root sprite (id 0).
     */
    private static void initScene()
    {
        for (int i = 0; i < 250; i++)
            resetNode(actorPool[i]);
        boardX = 0;
        // Refills the free list so coinValues[0] is 249 and coinValues[249] is 0, leaving boardX
        // at 250 as the count of free entries.
        for (int i = 249; i >= 0; i--)
        {
            coinValues[boardX] = i;
            boardX++;
        }
        actorCount = 0;
        cellWidth = 0;
        alphaLevel = 0;
        // The root must be created after the pool reset so it takes the first free entry. It is
        // then forced to id 0, which paintAll and evictOneNode rely on.
        Actor2 root = createSpriteNode(0, -1);
        root.spriteId = 0;
        root.posY = 0;
        root.posX = 0;
        root.width = 240;
        // The root covers a 240 by 237 area, which bounds the first clip in paintNode.
        root.height = 237;
        setSpriteFlag(0, 1024, true);
        setNodeName(0, "ROOT");
        inputMode = 1;
        setCurrentNode(-1);
        inputMode = 0;
        setMode2(1);
        anchorZ = 1;
        comboCount2 = -1;
        fuel = 0;
        boostTimer = 0;
        animFrame = -1;
        ammo2 = -1;
        activeActor = -1;
        setHoverSprite(0);
        eventCount = 0;
        currentNode = -1;
        int index = 0;
        elapsedTicks = 0;
    }

    /**
     * Associates a descriptive string with the sprite slot.
     * @param nodeId sprite to tag
     * @param name textual name
     */
    private static void setNodeName(int nodeId, String name)
    {
        // Copies the string into a new instance instead of keeping the caller's reference.
        actorPool[findSpriteSlot(nodeId)].name = new StringBuffer().append(name).toString();
    }

    /**
     * @return the stored string for a sprite, or null when unnamed.
     */
    private static String getNodeName(int nodeId)
    {
        return actorPool[findSpriteSlot(nodeId)].name;
    }

    /**
     * Sets an entry in the sprite's values array, growing it with zeros if needed.
     * @param nodeId sprite handle
     * @param index entry index (0..n)
     * @param value value to store
     */
    private static void setNodeDataByte(int nodeId, int index, int value)
    {
        if (actorPool[findSpriteSlot(nodeId)].valueCount <= index)
        {
            // Appends zeros until valueCount exceeds index, so all gaps read as 0. The loop bound
            // over i is a repetition count; the while-like check on valueCount is what stops
            // growth.
            for (int i = 0; i <= index; i++)
            {
                if (actorPool[findSpriteSlot(nodeId)].values == null
                        || actorPool[findSpriteSlot(nodeId)].valueCount >= actorPool[findSpriteSlot(nodeId)].values.length)
                    actorPool[findSpriteSlot(nodeId)].values = growArray(actorPool[findSpriteSlot(nodeId)].values);
                // growArray must return an array with room for at least one more entry, or this
                // store overflows.
                actorPool[findSpriteSlot(nodeId)].values[actorPool[findSpriteSlot(nodeId)].valueCount] = 0;
                actorPool[findSpriteSlot(nodeId)].valueCount++;
            }
        }
        actorPool[findSpriteSlot(nodeId)].values[index] = value;
    }

    /**
     * Convenience accessor for sprite value entries.
     */
    private static int getNodeDataByte(int nodeId, int index)
    {
        // No bounds growth: reading an index at or past the array length throws.
        return actorPool[findSpriteSlot(nodeId)].values[index];
    }

    /**
     * Ensures the sprite attribute array is large enough and stores the value.
     * @param nodeId sprite slot owner
     * @param index entry index to modify (0..n)
     * @param value value assigned to the entry
     */
    private static void setNodeFlagByte(int nodeId, int index, int value)
    {
        if (actorPool[findSpriteSlot(nodeId)].attrCount <= index)
        {
            for (int i = 0; i <= index; i++)
            {
                if (actorPool[findSpriteSlot(nodeId)].attrs == null
                        || actorPool[findSpriteSlot(nodeId)].attrCount >= actorPool[findSpriteSlot(nodeId)].attrs.length)
                    actorPool[findSpriteSlot(nodeId)].attrs = growArray(actorPool[findSpriteSlot(nodeId)].attrs);
                actorPool[findSpriteSlot(nodeId)].attrs[actorPool[findSpriteSlot(nodeId)].attrCount] = 0;
                actorPool[findSpriteSlot(nodeId)].attrCount++;
            }
        }
        actorPool[findSpriteSlot(nodeId)].attrs[index] = value;
    }

    /**
     * Convenience accessor for sprite attribute entries.
     */
    private static int getNodeFlagByte(int nodeId, int index)
    {
        return actorPool[findSpriteSlot(nodeId)].attrs[index];
    }

    /**
     * Recursively renders a node with flag 1 set and its children, clipping the
     * children to the node's bounds. {@link #paintAll()} starts it at the root.
     * @param node sprite descriptor to draw
     */
    private static void paintNode(Actor2 node)
    {
        // Without flag 1, the node and its whole subtree are skipped for both drawing and
        // clipping.
        if ((node.flags & 0x00000001) == 0)
            return;

        // Save the current clip so it can be restored after the children are drawn.
        int oldX = clipX, oldY = clipY, oldW = clipWidth, oldH = clipHeight;

        int x = accumulateX(node.spriteId, 0);
        int y = accumulateY(node.spriteId, 0);

        if ((node.flags & 0x00000040) != 0)
        {
            // Pass 0 draws before the children and pass 1 after them, so a node can frame its
            // children. Type 0 nodes go through drawItem with their attrs; other types go through
            // moveSpriteWithParent.
            if (node.type != 0)
                moveSpriteWithParent(node.spriteId, 0, x, y, node.width, node.height);
            else
                drawItem(node.spriteId, node.attrs, 0, x, y, node.width, node.height);
        }

        // The node's bounds, widened by one pixel, are intersected with the current clip.
        int rx = x;
        int ry = y;
        // The extra pixel lets a one-pixel outline on the right or bottom edge survive the clip.
        int rw = node.width + 1;
        int rh = node.height + 1;

        int clipLeft = clipX;
        int clipTop = clipY;
        int clipRight = clipLeft + clipWidth;
        int clipBottom = clipTop + clipHeight;

        int left = rx;
        int top = ry;
        int right = rx + rw;
        int bottom = ry + rh;
        if (left < clipLeft) left = clipLeft;
        if (right > clipRight) right = clipRight;
        if (top < clipTop) top = clipTop;
        if (bottom > clipBottom) bottom = clipBottom;
        // Disjoint rectangles give a negative width or height here, and children are still
        // visited.
        setClipRect(left, top, right - left, bottom - top);

        // Children are painted from last to first, so child 0 ends up on top. findNodeAt tests
        // child 0 first, which matches that order.
        for (int i = node.childCount - 1; i >= 0; i--)
            paintNode(actorPool[getChildSpriteId(node, i)]);
        // The parent's clip must be restored before the second draw pass and before siblings are
        // painted.
        setClipRect(oldX, oldY, oldW, oldH);
        if ((node.flags & 0x00000040) != 0)
        {
            if (node.type != 0)
                moveSpriteWithParent(node.spriteId, 1, x, y, node.width, node.height);
            else
                drawItem(node.spriteId, node.attrs, 1, x, y, node.width, node.height);
        }
    }

    /**
     * Detaches the first timed sprite that has aged out.
     */
    private static void evictOneNode()
    {
        // Scans slots round-robin starting from the root's id. It detaches at most one expired
        // node per call; timer -1 means never and -2 means at once.
        int nodeId = actorPool[0].spriteId;
        for (int i = 0; i < 250; i++){
            if (!actorPool[i].released){
                Actor2 node = actorPool[findSpriteSlot(nodeId)];
                if (node.timer != -1 && ((elapsedMs - node.timer) >= node.delay || node.timer == -2)){
                    detachSprite(node.spriteId, false);
                    return;
                }
            }
            nodeId = actorPool[(i + 1) % 250].spriteId;
        }
    }

    /**
     * Updates a sprite subtree: detaches an expired sprite, tracks the movement
     * state, runs type-specific updates and recurses across children.
     * @param node root of the subtree to update
     */
    private static void updateNode(Actor2 node)
    {
        // Runs before and after each subtree, so up to two nodes may be detached per visited node.
        // The released check that follows guards against the node being detached by this call.
        evictOneNode();
        if (node.released) return;

        Actor2 node0 = node;

        if (node.data != null)
        {
            // A move of 128 or more in the fixed-point delta (half a unit), or mode 3, counts as
            // moving.
            boolean horMove  = ((getDeltaX(node0.spriteId) < 0 ? -getDeltaX(node0.spriteId) : getDeltaX(node0.spriteId)) >= 128) || getNodeMode(node0.spriteId) == 3;
            boolean vertMove = ((getDeltaY(node0.spriteId) < 0 ? -getDeltaY(node0.spriteId) : getDeltaY(node0.spriteId)) >= 128) || getNodeMode(node0.spriteId) == 3;

            boolean moveOnly = horMove || vertMove;
            boolean hadMove  = (node0.stateFlags & 0x00000001) != 0;

            // Flag 8388608 is raised once on the frame a node stops moving, and bit 0 of
            // stateFlags remembers the previous frame.
            if (!moveOnly && hadMove) applyActorFlags(node0.spriteId, 8388608);

            node0.stateFlags &= -2;
            if (moveOnly) node0.stateFlags |= 0x00000001;
        }

        switch (actorPool[findSpriteSlot(node.spriteId)].type)
        {
            case 1:
                clampSpriteValue(node.spriteId);
                break;
            case 3:
                int icon = getNodeDataByte(node.spriteId, 0);
                // A value of -1 leaves visibility alone. Other values index options directly, so
                // they must lie within it.
                if (icon != -1)
                    setSpriteVisible(node.spriteId, options[icon] != 0);
                break;
        }
        for (int i = 0; i < node.childCount; i++)
            updateNode(actorPool[getChildSpriteId(node, i)]);
        evictOneNode();
    }

    /**
     * Determines the bounding box of all children of a node.
     * @param nodeId container sprite
     */
    private static void computeNodeBounds(int nodeId)
    {
        // With no children, the bounds stay at MAX/MIN. Callers must check childCount or handle
        // that case.
        cameraLeft = Integer.MAX_VALUE;
        cameraTop = Integer.MAX_VALUE;
        cameraBottom = Integer.MIN_VALUE;
        cameraRight = Integer.MIN_VALUE;
        Actor2 container = actorPool[findSpriteSlot(nodeId)];
        for (int i = 0; i < container.childCount; i++)
        {
            Actor2 child = actorPool[findSpriteSlot(container.childIds[i])];
            if (cameraLeft > child.posX)
                cameraLeft = child.posX;
            if (cameraTop > child.posY)
                cameraTop = child.posY;
            // cameraBottom collects the right edge (x + width) and cameraRight the bottom edge, so
            // read them by what they hold, not by name.
            if (cameraBottom < child.posX + child.width)
                cameraBottom = child.posX + child.width;
            if (cameraRight < child.posY + child.height)
                cameraRight = child.posY + child.height;
        }
    }

    /**
     * Paints the entire sprite tree starting from node 0.
     */
    private static void paintAll()
    {
        paintNode(actorPool[0]);
    }

    /**
     * Creates a regular sprite node and applies its geometry.
     * @param parentId parent container
     * @param slot passed on to createSpriteNode
     * @param x initial x position
     * @param y initial y position
     * @param width bounding width
     * @param height bounding height
     * @param visible true to set flag 0x40, which makes paintNode draw the node itself
     * @return new sprite id
     */
    private static int createNode(int parentId, int slot, int x, int y, int width, int height, boolean visible)
    {
        Actor2 node = createSpriteNode(parentId, slot);
        node.posX = x;
        node.posY = y;
        node.width = width;
        node.height = height;
        if (visible) node.flags |= 0x00000040;
        return node.spriteId;
    }

    /**
     * Sets mode 1 on a node and on every ancestor that is in mode 0.
     */
    private static void showNode(int nodeId)
    {
        setNodeMode(nodeId, 1);
        int parent = actorPool[findSpriteSlot(nodeId)].parentId;
        while (parent != -1)
        {
            if (getNodeMode(parent) == 0) setNodeMode(parent, 1);
            parent = actorPool[findSpriteSlot(parent)].parentId;
        }
    }

    /**
     * Sets mode 0 on a node and on every ancestor that is in mode 1.
     */
    private static void hideNode(int nodeId)
    {
        setNodeMode(nodeId, 0);
        int parent = actorPool[findSpriteSlot(nodeId)].parentId;
        while (parent != -1)
        {
            if (getNodeMode(parent) == 1) setNodeMode(parent, 0);
            parent = actorPool[findSpriteSlot(parent)].parentId;
        }
    }

    /**
     * Creates a named node with flag 0x40 and adds flag 128 to it.
     * @return id of the new node
     */
    private static int createNamedNode(int parentId, int slot, String name, int x, int y, int width, int height)
    {
        int nodeId = createNode(parentId, slot, x, y, width, height, true);
        setNodeName(nodeId, name);
        addSpriteFlag(nodeId, 128);
        return nodeId;
    }

    /**
     * Returns true if the node is in mode 4 or 5.
     */
    private static boolean isContainerNode(int nodeId)
    {
        int mode = getNodeMode(nodeId);
        return mode == 5 || mode == 4;
    }

    /**
     * Performs a hit test down the tree and returns the deepest node containing
     * the absolute (x,y) coordinates, or -1 when no node intersects the point.
     */
    private static int findNodeAt(Actor2 node, int x, int y)
    {
        int x2 = accumulateX(node.spriteId, 0);
        int y2 = accumulateY(node.spriteId, 0);
        // Nodes in mode 4 or 5 block the hit test for themselves and their whole subtree. The
        // right and bottom edges are exclusive.
        if (x < x2 || y < y2 || x >= x2 + node.width || y >= y2 + node.height || isContainerNode(node.spriteId))
            return -1;
        for (int i = 0; i < node.childCount; i++)
        {
            int found = findNodeAt(actorPool[getChildSpriteId(node, i)], x, y);
            if (found != -1) return found;
        }
        return node.spriteId;
    }

    /**
     * Stores four values in entries 8 to 11 of the sprite's data buffer.
     * @param nodeId sprite handle
     * @param x stored in entry 9
     * @param y stored in entry 11
     * @param anchorX stored in entry 8
     * @param anchorY stored in entry 10
     */
    private static void setNodeUvRect(int nodeId, int x, int y, int anchorX, int anchorY)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        // Called before writing entries 8 to 11, so the data buffer must be created with at least
        // 12 entries.
        ensureSpriteBuffers(node);
        node.data[8] = anchorX;
        node.data[10] = anchorY;
        node.data[9] = x;
        node.data[11] = y;
    }

    /**
     * Returns true if the sprite id maps to a slot.
     */
    private static boolean hasNode(int nodeId)
    {
        return findSpriteSlot(nodeId) != -1;
    }

    /**
     * Stores the minimum clamp values. Depending on the sprite flags the value is
     * converted into the node's local space or copied from the maximum.
     */
    private static void setNodeClampMin(int nodeId, int x, int y)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        // -1 means "leave this axis unchanged". A coordinate of exactly -1 therefore cannot be
        // set.
        if (x != -1)
        {
            // With flag 0x10, the value is converted to local space and stored in fixed point (<<
            // 8). Otherwise the minimum collapses onto the current maximum, and the given x is
            // ignored.
            if ((node.flags & 0x00000010) != 0)
                node.data[4] = unclipX(nodeId, x) << 8;
            else
                node.data[4] = node.data[6];
        }
        if (y != -1)
            if ((node.flags & 0x00000020) != 0)
                node.data[5] = unclipY(nodeId, y) << 8;
            else
                node.data[5] = node.data[7];
    }

    /**
     * Stores the maximum clamp values using the same rules as
     * {@link #setNodeClampMin(int, int, int)}.
     */
    private static void setNodeClampMax(int nodeId, int x, int y)
    {
        Actor2 node = actorPool[findSpriteSlot(nodeId)];
        if (x != -1)
        {
            // Without the flag, the maximum copies the minimum, so calling both setters without
            // flags leaves whichever was set first.
            if ((node.flags & 0x00000010) != 0)
                node.data[6] = unclipX(nodeId, x) << 8;
            else
                node.data[6] = node.data[4];
        }
        if (y != -1)
            if ((node.flags & 0x00000020) != 0)
                node.data[7] = unclipY(nodeId, y) << 8;
            else
                node.data[7] = node.data[5];
    }
}
