/*
 * Walks every component below a container in depth-first pre-order, so each child comes before its
 * own descendants and those come before its next sibling. Each iterator keeps its index into one
 * children array plus a nested iterator for the child it has descended into.
 */
package meldeto.util;

import java.awt.Component;
import java.awt.Container;
import java.util.Iterator;

/**
 * Iterates over Components, recursing into Containers to get full 
 * descendants.
 */
public class Descendants implements Iterable<Component> {
    private final Container root;
    private Descendants(Container root) {
        this.root = root;
    }

    public static Iterable<Component> of(Container root) {
        return new Descendants(root);
    }

    /**
     * Each call starts over from the root's children as they are at that moment.
     */
    public Iterator<Component> iterator() {
        return new DescendantsIterator(root.getComponents());
    }

    private static class DescendantsIterator implements Iterator<Component> {
        private final Component[] children;
        /**
         * -1 means no child has been returned yet.
         */
        private int childIndex = -1;
        /**
         * Null means the child at childIndex has not been descended into yet; it stays non-null
         * after running out, until the next sibling is taken.
         */
        private DescendantsIterator currentChildIterator;

        public DescendantsIterator(Component[] children) {
            this.children = children;
        }

        public boolean hasNext() {
            // the current child may still be a non-empty container that hasn't been descended into
            return (currentChildIterator != null && currentChildIterator.hasNext()) || ((childIndex + 1) < children.length)
                    || (currentChildIterator == null && childIndex >= 0 && children[childIndex] instanceof Container
                        && ((Container)children[childIndex]).getComponentCount() > 0);
        }

        public Component next() {
            Component rv;
            if (currentChildIterator != null && currentChildIterator.hasNext()) {
                rv = currentChildIterator.next();
            } else if (childIndex >= 0 && currentChildIterator == null && children[childIndex] instanceof Container && ((Container)children[childIndex]).getComponentCount() > 0) {
                currentChildIterator = new DescendantsIterator(((Container)children[childIndex]).getComponents());
                rv = currentChildIterator.next();
            } else {
                // Example: for root [A containing a1, B], the calls return A, then a1 through the
                // branch above, then B here.
                currentChildIterator = null;
                childIndex++;
                rv = children[childIndex];
            }
            return rv;
        }

        public void remove() {
            throw new UnsupportedOperationException("Not supported.");
        }

    }
}
