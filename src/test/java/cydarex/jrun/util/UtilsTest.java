/*
 * Checks three Utils helpers: which servlet path it reads from a request, how it resolves a
 * canonical path, and the number it derives from java.version. The request is a Proxy that answers
 * only the two calls getServletPath can make.
 */
package cydarex.jrun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

/**
 * Utils' servlet path, canonical path and VM version.
 */
public class UtilsTest {

    /** A request whose servlet path is /outer, included from <b>includedPath</b> when it is not null. */
    private static HttpServletRequest request(final String includedPath) {
        // The handler answers getAttribute for Utils.SERVLET_PATH and getServletPath, and returns
        // null for every other call.
        return (HttpServletRequest) Proxy.newProxyInstance(
            UtilsTest.class.getClassLoader(),
            new Class[] { HttpServletRequest.class },
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("getAttribute") && Utils.SERVLET_PATH.equals(args[0])) {
                        return includedPath;
                    }
                    if (method.getName().equals("getServletPath")) {
                        return "/outer";
                    }
                    return null;
                }
            });
    }

    @Test
    public void servletPathPrefersTheIncludeAttribute() {
        // When the include attribute is set, its path is returned instead of the request's own
        // servlet path.
        assertEquals("/included", Utils.getServletPath(request("/included")));
        assertEquals("/outer", Utils.getServletPath(request(null)));
    }

    @Test
    public void canonicalPath() throws Exception {
        // A relative path is resolved against the working directory, so "a/../b" gives the same
        // path as "b", and null gives null.
        assertEquals(new File("b").getCanonicalPath(), Utils.getCanonicalPath("a/../b"));
        assertNull(Utils.getCanonicalPath(null));
    }

    @Test
    public void vmVersion() {
        String version = System.getProperty("java.version");
        try {
            System.setProperty("java.version", "1.3.2");
            // After the leading 1, each part of the version takes two decimal digits, so 1.3.2
            // gives 100000 + 3 * 100 + 2 = 100302.
            assertEquals(100302, Utils.getVMVersion());
            System.setProperty("java.version", "1.7.2-beta-1");
            // Text after the third number, here "-beta-1", does not change the result.
            assertEquals(100702, Utils.getVMVersion());
        } finally {
            // The real java.version is put back even when an assertion fails.
            System.setProperty("java.version", version);
        }
    }
}
