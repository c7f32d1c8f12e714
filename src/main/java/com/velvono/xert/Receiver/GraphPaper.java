package com.velvono.xert.Receiver;

import java.util.Collections;
import java.util.List;
import java.util.Stack;

/**
 * Keeps the most recent N data points with their timestamps.
 *
 * Derived data type enumeration:
 *      nMean:      mean over a number of the most recent data points.
 *      tMean:      mean over the data points within a time interval.
 *      nWeight:    weighted average using a triangular weighting distribution.
 */
public class GraphPaper {

    public enum averageType {
        nMean,
        tMean,
        nWeight
    }


    /**
     * Maximum number of samples kept. add drops the oldest beyond this, and N <= 0 means
     * unbounded.
     */
    private int N = 64;
    private Stack<Double> xData;
    private Stack<Double> yData;
    private Stack<Long> mTimestamp;

    public GraphPaper() {
        xData = new Stack<>();
        yData = new Stack<>();
        mTimestamp = new Stack<>();
    }

    private double sum(int n) {
        return sum(n, 0);
    }
    private synchronized double sum(int n, int offset) {
        double x = 0;
        // Takes the n values that end offset places before the newest. For example with size 10, n
        // 3 and offset 2, that is indices 5..7.
        List<Double> range = yData.subList(yData.size() - n - offset, yData.size() - offset);
        for (double a : range) {
            x += a;
        }
        return x;
    }
    private double avgRange(int first, int last) {
        synchronized (this) {
            double x = 0;
            List<Double> range = yData.subList(first, last);
            for (double a : range) {
                x += a;
            }
            return (range.size() == 0) ? 0 : x / range.size();
        }
    }
    public double getAverage(averageType type, Object timeSpanOrNRange) {
        return getAverage(type, timeSpanOrNRange, 0);
    }
    public double getAverage(averageType type, Object timeSpanOrNRange, int offset) {

        if (yData.size() == 0) {
            return 0;
        }
        double x;
        switch (type) {
            case tMean:
                long endTime;
                long startTime;
                endTime = System.currentTimeMillis(); // timestamp count in ms.
                long span = ((Number) timeSpanOrNRange).longValue();
                startTime = endTime - span;
                // binarySearch needs timestamps in ascending order. A missing key yields
                // -(insertionPoint) - 1, which is converted back below.
                int startIndex = Collections.binarySearch(mTimestamp, startTime - offset);
                int endIndex = Collections.binarySearch(mTimestamp, endTime - offset);
                if (startIndex < 0) {
                    startIndex = -startIndex - 1;
                }
                if (endIndex < 0) {
                    endIndex = -endIndex - 1;
                }
                // If the start bound lies past the newest sample, the result is 0.
                if ((startIndex >= xData.size()) || (endIndex > xData.size())) {
                    return 0;
                }
                else {
                    x = avgRange(startIndex, endIndex);
                }
                break;

            case nMean:
                int n = (Integer) timeSpanOrNRange;
                // If the window plus the offset is longer than the data, this falls back to
                // the mean of all samples.
                if (n + offset > yData.size()) {
                    x = sum(yData.size()) / yData.size();
                }
                else {
                    x = sum(n, offset) / n;
                }
                break;

            case nWeight:
                n = (Integer) timeSpanOrNRange;
                if (n > yData.size() - offset) {
                    n = yData.size() - offset;
                }
                if (n <= 0) {
                    return 0;
                }
                // Triangular weights: the newest gets n, the next n-1, down to 1 for the oldest.
                // For example n = 3 gives (3a + 2b + c) / 6.
                x = n*yData.get(yData.size()-1-offset);

                for (int i = 1; i < n; i++) {
                    double y = yData.get(yData.size()-1-i-offset);
                    x += y*(n-i);
                }
                double div = n*(n+1)/2.0;
                x /= div;
                break;

            default:
                throw new IllegalArgumentException("Invalid average type.");
        }

        return x;
    }
    public synchronized double getMax(int n) {

        // Needs strictly more than n samples, otherwise it returns 0.
        if (yData.size() > n) {
            List<Double> subList = yData.subList(yData.size() - n, yData.size());
            return Collections.max(subList);
        }
        return 0;
    }
    public long size() {
        return yData.size();
    }
    /**
     * The three stacks stay parallel, so index i refers to the same sample in each.
     */
    public synchronized void add(double x, double y, long timestamp) {
        xData.add(x);
        yData.add(y);
        mTimestamp.add(timestamp);

        // Keep number fixed.
        if ((N > 0) && (yData.size() > N)) {
            reject(0);
        }
    }
    public void add(double x, double y) {
        add(x, y, System.currentTimeMillis());
    }
    private synchronized void reject(int n) {
        xData.remove(n);
        yData.remove(n);
        mTimestamp.remove(n);
    }
    public synchronized double getY() {
        // A NaN newest value is reported as 0.
        return (yData.size() > 0) && !yData.peek().isNaN() ? yData.peek() : 0.0;
    }
    public double[] get(int offset) {
        if (offset > xData.size()) {
            return null;
        } else {
            // offset counts from the newest sample, so 1 returns the latest x, y pair.
            return new double[]{
                    xData.get(xData.size() - offset),
                    yData.get(yData.size() - offset)};
        }
    }

    public synchronized int countLatest(long N_millis) {

        if (mTimestamp.size() > 0) {
            long now = System.currentTimeMillis();
            int index = Collections.binarySearch(mTimestamp, now - N_millis);
            if (index < 0) {
                index = -index - 1;
            }
            // Counts the samples whose timestamp is at or after now - N_millis.
            return (index >= xData.size()) ? 0 : mTimestamp.size() - index;
        } else {
            return 0;
        }
    }
}
