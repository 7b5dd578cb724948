/*
 * Wraps another LRUCache and forwards each overridden call to it while holding this wrapper's
 * lock, so callers using these methods are serialized.
 */
package cydarex.jrun.util;

class SynchronizedCache extends LRUCache
{
	private final LRUCache cache;
	
	SynchronizedCache (LRUCache cache)
	{
		// The superclass gets the wrapped cache's max size, but the methods here read only the
		// wrapped cache.
		super(cache.getMaxSize());
		this.cache = cache;
	}
	
	public final synchronized Object get(Object key)
	{
		return this.cache.get(key);
	}

	public final synchronized int getMaxSize()
	{
		return this.cache.getMaxSize();
	}
	
	public final synchronized int getPurgeSize()
	{
		return this.cache.getPurgeSize();
	}

	public final synchronized Object put(Object key, Object obj)
	{
		return this.cache.put(key,obj);
	}
	
	public final synchronized Object remove(Object key)
	{
		return this.cache.remove(key);
	}
	
	public final synchronized int size()
	{
		return this.cache.size();
	}
}
