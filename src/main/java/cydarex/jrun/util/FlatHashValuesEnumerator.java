package cydarex.jrun.util;

/**
 * Enumerates the values of a {@link FlatHashtable FlatHashtable} whose keys
 * are live, in the order of their slots.
 */
class FlatHashValuesEnumerator extends FlatHashKeyEnumerator {

    private Object values[];

    FlatHashValuesEnumerator(Object[] keys, Object[] values) {
        super(keys);
        this.values = values;
    }

    public Object nextElement() {
        // The slot is chosen by the keys array, so both arrays must share indices.
        return values[nextSlot()];
    }
}
