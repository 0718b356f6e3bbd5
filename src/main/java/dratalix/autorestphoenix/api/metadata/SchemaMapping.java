package dratalix.autorestphoenix.api.metadata;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.type.DataType3;
import dratalix.autorestutil.TextUtil;

/**
 * Mapping from a schema in a data store to a metadata package.
 */
class SchemaMapping extends MappingElement implements Iterable<TableMapping> {
	
	/**
	 * Native name of the package.
	 */
	final String packageName;

	/**
	 * True if this is the default schema
	 */
	public final boolean isDefault;

	/**
	 * True if the schema is marked as passthru.
	 */
	public final boolean isNative;

	/**
	 * List of table mappings.
	 */
	private final LinkedList<TableMapping> tables;
	
	//-------------------------------------------------------------------------

	/**
	 * Constructor called by the parser.  This constructor doesn't populate
	 * the list of table mappings.
	 */
	private SchemaMapping(String packageName, boolean isDefault, boolean isNative) {
		this.packageName = packageName;
		this.isDefault = isDefault;
		this.isNative = isNative;
		tables = new LinkedList<TableMapping>();
	}

	//-------------------------------------------------------------------------

	@Override
	public Iterator<TableMapping> iterator() {
		return tables.iterator();
	}

	//-------------------------------------------------------------------------

	/**
	 * Read a {@code Schema} element.  When called, the parser cursor must be
	 * on the START_ELEMENT event of the element; on return it is on the
	 * matching END_ELEMENT event.
	 */
	static SchemaMapping read(XMLStreamReader parser, DataType3<?> dataType) throws XMLStreamException {

		// Names go through decodeName here and encodeName in write, so they round-trip.
		String nativeName = FieldMapping.decodeName(parser.getAttributeValue(null, NATIVE));
		SchemaMapping schemaMapping = new SchemaMapping(nativeName,
				TextUtil.isTrue((CharSequence) parser.getAttributeValue(null, DEFAULT)),
				TextUtil.isTrue((CharSequence) parser.getAttributeValue(null, PASSTHRU)));
		// The mapped name is assigned after construction because it is the inherited, non-final
		// field.
		schemaMapping.name = FieldMapping.decodeName(parser.getAttributeValue(null, RENAME));

		String eltName = parser.getLocalName();
		int ev = parser.next();
		
		while (ev != XMLStreamConstants.END_ELEMENT || 
				! parser.getLocalName().equals(eltName)) {

			// Table, Normalize and Unwind all become a TableMapping. TableMapping.read leaves the
			// cursor on the child's own END_ELEMENT, so this loop's next call moves past it. Other
			// children are skipped.
			if (isElementAny(parser, TABLE, NORMALIZE, UNWIND)) {
				
				TableMapping table = TableMapping.read(parser, dataType);
				schemaMapping.tables.add(table);
			
			}
			ev = parser.next();
		}
		return schemaMapping;
	}
	
	/**
	 * Generate XML elements for a metadata schema.
	 * 
	 * @param schema The schema being generated
	 * @param writer The XML handler for the generated elements
	 * @throws XMLStreamException
	 */
	static void write(Service schema, DataType3<?> dataType, ConfigWriter writer) throws XMLStreamException {

		writer.startElement(SCHEMA);
		// The parent's name is written as NATIVE and the schema's own name as RENAME, mirroring
		// what read expects.
		writer.addAttribute(NATIVE, FieldMapping.encodeName(schema.parent.name));
		writer.addAttribute(RENAME, FieldMapping.encodeName(schema.name));
		
		// The default and passthru attributes are written only when true.
		if (schema.active)
			writer.addBooleanAttribute(DEFAULT, true);
		
		if (schema.loaded)
			writer.addBooleanAttribute(PASSTHRU, true);
		
		int n = schema.getResourceCount();
		for (int i=0; i<n; i++) {
			
			Table table = schema.getResource(i);
			// Tables whose option is NATIVE are left out of the mapping file.
			if (table.getOptions() == ColumnTransform.NATIVE)
				continue;
			TableMapping.write(table, dataType, writer);
		}

		writer.endElementIndented();
	}
	
	//-------------------------------------------------------------------------

	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		buf.append("[package=");
		FieldMapping.appendName(buf, packageName, true);
		buf.append("][mapped=");
		FieldMapping.appendName(buf, name, true);
		// Example output: "[package=P][mapped=M][default=true]".
		if (isDefault)
			buf.append("][default=true");
		if (isNative)
			buf.append("][native=true");
		buf.append(']');
		return buf.toString();
	}
}
