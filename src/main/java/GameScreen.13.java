import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Single-instance game canvas whose state is all static; the update, input and drawing helpers
 * share these fields without locking, so they are meant to run on one thread.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int pngPosition;
    private static int pngChunkSize;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] inflateBuffer = new byte[4096];
    private static int inflateLength;
    private static byte[] packData = new byte[39206];
    private static Image[] images = new Image[626];
    private static int imageCount = 0;
    private static boolean[] imageCached;
    private static int frameCounter;
    private static int frameDeltaMs;
    private static int lastFrameTime;
    private static short[] uiStates;
    private static boolean soundEnabled;
    private static int lastKeyCode;
    private static int pointerX;
    private static int pointerY;
    private static int pointerAction;
    private static boolean touchSupported;
    private static String[] resourceNames = new String[417];
    private static boolean pointerHeld;
    private static ByteArrayInputStream saveByteStream;
    private static DataInputStream saveDataStream;
    private static boolean gameActive;
    private static int keyRepeatTime;
    private static int[] keyQueue = new int[5];
    private static int scrollX;
    private static int scrollY;
    private static int scrollSpeed;
    private static boolean soundLoaded;
    private static boolean vibrationEnabled;
    private static int[] stateStack;
    private static int menuIndex;
    private static int menuCount;
    private static int menuScroll;
    private static int menuOffset;
    private static int menuTimer;
    private static int textX;
    private static int textY;
    private static int textAreaWidth;
    private static int textAreaHeight;
    private static int textLineCount;
    private static int textScroll;
    private static int textTimer;
    private static int textColor;
    private static boolean musicEnabled;
    private static boolean musicStarted;
    /**
     * Start offsets and lengths of laid-out text lines; the fixed sizes cap how many lines one
     * block of text can hold.
     */
    private static short[] textOffsets = new short[1200];
    private static short[] textLengths = new short[200];
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int pendingCommand;
    private static int pendingDelay;
    private static boolean hasPendingCommand;
    private static GameEvent[] eventQueue;
    private static int eventHead;
    private static int eventTail;
    private static int totalTime;
    private static boolean paused;
    private static int loadStep;
    private static int[] commandArgs;
    private static int effectSound;
    private static int musicSound;
    private static int levelMode;
    private static int labelOffset;
    private static int labelWidth;
    private static short[] levelNameIds;
    private static short[] levelTargets;
    private static short[] levelLimits;
    private static int savedProgress;
    private static int[] levelScores;
    private static int currentLevel;
    private static int currentWorld;
    private static int selectedPage;
    private static int[] slotScores;
    private static int[] slotTimes;
    private static int[] slotTries;
    private static int[] slotFlags;
    private static int introStep;
    private static int introLogo;
    private static int introTitle;
    private static int[] slotStars;
    private static int saveVersion;
    private static int[] slotBonuses;
    private static int[] slotCombos;
    private static int[] slotLevels;
    private static int[] achievementProgress;
    private static int[] achievementFlags;
    private static int[] itemCounts;
    private static int[] itemFlags;
    private static int totalScore;
    private static int highScore;
    private static int[] unlockedLevels;
    private static int attemptCount;
    private static int[] levelStars;
    private static int[] colorTable;
    private static byte[] tileFlags;
    private static Effect[] effects;
    private static int stepTime;
    private static int pathIndex;
    private static boolean endHandled;
    private static boolean levelOver;
    private static boolean timeUp;
    private static int resultTime;
    private static int levelTime;
    private static int paintedCount;
    private static int cameraX;
    private static int cameraY;
    private static boolean needsRefresh;
    private static int pulseTimer;
    private static int speedLevel;
    private static int distance;
    private static int playTime;
    private static boolean frozen;
    private static boolean dragging;
    private static int cameraXFixed;
    private static int cameraYFixed;
    private static int cameraTime;
    private static int cursorTargetX;
    private static int cursorTargetY;
    private static int cursorMode;
    private static int cursorTime;
    private static int cursorXFixed;
    private static int cursorYFixed;
    private static int cursorIdleTime;
    private static int phase;
    private static int introTime;
    private static int parTime;
    private static int[] levelOffsets;
    private static byte[] brushSizes;
    private static byte[] inkColors;
    private static byte[] shapeTable;
    private static byte[] layoutTable;
    private static byte[] stageTable;
    private static int penIndex;
    private static int penFracX;
    private static int penFracY;
    private static int trailTime;
    private static int penScreenX;
    private static int penScreenY;
    private static int[] pathPoints;
    private static int[] brushPattern;
    private static int[] penVelocity;
    private static int[] dotPositions;
    private static int[] penStart;
    private static byte[] dotStates;
    private static int dotCount;
    private static int dotCountAtStep;
    private static int drawTime;
    private static boolean tutorialMode;
    private static int tutorialLevel;
    private static int tutorialStep;
    private static int hintFlags;
    private static int bonusFlags;

    // Hit test for the arrow drawn above the box
    private static boolean isLeftButtonHit() {
        // The 14x10 arrow is centred on the box: a 100 wide box at x 20 puts it at 20 + 43 = 63.
        int x = boxX + (boxWidth - 14 >> 1);
        int y = boxY - 10;
        boolean hit = false;
        // Only code 251 counts as a tap; the right and bottom edges are exclusive, so x + 14 and y
        // + 10 miss.
        if (isKeyDown(251) && pointerX >= x && pointerX < x + 14 && pointerY >= y && pointerY < y + 10) {
            hit = true;
        }
        return hit;
    }

    // Hit test for the arrow drawn below the box
    private static boolean isRightButtonHit() {
        int x = boxX + (boxWidth - 14 >> 1);
        // Same 14x10 arrow, but its top edge sits on the bottom edge of the box, so it lies wholly
        // below it.
        int y = boxY + boxHeight;
        boolean hit = false;
        if (isKeyDown(251) && pointerX >= x && pointerX < x + 14 && pointerY >= y && pointerY < y + 10) {
            hit = true;
        }
        return hit;
    }

    private static void initLevelTables() {
        // All board tables and the save restore below run only in level mode 0; any other mode
        // only resets the load step.
        if (levelMode == 0) {
            // Off-screen 155x155 image, one pixel per board cell, matching the 155-wide grid that
            // pen and camera maths use.
            images[625] = Image.createImage(155, 155);
            brushPattern = loadIntArray(0, 12025, 32, (int[]) null);
            penVelocity = new int[2];
            penStart = new int[2];
            dotPositions = new int[3535];
            dotStates = new byte[3535];
            levelOffsets = loadIntArray(0, 11881, 144, (int[]) null);
            brushSizes = loadBytes(0, 1147, 18, (byte[]) null);
            inkColors = loadBytes(0, 1218, 3, (byte[]) null);
            shapeTable = loadBytes(0, 1165, 36, (byte[]) null);
            layoutTable = loadBytes(0, 1201, 9, (byte[]) null);
            stageTable = loadBytes(0, 1210, 8, (byte[]) null);
            colorTable = loadIntArray(0, 1102, 36, (int[]) null);
            // The first three colour entries and the three from index 6 are forced to 0 over the
            // loaded values.
            for (int i = 0; i < 3; i++) {
                colorTable[i] = 0;
            }
            for (int i = 0; i < 3; i++) {
                colorTable[i + 6] = 0;
            }
            tileFlags = loadBytes(0, 1138, 9, (byte[]) null);
            // Resets the eight effect slots; the effects array must already hold eight objects
            // before this runs.
            for (int i = 0; i < 8; i++) {
                effects[i].active = false;
                effects[i].frame = 0;
                effects[i].target = -1;
            }
            resetBoard();
            boolean restored = false;
            byte[] rec;
            // Restores the "ink" record; the field order here must match the writer exactly, since
            // every value is a bare int with no tags.
            if ((rec = readRecord("ink")) != null) {
                try {
                    saveByteStream = new ByteArrayInputStream(rec);
                    saveDataStream = new DataInputStream(saveByteStream);
                    // The first int is the level to select, applied only after the whole record
                    // has checked out.
                    int level = saveDataStream.readInt();
                    saveVersion = saveDataStream.readInt();
                    currentLevel = saveDataStream.readInt();
                    currentWorld = saveDataStream.readInt();
                    totalScore = saveDataStream.readInt();
                    highScore = saveDataStream.readInt();
                    attemptCount = saveDataStream.readInt();
                    selectedPage = saveDataStream.readInt();
                    bonusFlags = saveDataStream.readInt();
                    int progress = saveDataStream.readInt();
                    // Array reads use each array's current length, so those arrays must already be
                    // sized as when the record was written or every later field is misread.
                    for (int i = 0; i < unlockedLevels.length; i++) {
                        unlockedLevels[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < levelScores.length; i++) {
                        levelScores[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        slotScores[i] = saveDataStream.readInt();
                        slotTimes[i] = saveDataStream.readInt();
                        slotStars[i] = saveDataStream.readInt();
                        slotLevels[i] = saveDataStream.readInt();
                        slotBonuses[i] = saveDataStream.readInt();
                        slotCombos[i] = saveDataStream.readInt();
                        slotTries[i] = saveDataStream.readInt();
                        slotFlags[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < itemCounts.length; i++) {
                        itemCounts[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < itemFlags.length; i++) {
                        itemFlags[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < achievementProgress.length; i++) {
                        achievementProgress[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < achievementFlags.length; i++) {
                        achievementFlags[i] = saveDataStream.readInt();
                    }
                    for (int i = 0; i < levelStars.length; i++) {
                        levelStars[i] = saveDataStream.readInt();
                    }
                    boolean good = false;
                    // trailing marker confirms the record was written completely
                    if (saveDataStream.readInt() == 181062826) {
                        good = true;
                    }
                    restored = good;
                    if (good) {
                        selectLevel(level, true);
                        setColumn(selectedPage);
                        savedProgress = progress;
                    }
                } catch (Exception ex) {
                }
            }
            if (!restored) {
                resetGame();
            }
            updateStage();
            loadResources(1);
        }
        // Marks loading as done in every mode, including when the board setup above was skipped.
        loadStep = -1;
    }

    private static void applyDefaults() {
        uiStates[1634] = 2;
        uiStates[1550] = 2;
        uiStates[1606] = 2;
        // Tutorial mode swaps which of these two UI entries starts in state 2.
        uiStates[1578] = (short) (tutorialMode ? 2 : 0);
        uiStates[1614] = (short) (tutorialMode ? 0 : 2);
        refreshHud();
        paused = false;
    }

    private static void handleKeyInput(int key, int phaseType) {
        // Arrow codes give a step of -1, 0 or +1 per axis; a tap is only handled when both steps
        // are 0.
        int deltaY = matchesCode(key, 131076) ? -1 : matchesCode(key, 131078) ? 1 : 0;
        int deltaX = matchesCode(key, 131072) ? -1 : matchesCode(key, 131074) ? 1 : 0;
        if (phaseType == 1) {
            if (matchesCode(key, 199)) {
                dispatchScreen(peekState());
            } else if (deltaY == 0 && deltaX == 0) {
                if (matchesCode(key, 251)) {
                    int state = peekState();
                    int screenX = pointerX;
                    int screenY = pointerY;
                    // On the drawing screen, a press during phase 4 aims the cursor at the tap;
                    // otherwise it starts a drag, and in phase 2 moves the pen to the tap.
                    if (state == 4200) {
                        if (!frozen) {
                            if (phase == 4) {
                                cursorMode = 1;
                                cursorIdleTime = 0;
                                dragging = false;
                                cursorTargetX = screenX;
                                cursorTargetY = screenY;
                                return;
                            }
                            dragging = true;
                            if (phase == 2 && !frozen) {
                                penScreenX = screenX;
                                penScreenY = screenY;
                            }
                        }
                    }
                }
                return;
            }
        } else if (phaseType == 2 && matchesCode(key, 251)) {
            int state = peekState();
            int screenX = pointerX;
            int screenY = pointerY;
            switch (state) {
                case 2200:
                    // Screen 2200 splits taps by region: upper-left runs one command, a band right
                    // of x 120 between y 118 and 178 runs another; a tap elsewhere falls through
                    // to dispatchScreen.
                    if (screenX < 120 && screenY < 118) {
                        handleCommand(2220);
                        return;
                    }
                    if (screenX > 120 && screenY > 118 && screenY < 178) {
                        handleCommand(2210);
                        return;
                    }
                    break;
                case 2210:
                case 2220:
                case 2221:
                case 2300:
                    break;
                case 4200:
                    // A release on the drawing screen ends the drag; in phase 4 it also starts the
                    // cursor easing back.
                    if (!frozen) {
                        if (phase == 4) {
                            initScreenSize(false);
                            cursorMode = 3;
                        }
                        dragging = false;
                        moveCursor2(0, 0);
                    }
                    return;
                default:
                    return;
            }
            dispatchScreen(state);
        }
    }

    private static boolean updateDialog() {
        if (!paused) {
            if (hasPendingCommand) {
                // A queued command runs only once its delay has reached 0; the flag is cleared
                // either way, so a command not yet due is not retried.
                if (pendingCommand >= 0 && pendingDelay == 0) {
                    int command = pendingCommand;
                    pendingCommand = -1;
                    runCommand(command, 0);
                }
                hasPendingCommand = false;
            }
            updateState();
            // Input counts as active only while nothing has paused the game during this update.
            gameActive = !paused;
        }
        // Checked again because the update above may have set paused; the pause menu is then shown
        // right away.
        if (paused) {
            refreshHud();
            setMenuState(-32250);
            uiStates[1550] = 0;
            uiStates[1606] = 0;
        }
        return !paused;
    }

    private static void updateState() {
        updateInput();
        // frame time is capped so a long pause does not jump the simulation
        int delta = 400 <= frameDeltaMs ? 400 : frameDeltaMs;
        totalTime += delta;
        int state = peekState();
        switch (state) {
            case 2100:
                if (introStep == 3) {
                    introStep = 0;
                    freeImage(introLogo, true);
                    freeImage(introTitle, true);
                }
                updateEffects(delta);
                break;
            case 2205:
                updateBoardScreen(delta);
                break;
            case 2300:
                updatePlay(delta);
                break;
            case 2301:
                updateCountdown(delta);
                break;
            case 4200:
                // The drawing screen freezes while an event of type 6 is at the head of the queue.
                if (!frozen && (eventHead == eventTail || eventQueue[eventHead].type != 6)) {
                    if (needsRefresh) {
                        rebuildView();
                        needsRefresh = false;
                    }
                    // Distance grows by (100 + speed) * ms / 1024, e.g. speed 28 over 20 ms gives
                    // 2560 >> 10 = 2.
                    distance += (100 + speedLevel) * delta >> 10;
                    playTime += delta;
                    int offsetX = 0;
                    int offsetY = 0;
                    if (phase < 4 && peekState() == 4200 && phase > 1) {
                        // Pen index is row * 155 + column; offsets from the centre cell 77 keep
                        // the pen centred on a point near (120, 118).
                        int column = penIndex % 155;
                        int row = penIndex / 155;
                        offsetX = column - 77;
                        offsetY = row - 77;
                    }
                    int targetX = 120 - offsetX - 77;
                    int targetY = 118 - offsetY - 77;
                    // camera eases toward the pen in fixed 20 ms steps
                    cameraTime += delta;
                    while (cameraTime >= 20) {
                        // Positions are fixed point with 10 fraction bits; the loop makes easing
                        // speed independent of frame rate.
                        cameraXFixed = approach(cameraXFixed, targetX << 10, 64, 64);
                        cameraYFixed = approach(cameraYFixed, targetY << 10, 64, 64);
                        cameraTime -= 20;
                    }
                    cameraX = cameraXFixed >> 10;
                    cameraY = cameraYFixed >> 10;
                    // Cursor cell is its pixel position divided by 4; idle time grows only while
                    // the cursor stays in one cell.
                    int oldCellX = cursorXFixed >> 10 >> 2;
                    int oldCellY = cursorYFixed >> 10 >> 2;
                    if (cursorMode == 1 || cursorMode == 3) {
                        cursorTime += delta;
                        // Mode 1 moves 512 units (half a pixel) per step, mode 3 moves 64;
                        // reaching the target moves mode 1 on to 2 and mode 3 to 0.
                        int shift = cursorMode == 1 ? 1 : 4;
                        while (cursorTime >= 20) {
                            cursorXFixed = approach(cursorXFixed, cursorTargetX << 10, 1024 >> shift, 1024 >> shift);
                            cursorYFixed = approach(cursorYFixed, cursorTargetY << 10, 1024 >> shift, 1024 >> shift);
                            cursorTime -= 20;
                        }
                        if (cursorXFixed >> 10 == cursorTargetX && cursorYFixed >> 10 == cursorTargetY) {
                            if (cursorMode == 1) {
                                cursorMode++;
                            } else if (cursorMode == 3) {
                                cursorMode = 0;
                            }
                        }
                    } else {
                        cursorXFixed = cursorTargetX << 10;
                        cursorYFixed = cursorTargetY << 10;
                    }
                    if (cursorXFixed >> 10 >> 2 == oldCellX && cursorYFixed >> 10 >> 2 == oldCellY) {
                        cursorIdleTime += delta;
                    } else {
                        cursorIdleTime = 0;
                    }
                    if (phase < 5 && (peekState() != 4200 || phase >= 2)) {
                        pulseTimer += delta;
                        // Speed 600 gives level 3 * 600 / 600 = 3; the pulse period is (3 - level)
                        // seconds, so a level of 3 or more gives a period of 0 or less.
                        int level = 3 * speedLevel / 600;
                        if (pulseTimer >= (3 - level) * 1000) {
                            if (level >= 2) {
                                vibrate(300);
                            } else if (level >= 1) {
                                vibrate(200);
                            }
                            // Removes one period and then keeps only the part below one second.
                            pulseTimer = (pulseTimer -= (3 - level) * 1000) % 1000;
                        }
                    }
                    updateEffects(delta);
                    if (phase == 0 && (!tutorialMode || tutorialLevel != 1 || tutorialStep == 43)) {
                        showMessage(176, 118, -1, false);
                        phase = 1;
                        playSoundEffect(31);
                    }
                    if (levelOver && !endHandled) {
                        queueEvent(1, 294 + currentLevel, 1, 2);
                        if (timeUp) {
                            stopJingles();
                            playJingle(33, 1);
                        } else {
                            stopJingles();
                            playJingle(7, 1);
                        }
                        endHandled = true;
                        phase = 6;
                    }
                    if (phase == 2) {
                        levelTime += delta;
                        if (!frozen) {
                            stepTime += delta;
                            drawTime += delta;
                            dotCountAtStep = dotCount;
                            // The pen moves in fixed 20 ms steps; each step can cross several
                            // 409600-unit cells, one per loop pass.
                            while (stepTime >= 20 && phase == 2) {
                                penFracX += penVelocity[0];
                                penFracY += penVelocity[1];
                                int column = penIndex % 155;
                                int row = penIndex / 155;
                                // Reaching column 154 counts as the edge: the pen steps back one
                                // cell and keeps its fraction, so it never rests on the last
                                // column.
                                while (penFracX >= 409600 && pathIndex < pathPoints.length - 1 && penIndex < 24024 && column < 154 && !levelOver) {
                                    column++;
                                    boolean atEdge = false;
                                    if (column == 154) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penIndex++;
                                        penFracX -= 409600;
                                        pathIndex = findPathIndex();
                                    } else {
                                        penIndex--;
                                    }
                                    onPenMoved(atEdge);
                                }
                                while (penFracX <= -409600 && pathIndex < pathPoints.length - 1 && penIndex > 0 && column > 0 && !levelOver) {
                                    column--;
                                    boolean atEdge = false;
                                    if (column == 0) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penIndex--;
                                        penFracX += 409600;
                                        pathIndex = findPathIndex();
                                    } else {
                                        penIndex++;
                                    }
                                    onPenMoved(atEdge);
                                }
                                // Downward moves have no index guard; the row-154 edge check alone
                                // keeps the index on the board.
                                while (penFracY >= 409600 && pathIndex < pathPoints.length - 1 && !levelOver) {
                                    row++;
                                    boolean atEdge = false;
                                    if (row == 154) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penIndex += 155;
                                        penFracY -= 409600;
                                        pathIndex = findPathIndex();
                                    } else {
                                        penIndex -= 155;
                                    }
                                    onPenMoved(atEdge);
                                }
                                while (penFracY <= -409600 && pathIndex < pathPoints.length - 1 && penIndex >= 155 && !levelOver) {
                                    row--;
                                    boolean atEdge = false;
                                    if (row == 0) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penIndex -= 155;
                                        penFracY += 409600;
                                        pathIndex = findPathIndex();
                                    } else {
                                        penIndex += 155;
                                    }
                                    onPenMoved(atEdge);
                                }
                                stepTime -= 20;
                                if (!levelOver) {
                                    // At the last two path points drawing ends; every dot is
                                    // marked pending and the break skips the rest of the 20 ms
                                    // steps.
                                    if (pathIndex >= pathPoints.length - 2) {
                                        if (tutorialMode && tutorialLevel == 1 && (hintFlags & 0x2000) == 0) {
                                            hintFlags |= 0x2000;
                                            queueEvent(6, 221, 0, -1);
                                        }
                                        phase = 4;
                                        cursorMode = 1;
                                        cursorIdleTime = 0;
                                        pathIndex = pathPoints.length - 1;
                                        dragging = false;
                                        cursorTargetX = pointerX;
                                        cursorTargetY = pointerY;
                                        resultTime = 0;
                                        showMessage(179, 118, -1, false);
                                        for (int i = 0; i < dotCount; i++) {
                                            dotStates[i] = 1;
                                        }
                                        break;
                                    }
                                    checkDots();
                                }
                                updateDots(20);
                            }
                            trailTime += delta;
                            while (trailTime >= 20) {
                                updateTrail(20);
                                trailTime -= 20;
                            }
                            // Pen screen position comes from the current path point, not from the
                            // fractional pen position.
                            penScreenX = cameraX + pathPoints[pathIndex] % 155;
                            penScreenY = cameraY + pathPoints[pathIndex] / 155;
                            if (!dragging) {
                                followCursor();
                            }
                        }
                    } else if (phase == 4) {
                        levelTime += delta;
                        int remaining = 0;
                        for (int i = 0; i < dotCount; i++) {
                            if (dotStates[i] == 1) {
                                remaining++;
                            }
                        }
                        // The level moves to phase 5 once no dot is left in state 1.
                        if (remaining == 0) {
                            initScreenSize(false);
                            cursorMode = 3;
                            phase++;
                            if (tutorialMode && tutorialLevel == 1 && (hintFlags & 0x4000) == 0) {
                                hintFlags |= 0x4000;
                                queueEvent(6, 222, 0, -1);
                            }
                        }
                    } else if (phase == 1) {
                        if ((introTime += delta) >= 2000) {
                            phase++;
                        }
                    } else if (phase == 5) {
                        if (resultTime == 0) {
                            int par = parTime;
                            int time;
                            // A time under par is averaged with par, damping the score for fast
                            // runs; e.g. par 10000 and time 6000 gives 8000.
                            if ((time = levelTime) < par) {
                                time = levelTime + par >> 1;
                            }
                            // Score = painted * par / (time * 100); a time of 0 divides by zero.
                            int score = paintedCount * par / (time * 100);
                            int grade = rating(1, score);
                            if (!levelOver) {
                                stopJingles();
                                playJingle(32, 1);
                                uiStates[1610] = 2;
                                if (levelTime <= parTime) {
                                    showMessage(194, 118, -1, false);
                                }
                                // Picks one of three messages for the grade; random must not be
                                // negative here.
                                showMessage(182 + grade * 3 + random() % 3, 118, -1, false);
                            }
                        }
                        if ((resultTime += delta) > 2000) {
                            phase++;
                            queueEvent(4, 27, 1, -1);
                        }
                    }
                    if (phase >= 2) {
                        checkCollisions();
                        // Running over twice the par time ends the level as a time-out.
                        if (!levelOver && levelTime > 2 * parTime) {
                            levelOver = true;
                            timeUp = true;
                            phase = 3;
                            showMessage(195, 118, -1, false);
                        }
                    }
                }
                break;
            case 4400:
                updateScore(delta);
                break;
            default:
                break;
        }
        // A held touch keeps dragging the cursor on the drawing screen every frame.
        if (touchSupported && pointerHeld) {
            if (state == 4200) {
                dragCursor(pointerX, pointerY);
            }
        }
        updateTransitions(delta);
        if (tutorialMode) {
            updateTutorial(delta);
        }
    }

    private static void releasePendingSounds() {
        if (effectSound != -1 && isSoundActive(effectSound)) {
            stopSound(effectSound);
        }
        effectSound = -1;
        if (musicSound != -1 && isSoundActive(musicSound)) {
            stopSound(musicSound);
        }
        musicSound = -1;
    }

    private static void playMusic(int index) {
        int sound = createSound(resourceNames[index], soundFormat(index));
        // Integer.MAX_VALUE is used as the loop count so the music keeps repeating.
        setLoopCount(sound, Integer.MAX_VALUE);
        setVolume(sound, 128);
        startSound(sound, 196621, 1);
        musicSound = sound;
    }

    // Returns a colour, or a size packed as width << 16 | height, for a label id
    private static int getColorForId(int key) {
        if (key >= 300 && key <= 303) {
            return 4390925;
        }
        if (key == 304) {
            return 11272202;
        }
        if (key == 306) {
            // Caches the score text width in labelWidth as a side effect.
            return (labelWidth = textWidth(5, formatNumber(totalScore))) << 16 | getFontHeight(5);
        }
        if (key == 307) {
            int count = 1;
            if (!tutorialMode) {
                // The tries count shows 1 in tutorial mode whatever the stored attempt count is.
                count = attemptCount;
            }
            return textWidth(5, formatTries(count)) << 16 | getFontHeight(5);
        }
        if (key != 500 && key != 504 && key != 505) {
            if (key != 501 && key != 508) {
                if (key == 502) {
                    return 4325428;
                }
                if (key == 503) {
                    return 5046299;
                }
                if (key == 600) {
                    if (currentLevel >= 15) {
                        // Level names get a size only from level 15 on; earlier levels return 0.
                        return textWidthOf(levelNameIds[currentLevel]) << 16 | 0x4b;
                    }
                    return 0;
                }
                return 0;
            }
            // Ids 501 and 508 return 0x400000 with a low part of 23, or 27 for 508.
            return 0x400000 | 23 + (key == 508 ? 4 : 0);
        }
        // Ids 500, 504 and 505 return an offset of 64, or 109 for 504 and 505, with 23 in the low
        // bits.
        labelOffset = 64;
        if (key == 504 || key == 505) {
            labelOffset += 45;
        }
        return labelOffset << 16 | 0x17;
    }
}
