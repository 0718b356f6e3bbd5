package dratalix.autorestphoenix.api.metadata;

import java.util.Iterator;
import java.util.LinkedList;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.type.DataType3;

/**
 * Mapping from a native table to a metadata table.
 */
class TableMapping extends MappingElement implements Iterable<ColumnMapping> {
	
	/**
	 * List of column/field mappings.
	 */
	private final LinkedList<ColumnMapping> columns;

	/**
	 * Native name of the table.
	 */
	final String tableName;
	
	/**
	 * Path attribute of a Normalize or Unwind element.
	 */
	final FieldMapping path;

	/**
	 * Unpath attribute of an Unwind element.
	 */
	final FieldMapping unpath;

	/**
	 * Table type based on type of mapping.
	 */
	private final ColumnTransform kind;
	
	//-------------------------------------------------------------------------

	/**
	 * Constructor called by the parser.  This constructor doesn't populate
	 * the list of column mappings.
	 */
	private TableMapping(String tableName) {
		// A plain Table mapping has no path, no unpath and a null kind.
		this(tableName, null, null, null);
	}

	/**
	 * Constructor called by the parser.  This constructor doesn't populate
	 * the list of column mappings.
	 */
	private TableMapping(String tableName, FieldMapping path, FieldMapping unpath, ColumnTransform kind) {
		this.tableName = tableName;
		this.path = path;
		this.unpath = unpath;
		this.kind = kind;
		columns = new LinkedList<ColumnMapping>();
	}

	//-------------------------------------------------------------------------

	@Override
	public Iterator<ColumnMapping> iterator() {
		return columns.iterator();
	}

	/**
	 * A null kind means a plain Table. Any ColumnTransform other than NORMALIZE or UNWIND yields null.
	 */
	public NodeKind getTableType() {
		if (kind == null)
			return NodeKind.TABLE;
		switch (kind) {
		case NORMALIZE:
			return NodeKind.NORMALIZED;
		case UNWIND:
			return NodeKind.UNWOUND;
		default:
			break;
		}
		return null;
	}
	
	final ColumnTransform getKind() {
		return kind;
	}
	//-------------------------------------------------------------------------

	/**
	 * Read a {@code Table}, {@code Normalize} or {@code Unwind} element.
	 * When called, the parser cursor must be on the START_ELEMENT event of
	 * the element; on return it is on the matching END_ELEMENT event.
	 */
	static TableMapping read(XMLStreamReader parser, DataType3<?> dataType) throws XMLStreamException {

		String nativeName = FieldMapping.decodeName(parser.getAttributeValue(null, NATIVE));
		FieldMapping path = FieldMapping.parse(parser.getAttributeValue(null, PATH));
		FieldMapping unpath = FieldMapping.parse(parser.getAttributeValue(null, UNPATH));
		TableMapping tableMapping;
		// unpath takes precedence. With unpath the mapping is UNWIND and keeps path if present;
		// with only path it is NORMALIZE; with neither it is a plain table.
		if (unpath != null) {
			tableMapping = new TableMapping(nativeName, path, unpath, ColumnTransform.UNWIND);
		} else if (path != null) {
			tableMapping = new TableMapping(nativeName, path, null, ColumnTransform.NORMALIZE);
		} else {
			tableMapping = new TableMapping(nativeName);
		}
				
		tableMapping.name = FieldMapping.decodeName(parser.getAttributeValue(null, RENAME));

		String eltName = parser.getLocalName();
		int ev = parser.next();
		
		while (ev != XMLStreamConstants.END_ELEMENT || 
				! parser.getLocalName().equals(eltName)) {

			// Column, Jsonify and Position children all become a ColumnMapping. Any other child is
			// skipped.
			if (isElementAny(parser, COLUMN, JSONIFY_ELEMENT, POSITION)) {
				
				ColumnMapping field = ColumnMapping.read(parser, dataType);
				tableMapping.columns.add(field);
			
			}
			ev = parser.next();
		}
		return tableMapping;
	}
	
	/**
	 * Generate XML elements for a metadata table.
	 * 
	 * @param table The table being generated
	 * @param writer The XML handler for the generated elements
	 * @throws XMLStreamException
	 */
	static void write(Table table, DataType3<?> dataType, ConfigWriter writer) throws XMLStreamException {

		// The branch order mirrors read: key selects Unwind with UNPATH, and baseKey alone selects
		// Normalize. This lets a written file read back as the same kind.
		if (table.key != null) {
			writer.startElement(UNWIND);
			if (table.baseKey != null)
				writer.addAttribute(PATH, table.baseKey.getDottedName());
			writer.addAttribute(UNPATH, table.key.getDottedName());
		} else if (table.baseKey != null) {
			writer.startElement(NORMALIZE);
			writer.addAttribute(PATH, table.baseKey.getDottedName());
		} else {
			writer.startElement(TABLE);
		}
		// Attributes must be added before ColumnMapping.write starts child elements.
		writer.addAttribute(NATIVE, FieldMapping.encodeName(table.definition.name));
		writer.addAttribute(RENAME, FieldMapping.encodeName(table.name));
		MetadataField[] columns = table.getColumns();
		for (MetadataField column: columns)
			ColumnMapping.write(column, dataType, writer);
		
		writer.endElementIndented();
	}

	//-------------------------------------------------------------------------
	
	@Override
	public String toString() {
		
		StringBuilder buf = new StringBuilder();
		buf.append("[table=");
		FieldMapping.appendName(buf, tableName, true);
		buf.append("][mapped=[");
		FieldMapping.appendName(buf, name, true);
		buf.append(']');
		if (path != null)
			buf.append("[path=").append(path.toString()).append(']');
		if (unpath != null)
			buf.append("[unpath=").append(unpath.toString()).append(']');
		if (kind != null) {
			buf.append('[').append(kind.toString()).append(']');
		}
		return buf.toString();
	}
}
