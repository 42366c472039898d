/*
 * Holds the game's shared state in static fields and provides several subsystems: saving and
 * formatting a high-score table, laying out rich text into lines and pages, drawing that layout, a
 * multi-tap text entry loop and a loading screen. wrapText fills lineRuns, imageRuns and lineTops
 * along with their counts. paginate reads these to count pages, and drawWrappedText reads them to
 * paint, skipping all drawing until layoutReady is set. The score table lives in highScores and
 * scoreNames: resetScores fills both arrays, saveScores serialises them under a record named from
 * scoreTableId, and buildScoreText turns them into text that uses the layout's alignment codes.
 * promptText owns charTable and charOffsets while it runs, and textInputKeyPressed edits
 * playerName using them.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] intValues;
    public static int mode;
    public static int subMode;
    /**
     * ASCII bytes of the PNG end-chunk type name, built with the platform default encoding.
     */
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static int offsetX;
    public static int offsetY;
    public static int layoutMode;
    public static int tickCount = 0;
    public static boolean[] soundLoaded;
    /**
     * Listener that ignores every player event.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {}
    };
    public static Player player;
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int outlineColor;
    public static int selectedItem = -1;
    public static int scrollOffset = 0;
    public static int scrollTarget = 0;
    public static int screenWidth = 128;
    public static int clock;
    public static boolean cursorBlink;
    public static int delay;
    public static byte[] optionFlags;
    public static byte[] settingsData;
    public static short[] indexShorts;
    public static boolean layoutPending;
    public static int pendingEvent;
    /**
     * Text table; drawLoadingScreen reads entry 19 and the entries from 57 on.
     */
    public static String[] strings = new String[123];
    public static boolean[] keysDown = new boolean[110];
    public static int keyQueueLength = 0;
    public static boolean newKeyEvent;
    public static Graphics paintGraphics;
    public static boolean paintFinished;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static boolean inGame;
    public static boolean gameDisplay;
    public static boolean frozen;
    public static boolean repaintScreen;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int scoreTableId;
    /**
     * Fifty ints in five blocks of ten: [0..9] score values, [10..19] ranks, [20..29] base level,
     * [30..39] timestamps in seconds, [40..49] zero on reset. scoreNames holds the ten entry names
     * in [0..9] and ten strings in [10..19].
     */
    public static int[] highScores;
    public static String[] scoreNames;
    public static String layoutText;
    /**
     * Word runs take six shorts each (text start, length, x, y, width, font height). A control
     * code takes one negative short: -(n+1) is font n and -(n+1+16383) is colour n.
     */
    public static short[] lineRuns = new short[840];
    /**
     * Top y of each laid-out line; entry 0 is always 0 and lineCount entries are used.
     */
    public static short[] lineTops = new short[140];
    /**
     * Four shorts per image: image number, x, y, height.
     */
    public static short[] imageRuns = new short[80];
    /**
     * Number of shorts used in lineRuns; imageRunCount is the same for imageRuns.
     */
    public static int runCount;
    public static int imageRunCount;
    /**
     * Number of valid first-line scroll positions; from line scrollLineCount-1 on, the rest of the
     * text fits in boxHeight.
     */
    public static int scrollLineCount;
    public static int lineCount;
    /**
     * Visible height given to wrapText; drawWrappedText clips rows to it.
     */
    public static int boxHeight;
    public static int textHeight;
    public static int layoutImageSet;
    public static int savedImageSet;
    public static int linesPerPage;
    public static int pageCount;
    public static int lastScrollLine;
    public static int savedFont;
    public static int savedWidth;
    public static int savedHeight;
    public static String savedText;
    public static boolean savedCentered;
    public static int maxLineWidth;
    public static int pageStartLine;
    /**
     * False while wrapText is running, so drawWrappedText never reads a half-built layout.
     */
    public static boolean layoutReady;
    public static String playerName;
    public static int leftSoftKey;
    public static boolean textInputShown;
    public static int maxInputLength;
    public static int lastKeyGroup;
    public static int lastTapTime;
    public static int letterIndex;
    public static byte[] charOffsets;
    public static byte[] charTable;
    public static boolean inputDone;
    public static boolean inputTyped;
    public static int lastLoadingTime;
    public static int loadingSteps;
    public static int dashTimer;
    public static int fadeStep;
    public static boolean highlightOn;
    public static int nameFieldWidth;
    public static boolean newHighScore;
    public static int[] colorBuffer;
    public static int fadeLevel;
    public static int levelNumber;
    public static int screenState;
    public static int countdown;

    /**
     * Serialises the cached table as 50 big-endian ints followed by each name as length-prefixed
     * modified UTF-8. Returns writeRecord's result. Any exception, including a null name rejected
     * by writeUTF, is swallowed, and false is returned.
     */
    private static boolean saveScores() {
        // A negative scoreTableId means no table is loaded, so nothing is written.
        if (scoreTableId < 0) {
            return (false);
        }

        boolean saved = false;

        try {
            byteBuffer = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteBuffer);

            for (int i = 0; i < highScores.length; i++) {
                dataOut.writeInt(highScores[i]);
            }

            for (int i = 0; i < scoreNames.length; i++) {
                dataOut.writeUTF(scoreNames[i]);
            }

            byte[] scoreData = byteBuffer.toByteArray();

            // The static stream fields are cleared once the bytes are taken, so they don't keep
            // the buffer alive.
            byteBuffer = null;
            dataOut = null;

            // The record name is "420" followed by the table id, so table 0 is stored as
            // "4200".
            saved = writeRecord((new StringBuffer(Integer.toString(420))).append(scoreTableId).toString(), scoreData);
        } catch (Exception ex) {
        }

        return (saved);
    }

    // Reset the default score table, keeping the cached table id
    private static void prepareScores() {
        // resetScores overwrites scoreTableId, so it is restored afterwards.
        int savedTableId = scoreTableId;

        // Only table 0 is reset.
        for (int i = 0; i < 1; i++) {
            resetScores(i);
        }

        scoreTableId = savedTableId;
    }

    // Fill a score table with its default entries and store it
    private static void resetScores(int tableId) {
        int i = 0;

        // The arrays are allocated on first use and reused on later resets.
        if (highScores == null) {
            highScores = new int[50];
            scoreNames = new String[20];
        }

        // Must be set before saveScores, which names the record from scoreTableId and refuses
        // negative ids.
        scoreTableId = tableId;

        // Entry i gets rank i+1, so entry 0 is rank 1 with getTimeLimit(0) as its score. Its
        // timestamp is the current time in whole seconds, truncated to int.
        for (i = 0; i < 10; i++) {
            highScores[i + 10] = i + 1;
            highScores[i] = getTimeLimit(i);
            highScores[i + 20] = getBaseLevel();
            scoreNames[i] = getLabel(i);
            highScores[i + 40] = 0;
            highScores[i + 30] = (int) ((System.currentTimeMillis() / 1000L));
            scoreNames[i + 10] = "";
        }

        saveScores();
    }


    /**
     * Loads the requested table only if a different one is cached, so repeated calls reuse
     * highScores.
     */
    private static String buildScoreText(int tableId) {
        if (scoreTableId != tableId) {
            loadScores(tableId);
        }

        StringBuffer text = new StringBuffer();
        int i = 0;

        for (i = 0; i < 10; i++) {
            text.append('\u0014');
            text.append(highScores[i + 10]);
            text.append(' ');
            text.append(scoreNames[i]);
            text.append('\u0015');
            text.append(highScores[i]);
        }

        return (text.toString());
    }

    // lay out text and count the pages it takes
    private static void paginate(int font, String text, int width, int height, boolean save) {
        // Always lays out centred, with no image set, at two pixels narrower than the box. It
        // relies on wrapText resetting pageStartLine to 0.
        wrapText(-1, font, text, width - 2, height, save, true);
        // Example: a height of 100 with a 15-pixel font gives 6 lines per page; a font taller than
        // the box still gives 1.
        linesPerPage = height / getFontHeight(font);

        if (linesPerPage < 1) {
            linesPerPage = 1;
        }

        pageCount = 1;

        // A new page starts at the line before the first one whose top is a full page height
        // (boxHeight) below the current page start in pageStartLine.
        for (int i = 1; i < lineCount; i++) {
            if (lineTops[i] - lineTops[pageStartLine] >= boxHeight) {
                pageStartLine = i - 1;
                pageCount++;
            }
        }

        // lastScrollLine is the last scroll line, one before the first line that shows all the
        // remaining text.
        lastScrollLine = scrollLineCount - 1;
    }

    // Lays the text out into lineRuns (word runs and control codes) and imageRuns,
    // storing the top of every line in lineTops.
    // Control characters: \u0013 font change, \u001b colour change, \u0019 inline image,
    // \u001c image at the start of a line, \u0014..\u0016 alignment.
    private static void wrapText(int imageSet, int font, String text, int width, int height, boolean save, boolean centered) {
        // All layout state is rebuilt from scratch on each call, and the results replace the
        // previous layout.
        pageStartLine = 0;
        lineCount = 0;
        int lastLoadingDraw = (int) System.currentTimeMillis();
        layoutReady = false;
        if (save) {
            savedImageSet = imageSet;
            savedFont = font;
            savedWidth = width;
            savedHeight = height;
            savedText = text;
            savedCentered = centered;
        }
        layoutImageSet = imageSet;
        layoutText = null;
        layoutText = text;
        boxHeight = height;
        runCount = 0;
        scrollLineCount = 0;
        maxLineWidth = 0;
        int runPos = 0;
        int pos = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = getFontHeight(font);
        int spaceWidth = measureText(font, " ");
        int lineHeight = 0;
        // Alignment codes are 0 left, 1 right and 2 centred, as used by the shift step below.
        int align = centered ? 2 : 0;
        lineTops[0] = 0;
        int lineIndex = 1;
        int cursorX = 0;
        // rightEdge limits the current segment. leftMargin and rightMargin bound lines beside a
        // start-of-line image until lineY passes imageBottom, which is -1 when no image intrudes.
        int rightEdge = width;
        int imagePos = 0;
        int leftMargin = 0;
        int rightMargin = rightEdge;
        int imageBottom = -1;
        // The four *AlignRunPos and *AlignImagePos values mark the first run or image not yet
        // shifted vertically or horizontally.
        int vAlignImagePos = 0;
        int hAlignImagePos = 0;
        int wordWidth = 0;
        int vAlignRunPos = 0;
        int alignChanged = 0;
        int hAlignRunPos = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();
        while (pos < length) {
            // Outside the game display the loading box is redrawn at least every 250 ms, so that it
            // keeps moving during a long layout.
            if ((!inGame || !gameDisplay && inGame) && (int) (System.currentTimeMillis() - lastLoadingDraw) > 250) {
                drawLoadingBox();
                lastLoadingDraw = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(pos);
            pos++;
            int breakLine = 0;
            int hardBreak = 0;
            switch (ch) {
                case '\n':
                    // Drops lineY so that the break below lands at imageBottom. Example:
                    // imageBottom 42, lineHeight 15 and lineY 10 give lineY 27, then 42 after the
                    // break, clearing the image.
                    if (lineY < imageBottom - lineHeight) {
                        lineY = imageBottom - lineHeight;
                    }
                    imageBottom = -1;
                    breakLine = 1;
                    hardBreak = 1;
                    break;
                case '\u0013':
                case '\u0019':
                case '\u001b':
                case '\u001c':
                    {
                        int tokenStart = pos - 1;
                        int number = 0;
                        // decimal argument terminated by ':'
                        for (; text.charAt(pos) != ':'; pos++) {
                            number = number * 10 + (text.charAt(pos) - 48);
                        }
                        pos++;
                        if (ch != '\u0019' && ch != '\u001c') {
                            if (ch == '\u001b') {
                                // A colour code is offset by 16383 so drawWrappedText can tell it
                                // from a font code; colour 0 is stored as -16384.
                                lineRuns[runPos++] = (short) -(number + 1 + 16383);
                                break;
                            }
                            // Font 0 is stored as -1, keeping every control short negative and
                            // every run start non-negative.
                            lineRuns[runPos++] = (short) -(number + 1);
                            font = selectedFont();
                            spaceWidth = measureText(font, " ");
                            fontHeight = getFontHeight(font);
                            // The line height follows the new font only while the segment is still
                            // empty.
                            if (cursorX == lineStartX) {
                                lineHeight = fontHeight;
                            }
                            break;
                        }
                        int packedSize = imageSize(imageSet, number);
                        // imageSize packs the width in the high 16 bits and the height in the low
                        // 16.
                        int imageWidth = packedSize >> 16 & 0xFFFF;
                        int imageHeight = packedSize & 0xFFFF;
                        if (ch == '\u0019') {
                            itemX = cursorX;
                            // An inline image that overflows is re-read at the start of the next
                            // line by rewinding pos to its code. One wider than the whole width is
                            // placed anyway, so layout always advances.
                            if ((cursorX += imageWidth) > rightEdge && width >= imageWidth) {
                                pos = tokenStart;
                                breakLine = 1;
                                break;
                            }
                            imageRuns[imagePos++] = (short) number;
                            imageRuns[imagePos++] = (short) itemX;
                            imageRuns[imagePos++] = (short) lineY;
                            imageRuns[imagePos++] = (short) imageHeight;
                            if (lineHeight < imageHeight) {
                                lineHeight = imageHeight;
                            }
                            lineEndX = cursorX;
                            // An image as the last character closes the line.
                            if (pos == length) {
                                breakLine = 1;
                            }
                            break;
                        }
                        if (cursorX == 0) {
                            switch (align) {
                                case 0:
                                    itemX = 0;
                                    leftMargin = imageWidth;
                                    cursorX = imageWidth;
                                    break;
                                case 1:
                                    {
                                        int newEdge = width - imageWidth;
                                        itemX = newEdge;
                                        rightMargin = newEdge;
                                        rightEdge = newEdge;
                                        break;
                                    }
                                case 2:
                                    itemX = (width - imageWidth) / 2;
                                    lineHeight = imageHeight;
                                    breakLine = 1;
                                    hardBreak = 1;
                                    // Example: fontHeight 15 and imageHeight 40 add tops at
                                    // lineY+15 and lineY+30; the break then adds lineY+40.
                                    for (int extra = fontHeight; extra < imageHeight; extra += fontHeight) {
                                        lineTops[lineIndex] = (short) (lineY + extra);
                                        lineIndex++;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            lineStartX = cursorX;
                            // Adds a 2-pixel gap below the image; margins stay narrowed until
                            // lineY passes this.
                            imageBottom = lineY + imageHeight + 2;
                            imageRuns[imagePos++] = (short) number;
                            imageRuns[imagePos++] = (short) itemX;
                            imageRuns[imagePos++] = (short) lineY;
                            imageRuns[imagePos++] = (short) imageHeight;
                            // Moving both markers past the image keeps later alignment passes from
                            // shifting it.
                            vAlignImagePos = imagePos;
                            hAlignImagePos = imagePos;
                            break;
                        }
                        // Not at x 0, so the line ends and the code is re-read. A line inside a
                        // floating image starts at leftMargin, so the code is retried until lineY
                        // passes imageBottom and a line starts at 0.
                        breakLine = 1;
                        hardBreak = 1;
                        pos = tokenStart;
                        break;
                    }
                case '\u0014':
                case '\u0015':
                case '\u0016':
                    alignChanged = 1;
                    nextAlign = ch - 20;
                    // In centred layouts, going from right back to left after some text starts a
                    // new line; this separates the entries built by buildScoreText.
                    if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        breakLine = 1;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        breakLine = 1;
                    }
                    break;
                case ' ':
                    // A run of spaces adds one space width, and none at the start of a segment.
                    if (cursorX > lineStartX) {
                        cursorX += spaceWidth;
                    }
                    for (; pos < length && text.charAt(pos) == ' '; pos++) {}
                    break;
                default:
                    {
                        pos--;
                        int wordStart = pos;
                        int lastBreak = -1;
                        int available = rightEdge - cursorX;
                        int forceBreak = 0;
                        int marginWidth = rightMargin - leftMargin;
                        // The scan keeps going past spaces, so one run can hold several words.
                        // lastBreak and wordWidth remember the longest prefix that fitted, and the
                        // run ends at the first non-space delimiter (newline, tab, codes 19 to 28
                        // or end of text).
                        for (; pos <= length; pos++) {
                            int next = pos == length ? -1 : text.charAt(pos);
                            if (next == 32 || next == 10 || next == 9
                                    || next >= 19 && next <= 28 || next == -1) {
                                int measured = measureText(font, text.substring(wordStart, pos));
                                if (measured > available) {
                                    // Falls back to the last delimiter that fitted. When the
                                    // overflowing part after it would fit a fresh line, forceBreak
                                    // ends the line after this run.
                                    if (lastBreak >= 0) {
                                        pos = lastBreak;
                                        if (next == 32 && measured - wordWidth < marginWidth) {
                                            forceBreak = 1;
                                        }
                                        break;
                                    }
                                    // Nothing fitted yet but the word fits a full-width line, so
                                    // the line breaks and the word is re-read there.
                                    if (available < marginWidth && measured < marginWidth) {
                                        pos = wordStart;
                                        breakLine = 1;
                                        break;
                                    }
                                    // the word is wider than a line: split it where it stops fitting
                                    pos = wordStart + 1;
                                    int partWidth;
                                    int prevWidth = partWidth = measureText(font, text.substring(wordStart, pos));
                                    // Grows the piece one character at a time until it reaches the
                                    // available width, then steps back one. Example: available 20
                                    // with 8-pixel characters stops at 24 and keeps two
                                    // characters, 16 wide.
                                    for (; partWidth < available; partWidth = measureText(font, text.substring(wordStart, pos))) {
                                        pos++;
                                        prevWidth = partWidth;
                                    }
                                    wordWidth = prevWidth;
                                    // If not even one character fits, the line breaks when the
                                    // character fits an empty line. Otherwise one character is
                                    // taken anyway so the loop always advances.
                                    if (wordStart == --pos) {
                                        if (partWidth < marginWidth) {
                                            breakLine = 1;
                                            break;
                                        }
                                        pos++;
                                        wordWidth = measureText(font, text.substring(wordStart, pos));
                                    }
                                    break;
                                }
                                lastBreak = pos;
                                wordWidth = measured;
                                if (next != 32) {
                                    // Trailing spaces before a non-space delimiter are dropped, so
                                    // they count toward neither width nor alignment.
                                    for (; text.charAt(pos - 1) == ' '; pos--) {}
                                    int trimmedWidth = 0;
                                    if (pos > wordStart) {
                                        trimmedWidth = measureText(font, text.substring(wordStart, pos));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (breakLine == 0) {
                            itemX = cursorX;
                            // lineEndX tracks the right end of the segment, which the alignment
                            // shift measures from.
                            lineEndX = cursorX += wordWidth;
                            lineRuns[runPos++] = (short) wordStart;
                            lineRuns[runPos++] = (short) (pos - wordStart);
                            lineRuns[runPos++] = (short) itemX;
                            lineRuns[runPos++] = (short) lineY;
                            lineRuns[runPos++] = (short) wordWidth;
                            lineRuns[runPos++] = (short) fontHeight;
                            if (forceBreak != 0) {
                                breakLine = 1;
                            }
                            if (lineHeight < fontHeight) {
                                lineHeight = fontHeight;
                            }
                        }
                        break;
                    }
            }
            // Reaching the end of the text always closes the last line, so that it gets aligned
            // and recorded in lineTops.
            if (pos == length) {
                breakLine = 1;
            }
            // horizontal alignment of the finished segment
            if (alignChanged != 0 || breakLine != 0) {
                if (maxLineWidth < cursorX) {
                    maxLineWidth = cursorX;
                }
                if (align != 0) {
                    // Example: rightEdge 100 and lineEndX 60 give a right shift of 40 and a
                    // centred shift of (40+1)/2 = 20. Runs step by 6 and control shorts by 1 while
                    // being shifted.
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (hAlignRunPos < runPos) {
                        if (lineRuns[hAlignRunPos] >= 0) {
                            lineRuns[hAlignRunPos + 2] += shift;
                            hAlignRunPos += 6;
                            continue;
                        }
                        hAlignRunPos++;
                    }
                    for (; hAlignImagePos < imagePos; hAlignImagePos += 4) {
                        imageRuns[hAlignImagePos + 1] += shift;
                    }
                    // After a right-aligned segment, the cursor returns to the segment start and
                    // rightEdge becomes the space left of the shifted text, so a following segment
                    // fills the gap before it.
                    if (align == 1) {
                        maxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = lineStartX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // Left-aligned text needs no shift; the markers just skip to the current ends.
                    hAlignRunPos = runPos;
                    hAlignImagePos = imagePos;
                }
                lineStartX = cursorX;
                alignChanged = 0;
                align = nextAlign;
            }
            // vertical centring within the line, then start a new line
            if (breakLine != 0) {
                while (vAlignRunPos < runPos) {
                    if (lineRuns[vAlignRunPos] >= 0) {
                        // Each run is centred in the line height. Example: a 14-high run in a
                        // 20-high line moves down 3.
                        lineRuns[vAlignRunPos + 3] += (lineHeight - lineRuns[vAlignRunPos + 5]) / 2;
                        vAlignRunPos += 6;
                        continue;
                    }
                    vAlignRunPos++;
                }
                for (; vAlignImagePos < imagePos; vAlignImagePos += 4) {
                    imageRuns[vAlignImagePos + 2] += (lineHeight - imageRuns[vAlignImagePos + 3]) / 2;
                }
                lineY += lineHeight;
                if (hardBreak != 0) {
                    lineY += 0;
                }
                lineHeight = fontHeight;
                // Once past the floating image, lines use the full width again; until then they
                // stay between the image margins.
                if (lineY > imageBottom) {
                    cursorX = 0;
                    rightEdge = width;
                    leftMargin = 0;
                    rightMargin = width;
                } else {
                    cursorX = leftMargin;
                    rightEdge = rightMargin;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;
                lineTops[lineIndex] = (short) lineY;
                lineIndex++;
            }
        }
        // Adds font-height lines until lineY is below any floating image, so textHeight covers it.
        while (lineY <= imageBottom) {
            lineY += fontHeight;
            lineTops[lineIndex] = (short) lineY;
            lineIndex++;
        }
        textHeight = lineY;
        runCount = runPos;
        imageRunCount = imagePos;
        lineCount = lineIndex;
        // first line from which the rest of the text fits in the given height
        while (lineIndex > 1) {
            lineIndex--;
            if (lineTops[lineCount - 1] - lineTops[lineIndex - 1] > height) {
                lineIndex++;
                break;
            }
        }
        scrollLineCount = lineIndex;
        layoutReady = true;
        layoutPending = false;
    }

    // Draws the laid-out text starting at the given line, clipped to the layout height
    private static void drawWrappedText(int font, int x, int y, int firstLine) {
        if (!layoutReady) {
            return;
        }
        // The caller's colour is used for colour code 0 and restored on exit.
        int color = paintGraphics.getColor();
        int baseFont = font;
        int index = 0;
        // Rows are drawn relative to this line's top, so runs above it get negative rows and are
        // skipped.
        short top = lineTops[firstLine];
        while (index < runCount) {
            if (lineRuns[index] >= 0) {
                int rowY;
                // A run is drawn only when it lies fully inside boxHeight. The loop stops at the
                // first run at or below the top that doesn't fit, and control codes after it are
                // not applied.
                if ((rowY = lineRuns[index + 3] - top) >= 0 && rowY <= boxHeight - lineRuns[index + 5]) {
                    int drawY = rowY + y;
                    int drawX = x + lineRuns[index + 2];
                    short start = lineRuns[index];
                    drawText(font, layoutText.substring(start, start + lineRuns[index + 1]), drawX, drawY, 20);
                } else if (rowY >= 0) {
                    break;
                }
                index += 6;
                continue;
            }
            int code;
            // Decodes a control short: -3 gives 2, which selects a font (0 restores the caller's
            // font). -16386 gives 16385, which becomes colour 2; colour 0 restores the saved
            // colour.
            if ((code = -lineRuns[index] - 1) < 16383) {
                font = code == 0 ? baseFont : selectedFont();
            } else {
                code -= 16383;
                paintGraphics.setColor(code == 0 ? color : paletteColor(code));
            }
            index++;
        }
        // Images are drawn after all text, using the same clipping and stop rule.
        for (int imageIndex = 0; imageIndex < imageRunCount; imageIndex += 4) {
            int rowY;
            if ((rowY = imageRuns[imageIndex + 2] - top) >= 0 && rowY <= boxHeight - imageRuns[imageIndex + 3]) {
                int drawX = x + imageRuns[imageIndex + 1];
                drawImage(layoutImageSet, imageRuns[imageIndex], drawX, rowY + y);
            } else if (rowY >= 0) {
                break;
            }
        }
        paintGraphics.setColor(color);
    }

    private static void clearInput() {
        // Runs once per prompt, so the first edit replaces any initial text instead of adding to
        // it.
        if (!inputTyped) {
            inputTyped = true;
            playerName = "";
        }
    }

    // Modal text entry loop; returns the entered text
    private static String promptText(String caption, String initialText, int softKeyLabel, int maxLength) {
        leftSoftKey = softKeyLabel;
        // charTable holds the letters, and charOffsets bounds each key group: group i runs from
        // charOffsets[i] to charOffsets[i+1]. The 11 offsets give 10 groups.
        charTable = readBytes(0, 0, 51, null);
        charOffsets = readBytes(0, 51, 11, null);
        maxInputLength = maxLength;

        if (initialText == null) {
            playerName = "";
        } else {
            playerName = initialText;
        }

        letterIndex = 0;
        textInputShown = true;
        inputDone = false;
        lastKeyGroup = -1;
        lastTapTime = clock;
        // The caller's gameDisplay is restored when the loop ends.
        boolean flag = gameDisplay;

        gameDisplay = false;
        resetKeys();
        repaintScreen = true;

        // Cleared so that the first key press discards the initial text through clearInput.
        inputTyped = false;

        // Loops until confirm sets inputDone or the game thread stops. It waits while the screen
        // is hidden, and after each repaint request it yields until the frame is drawn.
        while (!inputDone && (gameThread != null)) {
            while (frozen) {
                try {
                    Thread.sleep(100L);
                } catch (Exception exception) {
                }

                if (gameThread == null) {
                    break;
                }
            }

            updateTimer();
            processKeys();

            if (gameThread == null) {
                break;
            }

            instance.requestPaint();

            do {
                // Clearing newKeyEvent each pass means a key that arrives during the wait keeps
                // the loop waiting for another drawn frame.
                newKeyEvent = false;

                try {
                    Thread.yield();
                } catch (Exception exception1) {
                }
            } while (!paintFinished || (newKeyEvent));

            repaintScreen = false;
        }

        // The letter tables are dropped; the next prompt reads them again.
        charTable = null;
        charOffsets = null;
        textInputShown = false;
        // The caller's gameDisplay state is restored on exit.
        gameDisplay = flag;
        return (playerName);
    }

    // Multi-tap text entry: repeated presses of one digit key within a second cycle its letters
    private static void textInputKeyPressed(int j) {
        // Key code 46 ends the current tap group, so the next press of the same key appends a new
        // letter.
        if (matchesKey(j, 46)) {
            lastKeyGroup = -1;
            return;
        }

        int i = digitKeyIndex(j);

        if (i != -1) {
            clearInput();

            // Example: a three-letter group tapped four times within a second cycles letterIndex
            // 0, 1, 2, 0, each time replacing the last character.
            if (lastKeyGroup == i && ((clock - lastTapTime) < 1000)) {
                if (++letterIndex == (charOffsets[i + 1] - charOffsets[i])) {
                    letterIndex = 0;
                }

                if (playerName.length() > 0) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }

                playerName = (new StringBuffer(java.lang.String.valueOf(playerName))).append((char) (charTable[charOffsets[i] + letterIndex])).toString();
            } else if (lastKeyGroup != i || ((clock - lastTapTime) >= 1000)) {
                // A new letter starts at the group's first entry. At maxInputLength the last
                // character is replaced, so the text never grows beyond that length.
                letterIndex = 0;

                if (playerName.length() == maxInputLength) {
                    playerName = playerName.substring(0, playerName.length() - 1);
                }

                playerName = (new StringBuffer(java.lang.String.valueOf(playerName))).append((char) (charTable[charOffsets[i] + letterIndex])).toString();
            }

            lastTapTime = clock;
            lastKeyGroup = i;
            return;
        }

        // Setting inputDone ends the loop in promptText.
        if (matchesKey(j, 196625)) {
            inputDone = true;
            return;
        }

        if (matchesKey(j, 43)) {
            clearInput();

            // Deleting ends any tap group and sets cursorBlink so the cursor shows.
            if (playerName.length() > 0) {
                playerName = playerName.substring(0, playerName.length() - 1);
                letterIndex = 0;
                cursorBlink = true;
            }

            lastTapTime = clock;
            lastKeyGroup = -1;
        }
    }

    private static void updateLoadingScreen() {
        // If the clock has gone back, lastLoadingTime is reset so that the next 500 ms step isn't
        // delayed.
        if (lastLoadingTime > clock) {
            lastLoadingTime = clock - 1000;
        }

        // For 700 ms after dashTimer while highlighted, each call calls waitForPaint and returns
        // without counting a step.
        if (highlightOn && ((clock - dashTimer) < 700)) {
            waitForPaint();
            return;
        }

        // At most one step every 500 ms. loadingSteps only counts once it is 0 or more, and
        // resetState sets it to -1.
        if ((clock - lastLoadingTime) > 500) {
            waitForPaint();
            lastLoadingTime = clock;

            if (loadingSteps >= 0) {
                loadingSteps++;
            }
        }
    }

    private static void drawLoadingScreen() {
        // Highlighted: draw the fade, then after countdown the tiles, a "loading" text and, in
        // screenState 9, the level name.
        if (highlightOn) {
            drawFlashFade();

            if (clock > countdown) {
                int showLevel = 0;

                if (screenState == 9) {
                    showLevel = 1;
                }

                // Tiles are drawn every 11 pixels across the 128-pixel width.
                for (int j = 0; j < 128; j += 11) {
                    drawTile(14, j, 80, 36, 0);

                    if (showLevel != 0) {
                        drawTile(14, j, 80, 20, 0);
                    }
                }

                if (showLevel != 0) {
                    paintGraphics.setColor(0x2b3331);
                    paintGraphics.fillRect(0, 72, 128, 16);
                }

                outlineColor = 0;
                paintGraphics.setColor(0xffffff);

                String s = strings[19];

                // Cycles zero to three dots once per second; clock 6500 gives 6 & 3 = 2 dots.
                for (int i = 0; i < ((clock / 1000) & 3); i++) {
                    s = (new StringBuffer(java.lang.String.valueOf(s))).append('.').toString();
                }

                // x comes from the undotted text width, so the text doesn't move as dots appear.
                drawText(1024, s, 64 - (measureText(1024, strings[19]) >> 1), 65 + (showLevel != 0 ? 2 : 0), 20);

                if (showLevel != 0) {
                    paintGraphics.setColor(0xffeeaa);
                    // Level 1 uses strings[57].
                    drawText(1024, strings[57 + levelNumber - 1], 64, 79, 17);
                }
            }

            return;
        }

        // Not highlighted: black screen, with the progress bar clipped to its area.
        paintGraphics.setColor(0);
        paintGraphics.fillRect(0, 0, 128, 160);
        setClip(32, 69, 65, 11);

        // progress bar background gradient
        for (int i = 0; i < 10; i++) {
            // Blends two colours by i/10 in 8-bit fixed point, red and blue in one product and
            // green in the other, masked apart and shifted back. i = 5 gives weight 128 of 256,
            // the halfway colour.
            paintGraphics.setColor((8913151 * (256 - (i << 8) / 10) + 3342421 * ((i << 8) / 10) & ~0xff00ff
                    | 34816 * (256 - (i << 8) / 10) + 17408 * ((i << 8) / 10) & 0xff0000) >> 8);
            drawHLine(32, 70 + i, 96);
        }

        // moving diagonal stripes
        for (int i = -(clock / 100) % 20; i < 64; i += 20) {
            for (int j = 0; j < 10; j++) {
                paintGraphics.setColor((255 * (256 - (j << 8) / 10) + 2228292 * ((j << 8) / 10) & ~0xff00ff
                        | 0 + 13056 * ((j << 8) / 10) & 0xff0000) >> 8);
                drawHLine(32 + j + i, 70 + j, 42 + j + i);
            }
        }

        paintGraphics.setColor(0);
        paintGraphics.drawRect(32, 70, 64, 9);
        // Restores the full 128x160 clip for later drawing.
        setClip(0, 0, 128, 160);
    }

    /**
     * highlightOn false sends drawLoadingScreen to the progress-bar branch. loadingSteps -1 stops
     * step counting until it is set to 0 or more.
     */
    private static void resetState() {
        highlightOn = false;
        fadeStep = 0;
        lastLoadingTime = 0;
        loadingSteps = -1;
        nameFieldWidth = 0;
        dashTimer = 0;
    }

    private static void startPlayback() {
        newHighScore = false;
        updateFlag();
        // Switches drawLoadingScreen to the fade branch and enables updateLoadingScreen's 700 ms
        // hold.
        highlightOn = true;
    }

    private static void updateFlag() {
        // indexShorts[852] is 0 when option 5 is 1, and 2 otherwise.
        if (optionFlags[5] == 1) {
            indexShorts[852] = 0;
        } else {
            indexShorts[852] = 2;
        }
    }
}
