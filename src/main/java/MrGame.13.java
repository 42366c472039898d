import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
    public static Graphics p_activeGraphics;

    public static int p_bgColor;
    public static String[] p_allTexts = new String[122];
    public static int[] hs_data_int;
    public static int gametime;
    public static int timeAccu;

    public static int p_tb_lineCount;
    public static int loading_startTime;
    public static short[] particle_types;
    public static int shooter_maxX;
    public static int shooter_minX;
    public static short[] shooter_nbc;
    public static int map_selectedLevel;
    public static boolean map_loaded;
    public static boolean dialog2_showing;
    public static int dialog2_line;
    public static int dialog2_timer;
    public static boolean dialog2_showinfo;
    public static int dialog2_val1; // maxCombo
    public static int dialog2_val2; // maxChain
    public static int dialog2_val3; // gamescore
    public static int dialog2_val4; // highscore value
    public static boolean dialog2_highscore; // highscore text
    public static int dialog_timeout;
    public static int dialog_startTime;
    public static boolean dialog_showing;
    public static Particle[] agents;
    public static int currentAgent;
    public static int game_level;
    public static int game_stage;
    public static int game_stageLoaded;
    public static int game_state;
    public static int game_unlockedLevel;
    public static int game_level_maxCombo;
    public static int game_level_maxChain;
    public static int game_score;
    public static int numLivesLeft;
    public static int game_high_score;
    public static int worldOffsetX;
    public static int minWorldOffsetX;
    public static int maxWorldOffsetX;
    public static int midWorldOffsetX;
    public static int extralifetimer;
    public static int fill_color;
    public static int corner_image;
    public static int overlay_image;
    public static int tileset_image;
    public static boolean gameGroupLoaded;
    public static boolean gameSoundsLoaded;
    public static boolean ringsLoaded;
    public static int gGameTime;
    public static int gGameFrame;
    public static boolean survivalMode;
    public static int[] ballColors;
    public static short[] sineTable;
    public static short[] cosineTable;
    public static boolean parallaxActive;
    public static boolean bonusLevel;
    public static int doorTime;
    public static boolean doorOpen;
    public static short[] trackTileBuffer;
    public static boolean gameIntroShowed;
    public static byte[] level_remap;
    public static int[] game_survivalScores;
    public static int[] rand0_array;
    public static short rand0_0;
    public static short rand0_1;
    public static short rand0_2;
	public static int screen_minx;
	public static int screen_miny;
	public static int screen_width;
	public static int screen_height;
	public static int screen_old_width;
	public static int screen_old_height;
	public static byte[] p_options;

    public static class Particle {
        int type;
        int x;
        int y;
        int vx;
        int vy;
        int ox;
        int oy;
        int gfxtype;
        int birthtime;
        int lifespan;
        int color;
        int trail;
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
        dialog2_val1 = game_level_maxCombo;
        dialog2_val2 = game_level_maxChain;
        dialog2_val3 = game_score;
        dialog2_val4 = game_high_score;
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
        int select = param;
        switch(select) {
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
        int nW = number_getWidth(value, 0, -1);
        int f0H = gfx_getFontHeight(0);
        if(f0H < 14) {
            f0H = 14;
        }
        if((strWidth + nW + 4) < w) {
            if(drawing) {
                gfx_drawString(512, str, x, y, 20);
                paintNumber(x+w, y, value, false);
            }
        return(f0H);
        } else {
            // too wide for one line: label and number centred on two lines
            if(drawing) {
                gfx_drawString(512, str, (x + ((w - strWidth)>>1)), y, 20);
                paintNumber((x + w) - ((w - nW)>>1), y + f0H, value, false);
            }
            return(2 * f0H);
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
            int contentHeight = dialog_drawLine(p_allTexts[110], dialog2_val1, x, y, w, false); // Max Combo
            contentHeight += dialog_drawLine(p_allTexts[111], dialog2_val2, x, y, w, false); // Max Chain
            contentHeight += dialog_drawLine(p_allTexts[112], dialog2_val3, x, y, w, false);
            if(dialog2_highscore) {
                contentHeight += gfx_getFontHeight(0);
            } else {
                contentHeight += dialog_drawLine(p_allTexts[113], dialog2_val4, x, y, w, false);
            }
            // The lines are measured first, and the spare height is split into four gaps. Half a
            // gap goes above the first line and one gap after each of the next three, with the
            // divider centred in the gap after Max Chain. Example: h 234 and four 14-pixel lines
            // leave 178, so spacing is 44. If the lines need more than h, spacing turns negative
            // and lines overlap.
            int spacing = (h - contentHeight) / 4; // dist between lines
            int lineY = y + spacing / 2;
            lineY += dialog_drawLine(p_allTexts[110], dialog2_val1, x, lineY, w, true) + spacing; // Max Combo
            lineY += dialog_drawLine(p_allTexts[111], dialog2_val2, x, lineY, w, true); // Max Chain
            p_activeGraphics.setColor(0x00724018);
            p_activeGraphics.fillRect(x + 1, lineY + (spacing>>1) - 1, w - 2, 3);
            p_activeGraphics.fillRect(x, lineY + (spacing>>1), w, 1);
            p_activeGraphics.setColor(0x00f1a73f);
            p_activeGraphics.fillRect(x + 1, lineY + (spacing>>1), w - 2, 1);
            p_activeGraphics.setColor(0x00ffffff);
            lineY += spacing;
            lineY += dialog_drawLine(p_allTexts[112], dialog2_val3, x, lineY, w, true);
            lineY += spacing;
            p_activeGraphics.setColor(0x00fee048);
            if(dialog2_highscore) {
                gfx_drawString(512, p_allTexts[114], 120, lineY, 17);
                return;
            } else {
                dialog_drawLine(p_allTexts[113], dialog2_val4, x, lineY, w, true);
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
        shooter_nbc = null;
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
}
