package lorvalio.sound.streams;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

class VolumeByteStream extends SoundBuffer {

    public int volume = 0;
    private byte[] data;
    private int position = 0;
    public boolean loop = false;

    public void prepare() { 
        position = 0;
    }

    VolumeByteStream(byte data[]) {
        this.data = data;
    }
    public int readSample() throws SoundException {
        // Without loop, reading past the end throws. MuLawStream treats that throw as end of
        // stream.
        if (position >= data.length) { 
            if (loop) {
                position = 0;
            } else {
                throw new SoundException();
            }
        }
        // volume runs 0..0xffff, as callers of the sibling streams pass it. At 0xffff the byte is
        // scaled to full 16-bit range, as in ByteStream, and the default of 0 is silent.
        return (data[position++] * volume) >> (8);
    }
}
