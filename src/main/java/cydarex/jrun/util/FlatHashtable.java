package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * FlatHashtable is a modified implementation of the {@link java.util.Hashtable
 * Hashtable} collection. It inherits from Hashtable only to provide
 * matching capability and the entire class is re-implemented to avoid creating
 * an entry object for each key/value pair added. Instead, entries are stored
 * in internal "flat" arrays.
 * <p>
 * FlatHashtable may not perform as well if there is a great deal of
 * addition <i>and</i> removal of elements, since removed slots are only
 * reclaimed when the hashtable rehashes or becomes empty.
 * <ul>
 * <li> The <code>get()</code> operation for a missed key performs best when
 * the hashtable is not full. The fuller the
 * FlatHashtable gets, the more clusters form and the more comparisons will
 * have to be made for every <code>get()</code> operation.
 * Providing a larger initial capacity in the
 * {@link #FlatHashtable(int) constructor} can eliminate the "rehashing" overhead
 * that occurs when the hashtable grows.
 * <li> When all elements are removed from the hashtable, the key and value
 * arrays are simply reset to a state as if they had just been constructed.
 * <li> The <code>get()</code>, <code>put()</code> and <code>remove()</code>
 * methods are synchronized; <code>elements()</code> and <code>keys()</code>
 * are not.
 * </ul>
 */
public class FlatHashtable extends Hashtable {

    /**
     * keys and values are parallel arrays of equal length. A null key marks a free slot. REMOVED
     * marks a deleted slot that probing skips over but does not stop at.
     */
    protected Object keys[];
    protected Object values[];

    /**
     * Compared with equals(), so no stored key may equal this sentinel.
     */
    protected static final Object REMOVED = new FlatHashRemoved();
    protected static final int loadFactor = 12; 
    protected int size;
    /**
     * REMOVED slots count toward the rehash threshold until rehash or clear resets them.
     */
    protected int removed;

    /**
     * Creates a hashtable with an initial capacity of <code>11</code>.
     * The more entries that are added to the hashtable, the less efficient
     * any <code>get()</code> misses will be.
     */
    public FlatHashtable() {
        this(11);
    }

    /**
     * Creates a hashtable with the specified initial capacity. Making the
     * capacity close to the <i>max</i> number of elements you'll have
     * at any one time will ensure that the hashtable doesn't re-hash
     * when it grows larger. Rehashing will occur when the hashtable
     * is 75% full. 
     */
    public FlatHashtable(int initialCapacity) {
        super(1); // just for matching, uses none of its capabilities
        values = new Object[initialCapacity];
        keys = new Object[initialCapacity];
        size = 0;
        removed = 0;
    }

    /**
     * Removes all elements from this hashtable.
     */
    public synchronized void clear() {

        // Skips the full sweep when nothing has been stored since the last reset.
        if (size + removed > 0) {
            // reset key/element flats arrays to null
            for (int i = 0; i < keys.length; i++) {
                keys[i] = null;
                values[i] = null;
            }
            size = 0;
            removed = 0;
        }
    }

    /**
     * Returns true if there exists an element of this hashtable that equals()
     * the specified value.
     */
    public synchronized boolean contains(Object value) {
        if (size > 0) {

            // Scans every slot. A null value argument throws NullPointerException.
            for (int i = 0; i < keys.length; i++) {
                if (keys[i] != null && !keys[i].equals(REMOVED)) {
                    if (value.equals(values[i])) {
                        return true;
                    }
                }
            }
            return false;  
        }
        return false;      
    }

    /**
     * Returns true if this hashtable contains an element with a key
     * that equals() the specified key.
     */
    public synchronized boolean containsKey(Object key) {
        if (size > 0) {
            int i = find(key);
            // A key stored with a null value reads as absent here.
            return (values[i] != null && !values[i].equals(REMOVED));
        }
        return false;
    }

    /**
     * Gets an enumeration of the values in this hashtable.
     */
    public Enumeration elements() {
        // Hands over the current arrays. A later rehash allocates new arrays rather than updating
        // these.
        return new FlatHashValuesEnumerator(keys, values);
    }

    /**
     * Finds the position in the keys array an object key hashes to.
     *
     * This implementation's primary responsibility is to resolve collisions.
     * Every <i>thing</i> else is expected to find hashtable elements using
     * this method.
     */
    protected synchronized int find(Object key) {
        // A null key throws NullPointerException here.
        int hash = key.hashCode();
        int index;
        int i, L;

        // perform "secondary hash" algorithm
        i = 0;
        L = keys.length;
        // Masking the sign bit keeps the index non-negative. For example, hash -5 becomes
        // 2147483643, and 2147483643 % 11 = 8.
        index = ((hash & 0x7FFFFFFF) % L);

        // Tries up to L double-hash probes and stops at the first empty slot or at the matching
        // live key. REMOVED slots are passed over, so put does not reuse them.
        while (i++ < L) {
            Object k = keys[index];

            if (k == null || (!k.equals(REMOVED) && (k == key || k.equals(key)))) {
                return index; // hashtable entry was not removed and key matched
            }

            // The next probe mixes the current index and probe count into the hash. The sequence
            // can revisit slots, hence the linear fallback below.
            hash = (index<<1) ^ i ^ hash; // secondary hashing
            index = ((hash & 0x7FFFFFFF) % L);
        }

        // all else failed, fall back on a linear search
        while (i-- > 0) {
            Object k = keys[index];

            if (k == null || (!k.equals(REMOVED) && (k == key || k.equals(key)))) {
                return index; // hashtable entry was not removed and key matched
            }

            index = (index + 1) % L;
        }

        // Reached only when no slot is empty and none holds the key.
        throw new IllegalStateException();
    }

    /**
     * Gets the element associated with the specified key from the hashtable.
     * The elements are synced on this hashtable.
     */
    public synchronized Object get(Object key) {
        if (size == 0) {
            return null;
        } else {
            int i = find(key);
            // For an absent key, find returns an empty slot whose value is null.
            return (keys[i] == null ? null : values[i]);
        }
    }

    /**
     * Returns true if this hashtable is empty; that is, it contains
     * no key/element pairs.
     */
    public boolean isEmpty() {
        return (size == 0);
    }

    /**
     * Returns an enumeration of the keys in this hashtable.
     */
    public Enumeration keys() {
        return new FlatHashKeyEnumerator(keys);
    }
    
    /**
     * Puts the object under the specified <b>key</b> in the hashtable.
     */
    public synchronized Object put(Object key, Object value) {
        Object old;
        int index;

        // find out where this key should go
        index = find(key);

        // remember old value
        old = values[index];

        if (keys[index] == null) {
            // First time this hash mapped. insert key
            keys[index] = key;
            values[index] = value;

            // increment size and see if we need to rehash
            size++;
            // The threshold is 75% of capacity, counting REMOVED slots. (12 * 11) >> 4 = 8, so the
            // ninth occupied slot of an 11-slot table triggers a rehash.
            if ((size + removed) > ((loadFactor * keys.length) >> 4)) {
                rehash();
            }
        } else {
            // Key already present: replace the value
            values[index] = value;
        }

        return old;
    }

    /**
     * Rehashes this hashtable.
     */
    protected synchronized void rehash() {
        Object oldKeys[] = keys;
        Object oldvalues[] = values;

        // If live entries alone are under 75%, REMOVED slots caused the rehash, so the arrays are
        // rebuilt at the same size. Otherwise they grow to 2n+1, for example 11 to 23.
        if (size < ((loadFactor * values.length) >> 4)) {
            // reset value array and key array to the same size
            keys = new Object[keys.length];
            values = new Object[keys.length];
        } else {
            // Create larger arrays
            keys = new Object[(oldKeys.length*2)+1];
            values = new Object[(oldKeys.length*2)+1];
        }

        // reset removed count
        removed = 0;

        for (int i = 0 ; i < oldKeys.length ; i++) {
            if (oldKeys[i] != null && !oldKeys[i].equals(REMOVED)) {
                // find now probes the new arrays, because keys was reassigned above. Live keys are
                // distinct, so each lands in an empty slot. size is left unchanged.
                int newIndex = find(oldKeys[i]);
                keys[newIndex] = oldKeys[i];
                values[newIndex] = oldvalues[i];
            }
        }
    }

    /**
     * Removes the element corresponding to the specified key. Does nothing if
     * the key is not present.
     */
    public synchronized Object remove(Object key) {
        Object old = null;
    
        int i = find(key);
        if (keys[i] != null) {
            old = values[i];

            // Mark key as removed
            keys[i] = REMOVED;
            values[i] = null;
            size--;
            removed++;

            if (size == 0) {
                // only this slot was ever removed: just free it
                if (removed == 1) {
                    // With no live keys and no other REMOVED slot, no probe chain passes through
                    // this slot, so it can be freed.
                    keys[i] = null;
                    removed = 0;
                } else {
                    // force purge all keys and values
                    clear();
                }
            }
        }

        return old;
    }

    /**
     * Returns the number of keys in this hashtable.
     */
    public int size() {
        return size;
    }

    /**
     * Returns string representation of the hashtable.
     */
    public synchronized String toString() {
        StringBuffer buffer = new StringBuffer();

        buffer.append('{');
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] != null && !keys[i].equals(REMOVED)) {
                // separate from the previous entry
                if (buffer.length() > 1) {
                    buffer.append(',');
                }
                buffer.append((keys[i]).toString());
                buffer.append("={");
                buffer.append(String.valueOf(values[i]));
                buffer.append('}');
            }
        }
        buffer.append('}');

        return buffer.toString();
    }
}
