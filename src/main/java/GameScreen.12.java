/*
 * Keeps chains of units moving in three lanes and drives a numbered bonus sequence, sharing all
 * state through static fields. Each lane is a linked list in the shared units pool: unitHeads
 * holds each lane's first index, Unit.next links the rest, and a negative index ends a list.
 * updateSpawning feeds new chains through enqueueUnit. resolveShot puts the held actor into a
 * chain, removes units, or blasts an area, and clearMatch removes runs and adds to the score.
 * loadLevel sets up the tiles and world and then calls resetLevel, which clears the counters and
 * sets the spawn delay. updateStateMachine, drawScene and handleKey all branch on sequenceStep.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] crcTable;
    public static int outlineColor;
    public static final byte[] PNG_TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();
    public static byte[] readBuffer = new byte[4096];
    public static byte[] imageBuffer = new byte[49331];
    public static int blinkTimer;
    public static int soundStartTime = 0;
    public static int soundPriority = 0;
    public static int soundDuration = 0;
    public static boolean[] stateFlags;
    public static int pngPos;
    public static int counter;
    public static int lastFontIndex = -1;
    public static Graphics fontGraphics = null;
    public static int tickCount = 0;
    public static int startTime;
    public static int clock;
    public static int clockTime;
    public static int frameTime;
    public static int pauseTime;
    public static byte[] optionFlags;
    public static short[] indexShorts;
    public static boolean fadeDir;
    public static boolean mainLoaded;
    /**
     * Holds 123 entries; updateStateMachine reads indexes up to 122.
     */
    public static String[] strings = new String[123];
    public static int[] slotValues = new int[20];
    public static boolean[] keyQueuePressed = new boolean[20];
    public static Graphics paintGraphics;
    public static DataInputStream resourceStream;
    public static boolean hidden;
    public static GameEngine engine;
    public static Thread gameThread;
    public static GameScreen instance;
    public static int[] menuStack = new int[5];
    public static int[] menuItems = new int[30];
    public static int cinematic;
    public static int paused2;
    public static int firstVisibleRow;
    public static short[] lineRuns = new short[840];
    public static int pendingIngameMenu;
    public static int gameMode;
    public static int scoreTableId;
    public static int bonusTimer;
    public static String statusText2;
    public static int bonusCount;
    public static String playerName;
    public static int comboCount;
    public static int beatCounter;
    public static byte[] levelData;
    public static int cursorY;
    public static int soundIndex;
    public static int headerLength;
    public static int particleCount;
    /**
     * Pool shared by all three lanes; a unit belongs to whichever lane list reaches it through
     * next links.
     */
    public static Unit[] units;
    /**
     * One head index per lane, with three lanes; a negative value means the lane is empty.
     */
    public static int[] unitHeads;
    /**
     * Set by resolveShot when it inserts a unit; releaseHeldUnits measures its 300 ms hold from
     * insertTime.
     */
    public static int insertTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    public static boolean insertForward;
    public static int insertAnchor;
    public static int actionCounter;
    /**
     * resetLevel zeroes kinds 0 to 7 and sets 8 to 19 to 1, so the array needs at least 20
     * entries; blastArea decrements the entry of each unit it converts.
     */
    public static int[] categoryCounts;
    public static int playerY;
    public static int playerX;
    public static int playerMinX;
    public static int playerMaxX;
    public static int playerCenterX;
    public static short[] spawnWaveTable;
    public static int type10AnimTime;
    /**
     * resetLevel and the step 8 timeout both walk 24 entries, so the array must hold at least 24.
     */
    public static Enemy[] enemies;
    public static int chainSize;
    public static int startSpeed;
    public static int mark2Speed;
    public static int mapWidth;
    public static int mark1Fraction;
    public static int safeZoneCount;
    public static int pathStartColumn;
    public static int lastPressTick;
    public static Unit actor;
    public static Unit nextUnit;
    public static boolean isHolding;
    public static int coinCount2;
    public static int levelNumber;
    public static int cameraLock;
    public static int hudX;
    public static int hudY;
    public static int highScore;
    public static int hudHeight2;
    public static int menuIndex;
    public static int highScore2;
    public static int score;
    public static int levelTarget;
    public static int totalScore;
    public static int levelInWorld;
    public static int worldIndex;
    public static int lastWorld;
    public static int maxCombo;
    public static int levelScore;
    public static int longestRun;
    public static int specialDropsCaught;
    public static int targetDropsCaught;
    public static int levelShots;
    public static int chapter;
    public static int climbTime;
    public static int attackLevel;
    public static int matchState;
    public static int cameraX2;
    public static int cameraMinX;
    public static int cameraMaxX;
    public static int spawnGapDist;
    public static boolean chainNearEnd;
    public static int endTime;
    public static int nextBeatTime;
    public static int beatIndex;
    public static int waveLane;
    /**
     * Selects the current bonus stage; updateStateMachine advances it, and handleKey advances it
     * at step 2.
     */
    public static int sequenceStep;
    public static int sequenceStepTime;
    public static int nextSpawnTime;
    /**
     * Interleaved path points: point i has x at index 2i and y at 2i + 1.
     */
    public static int[] pathData;
    public static int pathDistance;
    public static int pathLength;
    public static int powerupMode;
    public static int powerupEndTime;
    public static int spawnLane;
    public static int deathCount;
    public static boolean gameOver;
    public static int spawnStartTime;
    public static int spawnStepTime;
    /**
     * Stays negative while parked, which freezes the step countdown in updateSpawning.
     */
    public static int spawnStep;
    public static int gameTime;
    public static boolean gameTimePaused;
    public static boolean resetScoreOnLoad;
    public static short[] dirY;
    public static boolean isBossLevel;
    public static boolean bossTilesLoaded;
    public static int countdown;
    public static boolean introActive;
    public static byte[] levelOrder;
    public static int[] bestTimes;

    /**
     * Spawns a new chain into the lane at spawnLane once gameTime has passed spawnStartTime.
     * spawnStep runs 0..5 and then parks at -2, which stops the countdown until a spawn resets it
     * to 0. Odd steps wait 700 ms and even steps wait 150 ms.
     */
    private static void updateSpawning() {
        if (gameTime > spawnStartTime) {
            // The countdown moves only while spawnStep is non-negative, and each call moves it at
            // most one step.
            if (spawnStep >= 0 && gameTime > spawnStepTime) {
                spawnStep++;
                if (spawnStep == 6) {
                    spawnStep = -2;
                }
                // Moving to step 1 sets a 700 ms wait and moving to step 2 sets 150 ms. At -2,
                // Java's remainder -2 % 2 is 0, so 150 is stored but unused until a spawn resets
                // the step.
                spawnStepTime = gameTime + (spawnStep % 2 == 1 ? 700 : 150);
            }
        } else {
            return;
        }
        // The lane before spawnLane in the 0..2 ring, so spawnLane 0 checks lane 2.
        int prev = spawnLane - 1;
        if (prev < 0) {
            prev = 2;
        }
        int prevUnit = unitHeads[prev];
        boolean allEmpty = allSlotsEmpty();
        boolean shouldSpawn = false;
        // No spawn once climbTime reaches mapWidth. With every lane empty a spawn always happens.
        // Otherwise the previous lane's head timer must exceed spawnGapDist and the current lane must
        // have no head.
        if (climbTime >= mapWidth) {
            shouldSpawn = false;
        } else if (!allEmpty) {
            if (prevUnit >= 0 && units[prevUnit].timer > spawnGapDist) {
                if (unitHeads[spawnLane] < 0) {
                    shouldSpawn = true;
                }
            }
        } else {
            shouldSpawn = true;
        }

        if (shouldSpawn) {
            // enqueueUnit moves spawnLane on, so the next call compares against the lane filled
            // here.
            int lane = enqueueUnit(chainSize, startSpeed);

            int distance = 0;
            // Chain length is chainSize times 30840 plus one eighth. For example, chainSize 4 gives
            // 123360 + 15420 = 138780.
            int chainLength = chainSize * 30840;
            chainLength += chainLength >> 3;
            // Only three start cases move the chain: x at or below 0, x at or above 983040, or y
            // at or below 0. In any other case distance stays 0 and advanceChain is not called.
            int startX = pathData[0];
            int overshoot;
            if (startX <= 0) {
                if (allEmpty) {
                    overshoot = cameraX2 - startX;
                } else {
                    overshoot = -pathData[0];
                }
                // Example: startX -200000 with some lane busy gives overshoot 200000; with
                // chainSize 4 that is 200000 - 138780 = 61220, which goes to advanceChain.
                distance = overshoot - chainLength;

            } else if (startX >= 983040) {
                if (allEmpty) {
                    overshoot = startX - (cameraX2 + 493440);
                } else {
                    overshoot = pathData[0] - 983040;
                }
                distance = overshoot - chainLength;

            } else if (pathData[1] <= 0) {
                if (allEmpty) {
                    overshoot = 134928 - pathData[1];
                } else {
                    overshoot = -pathData[1];
                }
                distance = overshoot - chainLength;
            }

            if (distance > 0) {
                advanceChain(lane, distance);
            }

            // Restarts the spawn step countdown from step 0 with a short 150 ms wait.
            spawnStep = 0;
            spawnStepTime = gameTime + 150;
        }
    }

    private static int findSlot(int lane) {
        return findUnitLink(lane, -1);
    }

    /**
     * Returns the lane whose head has the largest timer, or -1 when every lane is empty. The
     * strict comparison keeps the lower lane on a tie.
     */
    private static int findBusiestLane() {
        int best = -1;
        int bestValue = -1;

        for (int lane = 0; lane < 3; lane++) {
            int unit = unitHeads[lane];

            if (unit >= 0 && units[unit].timer > bestValue) {
                bestValue = units[unit].timer;
                best = lane;
            }
        }

        return best;
    }

    /**
     * Builds a chain of count units in the spawnLane lane. The head is kind 7 at position 0 and
     * the others are weighted picks. It stops early if spawnUnit returns -1. The return value is
     * the lane used, and spawnLane moves on to the next lane in the ring.
     */
    private static int enqueueUnit(int count, int order) {
        spawnUnit(spawnLane, 0, 7, false, false);

        // Position 0 is already taken by the head, so the loop fills positions 1 to count - 1. A
        // count of 1 or less gives a head-only chain.
        for (int i = 1; i < count; i++) {
            int pick = pickWeightedSlot();
            int newUnit = spawnUnit(spawnLane, i, pick, false, false);
            if (newUnit == -1) {
                break;
            }

            // Each body unit starts on the first path point with the same order as the head.
            // actionCounter ends up holding the last kind picked.
            units[newUnit].x = pathData[0];
            units[newUnit].y = pathData[1];
            units[newUnit].order = order;
            actionCounter = pick;
        }

        // The head's index is read back from unitHeads after spawnUnit has filled the lane.
        int head = unitHeads[spawnLane];
        units[head].x = pathData[0];
        units[head].y = pathData[1];
        units[head].order = order;

        int lane = spawnLane;
        spawnLane++;

        if (spawnLane >= 3) {
            spawnLane = 0;
        }

        return lane;
    }

    /**
     * Builds a fixed chain of 11 units in the spawnLane lane: a kind 7 head plus ten kind 11
     * units. Positions 7 to 10 get one extra stack. It stops early if spawnUnit returns -1. The
     * head starts at the last path point with pathIndex one segment back, so it works from the end
     * of the path.
     */
    private static void startWaveRound() {
        waveLane = spawnLane;

        spawnUnit(spawnLane, 0, 7, false, false);

        for (int i = 1; i < 11; i++) {
            int kind = 11;

            int newUnit = spawnUnit(spawnLane, i, kind, false, false);
            if (newUnit == -1) {
                break;
            }

            if (i >= 7) {
                units[newUnit].stack++;
            }
        }

        int head = unitHeads[spawnLane];

        units[head].timer = pathDistance;
        // Index (pathLength - 1) << 1 is the x slot of the last point; for example, pathLength 10
        // reads pathData[18] and pathData[19].
        units[head].x = pathData[(pathLength - 1) << 1];
        units[head].y = pathData[((pathLength - 1) << 1) + 1];
        units[head].pathIndex = pathLength - 2;
        units[head].order = -500;

        spawnLane++;

        if (spawnLane >= 3) {
            spawnLane = 0;
        }
    }

    /**
     * Returns 0 when nothing is held or no unit qualifies, and 1 once a target is chosen. Kind 9
     * removes every non-head unit in range straight away but never sets bestPos, so it still
     * returns 0. Kind 12 removes the chosen unit, kinds 8 and 13 to 19 hand off to blastArea, and
     * other kinds insert a new unit beside the target.
     */
    private static int resolveShot(int minY) {
        if (!isHolding) {
            return 0;
        }

        // A non-kind-9 target must satisfy u.y <= minY and u.y + 30840 >= actor.y - 15420.
        int topLimit = actor.y - 15420;
        int targetX = actor.kind == 9 ? playerX : actor.x;
        int bestY = 0;
        // Kind 9 aims at playerX with a wider horizontal range; other kinds aim at their own x.
        int range = actor.kind == 9 ? 30840 : 26985;

        int bestPos = -1;
        int bestUnit = -1;
        int bestLane = -1;

        // Local aliases for the shared arrays; the walk reads next before any removal so it can
        // continue past a removed link.
        int[] heads = unitHeads;
        Unit[] pool = units;

        for (int lane = 0; lane < 3; lane++) {
            int cur = heads[lane];
            int pos = 0;

            while (cur >= 0) {
                Unit u = pool[cur];
                int nextIdx = u.next;

                int dist = targetX - u.x;
                if (dist < 0) {
                    dist = -dist;
                }

                if ((minY < u.y || topLimit > u.y + 30840) && actor.kind != 9) {
                    // outside the vertical window of the actor
                } else if (dist < range && u.state != 6 && canMoveTo(cur, targetX)) {
                    if (actor.kind == 9) {
                        if (u.kind != 7) {
                            consumeChainLink(lane, pos);
                            spawnParticles(u.x, u.y, 5, 0, 0);
                            spawnParticles(u.x, u.y, 10, u.kind, 0);
                            // consumeChainLink removes the link at pos and the following links
                            // shift down one place. The decrement keeps pos matching cur after the
                            // pos++ below. cur itself was already saved as nextIdx before the
                            // removal, so the walk goes on.
                            pos--;
                        }
                    } else {
                        // Kind 12 never takes a head. Among the candidates left, the one with the
                        // largest y wins, and ties keep the first one found.
                        if (actor.kind != 12 || u.kind != 7) {
                            if (u.y > bestY) {
                                bestY = u.y;
                                bestPos = pos;
                                bestUnit = cur;
                                bestLane = lane;
                            }
                        }
                    }
                }

                cur = nextIdx;
                pos++;
            }
        }

        if (bestPos < 0) {
            return 0;
        }

        Unit u = pool[bestUnit];
        int pathIdx = u.pathIndex;
        if (actor.kind == 12) {
            // At bestPos 0 the target is the head, so nothing is removed or scored, but the call
            // still returns 1.
            if (bestPos > 0) {
                consumeChainLink(bestLane, bestPos);
                spawnParticles(u.x, u.y, 8, u.kind, 0);
                totalScore += 10;
                levelScore += 10;
            }
            return 1;
        }

        // Direction of the segment the target is on, from point pathIndex to pathIndex + 1; only
        // the signs are kept, in sx and sy.
        int dxPath = pathData[(u.pathIndex + 1) << 1] - pathData[u.pathIndex << 1];
        int dyPath = pathData[((u.pathIndex + 1) << 1) + 1] - pathData[(u.pathIndex << 1) + 1];

        int sx;
        if (dxPath > 0) {
            sx = 1;
        } else if (dxPath < 0) {
            sx = -1;
        } else {
            sx = 0;
        }

        int sy;
        if (dyPath > 0) {
            sy = 1;
        } else if (dyPath < 0) {
            sy = -1;
        } else {
            sy = 0;
        }

        if (actor.kind == 8) {
            blastArea(targetX, u.y, -1);
            return 1;
        }

        if (actor.kind >= 13 && actor.kind <= 19) {
            // Kinds 13 to 19 map to conversion kinds 0 to 6 in blastArea; kind 8 passes -1, which
            // removes the units.
            blastArea(targetX, u.y, actor.kind - 13);
            return 1;
        }

        boolean forward;
        // A head target always inserts forward. Otherwise a steep upward segment inserts backward
        // and aborts inside a restricted zone. A mostly vertical segment goes forward only when it
        // runs downward, an equal x is a coin toss, and otherwise forward means the target side
        // matches the segment's x direction.
        if (bestPos == 0) {
            forward = true;
        } else {
            if (sy == -1 && dyPath < -16) {
                forward = false;
                if (isInRestrictedZone(pathIdx + 1)) {
                    return 0;
                }
            } else if (sy != 0 && absValue(dyPath) >= absValue(dxPath)) {
                boolean flag = false;
                if (sy == 1) {
                    flag = true;
                }
                forward = flag;
            } else if (targetX == u.x) {
                boolean flag = false;
                if ((nextRandom() & 1) == 0) {
                    flag = true;
                }
                forward = flag;
            } else if (targetX > u.x) {
                boolean flag = false;
                if (sx == 1) {
                    flag = true;
                }
                forward = flag;
            } else {
                boolean flag = false;
                if (sx != 1) {
                    flag = true;
                }
                forward = flag;
            }

            // A blocked next point overrides every choice above and forces a backward insert.
            if (isInBlockedRange(u.pathIndex + 1)) {
                forward = false;
            }
        }

        boolean flag = false;
        if (targetX < u.x) {
            flag = true;
        }
        boolean facingLeft = flag;

        int newIdx = spawnUnit(bestLane, bestPos, actor.kind, forward, facingLeft);

        if (newIdx >= 0) {
            int ux = u.x;
            int uy = u.y;

            int dx = targetX - ux;
            int step = dx >> 4;
            // dist stayed under 26985, so step lies within -1687..1686 and the argument stays
            // positive. Example: dx 16000 gives step 1000 and isqrt(2713329), about 1647.
            int arcHeight = isqrt(3713329 - step * step);

            pool[newIdx].x = targetX;
            pool[newIdx].y = uy + arcHeight;
            pool[newIdx].state = 1;

            // The timer is set to the gap between playerY and the new unit's y.
            pool[newIdx].timer = playerY - units[newIdx].y;
            pool[newIdx].delay = 0;

            // Records the insert for releaseHeldUnits, which frees state 3 units 300 ms after
            // insertTime.
            insertTime = gameTime;
            insertOffsetX = targetX - ux;
            insertOffsetY = arcHeight;

            insertForward = forward;
            insertAnchor = bestUnit;

            // isHolding is cleared only when spawnUnit succeeds. A failed insert still returns 1
            // but leaves the actor held.
            isHolding = false;
        }

        return 1;
    }

    /**
     * With kind >= 0, units of kind 0 to 6 inside the circle are converted to that kind and all
     * others are removed; with a negative kind, every unit inside is removed. Heads (kind 7) and
     * restricted units are never touched.
     */
    private static void blastArea(int x, int y, int kind) {
        int radiusSq = 147456;
        int killed = 0;

        for (int lane = 0; lane < 3; lane++) {
            int pos = 0;
            int cur = unitHeads[lane];

            while (cur >= 0) {
                int next = units[cur].next;

                if (units[cur].kind != 7 && !isUnitRestricted(cur)) {
                    int dxh = absValue(units[cur].x - x);
                    int dyh = absValue(units[cur].y - y);

                    // A cheap box test first. After >> 8 both offsets are below 384, and the
                    // circle test against 384 squared keeps the products small.
                    if (dxh < 384 * 256 && dyh < 384 * 256) {
                        int cellX = dxh >> 8;
                        int cellY = dyh >> 8;

                        if (cellX * cellX + cellY * cellY < radiusSq) {
                            if (kind >= 0 && units[cur].kind <= 6) {
                                categoryCounts[units[cur].kind]--;
                                setUnitType(cur, kind);
                            } else {
                                consumeChainLink(lane, pos);
                                // The removal shifts later links down, so pos is decremented to
                                // stay aligned with the saved next index after the pos++ below.
                                pos--;
                                killed++;

                                spawnParticles(units[cur].x, units[cur].y, 8, units[cur].kind, 0);
                            }
                        }
                    }
                }

                cur = next;
                pos++;
            }
        }

        if (kind >= 0) {
            spawnParticles(x, y, 7, kind, 0);
        } else {
            // Only removal scores. Example: 3 units removed adds 300 to both totals and shows a
            // popup of 300.
            addScorePopup(x, y, 100 * killed, 600);

            totalScore += 100 * killed;
            levelScore += 100 * killed;

            vibrate(20);
            spawnParticles(x, y, 15, 0, 0);
        }
    }

    /**
     * Held units in state 3 stay until 300 ms after insertTime. State 7 units are released on the
     * next call.
     */
    private static void releaseHeldUnits() {
        for (int lane = 0; lane < 3; lane++) {
            int cur = unitHeads[lane];

            while (cur >= 0) {
                if (units[cur].state == 3) {
                    if (gameTime - insertTime >= 300) {
                        units[cur].state = 0;
                        checkAndClearRun(lane, cur, true);
                    }
                } else if (units[cur].state == 7) {
                    units[cur].state = 0;
                    checkAndClearRun(lane, cur, false);
                }

                cur = units[cur].next;
            }
        }
    }

    /**
     * Removes hits units starting at position pos of the lane. byPlayer chooses whether the combo
     * (matchState) or attackLevel goes up. The counters are raised before computeScore, so this
     * match counts toward its own score.
     */
    private static void clearMatch(int lane, int pos, int hits, boolean byPlayer, int x, int y) {
        int bonus = 0;
        int head = unitHeads[lane];

        if (hits > longestRun) {
            longestRun = hits;
        }

        if (byPlayer) {
            matchState++;
        } else {
            attackLevel++;
        }

        if (matchState > maxCombo) {
            maxCombo = matchState;
        }

        int cur = head;
        // Walks from the head to the first unit of the run, then emits particles for each colour
        // unit (kind 6 or below) that is not restricted.
        for (int k = 0; k < pos; k++) {
            cur = units[cur].next;
        }

        for (int k = 0; k < hits; k++) {
            if (units[cur].kind <= 6 && !isUnitRestricted(cur)) {
                spawnParticles(units[cur].x, units[cur].y, 2, units[cur].kind, k);
            }

            cur = units[cur].next;
        }

        // Removing at the same pos each time works because every removal pulls the next link into
        // that position.
        for (int k = 0; k < hits; k++) {
            consumeChainLink(lane, pos);
        }

        int points = computeScore(hits, byPlayer);

        totalScore += points;
        levelScore += points;

        addScorePopup(x, y, points, 600);

        // A random spawn is queued when attackLevel is a multiple of 3 above 1, or when the combo
        // is a nonzero multiple of 3.
        if (attackLevel > 1 && attackLevel % 3 == 0) {
            queueRandomSpawn(x, y);
        } else if (matchState != 0 && matchState % 3 == 0) {
            queueRandomSpawn(x, y);
        }

        // chance per mille of a bonus spawn, by number of hits
        if (hits >= 3) {
            if (hits >= 7) {
                bonus = 1000;
            } else if (hits == 6) {
                bonus = 750;
            } else if (hits == 5) {
                bonus = 500;
            } else if (hits == 4) {
                bonus = 250;
            }
        }

        // The roll is 0..999 and the test uses <=, so 1000 always spawns and 250 spawns 251 times
        // in 1000. Three hits never reach the roll.
        if (hits >= 4 && nextPositiveRandom() % 1000 <= bonus) {
            queueTargetSpawn(x, y);
        }
    }

    /**
     * Example: 3 hits made by the player, with matchState 4 and attackLevel 2, gives (300 + 200) * 2 =
     * 1000.
     */
    private static int computeScore(int hits, boolean byPlayer) {
        int attack = attackLevel;
        int bonus = 0;

        // Only player matches with a combo above 2 get the bonus, 100 for each step past 2. Other
        // matches score 100 per hit times attackLevel.
        if (byPlayer && matchState > 2) {
            bonus = 100 * (matchState - 2);
        }

        return (100 * hits + bonus) * attack;
    }

    private static void loadLevel() {
        // levelNumber is 1-based, with ten levels per world. For example, 23 gives world 3 level
        // 3, and 10 gives world 1 level 10.
        worldIndex = (levelNumber + 9) / 10;
        levelInWorld = 1 + (levelNumber - 1) % 10;
        if (resetScoreOnLoad) {
            totalScore = 0;
            levelScore = 0;
            // The index (worldIndex - 1) * 10 + levelInWorld - 1 equals levelNumber - 1; for
            // example, level 23 reads entry 22. levelOrder uses the same index below.
            levelTarget = bestTimes[(worldIndex - 1) * 10 + (levelInWorld - 1)];
        }

        boolean bossLevel = false;
        // Levels 5 and 10 of a world are boss levels, except world 3 level 10.
        if (levelInWorld % 5 == 0 && (levelInWorld != 10 || worldIndex != 3)) {
            bossLevel = true;
        }

        isBossLevel = bossLevel;
        optionFlags[3] = levelOrder[(worldIndex - 1) * 10 + (levelInWorld - 1)];
        // The level's levelOrder entry goes into optionFlags[3] before the options are saved.
        saveOptions();

        resetUnits();
        freeCaches();
        resetGameState();
        // Difficulty is recomputed only when the world changes, or after leaving a boss level,
        // where lastWorld is set to -1 to force it.
        if (worldIndex != lastWorld) {
            updateDifficulty();
        }
        if (isBossLevel && !bossTilesLoaded) {
            // Entering a boss level unloads the tile group of the previous world (world 3 group 8,
            // world 2 group 6, world 1 group 7) and then loads group 5.
            if (lastWorld == 3) {
                unloadTileGroup(8);
            }
            if (lastWorld == 2) {
                unloadTileGroup(6);
            }
            if (lastWorld == 1) {
                unloadTileGroup(7);
            }

            loadTileGroup(5);
            bossTilesLoaded = true;
        } else {
            if (!isBossLevel && bossTilesLoaded) {
                unloadTileGroup(5);
                bossTilesLoaded = false;
                lastWorld = -1;
                updateDifficulty();
            }
        }
        // If the load fails, screen 20 is shown and resetLevel is skipped, so the old round state
        // is kept.
        if (loadLevel2() == false) {
            setScreen(20);
            return;
        }
        buildSpriteLayers();
        resetLevel();
    }

    private static void resetLevel() {
        levelScore = 0;
        maxCombo = 0;
        longestRun = 0;
        specialDropsCaught = 0;
        targetDropsCaught = 0;
        levelShots = 0;

        clearActionFlags();
        resetUnits();
        resetParticles();

        playerX = playerCenterX;

        // The camera sits 246723 left of the player, clamped to cameraMinX..cameraMaxX.
        cameraX2 = playerX - 246723;

        if (cameraX2 < cameraMinX) {
            cameraX2 = cameraMinX;
        }

        // Example: playerX 300000 gives cameraX2 53277 before the clamp.
        if (cameraX2 > cameraMaxX) {
            cameraX2 = cameraMaxX;
        }

        spawnLane = 0;

        for (int i = 0; i < 24; i++) {
            enemies[i].ready = false;
        }

        // Kinds 0 to 6 start at zero and 8 to 19 at one; kind 7 is zeroed again after the loop.
        int j;
        for (j = 0; j <= 6; j++) {
            categoryCounts[j] = 0;
        }
        for (; j < 20; j++) {
            categoryCounts[j] = 1;
        }

        categoryCounts[7] = 0;

        nextUnit.kind = -1;

        resetRound();

        powerupMode = 0;
        powerupEndTime = 0;
        climbTime = 0;
        attackLevel = 1;
        matchState = 0;
        deathCount = 0;
        chainNearEnd = false;
        endTime = 0;
        gameOver = false;
        // Parks the spawn countdown until the first spawn. updateSpawning does nothing until
        // gameTime passes spawnStartTime, one second from now.
        spawnStep = -2;

        gameTimePaused = false;

        markTimeNow();
        beginHold(4000);
        spawnStartTime = gameTime + 1000;

        setScreen(1);
    }

    /**
     * beatIndex cycles 0..6 and moves at most one step per call, at least 100 ms apart, and only
     * while active.
     */
    private static void updateBeat(boolean active) {
        if (active && gameTime > nextBeatTime) {
            nextBeatTime = gameTime + 100;
            beatIndex++;
            if (beatIndex == 7) {
                beatIndex = 0;
            }
        }
    }

    // Parabola: baseY at both ends of the span, baseY - scroll at its middle
    private static int getMenuY(int index, int baseY, int amount, int scroll, int total) {
        // The subtraction binds before >> 12. Example: amount 40960 gives divisor 100; total -
        // index = 10240 gives offset -5, so the result is baseY - scroll + 25 * scroll / 100. The
        // divisor stays at least 1 when amount is under 4096.
        int offset = 2 * (total - index) - amount >> 12;
        int divisor = (amount >> 12) * (amount >> 12);
        if (divisor == 0) {
            divisor = 1;
        }

        return baseY - scroll + offset * offset * scroll / divisor;
    }

    private static void drawScene() {
        int numberWidth;
        if (sequenceStep == 0) {
            drawBackdrop();
            // Parallax at 17/65536 of the camera position; for example, cameraX2 65536 gives
            // scrollX -17.
            int scrollX = -cameraX2 * 17 >> 16;
            drawSpriteLayer(scrollX, 0);
            drawSpriteLayer(scrollX, 1);
            drawPlayer();
            drawMeters();
            drawBottomBar();
            return;
        }
        drawBackground(false, false, false);

        paintGraphics.setColor(0xFFFFFF);
        counter = 0;

        // The text block shows at step 2, at steps 5 to 7, and at step 10 and above.
        if (sequenceStep == 2 || sequenceStep >= 5 && sequenceStep <= 7 || sequenceStep >= 10) {
            drawText(512, 17, 17, 0);
        }

        if (sequenceStep == 2) {
            drawSoftKeys(51, -1);
        }

        if (sequenceStep >= 13) {
            drawSoftKeys(8, -1);
        }

        if (sequenceStep > 2 && sequenceStep <= 10) {
            drawHud();
            drawParticles();
            drawEnemies();
            drawScorePopups();
        }

        // Step 8 really runs 1000 ms longer than the count, so the display stays at 0 for its last
        // second.
        if (sequenceStep == 8) {
            // Shows the seconds left in step 8, which lasts (chapter + 1) * 10 seconds.
            int secondsLeft = (chapter + 1) * 10 - (clockTime - sequenceStepTime) / 1000;
            numberWidth = measureNumber(secondsLeft, 0, -1);
            drawNumberAt(64 - (numberWidth >> 1), 2, secondsLeft);
        }
    }

    private static void handleKey(int key) {
        // The confirm checks come before the menu key, so in step 2 or at step 13 and above a
        // confirm press never opens the menu.
        boolean confirmPressed = matchesKey(key, 196616);
        if (sequenceStep == 2 && confirmPressed) {
            ++sequenceStep;
            sequenceStepTime = clockTime;

        } else if (sequenceStep >= 13 && confirmPressed) {
            flagRepaint();
            checkHighScore(totalScore);
        } else if (matchesKey(key, 43)) {
            openIngameMenu();
        }
    }

    private static void updateStateMachine() {
        String s;
        // Steps 0 and 1 each move on once clock passes countdown + 400; entering step 1 sets up
        // the camera, player range and intro text.
        if (sequenceStep < 2) {
            if (clock > countdown + 400) {
                ++sequenceStep;
                sequenceStepTime = clockTime;
                if (sequenceStep == 1) {
                    introActive = true;
                    startFlash();
                    cameraMinX = 0;
                    cameraMaxX = 0;
                    cameraX2 = 0;
                    playerMinX = 0;
                    // cameraX2 was just set to 0, so playerMaxX is 493440 and playerX starts at
                    // 246720.
                    playerMaxX = cameraX2 + 493440;
                    playerX = playerMaxX >> 1;
                    levelScore = 0;
                    wrapText(-1, 512, strings[107], 94, 118, true, false);
                    triggerSound(1, 300, 0);
                }
            }

        } else if (sequenceStep != 2) {
            // Steps 3 to 6 each last one second. From step 5 on, the text grows by one string per
            // step and is shown again.
            if (sequenceStep >= 3 && sequenceStep <= 6) {
                if (clockTime - sequenceStepTime > 1000) {
                    ++sequenceStep;
                    sequenceStepTime = clockTime;
                    s = null;
                    if (sequenceStep >= 5) {
                        s = strings[117];
                    }
                    if (sequenceStep >= 6) {
                        s += strings[118];
                    }
                    if (sequenceStep >= 7) {
                        s += strings[119];
                    }
                    if (s != null) {
                        wrapText(8, 512, s, 94, 118, true, false);
                    }
                }
            } else if (sequenceStep == 7) {
                if (clockTime - sequenceStepTime > 2000) {
                    ++sequenceStep;
                    // nextSpawnTime starts at the step start, so the first spawn in step 8 happens
                    // on the first update.
                    sequenceStepTime = nextSpawnTime = clockTime;
                    // enter 8
                }

            } else if (sequenceStep == 8) {
                updateParticles2();
                updatePlayerPhysics();
                raiseScorePopups();
                updateParticles();
                // The loop catches up on any missed spawns, one every 50 to 249 ms.
                while (clockTime >= nextSpawnTime) {
                    queueSpecialSpawn(0, 0);
                    nextSpawnTime += 50 + nextPositiveRandom() % 200;
                }
                // At the timeout every ready enemy is cleared with a burst of particles, then step
                // 9 begins; the return skips the rest of this update.
                if (clockTime - sequenceStepTime >= (1 + chapter) * 10000 + 1000) {
                    for (int i = 0; i < 24; i++) {
                        if (enemies[i].ready) {
                            enemies[i].ready = false;
                            spawnParticles(enemies[i].x, enemies[i].y, 2, nextPositiveRandom() % 7, 0);
                        }
                    }
                    ++sequenceStep;
                    sequenceStepTime = clockTime;
                    return;
                }

            } else if (sequenceStep >= 9 && sequenceStep <= 12) {
                updatePlayerPhysics();
                raiseScorePopups();
                updateParticles();
                if (clockTime - sequenceStepTime > 1000) {
                    ++sequenceStep;
                    sequenceStepTime = clockTime;
                    s = null;
                    if (sequenceStep >= 10) {
                        s = strings[120];
                    }
                    if (sequenceStep >= 11) {
                        s += strings[121];
                    }
                    if (sequenceStep >= 12) {
                        s += strings[122];
                    }
                    if (s != null) {
                        wrapText(9, 512, s, 94, 118, true, false);
                    }
                }
            }
        }
    }

    /**
     * Only builds the canvas with key events suppressed; none of the static links are set.
     */
    public GameScreen() {
        super(false);
    }

    /**
     * Publishes the engine and this instance through static fields and creates the game thread,
     * which this constructor does not start.
     */
    public GameScreen(GameEngine gameEngine) {
        super(false);
        engine = gameEngine;
        instance = this;
        setFullScreenMode(true);
        gameThread = new Thread(this);
    }
}
