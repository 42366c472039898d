/*
 * Lays out wrapped text with inline and floating glyphs, draws it back, and also keeps high-score
 * tables, runs a multi-tap name entry loop, draws the loading screen and dispatches menu actions,
 * all through static state shared across the canvas. wrapText fills textRuns, glyphRuns and
 * lineOffsets; fitText builds page counts on top of that layout, and drawWrappedText draws nothing
 * until a wrapText run has set layoutReady. Score rows live in scoreTable and highScoreNames,
 * which initScores fills and saveScores writes to a record. enterName runs its own frame loop
 * until handleInputKey sets inputFinished. Menu actions write entry states into menuData and set
 * flags such as menuDone that end the menu.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static short[][] shortTables;
  public static short[][] shortTableCache = new short[142][];
  public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public static int panelTextColor;
  public static int activeItem = -1;
  public static int activeOffset = 0;
  public static int screenWidth = 128;
  public static int currentTime;
  public static int keysHeld;
  public static int keysPressed;
  public static boolean textChanged;
  public static int lastFrameTime;
  public static boolean paused;
  public static int frameTime;
  public static int keyCode;
  public static int lastKeyCode;
  public static int keyRepeat;
  public static int[] softKeyCodes = new int[4];
  public static byte[] settings;
  public static byte[] saveData;
  public static short[] menuData;
  public static int[] gameValues;
  public static boolean textDirty;
  public static int state;
  public static DataInputStream dataIn;
  public static long lastPeriodicUpdate = 0L;
  /**
   * Read directly by the loading screen: entry 19 is the caption and entries from 56 onward are
   * chosen by selectedLevel.
   */
  public static String[] stringTable = new String[121];
  public static boolean frameDrawn;
  public static Graphics graphics;
  public static boolean canvasReady;
  public static ByteArrayOutputStream byteOut;
  public static DataOutputStream dataOut;
  public static boolean inGame;
  public static boolean playing;
  public static boolean redrawPending;
  public static Thread gameThread;
  public static GameCanvas instance;
  public static boolean menuDone;
  public static int menuSelection;
  public static int menuTop;
  public static int menuHeight;
  public static int menuFlags;
  public static int scoreTableId;
  /**
   * Five blocks of ten: 0-9 scores, 10-19 rank numbers 1 to 10, 20-29 base scores, 30-39 times in
   * seconds, 40-49 zeros; highScoreNames holds names in 0-9 and empty strings in 10-19.
   */
  public static int[] scoreTable;
  public static String[] highScoreNames;
  public static String labelText;
  // Word runs of 6 shorts (start, length, x, y, width, height) or a single negative font/color command
  public static short[] textRuns = new short[840];
  /**
   * Y offset of the top of each laid-out line; entry 0 is 0 and lineCount entries are valid after
   * wrapText.
   */
  public static short[] lineOffsets = new short[140];
  // Glyph runs of 4 shorts (glyph, x, y, height)
  public static short[] glyphRuns = new short[80];
  public static int textRunCount;
  public static int glyphRunCount;
  /**
   * Index bound for scrolling: fitText sets maxTopLine to one less than this value.
   */
  public static int scrollLineCount;
  public static int lineCount;
  public static int viewHeight;
  public static int glyphSet;
  public static int savedGlyphSet;
  public static int linesPerPage;
  public static int pageCount;
  public static int maxTopLine;
  public static int savedFont;
  public static int savedWidth;
  public static int savedHeight;
  public static String savedText;
  public static boolean savedCentered;
  public static int maxLineWidth;
  public static int pageStartLine;
  public static boolean layoutReady;
  public static String inputText;
  public static int inputSoftKey;
  public static boolean inputActive;
  public static int maxInputLength;
  public static int lastKeyIndex;
  public static int lastKeyTime;
  public static int charIndex;
  public static byte[] keyCharOffsets;
  public static byte[] keyChars;
  public static boolean inputFinished;
  public static boolean inputTouched;
  public static int lastTickTime;
  public static int tickCount;
  public static int loadingStartTime;
  public static int loadingStep;
  public static boolean loading;
  public static int loadingProgress;
  public static boolean loadRequested;
  public static int[] colorTable;
  public static int menuReturn;
  public static int menuParent;
  public static int optionIndex;
  public static int scoreValue;
  public static int selectedLevel;
  public static int stageNumber;
  public static int worldNumber;
  public static int gameMode;
  public static int unlockedLevels;
  public static byte[] glyphData;
  public static boolean bonusView;
  public static int loadingShowTime;

  /**
   * Writes every score int and then every name as UTF into one byte array and stores it under a
   * record name built from the table id; returns false when no table is selected or any step
   * throws.
   */
  private static boolean saveScores() {
    // A negative id means no table is selected, so there is nothing to save.
    if (scoreTableId < 0) {
      return false;
    }

    try {
      byteOut = new ByteArrayOutputStream();
      dataOut = new DataOutputStream(byteOut);

      for (int number = 0; number < scoreTable.length; number++) {
        dataOut.writeInt(scoreTable[number]);
      }

      for (int number = 0; number < highScoreNames.length; number++) {
        dataOut.writeUTF(highScoreNames[number]);
      }

      byte[] bytes = byteOut.toByteArray();
      byteOut = null;
      dataOut = null;

      // The record name is the prefix with the id appended, so id 0 and id 1 get distinct records.
      return writeRecord(new StringBuffer("420").append(scoreTableId).toString(), bytes);
    }
    catch (Exception ignored) {
    }

    return false;
  }

  /**
   * Rebuilds the default table for each id in the loop range (only id 0 here) and then restores
   * scoreTableId, because initScores overwrites it.
   */
  private static void resetScores() {
    int oldId = scoreTableId;

    for (int id = 0; id < 1; id++) {
      initScores(id);
    }

    scoreTableId = oldId;
  }

  private static void initScores(int id) {
    // Arrays are allocated only on the first call and reused for every later table.
    if (scoreTable == null) {
      scoreTable = new int[50];
      highScoreNames = new String[20];
    }

    scoreTableId = id;
    // Rank r (0-9) gets rank number r+1, its default score and name, the current time in seconds
    // and an empty second name; the table is saved right away.
    for (int number = 0; number < 10; number++) {
      scoreTable[number + 10] = number + 1;
      scoreTable[number] = getScoreForRank(number);
      scoreTable[number + 20] = getBaseScore();
      highScoreNames[number] = getDefaultName(number);
      scoreTable[number + 40] = 0;
      scoreTable[number + 30] = (int) (System.currentTimeMillis() / 1000L);
      highScoreNames[number + 10] = "";
    }

    saveScores();
  }

  /**
   * Builds ten rows of text for wrapText: control char 0x14 switches to left alignment for the
   * rank number, a space and the name, and 0x15 switches to right alignment for the score, so both
   * share a line.
   */
  private static String getScoresText(int id) {
    if (scoreTableId != id) {
      loadScoreTable(id);
    }

    StringBuffer stringbuffer = new StringBuffer();

    for (int number = 0; number < 10; number++) {
      stringbuffer.append('\u0014');
      stringbuffer.append(scoreTable[number + 10]);
      stringbuffer.append(' ');
      stringbuffer.append(highScoreNames[number]);
      stringbuffer.append('\u0015');
      stringbuffer.append(scoreTable[number]);
    }

    return stringbuffer.toString();
  }

  /**
   * The layout is made 2 pixels narrower than the given width, and linesPerPage is at least 1,
   * e.g. height 100 with a 13-pixel font gives 7.
   */
  private static void fitText(int fontId, String text, int width, int height, boolean remember) {
    wrapText(-1, fontId, text, width - 2, height, remember, true);
    linesPerPage = height / fontHeight(fontId);
    if (linesPerPage < 1) {
      linesPerPage = 1;
    }

    pageCount = 1;
    // A new page starts at the line before the first one whose offset from the current page start
    // reaches viewHeight; wrapText has already reset pageStartLine to 0.
    for (int line = 1; line < lineCount; line++) {
      if (lineOffsets[line] - lineOffsets[pageStartLine] >= viewHeight) {
        pageStartLine = line - 1;
        pageCount++;
      }
    }

    maxTopLine = scrollLineCount - 1;
  }

  /**
   * Splits text into positioned runs for a box maxWidth wide: newline ends a paragraph, 0x13 and
   * 0x1b record font and color commands, 0x19 places an inline glyph, 0x1c a floating glyph, and
   * 0x14 to 0x16 set alignment. Each command is followed by decimal digits and a ':'. mode becomes
   * glyphSet for glyph sizes and drawing; remember copies the arguments into the saved fields.
   */
  private static void wrapText(int mode, int fontId, String text, int maxWidth, int maxHeight, boolean remember, boolean centered) {
    pageStartLine = 0;
    lineCount = 0;
    int lastPoll = (int) System.currentTimeMillis();
    layoutReady = false;

    if (remember) {
      savedGlyphSet = mode;
      savedFont = fontId;
      savedWidth = maxWidth;
      savedHeight = maxHeight;
      savedText = text;
      savedCentered = centered;
    }

    glyphSet = mode;
    labelText = null;
    labelText = text;
    viewHeight = maxHeight;
    textRunCount = 0;
    scrollLineCount = 0;
    maxLineWidth = 0;

    int runIndex = 0;
    int pos = 0;
    int runX = 0;
    int lineY = 0;
    int lineHeight = fontHeight(fontId);
    int spaceWidth = textWidth(fontId, " ");
    int rowHeight = 0;
    // Alignment 0 is left, 1 right and 2 centered, as the shifting step after each line shows.
    int align = centered ? 2 : 0;
    lineOffsets[0] = 0;
    int lineIndex = 1;
    int cursorX = 0;
    int rightEdge = maxWidth;
    int glyphIndex = 0;
    // floatLeft and floatRight bound the text beside a floating glyph until lineY passes
    // floatBottom; -1 means no float is active.
    int floatLeft = 0;
    int floatRight = rightEdge;
    int floatBottom = -1;
    // The vAlign indices mark the first run or glyph not yet centered in its row, and the hAlign
    // indices mark the first one not yet shifted for alignment.
    int vAlignGlyph = 0;
    int hAlignGlyph = 0;
    int wordWidth = 0;
    int vAlignRun = 0;
    int alignChanged = 0;
    int hAlignRun = 0;
    int lineStartX = 0;
    int lineEndX = 0;
    int nextAlign = align;
    int length = text.length();

    while (pos < length) {
      // keep the device responsive while laying out long texts
      if ((!inGame || !playing && inGame) && (int) (System.currentTimeMillis() - lastPoll) > 250) {
        pollEvents();
        lastPoll = (int) System.currentTimeMillis();
      }

      char ch = text.charAt(pos);
      pos++;
      int breakLine = 0;
      int newParagraph = 0;

      switch (ch) {
        case '\n':
          // Raising lineY to floatBottom minus rowHeight makes the next line, after rowHeight is
          // added, start below a floating glyph.
          if (lineY < floatBottom - rowHeight) {
            lineY = floatBottom - rowHeight;
          }
          floatBottom = -1;
          breakLine = 1;
          newParagraph = 1;
          break;

        case '\u0013':
        case '\u0019':
        case '\u001b':
        case '\u001c': {
          int cmdStart = pos - 1;
          int number = 0;

          // Reads the decimal number up to ':', e.g. "12:" gives 12, and then skips the colon.
          for (; text.charAt(pos) != ':'; pos++) {
            number = number * 10 + (text.charAt(pos) - 48);
          }

          pos++;

          // Font and color commands become one negative entry in textRuns; the color form is
          // offset by 16383 so drawWrappedText can tell them apart, e.g. color 3 is stored as
          // -16387 and font 3 as -4.
          if (ch != '\u0019' && ch != '\u001c') {
            if (ch == '\u001b') {
              textRuns[runIndex++] = (short) -(number + 1 + 16383);
              break;
            }
            textRuns[runIndex++] = (short) -(number + 1);
            // A font change updates the space width and line height, and sets rowHeight only if
            // nothing has been placed on the line yet.
            spaceWidth = textWidth(fontId = nextFont(), " ");
            lineHeight = fontHeight(fontId);
            if (cursorX == lineStartX) {
              rowHeight = lineHeight;
            }
            break;
          }

          int glyphInfo;
          // glyphSize packs the width in the high 16 bits and the height in the low 16 bits.
          int glyphWidth = (glyphInfo = glyphSize(mode, number)) >> 16 & 0xFFFF;
          int glyphHeight = glyphInfo & 0xFFFF;

          if (ch == '\u0019') {
            // inline glyph
            runX = cursorX;
            // If the glyph overflows, pos returns to the command start so it is read again on the
            // next line; a glyph wider than the whole box is placed anyway so that layout still
            // advances.
            if ((cursorX += glyphWidth) > rightEdge && maxWidth >= glyphWidth) {
              pos = cmdStart;
              breakLine = 1;
              break;
            }
            glyphRuns[glyphIndex++] = (short) number;
            glyphRuns[glyphIndex++] = (short) runX;
            glyphRuns[glyphIndex++] = (short) lineY;
            glyphRuns[glyphIndex++] = (short) glyphHeight;
            if (rowHeight < glyphHeight) {
              rowHeight = glyphHeight;
            }
            lineEndX = cursorX;
            if (pos == length) {
              breakLine = 1;
            }
            break;
          }

          // floating glyph, only at the start of a line
          if (cursorX == 0) {
            // Left floats reserve their width at the line start, right floats narrow rightEdge,
            // and centered floats take whole rows: extra line offsets are added every lineHeight
            // inside the glyph, e.g. a 30-pixel glyph with 12-pixel lines adds offsets at +12 and
            // +24.
            switch (align) {
              case 0:
                runX = 0;
                floatLeft = glyphWidth;
                cursorX = glyphWidth;
                break;

              case 1: {
                int rightX = maxWidth - glyphWidth;
                runX = rightX;
                floatRight = rightX;
                rightEdge = rightX;
                break;
              }

              case 2:
                runX = (maxWidth - glyphWidth) / 2;
                rowHeight = glyphHeight;
                breakLine = 1;
                newParagraph = 1;
                for (int offsetY = lineHeight; offsetY < glyphHeight; offsetY += lineHeight) {
                  lineOffsets[lineIndex] = (short) (lineY + offsetY);
                  lineIndex++;
                }
                break;

              default:
                break;
            }
            lineStartX = cursorX;
            // Text keeps wrapping around the float until 2 pixels below its bottom.
            floatBottom = lineY + glyphHeight + 2;
            glyphRuns[glyphIndex++] = (short) number;
            glyphRuns[glyphIndex++] = (short) runX;
            glyphRuns[glyphIndex++] = (short) lineY;
            glyphRuns[glyphIndex++] = (short) glyphHeight;
            // Moving both indices past the float keeps the alignment passes from shifting or
            // re-centering it.
            vAlignGlyph = glyphIndex;
            hAlignGlyph = glyphIndex;
            break;
          }

          // A floating glyph found mid-line ends the line, and the command is read again at the
          // start of the next one.
          breakLine = 1;
          newParagraph = 1;
          pos = cmdStart;
          break;
        }

        case '\u0014':
        case '\u0015':
        case '\u0016':
          alignChanged = 1;
          // nextAlign is 0, 1 or 2 for 0x14, 0x15 or 0x16; leaving centered text, or going from
          // right to left in a centered layout, forces a new line when the line already holds
          // content, while other changes continue on the same line.
          nextAlign = ch - 20;
          if (centered && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
            breakLine = 1;
          }
          if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
            breakLine = 1;
          }
          break;

        case ' ':
          // A space adds width only after content on the line, and runs of spaces collapse, so
          // lines never start with blanks.
          if (cursorX > lineStartX) {
            cursorX += spaceWidth;
          }
          for (; pos < length && text.charAt(pos) == ' '; pos++) {
          }
          break;

        default: {
          // Steps back to the word's first char and measures from wordStart to each separator
          // (space, newline, tab, control chars 19-28 or end), so one run can span several words
          // while they still fit.
          pos--;
          int wordStart = pos;
          int lastFit = -1;
          int available = rightEdge - cursorX;
          int breakAfter = 0;
          int fullWidth = floatRight - floatLeft;

          for (; pos <= length; pos++) {
            int next = pos == length ? -1 : (int) text.charAt(pos);

            if (next == 32 || next == 10 || next == 9 || next >= 19 && next <= 28 || next == -1) {
              int tokenWidth = textWidth(fontId, text.substring(wordStart, pos));

              if (tokenWidth > available) {
                // Falls back to the last prefix that fit; breakAfter ends the line after this run
                // when the word that overflowed would fit on a line of full width.
                if (lastFit >= 0) {
                  pos = lastFit;
                  if (next == 32 && tokenWidth - wordWidth < fullWidth) {
                    breakAfter = 1;
                  }
                  break;
                }

                // Nothing fits here but the token would fit on a line of full width, so the line
                // breaks before it.
                if (available < fullWidth && tokenWidth < fullWidth) {
                  pos = wordStart;
                  breakLine = 1;
                  break;
                }

                // word wider than the line: cut it where it stops fitting
                pos = wordStart + 1;
                int partWidth;
                int fitWidth = partWidth = textWidth(fontId, text.substring(wordStart, pos));
                // Grows the cut until it reaches the available width; fitWidth keeps the width one
                // char shorter, and pos is then stepped back to that char.
                for (; partWidth < available; partWidth = textWidth(fontId, text.substring(wordStart, pos))) {
                  pos++;
                  fitWidth = partWidth;
                }
                wordWidth = fitWidth;

                // If no char fits and one char is narrower than a full line, the line breaks;
                // otherwise one char is forced so that layout always advances.
                if (wordStart == --pos) {
                  if (partWidth < fullWidth) {
                    breakLine = 1;
                    break;
                  }
                  pos++;
                  wordWidth = textWidth(fontId, text.substring(wordStart, pos));
                }
                break;
              }

              lastFit = pos;
              wordWidth = tokenWidth;

              // Any separator other than a space ends the token; trailing spaces are dropped from
              // the run and its width is measured again.
              if (next != 32) {
                for (; text.charAt(pos - 1) == ' '; pos--) {
                }
                int trimmedWidth = 0;
                if (pos > wordStart) {
                  trimmedWidth = textWidth(fontId, text.substring(wordStart, pos));
                }
                wordWidth = trimmedWidth;
                break;
              }
            }
          }

          // Stores the run as start, length, x, y, width and height, and advances the cursor by
          // its width.
          if (breakLine == 0) {
            runX = cursorX;
            lineEndX = cursorX += wordWidth;
            textRuns[runIndex++] = (short) wordStart;
            textRuns[runIndex++] = (short) (pos - wordStart);
            textRuns[runIndex++] = (short) runX;
            textRuns[runIndex++] = (short) lineY;
            textRuns[runIndex++] = (short) wordWidth;
            textRuns[runIndex++] = (short) lineHeight;
            if (breakAfter != 0) {
              breakLine = 1;
            }
            if (rowHeight < lineHeight) {
              rowHeight = lineHeight;
            }
          }
          break;
        }
      }

      if (pos == length) {
        breakLine = 1;
      }

      // An alignment change finishes the part of the line laid out so far, and a line break
      // finishes the whole line.
      if (alignChanged != 0 || breakLine != 0) {
        if (maxLineWidth < cursorX) {
          maxLineWidth = cursorX;
        }

        if (align != 0) {
          // shift the finished part of the line for right or centered alignment
          int shift = rightEdge - lineEndX;
          if (align == 2) {
            shift = (shift + 1) / 2;
          }

          // Negative entries are one-short commands and are skipped; word runs take 6 shorts and
          // have their x moved.
          while (hAlignRun < runIndex) {
            if (textRuns[hAlignRun] >= 0) {
              textRuns[hAlignRun + 2] += shift;
              hAlignRun += 6;
              continue;
            }
            hAlignRun++;
          }

          for (; hAlignGlyph < glyphIndex; hAlignGlyph += 4) {
            glyphRuns[hAlignGlyph + 1] += shift;
          }

          // After a right-aligned part, later text must stay to its left, so rightEdge moves to
          // where the shifted part begins.
          if (align == 1) {
            maxLineWidth = rightEdge;
            cursorX = lineStartX;
            rightEdge = lineStartX + shift;
          }
          else if (nextAlign == 1) {
            cursorX = lineEndX;
          }
          else {
            cursorX = lineStartX;
            rightEdge -= lineEndX;
          }
        }
        else {
          // Left-aligned content needs no shift, so the indices just move past it.
          hAlignRun = runIndex;
          hAlignGlyph = glyphIndex;
        }

        lineStartX = cursorX;
        alignChanged = 0;
        align = nextAlign;
      }

      if (breakLine != 0) {
        // center everything in the finished row vertically
        while (vAlignRun < runIndex) {
          if (textRuns[vAlignRun] >= 0) {
            // Each item moves down by half the spare height, e.g. a 12-pixel run in a 20-pixel row
            // moves down 4.
            textRuns[vAlignRun + 3] += (rowHeight - textRuns[vAlignRun + 5]) / 2;
            vAlignRun += 6;
            continue;
          }
          vAlignRun++;
        }

        for (; vAlignGlyph < glyphIndex; vAlignGlyph += 4) {
          glyphRuns[vAlignGlyph + 2] += (rowHeight - glyphRuns[vAlignGlyph + 3]) / 2;
        }

        lineY += rowHeight;
        if (newParagraph != 0) {
          lineY += 0;
        }
        rowHeight = lineHeight;

        // Once lineY is past the float's bottom, the full width is restored; otherwise the next
        // line keeps the float's margins.
        if (lineY > floatBottom) {
          cursorX = 0;
          rightEdge = maxWidth;
          floatLeft = 0;
          floatRight = maxWidth;
        }
        else {
          cursorX = floatLeft;
          rightEdge = floatRight;
        }

        lineStartX = cursorX;
        lineEndX = cursorX;
        lineOffsets[lineIndex] = (short) lineY;
        lineIndex++;
      }
    }

    // Adds line offsets until the last floating glyph is covered, so scrolling can bring it fully
    // into view.
    while (lineY <= floatBottom) {
      lineY += lineHeight;
      lineOffsets[lineIndex] = (short) lineY;
      lineIndex++;
    }

    textRunCount = runIndex;
    glyphRunCount = glyphIndex;
    lineCount = lineIndex;

    // first line from which the rest of the text fits into the view
    while (lineIndex > 1) {
      lineIndex--;
      // For offsets 0,12,24,36,48 and maxHeight 30, this stops with lineIndex 3, so maxTopLine
      // becomes 2, the first line from which the last 24 pixels fit.
      if (lineOffsets[lineCount - 1] - lineOffsets[lineIndex - 1] > maxHeight) {
        lineIndex++;
        break;
      }
    }

    scrollLineCount = lineIndex;
    layoutReady = true;
    textDirty = false;
  }

  /**
   * Replays the layout from the top of firstLine; a run is drawn only when it lies wholly inside
   * viewHeight, and the first run below the view ends the text pass.
   */
  private static void drawWrappedText(int fontId, int x, int y, int firstLine) {
    if (!layoutReady) {
      return;
    }

    int color = graphics.getColor();
    int baseFont = fontId;
    int index = 0;
    short top = lineOffsets[firstLine];

    while (index < textRunCount) {
      // Runs above the view are skipped, but commands are still applied in order so the font and
      // color are correct for the runs that are drawn.
      if (textRuns[index] >= 0) {
        int offsetY;
        if ((offsetY = textRuns[index + 3] - top) >= 0 && offsetY <= viewHeight - textRuns[index + 5]) {
          int drawY = offsetY + y;
          int drawX = x + textRuns[index + 2];
          short start = textRuns[index];
          // Anchor 20 is Graphics.TOP | Graphics.LEFT.
          drawString(fontId, labelText.substring(start, start + textRuns[index + 1]), drawX, drawY, 20);
        }
        else if (offsetY >= 0) {
          break;
        }
        index += 6;
        continue;
      }

      int command;
      if ((command = -textRuns[index] - 1) < 16383) {
        // Command 0 returns to the font the call started with; a color command 0 restores the
        // color found on entry.
        fontId = command == 0 ? baseFont : nextFont();
      }
      else {
        command -= 16383;
        graphics.setColor(command == 0 ? color : colorAt(command));
      }
      index++;
    }

    for (int glyph = 0; glyph < glyphRunCount; glyph += 4) {
      int offsetY;
      if ((offsetY = glyphRuns[glyph + 2] - top) >= 0 && offsetY <= viewHeight - glyphRuns[glyph + 3]) {
        int drawX = x + glyphRuns[glyph + 1];
        drawGlyph(glyphSet, glyphRuns[glyph], drawX, offsetY + y);
      }
      else if (offsetY >= 0) {
        break;
      }
    }

    // The caller's color is put back, whatever color commands ran.
    graphics.setColor(color);
  }

  private static void clearInitialInput() {
    // The first edit discards the text passed to enterName; later edits keep what has been typed.
    if (!inputTouched) {
      inputTouched = true;
      inputText = "";
    }
  }

  /**
   * Loads 51 key chars and 11 offsets, where offsets[d] to offsets[d+1] bound digit d's chars,
   * then runs its own frame loop with playing turned off until a key sets inputFinished or
   * gameThread is cleared, and restores playing afterwards.
   */
  private static String enterName(String initialText, int softKey, int maxLength) {
    inputSoftKey = softKey;
    keyChars = loadBytes(0, 0, 51, (byte[]) null);
    keyCharOffsets = loadBytes(0, 51, 11, (byte[]) null);
    maxInputLength = maxLength;

    if (initialText == null) {
      inputText = "";
    }
    else {
      inputText = initialText;
    }

    charIndex = 0;
    inputActive = true;
    inputFinished = false;
    lastKeyIndex = -1;
    lastKeyTime = currentTime;
    boolean wasPlaying = playing;
    playing = false;
    resetKeyState();
    redrawPending = true;
    inputTouched = false;

    while (!inputFinished && gameThread != null) {
      // Calls periodicUpdate every 3000 ms, because the main loop does not run while the name is
      // being entered.
      if (frameTime - lastPeriodicUpdate >= 3000L) {
        periodicUpdate();
        lastPeriodicUpdate = frameTime;
      }

      updateFrameTiming();
      processKeyQueue();
      instance.requestRepaint();
      // Yields until canvasReady is set and no frame was marked drawn during the yield.
      do {
        frameDrawn = false;
        try {
          Thread.yield();
        }
        catch (Exception ignored) {
        }
      }
      while (!canvasReady || frameDrawn);

      redrawPending = false;
    }

    keyChars = null;
    keyCharOffsets = null;
    inputActive = false;
    playing = wasPlaying;
    return inputText;
  }

  private static void handleInputKey(int key) {
    // Key value 16 ends the current multi-tap cycle, so the next digit press adds a new char.
    if (matchesKey(key, 16)) {
      lastKeyIndex = -1;
      return;
    }

    int digit;
    if ((digit = keyToDigit(key)) != -1) {
      clearInitialInput();

      // The same digit within 1000 ms replaces the last char with the next one on that key,
      // wrapping around, e.g. three chars give indices 0, 1, 2, then 0.
      if (lastKeyIndex == digit && currentTime - lastKeyTime < 1000) {
        // same key pressed again quickly: cycle through its characters
        if (++charIndex == keyCharOffsets[digit + 1] - keyCharOffsets[digit]) {
          charIndex = 0;
        }

        if (inputText.length() > 0) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }

        inputText = inputText + (char) keyChars[keyCharOffsets[digit] + charIndex];
      }
      else if (lastKeyIndex != digit || currentTime - lastKeyTime >= 1000) {
        charIndex = 0;

        // At maxInputLength a new char replaces the last one instead of growing the text.
        if (inputText.length() == maxInputLength) {
          inputText = inputText.substring(0, inputText.length() - 1);
        }

        inputText = inputText + (char) keyChars[keyCharOffsets[digit] + charIndex];
      }
      lastKeyTime = currentTime;
      lastKeyIndex = digit;
      return;
    }

    // Key value 262162 ends input; key value 13 deletes the last char and ends any multi-tap
    // cycle.
    if (matchesKey(key, 262162)) {
      inputFinished = true;
      return;
    }

    if (matchesKey(key, 13)) {
      clearInitialInput();
      if (inputText.length() > 0) {
        inputText = inputText.substring(0, inputText.length() - 1);
        charIndex = 0;
        textChanged = true;
      }
      lastKeyTime = currentTime;
      lastKeyIndex = -1;
    }
  }

  private static void tickTimer() {
    // If the clock went backwards, setting lastTickTime 1000 ms back makes the next check fire at
    // once.
    if (lastTickTime > currentTime) {
      lastTickTime = currentTime - 1000;
    }

    // While loading and before loadingStartTime, a frame is drawn on every call.
    if (loading && currentTime - loadingStartTime < 0) {
      drawFrame();
      return;
    }

    if (currentTime - lastTickTime > 500) {
      drawFrame();
      lastTickTime = currentTime;

      // A negative tickCount, as set by resetGameState, stops counting.
      if (tickCount >= 0) {
        tickCount++;
      }
    }
  }

  private static void drawLoadingScreen() {
    if (loading) {
      graphics.setColor(16772778);
      graphics.fillRect(0, 0, 128, 128);

      if (currentTime > loadingShowTime) {
        int showLevel = 0;
        // The level line is shown in mode 9, or in mode 0 when a level has been chosen.
        if (gameMode == 9 || gameMode == 0 && selectedLevel > 0) {
          showLevel = 1;
        }

        panelTextColor = 0;
        graphics.setColor(16777215);

        String loadingText = stringTable[19];
        // Adds 0 to 3 dots, one more each second, e.g. 2500 ms gives 2; centering uses the caption
        // without dots so it does not move.
        for (int dot = 0; dot < (currentTime / 1000 & 3); dot++) {
          loadingText = loadingText + '.';
        }
        drawString(1024, loadingText, 64 - (textWidth(1024, stringTable[19]) >> 1), 51 + (showLevel != 0 ? 2 : 0), 20);

        if (showLevel != 0) {
          graphics.setColor(16772778);
          // Anchor 17 is Graphics.TOP | Graphics.HCENTER, centered at x 64.
          drawString(1024, stringTable[56 + selectedLevel - 1], 64, 63, 17);
        }
      }
      return;
    }

    graphics.setColor(0);
    graphics.fillRect(0, 0, 128, 128);
    setClip(32, 55, 65, 9);

    // progress bar background gradient
    for (int row = 0; row < 8; row++) {
      // Each of the 8 rows blends two packed colors with weights 256 - 32*row and 32*row; red and
      // blue are masked together, green separately, and the sum is shifted down 8 bits.
      graphics.setColor((8913151 * (256 - (row << 8) / 8) + 3342421 * ((row << 8) / 8) & ~0xff00ff
          | 34816 * (256 - (row << 8) / 8) + 17408 * ((row << 8) / 8) & 0xff0000) >> 8);
      drawHLine(32, 56 + row, 96);
    }

    // moving diagonal stripes
    for (int offset = -(currentTime / 100) % 16; offset < 64; offset += 16) {
      for (int row = 0; row < 8; row++) {
        graphics.setColor((255 * (256 - (row << 8) / 8) + 2228292 * ((row << 8) / 8) & ~0xff00ff
            | 0 + 13056 * ((row << 8) / 8) & 0xff0000) >> 8);
        drawHLine(32 + row + offset, 56 + row, 40 + row + offset);
      }
    }

    graphics.setColor(0);
    graphics.drawRect(32, 56, 64, 7);
    setClip(0, 0, 128, 128);
  }

  private static void resetGameState() {
    loading = false;
    loadingStep = 0;
    lastTickTime = 0;
    tickCount = -1;
    loadingProgress = 0;
    loadingStartTime = 0;
  }

  private static void startGame() {
    loadRequested = false;
    updateContinueEntry();
    loading = true;
  }

  private static void updateContinueEntry() {
    // menuData[294] is the state slot of action 0's entry (292 + 0*4 + 2), the same layout as the
    // level entries in onMenuAction.
    if (settings[5] == 1) {
      menuData[294] = 0;
      return;
    }
    menuData[294] = 2;
  }

  private static void updateStartModeEntry() {
    // Slot 370 belongs to action 19; while a game is paused it is set to 2, otherwise it is set to
    // 0 only when settings[4] exceeds 1 and left unchanged in any other case.
    if (!playing && inGame) {
      menuData[370] = 2;
      return;
    }

    if (settings[4] > 1) {
      menuData[370] = 0;
    }
  }

  private static void startSurvival() {
    // Rebuilds score table 0 and deletes the "survival" record.
    initScores(0);
    deleteRecord("survival");
  }

  private static void onMenuAction(int action) {
    // Action 1 opens the level list: entries 21-50 get state 0 when unlocked and 1 when not, e.g.
    // unlockedLevels 3 unlocks 21 to 23; the selection is the last unlocked level, capped at index
    // 29.
    if (action == 1) {
      bonusView = false;
      resetCamera();
      resetCosts();

      for (int level = 21; level <= 50; level++) {
        int unlocked = 0;
        if (level < unlockedLevels + 21) {
          unlocked = 1;
        }
        menuData[292 + (level * 4 + 2)] = (short) (1 - unlocked);
      }
      pushMenu(10);

      int selection;
      if ((selection = unlockedLevels - 1) >= 30) {
        selection = 29;
      }
      menuSelection = selection;
      return;
    }

    if (action == 10) {
      menuDone = true;
    }

    // Action 0 loads progress and starts a level; 10 and 11 close the menu, and 11 also opens
    // settings.
    if (action == 0) {
      bonusView = false;
      loadProgress();
      startLevel();
      loadingStartTime = currentTime;
      menuDone = true;
    }

    if (action == 11) {
      menuDone = true;
      openSettings();
    }

    if (action == 19) {
      bonusView = false;
      startMode(1);
      resetCamera();
      stageNumber = 1;
      worldNumber = 1;
    }

    // Actions 21-50 choose a level, e.g. action 34 gives level 14, world 2, stage 4, and the
    // loading times are set to now.
    if (action >= 21 && action <= 50) {
      selectedLevel = 1 + action - 21;
      worldNumber = (selectedLevel + 9) / 10;
      stageNumber = 1 + (selectedLevel - 1) % 10;
      loadingShowTime = currentTime;
      loadingStartTime = currentTime;
      menuDone = true;
    }

    if (action == 51) {
      bonusView = true;
      resetCosts();

      for (int level = 21; level <= 50; level++) {
        int value;
        // every fifth level except the last is marked specially
        if ((level - 21 + 1) % 5 == 0 && level < 50) {
          value = 2;
        }
        else {
          int unlocked = 0;
          if (level < unlockedLevels + 21) {
            unlocked = 1;
          }
          value = 1 - unlocked;
        }
        menuData[292 + (level * 4 + 2)] = (short) value;
      }
      pushMenu(10);
      menuSelection = 0;
      return;
    }
  }
}
