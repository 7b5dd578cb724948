package cydarex.jrun.util;

import cydarex.jrun.NameSpace;

import java.util.Enumeration;

/**
 * HashtableNS is a specialized {@link NameSpace namespace} that extends
 * {@link FlatHashtable FlatHashtable}.
 */
public class HashtableNS extends FlatHashtable implements NameSpace {

    /**
     * Constructs with an internal hashtable size of 11.
     */
    public HashtableNS() {
        super();
    }

    /**
     * Constructs with an internal hashtable of the specified initial size.
     * @param capacity initial capacity of the internal hashtable
     */
    public HashtableNS(int capacity) {
        super(capacity);
    }

    /**
     * Binds a name to an object.
     * @param name the name
     * @param obj the object this name represents
     */
    public void bindName(String name, Object obj) {
        // Rebinding an existing name replaces its object. A null name throws NullPointerException.
        this.put(name, obj);
    }

    /**
     * Returns true if a binding is found for <b>name</b>.
     * @param name the name
     * @return true, if the binding was found
     */
    public boolean containsName(String name) {
        // A name bound to null reports as not contained. In LRUCache this dispatches to its get,
        // so the check also makes the entry most recently used.
        return (this.get(name) != null);
    }

    /**
     * Gets the number of names bound in this namespace.
     * @return the number of names
     */
    public int getNameCount() {
        return this.size();
    }

    /**
     * Gets an enumeration of names bound in this namespace.
     * @return the {@link java.util.Enumeration enumeration}
     */
    public Enumeration getNames() {
        // Enumerates the key array as it stands, without synchronization.
        return this.keys();
    }

    /**
     * Resolves <b>name</b> to an Object.
     * @param name the name to look up
     * @return the resolved object
     */
    public Object resolveName(String name) {
        return this.get(name);
    }

    /**
     * Unbinds <b>name</b> from this namespace.
     * @param name the name
     */
    public void unbindName(String name) {
        // Does nothing when the name is not bound.
        this.remove(name);
    }
}
