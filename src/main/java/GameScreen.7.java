import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] palette;
    private static int bitBuffer;
    private static int bitCount;
    private static int bytePosition;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] imageData = new byte[39206];
    private static int imageDataLength;
    private static byte[] pixelBuffer = new byte[39206];
    private static int pixelDataLength;
    private static int phase = 0;
    private static int tickCount2 = 0;
    private static int animFrame4 = 0;
    private static int animSpeed2 = 1;
    private static Font font = Font.getFont(64, 1, Font.SIZE_LARGE);
    private static int focusIndex2 = -1;
    private static int hoverIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int worldX;
    private static int worldY;
    private static int elapsedMs;
    private static byte[] resourceData;
    private static int pointerX;
    private static int pointerY;
    private static boolean[] buttonHeld = new boolean[20];
    private static Graphics backBuffer;
    private static boolean bgmPlaying;
    private static boolean introDone;
    private static boolean paused;
    private static int[] slotValues = new int[5];
    private static int inputMode;
    private static Actor2[] actorPool;
    private static int tickAccumulator;
    private static int dragMode;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int touchedSprite;
    private static int dragSpriteX;
    private static int dragSpriteY;
    private static int velocityX;
    private static int velocityY;
    private static int focusedSprite;
    private static int initialFocus;
    private static int[] registerTable;
    private static int[] flagTable;
    private static short[] sineTable;

    /**
     * Hit-tests the pointer against the node tree rooted at pool slot 0, so every tree walk in
     * this class starts from actorPool[0].
     */
    private static int findNodeAtPoint(int x, int y) {
        return findNodeAt(actorPool[0], x, y);
    }

    private static int getInputMode() {
        return inputMode;
    }

    /**
     * Runs once per frame. It does the pointer work first, then a fixed number of 16 ms steps,
     * then the layout pass. Layout therefore always sees the positions left by the last step.
     */
    private static void update() {
        if (inputMode == 2) {
            int hitSprite = pickSprite();
            int dx = pointerX - lastPointerX;
            int dy = pointerY - lastPointerY;
            // pointer speed in pixels per second
            int speedX = 0;
            if (elapsedMs > 0) {
                // Scaling by 1 << 10 before the divide and shifting back after makes this a plain
                // truncating division. For example, dx = 4 over elapsedMs = 16 gives 4096000 / 16
                // >> 10 = 250 pixels per second.
                speedX = (dx * 1000 << 10) / elapsedMs >> 10;
            }
            int speedY = 0;
            if (elapsedMs > 0) {
                speedY = (dy * 1000 << 10) / elapsedMs >> 10;
            }
            // 16.16 blend factor for smoothing the velocity
            int blend;
            // The blend is elapsedMs / 50 in 16.16 form, capped at 1.0. A 16 ms frame gives 20971,
            // about 0.32 of the new speed. A frame of 50 ms or longer replaces the old velocity
            // outright.
            if ((blend = (elapsedMs << 16) / 50) > 65536) {
                blend = 65536;
            }
            int keep = 65536 - blend;
            velocityX = (blend * speedX >> 16) + (keep * velocityX >> 16);
            velocityY = (blend * speedY >> 16) + (keep * velocityY >> 16);
            // The touched sprite may have left the pool since the last frame. Clearing it here
            // keeps the release and state calls below from looking up a missing slot.
            if (findSpriteSlot(touchedSprite) == -1) {
                touchedSprite = -1;
            }
            if (hitSprite == -1) {
                if (touchedSprite != -1) {
                    releaseSprite(touchedSprite);
                }
            } else {
                switch (dragMode) {
                    // Drag mode 3 updates the drag and then also does the mode 1 press and release
                    // handling, because it has no break.
                    case 3:
                        updateDrag();
                        // falls through
                    case 1:
                        // The previously touched sprite is released only when the pointer has
                        // moved to another sprite and the old one is not in state 3.
                        if (touchedSprite != hitSprite && touchedSprite != -1 && getSpriteState(touchedSprite) != 3) {
                            releaseSprite(touchedSprite);
                        }
                        if (isSpriteEnabled(hitSprite)) {
                            if (getSpriteState(hitSprite) != 1 && getSpriteState(hitSprite) != 3) {
                                pressSprite(hitSprite);
                            }
                        } else {
                            // A hit on a disabled sprite counts as no hit, so it never becomes
                            // touchedSprite.
                            hitSprite = -1;
                        }
                        break;
                    case 2:
                        if (hitSprite != touchedSprite) {
                            setSpriteState(touchedSprite, 0);
                        }
                        updateDrag();
                        break;
                    default:
                        break;
                }
                // The last pointer position and the touched sprite change only on frames with a
                // hit. A frame with no hit leaves them alone, so the next dx and dy measure from
                // the last hit.
                lastPointerX = pointerX;
                lastPointerY = pointerY;
                touchedSprite = hitSprite;
            }
        }
        // fixed 16 ms simulation steps
        tickAccumulator += elapsedMs;
        // Time that does not fill a whole step stays in tickAccumulator for the next frame. A 40
        // ms frame runs two steps and carries 8 ms forward.
        while (tickAccumulator >= 16) {
            if (inputMode == 2) {
                if (dragMode == 3) {
                    if (dragSpriteX != -1) {
                        dragSpriteTo(dragSpriteX, pointerX, -1);
                    }
                    if (dragSpriteY != -1) {
                        dragSpriteTo(dragSpriteY, -1, pointerY);
                    }
                }
            } else if (inputMode == 1) {
                // When the focused sprite is disabled, focus falls back to sprite 0 before it is
                // updated.
                if (!isSpriteEnabled(focusedSprite)) {
                    focusedSprite = 0;
                }
                updateFocus(focusedSprite);
            }
            stepPhysics(actorPool[0]);
            tickAccumulator -= 16;
        }
        layoutTree(actorPool[0]);
    }

    /**
     * Bit 0x8000 in the key marks an 8.8 fixed-point slot. The flag is stripped and the value is
     * stored shifted left by 8. For example, key 0x8000 | 30 with value 5 stores 1280 in
     * state[30].
     */
    private static void setAttribute(int sprite, int key, int value) {
        if ((key & 0x8000) != 0) {
            key &= ~0x8000;
            value <<= 8;
        }
        // The buffers are ensured before the write because state may not exist yet for this
        // sprite.
        ensureSpriteBuffers(actorPool[findSpriteSlot(sprite)]);
        actorPool[findSpriteSlot(sprite)].state[key] = value;
    }

    private static int getAttribute(int sprite, int key) {
        ensureSpriteBuffers(actorPool[findSpriteSlot(sprite)]);
        if ((key & 0x8000) != 0) {
            // This is the read side of the 0x8000 flag: the stored value is shifted right by 8 to
            // give whole units.
            return actorPool[findSpriteSlot(sprite)].state[key & ~0x8000] >> 8;
        } else {
            return actorPool[findSpriteSlot(sprite)].state[key];
        }
    }

    /**
     * The limits are in whole units, so they are shifted before comparing with the 8.8 coordinate.
     * A limit equal to MIN_VALUE or MAX_VALUE means that side has no limit. The result is the
     * signed 8.8 distance back inside the range, or 0 when y is in range.
     */
    private static int overshootY(Actor2 entry, int y) {
        int over = 0;
        if (entry.state != null) {
            int max = entry.state[11];
            int min = entry.state[10];
            if (y < (max << 8) && max != Integer.MIN_VALUE) {
                over = (max << 8) - y;
            }
            if (y > (min << 8) && min != Integer.MAX_VALUE) {
                over = (min << 8) - y;
            }
        }
        return over;
    }

    private static int overshootX(Actor2 entry, int x) {
        int over = 0;
        if (entry.state != null) {
            int max = entry.state[9];
            int min = entry.state[8];
            if (x < (max << 8) && max != Integer.MIN_VALUE) {
                over = (max << 8) - x;
            }
            if (x > (min << 8) && min != Integer.MAX_VALUE) {
                over = (min << 8) - x;
            }
        }
        return over;
    }

    /**
     * Walks the child list in order and stops after childCount entries, so the modulo only matters
     * on the last step. Returns false when there are no children.
     */
    private static boolean containsLink(int sprite, int target) {
        int child = actorPool[findSpriteSlot(sprite)].childCount > 0 ? actorPool[findSpriteSlot(sprite)].children[0]
                : -1;
        int i = 0;
        while (i < actorPool[findSpriteSlot(sprite)].childCount) {
            if (child == target) {
                return true;
            }
            child = actorPool[findSpriteSlot(sprite)].children[++i % actorPool[findSpriteSlot(sprite)].childCount];
        }
        return false;
    }

    /**
     * The coordinates are clamped to state[9]..state[8] for x and state[11]..state[10] for y, then
     * stored as 8.8. Writing the same value into the previous-position slot makes the implied
     * velocity zero. Any pending target in state[28] and state[29] is cleared. Passing
     * Integer.MIN_VALUE leaves that axis as it is.
     */
    private static void setPosition(int sprite, int x, int y) {
        Actor2 entry = actorPool[findSpriteSlot(sprite)];
        if (x != Integer.MIN_VALUE) {
            if (x < entry.state[9]) {
                x = entry.state[9];
            }
            if (x > entry.state[8]) {
                x = entry.state[8];
            }
            entry.state[0] = x << 8;
            entry.state[2] = entry.state[0];
            entry.state[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < entry.state[11]) {
                y = entry.state[11];
            }
            if (y > entry.state[10]) {
                y = entry.state[10];
            }
            entry.state[1] = y << 8;
            entry.state[3] = entry.state[1];
            entry.state[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Clamps the target the same way setPosition does but only records it. stepPhysics then pulls
     * the node toward it and clears each axis once it is within one whole unit.
     */
    private static void setTarget(int sprite, int x, int y) {
        Actor2 entry = actorPool[findSpriteSlot(sprite)];
        if (x != Integer.MIN_VALUE) {
            if (x < entry.state[9]) {
                x = entry.state[9];
            }
            if (x > entry.state[8]) {
                x = entry.state[8];
            }
            entry.state[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < entry.state[11]) {
                y = entry.state[11];
            }
            if (y > entry.state[10]) {
                y = entry.state[10];
            }
            entry.state[29] = y << 8;
        }
    }

    private static int getProgress(int sprite) {
        Actor2 entry = actorPool[findSpriteSlot(sprite)];
        int t = entry.state[27];
        switch (entry.state[21]) {
            case 1:
                return t;
            case 0:
            case 4:
            default:
                return 0;
            case 2:
            case 3:
                // In modes 2 and 3 the value is divided by the whole-unit part of state[24]. If
                // that part is 0, this throws ArithmeticException.
                return t / (entry.state[24] >> 8);
        }
    }

    private static int sumOffsetX(int sprite, int value) {
        int sum = value;
        int current;
        // Adds the x offsets of the sprite and every ancestor, following parent links until -1.
        for (current = sprite; current != -1; current = actorPool[findSpriteSlot(current)].parent) {
            Actor2 c = actorPool[findSpriteSlot(current)];
            sum += c.x;
        }
        return sum;
    }

    private static int sumOffsetY(int sprite, int value) {
        int sum = value;
        int current;
        for (current = sprite; current != -1; current = actorPool[findSpriteSlot(current)].parent) {
            Actor2 c = actorPool[findSpriteSlot(current)];
            // The parameter is reused as scratch here. The starting value was already copied into
            // sum, and each node then adds its whole-unit state[1] on top of its y offset.
            value = 0;
            if (c.state != null) {
                value = c.state[1] >> 8;
            }
            sum += value + c.y;
        }
        return sum;
    }

    // One 8.8 fixed-point motion step for this node, then for its children.
    private static void stepPhysics(Actor2 actor) {
        // Nodes without state do not move, but their children are still stepped below.
        if (actor.state != null) {
            int newX = actor.state[0];
            int newY = actor.state[1];
            int oldX = actor.state[6];
            int oldY = actor.state[7];
            int accelX = actor.state[4];
            int accelY = actor.state[5];
            int minX = actor.state[9];
            int maxX = actor.state[8];
            int minY = actor.state[11];
            int maxY = actor.state[10];
            int inOldX = actor.state[2];
            int inOldY = actor.state[3];
            int moveX = actor.state[28];
            int moveY = actor.state[29];
            int u = actor.state[12];
            int v = actor.state[13];
            int w = actor.state[14];
            int z = actor.state[15];
            int spring = actor.state[16];
            int friction = actor.state[17];
            int gravity = actor.state[18];
            int springX = actor.state[22];
            int springY = actor.state[23];
            int reg = actor.state[27];
            int originX = actor.state[30];
            originX <<= 8;
            int originY = actor.state[31];
            originY <<= 8;
            int skipX = 0;
            if ((actor.flags & 512) != 0) {
                skipX = 1;
            }
            int skipY = 0;
            if ((actor.flags & 256) != 0) {
                skipY = 1;
            }
            int vx = newX;
            int vy = newY;
            int dx1 = oldX - accelX;
            int dy1 = oldY - accelY;
            int overX = overshootX(actor, newX);
            int overY = overshootY(actor, newY);
            // Overshoot on y is kept only when flag bit 512 is set, and overshoot on x only when
            // bit 256 is set.
            if (skipX == 0) {
                overY = 0;
            }
            if (skipY == 0) {
                overX = 0;
            }
            int dx0 = newX - inOldX;
            int dy0 = newY - inOldY;
            // These products are int multiplications widened afterwards, so they can overflow
            // before they reach the long.
            long a = z * overY;
            long b = v * dy1;
            long c = w * overX;
            long d = u * dx1;
            int mode = actor.state[21];

            int modePull = 0;
            if (0 != mode) {
                modePull = 1;
            }
            int externalDx = 0;
            int externalDy = 0;
            if (modePull != 0) {
                int cornerY = actor.state[26];
                int cornerX = actor.state[25];
                int signX = 0;
                if (dx0 != 0) {
                    signX = dx0 < 0 ? -1 : 1;
                }
                // The deceleration per step is spring on x and friction on y. If either is 0 on a
                // moving axis, the divisions below throw.
                long restX = dx0 - (long) signX * spring;
                int signY = 0;
                if (dy0 != 0) {
                    signY = dy0 < 0 ? -1 : 1;
                }
                long restY = dy0 - (long) signY * friction;
                // distance still travelled while slowing down
                long orbitX = signX * (restX * restX / spring) >> 1;
                long orbitY = signY * (restY * restY / friction) >> 1;
                int centerDx = 0;
                int centerDy = 0;
                // Biases the snap point toward the origin in state[30] and state[31] by state[32]
                // and state[33] whole units.
                if (newX - originX > 0) {
                    centerDx = -actor.state[32];
                    centerDx <<= 8;
                }
                if (newX - originX < 0) {
                    centerDx = actor.state[32];
                    centerDx <<= 8;
                }
                if (newY - originY > 0) {
                    centerDy = -actor.state[33];
                    centerDy <<= 8;
                }
                if (newY - originY < 0) {
                    centerDy = actor.state[33];
                    centerDy <<= 8;
                }
                if (mode == 1) {
                    int lower = (cornerX << 8) - (int) orbitX;
                    int upper = (cornerY << 8) - (int) orbitY;
                    int cellMask = actor.state[24];
                    int first = findNearestNode(actor.lockedFlags, centerDx + lower >> 8, centerDy + upper >> 8,
                            cellMask);
                    int second = findNearestNode(actor.lockedFlags, (centerDx >> 8) + cornerX,
                            (centerDy >> 8) + cornerY, cellMask);
                    // Snapping happens only when the predicted stopping point and the current
                    // corner fall on the same node.
                    if (first != -1 && second != -1 && first == second) {
                        Actor2 target = actorPool[findSpriteSlot(first)];
                        // The register and the 65536 flag update run only when the snapped cell
                        // changes. Staying in the same cell does not fire them again.
                        if (reg != second) {
                            setRegister(0, first);
                            actor.state[27] = first;
                            applyActorFlags(actor.lockedFlags, 65536);
                            reg = second;
                        }
                        if (actor.mode == 0 || actor.mode == 1) {
                            int targetX = target.x + (newX >> 8) + ((cellMask & 1) != 0 ? target.width >> 1 : 0)
                                    + ((cellMask & 8) != 0 ? target.width >> 0 : 0);
                            int targetY = target.y + (newY >> 8) + ((cellMask & 2) != 0 ? target.height >> 1 : 0)
                                    + ((cellMask & 32) != 0 ? target.height >> 0 : 0);
                            externalDx = (cornerX - targetX) << 8;
                            externalDy = (cornerY - targetY) << 8;
                        }
                    }
                }
                if (mode == 2 || mode == 3) {
                    int cellMask = actor.state[24];
                    if (mode == 2) {
                        int candidate = wrapCoord(centerDx + newX + (int) orbitX, cellMask);
                        int alt = wrapCoord(centerDx + newX, cellMask);
                        if ((candidate >> 8) < minX) {
                            candidate = minX << 8;
                        }
                        if ((alt >> 8) < minX) {
                            alt = minX << 8;
                        }
                        if ((candidate >> 8) > maxX) {
                            candidate = maxX << 8;
                        }
                        if ((alt >> 8) > maxX) {
                            alt = maxX << 8;
                        }
                        if (reg != (candidate >> 8)) {
                            // The register receives the 8.8 coordinate divided by the raw cell
                            // size in state[24].
                            setRegister(0, candidate / cellMask);
                            applyActorFlags(actor.lockedFlags, 65536);
                            reg = candidate >> 8;
                        }
                        // The snap pull applies only when the stopping point and the current point
                        // wrap to the same cell.
                        if (candidate == alt && (actor.mode == 0 || actor.mode == 1)) {
                            externalDx = candidate - newX;
                        }
                    }
                    if (mode == 3) {
                        int candidate = wrapCoord(centerDy + newY + (int) orbitY, cellMask);
                        int alt = wrapCoord(centerDy + newY, cellMask);
                        if ((candidate >> 8) < minY) {
                            candidate = minY << 8;
                        }
                        if ((alt >> 8) < minY) {
                            alt = minY << 8;
                        }
                        if ((candidate >> 8) > maxY) {
                            candidate = maxY << 8;
                        }
                        if ((alt >> 8) > maxY) {
                            alt = maxY << 8;
                        }
                        if (reg != (candidate >> 8)) {
                            setRegister(0, candidate / cellMask);
                            applyActorFlags(actor.lockedFlags, 65536);
                            reg = candidate >> 8;
                        }
                        if (candidate == alt && (actor.mode == 0 || actor.mode == 1)) {
                            externalDy = candidate - newY;
                        }
                    }
                }
            }
            int pullX = 0;
            int pullY = 0;
            if (moveX != Integer.MIN_VALUE) {
                pullX = moveX - newX;
                // Once less than one whole unit remains, the target is cleared. The pull still
                // applies on this step.
                if (pullX >> 8 == 0) {
                    actor.state[28] = Integer.MIN_VALUE;
                }
            }
            if (moveY != Integer.MIN_VALUE) {
                pullY = moveY - newY;
                if (pullY >> 8 == 0) {
                    actor.state[29] = Integer.MIN_VALUE;
                }
            }
            // An explicit target overrides the snap pull on that axis.
            if (pullX != 0) {
                externalDx = 0;
            }
            if (pullY != 0) {
                externalDy = 0;
            }
            long externalTermX = springX * externalDx;
            long externalTermY = springY * externalDy;
            long pullTermX = springX * pullX;
            long pullTermY = springY * pullY;
            int accX = (int) (d + c + externalTermX + pullTermX >> 8);
            int accY = (int) (b + a + externalTermY + pullTermY >> 8);
            // The speed cap is 35 times state[19] or state[20], in 8.8 units per step.
            int maxVX = 35 * actor.state[19];
            int maxVY = 35 * actor.state[20];
            int stepX = accX < -maxVX ? -maxVX : accX > maxVX ? maxVX : accX;
            int stepY = accY < -maxVY ? -maxVY : accY > maxVY ? maxVY : accY;
            int ox = dx0 + stepX;
            int oy = dy0 + stepY;
            int k1 = spring;
            int k2 = friction;
            if (overX != 0 || dx1 != 0) {
                k1 = spring * gravity;
            }
            if (overY != 0 || dy1 != 0) {
                k2 = friction * gravity;
            }
            int signOx = 0;
            if (ox != 0) {
                signOx = ox < 0 ? -1 : 1;
            }
            int dampX = k1 * -signOx;
            int signOy = 0;
            if (oy != 0) {
                signOy = oy < 0 ? -1 : 1;
            }
            int dampY = k2 * -signOy;
            // damping never reverses the direction of motion
            if ((dampX < 0 ? -dampX : dampX) > (ox < 0 ? -ox : ox)) {
                dampX = -ox;
            }
            if ((dampY < 0 ? -dampY : dampY) > (oy < 0 ? -oy : oy)) {
                dampY = -oy;
            }
            int restedX = ox + dampX;
            int restedY = oy + dampY;
            long sumY = pullTermY + externalTermY + a + b;
            int weightY = 0;
            if (overY != 0) {
                weightY = z;
            }
            weightY += v;
            if (externalDy != 0) {
                weightY += springY;
            }
            if (pullY != 0) {
                weightY += springY;
            }
            // The weights are at least v or u. If those are 0 and no other weight applies, this
            // divides by zero.
            int avgY = (int) (sumY / weightY);
            if (stepY != 0) {
                int spanY = restedY + (stepY >> 1);
                int spanSignY = 0;
                if (spanY != 0) {
                    spanSignY = spanY < 0 ? -1 : 1;
                }
                int avgSignY = 0;
                if (avgY != 0) {
                    avgSignY = avgY < 0 ? -1 : 1;
                }
                int spanAbsY;
                if (spanSignY == avgSignY
                        && (avgY < 0 ? -avgY : avgY) < (spanY < 0 ? -spanY : spanY)
                        && (spanAbsY = spanY < 0 ? -spanY : spanY) > 0) {
                    // When the weighted average lies inside the planned span, the step and the
                    // rested velocity are scaled down together so the move ends near the average.
                    stepY = (int) (((long) (int) ((long) (avgY < 0 ? -avgY : avgY) * stepY >> 8) << 8) / spanAbsY) >> 1;
                    restedY = (int) (((long) (int) ((long) (avgY < 0 ? -avgY : avgY) * restedY >> 8) << 8) / spanAbsY) >> 1;
                }
            }
            long sumX = pullTermX + externalTermX + c + d;
            int weightX = 0;
            if (overX != 0) {
                weightX = w;
            }
            weightX += u;
            if (externalDx != 0) {
                weightX += springX;
            }
            if (pullX != 0) {
                weightX += springX;
            }
            int avgX = (int) (sumX / weightX);
            if (stepX != 0) {
                int spanX = restedX + (stepX >> 1);
                int spanSignX = 0;
                if (spanX != 0) {
                    spanSignX = spanX < 0 ? -1 : 1;
                }
                int avgSignX = 0;
                if (avgX != 0) {
                    avgSignX = avgX < 0 ? -1 : 1;
                }
                int spanAbsX;
                if (spanSignX == avgSignX
                        && (avgX < 0 ? -avgX : avgX) < (spanX < 0 ? -spanX : spanX)
                        && (spanAbsX = spanX < 0 ? -spanX : spanX) > 0) {
                    stepX = (int) (((long) (int) ((long) (avgX < 0 ? -avgX : avgX) * stepX >> 8) << 8) / spanAbsX) >> 1;
                    restedX = (int) (((long) (int) ((long) (avgX < 0 ? -avgX : avgX) * restedX >> 8) << 8) / spanAbsX) >> 1;
                }
            }
            int finalX = restedX < -maxVX ? -maxVX : restedX > maxVX ? maxVX : restedX;
            int finalY = restedY < -maxVY ? -maxVY : restedY > maxVY ? maxVY : restedY;
            // Half the acceleration is added to the velocity, which is the midpoint rule for a
            // constant-acceleration step.
            int deltaX = finalX + (stepX >> 1);
            int deltaY = finalY + (stepY >> 1);
            actor.state[34] = deltaX;
            actor.state[35] = deltaY;
            newX += deltaX;
            newY += deltaY;
            // The position before this step becomes the previous position, so the next step reads
            // the velocity from the difference.
            inOldX = vx;
            inOldY = vy;
            actor.state[2] = inOldX;
            actor.state[3] = inOldY;
            actor.state[6] = oldX;
            actor.state[7] = oldY;
            actor.state[0] = newX;
            actor.state[1] = newY;
            actor.state[27] = reg;
        }
        // Children step after their parent, each through its own pool slot.
        for (int i = 0; i < actor.childCount; ++i) {
            stepPhysics(actorPool[getChildSpriteId(actor, i)]);
        }
    }

    private static int getDeltaX(int sprite) {
        return actorPool[findSpriteSlot(sprite)].state[34];
    }

    private static int getDeltaY(int sprite) {
        return actorPool[findSpriteSlot(sprite)].state[35];
    }

    /**
     * Leaving mode 2 releases the touched sprite. Entering mode 1 sets focus to initialFocus, or
     * to sprite 0 when initialFocus is -1. Leaving mode 1 clears focus with -1.
     */
    private static void setInputMode(int mode) {
        if (mode != inputMode) {
            int previous = inputMode;
            inputMode = mode;
            if (previous == 2 && touchedSprite != -1 && isSpriteEnabled(touchedSprite)) {
                releaseSprite(touchedSprite);
            }
            if (mode == 1) {
                if (initialFocus != -1) {
                    setFocus(initialFocus);
                } else {
                    setFocus(0);
                }
            }
            if (previous == 1) {
                setFocus(-1);
            }
        }
    }
}
