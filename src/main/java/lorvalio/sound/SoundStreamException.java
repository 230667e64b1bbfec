/*
 * Checked exception with no message or cause of its own.
 */
package lorvalio.sound;

public class SoundStreamException extends Exception {}
