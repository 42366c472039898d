import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.game.GameCanvas;

/* Game class    */
public class MrGame extends GameCanvas implements Runnable {

	public static int smoothtime;
	public static int gametime;
	public static int timedelta;

	public static byte[] p_options;
	public static ByteArrayOutputStream p_be_byteStream;
	public static DataOutputStream p_be_dataStream;
	public static ByteArrayInputStream p_bd_byteStream;
	public static DataInputStream p_bd_dataStream;

	 // graphics system
	public static boolean repaintScreen;
	public static boolean repaintAll;

	// high score
	public static int[] hs_data_int;

	public static int loading_lastTime;
	public static int loading_progress;	
	public static boolean menu_musicPlaying;

	public static LuxorPiece[] pieces;
	public static int[] chainHeads;
	public static int endSpawnCounter;

	public static int shooter_X;
	public static int shooter_state;
	public static int shooter_stateExpiration;
	public static boolean shooter_keydown;

	public static boolean cameraMoving;

	public static boolean powerup_netActivated;

	public static int rules_viseMaxSpeed;
	public static int rules_viseMidMaxSpeed;
	public static int rules_viseMidMinSpeed;
	public static int rules_viseMinSpeed;

	public static int numOverlayPaths;
	public static int numUndergroundPaths;

	public static LuxorPiece bullet;
	public static boolean bullet_inFlight;

	public static int daggerCount;

	public static boolean map_loaded;

	public static boolean dialog2_showing;
	public static int dialog_timeout;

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
	public static int chainReaction;
	public static int multiMatch;
	public static int worldOffsetX;
	public static boolean warningActive;
	 
	public static int winDistance;

	// pyramid
	public static int pyramidAnimationTime;
	public static int pyramidAnimationFrame;
	
	public static int bonusScarab;

	public static int scoreY;
	public static int scoreHideTimeout;
	public static int scoreMove;
	public static boolean scoreHide;

	public static int extralifetimer;	
	
	public static int winState;
	public static int winTime;
	
	public static int path_distance;

	public static int introExpirationTime;
	public static int exitExpirationTime;	

	public static boolean loseLevel;

	public static boolean drawStatus;
	public static boolean enableLevelSelect;

	public static boolean gameGroupLoaded;
	public static boolean gameSoundsLoaded;

	public static int gGameTime;
	public static int gGameFrame;
	public static int timeAccu;

	public static boolean survivalMode;
	public static int[] ballColors;
	
	public static boolean bonusLevel;
	public static boolean bonusLevelLoaded;

	public static int doorTime;
	public static boolean doorOpen;

	public static byte[] level_remap;
	
	public static boolean gameIntroShowed;
	public static int[] game_survivalScores;

	public static int luxorIntroMusicTime;
	public static boolean luxorIntroMusicPlaying;

	public static int stateChangeTime;
	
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
		game_score2 = 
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
	
	public static void saveGame(int levelNumber, int hardnessNumber) 
	{ 
		// level, hardness, score, lives, coins
		p_options[5] = 1; 
		               
		try { 
			// get remapped value 
			p_options[3] = level_remap[(levelNumber - 1) * 10 + (hardnessNumber - 1)]; 
			mrg_saveOptions(); 
			p_be_byteStream = new ByteArrayOutputStream(); 
			p_be_dataStream = new DataOutputStream(p_be_byteStream); 
			// The record is five ints (20 bytes): stage, level 1..10, score, lives, coins.
			// loadGame reads them back in this order. For a level of 1..10, the added terms leave
			// the values unchanged.
			p_be_dataStream.writeInt(levelNumber + (hardnessNumber - 1) / 10); 
			p_be_dataStream.writeInt(1 + ((hardnessNumber - 1) % 10)); 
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
				game_score2 = game_score;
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
				if (game_score2 < game_score - 101)
					game_score2 += 101;
				else if (game_score2 < game_score - 11) 
					game_score2 += 11;
				else if (game_score2 < game_score)
					game_score2++;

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
				
				if (game_score2 < game_score - 101)
					game_score2 += 101;
				else if (game_score2 < game_score - 11) 
					game_score2 += 11;
				else if (game_score2 < game_score)
					game_score2++;

				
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
}
