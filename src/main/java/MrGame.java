import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MrGame extends GameCanvas implements Runnable {

	// -------------------- //
	// a3p PNG loader       //
	// -------------------- //

	// Global variables
	public static int[] p_crc_table;
	/**
	 * Running CRC shared between p_chunk2png and p_update_crc32. It is meaningful only between the
	 * -1 seed and the final inversion inside one chunk write.
	 */
	public static int p_crc32_value; // Used within public static functions. Do not
	// change.
	public static int p_pngpos; // Used within public static functions. Do not change.
	public static int p_pngsize; // Used within public static functions. Do not change.
	public static boolean p_hasalpha; // Used within public static functions. Do not
	// change.

	public static final byte[] CHUNK_IHDR = "IHDR".getBytes(); // IHDR
	/**
	 * Each chunk type is four ASCII bytes, one constant per line here. p_chunk2png copies and
	 * checksums exactly four bytes, so any new type must also be four bytes long.
	 */
	public static final byte[] CHUNK_PLTE = "PLTE".getBytes(); // PLTE
	public static final byte[] CHUNK_tRNS = "tRNS".getBytes(); // tRNS
	public static final byte[] CHUNK_IEND = "IEND".getBytes(); // IEND
	public static final byte[] CHUNK_IDAT = "IDAT".getBytes(); // IDAT

	public static short[][] p_globalPalettes;
	public static boolean p_gp_loaded = false;

	/**
	 * Scratch area for a chunk's data. p_chunk2png reads its first length bytes, so chunk data
	 * written here cannot exceed 4096 bytes.
	 */
	public static byte[] p_temptable = new byte[4096];
	/**
	 * Output buffer for the assembled PNG, filled from p_pngpos onward. Every append advances
	 * p_pngpos, which must be reset before a new image is built.
	 */
	public static byte[] p_pngtable = new byte[11783];

	public static int p_pngloader_palindex;
	public static boolean p_pngloader_swapxy;
	public static int p_pngloader_xres;
	public static int p_pngloader_yres;

	public static byte[] p_tempimage = new byte[11783]; // Buffer for image loading

	public static int p_pngloader_flen; // Length of file
	public static int p_pngloader_spos; // Current position within temp table

	// ------------------------------------- //
	// a3p Package loader and image manager  //
	// ------------------------------------- //

	public static Image[] p_allImages = new Image[162];
	/**
	 * Same length as p_allImages, one int per image slot. The two arrays are indexed together and
	 * must be resized together.
	 */
	public static int[] p_gfx_typetable_fake = new int[162];

	public static int p_pngloader_imagedatapos;

	// ---------------------- //
	// a3p Sound stuff        //
	// ---------------------- //

	public static int p_soundCurrentStartTime = 0;
	public static int p_soundCurrentPriority = 0;
	public static int p_soundCurrentLength = 0;
	public static int p_soundCurrentLooping = 1;

	public static boolean[] p_soundGroupLoaded;
	public static int sfx_currentpriority;
	public static int sfx_currentindex;
	public static byte[][] mediasounds;

	/**
	 * Every player event is ignored, so playback state is not tracked through callbacks.
	 */
	public static PlayerListener p_playerListener = new PlayerListener() {
		public final void playerUpdate(Player pl, String evt, Object data) {
		}

	};
	public static Player lastSound;
	public static boolean p_soundSystemInited = false;

	// ---------------------- //
	// a3p Font stuff         //
	// ---------------------- //

	public static Font hack_font_b1 = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);
	public static Font hack_font_b2 = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_MEDIUM);
	public static Font hack_font_b3 = Font.getFont(Font.FACE_PROPORTIONAL,
			Font.STYLE_BOLD, Font.SIZE_LARGE);
	public static Font hack_font_sm = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	public static int p_bgColor;

	public static int p_fonts_activeFont = -1;
	public static int p_fonts_activeFrame = -1;
	public static Graphics p_fonts_activeGraphics = null;

	public static int p_clip_x = 0;
	public static int p_clip_y = 0;
	public static int p_clip_width = 240;
	public static int p_clip_height = 299;

	// ---------------------- //
	// a3p Engine timing      //
	// ---------------------- //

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

	/**
	 * Fixed at four entries. p_timebufferlen counts how many of them are filled and cannot
	 * usefully exceed 4.
	 */
	public static int[] p_timebuffer = new int[4];

	// -------------------- //
	// a3p Options storage  //
	// -------------------- //

	public static byte[] p_options;

	// -------------------- //
	// a3p Index tables     //
	// -------------------- //

	public static byte[] p_indexTable1;
	public static short[] p_indexTable2;
	public static int[] p_indexTable3;

	// -------------------- //
	// a3p File loader      //
	// -------------------- //

	public static boolean mainTextLoaded;
	public static boolean p_mainGroupsLoaded;

	public static boolean p_lb_fillScreen;
	public static int p_loadingBoxCounter;

	public static DataInputStream p_currentFile;

	// -------------------- //
	// a3p Language data    //
	// -------------------- //

	public static String[] p_allTexts = new String[122];

	// -------------------- //
	// a3p Input system     //
	// -------------------- //

	public static int[] p_keyBuffer = new int[20];
	/**
	 * Indexed by key code. Any code at or above 90 is out of range for this array.
	 */
	public static boolean[] p_keys = new boolean[90];
	public static boolean[] p_keyTypeBuffer = new boolean[20];
	public static int p_keyCounter = 0;
	public static boolean p_newKeyEvent;

	// -------------------- //
	// a3p Paint system     //
	// -------------------- //

	public static Graphics p_activeGraphics;
	public static boolean p_doPaint = false;
	public static boolean p_paintFinished;

	// -------------------- //
	// a3p Datastream fix   //
	// -------------------- //

	public static ByteArrayOutputStream p_be_byteStream;
	public static DataOutputStream p_be_dataStream;
	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;

	// ------------------------ //
	// Miscellaneous state      //
	// ------------------------ //

	public static boolean p_inGame;
	public static boolean p_gameDisplay;
	public static boolean p_forcedPaint;
	public static boolean p_paused;

	public static boolean repaintScreen;
	public static boolean repaintAll;

	public static S p_start;

	public static Thread p_thread;
	public static MrGame p_mrgame;

	public static int p_lastUserActionTime;

	public static Object p_batterySaver = new Object();
	public static boolean p_batterySaving;

	public static boolean p_em_gotoGame;
	public static boolean p_em_introMode;
	public static boolean p_em_confirming;
	public static boolean p_gameIntroInited;
	public static boolean p_game_menuInited;
	public static int p_em_confirmElement;
	public static String p_em_confirmText;
	/**
	 * Paired with p_em_pointerStack at five entries each. p_em_stackPos indexes both and must stay
	 * below 5.
	 */
	public static int[] p_em_menuStack = new int[5];
	public static int[] p_em_pointerStack = new int[5];
	public static int[] p_em_currentMenuElements = new int[30];
	public static int p_em_stackPos;
	public static int p_em_currentMenuPointer;
	public static int p_em_currentMenuLength;
	public static int p_em_currentMenuType;
	public static int p_em_currentMenuTopic;
	public static int p_em_currentMenuScroll;
	public static int p_em_specialStartMenu;
	public static int p_em_specialIngameMenu;
	public static int p_em_textboxCurrentLine;
	public static int p_em_maxLines;
	public static int p_em_cursorY;
	public static int p_confirmationPage;

	public static int hs_currentTable;
	public static int[] hs_data_int;
	public static String[] hs_data_string;

	public static String p_tb_text;
	/**
	 * Fixed capacities for text box layout. The p_tb_*Count fields track how many entries of
	 * p_tb_stuff, p_tb_lines and p_tb_images are in use, each bounded by its array length.
	 */
	public static short[] p_tb_stuff = new short[840];
	public static short[] p_tb_lines = new short[140];
	public static short[] p_tb_images = new short[80];

	public static int p_tb_stuffCount;
	public static int p_tb_imageCount;
	public static int p_tb_lineCount;
	public static int p_tb_anchorCount;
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

	public static int p_cal_secs;
	public static int p_cal_day;
	public static int p_cal_month;
	public static int p_cal_year;
	public static String p_cal_tmpstr;
	public static int p_cal_timezoneTemp;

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
	public static int loading_color;
	public static int loading_trackY;

	public static boolean menu_hs_confirmClear;
	public static int menu_hs_curline;

	public static boolean menu_musicPlaying;

	public static int intro_state;
	public static boolean intro_done;

	public static int textinput_width;
	public static String textinput_name;

	public static boolean menu_highscoremenufromgame;

	public static Random rand_randomi;
	public static short[] particle_types;
	public static Particle[] particles;
	public static int currentParticle;
	public static int particleCount;

	public static int[] scores;
	public static int score_next;

	public static int piece_animationTime;
	public static LuxorPiece[] pieces;
	/**
	 * The chain ID stored in LuxorPiece.chain selects a slot here.
	 */
	public static int[] chainHeads;
	public static boolean insertionInProgress;
	public static int insertion_time;
	public static int insertion_dx, insertion_dy, insertion_piece;
	public static boolean insertion_after;
	public static int insertion_angle;
	public static int spawnLastType;
	public static int[] ballCount;
	public static int[] warningBallCount;
	public static boolean insertFromLeft;
	public static int maxDistance;
	public static int[] insertionTable;
	public static int[] atanTable;
	public static int endSpawnCounter;
	public static byte[] pieceSort;

	public static int shooter_Y;
	public static int shooter_X;
	public static int shooter_state;
	public static int shooter_stateExpiration;
	public static int shooter_minX;
	public static int shooter_maxX;
	public static int shooter_startX;
	public static int shooter_loadTime;
	public static boolean shooter_keydown;
	public static boolean shooter_keypress;
	public static boolean cameraMoving;
	public static int cameraTimeLeft;
	public static short[] shooter_nbc;
	public static int shooterDelta;
	public static int shooter_flipAnimation;
	public static int shooter_fireAnimation;

	public static LuxorPowerup[] powerups;

	public static String powerup_effectText;
	public static int powerup_effectTextTimeout;
	public static int powerup_textX;
	public static int powerup_textY;
	public static int powerup_direction;
	/**
	 * powerup_spawnQueuePut and powerup_spawnQueueGet index this queue. Equal values mean nothing
	 * is waiting.
	 */
	public static int[] powerup_spawnQueue;
	public static int powerup_spawnQueuePut;
	public static int powerup_spawnQueueGet;
	public static boolean powerup_netActivated;
	public static int powerup_expireTime;

	public static int rules_viseGroupCount;
	public static int rules_viseMaxSpeed;
	public static int rules_viseMidMaxSpeed;
	public static int rules_viseMidMinSpeed;
	public static int rules_viseMinSpeed;
	public static int rules_spawnStreak;
	public static int[] rules_powerupChance;
	public static int[] rules_powerupScore;
	public static byte[] rules_spawnColor;
	public static byte[] rules_powerups;
	public static int rules_winCondition;
	public static int rules_spawnDistance;
	public static int rules_midStartDistance;
	public static int rules_midEndDistance;
	public static int rules_numPaths;
	public static short[] rules_level;
	public static int numOverlayPaths;
	public static int overlayPathIndex;
	public static int numUndergroundPaths;
	public static int undergroundPathIndex;
	public static int numNoCollisionZones;
	public static int noCollisionZoneIndex;
	public static int startRow;
	public static int startCol;
	public static int visibleStartRow;
	public static int visibleStartCol;
	public static LuxorPiece bullet;
	public static LuxorPiece bullet_next;
	public static boolean bullet_visible;
	public static boolean bullet_inFlight;
	public static int shadow_image;
	public static int daggerCount;

	public static int map_selectedLevel;
	public static boolean map_loaded;

	public static boolean dialog2_showing, dialog2_showinfo, dialog2_showbox, dialog2_highscore;
	public static int dialog2_line, dialog2_timer;
	public static int dialog2_val1, dialog2_val2, dialog2_val3, dialog2_val4;
	public static int dialog_timeout, dialog_startTime;
	public static boolean dialog_showing;

	public static Particle[] agents;
	public static int currentAgent;

	public static boolean exitGame;
	public static int cheatMode;
	public static int game_high_score;
	public static int game_score;
	public static int game_score2;
	public static int game_level;
	public static int game_stage;
	public static int game_stageLoaded;
	public static int game_state;
	public static int game_unlockedLevel;
	public static int nextState;
	public static int stateSwitchTime;
	public static int game_level_maxCombo;
	public static int game_level_score;
	public static int game_level_maxChain;
	public static int game_level_numGems;
	public static int game_level_numCoins;
	public static int game_level_shotsFired;
	public static int numShotsFired;
	public static int numCoins;
	public static int numLivesLeft;
	public static int numCollapses;
	/**
	 * Reset when a shot produces no match, so it counts only an unbroken run of chain reactions.
	 */
	public static int chainReaction; // keeps track of consecutive chains
	public static int multiMatch; // keeps track of multi-matches
	public static int worldOffsetX;
	public static int minWorldOffsetX;
	public static int maxWorldOffsetX;
	public static int midWorldOffsetX;
	public static int pathSpawnDistance;
	public static int pathMidStartDistance;
	public static int pathMidEndDistance;
	public static boolean warningActive;
	public static int winDistance;
	public static int pyramidAnimationTime;
	public static int pyramidAnimationFrame;
	public static int animationTimer;
	public static int bonusScarab;
	public static int scoreY;
	public static int scoreHideTimeout;
	public static int scoreMove;
	public static boolean scoreHide;
	public static int extralifetimer;
	public static int winState;
	public static int winTime;
	public static int winVar;
	public static int[] path;
	public static int path_distance;
	public static int path_length;
	public static int effectType;
	public static int effectExpiration;
	public static int effectTargetVel;
	public static byte[] mapdata;
	public static int nextChain;
	public static int warningChain;
	public static int keyDownTime;
	public static int introExpirationTime;
	public static int exitExpirationTime;
	public static boolean loseLevel;
	public static boolean drawStatus;
	public static boolean enableLevelSelect;
	public static int startBallsTime;
	public static int fill_tile_image;
	public static int fill_color;
	public static int corner_image;
	public static int overlay_image;
	public static int tileset_image;
	public static boolean gameGroupLoaded;
	public static boolean gameSoundsLoaded;
	public static boolean ringsLoaded;
	public static int newChainWarningTime;
	public static int newChainWarningState;
	public static int progressX;
	public static int gGameTime;
	public static int gGameFrame;
	public static int timeAccu;
	public static boolean fireBallMode;
	public static boolean survivalMode;
	public static int[] ballColors;
	public static short[] sineTable;
	public static short[] cosineTable;
	public static boolean parallaxActive;
	public static boolean bonusLevel;
	public static boolean bonusLevelLoaded;
	public static int doorTime;
	public static boolean doorOpen;
	public static byte[] level_remap;
	public static short[] trackTileBuffer;
	public static int trackTileBufferEnd;
	public static int trackTileBufferOverlayStart;
	public static int trackTileBufferDetailStart;
	public static boolean gameIntroShowed;
	public static int[] game_survivalScores;

	public static int[] rand0_array;
	public static short rand0_0;
	public static short rand0_1;
	public static short rand0_2;
	public static int luxorIntroMusicTime;
	public static boolean luxorIntroMusicPlaying;
	public static int stateChangeTime;

	public static int screen_minx;
	public static int screen_miny;
	public static int screen_width;
	public static int screen_height;
	public static int screen_old_width;
	public static int screen_old_height;

	public static int paintnumberx;
	public static int paintnumbery;

	public static class Particle {
		int type;
		int x;
		int y;
		// used to calculate velocity vector
		int vx;
		int vy;
		// offset of the drawn position
		int ox;
		int oy;
		int gfxtype;
		int birthtime;
		int lifespan;
		int color;
		int trail;
	}

	// Piece data is stored here
	public static class LuxorPiece {
		int type;
		int image;
		int state;
		/**
		 * Pieces with the same value here belong to one chain.
		 */
		int chain; // chain ID
		int node; // snake index
		int xpos;
		int ypos;
		int sx;
		int sy; // scale x and y for animations
		/**
		 * Index into the path of the point this piece is walking toward. distance counts down to
		 * it.
		 */
		int next; // walking next point
		int distance; // walking distance to next point
		int angle;
		int offset; // animation offset
		int velocity;
		int animationTimer;
		boolean inUse;
		boolean gap;
		boolean visible;
	}

	public static class LuxorPowerup {
		int type;
		int image;
		int state;
		int xpos;
		int ypos;
		int xspawn;
		int yspawn;
		int distance;
		int height;
		int animationTimer;
		boolean inUse;

	}

	// Builds the CRC-32 lookup table (reflected polynomial 0xEDB88320)
	public static void p_make_crc_table() {
		// One entry per possible byte value. Each entry is that byte pushed through eight
		// shift-and-xor steps, so p_update_crc32 can consume a whole byte per lookup.
		p_crc_table = new int[256];
		for (int n = 0; n < 256; n++) {
			int c = n;
			for (int k = 0; k < 8; k++) {
				if ((c & 1) != 0) {
					// >>> binds tighter than ^, so this is (c >>> 1) xored with the polynomial.
					// The unsigned shift brings in a zero, so a value whose top bit is set does
					// not fill with sign bits.
					c = 0xedb88320 ^ c >>> 1;
				} else {
					c >>>= 1;
				}
			}
			p_crc_table[n] = c;
		}
	}

	/**
	 * Folds data[0..length) into the running CRC in p_crc32_value and builds the table on first
	 * use. The caller owns seeding and finishing: set p_crc32_value to -1 before the first call
	 * and invert it after the last. length must not exceed data.length; zero leaves the value
	 * unchanged.
	 */
	public static void p_update_crc32(byte[] data, int length) {
		if (p_crc_table == null) {
			p_make_crc_table();
		}
		for (int n = 0; n < length; n++) {
			// data[n] is sign-extended to an int before the xor, so the & 0xff is what keeps the
			// index in 0..255. Again >>> binds before ^, giving table[index] ^ (crc >>> 8).
			p_crc32_value = p_crc_table[(p_crc32_value ^ data[n]) & 0xff] ^ p_crc32_value >>> 8;
		}
	}

	// Writes a big-endian int into the temp table
	public static void p_int2table(int pos, int value) {
		// The top byte needs no mask because >>> 24 already leaves 0..255, and the (byte) cast
		// keeps only the low 8 bits of the others anyway. Example: 0x12345678 at pos 0 stores 12
		// 34 56 78 in entries 0..3. pos + 3 must stay below 4096.
		p_temptable[pos] = (byte) (value >>> 24);
		p_temptable[pos + 1] = (byte) (value >>> 16 & 0xff);
		p_temptable[pos + 2] = (byte) (value >>> 8 & 0xff);
		p_temptable[pos + 3] = (byte) (value & 0xff);
	}

	/**
	 * Appends data[0..length) at p_pngpos and advances it by length. The caller must keep p_pngpos
	 * + length within the 11783-byte table, or an ArrayIndexOutOfBoundsException is thrown partway
	 * through with p_pngpos already moved.
	 */
	public static void p_bytea2png(byte[] data, int length) {
		for (int n = 0; n < length; n++) {
			p_pngtable[p_pngpos++] = data[n];
		}
	}

	// Appends a big-endian int to the PNG buffer
	public static void p_int2png(int value) {
		// The (byte) cast drops everything above the low 8 bits, so no masks are needed. Each call
		// advances p_pngpos by exactly 4. Example: 13 is written as 00 00 00 0D.
		p_pngtable[p_pngpos++] = (byte) (value >>> 24);
		p_pngtable[p_pngpos++] = (byte) (value >>> 16);
		p_pngtable[p_pngpos++] = (byte) (value >>> 8);
		p_pngtable[p_pngpos++] = (byte) value;
	}

	// Appends a PNG chunk (length, type, data from the temp table, CRC)
	public static void p_chunk2png(byte[] chunkType, int length) {
		// The PNG checksum starts from all ones. It covers the four type bytes and the data but
		// not the length field. That is why the length is written first and only chunkType and
		// p_temptable are fed to the CRC. The running value is a single static field, so only one
		// chunk can be checksummed at a time.
		p_crc32_value = -1;
		p_int2png(length);
		p_bytea2png(chunkType, 4);
		p_bytea2png(p_temptable, length);
		p_update_crc32(chunkType, 4);
		p_update_crc32(p_temptable, length);
		// The final inversion completes the CRC, which is stored big-endian like the length. For a
		// zero-length chunk such as IEND, only the four type bytes are checksummed.
		p_int2png(~p_crc32_value);
	}

}
