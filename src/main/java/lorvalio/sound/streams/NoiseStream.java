/*
 * Makes random noise: each read adds 256 to phase, and once phase passes period a new value is
 * picked and held.
 */
package lorvalio.sound.streams;

import lorvalio.sound.SoundBuffer;

public class NoiseStream extends SoundBuffer {

    public int period = 256;
    private int phase = 0;
    private int value = 0;

    public NoiseStream() {
    }
    
    public int readSample() {
        phase += 256;
        if (phase > period) {
            value = (int)(Math.random()*65535);
            phase = phase % period;
        }
        return (short)value;
    }
   
}
