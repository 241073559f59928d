import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Runs as a full-screen GameCanvas on its own thread; nearly all state is static, so only one live
 * instance is meaningful at a time.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] rgbData;
    private static int dataLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int bufferLength;
    private static int readPos = 0;
    private static int screenState = -1;
    private static int elapsedMs;
    private static int frameTime;
    private static int lastTime;
    private static int frameCount;
    private static byte[] options;
    private static boolean resourcesReady;
    private static int timer;
    private static int messageCount;
    private static String[] strings = new String[417];
    private static Graphics graphics2;
    private static ByteArrayInputStream dataStream;
    private static boolean isLoaded;
    private static DeviceHolder midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static boolean introDone;
    private static boolean soundEnabled;
    private static int[] menuValues = new int[9];
    private static int screenIndex;
    private static int selectedDroid;
    private static int tileCount;
    private static boolean pageReady;
    private static int[] stateStack;
    private static int barValue;
    private static int stageIndex;
    private static int menuIndex;
    private static int menuTop;
    private static int menuCount;
    private static int scrollOffset;
    private static int listStart;
    private static int listEnd;
    private static int popupTimer;
    private static int popupX;
    private static int popupY;
    private static int popupWidth;
    private static short[] pathBuffer = new short[200];
    private static byte[] levelData;
    private static int cursorIndex;
    private static int bossIndex;
    private static int racerStep;
    private static int activeRow;
    private static int bossDamage;
    private static int activeColumn;
    private static int[] opponentGaps;
    private static int[] viewportData;
    private static int[] touchData;
    private static int[] cursorData;
    private static int[] columnValues;
    private static int animCount;
    private static boolean animDone;
    private static int animX;
    private static int animAlpha;
    private static int levelDelay;
    private static boolean inputLocked;
    private static int touchX;
    private static int touchY;
    private static int cameraBounds;
    private static int marker;
    private static int lapTime;
    private static int lapFrames;
    private static int mixDelay;
    private static int mixRate;
    private static int phase;
    private static int mixStep;
    private static int mixGain;
    private static int mixMark;
    private static int decayTicks;
    private static boolean finishReached;
    private static int scrollStep;
    private static int cursorX;
    private static int cursorY;
    private static int offsetX;
    private static int offsetY;
    private static int anchorX5;
    private static int anchorY5;
    private static int brightness;
    private static int[] mapCells;
    private static int[] checkpointDeltas;
    private static int[] dirDelta;
    private static int[] mapShadow;
    private static int[] cellCosts;
    private static int[] curveBounds;
    private static int cellCount;
    private static int mapOffset;
    private static int mapDepth;
    private static boolean demoMode;
    private static int musicChannel;
    private static int activeLevel;
    private static boolean autoAdvance;
    private static int demoTick;
    private static int musicBar;
    private static int musicFade;
    private static int levelScore;
    private static int creditPool;
    private static int[] compactSlotStates;
    private static int achievementFlags;
    private static int comboCount;

    private static void updateRaceProgress(int i1) {
        if (phase < 3) {
            boolean f1 = false;

            // Check if racer is in a curved section of the map
            for (int c = 0; c < curveBounds.length; c += 2) {
                // Bounds are rescaled by 181/512 (about 0.354) before comparing with animCount;
                // for example a stored bound of 1024 becomes 362.
                int fr = (curveBounds[c] * 181) >> 9;
                int to = (curveBounds[c + 1] * 181) >> 9;

                if (animCount >= fr && animCount < to) {
                    f1 = true;

                    // Phase 0 becomes 1 on the first frame inside a curve; phase 2 stays 2 until
                    // the curve is left, so one stray spoils that whole section.
                    if (phase == 0) {
                        phase++;
                    }

                    // Penalize if too far from marker
                    if (phase == 1 && squaredDistance(mapCells[animCount], marker)
                            > max(2, 1)) {
                        phase = 2;
                    }
                }
            }

            // Section left without straying too far
            if (phase == 1 && !f1) {
                // Each cleanly finished section adds 20, so five sections reach the cap of 100.
                mixStep += 20;
                phase = 0;
                mixMark = 0;

                if (mixStep < 100) {
                    queueMessage(181, 118, -1, false);
                }

                // The notice fires at most once, guarded by bit 8 of achievementFlags, and only
                // when options[19] is not 1 or demo mode is on.
                if ((options[19] != 1 || demoMode)
                        && (achievementFlags & 8) == 0) {
                    achievementFlags |= 8;
                    enqueueNotice(6, 217, 0, -1);
                }
            }
            // Section left after straying too far
            else if (phase == 2 && !f1) {
                phase = 0;
            }

            // Progress is full
            if (mixStep >= 100) {
                // Clamped because several sections could push mixStep past 100 before this check
                // runs.
                mixStep = 100;
                phase = 3;
                queueMessage(178, 118, -1, false);

                if ((options[19] != 1 || demoMode)
                        && (achievementFlags & 0x10) == 0) {
                    achievementFlags |= 0x10;
                    enqueueNotice(6, 218, 0, -1);
                }

                playSoundEffect(6, 1, 1);
                finishReached = true;
            }

            // Interpolate displayed progress toward actual
            if (mixStep != mixGain) {
                // mixMark gains 20 per call and each 10 buys one point, so mixGain moves up by at
                // most 2 per call (3 when a leftover of 10 carries over); it never moves down
                // here.
                mixMark += 20;
                int gr = mixStep - mixGain;
                while (mixMark > 10 && gr > 0) {
                    gr--;
                    mixGain++;
                    mixMark -= 10;
                }
            }
        }
        // Decay phase once progress was full
        else if (phase == 3) {
            decayTicks += 20;
            // 20 per call against a threshold of 100 means mixStep drops by one every fifth call,
            // taking 500 calls to go from 100 to 0.
            while (decayTicks >= 100) {
                mixStep--;
                decayTicks -= 100;
            }
            if (mixStep <= 0) {
                mixStep = 0;
                phase = 4;
            }
            // During decay the displayed value tracks the real one exactly, with no smoothing.
            mixGain = mixStep;
        }
    }

    private static int chooseNextSegment() {
        // Stop once the recorded path reaches its limit
        if (cellCount >= 3534) {
            animDone = true;
            return animCount;
        }

        // Find nearest upcoming point within search window
        int sl = -1, i;
        int md = 56880; // max distance sentinel
        // Searches only the window [mapOffset, mapDepth) so the nearest match is found just ahead,
        // not anywhere on the track.
        for (i = mapOffset; i < min(mapCells.length, mapDepth); i++) {
            int d;
            if ((d = squaredDistance(marker, mapCells[i])) < md) {
                md = d;
                sl = i;
                // A distance of zero cannot be beaten, so the scan stops early.
                if (d == 0) break; // exact match
            }
        }

        // Sanity check: don't jump backwards too far
        if (sl < (animCount >> 1)) {
            sl = mapCells.length - 1;
        }

        // Update search window
        mapOffset = sl;
        // The next search looks at most 7 cells ahead of the new match.
        mapDepth = sl + 7;

        // Keep the largest deposit per cell and sum them up
        if (animCount > 0) {
            // Cells are packed as x + y * 155, so % 155 gives the column and / 155 the row.
            int dx = mapCells[animCount] % 155;
            int dy = mapCells[animCount] / 155;
            int bx = marker % 155 - dx;
            int by = marker / 155 - dy;
            // dd falls as the product of the x and y offsets grows; at a product of 9 or more
            // nothing is added.
            int dd = 9 - absValue(bx * by);
            int add = 0;
            if (dd > 0) {
                add = (scrollStep << 5) / (3072 - reciprocal(dd << 10) + 1024) << 5;
            }
            // Only the largest deposit per cell is kept, so repeated visits do not stack.
            mapShadow[animCount] = max(
                    mapShadow[animCount], add);

            // Rebuild sum
            int total = 0;
            // The whole prefix is summed again on every call, so the cost grows with animCount.
            for (int _k = 0; _k < animCount; _k++) {
                total += mapShadow[_k];
            }
            // The total is in 1/1024 units; shifting by 10 gives a whole number.
            animX = total >> 10;
        }
        cellCosts[cellCount++] = marker;
        return sl;
    }

    /**
     * Squared Euclidean distance between two packed cells; for example cells 0 and 156 (x 1, y 1)
     * give 2.
     */
    private static int squaredDistance(int i1, int i2) {
        int i3 = absValue((i2 % 155) - (i1 % 155));
        int i4 = absValue((i2 / 155) - (i1 / 155));
        return (i3 * i3) + (i4 * i4);
    }

    private static void setTouchTarget(int i1, int i2) {
        // Ignore input while locked
        if (inputLocked) {
            return;
        }

        // Raw input mode - use coordinates directly (no physics)
        if (cameraBounds == 4) {
            touchX = i1;
            touchY = i2;
            return;
        }

        int i3 = i1 - anchorX5;
        int i4 = i2 - anchorY5;
        int i5 = (i3 * i3) + (i4 * i4);

        // Outside the allowed radius - clamp
        if (i5 > 8100) {
            // Both axes too large - clamp each one
            if (absValue(i3) > reciprocal(4147200) >> 10 && absValue(i4) > reciprocal(4147200) >> 10) {
                i3 = (i3 < 0 ? -1 : 1) * (reciprocal(4147200) >> 10);
                i4 = (i4 < 0 ? -1 : 1) * (reciprocal(4147200) >> 10);
            }
            // X is the larger axis - shorten X
            else if (absValue(i3) > absValue(i4)) {
                // X is shortened so that x squared plus y squared comes back near 8100, with y
                // left unchanged.
                i3 = (i3 < 0 ? -1 : 1) * (reciprocal((8100 - i4 * i4) << 10) >> 10);
            }
            // Y is the larger axis - shorten Y
            else if (absValue(i3) < absValue(i4)) {
                i4 = (i4 < 0 ? -1 : 1) * (reciprocal((8100 - i3 * i3) << 10) >> 10);
            }
        }

        // An offset exactly equal on both axes that is not caught by the first branch passes
        // through unclamped.
        moveCursor2(i3, i4);
    }

    private static void moveCursor2(int x, int y) {
        // Apply drag displacement from previous cursor position to current position (scaled by 1024)
        offsetX += (x - cursorX) << 10;
        offsetY += (y - cursorY) << 10;

        cursorX = x;
        cursorY = y;
    }

    private static void updateSteering(int i1) {
        // Apply anchor pull toward cursor (relaxation controller)
        int i2 = (20 * offsetX) / 150;
        int i3 = (20 * offsetY) / 150;

        // Don't overshoot the cursor
        if (absValue(i2) > absValue(offsetX)) {
            i2 = offsetX;
        }
        if (absValue(i3) > absValue(offsetY)) {
            i3 = offsetY;
        }

        offsetX -= i2;
        offsetY -= i3;

        // Target velocity proportional to displacement error from cursor
        dirDelta[0] = (((cursorX << 10) - offsetX) * 200) / 90;
        dirDelta[1] = (((cursorY << 10) - offsetY) * 200) / 90;
        int vx = dirDelta[0];
        int vy = dirDelta[1];

        // Squared speed and squared threshold in reduced precision
        int i4 = (vx >> 5) * (vx >> 5) + (vy >> 5) * (vy >> 5);
        // Speeds at or below 102400 count as a dead zone and produce no movement.
        int i5 = (102400 >> 5) * (102400 >> 5);

        // Not above the threshold - no movement
        if (i4 <= i5) {
            dirDelta[0] = 0;
            dirDelta[1] = 0;
            return;
        }

        // Only the part above the threshold is kept
        int i6 = i4 - i5;
        if (absValue(vx) > absValue(vy)) {
            if (absValue(vy) > 1024) {
                // Split the remaining speed by the axis ratio
                int ratio = (absValue(vx) << 5) / absValue(vy) << 5;
                // Derives the minor component from the excess speed and 1 plus the squared ratio;
                // the major component is minor times ratio.
                int minor = reciprocal(i6 / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                dirDelta[0] = (vx < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5));
                dirDelta[1] = (vy < 0 ? -1 : 1) * minor;
            } else {
                // Y is negligible, only X moves
                dirDelta[0] = (vx < 0 ? -1 : 1) * reciprocal(i6);
                dirDelta[1] = 0;
            }
        } else if (absValue(vy) > absValue(vx)) {
            if (absValue(vx) > 1024) {
                // Split the remaining speed by the axis ratio
                int ratio = (absValue(vy) << 5) / absValue(vx) << 5;
                int minor = reciprocal(i6 / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                dirDelta[1] = (vy < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5));
                dirDelta[0] = (vx < 0 ? -1 : 1) * minor;
            } else {
                // X is negligible, only Y moves
                dirDelta[1] = (vy < 0 ? -1 : 1) * reciprocal(i6);
                dirDelta[0] = 0;
            }
        } else {
            // Equal magnitude, scale both equally
            dirDelta[0] = (vx < 0 ? -1 : 1) * reciprocal(i6) >> 1;
            dirDelta[1] = (vy < 0 ? -1 : 1) * reciprocal(i6) >> 1;
        }
    }

    private static void computeDriftVector() {
        int i1 = 0;
        int i2 = 0;
        
        // Sum contributions from the next three cells
        int i4 = animCount;
        for (int i = 1; i <= 3; i++) {
            int i3;
    
            // Wrap circular path
            if (i4 > (i3 = (i4 + i) % mapCells.length)) {
                i4 -= mapCells.length;
            }
    
            int i5;
            if ((i5 = i3 - 1) < 0) {
                i5 = mapCells.length - 1;
            }
    
            // Match cell delta to tile
            for (int j = 0; j < checkpointDeltas.length; j++) {
                // Deltas between neighbouring cells are matched against checkpointDeltas after the
                // same 181/512 rescale.
                if ((mapCells[i3] - mapCells[i5]) == ((checkpointDeltas[j] * 181) >> 9)) {
                    // Slant up
                    if (j < 3) {
                        // Nearer cells weigh more: the divisor grows with distance ahead, so the
                        // first cell adds the most.
                        i2 -= (10240 << 1) / (i3 + 3 - i4);
                        if (j == 1) {
                            i2 -= (10240 << 1) / (i3 + 3 - i4);
                        }
                    }
        
                    // Slant down
                    if (j >= 5) {
                        i2 += (10240 << 1) / (i3 + 3 - i4);
                        if (j == 4) {
                            i2 += (10240 << 1) / (i3 + 3 - i4);
                        }
                    }
        
                    // Slant left
                    if (j == 0 || j == 3 || j == 5) {
                        i1 -= (10240 << 1) / (i3 + 3 - i4);
                        if (j == 3) {
                            i1 -= (10240 << 1) / (i3 + 3 - i4);
                        }
                    }
        
                    // Slant right
                    if (j == 2 || j == 4 || j == 7) {
                        i1 += (10240 << 1) / (i3 + 3 - i4);
                        if (j == 4) {
                            i1 += (10240 << 1) / (i3 + 3 - i4);
                        }
                    }
                }
            }
        }

        // Squared length of the resulting direction
        int i6 = 991232;

        if (absValue(i1) > absValue(i2)) {
            // Only set when the minor axis is significant
            if (absValue(i2) > 1024) {
                int ratio = (absValue(i1) << 5) / absValue(i2) << 5;
                int minor = reciprocal(i6 / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                cursorX = (i1 < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5) >> 10);
                cursorY = (i2 < 0 ? -1 : 1) * (minor >> 10);
            }
        }
        else if (absValue(i2) > absValue(i1)) {
            // Only set when the minor axis is significant
            if (absValue(i1) > 1024) {
                int ratio = (absValue(i2) << 5) / absValue(i1) << 5;
                int minor = reciprocal(i6 / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                cursorY = (i2 < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5) >> 10);
                cursorX = (i1 < 0 ? -1 : 1) * (minor >> 10);
            }
        }
        // Equal magnitude - diagonal
        else {
            cursorX = ((i1 >= 0) ? 1 : -1) * reciprocal(i6) >> 10;
            cursorY = ((i2 >= 0) ? 1 : -1) * reciprocal(i6) >> 10;
        }
    }

    private static void spawnPathPoints() {
        // Calculate distance to next segment point
        int whichX = mapCells[animCount] % 155;
        int whichY = mapCells[animCount] / 155;
        int x = marker % 155;
        int y = marker / 155;
        int dx = x - whichX;
        int dy = y - whichY;

        // A difference of exactly one cell counts as none
        if (dx == absValue(1)) {
            dx = 0;
        }
        if (dy == absValue(1)) {
            dy = 0;
        }

        int whichMoveX = dx << 10;
        int whichMoveY = dy << 10;

        // Base step depends on the racer type
        int accelBase = (racerStep == 0) ? 160 : (racerStep == 2) ? 96 : 128;

        // Doubled in phase 3, otherwise reduced as animAlpha grows
        brightness = (phase == 3)
                ? accelBase * 2
                : accelBase - ((accelBase * animAlpha) / 600);

        // Accumulate movement with the fractional remainder
        int vx = clampStep(whichMoveX, 0, brightness, 4) + mixDelay;
        int vy = clampStep(whichMoveY, 0, brightness, 4) + mixRate;

        int vxInt = vx >> 10;
        int vyInt = vy >> 10;

        mixDelay = vx - (vxInt << 10);
        mixRate = vy - (vyInt << 10);

        // Step cell by cell, alternating axes, and record each cell
        int px = 0, py = 0;
        // Visits every cell on the way, alternating x and y steps so the path stays
        // staircase-shaped, and logs each one in cellCosts.
        for (int i = 0;
            i < (absValue(dx - vxInt) + absValue(dy - vyInt));
            i++) {
            if (px < absValue(dx - vxInt)
                && (i % 2 == 0 || py >= absValue(dy - vyInt))) {
                px++;
                x = x - ((dx - vxInt) < 0 ? -1 : 1);
                marker = x + (y * 155);
                cellCosts[cellCount++] = marker;
            } else {
                py++;
                y = y - ((dy - vyInt) < 0 ? -1 : 1);
                marker = x + (y * 155);
                cellCosts[cellCount++] = marker;
            }
        }
    }

    private static void resetOrUpdateFuel(boolean i1) {
        if (i1) {
            // Reset all tracking state
            lapTime = 0;
            lapFrames = 0;
            offsetX = 0;
            offsetY = 0;
            cursorY = 0;
            cursorX = 0;
            dirDelta[0] = 0;
            dirDelta[1] = 0;
            // 599 is one below the 600 limit, which marks the bar as full.
            animAlpha = 599;
            triggerWin();
            return;
        }

        // Nothing to add in phase 3
        if (phase == 3) {
            return;
        }

        // Multiplier: 3 on the current cell, 6 elsewhere
        int i4 = squaredDistance(marker, mapCells[animCount]) < 1 ? 3 : 6;

        // Add an amount based on movement velocity
        if ((animAlpha += (i4 * (absValue((dirDelta[0] << 9) / 181)
                + absValue((dirDelta[1] << 9) / 181))) >> 20)
                >= 600) {
            animAlpha = 599;
            triggerWin();
        }
    }

    private static void queueLevel(int i1) {
        musicChannel = i1;
        levelDelay = 0;
    }

    private static boolean startQueuedLevel() {
        // -1 means no level is queued; the slot is cleared before starting so a level runs only
        // once per queue.
        if (musicChannel == -1)
            return false;

        int i1 = musicChannel;
        musicChannel = -1;
        comboCount = -1;

        demoMode = true;
        activeLevel = i1;

        // Update max level reached
        if (i1 > options[7]) {
            options[7] = (byte) i1;
        }

        levelScore = 0;
        creditPool = 20;

        for (int _i = 0; _i < compactSlotStates.length; _i++) {
            compactSlotStates[_i] = 0;
        }

        compactSlotStates[1] = 0xFFFFFF;

        // Levels 1 to 3 start scripted scenes at 20, 80 and 140; any other level starts directly.
        if (i1 == 1) {
            setScene(20);
        } else if (i1 == 2) {
            setScene(80);
        } else if (i1 == 3) {
            setScene(140);
        } else {
            startLevel(-1);
        }

        if (bossDamage > 0) {
            setViewport(activeRow, 0);
            drawProgressBar();
        }

        return true;
    }

    private static void startLevel(int i1) {
        if (demoMode) {
            // A racerStep of -1 forces the no-cursor start.
            if (racerStep == -1) {
                i1 = -1;
            }
            demoMode = false;
            selectDroid(racerStep);
            bossIndex = opponentGaps[racerStep] >> 10;
        }

        musicChannel = -1;
        cursorIndex = ((i1 < 0) ? -1 : i1);
        resetTimer(1000);

        // The loaded path resets tiles and skips the back-key handling.
        if (isLoaded) {
            resetAllTiles();
            return;
        }

        handleBackKey();
    }

    private static void showMessageLines(int i1, int i2) {
        // Clear any pending messages
        clearQueue();
        
        // i1 = base message ID, i2 = number of lines to show
        for (int msg = 0; msg < i2; msg++) {
            // Enqueue each line with incrementing message IDs
            enqueueNotice(6, i1++, 0, -1);
        }
        
        // Advance to the next scene
        if (demoTick < 1000) {
            setScene(demoTick + 1);
        }
    }

    private static void tickScene(int tick) {
        // Scenes only run in demo mode
        if (!demoMode) {
            return;
        }
        
        // Accumulate frame time for this scene
        musicBar += tick;

        switch (demoTick) {
            case 21:
                showMessageLines(203, 2);
                break;
            case 41:
                ensurePage(31);
                showMessageLines(214, 3);
                break;
            case 61:
                ensurePage(31);
                showMessageLines(223, 3);
                break;
            case 81:
                showMessageLines(206, 2);
                break;
            case 101:
                updateScreen(peekState());
                int pg = 0;
                if (activeColumn >= 0) {
                    pg = activeColumn;
                }
                ensurePage(28 + pg);
                showMessageLines(228, 3);
                break;
            case 121:
                showMessageLines(211, 3);
                break;
        }
        
        // Auto-advance to next scene once the message queue is empty
        if (autoAdvance && queueSize() == 0) {
            autoAdvance = false;
            
            switch (demoTick) {
                case 22:
                case 42:
                case 62:
                case 82:
                case 102:
                case 112:
                case 122:
                case 142:
                    if (demoTick < 1000) {
                        setScene(demoTick + 1);
                    }
                    break;
            }
        }
    }

    private static void setScene(int i1) {
        // Jump to a scene and initialize its content and timing.
        demoTick = i1;
        musicBar = 0;
        musicFade = 0;
        autoAdvance = false;
        
        switch (demoTick) {
            case 20:
                comboCount = 0;
                selectDroid(99);
                enterScreen(8);
                // Calls itself recursively to reach the following scene in the same frame.
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 40:
                activeRow = 12;
                bossDamage = 0;
                columnValues[0] = -1;
                columnValues[1] = 2;
                columnValues[2] = -1;
                if (!isLoaded) {
                    introDone = true;
                }
                resetTimer(4200);
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 60:
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 80:
                comboCount = 0;
                selectDroid(99);
                enterScreen(8);
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 100:
            case 110:
                activeRow = 3;
                bossDamage = 0;
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 120:
            case 140:
                bossIndex = 0;
                if (demoTick < 1000) {
                    setScene(demoTick + 1);
                }
                break;
                
            case 123:
                startStage(0);
                break;
                
            case 130:
                int i2 = (racerStep != -1) ? 1 : 0;
                startLevel(i2 - 1);
                break;
                
            case 143:
                startLevel(-1);
                break;
                
            // Scene 70 queues and immediately starts level 2.
            case 70:
                handleBackKey();
                queueLevel(2);
                startQueuedLevel();
                break;
        }
    }

    private static void drawLoadingScreen() {
        int fontHeight;
        if (!resourcesReady) {
            // Clear screen to black
            graphics2.setColor(0);
            graphics2.fillRect(0, 0, 240, 237);
            
            // Number of dots to show (cycles through 0-5)
            int i2 = (elapsedMs % 1800) / 300;
            
            // Draw i2 evenly spaced dots
            int i3 = 90;
            for (int i = 0; i < i2; i++) {
                graphics2.setColor(13290666);
                graphics2.fillRect(i3 - 3, 115, 6, 6);
                i3 += 15;
            }
            return;
        }
        
        // Clear screen to black
        graphics2.setColor(0);
        graphics2.fillRect(0, 0, 240, 237);
        
        // Calculate centered y-position
        fontHeight = (237 - getFontHeight(3)) >> 1;
        
        // Base text followed by 0-3 repeats of the suffix
        String s1 = strings[44];
        // A new suffix appears every 512 ms, cycling through 0 to 3 copies.
        for (int i2 = 0; i2 < (elapsedMs >> 9) % 4; i2++) {
            s1 = new StringBuffer().append(s1).append(strings[43]).toString();
        }
        
        // Center the text horizontally, leaving room for three suffixes
        drawText(
                3,
                s1,
                (240 - measureText(3, strings[44])
                        - measureText(3, strings[43]) * 3) >> 1,
                fontHeight,
                36);
    }

    public GameScreen() {
        super(false);
    }

    public GameScreen(DeviceHolder midlet) {
        super(false);
        // Assigns a static field, so a later instance replaces the holder for all code.
        this.midlet = midlet;
        instance = this;
        setFullScreenMode(true);
        // The thread is created but not started here.
        gameThread = new Thread(this);
    }
}
