import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
	public static class LuxorPiece
	{
		int type;
		int image;
		int state;
		int chain;
		int node; //last node passed through
		int xpos, ypos, sx, sy;
		int angle; //0-359
		int next;  // next piece in the chain, or -1
		int distance; //distance along the path
		int offset;
		int velocity;
		int animationTimer;
		boolean inUse;
		boolean gap;
		boolean visible;
	}

	public static LuxorPiece[] pieces;
	public static int[] chainHeads;
	public static boolean insertionInProgress;

	/** time the current insertion started */
	public static int insertion_time;
	public static boolean insertion_after;

	/** piece being inserted, or -1 */
	public static int insertion_piece;

	public static int [] insertionTable;
	public static int [] atanTable;

	/** piece indices sorted by ypos for drawing */
	public static byte[] pieceSort;

	/*==================================================
	 * rules for loaded stage
	 *================================================== */

	/** vise rule: maximum speed */
	public static int rules_viseMaxSpeed;

	/** vise rule: speed at the start of the middle section */
	public static int rules_viseMidMaxSpeed;

	/** vise rule: speed at the end of the middle section */
	public static int rules_viseMidMinSpeed;

	/** vise rule: minimum speed */
	public static int rules_viseMinSpeed;

	/** collapses needed to win */
	public static int rules_winCondition;

	/* ---------------------------------------------------------------------------
	 * map data
	 * --------------------------------------------------------------------------- */

	public static int numOverlayPaths;
	public static int overlayPathIndex;

	public static int numUndergroundPaths;
	public static int undergroundPathIndex;

	public static int numNoCollisionZones;
	public static int noCollisionZoneIndex;

	/*==================================================
	 * game state and logic
	 *================================================== */

	public static int game_state;

	public static int numCollapses;

	public static int chainReaction;

	/** position of left side of display relative to world */
	public static int worldOffsetX;

	/** piece distance where the middle section of the path starts */
	public static int pathMidStartDistance;

	/** piece distance where the middle section of the path ends */
	public static int pathMidEndDistance;

	public static int winDistance;

	public static int [] path;

	/** total distance along the path */
	public static int path_distance;
	public static int path_length;

	/** effect being processed */
	public static int effectType;

	/** moment the effect is no longer applied */
	public static int effectExpiration;

	/** target speed while the effect is in place */
	public static int effectTargetVel;

	public static byte[] mapdata;

	public static boolean loseLevel;

	public static int gGameTime;
	public static int gGameFrame;

	public static int getAngle(int dx, int dy)
	{
		if(dx != 0)
		{
			int ret;

			// ratio dy/dx in 1/32768 units
			int adx = abs((dy << 15) / dx);

			int i = 0, a = 90;

			// The angle is quantized to steps of 15 degrees. It starts at 90 and drops one step
			// for each threshold in atanTable that the ratio falls below, and at most 6 steps are
			// taken.
			while(i < 6 && adx < atanTable[i])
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
	      if(p[i].state == 6)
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

	public static int piece_move(int index, int sn, int dpx, int dpy, int dir)
	{
		if(dir == 0 || sn < 0)
	    {
	      return sn;
	    }

	    LuxorPiece[] p = pieces;
	    int dv  = dir;

	    if(dv < 0)
	    {
	      dv = -dv;
	    }
	    // path holds x,y pairs, so node sn lies at indices 2sn and 2sn+1. sn is the node being
	    // moved toward.
	    int pdx = path[sn  << 1];
	    int pdy = path[(sn << 1) + 1];

	    int mnp = path.length >> 1;

	    while(dv != 0)
	    {
	      dv  = move(index, dpx, dpy, pdx, pdy, dv);

	      if(p[index].xpos == pdx && p[index].ypos == pdy)
	      {
	        // When a node is reached, the target moves to the next node in the direction of
	        // travel. Running past the last node returns -1.
	        sn = sn + (dir > 0 ? 1 : -1);

	        if(sn < 0)
	        {
	          break;
	        }
	        else if(sn >= mnp)
	        {
	          return -1;
	        }
	        else
	        {
	          pdx = path[sn << 1];
	          pdy = path[(sn << 1) + 1];
	        }
	        dpx = p[index].xpos;
	        dpy = p[index].ypos;
	      }
	    }
	    //undo sn++ or --
	    p[index].node = dir > 0 ? sn - 1 : sn;
	    // Moving back before node 0 pins the piece to the path start and resets its velocity to
	    // rules_viseMaxSpeed.
	    if(p[index].node < 0)
	    {
	      p[index].node = 0;
	      p[index].xpos = path[0];
	      p[index].ypos = path[1];
	      p[index].velocity = rules_viseMaxSpeed;
	    }

	    return sn;
	  }

	public static int move(int index, int sx, int sy, int dx, int dy, int dist)
	{
		int dv = 0;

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
	      dv   = dist - d;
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
	          dv = dist - calcDistance(sx, sy, nx, ny);
	          if(dv < 0)
	          {
	        	  dv = 0;
	          }
	        }
	      }
	    }
	    pieces[index].xpos = nx;
	    pieces[index].ypos = ny;

	     return dv;
	  }

	public static boolean piece_canCollide2(int index, int x, int y)
	{
		int i, mue, mul;

		int [] data = path;

		int a, c;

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
			mue = (mapdata[j++] & 0xFF);
			mul = (mapdata[j++] & 0xFF);

			if(pieces[index].node >= mue && pieces[index].node < mul)
			{
				return false;
			}

			// piece is just before a zone: compare x against the zone's start and end nodes
			if(pieces[index].node == mue - 1)
			{
				a = data[(mue << 1)];
				c = data[(mul << 1)];

				if(a > c)
				{
					if(x <= a)
						return false;
					if(pieces[index].xpos <= a + 16880 && (x <= pieces[index].xpos || pieces[index].type == 7))
						return false;
				}
				else if(a < c)
				{
					if(x >= a)
						return false;
					if(pieces[index].xpos >= a - 16880 && (x >= pieces[index].xpos || pieces[index].type == 7))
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

	public static boolean piece_isNoCollisionZone(int sn)
	{
		int mue, mul, i, j = noCollisionZoneIndex;

		if(sn < 0 || sn >= path_length - 2)
		{
			return true;
		}
		if(piece_isNodeUnderground(sn))
		{
			return true;
		}

		for (i = 0; i < numNoCollisionZones; i++)
		{
			mue = (mapdata[j++] & 0xFF);
			mul = (mapdata[j++] & 0xFF);

			if(sn >= mue && sn < mul)
			{
				return true;
			}
		}

		return false;
	}

	 public static boolean piece_isNodeUnderground(int sn)
		{
			int mue, mul, i, j = undergroundPathIndex;

			for (i = 0; i < numUndergroundPaths; i++)
	        {
				mue = (mapdata[j++] & 0xFF);
				mul = (mapdata[j++] & 0xFF);
	          if(sn >= mue && sn < mul)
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
		int mue, mul, i, j = overlayPathIndex;

		for (i = 0; i < numOverlayPaths; i++)
        {
			mue = (mapdata[j++] & 0xFF);
			mul = (mapdata[j++] & 0xFF);
          if(pieces[index].node >= mue && pieces[index].node < mul)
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
	      if(!p[i].inUse || p[i].state == 6 || p[i].state == 11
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

	    byte [] i = pieceSort;

	    // sort draw order by ypos
	    int n = 1;
	    while (n < 120)
	    {
	        if (p[i[n]].ypos >= p[i[n-1]].ypos)
	            n++;
	        else
	        {
	            byte temp = i[n];
	            i[n] = i[n-1];
	            i[n-1] = temp;
	            if (n > 1)
	                n--;
	            else
	                n++;
	        }
	    }
	  }

	 public static void piece_paint(boolean no)
	  {
	    byte b = -1;

	    LuxorPiece [] p = pieces;
	    byte [] i = pieceSort;

	    int wx = ((worldOffsetX * 33) >> 16);

	    for (int n = 0; n < 120; n++)
	    {
	      byte pi = i[n];
	      // Each call draws only the pieces whose overlay flag equals no.
	      if(!p[pi].visible || piece_isOnOverlay(pi) != no)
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
	    	  else if(p[pi].state >= 1 && p[pi].state <= 3)
	    	  {
	    		  // drawn last, on top
	    		  b = pi;
	    	  }
	    	  else
	        {
	          gfx_drawImage(p[pi].image, ix, iy, 20, 0);
	        }
	      }
	    }

	    if(b >= 0)
	    {
  	    	      int ix = p[b].sx - wx;
	    	      int iy = p[b].sy;
		        gfx_drawImage(p[b].image, ix, iy, 20, 0);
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

	  public static int piece_calculateSpeed(int chain, int index, int ii)
	  {
		  int cv, pg;

	    LuxorPiece [] p = pieces;

	    // Speed is only recalculated in game state 2, and only on every fourth frame. Otherwise
	    // the stored velocity is kept.
	    if(game_state != 2 || (gGameFrame & 3) != 0)
	    {
	      return p[index].velocity;
	    }
	    cv = p[index].velocity;
	    int p0 = chainHeads[chain];
	    if(p0 < 0)
	    {
	      return 0;
	    }

	    int ecs = pathMidStartDistance;
	    int ece = pathMidEndDistance;
	    boolean b;

	    // b is true when the piece leads a segment, meaning it is the chain head or follows a
	    // piece flagged as a gap.
	    if(index == p0 || ii < 0 || p[ii].gap)
	    {
	    	b = true;
	    }
	    else
	    {
	      b = false;
	    }

	    if(gGameTime < effectExpiration && effectType == 1)
	    {
	      // While effect 1 is active, only the head of the last segment eases toward the target
	      // speed. Every other segment stops.
	      if(b && index == findLastSegment(chain))
	      {
	        pg = effectTargetVel;

	        // This eases a quarter of the way toward the target. For example, pg 100 and cv 20
	        // give (100 + 60) / 4 = 40.
	        cv = (pg + cv * 3) >> 2;
	      }
	      else
	      {
	        cv = 0;
	      }
	    }
	    else if(p[index].type == 7) //vise
	    {
	      int dp = p[index].distance;

	      // The vise speed is linear by distance. It runs from the maximum at 0 to the mid maximum
	      // at ecs, then to the mid minimum at ece, then to the minimum at path_distance. ecs must
	      // be nonzero, ecs must differ from ece, and ece must differ from path_distance.
	      if(dp < ecs)
	      {
	        pg = rules_viseMidMaxSpeed + (((rules_viseMaxSpeed - rules_viseMidMaxSpeed)
	                              * (ecs - dp)) / ecs);
	      }
	      else if(dp < ece)
	      {
	        pg = rules_viseMidMinSpeed + (((rules_viseMidMaxSpeed - rules_viseMidMinSpeed)
	                                * (ece - dp)) / (ece - ecs));
	      }
	      else
	      {
	        pg = rules_viseMinSpeed + (((rules_viseMidMinSpeed - rules_viseMinSpeed)
	                              * (path_distance - dp)) / (path_distance - ece));
	      }

	      if(gGameTime < effectExpiration)
	      {
	        pg = effectTargetVel;
	      }

	      cv = (pg +  cv * 3) >> 2;
	    }
	    else if(b && ii >= 0) //segment head behind a gap
	    {
          // A segment head is pulled backwards toward the segment in front only when that
          // segment's last piece is the vise or matches its type. Neither piece may be collapsing,
          // and the two must be at least half a spacing (16880) apart. A chain reaction above 1
          // raises the pull by half.
          if((p[ii].type != 7 && !piece_isValidMatch(p[ii].type, p[index].type))
        		  || p[ii].state == 6 || p[index].state == 6
        		  || p[index].distance - p[ii].distance < 16880)
          {
        	  cv = 0;
          }
          else if(p[ii].type == 7)
          {
        	  cv = -(rules_viseMidMaxSpeed << 1);
          }
          else
          {
              cv = -(rules_viseMidMaxSpeed << 1);
              if(chainReaction > 1)
              {
            	  cv = (cv * 3) >> 1;
              }
          }
      }
	    else {cv = p[p0].velocity;}

	    // The result is clamped to the range from -2 * rules_viseMaxSpeed to rules_viseMaxSpeed.
	    if (cv > rules_viseMaxSpeed)
	    {
	    	cv = rules_viseMaxSpeed;
	    }

	    if (cv < -1*rules_viseMaxSpeed-rules_viseMaxSpeed)
	    {
	    	cv = -1*rules_viseMaxSpeed-rules_viseMaxSpeed;
	    }

	    return cv;
	  }

	  public static int getInsertionGapDistance()
	  {
	    int gap = gGameTime - insertion_time;

	    if(gap >= 256)
	    {
	      return 33760;
	    }

	    // gap << 3 >> 8 equals gap >> 5, so for gap values 0 to 255 the index is 0 to 7. For
	    // example, gap 100 gives index 3. insertionTable must therefore hold at least 8 entries.
	    return insertionTable[gap << 3 >> 8];
	  }

	  public static int piece_updatePositions(int chain, int dir) //moves all segments of a chain
	  {
	    int pv1 = -1;

	    int p = -1;
	    int sn = -1;
	    int v, a = 0;

	    LuxorPiece [] pc = pieces;

	    int p0 = chainHeads[chain];
	    if(p0 < 0)
	    {
	      return 0;
	    }
	    p = p0;
	    sn = pc[p].node;

	    int px = pc[p].xpos;
	    int py = pc[p].ypos;

	    v = pc[p].velocity;

	    int cd = pc[p].distance;

	    // update positions for entire path
	    if(dir >= 0)
	    {
	      sn++;
	    }

	    // The chain is walked from head to tail. After the first piece, each piece is placed one
	    // spacing of 33760 behind the previous piece, starting from that piece's position.
	    while (p >= 0)
	    {
	      int n = pc[p].next;
	      int gap = 33760;

	      // A piece in state 1 or 2 is being inserted and is not moved along the path. Unless the
	      // previous piece ends a segment, the next piece is placed behind it at twice the current
	      // insertion gap.
	      if((pc[p].state >= 1) && (pc[p].state < 3))
	      {
	        insertionInProgress =true;
	        if(insertion_piece < 0)
	        {
	          pc[p].state =3;
	        }
	        if(!pc[pv1].gap)
	       {
	    	   dir = getInsertionGapDistance() << 1;
	       }
	      }
	      else
	      {
		        sn  = piece_move(p, sn, px, py, dir);

		        cd  += dir;

		        // A result of -1 means the piece ran past the last node. In every game state
		        // except 3, this loses the level. The head is pinned to node path_length - 2 and
		        // collapsed, and the chain is emptied. Any other piece is simply freed.
		        if(sn == -1)
		        {
		        	// reached the end of the path
		        	if(game_state != 4 && dir >= 0)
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
			        	  chainHeads[chain] = -1;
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
			          return cd;
		        }

		        px   = (pc[p].xpos);
		        py   = (pc[p].ypos);

		        if(dir < 0)
		        {
		          sn = pc[p].node + 1;
		        }
		        dir = gap;

		        pc[p].distance  = cd;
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
	          piece_updateInsertingPiece(pv1);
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
	        int pc1 = p;
	        int pc2 = n;
	        int id = 0;
	        if((pc[p].state >= 1) && (pc[p].state < 3))
	        {
	          id   = getInsertionGapDistance();
	          pc1  = pv1;
	        }
	        else if((pc[n].state >= 1) && (pc[n].state < 3))
	        {
	          id   = getInsertionGapDistance();
	          pc2  = pc[n].next;
	        }

	        v = piece_calculateSpeed(chain, pc2, p);
	        dir = (25 * v);

	        px   = pc[pc2].xpos;
	        py   = pc[pc2].ypos;

	        cd = pc[pc2].distance;

	        int vt = (cd + dir);
	        if(dir < 0)
	        {
	          sn = pc[pc2].node;
	        }
	        else
	        {
	          sn = pc[pc2].node;
	          sn++;
	        }

	        //check if the next segment closes the gap
	        boolean nf;
	        // During an insertion the segments close at twice the insertion gap instead of at the
	        // plain spacing.
	        if(id > 0)
	        {
	          nf = (vt - pc[pc1].distance) <= (id << 1);
	        }
	        else
	        {
		        nf = (vt - pc[pc1].distance) <= gap;
	        }

	        if(nf)
	        {
	          pc[p].gap  = false;

	          // State 7 is set on the front piece only when the gap closes without an insertion
	          // and the types match.
	          if(id == 0 && piece_isValidMatch(pc[pc1].type, pc[pc2].type))
	          {
	            pc[pc1].state  = 7;
	          }

	          int qd;

	          int ct = 0;
	          for(int i = pc2; i >= 0; i = pc[i].next)
	          {
	            ct++; //weight
	            if(pc[i].gap)
	            {
	              break;
	            }
	          }

	          // weighted average velocity of both segments
	          int glu = (pc[pc1].velocity * (1+a));
	          int glu2 = ((pc[pc2].velocity * ct));
	          int mw = (1 + a + ct);
	          int aawd = (glu + glu2) / mw;
	          int s2 = (25 * v);

	          if(id == 0)
	          {
	            if(aawd < 0)
	            {
	              qd   = (pc[pc2].distance + s2 - pc[pc1].distance - gap);
	            }
	            else
	            {
	              qd = 0;
	            }
	          }
	          else
	          {
	            if(aawd < 0)
	            {
	              qd   = (pc[pc2].distance + s2 - pc[pc1].distance - (id << 1));
	            }
	            else
	            {
	              qd = 0;
	            }
	          }

	          dir  = qd;

	          // If the merged segment moves backwards and the rear segment would overlap the front
	          // one, the walk restarts at the front segment's head. It uses the merged velocity
	          // and the negative overlap qd as its step.
	          if(qd < 0)
	          {
	            v  = aawd;

	            int head  = piece_findSegmentHead(chain, pc1);

	            px   = pc[head].xpos;
	            py   = pc[head].ypos;

	            cd = pc[head].distance;

	            if(qd < 0)
	            {
	              sn = pc[head].node;
	            }
	            else
	            {
	              sn = pc[head].node;
	              sn++;
	            }

	            // restart from the head of the merged segment
	            p  = head;
	            a  = piece_getPosition(chain, head);
	            continue;
	          }

	          pc[piece_findSegmentHead(chain, pc1)].velocity = aawd;

	          px = pc[pc1].xpos;
	          py = pc[pc1].ypos;

	          if(id > 0)
	          {
	            dir = id << 1;
	          }
	          else
	          {
	            dir = gap;
	          }

	          sn = pc[pc1].node;
	          if(dir >= 0)
	          {
	            sn++;
	          }
	          cd = pc[pc1].distance;
	        }
	      }
	      a++;//weight++;
	      pv1 = p;
	      p = n;
	    }
	    return cd;
	  }
}
