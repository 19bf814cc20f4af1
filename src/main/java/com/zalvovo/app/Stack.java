/*
 * A list of columns, each a list whose element 0 is the current item and whose later elements were
 * current before it. add(E) opens a new column, and add(int, E) pushes onto the front of an
 * existing one. Lookups with an index past the last column are ignored or return null, but a
 * negative index is not guarded and makes ArrayList throw. getItems collects the front item of
 * every non-empty column.
 */
package com.zalvovo.app;

import java.util.ArrayList;

public class Stack<E> {
    /**
     * The outer list holds the columns in creation order. Column index 0 is the first one added.
     */
    private ArrayList<ArrayList<E>> stack = new ArrayList<>();

    public Stack() {
    }

    public void add(E item) {
        stack.add(new ArrayList<E>());
        stack.get(stack.size() - 1).add(item);
    }

    /**
     * The new item becomes the column's front. Example: column [A], then add(0, B), gives [B, A],
     * so getItem(0) is B and getSecondItem(0) is A.
     */
    public void add(int index, E item) {
        if (stack.size() > index) {
            stack.get(index).add(0, item);
        }
    }

    /**
     * Replaces only the front item and returns the one it replaced. The target column must hold at
     * least one item, because get(0) on an empty column throws.
     */
    public E set(int index, E item) {
        E oldItem = null;
        if (stack.size() > index) {
            oldItem = stack.get(index).get(0);
            stack.get(index).set(0, item);
        }
        return oldItem;
    }

    /**
     * The item just below the front of the column, or null if the column has fewer than two items.
     */
    public E getSecondItem(int index) {
        return getItem(index, 1);
    }

    public E getItem(int index) {
        return getItem(index, 0);
    }

    private E getItem(int index, int subIndex) {
        if (stack.size() > index && stack.get(index).size() > subIndex) {
            return stack.get(index).get(subIndex);
        }
        return null;
    }

    @SuppressWarnings("unused")
    public void remove(int index, E item) {
        // Removes only the first element equal to item.
        if (stack.size() > index && stack.get(index).contains(item)) {
            stack.get(index).remove(item);
        }
    }

    /**
     * Counts columns, including emptied ones, so after clear() the stack is still not empty.
     */
    public boolean isEmpty() {
        return size() == 0;
    }

    public int size() {
        return stack.size();
    }

    public boolean contains(E item) {
        return indexOf(item) >= 0;
    }

    /**
     * Matches with equals() at any depth in a column and returns the first column that holds the
     * item, or -1 if none does.
     */
    public int indexOf(E item) {
        int index = 0;
        for (ArrayList<E> items : stack) {
            if (items.contains(item)) {
                return index;
            }
            index++;
        }
        return -1;
    }

    @SuppressWarnings("unused")
    public boolean containsAtBottom(E item) {
        return indexOfAtBottom(item) >= 0;
    }

    /**
     * Checks only each column's front, and by reference (==) rather than equals(). The scan stops
     * at the first empty column, so columns after it are never examined.
     */
    public int indexOfAtBottom(E item) {
        int index = 0;
        for (ArrayList<E> items : stack) {
            if (items.size() > 0) {
                if (items.get(0) == item) {
                    return index;
                }
            } else {
                break;
            }
            index++;
        }
        return -1;
    }

    /**
     * Returns a new list. Changing it does not change the stack.
     */
    public ArrayList<E> getItems() {
        ArrayList<E> items = new ArrayList<>();
        for (ArrayList<E> fragments : stack) {
            if (!fragments.isEmpty()) {
                items.add(fragments.get(0));
            }
        }
        return items;
    }

    /**
     * True when the column has an earlier item to return to, that is, more than one item.
     */
    public boolean canGoBack(int position) {
        return stack.size() > position && stack.get(position).size() > 1;
    }

    @SuppressWarnings("unused")
    public void clear() {
        for (ArrayList<E> items : stack) {
            items.clear();
        }
    }
}
