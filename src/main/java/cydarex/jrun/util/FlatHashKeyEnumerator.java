package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the keys of a {@link FlatHashtable FlatHashtable}'s key array,
 * skipping free slots and removed ones.
 */
class FlatHashKeyEnumerator implements Enumeration {

    private Object keys[];
    /**
     * The next slot to look at.
     */
    private int slot = 0;

    FlatHashKeyEnumerator(Object[] keys) {
        // The array is held, not copied.
        this.keys = keys;
    }

    public boolean hasMoreElements() {
        // Skips slots that are null or REMOVED. The loop stops on a live slot, so repeated calls
        // do not move past it.
        while (slot < keys.length
               && (keys[slot] == null || keys[slot].equals(FlatHashtable.REMOVED))) {
            slot++;
        }
        return slot < keys.length;
    }

    public Object nextElement() {
        return keys[nextSlot()];
    }

    /**
     * Returns the index of the next live slot and moves past it.
     */
    protected int nextSlot() {
        if (!hasMoreElements()) {
            throw new NoSuchElementException();
        }
        // Returns the live slot, then moves on. Past the last key this throws
        // NoSuchElementException.
        return slot++;
    }
}
