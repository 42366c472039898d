/*
 * Runs the menu, intro and high-score screens and spawns particles, all through static fields
 * shared across the class. Menu actions set flags such as gotoGame, dragEnded and flashIn, and
 * later drawing code reads them; dragEnded, for example, switches drawScoreRow to a collapsed row
 * numbering with best times. checkHighScore stores a qualifying score and requests menu 5, the
 * mode that showRecordScreen, drawScoreHeader and handleListKey act on. The intro is timed from
 * introStartTime, which beginIntro sets and drawIntro and autoSkipIntro read. Particles live in a
 * fixed ring of 500 slots that emitParticles fills from 16-short records loaded by initParticles,
 * with directions taken from dirX and dirY.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] crcTable;
    public static int pngLength;
    public static int tickCount;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static boolean imageReady = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[49331];
    public static int frameWidth;
    public static byte[] backBuffer = new byte[49331];
    public static int imageLength;
    public static int backLength;
    public static boolean[] soundLoaded;
    public static int itemCount;
    public static Player player;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int clipX = 0;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int frameStart;
    public static int clock;
    public static int clockTime;
    public static int frameDelta;
    public static int[] frameTimes = new int[4];
    public static byte[] optionFlags;
    public static short[] indexShorts;
    public static String[] strings = new String[123];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static Graphics paintGraphics;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream dataStream2;
    public static DataInputStream resourceStream;
    public static boolean inGame;
    public static boolean gameDisplay;
    public static GameScreen instance;
    public static boolean gotoGame;
    public static boolean confirming;
    /**
     * Stack of menu modes; menuStack[menuDepth] is the current mode, which the drawing and key
     * code compare against values such as 0, 3 and 5.
     */
    public static int[] menuStack = new int[5];
    public static int menuDepth;
    public static int menuCursor;
    public static int pendingIngameMenu;
    public static int spawnCount;
    public static int menuTopic;
    public static int menuType;
    public static int menuTop;
    public static int menuBottom;
    public static int menuCount;
    public static int menuFirst;
    public static int[] highScores;
    public static String[] scoreNames;
    public static int scrollLineCount;
    public static String playerName;
    public static int leftSoftKey;
    public static int lastTapTime;
    public static int dashTimer;
    public static int recordScroll;
    public static boolean introShown;
    public static boolean highlightOn;
    public static int nameFieldWidth;
    public static String highScoreName;
    public static boolean newHighScore;
    public static int introStartTime;
    public static Random random;
    public static short[] particleParams;
    /**
     * Ring of 500 reusable particles; a type of -1 marks a free slot, and emitParticles writes at
     * particleHead, overwriting the oldest slot once the ring wraps.
     */
    public static Particle[] particles;
    public static int particleHead;
    public static int particleCount;
    public static int stageIndex;
    public static int stageTimer;
    public static int bonusPoints;
    public static int livesLeft;
    public static int score;
    public static int levelInWorld;
    public static int worldIndex;
    public static int gameTime;
    public static boolean dragEnded;
    /**
     * Direction tables indexed by an angle in 0..511; emitParticles multiplies an entry by a speed
     * and shifts right by 10.
     */
    public static short[] dirX;
    public static short[] dirY;
    public static boolean flashIn;
    /**
     * Best result per stage row, indexed like strings[57 + row]; a value of 0 or less makes
     * drawScoreRow show strings[101] instead.
     */
    public static int[] bestTimes;

    /**
     * indexShorts[932] becomes 2 while inGame is set and gameDisplay is not, otherwise 0 when
     * optionFlags[4] exceeds 1; in any other case the existing value is kept.
     */
    private static void updateUnlockFlag() {
        if (!gameDisplay && inGame) {
            indexShorts[932] = 2;
        } else if (optionFlags[4] > 1) {
            indexShorts[932] = 0;
        }
    }
    /**
     * Clears score table 0 and deletes the "survival" record.
     */
    private static void startSurvivalMode() {
        resetScores(0);
        deleteRecord("survival");
    }
    /**
     * Each action code is tested by its own if, and the codes are distinct, so only one block
     * runs. Actions 1, 0 and 52 restart the flash and stamp dashTimer with the current clock
     * before entering the game; 52 is the only one that sets dragEnded, which changes how
     * drawScoreRow numbers rows. Action 20 resets difficulty and position to world 1, level 1
     * without setting gotoGame.
     */
    private static void handleMenuAction(int action) {
        if (action == 1) {
            dragEnded = false;
            resetLevel2();
            resetState2();
            flashIn = false;
            startFlash();
            dashTimer = clock;
            gotoGame = true;
        }
        if (action == 11) {
            stopIfCurrent(0);
            gotoGame = true;
        }
        if (action == 0) {
            dragEnded = false;
            loadGame();
            flashIn = false;
            startFlash();
            dashTimer = clock;
            gotoGame = true;
        }
        if (action == 12) {
            gotoGame = true;
            flagRepaint();
        }
        if (action == 20) {
            dragEnded = false;
            setDifficulty(1);
            resetLevel2();
            levelInWorld = 1;
            worldIndex = 1;
        }
        if (action == 52) {
            dragEnded = true;
            resetState2();
            flashIn = false;
            startFlash();
            dashTimer = clock;
            gotoGame = true;
        }
    }
    /**
     * Only option 0 reacts, and only when its flag is turned on.
     */
    private static void optionChanged(int i) {
        if (i == 0 && optionFlags[0] != 0) {
            triggerSound(0, 128, 0);
        }
    }
    /**
     * The width is the text width plus 8, rounded up to even and clamped to minWidth..128, then
     * centred on x=64. Example: text width 51 gives 59, rounded to 60, so x1=34 and x2=94.
     * Background tiles repeat every 11 pixels, and the clip keeps the last one from spilling past
     * x2. Empty or null text draws nothing.
     */
    private static void drawDialog(String text, int minWidth, int y, boolean withArrows) {
        if (text == null || text.length() == 0) {
            return;
        }
        int w = measureText(1024, text) + 8;
        w = w + 1 & ~1;
        if (w < minWidth) {
            w = minWidth;
        }
        if (w > 128) {
            w = 128;
        }
        int x1 = 64 - (w >> 1);
        int x2 = x1 + w;
        setClip(x1, 0, w, 160);
        for (int x = x1; x < x2; x += 11) {
            drawTile(14, x, y, 20, 0);
        }
        setClip(0, 0, 128, 160);
        if (withArrows && w <= 128) {
            drawTile(12, x1, y, 24, 0);
            drawTile(13, x2, y, 20, 0);
        }
        outlineColor = 7487512;
        paintGraphics.setColor(16703560);
        // This is (16 - fontHeight) >> 1, which centres the text in a 16-pixel band; the offset is
        // kept at 1 or more so tall fonts still start below the band's top.
        int ty = 16 - getFontHeight(1024) >> 1;
        if (ty < 1) {
            ty = 1;
        }
        drawText(1024, text, 64, y + ty, 17);
    }
    /**
     * Two parallax layers scroll with the clock. The 33-pixel tiles move one pixel per 100 ms and
     * the 56-pixel side strips one pixel per 30 ms, each starting one period above the screen or
     * at a negative offset so the top is always covered. Example: clock=5000 gives 50 % 33 = 17,
     * so y starts at -17 when scrolling up and at -16 otherwise. When skipFill is set, a flat
     * colour replaces the tile layer but the side strips are still drawn.
     */
    private static void drawBackground(boolean skipFill, boolean showLogo, boolean scrollUp) {
        if (!skipFill) {
            int y;
            if (scrollUp) {
                y = -(clock / 100) % 33;
            } else {
                y = clock / 100 % 33 - 33;
            }
            while (y < 160) {
                for (int x = 0; x < 128; x += 33) {
                    drawTile(15, x, y, 20, 0);
                }
                y += 33;
            }
        } else {
            paintGraphics.setColor(14143663);
            paintGraphics.fillRect(0, 0, 128, 160);
        }
        if (showLogo) {
            drawTile(11, 64, 2, 17, 0);
        }
        int y;
        if (scrollUp) {
            y = -(clock / 30) % 56;
        } else {
            y = clock / 30 % 56 - 56;
        }
        while (y < 160) {
            drawTile(16, 0, y, 20, 0);
            // The same strip is drawn at the right edge with the other anchor and transform value,
            // mirroring the left one.
            drawTile(16, 128, y, 24, 4);
            y += 56;
        }
    }
    /**
     * With highlightOn off the screen is just cleared to black. The logo appears only in modes 0
     * and 3 when no confirmation is pending, and the topic dialog is drawn for every other mode
     * except 5.
     */
    private static void drawTitleScreen() {
        int mode = menuStack[menuDepth];
        boolean logo = false;
        if (!confirming && (mode == 0 || mode == 3)) {
            logo = true;
        }
        if (!highlightOn) {
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 0, 128, 160);
        } else {
            drawBackground(false, logo, true);
        }
        if (highlightOn && mode != 0 && mode != 5 && mode != 3) {
            int titleFont = highlightOn ? 513 : 0;
            int headerH = getFontHeight(titleFont);
            // The dialog is centred vertically around y=29.
            drawDialog(strings[menuTopic], 0, 29 - (headerH >> 1), true);
        }
    }
    /**
     * Draws the record page for mode 5: the wrapped score text starts below a 20-pixel header, and
     * the scroll arrows follow recordScroll's position within 0..scrollLineCount-1. After a new
     * high score only the left soft key is offered, otherwise only the right.
     */
    private static void drawScoreHeader(int mode) {
        if (mode == 5) {
            int top = 20 + getFontHeight(0);
            paintGraphics.setColor(16777164);
            drawWrappedText(512, 10, top, recordScroll);
            boolean showPrev = false;
            if (recordScroll > 0) {
                showPrev = true;
            }
            boolean showNext = false;
            if (recordScroll < scrollLineCount - 1) {
                showNext = true;
            }
            drawScrollArrows(showPrev, showNext);
            if (newHighScore) {
                drawSoftKeys(51, -1);
            } else {
                drawSoftKeys(-1, 6);
            }
            int dh = getFontHeight(0);
            // This is (20 + h) >> 1 minus h/2, which places the title about 10 pixels down
            // whatever the font height. Example: h=12 gives 16 - 6 = 10.
            int y = 20 + getFontHeight(0) >> 1;
            y -= dh >> 1;
            if (y < 0) {
                y = 0;
            }
            outlineColor = 0;
            paintGraphics.setColor(highlightOn ? 16703560 : 16777215);
            drawText(1024, strings[44], 64, y, 17);
        }
    }
    private static void handleListKey(int key, int mode) {
        if (mode == 5) {
            // Either of these key matches activates item 13 with argument 1; the other two keys
            // page the list.
            if (matchesKey(key, 196625) || matchesKey(key, 43)) {
                activateItem(13, 1);
            } else if (matchesKey(key, 131087)) {
                // Clamps the page index to 0..scrollLineCount-1 in both directions.
                if (++recordScroll >= scrollLineCount) {
                    recordScroll = scrollLineCount - 1;
                }
            } else if (matchesKey(key, 131085)) {
                if (--recordScroll < 0) {
                    recordScroll = 0;
                }
            }
        }
    }
    /**
     * The sound for item 0 is triggered at most once, since introShown is set here and in
     * beginIntro.
     */
    private static void handleIntro(int i) {
        updateUnlockFlag();
        if (i == 0 && !introShown) {
            triggerSound(0, 128, 0);
            introShown = true;
        }
    }
    /**
     * The list is wrapped to 108 pixels wide, and its height is the space between the 20-pixel
     * header plus a font line and the soft-key row at the bottom.
     */
    private static void showRecordScreen(int mode) {
        if (mode == 5) {
            loadScores(0);
            recordScroll = 0;
            String list = buildScoreList(0);
            wrapText(0, 512, list, 108, 159 - getFontHeight(512) - (20 + getFontHeight(0)), true, false);
        }
    }
    private static String getLabel(int i) {
        return strings[22 + i];
    }
    /**
     * Always 0.
     */
    private static int getBaseLevel() {
        return 0;
    }
    /**
     * Falls by 100000 per step from 1600000. Example: i=3 gives 1300000, and i=16 gives 0.
     */
    private static int getTimeLimit(int i) {
        return 1600000 - i * 100000;
    }
    /**
     * Builds ten lines, one per rank, each framed by control characters. The value at highScores[k
     * + 10] is printed after "2:", and a row whose highScores[k] is 0 shows the default label
     * strings[22 + k] instead of a stored name.
     */
    private static String buildScoreList(int i) {
        StringBuffer sb = new StringBuffer();
        for (int k = 0; k < 10; k++) {
            sb.append('\u0014');
            sb.append('\u001b');
            sb.append("2:");
            sb.append(highScores[k + 10]);
            sb.append(". ");
            sb.append('\u001b');
            sb.append(":");
            if (highScores[k] != 0) {
                sb.append(scoreNames[k]);
            } else {
                sb.append(getLabel(k));
            }
            sb.append('\u0015');
            sb.append('\u0019');
            sb.append(new StringBuffer().append(k).toString());
            sb.append(":");
            sb.append('\n');
        }
        return sb.toString();
    }
    /**
     * Returns "" when the "hsname" record is absent or cannot be read, because every exception is
     * swallowed.
     */
    private static String loadPlayerName() {
        String name = "";
        byte[] data = readRecord("hsname");
        if (data != null) {
            try {
                dataStream2 = new ByteArrayInputStream(data);
                resourceStream = new DataInputStream(dataStream2);
                name = resourceStream.readUTF();
                dataStream2 = null;
                resourceStream = null;
            } catch (Exception e) {
            }
        }
        return name;
    }
    /**
     * Stores the name as a single writeUTF record; a failure is ignored, so the name is just not
     * remembered.
     */
    private static void savePlayerName(String name) {
        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);
            dataOut.writeUTF(name);
            byte[] record = byteBuffer.toByteArray();
            byteBuffer = null;
            dataOut = null;
            writeRecord("hsname", record);
        } catch (Exception e) {
        }
    }
    /**
     * Scores are reloaded first so the test runs against the stored table. A score must be
     * strictly greater than the tenth entry, so a tie with it does not qualify. The name prompt is
     * prefilled with the last saved name, allows up to 8 characters, and the name entered is saved
     * for next time.
     */
    private static void checkHighScore(int points) {
        loadScores(0);
        if (points > highScores[9]) {
            highScoreName = loadPlayerName();
            highScoreName = promptText(strings[41], highScoreName, 47, 8);
            insertScore(0, highScoreName, points, 0, 0, null);
            savePlayerName(highScoreName);
            newHighScore = true;
            setPendingMenu(5);
            saveScores();
        }
    }
    private static void drawNameEntry() {
        // The 8-character field width is measured once, using the wider of the upper-case and
        // lower-case probe, and cached in nameFieldWidth until it is reset to 0.
        if (nameFieldWidth == 0) {
            StringBuffer probe = new StringBuffer();
            for (int k = 0; k < 8; k++) {
                probe.append('W');
            }
            String probeStr = probe.toString();
            int w1 = measureText(0, probeStr);
            int w2 = measureText(0, probeStr.toLowerCase());
            nameFieldWidth = w1 > w2 ? w1 : w2;
            if (nameFieldWidth > 126) {
                nameFieldWidth = 126;
            }
        }
        // sx is where the name text starts, centred on the measured width, while the box adds 8
        // pixels of padding; if that exceeds 126 the box is capped and the text starts at x=3.
        int fieldW = nameFieldWidth;
        int sx = 64 - (fieldW >> 1);
        fieldW += 8;
        if (fieldW > 126) {
            fieldW = 126;
            sx = 3;
        }
        int screenBottom = 159 - getFontHeight(512);
        int cursorGlyphW = getFontHeight(0);
        int boxX = 64 - (fieldW >> 1);
        int boxTop = 10;
        String lead = playerName;
        String scoreStr = new StringBuffer().append(score).toString();
        drawBackground(false, false, true);
        int headerH = getFontHeight(highlightOn ? 513 : 0);
        // The title and score lines are drawn only if they fit above the soft-key row; otherwise
        // the prompt starts at y=10.
        int needed = 10 + 2 * headerH + 2 * cursorGlyphW + (cursorGlyphW >> 1) + (getFontHeight(0) * 3 >> 1);
        if (needed <= screenBottom) {
            paintGraphics.setColor(highlightOn ? 16703560 : 16777215);
            outlineColor = 0;
            drawText(highlightOn ? 513 : 0, strings[45], 64, boxTop, 17);
            boxTop += getFontHeight(highlightOn ? 513 : 0) + (cursorGlyphW >> 1);
            drawText(highlightOn ? 513 : 0, scoreStr, 64, boxTop, 17);
            boxTop += getFontHeight(highlightOn ? 513 : 0) + cursorGlyphW;
        }
        paintGraphics.setColor(16703560);
        drawText(0, strings[41], 64, boxTop, 17);
        boxTop += cursorGlyphW + (cursorGlyphW >> 3);
        // The box height is 1.5 font lines, and boxTop is raised to at least 80 minus half of that
        // so the box never sits above the screen centre. Example: a font height of 12 gives a box
        // height of 18 and a minimum top of 71.
        int minTop = 80 - (getFontHeight(0) * 3 >> 1 >> 1);
        if (boxTop < minTop) {
            boxTop = minTop;
        }
        // Centres a line of the font vertically in the box.
        int textY = boxTop + (getFontHeight(0) * 3 >> 1 >> 1) - (cursorGlyphW >> 1);
        paintGraphics.setColor(16777164);
        paintGraphics.fillRect(boxX, boxTop, fieldW - 1, getFontHeight(0) * 3 >> 1);
        paintGraphics.setColor(4210752);
        paintGraphics.drawRect(boxX, boxTop, fieldW - 1, getFontHeight(0) * 3 >> 1);
        paintGraphics.setColor(16703560);
        drawText(0, lead, sx, textY, 20);
        String shown = playerName;
        int len = shown.length();
        int charW;
        // An underscore cursor is shown while there is room for more input; otherwise the last character is underlined.
        if (len < 8 && (len <= 0 || clock - lastTapTime > 1000)) {
            charW = measureText(0, "_");
        } else {
            // Also reached within 1000 ms of the last tap, so a character just typed stays
            // underlined until the interval passes.
            String last = shown.substring(len - 1, len);
            charW = measureText(0, last);
            shown = shown.substring(0, len - 1);
        }
        // The underline starts where the remaining text ends and is as wide as the cursor glyph or
        // the underlined character.
        int cx = sx + measureText(0, shown);
        int cy = textY + cursorGlyphW;
        paintGraphics.drawLine(cx, cy, cx + charW, cy);
        drawSoftKeys(leftSoftKey, 46);
    }
    /**
     * Each option is drawn as two centred lines, a "world-level" label from row/5+1 and row%5+1
     * (row 7 gives "2-3") and then a name or time. When dragEnded is set, the cursor index is
     * compressed: disp = row - (row + 1) / 5, so row 4 gives 3, row 9 gives 7, and row 29 gives 23
     * + 1 = 24.
     */
    private static void drawScoreRow(int y, int index) {
        int row = indexOfOption(menuStack[menuDepth], index);
        int disp = row;
        if (dragEnded) {
            disp = row - (row + 1) / 5;
            if (row == 29) {
                disp++;
            }
        }
        if (menuCursor == disp) {
            // The slot at indexShorts[850 + index*4 + 2] equal to 1 selects the alternate colour
            // pair, one colour for the cursor row and one for the others.
            if (indexShorts[850 + (index * 4 + 2)] == 1) {
                paintGraphics.setColor(15073280);
            } else {
                paintGraphics.setColor(16777215);
            }
        } else if (indexShorts[850 + (index * 4 + 2)] == 1) {
            paintGraphics.setColor(12808746);
        } else {
            paintGraphics.setColor(16703560);
        }
        outlineColor = 0;
        String rankStr = new StringBuffer().append(row / 5 + 1).append('-').append(row % 5 + 1).toString();
        if (dragEnded) {
            drawText(512, new StringBuffer().append(rankStr).append(' ').append(strings[57 + row]).toString(), 64, y, 17);
            int bt = bestTimes[row];
            String timeStr = bt > 0 ? new StringBuffer().append(bt).toString() : strings[101];
            drawText(512, timeStr, 64, y + (getFontHeight(512) + 2), 17);
        } else {
            drawText(512, rankStr, 64, y, 17);
            drawText(512, strings[57 + row], 64, y + (getFontHeight(512) + 2), 17);
        }
    }
    /**
     * Two font lines plus 2 pixels each; for a 14-pixel font that is 32.
     */
    private static int getRowHeight() {
        if (dragEnded) {
            return 2 * (getFontHeight(512) + 2);
        }
        return 2 * (getFontHeight(512) + 2);
    }
    /**
     * Starts the intro clock read by drawIntro and autoSkipIntro, and marks the intro sound as
     * played.
     */
    private static void beginIntro() {
        introStartTime = clock;
        triggerSound(0, 128, 0);
        introShown = true;
    }
    /**
     * x moves left as level rises: x = 128 - (1 + level) * 128 / 5, so level 0 gives 103 and level
     * 2 gives 52. The tile offset is level*3/6, giving 0 for levels 0-1, 1 for 2-3 and 2 for 4-5,
     * with 3 clamped to 2. The icon is clipped to the area left of x, and the clip is restored to
     * full screen afterwards.
     */
    private static void drawStatusIcon(int level, int icon) {
        int x = 128 - (1 + level) * 128 / 5;
        int tile = level * 3 / 6;
        if (tile == 3) {
            tile = 2;
        }
        tile += 37;
        for (int fx = x; fx > 0; fx -= 67) {
            drawTile(35, fx, 80, 10, 0);
        }
        drawTile(tile, x, 80, 6, 0);
        if (icon >= 0) {
            setClip(0, 0, x, 160);
            drawTile(icon, 64, 80, 3, 0);
            drawTile(38, x, 80, 10, 4);
            setClip(0, 0, 128, 160);
        }
    }
    /**
     * After a black first second, phase 0-2999 shows symbol 32, 3000-4499 shows 33 and 4500-5999
     * shows 34. From 6000 on, a tiled background is drawn with tile 11 in the centre. For the
     * first 600 ms of the 33 and 34 slots and of the 6000 stage, handState steps through 0..5,
     * which drawStatusIcon turns into a moving strip.
     */
    private static void drawIntro() {
        int phase = clock - introStartTime;
        phase -= 1000;
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 128, 160);
        if (phase < 0) {
            return;
        }
        int handState = -1;
        int handFrame = -1;
        if (phase >= 6000) {
            for (int dx = 0; dx < 128; dx += 57) {
                drawTile(36, dx, 80, 6, 0);
            }
            drawTile(11, 64, 80, 3, 0);
            int t = phase - 6000;
            if (t >= 0) {
                handState = t * 6 / 600;
                handFrame = 34;
            }
        }
        if (phase < 6000) {
            for (int fx = 128; fx > 0; fx -= 67) {
                drawTile(35, fx, 80, 10, 0);
            }
            int symbol = -1;
            // Case 4 and the default branch would need phase 6000 or more, which this branch never
            // receives.
            switch (phase / 1500) {
            case 0:
            case 1:
                symbol = 32;
                break;
            case 2:
                symbol = 33;
                break;
            case 3:
            case 4:
                symbol = 34;
                break;
            default:
                break;
            }
            if ((symbol == 33 || symbol == 34) && phase % 1500 < 600) {
                handState = phase % 1500 * 6 / 600;
                handFrame = symbol - 1;
            }
            if (symbol >= 0) {
                drawTile(symbol, 64, 80, 3, 0);
            }
        }
        if (handState >= 0 && handState < 6) {
            drawStatusIcon(handState, handFrame);
        }
        // Two black bands shrink over the first 2000 ms toward y=46 and y=113, opening the middle.
        // Example: at phase 1500 the curtain is 24, covering 46..70 and 89..113, which leaves
        // 71..88 visible.
        if (phase < 2000) {
            int curtain = 96 * (2000 - phase) / 2000;
            paintGraphics.setColor(0);
            paintGraphics.fillRect(0, 46, 128, curtain + 1);
            paintGraphics.fillRect(0, 113 - curtain, 128, curtain + 1);
        }
    }
    /**
     * After 10600 ms from introStartTime it turns highlightOn on and feeds a synthetic key press
     * whose code comes from indexShorts[17].
     */
    private static void autoSkipIntro() {
        if (clock - introStartTime >= 10600) {
            highlightOn = true;
            instance.keyPressed(indexShorts[17] - 50);
        }
    }
    /**
     * For Integer.MIN_VALUE the negation overflows, so that value comes back unchanged and still
     * negative.
     */
    private static int absValue(int i) {
        if (i < 0) {
            return -i;
        }
        return i;
    }
    /**
     * The Random is created on first use and then reused.
     */
    private static int nextPositiveRandom() {
        if (random == null) {
            random = new Random();
        }
        return absValue(random.nextInt());
    }
    // Newton's method for the square root of (n << 8).
    private static int integerSqrt(int n) {
        // Iteration stops once two estimates differ by less than 256, so the result is coarse.
        // Example: n=1024 goes 1024, 640, 524, and 524 is returned against an exact 512. The x==0
        // guard avoids division by zero, and n=0 returns 0. Shifting n left by 8 overflows for n
        // at or above 2^23.
        int x = n;
        do {
            if (x == 0) {
                x = 1;
            }
            int y = x + (n << 8) / x >> 1;
            if (x - y < 256 && y - x < 256) {
                return y;
            }
            x = y;
        } while (true);
    }
    /**
     * Returns 512 entries for one full turn, scaled so that 1.0 becomes 2^scale. Without upper the
     * peak is at index 0 (cosine); with upper it moves to index 128 (sine). The recurrence fills
     * one quarter from the peak, the second loop mirrors it negated into the next quarter, and the
     * third negates the first half into the second. The zero crossing that no loop writes stays 0
     * from array creation.
     */
    private static short[] buildSineTable(int scale, boolean upper) {
        short[] table = new short[512];
        int shift = 30 - scale;
        int offset = upper ? 128 : 0;
        long older = 1073741824L;
        long newer = 1073660973L;
        table[offset] = (short) (older >> shift);
        table[offset + 1] = (short) (newer >> shift);
        // Second-order recurrence: next = 2cos(step) * newer - older, in 2^30 fixed point.
        for (int k = 2; k < 128; k++) {
            long next = newer * 2147321946L >> 30;
            next -= older;
            table[offset + k & 511] = (short) (next >> shift);
            older = newer;
            newer = next;
        }
        for (int k = 127; k >= 0; k--) {
            table[offset + 256 - k & 511] = (short) (-table[(offset + k & 511)]);
        }
        for (int k = 255; k > 0; k--) {
            table[offset + 256 + k & 511] = (short) (-table[(offset + k & 511)]);
        }
        return table;
    }
    /**
     * Records are 16 shorts per particle type. Each type's count field is cut to two thirds and
     * kept at least 1, so 5 becomes 3 and 1 becomes 1. All 500 slots are created up front and
     * marked free.
     */
    private static void initParticles() {
        particleParams = readShorts(0, 62, 544, null);
        for (int i = 0; i < particleParams.length; i += 16) {
            particleParams[i + 1] = (short) (particleParams[i + 1] * 2 / 3);
            if (particleParams[i + 1] == 0) {
                particleParams[i + 1] = 1;
            }
        }
        particles = new Particle[500];
        for (int i = 0; i < 500; i++) {
            particles[i] = new Particle();
            particles[i].type = -1;
        }
        particleHead = 0;
        particleCount = 0;
    }
    /**
     * Frees every slot without reallocating and rewinds the ring head.
     */
    private static void resetParticles() {
        for (int i = 0; i < 500; i++) {
            particles[i].type = -1;
        }
        particleHead = 0;
        particleCount = 0;
    }
    /**
     * Same as emitParticles with dx and dy of 0, which only velocity mode 4 reads.
     */
    private static void spawnParticles(int originX, int originY, int type, int scale, int startOffset) {
        emitParticles(originX, originY, type, scale, startOffset, 0, 0);
    }
    /**
     * For each of count particles it writes the slot at particleHead. Consecutive particles share
     * one random angle in groups of pars[base+3], and each gets a speed of 5000 plus a random
     * value mod 5000, scaled by pars[base+4]/16384. Mode pars[base+5] then forces the vertical
     * direction or substitutes dx and dy. Start times are staggered: acc begins at startOffset<<7
     * and grows by pars[base+2], and startTime adds acc>>4. Example: startOffset 2 and step 32
     * give offsets of 16, 18 and 20. particleCount only ever grows here.
     */
    private static void emitParticles(int originX, int originY, int type, int scale, int startOffset, int dx, int dy) {
        short[] pars = particleParams;
        Particle[] list = particles;
        if (scale > 6) {
            scale = 6;
        }
        // Scale is capped at 6 before it is stored on the particle.
        int acc = startOffset << 7;
        int base = 16 * type;
        int count = pars[base + 1];
        short step = pars[base + 2];
        int burst = 0;
        int angle = 0;
        while (count > 0) {
            Particle p = list[particleHead];
            p.type = type;
            p.sprite = pars[base];
            if (burst == 0) {
                angle = nextRandom() & 0x1ff;
            }
            burst++;
            if (burst >= pars[base + 3]) {
                burst = 0;
            }
            int speed = 5000 + nextRandom() % 5000;
            p.velX = dirX[angle] * speed >> 10;
            p.velY = dirY[angle] * speed >> 10;
            short spread = pars[base + 7];
            if (spread > 0) {
                // With a positive spread, the particle starts a random distance along its own
                // direction, up to spread*256 before the >>10 scaling.
                int dist = nextRandom() % (spread << 8);
                p.x = originX + (dirX[angle] * dist >> 10);
                p.y = originY + (dirY[angle] * dist >> 10);
            } else {
                p.x = originX;
                p.y = originY;
            }
            short accel = pars[base + 4];
            p.velX = p.velX * accel >> 14;
            p.velY = p.velY * accel >> 14;
            switch (pars[base + 5]) {
            case 1:
                p.velY = -(2000 + absValue(p.velY));
                break;
            case 2:
                p.velY = 2000 + absValue(p.velY);
                break;
            case 3:
                p.velY = -absValue(p.velY);
                break;
            case 4:
                p.velX = dx;
                p.velY = dy;
                break;
            default:
                break;
            }
            p.originX = originX;
            p.originY = originY;
            p.scale = scale;
            short rnd = pars[base + 15];
            int jitter;
            // The frame starts at pars[base+6] plus a random offset below pars[base+15], or 0..15
            // when that field is not positive.
            if (rnd > 0) {
                jitter = nextRandom() % rnd;
            } else {
                jitter = nextRandom() & 0xf;
            }
            p.frame = pars[base + 6] + jitter;
            p.startTime = gameTime + (acc >> 4);
            p.life = pars[base + 12] - 1;
            particleHead++;
            particleHead %= 500;
            particleCount++;
            count--;
            acc += step;
        }
        // A non-negative pars[base+14] names another type, which is emitted at the same origin
        // with the same scale and start offset, so records can chain.
        short tail = pars[base + 14];
        if (tail >= 0) {
            spawnParticles(originX, originY, tail, scale, startOffset);
        }
    }

    /**
     * One pooled particle slot; emitParticles overwrites every field, and type -1 marks the slot
     * as free.
     */
    static final class Particle {
        public int type;
        public int x;
        public int y;
        public int velX;
        public int velY;
        public int originX;
        public int originY;
        public int sprite;
        public int startTime;
        public int frame;
        public int scale;
        public int life;
    }
}
