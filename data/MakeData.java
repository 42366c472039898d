import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/*
 * Writes the data files that MrGame reads from the classpath root: "i" (index tables), "l" (texts),
 * "p" (palette), "g0".."g4" (images), "s" (sounds), "b0" (game tables) and "b1" (level maps and
 * paths). Every picture is a blank placeholder of one plain colour, except the digits, which must be
 * read. The build runs it: java data/MakeData.java <output folder>
 */
public class MakeData {

	// Ball colours 0..6, also written to b0 for the aim line
	static final int[] BALL = { 0xE02020, 0x20B020, 0x2040F0, 0xF0F020, 0xA020D0, 0x20D0D0, 0xF08000 };

	// ---------------------------------------------------------------- texts (ids fixed by MrGame)

	static final String[] TEXT = new String[122];
	static {
		String[] t = TEXT;
		t[0] = "Main menu";
		t[1] = "Options";
		t[2] = "Yes";
		t[3] = "No";
		t[4] = "%1?";
		t[5] = "Select";
		t[6] = "Back";
		t[7] = "Change";
		t[8] = "Exit";
		t[9] = "Resume";
		t[10] = "On";
		t[11] = "Off";
		t[12] = "Sound";
		t[13] = "Vibration";
		t[14] = "Aim line";
		t[15] = "Reset progress";
		t[16] = "Reset scores";
		t[17] = "Continue";
		t[18] = "New game";
		t[19] = "Loading";
		t[20] = "Survival";
		t[21] = "High scores";
		String[] names = { "ANNA", "BORIS", "CLARA", "DAVID", "EMMA", "FELIX", "GRETA", "HUGO", "IRIS", "JONAS" };
		System.arraycopy(names, 0, t, 22, 10);
		t[32] = "Help";
		t[33] = "About";
		t[34] = "Resume";
		t[35] = "Quit game";
		t[36] = "Paused";
		t[37] = "Select level";
		t[38] = "Enable sound";
		t[39] = "Balls roll along the track towards the pyramid. Move the shooter along the bottom and shoot"
				+ " your ball into the chain: three or more balls of one colour vanish and score. Catch the"
				+ " coins, gems and powerups that fall. Clear enough balls to finish the level, but do not"
				+ " let the chain reach the pyramid. Every fifth level is a bonus level.";
		t[40] = "A ball shooting puzzle for MIDP 2.0 phones.\nIn this build the pictures and sounds are plain"
				+ " placeholders.";
		t[41] = "Enter your name";
		t[45] = "Score";
		t[46] = "Delete";
		t[47] = "OK";
		t[50] = "Continue";
		t[51] = "Menu";
		String[] levels = { "Sand Gate", "Dry Well", "Palm Court", "Old Road", "Oasis", "Dune Path",
				"Stone Yard", "Sun Steps", "Long Bend", "Golden Oasis", "River Bank", "Reed Field",
				"Boat Quay", "Flood Gate", "Blue Oasis", "Mud Flats", "Temple Way", "Lotus Pond",
				"High Dam", "Silver Oasis", "Dark Valley", "Tomb Road", "Pillar Hall", "Gold Mine",
				"Night Oasis", "Sphinx Gate", "Star Court", "King Road", "Last Stair", "The Pyramid" };
		System.arraycopy(levels, 0, t, 56, 30);
		t[87] = "Shoot balls into the rolling chain: three or more of one colour vanish. Catch what falls"
				+ " to the shooter. Clear enough balls to end the level, and stop the chain before it"
				+ " reaches the pyramid.";
		t[88] = "How to play";
		t[89] = "Survival: one life, and the chain never stops and only gets faster. Score as much as you"
				+ " can before a ball reaches the pyramid.";
		t[94] = "Keys: LEFT and RIGHT (4, 6) move, UP or SELECT (2, 5) shoot, DOWN (8) swaps your ball"
				+ " with the next one, the left soft key opens the menu.";
		t[100] = "No score";
		t[102] = "Game over";
		t[103] = "Survival over";
		t[104] = "Extra life!";
		t[106] = "The last chain is stopped and the pyramid is sealed. Now catch the falling gems: you have"
				+ " ten seconds for every life left.";
		t[108] = "Last life!";
		t[109] = "%1 lives";
		t[110] = "Max combo";
		t[111] = "Max chain";
		t[112] = "Score";
		t[113] = "High score";
		t[114] = "New high score!";
		t[115] = "Level complete";
		t[116] = "Well done!\n";
		t[117] = "All thirty levels are cleared.\n";
		t[118] = "Lives left: \u00190:\n";
		t[119] = "The gem round is over.\n";
		t[120] = "Thank you for playing.\n";
		t[121] = "Final score: \u00190:";
		for (int i = 0; i < t.length; i++) {
			if (t[i] == null) {
				t[i] = ""; // a free text id
			}
		}
	}

	// ---------------------------------------------------------------- images

	static final List<Integer> colours = new ArrayList<Integer>(); // palette 0, entry 0 transparent

	static int colour(int rgb) {
		int i = colours.indexOf(rgb);
		if (i < 0) {
			colours.add(rgb);
			i = colours.size() - 1;
		}
		return i + 1;
	}

	/** One plain block of colour rgb; mods are the transform variants that follow it in the slots. */
	static byte[] block(int w, int h, int rgb, int... mods) throws IOException {
		byte[] pixels = new byte[w * h];
		java.util.Arrays.fill(pixels, (byte) colour(rgb));
		return image(w, h, pixels, mods);
	}

	static byte[] image(int w, int h, byte[] pixels, int... mods) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeShort(w);
		out.writeShort(h);
		out.writeByte(0); // palette 0
		out.write(pixels);
		out.writeByte(mods.length);
		for (int m : mods) {
			out.writeByte(m);
		}
		return bytes.toByteArray();
	}

	// Digits 0..9 as 3x5 glyphs (one row a string), drawn twice the size in an 11x14 image: 10 pixels
	// apart, as MrGame sets them
	static final String[] DIGIT = { "111101101101111", "010110010010111", "111001111100111", "111001111001111",
			"101101111001001", "111100111001111", "111100111101111", "111001001001001", "111101111101111",
			"111101111001111" };

	static byte[] digit(int d) throws IOException {
		byte[] pixels = new byte[11 * 14];
		for (int y = 0; y < 10; y++) {
			for (int x = 0; x < 6; x++) {
				if (DIGIT[d].charAt(y / 2 * 3 + x / 2) == '1') {
					pixels[(y + 2) * 11 + x + 2] = (byte) colour(0xFFFFFF);
				}
			}
		}
		return image(11, 14, pixels);
	}

	// Image slots, group by group (T[35..40] holds the first slot of each group)
	static final int G1 = 10, BALLS = 10, HEAD = 17, POWERUPS = 18, GEM = 26, COIN = 27, HIGHLIGHT = 28,
			HUD_ICON = 29, HUD_BAR = 30, SHOOTER = 31, FLARE = 32;
	static final int G2 = 33, SPARKS = 33, SPARK = 40;
	static final int G3 = 44, BONUS_BG = 44;
	static final int G4 = 45, DESERT_BG = 45, PYRAMID = 46, TILE = 47, END = 48;

	static byte[][] groups() throws IOException {
		ByteArrayOutputStream[] g = new ByteArrayOutputStream[5];
		for (int i = 0; i < 5; i++) {
			g[i] = new ByteArrayOutputStream();
		}
		for (int d = 0; d < 10; d++) {
			g[0].write(digit(d));
		}
		for (int c = 0; c < 7; c++) {
			g[1].write(block(17, 17, BALL[c]));
		}
		g[1].write(block(17, 17, 0x404040)); // chain head
		// powerup images 10..17: dagger, bomb, fireball, net, slow, laser, stop, wild ball
		int[] powerup = { 0xC0C0C0, 0x101010, 0xFF80C0, 0x806040, 0x80C0FF, 0xC0FF40, 0x800000, 0xFFFFFF };
		for (int rgb : powerup) {
			g[1].write(block(14, 14, rgb));
		}
		g[1].write(block(12, 12, 0xE0E0FF)); // gem
		g[1].write(block(12, 12, 0xB08020)); // coin
		g[1].write(block(6, 14, 0xFEE048)); // high score mark
		g[1].write(block(16, 16, 0x806040)); // status bar icon
		g[1].write(block(16, 16, 0x302820)); // status bar
		g[1].write(block(78, 40, 0x909090)); // shooter
		g[1].write(block(17, 17, 0xFFD040)); // flare chain
		for (int c = 0; c < 7; c++) {
			g[2].write(block(4, 4, BALL[c]));
		}
		g[2].write(block(4, 4, 0xFFFFE0, 1, 2, 3)); // spark and its turned variants
		g[3].write(block(64, 64, 0x304060)); // bonus level background
		g[4].write(block(64, 64, 0xC8A870)); // desert background
		g[4].write(block(42, 42, 0x8B6914)); // pyramid
		g[4].write(block(33, 33, 0xE8D8A8)); // track tile
		byte[][] files = new byte[5][];
		for (int i = 0; i < 5; i++) {
			files[i] = g[i].toByteArray();
		}
		return files;
	}

	/** The slot that image id (0..256) is drawn from. */
	static int slot(int id) {
		if (id <= 9) {
			return id; // digits
		} else if (id <= 17) {
			return POWERUPS + id - 10;
		} else if (id <= 24) {
			return BALLS + id - 18; // colour powerups look like their balls
		} else if (id <= 31) {
			return BALLS + id - 25;
		} else if (id == 32 || id == 52) {
			return HEAD; // the head also stands for lives in the status bar
		} else if (id == 33) {
			return GEM;
		} else if (id <= 36) {
			return 0; // not drawn
		} else if (id == 37 || id == 51) {
			return COIN;
		} else if (id >= 38 && id <= 47) {
			return id - 38; // small digits
		} else if (id == 48) {
			return HIGHLIGHT;
		} else if (id == 49) {
			return HUD_ICON;
		} else if (id == 50) {
			return HUD_BAR;
		} else if (id >= 53 && id <= 67) {
			// wild ball, bomb, fireball, dagger and the previews of the next bullet
			int[] map = { 7, 1, 2, 0, 0, -1, -1, -1, -1, -1, -1, -1, 7, 1, 2 };
			return map[id - 53] < 0 ? BALLS + id - 58 : POWERUPS + map[id - 53];
		} else if (id == 68) {
			return SHOOTER;
		} else if (id <= 72) {
			return PYRAMID;
		} else if (id == 111 || id == 112) {
			return FLARE;
		} else if (id >= 120 && id <= 175) {
			return SPARKS + (id - 120) / 8; // particles in ball colours
		} else if (id <= 176) {
			return SPARK;
		} else if (id == 177) {
			return BONUS_BG;
		} else if (id == 256) {
			return DESERT_BG;
		}
		return TILE; // 178..255: track tiles
	}

	// ---------------------------------------------------------------- menus

	// element id -> type, action, state, label text (ids fixed by MrGame where it names them)
	static final int[][] ELEMENT = new int[53][];
	static {
		int[][] e = ELEMENT;
		e[0] = new int[] { 3, 0, 2, 17 }; // continue (shown once a game is saved)
		e[1] = new int[] { 3, 0, 0, 18 }; // new game
		e[2] = new int[] { 1, 1, 0, 1 }; // options -> menu 1
		e[3] = new int[] { 1, 5, 0, 21 }; // high scores -> menu 5
		e[4] = new int[] { 1, 3, 0, 32 }; // help -> menu 3
		e[5] = new int[] { 2, 1, 0, 8 }; // exit, confirmed
		e[6] = new int[] { 1, 4, 0, 33 }; // about -> menu 4
		e[7] = new int[] { 2, 1, 0, 16 }; // reset scores, confirmed
		e[8] = new int[] { 4, 0, 0, 12 }; // sound option
		e[9] = new int[] { 2, 1, 0, 38 }; // the sound question at start
		e[10] = new int[] { 4, 1, 0, 13 }; // vibration option
		e[11] = new int[] { 3, 0, 0, 34 }; // resume
		e[12] = new int[] { 3, 1, 0, 35 }; // quit game, confirmed
		e[13] = new int[] { 2, 0, 0, 6 }; // back
		e[14] = new int[] { 2, 0, 0, 2 }; // yes
		e[15] = new int[] { 2, 0, 0, 3 }; // no
		e[16] = new int[] { 4, 6, 0, 14 }; // aim line option
		e[20] = new int[] { 3, 1, 2, 15 }; // reset level progress, confirmed
		for (int i = 22; i <= 51; i++) {
			e[i] = new int[] { 3, 0, 1, 56 + i - 22 }; // levels 1..30
		}
		e[52] = new int[] { 3, 0, 0, 20 }; // survival
		for (int i = 0; i < e.length; i++) {
			if (e[i] == null) {
				e[i] = new int[] { 5, 0, 2, 0 }; // free id, hidden
			}
		}
	}

	// menu id -> record: type, topic text, then the data of the type
	static final int[][] MENU = new int[11][];
	static {
		int[][] m = MENU;
		m[0] = new int[] { 0, 0, 8, 0, 1, 52, 2, 3, 4, 6, 5 };
		m[1] = new int[] { 0, 1, 5, 8, 10, 16, 20, 7 };
		m[2] = new int[] { 0, 36, 4, 11, 2, 4, 12 };
		m[3] = new int[] { 1, 32, 1, 39 };
		m[4] = new int[] { 1, 33, 1, 40 };
		m[5] = new int[] { 2, 21 };
		for (int i = 6; i <= 9; i++) {
			m[i] = new int[] { 0, 0, 0 }; // free menu ids: empty lists
		}
		m[10] = new int[33];
		m[10][0] = 5;
		m[10][1] = 37;
		m[10][2] = 30;
		for (int i = 0; i < 30; i++) {
			m[10][3 + i] = 22 + i;
		}
	}

	// Key lists in the phone's key codes + 30 (UP -1, DOWN -6, LEFT -2, RIGHT -5, SELECT -20,
	// left soft -21, right soft -22, digits 48..57)
	static final int UP = 29, DOWN = 24, LEFT = 28, RIGHT = 25, SELECT = 10, SOFT_LEFT = 9, SOFT_RIGHT = 8;
	static final int[] KEYS = { UP, 80, DOWN, 86, LEFT, 82, RIGHT, 84, SELECT, SOFT_RIGHT, 83, SELECT, 83, UP, 80,
			DOWN, 86, SELECT, SOFT_RIGHT, 83, 0, 0, SELECT, SOFT_RIGHT, 83, SOFT_LEFT, LEFT, 82, RIGHT, 84 };

	// ---------------------------------------------------------------- sounds

	/** The shortest standard MIDI file: one track playing one note for a quarter. */
	static byte[] midi(int note) throws IOException {
		ByteArrayOutputStream track = new ByteArrayOutputStream();
		track.write(new byte[] { 0, (byte) 0x90, (byte) note, 0x60, 0x60, (byte) 0x80, (byte) note, 0x40 });
		track.write(new byte[] { 0, (byte) 0xFF, 0x2F, 0 });
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeBytes("MThd");
		out.writeInt(6);
		out.writeShort(0);
		out.writeShort(1);
		out.writeShort(96);
		out.writeBytes("MTrk");
		out.writeInt(track.size());
		out.write(track.toByteArray());
		return bytes.toByteArray();
	}

	// ---------------------------------------------------------------- levels

	/** A path in tile units; points are tile centres unless they lie off the map edge. */
	static short[] path(double... xy) {
		short[] p = new short[xy.length];
		for (int i = 0; i < xy.length; i++) {
			p[i] = (short) Math.round(xy[i] * 1024);
		}
		return p;
	}

	// One map and path per stage: the track zig-zags down from an edge to the pyramid. The last,
	// short segment, where balls can no longer be hit, leads into the pyramid.
	static final short[][] PATH = {
			path(-1, 3.5, 13.5, 3.5, 13.5, 5.5, 1.5, 5.5, 1.5, 7.5, 10.5, 7.5, 11.5, 7.5),
			path(6.5, -1, 6.5, 3.5, 13.5, 3.5, 13.5, 5.5, 1.5, 5.5, 1.5, 7.5, 9.5, 7.5, 10.5, 7.5),
			path(16, 3.5, 1.5, 3.5, 1.5, 5.5, 13.5, 5.5, 13.5, 7.5, 4.5, 7.5, 3.5, 7.5) };

	static byte[] map(short[] path) {
		byte[] m = new byte[336];
		java.util.Arrays.fill(m, 0, 165, (byte) 51); // 51: no tile drawn
		// the track tile (id 0) under every cell the path crosses
		for (int i = 0; i + 3 < path.length; i += 2) {
			int x0 = path[i] / 1024, y0 = path[i + 1] / 1024, x1 = path[i + 2] / 1024, y1 = path[i + 3] / 1024;
			for (int x = Math.min(x0, x1); x <= Math.max(x0, x1); x++) {
				for (int y = Math.min(y0, y1); y <= Math.max(y0, y1); y++) {
					if (x >= 0 && x < 15 && y >= 0 && y < 11) {
						m[y * 15 + x] = 0;
					}
				}
			}
		}
		// 165..329: no edge or overlay tiles; the pyramid stands on the last point
		m[330] = (byte) (path[path.length - 1] / 1024);
		m[331] = (byte) (path[path.length - 2] / 1024);
		m[332] = 0;
		// 333..335: no overlay, underground or no-collision zones
		return m;
	}

	/** The 16 rules of level 1..30, rising gently. */
	static int[] rules(int level) {
		return new int[] { Math.min(7, 4 + (level - 1) / 8), // colours
				250 - 2 * level, // chance in 1000 that a colour repeats
				40 + 5 * level, // balls to clear
				15 + level / 3, // balls per chain
				200, 40 + level / 2, 20 + level / 3, 5 + level / 6, // max, mid-max, mid-min, min speed
				154, 51, 154, // spawn distance, middle part start and end, in 1/256 of the path
				0, 14, 7, 0, 0 }; // shooter columns min, max, start; first visible column and row
	}

	// ---------------------------------------------------------------- writing

	public static void main(String[] args) throws IOException {
		File dir = new File(args[0]);
		dir.mkdirs();

		// "l": the texts; group 0 holds 0..120, group 3 holds 121, groups 1 and 2 are empty
		ByteArrayOutputStream texts = new ByteArrayOutputStream();
		DataOutputStream l = new DataOutputStream(texts);
		int text121 = 0;
		for (int i = 0; i < TEXT.length; i++) {
			if (i == 121) {
				text121 = texts.size();
			}
			l.writeUTF(TEXT[i]);
		}
		write(dir, "l", texts.toByteArray());

		byte[][] g = groups();
		for (int i = 0; i < 5; i++) {
			write(dir, "g" + i, g[i]);
		}
		// "p": one palette for every image
		ByteArrayOutputStream palette = new ByteArrayOutputStream();
		DataOutputStream p = new DataOutputStream(palette);
		p.writeByte(1);
		p.writeByte(colours.size() + 1);
		for (int rgb : colours) {
			p.writeShort((rgb >> 8 & 0xF800) | (rgb >> 5 & 0x07E0) | (rgb >> 3 & 0x001F));
		}
		write(dir, "p", palette.toByteArray());

		// "s": sound 0 is the menu music, sound 1 the ending jingle
		byte[] music = midi(60), jingle = midi(72);
		ByteArrayOutputStream sounds = new ByteArrayOutputStream();
		sounds.write(music);
		sounds.write(jingle);
		write(dir, "s", sounds.toByteArray());

		// "b1": the maps and paths of the three stages
		ByteArrayOutputStream levels = new ByteArrayOutputStream();
		DataOutputStream b1 = new DataOutputStream(levels);
		int[][] entry = new int[3][4]; // map offset, map size, path offset, path size
		for (int s = 0; s < 3; s++) {
			byte[] m = map(PATH[s]);
			entry[s][0] = levels.size();
			entry[s][1] = m.length;
			b1.write(m);
			entry[s][2] = levels.size();
			entry[s][3] = PATH[s].length * 2;
			for (short v : PATH[s]) {
				b1.writeShort(v);
			}
		}
		write(dir, "b1", levels.toByteArray());

		// "b0": the tables read at fixed offsets
		ByteArrayOutputStream tables = new ByteArrayOutputStream();
		DataOutputStream b0 = new DataOutputStream(tables);
		String[] keyChars = { " 0", ".-1", "ABC2", "DEF3", "GHI4", "JKL5", "MNO6", "PQRS7", "TUV8", "WXYZ9" };
		byte[] charMap = new byte[51];
		byte[] charStart = new byte[11];
		for (int k = 0, n = 0; k < 10; k++) {
			charStart[k] = (byte) n;
			for (char c : keyChars[k].toCharArray()) {
				charMap[n++] = (byte) c;
			}
			charStart[k + 1] = (byte) n;
		}
		b0.write(charMap); // 0: multi-tap letters of keys 0..9
		b0.write(charStart); // 51: where each key's letters start
		for (int rgb : BALL) {
			b0.writeInt(rgb); // 62
		}
		// 90: 17 particle types: gfx, count, delay step, per angle, damping, speed mode, life, cone,
		// gravity, swirl, jitter, death type, trail interval, trail type, chained type, life range
		int[][] burst = { { 2, 8, 500 }, null, { 6, 6, 400 }, null, null, { 2, 10, 400 }, { 2, 1, 250 },
				{ 6, 12, 500 }, { 6, 6, 400 }, null, { 6, 2, 300 }, { 7, 1, 200 }, { 2, 1, 200 }, { 2, 8, 400 },
				{ 6, 1, 250 }, { 2, 16, 600 }, null };
		for (int[] b : burst) {
			int[] type = b == null ? new int[] { 0, 0, 0, 1, 0, 0, 100, 0, 0, 0, 0, -1, 0, -1, -1, 0 }
					: new int[] { b[0], b[1], 0, 1, 12000, 0, b[2], 0, 0, 0, 0, -1, 0, -1, -1, 100 };
			for (int v : type) {
				b0.writeShort(v);
			}
		}
		// 634: rules block 0 holds the powerup weights (types 0..6, then 13..19), blocks 1..30 the levels
		int[] weights = { 100, 40, 60, 40, 40, 40, 100, 60, 60, 0, 100, 60, 40, 20 };
		for (int v : weights) {
			b0.writeShort(v);
		}
		b0.write(new byte[4]);
		for (int level = 1; level <= 30; level++) {
			for (int v : rules(level)) {
				b0.writeShort(v);
			}
		}
		for (int level = 1; level <= 30; level++) {
			b0.writeByte(level); // 1626: level remap, the identity
		}
		// 1656: offsets (x, y) of the two next-bullet marks on the shooter; only the first 4 are read
		int[] marks = { -26, 34, 26, 34 };
		for (int i = 0; i < 24; i++) {
			b0.writeShort(i < 4 ? marks[i] : 0);
		}
		write(dir, "b0", tables.toByteArray());

		// "i": 2 bytes, 616 shorts, 211 ints
		ByteArrayOutputStream index = new ByteArrayOutputStream();
		DataOutputStream i = new DataOutputStream(index);
		i.writeByte(1); // sound 0 is midi
		i.writeByte(1); // sound 1 is midi
		short[] t = new short[616];
		for (int k = 0; k < KEYS.length; k++) {
			t[k] = (short) KEYS[k];
		}
		int[] textGroups = { 0, 121, 121, 121, 122 };
		int[] imageGroups = { 0, G1, G2, G3, G4, END };
		for (int k = 0; k < 5; k++) {
			t[30 + k] = (short) textGroups[k];
		}
		for (int k = 0; k < 6; k++) {
			t[35 + k] = (short) imageGroups[k];
		}
		for (int id = 0; id <= 256; id++) {
			t[41 + id] = (short) slot(id);
		}
		t[298] = 1; // sound group 0: one sound, the first
		t[299] = 1; // sound group 1: one sound, the second
		t[300] = 0;
		t[301] = 1;
		t[302] = 0; // media slots of sounds 0 and 1
		t[303] = 1;
		int at = 0;
		for (int m = 0; m < MENU.length; m++) {
			t[393 + m] = (short) at;
			for (int v : MENU[m]) {
				t[304 + at++] = (short) v;
			}
		}
		if (at > 89) {
			throw new IllegalStateException("menus need " + at + " of 89 shorts");
		}
		for (int e = 0; e < ELEMENT.length; e++) {
			for (int k = 0; k < 4; k++) {
				t[404 + e * 4 + k] = (short) ELEMENT[e][k];
			}
		}
		for (short v : t) {
			i.writeShort(v);
		}
		int[] t3 = new int[211];
		t3[1] = t3[2] = t3[3] = text121; // "l" offsets of text groups (group 0 at 0)
		t3[5] = music.length; // "s" offsets of the sounds
		t3[6] = 500; // lengths in ms
		t3[7] = 500;
		t3[8] = music.length; // sizes
		t3[9] = jingle.length;
		for (int level = 1; level <= 30; level++) {
			int[] e = entry[(level - 1) / 10];
			int map = 10 + (7 + 2 * (level - 1)) * 3, path = map + 3;
			t3[map] = 1;
			t3[map + 1] = e[0];
			t3[map + 2] = e[1];
			t3[path] = 1;
			t3[path + 1] = e[2];
			t3[path + 2] = e[3];
		}
		for (int v : t3) {
			i.writeInt(v);
		}
		write(dir, "i", index.toByteArray());
	}

	static void write(File dir, String name, byte[] data) throws IOException {
		FileOutputStream out = new FileOutputStream(new File(dir, name));
		out.write(data);
		out.close();
	}
}
