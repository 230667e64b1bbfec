/*
 * Scales noise samples by gain, where 65536 passes them unchanged.
 */
package lorvalio.sound.streams;

public class GainNoiseStream extends NoiseStream {
    public int gain = 0;
    public GainNoiseStream() {}
    public int readSample() {
        return ((super.readSample() * gain) >> 16);
    }
}
