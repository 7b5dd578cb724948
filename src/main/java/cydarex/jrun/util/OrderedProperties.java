package cydarex.jrun.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

/**
 * Properties that keep their keys in the order they were first put, and
 * a comment for each key. A loaded file is stored back in its own order,
 * each key with the comment lines that stood above it.
 */
public class OrderedProperties extends Properties {

    /**
     * The keys in the order they were first put.
     */
    private Vector order = new Vector();
    /**
     * Maps a key to the text of the comment lines written above it.
     */
    private Hashtable comments = new Hashtable();

    /**
     * Returns an independent copy, with its own order and comments.
     */
    public synchronized Object clone() {
        OrderedProperties copy = (OrderedProperties) super.clone();
        copy.order = (Vector) order.clone();
        copy.comments = (Hashtable) comments.clone();
        return copy;
    }

    /**
     * Returns the keys in the order they were first put.
     */
    public Enumeration keys() {
        return ((Vector) order.clone()).elements();
    }

    /**
     * Reads a properties file in ISO 8859-1, as {@link #load(Reader)} does.
     */
    public void load(InputStream in) throws IOException {
        load(new InputStreamReader(in, "ISO-8859-1"));
    }

    /**
     * Reads a properties file, keeping its key order and the comment and
     * blank lines above each key.
     */
    public void load(Reader reader) throws IOException {
        BufferedReader in = new BufferedReader(reader);
        StringBuffer comment = new StringBuffer();
        String line;
        while ((line = in.readLine()) != null) {
            String trimmed = line.trim();
            if (trimmed.length() == 0 || trimmed.startsWith("#") || trimmed.startsWith("!")) {
                comment.append(trimmed).append('\n');
                continue;
            }
            // A line that ends in an odd number of backslashes goes on in the next one.
            StringBuffer entry = new StringBuffer(line);
            while (endsInOddBackslashes(line) && (line = in.readLine()) != null) {
                entry.append('\n').append(line);
            }
            Properties one = new Properties();
            one.load(new StringReader(entry.toString()));
            Enumeration keys = one.keys();
            while (keys.hasMoreElements()) {
                String key = (String) keys.nextElement();
                if (comment.length() > 0) {
                    putProperty(comment.toString(), key, one.getProperty(key));
                } else {
                    put(key, one.getProperty(key));
                }
            }
            comment.setLength(0);
        }
    }

    private static boolean endsInOddBackslashes(String line) {
        int count = 0;
        for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
            count++;
        }
        return (count % 2) == 1;
    }

    /**
     * Sets <b>key</b> to <b>value</b>; a new key goes after the others.
     */
    public synchronized Object put(Object key, Object value) {
        if (!containsKey(key)) {
            order.addElement(key);
        }
        return super.put(key, value);
    }

    /**
     * Sets <b>key</b> to <b>value</b>; a new key goes after the others.
     */
    public void putProperty(String key, String value) {
        put(key, value);
    }

    /**
     * Sets <b>key</b> to <b>value</b> with <b>comment</b> written on the
     * lines above it.
     */
    public void putProperty(String comment, String key, String value) {
        put(key, value);
        comments.put(key, comment);
    }

    /**
     * Removes <b>key</b> and its comment.
     */
    public synchronized Object remove(Object key) {
        order.removeElement(key);
        comments.remove(key);
        return super.remove(key);
    }

    /**
     * Removes every key that starts with the part of <b>pattern</b> before
     * its <code>*</code>, or the one key <b>pattern</b> when it has no
     * <code>*</code>.
     */
    public void removeProperties(String pattern) {
        int star = pattern.indexOf('*');
        if (star == -1) {
            remove(pattern);
            return;
        }
        String prefix = pattern.substring(0, star);
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            if (key.startsWith(prefix)) {
                remove(key);
            }
        }
    }

    /**
     * Sets the value of <b>key</b>, keeping its place and comment.
     */
    public void replaceProperty(String key, String value) {
        put(key, value);
    }

    /**
     * Writes each key's comment and its <code>key=value</code> line, in
     * order, escaped so that {@link #load(Reader)} reads the same back.
     *
     * @exception IOException if the writer reports an error, which a
     *            PrintWriter does not throw
     */
    public void store(PrintWriter out) throws IOException {
        Enumeration keys = keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            String comment = (String) comments.get(key);
            if (comment != null) {
                int start = 0;
                while (start < comment.length()) {
                    int end = comment.indexOf('\n', start);
                    if (end == -1) {
                        end = comment.length();
                    }
                    String line = comment.substring(start, end);
                    if (line.length() == 0 || line.startsWith("#") || line.startsWith("!")) {
                        out.println(line);
                    } else {
                        out.println("# " + line);
                    }
                    start = end + 1;
                }
            }
            out.println(escape(key, true) + "=" + escape((String) get(key), false));
        }
        if (out.checkError()) {
            throw new IOException("The properties could not be written");
        }
    }

    /**
     * Escapes backslashes, line breaks and other control characters, and
     * characters outside ASCII; in a key also the separators and the
     * comment marks, and in a value a leading space.
     */
    private static String escape(String s, boolean isKey) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': buffer.append("\\\\"); break;
            case '\n': buffer.append("\\n"); break;
            case '\r': buffer.append("\\r"); break;
            case '\t': buffer.append("\\t"); break;
            case '\f': buffer.append("\\f"); break;
            case ' ': case '=': case ':': case '#': case '!':
                if (isKey || (c == ' ' && i == 0)) {
                    buffer.append('\\');
                }
                buffer.append(c);
                break;
            default:
                if (c < 0x20 || c > 0x7e) {
                    String hex = Integer.toHexString(c);
                    buffer.append("\\u0000".substring(0, 6 - hex.length())).append(hex);
                } else {
                    buffer.append(c);
                }
            }
        }
        return buffer.toString();
    }
}
