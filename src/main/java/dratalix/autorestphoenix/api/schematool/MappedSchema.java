package dratalix.autorestphoenix.api.schematool;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.io.SchemaRegistry;
import dratalix.autorestphoenix.api.metadata.ConfigWriter;
import dratalix.autorestphoenix.api.metadata.MetadataItem;

/**
 * A schema view of the config file (MappedSchema element of a SchemaView): an extra SQL schema
 * named name that shows the package, or the one object, its meta path names ("package" or
 * "package.object").
 */
public class MappedSchema
{
  private final String name;
  private final boolean caseSensitive;
  private String metaPath;
  private String normalizer;

  public MappedSchema(String name, boolean caseSensitive)
  {
    this.name = name;
    this.caseSensitive = caseSensitive;
  }

  public String getName()
  {
    return this.name;
  }

  public boolean isCaseSensitive()
  {
    return this.caseSensitive;
  }

  public String getMetaPath()
  {
    return this.metaPath;
  }

  public void setMetaPath(String value)
  {
    this.metaPath = value;
  }

  /** Name of the transform the view applies to complex fields, or null. */
  public String getNormalizer()
  {
    return this.normalizer;
  }

  public void setNormalizer(String value)
  {
    this.normalizer = value;
  }

  /**
   * Reads the attributes; the reader sits on the MappedSchema start tag and is left on its end
   * tag. Nested elements are skipped.
   */
  public void readFrom(XMLStreamReader reader, SchemaRegistry registry) throws XMLStreamException
  {
    this.metaPath = reader.getAttributeValue(null, MetadataItem.META_PATH);
    this.normalizer = reader.getAttributeValue(null, MetadataItem.NORMALIZER);
    for (int depth = 1; depth > 0;)
    {
      int ev = reader.next();
      if (ev == XMLStreamConstants.START_ELEMENT)
        depth++;
      else if (ev == XMLStreamConstants.END_ELEMENT)
        depth--;
    }
  }

  public void writeTo(ConfigWriter writer) throws XMLStreamException
  {
    writer.startElement(MetadataItem.MAPPED_SCHEMA);
    writer.addAttribute(MetadataItem.NAME_ATTR, this.name);
    if (this.metaPath != null)
      writer.addAttribute(MetadataItem.META_PATH, this.metaPath);
    if (this.normalizer != null)
      writer.addAttribute(MetadataItem.NORMALIZER, this.normalizer);
    writer.endElement();
  }
}
