/**
 * Keeps a fixed pool of smoke particles in one flat array, five doubles per particle, plus a flag
 * for each saying whether it is in use. update moves each live particle: a SpinControl built
 * against player 0 may add to its velocity, the particle dies when it is too slow or too far out,
 * and otherwise its size shrinks with distance. Velocity is then damped and added to position, and
 * free slots are respawned 8 units above the center when respawn is set. draw queues each live
 * particle as a square stretched-sprite command, shifted by the scroll of the player's layer.
 */
class ParticleEmitter {
    private GameLevel world;
    public double centerX;
    public double centerY;
    private int count;
    private double[] particleData; // [0] x_pos | [1] y_pos | [2] x_vel | [3] y_vel | [4] size
    private boolean[] alive; // [i] whether or not the particle is in use

    int sortKey = 0x8800;
    int spriteType = 5;
    double velocityXRange = 2.0;
    double velocityXMin = -1.0;
    /**
     * With range -1 and minimum -1, new particles get a y velocity between -2 and -1; x velocity
     * runs from -1 to just under 1.
     */
    double velocityYRange = -1.0;
    double velocityYMin = -1.0;
    /**
     * Compared against squared speed, so a particle slower than about 0.354 per step dies.
     */
    double stopSpeedSq = 0.125;

    int maxSize = 12;
    int sizeCap = 12;
    double lifeRadius = 32.0;
    double fadeRadius = 48.0;
    boolean respawn = true;

    public void draw() {
        int j = 0;
        for (int i = 0; i < count * 5; i += 5) {
            if (alive[j]) {
                int size = (int)particleData[i + 4];
                // Half the size is taken off both coordinates so the square is centred on the
                // particle; size 12 shifts it by 6.
                int posX = ((int)particleData[i]) - (size >> 1);
                int posY = ((int)particleData[i + 1]) - (size >> 1);
                world.spriteRenderer.addRectCommand(world.smokeImage, spriteType, posX - world.screenX[world.playerLayer], posY - world.screenY[world.playerLayer], sortKey, size, size, 0);
            }
            j++;
        }
    }

    public ParticleEmitter(GameLevel world) {
        this(world, 32);
    }

    public ParticleEmitter(GameLevel world, int count) {
        this.count = count;
        this.world = world;
        particleData = new double[count * 5];
        alive = new boolean[count];
    }

    public void update() {
        int j = 0;
        for (int i = 0; i < count * 5; i += 5) {
            if (alive[j]) {
                SpinControl spinControl = new SpinControl(world.players[0], particleData[i], particleData[i+1], particleData[i+2], particleData[i+3]);
                if (spinControl.updateSpin()) {
                    // One sixteenth of the SpinControl's posX and posY is added to the velocity,
                    // but only when updateSpin returns true.
                    particleData[i + 2] += spinControl.posX * 0.0625;
                    particleData[i + 3] += spinControl.posY * 0.0625;
                }
                double xVel = particleData[i + 2];
                double yVel = particleData[i + 3];
                if ((xVel * xVel + yVel * yVel) < stopSpeedSq) {
                    // Here the clicked flag marks a particle that is too slow, so the test below
                    // kills it.
                    spinControl.clicked = true;
                }
                double xOffset = (particleData[i] - centerX);
                double yOffset = (particleData[i+1] - (centerY - 8));
                double offset = (xOffset * xOffset + yOffset * yOffset);
                if ((offset > (lifeRadius * lifeRadius)) || spinControl.clicked) {
                    alive[j] = false;
                } else {
                    double dist = Math.sqrt(offset);
                    // Size falls linearly with distance: with fadeRadius 48 and maxSize 12,
                    // distance 0 gives 12, distance 24 gives 6, and distance 32 (lifeRadius) gives
                    // 4. sizeCap matters only when maxSize is larger than it.
                    dist = (fadeRadius - dist) * maxSize / fadeRadius;
                    if (dist > sizeCap) {
                        dist = sizeCap;
                    }
                    particleData[i + 4] = (int)dist;
                }
                // x velocity is damped harder than y, 0.875 against 0.95 per step. This step and
                // the move still run for a particle that has just died.
                particleData[i + 2] *= 0.875;
                particleData[i + 3] *= 0.95;
                particleData[i] += particleData[i + 2];
                particleData[i + 1] += particleData[i + 3];
            } else if (respawn) {
                // The size slot is not reset, so a respawned particle keeps its old size (0 the
                // first time) until the next update sets a new one.
                alive[j] = true;
                particleData[i] = centerX;
                particleData[i + 1] = centerY - 8;
                particleData[i + 2] = (Math.random() * velocityXRange) + velocityXMin; // between velocityXMin and (velocityXMin + velocityXRange)
                particleData[i + 3] = (Math.random() * velocityYRange) + velocityYMin; // between velocityYMin and (velocityYMin + velocityYRange)
            }
            j++;
        }
    }
}
