package meldeto.util;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

/**
 * Filed in the space between {@link com.google.common.collect.Iterables}
 * and {@link com.google.common.collect.Iterators}.
 */
public class Iterables2 {

    /**
     * Simple version of firstOrDefault where the default
     * value is simply null.
     */
    public static <Item> Item firstOrDefault(Iterable<Item> items, Predicate<Item> Test) {
        return firstOrDefault(items, Test, null);
    }

    /**
     * Returns the first item in the Iterable that passes Test. If no
     * item passes test, then "Default" is returned.
     */
    public static <Item> Item firstOrDefault(Iterable<Item> items, Predicate<Item> Test, Item Default) {
        // Default is also returned for an empty Iterable. A matching null item returns null, which
        // cannot be told apart from a null Default.
        Item rv = Default;
        for (Item one : items) {
            if (Test.apply(one)) {
                rv = one;
                break;
            }
        }
        return rv;
    }

    /**
     * Stops at the first match and returns false for an empty Iterable.
     */
    public static <Item> boolean containsIf(Iterable<Item> items, Predicate<Item> Test) {
        boolean rv = false;
        for (Item one : items) {
            if (Test.apply(one)) {
                rv = true;
                break;
            }
        }
        return rv;
    }

    /**
     * Finds the first index of an item in an Iterable for which
     * the given predicate returns true. -1 is returned if no item
     * satisfies the predicate.
     */
    public static <Item> int findIndex(Iterable<Item> items, Predicate<Item> Test) {
        int rv = -1;
        int currentIndex = 0;
        // The index counts in iteration order, so it only means something for Iterables with a
        // stable order.
        for (Item one : items) {
            if (Test.apply(one)) {
                rv = currentIndex;
                break;
            }
            ++currentIndex;
        }
        return rv;
    }

    /**
     * Important: this uses reference equality only!
     */
    public static <Item> int findIndex(Item[] items, Item target) {
        int rv = -1;
        int currentIndex = 0;
        for (Item one : items) {
            // A null target matches the first null element.
            if (one == target) {
                rv = currentIndex;
                break;
            }
            ++currentIndex;
        }
        return rv;
    }

    /**
     * Removes all items in an Iterable that pass a Test. Returns the
     * total removed count.
     */
    public static <Item> int removeIf(Iterable<Item> items, Predicate<Item> Test) {
        return _removeIf(items, Test, null);
    }

    /**
     * Same as regular removeIf, but just removes the first encountered
     * item. Returns true if an item was removed, false otherwise.
     */
    public static <Item> boolean removeFirst(Iterable<Item> items, Predicate<Item> Test) {
        return _removeIf(items, Test, 1) > 0;
    }

    /**
     * The Iterable's iterator must support remove(). A null MaxRemoveCount removes every match;
     * otherwise removal stops once the count is reached.
     */
    private static <Item> int _removeIf(Iterable<Item> items, Predicate<Item> Test, Integer MaxRemoveCount) {
        int RemovedCount = 0;
        final Iterator<Item> it = items.iterator();
        while (it.hasNext()) {
            // remove() acts on the element just returned by next(), so next() is called exactly
            // once per test.
            if (Test.apply(it.next())) {
                it.remove();
                ++RemovedCount;
                if (MaxRemoveCount != null && RemovedCount == MaxRemoveCount) {
                    break;
                }
            }
        }
        return RemovedCount;
    }

    /**
     * Returns a sorted copy of the items, sorted with the passed
     * Comparator.
     */
    public static <Item> List<Item> sortedCopy(Iterable<Item> items, Comparator<Item> comp) {
        // Returns a new list and leaves the input order untouched.
        return Ordering.from(comp).sortedCopy(items);
    }

    /**
     * Returns a copied and "possible" more concrete implementation of the given
     * Iterable.
     */
    public static <Item> ArrayList<Item> toList(Iterable<Item> items) {
        // This is always a new list, so later changes to it do not affect the source.
        return Lists.newArrayList(items);
    }

    public static List<Integer> ListFromArray(int[] input) {
        List<Integer> rv = new ArrayList<Integer>(input.length);
        // Each int is boxed, and order and duplicates are preserved.
        for (int n : input) {
            rv.add(n);
        }
        return rv;
    }

}
