package com.welvelia.android.util;

public class MathUtils {

    /**
     * Compute the remainder of the Euclidian division of a by b positive or negative.
     * @return The remainder of the Euclidian division of a by b
     */
    public static int mod(int a, int b) {
        int result = a % b;
        // mod(-7, 3): Java gives -1, corrected to 2. A negative b keeps Java's sign, and b of 0
        // throws ArithmeticException.
        if (result < 0 && b > 0) {
            result += b;
        }
        return result;
    }

    /**
     * Remove numbers outside a given interval
     * @param value The value to clamp
     * @param min The minimum value
     * @param max The maximum value
     * @return Clamped value
     */
    public static int clamp(int value, int min, int max) {
        // The max check runs first, so if min exceeds max, values above max return max.
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }
}
