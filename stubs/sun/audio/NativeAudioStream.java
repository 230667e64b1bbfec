package sun.audio;

/**
 * Stands in for the browser JVM's native audio stream type; the game only declares a field of it.
 */
public class NativeAudioStream {
}
