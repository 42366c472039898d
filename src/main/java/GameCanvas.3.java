/*
 * Holds the game's shared static state and the drawing and logic helpers that use it on a Nokia
 * FullCanvas with a 128-pixel-square play area. The records flow runs from checkHighscore to
 * showHighscore, then to paintHighscore and handleHighscoreKey. checkHighscore compares a score
 * with the tenth table entry, asks for a name and stores both. showHighscore lays the table out as
 * wrapped pages, and the other two draw those pages and move between them through selected. The
 * play area keeps a pool of 120 Actor objects linked into lists by index: moveAlongPath and
 * moveTowards step them along the x,y pairs in pathPoints, and byte ranges in levelData mark path
 * segments as hidden, blocked or marked. initActors must run before any method that indexes
 * actors, and updateActorDrawOrder projects positions to screen and sorts drawOrder by y.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

// Game
public final class GameCanvas extends FullCanvas implements Runnable {

    // Strings
    private static final byte S_NAME_NUMBER = 22;
    /**
     * Passed as the soft-key argument of enterName in checkHighscore.
     */
    private static final byte S_NAME_SOFT_KEY = 47;

    // Colors
    private static final int COLOR_BLACK = 0x000000;
    private static final int COLOR_WHITE = 0xFFFFFF;

    public static short[][] shortTables;
    public static short[][] imageInfo = new short[142][];
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Set to 0 by the shown code before each text drawing call.
     */
    public static int textShadowColor;
    public static int pendingState = -1;
    /**
     * The shown drawing code uses the literal 128 and the centre x 64 rather than reading this
     * field.
     */
    public static int screenSize = 128;
    public static int canvasTime;
    public static boolean keyRepeat;
    public static boolean needsRepaint;
    public static int offsetX;
    public static int offsetY;
    public static int limitX;
    public static int limitY;
    public static int[] keyCodes = new int[4];
    public static byte[] saveData;
    public static short[] dataTable;
    public static int[] intData;
    public static boolean pauseRequested;
    public static boolean exitRequested;
    public static boolean firstRun = true;
    public static long startTime = 0L;
    public static String[] stringTable = new String[121];
    public static int[] queuedKeys = new int[20];
    public static boolean[] keyHeld = new boolean[80];
    public static boolean[] queuedPresses = new boolean[20];
    public static boolean paintLock;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOutput;
    public static DataOutputStream dataOutput;
    public static ByteArrayInputStream byteInput;
    public static DataInputStream dataInput;
    public static MainMidlet midlet;
    public static GameCanvas instance;
    /**
     * menuStack[menuDepth] is the current menu id read by drawScreenBackground and drawRankRow;
     * five slots bound menuDepth to 0..4.
     */
    public static int[] menuStack = new int[5];
    public static int[] menuCursors = new int[5];
    public static int[] menuEntries = new int[30];
    public static int menuDepth;
    public static int cursor;
    public static int titleIndex;
    /**
     * Slots 0 to 9 hold scores and checkHighscore treats slot 9 as the score to beat; a 0 in a
     * score slot marks it empty.
     */
    public static int[] scoreTable;
    /**
     * Names paired with scoreTable slots 0 to 9.
     */
    public static String[] highScoreNames;
    public static short[] textOffsets = new short[140];
    public static int pageCount;
    public static int stateTimer;
    public static int menuTop;
    public static int menuBottom;
    public static int lineSpacing;
    public static int scrollY;
    public static int scrollMax;
    public static int pageY;
    public static int pageHeight;
    public static String inputText;
    public static int inputSoftKey;
    public static int lastKeyTime;
    public static int frameCount;
    public static byte[] recordBuffer;
    public static int selected;
    public static boolean started;
    public static boolean classicVersion;
    /**
     * 0 means not yet measured; drawNameEntry fills it once and reuses it.
     */
    public static int nameFrameWidth;
    public static String hsLast;
    /**
     * Set by checkHighscore; picks which soft keys the records page shows.
     */
    public static boolean newRecordEntered;
    public static Random random;
    /**
     * Fixed pool created by initActors; lists link actors through their next index rather than by
     * reference.
     */
    public static Actor[] actors;
    public static int[] listHeads;
    public static int currentActor;
    public static int targetActor;
    public static int[] laneCounts;
    public static int[] laneTimers;
    public static int[] distanceTable;
    public static int[] rangeTable;
    /**
     * Permutation of actor indices 0..119, which fit in a byte, re-sorted by y on every
     * updateActorDrawOrder call.
     */
    public static byte[] drawOrder;
    public static int currentTick;
    /**
     * Each count and offset pair describes a run of ranges in levelData, two unsigned bytes per
     * range: start, then exclusive end.
     */
    public static int requiredCount;
    public static int markedRangeCount;
    public static int markedRangeOffset;
    public static int hiddenRangeCount;
    public static int hiddenRangeOffset;
    public static int blockedRangeCount;
    public static int blockedRangeOffset;
    public static int score;
    public static int gameMode;
    public static int passedCount;
    public static int lastReward;
    /**
     * Interleaved x,y pairs: point i is at [2i] and [2i + 1].
     */
    public static int[] pathPoints;
    /**
     * canAdvance and isSegmentBlocked accept only segments below pathLength - 2.
     */
    public static int pathLength;
    public static byte[] levelData;
    public static boolean bonusView;
    public static int[] levelNotes;

    /**
     * An object moving along the level path
     */
    static final class Actor {
        public int type;
        /**
         * Reset to -1 by resetActors.
         */
        public int targetIndex;
        /**
         * State 6 marks a finished actor that removeFinishedActors recycles; actors in state 6 or
         * 11 are not drawn.
         */
        public int state;
        /**
         * Index of the last path point passed, kept by moveAlongPath and tested against the level
         * ranges.
         */
        public int segment;
        /**
         * Path coordinates; updateActorDrawOrder maps them to screen pixels with a factor of
         * 17/65536.
         */
        public int x;
        public int y;
        public int screenX;
        public int screenY;
        /**
         * Index of the next actor in the same list, -1 at the end.
         */
        public int next;
        public int reward;
        public int speed;
        public int startTick;
        public int animFrame;
        public boolean active;
        /**
         * In findListEntry a grouped actor with a successor makes that successor the new group
         * head.
         */
        public boolean grouped;
        /**
         * Written by updateActorDrawOrder.
         */
        public boolean visible;
    }

    /**
     * Draw a centered title line
     * @param text title text
     * @param y y coordinate
     */
    private static void drawTitle(String text, int y) {
        // Null or empty text draws nothing; otherwise the text is drawn at x 64, the middle of the
        // 128-pixel area, with anchor 17, using font 513 and its own colour in the classic version
        // and font 0 in white otherwise.
        if (text != null && text.length() != 0) {
            textShadowColor = 0;
            graphics.setColor(classicVersion ? 16703560 : COLOR_WHITE);
            drawText(classicVersion ? 513 : 0, text, 64, y, 17);
            return;
        }
    }

    /**
     * Fill the screen with the background color
     * @param light use the light color
     */
    private static void drawBackground(boolean light) {
        // Both branches fill the whole 128 by 128 area; only the colour differs.
        if (light) {
            graphics.setColor(14143663);
            graphics.fillRect(0, 0, 128, 128);
            return;
        }
        graphics.setColor(5592405);
        graphics.fillRect(0, 0, 128, 128);
    }

    /**
     * Clear the screen and draw the title for the current mode
     */
    private static void drawScreenBackground() {
        int menuId = menuStack[menuDepth];
        // Non-classic screens are cleared to black, classic ones to the dark drawBackground
        // colour.
        if (!classicVersion) {
            graphics.setColor(COLOR_BLACK);
            graphics.fillRect(0, 0, 128, 128);
        } else {
            drawBackground(false);
        }
        // Only the classic version draws a title, and menu ids 0, 5 and 3 get none.
        if (classicVersion && menuId != 0 && menuId != 5 && menuId != 3) {
            drawTitle(stringTable[titleIndex], 8);
        }
    }

    /**
     * Paint the records page
     * @param state current state
     */
    private static void paintHighscore(int state) {
        // Only state 5 paints; it draws page selected of the text wrapped by showHighscore,
        // starting below a band 16 plus one font-0 line high.
        if (state == 5) {
            graphics.setColor(16777164);
            drawWrappedPage(512, 2, 16 + fontHeight(0), selected);
            // Arrows appear only toward existing pages: up when selected is above 0, down when it
            // is below pageCount - 1.
            boolean canScrollUp = false;
            if (selected > 0) {
                canScrollUp = true;
            }
            boolean canScrollDown = false;
            if (selected < pageCount - 1) {
                canScrollDown = true;
            }
            drawScrollArrows(canScrollUp, canScrollDown);
            // newRecordEntered, set by checkHighscore, picks which soft-key pair drawSoftKeys
            // receives.
            if (newRecordEntered) {
                drawSoftKeys(50, -1);
            } else {
                drawSoftKeys(-1, 6);
            }
            fontHeight(0);
            fontHeight(0);
            textShadowColor = 0;
            graphics.setColor(classicVersion ? 16703560 : COLOR_WHITE);
        }
    }

    /**
     * Handle a key on the records page
     * @param key key code
     * @param state current state
     */
    private static void handleHighscoreKey(int key, int state) {
        // Only state 5 reacts: key 262162 or 13 leaves for state 12, 131088 moves one page forward
        // and 131086 one page back, both clamped to 0..pageCount - 1.
        if (state == 5) {
            if (isKey(key, 262162) || isKey(key, 13)) {
                changeState(12, 1);
                return;
            }
            if (isKey(key, 131088)) {
                if (++selected >= pageCount) {
                    selected = pageCount - 1;
                }
                return;
            }
            if (isKey(key, 131086) && --selected < 0) {
                selected = 0;
            }
        }
    }

    private static void resetState(int state) {
        // Key input is cleared for any state; started flips to true the first time state 0 is
        // entered and then stays set.
        clearKeys();
        if (state == 0 && !started) {
            started = true;
        }
    }

    /**
     * Show records
     * @param state current state
     */
    private static void showHighscore(int state) {
        if (state == 5) {
            loadScoreTable(0);
            // Starts on the first page and wraps the text 124 pixels wide into the height between
            // the 16 + font-0 header band and a bottom strip of fontHeight(512).
            selected = 0;
            // Format the text
            wrapText(0, 512, buildHighscoreText(), 124, 127 - fontHeight(512) - (16 + fontHeight(0)), true, false);
        }
    }

    /**
     * Get the name for the record item
     * @param i item index
     * @return name
     */
    private static String getLabel(int i) {
        // Get the name
        return stringTable[S_NAME_NUMBER + i];
    }

    /**
     * Get the standard value for records
     * @return standard value
     */
    private static int getBaseScore() {
        return 0;
    }

    /**
     * Get the value for the score
     * @param i score index
     * @return value
     */
    private static int getScoreForRank(int i) {
        // Default scores fall by 100000 per rank: rank 0 gives 1600000 and rank 9 gives 700000.
        return 1600000 - i * 100000;
    }

    /**
     * Generate the records text to display
     * @return formatted text
     */
    private static String buildHighscoreText() {
        // Builds ten lines, one per rank and each ending in a newline; the control characters and
        // the "2:" and ":" sequences go into the text unchanged.
        StringBuffer highscoreStr = new StringBuffer();
        for (int i = 0; i < 10; i++) {
            // Add a record to the table
            highscoreStr.append('\u0014');
            highscoreStr.append('\u001b');
            highscoreStr.append("2:");
            // Slots 10 to 19 of scoreTable hold the displayed rank numbers.
            highscoreStr.append(scoreTable[i + 10]);
            highscoreStr.append(". ");
            highscoreStr.append('\u001b');
            highscoreStr.append(":");
            // Add point name
            if (scoreTable[i] != 0) {
                // A slot with score 0 counts as empty and shows getLabel(i), which is
                // stringTable[22 + i], instead of a stored name.
                highscoreStr.append(highScoreNames[i]);
            } else {
                highscoreStr.append(getLabel(i));
            }
            // Add point value
            highscoreStr.append('\u0015');
            highscoreStr.append('\u001b');
            highscoreStr.append("2:");
            if (scoreTable[i] != 0) {
                highscoreStr.append(scoreTable[i]);
            } else {
                // An empty slot also shows the default from getScoreForRank, so an empty rank 3
                // shows 1300000.
                highscoreStr.append(getScoreForRank(i));
            }
            // Go to next line
            highscoreStr.append('\n');
        }
        return highscoreStr.toString();
    }

    /**
     * Read the last entered user name
     * @return user name, empty if none is stored
     */
    private static String readUserName() {
        // Returns "" when no "hsname" record exists or reading fails, since every exception is
        // swallowed; the record holds one writeUTF string written by saveUserName.
        String name = "";
        byte[] data;
        if ((data = readRecord("hsname")) != null) {
            try {
                byteInput = new ByteArrayInputStream(data);
                dataInput = new DataInputStream(byteInput);
                name = dataInput.readUTF();
                byteInput = null;
                dataInput = null;
            } catch (Exception e) {}
        }
        return name;
    }

    /**
     * Store the entered user name
     * @param name user name
     */
    private static void saveUserName(String name) {
        // Encodes the name with writeUTF, the format readUserName reads back, and stores it under
        // "hsname"; any exception skips the write silently.
        try {
            byteOutput = new ByteArrayOutputStream();
            dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeUTF(name);
            byte[] data = byteOutput.toByteArray();
            byteOutput = null;
            dataOutput = null;
            writeRecord("hsname", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Show record input field
     * @param newScore score reached
     */
    private static void checkHighscore(int newScore) {
        // Table 0 is reloaded before the comparison; the score must beat slot 9 strictly, so a tie
        // with the tenth entry is not entered.
        loadScoreTable(0);
        if (newScore > scoreTable[9]) {
            // Retrieve the user name
            hsLast = readUserName();
            // The last stored name is offered as the starting text, with the same 8-character
            // limit that drawNameEntry shows with its cursor.
            hsLast = enterName(hsLast, S_NAME_SOFT_KEY, 8);
            // Place the record in the table
            insertHighScore(0, hsLast, newScore, 0, 0, null);
            // The name is kept for the next record, and action 5, the state that paintHighscore
            // and handleHighscoreKey treat as the records page, is queued before saveScores writes
            // the table.
            saveUserName(hsLast);
            newRecordEntered = true;
            setPendingAction(5);
            saveScores();
        }
    }

    /**
     * Draw input field for players name
     */
    private static void drawNameEntry() {
        // The widest of eight upper-case or eight lower-case W in font 0 sets the frame width
        // once, capped at 126.
        if (nameFrameWidth == 0) {
            StringBuffer sbBuffer = new StringBuffer();
            for (int i = 0; i < 8; i++) {
                sbBuffer.append('W');
            }
            String bigString = sbBuffer.toString();
            int w1 = textWidth(0, bigString);
            int w2 = textWidth(0, bigString.toLowerCase());
            nameFrameWidth = w1 > w2 ? w1 : w2;
            if (nameFrameWidth > 126) {
                nameFrameWidth = 126;
            }
        }
        int frameWidth = nameFrameWidth;
        // The text starts half the measured width left of x 64, and the frame adds 8 pixels, 4 per
        // side: width 80 puts the text at x 24 and an 88-wide frame at x 20.
        int nameTextX = 64 - (frameWidth >> 1);
        frameWidth += 8;
        // If the padding pushes the frame past 126, it is clamped to start at x 1 and the text
        // moves to x 3.
        if (frameWidth > 126) {
            frameWidth = 126;
            nameTextX = 3;
        }
        int lineHeight = fontHeight(0);
        int frameX = 64 - (frameWidth >> 1);
        // promptY stays 8 when the title and score are skipped for lack of height.
        int promptY = 8;
        String nameText = inputText;
        String scoreText = new StringBuffer().append(score).toString();
        // Draw background
        drawBackground(false);
        // Draw the score only if it fits on the screen
        if (8 + 2 * fontHeight(classicVersion ? 513 : 0) + 2 * lineHeight + (lineHeight >> 1) + (fontHeight(0) * 3 >> 1) <= 127 - fontHeight(512)) {
            // Draw title
            graphics.setColor(classicVersion ? 16703560 : COLOR_WHITE);
            textShadowColor = 0;
            drawText(classicVersion ? 513 : 0, stringTable[45], 64, 8, 17);
            // Draw points
            int scoreY = 8 + (fontHeight(classicVersion ? 513 : 0) + (lineHeight >> 1));
            // scoreY is one title line plus half a font-0 line below the title, and the prompt
            // goes one title line plus a full font-0 line below the score.
            drawText(classicVersion ? 513 : 0, scoreText, 64, scoreY, 17);
            // Calculate new vertical offset
            promptY = scoreY + (fontHeight(classicVersion ? 513 : 0) + lineHeight);
        }

        // Draw the input prompt
        graphics.setColor(16703560);
        drawText(0, stringTable[41], 64, promptY, 17);
        // Calculate position
        int frameY;
        // The frame is 1.5 font-0 lines high and sits under the prompt plus an eighth of a line,
        // but never above the position that centres it on y 64.
        if ((frameY = promptY + lineHeight + (lineHeight >> 3)) < 64 - (fontHeight(0) * 3 >> 1 >> 1)) {
            frameY = 64 - (fontHeight(0) * 3 >> 1 >> 1);
        }
        // textY centres one font-0 line in the frame: the frame top plus half the frame height,
        // minus half a line.
        int textY = frameY + (fontHeight(0) * 3 >> 1 >> 1) - (lineHeight >> 1);
        // Draw the name back frame
        graphics.setColor(16777164);
        graphics.fillRect(frameX, frameY, frameWidth - 1, fontHeight(0) * 3 >> 1);
        // Draw frame border
        graphics.setColor(4210752);
        graphics.drawRect(frameX, frameY, frameWidth - 1, fontHeight(0) * 3 >> 1);
        // Draw name
        graphics.setColor(16703560);
        drawText(0, nameText, nameTextX, textY, 20);
        // Underline either the next free position or the last character
        String shownName;
        int nameLen;
        int charWidth;
        // The underline marks the next free slot, one "_" wide, when fewer than 8 characters are
        // typed and either none are typed or canvasTime is more than 1000 past lastKeyTime;
        // otherwise it underlines the last character.
        if ((nameLen = (shownName = inputText).length()) < 8 && (nameLen <= 0 || canvasTime - lastKeyTime > 1000)) {
            charWidth = textWidth(0, "_");
        } else {
            charWidth = textWidth(0, shownName.substring(nameLen - 1, nameLen));
            shownName = shownName.substring(0, nameLen - 1);
        }
        // Draw cursor
        int textX = nameTextX + textWidth(0, shownName);
        int cursorY = textY + lineHeight;
        graphics.drawLine(textX, cursorY, textX + charWidth, cursorY);
        // Draw soft buttons
        drawSoftKeys(inputSoftKey, 46);
    }

    /**
     * Draw a level entry of the list
     * @param y y coordinate for drawing
     * @param idx entry index
     */
    private static void drawRankRow(int y, int idx) {
        int rank;
        // row is the list position. In bonusView mode every fifth level is skipped, so one
        // slot is subtracted per full group of five, with rank 29 added back.
        int row = rank = findEntryIndex(menuStack[menuDepth], idx);
        if (bonusView) {
            // For example, rank 9 gives row 9 - 2 = 7, and rank 29 gives 29 - 6 + 1 = 24.
            row -= (rank + 1) / 5;
            if (rank == 29) {
                row++;
            }
        }
        // Set text color
        if (cursor == row) {
            // Flag 1 at dataTable[292 + idx*4 + 2] selects the alternate color for both the
            // highlighted and the normal rows.
            if (dataTable[292 + (idx * 4 + 2)] == 1) {
                graphics.setColor(15073280);
            } else {
                graphics.setColor(COLOR_WHITE);
            }
        } else if (dataTable[292 + (idx * 4 + 2)] == 1) {
            graphics.setColor(12808746);
        } else {
            graphics.setColor(16703560);
        }
        textShadowColor = 0;
        // Level group and number
        String levelLabel = new StringBuffer().append(rank / 5 + 1).append('-').append(rank % 5 + 1).toString();
        // In bonusView the name shares the first line with the label, and the second line shows
        // levelNotes[rank], or stringTable[99] when that is 0 or less; otherwise the label and the
        // name take one line each.
        if (bonusView) {
            drawText(512, new StringBuffer().append(levelLabel).append(' ').append(stringTable[56 + rank]).toString(), 64, y, 17);
            int difficulty = levelNotes[rank];
            drawText(512, difficulty > 0 ? new StringBuffer().append(difficulty).toString() : stringTable[99], 64, y + (fontHeight(512) + 2), 17);
            return;
        }
        drawText(512, levelLabel, 64, y, 17);
        drawText(512, stringTable[56 + rank], 64, y + (fontHeight(512) + 2), 17);
    }

    /**
     * Get the row height
     * @return row height
     */
    private static int getRowHeight() {
        // Both branches give two font-512 lines with 2 pixels of spacing each, the same two lines
        // drawRankRow draws per entry.
        if (bonusView) {
            return 2 * (fontHeight(512) + 2);
        }
        return 2 * (fontHeight(512) + 2);
    }

    private static void close() {
        // Sets classic mode, then passes a key code of dataTable[18] minus 20 through the
        // keyPressed of instance, which must already exist.
        classicVersion = true;
        instance.keyPressed(dataTable[18] - 20);
    }

    private static int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Creates the shared Random on first use and returns the absolute value of its next int.
     */
    private static int randomPositive() {
        if (random == null) {
            random = new Random();
        }
        return abs(random.nextInt());
    }

    // Fixed-point square root by Newton iteration
    private static int fixedSqrt(int value) {
        // Iterates guess = (guess + (value << 8) / guess) >> 1, which converges on the root of
        // value * 256, so a value with 8 fraction bits returns a root with 8 fraction bits; value
        // must stay below 2^23 for the shift to fit in an int.
        int guess = value;
        while (true) {
            // A zero guess becomes 1 so the division never divides by zero; for value 0 the next
            // guess is 0, and 0 is returned.
            if (guess == 0) {
                guess = 1;
            }
            int nextGuess = guess + (value << 8) / guess >> 1;
            // Stops once two guesses differ by less than 256, one whole unit, so the result can
            // run high: value 1024 goes 1024, 640, 524 and returns 524, where the exact root is
            // 512.
            if (guess - nextGuess < 256 && nextGuess - guess < 256) {
                return nextGuess;
            }
            guess = nextGuess;
        }
    }

    /**
     * Draw a number using digit images, right to left
     * @param value number to draw
     * @param x x coordinate
     * @param y y coordinate
     * @param anchor anchor
     * @param firstImage image of the digit 0
     * @param spacing space between digits
     */
    private static void drawNumber(int value, int x, int y, int anchor, int firstImage, int spacing) {
        // Digits are drawn from the last one leftwards, so x first moves to the right edge:
        // anchors 1, 3, 17 and 33 add half the width, anchors 4, 6, 20 and 36 add the whole width,
        // and other anchors use x as the right edge already.
        int width = numberWidth(value, firstImage, spacing);
        switch (anchor) {
            case 1:
            case 3:
            case 17:
            case 33:
                x += width >> 1;
                break;
            case 4:
            case 6:
            case 20:
            case 36:
                x += width;
                break;
            default:
                break;
        }
        int digitAnchor;
        // The per-digit anchor follows the vertical part of the requested one: anchors 2, 3, 6 and
        // 10 map to 10, anchors 16, 17, 20 and 24 map to 24, and the rest map to 40.
        switch (anchor) {
            case 2:
            case 3:
            case 6:
            case 10:
                digitAnchor = 10;
                break;
            case 16:
            case 17:
            case 20:
            case 24:
                digitAnchor = 24;
                break;
            default:
                digitAnchor = 40;
                break;
        }
        // Images firstImage to firstImage + 9 are taken as digits 0 to 9; the do-while draws at
        // least one digit, and 305 draws 5, then 0, then 3, stepping left by each image width plus
        // spacing.
        do {
            int digit = value % 10;
            value /= 10;
            drawImage(firstImage + digit, x, y, digitAnchor, 0);
            x -= imageWidth(firstImage + digit) + spacing;
        } while (value > 0);
    }

    private static int numberWidth(int value, int firstImage, int spacing) {
        // Adds each digit image width plus spacing, so the total includes one trailing spacing; 0
        // counts as one digit.
        int width = 0;
        do {
            width += imageWidth(firstImage + value % 10) + spacing;
        } while ((value /= 10) > 0);
        return width;
    }

    private static void initActors() {
        // Allocates the pool and tables that the other actor methods index, so it must run first;
        // every actor starts inactive.
        actors = new Actor[120];
        for (int i = 0; i < 120; i++) {
            actors[i] = new Actor();
            actors[i].active = false;
        }
        laneCounts = new int[20];
        laneTimers = new int[20];
        for (int i = 0; i < 20; i++) {
            laneCounts[i] = 0;
            laneTimers[i] = 0;
        }
        // Three list heads, each -1 for an empty list.
        listHeads = new int[3];
        for (int i = 0; i < 3; i++) {
            listHeads[i] = -1;
        }
        // Starts as the order 0..119, which updateActorDrawOrder then re-sorts in place.
        drawOrder = new byte[120];
        for (int i = 0; i < 120; i++) {
            drawOrder[i] = (byte) i;
        }
        targetActor = -1;
        currentActor = -1;
        distanceTable = new int[8];
        distanceTable[0] = 15420;
        distanceTable[1] = 21202;
        distanceTable[2] = 23130;
        distanceTable[3] = 26021;
        distanceTable[4] = 27707;
        distanceTable[5] = 28912;
        distanceTable[6] = 29635;
        distanceTable[7] = 30358;
        rangeTable = new int[7];
        // rangeTable falls from its first entry down to 0 in its last.
        rangeTable[0] = 374539;
        rangeTable[1] = 90029;
        rangeTable[2] = 46796;
        rangeTable[3] = 27495;
        rangeTable[4] = 15279;
        rangeTable[5] = 5777;
        rangeTable[6] = 0;
    }

    private static void resetActors() {
        // Empties all lists and clears the position, progress and link fields of each actor
        // without reallocating; type, speed, grouped, visible and the screen fields keep their
        // values.
        for (int i = 0; i < 3; i++) {
            listHeads[i] = -1;
        }
        for (int i = 0; i < 120; i++) {
            actors[i].x = 0;
            actors[i].y = 0;
            actors[i].startTick = 0;
            actors[i].active = false;
            actors[i].next = -1;
            actors[i].state = 0;
            actors[i].reward = 0;
            actors[i].segment = 0;
            actors[i].targetIndex = -1;
            actors[i].animFrame = 0;
        }
        // targetActor is left unchanged.
        currentActor = -1;
    }

    private static void removeFinishedActors() {
        // Returns every actor in state 6 to the inactive state; reward is not cleared here, and
        // the level-complete branch reads it after stopLevel.
        Actor[] list = actors;
        for (int i = 0; i < 120; i++) {
            if (list[i].state == 6) {
                list[i].active = false;
                list[i].next = -1;
                list[i].state = 0;
                list[i].grouped = false;
                list[i].segment = 0;
                // In mode 4 a finished type-7 actor resets the whole pool, which also clears any
                // actor this loop would have reached later.
                if (gameMode == 4) {
                    if (list[i].type == 7) {
                        resetActors();
                    }
                } else if (gameMode == 2 && passedCount >= requiredCount && isLevelComplete()) {
                    stopLevel();
                    lastReward = actors[i].reward;
                    scheduleState(4, 2000);
                }
            }
        }
    }

    /**
     * Walk the linked list of a lane looking for an actor
     * @param list lane index
     * @param actor actor index, or -1 for the end of the list
     * @return last group head before the actor, or -1 if not found
     */
    private static int findListEntry(int list, int actor) {
        int head;
        // head starts at the list head and moves to the successor of each grouped actor that has
        // one. For the list 4 -> 7 -> 2 with 7 grouped, searching 7 returns 4, searching 2 returns
        // 2, and searching -1 walks to the end and returns 2.
        for (int index = head = listHeads[list]; index >= 0; index = actors[index].next) {
            if (index == actor) {
                return head;
            }
            if (actors[index].grouped && actors[index].next >= 0) {
                head = actors[index].next;
            }
        }
        if (actor == -1) {
            return head;
        }
        // An actor not in the list gives -1, and so does any search of an empty list.
        return -1;
    }

    /**
     * Move an actor along the path points
     * @param actor actor index
     * @param point index of the next path point
     * @param fromX current x
     * @param fromY current y
     * @param step distance to move, negative to move backwards
     * @return new path point index, or -1 when past the end
     */
    private static int moveAlongPath(int actor, int point, int fromX, int fromY, int step) {
        // A zero step or a negative point leaves the actor in place and returns point unchanged.
        if (step != 0 && point >= 0) {
            Actor[] list = actors;
            // The loop uses the size of the step; its sign only decides whether point moves up or
            // down the path.
            int remaining = step >= 0 ? step : -step;
            int toX = pathPoints[point << 1];
            int toY = pathPoints[(point << 1) + 1];
            int pointCount = pathPoints.length >> 1;
            // Each pass moves toward the current target point, and moveTowards returns the
            // distance left over, which carries into the next pass.
            while (remaining != 0) {
                remaining = moveTowards(actor, fromX, fromY, toX, toY, remaining);
                // Not yet on the point, so the next pass starts from the new position.
                if (list[actor].x != toX || list[actor].y != toY) {
                    fromX = list[actor].x;
                    fromY = list[actor].y;
                    continue;
                }
                // On the point, advance one point in the travel direction: going below the first
                // point ends the loop, and going past the last returns -1 as the end of the path.
                if ((point += step > 0 ? 1 : -1) < 0) {
                    break;
                }
                if (point >= pointCount) {
                    return -1;
                }
                toX = pathPoints[point << 1];
                toY = pathPoints[(point << 1) + 1];
                fromX = list[actor].x;
                fromY = list[actor].y;
            }
            // segment is the last point passed: point - 1 moving forward, point moving back.
            // Moving forward onto point 3 with distance to spare sets point 4 and segment 3.
            list[actor].segment = step > 0 ? point - 1 : point;
            // A negative segment puts the actor on the first path point and restarts its startTick
            // at currentTick.
            if (list[actor].segment < 0) {
                list[actor].segment = 0;
                list[actor].x = pathPoints[0];
                list[actor].y = pathPoints[1];
                list[actor].startTick = currentTick;
            }
            return point;
        }
        return point;
    }

    /**
     * Move an actor towards a point
     * @return distance left over after reaching the point
     */
    private static int moveTowards(int actor, int fromX, int fromY, int toX, int toY, int step) {
        int rest = 0;
        // Axis-aligned moves use the signed difference as the distance and skip the distance call;
        // the sign is removed below.
        int dy = toY - fromY;
        int dx;
        int dist;
        if ((dx = toX - fromX) == 0) {
            dist = dy;
        } else if (dy == 0) {
            dist = dx;
        } else {
            dist = distance(fromX, fromY, toX, toY);
        }
        if (dist < 0) {
            dist = -dist;
        }
        int newX;
        int newY;
        // A step no longer than the distance moves part way and leaves nothing over: from (0,0)
        // toward (100,0), step 30 ends at (30,0) and returns 0.
        if (dist != 0 && step <= dist) {
            if (dx == 0) {
                newX = toX;
                newY = fromY + (dy > 0 ? step : -step);
            } else if (dy == 0) {
                newX = fromX + (dx > 0 ? step : -step);
                newY = toY;
            } else {
                int stepX;
                int stepY;
                // Scale down to avoid overflow on long steps
                if (step > 32768) {
                    // Here step <= dist, so dist exceeds 32768 and scaledDist is at least 32,
                    // never zero.
                    int scaledDist = dist >> 10;
                    stepX = (step >> 10) * dx / scaledDist;
                    stepY = (step >> 10) * dy / scaledDist;
                } else {
                    stepX = step * dx / dist;
                    stepY = step * dy / dist;
                }
                newX = fromX + stepX;
                newY = fromY + stepY;
                // Rounding can overshoot, so each coordinate is clamped to the target on the side
                // it approaches from.
                if (toX > fromX && newX > toX) {
                    newX = toX;
                }
                if (toX < fromX && newX < toX) {
                    newX = toX;
                }
                if (toY > fromY && newY > toY) {
                    newY = toY;
                }
                if (toY < fromY && newY < toY) {
                    newY = toY;
                }
                // If clamping moved the position, the distance actually covered is taken from step
                // as leftover, never below 0.
                if ((newY != fromY + stepY || newX != fromX + stepX) && (rest = step - distance(fromX, fromY, newX, newY)) < 0) {
                    rest = 0;
                }
            }
        } else {
            // A zero distance, or a step longer than it, lands on the target and returns the
            // excess: step 130 toward a point 100 away returns 30.
            newX = toX;
            newY = toY;
            rest = step - dist;
        }
        actors[actor].x = newX;
        actors[actor].y = newY;
        return rest;
    }

    private static boolean canAdvance(int actor, int targetX) {
        int offset = blockedRangeOffset;
        int segment;
        // The actor may move only when its segment lies in 0..pathLength - 3, is not hidden and is
        // inside no blocked range.
        if ((segment = actors[actor].segment) >= 0 && segment < pathLength - 2) {
            if (isHiddenSegment(segment)) {
                return false;
            }
            for (int i = 0; i < blockedRangeCount; i++) {
                // Each range is two unsigned bytes, start then exclusive end, read in order from
                // blockedRangeOffset.
                int start = levelData[offset++] & 0xff;
                int end = levelData[offset++] & 0xff;
                if (segment >= start && segment < end) {
                    return false;
                }
                // On the segment just before a blocked range, the x of the range's first and last
                // points gives its direction. If the end lies left of the start, the actor is held
                // when targetX <= startX. It is also held when it is at most 15420 right of startX
                // and either targetX <= its x or its type is 7. The mirrored test applies when the
                // end lies right of the start.
                if (segment == start - 1) {
                    int startX = pathPoints[start << 1];
                    int endX = pathPoints[end << 1];
                    if (startX > endX && (targetX <= startX || actors[actor].x <= startX + 15420 && (targetX <= actors[actor].x || actors[actor].type == 7))) {
                        return false;
                    }
                    if (startX < endX && (targetX >= startX || actors[actor].x >= startX - 15420 && (targetX >= actors[actor].x || actors[actor].type == 7))) {
                        return false;
                    }
                }
            }
            return true;
        }
        return false;
    }

    private static boolean isSegmentBlocked(int segment) {
        int offset = blockedRangeOffset;
        // Unlike canAdvance, this tests only the segment itself; out-of-range and hidden segments
        // both count as blocked.
        if (segment >= 0 && segment < pathLength - 2) {
            if (isHiddenSegment(segment)) {
                return true;
            }
            for (int i = 0; i < blockedRangeCount; i++) {
                int start = levelData[offset++] & 0xff;
                int end = levelData[offset++] & 0xff;
                if (segment >= start && segment < end) {
                    return true;
                }
            }
            return false;
        }
        return true;
    }

    private static boolean isHiddenSegment(int segment) {
        // Scans hiddenRangeCount pairs from hiddenRangeOffset; with a count of 0 no segment is
        // hidden.
        int offset = hiddenRangeOffset;
        for (int i = 0; i < hiddenRangeCount; i++) {
            int start = levelData[offset++] & 0xff;
            int end = levelData[offset++] & 0xff;
            if (segment >= start && segment < end) {
                return true;
            }
        }
        return false;
    }

    private static boolean isActorHidden(int actor) {
        return isHiddenSegment(actors[actor].segment);
    }

    private static boolean isInMarkedSegment(int actor) {
        // Same range scan as isHiddenSegment, but over the marked ranges and for the actor's
        // segment.
        int offset = markedRangeOffset;
        for (int i = 0; i < markedRangeCount; i++) {
            int start = levelData[offset++] & 0xff;
            int end = levelData[offset++] & 0xff;
            if (actors[actor].segment >= start && actors[actor].segment < end) {
                return true;
            }
        }
        return false;
    }

    /**
     * Update the screen positions of the actors and sort them by y for drawing
     */
    private static void updateActorDrawOrder() {
        // The first pass marks as visible only active actors whose state is neither 6 nor 11 and
        // whose segment is not hidden, and projects them to screen space; the others keep their
        // old screen fields.
        Actor[] list = actors;
        int i = 120;
        while (--i >= 0) {
            Actor actor;
            if ((actor = list[i]).active && actor.state != 6 && actor.state != 11 && !isHiddenSegment(actor.segment)) {
                actor.visible = true;
                // The factor 17/65536 plus an offset: x = 655360 gives 170 - 4 = 166, and y =
                // 655360 gives 170 - 80 = 90.
                actor.screenX = (actor.x * 17 >> 16) - 4;
                actor.screenY = (actor.y * 17 >> 16) - 75 - 5;
                continue;
            }
            actor.visible = false;
        }
        // A gnome sort of all 120 entries, inactive ones included, by ascending y: pos moves right
        // while neighbours are in order and steps back after each swap. Equal y values are never
        // swapped, and an order still sorted from the last call takes a single pass.
        byte[] order = drawOrder;
        int pos = 1;
        while (pos < 120) {
            int prev = pos - 1;
            if (list[order[pos]].y >= list[order[prev]].y) {
                pos++;
                continue;
            }
            byte swap = order[pos];
            order[pos] = order[prev];
            order[prev] = swap;
            if (pos > 1) {
                pos--;
                continue;
            }
            // A swap at pos 1 leaves nothing further left to compare, so the scan moves right
            // again.
            pos++;
        }
    }
}
