package dratalix.autorestphoenix.api.metadata;

import java.io.OutputStream;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Base class for writing indented XML through a StAX writer. Each startElement must be matched by
 * one of the end methods so that depth stays in step with the open elements.
 */
public abstract class XmlWriter {
	
	static String REVISION = "$Revision: #3 $";
	
	/** List of strings used to indent the lines of XML */
	private static final String[] INDENTS = new String[] {
		"\n",
		"\n\t",
		"\n\t\t",
		"\n\t\t\t",
		"\n\t\t\t\t",
		"\n\t\t\t\t\t",
		"\n\t\t\t\t\t\t",
		"\n\t\t\t\t\t\t\t"
	};
	
	/** XML stream to which metadata elements are written */
	protected XMLStreamWriter writer;

	/**
	 * Depth of XML elements, used to indent lines of XML
	 */
	private int depth;

	//-------------------------------------------------------------------------

	/**
	 * Begin writing the XML document on the specified stream
	 */
	public void start(OutputStream stream) throws XMLStreamException {
		// The writer field is null until start runs, so start must be called before any other
		// method. The output is encoded as UTF-8.
		writer = dratalix.autorestphoenix.api.io.AbstractDriverConnection.getOutputFactory().createXMLStreamWriter(stream, "UTF-8");
		writer.writeStartDocument();
	}

	/**
	 * Declare the specified namespaceURI as the default namespace.
	 * 
	 * @param namespaceURI The URI of the default namespace
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void declareDefaultNamespace(String namespaceURI) throws XMLStreamException {
		// This only binds the URI as the default for later writes. It does not emit an xmlns
		// attribute.
		writer.setDefaultNamespace(namespaceURI);
	}
	
	/**
	 * Declare a namespace that will be used by XML attributes.
	 * 
	 * @param prefix The prefix to be used for the specified namespace
	 * @param namespaceURI The URI of the namespace to be defined.
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void declareNamespace(String prefix, String namespaceURI) throws XMLStreamException {
		// This emits an xmlns:prefix attribute, so it must come right after startElement or
		// emptyElement, before any text or child.
		writer.writeNamespace(prefix, namespaceURI);
	}
	
	/**
	 * Write the start of the specified XML element
	 * 
	 * @param eltName The name of the element to write
	 */
	public void startElement(String eltName) throws XMLStreamException {
		// The indent is chosen from the current depth before the tag is opened. For example, at
		// depth 2 the text "\n\t\t" is written first. INDENTS has eight entries, so nesting deeper
		// than depth 7 throws ArrayIndexOutOfBoundsException.
		writer.writeCharacters(INDENTS[depth]);
		writer.writeStartElement(eltName);
		depth++;
	}

	/**
	 * Write the end of an element.
	 * 
	 * @throws XMLStreamException
	 */
	public void endElement() throws XMLStreamException {
		// No indent is written, so the closing tag follows the content directly, as in
		// <a>text</a>. Depth drops first so that the next sibling is indented at the parent's
		// level.
		depth--;
		writer.writeEndElement();
	}

	/**
	 * Write the end of an element, indented.
	 * 
	 * @throws XMLStreamException
	 */
	public void endElementIndented() throws XMLStreamException {
		// Depth is decremented before indexing so that the closing tag lines up with its start
		// tag. Calling this with no open element indexes -1.
		depth--;
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEndElement();
	}
	
	/**
	 * Write the end of an element without the indent.
	 * 
	 * @throws XMLStreamException
	 */
	public void endElementNoIndent() throws XMLStreamException {
		depth--;
		writer.writeEndElement();
	}
	
	/**
	 * Write an empty element
	 * 
	 * @throws XMLStreamException
	 */
	public void emptyElement(String eltName) throws XMLStreamException {
		// Depth is unchanged because an empty element has no end tag to balance.
		writer.writeCharacters(INDENTS[depth]);
		writer.writeEmptyElement(eltName);
	}
	
	/**
	 * Add an attribute to the current element.
	 * 
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void addAttribute(String name, String value) throws XMLStreamException {
		// Attributes are only accepted right after startElement or emptyElement, before any text
		// or child element.
		writer.writeAttribute(name, value);
	}
	
	/**
	 * Add an XML namespaced attribute to the current element.
	 * 
	 * @param prefix The namespace prefix of the attribute
	 * @param namespaceURI The URI of the namespace of the attribute
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 *  
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void addNamespacedAttribute(String prefix, String namespaceURI, String name, String value)
	throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, name, value);
	}
	
	/**
	 * Add a boolean namespaced attribute to the current element.
	 * 
	 * @param prefix The namespace prefix of the attribute
	 * @param namespaceURI The URI of the namespace of the attribute
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * 
	 * @throws XMLStreamException if a writing error occurs
	 */
	public void addBooleanNamespacedAttribute(String prefix, String namespaceURI, String name, boolean value)
	throws XMLStreamException {
		String valueStr = (value) ? "true" : "false";
		writer.writeAttribute(prefix, namespaceURI, name, valueStr);
	}
	
	/**
	 * Add an integer namespaced attribute to the current element.
	 * 
	 * @param prefix The namespace prefix of the attribute
	 * @param namespaceURI The URI of the namespace of the attribute
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 *  
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void addIntNamespacedAttribute(String prefix, String namespaceURI, String name, int value)
	throws XMLStreamException {
		writer.writeAttribute(prefix, namespaceURI, name, Integer.toString(value));
	}
	
	/**
	 * Add an integer attribute to the current element.
	 * 
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void addIntAttribute(String name, int value) throws XMLStreamException {
		writer.writeAttribute(name, Integer.toString(value));
	}
	
	/**
	 * Add a boolean attribute to the current element.
	 * 
	 * @param name The name of the attribute
	 * @param value The value of the attribute
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void addBooleanAttribute(String name, boolean value) throws XMLStreamException {

		String valueStr = (value) ? "true" : "false";
		writer.writeAttribute(name, valueStr);
	}
	
	/**
	 * Write character data to the current XML element.
	 * 
	 * @param text The text to write
	 * @throws XMLStreamException If a writing error occurs
	 */
	public void writeText(String text) throws XMLStreamException {
		writer.writeCharacters(text);
	}
	
	/**
	 * Complete the document being written on the stream, then flush
	 * and close the XML writer.
	 * 
	 * @throws XMLStreamException
	 */
	public void finish() throws XMLStreamException {
		// writeEndDocument closes any elements still open. Closing the XMLStreamWriter does not
		// close the OutputStream passed to start, so the caller still owns it.
		writer.writeEndDocument();
		writer.flush();
		writer.close();
	}
}
