/*
 * Converts a web application's deployment descriptor to properties with
 * WebAppUtil and prints them, the parser's warnings and errors, and the
 * servlets in load order. A DOCTYPE's public id may be mapped to a local
 * DTD file, so that reading it needs no network. Run from the project's
 * root, after the build:
 *
 *   java -cp "target/classes:target/lib/*" examples/WebAppExample.java WEB.XML [PUBLIC-ID DTD-FILE]
 */
import cydarex.jrun.util.OrderedProperties;
import cydarex.jrun.util.WebAppUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

public class WebAppExample {

    public static void main(String[] args) throws Exception {
        // One argument, or three when a DTD mapping is given. Two would name a public id without
        // its file.
        if (args.length != 1 && args.length != 3) {
            System.err.println("Usage: WebAppExample WEB.XML [PUBLIC-ID DTD-FILE]");
            return;
        }
        OrderedProperties props = new OrderedProperties();
        if (args.length == 3) {
            // The mapping travels in the same properties that WebAppUtil fills, under this prefix
            // followed by the public id.
            props.put("webapp.dtd-mapping." + args[1], args[2]);
        }
        InputStream in = new FileInputStream(args[0]);
        // Holds the warnings at index 0 and the errors at index 1.
        Vector[] messages;
        try {
            messages = WebAppUtil.deploymentDescriptorToProperties(in, props);
        } finally {
            in.close();
        }

        System.out.println("Properties:");
        // Lists the properties in the order they were first put.
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            System.out.println("  " + key + "=" + props.getProperty(key));
        }
        System.out.println("Warnings: " + messages[0]);
        System.out.println("Errors: " + messages[1]);
        System.out.println("Servlets in load order: " + WebAppUtil.getServletNames(props));
    }
}
