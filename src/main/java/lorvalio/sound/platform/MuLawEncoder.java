package lorvalio.sound.platform;

/**
 * Converts one signed 16-bit linear sample to an 8-bit mu-law code.
 */
public class MuLawEncoder {


    /**
     * The bias (132) is added to the magnitude before the segment lookup, so 0 encodes as 0xFF:
     * 132 falls in segment 0 and (132 >> 3) & 0xF is 0.
     */
    private static final int BIAS = 0x84;   // Bias for linear code.
 
    /*
     * encodeMuLaw() - Convert a linear PCM value to u-law
     *
     * The magnitude is biased by adding BIAS before the segment is looked up.
     * The result can be seen in the following encoding table:
     *
     *    Biased Linear Input Code        Compressed Code
     *  ------------------------        ---------------
     *  00000001wxyz...                 000wxyz
     *  0000001wxyza...                 001wxyz
     *  000001wxyzab...                 010wxyz
     *  00001wxyzabc...                 011wxyz
     *  0001wxyzabcd...                 100wxyz
     *  001wxyzabcde...                 101wxyz
     *  01wxyzabcdef...                 110wxyz
     *  1wxyzabcdefg...                 111wxyz
     *
     * Each biased linear code has a leading 1 which identifies the segment
     * number. The value of the segment number is equal to 7 minus the number
     * of leading 0's. The quantization interval is directly available as the
     * four bits wxyz.  * The trailing bits (a - g) are ignored.
     *
     * The code word is complemented before it is returned.
     */

    public static final int encodeMuLaw(int pcm_val)        /* 2's complement (16-bit range) */
    {
        int     mask;
        int     seg;
        int     uval;

        /* Get the sign and the magnitude of the value. */
        if (pcm_val < 0) {
            // For negative input, BIAS - pcm_val equals BIAS + |pcm_val|. Mask 0x7F leaves the
            // sign bit clear after the final XOR, and 0xFF sets it.
            pcm_val = BIAS - pcm_val;
            mask = 0x7F;
        } else {
            pcm_val += BIAS;
            mask = 0xFF;
        }

        /* Convert the scaled magnitude to segment number. */
        if (pcm_val >= 4096) {
            if (pcm_val >= 16384) {
                if (pcm_val >= 32768) seg = 8;
                else seg = 7;
            } else if (pcm_val >= 8192) seg = 6;
            else seg = 5;
        } else if (pcm_val >= 1024) {
            if (pcm_val >= 2048) seg = 4;
            else seg = 3;
        } else if (pcm_val >= 512) seg = 2;
        else if (pcm_val >= 256) seg = 1;
        else seg = 0;


     /*
      * Combine the sign, segment, quantization bits;
      * and complement the code word.
      */
      if (seg >= 8)           /* out of range, return maximum value. */
         return (0x7F ^ mask);
      else {
         // Example: 1000 biases to 1132, which is segment 3 (at least 1024, under 2048).
         // (1132 >> 6) & 0xF is 1, uval is 0x31, and 0x31 ^ 0xFF gives 0xCE.
         uval = (seg << 4) | ((pcm_val >> (seg+3)) & 0xF);
         return (uval ^ mask);
      }

    }

}
