// Stands in for the imaging library class com.ixnovex.mediax.jai.Histogram.
package com.ixnovex.mediax.jai;

/**
 * Per band pixel counts in numBins equal bins from lowValue (inclusive) to highValue
 * (exclusive). Mean and standard deviation take each pixel at its bin's low value.
 */
public class Histogram {
    private final int[][] bins;
    private final double[] lowValue, highValue;

    public Histogram(int[] numBins, double[] lowValue, double[] highValue) {
        bins = new int[numBins.length][];
        for (int b = 0; b < numBins.length; b++)
            bins[b] = new int[numBins[b]];
        this.lowValue = lowValue.clone();
        this.highValue = highValue.clone();
    }

    /** Counts the value in its bin of the band, if it falls in the range. */
    void count(int band, double value) {
        int n = bins[band].length;
        int i = (int) Math.floor((value - lowValue[band]) * n / (highValue[band] - lowValue[band]));
        if (value >= lowValue[band] && value < highValue[band] && i < n)
            bins[band][i]++;
    }

    public int getNumBands() {
        return bins.length;
    }

    public int[] getBins(int band) {
        return bins[band];
    }

    private double binLowValue(int band, int i) {
        return lowValue[band] + i * (highValue[band] - lowValue[band]) / bins[band].length;
    }

    public double[] getMean() {
        double[] mean = new double[bins.length];
        for (int b = 0; b < bins.length; b++) {
            double sum = 0, total = 0;
            for (int i = 0; i < bins[b].length; i++) {
                sum += bins[b][i] * binLowValue(b, i);
                total += bins[b][i];
            }
            mean[b] = sum / total;
        }
        return mean;
    }

    public double[] getStandardDeviation() {
        double[] mean = getMean(), std = new double[bins.length];
        for (int b = 0; b < bins.length; b++) {
            double sum = 0, total = 0;
            for (int i = 0; i < bins[b].length; i++) {
                double d = binLowValue(b, i) - mean[b];
                sum += bins[b][i] * d * d;
                total += bins[b][i];
            }
            std[b] = Math.sqrt(sum / total);
        }
        return std;
    }
}
