/*
 * Checks three collection classes in this package. LRUCache is run through one shared eviction
 * scenario, both plain and wrapped by synchronizedCache, and then with a two-argument constructor.
 * FlatHashtable is compared with java.util.Hashtable after a series of puts, removes and re-puts.
 * HashtableNS is checked through binding, resolving, counting and unbinding names.
 */
package cydarex.jrun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Enumeration;
import java.util.Hashtable;

import org.junit.Test;

/**
 * LRUCache, FlatHashtable and HashtableNS.
 */
public class CollectionsTest {

    /**
     * Reading "a" makes it the most recent, so adding "d" to a full cache of three evicts "b", the
     * least recently used, and not "a", the oldest.
     */
    private static void purgesTheLeastRecentlyUsed(LRUCache cache) {
        cache.put("a", "1");
        cache.put("b", "2");
        cache.put("c", "3");
        assertEquals("1", cache.get("a"));
        cache.put("d", "4");
        assertNull(cache.get("b"));
        assertEquals(3, cache.size());
        assertEquals("1", cache.get("a"));
        assertEquals("3", cache.get("c"));
        assertEquals("4", cache.get("d"));
    }

    @Test
    public void lruCachePurgesTheLeastRecentlyUsed() {
        purgesTheLeastRecentlyUsed(new LRUCache(3));
        purgesTheLeastRecentlyUsed(LRUCache.synchronizedCache(new LRUCache(3)));

        // Five puts into a cache built with 4 and 2 leave 3 entries, with "a" and "b" both gone,
        // so the overflow at "e" dropped two entries at once.
        LRUCache cache = new LRUCache(4, 2);
        String[] keys = { "a", "b", "c", "d", "e" };
        for (int i = 0; i < keys.length; i++) {
            cache.put(keys[i], keys[i]);
        }
        assertEquals(3, cache.size());
        assertNull(cache.get("a"));
        assertNull(cache.get("b"));
        assertEquals("c", cache.get("c"));
    }

    @Test
    public void flatHashtableKeepsLiveKeysThroughRehashAndRemoves() {
        FlatHashtable table = new FlatHashtable();
        // A hundred entries make the table grow, so its entries must survive the rehash.
        for (int i = 0; i < 100; i++) {
            table.put("k" + i, new Integer(i));
        }
        for (int i = 0; i < 100; i += 2) {
            table.remove("k" + i);
        }
        // Re-putting every fourth key after the removes reuses removed keys with new values, so
        // the expected table holds 50 odd keys and 25 multiples of 4, 75 in all.
        for (int i = 0; i < 100; i += 4) {
            table.put("k" + i, new Integer(-i));
        }
        Hashtable expected = new Hashtable();
        for (int i = 0; i < 100; i++) {
            if (i % 2 == 1) {
                expected.put("k" + i, new Integer(i));
            } else if (i % 4 == 0) {
                expected.put("k" + i, new Integer(-i));
            }
        }
        assertEquals(expected.size(), table.size());
        for (int i = 0; i < 100; i++) {
            assertEquals(expected.get("k" + i), table.get("k" + i));
        }

        int count = 0;
        // Both enumerations must give exactly the live entries, with none of the removed ones,
        // which the count checks.
        for (Enumeration keys = table.keys(); keys.hasMoreElements(); count++) {
            String key = (String) keys.nextElement();
            assertTrue(expected.containsKey(key));
        }
        assertEquals(expected.size(), count);
        count = 0;
        for (Enumeration values = table.elements(); values.hasMoreElements(); count++) {
            assertTrue(expected.contains(values.nextElement()));
        }
        assertEquals(expected.size(), count);
    }

    @Test
    public void hashtableNSBindsResolvesAndUnbinds() {
        HashtableNS names = new HashtableNS();
        Object service = new Object();
        names.bindName("service", service);
        names.bindName("other", "x");
        assertTrue(names.containsName("service"));
        assertEquals(service, names.resolveName("service"));
        assertEquals(2, names.getNameCount());
        names.unbindName("service");
        assertFalse(names.containsName("service"));
        assertNull(names.resolveName("service"));
        // After the unbind only "other" is left to enumerate.
        Enumeration left = names.getNames();
        assertEquals("other", left.nextElement());
        assertFalse(left.hasMoreElements());
    }
}
