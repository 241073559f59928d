import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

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

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] CRC_TABLE;
    private static int pngWidth;
    private static int pngHeight;

    // PNG chunk type names.
    private static byte[] PNG_HEADER_IHDR = "IHDR".getBytes();
    private static byte[] PNG_HEADER_IEND = "IEND".getBytes();
    private static byte[] PNG_HEADER_IDAT = "IDAT".getBytes();

    private static short[][] palettes;
    private static boolean tablesInitialized = false;
    private static byte[] chunkBuffer = new byte[4096];
    private static byte[] mainSpriteSheet = new byte[39206];
    private static int chunkLength;
    private static int chunkPosition;
    private static byte[] pixelBuffer = new byte[39206];
    private static Image[] images = new Image[626];

    // State of the sound that is currently playing: start time, priority, length and loop count.
    private static int animFrame4 = 0;
    private static int tickCount2 = 0;
    private static int phase = 0;
    private static int animSpeed2 = 1;

    // Per-bank flags indicating whether each sound bank's data is loaded into memory.
    private static boolean[] loadedFlags;
    private static int currentLevel4;
    private static byte[][] dataChunks;

    // Audio playback state.
    private static PlayerListener playerListener = new PlaybackListener();
    private static Player player;
    private static VolumeControl volumeControl;
    private static boolean musicOn = false;

    // Fonts used for drawing text.
    private static Font font = Font.getFont(64, 1, 16);
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font fontLarge = Font.getFont(64, 1, 16);
    private static Font captionFont = Font.getFont(0, 0, 8);

    // Font last set on a graphics context, to avoid setting it again.
    private static int focusIndex2 = -1;
    private static int hoverIndex = -1;
    private static Graphics graphics = null;

    // Current clip rectangle.
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;

    // Frame timing state.
    private static int frameCount;
    private static int elapsedMs;
    private static int rowHeight;
    private static int frameDelta;
    private static boolean needsRedraw;
    private static int cursorX3;
    private static boolean gameOver;
    private static int lives;
    private static int dragDistance;
    private static int energy;
    private static int ammo;
    private static int cursorY;
    private static int[] keyStates = new int[4];

    private static byte[] options;
    private static byte[] alphaBytes;
    private static short[] shortTable;
    private static int[] intTable;
    private static boolean loadingActive;
    private static boolean vibrateEnabled;
    private static int pointerX;
    private static int pointerY;
    private static int cellH;
    private static int baseHeight;
    private static DataInputStream resourceStream;
    private static String[] strings = new String[417];
    private static boolean initDone = false;
    private static boolean soundOn;

    // Queue of key events: key codes and whether each one is a press.
    private static int[] keyQueue = new int[20];
    private static boolean[] flagTable = new boolean[304];
    private static boolean[] buttonHeld = new boolean[20];
    private static int currentLevel = 0;
    private static boolean focusLost;
    private static Graphics canvasGraphics;
    private static boolean isActive;
    public static boolean audioEnabled;
    private static boolean paused;
    private static GameScreen instance;
    private static int animStep;
    private static Object lock = new Object();
    private static boolean creditsShown;
    private static boolean fireHeld;
    private static boolean levelImageIndex;
    private static int lastUpdateMillis;

    // Screen dimensions.
    private static final int SCREEN_WIDTH_PX = 240;
    private static final int SCREEN_HEIGHT_PX = 237;

    /**
     * Draws part of a frame: the frame is shifted by the offset and clipped to the
     * given rectangle inside the current clip.
     */
    private static void animFrameXY(int frame, int x, int y, int anchor, int width, int height, int offsetX, int offsetY) {
        // Draws nothing when the frame lies wholly off screen; otherwise the clip is narrowed to
        // the intersection with the saved clip and restored afterwards.
        int left = x - getOriginX(anchor, width);
        int top = y - getOriginY(anchor, height);
        if (left < SCREEN_WIDTH_PX && top < SCREEN_HEIGHT_PX && left + width >= 0 && top + height >= 0) {
            int clipLeft = left;
            int clipTop = top;
            int clipRight = left + width;
            int clipBottom = top + height;
            if (clipLeft < clipX) {
                clipLeft = clipX;
            }

            if (clipTop < clipY) {
                clipTop = clipY;
            }

            if (clipRight > clipWidth + clipX) {
                clipRight = clipWidth + clipX;
            }

            if (clipBottom > clipHeight + clipY) {
                clipBottom = clipHeight + clipY;
            }

            canvasGraphics.setClip(clipLeft, clipTop, clipRight - clipLeft, clipBottom - clipTop);
            drawFrame(frame, left - offsetX, top - offsetY, 0, 0);
            applyClip();
        }
    }

    private static void drawFrame(int frame, int x, int y, int anchor, int transform) {
        int width = getFrameWidth(frame);
        int height = getFrameHeight(frame);
        // Rotating transforms swap width and height.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }

        int drawX = x - getOriginX(anchor, width);
        int drawY = y - getOriginY(anchor, height);
        int imageIndex = findFrameIndex(frame, transform);
        canvasGraphics.drawImage(images[imageIndex], drawX, drawY, 0);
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

    private static void loadSoundData(int soundRecordIndex) {
        // The sound tables are created lazily on the first load or unload; before that, stopSound
        // and unloadSoundData do nothing.
        if (!musicOn) {
            player = null;
            currentLevel4 = -1;
            loadedFlags = new boolean[5];
            dataChunks = new byte[7][];

            for (int i = 0; i < 5; ++i) {
                loadedFlags[i] = false;
            }

            musicOn = true;
        }

        // Loading a bank that is already loaded does nothing, so repeated calls are cheap.
        if (loadedFlags[soundRecordIndex]) {
            return;
        }

        int j1 = shortTable[soundRecordIndex + 1419];
        int k1 = shortTable[soundRecordIndex + 1414];
        int totalSize = intTable[j1 + 4];

        try {
            openResource("s", totalSize);

            // Tracks must be read in index order because the stream is sequential; data the bank
            // does not keep is skipped rather than read.
            for (int trackIndex = j1; trackIndex < j1 + k1; ++trackIndex) {
                checkFrameTimer(3, trackIndex);
                byte typeCode = alphaBytes[trackIndex + 2325];
                int dataSize = intTable[trackIndex + 74];
                switch (typeCode) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 15:
                    case 16:
                        int dataIndex = shortTable[trackIndex + 1424];
                        // Chunks shared between banks are read only once; an already loaded chunk
                        // is skipped by reading past it in the stream.
                        if (dataChunks[dataIndex] == null) {
                            dataChunks[dataIndex] = new byte[dataSize];
                            readFully(0, dataSize, dataChunks[dataIndex]);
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
            loadedFlags[soundRecordIndex] = true;
        } catch (Exception ex) {
        }
    }

    private static void unloadSoundData(int soundRecordIndex) {
        if (!musicOn) {
            return;
        }

        int i = soundRecordIndex;
        if (loadedFlags[i]) {
            int j = shortTable[i + 1419];
            int k = shortTable[i + 1414];
            // The playing track belongs to this bank, so it is stopped before its data is
            // released.
            if (j <= currentLevel4 && j + k > currentLevel4) {
                stopSound();
            }
        }

        if (loadedFlags[soundRecordIndex]) {
            int j1 = shortTable[soundRecordIndex + 1419];
            int k1 = shortTable[soundRecordIndex + 1414];

            for (int trackIndex = j1; trackIndex < j1 + k1; ++trackIndex) {
                // Type 11 (tone sequences) is not in this list, so tone data stays in memory after
                // the bank is unloaded.
                switch (alphaBytes[trackIndex + 2325]) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 15:
                    case 16:
                        int dataIndex = shortTable[trackIndex + 1424];
                        dataChunks[dataIndex] = null;
                }
            }

            loadedFlags[soundRecordIndex] = false;
        }
    }

    private static void playSound(int dataIndex, String mimeType, int loopCount) {
        stopSound();

        try {
            byte[] soundData = dataChunks[dataIndex];
            player = Manager.createPlayer(new ByteArrayInputStream(soundData), mimeType);
            player.prefetch();
            player.addPlayerListener(playerListener);
            setVolume(options[2]);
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

    private static void playSoundEffect(int musicRecordIndex, int actionType, int loopCount) {
        byte typeCode = alphaBytes[musicRecordIndex + 2325];
        if (options[0] == 0 || typeCode == 0) {
            return;
        }

        // A lower-priority sound does not interrupt one that is still playing.
        if (actionType >= tickCount2 || animSpeed2 > 0 && elapsedMs >= animFrame4 + animSpeed2 * phase) {
            stopSound();
            int dataIndex = shortTable[musicRecordIndex + 1424];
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
                    // For tones the index selects a byte tone sequence in dataChunks that is
                    // passed to ToneControl instead of a stream.
                    short toneData = (short) dataIndex;
                    stopSound();

                    try {
                        player = Manager.createPlayer("device://tone");
                        player.realize();
                        ToneControl toneControl = (ToneControl) player.getControl("ToneControl");
                        byte[] toneSequence = dataChunks[toneData];
                        toneControl.setSequence(toneSequence);
                        setVolume(options[2]);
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
            currentLevel4 = musicRecordIndex;
            animFrame4 = elapsedMs;
            tickCount2 = actionType;
            phase = intTable[musicRecordIndex + 39];
            animSpeed2 = loopCount;
        }
    }

    private static void stopIfTrack(int trackIndex) {
        if (trackIndex == currentLevel4) {
            stopSound();
        }
    }

    private static void stopSound() {
        animFrame4 = 0;
        tickCount2 = 0;
        phase = 0;
        // currentLevel4 is -1 when nothing is playing, which guards player against being null
        // here.
        if (currentLevel4 != -1 && musicOn) {
            try {
                player.stop();
                player.close();
            } catch (Exception ex) {
            }

            player = null;
            currentLevel4 = -1;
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
    private static void drawText(int anchor, String text, int xPos, int yPos, int orientation) {
        if (text == null) {
            text = "";
        }
        // Only bitmap fonts are offset here; system fonts pass the anchor on to drawString.
        if ((anchor & 127) >= 3) {
            xPos -= getOriginX(orientation, measureText(anchor, text));
            yPos -= getOriginY(orientation, getFontHeight(anchor));
        }

        Graphics g = canvasGraphics;
        int fontId = anchor & 127;
        // setFont is skipped when the same Graphics, frame and font are already in use.
        if (graphics != g || hoverIndex != frameCount || focusIndex2 != fontId) {
            graphics = g;
            hoverIndex = frameCount;
            focusIndex2 = fontId;
            g.setFont(getFont(fontId));
        }

        if ((anchor & 127) >= 3) {
            int y = yPos;
            int x = xPos;
            String s = text;
            int fontId2 = anchor & 127;
            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                int glyphIndex = indexOfChar(fontId2, c);
                int frameCode = shortTable[1640 + (shortTable[1636 + (fontId2 - 3)] + glyphIndex)];
                if (frameCode > 0) {
                    int frameIdx = frameCode - 1;
                    int fontDrawXAdjust = alphaBytes[774 + (shortTable[42 + (fontId2 - 3)] + glyphIndex)];
                    int fontDrawYAdjust = alphaBytes[1548 + (shortTable[46 + (fontId2 - 3)] + glyphIndex)];
                    drawFrame(frameIdx, x + fontDrawXAdjust, y + fontDrawYAdjust, 0x14, 0);
                }

                // Advance by the glyph width even when the glyph has no frame, so a space still
                // takes up room.
                x += alphaBytes[shortTable[38 + (fontId2 - 3)] + glyphIndex];
            }
        } else {
            canvasGraphics.drawString(text, xPos, yPos, orientation);
        }
    }

    private static int measureText(int anchor, String str) {
        if ((anchor & 127) >= 3) {
            String s = str;
            int fontId = anchor & 127;
            int width = 0;

            for (int i = 0; i < s.length(); ++i) {
                char c = s.charAt(i);
                int glyphIndex = indexOfChar(fontId, c);
                width += alphaBytes[shortTable[38 + (fontId - 3)] + glyphIndex];
            }

            return width;
        } else {
            Font font = getFont(anchor);
            return font.stringWidth(str);
        }
    }

    private static Font getFont(int fontIndex) {
        switch (fontIndex & 127) {
            case 0:
                return font;
            case 1:
                return bodyFont;
            case 2:
                return fontLarge;
            case 16:
                return captionFont;
            default:
                return null;
        }
    }

    private static int getFontHeight(int font) {
        int fontId = font & 127;
        if (fontId >= 3) {
            return alphaBytes[2322 + (fontId - 3)];
        } else {
            switch (fontId) {
                case 0:
                    return GameScreen.font.getHeight();
                case 1:
                    return bodyFont.getHeight();
                case 2:
                    return fontLarge.getHeight();
                case 16:
                    return captionFont.getHeight();
                default:
                    return -1;
            }
        }
    }

    private static void setClipRect(int x, int y, int width, int height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
        applyClip();
    }

    /**
     * Restores the clip to the saved clip rectangle.
     */
    private static void applyClip() {
        canvasGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Resets the frame timing state and records the start time.
     */
    private static void resetTimer() {
        frameCount = 0;
        energy = 0;
        frameDelta = 0;
        rowHeight = 0;
        gameOver = false;
        elapsedMs = (int) System.currentTimeMillis();
        elapsedMs -= cursorY;
        for (int i = 0; i < 4; ++i) {
            keyStates[i] = 0;
        }

        needsRedraw = true;
        cursorX3 = 0;
    }

    /**
     * Called once per frame. Smooths the elapsed time over the last four
     * frames and computes the frame delta; a jump of more than one second
     * is replaced by a delta of 10 ms.
     */
    private static void updateTimer() {
        ++frameCount;
        dragDistance = elapsedMs;
        lives = (int) System.currentTimeMillis();
        lives -= cursorY;
        int delta = lives - dragDistance;

        for (int i = 0; i < 3; ++i) {
            keyStates[i] = keyStates[i + 1];
        }

        keyStates[3] = lives;
        if (energy < 4) {
            ++energy;
        }

        if (energy > 1) {
            // Average time per frame over up to the last four timestamps; with one sample the step
            // is 0.
            ammo = (lives - keyStates[4 - energy]) / (energy - 1);
        } else {
            ammo = 0;
        }

        frameDelta = elapsedMs;
        elapsedMs += ammo;
        // Moves the smoothed time a quarter of the way toward the real clock, so a 40 ms lag
        // closes by 10 ms in this frame.
        elapsedMs += (lives - elapsedMs) >> 2;
        frameDelta = elapsedMs - frameDelta;
        // A clock jump of more than a second, such as after a pause, is treated as a single 10 ms
        // step.
        if (delta < -1000 || delta > 1000) {
            frameDelta = 10;
        }

        if (frameDelta < 0) {
            frameDelta = 0;
        }

        if (isActive) {
            rowHeight += frameDelta;
        }

        // Toggles needsRedraw every 300 ms, which gives a blink period of 600 ms.
        if (elapsedMs - cursorX3 > 300) {
            needsRedraw = !needsRedraw;
            cursorX3 = elapsedMs;
        }
    }

    private static void saveOptions() {
        writeRecord("ropt", options);
    }

    private static void checkFrameTimer(int type, int level) {
        if (!loadingActive) {
            return;
        }

        updateTimer();
        // If the clock moved backwards, the next check fires at once instead of waiting.
        if (lastUpdateMillis > elapsedMs) {
            lastUpdateMillis = elapsedMs - 1000;
        }

        // During loading the track slots are cleared at most every 200 ms.
        if (elapsedMs - lastUpdateMillis > 200) {
            clearTrackSlots();
            lastUpdateMillis = elapsedMs;
        }
    }

    public final void hideNotify() {
        if (creditsShown && !fireHeld) {
            instance.keyPressed(shortTable[20] - 204);
        }

        stopSound();
        if (isActive) {
            restartGame();
        }

        audioEnabled = true;
    }

    public final void showNotify() {
        if (vibrateEnabled) {
            levelImageIndex = true;
        }

        resetInput();
        paused = true;
        if (creditsShown && !fireHeld) {
            instance.keyPressed(shortTable[20] - 204);
        }

        audioEnabled = false;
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
            checkFrameTimer(4, (int) offset);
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

    private static byte[] loadBytes(int resourceId, int resourceIndex, int size, byte[] unused) {
        byte[] data = new byte[size];

        try {
            String resourceName = "b" + resourceId;
            openResource(resourceName, resourceIndex);
            readFully(0, size, data);
            closeStream();
        } catch (Exception ex) {
        }

        return data;
    }

    private static int[] loadIntArray(int resourceId, int resourceIndex, int size, int[] unused) {
        int[] result = new int[size >> 2];
        byte[] bytes = loadBytes(resourceId, resourceIndex, size, (byte[]) null);

        for (int i = 0; i < size; i += 4) {
            // Big-endian: bytes 00 00 01 02 give 258.
            result[i >> 2] = ((bytes[i] & 255) << 24) + ((bytes[i + 1] & 255) << 16) + ((bytes[i + 2] & 255) << 8)
                    + (bytes[i + 3] & 255);
        }

        return result;
    }

    private static short[] loadShortArray(int resourceId, int resourceIndex, int size, short[] unused) {
        short[] result = new short[size >> 1];
        byte[] bytes = loadBytes(0, resourceIndex, size, (byte[]) null);

        for (int i = 0; i < size; i += 2) {
            // Big-endian pairs: bytes 01 02 give 258, and values of 0x8000 and above become
            // negative shorts.
            result[i >> 1] = (short) (((bytes[i] & 255) << 8) + (bytes[i + 1] & 255));
        }

        return result;
    }

    private static void vibrate(int durationMs) {
        if (options[1] != 0) {
            DeviceHolder.display.vibrate(durationMs);
        }
    }

    private static void clearStrings(int level) {
        for (int i = shortTable[level + 828]; i < shortTable[level + 828 + 1]; ++i) {
            strings[i] = null;
        }
    }

    private static void loadStrings(int groupId) {
        // Groups are loaded whole, so a non-null first string means the whole group is already
        // present.
        if (strings[shortTable[groupId + 828]] != null) {
            return;
        }

        try {
            long txtOffset = intTable[groupId];
            openResource("l", txtOffset);

            for (int i = shortTable[groupId + 828]; i < shortTable[groupId + 828 + 1]; ++i) {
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
        soundOn = true;
        pointerX = x;
        pointerY = y;
        initDone = true;
    }

    public final void pointerPressed(int x, int y) {
        pointerX = x;
        pointerY = y;
        cellH = x;
        baseHeight = y;
        initDone = true;
        // Taps inside the 240x237 screen are reported as key code 47.
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH_PX && pointerY >= 0 && pointerY < SCREEN_HEIGHT_PX) {
            keyPressed(47);
        }
    }

    public final void pointerReleased(int x, int y) {
        pointerX = x;
        pointerY = y;
        initDone = true;
        soundOn = false;
        if (pointerX >= 0 && pointerX < SCREEN_WIDTH_PX && pointerY >= 0 && pointerY < SCREEN_HEIGHT_PX) {
            keyReleased(47);
        }
    }

    private static void resetInput() {
        currentLevel = 0;

        for (int i = 0; i < 304; ++i) {
            flagTable[i] = false;
        }

        pointerX = -1;
        pointerY = -1;
        cellH = -1;
        baseHeight = -1;
    }

    public final void keyPressed(int keyCode) {
        animStep = (int) System.currentTimeMillis();
        synchronized (lock) {
            lock.notifyAll();
        }

        boolean invalidHigh = false;
        // Key codes are stored with an offset of 204 so that negative codes index flagTable; the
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

        focusLost = true;
        // The queue holds 20 entries, and one slot is kept free, so input is dropped and reset
        // once it reaches 19.
        if (currentLevel >= 19) {
            resetInput();
        }

        keyCode += 204;

        // A new press first releases every key still flagged, so only one key counts as held at a
        // time.
        for (int i = 0; i < 304; ++i) {
            if (flagTable[i]) {
                keyReleased(i - 204);
            }
        }

        // A pending press left at the queue tail is removed before the new press is queued.
        for (int i = 0; i < currentLevel; ++i) {
            if (buttonHeld[i]) {
                if (i == currentLevel - 1) {
                    --currentLevel;
                } else {
                    buttonHeld[currentLevel] = false;
                }
            }
        }

        keyQueue[currentLevel] = keyCode;
        buttonHeld[currentLevel] = true;
        ++currentLevel;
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

        focusLost = true;
        if (currentLevel >= 19) {
            resetInput();
        }

        keyCode += 204;
        keyQueue[currentLevel] = keyCode;
        buttonHeld[currentLevel] = false;
        ++currentLevel;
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
                // flagTable.
                if ((keyIndex = shortTable[(key & '\uffff') + i]) < 304 && flagTable[keyIndex]) {
                    return true;
                }
            }

            return false;
        } else if (key < 304) {
            return flagTable[key];
        } else {
            return false;
        }
    }
}
