import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

// ============================================================
// MrGame
// Main GameCanvas. Holds the central state, resources and
// gameplay logic shared by all screens.
public class MrGame extends GameCanvas implements Runnable {

    // Background color used by the next text draw.
    public static int p_bgColor;
    public static int smoothtime;
    public static short[] p_indexTable2;
    // All game strings
    public static String[] p_allTexts = new String[122];
    // The Graphics being drawn onto
    public static Graphics p_activeGraphics;
    public static MrGame p_mrgame;
    public static int[] p_em_menuStack = new int[5];
    public static int p_em_stackPos;
    // Current highlighted row in the active menu (0..N-1).
    public static int p_em_currentMenuPointer;
    // Backing string of the current text input
    public static String p_textinputString;
    // Label index for the OK softkey
    public static int p_textinputOkLabel;
    // Time of the last keypress; the last typed character stays
    // underlined for a second after it.
    public static int p_textinputLastKeyTime;
    // Set once the intro logic has run
    public static boolean intro_done;
    // Cached rendered width of a worst-case 8-char string in the font
    public static int textinput_width;
    public static Random rand_randomi;
    public static short[] particle_types;
    public static Particle [] particles;
    public static int currentParticle;
    public static int particleCount;
    public static int[] scores;
    public static int score_next;
    public static int piece_animationTime;
    public static LuxorPiece [] pieces;
    public static int[] chainHeads;
    public static boolean insertionInProgress;
    // Index of the piece being inserted, or -1 if none.
    public static int insertion_piece;
    public static int spawnLastType;
    public static int[] ballCount;
    public static int[] warningBallCount;
    public static int[] insertionTable;
    public static int[] atanTable;
    public static byte[] pieceSort;
    public static int game_score;
    public static int worldOffsetX;
    public static int gGameTime;
    public static boolean survivalMode;
    public static short[] sineTable;
    public static short[] cosineTable;
    public static int[] game_survivalScores;

    // ============================================================
    public static class Particle {
        int type;
        int x;
        int y;
        int vx;
        int vy;
        // Origin
        int ox;
        int oy;
        int gfxtype;
        // Game time at which this particle becomes active. Used to
        // gate how long it stays on screen and to compute fade phase.
        int birthtime;
        int lifespan;
        // Palette index (0..6) for tinted particle types
        int color;
        // Update counter toward the next trail emission.
        int trail;
    }
    public static class LuxorPiece {
        int type;
        int image;
        int state;
        int chain;
        int node;
        int xpos;
        int ypos;
        int sx;
        int sy;
        int angle;
        int next;
        int distance;
        int offset;
        int velocity;
        int animationTimer;
        boolean inUse;
        boolean gap;
        boolean visible;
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
    public static int rand() { if(rand_randomi == null) rand_randomi = new Random(); return abs(rand_randomi.nextInt());}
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
    public static short[] allocSinCosTable(int a_unitySquared, boolean doHack) {
        short[] res = new short[512];
        // Output unity is 2^a_unitySquared. With 10, the internal 1.0 (2^30) is stored as 1024.
        int nBits = (30 - a_unitySquared);
        long last = 1073741824L;
        long next = 1073660973L;
        // With the offset, the peak value lands at index 128 instead of 0, a quarter-turn shift.
        // All writes wrap with &511.
        int offset = (doHack) ? 128 : 0;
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
    public static void particles_emit(int x, int y, int square_types, int gfx, int delay) {particles_emit(x, y, square_types, gfx, delay, 0, 0); }
    public static void particles_emit(int x, int y, int square_types, int gfx, int delay, int baseVX, int baseVY) {
        short[] av_off = particle_types;
        int square = 0;
        Particle[] line = particles;
        if (gfx > 6) gfx = 6;
        int burst_angle = 0;
        // Birth offset is row_html>>4, so delay adds delay*8, and each later particle adds field 2
        // /16 more. With delay 2 and field 2 = 32, births fall at +16, +18, +20.
        int row_html = (delay << 7);
        // Each type is a 16-short record in particle_types: 0 gfx type, 1 particle count, 2 birth
        // delay step, 3 particles per shared angle, 4 damping, 5 extra velocity mode, 6 base
        // lifespan, 7 cone radius, 8 gravity, 9 swirl, 10 jitter, 11 death emit type, 12 trail
        // interval, 13 trail emit type, 14 chained emit type, 15 random life range.
        int html_1 = (square_types << 4);
        int burst_size = av_off[html_1 + 1];
        int trail_position = av_off[html_1 + 2];
        while (burst_size > 0) {
            Particle fap = line[currentParticle];
            fap.type = square_types;
            fap.gfxtype = av_off[html_1];
            if (square == 0) // select new angle inside burst
                burst_angle = (rand0() & 511);
            // A new random angle is picked every field-3 particles, and the particles in between
            // share it.
            if ((++square) >= av_off[html_1 + 3])
                square = 0;
            {
                // several particles of a burst share the same direction
                int dX = rand0(), dY = 5000 + (dX % 5000);
                fap.vx = (sineTable[burst_angle] * dY) >> 10;
                fap.vy = (cosineTable[burst_angle] * dY) >> 10;
                dX = av_off[html_1 + 7];
                if (dX > 0) // userParticleConeRadius
                {
                    dX = rand0() % (dX << 8);
                    // Moves the spawn point a random distance below field7*256 along the burst
                    // direction.
                    fap.x = x + ((sineTable[burst_angle] * dX) >> 10);
                    fap.y = y + ((cosineTable[burst_angle] * dX) >> 10);
                } else { fap.x = x; fap.y = y; }
                // Damping is a 14-bit fraction: 16384 keeps the speed, 8192 halves it.
                fap.vx = (fap.vx * av_off[html_1 + 4]) >> 14; // userParticleDamping
                fap.vy = (fap.vy * av_off[html_1 + 4]) >> 14; // userParticleDamping
                switch (av_off[html_1 + 5]) // userParticleExtraVelType
                {
                    case 1:
                        // Modes 1 and 2 force the vertical speed up or down to at least 2000. Mode
                        // 3 keeps the magnitude but points it up.
                        fap.vy = -((abs(fap.vy) + 2000));
                        break;
                    case 2:
                        fap.vy = (abs(fap.vy) + 2000);
                        break;
                    case 3:
                        fap.vy = -(abs(fap.vy));
                        break;
                    case 4: // take over the velocity of the source
                        fap.vx = baseVX;
                        fap.vy = baseVY;
                        break;
                    default:
                        break;
                }
                fap.birthtime = gGameTime + (row_html >> 4);
                fap.ox = x; fap.oy = y;
                fap.color = gfx;
                dX = av_off[html_1 + 15]; // userParticleRandomLifeCount
                // Extra life is 0..field15-1, or 0..15 when field 15 is not positive (for
                // non-negative random values).
                dX = (dX > 0) ? rand0() % dX: (rand0() & 15);
                fap.lifespan = av_off[html_1 + 6] + dX;
                // Starts one short of the interval, so the first update already emits a trail.
                fap.trail = av_off[html_1 + 12] - 1; // trail interval
                // Ring buffer: the next slot is reused whatever it holds, so more than 1000 live
                // particles overwrite the oldest slots.
                currentParticle = (currentParticle + 1) % 1000; ++particleCount;
            }
            row_html += trail_position;
            if (--burst_size == 0) break;
        }
        int next = av_off[html_1 + 14];
        if (next >= 0) // emitCmdIndex
            particles_emit(x, y, next, gfx, delay);
    }
    public static void particles_update() 	{
        if(particleCount == 0) return; short[] av_off = particle_types; int x;
        Particle[] line = particles;int now = gGameTime;
        for(x = 0; x < 1000; x++) {
            Particle fap = line[x];
            // Particles with a future birthtime are skipped, so delayed bursts neither move nor
            // draw until born.
            if(fap.type < 0 || fap.birthtime > now) continue;
            int row_html = fap.type << 4;
            // On expiry the slot is freed. If field 11 is non-negative, it spawns a death burst
            // that inherits position, color and velocity.
            if(now >= fap.birthtime + fap.lifespan) {fap.type = -1; --particleCount; if ((row_html =
                    av_off[row_html + 11]) >= 0) // deathCmdIndex
                particles_emit(fap.x, fap.y, row_html, fap.color, 0, fap.vx, fap.vy);
                continue;
            }
            if((row_html = av_off[row_html + 12]) > 0) // trail interval
            {
                if((++fap.trail) == row_html)
                {
                    fap.trail = 0; particles_emit(fap.x, fap.y, av_off[fap.type*16+13], fap.color, 0, fap.vx, fap.vy);
                }
            }
            fap.x += fap.vx; fap.y += fap.vy; // apply velocity
            if((row_html = av_off[fap.type*16+9]) != 0)
            {
                // Swirl: velocity changes perpendicular to the offset from the origin, turning the
                // particle around its emission point.
                fap.vy -= ((((fap.ox - fap.x) >> 7) * row_html) >> 14);
                fap.vx += ((((fap.oy - fap.y) >> 7) * row_html) >> 14);
            }
            if((row_html = av_off[fap.type*16+10]) != 0)
            {   // random jitter
                fap.vx += ((((rand0() & 0xfff) - 2047) * row_html) >> 14);
                fap.vy += ((((rand0() & 0xfff) - 2047) * row_html) >> 14);
            }
            // Gravity adds field8*150/16384 to vy on each update.
            if((row_html = av_off[fap.type*16+8]) != 0) fap.vy += ((150 * row_html) >> 14);
        }
    }
    public static void particles_paint() 	{
        if(particleCount == 0) return; int len; int femme;int now = gGameTime;
        Particle[] line = particles;
        for(int i = 0; i < 1000; ++i )
        {
            Particle fap = line[i];
            if(fap.type < 0 || fap.birthtime > now) continue;
            // age as a fraction of the lifespan, 0..256
            if((len = ((now - fap.birthtime) << 8) / fap.lifespan) > 256) len = 256;
            // World to screen: multiplying by 33/65536 divides by about 1986. World y 158876 maps
            // to screen row 0.
            int x = (((fap.x - worldOffsetX) * 33) >> 16), y = (((fap.y - 158876) * 33) >> 16);
            femme = fap.gfxtype;
            switch(femme) { default: break; case 2: gfx_drawImage(73+(i&3), x, y, 3, 0); break;
                case 3: gfx_drawImage(77+(i&3), x, y, 3, 0); break;
                case 4: gfx_drawImage(76, x, y, 3, 0); break;
                case 12: gfx_drawImage(89+(fap.color<<1)+fap.color, x, y, 3, 0); break;
                case 7: gfx_drawImage(176, x, y, 3, 0); break;
                case 13:
                    if((rand0() & 3) != 0)
                        gfx_drawImage(96+(fap.color<<1)+fap.color+((len*3)>>8), x, y, 3, 0);
                    break;
                case 14:
                    if((rand0() & 1) == 0)
                        gfx_drawImage(96+(((len*3)>>8)), x, y, 3, 0);
                    break;
                case 15: gfx_drawImage(81+(i&3), x, y, 3, 0); break;
                case 8: gfx_drawImage(78+(i&1), x, y, 3, 0); break;
                case 11:
                    if(len < 128 || (rand0() & 1) != 0)
                        gfx_drawImage(120+(fap.color<<3)+((((gGameTime-fap.birthtime)/80)&3)), x, y, 3, 0);
                    break;
                case 6:
                    gfx_drawImage(120+(fap.color<<3)+(((gGameTime - fap.birthtime)/80)&3), x, y, 3, 0);
                    break;
                case 5:
                    gfx_drawImage(120+(fap.color<<3)+(((gGameTime - fap.birthtime)/80)&3), x, y, 3, 0);
                    break;
                case 9:
                    gfx_drawImage(85+(((len ^ (rand0() & 63)) >> 6)), x, y, 3, (len >> 1) & 3);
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
        int temp; int nextBaseID = imageArrayID;
        int xpos = x;
        int ypos = y;
        int extendX = hSpacing;
        // Digits are drawn right to left, so start from the right edge
        switch (anchor) { case 1: case 3: case 17: case 33:
            xpos += number_getWidth(digits, nextBaseID, extendX) >> 1; break;
            case 4: case 6: case 20: case 36:
                xpos += number_getWidth(digits, nextBaseID, extendX);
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
            temp = digits % 10;
            digits = digits / 10;
            gfx_drawImage(nextBaseID+temp, xpos, ypos, anchor, 0);
            xpos -= (gfx_getImageWidth(nextBaseID+temp) + extendX);
        }while(digits > 0);
    }
    // Display width (in pixels) of a multi-digit number rendered with imageArrayID.
    public static int number_getWidth(int digits, int imageArrayID, int hSpacing){
        int temp=0; int nextBaseID = imageArrayID; int extendX = hSpacing;
        // Spacing is added after every digit, including the last. With spacing -1, a three-digit
        // number is its three image widths minus 3.
        do{temp += (gfx_getImageWidth(nextBaseID+(digits % 10)) + extendX); digits = digits / 10;}
        while(digits > 0);
        return temp;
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
}
