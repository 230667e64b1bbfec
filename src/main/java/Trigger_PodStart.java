import java.awt.Point;
import java.awt.Rectangle;

import lorvalio.sound.streams.VolumeInterpolatingStream;

/**
 * Pod that shuttles back and forth between the trigger and the tile 38 found by scanning. Touching
 * it idle hurts and knocks a player back. Hit result 2, or any hit while sparkling, launches it
 * into a bouncing flight that ends in landing.
 */
class Trigger_PodStart extends Trigger {
    /** Flying flag. */
    boolean flying = false;
    boolean landed = false;
    /** Sprite index for the Pod Sprite. */
    int spriteIndex;
    /** Zone of interest around the path. */
    Rectangle zone;
    SpriteBank sprite;
    /** Path points: start x, y, destination x, y. */
    int[] pathPoints;
    /** The total length of the path (px). */
    double pathLength;
    /** Length of each path segment in px. */
    double[] segmentLengths;
    /** Pause added at the end of each segment, in path units. */
    final int segmentGap = 50;
    /** Player in vicinity: ambient noises on. */
    boolean inZone = false;
    /** Ambient sound stream while in the zone. */
    VolumeInterpolatingStream ambientStream = null;
    /** Internal scheduling tick. */
    int tick = 0;
    /** Direction: 0 outwards; 1 returning. */
    int direction = 0;
    /** Current pod position. */
    Point position;
    //Pod position and speeds while flying.
    double podX;
    double podY;
    double speedX = 1.5;
    double jumpSpeedY = 0;
    static final int HALF_CYCLE = 32;
    /** Unused zip joints. */
    double[] zipJoints = new double[160];
    /** Particle emitter shown while flying. */
    ParticleEmitter emitter;
    boolean lastSentFlying = false;

    /** {@inheritDoc} */
    @Override
    public int[] saveState() {
        // Full state goes out once, on the launch tick. Afterwards nothing is sent while flying,
        // and only the tick while idle. Values use fixed point with 32768 = 1.0, so podX 100.5
        // becomes 3293184.
        if (flying != lastSentFlying) { //Just launched.
            lastSentFlying = flying;
            return new int[]{tick,
                    (int) (podX * 32768),
                    (int) (podY * 32768),
                    (int) (speedX * 32768),
                    (int) (jumpSpeedY * 32768),
                    direction};
        }
        if (flying) {
            return null;
        }
        return new int[]{tick};
    }

    /** {@inheritDoc} */
    @Override
    public void draw() {
        GameLevel lvl = engine.level;
        if (flying) {
            if (position != null) {
                tick = 0;
                emitter.draw();
            }
            // In flight, the top is drawn at podY and the base at the clamped path position.
            sprite.drawOriented(lvl, 1, spriteIndex, 0, position.x, (int) podY, 0x8801, direction);
            sprite.drawOriented(lvl, 1, spriteIndex, 1, position.x, position.y + 8, 0x8802, direction);
        } else {
            position = computePosition();
            //Add vertical oscilation for staring pod.
            podY = position.y + Math.sin(2 * Math.PI * (tick % 250) / 250d) * 2.5;
            //Flicker the extra layer.
            if ((tick / HALF_CYCLE & 1) == 0) {
                sprite.drawOriented(lvl, 2, spriteIndex, 2, position.x, (int) podY, 0x8CCD, direction);
            }
            sprite.drawOriented(lvl, 1, spriteIndex, 0, position.x, (int) podY, 0x8CCD, direction);
            sprite.drawOriented(lvl, 1, spriteIndex, 1, position.x, position.y + 8, 0x8CCD, direction);
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean load() {
        GameLevel lvl = engine.level;
        //Init flash.
        emitter = new ParticleEmitter(lvl);
        //Load sprite
        sprite = lvl.resources.getSprite("sprites/pod.sprite");
        spriteIndex = sprite.findIndex("pod");
        //Resolve destination (posX, posY).
        int[] dest = engine.findNearestTo(38, posX, posY, TriggerManager.SEARCH_RIGHT, 1000);
        pathPoints = new int[]{(int) posX, (int) posY, dest[0], dest[1]};
        //Calculate pxSegmentLen
        int distX;
        double pxSegmentLen = 0;
        double totalLen = 0;
        // With two path points the loop runs once, giving a single segment. For example, (0,0) to
        // (300,400) gives 500.
        double[] segmentLengths = new double[1];
        for (int i = 0; i < pathPoints.length - 2; i += 2) { //All except last one (calc dist (i , i+1))
            distX = pathPoints[i] - pathPoints[i + 2];  //srcX - dstX
            int distY = pathPoints[i + 1] - pathPoints[i + 3]; //srcY - dstY
            pxSegmentLen = Math.sqrt(distX * distX + distY * distY);
            segmentLengths[i >> 1] = pxSegmentLen;
            totalLen += pxSegmentLen;
        }
        this.segmentLengths = segmentLengths;
        pathLength = totalLen;

        //Bounds spanning start and destination.
        zone = new Rectangle(new Point((int) posX, (int) posY));
        zone = zone.union(new Rectangle(new Point(dest[0], dest[1])));
        //Extend by about one screen.
        zone.grow(288, 176);
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public boolean intersects(Rectangle area) {
        // Verify the x,y of the area of the trigger
        int x = area.x + (area.width >> 1);
        int y = area.y + (area.height >> 1);
        boolean inside = zone.inside(x, y); //Verify area.
        // The ambient sound toggles only when the centre crosses the zone edge while idle. The
        // return value ignores flying.
        if (!flying && inside != inZone) { //Within range. trigger sound.
            inZone = inside;
            if (inZone) {
                if (ambientStream == null) {
                    ambientStream = SoundManager.newWaveStream(SoundManager.podSound);
                    engine.level.engine.soundManager.play(ambientStream);
                }
            } else if (ambientStream != null) {
                engine.level.engine.soundManager.stop(ambientStream);
                ambientStream = null;
            }
        }
        return inside;
    }

    /** {@inheritDoc} */
    @Override
    public boolean update() {
        tick++; //Advance cycle ticks.

        //** Idle pod movement and player interaction.
        if (!flying) {
            position = computePosition();
            //Calculate relative player coords to see if inside area of interest (sprite start).
            Rectangle hitArea = new Rectangle(position); //Body coords.
            // A zero-size rectangle shifted up 15 px and grown by (20, 15) becomes a 40 × 30 box
            // from x−20 to x+20 and from y−30 to y.
            hitArea.y -= 15;
            //Area slightly larger than the sprite.
            hitArea.grow(20, 15);
            GameLevel lvl = engine.level;
            Player player = lvl.players[0];
            handlePlayerCollision(player, hitArea); //Test player[0].
            handlePlayerCollision(lvl.players[1], hitArea); //Test player[1].
            //Ambient volume falls off with the distance to player 0.
            if (ambientStream != null) {
                // Volume falls linearly with distance to player 0 only. At 0 px it is 0xFFFF, at
                // 200 px 0x7FFF, and at 400 px or more 0.
                double distX = position.x - player.posX;
                double distY = position.y - player.posY;
                double dist = Math.sqrt(distX * distX + distY * distY);
                //dist in px.
                if (dist > 400) {
                    dist = 400;
                }
                ambientStream.volume = (int) ((-0xFFFF * dist / 400) + 0xFFFF);
            }
        } else {
            if (position == null) {
                position = computePosition();
            }
            if (!landed) {
                // direction keeps whatever value computePosition last set before launch.
                if (direction != 0) { //Returning (Destination -> Source)
                    podX -= speedX;
                } else {
                    podX += speedX;
                }
                podY += jumpSpeedY;
                jumpSpeedY += 0.05d; //Gravity.
                // The floor lies 16 px below the path position.
                if (podY >= position.y + 16) { //Floor.
                    //Bounce with damping.
                    speedX *= 0.75d;
                    if (speedX < 0.0125) {
                        speedX = 0;
                    }
                    if (jumpSpeedY < 0.2) {
                        jumpSpeedY = 0;
                    }
                    jumpSpeedY = -(jumpSpeedY * 0.5);
                    podY = position.y + 16;
                    if (speedX == 0 && jumpSpeedY == 0) {
                        landed = true;
                    }
                }
                position.x = (int) (podX);
                // Keeps the base x between the start x and the destination x.
                if (position.x < pathPoints[0]) {
                    position.x = pathPoints[0];
                } else if (position.x > pathPoints[2]) {
                    position.x = pathPoints[2];
                }
            }

            emitter.centerX = position.x;
            emitter.centerY = (podY - 8);
            emitter.update();

            //While flying check for player hits.
            Rectangle hitArea = new Rectangle(position);
            hitArea.y = (int) (podY - 10);
            hitArea.grow(10, 10);
            //Resolve player hits.
            engine.level.players[0].resolveSideHit(hitArea.x, hitArea.y, hitArea.width, hitArea.height);
            engine.level.players[1].resolveSideHit(hitArea.x, hitArea.y, hitArea.width, hitArea.height);
        }
        return true;
    }

    /** {@inheritDoc} */
    @Override
    public void loadState(int[] s) {
        // Replays update() until the local tick matches the peer's, only while the pod is idle. A
        // lag above 1000 ticks jumps ahead first, so at most 1000 updates replay.
        if (!flying && tick < s[0]) { //Out of sync.
            if (((s[0] - tick)) > 1000) {
                tick = (s[0]-1000);
            }
            while (s[0] > tick) {
                update();
            }
        }
        //Check if we only send a brief update.
        if (s.length == 1) {
            return;
        }
        // A long message means the peer launched the pod, so its flight state is adopted.
        // release() stops the ambient sound.
        flying = true;
        lastSentFlying = flying;
        podX = s[1] / 32768d;
        podY = s[2] / 32768d;
        speedX = s[3] / 32768d;
        jumpSpeedY = s[4] / 32768d;
        direction = s[5];
        release(); //Kill sound.
    }

    /** {@inheritDoc} */
    @Override
    public void release() {
        if (ambientStream != null) {
            engine.level.engine.soundManager.stop(ambientStream);
            ambientStream = null;
        }
    }

    /**
     * Resolves a player's collision with the idle pod.
     * @param player the player to test
     * @param hitArea the pod's hit area
     */
    private void handlePlayerCollision(Player player, Rectangle hitArea) {
        if (player.dead) {
            return;
        }
        // Saved so the push from resolveSideHit can be undone.
        double origX = player.posX;
        double origY = player.posY;
        double origVelX = player.velX;
        double origVelY = player.velY;

        int hit = player.resolveSideHit(hitArea.x, hitArea.y, hitArea.width, hitArea.height);
        if (hit != 0) {
            // Sparkle turns any hit into a launch with no push. Blink cancels a damaging hit and
            // its push.
            if (player.sparkleTimer != 0) {
                hit = 2;
                //Restore original positions.
                player.posX = origX;
                player.posY = origY;
                player.velX = origVelX;
                player.velY = origVelY;
            } else if (player.blinkTimer != 0 && hit != 2) {
                hit = 0;
                //Reset original positions.
                player.posX = origX;
                player.posY = origY;
                player.velX = origVelX;
                player.velY = origVelY;
            }
        }
        switch (hit) {
            case 1:
                player.showImpact(hitArea.x, player.posY - 24);
                player.launch(true, 3, 3);
                player.applyHealthDelta(-15); //Damage the player.
                break;
            case 2: //Player enters pod => Launch.
                flying = true;
                podX = position.x;
                podY = position.y + Math.sin(2 * Math.PI * (tick % 250) / 250d) * 2.5;
                player.trackDistance(100, podX, podY);
                if (player.sparkleTimer == 0) {
                    player.startJump(4);
                }

                engine.level.engine.soundManager.playAt(SoundManager.launchSound, podX, podY);
                //Stop the ambient sound.
                if (ambientStream != null) {
                    engine.level.engine.soundManager.stop(ambientStream);
                    ambientStream = null;
                }
                break;
            case 3:
                player.showImpact(hitArea.x + 32, player.posY - 24);
                player.launch(false, 3, 3);
                player.applyHealthDelta(-15); //Damage the player.
                break;
            default:
                break;
        }
    }
    
    /**
     * Computes the pod position along its path for the current tick.
     * @return the pod position
     */
    Point computePosition() {
        //Distance travelled since tick 0.
        long travelled = (long) (tick * 1.5d);

        //(X,Y) position to draw sprite[0] at.
        double pointX;
        double pointY;

        //Length of one way, including pauses.
        double cycleWidth = (pathLength + (segmentLengths.length * segmentGap));
        long cyclePos = (long) (travelled % (cycleWidth * 2));
        pointX = this.posX;
        pointY = this.posY;
        //Second half: moving back.
        if (cyclePos >= cycleWidth) {
            cyclePos -= cycleWidth;
            direction = 1;

            int px;
            int py;
            int x2;
            int y2;
            int j = segmentLengths.length;
            while (j-- >= 0) {
                //Each segment: does it encompass the time?
                if (cyclePos < segmentLengths[j] + segmentGap) {
                    //Hold at the segment end during the pause.
                    if (cyclePos > segmentLengths[j]) {
                        cyclePos = (long) (segmentLengths[j]);
                    }
                    x2 = pathPoints[(j << 1) + 2];
                    y2 = pathPoints[(j << 1) + 3];
                    px = pathPoints[j << 1];
                    py = pathPoints[(j << 1) + 1];
                    // On the way back, fraction 0 sits at the destination and 1 at the start.
                    double fraction = cyclePos / segmentLengths[j]; //Fraction along the segment.
                    pointX = ((px - x2) * fraction + x2);
                    pointY = ((py - y2) * fraction + y2);
                    break;
                } else { //Not within boundaries. step down.
                    cyclePos -= (segmentLengths[j] + segmentGap);
                }

            }
        } else { //First half: moving out.
            direction = 0;
            int px;
            int py;
            for (int i = 0; i < segmentLengths.length; i++) {
                //Each segment how far have we come?
                if (cyclePos < segmentLengths[i] + segmentGap) {
                    if (cyclePos > segmentLengths[i]) {
                        cyclePos = (long) (segmentLengths[i]);
                    }
                    px = pathPoints[i << 1];
                    py = pathPoints[(i << 1) + 1];
                    int x2 = pathPoints[(i << 1) + 2];
                    int y2 = pathPoints[(i << 1) + 3];
                    double fraction = cyclePos / segmentLengths[i]; //Fraction along the segment.
                    pointX = ((x2 - px) * fraction + px);
                    pointY = ((y2 - py) * fraction + py);
                    break;
                } else { //Not within boundaries. step down.
                    cyclePos -= (segmentLengths[i] + segmentGap);
                }

            }
        }
        return new Point((int) (pointX), (int) (pointY));
    }
}
