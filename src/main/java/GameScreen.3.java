import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] palette;
    private static int bestScore2;
    private static int frameCount;
    private static byte[] chunkTypePalette = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[39206];
    private static byte[] imageData = new byte[39206];
    private static int[] colorTable = new int[625];
    private static int animFrame4 = 0;
    private static int tickCount2 = 0;
    private static int phase = 0;
    private static int animSpeed2 = 1;
    private static boolean[] loadedFlags;
    private static int currentLevel4;
    private static byte[][] dataChunks;
    private static PlayerListener playerListener = new PlaybackListener();
    private static boolean musicOn = false;
    private static Font font = Font.getFont(64, 1, 16);
    private static int focusIndex2 = -1;
    private static int clipX;
    private static int clipY;
    private static int clipHeight;
    private static int elapsedMs;
    private static int frameDelta;
    private static boolean needsRedraw;
    private static int lives;
    private static int dragDistance;
    private static int cursorY;
    private static byte[] options;
    private static byte[] alphaBytes;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean menuActive;
    private static boolean vibrateEnabled;
    private static byte currentMode;
    private static boolean dirty2;
    private static int cursorX;
    private static int pointerX;
    private static int pointerY;
    private static int cellH;
    private static int baseHeight;
    private static boolean gameOverFlag;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[417];
    private static boolean initDone = false;
    private static int[] keyQueue = new int[20];
    private static boolean[] flagTable = new boolean[304];
    private static boolean[] buttonHeld = new boolean[20];
    private static int currentLevel = 0;
    private static boolean focusLost;
    private static Graphics graphics2;
    private static Graphics backBuffer;
    private static boolean fullscreen = false;
    private static boolean dirty3;
    private static boolean isLoaded;
    private static boolean isActive;
    private static boolean active;
    public static boolean audioEnabled;
    private static boolean paused;
    private static DeviceHolder midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int animStep;
    private static Object lock = new Object();
    private static boolean bgmPlaying;
    private static boolean introDone;
    private static boolean creditsShown;
    private static boolean fireHeld;
    private static boolean hasSaveData;
    private static boolean hasSelection;
    private static int[] buttonIds = new int[5];
    private static int[] buttonStates = new int[5];
    private static int focusIndex;
    private static int menuScroll;
    private static int currentLevel2;
    private static int cameraX;
    private static int cameraY;
    private static int pendingLevel;
    private static int bestScore;
    private static boolean paused2;
    private static boolean layoutDirty;
    private static Actor2[] actorPool;
    private static int[] actorTypes;
    private static int cellWidth;
    private static int[] coinValues;
    private static int boardX;
    private static int anchorX2;
    private static int anchorY2;
    private static int boostTimer;
    private static int fuel;
    private static Enemy[] eventQueue;
    private static int scrollOffset;
    private static int animOffset;
    private static int scrollTarget;
    private static int playerMaxHealth;
    private static int flingAccum;
    private static int keyState;
    private static int bulletSpeed;
    private static boolean gameLost;
    private static int normalVolume;
    private static int checkpointY;
    private static String errorText;
    private static int savedLeft;
    private static int parallaxY;
    private static int cloudOffset;
    private static int savedHeight;
    private static String helpText;
    private static boolean helpVisible;
    private static int menuItemCount;
    private static int menuSelected;
    private static int optionSelected;
    private static int optionCount;
    private static int contentLeft;
    private static int contentTop;
    private static int barX;
    private static int barY;
    private static int barWidth;
    private static int barHeight;
    private static int anchorX4;
    private static int anchorY4;
    private static int[] levelTimes;
    private static byte[] levelFlags;
    private static int[] eventQueue2;
    private static boolean facingLeft;
    private static boolean levelImageIndexFlag;
    private static int[] hitboxes;
    private static Actor[] actions;
    private static int[] highlightStates;
    private static int comboCount;
    private static int comboTimer;
    private static int dragStartX;
    private static int dragStartY;
    private static int idleTime;
    private static boolean confirmPending;
    private static boolean showHud;
    private static boolean hasHighlight;
    private static int lastSelection;
    private static int hudMode;
    private static int[] hudOffsets;
    private static boolean tutorialShown;
    private static boolean firstRun;
    private static boolean cancelPending;
    private static int[] candidateBuf;
    private static boolean inventoryOpen;
    private static int inventorySize;
    private static int inventoryIndex;
    private static int bonusLevel;
    private static short[] sineTable;
    private static short[] bossTable;
    private static short[] effectTable;
    private static int bossIndex;
    private static int[] boardFlags;
    private static int[] colOffsets;
    private static int[] posYs;
    private static int[] rowOffsets;
    private static int[] scoreTable;
    private static int[] cursorPath;
    private static int[] cellOffsets;
    private static int[] collisionMap;
    private static int[] decoMap;
    private static int[] neighborCells;
    private static int[] slotValues;
    private static int[] gridCells;
    private static int[] quadValues;
    private static int[] levelRewards;
    private static int[] columnValues;
    private static int[] bonusPoints;
    private static int[] bonusTimers;
    private static Animation[] animations;
    private static int animFrame2;
    private static boolean animFlipY;
    private static int animSeq;
    private static int cameraSmoothing;
    private static int loadedStage;
    private static boolean demoMode;
    private static int musicChannel;
    private static int activeLevel;
    private static boolean autoAdvance;
    private static int achievementFlags;
    private static int[] compactSlotStates;
    private static int achievementBits;
    private static int musicShiftB;
    private static int unlockMask;

    // Codes of 65536 and above hold a count in the high half and an offset into shortTable in the low half.
    private static boolean matchesCode(final int keyCode, final int code) {
        if (code < 65536) {
            return keyCode == code;
        }

        // A count of zero in the high half matches nothing, so the method returns false.
        for (int i = 0; i < code >> 16; ++i) {
            if (shortTable[(code & 0xFFFF) + i] == keyCode) {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint() {
        dirty3 = false;
        fullscreen = true;
        this.repaint();
        // serviceRepaints blocks until paint has run, so the caller sees the frame completed on
        // return.
        this.serviceRepaints(); // Synchronously wait for repaint
    }

    public final void paint(final Graphics g) {
        focusIndex2 = -1;

        // Paints only after requestRepaint sets fullscreen. Any other system repaint returns early
        // and keeps the last frame.
        if (fullscreen) {
            fullscreen = false;
        } else {
            return;
        }

        graphics2 = g;
        backBuffer = g;

        if (active) {
            // Draws a loading box whose trailing dots cycle through 1 to 3 as cursorX advances.
            // The width is sized for the three-dot form plus a quarter, so the box does not
            // jitter.
            if (dirty2) {
                String message = strings[19];

                for (int i = 0; i < 1 + cursorX % 3; ++i) {
                    message = message + '.';
                }

                ++cursorX;
                final int textWidth = measureText(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                final int height = font.getHeight();
                final int boxHeight = height << 1;
                final int boxY = 118 - (height >> 1) - height;
                graphics2.setColor(0);
                graphics2.fillRect(-1 + (120 - (boxWidth >> 1)), boxY + 2, boxWidth, boxHeight);
                graphics2.setColor(7829367);
                graphics2.fillRect(120 - (boxWidth >> 1), boxY, boxWidth, boxHeight);
                graphics2.setColor(16777215);
                graphics2.drawRect(120 - (boxWidth >> 1), boxY, boxWidth, boxHeight);
                drawText(0, message, 120 - (measureText(0, strings[19] + "...") >> 1), 118, 36);
                dirty2 = false;
            } else {
                drawProgressBar();
            }
        } else if (!isActive) {
            layoutDirty = false;
            setClipRect(0, 0, 240, 237);

            int currentSubState2;
            if (fireHeld) {
                currentSubState2 = 0;
                if (hasSelection && focusIndex >= 0) {
                    currentSubState2 = buttonIds[focusIndex];
                }

                drawScreen(currentSubState2);
            } else if (creditsShown) {
                clearLevel();
                paintScreen(peekState());
            } else {
                bgmPlaying = true;
                currentSubState2 = 0;
                if (hasSelection && focusIndex >= 0) {
                    currentSubState2 = buttonIds[focusIndex];
                }

                drawScreen(currentSubState2);
            }
        } else if (isActive || !isLoaded) {
            final int currentSubState = peekState();
            paintScreen(currentSubState);
        }

        // The band below y = 237 is cleared to black on every paint. The clip is then restored to
        // the 240×237 play area.
        graphics2.setColor(0);
        setClipRect(0, 237, 240, 141);
        graphics2.fillRect(0, 237, 240, 141);
        setClipRect(0, 0, 240, 237);
        // Setting dirty3 signals to waiting loops that this frame has finished painting.
        dirty3 = true;
    }

    private static void waitForRepaint() {
        // Does nothing unless the previous frame has completed. Otherwise it forces a repaint with
        // the loading box active and spins in 10 ms sleeps until paint sets dirty3 again.
        if (!dirty3) {
            return;
        }

        paused = false;
        active = true;
        instance.requestRepaint();

        do {
            try {
                Thread.sleep(10L);
            } catch (final Exception e) {
            }
        }

        while (!dirty3);

        active = false;
    }

    private static boolean openUrl(final String url) {
        try {
            // Exits the application only when the platform requires exit before it can handle the
            // request. Returns false only if the request throws.
            if (midlet.platformRequest(url)) {
                quitApp();
            }
        } catch (final Exception exception) {
            return false;
        }

        return true;
    }

    public final void run() {
        menuActive = false;
        dirty3 = true;
        keyState = 0;
        startTimer(0, 0);
        animOffset = 0;
        flingAccum = 0;
        playerMaxHealth = 0;
        errorText = null;

        // Loads fixed-size tables from resource "i" in order: 2360 bytes, then 2414 shorts, then
        // 193 ints. The reads must keep this order and these counts. A failure leaves the
        // remaining tables unset.
        try {
            openResource("i", 0L);
            alphaBytes = new byte[2360];
            readFully(0, 2360, alphaBytes);
            shortTable = new short[2414];

            for (int i = 0; i < 2414; ++i) {
                shortTable[i] = resourceStream.readShort();
            }

            intTable = new int[193];

            for (int i = 0; i < 193; ++i) {
                intTable[i] = resourceStream.readInt();
            }

            closeStream();
        } catch (final Exception exception) {
        }

        // menuActive is set true only at the end of this block, so the one-time initialisation is
        // skipped after it has completed once.
        if (!menuActive) {
            cursorY = (int) System.currentTimeMillis();
            elapsedMs = 0;
            lives = 0;
            dragDistance = 0;
            resetTimer();

            // A missing options record, or one that is not exactly 20 bytes, is replaced with
            // defaults.
            if ((options = readRecord("ropt")) == null || options.length != 20) {
                options = new byte[20];

                for (int i = 0; i < 20; ++i) {
                    options[i] = 0;
                }

                options[0] = 1;
                options[1] = 1;
                options[2] = 0;
            }

            // The saved mode in options[2] is moved into currentMode and then cleared in the
            // stored copy.
            options[0] = 0;
            currentMode = options[2];
            options[2] = 0;
            loadSoundData(0);
            actorPool = new Actor2[250];

            for (int i = 0; i < 250; ++i) {
                actorPool[i] = new Actor2();
            }

            coinValues = new int[250];
            boardX = 0;
            actorTypes = new int[4];
            eventQueue = new Enemy[25];

            for (int i = 0; i < 25; ++i) {
                eventQueue[i] = new Enemy();
            }

            resetEventQueue();
            cellWidth = 1;
            initScene();
            creditsShown = true;
            pendingLevel = -1;
            hasSaveData = false;
            hasSelection = false;
            cameraX = -1;
            bestScore = -1;
            fireHeld = false;
            paused2 = false;
            inventoryOpen = false;
            unlockMask = 0;
            tutorialShown = false;
            firstRun = true;
            comboTimer = 0;
            comboCount = 0;
            bonusLevel = 0;
            highlightStates = new int[16];
            candidateBuf = new int[20];

            // 512-step sine table scaled by 1024, built with a fixed-point recurrence
            short[] sineBuf = new short[512];
            // Seeds of the recurrence in 2^30 fixed point: 1073741824 is 1.0, so sin(90°) = 1.0
            // and cos of one step (2π/512) ≈ 0.99992. Shifting right by 20 turns these into
            // 1024-scaled entries.
            long prevSine = 1073741824L;
            long curSine = 1073660973L;
            // Index 128 is 90 degrees in a 512-step circle, so 1024 means 1.0. Index 129 holds the
            // next step, and the loop fills 130..255 from these two seeds.
            sineBuf[128] = 1024;
            sineBuf[129] = 1023;

            for (int step = 2; step < 128; ++step) {
                // Chebyshev step s(n+1) = 2·cos(θ)·s(n) − s(n−1). 2147321946 is 2·cos(θ) in 2^30
                // fixed point, so the product shifted by 30 stays in the same scale. Long
                // arithmetic keeps the product from overflowing.
                final long nextSine = (curSine * 2147321946L >> 30) - prevSine;
                // The & 0x1FF mask wraps indices into 0..511, so step + 128 walks from 90 degrees
                // toward 180 degrees.
                sineBuf[step + 128 & 0x1FF] = (short) (int) (nextSine >> 20);
                prevSine = curSine;
                curSine = nextSine;
            }

            // Fills 256..384 by negating 128..256, using sin(270° − x) = −sin(90° + x). Step 0
            // sets index 384 (270°) to −1024.
            for (int step = 127; step >= 0; --step) {
                sineBuf[384 - step & 0x1FF] = (short) (-sineBuf[step + 128 & 0x1FF]);
            }

            // Fills the last quarter and wraps through index 0 by negating the half-turn entry,
            // sin(x + 180°) = −sin(x). For step 128, index 512 & 0x1FF = 0 gets −sineBuf[256].
            for (int step = 255; step > 0; --step) {
                sineBuf[step + 384 & 0x1FF] = (short) (-sineBuf[step + 128 & 0x1FF]);
            }

            sineTable = sineBuf;

            cancelPending = true;
            hudMode = 0;
            hudOffsets = new int[4];
            inventorySize = -1;
            inventoryIndex = -1;
            actions = new Actor[6];

            for (int i = 0; i < 6; ++i) {
                actions[i] = new Actor();
            }

            reset();
            bossIndex = 0;
            animSeq = 0;
            cameraSmoothing = 1;
            animFlipY = false;
            loadedStage = -1;
            boardFlags = new int[9];
            colOffsets = new int[3];
            posYs = new int[3];
            rowOffsets = new int[3];
            scoreTable = new int[3];
            gridCells = new int[324];
            quadValues = new int[4];
            levelRewards = new int[4];
            cursorPath = new int[3];
            cellOffsets = new int[3];
            collisionMap = new int[3];
            decoMap = new int[3];
            neighborCells = new int[9];
            slotValues = new int[3];
            columnValues = new int[3];
            bonusPoints = new int[3];
            bonusTimers = new int[3];
            demoMode = false;
            musicChannel = -1;
            activeLevel = -1;
            musicShiftB = -1;
            achievementFlags = 0;
            achievementBits = 0;
            autoAdvance = false;
            setScene(0);
            compactSlotStates = new int[3];
            animations = new Animation[8];

            for (int i = 0; i < 8; ++i) {
                animations[i] = new Animation();
            }

            animFrame2 = 0;
            levelFlags = new byte[11];
            eventQueue2 = new int[11];
            hitboxes = new int[2];
            resetState();
            levelImageIndexFlag = false;
            inventoryOpen = true;
            loadStrings(0);
            menuActive = true;
            loadSprite(0);
            vibrateEnabled = true;
        }

        isLoaded = false;
        isActive = false;
        active = false;
        paused = false;
        dirty2 = false;
        audioEnabled = false;
        showMenu();
        resetInput();

        mainLoop: while (true) {
            // A null gameThread is the stop signal from shutdown. It is checked after every step
            // that can take a while, so the thread exits promptly.
            if (gameThread == null) {
                return;
            }

            bgmPlaying = false;

            // While audioEnabled is true the loop only sleeps 100 ms per pass and handles no input
            // or updates.
            do {
                if (!audioEnabled) {
                    updateTimer();

                    if (initDone) {
                        initDone = false;
                        gameOverFlag = true;
                    } else {
                        gameOverFlag = false;
                    }

                    // Queued key events are drained in arrival order. buttonHeld[slot] marks a
                    // press and its absence marks a release. flagTable remembers which codes are
                    // down so that each release is handled once.
                    for (int slot = 0; slot < currentLevel; ++slot) {
                        final int keyCode = keyQueue[slot];

                        if (buttonHeld[slot]) {
                            flagTable[keyCode] = true;

                            if (keyState != 0) {
                                boolean handled;

                                // Any branch that sets handled true skips the normal press
                                // handling for that key slot.
                                check: {
                                    if ((keyState & 0x1) == 1) {
                                        if (matchesCode(keyCode, 131088)) {
                                            moveSelection(4);
                                            handled = true;
                                            break check;
                                        }

                                        if (matchesCode(keyCode, 131090)) {
                                            moveSelection(2);
                                            handled = true;
                                            break check;
                                        }
                                    }

                                    // A pointer press (code 251) inside the bar rectangle records
                                    // the press position and volume baseline. gameLost is set only
                                    // when neither soft button area is under the pointer.
                                    if ((keyState & 0x2) == 2 && matchesCode(keyCode, 251)) {
                                        gameLost = false;

                                        if (pointerX > barX && pointerY > barY
                                                && pointerX < barX + barWidth && pointerY < barY + barHeight) {
                                            if (!isRightButtonHit() && !isLeftButtonHit()) {
                                                gameLost = true;
                                            }

                                            normalVolume = animOffset;
                                            checkpointY = pointerY;
                                        }
                                    }

                                    handled = false;
                                }

                                if (handled) {
                                    continue;
                                }
                            }

                            boolean consumed;

                            if (matchesCode(keyCode, 251)) {
                                setMode2(2);
                                anchorX2 = getPointerX();
                                anchorY2 = getPointerY();
                                fuel = 0;
                                boostTimer = 0;
                                final int itemIndex = readSample(getPointerX(), getPointerY());
                                setRegister(0, 251);
                                applyActorFlags(itemIndex, 1);
                                setDragMode(2);
                                final boolean hit = itemIndex != 0;
                                endPointerMode();
                                consumed = hit;
                            } else {
                                consumed = tryMoveActor(keyCode, true);
                            }

                            if (!consumed) {
                                if (!isActive) {
                                    if (!introDone && !fireHeld) {
                                        if (creditsShown) {
                                            if (hasSaveData && matchesCode(keyCode, 327709)) {
                                                creditsShown = false;
                                                handleConfirm(1);
                                                showMenu();
                                                resetInput();
                                            }
                                        } else {
                                            switch (currentLevel2) {
                                                case 1: {
                                                    int focusedMenuIndex = 0;

                                                    if (hasSelection && focusIndex >= 0) {
                                                        focusedMenuIndex = buttonIds[focusIndex];
                                                    }

                                                    handleMenuKey(keyCode, focusedMenuIndex);
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }
                                    }
                                } else {
                                    handleKeyEvent(keyCode, 1);
                                }
                            }
                        } else if (flagTable[keyCode]) {
                            flagTable[keyCode] = false;
                            boolean consumed;

                            if (matchesCode(keyCode, 251)) {
                                setMode2(2);
                                final int itemIndex = readSample(getPointerX(), getPointerY());
                                setRegister(0, 251);
                                applyActorFlags(itemIndex, 2);
                                setDragMode(1);
                                final boolean hit = itemIndex != 0;
                                endPointerMode();
                                consumed = hit;
                            } else {
                                consumed = tryMoveActor(keyCode, false);
                            }

                            if (!consumed) {
                                if (!isActive) {
                                    // A pointer release over a soft button area is replayed as key
                                    // codes 58 or 59, and the loop moves to the next slot without
                                    // clearing paused2.
                                    if (matchesCode(keyCode, 251) && keyState == 0
                                            && (currentLevel2 == 0 || currentLevel2 == 5) && currentLevel2 != 2) {
                                        if (isLeftButtonHit()) {
                                            instance.keyPressed(58);
                                            instance.keyReleased(58);
                                            continue;
                                        }

                                        if (isRightButtonHit()) {
                                            instance.keyPressed(59);
                                            instance.keyReleased(59);
                                            continue;
                                        }
                                    }

                                    paused2 = false;
                                } else {
                                    handleKeyEvent(keyCode, 2);
                                }
                            }
                        }
                    }

                    // Resetting the count empties the key queue after every event in it has been
                    // handled.
                    currentLevel = 0;

                    if (gameThread == null) {
                        return;
                    }

                    if (keyState != 0) {
                        handleKeys();
                    }

                    update();

                    if (isActive) {
                        if (!updateLevel()) {
                            if (gameThread == null) {
                                return;
                            }

                            resetTimer();
                            isLoaded = false;
                            isActive = false;
                            paused = false;
                            showMenu();
                            resetInput();
                        }
                    } else if (!advanceState()) {
                        if (gameThread == null) {
                            return;
                        }

                        paused = false;
                        isActive = true;

                        if (!isLoaded) {
                            unloadSprite(1);
                            handleConfirm(2);
                            resetTimer();
                            isLoaded = true;
                            resetLevel();
                        } else if (helpText != null) {
                            layoutText(savedLeft, parallaxY, helpText, cloudOffset, savedHeight, false, helpVisible);
                            barX = menuItemCount;
                            barY = menuSelected;
                            barWidth = optionSelected;
                            barHeight = optionCount;
                            anchorX4 = contentLeft;
                            anchorY4 = contentTop;
                            keyState = bulletSpeed;
                        }

                        resetInput();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    updateScroll2();

                    // When paused, waits until the repaint finishes and focus was not lost during
                    // the wait.
                    if (paused) {
                        instance.requestRepaint();

                        do {
                            focusLost = false;

                            try {
                                Thread.sleep(10L);
                            } catch (final Exception exception) {
                            }
                        }

                        while (!dirty3 || focusLost);

                        paused = false;
                    } else {
                        if (gameThread == null) {
                            return;
                        }

                        try {
                            Thread.sleep(10L);
                        } catch (final Exception exception) {
                        }
                    }

                    // With no level active and idle flagged, after 10 s without activity the
                    // thread blocks on lock for up to 10 s.
                    final boolean idle = !isActive & bgmPlaying;

                    boolean timedOut = false;
                    if (animStep + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }

                    if (idle & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (final Exception e) {
                                // An interrupted wait counts as activity, which restarts the
                                // 10-second idle window.
                                animStep = (int) System.currentTimeMillis();
                            }
                        }
                    }

                    continue mainLoop;
                }

                try {
                    Thread.sleep(100L);
                } catch (final Exception exception) {
                }
            }

            while (gameThread != null);

            return;
        }
    }

    /**
     * Clearing gameThread first lets the run loop exit at its next check, before sound stops and
     * options are saved.
     */
    public static void shutdown() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    private static void quitApp() {
        midlet.destroyApp(false);
    }

    private static void restartGame() {
        stopSound();
        isActive = false;
        showMenu();
    }

    private static void showMenu() {
        if (creditsShown) {
            loadStrings(1);
            options[0] = 0;
            enterMenu(7);
            return;
        }

        introDone = false;
        focusIndex = -1;

        if (isLoaded) {
            if (bestScore != -1) {
                enterScreen(bestScore);
                bestScore = -1;
            } else {
                enterScreen(2);
            }

            stopSound();
            return;
        }

        loadSprite(1);
        loadStrings(2);

        if (!hasSelection) {
            try {
                String url;

                // A missing, empty or placeholder "GMGL" URL property sets table entry 1594 to 2.
                // Any exception from the lookup does the same.
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("") || url.equals("GMGL")) {
                    shortTable[1594] = 2;
                }
            } catch (final Exception e) {
                shortTable[1594] = 2;
            }

            // Insert item 14 into list 0 right after the entry that follows item 1
            final int firstIndex = indexOfItem(0, 1);
            final short listBase = shortTable[1523];
            final short nextItem = shortTable[1459 + (listBase + 4 + firstIndex)];
            final int newId = 14;
            final int insertAt = indexOfItem(0, nextItem);
            final short base = shortTable[0 + 1523];

            for (int i = shortTable[1459 + (base + 2)] - 1; i > insertAt; --i) {
                shortTable[1459 + (base + i + 3)] = shortTable[1459 + (base + i + 2)];
            }

            shortTable[1459 + (base + insertAt + 3)] = (short) newId;

            if (!hasSelection) {
                prepareLevel();
                dragStartX = -1;
                dragStartY = -1;
                confirmPending = false;
                showHud = true;
                idleTime = 0;
                lastSelection = -1;
                hasHighlight = false;
                facingLeft = false;
                hasSelection = true;
            }
        }

        enterScreen(0);

        // A level queued in pendingLevel is entered after the base screen and then cleared to −1.
        if (pendingLevel != -1) {
            enterScreen(pendingLevel);
            pendingLevel = -1;
        }
    }

    private static boolean advanceState() {
        if (creditsShown) {
            // The attract scene is set up only once, and only when there is no save data and fire
            // is not held. A synthesized key press starts it.
            if (!hasSaveData && !fireHeld) {
                initScene();
                prepareLevel();
                instance.keyPressed(shortTable[20] - 204);
                hasSaveData = true;
            }

            paused = true;
            return true;
        } else if (introDone) {
            int state5 = 0;

            if (hasSelection && focusIndex >= 0) {
                state5 = buttonIds[focusIndex];
            }

            onStateChange(state5, 1, 1);
            return false;
        }

        int currentSubState3 = 0;

        if (hasSelection && focusIndex >= 0) {
            currentSubState3 = buttonIds[focusIndex];
        }

        final int state3 = currentSubState3;
        flushIfReady();

        if (state3 == 6) {
            // Each step is capped at 400 ms, so a long stall cannot advance the queue or idle time
            // by a large jump.
            advanceQueue(400 <= frameDelta ? 400 : frameDelta);
        } else if (state3 != 7 && state3 != 8) {
            if (state3 == 0) {
                idleTime += 400 <= frameDelta ? 400 : frameDelta;
            }
        } else {
            clearLevel();
        }

        paused = true;
        return true;
    }
}
