package sun.audio;

import java.io.ByteArrayInputStream;

/**
 * Stands in for the browser JVM's stream over an AudioData block, for AudioPlayer.start.
 */
public class AudioDataStream extends ByteArrayInputStream {
    public AudioDataStream(AudioData data) {
        super(data.buffer);
    }
}
