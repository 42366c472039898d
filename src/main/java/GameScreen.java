/*
 * Turns packed tile graphics and sound data from resource streams into MIDP objects. Each tile
 * frame's raw palette-indexed pixels are read, wrapped in an in-memory PNG (IHDR, PLTE, tRNS,
 * stored-deflate IDAT chunks, IEND) and passed to Image.createImage. Flipped and rotated variants
 * are rebuilt from the untouched copy in backBuffer, re-encoded and stored in the slots after the
 * base image, tagged through imageTransforms so findTileIndex and drawTile can find them. Static
 * fields carry the state between calls: imageBuffer holds both source pixels and PNG output,
 * readBuffer stages chunk payloads, and frameWidth, frameHeight, paletteIndex, rotated and
 * tileOffset describe the current frame.
 */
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

public final class GameScreen extends GameCanvas implements Runnable {
    // CRC table and output state used when generating PNG images
    public static int[] crcTable;
    /**
     * crc is the running CRC-32 register shared by updateCrc and writeChunk; writeChunk resets it
     * to -1 before each chunk and emits its complement, so no state carries from one chunk to the
     * next.
     */
    public static int crc;
    /**
     * pngPos is the write cursor into imageBuffer for the PNG being built; encodePng resets it to
     * 0 and at the end copies it to pngLength, the byte count handed to decodeImage.
     */
    public static int pngPos;
    public static int pngLength;
    public static final byte[] typeIhdr = "IHDR".getBytes();
    public static final byte[] typePlte = "PLTE".getBytes();
    public static final byte[] PNG_TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    /**
     * paletteTable[p][i] holds RGB565 colours read by loadPalettes; index 0 of each palette is
     * never read from the stream and stays 0.
     */
    public static short[][] paletteTable;
    public static boolean paletteReady = false;
    /**
     * readBuffer stages one chunk payload at a time, and its 4096 bytes bound encodePng's stored
     * deflate blocks to 5 header bytes plus at most 4087 data bytes.
     */
    public static byte[] readBuffer = new byte[4096];
    /**
     * imageBuffer serves twice: raw pixels are read into its top end while the PNG is written from
     * index 0 of the same array.
     */
    public static byte[] imageBuffer = new byte[49331];
    public static int paletteIndex;
    /**
     * rotated tells encodePng the pixels now in imageBuffer are transposed, so the PNG width is
     * frameHeight and its height frameWidth; blitTile clears it and blitTileRotated sets it.
     */
    public static boolean rotated;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * backBuffer keeps the untouched pixels of the current frame from index 0, so each transform
     * starts from the original rather than from the previous variant.
     */
    public static byte[] backBuffer = new byte[49331];
    /**
     * tileOffset is the imageBuffer index where the current frame's pixels start; transforms write
     * their output back there.
     */
    public static int tileOffset;
    /**
     * images holds base images and their variants in consecutive slots; imageTransforms, indexed
     * alike, tags each slot with the transform code of the next slot's image, or 15 at a frame's
     * last variant.
     */
    public static Image[] images = new Image[979];
    public static int[] imageTransforms = new int[979];
    public static int headerLength;
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static int soundLoops = 1;
    /**
     * soundLoaded has one flag per sound slot and midiData holds loaded sound bytes at the index
     * indexShorts assigns each entry; both are created in initSoundSlots.
     */
    public static boolean[] soundLoaded;
    public static int soundIndex;
    public static byte[][] midiData;
    /**
     * playerUpdate ignores every event.
     */
    public static PlayerListener playerListener = new PlayerListener() {
        public final void playerUpdate(Player target, String event, Object data) {
        }
    };
    public static Player player;
    /**
     * initialized guards the lazy setup in initSoundSlots; unloadSound returns early while it is
     * false.
     */
    public static boolean initialized = false;
    public static Font boldFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    public static Font plainFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static Font largeFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int outlineColor;
    public static int lastFontIndex = -1;
    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int screenWidth = 128;
    public static int screenHeight = 160;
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
    public static byte[] optionFlags;
    public static byte[] indexBytes;
    public static short[] indexShorts;
    public static int[] indexInts;
    public static boolean mainLoaded;
    public static boolean showLoadingBox;
    public static int loadingBoxCount;
    public static DataInputStream dataStream;
    public static String[] strings = new String[123];
    public static int[] keyQueue = new int[20];
    public static boolean[] keysDown = new boolean[110];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static boolean newKeyEvent;
    public static Graphics paintGraphics;
    public static boolean paintRequested = false;
    public static boolean paintFinished;
    public static ByteArrayOutputStream byteBuffer;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream dataStream2;
    public static DataInputStream resourceStream;
    public static boolean inGame;
    public static boolean gameDisplay;
    public static boolean forcedPaint;
    public static boolean frozen;
    public static boolean repaintScreen;
    public static GameEngine engine;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int lastKeyTime;
    public static Object lock = new Object();
    public static boolean batterySaving;
    public static boolean gotoGame;
    public static boolean introMode;
    public static boolean confirming;
    public static boolean introStarted;
    public static boolean menuReady;
    public static int dialogId;
    public static String dialogText;
    public static int[] menuStack = new int[5];
    public static int[] cursorStack = new int[5];
    public static int[] menuItems = new int[30];
    public static int menuDepth;
    public static int menuCursor;
    public static int menuLength;
    public static int menuType;
    public static int menuTopic;
    public static int firstVisibleRow;
    public static int pendingMenu;
    public static int pendingIngameMenu;
    public static int textScroll;
    public static int visibleRows;
    public static int confirmScroll;
    public static int scoreTableId;
    public static int[] highScores;
    public static String[] scoreNames;
    public static String statusText;
    public static short[] lineRuns = new short[840];
    public static short[] lineTops = new short[140];
    public static short[] imageRuns = new short[80];
    public static int bonusTimer;
    public static int frameIndex2;
    public static int scrollLineCount;
    public static int lineCount;
    public static int boxHeight;
    public static int comboCount;
    public static int boardTop;
    public static int pageStartLine;
    public static int linesPerPage;
    public static int pageCount;
    public static int lastScrollLine;
    public static int ammo2;
    public static int boardHeight;
    public static int baseY;
    public static String statusText2;
    public static boolean showStatus;
    public static int cursorX2;
    public static int cursorY;
    public static boolean inputEnabled;
    public static String playerName;
    public static int leftSoftKey;
    public static boolean textInputShown;
    public static int maxInputLength;
    public static int lastKeyGroup;
    public static int lastTapTime;
    public static int letterIndex;
    public static byte[] charOffsets;
    public static byte[] charTable;
    public static boolean inputDone;
    public static boolean inputTyped;
    public static int lastLoadingTime;
    public static int loadingSteps;
    public static int dashTimer;
    public static int recordScroll;
    public static boolean introShown;
    public static boolean highlightOn;
    public static int nameFieldWidth;
    public static String highScoreName;
    public static boolean newHighScore;
    public static int introStartTime;
    public static Random random;
    public static short[] particleParams;
    public static Particle[] particles;
    public static int particleHead;
    public static int particleCount;
    public static int[] scorePopups;
    public static int nextScorePopup;
    public static int type10AnimTime;
    public static Unit[] units;
    public static int[] unitHeads;
    public static int insertTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    public static boolean insertForward;
    public static int insertAnchor;
    public static int insertAngle;
    public static int bossHealth;
    public static int[] categoryCounts;
    public static int[] cooldowns;
    public static int leadDist;
    public static int[] insertSpacing;
    public static int[] slopeThresholds;
    public static int bonusSpawnCount;
    public static byte[] drawOrder;
    public static int playerY;
    public static int playerX;
    public static int launcherState;
    public static int launcherStateEnd;
    public static int playerMinX;
    public static int playerMaxX;
    public static int playerCenterX;
    public static int shotWindowEnd;
    public static boolean isMuted;
    public static int easeAccum;
    public static short[] stepTable;
    public static int flashTimer;
    public static int lastSwapTime;
    public static int lastShotTime;
    public static Enemy[] enemies;
    public static String hintText;
    public static int hintX;
    public static int hintY;
    public static int spawnDirToggle;
    public static int[] eventQueue;
    public static int eventQueueTail;
    public static int eventQueueHead;
    public static boolean bonusActive;
    public static int bonusActiveEnd;
    public static int chainSize;
    public static int startSpeed;
    public static int mark1Speed;
    public static int mark2Speed;
    public static int endSpeed;
    public static int bonusCount2;
    public static int[] dropWeights;
    public static int[] dropPoints;
    public static byte[] enabledFlags;
    public static byte[] dropEnabled;
    public static int mapWidth;
    public static int spawnGapFraction;
    public static int mark1Fraction;
    public static int mark2Fraction;
    public static short[] levelParams;
    public static int safeZoneCount;
    public static int safeZoneStart;
    public static int hazardCount;
    public static int hazardStart;
    public static int blockCount;
    public static int blockStart;
    public static int pathStartColumn;
    public static int pathStartRow;
    public static int bossY;
    public static int bossZ;
    public static Unit actor;
    public static Unit nextUnit;
    public static boolean actionPending;
    public static boolean isHolding;
    public static int actionState;
    public static int actionCounter;
    public static boolean hasWon;
    public static int phaseEnd;
    public static int levelNumber;
    public static int lastPressTick;
    public static int coinCount2;
    public static int cameraLock;
    public static boolean canSlide;
    public static boolean hasMap;
    public static boolean hasBoots;
    public static boolean hasShield;
    public static String playerTitle;
    public static short[] hudIcons;
    public static short[] bossFrames;
    public static int hudX;
    public static int hudY;
    public static int highScore;
    public static int hudHeight2;
    public static int menuIndex;
    public static int menuCount;
    public static int menuScroll;
    public static boolean isCutscene;
    public static int currentPage;
    public static int menuStartTick;
    public static boolean isTitleShown;
    public static int optionA;
    public static int brightness;
    public static int difficulty;
    public static int language;
    public static boolean fullscreen;
    public static int keyConfig;
    public static int keyRepeat;
    public static boolean timerActive;
    public static boolean autoSave;
    public static int highScore2;
    public static int score;
    public static int displayScore;
    public static int levelInWorld;
    public static int worldIndex;
    public static int lastWorld;
    public static int screenState;
    public static int difficulty2;
    public static int messageCode;
    public static int invincibleTime;
    public static int maxCombo;
    public static int bonusScore;
    public static int longestRun;
    public static int specialDropsCaught;
    public static int targetDropsCaught;
    public static int levelShots;
    public static int totalShots;
    public static int totalTargetDrops;
    public static int chapter;
    public static int climbTime;
    public static int attackLevel;
    public static int matchState;
    public static int cameraX2;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int punchTime;
    public static int spawnGapDist;
    public static int mark1Dist;
    public static int mark2Dist;
    public static boolean chainNearEnd;
    public static int endTime;
    public static int nextBeatTime;
    public static int beatIndex;
    public static int chainCount2;
    public static int chainTimer;
    public static int sequenceStep;
    public static int sequenceStepTime;
    public static int nextSpawnTime;
    public static int[] pathPoints;
    public static int pathDistance;
    public static int pathLength;
    public static int powerupMode;
    public static int powerupEndTime;
    public static int powerupSpeed;
    public static byte[] mapData;
    public static int spawnLane;
    public static int leadLane;
    public static int deathCount;
    public static int hintUntil;
    public static int helpUntil;
    public static boolean gameOver;
    public static boolean inputHeld;
    public static int spawnStartTime;
    public static int pieceSize;
    public static boolean menuShown;
    public static boolean doubleTapped;
    public static boolean buttonsShown;
    public static int spawnStepTime;
    public static int spawnStep;
    public static int barX;
    public static int gameTime;
    public static int blinkPhase;
    public static int dragY;
    public static boolean unitPoolFull;
    public static boolean dragEnded;
    public static short[] dirX;
    public static short[] dirY;
    public static boolean isBossLevel;
    public static boolean bossTilesLoaded;
    public static int commandCount;
    public static boolean flashIn;
    public static byte[] levelOrder;
    public static short[] gestureTable;
    public static int commandCountA;
    public static int commandCountB;
    public static int countdown;
    public static boolean gestureFlip;
    public static int[] bestTimes;
    public static int[] radii;
    public static short fogStart;
    public static short fogEnd;
    public static short fogColor;
    public static int panelX;
    public static int panelY;
    public static int moonX;
    public static int moonY;
    public static int numberX;
    public static int numberY;

    /**
     * Fills the 256-entry table for the reflected CRC-32 that PNG uses: each byte value is shifted
     * right eight times, XORing in the polynomial whenever the bit shifted out is 1.
     */
    private static void buildCrcTable() {
        crcTable = new int[256];
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) != 0) {
                    c = 0xEDB88320 ^ c >>> 1;
                } else {
                    c >>>= 1;
                }
            }
            crcTable[n] = c;
        }
    }

    /**
     * Folds the first length bytes of data into crc one byte at a time, building the table on
     * first use. The & 0xff removes the sign extension of negative bytes, so the table index stays
     * within 0..255.
     */
    private static void updateCrc(byte[] data, int length) {
        if (crcTable == null) {
            buildCrcTable();
        }

        for (int i = 0; i < length; ++i) {
            crc = crcTable[(crc ^ data[i]) & 0xff] ^ crc >>> 8;
        }

    }

    /**
     * Stores value big-endian in readBuffer[offset..offset+3], the byte order PNG uses inside
     * chunk payloads; 300 becomes 0, 0, 1, 44.
     */
    private static void writeIntToChunk(int offset, int value) {
        readBuffer[offset] = (byte) (value >>> 24);
        readBuffer[offset + 1] = (byte) (value >>> 16 & 255);
        readBuffer[offset + 2] = (byte) (value >>> 8 & 255);
        readBuffer[offset + 3] = (byte) (value & 255);
    }

    /**
     * Copies the first length bytes of src to imageBuffer at pngPos and advances pngPos by length.
     */
    private static void appendBytes(byte[] src, int length) {
        for (int i = 0; i < length; ++i) {
            imageBuffer[pngPos++] = src[i];
        }
    }

    /**
     * Writes value big-endian at pngPos and advances pngPos by four; used for chunk lengths and
     * CRCs.
     */
    private static void writeIntToBuffer(int value) {
        imageBuffer[pngPos++] = (byte) (value >>> 24);
        imageBuffer[pngPos++] = (byte) (value >>> 16);
        imageBuffer[pngPos++] = (byte) (value >>> 8);
        imageBuffer[pngPos++] = (byte) value;
    }

    // Writes length, type, the first length bytes of readBuffer and the CRC as one PNG chunk
    private static void writeChunk(byte[] type, int length) {
        // The CRC covers the 4 type bytes and then the payload, but not the length field, so the
        // type is hashed before the payload.
        crc = -1;
        writeIntToBuffer(length);
        appendBytes(type, 4);
        appendBytes(readBuffer, length);
        updateCrc(type, 4);
        updateCrc(readBuffer, length);
        // PNG stores the complement of the register, the usual CRC-32 final XOR.
        writeIntToBuffer(~crc);
    }

    // Builds a paletted PNG at the start of imageBuffer from the pixels at srcPos,
    // storing the image data in uncompressed deflate blocks with an Adler-32 trailer
    private static int encodePng(int srcPos) throws Exception {
        pngPos = 0;
        byte[] signature;
        // The fixed eight-byte PNG signature.
        appendBytes(signature = new byte[]{-119, 80, 78, 71, 13, 10, 26, 10}, 8);
        // After a rotated blit, width and height are swapped; rotated selects which stored
        // dimension is used as width.
        int width = rotated ? frameHeight : frameWidth;
        int height = rotated ? frameWidth : frameHeight;
        int palette = paletteIndex;
        // IHDR payload: width, height, bit depth 8, colour type 3 for palette indices, then
        // compression, filter and interlace methods 0, making 13 bytes.
        writeIntToChunk(0, width);
        writeIntToChunk(4, height);
        readBuffer[8] = 8;
        readBuffer[9] = 3;
        readBuffer[10] = 0;
        readBuffer[11] = 0;
        readBuffer[12] = 0;
        writeChunk(typeIhdr, 13);

        // Expands each RGB565 entry to 8-bit channels by shifting up and copying the top bits into
        // the low bits, so full intensity maps to 255: red 31 gives 248+7 = 255 and green 63 gives
        // 252+15 = 255. Entry i goes to readBuffer[3i..3i+2]; the loop starts at 1, so the first
        // three bytes keep their earlier contents.
        for (int i = 1; i < paletteTable[palette].length; ++i) {
            short color;
            int r = (color = paletteTable[palette][i]) >> 11 & 31;
            readBuffer[i * 3] = (byte) ((r << 3) + (r >> 2));
            int g = color >> 5 & 63;
            readBuffer[i * 3 + 1] = (byte) ((g << 2) + (g >> 4));
            int b = color & 31;
            readBuffer[i * 3 + 2] = (byte) ((b << 3) + (b >> 2));
        }

        writeChunk(typePlte, paletteTable[palette].length * 3 + 3);
        // The single tRNS byte is the alpha of palette entry 0. It is readBuffer[0], which still
        // holds width>>>24 from the IHDR payload, 0 for any width below 2^24, so entry 0 is fully
        // transparent.
        writeChunk(PNG_TRNS_CHUNK, 1);
        // headerLength records how far the pixel data sits from the tile header copied by
        // copyTileData; the blit routines use it as the header length.
        headerLength = srcPos - tileOffset;
        // The two zlib stream header bytes go out as their own IDAT chunk; PNG decoders join all
        // IDAT payloads into one zlib stream, so the stream may be split across chunks.
        readBuffer[0] = 120;
        readBuffer[1] = -38;
        writeChunk(idatChunk, 2);
        int sumA = 1;
        int sumB = 0;
        int total;
        // Each row is one filter-type byte plus width pixel bytes, so a 10x3 frame yields 33
        // bytes.
        int remaining = total = (width + 1) * height;
        int pos = 0;

        // Emits the stream as stored (uncompressed) deflate blocks of at most 4087 bytes, each in
        // its own IDAT chunk, while accumulating the Adler-32 sums over the same bytes; 33 bytes
        // fit in one block, which is marked final.
        do {
            int blockLen = remaining;
            if (remaining > 4087) {
                blockLen = 4087;
            }

            remaining -= blockLen;

            for (int j = 0; j < blockLen; ++j) {
                int value = 0;
                // Positions that are multiples of width+1 start a row and get 0, filter type None;
                // every other position takes the next source pixel. With width 10, positions 0, 11
                // and 22 are filter bytes.
                if (pos % (width + 1) != 0) {
                    value = imageBuffer[srcPos];
                    ++srcPos;
                }

                ++pos;
                readBuffer[j + 5] = (byte) value;
                // Java bytes are signed, so negative values are lifted back to 0..255 before they
                // enter the Adler sums.
                if (value < 0) {
                    value += 256;
                }

                // sumA is 1 plus the byte total and sumB the total of successive sumA values, both
                // reduced modulo 65521 after every byte so neither can overflow.
                int tmpA = sumA + value;
                int tmpB = sumB + tmpA;
                sumA = tmpA % 65521;
                sumB = tmpB % 65521;
            }

            // Bit 0 of the block header marks the final block; the BTYPE bits 00 select a stored
            // block.
            if (remaining == 0) {
                readBuffer[0] = 1;
            } else {
                readBuffer[0] = 0;
            }

            // LEN follows little-endian, then NLEN, its ones' complement computed as 65535 -
            // blockLen; blockLen 33 gives LEN bytes 33, 0 and NLEN bytes 222, 255.
            readBuffer[1] = (byte) (blockLen & 255);
            readBuffer[2] = (byte) (blockLen >>> 8 & 255);
            readBuffer[3] = (byte) ((char) -1 - blockLen & 255);
            readBuffer[4] = (byte) ((char) -1 - blockLen >>> 8 & 255);
            writeChunk(idatChunk, blockLen + 5);
        } while (remaining > 0);

        // The Adler-32 trailer, sumB in the high 16 bits, closes the zlib stream in a final 4-byte
        // IDAT, followed by the empty IEND chunk.
        writeIntToChunk(0, (sumB << 16) + sumA);
        writeChunk(idatChunk, 4);
        writeChunk(iendChunk, 0);
        pngLength = pngPos;
        // The returned srcPos is one past the last pixel byte consumed.
        return srcPos;
    }

    /**
     * Reads palettes once from the "p" stream: an unsigned count byte, then per palette an
     * unsigned length byte and length-1 shorts stored from index 1. An exception is swallowed and
     * leaves paletteReady false, so the next call tries again.
     */
    private static void loadPalettes() {
        if (paletteReady) {
            return;
        }

        try {
            openDataStream("p", 0L);
            int count;
            // Bytes above 127 come back negative; adding 256 restores the unsigned 0..255 value.
            if ((count = dataStream.readByte()) < 0) {
                count += 256;
            }

            paletteTable = new short[count][];

            for (int i = 0; i < count; ++i) {
                int length;
                if ((length = dataStream.readByte()) < 0) {
                    length += 256;
                }

                paletteTable[i] = new short[length];

                for (int j = 1; j < length; ++j) {
                    paletteTable[i][j] = dataStream.readShort();
                }
            }

            paletteReady = true;
        } catch (Exception e) {
        }
    }

    /**
     * Image.createImage decodes the PNG bytes data[offset..offset+length-1].
     */
    private static Image decodeImage(byte[] data, int offset, int length) {
        return Image.createImage(data, offset, length);
    }

    /**
     * Saves srcOffset as tileOffset and copies length bytes from there to backBuffer[0..length-1];
     * it has to run before encodePng so later transforms still have the original pixels.
     */
    private static void copyTileData(int srcOffset, int length) {
        tileOffset = srcOffset;
        for (int i = 0; i < length; ++i) {
            backBuffer[i] = imageBuffer[i + srcOffset];
        }

    }

    /**
     * Writes backBuffer's pixels to imageBuffer at tileOffset+headerLength in mirrored order,
     * keeping width and height. The source is read row by row; dest starts at the output position
     * of source pixel (0,0), moves by step per column and by skip after each row.
     */
    private static void blitTile(boolean flipX, boolean flipY) {
        rotated = false;
        int step = 1;
        int skip = 0;
        int dest = tileOffset + headerLength;
        int src = headerLength;
        if (flipX) {
            step = -1;
            // With flipX alone, dest starts at the first row's last pixel and walks left; after a
            // row it sits one before the row start, and skip = 2*width reaches the next row's last
            // pixel. With width 3: 2, 1, 0, then -1+6 = 5, 4, 3.
            dest += frameWidth - 1;
            if (!flipY) {
                skip = frameWidth * 2;
            }
        }

        // With flipY alone, dest starts at the last row and walks right, and skip = -2*width moves
        // it back to the start of the row above. With both flips skip stays 0 and dest walks
        // backward from the last pixel, a 180-degree turn.
        if (flipY) {
            dest += frameWidth * (frameHeight - 1);
            if (!flipX) {
                skip = -frameWidth * 2;
            }
        }

        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < frameWidth; ++col) {
                imageBuffer[dest] = backBuffer[src];
                dest += step;
                ++src;
            }

            dest += skip;
        }

    }

    // Copies the tile back with width and height swapped, also swapping the stored size fields
    private static void blitTileRotated(boolean flipX, boolean flipY) {
        // Writes the pixels transposed into a frame frameHeight wide and frameWidth tall. Plainly,
        // source row r, column c goes to r + c*frameHeight: colStep moves one output row down per
        // source column, and rowSkip returns to the top one column right. With width 3 and height
        // 2, row 0 lands at 0, 2, 4 and row 1 at 1, 3, 5.
        rotated = true;
        imageBuffer[tileOffset] = backBuffer[2];
        imageBuffer[tileOffset + 1] = backBuffer[3];
        imageBuffer[tileOffset + 2] = backBuffer[0];
        imageBuffer[tileOffset + 3] = backBuffer[1];
        int colStep = frameHeight;
        int rowSkip = -frameWidth * frameHeight + 1;
        int dest = tileOffset + headerLength;
        int src = headerLength;
        // Both flips: source (r, c) goes to output row frameWidth-1-c, column frameHeight-1-r, a
        // transpose across the other diagonal.
        if (flipX && flipY) {
            colStep = -frameHeight;
            rowSkip = frameHeight * frameWidth - 1;
            dest += frameWidth * frameHeight - 1;
        } else if (flipX) {
            rowSkip = -frameHeight * frameWidth - 1;
            dest += frameHeight - 1;
        } else if (flipY) {
            rowSkip = frameHeight * frameWidth + 1;
            colStep = -frameHeight;
            dest += frameHeight * (frameWidth - 1);
        }

        for (int row = 0; row < frameHeight; ++row) {
            for (int col = 0; col < frameWidth; ++col) {
                imageBuffer[dest] = backBuffer[src];
                dest += colStep;
                ++src;
            }

            dest += rowSkip;
        }

    }

    /**
     * Rebuilds the frame at tileOffset in the order mode selects and re-encodes it as PNG. Modes 4
     * and 5 mirror left-right and top-bottom, 2 turns 180 degrees, 1 and 3 turn a quarter
     * clockwise and counter-clockwise, 6 transposes and 7 transposes across the other diagonal.
     * Any other mode re-encodes the pixels already at tileOffset with rotated unchanged. Every
     * mode reads from backBuffer, so successive transforms never compound.
     */
    private static void applyTransform(int mode) throws Exception {
        int i = 0;

        while (true) {
            if (i >= headerLength) {
                switch (mode) {
                    case 1 -> blitTileRotated(true, false);
                    case 2 -> blitTile(true, true);
                    case 3 -> blitTileRotated(false, true);
                    case 4 -> blitTile(true, false);
                    case 5 -> blitTile(false, true);
                    case 6 -> blitTileRotated(false, false);
                    case 7 -> blitTileRotated(true, true);
                }

                // The PNG lands in imageBuffer[0..pngLength-1], and the caller must decode it
                // before the next encode overwrites it.
                encodePng(tileOffset);
                return;
            }

            // Bytes before headerLength, which are the header region, are copied back unchanged before
            // the pixels are rewritten in transformed order.
            imageBuffer[i + tileOffset] = backBuffer[i];
            ++i;
        }
    }

    // Finds the image of a group drawn with the given transform; 15 marks the end of a group's variants
    private static int findTileIndex(int group, int kind) {
        // indexShorts[46+group] is the group's first image. Searching stops at the requested
        // transform code, or at the terminator if that transform was never built.
        int index = indexShorts[46 + group];
        // Kind 0 returns the base image. With base 10 and variants 4 then 2,
        // imageTransforms[10]=4, [11]=2, [12]=15: kind 2 steps 10, 11, 12 and returns 12, while
        // kind 6 meets 15 at slot 12 and returns that last variant.
        if (kind != 0) {
            int code;
            do {
                if ((code = imageTransforms[index]) == 15) {
                    return index;
                }

                ++index;
            } while (code != kind);
        }

        return index;
    }

    /**
     * The size comes from the untransformed base image; drawTile swaps it itself for quarter-turn
     * transforms.
     */
    private static int getTileHeight(int group) {
        int index = findTileIndex(group, 0);
        return images[index].getHeight();
    }

    private static int getTileWidth(int group) {
        int index = findTileIndex(group, 0);
        return images[index].getWidth();
    }

    /**
     * Loads every frame of a group from the stream named "g" plus the group number, unless the
     * group's first slot already holds an image. Palettes load first because encodePng reads them.
     * Exceptions are swallowed, and slots not reached stay null.
     */
    private static void loadTileGroup(int group) {
        int i = indexShorts[35 + group];
        loadPalettes();
        if (images[i] != null) {
            return;
        }

        try {
            openDataStream("g" + group, 0L);

            // Frames run from indexShorts[35+group] up to the next group's start; readTileFrame
            // returns the next free slot.
            for (; i < indexShorts[35 + (group + 1)]; i = readTileFrame(i)) {
                loadingStep(2, i);
            }

            closeDataStream();
        } catch (Exception e) {
        }
    }

    /**
     * Clears every slot of the group, variants included, so the next loadTileGroup finds a null
     * first slot and reads the group again; the imageTransforms tags are rewritten then.
     */
    private static void unloadTileGroup(int group) {
        for (int i = indexShorts[35 + group]; i < indexShorts[35 + (group + 1)]; ++i) {
            images[i] = null;
        }
    }

    /**
     * Reads a frame header of unsigned 16-bit width and height and an unsigned palette byte, then
     * width*height pixel bytes, four per pixel when the palette byte is 255, into the end of
     * imageBuffer with one spare byte. A 16x8 frame reads 128 bytes starting at 49331-129 = 49202.
     * It returns the first free slot: index+1 without variants, index+count+1 with count of them.
     */
    private static int readTileFrame(int index) {
        try {
            frameWidth = dataStream.readUnsignedShort();
            frameHeight = dataStream.readUnsignedShort();
            paletteIndex = dataStream.readUnsignedByte();
            int size = (paletteIndex == 255 ? frameWidth * 4 : frameWidth) * frameHeight;
            int start;
            readFully(start = 49331 - size - 1, size, imageBuffer);
            rotated = false;
            // A copy goes to backBuffer so later transforms can rebuild the untouched pixels after
            // encodePng has moved srcPos.
            copyTileData(start, size);
            encodePng(start);
            // Decoding follows each encode at once because the next encodePng writes over
            // imageBuffer from index 0.
            images[index] = decodeImage(imageBuffer, 0, pngLength);
            int count;
            // Only the low 4 bits of the trailing byte count the transformed variants. The value
            // 15 is reserved as the group terminator in imageTransforms.
            if ((count = dataStream.readByte() & 15) > 0) {
                int[] transforms = new int[count];

                for (int t = 0; t < count; ++t) {
                    // Transform codes are read as signed bytes and passed unchanged to
                    // applyTransform.
                    transforms[t] = dataStream.readByte();
                }

                for (int t = 0; t < count; ++t) {
                    applyTransform(transforms[t]);
                    // Variants are stored right after the base image, and imageTransforms[index] tags the
                    // slot before each new image with the transform that produced it.
                    images[index + 1] = decodeImage(imageBuffer, 0, pngLength);
                    imageTransforms[index] = transforms[t];
                    ++index;
                }

                // The terminator sits in the last variant's slot, which findTileIndex returns when
                // a requested transform is absent.
                imageTransforms[index] = 15;
            }
        } catch (Exception e) {
        }

        return index + 1;
    }

    /**
     * Codes 1, 3, 6 and 7 yield quarter-turned images, so the base width and height are swapped
     * before the anchor offsets are taken; a 16x8 tile is then placed as 8 wide and 16 tall. The
     * final drawImage uses anchor 0, which MIDP treats as top-left.
     */
    private static void drawTile(int group, int x, int y, int anchor, int transform) {
        int tileWidth = getTileWidth(group);
        int tileHeight = getTileHeight(group);
        if (transform == 1 || transform == 3 || transform == 6 || transform == 7) {
            int swap = tileWidth;
            tileWidth = tileHeight;
            tileHeight = swap;
        }

        int drawX = x - anchorX(anchor, tileWidth);
        int drawY = y - anchorY(anchor, tileHeight);
        int index = findTileIndex(group, transform);
        paintGraphics.drawImage(images[index], drawX, drawY, 0);
    }

    /**
     * Prepares two sound slots, clears player, sets soundIndex to -1 and marks sound setup done.
     */
    private static void initSoundSlots() {
        player = null;
        soundIndex = -1;
        soundLoaded = new boolean[2];
        midiData = new byte[2][];

        for (int i = 0; i < 2; ++i) {
            soundLoaded[i] = false;
        }

        initialized = true;
    }

    /**
     * Reads the entries of one sound slot from the "s" stream, with indexInts[4+start] as
     * openDataStream's second argument; entry i has kind indexBytes[i] and byte length
     * indexInts[8+i].
     */
    private static void loadSound(int slot) {
        if (!initialized) {
            initSoundSlots();
        }

        // soundLoaded makes loading idempotent per slot. It is set only after every entry was read
        // without an exception.
        if (soundLoaded[slot]) {
            return;
        }

        // Each slot's range of sound entries comes from indexShorts; only kinds 1 and 11 are kept
        // in memory, and other entries are skipped in the stream.
        short start = indexShorts[746 + slot];
        short count = indexShorts[744 + slot];
        int size = indexInts[4 + start];

        try {
            openDataStream("s", size);

            for (int i = start; i < start + count; ++i) {
                loadingStep(3, i);
                byte kind = indexBytes[i];
                int len = indexInts[8 + i];
                switch (kind) {
                    case 1:
                    case 11:
                        short k = indexShorts[748 + i];
                        // Kept entries go to midiData at index indexShorts[748+i], replacing any
                        // array already there.
                        midiData[k] = new byte[len];
                        readFully(0, len, midiData[k]);
                        break;
                    default:
                        skipBytes(len);
                }
            }

            // Reached only when no read threw; after a failure the slot stays unloaded and the
            // next call reads all its entries again.
            soundLoaded[slot] = true;
        } catch (Exception e) {
        }
    }

    /**
     * Calls stopIfActive before releasing the slot's data, then, if the slot is loaded, sets to
     * null the midiData entry of each kind-1 entry and marks the slot unloaded so loadSound reads
     * it again. Does nothing before sound setup has run.
     */
    private static void unloadSound(int slot) {
        if (!initialized) {
            return;
        }

        stopIfActive(slot);
        if (soundLoaded[slot]) {
            short start = indexShorts[746 + slot];
            short count = indexShorts[744 + slot];

            for (int i = start; i < start + count; ++i) {
                byte kind;
                if ((kind = indexBytes[i]) == 1) {
                    short k = indexShorts[748 + i];
                    midiData[k] = null;
                }
            }

            soundLoaded[slot] = false;
        }
    }

}
