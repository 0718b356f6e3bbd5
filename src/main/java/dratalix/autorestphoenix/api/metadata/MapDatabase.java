/*
 * Holds the naming options and schema mappings read from one MapDatabase element of a mapping
 * file, and writes that element back from connection properties. read copies the attributes into
 * the option fields, then walks the children and hands each Schema element to SchemaMapping.read,
 * storing the result under its package name. write takes its options from ConnectionProperties
 * rather than from an instance, then emits one Schema element per routine of the metadata
 * database. Lookups by getSchema use the package name, while hasSchema compares each schema's
 * mapped name.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.props.PropertySet;
import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestutil.TextUtil;

public class MapDatabase extends MappingElement implements MappingConstants {
	
	/**
	 * Keyed by SchemaMapping.packageName; a second Schema with the same package name replaces the
	 * first.
	 */
	private final Map<String,SchemaMapping> schemas;
	
	private boolean uppercaseIdentifiers;
	
	private boolean useIntegrationNames;
	
	private boolean mapSystemColumnNames;

	/**
	 * Index into PropertySet.SPECIAL_CHAR_OPTIONS, the same array write uses to turn it back into
	 * text.
	 */
	private int specialCharBehavior;

	private String keywordConflictSuffix;

	
	//-------------------------------------------------------------------------

	private MapDatabase() {
		schemas = new HashMap<String,SchemaMapping>();
	}

	//-------------------------------------------------------------------------

	public SchemaMapping getSchema(String packageName) {
		return schemas.get(packageName);
	}
	
	
	
	public boolean isUppercaseIdentifiers() {
		return uppercaseIdentifiers;
	}
	
	
	
	public boolean isUseIntegrationNames() {
		return useIntegrationNames;
	}
	
	
	
	public boolean isMapSystemColumnNames() {
		return mapSystemColumnNames;
	}
	
	public int getSpecialCharBehavior() {
		return specialCharBehavior;
	}
	
	public String getKeywordConflictSuffix() {
		return keywordConflictSuffix;
	}
	
	
	public boolean hasSchema(String packageName) {
		// Scans values and compares the mapped name, not the map key, so this can answer
		// differently from getSchema for the same string.
		for (SchemaMapping schema: schemas.values()) {
			if (schema.name.equals(packageName))
				return true;
		}
		return false;
	}
	
	public String getDefaultSchemaName() {
		// HashMap order is unspecified, so if more than one schema is marked default, which name
		// is returned is not fixed.
		for (SchemaMapping schema : schemas.values())
			if (schema.isDefault)
				return schema.name;
		return null;
	}
	
	//-------------------------------------------------------------------------

	/**
	 * Read the contents of a {@code MapDatabase} element and construct
	 * a new database mapping.
	 * 
	 * @param parser The stream reader to be read
	 * @return the parsed database mapping
	 * @throws XMLStreamException If a parsing error occurs
	 */
	public static MapDatabase read(XMLStreamReader parser, DataType3<?> dataType) throws XMLStreamException {
		
		MapDatabase database = new MapDatabase();
		// A missing attribute goes to TextUtil.isTrue as null.
		database.uppercaseIdentifiers = TextUtil.isTrue((CharSequence) parser.getAttributeValue(null, "uppercaseidentifiers"));
		database.useIntegrationNames = TextUtil.isTrue((CharSequence) parser.getAttributeValue(null, "useintegrationnames"));
		database.mapSystemColumnNames = TextUtil.isTrue((CharSequence) parser.getAttributeValue(null, "mapsystemcolumnnames"));
		database.keywordConflictSuffix = parser.getAttributeValue(null, "keywordconflictsuffix");
		String specialCharBehavior = parser.getAttributeValue(null, "specialcharbehavior");
		// A missing or unknown value is resolved by findOption with "strip" as the fallback
		// option.
		database.specialCharBehavior = Strings.findOption(PropertySet.SPECIAL_CHAR_OPTIONS, specialCharBehavior, "strip");

		String eltName = parser.getLocalName();
		int ev = parser.next();
		// The cursor must start on this element's START_ELEMENT; the loop stops on the END_ELEMENT
		// with the same local name, and anything other than Schema is passed over.
		while (ev != XMLStreamConstants.END_ELEMENT || !parser.getLocalName().equals(eltName)) {
			if (isElement(parser, SCHEMA)) {
				SchemaMapping schema = SchemaMapping.read(parser, dataType);
				database.schemas.put(schema.packageName, schema);
			}
			ev = parser.next();
		}
		return database;
	}

	/**
	 * Advances past the whole current element, discarding its content, and leaves the cursor on
	 * its END_ELEMENT.
	 */
	public static void skipElement(XMLStreamReader parser) throws XMLStreamException {
		
		String eltName = parser.getLocalName();
		int ev = parser.next();
		
		while (ev != XMLStreamConstants.END_ELEMENT || 
				! parser.getLocalName().equals(eltName)) {

			ev = parser.next();
		}
	}

	public static void write(MetaDatabase metaDatabase, ConfigWriter writer, ConnectionProperties props)
	throws XMLStreamException 
	{
		writer.startElement(MappingConstants.MAP_DATABASE);
		
		boolean uppercase = props.getBoolean("uppercaseidentifiers");
		boolean integrationName = props.getBoolean("useintegrationnames");
		boolean mapSystemColumn = props.getBoolean("mapsystemcolumnnames");
		int specialCharBehavior = props.getInteger("specialcharbehavior");
		String keywordConflictSuffix = props.getString("keywordconflictsuffix");
		
		writer.addBooleanAttribute("uppercaseidentifiers", uppercase);
		writer.addBooleanAttribute("useintegrationnames", integrationName);
		writer.addBooleanAttribute("mapsystemcolumnnames", mapSystemColumn);
		// Throws ArrayIndexOutOfBoundsException if the stored integer is not a valid option index.
		writer.addAttribute("specialcharbehavior", 
					PropertySet.SPECIAL_CHAR_OPTIONS[specialCharBehavior]);
		if (!Strings.isEmpty(keywordConflictSuffix))
			writer.addAttribute("keywordconflictsuffix", keywordConflictSuffix);
		
		// Without a meta map, the element is written with its attributes only and no Schema
		// children.
		if (metaDatabase.getMetaMap() != null) {
			DataType3<?> dataType = metaDatabase.getDriver().getTypeMap();
			int n = metaDatabase.getRoutineCount();
			for (int i = 0; i< n; i++) {
				Service schema = metaDatabase.getRoutine(i);
				SchemaMapping.write(schema, dataType, writer);
			}
		}
		
		writer.endElementIndented();
	}
}
