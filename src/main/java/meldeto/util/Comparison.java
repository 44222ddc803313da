package meldeto.util;

public class Comparison {

    /**
     * Performs null-friendly comparison on two Comparable objects.
     */
    public static <Target extends Comparable<Target>> int Compare(Target Left, Target Right) {
        // A null sorts before any non-null value, and two nulls compare equal.
        int rv = 0;
        if (Left == null && Right == null) {
            rv = 0;
        } else if (Left == null) {
            rv = -1;
        } else if (Right == null) {
            rv = 1;
        } else {
            rv = Left.compareTo(Right);
        }
        return rv;
    }

    /**
     * Essentially the same as Compare(), but null values will be 
     * sorted last.
     */
    public static <Target extends Comparable<Target>> int CompareNullsLast(Target left, Target right) {
        // The sign is flipped only when a null is involved, so nulls move last and non-null order
        // is unchanged. Two nulls still give 0.
        int rv = Compare(left, right);
        if (left == null || right == null) {
            rv = Invert(rv);
        }
        return rv;
    }

    /**
     * Overload of Compare for use with ints (so that autoboxing isn't used)
     */
    public static int Compare(int left, int right) {
        // Only the sign of the result is meaningful.
        return left - right;
    }


    public static int Invert(int compareValue) {
        return -compareValue;
    }
}
