/*
 * Runs a side-scrolling shooter on a full-screen canvas, with all game state held in static
 * fields. updateCamera steers shooterX from key input and scrollTo eases cameraOffset toward it.
 * Callers ask for gems, coins and powerups through a small ring queue. updateActors drains one
 * queued event per call, moves falling pickups and pays out rewards to the shooter. World
 * coordinates use 65536 units per column, and every draw call maps them to pixels as (world -
 * cameraOffset) * 17 >> 16. initActors must run before any spawn, update or draw call, and
 * initLevelArrays must run before setupLevel.
 */
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends FullCanvas implements Runnable {
  public static short[][] shortTables;
  /**
   * One slot for each of 142 sprite data arrays.
   */
  public static short[][] spriteTables = new short[142][];
  public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
  public static Graphics screenGraphics = null;
  public static int canvasSize = 128;
  public static int tickCount;
  public static int frameCount;
  public static int accumulatedTime;
  public static int lastFrameTime;
  public static int frameDelta;
  public static int pauseStart;
  public static int pauseTotal;
  public static Graphics graphics;
  public static boolean repaintRequested = false;
  public static ByteArrayInputStream dataStream;
  public static int[] menuStack = new int[5];
  public static int ammo;
  public static int menuType;
  public static int textIndex;
  public static int selectedRow;
  public static int lastKeyIndex;
  public static int lastInputTime;
  public static short[] shortBuffer = new short[140];
  public static int animFrame;
  public static int cursorX;
  public static int cursorY;
  public static int insertOffsetX;
  public static int insertOffsetY;
  public static int focusUnit;
  public static int lastType;
  public static int nearEndProgress;
  /**
   * Pool scanned by findUnitInRange, which always reads indexes 0..119, so the array must hold at
   * least 120 entries.
   */
  public static MapNode[] units;
  public static int unitCount;
  public static int activeUnits;
  public static int spawnTimer;
  public static int spawnIndex;
  public static int waveIndex;
  public static int waveTimer;
  public static int shooterY;
  public static int shooterX;
  /**
   * shooterState values read in this code: 0 loaded or ready, 1 beam shown until shooterStateEnd,
   * 2 disarmed, 3 waiting for shooterLoadTime.
   */
  public static int shooterState;
  public static int shooterStateEnd;
  public static int shooterMinX;
  public static int shooterMaxX;
  public static int shooterStartX;
  public static int shooterLoadTime;
  public static boolean shooterKeyDown;
  public static int cameraTimeLeft;
  public static short[] nextBallOffsets;
  public static int shooterDelta;
  public static int recoilTime;
  /**
   * Fixed pool of 24 falling pickups. A slot is free while its active flag is false.
   */
  public static ActorSlot[] powerups;
  public static String bannerText;
  public static int bannerX;
  public static int bannerY;
  public static int powerupDirection;
  public static int[] spawnQueue;
  public static int spawnQueuePut;
  public static int spawnQueueGet;
  public static boolean netActive;
  public static int netExpireTime;
  public static int groupSize;
  public static int costLimit;
  public static int costHigh;
  public static int costMid;
  public static int costLow;
  public static int randomBias;
  public static int[] powerupChance;
  public static int[] powerupScore;
  public static byte[] enabledTypes;
  public static byte[] powerupEnabled;
  public static int removalGoal;
  public static int spawnFraction;
  public static int costHighFraction;
  public static int costMidFraction;
  public static short[] levelRules;
  public static int lineCount;
  public static MapNode playerActor;
  public static MapNode targetActor;
  public static boolean bulletVisible;
  public static boolean bulletInFlight;
  public static int daggerCount;
  public static int dialogMaxCombo;
  public static int score;
  public static int levelInWorld;
  public static int worldNumber;
  public static int gameState;
  public static int levelScore;
  public static int levelGems;
  public static int levelCoins;
  public static int totalCoins;
  public static int livesLeft;
  /**
   * Left edge of the view in world units, kept between minScroll and maxScroll by scrollTo.
   */
  public static int cameraOffset;
  public static int minScroll;
  public static int maxScroll;
  public static int bonusLane;
  public static int extraLifeTime;
  public static int winState;
  public static int winTime;
  public static int[] pathPoints;
  public static int powerUpType;
  public static int effectEndTime;
  public static int effectTargetSpeed;
  public static byte[] blockData;
  public static int keyDownTime;
  public static int currentTime;
  public static boolean fireballMode;
  public static boolean survivalMode;
  public static int[] ballColors;
  public static boolean bonusLevel;
  public static short[] sceneryData;

  /**
   * Takes a column range 0..14 and sets how far the shooter and the camera may move. Bad bounds
   * fall back to the full width: lo outside 0..14 becomes 0, and hi below lo or above 14 becomes
   * 14.
   */
  private static void setRange(int lo, int hi) {
    if (lo < 0) lo = 0;
    if (lo >= 15) lo = 0;
    if (hi < lo) hi = 14;
    if (hi >= 15) hi = 14;

    shooterMinX = lo << 16;
    shooterMaxX = (hi + 1) << 16;

    // The outer columns are inset by a quarter column, 16384 units, so the shooter stays off the
    // very edge.
    if (lo == 0) shooterMinX += 16384;
    if (hi == 14) shooterMaxX -= 16384;

    minScroll = shooterMinX - 16384;
    maxScroll = shooterMaxX + 16384;

    // 493447 is the screen width in world units; widen the range to cover at least one screen
    int extraRoom = 493447 - (maxScroll - minScroll) >> 1;
    if (extraRoom < 0) extraRoom = 0;
    minScroll -= extraRoom;
    // maxScroll is then turned into the largest camera left edge by taking one screen width off.
    // For lo=5 and hi=6 the span is 163840, extraRoom is 164803, and minScroll and maxScroll end
    // at 146493 and 146492, so the camera stays put. For lo=0 and hi=14, extraRoom is 0 and the
    // camera ranges 0..489593.
    maxScroll += extraRoom - 493447;
  }

  /**
   * Clamps column to 0..14 and stores its centre in world units. Column 3 gives 196608 + 32768 =
   * 229376.
   */
  private static void setStartColumn(int column) {
    if (column < 0) column = 0;
    if (column > 14) column = 14;
    shooterStartX = (column << 16) + 32768;
  }

  /**
   * Called once per tick. It may spawn the bonus chain, reloads the shooter when due, moves
   * shooterX from the two keys passed to isKeyHeld, and then pulls the camera along.
   */
  private static void updateCamera() {
    final int leftKey = 131076;
    final int rightKey = 131078;

    if (gameState == 4 || gameState == 5) {
      if (bonusLane < 0) {
        // Until the bonus chain exists, the shooter is steered toward the column in blockData[331],
        // within a tolerance of 15000, before the chain is spawned.
        int fx = (blockData[331] << 16) + 10752;
        // In state 4 these nudges are added before the key handling below, which then either
        // decays or replaces shooterDelta.
        if (shooterX < fx - 15000) shooterDelta += 5000;
        else if (shooterX > fx + 15000) shooterDelta -= 5000;
        else spawnBonusChain();
      }
    }

    if (gameState == 2 || gameState == 4 || gameState == 20) {
      // The reload waits for both the load delay and the absence of any bullet, so it is only
      // called again after the current bullet clears both flags.
      if (shooterState != 2 && currentTime > shooterLoadTime && !bulletInFlight && !bulletVisible) reloadShooter();

      if (!isKeyHeld(leftKey) && !isKeyHeld(rightKey)) {
        keyDownTime = -533;
        shooterKeyDown = false;
        // With no key held the speed decays by a quarter each tick, so 10000 becomes 7500, then
        // 5625, and so on.
        shooterDelta -= shooterDelta * 25 / 100;
      } else {
        // Speed grows with how long the key has been held: keyDownTime starts at -533 on release and
        // gains 25 per held tick. The result is clamped to 150..420, so 600 held units gives
        // 150*3*2 = 900, capped at 420.
        int keyStep = 150 * (keyDownTime / 200) * 2;
        if (keyStep > 420) keyStep = 420;
        if (keyStep < 150) keyStep = 150;
        if (isKeyHeld(leftKey)) keyStep = -keyStep;
        // keyStep is 150..420, so the shooter moves 3750 to 10500 world units per tick, negated
        // for the left key.
        shooterDelta = 25 * keyStep;
        keyDownTime += 25;
        shooterKeyDown = true;
      }

      shooterX += shooterDelta;
      if (shooterX < shooterMinX) shooterX = shooterMinX;
      if (shooterX > shooterMaxX) shooterX = shooterMaxX;

      // 246723 is half of the 493447-unit screen width, so the camera aims to keep the shooter
      // centred.
      scrollTo(shooterX - 246723, false);
    }
  }

  /**
   * Eases cameraOffset toward target in 1/19 steps. Each call adds 25 to a time budget, and each
   * step costs 12, or 24 when fast is set. From a budget of 0, a call with fast false makes three
   * steps (25, 13, 1) and carries -11 to the next call. With fast true it makes two steps. The
   * early return compares the unclamped target. Because of integer division the offset stops
   * moving once it is fewer than 19 units away.
   */
  private static void scrollTo(int target, boolean fast) {
    if (target == cameraOffset) return;
    int stepCost = fast ? 24 : 12;

    if (target > maxScroll) target = maxScroll;
    if (target < minScroll) target = minScroll;

    for (cameraTimeLeft += 25; cameraTimeLeft > 0; cameraTimeLeft -= stepCost) {
      cameraOffset += (target - cameraOffset) / 19;
    }
  }

  /**
   * Returns the index of the active, unblocked unit overlapping [lo, hi) within 15420 units that
   * has the largest posY, with ties going to the smaller posX. It returns -1 if none match.
   * Because bestY starts at 0, a unit with negative posY is never chosen.
   */
  private static int findUnitInRange(int lo, int hi) {
    int best = -1;
    int bestY = 0;
    int bestX = hi + 61680;

    for (int i = 0; i < 120; i++) {
      if (units[i].active
          && !isBlocked(units[i].type)
          && units[i].posX + 15420 >= lo
          && units[i].posX - 15420 < hi) {
        if (units[i].posY > bestY) {
          bestY = units[i].posY;
          bestX = units[i].posX;
          best = i;
        } else if (units[i].posY == bestY && units[i].posX < bestX) {
          bestX = units[i].posX;
          bestY = units[i].posY;
          best = i;
        }
      }
    }

    return best;
  }

  /**
   * Draws a small triangle pointing at the unit below the shooter, filled in the colour of the
   * loaded ball. It draws nothing when the player actor has a negative kind or no unit is in
   * range. x is the shooter's screen column.
   */
  private static void drawTargetMarker(int x) {
    if (playerActor.kind < 0) return;

    // The marker tracks the unit roughly under shooterX, within 5140 either side.
    int unit = findUnitInRange(shooterX - 5140, shooterX + 5140);
    if (unit < 0) return;

    // posY 289130 maps to screen row 0. The tip sits 5 pixels below the unit's converted position.
    int tipY = ((units[unit].posY - 289130) * 17 >> 16) + 4 + 1;
    int kind = bulletInFlight && daggerCount == 0 ? targetActor.kind : playerActor.kind;

    switch (kind) {
      case 12:
        graphics.setColor(0xFFFFFF);
        break;
      case 10:
        // Kind 10 cycles through seven colours, changing every 64 ms.
        graphics.setColor(ballColors[(currentTime >> 6) % 7]);
        break;
      case 8:
        graphics.setColor(16746563);
        break;
      case 9:
        graphics.setColor(0xFFFFFF);
        break;
      default:
        // Kinds 13 and above reuse the colour of kind minus 13, matching the ball kinds that
        // applyReward maps to actions 13..19.
        if (kind >= 13) kind -= 13;
        graphics.setColor(ballColors[kind]);
    }

    // Rows 1..3 widen by two pixels each, giving a filled wedge under the tip. The black lines
    // after it outline the wedge.
    for (int row = 1; row < 4; row++) graphics.fillRect(x - row, tipY + row, row * 2, 1);

    graphics.setColor(0x000000);
    graphics.drawLine(x, tipY, x + 4, tipY + 4);
    graphics.drawLine(x, tipY, x - 4, tipY + 4);
    graphics.drawLine(x - 4, tipY + 4, x + 4, tipY + 4);
  }

  /**
   * Draws the net line, the shooter sprite with its recoil offset, the beam while shooterState is
   * 1, and two preview copies of the loaded ball.
   */
  private static void drawHud() {
    int netTimeLeft = netExpireTime - currentTime;
    // While the net is active it blinks, toggling every 256 ms, during its last 3 seconds.
    if (netActive && (netTimeLeft >= 3000 || (netTimeLeft >> 8 & 0x1) == 0)) {
      int netY = (shooterY - 289130) * 17 >> 16;
      drawBeam(0, netY, 128, netY, 5, 5, true, true);
    }

    int screenX = (shooterX - cameraOffset) * 17 >> 16;
    // recoilTime is set when a pickup is caught, so the sprite drops 7 pixels and rises back one
    // pixel every 40 ms. 80 ms after a catch the offset is 5.
    int recoil = 7 - (currentTime - recoilTime) / 40;

    if (gameState == 20) {
      // While gameState is 20, winState 3 and 10 animate the sprite down or up over one second,
      // 0..44 pixels.
      if (winState == 3) recoil = (1000 - (accumulatedTime - winTime)) * 44 / 1000;
      if (winState == 10) recoil = (accumulatedTime - winTime) * 44 / 1000;
    }

    if (recoil < 0) recoil = 0;

    drawSprite(57, screenX - 19, 96 + recoil, 20, 0);
    if (shooterState == 1) {
      int beamHeight = 105 + recoil;
      graphics.setColor(15578296);
      graphics.fillRect(screenX - 1, 0, 3, beamHeight);
    }

    if (gameState == 2) drawTargetArrow();

    int previewSprite = -1;
    if (gameState == 2 && (bulletVisible || bulletInFlight) && targetActor.kind != 12) {
      previewSprite = targetActor.spriteId;
    }
    if (previewSprite != -1) {
      // nextBallOffsets holds two x,y pairs relative to the shooter's screen position.
      drawSprite(previewSprite, screenX + nextBallOffsets[2], 96 + recoil + nextBallOffsets[3], 33, 0);
      drawSprite(previewSprite, screenX + nextBallOffsets[0], 96 + recoil + nextBallOffsets[1], 33, 0);
    }
  }

  /**
   * Setting state 2 blocks reloadShooter and turns armShooter back on.
   */
  private static void disarmShooter() {
    resetTiming();
    shooterState = 2;
    bulletInFlight = false;
  }

  private static void armShooter(int delay) {
    // shooterState 2 means disarmed. Only a disarmed shooter can be armed. State 3 then waits until
    // shooterLoadTime before reloadShooter loads a bullet.
    if (shooterState != 2) return;
    shooterState = 3;
    shooterLoadTime = currentTime + delay;
  }

  /**
   * Loads the next bullet. The preview ball in targetActor moves into playerActor and a new
   * preview is rolled, except in the fireball, bonus and dagger modes, which force the player
   * kind.
   */
  private static void reloadShooter() {
    if (shooterState == 2) return;
    if (shooterState == 3) shooterState = 0;

    // A preview kind of -1 means no preview has been rolled yet, so one is made before the
    // branches below read it.
    if (targetActor.kind == -1) setPreviewAction(rollRandom(false));

    if (fireballMode) {
      setPlayerAction(targetActor.kind);
      setPreviewAction(8);
    } else if (bonusLevel) {
      setPlayerAction(12);
      setPreviewAction(12);
    } else if (daggerCount > 0) {
      setPlayerAction(12);
      daggerCount--;
      if (targetActor.kind == 12) {
        setPreviewAction(rollRandom(false));
      }
    } else {
      setPlayerAction(targetActor.kind);
      setPreviewAction(rollRandom(false));
    }

    playerActor.phase = 0;
    playerActor.posX = shooterX;
    // The bullet starts 19275 units above the shooter's y at its current x.
    playerActor.posY = shooterY - 19275;

    // bulletVisible marks a bullet loaded on the shooter. updateCamera stops calling reloadShooter
    // while it is set.
    bulletVisible = true;
    bulletInFlight = false;
  }

  /**
   * Must run before any spawn, update or draw call, because those methods index spawnQueue and all
   * 24 powerup slots without null checks. The ring indices wrap at 24 in enqueueEvent and
   * processEvents.
   */
  private static void initActors() {
    powerupDirection = 0;
    bannerText = null;
    bannerX = 0;
    bannerY = 0;

    spawnQueue = new int[72];

    spawnQueuePut = 0;
    spawnQueueGet = 0;
    netActive = false;

    powerups = new ActorSlot[24];
    for (int i = 0; i < 24; i++) {
      powerups[i] = new ActorSlot();
      powerups[i].active = false;
    }
  }

  /**
   * After this, updateActors, drawActors and the spawn methods would fail on the null arrays until
   * initActors runs again.
   */
  private static void releaseActors() {
    for (int i = 0; i < 24; i++) powerups[i] = null;
    powerups = null;
    spawnQueue = null;
  }

  /**
   * step is the horizontal advance derived from speed. A zero step drops the actor straight down
   * by 10000 units.
   */
  private static void moveActor(ActorSlot o, int step) {
    if (step == 0) {
      o.posY += 10000;
      return;
    }

    int newX = o.posX + 25 * step;
    int speed = o.speed;
    int originX = o.originX;

    // bounce off the edges of the scroll range
    if (o.phase != 6) {
      // The right wall is the right edge of the scrolled view at maxScroll, less a 21202-unit
      // margin. The left wall is minScroll plus the same margin.
      if (newX + 100 >= maxScroll + 493447 - 21202 && speed > 0) {
        newX = maxScroll + 493447 - 21202;
        o.speed = -speed;
        // Mirroring originX about the wall, as originX' = 2*wall - originX, reflects the arc so
        // the motion continues on the far side. Actors in phase 6 are never bounced.
        o.originX += 2 * (newX - o.originX);
      } else if (newX - 100 <= minScroll + 21202 && speed < 0) {
        newX = minScroll + 21202;
        o.speed = -speed;
        o.originX += 2 * (newX - o.originX);
      }
    }

    // This call uses the speed and originX read before any bounce. The mirrored values take effect
    // on the next call.
    int newY = computeTrajectory(originX, o.originY, speed, o.range, newX);

    o.posX = newX;
    o.posY = newY;
  }

  private static void updateActors() {
    int catchRange = 75173;
    ActorSlot[] slots = powerups;

    for (int j = 0; j < 24; j++) {
      ActorSlot o = slots[j];
      if (!o.active) continue;

      // For speed 800<<6 = 51200, step is 51200 * 12 >> 14 = 37, so moveActor advances x by 925
      // units.
      int step = o.speed * 12 >> 14;

      // Actors low enough to reach the catcher are collected if within 75173 of shooterX, or always
      // while netActive is set. Otherwise they keep falling until they leave the screen
      // (720896).
      if (o.posY >= shooterY - 53970) {
        if (!netActive && (o.posX < shooterX - catchRange || o.posX > shooterX + catchRange)) {
          if (o.posY > 720896) o.active = false;
        } else {
          applyReward(j);
          o.active = false;
          recoilTime = currentTime;
        }
      }

      // In state 20 speed is a straight vertical fall per tick and the trajectory is not used.
      if (gameState == 20) o.posY += o.speed;
      else moveActor(o, step);
    }

    if (currentTime > netExpireTime) netActive = false;

    // At most one queued spawn is carried out per call, so bursts of events spread over several
    // ticks.
    processEvents();
  }

  private static void applyReward(int slot) {
    int kind = powerups[slot].kind;
    // Kinds 20 and up give nothing. powerupScore is set only for 15..19, so the other kinds reward 0
    // unless set elsewhere.
    if (kind >= 20) return;

    int reward = powerupScore[kind];
    score += reward;
    levelScore += reward;

    switch (kind) {
      case 0:
        powerUpType = 1;
        effectEndTime = currentTime + 3000;
        effectTargetSpeed = -100;
        return;
      case 1:
        powerUpType = 3;
        netExpireTime = currentTime + 20000;
        netActive = true;
        return;
      case 2:
        powerUpType = 2;
        effectEndTime = currentTime + 5000;
        effectTargetSpeed = 0;
        return;
      case 3:
        // The 15-second beam is only granted while the shooter is armed.
        if (shooterState != 2) {
          shooterState = 1;
          shooterStateEnd = currentTime + 15000;
        }
        return;
      case 4:
        setPlayerAction(9);
        daggerCount = 0;
        return;
      case 5:
        setPlayerAction(8);
        daggerCount = 0;
        return;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        // Kinds 6..12 become player actions 13..19. Each ball pickup also clears the remaining
        // daggers.
        setPlayerAction(kind - 6 + 13);
        daggerCount = 0;
        return;
      case 13:
        setPlayerAction(10);
        daggerCount = 0;
        return;
      case 14:
        setPlayerAction(12);
        // Loads 8 daggers, which reloadShooter spends one per bullet.
        daggerCount = 8;
        return;
      case 15:
        levelCoins += 1;

        totalCoins += 1;
        // Every 20th collected coin advances livesLeft.
        if ((totalCoins % 20) == 0) {
          livesLeft += 1;
          extraLifeTime = currentTime + 2000;
        }
        return;
      case 16:
      case 17:
      case 18:
      case 19:
        levelGems += 1;
        return;
      default:
        return;
    }
  }

  /**
   * Returns a pickup kind in 0..14, or 0 if every enabled weight is zero.
   */
  private static int pickRandomKind() {
    int total = 0;

    for (int j = 0; j < 15; j++) if (powerupEnabled[j] != 0) total += powerupChance[j];

    if (total == 0) return 0;

    int roll = randomNonNegative() % total;
    int sum = 0;
    int kind = 0;

    // Weighted pick over kinds 0..14 using powerupChance as weights, skipping kinds whose powerupEnabled
    // entry is 0. Because roll ranges 0..total-1 and the test is roll <= running sum, the first enabled
    // kind gets one extra chance. For example, weights 3 and 5 give the first kind 4 of 8 picks.
    for (kind = 0; kind < 15; kind++) {
      if (powerupEnabled[kind] != 0) {
        sum += powerupChance[kind];
        if (roll <= sum) break;
      }
    }

    if (kind >= 15) kind = 0;

    // Kind 6 stands for the whole ball group. It is shifted by rollRandom(false) to pick the ball.
    if (kind == 6) {
      kind = 6 + rollRandom(false);
    }

    return kind;
  }

  /**
   * Weighted pick among gem kinds 16..19, with the same extra-chance rule as pickRandomKind. It
   * returns 16 when no gem has weight.
   */
  private static int pickGemKind() {
    int total = 0;
    for (int j = 16; j < 20; j++) {
      if (powerupEnabled[j] != 0) total += powerupChance[j];
    }

    if (total <= 0) return 16;

    int roll = randomNonNegative() % total;
    int sum = 0;

    int kind = 16;
    for (; kind < 20; kind++) {
      if (powerupEnabled[kind] != 0) {
        sum += powerupChance[kind];
        if (roll <= sum) break;
      }
    }

    if (kind >= 20) kind = 0;

    return kind;
  }

  /**
   * Sets the kind and sprite only. It does not activate the slot. Kinds not listed are stored as
   * -1 with sprite -1.
   */
  private static void setActorKind(int slot, int kind) {
    powerups[slot].kind = kind;
    switch (kind) {
      case 0:
        powerups[slot].spriteId = 4;
        break;
      case 1:
        powerups[slot].spriteId = 3;
        break;
      case 2:
        powerups[slot].spriteId = 6;
        break;
      case 4:
        powerups[slot].spriteId = 2;
        break;
      case 15:
        powerups[slot].spriteId = 27;
        break;
      case 3:
        powerups[slot].spriteId = 5;
        break;
      case 5:
        powerups[slot].spriteId = 1;
        break;
      case 13:
        powerups[slot].spriteId = 7;
        break;
      case 6:
      case 7:
      case 8:
      case 9:
      case 10:
      case 11:
      case 12:
        powerups[slot].spriteId = 13;
        break;
      case 16:
      case 17:
      case 18:
      case 19:
        powerups[slot].spriteId = 23;
        break;
      case 14:
        powerups[slot].spriteId = 0;
        break;
      default:
        powerups[slot].kind = -1;
        powerups[slot].spriteId = -1;
        break;
    }
    return;
  }

  private static void queuePowerup(int x, int y) {
    enqueueEvent(3, x, y);
  }

  /**
   * Does nothing on bonus levels. The pickup takes the first free slot, and if all 24 are busy it
   * is dropped.
   */
  private static void spawnPowerup(int x, int y) {
    if (bonusLevel) return;

    int kind = pickRandomKind();
    for (int i = 0; i < 24; i++) {
      if (!powerups[i].active) {

        setActorKind(i, kind);

        powerups[i].posX = x;
        powerups[i].posY = y;
        powerups[i].originX = x;
        powerups[i].originY = y;
        powerups[i].phase = 0;

        // Values are drawn in plain units, then scaled by <<6 into the fixed point scale moveActor
        // expects. Spawn direction alternates via powerupDirection.
        powerups[i].range = 1200 + (randomNonNegative() % 200);
        powerups[i].speed = 800 + (randomNonNegative() % 1000);

        powerups[i].range <<= 6;
        powerups[i].speed <<= 6;

        powerups[i].active = true;
        if (powerupDirection == 0) {
          powerups[i].speed = -powerups[i].speed;
        }
        powerupDirection ^= 1;

        return;
      }
    }
  }

  private static void queueCoin(int x, int y) {
    enqueueEvent(2, x, y);
  }

  /**
   * Does nothing in survival mode. A coin is always kind 15 with speed 800..1799 before scaling,
   * and it is dropped when no slot is free.
   */
  private static void spawnCoin(int x, int y) {
    if (survivalMode) return;

    for (int i = 0; i < 24; i++) {
      if (!powerups[i].active) {
        setActorKind(i, 15);
        powerups[i].range = 1200 + (randomNonNegative() % 200);
        powerups[i].speed = 800 + (randomNonNegative() % 1000);

        powerups[i].posX = x;
        powerups[i].posY = y;
        powerups[i].originX = x;
        powerups[i].originY = y;
        powerups[i].phase = 0;

        powerups[i].active = true;

        powerups[i].range <<= 6;
        powerups[i].speed <<= 6;
        if (powerupDirection == 0) {
          powerups[i].speed = -powerups[i].speed;
        }
        powerupDirection ^= 1;

        return;
      }
    }
  }

  private static void queueGem(int x, int y) {
    enqueueEvent(1, x, y);
  }

  /**
   * Gems get speed 800..1499 before scaling, a narrower range than coins and powerups.
   */
  private static void spawnGem(int x, int y) {
    int kind = pickGemKind();
    for (int i = 0; i < 24; i++) {
      if (!powerups[i].active) {

        setActorKind(i, kind);
        if (gameState == 20) {
          // In mode 20, x is replaced by a random spot on the visible screen, one column in from
          // each edge. Speed is a slow straight fall. powerupDirection is forced to 1, so this actor keeps
          // a positive speed and the next spawn is negated.
          int lo = cameraOffset + 65535;
          int hi = cameraOffset + 427905;
          x = lo + randomNonNegative() % (hi - lo);
          powerups[i].range = 0;
          powerups[i].speed = 40 + (randomNonNegative() % 60);
          powerupDirection = 1;
        } else {
          powerups[i].range = 1200 + (randomNonNegative() % 200);
          powerups[i].speed = 800 + (randomNonNegative() % 700);
        }

        powerups[i].posX = x;
        powerups[i].posY = y;
        powerups[i].originX = x;
        powerups[i].originY = y;
        powerups[i].phase = 0;
        powerups[i].active = true;

        powerups[i].speed <<= 6;
        powerups[i].range <<= 6;

        if (powerupDirection == 0) powerups[i].speed = -powerups[i].speed;
        powerupDirection ^= 1;

        if (gameState == 20) {
          powerups[i].range *= 2;
          // In mode 20 the doubled speed is what updateActors adds to posY each tick. A drawn
          // speed of 50 gives 50 << 6 * 2 = 6400 units per tick.
          powerups[i].speed *= 2;
        }
        return;
      }
    }
  }

  /**
   * Draws each active pickup and the banner text, converting world positions to pixels relative to
   * cameraOffset and the 289130 top offset.
   */
  private static void drawActors() {
    for (int i = 0; i < 24; i++) {
      if (powerups[i].active) {
        int screenX = (powerups[i].posX - cameraOffset) * 17 >> 16;
        int screenY = (powerups[i].posY - 289130) * 17 >> 16;
        drawSprite(powerups[i].spriteId, screenX, screenY, 3, 0);
      }
    }

    if (bannerText != null) {
      int textX = (bannerX - cameraOffset) * 17 >> 16;
      int textY = (bannerY - 289130) * 17 >> 16;
      graphics.setColor(0xFFFFCC);
      drawText(0, bannerText, textX, textY, 33);
    }
  }

  /**
   * spawnQueue is a ring of 8 events of 3 ints each. When writing would make spawnQueuePut catch up with
   * spawnQueueGet, the count is not advanced. The event is then silently dropped, so a full queue loses
   * new events rather than overwriting pending ones.
   */
  private static void enqueueEvent(int type, int x, int y) {
    int i = spawnQueuePut;
    spawnQueue[i++] = type;
    spawnQueue[i++] = x;
    spawnQueue[i++] = y;

    // The wrap must come after all three writes, because spawnQueuePut is always a multiple of 3 and
    // the ring holds 24 ints exactly.
    if (i == 8 * 3) i = 0;
    // Because one slot is always left empty to tell a full ring from an empty one, at most 7
    // events can be pending.
    if (i != spawnQueueGet) spawnQueuePut = i;
  }

  /**
   * Removes the oldest event and spawns it. Types other than 1, 2 and 3 are consumed with no
   * effect.
   */
  private static void processEvents() {
    if (spawnQueuePut == spawnQueueGet) return;

    int type = spawnQueue[spawnQueueGet++];
    int x = spawnQueue[spawnQueueGet++];
    int y = spawnQueue[spawnQueueGet++];

    if (type == 1) spawnGem(x, y);
    else if (type == 2) spawnCoin(x, y);
    else if (type == 3) spawnPowerup(x, y);

    // For example, a read starting at 21 takes indexes 21, 22 and 23, reaches 24, and wraps to 0.
    if (spawnQueueGet == 8 * 3) spawnQueueGet = 0;
  }

  private static void freeLevelRules() {
    levelRules = null;
  }

  /**
   * Allocates zeroed per-level tables and loads levelRules, which setupLevel reads as indexes
   * 0..13. It must come before setupLevel.
   */
  private static void initLevelArrays() {
    lineCount = 0;

    blockData = null;
    pathPoints = null;

    powerupChance = new int[20];
    powerupScore = new int[20];

    enabledTypes = new byte[20];

    powerupEnabled = new byte[20];

    levelRules = loadShortArray(0, 634, 992, (short[]) null);
  }

  /**
   * releaseBlockData also calls System.gc, so this is meant for level teardown, not for per-frame
   * use.
   */
  private static void releaseLevelArrays() {
    releaseBlockData();
    powerupEnabled = null;
    enabledTypes = null;
    powerupChance = null;
    powerupScore = null;
    levelRules = null;
    powerupEnabled = null;
    enabledTypes = null;
    powerupChance = null;
    powerupScore = null;
  }

  /**
   * Fills the per-level tables from worldNumber, levelInWorld and levelRules.
   */
  private static void setupLevel() {
    int i = 0;

    int typeCount = 4 + (worldNumber - 1);
    if (typeCount > 7) typeCount = 7;

    for (i = 0; i < 20; i++) {
      // The two steps together enable the first typeCount kinds, where typeCount is 4 plus (worldNumber - 1), capped
      // at 7.
      enabledTypes[i] = (byte) (i < typeCount ? 0 : 1);
      enabledTypes[i] = (byte) (1 - enabledTypes[i]);
    }

    // For world 2, level 3 the goal is 60 + 60 + 80 = 200.
    removalGoal = 60 + 20 * levelInWorld + (worldNumber - 1) * 80;
    randomBias = 225;
    groupSize = 20;
    costLimit = 200;
    costHigh = 40;
    costMid = 20;
    costLow = 5;
    spawnFraction = 154;
    costHighFraction = 51;
    costMidFraction = 154;

    powerupChance[0] = (levelRules[0]);
    powerupChance[1] = (levelRules[1]);
    powerupChance[2] = (levelRules[2]);
    powerupChance[3] = (levelRules[3]);
    powerupChance[4] = (levelRules[4]);
    powerupChance[5] = (levelRules[5]);
    powerupChance[6] = (levelRules[6]);
    powerupChance[7] = 0;
    powerupChance[8] = 0;
    powerupChance[9] = 0;
    powerupChance[10] = 0;
    powerupChance[11] = 0;
    powerupChance[12] = 0;
    // levelRules entries 7..13 map onto kinds 13..19, skipping the group 7..12, which pickRandomKind
    // reaches through kind 6.
    powerupChance[13] = (levelRules[7]);
    powerupChance[14] = (levelRules[8]);
    powerupChance[15] = (levelRules[9]);
    powerupChance[16] = (levelRules[10]);
    powerupChance[17] = (levelRules[11]);
    powerupChance[18] = (levelRules[12]);
    powerupChance[19] = (levelRules[13]);

    powerupScore[15] = 250;
    powerupScore[16] = 1000;
    powerupScore[17] = 2000;
    powerupScore[18] = 3000;
    powerupScore[19] = 4000;

    // Pickup kinds 0..14 are enabled and 15..19 disabled. The lines below then enable gems 16 and
    // 17, 18 from world 2 and 19 from world 3. Coins (15) stay disabled here because spawnCoin
    // creates them directly.
    for (i = 0; i < 20; i++) {
      powerupEnabled[i] = (byte) (i < 15 ? 0 : 1);
      powerupEnabled[i] = (byte) (1 - powerupEnabled[i]);
    }

    powerupEnabled[16] = 1;
    powerupEnabled[17] = 1;

    if (worldNumber > 1) powerupEnabled[18] = 1;
    if (worldNumber > 2) powerupEnabled[19] = 1;
  }

  private static void releaseBlockData() {
    if (blockData != null) {
      blockData = null;
      blockData = null;
    }

    if (pathPoints != null) {
      pathPoints = null;
      pathPoints = null;
    }

    System.gc();
  }

  /**
   * One pooled pickup. posX, posY, originX and originY are world units, and speed and range are
   * stored after the <<6 scaling. kind indexes powerupScore and the reward switch, and spriteId is
   * what drawActors draws.
   */
  static class ActorSlot extends Object {
    public boolean active;

    public int posX, posY;

    public int originX, originY;

    public int speed;

    public int range;

    /**
     * Set to 0 at spawn. A value of 6 disables the edge bounce in moveActor.
     */
    public int phase;

    public int kind;

    public int spriteId;
  }
}
