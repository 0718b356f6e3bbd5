/*
 * Holds one mapping entry read from XML: its name, adapter type, config and session option
 * strings, and schema views built through a SchemaRegistry. readFrom consumes the element the
 * reader is positioned on and hands a SchemaView child to readSchemaViews, which reads the version
 * and builds each MappedSchema.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.logging.Level;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.io.SchemaRegistry;
import dratalix.autorestphoenix.api.schematool.MappedSchema;
import dratalix.autorestphoenix.sql.MappingException;

public class MetaMapInfo 
extends MetadataItem
{
private String typeName;

private String sessionOptions;

private String configOptions;

private ArrayList<MappedSchema> schemaViews;

/**
 * Stays 0 unless readSchemaViews runs.
 */
private int version = 0;

public MetaMapInfo() {
    super();
}

/**
 * Loading properties from a reader position on the start element
 */
final void readFrom(MetaDatabase context, XMLStreamReader reader,SchemaRegistry enregistry) 
throws XMLStreamException, MappingException
{
  int event;
  String localName;

  setName(reader.getAttributeValue(null,"name"));
  this.typeName = reader.getAttributeValue(null,"type");
  if(context.log.isFine()) {
      context.log.reset();
      context.log.addString("name", this.name);
      context.log.addString("adapter", this.typeName);
      context.log.logMessage(Level.FINE, "MetaMapInfo.initialize");
  }
  // The loop stops at the end tag of the starting element, because getElementText and the subtree
  // skip each leave the reader on the child's own end tag.
  for(event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
    if (event != XMLStreamConstants.START_ELEMENT) continue;
		
    localName = reader.getLocalName();
		
    if(localName.compareTo("ConfigOptions") == 0) {
        this.configOptions = reader.getElementText();
    }else if(localName.compareTo("SessionOptions") == 0) {
        this.sessionOptions = reader.getElementText();
    }else if(null==enregistry || localName.compareTo("SchemaView") != 0) {// ignore unknown elements
        boolean complete = false;
        int depth = 1;

        // Skip unparsed subtree
        while(false == complete) {
            event = reader.next();

            if(event == XMLStreamConstants.START_ELEMENT) {
                depth ++;
            } else if(event == XMLStreamConstants.END_ELEMENT) {
                if(0 == -- depth) {
                        complete = true;
                }
            }
        }
    }else {
        // Case sensitivity comes from configOptions as read so far, so a ConfigOptions element
        // placed after SchemaView has no effect on it.
        schemaViews = readSchemaViews(reader,enregistry);
    }
  }
}
final ArrayList<MappedSchema> readSchemaViews(XMLStreamReader reader,SchemaRegistry enregistry)
  throws XMLStreamException, MappingException
  {
    int event;
    ArrayList<MappedSchema> vset;
    boolean isCaseSensitive = true;
    {
        version = readInt(reader, null, "version", 0);
        vset = new ArrayList<MappedSchema>();
        // reading of case sensitivity property
        String[] configs = this.configOptions == null ? new String[0] : this.configOptions.split(";");
        for(String config : configs) {
            String[] keyvalue = config.split("=",2);
            if(keyvalue[0].equalsIgnoreCase("uppercaseidentifiers") &&
                    2 == keyvalue.length &&
                    keyvalue[1].equalsIgnoreCase("false")) {
                isCaseSensitive = false;
            }
        }
        for(event = reader.next(); event != XMLStreamConstants.END_ELEMENT; event = reader.next()) {
          if(event == XMLStreamConstants.START_ELEMENT) {
              // requireTag is called on each child start tag with MappedSchema before a schema is
              // created.
              requireTag(reader,"MappedSchema");
              MappedSchema vschema = enregistry.createSchema(reader.getAttributeValue(null,"name"),isCaseSensitive);
              vschema.readFrom(reader, enregistry);
              vset.add(vschema);
          }
        }
    }
    return vset;
  }

/**
 * Null until a SchemaView element is read with a registry present.
 */
public ArrayList<MappedSchema> getSchemaViews() {
    return schemaViews;
}

/**
 * @return the typeName
 */
public String getTypeName() {
    return typeName;
}

/**
 * @param typeName the typeName to set
 */
public void setTypeName(String typeName) {
    this.typeName = typeName;
}

public String getSessionOptions() {
    return sessionOptions;
}

public void setSessionOptions(String sessionOptions) {
    this.sessionOptions = sessionOptions;
}

public String getConfigOptions() {
    return configOptions;
}

public void setConfigOptions(String configOptions) {
    this.configOptions = configOptions;
}
public int getVersion() {
  return this.version;
}
}
