import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.rms.RecordStore;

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

	public static Random rand_random;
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
	public static short[] shooter_nextBallOffsets;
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
	public static int dialog2_maxCombo, dialog2_maxChain, dialog2_score, dialog2_bestScore;
	public static int dialog_timeout, dialog_startTime;
	public static boolean dialog_showing;

	public static Particle[] agents;
	public static int currentAgent;

	public static boolean exitGame;
	public static int cheatMode;
	public static int game_high_score;
	public static int game_score;
	public static int game_displayedScore;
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
	public static int winNextGemTime;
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
		// emission point, the centre the swirl turns around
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
		int sy; // position in screen pixels (x before the scroll), set by piece_project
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



    // ---------------------------- start png encoder ----------------------------
    // Builds a PNG from the raw image data in p_pngtable, using uncompressed deflate blocks.
    public static int p_encodePngFromBuf(int i) throws Exception {
        // The PNG is built from the start of p_pngtable while raw pixels are read from position i
        // further on in the same array, so the written output must stay behind i.
        p_pngpos = 0;
        p_bytea2png(new byte[]{(byte) 0x89, 0x50, 0x4e, 0x47, 13, 10, 0x1a, 10}, 8);
        // The rotated variants swap width and height in IHDR.
        int xres = p_pngloader_swapxy ? p_pngloader_yres : p_pngloader_xres;
        int yres = p_pngloader_swapxy ? p_pngloader_xres : p_pngloader_yres;
        int palIndex = p_pngloader_palindex;
        p_int2table(0, xres);
        p_int2table(4, yres);
        p_temptable[8] = 0x08;
        // This flag is also read by pngloader_flip and pngloader_rotate, so an encode must run
        // before any transform.
        p_hasalpha = (palIndex == 0xFF);
        p_temptable[9] = (byte) (p_hasalpha ? 6 : 3);
        p_temptable[10] = 0;
        p_temptable[11] = 0;
        p_temptable[12] = 0;
        p_chunk2png(CHUNK_IHDR, 13);

        // Indexed images also get PLTE and a one-byte tRNS, which gives an alpha value only to
        // palette index 0.
        if (palIndex != 0xFF) {
            // expand RGB565 palette entries to 8 bits per channel
            for (int entry = 1; entry < p_globalPalettes[palIndex].length; ++entry) {
                int color = p_globalPalettes[palIndex][entry];
                int red = (color >> 11) & 0x1F;
                // Replicating the top bits maps full intensity to 255: red 31 gives 248|7 = 255,
                // and red 16 gives 128|4 = 132.
                p_temptable[entry * 3] = (byte) ((red << 3) | (red >> 2));
                int green = (color >> 5) & 0x3F;
                p_temptable[entry * 3 + 1] = (byte) ((green << 2) | (green >> 4));
                int blue = color & 0x1F;
                p_temptable[entry * 3 + 2] = (byte) ((blue << 3) | (blue >> 2));
            }
            p_chunk2png(CHUNK_PLTE, p_globalPalettes[palIndex].length * 3 + 3);
            p_chunk2png(CHUNK_tRNS, 1);
        }
        // With the calls shown, i equals p_pngloader_spos here, so this offset is 0.
        p_pngloader_imagedatapos = i - p_pngloader_spos;
        // zlib header for deflate with a 32K window; 0x78DA is a multiple of 31, as the check bits
        // require. It is sent as its own IDAT chunk because decoders join the data of consecutive
        // IDAT chunks.
        p_temptable[0] = 0x78;
        p_temptable[1] = (byte) 0xDA;
        p_chunk2png(CHUNK_IDAT, 2);
        // Adler-32 checksum of the uncompressed data
        int adlerA = 1;
        int adlerB = 0;
        // Each row gets one extra unit for its leading filter byte, which stays 0 (no filter). For
        // RGBA a unit is a whole 4-byte pixel, for indexed data one byte: a 2x1 RGBA image gives 3
        // units and 9 output bytes.
        int remaining = (xres + 1) * yres;
        int written = 0;
        do {
            int blockLen = remaining;
            if (palIndex == 0xFF) {
                // These limits keep the 5-byte stored-block header plus its data within the 4096
                // bytes of p_temptable: 1015 RGBA pixels make 4065 bytes, and 4087 indexed bytes
                // make 4092.
                if (blockLen > 1015) {
                    blockLen = 1015;
                }
            } else if (blockLen > 4087) {
                blockLen = 4087;
            }
            remaining -= blockLen;
            if (palIndex == 0xFF) {
                int outPos = 0;
                int pixel = 0;
                while (pixel < blockLen) {
                    int value = 0;
                    // Unit 0 of every row is the filter byte, so no source bytes are consumed for
                    // it.
                    if (written % (xres + 1) != 0) {
                        int b0 = p_pngtable[i];
                        i++;
                        int b1 = p_pngtable[i];
                        i++;
                        int b2 = p_pngtable[i];
                        i++;
                        int b3 = p_pngtable[i];
                        i++;
                        if (b3 < 0) {
                            b3 += 256;
                        }
                        if (b2 < 0) {
                            b2 += 256;
                        }
                        if (b1 < 0) {
                            b1 += 256;
                        }
                        if (b0 < 0) {
                            b0 += 256;
                        }
                        // the first three bytes are written in reverse order, the fourth stays last
                        p_temptable[outPos + 5] = (byte) b2;
                        adlerA += b2;
                        adlerB += adlerA;
                        // Reducing after every byte keeps both sums far from int overflow.
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outPos++;
                        p_temptable[outPos + 5] = (byte) b1;
                        adlerA += b1;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outPos++;
                        p_temptable[outPos + 5] = (byte) b0;
                        adlerA += b0;
                        adlerB += adlerA;
                        adlerA %= 65521;
                        adlerB %= 65521;
                        outPos++;
                        value = b3;
                    }
                    ++written;
                    p_temptable[outPos + 5] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                    ++pixel;
                    ++outPos;
                }
                // From here blockLen counts bytes, not units, because the stored-block LEN field
                // must.
                blockLen = outPos;
            } else {
                for (int pos = 0; pos < blockLen; ++pos) {
                    int value = 0;
                    if (written % (xres + 1) != 0) {
                        value = p_pngtable[i++];
                    }
                    ++written;
                    p_temptable[5 + pos] = (byte) value;
                    if (value < 0) {
                        value += 256;
                    }
                    adlerA += value;
                    adlerB += adlerA;
                    adlerA %= 65521;
                    adlerB %= 65521;
                }
            }
            // Stored deflate block header: BFINAL is set only on the last block and BTYPE is 00.
            // LEN and its one's complement NLEN follow, both little-endian.
            p_temptable[0] = (byte) (remaining == 0 ? 1 : 0);
            p_temptable[1] = (byte) (blockLen & 0xFF);
            p_temptable[2] = (byte) (blockLen >>> 8 & 0xFF);
            p_temptable[3] = (byte) (0xFFFF - blockLen & 0xFF);
            p_temptable[4] = (byte) (0xFFFF - blockLen >>> 8 & 0xFF);
            p_chunk2png(CHUNK_IDAT, 5 + blockLen);
        } while (remaining > 0);
        // The zlib trailer is the Adler-32 value with the B sum in the high 16 bits, sent as the
        // last IDAT chunk.
        p_int2table(0, (adlerB << 16) + adlerA);
        p_chunk2png(CHUNK_IDAT, 4);
        p_chunk2png(CHUNK_IEND, 0);
        p_pngsize = p_pngpos;
        // Returns the position just past the consumed raw data.
        return i;
    }

    /**
     * Returns the offset of the 4-byte length field before the matching type, or -1. Only the
     * first p_pngsize bytes are scanned.
     */
    public static int p_findChunk(byte[] chunk) {
        for (int i = 0; i < p_pngsize - 3; ++i) {
            int matched;
            for (matched = 0; matched < 4 && chunk[matched] == p_pngtable[i + matched]; ++matched) {
            }
            if (matched == 4) {
                return i - 4;
            }
        }
        return -1;
    }

    /**
     * Big-endian; a top byte of 128 or more gives a negative result.
     */
    public static int p_readInt(int pos) {
        int b1 = p_pngtable[pos];
        int b2 = p_pngtable[pos + 1];
        int b3 = p_pngtable[pos + 2];
        int b4 = p_pngtable[pos + 3];
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        if (b3 < 0) {
            b3 += 256;
        }
        if (b4 < 0) {
            b4 += 256;
        }
        return (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;
    }

    public static int p_readShort(int pos) {
        int b1 = p_pngtable[pos];
        int b2 = p_pngtable[pos + 1];
        if (b1 < 0) {
            b1 += 256;
        }
        if (b2 < 0) {
            b2 += 256;
        }
        return (b1 << 8) + b2;
    }

    /**
     * The "p" file holds an unsigned palette count, then for each palette an unsigned entry count
     * and count-1 shorts. Entry 0 is never read and stays 0. On failure the flag stays false, so
     * the next call retries.
     */
    public static void p_p_loadGlobalPalettes() {
        if (p_gp_loaded) {
            return;
        }
        try {
            data_openFile("p", 0L);
            int paletteCount = p_currentFile.readByte();
            if (paletteCount < 0) {
                paletteCount += 256;
            }
            p_globalPalettes = new short[paletteCount][];
            for (int i = 0; i < paletteCount; ++i) {
                int colorCount = p_currentFile.readByte();
                if (colorCount < 0) {
                    colorCount += 256;
                }
                p_globalPalettes[i] = new short[colorCount];
                for (int j = 1; j < colorCount; ++j) {
                    p_globalPalettes[i][j] = p_currentFile.readShort();
                }
            }
            p_gp_loaded = true;
        }
        catch (Exception exception) {
        }
    }

    public static void p_freeGlobalPalettes() {
        p_globalPalettes = null;
        p_gp_loaded = false;
    }

    public static Image pngencoder_getImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }
    
    /**
     * Keeps the raw pixels in p_tempimage while transforms write into p_pngtable, so every
     * modifier applies to the original image, not to the previous variant.
     */
    public static void pngloader_start(int p_pngloader_spos, int p_pngloader_flen) {
        MrGame.p_pngloader_flen = p_pngloader_flen;
        MrGame.p_pngloader_spos = p_pngloader_spos;
        for (int i = 0; i < p_pngloader_flen; ++i) {
            p_tempimage[i] = p_pngtable[i + p_pngloader_spos];
        }
    }

    /**
     * Mirrors from the unchanged copy in p_tempimage. The size does not change, so swapxy is
     * cleared.
     */
    public static void pngloader_flip(boolean flipX, boolean flipY) {
        p_pngloader_swapxy = false;
        int step = 1;
        int rowSkip = 0;
        int dst = p_pngloader_spos + p_pngloader_imagedatapos;
        int src = p_pngloader_imagedatapos;
        if (flipX) {
            step = -1;
            dst += p_hasalpha ? (p_pngloader_xres - 1) * 4 : p_pngloader_xres - 1;
            if (!flipY) {
                // After a mirrored row, dst sits one pixel before that row's start, and adding
                // 2*xres lands on the last pixel of the next row. For xres 3 the writes go 2, 1,
                // 0, then -1+6 = 5.
                rowSkip = p_pngloader_xres * 2;
            }
        }
        if (flipY) {
            dst += p_hasalpha ? p_pngloader_xres * (p_pngloader_yres - 1) * 4 : p_pngloader_xres * (p_pngloader_yres - 1);
            if (!flipX) {
                // Rows run forward but start from the last row, so after each row dst steps back
                // two rows. With both flags set, the reversed walk is continuous and rowSkip stays
                // 0.
                rowSkip = -p_pngloader_xres * 2;
            }
        }
        for (int i = 0; i < p_pngloader_yres; ++i) {
            for (int j = 0; j < p_pngloader_xres; ++j) {
                p_pngtable[dst] = p_tempimage[src];
                if (p_hasalpha) {
                    p_pngtable[dst + 1] = p_tempimage[src + 1];
                    p_pngtable[dst + 2] = p_tempimage[src + 2];
                    p_pngtable[dst + 3] = p_tempimage[src + 3];
                    dst += step * 4;
                    src += 4;
                    continue;
                }
                dst += step;
                ++src;
            }
            dst += p_hasalpha ? rowSkip * 4 : rowSkip;
        }
    }

    public static void pngloader_rotate(boolean flipX, boolean flipY) {
        p_pngloader_swapxy = true;
        p_pngtable[p_pngloader_spos] = p_tempimage[2];
        p_pngtable[p_pngloader_spos + 1] = p_tempimage[3];
        p_pngtable[p_pngloader_spos + 2] = p_tempimage[0];
        p_pngtable[p_pngloader_spos + 3] = p_tempimage[1];
        // With no flag this transposes: source pixel (row r, column c) lands at output row c,
        // column r, and a step of yres moves one output row down. For 3x2 the first row goes to 0,
        // 2, 4, then rowSkip of -6+1 brings dst to 1 for 1, 3, 5.
        int step = p_pngloader_yres;
        int rowSkip = -p_pngloader_xres * p_pngloader_yres + 1;
        int dst = p_pngloader_spos + p_pngloader_imagedatapos;
        int src = p_pngloader_imagedatapos;
        // flipX puts (r, c) at column yres-1-r and flipY puts it at row xres-1-c; setting both
        // applies both. Offsets are in pixels and scaled by 4 for RGBA.
        if (flipX && flipY) {
            step = -p_pngloader_yres;
            rowSkip = p_pngloader_yres * p_pngloader_xres - 1;
            dst += p_hasalpha ? (p_pngloader_xres * p_pngloader_yres - 1) * 4 : p_pngloader_xres * p_pngloader_yres - 1;
        } else if (flipX) {
            rowSkip = -p_pngloader_yres * p_pngloader_xres - 1;
            dst += p_hasalpha ? (p_pngloader_yres - 1) * 4 : p_pngloader_yres - 1;
        } else if (flipY) {
            step = -p_pngloader_yres;
            rowSkip = p_pngloader_yres * p_pngloader_xres + 1;
            dst += p_hasalpha ? p_pngloader_yres * (p_pngloader_xres - 1) * 4 : p_pngloader_yres * (p_pngloader_xres - 1);
        }
        for (int i = 0; i < p_pngloader_yres; ++i) {
             for (int j = 0; j < p_pngloader_xres; ++j) {
                p_pngtable[dst] = p_tempimage[src];
                if (p_hasalpha) {
                    p_pngtable[dst + 1] = p_tempimage[src + 1];
                    p_pngtable[dst + 2] = p_tempimage[src + 2];
                    p_pngtable[dst + 3] = p_tempimage[src + 3];
                    dst += step * 4;
                    src += 4;
                    continue;
                }
                dst += step;
                ++src;
            }
            dst += p_hasalpha ? rowSkip * 4 : rowSkip;
        }
    }

    public static void reEncodeWithModifier(int modifier) throws Exception {
        int i;
        for (i = 0; i < p_pngloader_imagedatapos; ++i) {
            p_pngtable[i + p_pngloader_spos] = p_tempimage[i];
        }

        switch (modifier) {
            case 1:
                pngloader_rotate(true, false);
                break;
            case 2:
                pngloader_flip(true, true);
                break;
            case 3:
                pngloader_rotate(false, true);
                break;
            case 4:
                pngloader_flip(true, false);
                break;
            case 5:
                pngloader_flip(false, true);
                break;
            case 6:
                pngloader_rotate(false, false);
                break;
            case 7:
                pngloader_rotate(true, true);
        }

        p_encodePngFromBuf(p_pngloader_spos);
    }

    /**
     * The transformed copies follow the base slot. p_gfx_typetable_fake[slot] names the transform
     * of the image in slot+1, and 15 ends the run. Transform 0 returns the base slot.
     */
    public static int getTransImageNum(int imageID, int transform) {
        imageID = p_indexTable2[41 + imageID];
        if (transform != 0)
            for (int entryType = p_gfx_typetable_fake[imageID]; entryType != 15; entryType = p_gfx_typetable_fake[imageID]) {
                ++imageID;
                if (entryType == transform) {
                    return imageID;
                }
            }
        return imageID;
    }

    public static int gfx_getImageHeight(int imageID) {
        imageID = getTransImageNum(imageID, 0);
        return p_allImages[imageID].getHeight();
    }

    public static int gfx_getImageWidth(int imageID) {
        imageID = getTransImageNum(imageID, 0);
        return p_allImages[imageID].getWidth();
    }

    public static void gfx_loadGroup(int group) {
        // A group's slots run from this entry up to the next group's entry. The group counts as
        // loaded once its first slot is filled.
        int imageIndex = p_indexTable2[35 + group];
        // Palettes are loaded first because indexed images need them during encoding.
        p_p_loadGlobalPalettes();
        if (p_allImages[imageIndex] == null) {
            try {
                data_openFile("g" + group, 0L);
                for (int end = p_indexTable2[35 + (group + 1)]; imageIndex < end; imageIndex = loadImage(imageIndex))
                    mrg_loading(2, imageIndex);
                data_closeFile();
            } catch (Exception e) {
            }
        }
    }

    public static void gfx_unloadGroup(int group) {
        for (int imageIndex = p_indexTable2[35 + group]; imageIndex < p_indexTable2[35 + group + 1]; ++imageIndex)
            p_allImages[imageIndex] = null;
    }

    public static int loadImage(int imageIndex) {
        try {
            p_pngloader_xres = p_currentFile.readUnsignedShort();
            p_pngloader_yres = p_currentFile.readUnsignedShort();
            p_pngloader_palindex = p_currentFile.readUnsignedByte();
            int dataSize = (p_pngloader_palindex == 255 ? p_pngloader_xres * 4 : p_pngloader_xres) * p_pngloader_yres;
            // Raw data is placed at the tail of p_pngtable, one byte short of the end, so the PNG
            // built at the front can grow toward it. A 20x10 indexed image is 200 bytes starting
            // at 11582.
            int dataStart = 11783 - dataSize - 1;
            data_readToByteArray(dataStart, dataSize, p_pngtable);
            p_pngloader_swapxy = false;
            pngloader_start(dataStart, dataSize);
            p_encodePngFromBuf(dataStart);
            p_allImages[imageIndex] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
            // The low 4 bits give the number of modifier bytes that follow. All of them are read
            // before re-encoding; each variant goes into the next slot, and its code is stored in
            // the slot before it.
            int modifierCount = p_currentFile.readByte() & 15;
            if (modifierCount > 0) {
                int[] modifiers = new int[modifierCount];
                for (int k = 0; k < modifierCount; ++k)
                    modifiers[k] = p_currentFile.readByte();
                for (int k = 0; k < modifierCount; ++k) {
                    reEncodeWithModifier(modifiers[k]);
                    p_allImages[imageIndex + 1] = pngencoder_getImage(p_pngtable, 0, p_pngsize);
                    p_gfx_typetable_fake[imageIndex] = modifiers[k];
                    ++imageIndex;
                }
                // 15 marks the end of the transformed variants
                p_gfx_typetable_fake[imageIndex] = 15;
            }
        } catch (Exception e) {
        }
        // Returns the next free slot even after a swallowed failure, so the group loop still moves
        // forward.
        return imageIndex + 1;
    }

    public static void gfx_drawSubImage(int imageID, int posX, int posY, int align, int width, int height, int offsetX, int offsetY) {
        posX -= gfx_getAlignX(align, width);
        posY -= gfx_getAlignY(align, height);
        if (posX >= 240 || posY >= 299 || posX + width < 0 || posY + height < 0) {
            return;
        }
        p_setSubClip(posX, posY, width, height);
        // Shifting by the offset makes image point (offsetX, offsetY) appear at the clip origin.
        gfx_drawImage(imageID, posX - offsetX, posY - offsetY, 0, 0);
        p_resumeClip();
    }

    public static void gfx_drawImage(int imageID, int posX, int posY, int align, int transform) {
        int width = gfx_getImageWidth(imageID);
        int height = gfx_getImageHeight(imageID);
        // Codes 1, 3, 6 and 7 are built by pngloader_rotate, so those variants have width and
        // height swapped, and alignment must use the swapped size.
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = width;
            width = height;
            height = swap;
        }
        posX -= gfx_getAlignX(align, width);
        posY -= gfx_getAlignY(align, height);
        imageID = getTransImageNum(imageID, transform);
        // MIDP treats an anchor of 0 as TOP|LEFT; alignment has already been applied.
        p_activeGraphics.drawImage(p_allImages[imageID], posX, posY, 0);
    }

    public static Image m3d_getImage(int imageID) {
        imageID = getTransImageNum(imageID, 0);
        return p_allImages[imageID];
    }
    
    public static void p_initSoundSystem() {
        lastSound = null;
        sfx_currentpriority = 0;
        sfx_currentindex = -1;
        p_soundGroupLoaded = new boolean[2];
        mediasounds = new byte[2][];
        for (int group = 0; group < 2; ++group) {
            p_soundGroupLoaded[group] = false;
        }
        p_soundSystemInited = true;
    }

    public static void sfx_loadGroup(int group) {
        if (!p_soundSystemInited) {
            p_initSoundSystem();
        }
        if (p_soundGroupLoaded[group]) {
            return;
        }
        // The first entry is at 300+group and the count at 298+group. p_indexTable3 gives the
        // start offset in "s" at 4+first and each entry's size at 8+entry.
        int first = p_indexTable2[300 + group];
        int count = p_indexTable2[298 + group];
        int fileOffset = p_indexTable3[4 + first];
        try {
            data_openFile("s", fileOffset);
            for (int i = first; i < first + count; ++i) {
                mrg_loading(3, i);
                int type = p_indexTable1[i];
                int size = p_indexTable3[8 + i];
                switch (type) {
                    case 1:
                    case 3:
                    case 4:
                    case 9:
                    case 11:
                    case 16: {
                        int soundIndex = p_indexTable2[302 + i];
                        mediasounds[soundIndex] = new byte[size];
                        data_readToByteArray(0, size, mediasounds[soundIndex]);
                        break;
                    }
                    default: {
                        // Other types are skipped so the stream stays aligned with the next entry.
                        data_skip(size);
                        break;
                    }
                }
            }
            // This is set only after every entry was read, so an exception leaves the group
            // loadable again.
            p_soundGroupLoaded[group] = true;
        }
        catch (Exception exception) {
        }
    }

    public static void sfx_unloadGroup(int group) {
        if (!p_soundSystemInited) {
            return;
        }
        // Playback is stopped before the data is released, even when the group is not marked
        // loaded.
        sfx_stopGroup(group);
        if (!p_soundGroupLoaded[group]) {
            return;
        }
        int first = p_indexTable2[300 + group];
        int count = p_indexTable2[298 + group];
        for (int i = first; i < first + count; ++i) {
            switch (p_indexTable1[i]) {
                case 1:
                case 3:
                case 4:
                case 9:
                case 11:
                case 16: {
                    int soundIndex = p_indexTable2[302 + i];
                    mediasounds[soundIndex] = null;
                    break;
                }
            }
        }
        p_soundGroupLoaded[group] = false;
    }

    public static void playMediaSound(int soundIndex, String mimeType, int loopCount) {
        // Only one Player runs at a time.
        sfx_stopAll();
        try {
            lastSound = Manager.createPlayer(new ByteArrayInputStream(mediasounds[soundIndex]), mimeType);
            lastSound.prefetch();
            lastSound.addPlayerListener(p_playerListener);
            if (loopCount != 1) {
                // In MMAPI a loop count of -1 loops forever, and 1 is the default. setLoopCount
                // must come before start, because a started player rejects it.
                if (loopCount == 0) {
                    loopCount = -1;
                }
                lastSound.setLoopCount(loopCount);
            }
            lastSound.start();
        }
        catch (Exception exception) {
        }
    }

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
		if (p_soundGroupLoaded[grpIdx]) {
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
				String loadingText = p_allTexts[19]; // Loading
				// Shows one to three dots, advancing each time the box is painted.
				for (int i = 0; i < 1 + (p_loadingBoxCounter % 3); i++) {
					loadingText += '.';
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
				gfx_drawString(0, loadingText, 120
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
			data_openFile("b" + index, pos);
			data_readToByteArray(0, size, dst);
			data_closeFile();
		} catch (IOException ignored) {
		}

		return dst;
	}

    /**
     * Reads length bytes as big-endian ints. For example, bytes 00 00 01 02 give 258. buff is
     * reused when it holds at least length/4 ints, otherwise a new array is made.
     */
    public static int[] p_getFile_int(int index, int offs, int length, int[] buff) {
        if (buff == null || buff.length < (length >> 2)) {
            buff = new int[length >> 2];
        }
        byte[] tmp = p_getFile_byte(index, offs, length, null);
        for (int i = 0; i < length; i += 4) {
            buff[i >> 2] = ((tmp[i] & 255) << 24) + ((tmp[1 + i] & 255) << 16) + ((tmp[2 + i] & 255) << 8) + (tmp[3 + i] & 255);
        }
        return buff;
    }

    /**
     * Same as p_getFile_int, but for 16-bit values. For example, bytes 01 02 give 258. The result
     * holds length/2 shorts.
     */
    public static short[] p_getFile_short(int index, int offs, int length, short[] buff) {
        if (buff == null || buff.length < (length >> 1)) {
            buff = new short[length >> 1];
        }
        byte[] tmp = p_getFile_byte(index, offs, length, null);
        for (int i = 0; i < length; i += 2) {
            buff[i >> 1] = (short) (((tmp[i] & 255) << 8) + (tmp[i + 1] & 255));
        }
        return buff;
    }

    /**
     * Vibration is used only while option 1 is nonzero.
     */
    public static void setVibra(int duration) {
        if(p_options[1] != 0) {
            S.display.vibrate(duration);
        }
    }

    /**
     * p_indexTable2[30 + group] is the first string index of a group in p_allTexts. The next entry
     * is the end index, which is exclusive.
     */
    public static void txt_unloadGroup(int group) {
        for (int i = p_indexTable2[30 + group]; i < p_indexTable2[30 + group + 1]; i++) {
            p_allTexts[i] = null;
        }
    }

    public static void txt_loadGroup(int group) {
        // A group counts as loaded when its first string is non-null, so a second call reads
        // nothing.
        if(p_allTexts[p_indexTable2[30 + group]] != null) {
            return;
        }
        try {
            data_openFile("l", p_indexTable3[group]);
            for (int i = p_indexTable2[30 + group]; i < p_indexTable2[30 + group + 1]; i++) {
                p_allTexts[i] = p_currentFile.readUTF();
            }
            data_closeFile();
        } catch (Exception e) {
        }
    }

    /**
     * Replaces only the first "%n" with p_str. tmpPos + 2 skips "%" and a single digit. For
     * example, ("Score %1", "50", 1) gives "Score 50".
     */
    public static String txt_stringParam(String p_origStr, String p_str, int p_paramIdx) {
        int tmpPos = p_origStr.indexOf("%" + p_paramIdx);
        if (tmpPos == -1) {
            return p_origStr;
        }
        return p_origStr.substring(0, tmpPos) + p_str + p_origStr.substring(tmpPos + 2, p_origStr.length());
    }

    /**
     * Fills %1, %2 and so on in order from p_str[0], p_str[1] and so on.
     */
    public static String txt_stringParam(String p_origStr, String[] p_str) {
        for (int i = 0; i < p_str.length; i++) {
            p_origStr = txt_stringParam(p_origStr, p_str[i], i + 1);
        }
        return p_origStr;
    }

    public static void mrg_resetKeys() {
        p_keyCounter = 0;
        for (int i = 0; i < 90; i++) {
            p_keys[i] = false;
        }
    }

    /**
     * Any key press, even one out of range, counts as user activity and wakes a run loop sleeping
     * in battery-saving mode.
     */
    public void keyPressed(int p_key) {
        p_lastUserActionTime = (int) System.currentTimeMillis();
        synchronized (p_batterySaver) {
            p_batterySaver.notifyAll();
        }
        // Only codes -30..59 are kept. After the shift they index p_keys as 0..89.
        if ((p_key + 30 >= 90) | (p_key < -30)) {
            return;
        }
        p_newKeyEvent = true;
        // Once 19 events are queued, the queue and all held keys are cleared first, so the
        // 20-entry buffers never overflow.
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        // key codes are shifted by 30 so they index p_keys from 0
        p_key += 30;
        p_keyBuffer[p_keyCounter] = p_key;
        p_keyTypeBuffer[p_keyCounter] = true;
        p_keyCounter++;
    }

    /**
     * Unlike keyPressed, a release does not update p_lastUserActionTime.
     */
    public void keyReleased(int p_key) {
        if ((p_key + 30 >= 90) | (p_key < -30)) {
            return;
        }
        p_newKeyEvent = true;
        if (p_keyCounter >= 19) {
            mrg_resetKeys();
        }
        p_key += 30;
        p_keyBuffer[p_keyCounter] = p_key;
        p_keyTypeBuffer[p_keyCounter] = false;
        p_keyCounter++;
    }

    /**
     * Replays queued key events on the game thread. Each event goes to the text input, the menu or
     * the game, whichever is shown.
     */
    public static void p_runKeyEvents() {
        for (int i = 0; i < p_keyCounter; i++) {
            int key = p_keyBuffer[i];
            if (p_keyTypeBuffer[i]) {
                p_keys[key] = true;
                if (p_textinputDisplay) {
                    textinput_keyPressed(key);
                } else if (!p_gameDisplay) {
                    menu_keyPressed(key);
                } else {
                    game_keyPressed(key);
                }
            } else if (p_keys[key]) {
                p_keys[key] = false;
                if (p_textinputDisplay) {
                    textinput_keyReleased(key);
                } else if (!p_gameDisplay) {
                    menu_keyReleased(key);
                } else {
                    game_keyReleased(key);
                }
            }
        }
        p_keyCounter = 0;
    }

    // Values of 65536 and above name a key list: high 16 bits are the count,
    // low 16 bits the offset of the list in p_indexTable2.
    public static boolean mrg_isKey(int key, int keyOrList) {
        if (keyOrList < 65536) {
            return key == keyOrList;
        } else {
            for (int i = 0; i < (keyOrList >> 16); i++) {
                if (p_indexTable2[(65535 & keyOrList) + i] == key) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Same encoding as above, but tests whether any listed key is currently held.
     */
    public static boolean mrg_isKey(int keyOrList) {
        if (keyOrList < 65536) {
            return p_keys[keyOrList];
        } else {
            for (int i = 0; i < (keyOrList >> 16); i++) {
                if (p_keys[p_indexTable2[(65535 & keyOrList) + i]]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * k is a shifted code, and 78 is KEY_NUM0 (48) plus 30. So keys 0 to 9 map to 0 to 9, and any
     * other key maps to -1.
     */
    public static int mrg_keyNumerical(int k) {
        int i = k - 78;
        if (i >= 0 && i <= 9) {
            return i;
        }
        return -1;
    }

    public void p_repaintScreen() {
        p_paintFinished = false;
        p_doPaint = true;
        repaint();
        serviceRepaints();
    }

    /**
     * System-initiated paints draw nothing. Only a paint requested through p_repaintScreen, which
     * sets p_doPaint, calls p_realPaint.
     */
    public void paint(Graphics g) {
        p_fonts_activeFont = -1;
        if (!p_doPaint) {
            return;
        }
        p_doPaint = false;
        p_activeGraphics = g;
        p_realPaint();
        p_paintFinished = true;
    }

    /**
     * Does nothing while a paint is still pending. Otherwise it blocks the caller until the frame
     * is drawn, then sets repaintAll so the next frame redraws everything.
     */
    public static void mrg_forcePaintNow() {
        if (!p_paintFinished) {
            return;
        }
        repaintScreen = false;
        p_forcedPaint = true;
        p_mrgame.p_repaintScreen();
        while (true) {
            do {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } while (!p_paintFinished);
            break;
        }
        p_forcedPaint = false;
        repaintAll = true;
    }

    /**
     * Runs once. Later calls return at the mainTextLoaded check.
     */
    public static void p_loadMain() {
        if(mainTextLoaded) {
            return;
        }
        mrp_initTime();
        p_loadOptions();
        sfx_loadGroup(0);
        p_cal_timezoneTemp = -1;
        menu_preinit();
        game_preinit();
        txt_loadGroup(0);
        mainTextLoaded = true;
        gfx_loadGroup(0);
        p_mainGroupsLoaded = true;
    }

    public void run() {
        p_runLoop();
        // The counterpart of game_preinit, which p_loadMain ran at the start of the loop.
        game_free();
    }

    /**
     * Setting p_thread to null (p_exitMrgame) stops this loop. It is checked after every step that
     * can lead to an exit.
     */
    public void p_runLoop() {
        mainTextLoaded = false;
        hs_currentTable = -1;
        p_paintFinished = true;
        p_loadIndexTables();
        p_loadMain();
        p_inGame = false;
        p_gameDisplay = false;
        p_forcedPaint = false;
        repaintScreen = false;
        repaintAll = true;
        p_textinputDisplay = false;
        p_lb_fillScreen = false;
        p_paused = false;
        menu_start();
        mrg_resetKeys();
        while (p_thread != null) {
            p_batterySaving = false;
            // While paused, polls every 100 ms for a resume or a stop.
            while (p_paused) {
                try {
                    Thread.sleep(100L);
                } catch (Exception ex) {
                }
                if (p_thread == null) {
                    return;
                }
            }
            mrp_doTime();
            p_runKeyEvents();
            if (p_thread == null) {
                return;
            }
            if (p_textinputDisplay) {
                repaintAll = false;
                repaintScreen = true;
            } else if (p_gameDisplay) {
                // When game_logic returns false, the game ends: it is unloaded and the loop
                // returns to the start menu.
                if (!game_logic()) {
                    if (p_thread == null) {
                        return;
                    } else {
                        game_unload();
                        mrg_resetTime();
                        p_inGame = false;
                        p_gameDisplay = false;
                        repaintAll = true;
                        repaintScreen = false;
                        menu_start();
                        mrg_resetKeys();
                    }
                }
            } else if (!menu_logic()) {
                if (p_thread == null) {
                    return;
                } else {
                    repaintScreen = false;
                    repaintAll = true;
                    p_gameDisplay = true;
                    if (!p_inGame) {
                        menu_unload();
                        mrg_resetTime();
                        p_inGame = true;
                        game_start();
                    } else if (p_tbBackupString != null) {
                        p_tb2_make(p_tbBackupId, p_tbBackupFont, p_tbBackupString, p_tbBackupWidth, p_tbBackupHeight, false, p_tbBackupEmulateOld);
                    }
                    mrg_resetKeys();
                }
            }
            if (p_thread == null) {
                return;
            }
            if (repaintScreen) {
                p_mrgame.p_repaintScreen();
                // Waits until the paint is done and no key event arrived during the last yield. A
                // key arriving mid-paint keeps the loop waiting.
                while (true) {
                    p_newKeyEvent = false;
                    try {
                        Thread.yield();
                    } catch (Exception ex) {
                    }
                    if (p_paintFinished && !p_newKeyEvent) {
                        break;
                    }
                }
                repaintScreen = false;
            } else if (p_thread != null) {
                try {
                    Thread.yield();
                } catch (Exception ex) {
                }
            } else {
                return;
            }
            // idle in the menu: sleep until a key press or timeout
            if ((!p_gameDisplay & p_batterySaving) && (p_lastUserActionTime + 10000 < (int) System.currentTimeMillis())) {
                synchronized (p_batterySaver) {
                    try {
                        p_batterySaver.wait(10000L);
                    } catch (Exception e) {
                        // An interrupted wait counts as user activity, so the next pass does not
                        // sleep at once.
                        p_lastUserActionTime = (int) System.currentTimeMillis();
                    }
                }
            }
        }
    }

    /**
     * Clearing p_thread makes the run loop return at its next check.
     */
    public static void p_exitMrgame() {
        p_thread = null;
        sfx_stopAll();
        mrg_saveOptions();
    }

    public static void mrg_exitApp() {
        p_start.exit();
    }

    /**
     * p_inGame stays true, so menu_start pushes the in-game menu instead of the start menu.
     */
    public static void mrg_requestIngameMenu() {
        sfx_stopAll();
        // Cleared before the menu shows: hideNotify runs on another thread, and the game loop must
        // not take the flag left from the last resume and return to the game at once.
        p_em_gotoGame = false;
        p_gameDisplay = false;
        repaintAll = true;
        menu_start();
    }

    /**
     * Each menu element has 4 shorts at 404 + id * 4. Slot 0 is the type, slot 1 the action, slot
     * 2 must be 0 for the cursor to stop there, and slot 3 is the label's text index.
     */
    public static void em_setElementType(int p_em_number, int p_em_type, int p_em_action) {
        p_indexTable2[404 + (p_em_number << 2)] = (short) p_em_type;
        p_indexTable2[404 + (p_em_number << 2) + 1] = (short) p_em_action;
    }

    /**
     * A value of -1 means no menu is on the stack.
     */
    public static void em_resetStack() {
        p_em_stackPos = -1;
    }

    public static void p_em_free() {
    }

    public static void menu_preinit() {
        p_em_introMode = true;
        p_em_specialStartMenu = -1;
        p_gameIntroInited = false;
        p_game_menuInited = false;
        p_em_currentMenuTopic = -1;
        p_em_specialIngameMenu = -1;
        p_em_cursorY = -1;
        p_em_confirming = false;
    }

    public static void em_setSpecialStartMenu(int p_em_menu) {
        p_em_specialStartMenu = p_em_menu;
    }

    public static void em_setSpecialIngameMenu(int p_em_menu) {
        p_em_specialIngameMenu = p_em_menu;
    }

    public static void menu_start() {
        // The intro first asks via element 9. p_options[0] becomes 1 only if element 9 is accepted
        // (p_em_runkoAction).
        if(p_em_introMode) {
            txt_loadGroup(1);
            p_options[0] = 0;
            em_confirm(9);
        } else {
            // Counts the menu lines that fit between the header (18 + title height + 18) and the
            // footer line in 298 pixels. For example, with a font height of 14 and a title of 20:
            // (298 - 14 - 56) / 16 = 14.
            p_em_maxLines = (298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18)) / (gfx_getFontHeight(512) + 2);
            p_em_gotoGame = false;
            em_resetStack();
            if (p_inGame) {
                if (p_em_specialIngameMenu != -1) {
                    em_pushMenu(p_em_specialIngameMenu);
                    p_em_specialIngameMenu = -1;
                } else {
                    em_pushMenu(2);
                }
                sfx_stopAll();
            } else {
                txt_loadGroup(2);
                if (!p_game_menuInited) {
                    emi_init();
                    p_game_menuInited = true;
                }
                em_pushMenu(0);
                if (p_em_specialStartMenu != -1) {
                    em_pushMenu(p_em_specialStartMenu);
                    p_em_specialStartMenu = -1;
                }
            }
        }
    }

    public static void menu_unload() {
        txt_unloadGroup(2);
        p_em_confirmText = null;
    }

    public static boolean menu_logic() {
        if (p_em_introMode) {
            if(!p_em_confirming) {
                if(!p_gameIntroInited) {
                    emi_introStart();
                    p_gameIntroInited = true;
                }
                emi_introLogic();
            }
            repaintScreen = true;
            return true;
        }
        if (p_em_gotoGame) {
            return false;
        }
        // Moves the scroll so that scroll <= pointer < scroll + p_em_maxLines.
        while (p_em_currentMenuScroll > p_em_currentMenuPointer) {
            p_em_currentMenuScroll--;
        }
        while (p_em_currentMenuScroll + p_em_maxLines <= p_em_currentMenuPointer) {
            p_em_currentMenuScroll++;
        }
        if (p_em_currentMenuType == 0 || p_em_currentMenuType == 5) {
            int tmpMargin = gfx_getFontHeight(512) + 2;
            if (p_em_currentMenuType == 5) {
                tmpMargin = emi_getExtendedMenuHeight();
            }
            p_em_cursorY = 18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18 + (p_em_currentMenuPointer - p_em_currentMenuScroll) * tmpMargin;
        } else {
            p_em_cursorY = -1;
        }
        if (p_em_confirming) {
            p_em_cursorY = -1;
        }
        repaintScreen = true;
        return true;
    }

    /**
     * An action value of 1 means the element needs confirmation. Returns false when it opens the
     * dialog, so the caller must not act yet. Returns true when no dialog is needed or one is
     * already showing.
     */
    public static boolean em_confirm(int p_em_element) {
        int tmpAction = p_indexTable2[404 + (p_em_element << 2) + 1];
        if (!p_em_confirming && tmpAction == 1) {
            p_em_confirming = true;
            p_em_confirmElement = p_em_element;
            // Text 4 with %1 replaced by the element's label (slot 3).
            p_em_confirmText = txt_stringParam(p_allTexts[4], p_allTexts[p_indexTable2[404 + (p_em_element << 2) + 3]], 1);
            p_tb_make(512, p_em_confirmText, 236, 298 - gfx_getFontHeight(512) - (18 + gfx_getFontHeight(intro_done ? 513 : 0) + 18), false);
            p_confirmationPage = 0;
            return false;
        }
        return true;
    }

    /**
     * Only p_type 1 (the select key) triggers anything here. Types are: 1 pushes a submenu, 2 runs
     * a built-in action, 3 runs a game action, and 4 flips an option.
     */
    public static void em_doAction(int p_em_id, int p_type) {
        int p_em_type = p_indexTable2[404 + (p_em_id << 2)];
        int p_em_action = p_indexTable2[404 + (p_em_id << 2) + 1];
        if (p_em_type == 1 && p_type == 1) {
            em_pushMenu(p_em_action);
        }
        if (p_em_type == 4 && p_type == 1) {
            // Flips the option between 0 and 1 and saves it at once.
            p_options[p_em_action] = (byte) (1 - p_options[p_em_action]);
            mrg_saveOptions();
            if (p_em_action == 0) {
                sfx_stopAll();
            }
            // Turning vibration on gives a 300 ms sample.
            if (p_em_action == 1 && p_options[1] != 0) {
                setVibra(300);
            }
            emi_optionNotify(p_em_action);
        }
        if (p_em_type == 2 && p_type == 1 && em_confirm(p_em_id)) {
            p_em_runkoAction(p_em_id);
        }
        if (p_em_type == 3 && p_type == 1 && em_confirm(p_em_id)) {
            emi_gameAction(p_em_id);
        }
    }

    public static void p_em_runkoAction(int p_em_element) {
        if (p_em_element == 11) {
            p_em_gotoGame = true;
        }
        if (p_em_element == 5) {
            mrg_exitApp();
        }
        if (p_em_element == 13) {
            em_popMenu();
        }
        // "Yes" reruns the stored element while p_em_confirming is still true, so em_confirm lets
        // it through. The flag must be cleared only afterwards.
        if (p_em_element == 14) {
            em_doAction(p_em_confirmElement, 1);
            p_em_confirming = false;
        }
        if (p_em_element == 15) {
            p_em_confirming = false;
        }
        if(p_em_element == 7) {
            p_hs_resetAll();
            emi_resetScores();
        }
        if(p_em_element == 9) {
            p_options[0] = 1;
        }
    }

    public static void menu_keyPressed(int p_key) {
        if (p_em_gotoGame) {
            return;
        }
        if (p_em_confirming) {
            // Confirm dialog: 196625 accepts, key 9 cancels, and the two lists page up and down,
            // clamped to 0..tb_numPages - 1.
            if (mrg_isKey(p_key, 196625)) {
                em_doAction(14, 1);
            }
            if (mrg_isKey(p_key, 9)) {
                em_doAction(15, 1);
            }
            if(mrg_isKey(p_key, 131085)) {
                if(--p_confirmationPage < 0) {
                    p_confirmationPage = 0;
                }
            }
            if(mrg_isKey(p_key, 131087)) {
                if(++p_confirmationPage >= tb_numPages - 1) {
                    p_confirmationPage = tb_numPages - 1;
                }
            }
            return;
        }
        if(p_em_introMode) {
            if(p_gameIntroInited) {
                // The intro is left only after emi_introStart ran and a key from the 4-key list at
                // p_indexTable2[22..25] is pressed.
                if(mrg_isKey(p_key, 262166)) {
                    p_em_introMode = false;
                    txt_unloadGroup(1);
                    menu_start();
                    mrg_resetKeys();
                }
            }
            return;
        }
        switch (p_em_currentMenuType) {
            case 0:
            case 5:
                int tmpKeysDown = 0;
                if (mrg_isKey(p_key, 131085)) {
                    tmpKeysDown = -1;
                }
                if (mrg_isKey(p_key, 131087)) {
                    tmpKeysDown = 1;
                }
                // move the pointer, skipping disabled entries
                while (tmpKeysDown != 0) {
                    cursorBlink = true;
                    p_lastCursorBlink = smoothtime;
                    p_em_currentMenuPointer += tmpKeysDown;
                    if (p_em_currentMenuPointer < 0) {
                        p_em_currentMenuPointer = p_em_currentMenuLength - 1;
                    }
                    if (p_em_currentMenuPointer >= p_em_currentMenuLength) {
                        p_em_currentMenuPointer = 0;
                    }
                    int tmpState = p_indexTable2[404 + (p_em_currentMenuElements[p_em_currentMenuPointer] << 2) + 2];
                    if (p_em_menuStack[p_em_stackPos] == 10 || tmpState == 0) {
                        tmpKeysDown = 0;
                    }
                }
                int tmpCurrent = p_em_currentMenuElements[p_em_currentMenuPointer];
                if (p_indexTable2[404 + (tmpCurrent << 2) + 2] == 0) {
                    // If a key is in several lists, the first match sets tmpDo: 196625 gives 1,
                    // 131098 gives 2, and 131100 gives 3.
                    if (mrg_isKey(p_key, 196625) || mrg_isKey(p_key, 131098) || mrg_isKey(p_key, 131100)) {
                        int tmpDo = 1;
                        if(mrg_isKey(p_key, 196625)) {
                        } else if(mrg_isKey(p_key, 131098)) {
                            tmpDo = 2;
                        } else if(mrg_isKey(p_key, 131100)) {
                            tmpDo = 3;
                        }
                        em_doAction(tmpCurrent, tmpDo);
                    }
                }
                break;
            case 1:
                // Pages the textbox by tb_maxLines, clamped to 0..tb_lScrollLine.
                if (mrg_isKey(p_key, 131087)) {
                    p_em_textboxCurrentLine += tb_maxLines;
                }
                if (mrg_isKey(p_key, 131085)) {
                    p_em_textboxCurrentLine -= tb_maxLines;
                }
                if (p_em_textboxCurrentLine > tb_lScrollLine) {
                    p_em_textboxCurrentLine = tb_lScrollLine;
                }
                if (p_em_textboxCurrentLine < 0) {
                    p_em_textboxCurrentLine = 0;
                }
                break;
            case 2:
                emi_gameMenu_keyPressed(p_key, p_em_menuStack[p_em_stackPos]);
                if(mrg_isKey(p_key, 131085) || mrg_isKey(p_key, 131087)) {
                    cursorBlink = true;
                    p_lastCursorBlink = smoothtime;
                }
                // Returns before the back-key handling below, so in this menu type key 9 goes only
                // to emi_gameMenu_keyPressed.
                return;
        }
        if (mrg_isKey(p_key, 9)) {
            // Back at top level resumes the game (11) when in a game, otherwise exits (5). Deeper
            // levels pop one menu (13).
            if (p_em_stackPos == 0) {
                if (p_inGame) {
                    em_doAction(11, 1);
                } else {
                    em_doAction(5, 1);
                }
            } else {
                em_doAction(13, 1);
            }
        }
    }

    public static void menu_keyReleased(int p_key) {
        if(p_em_currentMenuType == 2) {
            if(!mrg_isKey(p_key, 9)) {
                emi_gameMenu_keyReleased(p_key, p_em_menuStack[p_em_stackPos]);
            }
        }
    }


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
		int firstSelectable = -1;

		if ((p_em_currentMenuType) == 0 || (p_em_currentMenuType == 5)) {
			for (int i = 3; i < 3 + p_indexTable2[304 + menu + 2]; i++) {
				short element = p_indexTable2[304 + menu + i];

				// hidden elements are skipped
				if ((element != -1) && (p_indexTable2[404 + (element * 4) + 2] != 2)) {
					p_em_currentMenuElements[p_em_currentMenuLength] = element;
					if ((firstSelectable == -1) && (p_indexTable2[404 + (element * 4) + 2] == 0)) {
						firstSelectable = p_em_currentMenuLength;
					}

					p_em_currentMenuLength++;
				}
			}

			// If the restored pointer lands on a non-selectable entry, it moves to the first
			// selectable one. It stays put when none is selectable.
			if ((p_indexTable2[404 + (p_em_currentMenuElements[p_em_currentMenuPointer] * 4) + 2] != 0) && (firstSelectable > -1)) {
				p_em_currentMenuPointer = firstSelectable;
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

	public static void em_paintScrollArrows(boolean uparrow, boolean downarrow) {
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

		if (uparrow) {
			// uparrow is drawn above _y, and downarrow below it.
			gfx_fillTriangle(_x - arrow_width, _y - 1, _x, _y - arrow_height - 1, _x + arrow_width, _y - 1);
		}

		if (downarrow) {
			gfx_fillTriangle(_x - arrow_width, _y + 1, _x, _y + arrow_height + 1, _x + arrow_width, _y + 1);
		}

		// inline
		_x++;
		_y--;
		p_activeGraphics.setColor(0xffffff);

		if (uparrow) {
			gfx_fillTriangle(_x - arrow_width, _y - 1, _x, _y - arrow_height - 1, _x + arrow_width, _y - 1);
		}

		if (downarrow) {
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

			boolean up = false;
			if (p_confirmationPage > 0) {
				up = true;
			}

			boolean down = false;
			if (p_confirmationPage < tb_numPages - 1) {
				down = true;
			}

			em_paintScrollArrows(up, down);
			em_paintSoftkeys(2, 3);
		} else if (p_em_introMode) {
			emi_introPaint();
			em_paintSoftkeys(-1, -1);
		} else {
			p_batterySaving = true;

			emi_paintBackground();

			int _y = 18 + gfx_getFontHeight((intro_done ? 513 : 0)) + 18;
			int menuID = -1, backMenuID = -1;
			int kind;
			String tmpString;
			boolean up = false, down = false;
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

					kind = p_indexTable2[404 + element];
					short id = p_indexTable2[404 + element + 1];
					short state = p_indexTable2[404 + element + 2];
					int t = p_indexTable2[404 + element + 3];
					tmpString = p_allTexts[t];
					if (kind == 4) {
						tmpString += " : ";
						tmpString += (p_options[id] == 1 ? p_allTexts[10] : p_allTexts[11]);
					}

					p_bgColor = 0x000000;

					// State 1 entries are drawn in orange and give no right softkey label, even
					// when selected.
					if (state == 1) {
						p_activeGraphics.setColor(0xc3722a);
					} else if (m == p_em_currentMenuPointer) {
						p_activeGraphics.setColor(0xffffff);

						if (kind == 4) {
							menuID = 7;
						} else if (kind == 5) {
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
					up = true;
				}

				// The down arrow shows while rows remain below the visible window.
				if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
					down = true;
				}

				em_paintScrollArrows(up, down);
				em_paintSoftkeys(menuID, backMenuID);
				break;

			case 1:
				p_bgColor = 0x000000;
				p_activeGraphics.setColor(0xfee048);

				tb_draw(512, 2, _y, p_em_textboxCurrentLine);

				if (p_em_textboxCurrentLine > 0) {
					up = true;
				}

				if (p_em_textboxCurrentLine < tb_lScrollLine) {
					down = true;
				}

				em_paintScrollArrows(up, down);
				em_paintSoftkeys(menuID, backMenuID);
				break;

			case 2:
				emi_gameMenu_paint(p_em_menuStack[p_em_stackPos]);
				break;

			case 5:
				//paint menu Elements
				for (int m = p_em_currentMenuScroll; (m < p_em_currentMenuLength) && (m - p_em_currentMenuScroll < p_em_maxLines); m++) {
					int element = p_em_currentMenuElements[m] * 4;

					kind = p_indexTable2[404 + element];
					short state = p_indexTable2[404 + element + 2];

					if (state != 1 && m == p_em_currentMenuPointer) {
						if (kind == 4 || kind == 5) {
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
					up = true;
				}

				if (p_em_currentMenuScroll < p_em_currentMenuLength - p_em_maxLines) {
					down = true;
				}

				em_paintScrollArrows(up, down);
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
		if ((hs_currentTable != gametype) || (hs_data_int == null)) {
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
        for (int i = 1; i < p_tb_realLineCount; i++) {
            if (p_tb_lines[i] - p_tb_lines[p_tbCurrentLine] >= p_tb_boxSizeHeight) {
                p_tbCurrentLine = i - 1;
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
                    int itemStart = indexCount - 1;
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
                            indexCount = itemStart;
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
                    indexCount = itemStart;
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
                        int itemStart = indexCount;

                        //  last position where the text still fits
                        int lastpos = -1;

                        //  horizontal free space
                        int freespace = rightEdge - cursorX;
                        boolean breakAfterWord = false;
                        int fullLineSpace = floatRight - floatLeft;
                        // Text is measured from itemStart to each delimiter in turn, so several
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
                                int width = gfx_stringWidth(font, text.substring(itemStart, indexCount));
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
                                        indexCount = itemStart;
                                        newLine = true;
                                        break;
                                    }
                                    //  cut the word
                                    indexCount = itemStart + 1;
                                    int cutWidth;
                                    int prevWidth = cutWidth = gfx_stringWidth(font, text.substring(itemStart, indexCount));
                                    for (; cutWidth < freespace; cutWidth = gfx_stringWidth(font, text.substring(itemStart, indexCount))) {
                                        indexCount++;
                                        prevWidth = cutWidth;
                                    }
                                    wordWidth = prevWidth;
                                    if (itemStart == --indexCount) {
                                        if (cutWidth < fullLineSpace) {
                                            newLine = true;
                                            break;
                                        }
                                        indexCount++;
                                        wordWidth = gfx_stringWidth(font, text.substring(itemStart, indexCount));
                                    }
                                    break;
                                }
                                lastpos = indexCount;
                                wordWidth = width;
                                if (ch2 != ' ') {
                                    //  drop trailing spaces
                                    for (; text.charAt(indexCount - 1) == ' '; indexCount--) {}
                                    int trimmedWidth = 0;
                                    if (indexCount > itemStart) {
                                        trimmedWidth = gfx_stringWidth(font, text.substring(itemStart, indexCount));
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
                            p_tb_stuff[stuffCount++] = (short) (itemStart);
                            p_tb_stuff[stuffCount++] = (short) (indexCount - itemStart);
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
        int lineTop = p_tb_lines[current_line];
        while (stuffPos < p_tb_stuffCount) {
            // Markers above the view are still applied so font and color are right. Entries are
            // stored top to bottom, so the first one below the box ends the loop.
            if (p_tb_stuff[stuffPos] >= 0) {
                int dy = p_tb_stuff[stuffPos + 3] - lineTop;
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
                int id = -p_tb_stuff[stuffPos] - 1;
                if (id < 0x3fff) {
                    font = 0 == id ? previousFont : tbi_getFont(p_tb_currenBoxId, id);
                } else {
                    id -= 0x3fff;
                    p_activeGraphics.setColor(0 == id ? currectColor : tbi_getFontColor(p_tb_currenBoxId, id));
                }
                stuffPos++;
            }
        }

        //  draw all images to the screen
        imagePos = 0;
        while (imagePos < p_tb_imageCount) {
            // Images are also stored top to bottom, so the first one below the box ends this loop.
            int dy = p_tb_images[imagePos + 2] - lineTop;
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
    public static boolean p_tb_changeLine(int code) {
        // change one line down
        if (code == 2) {
            p_tbCurrentLine++;
            if (p_tbCurrentLine > tb_lScrollLine) {
                p_tbCurrentLine = tb_lScrollLine;
                return false;
            }
            return true;
        } // change one line up
        else if (code == 4) {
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
    public static boolean p_tb_changePage(int code) {
        // next page
        if (code == 1) {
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
        if (code == 3) {
            // This moves up to the highest line whose page reaches the line below the current top.
            for (int j = p_tbCurrentLine; j >= 0; j--) {
                // need switch page?
                if (p_tb_lines[p_tbCurrentLine + 1] - p_tb_lines[j] >= p_tb_boxSizeHeight) {
                    p_tbCurrentLine = j;
                    return true;
                }
            }
            // Less than a page above: the first line becomes the top.
            if (p_tbCurrentLine > 0) {
                p_tbCurrentLine = 0;
                return true;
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
        while (s.length() < size) {
            s = "0" + s;
        }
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

				p_bgColor = 0;
				p_activeGraphics.setColor(0xFFFFFF);
				String text = p_allTexts[19];

				for (int dots = 0; dots < ((smoothtime / 1000) & 3); ++dots)
					text += '.';

				// Centred on the width of the text without dots, so the text stays put while 0 to
				// 3 dots appear, one more each second.
				gfx_drawString(1024, text, 240/2 - (gfx_stringWidth(1024, p_allTexts[19]) >> 1), 126 + (showdots ? 2 : 0), 20);

				if (showdots)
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
			int pointer = game_unlockedLevel - 1;

			if (pointer >= 30)
				pointer = 29;

			p_em_currentMenuPointer = pointer;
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

    public static void textinput_paint() {
        // Computed only on the first paint and cached.
        if (textinput_width == 0) {
            // widest of an 8-char upper and lower case string, capped to the screen
            StringBuffer widest = new StringBuffer();
            for (int i = 0; i < 8; i++) widest.append('W');
            String s = widest.toString();
            int upperWidth = gfx_stringWidth(0, s);
            int lowerWidth = gfx_stringWidth(0, s.toLowerCase());
            textinput_width = upperWidth > lowerWidth ? upperWidth : lowerWidth;
            if (textinput_width > 238) textinput_width = 238;
        }
        int boxWidth = textinput_width;
        // Text is centered at x 120 on the unpadded width, and the box gets 15 extra pixels. When
        // the box is capped, the text starts at x 3.
        int textX = 120 - (boxWidth >> 1);
        boxWidth += 15;
        if (boxWidth > 238) { boxWidth = 238; textX = 3; }
        int fontHeight = gfx_getFontHeight(0);
        int boxX = 120 - (boxWidth >> 1);
        int y = 18;
        String text = p_textinputString;
        String scoreText = new StringBuffer().append(game_score).toString();
        paint_background(false, false, false, true);
        int titleFont = intro_done ? 513 : 0;
        // score header only if everything still fits above the softkeys
        if (y + 2 * gfx_getFontHeight(titleFont) + 2 * fontHeight + (fontHeight >> 1)
                + (gfx_getFontHeight(0) * 3 >> 1) <= 298 - gfx_getFontHeight(512)) {
            p_activeGraphics.setColor(intro_done ? 16703560 : 16777215);
            p_bgColor = 0;
            gfx_drawString(titleFont, p_allTexts[45], 120, y, 17);
            int scoreY = y + (gfx_getFontHeight(titleFont) + (fontHeight >> 1));
            gfx_drawString(titleFont, scoreText, 120, scoreY, 17);
            y = scoreY + (gfx_getFontHeight(titleFont) + fontHeight);
        }
        p_activeGraphics.setColor(16703560);
        gfx_drawString(0, p_allTexts[41], 120, y, 17);
        int boxY = y + fontHeight + (fontHeight >> 3);
        // The box, 1.5 font heights tall, is centered on y 149 unless the lines above push it
        // lower.
        if (boxY < 149 - (gfx_getFontHeight(0) * 3 >> 1 >> 1)) {
            boxY = 149 - (gfx_getFontHeight(0) * 3 >> 1 >> 1);
        }
        // Centers the text vertically inside the box.
        int textY = boxY + (gfx_getFontHeight(0) * 3 >> 1 >> 1) - (fontHeight >> 1);
        p_activeGraphics.setColor(16777164);
        p_activeGraphics.fillRect(boxX, boxY, boxWidth - 1, gfx_getFontHeight(0) * 3 >> 1);
        p_activeGraphics.setColor(4210752);
        p_activeGraphics.drawRect(boxX, boxY, boxWidth - 1, gfx_getFontHeight(0) * 3 >> 1);
        p_activeGraphics.setColor(16703560);
        gfx_drawString(0, text, textX, textY, 20);
        // cursor: underscore after the text, or underline below the last typed character
        String typed = p_textinputString;
        int length = typed.length();
        int cursorWidth;
        // An underscore goes after the text when fewer than 8 characters are typed and either
        // nothing is typed or the last key is over 1000 ms old. Otherwise the last character is
        // underlined. The else branch only runs with at least one character, so the substring
        // stays in range.
        if (length < 8 && (length <= 0 || smoothtime - p_textinputLastKeyTime > 1000)) {
            cursorWidth = gfx_stringWidth(0, "_");
        } else {
            cursorWidth = gfx_stringWidth(0, typed.substring(length - 1, length));
            typed = typed.substring(0, length - 1);
        }
        int cursorX = textX + gfx_stringWidth(0, typed);
        int cursorY = textY + fontHeight;
        p_activeGraphics.drawLine(cursorX, cursorY, cursorX + cursorWidth, cursorY);
        em_paintSoftkeys(p_textinputOkLabel, 46);
    }

    public static void emi_paintExtendedMenu(int y, int element) {
        int level = em_getElementPosition(p_em_menuStack[p_em_stackPos], element);
        int row = level;
        if (survivalMode) {
            // row index of this level in the survival list
            row -= (level + 1) / 5;
            if (level == 29) row++;
        }
        if (p_em_currentMenuPointer == row) {
            if (p_indexTable2[404 + (element * 4 + 2)] == 1) {
                p_activeGraphics.setColor(15073280);
            } else {
                p_activeGraphics.setColor(16777215);
            }
        } else if (p_indexTable2[404 + (element * 4 + 2)] == 1) {
            p_activeGraphics.setColor(12808746);
        } else {
            p_activeGraphics.setColor(16703560);
        }
        p_bgColor = 0;
        // The label is group-position, 1-based, so level 7 gives "2-3".
        String label = new StringBuffer().append(level / 5 + 1).append('-').append(level % 5 + 1).toString();
        if (survivalMode) {
            gfx_drawString(512, new StringBuffer().append(label).append(' ').append(p_allTexts[56 + level]).toString(),
                    120, y, 17);
            int best = game_survivalScores[level];
            gfx_drawString(512, best > 0 ? new StringBuffer().append(best).toString() : p_allTexts[100], 120,
                    y + (gfx_getFontHeight(512) + 2), 17);
        } else {
            gfx_drawString(512, label, 120, y, 17);
            gfx_drawString(512, p_allTexts[56 + level], 120, y + (gfx_getFontHeight(512) + 2), 17);
        }
    }

    public static int emi_getExtendedMenuHeight() {
        // Both modes use two lines of font 512 with 2 pixels after each.
        if (survivalMode) {
            return 2 * (gfx_getFontHeight(512) + 2);
        }
        return 2 * (gfx_getFontHeight(512) + 2);
    }

    public static void emi_introStart() {}

    public static void emi_introPaint() {}

    public static void emi_introLogic() {
        intro_done = true;
        // Feeds the key code p_indexTable2[17] minus 30 to the canvas key handler.
        p_mrgame.keyPressed(p_indexTable2[17] - 30);
    }

    public static int abs(int x) {return (x>=0) ? x: -x;}
    /**
     * The generator is created on first use.
     */
    public static int rand() { if(rand_random == null) rand_random = new Random(); return abs(rand_random.nextInt());}
    // Fixed-point integer square root.
    // The input is scaled by 256 so the result has 8 fractional bits.
    public static int sqrt(int a_nInput)
    {
        int nStartPoint = a_nInput, nTolerance = 256;
        while (true)
        {
            // Avoids dividing by zero. An input of 0 then returns 0.
            if (nStartPoint == 0)
                nStartPoint = 1;
            // Newton step toward the root of a_nInput<<8, whose exact root is 16*sqrt(a_nInput).
            // Inputs of 2^23 or more overflow the shift.
            int nResult = (nStartPoint + (a_nInput << 8) / nStartPoint) >> 1;
            // Stops once two successive estimates differ by less than 256 in either direction.
            if (((nStartPoint - nResult) < nTolerance) && ((nResult - nStartPoint) < nTolerance))
                return nResult;
            nStartPoint = nResult;
        }
    }
    public static short[] allocSinCosTable(int unityBits, boolean quarterTurn) {
        short[] res = new short[512];
        // Output unity is 2^unityBits. With 10, the internal 1.0 (2^30) is stored as 1024.
        int nBits = (30 - unityBits);
        long last = 1073741824L;
        long next = 1073660973L;
        // With the offset, the peak value lands at index 128 instead of 0, a quarter-turn shift.
        // All writes wrap with &511.
        int offset = (quarterTurn) ? 128 : 0;
        res[offset] = (short) (last >> nBits);
        res[offset + 1] = (short) (next >> nBits);

        // core to fill in table sine wave coefficients
        for (int i = 2; i < 128; i++) {
            // Second-order recurrence y[n] = k*y[n-1] - y[n-2] in 30-bit fixed point (>>30).
            // Seeded with the two starting values, it fills the first quarter turn of 128 entries.
            long tmp = (next * 2147321946L) >> 30;
            tmp -= last;
            res[(offset + i) & 511] = (short) (tmp >> nBits);
            last = next;
            next = tmp;
        }

        // copy coefficients for 128..255
        for (int i = 127; i >= 0; i--) {
            // Mirrors the first quarter around the half turn: entry offset+256-i becomes the
            // negated entry offset+i, which fills 129..256 relative to offset. Entry offset+128 is
            // never written and keeps the array's initial 0.
            res[(offset + 256 - i) & 511] = (short) -(res[(offset + i) & 511]);
        }

        // copy coefficients for 256..511
        for (int i = 255; i > 0; i--) {
            res[(offset + 256 + i) & 511] = (short) -(res[(offset + i) & 511]);
        }

        return res;
    }
    // Particle pool. Fixed size
    public static void particles_init() 	{
        particle_types = p_getFile_short(0, 90, 544, null);
        particles = new Particle[1000];
        // type -1 marks a free slot.
        for(int i = 0; i < 1000; i++)
            (particles[i] = new Particle()).type = -1;
        currentParticle = (particleCount = 0);
    }
    public static void particles_free() 	{ for(int i = 0; i < 1000; i++) particles[i] = null; particle_types = null; particles = null; }
    public static void particles_clear() 	{ for(int i = 0; i < 1000; i++) particles[i].type = -1; currentParticle = (particleCount = 0); }
    public static void particles_emit(int x, int y, int particleType, int color, int delay) {particles_emit(x, y, particleType, color, delay, 0, 0); }
    public static void particles_emit(int x, int y, int particleType, int color, int delay, int baseVX, int baseVY) {
        short[] types = particle_types;
        int angleUses = 0;
        Particle[] pool = particles;
        if (color > 6) color = 6;
        int burst_angle = 0;
        // Births are birthOffset>>4 ahead, so delay adds delay*8, and each later particle adds field 2
        // /16 more. With delay 2 and field 2 = 32, births fall at +16, +18, +20.
        int birthOffset = (delay << 7);
        // Each type is a 16-short record in particle_types: 0 gfx type, 1 particle count, 2 birth
        // delay step, 3 particles per shared angle, 4 damping, 5 extra velocity mode, 6 base
        // lifespan, 7 cone radius, 8 gravity, 9 swirl, 10 jitter, 11 death emit type, 12 trail
        // interval, 13 trail emit type, 14 chained emit type, 15 random life range.
        int record = (particleType << 4);
        int burst_size = types[record + 1];
        int birthStep = types[record + 2];
        while (burst_size > 0) {
            Particle p = pool[currentParticle];
            p.type = particleType;
            p.gfxtype = types[record];
            if (angleUses == 0) // select new angle inside burst
                burst_angle = (rand0() & 511);
            // A new random angle is picked every field-3 particles, and the particles in between
            // share it.
            if ((++angleUses) >= types[record + 3])
                angleUses = 0;
            {
                // several particles of a burst share the same direction
                int dX = rand0(), speed = 5000 + (dX % 5000);
                p.vx = (sineTable[burst_angle] * speed) >> 10;
                p.vy = (cosineTable[burst_angle] * speed) >> 10;
                dX = types[record + 7];
                if (dX > 0) // userParticleConeRadius
                {
                    dX = rand0() % (dX << 8);
                    // Moves the spawn point a random distance below field7*256 along the burst
                    // direction.
                    p.x = x + ((sineTable[burst_angle] * dX) >> 10);
                    p.y = y + ((cosineTable[burst_angle] * dX) >> 10);
                } else { p.x = x; p.y = y; }
                // Damping is a 14-bit fraction: 16384 keeps the speed, 8192 halves it.
                p.vx = (p.vx * types[record + 4]) >> 14; // userParticleDamping
                p.vy = (p.vy * types[record + 4]) >> 14; // userParticleDamping
                switch (types[record + 5]) // userParticleExtraVelType
                {
                    case 1:
                        // Modes 1 and 2 force the vertical speed up or down to at least 2000. Mode
                        // 3 keeps the magnitude but points it up.
                        p.vy = -((abs(p.vy) + 2000));
                        break;
                    case 2:
                        p.vy = (abs(p.vy) + 2000);
                        break;
                    case 3:
                        p.vy = -(abs(p.vy));
                        break;
                    case 4: // take over the velocity of the source
                        p.vx = baseVX;
                        p.vy = baseVY;
                        break;
                    default:
                        break;
                }
                p.birthtime = gGameTime + (birthOffset >> 4);
                p.ox = x; p.oy = y;
                p.color = color;
                dX = types[record + 15]; // userParticleRandomLifeCount
                // Extra life is 0..field15-1, or 0..15 when field 15 is not positive (for
                // non-negative random values).
                dX = (dX > 0) ? rand0() % dX: (rand0() & 15);
                p.lifespan = types[record + 6] + dX;
                // Starts one short of the interval, so the first update already emits a trail.
                p.trail = types[record + 12] - 1; // trail interval
                // Ring buffer: the next slot is reused whatever it holds, so more than 1000 live
                // particles overwrite the oldest slots.
                currentParticle = (currentParticle + 1) % 1000; ++particleCount;
            }
            birthOffset += birthStep;
            if (--burst_size == 0) break;
        }
        int next = types[record + 14];
        if (next >= 0) // emitCmdIndex
            particles_emit(x, y, next, color, delay);
    }
    public static void particles_update() 	{
        if(particleCount == 0) return; short[] types = particle_types; int i;
        Particle[] pool = particles;int now = gGameTime;
        for(i = 0; i < 1000; i++) {
            Particle p = pool[i];
            // Particles with a future birthtime are skipped, so delayed bursts neither move nor
            // draw until born.
            if(p.type < 0 || p.birthtime > now) continue;
            int field = p.type << 4;
            // On expiry the slot is freed. If field 11 is non-negative, it spawns a death burst
            // that inherits position, color and velocity.
            if(now >= p.birthtime + p.lifespan) {p.type = -1; --particleCount; if ((field =
                    types[field + 11]) >= 0) // deathCmdIndex
                particles_emit(p.x, p.y, field, p.color, 0, p.vx, p.vy);
                continue;
            }
            if((field = types[field + 12]) > 0) // trail interval
            {
                if((++p.trail) == field)
                {
                    p.trail = 0; particles_emit(p.x, p.y, types[p.type*16+13], p.color, 0, p.vx, p.vy);
                }
            }
            p.x += p.vx; p.y += p.vy; // apply velocity
            if((field = types[p.type*16+9]) != 0)
            {
                // Swirl: velocity changes perpendicular to the offset from the origin, turning the
                // particle around its emission point.
                p.vy -= ((((p.ox - p.x) >> 7) * field) >> 14);
                p.vx += ((((p.oy - p.y) >> 7) * field) >> 14);
            }
            if((field = types[p.type*16+10]) != 0)
            {   // random jitter
                p.vx += ((((rand0() & 0xfff) - 2047) * field) >> 14);
                p.vy += ((((rand0() & 0xfff) - 2047) * field) >> 14);
            }
            // Gravity adds field8*150/16384 to vy on each update.
            if((field = types[p.type*16+8]) != 0) p.vy += ((150 * field) >> 14);
        }
    }
    public static void particles_paint() 	{
        if(particleCount == 0) return; int age;int now = gGameTime;
        Particle[] pool = particles;
        for(int i = 0; i < 1000; ++i )
        {
            Particle p = pool[i];
            if(p.type < 0 || p.birthtime > now) continue;
            // age as a fraction of the lifespan, 0..256
            if((age = ((now - p.birthtime) << 8) / p.lifespan) > 256) age = 256;
            // World to screen: multiplying by 33/65536 divides by about 1986. World y 158876 maps
            // to screen row 0.
            int x = (((p.x - worldOffsetX) * 33) >> 16), y = (((p.y - 158876) * 33) >> 16);
            switch(p.gfxtype) { default: break; case 2: gfx_drawImage(73+(i&3), x, y, 3, 0); break;
                case 3: gfx_drawImage(77+(i&3), x, y, 3, 0); break;
                case 4: gfx_drawImage(76, x, y, 3, 0); break;
                case 12: gfx_drawImage(89+(p.color<<1)+p.color, x, y, 3, 0); break;
                case 7: gfx_drawImage(176, x, y, 3, 0); break;
                case 13:
                    if((rand0() & 3) != 0)
                        gfx_drawImage(96+(p.color<<1)+p.color+((age*3)>>8), x, y, 3, 0);
                    break;
                case 14:
                    if((rand0() & 1) == 0)
                        gfx_drawImage(96+(((age*3)>>8)), x, y, 3, 0);
                    break;
                case 15: gfx_drawImage(81+(i&3), x, y, 3, 0); break;
                case 8: gfx_drawImage(78+(i&1), x, y, 3, 0); break;
                case 11:
                    if(age < 128 || (rand0() & 1) != 0)
                        gfx_drawImage(120+(p.color<<3)+((((gGameTime-p.birthtime)/80)&3)), x, y, 3, 0);
                    break;
                case 6:
                    gfx_drawImage(120+(p.color<<3)+(((gGameTime - p.birthtime)/80)&3), x, y, 3, 0);
                    break;
                case 5:
                    gfx_drawImage(120+(p.color<<3)+(((gGameTime - p.birthtime)/80)&3), x, y, 3, 0);
                    break;
                case 9:
                    gfx_drawImage(85+(((age ^ (rand0() & 63)) >> 6)), x, y, 3, (age >> 1) & 3);
                    break;
            }
        }
    }
    public static void score_init() {scores = new int[64]; score_next = 0; for(int i = 3; i < 64; i += 4) scores[i] = 0; }
    public static void score_destroy() 	{ scores = null; }
    public static void score_hide() 	{for(int f=3;f<64;f+=4)scores[f] = 0; }
    public static int score_spawn(int x, int y, int value, int life, int digits){
        if(value > 0)
        {
            // Each popup uses 4 ints: x, y, value and expiry time. The 16 slots are reused
            // round-robin.
            int slot = score_next << 2;
            int w = number_getWidth(value, 0, 0) >> 1;
            int h = 14;
            int dx = (((x - worldOffsetX) * 33) >> 16);
            int dy = (((y - 158876) * 33) >> 16);
            // keep the popup inside the screen
            if(dx < w + 2) x = worldOffsetX + (w + 2)*1985;
            else if(dx > 240 - w - 2) x = worldOffsetX + (240 - w - 2)*1985;
            if(dy < (h << 1)) y = 158876 + (h << 1)*1985;
            scores[slot] = x; scores[slot+1] = y;
            scores[slot+3] = gGameTime + life;
            scores[slot+2] = value;
            if((++score_next) == 16) score_next = 0;
            return slot >> 2;
        }else return -1;
    }
    public static void score_update() 	{
        for(int i = 0; i < 64; i+=4)
            if(gGameTime < scores[i+3]) scores[i+1] -= 750;
    }
    public static void score_paint()
    {
        int x, y;
        for(int i = 0; i < 64; i+=4){
            if(gGameTime < scores[i+3]){
                x = (((scores[i] - worldOffsetX) * 33) >> 16);
                y = (((scores[i+1] - 158876) * 33) >> 16);
                // Spacing -1 overlaps neighbouring digits by a pixel.
                number_draw(scores[i+2], x, y, 33, 0, -1);
            }
        }
    }
    public static void number_draw(int digits, int x, int y, int anchor, int imageArrayID, int hSpacing) {
        int digit;
        int xpos = x;
        // Digits are drawn right to left, so start from the right edge
        switch (anchor) { case 1: case 3: case 17: case 33:
            xpos += number_getWidth(digits, imageArrayID, hSpacing) >> 1; break;
            case 4: case 6: case 20: case 36:
                xpos += number_getWidth(digits, imageArrayID, hSpacing);
            default:break;
        }
        // right-anchored digits keeping the requested vertical alignment
        switch (anchor) {
            case 2: case 3: case 6: case 10:
                anchor = 10; break;
            case 16: case 17: case 20: case 24:
                anchor = 24; break;
            default:
                anchor = 40; break;
        }
        // The do-while draws a single digit for 0. digits must be non-negative, and images
        // base..base+9 must hold digits 0..9.
        do
        {
            digit = digits % 10;
            digits = digits / 10;
            gfx_drawImage(imageArrayID+digit, xpos, y, anchor, 0);
            xpos -= (gfx_getImageWidth(imageArrayID+digit) + hSpacing);
        }while(digits > 0);
    }
    // Display width (in pixels) of a multi-digit number rendered with imageArrayID.
    public static int number_getWidth(int digits, int imageArrayID, int hSpacing){
        int width=0;
        // Spacing is added after every digit, including the last. With spacing -1, a three-digit
        // number is its three image widths minus 3.
        do{width += (gfx_getImageWidth(imageArrayID+(digits % 10)) + hSpacing); digits = digits / 10;}
        while(digits > 0);
        return width;
    }
    public static void piece_init() {
        piece_animationTime = 0;
        pieces = new LuxorPiece[120];
        for(int i = 0; i < 120; i++) { (pieces[i] = new LuxorPiece()).inUse = false; }
        ballCount= new int[20]; warningBallCount= new int[20];
        for(int i = 0; i < 20; i++) { ballCount[i] = 0; warningBallCount[i] = 0; }
        chainHeads = new int[3];
        // -1 marks a chain with no head.
        for(int i = 0; i < 3; i++) chainHeads[i] = -1;
        pieceSort = new byte[120];
        // Starts as the identity order.
        for(int i = 0; i < 120; i++) pieceSort[i] = (byte)i;
        spawnLastType = -1; insertionInProgress = false; insertion_piece = -1;
        insertionTable = new int[8];
        insertionTable[0] = 16880;
        insertionTable[1] = 23210;
        insertionTable[2] = 25320;
        insertionTable[3] = 28485;
        insertionTable[4] = 30331;
        insertionTable[5] = 31650;
        insertionTable[6] = 32441;
        insertionTable[7] = 33232;
        atanTable = new int[7];
        atanTable[0] = 374539; atanTable[1] = 90029; atanTable[2] = 46796; atanTable[3] = 27495;
        atanTable[4] = 15279; atanTable[5] = 5777; atanTable[6] = 0;
    }

    public static void piece_destroy() 	{
        for(int i = 0; i < 120; i++){
            pieces[i] = null;
        }
        pieces = null;
        ballCount= null; warningBallCount= null;
        chainHeads = null; insertionTable = null; atanTable = null;
        pieceSort = null;
    }

	public static int getAngle(int dx, int dy)
	{
		if(dx != 0)
		{
			int ret;

			// ratio dy/dx in 1/32768 units
			int ratio = abs((dy << 15) / dx);

			int i = 0, a = 90;

			// The angle is quantized to steps of 15 degrees. It starts at 90 and drops one step
			// for each threshold in atanTable that the ratio falls below, and at most 6 steps are
			// taken.
			while(i < 6 && ratio < atanTable[i])
			{
				i++;
				a -= 15;
			}

			// This maps the angle into its quadrant. Angles grow from +x toward +y, so a negative
			// dy gives 180 to 360.
			if(dx < 0)
			{
				if(dy < 0)
					ret = 180 + a;
				else
					ret = 180 - a;
			}
			else
			{
				if(dy < 0)
					a = 360 - a;

				ret = a;
			}

			return ret;
		}

		//straight up or down
		return dy >= 0 ? 90 : 270;
	}

	public static void piece_destroyAll()
	{
		// There are exactly 3 chains and 120 pieces, and both counts are fixed here.
		for(int i = 0; i < 3; i++)
			chainHeads[i] = -1;

		for(int i = 0; i < 120; i++)
		{
			pieces[i].xpos = 0;
			pieces[i].ypos = 0;
			pieces[i].velocity = 0;
			pieces[i].inUse = false;
			pieces[i].next = -1;
			pieces[i].state = 0;
			pieces[i].distance = 0;
			pieces[i].node = 0;
			pieces[i].image = -1;
			pieces[i].animationTimer = 0;
		}
		insertion_piece = -1;
	}

	public static void piece_updateCollapses()
	{
		LuxorPiece [] p = pieces;

	    for(int i = 0; i < 120; i++)
	    {
	      if(p[i].state == PIECE_STATE_JUMPING)
	      {
	        p[i].inUse = false;
	        p[i].next = -1;
	        p[i].state = 0;
	        p[i].gap = false;
	        p[i].node = 0;

	        	// In game state 4, a collapsing vise clears every piece.
	        	if(game_state == 4)
        		{
	      		  if(p[i].type == 7)
		      	  {
	      			  piece_destroyAll();
		      	  }
        		}
	        	else if(game_state == 2 && numCollapses >= rules_winCondition && piece_allCleared())
	        	{
	                shooter_disarm();
		        	  winDistance = pieces[i].distance;
			          switchStateDelay(4, 2000);
	        	}
	      }
	    }
	 }

	public  static int piece_findSegmentHead(int chain, int match)
	{
		int pi = chainHeads[chain];
		int lastHead = pi;

		// A new segment starts after each piece flagged as a gap. The method returns the head of
		// the segment holding match. When match is -1 it returns the head of the last segment, and
		// when match is absent it returns -1.
		while(pi >= 0)
	    {
	      if(pi == match)
	      {
	        return lastHead;
	      }

	      if(pieces[pi].gap && pieces[pi].next >= 0)
	      {
	        lastHead = pieces[pi].next;
	      }
	      pi = pieces[pi].next;
	    }

		return match == -1 ? lastHead : -1;
	  }

	public static int piece_move(int index, int target, int fromX, int fromY, int step)
	{
		if(step == 0 || target < 0)
	    {
	      return target;
	    }

	    LuxorPiece[] p = pieces;
	    int remaining  = step;

	    if(remaining < 0)
	    {
	      remaining = -remaining;
	    }
	    // path holds x,y pairs, so node target lies at indices 2*target and 2*target+1. target is the
	    // node being moved toward.
	    int toX = path[target  << 1];
	    int toY = path[(target << 1) + 1];

	    int nodeCount = path.length >> 1;

	    while(remaining != 0)
	    {
	      remaining  = move(index, fromX, fromY, toX, toY, remaining);

	      if(p[index].xpos == toX && p[index].ypos == toY)
	      {
	        // When a node is reached, the target moves to the next node in the direction of
	        // travel. Running past the last node returns -1.
	        target = target + (step > 0 ? 1 : -1);

	        if(target < 0)
	        {
	          break;
	        }
	        else if(target >= nodeCount)
	        {
	          return -1;
	        }
	        else
	        {
	          toX = path[target << 1];
	          toY = path[(target << 1) + 1];
	        }
	        fromX = p[index].xpos;
	        fromY = p[index].ypos;
	      }
	    }
	    //undo target++ or --
	    p[index].node = step > 0 ? target - 1 : target;
	    // Moving back before node 0 pins the piece to the path start and resets its velocity to
	    // rules_viseMaxSpeed.
	    if(p[index].node < 0)
	    {
	      p[index].node = 0;
	      p[index].xpos = path[0];
	      p[index].ypos = path[1];
	      p[index].velocity = rules_viseMaxSpeed;
	    }

	    return target;
	  }

	public static int move(int index, int sx, int sy, int dx, int dy, int dist)
	{
		int remaining = 0;

	    int yc = dy - sy;
	    int xc = dx  - sx;
	    int d;
	    int nx, ny;

	    d = xc == 0 ? yc : yc == 0 ? xc : calcDistance(sx, sy, dx, dy) ;

	    if(d < 0)
	    {
	      d = -d;
	    }
	    if(d == 0 || dist > d)
	    {
	      nx  = dx;
	      ny  = dy;
	      remaining   = dist - d;
	    }
	    else
	    {
	      if(xc == 0)
	      {
	        nx  = dx;
	        ny  = sy + (yc > 0 ? dist : -dist);
	      }
	      else if(yc == 0)
	      {
	        nx  = sx + (xc > 0 ? dist :-dist);
	        ny  = dy;
	      }
	      else
	      {
	    	  int mxc, myc;

	    	 // scale down large values to avoid overflow
	    	 if(dist > 32 << 10)
	    	 {
      		   int s = 10;
	    		   // Above 32768 both operands are shifted down by 10 bits so that dist * xc stays
	    		   // inside int range. For example, 40000 * 60000 would overflow, while 39 * 60000
	    		   // / (d >> 10) does not. The cost is precision in the step.
	    		   mxc    = (dist >> s) * xc / (d >> s);
	    		   myc    = (dist >> s) * yc / (d >> s);
	      }
	    	 else
	    	 {
	    		 mxc    = dist * xc / d;
	    		 myc    = dist * yc / d;
	    	 }
	        nx  = sx + mxc;
	        ny  = sy + myc;

	        // do not overshoot the target
	        if(dx > sx && nx > dx)
	        {
	          nx = dx;
	        }
	        if(dx < sx && nx < dx)
	        {
	          nx = dx;
	        }
	        if(dy > sy && ny > dy)
	        {
	           ny = dy;
	        }
	        if(dy < sy && ny < dy)
	        {
	           ny = dy;
	        }
	        // When a coordinate was clamped to the target, the leftover is recomputed from the
	        // distance actually travelled. The leftover is floored at 0.
	        if(ny != sy + myc || nx != sx + mxc)
	        {
	          remaining = dist - calcDistance(sx, sy, nx, ny);
	          if(remaining < 0)
	          {
	        	  remaining = 0;
	          }
	        }
	      }
	    }
	    pieces[index].xpos = nx;
	    pieces[index].ypos = ny;

	     return remaining;
	  }

	public static boolean piece_canCollideAt(int index, int x, int y)
	{
		int i, zoneStart, zoneEnd;

		int [] data = path;

		int startX, endX;

		int j = noCollisionZoneIndex;

		// Nodes at or past path_length - 2, and underground nodes, never collide.
		if(pieces[index].node < 0 || pieces[index].node >= path_length - 2)
		{
			return false;
		}
		if(piece_isNodeUnderground(pieces[index].node))
		{
			return false;
		}

		for (i = 0; i < numNoCollisionZones; i++)
		{
			// Each zone is a pair of bytes: a start node and an exclusive end node.
			zoneStart = (mapdata[j++] & 0xFF);
			zoneEnd = (mapdata[j++] & 0xFF);

			if(pieces[index].node >= zoneStart && pieces[index].node < zoneEnd)
			{
				return false;
			}

			// piece is just before a zone: compare x against the zone's start and end nodes
			if(pieces[index].node == zoneStart - 1)
			{
				startX = data[(zoneStart << 1)];
				endX = data[(zoneEnd << 1)];

				if(startX > endX)
				{
					if(x <= startX)
						return false;
					if(pieces[index].xpos <= startX + BALL_RADIUS && (x <= pieces[index].xpos || pieces[index].type == 7))
						return false;
				}
				else if(startX < endX)
				{
					if(x >= startX)
						return false;
					if(pieces[index].xpos >= startX - BALL_RADIUS && (x >= pieces[index].xpos || pieces[index].type == 7))
						return false;
				}
			}
		}

		return true;
	}

	public static boolean piece_canCollide(int index)
	{
		return !piece_isNoCollisionZone(pieces[index].node);
	}

	public static boolean piece_isNoCollisionZone(int node)
	{
		int start, end, i, j = noCollisionZoneIndex;

		if(node < 0 || node >= path_length - 2)
		{
			return true;
		}
		if(piece_isNodeUnderground(node))
		{
			return true;
		}

		for (i = 0; i < numNoCollisionZones; i++)
		{
			start = (mapdata[j++] & 0xFF);
			end = (mapdata[j++] & 0xFF);

			if(node >= start && node < end)
			{
				return true;
			}
		}

		return false;
	}

	 public static boolean piece_isNodeUnderground(int node)
		{
			int start, end, i, j = undergroundPathIndex;

			for (i = 0; i < numUndergroundPaths; i++)
	        {
				start = (mapdata[j++] & 0xFF);
				end = (mapdata[j++] & 0xFF);
	          if(node >= start && node < end)
	          {
	            return true;
	          }
	        }

			return false;
		}

	public static boolean piece_isUnderground(int index)
	{
		return piece_isNodeUnderground(pieces[index].node);
	}

	public static boolean piece_isOnOverlay(int index)
	{
		int start, end, i, j = overlayPathIndex;

		for (i = 0; i < numOverlayPaths; i++)
        {
			start = (mapdata[j++] & 0xFF);
			end = (mapdata[j++] & 0xFF);
          if(pieces[index].node >= start && pieces[index].node < end)
          {
            return true;
          }
        }
		return false;
	}

	 public static void piece_project()
	  {
	    LuxorPiece [] p = pieces;

	    for(int i = 120; --i >= 0;)
	    {
	      if(!p[i].inUse || p[i].state == PIECE_STATE_JUMPING || p[i].state == 11
	        || piece_isNodeUnderground(p[i].node))
	      {
	        p[i].visible = false;
	      }
	      else
	      {
	    	  int x, y;
	    	  p[i].visible = true;

	    	  x = p[i].xpos;
	    	  y = p[i].ypos;

	        // This scales world units to screen pixels at 33/65536. For example, the spacing of
	        // 33760 becomes 16 pixels.
	        p[i].sx = ((x * 33) >> 16) - 8;
	        p[i].sy = ((y * 33) >> 16) - 80 - 9;
	      }
	    }

	    byte [] order = pieceSort;

	    // sort draw order by ypos
	    int n = 1;
	    while (n < 120)
	    {
	        if (p[order[n]].ypos >= p[order[n-1]].ypos)
	            n++;
	        else
	        {
	            byte temp = order[n];
	            order[n] = order[n-1];
	            order[n-1] = temp;
	            if (n > 1)
	                n--;
	            else
	                n++;
	        }
	    }
	  }

	 public static void piece_paint(boolean overlay)
	  {
	    byte onTop = -1;

	    LuxorPiece [] p = pieces;
	    byte [] order = pieceSort;

	    int wx = ((worldOffsetX * 33) >> 16);

	    for (int n = 0; n < 120; n++)
	    {
	      byte pi = order[n];
	      // Each call draws only the pieces whose overlay flag equals the overlay argument.
	      if(!p[pi].visible || piece_isOnOverlay(pi) != overlay)
	      {
	        continue;
	      }
	      int ix = p[pi].sx - wx;
	      int iy = p[pi].sy;

	      if(ix >= -17 && ix <= 240 && iy >= -17 && iy <= 283)
	      {
	    	  if(p[pi].type == 7)
		      {
	    	        gfx_drawImage(p[pi].image, ix, iy, 20, 0);
		      }
	    	  else if(p[pi].state >= PIECE_STATE_VISIBLE && p[pi].state <= PIECE_STATE_INSERTING)
	    	  {
	    		  // drawn last, on top
	    		  onTop = pi;
	    	  }
	    	  else
	        {
	          gfx_drawImage(p[pi].image, ix, iy, 20, 0);
	        }
	      }
	    }

	    if(onTop >= 0)
	    {
  	    	      int ix = p[onTop].sx - wx;
	    	      int iy = p[onTop].sy;
		        gfx_drawImage(p[onTop].image, ix, iy, 20, 0);
	    }
	  }

	  public static int piece_getPosition(int chain, int pidx)
	  {
	    int pi = chainHeads[chain];
	    int a = 0;

	    LuxorPiece [] p = pieces;
	    while (pi >= 0)
	    {
	      if(pidx == pi)
	      {
	        return a;
	      }
	      pi = (p[pi].next);
	      a++;
	    }
	    return -1;
	  }

	  public static int piece_calculateSpeed(int chain, int index, int prev)
	  {
		  int velocity, target;

	    LuxorPiece [] p = pieces;

	    // Speed is only recalculated in game state 2, and only on every fourth frame. Otherwise
	    // the stored velocity is kept.
	    if(game_state != 2 || (gGameFrame & 3) != 0)
	    {
	      return p[index].velocity;
	    }
	    velocity = p[index].velocity;
	    int head = chainHeads[chain];
	    if(head < 0)
	    {
	      return 0;
	    }

	    int midStart = pathMidStartDistance;
	    int midEnd = pathMidEndDistance;
	    boolean segmentHead;

	    // segmentHead is true when the piece leads a segment, meaning it is the chain head or
	    // follows a piece flagged as a gap.
	    if(index == head || prev < 0 || p[prev].gap)
	    {
	    	segmentHead = true;
	    }
	    else
	    {
	      segmentHead = false;
	    }

	    if(gGameTime < effectExpiration && effectType == 1)
	    {
	      // While effect 1 is active, only the head of the last segment eases toward the target
	      // speed. Every other segment stops.
	      if(segmentHead && index == findLastSegment(chain))
	      {
	        target = effectTargetVel;

	        // This eases a quarter of the way toward the target. For example, target 100 and
	        // velocity 20 give (100 + 60) / 4 = 40.
	        velocity = (target + velocity * 3) >> 2;
	      }
	      else
	      {
	        velocity = 0;
	      }
	    }
	    else if(p[index].type == 7) //vise
	    {
	      int distance = p[index].distance;

	      // The vise speed is linear by distance. It runs from the maximum at 0 to the mid maximum
	      // at midStart, then to the mid minimum at midEnd, then to the minimum at path_distance.
	      // midStart must be nonzero, midStart must differ from midEnd, and midEnd must differ from
	      // path_distance.
	      if(distance < midStart)
	      {
	        target = rules_viseMidMaxSpeed + (((rules_viseMaxSpeed - rules_viseMidMaxSpeed)
	                              * (midStart - distance)) / midStart);
	      }
	      else if(distance < midEnd)
	      {
	        target = rules_viseMidMinSpeed + (((rules_viseMidMaxSpeed - rules_viseMidMinSpeed)
	                                * (midEnd - distance)) / (midEnd - midStart));
	      }
	      else
	      {
	        target = rules_viseMinSpeed + (((rules_viseMidMinSpeed - rules_viseMinSpeed)
	                              * (path_distance - distance)) / (path_distance - midEnd));
	      }

	      if(gGameTime < effectExpiration)
	      {
	        target = effectTargetVel;
	      }

	      velocity = (target +  velocity * 3) >> 2;
	    }
	    else if(segmentHead && prev >= 0) //segment head behind a gap
	    {
          // A segment head is pulled backwards toward the segment in front only when that
          // segment's last piece is the vise or matches its type. Neither piece may be collapsing,
          // and the two must be at least half a spacing (16880) apart. A chain reaction above 1
          // raises the pull by half.
          if((p[prev].type != 7 && !piece_isValidMatch(p[prev].type, p[index].type))
        		  || p[prev].state == PIECE_STATE_JUMPING || p[index].state == PIECE_STATE_JUMPING
        		  || p[index].distance - p[prev].distance < BALL_RADIUS)
          {
        	  velocity = 0;
          }
          else if(p[prev].type == 7)
          {
        	  velocity = -(rules_viseMidMaxSpeed << 1);
          }
          else
          {
              velocity = -(rules_viseMidMaxSpeed << 1);
              if(chainReaction > 1)
              {
            	  velocity = (velocity * 3) >> 1;
              }
          }
      }
	    else {velocity = p[head].velocity;}

	    // The result is clamped to the range from -2 * rules_viseMaxSpeed to rules_viseMaxSpeed.
	    if (velocity > rules_viseMaxSpeed)
	    {
	    	velocity = rules_viseMaxSpeed;
	    }

	    if (velocity < -1*rules_viseMaxSpeed-rules_viseMaxSpeed)
	    {
	    	velocity = -1*rules_viseMaxSpeed-rules_viseMaxSpeed;
	    }

	    return velocity;
	  }

	  public static int getInsertionGapDistance()
	  {
	    int elapsed = gGameTime - insertion_time;

	    if(elapsed >= INSERT_ANIMATION_TIME)
	    {
	      return PIECE_DISTANCE;
	    }

	    // elapsed << 3 >> 8 equals elapsed >> 5, so for elapsed values 0 to 255 the index is 0 to 7.
	    // For example, elapsed 100 gives index 3. insertionTable must therefore hold at least 8
	    // entries.
	    return insertionTable[elapsed << 3 >> 8];
	  }

	  public static int piece_updatePositions(int chain, int step) //moves all segments of a chain
	  {
	    int prev = -1;

	    int p = -1;
	    int target = -1;
	    int v, weight = 0;

	    LuxorPiece [] pc = pieces;

	    int p0 = chainHeads[chain];
	    if(p0 < 0)
	    {
	      return 0;
	    }
	    p = p0;
	    target = pc[p].node;

	    int px = pc[p].xpos;
	    int py = pc[p].ypos;

	    v = pc[p].velocity;

	    int distance = pc[p].distance;

	    // update positions for entire path
	    if(step >= 0)
	    {
	      target++;
	    }

	    // The chain is walked from head to tail. After the first piece, each piece is placed one
	    // spacing of 33760 behind the previous piece, starting from that piece's position.
	    while (p >= 0)
	    {
	      int n = pc[p].next;
	      int spacing = PIECE_DISTANCE;

	      // A piece in state 1 or 2 is being inserted and is not moved along the path. Unless the
	      // previous piece ends a segment, the next piece is placed behind it at twice the current
	      // insertion gap.
	      if((pc[p].state >= PIECE_STATE_VISIBLE) && (pc[p].state < PIECE_STATE_INSERTING))
	      {
	        insertionInProgress =true;
	        if(insertion_piece < 0)
	        {
	          pc[p].state =PIECE_STATE_INSERTING;
	        }
	        if(prev < 0 || !pc[prev].gap)
	       {
	    	   step = getInsertionGapDistance() << 1;
	       }
	      }
	      else
	      {
		        target  = piece_move(p, target, px, py, step);

		        distance  += step;

		        // A result of -1 means the piece ran past the last node. In every game state
		        // except 3, this loses the level. The head is pinned to node path_length - 2 and
		        // collapsed, and the next piece leads the chain. Any other piece is simply freed.
		        if(target == -1)
		        {
		        	// reached the end of the path
		        	if(game_state != 4 && step >= 0)
		        	{
			          if(game_state != 3)
			          {
			        	  loseLevel = true;
			          }
			          if(p == p0)
			          {
			        	  pc[p].xpos  = path[((path_length - 2) << 1) + 0];
			        	  pc[p].ypos  = path[((path_length - 2) << 1) + 1];
			        	  pc[p].node      = path_length-2;

			        	  piece_collapseHead(chain);
			          }
			          else
			          {
			            pc[p].next   = -1;
			            pc[p].inUse   = false;
			          }
			          if(p == insertion_piece)
			          {
			            insertion_piece =-1;
			          }
		        	}
			          return distance;
		        }

		        px   = (pc[p].xpos);
		        py   = (pc[p].ypos);

		        if(step < 0)
		        {
		          target = pc[p].node + 1;
		        }
		        step = spacing;

		        pc[p].distance  = distance;
	      }

	      pc[p].velocity      = v;

	      // keep the inserting piece attached to its neighbour
	      if(p == insertion_piece)
	      {
	        if(insertion_after)
	        {
	          piece_updateInsertingPiece(n);
	        }
	        else
	        {
	          piece_updateInsertingPiece(prev);
	        }
	      }
	      if(n < 0)
	      {
	        break;
	      }

	      // A gap flag marks the last piece of a segment. The rear segment's step is 25 times its
	      // newly calculated speed.
	      if(pc[p].gap)
	      {
	        int front = p;
	        int rear = n;
	        int insertGap = 0;
	        if((pc[p].state >= PIECE_STATE_VISIBLE) && (pc[p].state < PIECE_STATE_INSERTING))
	        {
	          insertGap   = getInsertionGapDistance();
	          front  = prev;
	        }
	        else if((pc[n].state >= PIECE_STATE_VISIBLE) && (pc[n].state < PIECE_STATE_INSERTING))
	        {
	          insertGap   = getInsertionGapDistance();
	          rear  = pc[n].next;
	        }

	        v = piece_calculateSpeed(chain, rear, p);
	        step = (PIECE_SPEED * v);

	        px   = pc[rear].xpos;
	        py   = pc[rear].ypos;

	        distance = pc[rear].distance;

	        int newDistance = (distance + step);
	        if(step < 0)
	        {
	          target = pc[rear].node;
	        }
	        else
	        {
	          target = pc[rear].node;
	          target++;
	        }

	        //check if the next segment closes the gap
	        boolean closes;
	        // During an insertion the segments close at twice the insertion gap instead of at the
	        // plain spacing.
	        if(insertGap > 0)
	        {
	          closes = (newDistance - pc[front].distance) <= (insertGap << 1);
	        }
	        else
	        {
		        closes = (newDistance - pc[front].distance) <= spacing;
	        }

	        if(closes)
	        {
	          pc[p].gap  = false;

	          // State 7 is set on the front piece only when the gap closes without an insertion
	          // and the types match.
	          if(insertGap == 0 && piece_isValidMatch(pc[front].type, pc[rear].type))
	          {
	            pc[front].state  = 7;
	          }

	          int overlap;

	          int rearCount = 0;
	          for(int i = rear; i >= 0; i = pc[i].next)
	          {
	            rearCount++; //weight
	            if(pc[i].gap)
	            {
	              break;
	            }
	          }

	          // weighted average velocity of both segments
	          int frontMomentum = (pc[front].velocity * (1+weight));
	          int rearMomentum = ((pc[rear].velocity * rearCount));
	          int totalWeight = (1 + weight + rearCount);
	          int mergedVelocity = (frontMomentum + rearMomentum) / totalWeight;
	          int rearStep = (PIECE_SPEED * v);

	          if(insertGap == 0)
	          {
	            if(mergedVelocity < 0)
	            {
	              overlap   = (pc[rear].distance + rearStep - pc[front].distance - spacing);
	            }
	            else
	            {
	              overlap = 0;
	            }
	          }
	          else
	          {
	            if(mergedVelocity < 0)
	            {
	              overlap   = (pc[rear].distance + rearStep - pc[front].distance - (insertGap << 1));
	            }
	            else
	            {
	              overlap = 0;
	            }
	          }

	          step  = overlap;

	          // If the merged segment moves backwards and the rear segment would overlap the front
	          // one, the walk restarts at the front segment's head. It uses the merged velocity
	          // and the negative overlap as its step.
	          if(overlap < 0)
	          {
	            v  = mergedVelocity;

	            int head  = piece_findSegmentHead(chain, front);

	            px   = pc[head].xpos;
	            py   = pc[head].ypos;

	            distance = pc[head].distance;

	            if(overlap < 0)
	            {
	              target = pc[head].node;
	            }
	            else
	            {
	              target = pc[head].node;
	              target++;
	            }

	            // restart from the head of the merged segment
	            p  = head;
	            weight  = piece_getPosition(chain, head);
	            continue;
	          }

	          pc[piece_findSegmentHead(chain, front)].velocity = mergedVelocity;

	          px = pc[front].xpos;
	          py = pc[front].ypos;

	          if(insertGap > 0)
	          {
	            step = insertGap << 1;
	          }
	          else
	          {
	            step = spacing;
	          }

	          target = pc[front].node;
	          if(step >= 0)
	          {
	            target++;
	          }
	          distance = pc[front].distance;
	        }
	      }
	      weight++;
	      prev = p;
	      p = n;
	    }
	    return distance;
	  }

    public static final int LUXOR_PIECE_MAX_CHAIN_LENGTH = 120;
    public static final int MAX_ALLOWED_CHAIN_LENGTH = 110;
    public static final int INSERT_ANIMATION_TIME = 256;
    public static final int PIECE_SPEED = 25;
    /**
     * Twice BALL_RADIUS (2 * 16880), so neighbouring pieces sit exactly one diameter apart.
     */
    public static final int PIECE_DISTANCE = 33760;
    public static final int NODE_DISTANCE = 53051;

    public static final int PIECE_STATE_NOT_IN_CHAIN = 0;
    public static final int PIECE_STATE_VISIBLE = 1;
    public static final int PIECE_STATE_INSERTING = 3;
    public static final int PIECE_STATE_JUMPING = 6;
    public static final int SLOWDOWN_AMOUNT = 25;
    public static final int BALL_RADIUS = 16880;

    /**
     * Moves piece i towards its slot on the path, one PIECE_DISTANCE ahead of insertion_piece
     * (insertion_after) or behind it. When done, the piece takes that path distance, becomes
     * PIECE_STATE_INSERTING and insertion_piece is cleared. insertion_piece must be a valid index
     * on entry.
     */
    public static void piece_updateInsertingPiece(int i) {
        int x = 0;
        int y = 0;
        int tx = 0;
        int ty = 0;

        int targetX = pieces[insertion_piece].xpos;
        int targetY = pieces[insertion_piece].ypos;

        int dx = 0;
        int dy = 0;
        int distance;
        int piecex = 0, piecey = 0;

        x = pieces[i].xpos;
        y = pieces[i].ypos;

        tx = targetX + insertion_dx;
        ty = targetY + insertion_dy;

        if (insertion_after) {
            distance = pieces[insertion_piece].distance + PIECE_DISTANCE;
            piece_move(i, pieces[insertion_piece].node + 1, targetX, targetY, PIECE_DISTANCE);
        } else {
            distance = pieces[insertion_piece].distance - PIECE_DISTANCE;
            piece_move(i, pieces[insertion_piece].node, targetX, targetY, -PIECE_DISTANCE);
        }

        piecex = (pieces[i].xpos);
        piecey = (pieces[i].ypos);

        // Vector from the held position to the slot. It is shifted down by 8 before squaring so
        // the squares stay small.
        dx = piecex - tx;
        dy = piecey - ty;

        int rad = 5000;
        int xd = dx >> 8;
        int yd = dy >> 8;

        if (xd == 0) {
            dx = 0;
            dy = yd >= 0 ? rad : -rad;
        } else if (yd == 0) {
            dx = xd >= 0 ? rad : -rad;
            dy = 0;
        } else {
            int length = sqrt(xd * xd + yd * yd) >> 4;
            if (length != 0) {
                dx = rad * (xd) / length;
                dy = rad * (yd) / length;
            } else {
                dx = 0;
                dy = 0;
            }
        }

        // step towards the piece's slot on the path without overshooting it
        int nextX = tx + dx;
        int nextY = ty + dy;

        // Each axis is clamped on its own, so a step never crosses the slot in x or in y.
        if (tx <= piecex && nextX > piecex) {
            nextX = piecex;
        }

        if (tx >= piecex && nextX < piecex) {
            nextX = piecex;
        }

        if (ty <= piecey && nextY > piecey) {
            nextY = piecey;
        }

        if (ty >= piecey && nextY < piecey) {
            nextY = piecey;
        }

        pieces[i].xpos = nextX;
        pieces[i].ypos = nextY;
        // The offset is stored relative to insertion_piece, so the flying piece keeps following
        // its neighbour while the chain moves.
        insertion_dx = nextX - targetX;
        insertion_dy = nextY - targetY;
        // Ends once the slot is reached and at least INSERT_ANIMATION_TIME (256) has passed, or
        // after 384 whatever the position.
        if ((nextX == piecex && nextY == piecey && gGameTime - insertion_time >= INSERT_ANIMATION_TIME) || (gGameTime - insertion_time >= INSERT_ANIMATION_TIME * 3 / 2)) {
            if (0 == pieces[i].offset) {
                // Java % keeps the dividend's sign, so a negative difference is wrapped into
                // 0..NODE_DISTANCE-1. For example, -10000 % 53051 is -10000, which becomes 43051.
                // An offset that is already non-zero is kept.
                pieces[i].offset = (distance - pieces[i].distance) % NODE_DISTANCE;
                if (pieces[i].offset < 0) {
                    pieces[i].offset += NODE_DISTANCE;
                }
            }
            pieces[i].distance = distance;
            pieces[i].state = PIECE_STATE_INSERTING;
            insertion_piece = -1;
        }
    }

    public static void piece_update() {
        int chain = -1;
        int prevChain = -1;

        int head = -1;
        int firstDistance = 0;
        // Cleared each update, so only a loss raised during this pass switches state.
        loseLevel = false;
        warningActive = false;
        warningChain = -1;
        insertionInProgress = false;
        maxDistance = 0;

        chain = getLeadChain();
        if (chain < 0) {
            return;
        }

        // Visits all three chains once, starting at the lead chain and wrapping with % 3.
        // prevChain is the chain handled just before.
        for (int i = 0; i < 3; i++) {
            head = chainHeads[chain];
            if (head >= 0 && head < LUXOR_PIECE_MAX_CHAIN_LENGTH) {
                int speed = piece_calculateSpeed(chain, head, -1);
                int distance = speed * PIECE_SPEED;
                pieces[head].velocity = speed;
                firstDistance = piece_updatePositions(chain, distance);

                // Fires only when the four bits under 0x78 are all zero. Every fifth spawn is a
                // coin, the others gems.
                if (game_state == 4 && (rand0() & 0x78) == 0) {
                    endSpawnCounter++;
                    if (endSpawnCounter == 5) {
                        spawnCoin(pieces[head].xpos, pieces[head].ypos);
                        endSpawnCounter = 0;
                    } else {
                        spawnGem(pieces[head].xpos, pieces[head].ypos);
                    }
                }

                // join this chain's tail with the previously processed chain when they touch
                if ((game_state == 2 || game_state == 3) && prevChain >= 0 && chainHeads[prevChain] >= 0) {
                    int node = head;
                    int lastnode = head;
                    while (node >= 0) {
                        lastnode = node;
                        node = pieces[node].next;
                    }
                    if (piece_testCloseGap(lastnode, chainHeads[prevChain])) {
                        int prevchainbaddie = chainHeads[prevChain];

                        // Copy the successor before removing the head: piece_collapseHead clears
                        // its next and moves chainHeads[prevChain] on, which the next lines
                        // override. The previous chain is left empty and its remaining pieces hang
                        // off this chain's tail.
                        pieces[lastnode].next = pieces[prevchainbaddie].next;

                        piece_removeFromChain(prevChain, 0);
                        chainHeads[prevChain] = -1;
                        pieces[lastnode].gap = true;
                    }
                }

                // Warns when the chain front is within 262144 of path_distance. warningChain ends
                // as the chain furthest along.
                if (firstDistance > path_distance - 262144 && game_state == 2) {
                    warningActive = true;
                    if (pyramidAnimationTime == 0) {
                        pyramidAnimationTime = gGameTime + 100;
                    }
                    if (firstDistance > maxDistance) {
                        maxDistance = firstDistance;
                        warningChain = chain;
                    }
                }

                prevChain = chain;
            }
            chain = (chain + 1) % 3;
        }
        // Collapses are checked on every fourth frame only.
        if ((gGameFrame & 3) == 0) {
            checkForCollapse();
        }

        if (game_state == 2) {
            if (loseLevel) {
                if (bonusLevel) {
                    switchState(5);
                } else {
                    switchState(3);
                }
            }
        }
    }

    public static void piece_setType(int i, int type) {
        pieces[i].type = type;
        switch (pieces[i].type) {
            case 12:
            case 7:
                pieces[i].image = 32;
                break;
            case 10:
                pieces[i].image = 53;
                piece_animationTime = gGameTime + 100;
                break;
            case 11:
                pieces[i].image = 111;
                break;
            // Only these types are counted in ballCount. The collapse functions decrement it for
            // types 0..6, so both sides must stay in step.
            default:
                pieces[i].image = type + 25;
                ballCount[type]++;
        }
    }

    public static int piece_getPieceCount() {
        int count = 0;
        LuxorPiece v[] = pieces;
        for (int i = 0; i < LUXOR_PIECE_MAX_CHAIN_LENGTH; i++) {
            if (v[i].inUse) {
                count++;
            }
        }
        return count;
    }

    public static int piece_insertInChain(int chain, int pos, int type, boolean closeGap, boolean insertFromLeft) {
        int p;
        int cur;
        LuxorPiece v[] = pieces;
        MrGame.insertFromLeft = insertFromLeft;
        // First free slot. If none of the 120 is free, p ends at LUXOR_PIECE_MAX_CHAIN_LENGTH and
        // nothing is linked.
        for (p = 0; p < LUXOR_PIECE_MAX_CHAIN_LENGTH; p++) {
            if (!v[p].inUse) {
                break;
            }
        }

        if (p < LUXOR_PIECE_MAX_CHAIN_LENGTH) {
            cur = chainHeads[chain];
            // Without closeGap, pos is decremented so the new piece lands at index pos, after
            // piece pos-1. With closeGap it goes after piece pos itself. Running past the tail
            // returns -1 before the slot is taken.
            if (pos != 0 || closeGap) {
                if (!closeGap) {
                    pos--;
                }
                for (int i = 0; i < pos; i++) {
                    if (cur < 0) {
                        return -1;
                    }
                    cur = v[cur].next;
                }
                if (cur >= 0) {
                    pos = v[cur].next;
                    v[cur].next = p;
                    v[p].next = pos;
                    v[p].gap = false;
                    v[p].velocity = v[cur].velocity;
                    v[p].distance = 0;
                    v[p].offset = rand() % (NODE_DISTANCE * 2);
                    // With closeGap, the gap marker moves from cur to the new piece, which now
                    // sits at the gap.
                    if (closeGap) {
                        if (v[cur].gap) {
                            v[cur].gap = false;
                            v[p].gap = true;
                        }
                    } else {
                        if (pos >= 0) {
                            v[p].distance = v[pos].distance - PIECE_DISTANCE;
                            v[p].velocity = v[pos].velocity;
                        }
                        if (v[cur].gap) {
                            v[cur].gap = true;
                            v[p].gap = false;
                        }
                    }
                }
            } else {
                // pos 0 without closeGap makes the piece the new head, placed on the old head's
                // position with distance 0.
                if (cur >= 0) {
                    v[p].xpos = v[cur].xpos;
                    v[p].ypos = v[cur].ypos;
                }
                v[p].next = cur;
                v[p].gap = false;
                v[p].node = 0;
                v[p].distance = 0;
                v[p].offset = 0;
                chainHeads[chain] = p;
            }
            v[p].angle = 90;
            v[p].chain = chain;
            v[p].state = PIECE_STATE_NOT_IN_CHAIN;
            v[p].type = type;
            v[p].inUse = true;
            v[p].node = 0;

            piece_setType(p, type);
        }

        // The count is checked after the piece is linked in. Reaching 110 returns -1 without
        // undoing the insertion, and fireBallMode stays on until removals bring the count under
        // 95.
        if (piece_getPieceCount() >= MAX_ALLOWED_CHAIN_LENGTH) {
            fireBallMode = true;
            return -1;
        }

        if (p >= LUXOR_PIECE_MAX_CHAIN_LENGTH) {
            return -1;
        }

        return p;
    }

    public static void piece_collapseHead(int chain) {
        int head = chainHeads[chain];
        LuxorPiece v[] = pieces;
        LuxorPiece piece = v[head];
        int baddieType = piece.type;
        chainHeads[chain] = piece.next;
        piece.velocity = 0;
        piece.next = -1;
        piece.state = PIECE_STATE_JUMPING;
        if (head == insertion_piece) {
            if (chainHeads[chain] >= 0) {
                v[chainHeads[chain]].state = PIECE_STATE_INSERTING;
            }
            insertion_piece = -1;
        }

        if (baddieType >= 0 && baddieType <= 6) {
            ballCount[baddieType]--;
        } else if (piece.type == 7 && game_state == 2) {
            powerup_spawnGem(piece.xpos, piece.ypos);
            particles_emit(piece.xpos, piece.ypos, 0, 0, 0);
        }
    }


    public static void piece_collapseAfter(int i) {
        LuxorPiece v[] = pieces;
        LuxorPiece piece = v[i];
        int nextpiece = piece.next;
        // Precondition: i must have a successor. v[nextpiece] is read before the check below.
        LuxorPiece next = v[nextpiece];
        piece.next = next.next;

        // Removing a piece that had a follower leaves a gap between i and that follower.
        piece.gap = (next.next >= 0);

        // If the piece being removed was the insertion target, the pending insert is finished on
        // its neighbour instead.
        if (nextpiece == insertion_piece) {
            int node;
            if (insertion_after) {
                node = next.next;
            } else {
                node = i;
            }
            if (node >= 0) {
                v[node].state = PIECE_STATE_INSERTING;
            }
            insertion_piece = -1;
        }

        if (nextpiece >= 0) {
            next.velocity = 0;
            next.next = -1;
            next.state = PIECE_STATE_JUMPING;
            int baddieType = next.type;
            if (baddieType >= 0 && baddieType <= 6) {
                ballCount[baddieType]--;
            } else if (next.type == 7) {
                powerup_spawnGem(next.xpos, next.ypos);
            }

            if (!survivalMode) {
                numCollapses++;
            }
            drawStatus = true;
        }
    }

    public static void piece_removeFromChain(int chain, int index) {
        int head = chainHeads[chain];
        LuxorPiece v[] = pieces;

        if (index == 0) {
            piece_collapseHead(chain);
        } else {
            int cur = head;
            for (int i = 0; i < index - 1; i++) {
                if (cur >= 0) {
                    cur = v[cur].next;
                }
            }
            if (cur >= 0) {
                piece_collapseAfter(cur);
                // A type-7 piece left at the tail also removes the chain head.
                if (v[cur].type == 7 && v[cur].next < 0) {
                    piece_collapseHead(chain);
                } else {
                    if (v[cur].next >= 0) {
                        // While a gap remains behind cur, the head speeds up by half, e.g. 20 to
                        // 30, capped at rules_viseMaxSpeed.
                        v[head].velocity = v[head].velocity * 3 / 2;
                        if (v[head].velocity > rules_viseMaxSpeed) {
                            v[head].velocity = rules_viseMaxSpeed;
                        }
                    }
                }
            }
        }
        if (fireBallMode && piece_getPieceCount() < 95) {
            fireBallMode = false;
        }
    }

    public static boolean piece_isValidMatch(int type1, int type2) {
        // Type 7 never matches, not even with type 10. Type 10 matches any other type.
        if (type1 == 7 || type2 == 7) {
            return false;
        }
        if (type1 == 10 || type2 == 10) {
            return true;
        }

        if (type1 == type2) {
            return true;
        }
        return false;
    }

    public static boolean piece_tryToCollapse(int chain, int piece, boolean closeGap) {
        LuxorPiece v[] = pieces;
        int consecutive = 1;
        int consecutiveChain = 0;
        int start = 0;
        int head = chainHeads[chain];
        int next = 0;
        boolean controlPieceSeen = false;
        controlPieceSeen = piece == head;

        if (head < 0) {
            return false;
        }

        for (int cur = head; cur >= 0; cur = next) {
            controlPieceSeen |= cur == piece;
            next = v[cur].next;
            if (next < 0) {
                break;
            }
            // Only cur's state is tested. States 1 and 2 break a run, and a gap only joins a run
            // if its two ends touch.
            if (piece_isValidMatch(v[cur].type,v[next].type) && (v[cur].state < PIECE_STATE_VISIBLE || v[cur].state >= PIECE_STATE_INSERTING) && (!v[cur].gap || piece_testCloseGap(cur, next))) {
                consecutive++;
                consecutiveChain++;
            } else if (!controlPieceSeen) {
                consecutive = 1;
                consecutiveChain++;
                start = consecutiveChain;
            } else {
                break;
            }
        }
        // Fewer than three in a row, or a control piece not in this chain, resets multiMatch and
        // chainReaction.
        if (!controlPieceSeen || consecutive < 3) {
            multiMatch = 0;
            chainReaction = 1;
            return false;
        }


        startCollapse(chain, start, consecutive, closeGap, v[piece].xpos, v[piece].ypos);
        return true;
    }

    public static int piece_generateType() {
        int result = 0;
        int hasOther = 0;
        // With probability rules_spawnStreak out of 1000 the last type repeats.
        if (spawnLastType != -1 && (rand() % 1000) < rules_spawnStreak) {
            return spawnLastType;
        }

        // Up to 10 draws among the enabled colours try to avoid repeating the last type. hasOther is 1
        // only when some other enabled colour exists.
        for (int retry = 0; retry < 10; retry++) {
            int sum = 0;
            for (int i = 0; i < 20; i++) {
                if (rules_spawnColor[i] != 0) {
                    if (i != spawnLastType) {
                        hasOther = 1;
                    }
                    sum += 1000;
                }
            }
            // With no colour enabled, sum 1 avoids a modulo by zero and the loop returns 20.
            if (sum == 0) {
                sum = 1;
            }
            int n = rand() % sum;
            sum = 0;
            for (result = 0; result < 20; result++) {
                if (rules_spawnColor[result] != 0) {
                    sum += 1000;
                    if (n <= sum) {
                        break;
                    }
                }
            }
            if (0 == hasOther)
                break;
            if (result != spawnLastType) {
                break;
            }
        }

        spawnLastType = result;
        return result;
    }

    public static boolean piece_allCleared() {
        for (int i = 0; i < 3; i++) {
            if (chainHeads[i] >= 0) {
                return false;
            }
        }
        return true;
    }

    public static boolean piece_testCloseGap(int piece1, int piece2) {
        LuxorPiece pieces[] = MrGame.pieces;
        boolean result = false;
        if (pieces[piece1].distance <= 0 || pieces[piece2].distance <= 0) {
            result = false;
        } else if (pieces[piece1].distance - pieces[piece2].distance >= -PIECE_DISTANCE) {
            result = true;
        }
        return result;
    }

    public static void debug_printPiece(String msg, int i) {
        if (i < 0) {
            return;
        }
    }

    public static void debug_printAllPieces() {
        for (int i = 0; i < LUXOR_PIECE_MAX_CHAIN_LENGTH; i++) {
            if (pieces[i].inUse) {
                debug_printPiece("", i);
            }
        }
    }

    public static void shooter_init() {
        shooter_stageInit();
        shooter_nextBallOffsets = p_getFile_short(0, 1656, 48, null);
    }

    public static void shooter_destroy() {
        shooter_nextBallOffsets = null;
    }

    public static void shooter_stageInit() {
        shooter_X = 0;
        shooter_Y = 686886;
        shooter_stateExpiration = 0;
        shooter_state = 2;
        shooter_loadTime = 0;
        shooter_minX = 0;
        shooter_maxX = 983040;
        shooter_startX = 491520;
        shooter_keypress = false;
        shooterDelta = 0;
        cameraTimeLeft = 0;
        cameraMoving = false;
        shooter_flipAnimation = 0;
        shooter_fireAnimation = 0;
    }

    public static void shooter_setLimits(int minCol, int maxCol) {
        if (minCol < 0) {
            minCol = 0;
        }
        if (minCol >= 15) {
            minCol = 0;
        }
        if (maxCol < minCol) {
            maxCol = 14;
        }
        if (maxCol >= 15) {
            maxCol = 14;
        }
        // A quarter column kept free at the outer playfield edges.
        int margin = 16384;
        shooter_minX = minCol << 16;
        // + binds tighter than <<, so this is (maxCol + 1) << 16: the right edge of column maxCol,
        // each column being 65536 wide.
        shooter_maxX = maxCol + 1 << 16;
        if (minCol == 0)
            shooter_minX += margin;
        if (maxCol == 14) {
            shooter_maxX -= margin;
        }
        minWorldOffsetX = shooter_minX - margin;
        maxWorldOffsetX = shooter_maxX + margin;
        // center the playfield when it is narrower than the visible area
        int extraRoom = (476625 - (maxWorldOffsetX - minWorldOffsetX));
        extraRoom >>= 1;
        if (extraRoom < 0) {
            extraRoom = 0;
        }
        minWorldOffsetX -= extraRoom;
        maxWorldOffsetX += extraRoom;
        // From here on maxWorldOffsetX is the left edge of the view, not the right edge of the
        // world.
        maxWorldOffsetX = maxWorldOffsetX - 476625;
    }

    public static void shooter_setStart(int colStart) {
        if (colStart < 0) {
            colStart = 0;
        }
        if (colStart > 14) {
            colStart = 14;
        }
        // Centre of the column; column 7 gives 491520, the stageInit default.
        shooter_startX = (colStart << 16) + 32768;
    }

    public static void shooter_update() {
        int ox = shooter_X;
        int oy = worldOffsetX;
        int stride = 0;
        boolean dirty = false;

        int leftKey = 131076;
        int rightKey = 131078;

        if (game_state == 4 || game_state == 5) {
            int range = shooter_maxX - shooter_minX;

            if (range <= 476625) {
                stride = 0;
            } else if (range < 714937) {
                stride = 20;
            } else if (range < 1191562) {
                stride = 30;
            } else {
                stride = 60;
            }
            if (bonusScarab < 0) {
                int px = (mapdata[331] << 16) + 7728;
                if (shooter_X < px - 15000) {
                    shooterDelta += 5000;
                } else if (shooter_X > px + 15000) {
                    shooterDelta -= 5000;
                } else {
                    spawnViseFlare();
                }
            }
        }

        if (game_state == 2 || game_state == 4 || game_state == 0x14) {
            if (shooter_state != 2) {
                if (gGameTime > shooter_loadTime && !bullet_inFlight && !bullet_visible) {
                    shooter_reload();
                }
            }

            if (mrg_isKey(leftKey) || mrg_isKey(rightKey)) {
                // keyDownTime restarts at -180 and grows by 25 per update. keyStep is clamped to
                // 150..420, so shooterDelta runs 3750, then 7500 once keyDownTime reaches 200,
                // then 10500.
                int stepsHeld = keyDownTime / 200;
                int keyStep = stepsHeld * (SLOWDOWN_AMOUNT * 6) * 2;
                if (keyStep > SLOWDOWN_AMOUNT * 4 * 3 + 120) {
                    keyStep = SLOWDOWN_AMOUNT * 4 * 3 + 120;
                }
                if (keyStep < SLOWDOWN_AMOUNT * 6) {
                    keyStep = SLOWDOWN_AMOUNT * 6;
                }
                if (mrg_isKey(leftKey)) {
                    keyStep = -keyStep;
                }
                shooterDelta = SLOWDOWN_AMOUNT * keyStep;
                keyDownTime += SLOWDOWN_AMOUNT;
                shooter_keypress = true;
                shooter_keydown = true;
            } else {
                keyDownTime = -180;
                shooter_keydown = false;
                // Without a key, the speed decays by a quarter per update.
                shooterDelta -= ((shooterDelta * 25) / 100);
            }

            shooter_X = shooter_X + shooterDelta;
            if (shooter_X < shooter_minX) {
                shooter_X = shooter_minX;
            }
            if (shooter_X > shooter_maxX) {
                shooter_X = shooter_maxX;
            }

            // 238312 is half of the 476625 view width, so the shooter stays centred.
            int cameraTarget = shooter_X - 238312;
            updateCamera(cameraTarget, dirty);
        }

    }


    public static void updateCamera(int target, boolean catchUp) {
        if (target != worldOffsetX) {
            int cameraSteps = 12;
            if (catchUp) {
                cameraSteps = cameraSteps << 1;
            }
            if (target > maxWorldOffsetX)
                target = maxWorldOffsetX;
            if (target < minWorldOffsetX)
                target = minWorldOffsetX;

            // Each update adds 25 time units and each easing step costs 12, or 24 with catchUp.
            // That gives 3 then 2 steps with 12, and the remainder carries over.
            cameraTimeLeft += SLOWDOWN_AMOUNT;

            while (cameraTimeLeft > 0) {
                // Each step closes 1/19 of the remaining distance.
                worldOffsetX += (target - worldOffsetX) / 19;
                cameraTimeLeft -= cameraSteps;
            }
        }
    }


    public static boolean noBallBelow(int col, int y, int bubble) {
        boolean noBallBelow = true;

        for (int chain = 0; chain < 3 && noBallBelow; chain++) {
            int piece = chainHeads[chain];
            while (piece >= 0) {
                // Strict comparisons: a ball merely touching the column edge or the y line does
                // not count.
                if (piece != bubble && piece_canCollide(piece) &&
                        pieces[piece].xpos - BALL_RADIUS < col &&
                        pieces[piece].xpos + BALL_RADIUS > col &&
                        pieces[piece].ypos - BALL_RADIUS > y) {

                    noBallBelow = false;
                    break;
                }
                piece = pieces[piece].next;
            }
        }
        return noBallBelow;
    }

    /**
     * Returns the overlapping, collidable in-use piece with the largest ypos, or -1 if none.
     * Because y starts at 0, pieces with negative ypos are never chosen.
     */
    public static int shooter_findClipBall(int left, int right) {
        int i = 0;
        int y = 0, x = 0;
        int clip = -1;
        x = right + BALL_RADIUS * 4;
        y = 0;
        for (i = 0; i < LUXOR_PIECE_MAX_CHAIN_LENGTH; i++) {
            if (pieces[i].inUse && !piece_isNoCollisionZone(pieces[i].node)) {
                if (pieces[i].xpos + BALL_RADIUS >= left && pieces[i].xpos - BALL_RADIUS < right) {
                    if (pieces[i].ypos > y) {
                        y = pieces[i].ypos;
                        clip = i;
                    } else if (pieces[i].ypos == y) {
                        if (pieces[i].xpos < x) {
                            x = pieces[i].xpos;
                            y = pieces[i].ypos;
                            clip = i;
                        }
                    }
                }
            }
        }
        return clip;
    }
    
    public static void shooter_drawTracer(int screenX) {
        if (MrGame.bullet.type < 0) {
            return;
        }
        int clipBall;
        // The tracer is drawn only when a clip ball lies within 5626 world units of shooter_X. The
        // tip sits 9 px below that ball's screen y.
        if ((clipBall = shooter_findClipBall(MrGame.shooter_X - 5626, MrGame.shooter_X + 5626)) < 0) {
            return;
        }
        final int y = MrGame.pieces[clipBall].ypos;
        int tipY = 8 + (((y - 158876) * 33 >> 16) + 1);
        int type;
        // While a bullet is in flight and no daggers remain, the tracer already shows the colour
        // of the next bullet.
        if (MrGame.bullet_inFlight && MrGame.daggerCount == 0) {
            type = MrGame.bullet_next.type;
        }
        else {
            type = MrGame.bullet.type;
        }
        switch (type) {
            case 8: {
                MrGame.p_activeGraphics.setColor(16746563);
                break;
            }
            default: {
                // Types 13 and up map back to ballColors indices; for example, type 15 uses
                // ballColors[2].
                if (type >= 13) {
                    type -= 13;
                }
                MrGame.p_activeGraphics.setColor(MrGame.ballColors[type]);
                break;
            }
            case 9:
            case 12: {
                MrGame.p_activeGraphics.setColor(16777215);
                break;
            }
            // The colour changes every 64 time units and repeats after seven steps.
            case 10: {
                // cycles through the ball colours over time
                MrGame.p_activeGraphics.setColor(MrGame.ballColors[(MrGame.gGameTime >> 6) % 7]);
                break;
            }
        }
        // Filled triangle: rows 1..7 are 2..14 px wide below the tip, then a black outline is
        // drawn over it.
        for (int j = 1; j < 8; ++j) {
            MrGame.p_activeGraphics.fillRect(screenX - j, tipY + j, j * 2, 1);
        }
        MrGame.p_activeGraphics.setColor(0);
        MrGame.p_activeGraphics.drawLine(screenX, tipY, screenX + 8, tipY + 8);
        MrGame.p_activeGraphics.drawLine(screenX, tipY, screenX - 8, tipY + 8);
        MrGame.p_activeGraphics.drawLine(screenX - 8, tipY + 8, screenX + 8, tipY + 8);
    }
    
    public static void shooter_paint() {
        // With under 3000 time units left, the net is drawn only while bit 8 of the remaining time
        // is 0, so it toggles every 256 units.
        final int netTimeLeft = MrGame.powerup_expireTime - MrGame.gGameTime;
        // the net blinks during its last seconds
        if (MrGame.powerup_netActivated && (netTimeLeft >= 3000 || (netTimeLeft >> 8 & 0x1) == 0x0)) {
            final int netY;
            drawLightning(0, netY = (MrGame.shooter_Y - 158876) * 33 >> 16, 240, netY, 5, 5, true, true);
        }
        // World x to screen x: subtract the scroll offset, then * 33 >> 16. For example, 65536
        // world units become 33 px.
        final int shooterX = (MrGame.shooter_X - MrGame.worldOffsetX) * 33 >> 16;
        int shooterFrame = 0;
        int moveY = 0;
        // Recoil is 16 px at the moment of firing and drops 1 px per 40 time units, reaching 0
        // after 640. Larger values draw the shooter lower.
        int recoil = 16 - (MrGame.gGameTime - MrGame.shooter_fireAnimation) / 40;
        if (MrGame.game_state == 20) {
            // winState 3 raises the shooter from 82 px down to 0 over 1000 time units. winState 10
            // lowers it by 82 px per 1000 with no upper cap; only negative values are clamped.
            if (MrGame.winState == 3) {
                recoil = (1000 - (MrGame.gametime - MrGame.winTime)) * 82 / 1000;
            }
            if (MrGame.winState == 10) {
                recoil = (MrGame.gametime - MrGame.winTime) * 82 / 1000;
            }
        }
        if (recoil < 0) {
            recoil = 0;
        }
        if (shooterFrame >= 0) {
            gfx_drawImage(0x44 + shooterFrame, shooterX - 39, 0xF6 + recoil, 20, 0);
        }
        if (MrGame.shooter_state == 1) {
            // laser beam, clipped away behind the balls it hits
            int clipLeft = 240;
            int clipRight = 0;
            int beamEdge = 0;
            final int beamLeft = shooterX - 1;
            final int beamRight = shooterX + 1;
            final int beamHeight = 266 + recoil;
            // Converts screen pixels back to world units at 1985 per pixel, the inverse of * 33 >>
            // 16. For example, 1985 * 33 = 65505, close to 65536.
            final int worldLeft = MrGame.worldOffsetX + beamLeft * 1985;
            final int worldRight = MrGame.worldOffsetX + beamRight * 1985;
            int clipBall;
            if ((clipBall = shooter_findClipBall(worldLeft, worldRight)) >= 0) {
                clipLeft = (MrGame.pieces[clipBall].xpos - BALL_RADIUS - MrGame.worldOffsetX) * 33 >> 16;
                gfx_setClip(0, 0, clipLeft, 299);
                beamEdge = MrGame.pieces[clipBall].xpos - BALL_RADIUS + 1;
            }
            MrGame.p_activeGraphics.setColor(15578296);
            MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
            // The beam is painted in vertical strips from left to right. Each strip under a ball
            // is clipped to start 7 px below that ball's screen y, so the beam shows only below
            // the balls it crosses. The loop ends once a ball's left edge (xpos - 16880) reaches
            // the beam's right world edge.
            while (clipBall >= 0 && MrGame.pieces[clipBall].xpos - BALL_RADIUS < worldRight) {
                int clipTop = ((MrGame.pieces[clipBall].ypos - 158876) * 33 >> 16) + 7;
                int nextBall = -1;
                final int fallbackBall = -1;
                int nearestX = worldRight + PIECE_DISTANCE;
                // From all three chains, pick the collidable ball right of the current one whose
                // right edge passes the strip edge so far, with the smallest xpos and no ball
                // below it. nearestX starts 33760 past worldRight, so only balls centred within
                // that distance past the beam qualify.
                for (int j = 0; j < 3; ++j) {
                    for (int k = MrGame.chainHeads[j]; k >= 0; k = MrGame.pieces[k].next) {
                        if (piece_canCollide(k) && MrGame.pieces[k].xpos > MrGame.pieces[clipBall].xpos) {
                            int leftX = MrGame.pieces[k].xpos - BALL_RADIUS;
                            // When the candidate sits higher than the current ball and overlaps
                            // it, the no-ball-below test starts from the current ball's right
                            // edge.
                            if (MrGame.pieces[k].ypos < MrGame.pieces[clipBall].ypos && MrGame.pieces[clipBall].xpos + BALL_RADIUS > leftX) {
                                leftX = MrGame.pieces[clipBall].xpos + BALL_RADIUS;
                            }
                            if (MrGame.pieces[k].xpos + BALL_RADIUS > beamEdge && MrGame.pieces[k].xpos < nearestX && noBallBelow(leftX + 10, MrGame.pieces[k].ypos + BALL_RADIUS, k)) {
                                nearestX = MrGame.pieces[k].xpos;
                                nextBall = k;
                            }
                        }
                    }
                }
                if (nextBall < 0) {
                    nextBall = fallbackBall;
                }
                if (nextBall >= 0) {
                    // The strip ends at the current ball's right edge. It ends at the next ball's
                    // left edge instead when that ball is lower on screen, so the lower ball takes
                    // over the clipping.
                    beamEdge = MrGame.pieces[clipBall].xpos + BALL_RADIUS;
                    if (MrGame.pieces[nextBall].ypos > MrGame.pieces[clipBall].ypos) {
                        beamEdge = MrGame.pieces[nextBall].xpos - BALL_RADIUS;
                    }
                    clipRight = (beamEdge - MrGame.worldOffsetX) * 33 >> 16;
                    // A strip of zero or negative width is skipped.
                    if (clipRight > clipLeft) {
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        gfx_setClip(clipLeft, clipTop, clipRight - clipLeft, 299 - clipTop);
                        MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
                    }
                }
                else {
                    if (clipTop < 0) {
                        clipTop = 0;
                    }
                    clipRight = (MrGame.pieces[clipBall].xpos + BALL_RADIUS - MrGame.worldOffsetX) * 33 >> 16;
                    gfx_setClip(clipLeft, clipTop, clipRight - clipLeft, 299 - clipTop);
                    MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
                }
                clipBall = nextBall;
                clipLeft = clipRight;
            }
            // Last strip, from the final edge to the right of the screen at full height, then the
            // clip is restored to 240x283. With no clip ball, clipRight is still 0 and this draws
            // the whole beam unclipped.
            gfx_setClip(clipRight, 0, 240, 299);
            MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
            gfx_setClip(0, 0, 240, 283);
        }
        if (MrGame.game_state == 2) {
            bullet_paint();
        }
        int previewImage = -1;
        if (MrGame.game_state == 2 && (MrGame.bullet_visible || MrGame.bullet_inFlight) && MrGame.bullet_next.type != 12) {
            previewImage = MrGame.bullet_next.image;
        }
        if (previewImage != -1) {
            // The preview is drawn twice, at the offset pairs at indices 2-3 and then 0-1 of the
            // shooter_nextBallOffsets group picked by moveY.
            gfx_drawImage(previewImage, shooterX + MrGame.shooter_nextBallOffsets[(moveY << 2) + 2], 246 + recoil + MrGame.shooter_nextBallOffsets[(moveY << 2) + 3], 33, 0);
            gfx_drawImage(previewImage, shooterX + MrGame.shooter_nextBallOffsets[(moveY << 2) + 0], 246 + recoil + MrGame.shooter_nextBallOffsets[(moveY << 2) + 1], 33, 0);
        }
    }
    
    public static void shooter_disarm() {
        bullet_collapse();
        MrGame.shooter_state = 2;
        MrGame.bullet_inFlight = false;
    }
    
    /**
     * Only a disarmed shooter is armed, so a second call while loading keeps the first load time.
     */
    public static void shooter_arm(final int delay) {
        if (MrGame.shooter_state == 2) {
            MrGame.shooter_state = 3;
            MrGame.shooter_loadTime = MrGame.gGameTime + delay;
        }
    }
    
    /**
     * Does nothing while disarmed. shooter_loadTime is not checked here.
     */
    public static void shooter_reload() {
        if (MrGame.shooter_state == 2) {
            return;
        }
        if (MrGame.shooter_state == 3) {
            MrGame.shooter_state = 0;
        }
        // Type -1 means there is no preview yet; it is filled before the next bullet is taken from
        // it.
        if (MrGame.bullet_next.type == -1) {
            bullet_setPreviewType(bullet_generateType(false));
        }
        // Fireball mode is tested first, so it overrides the bonus level and daggers. It fires the
        // previewed type and shows type 8 as the preview.
        if (MrGame.fireBallMode) {
            bullet_setType(MrGame.bullet_next.type);
            bullet_setPreviewType(8);
        }
        else if (MrGame.bonusLevel) {
            bullet_setType(12);
            bullet_setPreviewType(12);
        }
        else if (MrGame.daggerCount > 0) {
            bullet_setType(12);
            --MrGame.daggerCount;
            if (MrGame.bullet_next.type == 12) {
                bullet_setPreviewType(bullet_generateType(false));
            }
        }
        else {
            bullet_setType(MrGame.bullet_next.type);
            bullet_setPreviewType(bullet_generateType(false));
        }
        MrGame.bullet.state = 0;
        MrGame.bullet.xpos = MrGame.shooter_X;
        // The new bullet starts 17865 world units above shooter_Y.
        MrGame.bullet.ypos = MrGame.shooter_Y - 17865;
        MrGame.bullet_visible = true;
        MrGame.bullet_inFlight = false;
    }
    
    public static void powerup_init() {
        MrGame.powerup_direction = 0;
        MrGame.powerup_effectText = null;
        MrGame.powerup_effectTextTimeout = 0;
        MrGame.powerup_textX = 0;
        MrGame.powerup_textY = 0;
        MrGame.powerup_spawnQueue = new int[72];
        MrGame.powerup_spawnQueuePut = 0;
        MrGame.powerup_spawnQueueGet = 0;
        MrGame.powerup_netActivated = false;
        MrGame.powerups = new LuxorPowerup[24];
        for (int i = 0; i < 24; ++i) {
            MrGame.powerups[i] = new LuxorPowerup();
            MrGame.powerups[i].inUse = false;
        }
    }
    
    /**
     * After this, powerups is null, so powerup_update and powerup_paint need powerup_init again.
     */
    public static void powerup_destroy() {
        for (int i = 0; i < 24; ++i) {
            MrGame.powerups[i] = null;
        }
        MrGame.powerups = null;
        MrGame.powerup_spawnQueue = null;
    }
    
    /**
     * With step 0 the item falls straight, 10000 units per call. Otherwise x advances by 25 *
     * step, and y follows the arc from (xspawn, yspawn) given by particle_calcYforX.
     */
    public static void powerup_updatePosition(final LuxorPowerup luxorPowerup, final int step) {
        if (step == 0) {
            luxorPowerup.ypos += 10000;
            return;
        }
        final int margin = 21845;
        int xpos = luxorPowerup.xpos + 25 * step;
        // distance and xspawn are read before any bounce, so this call's y still comes from the
        // old arc; the mirrored arc applies from the next call.
        final int distance = luxorPowerup.distance;
        final int xspawn = luxorPowerup.xspawn;
        if (luxorPowerup.state != 6) {
            // bounce off the side walls by mirroring the spawn point
            if (xpos + 100 >= MrGame.maxWorldOffsetX + 476625 - margin && distance > 0) {
                xpos = MrGame.maxWorldOffsetX + 476625 - margin;
                final int offset = xpos - luxorPowerup.xspawn;
                luxorPowerup.distance = -distance;
                // xspawn becomes 2 * wall - xspawn, which reflects the spawn point across the
                // wall. The sign of distance flips, so step reverses.
                luxorPowerup.xspawn += 2 * offset;
            }
            else if (xpos - 100 <= MrGame.minWorldOffsetX + margin && distance < 0) {
                xpos = MrGame.minWorldOffsetX + margin;
                final int offset = xpos - luxorPowerup.xspawn;
                luxorPowerup.distance = -distance;
                luxorPowerup.xspawn += 2 * offset;
            }
        }
        final int ypos = particle_calcYforX(xspawn, luxorPowerup.yspawn, distance, luxorPowerup.height, xpos);
        luxorPowerup.xpos = xpos;
        luxorPowerup.ypos = ypos;
        // A trail particle is emitted every other frame: type 10 for types below 15, type 11 for
        // coins and gems.
        if ((MrGame.gGameFrame & 0x1) == 0x0) {
            final int trailType = 11;
            int trailOffset = 0;
            if (luxorPowerup.type < 15) {
                trailOffset = 1;
            }
            particles_emit(xpos, ypos, trailType - trailOffset, 0, 0);
        }
    }
    
    public static void powerup_update() {
        final int catchRange = 78444;
        final LuxorPowerup[] powerups = MrGame.powerups;
        for (int i = 0; i < 24; ++i) {
            final LuxorPowerup luxorPowerup = powerups[i];
            if (luxorPowerup.inUse) {
                // Example: distance 800 << 6 = 51200 gives step 37, so x moves 925 units per
                // update. A negative distance gives a negative step.
                final int step = luxorPowerup.distance * 12 >> 14;
                // Items are caught 65505 units above shooter_Y when within 78444 of shooter_X, or
                // anywhere while the net is active. Otherwise they are dropped once ypos passes
                // 720896.
                if (luxorPowerup.ypos >= MrGame.shooter_Y - 65505) {
                    if (MrGame.powerup_netActivated || (luxorPowerup.xpos >= MrGame.shooter_X - catchRange && luxorPowerup.xpos <= MrGame.shooter_X + catchRange)) {
                        powerup_collect(i);
                        luxorPowerup.inUse = false;
                        MrGame.shooter_fireAnimation = MrGame.gGameTime;
                        particles_emit(luxorPowerup.xpos, luxorPowerup.ypos, 13, 0, 0);
                    }
                    else if (luxorPowerup.ypos > 720896) {
                        luxorPowerup.inUse = false;
                    }
                }
                // In the win state items fall straight by distance each update; spawnGem keeps
                // that value positive there.
                if (MrGame.game_state == 20) {
                    luxorPowerup.ypos += luxorPowerup.distance;
                }
                else {
                    powerup_updatePosition(luxorPowerup, step);
                }
            }
        }
        // Expiry is checked after the loop, so the net still catches on the frame its time runs
        // out.
        if (MrGame.gGameTime > MrGame.powerup_expireTime) {
            MrGame.powerup_netActivated = false;
        }
        powerup_dequeue();
    }
    
    public static void powerup_collect(final int index) {
        final int type = MrGame.powerups[index].type;
        // Types 20 and up give nothing. rules_powerupScore needs an entry for every type 0..19.
        if (type >= 20) {
            return;
        }
        final int score = MrGame.rules_powerupScore[type];
        MrGame.game_score += score;
        MrGame.game_level_score += score;
        switch (type) {
            case 0: {
                MrGame.effectType = 1;
                MrGame.effectExpiration = MrGame.gGameTime + 3000;
                MrGame.effectTargetVel = -100;
                break;
            }
            case 1: {
                MrGame.effectType = 3;
                MrGame.powerup_expireTime = MrGame.gGameTime + 20000;
                MrGame.powerup_netActivated = true;
                break;
            }
            case 2: {
                MrGame.effectType = 2;
                MrGame.effectExpiration = MrGame.gGameTime + 5000;
                MrGame.effectTargetVel = 0;
                break;
            }
            case 3: {
                // The laser arms only a shooter that is not disarmed; a new pickup restarts its
                // 15000.
                if (MrGame.shooter_state != 2) {
                    MrGame.shooter_state = 1;
                    MrGame.shooter_stateExpiration = MrGame.gGameTime + 15000;
                }
                break;
            }
            // Changing the bullet clears remaining daggers, otherwise shooter_reload would keep
            // firing type 12.
            case 4: {
                bullet_setType(9);
                MrGame.daggerCount = 0;
                break;
            }
            case 5: {
                bullet_setType(8);
                MrGame.daggerCount = 0;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                // Colour types 6..12 become bullet types 13..19, which shooter_drawTracer maps
                // back to ballColors 0..6.
                bullet_setType(type - 6 + 13);
                MrGame.daggerCount = 0;
                break;
            }
            case 13: {
                bullet_setType(10);
                MrGame.daggerCount = 0;
                break;
            }
            case 14: {
                bullet_setType(12);
                MrGame.daggerCount = 8;
                break;
            }
            case 15: {
                ++MrGame.game_level_numCoins;
                ++MrGame.numCoins;
                // every 20th coin gives an extra life
                if (MrGame.numCoins % 20 == 0) {
                    ++MrGame.numLivesLeft;
                    MrGame.extralifetimer = MrGame.gGameTime + 2000;
                }
                MrGame.drawStatus = true;
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                ++MrGame.game_level_numGems;
                MrGame.drawStatus = true;
                score_spawn(MrGame.powerups[index].xpos, MrGame.shooter_Y - 33760, score, 600, -1);
                break;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Weighted pick over the enabled types 0..14. Example: only types 2 and 5 enabled, with
     * chances 10 and 30, give total 40 and roll 0..39. Rolls 0..10 pick 2 and 11..39 pick 5.
     * Returns 0 when the total is 0.
     */
    public static int powerup_generateType() {
        int type = 0;
        int total = 0;
        for (int i = 0; i < 15; ++i) {
            if (MrGame.rules_powerups[i] != 0) {
                total += MrGame.rules_powerupChance[i];
            }
        }
        if (total == 0) {
            type = 0;
        }
        else {
            final int roll = MrGame.rand() % total;
            int sum = 0;
            int j = 0;
            while (j < 15) {
                if (MrGame.rules_powerups[j] != 0) {
                    sum += MrGame.rules_powerupChance[j];
                    if (roll < sum) {
                        break;
                    }
                }
                ++j;
            }
            if ((type = j) >= 15) {
                type = 0;
            }
            // Type 6 stands for the colour powerups; the colour comes from adding
            // bullet_generateType(false).
            if (type == 6) {
                type = 6 + bullet_generateType(false);
            }
        }
        return type;
    }
    
    /**
     * Same weighted pick over gem types 16..19. Returns 16 when the total is 0 or less.
     */
    public static int powerup_generateGemType() {
        int total = 0;
        for (int i = 16; i < 20; ++i) {
            if (MrGame.rules_powerups[i] != 0) {
                total += MrGame.rules_powerupChance[i];
            }
        }
        if (total <= 0) {
            return 16;
        }
        final int roll = MrGame.rand() % total;
        int sum = 0;
        int j = 16;
        while (j < 20) {
            if (MrGame.rules_powerups[j] != 0) {
                sum += MrGame.rules_powerupChance[j];
                if (roll < sum) {
                    break;
                }
            }
            ++j;
        }
        int type;
        if ((type = j) >= 20) {
            type = 0;
        }
        return type;
    }
    
    public static void powerup_setType(final int index, final int type) {
        MrGame.powerups[index].type = type;
        switch (type) {
            case 0: {
                MrGame.powerups[index].image = 14;
                break;
            }
            case 1: {
                MrGame.powerups[index].image = 13;
                break;
            }
            case 2: {
                MrGame.powerups[index].image = 16;
                break;
            }
            case 3: {
                MrGame.powerups[index].image = 15;
                break;
            }
            case 4: {
                MrGame.powerups[index].image = 12;
                break;
            }
            case 5: {
                MrGame.powerups[index].image = 11;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                // Colours map to images 18..24 in type order.
                MrGame.powerups[index].image = 18 + (type - 6);
                break;
            }
            case 13: {
                MrGame.powerups[index].image = 17;
                break;
            }
            case 14: {
                MrGame.powerups[index].image = 10;
                break;
            }
            case 15: {
                MrGame.powerups[index].image = 37;
                break;
            }
            case 16: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 17: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 18: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 19: {
                MrGame.powerups[index].image = 33;
                break;
            }
            // Unknown types leave the slot with type and image set to -1.
            default: {
                MrGame.powerups[index].type = -1;
                MrGame.powerups[index].image = -1;
                break;
            }
        }
    }
    
    public static void powerup_spawn(final int xpos, final int ypos) {
        powerup_queue(3, xpos, ypos);
    }
    
    /**
     * Nothing spawns on bonus levels. The first free of 24 slots is used; with all in use the
     * spawn is dropped.
     */
    public static void spawnPowerup(final int xpos, final int ypos) {
        if (MrGame.bonusLevel) {
            return;
        }
        final int type = powerup_generateType();
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, type);
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                // height is 1200..1399 and distance 800..1799, both scaled by 64 after the random
                // pick.
                MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                MrGame.powerups[i].distance = 800 + MrGame.rand() % 1000;
                MrGame.powerups[i].height <<= 6;
                MrGame.powerups[i].distance <<= 6;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = 0;
                // The sign of distance alternates between spawns, so items fly left and right in
                // turn.
                if (MrGame.powerup_direction == 0) {
                    MrGame.powerups[i].distance = -MrGame.powerups[i].distance;
                }
                MrGame.powerup_direction ^= 0x1;
                break;
            }
        }
    }
    
    public static void powerup_spawnCoin(final int xpos, final int ypos) {
        powerup_queue(2, xpos, ypos);
    }
    
    /**
     * No coins in survival mode.
     */
    public static void spawnCoin(final int xpos, final int ypos) {
        if (MrGame.survivalMode) {
            return;
        }
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, 15);
                MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                MrGame.powerups[i].distance = 800 + MrGame.rand() % 1000;
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = MrGame.gGameTime + 75;
                MrGame.powerups[i].height <<= 6;
                MrGame.powerups[i].distance <<= 6;
                if (MrGame.powerup_direction == 0) {
                    MrGame.powerups[i].distance = -MrGame.powerups[i].distance;
                }
                MrGame.powerup_direction ^= 0x1;
                break;
            }
        }
    }
    
    public static void powerup_spawnGem(final int xpos, final int ypos) {
        powerup_queue(1, xpos, ypos);
    }
    
    public static void spawnGem(int xpos, final int ypos) {
        final int type = powerup_generateGemType();
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, type);
                if (MrGame.game_state == 20) {
                    // during the win sequence gems fall straight down at a random position
                    final int minX = MrGame.worldOffsetX + 65505;
                    final int maxX = MrGame.worldOffsetX + 410895;
                    // Random x between 65505 and 410895 units right of worldOffsetX. distance
                    // 40..99, after << 6 and doubling, falls 5120..12672 units per update.
                    xpos = minX + MrGame.rand() % (maxX - minX);
                    MrGame.powerups[i].height = 0;
                    MrGame.powerups[i].distance = 40 + MrGame.rand() % 60;
                    // Forcing direction to 1 keeps distance positive, so the gem falls downward.
                    MrGame.powerup_direction = 1;
                }
                else {
                    MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                    MrGame.powerups[i].distance = 800 + MrGame.rand() % 700;
                }
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = MrGame.gGameTime + 75;
                MrGame.powerups[i].distance <<= 6;
                MrGame.powerups[i].height <<= 6;
                if (MrGame.powerup_direction == 0) {
                    MrGame.powerups[i].distance = -MrGame.powerups[i].distance;
                }
                MrGame.powerup_direction ^= 0x1;
                if (MrGame.game_state == 20) {
                    // The doubling comes after the << 6 scaling.
                    MrGame.powerups[i].height *= 2;
                    MrGame.powerups[i].distance *= 2;
                    break;
                }
                break;
            }
        }
    }
    
    public static void powerup_paint() {
        int visibleCount = 0;
        for (int i = 0; i < 24; ++i) {
            if (MrGame.powerups[i].inUse) {
                ++visibleCount;
                final int screenX = (MrGame.powerups[i].xpos - MrGame.worldOffsetX) * 33 >> 16;
                gfx_drawImage(MrGame.powerups[i].image, screenX, (MrGame.powerups[i].ypos - 158876) * 33 >> 16, 3, 0);
            }
        }
        if (MrGame.powerup_effectText != null) {
            final int textX = (MrGame.powerup_textX - MrGame.worldOffsetX) * 33 >> 16;
            final int textY = (MrGame.powerup_textY - 158876) * 33 >> 16;
            MrGame.p_activeGraphics.setColor(16777164);
            gfx_drawString(0, MrGame.powerup_effectText, textX, textY, 33);
        }
    }

	/** The size of the spawn queue */
	public static final int NUM_POWERUP_SPAWNS = 8;
	public static final int POWERUP_INFO_SIZE = 3;
	public static final int SPAWN_INCREMENT = POWERUP_INFO_SIZE;	//# Index of the next slot to read

	public static void powerup_queue( int type, int xpos, int ypos )
	{
		int next = powerup_spawnQueuePut;
		powerup_spawnQueue[ next++ ] = type;
		powerup_spawnQueue[ next++ ] = xpos;
		powerup_spawnQueue[ next++ ] = ypos;

		// Entries are triples of type, xpos and ypos, so the put index wraps at 24 ints (8 slots
		// of 3).
		if( next == (NUM_POWERUP_SPAWNS * SPAWN_INCREMENT))
		{
			next = 0;
		}

		//# Only commit the entry if the queue is not full
		if( next != powerup_spawnQueueGet )
		{
			powerup_spawnQueuePut = next;
		}
	}

	public static void powerup_dequeue()
	{
		// Equal indices mean the queue is empty.
		if( powerup_spawnQueuePut == powerup_spawnQueueGet )
		{
			return;
		}
		int type = powerup_spawnQueue[ powerup_spawnQueueGet++ ];
		int xpos = powerup_spawnQueue[ powerup_spawnQueueGet++ ];
		int ypos = powerup_spawnQueue[ powerup_spawnQueueGet++ ];

		// Types other than 1, 2 and 3 are consumed and discarded.
		if( type == 1 )
		{
			spawnGem( xpos, ypos );
		}
		else if( type == 2 )
		{
			spawnCoin( xpos, ypos );
		}
		else if( type == 3 )
		{
			spawnPowerup( xpos, ypos );
		}

		// The wrap check comes after the three reads, which works because the 24-int buffer is an
		// exact multiple of the entry size.
		if( powerup_spawnQueueGet == (NUM_POWERUP_SPAWNS * SPAWN_INCREMENT) )
		{
			powerup_spawnQueueGet = 0;
		}
	}
	
	public static void rules_preinit()
	{
		rules_level = null;
	}

	public static void rules_init()
	{
		numUndergroundPaths = 0;
		mapdata = null;
		path = null;
		rules_powerupChance = new int[ 20 ];
		rules_powerupScore = new int[ 20 ];
		rules_spawnColor = new byte[ 20 ];
		rules_powerups = new byte[ 20 ];

		rules_level = p_getFile_short( 0, 634, 992, null );
	}

	public static void rules_destroy()
	{
		rules_unload();

		rules_powerups = null;
		rules_spawnColor = null;
		rules_powerupChance = null;
		rules_powerupScore = null;
		rules_level = null;

		rules_powerups = null;
		rules_spawnColor = null;
		rules_powerupChance = null;
		rules_powerupScore = null;
	}

	public static void rules_defaults()
	{
		// One extra color per stage, capped at 7. Stage 1 gives 4 colors and stage 4 or later
		// gives 7.
		int minColors = (4 + (game_stage - 1));
		if( minColors > 7 )
		{
			minColors = 7;
		}

		int i;
		for( i = 0; i < 20; ++i )
		{
			// Colors below minColors get 1 (enabled); the rest get 0.
			rules_spawnColor[ i ] = (byte)( 1 - (( i < minColors )?0: 1 ));
		}

		// For example, stage 1 level 1 gives 60 + 20 + 0 = 80, and stage 2 level 3 gives 60 + 60 +
		// 80 = 200.
		rules_winCondition = 60 + ( 20 * game_level ) + (( game_stage - 1 ) * 80 );
		rules_spawnStreak = 225;
		rules_viseGroupCount = 20;
		rules_viseMaxSpeed = 200;
		rules_viseMidMaxSpeed = 40;
		rules_viseMidMinSpeed = 20;
		rules_viseMinSpeed = 5;
		rules_spawnDistance = 154;
		rules_midStartDistance = 51;
		rules_midEndDistance = 154;
		rules_numPaths = 1;

		// Chances 0..6 and 13..19 come from the first 14 shorts of rules_level; 7..12 are always
		// 0. rules_init must have loaded rules_level first.
		rules_powerupChance[ 0 ] = rules_level[ 0 ];
		rules_powerupChance[ 1 ] = rules_level[ 1 ];
		rules_powerupChance[ 2 ] = rules_level[ 2 ];
		rules_powerupChance[ 3 ] = rules_level[ 3 ];
		rules_powerupChance[ 4 ] = rules_level[ 4 ];
		rules_powerupChance[ 5 ] = rules_level[ 5 ];
		rules_powerupChance[ 6 ] = rules_level[ 6 ];
		rules_powerupChance[ 7 ] = 0;
		rules_powerupChance[ 8 ] = 0;
		rules_powerupChance[ 9 ] = 0;
		rules_powerupChance[ 10 ] = 0;
		rules_powerupChance[ 11 ] = 0;
		rules_powerupChance[ 12 ] = 0;

		rules_powerupChance[ 13 ] = rules_level[ 7 ];
		rules_powerupChance[ 14 ] = rules_level[ 8 ];
		rules_powerupChance[ 15 ] = rules_level[ 9 ];
		rules_powerupChance[ 16 ] = rules_level[ 10 ];
		rules_powerupChance[ 17 ] = rules_level[ 11 ];
		rules_powerupChance[ 18 ] = rules_level[ 12 ];
		rules_powerupChance[ 19 ] = rules_level[ 13 ];

		//# Scoring
		rules_powerupScore[ 15 ] = 250;
		rules_powerupScore[ 16 ] = 1000;
		rules_powerupScore[ 17 ] = 2000;
		rules_powerupScore[ 18 ] = 3000;
		rules_powerupScore[ 19 ] = 4000;

		//# Which powerups from above are enabled
		for( i = 0; i < 20; ++i )
		{
			// Clears every entry: slots below 15 get 0, and slots 15..19 also end at 0 until set
			// below, so slot 15 stays off.
			rules_powerups[ i ] = (byte)( 1 - (( i < 15 )?0: 1 ));
		}
		rules_powerups[ 16 ] = 1;
		rules_powerups[ 17 ] = 1;
		
		//# enable more powerups from stage 2
		if( game_stage > 1 )
		{
			rules_powerups[ 18 ] = 1;
		}
		//# enable more powerups from stage 3
		if( game_stage > 2 )
		{
			rules_powerups[ 19 ] = 1;
		}
	}

	public static void rules_unload()
	{
		if( mapdata != null )
		{
			mapdata = null;
			mapdata = null;
		}

		if( path != null )
		{
			path = null;
			path = null;
		}
		System.gc();
	}

	/**
	 * Load the currently selected level settings
	 * @return false once all stages have been played
	 */
	public static boolean rules_load()
	{
		// Level 11 rolls over to level 1 of the next stage; past stage 3 there is nothing to load.
		if( game_level > 10 )
		{
			game_stage += 1;
			game_level = 1;
		}

		if( game_stage > 3 )
		{
			return false;
		}

		short[] rawPath = null;
		// Ten levels per stage, e.g. stage 2 level 3 gives index 12 into level_remap.
		int dbIndex = (game_stage - 1) * 10 + (  game_level - 1 );
		final byte level = level_remap[ dbIndex ];

		// Old map and path are dropped and the defaults set before loading, so any value the file
		// does not supply keeps its default.
		rules_unload();
		rules_defaults();

		try
		{
			final int dbLinkIndex = ( level - 1 ) * 2;
			// Each index table entry takes 3 ints, and each level owns two consecutive entries
			// starting at entry 7. Level 1 uses ints 31..33 for the map and 34..36 for the path.
			final int mapEntry = 10 + ( 7 + dbLinkIndex ) * 3;
			final int pathEntry = 10 + ( 8 + dbLinkIndex ) * 3;
			
			mapdata = p_getFile_byte( p_indexTable3[ mapEntry ], p_indexTable3[ mapEntry + 1 ], p_indexTable3[ mapEntry + 2 ], null );
			rawPath = p_getFile_short( p_indexTable3[ pathEntry ], p_indexTable3[ pathEntry + 1 ], p_indexTable3[ pathEntry + 2 ], null );
			
			// Each level's block in rules_level is 16 shorts starting at level * 16.
			int i, pos = level * 16;
			short numColors = rules_level[ pos++ ];
			if( numColors > 7 ) numColors = 7;
			final short[] levelInfo = rules_level;
			
			// This only switches colors on. Colors already enabled by rules_defaults beyond
			// numColors stay enabled.
			for( i = 0; i < numColors; ++i )
			{
				rules_spawnColor[ i ] = 1;
			}
		
			rules_spawnStreak = ( levelInfo[ pos++ ] );
			rules_winCondition = ( levelInfo[ pos++ ] );
			rules_viseGroupCount = ( levelInfo[ pos++ ] );
			rules_viseMaxSpeed = levelInfo[ pos++ ];
			rules_viseMidMaxSpeed = levelInfo[ pos++ ];
			rules_viseMidMinSpeed = levelInfo[ pos++ ];
			rules_viseMinSpeed = levelInfo[ pos++ ];
			rules_spawnDistance = levelInfo[ pos++ ];
			rules_midStartDistance = levelInfo[ pos++ ];
			rules_midEndDistance = levelInfo[ pos++ ];
			rules_numPaths = 1;
			// Java evaluates arguments left to right, so the two limits are read in file order.
			shooter_setLimits( levelInfo[ pos++ ], levelInfo[ pos++ ] );
			shooter_setStart( levelInfo[ pos++ ] );
			
			visibleStartCol = levelInfo[ pos++ ];
			visibleStartRow = levelInfo[ pos++ ];
		}
		catch( Exception e )
		{
		}

		//# Initialize the path data
		path_distance = 0;
		// The raw path holds x,y short pairs; path_length counts points, and an odd trailing short
		// is ignored.
		path_length = rawPath.length >> 1;
		path = new int[ path_length << 1 ];
		
		//# Convert to horizontal/vertical world coordinates
		for( int i = 0; i < (path_length << 1); ++i )
		{
			// Scaling by 64 turns raw units into world units, e.g. 100 becomes 6400.
			path[i] = rawPath[ i ] << 6;
		}
		
		//# Free the raw data
		rawPath = null;

		//# Calculate the total path distance
		for( int i = 0; i < path_length - 1; ++i )
		{
			// Sums the straight segment lengths between consecutive points; with fewer than 2
			// points the distance stays 0.
			path_distance += calcDistance( path[ i << 1 ], path[( i << 1 ) + 1], path[ ( i + 1 ) << 1 ], path[ ((( i + 1 ) << 1 ) + 1) ] );
		}

		//# Calculate spawn distances as fractions of the path length
		pathSpawnDistance = rules_spawnDistance * path_distance >> 8;
		pathMidStartDistance = rules_midStartDistance * path_distance >> 8;
		pathMidEndDistance = rules_midEndDistance * path_distance >> 8;

		//# Read map data embellishments
		//# Visual paths
		int offset = 37;
		// The embellishment counts start after a fixed 333-byte block (37 * 9).
		offset += offset*8;
		numOverlayPaths = mapdata[ offset++ ];
		overlayPathIndex = offset;

		// Each overlay path takes 2 bytes, as do the underground paths below.
		offset += numOverlayPaths * 2;

		//# Underground paths
		numUndergroundPaths = mapdata[ offset++ ];
		undergroundPathIndex = offset;

		offset += numUndergroundPaths * 2;

		//# No collision zones
		numNoCollisionZones = mapdata[ offset++ ];
		noCollisionZoneIndex = offset;

		//# Start tile from the first path point, clamped to the map
		startCol = path[ 0 ] >> 16;
		startRow = path[ 1 ] >> 16;
		if( startCol < 0 )
		{
			startCol = 0;
		}
		if( startCol > 14 )
		{
			startCol = 14;
		}
		if( startRow < 0 )
		{
			startRow = 0;
		}

		return true;
	}

	/**
	 * Create a path moving horizontally
	 * 
	 * @param xStart horizontal start position
	 * @param xEnd horizontal end position
	 * @param inYpos vertical position
	 */
	public static void rules_createHorizPath( int xStart, int xEnd, int inYpos )
	{
		path = new int[ 4 ];
		path[ 0 ] = xStart;
		path[ 1 ] = inYpos;
		path[ 2 ] = xEnd;
		path[ 3 ] = inYpos;

		//# Calculate the total distance
		path_distance = xEnd - xStart;
		path_length = 2;

		// Clearing the counts keeps the embellishment readers off mapdata that does not belong to
		// this path.
		numNoCollisionZones = 0;
		numUndergroundPaths = 0;
		numOverlayPaths = 0;
	}

	public static void bullet_init()
	{
		bullet_visible = false;
		bullet_inFlight = false;
		bullet = new LuxorPiece();
		bullet_next = new LuxorPiece();
		// bullet must be allocated before bullet_stageInit writes its type.
		bullet_stageInit();
		daggerCount = 0;
	}

	public static void bullet_clear()
	{
		bullet_visible = false;
		bullet_inFlight = false;
		bullet_stageInit();
		daggerCount = 0;
	}

	public static void bullet_destroy()
	{
		bullet = null;
		bullet_next = null;
	}

	public static void bullet_stageInit()
	{
		shadow_image = -1;
		// Bonus levels start with 10 daggers; other levels start with none.
		daggerCount = bonusLevel ? 10 : 0;
		bullet.type = -1;
	}

	public static void bullet_hide()
	{
		bullet_visible = false;
		bullet_inFlight = false;
	}

	public static void bullet_collapse()
	{
		if( bullet.state != 6 )
		{
			bullet.state = 6;
		}
	}

	public static void bullet_fire()
	{
		if( !bullet_visible )
		{
			return;
		}

		switch( bullet.type )
		{
		case 9:
			setVibra( 600 );
			break;

		default:
			break;
		}

		bullet.xpos = shooter_X;
		bullet_inFlight = true;
		bullet_visible = false;
		numShotsFired++;
		game_level_shotsFired++;
		// The next bullet is loaded 400 time units after firing.
		shooter_loadTime = gGameTime + 400;
		shooter_fireAnimation = gGameTime;
	}

	/** Exchange the loaded bullet with the preview */
	public static void bullet_swap()
	{
		if( bullet_visible )
		{
			// The preview type is saved first because bullet_setPreviewType overwrites it.
			int type = bullet_next.type;
			bullet_setPreviewType( bullet.type );
			bullet_setType( type );
			shooter_flipAnimation = gGameTime;
		}
	}

	public static void bullet_setType( int type )
	{
		bullet.type = type;
		switch( bullet.type )
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			// Colors 0..6 and types 13..19 share images 25..31.
			bullet.image = 25 + bullet.type;
			bullet.animationTimer = 0;
			break;

		case 8:
			bullet.image = 54;
			break;

		case 9:
			bullet.image = 55;
			bullet.animationTimer = gGameTime + 100;
			break;

		case 10:
			bullet.image = 53;
			bullet.animationTimer = gGameTime + 100;
			break;

		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			bullet.image = 12 + bullet.type;
			bullet.animationTimer = gGameTime + 100;
			break;

		default:
			bullet.image = 25;
			bullet.animationTimer = 0;
			break;
		}
	}

	public static void bullet_setPreviewType( int type )
	{
		bullet_next.type = type;
		switch( type )
		{
		case 0:
		case 1:
		case 2:
		case 3:
		case 4:
		case 5:
		case 6:
			bullet_next.image = 58 + type;
			break;

		case 8:
			bullet_next.image = 66;
			break;

		case 9:
			bullet_next.image = 67;
			break;

		case 10:
			bullet_next.image = 65;
			break;

		case 13:
		case 14:
		case 15:
		case 16:
		case 17:
		case 18:
		case 19:
			bullet_next.image = 58 + type - 13;
			break;

		default:
			bullet_next.image = 57;
			break;
		}
	}

	public static boolean bullet_isFireball()
	{
		return false;
	}

	public static void bullet_update()
	{
		if( !bullet_inFlight && shooter_state == 2 )
		{
			return;
		}

		//# Trail particles for special bullets, every other frame
		if( bullet.type == 8 && ( gGameFrame & 1 ) == 0 )
		{
			// Trail particles are emitted every other frame, following the shooter while the
			// bullet is still loaded.
			particles_emit( bullet_inFlight ? bullet.xpos : shooter_X, bullet.ypos, 6, 0, 0 );
		}
		else if( bullet.type >= 13 && bullet.type <= 19 && ( gGameFrame & 1 ) == 0 )
		{
			particles_emit( bullet_inFlight ? bullet.xpos : shooter_X, bullet.ypos, 14, bullet.type - 13, 0 );
		}

		if( bullet.animationTimer != 0 && gGameTime > bullet.animationTimer )
		{
			// A collapsing bullet (state 6) is hidden once its animation timer expires.
			if( bullet.state == 6 )
			{
				bullet_visible = false;
				bullet_inFlight = false;
				bullet.state = 0;
			}
			if( bullet_isFireball() && bullet.state != 6 )
			{
				bullet.animationTimer = gGameTime + 100;
			}
			else
			{
				bullet.animationTimer = gGameTime + 100;
			}
		}

		if( !bullet_visible )
		{
			return;
		}

		//# Replace loaded or previewed colors that are no longer on the board
		if( !bullet_inFlight && shooter_state != 2 )
		{
			// Two passes are needed because the promoted preview may itself be a color that has
			// left the board.
			for( int pass = 0; pass < 2; ++pass )
			{
				if( ballCount[ bullet.type ] == 0 )
				{
					bullet_setType( bullet_next.type );
					bullet_setPreviewType( bullet_generateType( false ) );
				}
				if( ballCount[ bullet_next.type ] == 0 )
				{
					bullet_setPreviewType( bullet_generateType( false ) );
				}
			}
		}
	}

	/**
	 * Pick a color among those still on the board, each with equal weight.
	 * 
	 * @param ignoreWarning true to skip the warning-based selection
	 */
	public static int bullet_generateType( boolean ignoreWarning )
	{
		if( !ignoreWarning && warningActive )
		{
			return bullet_generateType_Warning();
		}

		int totalWeight = 0;
		for( int color = 0; color <= 6; ++color )
		{
			if( ballCount[ color ] > 0 )
			{
				// Each color still on the board weighs 1000. With 3 colors the total is 3000, and
				// picks 0..1000 select the first.
				totalWeight += 1000;
			}
		}

		// With an empty board, the current type is kept once the win condition is met; otherwise a
		// fresh piece type is used.
		if( totalWeight == 0 )
		{
			if( numCollapses >= rules_winCondition )
			{
				return bullet.type;
			}
			return piece_generateType();
		}

		int pick = rand() % totalWeight;
		int running = 0;
		int type;
		for( type = 0; type <= 6; ++type )
		{
			if( ballCount[ type ] > 0 )
			{
				running += 1000;
				if( pick <= running )
				{
					return type;
				}
			}
		}
		return type;
	}

	/**
	 * Pick a color weighted towards the last pieces of the lead chain.
	 */
	public static int bullet_generateType_Warning()
	{
		warningChain = getLeadChain();
		if( warningChain < 0 )
		{
			return bullet_generateType( true );
		}

		for( int i = 0; i < 20; ++i )
		{
			warningBallCount[ i ] = 0;
		}

		int chainLength = 0;
		for( int node = chainHeads[ warningChain ]; node >= 0; node = pieces[ node ].next )
		{
			chainLength++;
		}

		// Since positions start at 1, the last 7 pieces are counted. For a chain of 10, positions
		// 4..10 count, and position 10 adds 15.
		int firstCounted = chainLength - 6;
		if( firstCounted < 0 )
		{
			firstCounted = 0;
		}

		int position = 1;
		for( int node = chainHeads[ warningChain ]; node >= 0; node = pieces[ node ].next )
		{
			if( pieces[ node ].type >= 0 && pieces[ node ].type <= 6 && position >= firstCounted )
			{
				warningBallCount[ pieces[ node ].type ] += position * 3 / 2;
			}
			position++;
		}

		// The base weight of 1 lets picks 0 and 1 fall back to the uniform choice, giving a small
		// chance of a color outside the chain tail.
		int totalWeight = 1;
		for( int color = 0; color <= 6; ++color )
		{
			if( warningBallCount[ color ] > 0 )
			{
				totalWeight += 100 * warningBallCount[ color ];
			}
		}

		int pick = rand() % totalWeight;
		int running = 1;
		if( pick <= running )
		{
			return bullet_generateType( true );
		}

		int type;
		for( type = 0; type <= 6; ++type )
		{
			if( warningBallCount[ type ] > 0 )
			{
				running += 100 * warningBallCount[ type ];
				if( pick <= running )
				{
					return type;
				}
			}
		}
		return type;
	}

	/**
	 * Draw a jagged line between two points.
	 * 
	 * @param segments number of line segments
	 * @param jitter maximum random displacement of each joint
	 * @param glow draw a colored line on each side
	 * @param grey use grey instead of blue for the glow
	 */
	public static void drawLightning( int x0, int y0, int x1, int y1, int segments, int jitter, boolean glow, boolean grey )
	{
		int coreColor = 16777215;
		int glowColor = grey ? 13421772 : 12561407;
		// segments must be nonzero, and jitter must be nonzero for the modulo below.
		int stepX = ( x1 - x0 ) / segments;
		int stepY = ( y1 - y0 ) / segments;
		int lastX = x0;
		int lastY = y0;

		for( int s = 1; s < segments; ++s )
		{
			// With jitter 17 and a non-negative rand0 result, each joint moves by -8..8.
			int x = x0 + s * stepX + rand0() % jitter - ( jitter >> 1 );
			int y = y0 + s * stepY + rand0() % jitter - ( jitter >> 1 );
			p_activeGraphics.setColor( coreColor );
			p_activeGraphics.drawLine( lastX, lastY, x, y );
			if( glow )
			{
				p_activeGraphics.setColor( glowColor );
				p_activeGraphics.drawLine( lastX - 1, lastY, x - 1, y );
				p_activeGraphics.drawLine( lastX + 1, lastY, x + 1, y );
			}
			lastX = x;
			lastY = y;
		}

		// The last segment goes to the exact end point, so truncation in stepX and stepY leaves no
		// gap.
		p_activeGraphics.setColor( coreColor );
		p_activeGraphics.drawLine( lastX, lastY, x1, y1 );
		if( glow )
		{
			p_activeGraphics.setColor( glowColor );
			p_activeGraphics.drawLine( lastX - 1, lastY, x1 - 1, y1 );
			p_activeGraphics.drawLine( lastX + 1, lastY, x1 + 1, y1 );
		}
	}

	public static void bullet_paint()
	{
		if( bullet_inFlight )
		{
			if( bullet.type == 9 )
			{
				// Maps world units to screen pixels at 33/65536, e.g. 655360 becomes 330.
				int x = ( shooter_X - worldOffsetX ) * 33 >> 16;
				// The recoil offset shrinks from 16 to 0 over 640 time units after firing.
				int recoil = 16 - ( gGameTime - shooter_fireAnimation ) / 40;
				if( recoil < 0 )
				{
					recoil = 0;
				}
				int y = 258 + recoil;
				rand0();

				x--;
				// Two glowing bolts at x-1 and x+1 surround a plain center bolt.
				for( int bolt = 0; bolt < 2; ++bolt )
				{
					drawLightning( x, 0, x, y, 17, 17, true, false );
					x += 2;
				}

				int centerX = ( shooter_X - worldOffsetX ) * 33 >> 16;
				drawLightning( centerX, 0, centerX, y, 18, 17, false, false );
				gfx_drawImage( bullet.image, centerX, y, 3, 0 );
				gfx_drawImage( 176, centerX, y, 3, 0 );
				return;
			}

			int x = ( bullet.xpos - worldOffsetX ) * 33 >> 16;
			int y = ( bullet.ypos - 158876 ) * 33 >> 16;
			if( bullet_isFireball() )
			{
				gfx_drawImage( bullet.image, x, y, 3, 0 );
			}
			else if( bullet.type == 12 )
			{
				gfx_drawImage( 56, x, y, 3, 0 );
			}
			else
			{
				gfx_drawImage( bullet.image, x, y, 3, 0 );
			}
		}
		else if( bullet_visible )
		{
			int y = 16 - ( gGameTime - shooter_fireAnimation ) / 40;
			if( y < 0 )
			{
				y = 0;
			}
			int x = ( shooter_X - worldOffsetX ) * 33 >> 16;
			y += 259;

			if( bullet.type == 12 )
			{
				//# Blink when no daggers are left
				if( bonusLevel || daggerCount > 0 || ( gGameFrame >> 3 & 2 ) == 0 )
				{
					gfx_drawImage( 56, x, y, 3, 0 );
				}
			}
			else
			{
				gfx_drawImage( bullet.image, x, y, 3, 0 );
			}
		}
	}

	public static void map_init()
	{
	}

    public static void map_show(boolean animate) {
        map_selectedLevel = game_level + (10 * (game_stage - 1));
        // Example: stage 2, level 3 gives 13. Survival mode never unlocks. Otherwise unlocking
        // needs game_state other than 0 and an unlocked level of at most 30.
        if(!(survivalMode) && map_selectedLevel > game_unlockedLevel) {
            if((game_unlockedLevel <= 30) && (game_state != 0)) {
                unlockLevel(map_selectedLevel);
                game_unlockedLevel = map_selectedLevel;
            }
        }
    }

    public static void dialog2_init() {
        dialog2_showing = false;
        dialog2_timer = -1000;
    }

    public static void dialog2_show(boolean showInfo) {
        dialog2_line = 0;
        dialog2_showing = true;
        dialog2_timer = gGameTime;
        // Values are copied now, so the summary stays fixed if the score or records change while
        // it is shown.
        dialog2_maxCombo = game_level_maxCombo;
        dialog2_maxChain = game_level_maxChain;
        dialog2_score = game_score;
        dialog2_bestScore = game_high_score;
        dialog2_highscore = false;
        dialog2_showinfo = showInfo;
        dialog_startTime = gametime;
        // The timeout runs on gametime, while the animation timer uses gGameTime.
        dialog_timeout = gametime + 25000;
        if(showInfo) {
            p_tb2_make(4, 512, ((survivalMode ? p_allTexts[89] : p_allTexts[87])), 206, 226, true, false);
        }
    }

    public static void dialog2_hide() {
        dialog2_showing = false;
        dialog2_timer = gGameTime;
    }

    public static boolean dialog2_isDone() {
        // Done only 800 ms after hiding, 50 ms past the end of the 750 ms closing animation. The
        // -1000 set by dialog2_init makes it done from the start.
        return !(dialog2_showing) && ((dialog2_timer + 800) < gGameTime);
    }

    public static void dialog2_keyPressed(int keyMask) {
        if(dialog2_showing) {
            // Only the first matching mask in this chain acts on a press. Up and down keep
            // dialog2_line within 0..p_tb_lineCount-1.
            if(mrg_isKey(keyMask, 131072)) {
                dialog2_line--;
                if(dialog2_line < 0) {
                    dialog2_line = 0;
                }
            } else {
                if(mrg_isKey(keyMask, 131074)) {
                    dialog2_line++;
                    if(dialog2_line >= p_tb_lineCount) {
                        dialog2_line = p_tb_lineCount-1;
                    }
                } else {
                    if(mrg_isKey(keyMask, 196616)) {
                        dialog2_hide();
                    } else {
                        if(mrg_isKey(keyMask, 9)) {
                            mrg_requestIngameMenu();
                        }
                    }
                }
            }
        }
    }

    public static void dialog2_paint() {
        int elapsed = gGameTime - dialog2_timer;
        if(!(dialog2_showing)) {
            if(elapsed > 750) {
                return;
            }
            // While hiding, elapsed is mirrored so the opening animation plays backwards over 750
            // ms; after that nothing is drawn.
            elapsed = 750 - elapsed;
        }
        int boxY = 36;
        int boxWidth = 230;
        int boxX = 120 - boxWidth / 2;
        int boxHeight = 278 - boxY;
        // the box slides down into place during the last 250 ms
        int slide = 250 - (elapsed - 500);
        if(slide < 0) {
            slide = 0;
        } else if(slide > 250) {
            slide = 250;
        }
        // slide is 750 - elapsed, clamped to 0..250. Example: elapsed 625 gives slide 125 and an
        // offset of (242 + 3) * 125 / 250 = 122. The box is then drawn 122 pixels up and clipped
        // to the 120 pixels still below its top edge.
        int slideOffset = (boxHeight + 3) * slide / 250;
        gfx_setClip(boxX, boxY, boxWidth, boxHeight - slideOffset);
        dialog2_paintBox(boxX, boxY - slideOffset, boxWidth, boxHeight);
        // the title bar drops in, then widens from the centre
        int widen = elapsed - 250;
        if(widen < 0) {
            widen = 0;
        } else if(widen > 250) {
            widen = 250;
        }
        // Capped only after widen has been taken from it, so the widening still sees times past
        // 250 ms.
        if(elapsed > 250) {
            elapsed = 250;
        }
        // Example: elapsed 375 gives widen 125 and halfWidth 115 * 125 / 250 = 57, a bar 114
        // pixels wide. titleY reaches 9 at 250 ms.
        int halfWidth = boxWidth / 2 * widen / 250;
        int titleY = -27 + 36 * elapsed / 250;
        int left = 120 - halfWidth;
        int right = 120 + halfWidth;
        gfx_setClip(left, titleY, (right - left), 27);
        p_activeGraphics.setColor(0x00000000);
        p_activeGraphics.fillRect(left, titleY, (right - left), 27);
        if(dialog2_showinfo) {
            p_activeGraphics.setColor(0x00ffffff);
            gfx_drawString(512, p_allTexts[88], 120, titleY + 4, 17);
        } else {
            p_activeGraphics.setColor(0x00fee048);
            if(survivalMode) {
                gfx_drawString(512, p_allTexts[103], 120, titleY + 4, 17);
            } else {
                gfx_drawString(512, (numLivesLeft < 0) ? p_allTexts[102] : p_allTexts[115], 120, titleY + 4, 17);
            }
        }
        // Restores the full 240x299 clip so later drawing is not cut to the title bar.
        gfx_setClip(0, 0, 240, 299);
        return;
    }

    public static int tbi_getFont(int id, int param) {
        return 0;
    }

    public static int tbi_getFontColor(int id, int param) {
        switch(param) {
            case 0:
                return 0x00000000;
            case 1:
                return 0x00ffffff;
            case 2:
                return 0x00fee048;
        }
        return 0;
    }

    public static int tbi_getImageSize(int id, int param) {
        if(id >= 0) {
            int value;
            if(id != 8) {
                if(id == 9) {
                    value = game_score;
                } else {
                    if(id == 5) {
                        value = param;
                    } else {
                        // A stored 0 counts as no entry and falls back to the default score.
                        if(hs_data_int[param] != 0) {
                            value = hs_data_int[param];
                        } else {
                            value = game_hs_defaultscore(0, param);
                        }
                    }
                }
            } else {
                value = numLivesLeft+1;
            }
            // width in the high half, height in the low half
            return ((number_getWidth(value, 0, -1) + 2)<<16)|14;
        }
        return 0x20001c;
    }

    public static void tbi_drawImage(int id, int param, int x, int y) {
        if(id >= 0) {
            int value;
            if(id != 8) {
                if(id == 9) {
                    value = game_score;
                } else {
                    if(id == 5) {
                        value = param;
                    } else {
                        if(hs_data_int[param] != 0) {
                            value = hs_data_int[param];
                        } else {
                            value = game_hs_defaultscore(0, param);
                        }
                    }
                }
            } else {
                value = numLivesLeft + 1;
            }
            // The 2-pixel shift matches the +2 in tbi_getImageSize.
            paintNumberLeft(x + 2, y, value);
        } else {
            // Negative ids draw image 9 + param, anchored TOP | LEFT (0x14).
            gfx_drawImage(9 + param, x, y, 0x14, 0);
        }
        return;
    }

	public static void dialog_init() {
        dialog_timeout = 0;
        dialog_showing = false;
    }

	public static void dialog_hide() {
        dialog_startTime = gGameTime;
        dialog_showing = false;
    }

	public static boolean dialog_isDone() {
        boolean done = false;
        // A negative timeout never finishes. The 0 set by dialog_init finishes as soon as
        // gGameTime passes 0.
        if(dialog_timeout >= 0) {
            done = (gGameTime > dialog_timeout) ? true:false;
        }
        return done;
    }

	public static void dialog_destroy() {
        return;
    }

	public static void dialog_show() {
        dialog_startTime = gGameTime;
        dialog_timeout = gGameTime + 10000;
        dialog_showing = true;
    }

	public static void dialog_paint() {
        if(!(bonusLevel) && game_state == 3) {
            int elapsed = gGameTime - dialog_startTime;
            if(!(dialog_showing)) {
                if(elapsed > 500) {
                    return;
                }
                elapsed = 500 - elapsed;
            }
            int barWidth = 230;
            // the bar drops in, then widens from the centre
            int widen = elapsed - 250;
            if(widen < 0) {
                widen = 0;
            } else if(widen > 250) {
                widen = 250;
            }
            if(elapsed > 250) {
                elapsed = 250;
            }
            int halfWidth = barWidth / 2 * widen / 250;
            // barY moves from -95 to 95 over the first 250 ms; hiding mirrors elapsed over 500 ms.
            int barY = -95 + 190 * elapsed / 250;
            int left = 120 - halfWidth;
            int right = 120 + halfWidth;
            gfx_setClip(left, barY, (right - left), 27);
            p_activeGraphics.setColor(0x00000000);
            p_activeGraphics.fillRect(left, barY, (right - left), 27);
            p_activeGraphics.setColor(0x00fee048);
            // Below 0 uses text 102 and exactly 0 uses text 108. Otherwise numLivesLeft + 1 is
            // shown, so 2 appears as 3.
            if(numLivesLeft < 0) {
                gfx_drawString(512, p_allTexts[102], 120, barY+4, 17);
            } else {
                if(numLivesLeft < 1) {
                    gfx_drawString(512, p_allTexts[108], 120, barY+4, 17);
                } else {
                    String livesText = txt_stringParam(p_allTexts[109], Integer.toString(numLivesLeft+1), 1);
                    gfx_drawString(512, livesText, 120, barY+4, 17);
                }
            }
            gfx_setClip(0, 0, 240, 299);
        }
    }

    /**
     * Returns the height the line takes, at least 14 per row. It uses one row if label, number and
     * a 4-pixel gap fit in w, otherwise two. With drawing false it only measures.
     */
    public static int dialog_drawLine(String str, int value, int x, int y, int w, boolean drawing) {
        int strWidth = gfx_stringWidth(512, str);
        int numberWidth = number_getWidth(value, 0, -1);
        int rowHeight = gfx_getFontHeight(0);
        if(rowHeight < 14) {
            rowHeight = 14;
        }
        if((strWidth + numberWidth + 4) < w) {
            if(drawing) {
                gfx_drawString(512, str, x, y, 20);
                paintNumber(x+w, y, value, false);
            }
        return(rowHeight);
        } else {
            // too wide for one line: label and number centred on two lines
            if(drawing) {
                gfx_drawString(512, str, (x + ((w - strWidth)>>1)), y, 20);
                paintNumber((x + w) - ((w - numberWidth)>>1), y + rowHeight, value, false);
            }
            return(2 * rowHeight);
        }
    }

    public static void dialog2_paintBox(int x, int y, int w, int h) {
        // colors
        p_activeGraphics.setColor(0x009b7030);
        p_activeGraphics.fillRect(x, y, w, h);
        p_activeGraphics.setColor(0x00724018);
        p_activeGraphics.fillRect(x, y, w, 3);
        p_activeGraphics.fillRect(x + 8, y, (w - 8) - 8, 1);
        p_activeGraphics.fillRect(x, (y - 3)+h, w, 3);
        p_activeGraphics.fillRect(x + 8, (y + h) - 1, (w - 8) - 8, 1);
        p_activeGraphics.setColor(0x00f1a73f);
        p_activeGraphics.fillRect(x + 1, y + 2, w - 2, 1);
        p_activeGraphics.fillRect(x + 1, (y - 3) + h, w - 2, 1);
        p_activeGraphics.setColor(0x00c37028);
        p_activeGraphics.fillRect(x + 1, y + 1, w - 2, 1);
        p_activeGraphics.fillRect(x + 1, (y - 2) + h, w - 2, 1);
        p_activeGraphics.setColor(0x00ffffff);
        p_bgColor = 0x00513a17;
        // The content area is inset 12 pixels left and right and 4 pixels top and bottom.
        x += 12;
        w -= 24;
        y += 4;
        h -= 8;
        if(dialog2_showinfo) {
            tb_draw(512, x, y, dialog2_line);
            return;
        } else {
            int contentHeight = dialog_drawLine(p_allTexts[110], dialog2_maxCombo, x, y, w, false); // Max Combo
            contentHeight += dialog_drawLine(p_allTexts[111], dialog2_maxChain, x, y, w, false); // Max Chain
            contentHeight += dialog_drawLine(p_allTexts[112], dialog2_score, x, y, w, false);
            if(dialog2_highscore) {
                contentHeight += gfx_getFontHeight(0);
            } else {
                contentHeight += dialog_drawLine(p_allTexts[113], dialog2_bestScore, x, y, w, false);
            }
            // The lines are measured first, and the spare height is split into four gaps. Half a
            // gap goes above the first line and one gap after each of the next three, with the
            // divider centred in the gap after Max Chain. Example: h 234 and four 14-pixel lines
            // leave 178, so spacing is 44. If the lines need more than h, spacing turns negative
            // and lines overlap.
            int spacing = (h - contentHeight) / 4; // dist between lines
            int lineY = y + spacing / 2;
            lineY += dialog_drawLine(p_allTexts[110], dialog2_maxCombo, x, lineY, w, true) + spacing; // Max Combo
            lineY += dialog_drawLine(p_allTexts[111], dialog2_maxChain, x, lineY, w, true); // Max Chain
            p_activeGraphics.setColor(0x00724018);
            p_activeGraphics.fillRect(x + 1, lineY + (spacing>>1) - 1, w - 2, 3);
            p_activeGraphics.fillRect(x, lineY + (spacing>>1), w, 1);
            p_activeGraphics.setColor(0x00f1a73f);
            p_activeGraphics.fillRect(x + 1, lineY + (spacing>>1), w - 2, 1);
            p_activeGraphics.setColor(0x00ffffff);
            lineY += spacing;
            lineY += dialog_drawLine(p_allTexts[112], dialog2_score, x, lineY, w, true);
            lineY += spacing;
            p_activeGraphics.setColor(0x00fee048);
            if(dialog2_highscore) {
                gfx_drawString(512, p_allTexts[114], 120, lineY, 17);
                return;
            } else {
                dialog_drawLine(p_allTexts[113], dialog2_bestScore, x, lineY, w, true);
                return;
            }
        }
    }

	public static void flocks_init() {
        // The flock always has 20 agents; the shock, update and paint loops hard-code that count.
        agents = new Particle[20];
        int i = 0;
        while(i < 20) {
            agents[i] = new Particle();
            agents[i].type = -1;
            i++;
        }
        currentAgent = 0;
    }

	public static void flocks_free() {
        agents = null;
    }

	public static void flocks_shock(int x, int y) {
        Particle[] flock = agents;
        int i = 0;
        while(i < 20) {
            // Each agent is pushed away from (x, y) by 1/64 of its offset. This must run after
            // flocks_init and before flocks_free.
            flock[i].vx += ((flock[i].x - x)>>6);
            flock[i].vy += ((flock[i].y - y)>>6);
            i++;
        }
    }

	public static void flocks_update() {
        int t = gGameTime / 30;
        // wandering target point the flock is drawn towards
        int targetX = ((((sineTable[t & 511] - cosineTable[(t*3) & 511])>>1) * 327680)>>10) + 458752;
        int targetY = ((((cosineTable[(t / 7) & 511] + sineTable[(t*4) & 511])>>1) * 196608)>>10) + 458752;
        int sumX = 0;
        int sumY = 0;
        int sumVx = 0;
        int sumVy = 0;
        Particle[] flock = agents;
        int i = 0;
        while(i < 20) {
            // Sums are taken before this agent moves, so the averages describe the flock at the
            // start of the update. Twenty sums stay within int range only while coordinates stay
            // below about 107 million.
            sumX += flock[i].x; // avg x
            sumY += flock[i].y; // avg y
            sumVx += flock[i].vx; // avg vx
            sumVy += flock[i].vy; // avg vy
            flock[i].x += flock[i].vx; // update particle
            flock[i].y += flock[i].vy;
            // Damping by 220/256, about 0.86 per update: a velocity of 1000 becomes 859.
            flock[i].vx = (flock[i].vx * 220)>>8; // update particle vel
            flock[i].vy = (flock[i].vy * 220)>>8;
            int j = 0;
            while(j < 20) {
                if(i != j) {
                    // Agents with an index below i have already moved this update; those above
                    // have not.
                    int dist = calcDistance((flock[i].x>>6), (flock[i].y>>6), (flock[j].x>>6), (flock[j].y>>6));
                    // Neighbours closer than 300 but not on top of each other (dist > 1) push i
                    // away by 1/32 of the offset.
                    if(dist < 300 && dist > 1) {
                        flock[i].vx = ((((flock[i].x - flock[j].x)>>5) + flock[i].vx));
                        flock[i].vy = ((((flock[i].y - flock[j].y)>>5) + flock[i].vy));
                    }
                }
                j++;
            }
            int dist = calcDistance((flock[i].x>>6), (flock[i].y>>6), (targetX>>6), (targetY>>6));
            int pull = dist>>4;
            if(pull > 1) {
                // The offset is at most about 64 times dist, so dividing by dist/16 gives a pull
                // of roughly 1024 units at any range. Below a distance of 32, pull is 0 or 1 and
                // is skipped, which also avoids dividing by zero.
                flock[i].vx = -((flock[i].x - targetX) / pull) + flock[i].vx;
                flock[i].vy = -((flock[i].y - targetY) / pull) + flock[i].vy;
            }
            i++;
        }
        int avgX = sumX / 20; // avg x
        int avgY = sumY / 20; // avg y
        int avgVx = sumVx / 20; // avg vx
        int avgVy = sumVy / 20; // avg vy
        i = 0;
        while(i < 20) {
            // Cohesion toward the mean position (>>14) and alignment with the mean velocity (>>8)
            // are applied only after every agent has moved.
            flock[i].vx = (((avgX - flock[i].x)>>14)+(avgVx>>8)) + flock[i].vx;
            flock[i].vy = (((avgY - flock[i].y)>>14)+(avgVy>>8)) + flock[i].vy;
            i++;
        }
    }

	public static void flocks_paint() {
        p_activeGraphics.setColor(0x0025281d);
        Particle[] flock = agents;
        int i = 0;
        while(i < 20) {
            // The flock's camera sits 200/256 of the way from the middle offset to the world
            // offset, so the flock scrolls at about 78% of the world's speed. Example:
            // worldOffsetX 100000 past the middle moves the flock only 78125.
            int relX = flock[i].x - (midWorldOffsetX + ((200 * (worldOffsetX - midWorldOffsetX))>>8));
            int relY = flock[i].y - 158876;
            // 33 pixels per 1 << 16 units; the 2x2 dot is centred on the agent.
            p_activeGraphics.fillRect(((relX*33)>>16) - 1,
                    ((relY*33)>>16) - 1, 2, 2);
            i++;
        }
    }

// Lagged XOR generator over a 256-entry table.
	public static int rand0() {
        // Needs rand0_array from game_preinit, and game_free sets it to null. The three indices
        // step by 1, 7 and 31, and all return to their start every 256 calls.
        rand0_0++;
        rand0_0 &= 0xff; // keep the index in 0..255
        rand0_1 += 7;
        rand0_1 &= 0xff; // keep the index in 0..255
        rand0_2 += 31;
        rand0_2 &= 0xff; // keep the index in 0..255
    return rand0_array[rand0_0] = rand0_array[rand0_0]^rand0_array[rand0_1]^rand0_array[rand0_2];
    }

	public static void game_preinit() {
		int i = 0;
		rand0_array = new int[256];
		while(i < 256) {
			rand0_array[i] = rand();
			i++;
		}
		// These starting values keep the three indices of rand0 apart forever. Index0 minus index1
		// starts at -17 and moves by -6 a call, so it stays odd. Index0 minus index2 starts at -85
		// and moves by -30, also staying odd. Index1 minus index2 starts at -68 and moves by -24,
		// staying 4 mod 8. So no entry is ever XORed with itself and zeroed.
		rand0_0 = (short)0x12;
		rand0_1 = (short)0x23;
		rand0_2 = (short)0x67;

        loading_startTime = 0;
        ballColors = null;
        shooter_nextBallOffsets = null;
        particle_types = null;

        fill_color = 0x00d3b382;
        corner_image = 242;
        overlay_image = 246;
        tileset_image = 178;
        extralifetimer = 0;
        gGameTime = 0;
        gGameFrame = 0;
        timeAccu = 0;
        doorOpen = true;
        doorTime = -2000;
        parallaxActive = false;
        bonusLevel = false;
        survivalMode = false;

        menu_initGlobal();

        map_selectedLevel = 0;
        rules_preinit();
        gameGroupLoaded = false;
        gameSoundsLoaded = false;
        ringsLoaded = false;
        map_loaded = false;
        game_state = 0;
        game_unlockedLevel = p_options[4];

        if(game_unlockedLevel < 1) {
            game_unlockedLevel = 1;
        }

		byte level = p_options[3];
        // A stored 0 is written back as 1 in p_options. Other values outside 1..30 are clamped
        // only in this local copy.
        if(level == 0) {
            p_options[6] = 1;
            p_options[3] = 1;
        }
		if(level < 1) {
			level = 1;
		}
		if(level > 30) {
			level = 30;
		}
        // -1 matches no stage, since stages start at 1.
        game_stageLoaded = -1;
        // ten levels per stage
        game_stage = ((level + 9)) / 10;
        game_level = 1 + (level - 1) % 10;
        piece_init();
        particles_init();
        flocks_init();
        resetGame();
        initMinMaxOffsetValues();
        cosineTable = allocSinCosTable(10, false);
        sineTable = allocSinCosTable(10, true);
        trackTileBuffer = new short[768];
		level_remap = p_getFile_byte(0, 0x65a, 30, null);
        game_survivalScores = new int[30];

		gameIntroShowed = false;
        loadSurvivalGame();
        return;
    }

	public static void game_free() {
		trackTileBuffer = null;
		level_remap = null;
		rand0_array = null;
		cosineTable = null;
		sineTable = null;
        particles_free();
        flocks_free();
        piece_destroy();
        game_survivalScores = null;
        return;
    }

	public static void initMinMaxOffsetValues() {
        minWorldOffsetX = 0;
		maxWorldOffsetX = 506415;
        if(minWorldOffsetX > 253208) {
            minWorldOffsetX = 253208;
            maxWorldOffsetX = 253208;
        }
        // Example: (506415 + 0) >> 1 = 253207, the middle used by the flock parallax.
        midWorldOffsetX = (maxWorldOffsetX + minWorldOffsetX)>>1;
        return;
    }

	public static void initScreenValues() {
        // The track width is taken in whole units times 33 pixels and centred in 240. Example: a
        // span of 6 << 16 gives 198 pixels and screen_minx 21.
        screen_minx = (240 - (((shooter_maxX - shooter_minX)>>16) * 33)) / 2;
        screen_miny = -64;
        // With -64 assigned just above, this always yields 0.
        screen_miny = (screen_miny < 0) ? 0:screen_miny;
        screen_width = (((shooter_maxX - shooter_minX)>>16) * 33);
        screen_height = 363;
		screen_old_width = 240;
		screen_old_height = 299;
        return;
    }
	
	/** Initializes all needed for new game (new game, continue, survival) */	
	public static void resetGame()
	{
		pyramidAnimationFrame = 0;
		pyramidAnimationTime = 0;
		numShotsFired =
		numCoins = 
		game_level_shotsFired = 
		game_level_numCoins = 
		game_level_numGems = 
		game_level_maxCombo = 
		game_level_maxChain = 0;
		
		// This counts extra lives: 2 in a normal game, none in survival.
		numLivesLeft = survivalMode ? 0 : 2;
		
		game_score = 
		game_displayedScore = 
		chainReaction = 
		multiMatch = 0;

		warningActive =
		bullet_inFlight = false;
		stateSwitchTime = 0;
		loseLevel = false;
		numUndergroundPaths = numOverlayPaths = 0;
		
		enableLevelSelect = true;
		// -1 means no bonus scarab chain.
		bonusScarab = -1;
		scoreY = scoreHideTimeout = 0;
		scoreHide = false;
		scoreMove = 0;

		gGameTime = 0;
		timeAccu = 0;

		daggerCount = 0;

		powerup_netActivated = false;
	}

	public static void loadGameGroup() 
	{ 
		txt_loadGroup(3);
		gfx_loadGroup(1);
		gfx_loadGroup(2);			
		gameGroupLoaded = true;			
	}

	public static void loadGameSounds()
	{
		sfx_loadGroup(1);
		gameSoundsLoaded = true;
	}

	
	public static void unloadGameGroup()
	{
		txt_unloadGroup(3);		
		gfx_unloadGroup(2);
		gfx_unloadGroup(1);

		sfx_unloadGroup(1);

		gameGroupLoaded = false;
		gameSoundsLoaded = false;
	}
	
	/** Called when new stage begins */
	public static void newStage()
	{
		if (bonusLevelLoaded)
		{
			bonusLevelLoaded = false;
			gfx_unloadGroup(3);
		}
		
		// Stage assets load only when game_stageLoaded is -1, which game_unload sets. The flags
		// prevent the shared groups from loading twice.
		if (game_stageLoaded == -1)
		{
			loading_progress = 1;

			// if not loaded, load game and sound pack
			if (!gameGroupLoaded)
				loadGameGroup();

			if (!gameSoundsLoaded)
				loadGameSounds();
				
			gfx_loadGroup(4);
			game_stageLoaded = 1;
			shooter_stageInit();
			bullet_stageInit();
		}
		
		loading_progress = 0;
		
	}
	
	public static void saveGame(int stage, int level) 
	{ 
		// stage, level, score, lives, coins
		p_options[5] = 1; 
		               
		try { 
			// get remapped value 
			p_options[3] = level_remap[(stage - 1) * 10 + (level - 1)]; 
			mrg_saveOptions(); 
			p_be_byteStream = new ByteArrayOutputStream(); 
			p_be_dataStream = new DataOutputStream(p_be_byteStream); 
			// The record is five ints (20 bytes): stage, level 1..10, score, lives, coins.
			// loadGame reads them back in this order. For a level of 1..10, the added terms leave
			// the values unchanged.
			p_be_dataStream.writeInt(stage + (level - 1) / 10); 
			p_be_dataStream.writeInt(1 + ((level - 1) % 10)); 
			p_be_dataStream.writeInt(game_score); 
			p_be_dataStream.writeInt(numLivesLeft); 
			p_be_dataStream.writeInt(numCoins); 
			byte[] savedata = p_be_byteStream.toByteArray(); 
			p_be_byteStream = null; 
			p_be_dataStream = null; 
			mrg_saveData("savegame", savedata); 
			savedata = null; 
		} 
		catch (Exception e) { }

		setContinueAccess();	
	} 

	public static boolean loadGame() 
	{ 
		byte[] loaddata = mrg_loadData("savegame"); 
		             
		if (loaddata != null) 
		{ 
			try { 
				p_bd_byteStream = new ByteArrayInputStream(loaddata); 
				p_bd_dataStream = new DataInputStream(p_bd_byteStream); 
				// If the record is short, the fields read before the exception keep their new
				// values. resetGame does not restore game_stage or game_level.
				game_stage = p_bd_dataStream.readInt(); 
				game_level = p_bd_dataStream.readInt(); 
				game_score = p_bd_dataStream.readInt(); 
				numLivesLeft = p_bd_dataStream.readInt(); 
				numCoins = p_bd_dataStream.readInt(); 
				p_bd_byteStream = null; 
				p_bd_dataStream = null; 
				loaddata = null; 
				enableLevelSelect = false; 
				return true; 
			} 
			catch (Exception e) { }			 
		} 
		resetGame();
		return false; 
	} 

	public static void saveSurvivalGame()
	{
		try { 
			p_be_byteStream = new ByteArrayOutputStream(); 
			p_be_dataStream = new DataOutputStream(p_be_byteStream); 
			// Survival scores are 30 ints indexed (stage - 1) * 10 + (level - 1), covering stages
			// 1..3 and levels 1..10.
			for (int i=0;i<30;i++)
				p_be_dataStream.writeInt(game_survivalScores[i]);
			byte[] savedata = p_be_byteStream.toByteArray();
			p_be_byteStream = null; 
			p_be_dataStream = null; 
			mrg_saveData("survival", savedata);
			savedata = null; 
		} 
		catch (Exception e) { }
	}
	
	public static boolean loadSurvivalGame() 
	{ 
		byte[] loaddata = mrg_loadData("survival"); 
		             
		if (loaddata != null) 
		{ 
			try { 
				p_bd_byteStream = new ByteArrayInputStream(loaddata); 
				p_bd_dataStream = new DataInputStream(p_bd_byteStream); 
				for (int i=0;i<30;i++)
					game_survivalScores[i] = p_bd_dataStream.readInt();
				
				p_bd_byteStream = null; 
				p_bd_dataStream = null; 
				loaddata = null; 
				return true; 
			} 
			catch (Exception e) { }			 
		} 
		
		// clear survival scores
		for (int i=0;i<30;i++)
			game_survivalScores[i] = 0;
		
		return false; 
	} 

	
	/** Clears the saved game flags in the options. */
	public static void deleteSavedGame()
	{
		// Only the option flags change here.
		p_options[3] = 0;
		p_options[5] = 0;
		setContinueAccess();
		mrg_saveOptions();
	}
	
	/** Marks a level as unlocked. */
	public static void unlockLevel(int level)
	{
		// Unlocks are ignored in survival. The level is stored as a byte, so it must fit in
		// -128..127.
		if (!survivalMode)
		{
			p_options[4] = (byte) level;
			game_unlockedLevel = level;
			setLevelResetAccess();
			mrg_saveOptions();
		}
	}

	/** Called once when the game is started.
	 *
	 * initialization on startup of the game. does the following:
	 * 	-# initialize entities
	 * 	-# clear flags
	 */
	public static void game_start()
	{
		extralifetimer = -10000;

		loading_progress = 0;
		
		if (!survivalMode)
		{
			hs_load(0);
			game_high_score = hs_data_int[0];
		}
		
		bonusLevel = false;
		bonusLevelLoaded = false;

		loadGameGroup();

		switchState(0);
		
		// initial camera X position
		worldOffsetX = 253208;
		
		// save loading time to smooth animation
		loading_lastTime = smoothtime;

		// clear gametime
		gGameTime = 0;
		timeAccu = 0;

		cheatMode = 0;

		// clear exit game
		exitGame = false;

		repaintAll = true;

		stateSwitchTime = 0;

		// delete dialog interface
		dialog_hide();
		
		// initialize powerup
		powerup_init();
		
		// initialize rules
		rules_init();
		
		// initialize bullet
		bullet_init();
				
		shooter_init();
		
		map_init();
	
		dialog_init();

		score_init();
		
		dialog2_init();

		ballColors = p_getFile_int(0, 62, 28, null);
		
		if (game_stage != game_stageLoaded)
			newStage();

		switchState(9);
		
		initScreenValues();
	}

	/** unload game data from memory */
	public static void game_unload()
	{
		rules_destroy();
		powerup_destroy();
		bullet_destroy();
		shooter_destroy();
		dialog_destroy();
		score_destroy();

		ballColors = null;

		gfx_unloadGroup(4);
		unloadGameGroup();

		// map-specific stuff
		if (map_loaded)
		{
			map_loaded = false;
		}

		game_stageLoaded = -1;
	}

	
	/** requests the game to exit on the next logic update */
	public static void game_exit()
	{
		exitGame = true;
	}

	/**
	 * keyPressed(int) redirected to game logic.
	 * handles commands in the game.
	 */
	public static void game_keyPressed(int key)
	{
		// While this dialog is showing, it receives every key.
		if (dialog2_showing)
		{
			dialog2_keyPressed(key);
			return;
		}
		
		switch (game_state)
		{
		case 2:
			if (mrg_isKey(key, 131083) || mrg_isKey(key, 131072))
			{
				bullet_fire();
			}

			if (mrg_isKey(key, 131074))
			{
					bullet_swap();
			}

			if (mrg_isKey(key, 9))
				mrg_requestIngameMenu();
			
			break;
		case 5:
			if (mrg_isKey(key, 9))
				mrg_requestIngameMenu();
			break;
		case 20:
			winKeyPressed(key);
			break;			
		default:
			if (mrg_isKey(key, 9))
				mrg_requestIngameMenu();
			 break;
		}	
	}

	/**
	 * keyReleased(int) redirected to game logic.
	 * handles key commands in the game.
	 */
	public static void game_keyReleased(int key)
	{
		if (game_state == 2)
		{
			// A release of either key nudges the shooter by 3970 units, but only when
			// shooter_keydown is false.
			if (!shooter_keydown)
			{
				if (mrg_isKey(key, 131076))
					shooter_X -= 3970;
				if (mrg_isKey(key, 131078))
					shooter_X += 3970;
			}
		}
	}
	
	/**
	 * schedules a delayed state switch.
	 * @param state target state
	 * @param time delay in game time
	 */
	public static void switchStateDelay(int state, int time)
	{
		// The delay is measured in game milliseconds against gGameTime, which advances 25 per
		// step.
		stateSwitchTime = gGameTime + time;
		nextState = state;
	}
	
	public static void switchState(int state)
	{
		stateChangeTime = gGameTime;

		// make sure its cleared
		dialog2_init();
		
		// The dialog is cleared and stateChangeTime is stamped even when the state does not
		// change. Only the entry actions below are skipped in that case.
		if (game_state == state) return;
		
		// set this to paint overlay
		repaintAll = true;

		switch (state) 
		{
			case 1: // intro
			{
				doorOpen = true;
				setDoorTimer();
				introExpirationTime = gGameTime + 700;
				
				sfx_stopAll();
				menu_musicPlaying = false;
				luxorIntroMusicTime = gGameTime;
				luxorIntroMusicPlaying = true;
			}
			break;
			case 2: // game
			{
				game_displayedScore = game_score;
			}
			break;
			case 3:
			{
				// A negative life count means game over. A survival game starts with 0 lives, so
				// its first loss ends the game.
				numLivesLeft--;
				
				// show the dialog unless this is a bonus level
				if (!bonusLevel)
					dialog_show();
				else
					dialog_timeout = gGameTime + 10000;
				
				// make all chains move very fast
				for (int i=0;i<120;i++) 
				{
					if (pieces[i].inUse)
						pieces[i].velocity = 500;
				}
				
				drawStatus = true;

				score_hide();
				
				// make the shooter invalid
				shooter_disarm();
				warningActive = false;
			}
			break;
			case 4:
			{
				piece_destroyAll();
				bonusScarab = -1;
				
				endSpawnCounter = 0;
				
				shooter_disarm();
				warningActive = false;
				scoreHide = false;
				cameraMoving = false;
			}
			break;
			case 5:
			{
				dialog2_show(false);
				score_hide();
				
				// destroy all balls
				piece_destroyAll();			
				enableLevelSelect = false;
				
			}
			break;
			case 6:
			{
				shooter_disarm();
				deleteSavedGame();
			}
			break;
			case 8:
			case 10:
			{
				piece_destroyAll();
				exitExpirationTime = gGameTime;		
				doorOpen = false;
				setDoorTimer();
			}
			break;
			
			case 9:
			{
				map_show(false);
			}
			break;
			case 14: // rules
			{
				introExpirationTime = gGameTime + 30000;
				dialog2_show(true);
			}
			break;
			
			case 20: // win
			{
				p_options[3] = 1;
				mrg_saveOptions();
				deleteSavedGame();
				doorOpen = false;
				setDoorTimer();
				winState = 0;
				winTime = gametime;
			}
			break;
		}

		// The state is assigned only after the entry actions, so code inside the cases still sees
		// the previous game_state.
		game_state = state;
	}
	
	/** game logic call from main thread */
	public static boolean game_logic()
	{
		// logic runs in fixed 25 ms steps, frame delta capped at 100 ms
		timeAccu += (timedelta < 100) ? timedelta : 100;
		
		// Each pass consumes 25 ms of accumulated frame time. A 60 ms frame runs two steps and
		// keeps 10 ms for the next frame, and a frame of 100 ms or more runs at most four. If a
		// step returns false, this returns at once and gGameFrame is not advanced for that step.
		while (timeAccu >= 25)
		{
			timeAccu -= 25;
			if (!game_logic_real())
				return false;
			++gGameFrame;	
		}		

		return true;
	}
		
	/** Game logic handler. if return false, will quit application */
	public static boolean game_logic_real()
	{
		gGameTime += 25;
		
		if (exitGame) return false;
		
		repaintScreen = true;
		
		// switch state
		if (stateSwitchTime != 0 && gGameTime > stateSwitchTime)
		{
			// The switch fires on the first step strictly after the scheduled time. The timer is
			// zeroed after switchState runs, so a delay scheduled during that switch would be
			// dropped.
			switchState(nextState);
			stateSwitchTime = 0;
		}	
		
		if (game_state != 9)
			particles_update();
		
		if (game_stage == 1)
			flocks_update();
		
		// logic updates
		switch (game_state)
		{
			case 1:
			{
				// when animation expire...
				if (gGameTime > introExpirationTime)
				{
					// The rules screen (state 14) appears only the first time stage 1 level 1
					// starts. resetGame does not clear gameIntroShowed.
					switchState(gameIntroShowed || game_stage != 1 || game_level != 1  ? 2 : 14);
					gameIntroShowed = true;
				}

			}
			break;

			case 2:
			{
				// update shooter logic
				bullet_update();
				shooter_update();
				
				// This runs on every fourth step, which is 100 ms of game time.
				if ((gGameFrame & 3) == 0)
				{
					// every fourth logic frame
					tryToSpawnChain();
					piece_updateCollapses();
					updatePyramid(warningActive);
				}

				powerup_update();
								
				// This rolls the displayed score toward the real score without ever passing it.
				// For example, with 300 shown and 500 real, it goes to 401, then up by 11 to 489,
				// then by 1 to 500.
				if (game_displayedScore < game_score - 101)
					game_displayedScore += 101;
				else if (game_displayedScore < game_score - 11) 
					game_displayedScore += 11;
				else if (game_displayedScore < game_score)
					game_displayedScore++;

				score_update();
				
				piece_update();
				
				// update collisions
				updateCollisions();
				
				// Every 1024 steps of survival play, each vise speed is multiplied by 144/128 =
				// 1.125 and rounded down. For example, 1000 becomes 1125. The shift binds looser
				// than the multiply, so the product is what gets shifted.
				if (survivalMode && ((gGameFrame & 1023) == 1023))
				{
					rules_viseMaxSpeed = rules_viseMaxSpeed * 144 >> 7;
					rules_viseMidMaxSpeed = rules_viseMidMaxSpeed * 144 >> 7;
					rules_viseMidMinSpeed = rules_viseMidMinSpeed * 144 >> 7;
					rules_viseMinSpeed = rules_viseMinSpeed * 144 >> 7;
				}
			}
			break;
			case 3:
			{
				boolean cleared = piece_allCleared();
				bullet_update();
				updateCollisions();
				
				piece_updateCollapses(); // for killing animation
				powerup_update();
				score_update();
				piece_update();
				updatePyramid(true);

				// cleared is captured before this step's updates. This detects the exact step on
				// which the last piece disappears, and that step shortens the dialog to 500 ms.
				if (!cleared && piece_allCleared())
				{
					dialog_timeout = gGameTime + 500;
					dialog_hide();
				}
				else if (dialog_isDone())
				{
					if (numLivesLeft < 0)
						switchState(5);
					else
					{
						doorOpen = false;
						setDoorTimer();
						switchState(12);
					}
				}
			}
			break;
			case 4:
			{
				bullet_update();
				shooter_update();
				piece_updateCollapses();
				score_update();
				powerup_update();
				piece_update();
				
				if (game_displayedScore < game_score - 101)
					game_displayedScore += 101;
				else if (game_displayedScore < game_score - 11) 
					game_displayedScore += 11;
				else if (game_displayedScore < game_score)
					game_displayedScore++;

				
				// bonus scarab reaching the win distance
				if (bonusScarab >= 0)
				{
					int headId = chainHeads[bonusScarab];
					if (headId >= 0 && pieces[headId].distance < winDistance && pieces[headId].velocity != 0)
					{
						// The bonus grows with how far the remaining path lies beyond winDistance.
						// For example, a distance of 337600 gives 50 * 337600 / 33760 = 500.
						int score = 50 * (path_distance - winDistance) / 33760;
						score_spawn(pieces[headId].xpos, pieces[headId].ypos, score, 1400, 107);
						game_score += score;
						game_level_score += score;
						
						// Zeroing the velocity and clearing the chain head makes this bonus
						// trigger only once. Level completion follows 3500 ms of game time later.
						pieces[headId].velocity = 0;
						piece_collapseHead(bonusScarab);
						chainHeads[bonusScarab] = -1;
						switchStateDelay(5, 3500);
						sfx_stopAll();
					}
				}
				
			}
			break;
			case 5:
			{
				if (dialog2_isDone())
				{
					if (numLivesLeft < 0)
						switchState(6);
					else
					{
						// Finishing level 10 of stage 3 leads to the win state. Every other level
						// leads to the level exit (state 10).
						switchState(game_level == 10 && game_stage == 3 ? 20 : 10);
					}
				}

				piece_updateCollapses();
				powerup_update();
				piece_update();
				shooter_update();
			}
			break;
			case 6:
			{
				switchState(8);
			}
			break;
			case 8:
			{
				if (gGameTime > exitExpirationTime)
				{
					// exitGame makes the next logic step return false.
					exitGame = true;
					if (survivalMode)
					{
						if (game_score > game_high_score)
							game_survivalScores[(game_stage - 1) * 10 + (game_level - 1)] = game_score;
						saveSurvivalGame();
					}
					else
					menu_addHighScore(game_score, game_level);
	
					resetGame();
				}
			}
			break;
			case 9:
			{
				newLevel();
			}
			break;
			case 10:
			{
				if (gGameTime > exitExpirationTime)
				{
					if (!survivalMode)
					{
						if (numLivesLeft < 0)
						{
							switchState(8);
						}
						else
						{
							// After level 10 the stage advances. The save records the next level,
							// so continuing resumes there.
							game_level++;
							if (game_level > 10)
							{
								game_level = 1;
								game_stage++;
							}
	
							saveGame(game_stage, game_level);
						}
					}
					else
					{
						// update survival scores
						if (game_score > game_high_score)
							game_survivalScores[(game_stage - 1) * 10 + (game_level - 1)] = game_score;
						saveSurvivalGame();
					}
					switchState(9);
				}
				
			}
			break;
			case 12:
			{
				// The door timer is compared with smoothtime, not gGameTime.
				if (doorTime < smoothtime)
				{
					startLevel();
					switchState(1);
				}
			}
			break;
			case 14:
				{
					if (dialog2_isDone())
						switchState(2);
				}
				break;
			case 20:
			{
				winLogic();
			}
			break;
		}

		return true; // continue game
	}

	/** moves the bullet and checks it for collisions */
	public static void updateCollisions()
	{
		// fireball bullets are not handled here
		if ((bullet_isFireball()))
		{
			return;
		}
		
		if (bullet_inFlight)
		{
			// remember the current value of y pos
			int old_ypos = bullet.ypos;
			
			// depending on bullet type
			int bulletSpeed;

			switch (bullet.type)
			{
			case 9:
				bulletSpeed = 1000;
				break;
			case 12:
				bulletSpeed = 1000;
				particles_emit(bullet.xpos, bullet.ypos, 12, 0, 0); 
				break;
			default:
				bulletSpeed = 500;
			}
			
			// A state-1 shooter overrides the speed set by the bullet type. It drops back to state
			// 0 on the first step at or after its expiration.
			if (shooter_state == 1)
			{
				bulletSpeed = 750;
				if (gGameTime >= shooter_stateExpiration)
					shooter_state = 0;
			}
			else if (bullet.type == 4)
				bulletSpeed = 750;
				
			// update bullet position
			bullet.ypos -= (bulletSpeed * 25);	

			// The bullet is hidden on a hit or once it passes above y = 0.
			if (checkForCollision(old_ypos) != 0)
			{				
				bullet_hide();
			}
			else
				if (bullet.ypos < 0)
					bullet_hide();
		}
	}

    public static void game_paint()
    {
        // Draw black surrounding
        if (MrGame.game_state != 9 && (screen_minx > 0 ||
            screen_miny > 0))
        {
            p_activeGraphics.setColor(0x000000);
            p_activeGraphics.fillRect(0, 0, screen_minx, 299);
            p_activeGraphics.fillRect(screen_minx + screen_width, 0, screen_minx, 299);
            p_activeGraphics.fillRect(screen_minx, 0, screen_width, screen_miny);
        }
        // Clip to game area
        gfx_setClip(screen_minx, screen_miny, screen_width, screen_height);
        switch (MrGame.game_state)
        {
            case 0:
                break;
            case 1:
            case 8:
            case 10:
            case 14:
                // In the background show level to get a feeling for
                // game state
                paintBackground();
                if (!bonusLevel)
                {
                    // worldOffsetX is in 1/65536 tile units and a tile is 33 pixels wide, so *33
                    // >> 16 gives pixels. A worldOffsetX of -65536 shifts the track 33 pixels
                    // right.
                    paintTrackTileBuffer((-worldOffsetX * 0x21) >> 16, 0);
                    paintTrackTileBuffer((-worldOffsetX * 0x21) >> 16, 1);
                }
                paintPyramid();
                paintStatus();
                break;
            case 20:
                winPaint();
                break;
            default:
                piece_project();
                paintBackground();
                if (bonusLevel)
                {
                    piece_paint(false);    // bottom
                }
                else
                {
                    int screenoffsetX = (-worldOffsetX * 0x21) >> 16;
                    // Drawing order gives depth: track background, then lower pieces, then overlay
                    // tiles, then upper pieces.
                    paintTrackTileBuffer(screenoffsetX, 0);
                    piece_paint(false);    // bottom
                    paintTrackTileBuffer(screenoffsetX, 1);
                    piece_paint(true);    // top
                }
                paintPyramid();
                shooter_paint();
                particles_paint();
                powerup_paint();
                if (p_options[6] == 1)
                {
                    if (bullet_visible)
                    {
                        int screenoffset = (-worldOffsetX + MrGame.shooter_X) * 0x21 >> 16;
                        shooter_drawTracer(screenoffset);
                    }
                }                
                score_paint();
                paintStatus();
                paintScore();
                if (gGameTime < extralifetimer)
                {
                    // Extra life notice
                    int halfTextWidth = gfx_stringWidth(512, p_allTexts[104]) >> 1;
                    gfx_drawImage(37, 87 - halfTextWidth, 74, 0x14, 0);
                    gfx_drawImage(37, 131 + halfTextWidth, 74, 0x14, 0);
                    p_activeGraphics.setColor(0xfee048);
                    p_bgColor = 0;
                    gfx_drawString(512, p_allTexts[104],
                                   0x78,
                                   74,
                                   0x11);
                }
                if (dialog2_showing == false)
                {
                    dialog_paint();
                }
                break;
        }
        dialog2_paint();
        // Set the clip back to maximum, otherwise the softkeys won't show as
        // the clip will be violated
        gfx_setClip(0, 0, 240, 299);
        if (MrGame.game_state == 14 || MrGame.game_state == 5)
        {
            p_activeGraphics.setColor(0x000000);
            p_activeGraphics.fillRect(0, 282, 240, 17);
            em_paintSoftkeys(50, 51);
            if (MrGame.game_state != 5)
            {
        		// The up arrow shows past the first line, and the down arrow shows before the last
        		// line.
        		boolean showUpArrow = false;
        		if (dialog2_line > 0)
        			showUpArrow = true;
        		
        		boolean showDownArrow = false;
        		if (dialog2_line < p_tb_lineCount - 1)
        			showDownArrow = true;
                em_paintScrollArrows(showUpArrow, showDownArrow);
            }
        }        
    }
    
    public static void setDoorTimer()
    {
        // Restart the door timer, or mirror its remaining time around now
        if (smoothtime > doorTime)
        {
            doorTime = smoothtime;
        }
        else
        {
            doorTime = smoothtime - (doorTime - smoothtime);
        }
    } 

    /** Octagonal method for calculating length of hypotenuse **/
    public static int calcDistance(int x1, int y1, int x2, int y2)
    {
    	int dx = x2 > x1 ? (x2 - x1) : (x1 - x2);
    	int dy = y2 > y1 ? (y2 - y1) : (y1 - y2);
    	
    	// The shorter side is weighted 441/1024 and the longer 967/1024, or 1007/1024 when the
    	// shorter is under a sixteenth of the longer. For deltas (3, 4) this gives (3*441 + 4*967)
    	// >> 10 = 5. The sum stays below 2^31 only while the larger delta is under about
    	// 1,480,000.
    	if (dx < dy) {
    		if (dy < (dx << 4)) { 
    			return ((dx * 441) + (dy * 967)) >> 10;
    		} else {
    			return ((dx * 441) + (dy * 1007)) >> 10;
    		}
    	} else {
    		if (dx < (dy << 4)) {
    			return ((dy * 441) + (dx * 967)) >> 10;
    		} else {
    			return ((dy * 441) + (dx * 1007)) >> 10;
    		}
    	}
    }    
    
    public static void paintNumber(int x, int y, int num, boolean highlight)
    {
        y += 3;
        final int digitWidth = 10;
        // A do-while loop so that 0 still prints one digit. Digits are drawn least significant
        // first, moving left 10 pixels each time, so x is the right edge of the number.
        do
        {
            final int digit = num % 10;
            num /= 10;
            gfx_drawImage(digit, x, y, 24, 0);
            x -= digitWidth;
        }
        while (num > 0);
        if (highlight)
        {
            // After the loop, x is one step past the leftmost digit, so the highlight sits left of
            // the number.
            gfx_drawImage(48, x - 3, y - 3, 24, 0);
        }
    }

    public static void paintNumberLeft(int x, int y, int num)
	{		
		MrGame.paintnumberx = x;
		MrGame.paintnumbery = y;
		
		paintNumberLeft(num);
	}
    
    public static void paintNumberLeft(int num)
	{
        // Recursion draws the most significant digit first. paintnumberx ends 10 pixels past the
        // last digit.
        if (num >= 10)
            paintNumberLeft(num / 10);

        gfx_drawImage(num % 10, paintnumberx, paintnumbery, 20, 0);
        
        paintnumberx += 10;
	}

	public static void paintScore()
	{
		if (game_state == 2 || game_state == 4)
		{
			int score = game_displayedScore;

			// Strictly greater, so equalling the high score does not highlight.
			final boolean highlight = game_displayedScore >
												game_high_score;
			
			paintNumber(238, 1, score, highlight);
		}
	}

	public static void paintStatus()
	{
		int tileWidth = 16;
        int statusY = 283;
        gfx_setClip(0, 0, 240, 299);
		// Status bar background
		for (int i = 0; i < 240; i += tileWidth)
		{			
			gfx_drawImage(50, i, statusY, 20, 0);
		}
		int textOffsetY = 8;
		int textY = statusY + textOffsetY;
		int textx = 7;
		gfx_drawImage(49, textx, statusY, 20, 0);
		textx += 20;
		
		// Story Level or Survival
		if (!survivalMode)
		{
			gfx_drawImage(52, textx, textY, 6, 0);
			textx += 30;
            int lives = 0;
            if (numLivesLeft > 0)
                lives = numLivesLeft;
			
			number_draw(lives, textx, textY, 6, 38, 0);
			textx += 18;
			gfx_drawImage(51, textx, textY, 6, 0);
			textx += 14;
			
            // Only the remainder of gems modulo 20 is shown.
            int numberOfCollectedGems = numCoins % 20;
            number_draw(numberOfCollectedGems, textx, textY, 6, 38, 0);
			progressX = textx + 10 + 7 + 1;
			int progBarY = statusY + 4;
			int progBarRight = 233;
			int w = progBarRight - progressX;
            
            // background
            p_activeGraphics.setColor(0x505060);
			p_activeGraphics.fillRect(progressX, progBarY, w, 8);
            // border
            p_activeGraphics.setColor(0x808090);
			gfx_drawHLine(progressX + 1, progBarY, progressX + w - 1);
			gfx_drawHLine(progressX + 1, progBarY + 8 - 1, progressX + w - 1);
			gfx_drawVLine(progressX, progBarY + 1, progBarY + 8 - 1);
			gfx_drawVLine(progressX + w - 1, progBarY + 1, progBarY + 8 - 1);
            
            // scanline effect
            p_activeGraphics.setColor(0x404050);
			gfx_drawHLine(progressX + 1, progBarY + 1, progressX + w - 1);

            w -= 2;
            int barX = progressX + 1;
			progBarY++;
			int h = 6;
			int progBarBottom = progBarY + h;
            // With h = 6 the thickness is 1, so the four colour lines fill rows 1 to 4 of the
            // 6-row interior.
            int lineThickness = h >> 2;
            if(lineThickness<1) lineThickness=1;
            // draw the game progress in the score bar
			{
                // If rules_winCondition is 0 and numCollapses is non-negative, the full bar is
                // drawn and no division takes place.
                if (numCollapses < rules_winCondition)
                {    
                    int filledWidth = w * numCollapses / rules_winCondition;
                    //  color_line 1
                    p_activeGraphics.setColor(0xD29D18);
                    p_activeGraphics.fillRect(barX, progBarY, filledWidth, lineThickness);
                    progBarY += lineThickness;
                    //  color_line 2
                    p_activeGraphics.setColor(0xF8CE30);
                    p_activeGraphics.fillRect(barX, progBarY, filledWidth, lineThickness);
                    progBarY += lineThickness;
                    if (progBarY < progBarBottom)
                    {
                        //  color_line 3
                        p_activeGraphics.setColor(0xFFF3C5);
                        p_activeGraphics.fillRect(barX, progBarY, filledWidth, lineThickness);
                        progBarY += lineThickness;
                    }
                    if (progBarY < progBarBottom)
                    {
                        //  color_line 4
                        p_activeGraphics.setColor(0xEEAC06);
                        p_activeGraphics.fillRect(barX, progBarY, filledWidth, lineThickness);
                        progBarY += lineThickness;
                    }
                }
                else
                {
                    //  color_line 1
                    p_activeGraphics.setColor(0xE0C842);
                    p_activeGraphics.fillRect(barX, progBarY, w, lineThickness);
                    progBarY += lineThickness;
                    //  color_line 2
                    p_activeGraphics.setColor(0xFEDF01);
                    p_activeGraphics.fillRect(barX, progBarY, w, lineThickness);
                    progBarY += lineThickness;
                    if (progBarY < progBarBottom)
                    {
                        //  color_line 3
                        p_activeGraphics.setColor(0xFED101);
                        p_activeGraphics.fillRect(barX, progBarY, w, lineThickness);
                        progBarY += lineThickness;
                    }
                    if (progBarY < progBarBottom)
                    {
                        //  color_line 4
                        p_activeGraphics.setColor(0xA58F56);
                        p_activeGraphics.fillRect(barX, progBarY, w, lineThickness);
                        progBarY += lineThickness;
                    }
                }
			}
		}
	}

	public static void paintBonusBackground()
	{
         fillBackground(177);
	}

	public static void paintDesertBackground()
	{
         fillBackground(256);        
    }
    
    
    public static void fillBackground(int imgIdx)
    {
        int vx = -worldOffsetX * 0x21 >> 16;
		int vy = -80;
		// Sizes are negated so that the loops step forward by subtracting. A zero width or height
		// would keep the loop from advancing.
		int w = -gfx_getImageWidth(imgIdx);
		int h = -gfx_getImageHeight(imgIdx);
		int x, y;
		for (y = vy; y < 283; y -= h)
		{
			// Tiles are skipped until their bottom edge is below the top of the screen.
			if (y > h)
			{
				for (x = vx; x < 240; x -= w)
				{
                    if (x > w)
                    {
						gfx_drawImage(imgIdx, x, y,	0x14, 0);
                    }
                }
            }
        }
    }
    

	public static void paintBackground()
	{
		if (bonusLevel)
			paintBonusBackground();
		else
			paintDesertBackground();
		// the flock flies over the stage 1 background, scrolling slower than the track
		if (parallaxActive)
			flocks_paint();
    }
    
    public static void paintTrackTileBuffer(int scrollx, int layerId)
    {
        int entryCount;
        int entryIndex;        
        // Layer 0 covers entries [0, overlayStart), layer 1 covers [overlayStart, detailStart),
        // and any other id covers [detailStart, end). fillTrackTileBuffer sets detailStart equal
        // to end, so that last range is empty.
        switch (layerId)
        {
            default: // details
				entryIndex = trackTileBufferDetailStart;
				entryCount = trackTileBufferEnd - entryIndex;
				break;
            case 0: // background
                entryIndex = 0;
                entryCount = trackTileBufferOverlayStart;
                break;
            case 1: // overlay
                entryIndex = trackTileBufferOverlayStart;
                entryCount = trackTileBufferDetailStart - entryIndex;
                break;
            
        }

        // Buffer offsets are kept as entry counts, and each entry is three shorts (tile id, x, y).
        entryIndex *= 3;
        int scrolly = -81;
        final short[] trackTileBuffer = MrGame.trackTileBuffer;        
        int tileset_image = MrGame.tileset_image;
        while (--entryCount >= 0)
        {
            int tid = trackTileBuffer[entryIndex++];
            int x = trackTileBuffer[entryIndex++] + scrollx;
            int y = trackTileBuffer[entryIndex++] + scrolly;
            // Only tiles starting at or beyond the right edge (x 240) are culled.
            if (x < 240)
            {    
                gfx_drawImage(tileset_image + tid, x,
                        y, 0x14, 0);
            }
        }
    }
    
    public static void fillTrackTileBuffer()
    {
        int i = 0;
        byte[] mapdata = MrGame.mapdata;
        int bufferPos = 0;
        final short[] trackTileBuffer = MrGame.trackTileBuffer;        
        int cellSize = 33;
        int screenx, screeny;
        screeny = 0;
        int edgeOffset = 18;
        
        // The map is 15 x 11 cells. mapdata[0..164] holds tile ids and mapdata[165..329] holds the
        // second layer. The first pass can emit up to five entries per cell and the second pass
        // one, so the buffer must hold 165 * 6 * 3 = 2970 shorts.
        for (int y = 0; y < 11; y++)
        {
            screenx = 0;            			
            for (int x = 0; x < 15; x++)
            {
                int tid = mapdata[i];
                if(tid != 51 && (( tid < 48 || tid > 53) && ( tid < 56 || tid > 61)))
                {
                    trackTileBuffer[bufferPos++] = (short) tid;
                    trackTileBuffer[bufferPos++] = (short) screenx;
                    trackTileBuffer[bufferPos++] = (short) screeny;
                }
                
                int edgeBits = mapdata[i + 165];
                // Each low-nibble bit adds an edge tile (64 to 67) offset by 18 pixels within the
                // cell.
                if ((edgeBits & 1) != 0)
                {
                    trackTileBuffer[bufferPos++] = 64;
                    trackTileBuffer[bufferPos++] = (short) screenx;
                    trackTileBuffer[bufferPos++] = (short) (screeny + edgeOffset);                    
                }
                if ((edgeBits & 2) != 0)
                {
                    trackTileBuffer[bufferPos++] = 65;
                    trackTileBuffer[bufferPos++] = (short) screenx;
                    trackTileBuffer[bufferPos++] = (short) screeny;
                }      
                if ((edgeBits & 4) != 0)
                {
                    trackTileBuffer[bufferPos++] = 66;
                    trackTileBuffer[bufferPos++] = (short) (screenx + edgeOffset);
                    trackTileBuffer[bufferPos++] = (short) (screeny + edgeOffset);                    
                }
                if ((edgeBits & 8) != 0)
                {
                    trackTileBuffer[bufferPos++] = 67;
                    trackTileBuffer[bufferPos++] = (short) (screenx + edgeOffset);
                    trackTileBuffer[bufferPos++] = (short) (screeny);                    
                }                                
                i++;
                screenx += cellSize;
            }
            screeny += cellSize;
        }
        // The background range must close before overlay entries are appended, because pieces are
        // drawn between the two layers.
        MrGame.trackTileBufferOverlayStart = bufferPos / 3;   
        // Overlay tiles from the upper nibble of the second map layer
        i = 0;        
        screeny = 0;        
        for (int y = 0; y < 11; y++)
        {
            screenx = 0;            			
            for (int x = 0; x < 15; x++)
            {
                int overlayBits = mapdata[i + 165];
                // Upper-nibble values 1 to 15 select overlay tiles 68 to 82. A value of 0 means no
                // overlay.
                int tid = (overlayBits >> 4) & 15;                                                    
                if (tid != 0)
                {                
                    trackTileBuffer[bufferPos++] = (short) (67 + tid);
                    trackTileBuffer[bufferPos++] = (short) screenx;
                    trackTileBuffer[bufferPos++] = (short) screeny;                    
                }
                i++;
                screenx += cellSize;
            }                        
            screeny += cellSize;
        }
        MrGame.trackTileBufferDetailStart = bufferPos / 3;   
        MrGame.trackTileBufferEnd = bufferPos / 3;   
    }

    public static void paintPyramid()
    {
        int screenx, screeny;
        screenx = mapdata[331];
        screeny = mapdata[330];
        screenx = ( -worldOffsetX * 0x21 >> 16) + 33 * screenx;
		screeny = -80 + 33 * screeny;
        int image = 69;
        // Pyramid states above 2 all use image 72.
        switch (mapdata[332])
        {
            case 0:
                break;
            case 1:
                image += 1;
                break;
            case 2:
                image += 2;
                break;
            default:
                image += 3;
                break;
        }
        screenx -= 4;
        screeny -= 4;
        gfx_drawImage(image, screenx, screeny, 0x14, 0);    
        if (warningActive)
        {
            screenx += 21;
            screeny += 21;
            // Shrinking ring of tracer dots around the pyramid centre
            int dist = 21 * (6 - pyramidAnimationFrame) / 6;
            dist -= 1;
            p_activeGraphics.setColor(0xFFFFFF);
            p_activeGraphics.fillRect(screenx - dist, screeny - dist, 1, 1);
            p_activeGraphics.fillRect(screenx - dist, screeny + dist, 1, 1);
            p_activeGraphics.fillRect(screenx + dist, screeny - dist, 1, 1);
            p_activeGraphics.fillRect(screenx + dist, screeny + dist, 1, 1);
            if (pyramidAnimationFrame >= 5)
            {
                p_activeGraphics.setColor(0xBC4242);
                p_activeGraphics.fillRect(screenx - 3, screeny - 3, 6, 6);  
                if (pyramidAnimationFrame == 6)
                {
                    p_activeGraphics.setColor(0xFF0000);
                    p_activeGraphics.fillRect(screenx - 2, screeny - 2, 4, 4);
                }
            }
        }
    }

    public static void tryToSpawnChain()
	{
		// Do not spawn before the start time
		final int WAIT_TIME_BETWEEN_LINES = 150;
		if (gGameTime > startBallsTime)
		{
			// Selects the chain spawned last, wrapping so that nextChain 0 gives chain 2.
			int idx = (nextChain == 0 ? 0x02 : (nextChain - 1));
			int segmentHead = chainHeads[idx];
			boolean allCleared = piece_allCleared();
			// Spawn if all pieces are cleared, or the last chain has moved far enough

            if (numCollapses >= rules_winCondition)
            {
                return;
            }
			if (allCleared ||
				(segmentHead >= 0 && (pieces[segmentHead].distance > pathSpawnDistance) &&
				(chainHeads[nextChain] < 0))) 
			{
                int newChain = spawnSegment(rules_viseGroupCount, rules_viseMaxSpeed);
                int nx = path[0];
                int ny = path[1];
                int backset = 0;
                // Each piece takes 33760 world units. The gap adds an eighth, so 10 pieces give
                // 337600 + 42200 = 379800.
                int chainlength = rules_viseGroupCount * 33760;
                int spawnGap = chainlength + (chainlength >> 3);

                // The new chain is pushed back along the path so that it enters from whichever
                // edge the path starts at: left, right (983040 is 15 tiles), or top. When the
                // start lies inside the map, backset stays 0 and the chain is not moved.
                if (nx <= 0)
                {
                    if (!allCleared)
                    {
                        backset = -nx - spawnGap;
                    }   
                    else // position chain outside the camera view                        
                    {
                        backset = worldOffsetX - nx;
                        backset -= spawnGap;
                    }
                }
                else if (nx >= 983040)
                {
                    if (!allCleared)
                    {                            
                        backset = nx - 983040;
                        backset -= spawnGap;
                    }
                    else // position chain outside the camera view                        
                    {
                        backset = nx - (worldOffsetX + 476400);
                        backset -= spawnGap;
                    }
                }
                else if (ny <= 0)
                {
                    if (!allCleared)
                    {  
                        backset = -ny - spawnGap;
                    }
                    else
                    {
                        // 158876 is about 80 pixels in world units, matching the -80 vertical draw
                        // offset.
                        backset = 158876 - ny - spawnGap;
                    }
                }					
                if (backset > 0)
                {
                    piece_updatePositions(newChain, backset);
                }
                newChainWarningState = 0;
                // The warning ends 150 ticks after the spawn.
                newChainWarningTime = gGameTime + WAIT_TIME_BETWEEN_LINES;
			}
		}
    }
    
    public static int findLastSegment(int seg)
    {
        int bottom = -1;
        return piece_findSegmentHead(seg, bottom);
    }
    
    
	public static int getLeadChain()
	{
		int chain = -1;
		int leadDistance = -1;
		for (int chainIdx = 0; chainIdx < 3; chainIdx++)
		{
			int segmentHead = chainHeads[chainIdx];
			// Strict comparison, so ties keep the lower chain index. Heads with negative distance
			// are never chosen, and -1 means no chain is active.
			if (segmentHead >= 0 &&
								  (pieces[segmentHead].distance > leadDistance))
			{
				leadDistance = pieces[segmentHead].distance;
				chain = chainIdx;
			}
		}
		return chain;
	}

    public static int spawnSegment(int count, int speed)
    {
        // The head piece is always type 7. If a later insert returns -1, the chain stops short
        // with fewer than count pieces.
        piece_insertInChain(nextChain, 0, 7, false, false);
        for (int j = 1; j < count; j++)
        {
            int typ = piece_generateType();
            int n = piece_insertInChain(nextChain, j, typ, false, false);
            if (n == -1)
            {
                break;
            }
            pieces[n].xpos = path[0];
            pieces[n].ypos = path[1];
            pieces[n].velocity = speed;
            spawnLastType = typ;
        }
        // The head is read back from chainHeads because the first insert's return value is not
        // kept.
        int segmentHead = chainHeads[nextChain];
        pieces[segmentHead].xpos = path[0];
        pieces[segmentHead].ypos = path[1];
        pieces[segmentHead].velocity = speed;
        
        // Returns the chain index, not a piece index. nextChain cycles 0, 1, 2.
        int spawnedSegment = nextChain;
        nextChain++;
        if (nextChain >= 0x03)
        {
			nextChain = 0;
		}

        return spawnedSegment;
    }
    
    

	public static void spawnViseFlare()
	{
		int MAX_BUTTERFLY_LENGTH = 11;
		bonusScarab = nextChain;
        int typ = 0x7;
		piece_insertInChain(nextChain, 0, typ, false, false);
		for (int i = 1; i < MAX_BUTTERFLY_LENGTH; i++)
		{
			typ = 0xb;
			int n = piece_insertInChain(nextChain, i, typ, false, false);
			if (n == -1)
			{
				break;
			}
			// MAX_BUTTERFLY_LENGTH * 2 / 3 = 7, so pieces 7 to 10 use the next image.
			if (i >= (MAX_BUTTERFLY_LENGTH * 2 / 3))
			{
				pieces[n].image++;
			}
		}
		int segmentHead = chainHeads[nextChain];
		pieces[segmentHead].distance = path_distance;
		// path stores x, y pairs, so the last point starts at (path_length - 1) * 2.
		pieces[segmentHead].xpos = path[((path_length - 1) << 1)];
		pieces[segmentHead].ypos = path[((path_length - 1) << 1) + 1];
		pieces[segmentHead].node = path_length - 2;
		// A negative velocity runs this chain backwards from the end of the path.
		pieces[segmentHead].velocity = -500;
		nextChain++;
		if (nextChain >= 0x03)
		{
			nextChain = 0x0;
		}
	}

    public static int checkForCollision(int collisionZoneStart) {
        if (!bullet_inFlight) {
            return 0;
        }
        int bulletTop = bullet.ypos - 16880;
        // type 9 (fireball) sweeps straight up from the shooter
        int bulletX = bullet.type == 9 ? shooter_X : bullet.xpos;
        int bestY = 0;
        int hitWidth = bullet.type == 9 ? 33760 : 29540;
        int hitIndex = -1;
        int hitPiece = -1;
        int hitChain = -1;
        // Chains are singly linked through LuxorPiece.next as indices into pieces, and a negative
        // index ends a chain.
        int[] heads = chainHeads;
        LuxorPiece[] allPieces = pieces;

        for (int chain = 0; chain < 3; ++chain) {
            int head = heads[chain];
            int index = 0;
            int next;

            for (int p = head; p >= 0; p = next) {
                LuxorPiece piece = allPieces[p];
                next = piece.next;
                int dx = bulletX - piece.xpos;
                if (dx < 0) {
                    dx = -dx;
                }

                // Normal bullets must overlap the piece vertically inside the collision zone. The
                // fireball (type 9) matches on horizontal distance alone and uses a wider hit
                // width. Pieces in state 6 are never hit.
                if ((collisionZoneStart >= piece.ypos && bulletTop <= piece.ypos + 33760 || bullet.type == 9) && dx < hitWidth && piece.state != 6 && piece_canCollideAt(p, bulletX, piece.ypos + 16880)) {
                    // The fireball never sets hitIndex, so once every chain is walked the method
                    // returns 0 and the bullet keeps flying.
                    if (bullet.type == 9) {
                        if (piece.type != 7) {
                            piece_removeFromChain(chain, index);
                            particles_emit(piece.xpos, piece.ypos, 5, 0, 0);
                            particles_emit(piece.xpos, piece.ypos, 10, piece.type, 0);
                            // Step the index back so the ++ below keeps it aligned with the pieces
                            // still in the chain. next was read before the removal, so the walk
                            // goes on.
                            --index;
                        }
                    } else if (bullet.type != 12 || piece.type != 7) {
                        // keep the lowest piece hit so far
                        if (piece.ypos > bestY) {
                            bestY = piece.ypos;
                            hitIndex = index;
                            hitPiece = p;
                            hitChain = chain;
                        }
                    }
                }

                ++index;
            }
        }

        if (hitIndex < 0) {
            return 0;
        } else {
            LuxorPiece hit = allPieces[hitPiece];
            int hitNext = hit.next;
            int node = hit.node;
            int dirX;
            // Type 12 removes the single piece it hits for 10 points, but never the chain head
            // (index 0).
            if (bullet.type == 12) {
                if (hitIndex > 0) {
                    piece_removeFromChain(hitChain, hitIndex);
                    particles_emit(hit.xpos, hit.ypos, 8, hit.type, 0);
                    game_score += 10;
                    game_level_score += 10;
                }

                return 1;
            } else {
                // The path holds x,y pairs per node, so node n is at path[2n] and path[2n+1]; "+"
                // binds tighter than "<<", giving (node + 1) * 2. The segment from node to node +
                // 1 decides the insert side, so node + 1 must exist in path.
                int pathDx = path[hit.node + 1 << 1] - path[hit.node << 1];
                int pathDy = path[(hit.node + 1 << 1) + 1] - path[(hit.node << 1) + 1];
                int dirY;
                if (pathDx > 0) {
                    dirX = 1;
                } else if (pathDx < 0) {
                    dirX = -1;
                } else {
                    dirX = 0;
                }

                if (pathDy > 0) {
                    dirY = 1;
                } else if (pathDy < 0) {
                    dirY = -1;
                } else {
                    dirY = 0;
                }

                // Type 8 destroys pieces; types 13 to 19 map to colour bombs of types 0 to 6.
                if (bullet.type == 8) {
                    explodeBomb(bulletX, hit.ypos, -1);
                    return 1;
                } else if (bullet.type >= 13 && bullet.type <= 19) {
                    explodeBomb(bulletX, hit.ypos, bullet.type - 13);
                    return 1;
                } else {
                    boolean insertAfter;
                    // The head is always inserted behind. Elsewhere, a steep upward segment
                    // inserts in front, or ignores the hit if the next node is underground. A
                    // mostly vertical segment inserts behind only when heading down. A dead-centre
                    // hit picks a side at random. Otherwise the side is the bullet's side relative
                    // to the path's x direction. A no-collision zone on the next node always
                    // forces the front.
                    if (hitIndex == 0) {
                        insertAfter = true;
                    } else {
                        if (dirY == -1 && pathDy < -16) {
                            insertAfter = false;
                            if (piece_isNodeUnderground(node + 1)) {
                                return 0;
                            }
                        } else if (dirY != 0 && abs(pathDy) >= abs(pathDx)) {
                            insertAfter = false;
                            if (dirY == 1) {
                                insertAfter = true;
                            }
                        } else if (bulletX == hit.xpos) {
                            insertAfter = false;
                            if ((rand0() & 1) == 0) {
                                insertAfter = true;
                            }
                        } else if (bulletX > hit.xpos) {
                            insertAfter = false;
                            if (dirX == 1) {
                                insertAfter = true;
                            }
                        } else {
                            insertAfter = false;
                            if (dirX != 1) {
                                insertAfter = true;
                            }
                        }

                        if (piece_isNoCollisionZone(hit.node + 1)) {
                            insertAfter = false;
                        }
                    }

                    boolean fromLeft = false;
                    if (bulletX < hit.xpos) {
                        fromLeft = true;
                    }

                    int inserted = piece_insertInChain(hitChain, hitIndex, bullet.type, insertAfter, fromLeft);
                    if (inserted >= 0) {
                        int hitX = hit.xpos;
                        int hitY = hit.ypos;
                        int offsetX = bulletX - hitX >> 4;
                        // The shift by 4 keeps the squares well inside int range. 4452100 is 2110
                        // squared, and 2110 is 33760 >> 4, one piece height, so the new piece sits
                        // on a circle one piece away from the hit piece. A non-fireball hit needs
                        // dx < 29540, so offsetX is at most 1846 and the root argument stays
                        // positive (4452100 - 3407716 = 1044384).
                        int offsetY = sqrt(4452100 - offsetX * offsetX);
                        pieces[inserted].xpos = bulletX;
                        pieces[inserted].ypos = hitY + offsetY;
                        pieces[inserted].state = 1;
                        pieces[inserted].distance = shooter_Y - pieces[inserted].ypos;
                        pieces[inserted].offset = 0;
                        insertion_time = gGameTime;
                        insertion_dx = bulletX - hitX;
                        insertion_dy = offsetY;
                        insertion_after = insertAfter;
                        insertion_piece = hitPiece;
                        // The bullet is consumed only when the insertion succeeds. A failed insert
                        // still returns 1 with the bullet in flight.
                        bullet_inFlight = false;
                    }

                    return 1;
                }
            }
        }
    }

    public static void explodeBomb(int x, int y, int type) {
        int radiusSq = 147456;
        int numDestroyed = 0;

        for (int chain = 0; chain < 3; ++chain) {
            int idx = 0;
            int next;

            for (int piece = chainHeads[chain]; piece >= 0; piece = next) {
                next = pieces[piece].next;
                if (pieces[piece].type != 7 && !piece_isUnderground(piece)) {
                    int dx = abs(pieces[piece].xpos - x);
                    int dy = abs(pieces[piece].ypos - y);
                    if (dx < 98304 && dy < 98304) {
                        // Both distances are shifted by 8 before squaring, because 98304 squared
                        // would overflow an int. 98304 >> 8 = 384 and 147456 = 384 * 384, so the
                        // circle has the same radius as the square box before it.
                        int scaledDx = dx >> 8;
                        int scaledDy = dy >> 8;
                        if (scaledDx * scaledDx + scaledDy * scaledDy < radiusSq) {
                            // a colour bomb recolours balls, otherwise the piece is destroyed
                            if (type >= 0 && pieces[piece].type <= 6) {
                                --ballCount[pieces[piece].type];
                                piece_setType(piece, type);
                            } else {
                                piece_removeFromChain(chain, idx);
                                --idx;
                                ++numDestroyed;
                                particles_emit(pieces[piece].xpos, pieces[piece].ypos, 8, pieces[piece].type, 0);
                            }
                        }
                    }
                }

                ++idx;
            }
        }

        // Only the destroying bomb scores: 100 per destroyed piece, for example 500 for five.
        if (type >= 0) {
            particles_emit(x, y, 7, type, 0);
        } else {
            score_spawn(x, y, 100 * numDestroyed, 600, -1);
            game_score += 100 * numDestroyed;
            game_level_score += 100 * numDestroyed;
            setVibra(300);
            particles_emit(x, y, 15, 0, 0);
        }

    }

    public static void checkForCollapse() {
        for (int chain = 0; chain < 3; ++chain) {
            for (int piece = chainHeads[chain]; piece >= 0; piece = pieces[piece].next) {
                if (pieces[piece].state == 3) {
                    // Freshly inserted pieces (state 3) wait 300 ms after the insertion before
                    // collapsing; state 7 collapses at once.
                    if (gGameTime - insertion_time >= 300) {
                        pieces[piece].state = 0;
                        piece_tryToCollapse(chain, piece, true);
                    }
                } else if (pieces[piece].state == 7) {
                    pieces[piece].state = 0;
                    piece_tryToCollapse(chain, piece, false);
                }
            }
        }

    }

    public static void startCollapse(int chain, int startIndex, int count, boolean isMultiMatch, int x, int y) {
        int head = chainHeads[chain];
        int currentIndex;
        int i;
        if (count > game_level_maxChain) {
            game_level_maxChain = count;
        }

        if (isMultiMatch) {
            ++multiMatch;
        } else {
            ++chainReaction;
        }

        if (multiMatch > game_level_maxCombo) {
            game_level_maxCombo = multiMatch;
        }

        currentIndex = head;

        for (i = 0; i < startIndex; ++i) {
            currentIndex = pieces[currentIndex].next;
        }

        for (i = 0; i < count; ++i) {
            if (pieces[currentIndex].type <= 6 && !piece_isUnderground(currentIndex)) {
                particles_emit(pieces[currentIndex].xpos, pieces[currentIndex].ypos, 2, pieces[currentIndex].type, i);
            }

            currentIndex = pieces[currentIndex].next;
        }

        // Each removal shifts the following piece into startIndex, so removing at the same index
        // count times takes the whole run. Particles are emitted first, while the pieces still
        // hold their positions.
        for (i = 0; i < count; ++i) {
            piece_removeFromChain(chain, startIndex);
        }

        startIndex = calcScore(chain, count, isMultiMatch);
        game_score += startIndex;
        game_level_score += startIndex;
        score_spawn(x, y, startIndex, 600, -1);
        // chance (per mille) of a coin, growing with the chain length
        startIndex = 0;

        if (chainReaction > 1 && chainReaction % 3 == 0) {
            powerup_spawn(x, y);
        } else if (multiMatch > 0 && multiMatch % 3 == 0) {
            powerup_spawn(x, y);
        }

        if (count >= 3) {
            if (count >= 7) {
                startIndex = 1000;
            } else if (count == 6) {
                startIndex = 750;
            } else if (count == 5) {
                startIndex = 500;
            } else if (count == 4) {
                startIndex = 250;
            }
        }

        // Per mille chances are 250 for 4, 500 for 5, 750 for 6 and 1000 for 7 or more. A run of 3
        // never drops a coin.
        if (count >= 4 && rand() % 1000 <= startIndex) {
            powerup_spawnCoin(x, y);
        }

    }

    public static int calcScore(int chain, int count, boolean isMultiMatch) {
        int bonus = 0;
        if (isMultiMatch && multiMatch > 2) {
            bonus = 100 * (multiMatch - 2);
        }

        // Example: count 3 in a multi-match with multiMatch 4 and chainReaction 2 gives (300 +
        // 200) * 2 = 1000.
        return (100 * count + bonus) * chainReaction;
    }

    public static void newLevel() {
        // map_selectedLevel counts from 1 in runs of 10. For example, 23 gives stage 3 and level
        // 3. (stage - 1) * 10 + (level - 1) is then map_selectedLevel - 1.
        game_stage = (map_selectedLevel + 9) / 10;
        game_level = 1 + (map_selectedLevel - 1) % 10;
        if (survivalMode) {
            game_score = 0;
            game_level_score = 0;
            game_high_score = game_survivalScores[(game_stage - 1) * 10 + (game_level - 1)];
        }

        boolean isBonus;
        // Every fifth level is a bonus level, except level 10 of stage 3.
        if (game_level % 5 == 0 && (game_level != 10 || game_stage != 3)) {
            isBonus = true;
        } else {
            isBonus = false;
        }

        bonusLevel = isBonus;
        if (game_stage == 1 && !bonusLevel) {
            parallaxActive = true;
        } else {
            parallaxActive = false;
        }

        p_options[3] = level_remap[(game_stage - 1) * 10 + (game_level - 1)];
        mrg_saveOptions();
        piece_destroyAll();
        rules_unload();
        bullet_clear();
        if (game_stage != game_stageLoaded) {
            newStage();
        }

        if (bonusLevel && !bonusLevelLoaded) {
            if (game_stageLoaded == 2) {
                gfx_unloadGroup(4);
            }

            gfx_loadGroup(3);
            bonusLevelLoaded = true;
        } else if (!bonusLevel && bonusLevelLoaded) {
            gfx_unloadGroup(3);
            bonusLevelLoaded = false;
            game_stageLoaded = -1;
            newStage();
        }

        if (!rules_load()) {
            switchState(20);
        } else {
            scoreHide = false;
            fillTrackTileBuffer();
            screen_old_width = 0;
            screen_old_height = 0;
            startLevel();
        }
    }

    public static void startLevel() {
        int i;
        game_level_score = 0;
        game_level_maxCombo = 0;
        game_level_maxChain = 0;
        game_level_numGems = 0;
        game_level_numCoins = 0;
        game_level_shotsFired = 0;
        bullet_hide();
        piece_destroyAll();
        particles_clear();
        shooter_X = shooter_startX;
        // The camera offset is clamped to the level's limits.
        worldOffsetX = shooter_X - 238312;
        if (worldOffsetX < minWorldOffsetX) {
            worldOffsetX = minWorldOffsetX;
        }

        if (worldOffsetX > maxWorldOffsetX) {
            worldOffsetX = maxWorldOffsetX;
        }

        nextChain = 0;

        for (i = 0; i < 24; ++i) {
            powerups[i].inUse = false;
        }

        for (i = 0; i <= 6; ++i) {
            ballCount[i] = 0;
        }

        // i is 7 after the loop above, so types 7 to 19 start at 1. Type 7 is then reset to 0.
        while (i < 20) {
            ballCount[i] = 1;
            ++i;
        }

        ballCount[7] = 0;
        bullet_next.type = -1;
        shooter_disarm();
        effectType = 0;
        effectExpiration = 0;
        numCollapses = 0;
        chainReaction = 1;
        multiMatch = 0;
        keyDownTime = 0;
        warningActive = false;
        winDistance = 0;
        insertionInProgress = false;
        loseLevel = false;
        drawStatus = true;
        scoreHide = false;
        newChainWarningState = -2;
        fireBallMode = false;
        dialog_hide();
        shooter_arm(4000);
        // Balls start moving 1000 ms after the level starts.
        startBallsTime = gGameTime + 1000;
        switchState(1);
    }

    public static void updatePyramid(boolean animate) {
        if (animate) {
            // Steps one frame every 100 ms, cycling through frames 0 to 6.
            if (gGameTime > pyramidAnimationTime) {
                pyramidAnimationTime = gGameTime + 100;
                ++pyramidAnimationFrame;
                if (pyramidAnimationFrame == 7) {
                    pyramidAnimationFrame = 0;
                }
            }

        }
    }

    public static int particle_calcYforX(int startX, int startY, int distance, int height, int x) {
        // Subtraction binds before the shift. The result is a parabola in x: where 2 * (x -
        // startX) equals distance, offset is 0 and y peaks at startY - height; where
        // offset equals ±scaledDistance, y is back at startY.
        int offset = 2 * (x - startX) - distance >> 12;
        int scaledDistance = distance >> 12;
        int divisor = scaledDistance * scaledDistance;
        // Guards against division by zero while distance is below 4096.
        if (divisor == 0) {
            divisor = 1;
        }

        return startY - height + offset * offset * height / divisor;
    }

    public static void winPaint() {
        if (winState == 0) {
            paintBackground();
            // Multiply before the shift: the track scrolls at 33/65536 of the world offset. For
            // example, an offset of 65536 gives -33.
            paintTrackTileBuffer(-worldOffsetX * 33 >> 16, 0);
            paintTrackTileBuffer(-worldOffsetX * 33 >> 16, 1);
            paintPyramid();
            paintStatus();
        } else {
            paint_background(false, false, false, false);
            p_activeGraphics.setColor(16777215);
            p_bgColor = 0;
            if (winState == 2 || winState >= 5 && winState <= 7 || winState >= 10) {
                tb_draw(512, 33, 33, 0);
            }

            if (winState == 2) {
                em_paintSoftkeys(50, -1);
            }

            if (winState >= 13) {
                em_paintSoftkeys(8, -1);
            }

            if (winState > 2 && winState <= 10) {
                shooter_paint();
                particles_paint();
                powerup_paint();
                score_paint();
            }

            if (winState == 8) {
                // seconds left in the gem bonus round
                int lives = numLivesLeft + 1;
                // This uses the same 10 s per life as winLogic. With numLivesLeft 0, the counter
                // reads 0 during the last of the 11 seconds.
                int secondsLeft = lives * 10 - (gametime - winTime) / 1000;
                paintNumberLeft(120 - (number_getWidth(secondsLeft, 0, -1) >> 1), 2, secondsLeft);
            }
        }

    }

    public static void winKeyPressed(int key) {
        boolean confirm = mrg_isKey(key, 196616);
        // In state 2, the confirm key advances the round. From state 13 on, it ends the game and
        // records the score.
        if (winState != 2 || !confirm) {
            if (winState >= 13 && confirm) {
                game_exit();
                menu_addHighScore(game_score, game_level);
            } else if (mrg_isKey(key, 9)) {
                mrg_requestIngameMenu();
            }

        } else {
            ++winState;
            winTime = gametime;
        }
    }

    public static void winLogic() {
        int i;
        if (winState < 2) {
            // States 0 and 1 each advance once smoothtime passes doorTime + 400.
            if (smoothtime > doorTime + 400) {
                ++winState;
                winTime = gametime;
                if (winState == 1) {
                    doorOpen = true;
                    setDoorTimer();
                    animationTimer = gGameTime + 2000;
                    minWorldOffsetX = 0;
                    maxWorldOffsetX = 0;
                    worldOffsetX = 0;
                    shooter_minX = 0;
                    // The bonus round fixes the camera at 0 and centres the shooter in the range 0
                    // to 476400, at 238200.
                    shooter_maxX = worldOffsetX + 476400;
                    shooter_X = (shooter_minX + shooter_maxX) / 2;
                    shooter_keypress = true;
                    game_level_score = 0;
                    cameraMoving = false;
                    p_tb2_make(-1, 512, p_allTexts[106], 174, 217, true, false);
                    p_playSound(1, 300, 0);
                }
            }
        } else if (winState >= 3 && winState <= 6) {
            if (gametime - winTime > 1000) {
                ++winState;
                winTime = gametime;
                String text = null;
                // Each step adds one more line. Text is first set at state 5, so the
                // concatenations never see null, and state 4 shows nothing.
                if (winState >= 5) {
                    text = p_allTexts[116];
                }

                if (winState >= 6) {
                    text = text + p_allTexts[117];
                }

                if (winState >= 7) {
                    text = text + p_allTexts[118];
                }

                if (text != null) {
                    p_tb2_make(8, 512, text, 174, 217, true, false);
                }
            }
        } else if (winState == 7) {
            if (gametime - winTime > 2000) {
                ++winState;
                winTime = gametime;
                winNextGemTime = gametime;
            }
        } else if (winState == 8) {
            powerup_update();
            shooter_update();
            score_update();
            particles_update();

            // The while loop catches up when a frame runs long, spawning every gem that fell due.
            // Each one moves the next spawn 50 + rand() % 200 ms later.
            while (gametime >= winNextGemTime) {
                powerup_spawnGem(0, 0);
                winNextGemTime += 50 + rand() % 200;
            }

            // The gem round lasts 10 s per life, counting the current one, plus 1 s. For example,
            // numLivesLeft 2 gives 31000 ms.
            if (gametime - winTime >= (1 + numLivesLeft) * 10000 + 1000) {
                for (i = 0; i < 24; ++i) {
                    if (powerups[i].inUse) {
                        powerups[i].inUse = false;
                        particles_emit(powerups[i].xpos, powerups[i].ypos, 2, rand() % 7, 0);
                    }
                }

                ++winState;
                winTime = gametime;
            }
        } else if (winState >= 9 && winState <= 12) {
            shooter_update();
            score_update();
            particles_update();
            if (gametime - winTime > 1000) {
                ++winState;
                winTime = gametime;
                String text = null;
                if (winState >= 10) {
                    text = p_allTexts[119];
                }

                if (winState >= 11) {
                    text = text + p_allTexts[120];
                }

                if (winState >= 12) {
                    text = text + p_allTexts[121];
                }

                if (text != null) {
                    p_tb2_make(9, 512, text, 174, 217, true, false);
                }
            }
        }

    }

    public MrGame() {
        super(false);
    }

    public MrGame(S p_start) {
        super(false);
        MrGame.p_start = p_start;
        p_mrgame = this;
        setFullScreenMode(true);
        // The thread is created here but not started.
        p_thread = new Thread(this);
    }

}
