package cydarex.jrun.util;

/**
 *
 * {@link java.util.Hashtable Hashtable}-based cache. The cache is
 * implemented using an LRU 
 * (least recently used) algorithm whereby pulling an item from the
 * cache makes it the "most recently" used item. The cache has
 * a maximum size of <i>N</i> <i>key</i>/<i>value</i> pairs and
 * will "purge" the least recently used element when it reaches 
 * that limit. You can subclass this to override how purged 
 * objects are handled via the protected {@link #handleLRUElementPurged 
 * handleLRUElementPurged()} method. By default,
 * this class does not synchronize access to the hashtable; see
 * {@link #synchronizedCache synchronizedCache()}.
 *
 */

public class LRUCache extends HashtableNS
{

    /**
     * head is the most recently used entry and tail the least. The inherited table maps each key
     * to its LRUListEntry, not to the value.
     */
    private LRUListEntry head;
    private LRUListEntry tail;
    private int maxSize;
    private int purgeSize = 1;

    /**
     * <br> Creates a cache with a max size of <b>maxSize</b>.
     */
    public LRUCache(int maxSize) {
        this(maxSize, 1);
    }
    
    /**
     * <br> Creates a cache with a max size of <b>maxSize</b> and 
     * will purge <b>purgeSize</b> least recently used 
     * <i>key</i>/<i>value</i> pairs when that limit is reached.
     */
    public LRUCache(int maxSize, int purgeSize) {

        // With maxSize 10 and purgeSize 3, adding an eleventh key leaves 8 entries.
        this.maxSize = maxSize;
        this.purgeSize = purgeSize;
    }


    // Prints the cache state and its entries, most recently used first.
    private void dump() {
        if(tail != null) {
            System.out.println("LRUCache size: " + size());
        }
        if (tail != null) {
            System.out.println("LRUCache maxSize: " + maxSize);
        }
        if (tail != null) {
            System.out.println("LRUCache purgeSize: " + purgeSize);
        }
        if (head != null) {
            System.out.println("LRUCache head: " + head.key);
        }
        if (tail != null) {
            System.out.println("LRUCache tail: " + tail.key);
        }
        int l = 0;
        LRUListEntry e = head;
        while(e != null) {
            System.out.println("LRUCache entry[" + l++ + "]: " + e.key +
                               "=" + e.value);
            e = e.next;
        }
    }

    /**
     * <br> Retrieves the item associated with <b>key</b> and makes
     * it the most recently used item.
     */
    public Object get(Object key) {

        // Compares by identity only. An equal but distinct key falls through to the table lookup,
        // which finds the same entry.
        if (head != null && key == head.key) {
            return head.value;
        }

        // Returns the LRUListEntry stored by put, not the cached value.
        LRUListEntry thisEntry = (LRUListEntry)super.get(key);

        if (thisEntry != null) {
            setMostRecentlyUsed(thisEntry);
            return thisEntry.value;                      
        } 
        return null;
    }

    /**
     * Gets the maximum number of elements in this LRUCache.
     *
     */
    public int getMaxSize() {
        return maxSize;  
    }

    /**
     *
     * Gets the number of elements purged from the LRUCache when
     * the maximum # of elements is reached.
     *
     */
    public int getPurgeSize() {
        return purgeSize;  
    }

    /**
     *
     * Called when an element is purged (which occurrs when element of
     * least recency is dropped from the cache when a new element is
     * added). By default, this method does nothing. Subclasses should
     * override this method to provide custom processing (such as
     * garbage collection or logging).
     *
     * @param key The key of the LRU element to be purged.
     * @param value The value of the LRU element to be purged.
     */
    protected void handleLRUElementPurged(Object key, Object value) { }

    /**
     * Removes the last N entries from the cache, according the LRU
     * scheme, where N is the cache's purgeSize.
     */
    private void purgeLRUElements() {
        // Each pass removes the current tail. remove relinks tail to its predecessor, so the loop
        // works toward head.
        for (int i = 0; i < purgeSize; i++) {
            if (tail == null) {
                break;
            }
            else {
                Object key   = tail.key;
                Object value = tail.value;

                // The entry is unlinked and gone from the table before the handler runs.
                remove(tail.key);
            
                handleLRUElementPurged(key, value);
            }
        }
    }

    /**
     * <br> Inserts <b>key</b>/<b>value</b> into the cache.
     * @return Previous value previously mapped to the key, or null.
     * @param key identifier for cached value
     * @param value Value to cache
     */
    public Object put(Object key, Object value) {

        // Look up the entry
        LRUListEntry thisEntry = (LRUListEntry)super.get(key);
        Object previousValue = null;

        if (thisEntry != null) {

            // If already present then we just replace
            previousValue = thisEntry.value;
            // Replacing a value does not change the entry's recency.
            thisEntry.value = value;
            thisEntry.key = key;

        } else {  

            // If the entry is not already present then we create
            // a new one and then add it to the head of the list
        
            thisEntry = new LRUListEntry();

            thisEntry.value = value;
            thisEntry.key = key;
      
            // The entry must be in the table before size() is checked below.
            super.put(key, thisEntry);

            // Set the new element as most recently used (MRU)
            setMostRecentlyUsed(thisEntry);

            // If this is the first element then the tail points to it too.
        
            if (tail == null) {
                tail = thisEntry;
            }

            // If we have grown past our maximum size then purge
            // the least recently used elements

            if (size() > maxSize) {
                purgeLRUElements();
            }
        }

        return previousValue;
    }

    /**
     * <br> Removes the cache entry keyed by <b>key</b>.
     * @return The value removed.
     * @param key Identifier for cached element.
     */
    public Object remove(Object key) {

        // The removed entry's own prev and next links are left as they were.
        LRUListEntry thisEntry = (LRUListEntry) super.remove(key);

        if (thisEntry != null) {

            // Keep the list happy.
            if (thisEntry == head) {
                head = thisEntry.next;
            }

            if (thisEntry == tail) {
                tail = thisEntry.prev;
            }

            if (thisEntry.prev != null) {
                thisEntry.prev.next = thisEntry.next;
            }

            if (thisEntry.next != null) {
                thisEntry.next.prev = thisEntry.prev;
            }

            return thisEntry.value;

        } else return null;
    }

    /**
     *
     * Sets the given entry as most recently used, moving it to the
     * head of the list. This can be
     * called either when a new item is added or when an existing one
     * is fetched.
     *
     */
    private void setMostRecentlyUsed(LRUListEntry e) {

        // already the most recently used entry
        if (e == head) {
            return;
        }

        // moving the tail to the front makes its predecessor the new tail
        if (e == tail) {
            // e.prev is null only when e is head, which returned above, so the new tail is not
            // null.
            tail = e.prev;
        }
      
        // Keep the list happy.
        if (e.prev != null) {
            e.prev.next = e.next;
        }
        
        if (e.next != null) {
            e.next.prev = e.prev;
        }
        
        // Detach fully before relinking at the front, so e keeps no stale predecessor.
        e.prev = null;
        e.next = head;
        
        if (head != null) {
            head.prev = e;
        }
      
        head = e;
    }

    /**
     * <br> Returns the number of elements in the cache.
     */
    public int size() {
        return super.size();
    }

    /**
     * <br> Returns a cache that synchronizes access to the given LRUCache.
     */
    public static LRUCache synchronizedCache(LRUCache cache) {
    
        return new SynchronizedCache(cache);
    }
}
