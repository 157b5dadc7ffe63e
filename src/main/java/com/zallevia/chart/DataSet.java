/*
 * Keeps chart points in a list sorted by position, sorting again after each add, and derives the
 * chart's extent, peak and total from it; every method locks on the set.
 */
package com.zallevia.chart;

import java.util.ArrayList;
import java.util.Collections;

/**
 * Represents a dataset from which a chart can render itself from.
 */
public class DataSet
{
    public ArrayList<DataPoint> points = new ArrayList<DataPoint>();
    
    public synchronized double getLastPosition() {        
        // Relies on the sorted order, so the last element holds the largest position; an empty set
        // gives 0.
        return (points.size() > 0) ? points.get(points.size()-1).position : 0;
    }

    public synchronized void add(double position, double value, String label)
    {
        points.add(new DataPoint(position, value, label));
        
        // Sort
        Collections.sort(points);
    }
    
    public synchronized double getMaxValue()
    {
        // Starting at 0 means a set of only negative values reports 0.
        double max = 0;
        for (DataPoint pnt : points)
            max = pnt.value > max ? pnt.value : max;
        
        return max;
    }

    public synchronized double getTotalValue()
    {
        double total = 0;
        for (DataPoint pnt : points)
            total += pnt.value;
        
        return total;
    }
    
    public synchronized DataPoint[] getPointArray() {
        // Copies the list under the lock, so callers can iterate the array while points are added.
        return points.toArray(new DataPoint[points.size()]);
    }
}
