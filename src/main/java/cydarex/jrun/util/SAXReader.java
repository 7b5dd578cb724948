package cydarex.jrun.util;

import java.io.File;
import java.util.Vector;

import org.xml.sax.AttributeList;
import org.xml.sax.HandlerBase;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Reads a document into trees of {@link DocumentElement DocumentElements}
 * through the SAX 1 callbacks. Each element becomes a DocumentElement with
 * its trimmed text as its value, or null where it has no text.
 */
public class SAXReader extends HandlerBase {

    /**
     * Maps a public id to the path of the local file that holds its DTD.
     */
    private OrderedProperties dtdMapping;
    /**
     * The elements with no enclosing element, in document order.
     */
    private Vector elements = new Vector();
    private Vector warnings = new Vector();
    private Vector errors = new Vector();
    /**
     * The open elements, innermost last, and the text read for each.
     */
    private Vector open = new Vector();
    private Vector texts = new Vector();

    /**
     * @param dtdMapping maps public ids to local DTD files
     */
    public SAXReader(OrderedProperties dtdMapping) {
        this.dtdMapping = dtdMapping;
    }

    public void startElement(String name, AttributeList attributes) {
        // Stays null until endElement sets its text.
        DocumentElement element = new DocumentElement(name, null);
        // An element with nothing open is top-level. Otherwise it becomes the last child of the
        // innermost open element.
        if (open.isEmpty()) {
            elements.addElement(element);
        } else {
            ((DocumentElement) open.lastElement()).addElement(element);
        }
        open.addElement(element);
        // Parallel to open: one buffer per open element, at the same index.
        texts.addElement(new StringBuffer());
    }

    /**
     * Appends only to the innermost element. A parent's value therefore holds its own text around
     * its children, joined, and never theirs.
     */
    public void characters(char ch[], int start, int length) {
        ((StringBuffer) texts.lastElement()).append(ch, start, length);
    }

    public void endElement(String name) {
        DocumentElement element = (DocumentElement) open.lastElement();
        // Trimmed, so text made only of whitespace becomes a null value below.
        String text = texts.lastElement().toString().trim();
        // Both stacks are popped together to keep them aligned.
        open.removeElementAt(open.size() - 1);
        texts.removeElementAt(texts.size() - 1);
        element.setValue(text.length() == 0 ? null : text);
    }

    /**
     * Answers a public id that the DTD mapping names with the local file
     * named there; any other entity is left to the parser.
     */
    public InputSource resolveEntity(String publicId, String systemId) {
        // For a null public id, or one the mapping lacks, null is returned and the parser resolves
        // the system id itself.
        String dtd = (publicId == null) ? null : dtdMapping.getProperty(publicId);
        if (dtd == null) {
            return null;
        }
        // Gives the file as a file: URI. A relative path is taken against the working directory.
        return new InputSource(new File(dtd).toURI().toString());
    }

    public void warning(SAXParseException e) {
        warnings.addElement(e.getMessage());
    }

    /**
     * fatalError is not overridden, so HandlerBase throws it and parsing ends with that exception
     * instead of a collected message.
     */
    public void error(SAXParseException e) {
        errors.addElement(e.getMessage());
    }

    /**
     * Returns the top-level elements, the root first.
     */
    public Vector getElements() {
        return elements;
    }

    /**
     * Returns the messages of the parser's warnings.
     */
    public Vector getWarnings() {
        return warnings;
    }

    /**
     * Returns the messages of the parser's errors.
     */
    public Vector getErrors() {
        return errors;
    }
}
