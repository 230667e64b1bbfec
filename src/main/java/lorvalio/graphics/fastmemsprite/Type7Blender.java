package lorvalio.graphics.fastmemsprite;

/**
 * Type 7: nothing draws with it; it fills its place in DrawCommandQueue.spriteTypes and draws as
 * type 1.
 */
public class Type7Blender extends Type1Blender {
}
