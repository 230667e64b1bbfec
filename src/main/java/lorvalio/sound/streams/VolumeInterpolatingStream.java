/*
 * Like the plain interpolating stream, but scales each interpolated byte by volume, then shifts
 * right by eight. Step is source rate over target rate, recomputed by either setter.
 */
package lorvalio.sound.streams;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

public class VolumeInterpolatingStream extends SoundBuffer {
    
    private double step = 0;
    private double targetRate;
    private double sourceRate;

    public int volume = 0;
    public boolean loop = false;
    private byte[] data;
    private double position = 0;

    public void prepare() { 
        position = 0;
    }

    public VolumeInterpolatingStream(byte data[]) {
        this.data = data;
    }

    public void setTargetRate(double targetRate) {
        this.targetRate = targetRate;
        step = sourceRate / targetRate;
    }

    public int readSample() throws SoundException {
        if (position >= data.length) { 
            if (loop) {
                // The modulo keeps the fractional part, so a step that overshoots lands part way
                // into the data.
                position %= data.length;
            } else {
                throw new SoundException();
            }
        }

        int b1;
        b1 = data[(int)position];
        if (position+1 < data.length) { 
            int b2 = data[((int)position)+1];
            // Bytes 4 and -4 at position 2.5 blend to 0, and byte 4 at volume 256 returns 4.
            b1 = (int)((b2-b1) * (position - (int)position) + b1);
        }
        position += step;
        // volume runs 0..0xffff, as its callers pass it. At 0xffff the output has full 16-bit
        // scale, and at the default of 0 it is silent.
        return (b1 * volume) >> (8);
    }

    public void setSourceRate(double rate) {
        sourceRate = rate;
        // A zero target rate leaves step at 0, so position stays put.
        if (targetRate == 0) {
            step = 0;
        } else {
            step = rate / targetRate;
        }
    }

}
