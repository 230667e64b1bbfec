package sun.audio;

/**
 * Stands in for the browser JVM's audio data: a block of 8 kHz 8-bit mu-law samples.
 */
public class AudioData {
    byte[] buffer;

    public AudioData(byte[] buffer) {
        this.buffer = buffer;
    }
}
