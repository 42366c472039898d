/*
 * Runs a fixed-step game on a 128-pixel full-screen canvas, with all of its state held in static
 * fields that every method shares. initGame reads the persisted flags into stage, level and
 * difficulty, and it must run after gameFlags is filled. startLevel then loads sprites and level
 * data and enters the intro, and endLevel frees them again. Each frame, advanceTime turns elapsed
 * milliseconds into 25 ms calls to stepGame, which fires any scheduled state change and then
 * updates the current state, while setState performs the entry actions for a new state. paintGame
 * draws according to the same state number, and progress, a save slot and survival scores are
 * written through the record helpers.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
    public static short[][] tileData;
    public static boolean exiting = false;
    public static short[][] spriteFrames = new short[142][];
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static int textShadowColor;
    public static int clipY = 0;
    public static int clipWidth = 128;
    public static int frameCounter;
    public static int clock;
    public static int accumulatedTime;
    public static int frameDelta;
    public static boolean cursorMoved;
    public static int blinkTimer;
    public static boolean inMenu;
    public static int frameSamples;
    public static int averageFrame;
    public static int dirtyRegions;
    public static int[] keyStates = new int[4];
    /**
     * Persisted settings bytes used by position: index 3 holds campaign progress from 1 to 30 (0
     * when unset), index 4 the difficulty, index 5 is set by saveGame and cleared by
     * clearSavedGame, and index 6 gates drawing the cursor in paintGame.
     */
    public static byte[] gameFlags;
    public static String[] stringTable = new String[121];
    public static int keyQueueSize = 0;
    public static Graphics graphics;
    public static ByteArrayOutputStream byteOut;
    public static DataOutputStream dataOut;
    public static ByteArrayInputStream byteIn;
    public static DataInputStream dataIn;
    public static boolean playing;
    public static boolean redrawPending;
    public static MainMidlet controller;
    public static Thread gameThread;
    public static int menuSelection;
    public static int menuScroll;
    public static int menuItemCount;
    public static int menuTop;
    public static int menuState;
    public static int previousMenuState;
    public static int keyRepeatTime;
    public static int lastKeyCode;
    public static int[] highScores;
    public static short[] spriteOffsets = new short[140];
    public static int loadProgress;
    public static int pageCount;
    public static int textLineCount;
    public static int textScroll;
    public static int soundIndex;
    public static int soundVolume;
    public static int vibrationTime;
    public static int messageIndex;
    public static int messageTime;
    public static int cursorY;
    public static int cursorFrame;
    public static int animationFrame;
    public static int animationTime;
    public static int spawnTimer;
    public static int spawnIndex;
    public static byte[] spawnTable;
    public static int levelStartTime;
    public static int loadingState;
    public static int eventCount;
    public static int unitCount;
    public static boolean introShown;
    public static int activeUnitCount;
    public static Unit[] units;
    public static int[] targetSlots;
    public static int projectileCount;
    public static int effectCount;
    public static int sceneryOffset;
    public static int[] projectileX;
    public static int[] projectileY;
    public static int[] effectTimes;
    public static int targetCount;
    public static int cursorX;
    public static int boostMode;
    public static int boostEndTime;
    public static int mapStartX;
    public static int mapEndX;
    public static int groundY;
    public static int horizonY;
    public static boolean inputLocked;
    public static short[] pathData;
    public static int pathLength;
    public static int pathIndex;
    public static int waveIndex;
    public static int waveCount;
    public static int waveTimer;
    public static int waveDelay;
    public static boolean bonusActive;
    public static int bonusTimer;
    public static int bonusValue;
    public static int walkSpeed;
    public static int runSpeed;
    public static int spawnSpeed;
    public static int attackSpeed;
    public static int chargeRate;
    public static int chargeMax;
    public static int damage;
    public static int armor;
    public static int range;
    public static short[] unitStats;
    public static int hitCount;
    public static int missCount;
    public static int comboCount;
    public static int comboTimer;
    public static int shakeTime;
    public static int shakeX;
    public static int shakeY;
    public static int flashTime;
    public static Unit currentUnit;
    public static boolean cursorVisible;
    public static boolean unitMoving;
    public static int moveDelay;
    public static int effectIndex;
    public static boolean levelActive;
    public static boolean menuOpen;
    public static int pageIndex;
    public static int menuCursor;
    public static int dialogIndex;
    public static int dialogTime;
    public static int delayUntil;
    public static int dialogLine;
    public static boolean stopRequested;
    public static int bestScore;
    public static int score;
    public static int displayedScore;
    public static int level;
    public static int stage;
    public static int loadedStage;
    public static int state;
    public static int difficulty;
    /**
     * A pendingStateTime of zero means nothing is scheduled; stepGame applies pendingState once
     * gameTime passes this time, then sets it back to zero.
     */
    public static int pendingState;
    public static int pendingStateTime;
    public static int killCount;
    public static int bonusScore;
    public static int lostCount;
    public static int shotCount;
    public static int hitStreak;
    public static int bestStreak;
    public static int savedCount;
    public static int collected;
    public static int lives;
    public static int charge;
    public static int chargeTime;
    public static int chargeLevel;
    /**
     * Camera and other world positions are 16.16 fixed point; multiplying by 17 and shifting right
     * by 16 gives screen pixels, so one world unit spans 17 pixels.
     */
    public static int cameraX;
    public static int scrollMin;
    public static int scrollMax;
    public static boolean fastForward;
    public static int targetLine;
    public static int targetX;
    public static int targetY;
    public static int targetSlot;
    public static int messageUntil;
    public static int endingStep;
    public static int endingStartTime;
    public static int baseLine;
    public static int introEndTime;
    public static int resultTime;
    public static boolean waveCleared;
    public static int sceneryFrameBase;
    public static boolean spritesLoaded;
    public static boolean extrasLoaded;
    public static int barX;
    /**
     * Game time in milliseconds, advanced by 25 per step in stepGame, so after each reset to 0 it
     * stays a multiple of 25.
     */
    public static int gameTime;
    public static int tickCount;
    /**
     * Milliseconds not yet consumed by advanceTime; it is always below 25 whenever that method
     * returns true.
     */
    public static int timeAccumulator;
    public static boolean survivalMode;
    public static int[] levelTable;
    public static boolean nightMode;
    public static boolean reloadPending;
    public static int fadeTime;
    /**
     * Thirty bytes read by initGame, indexed by saveGame as (stage - 1) * 10 + (level - 1).
     */
    public static byte[] levelProgress;
    /**
     * Triples of frame, x and y. initGame sizes the array at 768 shorts, which is room for 256
     * entries, and sceneryBackEnd and sceneryMidEnd split it into layers.
     */
    public static short[] sceneryData;
    public static int sceneryCount;
    public static int sceneryBackEnd;
    public static int sceneryMidEnd;
    public static boolean tutorialShown;
    /**
     * One best score per stage and level pair, 30 entries at (stage - 1) * 10 + (level - 1),
     * persisted as the "survival" record.
     */
    public static int[] survivalScores;
    /**
     * Generator state for nextRandom: the pool plus three indices in 0..255, which initGame starts
     * at 18, 35 and 103.
     */
    public static int[] randomPool;
    public static short randomHead;
    public static short randomTapNear;
    public static short randomTapFar;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;

    // Lagged XOR generator over a 256-entry pool.
    private static int nextRandom() {
        // Each call moves the head one slot and the two taps 7 and 31 slots, all wrapping at 256.
        // It then stores the XOR of the three entries back at the head and returns that value.
        // From the start values 18, 35 and 103, the first call uses slots 19, 42 and 134.
        randomHead++;
        randomHead &= 0xff;
        randomTapNear += 7;
        randomTapNear &= 0xff;
        randomTapFar += 31;
        randomTapFar &= 0xff;
        return randomPool[randomHead] = randomPool[randomHead] ^ randomPool[randomTapNear] ^ randomPool[randomTapFar];
    }

    /**
     * Sets up the whole session from persisted data, so gameFlags must already be loaded. The pool
     * is filled before anything else. survivalScores is allocated just before loadSurvivalScores
     * because that method writes into it in place.
     */
    private static void initGame() {
        randomPool = new int[256];
        for (int index = 0; index < 256; index++) {
            randomPool[index] = randomSeed();
        }
        randomHead = 18;
        randomTapNear = 35;
        randomTapFar = 103;
        eventCount = 0;
        levelTable = null;
        pathData = null;
        sceneryFrameBase = 64;
        messageUntil = 0;
        gameTime = 0;
        tickCount = 0;
        timeAccumulator = 0;
        fadeTime = -2000;
        nightMode = false;
        survivalMode = false;
        loadScores();
        effectIndex = 0;
        clearEffects();
        spritesLoaded = false;
        extrasLoaded = false;
        levelActive = false;
        state = 0;
        // A stored difficulty below 1, such as 0, is raised to 1.
        difficulty = gameFlags[4];
        if (difficulty < 1) {
            difficulty = 1;
        }
        byte progress;
        // A stored progress of 0 means no progress yet. The flags are set to progress 1 with
        // cursor drawing on, while the local copy stays 0 and is raised to 1 just below.
        if ((progress = gameFlags[3]) == 0) {
            gameFlags[6] = 1;
            gameFlags[3] = 1;
        }
        if (progress < 1) {
            progress = 1;
        }
        if (progress > 30) {
            progress = 30;
        }
        loadedStage = -1;
        // Progress 1..30 maps to ten levels per stage. For 17, stage is (17 + 9) / 10 = 2 and
        // level is 1 + 16 % 10 = 7.
        stage = (progress + 9) / 10;
        level = 1 + (progress - 1) % 10;
        loadLevelInfo();
        resetStats();
        resetScrollBounds();
        sceneryData = new short[768];
        levelProgress = loadByteArray(0, 1626, 30, (byte[]) null);
        tutorialShown = false;
        survivalScores = new int[30];
        loadSurvivalScores();
    }

    /**
     * The bounds are 16.16 values. 489593 is about 7.47 units, and 244797, the value startLevel
     * gives cameraX, is its midpoint rounded up.
     */
    private static void resetScrollBounds() {
        scrollMin = 0;
        scrollMax = 489593;
        if (scrollMin > 244797) {
            scrollMin = 244797;
            scrollMax = 244797;
        }
    }

    // Centers a viewport of 17-pixel columns spanning the map width.
    private static void updateViewport() {
        // The span width in whole units is the 16.16 difference shifted right by 16. At 17 pixels
        // per unit, a 6-unit map is 102 pixels wide and viewX is (128 - 102) / 2 = 13. Spans over
        // 7 units make viewX negative, and paintGame then draws no side bars.
        viewX = (128 - 17 * (mapEndX - mapStartX >> 16)) / 2;
        // viewY is clamped to 0 here, so the top bar in paintGame has zero height.
        viewY = -59;
        if (viewY < 0) {
            viewY = 0;
        }
        viewWidth = 17 * (mapEndX - mapStartX >> 16);
        viewHeight = 187;
    }

    /**
     * Clears the per-run counters without touching stage or level. Survival starts with 0 lives,
     * so the first death in setState(3) takes lives to -1 and ends the run. A campaign run
     * survives two deaths and ends on the third.
     */
    private static void resetStats() {
        targetY = 0;
        targetX = 0;
        savedCount = 0;
        collected = 0;
        bestStreak = 0;
        hitStreak = 0;
        shotCount = 0;
        killCount = 0;
        lostCount = 0;
        lives = survivalMode ? 0 : 2;
        score = 0;
        displayedScore = 0;
        chargeTime = 0;
        chargeLevel = 0;
        fastForward = false;
        unitMoving = false;
        pendingStateTime = 0;
        waveCleared = false;
        comboCount = 0;
        hitCount = 0;
        targetSlot = -1;
        gameTime = 0;
        timeAccumulator = 0;
        moveDelay = 0;
        bonusActive = false;
    }

    /**
     * loadGameSprites and unloadGameSprites work as a pair, keeping spritesLoaded in step with
     * resource set 3 and sprite group 1.
     */
    private static void loadGameSprites() {
        loadResourceSet(3);
        loadSpriteGroup(1);
        spritesLoaded = true;
    }

    private static void enableExtras() {
        extrasLoaded = true;
    }

    private static void unloadGameSprites() {
        freeResourceSet(3);
        freeSpriteGroup(1);
        spritesLoaded = false;
        extrasLoaded = false;
    }

    /**
     * Does its loading only when loadedStage is -1 and then sets it to 1, so repeat calls before
     * endLevel resets it do nothing. loadingState is 1 while loading and is back to 0 on every
     * exit.
     */
    private static void loadStage() {
        if (reloadPending) {
            reloadPending = false;
        }
        if (loadedStage == -1) {
            loadingState = 1;
            if (!spritesLoaded) {
                loadGameSprites();
            }
            if (!extrasLoaded) {
                enableExtras();
            }
            loadSpriteGroup(2);
            loadedStage = 1;
            loadStageGraphics();
            loadStageData();
        }
        loadingState = 0;
    }

    /**
     * Records the save flag and the progress byte for the given stage and level, persists the
     * settings, then writes five ints to the "savegame" record. Any exception skips the rest
     * silently, but refreshMenu still runs.
     */
    private static void saveGame(int stageNumber, int levelNumber) {
        gameFlags[5] = 1;
        try {
            // Progress comes from the levelProgress table; stage 2, level 3 reads index 12.
            gameFlags[3] = levelProgress[(stageNumber - 1) * 10 + (levelNumber - 1)];
            saveSettings();
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            // When level is already in 1..10, as stepGame passes it, (level - 1) / 10 is 0 and the
            // two ints written are simply stage and level. A level of 11 would instead store stage
            // + 1 and level 1.
            dataOut.writeInt(stageNumber + (levelNumber - 1) / 10);
            dataOut.writeInt(1 + (levelNumber - 1) % 10);
            dataOut.writeInt(score);
            dataOut.writeInt(lives);
            dataOut.writeInt(collected);
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("savegame", data);
        } catch (Exception e) {}
        refreshMenu();
    }

    /**
     * Reads the five ints in the order saveGame writes them. A missing record or a read failure
     * resets the run counters and returns false.
     */
    private static boolean loadSavedGame() {
        byte[] data;
        if ((data = readRecord("savegame")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                stage = dataIn.readInt();
                level = dataIn.readInt();
                score = dataIn.readInt();
                lives = dataIn.readInt();
                collected = dataIn.readInt();
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
        }
        resetStats();
        return false;
    }

    /**
     * Writes all 30 scores as 4-byte ints, 120 bytes in total, to the "survival" record; any
     * failure is ignored.
     */
    private static void saveSurvivalScores() {
        try {
            byteOut = new ByteArrayOutputStream();
            dataOut = new DataOutputStream(byteOut);
            for (int index = 0; index < 30; index++) {
                dataOut.writeInt(survivalScores[index]);
            }
            byte[] data = byteOut.toByteArray();
            byteOut = null;
            dataOut = null;
            writeRecord("survival", data);
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Fills survivalScores in place, so the array must already exist. With no record or a short
     * one, every entry is set back to 0, which discards any values read before the failure.
     */
    private static boolean loadSurvivalScores() {
        byte[] data;
        if ((data = readRecord("survival")) != null) {
            try {
                byteIn = new ByteArrayInputStream(data);
                dataIn = new DataInputStream(byteIn);
                for (int index = 0; index < 30; index++) {
                    survivalScores[index] = dataIn.readInt();
                }
                byteIn = null;
                dataIn = null;
                return true;
            } catch (Exception e) {}
        }
        for (int index = 0; index < 30; index++) {
            survivalScores[index] = 0;
        }
        return false;
    }

    /**
     * Zeros the progress and save flags, refreshes the menu from them, then persists the settings.
     */
    private static void clearSavedGame() {
        gameFlags[3] = 0;
        gameFlags[5] = 0;
        refreshMenu();
        saveSettings();
    }

    /**
     * Ignored in survival mode; otherwise stores, applies and persists the new difficulty.
     */
    private static void setDifficulty(int value) {
        if (!survivalMode) {
            gameFlags[4] = (byte) value;
            difficulty = value;
            applyDifficulty();
            saveSettings();
        }
    }

    /**
     * The order of steps matters here. Sprites load before the level tables. setState(0) runs
     * first so that the later setState(9) is a real change and triggers initLevelIntro.
     * updateViewport comes last. The banner in paintGame stays hidden because messageUntil is
     * pushed well before the reset gameTime.
     */
    private static void startLevel() {
        messageUntil = -10000;
        loadingState = 0;
        if (!survivalMode) {
            loadHighScoreTable(0);
            // bestScore is the top entry of high-score table 0; drawScore highlights the counter
            // once the score passes it.
            bestScore = highScores[0];
        }
        nightMode = false;
        reloadPending = false;
        loadGameSprites();
        setState(0);
        // Starts the camera at the middle of the scroll range set by resetScrollBounds.
        cameraX = 244797;
        levelStartTime = clock;
        gameTime = 0;
        timeAccumulator = 0;
        stopRequested = false;
        pendingStateTime = 0;
        resetWave();
        initUnits();
        initEffects();
        initTargets();
        initScenery();
        initHud();
        resetInput();
        levelTable = loadIntArray(0, 62, 28, (int[]) null);
        // loadStage itself loads only when loadedStage is -1, which endLevel restores.
        if (stage != loadedStage) {
            loadStage();
        }
        setState(9);
        updateViewport();
    }

    /**
     * Frees level data in roughly the reverse order of startLevel. It sets loadedStage to -1 so
     * the next startLevel reloads the stage.
     */
    private static void endLevel() {
        freeEffects();
        freeUnits();
        freeScenery();
        freeHud();
        levelTable = null;
        freeSpriteGroup(2);
        unloadGameSprites();
        if (levelActive) {
            levelActive = false;
        }
        loadedStage = -1;
    }

    private static void requestStop() {
        stopRequested = true;
    }

    /**
     * An open menu takes every key. Otherwise keys act by state. In state 2 they deploy a unit,
     * cancel it or open the pause menu with key 13. In state 5 only key 13 acts. State 20 passes
     * keys to the ending, and every other state responds only to key 13.
     */
    private static void handleKey(int keyCode) {
        if (menuOpen) {
            handleMenuKey(keyCode);
            return;
        }
        if (state == 2) {
            if (matchesKey(keyCode, 131084) || matchesKey(keyCode, 131072)) {
                deployUnit();
            }
            if (matchesKey(keyCode, 131074)) {
                cancelUnit();
            }
            if (matchesKey(keyCode, 13)) {
                openPauseMenu();
            }
            return;
        }
        if (state == 5) {
            if (matchesKey(keyCode, 13)) {
                openPauseMenu();
            }
            return;
        }
        if (state == 20) {
            handleEndingKey(keyCode);
            return;
        }
        if (matchesKey(keyCode, 13)) {
            openPauseMenu();
        }
    }

    /**
     * Moves the cursor only in state 2 and only while input is not locked. 7710 is about 2/17 of a
     * 16.16 unit (7710 * 17 = 131070), so each call shifts the cursor about 2 pixels.
     */
    private static void handleKeyHeld(int keyCode) {
        if (state == 2 && !inputLocked) {
            if (matchesKey(keyCode, 131076)) {
                cursorX -= 7710;
            }
            if (matchesKey(keyCode, 131078)) {
                cursorX += 7710;
            }
        }
    }

    /**
     * The delay is in game milliseconds. stepGame fires the change at the first step where
     * gameTime exceeds the target: a change scheduled at 1000 with a delay of 3500 fires at 4525.
     * Scheduling again replaces the pending change.
     */
    private static void scheduleState(int nextState, int delay) {
        pendingStateTime = gameTime + delay;
        pendingState = nextState;
    }

    /**
     * resetInput runs even when the state does not change, but entry actions run only on a real
     * change. state is assigned last, so each entry action still sees the old state.
     */
    private static void setState(int newState) {
        resetInput();
        if (state == newState) {
            return;
        }
        switch (newState) {
            case 1:
                startFade();
                introEndTime = gameTime + 700;
                introShown = false;
                break;
            case 2:
                displayedScore = score;
                break;
            case 3:
                // Entering state 3 costs a life and sets every active unit's life to 500. In night
                // mode a 10 second delay replaces the death animation. The loop reads units
                // 0..119, so the array must hold at least 120 entries.
                lives--;
                if (!nightMode) {
                    startDeathAnimation();
                } else {
                    delayUntil = gameTime + 10000;
                }
                for (int index = 0; index < 120; index++) {
                    if (units[index].active) {
                        units[index].life = 500;
                    }
                }
                clearTargets();
                fastForward = false;
                break;
            case 4:
                stopMovement();
                targetSlot = -1;
                targetCount = 0;
                clearTargets();
                fastForward = false;
                break;
            case 5:
                showMessage(false);
                stopMovement();
                break;
            case 6:
                clearTargets();
                clearSavedGame();
                break;
            case 8:
            case 10:
                stopMovement();
                resultTime = gameTime;
                startFade();
                break;
            case 9:
                initLevelIntro();
                break;
            case 14:
                introEndTime = gameTime + 30000;
                showMessage(true);
                break;
            case 20:
                // The ending persists its flags and clears the save. It times its steps from
                // accumulatedTime rather than gameTime.
                gameFlags[3] = 1;
                saveSettings();
                clearSavedGame();
                startFade();
                endingStep = 0;
                endingStartTime = accumulatedTime;
                break;
            default:
                break;
        }
        state = newState;
    }

    // Runs fixed 25 ms steps for the elapsed time, capped at 200 ms per call.
    private static boolean advanceTime() {
        // frameDelta is capped at 200 ms, so at most eight steps run per call, and leftover time
        // carries over to the next call. With 10 ms left and a 60 ms frame, two steps run and 20
        // ms remain.
        timeAccumulator += frameDelta < 200 ? frameDelta : 200;
        while (timeAccumulator >= 25) {
            timeAccumulator -= 25;
            // When stepGame reports a stop, the loop ends early, keeping the remaining time and
            // not counting that step in tickCount.
            if (!stepGame()) {
                return false;
            }
            tickCount++;
        }
        return true;
    }

    /**
     * Returns false only when a stop was requested, and gameTime still advances on that call. A
     * due scheduled state is applied before the switch, so the new state's update runs in the same
     * step.
     */
    private static boolean stepGame() {
        gameTime += 25;
        if (stopRequested) {
            return false;
        }
        redrawPending = true;
        if (pendingStateTime != 0 && gameTime > pendingStateTime) {
            setState(pendingState);
            pendingStateTime = 0;
        }
        switch (state) {
            case 1:
                if (gameTime > introEndTime) {
                    // The tutorial state 14 is entered only the first time the intro of stage 1,
                    // level 1 ends. tutorialShown is set whenever the intro ends.
                    setState(!tutorialShown && stage == 1 && level == 1 ? 14 : 2);
                    tutorialShown = true;
                }
                break;
            case 2:
                updateCamera();
                updateSpawning();
                // AI, units and projectiles update on every fourth tick, which is every 100 ms of
                // game time. Camera, spawning, effects, scenery and unit movement update on every
                // tick.
                if ((tickCount & 3) == 0) {
                    updateAi();
                    updateUnits();
                    updateProjectiles(fastForward);
                }
                updateEffects();
                // The displayed score catches up in steps of 101, 11 and then 1, chosen by the
                // size of the gap. A gap of 250 closes in two big steps to 48, then four steps of
                // 11 to 4, then four single steps.
                if (displayedScore < score - 101) {
                    displayedScore += 101;
                } else if (displayedScore < score - 11) {
                    displayedScore += 11;
                } else if (displayedScore < score) {
                    displayedScore++;
                }
                updateScenery();
                moveCurrentUnit();
                // Survival speeds everything up every 1024 ticks.
                if (survivalMode && (tickCount & 0x3ff) == 1023) {
                    // Multiplying by 144 and shifting right by 7 scales by 1.125, so 64 becomes
                    // 72. Values of 7 or less never grow.
                    walkSpeed = walkSpeed * 144 >> 7;
                    runSpeed = runSpeed * 144 >> 7;
                    spawnSpeed = spawnSpeed * 144 >> 7;
                    attackSpeed = attackSpeed * 144 >> 7;
                }
                break;
            case 3:
                {
                    // wasDone is taken before the updates so that the step where the death
                    // animation finishes is caught exactly once. That step sets a 500 ms delay,
                    // resets the wave and skips the respawn check.
                    boolean wasDone = isDeathAnimationDone();
                    updateCamera();
                    moveCurrentUnit();
                    updateUnits();
                    updateEffects();
                    updateScenery();
                    updateProjectiles(true);
                    if (!wasDone && isDeathAnimationDone()) {
                        delayUntil = gameTime + 500;
                        resetWave();
                        break;
                    }
                    if (isRespawnReady()) {
                        // Negative lives mean no respawn, and the run goes to state 5, which leads
                        // on to state 6. Otherwise a fade leads to state 12, which respawns once
                        // the fade time passes.
                        if (lives < 0) {
                            setState(5);
                            break;
                        }
                        startFade();
                        setState(12);
                    }
                    break;
                }
            case 4:
                {
                    updateCamera();
                    updateSpawning();
                    updateUnits();
                    updateEffects();
                    updateScenery();
                    if (displayedScore < score - 101) {
                        displayedScore += 101;
                    } else if (displayedScore < score - 11) {
                        displayedScore += 11;
                    } else if (displayedScore < score) {
                        displayedScore++;
                    }
                    int unitIndex;
                    // The bonus is awarded once, when the unit in the chosen slot is alive and its
                    // y is above targetLine. 30840 is about 8/17 of a unit, so a
                    // baseLine-to-targetLine gap of 61680 pays 50 * 61680 / 30840 = 100 points.
                    // Zeroing the unit's life and the slot stops a repeat, and state 5 follows 3.5
                    // s later.
                    if (targetSlot >= 0 && (unitIndex = targetSlots[targetSlot]) >= 0 && units[unitIndex].y < targetLine && units[unitIndex].life != 0) {
                        int bonus = 50 * (baseLine - targetLine) / 30840;
                        score += bonus;
                        bonusScore += bonus;
                        units[unitIndex].life = 0;
                        freeTargetSlot(targetSlot);
                        targetSlots[targetSlot] = -1;
                        scheduleState(5, 3500);
                    }
                    break;
                }
            case 5:
                // Once the message finishes, no lives left leads to state 6, the last level of
                // stage 3 leads to the ending state 20, and otherwise the run goes to results
                // state 10. Units and scenery keep moving meanwhile.
                if (isMessageDone()) {
                    if (lives < 0) {
                        setState(6);
                    } else {
                        setState(level == 10 && stage == 3 ? 20 : 10);
                    }
                }
                updateUnits();
                updateEffects();
                updateScenery();
                updateSpawning();
                break;
            case 6:
                setState(8);
                break;
            case 8:
                // resultTime was set to gameTime on entry, so this runs on the next step. Setting
                // stopRequested makes the step after that return false from stepGame.
                if (gameTime > resultTime) {
                    stopRequested = true;
                    if (survivalMode) {
                        // Assumes stage and level are each 1..10 and 1..3, so the index stays
                        // within 0..29. Only a score above the stored one is kept.
                        if (score > survivalScores[(stage - 1) * 10 + (level - 1)]) {
                            survivalScores[(stage - 1) * 10 + (level - 1)] = score;
                        }
                        saveSurvivalScores();
                    } else {
                        checkHighScore(score);
                    }
                    resetStats();
                }
                break;
            case 9:
                updateLevelIntro();
                break;
            case 10:
                if (gameTime > resultTime) {
                    if (!survivalMode) {
                        if (lives < 0) {
                            setState(8);
                        } else {
                            // Level 10 wraps to level 1 of the next stage before saving; for
                            // example, stage 1, level 10 is saved as stage 2, level 1.
                            level++;
                            if (level > 10) {
                                level = 1;
                                stage++;
                            }
                            saveGame(stage, level);
                        }
                    } else {
                        // In survival the score is stored only when it beats the stored score for
                        // this level, but the table is saved either way.
                        if (score > survivalScores[(stage - 1) * 10 + (level - 1)]) {
                            survivalScores[(stage - 1) * 10 + (level - 1)] = score;
                        }
                        saveSurvivalScores();
                    }
                    setState(9);
                }
                break;
            case 12:
                // Respawn waits until the clock passes fadeTime, which startFade set just before.
                if (fadeTime < clock) {
                    respawn();
                    setState(1);
                }
                break;
            case 14:
                if (isMessageDone()) {
                    setState(2);
                }
                break;
            case 20:
                updateEnding();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Speed depends on unit type: types 9 and 12 move at 1000, type 4 at 750 and all others at
     * 500. An active boost sets 750 for every type until boostEndTime, and the step that ends the
     * boost still uses 750. Each 25 ms step subtracts 25 * speed from position, which is 12500 at
     * speed 500.
     */
    private static void moveCurrentUnit() {
        if (isMovementBlocked()) {
            return;
        }
        if (unitMoving) {
            int oldPosition = currentUnit.position;
            int speed;
            switch (currentUnit.type) {
                case 9:
                    speed = 1000;
                    break;
                case 12:
                    speed = 1000;
                    break;
                default:
                    speed = 500;
                    break;
            }
            if (boostMode == 1) {
                speed = 750;
                if (gameTime >= boostEndTime) {
                    boostMode = 0;
                }
            } else if (currentUnit.type == 4) {
                speed = 750;
            }
            currentUnit.position -= 25 * speed;
            // cellsCrossed is given the position from before the move. With no crossing, the unit
            // still advances a cell once its position goes negative.
            if (cellsCrossed(oldPosition) == 0) {
                if (currentUnit.position < 0) {
                    advanceUnitCell();
                }
                return;
            }
            advanceUnitCell();
        }
    }

    private static void paintGame() {
        // Outside the level intro, black bars fill the screen to the left, right and above the
        // centered view. The right bar reuses viewX as its width so the two sides match.
        if (state != 9 && (viewX > 0 || viewY > 0)) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, viewX, 128);
            graphics.fillRect(viewX + viewWidth, 0, viewX, 128);
            graphics.fillRect(viewX, 0, viewWidth, viewY);
        }
        setClipRect(viewX, viewY, viewWidth, viewHeight);
        switch (state) {
            case 0:
                break;
            case 1:
            case 8:
            case 10:
            case 14:
                drawSky();
                if (!nightMode) {
                    // -cameraX * 17 >> 16 turns the 16.16 camera into a pixel offset. At the
                    // starting value 244797 it gives -64, because the shift rounds down.
                    drawSceneryLayer(-cameraX * 17 >> 16, 0);
                    drawSceneryLayer(-cameraX * 17 >> 16, 1);
                }
                drawGround();
                drawHud();
                break;
            case 20:
                drawEnding();
                break;
            default:
                prepareFrame();
                drawSky();
                if (nightMode) {
                    drawUnits(false);
                } else {
                    int offset;
                    // Daytime draws back scenery, then one units pass, then middle scenery, then
                    // the other units pass. Night mode draws a single units pass and no scenery.
                    drawSceneryLayer(offset = -cameraX * 17 >> 16, 0);
                    drawUnits(false);
                    drawSceneryLayer(offset, 1);
                    drawUnits(true);
                }
                drawGround();
                drawProjectiles();
                drawEffects();
                if (gameFlags[6] == 1 && cursorVisible) {
                    // The cursor is shown only when flag 6 is 1 and cursorVisible is set; its x is
                    // converted to pixels relative to the camera.
                    drawCursorAt((cursorX - cameraX) * 17 >> 16);
                }
                drawHud();
                drawScore();
                if (gameTime < messageUntil) {
                    // The banner text is centered at x 64, with a sprite on each side offset by
                    // half the text width.
                    int halfWidth = textWidth(512, stringTable[103]) >> 1;
                    drawSprite(27, 48 - halfWidth, 32, 20, 0);
                    drawSprite(27, 69 + halfWidth, 32, 20, 0);
                    graphics.setColor(16703560);
                    textShadowColor = 0;
                    drawText(512, stringTable[103], 64, 32, 17);
                }
                if (!menuOpen) {
                    drawControls();
                }
                break;
        }
        // The fade is drawn inside the view clip. The clip then returns to the whole 128 by 128
        // screen for the soft-key bar, which states 14 and 5 draw, with page arrows only in state
        // 14.
        drawFade();
        setClipRect(0, 0, 128, 128);
        if (state == 14 || state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 111, 128, 17);
            drawSoftKeys(50, 51);
            if (state != 5) {
                boolean canScrollLeft = false;
                if (pageIndex > 0) {
                    canScrollLeft = true;
                }
                boolean canScrollRight = false;
                if (pageIndex < pageCount - 1) {
                    canScrollRight = true;
                }
                drawScrollArrows(canScrollLeft, canScrollRight);
            }
        }
    }

    private static void startFade() {
        // Once clock has passed fadeTime, the fade restarts at the current clock. If fadeTime is
        // still ahead, it is mirrored around the clock: clock 1000 and fadeTime 1300 give 700.
        // initGame sets fadeTime to -2000 so that the first call takes the first branch.
        if (clock > fadeTime) {
            fadeTime = clock;
            return;
        }
        fadeTime = clock - (fadeTime - clock);
    }

    // Approximate Euclidean distance without a square root.
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        // Weighs the larger and smaller differences out of 1024: 967 for the larger and 441 for
        // the smaller normally, and 1007 for the larger when it is at least 16 times the smaller.
        // For 3 and 4, (3 * 441 + 4 * 967) >> 10 = 5; for 0 and 100 the result is 98. The products
        // are int, so very large differences overflow.
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        if (dx < dy) {
            if (dy < dx << 4) {
                return dx * 441 + dy * 967 >> 10;
            }
            return dx * 441 + dy * 1007 >> 10;
        }
        if (dx < dy << 4) {
            return dy * 441 + dx * 967 >> 10;
        }
        return dy * 441 + dx * 1007 >> 10;
    }

    /**
     * Anchor 24 is top right, so x is the number's right edge. The highlight sprite goes just left
     * of the text, at a distance measured with textWidth.
     */
    private static void drawNumberRight(int x, int y, int value, boolean highlight) {
        graphics.setColor(16703560);
        textShadowColor = 0;
        drawText(512, new StringBuffer().append(value).toString(), x, y, 24);
        if (highlight) {
            drawSprite(38, x - textWidth(0, new StringBuffer().append(value).toString()), y, 24, 0);
        }
    }

    /**
     * Draws like drawNumberRight without the highlight, anchored top left (20), so x is the left
     * edge.
     */
    private static void drawNumberLeft(int x, int y, int value) {
        graphics.setColor(16703560);
        textShadowColor = 0;
        drawText(512, new StringBuffer().append(value).toString(), x, y, 20);
    }

    /**
     * Drawn only in states 2 and 4. The counter is highlighted once it exceeds the bestScore taken
     * in startLevel.
     */
    private static void drawScore() {
        if (state == 2 || state == 4) {
            boolean newBest = false;
            if (displayedScore > bestScore) {
                newBest = true;
            }
            drawNumberRight(126, 1, displayedScore, newBest);
        }
    }

    /**
     * The HUD strip starts at y 112 across the full width; its fill height runs past the screen
     * bottom and is clipped. Survival shows only the strip and sprite 39.
     */
    private static void drawHud() {
        setClipRect(0, 0, 128, 128);
        graphics.setColor(15324560);
        graphics.fillRect(0, 112, 128, 128);
        drawSprite(39, 124, 112, 24, 0);
        if (!survivalMode) {
            drawSprite(41, 4, 120, 6, 0);
            int shownLives = 0;
            // Lives drop to -1 at game over, so the count is floored at 0 for display, and
            // collected is shown modulo 20.
            if (lives > 0) {
                shownLives = lives;
            }
            drawNumber(shownLives, 20, 120, 6, 28, 0);
            drawSprite(40, 31, 120, 6, 0);
            drawNumber(collected % 20, 39, 120, 6, 28, 0);
            barX = 50;
            int barWidth = 112 - barX;
            graphics.setColor(5263456);
            graphics.fillRect(barX, 116, barWidth, 8);
            graphics.setColor(8421520);
            drawHLine(barX + 1, 116, barX + barWidth - 1);
            drawHLine(barX + 1, 123, barX + barWidth - 1);
            drawVLine(barX, 117, 123);
            drawVLine(barX + barWidth - 1, 117, 123);
            graphics.setColor(4210768);
            drawHLine(barX + 1, 117, barX + barWidth - 1);
            int innerWidth = barWidth - 2;
            int innerX = barX + 1;
            // The bar spans x 50 to 111 with a 60-pixel interior. Below chargeMax the fill is
            // charge * 60 / chargeMax pixels, for example 20 for a charge of 30 out of 90. At or
            // above chargeMax the whole interior is drawn in a second set of colours.
            if (charge < chargeMax) {
                int fillWidth = charge * innerWidth / chargeMax;
                graphics.setColor(13802776);
                graphics.fillRect(innerX, 117, fillWidth, 1);
                graphics.setColor(16305712);
                graphics.fillRect(innerX, 118, fillWidth, 1);
                graphics.setColor(16774085);
                graphics.fillRect(innerX, 119, fillWidth, 1);
                graphics.setColor(15641606);
                graphics.fillRect(innerX, 120, fillWidth, 1);
                return;
            }
            graphics.setColor(14731330);
            graphics.fillRect(innerX, 117, innerWidth, 1);
            graphics.setColor(16703233);
            graphics.fillRect(innerX, 118, innerWidth, 1);
            graphics.setColor(16699649);
            graphics.fillRect(innerX, 119, innerWidth, 1);
            graphics.setColor(10850134);
            graphics.fillRect(innerX, 120, innerWidth, 1);
        }
    }

    private static void drawSky() {
        // Fills the whole screen; the clip set by paintGame limits it to the view.
        if (nightMode) {
            graphics.setColor(11186093);
        } else {
            graphics.setColor(14983261);
        }
        graphics.fillRect(0, 0, 128, 128);
    }

    // Scenery entries are three shorts each: frame, x, y.
    private static void drawSceneryLayer(int offsetX, int layer) {
        // Entries [0, sceneryBackEnd) form layer 0, entries [sceneryBackEnd, sceneryMidEnd) form
        // layer 1, and the rest form any other layer. The two ends must therefore be in order and
        // no larger than sceneryCount.
        short[] data = sceneryData;
        int start;
        int count;
        switch (layer) {
            case 0:
                start = 0;
                count = sceneryBackEnd;
                break;
            case 1:
                start = sceneryBackEnd;
                count = sceneryMidEnd - start;
                break;
            default:
                start = sceneryMidEnd;
                count = sceneryCount - start;
                break;
        }
        int pos = start * 3;
        int frameBase = sceneryFrameBase;
        // All three shorts are read before the x test, so pos stays aligned even when an entry is
        // skipped. Only entries at x 128 or beyond, past the right edge, are skipped. Frames are
        // offset by sceneryFrameBase and y by -76.
        while (--count >= 0) {
            short frame = data[pos++];
            int x = offsetX + data[pos++];
            int y = -76 + data[pos++];
            if (x < 128) {
                drawSprite(frameBase + frame, x, y, 20, 0);
            }
        }
    }
}
