/*
 * Extends ArrayList with size padding, comparator-based binary search, an insertion sort built on
 * that search, and sorted insertion that can first drop equal entries. It also adds static helpers
 * that count or type-filter any Iterable. The search and sorted-insert methods assume the range is
 * already ordered by the same comparator.
 */
package com.syrovia.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Array List 扩展
 */
public class DzArrayList<E> extends ArrayList<E> {

    public DzArrayList() {
    }

    public DzArrayList(Collection<E> s) {
        super(s);
    }

    public DzArrayList(int size) {
        super(size);
    }

    /**
     * Growing appends nulls and shrinking removes the tail; zero or a negative size empties the
     * list.
     */
    public void setSize(int size) {
        int currentSize = size();
        if (size <= 0) {
            clear();
        } else if (size > currentSize) {
            for (int i = currentSize; i < size; i++) {
                add(null);
            }
        } else if (size < currentSize) {
            removeRange(size, currentSize);
        }
    }

    public int binarySearch(E key, Comparator<E> s) {
        return binarySearch(0, size(), key, s);
    }

    /**
     * Searches indexes start to end-1 and returns a matching index, or -(insertion point + 1).
     * Example: for 1,3,5 and key 4, mid 1 sets low 2, then mid 2 sets high 1, so the method
     * returns -3.
     */
    public int binarySearch(int start, int end, E key, Comparator<E> s) {
        int low = start;
        int high = end - 1;

        while (low <= high) {
            // Written this way so that low + high cannot overflow int.
            int mid = (high - low) / 2 + low;
            int cmp = s.compare(get(mid), key);

            if (cmp == 0) {
                return mid;
            } else if (cmp > 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }
        return -(low + 1);  // key not found.
    }

    @SuppressWarnings("unchecked")
    @Override
    public void sort(Comparator<? super E> s) {
        for (int i = 1; i < size(); i++) {
            E value = get(i);
            int pos = binarySearch(0, i, value, (Comparator<E>) s);
            if (pos >= 0) {
                pos += 1;
            } else {
                pos = -pos - 1;
            }
            if (pos < i) {
                remove(i);
                add(pos, value);
            }
        }
    }

    public int sortAdd(E obj, Comparator<E> comparator) {
        return sortAdd(obj, comparator, false);
    }

    /**
     * With unique set, each element equal to obj under the comparator is removed, with a new
     * search after every removal, so pos ends negative and obj goes at the insertion point.
     * Without it, obj goes just after a found match. The index used is returned.
     */
    public int sortAdd(E obj, Comparator<E> comparator, boolean unique) {
        int pos = binarySearch(obj, comparator);
        if (pos >= 0 && unique) {
            while (pos >= 0) {
                remove(pos);
                pos = binarySearch(obj, comparator);
            }
        }
        if (pos >= 0) {
            pos += 1;
        } else {
            pos = -pos - 1;
        }
        add(pos, obj);
        return pos;
    }

    /**
     * Counts by full iteration; a null argument gives 0.
     */
    public static int getSize(Iterable<?> array) {
        int size = 0;
        if (array != null) {
            Iterator<?> itr = array.iterator();
            while (itr.hasNext()) {
                itr.next();

                size++;
            }
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    public static <T> List<T> getList(Iterable<?> array, Class<T> itemType) {
        List<T> items = new ArrayList<T>();

        if (array != null) {
            Iterator<?> itr = array.iterator();
            while (itr.hasNext()) {
                Object item = itr.next();

                if (item != null && DzClass.isSubclassOf(item.getClass(), itemType))
                    items.add((T) item);
            }
        }

        return items;
    }
}
