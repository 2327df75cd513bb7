/*
 * Linear scan for a value in an int array; a null array holds nothing.
 */
package app.util;

public final class ArrayUtils {

    private ArrayUtils() {
    }

    public static boolean contains(int[] array, int value) {
        if (array == null) return false;
        for (int item : array)
            if (item == value) return true;
        return false;
    }
}
