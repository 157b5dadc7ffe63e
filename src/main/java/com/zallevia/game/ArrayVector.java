package com.zallevia.game;

import java.util.Vector;

/**
 * Convenience class for converting an array of objects to a Vector.
 */
public class ArrayVector<T> extends Vector<T>
{
    private static final long serialVersionUID = -7265189507162568265L;

    public ArrayVector(T[] types)
    {
        // Throws NullPointerException for a null array before anything is added. Null elements are
        // still added.
        types.getClass(); // nullpointer check
        for (T type : types) {
            super.add(type);
        }
    }
}
