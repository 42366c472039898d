import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

public class MrGame extends GameCanvas implements Runnable
{
    public static int gametime;
    public static Graphics p_activeGraphics;
    public static LuxorPiece[] pieces;
    public static int[] chainHeads;
    public static int shooter_Y;
    public static int shooter_X;
    /**
     * shooter_state 1 is the timed laser, 2 is disarmed, and 3 means waiting to reload; reload
     * turns 3 into 0.
     */
    public static int shooter_state;
    public static int shooter_stateExpiration;
    public static int shooter_loadTime;
    public static short[] shooter_nbc;
    public static int shooter_fireAnimation;
    public static LuxorPowerup[] powerups;
    public static String powerup_effectText;
    public static int powerup_effectTextTimeout;
    public static int powerup_textX;
    public static int powerup_textY;
    public static int powerup_direction;
    public static int[] powerup_spawnQueue;
    public static int powerup_spawnQueuePut;
    public static int powerup_spawnQueueGet;
    public static boolean powerup_netActivated;
    public static int powerup_expireTime;
    public static int[] rules_powerupChance;
    public static int[] rules_powerupScore;
    public static byte[] rules_powerups;
    public static LuxorPiece bullet;
    public static LuxorPiece bullet_next;
    public static boolean bullet_visible;
    public static boolean bullet_inFlight;
    public static int daggerCount;
    public static int game_score;
    public static int game_state;
    public static int game_level_score;
    public static int game_level_numGems;
    public static int game_level_numCoins;
    public static int numCoins;
    public static int numLivesLeft;
    public static int worldOffsetX;
    public static int minWorldOffsetX;
    public static int maxWorldOffsetX;
    public static int extralifetimer;
    public static int winState;
    public static int winTime;
    public static int effectType;
    public static int effectExpiration;
    public static int effectTargetVel;
    public static boolean drawStatus;
    public static int gGameTime;
    public static int gGameFrame;
    public static boolean fireBallMode;
    public static boolean survivalMode;
    public static int[] ballColors;
    public static boolean bonusLevel;
    
    public static class LuxorPowerup
    {
        int type;
        int image;
        int state;
        int xpos;
        int ypos;
        int xspawn;
        int yspawn;
        int distance;
        int height;
        int animationTimer;
        boolean inUse;
    }
    
    public static void shooter_drawTracer(int screenX) {
        if (MrGame.bullet.type < 0) {
            return;
        }
        int clipBall;
        // The tracer is drawn only when a clip ball lies within 5626 world units of shooter_X. The
        // tip sits 9 px below that ball's screen y.
        if ((clipBall = shooter_findClipBall(MrGame.shooter_X - 5626, MrGame.shooter_X + 5626)) < 0) {
            return;
        }
        final int y = MrGame.pieces[clipBall].ypos;
        int tipY = 8 + (((y - 158876) * 33 >> 16) + 1);
        int type;
        // While a bullet is in flight and no daggers remain, the tracer already shows the colour
        // of the next bullet.
        if (MrGame.bullet_inFlight && MrGame.daggerCount == 0) {
            type = MrGame.bullet_next.type;
        }
        else {
            type = MrGame.bullet.type;
        }
        switch (type) {
            case 8: {
                MrGame.p_activeGraphics.setColor(16746563);
                break;
            }
            default: {
                // Types 13 and up map back to ballColors indices; for example, type 15 uses
                // ballColors[2].
                if (type >= 13) {
                    type -= 13;
                }
                MrGame.p_activeGraphics.setColor(MrGame.ballColors[type]);
                break;
            }
            case 9:
            case 12: {
                MrGame.p_activeGraphics.setColor(16777215);
                break;
            }
            // The colour changes every 64 time units and repeats after seven steps.
            case 10: {
                // cycles through the ball colours over time
                MrGame.p_activeGraphics.setColor(MrGame.ballColors[(MrGame.gGameTime >> 6) % 7]);
                break;
            }
        }
        // Filled triangle: rows 1..7 are 2..14 px wide below the tip, then a black outline is
        // drawn over it.
        for (int j = 1; j < 8; ++j) {
            MrGame.p_activeGraphics.fillRect(screenX - j, tipY + j, j * 2, 1);
        }
        MrGame.p_activeGraphics.setColor(0);
        MrGame.p_activeGraphics.drawLine(screenX, tipY, screenX + 8, tipY + 8);
        MrGame.p_activeGraphics.drawLine(screenX, tipY, screenX - 8, tipY + 8);
        MrGame.p_activeGraphics.drawLine(screenX - 8, tipY + 8, screenX + 8, tipY + 8);
    }
    
    public static void shooter_paint() {
        // With under 3000 time units left, the net is drawn only while bit 8 of the remaining time
        // is 0, so it toggles every 256 units.
        final int netTimeLeft = MrGame.powerup_expireTime - MrGame.gGameTime;
        // the net blinks during its last seconds
        if (MrGame.powerup_netActivated && (netTimeLeft >= 3000 || (netTimeLeft >> 8 & 0x1) == 0x0)) {
            final int netY;
            drawLightning(0, netY = (MrGame.shooter_Y - 158876) * 33 >> 16, 240, netY, 5, 5, true, true);
        }
        // World x to screen x: subtract the scroll offset, then * 33 >> 16. For example, 65536
        // world units become 33 px.
        final int shooterX = (MrGame.shooter_X - MrGame.worldOffsetX) * 33 >> 16;
        int gfx_count = 0;
        int moveY = 0;
        // Recoil is 16 px at the moment of firing and drops 1 px per 40 time units, reaching 0
        // after 640. Larger values draw the shooter lower.
        int recoil = 16 - (MrGame.gGameTime - MrGame.shooter_fireAnimation) / 40;
        if (MrGame.game_state == 20) {
            // winState 3 raises the shooter from 82 px down to 0 over 1000 time units. winState 10
            // lowers it by 82 px per 1000 with no upper cap; only negative values are clamped.
            if (MrGame.winState == 3) {
                recoil = (1000 - (MrGame.gametime - MrGame.winTime)) * 82 / 1000;
            }
            if (MrGame.winState == 10) {
                recoil = (MrGame.gametime - MrGame.winTime) * 82 / 1000;
            }
        }
        if (recoil < 0) {
            recoil = 0;
        }
        if (gfx_count >= 0) {
            gfx_drawImage(0x44 + gfx_count, shooterX - 39, 0xF6 + recoil, 20, 0);
        }
        if (MrGame.shooter_state == 1) {
            // laser beam, clipped away behind the balls it hits
            int clipLeft = 240;
            int clipRight = 0;
            int beamEdge = 0;
            final int beamLeft = shooterX - 1;
            final int beamRight = shooterX + 1;
            final int beamHeight = 266 + recoil;
            // Converts screen pixels back to world units at 1985 per pixel, the inverse of * 33 >>
            // 16. For example, 1985 * 33 = 65505, close to 65536.
            final int worldLeft = MrGame.worldOffsetX + beamLeft * 1985;
            final int worldRight = MrGame.worldOffsetX + beamRight * 1985;
            int clipBall;
            if ((clipBall = shooter_findClipBall(worldLeft, worldRight)) >= 0) {
                clipLeft = (MrGame.pieces[clipBall].xpos - 16880 - MrGame.worldOffsetX) * 33 >> 16;
                gfx_setClip(0, 0, clipLeft, 299);
                beamEdge = MrGame.pieces[clipBall].xpos - 16880 + 1;
            }
            MrGame.p_activeGraphics.setColor(15578296);
            MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
            // The beam is painted in vertical strips from left to right. Each strip under a ball
            // is clipped to start 7 px below that ball's screen y, so the beam shows only below
            // the balls it crosses. The loop ends once a ball's left edge (xpos - 16880) reaches
            // the beam's right world edge.
            while (clipBall >= 0 && MrGame.pieces[clipBall].xpos - 16880 < worldRight) {
                int clipTop = ((MrGame.pieces[clipBall].ypos - 158876) * 33 >> 16) + 7;
                int nextBall = -1;
                final int fallbackBall = -1;
                int nearestX = worldRight + 33760;
                // From all three chains, pick the collidable ball right of the current one whose
                // right edge passes the strip edge so far, with the smallest xpos and no ball
                // below it. nearestX starts 33760 past worldRight, so only balls centred within
                // that distance past the beam qualify.
                for (int j = 0; j < 3; ++j) {
                    for (int k = MrGame.chainHeads[j]; k >= 0; k = MrGame.pieces[k].next) {
                        if (piece_canCollide(k) && MrGame.pieces[k].xpos > MrGame.pieces[clipBall].xpos) {
                            int leftX = MrGame.pieces[k].xpos - 16880;
                            // When the candidate sits higher than the current ball and overlaps
                            // it, the no-ball-below test starts from the current ball's right
                            // edge.
                            if (MrGame.pieces[k].ypos < MrGame.pieces[clipBall].ypos && MrGame.pieces[clipBall].xpos + 16880 > leftX) {
                                leftX = MrGame.pieces[clipBall].xpos + 16880;
                            }
                            if (MrGame.pieces[k].xpos + 16880 > beamEdge && MrGame.pieces[k].xpos < nearestX && noBallBelow(leftX + 10, MrGame.pieces[k].ypos + 16880, k)) {
                                nearestX = MrGame.pieces[k].xpos;
                                nextBall = k;
                            }
                        }
                    }
                }
                if (nextBall < 0) {
                    nextBall = fallbackBall;
                }
                if (nextBall >= 0) {
                    // The strip ends at the current ball's right edge. It ends at the next ball's
                    // left edge instead when that ball is lower on screen, so the lower ball takes
                    // over the clipping.
                    beamEdge = MrGame.pieces[clipBall].xpos + 16880;
                    if (MrGame.pieces[nextBall].ypos > MrGame.pieces[clipBall].ypos) {
                        beamEdge = MrGame.pieces[nextBall].xpos - 16880;
                    }
                    clipRight = (beamEdge - MrGame.worldOffsetX) * 33 >> 16;
                    // A strip of zero or negative width is skipped.
                    if (clipRight > clipLeft) {
                        if (clipTop < 0) {
                            clipTop = 0;
                        }
                        gfx_setClip(clipLeft, clipTop, clipRight - clipLeft, 299 - clipTop);
                        MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
                    }
                }
                else {
                    if (clipTop < 0) {
                        clipTop = 0;
                    }
                    clipRight = (MrGame.pieces[clipBall].xpos + 16880 - MrGame.worldOffsetX) * 33 >> 16;
                    gfx_setClip(clipLeft, clipTop, clipRight - clipLeft, 299 - clipTop);
                    MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
                }
                clipBall = nextBall;
                clipLeft = clipRight;
            }
            // Last strip, from the final edge to the right of the screen at full height, then the
            // clip is restored to 240x283. With no clip ball, clipRight is still 0 and this draws
            // the whole beam unclipped.
            gfx_setClip(clipRight, 0, 240, 299);
            MrGame.p_activeGraphics.fillRect(beamLeft, 0, 3, beamHeight);
            gfx_setClip(0, 0, 240, 283);
        }
        if (MrGame.game_state == 2) {
            bullet_paint();
        }
        int gfx_count2 = -1;
        if (MrGame.game_state == 2 && (MrGame.bullet_visible || MrGame.bullet_inFlight) && MrGame.bullet_next.type != 12) {
            gfx_count2 = MrGame.bullet_next.image;
        }
        if (gfx_count2 != -1) {
            // The preview is drawn twice, at the offset pairs at indices 2-3 and then 0-1 of the
            // shooter_nbc group picked by moveY.
            gfx_drawImage(gfx_count2, shooterX + MrGame.shooter_nbc[(moveY << 2) + 2], 246 + recoil + MrGame.shooter_nbc[(moveY << 2) + 3], 33, 0);
            gfx_drawImage(gfx_count2, shooterX + MrGame.shooter_nbc[(moveY << 2) + 0], 246 + recoil + MrGame.shooter_nbc[(moveY << 2) + 1], 33, 0);
        }
    }
    
    public static void shooter_disarm() {
        bullet_collapse();
        MrGame.shooter_state = 2;
        MrGame.bullet_inFlight = false;
    }
    
    /**
     * Only a disarmed shooter is armed, so a second call while loading keeps the first load time.
     */
    public static void shooter_arm(final int delay) {
        if (MrGame.shooter_state == 2) {
            MrGame.shooter_state = 3;
            MrGame.shooter_loadTime = MrGame.gGameTime + delay;
        }
    }
    
    /**
     * Does nothing while disarmed. shooter_loadTime is not checked here.
     */
    public static void shooter_reload() {
        if (MrGame.shooter_state == 2) {
            return;
        }
        if (MrGame.shooter_state == 3) {
            MrGame.shooter_state = 0;
        }
        // Type -1 means there is no preview yet; it is filled before the next bullet is taken from
        // it.
        if (MrGame.bullet_next.type == -1) {
            bullet_setPreviewType(bullet_generateType(false));
        }
        // Fireball mode is tested first, so it overrides the bonus level and daggers. It fires the
        // previewed type and shows type 8 as the preview.
        if (MrGame.fireBallMode) {
            bullet_setType(MrGame.bullet_next.type);
            bullet_setPreviewType(8);
        }
        else if (MrGame.bonusLevel) {
            bullet_setType(12);
            bullet_setPreviewType(12);
        }
        else if (MrGame.daggerCount > 0) {
            bullet_setType(12);
            --MrGame.daggerCount;
            if (MrGame.bullet_next.type == 12) {
                bullet_setPreviewType(bullet_generateType(false));
            }
        }
        else {
            bullet_setType(MrGame.bullet_next.type);
            bullet_setPreviewType(bullet_generateType(false));
        }
        MrGame.bullet.state = 0;
        MrGame.bullet.xpos = MrGame.shooter_X;
        // The new bullet starts 17865 world units above shooter_Y.
        MrGame.bullet.ypos = MrGame.shooter_Y - 17865;
        MrGame.bullet_visible = true;
        MrGame.bullet_inFlight = false;
    }
    
    public static void powerup_init() {
        MrGame.powerup_direction = 0;
        MrGame.powerup_effectText = null;
        MrGame.powerup_effectTextTimeout = 0;
        MrGame.powerup_textX = 0;
        MrGame.powerup_textY = 0;
        MrGame.powerup_spawnQueue = new int[72];
        MrGame.powerup_spawnQueuePut = 0;
        MrGame.powerup_spawnQueueGet = 0;
        MrGame.powerup_netActivated = false;
        MrGame.powerups = new LuxorPowerup[24];
        for (int i = 0; i < 24; ++i) {
            MrGame.powerups[i] = new LuxorPowerup();
            MrGame.powerups[i].inUse = false;
        }
    }
    
    /**
     * After this, powerups is null, so powerup_update and powerup_paint need powerup_init again.
     */
    public static void powerup_destroy() {
        for (int i = 0; i < 24; ++i) {
            MrGame.powerups[i] = null;
        }
        MrGame.powerups = null;
        MrGame.powerup_spawnQueue = null;
    }
    
    /**
     * With step 0 the item falls straight, 10000 units per call. Otherwise x advances by 25 *
     * step, and y follows the arc from (xspawn, yspawn) given by particle_calcYforX.
     */
    public static void powerup_updatePosition(final LuxorPowerup luxorPowerup, final int step) {
        if (step == 0) {
            luxorPowerup.ypos += 10000;
            return;
        }
        final int margin = 21845;
        int xpos = luxorPowerup.xpos + 25 * step;
        // distance and xspawn are read before any bounce, so this call's y still comes from the
        // old arc; the mirrored arc applies from the next call.
        final int distance = luxorPowerup.distance;
        final int xspawn = luxorPowerup.xspawn;
        if (luxorPowerup.state != 6) {
            // bounce off the side walls by mirroring the spawn point
            if (xpos + 100 >= MrGame.maxWorldOffsetX + 476625 - margin && distance > 0) {
                xpos = MrGame.maxWorldOffsetX + 476625 - margin;
                final int offset = xpos - luxorPowerup.xspawn;
                luxorPowerup.distance = -distance;
                // xspawn becomes 2 * wall - xspawn, which reflects the spawn point across the
                // wall. The sign of distance flips, so step reverses.
                luxorPowerup.xspawn += 2 * offset;
            }
            else if (xpos - 100 <= MrGame.minWorldOffsetX + margin && distance < 0) {
                xpos = MrGame.minWorldOffsetX + margin;
                final int offset = xpos - luxorPowerup.xspawn;
                luxorPowerup.distance = -distance;
                luxorPowerup.xspawn += 2 * offset;
            }
        }
        final int particle_calcYforX = particle_calcYforX(xspawn, luxorPowerup.yspawn, distance, luxorPowerup.height, xpos);
        luxorPowerup.xpos = xpos;
        luxorPowerup.ypos = particle_calcYforX;
        // A trail particle is emitted every other frame: type 10 for types below 15, type 11 for
        // coins and gems.
        if ((MrGame.gGameFrame & 0x1) == 0x0) {
            final int trailType = 11;
            int trailOffset = 0;
            if (luxorPowerup.type < 15) {
                trailOffset = 1;
            }
            particles_emit(xpos, particle_calcYforX, trailType - trailOffset, 0, 0);
        }
    }
    
    public static void powerup_update() {
        final int catchRange = 78444;
        final LuxorPowerup[] powerups = MrGame.powerups;
        for (int i = 0; i < 24; ++i) {
            final LuxorPowerup luxorPowerup = powerups[i];
            if (luxorPowerup.inUse) {
                // Example: distance 800 << 6 = 51200 gives step 37, so x moves 925 units per
                // update. A negative distance gives a negative step.
                final int step = luxorPowerup.distance * 12 >> 14;
                // Items are caught 65505 units above shooter_Y when within 78444 of shooter_X, or
                // anywhere while the net is active. Otherwise they are dropped once ypos passes
                // 720896.
                if (luxorPowerup.ypos >= MrGame.shooter_Y - 65505) {
                    if (MrGame.powerup_netActivated || (luxorPowerup.xpos >= MrGame.shooter_X - catchRange && luxorPowerup.xpos <= MrGame.shooter_X + catchRange)) {
                        powerup_collect(i);
                        luxorPowerup.inUse = false;
                        MrGame.shooter_fireAnimation = MrGame.gGameTime;
                        particles_emit(luxorPowerup.xpos, luxorPowerup.ypos, 13, 0, 0);
                    }
                    else if (luxorPowerup.ypos > 720896) {
                        luxorPowerup.inUse = false;
                    }
                }
                // In the win state items fall straight by distance each update; spawnGem keeps
                // that value positive there.
                if (MrGame.game_state == 20) {
                    luxorPowerup.ypos += luxorPowerup.distance;
                }
                else {
                    powerup_updatePosition(luxorPowerup, step);
                }
            }
        }
        // Expiry is checked after the loop, so the net still catches on the frame its time runs
        // out.
        if (MrGame.gGameTime > MrGame.powerup_expireTime) {
            MrGame.powerup_netActivated = false;
        }
        powerup_dequeue();
    }
    
    public static void powerup_collect(final int index) {
        final int type = MrGame.powerups[index].type;
        // Types 20 and up give nothing. rules_powerupScore needs an entry for every type 0..19.
        if (type >= 20) {
            return;
        }
        final int score = MrGame.rules_powerupScore[type];
        MrGame.game_score += score;
        MrGame.game_level_score += score;
        switch (type) {
            case 0: {
                MrGame.effectType = 1;
                MrGame.effectExpiration = MrGame.gGameTime + 3000;
                MrGame.effectTargetVel = -100;
                break;
            }
            case 1: {
                MrGame.effectType = 3;
                MrGame.powerup_expireTime = MrGame.gGameTime + 20000;
                MrGame.powerup_netActivated = true;
                break;
            }
            case 2: {
                MrGame.effectType = 2;
                MrGame.effectExpiration = MrGame.gGameTime + 5000;
                MrGame.effectTargetVel = 0;
                break;
            }
            case 3: {
                // The laser arms only a shooter that is not disarmed; a new pickup restarts its
                // 15000.
                if (MrGame.shooter_state != 2) {
                    MrGame.shooter_state = 1;
                    MrGame.shooter_stateExpiration = MrGame.gGameTime + 15000;
                }
                break;
            }
            // Changing the bullet clears remaining daggers, otherwise shooter_reload would keep
            // firing type 12.
            case 4: {
                bullet_setType(9);
                MrGame.daggerCount = 0;
                break;
            }
            case 5: {
                bullet_setType(8);
                MrGame.daggerCount = 0;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                // Colour types 6..12 become bullet types 13..19, which shooter_drawTracer maps
                // back to ballColors 0..6.
                bullet_setType(type - 6 + 13);
                MrGame.daggerCount = 0;
                break;
            }
            case 13: {
                bullet_setType(10);
                MrGame.daggerCount = 0;
                break;
            }
            case 14: {
                bullet_setType(12);
                MrGame.daggerCount = 8;
                break;
            }
            case 15: {
                ++MrGame.game_level_numCoins;
                ++MrGame.numCoins;
                // every 20th coin gives an extra life
                if (MrGame.numCoins % 20 == 0) {
                    ++MrGame.numLivesLeft;
                    MrGame.extralifetimer = MrGame.gGameTime + 2000;
                }
                MrGame.drawStatus = true;
                break;
            }
            case 16:
            case 17:
            case 18:
            case 19: {
                ++MrGame.game_level_numGems;
                MrGame.drawStatus = true;
                score_spawn(MrGame.powerups[index].xpos, MrGame.shooter_Y - 33760, score, 600, -1);
                break;
            }
            default: {
                return;
            }
        }
    }
    
    /**
     * Weighted pick over the enabled types 0..14. Example: only types 2 and 5 enabled, with
     * chances 10 and 30, give total 40 and roll 0..39. Rolls 0..10 pick 2 and 11..39 pick 5.
     * Returns 0 when the total is 0.
     */
    public static int powerup_generateType() {
        int type = 0;
        int total = 0;
        for (int i = 0; i < 15; ++i) {
            if (MrGame.rules_powerups[i] != 0) {
                total += MrGame.rules_powerupChance[i];
            }
        }
        if (total == 0) {
            type = 0;
        }
        else {
            final int roll = MrGame.rand() % total;
            int sum = 0;
            int j = 0;
            while (j < 15) {
                if (MrGame.rules_powerups[j] != 0) {
                    sum += MrGame.rules_powerupChance[j];
                    if (roll <= sum) {
                        break;
                    }
                }
                ++j;
            }
            if ((type = j) >= 15) {
                type = 0;
            }
            // Type 6 stands for the colour powerups; the colour comes from adding
            // bullet_generateType(false).
            if (type == 6) {
                type = 6 + bullet_generateType(false);
            }
        }
        return type;
    }
    
    /**
     * Same weighted pick over gem types 16..19. Returns 16 when the total is 0 or less.
     */
    public static int powerup_generateGemType() {
        int total = 0;
        for (int i = 16; i < 20; ++i) {
            if (MrGame.rules_powerups[i] != 0) {
                total += MrGame.rules_powerupChance[i];
            }
        }
        if (total <= 0) {
            return 16;
        }
        final int roll = MrGame.rand() % total;
        int sum = 0;
        int j = 16;
        while (j < 20) {
            if (MrGame.rules_powerups[j] != 0) {
                sum += MrGame.rules_powerupChance[j];
                if (roll <= sum) {
                    break;
                }
            }
            ++j;
        }
        int type;
        if ((type = j) >= 20) {
            type = 0;
        }
        return type;
    }
    
    public static void powerup_setType(final int index, final int type) {
        MrGame.powerups[index].type = type;
        switch (type) {
            case 0: {
                MrGame.powerups[index].image = 14;
                break;
            }
            case 1: {
                MrGame.powerups[index].image = 13;
                break;
            }
            case 2: {
                MrGame.powerups[index].image = 16;
                break;
            }
            case 3: {
                MrGame.powerups[index].image = 15;
                break;
            }
            case 4: {
                MrGame.powerups[index].image = 12;
                break;
            }
            case 5: {
                MrGame.powerups[index].image = 11;
                break;
            }
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12: {
                // Colours map to images 18..24 in type order.
                MrGame.powerups[index].image = 18 + (type - 6);
                break;
            }
            case 13: {
                MrGame.powerups[index].image = 17;
                break;
            }
            case 14: {
                MrGame.powerups[index].image = 10;
                break;
            }
            case 15: {
                MrGame.powerups[index].image = 37;
                break;
            }
            case 16: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 17: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 18: {
                MrGame.powerups[index].image = 33;
                break;
            }
            case 19: {
                MrGame.powerups[index].image = 33;
                break;
            }
            // Unknown types leave the slot with type and image set to -1.
            default: {
                MrGame.powerups[index].type = -1;
                MrGame.powerups[index].image = -1;
                break;
            }
        }
    }
    
    public static void powerup_spawn(final int xpos, final int ypos) {
        powerup_queue(3, xpos, ypos);
    }
    
    /**
     * Nothing spawns on bonus levels. The first free of 24 slots is used; with all in use the
     * spawn is dropped.
     */
    public static void spawnPowerup(final int xpos, final int ypos) {
        if (MrGame.bonusLevel) {
            return;
        }
        final int powerup_generateType = powerup_generateType();
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, powerup_generateType);
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                // height is 1200..1399 and distance 800..1799, both scaled by 64 after the random
                // pick.
                MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                MrGame.powerups[i].distance = 800 + MrGame.rand() % 1000;
                MrGame.powerups[i].height <<= 6;
                MrGame.powerups[i].distance <<= 6;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = 0;
                // The sign of distance alternates between spawns, so items fly left and right in
                // turn.
                if (MrGame.powerup_direction == 0) {
                    final LuxorPowerup luxorPowerup = MrGame.powerups[i];
                    luxorPowerup.distance = -luxorPowerup.distance;
                }
                MrGame.powerup_direction ^= 0x1;
                break;
            }
        }
    }
    
    public static void powerup_spawnCoin(final int xpos, final int ypos) {
        powerup_queue(2, xpos, ypos);
    }
    
    /**
     * No coins in survival mode.
     */
    public static void spawnCoin(final int xpos, final int ypos) {
        if (MrGame.survivalMode) {
            return;
        }
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, 15);
                MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                MrGame.powerups[i].distance = 800 + MrGame.rand() % 1000;
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = MrGame.gGameTime + 75;
                MrGame.powerups[i].height <<= 6;
                MrGame.powerups[i].distance <<= 6;
                if (MrGame.powerup_direction == 0) {
                    final LuxorPowerup luxorPowerup = MrGame.powerups[i];
                    luxorPowerup.distance = -luxorPowerup.distance;
                }
                MrGame.powerup_direction ^= 0x1;
                break;
            }
        }
    }
    
    public static void powerup_spawnGem(final int xpos, final int ypos) {
        powerup_queue(1, xpos, ypos);
    }
    
    public static void spawnGem(int xpos, final int ypos) {
        final int powerup_generateGemType = powerup_generateGemType();
        for (int i = 0; i < 24; ++i) {
            if (!MrGame.powerups[i].inUse) {
                powerup_setType(i, powerup_generateGemType);
                if (MrGame.game_state == 20) {
                    // during the win sequence gems fall straight down at a random position
                    final int minX = MrGame.worldOffsetX + 65505;
                    final int maxX = MrGame.worldOffsetX + 410895;
                    // Random x between 65505 and 410895 units right of worldOffsetX. distance
                    // 40..99, after << 6 and doubling, falls 5120..12672 units per update.
                    xpos = minX + MrGame.rand() % (maxX - minX);
                    MrGame.powerups[i].height = 0;
                    MrGame.powerups[i].distance = 40 + MrGame.rand() % 60;
                    // Forcing direction to 1 keeps distance positive, so the gem falls downward.
                    MrGame.powerup_direction = 1;
                }
                else {
                    MrGame.powerups[i].height = 1200 + MrGame.rand() % 200;
                    MrGame.powerups[i].distance = 800 + MrGame.rand() % 700;
                }
                MrGame.powerups[i].xpos = xpos;
                MrGame.powerups[i].ypos = ypos;
                MrGame.powerups[i].xspawn = xpos;
                MrGame.powerups[i].yspawn = ypos;
                MrGame.powerups[i].state = 0;
                MrGame.powerups[i].inUse = true;
                MrGame.powerups[i].animationTimer = MrGame.gGameTime + 75;
                MrGame.powerups[i].distance <<= 6;
                MrGame.powerups[i].height <<= 6;
                if (MrGame.powerup_direction == 0) {
                    final LuxorPowerup luxorPowerup = MrGame.powerups[i];
                    luxorPowerup.distance = -luxorPowerup.distance;
                }
                MrGame.powerup_direction ^= 0x1;
                if (MrGame.game_state == 20) {
                    final LuxorPowerup luxorPowerup2 = MrGame.powerups[i];
                    // The doubling comes after the << 6 scaling.
                    luxorPowerup2.height *= 2;
                    final LuxorPowerup luxorPowerup3 = MrGame.powerups[i];
                    luxorPowerup3.distance *= 2;
                    break;
                }
                break;
            }
        }
    }
    
    public static void powerup_paint() {
        int visibleCount = 0;
        for (int i = 0; i < 24; ++i) {
            if (MrGame.powerups[i].inUse) {
                ++visibleCount;
                final int screenX = (MrGame.powerups[i].xpos - MrGame.worldOffsetX) * 33 >> 16;
                gfx_drawImage(MrGame.powerups[i].image, screenX, (MrGame.powerups[i].ypos - 158876) * 33 >> 16, 3, 0);
            }
        }
        if (MrGame.powerup_effectText != null) {
            final int textX = (MrGame.powerup_textX - MrGame.worldOffsetX) * 33 >> 16;
            final int textY = (MrGame.powerup_textY - 158876) * 33 >> 16;
            MrGame.p_activeGraphics.setColor(16777164);
            gfx_drawString(0, MrGame.powerup_effectText, textX, textY, 33);
        }
    }
}
