import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

public class MrGame extends GameCanvas implements Runnable {

    // Music/sound
    public static int p_soundCurrentStartTime = 0;
    public static int p_soundCurrentPriority = 0;
    public static int p_soundCurrentLength = 0;
    public static int p_soundCurrentLooping = 1;
    public static boolean[] p_soundGroupLoaded;
    public static int sfx_currentindex;
    public static byte[][] mediasounds;
    public static Player lastSound;
    public static boolean p_soundSystemInited = false;

    // Font
    public static Font hack_font_b1 = Font.getFont(0, 0, 8);
    public static Font hack_font_b2 = Font.getFont(64, 1, 0);
    public static Font hack_font_b3 = Font.getFont(64, 1, 16);
    public static Font hack_font_sm = Font.getFont(0, 0, 8);

    // GFX
    public static int p_bgColor;
    public static int p_fonts_activeFont = -1;
    public static int p_fonts_activeFrame = -1;
    public static Graphics p_fonts_activeGraphics = null;
    public static int p_clip_x = 0;
    public static int p_clip_y = 0;
    public static int p_clip_width = 240;
    public static int p_clip_height = 299;

    // Time
    public static int frameNum;
    public static int smoothtime;
    public static int gametime;
    public static int timedelta;
    public static boolean cursorBlink;
    public static int p_lastCursorBlink;
    public static boolean gametimePaused;
    public static int p_realtime;
    public static int p_lasttime;
    public static int p_timebufferlen;
    public static int p_mspf;
    public static int p_starttime;
    public static int[] p_timebuffer = new int[4];

    public static byte[] p_options;
    public static byte[] p_indexTable1;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;

    public static boolean mainTextLoaded;

    public static boolean p_lb_fillScreen;
    public static int p_loadingBoxCounter;

    // Data file
    public static DataInputStream p_currentFile;

    // all our texts are stored here, preloaded from string table
    public static String[] p_allTexts = new String[122];

    public static Graphics p_activeGraphics;

    public static boolean p_gameDisplay;
    public static boolean p_forcedPaint;
    public static boolean p_paused;

    public static boolean repaintScreen;
    public static boolean repaintAll;

    public static MrGame p_mrgame;
    public static boolean p_em_introMode;
    public static boolean p_em_confirming;
    public static boolean p_textinputDisplay;

	public static void playToneSound(int idx, int looping) {
		sfx_stopAll();
		try {
			lastSound = Manager.createPlayer("device://tone");
			lastSound.realize();
			((ToneControl) lastSound.getControl("ToneControl"))
					.setSequence(mediasounds[idx]);
			lastSound.start();
		} catch (Exception e) {
		}

	}

	public static void p_playSound(int sfxid, int priority, int looping) {
		byte sfxType = p_indexTable1[sfxid];

		// sound volume off or no sound type
		if (p_options[0] == 0 || sfxType == 0) {
			return;
		}
		// a higher priority sound is still playing
		if (priority < p_soundCurrentPriority) {
			// A lower priority request is dropped while the current sound runs. Looping <= 0
			// counts as running forever. Otherwise the sound ends at start + looping * length on
			// the smoothtime clock, so start 1000, length 500 and looping 2 block requests until
			// 2000. Equal or higher priority always interrupts.
			if (p_soundCurrentLooping <= 0
					|| smoothtime < p_soundCurrentStartTime
							+ p_soundCurrentLooping * p_soundCurrentLength) {
				return;
			}
		}

		sfx_stopAll();

		short mediaId = p_indexTable2[302 + sfxid];
		switch (sfxType) {
		case 1:
			playMediaSound(mediaId, "audio/midi", looping);
			break;
		case 3:
			playMediaSound(mediaId, "audio/x-wav", looping);
			break;
		case 4:
			playMediaSound(mediaId, "audio/amr", looping);
			break;
		case 9:
			playMediaSound(mediaId, "audio/mpeg", looping);
			break;
		case 16:
			playMediaSound(mediaId, "audio/mp4", looping);
			break;
		case 11:
			playToneSound(mediaId, looping);
		}

		sfx_currentindex = sfxid;

		// Recorded after starting, so the next request is compared against this sound.
		p_soundCurrentStartTime = smoothtime;
		p_soundCurrentPriority = priority;
		p_soundCurrentLength = p_indexTable3[6 + sfxid];
		p_soundCurrentLooping = looping;
	}

	public static void sfx_stop(int idx) {
		if (idx == sfx_currentindex)
			sfx_stopAll();
	}

	public static void sfx_stopGroup(int grpIdx) {
		if (p_soundGroupLoaded[(int) grpIdx]) {
			// A group's sounds take ids grpOffset to grpOffset + grpSize - 1. Only a current sound
			// in that range is stopped.
			short grpOffset = p_indexTable2[300 + grpIdx];
			short grpSize = p_indexTable2[298 + grpIdx];

			if (grpOffset <= sfx_currentindex
					&& grpOffset + grpSize > sfx_currentindex) {
				sfx_stopAll();
			}
		}
	}

	/**
	 * Resetting the priority to 0 lets any priority play after a stop.
	 */
	public static void sfx_stopAll() {
		// Reset for new sound
		p_soundCurrentStartTime = 0;
		p_soundCurrentPriority = 0;
		p_soundCurrentLength = 0;

		// The player is touched only while a sound is current. Setting the index to -1 makes
		// repeat calls skip it.
		if (sfx_currentindex != -1 && p_soundSystemInited) {
			try {
				lastSound.stop();
				lastSound.close();
			} catch (Exception e) {
			}
			lastSound = null;
			sfx_currentindex = -1;
		}
	}

	public static int gfx_getAlignX(int align, int dim) {
		if ((align & Graphics.HCENTER) != 0) {
			return dim >> 1;
		} else if ((align & Graphics.RIGHT) != 0) {
			return dim;
		} else {
			return 0;
		}
	}

	public static int gfx_getAlignY(int align, int dim) {
		if ((align & Graphics.VCENTER) != 0) {
			return dim >> 1;

		} else if ((align & Graphics.BOTTOM) != 0) {
			return dim;

		} else {
			return 0;

		}
	}

	/**
	 * In fontType, the low 7 bits pick the font, 0x200 adds a shadow and 0x400 an outline, both in
	 * p_bgColor. The text is drawn last in the caller's color so it lies on top.
	 */
	public static void gfx_drawString(int fontType, String text, int xPos,
			int yPos, int align) {

		p_setFont(p_activeGraphics, fontType & 0x7f);

		int old_colorBackUp = p_activeGraphics.getColor();
		p_activeGraphics.setColor(p_bgColor);

		if ((fontType & 0x200) != 0) {
			/* shadow */
			p_activeGraphics.drawString(text, xPos - 1, yPos + 1, align);
		}
		if ((fontType & 0x400) != 0) {
			/* outline */
			p_activeGraphics.drawString(text, xPos - 1, yPos, align);
			p_activeGraphics.drawString(text, xPos, yPos - 1, align);
			p_activeGraphics.drawString(text, xPos + 1, yPos, align);
			p_activeGraphics.drawString(text, xPos, yPos + 1, align);
		}

		p_activeGraphics.setColor(old_colorBackUp);
		p_activeGraphics.drawString(text, xPos, yPos, align);
	}

	public static int gfx_stringWidth(int fontType, String s) {
		return p_getFont(fontType).stringWidth(s);
	}

	/**
	 * Only ids 0, 1, 2 and 16 have fonts. Other ids give null here and -1 from gfx_getFontHeight.
	 */
	public static Font p_getFont(int fontId) {
		switch (fontId & 0x7f) {
		case 0:
			return hack_font_b1;
		case 1:
			return hack_font_b2;
		case 2:
			return hack_font_b3;
		case 16:
			return hack_font_sm;
		default:
			return null;
		}
	}

	public static void p_setFont(Graphics g, int fontType) {
		int fontId = fontType & 0x7f;
		// The key includes frameNum, so setFont is issued again at least once per frame on each
		// Graphics, even for the same font id.
		if (p_fonts_activeGraphics != g || p_fonts_activeFrame != frameNum
				|| p_fonts_activeFont != fontId) {
			p_fonts_activeGraphics = g;
			p_fonts_activeFrame = frameNum;
			p_fonts_activeFont = fontId;
			g.setFont(p_getFont(fontId));
		}
	}

	public static int gfx_getFontHeight(int fontType) {
		
		switch (fontType & 0x7f) {
		case 0:
			return hack_font_b1.getHeight();
		case 1:
			return hack_font_b2.getHeight();
		case 2:
			return hack_font_b3.getHeight();
		case 16:
			return hack_font_sm.getHeight();
		}
		return -1;
	}

	public static void gfx_setClip(int x, int y, int width, int height) {

		p_clip_x = x;
		p_clip_y = y;
		p_clip_width = width;
		p_clip_height = height;
		p_resumeClip();

	}

	public static void p_resumeClip() {
		p_activeGraphics
				.setClip(p_clip_x, p_clip_y, p_clip_width, p_clip_height);
	}

	/**
	 * Intersects the request with the stored clip without changing it, so p_resumeClip can restore
	 * it. With the default 240x299 clip, (-10, 5, 50, 400) becomes (0, 5, 40, 294).
	 */
	public static void p_setSubClip(int x, int y, int width, int height) {
		int right = x + width;
		int bottom = y + height;
		if (x < p_clip_x)
			x = p_clip_x;
		if (y < p_clip_y)
			y = p_clip_y;
		if (right > p_clip_width + p_clip_x)
			right = p_clip_width + p_clip_x;
		if (bottom > p_clip_height + p_clip_y)
			bottom = p_clip_height + p_clip_y;
		p_activeGraphics.setClip(x, y, right - x, bottom - y);
	}

	/**
	 * The fillRect width is x1 - x0, so the end pixel is not drawn and equal ends draw nothing.
	 */
	public static void gfx_drawHLine(int x0, int y, int x1) {
		int t;
		// Swap x0 and x1 if x1 < x0
		if (x1 < x0) {
			t = x0;
			x0 = x1;
			x1 = t;
		}
		p_activeGraphics.fillRect(x0, y, x1 - x0, 1);
	}

	public static void gfx_drawVLine(int x, int y0, int y1) {
		int t;
		// Swap y0 and y1 if y1 < y0
		if (y1 < y0) {
			t = y0;
			y0 = y1;
			y1 = t;
		}
		p_activeGraphics.fillRect(x, y0, 1, y1 - y0);
	}

	public static void gfx_fillTriangle(int x0, int y0, int x1, int y1, int x2,
			int y2) {
		int a, b, c, y, x1t, x2t, yt;
		int t, y1_m, y2_m;
		// Sort coordinates by Y order (y2 >= y1 >= y0)
		if (y1 < y0) {
			t = y0;
			y0 = y1;
			y1 = t;
			t = x0;
			x0 = x1;
			x1 = t;
		}
		if (y2 < y1) {
			t = y1;
			y1 = y2;
			y2 = t;
			t = x1;
			x1 = x2;
			x2 = t;
		}
		if (y1 < y0) {
			t = y0;
			y0 = y1;
			y1 = t;
			t = x0;
			x0 = x1;
			x1 = t;
		}

		// Check if entire triangle is offscreen
		if (y2 < 0 || y0 > 299)
			return;

		y1_m = y1 - y0;
		y2_m = y2 - y0;
		yt = y2 - y1;

		// Edge slopes are in 8.8 fixed point, as x change per row times 256: 10 px over 20 rows
		// gives 128. Flat edges get 0 instead of a division by zero.
		if (y1_m != 0)
			a = ((x1 - x0) << 8) / y1_m;
		else
			a = 0;

		if (y2_m != 0)
			b = ((x2 - x0) << 8) / y2_m;
		else
			b = 0;

		if (yt != 0)
			c = ((x2 - x1) << 8) / yt;
		else
			c = 0;

		// 8-bit fixed point offsets from the starting x of each edge
		x1t = 0;
		x2t = 0;

		// Rows y0 to y2 - 1 are filled. The upper part spans edges 0-1 and 0-2.
		for (y = y0; y < y1; y++) {
			gfx_drawHLine(x0 + (x1t >> 8), y, x0 + (x2t >> 8));
			x1t += a;
			x2t += b;
		}
		// Only the short edge restarts, at x1. x2t keeps following the long edge 0-2.
		x1t = 0;
		for (y = y1; y < y2; y++) {
			gfx_drawHLine(x1 + (x1t >> 8), y, x0 + (x2t >> 8));
			x1t += c;
			x2t += b;
		}
	}

	public static void gfx_drawTriangle(int x0, int y0, int x1, int y1, int x2,
			int y2) {
		p_activeGraphics.drawLine(x0, y0, x1, y1);
		p_activeGraphics.drawLine(x1, y1, x2, y2);
		p_activeGraphics.drawLine(x2, y2, x0, y0);
	}

	/*
	 * Fills a right triangle with edges aligned to the x and y axes with the
	 * orientation defined by the given points (x0,y0) and (x1,y1)
	 */
	public static void gfx_fillRightTriangle(int x0, int y0, int x1, int y1) {
		int step, abs_step;
		int xx, yy, xi, yi, acc;
		yi = y1 - y0;
		xi = x1 - x0;

		if (xi == 0 || yi == 0) {
			return;
		}
		// Check if either coordinates are backwards (ignoring direction)
		int sign_x = 1;
		int sign_y = 1;
		int abs_xi = xi;
		int abs_yi = yi;
		if (xi < 0) {
			sign_x = -1;
			abs_xi = -xi;
		}
		if (yi < 0) {
			sign_y = -1;
			abs_yi = -yi;
		}

		// Bands run along the longer leg, and each band is one pixel shorter on the shorter leg,
		// so the right angle sits at (x0,y0). A zero leg has already returned, so the divisions
		// are safe.
		if (abs_yi < abs_xi) {
			step = (xi << 8) / abs_yi; // abs_yi != 0 due to yi check above
			abs_step = step;
			acc = x0 << 8;
			// For a negative step the first band must lie before the start point, so acc begins
			// one step back.
			if (step < 0) {
				abs_step = -step;
				acc -= abs_step;
			}
			for (int i = yi; i != 0; i -= sign_y) {
				yy = y0;
				int h = i;
				if (i < 0) {
					h = -i;
					yy -= h;
				}
				// Precedence makes this (abs_step + (acc & 255)) >> 8, so each band's width
				// includes the carried fraction and neighbouring bands meet without gaps. For
				// (0,0) to (20,10), step is 512 and the bands are (0,0,2,10), (2,0,2,9) ...
				// (18,0,2,1).
				p_activeGraphics.fillRect(acc >> 8, yy, abs_step + (acc & 255) >> 8,
						h);
				acc += step;
			}
		} else {
			step = (yi << 8) / abs_xi;
			abs_step = step;
			acc = y0 << 8;
			if (step < 0) {
				abs_step = -step;
				acc -= abs_step;
			}
			for (int i = xi; i != 0; i -= sign_x) {
				xx = x0;
				int w = i;
				if (i < 0) {
					w = -i;
					xx -= w;
				}
				p_activeGraphics.fillRect(xx, acc >> 8, w,
						abs_step + (acc & 255) >> 8);
				acc += step;
			}
		}
	}

	/**
	 * Gives a 2x2 pixel pen by drawing the line at four one-pixel offsets.
	 */
	public static void gfx_drawThickLineAA(int x0, int y0, int x1, int y1) {
		int dx, dy;

		/* Draws the line four times, shifted by one pixel in x and y */
		for (dx = 0; dx <= 1; dx++) {
			for (dy = 0; dy <= 1; dy++) {
				p_activeGraphics.drawLine(x0 + dx, y0 + dy, x1 + dx, y1 + dy);
			}
		}
	}

	public static void mrp_initTime() {
		p_starttime = (int) System.currentTimeMillis();
		smoothtime = 0;
		p_realtime = 0;
		p_lasttime = 0;

		mrg_resetTime();
	}

	public static void mrg_resetTime() {

		frameNum = 0;
		p_timebufferlen = 0;
		timedelta = 0;
		gametime = 0;
		gametimePaused = false;
		smoothtime = (int) System.currentTimeMillis() - p_starttime;

		for (int i = 0; i < 4; i++) {
			p_timebuffer[i] = 0;
		}
		cursorBlink = true;
		p_lastCursorBlink = 0;
	}

	public static void mrp_doTime() {
		frameNum++;
		p_lasttime = smoothtime;

		p_realtime = (int) System.currentTimeMillis() - p_starttime;
		// Measured against the previous smoothed time, not the previous real time.
		int realtime_diff = p_realtime - p_lasttime;

		// Fill timebuffer with new value and roll
		for (int i = 0; i < 3; i++)
			p_timebuffer[i] = p_timebuffer[i + 1];
		p_timebuffer[3] = p_realtime;

		if (p_timebufferlen < 4) {
			p_timebufferlen++;
		}

		// average ms per frame over the buffered frames
		if (p_timebufferlen > 1) {
			// Average over up to four buffered times: 0, 40, 80, 120 gives (120 - 0) / 3 = 40 ms
			// per frame. With one sample there is no interval, so it stays 0.
			p_mspf = (p_realtime - p_timebuffer[4 - p_timebufferlen])
					/ (p_timebufferlen - 1);
		} else {
			p_mspf = 0;
		}

		timedelta = smoothtime;
		smoothtime += p_mspf;
		// smoothtime first advances by the average frame time, then closes a quarter of its gap to
		// real time. At 1000 with mspf 40 and real time 1080 it becomes 1040 + 10 = 1050, so
		// timedelta is 50.
		smoothtime += (p_realtime - smoothtime) >> 2;
		timedelta = smoothtime - timedelta;

		/* Replace the delta after a jump of more than a second */
		if (realtime_diff < -1000 || realtime_diff > 1000) {
			timedelta = 10;
		}

		/* Never let the delta go negative */
		if (timedelta < 0)
			timedelta = 0;

		/* Increment game time if applicable */
		if (p_gameDisplay == true) {
			if (gametimePaused == false) {
				gametime += timedelta;
			}
		}

		if (smoothtime - p_lastCursorBlink > 300) {
			cursorBlink = !cursorBlink;
			p_lastCursorBlink = smoothtime;
		}
	}

	/* Option loading */
	public static void p_loadOptions() {
		p_options = mrg_loadData("ropt");

		// A stored record of any length but 7 is replaced by defaults: options 0 and 1 set to 1,
		// the rest 0.
		if (p_options == null || p_options.length != 7) {
			p_options = new byte[7];

			for (int i = 0; i < p_options.length; i++)
				p_options[i] = 0;

			p_options[0] = 1;
			p_options[1] = 1;
		}
		// Option 0 is cleared on every load, defaults included, so p_playSound plays nothing until
		// it is set again.
		p_options[0] = 0;
	}

	public static void mrg_saveOptions() {
		mrg_saveData("ropt", p_options);
	}

	/* Loading and preparing index table */
	public static void p_loadIndexTables() {
		try {
			// File "i" holds 2 bytes, then 616 shorts, then 211 ints, read big-endian in that
			// order. An IOException leaves the tables partly filled.
			data_openFile("i", 0);

			p_indexTable1 = new byte[2];
			data_readToByteArray(0, p_indexTable1.length, p_indexTable1);

			int i;

			p_indexTable2 = new short[616];
			for (i = 0; i < p_indexTable2.length; i++) {
				p_indexTable2[i] = p_currentFile.readShort();
			}

			p_indexTable3 = new int[211];
			for (i = 0; i < p_indexTable3.length; i++) {
				p_indexTable3[i] = p_currentFile.readInt();
			}

			data_closeFile();
		} catch (IOException ex) {
		}
	}

	public static void p_realPaint() {
		if (p_forcedPaint) {
			if (p_lb_fillScreen) {
				String s1 = p_allTexts[19]; // Loading
				// Shows one to three dots, advancing each time the box is painted.
				for (int i = 0; i < 1 + (p_loadingBoxCounter % 3); i++) {
					s1 += '.';
				}
				p_loadingBoxCounter++;

				// box width according to length of string with all dots
				int len = gfx_stringWidth(0, p_allTexts[19] + "...");
				// The box is sized for three dots so its width stays fixed while the dots cycle,
				// then widened by a quarter: 80 becomes 100.
				len = len + (len >> 2);// * 5/4

				int height = MrGame.hack_font_b1.getHeight();
				int y = 149 - (height >> 1) - height;
				// shadow
				p_activeGraphics.setColor(0x000000);
				p_activeGraphics.fillRect(
						120 - (len >> 1) - 1, y + 2, len,
						height << 1);
				// box
				p_activeGraphics.setColor(0x000000);

				p_activeGraphics.fillRect(
						120 - (len >> 1), y,
						len, height << 1);

				// outer border
				p_activeGraphics.setColor(0x9d9480);
				p_activeGraphics.drawRect(
						120 - (len >> 1), y, len,
						height << 1);
				// color for text
				p_activeGraphics.setColor(0x9d9480);

				// Positioned from the three-dot width, so the text start stays put as dots are
				// added.
				gfx_drawString(0, s1, 120
						- (gfx_stringWidth(0, p_allTexts[19] + "...") >> 1), 149,
						Graphics.BOTTOM | Graphics.LEFT);

				// Cleared so the box is drawn for one forced paint only. Later forced paints go to
				// game_forcedPaint.
				p_lb_fillScreen = false;

			} else {
				game_forcedPaint();
			}
		} else {
			if (p_textinputDisplay) {
				textinput_paint();
			} else {
				if (!p_gameDisplay) {
					menu_paint();
				} else {
					game_paint();
				}
			}

		}
	}

	/**
	 * Loading steps advance the clock only once the main texts are loaded.
	 */
	public static void mrg_loading(int state, int offset) {
		if (mainTextLoaded) {
			mrp_doTime();
			game_loadingCallback(state, offset);

			repaintAll = true;
		}
	}

	public static void mrg_drawLoadingBox() {
		p_lb_fillScreen = true;
		mrg_forcePaintNow();
	}

	public void hideNotify() {
		if (p_em_introMode && !p_em_confirming) {
			p_mrgame.keyPressed(p_indexTable2[17] - 30);
		}

		repaintAll = true;
		sfx_stopAll();
		// When the game is showing, leaving the screen opens the in-game menu after sound is
		// stopped.
		if (p_gameDisplay == true) {
			mrg_requestIngameMenu();
		}
		p_paused = true;
	}

	public void showNotify() {

		mrg_resetKeys();
		repaintAll = true;
		repaintScreen = true;

		if (p_em_introMode && !p_em_confirming) {
			p_mrgame.keyPressed(p_indexTable2[17] - 30);

		}
		p_paused = false;

	}

	/**
	 * Reads record 1 only. Returns null if the store is missing or unreadable, and closes the
	 * store either way.
	 */
	public static byte[] mrg_loadData(String recordStoreName) {
		RecordStore rs = null;
		byte[] outData = null;

		try {
			rs = RecordStore.openRecordStore(recordStoreName, false);

			outData = rs.getRecord(1);

		} catch (Exception e) {
			/* Record store may not exist */
		}

		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

		return outData;
	}

	public static boolean mrg_saveData(String recordStoreName, byte[] data) {
		RecordStore rs = null;
		boolean success = true;

		try {
			rs = RecordStore.openRecordStore(recordStoreName, true);

			ByteArrayOutputStream out = new ByteArrayOutputStream();

			out.write(data, 0, data.length);
			byte[] output = out.toByteArray();

			// A new store takes the data as its first record, id 1. Later saves overwrite record
			// 1.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(output, 0, output.length);
			} else {
				rs.setRecord(1, output, 0, output.length);
			}

		} catch (Exception e) {
			// Any failure, including null data, returns false.
			success = false;
		}

		try {
			if (rs != null)
				rs.closeRecordStore();
		} catch (Exception e) {
		}

		return success;
	}

	public static void mrg_eraseData(String recordStoreName) {
		try {
			RecordStore.deleteRecordStore(recordStoreName);
		} catch (Exception e) {
		}
	}

	/* Deletes every record store and exits */
	public static void p_resetRecordStore() {
		String[] stores = RecordStore.listRecordStores();
		if (stores != null) {
			for (int i = 0; i < stores.length; i++) {
				try {
					RecordStore.deleteRecordStore(stores[i]);
				} catch (Exception e) {
				}
			}
		}
		mrg_exitApp();
	}

	public static void data_closeFile() {
		if (p_currentFile != null) {
			try {
				p_currentFile.close();
			} catch (Exception ignored) {
			}
			p_currentFile = null;
		}

	}

	/**
	 * If opening or skipping fails after the old file is closed, p_currentFile stays null.
	 */
	public static void data_openFile(String filename, long offset) {

		try {
			mrg_loading(4, (int) offset);
			data_closeFile();

			DataInputStream in = new DataInputStream(p_mrgame.getClass()
					.getResourceAsStream("/" + filename));

			// skip may skip fewer bytes than asked, so it repeats until the offset is reached.
			while (offset > 0) {
				offset -= in.skip(offset);
			}

			p_currentFile = in;
		} catch (Exception e) {
		}

	}

	public static void data_readFile(String filename, int start, int length,
			byte[] dst) throws IOException {
		// start is both the file offset and the index in dst, so dst must hold start + length
		// bytes.
		data_openFile(filename, start);
		data_readToByteArray(start, length, dst);
		data_closeFile();
		mrg_loading(4, 0);
	}

	/**
	 * pos is the index in dst, not in the file. read may return fewer bytes, so it loops.
	 */
	public static void data_readToByteArray(int pos, int len, byte[] dst)
			throws IOException {
		while (len > 0) {
			int l = p_currentFile.read(dst, pos, len);
			pos += l;
			len -= l;
		}
	}

	public static void data_skip(long length) throws IOException {
		while (length > 0) {
			length -= p_currentFile.skip(length);
		}
	}

	/**
	 * dst is reused only if it holds size bytes. The result may be longer than size, and a read
	 * error leaves it partly filled.
	 */
	public static byte[] p_getFile_byte(int index, int pos, int size, byte[] dst) {
		if (dst == null || dst.length < size) {
			dst = new byte[size];
		}

		try {
			data_openFile(new String("b" + index), pos);
			data_readToByteArray(0, size, dst);
			data_closeFile();
		} catch (IOException ignored) {
		}

		return dst;
	}
	
}
