package lorvalio.sound;

/**
 * Checked exception carrying no message or cause; getAvailableBytes declares it.
 */
public class SoundException extends Exception {}
