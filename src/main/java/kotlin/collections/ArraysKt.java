/*
 * Static helpers that read, search, convert, copy and fill Java arrays. Range copies go to
 * System.arraycopy with length end minus start, so the end index is exclusive. The $default
 * variants read a bit mask to put in default bounds before calling the full copy. List and set
 * conversions return a shared empty instance for length 0 and a one-element collection for length
 * 1 before building a full copy.
 */
package kotlin.collections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.ranges.IntRange;

public abstract class ArraysKt extends ResultKt {

    public static Object first(Object[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[0];
    }

    public static void copyInto(int destinationOffset, int startIndex, int endIndex, Object[] source,
            Object[] destination) {
        // The end index is exclusive: start 2 and end 5 copy three elements. If end is below
        // start, the negative length makes arraycopy throw IndexOutOfBoundsException.
        System.arraycopy(source, startIndex, destination, destinationOffset, endIndex - startIndex);
    }

    public static IntRange getIndices(int[] array) {
        // An empty array gives IntRange(0, -1, 1), which holds no values, so loops over it do not
        // run.
        return new IntRange(0, array.length - 1, 1);
    }

    public static ArrayList filterNotNull(Object[] array) {
        ArrayList lst = new ArrayList();
        for (Object e : array) {
            if (e != null) lst.add(e);
        }
        return lst;
    }

    public static int indexOf(Object[] objArr, Object obj) {
        int i = 0;
        // Null is matched by reference and never passed to equals. So indexOf([a, null, a], null)
        // returns 1.
        if (obj == null) {
            int length = objArr.length;
            while (i < length) {
                if (objArr[i] == null) return i;
                i += 1;
            }
        } else {
            int length2 = objArr.length;
            while (i < length2) {
                // The argument's equals decides the match. For duplicates the first index wins,
                // and -1 means no match.
                if (obj.equals(objArr[i])) {
                    return i;
                }
                i += 1;
            }
        }
        return -1;
    }

    public static char single(char[] array) {
        switch (array.length) {
            case 0: throw new NoSuchElementException("Array is empty.");
            case 1: return array[0];
            // Any length of 2 or more lands here, so the caller gets IllegalArgumentException
            // rather than NoSuchElementException.
            default: throw new IllegalArgumentException("Array has more than one element.");
        }
    }

    public static Object last(Object[] array) {
        if (array.length == 0) {
            throw new NoSuchElementException("Array is empty.");
        }
        return array[array.length - 1];
    }

    public static Object firstOrNull(Object[] array) {
        return array.length == 0 ? null : array[0];
    }

    public static List toList(Object[] array) {
        switch (array.length) {
            case 0: {
                return EmptyList.INSTANCE;
            }
            case 1: {
                return TuplesKt.listOf(array[0]);
            }
            default: {
                // Copying through a collection view gives a new mutable ArrayList that does not
                // share storage with the array.
                return new ArrayList<>(new ArrayAsCollection(array, false));
            }
        }
    }

    public static Set toSet(Object[] array) {
        switch (array.length) {
            case 0: {
                return EmptySet.INSTANCE;
            }
            case 1: {
                return Collections.singleton(array[0]);
            }
            default: {
                // LinkedHashSet keeps first-occurrence order and drops repeats: ["a", "b", "a"]
                // becomes {a, b}.
                LinkedHashSet set = new LinkedHashSet<>(MapsKt__MapsKt.mapCapacity(array.length));
                toCollection(array, set);
                return set;
            }
        }
    }

    public static void copyInto(byte[] bArr, int i, int i2, byte[] bArr2, int i3) {
        // Argument order here is source, destination offset, start, destination, end.
        System.arraycopy(bArr, i2, bArr2, i, i3 - i2);
    }

    public static void copyInto(int i, int i2, int i3, int[] iArr, int[] iArr2) {
        System.arraycopy(iArr, i2, iArr2, i, i3 - i2);
    }

    public static void copyInto(long[] jArr, long[] jArr2, int i, int i2, int i3) {
        // Here both arrays come first, then offset i, start i2 and end i3.
        System.arraycopy(jArr, i2, jArr2, i, i3 - i2);
    }

    public static boolean contains(Object[] array, Object element) {
        return indexOf(array, element) >= 0;
    }

    // Mask bit 4 defaults startIndex to 0, bit 8 defaults endIndex to source.length
    public static void copyInto$default(int startIndex, int endIndex, int mask, Object[] source,
            Object[] destination) {
        // The destination offset is always 0 here. With mask 12 and a source of length 5, the
        // whole source is copied: arraycopy(source, 0, destination, 0, 5).
        copyInto(0, (mask & 4) != 0 ? 0 : startIndex, (mask & 8) != 0 ? source.length : endIndex, source,
                destination);
    }

    // Mask bit 2 defaults destinationOffset to 0, bit 8 defaults endIndex to source.length
    public static void copyInto$default(int destinationOffset, int endIndex, int mask, int[] source,
            int[] destination) {
        // The start index is always 0 in this variant, whatever the mask holds.
        copyInto((mask & 2) != 0 ? 0 : destinationOffset, 0, (mask & 8) != 0 ? source.length : endIndex, source,
                destination);
    }

    public static Object[] copyOfRange(Object[] array, int fromIndex, int toIndex) {
        ResultKt.copyOfRangeToIndexCheck(toIndex, array.length);
        return Arrays.copyOfRange(array, fromIndex, toIndex);
    }

    public static byte[] copyOfRange(int fromIndex, int toIndex, byte[] array) {
        ResultKt.copyOfRangeToIndexCheck(toIndex, array.length);
        return Arrays.copyOfRange(array, fromIndex, toIndex);
    }

    public static void fill(int fromIndex, int toIndex, Object element, Object[] array) {
        Arrays.fill(array, fromIndex, toIndex, element);
    }

    public static void fill$default(long[] array, long element) {
        Arrays.fill(array, 0, array.length, element);
    }

    public static void fill$default(Object[] array, Object element) {
        fill(0, array.length, element, array);
    }

    public static int getLastIndex(long[] array) {
        return array.length - 1;
    }

    /**
     * A LinkedHashSet passed in keeps insertion order, since it is a HashSet.
     */
    public static final void toCollection(Object[] array, HashSet destination) {
        for (Object element : array) {
            destination.add(element);
        }
    }
}
