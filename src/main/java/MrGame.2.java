import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MrGame extends GameCanvas implements Runnable {
    public static int p_pngpos;
    public static int p_pngsize;
    public static boolean p_hasalpha;

    public static final byte[] CHUNK_IHDR;
    public static final byte[] CHUNK_PLTE;
    public static final byte[] CHUNK_tRNS;
    public static final byte[] CHUNK_IEND;
    public static final byte[] CHUNK_IDAT;

    static {
        CHUNK_IHDR = "IHDR".getBytes();
        CHUNK_PLTE = "PLTE".getBytes();
        CHUNK_tRNS = "tRNS".getBytes();
        CHUNK_IEND = "IEND".getBytes();
        CHUNK_IDAT = "IDAT".getBytes();
    }
    public static short[][] p_globalPalettes;
    public static boolean p_gp_loaded = false;
    public static byte[] p_temptable = new byte[0x1000];
    public static byte[] p_pngtable = new byte[11783];
    public static int p_pngloader_palindex;
    public static boolean p_pngloader_swapxy;
    public static int p_pngloader_xres;
    public static int p_pngloader_yres;
    public static byte[] p_tempimage = new byte[11783];
    public static int p_pngloader_flen;
    public static int p_pngloader_spos;
    public static Image[] p_allImages = new Image[162];
    public static int[] p_gfx_typetable_fake = new int[162];
    public static int p_pngloader_imagedatapos;

    public static byte[] p_indexTable1;
    public static short[] p_indexTable2;
    public static int[] p_indexTable3;
    public static DataInputStream p_currentFile;
    public static Graphics p_activeGraphics;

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
            int dataLength = dataSize;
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
    // ---------------------------- end png encoder ----------------------------

    // ---------------------------- start sound-system ----------------------------
    public static boolean[] p_soundGroupLoaded;
    public static int sfx_currentpriority;
    public static int sfx_currentindex;
    public static byte[][] mediasounds;
    public static PlayerListener p_playerListener = new PlayerListener() {
        public final void playerUpdate(Player player, String event, Object eventData) {
        }
    };
    public static Player lastSound;
    public static boolean p_soundSystemInited = false;
    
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

    // ---------------------------- end sound-system ----------------------------
}
