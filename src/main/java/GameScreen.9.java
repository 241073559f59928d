import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    private static int[] tableData;

    private static int frameCounter;

    private static int stepCounter;

    private static byte[] iendChunkTag = "IEND".getBytes();

    private static byte[] idatChunkTag = "IDAT".getBytes();

    private static byte[] chunkBuffer = new byte[4096];

    private static int bufferLength;

    private static Image[] images = new Image[626];

    private static int resourceIndex = 0;

    private static int resourceCount = 0;

    private static int clipX;

    private static int clipY;

    private static int clipWidth;

    private static int clipHeight;

    private static int elapsedMs;

    private static int frameDelta;

    private static boolean gameOver;

    private static int markerX;

    private static int markerY;

    private static int markerZ;

    private static boolean dirty2;

    private static int pointerY;

    private static int baseHeight;

    private static Graphics graphics2;

    private static DataInputStream dataInput;

    private static boolean isLoaded;

    private static boolean isActive;

    private static int scrollAnim;

    private static int animStartY;

    private static int scrollOffset;

    private static int idleTicks;

    private static int scrollDistance;

    private static int flingVelocity;

    private static int flingAccum;

    private static int keyState;

    private static int bulletSpeed;

    private static boolean gameLost;

    private static int dragStartScroll;

    private static int dragDelta;

    private static int checkpointY;

    private static boolean itemArmed;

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

    private static int layoutMode;

    private static int savedLayoutMode;

    private static int viewY;

    private static int savedFont;

    private static int savedWidth;

    private static int savedHeight;

    private static String savedText;

    private static boolean savedCentered;

    private static int barY;

    private static int barHeight;

    private static int anchorY4;

    private static int maxLineWidth;

    private static int currentIndex;

    private static boolean isLayoutReady;

    private static Actor[] actions;

    private static int actionHead;

    private static int[] highlightStates;

    private static int buttonWidth;

    private static int valueOffsetX;

    private static short[] iconTable;

    private static short[] bossTable;

    private static int activeRow;

    private static int[] dTable;

    private static int[] levelRewards;

    private static int bannerState;

    private static int bestScore3;

    private static int currentLevel3;

    private static int nextScore;

    private static int loadSlot;

    private static int lastReward;

    private static boolean demoMode;


    /*
     * Breaks the text into lines. Each word run is stored in levelTiles as six shorts
     * (start, length, x, y, width, line height); negative entries are font or color tags.
     * Each embedded item is stored in itemData as four shorts (id, x, y, height), and
     * itemStarts receives the y position of every line.
     */
    private static void layoutText(final int layoutMode, int font, final String text, final int width, final int height, final boolean save, final boolean centered) {
        GameScreen.currentIndex = 0;
        GameScreen.itemLimit = 0;
        GameScreen.scrollAnim = 0;
        setScrollMotion(0, 0);
        int lastYield = (int) System.currentTimeMillis();
        GameScreen.isLayoutReady = false;
        if (save) {
            GameScreen.savedLayoutMode = layoutMode;
            GameScreen.savedFont = font;
            GameScreen.savedWidth = width;
            GameScreen.savedHeight = height;
            GameScreen.savedText = text;
            GameScreen.savedCentered = centered;
        }
        GameScreen.layoutMode = layoutMode;
        GameScreen.errorText = null;
        GameScreen.errorText = text;
        GameScreen.itemSpacing = height;
        GameScreen.runCount = 0;
        GameScreen.itemTotal = 0;
        GameScreen.maxLineWidth = 0;
        GameScreen.viewY = -1;
        int tileCount = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int lineHeight = getRowHeight(font);
        int spaceWidth = measureText(font, " ");
        int rowHeight = 0;
        int align = centered ? 2 : 0;
        GameScreen.itemStarts[0] = 0;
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
        int rowTileStart = 0;
        boolean alignChanged = false;
        int alignTileStart = 0;
        int segmentStart = 0;
        int segmentEnd = 0;
        int nextAlign = align;
        final int length = text.length();
        while (pos < length) {
            // keep the screen responsive during long layouts
            if ((!GameScreen.isLoaded || !GameScreen.isActive && GameScreen.isLoaded) && (int) (System.currentTimeMillis() - lastYield) > 250) {
                GameScreen.dirty2 = true;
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
                            GameScreen.levelTiles[tileCount++] = (short) -(tagValue + 1 + 16383);
                            break;
                        }
                        // Font tags are stored as -(value + 1), so a font tag of 0 becomes -1 and
                        // can never be mistaken for a run start, which is never negative.
                        GameScreen.levelTiles[tileCount++] = (short) -(tagValue + 1);
                        spaceWidth = measureText(font = getBaseSpeed(tagValue), " ");
                        lineHeight = getRowHeight(font);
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
                    final int packedSize = getColorForId(tagValue);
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
                        GameScreen.itemData[itemCount++] = (short) tagValue;
                        GameScreen.itemData[itemCount++] = (short) itemX;
                        GameScreen.itemData[itemCount++] = (short) lineY;
                        GameScreen.itemData[itemCount++] = (short) itemHeight;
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
                                    GameScreen.itemStarts[lineCount] = (short) (lineY + extra);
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
                        GameScreen.itemData[itemCount++] = (short) tagValue;
                        GameScreen.itemData[itemCount++] = (short) itemX;
                        GameScreen.itemData[itemCount++] = (short) lineY;
                        GameScreen.itemData[itemCount++] = (short) itemHeight;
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
                        final int next = pos == length ? -1 : (int) text.charAt(pos);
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
                        GameScreen.levelTiles[tileCount++] = (short) wordStart;
                        GameScreen.levelTiles[tileCount++] = (short) (pos - wordStart);
                        GameScreen.levelTiles[tileCount++] = (short) itemX;
                        GameScreen.levelTiles[tileCount++] = (short) lineY;
                        GameScreen.levelTiles[tileCount++] = (short) wordWidth;
                        GameScreen.levelTiles[tileCount++] = (short) lineHeight;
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
                if (GameScreen.maxLineWidth < cursorX) {
                    GameScreen.maxLineWidth = cursorX;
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
                    while (alignTileStart < tileCount) {
                        if (GameScreen.levelTiles[alignTileStart] >= 0) {
                            GameScreen.levelTiles[alignTileStart + 2] += shift;
                            alignTileStart += 6;
                            continue;
                        }
                        alignTileStart++;
                    }
                    for (; alignItemStart < itemCount; alignItemStart += 4) {
                        GameScreen.itemData[alignItemStart + 1] += shift;
                    }
                    // After a right-aligned segment, the room left on its left side becomes the
                    // space for what follows.
                    if (align == 1) {
                        GameScreen.maxLineWidth = rightEdge;
                        cursorX = segmentStart;
                        rightEdge = segmentStart + shift;
                    } else if (nextAlign == 1) {
                        cursorX = segmentEnd;
                    } else {
                        cursorX = segmentStart;
                        rightEdge -= segmentEnd;
                    }
                } else {
                    alignTileStart = tileCount;
                    alignItemStart = itemCount;
                }
                segmentStart = cursorX;
                alignChanged = false;
                align = nextAlign;
            }
            if (lineBreak) {
                // center everything on the finished line vertically
                while (rowTileStart < tileCount) {
                    if (GameScreen.levelTiles[rowTileStart] >= 0) {
                        // Each run is moved down by half the gap between the row height and its
                        // own height, so mixed fonts and items sit centered vertically.
                        GameScreen.levelTiles[rowTileStart + 3] += (rowHeight - GameScreen.levelTiles[rowTileStart + 5]) / 2;
                        rowTileStart += 6;
                        continue;
                    }
                    rowTileStart++;
                }
                for (; rowItemStart < itemCount; rowItemStart += 4) {
                    GameScreen.itemData[rowItemStart + 2] += (rowHeight - GameScreen.itemData[rowItemStart + 3]) / 2;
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
                GameScreen.itemStarts[lineCount] = (short) lineY;
                lineCount++;
            }
        }
        // Line starts are padded past the bottom of a trailing float so the content height covers
        // the whole float.
        while (lineY <= floatBottom) {
            lineY += lineHeight;
            GameScreen.itemStarts[lineCount] = (short) lineY;
            lineCount++;
        }
        GameScreen.contentHeight = lineY;
        GameScreen.runCount = tileCount;
        GameScreen.itemDataCount = itemCount;
        GameScreen.itemLimit = lineCount;
        // last line that can start a full page
        while (lineCount > 1) {
            lineCount--;
            if (GameScreen.itemStarts[GameScreen.itemLimit - 1] - GameScreen.itemStarts[lineCount - 1] > height) {
                lineCount++;
                break;
            }
        }
        GameScreen.itemTotal = lineCount;
        GameScreen.isLayoutReady = true;
        GameScreen.dirty2 = false;
    }


    private static void paintPage(int font, final int x, final int y, final int scrollY) {
        if (!GameScreen.isLayoutReady) {
            return;
        }
        final int color = GameScreen.graphics2.getColor();
        final int defaultFont = font;
        int i = 0;
        final int clipX = GameScreen.clipX;
        final int clipY = GameScreen.clipY;
        final int clipWidth = GameScreen.clipWidth;
        final int clipHeight = GameScreen.clipHeight;
        final int clipRight = clipX + clipWidth;
        final int clipBottom = clipY + clipHeight;
        final int topGap = y - 1;
        // The bottom clip is derived from barHeight minus twice the gap between anchorY4 and barY,
        // with 2 pixels of margin.
        final int bottomGap = topGap + GameScreen.barHeight - (GameScreen.anchorY4 - GameScreen.barY << 1) + 2;
        int left;
        if (clipX < 0) {
            left = 0;
        }
        else {
            left = clipX;
        }
        int top;
        if (topGap > clipY) {
            top = topGap;
        }
        else {
            top = clipY;
        }
        int right;
        // Drawing is clipped to a 240-pixel-wide area.
        if (240 < clipRight) {
            right = 240;
        }
        else {
            right = clipRight;
        }
        int bottom;
        if (bottomGap < clipBottom) {
            bottom = bottomGap;
        }
        else {
            bottom = clipBottom;
        }
        setClipRect(left, top, right - left, bottom - top);
        int scroll = scrollY;
        int limit;
        // When viewY is set, drawing stops at that line's start; otherwise it stops just past one
        // page.
        if (GameScreen.viewY >= 0) {
            limit = GameScreen.itemStarts[GameScreen.viewY];
        }
        else {
            limit = GameScreen.itemSpacing + 1;
        }
        final int maxScroll;
        if ((maxScroll = GameScreen.contentHeight - GameScreen.itemSpacing) > 0 && scrollY > maxScroll) {
            scroll = maxScroll;
        }
        while (i < GameScreen.runCount) {
            if (GameScreen.levelTiles[i] < 0) {
                int tag;
                // This decodes the tags written by layoutText: values below 16383 are fonts, where
                // 0 means the caller's font, and values at or above 16383 are colors.
                if ((tag = -GameScreen.levelTiles[i] - 1) < 16383) {
                    font = tag == 0 ? defaultFont : getBaseSpeed(tag);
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
                    GameScreen.graphics2.setColor(tagColor);
                }
                ++i;
                continue;
            }
            final int relY;
            // Runs are stored in increasing y order. The first run beyond the limit, or any run
            // below the visible area, ends the loop.
            if ((relY = GameScreen.levelTiles[i + 3] - scroll) >= limit) {
                break;
            }
            if (relY > -GameScreen.levelTiles[i + 5] && relY <= GameScreen.itemSpacing) {
                final int textY = relY + y;
                final int textX = x + GameScreen.levelTiles[i + 2];
                final short startIndex = GameScreen.levelTiles[i];
                drawText(font, GameScreen.errorText.substring(startIndex, startIndex + GameScreen.levelTiles[i + 1]), textX, textY, 20);
            }
            else if (relY >= 0) {
                break;
            }
            i += 6;
        }
        int itemRelY;
        for (int j = 0; j < GameScreen.itemDataCount && (itemRelY = GameScreen.itemData[j + 2] - scroll) < limit; j += 4) {
            if (itemRelY >= -GameScreen.itemData[j + 3] && itemRelY < GameScreen.itemSpacing) {
                final int itemX = x + GameScreen.itemData[j + 1];
                final short itemId = GameScreen.itemData[j];
                int itemY = itemRelY + y;
                if (itemId >= '\u012c' && itemId <= '\u012f') {
                    final int slot = itemId - '\u012c';
                    int total = 1000;
                    int progress = 0;
                    if (GameScreen.currentLevel3 == slot + 1) {
                        total = GameScreen.nextScore;
                        progress = GameScreen.bestScore3;
                    }
                    else if (GameScreen.currentLevel3 > slot + 1) {
                        total = 1000;
                        progress = 1000;
                    }
                    final int progressTotal = total;
                    final int progressValue = progress;
                    final int levelNumber = slot + 1;
                    final int rewardSlot = slot;
                    final int stars = GameScreen.dTable[slot];
                    // The bar is 67 pixels wide at full progress and is capped by stars at a third
                    // each. With 1 star the cap is 22 pixels.
                    int barWidth = progressValue * 67 / progressTotal;
                    drawFrame(563, itemX, itemY, 20, 0);
                    final int starCap = stars * 67 / 3;
                    if (starCap < barWidth) {
                        barWidth = starCap;
                    }
                    drawSpriteAt(564, itemX, itemY, 20, barWidth, 13, 0, 0);
                    if (GameScreen.currentLevel3 == levelNumber) {
                        setClipRect(0, 0, 240, 237);
                        final int reward = GameScreen.levelRewards[rewardSlot];
                        String s = null;
                        if (reward < 0) {
                            s = new StringBuffer().append(reward).toString();
                        }
                        else {
                            s = new StringBuffer("+").append(reward).toString();
                        }
                        drawText(4, s, itemX + 33, lerp(itemY + 13, itemY - 50, progressValue, progressTotal), 33);
                    }
                }
                else if (itemId == 304) {
                    drawFrame(562, itemX, itemY, 20, 0);
                }
                else if (itemId == 306) {
                    final int score = GameScreen.bestScore3;
                    final int target = GameScreen.nextScore;
                    final int slotBase = GameScreen.loadSlot;
                    final int rewardStep = GameScreen.lastReward;
                    drawText(5, formatLevel(slotBase + (rewardStep * computeRatio(0, target - 400, score) >> 10)), itemX + GameScreen.valueOffsetX, itemY, 24);
                }
                else if (itemId == 307) {
                    int ratioMax = 0;
                    int ratioValue = 0;
                    if (GameScreen.currentLevel3 == 5) {
                        ratioMax = GameScreen.nextScore;
                        ratioValue = GameScreen.bestScore3;
                    }
                    else if (GameScreen.currentLevel3 >= 5) {
                        ratioMax = 1;
                        ratioValue = 1;
                    }
                    int multiplier = 1;
                    if (!GameScreen.demoMode) {
                        multiplier = GameScreen.bannerState;
                    }
                    drawText(5, formatSigned(multiplier * computeRatio(0, ratioMax, ratioValue) + 512 >> 10), itemX, itemY, 20);
                }
                else if (itemId == 500 || itemId == 504 || itemId == 505) {
                    int iconIndex = 0;
                    if (itemId == 504) {
                        // timer is read as fixed point with 10 fractional bits; the icon cycles
                        // through 6 frames once per whole unit.
                        iconIndex = ((GameScreen.actions[GameScreen.actionHead].timer >> 10) + 1) % 6;
                    }
                    if (itemId == 505 && GameScreen.gameOver) {
                        iconIndex = 5;
                    }
                    GameScreen.graphics2.setColor(0);
                    GameScreen.graphics2.fillRect(itemX, itemY, GameScreen.buttonWidth, 23);
                    if (itemId != 504 && itemId != 505) {
                        drawBar(itemX, itemY, GameScreen.actions[GameScreen.actionHead].timer >> 4 & 0xff, 255);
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
                        final int x3 = GameScreen.clipX;
                        final int y3 = GameScreen.clipY;
                        final int clipWidth2 = GameScreen.clipWidth;
                        final int clipHeight2 = GameScreen.clipHeight;
                        setClipRect(itemX, itemY, (GameScreen.actions[GameScreen.actionHead].timer >> 6) % 77, 27);
                        drawFrame(43, itemX, itemY, 20, 0);
                        setClipRect(x3, y3, clipWidth2, clipHeight2);
                    }
                    else if (itemId == 600 && GameScreen.activeRow >= 15) {
                        drawFrame(GameScreen.iconTable[GameScreen.activeRow], itemX, itemY, 20, 0);
                        getFrameWidth(GameScreen.iconTable[GameScreen.activeRow]);
                    }
                }
                else {
                    int meterValue = (GameScreen.actions[GameScreen.actionHead].timer >> 6) % 100;
                    if (itemId == 508) {
                        itemY += 2;
                        meterValue = 100;
                    }
                    drawMeter(itemX, itemY, meterValue, 100);
                }
            }
            else if (itemRelY >= 0) {
                break;
            }
        }
        setClipRect(clipX, clipY, clipWidth, clipHeight);
        GameScreen.graphics2.setColor(color);
    }


    private static void setKeyState(final int bulletSpeed, final boolean b) {
        if (b) {
            GameScreen.bulletSpeed = bulletSpeed;
        }
        GameScreen.keyState = bulletSpeed;
    }


    private static void handleKeys() {
        if ((GameScreen.keyState & 0x1) != 0x0) {
            // Scroll targets use 10 fractional bits. Each held frame asks for 48 units of movement
            // per frame tick.
            if (isKeyHeld(131088) && !isTimeExpired() && (GameScreen.currentIndex > 0 || GameScreen.scrollAnim > 0)) {
                addIdleTicks(-GameScreen.frameDelta * 48);
            }
            if (isKeyHeld(131090) && !isTimeExpired() && GameScreen.currentIndex < GameScreen.itemTotal - 1) {
                addIdleTicks(GameScreen.frameDelta * 48);
            }
        }
        if ((GameScreen.keyState & 0x2) != 0x0) {
            if ((GameScreen.keyState & 0x4) != 0x0 && isKeyHeld(251) && (isLeftButtonHit() || isRightButtonHit()) && !GameScreen.gameLost) {
                if (isLeftButtonHit() && (GameScreen.currentIndex > 0 || GameScreen.scrollAnim > 0)) {
                    addIdleTicks(-GameScreen.frameDelta * 48);
                }
                if (isRightButtonHit() && GameScreen.currentIndex < GameScreen.itemTotal - 1) {
                    addIdleTicks(GameScreen.frameDelta * 48);
                }
                GameScreen.gameLost = false;
                return;
            }
            else {
                if (isKeyHeld(251) && GameScreen.gameLost) {
                    // dragging: follow the pointer
                    GameScreen.scrollAnim = GameScreen.dragStartScroll + (GameScreen.baseHeight - GameScreen.pointerY << 10);
                    GameScreen.clampScroll();
                    GameScreen.animStartY = GameScreen.scrollAnim;
                    GameScreen.scrollDistance = 0;
                    GameScreen.checkpointY = GameScreen.dragDelta - GameScreen.pointerY;
                    GameScreen.dragDelta = GameScreen.pointerY;
                    GameScreen.itemArmed = true;
                    return;
                }
                if (GameScreen.itemArmed) {
                    addIdleTicks(GameScreen.checkpointY << 10);
                    GameScreen.itemArmed = false;
                }
            }
        }
    }


    private static void clampScroll() {
        if (GameScreen.scrollAnim < 0) {
            GameScreen.scrollAnim = 0;
            return;
        }
        // The furthest scroll is the start of the last reachable line, shifted into the same
        // 10-bit fixed point.
        if (GameScreen.itemTotal > 0 && GameScreen.scrollAnim > GameScreen.itemStarts[GameScreen.itemTotal - 1] << 10) {
            GameScreen.scrollAnim = GameScreen.itemStarts[GameScreen.itemTotal - 1] << 10;
        }
    }


    private static void updateScroll2() {
        if (GameScreen.errorText == null) {
            return;
        }
        // The eased motion runs for scrollOffset milliseconds, accelerating up to its midpoint and
        // then slowing down.
        if (GameScreen.scrollOffset + GameScreen.idleTicks > GameScreen.elapsedMs && GameScreen.scrollOffset != 0) {
            // eased scroll animation
            final int fromMiddle = GameScreen.elapsedMs - GameScreen.idleTicks - (GameScreen.scrollOffset >> 1);
            int distance;
            if (fromMiddle < 0) {
                distance = -fromMiddle;
            }
            else {
                distance = fromMiddle;
            }
            final int remaining = (GameScreen.scrollOffset >> 1) - distance;
            // This is a parabola around the midpoint. With a half of 100 and 40 ms left, offset =
            // 100 - 60*60/100 = 64.
            final int offset = (GameScreen.scrollOffset >> 1) - remaining * remaining / (GameScreen.scrollOffset >> 1);
            int signedOffset;
            if (fromMiddle < 0) {
                signedOffset = -offset;
            }
            else {
                signedOffset = offset;
            }
            // scrollOffset must not be zero here; the outer check makes sure of that.
            GameScreen.scrollAnim = GameScreen.animStartY + (signedOffset + (GameScreen.scrollOffset >> 1)) * GameScreen.scrollDistance / GameScreen.scrollOffset;
        }
        else {
            if (GameScreen.flingVelocity != 0) {
                GameScreen.flingAccum += GameScreen.frameDelta;
                // Fling steps run every 10 ms of accumulated time. Velocity decays by 920/1024,
                // about 10 percent per step, and stops inside ±10.
                while (GameScreen.flingAccum > 10) {
                    GameScreen.animStartY = (GameScreen.scrollAnim += GameScreen.flingVelocity);
                    if ((GameScreen.flingVelocity = GameScreen.flingVelocity * 920 >> 10) > -10 && GameScreen.flingVelocity < 10) {
                        GameScreen.flingVelocity = 0;
                    }
                    clampScroll();
                    GameScreen.flingAccum -= 10;
                }
            }
            else {
                GameScreen.scrollAnim = GameScreen.animStartY + GameScreen.scrollDistance;
            }
            clampScroll();
            for (int i = 0; i < GameScreen.itemTotal; ++i) {
                // itemStarts[i + 1] is read for the last index too, so the array must hold one
                // more entry than itemTotal.
                if (GameScreen.itemStarts[i] <= GameScreen.scrollAnim >> 10 && GameScreen.itemStarts[i + 1] > GameScreen.scrollAnim >> 10) {
                    GameScreen.currentIndex = i;
                    return;
                }
            }
        }
    }
}
