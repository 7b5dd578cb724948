package cydarex.jrun;

import java.util.Enumeration;

/**
 * A set of names, each bound to an object.
 */
public interface NameSpace {

    /**
     * Binds a name to an object.
     * @param name the name
     * @param obj the object this name represents
     */
    public void bindName(String name, Object obj);

    /**
     * Returns true if a binding is found for <b>name</b>.
     * @param name the name
     */
    public boolean containsName(String name);

    /**
     * Gets the number of names bound in this namespace.
     */
    public int getNameCount();

    /**
     * Gets an enumeration of names bound in this namespace.
     */
    public Enumeration getNames();

    /**
     * Resolves <b>name</b> to an Object.
     * @param name the name to look up
     */
    public Object resolveName(String name);

    /**
     * Unbinds <b>name</b> from this namespace.
     * @param name the name
     */
    public void unbindName(String name);
}
