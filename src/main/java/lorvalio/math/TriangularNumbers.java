package lorvalio.math;

public class TriangularNumbers {
    /**
     * Returns the nth triangular number.
     * e.g. 10->55
     */
    public static int triangle(int n) {
        // Correct only while n * (n + 1) fits in int, so n up to 46340.
        return (n * (n + 1)) / 2;
    }
}
