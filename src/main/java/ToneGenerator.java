/*
 * Synthesizes sound from an int parameter array. Each voice scales a sine or noise sample by a
 * piecewise-linear envelope and can shift other voices' phases. nextSample averages all voices and
 * throws IOException when voice 0's envelope ends. readSample catches it and resets the voices to
 * loop the sound, while renderBytes stops there and returns 8-bit samples.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Random;

import lorvalio.sound.SoundException;
import lorvalio.sound.SoundBuffer;

class ToneGenerator extends SoundBuffer
{
    static int[] sineTable;
    Voice[] voices;
    int volume;
    
    static {
        // One full sine cycle at amplitude 32767, indexed by a 16-bit phase.
        ToneGenerator.sineTable = new int[65536];
        int p = 0;
        do {
            ToneGenerator.sineTable[p] = (int)(Math.sin(p * Math.PI * 2.0 / 65536.0) * 32767.0);
        } while (++p < 65536);
    }
    
    /**
     * p[0] gives the number of voices, then each voice has a length and that many values; {2,
     * 3,a,b,c, 4,d,e,f,g} gives voices {a,b,c} and {d,e,f,g}.
     */
    ToneGenerator(final int[] p) {
        this.volume = 0;
        int pos = 1;
        this.voices = new Voice[p[0]];
        for (int i = 0; i < p[0]; ++i) {
            final int len = p[pos];
            final int[] parms = new int[len];
            System.arraycopy(p, pos + 1, parms, 0, len);
            this.voices[i] = new Voice(parms);
            pos += len + 1;
        }
    }
    
    public int nextSample() throws IOException {
        int s = 0;
        int b = 0;
        for (int v = 0; v < this.voices.length; ++v) {
            s += this.voices[v].mixSample();
            ++b;
        }
        // Net effect is s*256/(count*256), the voice mean: three voices summing to 300 give 100.
        b <<= 16;
        if (b == 0) {
            return 0;
        }
        b >>= 8;
        s <<= 8;
        s /= b;
        // the first voice ending marks the end of the sound
        if (this.voices[0].finished) {
            throw new IOException();
        }
        return s;
    }
    
    public int readSample() throws SoundException {
        try {
            // Volume is halved before >>15, so 65536 is about unity gain and the default 0 is
            // silent.
            return this.nextSample() * (this.volume >> 1) >> 15;
        }
        catch (IOException ioe) {
            for (int i = 0; i < this.voices.length; ++i) {
                this.voices[i].resetVoice();
            }
            return this.readSample();
        }
    }
    
    public static byte[] renderBytes(final int[] params) {
        final ToneGenerator t = new ToneGenerator(params);
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        try {
            while (true) {
                // write keeps the low 8 bits, so each byte is bits 8..15 of the sample.
                os.write(t.nextSample() >> 8);
            }
        }
        catch (IOException ex) {
            byte[] result = os.toByteArray();
            try {
                os.close();
            }
            catch (IOException e) {}
            return result;
        }
    }
    
    class Voice
    {
        int phase;
        int segmentPos;
        int segmentIndex;
        /**
         * [0] phase step (positive for sine, otherwise noise), [1] output gain, [2] count of
         * (voice, amount) modulation pairs that follow, then level, length, level, ... envelope
         * points.
         */
        int[] envelope;
        boolean finished;
        Random random;
        private int spare;
        private int noiseValue;
        
        Voice(final int[] env) {
            this.phase = 0;
            this.segmentPos = 0;
            this.segmentIndex = 0;
            this.finished = false;
            // Fixed seed, so every voice starts the same noise sequence; resetVoice does not
            // reseed.
            this.random = new Random(81985529216486895L);
            this.spare = 0;
            this.noiseValue = 0;
            this.envelope = env;
            this.resetVoice();
        }
        
        int mixSample() {
            int level;
            if (this.finished) {
                level = this.envelope[this.segmentIndex];
            }
            else {
                int segLen = this.envelope[this.segmentIndex + 1];
                if (this.segmentPos >= segLen) {
                    this.segmentPos = 0;
                    this.segmentIndex += 2;
                    if (this.segmentIndex >= this.envelope.length - 1) {
                        this.finished = true;
                        return 0;
                    }
                    segLen = this.envelope[this.segmentIndex + 1];
                }
                final int la = this.envelope[this.segmentIndex];
                final int lb = this.envelope[this.segmentIndex + 2];
                // Going from 0 to 65536 over 100 samples, position 25 gives 16384.
                level = (lb - la) * this.segmentPos / segLen + la;
            }
            ++this.segmentPos;
            int r;
            if (this.envelope[0] > 0) {
                r = this.sineSample();
            }
            else {
                r = this.noiseSample();
            }
            r = (short)(r * level >> 16);
            // modulate the phase of the voices listed after the header
            for (int l = 3; l < 3 + (this.envelope[2] << 1); l += 2) {
                // Voices earlier in the array were already mixed this sample, so they feel the
                // shift on the next one.
                ToneGenerator.this.voices[this.envelope[l]].phase += (short)(r * this.envelope[l + 1] >> 16);
            }
            return (short)(r * this.envelope[1] >> 16);
        }
        
        public int noiseSample() {
            if (this.envelope[0] == 0) {
                return 32767;
            }
            this.phase -= this.envelope[0];
            if (this.phase > 65535) {
                this.noiseValue = (short)this.random.nextInt();
                this.phase &= 0xFFFF;
            }
            return this.noiseValue;
        }
        
        public int sineSample() {
            this.phase += this.envelope[0];
            this.phase &= 0xFFFF;
            return ToneGenerator.sineTable[this.phase];
        }
        
        void resetVoice() {
            this.phase = 0;
            this.segmentIndex = 3 + (this.envelope[2] << 1);
            this.finished = false;
            this.segmentPos = 0;
        }
    }
}
