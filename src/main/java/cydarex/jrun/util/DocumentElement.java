package cydarex.jrun.util;

import java.util.Vector;

/**
 * An element in a document data model. A document
 * is collection of nested elements. Each element has an {@link #getValue()
 * optional value} and potential sub-{@link #getElements() elements}.
 *
 */
public class DocumentElement {

    String name;
    String type;
    String value;
    /**
     * Children are kept in insertion order, which is why getElement returns the first match by
     * name.
     */
    Vector elements = new Vector();
    DocumentElement parent;

    /**
     * Constructs with the specified name and value; the type defaults
     * to "CDATA".
     *
     * @param name the element name
     * @param value the element value
     */
    public DocumentElement(String name, String value) {
        this(name, value, "CDATA");
    }

    /**
     * Constructs with the specified name, value, and type.
     *
     * @param name the element name
     * @param value the element value
     * @param type the element type
     */
    public DocumentElement(String name, String value, String type) {
        this.name = name;
        this.value = value;
        this.type = type;
    }

    /**
     * Adds a nested element.
     * @param element the element to add
     */
    public void addElement(DocumentElement element) {
        // The parent is set before the child is appended. Adding the same element to a second
        // parent changes its parent, but it stays in the first parent's list too.
        element.setParent(this);
        elements.addElement(element);
    }

    /**
     * Gets the first element with a matching name that is nested in this element.
     *
     * @param name the name
     * @return the element matching the specified name or null
     */
    public DocumentElement getElement(String name) {
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                DocumentElement element = (DocumentElement) elements.elementAt(i);
                // The child's name is the receiver, so a child with a null name throws
                // NullPointerException. A null argument matches no non-null name.
                if (element.getName().equals(name)) {
                    return element;
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Gets the nested elements of this element.
     *
     * @return the elements
     */
    public Vector getElements() {
        // Returns the live list, not a copy. Elements added through it bypass addElement and keep
        // their old parent.
        return elements;
    }

    /**
     * Gets the nested elements of this element that match the specified name.
     *
     * @param name the name
     * @return the elements
     */
    public Vector getElements(String name) {
        // Always returns a new Vector, empty when nothing matches and never null.
        Vector v = new Vector();
        if (elements != null) {
            for (int i = 0; i < elements.size(); i++) {
                DocumentElement element = (DocumentElement) elements.elementAt(i);
                if (element.getName().equals(name)) {
                    v.addElement(element);
                }
            }
            return v;
        } else {
            return v;
        }
    }

    /**
     * Gets the name.
     *
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Gets the parent element of this element.
     *
     * @return the parent element
     */
    public DocumentElement getParent() {
        return parent;
    }

    /**
     * Gets the type.
     *
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Gets the value.
     */
    public String getValue() {
        return value;
    }

    public void setParent(DocumentElement parent) {
        this.parent = parent;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String toString() {
        return name + " value=" + value + " type=" + type + " " + elements.size() + " sub-element(s)";
    }
}
