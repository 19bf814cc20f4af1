/*
 * Sorts a list of Metadata in place with a recursive quicksort that uses the middle element as
 * pivot; each element is compared through its Comparable implementation.
 */
package com.zalvovo.app.utils;

import com.zalvovo.app.persistance.model.Metadata;

import java.util.ArrayList;

public class Sorter {

    public static void quicksort(ArrayList<Metadata> v) {
        if (v.isEmpty()) {
            return;
        }
        quicksort(v, 0, v.size() - 1);
    }

    /**
     * Sorts a ArrayList of Metadata according their data in ascending order.
     */
    private static void quicksort(ArrayList<Metadata> v, int p, int r) {
        int x, i, j;

        // Taking half the range before adding p finds the midpoint without summing p and r.
        x = (r - p) / 2 + p;

        i = p;
        j = r;

        // Metadata must implement Comparable, or this cast throws ClassCastException.
        Comparable wert = (Comparable) v.get(x);

        do {

            while (((Comparable) v.get(i)).compareTo(wert) < 0) {
                i++;
            }

            while (((Comparable) v.get(j)).compareTo(wert) > 0) {
                j--;
            }

            if (i <= j) {
                swapReferences(v, i, v.get(j));
                i++;
                j--;
            }
        } while (i <= j);

        // After the scan j has moved below i, and each side is sorted separately.
        if (p < j) {
            quicksort(v, p, j);
        }
        if (i < r) {
            quicksort(v, i, r);
        }
    }

    public final static void swapReferences(ArrayList<Metadata> v, int a, Metadata b) {
        Metadata tmp = v.get(a);
        // Positions are found with indexOf, which uses equals to locate an element.
        v.set(v.indexOf(b), v.get(a));
        v.set(v.indexOf(tmp), b);
    }
}
