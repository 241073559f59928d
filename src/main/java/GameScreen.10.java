import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    //===============================================================//
    //====================== FIELDS AND CONSTANTS ===================//
    //===============================================================//
    private static int[] palette;
    private static int bestScore2;
    private static int frameCount;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static int bufferLength;
    private static byte[] imageData = new byte[39206];
    private static int tickCount2 = 0;
    private static int hoverIndex = 0;
    private static int loadedImageId = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int elapsedMs;
    private static int rowHeight;
    private static int frameDelta;
    private static int cursorX3;
    private static int dragDistance;
    private static int energy;
    private static int ammo;
    private static int cursorY;
    private static byte[] options;
    private static short[] shortTable;
    private static int cursorX;
    private static int pointerX;
    private static int pointerY;
    private static boolean soundOn;
    private static Graphics graphics2;
    private static ByteArrayOutputStream byteOut;
    private static DataInputStream inputStream;
    private static boolean isLoaded;
    private static boolean isActive;
    private static boolean fireHeld;
    private static boolean hasSaveData;
    private static boolean hasSelection;
    private static int[] enemyStats = new int[5];
    private static boolean paused2;
    private static int state2;
    private static int animOffset;
    private static String boxText;
    private static short[] lineOffsets = new short[200];
    private static short[] lineBreaks = new short[80];
    private static int lineCount;
    private static int lineEntryCount;
    private static int pageHeight;
    private static int textHeight;
    private static int visibleLines;
    private static int pageCount;
    private static int lastLine;
    private static int boxX;
    private static int boxY;
    private static int boxWidth;
    private static int boxHeight;
    private static int boxTextX;
    private static int boxTextY;
    private static int frameX;
    private static int frameY;
    private static int frameWidth;
    private static int frameHeight;
    private static int textX;
    private static int textY;
    private static int textWidth;
    private static int textFont;
    private static int currentLine;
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
    private static int[] spriteIds;
    private static int[] spriteXs;
    private static int[] spriteYs;
    private static short[] spriteFrames;
    private static int[] spriteStates;

    //===============================================================//
    //============================ TEXT BOX =========================//
    //===============================================================//

    private static void layoutTextBox(int font, String text, int x, int y, int width, int height, int marginX, int marginY, int align, boolean flag) {
        boolean fitWidth = true;
        // Margins apply on both sides, so each is doubled.
        int innerHeight = height - (marginY << 1);
        int innerWidth = width - (marginX << 1);
        String content = text;
        int boxFont = font;
        // Width is reduced by 2 more to leave room for the frame border.
        layoutText(-1, boxFont, content, innerWidth - 2, innerHeight, fitWidth, true);
        // At least one line is always visible, even when the box is shorter than a single line.
        if ((visibleLines = innerHeight / getLineHeight(boxFont)) < 1) {
            visibleLines = 1;
        }
        pageCount = 1;
        // Starts a new page at each line whose offset from the current page's first line reaches
        // the page height. This uses currentLine as scratch, so it is reset to 0 further down.
        for (int line = 1; line < lineEntryCount; line++) {
            if (lineOffsets[line] - lineOffsets[currentLine] >= pageHeight) {
                currentLine = line - 1;
                pageCount++;
            }
        }
        lastLine = lineCount - 1;
        frameX = x + marginX;
        frameY = y + marginY;
        frameWidth = width - (marginX << 1);
        frameHeight = height - (marginY << 1);
        textX = frameX;
        textY = frameY;
        int contentHeight;
        if ((contentHeight = textHeight) < frameHeight) {
            // Content shorter than the frame is centred vertically.
            textY += frameHeight - contentHeight >> 1;
        }
        // Align bits: 1 and 2 shrink the frame horizontally, 4 and 8 vertically; having both bits
        // of a pair set centres the frame tightly around the text. Vertical shrinking applies only
        // when all text fits on one page.
        if (align != 0) {
            if (pageCount == 1) {
                int spareHeight = height - (marginY << 1) - contentHeight;
                if ((align & 4) != 0 && (align & 8) != 0) {
                    frameY += spareHeight >> 1;
                    frameHeight -= spareHeight;
                } else if ((align & 4) != 0) {
                    frameY = textY = frameY + frameHeight - contentHeight;
                    frameHeight = contentHeight;
                } else if ((align & 8) != 0) {
                    textY = frameY;
                    frameHeight = contentHeight;
                }
            }
            int spareWidth = width - (marginX << 1) - textWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                frameX += spareWidth >> 1;
                frameWidth -= spareWidth;
            } else if ((align & 1) != 0) {
                frameX += spareWidth >> 1;
                frameWidth -= spareWidth >> 1;
            } else if ((align & 2) != 0) {
                frameWidth -= spareWidth >> 1;
            }
        }
        // Margins are added back so that the frame rectangle includes them.
        frameX -= marginX;
        frameY -= marginY;
        frameWidth += marginX << 1;
        frameHeight += marginY << 1;
        textFont = font;
        currentLine = 0;
        boxX = frameX;
        boxY = frameY;
        boxWidth = frameWidth;
        boxHeight = frameHeight;
        boxTextX = textX;
        boxTextY = textY;
    }

    private static boolean moveSelection(int direction) {
        // Scrolling up while partway between lines, with the timer still running, first returns to
        // the current line's offset instead of moving up a line.
        if (direction == 4 && (animOffset & 0x3ff) != 0 && !isTimeExpired()) {
            // animOffset holds the scroll position in 10-bit fixed point, so line offsets are
            // shifted left by 10 to match.
            startTimer(250, -(animOffset - (lineOffsets[currentLine] << 10)));
            return true;
        }
        // Moves stop at the first and last line; returning false tells the caller the scroll did
        // not move.
        if (direction == 2 && ++currentLine > lastLine) {
            currentLine = lastLine;
            return false;
        }
        if (direction == 4 && --currentLine < 0) {
            currentLine = 0;
            return false;
        }
        startTimer(250, (lineOffsets[currentLine] << 10) - animOffset);
        return true;
    }

    private static void moveCursor(int x, int y) {
        // Shifts the frame by the same amount as the text so both keep their relative position.
        int dx = x - textX;
        int dy = y - textY;
        textX = x;
        textY = y;
        frameX += dx;
        frameY += dy;
    }

    // Index of the character within the given font's character table, 0 if missing
    private static int findByte(int font, char ch) {
        // shortTable at 50 + font - 3 holds the start of each font's character run, and the next
        // entry marks where the run ends; fonts are numbered from 3.
        for (int j = 0; j < shortTable[50 + (font + 1 - 3)] - shortTable[50 + (font - 3)]; j++) {
            if (shortTable[54 + (shortTable[50 + (font - 3)] + j)] == ch) {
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
        int savedX = clipX;
        int savedY = clipY;
        int savedWidth = clipWidth;
        int savedHeight = clipHeight;
        setClipRect(x, y, w, h);

        int tileWidth = getFrameWidth(id);
        int tileHeight = getFrameHeight(id);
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

    private static void fillGradientRect(int x, int y, int w, int h, int c1, int c2, int s) {
        // Rectangles wholly off the 240 by 237 area, or with negative size, draw nothing.
        if ((x < 240) && (x + w >= 0) && (y < 237) && (y + h >= 0) && (w >= 0) && (h >= 0)) {
            // Band height and colour steps are kept in 8.8 fixed point so s bands fit h rows even
            // when h is not a multiple of s; s must be nonzero. Example: h=10, s=4 gives a band
            // step of 640, or 2.5 rows.
            int mSz = (h << 8) / s;
            // Each band is drawn one row taller than its fractional height so rounding leaves no
            // gaps between bands.
            int ms = (mSz >> 8) + 1;
            int r0 = (c1 >> 16) & 0xFF;
            int g0 = (c1 >> 8) & 0xFF;
            int b0 = c1 & 0xFF;
            int dr = ((((c2 >> 16) & 0xFF) - r0) << 8) / s;
            int dg = ((((c2 >> 8) & 0xFF) - g0) << 8) / s;
            int db = (((c2 & 0xFF) - b0) << 8) / s;
            int r = r0 << 8;
            int g = g0 << 8;
            int b = b0 << 8;
            for (int yy = y << 8; yy < (y + h) << 8; yy += mSz) {
                // Stops once the bands pass the bottom edge, since later rows would not be
                // visible.
                if ((yy >> 8) >= 237) {
                    return;
                }
                // Channels carry 8 fractional bits; each is shifted back into its byte place in
                // 0xRRGGBB.
                int color = ((r << 8) & 0xFF0000) | (g & 0xFF00) | ((b >> 8) & 0xFF);
                graphics2.setColor(color);
                graphics2.fillRect(x, yy >> 8, w, ms);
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
    private static int bit(int flags, int n) {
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

    private static int countBits(int flags, int n) {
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

    private static int reciprocal(int value) {
        // Fixed-point iteration starting from (value + 1024) / 2; each pass averages the estimate
        // with (value*32/estimate)*32, the Newton step for a square root with a 1024 scale.
        // Example: 1024 converges to 1024. A zero estimate would throw on division.
        int result = value + 0x400 >> 1;
        int iterations = 8;
        while (--iterations >= 0) {
            int tmp = result;
            result = result + ((value << 5) / tmp << 5) >> 1;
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
        int frame = id;
        int key = id;
        int low = 0;
        int high = regionCount;
        // binary search over region records of 5 ints, keyed by id
        while (low < high) {
            int mid = low + (high - low >> 1);
            if (hitRegions[mid * 5] < key) {
                low = mid + 1;
                continue;
            }
            high = mid;
        }
        int found;
        if (low < regionCount) {
            int offset = low * 5;
            if (hitRegions[offset] == key) {
                found = offset;
            } else {
                found = -1;
            }
        } else {
            found = -1;
        }
        int base = found;
        int hit;
        if (found < 0) {
            hit = 0;
        } else {
            int dx = hitRegions[base + 1];
            int dy = hitRegions[base + 2];
            int w = hitRegions[base + 3];
            int h = hitRegions[base + 4];
            // mode is always 0 here, so the mirroring branches never run.
            if (mode != 0) {
                if (mode == 4) {
                    dx = w - getFrameWidth(frame) - dx;
                } else if (mode == 5) {
                    dy = h - getFrameHeight(frame) - dy;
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
            frameOffsets[2] = base;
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

    private static void initMenu() {
        menuIndex = 0;
        for (int i = 0; i < 11; i++) {
            // Copies the level flags for the 11 levels from options[8..18]: 1 marks a level
            // waiting to be shown, 2 marks one already shown.
            levelFlags[i] = options[8 + i];
        }

        setSpriteMask(menuCursor = createNode(20480, 0, 0, 4, 240, 191, false), 1);
        setSpriteFlag(menuCursor, 128, false);
        setSpriteDepth(menuCursor, 1000);
        setSpriteFlag(createNamedNode(0, menuCursor, "", 0, 0, 52, 191), 128, false);
        int fX = 52;
        for (int i = 0; i < 11; i++) {
            // Eleven panels, each 136 wide, are placed in a row after a 52-wide spacer, with
            // another spacer at the end so the first and last panels can be centred.
            eventQueue2[i] = createNamedNode(20481, menuCursor, new StringBuffer("FAME ").append(i).toString(), fX, 0, 136, 191);
            fX += 136;
            setNodeFlagByte(eventQueue2[i], 1, i);
            setSpriteFlag(eventQueue2[i], 128, false);
        }

        setSpriteFlag(createNamedNode(0, menuCursor, "", fX, 0, 52, 191), 128, false);
        clampActorToCamera(menuCursor, 0);
        setAttribute(menuCursor, 21, 1);
        setAttribute(menuCursor, 24, 17);
        setAttribute(menuCursor, 25, 120);
        if (facingLeft) {
            setSpriteFlag(levelImageId = createNamedNode(20482, 0, "", 98, 189, 45, 45), 128, false);
            queueEvent(levelImageId, 196616, 1);
            queueEvent(levelImageId, 196621, 1);
            setSpriteDepth(levelImageId, 1001);
            // When entering with facingLeft set, the strip scrolls straight to the first pending
            // level.
            selectNextLevel();
            return;
        }
        setSpriteMask(menuCursor, 896);
    }

    private static void stopMenu() {
        // Each back press moves to the next pending level until none remain; only then does the
        // menu close.
        if (hasPendingLevel()) {
            selectNextLevel();
            return;
        }
        if (facingLeft) {
            facingLeft = false;
            handleBackKey();
            // Options are saved here, after the levels were marked as shown.
            saveOptions();
            resetTimer(2301);
            showLevelIntro(-1);
            return;
        }
        facingLeft = false;
        handleBackKey();
    }

    private static void selectNextLevel() {
        boolean changed = false;
        // Handles only one pending level per call. It is marked 2 in both levelFlags and options
        // so it is not shown again.
        for (int i = 0; (i < 11) && (!changed); i++) {
            if (levelFlags[i] == 1) {
                // Scrolls the strip so that panel i lines up just after the left spacer.
                setTarget(menuCursor, -getNodeX(eventQueue2[i]) + 52 + 1, 0);
                levelFlags[i] = 2;
                options[8 + i] = 2;
                changed = true;
            }
        }

        if (!hasPendingLevel()) {
            setSpriteMask(menuCursor, 896);
        }
    }

    private static boolean hasPendingLevels() {
        return facingLeft;
    }

    private static boolean hasPendingLevel() {
        for (int i = 0; i < 11; i++) {
            if (options[8 + i] == 1) {
                return true;
            }
        }

        return false;
    }

    //===============================================================//
    //============================= PAGES ===========================//
    //===============================================================//

    private static void engineReset() {
        stopEngine();
        pageId = -1;
        hasPendingKey = false;
        // -1 marks every hitbox slot as empty.
        for (int i = 0; i < hitboxes.length; i++) {
            hitboxes[i] = -1;
        }
    }

    private static void setPage(int id, int tick) {
        // Calling again with the page already current does nothing, so the page is not restarted.
        if (pageId != id) {
            engineReset();
            pageId = id;
            pageStep = 0;
            flushPage();
        }
    }

    private static void drawPage(int tick, int id) {
        engineInit(tick, 1, id);
    }

    private static void flushPage() {
        if (pageId != -1) {
            engineInit(pageId, 200, pageStep);
        }
    }

    private static void ensurePage(int id) {
        // When options[0] is 0, the page is never changed.
        if (options[0] == 0) {
            return;
        }
        if (pageId != id) {
            setPage(id, 0);
        }
    }

    private static void flushIfReady() {
        // A deferred flush runs only while active or before loading is done, and the flag is
        // cleared so it runs once.
        if (levelImageIndex && (isActive || !isLoaded)) {
            levelImageIndex = false;
            flushPage();
        }
    }
}
