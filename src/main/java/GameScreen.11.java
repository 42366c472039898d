/*
 * Runs the game's per-tick logic and its drawing as a state machine over shared static fields.
 * updateGame adds 25 to gameTime on each call, applies any scheduled state change, then switches
 * on state to update the actors or to move between intro, play, death, level-clear, results and
 * menu states. paintGame reads the same fields to draw the background, tile layers, actors, HUD
 * and status bar for the current state, clipped to the viewport. World positions carry 16 fraction
 * bits and become pixels by multiplying by 17 and shifting right by 16, which matches the 17-pixel
 * cell grid that buildTileLayers builds from mapData.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * The main game canvas.
 */
public final class GameScreen extends GameCanvas implements Runnable {
    public static int[] lookupTable;
    public static int keyStates;
    public static int keyPresses;
    public static final byte[] PNG_IEND = "IEND".getBytes();
    public static final byte[] PNG_IDAT = "IDAT".getBytes();
    public static byte[] ioBuffer = new byte[4096];
    public static int loadProgress = 0;
    public static int loadStep = 1;
    public static int fontStyle;
    public static Graphics screenGraphics = null;
    /**
     * Default screen size; the paint loops and clip calls below use the same 128 by 160 bounds as
     * literals.
     */
    public static int screenWidth = 128;
    public static int screenHeight = 160;
    public static int startTime;
    public static int currentTime;
    public static int pauseTime;
    public static int loadCounter;
    public static int keyCode;
    public static byte[] settings;
    public static String[] texts = new String[123];
    public static Graphics graphics;
    public static boolean active;
    public static boolean updated;
    public static int menuState;
    public static int menuIndex;
    public static int menuScroll;
    public static String statusText;
    public static int menuCount;
    public static int optionCount;
    public static int particleCount;
    public static int popupCount;
    public static int itemCount;
    public static int enemyCount;
    public static int bulletCount;
    public static int effectCount;
    public static String levelName;
    public static int spawnIndex;
    public static int spawnTimer;
    public static int bulletTimer;
    public static int comboCount;
    public static short[] spawnTable;
    /**
     * slotActors maps a slot to an index in actors, and -1 marks an empty slot (see the
     * level-clear step in updateGame).
     */
    public static Actor[] actors;
    public static int[] slotActors;
    public static int actorCount;
    public static int[] actorOrder;
    public static int playerSpeed;
    public static int markerX;
    public static int dropMode;
    public static int dropModeEnd;
    public static int playerFrame;
    public static int playerDir;
    public static int playerState;
    public static int playerTimer;
    public static int jumpPower;
    public static int walkSpeed;
    public static int runSpeed;
    public static int flySpeed;
    public static int jumpSpeed;
    public static int progressGoal;
    public static int bonusCount;
    public static int bonusTimer;
    public static int comboTimer;
    public static int scrollSpeed;
    public static int shakeTimer;
    public static int shakeOffset;
    public static int flashTimer;
    public static int hitCount;
    public static int killCount;
    public static int indicatorRow;
    public static int indicatorColumn;
    public static Actor droppingActor;
    public static boolean markerVisible;
    public static boolean dropping;
    public static int targetX;
    public static int targetY;
    public static int cursorX;
    public static int cursorY;
    public static int cursorFrame;
    public static int cursorTimer;
    public static String playerName;
    public static short[] levelTable;
    public static int levelIndex;
    public static int levelCount;
    public static int unlockedWorld;
    public static int unlockedStage;
    public static boolean hudHidden;
    public static int selectedOption;
    public static int deathTime;
    public static boolean finished;
    public static int bestScore;
    public static int score;
    public static int displayedScore;
    public static int stage;
    public static int world;
    public static int state;
    public static int pendingState;
    /**
     * Zero means no state change is scheduled; otherwise pendingState is applied on the first tick
     * where gameTime passes this value.
     */
    public static int pendingStateTime;
    public static int levelScore;
    public static int coins;
    public static int lives;
    public static int progress;
    public static int cameraX;
    public static int cameraOrigin;
    public static boolean powered;
    public static int playerDistance;
    public static int powerFrame;
    public static int targetSlot;
    public static int messageEnd;
    public static int levelLength;
    /**
     * The first 165 bytes hold the 15 by 11 tile codes, the next 165 hold edge flags in the low
     * nibble and a decoration number in the high nibble, and bytes 330, 331 and 332 hold the goal
     * row, column and variant.
     */
    public static byte[] mapData;
    public static int introEnd;
    public static int stateEnd;
    public static int tileSpriteBase;
    public static int blinkFlags;
    public static int barX;
    /**
     * Advanced by 25 on every updateGame call, even after finished is set; every schedule in
     * update code is compared against it.
     */
    public static int gameTime;
    public static int frameCounter;
    public static boolean practiceMode;
    public static boolean bonusStage;
    /**
     * Measured against currentTime, not gameTime, so the transition runs on a separate clock from
     * the game logic.
     */
    public static int transitionEnd;
    public static boolean transitionClosing;
    /**
     * Flat list of triples (tile number, x, y) in back, middle and front order; backTileCount,
     * midTileCount and tileTotal are cumulative triple counts that mark where each layer ends.
     */
    public static short[] tileLayers;
    public static int tileTotal;
    public static int backTileCount;
    public static int midTileCount;
    public static boolean introShown;
    /**
     * Indexed by (world - 1) * 10 + (stage - 1), as updateGame writes it.
     */
    public static int[] stageRecords;
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    /**
     * Drawing cursor shared by drawNumberAt and the recursive drawDigits.
     */
    public static int digitX;
    public static int digitY;

    /**
     * Returns false once finished is set and true otherwise, so the caller can tell when the run
     * has ended.
     */
    private static boolean updateGame() {
        gameTime += 25;
        if (finished) {
            return false;
        }
        updated = true;
        // Clearing pendingStateTime after applying it keeps the same scheduled change from firing
        // again on later ticks.
        if (pendingStateTime != 0 && gameTime > pendingStateTime) {
            setState(pendingState);
            pendingStateTime = 0;
        }
        // State 9 is the menu, so effects stay frozen while it is open.
        if (state != 9) {
            updateEffects();
        }
        switch (state) {
            case 1:
                if (gameTime > introEnd) {
                    // Only the first arrival at world 1, stage 1 goes through state 14; introShown
                    // keeps later intros going straight to play.
                    setState(!introShown && world == 1 && stage == 1 ? 14 : 2);
                    introShown = true;
                }
                break;
            case 2:
                updatePlayer();
                updateEnemies();
                // Spawning, items and the power-up run on every fourth frame only.
                if ((frameCounter & 3) == 0) {
                    spawnEnemies();
                    updateItems();
                    updatePowerUp(powered);
                }
                updateBullets();
                // the displayed score steps toward the real score
                if (displayedScore < score - 101) {
                    displayedScore += 101;
                } else if (displayedScore < score - 11) {
                    displayedScore += 11;
                } else if (displayedScore < score) {
                    displayedScore++;
                }
                updateParticles();
                updateScorePopups();
                updateDrop();
                // every 1024 frames the speed grows by 144/128
                if (practiceMode && (frameCounter & 0x3ff) == 1023) {
                    // Each multiply by 144 and shift by 7 scales by 1.125, so a walkSpeed of 256
                    // becomes 288; this happens only in practice mode.
                    walkSpeed = walkSpeed * 144 >> 7;
                    runSpeed = runSpeed * 144 >> 7;
                    flySpeed = flySpeed * 144 >> 7;
                    jumpSpeed = jumpSpeed * 144 >> 7;
                }
                break;
            case 3:
                {
                    // Reading the down flag before updatePlayer lets the code detect the exact
                    // tick on which the player goes down.
                    boolean wasDown = isPlayerDown();
                    updatePlayer();
                    updateDrop();
                    updateItems();
                    updateBullets();
                    updateParticles();
                    updateScorePopups();
                    updatePowerUp(true);
                    if (!wasDown && isPlayerDown()) {
                        // Death ends 1200 time units later; the break skips the finish check on
                        // that tick.
                        deathTime = gameTime + 500 + 700;
                        onPlayerDown();
                        break;
                    }
                    if (isDeathFinished()) {
                        // With lives left, the transition is restarted opening and state 12 resets
                        // the level once it has run out.
                        if (lives < 0) {
                            setState(5);
                            break;
                        }
                        transitionClosing = false;
                        startTransition();
                        setState(12);
                    }
                    break;
                }
            case 4:
                {
                    updatePlayer();
                    updateEnemies();
                    updateItems();
                    updateParticles();
                    updateBullets();
                    updateScorePopups();
                    if (displayedScore < score - 101) {
                        displayedScore += 101;
                    } else if (displayedScore < score - 11) {
                        displayedScore += 11;
                    } else if (displayedScore < score) {
                        displayedScore++;
                    }
                    int actorIndex;
                    // The assignment inside the condition fetches the slot's actor; the bonus is
                    // paid only if the slot is filled, the actor lies behind playerDistance and is
                    // still active.
                    if (targetSlot >= 0 && (actorIndex = slotActors[targetSlot]) >= 0 && actors[actorIndex].position < playerDistance && actors[actorIndex].active != 0) {
                        // Example: if levelLength minus playerDistance is 61680, the bonus is 50 *
                        // 61680 / 30840 = 100 points.
                        int bonus = 50 * (levelLength - playerDistance) / 30840;
                        addScorePopup(actors[actorIndex].x, actors[actorIndex].y, bonus, 1400);
                        score += bonus;
                        levelScore += bonus;
                        actors[actorIndex].active = 0;
                        removeSlot(targetSlot);
                        slotActors[targetSlot] = -1;
                        // State 5 follows 3500 time units later, which is 140 ticks at 25 per
                        // tick.
                        scheduleState(5, 3500);
                        onLevelCleared();
                    }
                    break;
                }
            case 5:
                // Out of lives leads through state 6 to results; world 3, stage 10 leads to the
                // ending state 20; any other stage goes to state 10.
                if (isSequenceDone()) {
                    if (lives < 0) {
                        setState(6);
                    } else {
                        setState(stage == 10 && world == 3 ? 20 : 10);
                    }
                }
                updateItems();
                updateBullets();
                updateScorePopups();
                updateEnemies();
                break;
            case 6:
                setState(8);
                break;
            case 8:
                if (gameTime > stateEnd) {
                    // Setting finished makes every later updateGame call return false at once.
                    finished = true;
                    if (practiceMode) {
                        // Records are indexed by world and stage with 10 stages per world, so
                        // world 2, stage 3 uses slot 12. Only a score above the stored one is kept.
                        if (score > stageRecords[(world - 1) * 10 + (stage - 1)]) {
                            stageRecords[(world - 1) * 10 + (stage - 1)] = score;
                        }
                        saveRecords();
                    } else {
                        saveHighScore(score);
                    }
                    showResults();
                }
                break;
            case 9:
                if (!isMenuOpen()) {
                    startLevel();
                }
                break;
            case 10:
                if (gameTime > stateEnd) {
                    if (!practiceMode) {
                        if (lives < 0) {
                            setState(8);
                        } else {
                            stage++;
                            // Stage 10 rolls over to stage 1 of the next world.
                            if (stage > 10) {
                                stage = 1;
                                world++;
                            }
                            loadLevel(world, stage);
                        }
                    } else {
                        // In practice mode only a score above the stored one for this stage is
                        // stored, but the records are saved either way.
                        if (score > stageRecords[(world - 1) * 10 + (stage - 1)]) {
                            stageRecords[(world - 1) * 10 + (stage - 1)] = score;
                        }
                        saveRecords();
                    }
                    // Every branch of this state ends in the menu state 9.
                    setState(9);
                }
                break;
            case 12:
                // Compared with currentTime because transitionEnd is set from that clock.
                if (transitionEnd < currentTime) {
                    resetLevel();
                    setState(1);
                }
                break;
            case 14:
                if (isSequenceDone()) {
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

    private static void updateDrop() {
        // While isDropPaused returns true, the dropping actor stays where it is.
        if (isDropPaused()) {
            return;
        }
        if (dropping) {
            int oldY = droppingActor.y;
            int dropSpeed;
            switch (droppingActor.type) {
                case 9:
                    dropSpeed = 1000;
                    break;
                case 12:
                    dropSpeed = 1000;
                    spawnEffect(droppingActor.x, droppingActor.y, 12, 0, 0);
                    break;
                default:
                    dropSpeed = 500;
                    break;
            }
            // Drop mode 1 overrides the per-type speed with 750 and turns itself off once gameTime
            // reaches dropModeEnd; type 4 gets 750 only when that mode is off.
            if (dropMode == 1) {
                dropSpeed = 750;
                if (gameTime >= dropModeEnd) {
                    dropMode = 0;
                }
            } else if (droppingActor.type == 4) {
                dropSpeed = 750;
            }
            // y falls by 25 times the speed each tick, so the default 500 moves it 12500 units,
            // just under a fifth of a cell.
            droppingActor.y -= 25 * dropSpeed;
            // The collision test uses the y from before the move; the drop lands on a hit or when
            // y goes below zero.
            if (collisionAt(oldY) == 0) {
                if (droppingActor.y < 0) {
                    landDrop();
                }
                return;
            }
            landDrop();
        }
    }

    // the parallax foreground of the third world
    private static void drawForeground() {
        if (world == 3 && !bonusStage) {
            // 524288 is eight cells, 136 pixels after scaling; sprite 643 moves at 300/256 of the
            // camera's distance from cameraOrigin, faster than sprite 644, which moves with the
            // camera.
            drawSprite(644, (524288 - cameraX) * 17 >> 16, 23, 20, 0);
            drawSprite(643, (524288 - (((cameraX - cameraOrigin) * 300 >> 8) + cameraOrigin)) * 17 >> 16, 15, 20, 0);
        }
    }

    private static void drawBonusForeground() {
        // The same scaled camera offset as drawBonusBackground, shifted 118 pixels right.
        drawSprite(332, (-cameraX * 17 >> 16) + 118, viewY, 20, 0);
    }

    private static void paintGame() {
        // When the viewport is inset, border sprite 89 is tiled under three clips covering the
        // strips left of, right of and above the viewport.
        if (state != 9 && (viewX > 0 || viewY > 0)) {
            // fills the area outside the viewport with border tiles
            for (int y = 0; y < 160; y += 16) {
                for (int x = 0; x < 128; x += 16) {
                    setClip(0, 0, viewX, 160);
                    drawSprite(89, x, y, 20, 0);
                    setClip(viewX + viewWidth, 0, viewX, 160);
                    drawSprite(89, x, y, 20, 0);
                    setClip(viewX, 0, viewWidth, viewY);
                    drawSprite(89, x, y, 20, 0);
                }
            }
        }
        // All scene drawing below is confined to the viewport until the clip is reset to the full
        // screen.
        setClip(viewX, viewY, viewWidth, viewHeight);
        switch (state) {
            case 0:
                break;
            case 1:
            // These states show the level without actors, player or HUD.
            case 8:
            case 10:
            case 14:
                drawBackground();
                if (!bonusStage) {
                    drawTileLayer(-cameraX * 17 >> 16, 0);
                    drawTileLayer(-cameraX * 17 >> 16, 1);
                } else {
                    drawBonusForeground();
                }
                drawGoal();
                drawForeground();
                drawStatusBar();
                break;
            case 9:
                setClip(0, 0, 128, 160);
                drawMenu();
                break;
            case 20:
                drawEnding();
                break;
            default:
                clearScreen();
                drawBackground();
                if (bonusStage) {
                    if (state != 4) {
                        drawBonusItems();
                    }
                    drawActors(false);
                    drawBonusForeground();
                } else {
                    int layerX;
                    // Actors drawn with false go between tile layers 0 and 1, and those drawn with
                    // true go above layer 1.
                    drawTileLayer(layerX = -cameraX * 17 >> 16, 0);
                    drawActors(false);
                    drawTileLayer(layerX, 1);
                    drawActors(true);
                }
                drawGoal();
                drawPlayer();
                drawEffects();
                drawForeground();
                drawBullets();
                if (settings[6] == 1 && markerVisible) {
                    drawMarker((markerX - cameraX) * 17 >> 16);
                }
                if ((blinkFlags & 1) != 0) {
                    // Adding 32767 aims at the middle of the indicator's cell; the same conversion
                    // with 134928 subtracted gives the row, clamped to 0..134.
                    int arrowX = (((indicatorColumn << 16) + 32767 - cameraX) * 17 >> 16) - 6;
                    int arrowY;
                    if ((arrowY = (((indicatorRow << 16) + 32767 - 134928) * 17 >> 16) - 9) < 0) {
                        arrowY = 0;
                    } else if (arrowY > 134) {
                        arrowY = 134;
                    }
                    // an arrow at the screen edge shows a target that is off screen
                    if (arrowX < 5) {
                        drawSprite(88, 0, arrowY, 20, 0);
                    } else if (arrowX > 111) {
                        drawSprite(88, 128, arrowY, 24, 4);
                    } else {
                        drawSprite(87, arrowX, arrowY, 20, 0);
                    }
                }
                drawScorePopups();
                drawStatusBar();
                drawScore();
                if (gameTime < messageEnd) {
                    int halfWidth = textWidth(512, texts[105]) >> 1;
                    // frame changes every two ticks and cycles through 0..5; the two side sprites
                    // run through 114..119 in opposite orders around the centered text.
                    int frame = (frameCounter >> 1) % 6;
                    drawSprite(114 + frame, 48 - halfWidth, 40, 20, 0);
                    drawSprite(114 + (5 - frame), 69 + halfWidth, 40, 20, 0);
                    graphics.setColor(16703560);
                    fontStyle = 0;
                    drawText(512, texts[105], 64, 40, 17);
                }
                if (!hudHidden) {
                    drawHud();
                }
                break;
        }
        drawOverlay();
        setClip(0, 0, 128, 160);
        // Both states get a black strip at the bottom with softkeys, but only state 14 shows
        // arrows, one for each direction that has another option.
        if (state == 14 || state == 5) {
            graphics.setColor(0);
            graphics.fillRect(0, 151, 128, 9);
            drawSoftkeys(51, 52);
            if (state != 5) {
                boolean hasPrevious = false;
                if (selectedOption > 0) {
                    hasPrevious = true;
                }
                boolean hasNext = false;
                if (selectedOption < optionCount - 1) {
                    hasNext = true;
                }
                drawArrows(hasPrevious, hasNext);
            }
        }
        if (state != 2) {
            drawTransition();
        }
    }

    private static void startTransition() {
        // With no transition running, a full 700-unit one starts now; if one is running, its
        // remaining time r gives a new end of now + 700 - r, so it turns around from its current
        // point, e.g. 200 left gives an end 500 ahead.
        if (currentTime > transitionEnd) {
            transitionEnd = currentTime + 700;
            return;
        }
        transitionEnd = currentTime + 700 - (transitionEnd - currentTime);
    }

    private static void drawTransition() {
        int width;
        // Example: 350 units left gives a width of 13, or 14 when not closing.
        if ((width = (transitionEnd - currentTime) * 27 / 700) >= 27) {
            width = 27;
        } else if (width < 0) {
            width = 0;
        }
        if (!transitionClosing) {
            width = 27 - width;
        }
        if (width > 0) {
            // A width of 27 gives an offset of 0, so the innermost pair meets at the center; each
            // of the three passes moves the pair outward by width.
            int offset = 64 - width * 64 / 27;
            for (int pass = 0; pass < 3; pass++) {
                for (int y = 0; y < 160; y += 56) {
                    drawSprite(10, 64 + offset, y, 20, 0);
                    drawSprite(10, 64 - offset, y, 24, 4);
                }
                offset += width;
            }
            return;
        }
    }

    // approximate Euclidean distance, without a square root
    private static int approxDistance(int x1, int y1, int x2, int y2) {
        // Absolute differences make the result independent of point order.
        int dx = x2 > x1 ? x2 - x1 : x1 - x2;
        int dy = y2 > y1 ? y2 - y1 : y1 - y2;
        if (dx < dy) {
            // The result is (441 * min + 967 * max) / 1024, or 1007 in place of 967 when one axis
            // is more than 16 times the other; for dx 3 and dy 4 this gives 5191 >> 10 = 5.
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

    // draws the number digit by digit from right to left
    private static void drawNumberRight(int x, int y, int value, boolean withMark) {
        int digitTop = y + 1;
        // The do-while draws a single 0 for a value of 0; digits step 5 pixels left, so 305 draws
        // 5, 0 and 3 at x, x - 5 and x - 10.
        do {
            int digit = value % 10;
            value /= 10;
            drawSprite(digit, x, digitTop, 24, 0);
            x -= 5;
        } while (value > 0);
        if (withMark) {
            // The mark sits 3 pixels left of the last slot to the left of the leading digit.
            drawSprite(131, x - 3, y, 24, 0);
        }
    }

    private static void drawNumberAt(int x, int y, int value) {
        digitX = x;
        digitY = y;
        drawDigits(value);
    }

    private static void drawDigits(int value) {
        // Recursing before drawing puts the most significant digit first: 472 draws 4, 7 and 2 at
        // digitX, digitX + 5 and digitX + 10.
        if (value >= 10) {
            drawDigits(value / 10);
        }
        drawSprite(value % 10, digitX, digitY, 20, 0);
        digitX += 5;
    }

    private static void drawScore() {
        if (state == 2 || state == 4) {
            boolean isRecord = false;
            // The mark appears only while the rolling displayed score is above bestScore.
            if (displayedScore > bestScore) {
                isRecord = true;
            }
            drawNumberRight(126, 1, displayedScore, isRecord);
        }
    }

    private static void drawStatusBar() {
        // The status bar lies below the viewport, so the clip is widened to the full screen first.
        setClip(0, 0, 128, 160);
        for (int x = 0; x < 128; x += 124) {
            drawSprite(134, x, 151, 20, 0);
        }
        for (int x = 0; x < 128; x += 8) {
            drawSprite(133, x, 152, 20, 0);
        }
        drawSprite(132, 124, 152, 24, 0);
        if (!practiceMode) {
            drawSprite(136, 4, 156, 6, 0);
            int livesShown = 0;
            // Negative lives show as 0.
            if (lives > 0) {
                livesShown = lives;
            }
            drawPaddedNumber(livesShown, 20, 156, 6, 121, 0);
            drawSprite(135, 31, 156, 6, 0);
            // Only coins modulo 20 are shown, so 45 coins show as 5.
            drawPaddedNumber(coins % 20, 39, 156, 6, 121, 0);
            barX = 50;
            int barWidth = 112 - barX;
            graphics.setColor(5263456);
            graphics.fillRect(barX, 154, barWidth, 4);
            graphics.setColor(8421520);
            drawHLine(barX + 1, 154, barX + barWidth - 1);
            drawHLine(barX + 1, 157, barX + barWidth - 1);
            drawVLine(barX, 155, 157);
            drawVLine(barX + barWidth - 1, 155, 157);
            graphics.setColor(4210768);
            drawHLine(barX + 1, 155, barX + barWidth - 1);
            int innerWidth = barWidth - 2;
            int innerX = barX + 1;
            // The fill is proportional, e.g. progress 30 of 120 fills 15 of the 60 inner pixels;
            // when progress is at or above the goal the bar is drawn full in other colors, and
            // with non-negative progress a goal of 0 takes that branch, so it never divides.
            if (progress < progressGoal) {
                int fillWidth = progress * innerWidth / progressGoal;
                graphics.setColor(13802776);
                graphics.fillRect(innerX, 155, fillWidth, 1);
                graphics.setColor(16305712);
                graphics.fillRect(innerX, 156, fillWidth, 1);
                return;
            }
            graphics.setColor(14731330);
            graphics.fillRect(innerX, 155, innerWidth, 1);
            graphics.setColor(16703233);
            graphics.fillRect(innerX, 156, innerWidth, 1);
        }
    }

    private static void drawBonusBackground() {
        drawSprite(331, -cameraX * 17 >> 16, viewY, 20, 0);
    }

    private static void drawWorld2Background() {
        drawSprite(411, -cameraX * 17 >> 16, 152, 36, 0);
        drawTileLayer(-cameraX * 17 >> 16, 2);
    }

    private static void drawWorld3Background() {
        drawSprite(642, -cameraX * 17 >> 16, -31, 20, 0);
        drawTileLayer(-cameraX * 17 >> 16, 2);
    }

    private static void drawWorld1Background() {
        // This layer moves at 200/256 of the camera's distance from cameraOrigin, slower than the
        // main tile layers.
        int layerX = -(((cameraX - cameraOrigin) * 200 >> 8) + cameraOrigin) * 17 >> 16;
        int frame;
        // gameTime >> 7 & 3 counts 0, 1, 2, 3 and the 3 is turned into 1, so the frames go 0, 1,
        // 2, 1.
        if ((frame = gameTime >> 7 & 3) == 3) {
            frame = 1;
        }
        frame += 560;
        // The 34-pixel grid also drifts left over time, wrapping every 34 pixels.
        int startX = layerX - (gameTime >> 6) % 34;
        for (int y = 6; y < 146; y += 34) {
            for (int x = startX; x < 128; x += 34) {
                drawSprite(frame, x, y, 20, 0);
            }
        }
        drawBackTiles();
        // Placed at the goal cell from mapData, at the same slower speed as this layer.
        drawSprite(563, layerX + mapData[331] * 17, -35 + mapData[330] * 17, 20, 0);
        int columnX = -(((cameraX - cameraOrigin) * 200 >> 8) + cameraOrigin) * 17 >> 16;
        int column = 0;
        while (columnX < 128) {
            int variant = 0;
            // column * 7 has the same parity as column, so sprite 559 is used on even columns and
            // 558 on odd ones.
            if ((column * 7 & 1) == 0) {
                variant = 1;
            }
            drawSprite(variant + 558, columnX, viewY, 20, 0);
            drawSprite(558, columnX, 152, 36, 5);
            columnX += 34;
            column++;
        }
        drawTileLayer(-(((cameraX - cameraOrigin) * 200 >> 8) + cameraOrigin) * 17 >> 16, 2);
        setClip(viewX, viewY, viewWidth, viewHeight);
    }

    private static void drawBackground() {
        if (bonusStage) {
            drawBonusBackground();
            return;
        }
        // A world outside 1 to 3 draws no background.
        switch (world) {
            case 1:
                drawWorld1Background();
                return;
            case 2:
                drawWorld2Background();
                return;
            case 3:
                drawWorld3Background();
                break;
            default:
                break;
        }
    }

    private static void drawBackTiles() {
        short[] layers = tileLayers;
        int index = 0;
        // Reuses the first backTileCount triples, layer 0's data, as a slower back layer with
        // sprites from 490 and a y shift of -28.
        int remaining = backTileCount;
        int layerX = -(((cameraX - cameraOrigin) * 200 >> 8) + cameraOrigin) * 17 >> 16;
        while (--remaining >= 0) {
            short sprite = layers[index++];
            int x = layerX + layers[index++];
            int y = -28 + layers[index++];
            // Sprites are skipped unless part of them can fall between x -16 and 127.
            if (x > -16 && x < 128) {
                drawSprite(490 + sprite, x, y, 20, 0);
            }
        }
    }

    // each tile takes three entries in tileLayers: tile number, x, y
    private static void drawTileLayer(int offsetX, int layer) {
        short[] layers = tileLayers;
        int start;
        int count;
        switch (layer) {
            case 0:
                start = 0;
                count = backTileCount;
                break;
            case 1:
                start = backTileCount;
                count = midTileCount - start;
                break;
            default:
                start = midTileCount;
                count = tileTotal - start;
                break;
        }
        // Each triple takes three shorts, so the start index is triples times 3.
        int index = start * 3;
        int spriteBase = tileSpriteBase;
        while (--count >= 0) {
            short sprite = layers[index++];
            int x = offsetX + layers[index++];
            int y = -36 + layers[index++];
            // Only tiles starting at or past the right edge are skipped; nothing is culled on the
            // left.
            if (x < 128) {
                drawSprite(spriteBase + sprite, x, y, 20, 0);
            }
        }
    }

    // builds the three tile layers from the 15x11 map data
    private static void buildTileLayers() {
        int cell = 0;
        byte[] map = mapData;
        short[] layers = tileLayers;
        int y = 0;
        int count = 0;
        int rows = 11;
        while (--rows >= 0) {
            int x = 0;
            int columns = 15;
            while (--columns >= 0) {
                byte tile;
                // Codes 48 to 53 and 56 to 61 are held back for the front pass; all other codes go
                // in the back layer.
                if ((tile = map[cell]) != 51 && (tile < 48 || tile > 53) && (tile < 56 || tile > 61)) {
                    layers[count++] = tile;
                    layers[count++] = (short) x;
                    layers[count++] = (short) y;
                }
                byte edges;
                // Each low bit of the second map plane adds an edge piece, 64 to 67, offset by 9
                // pixels in x, y or both; for example flags 0x35 on a cell add 64 at (x, y + 9)
                // and 66 at (x + 9, y + 9).
                if (((edges = map[cell + 165]) & 1) != 0) {
                    layers[count++] = 64;
                    layers[count++] = (short) x;
                    layers[count++] = (short) (y + 9);
                }
                if ((edges & 2) != 0) {
                    layers[count++] = 65;
                    layers[count++] = (short) x;
                    layers[count++] = (short) y;
                }
                if ((edges & 4) != 0) {
                    layers[count++] = 66;
                    layers[count++] = (short) (x + 9);
                    layers[count++] = (short) (y + 9);
                }
                if ((edges & 8) != 0) {
                    layers[count++] = 67;
                    layers[count++] = (short) (x + 9);
                    layers[count++] = (short) y;
                }
                cell++;
                x += 17;
            }
            y += 17;
        }
        // Counts are stored as triples; pass one can add up to five triples per cell and the other
        // two passes at most one each, so tileLayers must hold six triples for each of the 165
        // cells.
        backTileCount = count / 3;
        int decorCell = 0;
        int decorY = 0;
        int decorRows = 11;
        while (--decorRows >= 0) {
            int decorX = 0;
            int decorColumns = 15;
            while (--decorColumns >= 0) {
                int decor;
                // The mask drops sign bits from the shifted byte; a high nibble n adds decoration
                // 67 + n, so 0x35 adds tile 70.
                if ((decor = map[decorCell + 165] >> 4 & 0xf) != 0) {
                    layers[count++] = (short) (67 + decor);
                    layers[count++] = (short) decorX;
                    layers[count++] = (short) decorY;
                }
                decorCell++;
                decorX += 17;
            }
            decorY += 17;
        }
        midTileCount = count / 3;
        int frontCell = 0;
        int frontY = 0;
        int frontRows = 11;
        while (--frontRows >= 0) {
            int frontX = 0;
            int frontColumns = 15;
            while (--frontColumns >= 0) {
                byte tile;
                // The exact complement of the tile test in the first pass, so each tile code lands
                // in exactly one layer.
                if ((tile = map[frontCell]) >= 48 && tile <= 53 || tile >= 56 && tile <= 61) {
                    layers[count++] = tile;
                    layers[count++] = (short) frontX;
                    layers[count++] = (short) frontY;
                }
                frontCell++;
                frontX += 17;
            }
            frontY += 17;
        }
        tileTotal = count / 3;
    }

    private static void drawGoal() {
        byte row = mapData[330];
        byte column = mapData[331];
        int x = (-cameraX * 17 >> 16) + column * 17;
        int y = -35 + row * 17;
        // The base sprite is 183 plus 8 for a bonus stage, 0 in world 2 or 4 otherwise.
        int sprite = 183 + (bonusStage ? 8 : world == 2 ? 0 : 4);
        // The variant byte picks one of four sprites, with any value from 3 up taking the last;
        // every case shifts the sprite 2 pixels up and left.
        switch (mapData[332]) {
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
        if (powered) {
            // The power overlay uses the same position, with frames from 202 on bonus stages and
            // 195 otherwise.
            drawSprite((bonusStage ? 202 : 195) + powerFrame, x, y, 20, 0);
        }
    }
}
