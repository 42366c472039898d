import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

    public static int p_fonts_activeFont = -1;
    public static int smoothtime;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static byte[] p_options;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;
    public static boolean mainTextLoaded;
    public static boolean p_mainGroupsLoaded;
    public static boolean p_lb_fillScreen;
    public static DataInputStream p_currentFile;
    public static String[] p_allTexts = new String[122];
    public static int p_keyBuffer[] = new int[20];
    public static boolean p_keys[] = new boolean[90];
    public static boolean p_keyTypeBuffer[] = new boolean[20];
    public static int p_keyCounter = 0;
    public static boolean p_newKeyEvent;
    public static Graphics p_activeGraphics;
    public static boolean p_doPaint = false;
    public static boolean p_paintFinished;
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    public static boolean p_forcedPaint;
    public static boolean p_paused;
    public static boolean repaintScreen;
    public static boolean repaintAll;
    public static S p_start;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static int p_lastUserActionTime;
    public static Object p_batterySaver = new Object();
    public static boolean p_batterySaving;
    public static boolean p_em_gotoGame;
    public static boolean p_em_introMode;
    public static boolean p_em_confirming;
    public static boolean p_gameIntroInited;
    public static boolean p_game_menuInited;
    public static int p_em_confirmElement;
    public static String p_em_confirmText;
    public static int[] p_em_menuStack = new int[5];
    public static int[] p_em_currentMenuElements = new int[30];
    public static int p_em_stackPos;
    public static int p_em_currentMenuPointer;
    public static int p_em_currentMenuLength;
    public static int p_em_currentMenuType;
    public static int p_em_currentMenuTopic;
    public static int p_em_currentMenuScroll;
    public static int p_em_specialStartMenu;
    public static int p_em_specialIngameMenu;
    public static int p_em_textboxCurrentLine;
    public static int p_em_maxLines;
    public static int p_em_cursorY;
    public static int p_confirmationPage;
    public static int hs_currentTable;
    public static int p_tbBackupId;
    public static int tb_maxLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    public static boolean p_tbBackupEmulateOld;
    public static int p_cal_timezoneTemp;
    public static boolean p_textinputDisplay;
    public static boolean intro_done;

    /**
     * Reads lenght bytes as big-endian ints. For example, bytes 00 00 01 02 give 258. buff is
     * reused when it holds at least lenght/4 ints, otherwise a new array is made.
     */
    public static int[] p_getFile_int(int s, int offs, int lenght, int[] buff) {
        if (buff == null || buff.length < (lenght >> 2)) {
            buff = new int[lenght >> 2];
        }
        byte[] tmp = p_getFile_byte(s, offs, lenght, null);
        for (int i = 0; i < lenght; i += 4) {
            buff[i >> 2] = ((tmp[i] & 255) << 24) + ((tmp[1 + i] & 255) << 16) + ((tmp[2 + i] & 255) << 8) + (tmp[3 + i] & 255);
        }
        return buff;
    }

    /**
     * Same as p_getFile_int, but for 16-bit values. For example, bytes 01 02 give 258. The result
     * holds lenght/2 shorts.
     */
    public static short[] p_getFile_short(int s, int offs, int lenght, short[] buff) {
        if (buff == null || buff.length < (lenght >> 1)) {
            buff = new short[lenght >> 1];
        }
        byte[] tmp = p_getFile_byte(s, offs, lenght, null);
        for (int i = 0; i < lenght; i += 2) {
            buff[i >> 1] = (short) (((tmp[i] & 255) << 8) + (tmp[i + 1] & 255));
        }
        return buff;
    }

    /**
     * Vibration is used only while option 1 is nonzero.
     */
    public static void setVibra(int p_setVibra_vib) {
        if(p_options[1] != 0) {
            S.p_display.vibrate(p_setVibra_vib);
        }
    }

    /**
     * p_indexTable2[30 + group] is the first string index of a group in p_allTexts. The next entry
     * is the end index, which is exclusive.
     */
    public static void txt_unloadGroup(int p_txt_unloadGroup_group) {
        for (int i = (int) p_indexTable2[30 + p_txt_unloadGroup_group]; i < (int) p_indexTable2[30 + p_txt_unloadGroup_group + 1]; i++) {
            p_allTexts[i] = null;
        }
    }

    public static void txt_loadGroup(int p_txt_loadGroup_group) {
        // A group counts as loaded when its first string is non-null, so a second call reads
        // nothing.
        if(p_allTexts[p_indexTable2[30 + p_txt_loadGroup_group]] != null) {
            return;
        }
        try {
            data_openFile("l", p_indexTable3[p_txt_loadGroup_group]);
            for (int i = (int) p_indexTable2[30 + p_txt_loadGroup_group]; i < (int) p_indexTable2[30 + p_txt_loadGroup_group + 1]; i++) {
                p_allTexts[i] = p_currentFile.readUTF();
            }
            data_closeFile();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%n" with p_str. tmpPos + 2 skips "%" and a single digit. For
     * example, ("Score %1", "50", 1) gives "Score 50".
     */
    public static String txt_stringParam(String p_origStr, String p_str, int p_paramIdx) {
        int tmpPos = p_origStr.indexOf("%" + p_paramIdx);
        if (tmpPos == -1) {
            return p_origStr;
        }
        return p_origStr.substring(0, tmpPos) + p_str + p_origStr.substring(tmpPos + 2, p_origStr.length());
    }

    /**
     * Fills %1, %2 and so on in order from p_str[0], p_str[1] and so on.
     */
    public static String txt_stringParam(String p_origStr, String[] p_str) {
        for (int i = 0; i < p_str.length; i++) {
            p_origStr = txt_stringParam(p_origStr, p_str[i], i + 1);
        }
        return p_origStr;
    }

    public static void mrg_resetKeys() {
        p_keyCounter = 0;
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    /**
     * Any key press, even one out of range, counts as user activity and wakes a run loop sleeping
     * in battery-saving mode.
     */
    public void keyPressed(int p_key) {
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }
        // Only codes -30..59 are kept. After the shift they index p_keys as 0..89.
        if ((p_key + 30 >= 90) | (p_key < -30)) {
            return;
        }
        p_newKeyEvent = true;
        // Once 19 events are queued, the queue and all held keys are cleared first, so the
        // 20-entry buffers never overflow.
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        // key codes are shifted by 30 so they index p_keys from 0
        p_key += 30;
        p_keyBuffer[p_keyCounter] = p_key;
        p_keyTypeBuffer[p_keyCounter] = true;
        p_keyCounter++;
    }

    /**
     * Unlike keyPressed, a release does not update p_lastUserActionTime.
     */
    public void keyReleased(int p_key) {
        if ((p_key + 30 >= 90) | (p_key < -30)) {
            return;
        }
        p_newKeyEvent = true;
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        p_key += 30;
        p_keyBuffer[p_keyCounter] = p_key;
        p_keyTypeBuffer[p_keyCounter] = false;
        p_keyCounter++;
    }

    /**
     * Replays queued key events on the game thread. Each event goes to the text input, the menu or
     * the game, whichever is shown.
     */
    public static void p_runKeyEvents() {
        for (int i = 0; i < p_keyCounter; i++) {
            int tmpKey_runKeyEvents_key = p_keyBuffer[i];
            if (p_keyTypeBuffer[i]) {
                p_keys[tmpKey_runKeyEvents_key] = true;
                if (p_textinputDisplay) {
                    textinput_keyPressed(tmpKey_runKeyEvents_key);
                } else if (!p_gameDisplay) {
                    menu_keyPressed(tmpKey_runKeyEvents_key);
                } else {
                    game_keyPressed(tmpKey_runKeyEvents_key);
                }
            } else if (p_keys[tmpKey_runKeyEvents_key]) {
                p_keys[tmpKey_runKeyEvents_key] = false;
                if (p_textinputDisplay) {
                    textinput_keyReleased(tmpKey_runKeyEvents_key);
                } else if (!p_gameDisplay) {
                    menu_keyReleased(tmpKey_runKeyEvents_key);
                } else {
                    game_keyReleased(tmpKey_runKeyEvents_key);
                }
            }
        }
        p_keyCounter = 0;
    }

    // Values of 65536 and above name a key list: high 16 bits are the count,
    // low 16 bits the offset of the list in p_indexTable2.
    public static boolean mrg_isKey(int p_kungfu, int p_kungfu2) {
        if (p_kungfu2 < 65536) {
            return p_kungfu == p_kungfu2;
        } else {
            for (int i = 0; i < (p_kungfu2 >> 16); i++) {
                if (p_indexTable2[(65535 & p_kungfu2) + i] == p_kungfu) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same encoding as above, but tests whether any listed key is currently held.
     */
    public static boolean mrg_isKey(int p_kungfu) {
        if (p_kungfu < 65536) {
            return p_keys[p_kungfu];
        } else {
            for (int i = 0; i < (p_kungfu >> 16); i++) {
                if (p_keys[p_indexTable2[(65535 & p_kungfu) + i]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * k is a shifted code, and 78 is KEY_NUM0 (48) plus 30. So keys 0 to 9 map to 0 to 9, and any
     * other key maps to -1.
     */
    public static int mrg_keyNumerical(int k) {
        int i = k - 78;
        if (i >= 0 && i <= 9) {
            return i;
        }
        return -1;
    }

    public void p_repaintScreen() {
        p_paintFinished = false;
        p_doPaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * System-initiated paints draw nothing. Only a paint requested through p_repaintScreen, which
     * sets p_doPaint, calls p_realPaint.
     */
    public void paint(Graphics g) {
        p_fonts_activeFont = -1;
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    /**
     * Does nothing while a paint is still pending. Otherwise it blocks the caller until the frame
     * is drawn, then sets repaintAll so the next frame redraws everything.
     */
    public static void mrg_forcePaintNow() {
        if (!p_paintFinished) {
            return;
        }
        repaintScreen = false;
        p_forcedPaint = true;
        p_mrgame.p_repaintScreen();
        while (true) {
            do {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!p_paintFinished);
            break;
        }
        p_forcedPaint = false;
        repaintAll = true;
    }

    /**
     * Runs once. Later calls return at the mainTextLoaded check.
     */
    public static void p_loadMain() {
        if(mainTextLoaded) {
            return;
        }
        mrp_initTime();
        p_loadOptions();
        sfx_loadGroup(0);
        p_cal_timezoneTemp = -1;
        menu_preinit();
        game_preinit();
        txt_loadGroup(0);
        mainTextLoaded = true;
        gfx_loadGroup(0);
        p_mainGroupsLoaded = true;
    }

    /**
     * Setting p_thread to null (p_exitMrgame) stops this loop. It is checked after every step that
     * can lead to an exit.
     */
    public void run() {
        mainTextLoaded = false;
        hs_currentTable = -1;
        p_paintFinished = true;
        p_loadIndexTables();
        p_loadMain();
        p_inGame = false;
        p_gameDisplay = false;
        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_textinputDisplay = false;
        p_lb_fillScreen = false;
        p_paused = false;
        menu_start();
        mrg_resetKeys();
        while (p_thread != null) {
            p_batterySaving = false;
            // While paused, polls every 100 ms for a resume or a stop.
            while (p_paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (p_thread == null) {
                    return;
                }
            }
            mrp_doTime();
            p_runKeyEvents();
            if (p_thread == null) {
                return;
            }
            if (p_textinputDisplay) {
                repaintAll = false;
                repaintScreen = true;
            } else if (p_gameDisplay) {
                // When game_logic returns false, the game ends: it is unloaded and the loop
                // returns to the start menu.
                if (!game_logic()) {
                    if (p_thread == null) {
                        return;
                    } else {
                        game_unload();
                        mrg_resetTime();
                        p_inGame = false;
                        p_gameDisplay = false;
                        repaintAll = true;
                        repaintScreen = false;
                        menu_start();
                        mrg_resetKeys();
                    }
                }
            } else if (!menu_logic()) {
                if (p_thread == null) {
                    return;
                } else {
                    repaintScreen = false;
                    repaintAll = true;
                    p_gameDisplay = true;
                    if (!p_inGame) {
                        menu_unload();
                        mrg_resetTime();
                        p_inGame = true;
                        game_start();
                    } else if (p_tbBackupString != null) {
                        p_tb2_make(p_tbBackupId, p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false, p_tbBackupEmulateOld);
                    }
                    mrg_resetKeys();
                }
            }
            if (p_thread == null) {
                return;
            }
            if (repaintScreen) {
                p_mrgame.p_repaintScreen();
                // Waits until the paint is done and no key event arrived during the last yield. A
                // key arriving mid-paint keeps the loop waiting.
                while (true) {
                    p_newKeyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                    if (p_paintFinished && !p_newKeyEvent) {
                        break;
                    }
                }
                repaintScreen = false;
            } else if (p_thread != null) {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } else {
                return;
            }
            // idle in the menu: sleep until a key press or timeout
            if ((!p_gameDisplay & p_batterySaving) && (p_lastUserActionTime + 10000 < (int) System.currentTimeMillis())) {
                synchronized (p_batterySaver) {
                    try {
                        p_batterySaver.wait(10000L);
                    } catch (Exception e) {
                        // An interrupted wait counts as user activity, so the next pass does not
                        // sleep at once.
                        p_lastUserActionTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing p_thread makes the run loop return at its next check.
     */
    public static void p_exitMrgame() {
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    public static void mrg_exitApp() {
        p_start.exit();
    }

    /**
     * p_inGame stays true, so menu_start pushes the in-game menu instead of the start menu.
     */
    public static void mrg_requestIngameMenu() {
        sfx_stopAll();
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    /**
     * Each menu element has 4 shorts at 404 + id * 4. Slot 0 is the type, slot 1 the action, slot
     * 2 must be 0 for the cursor to stop there, and slot 3 is the label's text index.
     */
    public static void em_setElementType(int p_em_number, int p_em_type, int p_em_action) {
        p_indexTable2[404 + (p_em_number << 2)] = (short) p_em_type;
        p_indexTable2[404 + (p_em_number << 2) + 1] = (short) p_em_action;
    }

    /**
     * A value of -1 means no menu is on the stack.
     */
    public static void em_resetStack() {
        p_em_stackPos = -1;
    }

    public static void p_em_free() {
    }

    public static void menu_preinit() {
        p_em_introMode = true;
        p_em_specialStartMenu = -1;
        p_gameIntroInited = false;
        p_game_menuInited = false;
        p_em_currentMenuTopic = -1;
        p_em_specialIngameMenu = -1;
        p_em_cursorY = -1;
        p_em_confirming = false;
    }

    public static void em_setSpecialStartMenu(int p_em_menu) {
        p_em_specialStartMenu = p_em_menu;
    }

    public static void em_setSpecialIngameMenu(int p_em_menu) {
        p_em_specialIngameMenu = p_em_menu;
    }

    public static void menu_start() {
        // The intro first asks via element 9. p_options[0] becomes 1 only if element 9 is accepted
        // (p_em_runkoAction).
        if(p_em_introMode) {
            txt_loadGroup(1);
            p_options[0] = 0;
            em_confirm(9);
        } else {
            // Counts the menu lines that fit between the header (18 + title height + 18) and the
            // footer line in 298 pixels. For example, with a font height of 14 and a title of 20:
            // (298 - 14 - 56) / 16 = 14.
            p_em_maxLines = (298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18)) / (gfx_getFontHeight(512) + 2);
            p_em_gotoGame = false;
            em_resetStack();
            if (p_inGame) {
                if (p_em_specialIngameMenu != -1) {
                    em_pushMenu(p_em_specialIngameMenu);
                    p_em_specialIngameMenu = -1;
                } else {
                    em_pushMenu(2);
                }
                sfx_stopAll();
            } else {
                txt_loadGroup(2);
                if (!p_game_menuInited) {
                    emi_init();
                    p_game_menuInited = true;
                }
                em_pushMenu(0);
                if (p_em_specialStartMenu != -1) {
                    em_pushMenu(p_em_specialStartMenu);
                    p_em_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload() {
        txt_unloadGroup(2);
        p_em_confirmText = null;
    }

    public static boolean menu_logic() {
        if (p_em_introMode) {
            if(!p_em_confirming) {
                if(!p_gameIntroInited) {
                    emi_introStart();
                    p_gameIntroInited = true;
                }
                emi_introLogic();
            }
            repaintScreen = true;
            return true;
        }
        if (p_em_gotoGame) {
            return false;
        }
        // Moves the scroll so that scroll <= pointer < scroll + p_em_maxLines.
        while (p_em_currentMenuScroll > p_em_currentMenuPointer) {
            p_em_currentMenuScroll--;
        }
        while (p_em_currentMenuScroll + p_em_maxLines <= p_em_currentMenuPointer) {
            p_em_currentMenuScroll++;
        }
        if (p_em_currentMenuType == 0 || p_em_currentMenuType == 5) {
            int tmpMargin = gfx_getFontHeight(512) + 2;
            if (p_em_currentMenuType == 5) {
                tmpMargin = emi_getExtendedMenuHeight();
            }
            p_em_cursorY = 18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18 + (p_em_currentMenuPointer - p_em_currentMenuScroll) * tmpMargin;
        } else {
            p_em_cursorY = -1;
        }
        if (p_em_confirming) {
            p_em_cursorY = -1;
        }
        repaintScreen = true;
        return true;
    }

    /**
     * An action value of 1 means the element needs confirmation. Returns false when it opens the
     * dialog, so the caller must not act yet. Returns true when no dialog is needed or one is
     * already showing.
     */
    public static boolean em_confirm(int p_em_back) {
        int tmpAction = (int) p_indexTable2[404 + (p_em_back << 2) + 1];
        if (!p_em_confirming && tmpAction == 1) {
            p_em_confirming = true;
            p_em_confirmElement = p_em_back;
            // Text 4 with %1 replaced by the element's label (slot 3).
            p_em_confirmText = txt_stringParam(p_allTexts[4], p_allTexts[(int) p_indexTable2[404 + (p_em_back << 2) + 3]], 1);
            p_tb_make(512, p_em_confirmText, 236, 298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18), false);
            p_confirmationPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Only p_type 1 (the select key) triggers anything here. Types are: 1 pushes a submenu, 2 runs
     * a built-in action, 3 runs a game action, and 4 flips an option.
     */
    public static void em_doAction(int p_em_id, int p_type) {
        int p_em_type = (int) p_indexTable2[404 + (p_em_id << 2)];
        int p_em_action = (int) p_indexTable2[404 + (p_em_id << 2) + 1];
        if (p_em_type == 1 && p_type == 1) {
            em_pushMenu(p_em_action);
        }
        if (p_em_type == 4 && p_type == 1) {
            // Flips the option between 0 and 1 and saves it at once.
            p_options[p_em_action] = (byte) (1 - p_options[p_em_action]);
            mrg_saveOptions();
            if (p_em_action == 0) {
                sfx_stopAll();
            }
            // Turning vibration on gives a 300 ms sample.
            if (p_em_action == 1 && p_options[1] != 0) {
                setVibra(300);
            }
            emi_optionNotify(p_em_action);
        }
        if (p_em_type == 2 && p_type == 1 && em_confirm(p_em_id)) {
            p_em_runkoAction(p_em_id);
        }
        if (p_em_type == 3 && p_type == 1 && em_confirm(p_em_id)) {
            emi_gameAction(p_em_id);
        }
    }

    public static void p_em_runkoAction(int p_em_element) {
        if (p_em_element == 11) {
            p_em_gotoGame = true;
        }
        if (p_em_element == 5) {
            mrg_exitApp();
        }
        if (p_em_element == 13) {
            em_popMenu();
        }
        // "Yes" reruns the stored element while p_em_confirming is still true, so em_confirm lets
        // it through. The flag must be cleared only afterwards.
        if (p_em_element == 14) {
            em_doAction(p_em_confirmElement, 1);
            p_em_confirming = false;
        }
        if (p_em_element == 15) {
            p_em_confirming = false;
        }
        if(p_em_element == 7) {
            p_hs_resetAll();
            emi_resetScores();
        }
        if(p_em_element == 9) {
            p_options[0] = 1;
        }
    }

    public static void menu_keyPressed(int p_key) {
        if (p_em_gotoGame) {
            return;
        }
        if (p_em_confirming) {
            // Confirm dialog: 196625 accepts, key 9 cancels, and the two lists page up and down,
            // clamped to 0..tb_numPages - 1.
            if (mrg_isKey(p_key, 196625)) {
                em_doAction(14, 1);
            }
            if (mrg_isKey(p_key, 9)) {
                em_doAction(15, 1);
            }
            if(mrg_isKey(p_key, 131085)) {
                if(--p_confirmationPage < 0) {
                    p_confirmationPage = 0;
                }
            }
            if(mrg_isKey(p_key, 131087)) {
                if(++p_confirmationPage >= tb_numPages - 1) {
                    p_confirmationPage = tb_numPages - 1;
                }
            }
            return;
        }
        if(p_em_introMode) {
            if(p_gameIntroInited) {
                // The intro is left only after emi_introStart ran and a key from the 4-key list at
                // p_indexTable2[22..25] is pressed.
                if(mrg_isKey(p_key, 262166)) {
                    p_em_introMode = false;
                    txt_unloadGroup(1);
                    menu_start();
                    mrg_resetKeys();
                }
            }
            return;
        }
        switch (p_em_currentMenuType) {
            case 0:
            case 5:
                int tmpKeysDown = 0;
                if (mrg_isKey(p_key, 131085)) {
                    tmpKeysDown = -1;
                }
                if (mrg_isKey(p_key, 131087)) {
                    tmpKeysDown = 1;
                }
                // move the pointer, skipping disabled entries
                while (tmpKeysDown != 0) {
                    cursorBlink = true;
                    p_lastCursorBlink = smoothtime;
                    p_em_currentMenuPointer += tmpKeysDown;
                    if (p_em_currentMenuPointer < 0) {
                        p_em_currentMenuPointer = p_em_currentMenuLength - 1;
                    }
                    if (p_em_currentMenuPointer >= p_em_currentMenuLength) {
                        p_em_currentMenuPointer = 0;
                    }
                    int tmpType = (int) p_indexTable2[404 + ((int) p_em_currentMenuElements[p_em_currentMenuPointer] << 2) + 2];
                    if (p_em_menuStack[p_em_stackPos] == 10 || tmpType == 0) {
                        tmpKeysDown = 0;
                    }
                }
                int tmpCurrent = (int) p_em_currentMenuElements[p_em_currentMenuPointer];
                if ((int) p_indexTable2[404 + (tmpCurrent << 2) + 2] == 0) {
                    // If a key is in several lists, the first match sets tmpDo: 196625 gives 1,
                    // 131098 gives 2, and 131100 gives 3.
                    if (mrg_isKey(p_key, 196625) || mrg_isKey(p_key, 131098) || mrg_isKey(p_key, 131100)) {
                        int tmpDo = 1;
                        if(mrg_isKey(p_key, 196625)) {
                        } else if(mrg_isKey(p_key, 131098)) {
                            tmpDo = 2;
                        } else if(mrg_isKey(p_key, 131100)) {
                            tmpDo = 3;
                        }
                        em_doAction(tmpCurrent, tmpDo);
                    }
                }
                break;
            case 1:
                // Pages the textbox by tb_maxLines, clamped to 0..tb_lScrollLine.
                if (mrg_isKey(p_key, 131087)) {
                    p_em_textboxCurrentLine += tb_maxLines;
                }
                if (mrg_isKey(p_key, 131085)) {
                    p_em_textboxCurrentLine -= tb_maxLines;
                }
                if (p_em_textboxCurrentLine > tb_lScrollLine) {
                    p_em_textboxCurrentLine = tb_lScrollLine;
                }
                if (p_em_textboxCurrentLine < 0) {
                    p_em_textboxCurrentLine = 0;
                }
                break;
            case 2:
                emi_gameMenu_keyPressed(p_key, (int) p_em_menuStack[p_em_stackPos]);
                if(mrg_isKey(p_key, 131085) || mrg_isKey(p_key, 131087)) {
                    cursorBlink = true;
                    p_lastCursorBlink = smoothtime;
                }
                // Returns before the back-key handling below, so in this menu type key 9 goes only
                // to emi_gameMenu_keyPressed.
                return;
        }
        if (mrg_isKey(p_key, 9)) {
            // Back at top level resumes the game (11) when in a game, otherwise exits (5). Deeper
            // levels pop one menu (13).
            if (p_em_stackPos == 0) {
                if (p_inGame) {
                    em_doAction(11, 1);
                } else {
                    em_doAction(5, 1);
                }
            } else {
                em_doAction(13, 1);
            }
        }
    }

    public static void menu_keyReleased(int p_key) {
        if(p_em_currentMenuType == 2) {
            if(!mrg_isKey(p_key, 9)) {
                emi_gameMenu_keyReleased(p_key, (int) p_em_menuStack[p_em_stackPos]);
            }
        }
    }
}
