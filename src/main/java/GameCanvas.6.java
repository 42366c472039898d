/*
 * Holds the game's shared state in static fields and runs the per-level logic and drawing for a
 * shooter that fires typed actions into chains of units. loadNextLevel reads a level's rule
 * entries, its path points and its block data from packed resources, and derives path length and
 * range offsets from them. The shooter keeps a loaded action in playerActor and a preview in
 * targetActor; pickRandomType and pickByRoute choose new types from typeCounts or from the leading
 * chain. drawActors, drawPopup, drawPanel and drawTimerBar draw from timestamps compared against
 * currentTime. resetActors must create both actors before any method that reads playerActor or
 * targetActor runs.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static short[][] spriteTable;
  public static short[][] levelData = new short[142][];

  public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public static Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  public static int textShadowColor;
  public static int focusIndex = -1;
  public static int canvasSize = 128;
  public static int accumulatedTime;
  public static int[] keyStates = new int[4];
  public static int[] offsetTable;
  public static boolean loadingTextActive;
  public static String[] stringTable = new String[121];
  public static Graphics graphics;
  public static boolean canvasReady;
  public static ByteArrayInputStream byteIn;
  public static boolean inGame;

  public static boolean playing;

  public static boolean isPlaying;

  public static MainMidlet controller;
  public static Thread gameThread;

  public static int menuDepth;
  public static int textIndex;
  public static int firstVisibleRow;
  public static int colIndex;
  public static int bonusCount;

  public static int[] highScoreTable;
  public static short[] lineOffsets = new short[140];
  public static int scrollLineCount;
  public static byte[] keyChars;
  public static MapNode[] units;
  public static int[] laneHeads;
  public static int lastType;
  public static int[] typeCounts;
  public static int[] leadTypeWeights;
  public static int nearEndProgress;
  public static int bossPhase;
  public static int shooterY;
  public static int shooterX;
  public static int shooterState;
  public static int shooterStateEnd;
  public static int shooterMinX;
  public static int shooterMaxX;
  public static int loopCount;
  public static int shooterLoadTime;
  public static int pitch;
  public static short[] nextBallOffsets;
  public static int offsetA;
  public static int recoilTime;
  public static int spawnQueuePut;
  public static int spawnQueueGet;
  public static int powerupDirection;
  public static int menuTimer;
  public static int scrollY;
  public static int mapWidth;
  public static int groupSize;
  public static int costCap;
  public static int costHigh;
  public static int costMid;
  public static int costLow;
  public static int randomBias;
  public static byte[] enabledTypes;
  public static int removalGoal;
  public static int spawnFraction;
  public static int costHighFraction;
  public static int costMidFraction;
  /**
   * Sixteen entries per level, indexed by levelIndex*16, read in a fixed order by loadNextLevel.
   */
  public static short[] levelRules;
  public static int markedRangeCount;
  public static int markedRangeOffset;
  public static int hiddenRangeCount;
  public static int hiddenRangeOffset;
  public static int blockedRangeCount;
  public static int blockedRangeOffset;
  public static int startRow;
  public static int startColumn;
  public static MapNode playerActor;
  public static MapNode targetActor;
  public static boolean bulletVisible;
  public static boolean bulletInFlight;
  public static int daggerCount;
  public static int selectedLevel;
  public static boolean dialogShowing;
  public static int dialogLine;
  public static int dialogTime;
  public static boolean dialogShowsInfo;
  public static int dialogMaxCombo;
  public static int dialogMaxChain;
  public static int dialogScore;
  public static int dialogBestScore;
  public static boolean dialogHighScore;
  public static int timerEndTime;
  public static int timerStartTime;
  public static boolean timerShowing;
  public static int bestScore;
  public static int score;
  public static int levelInWorld;
  public static int worldNumber;
  public static int difficulty;
  public static int unlockedLevel;
  public static int maxCombo;
  public static int maxChain;
  public static int levelShotsFired;
  public static int shotsFired;
  public static int livesLeft;
  public static int removedCount;
  public static int cameraOffset;
  public static int spawnPos;
  public static int costHighPos;
  public static int costMidPos;
  public static boolean chainNearEnd;
  /**
   * Path points as x,y pairs, each scaled by 64 from the stored shorts.
   */
  public static int[] pathPoints;
  public static int pathEnd;
  public static int pathLength;
  public static byte[] blockData;
  public static int leadLane;
  public static int currentTime;
  public static int cursorSpeed;
  public static boolean survivalMode;
  public static boolean bonusLevel;
  public static byte[] levelRemap;

  /**
   * Rolls levelInWorld past 10 into the next world and returns false once worldNumber passes 3;
   * otherwise it loads that level's data and derived path values and returns true.
   */
  private static boolean loadNextLevel() {
    if (levelInWorld > 10) {
      worldNumber++;
      levelInWorld = 1;
    }
    if (worldNumber > 3)
      return false;
    // levelRemap holds one byte per level, ten per world, and maps world 1 level 1 to slot 0, world
    // 3 level 10 to slot 29. The byte read is a 1-based level index.
    byte levelIndex = levelRemap[(worldNumber - 1) * 10 + (levelInWorld - 1)];
    short[] points = null;
    clearLevelState();
    resetLevelData();
    try {
      int offset = 0;
      // offsetTable holds triples after four leading entries. A level's block data uses entry
      // 7+(levelIndex-1)*2 and its path uses the entry after it, so level 1 reads
      // offsetTable[25..27] and then offsetTable[28..30].
      blockData = loadByteArray(offsetTable[4 + (7 + (levelIndex - 1) * 2) * 3], offsetTable[4 + (7 + (levelIndex - 1) * 2) * 3 + 1], offsetTable[4 + (7 + (levelIndex - 1) * 2) * 3 + 2], null);
      points = loadShortArray(offsetTable[4 + (8 + (levelIndex - 1) * 2) * 3], offsetTable[4 + (8 + (levelIndex - 1) * 2) * 3 + 1], offsetTable[4 + (8 + (levelIndex - 1) * 2) * 3 + 2], null);
      // Each level owns sixteen levelRules entries starting at levelIndex*16.
      int base = levelIndex * 16;
      short limit;
      // The first rule is the number of enabled types, capped at 7 so that enabledTypes is written
      // only at indexes 0..6.
      if ((limit = levelRules[base++]) > 7) {
        limit = 7;
      }
      for (int i = 0; i < limit; i++) {
        enabledTypes[i] = 1;
      }
      // The next ten rules are read strictly in this order, so the field order here must match the
      // stored layout.
      randomBias = levelRules[base++];
      removalGoal = levelRules[base++];
      groupSize = levelRules[base++];
      costCap = levelRules[base++];
      costHigh = levelRules[base++];
      costMid = levelRules[base++];
      costLow = levelRules[base++];
      spawnFraction = levelRules[base++];
      costHighFraction = levelRules[base++];
      costMidFraction = levelRules[base++];
      // Entries 11 and 12 go to setRange and entry 13 to setStartColumn; entries 14 and 15 are not
      // read here.
      setRange(levelRules[base], levelRules[base + 1]);
      base += 2;
      setStartColumn(levelRules[base]);
    } catch (Exception e) {
    }
    pathEnd = 0;
    // points holds x,y pairs, so pathLength counts points. For example, 12 shorts give 6 points.
    pathLength = points.length >> 1;
    // Shifting left by 6 gives 64 units per stored unit, so a stored 10 becomes 640.
    pathPoints = new int[pathLength << 1];
    for (int i = 0; i < pathLength << 1; i++) {
      pathPoints[i] = points[i] << 6;
    }
    // Sums the length of every consecutive segment; a path with one point gives pathEnd 0.
    for (int i = 0; i < pathLength - 1; i++) {
      // Shift binds looser than addition, so i + 1 << 1 is (i+1)*2, the x of the next point.
      pathEnd += segmentLength(pathPoints[i << 1], pathPoints[(i << 1) + 1], pathPoints[i + 1 << 1], pathPoints[(i + 1 << 1) + 1]);
    }
    // These three values are per-level fractions of the path length in 1/256 units; a factor of
    // 128 yields half of pathEnd.
    spawnPos = spawnFraction * pathEnd >> 8;
    costHighPos = costHighFraction * pathEnd >> 8;
    costMidPos = costMidFraction * pathEnd >> 8;
    // Three range lists follow one another in blockData from byte 333, each a count byte followed
    // by count byte pairs. With markedRangeCount 2, the pairs fill 334..337 and the hidden count
    // sits at 338.
    markedRangeCount = blockData[333];
    markedRangeOffset = 334;
    int cursor = 334 + markedRangeCount * 2;
    hiddenRangeCount = blockData[cursor++];
    hiddenRangeOffset = cursor;
    int edgeStart = cursor + hiddenRangeCount * 2;
    blockedRangeCount = blockData[edgeStart++];
    blockedRangeOffset = edgeStart;
    // Both values take the integer part of the first path point above bit 16; startColumn is clamped
    // to 0..14, startRow only from below.
    startColumn = (pathPoints[0] >> 16);
    startRow = (pathPoints[1] >> 16);
    if (startColumn < 0)
      startColumn = 0;
    if (startColumn > 14)
      startColumn = 14;
    if (startRow < 0)
      startRow = 0;
    return true;
  }

  /**
   * Creates new actor objects and clears both bullet flags. resetActionState has to run after the
   * objects exist because it writes playerActor.action.
   */
  private static void resetActors() {
    bulletVisible = false;
    bulletInFlight = false;
    playerActor = new MapNode() {public int action;
      public int sprite;
      public int state;
      public int slot;
      public int x;
      public int y;
      public int width;
      public int height;
      public int hp;
      public int damage;
      public int range;
      public int speed;
      public int timer;
      public boolean active;
      public boolean hit;
      public boolean alive;

    }

    ;
    targetActor = new MapNode() {public int action;
      public int sprite;
      public int state;
      public int slot;
      public int x;
      public int y;
      public int width;
      public int height;
      public int hp;
      public int damage;
      public int range;
      public int speed;
      public int timer;
      public boolean active;
      public boolean hit;
      public boolean alive;

    }

    ;
    resetActionState();
    daggerCount = 0;
  }

  /**
   * Clears the same state as resetActors but keeps the existing actor objects, so playerActor must
   * already be set.
   */
  private static void clearBullets() {
    bulletVisible = false;
    bulletInFlight = false;
    resetActionState();
    daggerCount = 0;
  }

  /**
   * After this, any method that reads playerActor or targetActor needs resetActors to run first.
   */
  private static void clearActors() {
    playerActor = null;
    targetActor = null;
  }

  private static void resetActionState() {
    // On a bonus level the dagger count starts at 10 instead of 0.
    daggerCount = bonusLevel ? 10 : 0;
    playerActor.action = -1;
  }

  private static void hideBullet() {
    bulletVisible = false;
    bulletInFlight = false;
  }

  /**
   * State 6 is resolved by updateActors at the next timer expiry, which unloads the bullet and
   * sets the state back to 0.
   */
  private static void collapseBullet() {
    if (playerActor.state != 6) {
      playerActor.state = 6;
    }
  }

  /**
   * Only acts while a bullet is loaded. It unloads it, marks it in flight and records
   * the current time in recoilTime, which drawActors uses to animate the drop.
   */
  private static void fireBullet() {
    if (bulletVisible) {
      switch (playerActor.action) {
        case 9: {
          // Action 9 calls vibrate with 800 when it fires.
          vibrate(800);
          break;
        }
      }
      // The shot starts from the shooter's current x.
      playerActor.x = shooterX;
      bulletInFlight = true;
      bulletVisible = false;
      shotsFired++;
      levelShotsFired++;
      // shooterLoadTime is set to 400 past currentTime.
      shooterLoadTime = currentTime + 400;
      recoilTime = currentTime;
    }
  }

  /**
   * Exchanges the bullet and preview actions; the preview's action is saved first because
   * setPreviewAction overwrites it.
   */
  private static void swapWithPreview() {
    if (bulletVisible) {
      int previousAction = targetActor.action;
      setPreviewAction(playerActor.action);
      setPlayerAction(previousAction);
    }
  }

  /**
   * Maps an action to its bullet sprite. Actions 0..6 give 15..21 with the timer cleared, so
   * action 3 gives 18. Actions 8, 9 and 10 give fixed sprites.
   */
  private static void setPlayerAction(int action) {
    playerActor.action = action;
    switch (playerActor.action) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
        playerActor.sprite = (15 + playerActor.action);
        playerActor.timer = 0;
        return;
      }
      case 8: {
        playerActor.sprite = 43;
        return;
      }
      case 9: {
        playerActor.sprite = 44;
        playerActor.timer = currentTime + 100;
        return;
      }
      case 10: {
        playerActor.sprite = 42;
        playerActor.timer = currentTime + 100;
        return;
      }
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        // Actions 13..19 share sprites 15..21 with actions 0..6; 13 gives 15. Unlike 0..6, they
        // arm a timer 100 ahead, which updateActors then keeps re-arming.
        playerActor.sprite = (2 + playerActor.action);
        playerActor.timer = currentTime + 100;
        return;
    }
    // Any other action, such as 7, 11, 12 or -1, falls back to sprite 15 with no timer.
    playerActor.sprite = 15;
    playerActor.timer = 0;
  }

  /**
   * Preview sprites are offset from the bullet's set. Actions 0..6 and 13..19 both map to 47..53,
   * and unlisted actions use 46.
   */
  private static void setPreviewAction(int action) {
    targetActor.action = action;
    switch (action) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6: {
        // Action 2 gives sprite 49.
        targetActor.sprite = (47 + action);
        return;
      }
      case 8: {
        targetActor.sprite = 55;
        return;
      }
      case 9: {
        targetActor.sprite = 56;
        return;
      }
      case 10: {
        targetActor.sprite = 54;
        return;
      }
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
      case 19:
        // Action 15 gives 47 + 2 = 49, the same as action 2.
        targetActor.sprite = (47 + action - 13);
        return;
    }
    targetActor.sprite = 46;
  }

  /**
   * Always returns false, so every branch that tests it takes its other path.
   */
  private static boolean isFireball() {
    return false;
  }

  /**
   * Expired player timers are re-armed every 100 ms; reaching state 6 unloads the bullet and returns
   * the state to 0.
   */
  private static void updateActors() {
    // With nothing in flight and shooterState 2, neither timers nor types are updated.
    if ((!(bulletInFlight)) && (shooterState == 2)) {
      return;
    }
    // A timer of 0 means no timer is armed.
    if ((playerActor.timer != 0) && (currentTime > playerActor.timer)) {
      if (playerActor.state == 6) {
        bulletVisible = false;
        bulletInFlight = false;
        playerActor.state = 0;
      }
      if (isFireball() && (playerActor.state != 6)) {
        playerActor.timer = (currentTime + 100);
      } else {
        playerActor.timer = (currentTime + 100);
      }
    }
    if (!bulletVisible) {
      return;
    }
    // Replaces any action whose type has run out in typeCounts. Two passes let a refill of the player
    // from the target be followed by a refill of the target.
    if ((!(bulletInFlight)) && (shooterState != 2)) {
      for (int i = 0; i < 2; i++) {
        if (typeCounts[playerActor.action] == 0) {
          setPlayerAction(targetActor.action);
          setPreviewAction(pickRandomType(false));
        }
        if (typeCounts[targetActor.action] == 0) {
          setPreviewAction(pickRandomType(false));
        }
      }
      return;
    }
  }

  /**
   * Picks a type 0..6 with equal weight among types still available in typeCounts. With none left, it
   * keeps the current action once removedCount reaches removalGoal.
   */
  private static int pickRandomType(boolean skipRoute) {
    // pickByRoute calls back with skipRoute true, which stops the two methods from calling each
    // other forever.
    if ((!(skipRoute)) && chainNearEnd) {
      return pickByRoute();
    }
    int total = 0;
    for (int i = 0; i <= 6; i++) {
      if (typeCounts[i] > 0) {
        total += 1000;
      }
    }
    // No type left. Past the removal goal the current action is kept; otherwise pickWeightedType
    // decides.
    if (total == 0) {
      if (removedCount >= removalGoal) {
        return playerActor.action;
      }
      return pickWeightedType();
    }
    // roll ranges over 0..total-1 and each available type covers exactly 1000 of those values.
    int roll = randomNonNegative() % total;
    int acc = 0;
    int i;
    for (i = 0; i <= 6; i++) {
      if (typeCounts[i] > 0) {
        acc += 1000;
        if (roll < acc) {
          return i;
        }
      }
    }
    return i;
  }

  /**
   * Weights types by how they appear in the leading lane's chain, favouring later entries. It
   * falls back to a uniform pick when no lane leads or when the roll lands on the reserved low
   * values.
   */
  private static int pickByRoute() {
    leadLane = findLeadingUnit();
    if (leadLane < 0) {
      return pickRandomType(true);
    }
    // Clears twenty slots, although only 0..6 are given weights below.
    for (int i = 0; i < 20; i++) {
      leadTypeWeights[i] = 0;
    }
    int count = 0;
    // The chain is a linked list in which units[k].hp holds the next index and a negative value
    // ends it.
    for (int k = laneHeads[leadLane]; k >= 0; k = units[k].hp) {
      count++;
    }
    int skip;
    // Only positions at or above count-6 count, because pos starts at 1. With count 10, skip is 4,
    // so positions 4..10, seven entries, add weight.
    if ((skip = (count - 6)) < 0)
      skip = 0;
    // later entries of the chain weigh more
    int pos = 1;
    for (int k = laneHeads[leadLane]; k >= 0; k = units[k].hp) {
      if ((units[k].action >= 0) && (units[k].action <= 6) && (pos >= skip)) {
        leadTypeWeights[units[k].action] += pos * 3 / 2;
      }
      pos++;
    }
    // totalWeight starts at 1 so the modulo never divides by zero. For example, weights type 2 =
    // 15 and type 5 = 6 give 1 + 1500 + 600 = 2101.
    int totalWeight = 1;
    for (int t = 0; t <= 6; t++) {
      if (leadTypeWeights[t] > 0) {
        totalWeight += leadTypeWeights[t] * 100;
      }
    }
    int roll = randomNonNegative() % totalWeight;
    int acc = 1;
    // Rolls 0 and 1 fall back to a uniform pick. In the example, 2..1501 return type 2 and
    // 1502..2100 return type 5.
    if (roll <= 1) {
      return pickRandomType(true);
    }
    int type;
    for (type = 0; type <= 6; type++) {
      if (leadTypeWeights[type] > 0) {
        acc += leadTypeWeights[type] * 100;
        if (roll <= acc) {
          return type;
        }
      }
    }
    return type;
  }

  /**
   * Draws a line split into segments pieces, moving each inner vertex by nextRandom() % jitter
   * minus jitter/2 on each axis. glow adds copies one pixel to the left and right in a second
   * colour. Both segments and jitter must be nonzero, or the division or the modulo throws
   * ArithmeticException.
   */
  private static void drawJaggedLine(int x1, int y1, int x2, int y2, int segments, int jitter, boolean glow, boolean dark) {
    int lineColor = 16777215;
    int glowColor = dark ? 13421772 : 12561407;
    // The steps use integer division, so inner points may drift, but the last piece always ends
    // exactly at (x2, y2).
    int stepX = (x2 - x1) / segments;
    int stepY = (y2 - y1) / segments;
    int px = x1;
    int py = y1;
    for (int s = 1; s < segments; s++) {
      int nx = (x1 + s * stepX) + nextRandom() % jitter - (jitter >> 1);
      int ny = (y1 + s * stepY) + nextRandom() % jitter - (jitter >> 1);
      graphics.setColor(lineColor);
      graphics.drawLine(px, py, nx, ny);
      if (glow) {
        graphics.setColor(glowColor);
        graphics.drawLine(px - 1, py, nx - 1, ny);
        graphics.drawLine(px + 1, py, nx + 1, ny);
      }
      px = nx;
      py = ny;
    }
    graphics.setColor(lineColor);
    graphics.drawLine(px, py, x2, y2);
    if (glow) {
      graphics.setColor(glowColor);
      graphics.drawLine(px - 1, py, x2 - 1, y2);
      graphics.drawLine(px + 1, py, x2 + 1, y2);
    }
  }

  private static void drawActors() {
    if (bulletInFlight) {
      // Action 9 draws two glowing jagged lines at x-1 and x+1 from the top of the screen down to
      // the bullet, a plain one at the centre, and then the bullet sprite with sprite 63.
      if (playerActor.action == 9) {
        // World x maps to the screen by (x - cameraOffset)*17 >> 16, so a difference of 38551
        // gives pixel 10.
        int x = ((((shooterX - cameraOffset) * 17)) >> 16);
        nextRandom();
        int h;
        // The drop height shrinks by one pixel every 40 ms after recoilTime, from 7 down to 0.
        if ((h = (7 - ((currentTime - recoilTime) / 40))) < 0)
          h = 0;
        int top = 101 + h;
        x--;
        for (int s = 0; s < 2; s++) {
          drawJaggedLine(x, 0, x, top, 7, 8, true, false);
          x += 2;
        }
        int x2 = ((((shooterX - cameraOffset) * 17)) >> 16);
        drawJaggedLine(x2, 0, x2, top, 8, 8, false, false);
        drawSprite(playerActor.sprite, x2, top, 3, 0);
        drawSprite(63, x2, top, 3, 0);
        return;
      }
      int x = (((((playerActor.x - cameraOffset) * 17)) >> 16));
      // y uses the same scale after subtracting 289130.
      int y = (((((playerActor.y - 289130) * 17)) >> 16));
      if (isFireball()) {
        drawSprite(playerActor.sprite, x, y, 3, 0);
        return;
      }
      // Action 12 draws sprite 45 in place of its own sprite.
      if (playerActor.action == 12) {
        drawSprite(45, x, y, 3, 0);
        return;
      }
      drawSprite(playerActor.sprite, x, y, 3, 0);
      return;
    }
    if (bulletVisible) {
      int h;
      if ((h = (7 - ((currentTime - recoilTime) / 40))) < 0)
        h = 0;
      int x = ((((shooterX - cameraOffset) * 17)) >> 16);
      // A loaded bullet rests at y 101 plus the drop. For example, 80 ms after recoilTime, h is 5
      // and the bullet is drawn at 106.
      h += 101;
      if (playerActor.action == 12) {
        // Action 12 blinks by bit 4 of cursorSpeed unless on a bonus level or while daggers are
        // left.
        if (bonusLevel || (daggerCount > 0) || (((cursorSpeed >> 3) & 2) == 0)) {
          drawSprite(45, x, h, 3, 0);
        }
        return;
      }
      drawSprite(playerActor.sprite, x, h, 3, 0);
    }
  }

  /**
   * Converts world and level to a running level number 1..30 and unlocks up to it when it exceeds
   * unlockedLevel.
   */
  private static void updateLevelIndex() {
    selectedLevel = (levelInWorld + 10 * (worldNumber - 1));
    // Unlocking happens only outside survival mode, at nonzero difficulty, and while unlockedLevel
    // is at most 30.
    if ((((!(survivalMode)) && (selectedLevel > unlockedLevel)) && (unlockedLevel <= 30)) && (difficulty != 0)) {
      unlockUpTo(selectedLevel);
      unlockedLevel = selectedLevel;
    }
  }

  private static void closePopup() {
    dialogShowing = false;
    // -1000 makes isPopupDue true right away, since it waits 800 ms after dialogTime.
    dialogTime = -1000;
  }

  /**
   * Copies the current stats into the dialog fields, so the panel shows values as of opening even
   * if they change later. In message mode it wraps string 87, or string 89 in survival mode.
   */
  private static void openPopup(boolean isMessage) {
    dialogLine = 0;
    dialogShowing = true;
    dialogTime = currentTime;
    dialogMaxCombo = maxCombo;
    dialogMaxChain = maxChain;
    dialogScore = score;
    dialogBestScore = bestScore;
    dialogHighScore = false;
    dialogShowsInfo = isMessage;
    timerStartTime = accumulatedTime;
    // timerEndTime is set 25000 past accumulatedTime.
    timerEndTime = accumulatedTime + 25000;
    if (isMessage) {
      wrapText(4, 512, survivalMode ? stringTable[89] : stringTable[87], 98, 70, true, false);
    }
  }

  /**
   * Stores the closing time, which drawPopup uses to play its reverse animation and isPopupDue
   * uses to wait 800 before it reports true.
   */
  private static void dismissPopup() {
    dialogShowing = false;
    dialogTime = currentTime;
  }

  /**
   * With dialogTime 5000, the popup is due from currentTime 5801, and only while it is closed.
   */
  private static boolean isPopupDue() {
    boolean due = false;
    if (!(dialogShowing)) {
      if (((dialogTime + 800)) < currentTime) {
        due = true;
      }
    }
    return due;
  }

  private static void handlePopupKey(int key) {
    if (dialogShowing) {
      // 131072 scrolls up a line, 131074 scrolls down, 262152 dismisses the popup and 13 returns
      // to the menu.
      if (matchesKey(key, 131072)) {
        // dialogLine stays within 0..scrollLineCount-1.
        if (--dialogLine < 0) {
          dialogLine = 0;
        }
        return;
      }
      if (matchesKey(key, 131074)) {
        if (++dialogLine >= scrollLineCount) {
          dialogLine = (scrollLineCount - 1);
        }
        return;
      }
      if (matchesKey(key, 262152)) {
        dismissPopup();
        return;
      }
      if (matchesKey(key, 13)) {
        returnToMenu();
      }
    }
  }

  /**
   * The popup animates over 750 ms, opening while dialogShowing and played in reverse when closing. The
   * panel slides during 500..750 ms and the title band widens during 250..500 ms.
   */
  private static void drawPopup() {
    int t = currentTime - dialogTime;
    if (!(dialogShowing)) {
      if (t > 750) {
        return;
      }
      // Closing plays the animation backwards, so 100 ms after dismissal t is 650.
      t = (750 - t);
    }
    int panelH;
    if ((panelH = (250 - (t - 500))) < 0)
      panelH = 0;
    else if (panelH > 250)
      panelH = 250;
    // shrink runs from 89 down to 0 as t goes from 500 to 750. At t=625, panelH is 125, shrink is
    // 44, the panel top is at -23 and the clip height is 42.
    int shrink = 89 * panelH / 250;
    // The clip starts at y 21 and ends at the panel's current bottom, so the panel appears to
    // slide out from behind y 21.
    setClipRect(5, 21, 118, 86 - shrink);
    drawPanel(5, 21 - shrink, 118, 86);
    int fade;
    if ((fade = (t - 250)) < 0)
      fade = 0;
    else if (fade > 250)
      fade = 250;
    if (t > 250)
      t = 250;
    int half = 59 * fade / 250;
    // The title band moves from y -16 to 5 during 0..250 ms. At t=375, fade is 125 and half is 29,
    // so the band spans x 35..93 at y 5.
    int bandY = (-16 + 21 * t / 250);
    int barLeft = 64 - half;
    int barRight = 64 + half;
    setClipRect(barLeft, bandY, barRight - barLeft, 16);
    graphics.setColor(0);
    graphics.fillRect(barLeft, bandY, barRight - barLeft, 16);
    if (dialogShowsInfo) {
      graphics.setColor(16777215);
      drawText(512, stringTable[88], 64, bandY + 2, 17);
    } else {
      graphics.setColor(16703560);
      if (survivalMode) {
        drawText(512, stringTable[102], 64, bandY + 2, 17);
      } else {
        drawText(512, (livesLeft < 0 ? stringTable[101] : stringTable[114]), 64, bandY + 2, 17);
      }
    }
    // Restores the full 128-by-128 clip for later drawing.
    setClipRect(0, 0, 128, 128);
  }

  private static int zeroValue() {
    return 0;
  }

  /**
   * Kinds 1 and 2 give fixed colours and any other kind gives 0.
   */
  private static int colorForKind(int kind) {
    switch (kind) {
      case 1:
        return 16777215;
      case 2:
        return 16703560;
    }
    return 0;
  }

  // packs width in the high half and height in the low half
  private static int measureEntry(int kind, int index) {
    // Chooses the same value as drawStat: kind 8 gives livesLeft+1, kind 9 the score, kind 5 the
    // index itself, and any other kind the high-score entry, or getScoreForRank when that entry is
    // 0.
    if (kind >= 0) {
      int value;
      if (kind == 8) {
        value = livesLeft + 1;
      } else if (kind == 9) {
        value = score;
      } else if (kind == 5) {
        value = index;
      } else {
        value = highScoreTable[index] != 0 ? highScoreTable[index] : getScoreForRank(index);
      }
      // The width gets 2 added because drawStat draws at x+2, and the height is fixed at 12.
      return ((textWidth(0, new StringBuffer().append(value).toString()) + 2) << 16) | 12;
    }
    // A negative kind packs width 14 and height 11, since 14<<16 | 11 = 917515.
    return 917515;
  }

  /**
   * Its value choice must stay in step with measureEntry so that measured and drawn sizes agree. A
   * negative kind draws sprite index-1 instead of a number.
   */
  private static void drawStat(int kind, int index, int x, int y) {
    if (kind >= 0) {
      int value;
      if (kind == 8) {
        value = livesLeft + 1;
      } else if (kind == 9) {
        value = score;
      } else if (kind == 5) {
        value = index;
      } else {
        value = highScoreTable[index] != 0 ? highScoreTable[index] : getScoreForRank(index);
      }
      drawValue(x + 2, y, value);
      return;
    }
    drawSprite(-1 + index, x, y, 20, 0);
  }

  private static void clearTimer() {
    // An end time of 0 makes isTimerExpired true as soon as currentTime is positive.
    timerEndTime = 0;
    timerShowing = false;
  }

  private static void stopTimer() {
    // Resetting timerStartTime with timerShowing false makes drawTimerBar play its slide-out from
    // this moment.
    timerStartTime = currentTime;
    timerShowing = false;
  }

  private static boolean isTimerExpired() {
    boolean expired = false;
    // A negative timerEndTime never expires.
    if ((timerEndTime >= 0) && (currentTime > timerEndTime)) {
      expired = true;
    }
    return expired;
  }

  private static void startTimer() {
    timerStartTime = currentTime;
    // The window lasts 10000 past currentTime.
    timerEndTime = currentTime + 10000;
    timerShowing = true;
  }

  /**
   * Shown only at difficulty 3 outside bonus levels; it slides in over 500 ms and slides out
   * the same way after stopTimer.
   */
  private static void drawTimerBar() {
    if ((!(bonusLevel)) && (difficulty == 3)) {
      int t = (currentTime - timerStartTime);
      if (!(timerShowing)) {
        if (t > 500) {
          return;
        }
        t = (500 - t);
      }
      int fade;
      if ((fade = (t - 250)) < 0)
        fade = 0;
      else if (fade > 250)
        fade = 250;
      if (t > 250)
        t = 250;
      int half = 59 * fade / 250;
      // The band moves from y -32 to 32 during the first 250 ms, then widens. At t=125, bandY is 0
      // and the width is still 0.
      int bandY = (-32 + 64 * t / 250);
      int barLeft = 64 - half;
      int barRight = 64 + half;
      setClipRect(barLeft, bandY, barRight - barLeft, 16);
      graphics.setColor(0);
      graphics.fillRect(barLeft, bandY, barRight - barLeft, 16);
      graphics.setColor(16703560);
      // A negative livesLeft shows string 101, zero shows string 107, and anything higher shows
      // string 108 with the count filled in.
      if (livesLeft < 0) {
        drawText(512, stringTable[101], 64, bandY + 2, 17);
      } else if (livesLeft < 1) {
        drawText(512, stringTable[107], 64, bandY + 2, 17);
      } else {
        // A livesLeft of n is shown as n+1.
        drawText(512, replacePlaceholder(stringTable[108], new StringBuffer().append((livesLeft + 1)).toString(), 1), 64, bandY + 2, 17);
      }
      setClipRect(0, 0, 128, 128);
    }
  }

  // returns the height used; wraps onto two lines when the row does not fit
  private static int drawRow(String text, int unit, int x, int y, int width, boolean draw) {
    // With draw false, the row is only measured; drawPanel uses that mode to plan its layout
    // before drawing.
    int labelWidth = textWidth(512, text);
    int textLength = textWidth(512, new StringBuffer().append(text).toString());
    int lineH = lineHeight(0);
    if ((labelWidth + textLength + 3) < width) {
      if (draw) {
        drawText(512, text, x, y, 20);
        allocUnit(x + width, y, unit, false);
      }
      return lineH;
    }
    if (draw) {
      // In the two-line form the text is centred in width and the value goes on the next line.
      drawText(512, text, x + ((width - labelWidth) >> 1), y, 20);
      allocUnit(x + width - ((width - textLength) >> 1), y + lineH, unit, false);
    }
    return lineH * 2;
  }

  /**
   * Fills the panel and its edge bands, then insets by 10 horizontally and 4 vertically for its
   * content. In info mode it draws help text scrolled to dialogLine; otherwise it draws the stat
   * rows.
   */
  private static void drawPanel(int x, int y, int w, int h) {
    graphics.setColor(10186800);
    graphics.fillRect(x, y, w, h);

    graphics.setColor(7487512);
    graphics.fillRect(x, y, w, 3);
    graphics.fillRect(x + 7, y, w - 14, 1);
    graphics.fillRect(x, y - 3 + h, w, 3);
    graphics.fillRect(x + 7, y + h - 1, w - 14, 1);

    graphics.setColor(15836991);
    graphics.fillRect(x + 1, y + 2, w - 2, 1);
    graphics.fillRect(x + 1, y - 3 + h, w - 2, 1);

    graphics.setColor(12808232);
    graphics.fillRect(x + 1, y + 1, w - 2, 1);
    graphics.fillRect(x + 1, y - 2 + h, w - 2, 1);

    graphics.setColor(16777215);
    textShadowColor = 5323287;
    x += 10;
    w -= 20;
    y += 4;
    h -= 8;
    int extra;
    int rowEnd;
    int gap;
    int yA;
    int yD;
    if (dialogShowsInfo) {
      drawHelpText(512, x, y, dialogLine);
      return;
    }
    // The rows are measured first, with draw false, so the spare height can be shared out as gaps.
    int total = drawRow(stringTable[109], dialogMaxCombo, x, y, w, false) +
        drawRow(stringTable[110], dialogMaxChain, x, y, w, false) +
        drawRow(stringTable[111], dialogScore, x, y, w, false);
    if (dialogHighScore) {
      // When dialogHighScore the last row is replaced by a single text line, so only one line height is
      // reserved.
      extra = total + lineHeight(0);
    } else {
      extra = total + drawRow(stringTable[112], dialogBestScore, x, y, w, false);
    }
    // A quarter of the spare height becomes the gap, with half a gap above the first row. With an
    // inner height of 78 and rows taking 48, gap is 7 and the first row starts 3 below y.
    gap = ((h - extra) / 4);
    yA = (y + (gap / 2));
    int yC = yA + drawRow(stringTable[109], dialogMaxCombo, x, yA, w, true) + gap;
    rowEnd = (yC + drawRow(stringTable[110], dialogMaxChain, x, yC, w, true));
    graphics.setColor(7487512);
    // The separator bar is drawn halfway through the gap after the second row.
    graphics.fillRect(x + 1, rowEnd + (gap >> 1) - 1, w - 2, 3);
    graphics.fillRect(x, rowEnd + (gap >> 1), w, 1);
    graphics.setColor(15836991);
    graphics.fillRect(x + 1, rowEnd + (gap >> 1), w - 2, 1);
    graphics.setColor(16777215);
    yD = (rowEnd + gap);
    int yF = yD + drawRow(stringTable[111], dialogScore, x, yD, w, true) + gap;
    graphics.setColor(16703560);
    if (dialogHighScore) {
      // A new high score shows string 113, centred, in place of the best-score row.
      drawText(512, stringTable[113], 64, yF, 17);
      return;
    }
    drawRow(stringTable[112], dialogBestScore, x, yF, w, true);
  }
}
