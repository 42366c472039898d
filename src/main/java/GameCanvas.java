/*
 * A full-screen game canvas that runs its own loop on a thread and drives a data-driven menu
 * system, confirmation prompts and a ten-row high-score table. Each pass of run() drains the
 * queued key events into the text-input, menu or game handlers, then asks for a redraw and
 * busy-waits until paint() has drawn it. requestRepaint() and paint() share two flags:
 * repaintRequested makes paint draw, and canvasReady tells the waiting loop that the frame is
 * done. Menus come from dataTable: offset 281 maps a menu id to its record in the block at 192,
 * and offset 292 holds four shorts per entry (kind, value, state, text index). run() must first
 * load the index tables, then call initResources(), then updateMenu().
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] shortRows;
    public static short[][] shortRowCache = new short[142][];
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Every drawing step in this class sets this to 0 just before it draws text.
     */
    public static int textShadowColor;
    /**
     * Set back to -1 at the start of every paint call, including the ones that draw nothing.
     */
    public static int hoverIndex = -1;
    public static int focusIndex = -1;
    public static Graphics lastGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int clipWidth = 128;
    public static int canvasSize = 128;
    public static int frameCounter;
    public static int clock;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean cursorMoved;
    public static int cursorMoveTime;
    public static boolean inMenu;
    public static int frameTime;
    public static int blinkTimer;
    public static int frameSamples;
    public static int averageFrame;
    public static int dirtyRegions;
    public static int[] lights = new int[4];
    public static byte[] gameFlags;
    public static byte[] dataBuffer;
    public static short[] dataTable;
    public static boolean resourcesLoaded;
    public static boolean loadingTextActive;
    public static int loadingDots;
    public static DataInputStream dataStream;
    /**
     * Compared in run() against the int frameTime, widened to long.
     */
    public static long lastLightsUpdate = 0L;
    public static String[] stringTable = new String[121];
    /**
     * Holds the key codes of up to 20 pending events, in step with queuedPresses; keyQueueSize
     * counts the filled slots, and processKeyQueue empties the queue each loop pass.
     */
    public static int[] queuedKeys = new int[20];
    /**
     * Indexed directly by key code, so every queued code must be below 80.
     */
    public static boolean[] keyHeld = new boolean[80];
    public static boolean[] queuedPresses = new boolean[20];
    public static int keyQueueSize = 0;
    public static boolean frameDrawn;
    public static Graphics graphics;
    /**
     * Set by requestRepaint and cleared by paint, so paint draws only frames that the game thread
     * asked for.
     */
    public static boolean repaintRequested = false;
    /**
     * False from the moment a repaint is requested until paint has finished drawing; the wait
     * loops spin on it.
     */
    public static boolean canvasReady;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean inGame;
    public static boolean playing;
    public static boolean isPlaying;
    public static boolean redrawPending;
    public static MainMidlet controller;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static boolean menuDone;
    public static boolean onTitleScreen;
    public static boolean promptOpen;
    public static boolean titleShown;
    public static boolean palettesLoaded;
    public static int promptEntry;
    public static String promptText;
    /**
     * A stack of menu ids with five slots, so menus can nest at most five levels; menuDepth is -1
     * when the stack is empty.
     */
    public static int[] menuStack = new int[5];
    /**
     * Holds the cursor of each stacked level, saved by pushMenu and restored by popMenu.
     */
    public static int[] menuCursors = new int[5];
    /**
     * Holds the entry ids of the current menu after hidden entries are removed; cursor and
     * firstVisibleRow index into this array.
     */
    public static int[] menuEntries = new int[30];
    public static int menuDepth;
    public static int cursor;
    public static int entryCount;
    public static int menuType;
    public static int textIndex;
    public static int firstVisibleRow;
    public static int pendingMenu;
    public static int pendingGameMenu;
    public static int pageScrollPos;
    public static int visibleRows;
    public static int promptPage;
    /**
     * -1 until a table has been loaded; addHighScore reloads whenever it is asked for a different
     * id.
     */
    public static int scoreTableId;
    /**
     * Five columns of ten rows at stride 10: scores at 0-9, place numbers at 10-19, the extra
     * value at 20-29, seconds since the epoch at 30-39 and entry ids at 40-49; highScoreNames
     * holds names at 0-9 and notes at 10-19.
     */
    public static int[] highScoreTable;
    public static String[] highScoreNames;
    public static int scrollLineCount;
    public static int countdown;
    public static int savedGlyphSet;
    public static int linesPerPage;
    public static int pageCount;
    public static int maxTopLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static boolean inputActive;
    public static boolean altMenuStyle;
    public static int[] enemyY;
    public static int bgColor;
    public static int fgColor;
    public static int accentColor;

    /**
     * Handles queued key events in arrival order: queuedPresses[i] true means press, false means release.
     * A release is acted on only if that key was seen pressed.
     */
    private static void processKeyQueue() {
        for (int i = 0; i < keyQueueSize; i++) {
            int keyCode = queuedKeys[i];
            if (queuedPresses[i]) {
                // The key is marked held before it is dispatched, so a handler that calls
                // isKeyHeld already sees it as down.
                keyHeld[keyCode] = true;
                // Text input takes priority over both the menus and the game; once playing is set,
                // the game handler gets every press.
                if (inputActive) {
                    handleInputKey(keyCode);
                } else if (!playing) {
                    handleKey(keyCode);
                } else {
                    handleGameKey(keyCode);
                }
            }
            else if (keyHeld[keyCode]) {
                keyHeld[keyCode] = false;
                if ((!inputActive) && (playing)) {
                    handleGameKeyRelease(keyCode);
                }
            }
        }
        // Emptying the queue here keeps the same events from being handled again on the next pass.
        keyQueueSize = 0;
    }

    // Codes from 65536 up hold a count in the high half and an offset into dataTable in the low half.
    private static boolean isKeyHeld(int key) {
        if (key < 65536) {
            return keyHeld[key];
        }
        for (int i = 0; i < key >> 16; i++) {
            // (char) keeps the low 16 bits as the offset, so key 131086 (0x2000E) checks the two
            // codes stored at dataTable[14] and dataTable[15].
            if (keyHeld[dataTable[((char) key + i)]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same packing as isKeyHeld: for example, 262162 (0x40012) matches any of the four
     * codes at dataTable[18..21], 327704 (0x50018) matches five codes from offset 24, and a mask
     * below 65536, such as 13, must equal the code exactly.
     */
    private static boolean matchesKey(int code, int mask) {
        if (mask < 65536) {
            return code == mask;
        }
        for (int i = 0; i < mask >> 16; i++) {
            if (dataTable[((char) mask + i)] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Maps key codes 68 through 77 to the digits 0 through 9, and any other code to -1; for
     * example, 70 gives 2 and 80 gives -1.
     */
    private static int keyToDigit(int key) {
        int i;
        return ((i = key - 68) < 0) || (i > 9) ? -1 : i;
    }

    /**
     * canvasReady is cleared before repaint() so that a waiting loop cannot leave before this
     * frame is drawn; serviceRepaints() then blocks until any pending paint call has returned.
     */
    private void requestRepaint() {
        canvasReady = false;
        repaintRequested = true;
        repaint();
        serviceRepaints();
    }

    public final void paint(Graphics screen) {
        hoverIndex = -1;

        // Paint calls that requestRepaint did not trigger return here without drawing.
        if (!repaintRequested) {
            return;
        }
        repaintRequested = false;
        DirectUtils.getDirectGraphics(screen);
        graphics = screen;
        drawLoadingPanel();
        // Setting canvasReady releases the game thread waiting in run() or pauseForRepaint.
        canvasReady = true;
    }

    /**
     * Forces one complete frame and blocks until paint has drawn it, keeping isPlaying true while
     * it waits; it returns at once if an earlier request is still outstanding (canvasReady is
     * false).
     */
    private static void pauseForRepaint() {
        if (!canvasReady) {
            return;
        }
        redrawPending = false;
        isPlaying = true;
        instance.requestRepaint();
        do {
            try {
                Thread.yield();
            } catch (Exception ignored) {
            }
        } while (!canvasReady);
        isPlaying = false;
        System.gc();
    }

    /**
     * Runs once; the resourcesLoaded check makes later calls do nothing.
     */
    private static void initResources() {
        if (resourcesLoaded) {
            return;
        }
        initTiming();
        loadOptions();
        resetMenuState();
        resetInputState();
        loadStringGroup(0);
        resourcesLoaded = true;
        loadSpriteGroup(0);
    }

    /**
     * The game thread's loop: each pass updates timing, drains the key queue and then picks a
     * mode. Text input redraws on every pass. Play continues until isLoadDone() returns false,
     * which ends the session and rebuilds the menu. Otherwise the menu runs, and once
     * scrollToSelection() returns false it starts a new game or resumes the current one. The loop
     * ends when stopGame() clears gameThread.
     */
    public final void run() {
        resourcesLoaded = false;
        scoreTableId = -1;
        // Starting with canvasReady true lets the first wait in the loop end as soon as paint has
        // drawn.
        canvasReady = true;
        loadIndexTables();
        initResources();
        inGame = false;
        playing = false;
        isPlaying = false;
        redrawPending = false;
        inputActive = false;
        loadingTextActive = false;
        updateMenu();
        resetKeyState();

        while (gameThread != null) {
            updateFrameTiming();
            // Lights are refreshed whenever frameTime has advanced by at least 3000 since the last
            // refresh.
            if (frameTime - lastLightsUpdate >= 3000L) {
                updateLights();
                lastLightsUpdate = frameTime;
            }
            processKeyQueue();

            if (inputActive) {
                redrawPending = true;
            } else if (playing) {
                if (!isLoadDone()) {
                    cancelLoading();
                    resetTiming();
                    inGame = false;
                    playing = false;
                    redrawPending = false;
                    updateMenu();
                    resetKeyState();
                }
            }
            else if (!scrollToSelection()) {
                redrawPending = false;
                playing = true;
                // The first time through it resets the prompt and timing and begins loading; after
                // that, resuming only wraps the saved text again, if there is any.
                if (!inGame) {
                    resetPrompt();
                    resetTiming();
                    inGame = true;
                    beginLoad();
                }
                else if (savedText != null) {
                    wrapText(savedGlyphSet, savedFont, savedText, savedWidth, savedHeight, false, savedCentered);
                }

                // Clearing the key state here keeps the key that closed the menu from also
                // reaching the game.
                resetKeyState();
            }

            if (redrawPending) {
                instance.requestRepaint();
                // frameDrawn is cleared before every yield, so the wait ends only once canvasReady
                // is true and a whole yield has passed without frameDrawn being set.
                do {
                    frameDrawn = false;
                    try {
                        Thread.yield();
                    }
                    catch (Exception ignored) {
                    }
                } while ((!canvasReady) || (frameDrawn));

                redrawPending = false;
            }
            else {
                try {
                    Thread.yield();
                }
                catch (Exception ignored) {
                }
            }
        }
    }

    /**
     * Clearing gameThread makes run() leave its loop after the current pass; the options are saved
     * right away, on the calling thread.
     */
    public static void stopGame() {
        gameThread = null;
        saveOptions();
    }

    private static void notifyController() {
        controller.quit();
    }

    /**
     * inGame stays true, so updateMenu opens the in-game menu, either pendingGameMenu or menu 2.
     */
    private static void returnToMenu() {
        playing = false;
        updateMenu();
    }

    /**
     * The state a fresh start needs: the title screen is showing and no menu is waiting to open.
     */
    private static void resetMenuState() {
        onTitleScreen = true;
        pendingMenu = -1;
        titleShown = false;
        palettesLoaded = false;
        textIndex = -1;
        pendingGameMenu = -1;
        promptOpen = false;
    }

    /**
     * The stored menu is pushed on top of menu 0 the next time updateMenu runs outside a game, and
     * then cleared.
     */
    private static void setPendingAction(int action) {
        pendingMenu = action;
    }

    private static void updateMenu() {
        if (onTitleScreen) {
            loadStringGroup(1);
            return;
        }
        // The menu area is the height left below the title and above the soft keys, divided by a
        // row height of one text line plus 2 pixels; for example, line heights of 10 and 12 give
        // (127 - 10 - 28) / 12 = 7 rows.
        visibleRows = (127 - layerHeight(512) - (8 + layerHeight(altMenuStyle ? 513 : 0) + 8)) / (layerHeight(512) + 2);

        menuDone = false;
        // Starting from depth -1 rebuilds the stack from scratch, and pushMenu saves no cursor for
        // level -1.
        resetMenuDepth();

        // In game, either reopens a stored menu once (pendingGameMenu is cleared after use) or opens menu
        // 2.
        if (inGame) {
            if (pendingGameMenu != -1) {
                pushMenu(pendingGameMenu);
                pendingGameMenu = -1;
            } else {
                pushMenu(2);
            }
            return;
        }
        loadStringGroup(2);
        if (!palettesLoaded) {
            loadPalettes();
            palettesLoaded = true;
        }
        pushMenu(0);
        if (pendingMenu != -1) {
            pushMenu(pendingMenu);
            pendingMenu = -1;
        }
    }

    private static void resetPrompt() {
        clearStringGroup(2);
        promptText = null;
    }

    /**
     * Returns true to keep run() in menu mode and ask for a redraw, and false only once menuDone
     * is set. While the title screen shows and no prompt is open, it calls forceKeyPress on every
     * pass.
     */
    private static boolean scrollToSelection() {
        if (onTitleScreen) {
            if (!promptOpen) {
                if (!titleShown) {
                    titleShown = true;
                }
                forceKeyPress();
            }
            redrawPending = true;
            return true;
        }

        if (menuDone) {
            return false;
        }

        // Scroll so that the cursor row is visible.
        while (firstVisibleRow > cursor) {
            firstVisibleRow -= 1;
        }
        while (firstVisibleRow + visibleRows <= cursor) {
            firstVisibleRow += 1;
        }

        if ((menuType == 0) || (menuType == 5)) {
            layerHeight(512);
            if (menuType == 5) {
                getRowHeight();
            }
            layerHeight(altMenuStyle ? 513 : 0);
        }

        redrawPending = true;
        return true;
    }

    /**
     * Returns false when it has just opened a confirmation prompt for an entry whose value field
     * is 1, so the caller holds the action back; it returns true when no prompt is needed or one
     * is already open. On confirmation, command 13 calls activateEntry(promptEntry, 1) again, and
     * because promptOpen is still true the action then goes ahead.
     */
    private static boolean openPrompt(int promptId) {
        short value = dataTable[292 + (promptId * 4 + 1)];

        if ((!promptOpen) && (value == 1)) {
            promptOpen = true;
            promptEntry = promptId;

            promptText = layoutPrompt(stringTable[4], stringTable[dataTable[292 + (promptId * 4 + 3)]], 1);

            // The prompt is laid out in a 124-pixel-wide box whose height is the menu area between
            // the title and the soft keys.
            layoutText(512, promptText, 124, 127 - layerHeight(512) - (8 + layerHeight(altMenuStyle ? 513 : 0) + 8), false);

            promptPage = 0;

            return false;
        }
        return true;
    }

    /**
     * Reads the entry's kind and value from its four-short record. Kind 1 pushes the menu whose id
     * is the value, kind 4 toggles a flag, kind 2 runs a command and kind 3 performs an action,
     * both keyed by the entry id. Every branch needs action 1, so actions 2 and 3 do nothing here.
     */
    private static void activateEntry(int entry, int action) {
        short kind = dataTable[292 + (entry << 2)];
        short value = dataTable[292 + ((entry << 2) + 1)];
        if ((kind == 1) && (action == 1)) {
            pushMenu(value);
        }
        if ((kind == 4) && (action == 1)) {
            // 1 - flag switches a flag that holds 0 or 1 to the other value; the change is saved
            // at once.
            gameFlags[value] = (byte) (1 - gameFlags[value]);
            saveOptions();
            if ((value == 0) && (gameFlags[0] != 0)) {
                vibrate(200);
            }
            if (value == 1) {
                updateLights();
            }
        }
        // When openPrompt returns false, the command waits until the prompt is confirmed.
        if ((kind == 2) && (action == 1) && (openPrompt(entry))) {
            runCommand(entry);
        }
        if ((kind == 3) && (action == 1) && (openPrompt(entry))) {
            performAction(entry);
        }
    }

    /**
     * Command ids are entry ids: 10 ends the menu so run() starts or resumes the game, 5 quits
     * through the controller, 12 goes back one level, 13 confirms the open prompt, 14 dismisses
     * it, and 7 resets the scores and starts survival mode.
     */
    private static void runCommand(int command) {
        if (command == 10) {
            menuDone = true;
        }
        if (command == 5) {
            notifyController();
        }
        if (command == 12) {
            popMenu();
        }
        if (command == 13) {
            activateEntry(promptEntry, 1);
            promptOpen = false;
        }
        if (command == 14) {
            promptOpen = false;
        }
        if (command == 7) {
            resetScores();
            startSurvival();
        }
    }

    private static void handleKey(int key) {
        int dir = 0;
        int nextDir = 0;

        if (menuDone) {
            return;
        }
        // While a prompt is open, the four-key group at offset 18 confirms it through entry 13,
        // key 13 dismisses it through entry 14, and the two paging groups move promptPage; no
        // other key is handled.
        if (promptOpen) {
            if (matchesKey(key, 262162)) {
                activateEntry(13, 1);
            }
            if (matchesKey(key, 13)) {
                activateEntry(14, 1);
            }
            // Paging back stops at page 0.
            if ((matchesKey(key, 131086)) && (--promptPage < 0)) {
                promptPage = 0;
            }
            // Keeps promptPage between 0 and pageCount - 1.
            if ((matchesKey(key, 131088)) && (++promptPage >= pageCount - 1)) {
                promptPage = pageCount - 1;
            }
            return;
        }

        if (onTitleScreen) {
            // The title screen can be left only after titleShown is set; leaving it frees string
            // group 1 and builds the first menu.
            if ((titleShown) && (matchesKey(key, 327704))) {
                onTitleScreen = false;
                clearStringGroup(1);
                updateMenu();
                resetKeyState();
            }
            return;
        }

        switch (menuType) {
            case 0:
            case 5:
                if (matchesKey(key, 131086)) {
                    dir = -1;
                }
                if (matchesKey(key, 131088)) {
                    dir = 1;
                }
                // Step over disabled entries, wrapping around at both ends.
                while (dir != 0) {
                    cursorMoved = true;
                    cursorMoveTime = clock;

                    cursor += dir;
                    if (cursor < 0) {
                        cursor = entryCount - 1;
                    }
                    if (cursor >= entryCount) {
                        cursor = 0;
                    }
                    short state = dataTable[292 + (menuEntries[cursor] * 4 + 2)];
                    // Outside menu 10, the cursor skips any entry whose state is not 0; in menu 10
                    // it stops on every entry. For example, with states [0, 1, 0] and the cursor
                    // at 0, stepping forward passes entry 1 and lands on entry 2, and stepping
                    // back wraps to entry 2.
                    if ((menuStack[menuDepth] != 10) && (state != 0)) {
                        nextDir = dir;
                    } else {
                        nextDir = 0;
                    }
                    dir = nextDir;
                }
                int i = menuEntries[cursor];
                // Only an enabled entry (state 0) can be activated; the three key groups pass
                // action 1, 2 or 3.
                if (dataTable[292 + (i * 4 + 2)] == 0) {
                    if ((matchesKey(key, 262162)) || (matchesKey(key, 131101)) || (matchesKey(key, 131103))) {
                        int action = 1;
                        if (matchesKey(key, 262162)) {
                            action = 1;
                        } else if (matchesKey(key, 131101)) {
                            action = 2;
                        } else if (matchesKey(key, 131103)) {
                            action = 3;
                        }
                        activateEntry(i, action);
                    }
                }
                break;
            case 1:
                if (matchesKey(key, 131088)) {
                    // Scrolling moves a whole page of linesPerPage lines at a time.
                    pageScrollPos += linesPerPage;
                }
                if (matchesKey(key, 131086)) {
                    pageScrollPos -= linesPerPage;
                }
                // Clamps the scroll to 0 through maxTopLine.
                if (pageScrollPos > maxTopLine) {
                    pageScrollPos = maxTopLine;
                }
                if (pageScrollPos < 0) {
                    pageScrollPos = 0;
                }
                break;
            case 2:
                handlePageKey(key, menuStack[menuDepth]);
                if ((matchesKey(key, 131086)) || (matchesKey(key, 131088))) {
                    cursorMoved = true;
                    cursorMoveTime = clock;
                }
                // Returning here keeps the back-key handling below away from page menus.
                return;
        }

        // Key 13 goes back: at the root it activates entry 10 in a game or entry 5 outside one,
        // and deeper in the stack it activates entry 12, which matches the right soft-key labels
        // that drawMenu chooses.
        if (matchesKey(key, 13)) {
            if (menuDepth == 0) {
                if (inGame) {
                    activateEntry(10, 1);
                } else {
                    activateEntry(5, 1);
                }
            } else {
                activateEntry(12, 1);
            }
        }
    }

    private static void resetMenuDepth() {
        menuDepth = -1;
    }

    /**
     * A menu record at 192 + start holds its type, its title string index and then, for list
     * menus, an entry count followed by entry ids, where -1 marks an empty slot. A text menu
     * instead holds a source kind and an argument.
     */
    private static void loadMenuLevel() {
        int menuId = menuStack[menuDepth];
        short start = dataTable[281 + menuId];
        menuType = dataTable[192 + start];
        textIndex = dataTable[192 + (start + 1)];

        entryCount = 0;
        firstVisibleRow = 0;

        if (menuType == 5) {
            // Type 5 rows use getRowHeight() in place of one line plus 2 pixels.
            visibleRows = (127 - layerHeight(512) - (8 + layerHeight(altMenuStyle ? 513 : 0) + 8)) / getRowHeight();
        } else {
            visibleRows = (127 - layerHeight(512) - (8 + layerHeight(altMenuStyle ? 513 : 0) + 8)) / (layerHeight(512) + 2);
        }

        if ((menuType == 0) || (menuType == 5)) {
            int firstEnabledRow = -1;

            for (int i = 3; i < dataTable[192 + (start + 2)] + 3; i++) {
                short entry;
                // Hidden entries (state 2) are left out, so entryCount counts only shown entries.
                if (((entry = dataTable[192 + (start + i)]) != -1) && (dataTable[292 + (entry * 4 + 2)] != 2)) {
                    menuEntries[entryCount] = entry;
                    if ((firstEnabledRow == -1) && (dataTable[292 + (entry * 4 + 2)] == 0)) {
                        firstEnabledRow = entryCount;
                    }
                    entryCount += 1;
                }
            }

            // If the restored or initial cursor sits on an entry that is not enabled, it moves to
            // the first enabled row; if no row is enabled, it stays where it is.
            if ((dataTable[292 + (menuEntries[cursor] * 4 + 2)] != 0) && (firstEnabledRow > -1)) {
                cursor = firstEnabledRow;
            }
        } else if (menuType == 1) {
            String text = "";
            short kind = dataTable[192 + (start + 2)];
            short arg = dataTable[192 + (start + 3)];
            switch (kind) {
                case 1:
                    text = stringTable[arg];
                    if (menuId == 3) {
                        // Menu 3 gets stringTable[93] added after a blank line.
                        text = new StringBuffer().append(text).append("\n\n").append(stringTable[93]).toString();
                    }
                    break;
                case 2:
                    if (arg < 256) {
                        text = getScoresText(arg);
                    }
                    break;
            }

            layoutText(512, text, 124, 127 - layerHeight(512) - (8 + layerHeight(altMenuStyle ? 513 : 0) + 8), false);

            pageScrollPos = 0;
            // A text page counts as a single entry.
            entryCount += 1;
        } else if (menuType == 2) {
            preparePage(menuId);
        }
        onMenuEntered(menuId);
    }

    /**
     * Saves the current level's cursor before going deeper, except when the stack is empty (depth
     * -1); each new level starts with the cursor at 0.
     */
    private static void pushMenu(int menuId) {
        if (menuDepth >= 0) {
            menuCursors[menuDepth] = cursor;
        }
        menuDepth += 1;
        menuStack[menuDepth] = menuId;
        cursor = 0;
        loadMenuLevel();
    }

    /**
     * Must not be called at level 0, or menuCursors[-1] is read.
     */
    private static void popMenu() {
        menuDepth -= 1;
        // Restores the cursor that pushMenu saved for this level.
        cursor = menuCursors[menuDepth];
        loadMenuLevel();
    }

    /**
     * Returns the position of an entry in the menu's raw list, which still includes -1 slots and
     * hidden entries, so it can differ from the entry's index in menuEntries; it returns -1 if the
     * entry is absent.
     */
    private static int findEntryIndex(int menuId, int entry) {
        short start = dataTable[281 + menuId];

        for (int i = 0; i < dataTable[192 + (start + 2)]; i++) {
            if (dataTable[192 + (start + 3 + i)] == entry) {
                return i;
            }
        }

        return -1;
    }

    private static void drawScrollArrows(boolean up, boolean down) {
        if (loadingTextActive) {
            return;
        }

        // Subtraction binds tighter than the shift, so this is (128 - (127 - h)) >> 1; for
        // example, a line height of 10 gives 11 >> 1 = 5, the arrow height and half-width.
        int i = 128 - (127 - layerHeight(512)) >> 1;

        int j = 128 - i;
        int k = i;

        // Black shadow first, then the white arrows one pixel up and right.
        graphics.setColor(0);
        // The ARGB value passed to fillTriangle is the current colour with the alpha set to 0xFF,
        // which makes it fully opaque.
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(64 - k, j - 1, 64, j - i - 1, 64 + k, j - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }

        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(64 - k, j + 1, 64, j + i + 1, 64 + k, j + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }

        j--;
        graphics.setColor(16777215);
        if (up) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(65 - k, j - 1, 65, j - i - 1, 65 + k, j - 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }

        if (down) {
            DirectUtils.getDirectGraphics(graphics)
                    .fillTriangle(65 - k, j + 1, 65, j + i + 1, 65 + k, j + 1, graphics.getColor() & 0xFFFFFF | 0xFF000000);
        }
    }

    /**
     * Both arguments are stringTable indices, and -1 leaves that side empty. Labels sit one line
     * above y = 127; 20 and 24 equal Graphics.TOP|LEFT and TOP|RIGHT.
     */
    private static void drawSoftKeys(int leftKey, int rightKey) {
        if (loadingTextActive) {
            return;
        }
        textShadowColor = 0;
        graphics.setColor(16777215);

        if (leftKey != -1) {
            drawText(512, stringTable[leftKey], 3, 127 - layerHeight(512), 20);
        }

        if (rightKey != -1) {
            drawText(512, stringTable[rightKey], 125, 127 - layerHeight(512), 24);
        }
    }

    private static void drawTitle() {
        textShadowColor = 0;
        graphics.setColor(altMenuStyle ? 16703560 : 16777215);
        // 17 equals Graphics.TOP|HCENTER, which centres the title at x = 64, y = 8.
        drawText(altMenuStyle ? 513 : 0, stringTable[textIndex], 64, 8, 17);
    }

    private static void drawMenu() {
        setClipRect(0, 0, 128, 128);

        // An open prompt is drawn in place of the menu, one page of linesPerPage lines at a time,
        // with left soft key 2 and right soft key 3.
        if (promptOpen) {
            drawPanel();

            int i = 8 + layerHeight(altMenuStyle ? 513 : 0) + 8;

            textShadowColor = 0;

            graphics.setColor(altMenuStyle ? 16777164 : 16777215);

            drawWrappedText(512, 2, i, promptPage * linesPerPage);

            boolean canScrollUp = false;
            if (promptPage > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (promptPage < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            drawSoftKeys(2, 3);
            return;
        }

        if (onTitleScreen) {
            drawSoftKeys(-1, -1);
            return;
        }

        drawPanel();

        int i = 8 + layerHeight(altMenuStyle ? 513 : 0) + 8;

        drawTitle();

        int softLeft = -1;
        int softRight = -1;

        boolean up = false;
        boolean down = false;

        // The right label follows handleKey's back key: 6 in a submenu, 9 at the root of a game, 8
        // at the root otherwise.
        if (menuDepth > 0) {
            softRight = 6;
        } else if (inGame) {
            softRight = 9;
        } else {
            softRight = 8;
        }

        switch (menuType) {
            case 5:
                for (int row = firstVisibleRow; (row < entryCount) && (row - firstVisibleRow < visibleRows); row++) {
                    int index = menuEntries[row] * 4;

                    short kind = dataTable[292 + index];

                    // Only state 1 counts as disabled here, and such a row gets no left soft-key
                    // label.
                    boolean disabled = dataTable[292 + (index + 2)] == 1;

                    if ((!disabled) && (row == cursor)) {
                        if ((kind == 4) || (kind == 5)) {
                            softLeft = 7;
                        } else {
                            softLeft = 5;
                        }
                    }

                    drawRankRow(i, index >> 2);

                    i += getRowHeight();
                }

                if (firstVisibleRow > 0) {
                    up = true;
                }
                // Down is shown while rows remain below the window; for example, 10 entries with 7
                // visible rows show it until firstVisibleRow reaches 3.
                if (firstVisibleRow < entryCount - visibleRows) {
                    down = true;
                }

                drawScrollArrows(up, down);
                drawSoftKeys(softLeft, softRight);
                break;
            case 1:
                textShadowColor = 0;
                graphics.setColor(16703560);
                drawWrappedText(512, 2, 8 + layerHeight(altMenuStyle ? 513 : 0) + 8, pageScrollPos);
                if (pageScrollPos > 0) {
                    up = true;
                }
                if (pageScrollPos < maxTopLine) {
                    down = true;
                }
                drawScrollArrows(up, down);
                drawSoftKeys(-1, softRight);
                break;
            case 0:
                for (int row = firstVisibleRow; (row < entryCount) && (row - firstVisibleRow < visibleRows); row++) {
                    int index = menuEntries[row] * 4;

                    short kind = dataTable[292 + index];
                    short param = dataTable[292 + (index + 1)];
                    short state = dataTable[292 + (index + 2)];
                    short text = dataTable[292 + (index + 3)];
                    String label = stringTable[text];
                    int color = 16703560;

                    // Toggle entries show their current on/off state.
                    if (kind == 4) {
                        label = new StringBuffer().append(label).append(" : ").toString();
                        if (gameFlags[param] == 1) {
                            label = new StringBuffer().append(label).append(stringTable[10]).toString();
                        } else {
                            label = new StringBuffer().append(label).append(stringTable[11]).toString();
                        }
                    }

                    // Disabled rows keep their own colour even under the cursor, and the selected
                    // row is drawn in white (0xFFFFFF).
                    if (state == 1) {
                        color = 12808746;
                    } else if (row == cursor) {
                        color = 16777215;

                        if (kind == 4) {
                            softLeft = 7;
                        } else if (kind == 5) {
                            // For kind 5, the left label is stringTable[11] when the flag is set
                            // and stringTable[10] otherwise.
                            softLeft = (gameFlags[param] != 0 ? 1 : 0) + 10;
                        } else {
                            softLeft = 5;
                        }
                    }

                    textShadowColor = 0;
                    graphics.setColor(color);

                    drawText(512, label, 64, i, 17);

                    i += layerHeight(512) + 2;
                }

                if (firstVisibleRow > 0) {
                    up = true;
                }
                if (firstVisibleRow < entryCount - visibleRows) {
                    down = true;
                }

                drawScrollArrows(up, down);
                drawSoftKeys(softLeft, softRight);
                break;
            case 2:
                drawPageControls(menuStack[menuDepth]);
                break;
            default:
                break;
        }
    }

    /**
     * Inserts a score into the ten-row table and returns its row, or -1 when the score does not
     * place. It scans from the top for the first row with a lower score, so a tie goes below the
     * existing score. Rows below the insertion point move down one place across all five int
     * columns and both string columns. For example, with scores 900, 800, 700, a new 750 lands at
     * row 2, and row 9 falls off the table.
     */
    private static int addHighScore(int tableId, String name, int score, int extra, int entryId, String note) {
        if (scoreTableId != tableId || highScoreTable == null) {
            loadScoreTable(tableId);
        }
        int rank = -1;
        for (int index = 0; index < 10; index++) {
            if (score <= highScoreTable[index]) {
                continue;
            }
            if (entryId == 0) {
                for (int row = 8; row >= index; row--) {
                    for (int col = 0; col < 5; col++) {
                        highScoreTable[row + 1 + 10 * col] = highScoreTable[(row + 10 * col)];
                    }
                    for (int col = 0; col < 2; col++) {
                        highScoreNames[row + 1 + 10 * col] = highScoreNames[(row + 10 * col)];
                    }
                }
            } else {
                // An entry with a non-zero id replaces that id's earlier entry.
                int previous = -1;
                for (int row = 0; row < 10; row++) {
                    if (highScoreTable[row + 40] == entryId) {
                        previous = row;
                    }
                }
                if (previous == -1) {
                    for (int row = 8; row >= index; row--) {
                        for (int col = 0; col < 5; col++) {
                            highScoreTable[row + 1 + 10 * col] = highScoreTable[(row + 10 * col)];
                        }
                        for (int col = 0; col < 2; col++) {
                            highScoreNames[row + 1 + 10 * col] = highScoreNames[(row + 10 * col)];
                        }
                    }
                } else {
                    if (previous < index) {
                        break;
                    }
                    if (previous > index) {
                        for (int row = previous - 1; row >= index; row--) {
                            for (int col = 0; col < 5; col++) {
                                highScoreTable[row + 1 + 10 * col] = highScoreTable[(row + 10 * col)];
                            }
                            for (int col = 0; col < 2; col++) {
                                highScoreNames[row + 1 + 10 * col] = highScoreNames[(row + 10 * col)];
                            }
                        }
                    }
                }
            }
            highScoreTable[index] = score;
            // This place number is provisional; the loop below sets every row's place.
            highScoreTable[(index + 10)] = index;
            highScoreTable[(index + 20)] = extra;
            highScoreTable[(index + 30)] = ((int) (System.currentTimeMillis() / 1000L));
            highScoreTable[(index + 40)] = entryId;
            highScoreNames[index] = name;
            highScoreNames[(index + 10)] = (note == null ? "" : note);

            rank = index;
            break;
        }
        if (rank < 0) {
            return -1;
        }
        // Equal scores with an id share the same place number.
        int place = 1;
        int prevScore = -1;
        for (int index = 0; index < 10; index++) {
            if ((highScoreTable[index] == prevScore) && (highScoreTable[(index + 40)] != 0)) {
                highScoreTable[(index + 10)] = place;
            } else {
                highScoreTable[(index + 10)] = (index + 1);
                place = index + 1;
                prevScore = highScoreTable[index];
            }
        }

        // The table is saved only when the score placed.
        saveScores();

        return rank;
    }

    /**
     * Allocates the arrays the first time it is called, then reads the record named "420" followed
     * by the table id (table 3 reads "4203") as 50 ints and then 20 UTF strings. It returns true
     * whenever a record exists, even if reading stops with an exception, in which case the values
     * read so far stay in the arrays. With no record it calls initScores and returns false.
     */
    private static boolean loadScoreTable(int tableId) {
        if (highScoreTable == null) {
            highScoreTable = new int[50];
            highScoreNames = new String[20];
        }

        // The id is recorded before reading, so addHighScore will not reload this table even if
        // reading fails.
        scoreTableId = tableId;
        byte[] data;
        if ((data = readRecord(new StringBuffer("420").append(scoreTableId).toString())) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);

                for (int i = 0; i < highScoreTable.length; i++) {
                    highScoreTable[i] = dataIn.readInt();
                }
                for (int i = 0; i < highScoreNames.length; i++) {
                    highScoreNames[i] = dataIn.readUTF();
                }

                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception ignored) {
            }
            return true;
        }

        initScores(tableId);

        return false;
    }
}
