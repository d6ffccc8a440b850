/*
 * Linear-scan helpers for plain int id arrays, converting to and from boxed lists and searching by
 * value.
 */
package com.normebex.labeled.util;

import java.util.ArrayList;
import java.util.List;

public class IntArrayUtils {
    public static ArrayList<Integer> toList(int[] arr) {
        ArrayList<Integer> ret = new ArrayList<>();
        for(int i = 0; i < arr.length; i++) {
            ret.add(arr[i]);
        }
        return ret;
    }

    /**
     * Stops at the first match; an empty array returns false.
     */
    public static boolean contains(int[] arr, int value) {
        boolean ret = false;
        for(int i = 0; i < arr.length; i++) {
            if(arr[i] == value) {
                ret = true;
                break;
            }
        }
        return ret;
    }

    /**
     * Unboxes each element, so a null in the list throws NullPointerException.
     */
    public static int[] toArray(List<Integer> list) {
        int[] ret = new int[list.size()];
        for(int i = 0; i < ret.length; i++) {
            ret[i] = list.get(i);
        }
        return ret;
    }

    /**
     * Keeps the elements of arr that are not in exclude, in their original order, including
     * duplicates. This is quadratic in the array sizes.
     */
    public static int[] exclude(int[] arr, int[] exclude) {
        ArrayList<Integer> list = new ArrayList<>();
        for(int i = 0; i < arr.length; i++) {
            if(!IntArrayUtils.contains(exclude, arr[i])) {
                list.add(arr[i]);
            }
        }

        return IntArrayUtils.toArray(list);
    }

    /**
     * Returns the first matching index, or -1 when the value is absent or the array is empty.
     */
    public static int indexOf(int[] arr, int value) {
        int index = -1;
        for(int i = 0; i < arr.length; i++) {
            if(arr[i] == value) {
                index = i;
                break;
            }
        }
        return index;
    }
}
