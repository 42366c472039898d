/*
 * Simulates and draws game objects from shared static state, all driven by gameTime and the
 * horizontal camera cameraX2. World coordinates become screen pixels by multiplying by 17 and
 * shifting right 16, with 134928 subtracted from y first. The shown code has three parts: a
 * 500-slot particle pool whose behaviour comes from particleParams, a 16-slot ring of floating
 * score numbers, and a 120-slot unit pool that moves along pathPoints and is checked against index
 * ranges stored as byte pairs in mapData. initUnits and initScorePopups must run before the
 * methods that read those arrays. sortUnitsByY fills visible, screenX and screenY, which drawUnits
 * and drawUnitsPass only read.
 */
import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable {

  public static int[] palette;

  public static int paletteSize;

  public static int chunkOffset;

  public static final byte[] TRNS_CHUNK = "tRNS".getBytes();

  public static final byte[] IEND_CHUNK = "IEND".getBytes();

  public static int bufferLength;

  public static Graphics fontGraphics = null;

  public static int screenHeight = 160;

  public static boolean gameTimePaused;

  public static boolean cursorBlink;

  public static boolean soundEnabled;

  public static boolean vibrationEnabled;

  public static boolean loaded;

  public static DataInputStream textStream;

  public static boolean running;

  public static String message;

  public static int scoreValue;

  public static int levelIndex;

  public static int stageIndex;

  public static int livesCount;

  public static int keyState;

  public static int keyPressed;

  public static int menuIndex;

  public static String title;

  public static int selection;

  public static int[] keyQueue = new int[20];

  public static String[] strings = new String[123];

  public static int climbTime;

  public static int mapWidth;

  public static int screenState;

  /**
   * Fixed pool of 120 units created by initUnits; slots are reused by clearing active rather than
   * by reallocation.
   */
  public static Unit[] units;

  public static Particle[] particles;

  /**
   * Behaviour table with 16 shorts per particle set: index 8 is downward acceleration, 9 is the
   * pull toward the target, 10 is random jitter, 11 is the type emitted on expiry, 12 is the
   * emission period in frames and 13 is the type emitted periodically.
   */
  public static short[] particleParams;

  public static int type10AnimTime;

  /**
   * Heads of three singly linked unit lists threaded through Unit.next; -1 means the list is
   * empty.
   */
  public static int[] unitHeads;

  public static int[] cooldowns;

  public static int[] categoryCounts;

  public static int bossHealth;

  public static int insertAnchor;

  public static byte[] drawOrder;

  public static int[] insertSpacing;
  public static int[] slopeThresholds;

  public static int endTime;

  /**
   * Number of (min, max) byte pairs in mapData starting at safeZoneStart, read by isInSafeZone.
   */
  public static int safeZoneCount;
  public static int safeZoneStart;

  /**
   * Number of (min, max) path-index byte pairs in mapData starting at blockStart; each pair is a
   * half-open range of blocked segments.
   */
  public static int blockCount;
  public static int blockStart;

  public static int comboCount;

  public static int bonusTimer;
  /**
   * Number of half-open (min, max) path-index pairs in mapData starting at hazardStart, read by
   * isInRestrictedZone.
   */
  public static int hazardCount;

  public static int frameIndex2;

  public static byte[] imageBuffer = new byte[49331];

  public static byte[] backBuffer = new byte[49331];

  public static short[] indexShorts;

  public static int hazardStart;

  public static int pngPos;

  public static int headerLength;

  public static int particleCount;

  public static DataInputStream resourceStream;

  /**
   * Sixteen records of four ints each: x, y, points and expiry time; a record is live while
   * gameTime is below its expiry.
   */
  public static int[] scorePopups;
  public static int nextScorePopup;

  public static int[] menuStack = new int[5];

  public static int startSpeed;

  /**
   * Camera x in world units; screen x is (worldX - cameraX2) * 17 >> 16.
   */
  public static int cameraX2;

  /**
   * Path as interleaved world coordinates, so point k is at [2k] and [2k+1].
   */
  public static int[] pathPoints;

  public static int pathLength;

  public static byte[] mapData;

  public static int gameTime;

  /**
   * One pooled unit; x and y are world coordinates, pathIndex is the path segment it is on, and
   * next links it into one of the unitHeads lists.
   */
  public static final class Unit {
    public int kind;
    public int sprite;
    public int state;
    public int pathIndex;
    public int x;
    public int y;
    public int screenX;
    public int screenY;
    /**
     * Index of the following unit in its list, or -1 at the end.
     */
    public int next;
    public int spawnTime;
    public int counter;
    public int progress;
    public int extra;
    public boolean active;
    public boolean linked;
    /**
     * Set each frame by sortUnitsByY; the draw methods skip units where it is false.
     */
    public boolean visible;
  }

  /**
   * Advances every live particle by one frame, handling delayed starts, expiry, periodic emission
   * and velocity changes from its parameter set.
   */
  private static void updateParticles() {
    if (particleCount != 0) {
      short[] params = particleParams;
      Particle[] list = particles;

      int now = gameTime;
      Particle p;
      for (int i = 0; i < 500; i++) {
        // A negative set marks a free slot, and a start time in the future delays the particle
        // without counting it as expired.
        if ((p = list[i]).set >= 0 && p.startTime <= now) {
            int parampos = 16 * p.set;
            // On expiry the slot is freed first, and then the optional follow-up type (index 11,
            // negative meaning none) is spawned at the particle's last position and velocity.
            if (now >= p.startTime + p.duration) {
                p.set = -1;
                particleCount--;
                short type;
                if ((type = params[parampos + 11]) >= 0) {
                  emitParticles(p.x, p.y, type, p.variant, 0, p.vx, p.vy);
                }
            } else {
              short rate = params[parampos + 12];
              // frames counts up to the period in index 12, so with a rate of 3 a new particle of
              // type index 13 is emitted every third frame.
              if (rate > 0 && ++p.frames == rate) {
                 p.frames = 0;
                 emitParticles(p.x, p.y, params[parampos + 13], p.variant, 0, p.vx, p.vy);
              }
              p.x += p.vx;
              p.y += p.vy;
              short grav;
              // Adds the scaled y offset to the target to vx and subtracts the scaled x offset
              // from vy. This is a push at right angles to the line toward the target, so the
              // particle swirls around it.
              if ((grav = params[parampos + 9]) != 0) {
                p.vy -= (p.targetX - p.x >> 7) * grav >> 14;
                p.vx += (p.targetY - p.y >> 7) * grav >> 14;
              }
              short rand;
              // (nextRandom() & 4095) - 2047 lies in -2047..2048, and multiplying by rand and
              // shifting 14 gives a jitter scaled by rand/16384.
              if ((rand = params[parampos + 10]) != 0) {
                p.vx += ((nextRandom() & 4095) - 2047) * rand >> 14;
                p.vy += ((nextRandom() & 4095) - 2047) * rand >> 14;
              }
              short accel;
              // Constant downward acceleration: with accel 16384, vy grows by 150 world units per
              // frame.
              if ((accel = params[parampos + 8]) != 0) {
                p.vy += 150 * accel >> 14;
              }
          }
        }
      }
    }
  }

  /**
   * Draws each started particle as a tile centred (anchor 3) on its screen position; the tile is
   * chosen by kind, with slot parity, variant, life progress or random flicker picking the frame.
   */
  private static void drawParticles() {
    if (particleCount == 0) {
      return;
    }

    Particle[] list = particles;
    Particle p;
    for (int i = 0; i < 500; i++) {
        if ((p = list[i]).set >= 0 && p.startTime <= gameTime) {
            // elapsed life scaled to 0..256
            int progress;
            // Example: duration 1000 and elapsed 500 give (500 << 8) / 1000 = 128, which is
            // halfway; values past the end clamp to 256.
            if ((progress = (gameTime - p.startTime << 8) / p.duration) > 256) {
                progress = 256;
            }
            int sx = (p.x - cameraX2) * 17 >> 16;
            int sy = (p.y - 134928) * 17 >> 16;
            switch (p.kind) {
                case 2:
                    drawTile(213 + (i & 3), sx, sy, 3, 0);
                    break;
                case 3:
                    drawTile(217 + (i & 3), sx, sy, 3, 0);
                    break;
                case 4:
                    drawTile(216, sx, sy, 3, 0);
                    break;
                case 5:
                    // Eight tiles per variant (variant << 3); the elapsed time / 80 & 3 term
                    // cycles four frames, each shown for 80 time units, and the base tile switches
                    // at the life midpoint.
                    drawTile((progress < 128 ? 274 : 278) + (p.variant << 3) + ((gameTime - p.startTime) / 80 & 3), sx, sy, 3, 0);
                    break;
                case 6:
                    drawTile(278 + (p.variant << 3) + ((gameTime - p.startTime) / 80 & 3), sx, sy, 3, 0);
                    break;
                case 7:
                    drawTile(330, sx, sy, 3, 0);
                    break;
                case 8:
                    drawTile(218 + (i & 1), sx, sy, 3, 0);
                    break;
                case 9:
                    // The frame steps through tiles from 225 as progress crosses each multiple of
                    // 64; the fifth argument changes with every 2 units of progress.
                    drawTile(225 + ((progress ^ nextRandom() & 63) >> 6), sx, sy, 3, progress >> 1 & 3);
                    break;
                default:
                    break;
                case 11:
                    // In the second half of its life the particle is skipped on about half the
                    // frames, so it flickers out.
                    if (progress >= 128 && (nextRandom() & 1) == 0)
						break;
                    drawTile(278 + (p.variant << 3) + ((gameTime - p.startTime) / 80 & 3), sx, sy, 3, 0);
                    break;
                case 12:
                    // Three frames per variant; progress * 3 >> 8 gives 0 for progress 0..85, 1
                    // for 86..170 and 2 for 171..255.
                    drawTile(229 + p.variant * 3 + (progress * 3 >> 8), sx, sy, 3, 0);
                    break;
                case 13:
                    if ((nextRandom() & 3) != 0)
						drawTile(250 + p.variant * 3 + (progress * 3 >> 8), sx, sy, 3, 0);
                    break;
                case 14:
                    if ((nextRandom() & 1) == 0)
						drawTile(271 + (progress * 3 >> 8), sx, sy, 3, 0);
                    break;
                case 15:
                    drawTile(221 + (i & 3), sx, sy, 3, 0);
                    break;
            }
        }
    }
  }

  /**
   * Allocates the 16 records and marks every one expired by zeroing its expiry time.
   */
  private static void initScorePopups() {
    scorePopups = new int[64];
    nextScorePopup = 0;
    for (int i=0; i<16; i++) {
      scorePopups[i * 4 + 3] = 0;
    }
  }

  private static void releaseScorePopups() {
    scorePopups = null;
  }

  /**
   * Expires every popup without releasing the array.
   */
  private static void clearScorePopups() {
    for (int i = 0; i < 16; i++) {
      scorePopups[i * 4 + 3] = 0;
    }
  }

  /**
   * Queues a floating number at a world position, moved so it stays on screen, and returns its
   * slot 0..15.
   */
  private static int addScorePopup(int x, int y, int points, int duration) {
    if (points > 0) {
      // The ring index overwrites the oldest record once all 16 have been used.
      int i = nextScorePopup << 2;
      // Returns -1 and queues nothing when points is zero or negative.
      int half = measureNumber(points, 0, 0) >> 1;
      int left = (x - cameraX2) * 17 >> 16;
      int top = (y - 134928) * 17 >> 16;

      // keep the number inside the visible area
      if (left < half + 2) {
        // 3855 * 17 = 65535, so adding n * 3855 world units moves about n screen pixels. The
        // number's centre is kept at least half its width plus 2 pixels inside the 128-pixel-wide
        // screen.
        x = cameraX2 + (half + 2) * 3855;
      } else if (left > 128 - half - 2) {
        x = cameraX2 + (128 - half - 2) * 3855;
      }
      // Keeps the popup at least 14 pixels below the top edge.
      if (top < 14) {
        y = 134928 + 14 * 3855;
      }
      scorePopups[i] = x;
      scorePopups[i + 1] = y;
      scorePopups[i + 3] = gameTime + duration;
      scorePopups[i + 2] = points;
      // Wraps the ring back to slot 0 after slot 15.
      if (++nextScorePopup == 16) {
        nextScorePopup = 0;
      }
      return i >> 2;
    }
    return -1;
  }

  /**
   * Moves each live popup up 750 world units per call, which is roughly 750 * 17 >> 16, about 0.2
   * pixel.
   */
  private static void raiseScorePopups() {
    for (int i = 0; i < 64; i += 4) {
      if (gameTime < scorePopups[i + 3]) {
        scorePopups[i + 1] -= 750;
      }
    }
  }

  /**
   * Draws each unexpired popup centred horizontally and bottom-anchored (33 = HCENTER | BOTTOM)
   * with -1 spacing, so the digits overlap by one pixel.
   */
  private static void drawScorePopups() {
    int i = 0;
    int x = 0;
    int y = 0;
    int end = 64;

    for (i = 0; i < end; i += 4) {
      if (gameTime >= scorePopups[i + 3]) {
        continue;
      }
      x = (scorePopups[i] - cameraX2) * 17 >> 16;
      y = (scorePopups[i + 1] - 134928) * 17 >> 16;

      drawNumber(scorePopups[i + 2], x, y, 33, 0, -1);
    }
  }

  /**
   * Draws a non-negative integer using digit tiles font..font+9, positioned by a Graphics anchor.
   * Each digit is drawn right-anchored at a running x, which starts at the number's right edge.
   */
  private static void drawNumber(int num, int x, int y, int anchor, int font, int spacing) {
    int width = measureNumber(num, font, spacing);

    // Converts x to the right edge. For example, anchor 33 with width 20 at x 64 gives 74, and a
    // left anchor with the same width gives 84.
    switch (anchor) {
      case 17:
      case 33:
      case 1:
      case 3:
        x += width >> 1;
        break;
      case 20:
      case 36:
      case 4:
      case 6:
        x += width;
        break;
    }

    int vAlign;
    // Only the vertical part of the anchor is kept, always combined with RIGHT to match the
    // right-edge x.
    switch (anchor) {
      case 16:
      case 17:
      case 20:
      case 24:
        vAlign = Graphics.TOP | Graphics.RIGHT;
        break;

      case 2:
      case 3:
      case 6:
      case 10:
        vAlign = Graphics.VCENTER | Graphics.RIGHT;
        break;
      default:
        vAlign = Graphics.BOTTOM | Graphics.RIGHT;
        break;
    }
    // digits are drawn from the last one leftwards
    int n = num;
    // A do-while, so 0 still draws one digit.
    do {
        drawTile(font + (n % 10), x, y, vAlign, 0);
        x -= getTileWidth(font + (n % 10)) + spacing;
    } while ((n /= 10) > 0);
  }

  /**
   * Sums each digit's tile width plus spacing, including spacing after the last digit; for 120
   * with 6-pixel digits and spacing -1 this gives 3 * 5 = 15.
   */
  private static int measureNumber(int n, int font, int spacing) {
    int totalWidth = 0;
    do {
        totalWidth += getTileWidth(font + (n % 10)) + spacing;
    } while ((n /= 10) > 0);

    return totalWidth;
  }

  /**
   * Creates every unit slot and per-category table and sets all markers to their empty value. It
   * must run before any other unit method.
   */
  private static void initUnits() {
    type10AnimTime = 0;
    units = new Unit[120];

    for (int i = 0; i < 120; i++) {
      units[i] = new Unit();
      units[i].active = false;
    }

    // Twenty per-category counters and cooldowns, all starting at zero.
    categoryCounts = new int[20];
    cooldowns = new int[20];

    for (int i = 0; i < 20; i++) {
      categoryCounts[i] = 0;
      cooldowns[i] = 0;
    }

    unitHeads = new int[3];
    for (int i = 0; i < 3; i++) {
      unitHeads[i] = -1;
    }

    // drawOrder holds the unit indices in draw order, stored in bytes, which is why there are
    // at most 120 units and indices stay below 128.
    drawOrder = new byte[120];
    for (int i = 0; i < 120; i++) {
      drawOrder[i] = (byte) i;
    }
    // -1 marks that neither value is currently set.
    bossHealth = -1;
    insertAnchor = -1;

    insertSpacing = new int[8];
    insertSpacing[0] = 15420;
    insertSpacing[1] = 21202;
    insertSpacing[2] = 23130;
    insertSpacing[3] = 26021;
    insertSpacing[4] = 27707;
    insertSpacing[5] = 28912;
    insertSpacing[6] = 29635;
    insertSpacing[7] = 30358;

    // slopeThresholds are the slope limits for computeAngle, in 1/32768 units and in descending order;
    // the final zero entry is never reached because the loop stops at six.
    slopeThresholds = new int[7];
    slopeThresholds[0] = 374539;
    slopeThresholds[1] = 90029;
    slopeThresholds[2] = 46796;
    slopeThresholds[3] = 27495;
    slopeThresholds[4] = 15279;
    slopeThresholds[5] = 5777;
    slopeThresholds[6] = 0;
  }

  /**
   * Returns the direction of (dx, dy) in degrees, rounded down to a multiple of 15 within its
   * quadrant; positive dy gives angles between 0 and 180.
   */
  private static int computeAngle(int dx, int dy) {
    int angle;

    if (dx != 0) {
      // Example: dx = dy = 10 gives slope 32768, which is below 374539, 90029 and 46796 but not
      // 27495, so three steps take val from 90 to 45.
      int slope = absValue((dy << 15) / dx);
      int i = 0;
      int val = 90;

      // angle in 15 degree steps from the slope table
      while (i < 6 && slope < slopeThresholds[i]) {
        i++;
        val -= 15;
      }
      // The first-quadrant value val is mirrored into the quadrant given by the signs of dx and
      // dy; dx < 0 with dy >= 0 gives 180 - val.
      if (dx < 0) {
        if (dy < 0) {
          angle = 180 + val;
        } else {
          angle = 180 - val;
        }
      } else {
        angle = val;
        if (dy < 0) {
          angle = 360 - val;
        }
      }
    } else {
      // A vertical vector skips the division, which would otherwise divide by zero.
      angle = dy >= 0 ? 90 : 270;
    }
    return angle;
  }

  /**
   * Empties the three lists and clears the position, path and state fields of every unit; kind,
   * linked and counter are not touched.
   */
  private static void resetUnits() {
    for (int i = 0; i < 3; i++) {
      unitHeads[i] = -1;
    }

    for (int i = 0; i < 120; i++) {
      units[i].x = 0;
      units[i].y = 0;
      units[i].progress = 0;
      units[i].active = false;
      units[i].next = -1;
      units[i].state = 0;
      units[i].spawnTime = 0;
      units[i].pathIndex = 0;
      units[i].sprite = -1;
      units[i].extra = 0;
    }
    insertAnchor = -1;
  }

  /**
   * Frees every unit whose state is 6. Depending on screenState, a freed unit can also reset the
   * round or end it.
   */
  private static void updateUnitStates() {
    int i;
    Unit[] list = units;

    for (i = 0; i < 120; i++) {
      if (list[i].state == 6) {
        list[i].active = false;
        list[i].next = -1;
        list[i].state = 0;
        list[i].linked = false;
        list[i].pathIndex = 0;

        // In screen state 4, a finished unit of kind 7 clears the whole pool.
        if (screenState == 4) {
          if (list[i].kind == 7) {
              resetUnits();
          }
        } else if (screenState == 2) {
          // In screen state 2, the round ends only once climbTime has reached mapWidth and
          // allSlotsEmpty reports true; otherwise the loop moves on.
          if (climbTime < mapWidth || !allSlotsEmpty()) {
              continue;
          }
          resetRound();
          // The end time comes from this unit's spawnTime, and action 4 is scheduled with a delay
          // of 2000.
          endTime = units[i].spawnTime;
          setDelayedAction(4, 2000);
        }
      }
    }
  }

  /**
   * Walks list slot from its head looking for target. It returns the head if target is first;
   * otherwise it returns the next index of the last linked unit passed, or the head if none was
   * linked.
   */
  private static int findUnitLink(int slot, int target) {
    int i = unitHeads[slot];
    int prev = i;

    for (; i >= 0; i = units[i].next) {
        if (i == target) {
            return prev;
        }
        if (units[i].linked && units[i].next >= 0) {
            prev = units[i].next;
        }
    }
    // When target is -1 and so never matches, the value tracked during the walk is returned; any
    // other target that is not found gives -1.
    return (target == -1? prev: -1);
  }

  /**
   * Moves a unit |distance| world units along the path, forward when distance is positive and
   * backward when negative. pathIdx is the point being headed for, and the method returns the
   * updated value, or -1 if the unit ran past the last point.
   */
  private static int advanceAlongPath(int unit, int pathIdx, int fromX, int fromY, int distance) {
    if (distance == 0 || pathIdx < 0) {
      return pathIdx;
    }

    Unit[] list = units;
    // Example: points (0,0), (100,0), (200,0), unit at (50,0), pathIdx 1 and distance 80. The
    // first step reaches (100,0) with 30 left, then heads for point 2 and stops at (130,0), so
    // pathIndex becomes 1 and 2 is returned.
    int remDist = distance >= 0 ? distance : -distance;

    int px = pathPoints[pathIdx << 1];
    int py = pathPoints[(pathIdx << 1) + 1];
    int nd = pathPoints.length >> 1;
    int left;

    while (remDist != 0) {
      left = moveTowardPoint(unit, fromX, fromY, px, py, remDist);
      remDist = left;

      // Only reaching the point exactly moves on to the next one, and the next leg then starts
      // from the unit's new position.
      if (list[unit].x == px && list[unit].y == py) {
        if ((distance > 0 ? ++pathIdx : --pathIdx) < 0) {
          break;
        }

        // Running off the end returns before pathIndex is updated.
        if (pathIdx >= nd) {
          return -1;
        }

        int p = pathIdx << 1;

        px = pathPoints[p];
        py = pathPoints[p + 1];
        fromX = list[unit].x;
        fromY = list[unit].y;
      }
    }

    // Forward motion stores the segment start (the target minus one); backward motion already
    // targets the segment start.
    list[unit].pathIndex = (distance > 0 ? pathIdx - 1 : pathIdx);

    // Backing past the first point snaps the unit to point 0 and resets progress to startSpeed.
    if (list[unit].pathIndex < 0) {
      list[unit].pathIndex = 0;
      list[unit].x = pathPoints[0];
      list[unit].y = pathPoints[1];
      list[unit].progress = startSpeed;
    }
    return pathIdx;
  }

  /**
   * Moves a unit from (fromX, fromY) up to distance toward (toX, toY) and returns the distance it
   * could not use. The leftover is nonzero only when the target is reached early or a clamp
   * shortened the step.
   */
  private static int moveTowardPoint(int unit, int fromX, int fromY, int toX, int toY, int distance) {
    int leftover = 0;

    int dx = toX - fromX;
    int dy = toY - fromY;

    int totalDist;

    // Axis-aligned moves use the exact signed length; diagonal moves use approxDistance.
    if (dx == 0) {
      totalDist = dy;
    } else if (dy == 0) {
      totalDist = dx;
    } else {
      totalDist = approxDistance(fromX, fromY, toX, toY);
    }

    int absDist = totalDist < 0 ? -totalDist : totalDist;

    int nx, ny;
    // Moving at least the full length lands exactly on the target; a zero-length segment returns
    // the whole distance as leftover.
    if (absDist == 0 || distance > absDist) {
      nx = toX;
      ny = toY;
      leftover = distance - absDist;
    } else if (dx == 0) {
      nx = toX;
      ny = fromY + (dy > 0 ? distance : -distance);
    } else if (dy == 0) {
      nx = fromX + (dx > 0 ? distance : -distance);
      ny = toY;
    } else {
      int a;
      int b;
      // scale down large distances to avoid overflow
      if (distance > 32768) {
        int scaled = absDist >> 10;
        a = (distance >> 10) * dx / scaled;
        b = (distance >> 10) * dy / scaled;
      } else {
        a = distance * dx / absDist;
        b = distance * dy / absDist;
      }

      nx = fromX + a;
      ny = fromY + b;

      // Integer rounding can overshoot, so each axis is clamped to the target.
      if (toX > fromX && nx > toX) {
        nx = toX;
      }
      if (toX < fromX && nx < toX) {
        nx = toX;
      }
      if (toY > fromY && ny > toY) {
        ny = toY;
      }
      if (toY < fromY && ny < toY) {
        ny = toY;
      }

      // If a clamp changed the point, leftover is recomputed from the distance actually travelled,
      // with a floor of zero.
      if ((ny != fromY + b || nx != fromX + a) && (leftover = distance - approxDistance(fromX, fromY, nx, ny)) < 0) {
        leftover = 0;
      }
    }

    units[unit].x = nx;
    units[unit].y = ny;

    return leftover;
  }

  /**
   * Reports whether a unit may move toward targetX from its current path segment: it must lie
   * within 0..pathLength-3 and outside every hazard and blocked range.
   */
  private static boolean canMoveTo(int unit, int targetX) {
    int blockPos = blockStart;
    int pathIdx = units[unit].pathIndex;

    if (pathIdx < 0 || pathIdx >= pathLength - 2) {
      return false;
    } else if (isInRestrictedZone(pathIdx)) {
      return false;
    }

    // Each block is two bytes, a min and an exclusive max path index, read from mapData as
    // unsigned values.
    for (int b = 0; b < blockCount; b++) {
      int minIdx = mapData[blockPos++] & 255;
      int maxIdx = mapData[blockPos++] & 255;

      if (pathIdx >= minIdx && pathIdx < maxIdx) {
        return false;
      }
      // On the point just before a block, the block's direction is given by comparing the x of its
      // first and last points.
      if (pathIdx == minIdx - 1) {
        int currentX = pathPoints[minIdx << 1];
        int targetPathX = pathPoints[maxIdx << 1];
        // For a block heading left, moving to or left of its start is refused. Within 15420 world
        // units of the start, the unit may only move right of its own x, and a unit of kind 7 is
        // refused.
        if (currentX > targetPathX && (targetX <= currentX
            || units[unit].x <= currentX + 15420 && (targetX <= units[unit].x || units[unit].kind == 7))) {
          return false;
        }
        // The same rule mirrored for a block heading right.
        if (currentX < targetPathX && (targetX >= currentX
            || units[unit].x >= currentX - 15420 && (targetX >= units[unit].x || units[unit].kind == 7))) {
          return false;
        }
      }
    }
    return true;
  }

  private static boolean isOnOpenPath(int unit) {
    int pathIdx = units[unit].pathIndex;

    return !isInBlockedRange(pathIdx);
  }

  /**
   * True for an index outside 0..pathLength-3 or inside any hazard or blocked range. Unlike
   * canMoveTo, it has no approach check.
   */
  private static boolean isInBlockedRange(int pathIdx) {
    int blockPos = blockStart;

    if (pathIdx < 0 || pathIdx >= pathLength - 2) {
      return true;
    } else if (isInRestrictedZone(pathIdx)) {
      return true;
    }

    for (int b = 0; b < blockCount; b++) {
      int minIdx = mapData[blockPos++] & 255;
      int maxIdx = mapData[blockPos++] & 255;

      if (pathIdx >= minIdx && pathIdx < maxIdx) {
        return true;
      }
    }
    return false;
  }

  /**
   * Checks the hazardCount byte pairs at hazardStart, each a half-open range [min, max).
   */
  private static boolean isInRestrictedZone(int pathIdx) {
    int pos = hazardStart;

    for (int i = 0; i < hazardCount; i++) {
      int minIdx = mapData[pos++] & 255;
      int maxIdx = mapData[pos++] & 255;

      if (pathIdx >= minIdx && pathIdx < maxIdx) {
        return true;
      }
    }
    return false;
  }

  private static boolean isUnitRestricted(int unit) {
    int pathIdx = units[unit].pathIndex;

    return isInRestrictedZone(pathIdx);
  }

  /**
   * Same half-open range test over the safe-zone pairs.
   */
  private static boolean isInSafeZone(int unit) {
    int pos = safeZoneStart;
    for (int i = 0; i < safeZoneCount; i++) {
      int minIdx = mapData[pos++] & 0xFF;
      int maxIdx = mapData[pos++] & 0xFF;

      if (units[unit].pathIndex >= minIdx && units[unit].pathIndex < maxIdx) {
        return true;
      }
    }

    return false;
  }

  /**
   * Recomputes visibility and screen positions for every unit, then reorders drawOrder by
   * ascending world y so that units lower on screen are drawn later.
   */
  private static void sortUnitsByY() {
    Unit[] list = units;

    int count = 120;
    int idx;

    for (idx = count; --idx >= 0; ) {
      Unit u = list[idx];

      // Inactive units, states 6 and 11, and units inside a hazard range are hidden.
      if (!u.active || u.state == 6 || u.state == 11 || isInRestrictedZone(u.pathIndex)) {
          u.visible = false;
      } else {
        u.visible = true;
        // Screen positions here exclude the camera; the draw methods subtract the camera's screen
        // x.
        u.screenX = (u.x * 17 >> 16) - 4;
        u.screenY = (u.y * 17 >> 16) - 35 - 5;
      }
    }

    // gnome sort of the draw order by y
    byte[] order = drawOrder;
    int hi = count;

    // Every entry is sorted, hidden units included. A swap steps idx back two so the loop's
    // increment rechecks the previous pair, and the pass is cheap when the order barely changed
    // since the last frame.
    for (idx = 1; idx < hi; idx++) {
      if (list[order[idx]].y >= list[order[idx - 1]].y) {
        continue;
      }

      byte b = order[idx];
      order[idx] = order[idx - 1];
      order[idx - 1] = b;

      // At idx 1 the pair at positions 0 and 1 is already in order after the swap, so no step back
      // is needed.
      if (idx > 1) {
        idx -= 2;
      }
    }
  }

  /**
   * Draws every visible unit in array order with anchor 20 (TOP | LEFT), without using drawOrder,
   * culling or zone filtering.
   */
  private static void drawUnits() {
    Unit[] list = units;

    int camX = cameraX2 * 17 >> 16;
    int count = 120;
    int sx, sy;

    for (int i = 0; i < count; i++) {
      Unit u = list[i];

      if (u.visible) {
        sx = u.screenX - camX;
        sy = u.screenY;
        // Adds back 5 of the 40 pixels that sortUnitsByY subtracted.
        sy += 5;

        // A kind 7 unit is oriented along its path segment, using the vector from its point to the
        // next point.
        if (u.kind == 7) {
          int p = u.pathIndex << 1;
          int x = pathPoints[p];
          int y = pathPoints[p + 1];
          int angle = computeAngle(pathPoints[p + 2] - x, pathPoints[p + 3] - y);
          // 1456 / 65536 is about 1/45, so this rounds the angle to eighths: 90 gives (131040 +
          // 32768) >> 16 = 2, which picks tile sprite + 0 and fifth argument 1.
          int a = (angle * 1456 + 32768) >> 16;

          drawTile(u.sprite + (a & 1), sx, sy, 20, a >> 1 & 3);
        } else {
          drawTile(u.sprite, sx, sy, 20, 5);
        }
      }
    }
  }

  /**
   * Draws visible, on-screen units in drawOrder, keeping only those whose safe-zone membership
   * equals zoneFilter. Calling it once with false and once with true splits the units into two
   * layers.
   */
  private static void drawUnitsPass(boolean zoneFilter) {
    // a unit in states 1..3 is drawn last, on top of the others
    int deferred = -1;
    Unit[] list = units;
    byte[] order = drawOrder;
    int count = 120;

    int camX = cameraX2 * 17 >> 16;
    int i;

    for (i = 0; i < count; i++) {
      int idx = order[i];
      Unit u = list[idx];
      if (!u.visible) {
        continue;
      } else if (isInSafeZone(idx) != zoneFilter) {
        continue;
      }
      int sx = u.screenX - camX;
      int sy = u.screenY;

      // Culls units whose top-left lies outside -8..128 horizontally or -8..152 vertically.
      if (sx < -8 || sx > 128) {
          continue;
      } else if (sy < -8 || sy > 152) {
        continue;
      }

      if (u.kind == 7) {
        int p = u.pathIndex << 1;
        int x = pathPoints[p];
        int y = pathPoints[p + 1];
        int angle = computeAngle(pathPoints[p + 2] - x, pathPoints[p + 3] - y);
        int a = (angle * 1456 + 32768) >> 16;

        drawTile(u.sprite + (a & 1), sx, sy, 20, a >> 1 & 3);
      } else if (u.state >= 1 && u.state <= 3) {
        deferred = idx;
      } else {
        drawTile(u.sprite, sx, sy, 20, 0);
      }
      drawPieceFrame(idx, sx, sy);
    }

    // The deferred unit's tile and frame are drawn after the loop so that they appear above every
    // other unit in this pass.
    if (deferred < 0) {
      return;
    }
    Unit unit = list[deferred];
    int a = unit.screenX - camX;
    int b = unit.screenY;
    drawTile(unit.sprite, a, b, 20, 0);
    drawPieceFrame(deferred, a, b);
  }
}
