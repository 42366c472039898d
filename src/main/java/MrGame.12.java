import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
	public static int[] p_indexTable3;
	public static Graphics p_activeGraphics;

	public static LuxorPiece[] pieces;
	public static int[] chainHeads;
	public static int[] ballCount;
	public static int[] warningBallCount;

	public static int shooter_X;
	public static int shooter_state;
	public static int shooter_loadTime;
	public static int shooter_flipAnimation;
	public static int shooter_fireAnimation;

	public static class LuxorPiece
	{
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

	/** The size of the spawn queue */
	public static final int NUM_POWERUP_SPAWNS = 8;
	public static final int POWERUP_INFO_SIZE = 3;
	public static final int SPAWN_INCREMENT = POWERUP_INFO_SIZE;
	public static int[] powerup_spawnQueue;
	public static int powerup_spawnQueuePut = 0;	//# Index of the next free spawn slot
	public static int powerup_spawnQueueGet = 0;	//# Index of the next slot to read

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

	//# ------------------------------------------------------------------------------
	//# Data specific to an individual level
	public static int[] rules_powerupChance;
	public static int[] rules_powerupScore;
	public static byte[] rules_spawnColor;
	public static byte[] rules_powerups;

	public static int rules_winCondition;
	public static int rules_spawnStreak;

	public static int rules_viseGroupCount;
	public static int rules_viseMaxSpeed;
	public static int rules_viseMidMaxSpeed;
	public static int rules_viseMidMinSpeed;
	public static int rules_viseMinSpeed;
	public static int rules_spawnDistance;
	public static int rules_midStartDistance;
	public static int rules_midEndDistance;
	public static int rules_numPaths;
	public static short[] rules_level = null;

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

		short[] rulesData = null;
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
			rulesData = p_getFile_short( p_indexTable3[ pathEntry ], p_indexTable3[ pathEntry + 1 ], p_indexTable3[ pathEntry + 2 ], null );
			
			// Each level's block in rules_level is 16 shorts starting at level * 16.
			int i, far = level * 16;
			short numColors = rules_level[ far++ ];
			if( numColors > 7 ) numColors = 7;
			final short[] levelInfo = rules_level;
			
			// This only switches colors on. Colors already enabled by rules_defaults beyond
			// numColors stay enabled.
			for( i = 0; i < numColors; ++i )
			{
				rules_spawnColor[ i ] = 1;
			}
		
			rules_spawnStreak = ( levelInfo[ far++ ] );
			rules_winCondition = ( levelInfo[ far++ ] );
			rules_viseGroupCount = ( levelInfo[ far++ ] );
			rules_viseMaxSpeed = levelInfo[ far++ ];
			rules_viseMidMaxSpeed = levelInfo[ far++ ];
			rules_viseMidMinSpeed = levelInfo[ far++ ];
			rules_viseMinSpeed = levelInfo[ far++ ];
			rules_spawnDistance = levelInfo[ far++ ];
			rules_midStartDistance = levelInfo[ far++ ];
			rules_midEndDistance = levelInfo[ far++ ];
			rules_numPaths = 1;
			// Java evaluates arguments left to right, so the two limits are read in file order.
			shooter_setLimits( levelInfo[ far++ ], levelInfo[ far++ ] );
			shooter_setStart( levelInfo[ far++ ] );
			
			visibleStartCol = levelInfo[ far++ ];
			visibleStartRow = levelInfo[ far++ ];
		}
		catch( Exception e )
		{
		}

		//# Initialize the path data
		path_distance = 0;
		// The raw path holds x,y short pairs; path_length counts points, and an odd trailing short
		// is ignored.
		path_length = rulesData.length >> 1;
		path = new int[ path_length << 1 ];
		
		//# Convert to horizontal/vertical world coordinates
		for( int i = 0; i < (path_length << 1); ++i )
		{
			// Scaling by 64 turns raw units into world units, e.g. 100 becomes 6400.
			path[i] = (int)( rulesData[ i ] << 6  );
		}
		
		//# Free the raw data
		rulesData = null;

		//# Calculate the total path distance
		for( int i = 0; i < path_length - 1; ++i )
		{
			// Sums the straight segment lengths between consecutive points; with fewer than 2
			// points the distance stays 0.
			path_distance += (int)( calcDistance( path[ i << 1 ], path[( i << 1 ) + 1], path[ ( i + 1 ) << 1 ], path[ ((( i + 1 ) << 1 ) + 1) ] ) );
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

	//# ------------------------------------------------------------------------------
	//# Bullet/Bomb specific

	/** The loaded bullet */
	public static LuxorPiece bullet;
	/** The preview of the following bullet */
	public static LuxorPiece bullet_next;
	
	public static boolean bullet_visible;
	public static boolean bullet_inFlight;

	public static int shadow_image = 0;

	/** Number of daggers the user is allowed to shoot */
	public static int daggerCount = 0;

	public static int game_level;
	public static int game_stage;
	public static int game_level_shotsFired;

	public static int numShotsFired;
	public static int numCollapses;
	public static int worldOffsetX;

	/** Path distances derived from the level rules */
	public static int pathSpawnDistance;
	public static int pathMidStartDistance;
	public static int pathMidEndDistance;

	/** When set, new bullets are picked from the colors of the lead chain */
	public static boolean warningActive;

	public static int[] path;
	public static int path_distance;
	public static int path_length;

	public static byte[] mapdata;

	public static int warningChain;
	public static int gGameTime;
	public static int gGameFrame;

	public static boolean bonusLevel;
	public static byte[] level_remap;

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

}
