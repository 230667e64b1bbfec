/*
 * Works on 8x8 blocks stored as 64 ints in row-major order, index row*8+col. forwardDct and
 * inverseDct apply a separable cosine transform, first along each row into a double buffer, then
 * down each column back into the int array, rounding each result. difference and accumulate are
 * in-place inverse passes over the same 64 entries, and findMin and findMax scan them.
 */
package lorvalio.math;

public class DctTransform {
    static final double SQRT_2 = Math.sqrt(2.0);
    static final double SCALE_DIVISOR = 4.0;

    /**
     * Reads exactly indices 0 to 63, so the array needs at least 64 entries.
     */
    public static final int findMin(int[] arr) {
        int min = Integer.MAX_VALUE;
        int idx = 0;
        do {
            if (arr[idx] < min)
                min = arr[idx];
        } while (++idx < 64);
        return min;
    }

    public static final int findMax(int[] arr) {
        int max = Integer.MIN_VALUE;
        int idx = 0;
        do {
            if (arr[idx] > max)
                max = arr[idx];
        } while (++idx < 64);
        return max;
    }

    /**
     * Each entry has the already-updated previous entry subtracted; accumulate reverses this, e.g.
     * 5,7,10 becomes 5,2,8.
     */
    public static final void difference(int[] arr, int offset, int length) {
        int idx = 1;
        do {
            arr[idx] -= arr[idx - 1];
        } while (++idx < 64);
    }

    public static final void inverseDct(int[] pixels) {
        double[] temp = new double[64];
        int row = 0;
        do {
            for (short col = 0; col < 8; col++) {
                temp[(row << 3) + col] = (double)pixels[row << 3] / SQRT_2;
                for (short i = 1; i < 8; i++) {
                    temp[(row << 3) + col] += (double)pixels[(row << 3) + i] *
                            Math.cos((i * Math.PI * (2 * col + 1)) / 16.0);
                }
            }
        } while (++row < 8);
        int colIdx = 0;
        do {
            for (short rowIdx = 0; rowIdx < 8; rowIdx++) {
                double sum = temp[colIdx] / SQRT_2;
                for (short i = 1; i < 8; i++) {
                    sum += temp[(i << 3) + colIdx] *
                            Math.cos((i * Math.PI * (2 * rowIdx + 1)) / 16.0);
                }
                // floor(x + 0.5) rounds halves upward: 2.5 gives 3 and -2.5 gives -2.
                pixels[(rowIdx << 3) + colIdx] = (int)Math.floor(sum / SCALE_DIVISOR + 0.5);
            }
        } while (++colIdx < 8);
    }

    public static final void accumulate(int[] arr, int offset, int length) {
        int i = 64;
        // Walking backward adds the previous entry before it changes: 5,2,8 gives 8+2=10, then
        // 2+5=7, restoring 5,7,10.
        while (i-- > 1) {
            arr[i] += arr[i - 1];
        }
    }

    public static final void forwardDct(int[] pixels) {
        int idx = 0;
        do {
            // Scaling the input by 4 before the two later divisions by 4 leaves one net division
            // by 4 in the output.
            pixels[idx] <<= 2;
        } while (++idx < 64);
        double[] temp = new double[64];
        int row = 0;
        do {
            for (short freq = 0; freq < 8; freq++) {
                for (short col = 0; col < 8; col++) {
                    // Accumulates with += into a freshly allocated buffer, which Java fills with
                    // zeros.
                    temp[(row << 3) + freq] += (double)pixels[(row << 3) + col] *
                            Math.cos((freq * Math.PI * (2 * col + 1)) / 16.0);
                }
                temp[(row << 3) + freq] /= SCALE_DIVISOR;
                if (freq == 0) {
                    temp[(row << 3) + freq] /= SQRT_2;
                }
            }
        } while (++row < 8);
        int colIdx = 0;
        do {
            for (short freqIdx = 0; freqIdx < 8; freqIdx++) {
                double sum = 0.0;
                for (short i = 0; i < 8; i++) {
                    sum += temp[(i << 3) + colIdx] *
                            Math.cos((freqIdx * Math.PI * (2 * i + 1)) / 16.0);
                }
                if (freqIdx == 0) {
                    sum /= SQRT_2;
                }
                pixels[(freqIdx << 3) + colIdx] = (int)Math.floor(sum / SCALE_DIVISOR + 0.5);
            }
        } while (++colIdx < 8);
    }
}
