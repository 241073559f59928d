import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * Main game canvas. Sprites are stored as packed palette-indexed pixel data and are
 * turned into PNG images in memory before being handed to {@link Image#createImage}.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crc;
    // write position inside pixelBuffer while a PNG is being built
    private static int pngLength;
    // size of the last PNG built
    private static int pngSize;
    private static byte[] chunkTypeHeader = "IHDR".getBytes();
    private static byte[] chunkTypePalette = "PLTE".getBytes();
    private static byte[] trnsChunk = "tRNS".getBytes();
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static short[][] palettes;
    private static boolean palettesLoaded = false;
    // data of the PNG chunk being written
    private static byte[] chunkData = new byte[4096];
    private static byte[] pixelBuffer = new byte[39206];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    // untransformed copy of the current sprite's pixels
    private static byte[] originalPixels = new byte[39206];
    private static int pixelOffset;
    private static Image[] images = new Image[626];
    private static int[] transformCodes = new int[625];
    private static int dataOffset;
    private static int soundStartTime = 0;
    private static int soundPriority = 0;
    private static int soundDuration = 0;
    private static int soundLoopCount = 1;
    private static boolean[] soundBanksLoaded;
    private static int playingTrack;
    private static byte[][] soundChunks;
    private static PlayerListener playerListener = new PlaybackListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean soundTablesReady = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int currentFontId = -1;
    private static int fontFrame = -1;
    private static Graphics fontGraphics = null;
    private static int clipRectX;
    private static int clipRectY;
    private static int clipRectWidth;
    private static int clipRectHeight;
    private static int frameNumber;
    private static int gameTime;
    private static int activeTime;
    private static int frameDelta;
    private static boolean blinkOn;
    private static int blinkTime;
    private static boolean stateChanged;
    private static int clockTime;
    private static int previousTime;
    private static int timeSampleCount;
    private static int averageFrameTime;
    private static int clockBase;
    private static int[] frameTimestamps = new int[4];
    private static byte[] optionRecord;
    private static byte[] byteData;
    // sprite group starts at 833, first image of each sprite at 843
    private static short[] shortData;
    private static int[] intData;
    private static boolean loadingComplete;
    private static boolean startupDone;
    private static byte storedVolume;
    private static boolean layoutInProgress;
    private static int loadingDotStep;
    private static int pointerX;
    private static int pointerY;
    private static int pressX;
    private static int pressY;
    private static boolean pointerEventInFrame;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[417];
    private static boolean pointerEventPending = false;
    private static boolean pointerDragging;
    private static int[] keyQueueCodes = new int[20];
    private static boolean[] keysDown = new boolean[304];
    private static boolean[] keyQueuePressed = new boolean[20];
    private static int keyQueueLength = 0;
    private static boolean inputArrived;
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    private static boolean paintRequested = false;
    private static boolean paintDone;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataStream;
    private static DataInputStream inputStream;
    private static boolean sessionLoaded;
    private static boolean gameMode;
    private static boolean loadingShown;
    public static boolean loopSuspended;
    private static boolean redrawNeeded;
    private static DeviceHolder midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int lastActivityMillis;
    private static Object lock = new Object();
    private static boolean idleAllowed;
    private static boolean leaveRequested;
    private static boolean startupPrompt;
    private static boolean confirmationOpen;
    private static boolean startupSceneStarted;
    private static boolean menusReady;
    private static int confirmationItem;
    private static int[] menuStack = new int[5];
    // node of the notice being shown
    private static int noticeNode;
    private static int[] menuFocusStack = new int[5];
    private static int[] menuEntries = new int[9];
    private static int menuTop;
    private static int menuFocus;
    private static int menuEntryCount;
    private static int currentMenuType;
    private static int menuTitleIndex;
    private static int menuScrollRow;
    private static int pendingMenu;
    private static int queuedGameMenu;
    private static int menuVisibleRows;
    private static String menuText;
    private static boolean menuLaidOut;
    private static boolean flagA;
    private static int inputMode;
    private static Actor2[] actorPool;
    private static int actorCount;
    private static int[] eventParams;
    private static int nextNodeId;
    private static int[] freeNodeSlots;
    private static int freeNodeCount;
    private static int stepAccumulator;
    private static int pointerMode;
    private static int dragOriginX;
    private static int dragOriginY;
    private static int lastPointerX;
    private static int lastPointerY;
    private static int touchedNode;
    private static int horizontalDragNode;
    private static int verticalDragNode;
    private static int pointerSpeedX;
    private static int pointerSpeedY;
    private static int focusNode;
    private static int elapsedTicks;
    private static int nearestNode;
    private static Enemy[] keyBindings;
    private static int keyBindingCount;
    private static int currentNode;
    private static int childrenMinX;
    private static int childrenMinY;
    private static int childrenMaxX;
    private static int childrenMaxY;
    private static int textScroll;
    private static int brakeForce;
    private static int playerHealth;
    private static int scrollStartTime;
    private static int scrollDistance;
    private static int flingVelocity;
    private static int flingAccum;
    private static int textScrollMode;
    private static int bulletCount;
    private static int savedTextScrollMode;
    private static boolean textDragging;
    private static int dragStartScroll;
    private static int lastDragY;
    private static int dragDelta;
    private static boolean flingPending;
    private static String laidOutText;
    private static short[] textRuns = new short[1200];
    private static short[] lineTops = new short[200];
    private static short[] inlineItems = new short[80];
    private static int runCount;
    private static int itemDataCount;
    private static int scrollLineCount;
    private static int textLineCount;
    private static int pageHeight;
    private static int contentHeight;
    private static int pageWidth;
    private static int savedLayoutMode;
    private static int viewY;
    private static int linesPerPage;
    private static int pageCount;
    private static int lastScrollLine;
    private static int savedFont;
    private static int savedTextWidth;
    private static int savedHeight;
    private static String savedText;
    private static boolean savedCentered;
    private static int savedTextBoxX;
    private static int savedTextBoxY;
    private static int savedTextBoxWidth;
    private static int savedTextBoxHeight;
    private static int savedTextOriginX;
    private static int savedTextOriginY;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textOriginX;
    private static int textOriginY;
    private static int maxLineWidth;
    private static int textBoxFont;
    private static int scrollLine;
    private static boolean isLayoutReady;
    private static Random random;
    private static int[] hitRegions;
    private static int[] frameOffsets;
    private static int regionCount;
    private static byte[] awardStates;
    private static int[] awardPanels;
    private static int awardStrip;
    private static int newAwardsButton;
    private static int focusedAward;
    private static boolean showingNewAwards;
    private static boolean musicResumePending;
    private static int currentMusic;
    private static int musicLoopCount;
    private static boolean hasPendingKey;
    private static int[] hitboxes;
    private static Actor[] noticeRing;
    private static int noticeHead;
    private static int noticeTail;
    private static int newestNotice;
    private static int hoverTarget;
    private static int emitterX;
    private static int emitterY;
    private static int noticeRingSize;
    private static int heldNoticeFlags;
    private static boolean noticesRestored;
    private static int heldNoticeCount;
    private static int[] stateStack;
    private static int stateDepth;
    private static int elapsed;
    private static int screenRoot;
    private static int rightSoftKeyNode;
    private static int leftSoftKeyNode;
    private static int lastItemMenu1;
    private static int lastItemMenu4;
    private static int mainMenuTime;
    private static boolean sessionOver;
    private static boolean showHud;
    private static boolean listScrolls;
    private static int focusedNode;
    private static int listNode;
    private static int listHeight;
    private static int movedItemCount;
    private static int[] movedItems;
    private static boolean dialogOpen;
    private static int pendingStart;
    private static boolean confirmSelected;
    private static boolean cancelSelected;
    private static boolean cancelPending;
    private static int[] candidateBuf;
    private static boolean inventoryOpen;
    private static int inventoryIndex;
    private static int musicSound;
    private static short[] softKeyIcons;
    private static int loadedResources;
    private static short[] sineTable;
    private static int inlineBarWidth;
    private static int amountTextWidth;
    private static boolean enemyActive;
    private static int drawCount;
    private static short[] iconTable;
    private static short[] bossTable;
    private static short[] effectTable;
    private static int progressAtStart;
    private static int[] ownedDesigns;
    private static int activeSlot;
    private static int currentJob;
    private static int tracingInProgress;
    private static int levelTier;
    private static int[] progressBySlot;
    private static int[] moneyBySlot;
    private static int[] dealCountBySlot;
    private static int[] grantedJobsBySlot;
    private static int unlockedSlots;
    private static int focusedSlot;
    private static int slotPickMode;
    private static int slotStrip;
    private static int slotConfirmButton;
    private static int[] slotLevels;
    private static int maxedSlots;
    private static int[] lastPickedItems;
    private static int[] tourLevels;
    private static int[] ownedJobTypes;
    private static int[] offeredJobs;
    private static int[] cardCounts;
    private static int[] jobStats;
    private static int[] criterionStars;
    private static int jobPay;
    private static int bonusB;
    private static int[] criterionRewards;
    private static int progressGain;
    private static int selectedJob;
    private static int introPanel;
    private static int cardList;
    private static int boardPhase;
    private static boolean fading;
    private static int overlayId;
    private static int lastChoice;
    private static int overlayCount;
    private static boolean firstCardPicked;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean exitReached;
    private static boolean cardsPageable;
    private static int designBoxMargin;
    private static int designBoxTop;
    private static int designBoxHeight;
    private static int designPageCount;
    private static int activeCategory;
    private static int pickedItem;
    private static int designPage;
    private static int designState;
    private static int designPageNode;
    private static int tourTimer;
    private static boolean tourStarted;
    private static int[] chosenItems;
    private static boolean designPreset;
    private static boolean firstDesignBuild;
    private static int designStrip;
    private static int[] categoryItems;
    private static int[] categoryItemCounts;
    private static int[] categoryItemsByTier;
    private static byte[] levelUpDesigns;
    private static int swingTimer;
    private static int swingAngle;
    private static int stageTime;
    private static int resultsStage;
    private static int stageDuration;
    private static int saveCount;
    private static int shownMoney;
    private static int countingReward;
    private static int sequenceStep;
    private static int sequenceTimer;
    private static int sequenceDelay;
    private static Animation[] messageQueue;
    private static int messageCount;
    private static int penStepTime;
    private static int pathIndex;
    private static boolean animLoop;
    private static boolean runFailed;
    private static boolean runTimedOut;
    private static int animStart;
    private static int runTime;
    private static int paintedTotal;
    private static int canvasX;
    private static int canvasY;
    private static boolean animVisible;
    private static boolean animFinished;
    private static int vibrationTime;
    private static int gauge;
    private static int animDelay;
    private static int tracingClock;
    private static int mistakes;
    private static boolean mistakePending;
    private static int gaugeDecayStart;
    private static int gaugeDecayFrom;
    private static boolean steering;
    private static int canvasFixedX;
    private static int canvasFixedY;
    private static int canvasEaseTime;
    private static int wipeTargetX;
    private static int wipeTargetY;
    private static int wipeMode;
    private static int wipeEaseTime;
    private static int wipeX;
    private static int wipeY;
    private static int wipeDwellTime;
    private static int tracingPhase;
    private static int readyTime;
    private static int parTime;
    private static int[] parTimes;
    private static byte[] jobTargets;
    private static byte[] dataB;
    private static byte[] designFeatures;
    private static byte[] starThresholds;
    private static byte[] dataE;
    private static int penCell;
    private static int penFracX;
    private static int penFracY;
    private static int pullCarryX;
    private static int pullCarryY;
    private static int bonusPhase;
    private static int bonusMeter;
    private static int bonusShown;
    private static int bonusShowTime;
    private static int bonusDecayTime;
    private static boolean clearCurveMarks;
    private static int scorePerCell;
    private static int aimX;
    private static int aimY;
    private static int steerTime;
    private static int aimLagX;
    private static int aimLagY;
    private static int penScreenX;
    private static int penScreenY;
    private static int pullStep;
    private static int[] pathCells;
    private static int[] directionDeltas;
    private static int[] penVelocity;
    private static int[] pathScores;
    private static int[] trailCells;
    private static int[] cellFlags;
    private static byte[] trailUnwiped;
    private static int[] curveRanges;
    private static int trailLength;
    private static int trailDrawFrom;
    private static int pathSearchStart;
    private static int pathSearchEnd;
    private static int dwellStat;
    private static int loadedStage;
    private static boolean mapPainted;
    private static boolean demoMode;
    private static int queuedLesson;
    private static int tutorialLesson;
    private static boolean autoAdvance;
    private static int tutorialScene;
    private static int sceneTime;
    private static int musicFade;
    private static int lessonEventsDone;
    private static int tutorialMoney;
    private static int[] tutorialUnlocks;
    private static int hintsShown;
    private static int musicShiftB;
    private static int lastUpdateMillis;

    /** Feeds the first {@code length} bytes of {@code data} into the running CRC-32. */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            crcTable = new int[256];
            for (int index = 0; index < 256; index++) {
                int value = index;
                for (int bit = 0; bit < 8; bit++) {
                    if ((value & 1) != 0) {
                        // This is the bit-reflected CRC-32 polynomial that PNG uses. The table is
                        // built once, on first use.
                        value = 0xedb88320 ^ value >>> 1;
                    } else {
                        value >>>= 1;
                    }
                }
                crcTable[index] = value;
            }
        }
        for (int i = 0; i < length; i++) {
            // Table-driven CRC-32, one byte at a time. The mask undoes sign extension of the data
            // byte.
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }
    }

    /** Stores a big-endian int in the chunk buffer. */
    private static void putInt(int offset, int value) {
        // PNG stores integers big-endian, most significant byte first.
        chunkData[offset] = (byte) (value >> 24);
        chunkData[offset + 1] = (byte) (value >>> 16);
        chunkData[offset + 2] = (byte) (value >>> 8);
        chunkData[offset + 3] = (byte) value;
    }

    private static void writeBytes(byte[] data, int length) {
        for (int i = 0; i < length; i++) {
            pixelBuffer[pngLength++] = data[i];
        }
    }

    private static void writeInt(int value) {
        pixelBuffer[pngLength++] = (byte) (value >> 24);
        pixelBuffer[pngLength++] = (byte) (value >>> 16);
        pixelBuffer[pngLength++] = (byte) (value >>> 8);
        pixelBuffer[pngLength++] = (byte) value;
    }

    /** Appends a PNG chunk of the given type whose data is in the chunk buffer. */
    private static void writeChunk(byte[] type, int length) {
        // The CRC restarts for every chunk. It covers the type and data but not the length field,
        // and it is stored inverted.
        crc = -1;
        writeInt(length);
        writeBytes(type, 4);
        writeBytes(chunkData, length);
        updateCrc(type, 4);
        updateCrc(chunkData, length);
        writeInt(~crc);
    }

    /**
     * Builds a PNG from the pixels starting at {@code offset} in the pixel buffer, using
     * stored (uncompressed) deflate blocks. Returns the offset after the pixels read.
     */
    private static int buildPng(int offset) {
        pngLength = 0;
        byte[] signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10};
        writeBytes(signature, 8);
        // A transposed sprite swaps width and height in the header, matching the layout
        // transposeImage wrote.
        int width = transposed ? imageHeight : imageWidth;
        int height = transposed ? imageWidth : imageHeight;
        int paletteId = paletteIndex;
        putInt(0, width);
        putInt(4, height);
        // IHDR uses bit depth 8 and color type 3 (indexed), with compression, filter and interlace
        // all 0. Each pixel byte is therefore one palette index.
        chunkData[8] = 8;
        chunkData[9] = 3;
        chunkData[10] = 0;
        chunkData[11] = 0;
        chunkData[12] = 0;
        writeChunk(chunkTypeHeader, 13);
        // Palette entry 0 is never filled from palettes. The loop starts at 1 and writes entry i
        // at byte i * 3.
        for (int i = 1; i < palettes[paletteId].length; i++) {
            // RGB565 to RGB888
            short color = palettes[paletteId][i];
            // Top bits are replicated into the low bits so the full range maps to full range. Red
            // 31 gives 248 + 7 = 255, and green 63 gives 252 + 3 = 255.
            int red = color >> 11 & 0x1f;
            chunkData[i * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            chunkData[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            chunkData[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(chunkTypePalette, palettes[paletteId].length * 3 + 3);
        // tRNS holds a single alpha byte, so it applies to palette index 0 only. Every other index
        // stays opaque.
        writeChunk(trnsChunk, 1);
        // This is the distance from pixelOffset to where pixel reading starts. flipImage and
        // transposeImage read originalPixels from this point.
        dataOffset = offset - pixelOffset;
        // zlib header
        chunkData[0] = 120;
        chunkData[1] = -38;
        writeChunk(idatTag, 2);
        int adlerA = 1;
        int adlerB = 0;
        // Each scanline carries one filter byte in front of its pixels. For example, width 10 and
        // height 4 gives 11 * 4 = 44 bytes.
        int remaining = (width + 1) * height;
        int written = 0;
        do {
            int blockLength = remaining;
            // Each block is capped at 4087 bytes because of the 5-byte stored-block header at
            // chunkData[0..4]. That makes 4092 bytes, which fits the 4096-byte chunk buffer.
            if (remaining > 4087) {
                blockLength = 4087;
            }
            remaining -= blockLength;
            for (int i = 0; i < blockLength; i++) {
                int value = 0;
                // every row starts with a zero filter byte
                if (written % (width + 1) != 0) {
                    value = pixelBuffer[offset];
                    offset++;
                }
                written++;
                chunkData[i + 5] = (byte) value;
                // Java bytes are signed, so a value such as -1 becomes 255 before it enters the
                // Adler-32 sums.
                if (value < 0) {
                    value += 256;
                }
                int sumA = adlerA + value;
                int sumB = adlerB + sumA;
                // Taking the modulus on every byte keeps both sums well inside int range, whatever
                // the image size.
                adlerA = sumA % 65521;
                adlerB = sumB % 65521;
            }
            // BFINAL is set only on the last block, and BTYPE 00 (stored) applies to every block.
            // A PNG decoder stops reading the stream at the final block.
            if (remaining == 0) {
                chunkData[0] = 1;
            } else {
                chunkData[0] = 0;
            }
            // LEN is little-endian. For 4087 the bytes are 0xF7 and 0x0F.
            chunkData[1] = (byte) blockLength;
            chunkData[2] = (byte) (blockLength >>> 8);
            // NLEN is the ones' complement of LEN. Decoders reject a block when it does not match.
            chunkData[3] = (byte) (0xffff - blockLength);
            chunkData[4] = (byte) (0xffff - blockLength >>> 8);
            writeChunk(idatTag, blockLength + 5);
        } while (remaining > 0);
        // The Adler-32 trailer is big-endian and follows the last deflate block in its own IDAT
        // chunk. Consecutive IDAT chunks form one zlib stream, so splitting it this way is
        // allowed.
        putInt(0, (adlerB << 16) + adlerA);
        writeChunk(idatTag, 4);
        writeChunk(iendTag, 0);
        pngSize = pngLength;
        return offset;
    }

    /**
     * The second argument is not used. The image is always decoded from offset 0 of data.
     */
    private static Image createImage(byte[] data, int ignored, int length) {
        return Image.createImage(data, 0, length);
    }

    /** Copies the saved pixels back into the pixel buffer, mirrored as requested. */
    private static void flipImage(boolean mirrorX, boolean mirrorY) {
        transposed = false;
        int step = 1;
        int rowSkip = 0;
        // The write starts at the same relative offset in pixelBuffer that the read starts at in
        // originalPixels.
        int target = pixelOffset + dataOffset;
        int source = dataOffset;
        if (mirrorX) {
            step = -1;
            target += imageWidth - 1;
            if (!mirrorY) {
                // Mirroring only in X writes each row backwards. After a row, the target is one
                // width before the row's start, so adding 2 * width lands on the next row's last
                // pixel. For example, width 4 adds 8.
                rowSkip = imageWidth << 1;
            }
        }
        if (mirrorY) {
            target += imageWidth * (imageHeight - 1);
            if (!mirrorX) {
                // Mirroring only in Y moves up one row. After a row, target is one width past its
                // start, so subtracting 2 * width reaches the start of the row above.
                rowSkip = -imageWidth << 1;
            }
        }
        // When both mirror flags are set, step is -1 and rowSkip is 0, so the whole image is
        // written in reverse order.
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pixelBuffer[target] = originalPixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    /** Copies the saved pixels back into the pixel buffer with rows and columns swapped. */
    private static void transposeImage(boolean mirrorX, boolean mirrorY) {
        transposed = true;
        // The output width is imageHeight, so each source row becomes an output column written
        // with stride imageHeight. After a row, rowSkip moves back up by width * height and over
        // by one column.
        int step = imageHeight;
        int rowSkip = -imageWidth * imageHeight + 1;
        int target = pixelOffset + dataOffset;
        int source = dataOffset;
        if (mirrorX && mirrorY) {
            step = -imageHeight;
            rowSkip = imageHeight * imageWidth - 1;
            target += imageWidth * imageHeight - 1;
        } else if (mirrorX) {
            // Mirroring in X here fills columns from right to left, so each row moves one column
            // left instead of right.
            rowSkip = -imageHeight * imageWidth - 1;
            target += imageHeight - 1;
        } else if (mirrorY) {
            rowSkip = imageHeight * imageWidth + 1;
            step = -imageHeight;
            target += imageHeight * (imageWidth - 1);
        }
        for (int row = 0; row < imageHeight; row++) {
            for (int column = 0; column < imageWidth; column++) {
                pixelBuffer[target] = originalPixels[source];
                target += step;
                source++;
            }
            target += rowSkip;
        }
    }

    /**
     * Returns the image index of a sprite, or of its variant with the given transform;
     * a code of 15 ends a sprite's list of variants.
     */
    private static int findFrame(int sprite, int transform) {
        // Values of 571 and above are taken as image indices directly, with no lookup.
        if (sprite >= 571) {
            return sprite;
        }
        int index = shortData[sprite + 843];
        if (transform != 0) {
            int code;
            do {
                // Reaching the end marker returns the last image of the sprite. An unknown
                // transform therefore gives a variant rather than the base image.
                if ((code = transformCodes[index]) == 15) {
                    return index;
                }
                index++;
            } while (code != transform);
            return index;
        }
        return index;
    }

    private static int getSpriteHeight(int sprite) {
        // Size is always taken from the untransformed image. A transposed variant has these two
        // values swapped.
        return images[findFrame(sprite, 0)].getHeight();
    }

    private static int getSpriteWidth(int sprite) {
        return images[findFrame(sprite, 0)].getWidth();
    }

    private static void loadSpriteGroup(int group) {
        int index = shortData[group + 833];
        // Palettes are loaded once and shared by all groups. A failure leaves palettesLoaded
        // false, so the load is retried on the next call.
        if (!palettesLoaded) {
            try {
                openResource("p", 0L);
                // Counts are stored as unsigned bytes, so up to 255 palettes and 255 colors each.
                // Entry 0 of each palette is not read and stays 0.
                int count = resourceStream.readByte();
                if (count < 0) {
                    count += 256;
                }
                palettes = new short[count][];
                for (int i = 0; i < count; i++) {
                    int colors = resourceStream.readByte();
                    if (colors < 0) {
                        colors += 256;
                    }
                    palettes[i] = new short[colors];
                    for (int j = 1; j < colors; j++) {
                        palettes[i][j] = resourceStream.readShort();
                    }
                }
                palettesLoaded = true;
            } catch (Exception ex) {}
        }
        // A group counts as loaded when its first image is present. unloadSpriteGroup clears that
        // image, which allows a reload.
        if (images[index] != null) {
            return;
        }
        try {
            openResource(new StringBuffer("g").append(group).toString(), 0L);
            // readImage returns the next index, so the loop stops at the first image of the next
            // group.
            for (; index < shortData[833 + (group + 1)]; index = readImage(index)) {
                refreshLoadingScreen(2, index);
            }
            closeStream();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void unloadSpriteGroup(int group) {
        // Only the images are dropped. Palettes and transformCodes entries stay in memory.
        for (int i = shortData[group + 833]; i < shortData[833 + (group + 1)]; i++) {
            images[i] = null;
        }
    }

    /**
     * Reads one sprite and its transformed variants from the resource stream into
     * {@code images}, starting at {@code index}. Returns the next free index.
     */
    private static int readImage(int index) {
        try {
            imageWidth = resourceStream.readUnsignedShort();
            imageHeight = resourceStream.readUnsignedShort();
            // palette index 255 means four bytes per pixel
            int size = ((paletteIndex = resourceStream.readUnsignedByte()) == 255 ? imageWidth << 2 : imageWidth) * imageHeight;
            // The pixels go at the tail of pixelBuffer so the PNG can be written from the front of
            // the same buffer. With 39206 bytes, size 1000 starts at 38205, leaving one spare byte
            // at the end.
            int start = 39206 - size - 1;
            readFully(start, size, pixelBuffer);
            transposed = false;
            pixelOffset = start;
            // Keep an untransformed copy, because each transformed variant below overwrites the
            // pixels in pixelBuffer and must start again from the original.
            for (int i = 0; i < size; i++) {
                originalPixels[i] = pixelBuffer[i + start];
            }
            buildPng(start);
            images[index] = createImage(pixelBuffer, 0, pngSize);
            // Only the low four bits count variants, so there are at most 15. The code 15 is also
            // the end marker that findFrame looks for.
            int count = resourceStream.readByte() & 0xf;
            if (count > 0) {
                int[] transforms = new int[count];
                for (int i = 0; i < count; i++) {
                    transforms[i] = resourceStream.readByte();
                }
                for (int t = 0; t < count; t++) {
                    int kind = transforms[t];
                    // Restores the bytes before dataOffset from the saved copy before the next
                    // transform is applied.
                    for (int i = 0; i < dataOffset; i++) {
                        pixelBuffer[i + pixelOffset] = originalPixels[i];
                    }
                    switch (kind) {
                        case 1:
                            transposeImage(true, false);
                            break;
                        case 2:
                            flipImage(true, true);
                            break;
                        case 3:
                            transposeImage(false, true);
                            break;
                        case 4:
                            flipImage(true, false);
                            break;
                        case 5:
                            flipImage(false, true);
                            break;
                        case 6:
                            transposeImage(false, false);
                            break;
                        case 7:
                            transposeImage(true, true);
                            break;
                        default:
                            break;
                    }
                    buildPng(pixelOffset);
                    images[index + 1] = createImage(pixelBuffer, 0, pngSize);
                    // transformCodes[k] holds the transform code of image k + 1. The base image has no
                    // entry of its own, and findFrame relies on that offset.
                    transformCodes[index] = transforms[t];
                    index++;
                }
                // The end marker is written only when the sprite has variants. It sits in the slot
                // after the last transform code.
                transformCodes[index] = 15;
            }
        } catch (Exception ex) {}
        // Skips the base image plus every variant, giving the first free index for the next
        // sprite.
        return index + 1;
    }

    // Screen dimensions.
    private static final int SCREEN_WIDTH_PX = 240;
    private static final int SCREEN_HEIGHT_PX = 237;

    /**
     * Draws part of a frame: the frame is shifted by the offset and clipped to the
     * given rectangle inside the current clip.
     */
    private static void drawFramePart(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        // Draws nothing when the frame lies wholly off screen; otherwise the clip is narrowed to
        // the intersection with the saved clip and restored afterwards.
        int left = x - getOriginX(anchor, width);
        int top = y - getOriginY(anchor, height);
        if (left < SCREEN_WIDTH_PX && top < SCREEN_HEIGHT_PX && left + width >= 0 && top + height >= 0) {
            int clipLeft = left;
            int clipTop = top;
            int clipRight = left + width;
            int clipBottom = top + height;
            if (clipLeft < clipRectX) {
                clipLeft = clipRectX;
            }

            if (clipTop < clipRectY) {
                clipTop = clipRectY;
            }

            if (clipRight > clipRectWidth + clipRectX) {
                clipRight = clipRectWidth + clipRectX;
            }

            if (clipBottom > clipRectHeight + clipRectY) {
                clipBottom = clipRectHeight + clipRectY;
            }

            bufferGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
            applyClip();
        }
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int width = getSpriteWidth(frame);
        int height = getSpriteHeight(frame);
        // Rotating transforms swap width and height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }

        int drawX = x - getOriginX(anchor, width);
        int drawY = y - getOriginY(anchor, height);
        bufferGraphics.drawImage(images[findFrame(frame, transform)], drawX, drawY, 0);
    }

    private static void setVolume(int volume) {
        if (player != null) {
            int level = (volume * 100 >> 6) * 256 >> 8;
            if (level > 100) {
                level = 100;
            } else if (level < 0) {
                level = 0;
            }

            volumeControl = (VolumeControl) player.getControl("VolumeControl");
            volumeControl.setLevel(level);
        }
    }

    private static void loadSoundData(int bankIndex) {
        // The sound tables are created lazily on the first load or unload; before that, stopSound
        // and unloadSoundData do nothing.
        if (!soundTablesReady) {
            player = null;
            playingTrack = -1;
            soundBanksLoaded = new boolean[5];
            soundChunks = new byte[7][];

            for (int i = 0; i < 5; ++i) {
                soundBanksLoaded[i] = false;
            }

            soundTablesReady = true;
        }

        // Loading a bank that is already loaded does nothing, so repeated calls are cheap.
        if (soundBanksLoaded[bankIndex]) {
            return;
        }

        int firstTrack = shortData[bankIndex + 1419];
        int trackCount = shortData[bankIndex + 1414];
        int startOffset = intData[firstTrack + 4];

        try {
            openResource("s", startOffset);

            // Tracks must be read in index order because the stream is sequential; data the bank
            // does not keep is skipped rather than read.
            for (int trackIndex = firstTrack; trackIndex < firstTrack + trackCount; ++trackIndex) {
                refreshLoadingScreen(3, trackIndex);
                byte typeCode = byteData[trackIndex + 2325];
                int dataSize = intData[trackIndex + 74];
                switch (typeCode) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                        int dataIndex = shortData[trackIndex + 1424];
                        // Chunks shared between banks are read only once; an already loaded chunk
                        // is skipped by reading past it in the stream.
                        if (soundChunks[dataIndex] == null) {
                            soundChunks[dataIndex] = new byte[dataSize];
                            readFully(0, dataSize, soundChunks[dataIndex]);
                        }
                        break;
                    default:
                        long skippedBytes;
                        // InputStream.skip may skip fewer bytes than asked, so the loop repeats
                        // until the whole track is passed and the stream stays aligned with the
                        // next track.
                        for (long remaining = dataSize; remaining > 0L; remaining -= skippedBytes) {
                            skippedBytes = resourceStream.skip(remaining);
                        }
                }
            }

            // Any exception leaves the bank marked as not loaded, so a later call retries it from
            // the start.
            soundBanksLoaded[bankIndex] = true;
        } catch (Exception ex) {
        }
    }

    private static void unloadSoundData(int bankIndex) {
        if (!soundTablesReady) {
            return;
        }

        if (soundBanksLoaded[bankIndex]) {
            int j = shortData[bankIndex + 1419];
            int k = shortData[bankIndex + 1414];
            // The playing track belongs to this bank, so it is stopped before its data is
            // released.
            if (j <= playingTrack && j + k > playingTrack) {
                stopSound();
            }
        }

        if (soundBanksLoaded[bankIndex]) {
            int firstTrack = shortData[bankIndex + 1419];
            int trackCount = shortData[bankIndex + 1414];

            for (int trackIndex = firstTrack; trackIndex < firstTrack + trackCount; ++trackIndex) {
                // Type 11 (tone sequences) is not in this list, so tone data stays in memory after
                // the bank is unloaded.
                switch (byteData[trackIndex + 2325]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16:
                        soundChunks[shortData[trackIndex + 1424]] = null;
                }
            }

            soundBanksLoaded[bankIndex] = false;
        }
    }

    private static void playSound(int dataIndex, String mimeType, int loopCount) {
        stopSound();

        try {
            player = Manager.createPlayer(new ByteArrayInputStream(soundChunks[dataIndex]), mimeType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(optionRecord[2]);
            // A loop count of 1 keeps the player default of one play; 0 means loop forever and
            // becomes -1 for setLoopCount.
            if (loopCount != 1) {
                if (loopCount == 0) {
                    loopCount = -1;
                }

                player.setLoopCount(loopCount);
            }

            player.start();
        } catch (Exception ex) {
        }
    }

    private static void playTrack(int trackIndex, int newPriority, int loopCount) {
        byte typeCode = byteData[trackIndex + 2325];
        if (optionRecord[0] == 0 || typeCode == 0) {
            return;
        }

        // A lower-priority sound does not interrupt one that is still playing.
        if (newPriority >= soundPriority || soundLoopCount > 0 && gameTime >= soundStartTime + soundLoopCount * soundDuration) {
            stopSound();
            int dataIndex = shortData[trackIndex + 1424];
            switch (typeCode) {
                case 1:
                    playSound(dataIndex, "audio/midi", loopCount);
                    break;
                case 3:
                    playSound(dataIndex, "audio/x-wav", loopCount);
                    break;
                case 4:
                    playSound(dataIndex, "audio/amr", loopCount);
                    break;
                case 9:
                    playSound(dataIndex, "audio/mpeg", loopCount);
                    break;
                case 11:
                    // For tones the index selects a byte tone sequence in soundChunks that is
                    // passed to ToneControl instead of a stream.
                    short toneIndex = (short) dataIndex;
                    stopSound();

                    try {
                        player = Manager.createPlayer("device://tone");
                        player.realize();
                        ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
                        toneControl.setSequence(soundChunks[toneIndex]);
                        setVolume(optionRecord[2]);
                        player.start();
                    } catch (Exception ex) {
                    }
                    break;
                case 15:
                    playSound(dataIndex, "audio/aac", loopCount);
                    break;
                case 16:
                    playSound(dataIndex, "audio/mp4", loopCount);
                    break;
            }

            // Records the new sound's start, priority, length and loop count for the priority
            // check above.
            playingTrack = trackIndex;
            soundStartTime = gameTime;
            soundPriority = newPriority;
            soundDuration = intData[trackIndex + 39];
            soundLoopCount = loopCount;
        }
    }

    private static void stopIfTrack(int trackIndex) {
        if (trackIndex == playingTrack) {
            stopSound();
        }
    }

    private static void stopSound() {
        soundStartTime = 0;
        soundPriority = 0;
        soundDuration = 0;
        // playingTrack is -1 when nothing is playing, which guards player against being null
        // here.
        if (playingTrack != -1 && soundTablesReady) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
            }

            player = null;
            playingTrack = -1;
        }
    }

    /**
     * Returns the horizontal origin offset for an anchor value.
     */
    private static int getOriginX(int anchor, int width) {
        // Bit 1 centres horizontally and bit 8 anchors at the right edge; with neither set the
        // origin is the left edge.
        if ((anchor & 1) != 0) {
            return width >> 1;
        } else {
            return (anchor & 8) != 0 ? width : 0;
        }
    }

    private static int getOriginY(int anchor, int height) {
        // Bit 2 centres vertically and bit 0x20 anchors at the bottom edge.
        if ((anchor & 2) != 0) {
            return height >> 1;
        } else {
            return (anchor & 0x20) != 0 ? height : 0;
        }
    }

    /**
     * Draws text at (xPos, yPos) using either a bitmap glyph font
     * (font id 3 and up) or a system font (ids 0, 1, 2 and 16).
     */
    private static void drawText(int fontCode, String text, int xPos, int yPos, int textAnchor) {
        if (text == null) {
            text = "";
        }
        // Only bitmap fonts are offset here; system fonts pass the anchor on to drawString.
        if ((fontCode & 127) >= 3) {
            xPos -= getOriginX(textAnchor, measureText(fontCode, text));
            yPos -= getOriginY(textAnchor, getFontHeight(fontCode));
        }

        Graphics g = bufferGraphics;
        int fontId = fontCode & 127;
        // setFont is skipped when the same Graphics, frame and font are already in use.
        if (fontGraphics != g || fontFrame != frameNumber || currentFontId != fontId) {
            fontGraphics = g;
            fontFrame = frameNumber;
            currentFontId = fontId;
            g.setFont(getFont(fontId));
        }

        if ((fontCode & 127) >= 3) {
            int x = xPos;
            int bitmapFont = fontCode & 127;
            for (int i = 0; i < text.length(); ++i) {
                char c = text.charAt(i);
                int glyphIndex = findGlyph(bitmapFont, c);
                int frameCode = shortData[1640 + (shortData[1636 + (bitmapFont - 3)] + glyphIndex)];
                if (frameCode > 0) {
                    int frameIdx = frameCode - 1;
                    int fontDrawXAdjust = byteData[774 + (shortData[42 + (bitmapFont - 3)] + glyphIndex)];
                    int fontDrawYAdjust = byteData[1548 + (shortData[46 + (bitmapFont - 3)] + glyphIndex)];
                    drawFrame(frameIdx, x + fontDrawXAdjust, yPos + fontDrawYAdjust, 0x14, 0);
                }

                // Advance by the glyph width even when the glyph has no frame, so a space still
                // takes up room.
                x += byteData[shortData[38 + (bitmapFont - 3)] + glyphIndex];
            }
        } else {
            bufferGraphics.drawString(text, xPos, yPos, textAnchor);
        }
    }

    private static int measureText(int fontCode, String str) {
        if ((fontCode & 127) >= 3) {
            int fontId = fontCode & 127;
            int width = 0;

            for (int i = 0; i < str.length(); ++i) {
                char c = str.charAt(i);
                int glyphIndex = findGlyph(fontId, c);
                width += byteData[shortData[38 + (fontId - 3)] + glyphIndex];
            }

            return width;
        } else {
            return getFont(fontCode).stringWidth(str);
        }
    }

    private static Font getFont(int fontIndex) {
        switch (fontIndex & 127) {
            case 0:
                return largeFont;
            case 1:
                return titleFont;
            case 2:
                return menuFont;
            case 16:
                return smallFont;
            default:
                // Bitmap fonts draw no text through Graphics; MIDP takes the default font for them.
                return Font.getDefaultFont();
        }
    }

    private static int getFontHeight(int font) {
        int fontId = font & 127;
        if (fontId >= 3) {
            return byteData[2322 + (fontId - 3)];
        } else {
            switch (fontId) {
                case 0:
                    return largeFont.getHeight();
                case 1:
                    return titleFont.getHeight();
                case 2:
                    return menuFont.getHeight();
                case 16:
                    return smallFont.getHeight();
                default:
                    return -1;
            }
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipRectX = x;
        clipRectY = y;
        clipRectWidth = width;
        clipRectHeight = height;
        applyClip();
    }

    /**
     * Restores the clip to the saved clip rectangle.
     */
    private static void applyClip() {
        bufferGraphics.setClip(clipRectX, clipRectY, clipRectWidth, clipRectHeight);
    }

    /**
     * Resets the frame timing state and records the start time.
     */
    private static void resetTimer() {
        frameNumber = 0;
        timeSampleCount = 0;
        frameDelta = 0;
        activeTime = 0;
        stateChanged = false;
        gameTime = (int) System.currentTimeMillis();
        gameTime -= clockBase;
        for (int i = 0; i < 4; ++i) {
            frameTimestamps[i] = 0;
        }

        blinkOn = true;
        blinkTime = 0;
    }

    /**
     * Called once per frame. Smooths the elapsed time over the last four
     * frames and computes the frame delta; a jump of more than one second
     * is replaced by a delta of 10 ms.
     */
    private static void updateTimer() {
        ++frameNumber;
        previousTime = gameTime;
        clockTime = (int) System.currentTimeMillis();
        clockTime -= clockBase;
        int delta = clockTime - previousTime;

        for (int i = 0; i < 3; ++i) {
            frameTimestamps[i] = frameTimestamps[i + 1];
        }

        frameTimestamps[3] = clockTime;
        if (timeSampleCount < 4) {
            ++timeSampleCount;
        }

        if (timeSampleCount > 1) {
            // Average time per frame over up to the last four timestamps; with one sample the step
            // is 0.
            averageFrameTime = (clockTime - frameTimestamps[4 - timeSampleCount]) / (timeSampleCount - 1);
        } else {
            averageFrameTime = 0;
        }

        frameDelta = gameTime;
        gameTime += averageFrameTime;
        // Moves the smoothed time a quarter of the way toward the real clock, so a 40 ms lag
        // closes by 10 ms in this frame.
        gameTime += (clockTime - gameTime) >> 2;
        frameDelta = gameTime - frameDelta;
        // A clock jump of more than a second, such as after a pause, is treated as a single 10 ms
        // step.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (gameMode) {
            activeTime += frameDelta;
        }

        // Toggles blinkOn every 300 ms, which gives a blink period of 600 ms.
        if (gameTime - blinkTime > 300) {
            blinkOn = !blinkOn;
            blinkTime = gameTime;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", optionRecord);
    }

    private static void refreshLoadingScreen(int type, int level) {
        if (!loadingComplete) {
            return;
        }

        updateTimer();
        // If the clock moved backwards, the next check fires at once instead of waiting.
        if (lastUpdateMillis > gameTime) {
            lastUpdateMillis = gameTime - 1000;
        }

        // During loading the track slots are cleared at most every 200 ms.
        if (gameTime - lastUpdateMillis > 200) {
            waitForRepaint();
            lastUpdateMillis = gameTime;
        }
    }

    public final void hideNotify() {
        if (startupPrompt && !confirmationOpen) {
            instance.keyPressed(shortData[20] - 204);
        }

        stopSound();
        if (gameMode) {
            pauseGame();
        }

        loopSuspended = true;
    }

    public final void showNotify() {
        if (startupDone) {
            musicResumePending = true;
        }

        resetInput();
        redrawNeeded = true;
        if (startupPrompt && !confirmationOpen) {
            instance.keyPressed(shortData[20] - 204);
        }

        loopSuspended = false;
    }

    private static byte[] readRecord(String recordName) {
        RecordStore recordStore = null;
        byte[] data = null;

        try {
            recordStore = RecordStore.openRecordStore(recordName, false);
            data = recordStore.getRecord(1);
        } catch (Exception ex) {
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return data;
    }

    private static boolean writeRecord(String recordName, byte[] data) {
        RecordStore recordStore = null;
        boolean success = true;

        try {
            recordStore = RecordStore.openRecordStore(recordName, true);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(data, 0, data.length);
            byte[] writeData = baos.toByteArray();
            // The options record always lives in record id 1; it is added the first time and
            // overwritten after that.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(writeData, 0, writeData.length);
            } else {
                recordStore.setRecord(1, writeData, 0, writeData.length);
            }
        } catch (Exception ex) {
            success = false;
        }

        try {
            if (recordStore != null) {
                recordStore.closeRecordStore();
            }
        } catch (Exception ex) {
        }

        return success;
    }

    private static void closeStream() {
        if (resourceStream != null) {
            try {
                resourceStream.close();
            } catch (Exception ex) {
            }

            resourceStream = null;
        }
    }

    private static void openResource(String resourceName, long offset) {
        try {
            refreshLoadingScreen(4, (int) offset);
            closeStream();
            DataInputStream stream = new DataInputStream(instance.getClass().getResourceAsStream("/" + resourceName));

            // Loops because skip may return less than requested; the stream is only published once
            // it is positioned.
            for (; offset > 0L; offset -= stream.skip(offset)) {
            }

            resourceStream = stream;
        } catch (Exception ex) {
        }
    }

    private static void readFully(int offset, int length, byte[] buffer) {
        try {
            // read may return fewer bytes than asked, so the loop continues until the buffer is
            // full.
            while (length > 0) {
                int bytesRead = resourceStream.read(buffer, offset, length);
                offset += bytesRead;
                length -= bytesRead;
            }
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private static byte[] loadBytes(int resourceId, int offset, int size, byte[] unused) {
        byte[] data = new byte[size];

        try {
            openResource("b" + resourceId, offset);
            readFully(0, size, data);
            closeStream();
        } catch (Exception ex) {
        }

        return data;
    }

    private static int[] loadIntArray(int resourceId, int offset, int size, int[] unused) {
        int[] result = new int[size >> 2];
        byte[] bytes = loadBytes(resourceId, offset, size, (byte[]) null);

        for (int i = 0; i < size; i += 4) {
            // Big-endian: bytes 00 00 01 02 give 258.
            result[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
                    + (bytes[i + 3] & 255);
        }

        return result;
    }

    private static short[] loadShortArray(int resourceId, int offset, int size, short[] unused) {
        short[] result = new short[size >> 1];
        byte[] bytes = loadBytes(0, offset, size, (byte[]) null);

        for (int i = 0; i < size; i += 2) {
            // Big-endian pairs: bytes 01 02 give 258, and values of 0x8000 and above become
            // negative shorts.
            result[i >> 1] = (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
        }

        return result;
    }

    private static void vibrate(int durationMs) {
        if (optionRecord[1] != 0) {
            DeviceHolder.display.vibrate(durationMs);
        }
    }

    private static void clearStrings(int groupId) {
        for (int i = shortData[groupId + 828]; i < shortData[groupId + 828 + 1]; ++i) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int groupId) {
        // Groups are loaded whole, so a non-null first string means the whole group is already
        // present.
        if (strings[shortData[groupId + 828]] != null) {
            return;
        }

        try {
            openResource("l", intData[groupId]);

            for (int i = shortData[groupId + 828]; i < shortData[groupId + 828 + 1]; ++i) {
                strings[i] = resourceStream.readUTF();
            }

            closeStream();
        } catch (Exception ex) {
        }
    }

    private static String replaceFormat(String formatStr, String replacement, int index) {
        String marker = "%" + index;
        int pos;
        // Only the first "%index" is replaced; "%1" would also match the start of "%10".
        if ((pos = formatStr.indexOf(marker)) == -1) {
            return formatStr;
        }

        String result = formatStr.substring(0, pos);
        result = result + replacement;
        result += formatStr.substring(pos + marker.length(), formatStr.length());
        return result;
    }

    public final void pointerDragged(int x, int y) {
        pointerDragging = true;
        pointerX = x;
        pointerY = y;
        pointerEventPending = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        pressX = x;
        pressY = y;
        pointerEventPending = true;
        // Taps inside the 240x237 screen are reported as key code 47.
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH_PX && pointerY >= 0 && pointerY < SCREEN_HEIGHT_PX) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        pointerEventPending = true;
        pointerDragging = false;
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH_PX && pointerY >= 0 && pointerY < SCREEN_HEIGHT_PX) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        keyQueueLength = 0;

        for (int i = 0; i < 304; ++i) {
            keysDown[i] = false;
        }

        pointerX = -1;
        pointerY = -1;
        pressX = -1;
        pressY = -1;
    }

    public final void keyPressed(int keyCode) {
        lastActivityMillis = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }

        boolean invalidHigh = false;
        // Key codes are stored with an offset of 204 so that negative codes index keysDown; the
        // accepted range is -204..99.
        if (keyCode + 204 >= 304) {
            invalidHigh = true;
        }

        boolean invalidLow = false;
        if (keyCode < -204) {
            invalidLow = true;
        }

        if (invalidHigh | invalidLow) {
            return;
        }

        inputArrived = true;
        // The queue holds 20 entries, and one slot is kept free, so input is dropped and reset
        // once it reaches 19.
        if (keyQueueLength >= 19) {
            resetInput();
        }

        keyCode += 204;

        // A new press first releases every key still flagged, so only one key counts as held at a
        // time.
        for (int i = 0; i < 304; ++i) {
            if (keysDown[i]) {
                keyReleased(i - 204);
            }
        }

        // A pending press left at the queue tail is removed before the new press is queued.
        for (int i = 0; i < keyQueueLength; ++i) {
            if (keyQueuePressed[i]) {
                if (i == keyQueueLength - 1) {
                    --keyQueueLength;
                } else {
                    keyQueuePressed[keyQueueLength] = false;
                }
            }
        }

        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = true;
        ++keyQueueLength;
    }

    public final void keyReleased(int keyCode) {
        boolean invalidHigh = false;
        if (keyCode + 204 >= 304) {
            invalidHigh = true;
        }

        boolean invalidLow = false;
        if (keyCode < -204) {
            invalidLow = true;
        }

        if (invalidHigh | invalidLow) {
            return;
        }

        inputArrived = true;
        if (keyQueueLength >= 19) {
            resetInput();
        }

        keyCode += 204;
        keyQueueCodes[keyQueueLength] = keyCode;
        keyQueuePressed[keyQueueLength] = false;
        ++keyQueueLength;
    }

    /**
     * Values from 65536 up name a list of keys: the high half is the count,
     * the low half the start index in the short table.
     */
    private static boolean isKeyHeld(int key) {
        if (key >= 65536) {
            for (int i = 0; i < key >> 16; ++i) {
                short keyIndex;
                // Entries at 304 or above in the list are ignored rather than used to index
                // keysDown.
                if ((keyIndex = shortData[(key & '\uffff') + i]) < 304 && keysDown[keyIndex]) {
                    return true;
                }
            }

            return false;
        } else if (key < 304) {
            return keysDown[key];
        } else {
            return false;
        }
    }

    // Codes of 65536 and above hold a count in the high half and an offset into shortData in the low half.
    private static boolean matchesCode(final int keyCode, final int code) {
        if (code < 65536) {
            return keyCode == code;
        }

        // A count of zero in the high half matches nothing, so the method returns false.
        for (int i = 0; i < code >> 16; ++i) {
            if (shortData[(code & 0xFFFF) + i] == keyCode) {
                return true;
            }
        }

        return false;
    }

    private void requestRepaint() {
        paintDone = false;
        paintRequested = true;
        this.repaint();
        // serviceRepaints blocks until paint has run, so the caller sees the frame completed on
        // return.
        this.serviceRepaints(); // Synchronously wait for repaint
    }

    public final void paint(final Graphics g) {
        currentFontId = -1;

        // Paints only after requestRepaint sets fullscreen. Any other system repaint returns early
        // and keeps the last frame.
        if (paintRequested) {
            paintRequested = false;
        } else {
            return;
        }

        bufferGraphics = g;
        screenGraphics = g;

        if (loadingShown) {
            // Draws a loading box whose trailing dots cycle through 1 to 3 as cursorX advances.
            // The width is sized for the three-dot form plus a quarter, so the box does not
            // jitter.
            if (layoutInProgress) {
                String message = strings[19];

                for (int i = 0; i < 1 + loadingDotStep % 3; ++i) {
                    message = message + '.';
                }

                ++loadingDotStep;
                final int textWidth = measureText(0, strings[19] + "...");
                int boxWidth = textWidth + (textWidth >> 2);
                final int height = largeFont.getHeight();
                final int boxHeight = height << 1;
                final int boxY = 118 - (height >> 1) - height;
                paintBlock(120 - (boxWidth >> 1), boxY, boxWidth, boxHeight);
                drawText(0, message, 120 - (measureText(0, strings[19] + "...") >> 1), 118, 36);
                layoutInProgress = false;
            } else {
                drawLoadingScreen();
            }
        } else if (!gameMode) {
            flagA = false;
            setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);

            int menuId;
            if (confirmationOpen) {
                menuId = 0;
                if (menusReady && menuTop >= 0) {
                    menuId = menuStack[menuTop];
                }

                paintMenu(menuId);
            } else if (startupPrompt) {
                updateState();
                paintScreen(peekState());
            } else {
                idleAllowed = true;
                menuId = 0;
                if (menusReady && menuTop >= 0) {
                    menuId = menuStack[menuTop];
                }

                paintMenu(menuId);
            }
        } else if (gameMode || !sessionLoaded) {
            paintScreen(peekState());
        }

        // The band below y = 237 is cleared to black on every paint. The clip is then restored to
        // the 240×237 play area.
        bufferGraphics.setColor(0);
        setClipRect(0, SCREEN_HEIGHT_PX, SCREEN_WIDTH_PX, 141);
        bufferGraphics.fillRect(0, SCREEN_HEIGHT_PX, SCREEN_WIDTH_PX, 141);
        setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
        // Setting paintDone signals to waiting loops that this frame has finished painting.
        paintDone = true;
    }

    private static void waitForRepaint() {
        // Does nothing unless the previous frame has completed. Otherwise it forces a repaint with
        // the loading box active and spins in 10 ms sleeps until paint sets paintDone again.
        if (!paintDone) {
            return;
        }

        redrawNeeded = false;
        loadingShown = true;
        instance.requestRepaint();

        do {
            try {
                Thread.sleep(10L);
            } catch (final Exception e) {
            }
        }

        while (!paintDone);

        loadingShown = false;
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
        loadingComplete = false;
        paintDone = true;
        textScrollMode = 0;
        startTextScroll(0, 0);
        textScroll = 0;
        flingAccum = 0;
        flingVelocity = 0;
        laidOutText = null;

        // Loads fixed-size tables from resource "i" in order: 2360 bytes, then 2414 shorts, then
        // 193 ints. The reads must keep this order and these counts. A failure leaves the
        // remaining tables unset.
        try {
            openResource("i", 0L);
            byteData = new byte[2360];
            readFully(0, 2360, byteData);
            shortData = new short[2414];

            for (int i = 0; i < 2414; ++i) {
                shortData[i] = resourceStream.readShort();
            }

            intData = new int[193];

            for (int i = 0; i < 193; ++i) {
                intData[i] = resourceStream.readInt();
            }

            closeStream();
        } catch (final Exception exception) {
        }

        // loadingComplete is set true only at the end of this block, so the one-time initialisation is
        // skipped after it has completed once.
        if (!loadingComplete) {
            clockBase = (int) System.currentTimeMillis();
            gameTime = 0;
            clockTime = 0;
            previousTime = 0;
            resetTimer();

            // A missing options record, or one that is not exactly 20 bytes, is replaced with
            // defaults.
            if ((optionRecord = readRecord("ropt")) == null || optionRecord.length != 20) {
                optionRecord = new byte[20];

                for (int i = 0; i < 20; ++i) {
                    optionRecord[i] = 0;
                }

                optionRecord[0] = 1;
                optionRecord[1] = 1;
                optionRecord[2] = 0;
            }

            // The saved volume in optionRecord[2] is moved into storedVolume and then cleared in the
            // stored copy.
            optionRecord[0] = 0;
            storedVolume = optionRecord[2];
            optionRecord[2] = 0;
            loadSoundData(0);
            actorPool = new Actor2[250];

            for (int i = 0; i < 250; ++i) {
                actorPool[i] = new Actor2();
            }

            freeNodeSlots = new int[250];
            freeNodeCount = 0;
            eventParams = new int[4];
            keyBindings = new Enemy[25];

            for (int i = 0; i < 25; ++i) {
                keyBindings[i] = new Enemy();
            }

            clearEvents();
            nextNodeId = 1;
            initScene();
            startupPrompt = true;
            pendingMenu = -1;
            startupSceneStarted = false;
            menusReady = false;
            menuTitleIndex = -1;
            queuedGameMenu = -1;
            confirmationOpen = false;
            menuLaidOut = false;
            inventoryOpen = false;
            lastUpdateMillis = 0;
            dialogOpen = false;
            confirmSelected = true;
            elapsed = 0;
            stateDepth = 0;
            loadedResources = 0;
            stateStack = new int[16];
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
                sineBuf[step + 128 & 0x1FF] = (short) (nextSine >> 20);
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
            listHeight = 0;
            movedItems = new int[4];
            inventoryIndex = -1;
            musicSound = -1;
            pendingStart = -1;
            noticeRing = new Actor[6];

            for (int i = 0; i < 6; ++i) {
                noticeRing[i] = new Actor();
            }

            resetNotices();
            progressAtStart = 0;
            mistakes = 0;
            parTime = 1;
            animLoop = false;
            loadedStage = -1;
            ownedDesigns = new int[9];
            progressBySlot = new int[3];
            moneyBySlot = new int[3];
            dealCountBySlot = new int[3];
            grantedJobsBySlot = new int[3];
            jobStats = new int[324];
            criterionStars = new int[4];
            criterionRewards = new int[4];
            slotLevels = new int[3];
            lastPickedItems = new int[3];
            tourLevels = new int[3];
            ownedJobTypes = new int[3];
            offeredJobs = new int[9];
            cardCounts = new int[3];
            chosenItems = new int[3];
            categoryItems = new int[3];
            categoryItemCounts = new int[3];
            demoMode = false;
            queuedLesson = -1;
            tutorialLesson = -1;
            musicShiftB = -1;
            lessonEventsDone = 0;
            hintsShown = 0;
            autoAdvance = false;
            setScene(0);
            tutorialUnlocks = new int[3];
            messageQueue = new Animation[8];

            for (int i = 0; i < 8; ++i) {
                messageQueue[i] = new Animation();
            }

            messageCount = 0;
            awardStates = new byte[11];
            awardPanels = new int[11];
            hitboxes = new int[2];
            stopMusic();
            musicResumePending = false;
            inventoryOpen = true;
            loadStrings(0);
            loadingComplete = true;
            loadSpriteGroup(0);
            startupDone = true;
        }

        sessionLoaded = false;
        gameMode = false;
        loadingShown = false;
        redrawNeeded = false;
        layoutInProgress = false;
        loopSuspended = false;
        showMenu();
        resetInput();

        mainLoop: while (true) {
            // A null gameThread is the stop signal from shutdown. It is checked after every step
            // that can take a while, so the thread exits promptly.
            if (gameThread == null) {
                return;
            }

            idleAllowed = false;

            // While loopSuspended is true the loop only sleeps 100 ms per pass and handles no input
            // or updates.
            do {
                if (!loopSuspended) {
                    updateTimer();

                    if (pointerEventPending) {
                        pointerEventPending = false;
                        pointerEventInFrame = true;
                    } else {
                        pointerEventInFrame = false;
                    }

                    // Queued key events are drained in arrival order. keyQueuePressed[slot] marks a
                    // press and its absence marks a release. keysDown remembers which codes are
                    // down so that each release is handled once.
                    for (int slot = 0; slot < keyQueueLength; ++slot) {
                        final int keyCode = keyQueueCodes[slot];

                        if (keyQueuePressed[slot]) {
                            keysDown[keyCode] = true;

                            if (textScrollMode != 0) {
                                boolean handled;

                                // Any branch that sets handled true skips the normal press
                                // handling for that key slot.
                                check: {
                                    if ((textScrollMode & 0x1) == 1) {
                                        if (matchesCode(keyCode, 131088)) {
                                            scrollTextLine(4);
                                            handled = true;
                                            break check;
                                        }

                                        if (matchesCode(keyCode, 131090)) {
                                            scrollTextLine(2);
                                            handled = true;
                                            break check;
                                        }
                                    }

                                    // A pointer press (code 251) inside the bar rectangle records
                                    // the press position and volume baseline. textDragging is set only
                                    // when neither soft button area is under the pointer.
                                    if ((textScrollMode & 0x2) == 2 && matchesCode(keyCode, 251)) {
                                        textDragging = false;

                                        if (pointerX > textBoxX && pointerY > textBoxY
                                                && pointerX < textBoxX + textBoxWidth && pointerY < textBoxY + textBoxHeight) {
                                            if (!isDownArrowHit() && !isUpArrowHit()) {
                                                textDragging = true;
                                            }

                                            dragStartScroll = textScroll;
                                            lastDragY = pointerY;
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
                                setInputMode(2);
                                lastPointerX = getPointerX();
                                lastPointerY = getPointerY();
                                pointerSpeedY = 0;
                                pointerSpeedX = 0;
                                final int pointedNode = findNodeAtPoint(getPointerX(), getPointerY());
                                setEventArg(0, 251);
                                sendNodeEvent(pointedNode, 1);
                                setPointerMode(2);
                                final boolean hit = pointedNode != 0;
                                updateDrag();
                                consumed = hit;
                            } else {
                                consumed = dispatchKeyToNodes(keyCode, true);
                            }

                            if (!consumed) {
                                if (!gameMode) {
                                    if (!leaveRequested && !confirmationOpen) {
                                        if (startupPrompt) {
                                            if (startupSceneStarted && matchesCode(keyCode, 327709)) {
                                                startupPrompt = false;
                                                clearStrings(1);
                                                showMenu();
                                                resetInput();
                                            }
                                        } else {
                                            switch (currentMenuType) {
                                                case 1: {
                                                    int focusedMenuIndex = 0;

                                                    if (menusReady && menuTop >= 0) {
                                                        focusedMenuIndex = menuStack[menuTop];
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
                                    handleKeyInput(keyCode, 1);
                                }
                            }
                        } else if (keysDown[keyCode]) {
                            keysDown[keyCode] = false;
                            boolean consumed;

                            if (matchesCode(keyCode, 251)) {
                                setInputMode(2);
                                final int pointedNode = findNodeAtPoint(getPointerX(), getPointerY());
                                setEventArg(0, 251);
                                sendNodeEvent(pointedNode, 2);
                                setPointerMode(1);
                                final boolean hit = pointedNode != 0;
                                updateDrag();
                                consumed = hit;
                            } else {
                                consumed = dispatchKeyToNodes(keyCode, false);
                            }

                            if (!consumed) {
                                if (!gameMode) {
                                    // A pointer release over a soft button area is replayed as key
                                    // codes 58 or 59, and the loop moves to the next slot without
                                    // clearing menuLaidOut.
                                    if (matchesCode(keyCode, 251) && textScrollMode == 0
                                            && (currentMenuType == 0 || currentMenuType == 5) && currentMenuType != 2) {
                                        if (isUpArrowHit()) {
                                            instance.keyPressed(58);
                                            instance.keyReleased(58);
                                            continue;
                                        }

                                        if (isDownArrowHit()) {
                                            instance.keyPressed(59);
                                            instance.keyReleased(59);
                                            continue;
                                        }
                                    }

                                    menuLaidOut = false;
                                } else {
                                    handleKeyInput(keyCode, 2);
                                }
                            }
                        }
                    }

                    // Resetting the count empties the key queue after every event in it has been
                    // handled.
                    keyQueueLength = 0;

                    if (gameThread == null) {
                        return;
                    }

                    if (textScrollMode != 0) {
                        handleTextScrollInput();
                    }

                    update();

                    if (gameMode) {
                        if (!updateSession()) {
                            if (gameThread == null) {
                                return;
                            }

                            resetTimer();
                            sessionLoaded = false;
                            gameMode = false;
                            redrawNeeded = false;
                            showMenu();
                            resetInput();
                        }
                    } else if (!updateMenuMode()) {
                        if (gameThread == null) {
                            return;
                        }

                        redrawNeeded = false;
                        gameMode = true;

                        if (!sessionLoaded) {
                            unloadSpriteGroup(1);
                            clearStrings(2);
                            resetTimer();
                            sessionLoaded = true;
                            applyDefaults();
                        } else if (savedText != null) {
                            layoutText(savedLayoutMode, savedFont, savedText, savedTextWidth, savedHeight, false, savedCentered);
                            textBoxX = savedTextBoxX;
                            textBoxY = savedTextBoxY;
                            textBoxWidth = savedTextBoxWidth;
                            textBoxHeight = savedTextBoxHeight;
                            textOriginX = savedTextOriginX;
                            textOriginY = savedTextOriginY;
                            textScrollMode = savedTextScrollMode;
                        }

                        resetInput();
                    }

                    if (gameThread == null) {
                        return;
                    }

                    updateTextScroll();

                    // When paused, waits until the repaint finishes and focus was not lost during
                    // the wait.
                    if (redrawNeeded) {
                        instance.requestRepaint();

                        do {
                            inputArrived = false;

                            try {
                                Thread.sleep(10L);
                            } catch (final Exception exception) {
                            }
                        }

                        while (!paintDone || inputArrived);

                        redrawNeeded = false;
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
                    final boolean idle = !gameMode & idleAllowed;

                    boolean timedOut = false;
                    if (lastActivityMillis + 10000 < (int) System.currentTimeMillis()) {
                        timedOut = true;
                    }

                    if (idle & timedOut) {
                        synchronized (lock) {
                            try {
                                lock.wait(10000L);
                            } catch (final Exception e) {
                                // An interrupted wait counts as activity, which restarts the
                                // 10-second idle window.
                                lastActivityMillis = (int) System.currentTimeMillis();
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

    private static void pauseGame() {
        stopSound();
        gameMode = false;
        showMenu();
    }

    private static void showMenu() {
        if (startupPrompt) {
            loadStrings(1);
            optionRecord[0] = 0;
            selectItem(7);
            return;
        }

        leaveRequested = false;
        menuTop = -1;

        if (sessionLoaded) {
            if (queuedGameMenu != -1) {
                openMenu(queuedGameMenu);
                queuedGameMenu = -1;
            } else {
                openMenu(2);
            }

            stopSound();
            return;
        }

        loadSpriteGroup(1);
        loadStrings(2);

        if (!menusReady) {
            try {
                String url;

                // A missing, empty or placeholder "GMGL" URL property sets table entry 1594 to 2.
                // Any exception from the lookup does the same.
                if ((url = midlet.getAppProperty("X-Mrg-GMG-URL")) == null || url.equals("") || url.equals("GMGL")) {
                    shortData[1594] = 2;
                }
            } catch (final Exception e) {
                shortData[1594] = 2;
            }

            // Insert item 14 into list 0 right after the entry that follows item 1
            final int firstIndex = indexOfItem(0, 1);
            final short listBase = shortData[1523];
            final short nextItem = shortData[1459 + (listBase + 4 + firstIndex)];
            final int newId = 14;
            final int insertAt = indexOfItem(0, nextItem);
            final short base = shortData[0 + 1523];

            for (int i = shortData[1459 + (base + 2)] - 1; i > insertAt; --i) {
                shortData[1459 + (base + i + 3)] = shortData[1459 + (base + i + 2)];
            }

            shortData[1459 + (base + insertAt + 3)] = (short) newId;

            if (!menusReady) {
                initLevelTables();
                rightSoftKeyNode = -1;
                leftSoftKeyNode = -1;
                sessionOver = false;
                showHud = true;
                mainMenuTime = 0;
                focusedNode = -1;
                listScrolls = false;
                showingNewAwards = false;
                menusReady = true;
            }
        }

        openMenu(0);

        // A menu queued in pendingMenu is entered after the base screen and then cleared to −1.
        if (pendingMenu != -1) {
            openMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static boolean updateMenuMode() {
        if (startupPrompt) {
            // The attract scene is set up only once, and only when there is no save data and fire
            // is not held. A synthesized key press starts it.
            if (!startupSceneStarted && !confirmationOpen) {
                initScene();
                initLevelTables();
                instance.keyPressed(shortData[20] - 204);
                startupSceneStarted = true;
            }

            redrawNeeded = true;
            return true;
        } else if (leaveRequested) {
            int leavingMenu = 0;

            if (menusReady && menuTop >= 0) {
                leavingMenu = menuStack[menuTop];
            }

            onMenuEvent(leavingMenu, 1, 1);
            if (sessionLoaded) {
                // back to a loaded game: the notices menu 2 held back return, and the state's screen
                // (not built by pushState while the menus were up) is built again; the game runs
                // under screen 8 of menu 0 again, as Play left it (showMenu emptied the stack for the
                // pause menu), so that Back on the board (goBack) leaves to the main menu
                menuStack[0] = 0;
                menuStack[menuTop = 1] = 8;
                restoreHeldNotices();
                refreshScreen(peekState());
            }
            return false;
        }

        int topMenu = 0;

        if (menusReady && menuTop >= 0) {
            topMenu = menuStack[menuTop];
        }

        resumeMusicIfPending();

        if (topMenu == 6) {
            // Each step is capped at 400 ms, so a long stall cannot advance the queue or idle time
            // by a large jump.
            advanceQueue(400 <= frameDelta ? 400 : frameDelta);
        } else if (topMenu != 7 && topMenu != 8) {
            if (topMenu == 0) {
                mainMenuTime += 400 <= frameDelta ? 400 : frameDelta;
            }
        } else {
            updateState();
        }

        redrawNeeded = true;
        return true;
    }

    // event: 0 = menu shown, 1 = menu left, 2 = confirmation opened, 3 = confirmation closed, 4 = dialog closed
    private static void onMenuEvent(int menuId, int event, int item) {
        if (event == 0) {
            cancelSelected = false;
            // A pending sequence is played only when no sequence is active; the pending flag is
            // cleared even when the length is zero.
            if (confirmSelected && pendingStart == -1) {
                if (tracingInProgress > 0) {
                    setViewport(currentJob, 0);
                    saveState();
                }
                confirmSelected = false;
            }
            if (menuId == 0 && cancelPending) {
                // With a sequence still pending, the queue is flushed and the rest of the
                // menu-shown handling is skipped for this time.
                if (tracingInProgress > 0) {
                    flushPending(true);
                    return;
                }
                cancelPending = false;
            }
            if (menuId == 0) {
                rightSoftKeyNode = -1;
                leftSoftKeyNode = -1;
            }
            if (menuId == 0) {
                int variant = 0;
                if (levelTier >= 0) {
                    variant = levelTier;
                }
                // A negative variant falls back to panel 28.
                switchMusic(28 + variant);
                shortData[1634] = 0;
                shortData[1550] = 0;
            }
            if (menuId == 2) {
                int empty = 0;
                if (noticeHead == noticeTail) {
                    empty = 1;
                }
                int hasEntries = 1 - empty;
                heldNoticeCount = 0;
                if (hasEntries != 0) {
                    // Pending entries are moved to storage in read order, filling storage slots
                    // downward from noticeRingSize.
                    while (noticeCount() > 0) {
                        noticeRingSize--;
                        copyNotice(noticeHead, noticeRingSize);
                        noticeHead++;
                        heldNoticeCount++;
                    }
                }
                // Each visit to menu 2 shifts one bit into heldNoticeFlags, 1 when the queue held
                // entries, 0 when it was empty.
                heldNoticeFlags = heldNoticeFlags << 1 | hasEntries;
                // The queue indices are reset even when nothing was pending, so the next fill
                // starts at zero.
                noticeHead = 0;
                noticeTail = 0;
                newestNotice = 0;
            }
            buildMenu(menuId);
            return;
        }
        if (event == 1) {
            setSelection(0, true);
            return;
        }
        if (event == 2) {
            resetInput();
            // For item 7 the menu is only invalidated; any other item also gets the menu-entered
            // handling again before the transition starts.
            if (confirmationItem == 7) {
                invalidateMenu();
            } else {
                invalidateMenu();
                buildMenu(menuId);
            }
            enqueueNotice(12, 32773, 1, 2);
            return;
        }
        if (event == 3) {
            // After closing a confirmation for anything but item 7, the menu is re-entered only
            // outside a game; item 7 just invalidates the menu.
            if (confirmationItem != 7) {
                if (!sessionLoaded) {
                    invalidateMenu();
                    buildMenu(menuId);
                }
                return;
            }
            invalidateMenu();
        } else if (event == 4) {
            // Closing a dialog on menu 8 reopens the current screen instead of restoring the menu.
            if (menuId == 8) {
                refreshScreen(peekState());
                return;
            }
            if (inventoryOpen) {
                sessionOver = false;
                invalidateMenu();
                resetInput();
                buildMenu(menuId);
            }
        }
    }

    // Returns true when the item may run now; otherwise opens the confirmation for it.
    private static boolean requestConfirmation(int item) {
        // Entry 1 of an item is its value; a value of 1 on a kind 2 or 3 item means it must be
        // confirmed first, and entry 3 gives the text index of the question shown.
        short needsConfirm = shortData[1536 + ((item << 2) + 1)];
        // Only one confirmation can be open; while it is open every item runs directly, including
        // the yes and no items that close it.
        if (!confirmationOpen && needsConfirm == 1) {
            confirmationOpen = true;
            confirmationItem = item;
            // The selection is saved so it can be restored when the confirmation closes.
            playerHealth = brakeForce;
            showDialog(strings[4], strings[shortData[1536 + ((item << 2) + 3)]], 1);
            int currentMenu = 0;
            if (menusReady && menuTop >= 0) {
                currentMenu = menuStack[menuTop];
            }
            onMenuEvent(currentMenu, 2, item);
            return false;
        }
        return true;
    }

    // Each item takes four entries from offset 1536: kind, value, visibility, text index.
    private static void activateItem(int item, int source) {
        short kind = shortData[1536 + (item << 2)];
        short value = shortData[1536 + ((item << 2) + 1)];
        if (1 == 1 && item == 14) {
            openMoreGames();
        }
        if (kind == 1) {
            openMenu(value);
        }
        if (kind == 4) {
            // A kind 4 item flips a boolean setting between 0 and 1 and saves it right away.
            optionRecord[value] = (byte) (1 - optionRecord[value]);
            saveOptions();
            if (value == 0) {
                stopSound();
            }
            if (value == 1 && optionRecord[1] != 0) {
                vibrate(200);
            }
            onOptionChanged(value);
        }
        if (kind == 5) {
            int step = 100;
            if (value == 0) {
                byte previous = optionRecord[2];
                // step is fixed at 100, so the volume only toggles between 0 and 64; the stepping
                // branches by 8 are never taken.
                if (step == 100) {
                    if (optionRecord[2] > 0) {
                        optionRecord[2] = 0;
                    } else {
                        optionRecord[2] = 64;
                    }
                } else if (step > 0) {
                    if ((optionRecord[2] += 8) > 64) {
                        optionRecord[2] = 0;
                    }
                } else if (step < 0 && (optionRecord[2] -= 8) < 0) {
                    optionRecord[2] = 64;
                }
                // Setting 0 follows the volume: it is on exactly when the volume is not zero.
                if (optionRecord[2] == 0) {
                    optionRecord[0] = 0;
                } else {
                    optionRecord[0] = 1;
                }
                // A change notice for setting 2 is sent only when the volume moves between zero
                // and nonzero.
                if (optionRecord[2] == 0 && previous != 0 || optionRecord[2] != 0 && previous == 0) {
                    onOptionChanged(2);
                }
                setVolume(optionRecord[2]);
            }
            if (value == 0 && optionRecord[value] == 0) {
                stopSound();
            }
            saveOptions();
            onOptionChanged(value);
        }
        if (kind == 2 && requestConfirmation(item)) {
            if (item == 9) {
                leaveRequested = true;
            }
            if (item == 5) {
                quitApp();
            }
            if (item == 11) {
                closeMenu();
            }
            if (item == 12) {
                // A confirmationItem of -1 means yes was chosen with nothing pending; otherwise the
                // pending item is run now, with confirmationOpen still set so it passes
                // requestConfirmation.
                if (confirmationItem != -1) {
                    activateItem(confirmationItem, 1);
                    confirmationOpen = false;
                    setSelection(playerHealth, false);
                } else {
                    confirmationOpen = false;
                }
                int currentMenu = 0;
                if (menusReady && menuTop >= 0) {
                    currentMenu = menuStack[menuTop];
                }
                onMenuEvent(currentMenu, 3, confirmationItem);
            }
            if (item == 13) {
                confirmationOpen = false;
                if (confirmationItem != -1) {
                    setSelection(playerHealth, false);
                }
                int currentMenu = 0;
                if (menusReady && menuTop >= 0) {
                    currentMenu = menuStack[menuTop];
                }
                // Only item 7 is passed on as the closed item; for any other pending item the
                // event reports -1.
                onMenuEvent(currentMenu, 3, confirmationItem != 7 ? -1 : confirmationItem);
            }
            if (item == 7) {
                // Restores the volume kept in storedVolume; a stored 0 falls back to 48 so this
                // item always leaves sound on.
                optionRecord[2] = storedVolume;
                if (optionRecord[2] == 0) {
                    optionRecord[2] = 48;
                }
                optionRecord[0] = 1;
                setVolume(optionRecord[2]);
            }
        }
        if (kind == 3 && requestConfirmation(item)) {
            switch (item) {
                case 9:
                    leaveMenus();
                    break;
                case 10:
                    quitSession();
                    firstCardPicked = false;
                    return;
                case 18:
                    leaveRequested = true;
                    resetWipeCursor();
                    leaveMenus();
                    if (peekState() == kStateTracing) {
                        restartTracing();
                    }
                    fading = true;
                    return;
                case 19:
                    optionRecord[19] = 1;
                    saveOptions();
                    startLevel(0);
                    return;
                case 24:
                    openExtras();
                    return;
                default:
                    break;
            }
        }
    }

    private static int getMenuType(int menuId) {
        short offset = shortData[menuId + 1523];
        return (short) (shortData[offset + 1459] & ~0x8000);
    }

    // The high bit of a menu's first header entry marks menus with their own key handling.
    private static boolean currentMenuHandlesKeys() {
        short[] data = shortData;
        int currentMenu = 0;
        if (menusReady && menuTop >= 0) {
            currentMenu = menuStack[menuTop];
        }
        short offset = data[1523 + currentMenu];
        boolean handles = false;
        if ((shortData[offset + 1459] & 0x8000) != 0) {
            handles = true;
        }
        return handles;
    }

    private static int getVisibleItem(int menuId, int index) {
        short offset = shortData[menuId + 1523];
        int visibleIndex = 0;
        // Entry 2 of a menu header is the entry count and the item ids start at entry 3; a -1 id
        // or an item whose visibility entry is 2 is skipped and does not count toward the index.
        for (int entry = 3; entry < shortData[1459 + (offset + 2)] + 3; entry++) {
            short item;
            if ((item = shortData[1459 + (offset + entry)]) != -1 && shortData[1536 + ((item << 2) + 2)] != 2) {
                if (visibleIndex == index) {
                    return item;
                }
                visibleIndex++;
            }
        }
        return -1;
    }

    private static void loadTopMenu() {
        int menuId = menuStack[menuTop];
        short offset = shortData[menuId + 1523];
        currentMenuType = (short) (shortData[offset + 1459] & ~0x8000);
        menuTitleIndex = shortData[1459 + (offset + 1)];
        menuEntryCount = 0;
        menuScrollRow = 0;
        setSelection(0, false);
        // Rows that fit in a 134 pixel list area at the row height of style 3.
        menuVisibleRows = 134 / getFontHeight(3);
        menuLaidOut = false;
        if (menuFocus >= menuVisibleRows) {
            getFontHeight(3);
        }
        if (menuScrollRow > menuFocus) {
            menuScrollRow = menuFocus;
        }
        // Keeps the selection inside the visible window: e.g. with 5 visible rows and selection 7,
        // the scroll offset becomes 3.
        if (menuScrollRow <= menuFocus - menuVisibleRows) {
            menuScrollRow = menuFocus - menuVisibleRows + 1;
        }
        if (currentMenuType == 0) {
            for (int entry = 3; entry < shortData[1459 + (offset + 2)] + 3; entry++) {
                short item;
                if ((item = shortData[1459 + (offset + entry)]) != -1 && shortData[1536 + ((item << 2) + 2)] != 2) {
                    menuEntries[menuEntryCount] = item;
                    menuEntryCount++;
                }
            }
        } else if (currentMenuType == 1) {
            String text = "";
            short lineCount = shortData[1459 + (offset + 2)];
            short textIndex = shortData[1459 + (offset + 3)];
            // A text menu shows its string only when its header holds exactly one entry; otherwise
            // the text stays empty. Menu 3 has a second string appended.
            if (lineCount == 1) {
                text = strings[textIndex];
                if (menuId == 3) {
                    text = text + "\n\n" + strings[245];
                }
            }
            menuText = text;
            menuEntryCount++;
        }
        // The menu-shown event is held back while events are suppressed or a confirmation is open.
        if (!startupPrompt && !confirmationOpen) {
            onMenuEvent(menuId, 0, 0);
        }
        if (currentMenuType == 0) {
            getFontHeight(3);
        }
    }

    private static void openMenu(int menuId) {
        // The menu being left gets its leave event before the new one is pushed; menuTop of -1
        // means no menu is open yet.
        if (menuTop >= 0) {
            int currentMenu = 0;
            if (menusReady && menuTop >= 0) {
                currentMenu = menuStack[menuTop];
            }
            onMenuEvent(currentMenu, 1, 0);
        }
        menuTop++;
        menuStack[menuTop] = menuId;
        menuFocus = 0;
        loadTopMenu();
    }

    private static void selectItem(int item) {
        if (currentMenuHandlesKeys() && handleSelectKey()) {
            return;
        }
        activateItem(item, 1);
    }

    private static void goBack() {
        if (currentMenuHandlesKeys()) {
            int currentMenu = 0;
            if (menusReady && menuTop >= 0) {
                currentMenu = menuStack[menuTop];
            }
            if (handleMenuKey(197, currentMenu)) {
                return;
            }
        }
        // Back first lets a menu with its own key handling use key 197, then pops a submenu; at
        // the top level it asks to exit outside a game, or closes the menu during one.
        if (menuTop > 0) {
            closeMenu();
            return;
        }
        if (!sessionLoaded) {
            activateItem(5, 1);
            return;
        }
        leaveRequested = true;
    }

    private static void closeMenu() {
        int currentMenu = 0;
        if (menusReady && menuTop >= 0) {
            currentMenu = menuStack[menuTop];
        }
        onMenuEvent(currentMenu, 1, 0);
        menuTop--;
        // After popping, the selection is restored from menuFocusStack of the now current level.
        menuFocus = menuFocusStack[menuTop];
        loadTopMenu();
    }

    private static int indexOfItem(int menuId, int item) {
        short offset = shortData[menuId + 1523];
        for (int index = 0; index < shortData[1459 + (offset + 2)]; index++) {
            if (shortData[1459 + (offset + 3 + index)] == item) {
                return index;
            }
        }
        return -1;
    }

    private static boolean handleMenuKey(int key, int menuId) {
        // Only menu 5 has its own key handling; it consumes every key, even one that matches no
        // action.
        if (menuId == 5) {
            int currentMenu = 0;
            if (menusReady && menuTop >= 0) {
                currentMenu = menuStack[menuTop];
            }
            if (matchesCode(key, 131090)) {
                // Paging forward stops at the last page; paging back is allowed while on a later
                // page or when there is a page offset.
                if (scrollLine < scrollLineCount - 1) {
                    scrollTextLine(2);
                }
            } else if (matchesCode(key, 131088)) {
                if (scrollLine > 0 || textScroll > 0) {
                    scrollTextLine(4);
                }
            } else if (matchesCode(key, 196631)) {
                closeMenu();
            } else if (matchesCode(key, 196628)) {
                if (currentMenu == 5) {
                    openMoreGames();
                } else {
                    quitApp();
                }
            }
            return true;
        }
        return false;
    }

    // The application has to quit when the platform asks for it after opening the link.
    private static void openMoreGames() {
        // openUrl returning true means the application must quit for the link to be opened.
        if (openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            quitApp();
        }
    }

    private static boolean isNoMenu(int action) {
        switch (action) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    private static boolean handleSelectKey() {
        int currentMenu = 0;
        if (menusReady && menuTop >= 0) {
            currentMenu = menuStack[menuTop];
        }
        return handleMenuKey(198, currentMenu);
    }

    private static int getLeftSoftkey() {
        if (!loadingComplete) {
            return -1;
        }
        if (startupPrompt) {
            return -1;
        }
        if (confirmationOpen) {
            return 2;
        }
        return 5;
    }

    private static int getRightSoftkey() {
        if (!loadingComplete) {
            return -1;
        }
        if (confirmationOpen) {
            return 3;
        }
        if (menuTop > 0) {
            return 6;
        }
        if (sessionLoaded) {
            return 9;
        }
        return 8;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (layoutInProgress) {
            return;
        }
        if (up) {
            int sprite = 10;
            if (isUpArrowHit()) {
                sprite++;
            }
            drawFrame(sprite, textBoxX + (textBoxWidth - 14 >> 1), textBoxY - 10, 20, 2);
        }
        if (down) {
            int sprite = 10;
            if (isDownArrowHit()) {
                sprite++;
            }
            drawFrame(sprite, textBoxX + (textBoxWidth - 14 >> 1), textBoxY + textBoxHeight, 20, 0);
        }
    }

    private static int[] grow(int[] array) {
        int[] grown;
        if (array != null) {
            // Doubles the capacity and copies every old entry; a null array yields a fresh array
            // of 8, so repeated calls go 8, 16, 32.
            grown = new int[array.length << 1];
            for (int index = 0; index < array.length; index++) {
                grown[index] = array[index];
            }
            return grown;
        }
        grown = new int[8];
        return grown;
    }

    private static int roundToMultiple(int value, int step) {
        // For negative values the remainder is computed so that it is never negative, so rounding
        // is always measured from the multiple at or below the value.
        int remainder = value >= 0 ? value % step : value - step * ((value + 1) / step - 1);
        // Halfway cases round up: with value 15 and step 10 the remainder is 5, 5*2 is not below
        // 10, so the result is 20; with 14 it is 10.
        if (remainder * 2 < step) {
            return value - remainder;
        }
        return value - remainder + step;
    }

    // Looks for the slot of an id, starting at its hashed position.
    private static int findActorSlot(int id) {
        // Probes downward from the hashed slot to 0, then upward to 249; ids in removed slots are
        // skipped, and -1 means no live actor has the id.
        for (int slot = id % 250; slot >= 0; slot--) {
            if (!actorPool[slot].free && actorPool[slot].id == id) {
                return slot;
            }
        }
        for (int slot = id % 250 + 1; slot < 250; slot++) {
            if (!actorPool[slot].free && actorPool[slot].id == id) {
                return slot;
            }
        }
        return -1;
    }

    private static void updateDrag() {
        int deltaX = pointerX - lastPointerX;
        int deltaY = pointerY - lastPointerY;
        int checkX;
        if (horizontalDragNode == -1) {
            checkX = 0;
            // With no widget being dragged on an axis, the pointer must move more than 10 pixels
            // from the press point before a drag starts; once dragging, any movement counts.
            if ((pointerX - dragOriginX < 0 ? -(pointerX - dragOriginX) : pointerX - dragOriginX) > 10) {
                checkX = 1;
            }
        } else {
            checkX = 0;
            if (deltaX != 0) {
                checkX = 1;
            }
        }
        int checkY;
        if (verticalDragNode == -1) {
            checkY = 0;
            if ((pointerY - dragOriginY < 0 ? -(pointerY - dragOriginY) : pointerY - dragOriginY) > 10) {
                checkY = 1;
            }
        } else {
            checkY = 0;
            if (deltaY != 0) {
                checkY = 1;
            }
        }
        if (checkX != 0) {
            int target = findHandlerAt(896, lastPointerX, lastPointerY);
            // Widgets of type 5 never start a drag.
            if (horizontalDragNode == -1 && target != -1 && getNodeMode(target) != 5) {
                setPointerMode(3);
                horizontalDragNode = target;
                setNodeMode(target, 3);
                setDragStart(horizontalDragNode, lastPointerX, -1);
                eventParams[0] = deltaX;
                int offsetX = pointerX - accumulateX(horizontalDragNode, 0);
                eventParams[2] = offsetX;
                int offsetY = pointerY - accumulateY(horizontalDragNode, 0);
                eventParams[3] = offsetY;
                sendNodeEvent(horizontalDragNode, 512);
                setDragPoint(horizontalDragNode, pointerX, -1);
                sendNodeEvent(horizontalDragNode, 128);
            }
            // The movement delta is sent every frame the pointer moves on this axis, even when no
            // widget is being dragged and horizontalDragNode stays -1.
            eventParams[0] = deltaX;
            sendNodeEvent(horizontalDragNode, 512);
        }
        if (checkY != 0) {
            int target = findHandlerAt(28672, lastPointerX, lastPointerY);
            if (verticalDragNode == -1 && target != -1 && getNodeMode(target) != 5) {
                setPointerMode(3);
                // The target is looked up again here and dropped when it is not active, so the
                // vertical drag then does not start.
                setNodeMode(verticalDragNode = findHandlerAt(28672, lastPointerX, lastPointerY), 3);
                if (!hasNode(verticalDragNode)) {
                    verticalDragNode = -1;
                } else {
                    setDragStart(verticalDragNode, -1, lastPointerY);
                    eventParams[1] = deltaY;
                    int offsetX = pointerX - accumulateX(verticalDragNode, 0);
                    eventParams[2] = offsetX;
                    int offsetY = pointerY - accumulateY(verticalDragNode, 0);
                    eventParams[3] = offsetY;
                    sendNodeEvent(verticalDragNode, 16384);
                    setDragPoint(verticalDragNode, -1, pointerY);
                    sendNodeEvent(verticalDragNode, 4096);
                }
            }
            eventParams[1] = deltaY;
            sendNodeEvent(verticalDragNode, 16384);
        }
    }

    private static void setPointerMode(int mode) {
        if (mode != pointerMode) {
            if (mode == 2) {
                setNodeMode(widgetAtPointer(), 2);
            }
            if (pointerMode == 2) {
                int widget = widgetAtPointer();
                // Leaving mode 2 for anything but a drag sends event 64 to a type 2 widget under
                // the pointer, with the pointer offset inside it.
                if (mode != 3 && getNodeMode(widget) == 2) {
                    int x = pointerX;
                    int offsetX = x - accumulateX(widget, 0);
                    eventParams[2] = offsetX;
                    int y = pointerY;
                    int offsetY = y - accumulateY(widget, 0);
                    eventParams[3] = offsetY;
                    sendNodeEvent(widget, 64);
                }
            }
            // Ending a drag resets the dragged widgets' position, anchor and state, sends the drop
            // event and clears the drag on both axes.
            if (pointerMode == 3) {
                if (horizontalDragNode != -1) {
                    setDragPoint(horizontalDragNode, 0, 0);
                    setDragStart(horizontalDragNode, 0, 0);
                    setNodeMode(horizontalDragNode, 0);
                    int offsetX = pointerX - accumulateX(horizontalDragNode, 0);
                    eventParams[2] = offsetX;
                    int offsetY = pointerY - accumulateY(horizontalDragNode, 0);
                    eventParams[3] = offsetY;
                    sendNodeEvent(horizontalDragNode, 256);
                    horizontalDragNode = -1;
                }
                if (verticalDragNode != -1) {
                    setDragPoint(verticalDragNode, 0, 0);
                    setDragStart(verticalDragNode, 0, 0);
                    setNodeMode(verticalDragNode, 0);
                    int offsetX = pointerX - accumulateX(verticalDragNode, 0);
                    eventParams[2] = offsetX;
                    int offsetY = pointerY - accumulateY(verticalDragNode, 0);
                    eventParams[3] = offsetY;
                    sendNodeEvent(verticalDragNode, 8192);
                    verticalDragNode = -1;
                }
            }
            // Every mode change resets the press and drag origin to the current pointer position.
            lastPointerX = dragOriginX = pointerX;
            lastPointerY = dragOriginY = pointerY;
            pointerMode = mode;
        }
    }

    private static int widgetAtPointer() {
        return findNodeAtPoint(pointerX, pointerY);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    private static void setHoverWidget(int widget) {
        // The old hover widget gets its end notice only while still active.
        if (hasNode(focusNode) && focusNode != -1) {
            clearHovered(focusNode);
        }
        Actor2 actor;
        // A hover start is sent only for a widget with flag 0x80 that is not disabled; focusNode
        // is updated either way.
        if (widget != -1 && ((actor = actorPool[findActorSlot(widget)]).flags & 0x80) != 0 && !isNodeDisabled(widget)) {
            markHovered(widget);
        }
        focusNode = widget;
    }

    private static int findWidgetInDirection(int widget, int dx, int dy, boolean wrap) {
        // This overload ignores wrap and the filter and always searches without wrapping.
        return findWidgetInDirection(widget, dx, dy, false, 0);
    }

    private static int findWidgetInDirection(int widget, int dx, int dy, boolean wrap, int filter) {
        Actor2 start;
        // The search starts at the centre of the widget, given in its own coordinates.
        int centerX = (start = actorPool[findActorSlot(widget)]).width >> 1;
        int centerY = start.height >> 1;
        int found = -1;
        // Walks up through the parents, testing each ancestor and shifting the centre by that
        // ancestor's position so it stays in the next parent's coordinates, until a hit or the
        // root's parent of -1.
        for (int current = widget; found == -1 && current != -1; current = actorPool[findActorSlot(current)].parent) {
            found = findNearestNode(current, centerX, centerY, dx, dy, filter, elapsedTicks);
            centerX += actorPool[findActorSlot(current)].x;
            centerY += actorPool[findActorSlot(current)].y;
        }
        // Nothing found: continue from the opposite edge of the root.
        if (wrap && found == -1) {
            Actor2 root = actorPool[findActorSlot(0)];
            int backX = -dx;
            int backY = -dy;
            int edgeX = centerX;
            int edgeY = centerY;
            if (backX < 0) {
                edgeX = root.x;
            }
            if (backX > 0) {
                edgeX = root.x + root.width;
            }
            if (backY < 0) {
                edgeY = root.y;
            }
            if (backY > 0) {
                edgeY = root.y + root.height;
            }
            if (dy != 0) {
                // Projects the start centre along the direction onto the chosen horizontal edge,
                // keeping the ray's slope; only done when dy is nonzero to avoid dividing by zero.
                edgeX = (dx * (edgeY - centerY) + centerX * dy) / dy;
            }
            if (dx != 0) {
                // Same projection onto the vertical edge; when both dx and dy are nonzero, edgeY
                // is recomputed from the already projected edgeX.
                edgeY = (dy * (edgeX - centerX) + centerY * dx) / dx;
            }
            found = findNearestNode(0, edgeX, edgeY, dx, dy, filter, elapsedTicks);
        }
        return found;
    }

    private static void moveFocusToward(int dx, int dy) {
        if (focusNode == -1) {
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
        Actor2 focused = actorPool[findActorSlot(focusNode)];
        eventParams[0] = dirX;
        eventParams[1] = dirY;
        sendNodeEvent(focused.id, 2097152);
        int current = focusNode;
        int target;
        if (current == -1) {
            target = -1;
        } else {
            int[] direction = new int[2];
            direction[0] = dirX;
            direction[1] = dirY;
            // Lets the focused node answer the move itself first; Integer.MIN_VALUE means it gave
            // no answer, and then the geometric neighbour search below runs.
            target = pickNode(current, 2, direction);
        }
        if (target != Integer.MIN_VALUE) {
            if (target != focusNode) {
                setHoverWidget(target);
            }
            return;
        }
        int next;
        // 128 is half of 1.0 in the 8.8 scale used for the direction.
        if ((next = findWidgetInDirection(focusNode, dirX, dirY, true, 128)) != -1) {
            setHoverWidget(next);
        }
    }

    private static void scrollIntoView(int id) {
        Actor2 node;
        // Walks up from the node toward the root and scrolls each scrollable ancestor so the child
        // lies inside its bounds. It stops at the first ancestor that has no data block.
        for (; (node = actorPool[findActorSlot(id)]).parent != -1; id = node.parent) {
            Actor2 parentNode;
            if ((parentNode = actorPool[findActorSlot(node.parent)]).data == null) {
                return;
            }
            int offsetX = getAnchorX(node.id, parentNode.data[0] >> 8);
            int offsetY = getAnchorY(node.id, parentNode.data[1] >> 8);
            if (node.x + offsetX < 0) {
                // Integer.MIN_VALUE leaves that axis unscrolled, so each call changes only x or
                // only y.
                setTarget(node.parent, -node.x, Integer.MIN_VALUE);
            } else if (node.x + node.width + offsetX > parentNode.width) {
                setTarget(node.parent, parentNode.width - node.width - node.x, Integer.MIN_VALUE);
            }
            if (node.y + offsetY < 0) {
                setTarget(node.parent, Integer.MIN_VALUE, -node.y);
            } else if (node.y + node.height + offsetY > parentNode.height) {
                setTarget(node.parent, Integer.MIN_VALUE, parentNode.height - node.height - node.y);
            }
        }
    }

    private static int findNearestNode(int origin, int x, int y, int dirX, int dirY, int mask, int mode) {
        nearestNode = -1;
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
                    int centerX = accumulateX(origin, 0) + x;
                    int centerY = accumulateY(origin, 0) + y;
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
                        if (!actorPool[index].free && candidate != origin && (actorPool[findActorSlot(candidate)].flags & mask) == mask) {
                            if (horizontal) {
                                int center = accumulateX(candidate, 0) + (getNodeWidth(candidate) >> 1);
                                // Keeps only candidates whose centre lies strictly on the side the
                                // direction points to, and among those the one nearest along that
                                // axis.
                                if ((dirX <= 0 || center > centerX) && (dirX >= 0 || center < centerX)
                                        && (centerX - center < 0 ? -(centerX - center) : centerX - center) < bestDistance) {
                                    bestDistance = centerX - center < 0 ? -(centerX - center) : centerX - center;
                                    best = candidate;
                                }
                            } else {
                                int center = accumulateY(candidate, 0) + (getNodeHeight(candidate) >> 1);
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
                    nearestNode = best;
                    break;
                }
            default:
                break;
        }
        return nearestNode;
    }

    private static int findBestInDirection(int parentId, int x, int y, int dirX, int dirY, int mask, int bestScore) {
        Actor2 parent = actorPool[findActorSlot(parentId)];
        for (int i = 0; i < parent.childCount; i++) {
            Actor2 child;
            if ((child = actorPool[findActorSlot(parent.children[i])]).id != focusNode && !isNodeDisabled(child.id)) {
                int left = child.x;
                int top = child.y;
                int width = child.width;
                int height = child.height;
                int right = left + width;
                int centerX = left + (width >> 1);
                int centerY = top + (height >> 1);
                if ((child.flags & mask) != mask) {
                    // not a candidate itself: search inside it
                    computeChildBounds(child.id);
                    int scrollX = 0;
                    int scrollY = 0;
                    if ((dirY < 0 ? -dirY : dirY) > (dirX < 0 ? -dirX : dirX)) {
                        if (dirY > 0) {
                            scrollY = 0 + childrenMinY;
                        } else {
                            scrollY = 0 + childrenMaxY;
                        }
                    } else if (dirX > 0) {
                        scrollX = 0 + childrenMinX;
                    } else {
                        scrollX = 0 + childrenMaxX;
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
                                nearestNode = child.id;
                            }
                        }
                    }
                }
            }
        }
        return bestScore;
    }

    private static void clearEvents() {
        keyBindingCount = 0;
    }

    private static void queueEvent(int targetNode, int code, int extra) {
        // No bounds check: keyBindingCount must stay below keyBindings.length, and clearEvents must
        // reset it between batches. The extra argument is ignored.
        keyBindings[keyBindingCount].keyCode = code;
        keyBindings[keyBindingCount].nodeId = targetNode;
        keyBindings[keyBindingCount].action = 1;
        keyBindings[keyBindingCount].time = gameTime;
        keyBindingCount++;
    }

    private static void drawWidget(int id, int pass, int left, int top, int width, int height) {
        drawItem(id, actorPool[findActorSlot(id)].typeIds, pass, left, top, width, height);
    }

    private static int getSliderPosition(int id, int request) {
        int position = 0;
        switch (actorPool[findActorSlot(id)].kind) {
            case 1:
                {
                    int mode = 0;
                    int value;
                    // mode is fixed at 0, so the value comes from the content offset along the
                    // slider's axis, clamped to 0..extent.
                    switch (mode) {
                        case 0:
                            {
                                boolean vertical = getNodeDataByte(id, 4) != 0;
                                if (!vertical) {
                                    value = 0;
                                    if (getInterpolatedX(id) >= 0) {
                                        value = getInterpolatedX(id) > actorPool[findActorSlot(id)].width ? actorPool[findActorSlot(id)].width : getInterpolatedX(id);
                                    }
                                    break;
                                }
                                value = 0;
                                if (getInterpolatedY(id) >= 0) {
                                    value = getInterpolatedY(id) > actorPool[findActorSlot(id)].height ? actorPool[findActorSlot(id)].height : getInterpolatedY(id);
                                }
                                break;
                            }
                        case 1:
                            {
                                value = getNodeDataByte(id, 3);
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

    private static int createSlider(int type, int parent, int left, int top, int right, int bottom, boolean visible, int x, int y, int w, int h) {
        int sliderHeight = 13;
        int sliderWidth = 50;
        int sliderTop = 12;
        int vertical = 0;
        // the volume slider: options[2] (0..64) in steps of 8, as the value-changed handler stores it
        int optionIndex = 2;
        int initialValue = optionRecord[optionIndex] >> 3;
        int maxValue = 8;
        int minValue = 0;
        int slider = createNode(10, parent, x, sliderTop, sliderWidth, sliderHeight, true);
        actorPool[findActorSlot(slider)].kind = 1;
        setNodeDataByte(slider, 0, optionIndex);
        setNodeDataByte(slider, 1, minValue);
        setNodeDataByte(slider, 2, maxValue);
        setNodeDataByte(slider, 3, initialValue);
        setNodeDataByte(slider, 4, vertical);
        setNodeDataByte(slider, 5, 1);
        int steps = maxValue - minValue;
        if (vertical == 0) {
            setAttribute(slider, 21, 2);
            // 8.8 pixels per step, spread over the steps intervals. With width 50 and 8 steps this
            // is (50 << 8) / 8 = 1600, so the top step sits at the track's end.
            setAttribute(slider, 24, (sliderWidth << 8) / steps);
            addEventMask(slider, 896);
            setPositionLimits(slider, 0, 0, sliderWidth, 0);
        } else {
            setAttribute(slider, 21, 3);
            setAttribute(slider, 24, (sliderHeight << 8) / steps);
            addEventMask(slider, 28672);
            setPositionLimits(slider, 0, 0, 0, sliderHeight);
        }
        // Registers the value-changed event that syncSliderValue and setChecked post.
        addEventMask(slider, 4194304);
        if (optionIndex != -1) {
            // options must be loaded before any slider is created, because the initial value is
            // read from options[optionIndex].
            setSliderValue(slider, optionRecord[optionIndex] >> 3);
        }
        return slider;
    }

    private static int getSliderValue(int id) {
        return getNodeDataByte(id, 3);
    }

    private static int computeSliderValue(int id) {
        Actor2 node = actorPool[findActorSlot(id)];
        int min = getNodeDataByte(id, 1);
        int max = getNodeDataByte(id, 2);
        int step = node.data[24];
        int steps;
        // Converts the pixel offset into a step count, rounding to the nearest step by adding half
        // a step, then clamps the result to min..max. For example, an offset of 10 px with step
        // 1600 gives (2560 + 800) / 1600 = 2.
        return (steps = ((getInterpolatedX(id) << 8) + (step >> 1)) / step) + min < min ? min : steps + min > max ? max : steps + min;
    }

    private static void syncSliderValue(int id) {
        int previous = getNodeDataByte(id, 3);
        int value = computeSliderValue(id);
        if (previous != value) {
            setNodeDataByte(id, 3, value);
            // Listeners get the old value in eventParams[0]; the new value is already stored in
            // property 3.
            eventParams[0] = previous;
            sendNodeEvent(id, 4194304);
        }
    }

    private static void setSliderValue(int id, int value) {
        int offset = value - getNodeDataByte(id, 1);
        boolean vertical = getNodeDataByte(id, 4) != 0;
        int step = actorPool[findActorSlot(id)].data[24];
        if (vertical) {
            // The value becomes an offset in 8.8 fixed point and is shifted back to whole pixels.
            // Only the slider's own axis changes; the other offset is kept.
            setPosition(id, getInterpolatedX(id), offset * step >> 8);
            return;
        }
        setPosition(id, offset * step >> 8, getInterpolatedY(id));
    }

    private static boolean isChecked(int id) {
        boolean checked = false;
        if (getNodeDataByte(id, 1) != 0) {
            checked = true;
        }
        return checked;
    }

    private static void setChecked(int id, boolean checked) {
        // Does nothing when the state is unchanged, so no event is posted and the options are not
        // saved again.
        if ((checked ? 1 : 0) != getNodeDataByte(id, 1)) {
            setNodeDataByte(id, 1, checked ? 1 : 0);
            sendNodeEvent(id, 4194304);
            int option;
            // A negative property 0 means the checkbox is not tied to an option. Otherwise the
            // option byte is written, applied and saved at once.
            if ((option = getNodeDataByte(id, 0)) >= 0) {
                optionRecord[option] = (byte) (checked ? 1 : 0);
                if (option == 1 && checked) {
                    vibrate(100);
                }
                onOptionChanged(option);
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
        Actor2 node = actorPool[findActorSlot(id)];
        node.flags |= mask;
    }

    private static void clearFlags(int id, int mask) {
        Actor2 node = actorPool[findActorSlot(id)];
        node.flags &= ~mask;
    }

    private static void addEventMask(int id, int mask) {
        Actor2 node = actorPool[findActorSlot(id)];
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
        sendNodeEvent(id, 131072);
        Actor2 node = actorPool[findActorSlot(id)];
        for (int i = 0; i < node.childCount; i++) {
            // Passing true tells children not to unlink themselves, because the whole parent is
            // going away.
            removeNode(node.children[i], true);
        }
        if (focusNode == id) {
            // move focus to the nearest focusable ancestor
            int ancestor;
            if ((ancestor = focusNode) != 0) {
                // Climbs to the first ancestor with flag 0x80, or to node 0. Focus therefore
                // always lands on a node that is still linked.
                while ((ancestor = actorPool[findActorSlot(ancestor)].parent) != 0 && (actorPool[findActorSlot(ancestor)].flags & 0x80) == 0) {}
            }
            setHoverWidget(ancestor);
        }
        // This is read before the parent check. When the parent is -1, findActorSlot(-1) must still map
        // to a valid slot.
        Actor2 parentNode = actorPool[findActorSlot(node.parent)];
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
        freeNodeSlots[freeNodeCount] = findActorSlot(id);
        freeNodeCount++;
        resetNode(node);
        actorCount--;
    }

    private static int childSlot(Actor2 node, int index) {
        return findActorSlot(node.children[index]);
    }

    private static void setZOrder(int id, int zOrder) {
        Actor2 node = actorPool[findActorSlot(id)];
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
            if ((node = actorPool[findActorSlot(id)]).parent == -1) {
                return;
            }
            Actor2 parentNode = actorPool[findActorSlot(node.parent)];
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
                if (i == 0 || actorPool[findActorSlot(parentNode.children[i - 1])].zOrder > node.zOrder) {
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
        Actor2 node = actorPool[findActorSlot(id)];
        setNodeMode(id, state);
        for (int i = 0; i < node.childCount; i++) {
            setStateRecursive(node.children[i], state);
        }
    }

    private static void invalidateSize(int id) {
        Actor2 node = actorPool[findActorSlot(id)];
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
        if (getNodeMode(id) == 5) {
            setStateRecursive(id, 0);
        }
    }

    private static Actor2 allocateNode(int type, int parentId) {
        // Pops a free slot. There is no check for an empty stack, so more nodes than free slots
        // throw.
        int slot = freeNodeSlots[freeNodeCount - 1];
        freeNodeCount--;
        Actor2 node;
        (node = actorPool[slot]).free = false;
        // Ids keep increasing and are never reused, even when slots are; findActorSlot maps an id back to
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
            node.typeIds = grow(node.typeIds);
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
        actorCount++;
        node.linkedNode = -1;
        node.timer = -1;
        setNodeMode(node.id, 0);
        if (parentId != -1) {
            Actor2 parentNode = actorPool[findActorSlot(parentId)];
            Actor2 child = actorPool[findActorSlot(node.id)];
            child.parent = parentNode.id;
            if (parentNode.children == null || parentNode.childCount >= parentNode.children.length) {
                parentNode.children = grow(parentNode.children);
            }
            parentNode.children[parentNode.childCount] = child.id;
            parentNode.childCount++;
        }
        // Posted last, so listeners see the node fully set up and already linked into its parent.
        sendNodeEvent(node.id, 1024);
        return node;
    }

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
        Actor2 node = actorPool[findActorSlot(nodeId)];
        int scrollX = node.data[0] >> 8;
        int scrollY = node.data[1] >> 8;
        // The distance is computed in long so squared offsets up to about 2^31 per axis cannot
        // overflow. A child at exactly Long.MAX... cannot occur; any int distance beats this
        // start.
        long nearestDistSq = 2147483647L;
        int nearest = -1;

        for (int i = 0; i < node.childCount; i++)
        {
            Actor2 childNode = actorPool[findActorSlot(node.children[i])];
            // With a non-null data buffer, the fallback is the parent's data entry in whole units
            // (fixed point >> 8). getAnchorX/Y return that fallback here.
            int adjX = childNode.x + getAnchorX(childNode.id, scrollX);
            int adjY = childNode.y + getAnchorY(childNode.id, scrollY);

            // apply offsets based on the flag bits
            if ((flags & 1) != 0) adjX += childNode.width >> 1;
            if ((flags & 8) != 0) adjX += childNode.width;
            if ((flags & 2) != 0) adjY += childNode.height >> 1;
            if ((flags & 32) != 0) adjY += childNode.height;

            long dx = adjX - targetX;
            long dy = adjY - targetY;
            long dist = dx * dx + dy * dy;
            // A strict less-than keeps the earliest child on ties, so child order decides between
            // equally near children.
            if (dist >= nearestDistSq) continue;

            nearestDistSq = dist;
            nearest = childNode.id;
        }
        return nearest;
    }

    /**
     * Sets the mode of a node and flags the transition via sendNodeEvent.
     * Nodes in mode 4 keep their mode.
     */
    private static void setNodeMode(int nodeId, int mode)
    {
        if (nodeId == -1) return;
        Actor2 node = actorPool[findActorSlot(nodeId)];
        // Mode 4 is final: once there, no later call changes the mode or raises transition flags.
        if (node.mode == 4) return;
        if (node.mode == mode) return;

        int oldMode = node.mode;

        // The flag calls run before node.mode is updated, so the old mode is still readable in the
        // branches below.
        if (mode == 4) sendNodeEvent(nodeId, 2048);
        if (mode == 5) sendNodeEvent(nodeId, 524288);
        else if (node.mode == 5) sendNodeEvent(nodeId, 262144);

        // Transitions into or out of mode 3 raise no enter/leave flags, and neither does mode 2 to
        // 1.
        if (mode == 3 || node.mode == 3)
        {
        }
        else if (node.mode == 2)
        {
            if (mode == 1) { }
            else if (mode == 0) sendNodeEvent(nodeId, 32);
        }
        else if (node.mode == 0)
        {
            if (mode == 1) sendNodeEvent(nodeId, 4);
            else if (mode == 2) sendNodeEvent(nodeId, 16);
        }
        else if (node.mode == 1)
        {
            if (mode == 0) sendNodeEvent(nodeId, 8);
            else if (mode == 2) sendNodeEvent(nodeId, 16);
        }

        // Children are reordered before the new mode is stored.
        if (mode == 2) sortIntoParent(node.id);
        node.mode = mode;

        // store the old and new mode before flagging the change
        if (hasNode(nodeId))
        {
            eventParams[0] = oldMode;
            eventParams[1] = mode;
            sendNodeEvent(nodeId, 1048576);
        }
    }

    private static int getNodeMode(int nodeId)
    {
        // Id -1 is accepted as "no node" here and in the getters below; other ids must resolve to
        // a slot or indexing fails.
        return nodeId == -1 ? -1 : actorPool[findActorSlot(nodeId)].mode;
    }

    private static int getParentNode(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findActorSlot(nodeId)].parent;
    }

    private static int getNodeX(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findActorSlot(nodeId)].x;
    }

    private static int getNodeWidth(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findActorSlot(nodeId)].width;
    }

    private static int getNodeHeight(int nodeId)
    {
        return nodeId == -1 ? 0 : actorPool[findActorSlot(nodeId)].height;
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

        int value = Integer.MIN_VALUE;

        Actor2 node = actorPool[findActorSlot(nodeId)];

        switch (node.kind)
        {
            case 2:
                break;

            case 3:
                break;

            case 1:
                // Entry 4 of the node's values picks the orientation. getNodeDataByte does not
                // grow the array, so a type-1 node must already hold at least five values.
                int vertical = getNodeDataByte(nodeId, 4) != 0 ? 1 : 0;

                if (axis == 2)
                {
                    // Magnitudes only, so the sign of either value never changes the outcome. The
                    // orientation decides whether the second value must exceed the first or the
                    // other way round; equal magnitudes never select the node.
                    int x = (values[0]<0 ? -values[0]:values[0] );
                    int y = (values[1]<0 ? -values[1]:values[1] );

                    if(vertical != 0)
                    {
                        if(x < y){
                            value = nodeId;
                        }
                    }
                    else if(x > y)
                    {
                        value = nodeId;
                    }
                }
                break;
        }

        return value;
    }

    private static int getAnchorX(int nodeId, int fallback)
    {
        // Passes axis 0 and null values, so pickNode never reaches the axis-2 test and this always
        // returns the fallback. Axis 2 would dereference the values array.
        int anchor = pickNode(nodeId, 0, null);
        return anchor != Integer.MIN_VALUE ? anchor : fallback;
    }

    private static int getAnchorY(int nodeId, int fallback)
    {
        int anchor = pickNode(nodeId, 1, null);
        return anchor != Integer.MIN_VALUE ? anchor : fallback;
    }

    /**
     * Returns the interpolated X coordinate for the sprite (during animation).
     * @param nodeId sprite handle
     * @return interpolated X
     */
    private static int getInterpolatedX(int nodeId)
    {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        if (node.data == null) return 0;

        // stepAccumulator is taken as a step out of 16 and scaled to 0..256. Values above 16 push the
        // weight past 256 and give the previous entry a negative share.
        long weight = ((long)stepAccumulator << 8) / 16L;
        // Blends the current fixed-point entry (data[0]) with the previous one (data[2]) by
        // stepAccumulator/16 and drops 16 bits: 8 for the weight and 8 for the fixed point. Example:
        // stepAccumulator 8 gives weight 128, so data[0]=2560 and data[2]=512 yield (327680+65536)>>16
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
        Actor2 node = actorPool[findActorSlot(nodeId)];
        if (node.data == null) return 0;

        long weight = ((long)stepAccumulator << 8) / 16L;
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
            Actor2 node = actorPool[findActorSlot(nodeId)];
            // The root (parentId -1) adds only its own position. Every other node adds its
            // position plus the anchor taken from the parent's interpolated position.
            int parentScrollX = node.parent == -1 ? 0 : getAnchorX(node.id, getInterpolatedX(node.parent));
            total += node.x + parentScrollX;
            nodeId = node.parent;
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
            Actor2 node = actorPool[findActorSlot(nodeId)];
            int parentScrollY = node.parent == -1 ? 0 : getAnchorY(node.id, getInterpolatedY(node.parent));
            total += node.y + parentScrollY;
            nodeId = node.parent;
        }
        return total;
    }

    /**
     * Converts a global coordinate into the node's local space by walking up the
     * tree and subtracting each node's position and data offset.
     * @param nodeId sprite handle used as anchor for the transformation
     * @param pointX global x coordinate to convert
     * @return translated x coordinate
     */
    private static int toLocalX(int nodeId, int pointX)
    {
        // Mirrors accumulateX in reverse, except that it subtracts the raw data[0] >> 8 rather
        // than the interpolated anchor. The two match only when the interpolation has settled.
        Actor2 node;
        do
        {
            node = actorPool[findActorSlot(nodeId)];
            // Nodes without a data buffer contribute only their position.
            if (node.data != null)
                pointX -= (node.data[0] >> 8);

            pointX -= node.x;
            if (node.parent == -1)
                break;

            nodeId = node.parent;
        }
        while (true);
        return pointX;
    }

    /**
     * Vertical counterpart of {@link #toLocalX(int,int)}.
     * @param nodeId sprite handle used as anchor
     * @param pointY global y coordinate to convert
     * @return translated y coordinate
     */
    private static int toLocalY(int nodeId, int pointY)
    {
        Actor2 node;
        do
        {
            node = actorPool[findActorSlot(nodeId)];
            if (node.data != null)
                pointY -= (node.data[1] >> 8);
            pointY -= node.y;
            if (node.parent == -1)
                break;
            nodeId = node.parent;
        }
        while (true);
        return pointY;
    }

    /**
     * Clears and releases all dynamic resources referenced by a sprite slot.
     * @param node slot to reset
     */
    private static void resetNode(Actor2 node)
    {
        if (node.children != null)
            node.children = null;
        if (node.typeIds != null)
        {
            node.typeIds = null;
            node.typeCount = 0;
        }
        if (node.payload != null)
        {
            node.payload = null;
            node.payloadSize = 0;
        }
        if (node.content != null)
            node.content = null;
        if (node.data != null)
            node.data = null;
        if (node.text != null)
            node.text = null;
        // Marking the slot released is what evictOneNode and updateNode test. The id-to-slot
        // mapping itself is left unchanged here.
        node.free = true;
    }

    /**
     * Assigns the current node and, in input mode 1, passes it to the hover
     * handling unless the active actor has flag 0x80 set.
     * @param nodeId node to mark as current
     */
    private static void setCurrentNode(int nodeId)
    {
        currentNode = nodeId;
        // Only input mode 1 forwards to setHoverWidget. initScene switches to mode 1 for the call,
        // but id -1 is never forwarded.
        if (inputMode == 1 && currentNode != -1
                && (focusNode == -1 || (actorPool[findActorSlot(focusNode)].flags & 0x00000080) == 0))
            setHoverWidget(currentNode);
    }

    /**
     * Wipes all sprites, restores the node pool to its initial state and creates a
     * new root sprite (id 0).
     */
    private static void initScene()
    {
        for (int i = 0; i < 250; i++)
            resetNode(actorPool[i]);
        freeNodeCount = 0;
        // Refills the free list so freeNodeSlots[0] is 249 and freeNodeSlots[249] is 0, leaving freeNodeCount
        // at 250 as the count of free entries.
        for (int i = 249; i >= 0; i--)
        {
            freeNodeSlots[freeNodeCount] = i;
            freeNodeCount++;
        }
        actorCount = 0;
        nextNodeId = 0;
        stepAccumulator = 0;
        // The root must be created after the pool reset so it takes the first free entry. It is
        // then forced to id 0, which paintAll and evictOneNode rely on.
        Actor2 root = allocateNode(0, -1);
        root.id = 0;
        root.y = 0;
        root.x = 0;
        root.width = SCREEN_WIDTH_PX;
        // The root covers a 240 by 237 area, which bounds the first clip in paintNode.
        root.height = SCREEN_HEIGHT_PX;
        setFlag(0, 1024, true);
        setNodeName(0, "ROOT");
        // The hover node of the old tree is gone with it.
        focusNode = -1;
        inputMode = 1;
        setCurrentNode(-1);
        inputMode = 0;
        setInputMode(1);
        pointerMode = 1;
        touchedNode = -1;
        pointerSpeedY = 0;
        pointerSpeedX = 0;
        horizontalDragNode = -1;
        verticalDragNode = -1;
        setHoverWidget(0);
        keyBindingCount = 0;
        // The front notice's box and soft keys went with the tree (a state entry queues notice 90 before
        // its screen is built again): advanceQueue lays it out anew.
        noticeNode = -1;
        if (noticeHead != noticeTail && noticeRing[noticeHead].phase != 3)
            noticeRing[noticeHead].phase = 0;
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
        actorPool[findActorSlot(nodeId)].text = new StringBuffer().append(name).toString();
    }

    /**
     * @return the stored string for a sprite, or null when unnamed.
     */
    private static String getNodeName(int nodeId)
    {
        return actorPool[findActorSlot(nodeId)].text;
    }

    /**
     * Sets an entry in the sprite's values array, growing it with zeros if needed.
     * @param nodeId sprite handle
     * @param index entry index (0..n)
     * @param value value to store
     */
    private static void setNodeDataByte(int nodeId, int index, int value)
    {
        if (actorPool[findActorSlot(nodeId)].payloadSize <= index)
        {
            // Appends zeros until payloadSize exceeds index, so all gaps read as 0. The loop bound
            // over i is a repetition count; the while-like check on payloadSize is what stops
            // growth.
            for (int i = 0; i <= index; i++)
            {
                if (actorPool[findActorSlot(nodeId)].payload == null
                        || actorPool[findActorSlot(nodeId)].payloadSize >= actorPool[findActorSlot(nodeId)].payload.length)
                    actorPool[findActorSlot(nodeId)].payload = grow(actorPool[findActorSlot(nodeId)].payload);
                // grow must return an array with room for at least one more entry, or this
                // store overflows.
                actorPool[findActorSlot(nodeId)].payload[actorPool[findActorSlot(nodeId)].payloadSize] = 0;
                actorPool[findActorSlot(nodeId)].payloadSize++;
            }
        }
        actorPool[findActorSlot(nodeId)].payload[index] = value;
    }

    /**
     * Convenience accessor for sprite value entries.
     */
    private static int getNodeDataByte(int nodeId, int index)
    {
        // No bounds growth: reading an index at or past the array length throws.
        return actorPool[findActorSlot(nodeId)].payload[index];
    }

    /**
     * Ensures the sprite attribute array is large enough and stores the value.
     * @param nodeId sprite slot owner
     * @param index entry index to modify (0..n)
     * @param value value assigned to the entry
     */
    private static void setNodeFlagByte(int nodeId, int index, int value)
    {
        if (actorPool[findActorSlot(nodeId)].typeCount <= index)
        {
            for (int i = 0; i <= index; i++)
            {
                if (actorPool[findActorSlot(nodeId)].typeIds == null
                        || actorPool[findActorSlot(nodeId)].typeCount >= actorPool[findActorSlot(nodeId)].typeIds.length)
                    actorPool[findActorSlot(nodeId)].typeIds = grow(actorPool[findActorSlot(nodeId)].typeIds);
                actorPool[findActorSlot(nodeId)].typeIds[actorPool[findActorSlot(nodeId)].typeCount] = 0;
                actorPool[findActorSlot(nodeId)].typeCount++;
            }
        }
        actorPool[findActorSlot(nodeId)].typeIds[index] = value;
    }

    /**
     * Convenience accessor for sprite attribute entries.
     */
    private static int getNodeFlagByte(int nodeId, int index)
    {
        return actorPool[findActorSlot(nodeId)].typeIds[index];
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
        int oldX = clipRectX, oldY = clipRectY, oldW = clipRectWidth, oldH = clipRectHeight;

        int x = accumulateX(node.id, 0);
        int y = accumulateY(node.id, 0);

        if ((node.flags & 0x00000040) != 0)
        {
            // Pass 0 draws before the children and pass 1 after them, so a node can frame its
            // children. Type 0 nodes go through drawItem with their attrs; other types go through
            // drawWidget.
            if (node.kind != 0)
                drawWidget(node.id, 0, x, y, node.width, node.height);
            else
                drawItem(node.id, node.typeIds, 0, x, y, node.width, node.height);
        }

        // The node's bounds, widened by one pixel, are intersected with the current clip.
        // The extra pixel lets a one-pixel outline on the right or bottom edge survive the clip.
        int rw = node.width + 1;
        int rh = node.height + 1;

        int clipLeft = clipRectX;
        int clipTop = clipRectY;
        int clipRight = clipLeft + clipRectWidth;
        int clipBottom = clipTop + clipRectHeight;

        int left = x;
        int top = y;
        int right = x + rw;
        int bottom = y + rh;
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
            paintNode(actorPool[childSlot(node, i)]);
        // The parent's clip must be restored before the second draw pass and before siblings are
        // painted.
        setClipRect(oldX, oldY, oldW, oldH);
        if ((node.flags & 0x00000040) != 0)
        {
            if (node.kind != 0)
                drawWidget(node.id, 1, x, y, node.width, node.height);
            else
                drawItem(node.id, node.typeIds, 1, x, y, node.width, node.height);
        }
    }

    /**
     * Detaches the first timed sprite that has aged out.
     */
    private static void evictOneNode()
    {
        // Scans slots round-robin starting from the root's id. It detaches at most one expired
        // node per call; timer -1 means never and -2 means at once.
        int nodeId = actorPool[0].id;
        for (int i = 0; i < 250; i++){
            if (!actorPool[i].free){
                Actor2 node = actorPool[findActorSlot(nodeId)];
                if (node.timer != -1 && ((gameTime - node.timer) >= node.delay || node.timer == -2)){
                    removeNode(node.id, false);
                    return;
                }
            }
            nodeId = actorPool[(i + 1) % 250].id;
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
        if (node.free) return;


        if (node.data != null)
        {
            // A move of 128 or more in the fixed-point delta (half a unit), or mode 3, counts as
            // moving.
            boolean horMove  = ((getDeltaX(node.id) < 0 ? -getDeltaX(node.id) : getDeltaX(node.id)) >= 128) || getNodeMode(node.id) == 3;
            boolean vertMove = ((getDeltaY(node.id) < 0 ? -getDeltaY(node.id) : getDeltaY(node.id)) >= 128) || getNodeMode(node.id) == 3;

            boolean isMoving = horMove || vertMove;
            boolean hadMove  = (node.stateFlags & 0x00000001) != 0;

            // Flag 8388608 is raised once on the frame a node stops moving, and bit 0 of
            // stateFlags remembers the previous frame.
            if (!isMoving && hadMove) sendNodeEvent(node.id, 8388608);

            node.stateFlags &= -2;
            if (isMoving) node.stateFlags |= 0x00000001;
        }

        switch (actorPool[findActorSlot(node.id)].kind)
        {
            case 1:
                syncSliderValue(node.id);
                break;
            case 3:
                int option = getNodeDataByte(node.id, 0);
                // A value of -1 leaves visibility alone. Other values index options directly, so
                // they must lie within it.
                if (option != -1)
                    setChecked(node.id, optionRecord[option] != 0);
                break;
        }
        for (int i = 0; i < node.childCount; i++)
            updateNode(actorPool[childSlot(node, i)]);
        evictOneNode();
    }

    /**
     * Determines the bounding box of all children of a node.
     * @param nodeId container sprite
     */
    private static void computeChildBounds(int nodeId)
    {
        // With no children, the bounds stay at MAX/MIN. Callers must check childCount or handle
        // that case.
        childrenMinX = Integer.MAX_VALUE;
        childrenMinY = Integer.MAX_VALUE;
        childrenMaxX = Integer.MIN_VALUE;
        childrenMaxY = Integer.MIN_VALUE;
        Actor2 container = actorPool[findActorSlot(nodeId)];
        for (int i = 0; i < container.childCount; i++)
        {
            Actor2 child = actorPool[findActorSlot(container.children[i])];
            if (childrenMinX > child.x)
                childrenMinX = child.x;
            if (childrenMinY > child.y)
                childrenMinY = child.y;
            // childrenMaxX collects the right edge (x + width) and childrenMaxY the bottom edge, so
            // read them by what they hold, not by name.
            if (childrenMaxX < child.x + child.width)
                childrenMaxX = child.x + child.width;
            if (childrenMaxY < child.y + child.height)
                childrenMaxY = child.y + child.height;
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
     * @param type node type, passed on to allocateNode
     * @param parent parent container
     * @param x initial x position
     * @param y initial y position
     * @param width bounding width
     * @param height bounding height
     * @param visible true to set flag 0x40, which makes paintNode draw the node itself
     * @return new sprite id
     */
    private static int createNode(int type, int parent, int x, int y, int width, int height, boolean visible)
    {
        Actor2 node = allocateNode(type, parent);
        node.x = x;
        node.y = y;
        node.width = width;
        node.height = height;
        if (visible) node.flags |= 0x00000040;
        return node.id;
    }

    /**
     * Sets mode 1 on a node and on every ancestor that is in mode 0.
     */
    private static void markHovered(int nodeId)
    {
        setNodeMode(nodeId, 1);
        int parent = actorPool[findActorSlot(nodeId)].parent;
        while (parent != -1)
        {
            if (getNodeMode(parent) == 0) setNodeMode(parent, 1);
            parent = actorPool[findActorSlot(parent)].parent;
        }
    }

    /**
     * Sets mode 0 on a node and on every ancestor that is in mode 1.
     */
    private static void clearHovered(int nodeId)
    {
        setNodeMode(nodeId, 0);
        int parent = actorPool[findActorSlot(nodeId)].parent;
        while (parent != -1)
        {
            if (getNodeMode(parent) == 1) setNodeMode(parent, 0);
            parent = actorPool[findActorSlot(parent)].parent;
        }
    }

    /**
     * Creates a named node with flag 0x40 and adds flag 128 to it.
     * @return id of the new node
     */
    private static int createNamedNode(int type, int parent, String name, int x, int y, int width, int height)
    {
        int nodeId = createNode(type, parent, x, y, width, height, true);
        setNodeName(nodeId, name);
        addFlags(nodeId, 128);
        return nodeId;
    }

    /**
     * Returns true if the node is in mode 4 or 5.
     */
    private static boolean isNodeDisabled(int nodeId)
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
        int nodeX = accumulateX(node.id, 0);
        int nodeY = accumulateY(node.id, 0);
        // Nodes in mode 4 or 5 block the hit test for themselves and their whole subtree. The
        // right and bottom edges are exclusive.
        if (x < nodeX || y < nodeY || x >= nodeX + node.width || y >= nodeY + node.height || isNodeDisabled(node.id))
            return -1;
        for (int i = 0; i < node.childCount; i++)
        {
            int found = findNodeAt(actorPool[childSlot(node, i)], x, y);
            if (found != -1) return found;
        }
        return node.id;
    }

    /**
     * Stores four values in entries 8 to 11 of the sprite's data buffer.
     * @param nodeId sprite handle
     * @param minX stored in entry 9
     * @param minY stored in entry 11
     * @param maxX stored in entry 8
     * @param maxY stored in entry 10
     */
    private static void setPositionLimits(int nodeId, int minX, int minY, int maxX, int maxY)
    {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        // Called before writing entries 8 to 11, so the data buffer must be created with at least
        // 12 entries.
        ensureData(node);
        node.data[8] = maxX;
        node.data[10] = maxY;
        node.data[9] = minX;
        node.data[11] = minY;
    }

    /**
     * Returns true if the sprite id maps to a slot.
     */
    private static boolean hasNode(int nodeId)
    {
        return findActorSlot(nodeId) != -1;
    }

    /**
     * Stores the minimum clamp values. Depending on the sprite flags the value is
     * converted into the node's local space or copied from the maximum.
     */
    private static void setDragStart(int nodeId, int x, int y)
    {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        // -1 means "leave this axis unchanged". A coordinate of exactly -1 therefore cannot be
        // set.
        if (x != -1)
        {
            // With flag 0x10, the value is converted to local space and stored in fixed point (<<
            // 8). Otherwise the minimum collapses onto the current maximum, and the given x is
            // ignored.
            if ((node.flags & 0x00000010) != 0)
                node.data[4] = toLocalX(nodeId, x) << 8;
            else
                node.data[4] = node.data[6];
        }
        if (y != -1)
            if ((node.flags & 0x00000020) != 0)
                node.data[5] = toLocalY(nodeId, y) << 8;
            else
                node.data[5] = node.data[7];
    }

    /**
     * Stores the maximum clamp values using the same rules as
     * {@link #setDragStart(int, int, int)}.
     */
    private static void setDragPoint(int nodeId, int x, int y)
    {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        if (x != -1)
        {
            // Without the flag, the maximum copies the minimum, so calling both setters without
            // flags leaves whichever was set first.
            if ((node.flags & 0x00000010) != 0)
                node.data[6] = toLocalX(nodeId, x) << 8;
            else
                node.data[6] = node.data[4];
        }
        if (y != -1)
            if ((node.flags & 0x00000020) != 0)
                node.data[7] = toLocalY(nodeId, y) << 8;
            else
                node.data[7] = node.data[5];
    }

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
            int hitNode = widgetAtPointer();
            int dx = pointerX - lastPointerX;
            int dy = pointerY - lastPointerY;
            // pointer speed in pixels per second
            int speedX = 0;
            if (frameDelta > 0) {
                // Scaling by 1 << 10 before the divide and shifting back after makes this a plain
                // truncating division. For example, dx = 4 over frameDelta = 16 gives 4096000 / 16
                // >> 10 = 250 pixels per second.
                speedX = (dx * 1000 << 10) / frameDelta >> 10;
            }
            int speedY = 0;
            if (frameDelta > 0) {
                speedY = (dy * 1000 << 10) / frameDelta >> 10;
            }
            // 16.16 blend factor for smoothing the velocity
            int blend;
            // The blend is frameDelta / 50 in 16.16 form, capped at 1.0. A 16 ms frame gives 20971,
            // about 0.32 of the new speed. A frame of 50 ms or longer replaces the old velocity
            // outright.
            if ((blend = (frameDelta << 16) / 50) > 65536) {
                blend = 65536;
            }
            int keep = 65536 - blend;
            pointerSpeedX = (blend * speedX >> 16) + (keep * pointerSpeedX >> 16);
            pointerSpeedY = (blend * speedY >> 16) + (keep * pointerSpeedY >> 16);
            // The touched sprite may have left the pool since the last frame. Clearing it here
            // keeps the release and state calls below from looking up a missing slot.
            if (findActorSlot(touchedNode) == -1) {
                touchedNode = -1;
            }
            if (hitNode == -1) {
                if (touchedNode != -1) {
                    clearHovered(touchedNode);
                }
            } else {
                switch (pointerMode) {
                    // Drag mode 3 updates the drag and then also does the mode 1 press and release
                    // handling, because it has no break.
                    case 3:
                        updateDrag();
                        // falls through
                    case 1:
                        // The previously touched sprite is released only when the pointer has
                        // moved to another sprite and the old one is not in state 3.
                        if (touchedNode != hitNode && touchedNode != -1 && getNodeMode(touchedNode) != 3) {
                            clearHovered(touchedNode);
                        }
                        if (hasNode(hitNode)) {
                            if (getNodeMode(hitNode) != 1 && getNodeMode(hitNode) != 3) {
                                markHovered(hitNode);
                            }
                        } else {
                            // A hit on a disabled sprite counts as no hit, so it never becomes
                            // touchedNode.
                            hitNode = -1;
                        }
                        break;
                    case 2:
                        if (hitNode != touchedNode) {
                            setNodeMode(touchedNode, 0);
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
                touchedNode = hitNode;
            }
        }
        // fixed 16 ms simulation steps
        stepAccumulator += frameDelta;
        // Time that does not fill a whole step stays in stepAccumulator for the next frame. A 40
        // ms frame runs two steps and carries 8 ms forward.
        while (stepAccumulator >= 16) {
            if (inputMode == 2) {
                if (pointerMode == 3) {
                    if (horizontalDragNode != -1) {
                        setDragPoint(horizontalDragNode, pointerX, -1);
                    }
                    if (verticalDragNode != -1) {
                        setDragPoint(verticalDragNode, -1, pointerY);
                    }
                }
            } else if (inputMode == 1) {
                // When the focused sprite is disabled, focus falls back to sprite 0 before it is
                // updated.
                if (!hasNode(focusNode)) {
                    focusNode = 0;
                }
                scrollIntoView(focusNode);
            }
            stepPhysics(actorPool[0]);
            stepAccumulator -= 16;
        }
        updateNode(actorPool[0]);
    }

    /**
     * Bit 0x8000 in the key marks an 8.8 fixed-point slot. The flag is stripped and the value is
     * stored shifted left by 8. For example, key 0x8000 | 30 with value 5 stores 1280 in
     * state[30].
     */
    private static void setAttribute(int nodeId, int key, int value) {
        if ((key & 0x8000) != 0) {
            key &= ~0x8000;
            value <<= 8;
        }
        // The buffers are ensured before the write because state may not exist yet for this
        // sprite.
        ensureData(actorPool[findActorSlot(nodeId)]);
        actorPool[findActorSlot(nodeId)].data[key] = value;
    }

    private static int getAttribute(int nodeId, int key) {
        ensureData(actorPool[findActorSlot(nodeId)]);
        if ((key & 0x8000) != 0) {
            // This is the read side of the 0x8000 flag: the stored value is shifted right by 8 to
            // give whole units.
            return actorPool[findActorSlot(nodeId)].data[key & ~0x8000] >> 8;
        } else {
            return actorPool[findActorSlot(nodeId)].data[key];
        }
    }

    /**
     * The limits are in whole units, so they are shifted before comparing with the 8.8 coordinate.
     * A limit equal to MIN_VALUE or MAX_VALUE means that side has no limit. The result is the
     * signed 8.8 distance back inside the range, or 0 when y is in range.
     */
    private static int overshootY(Actor2 node, int y) {
        int over = 0;
        if (node.data != null) {
            int lowLimit = node.data[11];
            int highLimit = node.data[10];
            if (y < (lowLimit << 8) && lowLimit != Integer.MIN_VALUE) {
                over = (lowLimit << 8) - y;
            }
            if (y > (highLimit << 8) && highLimit != Integer.MAX_VALUE) {
                over = (highLimit << 8) - y;
            }
        }
        return over;
    }

    private static int overshootX(Actor2 node, int x) {
        int over = 0;
        if (node.data != null) {
            int lowLimit = node.data[9];
            int highLimit = node.data[8];
            if (x < (lowLimit << 8) && lowLimit != Integer.MIN_VALUE) {
                over = (lowLimit << 8) - x;
            }
            if (x > (highLimit << 8) && highLimit != Integer.MAX_VALUE) {
                over = (highLimit << 8) - x;
            }
        }
        return over;
    }

    /**
     * Walks the child list in order and stops after childCount entries, so the modulo only matters
     * on the last step. Returns false when there are no children.
     */
    private static boolean hasChild(int nodeId, int target) {
        int child = actorPool[findActorSlot(nodeId)].childCount > 0 ? actorPool[findActorSlot(nodeId)].children[0]
                : -1;
        int i = 0;
        while (i < actorPool[findActorSlot(nodeId)].childCount) {
            if (child == target) {
                return true;
            }
            child = actorPool[findActorSlot(nodeId)].children[++i % actorPool[findActorSlot(nodeId)].childCount];
        }
        return false;
    }

    /**
     * The coordinates are clamped to state[9]..state[8] for x and state[11]..state[10] for y, then
     * stored as 8.8. Writing the same value into the previous-position slot makes the implied
     * velocity zero. Any pending target in state[28] and state[29] is cleared. Passing
     * Integer.MIN_VALUE leaves that axis as it is.
     */
    private static void setPosition(int nodeId, int x, int y) {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.data[9]) {
                x = node.data[9];
            }
            if (x > node.data[8]) {
                x = node.data[8];
            }
            node.data[0] = x << 8;
            node.data[2] = node.data[0];
            node.data[28] = Integer.MIN_VALUE;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.data[11]) {
                y = node.data[11];
            }
            if (y > node.data[10]) {
                y = node.data[10];
            }
            node.data[1] = y << 8;
            node.data[3] = node.data[1];
            node.data[29] = Integer.MIN_VALUE;
        }
    }

    /**
     * Clamps the target the same way setPosition does but only records it. stepPhysics then pulls
     * the node toward it and clears each axis once it is within one whole unit.
     */
    private static void setTarget(int nodeId, int x, int y) {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        if (x != Integer.MIN_VALUE) {
            if (x < node.data[9]) {
                x = node.data[9];
            }
            if (x > node.data[8]) {
                x = node.data[8];
            }
            node.data[28] = x << 8;
        }
        if (y != Integer.MIN_VALUE) {
            if (y < node.data[11]) {
                y = node.data[11];
            }
            if (y > node.data[10]) {
                y = node.data[10];
            }
            node.data[29] = y << 8;
        }
    }

    private static int getSnapTarget(int nodeId) {
        Actor2 node = actorPool[findActorSlot(nodeId)];
        int snapped = node.data[27];
        switch (node.data[21]) {
            case 1:
                return snapped;
            case 0:
            case 4:
            default:
                return 0;
            case 2:
            case 3:
                // In modes 2 and 3 the value is divided by the whole-unit part of state[24]. If
                // that part is 0, this throws ArithmeticException.
                return snapped / (node.data[24] >> 8);
        }
    }

    private static int sumOffsetX(int nodeId, int value) {
        int sum = value;
        int current;
        // Adds the x offsets of the sprite and every ancestor, following parent links until -1.
        for (current = nodeId; current != -1; current = actorPool[findActorSlot(current)].parent) {
            Actor2 chainNode = actorPool[findActorSlot(current)];
            sum += chainNode.x;
        }
        return sum;
    }

    private static int sumOffsetY(int nodeId, int value) {
        int sum = value;
        int current;
        for (current = nodeId; current != -1; current = actorPool[findActorSlot(current)].parent) {
            Actor2 chainNode = actorPool[findActorSlot(current)];
            // The parameter is reused as scratch here. The starting value was already copied into
            // sum, and each node then adds its whole-unit state[1] on top of its y offset.
            value = 0;
            if (chainNode.data != null) {
                value = chainNode.data[1] >> 8;
            }
            sum += value + chainNode.y;
        }
        return sum;
    }

    // One 8.8 fixed-point motion step for this node, then for its children.
    private static void stepPhysics(Actor2 actor) {
        // Nodes without state do not move, but their children are still stepped below.
        if (actor.data != null) {
            int newX = actor.data[0];
            int newY = actor.data[1];
            int dragToX = actor.data[6];
            int dragToY = actor.data[7];
            int dragFromX = actor.data[4];
            int dragFromY = actor.data[5];
            int minX = actor.data[9];
            int maxX = actor.data[8];
            int minY = actor.data[11];
            int maxY = actor.data[10];
            int prevX = actor.data[2];
            int prevY = actor.data[3];
            int goalX = actor.data[28];
            int goalY = actor.data[29];
            int dragWeightX = actor.data[12];
            int dragWeightY = actor.data[13];
            int overWeightX = actor.data[14];
            int overWeightY = actor.data[15];
            int decelX = actor.data[16];
            int decelY = actor.data[17];
            int decelScale = actor.data[18];
            int springX = actor.data[22];
            int springY = actor.data[23];
            int lastSnap = actor.data[27];
            int originX = actor.data[30];
            originX <<= 8;
            int originY = actor.data[31];
            originY <<= 8;
            int skipX = 0;
            if ((actor.flags & 512) != 0) {
                skipX = 1;
            }
            int skipY = 0;
            if ((actor.flags & 256) != 0) {
                skipY = 1;
            }
            int startX = newX;
            int startY = newY;
            int dragDx = dragToX - dragFromX;
            int dragDy = dragToY - dragFromY;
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
            int velX = newX - prevX;
            int velY = newY - prevY;
            // These products are int multiplications widened afterwards, so they can overflow
            // before they reach the long.
            long overForceY = overWeightY * overY;
            long dragForceY = dragWeightY * dragDy;
            long overForceX = overWeightX * overX;
            long dragForceX = dragWeightX * dragDx;
            int mode = actor.data[21];

            int modePull = 0;
            if (0 != mode) {
                modePull = 1;
            }
            int externalDx = 0;
            int externalDy = 0;
            if (modePull != 0) {
                int cornerY = actor.data[26];
                int cornerX = actor.data[25];
                int signX = 0;
                if (velX != 0) {
                    signX = velX < 0 ? -1 : 1;
                }
                // The deceleration per step is spring on x and friction on y. If either is 0 on a
                // moving axis, the divisions below throw.
                long restX = velX - (long) signX * decelX;
                int signY = 0;
                if (velY != 0) {
                    signY = velY < 0 ? -1 : 1;
                }
                long restY = velY - (long) signY * decelY;
                // distance still travelled while slowing down
                long stopDistX = signX * (restX * restX / decelX) >> 1;
                long stopDistY = signY * (restY * restY / decelY) >> 1;
                int centerDx = 0;
                int centerDy = 0;
                // Biases the snap point toward the origin in state[30] and state[31] by state[32]
                // and state[33] whole units.
                if (newX - originX > 0) {
                    centerDx = -actor.data[32];
                    centerDx <<= 8;
                }
                if (newX - originX < 0) {
                    centerDx = actor.data[32];
                    centerDx <<= 8;
                }
                if (newY - originY > 0) {
                    centerDy = -actor.data[33];
                    centerDy <<= 8;
                }
                if (newY - originY < 0) {
                    centerDy = actor.data[33];
                    centerDy <<= 8;
                }
                if (mode == 1) {
                    int stopX = (cornerX << 8) - (int) stopDistX;
                    int stopY = (cornerY << 8) - (int) stopDistY;
                    int cellMask = actor.data[24];
                    int first = findNearestNode(actor.id, centerDx + stopX >> 8, centerDy + stopY >> 8,
                            cellMask);
                    int second = findNearestNode(actor.id, (centerDx >> 8) + cornerX,
                            (centerDy >> 8) + cornerY, cellMask);
                    // Snapping happens only when the predicted stopping point and the current
                    // corner fall on the same node.
                    if (first != -1 && second != -1 && first == second) {
                        Actor2 target = actorPool[findActorSlot(first)];
                        // The register and the 65536 flag update run only when the snapped cell
                        // changes. Staying in the same cell does not fire them again.
                        if (lastSnap != second) {
                            setEventArg(0, first);
                            actor.data[27] = first;
                            sendNodeEvent(actor.id, 65536);
                            lastSnap = second;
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
                    int cellMask = actor.data[24];
                    if (mode == 2) {
                        int candidate = roundToMultiple(centerDx + newX + (int) stopDistX, cellMask);
                        int alt = roundToMultiple(centerDx + newX, cellMask);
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
                        if (lastSnap != (candidate >> 8)) {
                            // The register receives the 8.8 coordinate divided by the raw cell
                            // size in state[24].
                            setEventArg(0, candidate / cellMask);
                            sendNodeEvent(actor.id, 65536);
                            lastSnap = candidate >> 8;
                        }
                        // The snap pull applies only when the stopping point and the current point
                        // wrap to the same cell.
                        if (candidate == alt && (actor.mode == 0 || actor.mode == 1)) {
                            externalDx = candidate - newX;
                        }
                    }
                    if (mode == 3) {
                        int candidate = roundToMultiple(centerDy + newY + (int) stopDistY, cellMask);
                        int alt = roundToMultiple(centerDy + newY, cellMask);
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
                        if (lastSnap != (candidate >> 8)) {
                            setEventArg(0, candidate / cellMask);
                            sendNodeEvent(actor.id, 65536);
                            lastSnap = candidate >> 8;
                        }
                        if (candidate == alt && (actor.mode == 0 || actor.mode == 1)) {
                            externalDy = candidate - newY;
                        }
                    }
                }
            }
            int pullX = 0;
            int pullY = 0;
            if (goalX != Integer.MIN_VALUE) {
                pullX = goalX - newX;
                // Once less than one whole unit remains, the target is cleared. The pull still
                // applies on this step.
                if (pullX >> 8 == 0) {
                    actor.data[28] = Integer.MIN_VALUE;
                }
            }
            if (goalY != Integer.MIN_VALUE) {
                pullY = goalY - newY;
                if (pullY >> 8 == 0) {
                    actor.data[29] = Integer.MIN_VALUE;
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
            int accX = (int) (dragForceX + overForceX + externalTermX + pullTermX >> 8);
            int accY = (int) (dragForceY + overForceY + externalTermY + pullTermY >> 8);
            // The speed cap is 35 times state[19] or state[20], in 8.8 units per step.
            int maxVX = 35 * actor.data[19];
            int maxVY = 35 * actor.data[20];
            int stepX = accX < -maxVX ? -maxVX : accX > maxVX ? maxVX : accX;
            int stepY = accY < -maxVY ? -maxVY : accY > maxVY ? maxVY : accY;
            int ox = velX + stepX;
            int oy = velY + stepY;
            int activeDecelX = decelX;
            int activeDecelY = decelY;
            if (overX != 0 || dragDx != 0) {
                activeDecelX = decelX * decelScale;
            }
            if (overY != 0 || dragDy != 0) {
                activeDecelY = decelY * decelScale;
            }
            int signOx = 0;
            if (ox != 0) {
                signOx = ox < 0 ? -1 : 1;
            }
            int dampX = activeDecelX * -signOx;
            int signOy = 0;
            if (oy != 0) {
                signOy = oy < 0 ? -1 : 1;
            }
            int dampY = activeDecelY * -signOy;
            // damping never reverses the direction of motion
            if ((dampX < 0 ? -dampX : dampX) > (ox < 0 ? -ox : ox)) {
                dampX = -ox;
            }
            if ((dampY < 0 ? -dampY : dampY) > (oy < 0 ? -oy : oy)) {
                dampY = -oy;
            }
            int restedX = ox + dampX;
            int restedY = oy + dampY;
            long sumY = pullTermY + externalTermY + overForceY + dragForceY;
            int weightY = 0;
            if (overY != 0) {
                weightY = overWeightY;
            }
            weightY += dragWeightY;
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
            long sumX = pullTermX + externalTermX + overForceX + dragForceX;
            int weightX = 0;
            if (overX != 0) {
                weightX = overWeightX;
            }
            weightX += dragWeightX;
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
            actor.data[34] = deltaX;
            actor.data[35] = deltaY;
            newX += deltaX;
            newY += deltaY;
            // The position before this step becomes the previous position, so the next step reads
            // the velocity from the difference.
            prevX = startX;
            prevY = startY;
            actor.data[2] = prevX;
            actor.data[3] = prevY;
            actor.data[6] = dragToX;
            actor.data[7] = dragToY;
            actor.data[0] = newX;
            actor.data[1] = newY;
            actor.data[27] = lastSnap;
        }
        // Children step after their parent, each through its own pool slot.
        for (int i = 0; i < actor.childCount; ++i) {
            stepPhysics(actorPool[childSlot(actor, i)]);
        }
    }

    private static int getDeltaX(int nodeId) {
        return actorPool[findActorSlot(nodeId)].data[34];
    }

    private static int getDeltaY(int nodeId) {
        return actorPool[findActorSlot(nodeId)].data[35];
    }

    /**
     * Leaving mode 2 releases the touched sprite. Entering mode 1 sets focus to elapsedTicks, or
     * to sprite 0 when elapsedTicks is -1. Leaving mode 1 clears focus with -1.
     */
    private static void setInputMode(int mode) {
        if (mode != inputMode) {
            int previous = inputMode;
            inputMode = mode;
            if (previous == 2 && touchedNode != -1 && hasNode(touchedNode)) {
                clearHovered(touchedNode);
            }
            if (mode == 1) {
                if (elapsedTicks != -1) {
                    setCurrentNode(elapsedTicks);
                } else {
                    setCurrentNode(0);
                }
            }
            if (previous == 1) {
                setCurrentNode(-1);
            }
        }
    }

    // Walks up the parent chain until a node handles every bit of the mask.
    private static int findHandler(int id, int mask) {
        Actor2 node;
        for (; id != -1; id = node.parent) {
            if (((node = actorPool[findActorSlot(id)]).eventMask & mask) == mask) {
                return node.id;
            }
        }
        return -1;
    }

    /**
     * Finds the handler for mask starting from whichever node lies under the point (x, y).
     */
    private static int findHandlerAt(int mask, int x, int y) {
        int node;
        return findHandler(node = findNodeAtPoint(x, y), mask);
    }

    private static void setEventArg(int index, int value) {
        eventParams[index] = value;
    }

    private static int getEventArg(int index) {
        return eventParams[index];
    }

    /**
     * Delivers event bit mask to node id. It climbs to the parent when this node's eventMask has
     * none of the bits, and stops silently once the parent is -1. Only the node that accepts the
     * event runs the rest of this method.
     */
    private static void sendNodeEvent(int id, int mask) {
        if (id == -1) return;
        Actor2 item = actorPool[findActorSlot(id)];
        if ((mask & item.eventMask) != 0) {
            int remainingBits = mask;
            // Stamps the current gameTime into the node's props for each of the low 24 bits set in
            // mask. Bits above 23 are never recorded, and props must hold at least 24
            // entries.
            for (int i = 0; i < 24; i++) {
                if ((remainingBits & 0x1) == 0x1) item.props[i] = gameTime;
                remainingBits >>= 1;
            }
        } else {
            sendNodeEvent(item.parent, mask);
            return;
        }
        // Slots 30 and 31 of values capture the interpolated position at the moment of events 128
        // and 4096. These fire only when mask is exactly that single bit.
        if (mask == 128) item.data[30] = getInterpolatedX(id);
        if (mask == 4096) item.data[31] = getInterpolatedY(id);
        // Event 131072 drops every queued entry for this node. It shifts later entries down field
        // by field and steps i back so the entry moved into the freed slot is also checked. With
        // entries A(n) B(n) C(m), both n entries go and C ends up at index 0.
        if (mask == 131072) {
            for (int i = 0; i < keyBindingCount; i++) {
                if (keyBindings[i].nodeId == id) {
                    // keyBindingCount is decremented before the shift, so the loop copies j+1 into j
                    // only up to the new last entry.
                    keyBindingCount--;
                    for (int j = i; j < keyBindingCount; j++) {
                        keyBindings[j].keyCode = keyBindings[j + 1].keyCode;
                        keyBindings[j].nodeId = keyBindings[j + 1].nodeId;
                        keyBindings[j].action = keyBindings[j + 1].action;
                        keyBindings[j].time = keyBindings[j + 1].time;
                    }
                    i--;
                }
            }
        }
        // Widget-specific handling runs before the generic action dispatch below, so a slider or
        // toggle updates its own state first.
        if (item.kind != 0) {
            switch (actorPool[findActorSlot(id)].kind) {
                case 1: {
                    int sliderMode = getNodeMode(id);
                    // Event 4194304 writes byte 3 of the node data into the settings slot named by
                    // byte 0. A negative slot index means no setting is bound.
                    if (mask == 4194304) {
                        int option = getNodeDataByte(id, 0);
                        byte sliderValue = (byte) getNodeDataByte(id, 3);
                        if (option >= 0) {
                            optionRecord[option] = sliderValue;
                            // Settings slot 2 drives slot 0: it becomes 0 when slot 2 is 0,
                            // otherwise 1. The timer is then reset from slot 2.
                            if (option == 2) {
                                if (optionRecord[2] == 0) optionRecord[0] = 0;
                                else optionRecord[0] = 1;
                                setVolume(optionRecord[2]);
                            }
                            onOptionChanged(option);
                        }
                    }
                    boolean syncNeeded = false;
                    if (mask == 65536) {
                        if (sliderMode != 3) syncNeeded = true;
                    } else if (mask == 256 || mask == 8192) syncNeeded = true;
                    if (syncNeeded) syncSliderValue(id);

                    // Event 2097152 reads a swipe vector from registers 0 and 1. It only steps the
                    // value when the swipe's dominant axis matches the widget orientation set by
                    // data byte 4. A vertical widget needs |swipeY| > |swipeX|, and a horizontal one
                    // needs |swipeX| > |swipeY|. Ties change nothing.
                    if (mask == 2097152) {
                        int swipeX = eventParams[0];
                        int swipeY = eventParams[1];
                        boolean isVertical = getNodeDataByte(id, 4) != 0;

                        boolean increase = false, decrease = false;
                        if (isVertical) {
                            if ((swipeX < 0 ? -swipeX : swipeX) < (swipeY < 0 ? -swipeY : swipeY)) {
                                increase = swipeY < 0;
                                decrease = swipeY > 0;
                            }
                        } else if ((swipeX < 0 ? -swipeX : swipeX) > (swipeY < 0 ? -swipeY : swipeY)) {
                            increase = swipeX > 0;
                            decrease = swipeX < 0;
                        }

                        int delta = getNodeDataByte(id, 5);

                        if (increase) {
                            setSliderValue(id, computeSliderValue(id) + delta);
                        }

                        if (decrease) {
                            setSliderValue(id, computeSliderValue(id) - delta);
                        }
                    }

                    // Event 64 in pointer mode 2 maps the pointer position inside the widget onto
                    // min..max. For example, min 0, max 9, width 100 and pointer x 50 give range
                    // 10 and 0 + 500/100 - (11/100 >> 1) = 5. Width or height 0 would divide by
                    // zero.
                    if (mask == 64) {
                        int minValue = getNodeDataByte(id, 1);
                        int maxValue = getNodeDataByte(id, 2);
                        int widgetWidth = getNodeWidth(id);
                        int widgetHeight = getNodeHeight(id);
                        int range = maxValue - minValue + 1;
                        boolean isVertical = getNodeDataByte(id, 4) != 0;

                        if (inputMode == 2) {
                            int sliderX = sumOffsetX(id, 0);
                            int sliderY = sumOffsetY(id, 0);
                            int localX = getPointerX() - sliderX;
                            int localY = getPointerY() - sliderY;

                            int pointedValue;
                            if (isVertical)
                                pointedValue = minValue + (range * localY) / widgetHeight - ((range + 1) / widgetHeight >> 1);
                            else pointedValue = minValue + (range * localX) / widgetWidth - ((range + 1) / widgetWidth >> 1);

                            setSliderValue(id, pointedValue);
                        }
                    }
                    break;
                }
                case 3: {
                    // A type-3 widget flips its visibility on every event 64.
                    if (mask == 64)
                        setChecked(id, !isChecked(id));
                    break;
                }
                default:
                    break;
            }
        }

        int nodeType = item.typeIds[0];

        // For 4194304 the level value is stored in settings slot 2 scaled by 8, so value 3 is
        // stored as 24. Slot 0 goes to 0 when the value falls to 0, and to 1 when it rises from 0.
        if (mask == 4194304) {
            int sliderValue = getSliderValue(id);
            if (optionRecord[0] == 1 && sliderValue == 0) {
                optionRecord[0] = 0;
                stopSound();
            } else if (optionRecord[0] == 0 && sliderValue > 0)
                optionRecord[0] = 1;
            optionRecord[2] = (byte) (sliderValue << 3);
            setVolume(sliderValue << 3);
        }

        if (mask == 64) {
            handleInput(id, nodeType);
            return;
        }

        if (mask == 65536) {
            // Argument 20480 selects the index in awardPanels, which has 11 entries, that matches
            // register 0. If none matches it falls back to 0, then queues notice 262 + index.
            if (nodeType == 20480) {
                int selectedPanel = getEventArg(0);
                finishNotice();

                int awardIndex = 0;
                for (int i = 0; i < 11; i++) {
                    if (awardPanels[i] == selectedPanel) {
                        awardIndex = i;
                        break;
                    }
                }

                focusedAward = awardIndex;
                enqueueNotice(7, awardIndex + 262, -1, -1);
            } else {
                // While the menus are up over a loaded game (the pause menu's options list and its volume slider),
                // their events are no state's: the board's case would read a card from a menu node.
                switch (!gameMode && sessionLoaded ? -1 : peekState()) {
                    case kStateChooseCharacter:
                        if (nodeType == 12288) {
                            int node = getEventArg(0);
                            focusedSlot = getNodeFlagByte(node, 0) % 256;
                            scrollIntoView(node);
                        }
                        break;
                    case kStateJobBoard:
                        // On page type 5 only the page node itself reacts. Types 3 and 4 map a
                        // code offset by 4352. Every other page type ignores the event.
                        if (boardPhase == 5) {
                            if (id == lastChoice) {
                                drawDescription(selectedJob = getNodeFlagByte(getEventArg(0), 0) - 5120);
                            }
                            return;
                        }
                        if (boardPhase != 3 && boardPhase != 4) {
                            return;
                        }
                        drawDescription(selectedJob = getCard(getNodeFlagByte(getEventArg(0), 0) - 4352));
                        return;
                    case kStateDesign:
                        if (nodeType == 8192) {
                            swingTimer = 0;
                            int node = getEventArg(0);
                            int code = getNodeFlagByte(node, 0) % 256;
                            designPage = code;
                            // Column selection: when activeCategory is not 2, code 0 means no choice
                            // (-1) and the bit index uses code - 1. When activeCategory is 2, code is
                            // used directly. activeCategory must be at least 1 or the array index goes
                            // negative.
                            if (activeCategory != 2) {
                                if (code == 0) pickedItem = -1;
                                else pickedItem = nthSetBit(categoryItems[activeCategory - 1], code - 1);
                            } else pickedItem = nthSetBit(categoryItems[activeCategory - 1], code);

                            chosenItems[activeCategory - 1] = pickedItem;
                            designPageNode = node;
                        }
                        playEffect(8, 1);
                        return;
                    default:
                        return;
                }
            }
            playEffect(8, 1);
            return;
        }

        if (mask == 16) {
            int currentState = peekState();
            if (currentState == kStateDesign) {
                if (designState == 5) {
                    endTour();
                }
            } else if (currentState == kStateJobBoard && (nodeType >= 4352 && nodeType < 4370)) {
                dragStartX = pointerX;
                dragStartY = pointerY;
            }

            if (nodeType == 5) mainMenuTime = 0;

            return;
        }

        // Event 1 is a directional press. Buttons 7 and 8 both act as arrow buttons. Left/right
        // codes 131076 and 131078 step the focused slot or slide the board by 215 pixels.
        if (mask == 1) {
            int topMenu = 0;
            if (menusReady && menuTop >= 0)
                topMenu = menuStack[menuTop];

            boolean arrowButton = topMenu == 7;
            if (!arrowButton) {
                topMenu = 0;
                if (menusReady && menuTop >= 0)
                    topMenu = menuStack[menuTop];

                arrowButton = topMenu == 8;
            }

            if (arrowButton) {
                switch (peekState()) {
                    case kStateChooseCharacter:
                        if (getInputMode() == 1 && hasNode(slotStrip)) {
                            if (matchesCode(getEventArg(0), 131076)) {
                                scrollByOne(slotStrip, -1, 0);
                            } else if (matchesCode(getEventArg(0), 131078)) {
                                scrollByOne(slotStrip, 1, 0);
                            }
                        }
                        break;
                    case kStateJobBoard:
                        if (getInputMode() == 1) {
                            boolean left = matchesCode(getEventArg(0), 131076);
                            boolean right = matchesCode(getEventArg(0), 131078);

                            // the paged card list slides (cardList, the node cardsPageable pages; not the intro panel)
                            if (cardsPageable && left) {
                                setTarget(cardList, getInterpolatedX(cardList) + 215, getInterpolatedY(cardList));
                            } else if (cardsPageable && right) {
                                setTarget(cardList, getInterpolatedX(cardList) - 215, getInterpolatedY(cardList));
                            }
                        }
                        break;
                    default:
                        break;
                }
            }

            int currentMenu = 0;
            if (menusReady && menuTop >= 0)
                currentMenu = menuStack[menuTop];

            if (currentMenu == 6) {
                int pressedCode = getEventArg(0);

                if (!isShowingNewAwards()) {
                    if (matchesCode(pressedCode, 131076)) {
                        if ((focusedAward - 1) >= 0)
                            setTarget(awardStrip, -getNodeX(awardPanels[focusedAward - 1]) + 52 + 1, 0);
                        return;
                    }
                    if (matchesCode(pressedCode, 131078) && (focusedAward + 1) < 11)
                        setTarget(awardStrip, -getNodeX(awardPanels[focusedAward + 1]) + 52 + 1, 0);
                }
            }
            return;
        }

        if (mask == 4) {
            scrollIntoView(id);
            if (nodeType == 6 || nodeType == 5) {
                int menuItem = getNodeFlagByte(id, 1);

                if (menuTop >= 0)
                    menuFocusStack[menuTop] = menuItem;

                focusedNode = id;
                if (nodeType == 5) {
                    int height = getNodeHeight(id);
                    int top = getAbsoluteY(id);
                    // In confirm mode a node whose bottom edge passes y 237 is pulled back so it
                    // anchors at 237 using anchor 36.
                    if (top + height > SCREEN_HEIGHT_PX && sessionOver) {
                        scrollNodeTo(id, getAbsoluteX(id), SCREEN_HEIGHT_PX, 36);
                    }

                    if (menuItem == 15) {
                        computeChildBounds(screenRoot);
                        setTarget(screenRoot, 0, -25);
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
    private static boolean dispatchKeyToNodes(int code, boolean pressed) {
        int previousFocus = focusNode;
        int previousMode = inputMode;
        setInputMode(1);
        eventParams[0] = code;
        // Register 0 must hold the code before dispatch, because handlers read it from there.
        sendNodeEvent(focusNode, 2 - (pressed ? 1 : 0));
        int result = 0;
        if (previousMode == 1) {
            int outcome = 0;
            if (pressed) {
                boolean handled = false;
                int pass = 0;

                while (true) {
                    int target = -1;
                    int matchIndex = 0;

                    for (int i = 0; i < keyBindingCount; i++) {
                        if (matchesCode(code, keyBindings[i].keyCode) && hasNode(keyBindings[i].nodeId)
                                && gameTime > keyBindings[i].time && !heldByNotice(keyBindings[i].nodeId)) {
                            if (matchIndex == pass) {
                                int node = keyBindings[i].nodeId;
                                int action = keyBindings[i].action;
                                if (!isNodeDisabled(node)) {
                                    switch (action) {
                                        case 0:
                                            if (inputMode == 1) {
                                                setCurrentNode(node);
                                            }
                                            break;
                                        case 1:
                                            eventParams[2] = getNodeWidth(node) >> 1;
                                            eventParams[3] = getNodeHeight(node) >> 1;
                                            sendNodeEvent(node, 64);
                                            break;
                                        default:
                                            break;
                                    }
                                }

                                target = keyBindings[i].nodeId;
                            }

                            matchIndex++;
                        }
                    }

                    if (target != -1) {
                        handled = true;
                        if (hasNode(target)
                                && (actorPool[findActorSlot(target)].flags & 0x400) == 0) {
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
                                moveFocusToward(0, 1);
                                moved = true;
                            } else if (matchesCode(code, 131072)) {
                                moveFocusToward(0, -1);
                                moved = true;
                            } else if (matchesCode(code, 131076)) {
                                moveFocusToward(-1, 0);
                                moved = true;
                            } else if (matchesCode(code, 131078)) {
                                moveFocusToward(1, 0);
                                moved = true;
                            } else if (matchesCode(code, 196616)) {
                                sendNodeEvent(focusNode, 64);
                            }

                            if (moved && before != focusNode) {
                                boolean wasFlagged = (actorPool[findActorSlot(before)].flags & 0x400) != 0;
                                boolean isFlagged = (actorPool[findActorSlot(focusNode)].flags & 0x400) != 0;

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
            if ((actorPool[findActorSlot(previousFocus)].flags & 0x400) != 0) {
                previousFlagged = true;
            }
        }

        update();
        // Returns true on a focus move, or when the result is not 3 and the previously focused
        // node was not flagged 0x400.
        return result != 3 && !previousFlagged || result == 1;
    }

    /**
     * Sets insets so the node's content keeps within the node's margins. Only negative
     * right/bottom and positive left/top offsets are applied; the rest stay 0.
     */
    private static void limitScrollToContent(int id, int value) {
        computeChildBounds(id);
        int h = getNodeHeight(id);
        int w = getNodeWidth(id);
        int top = -childrenMinY;
        int bottom = h - childrenMaxY;
        int left = -childrenMinX;
        int right = w - childrenMaxX;

        setPositionLimits(id, right < 0 ? right : 0, bottom < 0 ? bottom : 0, left > 0 ? left : 0, top > 0 ? top : 0);
    }

    private static void snapChildrenToCenter(int id) {
        // Find the bounds of the centers of all child nodes.
        int left = Integer.MAX_VALUE, right = Integer.MIN_VALUE;
        int top = Integer.MAX_VALUE, bottom = Integer.MIN_VALUE;
        // The child index wraps modulo childCount, so the final increment reads children[0] again
        // instead of running past the array.
        for (int i = 0, x, y, child = actorPool[findActorSlot(id)].childCount > 0 ? actorPool[findActorSlot(id)].children[0] : -1; i < actorPool[findActorSlot(id)].childCount; i++,
                child = actorPool[findActorSlot(id)].children[i % actorPool[findActorSlot(id)].childCount]) {
            x = getNodeX(child);
            x += (getNodeWidth(child) >> 1);
            y = (child == -1 ? 0 : actorPool[findActorSlot(child)].y);
            y += (getNodeHeight(child) >> 1);

            if (x < left) left = x;
            if (x > right) right = x;
            if (y < top) top = y;
            if (y > bottom) bottom = y;
        }

        int cx = getNodeWidth(id) >> 1;
        int cy = getNodeHeight(id) >> 1;
        if (left > right) {
            // no children: the bounds are the center itself, so no insets are set
            left = right = cx;
            top = bottom = cy;
        }

        // Offsets of the bounds relative to the node's center.
        top = cy - top;
        bottom = cy - bottom;
        left = cx - left;
        right = cx - right;

        int maxX = 0;
        if (left > 0) maxX = left;
        int maxY = 0;
        if (top > 0) maxY = top;
        int minX = 0;
        if (right < 0) minX = right;
        int minY = 0;
        if (bottom < 0) minY = bottom;

        setPositionLimits(id, minX, minY, maxX, maxY);

        // Attribute 21 set to 1 selects the default path in scrollByOne, and attribute 24 holds the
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
    private static void scrollNodeTo(int id, int px, int py, int anchor) {
        Actor2 scrolledNode = actorPool[findActorSlot(id)];

        // Find the delta point on the sprite which is attached to the parent node.
        int parentScrollX = getAnchorX(id, getInterpolatedX(scrolledNode.parent));
        int parentScrollY = getAnchorY(id, getInterpolatedY(scrolledNode.parent));
        int anchorX = scrolledNode.x + parentScrollX;
        int anchorY = scrolledNode.y + parentScrollY;
        int width = getNodeWidth(id);
        int height = getNodeHeight(id);

        // Apply the anchor point within the node.
        if ((anchor & 13) == 1) anchorX += (width >> 1);
        else if ((anchor & 13) == 8) anchorX += width;
        if ((anchor & 50) == 2) anchorY += (height >> 1);
        else if ((anchor & 50) == 32) anchorY += height;

        // Offset of the desired point relative to the anchor point.
        int offsetX = px - anchorX;
        int offsetY = py - anchorY;

        setTarget(scrolledNode.parent, parentScrollX + offsetX, parentScrollY + offsetY);
    }

    /**
     * Attribute 21 picks the stepping style. Style 2 shifts by attribute 32792 (the sign is
     * opposite to stepY). Style 3 never steps. Any other value jumps to the neighbouring linked
     * sprite and anchors it at the stored center.
     */
    private static boolean scrollByOne(int id, int stepY, int reserved) {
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
                int nextNode = findWidgetInDirection(getSnapTarget(id), stepY << 0x08, 0, false);

                // It's possible to be at the beginning or end of the list.
                if (nextNode != -1 && hasChild(id, nextNode)) {
                    scrollNodeTo(nextNode, getAttribute(id, 25), getAttribute(id, 26),
                        getAttribute(id, 24));
                    return true;
                }

                return false;
            }
        }
    }

    private static boolean isTextScrolling() {
        // Running while the start time plus the duration is still later than gameTime. A duration
        // of 0 is never running.
        return scrollStartTime + playerHealth > gameTime;
    }

    /**
     * Captures the current timer value as the origin so the interpolation starts from where the
     * timer currently is.
     */
    private static void startTextScroll(int duration, int distance) {
        brakeForce = textScroll;
        scrollStartTime = gameTime;
        scrollDistance = distance;
        playerHealth = duration;
        bulletCount = 0;
    }

    private static void addTimerOffset(int ticks) {
        // A manual offset cancels any pending start delay.
        bulletCount += ticks;
        scrollDistance = 0;
    }

    /*
     * Breaks the text into lines. Each word run is stored in textRuns as six shorts
     * (start, length, x, y, width, line height); negative entries are font or color tags.
     * Each embedded item is stored in inlineItems as four shorts (id, x, y, height), and
     * lineTops receives the y position of every line.
     */
    private static void layoutText(final int layoutMode, int font, final String text, final int width, final int height, final boolean save, final boolean centered) {
        scrollLine = 0;
        textLineCount = 0;
        textScroll = 0;
        startTextScroll(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        isLayoutReady = false;
        if (save) {
            savedLayoutMode = layoutMode;
            savedFont = font;
            savedTextWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        pageWidth = layoutMode;
        laidOutText = text;
        pageHeight = height;
        runCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        viewY = -1;
        int runDataCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int rightEdge = width;
        int itemCount = 0;
        int floatLeft = 0;
        int floatRight = width;
        int floatBottom = -1;
        int rowItemStart = 0;
        int alignItemStart = 0;
        int wordWidth = 0;
        int rowRunStart = 0;
        boolean alignChanged = false;
        int alignRunStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        final int length = text.length();
        while (pos < length) {
            // keep the screen responsive during long layouts
            if ((!sessionLoaded || !gameMode && sessionLoaded) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                layoutInProgress = true;
                waitForRepaint();
                lastYield = (int) System.currentTimeMillis();
            }
            final char ch = text.charAt(pos);
            pos++;
            boolean lineBreak = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\n':
                    if (lineY < floatBottom - rowHeight) {
                        lineY = floatBottom - rowHeight;
                    }
                    floatBottom = -1;
                    // A hard break moves the line down past any floating item still beside it, so
                    // the next line starts below the item and at full width.
                    lineBreak = true;
                    hardBreak = true;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c': {
                    // tag with a decimal argument terminated by ':'
                    final int tagStart = pos - 1;
                    int tagValue = 0;
                    // The tag argument must be terminated by ':'. Without one, charAt runs past
                    // the end of the text and throws. Digits are read as plain ASCII, so "12:"
                    // yields 12.
                    for (; text.charAt(pos) != ':'; pos++) {
                        tagValue = tagValue * 10 + (text.charAt(pos) - 48);
                    }
                    pos++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Color tags are stored with an extra 16383 added and then negated.
                            // paintPage tells them from font tags by whether the decoded value
                            // reaches 16383. Tag 0 is stored as -16384.
                            textRuns[runDataCount++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        // Font tags are stored as -(value + 1), so a font tag of 0 becomes -1 and
                        // can never be mistaken for a run start, which is never negative.
                        textRuns[runDataCount++] = (short) -(tagValue + 1);
                        spaceWidth = measureText(font = getTagFont(tagValue), " ");
                        lineHeight = getFontHeight(font);
                        // The new font sets the row height only when nothing has been placed in
                        // the current segment yet. Otherwise the row keeps the tallest height seen
                        // so far.
                        if (cursorX == segmentStart) {
                            rowHeight = lineHeight;
                        }
                        break;
                    }
                    // Size lookups pack the width in the high 16 bits and the height in the low
                    // 16. 0x00280018 gives a width of 40 and a height of 24.
                    final int packedSize = getInlineItemSize(tagValue);
                    final int itemWidth = packedSize >> 16 & 0xFFFF;
                    final int itemHeight = packedSize & 0xFFFF;
                    if (ch == '\u0019') {
                        // inline item
                        itemX = cursorX;
                        // If an inline item overflows and could fit on an empty line, the tag is
                        // re-read on the next line. An item wider than the whole width stays put,
                        // because it would never fit and the line would otherwise break forever.
                        if ((cursorX += itemWidth) > rightEdge && width >= itemWidth) {
                            pos = tagStart;
                            lineBreak = true;
                            cursorX -= itemWidth;
                            break;
                        }
                        inlineItems[itemCount++] = (short) tagValue;
                        inlineItems[itemCount++] = (short) itemX;
                        inlineItems[itemCount++] = (short) lineY;
                        inlineItems[itemCount++] = (short) itemHeight;
                        if (rowHeight < itemHeight) {
                            rowHeight = itemHeight;
                        }
                        segmentEnd = cursorX;
                        if (pos == length) {
                            lineBreak = true;
                        }
                        break;
                    }
                    // floating item, only placed at the start of a line
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                // A left float narrows the line from the left; a right float moves
                                // rightEdge in. Both limits last until lineY passes floatBottom.
                                floatLeft = itemWidth;
                                cursorX = itemWidth;
                                break;
                            case 1: {
                                final int edge = width - itemWidth;
                                itemX = edge;
                                floatRight = edge;
                                rightEdge = edge;
                                break;
                            }
                            case 2:
                                itemX = (width - itemWidth) / 2;
                                rowHeight = itemHeight;
                                lineBreak = true;
                                hardBreak = true;
                                // A centered float occupies whole lines. Extra line starts are
                                // recorded every lineHeight until the item's height is covered, so
                                // paging can still step through it line by line.
                                for (int extra = lineHeight; extra < itemHeight; extra += lineHeight) {
                                    lineTops[lineCount] = (short) (lineY + extra);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        segmentStart = cursorX;
                        // The 2-pixel gap keeps the text that follows from touching the bottom of
                        // the float.
                        floatBottom = lineY + itemHeight + 2;
                        inlineItems[itemCount++] = (short) tagValue;
                        inlineItems[itemCount++] = (short) itemX;
                        inlineItems[itemCount++] = (short) lineY;
                        inlineItems[itemCount++] = (short) itemHeight;
                        rowItemStart = itemCount;
                        alignItemStart = itemCount;
                        break;
                    }
                    lineBreak = true;
                    hardBreak = true;
                    pos = tagStart;
                    break;
                }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    // alignment change: 0 left, 1 right, 2 center
                    alignChanged = true;
                    // Control codes 0x14, 0x15 and 0x16 map to align values 0, 1 and 2.
                    nextAlign = ch - 20;
                    // Switching alignment in some combinations ends the line, because a right or
                    // centered segment cannot share the line with the text that follows.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > segmentStart) {
                        lineBreak = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > segmentStart) {
                        lineBreak = true;
                    }
                    break;
                case '\u0017':
                case '\u0018':
                case '\u001a':
                    // control codes with no meaning in layout are skipped
                    break;
                case '\t':
                case ' ':
                    if (cursorX > segmentStart) {
                        cursorX += spaceWidth;
                    }
                    // A run of spaces counts as a single space, and a space at the start of a
                    // segment adds no width.
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {
                    }
                    break;
                default: {
                    pos--;
                    final int wordStart = pos;
                    int lastFit = -1;
                    final int available = rightEdge - cursorX;
                    boolean breakAfter = false;
                    final int floatSpan = floatRight - floatLeft;
                    for (; pos <= length; pos++) {
                        final int next = pos == length ? -1 : text.charAt(pos);
                        // Words end at a space, newline or tab, at any control code from 19 to 28,
                        // or at the end of the text (-1).
                        if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
                            final int measured = measureText(font, text.substring(wordStart, pos));
                            if (measured > available) {
                                if (lastFit >= 0) {
                                    pos = lastFit;
                                    // When the overflowing word was followed by a space and the
                                    // rest could fit in the float's gap, the line is broken right
                                    // after the part that fits.
                                    if (next == 32 && measured - wordWidth < floatSpan) {
                                        breakAfter = true;
                                    }
                                    break;
                                }
                                // A word that fits a full-width line but not the current narrowed
                                // space beside a float is moved to the next line, not cut.
                                if (available < floatSpan && measured < floatSpan) {
                                    pos = wordStart;
                                    lineBreak = true;
                                    break;
                                }
                                // the word alone is too wide: cut it where it still fits
                                pos = wordStart + 1;
                                int partWidth;
                                int fitWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                // This grows the piece one character at a time while it fits. The
                                // last step overshoots, so pos is then backed up by one.
                                for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                    pos++;
                                    fitWidth = partWidth;
                                }
                                wordWidth = fitWidth;
                                // Not even one character fits. The code breaks the line if a wider
                                // line might help; otherwise it forces one character onto the line
                                // so the loop always moves forward.
                                if (wordStart == --pos) {
                                    if (partWidth < floatSpan) {
                                        lineBreak = true;
                                        break;
                                    }
                                    pos++;
                                    wordWidth = measureText(font, text.substring(wordStart, pos));
                                }
                                break;
                            }
                            lastFit = pos;
                            wordWidth = measured;
                            // At a non-space delimiter, trailing spaces are trimmed off the run so
                            // they add no width.
                            if (next != 32) {
                                for (; text.charAt(pos - 1) == ' '; pos--) {
                                }
                                int trimmedWidth = 0;
                                if (pos > wordStart) {
                                    trimmedWidth = measureText(font, text.substring(wordStart, pos));
                                }
                                wordWidth = trimmedWidth;
                                break;
                            }
                        }
                    }
                    if (!lineBreak) {
                        itemX = cursorX;
                        segmentEnd = cursorX += wordWidth;
                        // A run is six shorts: start, length, x, y, width and line height. Text
                        // positions and coordinates must stay at or below 32767.
                        textRuns[runDataCount++] = (short) wordStart;
                        textRuns[runDataCount++] = (short) (pos - wordStart);
                        textRuns[runDataCount++] = (short) itemX;
                        textRuns[runDataCount++] = (short) lineY;
                        textRuns[runDataCount++] = (short) wordWidth;
                        textRuns[runDataCount++] = (short) lineHeight;
                        if (breakAfter) {
                            lineBreak = true;
                        }
                        if (rowHeight < lineHeight) {
                            rowHeight = lineHeight;
                        }
                    }
                    break;
                }
            }
            if (pos == length) {
                lineBreak = true;
            }
            if (alignChanged || lineBreak) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    // shift the finished segment for right or center alignment
                    int shift = rightEdge - segmentEnd;
                    if (align == 2) {
                        // Centering splits the leftover space, rounding up, so a leftover of 5
                        // shifts by 3.
                        shift = (shift + 1) / 2;
                    }
                    // Only entries that are zero or above start a six-short run; tags take one
                    // short. Both loops must use the same step or they lose their place in the
                    // array.
                    while (alignRunStart < runDataCount) {
                        if (textRuns[alignRunStart] >= 0) {
                            textRuns[alignRunStart + 2] += shift;
                            alignRunStart += 6;
                            continue;
                        }
                        alignRunStart++;
                    }
                    for (; alignItemStart < itemCount; alignItemStart += 4) {
                        inlineItems[alignItemStart + 1] += shift;
                    }
                    // After a right-aligned segment, the room left on its left side becomes the
                    // space for what follows.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEnd;
                    } else {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    alignRunStart = runDataCount;
                    alignItemStart = itemCount;
                }
                segmentStart = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // center everything on the finished line vertically
                while (rowRunStart < runDataCount) {
                    if (textRuns[rowRunStart] >= 0) {
                        // Each run is moved down by half the gap between the row height and its
                        // own height, so mixed fonts and items sit centered vertically.
                        textRuns[rowRunStart + 3] += (rowHeight - textRuns[rowRunStart + 5]) / 2;
                        rowRunStart += 6;
                        continue;
                    }
                    rowRunStart++;
                }
                for (; rowItemStart < itemCount; rowItemStart += 4) {
                    inlineItems[rowItemStart + 2] += (rowHeight - inlineItems[rowItemStart + 3]) / 2;
                }
                lineY += rowHeight;
                rowHeight = lineHeight;
                // Once lineY is below the float, the next line gets the full width back. Otherwise
                // it keeps the narrowed limits.
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    floatLeft = 0;
                    floatRight = width;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                segmentStart = cursorX;
                segmentEnd = cursorX;
                lineTops[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Line starts are padded past the bottom of a trailing float so the content height covers
        // the whole float.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            lineTops[lineCount] = (short) lineY;
            lineCount++;
        }
        contentHeight = lineY;
        runCount = runDataCount;
        itemDataCount = itemCount;
        textLineCount = lineCount;
        // last line that can start a full page
        while (lineCount > 1) {
            lineCount--;
            if (lineTops[textLineCount - 1] - lineTops[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        scrollLineCount = lineCount;
        isLayoutReady = true;
        layoutInProgress = false;
    }


    private static void paintPage(int font, final int x, final int y, final int scrollY) {
        if (!isLayoutReady) {
            return;
        }
        final int color = bufferGraphics.getColor();
        final int defaultFont = font;
        int i = 0;
        final int clipX = clipRectX;
        final int clipY = clipRectY;
        final int clipWidth = clipRectWidth;
        final int clipHeight = clipRectHeight;
        final int clipRight = clipX + clipWidth;
        final int clipBottom = clipY + clipHeight;
        final int boxTop = y - 1;
        // The bottom clip is derived from textBoxHeight minus twice the gap between textOriginY and textBoxY,
        // with 2 pixels of margin.
        final int boxBottom = boxTop + textBoxHeight - (textOriginY - textBoxY << 1) + 2;
        int left;
        if (clipX < 0) {
            left = 0;
        }
        else {
            left = clipX;
        }
        int top;
        if (boxTop > clipY) {
            top = boxTop;
        }
        else {
            top = clipY;
        }
        int right;
        // Drawing is clipped to a 240-pixel-wide area.
        if (SCREEN_WIDTH_PX < clipRight) {
            right = SCREEN_WIDTH_PX;
        }
        else {
            right = clipRight;
        }
        int bottom;
        if (boxBottom < clipBottom) {
            bottom = boxBottom;
        }
        else {
            bottom = clipBottom;
        }
        setClipRect(left, top, right - left, bottom - top);
        int scroll = scrollY;
        int limit;
        // When viewY is set, drawing stops at that line's start; otherwise it stops just past one
        // page.
        if (viewY >= 0) {
            limit = lineTops[viewY];
        }
        else {
            limit = pageHeight + 1;
        }
        final int maxScroll;
        if ((maxScroll = contentHeight - pageHeight) > 0 && scrollY > maxScroll) {
            scroll = maxScroll;
        }
        while (i < runCount) {
            if (textRuns[i] < 0) {
                int tag;
                // This decodes the tags written by layoutText: values below 16383 are fonts, where
                // 0 means the caller's font, and values at or above 16383 are colors.
                if ((tag = -textRuns[i] - 1) < 16383) {
                    font = tag == 0 ? defaultFont : getTagFont(tag);
                }
                else {
                    tag -= 16383;
                    int tagColor;
                    if (tag == 0) {
                        tagColor = color;
                    }
                    else {
                        tagColor = tag == 6 ? 16777215
                                : tag == 5 ? 4415641 : tag == 4 ? 8421504 : tag == 3 ? 16777215 : tag == 2 ? 4415641 : 0;
                    }
                    bufferGraphics.setColor(tagColor);
                }
                ++i;
                continue;
            }
            final int relY;
            // Runs are stored in increasing y order. The first run beyond the limit, or any run
            // below the visible area, ends the loop.
            if ((relY = textRuns[i + 3] - scroll) >= limit) {
                break;
            }
            if (relY > -textRuns[i + 5] && relY <= pageHeight) {
                final int textY = relY + y;
                final int textX = x + textRuns[i + 2];
                final short startIndex = textRuns[i];
                drawText(font, laidOutText.substring(startIndex, startIndex + textRuns[i + 1]), textX, textY, 20);
            }
            else if (relY >= 0) {
                break;
            }
            i += 6;
        }
        int itemRelY;
        for (int j = 0; j < itemDataCount && (itemRelY = inlineItems[j + 2] - scroll) < limit; j += 4) {
            if (itemRelY >= -inlineItems[j + 3] && itemRelY < pageHeight) {
                final int itemX = x + inlineItems[j + 1];
                final short itemId = inlineItems[j];
                int itemY = itemRelY + y;
                if (itemId >= '\u012c' && itemId <= '\u012f') {
                    final int criterion = itemId - '\u012c';
                    int total = 1000;
                    int progress = 0;
                    if (resultsStage == criterion + 1) {
                        total = stageDuration;
                        progress = stageTime;
                    }
                    else if (resultsStage > criterion + 1) {
                        total = 1000;
                        progress = 1000;
                    }
                    final int criterionStage = criterion + 1;
                    final int stars = criterionStars[criterion];
                    // The bar is 67 pixels wide at full progress and is capped by stars at a third
                    // each. With 1 star the cap is 22 pixels.
                    int barWidth = progress * 67 / total;
                    drawFrame(563, itemX, itemY, 20, 0);
                    final int starCap = stars * 67 / 3;
                    if (starCap < barWidth) {
                        barWidth = starCap;
                    }
                    drawFramePart(564, itemX, itemY, 20, barWidth, 13, 0, 0);
                    if (resultsStage == criterionStage) {
                        setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
                        final int reward = criterionRewards[criterion];
                        String rewardText = null;
                        if (reward < 0) {
                            rewardText = new StringBuffer().append(reward).toString();
                        }
                        else {
                            rewardText = new StringBuffer("+").append(reward).toString();
                        }
                        drawText(4, rewardText, itemX + 33, lerp(itemY + 13, itemY - 50, progress, total), 33);
                    }
                }
                else if (itemId == 304) {
                    drawFrame(562, itemX, itemY, 20, 0);
                }
                else if (itemId == 306) {
                    final int elapsedTime = stageTime;
                    final int duration = stageDuration;
                    final int baseMoney = shownMoney;
                    final int rewardAmount = countingReward;
                    drawText(5, formatMoney(baseMoney + (rewardAmount * computeRatio(0, duration - 400, elapsedTime) >> 10)), itemX + amountTextWidth, itemY, 24);
                }
                else if (itemId == 307) {
                    int ratioMax = 0;
                    int ratioValue = 0;
                    if (resultsStage == 5) {
                        ratioMax = stageDuration;
                        ratioValue = stageTime;
                    }
                    else if (resultsStage >= 5) {
                        ratioMax = 1;
                        ratioValue = 1;
                    }
                    int multiplier = 1;
                    if (!demoMode) {
                        multiplier = progressGain;
                    }
                    drawText(5, formatSigned(multiplier * computeRatio(0, ratioMax, ratioValue) + 512 >> 10), itemX, itemY, 20);
                }
                else if (itemId == 500 || itemId == 504 || itemId == 505) {
                    int iconIndex = 0;
                    if (itemId == 504) {
                        // timer is read as fixed point with 10 fractional bits; the icon cycles
                        // through 6 frames once per whole unit.
                        iconIndex = ((noticeRing[noticeHead].timer >> 10) + 1) % 6;
                    }
                    if (itemId == 505 && blinkOn) {
                        iconIndex = 5;
                    }
                    bufferGraphics.setColor(0);
                    bufferGraphics.fillRect(itemX, itemY, inlineBarWidth, 23);
                    if (itemId != 504 && itemId != 505) {
                        drawBar(itemX, itemY, noticeRing[noticeHead].timer >> 4 & 0xff, 255);
                    }
                    else {
                        drawBar(itemX, itemY, 600, 600);
                        drawBarIcon(itemX + 64 + 5, itemY, iconIndex);
                    }
                }
                else if (itemId != 501 && itemId != 508) {
                    if (itemId == 502) {
                        drawFrame(556, itemX, itemY, 20, 0);
                    }
                    else if (itemId == 503) {
                        drawFrame(42, itemX, itemY, 20, 0);
                        final int savedClipX = clipRectX;
                        final int savedClipY = clipRectY;
                        final int savedClipWidth = clipRectWidth;
                        final int savedClipHeight = clipRectHeight;
                        setClipRect(itemX, itemY, (noticeRing[noticeHead].timer >> 6) % 77, 27);
                        drawFrame(43, itemX, itemY, 20, 0);
                        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
                    }
                    else if (itemId == 600 && currentJob >= 15) {
                        drawFrame(iconTable[currentJob], itemX, itemY, 20, 0);
                        getSpriteWidth(iconTable[currentJob]);
                    }
                }
                else {
                    int meterValue = (noticeRing[noticeHead].timer >> 6) % 100;
                    if (itemId == 508) {
                        itemY += 2;
                        meterValue = 100;
                    }
                    drawBar(itemX, itemY, meterValue, 100);
                }
            }
            else if (itemRelY >= 0) {
                break;
            }
        }
        setClipRect(clipX, clipY, clipWidth, clipHeight);
        bufferGraphics.setColor(color);
    }


    private static void setTextScrollMode(final int mode, final boolean save) {
        if (save) {
            savedTextScrollMode = mode;
        }
        textScrollMode = mode;
    }


    private static void handleTextScrollInput() {
        if ((textScrollMode & 0x1) != 0x0) {
            // Scroll targets use 10 fractional bits. Each held frame asks for 48 units of movement
            // per frame tick.
            if (isKeyHeld(131088) && !isTextScrolling() && (scrollLine > 0 || textScroll > 0)) {
                addTimerOffset(-frameDelta * 48);
            }
            if (isKeyHeld(131090) && !isTextScrolling() && scrollLine < scrollLineCount - 1) {
                addTimerOffset(frameDelta * 48);
            }
        }
        if ((textScrollMode & 0x2) != 0x0) {
            if ((textScrollMode & 0x4) != 0x0 && isKeyHeld(251) && (isUpArrowHit() || isDownArrowHit()) && !textDragging) {
                if (isUpArrowHit() && (scrollLine > 0 || textScroll > 0)) {
                    addTimerOffset(-frameDelta * 48);
                }
                if (isDownArrowHit() && scrollLine < scrollLineCount - 1) {
                    addTimerOffset(frameDelta * 48);
                }
                textDragging = false;
                return;
            }
            else {
                if (isKeyHeld(251) && textDragging) {
                    // dragging: follow the pointer
                    textScroll = dragStartScroll + (pressY - pointerY << 10);
                    clampScroll();
                    brakeForce = textScroll;
                    scrollDistance = 0;
                    dragDelta = lastDragY - pointerY;
                    lastDragY = pointerY;
                    flingPending = true;
                    return;
                }
                if (flingPending) {
                    addTimerOffset(dragDelta << 10);
                    flingPending = false;
                }
            }
        }
    }


    private static void clampScroll() {
        if (textScroll < 0) {
            textScroll = 0;
            return;
        }
        // The furthest scroll is the start of the last reachable line, shifted into the same
        // 10-bit fixed point.
        if (scrollLineCount > 0 && textScroll > lineTops[scrollLineCount - 1] << 10) {
            textScroll = lineTops[scrollLineCount - 1] << 10;
        }
    }


    private static void updateTextScroll() {
        if (laidOutText == null) {
            return;
        }
        // The eased motion runs for scrollOffset milliseconds, accelerating up to its midpoint and
        // then slowing down.
        if (playerHealth + scrollStartTime > gameTime && playerHealth != 0) {
            // eased scroll animation
            final int fromMiddle = gameTime - scrollStartTime - (playerHealth >> 1);
            int distance;
            if (fromMiddle < 0) {
                distance = -fromMiddle;
            }
            else {
                distance = fromMiddle;
            }
            final int remaining = (playerHealth >> 1) - distance;
            // This is a parabola around the midpoint. With a half of 100 and 40 ms left, offset =
            // 100 - 60*60/100 = 64.
            final int offset = (playerHealth >> 1) - remaining * remaining / (playerHealth >> 1);
            int signedOffset;
            if (fromMiddle < 0) {
                signedOffset = -offset;
            }
            else {
                signedOffset = offset;
            }
            // scrollOffset must not be zero here; the outer check makes sure of that.
            textScroll = brakeForce + (signedOffset + (playerHealth >> 1)) * scrollDistance / playerHealth;
        }
        else {
            if (flingVelocity != 0) {
                flingAccum += frameDelta;
                // Fling steps run every 10 ms of accumulated time. Velocity decays by 920/1024,
                // about 10 percent per step, and stops inside ±10.
                while (flingAccum > 10) {
                    brakeForce = (textScroll += flingVelocity);
                    if ((flingVelocity = flingVelocity * 920 >> 10) > -10 && flingVelocity < 10) {
                        flingVelocity = 0;
                    }
                    clampScroll();
                    flingAccum -= 10;
                }
            }
            else {
                textScroll = brakeForce + scrollDistance;
            }
            clampScroll();
            for (int i = 0; i < scrollLineCount; ++i) {
                // lineTops[i + 1] is read for the last index too, so the array must hold one
                // more entry than scrollLineCount.
                if (lineTops[i] <= textScroll >> 10 && lineTops[i + 1] > textScroll >> 10) {
                    scrollLine = i;
                    return;
                }
            }
        }
    }

    //===============================================================//
    //============================ TEXT BOX =========================//
    //===============================================================//

    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int marginX, int marginY, int align, boolean flag) {
        boolean saveLayout = true;
        // Margins apply on both sides, so each is doubled.
        int innerHeight = height - (marginY << 1);
        int innerWidth = width - (marginX << 1);
        // Width is reduced by 2 more to leave room for the frame border.
        layoutText(-1, font, text, innerWidth - 2, innerHeight, saveLayout, true);
        // At least one line is always visible, even when the box is shorter than a single line.
        if ((linesPerPage = innerHeight / getFontHeight(font)) < 1) {
            linesPerPage = 1;
        }
        pageCount = 1;
        // Starts a new page at each line whose offset from the current page's first line reaches
        // the page height. This uses scrollLine as scratch, so it is reset to 0 further down.
        for (int line = 1; line < textLineCount; line++) {
            if (lineTops[line] - lineTops[scrollLine] >= pageHeight) {
                scrollLine = line - 1;
                pageCount++;
            }
        }
        lastScrollLine = scrollLineCount - 1;
        textBoxX = x + marginX;
        textBoxY = y + marginY;
        textBoxWidth = width - (marginX << 1);
        textBoxHeight = height - (marginY << 1);
        textOriginX = textBoxX;
        textOriginY = textBoxY;
        int shownHeight;
        if ((shownHeight = contentHeight) < textBoxHeight) {
            // Content shorter than the frame is centred vertically.
            textOriginY += textBoxHeight - shownHeight >> 1;
        }
        // Align bits: 1 and 2 shrink the frame horizontally, 4 and 8 vertically; having both bits
        // of a pair set centres the frame tightly around the text. Vertical shrinking applies only
        // when all text fits on one page.
        if (align != 0) {
            if (pageCount == 1) {
                int spareHeight = height - (marginY << 1) - shownHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    textBoxY += spareHeight >> 1;
                    textBoxHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    textBoxY = textOriginY = textBoxY + textBoxHeight - shownHeight;
                    textBoxHeight = shownHeight;
                } else if ((align & 8) != 0) {
                    textOriginY = textBoxY;
                    textBoxHeight = shownHeight;
                }
            }
            int spareWidth = width - (marginX << 1) - maxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                textBoxX += spareWidth >> 1;
                textBoxWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                textBoxWidth -= spareWidth >> 1;
            }
        }
        // Margins are added back so that the frame rectangle includes them.
        textBoxX -= marginX;
        textBoxY -= marginY;
        textBoxWidth += marginX << 1;
        textBoxHeight += marginY << 1;
        textBoxFont = font;
        scrollLine = 0;
        savedTextBoxX = textBoxX;
        savedTextBoxY = textBoxY;
        savedTextBoxWidth = textBoxWidth;
        savedTextBoxHeight = textBoxHeight;
        savedTextOriginX = textOriginX;
        savedTextOriginY = textOriginY;
    }

    private static boolean scrollTextLine(int direction) {
        // Scrolling up while partway between lines, with the timer still running, first returns to
        // the current line's offset instead of moving up a line.
        if (direction == 4 && (textScroll & 0x3ff) != 0 && !isTextScrolling()) {
            // textScroll holds the scroll position in 10-bit fixed point, so line offsets are
            // shifted left by 10 to match.
            startTextScroll(250, -(textScroll - (lineTops[scrollLine] << 10)));
            return true;
        }
        // Moves stop at the first and last line; returning false tells the caller the scroll did
        // not move.
        if (direction == 2 && ++scrollLine > lastScrollLine) {
            scrollLine = lastScrollLine;
            return false;
        }
        if (direction == 4 && --scrollLine < 0) {
            scrollLine = 0;
            return false;
        }
        startTextScroll(250, (lineTops[scrollLine] << 10) - textScroll);
        return true;
    }

    private static void moveTextBox(int x, int y) {
        // Shifts the frame by the same amount as the text so both keep their relative position.
        int dx = x - textOriginX;
        int dy = y - textOriginY;
        textOriginX = x;
        textOriginY = y;
        textBoxX += dx;
        textBoxY += dy;
    }

    // Index of the character within the given font's character table, 0 if missing
    private static int findGlyph(int font, char ch) {
        // shortData at 50 + font - 3 holds the start of each font's character run, and the next
        // entry marks where the run ends; fonts are numbered from 3.
        for (int j = 0; j < shortData[50 + (font + 1 - 3)] - shortData[50 + (font - 3)]; j++) {
            if (shortData[54 + (shortData[50 + (font - 3)] + j)] == ch) {
                return j;
            }
        }

        return 0;
    }

    //===============================================================//
    //============================= MATH ============================//
    //===============================================================//

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int bitCount(int i) {
        // Standard parallel bit count: sums bits in 2-bit, then 4-bit, then 8-bit groups; the
        // multiply adds the four byte counts into the top byte. Example: 0xF0 gives 4.
        i -= i >> 1 & 0x55555555;
        i = (i & 0x33333333) + (i >> 2 & 0x33333333);
        i = i + (i >> 4) & 0x0F0F0F0F;
        return i * 0x01010101 >> 24;
    }

    private static int nextRandom() {
        if (random == null) {
            random = new Random();
        }
        // Masking the sign bit keeps the result non-negative, so callers can take a modulo without
        // getting a negative remainder.
        return random.nextInt() & 0x7FFFFFFF;
    }

    private static void tileFill(int id, int x, int y, int w, int h) {
        // The current clip is saved and restored around the tiling so callers keep their clip;
        // tiles that overhang the target area are cut off by the temporary clip.
        int savedX = clipRectX;
        int savedY = clipRectY;
        int savedWidth = clipRectWidth;
        int savedHeight = clipRectHeight;
        setClipRect(x, y, w, h);

        int tileWidth = getSpriteWidth(id);
        int tileHeight = getSpriteHeight(id);
        for (int ty = y; ty < y + h; ty += tileHeight) {
            for (int tx = x; tx < x + w; tx += tileWidth) {
                drawFrame(id, tx, ty, 20, 0);
            }
        }
        setClipRect(savedX, savedY, savedWidth, savedHeight);
    }

    private static int lerp(int a, int b, int t, int tMax) {
        if (t < 0) {
            return a;
        }
        if (t > tMax) {
            return b;
        }
        // Values of t outside 0..tMax are clamped to the end points; tMax must not be 0. Example:
        // lerp(0, 100, 1, 4) gives 25.
        return (a * (tMax - t) + b * t) / tMax;
    }

    private static void fillGradientRect(int x, int y, int w, int h, int topColor, int bottomColor, int bandCount) {
        // Rectangles wholly off the 240 by 237 area, or with negative size, draw nothing.
        if ((x < SCREEN_WIDTH_PX) && (x + w >= 0) && (y < SCREEN_HEIGHT_PX) && (y + h >= 0) && (w >= 0) && (h >= 0)) {
            // Band height and colour steps are kept in 8.8 fixed point so s bands fit h rows even
            // when h is not a multiple of s; s must be nonzero. Example: h=10, s=4 gives a band
            // step of 640, or 2.5 rows.
            int bandStep = (h << 8) / bandCount;
            // Each band is drawn one row taller than its fractional height so rounding leaves no
            // gaps between bands.
            int bandHeight = (bandStep >> 8) + 1;
            int r0 = (topColor >> 16) & 0xFF;
            int g0 = (topColor >> 8) & 0xFF;
            int b0 = topColor & 0xFF;
            int dr = ((((bottomColor >> 16) & 0xFF) - r0) << 8) / bandCount;
            int dg = ((((bottomColor >> 8) & 0xFF) - g0) << 8) / bandCount;
            int db = (((bottomColor & 0xFF) - b0) << 8) / bandCount;
            int r = r0 << 8;
            int g = g0 << 8;
            int b = b0 << 8;
            for (int yy = y << 8; yy < (y + h) << 8; yy += bandStep) {
                // Stops once the bands pass the bottom edge, since later rows would not be
                // visible.
                if ((yy >> 8) >= SCREEN_HEIGHT_PX) {
                    return;
                }
                // Channels carry 8 fractional bits; each is shifted back into its byte place in
                // 0xRRGGBB.
                int color = ((r << 8) & 0xFF0000) | (g & 0xFF00) | ((b >> 8) & 0xFF);
                bufferGraphics.setColor(color);
                bufferGraphics.fillRect(x, yy >> 8, w, bandHeight);
                r += dr;
                g += dg;
                b += db;
            }
        }
    }

    private static int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    private static int min(int a, int b) {
        if (a < b) {
            return a;
        }
        return b;
    }

    private static int clamp(int value, int min, int max) {
        if (value <= min) {
            return min;
        }
        if (value >= max) {
            return max;
        }
        return value;
    }

    private static int absValue(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    private static int randomBelow(int value) {
        // Zero or negative bounds are returned unchanged instead of dividing by zero.
        if (value <= 0) {
            return value;
        }
        return nextRandom() % value;
    }

    // Position of the n-th set bit of flags, or -1
    private static int nthSetBit(int flags, int n) {
        // Counts down through the set bits from the lowest. Example: flags 0b10110 with n=1 gives
        // 2. Fewer than n+1 set bits gives -1.
        for (int i = 0; n >= 0 && i < 32; i++) {
            if ((flags & (1 << i)) != 0) {
                if (--n < 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    private static int countBitsBelow(int flags, int n) {
        int count = 0;
        // Counts only the set bits below position n, which is the rank of bit n among the set
        // bits.
        for (int i = 0; i < n; i++) {
            if ((flags & (1 << i)) != 0) {
                count++;
            }
        }

        return count;
    }

    private static void fillArray(int[] array, int value) {
        int length = array.length;
        for (int i = 0; i < length; i++) {
            array[i] = value;
        }
    }

    private static int fixedSqrt(int value) {
        // Fixed-point iteration starting from (value + 1024) / 2; each pass averages the estimate
        // with (value*32/estimate)*32, the Newton step for a square root with a 1024 scale.
        // Example: 1024 converges to 1024. A zero estimate would throw on division.
        int result = value + 0x400 >> 1;
        int iterations = 8;
        while (--iterations >= 0) {
            result = result + ((value << 5) / result << 5) >> 1;
        }
        return result;
    }

    private static int clampStep(int a, int b, int value, int step) {
        int distance = b - a;
        // Both factors are shifted down by 5 before multiplying so the product of two 10-bit
        // fixed-point values stays in range; value acts as a fraction where 1024 means the whole
        // distance.
        int fraction = (distance >> 5) * (value >> 5);
        int moved;
        if (distance < 0) {
            // The step is added in the direction of travel, and any result that would pass b snaps
            // to b, so repeated calls reach b exactly and never overshoot.
            if ((moved = fraction - step) < distance) {
                return b;
            }
        } else if ((moved = fraction + step) > distance) {
            return b;
        }
        return a + moved;
    }

    //===============================================================//
    //============================ DRAWING ==========================//
    //===============================================================//

    private static void drawAnchored(int id, int x, int y, int anchor, int transform) {
        int mode = 0;
        int anchorFlags = anchor;
        int baseY = y;
        int baseX = x;
        int low = 0;
        int high = regionCount;
        // binary search over region records of 5 ints, keyed by id
        while (low < high) {
            int mid = low + (high - low >> 1);
            if (hitRegions[mid * 5] < id) {
                low = mid + 1;
                continue;
            }
            high = mid;
        }
        int found;
        if (low < regionCount) {
            int offset = low * 5;
            if (hitRegions[offset] == id) {
                found = offset;
            } else {
                found = -1;
            }
        } else {
            found = -1;
        }
        int hit;
        if (found < 0) {
            hit = 0;
        } else {
            int dx = hitRegions[found + 1];
            int dy = hitRegions[found + 2];
            int w = hitRegions[found + 3];
            int h = hitRegions[found + 4];
            // mode is always 0 here, so the mirroring branches never run.
            if (mode != 0) {
                if (mode == 4) {
                    dx = w - getSpriteWidth(id) - dx;
                } else if (mode == 5) {
                    dy = h - getSpriteHeight(id) - dy;
                }
            }
            int outX = baseX + dx;
            int outY = baseY + dy;
            if (anchorFlags != 0) {
                // Anchor bits 8 and 1 select right and horizontal-centre alignment against the
                // region width; bits 32 and 2 select bottom and vertical-centre alignment against
                // its height.
                if ((anchorFlags & 0xd) == 8) {
                    outX -= w;
                } else if ((anchorFlags & 0xd) == 1) {
                    outX -= w >> 1;
                }
                if ((anchorFlags & 0x32) == 32) {
                    outY -= h;
                } else if ((anchorFlags & 0x32) == 2) {
                    outY -= h >> 1;
                }
            }
            frameOffsets[0] = outX;
            frameOffsets[1] = outY;
            frameOffsets[2] = found;
            hit = 1;
        }

        // A found region has already had its anchor applied, so the frame is then drawn top-left
        // (20) at the adjusted position.
        if (hit != 0) {
            x = frameOffsets[0];
            y = frameOffsets[1];
            anchor = 20;
        }

        drawFrame(id, x, y, anchor, 0);
    }

    //===============================================================//
    //============================= MENU ============================//
    //===============================================================//

    private static void buildAwardsStrip() {
        focusedAward = 0;
        for (int i = 0; i < 11; i++) {
            // Copies the level flags for the 11 levels from options[8..18]: 1 marks a level
            // waiting to be shown, 2 marks one already shown.
            awardStates[i] = optionRecord[8 + i];
        }

        addEventMask(awardStrip = createNode(20480, 0, 0, 4, 240, 191, false), 1);
        setFlag(awardStrip, 128, false);
        setZOrder(awardStrip, 1000);
        setFlag(createNamedNode(0, awardStrip, "", 0, 0, 52, 191), 128, false);
        int panelX = 52;
        for (int i = 0; i < 11; i++) {
            // Eleven panels, each 136 wide, are placed in a row after a 52-wide spacer, with
            // another spacer at the end so the first and last panels can be centred.
            awardPanels[i] = createNamedNode(20481, awardStrip, new StringBuffer("FAME ").append(i).toString(), panelX, 0, 136, 191);
            panelX += 136;
            setNodeFlagByte(awardPanels[i], 1, i);
            setFlag(awardPanels[i], 128, false);
        }

        setFlag(createNamedNode(0, awardStrip, "", panelX, 0, 52, 191), 128, false);
        limitScrollToContent(awardStrip, 0);
        setAttribute(awardStrip, 21, 1);
        setAttribute(awardStrip, 24, 17);
        setAttribute(awardStrip, 25, 120);
        if (showingNewAwards) {
            setFlag(newAwardsButton = createNamedNode(20482, 0, "", 98, 189, 45, 45), 128, false);
            queueEvent(newAwardsButton, 196616, 1);
            queueEvent(newAwardsButton, 196621, 1);
            setZOrder(newAwardsButton, 1001);
            // When entering with showingNewAwards set, the strip scrolls straight to the first pending
            // level.
            showNextNewAward();
            return;
        }
        addEventMask(awardStrip, 896);
    }

    private static void closeAwards() {
        // Each back press moves to the next pending level until none remain; only then does the
        // menu close.
        if (hasUnseenAward()) {
            showNextNewAward();
            return;
        }
        if (showingNewAwards) {
            showingNewAwards = false;
            goBack();
            // back in game mode, as closeResults left it (the notices it held are not in menu 2's store)
            gameMode = true;
            // Options are saved here, after the levels were marked as shown.
            saveOptions();
            switchState(kStateBetweenJobs);
            startSequence(-1);
            return;
        }
        showingNewAwards = false;
        goBack();
    }

    private static void showNextNewAward() {
        boolean changed = false;
        // Handles only one pending level per call. It is marked 2 in both awardStates and options
        // so it is not shown again.
        for (int i = 0; (i < 11) && (!changed); i++) {
            if (awardStates[i] == 1) {
                // Scrolls the strip so that panel i lines up just after the left spacer.
                setTarget(awardStrip, -getNodeX(awardPanels[i]) + 52 + 1, 0);
                awardStates[i] = 2;
                optionRecord[8 + i] = 2;
                changed = true;
            }
        }

        if (!hasUnseenAward()) {
            addEventMask(awardStrip, 896);
        }
    }

    private static boolean isShowingNewAwards() {
        return showingNewAwards;
    }

    private static boolean hasUnseenAward() {
        for (int i = 0; i < 11; i++) {
            if (optionRecord[8 + i] == 1) {
                return true;
            }
        }

        return false;
    }

    //===============================================================//
    //============================= PAGES ===========================//
    //===============================================================//

    private static void stopMusic() {
        stopSound();
        currentMusic = -1;
        hasPendingKey = false;
        // -1 marks every hitbox slot as empty.
        for (int i = 0; i < hitboxes.length; i++) {
            hitboxes[i] = -1;
        }
    }

    private static void startMusic(int id, int tick) {
        // Calling again with the page already current does nothing, so the page is not restarted.
        if (currentMusic != id) {
            stopMusic();
            currentMusic = id;
            musicLoopCount = 0;
            restartMusic();
        }
    }

    private static void playEffect(int track, int loopCount) {
        playTrack(track, 1, loopCount);
    }

    private static void restartMusic() {
        if (currentMusic != -1) {
            playTrack(currentMusic, 200, musicLoopCount);
        }
    }

    private static void switchMusic(int id) {
        // When options[0] is 0, the page is never changed.
        if (optionRecord[0] == 0) {
            return;
        }
        if (currentMusic != id) {
            startMusic(id, 0);
        }
    }

    private static void resumeMusicIfPending() {
        // A deferred flush runs only while active or before loading is done, and the flag is
        // cleared so it runs once.
        if (musicResumePending && (gameMode || !sessionLoaded)) {
            musicResumePending = false;
            restartMusic();
        }
    }

	private static void handleInput(int node, int key) {
        int state;
        // The loop only repeats when key 6 is turned into key 5 on a node whose command is 1. That
        // path then runs the normal confirm handling on the same node.
        while (true) {
            state = peekState();
            if (key == 5) {
                // Confirm acts only on nodes in mode 1 or 2, or on the home target. Anything else
                // is ignored.
                if (getNodeMode(node) != 1 && getNodeMode(node) != 2 && node != focusedNode) {
                    return;
                }
                int command = getNodeFlagByte(node, 1);
                if (command == 1) {
                    playEffect(23, 1);
                    // A negative activeSlot means no slot is chosen, so the game goes to screen 7
                    // rather than 8.
                    if (activeSlot < 0) {openMenu(7);}else{ openMenu(8);}
                } else if (command == 17) {
                    queuedLesson = 1;
                    mistakes = 0;
                    // With a queued slot, command 17 starts that level at once and skips the
                    // screen change.
                    if (activeSlot != -1) {
                        startQueuedLesson();
                        return;
                    }
                        openMenu(7);
                } else if (command == 16) {
                    playEffect(23, 1);
                    openMenu(7);
                } else {
                    selectItem(command);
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
                int topMenu = 0;
                if (menusReady && menuTop >= 0) {
                    topMenu = menuStack[menuTop];
                }
                // Before the command runs, it is recorded in lastItemMenu1 or lastItemMenu4, depending on
                // which menu is on top.
                if (topMenu == 1)
                    lastItemMenu1 = command;
                else {
                    if (topMenu == 4)
                        lastItemMenu4 = command;
                }
                if (command == 17) {
                    queuedLesson = 1;
                    mistakes = 0;
                    if (activeSlot != -1) {
                        startQueuedLesson();
                        return;
                    }
                        openMenu(7);
                } else
                    selectItem(getNodeFlagByte(node, 1));
                return;
            }
        }
        if (key == 8) {
            if (!sessionLoaded) {
                int topMenu = 0;
                if (menusReady && menuTop >= 0) {
                    topMenu = menuStack[menuTop];
                }
                if (topMenu != 6) {
                    if (topMenu == 8) {
                        // In demo mode this key is refused with notice 12 unless boardPhase is 5.
                        // The only exception is column 4, which is first stepped back to 3.
                        if (!demoMode || boardPhase == 5) {
                            if (boardPhase == 5) {
                                toggleCardDetails(false);
                            } else {
                                pendingStart = -1;
                                if (boardPhase == 3 || boardPhase == 4) {
                                    drainNotices(1);
                                    closeNotice();
                                    // exitReached decides whether the view moves to screenRoot and
                                    // ends at column 8, or returns to cardList at column 6.
                                    if (exitReached) {
                                        setTarget(screenRoot, 0, 0);
                                        boardPhase = 8;
                                    } else {
                                        boardPhase = 6;
                                        addEventMask(cardList, 896);
                                        setTarget(cardList, 0, getInterpolatedY(cardList));
                                    }
                                }
                            }
                        } else {
                            if (boardPhase == 4) {
                                drainNotices(1);
                                closeNotice();
                                boardPhase--;
                            }
                            enqueueNotice(12, 232, 1, 2);
                        }
                        return;
                    }
                }
                goBack();
            } else if (!gameMode && sessionLoaded) {
                int topMenu = 0;
                if (menusReady && menuTop >= 0) {
                    topMenu = menuStack[menuTop];
                }
                // Back on the pause menu resumes, as its item 9 (leaveMenus, also the second press on a card)
                if (topMenu == 2) {
                    leaveMenus();
                } else {
                    goBack();
                }
            } else {
                handleKeyEvent(peekState(), 1);
            }
            return;
        }
        if (key == 7) {
            if (!sessionLoaded || !gameMode && sessionLoaded) {
                int topMenu = 0;
                if (menusReady && menuTop >= 0) {
                    topMenu = menuStack[menuTop];
                }
                if (topMenu == 6) {
                    closeAwards();
                } else {
                    if (topMenu == 8) {
                        if (boardPhase == 3 || boardPhase == 4) {
                            drainNotices(1);
                            closeNotice();
                            boardPhase = 4;
                            toggleCardDetails(true);
                        }
                    } else {
                        int button3 = 0;
                        if (menusReady && menuTop >= 0) {
                            button3 = menuStack[menuTop];
                        }
                        if (button3 == 7) {
                            confirmSlot();
                        } else {
                            int button4 = 0;
                            if (menusReady && menuTop >= 0) {
                                button4 = menuStack[menuTop];
                            }
                            if (button4 == 0 && focusedNode > -1) {
                                handleInput(focusedNode, 5);
                            } else if (menuTop >= 0 && menuFocusStack[menuTop] > -1 && inputMode == 2) {
                                selectItem(menuFocusStack[menuTop]);
                            } else {
                                int button5 = 0;
                                if (menusReady && menuTop >= 0) {
                                    button5 = menuStack[menuTop];
                                }
                                if (isNoMenu(button5) && inputMode == 2) {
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
            if (noticeHead != noticeTail) {
                // Soft keys act only on the front notice, and only once it is fully open (phase
                // 2). A command of -1 means that key has no action.
                Actor notice;
                if (noticeRing[noticeHead].phase > 0) {
                    if (noticeRing[noticeHead].phase == 2) {
                        notice = noticeRing[noticeHead];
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
                if (matchesCode(eventParams[0], 131076)) {
                    newValue--;
                }
                if (matchesCode(eventParams[0], 131078)) {
                    newValue++;
                }
                if (oldValue != newValue) {
                    setSliderValue(node, newValue);
                    return;
                }
            }
        } else if (key == 20482) {
            closeAwards();
        } else if (key == 11) {
            setTarget(listNode, getNodeX(listNode), 237);
        } else if (key == 12) {
            setTarget(listNode, getNodeX(listNode), -237);
        } else {
            if (gameMode || !sessionLoaded) {
                switch (state) {
                    default:
                        break;
                    case kStateDesign:
                        if (inputMode == 1) {
                            if (!hasNode(designPageNode) || designStrip != node) {
                                onDesignAction(key);
                            } else {
                                onDesignAction(getNodeFlagByte(designPageNode, 0));
                            }
                        } else {
                            onDesignAction(key);
                        }
                        return;
                    case kStateJobBoard:
                        if (inputMode == 1) {
                            if (key == 4096) {
                                if (lastChoice == -1) {
                                    // With no previous choice, the first child of cardList's
                                    // sprite is used if it has any children. Otherwise the key
                                    // does nothing.
                                    int firstChild = actorPool[findActorSlot(cardList)].childCount > 0 ? actorPool[findActorSlot(cardList)].children[0] : -1;
                                    if (0 < actorPool[findActorSlot(cardList)].childCount) {
                                        onBoardAction(firstChild, getNodeFlagByte(firstChild, 0));
                                    }
                                    return;
                                }
                                onBoardAction(lastChoice, getNodeFlagByte(lastChoice, 0));
                                return;
                            }
                            if (key == 4864) {
                                startJobFromDetails();
                            }
                        }
                        onBoardAction(node, key);
                        return;
                    case kStateChooseCharacter:
                        if (node == slotConfirmButton) {
                            confirmSlot();
                        }
                        // Keys 12544 to 12546 pick columns 0 to 2. A column other than the current
                        // one moves the actor one step toward it instead of jumping.
                        if (key >= 12544 && key < 12547) {
                            int column = key - 12544;
                            if (focusedSlot != column) {
                                if (column < focusedSlot) {
                                    scrollByOne(slotStrip, -1, 0);
                                    return;
                                }
                                scrollByOne(slotStrip, 1, 0);
                                return;
                            }
                            focusedSlot = column;
                            confirmSlot();
                        }
                        if (key == 10241) {
                            scrollByOne(slotStrip, -1, 0);
                        }
                        if (key == 10242) {
                            scrollByOne(slotStrip, 1, 0);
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
            int savedX = clipRectX;
            int savedY = clipRectY;
            int savedWidth = clipRectWidth;
            int savedHeight = clipRectHeight;
            // Without a highlight, the panel is clipped so it cannot paint below y 237. The
            // caller's clip is restored afterwards.
            if (!listScrolls)
                setClipRect(savedX, savedY, savedWidth, SCREEN_HEIGHT_PX - savedY);
            drawPanel(node, x, y, width, height, false);
            setClipRect(savedX, savedY, savedWidth, savedHeight);
        }
        // Buttons of type 7 and 8 are hidden while the front notice has soft-key commands, so they
        // do not overlap the notice's own keys.
        if ((type == 7 || type == 8) && (noticeHead == noticeTail || noticeRing[noticeHead].primaryCommand < 0 && noticeRing[noticeHead].secondaryCommand < 0)) {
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
            bufferGraphics.setColor(13360088);
            bufferGraphics.fillRect(x, y, width, height);
            bufferGraphics.setColor(0);
            // The black part of the bar is as wide as getSliderPosition reports for this node, drawn
            // over the light background.
            bufferGraphics.fillRect(x, y, getSliderPosition(node, 0), height);
            return true;
        }
        if (type == 1) {
            x += getInterpolatedX(node);
            y += getInterpolatedY(node);
            drawPointer(x, y + 320, 36);
            int topMenu = 0;
            if (menusReady && menuTop >= 0) {
                topMenu = menuStack[menuTop];
            }
            if (topMenu == 0) {
                updateHudVisibility(false);
            }
        }
        if (type == 4608) {
            int topMenu = 0;
            if (menusReady && menuTop >= 0) {
                topMenu = menuStack[menuTop];
            }
            if (topMenu == 0) {
                drawFrame(518, x, y, 20, 0);
                return true;
            }
        }
        if (type == 16640 || type == 16896) {
            if (noticeHead != noticeTail && noticeRing[noticeHead].phase > 0 && noticeRing[noticeHead].phase == 2) {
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
            // Entry labels start at index 251 of the strings table. awardStates[index] of 0 selects
            // the alternate frame.
            String label = strings[index + 251];
            int frame = 514;
            if (awardStates[index] == 0)
                frame = 515;
            drawFrame(frame, x + 68, y, 17, 0);
            int centerX = x + 68;
            // caption only for the entry near the screen centre
            if (abs(120 - centerX) < 24) {
                int textWidth = measureText(5, label);
                int textY = y + 96 + 33;
                drawBackdrop(29, 31, centerX, textY, textWidth, false);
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
        if (type == 16384 && (noticeHead != noticeTail && noticeRing[noticeHead].phase > 0)) {
            Actor notice = noticeRing[noticeHead];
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
                                    drawFramePart(561, stripX, rowY + offset, 20, 215, fill - offset, 0, 0);
                            }
                            int endY = rowY + fill;
                            int capFrame = part + 559;
                            drawFrame(capFrame, noticeX + (noticeWidth >> 1), endY, 17, 0);
                            rowY = endY + getSpriteHeight(capFrame);
                        }
                        break;
                    }
                    case 4:
                        drawBackdrop(29, 31, boxX + (boxWidth >> 1), boxY + boxHeight - 10 - 3, boxWidth, false);
                        break;
                    case 7: {
                        int panelHeight = boxHeight;
                        int panelWidth = boxWidth;
                        int panelY = boxY;
                        int panelX = boxX;
                        int corner = getSpriteWidth(516);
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
                        tileFill(517, panelX + corner, panelY, innerWidth, corner);
                        tileFill(517, panelX, panelY + corner, corner, innerHeight);
                        tileFill(517, panelX + panelWidth - corner, panelY + corner, corner, innerHeight);
                        tileFill(517, panelX + corner, panelY + panelHeight - corner, innerWidth, corner);
                        bufferGraphics.setColor(0);
                        bufferGraphics.fillRect(panelX + corner, panelY + corner, innerWidth, innerHeight);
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
                    bufferGraphics.setColor(0);
                    paintPage(textBoxFont, textOriginX, textOriginY, textScroll >> 10);
                    boolean canGoBack = false;
                    // Back stays enabled on the first page while textScroll is still positive, so
                    // a page turn in progress can be reversed.
                    if (scrollLine > 0 || textScroll > 0) {
                        canGoBack = true;
                    }
                    boolean canGoForward = false;
                    if (scrollLine < scrollLineCount - 1) {
                        canGoForward = true;
                    }
                    drawScrollArrows(canGoBack, canGoForward);
                }
            }
        }
        if (type == 11) {
            if (getInterpolatedY(listNode) < -1)
                drawFrame(10, x + (width >> 1), y + height, 33, 2);
        } else if (type == 12 && getInterpolatedY(listNode) > 208 - listHeight)
            drawFrame(10, x + (width >> 1), y, 17, 0);
        if (gameMode || !sessionLoaded) {
            switch (peekState()) {
                case kStateChooseCharacter:
                    paintSlot(item[0], x, y, width, height);
                    break;
                case kStateJobBoard:
                    drawBoardButton(node, item[0], x, y, width, height);
                    break;
                case kStateDesign:
                    drawDesignButton(node, item[0], x, y, width, height);
                    break;
                default:
                    break;
            }
        }
        return true;
    }

	 // number of queued notices in the ring buffer
	 private static int noticeCount() {
            int count = noticeTail - noticeHead;
            // The queue is a ring with noticeRingSize slots. When the tail has wrapped past the head, the
            // raw difference is negative and the ring length is added back: head 5, tail 2, noticeRingSize
            // 8 gives 5.
            if (count < 0) count += noticeRingSize;
            return count;
        }

	 /**
	  * noticeRingSize is set to 6 after clearNoticeQueue. noticeCount and restoreHeldNotices both read it, so the order
	  * of these two steps matters.
	  */
	 private static void resetNotices() {
        clearNoticeQueue();
        noticeRingSize = 6;
        heldNoticeFlags = 0;
        noticesRestored = false;
        heldNoticeCount = 0;
    }

	 private static void clearNoticeQueue() {
            clearNotices();
            noticeHead = noticeTail = 0;
            newestNotice = 0;
            // -1 in the hover and emitter fields means no soft key is highlighted. drawItem
            // compares node ids against them.
            hoverTarget = emitterX = emitterY = -1;
            // the cleared screen's text box goes, and with it the text-scroll keys
            setTextScrollMode(0, true);
        }

	 private static void restoreHeldNotices() {
           // This empties the queue and pops the low bit of heldNoticeFlags, which is used as a stack of
           // pending flags.
           noticeTail = noticeHead = newestNotice = 0;
           int pending = heldNoticeFlags & 1;
            heldNoticeFlags >>= 1;
            if (pending != 0)
            {
                // move the held-back notices to the front of the queue
                while (heldNoticeCount > 0) {
                    copyNotice(noticeRingSize++, --heldNoticeCount);
                    newestNotice = noticeTail++;
                }
                noticesRestored = true;
            }
        }

	 // copies every field of notice slot "from" into slot "to"
	 private static void copyNotice(int from, int to) {
            // Copying a slot onto itself is skipped. The target Actor keeps its own identity, and
            // only its field values change.
            if (to != from) {
                Actor target = noticeRing[to];
                Actor source = noticeRing[from];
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

  private static void pushState(int id)
  {
    // push the new state onto the state stack
    stateStack[stateDepth++] = id;
    elapsed = 0;
    releasePendingSounds();
    enterState(id);
    
    if ((!gameMode) && (sessionLoaded)) {
      return;
    }
    
    // shortData[1610] is set to 2 for every command except 4400 on a row of 15 or more. Case 4200
    // then overrides it with 0.
    if ((id != kStateDesign) || (currentJob < 15)) {
      shortData[1610] = 2;
    }
    
    switch (id)
    {
    case kStateResults: 
      resultsStage = -1;
      saveCount = 0;
      if (!demoMode) {
        // A non-demo finish on row 15 or later sets the option flag at index 13 plus (currentJob -
        // 15), but only once. Row 15 maps to index 13 and row 16 to index 14.
        if ((currentJob >= 15) && (optionRecord[(8 + (5 + (currentJob - 15)))] == 0)) {
          optionRecord[(8 + (5 + (currentJob - 15)))] = 1;
        }
        // A maxed slot sets the flag at index 16 plus activeSlot, so slot 0 uses index 16 and slot
        // 2 uses index 18.
        if ((isMaxed(activeSlot)) && (optionRecord[(8 + (8 + activeSlot))] == 0)) {
          optionRecord[(8 + (8 + activeSlot))] = 1;
        }
        // options[4] is a byte finish counter. It stops at 127 so the increment cannot wrap to a
        // negative value and undo the thresholds tested below.
        if (optionRecord[4] < 127) {
          optionRecord[4]++;
        }
        if (optionRecord[8] == 0) {
          optionRecord[8] = 1;
        }
        // The flags at indexes 9 and 10 latch once the counter reaches 10 and 20. They are only
        // ever set here, never cleared.
        if ((optionRecord[4] >= 10) && (optionRecord[9] == 0)) {
          optionRecord[9] = 1;
        }
        if ((optionRecord[4] >= 20) && (optionRecord[10] == 0)) {
          optionRecord[10] = 1;
        }
        if ((criterionStars[0] >= 3) && (criterionStars[1] >= 3) && (criterionStars[3] >= 3) && (optionRecord[11] == 0)) {
          optionRecord[11] = 1;
        }
        if ((criterionStars[1] >= 3) && (optionRecord[12] == 0)) {
          optionRecord[12] = 1;
        }
        // Options are saved only outside demo mode, so a demo run never changes the stored flags.
        saveOptions();
      }
      // Achievement bit 2 makes this demo branch run at most once. Later finishes of demo level 1
      // fall through to startTallyStep.
      if ((demoMode) && (tutorialLesson == 1) && ((lessonEventsDone & 0x2) == 0)) {
        lessonEventsDone |= 2;
        dispatchScreen(peekState());
        setScene(70);
        break;
      }
      if ((demoMode) && (tutorialLesson == 2)) {
        setScene(120);
        break;
      }
      startTallyStep(0);
      break;
    case kStateJobBoard: 
      // Bit activeSlot of options[6] records that this slot's intro has been shown. The first
      // visit shows it and saves; later visits skip straight to the page.
      if ((!demoMode) && ((optionRecord[6] & 1 << activeSlot) == 0)) {
        optionRecord[6] |= 1 << activeSlot;
        saveOptions();
        switchState(kStateBetweenJobs);
        startSequence(9);
        break;
      }
      if ((!demoMode) && (slotLevels[activeSlot] == 3))
      {
        pendingStart = -1;
        goBack();
        openMenu(7);
      } else {
        switchMusic(28 + (levelTier >= 0 ? levelTier : 0));
      }
      break;
    case kStateTracing: 
      setViewport(currentJob, 1);
      saveState();
      shortData[1610] = 0;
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
    // There is no underflow check here. Popping an empty stack drives stateDepth below zero, and
    // peekState then reports -1.
    stateDepth -= 1;
    elapsed = 0;
    releasePendingSounds();
    enterState(peekState());
    refreshScreen(peekState());
  }
  
  // top of the state stack, or -1 when it is empty
  private static int peekState()
  {
    // A depth of zero or less reads as empty, so callers receive -1 and never an out-of-range
    // index.
    if (stateDepth <= 0) {
      return -1;
    }
    return stateStack[(stateDepth - 1)];
  }
  
  private static void paintMenu(int id)
  {
    int deltaMs = frameDelta;
    bufferGraphics.setColor(0);
    bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
    
    // The question's notice is advanced while it is open (confirmationOpen) and, as its answer clears confirmationOpen, while it
    // closes; menus 6, 7 and 8 advance the queue themselves (updateMenuMode).
    if (confirmationOpen || id < 6 && noticeHead != noticeTail && noticeRing[noticeHead].phase == 3) {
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
    
    if ((getMenuType(id) == 1) || (getMenuType(id) == 4))
    {
      int topMenu = 0;
      if ((menusReady) && (menuTop >= 0)) {
        topMenu = menuStack[menuTop];
      }
      
      if (!isNoMenu(topMenu))
      {
        String titleText = strings[menuTitleIndex];
        int wid = measureText(5, titleText), hgt = getFontHeight(5);
        // This centres the title baseline in a 57-pixel band. For a font height of 13, (57 - 13) /
        // 2 + 13 = 35.
        int ypos = (57 - hgt >> 1) + hgt;
        
        drawBackdrop(29, 31, 120, ypos, wid, false);
        drawText(5, titleText, 120, ypos, 33);
        
        paintBlock(textBoxX - 2, textBoxY - 2 - 10, textBoxWidth + 4 + 2, textBoxHeight + 4 + 20 + 2);
      }
      
      // textScroll is kept in 1/1024 units, and the shift by 10 turns it into whole steps.
      paintPage(textBoxFont, textOriginX, textOriginY, textScroll >> 10);
      
      boolean canGoBack = false; boolean canGoForward = false;
      // The previous button shows while an animation is still running, even on the first item. The
      // next button hides on the last item.
      if ((scrollLine > 0) || (textScroll > 0)) {
        canGoBack = true;
      }
      if (scrollLine < scrollLineCount - 1) {
        canGoForward = true;
      }
      drawScrollArrows(canGoBack, canGoForward);
    }
  }
  
  private static void onOptionChanged(int option)
  {
    // Only ok == 0 acts. The options[0] flag chooses between continuing and resetting, and any
    // other value of ok does nothing.
    if ((option == 0) && (optionRecord[0] != 0))
    {
      if (!sessionLoaded)
      {
        switchMusic(28 + (levelTier >= 0 ? levelTier : 0));
      }
      else
      {
        playTrack(2, 1, 1);
        if ((peekState() == kStateTracing) || (peekState() == kStateBrowsing)) {
          currentMusic = 31;
          musicResumePending = true;
        }
      }
    }
    else if ((option == 0) && (optionRecord[0] == 0))
    {
      stopSound();
      
      stopMusic();
    }
  }
  
  private static void buildMenu(int screen)
  {
    int contentWidth = 651;
    int width = SCREEN_WIDTH_PX;
    focusedNode = -1;
    sessionOver = false;
    listScrolls = false;
    listNode = -1;
    listHeight = 0;
    clearNoticeQueue();
    initScene();
    int dx = 0;
    // width is 240 and never exceeds max(240, 651), so dx stays 0. The centring only matters if
    // the root is narrower than the screen.
    if (width > max(width, contentWidth)) {
      dx = width - max(width, contentWidth) >> 1;
    }
    screenRoot = createNode(1, 0, dx, 0, max(width, contentWidth), 320, true);
    if (screen == 0) {
      createNode(4608, screenRoot, 0, 218, width, 102, true);
    }
    if (screen == 6) {
      playTrack(25, 1, 1);
      buildAwardsStrip();
    } else if (screen == 7) {
      clearNoticeQueue();
      // The state builds its own screen and soft keys, as the game states under screen 8 do.
      switchState(kStateChooseCharacter);
      return;
    } else {
      if (screen == 8) {
        clearNoticeQueue();
        // The game states under screen 8 start at the job board, as screen 7's start at 2100; the
        // board is built first, so its setMenuVisible(true) does not take back the hand-over.
        switchState(kStateJobBoard);
        setMenuVisible(false);
        return;
      }
      // On screen 0 with a pending pendingStart, the normal menu build is replaced by screen 8.
      if ((screen == 0) && (pendingStart != -1)) {
        pendingStart = -1; // the start is taken: later builds of screen 0 (Back on the board) show the menu
        clearNoticeQueue();
        openMenu(8);
        return;
      }
      if ((getMenuType(screen) != 0) && (getMenuType(screen) != 5))
      {
        if ((getMenuType(screen) == 1) || (getMenuType(screen) == 4)) {
          int left = max(15, 10);
          int right = width - max(15, 10);
          layoutTextBox(3, menuText, left, 67, right - left, 114, 2, 2, 8, true);
          setTextScrollMode(-1, true);
        }
      }
      else
      {
        // shortData[screen + 1523] gives the menu's offset in the block at 1459. Slot 2 holds the
        // entry count, and entries start at slot 3. An id of -1 or an entry whose type field (the
        // block at 1536, 4 shorts per entry) equals 2 is hidden.
        int menuOffset = shortData[(screen + 1523)];
        int menuType = shortData[(menuOffset + 1459)];
        int count;
        if ((menuType == 5) || (menuType == 0)) {
          // count the entries that are not hidden
          int visibleCount = 0;
          for (int i = 3; i < shortData[(1459 + (menuOffset + 2))] + 3; i++) {
            int id = shortData[(1459 + (menuOffset + i))];
            if ((id != -1) && (shortData[(1536 + ((id << 2) + 2))] != 2)) {
              visibleCount++;
            }
          }
          count = visibleCount;
        } else {
          count = 0;
        }
        if (screen == 0)
        {
          movedItemCount = 0;
          fillArray(movedItems, -1);
          for (int k = 0; k < count; k++)
          {
            int itemId = getVisibleItem(screen, k);
            // Each entry record at 1536 + id * 4 holds the kind at +0, the option index at +1 and
            // the string id at +3.
            String text = strings[shortData[1536 + ((itemId << 2) + 3)]];
            int node = -1;
            int imgid = iconTable[1 + levelTier * 3];
            if (itemId == 1) {
              node = addPictureButton(screenRoot, text, imgid, 182, 241, 0, -55, itemId);
              setCurrentNode(node);
            } else if (itemId == 2) {
              node = addPictureButton(screenRoot, text, 48, 121, 292, 0, -35, itemId);
            } else if (itemId == 15) {
              node = addPictureButton(screenRoot, text, 50, 40, 180, 0, -85, itemId);
            } else if (itemId == 16) {
              int icon = activeSlot >= 0 ? 35 + activeSlot : 34;
              int cx = 200 + (getSpriteWidth(icon) >> 1);
              if (width > max(width, contentWidth)) {
                cx = max(width, contentWidth) - 40 + (getSpriteWidth(icon) >> 1);
              }
              int cy = 27 + getSpriteHeight(icon) >> 1;
              node = addPictureButton(screenRoot, text, icon, cx, cy, 0, 35, itemId);
            } else if (itemId == 14) {
              node = addPictureButton(screenRoot, text, 49, 122, 320, 0, -25, itemId);
            } else if (movedItemCount < 4) {
              // entries without their own picture are listed on the next page
              movedItems[movedItemCount] = itemId;
              movedItemCount += 1;
            }
            if (node == -1) {
              continue;
            }
            setNodeFlagByte(node, 1, itemId);
            queueEvent(node, 196628, 1);
            setFlag(node, 128, true);
            addEventMask(node, 1 << 2);
            setZOrder(node, 10);
          }
          addEventMask(screenRoot, (1 << 0 | 1 << 1 | 1 << 2) << 12);
        }
        else
        {
          int listWidth = width > max(width, contentWidth) ? max(width, contentWidth) : width;
          int listBox = listNode = createNode(7427351, screenRoot, 0, screen == 0 ? 40 : 14, listWidth, screen == 0 ? 183 : 208, true);
          int rowY = 0;
          // movedItems and movedItemCount are filled by a previous screen-0 build. Screen 1 lists them
          // first, then its own entries.
          if ((screen == 1) && (movedItemCount > 0) && ((gameMode) || (!sessionLoaded))) {
            for (int i = 0; i < movedItemCount; i++) {
              int id = movedItems[i];
              String text = strings[shortData[1536 + ((id << 2) + 3)]];
              int labelWidth = measureText(5, text);
              int node = createNamedNode(6, listBox, text, listWidth - labelWidth >> 1, rowY, labelWidth, 13 * 3);
              setNodeFlagByte(node, 1, id);
              setNodeFlagByte(node, 2, -1);
              queueEvent(node, 196628, 1);
              setFlag(node, 128, true);
              if (id == lastItemMenu1) {
                setCurrentNode(node);
              }
              rowY += 39;
              listHeight += 39;
            }
          }
          for (int k = 0; k < count; k++) {
            int itemId = getVisibleItem(screen, k);
            String text = strings[shortData[1536 + ((itemId << 2) + 3)]];
            int labelWidth = measureText(5, text);
            // Each entry takes the focus as it is built, so the last one ends up focused. With a
            // remembered lastItemMenu1 or lastItemMenu4, only the matching entry takes it.
            int wantFocus = 1;
            if (((screen == 1) && (lastItemMenu1 != -1)) || ((screen == 4) && (lastItemMenu4 != -1))) {
              wantFocus = 0;
            }
            int node;
            // Kind 5 entries become a label with a 50-pixel slider. Kind 4 entries are widened to
            // fit the wider of strings 10 and 11 shown beside them.
            if (shortData[1536 + (itemId << 2)] == 5) {
              node = createNamedNode(9, listBox, text, listWidth - (labelWidth + 60) >> 1, rowY, labelWidth + 10 + 50, 13 * 3);
              int sliderNode = createSlider(10, node, 0, 8, 0, 0, false, labelWidth + 10, 12, 50, 13);
              queueEvent(sliderNode, 131076, 1);
              queueEvent(sliderNode, 131078, 1);
              setFlag(node, 128, true);
              setNodeFlagByte(node, 1, itemId);
              setNodeFlagByte(node, 2, -1);
              if (wantFocus != 0) {
                setCurrentNode(node);
              }
            } else {
              if (shortData[1536 + (itemId << 2)] == 4) {
                labelWidth += 5 + (measureText(5, strings[10]) >= measureText(5, strings[11]) ? measureText(5, strings[10]) : measureText(5, strings[11]));
              }
              node = createNamedNode(6, listBox, text, listWidth - labelWidth >> 1, rowY, labelWidth, 13 * 3);
              setNodeFlagByte(node, 1, itemId);
              setNodeFlagByte(node, 2, -1);
              queueEvent(node, 196628, 1);
              setFlag(node, 128, true);
              if (wantFocus != 0) {
                setCurrentNode(node);
              }
              if (((screen == 1) && (itemId == lastItemMenu1)) || ((screen == 4) && (itemId == lastItemMenu4))) {
                setCurrentNode(node);
              }
            }
            // Every row is 39 pixels (3 lines of 13), and listHeight accumulates the total list
            // height.
            rowY += 39;
            listHeight += 39;
          }
          if (rowY > getNodeHeight(listBox)) {
            // the list does not fit: make it scroll and add the two arrows
            limitScrollToContent(listBox, 0);
            addEventMask(listBox, (1 << 0 | 1 << 1 | 1 << 2) << 12);
            listScrolls = true;
            int arrowY = accumulateY(listBox, 0);
            int arrowAnchor = 33;
            for (int k = 0; k < 2; k++) {
              // The first arrow uses position bits 33 and the second uses 17. Bit 1 selects x 113,
              // bit 8 selects x 105, and otherwise x is 120. Bit 2 lifts y by 7 and bit 32 lifts y
              // by 14. The second arrow sits one list height lower.
              int arrowNode = createNamedNode(11 + k, 0, "", (arrowAnchor & 0x1) != 0 ? 113 : (arrowAnchor & 0x8) != 0 ? 105 : 120, (arrowAnchor & 0x2) != 0 ? arrowY - 7 : (arrowAnchor & 0x20) != 0 ? arrowY - 14 : arrowY, 15, 14);
              clearFlags(arrowNode, 128);
              setZOrder(arrowNode, 2);
              arrowAnchor = 17;
              arrowY += getNodeHeight(listBox);
            }
          }
        }
        limitScrollToContent(screenRoot, 0);
        if (screen == 0) {
          computeChildBounds(screenRoot);
          // -576 + 493 gives a y of -83. The optional setPosition uses -576 + 513, which is -63.
          setPositionLimits(screenRoot, 0, -576 + 493, 0, 0);
          if (showHud) {
            setPosition(screenRoot, 0, -576 + 513);
            showHud = false;
          }
          sessionOver = true;
        }
      }
    }
    if ((getRightSoftkey() != -1) && ((screen != 6) || (!showingNewAwards))) {
      int node = addRightSoftKey(strings[getRightSoftkey()], softKeyIcon(getRightSoftkey()));
      setZOrder(node, 2147483647);
      clearFlags(node, 128);
      queueEvent(node, 196621, 1);
      rightSoftKeyNode = node;
    } else {
      rightSoftKeyNode = -1;
    }
    if ((getLeftSoftkey() != -1) && (screen != 6)) {
      if ((getMenuType(screen) == 1) || (getMenuType(screen) == 4)) {
        int topMenu = 0;
        if ((menusReady) && (menuTop >= 0)) {
          topMenu = menuStack[menuTop];
        }
        // A visible title (action 1 or 4 with a selection) takes the place of the left label.
        // leftSoftKeyNode is set to -1 and the method returns early.
        if (!isNoMenu(topMenu)) {
          leftSoftKeyNode = -1;
          return;
        }
      }
      int node = addLeftSoftKey(strings[getLeftSoftkey()], softKeyIcon(getLeftSoftkey()));
      setZOrder(node, 2147483647);
      clearFlags(node, 128);
      queueEvent(node, 196616, 1);
      leftSoftKeyNode = node;
    } else {
      leftSoftKeyNode = -1;
    }
  }
  
  private static int addPictureButton(int parent, String text, int imgid, int cx, int bottomY, int tparentWidth, int labelOffsetY, int itemId)
  {
    int wid = getSpriteWidth(imgid);
    int hgt = getSpriteHeight(imgid);
    int ypos = bottomY;
    if (itemId == 15) {
      // Type 15 options are drawn 100 pixels lower and 50 pixels taller, and their label offset is
      // raised by 25.
      ypos += 100;
      hgt += 50;
      labelOffsetY -= 25;
    }
    int node = createNamedNode(5, parent, text, cx - wid / 2, ypos - hgt, wid, hgt);
    setNodeFlagByte(node, 2, imgid);
    setNodeFlagByte(node, 3, 0);
    setNodeFlagByte(node, 4, labelOffsetY);
    return node;
  }
  
  private static void drawPanel(int node, int x, int y, int wid, int hgt, boolean isMain)
  {
    int mode = getNodeMode(node);
    int itemId = getNodeFlagByte(node, 1);
    boolean hasSlider = shortData[(1536 + (itemId << 2))] == 5;
    boolean showsOptionValue = false;
    if (shortData[(1536 + (itemId << 2))] == 4) {
      showsOptionValue = true;
    }
    int imgid = getNodeFlagByte(node, 2);
    if (imgid != -1) {
      boolean fullScreenClip = false;
      int savedClipX = clipRectX;
      int savedClipY = clipRectY;
      int savedClipWidth = clipRectWidth;
      int savedClipHeight = clipRectHeight;
      // Frames 35 to 37 and 39 to 41 are drawn with the clip widened to the whole 240x237 area.
      // The saved clip is restored only in the 34 to 37 branch.
      if (((imgid >= 35) && (imgid <= 37)) || ((imgid >= 39) && (imgid <= 41))) {
        fullScreenClip = true;
        setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
      }
      if (itemId == 15) {
        y -= 50;
      }
      drawFrame(imgid, x, y, 20, fullScreenClip ? 4 : 0);
      if ((imgid >= 34) && (imgid <= 37))
      {
        // matching overlay frame, centred on the first one
        int overlayFrame = 38 + (imgid - 34);
        int overlayDx = (getSpriteWidth(overlayFrame) - getSpriteWidth(imgid)) / 2;
        drawFrame(overlayFrame, x - overlayDx, y - (getSpriteHeight(overlayFrame) - getSpriteHeight(imgid)) / 2, 20, fullScreenClip ? 4 : 0);
        setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
      }
    }
    int labelX = x + wid / 2 + getNodeFlagByte(node, 3);
    int labelY = y + hgt * 2 / 3 + getNodeFlagByte(node, 4) + 1;
    
    int frameLeft = 29; int frameRight = 31;
    boolean highlighted = false;
    if ((mode == 2) || (mode == 1))
    {
      frameLeft++; frameRight++;
      highlighted = true;
    }
    String labelText;
    if (((labelText = getNodeName(node)) != null) && (labelText.length() > 0)) {
      int topMenu = 0;
      if ((menusReady) && (menuTop >= 0)) {
        topMenu = menuStack[menuTop];
      }
      // The label is drawn only when something is focused, the node is in mode 2, or input mode 1
      // meets node mode 1.
      if ((topMenu == 0) && (mode != 2) && ((inputMode != 1) || (mode != 1))) {
        return;
      }
      int labelWidth = measureText(5, labelText);
      
      if ((isMain) && (mainMenuTime < 25 * 3))
      {
        // While mainMenuTime is below 75, the backdrop width grows from 0 toward full. For example,
        // mainMenuTime = 30 gives (30*4*30/75 - 30)/3 = 6, so 6/75 of the width.
        labelWidth = lerp(0, labelWidth, (mainMenuTime * 4 * mainMenuTime / 75 - mainMenuTime) / 3, 25 * 3);
      }
      
      if (hasSlider) {
        labelWidth += 50;
      }
      if (showsOptionValue) {
        labelWidth += 5 + (measureText(5, strings[10]) >= measureText(5, strings[11]) ? measureText(5, strings[10]) : measureText(5, strings[11]));
      }
      drawBackdrop(frameLeft, frameRight, labelX, labelY, labelWidth, isMain);
      
      if (isMain)
      {
        // keep the box inside the visible area
        int left = labelX - labelWidth / 2 - getSpriteWidth(frameLeft);
        
        int leftLimit = 0;
        // 240 never exceeds max(240, 651), so both leftLimit and rightLimit reduce to 0 and 240. The box is
        // shifted back inside 0..240.
        if (SCREEN_WIDTH_PX > max(SCREEN_WIDTH_PX, 651)) {
          leftLimit = SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651) >> 1;
        }
        if (left - leftLimit < 0)
        {
          labelX -= left - leftLimit;
        }
        
        int right = labelX + labelWidth / 2 + getSpriteWidth(frameLeft);
        
        int rightLimit = SCREEN_WIDTH_PX > max(SCREEN_WIDTH_PX, 651) ? SCREEN_WIDTH_PX - (SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651) >> 1) : SCREEN_WIDTH_PX;
        
        if (right > rightLimit)
        {
          labelX -= right - rightLimit;
        }
      }
      
      if ((!isMain) && (highlighted)) {
        int px = clipRectX;
        int py = clipRectY;
        int pw = clipRectWidth;
        int ph = clipRectHeight;
        setClipRect(px, 0, pw, py + ph);
        drawFrame(18, labelX, labelY - 10, 3, 0);
        setClipRect(px, py, pw, ph);
      }
      
      // Plain labels are drawn centred (anchor 33). Labels with a tip or arrows start from their
      // left edge (anchor 36), so labelX is moved left by half the width.
      int anchor = (!showsOptionValue) && (!hasSlider) ? 33 : 36;
      if ((showsOptionValue) || (hasSlider)) {
        labelX -= labelWidth >> 1;
      }
      
      if ((!isMain) || (mainMenuTime >= 25 * 3)) {
        drawText(5, labelText, labelX, labelY, anchor);
      }
      
      if (showsOptionValue) {
        int textWidth = measureText(5, labelText);
        labelX += textWidth + 5;
        drawText(5, optionRecord[shortData[(1536 + ((itemId << 2) + 1))]] == 1 ? strings[10] : strings[11], labelX, labelY, 36);
      }
    }
  }
  
  private static int addLeftSoftKey(String text, int imgid)
  {
    int wid = 0; int hgt = 0;
    
    if (imgid != -1) {
      wid = getSpriteWidth(imgid);
      hgt = getSpriteHeight(imgid);
    } else {
      wid = measureText(3, text);
      hgt = getFontHeight(3);
    }
    
    // Both label boxes sit 86 pixels above the 320 bottom edge, inset 7 pixels from the left or
    // right side.
    int node = createNamedNode(7, 0, text, 7, 320 - 86 - hgt, wid, hgt);
    setNodeFlagByte(node, 1, imgid);
    setFlag(node, 128, false);
    queueEvent(node, 196628, 1);
    setZOrder(node, 7427351);
    
    return node;
  }
  
  private static int addRightSoftKey(String text, int imgid)
  {
    int wid = 0; int hgt = 0;
    
    if (imgid != -1) {
      wid = getSpriteWidth(imgid);
      hgt = getSpriteHeight(imgid);
    } else {
      wid = measureText(3, text);
      hgt = getFontHeight(3);
    }
    
    int boxX = 240 - 7 - wid;
    
    int node = createNamedNode(8, 0, text, boxX, 320 - 86 - hgt, wid, hgt);
    setNodeFlagByte(node, 1, imgid);
    setFlag(node, 128, false);
    queueEvent(node, 196631, 1);
    setZOrder(node, 7427351);
    
    return node;
  }
  
  // the table holds pairs of (string id, frame id)
  private static int softKeyIcon(int type)
  {
    if (softKeyIcons == null) {
      // The table is loaded on first use and cached. A type not found in it returns -1, which
      // means no icon, and callers then size the box from the text.
      softKeyIcons = loadShortArray(0, 1221, 64, (short[]) null);
    }
    for (int i = 0; i < softKeyIcons.length; i += 2) {
      if (softKeyIcons[i] == type) {
        return softKeyIcons[(i + 1)];
      }
    }
    return -1;
  }

    /**
     * Start offsets and lengths of laid-out text lines; the fixed sizes cap how many lines one
     * block of text can hold.
     */

    // Hit test for the arrow drawn above the box
    private static boolean isUpArrowHit() {
        // The 14x10 arrow is centred on the box: a 100 wide box at x 20 puts it at 20 + 43 = 63.
        int x = textBoxX + (textBoxWidth - 14 >> 1);
        int y = textBoxY - 10;
        boolean hit = false;
        // Only code 251 counts as a tap; the right and bottom edges are exclusive, so x + 14 and y
        // + 10 miss.
        if (isKeyHeld(251) && pointerX >= x && pointerX < x + 14 && pointerY >= y && pointerY < y + 10) {
            hit = true;
        }
        return hit;
    }

    // Hit test for the arrow drawn below the box
    private static boolean isDownArrowHit() {
        int x = textBoxX + (textBoxWidth - 14 >> 1);
        // Same 14x10 arrow, but its top edge sits on the bottom edge of the box, so it lies wholly
        // below it.
        int y = textBoxY + textBoxHeight;
        boolean hit = false;
        if (isKeyHeld(251) && pointerX >= x && pointerX < x + 14 && pointerY >= y && pointerY < y + 10) {
            hit = true;
        }
        return hit;
    }

    private static void initLevelTables() {
        // All board tables and the save restore below run only in level mode 0; any other mode
        // only resets the load step.
        if (loadedResources == 0) {
            // Off-screen 155x155 image, one pixel per board cell, matching the 155-wide grid that
            // pen and canvas maths use.
            images[625] = Image.createImage(155, 155);
            directionDeltas = loadIntArray(0, 12025, 32, (int[]) null);
            penVelocity = new int[2];
            cellFlags = new int[2];
            trailCells = new int[3535];
            trailUnwiped = new byte[3535];
            parTimes = loadIntArray(0, 11881, 144, (int[]) null);
            jobTargets = loadBytes(0, 1147, 18, (byte[]) null);
            dataB = loadBytes(0, 1218, 3, (byte[]) null);
            designFeatures = loadBytes(0, 1165, 36, (byte[]) null);
            starThresholds = loadBytes(0, 1201, 9, (byte[]) null);
            dataE = loadBytes(0, 1210, 8, (byte[]) null);
            categoryItemsByTier = loadIntArray(0, 1102, 36, (int[]) null);
            // The first three colour entries and the three from index 6 are forced to 0 over the
            // loaded values.
            for (int i = 0; i < 3; i++) {
                categoryItemsByTier[i] = 0;
            }
            for (int i = 0; i < 3; i++) {
                categoryItemsByTier[i + 6] = 0;
            }
            levelUpDesigns = loadBytes(0, 1138, 9, (byte[]) null);
            iconTable = loadShortArray(0, 0, 36, (short[]) null);
            bossTable = loadShortArray(0, 36, 36, (short[]) null);
            effectTable = loadShortArray(0, 72, 36, (short[]) null);
            // Resets the eight effect slots; the effects array must already hold eight objects
            // before this runs.
            for (int i = 0; i < 8; i++) {
                messageQueue[i].waiting = false;
                messageQueue[i].elapsed = 0;
                messageQueue[i].frameId = -1;
            }
            clearMessages();
            boolean restored = false;
            byte[] rec;
            // Restores the "ink" record; the field order here must match the writer exactly, since
            // every value is a bare int with no tags.
            if ((rec = readRecord("ink")) != null) {
                try {
                    dataStream = new ByteArrayInputStream(rec);
                    inputStream = new DataInputStream(dataStream);
                    // The first int is the level to select, applied only after the whole record
                    // has checked out.
                    int savedSlot = inputStream.readInt();
                    maxedSlots = inputStream.readInt();
                    currentJob = inputStream.readInt();
                    tracingInProgress = inputStream.readInt();
                    jobPay = inputStream.readInt();
                    bonusB = inputStream.readInt();
                    progressGain = inputStream.readInt();
                    levelTier = inputStream.readInt();
                    hintsShown = inputStream.readInt();
                    int progress = inputStream.readInt();
                    // Array reads use each array's current length, so those arrays must already be
                    // sized as when the record was written or every later field is misread.
                    for (int i = 0; i < criterionRewards.length; i++) {
                        criterionRewards[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < ownedDesigns.length; i++) {
                        ownedDesigns[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < 3; i++) {
                        progressBySlot[i] = inputStream.readInt();
                        moneyBySlot[i] = inputStream.readInt();
                        slotLevels[i] = inputStream.readInt();
                        ownedJobTypes[i] = inputStream.readInt();
                        lastPickedItems[i] = inputStream.readInt();
                        tourLevels[i] = inputStream.readInt();
                        dealCountBySlot[i] = inputStream.readInt();
                        grantedJobsBySlot[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < jobStats.length; i++) {
                        jobStats[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < criterionStars.length; i++) {
                        criterionStars[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < offeredJobs.length; i++) {
                        offeredJobs[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < cardCounts.length; i++) {
                        cardCounts[i] = inputStream.readInt();
                    }
                    for (int i = 0; i < chosenItems.length; i++) {
                        chosenItems[i] = inputStream.readInt();
                    }
                    boolean good = false;
                    // trailing marker confirms the record was written completely
                    if (inputStream.readInt() == 181062826) {
                        good = true;
                    }
                    restored = good;
                    if (good) {
                        selectSlot(savedSlot, true);
                        shiftColumn(levelTier);
                        progressAtStart = progress;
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
        focusedNode = -1;
    }

    private static void applyDefaults() {
        shortData[1634] = 2;
        shortData[1550] = 2;
        shortData[1606] = 2;
        // Tutorial mode swaps which of these two UI entries starts in state 2.
        shortData[1578] = (short) (demoMode ? 2 : 0);
        shortData[1614] = (short) (demoMode ? 0 : 2);
        refreshHud();
        sessionOver = false;
    }

    private static void handleKeyInput(int key, int pressOrRelease) {
        // Arrow codes give a step of -1, 0 or +1 per axis; a tap is only handled when both steps
        // are 0.
        int deltaY = matchesCode(key, 131076) ? -1 : matchesCode(key, 131078) ? 1 : 0;
        int deltaX = matchesCode(key, 131072) ? -1 : matchesCode(key, 131074) ? 1 : 0;
        if (pressOrRelease == 1) {
            if (matchesCode(key, 199)) {
                // fire reaches here too when a binding took it (the root focus lets keys through): a notice with soft
                // keys that the press opened or answered takes it, as heldByNotice holds the bindings (2100's notice 49)
                if (!noticeHoldsKeys()) {
                    dispatchScreen(peekState());
                }
            } else if (deltaY == 0 && deltaX == 0) {
                if (matchesCode(key, 251)) {
                    int state = peekState();
                    int screenX = pointerX;
                    int screenY = pointerY;
                    // On the drawing screen, a press during phase 4 aims the cursor at the tap;
                    // otherwise it starts a drag, and in phase 2 moves the pen to the tap.
                    if (state == kStateTracing) {
                        if (!mistakePending) {
                            if (tracingPhase == 4) {
                                wipeMode = 1;
                                wipeDwellTime = 0;
                                steering = false;
                                wipeTargetX = screenX;
                                wipeTargetY = screenY;
                                return;
                            }
                            steering = true;
                            if (tracingPhase == 2 && !mistakePending) {
                                penScreenX = screenX;
                                penScreenY = screenY;
                            }
                        }
                    }
                }
                return;
            }
        } else if (pressOrRelease == 2 && matchesCode(key, 251)) {
            int state = peekState();
            int screenX = pointerX;
            int screenY = pointerY;
            switch (state) {
                case kStateLoading:
                    // Screen 2200 splits taps by region: upper-left runs one command, a band right
                    // of x 120 between y 118 and 178 runs another; a tap elsewhere falls through
                    // to dispatchScreen.
                    if (screenX < 120 && screenY < 118) {
                        pushState(kStatePreparing);
                        return;
                    }
                    if (screenX > 120 && screenY > 118 && screenY < 178) {
                        pushState(kStateBooting);
                        return;
                    }
                    break;
                case kStateBooting:
                case kStatePreparing:
                case kStateWarping:
                case kStateResults:
                    break;
                case kStateTracing:
                    // A release on the drawing screen ends the drag; in phase 4 it also starts the
                    // cursor easing back.
                    if (!mistakePending) {
                        if (tracingPhase == 4) {
                            parkWipeCursor(false);
                            wipeMode = 3;
                        }
                        steering = false;
                        setAim(0, 0);
                    }
                    return;
                default:
                    return;
            }
            dispatchScreen(state);
        }
    }

    private static boolean updateSession() {
        if (!sessionOver) {
            if (hasPendingKey) {
                // A queued command runs only once its delay has reached 0; the flag is cleared
                // either way, so a command not yet due is not retried.
                if (currentMusic >= 0 && musicLoopCount == 0) {
                    int command = currentMusic;
                    currentMusic = -1;
                    handleKeyEvent(command, 0);
                }
                hasPendingKey = false;
            }
            updateState();
            // A frame is painted after the update unless it ended the session (running is run()'s repaint flag).
            redrawNeeded = !sessionOver;
        }
        // Checked again because the update above may have set paused; the pause menu is then shown
        // right away.
        if (sessionOver) {
            refreshHud();
            switchState(-32250); // the session ends: no state id is negative, so the state stack is only emptied
            shortData[1550] = 0;
            shortData[1606] = 0;
        }
        return !sessionOver;
    }

    private static void updateState() {
        updateInput();
        // frame time is capped so a long pause does not jump the simulation
        int delta = 400 <= frameDelta ? 400 : frameDelta;
        elapsed += delta;
        int state = peekState();
        switch (state) {
            case kStateChooseCharacter:
                if (slotPickMode == 3) {
                    slotPickMode = 0;
                    setEnabled(slotStrip, true);
                    setEnabled(slotConfirmButton, true);
                }
                updateMessages(delta);
                break;
            case kStateJobBoard:
                updateBoard(delta);
                break;
            case kStateResults:
                tickTally(delta);
                break;
            case kStateBetweenJobs:
                tickSequence(delta);
                break;
            case kStateTracing:
                // The drawing screen freezes while an event of type 6 is at the head of the queue.
                if (!mistakePending && (noticeHead == noticeTail || noticeRing[noticeHead].kind != 6)) {
                    if (animVisible) {
                        rebuildView();
                        animVisible = false;
                    }
                    // Distance grows by (100 + speed) * ms / 1024, e.g. speed 28 over 20 ms gives
                    // 2560 >> 10 = 2.
                    animDelay += (100 + gauge) * delta >> 10;
                    tracingClock += delta;
                    int offsetX = 0;
                    int offsetY = 0;
                    if (tracingPhase < 4 && peekState() == kStateTracing && tracingPhase > 1) {
                        // Pen index is row * 155 + column; offsets from the centre cell 77 keep
                        // the pen centred on a point near (120, 118).
                        int column = penCell % 155;
                        int row = penCell / 155;
                        offsetX = column - 77;
                        offsetY = row - 77;
                    }
                    int targetX = 120 - offsetX - 77;
                    int targetY = 118 - offsetY - 77;
                    // the canvas eases toward the pen in fixed 20 ms steps
                    canvasEaseTime += delta;
                    while (canvasEaseTime >= 20) {
                        // Positions are fixed point with 10 fraction bits; the loop makes easing
                        // speed independent of frame rate.
                        canvasFixedX = clampStep(canvasFixedX, targetX << 10, 64, 64);
                        canvasFixedY = clampStep(canvasFixedY, targetY << 10, 64, 64);
                        canvasEaseTime -= 20;
                    }
                    canvasX = canvasFixedX >> 10;
                    canvasY = canvasFixedY >> 10;
                    // Cursor cell is its pixel position divided by 4; idle time grows only while
                    // the cursor stays in one cell.
                    int oldCellX = wipeX >> 10 >> 2;
                    int oldCellY = wipeY >> 10 >> 2;
                    if (wipeMode == 1 || wipeMode == 3) {
                        wipeEaseTime += delta;
                        // Mode 1 moves 512 units (half a pixel) per step, mode 3 moves 64;
                        // reaching the target moves mode 1 on to 2 and mode 3 to 0.
                        int shift = wipeMode == 1 ? 1 : 4;
                        while (wipeEaseTime >= 20) {
                            wipeX = clampStep(wipeX, wipeTargetX << 10, 1024 >> shift, 1024 >> shift);
                            wipeY = clampStep(wipeY, wipeTargetY << 10, 1024 >> shift, 1024 >> shift);
                            wipeEaseTime -= 20;
                        }
                        if (wipeX >> 10 == wipeTargetX && wipeY >> 10 == wipeTargetY) {
                            if (wipeMode == 1) {
                                wipeMode++;
                            } else if (wipeMode == 3) {
                                wipeMode = 0;
                            }
                        }
                    } else {
                        wipeX = wipeTargetX << 10;
                        wipeY = wipeTargetY << 10;
                    }
                    if (wipeX >> 10 >> 2 == oldCellX && wipeY >> 10 >> 2 == oldCellY) {
                        wipeDwellTime += delta;
                    } else {
                        wipeDwellTime = 0;
                    }
                    if (tracingPhase < 5 && (peekState() != kStateTracing || tracingPhase >= 2)) {
                        vibrationTime += delta;
                        // Speed 600 gives level 3 * 600 / 600 = 3; the pulse period is (3 - level)
                        // seconds, so a level of 3 or more gives a period of 0 or less.
                        int vibrationStrength = 3 * gauge / 600;
                        if (vibrationTime >= (3 - vibrationStrength) * 1000) {
                            if (vibrationStrength >= 2) {
                                vibrate(300);
                            } else if (vibrationStrength >= 1) {
                                vibrate(200);
                            }
                            // Removes one period and then keeps only the part below one second.
                            vibrationTime = (vibrationTime -= (3 - vibrationStrength) * 1000) % 1000;
                        }
                    }
                    updateMessages(delta);
                    if (tracingPhase == 0 && (!demoMode || tutorialLesson != 1 || tutorialScene == 43)) {
                        queueMessage(176, 118, -1, false);
                        tracingPhase = 1;
                        switchMusic(31);
                    }
                    if (runFailed && !animLoop) {
                        enqueueNotice(1, 294 + currentJob, 1, 2);
                        if (runTimedOut) {
                            stopMusic();
                            playEffect(33, 1);
                        } else {
                            stopMusic();
                            playEffect(7, 1);
                        }
                        animLoop = true;
                        tracingPhase = 6;
                    }
                    if (tracingPhase == 2) {
                        runTime += delta;
                        if (!mistakePending) {
                            penStepTime += delta;
                            dwellStat += delta;
                            trailDrawFrom = trailLength;
                            // The pen moves in fixed 20 ms steps; each step can cross several
                            // 409600-unit cells, one per loop pass.
                            while (penStepTime >= 20 && tracingPhase == 2) {
                                penFracX += penVelocity[0];
                                penFracY += penVelocity[1];
                                int column = penCell % 155;
                                int row = penCell / 155;
                                // Reaching column 154 counts as the edge: the pen steps back one
                                // cell and keeps its fraction, so it never rests on the last
                                // column.
                                while (penFracX >= 409600 && pathIndex < pathCells.length - 1 && penCell < 24024 && column < 154 && !runFailed) {
                                    column++;
                                    boolean atEdge = false;
                                    if (column == 154) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penCell++;
                                        penFracX -= 409600;
                                        pathIndex = chooseNextSegment();
                                    } else {
                                        penCell--;
                                    }
                                    fillGauge(atEdge);
                                }
                                while (penFracX <= -409600 && pathIndex < pathCells.length - 1 && penCell > 0 && column > 0 && !runFailed) {
                                    column--;
                                    boolean atEdge = false;
                                    if (column == 0) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penCell--;
                                        penFracX += 409600;
                                        pathIndex = chooseNextSegment();
                                    } else {
                                        penCell++;
                                    }
                                    fillGauge(atEdge);
                                }
                                // Downward moves have no index guard; the row-154 edge check alone
                                // keeps the index on the board.
                                while (penFracY >= 409600 && pathIndex < pathCells.length - 1 && !runFailed) {
                                    row++;
                                    boolean atEdge = false;
                                    if (row == 154) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penCell += 155;
                                        penFracY -= 409600;
                                        pathIndex = chooseNextSegment();
                                    } else {
                                        penCell -= 155;
                                    }
                                    fillGauge(atEdge);
                                }
                                while (penFracY <= -409600 && pathIndex < pathCells.length - 1 && penCell >= 155 && !runFailed) {
                                    row--;
                                    boolean atEdge = false;
                                    if (row == 0) {
                                        atEdge = true;
                                    }
                                    if (!atEdge) {
                                        penCell -= 155;
                                        penFracY += 409600;
                                        pathIndex = chooseNextSegment();
                                    } else {
                                        penCell += 155;
                                    }
                                    fillGauge(atEdge);
                                }
                                penStepTime -= 20;
                                if (!runFailed) {
                                    // At the last two path points drawing ends; every dot is
                                    // marked pending and the break skips the rest of the 20 ms
                                    // steps.
                                    if (pathIndex >= pathCells.length - 2) {
                                        if (demoMode && tutorialLesson == 1 && (lessonEventsDone & 0x2000) == 0) {
                                            lessonEventsDone |= 0x2000;
                                            enqueueNotice(6, 221, 0, -1);
                                        }
                                        tracingPhase = 4;
                                        wipeMode = 1;
                                        wipeDwellTime = 0;
                                        pathIndex = pathCells.length - 1;
                                        steering = false;
                                        wipeTargetX = pointerX;
                                        wipeTargetY = pointerY;
                                        animStart = 0;
                                        queueMessage(179, 118, -1, false);
                                        for (int i = 0; i < trailLength; i++) {
                                            trailUnwiped[i] = 1;
                                        }
                                        break;
                                    }
                                    pullPenToPath();
                                }
                                updateBonus(20);
                            }
                            steerTime += delta;
                            while (steerTime >= 20) {
                                updateSteering(20);
                                steerTime -= 20;
                            }
                            // Pen screen position comes from the current path point, not from the
                            // fractional pen position.
                            penScreenX = canvasX + pathCells[pathIndex] % 155;
                            penScreenY = canvasY + pathCells[pathIndex] / 155;
                            if (!steering) {
                                computeDriftVector();
                            }
                        }
                    } else if (tracingPhase == 4) {
                        runTime += delta;
                        int remaining = 0;
                        for (int i = 0; i < trailLength; i++) {
                            if (trailUnwiped[i] == 1) {
                                remaining++;
                            }
                        }
                        // The level moves to phase 5 once no dot is left in state 1.
                        if (remaining == 0) {
                            parkWipeCursor(false);
                            wipeMode = 3;
                            tracingPhase++;
                            if (demoMode && tutorialLesson == 1 && (lessonEventsDone & 0x4000) == 0) {
                                lessonEventsDone |= 0x4000;
                                enqueueNotice(6, 222, 0, -1);
                            }
                        }
                    } else if (tracingPhase == 1) {
                        if ((readyTime += delta) >= 2000) {
                            tracingPhase++;
                        }
                    } else if (tracingPhase == 5) {
                        if (animStart == 0) {
                            int par = parTime;
                            int time;
                            // A time under par is averaged with par, damping the score for fast
                            // runs; e.g. par 10000 and time 6000 gives 8000.
                            if ((time = runTime) < par) {
                                time = runTime + par >> 1;
                            }
                            // Score = painted * par / (time * 100); a time of 0 divides by zero.
                            int score = paintedTotal * par / (time * 100);
                            int grade = rateCriterion(1, score);
                            if (!runFailed) {
                                stopMusic();
                                playEffect(32, 1);
                                shortData[1610] = 2;
                                if (runTime <= parTime) {
                                    queueMessage(194, 118, -1, false);
                                }
                                // Picks one of three messages for the grade; random must not be
                                // negative here.
                                queueMessage(182 + grade * 3 + nextRandom() % 3, 118, -1, false);
                            }
                        }
                        if ((animStart += delta) > 2000) {
                            tracingPhase++;
                            enqueueNotice(4, 27, 1, -1);
                        }
                    }
                    if (tracingPhase >= 2) {
                        decayGauge();
                        // Running over twice the par time ends the level as a time-out.
                        if (!runFailed && runTime > 2 * parTime) {
                            runFailed = true;
                            runTimedOut = true;
                            tracingPhase = 3;
                            queueMessage(195, 118, -1, false);
                        }
                    }
                }
                break;
            case kStateDesign:
                updateDesign(delta);
                break;
            default:
                break;
        }
        // A held touch keeps dragging the cursor on the drawing screen every frame.
        if (pointerEventInFrame && pointerDragging) {
            if (state == kStateTracing) {
                setTouchTarget(pointerX, pointerY);
            }
        }
        advanceQueue(delta);
        if (demoMode) {
            tickScene(delta);
        }
    }

    private static void releasePendingSounds() {
        if (inventoryIndex != -1 && isSoundActive(inventoryIndex)) {
            stopSound(inventoryIndex);
        }
        inventoryIndex = -1;
        if (musicSound != -1 && isSoundActive(musicSound)) {
            stopSound(musicSound);
        }
        musicSound = -1;
    }

    private static void playMusic(int index) {
        int sound = createSound(strings[index], soundFormat(index));
        // Integer.MAX_VALUE is used as the loop count so the music keeps repeating.
        setLoopCount(sound, Integer.MAX_VALUE);
        setVolume(sound, 128);
        startSound(sound, 196621, 1);
        musicSound = sound;
    }

    // Returns a colour, or a size packed as width << 16 | height, for a label id
    private static int getInlineItemSize(int labelId) {
        if (labelId >= 300 && labelId <= 303) {
            return 4390925;
        }
        if (labelId == 304) {
            return 11272202;
        }
        if (labelId == 306) {
            // Caches the money text width in amountTextWidth as a side effect.
            return (amountTextWidth = measureText(5, formatMoney(jobPay))) << 16 | getFontHeight(5);
        }
        if (labelId == 307) {
            int count = 1;
            if (!demoMode) {
                // The tries count shows 1 in tutorial mode whatever the stored attempt count is.
                count = progressGain;
            }
            return measureText(5, formatSigned(count)) << 16 | getFontHeight(5);
        }
        if (labelId != 500 && labelId != 504 && labelId != 505) {
            if (labelId != 501 && labelId != 508) {
                if (labelId == 502) {
                    return 4325428;
                }
                if (labelId == 503) {
                    return 5046299;
                }
                if (labelId == 600) {
                    if (currentJob >= 15) {
                        // Level names get a size only from level 15 on; earlier levels return 0.
                        return getSpriteWidth(iconTable[currentJob]) << 16 | 0x4b;
                    }
                    return 0;
                }
                return 0;
            }
            // Ids 501 and 508 return 0x400000 with a low part of 23, or 27 for 508.
            return 0x400000 | 23 + (labelId == 508 ? 4 : 0);
        }
        // Ids 500, 504 and 505 return an offset of 64, or 109 for 504 and 505, with 23 in the low
        // bits.
        inlineBarWidth = 64;
        if (labelId == 504 || labelId == 505) {
            inlineBarWidth += 45;
        }
        return inlineBarWidth << 16 | 0x17;
    }

	private static final int kStateChooseCharacter = 2100;
	private static final int kStateLoading = 2200;
	private static final int kStateJobBoard = 2205;
	private static final int kStateBooting = 2210;
	private static final int kStatePreparing = 2220;
	private static final int kStateWarping = 2221;
	private static final int kStateResults = 2300;
	private static final int kStateBetweenJobs = 2301;
	private static final int kStateBrowsing = 4100;
	private static final int kStateTracing = 4200;
	private static final int kStateDesign = 4400;

	private static int getTagFont(int tag) {
		// Tag 6 gives font 3; every other tag, including ones outside 2..6, gives font 5.
		return tag == 6 ? 3 : 5;
	}

	private static void enterState(int state) {
		// Commands are dropped only once loading has finished but the screen is inactive.
		if (!gameMode && sessionLoaded)
			return;
		initScene();

		if (state > 3000) {
			loadResources(32768);
			loadResources(512);

			int bonusTarget = categoryItemsByTier[levelTier + 3];
			int bonusAlt = categoryItemsByTier[levelTier + 6];
			if (demoMode) {
				bonusTarget = 5;
			}

			int wantedResources = 0;
			if (bonusAlt > 0)
				wantedResources = 1024;
			// When currentJob is 15 or more, the single 2048 resource replaces all three per-field
			// bits.
			if (currentJob >= 15) {
				wantedResources |= 2048;
			} else {
				// bonusTarget packs three 6-bit fields at bits 0, 6 and 12. Each nonzero field
				// requests one resource bit, from 4096 up to 16384.
				if ((bonusTarget & 63) != 0)
					wantedResources |= 4096;
				if (((bonusTarget >> 6) & 63) != 0)
					wantedResources |= 8192;
				if (((bonusTarget >> 12) & 63) != 0)
					wantedResources |= 16384;
			}

			// unwantedResources holds the bits in 0x7c00 that are not wanted now. Those are released before
			// the new set is loaded, and only if the wanted set differs from loadedResources.
			int unwantedResources = 0x7c00 ^ wantedResources;
			if (wantedResources != (loadedResources & 0x7c00)) {
				releaseResources(unwantedResources);
				loadResources(wantedResources);
			}
		}

		if (state == kStateJobBoard || state == kStateResults) {
			loadResources(65536);
		}

		finishNotice();

		switch (state) {
		case kStateChooseCharacter:
			int idx = 0;
			int bitsFound = 0;
			// Counts the consecutive set low bits of maxedSlots, checking at most two. unlockedSlots
			// becomes 3 only when both bit 0 and bit 1 are set.
			while (idx < 2) {
				int bit = 1 << idx;
				int present = ((bit & maxedSlots) == bit) ? 1 : 0;
				if (present == 0)
					break;
				bitsFound++;
				idx++;
			}

			unlockedSlots = (bitsFound == 2) ? 3 : 2;
			focusedSlot = 0;
			slotPickMode = 0;
			slotStrip = 0;
			slotConfirmButton = 0;
			clearMessages();
			break;

		case kStateTracing:
			loadStage();
			break;

		case kStateDesign:
			leftSoftKeyNode = -1;
			if (demoMode && tutorialLesson == 1) {
				designPreset = true;
				break;
			}

			int tier = 0;
			if (levelTier >= 0)
				tier = levelTier;
			switchMusic(28 + tier);
			if (demoMode && tutorialLesson == 2) {
				setScene(100);
			}
			designPreset = false;

			activeCategory = 2;
			designPageCount = 0;
			pickedItem = 0;
			designPage = 0;
			firstDesignBuild = true;
			tourStarted = false;
			loadDesignItems();

			for (int col = 0; col < 3; col++) {
				if (col == 1) {
					chosenItems[1] = nthSetBit(categoryItems[1], 0);
				} else {
					chosenItems[col] = -1;
				}
			}

			int levelUpRow;
			// levelUpRow doubles as the row index into levelUpDesigns, three bytes per row. A negative value
			// (currentJob < 15) skips the preset columns.
			if ((levelUpRow = currentJob - 15) >= 0) {
				for (int column = 0; column < 3; column++) {
					chosenItems[column] = levelUpDesigns[levelUpRow * 3 + column];
				}
				rateCriterion(0, 3);
				designState = 3;
				handleSelection();
				designPreset = true;
				break;
			}

			clearMessages();
			queueMessage(198, 118, -1, false);
			// Without a destination, outside demo mode, the level starts with mode 5 and the
			// pickup is cleared. Otherwise it starts with mode 0.
			if (!hasSeenTour() && !demoMode) {
				setDesignState(5);
				tourTimer = 0;
				break;
			}
			setDesignState(0);
			break;
		}

		resetInput();
	}

	private static void paintScreen(int state) {
		switch (state) {
		case kStateChooseCharacter:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
			drawPanelFrame(0, SCREEN_HEIGHT_PX, 150 - 114);
			paintAll();
			drawMessages();
			break;
		case kStateLoading:
		case kStateBooting:
		case kStatePreparing:
		case kStateWarping:
		case kStateResults:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
			if (state == kStateResults) {
				drawPanelFrame(0, SCREEN_HEIGHT_PX, 150 - 114);
				markRepaint(true);
			}
			paintAll();
			break;
		case kStateJobBoard:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
			paintAll();
			drawMessages();
			break;
		case kStateBetweenJobs:
			drawPanelFrame(0, SCREEN_HEIGHT_PX, 36);
			paintAll();
			break;
		case kStateTracing:
			int gradientY = -193 + canvasY - 41;
			fillGradientRect(0, gradientY, SCREEN_WIDTH_PX, 622, 16770517, 12090972, 128);
			// The gradient is 622 px tall and can slide off either edge. Any uncovered strip above
			// or below is filled with the matching end colour so the 237 px screen is always fully
			// painted.
			if (gradientY > 0) {
				bufferGraphics.setColor(16770517);
				bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, gradientY);
			}
			if (gradientY + 622 < SCREEN_HEIGHT_PX) {
				int bottomY = gradientY + 622;
				bufferGraphics.setColor(12090972);
				bufferGraphics.fillRect(0, bottomY, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX - bottomY);
			}

			int mapImage = 625;
			// From here until bufferGraphics is set back to screenGraphics, drawing goes into map image
			// 625. Any early exit in between would leave later painting aimed at the map image.
			bufferGraphics = images[mapImage].getGraphics();
			setClipRect(0, 0, 155, 155);
			// The static map layer (background, frame, cells) is drawn into the image only on the
			// first pass, while drawCount is 0. Later frames add only incremental marks.
			if (drawCount == 0) {
				fillGradientRect(0, 0, 155, 155, 15056808, 13870474, 32);
			}

			int pictureFrame = lookupFrame(chosenItems[1], true);
			if (drawCount == 0 && pictureFrame > -1) {
				drawAnchored(pictureFrame, 0, 0, 13 + 7, 0);
			}

			if (drawCount == 0) {
				bufferGraphics.setColor(16777215);
				for (int pointIndex = 0; pointIndex < pathCells.length; pointIndex++) {
					// Map positions are packed as y*155 + x on the 155-wide map image; for
					// example, 1552 is x=2, y=10.
					int cellX = pathCells[pointIndex] % 155;
					int cellY = pathCells[pointIndex] / 155;
					int cellImage = 534;
					for (int j = 0; j < curveRanges.length; j += 2) {
						// curveRanges entries are scaled by 181/512 (about 0.354) before they are
						// compared with cell indices. For example, bound 512 covers cells up to
						// 181.
						if (pointIndex >= (curveRanges[j] * 181) >> 9
								&& pointIndex <= (curveRanges[j + 1] * 181) >> 9) {
							cellImage = 535;
							break;
						}
					}
					drawFrame(cellImage, cellX, cellY, 3, 0);
				}
			}

			bufferGraphics.setColor(0);
			if (tracingPhase < 4) {
				for (int pointIndex = trailDrawFrom; pointIndex < trailLength; pointIndex++) {
					int cellX = trailCells[pointIndex] % 155;
					int cellY = trailCells[pointIndex] / 155;
					bufferGraphics.setColor(13534559);
					bufferGraphics.fillArc(cellX - 2, cellY - 2, 5, 5, 0, 360);
					bufferGraphics.setColor(0);
					// Redraws up to five earlier trail cells behind each cell, clamped at index 0.
					for (int earlierPoint = max(0, pointIndex - 5); earlierPoint < pointIndex; earlierPoint++) {
						drawFrame(532, trailCells[earlierPoint] % 155, trailCells[earlierPoint] / 155, 3, 0);
					}
				}
			}

			if (clearCurveMarks) {
				// Repaints cells from pathIndex onward that fall inside a curve range, then clears
				// the one-shot clearCurveMarks flag.
				for (int pathPoint = pathIndex; pathPoint < pathCells.length; pathPoint++) {
					int cellX = pathCells[pathPoint] % 155;
					int cellY = pathCells[pathPoint] / 155;
					for (int j = 0; j < curveRanges.length; j += 2) {
						if (pathPoint >= (curveRanges[j] * 181) >> 9
								&& pathPoint <= (curveRanges[j + 1] * 181) >> 9) {
							drawFrame(534, cellX, cellY, 3, 0);
						}
					}
				}
				clearCurveMarks = false;
			}

			if (wipeMode == 2 || wipeMode == 1) {
				int relX = wipeTargetX - canvasX;
				int relY = wipeTargetY - canvasY;
				// The 28x28 touch window is handled only while it overlaps the 155x155 map, with a
				// 14 px margin on each side. Its width and height are clipped to the map edge.
				if (relX > -14 && relX < 169 && relY > -14 && relY < 169) {
					int windowX = relX - 14;
					int windowY = relY - 14;
					// shade maps relY from 0..155 onto 0..256, e.g. relY 77 gives (77<<8)/155 =
					// 127, about halfway between the top and bottom colours.
					int shade = (relY << 8) / 155;
					// Blends two 24-bit colours by shade (0..256) in two passes: red and blue
					// together under the ~0xff00ff mask, and green under 0xff0000, then shifts
					// right by 8. Each channel stays in its own byte, so the blends never carry
					// into each other.
					bufferGraphics.setColor((15007912 * (256 - shade) + shade * 13828234 & ~0xff00ff
							| 48896 * (256 - shade) + shade * 42240 & 0xff0000) >> 8);
					bufferGraphics.fillRect(windowX, windowY, min(28, 155 - windowX), min(28, 155 - windowY));
					bufferGraphics.setColor(0);

					for (int trailPoint = 0; trailPoint < trailLength; trailPoint++) {
						int cellPos;
						int cellYValue = (cellPos = trailCells[trailPoint]) / 155;
						int cellXValue;
						if ((cellXValue = cellPos % 155) >= windowX && cellXValue <= relX + 14
								&& cellYValue >= windowY && cellYValue <= relY + 14) {
							// Clearing trailUnwiped marks each cell under the touch window as erased.
							trailUnwiped[trailPoint] = 0;
							drawFrame(532, cellXValue, cellYValue, 3, 0);
						}
					}
				}
			}

			// mapPainted makes the final frame overlay draw only once.
			if (tracingPhase > 4 && !mapPainted) {
				drawAnchored(lookupFrame(chosenItems[1], false), 0, 0, 13 + 7, 0);
				mapPainted = true;
			}

			bufferGraphics = screenGraphics;
			setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);

			if (drawCount == 0) {
				drawCount++;
			}

			drawFrame(625, canvasX, canvasY, 13 + 7, 0);
			if (wipeMode > -1) {
				// Shift precedence makes this wipeX >> ((1<<3)+2), which is a shift of 10. It
				// undoes the <<10 fixed-point scale used for canvasFixedX and canvasFixedY.
				int wipeCursorX = wipeX >> (1 << 3) + 2;
				int wipeCursorY = wipeY >> (1 << 3) + 2;
				int cursorFrameOffset = 0;
				if (wipeMode == 2)
					cursorFrameOffset = 1;
				drawFrame(557 - cursorFrameOffset, wipeCursorX, wipeCursorY, 3, 0);
			}

			if (!mistakePending && tracingPhase == 2) {
				int markerX = penCell % 155;
				int markerY = penCell / 155;
				drawFrame(546, canvasX + markerX, canvasY + markerY, 3, 0);
				int aimDx = aimX;
				int aimDy = aimY;
				// Heading of the cursor step; 65536 is a full turn
				int angle;
				if (aimDy == 0 && aimDx == 0)
					angle = 0;
				else if (aimDy == 0) {
					if (aimDx < 0)
						angle = 16384;
					else
						angle = 49152;
				}
				else if (aimDx == 0) {
					if (aimDy < 0)
						angle = 32768;
					else
						angle = 0;
				}
				else if (aimDy > 0) {
					if (aimDx > 0) {
						if (absValue(aimDx) > absValue(aimDy))
							angle = 49152 + (16384 * absValue(aimDy) / absValue(aimDx) >> 1);
						else
							angle = 65536 - (16384 * absValue(aimDx) / absValue(aimDy) >> 1);
					}
					else {
						if (absValue(aimDx) > absValue(aimDy))
							angle = 16384 - (16384 * absValue(aimDy) / absValue(aimDx) >> 1);
						else
							angle = 16384 * absValue(aimDx) / absValue(aimDy) >> 1;
					}
				}
				else {
					if (aimDx > 0) {
						if (absValue(aimDx) > absValue(aimDy))
							angle = 49152 - (16384 * absValue(aimDy) / absValue(aimDx) >> 1);
						else
							angle = 32768 + (16384 * absValue(aimDx) / absValue(aimDy) >> 1);
					}
					else {
						if (absValue(aimDx) > absValue(aimDy))
							angle = 16384 + (16384 * absValue(aimDy) / absValue(aimDx) >> 1);
						else
							angle = 32768 - (16384 * absValue(aimDx) / absValue(aimDy) >> 1);
					}
				}

				drawArrow(canvasX + markerX, canvasY + markerY, angle);
			}

			{
				bufferGraphics.setColor(0);
				bufferGraphics.fillRect(0, 0, 240, 33);
				tileFill(545, 0, 33, 240, 13);
				// When the animation is done or paused, the gauge is shown full at 600 of 600.
				drawBar(0, 6, !mistakePending && !runFailed ? gauge : 600, 600);
				int mistakesShown = mistakes;
				// While paused and not reversing, the counter shows 0 unless a redraw is pending.
				if (runFailed && !runTimedOut && !blinkOn)
					mistakesShown = 0;
				drawCounter(81, 6, mistakesShown);
				drawBar(176, 6, bonusShown, 100);
				drawHud();
			}
			break;
		case kStateDesign:
			bufferGraphics.setColor(0);
			bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
			paintAll();
			markRepaint(true);
			drawMessages();
			break;
		}

		if (state == kStateTracing || state == kStateBrowsing) {
			paintAll();
			drawMessages();
		}
	}

	private static void updateScreen(int state) {
		switch (state) {
		case kStateBrowsing:
		case kStateTracing:
			canvasX = 42;
			canvasY = 41;
			// Canvas origin in 10-bit fixed point, e.g. 42<<10 = 43008.
			canvasFixedX = canvasX << 10;
			canvasFixedY = canvasY << 10;
			if (wipeMode == 0 || wipeMode == 3) {
				parkWipeCursor(true);
			}
			break;
		case kStateDesign:
			// Both of these clamps fold to constants: designBoxMargin 28, designBoxHeight 188, designBoxTop
			// (267-188)>>1 = 39.
			designBoxMargin = min(28, max(8, 77));
			designBoxHeight = min(207, 160 + designBoxMargin);
			designBoxTop = 267 - designBoxHeight >> 1;
			break;
		}
		refreshScreen(state);
	}

	private static void refreshScreen(int state) {
		initScene();
		switch (state) {
		case kStateChooseCharacter:
			initScene();
			int slotCenterX = 120;
			slotStrip = createNode(12288, 0, slotCenterX - 120, 32, 240, 172, false);
			for (int column = 0; column < 3; column++) {
				createNode(column + 12544, slotStrip, slotCenterX - 75, 0, 150, 172, true);
				slotCenterX += 175;
			}

			int arrowX = 45;
			for (int arrow = 0; arrow < 2; arrow++) {
				int arrowNode;
				clearFlags(arrowNode = createNamedNode(arrow + 10241, 0, "", arrowX - 11, 98, 22, 40), 128);
				arrowX += 150;
				setZOrder(arrowNode, 2);
			}

			addEventMask(slotStrip, 896);
			addEventMask(slotStrip, 1);
			snapChildrenToCenter(slotStrip);
			setAttribute(slotStrip, 16, 64);
			setAttribute(slotStrip, 12, 1536);
			queueEvent(slotConfirmButton = createNamedNode(12800, 0, strings[55], 0, 237, 240, 0), 196616, 1);
			setZOrder(slotConfirmButton, 1);
			queueMessage(55, 118, -1, false);
			queueMessage(56, 118, -1, false);
			break;
		case kStateJobBoard:
			fading = false;
			exitReached = true;
			dragStartX = pointerX;
			dragStartY = pointerY;
			selectedJob = 0;
			introPanel = 0;
			cardList = 0;
			boardPhase = 0;
			overlayCount = 0;
			firstCardPicked = true;
			initScene();

			int leftX = 0;
			// The condition is always false because max(240,651) is 651, so leftX and bandY both
			// stay 0.
			if (SCREEN_WIDTH_PX > max(SCREEN_WIDTH_PX, 651))
				leftX = SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651) >> 1;
			int rootNode = screenRoot = createNode(1, 0, leftX, 0, max(SCREEN_WIDTH_PX, 651), 320, true);
			int bandY = 0;
			if (SCREEN_WIDTH_PX <= max(SCREEN_WIDTH_PX, 651) && SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651) > 0)
				bandY = SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651);
			setPositionLimits(rootNode, bandY, 0, max(SCREEN_WIDTH_PX, 651), 320);

			int panelX = 0;
			int panelW = 240;
			// exitReached was set true just above, so the panel is never widened here and
			// buildCardList always runs.
			if (!exitReached) {
				panelX -= 120 * 2;
				panelW += 120 * 2;
			}
			introPanel = createNode(0x1000, screenRoot, panelX, 0, panelW, 320, false);
			boardPhase++;
			createNode(0x1200, screenRoot, 0, 109 * 2, 240, 102, true);
			if (exitReached) {
				buildCardList();
			}
			leftSoftKeyNode = -1;
			rightSoftKeyNode = -1;
			setMenuVisible(true);
			clearMessages();
			lastChoice = -1;
			break;
		case kStateBrowsing:
			setFrameDelay(30);
			break;
		case kStateTracing:
			setFrameDelay(30);
			break;
		case kStateDesign:
			if (!designPreset) {
				loadDesignItems();
				candidateBuf[0] = 1;
				// Column 2 uses categoryItemCounts as is; the other columns get one extra slot.
				designPageCount = categoryItemCounts[activeCategory - 1] + ((activeCategory == 2) ? 0 : 1);
				int chosenRow = countBitsBelow(categoryItems[activeCategory - 1], chosenItems[activeCategory - 1]);
				initScene();

				int stripNode;
				queueEvent(stripNode = createNode(0x2000, 0, 0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX, false), 0x30008, 1);

				// Only on the first pass after results open (firstDesignBuild is still true) is the row
				// taken from the slot's last picked item. The flag is cleared so later refreshes
				// use chosenItems.
				if (hasSeenTour() && activeCategory == 2 && firstDesignBuild && !demoMode) {
					chosenRow = countBitsBelow(categoryItems[activeCategory - 1], lastPickedItems[activeSlot]);
					firstDesignBuild = false;
				}

				// Slots are 169 px apart and scrolled so the chosen row sits at x 84. For example,
				// chosenRow 1 gives a first slot at 84-169+35 = -50.
				int slotX = 84 - chosenRow * 169 + 35;
				int baseFrame = 0x2000 + activeCategory * 256;
				for (int slot = 0; slot < designPageCount; slot++) {
					int slotButton;
					setZOrder(
							slotButton = createNamedNode(
									slot + 9472,
									createNode(baseFrame + slot, stripNode, slotX - 84, 0, 169, 237, true),
									"",
									62,
									designBoxTop + designBoxHeight - 2 - 45,
									45,
									45),
							2);
					clearFlags(slotButton, 128);
					slotX += 169;
				}

				addEventMask(stripNode, 896);
				snapChildrenToCenter(stripNode);
				setAttribute(stripNode, 16, 64);
				setAttribute(stripNode, 12, 1536);
				designStrip = stripNode;

				int arrowSpacing;
				int designArrowX = 120 - (arrowSpacing = min(115, 67));

				for (int side = 0; side < 2; side++) {
					int arrowButton;
					queueEvent(
							arrowButton = createNamedNode(
									side + 10241,
									0,
									"",
									designArrowX - 11,
									98,
									22,
									40),
							side == 0 ? 0x20004 : 0x20006, 1);
					clearFlags(arrowButton, 128);
					designArrowX += arrowSpacing * 2;
					setZOrder(arrowButton, 2);
				}

				if (activeCategory == 2) {
					pickedItem = nthSetBit(categoryItems[activeCategory - 1], chosenRow);
				}
			}

			setFrameDelay(6);
			break;
		}

		toggleMenuIcons(true);
	}

	private static void handleKeyEvent(int state, int action) {
		if (action == 0) {
			if (state == kStateDesign) {
				if (inputMode == 2) {
					handleSelection();
				}
				return;
			}
			dispatchScreen(state);
		}
		else if (action == 1) {
			// sessionLoaded && (gameMode || !sessionLoaded) reduces to sessionLoaded && gameMode. Any other
			// combination only resets the timer.
			if (sessionLoaded && (gameMode || !sessionLoaded)) {
				// Keys between 4001 and 4399 restart the game. Other keys go back, except
				// kStateDesign, which has its own handling.
				if (state <= 4000 || state >= kStateDesign) {
					if (state == kStateDesign) {
						// With slots locked, a back press returns to column 2 of the results and
						// restarts the level instead of leaving the screen.
						if (designState != 0) {
							activeCategory = 2;
							refreshScreen(peekState());
							setDesignState(0);
							return;
						}

						if (demoMode) {
							enqueueNotice(12, 232, 1, 2);
							return;
						}
						mainMenuTime = 0;
						popState();
					}
					else if (demoMode) {
						// the tutorial refuses Back, as the board's leave in handleInput does; Skip tutorial leaves it
						enqueueNotice(12, 232, 1, 2);
					}
					else {
						goBack();
					}
				}
				else {
					pauseGame();
				}
			}
			else {
				if (state == kStateChooseCharacter) {
					setMenuSelection(-1);
				}
				resetTimer();
			}
		}
	}

	private static void dispatchScreen(int state) {
		switch (state) {
		case kStateChooseCharacter:
			confirmSlot();
			break;
		case kStateLoading:
		case kStateBooting:
			pushState(kStateJobBoard);
			break;
		case kStateJobBoard:
			// The board's OK (not closeResults, which is the results' OK of 2300)
			// opens the current card's details, as the left soft key of menu 8 does out of game mode (handleInput key 7)
			if (boardPhase == 3 || boardPhase == 4) {
				drainNotices(1);
				closeNotice();
				boardPhase = 4;
				toggleCardDetails(true);
			}
			break;
		case kStatePreparing:
			pushState(kStateWarping);
			break;
		case kStateResults:
			closeResults();
			break;
		case kStateBetweenJobs:
			nextSequenceStep();
			break;
		}
	}

	/**
	 * Returns value/total in 10-bit fixed point, clamped to 0..1024; for example 5 of 20 gives
	 * 256. A negative value or a total of 0 or less gives 0, which avoids dividing by zero.
	 */
	private static int computeRatio(int unused, int total, int value) {
		if (value >= 0 && total > 0) {
			return (clamp(value, 0, total) << 10) / total;
		}
		return 0;
	}

	private static String formatMoney(int amount) {
		return replaceFormat(strings[40], new StringBuffer().append(amount).toString(), 1);
	}

	private static String formatSigned(int value) {
		// When currentJob is 15 or more, the fixed string is returned instead of a number.
		if (currentJob >= 15) {
			return strings[93];
		}
		if (value < 0) {
			return new StringBuffer().append(value).toString();
		}
		// Non-negative values get an explicit "+", so 0 shows as "+0".
		return new StringBuffer("+").append(value).toString();
	}

   /**
    * Re-rolls a slot's tile set according to its level. Level 0 starts from an empty set and adds
    * 3 tiles, level 1 adds 1, and any higher level removes one random tile and adds one.
    */
   private static void rerollJobTypes(int slot) {
      int level = slotLevels[slot];
      progressBySlot[slot] = 0;
      if (level == 0) {
         moneyBySlot[slot] = 100;
      }

      int removeCount = 0;
      int jobTypeBits = ownedJobTypes[slot];
      int addCount;
      if (level == 0) {
         jobTypeBits = 0;
         addCount = 3;
      } else if (level == 1) {
         addCount = 1;
      } else {
         addCount = 1;
         removeCount = 1;
      }

      for (int round = 0; round < removeCount; round++) {
         int start = randomBelow(32);
         int bit = -1;

         for (int step = 0; step < 32; step++) {
            // This reads as (start + step) & 0x1f, because + binds tighter than &. The scan wraps
            // around all 32 bits from a random start.
            int candidate = start + step & 0x1f;
            if ((jobTypeBits & 1 << candidate) != 0) {
               bit = candidate;
               break;
            }
         }

         jobTypeBits &= ~(1 << bit);
      }

      // every third bit, offset by the slot
      int mask = 4681 << slot;

      // A bit is added only if it lies in the slot's mask and was never granted before in
      // grantedJobsBySlot[slot]. Because grantedJobsBySlot keeps its bits across resets, each tile is handed out
      // at most once per slot. When no such bit is free, the round adds nothing.
      for (int round = 0; round < addCount; round++) {
         int start = randomBelow(18);

         for (int step = 0; step < 18; step++) {
            int bit = (start + step) % 18;
            if ((mask & 1 << bit) != 0 && (grantedJobsBySlot[slot] & 1 << bit) == 0) {
               grantedJobsBySlot[slot] |= 1 << bit;
               jobTypeBits |= 1 << bit;
               break;
            }
         }
      }

      ownedJobTypes[slot] = jobTypeBits;
      clearCards(slot);
      dealCards(slot, cardCounts[slot], -1);
      // Only a fresh level-0 slot loses its three compact state words. Higher levels keep them.
      if (level == 0) {
         for (int n = 0; n < 3; n++) {
            ownedDesigns[slot * 3 + n] = 0;
         }
      }
   }

   /**
    * The state is cleared before saveState, so the saved record holds the cleared values.
    */
   private static void resetGame() {
      stopMusic();
      resetSelection();
      saveState();
      optionRecord[5] = 0;
      optionRecord[6] = 0;
      optionRecord[7] = 0;
      optionRecord[19] = 0;
      progressAtStart = 0;

      for (int n = 0; n < 11; n++) {
         optionRecord[n + 8] = 0;
      }

      saveOptions();
      int tier = 0;
      if (levelTier >= 0) {
         tier = levelTier;
      }

      switchMusic(28 + tier);
   }

   private static void setViewport(int job, int inProgress) {
      currentJob = job;
      tracingInProgress = inProgress;
   }

   /**
    * A negative slot clears the selection. quiet skips saving and page loading but still refreshes
    * the stage and progressAtStart.
    */
   private static void selectSlot(int slot, boolean quiet) {
      activeSlot = slot;
      if (slot < 0) {
         resetSelection();
      } else {
         prepareSlot(slot);
         updateStage();
         if (!quiet) {
            saveState();
            if (optionRecord[5] == 0) {
               optionRecord[5] = 1;
               saveOptions();
            }

            int column = 0;
            if (levelTier >= 0) {
               column = levelTier;
            }

            switchMusic(28 + column);
         }

         progressAtStart = progressBySlot[activeSlot] >> 10;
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
            dataOut.writeInt(maxedSlots);
            dataOut.writeInt(currentJob);
            dataOut.writeInt(tracingInProgress);
            dataOut.writeInt(jobPay);
            dataOut.writeInt(bonusB);
            dataOut.writeInt(progressGain);
            dataOut.writeInt(levelTier);
            dataOut.writeInt(hintsShown);
            dataOut.writeInt(progressAtStart);

            int n;
            for (n = 0; n < criterionRewards.length; n++) {
               dataOut.writeInt(criterionRewards[n]);
            }

            for (n = 0; n < ownedDesigns.length; n++) {
               dataOut.writeInt(ownedDesigns[n]);
            }

            for (n = 0; n < 3; n++) {
               dataOut.writeInt(progressBySlot[n]);
               dataOut.writeInt(moneyBySlot[n]);
               dataOut.writeInt(slotLevels[n]);
               dataOut.writeInt(ownedJobTypes[n]);
               dataOut.writeInt(lastPickedItems[n]);
               dataOut.writeInt(tourLevels[n]);
               dataOut.writeInt(dealCountBySlot[n]);
               dataOut.writeInt(grantedJobsBySlot[n]);
            }

            for (n = 0; n < jobStats.length; n++) {
               dataOut.writeInt(jobStats[n]);
            }

            for (n = 0; n < criterionStars.length; n++) {
               dataOut.writeInt(criterionStars[n]);
            }

            for (n = 0; n < offeredJobs.length; n++) {
               dataOut.writeInt(offeredJobs[n]);
            }

            for (n = 0; n < cardCounts.length; n++) {
               dataOut.writeInt(cardCounts[n]);
            }

            for (n = 0; n < chosenItems.length; n++) {
               dataOut.writeInt(chosenItems[n]);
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
   private static boolean ownsItem(int bit, int index) {
      if (bit < 0) {
         return true;
      } else if (demoMode) {
         return (tutorialUnlocks[index] & 1 << bit) != 0;
      } else {
         int slotIndex = activeSlot * 3 + index;
         return (ownedDesigns[slotIndex] & 1 << bit) != 0;
      }
   }

   /**
    * The stage column is the level capped at 2, or 0 with no slot selected. shiftColumn runs
    * before levelTier changes, so it can still see the old column.
    */
   private static void updateStage() {
      int column = 0;
      if (activeSlot >= 0) {
         column = slotLevels[activeSlot] <= 2 ? slotLevels[activeSlot] : 2;
      }

      if (column != levelTier) {
         shiftColumn(column);
         levelTier = column;
      }
   }

   private static int getProgressNeeded(int slot) {
      // The active slot uses the current stage column instead of its stored level. Levels 0 and 1
      // give 15 and anything higher gives 25.
      int level = activeSlot == slot ? levelTier : slotLevels[slot];
      if (level == 0) {
         return 15;
      } else {
         return level == 1 ? 15 : 25;
      }
   }

   private static void disableSlotPick() {
      setEnabled(slotStrip, false);
      setEnabled(slotConfirmButton, false);
   }

   /**
    * Mode 1 ends the selection, mode 2 asks about a maxed slot and stores the target column, and
    * any other mode just finishes.
    */
   private static void setSlotPickMode(int mode) {
      slotPickMode = mode;
      if (mode == 1) {
         disableSlotPick();
         drainNotices(1);
         closeNotice();
         enqueueNotice(0, 48, 1, -1);
      } else if (mode == 2) {
         disableSlotPick();
         enqueueNotice(0, 49, 1, 2);
         noticeRing[noticeHead].argument = focusedSlot;
      } else {
         closeNotice();
      }
   }

   /**
    * In mode 0, a column below unlockedSlots opens that slot, or asks first if it is maxed. Any other
    * column goes to mode 1.
    */
   private static void confirmSlot() {
      if (slotPickMode == 0) {
         if (focusedSlot < unlockedSlots) {
            if (isMaxed(focusedSlot)) {
               setSlotPickMode(2);
            } else {
               selectSlot(focusedSlot, false);
               popState();
               goBack();
               openMenu(8);
            }
         } else {
            setSlotPickMode(1);
         }
      } else if (slotPickMode == 2) {
         resetSlot(focusedSlot);
         selectSlot(focusedSlot, false);
         goBack();
         openMenu(8);
      } else {
         setSlotPickMode(3);
      }
   }

   private static void paintSlot(int id, int x, int y, int width, int height) {
      // Ids 12544 to 12546 map to slots 0 to 2. Drawing is skipped when the slot lies wholly
      // outside the 240-pixel-wide screen.
      if (id >= 12544 && id < 12547) {
         if (x < SCREEN_WIDTH_PX && x > -width) {
            int slot = id - 12544;
            int backHeight = height * 2 / 3;
            drawSlotBack(x, y, width, backHeight);
            if (slot < unlockedSlots) {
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
         int target = findWidgetInDirection(getSnapTarget(slotStrip), direction << 8, 0, false);
         if (hasChild(slotStrip, target)) {
            drawFrame(47, x + (width >> 1) + offset, y + (height >> 1), 3, flip);
         }
      }
   }

   private static void clearCards(int slot) {
      for (int n = 0; n < 3; n++) {
         offeredJobs[slot * 3 + n] = -1;
      }
   }

   private static int getCard(int index) {
      if (demoMode) {
         if (tutorialLesson == 1 && index == 0) {
            return 12;
         } else if (tutorialLesson == 2 && index == 0) {
            return 3;
         } else {
            return -1;
         }
      } else {
         return offeredJobs[activeSlot * 3 + index];
      }
   }

   /**
    * Fills empty action positions of a slot, at most count of them, and never picks excluded.
    * jobStats holds 6 ints per (slot, tile) pair: 1 pattern, 2 random choice, 3 owner, 4 last turn
    * used, 5 use count. For slot 1, tile 4 the base is (18 + 4) * 6 = 132, so the use count sits
    * at 137.
    */
   private static void dealCards(int slot, int count, int excluded) {
      int index = slot * 3;
      // The whole part of the progress (progressBySlot >> 10) reaching the row height replaces all
      // actions with the single level-up action 15 + level. applyResult treats any action of 15 or
      // more as level-up.
      if (progressBySlot[slot] >> 10 >= getProgressNeeded(slot)) {
         clearCards(slot);
         offeredJobs[index] = 15 + slotLevels[slot];
      } else {
         // count is decremented for every position visited, filled or not. Only the first count
         // positions can be refilled.
         for (int pos = 0; pos < 3 && count-- > 0; pos++) {
            if (offeredJobs[index] == -1) {
               int found = 0;
               int lowest = Integer.MAX_VALUE;

               // prefer tiles that were used least and not too recently
               for (int gap = bitCount(ownedJobTypes[slot]) - 1; gap > 0; gap--) {
                  for (int tile = 0; tile < 18; tile++) {
                     if ((ownedJobTypes[slot] & 1 << tile) != 0 && tile != excluded) {
                        int taken = 0;

                        for (int k = 0; k < 3; k++) {
                           // A tile already shown in any of the three positions is skipped, so no
                           // tile appears twice at once.
                           taken |= offeredJobs[slot * 3 + k] == tile ? 1 : 0;
                        }

                        if (taken == 0) {
                           int lastTurn = jobStats[(slot * 18 + tile) * 6 + 4];
                           int uses = jobStats[(slot * 18 + tile) * 6 + 5];
                           // A tile qualifies if it was never used, or if at least gap turns have
                           // passed since its last use.
                           if (uses == 0 || dealCountBySlot[slot] - lastTurn >= gap) {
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

               int chosen = found == 0 ? -1 : candidateBuf[randomBelow(found)];
               if (chosen < 0) {
                  // no tile qualifies: the position stays empty (-1)
                  index++;
                  continue;
               }
               int turn = ++dealCountBySlot[slot];
               int uses = jobStats[(slot * 18 + chosen) * 6 + 5] + 1;
               offeredJobs[index] = chosen;
               int owner;
               if (slot == 0) {
                  owner = 1;
               } else if (slot == 1) {
                  owner = 2;
               } else {
                  owner = 0;
               }

               jobStats[(slot * 18 + chosen) * 6 + 3] = owner;
               int pattern = jobTargets[chosen];
               int shift = 0;

               // the first two-bit field set to 3 is replaced by a random choice
               while (shift < 8) {
                  if ((pattern >> shift & 3) != 3) {
                     shift += 2;
                     continue;
                  }

                  int choice = randomBelow(2);
                  pattern = choice << shift | pattern & ~(3 << shift);
                  int row = 0;
                  if (slot > 0) {
                     row = slot;
                  }

                  jobStats[(row * 18 + chosen) * 6 + 2] = choice;
                  break;
               }

               int row = 0;
               if (slot > 0) {
                  row = slot;
               }

               jobStats[(row * 18 + chosen) * 6 + 1] = pattern;
               jobStats[(slot * 18 + chosen) * 6 + 4] = turn;
               jobStats[(slot * 18 + chosen) * 6 + 5] = uses;
            }

            index++;
         }
      }
   }

   /**
    * A failure lowers cardCounts[slot] but never below 1. A failed level-up also halves the progress.
    */
   private static void applyResult(int slot, int action, boolean success) {
      if (!success) {
         if (cardCounts[slot] > 1) {
            cardCounts[slot]--;
         }

         if (action >= 15) {
            progressBySlot[slot] >>= 1;
         }

         removeCard(slot, action, false);
      } else if (action >= 15) {
         int level = slotLevels[slot] + 1;
         slotLevels[slot] = level;
         // Reaching level 3 marks the slot as maxed in the maxedSlots bit mask. isMaxed tests the
         // same value.
         if (level == 3) {
            maxedSlots |= 1 << slot;
         }

         if (!isMaxed(slot)) {
            rerollJobTypes(slot);
         }
      } else {
         // A success raises cardCounts only from 1 to 2, undoing the failure floor.
         if (cardCounts[slot] == 1) {
            cardCounts[slot]++;
         }

         removeCard(slot, action, false);
      }
   }

   /**
    * Removes the action by shifting the later positions left and putting -1 in the last one. The
    * refill then excludes the removed action so it is not drawn again at once.
    */
   private static void removeCard(int slot, int action, boolean unused) {
      int base = slot * 3;

      for (int pos = 0; pos < 3; pos++) {
         if (offeredJobs[base + pos] == action) {
            for (int shift = pos; shift < 3; shift++) {
               if (shift == 2) {
                  offeredJobs[base + shift] = -1;
               } else {
                  offeredJobs[base + shift] = offeredJobs[base + shift + 1];
               }
            }
         }
      }

      dealCards(slot, cardCounts[slot], action);
   }

   private static boolean isMaxed(int slot) {
      return slotLevels[slot] == 3;
   }

   private static boolean hasSeenTour() {
      return tourLevels[activeSlot] >= 0;
   }

   /**
    * starThresholds holds three thresholds per index, checked in order, and the first one met gives level 3
    * - n. With thresholds {50, 30, 10} and value 35 the second one matches, so the level is 2.
    * Indices past the table clamp the value itself to 0..3.
    */
   private static int rateCriterion(int index, int value) {
      int level;
      if (index * 3 < starThresholds.length) {
         level = 0;

         for (int n = 0; n < 3; n++) {
            if (value >= starThresholds[index * 3 + n]) {
               level = 3 - n;
               break;
            }
         }
      } else {
         level = clamp(value, 0, 3);
      }

      criterionStars[index] = level;
      return level;
   }

   private static void toggleMenuIcons(boolean show) {
      int softKeyNode;
      if (show) {
         if (getRightSoftkey() != -1) {
            softKeyNode = addRightSoftKey(strings[getRightSoftkey()], softKeyIcon(getRightSoftkey()));
            setZOrder(softKeyNode, Integer.MAX_VALUE);
            clearFlags(softKeyNode, 128);
            queueEvent(softKeyNode, 196621, 1);
            rightSoftKeyNode = softKeyNode;
         }

         if (getLeftSoftkey() == -1) {
            leftSoftKeyNode = -1;
            return;
         }

         softKeyNode = addLeftSoftKey(strings[getLeftSoftkey()], softKeyIcon(getLeftSoftkey()));
         setZOrder(softKeyNode, Integer.MAX_VALUE);
         clearFlags(softKeyNode, 128);
         queueEvent(softKeyNode, 196616, 1);
         leftSoftKeyNode = softKeyNode;
      } else {
         if (hasNode(rightSoftKeyNode)) {
            resetSpriteState(rightSoftKeyNode);
         }

         if (hasNode(leftSoftKeyNode)) {
            resetSpriteState(leftSoftKeyNode);
         }

         leftSoftKeyNode = -1;
         rightSoftKeyNode = -1;
      }
   }

   /**
    * Showing works only from overlay state 4 and moves it to 5; hiding works only from 5 and moves
    * it to 3. Each card is 240 wide, and the strip is shifted left by page * 240 so the selected
    * action's card starts on screen.
    */
   private static void toggleCardDetails(boolean show) {
      if (show && boardPhase == 4) {
         resetTimer();
         boardPhase = 5;
         setEnabled(screenRoot, false);
         int selected = selectedJob;
         int page = 0;

         for (int n = 0; n < 3; n++) {
            if (getCard(n) == selected) {
               page = n;
               break;
            }
         }

         overlayId = createNode(4864, 0, -page * 240 + 5, 0, 240 + page * 2 * 240, 237, true);
         setZOrder(overlayId, 100);
         queueEvent(overlayId, 196616, 1);
         int offset = 0;
         int action;

         // Cards stop at the first empty action, so they are always contiguous from position 0.
         for (int n = 0; n < 3 && (action = getCard(n)) >= 0; n++) {
            int card = createNode(action + 5120, overlayId, offset + 115 - 115, 0, 230, 237, true);
            int leftId = n + 5376;
            int rightId = n + 5632;
            int left = createNamedNode(leftId, card, "", 23, 192, 45, 45);
            clearFlags(left, 128);
            int right = createNamedNode(rightId, card, "", 163, 192, 45, 45);
            queueEvent(right, 196621, 1);
            clearFlags(right, 128);
            offset += 240;
         }

         drawDescription(selectedJob);
         // The demo intro returns early and skips toggleMenuIcons. The intro path handles the menu
         // icons itself.
         if (demoMode && tutorialLesson == 1 && (lessonEventsDone & 1) == 0) {
            lessonEventsDone |= 1;
            startIntro();
            // scene 40 is the tutorial's tracing (setScene), not an intro state of startSequence.
            setScene(40);
            return;
         }
      } else if (!show && boardPhase == 5) {
         boardPhase = 3;
         lastChoice = -1;
         resetSpriteState(overlayId);
         setEnabled(screenRoot, true);
         drawDescription(selectedJob);
      } else if (!show) {
         // Already hidden (the card's close button can answer a second time): the labels are up.
         return;
      }

      toggleMenuIcons(!show);
   }

   private static void buildCardList() {
      // overlayCount is only added to here, so it counts across calls unless it is reset
      // elsewhere.
      for (int n = 0; n < 3 && getCard(n) >= 0; n++) {
         overlayCount++;
      }

      cardList = createNode(4096, introPanel, 0, 31, 240, 175, false);
      queueEvent(cardList, 196616, 1);
      int x = 120;
      int count = 0;

      for (int n = 0; n < 3; n++) {
         int action = getCard(n);
         if (n == 0) {
            // selectedJob takes the first action even when it is -1, meaning no actions.
            selectedJob = action;
         }

         if (action < 0) {
            break;
         }

         count++;
         int page = createNode(n + 4352, cardList, x - 85, 0, 171, 175, true);
         setZOrder(page, 1);
         x += 240;
      }

      addEventMask(cardList, 1);
      cardsPageable = false;
      // Paging attributes and the two arrows exist only with more than one page. The arrows sit at
      // x = 2 and x = 216.
      if (count > 1) {
         cardsPageable = true;
         addEventMask(cardList, 896);
         snapChildrenToCenter(cardList);
         setAttribute(cardList, 16, 64);
         setAttribute(cardList, 12, 1536);
         int arrowX = 13;

         for (int n = 0; n < 2; n++) {
            int arrow = createNamedNode(n + 10241, 0, "", arrowX - 11, 98, 22, 40);
            queueEvent(arrow, n == 0 ? 131076 : 131078, 1);
            clearFlags(arrow, 128);
            arrowX += 214;
            setZOrder(arrow, 2);
         }
      }

      if (!demoMode) {
         drawDescription(selectedJob);
      }
   }

    private static void updateBoard(int elapsed) {
        // While the tutorial is scripting the opening steps, for stage 1 up to step 22 and stage 2
        // up to step 82, the intro neither advances nor updates its widgets.
        if (demoMode && (tutorialLesson == 1 && tutorialScene <= 22 || tutorialLesson == 2 && tutorialScene <= 82)) {
            return;
        }
        if (boardPhase == 1) {
            if (isWidgetIdle(screenRoot)) {
                int x = getInterpolatedX(screenRoot);
                int limit = 0;
                // The title counts as arrived once its x is within 2 pixels of the leftover width,
                // 240 minus the computed offset, clamped at 0.
                if (SCREEN_WIDTH_PX <= max(SCREEN_WIDTH_PX, 651)) {
                    limit = 0;
                    if (SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651) > 0) {
                        limit = SCREEN_WIDTH_PX - max(SCREEN_WIDTH_PX, 651);
                    }
                }
                if (x <= limit + 2) {
                    if (!exitReached) {
                        resetWidgets();
                        // The intro panel starts one screen width off to the left and is sent 240
                        // pixels right, so it slides in to x 0.
                        setPositionLimits(introPanel, -240, 0, 240, 320);
                        setTarget(introPanel, getInterpolatedX(introPanel) + 240, getInterpolatedY(introPanel));
                    }
                    boardPhase++;
                }
            }
        } else if (boardPhase == 2) {
            if (exitReached) {
                int reached = 0;
                // Score is stored scaled by 1024. Reaching the required score for the world
                // switches to the next sound id, 197 instead of 196. Tutorials always use 196.
                if (!demoMode && progressBySlot[activeSlot] >> 10 >= getProgressNeeded(activeSlot)) {
                    reached = 1;
                }
                queueMessage(reached + 196, 118, -1, false);
                boardPhase++;
            } else {
                int panelX;
                if ((panelX = getInterpolatedX(introPanel)) >= -2) {
                    int reached = 0;
                    if (!demoMode && progressBySlot[activeSlot] >> 10 >= getProgressNeeded(activeSlot)) {
                        reached = 1;
                    }
                    queueMessage(reached + 196, 118, -1, false);
                    playEffect(8, 1);
                    boardPhase++;
                }
            }
        } else if (boardPhase != 3) {
            if (boardPhase == 6) {
                if (exitReached) {
                    boardPhase++;
                } else {
                    if (getInterpolatedX(cardList) <= 2) {
                        setTarget(introPanel, 0, 0);
                        boardPhase++;
                        playEffect(8, 1);
                    }
                }
            } else if (boardPhase == 7) {
                if (exitReached) {
                    boardPhase++;
                } else {
                    int panelX;
                    if ((panelX = getInterpolatedX(introPanel)) <= 2) {
                        clearHovered(introPanel);
                        setTarget(screenRoot, 0, 0);
                        boardPhase++;
                    }
                }
            } else if (boardPhase == 8) {
                int titleX = getInterpolatedX(screenRoot);
                int titleY = getInterpolatedY(screenRoot);
                if (titleX > -2 && titleY < 2) {
                    boardPhase++;
                }
            } else if (boardPhase == 9) {
                // the board has slid out after Back: leave screen 8 (goBack, not the 2100 confirm)
                goBack();
            }
        }
        updateMessages(elapsed);
    }

    private static void startJob() {
        pendingStart = -1;
        setViewport(selectedJob, 0);
        fillArray(criterionStars, -1);
        jobPay = 0;
        bonusB = 0;
        for (int i = 0; i < criterionRewards.length; i++) {
            criterionRewards[i] = 0;
        }
        progressGain = 0;
        // The state passes through 0 before settling on 1. Only 1 is observable after return.
        progressGain = 1;
        if (!sessionLoaded) {
            loadingShown = true;
        }
        pushState(kStateDesign);
    }

    private static void drawDescription(int item) {
        if (boardPhase != 5) {
            int top = 0;
            // Items 15 and above have their text box start 75 pixels lower, with the height
            // reduced to match.
            if (selectedJob >= 15) {
                top = 75;
            }
            int height = 175 - top;
            int y = top + 31;
            int variant;
            if (selectedJob < 15) {
                int[] data = jobStats;
                int slot = 0;
                if (activeSlot > 0) {
                    slot = activeSlot;
                }
                // Level data holds 6 ints per item and 18 items per world. A negative world index
                // is treated as world 0.
                variant = data[(slot * 18 + selectedJob) * 6 + 2];
            } else {
                variant = -1;
            }
            String text = "";
            if (selectedJob < 15) {
                text = new StringBuffer().append(text).append(strings[94 + selectedJob]).append('\n').append('\n').toString();
            }
            layoutTextBox(5, new StringBuffer().append(text).append(strings[getDescriptionTextId(variant)]).toString(), 5, y + 5 + 10, 161, height - 30, 0, 0, 15,
                    true);
            setTextScrollMode(-1, true);
            return;
        }
        String text = replaceFormat(replaceFormat(strings[91], strings[item + 94], 1), strings[item + 112], 2);
        StringBuffer buffer = new StringBuffer();
        buffer.append(text);
        // Up to five hints are shown, one for every 20 points in the first level-data field of
        // this world and item. For example 65 gives 3. The tutorial always allows exactly one.
        int maxHints = demoMode ? 0 : clamp(jobStats[(activeSlot * 18 + item) * 6] / 20, 0, 5);
        if (demoMode) {
            maxHints = 1;
        }
        int shown = 0;
        // each item stores four 2-bit hint values; 3 means no hint
        for (int bit = 0; bit < 8; bit += 2) {
            byte flags = jobTargets[item];
            int shift = ((item << 1) + bit) % 8;
            if (demoMode) {
                flags = 0;
                shift = 0;
            }
            int value;
            if ((value = flags >> shift & 3) < 3) {
                // Only the first maxHints usable hints are written out. If none may be shown, a
                // single fallback line from text 142 is added in place of the first hint.
                if (shown < maxHints) {
                    buffer.append(replaceFormat(strings[92], strings[130 + (shift >> 1) * 3 + value], 1));
                } else if (shown == 0) {
                    buffer.append(replaceFormat(strings[92], strings[142], 1));
                }
                shown++;
            }
        }
        String description = buffer.toString();
        // Layout runs at most twice and stops early once the last line is already reached, so a
        // second pass is only made when the first leaves text below the box.
        for (int pass = 0; pass < 2; pass++) {
            layoutTextBox(5, description, 5, 32, 220, 150, 0, 0, 11, true);
            if (scrollLine >= scrollLineCount - 1) {
                break;
            }
        }
        setTextScrollMode(-1, true);
        playEffect(16, 1);
    }

    private static int getDescriptionTextId(int variant) {
        int id;
        if (variant > -1) {
            // Items below 15 take their description from a block of 15 texts per level starting at
            // 143. Items from 15 up map to text 173 and onward. The tutorial stages override this
            // with fixed texts.
            id = 143 + variant * 15 + selectedJob;
        } else {
            id = selectedJob - 15 + 173;
        }
        if (demoMode) {
            if (tutorialLesson == 1) {
                id = 205;
            }
            if (tutorialLesson == 2) {
                id = 208;
            }
        }
        return id;
    }

    private static void onBoardAction(int button, int action) {
        // Actions 4352..4369 are the item buttons, with the item index being action minus 4352. A
        // press is ignored if the pointer moved more than 11 pixels from where it went down. It is
        // also ignored in input mode 2 when it lands on the 14x10 arrow above or below the text
        // box.
        if (action >= 4352 && action < 4370) {
            // ignore drags and taps on the text scroll arrows
            int dx = pointerX - dragStartX;
            int dy = pointerY - dragStartY;
            if (abs(dx) > 11 || abs(dy) > 11) {
                return;
            }
            int arrowX = textBoxX + (textBoxWidth - 14 >> 1);
            int upperArrowY = textBoxY - 10;
            int lowerArrowY = textBoxY + textBoxHeight;
            int onArrow = 0;
            if (inputMode == 2 && (pointerX >= arrowX && pointerX < arrowX + 14 && pointerY >= upperArrowY && pointerY < upperArrowY + 10
                    || pointerX >= arrowX && pointerX < arrowX + 14 && pointerY >= lowerArrowY && pointerY < lowerArrowY + 10)) {
                onArrow = 1;
            }
            if (onArrow != 0) {
                return;
            }
        }
        if (boardPhase == 4 && action >= 4352 && action < 4370) {
            if (inputMode != 1) {
                int index = action - 4352;
                // A tap on a neighbouring item scrolls the list toward it rather than selecting
                // it. Index 0 scrolls back, any other index scrolls forward.
                if (selectedJob != getCard(index)) {
                    if (index == 0) {
                        scrollByOne(cardList, -1, 0);
                        return;
                    }
                    scrollByOne(cardList, 1, 0);
                    return;
                }
                selectedJob = getCard(index);
            }
            // A second press on the same button confirms the item. A first press only records the
            // button and opens the description dialog.
            if (button == overlayId) {
                leaveMenus();
                toggleCardDetails(true);
            } else {
                setInputDelay(1);
                resetInput();
                overlayId = button;
                int index = action - 4352;
                boolean first = false;
                if (index == 0) {
                    first = true;
                }
                firstCardPicked = first;
                int variant;
                int dialog;
                if (selectedJob < 15) {
                    int[] data = jobStats;
                    int slot = 0;
                    if (activeSlot > 0) {
                        slot = activeSlot;
                    }
                    variant = data[(slot * 18 + selectedJob) * 6 + 2];
                    // Dialog offsets: 3 in item mode 1, 0 for the first button, 1 otherwise, and 2
                    // for items from 15 upward. 8 is added when the dialog is shown.
                    if (lastChoice == 1) {
                        dialog = 3;
                    } else if (firstCardPicked) {
                        dialog = 0;
                    } else {
                        dialog = 1;
                    }
                } else {
                    variant = -1;
                    dialog = 2;
                }
                enqueueNotice(dialog + 8, getDescriptionTextId(variant), -1, -1);
            }
        }
        if (boardPhase == 3 && action >= 4352 && action < 4370) {
            overlayId = button;
            setInputDelay(1);
            resetInput();
            if (inputMode != 1) {
                int index = action - 4352;
                if (selectedJob != getCard(index)) {
                    if (index == 0) {
                        scrollByOne(cardList, -1, 0);
                        return;
                    }
                    scrollByOne(cardList, 1, 0);
                    return;
                }
                selectedJob = getCard(index);
            }
            int index = action - 4352;
            boolean first = false;
            if (index == 0) {
                first = true;
            }
            firstCardPicked = first;
            boardPhase = 4;
            toggleCardDetails(true);
        }
        if (action >= 5376 && action < 5379) {
            selectedJob = getCard(action - 5376);
            startJob();
        }
        if (action >= 5632 && action < 5635) {
            toggleCardDetails(false);
        }
        if (action == 10241) {
            scrollByOne(cardList, -1, 0);
        }
        if (action == 10242) {
            scrollByOne(cardList, 1, 0);
        }
    }

    private static void drawBoardButton(int button, int action, int x, int y, int width, int height) {
        int state = getNodeMode(button);
        int pressed = 0;
        if (state == 1 || state == 2) {
            pressed = 1;
        }
        if (action >= 4352 && action < 4370) {
            int item = getCard(action - 4352);
            if (boardPhase != 5) {
                paintBlock(x, y, width, height);
                if (item >= 15) {
                    drawFrame(iconTable[item], x + (width >> 1), y, 17, 0);
                }
                // The description text is drawn only on the selected item and only when the event
                // queue is empty.
                if (item == selectedJob && noticeHead == noticeTail) {
                    moveTextBox(x + 5, textBoxY);
                    paintPage(textBoxFont, textOriginX, textOriginY, textScroll >> 10);
                    boolean canScrollUp = false;
                    if (scrollLine > 0 || textScroll > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (scrollLine < scrollLineCount - 1) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                }
            }
            return;
        }
        if (action == 4608) {
            setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
            drawFrame(518, x, y, 20, 0);
            markRepaint(true);
            return;
        }
        if (action >= 5120 && action < 5138) {
            if (action - 5120 == selectedJob) {
                int item = action - 5120;
                int boxHeight = height;
                int boxWidth = width;
                int boxY = y;
                int boxX = x;
                // The clip is saved and restored around the frame so the description can draw
                // within the full 240x237 area.
                int savedClipX = clipRectX;
                int savedClipY = clipRectY;
                int savedClipWidth = clipRectWidth;
                int savedClipHeight = clipRectHeight;
                setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
                boxY += 22;
                boxHeight -= 45;
                paintBlock(boxX, boxY, boxWidth, boxHeight);
                if (item == selectedJob) {
                    moveTextBox(boxX, textBoxY);
                    paintPage(textBoxFont, textOriginX, textOriginY, textScroll >> 10);
                    boolean canScrollUp = false;
                    if (scrollLine > 0 || textScroll > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (scrollLine < scrollLineCount - 1) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                }
                setClipRect(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
            return;
        }
        if (action >= 5376 && action < 5379) {
            drawFrame(pressed + 12, x, y, 20, 0);
            return;
        }
        if (action >= 5632 && action < 5635) {
            drawFrame(pressed + 14, x, y, 20, 0);
            return;
        }
        if (action == 10241 || action == 10242) {
            int transform = action == 10242 ? 4 : 0;
            int direction;
            // The scroll arrows bob in the direction they point, by up to 10 pixels on a sine wave
            // indexed by the frame time. The table has 512 entries. An arrow is hidden when
            // scrolling one more step (256) is not possible.
            int wobble = (direction = action == 10242 ? 1 : -1) * (absValue(sineTable[elapsed / 2 >> 1 & 0x1ff]) * 10 >> 10);
            int target = findWidgetInDirection(getSnapTarget(cardList), direction << 8, 0, false);
            if (hasChild(cardList, target)) {
                drawFrame(47, x + (width >> 1) + wobble, y + (height >> 1), 3, transform);
            }
        }
    }

    private static void setDesignState(int state) {
        designState = state;
        swingTimer = 0;
        swingAngle = 0;
        // Any state change clears the third selection and restarts the swing animation. Only state
        // 0 plays the sound.
        chosenItems[2] = -1;
        if (state == 0) {
            queueMessage(199, 118, -1, false);
        }
    }

    private static void loadDesignItems() {
        // Tutorial stage 2 uses fixed prizes: slot 0 empty, slot 1 item 5, slot 2 item 15.
        if (demoMode && tutorialLesson == 2) {
            for (int i = 0; i < categoryItems.length; i++) {
                categoryItems[i] = 0;
            }
            for (int i = 0; i < categoryItemCounts.length; i++) {
                categoryItemCounts[i] = 0;
            }
            categoryItems[1] = 5;
            categoryItemCounts[1] = bitCount(categoryItems[1]);
            categoryItems[2] = 15;
            categoryItemCounts[2] = bitCount(categoryItems[2]);
            return;
        }
        int tier = levelTier;
        for (int i = 0; i < 3; i++) {
            // The prize table holds 3 tiers per slot. For example tier 1 reads entries 1, 4 and 7.
            int prize = categoryItemsByTier[i * 3 + tier];
            categoryItems[i] = prize;
            categoryItemCounts[i] = bitCount(prize);
        }
    }

    private static void updateDesign(int elapsed) {
        // While a type 6 event is at the head of the queue the prize animation is frozen. Neither
        // the timer nor the widgets advance.
        if (noticeHead != noticeTail && noticeRing[noticeHead].kind == 6) {
            return;
        }
        swingTimer += elapsed;
        int swing = 1 + swingTimer / 200;
        int progress = swingTimer % 200;
        // damped swing that settles back to zero
        if (swing < 8) {
            // Swing 1..7 start from 61440 (65536 minus 4096) and add alternating terms of 8192
            // shrunk by 3/4 each step: 6144, then -4608, then 3456 and so on. Only the last term
            // is scaled by progress/200, so within each 200 ms slice the angle moves linearly
            // toward the next turning point.
            swingAngle = 61440;
            int amplitude = 8192;
            for (int i = 0; i < swing; i++) {
                amplitude = amplitude * 3 / 4;
                int sign = i % 2 == 0 ? 1 : -1;
                if (i == swing - 1) {
                    swingAngle += amplitude * progress / 200 * sign;
                } else {
                    swingAngle += amplitude * sign;
                }
            }
        } else if (swing == 8 && progress < 100) {
            // In the first 100 ms of the eighth slice the angle rises from 65408 (65536 minus 128)
            // by up to 128, ending at 65536, which wraps to 0. The swing therefore finishes
            // exactly at rest.
            swingAngle = 65408;
            swingAngle = 65408 + (progress << 7) / 100;
        } else {
            swingAngle = 0;
        }
        // Angles are kept in the range 0..65535, so the negative swing values wrap around. For
        // example 61440 + 6144 = 67584 becomes 2048.
        swingAngle %= 65536;
        updateMessages(elapsed);
        if (designState == 5) {
            tourTimer += elapsed;
            // The first frame in state 5 only starts the sound and returns, so the one-second
            // stepping begins on the following frame.
            if (!tourStarted) {
                queueMessage(202, 118, -1, true);
                tourStarted = true;
                return;
            }
            // While the prize state is 5 the list advances one entry per second. When the next
            // position can no longer be scrolled to, the prize ends. The timer is reset in both
            // cases.
            if (tourTimer >= 1000) {
                int target = findWidgetInDirection(getSnapTarget(designStrip), 256, 0, false);
                if (hasChild(designStrip, target)) {
                    scrollByOne(designStrip, 1, 0);
                } else {
                    endTour();
                }
                tourTimer = 0;
            }
        }
    }

    private static void endTour() {
        for (int i = 0; i < 8; i++) {
            // A length of 1073741823 marks an effect left open-ended. Closing the prize trims it
            // to end minus start, and offset is pulled back by the same amount that was cut away.
            if (messageQueue[i].holdTime == 1073741823) {
                messageQueue[i].holdTime = messageQueue[i].elapsed - messageQueue[i].scrollInEnd;
                messageQueue[i].totalTime -= 1073741823 - messageQueue[i].holdTime;
            }
        }
        tourLevels[activeSlot] = slotLevels[activeSlot];
        setDesignState(0);
        designPreset = false;
    }

    private static void onDesignAction(int action) {
        if (designState == 5) {
            endTour();
            return;
        }
        if (action > 8192 && action < 9216 && inputMode != 1) {
            int index = action % 256;
            if (designPage != index) {
                if (index < designPage) {
                    scrollByOne(designStrip, -1, 0);
                    return;
                }
                scrollByOne(designStrip, 1, 0);
                return;
            }
            // Outside category 2, index 0 in a list means no item (-1) and later entries shift
            // down by one. Category 2 maps indexes directly.
            pickedItem = activeCategory != 2 ? index == 0 ? -1 : nthSetBit(categoryItems[activeCategory - 1], (action - 1) % 256) : nthSetBit(categoryItems[activeCategory - 1], index);
            handleSelection();
            return;
        }
        if (action == 10241) {
            scrollByOne(designStrip, -1, 0);
            return;
        }
        if (action == 10242) {
            scrollByOne(designStrip, 1, 0);
            return;
        }
        // Actions 9472 onward, up to the prize count, pick directly by index.
        if (action >= 9472 && action < 9472 + designPageCount) {
            pickedItem = activeCategory != 2 ? action % 256 == 0 ? -1 : nthSetBit(categoryItems[activeCategory - 1], (action - 1) % 256) : nthSetBit(categoryItems[activeCategory - 1], action % 256);
            handleSelection();
            return;
        }
        if (inputMode == 1) {
            handleSelection();
        }
    }

    private static void drawDesignButton(int button, int action, int x, int y, int width, int height) {
        String label = getNodeName(button);
        if (action > 8192 && action < 9216) {
            int index = action % 256;
            // Pages that are fully off screen to the left or right are skipped.
            if (x < SCREEN_WIDTH_PX && x > -width) {
                int centerX = x + (width >> 1);
                int margin = designBoxMargin;
                int boxWidth = min(240, 165);
                int boxX = centerX - (boxWidth >> 1);
                int boxHeight = designBoxHeight;
                int boxY = designBoxTop;
                tileFill(17, boxX, boxY, boxWidth, boxHeight);
                setClipRect(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10 - margin);
                fillGradientRect(centerX - 77, boxY + (boxHeight - 155 - 5 - margin >> 1), 155, 155, 15056808, 13870474, 32);
                int item = activeCategory != 2 ? index == 0 ? -1 : nthSetBit(categoryItems[activeCategory - 1], index - 1) : nthSetBit(categoryItems[activeCategory - 1], index);
                int shownItem = activeCategory == 2 ? item : chosenItems[1];
                drawAnchored(lookupFrame(shownItem, !ownsItem(shownItem, 1)), centerX, boxY + (boxHeight - 155 - 5 - margin >> 1), 17, 0);
                setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
                if (!ownsItem(item, activeCategory - 1)) {
                    int lockX = centerX + 51;
                    // A locked item shows its price: 50 in category index 1, 20 otherwise.
                    int price = activeCategory - 1 == 1 ? 50 : 20;
                    drawFrame(44, lockX, boxY, 17, 0);
                    int fontHeight = getFontHeight(5);
                    drawText(5, formatMoney(price), lockX, boxY + 63 - (fontHeight >> 1), 17);
                }
            }
            return;
        }
        if (action == 9984) {
            drawLabel(x + width >> 1, y + width >> 1, label);
            return;
        }
        if (action != 10241 && action != 10242) {
            // Pick buttons draw only while no event is pending, or while the head event has
            // negative x and y.
            if (action >= 9472 && action < 9472 + designPageCount && (noticeHead == noticeTail || noticeRing[noticeHead].primaryCommand < 0 && noticeRing[noticeHead].secondaryCommand < 0)) {
                int index = action % 256;
                int item;
                boolean owned;
                int sprite = (owned = ownsItem(item = activeCategory != 2 ? index == 0 ? -1 : nthSetBit(categoryItems[activeCategory - 1], index - 1) : nthSetBit(categoryItems[activeCategory - 1], index), activeCategory - 1))
                        ? 12 : 45;
                if (owned) {
                    // The confirm sprite is hidden when the other two categories still hold an
                    // unowned selection.
                    for (int category = 0; category < 3; category++) {
                        if (category != activeCategory - 1 && !ownsItem(chosenItems[category], category)) {
                            sprite = -1;
                            break;
                        }
                    }
                }
                if (sprite > -1) {
                    int state = getNodeMode(button);
                    int pressed = 0;
                    if (state == 1 || state == 2) {
                        pressed = 1;
                    }
                    drawFrame(sprite + pressed, x, y, 20, 0);
                }
            }
            return;
        }
        int transform = action == 10242 ? 4 : 0;
        int direction;
        int wobble = (direction = action == 10242 ? 1 : -1) * (absValue(sineTable[elapsed / 2 >> 1 & 0x1ff]) * 5 >> 10);
        int target = findWidgetInDirection(getSnapTarget(designStrip), direction << 8, 0, false);
        if (hasChild(designStrip, target)) {
            drawFrame(47, x + (width >> 1) + wobble, y + (height >> 1), 3, transform);
        }
    }

   private static void handleSelection() {
      // Lock states: 3 means a win, 2 a miss with tries left, and 4 the row locked out; they are
      // set by judgeDesign.
      if (designState == 3) {
         finishNotice();
         mistakes = 0;
         switchState(kStateTracing);
      } else if (designState == 2) {
         closeNotice();
         setDesignState(0);
         activeCategory = 2;
         refreshScreen(peekState());
      } else if (designState == 4) {
         pendingStart = 0;
         startLevel(0);
      } else {
         int value = pickedItem;
         boolean allowed;
         if (allowed = ownsItem(value, activeCategory - 1)) {
            allowed = true;

            // A confirmation is allowed only if the other columns' current values are also
            // unlocked.
            for (int column = 0; column < 3; column++) {
               if (column != activeCategory - 1 && !ownsItem(chosenItems[column], column)) {
                  allowed = false;
                  break;
               }
            }

            if (demoMode && allowed && designState == 0) {
               int firstValue = 0;
               if (value == 0) {
                  firstValue = 1;
               }

               // In demo mode only a zero value may be confirmed in the first step. Any other
               // value posts notice 209 and is refused.
               allowed = firstValue != 0;
               if (firstValue == 0) {
                  enqueueNotice(6, 209, 1, -1);
               }
            }

            if (allowed) {
               chosenItems[activeCategory - 1] = value;
               if (designState == 0) {
                  if (!demoMode) {
                     lastPickedItems[activeSlot] = pickedItem;
                  }

                  judgeDesign();
               } else {
                  judgeDesign();
               }
            }
         } else {
            // Not unlocked yet: try to buy it.
            int column = activeCategory - 1;
            int bought = 0;
            int bit = value;
            // The middle column costs the char '2', which is 50. The other columns cost 20.
            int cost = column == 1 ? '2' : 20;
            // && binds tighter than ||, so the per-slot balance moneyBySlot[activeSlot] is also checked
            // in demo mode. The deduction still comes from tutorialMoney, so the demo can buy on a
            // slot balance while its pool is short.
            if (demoMode && tutorialMoney >= cost || moneyBySlot[activeSlot] >= cost) {
               if (demoMode) {
                  tutorialMoney -= cost;
               } else {
                  moneyBySlot[activeSlot] -= cost;
               }

               if (demoMode) {
                  // Purchases set bit `value` of the column's unlock mask. Demo mode keeps one
                  // mask per column, and normal play keeps three masks per slot in ownedDesigns.
                  tutorialUnlocks[column] |= 1 << bit;
               } else {
                  int flagIndex = activeSlot * 3 + column;
                  ownedDesigns[flagIndex] |= 1 << bit;
               }

               bought = 1;
            }

            if (bought != 0) {
               playTrack(5, 1, 1);
               // After a purchase, every column except the middle one advances its value past the
               // bought entry.
               if (activeCategory != 2) {
                  value++;
               }

               chosenItems[activeCategory - 1] = value;
               refreshScreen(peekState());
               saveState();
            } else {
               if (demoMode) {
                  enqueueNotice(6, 210, 1, -1);
               }

               playTrack(9, 1, 1);
               queueMessage(201, 118, -1, false);
            }
         }
      }
   }

   private static void judgeDesign() {
      int designBits = designFeatures[chosenItems[1] << 1];
      int matches = 0;
      int nearMisses = 0;
      // Each slot owns 18 rows of 6 ints in jobStats. Field 1 holds the packed target and field 3
      // holds the tries left. A negative activeSlot is clamped to 0 here, but not at the tries
      // index further down.
      int targetBits = jobStats[((activeSlot > 0 ? activeSlot : 0) * 18 + currentJob) * 6 + 1];

      // Compare the four 2-bit fields of both values.
      for (int shift = 0; shift < 8; shift += 2) {
         int ours = designBits >> shift & 3;
         int theirs = targetBits >> shift & 3;
         if (ours == theirs) {
            matches++;
         } else if (ours + theirs == 1) {
            nearMisses++;
         }
      }

      // Any match gives a positive result and wins outright. With no matches, the result is the
      // negated near-miss count, so 0 means nothing was close at all and counts as neither a win
      // nor a loss.
      int result = matches > 0 ? matches : -nearMisses;
      rateCriterion(0, result);
      if (result < 0) {
         int triesIndex = (activeSlot * 18 + currentJob) * 6 + 3;
         // The stored count never goes below 0, but the unclamped value decides the outcome. The
         // row only locks out (designState 4) when a miss is charged while the count is already 0.
         int triesLeft = -1 + jobStats[triesIndex];
         jobStats[triesIndex] = triesLeft > 0 ? triesLeft : 0;
         if (triesLeft < 0) {
            designState = 4;
            enqueueNotice(1, 294 + currentJob, 1, -1);
            applyResult(activeSlot, currentJob, false);
            stopMusic();
            playTrack(33, 1, 1);
         } else {
            designState = 2;
            enqueueNotice(1, 327 + currentJob, 1, -1);
         }
      } else if (result > 0) {
         designState = 3;
         enqueueNotice(1, 312 + currentJob, 1, -1);
      }

   }

   private static void startTallyStep(int stage) {
      stageTime = 0;
      resultsStage = stage;
      stageDuration = 0;
      if (stage == 0) {
         enqueueNotice(2, 90, 0, -1);
         stageDuration = 500;
         shownMoney = 50;
         countingReward = 0;
      } else if (stage >= 1 && stage < 5) {
         int index = stage - 1;
         int track = 17;
         if (criterionStars[index] >= 2) {
            track++;
         }

         if (criterionStars[index] >= 3) {
            track++;
         }

         // The track goes from 17 up to 19 as criterionStars for the stage reaches 2 and then 3. The
         // threshold is 400 plus intData[track + 39], so it reads entries 56 to 58.
         stageDuration = 400 + intData[track + 39];
         playTrack(track, 1, 1);
         // The reward of the previous stage is credited only when the next stage starts.
         shownMoney += countingReward;
         countingReward = criterionRewards[index];
         if (countingReward > 0) {
            playTrack(20, 1, 1);
         }
      } else if (stage == 5) {
         stageDuration = 2000;
         if (progressGain > 0) {
            playTrack(21, 1, 0);
            playTrack(22, 1, 1);
         }

         shownMoney = jobPay;
         countingReward = 0;
      } else if (stage == 6) {
         stopIfTrack(21);
      }

   }

   private static void tickTally(int elapsed) {
      // Time is not counted while the head action in the queue is of kind 6. The drawing of
      // messages pauses on the same condition.
      if (noticeHead == noticeTail || noticeRing[noticeHead].kind != 6) {
         stageTime += elapsed;
         // Stage 2 jumps straight to stage 4 when its threshold is reached, so stage 3 is never
         // entered from here. A stageDuration of 0 stops advancing, as in stages 6 and above.
         if (stageDuration > 0 && stageTime >= stageDuration) {
            if (resultsStage == 2) {
               resultsStage++;
            }

            startTallyStep(resultsStage + 1);
         }

         saveCount += elapsed;
      }
   }

   private static void closeResults() {
      startTallyStep(6);
      pendingStart = -1;
      setViewport(currentJob, 0);
      if (demoMode && tutorialLesson == 2) {
         setScene(130);
      } else {
         saveState();
         if (!demoMode && hasUnseenAward()) {
            switchState(-1);
            showingNewAwards = true;
            // The strip is a menu screen: it runs and paints out of game mode until it closes (closeAwards).
            gameMode = false;
            setMenuVisible(true);
            openMenu(6);
         } else {
            switchState(kStateBetweenJobs);
            startSequence(-1);
         }
      }
   }

   private static void startSequence(int state) {
      waitForRepaint();
      if (state < 0) {
         state = 0;
      }

      enterSequenceStep(state);
   }

   /**
    * The states fall through in order, and each check can skip ahead one step. Because of that,
    * the order of these if blocks matters: state 3 can turn into 4 and then be skipped again by
    * the check for column 2.
    */
   private static void enterSequenceStep(int state) {
      if (state == 0) {
         if (currentJob >= 15) {
            state = 1;
         } else {
            state = 6;
         }
      } else if (state == 1 && !isMaxed(activeSlot)) {
         state++;
      }

      if (state == 2 && levelTier == 2) {
         state++;
      }

      if (state == 3) {
         if (isMaxed(activeSlot)) {
            state = 7;
         } else {
            state++;
            updateStage();
            int column = levelTier;
            if (levelTier < 0) {
               column = 0;
            }

            switchMusic(28 + column);
         }
      }

      if (state == 4 && levelTier == 2) {
         state++;
      }

      if (state == 5 && levelTier == 0) {
         state++;
      }

      sequenceStep = state;
      sequenceTimer = 0;
      sequenceDelay = 0;
      // States 2 and 4 are timed: tickSequence moves on after 500 ms. The other states wait for
      // an explicit nextSequenceStep call.
      switch(state) {
      case 1:
         enqueueNotice(5, '\u8002', 0, -1);
         break;
      case 2:
      case 4:
         sequenceDelay = 500;
         break;
      case 5:
         enqueueNotice(5, '\u8004', 0, -1);
         break;
      case 6:
         switchState(kStateJobBoard);
         break;
      case 7:
         enqueueNotice(5, '\u8003', 0, -1);
         break;
      case 8:
         goBack();
         break;
      case 9:
         enqueueNotice(5, '\u8001', 0, -1);
         break;
      case 10:
         goBack();
         if (!startQueuedLesson()) {
            openMenu(8);
         }
      }

   }

   private static void tickSequence(int elapsed) {
      sequenceTimer += elapsed;
      // Automatic advance stops before state 6, so the end states are never entered by the timer.
      if (sequenceDelay > 0 && sequenceTimer >= sequenceDelay && sequenceStep < 6) {
         enterSequenceStep(sequenceStep + 1);
      }

   }

   private static void nextSequenceStep() {
      closeNotice();
      enterSequenceStep(sequenceStep + 1);
   }

   private static void clearMessages() {
      messageCount = 0;
      queueMessage(-1, 0, -1, false);
   }

   private static void queueMessage(int textId, int y, int frame, boolean hold) {
      // The queue holds at most 8 messages, and any further ones are dropped silently. An id below
      // 0 queues an empty entry, and clearMessages relies on this after it resets the count.
      if (messageCount < 8) {
         Animation message = messageQueue[messageCount];
         message.elapsed = 0;
         message.yPos = y;
         message.waiting = false;
         message.textId = textId;
         if (textId < 0) {
            message.textLength = 0;
            message.scrollInEnd = -1;
            message.holdTime = -1;
            message.scrollOutTime = -1;
            message.totalTime = -1;
         } else {
            message.textLength = strings[textId].length();
            // Each letter lands 50 ms after the previous one, after a 200 ms lead-in. A text of 5
            // letters lands at 400 ms, holds for 750 ms, then scrolls out for 500 ms, 1650 ms in
            // total.
            message.scrollInEnd = 200 + (message.textLength - 1) * 50;
            // Holding uses 2^30 - 1 instead of the largest int, so adding the scroll times cannot
            // overflow the total.
            message.holdTime = hold ? 1073741823 : 750;
            message.scrollOutTime = 500;
            message.totalTime = message.scrollInEnd + message.holdTime + message.scrollOutTime;
         }

         message.frameId = -1;
         if (messageCount == 0) {
            startFirstMessage();
         }

         messageCount++;
      }
   }

   private static void startFirstMessage() {
      Animation first;
      if (!(first = messageQueue[0]).waiting) {
         startMessage(messageQueue[0]);
      }

   }

   private static void updateMessages(int elapsed) {
      if (messageCount > 0) {
         // The head message advances on every call. Once it expires, the others shift down one
         // place, keeping the array objects where they are. The next message starts only if it had
         // not already started.
         if (!advanceMessage(messageQueue[0], elapsed)) {
            if (messageCount > 1) {
               // Shift the queue down by one.
               for (int index = 1; index < messageCount; index++) {
                  Animation next = messageQueue[index];
                  Animation previous = messageQueue[index - 1];
                  previous.elapsed = next.elapsed;
                  previous.totalTime = next.totalTime;
                  previous.waiting = next.waiting;
                  previous.textId = next.textId;
                  previous.textLength = next.textLength;
                  previous.scrollInEnd = next.scrollInEnd;
                  previous.holdTime = next.holdTime;
                  previous.scrollOutTime = next.scrollOutTime;
                  previous.yPos = next.yPos;
                  previous.frameId = next.frameId;
               }

               startFirstMessage();
            }

            messageCount--;

            for (int index = 0; index < messageCount; index++) {
               Animation message;
               if ((message = messageQueue[index]).waiting && isMessageActive(messageQueue[index])) {
                  advanceMessage(messageQueue[index], elapsed);
                  // A message may start once the one before it has finished landing its letters,
                  // so their scroll-ins overlap.
                  if (index + 1 < messageCount && !(message = messageQueue[index + 1]).waiting && hasMessageLanded(messageQueue[index])) {
                     startMessage(messageQueue[index + 1]);
                  }
               }
            }

         } else {
            if (messageCount > 1) {
               for (int index = 0; index < messageCount; index++) {
                  Animation message;
                  if ((message = messageQueue[index]).waiting && isMessageActive(messageQueue[index])) {
                     // Index 0 was already advanced above, so it is skipped here to avoid adding
                     // the elapsed time twice.
                     if (index > 0) {
                        advanceMessage(messageQueue[index], elapsed);
                     }

                     if (index + 1 < messageCount && !(message = messageQueue[index + 1]).waiting && hasMessageLanded(messageQueue[index])) {
                        startMessage(messageQueue[index + 1]);
                     }
                  }
               }

            }
         }
      }
   }

   private static void drawMessages() {
      if (noticeHead == noticeTail || noticeRing[noticeHead].kind != 6) {
         for (int index = 0; index < messageCount; index++) {
            Animation message;
            if (isMessageActive(message = messageQueue[index]) && message.elapsed != 0) {
               String text = strings[message.textId];
               int width = measureText(5, text);
               int fontHeight = getFontHeight(5);
               int left = 120 - (width >> 1);
               if (message.frameId > -1) {
                  drawFrame(message.frameId, 120, 118, 3, 0);
               }

               if (message.elapsed < message.scrollInEnd) {
                  // Letters that have landed are drawn at once, the rest bounce in one by one.
                  int landed = 0;
                  width = 0;

                  int charIndex;
                  // The search runs backward to find the longest prefix that has fully landed.
                  // That prefix is drawn as a single string and sets the x position for the
                  // letters still moving.
                  for (charIndex = message.textLength; charIndex > 0; charIndex--) {
                     if (message.elapsed >= 200 + charIndex * 50) {
                        width = measureText(5, text.substring(0, charIndex));
                        drawText(5, text.substring(0, charIndex), left, message.yPos, 36);
                        landed = charIndex;
                        break;
                     }
                  }

                  // The clip stops the falling letters below y 118. It is restored to the full 240
                  // by 237 area afterward.
                  setClipRect(0, 0, 240, 118);

                  for (charIndex = landed; charIndex < message.textLength; charIndex++) {
                     int start = charIndex * 50;
                     int end;
                     if (message.elapsed >= start && message.elapsed <= (end = 200 + (charIndex + 1) * 50)) {
                        String letter = text.substring(charIndex, charIndex + 1);
                        // A moving letter drops from above and bounces. It descends over the first
                        // half of its window and settles over the second half.
                        if (message.elapsed <= (end + start) / 2) {
                           drawText(5, letter, left + width, message.yPos - fontHeight + fontHeight * 2 * ((end + start) / 2 - message.elapsed) / ((end + start) / 2 - start), 36);
                        } else {
                           drawText(5, letter, left + width, message.yPos - fontHeight * (end - message.elapsed) / ((end + start) / 2 - start), 36);
                        }

                        width += measureText(5, letter);
                     }
                  }

                  setClipRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
               } else if (message.elapsed >= message.scrollInEnd + message.holdTime) {
                  // Scroll out: letters spread apart and rise.
                  int outTime = message.scrollOutTime;
                  // The spread grows from 0 to 120 pixels over the scroll-out. The left edge moves
                  // back by half the added gaps, so the text stays centred at x 120.
                  int spread = (message.elapsed - (message.totalTime - message.scrollOutTime)) * 120 / outTime;
                  int x = left - (message.textLength - 1) * spread / 2;

                  for (int charIndex = 0; charIndex < message.textLength; charIndex++) {
                     String letter = text.substring(charIndex, charIndex + 1);
                     int letterWidth = measureText(5, letter);
                     drawText(5, letter, x, message.yPos - 4 * getFontHeight(5) - spread * 2 + absValue(120 - x) / 4, 36);
                     x += spread + letterWidth;
                  }
               } else {
                  drawText(5, text, left, message.yPos - 4 * getFontHeight(5) * (message.elapsed - message.scrollInEnd) / (message.scrollInEnd + message.holdTime), 36);
               }
            }
         }

      }
   }

   private static void startMessage(Animation message) {
      message.elapsed = 0;
      message.waiting = true;
   }

   private static boolean isMessageActive(Animation message) {
      boolean active = false;
      if (message.elapsed <= message.totalTime) {
         active = true;
      }

      return active;
   }

   private static boolean hasMessageLanded(Animation message) {
      boolean landed = false;
      if (message.elapsed >= message.scrollInEnd) {
         landed = true;
      }

      return landed;
   }

   private static boolean advanceMessage(Animation message, int elapsed) {
      message.elapsed += elapsed;
      if (message.elapsed > message.totalTime) {
         return false;
      } else {
         return true;
      }
   }

   private static void parkWipeCursor(boolean atOnce) {
      wipeTargetX = 228;
      wipeTargetY = 58;
      if (atOnce) {
         wipeX = wipeTargetX << 10;
         wipeY = wipeTargetY << 10;
      }

   }

   private static void resetWipeCursor() {
      steering = false;
      parkWipeCursor(true);
      int mode = 0;
      if (peekState() == kStateTracing) {
         int finished = 0;
         if (tracingPhase == 4) {
            finished = 1;
         }

         // The wipe mode is -1 at state 4200 unless tracingPhase is 4; in every other state it is 0.
         mode = finished - 1;
      }

      wipeMode = mode;
      wipeEaseTime = 0;
      if (peekState() == kStateBrowsing) {
         pathIndex = 12012;
      }

   }

   private static void decayGauge() {
      if (steering) {
         gaugeDecayStart = -1;
      } else if (gaugeDecayStart > 0) {
         // The alpha fades to half its value over 1500 ms. It then rebases and halves again from
         // there, so it decays geometrically while not visible.
         int elapsed = tracingClock - gaugeDecayStart;
         gauge = lerp(gaugeDecayFrom, gaugeDecayFrom >> 1, elapsed, 1500);
         if (elapsed >= 1500) {
            gaugeDecayStart = tracingClock;
            gaugeDecayFrom = gauge;
         }
      } else {
         gaugeDecayStart = tracingClock;
         gaugeDecayFrom = gauge;
      }

   }

   private static void addMistake() {
      if (!mistakePending) {
         if (mistakes < 4) {
            if (optionRecord[19] != 1 || demoMode) {
               // Each achievement bit is set once, so its notice appears only the first time.
               if ((hintsShown & 2) == 0) {
                  hintsShown |= 2;
                  enqueueNotice(6, 219, 0, -1);
               }
            }

            enqueueNotice(1, 276 + currentJob, 1, -1);
            mistakePending = true;
            gauge = 300;
            runTime += 1500;
            steering = false;
            setAim(0, 0);
         } else {
            if (optionRecord[19] != 1 || demoMode) {
               if ((hintsShown & 4) == 0) {
                  hintsShown |= 4;
                  enqueueNotice(6, 220, 0, -1);
               }
            }

            runFailed = true;
         }

         mistakes++;
      }

   }

   private static void loadStage() {
      int stage = chosenItems[1];
      if (loadedStage != stage) {
         // The old arrays are released before the new load, and loadedStage stays -1 until the
         // load finishes. If the load throws, the next call retries instead of reusing
         // half-cleared arrays.
         if (loadedStage > -1) {
            pathCells = null;
            pathScores = null;
            curveRanges = null;
            loadedStage = -1;
         }

         // Cells and shadow are reloaded only when the stage changes. The shadow is sized to match
         // the cell array, and each resource takes three consecutive intData entries at 109 +
         // (stage + offset) * 3. Stage 0 reads entries 151 to 153 for cells and 175 to 177 for
         // curve bounds.
         pathScores = new int[(pathCells = loadIntArray(intData[109 + (stage + 14) * 3], intData[109 + ((stage + 14) * 3 + 1)], intData[109 + ((stage + 14) * 3 + 2)], (int[])null)).length];
         curveRanges = loadIntArray(intData[109 + (stage + 22) * 3], intData[109 + ((stage + 22) * 3 + 1)], intData[109 + ((stage + 22) * 3 + 2)], (int[])null);
         loadedStage = stage;
      }

      tracingPhase = 0;
      drainNotices(1);
      closeNotice();
      drawCount = 0;
      penStepTime = 0;
      pathIndex = 0;
      animLoop = false;
      runFailed = false;
      runTimedOut = false;
      animStart = 0;
      runTime = 0;
      paintedTotal = 0;
      gauge = 0;
      tracingClock = 0;
      animDelay = 0;
      mistakePending = false;
      gaugeDecayStart = -1;
      gaugeDecayFrom = 0;
      canvasEaseTime = 0;
      vibrationTime = 0;
      resetWipeCursor();
      readyTime = 0;
      clearMessages();
      bonusPhase = 0;
      bonusMeter = 0;
      bonusShown = 0;
      bonusShowTime = 0;
      bonusDecayTime = 0;
      // The marker starts at the first cell, so pathCells must hold at least one entry.
      penCell = pathCells[0];
      fillArray(pathScores, 0);
      penFracX = 0;
      penFracY = 0;
      trailLength = 0;
      trailDrawFrom = 0;
      fillArray(trailCells, 0);
      byte[] bytes = trailUnwiped;
      int offset = 0;
      byte[] target;
      int length = (target = bytes).length;

      for (int i = 0; i < length; i++) {
         target[i] = 0;
      }

      fillArray(cellFlags, 0);
      dwellStat = 0;
      pathSearchStart = 0;
      pathSearchEnd = 7;
      pullCarryX = 0;
      pullCarryY = 0;
      pullStep = 128;
      aimX = 0;
      aimY = 0;
      steerTime = 0;
      aimLagX = 0;
      // Map cells pack a position as y * 155 + x, so modulo 155 gives the column and division
      // gives the row; with 155 * 3 + 7 = 472, the column is 7 and the row is 3. The anchor is
      // offset by canvasX and canvasY.
      aimLagY = 0;
      penScreenX = 120;
      penScreenY = 178;
      // Map cells hold positions packed as y * 155 + x.
      penScreenX = canvasX + pathCells[pathIndex] % 155;
      penScreenY = canvasY + pathCells[pathIndex] / 155;
      // This spreads a fixed total of 10240000 over the cells. With 1000 cells the step is 10240.
      // An empty pathCells would divide by zero, but pathCells[0] was already read above, so an
      // empty array fails there first.
      scorePerCell = 10240000 / pathCells.length;
      animVisible = false;
      int parIndex = 2 * chosenItems[1];
      parTime = parTimes[parIndex];
      clearCurveMarks = false;
      mapPainted = false;
   }

    private static void updateBonus(int frameTime) {
        if (bonusPhase < 3) {
            boolean inCurve = false;

            // Check if the pen is in a curved section of the path
            for (int c = 0; c < curveRanges.length; c += 2) {
                // Bounds are rescaled by 181/512 (about 0.354) before comparing with pathIndex;
                // for example a stored bound of 1024 becomes 362.
                int curveStart = (curveRanges[c] * 181) >> 9;
                int to = (curveRanges[c + 1] * 181) >> 9;

                if (pathIndex >= curveStart && pathIndex < to) {
                    inCurve = true;

                    // Phase 0 becomes 1 on the first frame inside a curve; phase 2 stays 2 until
                    // the curve is left, so one stray spoils that whole section.
                    if (bonusPhase == 0) {
                        bonusPhase++;
                    }

                    // Penalize if too far from marker
                    if (bonusPhase == 1 && squaredDistance(pathCells[pathIndex], penCell)
                            > max(2, 1)) {
                        bonusPhase = 2;
                    }
                }
            }

            // Section left without straying too far
            if (bonusPhase == 1 && !inCurve) {
                // Each cleanly finished section adds 20, so five sections reach the cap of 100.
                bonusMeter += 20;
                bonusPhase = 0;
                bonusShowTime = 0;

                if (bonusMeter < 100) {
                    queueMessage(181, 118, -1, false);
                }

                // The notice fires at most once, guarded by bit 8 of lessonEventsDone, and only
                // when options[19] is not 1 or demo mode is on.
                if ((optionRecord[19] != 1 || demoMode)
                        && (hintsShown & 8) == 0) {
                    hintsShown |= 8;
                    enqueueNotice(6, 217, 0, -1);
                }
            }
            // Section left after straying too far
            else if (bonusPhase == 2 && !inCurve) {
                bonusPhase = 0;
            }

            // Progress is full
            if (bonusMeter >= 100) {
                // Clamped because several sections could push bonusMeter past 100 before this check
                // runs.
                bonusMeter = 100;
                bonusPhase = 3;
                queueMessage(178, 118, -1, false);

                if ((optionRecord[19] != 1 || demoMode)
                        && (hintsShown & 0x10) == 0) {
                    hintsShown |= 0x10;
                    enqueueNotice(6, 218, 0, -1);
                }

                playTrack(6, 1, 1);
                clearCurveMarks = true;
            }

            // Interpolate displayed progress toward actual
            if (bonusMeter != bonusShown) {
                // bonusShowTime gains 20 per call and each 10 buys one point, so bonusShown moves up by at
                // most 2 per call (3 when a leftover of 10 carries over); it never moves down
                // here.
                bonusShowTime += 20;
                int remaining = bonusMeter - bonusShown;
                while (bonusShowTime > 10 && remaining > 0) {
                    remaining--;
                    bonusShown++;
                    bonusShowTime -= 10;
                }
            }
        }
        // Decay phase once progress was full
        else if (bonusPhase == 3) {
            bonusDecayTime += 20;
            // 20 per call against a threshold of 100 means bonusMeter drops by one every fifth call,
            // taking 500 calls to go from 100 to 0.
            while (bonusDecayTime >= 100) {
                bonusMeter--;
                bonusDecayTime -= 100;
            }
            if (bonusMeter <= 0) {
                bonusMeter = 0;
                bonusPhase = 4;
            }
            // During decay the displayed value tracks the real one exactly, with no smoothing.
            bonusShown = bonusMeter;
        }
    }

    private static int chooseNextSegment() {
        // Stop once the recorded path reaches its limit
        if (trailLength >= 3534) {
            animLoop = true;
            return pathIndex;
        }

        // Find nearest upcoming point within search window
        int nearestIndex = -1, i;
        int nearestDistance = 56880; // max distance sentinel
        // Searches only the window [pathSearchStart, pathSearchEnd) so the nearest match is found just ahead,
        // not anywhere on the track.
        for (i = pathSearchStart; i < min(pathCells.length, pathSearchEnd); i++) {
            int cellDistance;
            if ((cellDistance = squaredDistance(penCell, pathCells[i])) < nearestDistance) {
                nearestDistance = cellDistance;
                nearestIndex = i;
                // A distance of zero cannot be beaten, so the scan stops early.
                if (cellDistance == 0) break; // exact match
            }
        }

        // Sanity check: don't jump backwards too far
        if (nearestIndex < (pathIndex >> 1)) {
            nearestIndex = pathCells.length - 1;
        }

        // Update search window
        pathSearchStart = nearestIndex;
        // The next search looks at most 7 cells ahead of the new match.
        pathSearchEnd = nearestIndex + 7;

        // Keep the largest deposit per cell and sum them up
        if (pathIndex > 0) {
            // Cells are packed as x + y * 155, so % 155 gives the column and / 155 the row.
            int pathX = pathCells[pathIndex] % 155;
            int pathY = pathCells[pathIndex] / 155;
            int offsetX = penCell % 155 - pathX;
            int offsetY = penCell / 155 - pathY;
            // closeness falls as the product of the x and y offsets grows; at a product of 9 or more
            // nothing is added.
            int closeness = 9 - absValue(offsetX * offsetY);
            int depositAmount = 0;
            if (closeness > 0) {
                depositAmount = (scorePerCell << 5) / (3072 - fixedSqrt(closeness << 10) + 1024) << 5;
            }
            // Only the largest deposit per cell is kept, so repeated visits do not stack.
            pathScores[pathIndex] = max(
                    pathScores[pathIndex], depositAmount);

            // Rebuild sum
            int total = 0;
            // The whole prefix is summed again on every call, so the cost grows with pathIndex.
            for (int k = 0; k < pathIndex; k++) {
                total += pathScores[k];
            }
            // The total is in 1/1024 units; shifting by 10 gives a whole number.
            paintedTotal = total >> 10;
        }
        trailCells[trailLength++] = penCell;
        return nearestIndex;
    }

    /**
     * Squared Euclidean distance between two packed cells; for example cells 0 and 156 (x 1, y 1)
     * give 2.
     */
    private static int squaredDistance(int cellA, int cellB) {
        int dx = absValue((cellB % 155) - (cellA % 155));
        int dy = absValue((cellB / 155) - (cellA / 155));
        return (dx * dx) + (dy * dy);
    }

    private static void setTouchTarget(int touchX, int touchY) {
        // Ignore input while locked
        if (mistakePending) {
            return;
        }

        // Raw input mode - use coordinates directly (no physics)
        if (tracingPhase == 4) {
            wipeTargetX = touchX;
            wipeTargetY = touchY;
            return;
        }

        int dx = touchX - penScreenX;
        int dy = touchY - penScreenY;

        // Outside the allowed radius - clamp
        if ((dx * dx) + (dy * dy) > 8100) {
            // Both axes too large - clamp each one
            if (absValue(dx) > fixedSqrt(4147200) >> 10 && absValue(dy) > fixedSqrt(4147200) >> 10) {
                dx = (dx < 0 ? -1 : 1) * (fixedSqrt(4147200) >> 10);
                dy = (dy < 0 ? -1 : 1) * (fixedSqrt(4147200) >> 10);
            }
            // X is the larger axis - shorten X
            else if (absValue(dx) > absValue(dy)) {
                // X is shortened so that x squared plus y squared comes back near 8100, with y
                // left unchanged.
                dx = (dx < 0 ? -1 : 1) * (fixedSqrt((8100 - dy * dy) << 10) >> 10);
            }
            // Y is the larger axis - shorten Y
            else if (absValue(dx) < absValue(dy)) {
                dy = (dy < 0 ? -1 : 1) * (fixedSqrt((8100 - dx * dx) << 10) >> 10);
            }
        }

        // An offset exactly equal on both axes that is not caught by the first branch passes
        // through unclamped.
        setAim(dx, dy);
    }

    private static void setAim(int x, int y) {
        // Apply drag displacement from previous cursor position to current position (scaled by 1024)
        aimLagX += (x - aimX) << 10;
        aimLagY += (y - aimY) << 10;

        aimX = x;
        aimY = y;
    }

    private static void updateSteering(int frameTime) {
        // Apply anchor pull toward cursor (relaxation controller)
        int pullX = (20 * aimLagX) / 150;
        int pullY = (20 * aimLagY) / 150;

        // Don't overshoot the cursor
        if (absValue(pullX) > absValue(aimLagX)) {
            pullX = aimLagX;
        }
        if (absValue(pullY) > absValue(aimLagY)) {
            pullY = aimLagY;
        }

        aimLagX -= pullX;
        aimLagY -= pullY;

        // Target velocity proportional to displacement error from cursor
        penVelocity[0] = (((aimX << 10) - aimLagX) * 200) / 90;
        penVelocity[1] = (((aimY << 10) - aimLagY) * 200) / 90;
        int vx = penVelocity[0];
        int vy = penVelocity[1];

        // Squared speed and squared threshold in reduced precision
        int speedSquared = (vx >> 5) * (vx >> 5) + (vy >> 5) * (vy >> 5);
        // Speeds at or below 102400 count as a dead zone and produce no movement.
        int thresholdSquared = (102400 >> 5) * (102400 >> 5);

        // Not above the threshold - no movement
        if (speedSquared <= thresholdSquared) {
            penVelocity[0] = 0;
            penVelocity[1] = 0;
            return;
        }

        // Only the part above the threshold is kept
        int excessSquared = speedSquared - thresholdSquared;
        if (absValue(vx) > absValue(vy)) {
            if (absValue(vy) > 1024) {
                // Split the remaining speed by the axis ratio
                int ratio = (absValue(vx) << 5) / absValue(vy) << 5;
                // Derives the minor component from the excess speed and 1 plus the squared ratio;
                // the major component is minor times ratio.
                int minor = fixedSqrt(excessSquared / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                penVelocity[0] = (vx < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5));
                penVelocity[1] = (vy < 0 ? -1 : 1) * minor;
            } else {
                // Y is negligible, only X moves
                penVelocity[0] = (vx < 0 ? -1 : 1) * fixedSqrt(excessSquared);
                penVelocity[1] = 0;
            }
        } else if (absValue(vy) > absValue(vx)) {
            if (absValue(vx) > 1024) {
                // Split the remaining speed by the axis ratio
                int ratio = (absValue(vy) << 5) / absValue(vx) << 5;
                int minor = fixedSqrt(excessSquared / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                penVelocity[1] = (vy < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5));
                penVelocity[0] = (vx < 0 ? -1 : 1) * minor;
            } else {
                // X is negligible, only Y moves
                penVelocity[1] = (vy < 0 ? -1 : 1) * fixedSqrt(excessSquared);
                penVelocity[0] = 0;
            }
        } else {
            // Equal magnitude, scale both equally
            penVelocity[0] = (vx < 0 ? -1 : 1) * fixedSqrt(excessSquared) >> 1;
            penVelocity[1] = (vy < 0 ? -1 : 1) * fixedSqrt(excessSquared) >> 1;
        }
    }

    private static void computeDriftVector() {
        int driftX = 0;
        int driftY = 0;
        
        // Sum contributions from the next three cells
        int baseIndex = pathIndex;
        for (int i = 1; i <= 3; i++) {
            int nextIndex;
    
            // Wrap circular path
            if (baseIndex > (nextIndex = (baseIndex + i) % pathCells.length)) {
                baseIndex -= pathCells.length;
            }
    
            int prevIndex;
            if ((prevIndex = nextIndex - 1) < 0) {
                prevIndex = pathCells.length - 1;
            }
    
            // Match cell delta to tile
            for (int j = 0; j < directionDeltas.length; j++) {
                // Deltas between neighbouring cells are matched against directionDeltas after the
                // same 181/512 rescale.
                if ((pathCells[nextIndex] - pathCells[prevIndex]) == ((directionDeltas[j] * 181) >> 9)) {
                    // Slant up
                    if (j < 3) {
                        // Nearer cells weigh more: the divisor grows with distance ahead, so the
                        // first cell adds the most.
                        driftY -= (10240 << 1) / (nextIndex + 3 - baseIndex);
                        if (j == 1) {
                            driftY -= (10240 << 1) / (nextIndex + 3 - baseIndex);
                        }
                    }
        
                    // Slant down
                    if (j >= 5) {
                        driftY += (10240 << 1) / (nextIndex + 3 - baseIndex);
                        if (j == 6) {
                            driftY += (10240 << 1) / (nextIndex + 3 - baseIndex);
                        }
                    }
        
                    // Slant left
                    if (j == 0 || j == 3 || j == 5) {
                        driftX -= (10240 << 1) / (nextIndex + 3 - baseIndex);
                        if (j == 3) {
                            driftX -= (10240 << 1) / (nextIndex + 3 - baseIndex);
                        }
                    }
        
                    // Slant right
                    if (j == 2 || j == 4 || j == 7) {
                        driftX += (10240 << 1) / (nextIndex + 3 - baseIndex);
                        if (j == 4) {
                            driftX += (10240 << 1) / (nextIndex + 3 - baseIndex);
                        }
                    }
                }
            }
        }

        // Squared length of the resulting direction
        int lengthSquared = 991232;

        if (absValue(driftX) > absValue(driftY)) {
            // Only set when the minor axis is significant
            if (absValue(driftY) > 1024) {
                int ratio = (absValue(driftX) << 5) / absValue(driftY) << 5;
                int minor = fixedSqrt(lengthSquared / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                aimX = (driftX < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5) >> 10);
                aimY = (driftY < 0 ? -1 : 1) * (minor >> 10);
            }
        }
        else if (absValue(driftY) > absValue(driftX)) {
            // Only set when the minor axis is significant
            if (absValue(driftX) > 1024) {
                int ratio = (absValue(driftY) << 5) / absValue(driftX) << 5;
                int minor = fixedSqrt(lengthSquared / ((ratio >> 5) * (ratio >> 5) + 1 >> 10));
                aimY = (driftY < 0 ? -1 : 1) * ((minor >> 5) * (ratio >> 5) >> 10);
                aimX = (driftX < 0 ? -1 : 1) * (minor >> 10);
            }
        }
        // Equal magnitude - diagonal
        else {
            aimX = ((driftX >= 0) ? 1 : -1) * fixedSqrt(lengthSquared) >> 10;
            aimY = ((driftY >= 0) ? 1 : -1) * fixedSqrt(lengthSquared) >> 10;
        }
    }

    private static void pullPenToPath() {
        // Calculate distance to next segment point
        int pathX = pathCells[pathIndex] % 155;
        int pathY = pathCells[pathIndex] / 155;
        int x = penCell % 155;
        int y = penCell / 155;
        int dx = x - pathX;
        int dy = y - pathY;

        // A difference of exactly one cell counts as none
        if (absValue(dx) == 1) {
            dx = 0;
        }
        if (absValue(dy) == 1) {
            dy = 0;
        }

        int moveX = dx << 10;
        int moveY = dy << 10;

        // Base step depends on the character
        int baseStep = (activeSlot == 0) ? 160 : (activeSlot == 2) ? 96 : 128;

        // Doubled in phase 3, otherwise reduced as gauge grows
        pullStep = (bonusPhase == 3)
                ? baseStep * 2
                : baseStep - ((baseStep * gauge) / 600);

        // Accumulate movement with the fractional remainder
        int vx = clampStep(moveX, 0, pullStep, 4) + pullCarryX;
        int vy = clampStep(moveY, 0, pullStep, 4) + pullCarryY;

        int vxInt = vx >> 10;
        int vyInt = vy >> 10;

        pullCarryX = vx - (vxInt << 10);
        pullCarryY = vy - (vyInt << 10);

        // Step cell by cell, alternating axes, and record each cell
        int stepsX = 0, stepsY = 0;
        // Visits every cell on the way, alternating x and y steps so the path stays
        // staircase-shaped, and logs each one in trailCells.
        for (int i = 0;
            i < (absValue(dx - vxInt) + absValue(dy - vyInt));
            i++) {
            if (stepsX < absValue(dx - vxInt)
                && (i % 2 == 0 || stepsY >= absValue(dy - vyInt))) {
                stepsX++;
                x = x - ((dx - vxInt) < 0 ? -1 : 1);
                penCell = x + (y * 155);
                trailCells[trailLength++] = penCell;
            } else {
                stepsY++;
                y = y - ((dy - vyInt) < 0 ? -1 : 1);
                penCell = x + (y * 155);
                trailCells[trailLength++] = penCell;
            }
        }
    }

    private static void fillGauge(boolean atEdge) {
        if (atEdge) {
            // Reset all tracking state
            penFracX = 0;
            penFracY = 0;
            aimLagX = 0;
            aimLagY = 0;
            aimY = 0;
            aimX = 0;
            penVelocity[0] = 0;
            penVelocity[1] = 0;
            // 599 is one below the 600 limit, which marks the bar as full.
            gauge = 599;
            addMistake();
            return;
        }

        // Nothing to add in phase 3
        if (bonusPhase == 3) {
            return;
        }

        // Multiplier: 3 on the current cell, 6 elsewhere
        int multiplier = squaredDistance(penCell, pathCells[pathIndex]) < 1 ? 3 : 6;

        // Add an amount based on movement velocity
        if ((gauge += (multiplier * (absValue((penVelocity[0] << 9) / 181)
                + absValue((penVelocity[1] << 9) / 181))) >> 20)
                >= 600) {
            gauge = 599;
            addMistake();
        }
    }

    private static void queueLesson(int lesson) {
        queuedLesson = lesson;
        mistakes = 0;
    }

    private static boolean startQueuedLesson() {
        // -1 means no level is queued; the slot is cleared before starting so a level runs only
        // once per queue.
        if (queuedLesson == -1)
            return false;

        int lesson = queuedLesson;
        queuedLesson = -1;
        musicShiftB = -1;

        demoMode = true;
        if (sessionLoaded) {
            applyDefaults(); // begun in the game (a new save's slot intro came first): Skip tutorial, not Quit
        }
        tutorialLesson = lesson;

        // Update max level reached
        if (lesson > optionRecord[7]) {
            optionRecord[7] = (byte) lesson;
        }

        lessonEventsDone = 0;
        tutorialMoney = 20;

        for (int i = 0; i < tutorialUnlocks.length; i++) {
            tutorialUnlocks[i] = 0;
        }

        tutorialUnlocks[1] = 0xFFFFFF;

        // Levels 1 to 3 start scripted scenes at 20, 80 and 140; any other level starts directly.
        if (lesson == 1) {
            setScene(20);
        } else if (lesson == 2) {
            setScene(80);
        } else if (lesson == 3) {
            setScene(140);
        } else {
            startLevel(-1);
        }

        if (tracingInProgress > 0) {
            setViewport(currentJob, 0);
            saveState();
        }

        return true;
    }

    private static void startLevel(int start) {
        if (demoMode) {
            // An activeSlot of -1 forces the no-cursor start.
            if (activeSlot == -1) {
                start = -1;
            }
            demoMode = false;
            selectDroid(activeSlot);
            if (activeSlot >= 0) {
                progressAtStart = progressBySlot[activeSlot] >> 10; // the slot's progress, as selectSlot reads it
            }
        }

        queuedLesson = -1;
        pendingStart = ((start < 0) ? -1 : start);
        switchState(1000);

        // The loaded path ends the session as item 10 (quit) does, which item 19 replaces in the
        // tutorial; the main menu then opens menu 8 for a pending pendingStart.
        if (sessionLoaded) {
            quitSession();
            return;
        }

        goBack();
    }

    private static void showMessageLines(int firstTextId, int lineCount) {
        // Clear any pending messages
        clearNoticeQueue();
        
        // firstTextId = base message ID, lineCount = number of lines to show
        for (int msg = 0; msg < lineCount; msg++) {
            // Enqueue each line with incrementing message IDs
            enqueueNotice(6, firstTextId++, 0, -1);
        }
        
        // Advance to the next scene
        if (tutorialScene < 1000) {
            setScene(tutorialScene + 1);
        }
    }

    private static void tickScene(int tick) {
        // Scenes only run in demo mode
        if (!demoMode) {
            return;
        }
        
        // Accumulate frame time for this scene
        sceneTime += tick;

        switch (tutorialScene) {
            case 21:
                showMessageLines(203, 2);
                break;
            case 41:
                switchMusic(31);
                showMessageLines(214, 3);
                break;
            case 61:
                switchMusic(31);
                showMessageLines(223, 3);
                break;
            case 81:
                showMessageLines(206, 2);
                break;
            case 101:
                updateScreen(peekState());
                int column = 0;
                if (levelTier >= 0) {
                    column = levelTier;
                }
                switchMusic(28 + column);
                showMessageLines(228, 3);
                break;
            case 121:
                showMessageLines(211, 3);
                break;
        }
        
        // Auto-advance to next scene once the message queue is empty
        if (autoAdvance && noticeCount() == 0) {
            autoAdvance = false;
            
            switch (tutorialScene) {
                case 22:
                case 42:
                case 62:
                case 82:
                case 102:
                case 112:
                case 122:
                case 142:
                    if (tutorialScene < 1000) {
                        setScene(tutorialScene + 1);
                    }
                    break;
            }
        }
    }

    private static void setScene(int sceneId) {
        // Jump to a scene and initialize its content and timing.
        tutorialScene = sceneId;
        sceneTime = 0;
        musicFade = 0;
        autoAdvance = false;
        
        switch (tutorialScene) {
            case 20:
                musicShiftB = 0;
                selectDroid(99);
                openMenu(8);
                // Calls itself recursively to reach the following scene in the same frame.
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 40:
                currentJob = 12;
                tracingInProgress = 0;
                chosenItems[0] = -1;
                chosenItems[1] = 2;
                chosenItems[2] = -1;
                if (!sessionLoaded) {
                    leaveRequested = true;
                }
                switchState(kStateTracing);
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 60:
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 80:
                musicShiftB = 0;
                selectDroid(99);
                openMenu(8);
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 100:
            case 110:
                currentJob = 3;
                tracingInProgress = 0;
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 120:
            case 140:
                progressAtStart = 0;
                if (tutorialScene < 1000) {
                    setScene(tutorialScene + 1);
                }
                break;
                
            case 123:
                startTallyStep(0);
                break;
                
            case 130:
                int hasSlot = (activeSlot != -1) ? 1 : 0;
                startLevel(hasSlot - 1);
                break;
                
            case 143:
                startLevel(-1);
                break;
                
            // Scene 70 queues and immediately starts level 2.
            case 70:
                goBack();
                queueLesson(2);
                startQueuedLesson();
                break;
        }
    }

    private static void drawLoadingScreen() {
        int textY;
        if (!loadingComplete) {
            // Clear screen to black
            bufferGraphics.setColor(0);
            bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
            
            // Number of dots to show (cycles through 0-5)
            int i2 = (gameTime % 1800) / 300;
            
            // Draw i2 evenly spaced dots
            int dotX = 90;
            for (int i = 0; i < i2; i++) {
                bufferGraphics.setColor(13290666);
                bufferGraphics.fillRect(dotX - 3, 115, 6, 6);
                dotX += 15;
            }
            return;
        }
        
        // Clear screen to black
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, SCREEN_WIDTH_PX, SCREEN_HEIGHT_PX);
        
        // Calculate centered y-position
        textY = (SCREEN_HEIGHT_PX - getFontHeight(3)) >> 1;
        
        // Base text followed by 0-3 repeats of the suffix
        String loadingText = strings[44];
        // A new suffix appears every 512 ms, cycling through 0 to 3 copies.
        for (int i2 = 0; i2 < (gameTime >> 9) % 4; i2++) {
            loadingText = new StringBuffer().append(loadingText).append(strings[43]).toString();
        }
        
        // Center the text horizontally, leaving room for three suffixes
        drawText(
                3,
                loadingText,
                (SCREEN_WIDTH_PX - measureText(3, strings[44])
                        - measureText(3, strings[43]) * 3) >> 1,
                textY,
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


    private static void enqueueNotice(int kind, int textId, int primaryCommand, int secondaryCommand) {
        Actor notice = noticeRing[noticeTail];
        notice.kind = kind;
        notice.variant = textId;
        notice.primaryCommand = primaryCommand;
        notice.secondaryCommand = secondaryCommand;
        notice.argument = notice.extra = notice.tag = 0;
        notice.phase = notice.timer = 0;
        notice.openDuration = notice.closeDuration = 200;
        notice.wobble = notice.secondFlag = notice.thirdFlag = false;
        newestNotice = noticeTail;
        noticeTail = (noticeTail + 1) % noticeRingSize;
        // starts it at once when it is the front notice
        advanceQueue(0);
    }

    // per-frame timer of the front notice: 0 queued -> 1 opening -> 2 shown; 3 closing -> removed
    private static void advanceQueue(int delta) {
        if (noticeHead == noticeTail) {
            return;
        }
        Actor notice = noticeRing[noticeHead];
        if (notice.phase == 0) {
            // only the front notice owns the text layout, so it is laid out when it reaches the front
            layoutTextBox(5, notice.variant >= 0x8000 ? savedText : strings[notice.variant], 16, 16, 208, 205, 0, 0, 15, true);
            notice.x = textBoxX;
            notice.y = textBoxY;
            notice.width = textBoxWidth;
            notice.height = textBoxHeight;
            notice.phase = 1;
            notice.timer = 0;
            // the nodes that draw the box (16384) and carry its soft keys (16640 left, 16896 right);
            // a notice without soft keys (the award captions of menu 6) leaves taps to the screen below
            noticeNode = createNode(16384, 0, 0, 0, 240, notice.primaryCommand < 0 && notice.secondaryCommand < 0 ? 0 : 320, true);
            setZOrder(noticeNode, Integer.MAX_VALUE);
            addNoticeKey(16640, notice.primaryCommand, 7, 196628, 196616);
            addNoticeKey(16896, notice.secondaryCommand, 233, 196631, 196621);
        }
        notice.timer += delta;
        if (notice.phase == 1 && notice.timer >= notice.openDuration) {
            notice.phase = 2;
            notice.timer = 0;
        } else if (notice.phase == 3 && notice.timer >= notice.closeDuration) {
            finishNotice();
        }
    }

    // A soft-key node of the front notice, labelled with the close (0), yes (1) or no (2) item, bound to its keys.
    private static void addNoticeKey(int type, int command, int x, int keys, int otherKeys) {
        if (command < 0) {
            return;
        }
        String label = strings[shortData[1536 + ((11 + command << 2) + 3)]];
        int width = measureText(3, label);
        int node = createNamedNode(type, noticeNode, label, type == 16640 ? x : x - width, 320 - 86 - getFontHeight(3), width, getFontHeight(3));
        setNodeFlagByte(node, 1, -1);
        queueEvent(node, keys, 1);
        queueEvent(node, otherKeys, 1);
    }

    // A shown notice with soft keys takes the keys: nodes outside it get none (a menu item bound to
    // the same key group would otherwise act first, as bindings run in queue order).
    private static boolean heldByNotice(int node) {
        return noticeHoldsKeys() && getParentNode(node) != noticeNode;
    }

    private static boolean noticeHoldsKeys() {
        return noticeHead != noticeTail
                && (noticeRing[noticeHead].primaryCommand >= 0 || noticeRing[noticeHead].secondaryCommand >= 0);
    }

    // removes the front notice at once and starts the next one; a tutorial scene waiting for its
    // hints (tickScene) moves on once the queue is empty
    private static void finishNotice() {
        if (noticeHead != noticeTail) {
            autoAdvance = true;
            if (hasNode(noticeNode)) {
                removeNode(noticeNode, false);
            }
            noticeRing[noticeHead].phase = 0;
            noticeHead = (noticeHead + 1) % noticeRingSize;
            advanceQueue(0);
        }
    }

    // closes the front notice with its closing animation; advanceQueue removes it afterwards
    private static void closeNotice() {
        if (noticeHead != noticeTail && noticeRing[noticeHead].phase != 3) {
            noticeRing[noticeHead].phase = 3;
            noticeRing[noticeHead].timer = 0;
        }
    }

    // drops every queued notice after the first "keep" ones
    private static void drainNotices(int keep) {
        if (noticeCount() > keep) {
            noticeTail = (noticeHead + keep) % noticeRingSize;
        }
    }

    private static void clearNotices() {
        for (int i = 0; i < noticeRing.length; i++) {
            noticeRing[i].phase = 0;
        }
    }

    // a soft key on the shown notice: 0 closes, 1 confirms, 2 cancels; the menu confirmation maps 1/2 to items 12/13.
    // Close and confirm are the state's OK (the 2301 notices move on by it: nextSequenceStep; notice 90 of 2300).
    private static void handleNoticeInput(Actor notice, int state, int command) {
        closeNotice();
        if (confirmationOpen) {
            activateItem(command == 1 ? 12 : 13, 1);
        } else if (command == 1 && state == kStateTracing) {
            // tracing: after a mistake (notice 276+row) the run goes on; the end (27) pays the job and shows
            // the results; a failed run (294+row) fails the job and leaves as 4400 does (handleSelection, designState 4)
            if (mistakePending) {
                mistakePending = false;
            } else if (runFailed) {
                applyResult(activeSlot, currentJob, false);
                startLevel(0);
            } else if (notice.kind == 4) {
                payJob();
                pushState(kStateResults);
            }
        } else if (command <= 1 && notice.kind != 6) {
            // kind 6 notices only inform (handleSelection, the confirm of state 4400, would queue them again);
            // on 4400 the answer is the confirm by keys too (fire on the screen node: onDesignAction in
            // key mode), as handleKeyEvent confirms 4400 only in pointer mode
            if (state == kStateDesign) handleSelection(); else handleKeyEvent(state, 0);
        } else if (command == 2 && state == kStateTracing) {
            // the other answer to a failed run (294+row; 4400's out-of-tries notice has none): the drawing again, as item 18
            restartTracing();
        } else if (command == 2 && state == kStateChooseCharacter) {
            // "no" to notice 49 (start a maxed slot over) ends the question
            setSlotPickMode(3);
        }
    }

    // yes/no question of a menu item with value 1 (requestConfirmation); shown as notice 0x8005 by onMenuEvent (event 2)
    private static void showDialog(String title, String text, int type) {
        savedText = title + "\n\n" + text;
    }

    // A box in the loading box's style: black shadow, grey fill, white border.
    private static void paintBlock(int x, int y, int width, int height) {
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(x - 1, y + 2, width, height);
        bufferGraphics.setColor(7829367);
        bufferGraphics.fillRect(x, y, width, height);
        bufferGraphics.setColor(16777215);
        bufferGraphics.drawRect(x, y, width, height);
    }


    // Switch to game state n at once: the state stack is emptied (no pop re-entry) and n pushed; a negative n only empties it.
    private static void switchState(int state) {
        stateDepth = 0;
        if (state >= 0) {
            pushState(state);
        }
    }

    // brakeForce is the menu's selection; requestConfirmation keeps it in playerHealth for items 12 and 13.
    private static void setSelection(int index, boolean leaving) {
        brakeForce = index;
    }

    // Clearing menuLaidOut lays the menu text out again on the next build.
    private static void invalidateMenu() {
        menuLaidOut = false;
    }

    // Hiding the menu UI raises the leave flag (leaveRequested), so screen 8 hands over to the game
    // (run() switches to game mode).
    private static void setMenuVisible(boolean visible) {
        leaveRequested = !visible;
    }

    // Only called with false as menu 0 draws its pointer node; no field shows what it would hide, so it does nothing.
    private static void updateHudVisibility(boolean visible) {
    }

    // Items 9 and 18: leave the menus for the game, as item 9 of kind 2 does.
    private static void leaveMenus() {
        leaveRequested = true;
    }

    // Item 10: quit to the main menu. The menus are left with the session marked over (sessionOver), so
    // updateSession ends it and the main menu comes back.
    private static void quitSession() {
        sessionOver = true;
        leaveRequested = true;
    }

    // Item 18 while tracing: a new run as the match starts one (handleSelection: mistakes 0, the stage loaded by enterState);
    // the pause menu is still up, so enterState would drop a 4200 entry.
    private static void restartTracing() {
        mistakes = 0;
        loadStage();
    }


    private static boolean isWidgetIdle(int id) {
        return (actorPool[findActorSlot(id)].stateFlags & 1) == 0;
    }

    private static void resetSpriteState(int id) {
        actorPool[findActorSlot(id)].timer = -2;
    }

    private static void drawBar(int x, int y, int value, int max) {
        bufferGraphics.setColor(13360088);
        bufferGraphics.fillRect(x, y, 64, 23);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(x, y, value * 64 / max, 23);
    }

    private static void drawBarIcon(int x, int y, int icon) {
        bufferGraphics.setColor(13360088);
        bufferGraphics.drawRect(x, y, 39, 22);
    }

    private static void drawArrow(int x, int y, int angle) {
        int step = angle >> 7 & 0x1ff;
        bufferGraphics.drawLine(x, y, x - (sineTable[step] * 10 >> 10), y + (sineTable[step + 128 & 0x1ff] * 10 >> 10));
    }

    private static void drawCounter(int x, int y, int count) {
        drawText(5, String.valueOf(count), x, y, 20);
    }

    private static void drawLabel(int x, int y, String text) {
        drawBackdrop(29, 31, x, y, measureText(5, text), false);
        drawText(5, text, x, y, 33);
    }

    private static void drawBackdrop(int frameLeft, int frameRight, int x, int y, int width, boolean flag) {
        drawFrame(frameLeft, x - (width >> 1), y, 40, 0);
        drawFrame(frameRight, x + (width >> 1), y, 36, 0);
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(x - (width >> 1), y - getSpriteHeight(frameLeft), width, getSpriteHeight(frameLeft));
    }

    private static void drawPointer(int x, int y, int anchor) {
        bufferGraphics.setColor(13360088);
        bufferGraphics.drawRect(x - getOriginX(anchor, 16), y - getOriginY(anchor, 16), 15, 15);
    }

    private static void drawSlotBack(int x, int y, int width, int height) {
        bufferGraphics.setColor(13360088);
        bufferGraphics.drawRect(x, y, width - 1, height - 1);
    }

    private static void drawPanelFrame(int x, int y, int height) {
        bufferGraphics.setColor(13360088);
        bufferGraphics.drawRect(x, y, 239, height - 1);
    }


    // Resource bits of the sound banks 1..4; sprite group g (2..8) is bit 1 << (g + 7), string group 3 is bit 1.
    private static final int[] SOUND_BANK_BITS = {1, 512, 32768, 65536};

    private static void loadResources(int mask) {
        for (int g = 2; g <= 8; g++) {
            if ((mask & 1 << g + 7) != 0) {
                loadSpriteGroup(g);
            }
        }
        for (int b = 1; b <= 4; b++) {
            if ((mask & SOUND_BANK_BITS[b - 1]) != 0) {
                loadSoundData(b);
            }
        }
        if ((mask & 1) != 0) {
            loadStrings(3);
        }
        loadedResources |= mask;
    }

    private static void releaseResources(int mask) {
        for (int g = 2; g <= 8; g++) {
            if ((mask & 1 << g + 7) != 0) {
                unloadSpriteGroup(g);
            }
        }
        for (int b = 1; b <= 4; b++) {
            if ((mask & SOUND_BANK_BITS[b - 1]) != 0) {
                unloadSoundData(b);
            }
        }
        if ((mask & 1) != 0) {
            clearStrings(3);
        }
        loadedResources &= ~mask;
    }

    private static String soundFormat(int track) {
        switch (byteData[track + 2325]) {
            case 1:
                return "audio/midi";
            case 3:
                return "audio/x-wav";
            case 4:
                return "audio/amr";
            case 9:
                return "audio/mpeg";
            case 15:
                return "audio/aac";
            case 16:
                return "audio/mp4";
        }
        return null;
    }

    private static int createSound(String name, String format) {
        stopSound();
        try {
            player = Manager.createPlayer(instance.getClass().getResourceAsStream("/" + name), format);
            player.prefetch();
            player.addPlayerListener(playerListener);
            return player.hashCode();
        } catch (Exception ex) {
            player = null;
            return -1;
        }
    }

    private static boolean isSoundActive(int sound) {
        return sound != -1 && player != null && player.hashCode() == sound;
    }

    private static void setLoopCount(int sound, int count) {
        if (isSoundActive(sound)) {
            try {
                player.setLoopCount(count);
            } catch (Exception ex) {
            }
        }
    }

    private static void setVolume(int sound, int volume) {
        if (isSoundActive(sound)) {
            try {
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(volume * 100 >> 7);
            } catch (Exception ex) {
            }
        }
    }

    private static void startSound(int sound, int unused, int unused2) {
        if (isSoundActive(sound)) {
            try {
                player.start();
            } catch (Exception ex) {
            }
        }
    }

    private static void stopSound(int sound) {
        if (isSoundActive(sound)) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
            }
            player = null;
        }
    }

    private static RuntimeException rethrow(Throwable t) {
        if (t instanceof Error) {
            throw (Error) t;
        }
        if (t instanceof RuntimeException) {
            return (RuntimeException) t;
        }
        return new RuntimeException(t.toString());
    }


    private static void updateInput() {
        // A held tap (code 251) is a touch drag, handled by handleKeyInput and setTouchTarget.
        if (peekState() != kStateTracing || tracingPhase != 2 && tracingPhase != 4 || mistakePending || isKeyHeld(251)) {
            return;
        }
        int dx = isKeyHeld(131076) ? -1 : isKeyHeld(131078) ? 1 : 0;
        int dy = isKeyHeld(131072) ? -1 : isKeyHeld(131074) ? 1 : 0;
        if (dx != 0 || dy != 0) {
            steering = true;
            if (tracingPhase == 4) {
                // Wiping: the 28x28 window moves on from where it is drawn, as under a held touch (mode 2).
                wipeMode = 2;
                setTouchTarget((wipeX >> 10) + dx * 2, (wipeY >> 10) + dy * 2);
            } else {
                setTouchTarget(penScreenX + dx * 90, penScreenY + dy * 90);
            }
        } else if (steering) {
            steering = false;
            if (tracingPhase == 4) {
                // as a touch release while wiping (handleKeyInput): the window eases back to its rest
                parkWipeCursor(false);
                wipeMode = 3;
            } else {
                setAim(0, 0);
            }
        }
    }

    private static void resetSlot(int slot) {
        // Level 0 again. maxedSlots keeps the maxed bit, so slot 2 stays unlocked; prepareSlot refills it.
        slotLevels[slot] = 0;
        grantedJobsBySlot[slot] = 0;
        cardCounts[slot] = 0;
    }

    private static void resetSelection() {
        // cardCounts 0 marks a slot that was never started; applyResult keeps it at 1 or more afterwards.
        activeSlot = -1;
        maxedSlots = 0;
        fillArray(slotLevels, 0);
        fillArray(grantedJobsBySlot, 0);
        fillArray(dealCountBySlot, 0);
        fillArray(cardCounts, 0);
        fillArray(offeredJobs, -1);
        fillArray(jobStats, 0);
        fillArray(tourLevels, -1); // no last design yet: hasSeenTour() tests >= 0
    }

    private static void prepareSlot(int slot) {
        // First pick of a slot: 2 cards (a failure lowers the count to 1 at minimum, a success raises 1 to 2;
        // with 3 cards the 3 level-0 types leave removeCard no type to refill), then rerollJobTypes rolls
        // level 0: progress 0, money 100, 3 job types, the cards.
        if (cardCounts[slot] == 0) {
            cardCounts[slot] = 2;
            rerollJobTypes(slot);
        }
    }

    // Credits a finished job before the results show it: the base of 50 that the tally draws plus the
    // criteria rewards go to the character's money, the "+n" of the tally (item 307: progressGain whole
    // units; progress is 10-bit fixed point) to its progress; applyResult then offers the level-up job
    // once the progress is full, or raises the level when this was that job.
    private static void payJob() {
        if (!demoMode) {
            jobPay = 50;
            for (int i = 0; i < 4; i++) {
                jobPay += criterionRewards[i];
            }
            moneyBySlot[activeSlot] += jobPay;
            progressBySlot[activeSlot] += progressGain << 10;
            applyResult(activeSlot, currentJob, true);
        }
    }


    // 30 for 4100/4200, 6 for 4400; run() sleeps a fixed 10 ms and reads no frame delay (lastActivityMillis is its idle clock).
    private static void setFrameDelay(int delay) {
    }

    // 99 in tutorial scenes 20 and 80, the slot when the tutorial ends; nothing reads a chosen slot or a 99 from it.
    private static void selectDroid(int slot) {
    }

    // Never runs: updateBoard calls it only while exitReached is false, and the 2205 build sets it before boardPhase is 1.
    private static void resetWidgets() {
    }

    // Runs before levelTier takes the new column; nothing shows what it changes with the old one.
    private static void shiftColumn(int column) {
    }

    // 1 before resetInput on a card press; no field holds an input delay.
    private static void setInputDelay(int delay) {
    }

    // Runs as a session loads (applyDefaults) and as it ends (updateSession); nothing shows which HUD it refreshes.
    private static void refreshHud() {
    }

    // Lesson 1's first card details, right before setScene(40) starts its tracing; nothing shows what it starts.
    private static void startIntro() {
    }

    // -1 on Back from 2100 outside a session; nothing shows which selection it clears.
    private static void setMenuSelection(int selection) {
    }

    // Never runs: updateState calls it only while animVisible is set, and nothing sets animVisible.
    private static void rebuildView() {
    }

    // Item 24 of menu 0: nothing shows what it opens (4100, also entered by nothing, draws no design there).
    private static void openExtras() {
    }

    // Menu 0 shown with tracingInProgress > 0 still pending; nothing shows what it flushes.
    private static void flushPending(boolean flush) {
    }

    // Last on the tracing screen's top strip (gauge, counter, meter); nothing shows what else it draws.
    private static void drawHud() {
    }

    // Fire on the card's details (the strip 4864, bound to fire; its close button has the right soft key) in key
    // mode: the start button's job, the card shown (toggleCardDetails opened the strip at selectedJob's card)
    private static void startJobFromDetails() {
        startJob();
    }

    // Reached only with menu id -1 on top (isNoMenu), which no openMenu call pushes by code; nothing shows what it does.
    private static void canHandleKey() {
    }

    // Asks for a full repaint of the screen on the next frame.
    private static void markRepaint(boolean redraw) {
        blinkOn = redraw;
    }

    // The picture of a job type: the same per-type table that the main menu's Play button reads.
    private static int lookupFrame(int type, boolean large) {
        return iconTable[type];
    }
}
