import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * All state is static, so each layout overwrites the shared textbox arrays and only one textbox
 * layout exists at a time.
 */
public class MrGame extends GameCanvas implements Runnable {
    public static boolean p_lb_fillScreen;
    public static Graphics p_activeGraphics;
    public static boolean p_inGame;
    public static boolean p_gameDisplay;
    // textbox
    public static String p_tb_text;
    /**
     * p_tb_stuff holds six-short text entries and one-short markers. p_tb_lines holds the top y of
     * each line. p_tb_images holds four shorts per image: id, x, y and height. Going past 840, 140
     * or 80 shorts throws ArrayIndexOutOfBoundsException.
     */
    public static short p_tb_stuff[] = new short[840];
    public static short p_tb_lines[] = new short[140];
    public static short p_tb_images[] = new short[80];
    public static int p_tb_stuffCount;
    public static int p_tb_imageCount;
    public static int p_tb_lineCount;
    public static int p_tb_realLineCount;
    public static int p_tb_boxSizeHeight;
    public static int p_tb_stuffHeight;
    public static int p_tb_avgLinesPerPage;
    public static int p_tb_currenBoxId;
    public static boolean p_tb_oldBehavior;
    public static int p_tbBackupId;
    public static int tb_maxLines;
    public static int tb_numLines;
    public static int tb_numPages;
    public static int tb_lScrollLine;
    public static int p_tbBackupFont;
    public static int p_tbBackupWidth;
    public static int p_tbBackupHeight;
    public static String p_tbBackupString;
    public static boolean p_tbBackupEmulateOld;
    public static int p_tbBorderX;
    public static int p_tbBorderY;
    public static int p_tbBorderWidth;
    public static int p_tbBorderHeight;
    public static int p_tbTextX;
    public static int p_tbTextY;
    public static int p_tbMaxLineWidth;
    public static int p_tbFont;
    public static int p_tbCurrentLine;
    public static boolean tb_loadFinished;
    // calendar
    public static int p_cal_secs;
    public static int p_cal_day;
    public static int p_cal_month;
    public static int p_cal_year;
    public static String p_cal_tmpstr;
    // text input
    public static String p_textinputString;
    public static boolean p_textinputTypedAnything;

    /**
     *  Lays out a textbox and counts its lines and pages.
     *
     */
    public static void p_tb_make(int font, String text, int boxWidth, int boxHeight, boolean backup) {
        // Layout runs two pixels narrower than boxWidth.
        p_tb2_make(-1, font, text, boxWidth - 2, boxHeight, backup, true);
        // The minimum of 1 covers boxes shorter than one font line.
        tb_maxLines = boxHeight / gfx_getFontHeight(font);
        if (tb_maxLines < 1) {
            tb_maxLines = 1;
        }
        tb_numLines = p_tb_realLineCount;
        tb_numPages = 1;
        // A page ends at the first line a full box height below the page top. That page's last
        // line starts the next page, so pages overlap by one line. p_tbCurrentLine is used as
        // scratch here and is left at the last page top.
        for (int i_p_tb = 1; i_p_tb < p_tb_realLineCount; i_p_tb++) {
            if (p_tb_lines[i_p_tb] - p_tb_lines[p_tbCurrentLine] >= p_tb_boxSizeHeight) {
                p_tbCurrentLine = i_p_tb - 1;
                tb_numPages++;
            }
        }
        // Scrolling stops at the first line of the last page.
        tb_lScrollLine = p_tb_lineCount - 1;
    }

    /**
     *  Splits the text into words, font changes and images and stores their positions.
     *
     */
    public static void p_tb2_make(int boxId, int font, String text, int boxWidth, int boxHeight, boolean backup, boolean emulateOld) {
        p_tbCurrentLine = 0;
        p_tb_realLineCount = 0;
        // The clock is truncated to int, and the difference is cast back, so elapsed milliseconds
        // stay right across wraparound.
        int lastLoadDrawTime = (int) System.currentTimeMillis();
        boolean waitLoadAndDraw = false;
        tb_loadFinished = false;
        if (backup) {
            p_tbBackupId = boxId;
            p_tbBackupFont = font;
            p_tbBackupWidth = boxWidth;
            p_tbBackupHeight = boxHeight;
            p_tbBackupString = text;
            p_tbBackupEmulateOld = emulateOld;
        }
        p_tb_currenBoxId = boxId;
        p_tb_oldBehavior = emulateOld;
        p_tb_text = null;
        p_tb_text = text;
        p_tb_boxSizeHeight = boxHeight;
        p_tb_stuffCount = 0;
        p_tb_lineCount = 0;
        p_tbMaxLineWidth = 0;
        int stuffCount = 0;
        int indexCount = 0;
        int itemX = 0;
        int lineY = 0;
        int fontHeight = gfx_getFontHeight(font);
        int spaceWidth = gfx_stringWidth(font, " ");
        int lineHeight = 0;
        // Old mode starts centered, otherwise left.
        int align = emulateOld ? 2 : 0;
        p_tb_lines[0] = 0;
        int lineCount = 1;
        int cursorX = 0;
        int rightEdge = boxWidth;
        int imageCount = 0;
        //  free area beside a floating image
        int floatLeft = cursorX;
        int floatRight = rightEdge;
        int floatBottom = -1;
        int imageCenterFrom = 0;
        int imageAlignFrom = 0;
        int wordWidth = 0;
        int stuffCenterFrom = 0;
        boolean alignChanged = false;
        int stuffAlignFrom = 0;
        int lineStartX = 0;
        int lineEndX = 0;
        int nextAlign = align;
        int length = text.length();

        while (indexCount < length) {
            //  keep the loading box alive while outside the game display
            if ((!p_inGame || !p_gameDisplay && p_inGame) && (int) (System.currentTimeMillis() - lastLoadDrawTime) > 250 && !waitLoadAndDraw) {
                mrg_drawLoadingBox();
                lastLoadDrawTime = (int) System.currentTimeMillis();
            }
            char ch = text.charAt(indexCount);
            indexCount++;
            boolean newLine = false;
            boolean hardBreak = false;
            switch (ch) {
                case '\n': //  new line
                {
                    // Beside a float, a break first moves down so the next line starts at
                    // floatBottom. With floatBottom 50, lineHeight 12 and lineY 20, lineY becomes
                    // 38 and then 50.
                    if (lineY < floatBottom - lineHeight) {
                        lineY = floatBottom - lineHeight;
                    }
                    floatBottom = -1;
                    newLine = true;
                    hardBreak = true;
                }
                break;
                case '\u0013': //  font
                case '\u0019': //  image
                case '\u001b': //  font color
                case '\u001c': //  floating image
                {
                    int posimg = indexCount - 1;
                    //  get identifier
                    int tagId = 0;
                    // The tag id is the decimal digits up to ':'. A tag without ':' runs off the
                    // end and throws StringIndexOutOfBoundsException.
                    for (; text.charAt(indexCount) != ':'; indexCount++) {
                        tagId = tagId * 10 + (text.charAt(indexCount) - '0');
                    }
                    indexCount++;
                    if (ch != '\u0019' && ch != '\u001c') {
                        if (ch == '\u001b') {
                            // Color markers share the negative range with font markers, offset by
                            // 16383. A color change does not alter widths or the line height.
                            p_tb_stuff[stuffCount++] = (short) -(tagId + 1 + 16383);
                            break;
                        }
                        p_tb_stuff[stuffCount++] = (short) -(tagId + 1);
                        font = tbi_getFont(boxId, tagId);
                        spaceWidth = gfx_stringWidth(font, " ");
                        fontHeight = gfx_getFontHeight(font);
                        if (cursorX == lineStartX) {
                            lineHeight = fontHeight;
                        }
                        break;
                    }
                    //  get size
                    int imageSize = tbi_getImageSize(boxId, tagId);
                    // The size is packed with width in the high 16 bits and height in the low 16,
                    // both read unsigned, so 0x00200010 gives 32 by 16.
                    int picwidth = (char) (imageSize >> 16);
                    int picheight = (char) imageSize;

                    if (ch == '\u0019') {
                        itemX = cursorX;
                        cursorX += picwidth;
                        // An overflowing inline image goes back to its tag and is retried on the
                        // next line. An image wider than the whole box stays where it is.
                        if (cursorX > rightEdge && boxWidth >= picwidth) {
                            //  retry the image on the next line
                            indexCount = posimg;
                            newLine = true;
                            break;
                        }
                        //  register image
                        p_tb_images[imageCount++] = (short) tagId;
                        p_tb_images[imageCount++] = (short) itemX;
                        p_tb_images[imageCount++] = (short) lineY;
                        p_tb_images[imageCount++] = (short) picheight;
                        if (lineHeight < picheight) {
                            lineHeight = picheight;
                        }
                        lineEndX = cursorX;
                        if (indexCount == length) {
                            newLine = true;
                        }
                        break;
                    }
                    // Floating images are placed only at the start of a line. Anywhere else the
                    // line is broken and the tag is parsed again.
                    if (cursorX == 0) {
                        switch (align) {
                            case 0:
                                itemX = 0;
                                floatLeft = picwidth;
                                cursorX = floatLeft;
                                break;
                            case 1:
                                itemX = boxWidth - picwidth;
                                floatRight = itemX;
                                rightEdge = floatRight;
                                break;
                            case 2:
                                itemX = (boxWidth - picwidth) / 2;
                                lineHeight = picheight;
                                newLine = true;
                                hardBreak = true;
                                // Nothing flows beside a centered floating image, so one extra
                                // line start is added per font height it covers. This lets
                                // scrolling stop inside the image.
                                for (int _i = fontHeight; _i < picheight; _i += fontHeight) {
                                    p_tb_lines[lineCount] = (short) (lineY + _i);
                                    lineCount++;
                                }
                                break;
                            default:
                                break;
                        }
                        lineStartX = cursorX;
                        // Text keeps flowing beside the image until lineY passes this bottom,
                        // which includes a 2-pixel gap.
                        floatBottom = lineY + picheight + 2;

                        //  register image
                        p_tb_images[imageCount++] = (short) tagId;
                        p_tb_images[imageCount++] = (short) itemX;
                        p_tb_images[imageCount++] = (short) lineY;
                        p_tb_images[imageCount++] = (short) picheight;
                        // Moving both markers past the floating image keeps it out of the line's
                        // horizontal shift and vertical centering.
                        imageCenterFrom = imageCount;
                        imageAlignFrom = imageCount;
                        break;
                    }
                    //  floating image only at the start of a line
                    newLine = true;
                    hardBreak = true;
                    indexCount = posimg;
                }
                break;
                case '\u0014':
                case '\u0015':
                case '\u0016': //  align
                    alignChanged = true;
                    // Codes 0x14, 0x15 and 0x16 give align 0 (left), 1 (right) and 2 (center),
                    // matching the shifts applied below.
                    nextAlign = ch - 20;
                    // Text already on the line forces a break when center ends, and, in old mode
                    // only, when right turns to left. Other changes let the next part share the
                    // line.
                    if (emulateOld && align == 1 && nextAlign == 0 && cursorX > lineStartX) {
                        newLine = true;
                    }
                    if (align == 2 && nextAlign != 2 && cursorX > lineStartX) {
                        newLine = true;
                    }
                    break;
                default:
                    if (ch == ' ') // delimiter
                    {
                        // A space at line start is dropped, and a run of spaces counts as one
                        // space width.
                        if (cursorX > lineStartX) {
                            cursorX += spaceWidth;
                        }

                        //  skip further spaces
                        while (indexCount < length && text.charAt(indexCount) == ' ') {
                            indexCount++;
                        }
                    } else //  text
                    {
                        indexCount--;
                        int posimg = indexCount;

                        //  last position where the text still fits
                        int lastpos = -1;

                        //  horizontal free space
                        int freespace = rightEdge - cursorX;
                        boolean breakAfterWord = false;
                        int fullLineSpace = floatRight - floatLeft;
                        // Text is measured from posimg to each delimiter in turn, so several
                        // space-separated words can form one entry. lastpos keeps the furthest
                        // delimiter that still fitted.
                        for (; indexCount <= length; indexCount++) {
                            int ch2 = indexCount == length ? -1 : (int) text.charAt(indexCount);

                            //  is there valid delimiter?
                            if (ch2 == ' ' || ch2 == '\n'
                                    || ch2 == '\t' // tab
                                    || ch2 >= '\u0013'
                                    && ch2 <= '\u001c' // any control sign in textbox
                                    || ch2 == -1) // end of text
                            {
                                int width = gfx_stringWidth(font, text.substring(posimg, indexCount));
                                if (width > freespace) {
                                    //  move the last word to the next line
                                    if (lastpos >= 0) {
                                        indexCount = lastpos;
                                        // When the overflowing remainder would fit a full-width
                                        // line, the line ends right after this entry.
                                        if (ch2 == ' ' && width - wordWidth < fullLineSpace) {
                                            breakAfterWord = true;
                                        }
                                        break;
                                    }
                                    //  the word fits on an empty line
                                    if (freespace < fullLineSpace && width < fullLineSpace) {
                                        indexCount = posimg;
                                        newLine = true;
                                        break;
                                    }
                                    //  cut the word
                                    indexCount = posimg + 1;
                                    int cutWidth;
                                    int prevWidth = cutWidth = gfx_stringWidth(font, text.substring(posimg, indexCount));
                                    for (; cutWidth < freespace; cutWidth = gfx_stringWidth(font, text.substring(posimg, indexCount))) {
                                        indexCount++;
                                        prevWidth = cutWidth;
                                    }
                                    wordWidth = prevWidth;
                                    if (posimg == --indexCount) {
                                        if (cutWidth < fullLineSpace) {
                                            newLine = true;
                                            break;
                                        }
                                        indexCount++;
                                        wordWidth = gfx_stringWidth(font, text.substring(posimg, indexCount));
                                    }
                                    break;
                                }
                                lastpos = indexCount;
                                wordWidth = width;
                                if (ch2 != ' ') {
                                    //  drop trailing spaces
                                    for (; text.charAt(indexCount - 1) == ' '; indexCount--) {}
                                    int trimmedWidth = 0;
                                    if (indexCount > posimg) {
                                        trimmedWidth = gfx_stringWidth(font, text.substring(posimg, indexCount));
                                    }
                                    wordWidth = trimmedWidth;
                                    break;
                                }
                            }
                        }
                        if (!newLine) {
                            itemX = cursorX;
                            cursorX += wordWidth;
                            lineEndX = cursorX;

                            //  register text
                            p_tb_stuff[stuffCount++] = (short) (posimg);
                            p_tb_stuff[stuffCount++] = (short) (indexCount - posimg);
                            p_tb_stuff[stuffCount++] = (short) (itemX);
                            p_tb_stuff[stuffCount++] = (short) (lineY);
                            p_tb_stuff[stuffCount++] = (short) (wordWidth);
                            p_tb_stuff[stuffCount++] = (short) fontHeight;

                            if (breakAfterWord) {
                                newLine = true;
                            }

                            //  get maximum line height
                            if (lineHeight < fontHeight) {
                                lineHeight = fontHeight;
                            }
                        }
                    }
                    break;
            }

            if (indexCount == length) {
                newLine = true;
            }

            //  apply the alignment of the finished part
            if (alignChanged || newLine) {
                if (p_tbMaxLineWidth < cursorX) {
                    p_tbMaxLineWidth = cursorX;
                }
                if (align != 0) {
                    // Right alignment shifts by all the free space and center by half, rounded up.
                    // With rightEdge 100 and lineEndX 70 that is 30 or 15.
                    int shift = rightEdge - lineEndX;
                    if (align == 2) {
                        shift = (shift + 1) / 2;
                    }
                    while (stuffAlignFrom < stuffCount) {
                        // Markers take one short and text entries six, so the walk steps by 1 or
                        // 6.
                        if (p_tb_stuff[stuffAlignFrom] >= 0) {
                            p_tb_stuff[stuffAlignFrom + 2] += shift;
                            stuffAlignFrom += 6;
                            continue;
                        }
                        //  font identifier
                        stuffAlignFrom++;
                    }
                    for (; imageAlignFrom < imageCount; imageAlignFrom += 4) {
                        p_tb_images[imageAlignFrom + 1] += shift;
                    }
                    // After a right-aligned part, later text on this line may only use the gap to
                    // its left.
                    if (align == 1) {
                        p_tbMaxLineWidth = rightEdge;
                        cursorX = lineStartX;
                        rightEdge = cursorX + shift;
                    } else if (nextAlign == 1) {
                        cursorX = lineEndX;
                    } else {
                        cursorX = lineStartX;
                        rightEdge -= lineEndX;
                    }
                } else {
                    // Left-aligned parts never move, so the markers just skip past them.
                    stuffAlignFrom = stuffCount;
                    imageAlignFrom = imageCount;
                }
                lineStartX = cursorX;
                alignChanged = false;
                align = nextAlign;
            }

            if (newLine) {
                //  center text vertically
                while (stuffCenterFrom < stuffCount) {
                    if (p_tb_stuff[stuffCenterFrom] >= 0) {
                        // Shorter items are centered in the line: lineHeight 20 and font height 12
                        // add 4 to y.
                        p_tb_stuff[stuffCenterFrom + 3] += (lineHeight - p_tb_stuff[stuffCenterFrom + 5]) / 2;
                        stuffCenterFrom += 6;
                        continue;
                    }
                    stuffCenterFrom++;
                }

                //  center images vertically
                for (; imageCenterFrom < imageCount; imageCenterFrom += 4) {
                    p_tb_images[imageCenterFrom + 2] += (lineHeight - p_tb_images[imageCenterFrom + 3]) / 2;
                }

                lineY += lineHeight;
                if (hardBreak) {
                    lineY += 0;
                }
                // The next line starts at the current font's height and grows with taller fonts or
                // images.
                lineHeight = fontHeight;

                //  below the floating image?
                if (lineY > floatBottom) {
                    cursorX = 0;
                    rightEdge = boxWidth;
                    floatLeft = 0;
                    floatRight = boxWidth;
                } else {
                    cursorX = floatLeft;
                    rightEdge = floatRight;
                }
                lineStartX = cursorX;
                lineEndX = cursorX;

                //  register
                p_tb_lines[lineCount] = (short) lineY;
                lineCount++;
            }
        }

        //  add lines beside a remaining floating image
        while (lineY <= floatBottom) {
            lineY += fontHeight;
            p_tb_lines[lineCount] = (short) lineY;
            lineCount++;
        }

        p_tb_stuffHeight = lineY;
        p_tb_stuffCount = stuffCount;
        p_tb_imageCount = imageCount;
        p_tb_realLineCount = lineCount;
        int linesPerPage = 0;
        if (p_tb_stuffHeight > 0) {
            // The average line height divides the box height: 120 over 10 lines gives 12, so a box
            // of 60 holds 5.
            linesPerPage = boxHeight / (p_tb_stuffHeight / p_tb_realLineCount);
        }

        //  save avg lines per page
        p_tb_avgLinesPerPage = linesPerPage;

        //  find the first line of the last page
        while (lineCount > 1) {
            lineCount--;

            if (p_tb_lines[p_tb_realLineCount - 1] - p_tb_lines[lineCount - 1] > boxHeight) {
                lineCount++;
                break;
            }
        }

        p_tb_lineCount = lineCount;

        tb_loadFinished = true;
        p_lb_fillScreen = false;
    }

    /**
     *  This method draws the textbox on the current display
     *
     */
    public static void tb_draw(int font, int x, int y, int current_line) {
        if (!tb_loadFinished) {
            return;
        }
        int currectColor = p_activeGraphics.getColor();
        int previousFont = font;
        int stuffPos = 0;
        int imagePos = 0;
        // current_line is drawn at y. Only items lying wholly within p_tb_boxSizeHeight are drawn.
        int box = p_tb_lines[current_line];
        while (stuffPos < p_tb_stuffCount) {
            // Markers above the view are still applied so font and color are right. Entries are
            // stored top to bottom, so the first one below the box ends the loop.
            if (p_tb_stuff[stuffPos] >= (short) 0) {
                int dy = p_tb_stuff[stuffPos + 3] - box;
                if (dy >= 0 && dy <= p_tb_boxSizeHeight - p_tb_stuff[stuffPos + 5]) {
                    dy += y;
                    int drawX = x + p_tb_stuff[stuffPos + 2];
                    int textStart = p_tb_stuff[stuffPos];
                    // Anchor 20 is Graphics.TOP | Graphics.LEFT.
                    gfx_drawString(font, p_tb_text.substring(textStart, textStart + p_tb_stuff[stuffPos + 1]), drawX, dy, 20);
                } else if (dy >= 0) {
                    break;
                }
                stuffPos += 6;
            } else {
                // A negative entry is a marker. A value of -(id+1) changes the font and
                // -(id+1+16383) changes the color, so any id of 0x3fff or more is read as a color.
                // Id 0 restores the font passed in, or the color active when drawing began.
                int extra = -p_tb_stuff[stuffPos] - 1;
                if (extra < 0x3fff) {
                    font = 0 == extra ? previousFont : tbi_getFont(p_tb_currenBoxId, extra);
                } else {
                    extra -= 0x3fff;
                    p_activeGraphics.setColor(0 == extra ? currectColor : tbi_getFontColor(p_tb_currenBoxId, extra));
                }
                stuffPos++;
            }
        }

        //  draw all images to the screen
        imagePos = 0;
        while (imagePos < p_tb_imageCount) {
            // Images are also stored top to bottom, so the first one below the box ends this loop.
            int dy = p_tb_images[imagePos + 2] - box;
            if (dy >= 0 && dy <= p_tb_boxSizeHeight - p_tb_images[imagePos + 3]) {
                int drawX = x + p_tb_images[imagePos + 1];
                tbi_drawImage(p_tb_currenBoxId, p_tb_images[imagePos], drawX, dy + y);
            } else if (dy >= 0) {
                break;
            }
            imagePos += 4;
        }

        //  reset pre drawing color
        p_activeGraphics.setColor(currectColor);
    }

    /**
     * This lays out the text inside the padding, then fits the border to it. Bits 1 and 2 trim the
     * border horizontally. Bits 4 and 8 trim it vertically, but only when the text fits one page.
     */
    public static void p_tb_makeBordered(int font, String text, int x, int y, int width, int height, int padX, int padY, int align, boolean backup) {
        // make
        p_tb_make(font, text, width - (padX << 1), height - (padY << 1), backup);

        // set border
        p_tbBorderX = x + padX;
        p_tbBorderY = y + padY;
        p_tbBorderWidth = width - (padX << 1);
        p_tbBorderHeight = height - (padY << 1);

        // set text coordinate
        p_tbTextX = p_tbBorderX;
        p_tbTextY = p_tbBorderY;

        // center text Y
        int stuffHeight = p_tb_stuffHeight;
        if (stuffHeight < p_tbBorderHeight) {
            p_tbTextY = p_tbTextY + (p_tbBorderHeight >> 1) - (stuffHeight >> 1);
        }

        // if align
        if (align != 0) {
            // only a single page is fitted vertically
            if (tb_numPages == 1) {
                // get up/down free space
                int freeY = height - (padY << 1) - stuffHeight;

                // up and down?
                if ((align & 4) != 0 && (align & 8) != 0) {
                    p_tbBorderY += freeY >> 1;
                    p_tbBorderHeight -= freeY;
                } // down
                else if ((align & 4) != 0) {
                    p_tbTextY = p_tbBorderY + p_tbBorderHeight - stuffHeight;
                    p_tbBorderY = p_tbTextY;
                    p_tbBorderHeight = stuffHeight;
                } // up
                else if ((align & 8) != 0) {
                    p_tbTextY = p_tbBorderY;
                    p_tbBorderHeight = stuffHeight;
                }

            }
            // get left/right free space
            int freeX = width - (padX << 1) - p_tbMaxLineWidth;
            if ((align & 1) != 0 && (align & 2) != 0) {
                p_tbBorderX += freeX >> 1;
                p_tbBorderWidth -= freeX;
            } else if ((align & 1) != 0) {
                p_tbBorderX += freeX >> 1;
                p_tbBorderWidth -= freeX >> 1;
            } else if ((align & 2) != 0) {
                p_tbBorderWidth -= freeX >> 1;
            }
        }
        // correct a border left x,y
        p_tbBorderX -= padX;
        p_tbBorderY -= padY;
        // correct a border width and height
        p_tbBorderWidth += padX << 1;
        p_tbBorderHeight += padY << 1;

        p_tbFont = font;
        // Every bordered box starts at its first line.
        p_tbCurrentLine = 0;
    }

    /**
     * Code 2 scrolls down and 4 scrolls up. At either end the line is clamped and false is
     * returned. Other codes return true and do not move.
     */
    public static boolean p_tb_changeLine(int line) {
        // change one line down
        if (line == 2) {
            p_tbCurrentLine++;
            if (p_tbCurrentLine > tb_lScrollLine) {
                p_tbCurrentLine = tb_lScrollLine;
                return false;
            }
            return true;
        } // change one line up
        else if (line == 4) {
            p_tbCurrentLine--;
            if (p_tbCurrentLine < 0) {
                p_tbCurrentLine = 0;
                return false;
            }
            return true;
        }

        return true;
    }

    /**
     * Code 1 goes to the next page and 3 to the previous one. It returns false when there is none.
     */
    public static boolean p_tb_changePage(int p_tb_x1) {
        // next page
        if (p_tb_x1 == 1) {
            for (int i = p_tbCurrentLine + 1; i < p_tb_realLineCount; i++) {
                // need switch page?
                if (p_tb_lines[i] - p_tb_lines[p_tbCurrentLine] >= p_tb_boxSizeHeight) {
                    // The last line of the old page becomes the new top.
                    p_tbCurrentLine = i - 1;
                    return true;
                }
            }
        }
        // previous page
        if (p_tb_x1 == 3) {
            // This moves up to the highest line whose page reaches the line below the current top.
            for (int j = p_tbCurrentLine; j >= 0; j--) {
                // need switch page?
                if (p_tb_lines[p_tbCurrentLine + 1] - p_tb_lines[j] >= p_tb_boxSizeHeight) {
                    p_tbCurrentLine = j;
                    return true;
                }
            }
            return false;
        }
        return false;
    }
    // calendar

    public static void p_cal_setTime(int p_cal_time) {
        // Days are counted in March-based years, so the leap day falls last: 1461 days per four
        // years and 153 per five months. The offset sums to 719483.
        int tmp = 718812 + 730 - 28 - 31;
        // / and % truncate toward zero, so a negative time gives negative seconds.
        p_cal_day = tmp + p_cal_time / 86400;
        p_cal_secs = p_cal_time % 86400;
        p_cal_year = (p_cal_day * 4 + 3) / 1461;
        p_cal_day -= (p_cal_year * 1461) / 4;
        p_cal_month = (p_cal_day * 5 + 2) / 153;
        p_cal_day += 1 - ((p_cal_month * 153) + 2) / 5;
        // Month indexes 10 and 11 belong to the next year. Day 306 of a March year gives index
        // (306*5+2)/153 = 10 and day 1, which becomes month 1 of year + 1.
        tmp = p_cal_month / 10;
        p_cal_month += 3 - 12 * tmp;
        p_cal_year += tmp;
    }

    public static void p_cal_fmt(int index, int val, int size) {
        String s = new StringBuffer().append(val).toString();
        p_cal_tmpstr = txt_stringParam(p_cal_tmpstr, s, index);
    }

    public static String cal_format(String fmt) {
        p_cal_tmpstr = fmt;
        // Placeholders 1 to 6 take year, month, day, hours, minutes and seconds.
        p_cal_fmt(1, p_cal_year, 4);
        p_cal_fmt(2, p_cal_month, 2);
        p_cal_fmt(3, p_cal_day, 2);
        p_cal_fmt(4, p_cal_secs / 3600, 2);
        p_cal_fmt(5, p_cal_secs / 60 % 60, 2);
        p_cal_fmt(6, p_cal_secs % 60, 2);
        return p_cal_tmpstr;
    }
    // text input

    public static void mrp_textinput_checkDefault() {
        // The first call clears the preset text, and later calls leave it alone.
        if (!p_textinputTypedAnything) {
            p_textinputTypedAnything = true;
            p_textinputString = "";
        }
    }
}
