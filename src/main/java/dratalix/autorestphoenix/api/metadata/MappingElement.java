package dratalix.autorestphoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamReader;

/**
 * Abstract base class of mapping elements.
 */
public abstract class MappingElement implements MappingConstants {

	/**
	 * Name of the schema or table as specified in the mapping file
	 */
	protected String name;

	//-------------------------------------------------------------------------

	/**
	 * @return the name of the element
	 */
	public String getName() {
		return name;
	}

	/**
	 * Set the name of the mapping element.
	 * 
	 * @param name The new name of the element
	 */
	public void setName(String name) {
		this.name = name;
	}
	
	//-------------------------------------------------------------------------

	/**
	 * Return true if the reader indicates the start of an element with the given name.
	 * 
	 * @param parser The reader to evaluate
	 * @param eltName The name of the element to search for
	 * @return true if a start element is found.
	 */
	protected static boolean isElement(XMLStreamReader parser, String eltName) {
		// Only START_ELEMENT events count. Matching is by local name, so any namespace prefix is
		// ignored.
		return parser.getEventType() == XMLStreamConstants.START_ELEMENT &&
				parser.getLocalName().equals(eltName);
	}

	/**
	 * Return true if the reader indicates the start of an element having one of the given names.
	 * 
	 * @param parser The reader to evaluate
	 * @param eltNames The names of the elements to search for
	 * @return true if a start element is found.
	 */
	protected static boolean isElementAny(XMLStreamReader parser, String... eltNames) {
		
		// Returns false when no names are given.
		if (parser.getEventType() == XMLStreamConstants.START_ELEMENT) {
			
			String name = parser.getLocalName();
			for (String eltName: eltNames) {
				if (name.equals(eltName))
					return true;
			}
		}
		return false;
	}
}
