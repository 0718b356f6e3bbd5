package dratalix.autorestphoenix.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.ColumnBase;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.SchemaSource;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.TemporalFactory;
import dratalix.autorestphoenix.api.zephyr.ResultDefinition;
import dratalix.autorestphoenix.sql.types.SqlTypeInfo;

/*
 *
 * Extends the general metadata base to capture additional information related to Zephyr general,
 * and REST specific conceptes.
 * 
 */
public abstract class ZephyrMetadata extends SchemaSource {
	/**
	 * The protocol used to access the database
	 */
	protected final JdbcDialect connection;

	/**
	 * The properties used to configure this connection.
	 */
	protected final ConnectionProperties properties;

	/**
	 * Options supported by the web provider. May be null.
	 */
	protected Map<String, String> connectionOptions = null;

	/**
	 * Actions available on the web provider. May be null.
	 */
	protected HashMap<Integer, List<StatusRule>> actions = null;

	/**
	 * Base URL used by the web provider. May be null.
	 */
	protected String baseUrl;

	/**
	 * The web provider will use the specified delay in between successive calls to the server. The delay is
	 * specified as a number of milliseconds.
	 * <p>
	 * A delay of zero milliseconds indicates that successive calls are to be made without delay. A value of -1 indicates
	 * that delay has not been set. A delay of 1000 (one second) is used unless otherwise requested.
	 */
	protected int delay;

	/*
	 * XML attribute name of delete flag
	 */
	public static final String DELETE_FLAG = "deleteFlag";

	/*
	 * XML attribute name of timestamp flag
	 */
	public static final String TIMESTAMP = "timestamp";

	/*
	 * XML attribute name of formatting flag
	 */
	public static final String FORMATTING = "formatting";

	/*
	 * XML attribute name of regex flag
	 */
	public static final String REGEX = "regex";

	/*
	 * XML attribute name of Zephyr base URL
	 */
	public static final String BASE = "base";

	/*
	 * XML attribute name prefix of Zephyr connection options
	 */
	public static final String CONN = "conn";

	/*
	* XML attribute name of Zephyr property web provider delay between active web request calls in milliseconds
	 */
	public static final String DELAY = "delay";

	/*
	 * XML attribute name of echoed parameters flag
	 */
	public static final String ECHOED = "echoed";

	/*
	 * XML attribute name of non-key attributes flag
	 */
	public static final String NOT_KEY = "notKey";

	/*
	 * XML attribute name of header/footer flag
	 */
	public static final String HEADER = "header";

	/**
	 * Zephyr namespace URI
	 */
	public static final String ZEPHYR_NAMESPACE = "http://vendor.example/cloud/native/zephyr";

	/**
	 * Zephyr namespace prefix
	 */
	public static final String ZEPHYR_PREFIX = "z";


	/**
	 * Additional Zephyr properties
	 */
	private Map<String, String> zephyrProperties = null;

	/**
	 * Upper-case keys of the additional Zephyr properties
	 */
	private Set<String> zephyrPropertyKeys = null;

	/**
	 * Constructor.
	 */
	public ZephyrMetadata(MetaDatabase database, JdbcDialect protocol, ConnectionProperties properties) {
		super(database);
		this.connection = protocol;
		this.properties = properties;
		this.baseUrl = null;
		// Although we set this here, the delay will not be persisted in the schema xml
		// unless the delay is explicity set elsewhere in the code.
		this.delay = -1;
	}

	/**
	 * Returns the connection for which this meatdata was created.
	 * 
	 * @return the connection for which this meatdata was created.
	 */
	public final JdbcDialect getConnection() {
		return connection;
	}

	/**
	 * Returns the protocol-specific connection properties.
	 * 
	 * @return the protocol-specific connection properties.
	 */
	public final ConnectionProperties getProperties() {
		return properties;
	}
	
	/**
	 * Returns the base URL for the data provider.
	 * 
	 * @return The base URL for the data provider.
	 */
	public final String getBaseUrl() {
		return baseUrl;
	}

	/**
	 * Set the base URL for the data provider.
	 * 
	 * @param name The base URL for the data provider.
	 */
	public void setBaseUrl(String name) {
		this.baseUrl = name;
	}

	/**
	 * Set the delay in between successive calls to the data provider.
	 * <p>
	 * 
	 * @param delay The time between successive calls to the data provider.
	 */
	public void setDelay(int delay) {
		// Values below -1 are clamped, so setDelay(-5) is stored as -1 and reads back as 1000.
		this.delay = Math.max(-1, delay);
	}

	/**
	 * Return the call delay in between successive calls to the data provider.
	 * 
	 * @return The call delay in between successive calls to the data provider.
	 */
	public int getDelay() {
		return this.delay >= 0 ? this.delay : 1000;
	}

	/**
	 * Write XML attributes relevant to this metadata model.
	 * 
	 * @param writer The writer to which these schema attributes are to be written.
	 * @throws XMLStreamException Occurs when there is an unrecoverable error writing the metadata XML.
	 */
	@Override
	protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException {
		writer.writeNamespace(ZEPHYR_PREFIX, ZEPHYR_NAMESPACE);
		// A blank URL is not written, and readAttributes maps a blank URL to null, so both forms
		// read back as null.
		if (!Strings.isBlank(this.baseUrl)) {
			writer.writeAttribute(BASE, this.baseUrl);
		}
		if (this.delay >= 0)
			writer.writeAttribute(DELAY, Integer.toString(this.delay));

		if (this.connectionOptions != null) {
			int i = 0;
			// Options are written as conn1, conn2, ... with the value "key:value". HashMap
			// iteration order decides the numbering.
			for (Map.Entry<String, String> option : this.connectionOptions.entrySet())
				writer.writeAttribute(CONN + ++i, option.getKey() + ':' + option.getValue());
		}
	}

	/**
	 * Write any XML element children relevant to this metadata model.
	 * 
	 * @param writer The writer to which the schema elements are to be written.
	 * @throws XMLStreamException Occurs when there is an unrecoverable error writing the metadata XML.
	 */
	@Override
	protected void writeChildren(XMLStreamWriter writer) throws XMLStreamException {
		if (actions != null) {
			for (Map.Entry<Integer, List<StatusRule>> entrySet : actions.entrySet()) {
				for (StatusRule action : entrySet.getValue()) {
					action.writeTo(writer, entrySet.getKey());
				}
			}
		}
	}

	/**
	 * Read attributes relevant to this metadata model.
	 * 
	 * @param reader The reader from which the schema attributes are to be read.
	 * @throws XMLStreamException Occurs when there is an unrecoverable error reading the metadata XML.
	 */
	@Override
	public void readAttributes(XMLStreamReader reader) throws XMLStreamException {
		super.readAttributes(reader);
		String baseUrlStr = reader.getAttributeValue(null, this.BASE);
		this.baseUrl = Strings.isBlank(baseUrlStr) ? null : baseUrlStr;
		this.delay = readInt(reader, null, this.DELAY, -1);
		// Reading stops at the first missing index, so conn1 and conn3 without conn2 restore only
		// conn1.
		for (int i = 1; true; ++i) {
			String option = reader.getAttributeValue(null, CONN + i);
			if (option == null)
				break;
			int colon = option.indexOf(':');
			// Only the first colon splits the pair, so "timeout:30:s" gives the key "timeout" and
			// the value "30:s".
			setOption(option.substring(0, colon), option.substring(colon + 1));
		}
	}

	/**
	 * Read child XML elements of this metadata model.
	 * 
	 * @param reader The reader from which the schema elements are to be read.
	 * @return True if this or a child model successfully parsed the child element.
	 * @throws XMLStreamException Occurs when there is an unrecoverable error reading the metadata XML.
	 */
	@Override
	protected boolean readChild(XMLStreamReader reader) throws XMLStreamException {
		if (!reader.getLocalName().equals("Action"))
			return false;

		int id = readInt(reader, null, "code", 0);
		// Enum valueOf throws for an unknown operation name, and for a missing one.
		OperationKind operation = OperationKind.valueOf(reader.getAttributeValue(null, "operation"));

		if (this.actions == null)
			this.actions = new HashMap<>();

		// The key combines operation and code. For ordinal 2 and code 15 it is 2015, and keys stay
		// distinct per operation only while the code is below 1000.
		List<StatusRule> actionList = this.actions.get(operation.ordinal() * 1000 + id);
		if (actionList == null) {
			// Actions with the same key keep their document order.
			actionList = new LinkedList<>();
			this.actions.put(operation.ordinal() * 1000 + id, actionList);
		}

		actionList.add(StatusRule.read(reader));

		// Skip past the end tag
		while (true) {
			if (reader.next() == XMLStreamConstants.END_ELEMENT && reader.getLocalName().equals("Action"))
				break;
		}
		return true;
	}

	/**
	 * Sets the named option for this configuration.
	 * 
	 * @param name The name of the option to set.
	 * @param value The value to set for this option. If null, the value is removed.
	 */
	public void setOption(String name, String value) {
		// Removing first clears both the single and the subscripted forms. After setOptions("x",
		// {"a","b"}), setOption("x","c") drops x[0] and x[1].
		removeOption(name);
		if (value == null)
			return;

		if (this.connectionOptions == null)
			this.connectionOptions = new HashMap<>();

		this.connectionOptions.put(name, value);
	}

	/**
	 * Sets the named string array option for this configuration.
	 * 
	 * @param name The name of the option to set.
	 * @param value The array of values to set for this option. If null, the value is removed.
	 */
	public void setOptions(String name, String[] value) {
		removeOption(name);
		if (value == null || value.length == 0)
			return;

		// Null elements do not use an index, so {"a", null, "b"} stores x[0]=a and x[1]=b, keeping
		// the subscripts contiguous for getOption.
		int i = 0;
		for (String element : value)
			if (element != null)
				setOption(name + "[" + (i++) + "]", element);
	}

	/**
	 * Return the value of the named option.
	 * 
	 * @param name The name of the option for which a value is requested.
	 * @return The value of the named option, or null if no such option exists.
	 */
	public Object getOption(String name) {
		if (this.connectionOptions == null)
			return null;

		// The result is a String for a single option or a String[] for a subscripted one, and a
		// single value takes precedence.
		String single = this.connectionOptions.get(name);
		if (single != null)
			return single;

		String subscripted = this.connectionOptions.get(name + "[0]");
		if (subscripted == null)
			return null;

		ArrayList<String> values = new ArrayList<>();
		// Collection stops at the first gap in the subscripts.
		for (int i = 1; subscripted != null; ++i) {
			values.add(subscripted);
			subscripted = this.connectionOptions.get(name + "[" + i + "]");
		}

		return values.toArray(new String[values.size()]);
	}

	/**
	 * Return whether there is an option of the given name.
	 * 
	 * @param name The name of the option for which a value is requested.
	 * @return Whether there is an option of the given name.
	 */
	public boolean hasOption(String name) {
		return this.connectionOptions != null
				&& (this.connectionOptions.containsKey(name) || this.connectionOptions.containsKey(name + "[0]"));
	}

	/**
	 * Remove any value associated with the named option.
	 * 
	 * @param name The name of the option to be removed.
	 */
	private final void removeOption(String name) {
		if (this.connectionOptions == null)
			return;
		this.connectionOptions.remove(name);
		// The key set is copied so entries can be removed during the loop. The '[' in the prefix
		// keeps "x" from removing "xy".
		for (String key : new HashSet<>(this.connectionOptions.keySet()))
		if (key.startsWith(name + '['))
			this.connectionOptions.remove(key);
		// An empty map becomes null, so every reader treats "no options" the same way.
		if (this.connectionOptions.size() == 0)
			this.connectionOptions = null;
	}
	
	/**
	 * Creates the schema metadata with result definitions taken from the connection's metadata properties.
	 * 
	 * @return the schema metadata.
	 */
	protected SchemaBuilder createZephyrElement() {
		SchemaBuilder metadata = (SchemaBuilder) createMetadata();
		metadata.setDatabaseName(connection.getUrl().toUpperCase());

		List<ResultDefinition> resultDefinitions = new ArrayList<ResultDefinition>();

		// Look at all metadata properties.
		zephyrProperties = null;
		for (Map.Entry<String, String> metadataProperty : connection.getMetadataProperties()
				.entrySet()) {
			
			String name = metadataProperty.getKey();

			if (name.endsWith("*path1")
					|| name.endsWith("*virtual")
					|| name.endsWith("*view")
					|| name.endsWith("*bulk")) {
				// The result name is the text before the first '*', so "orders*view" gives
				// "orders".
				String resultName = name.substring(0, name.indexOf('*'));

				if (name.endsWith("*view")) {
					this.putZephyrProperty(resultName, metadataProperty.getValue());
				}

				// Create a new result definition.
				resultDefinitions.add(new ResultDefinition(metadata, connection.getMetadataProperties(), resultName));
			}
		}

		// Definitions are set only when at least one key matched.
		if(!resultDefinitions.isEmpty()) {
			metadata.setResultDefinitions(resultDefinitions);
		}

		return metadata;
	}

	/**
	 * Returns a copy of the Zephyr properties.
	 * 
	 * @return Map<String,String> A copy of the Zephyr properties, or null if none were added
	 */
	public final Map<String, String> getZephyrProperties() {

		if (zephyrProperties == null) {
			return null;
		}

		// The copy keeps insertion order, and changes to it do not reach this object.
		Map<String, String> map = new LinkedHashMap<String, String>();
		map.putAll(zephyrProperties);
		return map;
	}

	/**
	 * Add a Zephyr property.
	 * 
	 * @param name Name of the property to add
	 * @param value Value of the property
	 */
	public final void putZephyrProperty(String name, String value) {

		if (zephyrProperties == null) {
			zephyrProperties = new LinkedHashMap<String, String>();
			zephyrPropertyKeys = new HashSet<String>();
		}

		/*
		 * Add the name (key) and value to the map of Zephyr properties
		 */
		zephyrProperties.put(name, value);

		/*
		 * Put the uppercase name into the set so we can do case insensitive searches against it
		 */
		zephyrPropertyKeys.add(name.toUpperCase());

	}

	/**
	 * Check, ignoring case, if the Zephyr properties contain the property name
	 * 
	 * @param name The property to check
	 */
	public final boolean hasZephyrProperty(String name) {
		// Both sides are upper-cased the same way, so the check ignores case.
		return zephyrProperties != null && zephyrPropertyKeys.contains(name.toUpperCase());
	}

	/**
	 * Creates a protocol-specific metadata instance.
	 * 
	 * @return a protocol-specific metadata instance.
	 */
	@Override
	protected AbstractSchemaBuilder createMetadata() {
		return new SchemaBuilder(this);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getColumnCount() {
		if(connection == null) {
			return 0;
		}
		return connection.getTypeMap().getSchema();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnName(int index) {
		return connection.getTypeMap().getRoutine(index).getName();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getFieldCount() {
		return getColumnCount();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int normalizeIndex(int index) {
		return index;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnLabel(int index) {
		return connection.getTypeMap().getRoutine(index).getLabel();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getSize(int index) {
		return connection.getTypeMap().getRoutine(index).getSize();
	}

	/**
	 * Returns the scale of the column at the given index.
	 */
	public int getScale(int index) {
		return connection.getTypeMap().getRoutine(index).getScale();
	}

	/**
	 * Returns the data type of the column at the given index.
	 */
	public DataType getDataType(int index) {
		return connection.getTypeMap().getRoutine(index).getDataType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract String getCatalogName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getDisplayWidth(int index) {
		return connection.getTypeMap().getRoutine(index).getDisplayWidth();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getNullability(int index) {
		// 1 means nullable and 0 means no nulls, matching the JDBC column nullability codes.
		return connection.getTypeMap().getRoutine(index).isNullable() ? 1 : 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getDefaultValue(int index) {
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract String getSchemaName();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract int getMode();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isUnsigned(int index) {
		return connection.getTypeMap().getRoutine(index).isUnsigned();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isSearchable(int index) {
		return connection.getTypeMap().getRoutine(index).isSearchable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isSigned(int index) {
		return Boolean.FALSE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public abstract String getQuoteChar();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Boolean isWritable(int index) {
		return connection.getTypeMap().getRoutine(index).isWritable();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getColumnDisplayName(int index) {
		return getColumnName(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getPrecisionRadix(int index) {
		return connection.getTypeMap().getRoutine(index).getPrecisionRadix();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getCharOctetLength(int index) {
		return connection.getTypeMap().getRoutine(index).getCharOctetLength();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getOrdinal(int index) {
		return connection.getTypeMap().getRoutine(index).getOrdinal();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getSourceDataType(int index) {
		return connection.getTypeMap().getRoutine(index).getSourceDataType();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getColumnSize(ColumnBase column) {
		// A precision of 0 falls back to the length.
		return column.getTypePrecision() == 0 ? (int) column.getMaxLength() : column.getTypePrecision();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Integer getDateTimeSubcode(ColumnBase metadata) {
		switch (metadata.getTypeCode()) {
			// Only these type codes carry a subcode.
			case java.sql.Types.TINYINT:
			case java.sql.Types.NUMERIC:
			case java.sql.Types.DECIMAL:
			case java.sql.Types.INTEGER:
			case java.sql.Types.SMALLINT:
			case java.sql.Types.FLOAT:
			case java.sql.Types.DOUBLE:
			case 25:
			case java.sql.Types.TIME:
			case java.sql.Types.TIMESTAMP:
			case 94:
			case 95:
				return TemporalFactory.toInteger(metadata.getTypeInfo().getSourceDataType());
			default:
				return null;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLiteralPrefix(int index) {
		int code = connection.getTypeMap().getRoutine(index).getTypeCode();
		SqlTypeInfo type = SqlTypeInfo.forCode(code);

		// Temporal types get a keyword prefix and binary types get "X'". Other types get the same
		// value as the suffix: "'" for character or large-object types, otherwise null.
		switch (code) {
			case java.sql.Types.TIME:
			case 94:
				return "TIME '";
			case java.sql.Types.DATE:
				return "DATE '";
			case java.sql.Types.TIMESTAMP:
			case 95:
				return "TIMESTAMP '";
			default:
				if (type.isBinary())
					return "X'";
		}

		return getLiteralSuffix(index);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getLiteralSuffix(int index) {
		SqlTypeInfo type = SqlTypeInfo.forCode(connection.getTypeMap().getRoutine(index).getTypeCode());
		if (type.isBinary() || type.isTemporal() || type.isCharacter() || type.isLargeObject())
			return "'";
		return null;
	}

    public void setActions(HashMap<Integer, List<StatusRule>> actions) {
        this.actions = actions;
    }

    /**
     * The live map is returned, so changes by the caller affect what writeChildren writes.
     */
    public HashMap<Integer, List<StatusRule>> getActions() {
		return actions;
    }
}
