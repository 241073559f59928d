import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    private static int[] crcTable;
    private static int crcValue;
    private static int chunkLength;
    private static byte[] iendTag = "IEND".getBytes();
    private static byte[] idatTag = "IDAT".getBytes();
    private static byte[] readBuffer = new byte[4096];
    private static byte[] pixelBuffer = new byte[39206];
    private static int readPos;
    private static boolean streamEnded;
    private static int bitBuffer;
    private static int bitCount;
    private static byte[] imageData = new byte[39206];
    private static int imageDataLength;
    private static int[] paletteBuffer = new int[625];
    private static int loadStep = 0;
    private static int loadStepCount = 1;
    private static boolean[] loadedFlags;
    private static int resourceCount;
    private static byte[][] dataChunks;
    private static Player player;
    private static boolean musicOn = false;
    private static Font bodyFont = Font.getFont(64, 1, 16);
    private static Font titleFont = Font.getFont(64, 1, 16);
    private static int currentSong = -1;
    private static int pendingSong = -1;
    private static int canvasWidth;
    private static int canvasHeight;
    private static int frameTime;
    private static int tickTime;
    private static int keyState;
    private static int keyPressed;
    private static boolean paused;
    private static int[] keyStates = new int[4];
    private static byte[] settings;
    private static byte[] progress;
    private static short[] menuData;
    private static boolean menuActive;
    private static byte savedVolume;
    private static boolean arrowsHidden;
    private static int pointerX;
    private static int pointerY;
    private static int pointerState;
    private static boolean pointerDown;
    private static String[] strings = new String[417];
    private static boolean[] flagTable = new boolean[304];
    private static boolean[] itemFlags = new boolean[20];
    private static int frameCount = 0;
    private static Graphics graphics;
    private static boolean gameInProgress;
    private static DeviceHolder midlet;
    private static int gameState;
    private static boolean closeMenuRequested;
    private static boolean suppressEvents;
    private static boolean confirmOpen;
    private static boolean menuStackValid;
    private static int confirmItem;
    private static int[] menuStack = new int[5];
    private static int[] selectionStack = new int[5];
    private static int[] visibleItems = new int[9];
    private static int menuDepth;
    private static int selectedIndex;
    private static int itemCount;
    private static int menuType;
    private static int menuParam;
    private static int scrollOffset;
    private static int visibleRows;
    private static String menuText;
    private static boolean textLaidOut;
    private static int textLines;
    private static Actor2[] actors;
    private static int[] dragData;
    private static int dragLimitX;
    private static int dragLimitY;
    private static int pointerMode;
    private static int pressX;
    private static int pressY;
    private static int dragX;
    private static int dragY;
    private static int dragWidgetX;
    private static int dragWidgetY;
    private static int hoverWidget;
    private static int hitMask;
    private static int scrollPos;
    private static int pageOffset;
    private static int selectionIndex;
    private static int savedSelection;
    private static int pageTotal;
    private static int listX;
    private static int listY;
    private static int listWidth;
    private static int listHeight;
    private static int pageIndex;
    private static int[] eventKinds;
    private static int[] eventArgs;
    private static int queueRead;
    private static int queueWrite;
    private static int queueMark;
    private static int storedCount;
    private static int historyBits;
    private static int flushedCount;
    private static int highlightFrom;
    private static int highlightTo;
    private static boolean dialogActive;
    private static int activeSequence;
    private static boolean sequencePending;
    private static boolean menuVisible;
    private static boolean queuePending;
    private static boolean restoreOnClose;
    private static short[] animOffsets;
    private static short[] animFrames;
    private static int sequenceId;
    private static int sequenceLength;
    private static int panelVariant;
    private static int[] entryBuffer;
    private static int[] sequenceData;
    private static boolean startRequested;
    private static boolean resumeRequested;

    // event: 0 = menu shown, 1 = menu left, 2 = confirmation opened, 3 = confirmation closed, 4 = dialog closed
    private static void onMenuEvent(int menuId, int event, int item) {
        if (event == 0) {
            menuVisible = false;
            // A pending sequence is played only when no sequence is active; the pending flag is
            // cleared even when the length is zero.
            if (sequencePending && activeSequence == -1) {
                if (sequenceLength > 0) {
                    playSequence(sequenceId, 0);
                    refreshLayout();
                }
                sequencePending = false;
            }
            if (menuId == 0 && queuePending) {
                // With a sequence still pending, the queue is flushed and the rest of the
                // menu-shown handling, including onMenuEntered, is skipped for this time.
                if (sequenceLength > 0) {
                    flushPending(true);
                    return;
                }
                queuePending = false;
            }
            if (menuId == 0) {
                highlightFrom = -1;
                highlightTo = -1;
            }
            if (menuId == 0) {
                int variant = 0;
                if (panelVariant >= 0) {
                    variant = panelVariant;
                }
                // A negative panelVariant falls back to panel 28.
                showPanel(28 + variant);
                menuData[1634] = 0;
                menuData[1550] = 0;
            }
            if (menuId == 2) {
                int empty = 0;
                if (queueRead == queueWrite) {
                    empty = 1;
                }
                int hasEntries = 1 - empty;
                flushedCount = 0;
                if (hasEntries != 0) {
                    // Pending entries are moved to storage in read order, filling storage slots
                    // downward from storedCount.
                    while (pendingCount() > 0) {
                        storedCount--;
                        storeEntry(queueRead, storedCount);
                        queueRead++;
                        flushedCount++;
                    }
                }
                // Each visit to menu 2 shifts one bit into historyBits, 1 when the queue held
                // entries, 0 when it was empty.
                historyBits = historyBits << 1 | hasEntries;
                // The queue indices are reset even when nothing was pending, so the next fill
                // starts at zero.
                queueRead = 0;
                queueWrite = 0;
                queueMark = 0;
            }
            onMenuEntered(menuId);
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
            if (confirmItem == 7) {
                invalidateMenu();
            } else {
                invalidateMenu();
                onMenuEntered(menuId);
            }
            startTransition(12, 32773, 1, 2);
            return;
        }
        if (event == 3) {
            // After closing a confirmation for anything but item 7, the menu is re-entered only
            // outside a game; item 7 just invalidates the menu.
            if (confirmItem != 7) {
                if (!gameInProgress) {
                    invalidateMenu();
                    onMenuEntered(menuId);
                }
                return;
            }
            invalidateMenu();
        } else if (event == 4) {
            // Closing a dialog on menu 8 reopens the current screen instead of restoring the menu.
            if (menuId == 8) {
                openScreen(getScreenId());
                return;
            }
            if (restoreOnClose) {
                dialogActive = false;
                invalidateMenu();
                resetInput();
                onMenuEntered(menuId);
            }
        }
    }

    // Returns true when the item may run now; otherwise opens the confirmation for it.
    private static boolean requestConfirmation(int item) {
        // Entry 1 of an item is its value; a value of 1 on a kind 2 or 3 item means it must be
        // confirmed first, and entry 3 gives the text index of the question shown.
        short needsConfirm = menuData[1536 + ((item << 2) + 1)];
        // Only one confirmation can be open; while it is open every item runs directly, including
        // the yes and no items that close it.
        if (!confirmOpen && needsConfirm == 1) {
            confirmOpen = true;
            confirmItem = item;
            // The selection is saved so it can be restored when the confirmation closes.
            savedSelection = selectionIndex;
            showDialog(strings[4], strings[menuData[1536 + ((item << 2) + 3)]], 1);
            int currentMenu = 0;
            if (menuStackValid && menuDepth >= 0) {
                currentMenu = menuStack[menuDepth];
            }
            onMenuEvent(currentMenu, 2, item);
            return false;
        }
        return true;
    }

    // Each item takes four entries from offset 1536: kind, value, visibility, text index.
    private static void activateItem(int item, int source) {
        short kind = menuData[1536 + (item << 2)];
        short value = menuData[1536 + ((item << 2) + 1)];
        if (1 == 1 && item == 14) {
            openMoreGames();
        }
        if (kind == 1) {
            openMenu(value);
        }
        if (kind == 4) {
            // A kind 4 item flips a boolean setting between 0 and 1 and saves it right away.
            settings[value] = (byte) (1 - settings[value]);
            saveSettings();
            if (value == 0) {
                stopSound();
            }
            if (value == 1 && settings[1] != 0) {
                vibrate(200);
            }
            onSettingChanged(value);
        }
        if (kind == 5) {
            int step = 100;
            if (value == 0) {
                byte previous = settings[2];
                // step is fixed at 100, so the volume only toggles between 0 and 64; the stepping
                // branches by 8 are never taken.
                if (step == 100) {
                    if (settings[2] > 0) {
                        settings[2] = 0;
                    } else {
                        settings[2] = 64;
                    }
                } else if (step > 0) {
                    if ((settings[2] += 8) > 64) {
                        settings[2] = 0;
                    }
                } else if (step < 0 && (settings[2] -= 8) < 0) {
                    settings[2] = 64;
                }
                // Setting 0 follows the volume: it is on exactly when the volume is not zero.
                if (settings[2] == 0) {
                    settings[0] = 0;
                } else {
                    settings[0] = 1;
                }
                // A change notice for setting 2 is sent only when the volume moves between zero
                // and nonzero.
                if (settings[2] == 0 && previous != 0 || settings[2] != 0 && previous == 0) {
                    onSettingChanged(2);
                }
                setVolume(settings[2]);
            }
            if (value == 0 && settings[value] == 0) {
                stopSound();
            }
            saveSettings();
            onSettingChanged(value);
        }
        if (kind == 2 && requestConfirmation(item)) {
            if (item == 9) {
                closeMenuRequested = true;
            }
            if (item == 5) {
                exitApp();
            }
            if (item == 11) {
                closeMenu();
            }
            if (item == 12) {
                // A confirmItem of -1 means yes was chosen with nothing pending; otherwise the
                // pending item is run now, with confirmOpen still set so it passes
                // requestConfirmation.
                if (confirmItem != -1) {
                    activateItem(confirmItem, 1);
                    confirmOpen = false;
                    setSelection(savedSelection, false);
                } else {
                    confirmOpen = false;
                }
                int currentMenu = 0;
                if (menuStackValid && menuDepth >= 0) {
                    currentMenu = menuStack[menuDepth];
                }
                onMenuEvent(currentMenu, 3, confirmItem);
            }
            if (item == 13) {
                confirmOpen = false;
                if (confirmItem != -1) {
                    setSelection(savedSelection, false);
                }
                int currentMenu = 0;
                if (menuStackValid && menuDepth >= 0) {
                    currentMenu = menuStack[menuDepth];
                }
                // Only item 7 is passed on as the closed item; for any other pending item the
                // event reports -1.
                onMenuEvent(currentMenu, 3, confirmItem != 7 ? -1 : confirmItem);
            }
            if (item == 7) {
                // Restores the volume kept in savedVolume; a stored 0 falls back to 48 so this
                // item always leaves sound on.
                settings[2] = savedVolume;
                if (settings[2] == 0) {
                    settings[2] = 48;
                }
                settings[0] = 1;
                setVolume(settings[2]);
            }
        }
        if (kind == 3 && requestConfirmation(item)) {
            switch (item) {
                case 9:
                    startNewGame();
                    break;
                case 10:
                    resumeGame();
                    resumeRequested = false;
                    return;
                case 18:
                    closeMenuRequested = true;
                    resetGame();
                    startNewGame();
                    if (getScreenId() == 4200) {
                        onLevelReset();
                    }
                    startRequested = true;
                    return;
                case 19:
                    settings[19] = 1;
                    saveSettings();
                    enterGameMode(0);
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
        short offset = menuData[menuId + 1523];
        return (short) (menuData[offset + 1459] & ~0x8000);
    }

    // The high bit of a menu's first header entry marks menus with their own key handling.
    private static boolean currentMenuHandlesKeys() {
        short[] data = menuData;
        int currentMenu = 0;
        if (menuStackValid && menuDepth >= 0) {
            currentMenu = menuStack[menuDepth];
        }
        short offset = data[1523 + currentMenu];
        boolean handles = false;
        if ((menuData[offset + 1459] & 0x8000) != 0) {
            handles = true;
        }
        return handles;
    }

    private static int getVisibleItem(int menuId, int index) {
        short offset = menuData[menuId + 1523];
        int visibleIndex = 0;
        // Entry 2 of a menu header is the entry count and the item ids start at entry 3; a -1 id
        // or an item whose visibility entry is 2 is skipped and does not count toward the index.
        for (int entry = 3; entry < menuData[1459 + (offset + 2)] + 3; entry++) {
            short item;
            if ((item = menuData[1459 + (offset + entry)]) != -1 && menuData[1536 + ((item << 2) + 2)] != 2) {
                if (visibleIndex == index) {
                    return item;
                }
                visibleIndex++;
            }
        }
        return -1;
    }

    private static void buildMenu() {
        int menuId = menuStack[menuDepth];
        short offset = menuData[menuId + 1523];
        menuType = (short) (menuData[offset + 1459] & ~0x8000);
        menuParam = menuData[1459 + (offset + 1)];
        itemCount = 0;
        scrollOffset = 0;
        setSelection(0, false);
        // Rows that fit in a 134 pixel list area at the row height of style 3.
        visibleRows = 134 / rowHeight(3);
        textLaidOut = false;
        if (selectedIndex >= visibleRows) {
            rowHeight(3);
        }
        if (scrollOffset > selectedIndex) {
            scrollOffset = selectedIndex;
        }
        // Keeps the selection inside the visible window: e.g. with 5 visible rows and selection 7,
        // the scroll offset becomes 3.
        if (scrollOffset <= selectedIndex - visibleRows) {
            scrollOffset = selectedIndex - visibleRows + 1;
        }
        if (menuType == 0) {
            for (int entry = 3; entry < menuData[1459 + (offset + 2)] + 3; entry++) {
                short item;
                if ((item = menuData[1459 + (offset + entry)]) != -1 && menuData[1536 + ((item << 2) + 2)] != 2) {
                    visibleItems[itemCount] = item;
                    itemCount++;
                }
            }
        } else if (menuType == 1) {
            String text = "";
            short lineCount = menuData[1459 + (offset + 2)];
            short textIndex = menuData[1459 + (offset + 3)];
            // A text menu shows its string only when its header holds exactly one entry; otherwise
            // the text stays empty. Menu 3 has a second string appended.
            if (lineCount == 1) {
                text = strings[textIndex];
                if (menuId == 3) {
                    text = text + "\n\n" + strings[245];
                }
            }
            menuText = text;
            itemCount++;
        }
        // The menu-shown event is held back while events are suppressed or a confirmation is open.
        if (!suppressEvents && !confirmOpen) {
            onMenuEvent(menuId, 0, 0);
        }
        if (menuType == 0) {
            rowHeight(3);
        }
    }

    private static void openMenu(int menuId) {
        // The menu being left gets its leave event before the new one is pushed; menuDepth of -1
        // means no menu is open yet.
        if (menuDepth >= 0) {
            int currentMenu = 0;
            if (menuStackValid && menuDepth >= 0) {
                currentMenu = menuStack[menuDepth];
            }
            onMenuEvent(currentMenu, 1, 0);
        }
        menuDepth++;
        menuStack[menuDepth] = menuId;
        selectedIndex = 0;
        buildMenu();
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
            if (menuStackValid && menuDepth >= 0) {
                currentMenu = menuStack[menuDepth];
            }
            if (handleMenuKey(197, currentMenu)) {
                return;
            }
        }
        // Back first lets a menu with its own key handling use key 197, then pops a submenu; at
        // the top level it asks to exit outside a game, or closes the menu during one.
        if (menuDepth > 0) {
            closeMenu();
            return;
        }
        if (!gameInProgress) {
            activateItem(5, 1);
            return;
        }
        closeMenuRequested = true;
    }

    private static void closeMenu() {
        int currentMenu = 0;
        if (menuStackValid && menuDepth >= 0) {
            currentMenu = menuStack[menuDepth];
        }
        onMenuEvent(currentMenu, 1, 0);
        menuDepth--;
        // After popping, the selection is restored from selectionStack of the now current level.
        selectedIndex = selectionStack[menuDepth];
        buildMenu();
    }

    private static int indexOfItem(int menuId, int item) {
        short offset = menuData[menuId + 1523];
        for (int index = 0; index < menuData[1459 + (offset + 2)]; index++) {
            if (menuData[1459 + (offset + 3 + index)] == item) {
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
            if (menuStackValid && menuDepth >= 0) {
                currentMenu = menuStack[menuDepth];
            }
            if (keyMatches(key, 131090)) {
                // Paging forward stops at the last page; paging back is allowed while on a later
                // page or when there is a page offset.
                if (pageIndex < pageTotal - 1) {
                    scrollPage(2);
                }
            } else if (keyMatches(key, 131088)) {
                if (pageIndex > 0 || pageOffset > 0) {
                    scrollPage(4);
                }
            } else if (keyMatches(key, 196631)) {
                closeMenu();
            } else if (keyMatches(key, 196628)) {
                if (currentMenu == 5) {
                    openMoreGames();
                } else {
                    exitApp();
                }
            }
            return true;
        }
        return false;
    }

    // The application has to quit when the platform asks for it after opening the link.
    private static void openMoreGames() {
        boolean mustExit;
        // openUrl returning true means the application must quit for the link to be opened.
        if (mustExit = openUrl(midlet.getAppProperty("X-Mrg-GMG-URL"))) {
            exitApp();
        }
    }

    private static boolean isNoAction(int action) {
        switch (action) {
            case -1:
                return true;
            default:
                return false;
        }
    }

    private static boolean handleSelectKey() {
        int currentMenu = 0;
        if (menuStackValid && menuDepth >= 0) {
            currentMenu = menuStack[menuDepth];
        }
        return handleMenuKey(198, currentMenu);
    }

    private static int getLeftSoftkey() {
        if (!menuActive) {
            return -1;
        }
        if (suppressEvents) {
            return -1;
        }
        if (confirmOpen) {
            return 2;
        }
        return 5;
    }

    private static int getRightSoftkey() {
        if (!menuActive) {
            return -1;
        }
        if (confirmOpen) {
            return 3;
        }
        if (menuDepth > 0) {
            return 6;
        }
        if (gameInProgress) {
            return 9;
        }
        return 8;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (arrowsHidden) {
            return;
        }
        if (up) {
            int sprite = 10;
            if (canScrollUp()) {
                sprite++;
            }
            drawSprite(sprite, listX + (listWidth - 14 >> 1), listY - 10, 20, 2);
        }
        if (down) {
            int sprite = 10;
            if (canScrollDown()) {
                sprite++;
            }
            drawSprite(sprite, listX + (listWidth - 14 >> 1), listY + listHeight, 20, 0);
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
            if (!actors[slot].removed && actors[slot].id == id) {
                return slot;
            }
        }
        for (int slot = id % 250 + 1; slot < 250; slot++) {
            if (!actors[slot].removed && actors[slot].id == id) {
                return slot;
            }
        }
        return -1;
    }

    private static void updateDrag() {
        int deltaX = pointerX - dragX;
        int deltaY = pointerY - dragY;
        int checkX;
        if (dragWidgetX == -1) {
            checkX = 0;
            // With no widget being dragged on an axis, the pointer must move more than 10 pixels
            // from the press point before a drag starts; once dragging, any movement counts.
            if ((pointerX - pressX < 0 ? -(pointerX - pressX) : pointerX - pressX) > 10) {
                checkX = 1;
            }
        } else {
            checkX = 0;
            if (deltaX != 0) {
                checkX = 1;
            }
        }
        int movedX = checkX;
        int checkY;
        if (dragWidgetY == -1) {
            checkY = 0;
            if ((pointerY - pressY < 0 ? -(pointerY - pressY) : pointerY - pressY) > 10) {
                checkY = 1;
            }
        } else {
            checkY = 0;
            if (deltaY != 0) {
                checkY = 1;
            }
        }
        int movedY = checkY;
        if (movedX != 0) {
            int target = findWidgetAt(896, dragX, dragY);
            // Widgets of type 5 never start a drag.
            if (dragWidgetX == -1 && target != -1 && getWidgetType(target) != 5) {
                setPointerMode(3);
                dragWidgetX = target;
                setWidgetState(target, 3);
                setWidgetAnchor(dragWidgetX, dragX, -1);
                dragData[0] = deltaX;
                int offsetX = pointerX - getWidgetX(dragWidgetX, 0);
                dragData[2] = offsetX;
                int offsetY = pointerY - getWidgetY(dragWidgetX, 0);
                dragData[3] = offsetY;
                fireWidgetEvent(dragWidgetX, 512);
                moveWidget(dragWidgetX, pointerX, -1);
                fireWidgetEvent(dragWidgetX, 128);
            }
            // The movement delta is sent every frame the pointer moves on this axis, even when no
            // widget is being dragged and dragWidgetX stays -1.
            dragData[0] = deltaX;
            fireWidgetEvent(dragWidgetX, 512);
        }
        if (movedY != 0) {
            int target = findWidgetAt(28672, dragX, dragY);
            if (dragWidgetY == -1 && target != -1 && getWidgetType(target) != 5) {
                setPointerMode(3);
                // The target is looked up again here and dropped when it is not active, so the
                // vertical drag then does not start.
                setWidgetState(dragWidgetY = findWidgetAt(28672, dragX, dragY), 3);
                if (!isWidgetActive(dragWidgetY)) {
                    dragWidgetY = -1;
                } else {
                    setWidgetAnchor(dragWidgetY, -1, dragY);
                    dragData[1] = deltaY;
                    int offsetX = pointerX - getWidgetX(dragWidgetY, 0);
                    dragData[2] = offsetX;
                    int offsetY = pointerY - getWidgetY(dragWidgetY, 0);
                    dragData[3] = offsetY;
                    fireWidgetEvent(dragWidgetY, 16384);
                    moveWidget(dragWidgetY, -1, pointerY);
                    fireWidgetEvent(dragWidgetY, 4096);
                }
            }
            dragData[1] = deltaY;
            fireWidgetEvent(dragWidgetY, 16384);
        }
    }

    private static void setPointerMode(int mode) {
        if (mode != pointerMode) {
            if (mode == 2) {
                setWidgetState(widgetAtPointer(), 2);
            }
            if (pointerMode == 2) {
                int widget = widgetAtPointer();
                // Leaving mode 2 for anything but a drag sends event 64 to a type 2 widget under
                // the pointer, with the pointer offset inside it.
                if (mode != 3 && getWidgetType(widget) == 2) {
                    int x = pointerX;
                    int offsetX = x - getWidgetX(widget, 0);
                    dragData[2] = offsetX;
                    int y = pointerY;
                    int offsetY = y - getWidgetY(widget, 0);
                    dragData[3] = offsetY;
                    fireWidgetEvent(widget, 64);
                }
            }
            // Ending a drag resets the dragged widgets' position, anchor and state, sends the drop
            // event and clears the drag on both axes.
            if (pointerMode == 3) {
                if (dragWidgetX != -1) {
                    moveWidget(dragWidgetX, 0, 0);
                    setWidgetAnchor(dragWidgetX, 0, 0);
                    setWidgetState(dragWidgetX, 0);
                    int offsetX = pointerX - getWidgetX(dragWidgetX, 0);
                    dragData[2] = offsetX;
                    int offsetY = pointerY - getWidgetY(dragWidgetX, 0);
                    dragData[3] = offsetY;
                    fireWidgetEvent(dragWidgetX, 256);
                    dragWidgetX = -1;
                }
                if (dragWidgetY != -1) {
                    moveWidget(dragWidgetY, 0, 0);
                    setWidgetAnchor(dragWidgetY, 0, 0);
                    setWidgetState(dragWidgetY, 0);
                    int offsetX = pointerX - getWidgetX(dragWidgetY, 0);
                    dragData[2] = offsetX;
                    int offsetY = pointerY - getWidgetY(dragWidgetY, 0);
                    dragData[3] = offsetY;
                    fireWidgetEvent(dragWidgetY, 8192);
                    dragWidgetY = -1;
                }
            }
            // Every mode change resets the press and drag origin to the current pointer position.
            dragX = pressX = pointerX;
            dragY = pressY = pointerY;
            pointerMode = mode;
        }
    }

    private static int widgetAtPointer() {
        return widgetAt(pointerX, pointerY);
    }

    private static int getPointerX() {
        return pointerX;
    }

    private static int getPointerY() {
        return pointerY;
    }

    private static void setHoverWidget(int widget) {
        // The old hover widget gets its end notice only while still active.
        if (isWidgetActive(hoverWidget) && hoverWidget != -1) {
            onHoverEnd(hoverWidget);
        }
        Actor2 actor;
        // A hover start is sent only for a widget with flag 0x80 that is not disabled; hoverWidget
        // is updated either way.
        if (widget != -1 && ((actor = actors[findActorSlot(widget)]).flags & 0x80) != 0 && !isWidgetDisabled(widget)) {
            onHoverStart(widget);
        }
        hoverWidget = widget;
    }

    private static int findWidgetInDirection(int widget, int dx, int dy, boolean wrap) {
        // This overload ignores wrap and the filter and always searches without wrapping.
        return findWidgetInDirection(widget, dx, dy, false, 0);
    }

    private static int findWidgetInDirection(int widget, int dx, int dy, boolean wrap, int filter) {
        Actor2 start;
        // The search starts at the centre of the widget, given in its own coordinates.
        int centerX = (start = actors[findActorSlot(widget)]).width >> 1;
        int centerY = start.height >> 1;
        int found = -1;
        // Walks up through the parents, testing each ancestor and shifting the centre by that
        // ancestor's position so it stays in the next parent's coordinates, until a hit or the
        // root's parent of -1.
        for (int current = widget; found == -1 && current != -1; current = actors[findActorSlot(current)].parent) {
            found = hitTestWidget(current, centerX, centerY, dx, dy, filter, hitMask);
            centerX += actors[findActorSlot(current)].x;
            centerY += actors[findActorSlot(current)].y;
        }
        // Nothing found: continue from the opposite edge of the root.
        if (wrap && found == -1) {
            Actor2 root = actors[findActorSlot(0)];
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
            found = hitTestWidget(0, edgeX, edgeY, dx, dy, filter, hitMask);
        }
        return found;
    }
}
