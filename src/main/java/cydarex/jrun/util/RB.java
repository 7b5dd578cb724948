package cydarex.jrun.util;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * Reads the texts of a package from its bundle, <code>messages</code> in
 * that package.
 */
public class RB {

    /**
     * Returns the text of <b>key</b> in the bundle of the caller's package.
     * @param caller the object asking; its package names the bundle
     * @param key the key
     */
    public static String getString(Object caller, String key) {
        String name = caller.getClass().getName();
        // For example, a caller of class a.b.C reads bundle a.b.messages. A class with no package
        // reads "messages".
        name = name.substring(0, name.lastIndexOf('.') + 1) + "messages";
        // A missing bundle or key throws MissingResourceException.
        return ResourceBundle.getBundle(name).getString(key);
    }

    /**
     * Returns the text of <b>key</b> with <code>{0}</code> replaced by
     * <b>arg</b>.
     */
    public static String getString(Object caller, String key, Object arg) {
        // MessageFormat takes single quotes as quoting, so an apostrophe in the text must be
        // doubled.
        return MessageFormat.format(getString(caller, key), new Object[] { arg });
    }

    /**
     * Returns the text of <b>key</b> with <code>{0}</code> and
     * <code>{1}</code> replaced by <b>arg1</b> and <b>arg2</b>.
     */
    public static String getString(Object caller, String key, Object arg1, Object arg2) {
        return MessageFormat.format(getString(caller, key), new Object[] { arg1, arg2 });
    }
}
