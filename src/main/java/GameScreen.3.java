/*
 * Runs the game's main loop on its own thread over a GameCanvas, keeping nearly all state in
 * shared static fields that the loop, the key handlers and the paint path read and write. Each
 * pass of run updates the clock and keys, then advances either the game (updateGame) or the
 * table-driven menu system (updateMenu), and hands off to painting with requestPaint. Menus come
 * from records packed into indexShorts and are walked as a stack by pushMenu and popMenu. A
 * ten-row high score table is kept in highScores and scoreNames and read from a record by
 * loadScores.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intData;
    public static int imageWidth;
    public static int imageHeight;
    /**
     * The PNG chunk type names tRNS, IEND and IDAT, held as bytes in the platform default
     * encoding.
     */
    public static final byte[] trnsChunk = "tRNS".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[49331];
    public static int dataLength;
    public static byte[] backBuffer = new byte[49331];
    public static int[] imageTransforms = new int[979];
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoops = 1;
    public static boolean[] soundLoaded;
    public static int soundIndex;
    public static byte[][] midiData;
    /**
     * The listener ignores every player event it receives.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour passed to drawText as the text outline; the menu drawing code sets it to 0 before
     * each label.
     */
    public static int outlineColor;
    public static int lastFontIndex = -1;
    public static int lineHeight = -1;
    public static int textOffset = 0;
    /**
     * Nominal screen size; the drawing code in this class uses the literals 128 and 160 directly
     * rather than these fields.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int startTime;
    public static int clock;
    public static int deltaTime;
    public static int frameDelay;
    public static boolean cursorBlink;
    public static int blinkTime;
    public static int scrollX;
    public static int scrollY;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static byte[] optionFlags;
    public static short[] indexShorts;
    public static boolean mainLoaded;
    public static boolean showLoadingBox;
    /**
     * String table read by index, for example strings[4] as the confirmation template and
     * strings[10] and strings[11] as the labels for an option that is on or off.
     */
    public static String[] strings = new String[123];
    public static boolean newKeyEvent;
    public static Graphics paintGraphics;
    public static boolean paintFinished;
    public static ByteArrayInputStream dataStream2;
    public static DataInputStream resourceStream;
    public static boolean inGame;
    public static boolean gameDisplay;
    public static boolean forcedPaint;
    public static boolean frozen;
    public static boolean repaintScreen;
    public static GameEngine engine;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastKeyTime;
    /**
     * Monitor the run loop waits on for up to 10 s while the menu is idle.
     */
    public static Object lock = new Object();
    public static boolean batterySaving;
    public static boolean gotoGame;
    public static boolean introMode;
    public static boolean confirming;
    public static boolean introStarted;
    public static boolean menuReady;
    public static int dialogId;
    public static String dialogText;
    /**
     * One menu id per nesting level, with the matching saved cursor in cursorStack, so nesting is
     * limited to five levels.
     */
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    /**
     * Option ids of the menu on screen, after loadMenu has filtered out hidden entries; menuLength
     * says how many are valid.
     */
    public static int[] menuItems = new int[30];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuLength;
    public static int menuType;
    public static int menuTopic;
    public static int firstVisibleRow;
    public static int pendingMenu;
    public static int pendingIngameMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int confirmScroll;
    public static int scoreTableId;
    /**
     * Fifty ints as five columns of ten rows: score at +0, rank at +10, detail at +20, time in
     * seconds at +30 and entry id at +40. scoreNames holds the name at +0 and the extra text at
     * +10.
     */
    public static int[] highScores;
    public static String[] scoreNames;
    public static int savedImageSet;
    public static int linesPerPage;
    public static int pageCount;
    public static int lastScrollLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static boolean textInputShown;
    public static boolean highlightOn;
    public static int pendingScore;
    public static int pendingLevel;

    /**
     * One-time setup: options and menu data are loaded before the flags are cleared and
     * refreshMenu builds the first screen.
     */
    public final void run() {
        mainLoaded = false;
        scoreTableId = -1;
        paintFinished = true;
        loadOptions();
        initMenu();
        inGame = false;
        gameDisplay = false;
        forcedPaint = false;
        repaintScreen = false;
        textInputShown = false;
        showLoadingBox = false;
        frozen = false;
        refreshMenu();
        resetKeys();
        // Clearing gameThread (see stopGame) ends this loop. The checks after each blocking or long
        // step return promptly instead of running another frame.
        while (gameThread != null) {
            // Cleared on every frame; only drawMenu sets it again, so the idle wait below can only
            // follow a frame that painted a normal menu.
            batterySaving = false;
            // While frozen, the thread polls every 100 ms and does no update or paint, but still
            // leaves if gameThread is cleared.
            while (frozen) {
                try {
                    Thread.sleep(100L);
                } catch (final Exception e) {
                }
                if (gameThread == null) {
                    return;
                }
            }
            // The clock is advanced before keys are processed, so key handlers see this frame's
            // clock (for example blinkTime = clock).
            updateTimer();
            processKeys();
            if (gameThread == null) {
                return;
            }
            // The textInputShown flag suppresses all logic for the frame and only asks for a
            // repaint.
            if (textInputShown) {
                repaintScreen = true;
            } else if (gameDisplay) {
                // When updateGame returns false, the game session ends and state drops back to
                // the menu.
                if (!updateGame()) {
                    if (gameThread == null) {
                        return;
                    }
                    // Tear-down after a session ends: sprites and timing are reset and refreshMenu
                    // rebuilds the menu for the out-of-game state.
                    cleanSprites();
                    resetTime();
                    inGame = false;
                    gameDisplay = false;
                    repaintScreen = false;
                    refreshMenu();
                    resetKeys();
                }
            } else if (!updateMenu()) {
                if (gameThread == null) {
                    return;
                }
                repaintScreen = false;
                gameDisplay = true;
                // The first switch to the game clears any dialog, resets timing and starts play
                // through gameMoving. Returning to a running game instead wraps savedText again
                // with the saved layout values so it can be shown.
                if (!inGame) {
                    clearDialog();
                    resetTime();
                    inGame = true;
                    gameMoving();
                } else if (savedText != null) {
                    wrapText(savedImageSet, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                }
                resetKeys();
            }
            if (gameThread == null) {
                return;
            }
            if (repaintScreen) {
                instance.requestPaint();
                // The loop spins until the paint path leaves newKeyEvent false with paintFinished set, so
                // update and paint stay in step.
                do {
                    newKeyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception e3) {
                    }
                } while (!paintFinished || newKeyEvent);
                repaintScreen = false;
            } else {
                if (gameThread == null) {
                    return;
                }
                try {
                    Thread.yield();
                } catch (Exception e4) {
                }
            }
            // Idle in the menu: wait until woken or 10 s have passed
            boolean idle = !gameDisplay & batterySaving;
            boolean timedOut = false;
            // Both sides are the clock cut down to int, so the 10 s test compares values on the
            // same truncated scale.
            if (lastKeyTime + 10000 < (int) System.currentTimeMillis()) {
                timedOut = true;
            }
            if (idle & timedOut) {
                synchronized (lock) {
                    try {
                        // wait returns after 10 s or earlier if another thread notifies lock. If
                        // it throws, lastKeyTime is set to now, so timedOut stays false and no
                        // wait happens for the next 10 s.
                        lock.wait(10000L);
                    } catch (Exception e5) {
                        lastKeyTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing gameThread first makes the run loop return at its next check, and only then is
     * sound stopped and the options written out.
     */
    public static void stopGame() {
        gameThread = null;
        stopSound();
        saveOptions();
    }

    /**
     * Reached from runCommand when command 5 is run.
     */
    private static void updateScreen() {
        engine.update();
    }

    /**
     * Stops sound and leaves game display. refreshMenu then opens the in-game menu, because inGame
     * is still set.
     */
    private static void openIngameMenu() {
        stopSound();
        gameDisplay = false;
        refreshMenu();
    }

    /**
     * Resets the title-screen state: intro shown, nothing pending and no dialog open. updateMenu
     * then starts the intro on its next call.
     */
    private static void initTitle() {
        introMode = true;
        pendingMenu = -1;
        introStarted = false;
        menuReady = false;
        menuTopic = -1;
        pendingIngameMenu = -1;
        confirming = false;
    }

    /**
     * refreshMenu pushes this menu once on top of menu 0 and then clears it, as long as the game
     * is not running.
     */
    private static void setPendingMenu(int index) {
        pendingMenu = index;
    }

    /**
     * Builds the menu stack from scratch for the current mode: the intro, in-game with menu 2 or a
     * saved menu, or the main menu 0.
     */
    private static void refreshMenu() {
        if (introMode) {
            // In intro mode, only title resources are loaded, option flag 0 is cleared and item 9
            // is offered for confirmation; no menu is pushed.
            loadTileGroup(1);
            loadStrings(1);
            optionFlags[0] = 0;
            confirmItem(9);
            return;
        }
        // Rows that fit between y 58 and the soft-key line, one font height plus 2 px each. For
        // example, with a font height of 16 this is (159 - 16 - 58) / 18 = 85 / 18 = 4 rows.
        visibleRows = (159 - getFontHeight(512) - 58) / (getFontHeight(512) + 2);
        gotoGame = false;
        // Depth -1 means the stack is empty, so the pushMenu that follows lands on depth 0.
        resetDepth();
        // On re-entry during play, the menu opens once at the saved pendingIngameMenu, or at menu 2 by
        // default.
        if (inGame) {
            if (pendingIngameMenu != -1) {
                pushMenu(pendingIngameMenu);
                pendingIngameMenu = -1;
            } else {
                pushMenu(2);
            }
            stopSound();
            return;
        }
        loadStrings(2);
        // menuReady ensures startPlayback runs on the first main-menu build only, not every time
        // the menu is rebuilt.
        if (!menuReady) {
            startPlayback();
            menuReady = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    /**
     * Drops the dialog text together with the strings loaded for the menus.
     */
    private static void clearDialog() {
        clearStrings(2);
        dialogText = null;
    }

    /**
     * Returns false only when gotoGame is set, which makes run switch to game display. In every
     * other case it requests a repaint and returns true.
     */
    private static boolean updateMenu() {
        // In intro mode the intro is started once and then auto-skipped on each frame, unless a
        // confirmation dialog is open.
        if (introMode) {
            if (!confirming) {
                if (!introStarted) {
                    beginIntro();
                    introStarted = true;
                }
                autoSkipIntro();
            }
            repaintScreen = true;
            return true;
        }
        if (gotoGame) {
            return false;
        }
        // These two loops shift the scroll window so that menuCursor stays within firstVisibleRow ..
        // firstVisibleRow+visibleRows-1.
        while (firstVisibleRow > menuCursor) {
            --firstVisibleRow;
        }
        while ((firstVisibleRow + visibleRows) <= menuCursor) {
            ++firstVisibleRow;
        }
        if ((menuType == 0) || (menuType == 5)) {
            getFontHeight(512);
            if (menuType == 5) {
                getRowHeight();
            }
        }
        repaintScreen = true;
        return true;
    }

    /**
     * Returns false when it opens a confirmation dialog, so the caller holds back the action. It
     * returns true when the item needs no confirmation or a dialog is already open.
     */
    private static boolean confirmItem(int index) {
        // indexShorts from offset 850 holds 4 shorts per item: kind, target, state, string index.
        // Here, slot +1 is read as the confirmation kind.
        final int kind = indexShorts[850 + ((index * 4) + 1)];
        if ((!confirming) && (kind == 1)) {
            confirming = true;
            dialogId = index;
            // The dialog text is the template strings[4] with one placeholder replaced by the
            // item's own label, read from slot +3.
            dialogText = replacePlaceholder(strings[4], strings[indexShorts[850 + ((index * 4) + 3)]], 1);
            // Splits the text into pages 108 px wide and as tall as the menu area, which sets
            // linesPerPage and pageCount for confirmScroll.
            paginate(512, dialogText, 108, ((159 - getFontHeight(512)) - 58), false);
            confirmScroll = 0;
            return false;
        }
        return true;
    }

    /**
     * Item record at 850 + 4 * index: kind in slot 0, target in slot 1. Only state 1 (plain
     * select) starts any branch; states 2 and 3, from the other two select keys, do nothing here.
     */
    private static void activateItem(final int index, final int state) {
        final int kind = indexShorts[850 + (index * 4)];
        final short target = indexShorts[850 + ((index * 4) + 1)];
        if ((kind == 1) && (state == 1)) {
            pushMenu(target);
        }
        if ((kind == 4) && (state == 1)) {
            // 1 - x flips the flag between 0 and 1, and the new value is saved at once.
            optionFlags[target] = (byte)(1 - optionFlags[target]);
            saveOptions();
            if (target == 0) {
                stopSound();
            }
            // Turning option 1 on gives a 20 ms vibration as feedback.
            if ((target == 1) && (optionFlags[1] != 0)) {
                vibrate(20);
            }
            optionChanged(target);
        }
        // Kinds 2 and 3 run only when confirmItem lets them. The first select of an item that
        // needs confirmation just opens the dialog.
        if ((kind == 2) && (state == 1) && confirmItem(index)) {
            runCommand(index);
        }
        if ((kind == 3) && (state == 1) && confirmItem(index)) {
            handleMenuAction(index);
        }
    }

    /**
     * The command number is the item index, so these cases are chosen by the item that was
     * selected.
     */
    private static void runCommand(final int command) {
        if (command == 11) {
            // Picked up by updateMenu, which then returns false and hands control to the game.
            gotoGame = true;
        }
        if (command == 5) {
            updateScreen();
        }
        if (command == 13) {
            popMenu();
        }
        if (command == 14) {
            // confirming is still true during this call, so confirmItem lets the stored item's
            // action run. The dialog is closed only after that.
            activateItem(dialogId, 1);
            confirming = false;
        }
        if (command == 15) {
            confirming = false;
        }
        if (command == 7) {
            prepareScores();
            startSurvivalMode();
        }
        // Sets option flag 0 to 1, the flag that refreshMenu clears in intro mode.
        if (command == 9) {
            optionFlags[0] = 1;
        }
    }

    private static void menuKeyPressed(final int key) {
        boolean down;
        int dir;
        int index;
        // Input is ignored once the switch to the game is pending.
        if (gotoGame) {
            return;
        }
        if (confirming) {
            // While a dialog is open, only confirm, cancel and scrolling are handled. Scrolling is
            // clamped to 0..pageCount-1.
            if (matchesKey(key, 196625)) {
                // Confirm and cancel go through items 14 and 15, whose table entries decide the
                // action; runCommand handles 14 by running dialogId's item and 15 by closing the
                // dialog.
                activateItem(14, 1);
            }
            if (matchesKey(key, 43)) {
                activateItem(15, 1);
            }
            if (matchesKey(key, 131085) && (--confirmScroll < 0)) {
                confirmScroll = 0;
            }
            // For example, with pageCount 3 the scroll goes 0, 1, 2 and then stays at 2.
            if (matchesKey(key, 131087) && (++confirmScroll >= (pageCount - 1))) {
                confirmScroll = pageCount - 1;
            }
            return;
        }
        if (introMode) {
            // The title screen ignores input until the intro has started (introStarted) and the given
            // key is pressed.
            if ((!introStarted) || (!matchesKey(key, 262166))) {
                return;
            }
            // Leaving the title screen frees the title resources, and refreshMenu then builds the
            // normal menu because introMode is now false.
            introMode = false;
            unloadTileGroup(1);
            clearStrings(1);
            refreshMenu();
            resetKeys();
            return;
        }
        switch (menuType) {
            case 0:
            case 5: {
                dir = 0;
                if (matchesKey(key, 131085)) {
                    dir = -1;
                }
                if (matchesKey(key, 131087)) {
                    dir = 1;
                }
                // The cursor wraps around the menuLength entries and skips unselectable ones.
                // If every entry is unselectable outside menu 10, this loop never ends.
                while (dir != 0) {
                    cursorBlink = true;
                    blinkTime = clock;
                    menuCursor += dir;
                    if (menuCursor < 0) {
                        menuCursor = menuLength - 1;
                    }
                    if (menuCursor >= menuLength) {
                        menuCursor = 0;
                    }
                    down = (indexShorts[850 + ((menuItems[menuCursor] * 4) + 2)] != 0);
                    // Skip entries that cannot be selected, except in menu 10
                    if (menuStack[menuDepth] != 10 && down) {
                        continue;
                    }
                    dir = 0;
                }
                // Only an entry whose state slot is 0 can be activated. The plain select key
                // passes state 1, and the two other select keys pass 2 and 3.
                index = menuItems[menuCursor];
                if ((indexShorts[850 + ((index * 4) + 2)] == 0)) {
                    if (matchesKey(key, 196625) || matchesKey(key, 131098) || matchesKey(key, 131100)) {
                        dir = 1;
                        if (!matchesKey(key, 196625)) {
                            dir = matchesKey(key, 131098) ? 2 : matchesKey(key, 131100) ? 3 : dir;
                        }
                        activateItem(index, dir);
                    }
                }
                break;
            }
            case 1: {
                if (matchesKey(key, 131087)) {
                    textScroll += linesPerPage;
                }
                if (matchesKey(key, 131085)) {
                    textScroll += -linesPerPage;
                }
                // Text scroll is clamped to 0..lastScrollLine in steps of linesPerPage.
                if (textScroll > lastScrollLine) {
                    textScroll = lastScrollLine;
                }
                if (textScroll < 0) {
                    textScroll = 0;
                }
                break;
            }
            case 2: {
                // List screens handle their own keys and return early, so the back-key code below
                // does not run for them.
                handleListKey(key, menuStack[menuDepth]);
                if (matchesKey(key, 131085) || matchesKey(key, 131087)) {
                    cursorBlink = true;
                    blinkTime = clock;
                }
                return;
            }
        }
        // Back at the root goes through item 11 while in game and item 5 otherwise. At a deeper
        // level it goes through item 13, which runCommand maps to popMenu.
        if (matchesKey(key, 43)) {
            if (menuDepth == 0) {
                if (inGame) {
                    activateItem(11, 1);
                } else {
                    activateItem(5, 1);
                }
            } else {
                activateItem(13, 1);
            }
        }
    }
    private static void resetDepth() {
        menuDepth = -1;
    }

    private static void loadMenu() {
        // indexShorts at 839+menu gives the offset, from 750, of that menu's record: row type,
        // column, option count, then option ids.
        final int menuIndex = menuStack[menuDepth];
        final short entry = indexShorts[839 + menuIndex];
        // The record gives the menu type: 0 and 5 are selectable lists, 1 is paged text and 2 is a
        // record screen.
        menuType = indexShorts[750 + entry];
        menuTopic = indexShorts[750 + (entry + 1)];
        menuLength = 0;
        firstVisibleRow = 0;
        if (menuType == 5) {
            // Type 5 rows use getRowHeight instead of the font height plus 2.
            visibleRows = (159 - getFontHeight(512) - 58) / getRowHeight();
        } else {
            visibleRows = (159 - getFontHeight(512) - 58) / (getFontHeight(512) + 2);
        }
        if ((menuType == 0) || (menuType == 5)) {
            int firstSelectable = -1;
            // Option ids start at record slot 3, and slot 2 holds their count. Ids of -1 and items
            // in state 2 are left out, and items in any other non-zero state are listed but cannot
            // be selected.
            for (int i = 3; i < indexShorts[750 + (entry + 2)] + 3; ++i) {
                final int optionId = indexShorts[750 + (entry + i)];
                if ((optionId == -1) || (indexShorts[850 + ((optionId * 4) + 2)] == 2)) {
                    continue;
                }
                menuItems[menuLength] = optionId;
                if ((firstSelectable == -1) && (indexShorts[850 + ((optionId * 4) + 2)] == 0)) {
                    firstSelectable = menuLength;
                }
                ++menuLength;
            }
            // The cursor is 0 after pushMenu or restored after popMenu. If it lands on an entry
            // that cannot be selected, it moves to the first one that can, if there is any.
            if ((indexShorts[850 + ((menuItems[menuCursor] * 4) + 2)] != 0) && firstSelectable > -1) {
                menuCursor = firstSelectable;
            }
        } else if (menuType == 1) {
            String text = "";
            final short textType = indexShorts[750 + (entry + 2)];
            final short textIndex = indexShorts[750 + (entry + 3)];
            switch (textType) {
                case 1: {
                    text = strings[textIndex];
                    if (menuIndex == 3) {
                        // Menu 3 gets strings[95] appended after a blank line.
                        text = text + "\n\n" + strings[95];
                    }
                    break;
                }
                case 2: {
                    // Text type 2 builds the page from a score table. Indexes of 256 and above
                    // leave the page empty.
                    if (textIndex < 256) {
                        text = buildScoreText(textIndex);
                    }
                }
            }
            paginate(512, text, 108, ((159 - getFontHeight(512)) - 58), false);
            textScroll = 0;
            // A text page counts as one entry.
            menuLength++;
        } else if (menuType == 2) {
            showRecordScreen(menuIndex);
        }
        // Called for every menu that is loaded, whatever its type.
        handleIntro(menuIndex);
    }

    private static void pushMenu(final int menu) {
        // The cursor of the current level is saved before descending, so popMenu can restore it.
        // Depth is limited to 5 by menuStack and cursorStack.
        if (menuDepth >= 0) {
            cursorStack[menuDepth] = menuCursor;
        }
        ++menuDepth;
        menuStack[menuDepth] = menu;
        menuCursor = 0;
        loadMenu();
    }

    private static void popMenu() {
        // Popping from depth 0 makes menuDepth -1 and fails on cursorStack[-1].
        --menuDepth;
        menuCursor = cursorStack[menuDepth];
        loadMenu();
    }

    /**
     * Returns the option's position in the raw record list, before loadMenu's filtering, or -1 if
     * it is not there. So it can differ from the option's index in menuItems.
     */
    private static int indexOfOption(final int menuIndex, final int optionId) {
        final short entry = indexShorts[839 + menuIndex];
        for (int i = 0; i < indexShorts[750 + (entry + 2)]; ++i) {
            if (indexShorts[750 + (entry + 3 + i)] == optionId) {
                return i;
            }
        }
        return -1;
    }

    private static void drawScrollArrows(final boolean up, final boolean down) {
        if (showLoadingBox) {
            return;
        }
        // This works out to the font height plus 1. For example, a font height of 16 gives 17, so
        // arrowHeight is 8 and arrowMidY is 152.
        final int softKeyHeight = 160 - (159 - getFontHeight(512));
        final int arrowHeight = softKeyHeight >> 1;
        final int arrowMidY = 160 - arrowHeight;
        final int arrowHalfWidth = arrowHeight;
        // Black triangles are drawn first. White ones shifted 1 px right and 1 px up are then
        // drawn over them, which leaves a dark edge.
        paintGraphics.setColor(0);
        if (up) {
            fillTriangle(64 - arrowHalfWidth, arrowMidY - 1, 64, (arrowMidY - arrowHeight) - 1, 64 + arrowHalfWidth, arrowMidY - 1);
        }
        if (down) {
            fillTriangle(64 - arrowHalfWidth, arrowMidY + 1, 64, (arrowMidY + arrowHeight) + 1, 64 + arrowHalfWidth, arrowMidY + 1);
        }
        final int arrowY = arrowMidY - 1;
        paintGraphics.setColor(16777215);
        if (up) {
            fillTriangle(65 - arrowHalfWidth, arrowY - 1, 65, (arrowY - arrowHeight) - 1, 65 + arrowHalfWidth, arrowY - 1);
        }
        if (down) {
            fillTriangle(65 - arrowHalfWidth, arrowY + 1, 65, (arrowY + arrowHeight) + 1, 65 + arrowHalfWidth, arrowY + 1);
        }
    }

    private static void drawSoftKeys(final int leftKey, final int rightKey) {
        if (showLoadingBox) {
            return;
        }
        outlineColor = 0;
        paintGraphics.setColor(16777215);
        // A key of -1 means no label. The left label is anchored top-left at x 3 (anchor 20), and
        // the right label top-right at x 125 (anchor 24).
        if (leftKey != -1) {
            drawText(512, strings[leftKey], 3, (159 - getFontHeight(512)), 20);
        }
        if (rightKey != -1) {
            drawText(512, strings[rightKey], 125, (159 - getFontHeight(512)), 24);
        }
    }

    private static void drawMenu() {
        // The clip is reset to the whole 128 x 160 screen before any menu drawing.
        setClip(0, 0, 128, 160);
        if (confirming) {
            drawTitleScreen();
            int rowY = 0;
            outlineColor = 0;
            paintGraphics.setColor(highlightOn ? 16777164 : 16777215);
            // The page on show starts at line confirmScroll * linesPerPage and is drawn from x 10,
            // y 58.
            drawWrappedText(512, 10, 58, (confirmScroll * linesPerPage));
            boolean upArrow = false;
            if (confirmScroll > 0) {
                upArrow = true;
            }
            boolean downArrow = false;
            if (confirmScroll < (pageCount - 1)) {
                downArrow = true;
            }
            drawScrollArrows(upArrow, downArrow);
            drawSoftKeys(2, 3);
            return;
        }
        if (introMode) {
            drawIntro();
            drawSoftKeys(92, -1);
            return;
        }
        // Marks the frame as a menu frame, which lets the run loop go into its idle wait.
        batterySaving = true;
        drawTitleScreen();
        int rowY = 58;
        int leftKey = -1;
        int rightKey;
        boolean upArrow = false;
        boolean downArrow = false;
        // Right soft-key label: strings[6] below the root, strings[9] at the root in game, and
        // strings[8] at the root otherwise.
        if (menuDepth > 0) {
            rightKey = 6;
        } else if (inGame) {
            rightKey = 9;
        } else {
            rightKey = 8;
        }
        switch (menuType) {
            case 0: {
                // Only rows within the scroll window are drawn, at most visibleRows rows from
                // firstVisibleRow.
                for (int i = firstVisibleRow; (i < menuLength) && ((i - firstVisibleRow) < visibleRows); ++i) {
                    final int optionBase = (menuItems[i] *
                            4);
                    final short kind = indexShorts[850 + optionBase];
                    final short arg = indexShorts[850 + (optionBase + 1)];
                    final short stateA = indexShorts[850 + (optionBase + 2)];
                    final short stringIndex = indexShorts[850 + (optionBase + 3)];
                    String label = strings[stringIndex];
                    // Rows in state 1 keep their own colour and never get the cursor highlight or
                    // a left soft key. The cursor row is drawn white (16777215).
                    int color = 16703560;
                    if (kind == 4) {
                        final String prefix = label + " : ";
                        if (optionFlags[arg] == 1) {
                            label = prefix + strings[10];
                        } else {
                            label = prefix + strings[11];
                        }
                    }
                    if (stateA == 1) {
                        color = 12808746;
                    } else if (i == menuCursor) {
                        color = 16777215;
                        if (kind == 4) {
                            leftKey = 7;
                        } else if (kind == 5) {
                            // For kind 5, the left key label changes with the option flag:
                            // strings[11] when it is set, strings[10] when it is clear.
                            leftKey = (optionFlags[arg] != 0) ? 11 : 10;
                        } else {
                            leftKey = 5;
                        }
                    }
                    outlineColor = 0;
                    paintGraphics.setColor(color);
                    // Anchor 17 centres each label on x 64, with its top at rowY.
                    drawText(512, label, 64, rowY, 17);
                    rowY += (getFontHeight(512) + 2);
                }
                if (firstVisibleRow > 0) {
                    upArrow = true;
                }
                // For example, with 7 entries and 4 visible rows, the down arrow shows while
                // firstVisibleRow is 0, 1 or 2.
                if (firstVisibleRow < (menuLength - visibleRows)) {
                    downArrow = true;
                }
                drawScrollArrows(upArrow, downArrow);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            case 1: {
                outlineColor = 0;
                paintGraphics.setColor(16703560);
                drawWrappedText(512, 10, 58, textScroll);
                if (textScroll > 0) {
                    upArrow = true;
                }
                if (textScroll < lastScrollLine) {
                    downArrow = true;
                }
                drawScrollArrows(upArrow, downArrow);
                drawSoftKeys(-1, rightKey);
                return;
            }
            case 2: {
                // Record screens draw only their header here, with no arrows or soft keys.
                final int header = menuStack[menuDepth];
                drawScoreHeader(header);
                break;
            }
            case 5: {
                for (int i = firstVisibleRow; (i < menuLength) && ((i - firstVisibleRow) < visibleRows); ++i) {
                    final int entryBase = menuItems[i] * 4;
                    final short kind = indexShorts[850 + entryBase];
                    final short state = indexShorts[850 + (entryBase + 2)];
                    if (state != 1 && i == menuCursor) {
                        if ((kind == 4) || (kind == 5)) {
                            leftKey = 7;
                        } else {
                            leftKey = 5;
                        }
                    }
                    // entryBase >> 2 gives back menuItems[i], the option id.
                    drawScoreRow(rowY, (entryBase >> 2));
                    rowY += getRowHeight();
                }
                if (firstVisibleRow > 0) {
                    upArrow = true;
                }
                if (firstVisibleRow < (menuLength - visibleRows)) {
                    downArrow = true;
                }
                drawScrollArrows(upArrow, downArrow);
                drawSoftKeys(leftKey, rightKey);
                return;
            }
            default:
                break;
        }
    }
    /**
     * Puts a score into the ten-row table and returns its row, or -1 if it is not added. The row
     * goes below any equal scores, because the scan moves past values that are at least as large.
     */
    private static int insertScore(int recordId, String playerName, int value, int detail, int entryId, String extra) {
        int insertIndex;
        int index;
        int row;
        if ((scoreTableId != recordId) || (highScores == null)) {
            loadScores(recordId);
        }
        insertIndex = -1;
        index = 0;
        while (index < 10) {
            if (value <= highScores[index]) {
                ++index;
                continue;
            }
            // With no entry id, rows index..8 move down one place in all five int columns and both
            // name columns, and row 9 drops off.
            if (entryId == 0) {
                row = 8;
                while (row >= index) {
                    for (int i = 0; i < 5; ++i) {
                        final int n = (10 * i);
                        highScores[row + 1 + n] = highScores[row + n];
                    }
                    for (int i = 0; i < 2; ++i) {
                        scoreNames[row + 1 + (10 * i)] = scoreNames[row + (10 * i)];
                    }
                    --row;
                }
            } else {
                // With an entry id, slot ends up as the last row holding that id.
                int slot = -1;
                for (int i = 0; i < 10; ++i) {
                    if (highScores[i + 40] == entryId) {
                        slot = i;
                    }
                }
                if (slot == -1) {
                    row = 8;
                    while (row >= index) {
                        for (int i = 0; i < 5; ++i) {
                            final int n = (10 * i);
                            highScores[row + 1 + n] = highScores[row + n];
                        }
                        for (int i = 0; i < 2; ++i) {
                            scoreNames[row + 1 + (10 * i)] = scoreNames[row + (10 * i)];
                        }
                        --row;
                    }
                } else if (slot < index) {
                    // The same id already sits higher in the table, so nothing changes and -1 is
                    // returned.
                    break;
                } else {
                    // Rows index..slot-1 move down over the old slot, so each id keeps a single
                    // row. If slot equals index, the row is overwritten where it is.
                    if (slot > index) {
                        row = slot - 1;
                        while (row >= index) {
                            for (int i = 0; i < 5; ++i) {
                                final int n = (10 * i);
                                highScores[row + 1 + n] = highScores[row + n];
                            }
                            for (int i = 0; i < 2; ++i) {
                                scoreNames[row + 1 + (10 * i)] = scoreNames[row + (10 * i)];
                            }
                            --row;
                        }
                    }
                }
            }
            // For example, with scores 900, 800, 700 and a new value of 750, index is 2. With id
            // 0, rows 2..8 shift to 3..9 and 750 takes row 2.
            highScores[index] = value;
            highScores[index + 10] = index;
            highScores[index + 20] = detail;
            // Time in whole seconds since the epoch, cut down to int.
            highScores[index + 30] = (int) (System.currentTimeMillis() / 1000L);
            highScores[index + 40] = entryId;
            scoreNames[index] = playerName;
            scoreNames[index + 10] = (extra == null ? "" : extra);
            insertIndex = index;
            break;
        }
        if (insertIndex < 0) {
            return -1;
        }
        // Recompute ranks; equal scores with an id share a rank
        int rank = 1;
        int prevValue = -1;
        for (int i = 0; i < 10; ++i) {
            if ((highScores[i] == prevValue) && (highScores[i + 40] != 0)) {
                highScores[i + 10] = rank;
                continue;
            }
            highScores[i + 10] = (rank = (i + 1));
            prevValue = highScores[i];
        }
        saveScores();
        return insertIndex;
    }
    /**
     * Loads a table lazily into arrays that all tables share, and sets scoreTableId, which
     * insertScore checks to skip a reload. Returns false when there is no record and the table has
     * been reset.
     */
    private static boolean loadScores(final int tableId) {
        byte[] data;
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }
        scoreTableId = tableId;
        // The record name is "420" followed by the table id; for example, table 3 reads record
        // "4203".
        if ((data = readRecord(new StringBuffer("420").append(scoreTableId).toString())) != null) {
            try {
                dataStream2 = new ByteArrayInputStream(data);
                resourceStream = new DataInputStream(dataStream2);
                // Reads all 50 ints in column order, then all 20 names, as UTF strings.
                for (int i = 0; i < highScores.length; ++i) {
                    highScores[i] = resourceStream.readInt();
                }
                for (int i = 0; i < scoreNames.length; ++i) {
                    scoreNames[i] = resourceStream.readUTF();
                }
                dataStream2 = null;
                resourceStream = null;
                return true;
            } catch (final Exception e) {
                // A read error also returns true, and values read before it stay in the arrays.
                return true;
            }
        }
        resetScores(tableId);
        return false;
    }
}
