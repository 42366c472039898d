import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;

/**
 * The data files hold what MrGame's loaders need: a short file hangs the game thread, a missing
 * slot or a bad rule throws in the middle of a game, so these rules are checked on the built files.
 */
public class DataTest {
	private short[] t;
	private int[] t3;

	static byte[] file(String name) throws IOException {
		InputStream in = DataTest.class.getResourceAsStream("/" + name);
		byte[] data = new byte[in.available()];
		new DataInputStream(in).readFully(data);
		assertEquals(-1, in.read());
		return data;
	}

	static DataInputStream stream(byte[] data, int offset) {
		return new DataInputStream(new java.io.ByteArrayInputStream(data, offset, data.length - offset));
	}

	@Before
	public void readIndex() throws IOException {
		byte[] i = file("i");
		assertEquals(2 + 616 * 2 + 211 * 4, i.length);
		DataInputStream in = stream(i, 2);
		t = new short[616];
		for (int k = 0; k < t.length; k++) {
			t[k] = in.readShort();
		}
		t3 = new int[211];
		for (int k = 0; k < t3.length; k++) {
			t3[k] = in.readInt();
		}
	}

	@Test
	public void indexTablesHoldWhatTheCodeReads() {
		// the key that the intro injects must also leave it
		assertTrue(t[17] == t[22] || t[17] == t[23] || t[17] == t[24] || t[17] == t[25]);
		for (int g = 0; g < 4; g++) {
			assertTrue(t[30 + g] <= t[31 + g] && t[30 + g] < 122);
		}
		assertEquals(122, t[34]);
		for (int g = 0; g < 5; g++) {
			assertTrue(t[35 + g] < t[36 + g]);
		}
		assertTrue(t[40] <= 162);
		for (int id = 0; id <= 256; id++) {
			assertTrue(t[41 + id] >= 0 && t[41 + id] < t[40]);
		}
		assertTrue(t[302] >= 0 && t[302] <= 1 && t[303] >= 0 && t[303] <= 1);
		// menu 10 lists the levels in order: the list position is the level
		int levels = 304 + t[393 + 10];
		assertEquals(5, t[levels]);
		assertEquals(30, t[levels + 2]);
		for (int k = 0; k < 30; k++) {
			assertEquals(22 + k, t[levels + 3 + k]);
		}
		// the sound question at start is a built-in action that asks first
		assertEquals(2, t[404 + 9 * 4]);
		assertEquals(1, t[404 + 9 * 4 + 1]);
	}

	@Test
	public void imageGroupsFillTheirSlotsExactly() throws IOException {
		DataInputStream p = stream(file("p"), 0);
		int palettes = p.readUnsignedByte();
		int[] colours = new int[palettes];
		for (int k = 0; k < palettes; k++) {
			colours[k] = p.readUnsignedByte();
			p.skipBytes(2 * (colours[k] - 1));
		}
		for (int g = 0; g < 5; g++) {
			byte[] data = file("g" + g);
			DataInputStream in = stream(data, 0);
			int slots = 0;
			while (in.available() > 0) {
				int w = in.readUnsignedShort(), h = in.readUnsignedShort(), palette = in.readUnsignedByte();
				int raw = palette == 255 ? w * h * 4 : w * h;
				// the PNG is rebuilt with the raw pixels in one 11783-byte buffer
				assertTrue("g" + g + " slot " + slots, 2 * raw + 900 < 11783);
				for (int k = 0; k < raw; k++) {
					int pixel = in.readUnsignedByte();
					assertTrue(palette == 255 || pixel < colours[palette]);
				}
				int variants = in.readUnsignedByte() & 15;
				in.skipBytes(variants);
				slots += 1 + variants;
			}
			assertEquals("g" + g, t[36 + g] - t[35 + g], slots);
		}
	}

	@Test
	public void textGroupsStartWhereTheIndexSays() throws IOException {
		byte[] l = file("l");
		DataInputStream in = stream(l, 0);
		for (int k = 0; k < 122; k++) {
			in.readUTF();
		}
		assertEquals(0, in.available());
		for (int g = 0; g < 4; g++) {
			assertEquals(readText(l, t[30 + g]), stream(l, t3[g]).readUTF());
		}
	}

	private static String readText(byte[] l, int id) throws IOException {
		DataInputStream in = stream(l, 0);
		for (int k = 0; k < id; k++) {
			in.readUTF();
		}
		return in.readUTF();
	}

	@Test
	public void everyLevelHasRulesAMapAndAPath() throws IOException {
		byte[] b0 = file("b0");
		assertEquals(1704, b0.length);
		DataInputStream rules = stream(b0, 634 + 32);
		for (int level = 1; level <= 30; level++) {
			short[] r = new short[16];
			for (int k = 0; k < 16; k++) {
				r[k] = rules.readShort();
			}
			assertTrue(r[0] >= 1 && r[0] <= 7);
			// the speed along the path divides by these three distances
			assertTrue("level " + level, 0 < r[9] && r[9] < r[10] && r[10] < 256);
			assertEquals(level, b0[1626 + level - 1]);

			int map = 10 + (7 + 2 * (level - 1)) * 3, path = map + 3;
			byte[] m = new byte[t3[map + 2]];
			stream(file("b" + t3[map]), t3[map + 1]).readFully(m);
			assertTrue(m.length >= 336);
			int drawn = 0;
			for (int c = 0; c < 165; c++) {
				int tile = m[c];
				assertTrue(tile >= 0 && tile <= 78);
				if (tile != 51 && (tile < 48 || tile > 53) && (tile < 56 || tile > 61)) {
					drawn++;
				}
				drawn += Integer.bitCount(m[165 + c] & 15) + ((m[165 + c] >> 4 & 15) != 0 ? 1 : 0);
			}
			assertTrue("level " + level, drawn <= 256);

			DataInputStream xy = stream(file("b" + t3[path]), t3[path + 1]);
			int points = t3[path + 2] / 4;
			assertTrue(points >= 3);
			int x = xy.readShort(), y = xy.readShort();
			assertTrue("level " + level + " starts on an edge", x <= 0 || x >= 15360 || y <= 0);
			for (int k = 1; k < points; k++) {
				x = xy.readShort();
				y = xy.readShort();
			}
			// the pyramid stands on the goal
			assertEquals(y / 1024, m[330]);
			assertEquals(x / 1024, m[331]);
		}
	}
}
