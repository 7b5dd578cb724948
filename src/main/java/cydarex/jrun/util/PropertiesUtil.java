package cydarex.jrun.util;

import java.util.Enumeration;
import java.util.Properties;

/**
 * Helpers for properties whose keys form a dotted hierarchy.
 */
public class PropertiesUtil {

    /**
     * Returns the children of <b>prefix</b>: each key of <b>props</b> that
     * starts with <b>prefix</b> and a dot, with that part taken off, in the
     * order of <code>props.keys()</code>.
     * @param props the properties
     * @param prefix the parent key
     */
    public static OrderedProperties getChildren(Properties props, String prefix) {
        OrderedProperties children = new OrderedProperties();
        // The dot belongs to the prefix, so "servlet" matches "servlet.x.code" (child "x.code")
        // but not "servlets" or "servlet" itself.
        prefix = prefix + ".";
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                // Uses get rather than getProperty, so values that are not strings are copied too.
                children.put(key.substring(prefix.length()), props.get(key));
            }
        }
        return children;
    }
}
