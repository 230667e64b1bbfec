class Accumulator {
    private double remainder = 0.0;
    
    public Accumulator() {
    }
    
    // returns the whole quanta in value plus the carried remainder, keeping the rest for the next call
    public int accumulate(double value, int quanta) {
        double accValue = value + remainder;
        // The remainder keeps the sign of value; value 5.0 with quanta 2 returns 2 and carries
        // 1.0.
        remainder = accValue % quanta;
        return (int) (accValue / quanta);
    }
}
