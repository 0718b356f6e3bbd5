package dratalix.autorestphoenix.api.metadata;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A reference to a particular Schema
 * 
 * 
 */
public class SchemaRef extends MetadataItem {

  static String   revision    = "$Revision: #7 $";

  /**
   * Read the schema element from XML
   * 
   * @param in
   *          the XML stream
   * @throws XMLStreamException
   */
  final void readXml(final XMLStreamReader in) throws XMLStreamException {
    this.name = in.getAttributeValue(null, "name");

    int event;
    for (event = in.next(); event != XMLStreamConstants.END_ELEMENT; event = in
        .next()) {
    }
  }

}
