package cydarex.jrun.util;

/**
 * An entry of {@link LRUCache LRUCache}'s list, from the most recently used
 * entry (prev is null) to the least (next is null).
 */
class LRUListEntry {
    Object key;
    Object value;
    /**
     * An entry that is both first and last has both links null.
     */
    LRUListEntry prev;
    LRUListEntry next;
}
