import com.nokia.mid.ui.FullCanvas;
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Font;

/**
 * Game canvas whose static state holds the unit pool (120 nodes in units), three lane heads in
 * laneHeads and the path data. All methods shown are static, so there is one game at a time.
 */
public final class GameCanvas extends FullCanvas implements Runnable
{

    public static short[][] spriteTable;
    public static short[][] levelData = new short[142][];
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    public static int clipY = 0;
    public static int clipWidth = 128;
    public static int blinkTimer;
    public static int frameTime;
    public static int cursorMoveTime;
    public static boolean resourcesLoaded;
    public static int loadingDots;
    public static int keyQueueSize = 0;
    public static boolean frameDrawn;
    public static ByteArrayOutputStream byteOut;
    public static boolean playing;
    public static boolean isPlaying;
    public static int promptEntry;
    public static int promptPage;
    public static int[] highScoreTable;
    public static String[] highScoreNames;
    public static short[] lineOffsets = new short[140];
    public static short[] glyphRuns = new short[80];
    public static String savedText;
    public static int menuPage;
    public static int pauseFlag;
    public static String hint;
    public static int width;
    public static int gold;
    public static byte[] gameData;
    public static String bossName;
    public static MapNode[] units;
    public static int[] laneHeads;
    public static int insertStartTime;
    public static int insertOffsetX;
    public static int insertOffsetY;
    public static boolean followMode;
    public static int focusUnit;
    public static int lastType;
    public static int[] typeCounts;
    public static int nearEndProgress;
    public static int[] speedTable;
    public static int bossPhase;
    public static byte[] drawOrder;
    public static int shooterY;
    public static int shooterX;
    public static int shooterState;
    public static int pitch;
    public static int shooterMinX;
    public static int shooterMaxX;
    public static int shooterStartX;
    public static int shooterLoadTime;
    public static int cameraSpeed;
    public static short[] tileMap;
    public static int offsetA;
    public static int recoilTime;
    public static String bannerText;
    public static int costCap;
    public static int costHigh;
    public static int costMid;
    public static int costLow;
    public static int randomBias;
    public static byte[] enabledTypes;
    public static int dialogMaxChain;
    public static int difficulty;
    public static int removedCount;
    public static int burstCount;
    public static int chainCount;
    public static int cameraOffset;
    public static int costHighPos;
    public static int costMidPos;
    public static boolean chainNearEnd;
    public static int alertTime;
    public static int[] pathPoints;
    public static int pathEnd;
    public static int pathLength;
    public static int gameMode;
    public static int flashEnd;
    public static int baseLevel;
    public static int nearEndLane;
    public static boolean chainAtEnd;
    public static int gameTicks;
    public static int frameCounter;
    public static boolean unitsFull;
    public static boolean demoMode;
    public static boolean altEndState;
    public static byte[] auxBytes;

    // Draws the visible units of one layer. A unit in states 1..3 is drawn
    // last, on top of the others.
    private static void drawLayer(boolean front)
    {
        byte topNode = -1;
        MapNode[] localUnits = units;
        byte[] order = drawOrder;
        // cameraOffset is scaled by 17 and shifted down 16 bits to get a pixel offset. For
        // example, a cameraOffset of 65536 gives 17 pixels.
        int offset = cameraOffset * 17 >> 16;

        // The loop visits all 120 pool slots in the order given by drawOrder, so drawOrder must
        // hold a valid pool index for each of them.
        for (int i = 0; i < 120; i++)
        {

            byte slot = order[i];
            MapNode unit = localUnits[slot];

            // A node is drawn only when its visible flag is set and its soft-block test
            // matches the layer being drawn. Each node therefore lands in exactly one of the two
            // layers.
            if (!unit.visible || isInSoftBlock(slot) != front)
                continue;

            int x = unit.screenX - offset;
            int y = unit.screenY;

            // This culls anything outside the area from -8..128 horizontally and -8..112
            // vertically. The 8 pixel margin keeps partly visible sprites.
            if (x < -8 || x > 128 || y < -8 || y > 112)
                continue;

            if (unit.type == 7)
            {
                drawSprite(unit.sprite, x, y, 20, 0);
            }
            else if (unit.state >= 1 && unit.state <= 3)
            {
                // Only one node in states 1..3 is remembered. If several qualify, the last one in
                // lane order wins and the earlier ones are not drawn at all.
                topNode = slot;
            }
            else
            {
                drawSprite(unit.sprite, x, y, 20, 0);
            }
        }

        if (topNode >= 0)
        {
            MapNode unit = localUnits[topNode];
            int x = unit.screenX - offset;
            int y = unit.screenY;
            drawSprite(unit.sprite, x, y, 20, 0);
        }
    }

    // Distance between two nodes by following the chain list.
    // Returns -1 if target isn't reachable from the start of the chain.
    private static int depthOf(int head, int target)
    {
        // laneHeads[head] is the first node of the lane, or negative when the lane is empty. In
        // that case the loop never runs and -1 is returned.
        int node = laneHeads[head];
        MapNode[] localUnits = units;
        int depth = 0;

        while (node >= 0)
        {
            if (target == node) return depth;
            node = localUnits[node].next;
            depth++;
        }

        return -1;
    }

    // Speed of a node. In mode 2 it is recomputed every fourth frame from the
    // node's type, its path position and the node in front of it.
    private static int computeCost(int head, int node, int prev)
    {
        MapNode[] localUnits = units;

        // Outside mode 2, or on three of every four frames, the stored cost is returned unchanged.
        // This keeps the speed stable between updates.
        if (difficulty == 2 && (frameCounter & 3) == 0)
        {

            int laneHead = laneHeads[head];

            // An empty lane moves at speed 0.
            if (laneHead < 0) return 0;

            int highPos = costHighPos;
            int midPos = costMidPos;
            int cost = 0;
            // The previous node counts as chained when there is none, or when this node is the
            // lane head. The head therefore always takes the group branches below.
            boolean prevChained = node == laneHead || prev < 0 || localUnits[prev].chained;

            if (gameTicks < flashEnd && gameMode == 1)
            {
                // While the flash window is open in game mode 1, only the path-end node of a
                // chained group gets speed. It blends three quarters of its old cost with
                // baseLevel. Every other node gets 0.
                if (prevChained && node == findPathEnd(head))
                    cost = localUnits[node].cost * 3 + baseLevel >> 2;
            }
            else if (localUnits[node].type == 7)
            {
                int t = localUnits[node].time;
                int curve;

                // This is a piecewise-linear speed curve over the path position t. It runs from
                // costCap down to costHigh before highPos (costHighPos), down to costMid before
                // midPos (costMidPos), then to costLow at pathEnd. The divisions assume 0 <
                // highPos < midPos < pathEnd.
                if (t < highPos)
                {
                    int span = costCap - costHigh;
                    curve = costHigh + span * (highPos - t) / highPos;
                }
                else if (t < midPos)
                {
                    int span = costHigh - costMid;
                    curve = costMid + span * (midPos - t) / (midPos - highPos);
                }
                else
                {
                    int span = costMid - costLow;
                    curve = costLow + span * (pathEnd - t) / (pathEnd - midPos);
                }

                if (gameTicks < flashEnd) curve = baseLevel;
                // The new cost is three parts old cost and one part curve. For example, an old
                // cost of 100 with a curve of 40 gives (300+40)>>2 = 85.
                cost = localUnits[node].cost * 3 + curve >> 2;
            }
            else if (prevChained && prev >= 0)
            {
                // A group stands still when it cannot pull back to the one ahead. That happens
                // when the types don't match, when either node is being freed (state 6), or when
                // the two are closer than 15420 apart on the path.
                if ((localUnits[prev].type != 7 && !sameKind(localUnits[prev].type, localUnits[node].type))
                        || localUnits[prev].state == 6
                        || localUnits[node].state == 6
                        || localUnits[node].time - localUnits[prev].time < 15420)
                {
                    cost = 0;
                }
                else if (localUnits[prev].type == 7)
                {
                    // A negative cost makes the group move backwards, towards the group in front.
                    cost = -(costHigh << 1);
                }
                else
                {
                    cost = -(costHigh << 1);
                    // While a burst of more than one is running, the backward pull is 1.5 times as
                    // strong.
                    if (burstCount > 1) cost = cost * 3 >> 1;
                }
            }
            else
            {
                cost = localUnits[laneHead].cost;
            }

            // The result is clamped to the range -2*costCap..costCap. Backward movement may
            // therefore be twice as fast as forward.
            if (cost > costCap) cost = costCap;
            if (cost < -2 * costCap) cost = -2 * costCap;
            return cost;
        }

        return localUnits[node].cost;
    }

    // Speed used while a unit is being inserted, taken from the speed table by
    // the time since the last hit.
    private static int insertSpeed()
    {
        int age = gameTicks - insertStartTime;

        // After 256 ticks the insertion speed settles at the full node spacing of 30840.
        if (age >= 256)
            return 30840;

        // scale age into a speed index
        int idx = (age << 3) >> 8;
        return speedTable[idx];
    }

    // Moves the chain of a lane along the path by `speed`, closing gaps between
    // groups that have met. Returns the path position of the last node moved.
    private static int advanceLane(int head, int speed)
    {
        int previous = -1;
        MapNode[] localUnits = units;
        int first = laneHeads[head];

        // For an empty lane the reported path position is 0.
        if (first < 0) return 0;

        int baseDepth = localUnits[first].depth;
        int x = localUnits[first].x;
        int y = localUnits[first].y;
        int groupSpeed = localUnits[first].cost;
        int totalMoved = localUnits[first].time;
        int relDepth = 0;
        // Moving forward, the path search starts from the segment after the head's current one.
        // Moving backward, it starts on the current segment.
        if (speed >= 0)
        {
            baseDepth++;
        }
        int node = first;

        while (node >= 0)
        {
            int next = localUnits[node].next;

            if (units[node].state >= 1 && units[node].state < 3)
            {
                if (focusUnit < 0)
                {
                    localUnits[node].state = 3;
                }

                // previous is -1 when the first node is in states 1 or 2, so this branch assumes
                // the lane head is never mid-insertion.
                if (!localUnits[previous].chained)
                {
                    // node being inserted: advance at the insertion speed
                    speed = insertSpeed() << 1;
                }
            }
            else
            {
                // advancePath returns -1 when the node moves past the end of the path.
                baseDepth = advancePath(node, baseDepth, x, y, speed);
                totalMoved += speed;
                if (baseDepth == -1)
                {
                    // the node ran off the end of the path
                    if (difficulty != 4 && speed >= 0)
                    {
                        if (difficulty != 3)
                        {
                            chainAtEnd = true;
                        }
                        if (node == first)
                        {
                            // The head is parked on the second-to-last path point before it is
                            // freed. pathPoints stores x,y pairs, hence the shift by 1.
                            localUnits[node].x = pathPoints[(pathLength - 2) << 1];
                            localUnits[node].y = pathPoints[((pathLength - 2) << 1) + 1];
                            localUnits[node].depth = pathLength - 2;
                            freeUnit(head);
                        }
                        else
                        {
                            localUnits[node].next = -1;
                            localUnits[node].active = false;
                        }
                        if (node == focusUnit)
                        {
                            focusUnit = -1;
                            return totalMoved;
                        }
                    }

                    return totalMoved;
                }
                x = localUnits[node].x;
                y = localUnits[node].y;
                if (speed < 0)
                {
                    baseDepth = localUnits[node].depth + 1;
                }
                // Every following node keeps one full spacing (30840) behind the node before it,
                // so positions along a group differ by exactly that amount.
                speed = 30840;
                localUnits[node].time = totalMoved;
            }
            // carry the group's speed
            localUnits[node].cost = groupSpeed;

            if (node == focusUnit)
            {
                if (followMode)
                {
                    steerTowardTarget(next);
                }
                else
                {
                    steerTowardTarget(previous);
                }
            }

            if (next < 0)
            {
                break;
            }

            // a new group starts after this node: move it and join it to this one once they meet
            if (localUnits[node].chained)
            {
                int curSpeed = 0;
                int leadIdx = node;
                int trailIdx = next;

                // A node being inserted on either side of the gap is skipped. In that case the gap
                // is measured against twice the insertion speed instead of the full spacing.
                if (units[node].state >= 1 && units[node].state < 3)
                {
                    curSpeed = insertSpeed();
                    leadIdx = previous;
                }
                else if (units[next].state >= 1 && units[next].state < 3)
                {
                    curSpeed = insertSpeed();
                    trailIdx = localUnits[next].next;
                }

                groupSpeed = computeCost(head, trailIdx, node);
                // The per-frame step is 25 times the cost. computeCost caps it at 25*costCap
                // forward and 50*costCap backward.
                speed = 25 * groupSpeed;
                char groupsMeet = 0;
                x = localUnits[trailIdx].x;
                y = localUnits[trailIdx].y;
                totalMoved = localUnits[trailIdx].time;
                if (speed < 0)
                {
                    baseDepth = localUnits[trailIdx].depth;
                }
                else
                {
                    baseDepth = localUnits[trailIdx].depth + 1;
                }
                if (curSpeed > 0)
                {
                    groupsMeet = (speed + (localUnits[trailIdx].time - localUnits[leadIdx].time) <= (curSpeed << 1)) ? (char) 1 : (char) 0;
                }
                else
                {
                    groupsMeet = (speed + (localUnits[trailIdx].time - localUnits[leadIdx].time) <= 30840) ? (char) 1 : (char) 0;
                }

                // groupsMeet is set when the gap after this step is no more than one spacing, meaning
                // the groups touch.
                if (groupsMeet != 0)
                {
                    localUnits[node].chained = false;
                    // Two matching types meeting without an insertion are marked state 7 on the
                    // lead node.
                    if (curSpeed == 0 && sameKind(units[leadIdx].type, localUnits[trailIdx].type))
                    {
                        localUnits[leadIdx].state = 7;
                    }

                    // The trailing group's size is counted up to and including its own chained
                    // node.
                    int groupSize = 0;
                    for (int n = trailIdx; n >= 0; n = localUnits[n].next)
                    {
                        groupSize++;
                        if (localUnits[n].chained)
                        {
                            break;
                        }
                    }

                    // The joined speed is the mean of both groups' speeds, weighted by node count.
                    // relDepth+1 is the number of nodes in the lead group visited so far.
                    int newCost = (localUnits[leadIdx].cost * (relDepth + 1)
                            + localUnits[trailIdx].cost * groupSize) / (1 + relDepth + groupSize);
                    int step = 25 * groupSpeed;

                    if (curSpeed == 0)
                    {
                        if (newCost < 0)
                        {
                            speed = localUnits[trailIdx].time + step - localUnits[leadIdx].time - 30840;
                        }
                        else
                        {
                            speed = 0;
                        }
                    }
                    else if (newCost < 0)
                    {
                        speed = localUnits[trailIdx].time + step - localUnits[leadIdx].time - (curSpeed << 1);
                    }
                    else
                    {
                        speed = 0;
                    }

                    // When the joined group still moves backwards, the walk restarts from the node
                    // that links to the lead. The merged speed is then applied to the earlier
                    // nodes as well.
                    if (speed < 0)
                    {
                        // the joined groups move back: restart from the linked node
                        groupSpeed = newCost;
                        int plIdx = findLinkIndex(head, leadIdx);
                        x = localUnits[plIdx].x;
                        y = localUnits[plIdx].y;
                        totalMoved = localUnits[plIdx].time;
                        // This test is always true here, so baseDepth stays on the current
                        // segment.
                        if (speed < 0)
                        {
                            baseDepth = localUnits[plIdx].depth;
                        }
                        else
                        {
                            baseDepth = localUnits[plIdx].depth + 1;
                        }
                        node = plIdx;
                        relDepth = depthOf(head, plIdx);
                        continue;
                    }

                    localUnits[findLinkIndex(head, leadIdx)].cost = newCost;
                    x = localUnits[leadIdx].x;
                    y = localUnits[leadIdx].y;
                    if (curSpeed > 0)
                    {
                        speed = curSpeed << 1;
                    }
                    else
                    {
                        speed = 30840;
                    }
                    baseDepth = localUnits[leadIdx].depth;
                    if (speed >= 0)
                    {
                        baseDepth++;
                    }
                    totalMoved = localUnits[leadIdx].time;
                }
            }
            relDepth++;
            previous = node;
            node = next;
        }
        return totalMoved;
    }

    // Slides the unit `inserted` towards its place beside the focus unit and
    // settles it on the path once it arrives or the insertion time runs out.
    private static void steerTowardTarget(int inserted)
    {
        MapNode[] localUnits = units;
        int idx = focusUnit;
        int ux = localUnits[idx].x;
        int uy = localUnits[idx].y;
        int targetX = ux + insertOffsetX;
        int targetY = uy + insertOffsetY;
        int destTime;

        // The inserted unit aims one spacing ahead of or behind the focus unit, depending on
        // followMode.
        if (followMode)
        {
            destTime = localUnits[idx].time + 30840;
            advancePath(inserted, localUnits[idx].depth + 1, ux, uy, 30840);
        }
        else
        {
            destTime = localUnits[idx].time - 30840;
            advancePath(inserted, localUnits[idx].depth, ux, uy, -30840);
        }

        int goalX = localUnits[inserted].x;
        int goalY = localUnits[inserted].y;
        int deltaX = goalX - targetX;
        int deltaY = goalY - targetY;
        // The distance is reduced by 8 bits before squaring to keep the products within int range.
        int moveX = deltaX >> 8;
        int moveY = deltaY >> 8;
        int stepX;
        int stepY;

        if (moveX == 0)
        {
            stepX = 0;
            if (moveY >= 0)
            {
                stepY = 5000;
            }
            else
            {
                stepY = -5000;
            }
        }
        else if (moveY == 0)
        {
            stepY = 0;
            if (moveX >= 0)
            {
                stepX = 5000;
            }
            else
            {
                stepX = -5000;
            }
        }
        else
        {
            // The step length is kept near 5000 in each direction. The >>4 on the root matches the
            // units of the shifted deltas.
            int d = sqrt(moveX * moveX + moveY * moveY) >> 4;

            if (d != 0)
            {
                stepX = 5000 * moveX / d;
                stepY = 5000 * moveY / d;
            }
            else
            {
                stepX = 0;
                stepY = 0;
            }
        }
        int newX = targetX + stepX;
        int newY = targetY + stepY;
        // These clamps stop the step from overshooting the goal on either axis.
        if (targetX <= goalX && newX > goalX) newX = goalX;
        if (targetX >= goalX && newX < goalX) newX = goalX;
        if (targetY <= goalY && newY > goalY) newY = goalY;
        if (targetY >= goalY && newY < goalY) newY = goalY;

        localUnits[inserted].x = newX;
        localUnits[inserted].y = newY;
        insertOffsetX = newX - ux;
        insertOffsetY = newY - uy;

        // The && binds tighter than ||. The unit settles when it has arrived and 256 ticks have
        // passed, or when 384 ticks have passed no matter where it is.
        if (newX == goalX && newY == goalY && gameTicks - insertStartTime >= 256 || gameTicks - insertStartTime >= 384)
        {
            if (localUnits[inserted].seed == 0)
            {
                // The seed is kept in the range 0..48461. A Java % can be negative, so the next
                // line corrects it.
                localUnits[inserted].seed = (destTime - localUnits[inserted].time) % 48462;

                if (localUnits[inserted].seed < 0) localUnits[inserted].seed = localUnits[inserted].seed + 48462;
            }

            localUnits[inserted].time = destTime;
            localUnits[inserted].state = 3;
            focusUnit = -1;
        }
    }

    // Per-frame update of the three lanes: moves each chain, joins a lane's
    // chain to the previous lane's in modes 2 and 3, and tracks how close the
    // chains are to the end of the path.
    private static void updateLanes()
    {
        int prevLane = -1;
        int progress = 0;

        // These flags are reset each frame and then set again by the lane updates below.
        chainAtEnd = false;
        chainNearEnd = false;
        nearEndLane = -1;
        nearEndProgress = 0;

        // The lanes are processed in turn starting with the leading one. prevLane is the lane
        // updated just before the current one.
        int lane = findLeadingUnit();
        if (lane < 0) return;

        for (int i = 0; i < 3; i++)
        {
            int head = laneHeads[lane];

            // A head outside the pool range 0..119 counts as an empty lane.
            if (head < 0 || head >= 120)
            {
                lane = (lane + 1) % 3;
                continue;
            }

            int levelSpeed = computeCost(lane, head, -1);
            progress = 25 * levelSpeed;

            // assign computed speed to the first unit so advanceLane can use it
            units[head].cost = levelSpeed;
            progress = advanceLane(lane, progress);

            // In mode 4, a mark appears whenever the masked phase bits are zero. Every fifth such
            // event produces a pulse instead.
            if (difficulty == 4 && (extractPhaseCode() & 0x78) == 0)
            {
                if (++bossPhase == 5)
                {
                    pulseAt(units[head].x, units[head].y);
                    bossPhase = 0;
                }
                else
                {
                    markAt(units[head].x, units[head].y);
                }
            }

            // attach the previous lane's chain behind the tail of this one
            if ((difficulty == 2 || difficulty == 3) && prevLane >= 0 && laneHeads[prevLane] >= 0)
            {
                int tail = head;

                while (tail >= 0)
                {
                    int next = (units)[tail].next;

                    if (next < 0) break;

                    tail = next;
                }

                if (canChain(tail, laneHeads[prevLane]))
                {
                    int nextHead = laneHeads[prevLane];

                    // The previous lane's head is skipped by linking past it and then freed through
                    // trimChain(prevLane, 0). Its followers are spliced after this lane's tail.
                    units[tail].next = units[nextHead].next;
                    trimChain(prevLane, 0);
                    laneHeads[prevLane] = -1;
                    units[tail].chained = true;
                }
            }

            // In mode 2, being within 262144 of pathEnd raises an alert. The lane closest to the
            // end is recorded in nearEndLane.
            if (progress > pathEnd - 262144 && difficulty == 2)
            {
                chainNearEnd = true;

                if (alertTime == 0) alertTime = gameTicks + 100;

                if (progress > nearEndProgress)
                {
                    nearEndProgress = progress;
                    nearEndLane = lane;
                }
            }

            prevLane = lane;
            lane = (lane + 1) % 3;
        }

        if ((frameCounter & 3) == 0) updateQueuedUnits();

        // Reaching the end of the path in mode 2 ends the game. altEndState chooses state 5 over
        // state 3.
        if (difficulty == 2 && chainAtEnd)
        {
            if (altEndState)
            {
                setGameState(5);
                return;
            }

            setGameState(3);
        }
    }

    // Assign a node type and set its sprite; also updates per-type counters.
    private static void setUnitType(int node, int type)
    {
        (units)[node].type = type;

        switch (type)
        {
            case 7:
            case 12:
                (units)[node].sprite = 22;
                break;

            case 10:
                (units)[node].sprite = 42;
                break;

            case 11:
                (units)[node].sprite = 62;
                break;

            // Only types 0..6 fall here, since 7, 10, 11 and 12 are handled above. typeCounts counts
            // nodes per type and must have an entry for each.
            default:
                (units)[node].sprite = 15 + type;
                typeCounts[type] = typeCounts[type] + 1;
                break;
        }
    }

    // Count currently active nodes.
    private static int countActive()
    {
        MapNode[] localList = units;
        int i = 0;
        int activeCount = 0;

        for (i = 0; i < 120; )
        {
            if (localList[i++].active) activeCount++;
        }

        return activeCount;
    }

    // Takes a free node and puts it into the lane `head`, either as the new
    // head or after the node `dist` steps along the chain. Returns its index,
    // or -1 when none is free or too many nodes are active.
    private static int allocUnit(int head, int dist, int type, boolean chain)
    {
        MapNode[] localUnits = units;
        int node = 0;

        // The search takes the first inactive slot. If none is found, node ends at 120 and -1 is
        // returned.
        while (node < 120)
        {
            if (!localUnits[node].active)
            {
                int next = laneHeads[head];

                if (dist != 0 || chain)
                {
                    int idx = next;
                    // With chain set, the walk goes dist steps, otherwise dist-1. A chain shorter
                    // than that returns -1 before any link is changed.
                    int n = chain ? dist : dist - 1;
                    int i = 0;
                    for (; i < n; i++)
                    {
                        if (idx < 0) return -1;
                        idx = localUnits[idx].next;
                    }

                    if (idx >= 0)
                    {
                        MapNode prevNode = localUnits[idx];
                        int followNode = (prevNode).next;
                        prevNode.next = node;
                        localUnits[node].next = followNode;
                        localUnits[node].chained = false;
                        localUnits[node].cost = prevNode.cost;
                        localUnits[node].time = 0;
                        // The seed is kept in the range 0..96924 because randomNonNegative is
                        // never negative.
                        localUnits[node].seed = (randomNonNegative() % 96925);
                        if (chain)
                        {
                            // When inserting after a group's last node, the group-end mark moves
                            // to the new node.
                            if (prevNode.chained)
                            {
                                prevNode.chained = false;
                                localUnits[node].chained = true;
                            }
                        }
                        else
                        {
                            if (followNode >= 0)
                            {
                                // The new node is placed one spacing behind the node that now
                                // follows it and takes its speed.
                                localUnits[node].time = localUnits[followNode].time - 30840;
                                localUnits[node].cost = localUnits[followNode].cost;
                            }

                            if (prevNode.chained)
                            {
                                prevNode.chained = true;
                                localUnits[node].chained = false;
                            }
                        }
                    }
                }
                else
                {
                    if (next >= 0)
                    {
                        localUnits[node].x = localUnits[next].x;
                        localUnits[node].y = localUnits[next].y;
                    }

                    (localUnits)[node].next = next;
                    (localUnits)[node].chained = false;
                    (localUnits)[node].depth = 0;
                    (localUnits)[node].time = 0;
                    (localUnits)[node].seed = 0;
                    (laneHeads)[head] = node;
                }

                localUnits[node].state = 0;
                (localUnits)[node].type = type;
                (localUnits)[node].active = true;
                (localUnits)[node].depth = 0;
                setUnitType(node, type);
                break;
            }
            node++;
        }
        // This check runs after the node has been linked in. At 110 or more active nodes the game
        // pauses and -1 is returned even though a node was placed.
        if (countActive() >= 110)
        {
            unitsFull = true;
            return -1;
        }
        if (node >= 120) return -1;
        return node;
    }

    // Free the node at the top of head's chain.
    private static void freeUnit(int head)
    {
        int node = laneHeads[head];
        MapNode unit = units[node];
        int type = unit.type;

        // The caller must ensure the lane is not empty, because node is used as an index without a
        // check.
        laneHeads[head] = unit.next;
        unit.cost = 0;
        unit.next = -1;
        unit.state = 6;

        if (node == focusUnit)
        {
            // If the freed head was the focus unit, its successor settles into state 3 so the
            // insertion ends.
            int next = laneHeads[head];
            if (next >= 0)
            {
                units[next].state = 3;
            }

            focusUnit = -1;
        }

        // Types 0..6 are counted in typeCounts. In mode 2, type 7 triggers a release effect at its
        // position.
        if (type >= 0 && type <= 6)
        {
            typeCounts[type]--;
            return;
        }
        if (unit.type == 7 && difficulty == 2)
        {
            releaseAt(unit.x, unit.y);
        }
    }

    // Remove the node that follows `node` from the chain.
    private static void unlinkUnit(int node)
    {
        MapNode[] localList = units;
        // The caller must ensure a follower exists, because nextIdx is used as an index before it
        // is checked.
        int nextIdx = localList[node].next;
        MapNode removed = localList[nextIdx];
        localList[node].next = removed.next;

        (localList)[node].chained = removed.next >= 0;

        if (nextIdx == focusUnit)
        {
            int reset = followMode ? removed.next : node;
            if (reset >= 0)
            {
                localList[reset].state = 3;
            }
            focusUnit = -1;
        }

        if (nextIdx >= 0)
        {
            removed.cost = 0;
            removed.next = -1;
            removed.state = 6;

            int type = removed.type;

            if (type >= 0 && type <= 6)
            {
                typeCounts[type] = typeCounts[type] - 1;
            }
            else if (removed.type == 7)
            {
                releaseAt(removed.x, removed.y);
            }

            // Removals are counted in removedCount, except in demo mode.
            if (!demoMode) removedCount = removedCount + 1;
        }
    }

    // Removes the head of a lane (total == 0) or the node after the one
    // `total` steps along the chain.
    private static void trimChain(int head, int total)
    {
        MapNode[] localList = units;
        int node = 0;
        int i = 0;
        int laneHead;

        if (total == 0)
        {
            freeUnit(head);
        }
        else
        {

            node = laneHeads[head];
            // The lane head is the node whose speed is boosted below.
            laneHead = node;


            for (i = 0; i < total - 1 && node >= 0; i++)
            {
                node = localList[node].next;
            }

            if (node >= 0)
            {
                unlinkUnit(node);

                // Removing the node after a trailing type-7 node leaves that type-7 node at the
                // tail. The lane head is then freed as well.
                if (localList[node].type == 7 && localList[node].next < 0)
                {
                    freeUnit(head);
                }
                else if (localList[node].next >= 0)
                {
                    // Any other removal in the middle speeds the head up by half, capped at
                    // costCap.
                    localList[laneHead].cost = localList[laneHead].cost * 3 / 2;

                    if (localList[laneHead].cost > costCap)
                    {
                        localList[laneHead].cost = costCap;
                    }
                }
            }
        }
        // The pause lifts only below 95 active nodes. The gap between 95 and 110 keeps the pause
        // from flickering.
        if (unitsFull && countActive() < 95)
        {
            unitsFull = false;
        }
    }

    // Returns true if two types match for chaining; type 10 matches any type but 7.
    private static boolean sameKind(int a, int b)
    {
        if (a == 7 || b == 7) return false;

        if (a == 10 || b == 10) return true;

        if (a == b) return true;

        return false;
    }

    // Looks for a run of at least three matching nodes in the lane that
    // contains `target`; if found, hands it to removeMatch and returns true.
    private static boolean tryMerge(int head, int target, boolean hitTarget)
    {
        MapNode[] localUnits = units;
        int sameCount = 1;
        int i = 0;
        int runStart = 0;
        int node = laneHeads[head];
        boolean hasTarget = false;
        int next;

        if (target == node)
        {
            hasTarget = true;
        }

        // The target check above runs before the empty-lane test. For an empty lane, false is
        // returned without touching the counters.
        if (node < 0) return false;

        while (node >= 0)
        {
            hasTarget |= node == target;
            next = localUnits[node].next;

            if (next < 0) break;

            // extend the run while neighbours match and are not being inserted
            if (sameKind(localUnits[node].type, localUnits[next].type) && (localUnits[node].state < 1 || localUnits[node].state >= 3) && (!localUnits[node].chained || canChain(node, next)))
            {
                sameCount++;
                i++;
            }
            else if (hasTarget) break;
            else
            {
                sameCount = 1;
                i++;
                runStart = i;
            }
            node = next;
        }

        // A miss resets chainCount and burstCount, so a combo only continues through repeated
        // matches.
        if (!hasTarget || sameCount < 3)
        {
            chainCount = 0;
            burstCount = 1;
            return false;
        }
        removeMatch(head, runStart, sameCount, hitTarget, localUnits[target].x, localUnits[target].y);
        return true;
    }

    // Picks a random enabled type. The last type is repeated with a chance of
    // randomBias/1000; otherwise up to ten draws try to get a different one.
    private static int pickWeightedType()
    {
        int pick = 0;
        boolean hasAlternative = false;

        if (lastType != -1 && randomNonNegative() % 1000 < randomBias)
        {
            return lastType;
        }

        // With no enabled type other than the last one, a single draw is taken and may repeat it.
        for (int attempt = 0; attempt < 10; attempt++)
        {
            int total = 0;

            for (int i = 0; i < 20; i++)
            {

                if (enabledTypes[i] != 0)
                {

                    if (i != lastType)
                    {
                        hasAlternative = true;
                    }

                    total += 1000;
                }
            }

            // When no type is enabled, pick runs off the end to 20 and 20 is returned.
            if (total == 0)
            {
                total = 1;
            }

            int roll = randomNonNegative() % total;
            int sum = 0;

            for (pick = 0; pick < 20; pick++)
            {
                if (enabledTypes[pick] != 0)
                {
                    sum += 1000;

                    // roll 0..999 picks the first enabled type, and each later type gets the
                    // next 1000 values.
                    if (roll < sum)
                    {
                        break;
                    }
                }
            }

            if (!hasAlternative || pick != lastType)
            {
                break;
            }
        }

        lastType = pick;
        return lastType;
    }

    // True if no lane has a chain.
    private static boolean allLanesEmpty()
    {
        for (int i = 0; i < 3; i++)
        {

            if (laneHeads[i] >= 0) return false;
        }

        return true;
    }

    // Whether two nodes are close enough on the path to be joined.
    private static boolean canChain(int a, int b)
    {
        MapNode[] localList = units;
        boolean chainable = true;

        // A node at a position of 0 or less has not entered the path yet and cannot chain.
        // Otherwise a may be at most one spacing (30840) behind b.
        if (localList[a].time <= 0 || localList[b].time <= 0 || localList[a].time - localList[b].time < -30840)
        {
            chainable = false;

        }

        return chainable;
    }

    // Resets the counters and loads the tile map.
    private static void initLevel()
    {
        resetCounters();
        // The tile map is reloaded on every level start. clearTileMap drops it again.
        tileMap = loadShortArray(0, 1656, 48, (short[]) null);
    }

    // Release the tile map.
    private static void clearTileMap()
    {
        tileMap = null;
    }

    // Reset global counters used during level setup.
    private static void resetCounters()
    {
        shooterX = 0;
        shooterY = 693905;
        pitch = 0;
        shooterState = 2;
        shooterLoadTime = 0;
        shooterMinX = 0;
        shooterMaxX = 983040;
        shooterStartX = 491520;
        offsetA = 0;
        cameraSpeed = 0;
        recoilTime = 0;
    }

}
