package meldeto.util;

public enum Move {
    FIRST {
        @Override
        public int getDestIndex(int sourceIndex, int Count) {
            // FIRST and LAST ignore sourceIndex, so they return 0 or Count - 1 even when the item
            // is already there.
            return Count > 0 ? 0 : -1;
        }
    },
    LAST {
        @Override
        public int getDestIndex(int sourceIndex, int Count) {
            // An empty list gives -1.
            return Count - 1;
        }
    },
    UP {
        @Override
        public int getDestIndex(int sourceIndex, int Count) {
            return Count > 0 && sourceIndex > 0 ? sourceIndex - 1 : -1;
        }
    },
    DOWN {
        @Override
        public int getDestIndex(int sourceIndex, int Count) {
            // Also returns -1 from the last index or when Count is 0.
            return sourceIndex < Count - 1 ? sourceIndex + 1 : -1;
        }
    };

    /**
     * Gets the index that a source index would be moved to, moving
     * FIRST, UP, DOWN, or LAST.
     *
     * Returns -1 if move cannot be fulfilled (for a
     * simple example, say we're trying to move up and the source
     * index is already zero)
     */
    public abstract int getDestIndex(int sourceIndex, int Count);

}
