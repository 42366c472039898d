import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
    public static Graphics p_activeGraphics;    
    public static String[] p_allTexts = new String[122];
    public static int p_bgColor;
    public static int p_tb_lineCount;    
    public static LuxorPiece[] pieces;    
    public static int[] chainHeads;
    /** True while a bonus level is played */
    public static boolean bonusLevel;        
    public static int startBallsTime;
    public static byte[] mapdata;
    public static int smoothtime = 0;
    public static int tileset_image;
    /** Chain that holds the bonus scarab */
    public static int bonusScarab;    
    public static int path[];
    public static int rules_winCondition;
    public static int rules_viseGroupCount;
    public static int rules_viseMaxSpeed;
    public static int path_distance;
    public static int path_length;
    public static boolean bullet_visible;
    public static boolean dialog2_showing;
    public static int dialog2_line;
    public static int game_high_score = 0;
    public static int game_score2 = 0;    
    public static int game_state;    
    public static int numCoins;
    public static int numLivesLeft;
    /** Pieces screen position offset */
    public static int worldOffsetX;
    public static int pathSpawnDistance;
    public static boolean warningActive;
    public static int winDistance;
    public static int pyramidAnimationFrame;
    /** The next chain to spawn. Increased by one each time a line is spawned, 0-2 */
    public static int nextChain;
    public static int spawnLastType;
    public static int shooter_X;
    public static int extralifetimer;
    public static int newChainWarningTime;
    public static int newChainWarningState;
    public static int gGameTime;
    public static int doorTime;
    public static int numCollapses;
    public static short[] trackTileBuffer;
    public static int trackTileBufferEnd, trackTileBufferOverlayStart,
            trackTileBufferDetailStart;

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
                    int wl = gfx_stringWidth(512, p_allTexts[104]) >> 1;
                    gfx_drawImage(37, 87 - wl, 74, 0x14, 0);
                    gfx_drawImage(37, 131 + wl, 74, 0x14, 0);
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
        		boolean sp = false;
        		if (dialog2_line > 0)
        			sp = true;
        		
        		boolean snm = false;
        		if (dialog2_line < p_tb_lineCount - 1)
        			snm = true;
                em_paintScrollArrows(sp, snm);
            }
        }        
    }

    public static byte[] p_options;
    public static int progressX;

    // bonus parameters
    public static boolean survivalMode;

    public static int screen_minx;
    public static int screen_miny;
    public static int screen_width;
    public static int screen_height;
    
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
    	int p1 = x2 > x1 ? (x2 - x1) : (x1 - x2);
    	int p2 = y2 > y1 ? (y2 - y1) : (y1 - y2);
    	
    	// The shorter side is weighted 441/1024 and the longer 967/1024, or 1007/1024 when the
    	// shorter is under a sixteenth of the longer. For deltas (3, 4) this gives (3*441 + 4*967)
    	// >> 10 = 5. The sum stays below 2^31 only while the larger delta is under about
    	// 1,480,000.
    	if (p1 < p2) {
    		if (p2 < (p1 << 4)) { 
    			return ((p1 * 441) + (p2 * 967)) >> 10;
    		} else {
    			return ((p1 * 441) + (p2 * 1007)) >> 10;
    		}
    	} else {
    		if (p1 < (p2 << 4)) {
    			return ((p2 * 441) + (p1 * 967)) >> 10;
    		} else {
    			return ((p2 * 441) + (p1 * 1007)) >> 10;
    		}
    	}
    }    
    
    public static void paintNumber(int x, int y, int num, boolean highlight)
    {
        y += 3;
        final int wgameactual = 10;
        // A do-while loop so that 0 still prints one digit. Digits are drawn least significant
        // first, moving left 10 pixels each time, so x is the right edge of the number.
        do
        {
            final int value = num % 10;
            num /= 10;
            gfx_drawImage(value, x, y, 24, 0);
            x -= wgameactual;
        }
        while (num > 0);
        if (highlight)
        {
            // After the loop, x is one step past the leftmost digit, so the highlight sits left of
            // the number.
            gfx_drawImage(48, x - 3, y - 3, 24, 0);
        }
    }

    public static int paintnumberx;
    public static int paintnumbery;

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
			int score = game_score2;

			// Strictly greater, so equalling the high score does not highlight.
			final boolean highlight = game_score2 >
												game_high_score;
			
			paintNumber(238, 1, score, highlight);
		}
	}

	public static void paintStatus()
	{
		int d0 = 16;
        int d1 = 283;
        gfx_setClip(0, 0, 240, 299);
		// Status bar background
		for (int i = 0; i < 240; i += d0)
		{			
			gfx_drawImage(50, i, d1, 20, 0);
		}
		int textanimy = 8;
		int d5 = d1 + textanimy;
		int textx = 7;
		gfx_drawImage(49, textx, d1, 20, 0);
		textx += 20;
		
		// Story Level or Survival
		if (!survivalMode)
		{
			gfx_drawImage(52, textx, d5, 6, 0);
			textx += 30;
            int lives = 0;
            if (numLivesLeft > 0)
                lives = numLivesLeft;
			
			number_draw(lives, textx, d5, 6, 38, 0);
			textx += 18;
			gfx_drawImage(51, textx, d5, 6, 0);
			textx += 14;
			
            // Only the remainder of gems modulo 20 is shown.
            int numberOfCollectedGems = numCoins % 20;
            number_draw(numberOfCollectedGems, textx, d5, 6, 38, 0);
			progressX = textx + 10 + 7 + 1;
			int progBarY = d1 + 4;
			int gametime_actualwidth = 233;
			int w = gametime_actualwidth - progressX;
            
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
			int progBarY2 = progBarY + h;
            // With h = 6 the thickness is 1, so the four colour lines fill rows 1 to 4 of the
            // 6-row interior.
            int threadhickness = h >> 2;
            if(threadhickness<1) threadhickness=1;
            // draw the game progress in the score bar
			{
                // If rules_winCondition is 0 and numCollapses is non-negative, the full bar is
                // drawn and no division takes place.
                if (numCollapses < rules_winCondition)
                {    
                    int w1 = w * numCollapses / rules_winCondition;
                    //  color_line 1
                    p_activeGraphics.setColor(0xD29D18);
                    p_activeGraphics.fillRect(barX, progBarY, w1, threadhickness);
                    progBarY += threadhickness;
                    //  color_line 2
                    p_activeGraphics.setColor(0xF8CE30);
                    p_activeGraphics.fillRect(barX, progBarY, w1, threadhickness);
                    progBarY += threadhickness;
                    if (progBarY < progBarY2)
                    {
                        //  color_line 3
                        p_activeGraphics.setColor(0xFFF3C5);
                        p_activeGraphics.fillRect(barX, progBarY, w1, threadhickness);
                        progBarY += threadhickness;
                    }
                    if (progBarY < progBarY2)
                    {
                        //  color_line 4
                        p_activeGraphics.setColor(0xEEAC06);
                        p_activeGraphics.fillRect(barX, progBarY, w1, threadhickness);
                        progBarY += threadhickness;
                    }
                }
                else
                {
                    //  color_line 1
                    p_activeGraphics.setColor(0xE0C842);
                    p_activeGraphics.fillRect(barX, progBarY, w, threadhickness);
                    progBarY += threadhickness;
                    //  color_line 2
                    p_activeGraphics.setColor(0xFEDF01);
                    p_activeGraphics.fillRect(barX, progBarY, w, threadhickness);
                    progBarY += threadhickness;
                    if (progBarY < progBarY2)
                    {
                        //  color_line 3
                        p_activeGraphics.setColor(0xFED101);
                        p_activeGraphics.fillRect(barX, progBarY, w, threadhickness);
                        progBarY += threadhickness;
                    }
                    if (progBarY < progBarY2)
                    {
                        //  color_line 4
                        p_activeGraphics.setColor(0xA58F56);
                        p_activeGraphics.fillRect(barX, progBarY, w, threadhickness);
                        progBarY += threadhickness;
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
		paintDesertBackground();
    }
    
    public static void paintTrackTileBuffer(int scrollx, int layerId)
    {
        int detailCount;
        int detailIndex;        
        // Layer 0 covers entries [0, overlayStart), layer 1 covers [overlayStart, detailStart),
        // and any other id covers [detailStart, end). fillTrackTileBuffer sets detailStart equal
        // to end, so that last range is empty.
        switch (layerId)
        {
            default: // details
				detailIndex = trackTileBufferDetailStart;
				detailCount = trackTileBufferEnd - detailIndex;
				break;
            case 0: // background
                detailIndex = 0;
                detailCount = trackTileBufferOverlayStart;
                break;
            case 1: // overlay
                detailIndex = trackTileBufferOverlayStart;
                detailCount = trackTileBufferDetailStart - detailIndex;
                break;
            
        }

        // Buffer offsets are kept as entry counts, and each entry is three shorts (tile id, x, y).
        detailIndex *= 3;
        int scrolly = -81;
        final short[] trackTileBuffer = MrGame.trackTileBuffer;        
        int tileset_image = MrGame.tileset_image;
        while (--detailCount >= 0)
        {
            int tid = trackTileBuffer[detailIndex++];
            int x = trackTileBuffer[detailIndex++] + scrollx;
            int y = trackTileBuffer[detailIndex++] + scrolly;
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
        int g = 0;
        final short[] trackTileBuffer = MrGame.trackTileBuffer;        
        int dy = 33;
        int screenx, screeny;
        screeny = 0;
        int segmentHeight = 18;
        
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
                    trackTileBuffer[g++] = (short) tid;
                    trackTileBuffer[g++] = (short) screenx;
                    trackTileBuffer[g++] = (short) screeny;
                }
                
                int data0 = mapdata[i + 165];
                // Each low-nibble bit adds an edge tile (64 to 67) offset by 18 pixels within the
                // cell.
                if ((data0 & 1) != 0)
                {
                    trackTileBuffer[g++] = 64;
                    trackTileBuffer[g++] = (short) screenx;
                    trackTileBuffer[g++] = (short) (screeny + segmentHeight);                    
                }
                if ((data0 & 2) != 0)
                {
                    trackTileBuffer[g++] = 65;
                    trackTileBuffer[g++] = (short) screenx;
                    trackTileBuffer[g++] = (short) screeny;
                }      
                if ((data0 & 4) != 0)
                {
                    trackTileBuffer[g++] = 66;
                    trackTileBuffer[g++] = (short) (screenx + segmentHeight);
                    trackTileBuffer[g++] = (short) (screeny + segmentHeight);                    
                }
                if ((data0 & 8) != 0)
                {
                    trackTileBuffer[g++] = 67;
                    trackTileBuffer[g++] = (short) (screenx + segmentHeight);
                    trackTileBuffer[g++] = (short) (screeny);                    
                }                                
                i++;
                screenx += dy;
            }
            screeny += dy;
        }
        // The background range must close before overlay entries are appended, because pieces are
        // drawn between the two layers.
        MrGame.trackTileBufferOverlayStart = g / 3;   
        // Overlay tiles from the upper nibble of the second map layer
        i = 0;        
        screeny = 0;        
        for (int y = 0; y < 11; y++)
        {
            screenx = 0;            			
            for (int x = 0; x < 15; x++)
            {
                int data1 = mapdata[i + 165];
                // Upper-nibble values 1 to 15 select overlay tiles 68 to 82. A value of 0 means no
                // overlay.
                int tid = (data1 >> 4) & 15;                                                    
                if (tid != 0)
                {                
                    trackTileBuffer[g++] = (short) (67 + tid);
                    trackTileBuffer[g++] = (short) screenx;
                    trackTileBuffer[g++] = (short) screeny;                    
                }
                i++;
                screenx += dy;
            }                        
            screeny += dy;
        }
        MrGame.trackTileBufferDetailStart = g / 3;   
        MrGame.trackTileBufferEnd = g / 3;   
    }

    public static void paintPyramid()
    {
        int screenx, screeny;
        screenx = mapdata[331];
        screeny = mapdata[330];
        screenx = ( -worldOffsetX * 0x21 >> 16) + 33 * screenx;
		screeny = -80 + 33 * screeny;
        int obj = 69;
        // Pyramid states above 2 all use image 72.
        switch (mapdata[332])
        {
            case 0:
                break;
            case 1:
                obj += 1;
                break;
            case 2:
                obj += 2;
                break;
            default:
                obj += 3;
                break;
        }
        screenx -= 4;
        screeny -= 4;
        gfx_drawImage(obj, screenx, screeny, 0x14, 0);    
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
                int newSpawnedHead = spawnSegment(rules_viseGroupCount, rules_viseMaxSpeed);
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
                        int endMarkerX = worldOffsetX;
                        backset = endMarkerX - nx;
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
                        int endMarkerX = worldOffsetX;
                        backset = nx - (endMarkerX + 476400);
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
                    piece_updatePositions(newSpawnedHead, backset);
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
		int d2 = -1;
		for (int chainIdx = 0; chainIdx < 3; chainIdx++)
		{
			int segmentHead = chainHeads[chainIdx];
			// Strict comparison, so ties keep the lower chain index. Heads with negative distance
			// are never chosen, and -1 means no chain is active.
			if (segmentHead >= 0 &&
								  (pieces[segmentHead].distance > d2))
			{
				d2 = pieces[segmentHead].distance;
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
        int spawnOffset = path_distance - winDistance;
		int length = MAX_BUTTERFLY_LENGTH;
		bonusScarab = nextChain;
        int typ = 0x7;
		piece_insertInChain(nextChain, 0, typ, false, false);
		for (int i = 1; i < length; i++)
		{
			typ = 0xb;
			int n = piece_insertInChain(nextChain, i, typ, false, false);
			// length * 2 / 3 = 7, so pieces 7 to 10 use the next image.
			if (i >= (length * 2 / 3))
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
}
