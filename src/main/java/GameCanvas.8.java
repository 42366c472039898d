/*
 * Runs a game on a full-screen canvas in which chains of units travel along a path in three lanes,
 * and a shot that reaches a chain either joins it, removes units or converts them. All state is
 * held in static fields shared by every method, and the instance only ties the canvas to its
 * midlet and thread. Each lane is a linked list of MapNode entries in units: laneHeads holds its
 * first index and nextIndex links to the next. autoDeploy and queueUnitPath feed new groups into
 * the lanes, checkBulletHit handles shots, and removeMatch and computeScoreGain score the
 * removals. loadLevel sets up a stage, calling buildScenery and resetLevel in that order, and
 * updateWin, paintWin and handleWinKey step through the end-of-game sequence.
 */
import com.nokia.mid.ui.FullCanvas;
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] spriteTable;
    public static short[][] levelData = new short[142][];
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /**
     * paintWin sets this to 0 before it draws the win screen's text.
     */
    public static int textShadowColor;
    public static int clipY = 0;
    public static int clipWidth = 128;
    public static int frameCounter;
    public static int clock;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean cursorMoved;
    public static int frameTime;
    public static int dirtyRegions;
    public static int[] keyStates = new int[4];
    /**
     * loadLevel writes the remapped level number into index 3 before it calls saveOptions.
     */
    public static byte[] gameFlags;
    public static boolean resourcesLoaded;
    public static boolean firstRun = true;
    /**
     * The win sequence reads entry 105 and entries 115 to 120, so 120 is the highest index in use
     * here.
     */
    public static String[] stringTable = new String[121];
    public static boolean frameDrawn;
    public static Graphics graphics;
    public static DataInputStream dataIn;
    public static boolean playing;
    public static boolean isPlaying;
    public static MainMidlet controller;
    public static Thread gameThread;
    public static GameCanvas instance;
    public static int[] menuStack = new int[5];
    public static int[] menuCursors = new int[5];
    public static int[] menuEntries = new int[30];
    public static int menuDepth;
    public static int ammo;
    public static int promptPage;
    public static int scoreTableId;
    public static short[] lineOffsets = new short[140];
    public static int savedWidth;
    public static int savedHeight;
    public static int lastKeyIndex;
    public static int lastInputTime;
    public static int bonusTimer;
    public static byte[] gameData;
    public static byte[] keyChars;
    public static int selectedIndex;
    public static int menuState;
    public static String bossName;
    /**
     * Pool of chain units, linked within each lane by nextIndex; a negative index ends a lane's
     * list.
     */
    public static MapNode[] units;
    /**
     * One entry per lane, three lanes in all, holding the index of the lane's first unit, or a
     * negative value when the lane is empty.
     */
    public static int[] laneHeads;
    /**
     * checkBulletHit sets this to currentTime when a shot becomes a chain unit, and
     * updateQueuedUnits measures its 300 ms wait from it.
     */
    public static int insertStartTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    /**
     * Holds the forward or backward choice that checkBulletHit made for the most recent inserted
     * unit.
     */
    public static boolean followMode;
    public static int focusUnit;
    public static int lastType;
    /**
     * Indexed by unit kind. resetLevel sets kinds 0 to 7 to 0 and kinds 8 to 19 to 1, and
     * clearArea decrements a kind of 0 to 6 when it converts a unit.
     */
    public static int[] typeCounts;
    public static int nearEndProgress;
    public static int shooterY;
    public static int shooterX;
    public static int shooterStateEnd;
    public static int shooterMinX;
    public static int shooterMaxX;
    public static int shooterStartX;
    /**
     * There are 24 of these. Their pressed flags are cleared by resetLevel and again at the end of
     * the bonus phase.
     */
    public static Button[] powerups;
    public static String bannerText;
    public static int menuTimer;
    /**
     * Together with costCap, sets the number of units in each group that autoDeploy queues and the
     * speed they receive.
     */
    public static int groupSize;
    public static int costCap;
    public static byte[] enabledTypes;
    /**
     * autoDeploy stops queueing new groups once removedCount reaches this value.
     */
    public static int removalGoal;
    public static int cameraY;
    public static int coinCount;
    public static int blockedRangeOffset;
    public static int startColumn;
    public static MapNode playerActor;
    public static MapNode targetActor;
    /**
     * checkBulletHit returns 0 straight away while this is false, and clears it once the shot has
     * become a unit.
     */
    public static boolean bulletInFlight;
    public static int daggerCount;
    public static int selectedLevel;
    public static int dialogLine;
    public static int dialogTime;
    public static int dialogMaxCombo;
    public static int dialogMaxChain;
    public static int dialogScore;
    public static int dialogBestScore;
    public static int timerEndTime;
    public static int timerStartTime;
    public static int bestScore;
    public static int score;
    public static int levelInWorld;
    public static int worldNumber;
    public static int lastWorld;
    public static int maxCombo;
    public static int levelScore;
    public static int maxChain;
    public static int levelGems;
    public static int levelCoins;
    public static int levelShotsFired;
    public static int livesLeft;
    public static int removedCount;
    /**
     * resetLevel sets burstCount to 1 and chainCount to 0; computeScoreGain multiplies each gain
     * by burstCount.
     */
    public static int burstCount;
    public static int chainCount;
    /**
     * This is a fixed-point horizontal scroll that resetLevel clamps to the range from minScroll
     * to maxScroll. Multiplying it by 17 and shifting right by 16 gives pixels, so 65536 becomes
     * 17 pixels.
     */
    public static int cameraOffset;
    public static int minScroll;
    public static int maxScroll;
    /**
     * autoDeploy compares this with the timer of the previous lane's head unit to decide when the
     * next group may start.
     */
    public static int spawnPos;
    public static boolean chainNearEnd;
    public static int markerPhase;
    public static int alertTime;
    /**
     * advanceAnimation cycles this through 0 to 6, and drawGoal uses it for the size of the
     * blinking marker.
     */
    public static int blinkFrame;
    public static int bonusLane;
    public static int winState;
    public static int winTime;
    public static int winNextGemTime;
    /**
     * Holds the path as interleaved x and y values, so point i is stored at 2i and 2i + 1.
     */
    public static int[] pathPoints;
    public static int pathEnd;
    public static int pathLength;
    public static int powerUpType;
    public static int effectEndTime;
    /**
     * Bytes 0 to 164 hold one tile per cell of the 11 by 15 grid. Bytes 165 to 329 hold the edge
     * and overlay bits for the same cells, and bytes 330 to 332 describe the goal.
     */
    public static byte[] blockData;
    /**
     * The lane that queueUnitPath or spawnBonusChain fills next; it cycles through 0, 1 and 2.
     */
    public static int nextLane;
    public static int keyDownTime;
    public static boolean chainAtEnd;
    public static int ballsStartTime;
    public static int currentTime;
    public static boolean fireballMode;
    public static boolean survivalMode;
    public static boolean bonusLevel;
    public static boolean bonusActive;
    public static int lastDrawTime;
    /**
     * Holds ten entries per world, indexed as (worldNumber - 1) * 10 + (levelInWorld - 1);
     * survivalScores uses the same layout.
     */
    public static byte[] levelRemap;
    public static short[] sceneryData;
    public static int sceneryCount;
    public static int sceneryBackEnd;
    public static int sceneryMidEnd;
    public static int[] survivalScores;

    /**
     * Converts the block grid into scenery records made of three shorts each (sprite, x, y), using
     * cells 17 pixels apart. The cell in row 2, column 3 lands at x = 51, y = 34. The first pass
     * writes tile and edge records, and the second pass appends overlay records after them. The
     * range markers then let the tile and edge records be drawn apart from the overlays.
     */
    private static void buildScenery() {
        // Each emitted record is three shorts (sprite, x, y), so sceneryData must hold three entries
        // per record for every tile, edge bit and overlay that can be emitted.
        int cell = 0;
        byte[] blocks = blockData;
        short[] out = sceneryData;
        int y = 0;
        int pos = 0;
        int rows = 11;

        while (--rows >= 0) {
            int x = 0;
            int cols = 15;

            while (--cols >= 0) {
                byte tile;
                // Tile values from 48 to 53 and from 56 to 61 produce no record; any other value
                // is written out as its own sprite number.
                if ((tile = blocks[cell]) != 51 && (tile < 48 || tile > 53) && (tile < 56 || tile > 61)) {
                    out[pos++] = (short) tile;
                    out[pos++] = (short) x;
                    out[pos++] = (short) y;
                }

                // the second half of the block data holds edge flags per cell
                byte edges;
                // The low four bits of the cell's second byte each add a 9-pixel edge sprite: bit
                // 0 gives sprite 64 at the lower left, bit 1 gives 65 at the upper left, bit 2
                // gives 66 at the lower right and bit 3 gives 67 at the upper right.
                if (((edges = blocks[cell + 165]) & 1) != 0) {
                    out[pos++] = 64;
                    out[pos++] = (short) x;
                    out[pos++] = (short) (y + 9);
                }

                if ((edges & 2) != 0) {
                    out[pos++] = 65;
                    out[pos++] = (short) x;
                    out[pos++] = (short) y;
                }

                if ((edges & 4) != 0) {
                    out[pos++] = 66;
                    out[pos++] = (short) (x + 9);
                    out[pos++] = (short) (y + 9);
                }

                if ((edges & 8) != 0) {
                    out[pos++] = 67;
                    out[pos++] = (short) (x + 9);
                    out[pos++] = (short) y;
                }

                cell++;
                x += 17;
            }

            y += 17;
        }

        // sceneryBackEnd counts only the tile and edge records; the overlay records appended by the
        // second pass come after this index.
        sceneryBackEnd = pos / 3;
        cell = 0;
        y = 0;
        rows = 11;

        while (--rows >= 0) {
            int x = 0;
            int cols = 15;

            while (--cols >= 0) {
                int overlay;
                // The high four bits select overlay sprite 67 plus that value, so a value of 3
                // draws sprite 70 at the cell's corner.
                if ((overlay = blocks[cell + 165] >> 4 & 0xf) != 0) {
                    out[pos++] = (short) (67 + overlay);
                    out[pos++] = (short) x;
                    out[pos++] = (short) y;
                }

                cell++;
                x += 17;
            }

            y += 17;
        }

        // Both counts include the overlay records, while sceneryBackEnd stops before them.
        sceneryMidEnd = pos / 3;
        sceneryCount = pos / 3;
    }

    /**
     * Places the goal at its cell position, with x reduced by the scrolled pixels and y shifted up
     * by 75 pixels, then moves it 2 pixels up and to the left. With column 5, row 6 and
     * cameraOffset 0, the sprite lands at x = 83, y = 25.
     */
    private static void drawGoal() {
        // Bytes 330 and 331 of the block data give the goal's row and column, and byte 332 selects
        // one of four goal sprites starting at 58.
        byte row = blockData[330];
        byte col = blockData[331];
        int x = (-cameraOffset * 17 >> 16) + col * 17;
        int y = -75 + row * 17;
        int sprite = 58;
        switch (blockData[332]) {
            case 0:
                x -= 2;
                y -= 2;
                break;
            case 1:
                sprite++;
                x -= 2;
                y -= 2;
                break;
            case 2:
                sprite += 2;
                y -= 2;
                x -= 2;
                break;
            default:
                sprite += 3;
                y -= 2;
                x -= 2;
                break;
        }

        drawSprite(sprite, x, y, 20, 0);
        if (chainNearEnd) {
            x += 10;
            y += 10;
            // The four corner dots close in as blinkFrame rises: frame 0 gives radius 9, frame 3
            // gives 4 and frame 6 gives -1. At frames 5 and 6 a filled square covers the centre,
            // and frame 6 adds a red core.
            int radius = 10 * (6 - blinkFrame) / 6;
            radius--;
            graphics.setColor(16777215);
            graphics.fillRect(x - radius, y - radius, 1, 1);
            graphics.fillRect(x - radius, y + radius, 1, 1);
            graphics.fillRect(x + radius, y - radius, 1, 1);
            graphics.fillRect(x + radius, y + radius, 1, 1);
            if (blinkFrame >= 5) {
                graphics.setColor(12337730);
                graphics.fillRect(x - 3, y - 3, 6, 6);
                if (blinkFrame == 6) {
                    graphics.setColor(16711680);
                    graphics.fillRect(x - 2, y - 2, 4, 4);
                }
            }
        }
    }

    /**
     * Acts only once currentTime has passed ballsStartTime. It then queues a group in nextLane and
     * moves that group forward along the path so that its tail stops short of the visible area.
     */
    private static void autoDeploy() {
        if (currentTime > ballsStartTime) {
            // The lane that was filled most recently is the one before nextLane, wrapping from 0
            // back to 2.
            int prevSlot = nextLane == 0 ? 2 : nextLane - 1;
            int prevHead = laneHeads[prevSlot];
            boolean lanesEmpty = allLanesEmpty();
            // A new group is queued only while removedCount is below removalGoal, and only when all lanes
            // are empty or the previous head has passed spawnPos while the current slot is still
            // free.
            if (removedCount < removalGoal && (lanesEmpty
                    || prevHead >= 0 && units[prevHead].timer > spawnPos
                            && laneHeads[nextLane] < 0)) {
                int slot = queueUnitPath(groupSize, costCap);
                int distance = 0;
                // The group length is groupSize units of 30840 each, plus one eighth; for example
                // groupSize 4 gives 123360 + 15420 = 138780.
                int length = groupSize * 30840;
                length = length + (length >> 3);
                // The distance depends on where the path starts: left of 0, at or beyond 983040 on
                // the right, or above y = 0. When every lane is empty, the distance is measured
                // from the visible edge instead. For example, with a start x of -200000,
                // cameraOffset 0 and groupSize 4, the distance is 200000 - 138780 = 61220, so the
                // group advances. A start point that lies inside these bounds leaves the distance
                // at 0, and the group does not move.
                if (pathPoints[0] <= 0) {
                    distance = lanesEmpty ? cameraOffset - pathPoints[0] : -pathPoints[0];
                    distance -= length;
                } else if (pathPoints[0] >= 983040) {
                    distance = lanesEmpty ? pathPoints[0] - (cameraOffset + 493440) : pathPoints[0] - 983040;
                    distance -= length;
                } else if (pathPoints[1] <= 0) {
                    distance = lanesEmpty ? 289130 - pathPoints[1] : -pathPoints[1];
                    distance -= length;
                }

                if (distance > 0) {
                    advanceLane(slot, distance);
                }
            }
        }
    }

    private static int findPathEnd(int start) {
        return findLinkIndex(start, -1);
    }

    /**
     * Returns the lane whose head unit has the largest timer, or -1 when every lane is empty.
     * Because the comparison is strict, a tie keeps the lower lane.
     */
    private static int findLeadingUnit() {
        int bestLane = -1;
        int bestTimer = -1;

        for (int lane = 0; lane < 3; lane++) {
            int head;
            if ((head = laneHeads[lane]) >= 0 && units[head].timer > bestTimer) {
                bestTimer = units[head].timer;
                bestLane = lane;
            }
        }

        return bestLane;
    }

    /**
     * Puts a kind 7 unit at index 0 of nextLane, then adds up to count - 1 units of weighted
     * random kinds. It stops early if allocUnit returns -1. Each added unit starts at the first
     * path point with the given speed, and lastType records the last kind chosen.
     */
    private static int queueUnitPath(int count, int speed) {
        allocUnit(nextLane, 0, 7, false);

        for (int i = 1; i < count; i++) {
            int type = pickWeightedType();
            int unit;
            if ((unit = allocUnit(nextLane, i, type, false)) == -1) {
                break;
            }

            units[unit].posX = pathPoints[0];
            units[unit].posY = pathPoints[1];
            units[unit].speed = speed;
            lastType = type;
        }

        // The head is read back from laneHeads after the loop and given the same start point and
        // speed as the other units.
        int head = laneHeads[nextLane];
        units[head].posX = pathPoints[0];
        units[head].posY = pathPoints[1];
        units[head].speed = speed;
        int slot = nextLane;
        // nextLane cycles through the three lanes 0, 1 and 2; the lane just filled is returned.
        if (++nextLane >= 3) {
            nextLane = 0;
        }

        return slot;
    }

    /**
     * Builds the bonus chain in nextLane: a kind 7 unit followed by ten kind 11 units, of which
     * indices 7 to 10 get one extra hit. The head is placed at the last path point and moves
     * backward at speed -500. With pathLength 20, it reads pathPoints[38] and pathPoints[39] and
     * starts on segment 18.
     */
    private static void spawnBonusChain() {
        bonusLane = nextLane;
        allocUnit(nextLane, 0, 7, false);

        for (int i = 1; i < 11; i++) {
            int unit = allocUnit(nextLane, i, 11, false);
            if (i >= 7) {
                units[unit].hits++;
            }
        }

        int head = laneHeads[nextLane];
        units[head].timer = pathEnd;
        units[head].posX = pathPoints[pathLength - 1 << 1];
        units[head].posY = pathPoints[(pathLength - 1 << 1) + 1];
        units[head].segment = pathLength - 2;
        units[head].speed = -500;
        if (++nextLane >= 3) {
            nextLane = 0;
        }
    }

    /**
     * Tests the current shot against every unit in all three lanes and returns 1 when the shot was
     * used, or 0 otherwise. A unit qualifies when it lies in the vertical band from top to bottom
     * (the unit being 30840 tall), its horizontal gap is below the range, its state is not 6 and
     * canMove accepts it. Kind 9 ignores the band.
     */
    private static int checkBulletHit(int bottom) {
        if (!bulletInFlight) {
            return 0;
        }
        int top = playerActor.posY - 15420;
        int targetX = playerActor.kind == 9 ? shooterX : playerActor.posX;
        int bestY = 0;
        // Kind 9 aims from shooterX with a wider range of 30840; the other kinds aim from the
        // player's x with a range of 26985.
        int range = playerActor.kind == 9 ? 30840 : 26985;
        int bestIndex = -1;
        int bestUnit = -1;
        int bestLane = -1;
        int[] heads = laneHeads;
        MapNode[] nodes = units;

        for (int lane = 0; lane < 3; lane++) {
            int head = heads[lane];
            int index = 0;
            int next;
            for (int unit = head; unit >= 0; unit = next) {
                MapNode node;
                next = (node = nodes[unit]).nextIndex;
                int dx;
                if ((dx = targetX - node.posX) < 0) {
                    dx = -dx;
                }

                if ((bottom >= node.posY && top <= node.posY + 30840 || playerActor.kind == 9)
                        && dx < range && node.state != 6 && canMove(unit, targetX)) {
                    if (playerActor.kind == 9) {
                        if (node.kind != 7) {
                            // trimChain removes the unit at this index, and nextIndex was read
                            // before the call, so the index is decremented to stay aligned with
                            // the following unit.
                            trimChain(lane, index);
                            --index;
                        }
                    } else if ((playerActor.kind != 12 || node.kind != 7) && node.posY > bestY) {
                        bestY = node.posY;
                        bestIndex = index;
                        bestUnit = unit;
                        bestLane = lane;
                    }
                }

                index++;
            }
        }

        // A kind 9 shot never records a candidate, so after removing the units it touched it also
        // ends up here and returns 0.
        if (bestIndex < 0) {
            return 0;
        }

        MapNode target;
        int segment = (target = nodes[bestUnit]).segment;
        // Kind 12 removes the chain from the hit unit onward and scores 10 points, unless the hit
        // unit is the lane's first one. It returns 1 in both cases.
        if (playerActor.kind == 12) {
            if (bestIndex > 0) {
                trimChain(bestLane, bestIndex);
                score += 10;
                levelScore += 10;
            }

            return 1;
        }

        // The signs of the target segment's x and y deltas give the direction of travel that the
        // forward choice below relies on.
        int segDx = pathPoints[target.segment + 1 << 1] - pathPoints[target.segment << 1];
        int segDy = pathPoints[(target.segment + 1 << 1) + 1] - pathPoints[(target.segment << 1) + 1];
        int dirX;
        if (segDx > 0) {
            dirX = 1;
        } else if (segDx < 0) {
            dirX = -1;
        } else {
            dirX = 0;
        }

        int dirY;
        if (segDy > 0) {
            dirY = 1;
        } else if (segDy < 0) {
            dirY = -1;
        } else {
            dirY = 0;
        }

        if (playerActor.kind == 8) {
            clearArea(targetX, target.posY, -1);
            return 1;
        }

        // Kinds 13 to 19 convert the units around the hit point to kinds 0 to 6, whereas kind 8
        // removes them.
        if (playerActor.kind >= 13 && playerActor.kind <= 19) {
            clearArea(targetX, target.posY, playerActor.kind - 13);
            return 1;
        }

        boolean forward;
        // A hit on the lane's first unit always inserts forward. On a segment rising by more than
        // 16, the shot inserts backward, and it is refused if the next segment is protected. On a
        // mostly vertical segment, it inserts forward when the segment runs downward. Otherwise
        // the side of the hit decides, or a random bit decides when the shot is centred. A blocked
        // next segment always forces backward.
        if (bestIndex == 0) {
            forward = true;
        } else {
            if (dirY == -1 && segDy < -16) {
                forward = false;
                if (isProtected(segment + 1)) {
                    return 0;
                }
            } else if (dirY != 0 && abs(segDy) >= abs(segDx)) {
                forward = dirY == 1;
            } else if (targetX == target.posX) {
                forward = (nextRandom() & 1) == 0;
            } else if (targetX > target.posX) {
                forward = dirX == 1;
            } else {
                forward = dirX != 1;
            }

            if (isBlocked(target.segment + 1)) {
                forward = false;
            }
        }

        int created;
        // The new unit sits at the shot's x, raised above the target by a lift that shrinks as the
        // horizontal gap grows. The insert fields record this so the insertion can follow the
        // unit. If allocUnit fails, the shot stays in flight but the method still returns 1.
        if ((created = allocUnit(bestLane, bestIndex, playerActor.kind, forward)) >= 0) {
            int baseX = target.posX;
            int baseY = target.posY;
            int offset = targetX - baseX >> 4;
            int lift = sqrt(3713329 - offset * offset);
            nodes[created].posX = targetX;
            nodes[created].posY = baseY + lift;
            nodes[created].state = 1;
            nodes[created].timer = shooterY - units[created].posY;
            nodes[created].phase = 0;
            insertStartTime = currentTime;
            insertOffsetX = targetX - baseX;
            insertOffsetY = lift;
            followMode = forward;
            focusUnit = bestUnit;
            bulletInFlight = false;
        }

        return 1;
    }

    /**
     * Acts on every non-kind-7 unit that isSpriteProtected does not exclude and that lies inside a
     * circle around (x, y). A box test at 98304 comes first, then the gaps are shifted right by 8,
     * giving at most 384, and compared with 384 squared. For example, gaps of 65536 become 256
     * each and 256² + 256² = 131072, which is inside the circle. Gaps of 72000 become 281 each and
     * 157922 is outside.
     */
    private static void clearArea(int x, int y, int newType) {
        int radiusSquared = 147456;
        int removed = 0;

        for (int lane = 0; lane < 3; lane++) {
            int index = 0;
            int next;
            for (int unit = laneHeads[lane]; unit >= 0; unit = next) {
                next = units[unit].nextIndex;
                if (units[unit].kind != 7 && !isSpriteProtected(unit)) {
                    int dx = abs(units[unit].posX - x);
                    int dy = abs(units[unit].posY - y);
                    if (dx < 98304 && dy < 98304) {
                        int scaledX = dx >> 8;
                        int scaledY = dy >> 8;
                        if (scaledX * scaledX + scaledY * scaledY < radiusSquared) {
                            // With a new type, plain units in the circle change kind and leave the
                            // enemy counts; otherwise they are removed and scored at 100 points
                            // each.
                            if (newType >= 0 && units[unit].kind <= 6) {
                                typeCounts[units[unit].kind]--;
                                setUnitType(unit, newType);
                            } else {
                                trimChain(lane, index);
                                index--;
                                removed++;
                            }
                        }
                    }
                }

                index++;
            }
        }

        // A conversion awards no points and no vibration. A removal pass scores 100 per removed
        // unit and vibrates for 200 even when no unit was removed.
        if (newType >= 0) {
            return;
        }

        score += 100 * removed;
        levelScore += 100 * removed;
        vibrate(200);
    }

    /**
     * A unit in state 3 waits until 300 ms after insertStartTime and then merges with the flag set
     * to true. A unit in state 7 merges at once with the flag set to false. Both states are set
     * back to 0 before tryMerge runs.
     */
    private static void updateQueuedUnits() {
        for (int lane = 0; lane < 3; lane++) {
            for (int unit = laneHeads[lane]; unit >= 0; unit = units[unit].nextIndex) {
                if (units[unit].state == 3) {
                    if (currentTime - insertStartTime >= 300) {
                        units[unit].state = 0;
                        tryMerge(lane, unit, true);
                    }
                } else if (units[unit].state == 7) {
                    units[unit].state = 0;
                    tryMerge(lane, unit, false);
                }
            }
        }
    }

    private static void removeMatch(int lane, int index, int count, boolean chained, int x, int y) {
        int chance = 0;
        if (count > maxChain) {
            maxChain = count;
        }

        if (chained) {
            chainCount++;
        } else {
            burstCount++;
        }

        if (chainCount > maxCombo) {
            maxCombo = chainCount;
        }

        // Each removal shifts the following unit into the same index, so calling trimChain count
        // times at one index removes count consecutive units.
        for (int i = 0; i < count; i++) {
            trimChain(lane, index);
        }

        int gain = computeScoreGain(count, chained);
        score += gain;
        levelScore += gain;
        // A popup appears on every third burst after the first, or whenever chainCount is a
        // multiple of 3, and a chainCount of 0 meets that second test.
        if (burstCount > 1 && burstCount % 3 == 0) {
            addScorePopup(x, y);
        } else if (chainCount % 3 == 0) {
            addScorePopup(x, y);
        }

        // The chance out of 1000 rises with the size of the match: 250 for 4 units, up to 1000 for
        // 7 or more. With 5 units, rolls from 0 to 500 succeed, which is 501 of the 1000 possible
        // values. A 3-unit match never spawns an effect, because the count test below requires at
        // least 4.
        if (count >= 3) {
            if (count >= 7) {
                chance = 1000;
            } else if (count == 6) {
                chance = 750;
            } else if (count == 5) {
                chance = 500;
            } else if (count == 4) {
                chance = 250;
            }
        }

        if (count >= 4 && randomNonNegative() % 1000 <= chance) {
            spawnEffect(x, y);
        }
    }

    /**
     * For example, a chained match of 4 with chainCount 5 and burstCount 2 gives a bonus of 300
     * and a gain of (400 + 300) * 2 = 1400.
     */
    private static int computeScoreGain(int count, boolean chained) {
        int multiplier = burstCount;
        int bonus = 0;
        if (chained && chainCount > 2) {
            bonus = 100 * (chainCount - 2);
        }

        return (100 * count + bonus) * multiplier;
    }

    private static void loadLevel() {
        // selectedLevel counts from 1; 23 gives world 3, level 3, and 30 gives world 3, level 10.
        worldNumber = (selectedLevel + 9) / 10;
        levelInWorld = 1 + (selectedLevel - 1) % 10;
        if (survivalMode) {
            score = 0;
            levelScore = 0;
            bestScore = survivalScores[(worldNumber - 1) * 10 + (levelInWorld - 1)];
        }

        boolean bonusStage = false;
        // Every fifth level of a world is a bonus stage, except world 3, level 10.
        if (levelInWorld % 5 == 0) {
            if (levelInWorld != 10 || worldNumber != 3) {
                bonusStage = true;
            }
        }
        bonusLevel = bonusStage;
        gameFlags[3] = levelRemap[(worldNumber - 1) * 10 + (levelInWorld - 1)];
        saveOptions();
        resetState();
        resetAnimations();
        resetBoard();
        // The map is reloaded only when the world changes. Leaving a bonus stage sets lastWorld to
        // -1 and reloads the map right away.
        if (worldNumber != lastWorld) {
            reloadMap();
        }

        if (bonusLevel && !bonusActive) {
            if (lastWorld == 2) {
                unloadSpriteGroup(2);
            }
            bonusActive = true;
        } else if (!bonusLevel && bonusActive) {
            bonusActive = false;
            lastWorld = -1;
            reloadMap();
        }

        // If the layout is rejected, the level goes to phase 20 without building scenery or
        // resetting its counters.
        if (!validateLayout()) {
            setPhase(20);
        } else {
            buildScenery();
            resetLevel();
        }
    }

    /**
     * Clears the per-level statistics and lane state, and centres the camera on the shooter's
     * start position, with 246723 being close to half of the 493440 view span. It then arms the
     * shooter for 4000 and delays the first balls by 1000 ms before entering phase 1.
     */
    private static void resetLevel() {
        levelScore = 0;
        maxCombo = 0;
        maxChain = 0;
        levelGems = 0;
        levelCoins = 0;
        levelShotsFired = 0;
        resetPlayer();
        resetState();
        shooterX = shooterStartX;
        cameraOffset = shooterX - 246723;
        if (cameraOffset < minScroll) {
            cameraOffset = minScroll;
        }

        if (cameraOffset > maxScroll) {
            cameraOffset = maxScroll;
        }

        nextLane = 0;

        for (int i = 0; i < 24; i++) {
            powerups[i].pressed = false;
        }

        int type;
        for (type = 0; type <= 6; type++) {
            typeCounts[type] = 0;
        }

        // Kinds 8 to 19 start at 1, and kind 7, set to 1 by this loop, is reset to 0 straight
        // after it.
        for (; type < 20; type++) {
            typeCounts[type] = 1;
        }

        typeCounts[7] = 0;
        targetActor.kind = -1;
        disarmShooter();
        powerUpType = 0;
        effectEndTime = 0;
        removedCount = 0;
        burstCount = 1;
        chainCount = 0;
        keyDownTime = 0;
        chainNearEnd = false;
        markerPhase = 0;
        chainAtEnd = false;
        fireballMode = false;
        clearTimer();
        armShooter(4000);
        ballsStartTime = currentTime + 1000;
        setPhase(1);
    }

    /**
     * While active, steps blinkFrame once every 100 ms through 0 to 6, so a full cycle takes 700
     * ms.
     */
    private static void advanceAnimation(boolean active) {
        if (active && currentTime > alertTime) {
            alertTime = currentTime + 100;
            if (++blinkFrame == 7) {
                blinkFrame = 0;
            }
        }
    }

    /**
     * Traces a parabola over the span in units shifted right by 12. At the midpoint, offset is 0
     * and the result is base - height, the top of the arc. At either end, offset squared is about
     * equal to the divisor, so the result returns to about base. The divisor is raised to 1 when
     * span is below 4096, to avoid dividing by zero.
     */
    private static int computeTrajectory(int start, int base, int span, int height, int position) {
        int offset = 2 * (position - start) - span >> 12;
        int divisor;
        if ((divisor = (span >> 12) * (span >> 12)) == 0) {
            divisor = 1;
        }

        return base - height + offset * offset * height / divisor;
    }

    /**
     * In state 0 this draws the playing field with its row markers, goal and HUD. In later states
     * it draws the background, then adds the title, soft keys, board and counters, or the bonus
     * countdown, according to which range the state falls in.
     */
    private static void paintWin() {
        if (winState == 0) {
            drawWorldMap();
            drawRowMarker(-cameraOffset * 17 >> 16, 0);
            drawRowMarker(-cameraOffset * 17 >> 16, 1);
            drawGoal();
            drawHud();
        } else {
            drawBackground(false);
            graphics.setColor(16777215);
            textShadowColor = 0;
            if (winState == 2 || winState >= 5 && winState <= 7 || winState >= 10) {
                drawTitle(512, 17, 17, 0);
            }

            if (winState == 2) {
                drawSoftKeys(50, -1);
            }

            if (winState >= 13) {
                drawSoftKeys(8, -1);
            }

            if (winState > 2 && winState <= 10) {
                drawBoard();
                drawCounters();
            }

            if (winState == 8) {
                // The countdown shows the seconds left in the bonus phase, which lasts (livesLeft
                // + 1) * 10 seconds.
                int secondsLeft = (livesLeft + 1) * 10 - (accumulatedTime - winTime) / 1000;
                graphics.setColor(16703560);
                textShadowColor = 0;
                drawText(512, new StringBuffer().append(secondsLeft).toString(), 64, 2, 17);
            }
        }
    }

    /**
     * The confirm key moves state 2 into the message sequence and timestamps it. From state 13 on,
     * the confirm key ends the game and checks the score. Any other press that matches key 13
     * returns to the menu.
     */
    private static void handleWinKey(int key) {
        boolean confirm = matchesKey(key, 262152);
        if (winState == 2 && confirm) {
            winState++;
            winTime = accumulatedTime;
        } else if (winState >= 13 && confirm) {
            finishGame();
            checkHighScore(score);
        } else {
            if (matchesKey(key, 13)) {
                returnToMenu();
            }
        }
    }

    /**
     * States 0 and 1 are timed with clock against lastDrawTime, and every later state is timed
     * with accumulatedTime against winTime.
     */
    private static void updateWin() {
        // winState is a phase counter: 0 and 1 are timed intro steps, 2 waits for a confirm key, 3
        // to 7 and 9 to 12 show messages one second apart, and 8 is the timed bonus phase.
        if (winState < 2) {
            if (clock > lastDrawTime + 400) {
                winState++;
                winTime = accumulatedTime;
                // Entering state 1 fixes the scroll at 0, lets the shooter range from 0 to 493440
                // and centres it at 246720 before the first message is wrapped.
                if (winState == 1) {
                    prepareStage();
                    minScroll = 0;
                    maxScroll = 0;
                    cameraOffset = 0;
                    shooterMinX = 0;
                    shooterMaxX = cameraOffset + 493440;
                    shooterX = shooterMaxX >> 1;
                    levelScore = 0;
                    wrapText(-1, 512, stringTable[105], 94, 78, true, false);
                }
            }
        } else if (winState != 2) {
            if (winState >= 3 && winState <= 6) {
                if (accumulatedTime - winTime > 1000) {
                    winState++;
                    winTime = accumulatedTime;
                    String message = null;
                    // The messages build up: state 5 shows entry 115, state 6 appends 116 and
                    // state 7 appends 117. State 4 leaves message null, so no new text is wrapped.
                    if (winState >= 5) {
                        message = stringTable[115];
                    }

                    if (winState >= 6) {
                        message = new StringBuffer().append(message).append(stringTable[116]).toString();
                    }

                    if (winState >= 7) {
                        message = new StringBuffer().append(message).append(stringTable[117]).toString();
                    }

                    if (message != null) {
                        wrapText(8, 512, message, 94, 78, true, false);
                    }
                }
            } else if (winState == 7) {
                if (accumulatedTime - winTime > 2000) {
                    winState++;
                    winTime = accumulatedTime;
                    winNextGemTime = accumulatedTime;
                }
            } else if (winState == 8) {
                updateEffects();
                updateTimers();

                // The loop catches up on any particles that are due, spawning one every 50 to 249
                // ms.
                while (accumulatedTime >= winNextGemTime) {
                    spawnParticle(0, 0);
                    winNextGemTime += 50 + randomNonNegative() % 200;
                }

                // The bonus phase ends after (1 + livesLeft) * 10000 + 1000 ms, which is 31000 ms
                // when livesLeft is 2. Each pressed powerup is cleared and consumes one random
                // draw.
                if (accumulatedTime - winTime >= (1 + livesLeft) * 10000 + 1000) {
                    for (int i = 0; i < 24; i++) {
                        if (powerups[i].pressed) {
                            powerups[i].pressed = false;
                            randomNonNegative();
                        }
                    }

                    winState++;
                    winTime = accumulatedTime;
                }
            } else if (winState >= 9 && winState <= 12) {
                updateTimers();
                if (accumulatedTime - winTime > 1000) {
                    winState++;
                    winTime = accumulatedTime;
                    String message = null;
                    if (winState >= 10) {
                        message = stringTable[118];
                    }

                    if (winState >= 11) {
                        message = new StringBuffer().append(message).append(stringTable[119]).toString();
                    }

                    if (winState >= 12) {
                        message = new StringBuffer().append(message).append(stringTable[120]).toString();
                    }

                    if (message != null) {
                        wrapText(9, 512, message, 94, 78, true, false);
                    }
                }
            }
        }
    }

    public GameCanvas() {
    }

    /**
     * Stores the midlet and this canvas in the shared statics and creates the game thread without
     * starting it.
     */
    public GameCanvas(MainMidlet midlet) {
        controller = midlet;
        instance = this;
        gameThread = new Thread(this);
    }
}
