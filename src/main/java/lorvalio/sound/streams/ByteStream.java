/*
 * Plays a byte array as 16-bit samples, one byte per read, shifted left by eight; prepare rewinds
 * it to the start.
 */
package lorvalio.sound.streams;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

public class ByteStream extends SoundBuffer {
    private byte[] data;
    private int position = 0;
    public boolean loop = false;
    public void prepare() { 
        position = 0;
    }

    public ByteStream(byte data[]) {
        this.data = data;
    }
    public int readSample() throws SoundException {
        // At the end it wraps to 0 when loop is set, else throws SoundException.
        if (position >= data.length) { 
            if (loop) {
                position = 0;
            } else {
                throw new SoundException();
            }
        }
        return data[position++] << 8;
    }
}
