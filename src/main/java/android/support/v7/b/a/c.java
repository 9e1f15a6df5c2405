package android.support.v7.b.a;

import java.lang.reflect.Array;

/**
 * Appends for arrays that are only partly filled: the element goes at currentSize, and a full
 * array is first copied into one twice as large.
 */
final class c {
    static int[] a(int[] array, int currentSize, int element) {
        if (currentSize + 1 > array.length) {
            int[] grown = new int[a(currentSize)];
            System.arraycopy(array, 0, grown, 0, currentSize);
            array = grown;
        }
        array[currentSize] = element;
        return array;
    }

    @SuppressWarnings("unchecked")
    static <T> T[] a(T[] array, int currentSize, T element) {
        if (currentSize + 1 > array.length) {
            T[] grown = (T[]) Array.newInstance(array.getClass().getComponentType(), a(currentSize));
            System.arraycopy(array, 0, grown, 0, currentSize);
            array = grown;
        }
        array[currentSize] = element;
        return array;
    }

    private static int a(int currentSize) {
        return currentSize <= 4 ? 8 : currentSize * 2;
    }
}
