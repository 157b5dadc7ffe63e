/*
 * Holds one position/value pair with a changeable label; points compare by position, so sorting a
 * list of them orders them along the x axis.
 */
package com.zallevia.chart;

/**
 * Represents a datapoint on a 2-dimensional plane.
 */
public class DataPoint implements Comparable
{
    public final double position;
    public final double value;
    public String label;
    
    public DataPoint(double pos, double val, String label) {
        
        this.position = pos;
        this.value = val;
        this.label = label;
    }
    
    public int compareByPosition(DataPoint other) {
        
        // Compares as Double, so NaN sorts after every number and -0.0 before 0.0.
        return ((Double) position).compareTo(other.position);
    }

    @Override
    public int compareTo(Object obj) {
        
        return compareByPosition((DataPoint) obj);
    }
}
