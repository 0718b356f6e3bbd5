/*
 * Holds the schemas one user may use and that user's default schema, filled from a user XML
 * element. readXml takes the name and defaultSchema attributes, then reads each UseSchema child
 * into a SchemaRef until the user element ends. The schema array is null until readXml or
 * setSchemas runs, so the count and lookup methods need one of them first.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * A sub-set, or customization of a MetaDatabase for a particular User
 * 
 * 
 */
public class MetaUser extends MetadataItem {

  static String revision = "$Revision: #4 $";

  private SchemaRef[] schemas;

  private String      defaultSchema;

  /**
   * Read the user element from XML
   * 
   * @param db
   *          the enclosing metadata database
   * @param in
   *          the XML stream
   * @throws XMLStreamException
   */
  final void readXml(final MetaDatabase db, final XMLStreamReader in)
      throws XMLStreamException {
    this.name = in.getAttributeValue(null, "name");
    this.defaultSchema = in.getAttributeValue(null, "defaultSchema");

    if (db.log.isFine()) {
      db.log.reset();
      db.log.addString("name", this.name);
      db.log.addString("defaultSchemaName", this.defaultSchema);
      db.log.logMessage(Level.FINE, "MetaUser.initialize");
    }

    ArrayList<SchemaRef> items = new ArrayList<SchemaRef>();
    // Stops at the first END_ELEMENT seen at this level; SchemaRef.readXml consumes each child up
    // to its own end tag, so that event belongs to the user element. Text and other events are
    // skipped.
    for (int event = in.next(); event != XMLStreamConstants.END_ELEMENT; event = in
        .next()) {
      switch (event) {
        case XMLStreamConstants.START_ELEMENT:
          requireTag(in, "UseSchema");
          SchemaRef item = new SchemaRef();
          item.readXml(in);
          items.add(item);
          break;
      }
    }

    schemas = new SchemaRef[items.size()];
    items.toArray(this.schemas);
  }

  public SchemaRef[] getSchemas() {
    return this.schemas;
  }

  public void setSchemas(SchemaRef[] schemas) {
    this.schemas = schemas;
  }

  public int getSchemaCount() {
    return this.schemas.length;
  }

  public SchemaRef getSchema(int index) {
    return schemas[index];
  }

  public void setDefaultSchema(String value) {
    this.defaultSchema = value;
  }

  /**
   * Explicit default first, then the name of the first listed schema, else null.
   */
  public String getDefaultSchema() {
    if (this.defaultSchema != null) {
      return this.defaultSchema;
    } else if (this.schemas.length > 0) {
      return this.schemas[0].getName();
    }
    return null;
  }
}
