/*
 * Keeps the play state in static fields, and every method here reads or writes that shared state.
 * Units live in one shared array and are linked into three chains by next indices, so removing,
 * matching and drawing all walk those links. A run of three or more matching kinds that includes a
 * given unit is cleared, and each removal updates kind counts, the marked unit and the chain
 * head's delay. The player moves sideways in fixed point where one column is 65536, the camera
 * eases after it, and the launcher picks shot kinds and places the actor above the player. The
 * player is drawn in layers with a clipped aim guide, while a pool of falling items bounces,
 * animates and is caught; initPlayer and initFallingItems allocate arrays that the drawing and
 * update methods read.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable
{
    public static int[] intBuffer;

    public static int loadState;

    public static final byte[] iendChunk = "IEND".getBytes();

    public static Image[] images = new Image[ 979 ];

    public static int loadStep = 0;

    public static int loadCount = 0;

    public static int loadTotal = 0;

    public static int currentTime;

    public static boolean isReady;

    public static int layoutLeft;

    public static int layoutTop;

    public static int layoutWidth;

    public static int layoutHeight;

    public static int layoutRight;

    public static int layoutBottom;

    public static int[] slotCounters = new int[ 20 ];

    public static boolean[] keyQueuePressed = new boolean[ 20 ];

    public static int slotCount = 0;

    public static boolean dataLoaded = false;

    public static ByteArrayOutputStream byteBuffer;

    public static DataOutputStream dataOut;

    public static ByteArrayInputStream dataIn;

    public static int dataLength;

    public static short[] spriteData = new short[ 840 ];

    public static short[] frameData = new short[ 140 ];

    public static short[] animData = new short[ 80 ];

    public static int menuIndex;

    public static int menuCount;

    public static String titleText;

    public static int scoreValue;

    public static int scoreDisplay;

    public static int levelNumber;

    public static int stageNumber;

    public static int bestScore;

    public static int lifeCount;

    public static int timeLeft;

    public static int bonusValue;

    public static int targetCount;

    public static String messageText;

    /**
     * Shared pool of units; a chain links entries through their next index, and -1 ends a chain.
     */
    public static Unit[] units;

    /**
     * Index of the first unit of each chain, checked for 0 to 2 by allChainsEmpty; a negative
     * value means that chain is empty.
     */
    public static int[] unitHeads;

    /**
     * When the marked unit is removed, removeNext gives state 3 to its follower if this is set,
     * otherwise to the unit before it.
     */
    public static boolean markOnNext;

    /**
     * Index of the marked unit, or -1 once removeNext has handed the mark on.
     */
    public static int markedIndex;

    public static int lastKind;

    /**
     * Live count per kind for kinds 0 to 6, lowered as removeNext unlinks such units.
     */
    public static int[] kindCounts;

    public static int aimAngle;

    public static int playerY;

    /**
     * Fixed point where one column is 1 << 16; setCenterColumn puts column c at its middle, (c <<
     * 16) + 32768.
     */
    public static int playerX;

    /**
     * 2 is idle for scheduleLaunch and launchPlayer, 3 is a launch waiting for launchTime, 0
     * follows once that launch fires, and 1 makes drawPlayer draw the aim guide.
     */
    public static int launcherState;

    public static int launcherMode;

    public static int playerMinX;

    public static int playerMaxX;

    public static int playerCenterX;

    public static int launchTime;

    public static boolean isMoving;

    public static int scrollAccum;

    /**
     * Four entries per walk frame, read by drawPlayer as x, y pairs for two copies of the held
     * unit.
     */
    public static short[] heldOffsets;

    public static int playerSpeed;

    public static int walkAnimTime;

    public static int catchTime;

    public static FallingItem[] fallingItems;

    public static String itemText;

    public static int itemTimer;

    public static int itemCount;

    public static int itemIndex;

    public static int[] itemSlots;

    public static int itemQueueHead;

    public static int itemQueueTail;

    public static boolean magnetActive;

    public static int magnetEndTime;

    /**
     * Upper bound for the head delay that removeFromChain raises by half.
     */
    public static int maxDelay;

    /**
     * Chance out of 1000 that pickNextKind returns lastKind without drawing.
     */
    public static int repeatChance;

    /**
     * Nonzero entries among 0 to 19 are the kinds pickNextKind may draw, each with equal weight.
     */
    public static byte[] kindEnabled;

    public static Unit actor;

    public static Unit nextUnit;

    public static boolean isLaunching;

    public static boolean isHolding;

    /**
     * Kind 12 shots still owed; launchPlayer spends one per launch.
     */
    public static int specialShotCount;

    public static int waveCount;

    public static int screenState;

    public static int removedCount;

    public static int comboMultiplier;

    public static int comboCount;

    /**
     * World x shown at screen x 0; world to screen is (x - cameraX) * 17 >> 16.
     */
    public static int cameraX;

    /**
     * Bounds that smoothScroll clamps its target to; setHorizontalLimits sets both.
     */
    public static int cameraMinX;

    public static int cameraMaxX;

    public static int autoWalkState;

    public static int transitionType;

    public static int transitionStart;

    public static byte[] mapData;

    /**
     * Reset to -108 on release, so integer division keeps keyHoldTime / 200 at 0 for the first
     * ticks of a press.
     */
    public static int keyHoldTime;

    public static int gameTime;

    public static int frameCounter;

    public static boolean forceSpecialNext;

    public static boolean countingDisabled;

    public static boolean lockedKindMode;

    /**
     * One entry of the falling-item pool, positioned in the same fixed-point world units as the
     * player, with its path computed by itemCurveY from the origin, speed and curve fields.
     */
    static final class FallingItem
    {
        public int kind;
        public int frame;
        public int type;
        public int x;
        public int y;
        /**
         * A wall bounce mirrors originX about the wall so the path reflects.
         */
        public int originX;
        public int originY;
        /**
         * updateFallingItems turns this into steps with speedX * 12 >> 14, and in screen state 20
         * adds it to y instead.
         */
        public int speedX;
        public int curve;
        /**
         * gameTime after which the frame may advance, set 75 ahead on each advance.
         */
        public int nextFrameTime;
        public boolean active;
    }

    // Unlinks the unit that follows the given one in its chain.
    private static void removeNext( int index )
    {
        // Precondition: units[index].next must be a valid index, since the follower is read at
        // once.
        Unit[] list = units;
        Unit unit;
        int removed = ( unit = list[ index ] ).next;
        Unit next = list[ removed ];
        unit.next = next.next;
        boolean linked = false;

        if( next.next >= 0 )
        {
            linked = true;
        }

        // hasNext now tells whether the unit still has a follower after the splice.
        unit.hasNext = linked;

        // If the removed unit held the mark, state 3 moves to its follower when markOnNext is set,
        // otherwise to the unit before it, and the mark is cleared.
        if( removed == markedIndex )
        {
            int marked;

            if( ( marked = markOnNext ? next.next : index ) >= 0 )
            {
                list[ marked ].state = 3;
            }

            markedIndex = -1;
        }

        if( removed >= 0 )
        {
            // The removed unit is detached fully: no delay, no link, and state 6.
            next.delay = 0;
            next.next = -1;
            next.state = 6;
            int kind;

            // Kinds 0 to 6 are counted in kindCounts; kind 7 instead reports its position to
            // onBoxRemoved.
            if( ( kind = next.kind ) >= 0 && kind <= 6 )
            {
                kindCounts[ kind ]--;
            }
            else if( next.kind == 7 )
            {
                onBoxRemoved( next.x, next.y );
            }

            if( !countingDisabled )
            {
                removedCount++;
            }
        }
    }

    /**
     * Removes the unit at a zero-based position in a chain: the head goes through removeHead, any
     * other unit through removeNext on its predecessor. If the walk runs off the chain's end,
     * nothing is removed.
     */
    private static void removeFromChain( int chain, int position )
    {
        Unit[] list = units;

        if( position == 0 )
        {
            removeHead( chain );
        }
        else
        {
            int head;
            int index = head = unitHeads[ chain ];
            int step = 0;

            // walk to the unit just before the one to remove
            for( ; step < position - 1 && index >= 0; index = list[ index ].next, step++ )
            {
            }

            if( index >= 0 )
            {
                removeNext( index );

                // A kind 7 predecessor left as the chain's tail also makes removeHead run for the
                // chain.
                if( list[ index ].kind == 7 && list[ index ].next < 0 )
                {
                    removeHead( chain );
                }
                else if( list[ index ].next >= 0 )
                {
                    // Removing from the middle slows the chain head by half again, e.g. 400
                    // becomes 600, but never beyond maxDelay.
                    list[ head ].delay = list[ head ].delay * 3 / 2;

                    if( list[ head ].delay > maxDelay )
                    {
                        list[ head ].delay = maxDelay;
                    }
                }
            }
        }

        // The forced special shot is dropped once progressPercent falls below 95.
        if( forceSpecialNext && progressPercent() < 95 )
        {
            forceSpecialNext = false;
        }
    }

    // Kind 7 never matches, kind 10 matches anything else.
    private static boolean kindsMatch( int first, int second )
    {
        // Examples: (3, 3) and (3, 10) match; (3, 4), (7, 7) and (10, 7) do not.
        if( first != 7 && second != 7 )
        {
            if( first != 10 && second != 10 )
            {
                if( first == second )
                {
                    return true;
                }

                return false;
            }

            return true;
        }

        return false;
    }

    /**
     * Walks the chain once, growing a run while neighbours match, and succeeds only if the run
     * containing unitIndex reaches three units; clearMatch then gets the run's start position, its
     * length and the target's position. Trace for kinds A A B B B with the target fourth: the run
     * resets at position 2, grows to 3 by the tail, and clearMatch(chain, 2, 3, ...) is called.
     */
    private static boolean checkMatch( int chain, int unitIndex, boolean byPlayer )
    {
        Unit[] list = units;
        int runLength = 1;
        int position = 0;
        int runStart = 0;
        int head = unitHeads[ chain ];
        int matchCount = 0;
        int startsAtTarget = 0;

        if( unitIndex == head )
        {
            startsAtTarget = 1;
        }

        int containsTarget = startsAtTarget;

        // An empty chain fails without touching the combo.
        if( head < 0 )
        {
            return false;
        }

        int nextIndex;

        for( int index = head; index >= 0; index = nextIndex )
        {
            int before = containsTarget;
            int isTarget = 0;

            if( index == unitIndex )
            {
                isTarget = 1;
            }

            containsTarget = before | isTarget;

            if( ( nextIndex = list[ index ].next ) < 0 )
            {
                break;
            }

            // A link counts when the kinds match, the current unit's state is not 1 or 2, and a
            // linked unit's stamp is close enough to its follower's.
            if( kindsMatch( list[ index ].kind, list[ nextIndex ].kind ) && ( list[ index ].state < 1 || list[ index ].state >= 3 )
                    && ( !list[ index ].hasNext || timesCompatible( index, nextIndex ) ) )
            {
                runLength++;
                position++;
            }
            else
            {
                // Once the target is inside the run, a break ends the search, so later runs are
                // never considered.
                if( containsTarget != 0 )
                {
                    break;
                }

                runLength = 1;
                position++;
                runStart = position;
            }
        }

        if( containsTarget != 0 && runLength >= 3 )
        {
            clearMatch( chain, runStart, runLength, byPlayer, list[ unitIndex ].x, list[ unitIndex ].y );
            return true;
        }

        // Any failed check ends the combo.
        comboCount = 0;
        comboMultiplier = 1;
        return false;
    }

    /**
     * Returns lastKind outright with chance repeatChance in 1000; otherwise it draws an enabled
     * kind with equal weight, and redraws up to ten times while the draw equals lastKind and some
     * other kind is enabled. Example: kinds 0, 2 and 5 enabled give a total of 3000, and a pick of
     * 1500 passes sum 1000 at kind 0 and stops at kind 2.
     */
    private static int pickNextKind()
    {
        int kind = 0;
        int hasOther = 0;

        if( lastKind != -1 && nextRandom() % 1000 < repeatChance )
        {
            return lastKind;
        }

        for( int attempt = 0; attempt < 10; attempt++ )
        {
            int total = 0;

            for( int i = 0; i < 20; i++ )
            {
                if( kindEnabled[ i ] != 0 )
                {
                    if( i != lastKind )
                    {
                        hasOther = 1;
                    }

                    total += 1000;
                }
            }

            if( total == 0 )
            {
                total = 1;
            }

            int pick = nextRandom() % total;
            int sum = 0;

            for( kind = 0; kind < 20; kind++ )
            {
                if( kindEnabled[ kind ] != 0 )
                {
                    sum += 1000;

                    // pick runs from 0 to total - 1 and is compared with <, so each enabled kind
                    // gets 1000 picks; if nothing is enabled the loop ends with kind 20.
                    if( pick < sum )
                    {
                        break;
                    }
                }
            }

            if( hasOther == 0 || kind != lastKind )
            {
                break;
            }
        }

        // The result becomes lastKind even when all ten draws repeated it.
        lastKind = kind;
        return kind;
    }

    private static boolean allChainsEmpty()
    {
        for( int i = 0; i < 3; i++ )
        {
            if( unitHeads[ i ] >= 0 )
            {
                return false;
            }
        }

        return true;
    }

    /**
     * Both stamps must be positive, and the first may trail the second by at most 30840; e.g. 1000
     * and 31840 pass, while 1000 and 31841 do not.
     */
    private static boolean timesCompatible( int first, int second )
    {
        Unit[] list = units;
        boolean compatible = false;

        if( list[ first ].stamp > 0 && list[ second ].stamp > 0 && list[ first ].stamp - list[ second ].stamp >= -30840 )
        {
            compatible = true;
        }

        return compatible;
    }

    /**
     * freePlayer drops heldOffsets, so drawPlayer needs initPlayer first whenever a unit is held.
     */
    private static void initPlayer()
    {
        resetPlayer();
        heldOffsets = readShorts( 0, 1992, 48, null );
    }

    private static void freePlayer()
    {
        heldOffsets = null;
    }

    /**
     * Starts the launcher idle in state 2, with the player range 0 to 983040, which is 15 << 16,
     * and centre 491520, the value setCenterColumn(7) gives.
     */
    private static void resetPlayer()
    {
        playerX = 0;
        playerY = 693903;
        launcherMode = 0;
        launcherState = 2;
        launchTime = 0;
        playerMinX = 0;
        playerMaxX = 983040;
        playerCenterX = 491520;
        playerSpeed = 0;
        scrollAccum = 0;
        walkAnimTime = 0;
        catchTime = 0;
    }

    /**
     * Turns a column range into player and camera bounds. Out-of-range columns fall back to 0 and
     * 14, and an edge column gets a 16384 inset. The camera range is the player range plus 16384
     * on each side, widened evenly to at least 493447, and then its top is lowered by 493447.
     * Example: columns 0 to 14 give player bounds 16384 to 966656, and camera bounds 0 to 983040 -
     * 493447 = 489593.
     */
    private static void setHorizontalLimits( final int left, final int right )
    {
        int l = left;
        int r = right;

        if( l < 0 )
            l = 0;

        if( l >= 15 )
            l = 0;

        if( r < l )
            r = 14;

        if( r >= 15 )
            r = 14;

        playerMinX = l << 16;
        playerMaxX = r + 1 << 16;

        if( l == 0 ) playerMinX += 16384;
        if( r == 14 ) playerMaxX -= 16384;

        cameraMinX = playerMinX - 16384;
        cameraMaxX = playerMaxX + 16384;
        int d;

        // widen the camera range to at least one screen
        if( ( d = 493447 - ( cameraMaxX - cameraMinX ) >> 1 ) < 0 ) d = 0;

        // The shift binds after the subtraction, so d is half the shortfall; e.g. a span of 229376
        // gives d = 132035.
        cameraMinX -= d;
        cameraMaxX += d - 493447;
    }

    /**
     * Clamps the column to 0..14 and places the centre at its middle; e.g. column 3 gives 196608 +
     * 32768 = 229376.
     */
    private static void setCenterColumn( final int column )
    {
        int c = column;

        if( c < 0 )
            c = 0;

        if( c > 14 )
            c = 14;

        playerCenterX = ( c << 16 ) + 32768;
    }

    /**
     * Runs once per tick. In screen states 4 and 5 with autoWalkState negative, it steers toward a
     * column read from mapData and starts the wave round when within 15000. In states 2, 4 and 20
     * it may fire a pending launch, applies key input or friction, clamps to the player bounds and
     * scrolls the camera. In state 5 the speed changed here is not added to playerX by this
     * method.
     */
    private static void updatePlayerPhysics()
    {
        int delta = 0;

        if( screenState == 4 || screenState == 5 )
        {
            int walkStep = 0;
            int walkLeft = 0;
            int walkRight = 0;
            int walkStop = 0;

            if( autoWalkState < 0 )
            {
                // The target is the column in mapData[331] plus 2058, and the speed changes by
                // 5000 per tick toward it.
                int target = ( mapData[ 331 ] << 16 ) + 2058;

                if( playerX < target - 15000 )
                {
                    playerSpeed += 5000;
                }
                else if( playerX > target + 15000 )
                {
                    playerSpeed -= 5000;
                }
                else
                {
                    startWaveRound();
                }
            }
        }

        if( screenState == 2 || screenState == 4 || screenState == 20 )
        {
            // A launch fires once launchTime has passed, from any launcher state but 2, unless a
            // unit is still held or in flight.
            if( launcherState != 2 && gameTime > launchTime && !isHolding && !isLaunching )
                launchPlayer();

            if( !isKeyDown( 131076 ) && !isKeyDown( 131078 ) )
            {
                // With neither direction key down, speed loses a quarter per tick, e.g. 10500
                // becomes 7875, and the hold timer restarts.
                keyHoldTime = -108;
                isMoving = false;
                playerSpeed -= playerSpeed * 25 / 100;
            }
            else
            {
                int speed;

                // speed grows the longer a direction key is held
                if( ( speed = 150 * ( keyHoldTime / 200 ) * 2 ) > 420 )
                    speed = 420;

                // From -108 the hold timer needs 13 ticks of 25 to reach 200, so speed stays 150
                // until then, becomes 300, and is later capped at 420; the velocity is 25 times
                // that, from 3750 to 10500.
                if( speed < 150 )
                    speed = 150;

                // The key code tested here makes the speed negative, moving toward smaller x.
                if( isKeyDown( 131076 ) )
                    speed = -speed;

                playerSpeed = 25 * speed;
                keyHoldTime += 25;
                isMoving = true;
            }

            playerX += playerSpeed;

            if( playerX < playerMinX )
                playerX = playerMinX;

            if( playerX > playerMaxX )
                playerX = playerMaxX;

            // The camera aims to put the player 246723, about half of 493447, right of its left
            // edge.
            smoothScroll( playerX - 246723, false );
        }
    }

    /**
     * Eases cameraX toward the target clamped to the camera bounds, closing a nineteenth of the
     * remaining gap per step; e.g. a gap of 1900 shrinks by 100. Each call adds 25 to scrollAccum
     * and each step spends 12, or 24 when fast is set, so a call makes about two steps, or about
     * one with fast.
     */
    private static void smoothScroll( final int target, final boolean fast )
    {
        // Nothing accumulates while the camera sits exactly on the unclamped target.
        if( target != cameraX )
        {
            int l = 12;

            if( fast )
                l = 24;

            int t = target;

            if( t > cameraMaxX ) t = cameraMaxX;
            if( t < cameraMinX ) t = cameraMinX;

            scrollAccum += 25;

            while( scrollAccum > 0 )
            {
                cameraX += ( t - cameraX ) / 19;
                scrollAccum -= l;
            }
        }
    }

    /**
     * False if any blocked unit other than skip, in any chain, lies within 15420 of x and has a y
     * more than 15420 greater than y; true otherwise, including when every chain is empty.
     */
    private static boolean isPathClear( final int x, final int y, final int skip )
    {
        for( int i = 0; i < 3; i++ )
        {
            for( int index = unitHeads[ i ]; index >= 0; index = units[ index ].next )
            {
                if( index != skip && isBlocked( index ) && units[ index ].x - 15420 < x && units[ index ].x + 15420 > x
                        && units[ index ].y - 15420 > y )
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Scans the first 120 units, not the chains, for active units outside the blocked range whose
     * 15420 half-span overlaps x1 to x2. It returns the one with the largest y, with ties going to
     * the smaller x, or -1; e.g. units at (90000, 300000) and (100000, 300000) give the first.
     */
    private static int findTargetIndex( final int x1, final int x2 )
    {
        int target = -1;
        int lastY = 0;
        int lastX = x2 + 61680;

        for( int i = 0; i < 120; i++ )
        {
            if( units[ i ].active && !isInBlockedRange( units[ i ].slot ) &&
                    units[ i ].x + 15420 >= x1 && units[ i ].x - 15420 < x2 )
            {
                if( units[ i ].y > lastY )
                {
                    lastY = units[ i ].y;
                    lastX = units[ i ].x;
                    target = i;
                }
                else if( units[ i ].y == lastY && units[ i ].x < lastX )
                {
                    lastX = units[ i ].x;
                    lastY = units[ i ].y;
                    target = i;
                }
            }
        }

        return target;
    }

    /**
     * Draws the icon for the kind about to be fired above the unit that findTargetIndex picks
     * within 5140 of the player, at screen y (y - 134928) * 17 >> 16 plus 5.
     */
    private static void drawTargetIcon( final int x )
    {
        if( actor.kind >= 0 )
        {
            int target;

            if( ( target = findTargetIndex( playerX - 5140, playerX + 5140 ) ) >= 0 )
            {
                int cellY = ( ( units[ target ].y - 134928 ) * 17 >> 16 ) + 4 + 1;
                int unitImage;

                // While holding with no special shots owed, the icon shows the queued kind,
                // otherwise the actor's kind. Kinds 8, 9 and 12 flip between two images every 256
                // of gameTime, and kind 10 cycles seven images every 64. Other kinds map to 160
                // plus the kind, less 13 from 13 up; e.g. kind 15 gives 162.
                switch( unitImage = isHolding && specialShotCount == 0 ? nextUnit.kind : actor.kind )
                {
                    case 8:
                        unitImage = 169 + ( gameTime >> 8 & 1 );
                        break;
                    case 9:
                        unitImage = 171 + ( gameTime >> 8 & 1 );
                        break;
                    case 10:
                        unitImage = 160 + ( gameTime >> 6 ) % 7;
                        break;
                    case 12:
                        unitImage = 167 + ( gameTime >> 8 & 1 );
                        break;
                    default:
                    {
                        if( unitImage >= 13 )
                            unitImage -= 13;

                        unitImage += 160;
                        break;
                    }
                }

                drawSprite( unitImage, x, cellY, 17, 0 );
            }
        }
    }

    /**
     * Draws in layers: magnet beam, back walk sprite, the aim guide while launcherState is 1, the
     * overlay in state 2, the front arm sprite, and then the held unit, so later layers cover the
     * guide.
     */
    private static void drawPlayer()
    {
        int magnetLeft = magnetEndTime - gameTime;

        // blink during the last seconds of the magnet
        if( magnetActive && ( magnetLeft >= 3000 || ( magnetLeft >> 8 & 1 ) == 0 ) )
        {
            int beamY = ( playerY - 134928 ) * 17 >> 16;
            drawBeam( 0, beamY, 128, beamY, 5, 5, true, true );
        }

        int screenX = ( playerX - cameraX ) * 17 >> 16;
        int bodyFrame;

        // A walk cycle lasts while (gameTime - walkAnimTime) / 75 is 1 to 6, and moving right
        // advances one extra frame, wrapping 7 to 1. Otherwise the frame is 6 when moving left
        // faster than 500, 2 when moving right that fast, and 1 otherwise, so bodyFrame is always
        // 1 to 6.
        if( ( bodyFrame = ( gameTime - walkAnimTime ) / 75 ) <= 6 && bodyFrame >= 1 )
        {
            if( playerSpeed > 500 && ++bodyFrame > 6 )
            {
                bodyFrame = 1;
            }
        }
        else
        {
            int startFrame;

            if( playerSpeed < -500 )
            {
                startFrame = 6;
            }
            else
            {
                int movingRight = 0;

                if( playerSpeed > 500 )
                {
                    movingRight = 1;
                }

                startFrame = movingRight + 1;
            }

            bodyFrame = startFrame;
        }

        // A catch adds a vertical offset of 7 that shrinks by one every 40, e.g. 5 at 80 after the
        // catch; transition 3 takes it from 36 down to 0 over 1000 of currentTime, and transition
        // 10 from 0 up to 36.
        int lift = 7 - ( gameTime - catchTime ) / 40;

        if( screenState == 20 )
        {
            if( transitionType == 3 )
            {
                lift = ( 1000 - ( currentTime - transitionStart ) ) * 36 / 1000;
            }

            if( transitionType == 10 )
            {
                lift = ( currentTime - transitionStart ) * 36 / 1000;
            }
        }

        if( lift < 0 )
        {
            lift = 0;
        }

        int armFrame = -1;
        // This is taken before the switch rewrites bodyFrame, so heldOffsets is indexed by walk
        // frame 0 to 5.
        int offsetIndex = bodyFrame - 1;

        // split the walk frame into a back sprite and a front sprite
        switch( bodyFrame )
        {
            case 1:
                bodyFrame = 0;
                break;
            case 2:
                bodyFrame = 2;
                armFrame = 1;
                break;
            case 3:
                bodyFrame = 4;
                armFrame = 3;
                break;
            case 4:
                // Frame 4 has only a front sprite.
                bodyFrame = -1;
                armFrame = 5;
                break;
            case 5:
                bodyFrame = 7;
                armFrame = 6;
                break;
            case 6:
                bodyFrame = 9;
                armFrame = 8;
                break;
            default:
                break;
        }

        if( bodyFrame >= 0 )
        {
            drawSprite( 173 + bodyFrame, screenX - 19, 136 + lift, 20, 0 );
        }

        if( launcherState == 1 )
        {
            int lineStart = 0;
            int lineEnd = 0;
            int lineStep = 0;
            int clipLeft = 128;
            int clipRight = 0;
            int clipTop = 0;
            int blockedX = 0;
            int aimLeft = screenX - 4;
            int aimRight = screenX + 4;
            int aimY = 145 + lift;
            // Multiplying screen pixels by 3855 undoes the * 17 >> 16 scaling, since 17 * 3855 =
            // 65535.
            int worldLeft = cameraX + aimLeft * 3855;
            int worldRight = cameraX + aimRight * 3855;
            int target;

            // The first piece of the guide is clipped to end at the left edge of the first unit in
            // line.
            if( ( target = findTargetIndex( worldLeft, worldRight ) ) >= 0 )
            {
                clipLeft = ( units[ target ].x - 15420 - cameraX ) * 17 >> 16;
                setClip( 0, 0, clipLeft, 160 );
                blockedX = units[ target ].x - 15420 + 1;
            }

            drawSprite( 120, screenX + 1, aimY, 33, 0 );

            // draw the aim guide piece by piece, clipped above the units it passes
            while( target >= 0 && units[ target ].x - 15420 < worldRight )
            {
                int top = ( units[ target ].y - 134928 ) * 17 >> 16;
                top += 3;
                int nearest = -1;
                int nearestX = worldRight + 30840;

                // Looks for the nearest blocked unit to the right of the current target that
                // reaches past blockedX and has a clear path from its edge, to carry the guide on
                // from.
                for( int chain = 0; chain < 3; chain++ )
                {
                    for( int index = unitHeads[ chain ]; index >= 0; index = units[ index ].next )
                    {
                        if( isBlocked( index ) && units[ index ].x > units[ target ].x )
                        {
                            int edge = units[ index ].x - 15420;

                            if( units[ index ].y < units[ target ].y && units[ target ].x + 15420 > edge )
                            {
                                edge = units[ target ].x + 15420;
                            }

                            if( units[ index ].x + 15420 > blockedX && units[ index ].x < nearestX
                                    && isPathClear( edge + 10, units[ index ].y + 15420, index ) )
                            {
                                nearestX = units[ index ].x;
                                nearest = index;
                            }
                        }
                    }
                }

                if( nearest < 0 )
                {
                    nearest = -1;
                }

                // The segment ends at the target's right edge, or at the next unit's left edge
                // when that unit has the larger y; it starts 3 below the target's top and is drawn
                // only if it has positive width.
                if( nearest >= 0 )
                {
                    blockedX = units[ target ].x + 15420;

                    if( units[ nearest ].y > units[ target ].y )
                    {
                        blockedX = units[ nearest ].x - 15420;
                    }

                    if( ( clipRight = ( blockedX - cameraX ) * 17 >> 16 ) > clipLeft )
                    {
                        if( top < 0 )
                        {
                            top = 0;
                        }

                        setClip( clipLeft, top, clipRight - clipLeft, 160 - top );
                        drawSprite( 120, screenX + 1, aimY, 33, 0 );
                    }
                }
                else
                {
                    if( top < 0 )
                    {
                        top = 0;
                    }

                    clipRight = ( units[ target ].x + 15420 - cameraX ) * 17 >> 16;
                    setClip( clipLeft, top, clipRight - clipLeft, 160 - top );
                    drawSprite( 120, screenX + 1, aimY, 33, 0 );
                }

                // Each segment starts where the last one ended; the loop stops when no further
                // unit is found or it lies past worldRight.
                target = nearest;
                clipLeft = clipRight;
            }

            // The last piece covers the rest to the right, and the clip is then left at 0, 0, 128,
            // 152 for the drawing that follows.
            setClip( clipRight, 0, 128, 160 );
            drawSprite( 120, screenX + 1, aimY, 33, 0 );
            setClip( 0, 0, 128, 152 );
        }

        if( screenState == 2 )
        {
            drawPlayerOverlay();
        }

        if( armFrame >= 0 )
        {
            drawSprite( 173 + armFrame, screenX - 19, 136 + lift, 20, 0 );
        }

        int heldImage = -1;

        // Kind 12 is never drawn in the hands.
        if( screenState == 2 && ( isLaunching || isHolding ) && nextUnit.kind != 12 )
        {
            heldImage = nextUnit.image;
        }

        if( heldImage != -1 )
        {
            // Each walk frame holds two x, y pairs: entries 2 and 3 are drawn first, and entries 0
            // and 1 on top.
            drawSprite( heldImage, screenX + heldOffsets[ ( offsetIndex << 2 ) + 2 ], 136 + lift + heldOffsets[ ( offsetIndex << 2 ) + 3 ], 33, 0 );
            drawSprite( heldImage, screenX + heldOffsets[ offsetIndex << 2 ], 136 + lift + heldOffsets[ ( offsetIndex << 2 ) + 1 ], 33, 0 );
        }
    }

    private static void resetLauncher()
    {
        cancelAim();
        launcherState = 2;
        isHolding = false;
    }

    /**
     * Only an idle launcher in state 2 is armed, so a second call before the launch fires is
     * ignored.
     */
    private static void scheduleLaunch( int delay )
    {
        if( launcherState == 2 )
        {
            launcherState = 3;
            launchTime = gameTime + delay;
        }
    }

    /**
     * Moves the queued kind into the actor and queues a new one, then places the actor 19275 above
     * the player and marks it in flight; that blocks the automatic launch in updatePlayerPhysics
     * while isLaunching stays set.
     */
    private static void launchPlayer()
    {
        if( launcherState == 2 )
            return;

        if( launcherState == 3 )
            launcherState = 0;

        // An empty queue (kind -1) is filled first, so there is always a kind to fire.
        if( nextUnit.kind == -1 )
            setNextKind( chooseKind( false ) );

        // In priority order: a forced special fires the queued kind and queues kind 8; locked mode
        // fires and queues 12; owed special shots fire 12 and keep the queue unless it holds 12;
        // otherwise the queue advances normally.
        if( forceSpecialNext )
        {
            setShotKind( nextUnit.kind );
            setNextKind( 8 );
        }
        else if( lockedKindMode )
        {
            setShotKind( 12 );
            setNextKind( 12 );
        }
        else if( specialShotCount > 0 )
        {
            setShotKind( 12 );
            specialShotCount--;

            if( nextUnit.kind == 12 )
                setNextKind( chooseKind( false ) );
        }
        else
        {
            setShotKind( nextUnit.kind );
            setNextKind( chooseKind( false ) );
        }

        actor.state = 0;
        actor.x = playerX;
        actor.y = playerY - 19275;
        isLaunching = true;
        isHolding = false;
    }

    /**
     * Allocates the 24-item pool, all inactive, and the 72-entry slot array, and clears the
     * counters, queue ends and magnet; freeFallingItems releases the same arrays, so
     * updateFallingItems needs this first.
     */
    private static void initFallingItems()
    {
        itemIndex = 0;
        itemText = null;
        itemTimer = 0;
        itemCount = 0;
        itemSlots = new int[ 72 ];
        itemQueueHead = 0;
        itemQueueTail = 0;
        magnetActive = false;
        fallingItems = new FallingItem[ 24 ];

        for( int i = 0; i < 24; i++ )
        {
            fallingItems[ i ] = new FallingItem();
            fallingItems[ i ].active = false;
        }
    }

    private static void freeFallingItems()
    {
        for( int i = 0; i < 24; i++ )
        {
            fallingItems[ i ] = null;
        }

        fallingItems = null;
        itemSlots = null;
    }

    /**
     * With zero steps, an item drops 10000 straight down. Otherwise x moves 25 per step and y
     * comes from itemCurveY, and items of any type but 6 reflect off walls at cameraMinX + 21202
     * and cameraMaxX + 493447 - 21202 when heading toward them within 100.
     */
    private static void moveFallingItem( FallingItem item, int steps )
    {
        if( steps == 0 )
        {
            item.y += 10000;
            return;
        }

        int x = item.x + 25 * steps;
        int speedX = item.speedX;
        int bounce = 0;
        int originX = item.originX;

        // bounce off the sides of the camera range
        if( item.type != 6 )
        {
            if( x + 100 >= cameraMaxX + 493447 - 21202 && speedX > 0 )
            {
                // The bounce mirrors originX about the wall, e.g. wall 500000 and originX 450000
                // give 550000, so the path continues reflected.
                int shift = ( x = cameraMaxX + 493447 - 21202 ) - item.originX;
                item.speedX = -speedX;
                item.originX += 2 * shift;
            }
            else if( x - 100 <= cameraMinX + 21202 && speedX < 0 )
            {
                int shift = ( x = cameraMinX + 21202 ) - item.originX;
                item.speedX = -speedX;
                item.originX += 2 * shift;
            }
        }

        // This tick's y uses the originX and speedX read before any bounce; the mirrored values
        // apply from the next call.
        int y = itemCurveY( originX, item.originY, speedX, item.curve, x );
        item.x = x;
        item.y = y;

        // A trail effect is added every other frame, type 10 for kinds below 15 and 11 otherwise.
        if( ( frameCounter & 1 ) == 0 )
        {
            int small = 0;

            if( item.kind < 15 )
            {
                small = 1;
            }

            spawnEffect( x, y, 11 - small, 0, 0 );
        }
    }

    /**
     * For each active item: once it comes within 53970 of playerY, it is caught if the magnet is
     * on or it is within 75173 of playerX, and otherwise falls on until y passes 720896, when it
     * is dropped. Items still above that height animate every 75 of gameTime if their kind is 15
     * to 19. After the loop, the magnet expires and effects are updated.
     */
    private static void updateFallingItems()
    {
        int catchRange = 75173;
        FallingItem[] items = fallingItems;

        for( int i = 0; i < 24; i++ )
        {
            FallingItem item;

            if( ( item = items[ i ] ).active )
            {
                // Steps scale speedX by 12 / 16384 with flooring; e.g. 4096 gives 3, and -1 gives
                // -1.
                int steps = item.speedX * 12 >> 14;

                if( item.y >= playerY - 53970 )
                {
                    if( !magnetActive && ( item.x < playerX - catchRange || item.x > playerX + catchRange ) )
                    {
                        if( item.y > 720896 )
                        {
                            item.active = false;
                        }
                    }
                    else
                    {
                        // catchTime drives the vertical offset in drawPlayer.
                        collectItem( i );
                        item.active = false;
                        catchTime = gameTime;
                        spawnEffect( item.x, item.y, 13, 0, 0 );
                    }
                }
                else if( item.kind == 15 )
                {
                    if( gameTime > fallingItems[ i ].nextFrameTime )
                    {
                        item.frame++;

                        // Frame 120 goes back to 114, looping frames 114 to 119.
                        if( item.frame == 120 )
                        {
                            item.frame -= 6;
                        }

                        item.nextFrameTime = gameTime + 75;
                    }
                }
                else if( item.kind >= 16 && item.kind <= 19 && gameTime > item.nextFrameTime )
                {
                    item.frame++;

                    // Kinds 16 to 19 loop in blocks of four aligned to 98; e.g. 101 steps to 102
                    // and goes back to 98.
                    if( ( item.frame - 98 ) % 4 == 0 )
                    {
                        item.frame -= 4;
                    }

                    item.nextFrameTime = gameTime + 75;
                }

                // In screen state 20 items move straight down by speedX; movement still runs for
                // an item caught or dropped this tick.
                if( screenState == 20 )
                {
                    item.y += item.speedX;
                }
                else
                {
                    moveFallingItem( item, steps );
                }
            }
        }

        if( gameTime > magnetEndTime )
        {
            magnetActive = false;
        }

        updateEffects();
    }
}
