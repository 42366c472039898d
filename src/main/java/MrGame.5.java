import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
	public static String[] p_allTexts = new String[122];
	public static int p_bgColor;
	public static Graphics p_activeGraphics;
	public static int[] p_em_menuStack = new int[5];
	public static int[] p_em_pointerStack = new int[5];
	public static int[] p_em_currentMenuElements = new int[30];
	public static int p_em_stackPos, p_em_currentMenuPointer, p_em_currentMenuLength, p_em_currentMenuType, p_em_currentMenuTopic, p_em_currentMenuScroll;
	public static int p_em_textboxCurrentLine;
	public static int p_em_maxLines;
	public static int p_confirmationPage;
	public static int hs_currentTable;
	public static int[] hs_data_int;
	public static String[] hs_data_string;
	public static int tb_maxLines;
	public static int tb_numPages;
	public static int tb_lScrollLine;
	public static boolean intro_done;
	public static byte[] p_options;
	public static short[] p_indexTable2;
	public static boolean p_inGame, p_lb_fillScreen, p_batterySaving;
	public static ByteArrayOutputStream p_be_byteStream;
	public static DataOutputStream p_be_dataStream;
	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;
	public static boolean p_em_introMode;
	public static boolean p_em_confirming;


	/**
	 * Rebuilds the menu on top of the stack. Menu records at 304+menu hold type, topic, count,
	 * then element ids. Element records at 404+id*4 hold kind, option id, state (0 selectable, 2
	 * hidden) and text index.
	 */
	public static void p_em_initCurrentMenu() {
		int m = p_em_menuStack[p_em_stackPos];
		short menu = p_indexTable2[393 + m];
		p_em_currentMenuType = p_indexTable2[304 + menu];
		p_em_currentMenuTopic = p_indexTable2[304 + menu + 1];
		p_em_currentMenuLength = 0;
		p_em_currentMenuScroll = 0;
		if (p_em_currentMenuType == 5) {
			// Rows fit between the topic and the softkeys. With both font heights at 16:
			// (298-16-(18+16+18))/18 = 12 rows.
			p_em_maxLines = (298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18)) / (emi_getExtendedMenuHeight());
		} else {
			p_em_maxLines = (298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18)) / (gfx_getFontHeight(512) + 2);
		}
		int optimize = -1;

		if ((p_em_currentMenuType) == 0 || (p_em_currentMenuType == 5)) {
			for (int i = 3; i < 3 + p_indexTable2[304 + menu + 2]; i++) {
				short element = p_indexTable2[304 + menu + i];

				// hidden elements are skipped
				if ((element != -1) && (p_indexTable2[404 + (element * 4) + 2] != 2)) {
					p_em_currentMenuElements[p_em_currentMenuLength] = element;
					if ((optimize == -1) && (p_indexTable2[404 + (element * 4) + 2] == 0)) {
						optimize = p_em_currentMenuLength;
					}

					p_em_currentMenuLength++;
				}
			}

			// If the restored pointer lands on a non-selectable entry, it moves to the first
			// selectable one. It stays put when none is selectable.
			if ((p_indexTable2[404 + (p_em_currentMenuElements[p_em_currentMenuPointer] * 4) + 2] != 0) && (optimize > -1)) {
				p_em_currentMenuPointer = optimize;
			}
		} else if (p_em_currentMenuType == 1) {
			String textToDisplay = "";
			short textbox = p_indexTable2[304 + menu + 2];
			short textboxID = p_indexTable2[304 + menu + 3];

			switch (textbox) {
			case 1:
				textToDisplay = p_allTexts[textboxID];

				if (m == 3) {
					// Menu 3 gets text 94 appended after a blank line.
					textToDisplay += "\n\n" + p_allTexts[94];
				}

				break;

			case 2:

				if (textboxID < 256) {
					textToDisplay = hs_getHighscore_text(textboxID);
				}

				break;

			default:
				break;
			}

			p_tb_make(512, textToDisplay, 236, 298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18), false);
			p_em_textboxCurrentLine = 0;
			// A text box counts as one element, so the length is 1.
			p_em_currentMenuLength++;

		} else if (p_em_currentMenuType == 2) {
			emi_gameMenu_init(m);
		}

		emi_menuInitCallback(m);
	}

	public static void em_pushMenu(int m) {
		// stackPos is -1 when the stack is empty, and there is then no pointer to save. Depth is
		// limited to 5 levels.
		if (p_em_stackPos >= 0) {
			p_em_pointerStack[p_em_stackPos] = p_em_currentMenuPointer;
		}

		p_em_stackPos++;
		p_em_menuStack[p_em_stackPos] = m;
		p_em_currentMenuPointer = 0;
		p_em_initCurrentMenu();
	}

	/**
	 * Needs stackPos > 0, because the popped-to level's saved pointer is read. The first pop
	 * restores the cursor of the parent menu.
	 */
	public static void em_popMenu() {
		p_em_stackPos--;
		p_em_currentMenuPointer = p_em_pointerStack[p_em_stackPos];
		p_em_initCurrentMenu();
	}

	public static int em_getElementPosition(int m, int element) {
		short menu = p_indexTable2[393 + m];

		for (int i = 0; i < p_indexTable2[304 + menu + 2]; i++) {
			if (p_indexTable2[304 + menu + 3 + i] == element) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * `after` must be in the list. The new element takes its slot, and `after` and the rest move
	 * down one. The count is unchanged, so the last slot is dropped; it should be a spare -1.
	 */
	public static void em_insertElement(int m, int element, int after) {
		int afterIndex = em_getElementPosition(m, after);
		short menu = p_indexTable2[393 + m];

		for (int i = p_indexTable2[304 + menu + 2] - 1; i > afterIndex; i--) {
			p_indexTable2[304 + menu + 3 + i] = p_indexTable2[304 + menu + 2 + i];
		}

		p_indexTable2[304 + menu + 3 + afterIndex] = (short) element;
	}

	public static void em_addElement(int m, int element, int after) {
		int afterIndex = em_getElementPosition(m, after);
		short menu = p_indexTable2[393 + m];

		// Inserting before the element that follows `after` places the new element directly after
		// `after`.
		em_insertElement(m, element, p_indexTable2[304 + menu + 4 + afterIndex]);
	}

	public static void em_replaceElement(int m, int element, int oldElement) {
		int oldElementIndex = em_getElementPosition(m, oldElement);
		short menu = p_indexTable2[393 + m];

		p_indexTable2[304 + menu + 3 + oldElementIndex] = (short) element;
	}

	public static void em_removeElement(int m, int element) {
		int elementIndex = em_getElementPosition(m, element);
		short menu = p_indexTable2[393 + m];
		short numOptions = p_indexTable2[304 + menu + 2];

		for (int i = elementIndex; i < numOptions - 1; i++) {
			p_indexTable2[304 + menu + 3 + i] = p_indexTable2[304 + menu + 4 + i];
		}

		// The count stays the same, and the freed last slot becomes -1, which p_em_initCurrentMenu
		// skips.
		p_indexTable2[304 + menu + 2 + numOptions] = -1;
	}

	public static int em_getSelectWidth(int font) {
		int width = 0;
		int element = p_em_currentMenuElements[p_em_currentMenuPointer] * 4;

		short id = p_indexTable2[404 + element + 1];
		StringBuffer str = new StringBuffer(p_allTexts[p_indexTable2[404 + element + 3]]);

		// Kind 4 entries show their option state after " : ", using text 10 or 11.
		if (p_indexTable2[404 + element] == 4) {
			str.append(" : ");
			str.append(p_options[id] != 0 ? p_allTexts[10] : p_allTexts[11]);

			width = gfx_stringWidth(font, str.toString());

		} else {
			width = gfx_stringWidth(font, str.toString());
		}

		return width;
	}

	public static void em_paintScrollArrows(boolean leftarrow, boolean rightarrow) {
		if (p_lb_fillScreen) {
			return;
		}

		// The shift binds last, so this is (1 + fontHeight) >> 1. A 16-pixel font gives 8.
		int arrow_height = 299 - (298 - gfx_getFontHeight(512)) >> 1;
		int _y = 299 - arrow_height;
		int _x = 120;
		int arrow_width = arrow_height;

		// outline
		p_activeGraphics.setColor(0x000000);

		if (leftarrow) {
			// leftarrow points up above _y, and rightarrow points down below it.
			gfx_fillTriangle(_x - arrow_width, _y - 1, _x, _y - arrow_height - 1, _x + arrow_width, _y - 1);
		}

		if (rightarrow) {
			gfx_fillTriangle(_x - arrow_width, _y + 1, _x, _y + arrow_height + 1, _x + arrow_width, _y + 1);
		}

		// inline
		_x++;
		_y--;
		p_activeGraphics.setColor(0xffffff);

		if (leftarrow) {
			gfx_fillTriangle(_x - arrow_width, _y - 1, _x, _y - arrow_height - 1, _x + arrow_width, _y - 1);
		}

		if (rightarrow) {
			gfx_fillTriangle(_x - arrow_width, _y + 1, _x, _y + arrow_height + 1, _x + arrow_width, _y + 1);
		}
	}

	/**
	 * The first argument is drawn on the right and the second on the left. -1 draws nothing.
	 */
	public static void em_paintSoftkeys(int rightMenuID, int leftMenuID) {
		if (p_lb_fillScreen) {
			return;
		}

		p_bgColor = 0x000000;
		p_activeGraphics.setColor(0xffffff);

		if (leftMenuID != -1) {
			gfx_drawString(512, p_allTexts[leftMenuID], 4, 298 - gfx_getFontHeight(512), Graphics.LEFT | Graphics.TOP);
		}

		if (rightMenuID != -1) {
			gfx_drawString(512, p_allTexts[rightMenuID], 236, 298 - gfx_getFontHeight(512), Graphics.RIGHT | Graphics.TOP);
		}
	}

	public static void em_drawTopic() {
		p_bgColor = 0x000000;
		p_activeGraphics.setColor((intro_done ? 0xfee048 : 0xffffff));
		gfx_drawString((intro_done ? 513 : 0), p_allTexts[p_em_currentMenuTopic], 120, 18, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Paints current active menu, according to the menu's type.
	 */
	public static void menu_paint() {
		gfx_setClip(0, 0, 240, 299);
		if (p_em_confirming) {
			emi_paintBackground();

			int _y = 18 + gfx_getFontHeight((intro_done ? 513 : 0)) + 18;

			p_bgColor = 0x000000;
			p_activeGraphics.setColor(intro_done ? 0xffffcc : 0xffffff);
			// Each confirmation page starts tb_maxLines lines after the previous one.
			tb_draw(512, 2, _y, p_confirmationPage * tb_maxLines);

			boolean left = false;
			if (p_confirmationPage > 0) {
				left = true;
			}

			boolean right = false;
			if (p_confirmationPage < tb_numPages - 1) {
				right = true;
			}

			em_paintScrollArrows(left, right);
			em_paintSoftkeys(2, 3);
		} else if (p_em_introMode) {
			emi_introPaint();
			em_paintSoftkeys(-1, -1);
		} else {
			p_batterySaving = true;

			emi_paintBackground();

			int _y = 18 + gfx_getFontHeight((intro_done ? 513 : 0)) + 18;
			int menuID = -1, backMenuID = -1;
			int h;
			String tmpString;
			boolean left = false, right = false;
			int tmp;
			em_drawTopic();

			// The back label depends on context: 6 inside a submenu, 9 during a game, 8 at the top
			// level.
			if (p_em_stackPos > 0) {
				backMenuID = 6;
			} else if (p_inGame) {
				backMenuID = 9;
			} else {
				backMenuID = 8;
			}

			switch (p_em_currentMenuType) {
			case 0:

				//paint menu Elements
				for (int m = p_em_currentMenuScroll; (m < p_em_currentMenuLength) && (m - p_em_currentMenuScroll < p_em_maxLines); m++) {
					int element = p_em_currentMenuElements[m] * 4;

					h = p_indexTable2[404 + element];
					short id = p_indexTable2[404 + element + 1];
					short enabled = p_indexTable2[404 + element + 2];
					int t = p_indexTable2[404 + element + 3];
					tmpString = p_allTexts[t];
					if (h == 4) {
						tmpString += " : ";
						tmpString += (p_options[id] == 1 ? p_allTexts[10] : p_allTexts[11]);
					}

					p_bgColor = 0x000000;

					// State 1 entries are drawn in orange and give no right softkey label, even
					// when selected.
					if (enabled == 1) {
						p_activeGraphics.setColor(0xc3722a);
					} else if (m == p_em_currentMenuPointer) {
						p_activeGraphics.setColor(0xffffff);

						if (h == 4) {
							menuID = 7;
						} else if (h == 5) {
							tmp = 0;
							if (p_options[id] != 0) {
								tmp = 1;
							}
							// Kind 5 picks label 10 or 11 from its option's current value.
							menuID = 10 + tmp;
						} else {
							menuID = 5;
						}
					} else {
						p_activeGraphics.setColor(0xfee048);
					}

					gfx_drawString(512, tmpString, 120, _y, Graphics.TOP | Graphics.HCENTER);
					_y += gfx_getFontHeight(512) + 2;
				}

				if (p_em_currentMenuScroll > 0) {
					left = true;
				}

				// The down arrow shows while rows remain below the visible window.
				if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
					right = true;
				}

				em_paintScrollArrows(left, right);
				em_paintSoftkeys(menuID, backMenuID);
				break;

			case 1:
				p_bgColor = 0x000000;
				p_activeGraphics.setColor(0xfee048);

				tb_draw(512, 2, _y, p_em_textboxCurrentLine);

				if (p_em_textboxCurrentLine > 0) {
					left = true;
				}

				if (p_em_textboxCurrentLine < tb_lScrollLine) {
					right = true;
				}

				em_paintScrollArrows(left, right);
				em_paintSoftkeys(menuID, backMenuID);
				break;

			case 2:
				emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
				break;

			case 5:
				//paint menu Elements
				for (int m = p_em_currentMenuScroll; (m < p_em_currentMenuLength) && (m - p_em_currentMenuScroll < p_em_maxLines); m++) {
					int element = p_em_currentMenuElements[m] * 4;

					h = p_indexTable2[404 + element];
					short enabled = p_indexTable2[404 + element + 2];

					if (enabled != 1 && m == p_em_currentMenuPointer) {
						if (h == 4 || h == 5) {
							menuID = 7;
						} else {
							menuID = 5;
						}
					}

					// element was scaled by 4, so shifting right by 2 gives back the element id.
					emi_paintExtendedMenu(_y, element >> 2);
					_y += emi_getExtendedMenuHeight();

				}

				if (p_em_currentMenuScroll > 0) {
					left = true;
				}

				if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
					right = true;
				}

				em_paintScrollArrows(left, right);
				em_paintSoftkeys(menuID, backMenuID);
				break;

			default:
				break;
			}
		}
	}

	/*
	 * All highscore functions
	 */
	/**
	 * Inserts a score into the given table and saves it.
	 *
	 * @param gametype
	 * @param name
	 * @param score
	 * @param extra
	 * @param sessionID
	 * @param profileName
	 * @return the position of the new entry, or -1 if it was not entered
	 */
	public static int hs_addScore(int gametype, String name, int score, int extra, int sessionID, String profileName) {
		// Layout: ints are 5 columns of 10, holding score, rank, extra, time in seconds and
		// session id. Strings are 2 columns of 10, holding name and profile.
		if ((hs_currentTable != gametype) || (hs_data_int == null)) {
			hs_load(gametype);
		}

		int result = -1;

		mainloop:
		for (int i = 0; i < 10; i++) {
			// Only a strictly higher score enters, so a tie is placed below the existing entry.
			if (score > hs_data_int[i]) {
				// search for entries equal to this run

				if (sessionID == 0) {
					for (int z = 10 - 2; z >= i; z--) {
						for (int a = 0; a < 5; a++) {
							hs_data_int[z + 1 + (a * 10)] = hs_data_int[z + (a * 10)];
						}

						for (int a = 0; a < 2; a++) {
							hs_data_string[z + 1 + (a * 10)] = hs_data_string[z + (a * 10)];
						}
					}
				} else {
					int match = -1;

					for (int z = 0; z < 10; z++) {
						// If several rows carry the session, the last (lowest) match wins.
						if (hs_data_int[z + (4 * 10)] == sessionID) {
							match = z;
						}
					}

					if (match == -1) {       // this sessionID is new add regular
						// fill down
						for (int z = 10 - 2; z >= i; z--) {
							for (int a = 0; a < 5; a++) {
								hs_data_int[z + 1 + (a * 10)] = hs_data_int[z + (a * 10)];
							}

							for (int a = 0; a < 2; a++) {
								hs_data_string[z + 1 + (a * 10)] = hs_data_string[z + (a * 10)];
							}
						}
					} else if (match < i) {  // this session already has a better entry
						// no need to update the list

						break mainloop;
					} else if (match > i) {  // top slot is new place
						// The session's old, lower row is overwritten by the shift, so the session
						// keeps one entry. When match == i the row is simply replaced in place.
						for (int z = match - 1; z >= i; z--) {
							for (int a = 0; a < 5; a++) {
								hs_data_int[z + 1 + (a * 10)] = hs_data_int[z + (a * 10)];
							}

							for (int a = 0; a < 2; a++) {
								hs_data_string[z + 1 + (a * 10)] = hs_data_string[z + (a * 10)];
							}
						}
					}
				}

				// save score in highscores
				hs_data_int[i] = score;
				// This rank is temporary; the re-index below overwrites it.
				hs_data_int[i + 10] = i;
				hs_data_int[i + (2 * 10)] = extra;
				hs_data_int[i + (3 * 10)] = (int) (System.currentTimeMillis() / 1000);
				hs_data_int[i + (4 * 10)] = sessionID;
				hs_data_string[i] = name;
				hs_data_string[i + 10] = (profileName == null) ? "" : profileName;
				result = i;

				break;
			}
		}

		if (result < 0) {
			return -1;
		}

		int rank = 1;
		int tScore = -1;

		// re index. i is needed to make "2. = 2. " e.g. index value can be "2" twice
		for (int i = 0; i < 10; i++) {
			// Equal scores share a rank only when the row has a non-zero session. Scores 500, 400,
			// 400 give ranks 1, 2, 2.
			if (hs_data_int[i] == tScore && hs_data_int[i + (4 * 10)] != 0) {
				// same score
				hs_data_int[i + 10] = rank;
			} else {
				// different score
				hs_data_int[i + 10] = i + 1;
				rank = i + 1;
				tScore = hs_data_int[i];
			}
		}

		hs_save();

		return result;
	}

	public static boolean hs_load(int gametype) {
		if (hs_data_int == null) {
			hs_data_int = new int[10 * 5];
			hs_data_string = new String[10 * 2];
		}

		hs_currentTable = gametype;

		// The record name is "420" followed by the table number. Its layout must match hs_save:
		// all ints first, then all strings.
		byte[] data = mrg_loadData("420" + hs_currentTable);

		if (data != null) {
			try {
				p_bd_byteStream = new ByteArrayInputStream(data);
				p_bd_dataStream = new DataInputStream(p_bd_byteStream);

				for (int i = 0; i < hs_data_int.length; i++) {
					hs_data_int[i] = p_bd_dataStream.readInt();
				}

				for (int i = 0; i < hs_data_string.length; i++) {
					hs_data_string[i] = p_bd_dataStream.readUTF();
				}

				p_bd_byteStream = null;
				p_bd_dataStream = null;
			} catch (Exception e) {
			}

			return true;
		} else {
			// With no stored record, defaults are written and saved, and false is returned.
			p_hs_reset(gametype);

			return false;
		}
	}

	public static boolean hs_save() {
		// A negative table means none has been loaded or reset yet.
		if (hs_currentTable < 0) {
			return false;
		}

		boolean savestatus = false;

		try {
			p_be_byteStream = new ByteArrayOutputStream();
			p_be_dataStream = new DataOutputStream(p_be_byteStream);

			for (int i = 0; i < hs_data_int.length; i++) {
				p_be_dataStream.writeInt(hs_data_int[i]);
			}

			for (int i = 0; i < hs_data_string.length; i++) {
				p_be_dataStream.writeUTF(hs_data_string[i]);
			}

			byte[] byteArray = p_be_byteStream.toByteArray();

			p_be_byteStream = null;
			p_be_dataStream = null;

			savestatus = mrg_saveData("420" + hs_currentTable, byteArray);
		} catch (Exception e) {
		}

		return savestatus;
	}

	public static void p_hs_resetAll() {
		int currentTable_bak = hs_currentTable;

		// Only table 0 is reset. The data arrays are left holding that table's defaults.
		for (int i = 0; i < 1; i++) {
			p_hs_reset(i);
		}

		hs_currentTable = currentTable_bak;
	}

	public static void p_hs_reset(int gametype) {
		if (hs_data_int == null) {
			hs_data_int = new int[10 * 5];
			hs_data_string = new String[10 * 2];
		}

		hs_currentTable = gametype;

		for (int i = 0; i < 10; i++) {
			hs_data_int[i + 10] = i + 1;
			hs_data_int[i] = game_hs_defaultscore(gametype, i);
			hs_data_int[i + (2 * 10)] = game_hs_defaultextra(gametype, i);
			hs_data_string[i] = game_hs_defaultname(gametype, i);
			// Default rows use session 0 and are never merged with a run.
			hs_data_int[i + (4 * 10)] = 0;        // 0 denotes that session doesn't count
			hs_data_int[i + (3 * 10)] = (int) (System.currentTimeMillis() / 1000);
			hs_data_string[i + 10] = "";
		}

		hs_save();
	}

	public static void hs_unload() {
		if (hs_data_int != null) {
			for (int i = 0; i < 10 * 2; i++) {
				hs_data_string[i] = null;
			}

			hs_data_int = null;
			hs_data_string = null;
		}
	}

	/**
	 * Generates a session ID from the current time in seconds.
	 *
	 * @return     The generated SessionID
	 */
	public static int hs_generateSessionID() {
		// Seconds since the epoch. Two sessions started within the same second get the same id.
		return (int) (System.currentTimeMillis() / 1000);
	}

	public static String hs_getHighscore_text(int gametype) {
		if (hs_currentTable != gametype) {
			hs_load(gametype);
		}

		StringBuffer result = new StringBuffer();

		for (int j = 0; j < 10; j++) {
			result.append('\u0014');
			result.append(hs_data_int[j + 10]);
			result.append(' ');
			result.append(hs_data_string[j]);
			result.append('\u0015');
			result.append(hs_data_int[j]);
		}

		return result.toString();
	}

}
