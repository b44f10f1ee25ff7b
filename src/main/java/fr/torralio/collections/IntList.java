/*
 * A growable list of primitive ints that avoids boxing; add appends and grows the backing array on
 * demand.
 */
package fr.torralio.collections;

import java.util.RandomAccess;

public class IntList implements RandomAccess {

    protected int[] data;
    protected int size;

    public IntList() {
        this(4);
    }

    public IntList(int initialCapacity) {
        data = new int[initialCapacity];
        size = 0;
    }

    public final int get(int index) {
        return data[index];
    }

    public final void add(int value) {
        ensureCapacity(1);
        data[size++] = value;
    }

    protected final void ensureCapacity(int more) {
        int newSize = size + more;
        // Grows once the array would be full. For example, with the default capacity of 4, adding
        // the fourth int gives newSize 4, which doubles to 8, and idealIntArraySize raises that to
        // 13.
        if (newSize >= data.length) {
            if (more < 8) {
                newSize *= 2;
            }
            int[] newData = new int[ArrayUtils.idealIntArraySize(newSize)];
            System.arraycopy(data, 0, newData, 0, size);
            data = newData;
        }
    }
}
