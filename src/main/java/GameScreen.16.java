import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] imageData = new byte[39206];
    private static int fontHeightCache;
    private static int frameCounter = 0;
    private static int selectedIndex = -1;
    private static int clipX;
    private static int clipY;
    private static int clipWidth;
    private static int clipHeight;
    private static int offsetX;
    private static int offsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static byte[] resourceData;
    private static short[] frameTable;
    private static int pointerX;
    private static int pointerY;
    private static String[] texts = new String[417];
    private static Graphics graphics;
    private static boolean repaintNeeded;
    private static ByteArrayOutputStream byteOutput;
    private static DataOutputStream dataOutput;
    private static ByteArrayInputStream byteInput;
    private static boolean tutorialSeen;
    private static boolean soundOn;
    private static boolean showTutorial;
    private static boolean vibrationOn;
    private static boolean musicOn;
    private static boolean gamePaused;
    private static int keyState;
    private static int[] softKeys = new int[5];
    private static int menuLevel;
    private static int inputMode;
    private static int stateTimer;
    private static int animFrame;
    private static int animDelay;
    private static int fadeLevel;
    private static int fadeStep;
    private static int dialogState;
    private static int dialogTimer;
    private static int scrollOffset;
    private static int scrollTarget;
    private static int scrollSpeed;
    private static int textScroll;
    private static String statusText;
    private static short[] textOffsets = new short[1200];
    private static int textLineCount;
    private static int textBoxX;
    private static int textBoxY;
    private static int textBoxWidth;
    private static int textBoxHeight;
    private static int textX;
    private static int textY;
    private static int textBlock;
    private static int textLine;
    private static boolean introShown;
    private static boolean helpShown;
    private static boolean creditsShown;
    private static PendingEvent[] events;
    private static int eventHead;
    private static int eventTail;
    private static int frameTime;
    private static int titlePanel;
    private static int[] textPositions;
    private static int activeSlot;
    private static short[] sineTable;
    private static short[] itemIcons;
    private static int currentWorld;
    private static int prizeTier;
    private static int[] scores;
    private static int[] pendingScores;
    private static int[] scoreTargets;
    private static int[] savedScores;
    private static int[] levelData;
    private static int[] roundSlots;
    private static int roundScore;
    private static int roundTime;
    private static int[] roundCounters;
    private static int roundState;
    private static int selectedItem;
    private static int introPanel;
    private static int itemList;
    private static int introStep;
    private static int lastButton;
    private static int itemMode;
    private static boolean firstButton;
    private static int pressX;
    private static int pressY;
    private static boolean skipIntro;
    private static int panelMargin;
    private static int panelY;
    private static int panelHeight;
    private static int prizeCount;
    private static int prizeCategory;
    private static int prizeChoice;
    private static int prizeFocus;
    private static int prizeState;
    private static int prizeTimer;
    private static boolean prizeSoundPlayed;
    private static int[] prizeSelection;
    private static boolean prizeActive;
    private static int prizeList;
    private static int[] prizeItems;
    private static int[] prizeValues;
    private static int[] prizeTable;
    private static int prizeTime;
    private static int prizeAngle;
    private static Effect[] effects;
    private static byte[] itemFlags;
    private static boolean tutorialActive;
    private static int tutorialStage;
    private static int tutorialStep;

    private static void updateIntro(int elapsed) {
        // While the tutorial is scripting the opening steps, for stage 1 up to step 22 and stage 2
        // up to step 82, the intro neither advances nor updates its widgets.
        if (tutorialActive && (tutorialStage == 1 && tutorialStep <= 22 || tutorialStage == 2 && tutorialStep <= 82)) {
            return;
        }
        if (introStep == 1) {
            if (isWidgetIdle(titlePanel)) {
                int titleX;
                int x = titleX = getWidgetX(titlePanel);
                int limit = 0;
                // The title counts as arrived once its x is within 2 pixels of the leftover width,
                // 240 minus the computed offset, clamped at 0.
                if (240 <= computeOffset(240, 651)) {
                    limit = 0;
                    if (240 - computeOffset(240, 651) > 0) {
                        limit = 240 - computeOffset(240, 651);
                    }
                }
                if (x <= limit + 2) {
                    if (!skipIntro) {
                        resetWidgets();
                        // The intro panel starts one screen width off to the left and is sent 240
                        // pixels right, so it slides in to x 0.
                        setWidgetBounds(introPanel, -240, 0, 240, 320);
                        moveWidgetTo(introPanel, getWidgetX(introPanel) + 240, getWidgetY(introPanel));
                    }
                    introStep++;
                }
            }
        } else if (introStep == 2) {
            if (skipIntro) {
                int reached = 0;
                // Score is stored scaled by 1024. Reaching the required score for the world
                // switches to the next sound id, 197 instead of 196. Tutorials always use 196.
                if (!tutorialActive && scores[currentWorld] >> 10 >= getRequiredScore(currentWorld)) {
                    reached = 1;
                }
                int soundOffset = reached;
                playSound(soundOffset + 196, 118, -1, false);
                introStep++;
            } else {
                int panelX;
                if ((panelX = getWidgetX(introPanel)) >= -2) {
                    int reached = 0;
                    if (!tutorialActive && scores[currentWorld] >> 10 >= getRequiredScore(currentWorld)) {
                        reached = 1;
                    }
                    int soundOffset = reached;
                    playSound(soundOffset + 196, 118, -1, false);
                    int keyFlag = 1;
                    int keyId = 8;
                    setSoftKeys(8, 1, keyFlag);
                    introStep++;
                }
            }
        } else if (introStep != 3) {
            if (introStep == 6) {
                if (skipIntro) {
                    introStep++;
                } else {
                    int listX;
                    if ((listX = getWidgetX(itemList)) <= 2) {
                        moveWidgetTo(introPanel, 0, 0);
                        introStep++;
                        int keyFlag = 1;
                        int keyId = 8;
                        setSoftKeys(8, 1, keyFlag);
                    }
                }
            } else if (introStep == 7) {
                if (skipIntro) {
                    introStep++;
                } else {
                    int panelX;
                    if ((panelX = getWidgetX(introPanel)) <= 2) {
                        hideWidget(introPanel);
                        moveWidgetTo(titlePanel, 0, 0);
                        introStep++;
                    }
                }
            } else if (introStep == 8) {
                int titleX = getWidgetX(titlePanel);
                int titleY = getWidgetY(titlePanel);
                if (titleX > -2 && titleY < 2) {
                    introStep++;
                }
            } else if (introStep == 9) {
                finishIntro();
            }
        }
        updateWidgets(elapsed);
    }

    private static void beginGame() {
        activeSlot = -1;
        setSelection(selectedItem, 0);
        fill(roundSlots, -1);
        roundScore = 0;
        roundTime = 0;
        for (int i = 0; i < roundCounters.length; i++) {
            roundCounters[i] = 0;
        }
        roundState = 0;
        // The state passes through 0 before settling on 1. Only 1 is observable after return.
        roundState = 1;
        if (!tutorialSeen) {
            showTutorial = true;
        }
        startTimer(4400);
    }

    private static void drawDescription(int item) {
        if (introStep != 5) {
            int top = 0;
            // Items 15 and above have their text box start 75 pixels lower, with the height
            // reduced to match.
            if (selectedItem >= 15) {
                top = 75;
            }
            int height = 175 - top;
            int y = top + 31;
            int level;
            if (selectedItem < 15) {
                int[] data = levelData;
                int world = 0;
                if (currentWorld > 0) {
                    world = currentWorld;
                }
                // Level data holds 6 ints per item and 18 items per world. A negative world index
                // is treated as world 0.
                level = data[(world * 18 + selectedItem) * 6 + 2];
            } else {
                level = -1;
            }
            int levelId = level;
            String text = "";
            if (selectedItem < 15) {
                String withName;
                String named = withName = new StringBuffer().append(text).append(texts[94 + selectedItem]).toString();
                String withBreak;
                String broken = withBreak = new StringBuffer().append(named).append('\n').toString();
                text = new StringBuffer().append(broken).append('\n').toString();
            }
            layoutText(5, new StringBuffer().append(text).append(texts[getDescriptionTextId(levelId)]).toString(), 5, y + 5 + 10, 161, height - 30, 0, 0, 15,
                    true);
            setTextMode(-1, true);
            return;
        }
        String title;
        String named;
        String text = formatText(named = formatText(title = texts[91], texts[item + 94], 1), texts[item + 112], 2);
        StringBuffer buffer;
        (buffer = new StringBuffer()).append(text);
        // Up to five hints are shown, one for every 20 points in the first level-data field of
        // this world and item. For example 65 gives 3. The tutorial always allows exactly one.
        int maxHints = tutorialActive ? 0 : clamp(levelData[(currentWorld * 18 + item) * 6] / 20, 0, 5);
        if (tutorialActive) {
            maxHints = 1;
        }
        int shown = 0;
        // each item stores four 2-bit hint values; 3 means no hint
        for (int bit = 0; bit < 8; bit += 2) {
            byte flags = itemFlags[item];
            int shift = ((item << 1) + bit) % 8;
            if (tutorialActive) {
                flags = 0;
                shift = 0;
            }
            int value;
            if ((value = flags >> shift & 3) < 3) {
                // Only the first maxHints usable hints are written out. If none may be shown, a
                // single fallback line from text 142 is added in place of the first hint.
                if (shown < maxHints) {
                    buffer.append(formatText(texts[92], texts[130 + (shift >> 1) * 3 + value], 1));
                } else if (shown == 0) {
                    buffer.append(formatText(texts[92], texts[142], 1));
                }
                shown++;
            }
        }
        String description = buffer.toString();
        // Layout runs at most twice and stops early once the last line is already reached, so a
        // second pass is only made when the first leaves text below the box.
        for (int pass = 0; pass < 2; pass++) {
            layoutText(5, description, 5, 32, 220, 150, 0, 0, 11, true);
            if (textLine >= textLineCount - 1) {
                break;
            }
        }
        setTextMode(-1, true);
        int keyFlag = 1;
        int keyId = 16;
        setSoftKeys(16, 1, keyFlag);
    }

    private static int getDescriptionTextId(int level) {
        int id;
        if (level > -1) {
            // Items below 15 take their description from a block of 15 texts per level starting at
            // 143. Items from 15 up map to text 173 and onward. The tutorial stages override this
            // with fixed texts.
            id = 143 + level * 15 + selectedItem;
        } else {
            id = selectedItem - 15 + 173;
        }
        if (tutorialActive) {
            if (tutorialStage == 1) {
                id = 205;
            }
            if (tutorialStage == 2) {
                id = 208;
            }
        }
        return id;
    }

    private static void onButtonAction(int button, int action) {
        // Actions 4352..4369 are the item buttons, with the item index being action minus 4352. A
        // press is ignored if the pointer moved more than 11 pixels from where it went down. It is
        // also ignored in input mode 2 when it lands on the 14x10 arrow above or below the text
        // box.
        if (action >= 4352 && action < 4370) {
            // ignore drags and taps on the text scroll arrows
            int dx = pointerX - pressX;
            int dy = pointerY - pressY;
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
        if (introStep == 4 && action >= 4352 && action < 4370) {
            if (inputMode != 1) {
                int index = action - 4352;
                // A tap on a neighbouring item scrolls the list toward it rather than selecting
                // it. Index 0 scrolls back, any other index scrolls forward.
                if (selectedItem != getItemIndex(index)) {
                    if (index == 0) {
                        scrollList(itemList, -1, 0);
                        return;
                    }
                    scrollList(itemList, 1, 0);
                    return;
                }
                selectedItem = getItemIndex(index);
            }
            // A second press on the same button confirms the item. A first press only records the
            // button and opens the description dialog.
            if (button == lastButton) {
                confirmSelection();
                showDetails(true);
            } else {
                setInputDelay(1);
                clearKeys();
                lastButton = button;
                int index = action - 4352;
                boolean first = false;
                if (index == 0) {
                    first = true;
                }
                firstButton = first;
                int level;
                int dialog;
                if (selectedItem < 15) {
                    int[] data = levelData;
                    int world = 0;
                    if (currentWorld > 0) {
                        world = currentWorld;
                    }
                    level = data[(world * 18 + selectedItem) * 6 + 2];
                    // Dialog offsets: 3 in item mode 1, 0 for the first button, 1 otherwise, and 2
                    // for items from 15 upward. 8 is added when the dialog is shown.
                    if (itemMode == 1) {
                        dialog = 3;
                    } else if (firstButton) {
                        dialog = 0;
                    } else {
                        dialog = 1;
                    }
                } else {
                    level = -1;
                    dialog = 2;
                }
                showDialog(dialog + 8, getDescriptionTextId(level), -1, -1);
            }
        }
        if (introStep == 3 && action >= 4352 && action < 4370) {
            lastButton = button;
            setInputDelay(1);
            clearKeys();
            if (inputMode != 1) {
                int index = action - 4352;
                if (selectedItem != getItemIndex(index)) {
                    if (index == 0) {
                        scrollList(itemList, -1, 0);
                        return;
                    }
                    scrollList(itemList, 1, 0);
                    return;
                }
                selectedItem = getItemIndex(index);
            }
            int index = action - 4352;
            boolean first = false;
            if (index == 0) {
                first = true;
            }
            firstButton = first;
            introStep = 4;
            showDetails(true);
        }
        if (action >= 5376 && action < 5379) {
            selectedItem = getItemIndex(action - 5376);
            beginGame();
        }
        if (action >= 5632 && action < 5635) {
            showDetails(false);
        }
        if (action == 10241) {
            scrollList(itemList, -1, 0);
        }
        if (action == 10242) {
            scrollList(itemList, 1, 0);
        }
    }

    private static void drawButton(int button, int action, int x, int y, int width, int height) {
        int state = getButtonState(button);
        int pressed = 0;
        if (state == 1 || state == 2) {
            pressed = 1;
        }
        int highlight = pressed;
        if (action >= 4352 && action < 4370) {
            int item = getItemIndex(action - 4352);
            int boxHeight = height;
            int boxWidth = width;
            int boxY = y;
            int boxX = x;
            int itemIndex = item;
            if (introStep != 5) {
                drawFrame(boxX, boxY, boxWidth, boxHeight);
                if (itemIndex >= 15) {
                    short icon;
                    drawSprite(icon = itemIcons[itemIndex], boxX + (boxWidth >> 1), boxY, 17, 0);
                }
                // The description text is drawn only on the selected item and only when the event
                // queue is empty.
                if (itemIndex == selectedItem && eventHead == eventTail) {
                    setTextOrigin(boxX + 5, textBoxY);
                    drawTextBlock(textBlock, textX, textY, textScroll >> 10);
                    boolean canScrollUp = false;
                    if (textLine > 0 || textScroll > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (textLine < textLineCount - 1) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                }
            }
            return;
        }
        if (action == 4608) {
            setClip(0, 0, 240, 237);
            drawSprite(518, x, y, 20, 0);
            markRepaint(true);
            return;
        }
        if (action >= 5120 && action < 5138) {
            if (action - 5120 == selectedItem) {
                int item = action - 5120;
                int boxHeight = height;
                int boxWidth = width;
                int boxY = y;
                int boxX = x;
                // The clip is saved and restored around the frame so the description can draw
                // within the full 240x237 area.
                int savedClipX = clipX;
                int savedClipY = clipY;
                int savedClipWidth = clipWidth;
                int savedClipHeight = clipHeight;
                setClip(0, 0, 240, 237);
                boxY += 22;
                boxHeight -= 45;
                drawFrame(boxX, boxY, boxWidth, boxHeight);
                if (item == selectedItem) {
                    setTextOrigin(boxX, textBoxY);
                    drawTextBlock(textBlock, textX, textY, textScroll >> 10);
                    boolean canScrollUp = false;
                    if (textLine > 0 || textScroll > 0) {
                        canScrollUp = true;
                    }
                    boolean canScrollDown = false;
                    if (textLine < textLineCount - 1) {
                        canScrollDown = true;
                    }
                    drawScrollArrows(canScrollUp, canScrollDown);
                }
                setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
            }
            return;
        }
        if (action >= 5376 && action < 5379) {
            drawSprite(highlight + 12, x, y, 20, 0);
            return;
        }
        if (action >= 5632 && action < 5635) {
            drawSprite(highlight + 14, x, y, 20, 0);
            return;
        }
        if (action == 10241 || action == 10242) {
            int transform = action == 10242 ? 4 : 0;
            int direction;
            // The scroll arrows bob in the direction they point, by up to 10 pixels on a sine wave
            // indexed by the frame time. The table has 512 entries. An arrow is hidden when
            // scrolling one more step (256) is not possible.
            int wobble = (direction = action == 10242 ? 1 : -1) * (sine(sineTable[frameTime / 2 >> 1 & 0x1ff]) * 10 >> 10);
            int target = offsetPosition(getScrollPosition(itemList), direction << 8, 0, false);
            boolean canScroll;
            if (canScroll = canScrollTo(itemList, target)) {
                drawSprite(47, x + (width >> 1) + wobble, y + (height >> 1), 3, transform);
            }
        }
    }

    private static void setPrizeState(int state) {
        prizeState = state;
        prizeTime = 0;
        prizeAngle = 0;
        // Any state change clears the third selection and restarts the swing animation. Only state
        // 0 plays the sound.
        prizeSelection[2] = -1;
        if (state == 0) {
            playSound(199, 118, -1, false);
        }
    }

    private static void loadPrizeSlots() {
        // Tutorial stage 2 uses fixed prizes: slot 0 empty, slot 1 item 5, slot 2 item 15.
        if (tutorialActive && tutorialStage == 2) {
            for (int i = 0; i < prizeItems.length; i++) {
                prizeItems[i] = 0;
            }
            for (int i = 0; i < prizeValues.length; i++) {
                prizeValues[i] = 0;
            }
            prizeItems[1] = 5;
            prizeValues[1] = getPrizeValue(prizeItems[1]);
            prizeItems[2] = 15;
            prizeValues[2] = getPrizeValue(prizeItems[2]);
            return;
        }
        int tier = prizeTier;
        for (int i = 0; i < 3; i++) {
            // The prize table holds 3 tiers per slot. For example tier 1 reads entries 1, 4 and 7.
            int prize = prizeTable[i * 3 + tier];
            prizeItems[i] = prize;
            prizeValues[i] = getPrizeValue(prize);
        }
    }

    private static void updatePrize(int elapsed) {
        // While a type 6 event is at the head of the queue the prize animation is frozen. Neither
        // the timer nor the widgets advance.
        if (eventHead != eventTail && events[eventHead].type == 6) {
            return;
        }
        prizeTime += elapsed;
        int swing = 1 + prizeTime / 200;
        int progress = prizeTime % 200;
        // damped swing that settles back to zero
        if (swing < 8) {
            // Swing 1..7 start from 61440 (65536 minus 4096) and add alternating terms of 8192
            // shrunk by 3/4 each step: 6144, then -4608, then 3456 and so on. Only the last term
            // is scaled by progress/200, so within each 200 ms slice the angle moves linearly
            // toward the next turning point.
            prizeAngle = 61440;
            int amplitude = 8192;
            for (int i = 0; i < swing; i++) {
                amplitude = amplitude * 3 / 4;
                int sign = i % 2 == 0 ? 1 : -1;
                if (i == swing - 1) {
                    prizeAngle += amplitude * progress / 200 * sign;
                } else {
                    prizeAngle += amplitude * sign;
                }
            }
        } else if (swing == 8 && progress < 100) {
            // In the first 100 ms of the eighth slice the angle rises from 65408 (65536 minus 128)
            // by up to 128, ending at 65536, which wraps to 0. The swing therefore finishes
            // exactly at rest.
            prizeAngle = 65408;
            prizeAngle = 65408 + (progress << 7) / 100;
        } else {
            prizeAngle = 0;
        }
        // Angles are kept in the range 0..65535, so the negative swing values wrap around. For
        // example 61440 + 6144 = 67584 becomes 2048.
        prizeAngle %= 65536;
        updateWidgets(elapsed);
        if (prizeState == 5) {
            prizeTimer += elapsed;
            // The first frame in state 5 only starts the sound and returns, so the one-second
            // stepping begins on the following frame.
            if (!prizeSoundPlayed) {
                playSound(202, 118, -1, true);
                prizeSoundPlayed = true;
                return;
            }
            // While the prize state is 5 the list advances one entry per second. When the next
            // position can no longer be scrolled to, the prize ends. The timer is reset in both
            // cases.
            if (prizeTimer >= 1000) {
                int target = offsetPosition(getScrollPosition(prizeList), 256, 0, false);
                boolean atEnd;
                if (!(atEnd = !canScrollTo(prizeList, target))) {
                    scrollList(prizeList, 1, 0);
                } else {
                    endPrize();
                }
                prizeTimer = 0;
            }
        }
    }

    private static void endPrize() {
        for (int i = 0; i < 8; i++) {
            // A length of 1073741823 marks an effect left open-ended. Closing the prize trims it
            // to end minus start, and offset is pulled back by the same amount that was cut away.
            if (effects[i].length == 1073741823) {
                effects[i].length = effects[i].end - effects[i].start;
                effects[i].offset -= 1073741823 - effects[i].length;
            }
        }
        savedScores[currentWorld] = pendingScores[currentWorld];
        setPrizeState(0);
        prizeActive = false;
    }

    private static void onPrizeAction(int action) {
        if (prizeState == 5) {
            endPrize();
            return;
        }
        if (action > 8192 && action < 9216 && inputMode != 1) {
            int index = action % 256;
            if (prizeFocus != index) {
                if (index < prizeFocus) {
                    scrollList(prizeList, -1, 0);
                    return;
                }
                scrollList(prizeList, 1, 0);
                return;
            }
            // Outside category 2, index 0 in a list means no item (-1) and later entries shift
            // down by one. Category 2 maps indexes directly.
            prizeChoice = prizeCategory != 2 ? index == 0 ? -1 : getPrizeItem(prizeItems[prizeCategory - 1], (action - 1) % 256) : getPrizeItem(prizeItems[prizeCategory - 1], index);
            applyPrizeChoice();
            return;
        }
        if (action == 10241) {
            scrollList(prizeList, -1, 0);
            return;
        }
        if (action == 10242) {
            scrollList(prizeList, 1, 0);
            return;
        }
        // Actions 9472 onward, up to the prize count, pick directly by index.
        if (action >= 9472 && action < 9472 + prizeCount) {
            prizeChoice = prizeCategory != 2 ? action % 256 == 0 ? -1 : getPrizeItem(prizeItems[prizeCategory - 1], (action - 1) % 256) : getPrizeItem(prizeItems[prizeCategory - 1], action % 256);
            applyPrizeChoice();
            return;
        }
        if (inputMode == 1) {
            applyPrizeChoice();
        }
    }

    private static void drawPrizeButton(int button, int action, int x, int y, int width, int height) {
        String label = getButtonLabel(button);
        if (action > 8192 && action < 9216) {
            int index = action % 256;
            // Pages that are fully off screen to the left or right are skipped.
            if (x < 240 && x > -width) {
                int slot = index;
                int centerX = x + (width >> 1);
                int margin = panelMargin;
                int boxWidth = computeWidth(240, 165);
                int boxX = centerX - (boxWidth >> 1);
                int boxHeight = panelHeight;
                int boxY = panelY;
                drawBox(17, boxX, boxY, boxWidth, boxHeight);
                setClip(boxX + 5, boxY + 5, boxWidth - 10, boxHeight - 10 - margin);
                drawGradient(centerX - 77, boxY + (boxHeight - 155 - 5 - margin >> 1), 155, 155, 15056808, 13870474, 32);
                int item = prizeCategory != 2 ? slot == 0 ? -1 : getPrizeItem(prizeItems[prizeCategory - 1], slot - 1) : getPrizeItem(prizeItems[prizeCategory - 1], slot);
                int shownItem;
                int checkedItem = shownItem = prizeCategory == 2 ? item : prizeSelection[1];
                int image;
                drawImage(image = getItemImage(shownItem, !isOwned(checkedItem, 1)), centerX, boxY + (boxHeight - 155 - 5 - margin >> 1), 17, 0);
                setClip(0, 0, 240, 237);
                if (!isOwned(item, prizeCategory - 1)) {
                    int lockX = centerX + 51;
                    // A locked item shows its price: 50 in category index 1, 20 otherwise.
                    int price = prizeCategory - 1 == 1 ? 50 : 20;
                    drawSprite(44, lockX, boxY, 17, 0);
                    int fontHeight = getFontHeight(5);
                    drawString(5, formatNumber(price), lockX, boxY + 63 - (fontHeight >> 1), 17);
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
            if (action >= 9472 && action < 9472 + prizeCount && (eventHead == eventTail || events[eventHead].x < 0 && events[eventHead].y < 0)) {
                int index = action % 256;
                int item;
                boolean owned;
                int sprite = (owned = isOwned(item = prizeCategory != 2 ? index == 0 ? -1 : getPrizeItem(prizeItems[prizeCategory - 1], index - 1) : getPrizeItem(prizeItems[prizeCategory - 1], index), prizeCategory - 1))
                        ? 12 : 45;
                if (owned) {
                    // The confirm sprite is hidden when the other two categories still hold an
                    // unowned selection.
                    for (int category = 0; category < 3; category++) {
                        if (category != prizeCategory - 1 && !isOwned(prizeSelection[category], category)) {
                            sprite = -1;
                            break;
                        }
                    }
                }
                if (sprite > -1) {
                    int state = getButtonState(button);
                    int pressed = 0;
                    if (state == 1 || state == 2) {
                        pressed = 1;
                    }
                    int highlight = pressed;
                    drawSprite(sprite + highlight, x, y, 20, 0);
                }
            }
            return;
        }
        int transform = action == 10242 ? 4 : 0;
        int direction;
        int wobble = (direction = action == 10242 ? 1 : -1) * (sine(sineTable[frameTime / 2 >> 1 & 0x1ff]) * 5 >> 10);
        int target = offsetPosition(getScrollPosition(prizeList), direction << 8, 0, false);
        boolean canScroll;
        if (canScroll = canScrollTo(prizeList, target)) {
            drawSprite(47, x + (width >> 1) + wobble, y + (height >> 1), 3, transform);
        }
    }
}
