/*
 * Returns per-call increments of a scaled triangular number of time, measured from the time passed
 * to start; e.g. scale 1, start(2), then accumulate(4) returns 10 minus 3, which is 7.
 */
package lorvalio.math;

public class TriangularAccumulator {
    double sum = 0;
    double scale = 0;
    double startTime = 0;

    public void setScale(double amount, int count) {
        this.scale = amount / (count * count);
    }

    public void resetSum() {
        this.sum = 0;
    }

    public void start(double time) {
        this.startTime = time;
        resetSum();
        accumulate(time);
    }

    public double accumulate(double time) {
        if (time < this.startTime) return Double.NaN;
        double term = (time * (time + 1)) / 2 * this.scale - this.sum;
        this.sum += term;
        return term;
    }
}
