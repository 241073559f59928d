import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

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
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[39206];
    private static int paletteIndex;
    private static boolean transposed;
    private static int imageWidth;
    private static int imageHeight;
    // untransformed copy of the current sprite's pixels
    private static byte[] imageData = new byte[39206];
    private static int pixelOffset;
    private static Image[] images = new Image[626];
    private static int[] colorTable = new int[625];
    private static int dataOffset;
    private static int frameTick = 0;
    private static int frameCount = 0;
    private static int pendingAction = 0;
    private static int stepSize = 1;
    private static boolean[] keyFlags;
    private static int flagCount;
    private static byte[][] dataChunks;
    private static PlayerListener playerListener = new SoundListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean musicPlaying = false;
    private static Font largeFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static Font menuFont = Font.getFont(64, 1, 16);
    private static Font smallFont = Font.getFont(0, 0, 8);
    private static int pendingState = -1;
    private static int nextState = -1;
    private static Graphics graphics = null;
    private static int screenWidth;
    private static int screenHeight;
    private static int halfWidth;
    private static int halfHeight;
    private static int viewLeft;
    private static int viewTop;
    private static int viewWidth;
    private static int viewHeight;
    private static boolean fullRedraw;
    private static int state;
    private static boolean stateChanged;
    private static int stateTimer;
    private static int subState;
    private static int menuState;
    private static int previousMenuState;
    private static int transitionTimer;
    private static int[] softKeyCodes = new int[4];
    private static byte[] resourceData;
    private static byte[] resourceIndex;
    // sprite group starts at 833, first image of each sprite at 843
    private static short[] spriteTable;
    private static int[] spriteOffsets;
    private static boolean loadingComplete;
    private static boolean loadingStarted;
    private static byte language;
    private static boolean vibraEnabled;
    private static int resourceOffset;
    private static int resourceLength;
    private static int resourceId;
    private static int loadProgress;
    private static int loadTotal;
    private static boolean resourceOpen;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[417];
    private static boolean stringsLoaded = false;
    private static boolean saveExists;
    private static int[] levelScores = new int[20];
    private static boolean[] unlockedItems = new boolean[304];
    private static boolean[] levelUnlocked = new boolean[20];
    private static int totalScore = 0;
    private static boolean dataChanged;
    private static Graphics bufferGraphics;
    private static Graphics overlayGraphics;
    private static boolean paused = false;
    private static boolean hidden;
    private static ByteArrayOutputStream byteOut;
    private static DataOutputStream dataOut;
    private static ByteArrayInputStream dataStream;
    private static DataInputStream inputStream;
    private static boolean active;
    private static boolean isActive;
    private static boolean isLoaded;
    public static boolean audioEnabled;
    private static boolean running;
    private static GameMidlet midlet;
    public static Thread gameThread;
    private static GameScreen instance;
    private static int frameDelay;
    private static Object lock = new Object();
    private static boolean bgmPlaying;
    private static boolean introDone;
    private static boolean creditsShown;
    private static boolean fireHeld;
    private static boolean hasSaveData;
    private static boolean hasSelection;
    private static int tickCount;
    private static int[] buttonIds = new int[5];
    private static int[] enemyStats = new int[5];
    private static int[] buttonStates = new int[9];
    private static int focusIndex;
    private static int gridHeight;
    private static int itemCount;
    private static int currentLevel2;
    private static int cameraX;
    private static int cameraY;
    private static int spare;
    private static int bestScore;
    private static int comboCount;
    private static String currentText;
    private static boolean paused2;
    private static boolean flagA;
    private static int inputMode;
    private static Actor2[] actorPool;
    private static int actorCount;
    private static int[] actorTypes;
    private static int cellWidth;
    private static int[] coinValues;
    private static int boardX;
    private static int alphaLevel;
    private static int anchorZ;
    private static int anchorX;
    private static int anchorY;
    private static int anchorX2;
    private static int anchorY2;
    private static int comboCount2;
    private static int animFrame;
    private static int ammo;
    private static int boostTimer;
    private static int fuel;
    private static int activeActor;
    private static int elapsedTicks;
    private static int buttonCount;
    private static Enemy[] eventQueue;
    private static int eventCount;
    private static int currentNode;
    private static int cameraLeft;
    private static int cameraTop;
    private static int cameraBottom;
    private static int cameraRight;
    private static int animOffset;
    private static int brakeForce;
    private static int playerHealth;
    private static int playerMaxHealth;
    private static int idleTicks;
    private static int flingVelocity;
    private static int flingAccum;
    private static int keyState;
    private static int bulletCount;
    private static int bulletSpeed;
    private static boolean gameLost;
    private static int checkpointX;
    private static int checkpointY;
    private static int dragDelta;
    private static boolean getColorForId;
    private static String errorText;
    private static short[] levelTiles = new short[1200];
    private static short[] itemStarts = new short[200];
    private static short[] itemData = new short[80];
    private static int runCount;
    private static int itemDataCount;
    private static int itemTotal;
    private static int itemLimit;
    private static int itemSpacing;
    private static int contentHeight;
    private static int pageWidth;
    private static int savedLeft;
    private static int viewY;
    private static int scrollX;
    private static int pageSize;
    private static int lastItemIndex;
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
    private static int itemPadding;
    private static int barX2;
    private static int currentIndex;
    private static boolean isLayoutReady;
    private static Random random;
    private static int[] hitRegions;
    private static int[] frameOffsets;
    private static int regionCount;
    private static byte[] levelFlags;
    private static int[] eventQueue2;
    private static int menuCursor;
    private static int levelImageId;
    private static int menuIndex;
    private static boolean facingLeft;
    private static boolean levelImageIndex;
    private static int pageId;
    private static int pageStep;
    private static boolean hasPendingKey;
    private static int[] hitboxes;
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
    private static int homeTarget;
    private static int hudY;
    private static int hudScale;
    private static int hudAlpha;
    private static int[] hudOffsets;
    private static boolean dialogOpen;
    private static int cursorIndex;
    private static boolean confirmSelected;
    private static boolean cancelSelected;
    private static boolean cancelPending;
    private static int[] candidateBuf;
    private static boolean inventoryOpen;
    private static int inventoryIndex;
    private static int inventorySize;
    private static short[] frameTable;
    private static int displayFlags;
    private static short[] sineTable;
    private static int buttonWidth;
    private static int enemyIndex;
    private static boolean enemyActive;
    private static int drawCount;
    private static short[] iconTable;
    private static short[] bossTable;
    private static short[] effectTable;
    private static int bossIndex;
    private static int[] boardFlags;
    private static int activeSlot;
    private static int activeRow;
    private static int bossDamage;
    private static int activeColumn;
    private static int[] colOffsets;
    private static int[] posYs;
    private static int[] handleKeyEvent;
    private static int[] scoreTable;
    private static int cursorRow;
    private static int cursorCol;
    private static int cursorStep;
    private static int activeRow2;
    private static int activeIndex;
    private static int[] cursorPath;
    private static int pathLength;
    private static int[] cellOffsets;
    private static int[] collisionMap;
    private static int[] decoMap;
    private static int[] aTable;
    private static int[] bTable;
    private static int[] cTable;
    private static int[] dTable;
    private static int bonusA;
    private static int bonusB;
    private static int[] levelRewards;
    private static int bannerState;
    private static int fadeStep;
    private static int fadeTarget;
    private static int columnStart;
    private static int columnEnd;
    private static boolean fading;
    private static int overlayId;
    private static int lastChoice;
    private static int overlayCount;
    private static boolean soundSelected;
    private static int dragStartX;
    private static int dragStartY;
    private static boolean exitReached;
    private static boolean boardReady;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth2;
    private static int itemCount2;
    private static int activeColumn2;
    private static int bestScore4;
    private static int combo;
    private static int lockCount;
    private static int pendingValue;
    private static int pickupValue;
    private static boolean pickupActive;
    private static int[] columnValues;
    private static boolean checkpointReached;
    private static boolean animating;
    private static int activeCard;
    private static int[] bonusPoints;
    private static int[] bonusTimers;
    private static int[] bonusTargets;
    private static byte[] animData;
    private static int animTimer2;
    private static int saveVersion;
    private static int bestScore3;
    private static int currentLevel3;
    private static int nextScore;
    private static int saveCount;
    private static int loadSlot;
    private static int lastReward;
    private static int loadChecksum;
    private static int loadLength;
    private static int loadOffset;
    private static Animation[] animations;
    private static int animFrame2;
    private static int animSpeed;
    private static int animCount;
    private static boolean animLoop;
    private static boolean animPaused;
    private static boolean animReverse;
    private static int animStart;
    private static int animEnd;
    private static int animX;
    private static int animY;
    private static int animScale;
    private static boolean animVisible;
    private static boolean animFinished;
    private static int animRotation;
    private static int animAlpha;
    private static int animDelay;
    private static int animTimer;
    private static int animSeq;
    private static boolean animBlocking;
    private static int animSpeedX;
    private static int animSpeedY;
    private static boolean cameraLocked;
    private static int camX0;
    private static int camY0;
    private static int animFrame3;
    private static int touchX;
    private static int touchY;
    private static int cameraZoom;
    private static int cameraRoll;
    private static int camX;
    private static int camY;
    private static int cameraBoundsX;
    private static int cameraBoundsY;
    private static int cameraDeadzone;
    private static int cameraSmoothing;
    private static int[] cameraHistory;
    private static byte[] actionTable;
    private static byte[] dataB;
    private static byte[] dataC;
    private static byte[] dataD;
    private static byte[] dataE;
    private static int markerIndex;
    private static int lapScore;
    private static int mixPitch;
    private static int mixDelay;
    private static int mixRate;
    private static int mixPhase;
    private static int mixStep;
    private static int mixGain;
    private static int mixMark;
    private static int decayTicks;
    private static boolean finishReached;
    private static int scrollStep;
    private static int cursorX2;
    private static int cursorY2;
    private static int soundPan;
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
    private static int[] cellFlags;
    private static byte[] mapBytes;
    private static int[] curveBounds;
    private static int cellCount;
    private static int mapHeight;
    private static int mapOffset;
    private static int mapDepth;
    private static int dwellStat;
    private static int loadedStage;
    private static boolean mapPainted;
    private static boolean demoMode;
    private static int musicChannel;
    private static int activeLevel;
    private static boolean autoAdvance;
    private static int demoTick;
    private static int musicBar;
    private static int musicFade;
    private static int achievementFlags;
    private static int creditPool;
    private static int[] compactSlotStates;
    private static int achievementBits;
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
        readBuffer[offset] = (byte) (value >> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16);
        readBuffer[offset + 2] = (byte) (value >>> 8);
        readBuffer[offset + 3] = (byte) value;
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
        writeBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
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
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(chunkTypeHeader, 13);
        // Palette entry 0 is never filled from palettes. The loop starts at 1 and writes entry i
        // at byte i * 3.
        for (int i = 1; i < palettes[paletteId].length; i++) {
            // RGB565 to RGB888
            short color = palettes[paletteId][i];
            // Top bits are replicated into the low bits so the full range maps to full range. Red
            // 31 gives 248 + 7 = 255, and green 63 gives 252 + 3 = 255.
            int red = color >> 11 & 0x1f;
            readBuffer[i * 3] = (byte) ((red << 3) + (red >> 2));
            int green = color >> 5 & 0x3f;
            readBuffer[i * 3 + 1] = (byte) ((green << 2) + (green >> 4));
            int blue = color & 0x1f;
            readBuffer[i * 3 + 2] = (byte) ((blue << 3) + (blue >> 2));
        }
        writeChunk(chunkTypePalette, palettes[paletteId].length * 3 + 3);
        // tRNS holds a single alpha byte, so it applies to palette index 0 only. Every other index
        // stays opaque.
        writeChunk(trnsChunk, 1);
        // This is the distance from pixelOffset to where pixel reading starts. flipImage and
        // transposeImage read imageData from this point.
        dataOffset = offset - pixelOffset;
        // zlib header
        readBuffer[0] = 120;
        readBuffer[1] = -38;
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
            // readBuffer[0..4]. That makes 4092 bytes, which fits the 4096-byte chunk buffer.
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
                readBuffer[i + 5] = (byte) value;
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
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }
            // LEN is little-endian. For 4087 the bytes are 0xF7 and 0x0F.
            readBuffer[1] = (byte) blockLength;
            readBuffer[2] = (byte) (blockLength >>> 8);
            // NLEN is the ones' complement of LEN. Decoders reject a block when it does not match.
            readBuffer[3] = (byte) (0xffff - blockLength);
            readBuffer[4] = (byte) (0xffff - blockLength >>> 8);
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
        // imageData.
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
                pixelBuffer[target] = imageData[source];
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
                pixelBuffer[target] = imageData[source];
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
        int index = spriteTable[sprite + 843];
        if (transform != 0) {
            int code;
            do {
                // Reaching the end marker returns the last image of the sprite. An unknown
                // transform therefore gives a variant rather than the base image.
                if ((code = colorTable[index]) == 15) {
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
        int frame = findFrame(sprite, 0);
        return images[frame].getHeight();
    }

    private static int getSpriteWidth(int sprite) {
        int frame = findFrame(sprite, 0);
        return images[frame].getWidth();
    }

    private static void loadSpriteGroup(int group) {
        int index = spriteTable[group + 833];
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
            for (; index < spriteTable[833 + (group + 1)]; index = readImage(index)) {
                updateLoading(2, index);
            }
            closeResource();
            return;
        } catch (Exception ex) {
            return;
        }
    }

    private static void unloadSpriteGroup(int group) {
        // Only the images are dropped. Palettes and colorTable entries stay in memory.
        for (int i = spriteTable[group + 833]; i < spriteTable[833 + (group + 1)]; i++) {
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
            readPacked(start, size, pixelBuffer);
            transposed = false;
            pixelOffset = start;
            // Keep an untransformed copy, because each transformed variant below overwrites the
            // pixels in pixelBuffer and must start again from the original.
            for (int i = 0; i < size; i++) {
                imageData[i] = pixelBuffer[i + start];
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
                        pixelBuffer[i + pixelOffset] = imageData[i];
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
                    // colorTable[k] holds the transform code of image k + 1. The base image has no
                    // entry of its own, and findFrame relies on that offset.
                    colorTable[index] = transforms[t];
                    index++;
                }
                // The end marker is written only when the sprite has variants. It sits in the slot
                // after the last transform code.
                colorTable[index] = 15;
            }
        } catch (Exception ex) {}
        // Skips the base image plus every variant, giving the first free index for the next
        // sprite.
        return index + 1;
    }
}
