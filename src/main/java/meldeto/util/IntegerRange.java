/*
 * Iterates an inclusive range of integers in ascending order, whichever order its bounds are given
 * in.
 */
package meldeto.util;

import java.util.Iterator;

/**
 * Simple Iterable for use with numeric ranges of integers.
 */

public class IntegerRange implements Iterable<Integer> {

    private final int Start;
    private final int End;

    /**
     * Example: (5, 3) yields 3, 4, 5; a null B yields A alone.
     */
    public IntegerRange(int A, Integer B) {
        if (B == null) {
            End = A;
            Start = A;
        } else {
            Start = Math.min(A, B);
            End = Math.max(A, B);
        }
    }

    public Iterator<Integer> iterator() {
        return new Iterator<Integer>() {
            
            private Integer Current = null;

            public boolean hasNext() {
                // Null Current means next has not been called, so the range always yields at least
                // one value.
                return Current == null || Current < End;
            }
            public Integer next() {
                if (Current == null) {
                    Current = Start;
                } else {
                    ++Current;
                }
                return Current;
            }
            public void remove() {
                throw new UnsupportedOperationException("Not supported yet.");
            }
        };
    }

}
