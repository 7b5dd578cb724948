package cydarex.jrun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HTMLTools' HTTP helpers against a server on 127.0.0.1, and its parsing of
 * query strings.
 */
public class HTMLToolsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String base;

    /**
     * Reads to the end of the stream, closes it, and decodes the bytes as UTF-8.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            out.write(c);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * /doc serves a UTF-8 text, and /doc.png the same bytes as an image; any
     * other path answers the method, the path and query, and the request body.
     */
    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which base then takes from the bound address.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) {
                try {
                    String body = read(exchange.getRequestBody());
                    String path = exchange.getRequestURI().getPath();
                    // The document holds a blank line and a non-ASCII character, so the helpers'
                    // line handling and decoding both show in their results.
                    String answer = path.startsWith("/doc")
                        ? "HEAD\r\n\r\nDATA \u00e9"
                        : exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body;
                    byte[] bytes = answer.getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type",
                        path.endsWith(".png") ? "image/png" : "text/plain; charset=UTF-8");
                    exchange.sendResponseHeaders(200, bytes.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(bytes);
                    out.close();
                } catch (Exception e) {
                    // If the request cannot be answered, the exchange is closed without sending a
                    // response.
                    exchange.close();
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void httpHelpersSendAndReturnTheBody() throws Exception {
        Hashtable form = new Hashtable();
        form.put("name", "Jane Doe&Co");
        // copyURLToString sends a GET with an empty body and ends each line of the reply with
        // "\r\n".
        assertEquals("GET /echo \r\n", HTMLTools.copyURLToString(base + "/echo"));
        // getForm puts the form in the query string, encoding the space as + and & as %26.
        assertEquals("GET /echo?name=Jane+Doe%26Co \r\n", HTMLTools.getForm(base + "/echo", form));
        // postForm sends the form as the request body and ends each line of the reply with "\n"
        // instead.
        assertEquals("POST /echo name=Jane+Doe%26Co\n", HTMLTools.postForm(base + "/echo", form));
        assertEquals("POST /echo a=1\n", HTMLTools.postForm1(base + "/echo", "a=1"));

        assertEquals("HEAD\r\n\r\nDATA \u00e9\r\n", HTMLTools.copyURLToString(base + "/doc"));
        assertEquals("HEAD\n\nDATA \u00e9\n", HTMLTools.postForm(base + "/doc", "a=1"));
        assertEquals("HEAD\n\nDATA \u00e9\n", HTMLTools.postForm1(base + "/doc", "a=1"));
        File file = new File(folder.getRoot(), "doc");
        // With an image content type, copyURLToFile writes the bytes unchanged, adding no line
        // ending.
        HTMLTools.copyURLToFile(base + "/doc.png", file.getPath());
        assertEquals("HEAD\r\n\r\nDATA \u00e9", read(new FileInputStream(file)));
    }

    @Test
    public void aRefusedConnectionGivesAnError() throws Exception {
        // Binding and then closing the socket gives a port on which nothing listens, so a
        // connection there is refused.
        ServerSocket closed = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        closed.close();
        String url = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        // Failures come back as a string starting with "Error: " and the exception, not as a
        // thrown exception.
        assertTrue(HTMLTools.copyURLToString(url).startsWith("Error: java.net.ConnectException"));
        assertTrue(HTMLTools.postForm1(url, "a=1").startsWith("Error: java.net.ConnectException"));
    }

    @Test
    public void parseQueryString() {
        // A repeated key gives an array of its values in order, %41 and %u0042 both decode, +
        // becomes a space, and a key without = maps to "".
        Hashtable parsed = HTMLTools.parseQueryString("a=1&a=2&b=%41%u0042+c&flag");
        assertEquals(3, parsed.size());
        String[] a = (String[]) parsed.get("a");
        assertEquals(2, a.length);
        assertEquals("1", a[0]);
        assertEquals("2", a[1]);
        assertEquals("AB c", ((String[]) parsed.get("b"))[0]);
        assertEquals("", ((String[]) parsed.get("flag"))[0]);
        try {
            // A % escape that is not hex makes parseQueryString throw.
            HTMLTools.parseQueryString("x=%zz");
            fail();
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void parseValuesDecodeAndCharEncoding() {
        Hashtable values = new Hashtable();
        // With true as the last argument, empty values such as "a=" are left out and values are
        // trimmed and decoded, while "nosep", which has no separator, adds no key, which leaves 2
        // keys.
        HTMLTools.parseValues(values, "a=1&a=&a=2&b= x%20y &nosep", "&", '=', true);
        Vector a = new Vector();
        a.addElement("1");
        a.addElement("2");
        assertEquals(a, values.get("a"));
        assertEquals("x y", ((Vector) values.get("b")).elementAt(0));
        assertEquals(2, values.size());

        // Unlike parseQueryString, urlDecode keeps an escape that is not hex, here %zz, as it
        // stands.
        assertEquals("a b A\u00e9%zz", HTMLTools.urlDecode("a+b%20%41%u00e9%zz"));
        assertEquals("UTF-8", HTMLTools.getCharEncoding("text/html; charset=UTF-8; x=y"));
        // A content type without a charset parameter gives ISO-8859-1.
        assertEquals("ISO-8859-1", HTMLTools.getCharEncoding("text/html"));
    }
}
