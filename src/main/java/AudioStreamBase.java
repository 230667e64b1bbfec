/*
 * Abstract input stream that carries a public native audio stream handle.
 */
import java.io.InputStream;

import sun.audio.NativeAudioStream;

abstract class AudioStreamBase extends InputStream
{
    public NativeAudioStream audioStream;
}
