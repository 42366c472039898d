/*
 * Holds the shared static state of a block-dropping game canvas and the routines that use it.
 * These routines cover three areas. The first picks the next block type, either by equal weight
 * among still-required types or by weights from a linked history list. The second draws the
 * current block, with lightning for one special type. The third runs a level-select map and a
 * pause/result menu, both driven by gameTime stamps. The map runs as openMap, then updateMap and
 * drawMap on each frame and handleMapKey on input, then closeMap; closing hides the map first and
 * unloads its tables 700 time units later. drawMenu animates from the time since openMenu or
 * closeMenu, playing the opening backwards on close.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas
        implements Runnable {

    public static int[] pixelData;
    public static int imageWidth;
    public static int imageHeight;

    /** PNG chunk tags. */
    public static final byte[] TRNS_CHUNK = "tRNS".getBytes();
    public static final byte[] IEND_CHUNK = "IEND".getBytes();
    public static final byte[] IDAT_CHUNK = "IDAT".getBytes();

    public static boolean[] stateFlags;
    public static int textOutlineColor;
    public static int animTime;
    public static int elapsedTime;
    public static boolean hasPointer;
    public static byte[] saveData;
    public static short[] levelData;
    /**
     * Indexes 57 to 86 hold the 30 level names picked by changeLevel; 54 is the world/level title
     * pattern and 87 the title shown past level 30.
     */
    public static String[] texts = new String[123];
    public static boolean[] groupLoaded = new boolean[20];
    public static Graphics graphics;
    public static ByteArrayInputStream resourceStream;
    public static boolean suspended;
    public static int pointerX;
    public static int pointerY;
    public static int pointerStartX;
    public static int pointerStartY;
    public static int[] counters;
    public static int menuPageCount;
    public static int headerOffset;
    public static byte[] mapBytes;
    public static short[] frameTable;
    /**
     * Nodes of the history lists; each node's next field links to another index, and a negative
     * value ends the list.
     */
    public static Block[] blocks;
    /**
     * One list head per history list, walked through blocks[].next; a negative head means an empty
     * list.
     */
    public static int[] historyHeads;
    /**
     * Per-type counts for types 0 to 6; any value above zero makes that type eligible in the
     * unweighted pick.
     */
    public static int[] requiredTypes;
    /**
     * Scratch weights rebuilt on each weighted pick; 20 slots are cleared but only types 0 to 6
     * receive weight.
     */
    public static int[] typeWeights;
    public static int boardLeft;
    public static int landingY;
    public static int dropX;
    public static int boardRight;
    public static int boardTop;
    public static int boardBottom;
    public static int cursorX;
    public static int cursorY;
    public static int comboCount;
    public static int chainCount;
    public static short[] offsetTable;
    public static int scoreValue;
    public static int dropStartTime;
    public static String statusText;
    public static int blockQuota;
    public static int bonusCount;
    public static int moveCount;
    public static Block currentBlock;
    public static boolean isHeld;
    public static boolean isFalling;
    public static int fuseTime;
    public static boolean mapLoaded;
    public static int mapCloseTime;
    public static int selectedLevel;
    public static int moveStartTime;
    public static int repeatTime;
    public static int repeatKey;
    public static boolean isWalking;
    public static boolean walkStarted;
    public static boolean closeRequested;
    public static boolean newUnlock;
    public static String levelTitle;
    public static short[] levelPositions;
    public static short[] mapDecor;
    public static int titleChangeTime;
    public static int titleSlideDir;
    /**
     * Map scroll in 1/1024-pixel units: drawMap shifts by 10, so 125952 is 123 px.
     */
    public static int scrollX;
    public static int scrollY;
    public static int targetScrollX;
    public static int targetScrollY;
    public static int titleLockTime;
    public static boolean menuOpen;
    public static int menuPage;
    public static int menuToggleTime;
    public static boolean menuPauseMode;
    public static int savedGameMode;
    public static int savedGameStep;
    public static int savedScore;
    public static int savedLines;
    public static boolean menuChanged;
    public static int menuDeadline;
    public static int menuStartElapsed;
    public static int lines;
    public static int score;
    public static int levelInWorld;
    public static int worldNumber;
    public static int mapResult;
    public static int unlockedLevel;
    public static int gameMode;
    public static int gameStep;
    public static int resultCode;
    public static int blocksDropped;
    /**
     * World x in units where 65536 map to 17 screen pixels, as in (x - cameraX) * 17 >> 16.
     */
    public static int cameraX;
    public static boolean useHistory;
    public static int historyIndex;
    public static int gameTime;
    public static int frameCounter;
    public static boolean challengeMode;
    /**
     * Read at gameTime >> 1 & 0x1ff, so the index wraps every 1024 units of gameTime.
     */
    public static short[] sineTable;
    public static boolean bombArmed;
    public static int transitionCounter;
    public static boolean mapVisible;
    /**
     * initMapLevel searches its first 30 entries to turn a saved level value into a 1-based map
     * position.
     */
    public static byte[] levelOrder;
    /**
     * Indexed by the 0-based map level in challenge mode; a value above zero is drawn as that
     * level's best result.
     */
    public static int[] levelScores;

    /** Picks the next block type, preferring types that are still required. */
    private static int pickNextBlockType(boolean ignoreHistory) {
        // A weighted pick that fails calls back here with ignoreHistory true, so the two methods
        // recurse at most one level.
        if (!ignoreHistory && useHistory) {
            return pickWeightedBlockType();
        }
        // Each required type gets the same 1000 weight. With types 2 and 5 required, total is
        // 2000; a roll of 0 to 1000 returns 2 and 1001 to 1999 returns 5.
        int total = 0;
        for (int type = 0; type <= 6; type++) {
            if (requiredTypes[type] > 0) {
                total += 1000;
            }
        }
        // With nothing required, the current type repeats once blocksDropped reaches blockQuota;
        // before that the type is random.
        if (total == 0) {
            if (blocksDropped >= blockQuota) {
                return currentBlock.type;
            }
            return pickRandomBlockType();
        }
        int roll = nextRandom() % total;
        int sum = 0;
        int type;
        for (type = 0; type <= 6; type++) {
            if (requiredTypes[type] > 0) {
                sum += 1000;
                if (roll <= sum) {
                    return type;
                }
            }
        }
        return type;
    }

    /** Picks a block type weighted by the most recent entries of the selected history list. */
    private static int pickWeightedBlockType() {
        // A negative index from selectHistoryList means no usable list, so the pick falls back to
        // the unweighted path.
        historyIndex = selectHistoryList();
        if (historyIndex < 0) {
            return pickNextBlockType(true);
        }
        for (int i = 0; i < 20; i++) {
            typeWeights[i] = 0;
        }
        // The list length is counted first, so the second walk can tell which nodes are among the
        // last six.
        int count = 0;
        for (int node = historyHeads[historyIndex]; node >= 0; node = blocks[node].next) {
            count++;
        }
        // Only positions after firstCounted are weighted, counting the head as 1. In an 8-node
        // list positions 3 to 8 add 4, 6, 7, 9, 10 and 12, so nodes farther from the head weigh
        // more.
        int firstCounted;
        if ((firstCounted = count - 6) < 0) {
            firstCounted = 0;
        }
        int position = 1;
        for (int node = historyHeads[historyIndex]; node >= 0; node = blocks[node].next) {
            if (blocks[node].type >= 0 && blocks[node].type <= 6 && position > firstCounted) {
                typeWeights[blocks[node].type] += position * 3 / 2;
            }
            position++;
        }
        // Total and sum both start at 1, which reserves rolls 0 and 1 for the unweighted fallback.
        // With only type 3 at weight 10, total is 1001, so 2 of 1001 rolls fall back and the rest
        // return 3.
        int total = 1;
        for (int type = 0; type <= 6; type++) {
            if (typeWeights[type] > 0) {
                total += 100 * typeWeights[type];
            }
        }
        int roll = nextRandom() % total;
        int sum = 1;
        if (roll <= 1) {
            return pickNextBlockType(true);
        }
        int type;
        for (type = 0; type <= 6; type++) {
            if (typeWeights[type] > 0) {
                sum += 100 * typeWeights[type];
                if (roll <= sum) {
                    return type;
                }
            }
        }
        return type;
    }

    /** Draws a jagged line between two points, optionally with a coloured glow on both sides. */
    private static void drawLightning(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow, boolean grey) {
        // The core is drawn in white. The glow is drawn one pixel to each side, in grey or in a
        // light violet.
        int coreColor = 16777215;
        int glowColor = grey ? 13421772 : 12561407;
        // Integer steps can fall short of the end point, so the last segment is drawn to the exact
        // (x2, y2). Both segments and jitter must be non-zero, since they divide.
        int stepX = (x2 - x1) / segments;
        int stepY = (y2 - y1) / segments;
        int lastX = x1;
        int lastY = y1;
        for (int segment = 1; segment < segments; segment++) {
            // For non-negative noise the offset spans -jitter/2 to jitter/2 - 1; jitter 8 gives -4
            // to 3.
            int nextX = x1 + segment * stepX + nextNoise() % jitter - (jitter >> 1);
            int nextY = y1 + segment * stepY + nextNoise() % jitter - (jitter >> 1);
            graphics.setColor(coreColor);
            graphics.drawLine(lastX, lastY, nextX, nextY);
            if (glow) {
                graphics.setColor(glowColor);
                graphics.drawLine(lastX - 1, lastY, nextX - 1, nextY);
                graphics.drawLine(lastX + 1, lastY, nextX + 1, nextY);
            }
            lastX = nextX;
            lastY = nextY;
        }
        graphics.setColor(coreColor);
        graphics.drawLine(lastX, lastY, x2, y2);
        if (glow) {
            graphics.setColor(glowColor);
            graphics.drawLine(lastX - 1, lastY, x2 - 1, y2);
            graphics.drawLine(lastX + 1, lastY, x2 + 1, y2);
        }
    }

    private static void drawCurrentBlock() {
        if (isFalling) {
            // Type 9 draws a shaking sprite column from the landing row up to the top, two glowing
            // bolts one pixel either side of centre, and a thin bolt on the centre line.
            if (currentBlock.type == 9) {
                int x = (dropX - cameraX) * 17 >> 16;
                int rise;
                // Rise shrinks by 1 px every 40 time units after the drop starts. At 80 units rise
                // is 5 and the bottom sits at 146; from 280 units on it sits at 141.
                if ((rise = 7 - (gameTime - dropStartTime) / 40) < 0) {
                    rise = 0;
                }
                int bottom = 141 + rise;
                // The two sprites of each row move in opposite directions by the same 0 to 3 px
                // shake.
                int shake = nextNoise() & 3;
                for (int y = bottom; y >= 0; y -= 16) {
                    drawSprite(211, x - shake, y, 36, 0);
                    drawSprite(211, x + shake, y, 40, 4);
                }
                x--;
                for (int bolt = 0; bolt < 2; bolt++) {
                    drawLightning(x, 0, x, bottom, 9, 8, true, false);
                    x += 2;
                }
                int centerX;
                drawLightning(centerX = (dropX - cameraX) * 17 >> 16, 0, centerX, bottom, 10, 8, false, false);
                drawSprite(currentBlock.frame, centerX, bottom, 3, 0);
                drawSprite(330, centerX, bottom, 3, 0);
                return;
            }
            int x = (currentBlock.x - cameraX) * 17 >> 16;
            // Y is offset by 134928 world units before the same 17/65536 scaling as x.
            int y = (currentBlock.y - 134928) * 17 >> 16;
            if (isDropping()) {
                drawSprite(currentBlock.frame, x, y, 3, 0);
            } else if (currentBlock.type == 12) {
                // An unarmed bomb whose fuse has run out shows frame 148; otherwise it flips
                // between 146 and 147 every 8 frames.
                drawSprite(!bombArmed && fuseTime <= 0 ? 148 : 146 + (frameCounter >> 3 & 1), x, y, 3, 0);
            } else {
                drawSprite(currentBlock.frame, x, y, 3, 0);
                if (currentBlock.type >= 0 && currentBlock.type <= 6) {
                    // The overlay phase follows the distance left to landingY and repeats every
                    // 48462 units. A distance of 0 gives phase 14 (frame 645 with flag 5), and
                    // 24231 gives phase 7 (frame 652). Phases 8 to 14 replay frames 651 down to
                    // 645 with flag 5.
                    int fallen = landingY - currentBlock.y;
                    int phase = 14 - fallen % 48462 * 15 / 48462;
                    if (phase <= 7) {
                        drawSprite(645 + phase, x, y, 3, 0);
                    } else {
                        drawSprite(660 - phase - 1, x, y, 3, 5);
                    }
                }
            }
            return;
        }
        // A held block sits at the same rising y as the type 9 column, 141 to 148.
        if (isHeld) {
            int y;
            if ((y = 7 - (gameTime - dropStartTime) / 40) < 0) {
                y = 0;
            }
            int x = (dropX - cameraX) * 17 >> 16;
            y += 141;
            if (currentBlock.type == 12) {
                // This unarmed, burnt-out case masks with 2, so it alternates between 146 and 148
                // rather than 146 and 147.
                drawSprite(!bombArmed && fuseTime <= 0 ? 146 + (frameCounter >> 3 & 2) : 146 + (frameCounter >> 3 & 1), x, y, 3, 0);
                return;
            }
            drawSprite(currentBlock.frame, x, y, 3, 0);
            if (currentBlock.type >= 0 && currentBlock.type <= 6) {
                int phase;
                // Here the overlay phase cycles with animTime instead of fall distance, one full
                // round every 1500 units.
                if ((phase = 14 - animTime / 100 % 15) <= 7) {
                    drawSprite(645 + phase, x, y, 3, 0);
                    return;
                }
                drawSprite(660 - phase - 1, x, y, 3, 5);
            }
        }
    }

    private static void loadMapTables() {
        levelPositions = readShorts(0, 606, 120, null);
        mapDecor = readShorts(0, 726, 120, null);
        // Every position is reduced to 35/50 of its stored value, so 100 becomes 70.
        for (int i = 0; i < levelPositions.length; i++) {
            levelPositions[i] = (short) (levelPositions[i] * 35 / 50);
        }
        // decor entries are (frame, x, y) triples: only the coordinates are scaled
        int i = 1;
        int column = 0;
        while (i < mapDecor.length) {
            if (column == 2) {
                i++;
                column = 0;
            }
            mapDecor[i] = (short) (mapDecor[i] * 35 / 50);
            i++;
            column++;
        }
        // mapLoaded is set only after the tile group loads; unloadMapTables clears both together.
        loadTileGroup(2);
        mapLoaded = true;
    }

    private static void unloadMapTables() {
        levelPositions = null;
        mapDecor = null;
        unloadTileGroup(2);
        mapLoaded = false;
    }

    private static void resetMapState() {
        selectedLevel = 0;
        mapCloseTime = 0;
        // Current and target scroll start equal, so updateMap has no easing to do until
        // changeLevel sets a new target.
        scrollX = 125952;
        scrollY = 56320;
        targetScrollX = 125952;
        targetScrollY = 56320;
        moveStartTime = 0;
        repeatTime = 0;
        levelPositions = null;
    }

    private static void initMapLevel() {
        repeatTime = 0;
        titleLockTime = 0;
        int level;
        // The saved level is clamped to 1 to 30 and then mapped through levelOrder. If
        // levelOrder[4] is 12, a saved 12 selects map level 5; a value not found is kept as
        // clamped.
        if ((level = saveData[3]) < 1) {
            level = 1;
        }
        if (level > 30) {
            level = 30;
        }
        for (int i = 0; i < 30; i++) {
            if (levelOrder[i] == level) {
                level = i + 1;
                break;
            }
        }
        selectedLevel = level;
        if (selectedLevel > 0 && !challengeMode) {
            // Map level 23 gives world 3, level 3. Challenge mode always uses world 1, level 1.
            worldNumber = (selectedLevel + 9) / 10;
            levelInWorld = 1 + (selectedLevel - 1) % 10;
            return;
        }
        worldNumber = 1;
        levelInWorld = 1;
    }

    private static void closeMap() {
        // The first call only schedules the close 700 units ahead; updateMap hides the map and
        // later unloads it. A second call while the close is pending unloads the tables at once.
        if (!closeRequested) {
            mapCloseTime = gameTime + 700;
            closeRequested = true;
            return;
        }
        if (mapLoaded) {
            unloadMapTables();
        }
    }

    private static boolean isMapIdle() {
        boolean idle = false;
        // Input only counts while the map is shown and no close is scheduled.
        if (mapVisible && mapCloseTime == 0) {
            idle = true;
        }
        return idle;
    }

    private static void openMap(boolean instant) {
        if (!mapLoaded) {
            loadMapTables();
        }
        // Challenge mode always opens instantly. A non-instant open schedules an automatic close
        // 2400 units ahead, or 4400 when mapResult is non-zero, and input is ignored until then.
        if (challengeMode) {
            instant = true;
        }
        int closeTime = 0;
        if (!instant) {
            closeTime = mapResult != 0 ? gameTime + 3000 + 1400 : gameTime + 1000 + 1400;
        }
        mapCloseTime = closeTime;
        selectedLevel = levelInWorld + 10 * (worldNumber - 1);
        // A step of 0 lays out the level name and sets the scroll target unconditionally, so the
        // next lines can snap scroll onto it.
        changeLevel(0);
        if (instant) {
            // This replaces the level name that changeLevel just laid out in text slot 1024 with
            // texts[56].
            layoutText(0, 1024, new StringBuffer("\u0016").append(texts[56]).toString(), 106, 160, true, false);
        }
        boolean walk = false;
        // The walk needs a previous level to start from, so it is only set up when selectedLevel
        // is above 1.
        if (selectedLevel > 1 && mapResult != 0 && !instant) {
            walk = true;
        }
        isWalking = walk;
        walkStarted = false;
        scrollX = targetScrollX;
        scrollY = targetScrollY;
        newUnlock = false;
        // The first result on a level past unlockedLevel saves it and marks it newly unlocked,
        // which drives the unlock animation in drawMap.
        if (!challengeMode && selectedLevel > unlockedLevel && unlockedLevel <= 30 && mapResult != 0) {
            saveUnlockedLevel(selectedLevel);
            unlockedLevel = selectedLevel;
            newUnlock = true;
        }
        if (!instant && mapResult != 0) {
            // The walk waits until moveStartTime + 600 and then slides over 128 units, so the
            // marker starts moving 2300 units after opening.
            moveStartTime = gameTime + 700 + 1000;
        }
        closeRequested = false;
        // Backdating by 1000 leaves the title past its 256-unit slide, so it appears in place.
        titleChangeTime = gameTime - 1000;
        mapVisible = true;
        flagRepaint();
        transitionCounter += 100;
    }

    private static void changeLevel(int step) {
        selectedLevel += step;
        // Titles slide only on real steps, not during a key-repeat call (repeatTime is -1 then),
        // and at most once per 200 units.
        if (step != 0 && repeatTime != -1 && titleLockTime < gameTime) {
            titleChangeTime = gameTime;
            titleSlideDir = step;
        }
        titleLockTime = gameTime + 200;
        String levelName = "";
        if (selectedLevel > 0 && selectedLevel <= 30) {
            levelName = texts[57 + selectedLevel - 1];
        }
        layoutText(0, 1024, new StringBuffer("\u0016").append(levelName).toString(), 106, 160, true, false);
        // Past level 30 there is no position entry, so the method returns before the scroll
        // lookup.
        if (selectedLevel > 30) {
            levelTitle = texts[87];
            return;
        }
        int world = 1;
        int level = 1;
        if (selectedLevel > 0) {
            world = (selectedLevel + 9) / 10;
            level = 1 + (selectedLevel - 1) % 10;
        }
        levelTitle = replacePlaceholder(texts[54], new StringBuffer().append(world).toString(), 1);
        levelTitle = replacePlaceholder(levelTitle, new StringBuffer().append(level).toString(), 2);
        // selectedLevel must be 1 to 30 here. The target only moves in the direction of the step,
        // so stepping never scrolls the view back; a step of 0 always moves it.
        int targetX = levelPositions[selectedLevel - 1 << 1] << 10;
        if (step > 0 && targetX > targetScrollX || step < 0 && targetX < targetScrollX || step == 0) {
            targetScrollX = targetX;
        }
        // The vertical target is fixed at 48 px.
        targetScrollY = 49152;
    }

    private static void drawMap() {
        if (mapVisible) {
            // Background tiles scroll at a quarter of the map speed (scrollX >> 12 against >> 10),
            // every 17 px.
            int tileX = -(scrollX >> 12);
            for (int y = -(scrollY >> 10); y < 160; y += 17) {
                for (int x = tileX; x < 128; x += 17) {
                    drawSprite(60, x, y, 20, 0);
                }
            }
            // The map origin is placed so the scroll position lands at x 64, the centre of the
            // 128-pixel-wide area the loops cover.
            int originX = 64 - (scrollX >> 10);
            int originY;
            int rowY = originY = 80 - (scrollY >> 10);
            for (int row = 0; row < 3; row++) {
                int columnX = originX;
                for (int column = 0; column < 6; column++) {
                    drawSprite(61, columnX, rowY, 20, 0);
                    columnX += 35;
                }
                rowY += 36;
            }
            graphics.setColor(11044938);
            drawHLine(originX, originY + 107, originX + 207);
            graphics.setColor(7489551);
            drawHLine(originX, originY + 107, originX + 207);
            // mapDecor is read as 20 triples: 18 drawn with flag 0 and 2 with flag 4.
            int decor = 0;
            for (int i = 0; i < 18; i++) {
                drawSprite(mapDecor[decor++], originX + mapDecor[decor++], originY + mapDecor[decor++], 20, 0);
            }
            for (int i = 0; i < 2; i++) {
                drawSprite(mapDecor[decor++], originX + mapDecor[decor++], originY + mapDecor[decor++], 20, 4);
            }
            int current;
            if ((current = selectedLevel - 1) >= 29) {
                current = 29;
            }
            for (int level = 0; level < 30; level++) {
                // Every tenth level (index 9, 19, 29) has no normal marker; it draws its world's
                // end sprite at a fixed spot once unlocked, outside challenge mode.
                if (level % 10 != 9) {
                    int unlocked = 0;
                    if (level < unlockedLevel) {
                        unlocked = 1;
                    }
                    int frame = unlocked + 68;
                    // Every fifth level uses frames 48 (locked) and 50 (unlocked). A new unlock
                    // steps 48 to 50 every 200 units; 300 units after moveStartTime it shows 49.
                    if (level % 5 == 4) {
                        frame = level < unlockedLevel ? 50 : 48;
                        if (current == level && newUnlock) {
                            frame = 48 + (gameTime - moveStartTime) / 200;
                        }
                        if (frame > 50) {
                            frame = 50;
                        }
                        if (frame < 48) {
                            frame = 48;
                        }
                    } else if (current == level && newUnlock) {
                        // A new unlock shows locked frame 68 while the computed frame is below 70,
                        // plays 70 to 74 at 100 units each, then rests on unlocked frame 69.
                        if ((frame = 70 + (gameTime - moveStartTime) / 100) < 70) {
                            frame = 68;
                        } else if (frame > 74) {
                            frame = 69;
                        }
                    }
                    drawSprite(frame, originX + levelPositions[level << 1], originY + levelPositions[(level << 1) + 1], 3, 0);
                } else if (level < unlockedLevel && !challengeMode) {
                    int step = 1;
                    if (current == level && newUnlock) {
                        // The world-end sprite steps frames 1 to 3 at 100 units each. It then
                        // stays on 1; a step of 0 or below draws nothing.
                        step = (gameTime - moveStartTime) / 100;
                    }
                    int frame = step;
                    if (step > 3) {
                        frame = 1;
                    }
                    if (frame > 0) {
                        switch (level / 10) {
                            case 0:
                                drawSprite(44 + frame, originX + 28, originY + 11, 20, 0);
                                break;
                            case 1:
                                drawSprite(63 + frame, originX + 104, originY + 83, 20, 0);
                                break;
                            case 2:
                                drawSprite(40 + frame, originX + 169, originY + 23, 20, 0);
                                break;
                            default:
                                break;
                        }
                    }
                }
            }
            int markerX = originX + levelPositions[current << 1];
            int markerY = originY + levelPositions[(current << 1) + 1];
            if (isWalking) {
                // slide the marker in from the previous level
                int remaining;
                // remaining is 128 until moveStartTime + 600, then falls to 0 over 128 units. At
                // 664 units the marker sits halfway between the two levels. isWalking implies
                // current is at least 1, so current - 1 is valid.
                if ((remaining = 728 - (gameTime - moveStartTime)) < 0) {
                    remaining = 0;
                } else if (remaining > 128) {
                    remaining = 128;
                }
                markerX += (levelPositions[current - 1 << 1] - levelPositions[current << 1]) * remaining >> 7;
                markerY += (levelPositions[(current - 1 << 1) + 1] - levelPositions[(current << 1) + 1]) * remaining >> 7;
            }
            if (current % 5 != 4) {
                drawSprite(54, markerX, markerY, 3, 0);
            }
            // The marker bobs by the sine value times 5 >> 10.
            drawSprite(53, markerX, markerY - (5 - (sineTable[gameTime >> 1 & 0x1ff] * 25 / 5 >> 10)), 33, 0);
            graphics.setColor(16777164);
            textOutlineColor = 4609658;
            int sinceChange;
            if ((sinceChange = gameTime - titleChangeTime) < 256) {
                // With slide direction 1 the title starts near x -116 and eases back to 11 over
                // 256 units; direction -1 starts it near 138.
                drawTextBlock(1024, 11 - (titleSlideDir * (255 - sinceChange) * 128 >> 8), 5, 0);
            } else {
                drawTextBlock(1024, 11, 5, 0);
            }
            if (challengeMode) {
                int best;
                if ((best = levelScores[current]) > 0) {
                    drawNumber(70 + measureNumber(best, 0, -1) / 2, 8 + headerOffset, best, true);
                } else {
                    textOutlineColor = 0;
                    graphics.setColor(16703560);
                    drawString(1024, texts[101], 64, 8 + headerOffset, 17);
                }
            }
            if (mapCloseTime == 0) {
                // Arrows and soft keys are hidden once a close is scheduled. The right arrow needs
                // a further unlocked level.
                if (current > 0 && hasPointer) {
                    drawSprite(77, 2, 8, 20, 4);
                }
                if (selectedLevel < 30 && selectedLevel < unlockedLevel && hasPointer) {
                    drawSprite(77, 126, 8, 24, 0);
                }
                drawSoftKeys(5, 6);
            }
        }
    }

    private static boolean updateMap() {
        if (!walkStarted && isWalking && gameTime > moveStartTime) {
            walkStarted = true;
        }
        // A return of false means the close finished and the tables are unloaded. The map hides as
        // soon as gameTime reaches mapCloseTime - 700, the moment closeMap schedules it.
        if (mapCloseTime != 0) {
            if (gameTime > mapCloseTime) {
                unloadMapTables();
                return false;
            }
            if (gameTime >= mapCloseTime - 700 && mapVisible) {
                mapVisible = false;
                flagRepaint();
                transitionCounter -= 50;
            }
        }
        // Each call closes 60/256 of the gap; a gap of -1024 moves by -240. Only scrollX is
        // clamped, to 46 to 200 px.
        scrollX += (targetScrollX - scrollX) * 60 >> 8;
        scrollY += (targetScrollY - scrollY) * 60 >> 8;
        if (scrollX < 47104) {
            scrollX = 47104;
        }
        if (scrollX > 204800) {
            scrollX = 204800;
        }
        // key repeat while held
        if (repeatTime > 0 && gameTime > repeatTime) {
            // Setting -1 during the call keeps handleMapKey from re-arming the 500-unit first
            // delay and suppresses the title slide. After it, repeats follow every 100 units.
            repeatTime = -1;
            handleMapKey(repeatKey);
            repeatTime = gameTime + 100;
        }
        return true;
    }

    private static void handleMapKey(int keyMask) {
        if (isMapIdle()) {
            // Restarts the timer used by the marker walk and unlock animations in drawMap.
            moveStartTime = gameTime;
        }
        if (repeatTime == 0) {
            repeatKey = keyMask;
            repeatTime = gameTime + 500;
        }
        if (matchesKey(keyMask, 131078)) {
            if (isMapIdle()) {
                // In challenge mode, steps continue past levels that are multiples of 5. From 4
                // the advance goes 5, then 6, as long as both are below unlockedLevel.
                do {
                    if (selectedLevel < 30 && selectedLevel < unlockedLevel) {
                        changeLevel(1);
                    }
                } while (challengeMode && selectedLevel % 5 == 0 && selectedLevel < 30 && selectedLevel < unlockedLevel);
                return;
            }
            return;
        }
        if (matchesKey(keyMask, 131076)) {
            if (isMapIdle()) {
                // The backward step in challenge mode likewise skips from 5 on to 4.
                do {
                    if (selectedLevel > 1) {
                        changeLevel(-1);
                    }
                } while (challengeMode && selectedLevel % 5 == 0);
                return;
            }
            return;
        }
        if (matchesKey(keyMask, 196625)) {
            if (isMapIdle()) {
                titleChangeTime = 0;
                closeMap();
            }
            return;
        }
        // Leaving the map marks mapResult -1 after leaveMap runs.
        if (matchesKey(keyMask, 43)) {
            leaveMap();
            mapResult = -1;
        }
    }

    private static void clearKeyRepeat() {
        // With repeat cleared, the next key press arms a fresh 500-unit first-repeat delay.
        repeatTime = 0;
    }

    private static void resetMenu() {
        menuOpen = false;
        // A stamp of -1000 puts the closing animation past its 750 units and lets isMenuIdle
        // report idle from the start.
        menuToggleTime = -1000;
    }

    private static void openMenu(boolean pauseMode) {
        menuPage = 0;
        menuOpen = true;
        menuToggleTime = gameTime;
        // Mode, step, score and lines are kept so the state shown when the menu opened can be
        // restored later.
        savedGameMode = gameMode;
        savedGameStep = gameStep;
        savedScore = score;
        savedLines = lines;
        menuChanged = false;
        menuPauseMode = pauseMode;
        menuStartElapsed = elapsedTime;
        // The deadline is 25000 units of elapsedTime after opening.
        menuDeadline = elapsedTime + 25000;
        if (pauseMode) {
            layoutText(4, 512, challengeMode ? texts[90] : texts[88], 78, 110, true, false);
        }
    }

    private static void closeMenu() {
        menuOpen = false;
        menuToggleTime = gameTime;
    }

    private static boolean isMenuIdle() {
        boolean idle = false;
        // Idle needs 800 units after closing, slightly longer than the 750-unit close animation.
        if (!menuOpen && menuToggleTime + 800 < gameTime) {
            idle = true;
        }
        return idle;
    }

    private static void handleMenuKey(int keyMask) {
        if (menuOpen) {
            if (matchesKey(keyMask, 131072)) {
                // Page moves are clamped to 0 through menuPageCount - 1 rather than wrapping.
                if (--menuPage < 0) {
                    menuPage = 0;
                }
                return;
            }
            if (matchesKey(keyMask, 131074)) {
                if (++menuPage >= menuPageCount) {
                    menuPage = menuPageCount - 1;
                }
                return;
            }
            if (matchesKey(keyMask, 196616)) {
                closeMenu();
                return;
            }
            if (matchesKey(keyMask, 43)) {
                cancelMenu();
            }
        }
    }

    private static void drawMenu() {
        int elapsed = gameTime - menuToggleTime;
        if (!menuOpen) {
            if (elapsed > 750) {
                return;
            }
            // When closed, the time since closing is mirrored as 750 - t, so the opening plays
            // backwards.
            elapsed = 750 - elapsed;
        }
        int open;
        // The timeline runs in three stages. From 0 to 250 the title bar drops from y -16 to 5;
        // from 250 to 500 it widens; from 500 to 750 the panel slides down. At 625, open is 125
        // and the panel is 64 px from resting.
        if ((open = 250 - (elapsed - 500)) < 0) {
            open = 0;
        } else if (open > 250) {
            open = 250;
        }
        int slide = 129 * open / 250;
        setClip(12, 21, 104, 126 - slide);
        fillPanel(12, 21 - slide, 104, 126);
        int widen;
        if ((widen = elapsed - 250) < 0) {
            widen = 0;
        } else if (widen > 250) {
            widen = 250;
        }
        if (elapsed > 250) {
            elapsed = 250;
        }
        // A half width of up to 52 px makes the full bar span x 12 to 116, matching the panel.
        int halfWidth = 52 * widen / 250;
        int barY = -16 + 21 * elapsed / 250;
        int barLeft = 64 - halfWidth;
        int barRight = 64 + halfWidth;
        setClip(barLeft, barY, barRight - barLeft, 16);
        for (int x = 0; x < 128; x += 11) {
            drawSprite(14, x, barY, 20, 0);
        }
        if (menuPauseMode) {
            graphics.setColor(16777215);
            drawString(512, texts[89], 64, barY + 2, 17);
        } else {
            graphics.setColor(16703560);
            if (challengeMode) {
                drawString(512, texts[104], 64, barY + 2, 17);
            } else {
                drawString(512, resultCode < 0 ? texts[103] : texts[116], 64, barY + 2, 17);
            }
        }
        // The clip is reset to the full 128 by 160 area so the two end caps draw outside the bar's
        // narrow clip.
        setClip(0, 0, 128, 160);
        drawSprite(12, barLeft, barY, 24, 0);
        drawSprite(13, barRight, barY, 20, 0);
    }
}
