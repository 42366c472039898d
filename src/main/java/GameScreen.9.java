/*
 * Holds the global state of a canvas-based arcade game and runs its falling drops, level loading
 * and the actor and partner units. Spawn requests go through queueRandomSpawn, queueTargetSpawn
 * and queueSpecialSpawn into a ring buffer. processEvents pops one request per call and hands it
 * to the matching spawn method, which fills the first free of 24 enemy slots and sets the slot's
 * sprite through setEnemyType. handleEvent turns a caught slot into points and effects, and
 * loadLevel2 reads the map, the path and the per-level parameters. initGameArrays must run before
 * setupLevelParams or loadLevel2, and initActors must run before any actor state is set.
 */
import java.io.ByteArrayInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

    public static int[] intData;
    public static int intValue;
    public static final byte[] iendChunk = "IEND".getBytes();
    public static final byte[] idatChunk = "IDAT".getBytes();

    public static int soundPriority = 0;
    public static int soundDuration = 0;

    public static int soundLoops = 1;
    public static int soundIndex;
    public static int outlineColor;
    public static int lastFontIndex = -1;

    public static int fontFrame = -1;
    public static Graphics fontGraphics = null;
    public static int clipX = 0;
    public static int clipY = 0;
    public static int frameTimeCount;
    public static int[] indexInts;

    public static int loadingBoxCount;
    public static boolean[] keyQueuePressed = new boolean[20];
    public static int keyQueueLength = 0;
    public static Graphics paintGraphics;
    public static ByteArrayInputStream dataStream2;

    public static int lastKeyTime;
    public static String statusText;

    public static String playerName;
    public static int loadingSteps;
    public static int dashTimer;

    public static int recordScroll;
    public static int nameFieldWidth;
    public static int introStartTime;
    public static short[] particleParams;
    public static int particleHead;
    public static int particleCount;

    public static int nextScorePopup;
    public static int type10AnimTime;
    public static int insertTime;
    public static int insertOffsetX;
    public static int insertOffsetY;

    public static int insertAnchor;
    public static int insertAngle;
    public static int bossHealth;
    public static int[] categoryCounts;
    public static int leadDist;
    public static int playerY;
    public static int playerX;
    public static int launcherState;
    public static int launcherStateEnd;
    public static int shotWindowEnd;
    public static int lastSwapTime;
    public static int lastShotTime;
    /**
     * Pool of drop slots. Every loop in this code walks indices 0 to 23, so the array needs at
     * least 24 entries; a slot is free when active is false.
     */
    public static Enemy[] enemies;
    public static String hintText;

    public static int hintX;
    public static int hintY;
    public static int spawnDirToggle;
    /**
     * Flat ring of (type, x, y) triples, read and written in steps of three. Both indices wrap to
     * 0 at 24, so it holds 8 triple positions and needs at least 24 ints.
     */
    public static int[] eventQueue;
    /**
     * Tail is the next write position and head the next read position; equal values mean the queue
     * is empty.
     */
    public static int eventQueueTail;
    public static int eventQueueHead;
    public static boolean bonusActive;
    public static int bonusActiveEnd;
    public static int chainSize;
    public static int startSpeed;
    public static int mark1Speed;
    public static int mark2Speed;
    public static int endSpeed;
    public static int bonusCount2;

    public static int mapWidth;
    public static int spawnGapFraction;
    public static int mark1Fraction;
    public static int mark2Fraction;
    /**
     * dropWeights, dropPoints, enabledFlags and dropEnabled are indexed by drop type 0 to 19 and
     * are allocated by initGameArrays.
     */
    public static int dropWeights[];
    public static int dropPoints[];
    public static byte enabledFlags[];
    public static byte dropEnabled[];
    /**
     * Entries 0 to 13 supply the default drop weights, and each level number lvl owns the 16
     * entries starting at lvl*16.
     */
    public static short[] levelParams;
    public static int safeZoneCount;
    public static int safeZoneStart;
    public static int hazardCount;

    public static int hazardStart;
    public static int blockCount;
    public static int blockStart;
    public static int pathStartColumn;
    public static int pathStartRow;
    public static int bossY;
    public static int bossZ;
    public static Unit actor;
    public static Unit nextUnit;
    public static boolean actionPending;
    public static boolean isHolding;
    public static int actionState;
    public static int actionCounter;
    public static short[] hudIcons;

    public static int score;
    public static int levelInWorld;
    public static int worldIndex;
    public static int screenState;
    public static int bonusScore;
    public static int specialDropsCaught;
    public static int targetDropsCaught;
    public static int levelShots;
    public static int totalShots;
    public static int totalTargetDrops;

    public static int chapter;
    public static int cameraX2;
    public static int spawnGapDist;
    public static int mark1Dist;
    public static int mark2Dist;
    public static int chainTimer;
    /**
     * Interleaved x and y path coordinates, each stored as the file value times 64.
     */
    public static int[] pathPoints;
    public static int pathDistance;
    public static int pathLength;

    public static int powerupMode;
    public static int powerupEndTime;
    public static int powerupSpeed;
    public static byte[] mapData;
    public static int gameTime;
    public static int blinkPhase;
    public static boolean dragEnded;
    public static boolean isBossLevel;
    /**
     * Level numbers, 10 per world, looked up by loadLevel2.
     */
    public static byte[] levelOrder;

    /**
     * Awards dropPoints[type] points to both score and bonusScore before running the type's effect.
     * Slots with type 20 or more, including the -1 set for unknown types, give neither points nor
     * effect.
     */
    private static void handleEvent(int slot) {
        int etype = enemies[slot].type;
        if(etype >= 20)
            return;
        int pts = dropPoints[etype];
        score += pts;
        bonusScore += pts;
        switch(etype) {
        case 0: // '\0'
            // Powerup mode 1 lasts 3000 gameTime units with powerupSpeed -100; mode 2 below lasts
            // 5000 with speed 0.
            powerupMode = 1;
            powerupEndTime = gameTime + 3000;
            powerupSpeed = -100;
            break;

        case 1: // '\001'
            // Mode 3 keeps bonusActive until gameTime plus 20000, tracked in bonusActiveEnd rather
            // than powerupEndTime.
            powerupMode = 3;
            bonusActiveEnd = gameTime + 20000;
            bonusActive = true;
            break;

        case 2: // '\002'
            powerupMode = 2;
            powerupEndTime = gameTime + 5000;
            powerupSpeed = 0;
            break;

        case 3: // '\003'
            // A launcher already in state 2 is left alone; otherwise state 1 runs for 15000.
            if(launcherState != 2) {
                launcherState = 1;
                launcherStateEnd = gameTime + 15000;
            }
            break;

        case 4: // '\004'
            setActorState(9);
            actionCounter = 0;
            break;

        case 5: // '\005'
            setActorState(8);
            actionCounter = 0;
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            // Types 6 to 12 map onto actor states 13 to 19; for example, type 8 gives state 15.
            setActorState(etype - 6 + 13);
            actionCounter = 0;
            break;

        case 13: // '\r'
            setActorState(10);
            actionCounter = 0;
            break;

        case 14: // '\016'
            setActorState(12);
            actionCounter = 8;
            break;

        case 15: // '\017'
            targetDropsCaught++;
            totalTargetDrops++;
            // Every 20th target caught over the whole game, such as the 20th and the 40th, raises
            // chapter and sets chainTimer 2000 ahead.
            if(totalTargetDrops % 20 == 0) {
                chapter++;
                chainTimer = gameTime + 2000;
            }
            break;

        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            specialDropsCaught++;
            // Special drops show a popup of their own points at the drop's x and at playerY minus
            // 30840, with 600 as the last argument.
            addScorePopup(enemies[slot].x, playerY - 30840, pts, 600);
            break;

        default:
            break;
        }
    }
    /**
     * Weighted draw over types 0 to 14, using dropWeights as weight and counting only types with dropEnabled
     * set. With zero total weight it returns type 0.
     */
    private static int pickWeightedType() {
        int sum = 0;
        for(int i = 0; i < 15; i++)
            if(dropEnabled[i] != 0)
                sum += dropWeights[i];
        if(sum == 0)
            return 0;
        // For a non-negative random value, roll runs from 0 to sum-1, and the scan stops at the
        // first enabled type whose running total reaches roll. With enabled weights 10 and 5 for
        // types 0 and 1, rolls 0 to 10 give type 0 and rolls 11 to 14 give type 1.
        int roll = nextPositiveRandom() % sum;
        int accum = 0;
        int count = 15;
        int j = 0;
        do {
            if(j >= count)
                break;
            if(dropEnabled[j] != 0) {
                accum += dropWeights[j];
                if(roll <= accum)
                    break;
            }
            j++;
        } while(true);
        // Falls back to type 0 if the scan passes every type without stopping.
        if(j >= 15)
            j = 0;
        // Type 6 stands for the group that starts at 6, and pickCategory picks the member. Types 7
        // to 12, whose weights setupLevelParams sets to zero, arise only here.
        if(j == 6)
            j = pickCategory(false) + 6;
        return j;
    }


    /**
     * Weighted draw over the special types 16 to 19, scanning the same way pickWeightedType does.
     * It returns 16 when the enabled weights sum to zero or less, and 0 if the scan runs past 19.
     * Which of 16 to 19 are enabled depends on the world, as setupLevelParams sets it.
     */
    private static int pickSpecialType() {
        int sum = 0;
        for(int i = 16; i < 20; i++)
            if(dropEnabled[i] != 0)
                sum += dropWeights[i];
        if(sum <= 0)
            return 16;
        int roll = nextPositiveRandom() % sum;
        int accum = 0;
        int j = 16;
        do {
            if(j >= 20)
                break;
            if(dropEnabled[j] != 0) {
                accum += dropWeights[j];
                if(roll <= accum)
                    break;
            }
            j++;
        } while(true);
        if(j >= 20)
            j = 0;
        return j;
    }


    /**
     * Stores the type together with its sprite number. Types 6 to 12 take consecutive sprites 25
     * to 31, and any type outside 0 to 19 leaves both type and sprite at -1.
     */
    private static void setEnemyType(int idx, int type) {
        enemies[idx].type = type;
        switch(type) {
        case 0: // '\0'
            enemies[idx].sprite = 21;
            break;

        case 1: // '\001'
            enemies[idx].sprite = 20;
            break;

        case 2: // '\002'
            enemies[idx].sprite = 23;
            break;

        case 3: // '\003'
            enemies[idx].sprite = 22;
            break;

        case 4: // '\004'
            enemies[idx].sprite = 19;
            break;

        case 5: // '\005'
            enemies[idx].sprite = 18;
            break;

        case 6: // '\006'
        case 7: // '\007'
        case 8: // '\b'
        case 9: // '\t'
        case 10: // '\n'
        case 11: // '\013'
        case 12: // '\f'
            enemies[idx].sprite = 25 + (type - 6);
            break;

        case 13: // '\r'
            enemies[idx].sprite = 24;
            break;

        case 14: // '\016'
            enemies[idx].sprite = 17;
            break;

        case 15: // '\017'
            enemies[idx].sprite = 114;
            break;

        case 16: // '\020'
            enemies[idx].sprite = 98;
            break;

        case 17: // '\021'
            enemies[idx].sprite = 102;
            break;

        case 18: // '\022'
            enemies[idx].sprite = 106;
            break;

        case 19: // '\023'
            enemies[idx].sprite = 110;
            break;

        default:
            enemies[idx].type = -1;
            enemies[idx].sprite = -1;
            break;
        }
    }

    /**
     * The queue methods only record a request, with code 1 for special, 2 for target and 3 for
     * random; the spawn happens later, when processEvents pops the request.
     */
    private static void queueRandomSpawn(int x, int y) {
        enqueueEvent(3, x, y);
    }

    /**
     * Takes the first inactive slot of the 24. When none is free the spawn is dropped and
     * spawnDirToggle is left unchanged.
     */
    private static void spawnRandomEnemy(int x, int y) {
        if(isBossLevel) {
            return;
        }

        // The type is drawn before the slot search, so a random value is consumed even when every
        // slot is busy.
        int type = pickWeightedType();
        for(int i = 0; i < 24; i++) {
            if(enemies[i].active)
                continue;

            setEnemyType(i, type);

            enemies[i].x = x;
            enemies[i].y = y;
            enemies[i].startX = x;
            enemies[i].startY = y;
            enemies[i].age = 0;
            // For non-negative random values, vy starts at 1200 to 1399 and vx at 800 to 1799; the
            // shifts below then multiply both by 64, so a vx of 1000 becomes 64000.
            enemies[i].vy = 1200 + nextPositiveRandom() % 200;
            enemies[i].vx = 800 + nextPositiveRandom() % 1000;
            enemies[i].vy <<= 6;
            enemies[i].vx <<= 6;
            enemies[i].active = true;
            // Random drops get readyTime 0, while target and special drops get gameTime plus 75.
            enemies[i].readyTime = 0;
            // alternate the horizontal direction of successive spawns
            if(spawnDirToggle == 0)
                enemies[i].vx = -enemies[i].vx;
            spawnDirToggle ^= 1;
            return;
        }
    }

    private static void queueTargetSpawn(int x, int y) {
        enqueueEvent(2, x, y);
    }

    /**
     * Uses the same slot search and speed ranges as spawnRandomEnemy but always the type 15;
     * nothing spawns once dragEnded is set.
     */
    private static void spawnTargetEnemy(int x, int y) {
        if(dragEnded)
            return;

        for(int target = 0; target < 24; target++) {
            if(enemies[target].active)
                continue;

            setEnemyType(target, 15);
            enemies[target].vy = 1200 + nextPositiveRandom() % 200;
            enemies[target].vx = 800 + nextPositiveRandom() % 1000;
            enemies[target].x = x;
            enemies[target].y = y;
            enemies[target].startX = x;
            enemies[target].startY = y;
            enemies[target].age = 0;
            enemies[target].active = true;
            enemies[target].readyTime = gameTime + 75;
            enemies[target].vy <<= 6;
            enemies[target].vx <<= 6;
            if(spawnDirToggle == 0)
                enemies[target].vx = -enemies[target].vx;
            spawnDirToggle ^= 1;
            return;
        }
    }

    private static void queueSpecialSpawn(int x, int y) {
        enqueueEvent(1, x, y);
    }

    /**
     * Unlike spawnRandomEnemy it has no boss-level check. It draws the type first and then fills
     * the first free slot; on screen state 20 it also replaces the given x.
     */
    private static void spawnSpecialEnemy(int x, int y) {
        int type = pickSpecialType();
        for(int i = 0; i < 24; i++) {
            if(enemies[i].active)
                continue;

            setEnemyType(i, type);

            if(screenState == 20) {
                // (char)0xffff is 65535, so for non-negative random values x falls from
                // cameraX2+65535 up to, but not including, cameraX2+427905.
                int lx = cameraX2 + (char)0xffff;
                int rx = cameraX2 + 427905;
                x = lx + nextPositiveRandom() % (rx - lx);
                enemies[i].vy = 0;
                // vx is 40 to 99 here. After the shift by 6 and the doubling below, a vx of 50
                // becomes 6400, while vy stays 0.
                enemies[i].vx = 40 + nextPositiveRandom() % 60;
                // spawnDirToggle is forced to 1, so the sign flip below is skipped and the spawn always
                // moves in the positive direction. The toggle that follows then leaves spawnDirToggle
                // at 0.
                spawnDirToggle = 1;
            } else {
                enemies[i].vy = 1200 + nextPositiveRandom() % 200;
                // vx ranges from 800 to 1499 here, which is narrower than the 800 to 1799 of the
                // other two spawns.
                enemies[i].vx = 800 + nextPositiveRandom() % 700;
            }
            enemies[i].x = x;
            enemies[i].y = y;
            enemies[i].startX = x;
            enemies[i].startY = y;
            enemies[i].age = 0;
            enemies[i].active = true;
            enemies[i].readyTime = gameTime + 75;
            enemies[i].vx <<= 6;
            enemies[i].vy <<= 6;
            if(spawnDirToggle == 0)
                enemies[i].vx = -enemies[i].vx;
            spawnDirToggle ^= 1;
            if(screenState == 20) {
                // The doubling comes after the sign flip, so the direction is kept.
                enemies[i].vy *= 2;
                enemies[i].vx *= 2;
            }
            return;
        }
    }


    /**
     * Draws each active slot from bank slot 3 at its screen position, then draws the hint text if
     * there is any.
     */
    private static void drawEnemies() {
        for(int i = 0; i < 24; i++) {
            if(!enemies[i].active)
                continue;
            // world coordinates to screen pixels
            int ex = (enemies[i].x - cameraX2) * 17 >> 16;
            // World units map to pixels at 17/65536, so a slot 65536 units right of cameraX2 is
            // drawn 17 pixels right. The vertical origin is the fixed world y 134928. The product
            // overflows int once the difference passes about 126 million.
            int ey = (enemies[i].y - 134928) * 17 >> 16;
            int bankSlot;
            int sprite = enemies[i].sprite;
            bankSlot = 3;
            drawTile(sprite, ex, ey, bankSlot, 0);
        }

        if(hintText != null) {
            int tx = (hintX - cameraX2) * 17 >> 16;
            int ty = (hintY - 134928) * 17 >> 16;
            paintGraphics.setColor(0xffffcc);
            drawText(0, hintText, tx, ty, 33);
        }
    }


    // Ring buffer of (type, x, y) triples; the entry is dropped when the buffer is full.
    private static void enqueueEvent(int type, int arg1, int arg2) {
        int i = eventQueueTail;
        eventQueue[i++] = type;
        eventQueue[i++] = arg1;
        eventQueue[i++] = arg2;
        // Positions step by 3 and wrap at 24. When the new tail would land on head the queue is
        // full, so the tail stays put and the values just written sit in the unused position; at
        // most 7 triples are pending.
        if(i == 24)
            i = 0;
        if(i != eventQueueHead)
            eventQueueTail = i;
    }

    /**
     * Pops at most one triple per call, so a burst of queued spawns is spread over later calls; an
     * unknown code is consumed without effect.
     */
    private static void processEvents() {
        if(eventQueueTail != eventQueueHead) {
            int type = eventQueue[eventQueueHead++];
            int arg1 = eventQueue[eventQueueHead++];
            int arg2 = eventQueue[eventQueueHead++];
            if(type == 1) spawnSpecialEnemy(arg1, arg2);
            else if(type == 2) spawnTargetEnemy(arg1, arg2);
            else if(type == 3) spawnRandomEnemy(arg1, arg2);
            if(eventQueueHead == 24) eventQueueHead = 0;
        }
    }

    private static void clearTypeTable() {
        levelParams = null;
    }

    /**
     * Clears the map, path and hazard count and allocates the 20-entry type tables. It must run
     * before setupLevelParams and loadLevel2, which write into these tables.
     */
    private static void initGameArrays() {
        hazardCount = 0;
        mapData = null;
        pathPoints = null;
        dropWeights = new int[20];
        dropPoints = new int[20];
        enabledFlags = new byte[20];
        dropEnabled = new byte[20];
        levelParams = readShorts(0, 846, 992, null);
    }

    /**
     * Afterwards the type tables and levelParams are null, so initGameArrays must run again before
     * another level is set up.
     */
    private static void releaseAll() {
        freeCaches();
        dropEnabled = null;
        enabledFlags = null;
        dropWeights = null;
        dropPoints = null;
        levelParams = null;
        dropEnabled = null;
        enabledFlags = null;
        dropWeights = null;
        dropPoints = null;
    }

    private static void setupLevelParams() {
        // World 1 enables 4 types, world 2 five, world 3 six, and world 4 onward 7.
        int avail = 4 + (worldIndex - 1);
        if(avail > 7)
            avail = 7;
        for(int i = 0; i < 20; i++)
            enabledFlags[i] = (byte)(i < avail ? 1 : 0);

        // Sets the default width; for example, world 2 level 3 gives 60 + 60 + 80 = 200.
        // loadLevel2 then overwrites most of these defaults from the level record.
        mapWidth = 60 + 20 * levelInWorld + (worldIndex - 1) * 80;
        bonusCount2 = 225;
        chainSize = 20;
        startSpeed = 200;
        mark1Speed = 40;
        mark2Speed = 20;
        endSpeed = 5;
        spawnGapFraction = 154;
        mark1Fraction = 51;
        mark2Fraction = 154;

        dropWeights[0]=levelParams[0]; dropWeights[1]=levelParams[1]; dropWeights[2]=levelParams[2];
        dropWeights[3]=levelParams[3]; dropWeights[4]=levelParams[4]; dropWeights[5]=levelParams[5];
        // Types 7 to 12 get zero weight, so pickWeightedType reaches them only through type 6.
        dropWeights[6]=levelParams[6]; dropWeights[7]=0; dropWeights[8]=0; dropWeights[9]=0; dropWeights[10]=0; dropWeights[11]=0; dropWeights[12]=0;
        dropWeights[13]=levelParams[7]; dropWeights[14]=levelParams[8]; dropWeights[15]=levelParams[9];
        dropWeights[16]=levelParams[10]; dropWeights[17]=levelParams[11]; dropWeights[18]=levelParams[12];
        dropWeights[19]=levelParams[13];
        // Only the target and special types get points here: 15 gives 250, and 16 to 19 give 1000
        // to 4000.
        dropPoints[15]=250; dropPoints[16]=1000; dropPoints[17]=2000; dropPoints[18]=3000; dropPoints[19]=4000;

        // Types 0 to 14 are all enabled. 16 and 17 are always on, 18 is on from world 2 and 19
        // from world 3. Type 15 stays off and lies outside both weighted draws, so targets come
        // only from spawnTargetEnemy.
        for(int j = 0; j < 20; j++)
            dropEnabled[j] = (byte)(j < 15 ? 1 : 0);
        dropEnabled[16] = 1;
        dropEnabled[17] = 1;
        if(worldIndex > 1)
            dropEnabled[18] = 1;
        if(worldIndex > 2)
            dropEnabled[19] = 1;

    }

    /**
     * Drops the map and path references and asks the VM to collect them before a new level is
     * read.
     */
    private static void freeCaches() {
        if(mapData != null)
            mapData = null;
        mapData = null;
        if(pathPoints != null)
            pathPoints = null;
        pathPoints = null;
        System.gc();
    }

    /**
     * Advances to the next world after level 10 of a world. Returns false once past world 3,
     * otherwise loads the level and returns true.
     */
    private static boolean loadLevel2() {
        // The level counter runs from 1 to 10 inside a world; for example, level 11 of world 1
        // becomes level 1 of world 2.
        if(levelInWorld > 10) {
            worldIndex++;
            levelInWorld = 1;
        }
        if(worldIndex > 3)
            return false;

        short paths[] = null;
        // levelOrder holds 10 level numbers per world, and lvl counts from 1.
        byte lvl = levelOrder[(worldIndex - 1) * 10 + (levelInWorld - 1)];
        // Old caches are released and the defaults reset before the reads, so the new level's
        // values replace them.
        freeCaches();
        setupLevelParams();

        try {

            // indexInts holds triples from index 10 on. Level lvl uses triple 9+2(lvl-1) for its
            // map bytes and the following triple for its path.
            mapData = readBytes(indexInts[10 + (9+(lvl-1)*2)*3], indexInts[10 + ((9+(lvl-1)*2)*3+1)], indexInts[10 + ((9+(lvl-1)*2)*3+2)], null);

            // For lvl 1 the map uses indexInts entries 37 to 39 and the path uses 40 to 42; lvl 2
            // moves both on by six.
            paths = readShorts(indexInts[10 + (10+(lvl-1)*2)*3], indexInts[10 + ((10+(lvl-1)*2)*3+1)], indexInts[10 + ((10+(lvl-1)*2)*3+2)], null);

            // each level has 16 parameters in the table
            int off = lvl * 16;
            // Entries 0 to 13 hold the default weights, so the first level record starts at offset
            // 16, for lvl 1.
            int rawCount = levelParams[off+0];
            // Flags are only set to 1 here, so the enabled count is the larger of the world
            // default from setupLevelParams and this count, which is capped at 7.
            short typeCount = rawCount > 7 ? (short)7 : (short)rawCount;
            for (int i = 0; i < typeCount; i++) enabledFlags[i] = 1;
            bonusCount2 =  levelParams[off+1];
            mapWidth    =  levelParams[off+2];
            chainSize    =  levelParams[off+3];
            startSpeed    =  levelParams[off+4];
            mark1Speed   =  levelParams[off+5];
            mark2Speed   =  levelParams[off+6];
            endSpeed    = levelParams[off+7];
            spawnGapFraction    =  levelParams[off+8];
            mark1Fraction =  levelParams[off+9];
            mark2Fraction =  levelParams[off+10];
            setHorizontalLimits(levelParams[off+11], levelParams[off+11+1]);
            setCenterColumn(levelParams[off+13]);
            bossZ       =  levelParams[off+14];
            bossY       =  levelParams[off+15];

        } catch(Exception exception) { }
        pathDistance = 0;
        // paths holds x,y pairs, so halving its length gives the point count.
        pathLength = paths.length >> 1;
        pathPoints = new int[pathLength << 1];
        for(int k = 0; k < pathLength << 1; k++)
            pathPoints[k] = paths[k] << 6;
        // pathDistance is the summed length of all path segments, so n points give n-1 segments.
        for(int l = 0; l < pathLength - 1; l++)
            pathDistance += approxDistance(pathPoints[l << 1], pathPoints[(l << 1) + 1], pathPoints[l + 1 << 1], pathPoints[(l + 1 << 1) + 1]);


        // The three distances are fractions of the path length in 1/256 steps. A factor of 154 gives
        // about 60 percent.
        spawnGapDist = (spawnGapFraction * pathDistance) >> 8;
        // With a pathDistance of 10000, a mark1Fraction of 51 gives 510000 >> 8 = 1992.
        mark1Dist = (mark1Fraction * pathDistance) >> 8;
        mark2Dist = (mark2Fraction * pathDistance) >> 8;

        int idx = 333;
        // From offset 333 the map holds three counted lists, each a count byte followed by count
        // pairs of bytes: first the safe zones, then the hazards, then the blocks.
        safeZoneCount = mapData[idx++];
        // 334 is the index just past the safe-zone count byte, the same value idx holds at this
        // point.
        safeZoneStart = 334;
        idx += safeZoneCount * 2;
        hazardCount = mapData[idx++];
        hazardStart = idx;
        idx += hazardCount * 2;
        blockCount = mapData[idx++];
        blockStart = idx;
        // A file coordinate c becomes c*64 >> 16, which is c >> 10, so 5120 gives column 5. The
        // column is clamped to 0..14, while the row is clamped only below, at 0.
        pathStartColumn = pathPoints[0] >> 16;
        pathStartRow = pathPoints[1] >> 16;
        if(pathStartColumn < 0)
            pathStartColumn = 0;
        if(pathStartColumn > 14)
            pathStartColumn = 14;
        if(pathStartRow < 0)
            pathStartRow = 0;
        return true;
    }


    /**
     * Creates fresh actor and partner units, and must come before resetActorState, which writes to
     * actor.
     */
    private static void initActors() {
        actionPending = false;
        isHolding = false;
        actor = new Unit();
        nextUnit = new Unit();
        resetActorState();
        actionCounter = 0;
    }

    /**
     * Performs the same resets as initActors but keeps the existing units.
     */
    private static void resetGameState() {
        actionPending = false;
        isHolding = false;
        resetActorState();
        actionCounter = 0;
    }

    private static void releaseActors() {
        actor = null;
        nextUnit = null;
    }

    /**
     * Sets state -1 directly, leaving the frame and nextFrameTime unchanged.
     */
    private static void resetActorState() {
        actionState = -1;
        // A boss level starts with a counter of 10 instead of 0.
        actionCounter = isBossLevel ? 10 : 0;
        actor.state = -1;
    }

    private static void clearActionFlags() {
        actionPending = false;
        isHolding = false;
    }

    /**
     * updateActors clears mode 6 at the next frame tick, and in doing so also clears actionPending
     * and isHolding.
     */
    private static void setIdleState() {
        if(actor.mode != 6)
            actor.mode = 6;
    }

    /**
     * Acts only while an action is pending. It launches the shot from the player column and starts
     * a 400 ms window ending at shotWindowEnd.
     */
    private static void fireShot() {
        if(actionPending) {
            switch(actor.state) {
            case 9: // '\t'
                // Only state 9 vibrates, with an argument of 20.
                vibrate(20);
                break;

            default:
                break;
            }
            actor.x = playerX;
            isHolding = true;
            actionPending = false;
            totalShots++;
            levelShots++;
            shotWindowEnd = gameTime + 400;
            lastShotTime = gameTime;
        }
    }

    /**
     * Exchanges the actor and partner states and refreshes each unit's frame through the setters.
     * tmp is needed because setPartnerState overwrites nextUnit.state first.
     */
    private static void swapActorState() {
        if(actionPending) {
            int tmp = nextUnit.state;
            setPartnerState(actor.state);
            setActorState(tmp);
            lastSwapTime = gameTime;
        }
    }

    /**
     * Picks the frame for a state. States 0 to 6 and 13 to 19 both land on frames 78 to 84, but
     * only 13 to 19 set nextFrameTime and so get ticks in updateActors. States 9 and 10 start
     * looping animations. State 8 sets frame 142 and leaves nextFrameTime as it was.
     */
    private static void setActorState(int state) {
        actor.state = state;
        switch(actor.state) {
        case 8: // '\b'
            actor.frame = 142;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            actor.frame = 78 + actor.state;
            actor.nextFrameTime = 0;
            break;

        case 9: // '\t'
            actor.frame = 144;
            actor.nextFrameTime = gameTime + 100;
            break;

        case 10: // '\n'
            actor.frame = 138;
            actor.nextFrameTime = gameTime + 100;
            break;

        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            actor.frame = 65 + actor.state;
            actor.nextFrameTime = gameTime + 100;
            break;

        default:
            actor.frame = 78;
            actor.nextFrameTime = 0;
            break;
        }
    }

    /**
     * Partner states 0 to 6 and 13 to 19 both use frames 150 to 156, so state 15 gives 152. States
     * 8, 9 and 10 use 158, 159 and 157, and anything else uses 149. Unlike setActorState, it never
     * touches timing.
     */
    private static void setPartnerState(int state) {
        nextUnit.state = state;
        switch(nextUnit.state) {
        case 8: // '\b'
            nextUnit.frame = 158;
            break;

        case 0: // '\0'
        case 1: // '\001'
        case 2: // '\002'
        case 3: // '\003'
        case 4: // '\004'
        case 5: // '\005'
        case 6: // '\006'
            nextUnit.frame = 150 + state;
            break;

        case 9: // '\t'
            nextUnit.frame = 159;
            break;

        case 10: // '\n'
            nextUnit.frame = 157;
            break;

        case 13: // '\r'
        case 14: // '\016'
        case 15: // '\017'
        case 16: // '\020'
        case 17: // '\021'
        case 18: // '\022'
        case 19: // '\023'
            nextUnit.frame = 150 + state - 13;
            break;

        default:
            nextUnit.frame = 149;
            break;
        }
    }

    /**
     * Always returns false, so updateActors' branch on it takes the else side.
     */
    private static boolean canAdvance() {
        return false;
    }

    /**
     * Handles the actor's particles, frame stepping and category refills, in that order.
     */
    private static void updateActors() {
        // Nothing advances while the launcher is in state 2 unless a shot is in flight.
        if(!isHolding && launcherState == 2)
            return;
        // Particles are emitted only on even blinkPhase values, from the shot's x while holding
        // and from the player's x otherwise.
        if(actor.state == 8 && (blinkPhase & 1) == 0) {
            spawnParticles(isHolding ? actor.x : playerX, actor.y, 6, 0, 0);
        } else
            if(actor.state >= 13 && actor.state <= 19 && (blinkPhase & 1) == 0)
            {
                spawnParticles(isHolding ? actor.x : playerX, actor.y, 14, actor.state - 13, 0);
            }
        // A nextFrameTime of 0 means no timed frames. Once gameTime passes it, mode 6 ends the
        // action and the frames for states 9 and 10 advance.
        if(actor.nextFrameTime != 0 && gameTime > actor.nextFrameTime) {
            if(actor.mode == 6) {
                actionPending = false;
                isHolding = false;
                actor.mode = 0;
            }
            if(actor.state == 10) {
                // State 10 cycles through frames 138 to 141; state 9 alternates between 144 and
                // 145.
                if(actor.frame == 141)
                    actor.frame = 138;
                else
                    actor.frame++;
            } else
                if(actor.state == 9)
                {
                    if(actor.frame == 145)
                        actor.frame = 144;
                    else
                        actor.frame++;
                }
            // Both branches schedule the next tick 100 later.
            if(canAdvance() && actor.mode != 6)
                actor.nextFrameTime = gameTime + 100;
            else
                actor.nextFrameTime = gameTime + 100;
        }
        if(!actionPending)
            return;
        // Refills happen only while an action is pending, no shot is held and the launcher is not
        // in state 2.
        if(isHolding || launcherState == 2)
            return;
        // replace units whose category has run out
        for(int j = 0; j < 2; j++) {
            // Runs twice, so if the actor takes a partner state whose count is also zero, the
            // second pass replaces it again. Both actor.state and nextUnit.state must be valid
            // categoryCounts indices here.
            if(categoryCounts[actor.state] == 0) {
                setActorState(nextUnit.state);
                setPartnerState(pickCategory(false));
            }
            if(categoryCounts[nextUnit.state] == 0) {
                setPartnerState(pickCategory(false));
            }
        }

    }



}
