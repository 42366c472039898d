import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
	public static int p_bgColor;
	public static int smoothtime;

	public static boolean cursorBlink;

	public static byte[] p_options;
	public static short[] p_indexTable2;
	public static String[] p_allTexts = new String[122];
	public static Thread p_thread;
	public static boolean p_newKeyEvent;
	public static Graphics p_activeGraphics;
	public static boolean p_paintFinished;
	public static ByteArrayOutputStream p_be_byteStream;

	public static DataOutputStream p_be_dataStream;

	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;
	public static boolean p_inGame;
	public static boolean p_gameDisplay;
	public static boolean p_paused;
	public static boolean repaintScreen;
	public static boolean repaintAll;

	public static MrGame p_mrgame;

	public static boolean p_em_gotoGame;
	public static int[] p_em_menuStack = new int[5];
	public static int p_em_stackPos;
	public static int p_em_currentMenuPointer;
	public static int p_em_currentMenuTopic;
	public static int[] hs_data_int;
	public static String[] hs_data_string;
	public static int p_tb_lineCount;
	public static String p_textinputString;
	public static int p_textinputOkLabel;
	public static String p_textinputCaption;
	public static boolean p_textinputDisplay;
	public static int p_textinputMaxLength;
	public static int p_textinputLastKey;
	public static int p_textinputLastKeyTime;
	public static int p_textinputCurChar;
	public static byte[] p_textinputCharMapIndex;
	public static byte[] p_textinputCharMap;
	public static boolean p_textinputDone;
	public static boolean p_textinputTypedAnything;
	public static int loading_lastTime;
	public static int loading_progress;
	public static int loading_startTime;
	public static boolean menu_hs_confirmClear;
	public static int menu_hs_curline;
	public static boolean menu_musicPlaying;
	public static int intro_state;
	public static boolean intro_done;
	public static int textinput_width;
	public static String textinput_name;
	public static boolean menu_highscoremenufromgame;
	public static int map_selectedLevel;
	public static int game_level;

	public static int game_stage;
	public static int game_state;
	public static int game_unlockedLevel;
	public static boolean survivalMode;
	public static int doorTime;
	public static boolean doorOpen;

	public static String mrp_textinput(String caption, String initial, int okLabel, int maxLength)
	{
		p_textinputCaption = caption;
		p_textinputOkLabel = okLabel;

		// character map and per-key index table
		p_textinputCharMap = p_getFile_byte(0, 0, 51, null);
		// Eleven offsets into the 51-byte map. Key n owns entries index[n] to index[n+1]-1, so the
		// extra entry closes the range of key 9.
		p_textinputCharMapIndex = p_getFile_byte(0, 51, 11, null);

		p_textinputMaxLength = maxLength;

		if (initial == null)
			p_textinputString = "";
		else
			p_textinputString = initial;

		p_textinputCurChar = 0;

		p_textinputDisplay = true;
		p_textinputDone = false;

		// -1 matches no key, so the first press always starts a new character.
		p_textinputLastKey = -1;
		p_textinputLastKeyTime = smoothtime;

		boolean oldGameDisplay = p_gameDisplay;
		p_gameDisplay = false;

		mrg_resetKeys();
		repaintScreen = true;
		repaintAll = true;

		p_textinputTypedAnything = false;

		// Blocks the caller until the input is confirmed or the thread is cleared. In both cases
		// the current string is returned.
		while(!p_textinputDone)
		{
			if (p_thread == null)
				break;

			while(p_paused)
			{
				try {
					Thread.sleep(100);
				} catch(Exception e) {}

				if (p_thread == null)
					break;
			}

			mrp_doTime();
			p_runKeyEvents();

			// The pause loop only exits itself when the thread is cleared, so this check is what
			// leaves the input loop.
			if (p_thread == null)
				break;

			p_mrgame.p_repaintScreen();

			// Spins until a paint has finished and no key event arrived during the yield, so the
			// screen shows the latest input before the next pass.
			while(true)
			{
				p_newKeyEvent = false;

				try {
					Thread.yield();
				} catch(Exception e) {}

				if (p_paintFinished && !p_newKeyEvent)
					break;
			}

			repaintScreen = false;
		}

		p_textinputCharMap = null;
		p_textinputCharMapIndex = null;

		p_textinputDisplay = false;
		p_gameDisplay = oldGameDisplay;

		return p_textinputString;
	}

	public static void textinput_keyReleased(int key)
	{
	}

	public static void textinput_keyPressed(int key)
	{
		int keynum;

		if (mrg_isKey(key, 25))
			p_textinputLastKey = -1;
		else if ((keynum = mrg_keyNumerical(key)) != -1)
		{
			mrp_textinput_checkDefault();

			// Multi-tap input. Pressing a different key, or the same key 1000 ms or more after the
			// last press, starts a new character. A full string has its last character replaced
			// instead of growing past p_textinputMaxLength.
			if (p_textinputLastKey != keynum || smoothtime - p_textinputLastKeyTime >= 1000)
			{
				p_textinputCurChar = 0;

				if (p_textinputString.length() == p_textinputMaxLength)
					p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);

				p_textinputString += (char)p_textinputCharMap[p_textinputCharMapIndex[keynum] + p_textinputCurChar];
			}
			else
			{
				// latest key equals this key
				if (++p_textinputCurChar == (p_textinputCharMapIndex[keynum + 1] - p_textinputCharMapIndex[keynum]))
					p_textinputCurChar = 0;

				if (p_textinputString.length() > 0)
					p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);

				p_textinputString += (char)p_textinputCharMap[p_textinputCharMapIndex[keynum] + p_textinputCurChar];
			}

			p_textinputLastKeyTime = smoothtime;
			p_textinputLastKey = keynum;
		}
		else if (mrg_isKey(key, 196625))
		{
			p_textinputDone = true;
		}
		else if (mrg_isKey(key, 9))
		{
			mrp_textinput_checkDefault();

			if (p_textinputString.length() > 0)
			{
				p_textinputString = p_textinputString.substring(0, p_textinputString.length() - 1);
				p_textinputCurChar = 0;
				cursorBlink = true;
			}

			p_textinputLastKeyTime = smoothtime;
			p_textinputLastKey = -1;
		}
	}

	public static void game_loadingCallback(int max, int cur)
	{
		// If the clock is behind the stored time, the stored time is moved back 1000 ms so the
		// next test (1000 > 500) repaints at once.
		if (loading_lastTime > smoothtime)
			loading_lastTime = smoothtime - 1000;

		if (intro_done && smoothtime - loading_startTime < 0)
			mrg_forcePaintNow();
		else if (smoothtime - loading_lastTime > 500)
		{
			mrg_forcePaintNow();
			loading_lastTime = smoothtime;

			// The counter starts at -1 and advances only once something has set it to zero or
			// more.
			if (loading_progress >= 0)
				loading_progress++;
		}
	}

	public static void game_forcedPaint()
	{
		if (!intro_done)
		{
			p_activeGraphics.setColor(0);
			p_activeGraphics.fillRect(0, 0, 240, 299);

			// draw loading bar

			gfx_setClip(60, 129, 120+1, 18+2);
			for (int y = 0; y < 18+1; ++y)
			{
				// Blends each row from 0x8888FF at the top toward 0x334455 at the bottom with
				// integer weights w = (y << 8) / 19, 0 to 242. Red and blue are mixed together and
				// green apart, and each is masked before the shift of 8, so no channel's overflow
				// spills into its neighbour.
				p_activeGraphics.setColor(
					(((0x8800FF * (256-(y << 8) / (18+1)) + (0x330055 * ((y << 8) / (18+1)))) & 0xFF00FF00)
				  | ((0x008800*(256-(y << 8) / (18+1)) + (0x004400*((y << 8) / (18+1)))) & 0x00FF0000)) >> 8);
				gfx_drawHLine(60, 130 + y, 60 + 120);
			}
			// Stripe offset moves 1 pixel every 100 ms and wraps every 38 pixels. Each row is
			// shifted by y, which makes 19-pixel diagonal stripes that the clip keeps inside the
			// bar.
			for (int x = -((smoothtime / 100) % 38); x < (120); x += 38)
				for (int y = 0; y < 18+1; ++y)
				{
					p_activeGraphics.setColor(
						(((0x0000FF * (256-(y << 8) / (18+1)) + (0x220044 * ((y << 8) / (18+1)))) & 0xFF00FF00)
					  | ((0x000000*(256-(y << 8) / (18+1)) + (0x003300*((y << 8) / (18+1)))) & 0x00FF0000)) >> 8);
					gfx_drawHLine(60 + y + x, 130 + y, 60 + 19 + y + x);
				}
			p_activeGraphics.setColor(0);
			p_activeGraphics.drawRect(60, 130, 120, 18);
			gfx_setClip(0, 0, 240, 299);
		}
		else
		{
			p_activeGraphics.setColor(0xFFEEAA);
			p_activeGraphics.fillRect(0, 0, 240, 299);

			if (smoothtime > doorTime)
			{
				boolean showdots = ((game_state == 9) || (game_state == 0 && map_selectedLevel > 0));

				boolean drawArgument = showdots;
				p_bgColor = 0;
				p_activeGraphics.setColor(0xFFFFFF);
				String intl = p_allTexts[19];

				for (int dots = 0; dots < ((smoothtime / 1000) & 3); ++dots)
					intl += '.';

				// Centred on the width of the text without dots, so the text stays put while 0 to
				// 3 dots appear, one more each second.
				gfx_drawString(1024, intl, 240/2 - (gfx_stringWidth(1024, p_allTexts[19]) >> 1), 126 + (drawArgument ? 2 : 0), 20);

				if (drawArgument)
				{
					p_activeGraphics.setColor(0xFFEEAA);
					gfx_drawString(1024, p_allTexts[56 + map_selectedLevel - 1], 240/2, 148, 17);
				}
			}
		}
	}

	public static void menu_initGlobal()
	{
		intro_done = false;
		menu_hs_curline = 0;
		menu_hs_confirmClear = false;
		loading_lastTime = 0;
		loading_progress = -1;
		textinput_width = 0;
		loading_startTime = 0;
		intro_state = -1;
	}

	public static void emi_init()
	{
		menu_highscoremenufromgame = false;
		setContinueAccess();
		intro_done = true;
		menu_hs_confirmClear = false;
	}

	public static void setContinueAccess()
	{
		// Same table layout as the level items: 406 is field 2 of item 0.
		if (p_options[5] == 1)
			p_indexTable2[406] = 0;
		else
			p_indexTable2[406] = 2;
	}

	public static void setLevelResetAccess()
	{
		// This branch only ever sets 0 and never puts 2 back.
		if (p_gameDisplay || !p_inGame)
		{
			if (p_options[4] > 1)
				p_indexTable2[486] = 0;
		}
		else
		{
			p_indexTable2[486] = 2;
		}
	}

	public static void emi_resetScores()
	{
		p_hs_reset(0);
		mrg_eraseData("survival");
	}

	public static void emi_gameAction(int action)
	{
		int i;

		if (action == 1)
		{
			survivalMode = false;
			deleteSavedGame();
			resetGame();

			for (i = 22; i <= 51; ++i)
				p_indexTable2[404 + i*4 + 2] = (short)(1 - ((i < 22+game_unlockedLevel) ? 1 : 0));

			em_pushMenu(10);

			// Clamped to the 30 level entries. An unlocked level of 5 puts the pointer on entry 4.
			int temp = game_unlockedLevel - 1;

			if (temp >= 30)
				temp = 29;

			p_em_currentMenuPointer = temp;
		}

		if (action == 11)
		{
			sfx_stop(0);
			p_em_gotoGame = true;
		}

		if (action == 0)
		{
			survivalMode = false;

			loadGame();
			doorOpen = false;
			setDoorTimer();
			loading_startTime = smoothtime;

			p_em_gotoGame = true;
		}

		if (action == 12)
		{
			p_em_gotoGame = true;
			game_exit();
		}

		if (action == 20)
		{
			survivalMode = false;

			unlockLevel(1);
			deleteSavedGame();

			game_level = 1;
			game_stage = 1;
		}

		if (action >= 22 && action <= 51)
		{
			// Actions 22 to 51 give levels 1 to 30, ten per stage. Action 36 gives level 15, stage
			// 2, level 5 in that stage.
			map_selectedLevel = action - (22 - 1);
			game_stage = (map_selectedLevel + 9) / 10;
			game_level = ((map_selectedLevel - 1) % 10) + 1;

			doorOpen = false;
			doorTime = smoothtime;
			loading_startTime = smoothtime;
			p_em_gotoGame = true;
		}

		if (action == 52)
		{
			survivalMode = true;

			resetGame();

			for (i = 22; i <= 51; ++i)
				p_indexTable2[404 + i*4 + 2] = (short)(((i-22+1) % 5 == 0 && i < 51) ? 2 : (1 - ((i < 22+game_unlockedLevel) ? 1 : 0)));

			em_pushMenu(10);
			p_em_currentMenuPointer = 0;
		}
	}

	public static void emi_optionNotify(int opt)
	{
		if (opt == 0 && p_options[0] != 0)
			p_playSound(0, 128, 0);
	}

	public static void paint_title(String title, int width, int y, boolean vertcenter)
	{
		if (title == null || title.length() == 0)
			return;

		p_bgColor = 0;

		p_activeGraphics.setColor(intro_done ? 0xFEE048 : 0xFFFFFF);
		gfx_drawString(intro_done ? 513 : 0, title, 240/2, y, 17);
	}

	public static void paint_background(boolean edges, boolean headfoot, boolean usemenu, boolean ingame)
	{
		if (edges)
		{
			p_activeGraphics.setColor(0xD7D0AF);
			p_activeGraphics.fillRect(0, 0, 240, 299);
		}
		else
		{
			p_activeGraphics.setColor(0x555555);
			p_activeGraphics.fillRect(0, 0, 240, 299);
		}
	}

	public static void emi_paintBackground()
	{
		int currentMenu = p_em_menuStack[p_em_stackPos];

		int titlemaxwidth = 0;
		boolean header = false;
		boolean usemenu = false;

		if (!intro_done)
		{
			p_activeGraphics.setColor(0);
			p_activeGraphics.fillRect(0, 0, 240, 299);
		}
		else
			paint_background(false, header, usemenu, true);

		// Menus 0, 5 and 3 get no title.
		if (intro_done && currentMenu != 0 && currentMenu != 5 && currentMenu != 3)
		{
			int y = 18;
			paint_title(p_allTexts[p_em_currentMenuTopic], titlemaxwidth, y, true);
		}
	}

	public static String emi_getTextBoxText(int boxid)
	{
		return "";
	}

	public static void emi_gameMenu_paint(int menu)
	{
		if (menu == 5)
		{
			int softkey_paint_l = -1;

			p_activeGraphics.setColor(0xFFFFCC);
			tb_draw(512, 2, 37 + gfx_getFontHeight(0), menu_hs_curline);

			boolean top = false;
			boolean bottom = false;

			if (menu_hs_curline > 0)
				top = true;

			if (menu_hs_curline < p_tb_lineCount - 1)
				bottom = true;

			em_paintScrollArrows(top, bottom);

			if (menu_highscoremenufromgame)
				em_paintSoftkeys(50, -1);
			else
				em_paintSoftkeys(softkey_paint_l, 6);

			int hstitleH = gfx_getFontHeight(0);
			int t = ((37 + gfx_getFontHeight(0)) >> 1) - (hstitleH >> 1);

			if (t < 0)
				t = 0;

			p_bgColor = 0;
			p_activeGraphics.setColor(intro_done ? 0xFEE048 : 0xFFFFFF);
		}
	}

	public static void emi_gameMenu_keyPressed(int key, int menu)
	{
		if (menu == 5)
		{
			if (mrg_isKey(key, 196625) || mrg_isKey(key, 9))
				em_doAction(13, 1);
			else if (mrg_isKey(key, 131087))
			{
				menu_hs_curline++;
				// Keeps the scroll line within 0 to p_tb_lineCount - 1.
				if (menu_hs_curline >= p_tb_lineCount)
					menu_hs_curline = p_tb_lineCount - 1;
			}
			else if (mrg_isKey(key, 131085))
			{
				menu_hs_curline--;
				if (menu_hs_curline < 0)
					menu_hs_curline = 0;
			}
		}
	}

	public static void emi_gameMenu_keyReleased(int key, int menu)
	{
	}

	public static void emi_menuInitCallback(int menu)
	{
		setLevelResetAccess();

		if (menu == 0)
		{
			// The flag keeps the music from restarting each time menu 0 is opened.
			if (!menu_musicPlaying)
			{
				p_playSound(0, 128, 0);
				menu_musicPlaying = true;
			}

		}
	}

	public static void emi_gameMenu_init(int menu)
	{
		menu_hs_confirmClear = false;

		if (menu == 5)
		{
			hs_load(0);

			menu_hs_curline = 0;

			// Text box height is what remains of 298 after the footer font height and the title
			// area.
			int height = 298 - gfx_getFontHeight(512) - (37 + gfx_getFontHeight(0));

			p_tb2_make(0, 512, game_hs_getHighscore_text(0), 240 - 2 * 2, height, true, false);
		}
	}

	public static String game_hs_defaultname(int highscore, int num)
	{
		return p_allTexts[22 + num];
	}

	public static int game_hs_defaultextra(int highscore, int num)
	{
		return 0;
	}

	public static int game_hs_defaultscore(int highscore, int num)
	{
		// Rank 0 defaults to 1,600,000 and rank 9 to 700,000.
		return 1600000 - num * 100000;
	}

	public static String game_hs_getHighscore_text(int highscore)
	{
		StringBuffer buf = new StringBuffer();

		for (int num = 0; num < 10; ++num)
		{
			buf.append('\u0014');
			buf.append('\u001b');
			buf.append("2:");
			buf.append(hs_data_int[10 + num]);
			buf.append(". ");
			buf.append('\u001b');
			buf.append(":");

			// A zero entry stands for no stored name, so the default name for that rank is shown.
			if (hs_data_int[num] != 0)
				buf.append(hs_data_string[num]);
			else
				buf.append(game_hs_defaultname(highscore, num));

			buf.append('\u0015');
			buf.append('\u0019');
			buf.append("" + num);
			buf.append(":");
			buf.append('\n');
		}

		String highscore_text_data = buf.toString();

		buf = null;

		return highscore_text_data;
	}

	public static String loadHighScoreName()
	{
		// An empty name is returned if the record is absent or cannot be read.
		String name = "";

		byte[] data = mrg_loadData("hsname");

		if (data != null)
		{
			try {
				p_bd_byteStream = new ByteArrayInputStream(data);
				p_bd_dataStream = new DataInputStream(p_bd_byteStream);
				name = p_bd_dataStream.readUTF();

				p_bd_byteStream = null;
				p_bd_dataStream = null;
			} catch (Exception e) {}
		}

		data = null;

		return name;
	}

	public static void saveHighScoreName(String name)
	{
		try {
			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);

			p_be_dataStream.writeUTF(name);

			byte[] data = p_be_byteStream.toByteArray();

			p_be_byteStream = null;
			p_be_dataStream = null;

			mrg_saveData("hsname", data);

			data = null;
		} catch(Exception e) {}
	}

	public static void menu_addHighScore(int score, int world)
	{
		hs_load(0);

		if (score > hs_data_int[9])
		{
			textinput_name = loadHighScoreName();
			// Prefilled with the last name entered, limited to 8 characters.
			textinput_name = mrp_textinput(p_allTexts[41], textinput_name, 47, 8);

			hs_addScore(0, textinput_name, score, 0, 0, null);

			saveHighScoreName(textinput_name);

			menu_highscoremenufromgame = true;
			em_setSpecialStartMenu(5);

			hs_save();
		}
	}

}
