/*
 * Resamples a signed byte array by linear interpolation, advancing a fractional position by step
 * each read and returning the value shifted to 16-bit scale. setSourceRate and setTargetRate both
 * recompute step as source over target.
 */
package lorvalio.sound.streams;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

public class InterpolatingStream extends SoundBuffer {
    private   byte[] data;
    private   double position = 0;

    public boolean loop = false;
    public void prepare() { 
        position = 0;
    }

    public InterpolatingStream(byte data[]) {
        this.data = data;
    }

    private double step = 0;
    private double targetRate;
    private double sourceRate;

    /**
     * The argument is the output rate. step = sourceRate / targetRate, so
     * step is 0 until setSourceRate is called.
     */
    public void setTargetRate(double targetRate) {
        this.targetRate = targetRate;
        step = sourceRate / targetRate;
    }

    public int readSample() throws SoundException {
        if (position >= data.length) { 
            // With loop, the modulo keeps the fractional part, so 10.5 over 10 bytes becomes 0.5.
            if (loop) position %= data.length;
            else throw new SoundException();
        } else if (position < 0) {
            position = data.length-1;
        }
        int b1;
        b1 = data[(int)position];
        if (position+1 < data.length) { 
            int b2 = data[((int)position)+1];
            // Blends toward the next byte by the fraction: bytes 10 and 20 at position 3.25 give
            // 12.
            b1 = (int)((b2-b1) * (position - ((int)position)) + b1);
        }
        position += step;
        return b1 << 8;
    }

    public void setSourceRate(double rate) {
        sourceRate = rate;
        if (targetRate == 0) {
            step = 0;
        } else {
            step = rate / targetRate;
        }
    }
}
