/*
 * Binary searches over a range [left, high) of an array already sorted by the given comparator.
 * lowerBound returns the index of the first element not less than the value, and upperBound the
 * index of the first element greater than it. Both return NOT_FOUND (-1) for an empty range or
 * when no element qualifies.
 */
package com.ralreren.utilities;

import java.util.Comparator;

public final class BinarySearch {

    public final static int NOT_FOUND = -1;

    public static <T> int lowerBound(final T[] t, final T value, final Comparator<? super T> comparator) {
        return BinarySearch.lowerBound(t, 0, t.length, value, comparator);
    }

    public static <T> int lowerBound(final T[] t, int left, final int high, final T value, final Comparator<? super T> comparator) {
        if (high <= left) {
            return BinarySearch.NOT_FOUND;
        }
        int right = high - 1;
        while (true) {
            final int mid = (left + right) >> 1;
            // A qualifying mid moves right below it while mid stays the answer once right falls
            // under left. Example: {1,3,3,5} with value 3: mid 1 qualifies, so right=0; mid 0
            // holds 1 < 3, so left=1 > right, and the result is 1.
            if (comparator.compare(t[mid], value) >= 0) {
                if ((right = mid - 1) < left) {
                    return mid;
                }
            } else if (right < (left = mid + 1)) {
                // left reaches high only when every element in the range is below the value.
                return left >= high ? BinarySearch.NOT_FOUND : left;
            }
        }
    }

    public static <T> int upperBound(final T[] t, final T value, final Comparator<? super T> comparator) {
        return BinarySearch.upperBound(t, 0, t.length, value, comparator);
    }

    public static <T> int upperBound(final T[] t, int left, final int high, final T value, final Comparator<? super T> comparator) {
        if (high <= left) {
            return BinarySearch.NOT_FOUND;
        }
        int right = high - 1;
        while (true) {
            final int mid = (left + right) >> 1;
            // Example: {1,3,3,5} with value 3: mids 1 and 2 hold 3, which is not greater, so left
            // moves to 3; mid 3 holds 5 > 3, so right=2 < left, and the result is 3.
            if (comparator.compare(t[mid], value) > 0) {
                if ((right = mid - 1) < left) {
                    return mid;
                }
            } else if (right < (left = mid + 1)) {
                return left >= high ? BinarySearch.NOT_FOUND : left;
            }
        }
    }
}
