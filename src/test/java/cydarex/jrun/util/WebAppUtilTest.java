/*
 * Checks WebAppUtil.deploymentDescriptorToProperties, which turns web.xml text into flat
 * "web-app." keys in an OrderedProperties. convert maps the DTD's public identifier to a local
 * file, checks that both returned message lists are empty, and removes the mapping, so only
 * converted keys are left. The expected listings rely on insertion order, and the lookup helpers
 * are then checked on that same result. Separate tests cover the order of servlets when
 * load-on-startup is empty, and a document that is not well-formed.
 */
package cydarex.jrun.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.xml.sax.SAXParseException;

/**
 * WebAppUtil's conversion of a deployment descriptor to properties, and the
 * lookups over its result.
 */
public class WebAppUtilTest {

    /**
     * The same identifier is used in the DOCTYPE and in the mapping key, which points it at the
     * local DTD file.
     */
    private static final String PUBLIC_ID = "-//Test//DTD Web Application//EN";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Lists the properties as key=value lines, in their order. */
    private static String list(Properties props) {
        // For an OrderedProperties the keys come in insertion order, which is what makes the
        // expected listings exact.
        StringBuffer text = new StringBuffer();
        Enumeration keys = props.keys();
        while (keys.hasMoreElements()) {
            String key = (String) keys.nextElement();
            text.append(key).append('=').append(props.get(key)).append('\n');
        }
        return text.toString();
    }

    private OrderedProperties convert(String webXml) throws Exception {
        // The entity is declared only in the local DTD, so the document reads only if it was used.
        File dtd = folder.newFile("web-app.dtd");
        FileWriter out = new FileWriter(dtd);
        out.write("<!ELEMENT web-app ANY>\n<!ENTITY app \"Test App\">\n");
        out.close();
        OrderedProperties props = new OrderedProperties();
        // The mapping points the public identifier at the local DTD, so the system URL in the
        // DOCTYPE is not the one the entity is read from.
        props.put("webapp.dtd-mapping." + PUBLIC_ID, dtd.getPath());
        Vector[] messages = WebAppUtil.deploymentDescriptorToProperties(new StringReader(webXml), props);
        // The conversion returns two lists of messages, and a correct document must leave both
        // empty.
        assertEquals(0, messages[0].size());
        assertEquals(0, messages[1].size());
        // The mapping is removed so the listing holds only keys made from the document.
        props.remove("webapp.dtd-mapping." + PUBLIC_ID);
        return props;
    }

    @Test
    public void convertsADeploymentDescriptor() throws Exception {
        OrderedProperties props = convert("<?xml version=\"1.0\"?>\n"
            + "<!DOCTYPE web-app PUBLIC \"" + PUBLIC_ID + "\" \"http://dtd.invalid/web-app.dtd\">\n"
            + "<web-app>\n"
            + " <display-name>&app;</display-name>\n"
            + " <context-param><param-name>mode</param-name><param-value>test</param-value></context-param>\n"
            + " <servlet><servlet-name>last</servlet-name><servlet-class>app.Last</servlet-class></servlet>\n"
            + " <servlet><servlet-name>second</servlet-name><servlet-class>app.Second</servlet-class>\n"
            + "  <init-param><param-name>size</param-name><param-value>10</param-value></init-param>\n"
            + "  <load-on-startup>5</load-on-startup></servlet>\n"
            + " <servlet><servlet-name>first</servlet-name><jsp-file>/first.jsp</jsp-file>\n"
            + "  <load-on-startup>1</load-on-startup></servlet>\n"
            + " <servlet-mapping><servlet-name>second</servlet-name><url-pattern>/second/*</url-pattern></servlet-mapping>\n"
            + " <mime-mapping><extension>txt</extension><mime-type>text/plain</mime-type></mime-mapping>\n"
            + " <welcome-file-list><welcome-file>index.html</welcome-file><welcome-file>index.jsp</welcome-file></welcome-file-list>\n"
            + " <error-page><error-code>404</error-code><location>/missing.html</location></error-page>\n"
            + " <security-constraint>\n"
            + "  <web-resource-collection><web-resource-name>admin</web-resource-name><url-pattern>/admin/*</url-pattern>\n"
            + "   <http-method>GET</http-method><http-method>POST</http-method></web-resource-collection>\n"
            + "  <auth-constraint><role-name>manager</role-name></auth-constraint>\n"
            + " </security-constraint>\n"
            + " <distributable/>\n"
            + "</web-app>\n");
        // Keys follow document order: servlets by name, mappings by URL pattern, a security
        // constraint by its resource name, welcome files and methods joined by commas, and an
        // empty distributable stored as true.
        assertEquals("web-app.display-name=Test App\n"
            + "web-app.context-param.mode=test\n"
            + "web-app.servlet.last.servlet-class=app.Last\n"
            + "web-app.servlet.second.servlet-class=app.Second\n"
            + "web-app.servlet.second.init-param.size=10\n"
            + "web-app.servlet.second.load-on-startup=5\n"
            + "web-app.servlet.first.jsp-file=/first.jsp\n"
            + "web-app.servlet.first.load-on-startup=1\n"
            + "web-app.servlet-mapping./second/*=second\n"
            + "web-app.mime-mapping.txt=text/plain\n"
            + "web-app.welcome-file-list=index.html,index.jsp\n"
            + "web-app.error-page.error-code.404=/missing.html\n"
            + "web-app.security-constraint.admin.url-pattern-list=/admin/*\n"
            + "web-app.security-constraint.admin.http-method-list=GET,POST\n"
            + "web-app.security-constraint.admin.auth-constraint.role-name-list=manager\n"
            + "web-app.distributable=true\n", list(props));

        // Servlet names are sorted by load-on-startup: first (1), then second (5), then last,
        // which has none.
        assertEquals("[first, second, last]", WebAppUtil.getServletNames(props).toString());
        OrderedProperties second = WebAppUtil.getServletProperties(props, "second");
        // getServletProperties strips the "web-app.servlet.second." prefix and keeps the order.
        assertEquals("servlet-class=app.Second\ninit-param.size=10\nload-on-startup=5\n", list(second));
        // getServletInitParams takes the servlet's properties and strips "init-param." in turn.
        assertEquals("size=10\n", list(WebAppUtil.getServletInitParams(second)));
        assertEquals("/second/*=second\n", list(WebAppUtil.getServletMappings(props)));
        assertEquals("txt=text/plain\n", list(WebAppUtil.getMimeMappings(props)));
        assertEquals("mode=test\n", list(WebAppUtil.getContextParams(props)));
    }

    @Test
    public void anEmptyLoadOnStartupSortsAfterTheNumbered() throws Exception {
        OrderedProperties props = convert("<web-app>"
            + "<servlet><servlet-name>none</servlet-name><servlet-class>A</servlet-class></servlet>"
            + "<servlet><servlet-name>empty</servlet-name><servlet-class>B</servlet-class><load-on-startup/></servlet>"
            + "<servlet><servlet-name>three</servlet-name><servlet-class>C</servlet-class><load-on-startup>3</load-on-startup></servlet>"
            + "<servlet><servlet-name>two</servlet-name><servlet-class>D</servlet-class><load-on-startup>2</load-on-startup></servlet>"
            + "</web-app>");
        // An empty load-on-startup is stored as Integer.MAX_VALUE, so it sorts after every number,
        // yet still ahead of a servlet that has no load-on-startup, which comes last even though
        // it appears first in the document.
        assertEquals("2147483647", props.getProperty("web-app.servlet.empty.load-on-startup"));
        assertEquals("[two, three, empty, none]", WebAppUtil.getServletNames(props).toString());
    }

    @Test
    public void aDocumentThatIsNotWellFormedFails() throws Exception {
        try {
            // A document that is not well-formed throws SAXParseException instead of being
            // reported in the message lists.
            WebAppUtil.deploymentDescriptorToProperties(new StringReader("<web-app><servlet></web-app>"),
                                                        new OrderedProperties());
            fail();
        } catch (SAXParseException expected) {
        }
    }
}
