import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable {

    public static class LuxorPiece {
        int xpos;
        int ypos;
        int sx;
        int sy;
        int chain;
        /**
         * Index of the following piece in pieces; -1 ends the chain.
         */
        int next;
        int velocity;
        int image;
        int state;
        int animationTimer;
        int distance;
        int offset;
        int type;
        int angle;
        int node;
        boolean inUse;
        boolean gap;
        boolean visible;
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

    public static int piece_animationTime;

    public static final int PIECE_STATE_NOT_IN_CHAIN = 0;
    public static final int PIECE_STATE_VISIBLE = 1;
    public static final int PIECE_STATE_INSERTING = 3;
    public static final int PIECE_STATE_JUMPING = 6;
    public static LuxorPiece pieces[];
    /**
     * One head index per chain, three chains; -1 means the chain is empty.
     */
    public static int chainHeads[];
    public static boolean insertionInProgress;
    public static int insertion_time;
    public static int insertion_dx;
    public static int insertion_dy;
    public static boolean insertion_after;
    public static int insertion_piece;
    public static int spawnLastType;
    public static int ballCount[];
    public static boolean insertFromLeft;
    public static int maxDistance;
    public static int endSpawnCounter;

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
    public static short shooter_nbc[];
    public static int shooterDelta;
    public static int shooter_flipAnimation;
    public static int shooter_fireAnimation;
    public static final int SLOWDOWN_AMOUNT = 25;
    public static int rules_viseMaxSpeed;
    public static int rules_spawnStreak;
    public static byte rules_spawnColor[];
    public static boolean bullet_visible;
    public static boolean bullet_inFlight;
    public static final int BALL_RADIUS = 16880;
    public static int game_state;
    public static int numCollapses;
    public static int chainReaction;
    public static int multiMatch;
    public static int worldOffsetX;
    public static int minWorldOffsetX;
    public static int maxWorldOffsetX;
    public static boolean warningActive;
    public static int pyramidAnimationTime;
    public static int bonusScarab;
    public static int path_distance;
    public static byte mapdata[];
    public static int warningChain;
    public static int keyDownTime;
    public static boolean loseLevel;
    public static boolean drawStatus;
    public static int gGameTime;
    public static int gGameFrame;
    public static boolean fireBallMode;
    public static boolean survivalMode;
    public static boolean bonusLevel;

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
        int xd = (int) (dx >> 8);
        int yd = (int) (dy >> 8);

        if (xd == 0) {
            dx = 0;
            dy = yd >= 0 ? rad : -rad;
        } else if (yd == 0) {
            dx = xd >= 0 ? rad : -rad;
            dy = 0;
        } else {
            int length = (int) sqrt(xd * xd + yd * yd) >> 4;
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
            if (piece.next >= 0) {
                v[piece.next].state = PIECE_STATE_INSERTING;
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
        int var = 0;
        // With probability rules_spawnStreak out of 1000 the last type repeats.
        if (spawnLastType != -1 && (rand() % 1000) < rules_spawnStreak) {
            return spawnLastType;
        }

        // Up to 10 draws among the enabled colours try to avoid repeating the last type. var is 1
        // only when some other enabled colour exists.
        for (int retry = 0; retry < 10; retry++) {
            int sum = 0;
            for (int i = 0; i < 20; i++) {
                if (rules_spawnColor[i] != 0) {
                    if (i != spawnLastType) {
                        var = 1;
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
            if (0 == var)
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
        shooter_nbc = p_getFile_short(0, 1656, 48, null);
    }

    public static void shooter_destroy() {
        shooter_nbc = null;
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
                int stepsHeldFnc = keyDownTime / 200;
                int keyStep = stepsHeldFnc * (SLOWDOWN_AMOUNT * 6) * 2;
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

            int nextX = shooter_X + shooterDelta;
            shooter_X = nextX;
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

}
