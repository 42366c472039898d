/*
 * Runs a MIDP game canvas whose state is all held in static fields shared by its static helpers.
 * The canvas draws only frames it asked for: requestPaint or waitForPaint set a flag, and paint
 * then calls renderFrame, which picks the loading box, loading screen, name entry, menu or scene.
 * Key events arrive in keyPressed and keyReleased, which queue indices shifted by 50. processKeys
 * later replays that queue into keysDown and the mode handlers. Data comes through one shared
 * DataInputStream from the resources "i", "l" and "b<n>", and options persist in the record store
 * "ropt". initOnce sets the start-up order, and mainLoaded gates the loading-screen ticks that
 * each resource open triggers.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

// Game canvas: sound playback, font and text drawing, clipping and triangle fill, frame timing,
// option and record storage, data stream reads, key state and the paint hook.
public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] crcTable;
    public static int pngPos;
    public static int pngLength;
    public static final byte[] PNG_TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static short[][] paletteTable;
    public static boolean paletteReady = false;
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[49331];
    public static boolean rotated;
    public static int frameWidth;
    public static int frameHeight;
    public static byte[] backBuffer = new byte[49331];
    public static Image[] images = new Image[979];
    /**
     * Sound state set by triggerSound and cleared by stopSound: the start clock, priority and
     * duration of the current sound, plus its loop count as passed to playMidi.
     */
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoops = 1;
    public static boolean[] soundLoaded;
    /**
     * Index of the sound recorded as playing; -1 tells stopSound that no player needs closing.
     */
    public static int soundIndex;
    public static byte[][] midiData;
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(final Player arg0, final String arg1, final Object arg2) {
        }
    };
    public static Player player;
    public static boolean initialized = false;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * Colour used by drawText for the shadow and outline passes.
     */
    public static int outlineColor;
    /**
     * Cache for applyFont: the Graphics, frame number and font index last applied, so setFont is
     * skipped when nothing changed.
     */
    public static int lastFontIndex = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    /**
     * Clip rectangle stored by setClip so that applyClip can put it back on the current Graphics.
     */
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    /**
     * Timer state advanced by updateTimer: clock is a smoothed millisecond count since timerStart,
     * and timeDelta is its last step.
     */
    public static int frameNumber;
    public static int clock;
    public static int clockTime;
    public static int timeDelta;
    public static boolean cursorBlink;
    public static int blinkTime;
    public static boolean gameTimePaused;
    public static int currentElapsed;
    public static int lastClock;
    public static int frameTimeCount;
    public static int averageFrameTime;
    public static int timerStart;
    public static int[] frameTimes = new int[4];
    /**
     * Seven persisted option bytes: triggerSound tests index 0 and vibrate tests index 1.
     */
    public static byte[] optionFlags;
    /**
     * Tables read by loadData from resource "i" and indexed at fixed offsets by the sound, string
     * and key helpers.
     */
    public static byte[] indexBytes;
    public static short[] indexShorts;
    public static int[] indexInts;
    public static boolean mainLoaded;
    public static boolean showLoadingBox;
    public static int loadingBoxCount;
    public static DataInputStream dataStream;
    public static String[] strings = new String[123];
    /**
     * Pending key events in arrival order, with keyQueuePressed telling press from release;
     * processKeys drains both.
     */
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean newKeyEvent;
    public static Graphics paintGraphics;
    /**
     * paintRequested lets paint render only frames asked for by requestPaint, and paintFinished
     * tells waitForPaint when that frame is done.
     */
    public static boolean paintRequested = false;
    public static boolean paintFinished;
    public static boolean gameDisplay;
    public static boolean forcedPaint;
    public static boolean frozen;
    public static boolean repaintScreen;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object lock = new Object();
    public static boolean introMode;
    public static boolean confirming;
    public static int stateTimer;
    public static int stateValue;
    public static int firstVisibleRow;
    public static boolean textInputShown;
    public static int animSpeed;
    public static int hudHeight;

    /**
     * Builds a player over the byte array midiData[index]. A loops value of 1 keeps the default
     * single play, 0 becomes -1 (endless) and any other value is passed on, so 3 calls
     * setLoopCount(3). Exceptions are swallowed.
     */
    private static void playMidi(final int index, final String mimeType, final int loops) {
        stopSound();
        try {
            GameScreen.player = Manager.createPlayer(new ByteArrayInputStream(GameScreen.midiData[index]), mimeType);
            GameScreen.player.prefetch();
            GameScreen.player.addPlayerListener(GameScreen.playerListener);
            int loopCount = loops;
            if (loops != 1) {
                if (loops == 0) {
                    loopCount = -1;
                }
                GameScreen.player.setLoopCount(loopCount);
            }
            GameScreen.player.start();
        }
        catch (Exception ex) {}
    }

    /**
     * The tone device must be realized before getControl can return its ToneControl; the sequence
     * bytes come from midiData[index].
     */
    private static void playTone(final int index) {
        stopSound();
        try {
            (GameScreen.player = Manager.createPlayer("device://tone")).realize();
            ((ToneControl)GameScreen.player.getControl("ToneControl")).setSequence(GameScreen.midiData[index]);
            GameScreen.player.start();
        }
        catch (Exception ex) {}
    }

    /**
     * Plays sound idx only when option flag 0 is set and the sound's type byte is non-zero. Type 1
     * goes to playMidi and type 11 to playTone. The start clock, priority, duration and loop count
     * are recorded for any non-zero type, even one with no matching case.
     */
    private static void triggerSound(final int idx, final int priority, final int loop) {
        final byte type = GameScreen.indexBytes[idx];
        if (GameScreen.optionFlags[0] != 0 && type != 0) {
            // a lower-priority sound does not interrupt one that is still playing
            if (priority < GameScreen.soundPriority) {
                // Example: soundLoops 2, soundDuration 500 and a start at clock 1000 block lower
                // priorities until clock 2000. A loop count of 0 or less blocks them for as long
                // as that sound stays recorded.
                if (GameScreen.soundLoops <= 0 || GameScreen.clock < GameScreen.soundStartTime + GameScreen.soundLoops * GameScreen.soundDuration) {
                    return;
                }
            }
            stopSound();
            // indexShorts from offset 748 maps a sound index to its entry in midiData.
            final short entry = GameScreen.indexShorts[748 + idx];
            switch (type) {
                case 1: {
                    playMidi(entry, "audio/midi", loop);
                    break;
                }
                case 11: {
                    playTone(entry);
                    break;
                }
            }
            // This recorded state feeds the priority test above and the index checks in
            // stopIfCurrent and stopIfActive.
            GameScreen.soundIndex = idx;
            GameScreen.soundStartTime = GameScreen.clock;
            GameScreen.soundPriority = priority;
            GameScreen.soundDuration = GameScreen.indexInts[6 + idx];
            GameScreen.soundLoops = loop;
        }
    }

    /**
     * Stops playback only when the given sound is the one recorded as current.
     */
    private static void stopIfCurrent(final int index) {
        if (index == GameScreen.soundIndex) {
            stopSound();
        }
    }

    private static void stopIfActive(final int slot) {
        if (GameScreen.soundLoaded[slot]) {
            // Example: a start of 10 and a length of 4 cover sound indices 10 to 13.
            final short start = GameScreen.indexShorts[746 + slot];
            // Stops the current sound only if its index falls in this item's range: start at
            // indexShorts[746 + slot], length at indexShorts[744 + slot].
            if (start <= GameScreen.soundIndex && start + GameScreen.indexShorts[744 + slot] > GameScreen.soundIndex) {
                stopSound();
            }
        }
    }

    /**
     * The timing fields are cleared even when no player is closed, so a later triggerSound call at
     * any priority passes the gate.
     */
    private static void stopSound() {
        GameScreen.soundStartTime = 0;
        GameScreen.soundPriority = 0;
        GameScreen.soundDuration = 0;
        // Only closes a player when one is recorded as playing; soundIndex of -1 means nothing is
        // playing.
        if (GameScreen.soundIndex != -1 && GameScreen.initialized) {
            try {
                GameScreen.player.stop();
                GameScreen.player.close();
            }
            catch (Exception ex) {}
            GameScreen.player = null;
            GameScreen.soundIndex = -1;
        }
    }

    /**
     * Returns the horizontal offset for an anchor, using the same bit values as MIDP Graphics:
     * HCENTER (0x1) gives half the width, RIGHT (0x8) the full width, anything else 0. For
     * example, width 40 centred gives 20.
     */
    private static int anchorX(final int anchor, final int width) {
        if ((anchor & 0x1) != 0x0) {
            return width >> 1;
        }
        if ((anchor & 0x8) != 0x0) {
            return width;
        }
        return 0;
    }

    /**
     * Vertical counterpart: VCENTER (0x2) gives half the height, BOTTOM (0x20) the full height,
     * and the top gives 0.
     */
    private static int anchorY(final int anchor, final int height) {
        if ((anchor & 0x2) != 0x0) {
            return height >> 1;
        }
        if ((anchor & 0x20) != 0x0) {
            return height;
        }
        return 0;
    }

    /**
     * The low 7 bits of font select the typeface, and bits 0x200 and 0x400 add effects. Both
     * effects may be set together, and all passes use the same anchor.
     */
    private static void drawText(final int font, final String text, final int x, final int y, final int anchor) {
        applyFont(GameScreen.paintGraphics, font & 0x7F);
        final int color = GameScreen.paintGraphics.getColor();
        GameScreen.paintGraphics.setColor(GameScreen.outlineColor);
        // Bit 0x200 draws a drop shadow one pixel down-left in outlineColor before the text itself.
        if ((font & 0x200) != 0x0) {
            GameScreen.paintGraphics.drawString(text, x - 1, y + 1, anchor);
        }
        // Bit 0x400 outlines the text by drawing it at the four neighbouring pixels before the
        // main pass.
        if ((font & 0x400) != 0x0) {
            GameScreen.paintGraphics.drawString(text, x - 1, y, anchor);
            GameScreen.paintGraphics.drawString(text, x, y - 1, anchor);
            GameScreen.paintGraphics.drawString(text, x + 1, y, anchor);
            GameScreen.paintGraphics.drawString(text, x, y + 1, anchor);
        }
        // The main text uses the colour that was on the Graphics before the call, not outlineColor.
        GameScreen.paintGraphics.setColor(color);
        GameScreen.paintGraphics.drawString(text, x, y, anchor);
    }

    /**
     * Width in pixels of text in the font chosen by the low 7 bits.
     */
    private static int measureText(final int font, final String text) {
        return getFont(font).stringWidth(text);
    }

    /**
     * Only indices 0, 1, 2 and 16 map to a font; any other index returns null.
     */
    private static Font getFont(final int font) {
        final int index = font & 0x7F;
        switch (index) {
            default: {
                return null;
            }
            case 0: {
                return GameScreen.boldFont;
            }
            case 1: {
                return GameScreen.plainFont;
            }
            case 2: {
                return GameScreen.largeFont;
            }
            case 16: {
                return GameScreen.smallFont;
            }
        }
    }

    /**
     * The cache is keyed on frame number as well as Graphics, and paint resets lastFontIndex to
     * -1. So the first drawText of each paint always calls setFont.
     */
    private static void applyFont(final Graphics g, final int font) {
        final int index = font & 0x7F;
        if (GameScreen.fontGraphics == g && GameScreen.fontFrame == GameScreen.frameNumber && GameScreen.lastFontIndex == index) {
            return;
        }
        GameScreen.fontGraphics = g;
        GameScreen.fontFrame = GameScreen.frameNumber;
        GameScreen.lastFontIndex = index;
        g.setFont(getFont(index));
    }

    /**
     * Mirrors getFont's index mapping and returns -1 for an index with no font.
     */
    private static int getFontHeight(final int font) {
        final int index = font & 0x7F;
        switch (index) {
            default: {
                return -1;
            }
            case 0: {
                return GameScreen.boldFont.getHeight();
            }
            case 1: {
                return GameScreen.plainFont.getHeight();
            }
            case 2: {
                return GameScreen.largeFont.getHeight();
            }
            case 16: {
                return GameScreen.smallFont.getHeight();
            }
        }
    }

    /**
     * Stores the rectangle before applying it, so the fields always hold the last clip set through
     * here.
     */
    private static void setClip(final int x, final int y, final int width, final int height) {
        GameScreen.clipX = x;
        GameScreen.clipY = y;
        GameScreen.screenWidth = width;
        GameScreen.screenHeight = height;
        applyClip();
    }

    private static void applyClip() {
        GameScreen.paintGraphics.setClip(GameScreen.clipX, GameScreen.clipY, GameScreen.screenWidth, GameScreen.screenHeight);
    }

    /**
     * The span runs from the smaller x up to but not including the larger one. For example, x1 5
     * and x2 2 become fillRect(2, y, 3, 1), covering 2, 3 and 4, while equal ends draw nothing.
     */
    private static void drawHLine(int x1, final int y, int x2) {
        if (x2 < x1) {
            final int swap = x1;
            x1 = x2;
            x2 = swap;
        }
        GameScreen.paintGraphics.fillRect(x1, y, x2 - x1, 1);
    }

    /**
     * Same rule vertically: the run covers y1 up to but not including y2 after ordering.
     */
    private static void drawVLine(final int x, int y1, int y2) {
        if (y2 < y1) {
            final int swap = y1;
            y1 = y2;
            y2 = swap;
        }
        GameScreen.paintGraphics.fillRect(x, y1, 1, y2 - y1);
    }

    /**
     * Fills a triangle as horizontal spans: the upper part runs between edges 1-2 and 1-3, the
     * lower part between edges 2-3 and 1-3.
     */
    private static void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        // sort the vertices from top to bottom
        if (y2 < y1) {
            final int ty = y2;
            y2 = y1;
            y1 = ty;
            final int tx = x2;
            x2 = x1;
            x1 = tx;
        }
        if (y3 < y2) {
            final int ty = y3;
            y3 = y2;
            y2 = ty;
            final int tx = x3;
            x3 = x2;
            x2 = tx;
        }
        // The third compare-swap finishes the sort, so from here y1 <= y2 <= y3 and each x stays
        // with its own y.
        if (y2 < y1) {
            final int ty = y2;
            y2 = y1;
            y1 = ty;
            final int tx = x2;
            x2 = x1;
            x1 = tx;
        }
        // Returns early only when the whole triangle lies above row 0 or below row 160; horizontal
        // extent is not tested.
        if (y3 < 0 || y1 > 160) {
            return;
        }
        final int dy12 = y2 - y1;
        final int dy13 = y3 - y1;
        final int dy23 = y3 - y2;
        // edge slopes in 8.8 fixed point
        int slope12 = 0;
        int slope13 = 0;
        int slope23 = 0;
        if (dy12 != 0) {
            // Example: x1 0, x2 10 and dy12 5 give (10 << 8) / 5 = 512, which is 2 pixels per row.
            // A zero height leaves the slope 0, and that edge's loop then runs no rows.
            slope12 = (x2 - x1 << 8) / dy12;
        }
        if (dy13 != 0) {
            slope13 = (x3 - x1 << 8) / dy13;
        }
        if (dy23 != 0) {
            slope23 = (x3 - x2 << 8) / dy23;
        }
        // Accumulated x offsets from x1 in 8.8 fixed point; >> 8 drops the fraction when a span is
        // drawn.
        int edge12 = 0;
        int edge13 = 0;
        for (int y = y1; y < y2; ++y) {
            drawHLine(x1 + (edge12 >> 8), y, x1 + (edge13 >> 8));
            edge12 += slope12;
            edge13 += slope13;
        }
        // edge23 starts from x2, but edge13 keeps its value from the upper loop, so the long edge
        // stays continuous across y2. Row y3 itself is never drawn.
        int edge23 = 0;
        for (int y = y2; y < y3; ++y) {
            drawHLine(x2 + (edge23 >> 8), y, x1 + (edge13 >> 8));
            edge23 += slope23;
            edge13 += slope13;
        }
    }

    /**
     * Records the wall-clock origin that every later elapsed time is measured from; resetTime then
     * sets clock to the time since that origin.
     */
    private static void initTimer() {
        GameScreen.timerStart = (int)System.currentTimeMillis();
        GameScreen.clock = 0;
        GameScreen.currentElapsed = 0;
        GameScreen.lastClock = 0;
        resetTime();
    }

    /**
     * Clears frame counting and the four-entry history, so updateTimer's average starts again from
     * one sample.
     */
    private static void resetTime() {
        GameScreen.frameNumber = 0;
        GameScreen.frameTimeCount = 0;
        GameScreen.timeDelta = 0;
        GameScreen.clockTime = 0;
        GameScreen.gameTimePaused = false;
        GameScreen.clock = (int)System.currentTimeMillis() - GameScreen.timerStart;
        for (int i = 0; i < 4; ++i) {
            GameScreen.frameTimes[i] = 0;
        }
        GameScreen.cursorBlink = true;
        GameScreen.blinkTime = 0;
    }

    // advances the smoothed game clock from the average of the last frame times
    private static void updateTimer() {
        ++GameScreen.frameNumber;
        GameScreen.lastClock = GameScreen.clock;
        // Milliseconds since timerStart, truncated to int like timerStart itself.
        GameScreen.currentElapsed = (int)System.currentTimeMillis() - GameScreen.timerStart;
        // Difference between real elapsed time and the previous smoothed clock, used below to
        // detect a jump of more than one second.
        final int realStep = GameScreen.currentElapsed - GameScreen.lastClock;
        // Shifts the history left so frameTimes[3] holds the newest elapsed time and frameTimes[0]
        // the oldest.
        for (int i = 0; i < 3; ++i) {
            GameScreen.frameTimes[i] = GameScreen.frameTimes[i + 1];
        }
        GameScreen.frameTimes[3] = GameScreen.currentElapsed;
        if (GameScreen.frameTimeCount < 4) {
            ++GameScreen.frameTimeCount;
        }
        if (GameScreen.frameTimeCount > 1) {
            // Averages over the recorded frame times: with frameTimeCount at 4, (now - frameTimes[0]) /
            // 3 is the mean of the last three frame intervals; the first call has only one sample
            // and so yields 0.
            GameScreen.averageFrameTime = (GameScreen.currentElapsed - GameScreen.frameTimes[4 - GameScreen.frameTimeCount]) / (GameScreen.frameTimeCount - 1);
        }
        else {
            GameScreen.averageFrameTime = 0;
        }
        GameScreen.timeDelta = GameScreen.clock;
        // The clock first advances by the average frame time, then moves a quarter of the way
        // toward real time. Example: clock 1000, average 30 and elapsed 1050 give 1030 plus (20 >>
        // 2) = 1035, so timeDelta is 35.
        GameScreen.clock += GameScreen.averageFrameTime;
        GameScreen.clock += GameScreen.currentElapsed - GameScreen.clock >> 2;
        GameScreen.timeDelta = GameScreen.clock - GameScreen.timeDelta;
        // A real gap of over a second either way, such as after a suspend, advances the step by
        // only 10 ms; a negative step is clamped to 0.
        if (realStep < -1000 || realStep > 1000) {
            GameScreen.timeDelta = 10;
        }
        if (GameScreen.timeDelta < 0) {
            GameScreen.timeDelta = 0;
        }
        // clockTime adds up steps only while the game view is shown and game time is not paused.
        if (GameScreen.gameDisplay && !GameScreen.gameTimePaused) {
            GameScreen.clockTime += GameScreen.timeDelta;
        }
        // Toggles cursorBlink once more than 300 ms of smoothed clock has passed since the last
        // toggle.
        if (GameScreen.clock - GameScreen.blinkTime > 300) {
            GameScreen.cursorBlink = !GameScreen.cursorBlink;
            GameScreen.blinkTime = GameScreen.clock;
        }
    }

    /**
     * Any stored record that is missing or not exactly 7 bytes long is replaced by defaults with
     * flags 0 and 1 set and the rest 0.
     */
    private static void loadOptions() {
        GameScreen.optionFlags = readRecord("ropt");
        if (GameScreen.optionFlags == null || GameScreen.optionFlags.length != 7) {
            GameScreen.optionFlags = new byte[7];
            for (int i = 0; i < 7; ++i) {
                GameScreen.optionFlags[i] = 0;
            }
            GameScreen.optionFlags[0] = 1;
            GameScreen.optionFlags[1] = 1;
        }
        // Flag 0, which triggerSound requires, is cleared after every load, so sound starts off
        // whatever was saved.
        GameScreen.optionFlags[0] = 0;
    }

    /**
     * Stores the seven option bytes as record 1 of "ropt" through writeRecord.
     */
    private static void saveOptions() {
        writeRecord("ropt", GameScreen.optionFlags);
    }

    /**
     * Reads resource "i" in a fixed order: 2 bytes, 1062 big-endian shorts, then 217 big-endian
     * ints. An IOException leaves the later tables partly filled.
     */
    private static void loadData() {
        try {
            openDataStream("i", 0L);
            GameScreen.indexBytes = new byte[2];
            readFully(0, 2, GameScreen.indexBytes);
            GameScreen.indexShorts = new short[1062];
            for (int i = 0; i < 1062; ++i) {
                GameScreen.indexShorts[i] = GameScreen.dataStream.readShort();
            }
            GameScreen.indexInts = new int[217];
            for (int j = 0; j < 217; ++j) {
                GameScreen.indexInts[j] = GameScreen.dataStream.readInt();
            }
            closeDataStream();
        }
        catch (IOException ex) {}
    }

    /**
     * Chooses what to draw in order: a forced paint first (loading box or loading screen), then
     * name entry, then the menu when the game view is off, otherwise the scene.
     */
    private static void renderFrame() {
        if (GameScreen.forcedPaint) {
            if (GameScreen.showLoadingBox) {
                int dots = 0;
                String text = GameScreen.strings[19];
                // Appends 1 + loadingBoxCount % 3 dots, so successive boxes cycle through 1, 2 and
                // 3 dots.
                while (dots < 1 + GameScreen.loadingBoxCount % 3) {
                    text = new StringBuffer().append(text).append('.').toString();
                    ++dots;
                }
                ++GameScreen.loadingBoxCount;
                // The width is measured on strings[19] plus three dots, plus a quarter of that. A
                // 80-pixel measure gives 100, so the box keeps one size whatever the dot count.
                final int boxWidth = measureText(0, new StringBuffer().append(GameScreen.strings[19]).append("...").toString()) + (measureText(0, new StringBuffer().append(GameScreen.strings[19]).append("...").toString()) >> 2);
                final int fontHeight = GameScreen.boldFont.getHeight();
                // The box is two font heights tall, from 1.5 heights above row 80 to half a height
                // below it; 64 and 80 are half of the default 128 by 160 area.
                final int boxY = 80 - (fontHeight >> 1) - fontHeight;
                GameScreen.paintGraphics.setColor(0);
                // The first rectangle is drawn one pixel left and two pixels down from the box, as
                // an offset backing.
                GameScreen.paintGraphics.fillRect(64 - (boxWidth >> 1) - 1, boxY + 2, boxWidth, fontHeight << 1);
                GameScreen.paintGraphics.setColor(0);
                GameScreen.paintGraphics.fillRect(64 - (boxWidth >> 1), boxY, boxWidth, fontHeight << 1);
                GameScreen.paintGraphics.setColor(10327168);
                GameScreen.paintGraphics.drawRect(64 - (boxWidth >> 1), boxY, boxWidth, fontHeight << 1);
                GameScreen.paintGraphics.setColor(10327168);
                // Anchor 36 is BOTTOM|LEFT, and x comes from the three-dot width. So the text's
                // left edge stays fixed while the dot count changes.
                drawText(0, text, 64 - (measureText(0, new StringBuffer().append(GameScreen.strings[19]).append("...").toString()) >> 1), 80, 36);
                // The flag is cleared so that each drawLoadingBox call produces exactly one box
                // frame.
                GameScreen.showLoadingBox = false;
            }
            else {
                drawLoadingScreen();
            }
        }
        else if (GameScreen.textInputShown) {
            drawNameEntry();
        }
        else if (!GameScreen.gameDisplay) {
            drawMenu();
        }
        else {
            paintScene();
        }
    }

    /**
     * Does nothing until initOnce sets mainLoaded; after that, each resource opening through
     * openDataStream advances the timer and calls updateLoadingScreen.
     */
    private static void loadingStep(final int state, final int offset) {
        if (!GameScreen.mainLoaded) {
            return;
        }
        updateTimer();
        updateLoadingScreen();
    }

    /**
     * Sets the flag that renderFrame checks and forces one synchronous paint through waitForPaint.
     */
    private static void drawLoadingBox() {
        GameScreen.showLoadingBox = true;
        waitForPaint();
    }

    /**
     * When the canvas is hidden, sound stops, openIngameMenu is called if the game view is shown,
     * and frozen is set.
     */
    public final void hideNotify() {
        if (GameScreen.introMode && !GameScreen.confirming) {
            // Sends the key with index indexShorts[17] through keyPressed, which adds back the 50
            // subtracted here.
            GameScreen.instance.keyPressed(GameScreen.indexShorts[17] - 50);
        }
        stopSound();
        if (GameScreen.gameDisplay) {
            openIngameMenu();
        }
        GameScreen.frozen = true;
    }

    /**
     * Clears queued and held keys so that nothing pressed while hidden stays down, then marks the
     * screen for repainting and clears frozen.
     */
    public final void showNotify() {
        resetKeys();
        GameScreen.repaintScreen = true;
        if (GameScreen.introMode && !GameScreen.confirming) {
            GameScreen.instance.keyPressed(GameScreen.indexShorts[17] - 50);
        }
        GameScreen.frozen = false;
    }

    /**
     * Returns record 1 of the named store, or null when the store does not exist (opened without
     * create) or the read fails; the store is closed in a separate step either way.
     */
    private static byte[] readRecord(final String name) {
        RecordStore store = null;
        byte[] record = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            record = store.getRecord(1);
        }
        catch (Exception ex) {}
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return record;
    }

    /**
     * Creates the store if needed, then adds the first record or overwrites record 1. It returns
     * false only when the open or the write throws.
     */
    private static boolean writeRecord(final String name, final byte[] data) {
        RecordStore store = null;
        boolean written = true;
        try {
            store = RecordStore.openRecordStore(name, true);
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            byteArrayOutputStream.write(data, 0, data.length);
            final byte[] byteArray = byteArrayOutputStream.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            }
            else {
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
        }
        catch (Exception ex) {
            written = false;
        }
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        }
        catch (Exception ex2) {}
        return written;
    }

    /**
     * Deletes the whole named store, ignoring any failure such as the store being absent.
     */
    private static void deleteRecord(final String name) {
        try {
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception ex) {}
    }

    /**
     * Closes and clears the shared stream; calling it with no stream open does nothing.
     */
    private static void closeDataStream() {
        if (GameScreen.dataStream != null) {
            try {
                GameScreen.dataStream.close();
            }
            catch (Exception ex) {}
            GameScreen.dataStream = null;
        }
    }

    /**
     * Only one resource stream exists at a time: opening a new one closes the previous one. The
     * offset is consumed by repeated skip calls, because skip may skip fewer bytes than asked.
     */
    private static void openDataStream(final String name, long offset) {
        try {
            loadingStep(4, (int)offset);
            closeDataStream();
            final DataInputStream dataStream = new DataInputStream(GameScreen.instance.getClass().getResourceAsStream(new StringBuffer("/").append(name).toString()));
            for (; offset > 0L; offset -= dataStream.skip(offset)) {}
            GameScreen.dataStream = dataStream;
        }
        catch (Exception ex) {}
    }

    /**
     * Loops because a single read may return fewer bytes than requested.
     */
    private static void readFully(int offset, int length, final byte[] buffer) throws IOException {
        while (length > 0) {
            final int read = GameScreen.dataStream.read(buffer, offset, length);
            offset += read;
            length -= read;
        }
    }

    /**
     * Repeats skip until count bytes have been skipped, since each call may skip fewer.
     */
    private static void skipBytes(long count) throws IOException {
        while (count > 0L) {
            count -= GameScreen.dataStream.skip(count);
        }
    }

    /**
     * Reads length bytes from resource "b" plus the file number (file 3 opens "/b3") at the given
     * offset. A supplied buffer is reused when it is at least length long.
     */
    private static byte[] readBytes(final int file, final int offset, final int length, byte[] buffer) {
        if (buffer == null || buffer.length < length) {
            buffer = new byte[length];
        }
        try {
            openDataStream(new StringBuffer("b").append(file).toString(), offset);
            readFully(0, length, buffer);
            closeDataStream();
        }
        catch (IOException ex) {}
        return buffer;
    }

    /**
     * length counts bytes and each pair forms one big-endian short, so bytes 0x01 and 0x02 give
     * 258. The raw bytes go into a fresh array, not the supplied buffer.
     */
    private static short[] readShorts(final int file, final int offset, final int length, short[] buffer) {
        if (buffer == null || buffer.length < length >> 1) {
            buffer = new short[length >> 1];
        }
        final byte[] bytes = readBytes(file, offset, length, null);
        for (int i = 0; i < length; i += 2) {
            buffer[i >> 1] = (short)(((bytes[i] & 0xFF) << 8) + (bytes[i + 1] & 0xFF));
        }
        return buffer;
    }

    /**
     * Vibrates through GameMidlet.display only when option flag 1 is set.
     */
    private static void vibrate(final int duration) {
        if (GameScreen.optionFlags[1] != 0) {
            GameMidlet.display.vibrate(duration);
        }
    }

    private static void clearStrings(final int group) {
        // indexShorts from offset 30 holds the start index of each string group; a group ends where
        // the next one starts.
        for (int i = GameScreen.indexShorts[30 + group]; i < GameScreen.indexShorts[30 + (group + 1)]; ++i) {
            GameScreen.strings[i] = null;
        }
    }

    /**
     * A non-null first entry marks the group as loaded. Otherwise the group's strings are read in
     * order as UTF entries from resource "l", starting at byte offset indexInts[group].
     */
    private static void loadStrings(final int group) {
        if (GameScreen.strings[GameScreen.indexShorts[30 + group]] != null) {
            return;
        }
        try {
            openDataStream("l", GameScreen.indexInts[group]);
            for (int i = GameScreen.indexShorts[30 + group]; i < GameScreen.indexShorts[30 + (group + 1)]; ++i) {
                GameScreen.strings[i] = GameScreen.dataStream.readUTF();
            }
            closeDataStream();
        }
        catch (Exception ex) {}
    }

    /**
     * Replaces only the first "%" followed by index, cutting two characters at the match. For
     * example, "Score %1" with "42" and index 1 gives "Score 42"; text without the marker is
     * returned unchanged.
     */
    private static String replacePlaceholder(final String text, final String replacement, final int index) {
        final int pos;
        if ((pos = text.indexOf(new StringBuffer("%").append(index).toString())) == -1) {
            return text;
        }
        return new StringBuffer().append(text.substring(0, pos)).append(replacement).append(text.substring(pos + 2, text.length())).toString();
    }

    /**
     * Empties the event queue and marks all 110 key slots as up.
     */
    private static void resetKeys() {
        GameScreen.keyQueueLength = 0;
        for (int i = 0; i < 110; ++i) {
            GameScreen.keysDown[i] = false;
        }
    }

    // key codes are shifted by 50 so that they index the key state table
    public final void keyPressed(int keyCode) {
        // The time of the last press is stored, and any thread waiting on lock is woken before the
        // key is checked.
        GameScreen.lastKeyTime = (int)System.currentTimeMillis();
        synchronized (GameScreen.lock) {
            GameScreen.lock.notifyAll();
        }

        int tooHigh;
        // Only codes from -50 to 59 are accepted; shifted by 50 they land on indices 0 to 109 of
        // keysDown.
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        else {
            tooHigh = 0;
        }
        int tooLow;
        if (keyCode < -50) {
            tooLow = 1;
        }
        else {
            tooLow = 0;
        }
        if (!((tooHigh | tooLow) != 0x0)) {
            GameScreen.newKeyEvent = true;
            // With 19 or more events pending, the queue and held keys are cleared first, so the
            // queue never exceeds its 20 slots.
            if (GameScreen.keyQueueLength >= 0x13) {
                resetKeys();
            }
            keyCode += 50;
            GameScreen.keyQueue[GameScreen.keyQueueLength] = keyCode;
            GameScreen.keyQueuePressed[GameScreen.keyQueueLength] = true;
            ++GameScreen.keyQueueLength;
            // Key indices 43 and 44 get a release queued right after the press, so they never stay
            // held; the 50 is removed again because keyReleased adds it back.
            if (matchesKey(keyCode, 44) || matchesKey(keyCode, 43)) {
                keyReleased(keyCode - 50);
            }
        }
    }

    /**
     * Queues a release using the same range check, shift and overflow reset as keyPressed.
     */
    public final void keyReleased(int keyCode) {
        int tooHigh;
        if (keyCode + 50 >= 110) {
            tooHigh = 1;
        }
        else {
            tooHigh = 0;
        }
        int tooLow;
        if (keyCode < -50) {
            tooLow = 1;
        }
        else {
            tooLow = 0;
        }
        if (!((tooHigh | tooLow) != 0x0)) {
            GameScreen.newKeyEvent = true;
            if (GameScreen.keyQueueLength >= 0x13) {
                resetKeys();
            }
            keyCode += 50;
            GameScreen.keyQueue[GameScreen.keyQueueLength] = keyCode;
            GameScreen.keyQueuePressed[GameScreen.keyQueueLength] = false;
            ++GameScreen.keyQueueLength;
        }
    }

    /**
     * Replays events in arrival order. A press marks the key down and goes to the text-input, menu
     * or game handler by mode. A release counts only if the key was marked down, and reaches
     * handleKeyHold only in the game view.
     */
    private static void processKeys() {
        for (int i = 0; i < GameScreen.keyQueueLength; ++i) {
            final int key = GameScreen.keyQueue[i];
            if (GameScreen.keyQueuePressed[i]) {
                GameScreen.keysDown[key] = true;
                if (GameScreen.textInputShown) {
                    textInputKeyPressed(key);
                }
                else if (!GameScreen.gameDisplay) {
                    menuKeyPressed(key);
                }
                else {
                    handleKeyPress(key);
                }
            }
            else if (GameScreen.keysDown[key]) {
                GameScreen.keysDown[key] = false;
                if (!GameScreen.textInputShown && GameScreen.gameDisplay) {
                    handleKeyHold(key);
                }
            }
        }
        GameScreen.keyQueueLength = 0;
    }

    // values of 65536 and above pack a count (high half) and a table offset (low half)
    private static boolean isKeyDown(final int key) {
        if (key < 65536) {
            return GameScreen.keysDown[key];
        }
        // Example: 0x00030010 checks the three key indices stored at indexShorts[16], [17] and
        // [18].
        for (int i = 0; i < key >> 16; ++i) {
            if (GameScreen.keysDown[GameScreen.indexShorts[(key & 0xFFFF) + i]]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same packing as isKeyDown: a plain value must equal key, while a packed value
     * matches any of its count indices in indexShorts.
     */
    private static boolean matchesKey(final int key, final int wanted) {
        if (wanted < 65536) {
            return key == wanted;
        }
        for (int i = 0; i < wanted >> 16; ++i) {
            if (GameScreen.indexShorts[(wanted & 0xFFFF) + i] == key) {
                return true;
            }
        }
        return false;
    }

    /**
     * Key indices 98 to 107 are the MIDP codes KEY_NUM0 to KEY_NUM9 (48 to 57) shifted by 50, so
     * they map to digits 0 to 9; other keys give -1.
     */
    private static int digitKeyIndex(final int key) {
        final int digit;
        if ((digit = key - 98) >= 0 && digit <= 9) {
            return digit;
        }
        return -1;
    }

    /**
     * serviceRepaints makes the requested paint finish before this returns.
     */
    private void requestPaint() {
        GameScreen.paintFinished = false;
        GameScreen.paintRequested = true;
        repaint();
        serviceRepaints();
    }

    /**
     * System repaints that were not requested only reset the font cache and draw nothing; a
     * requested one renders through renderFrame with g as the target.
     */
    public final void paint(final Graphics g) {
        GameScreen.lastFontIndex = -1;
        if (!GameScreen.paintRequested) {
            return;
        }
        GameScreen.paintRequested = false;
        GameScreen.paintGraphics = g;
        renderFrame();
        GameScreen.paintFinished = true;
    }

    /**
     * Returns at once when the previous frame has not finished, so forced paints never overlap.
     */
    private static void waitForPaint() {
        if (!GameScreen.paintFinished) {
            return;
        }
        GameScreen.repaintScreen = false;
        GameScreen.forcedPaint = true;
        GameScreen.instance.requestPaint();
        // Yields until paint has finished drawing, keeping the forcedPaint flag set for that frame
        // only.
        do {
            try {
                Thread.yield();
            }
            catch (Exception ex) {}
        } while (!GameScreen.paintFinished);
        GameScreen.forcedPaint = false;
    }

    /**
     * The order matters: timer, options and data for sound, title, game and string group 0 are set
     * up while mainLoaded is false, so resource opens in that phase skip the loading-screen tick.
     * The tile group load after the flag is set does tick it.
     */
    private static void initOnce() {
        // Runs once; mainLoaded also lets loadingStep start updating the timer and the loading screen.
        if (GameScreen.mainLoaded) {
            return;
        }
        initTimer();
        loadOptions();
        loadSound(0);
        initTitle();
        initGame();
        loadStrings(0);
        GameScreen.mainLoaded = true;
        loadTileGroup(0);
    }
}
