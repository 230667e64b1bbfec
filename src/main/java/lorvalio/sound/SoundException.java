package lorvalio.sound;

/**
 * Checked exception carrying no message or cause; readSample declares it.
 */
public class SoundException extends Exception {}
