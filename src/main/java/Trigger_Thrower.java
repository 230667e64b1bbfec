/*
 * Runs a hovering enemy that drifts to picked targets inside a rectangle measured from its spawn
 * point and lobs up to two arcing shots at the nearer player. While untriggered, update moves it
 * with a horizontal spring and a vertical bob-and-recoil cycle, uses checkAim and computeAim to
 * aim, and fires during a window of shotTimer. Any contact found by checkStomp calls activate;
 * from then on the enemy only falls until it meets a tile, spawns minis and shows its dead frame.
 * Shots keep flying in either state, and saveState/loadState carry the tick count, the target and
 * the trigger flag plus the minis' state.
 */
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Random;

import lorvalio.math.DampedSpring;

class Trigger_Thrower extends Trigger {

    /**
     * Advances 0.12 per tick while aiming and wraps at 10. Its integer part is both the thrower's
     * animation frame and the firing window: a shot leaves only while it lies in [1,2).
     */
    double shotTimer;

    double tubeAnimFrame = 0.0f;

    SpriteBank throwerSprite;

    int throwerIndex,shadowIndex,burnerIndex,tubeIndex,deadIndex;

    /**
     * Ticks left before a new drift target is chosen. load sets it to 0, so the first untriggered
     * update picks a target; after that it is reset to 200.
     */
    int cooldown;

    /**
     * Spring that supplies posX. Its target is targetX, and its velocity sets facing.
     */
    DampedSpring swinger = new DampedSpring();

    /**
     * Counts every update. It seeds the Random used for targets and tells loadState whether saved
     * timing is newer.
     */
    int tickCount;

    // per shot: x, y, vx, vy
    double[] shotData = new double[8];
    boolean[] shotActive = new boolean[2];

    int recoilTimer = 0;

    /**
     * Becomes 0 once the spring moves left faster than 0.5 and 1 once it moves right faster than
     * 0.5. It picks the muzzle side and the sprite orientation.
     */
    int facing = 0;

    /**
     * After each firing window it is recomputed, and it is true only if every slot holds a live
     * shot.
     */
    boolean allShotsInFlight = true;

    /**
     * targetX feeds the spring; targetY is the depth below which the bob recoils upward.
     */
    double targetX;
    double targetY;

    public boolean update()
    {
        tickCount++;

        minis.update();


        tubeAnimFrame += 0.12;


        if (triggered) {

            if (flashing) {
                flashAnimFrame += 0.12;
                if (flashAnimFrame >= 3.0) flashing = false;
            }

            // After a stomp the thrower falls with gravity of 1/16 per tick. Once the point 8 px
            // right and 16 px below posY is solid, it is raised a pixel at a time until clear, so
            // it rests flush on the tile.
            if (!landed) {
                posY += fallSpeed;
                fallSpeed += 1.0/16.0;

                if (engine.level.players[0].tileAt((int)posX + 8,(int)posY+16) != 0)
                {
                    while (engine.level.players[0].tileAt((int)posX + 8,(int)posY+16) != 0)
                        posY--;

                    landed = true;

                    minis.spawnMinis(posX,posY);

                    flashing = true;
                    flashAnimFrame = 0.0f;
                    flashPoint.x = (int)posX;
                    flashPoint.y = (int)posY;

                    // Impact loudness grows with fall speed. At fallSpeed 3 this gives 4096·3 +
                    // 16384 = 28672; from 4 upward it is capped at 32768.
                    int volume = (int)(4096.0*fallSpeed + 16384.0);
                    if (volume > 32768) volume = 32768;

                    engine.level.engine.soundManager.playAtVolume(SoundManager.impactSound,posX,posY,volume);

                    fallSpeed = 0.0f;
                }
            }
        
        } else {
            if (cooldown == 0)
            {
                // Seeding with tickCount makes each pick depend only on the tick count, so a
                // restored tickCount reproduces the same target.
                Random r = new Random(tickCount);
                targetX = area.x + area.width*r.nextDouble();
                targetY = area.y + area.height*r.nextDouble();
                fallSpeed = 0.0f;

                cooldown = 200;
                if (fallSpeed < 0.0)
                {
                    recoilTimer = 25;
                    engine.level.engine.soundManager.playAt(SoundManager.recoilSound,posX,posY);
                }
            } else cooldown--;

            swinger.setTarget(targetX);
            posX = swinger.getPosition();

            swinger.step();

            if (swinger.velocity < -0.5) facing = 0;
            else if (swinger.velocity > 0.5) facing = 1;

            // Vertical bob: fallSpeed grows by 1/16 each tick. Once the thrower sinks more than 32
            // px below targetY while falling, it is kicked up at -3, the burner shows for 25 ticks
            // and the recoil sound plays.
            posY += fallSpeed;
            if (fallSpeed > 0.0 && posY > targetY+32.0)
            {
                fallSpeed = -3.0;
                recoilTimer = 25;
                engine.level.engine.soundManager.playAt(SoundManager.recoilSound,posX,posY);
            }
            fallSpeed += 1.0/16.0;

            if (recoilTimer != 0) recoilTimer--;

            // While aiming, checkAim is not called, so the chosen aimVector stays fixed until
            // aiming is cleared.
            if (aiming) {
                shotTimer += 0.12;

                shotTimer = (shotTimer%10.0);
                if ((int)shotTimer == 1)
                {
                    // wasFiring makes this an edge trigger, so only one shot leaves per pass
                    // through the window.
                    if (wasFiring == false)
                    {
                        wasFiring = true;

                        // Takes the first free slot; if both slots are busy, no shot leaves this
                        // cycle.
                        for (int s=0;s<this.shotActive.length;s++)
                            if (shotActive[s] == false)
                            {
                                // The muzzle matches fwd in checkAim: 15 px left of posX when
                                // facing 0, 17 px right when facing 1, and 31 px above posY.
                                if (facing == 0) shotData[s<<2] = posX-15.0;
                                else shotData[s<<2] = posX-15.0+32.0;

                                shotData[(s<<2)+1] = posY-31;
                                shotData[(s<<2)+2] = aimVector[0];
                                shotData[(s<<2)+3] = aimVector[1];

                                shotActive[s] = true;

                                engine.level.engine.soundManager.playAt(SoundManager.throwSound,posX,posY);

                                break;
                            }
                    }
                } else {

                    // When the window closes, aiming stays on only if every slot is still in
                    // flight; otherwise it drops, and checkAim re-targets on the next tick.
                    if (wasFiring) {
                        allShotsInFlight = true;
                        for (int s=0;s<this.shotActive.length;s++)
                            allShotsInFlight &= shotActive[s];

                        if (!allShotsInFlight) aiming = false;
                    }

                    wasFiring = false;
                }
            } else {

                checkAim();
            }

            checkStomp(engine.level.players[0]);
            checkStomp(engine.level.players[1]);
        }


        // Shots are stepped even after triggering or landing, so shots already thrown finish their
        // flight.
        for (int s=0;s<this.shotActive.length;s++)
            if (shotActive[s])
            {
                Player player = engine.level.players[0];
                // The tile 4 px ahead in the direction of travel reverses vx.
                if (shotData[(s<<2)+2] > 0.0)
                {
                    if (player.tileAt((int)shotData[s<<2]+4 + 8,(int)shotData[(s<<2)+1]) != 0)
                        shotData[(s<<2)+2] = -shotData[(s<<2)+2];
                }
                else if (player.tileAt((int)shotData[s<<2]-4 + 8,(int)shotData[(s<<2)+1]) != 0)
                        shotData[(s<<2)+2] = -shotData[(s<<2)+2];

                // A falling shot that meets a tile ends there, with four minis and a full-volume
                // landing sound. A rising shot that finds a tile 8 px above loses its vertical
                // speed.
                if (shotData[(s<<2)+3] > 0.0) {
                    if (player.tileAt((int)shotData[s<<2] + 8,(int)shotData[(s<<2)+1]) != 0)
                    {
                        shotActive[s] = false;
                        allShotsInFlight = false;
                        aiming = false;

                        minis.spawnMinisCount(shotData[s<<2],shotData[(s<<2)+1],4);
                        engine.level.engine.soundManager.playAtVolume(SoundManager.shotLandSound,shotData[s<<2],shotData[(s<<2)+1],32768);
                    }
                }
                else if (player.tileAt((int)shotData[s<<2] + 8,(int)shotData[(s<<2)+1]-8) != 0)
                    shotData[(s<<2)+3] = 0.0;

                hitTestShot(player,s);

                hitTestShot(engine.level.players[1],s);

                // Position moves by the current velocity, then gravity of 1/16 is added to vy.
                shotData[s<<2] += shotData[(s<<2)+2];
                shotData[(s<<2)+1] += shotData[(s<<2)+3];

                shotData[(s<<2)+3] += 1.0/16.0;//gravity
            }

        return true;
    }

    /**
     * Tests an 8×4 box at the shot against the player. A player with neither sparkleTimer nor
     * blinkTimer set is shown an impact, launched toward the shot's horizontal direction and loses
     * 2.5 health; otherwise four minis burst at the shot. Either way the slot is freed and aiming
     * is cleared.
     */
    private void hitTestShot(Player player,int i)
    {
        int shotX = (int)shotData[i<<2];
        int shotY = (int)shotData[(i<<2)+1];
        double shotVX = shotData[(i<<2)+2];

        int hit = player.resolveSideHit(shotX,shotY,8,4);
        if (hit != 0) {

            if (player.sparkleTimer == 0 && player.blinkTimer == 0)
            {
                player.showImpact(shotX,shotY);

                player.launch(shotVX < 0.0,1.0,1.0);

                player.applyHealthDelta(-2.5);

            } else
                minis.spawnMinisCount(shotData[i<<2],shotData[(i<<2)+1],4);

            shotActive[i] = false;
            allShotsInFlight = false;
            aiming = false;
        }

    }

    /**
     * Tests a 32×32 box at (posX, posY-16). The player's position and velocity are saved first
     * because resolveSideHit may move the player. While sparkleTimer runs, any contact counts as 2
     * and the player is put back. While blinkTimer runs, only a 2 survives; other contacts are
     * undone and ignored.
     */
    private void checkStomp(Player player)
    {
        if (player.dead) return;

        final double px = player.posX;
        final double py = player.posY;
        final double vx = player.velX;
        final double vy = player.velY;

        int hit = player.resolveSideHit((int)posX,(int)posY-16,32,32);
        if (hit != 0) 
        {
            if (player.sparkleTimer != 0)
            {
                hit = 2;

                player.posX = px;
                player.posY = py;

                player.velX = vx;
                player.velY = vy;

            } else if (player.blinkTimer != 0 && hit != 2) {
                hit = 0;

                player.posX = px;
                player.posY = py;

                player.velX = vx;
                player.velY = vy;
            }
        }

        // Every nonzero result reaches activate. A 2 also gives a non-sparkling player
        // startJump(3); a 1 or 3 falls through with no jump.
        switch (hit)
        {
            case 0: return;

            case 2:
                if (player.sparkleTimer == 0)
                    player.startJump(3);
        }

        player.trackDistance(250.0,posX,posY);


        activate();
        this.recoilTimer = 0;

        engine.level.engine.soundManager.playAt(SoundManager.launchSound,posX,posY);
    }

    Rectangle area = new Rectangle();

    Rectangle bounds;

    /**
     * Aims at whichever player is nearer the muzzle by squared distance, with ties going to
     * players[1], at a point 24 px above that player's posY. Aiming starts only if the launch vy
     * lies in (-15, -0.1] and the minis have a free slot.
     */
    void checkAim()
    {
        double fwd = (facing == 0)?(posX-15.0):(posX-15.0+32.0);

        Player player = engine.level.players[0];

        double dx = engine.level.players[0].posX-fwd,dy = engine.level.players[0].posY-(posY-31);
        double dist1 = dx*dx + dy*dy;

        dx = engine.level.players[1].posX-fwd;
        dy = engine.level.players[1].posY-(posY-31);
        double dist2 = dx*dx + dy*dy;

        if (dist1 < dist2) player = engine.level.players[0];
        else player = engine.level.players[1];
        

        computeAim(aimVector,fwd,posY-31,player.posX,player.posY-24,4.0);

        if (aimVector[1] > -0.1) return;
        else if (aimVector[1] <= -15.0) return;

        if (!minis.hasFreeSlot()) return;

        aiming = true;
    }

    double[] aimVector = new double[2];
    /**
     * Flight time t is distance divided by shotSpeed, in ticks, or 1 if the points coincide. The
     * vertical offset is reduced by g·t(t+1)/2 so that the upward start offsets the gravity
     * gathered in flight. Example: a level target 40 px away at speed 4 gives t = 10 and vy =
     * -(1/16)·110/2 = -3.4375, so the aim is (4, -0.34375).
     */
    void computeAim(final double[] aimv,double sx,double sy,double tx,double ty,double shotSpeed)
    {
        double vx = tx-sx,vy = ty-sy;

        double dist = Math.sqrt(vx*vx+vy*vy);
        double time = dist/shotSpeed;
        if (time == 0.0) time = 1.0;

        double gravity = 1.0/16.0;
        vy -= gravity*(time*(time+1.0))/2.0;

        aimv[0] = vx/time;
        aimv[1] = vy/time;
    }

    SpriteBank flashSprite;
    /**
     * Returns false, after printing the position, if findNearestTo finds no 63 below within 1000
     * or no 62 to the right within 1200.
     */
    public boolean load()
    {
        int[] points = engine.findNearestTo(63,posX,posY,TriggerManager.SEARCH_DOWN,1000);
        if (points.length == 0)
        {
            System.out.println("** Missing thrower down stop at "+posX+","+posY);
            return false;
        }
        // The area starts 64 px below the spawn and ends at the y found. Example: a spawn at y 100
        // and a find at y 400 give area.y 164 and height 236.
        area.x = (int)posX;
        area.y = (int)(posY)+64;
        area.height = (int)(points[1]-64-posY);

        points = engine.findNearestTo(62,posX,posY,TriggerManager.SEARCH_RIGHT,1200);
        if (points.length == 0)
        {
            System.out.println("** Missing thrower right stop at "+posX+","+posY);
            return false;
        }
        area.width = (int)(points[0]-posX);

        
        // Starts at a random x in the area, snapped so the spring begins at rest.
        swinger.setTarget(area.x + area.width*Math.random());
        swinger.snapToTarget();
        swinger.setStiffness(1024.0);
        swinger.setDamping(8.0);

        throwerSprite = engine.level.resources.getSprite("sprites/thrower.sprite");

        throwerIndex = throwerSprite.findIndex("thrower");
        shadowIndex = throwerSprite.findIndex("thrower_shadow");
        burnerIndex = throwerSprite.findIndex("thrower_burner");
        tubeIndex = throwerSprite.findIndex("thrower_tube");
        deadIndex = throwerSprite.findIndex("thrower_dead");

        cooldown = 0;

        bounds = new Rectangle(area);
        // bounds extends area by 288 px horizontally and 176 px vertically on each side.
        // intersects tests against it.
        bounds.grow(288,176);

        flashSprite = engine.level.resources.getSprite("sprites/flash.sprite");

        // The minis trigger is built here. It shares listIndex and engine and is centered in the
        // area, and after its own load all 64 of its slotState entries are set to -1.
        minis = new Trigger_Minis();
        minis.listIndex = this.listIndex;
        minis.engine = engine;
        minis.load();

        minis.posX = area.x+area.width/2;
        minis.posY = area.y+area.height/2;

        for (int i=0;i<64;i++)
            minis.slotState[i] = -1;

        return true;
    }

    public boolean intersects(Rectangle rect)
    {
        int centerX = rect.x+(rect.width>>1);
        int centerY = rect.y+(rect.height>>1);

        // The non-short-circuit | always calls minis.intersects as well.
        return bounds.inside(centerX,centerY) | rect.inside((int)posX,(int)posY) | minis.intersects(rect);
    }

    boolean wasFiring = false;

    public void activate()
    {
        triggered = true;

        flashPoint.x = (int)posX;
        flashPoint.y = (int)posY;
        flashAnimFrame = 0.0f;
        flashing = true;
    }

    boolean flashing;
    double flashAnimFrame;
    Point flashPoint = new Point(0,0);

    boolean triggered;

    double fallSpeed;

    Trigger_Minis minis;
    public void draw()
    {
        minis.draw();

        if (landed)
        {
            // Once landed, only the dead frame is drawn, with no burner and no shadow.
            throwerSprite.drawOriented(engine.level,1,deadIndex,0,(int)posX+16,(int)posY,26216,facing);

        } else {

            throwerSprite.drawOriented(engine.level,1,throwerIndex,(int)shotTimer,(int)posX+16,(int)posY,26216,facing);

            if (this.recoilTimer != 0)
                throwerSprite.drawOriented(engine.level,3,burnerIndex,0,(int)posX+16,(int)posY,26216,facing);

            // The shadow sits 36 px above the y returned by findCeilingY; it is skipped when that
            // call returns -1.
            int hitY = engine.level.players[0].findCeilingY((int)posX+16,(int)posY,1000);
            if (hitY != -1)
                throwerSprite.drawOriented(engine.level,1,shadowIndex,0,(int)posX+16,hitY-36,26218,0);
        }

        for (int s=0;s<shotActive.length;s++)
            if (shotActive[s])
                throwerSprite.drawOriented(engine.level,1,tubeIndex,(int)tubeAnimFrame,(int)shotData[s<<2],(int)shotData[(s<<2)+1],26216,0);

        if (flashing)
            flashSprite.drawOriented(engine.level,2,0,(int)flashAnimFrame,flashPoint.x,flashPoint.y,26215,0);
    }

    boolean aiming = false;

    /**
     * Layout is [tickCount, triggered, cooldown, targetX, targetY] followed by the minis' ints.
     * Targets are fixed point with 15 fractional bits, so 120.5 is stored as 3948544. Position,
     * spring, shots and fallSpeed are not stored.
     */
    public int[] saveState()
    {
        int[] minisStates = minis.saveState();

        int[] result = new int[5+minisStates.length];
        result[0] = tickCount;
        result[1] = (triggered)?(1):(0);
        result[2] = cooldown;
        result[3] = (int)(targetX*32768.0);
        result[4] = (int)(targetY*32768.0);

        System.arraycopy(minisStates,0,result,5,minisStates.length);

        return result;
    }

    public void loadState(int[] state)
    {
        // Timing is taken only from a state with a larger tick count, so an older snapshot cannot
        // rewind it. triggered is OR-ed in, so loading can set it but never clear it.
        if (tickCount < state[0])
        {
            tickCount = state[0];
            cooldown = state[2];
            targetX = state[3]/32768.0;
            targetY = state[4]/32768.0;
        }
        
        this.triggered |= (state[1] & 0x00000001) != 0;
        
        // Everything after the five header ints belongs to the minis and is passed on every load.
        int[] minisStates = new int[state.length-5];
        System.arraycopy(state,5,minisStates,0,minisStates.length);

        minis.loadState(minisStates);
    }

    public void release()
    {
        minis.release();
    }

    boolean landed = false;
}
