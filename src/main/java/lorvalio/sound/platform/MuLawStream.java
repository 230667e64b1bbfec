package lorvalio.sound.platform;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

import sun.audio.AudioData;
import sun.audio.AudioDataStream;

public class MuLawStream extends AudioDataStream {
    public SunSoundPlayer owner;
    public SoundBuffer source;
    /**
     * Holds the mu-law code for each high byte of a 16-bit sample. The low byte is never used.
     */
    private static byte[] table = new byte[256];
    private static byte[] silenceBytes = { (byte)127} ;
    private static AudioData silence = new AudioData(silenceBytes);

    static {
        for (int i = -128; i < 128; i++) {
            // Entries are indexed by i & 0xff, so entry 255 holds the code for -256. This matches
            // the (sample >> 8) & 0xff lookups in read().
            table[(i & 0xff)] = (byte) MuLawEncoder.encodeMuLaw((short) (i << 8));
        }

    };
    MuLawStream(SoundBuffer source) {
        // The silence data only satisfies the superclass constructor. Both read methods take their
        // samples from source instead.
        super( silence );
        this.source = source;
    }
    /**
     * returns a single ulaw encoded 8 bit sample from the underlying stream
     * 
     */
    public final  int read() {
        try {
            if (owner.paused) { source.readSample(); return silenceBytes[0]; }
            // Masking with 0xff turns the signed table byte into 0..255, as InputStream.read
            // requires, so -1 still means end of stream.
            return (table[ (source.readSample() >> 8) & 0xff]) & 0xff ;
        } catch (SoundException ie) {
            // owner must be set before the first read. playBuffer sets it right after
            // construction.
            owner.sounds.removeElement(this.source);
            return -1;
        }
        
    }
    /**
     * returns a number of ulaw encoded 8 bit samples from the underlying stream
     * 
     */
    public final int read(byte b[], int off, int len) {
        int i = 0;
        try {
            for(;i<len;i++) {
                // If the source throws partway, the bytes already written are returned, and the
                // next read returns -1.
                b[off + i] = table[ (source.readSample() >> 8) & 0xff];
                if (owner.paused) b[off + i] = silenceBytes[0];
            }
            return len;
        } catch (SoundException e) {
            owner.sounds.removeElement(this.source);            
            return i > 0 ? i : -1;
        }
        
    }

} // end of class MuLawStream
