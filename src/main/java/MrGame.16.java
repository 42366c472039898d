import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {
    public static int p_bgColor;
    public static int smoothtime;
    public static int gametime;
    public static byte[] p_options;
    public static String[] p_allTexts = new String[122];
    public static Graphics p_activeGraphics;
    public static S p_start;
    public static Thread p_thread;
    public static MrGame p_mrgame;
    public static LuxorPiece[] pieces;
    public static int[] chainHeads;
    public static boolean insertionInProgress;
    public static int insertion_time;
    public static int insertion_dx;
    public static int insertion_dy;
    public static boolean insertion_after;
    public static int insertion_piece;
    public static int[] ballCount;
    public static int shooter_Y;
    public static int shooter_X;
    public static int shooter_minX;
    public static int shooter_maxX;
    public static int shooter_startX;
    public static boolean shooter_keypress;
    public static boolean cameraMoving;
    public static LuxorPowerup[] powerups;
    public static LuxorPiece bullet;
    public static LuxorPiece bullet_next;
    public static boolean bullet_inFlight;
    public static int map_selectedLevel;
    public static int game_high_score;
    public static int game_score;
    public static int game_level;
    public static int game_stage;
    public static int game_stageLoaded;
    public static int game_level_maxCombo;
    public static int game_level_score;
    public static int game_level_maxChain;
    public static int game_level_numGems;
    public static int game_level_numCoins;
    public static int game_level_shotsFired;
    public static int numLivesLeft;
    public static int numCollapses;
    public static int chainReaction;
    public static int multiMatch;
    public static int worldOffsetX;
    public static int minWorldOffsetX;
    public static int maxWorldOffsetX;
    public static boolean warningActive;
    public static int winDistance;
    public static int pyramidAnimationTime;
    public static int pyramidAnimationFrame;
    public static int animationTimer;
    public static boolean scoreHide;
    public static int winState;
    public static int winTime;
    public static int winVar;
    public static int[] path;
    public static int effectType;
    public static int effectExpiration;
    public static int nextChain;
    public static int keyDownTime;
    public static boolean loseLevel;
    public static boolean drawStatus;
    public static int startBallsTime;
    public static int newChainWarningState;
    public static int gGameTime;
    public static boolean fireBallMode;
    public static boolean survivalMode;
    public static boolean parallaxActive;
    public static boolean bonusLevel;
    public static boolean bonusLevelLoaded;
    public static int doorTime;
    public static boolean doorOpen;
    public static byte[] level_remap;
    public static int[] game_survivalScores;
    public static int screen_old_width;
    public static int screen_old_height;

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
            int prev = -1;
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
                if ((collisionZoneStart >= piece.ypos && bulletTop <= piece.ypos + 33760 || bullet.type == 9) && dx < hitWidth && piece.state != 6 && piece_canCollide2(p, bulletX, piece.ypos + 16880)) {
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
                            if (index == 0) {
                                break;
                            }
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
            int hitId = hitPiece;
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

                int unused = 0;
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
                        insertion_piece = hitId;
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
            int prev = -1;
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
                        int dc = dx >> 8;
                        int dr = dy >> 8;
                        if (dc * dc + dr * dr < radiusSq) {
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

    public static void startCollapse(int chainType, int startIndex, int count, boolean isMultiMatch, int x, int y) {
        int startX = x;
        int startY = y;
        int chain = chainHeads[chainType];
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

        currentIndex = chain;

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
            piece_removeFromChain(chainType, startIndex);
        }

        startIndex = calcScore(chainType, count, isMultiMatch);
        game_score += startIndex;
        game_level_score += startIndex;
        score_spawn(x, y, startIndex, 600, -1);
        // chance (per mille) of a coin, growing with the chain length
        startIndex = 0;

        if (chainReaction > 1 && chainReaction % 3 == 0) {
            powerup_spawn(startX, startY);
        } else if (multiMatch % 3 == 0) {
            powerup_spawn(startX, startY);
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
            powerup_spawnCoin(startX, startY);
        }

    }

    public static int calcScore(int chain, int count, boolean isMultiMatch) {
        int reaction = chainReaction;
        int bonus = 0;
        if (isMultiMatch && multiMatch > 2) {
            bonus = 100 * (multiMatch - 2);
        }

        // Example: count 3 in a multi-match with multiMatch 4 and chainReaction 2 gives (300 +
        // 200) * 2 = 1000.
        return (100 * count + bonus) * reaction;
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

    public static int particle_calcYforX(int scaledStartX, int startY, int elapsedTime, int timeStep, int x) {
        // Subtraction binds before the shift. The result is a parabola in x: where 2 * (x -
        // scaledStartX) equals elapsedTime, offset is 0 and y peaks at startY - timeStep; where
        // offset equals ±scaledTime, y is back at startY.
        int offset = 2 * (x - scaledStartX) - elapsedTime >> 12;
        int scaledTime = elapsedTime >> 12;
        int divisor = scaledTime * scaledTime;
        // Guards against division by zero while elapsedTime is below 4096.
        if (divisor == 0) {
            divisor = 1;
        }

        return startY - timeStep + offset * offset * timeStep / divisor;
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
                winVar = gametime;
            }
        } else if (winState == 8) {
            powerup_update();
            shooter_update();
            score_update();
            particles_update();

            // The while loop catches up when a frame runs long, spawning every gem that fell due.
            // Each one moves the next spawn 50 + rand() % 200 ms later.
            while (gametime >= winVar) {
                powerup_spawnGem(0, 0);
                winVar += 50 + rand() % 200;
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
}
