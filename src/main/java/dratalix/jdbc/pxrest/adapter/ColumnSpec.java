/*
 * Describes one column of a REST-backed table and adds per-column query operator values to the
 * base column definition. Options arrive from a JSON object in the constructor, from a comma
 * option string through applyOptions, or one at a time through setOperatorValue; each path stores
 * the operator value in the filters map and ORs the matching bit into supportedOperators. writeXml
 * saves the same state as XML attributes and readXml restores it. writeTo writes it back as a JSON
 * column description, using sqlType and putDefault to render the type and the default.
 */
package dratalix.jdbc.pxrest.adapter;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.ColumnBase;
import dratalix.autorestphoenix.api.metadata.MetadataItem;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestutil.TextUtil;
import dratalix.jdbc.pxrest.scanner.ColumnTypeSpec;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

public class ColumnSpec extends ColumnDefinition implements JsonWriter {
	
	/**
	 * Maps an operator name without the leading '#' (e.g. "eq") to its value. It stays null until
	 * the first operator is recorded, so every reader checks for null first.
	 */
	private Map<String, String> filters = null;
	/**
	 * Optional text that writeXml writes as the census attribute, skipping it when empty, and that
	 * readXml reads back.
	 */
	private String census = null;

	public ColumnSpec(TargetTable table, String name) {
		super(table, name);
	}

	/**
	 * Options in json are applied only when it is a JSON object; a null or non-object node leaves
	 * the base definition unchanged.
	 */
	public ColumnSpec(TargetTable table, String name, String typestr, long max, int idx, JsonNode json) {
		super(table, name, typestr, max, idx);
		if (json != null && json.isObject()) {
			applyJsonOptions((ObjectNode)json);
		}
	}
	
    private final void applyJsonOptions(ObjectNode json) {
		JsonNode virt = JsonNodes.getNode(json, VIRTUAL_KEY);
        // Any text that TextUtil.isTrue accepts makes the column virtual; a false value leaves the
        // flag as it is rather than clearing it.
        if (virt != null && TextUtil.isTrue((CharSequence) virt.asText())) {
            setVirtual(true);
        }
        JsonNode deflt = JsonNodes.getNode(json, DEFAULT_KEY);
        // Only scalar values are taken as the default; an object or array under the key is
        // ignored.
        if (deflt != null && deflt.isValueNode()) {
        	defaultValue = deflt.asText();
        }
        JsonNode mand = JsonNodes.getNode(json, MANDATORY_KEY);
        if (mand != null) {
            setMandatory(TextUtil.isTrue((CharSequence) mand.asText()));
        }
        JsonNode header = JsonNodes.getNode(json, HEADER_KEY);
        if (header != null && header.isValueNode()) {
            // Either a JSON boolean true or text accepted as true counts, so both true and "true"
            // mark the column.
            if ((header.isBoolean() && header.asBoolean()) || TextUtil.isTrue((CharSequence) header.asText())) {
                // header columns are flagged read-only
                setReadOnlyFlag(true);
            }
        }

        JsonNode extract = JsonNodes.getNode(json, EXTRACT_KEY);
        if (extract != null && extract.isTextual()) {
        	// A PatternSyntaxException from setRegex is caught, so an invalid pattern does not
        	// stop the remaining options from being applied.
        	try {
        		setRegex(extract.asText());
        	} catch (PatternSyntaxException cannotHappen) {}
        }
        
		// Each '#op' key present is recorded, e.g. "#ge": "10" stores "ge" -> "10" and ORs 0x04
		// into supportedOperators.
		for (int i = 0; i < OPERATORS.length; i++) {
			JsonNode term = json.get(OPERATORS[i]);
			if (term != null) {
				if (filters == null) {
					filters = new HashMap<>();
				}
		        filters.put(OPERATORS[i].substring(1), term.asText());
		        supportedOperators |= OPERATOR_FLAGS[i];
			}
		}
		
		// A header column with a default but no explicit eq value gets eq bound to the column's
		// own name, setting bit 0x01 (1 << 0), the "#eq" flag.
		if (isReadOnlyFlag() && defaultValue != null) {
			if (filters == null || ! filters.containsKey("eq")) {
				if (filters == null) {
					filters = new HashMap<>();
				}
		        filters.put("eq", name);
		        supportedOperators |= (1 << 0);
			}
		}
		
		// The parent's schema source is cast to RestAdapter, so this path needs the table to come
		// from one. For JIRA and OData syntaxes, 0x3FF sets the low ten bits, which covers every
		// flag in OPERATOR_FLAGS.
		RestAdapter adapter = (RestAdapter)definition.getParent().getSchemaSource();
		switch (adapter.getSyntax()) {
			case JIRA :
				supportedOperators |= 0x3FF;
				break;
			case ODATA2 :
			case ODATA4 : 
				supportedOperators |= 0x3FF;
				break;
			default:
				break;
		}
	}
    
    /**
     * Parallel arrays: OPERATORS[i] is enabled by OPERATOR_FLAGS[i], so the seven entries must
     * stay aligned; no entry uses bit 0x40.
     */
    static final String[] OPERATORS = { "#eq",   "#ne",  "#ge",  "#gt",  "#le",  "#lt", "#in" };
    static final int [] OPERATOR_FLAGS = {   0x01,    0x02,   0x04,   0x08,   0x10,   0x20,   0x80 };

	public void setOperatorValue(String operator, String value) {
		// Matching ignores case and the '#' prefix, e.g. "GE" stores key "ge"; an operator that
		// matches no entry changes nothing.
		String op = operator.toLowerCase();
		for (int i = 0; i < OPERATORS.length; i++) {
			if (OPERATORS[i].substring(1).equals(op)) {
				if (filters == null) {
					filters = new HashMap<>();
				}
				filters.put(op, value);
				supportedOperators |= OPERATOR_FLAGS[i];
			}
		}
	}

	// Leading or trailing operator markers are taken from the option list; the rest goes to the base class.
	@Override
	public void applyOptions(String options) {
		if (options == null) {
			return;
		}
		// Matching uses a lower-cased copy while options keeps its original case. Both are cut by
		// the same length, so the remainder passed to the base class keeps its case, e.g.
		// "#EQ,NotNull" binds eq to the column name and passes "NotNull" on.
		String lower = options.toLowerCase();
		for (int i = 0; i < OPERATORS.length; i++) {
			String op = OPERATORS[i];
			// A string that is exactly one marker is consumed entirely, and the base class is not
			// called.
			if (lower.equals(op)) {
				supportedOperators |= OPERATOR_FLAGS[i];
				if (filters == null) {
					filters = new HashMap<>();
				}
				filters.put(OPERATORS[i].substring(1), name);
				return;
			}
			if (lower.startsWith(op + ',')) {
				supportedOperators |= OPERATOR_FLAGS[i];
				lower = lower.substring(op.length() + 1);
				options = options.substring(op.length() + 1);
				if (filters == null) {
					filters = new HashMap<>();
				}
				filters.put(OPERATORS[i].substring(1), name);
			} else if (lower.endsWith(',' + op)) {
				supportedOperators |= OPERATOR_FLAGS[i];
				lower = lower.substring(0, lower.length() - op.length() - 1);
				options = options.substring(0, options.length() - op.length() - 1);
				if (filters == null) {
					filters = new HashMap<>();
				}
				filters.put(OPERATORS[i].substring(1), name);
			}
			// When the markers consume the whole string, e.g. "#eq,", nothing is left for the base
			// class.
			if (options.isEmpty()) {
				return;
			}
		}
		super.applyOptions(options);
	}
	
	/**
	 * Translates a numeric operator code into the stored value for that operator; an unlisted code
	 * or a null filters map gives null.
	 */
	final String operatorValue(int eq) {
		if (filters == null) return null;
		switch (eq) {
	    case 21 : return filters.get("eq");
	    case 22 : return filters.get("ge");
	    case 23 : return filters.get("gt");
	    case 24 : return filters.get("lt");
	    case 25 : return filters.get("le");
	    case 26 : return filters.get("ne");
	    case 30 : return filters.get("in");
	    default: return null;
	    }
		
	}
	
    /**
     * Option keys that applyJsonOptions reads from a column's JSON object and writeTo writes back;
     * KEY_MARKER is appended to the type string of key columns.
     */
    public static final String VIRTUAL_KEY = "#virtual";
    public static final String DEFAULT_KEY = "#default";
    public static final String MANDATORY_KEY = "#mandatory";
    public static final String HEADER_KEY = "#header";
    public static final String EXTRACT_KEY = "#extract";
    public static final String KEY_MARKER = "#key";
    public static final String TYPE_KEY = "#type";

	public void setCensus(String census) {
		this.census = census;
	}
	
	public String getCensus() {
		return census;
	}
	
	@Override
	protected void init(AbstractSession session) {
		super.init(session);
		// After the base initialisation, the stored type name, length and index are applied
		// through setValue.
		setValue(typeName, typeLength, typeIndex);
	}
	
	private ColumnSpec(RestOperation a, ColumnSpec f) {
		super(a, f);
		
		// Filters are copied into a new map, so later operator changes on either column do not
		// reach the other.
		if (f.filters != null) {
			this.filters = new HashMap<>(f.filters);
		}
	}
	
	@Override
	protected ColumnSpec copyWith(Map<MetadataItem, String> contextualPathBase, boolean array, int seq) {
		// definition is cast to RestOperation, so copying assumes the column belongs to one.
		ColumnSpec ret = new ColumnSpec((RestOperation) this.definition, this);
		return (ColumnSpec)copyInto(ret, contextualPathBase, array, seq);
	}

	@Override
	public boolean isEquivalent(ColumnBase other) {
		if (! super.isEquivalent(other)) return false;
		if (! (other instanceof ColumnSpec)) return false;
		ColumnSpec cs = (ColumnSpec)other;
		// Objects.equals treats two null maps as equal but a null map as different from an empty
		// one.
		return java.util.Objects.equals(filters, cs.filters);
	}
	
	@Override
	protected void writeXml(XMLStreamWriter xmlw) throws XMLStreamException {
		super.writeXml(xmlw);
        if (filters != null)  {
        	// Each filter becomes an attribute qop0, qop1, … with the value "op:value", e.g.
        	// "ge:10"; readXml reads these back in order until the first missing index.
        	int i = 0;
        	for (Map.Entry<String, String> kv : filters.entrySet()) {
        		xmlw.writeAttribute(RestAdapter.NAMESPACE_PREFIX, RestAdapter.NAMESPACE_URI, "qop" + i++, kv.getKey() + ':' + kv.getValue());
        	}
        }
        if (! Strings.isEmpty(census)) {
        	xmlw.writeAttribute(RestAdapter.NAMESPACE_PREFIX, RestAdapter.NAMESPACE_URI, "census", census);
        }
	}
	
	@Override
	protected void readXml(XMLStreamReader xmlr) throws XMLStreamException {
		super.readXml(xmlr);
        scale = readIntAttribute(xmlr, "scale");
        length = readIntAttribute(xmlr, "length");
        precision = readIntAttribute(xmlr, "precision");
        for (int i = 0; ; i++) {
        	String qop = xmlr.getAttributeValue(RestAdapter.NAMESPACE_URI, "qop" + i);
        	if (qop == null) break;
        	if (filters == null) {
        		filters = new HashMap<String, String>();
        	}
        	// The split is at the first ':', so a value that contains colons keeps them, e.g.
        	// "eq:a:b" gives eq -> "a:b".
        	int pos = qop.indexOf(':');
        	String op = qop.substring(0, pos);
        	String arg = qop.substring(pos+1);
        	filters.put(op, arg);
        }
        census = xmlr.getAttributeValue(RestAdapter.NAMESPACE_URI, "census");
    }
	
	public Integer getScale() {
		return scale;
	}
	
	public Integer getLength() {
		return length;
	}
	
	public Integer getPrecision() {
		return precision;
	}
	
    private static Integer readIntAttribute(XMLStreamReader xmlr, String name) {
        // An absent or empty attribute gives null; any other text goes to Integer.valueOf, which
        // throws NumberFormatException on non-numeric text.
        String v = xmlr.getAttributeValue(null, name);
        if (v == null || v.length() == 0) {
            return null;
        }
        return Integer.valueOf(v);
    }
    private Integer scale;
    private Integer length;
    private Integer precision;
	
	@Override
	public void writeTo(ObjectNode target, TypeMappingOptions opts) {
		// The JSON key is the escaped name, left out for bracketed names, followed by the escaped
		// label in angle brackets when a label is set.
		StringBuilder sb = new StringBuilder();
		if (! MetadataItem.isBracketed(name)) {
			sb.append(ColumnTypeSpec.escapeSpecialChars(getName()));
		}
		if (getLabel() != null) {
			sb.append('<');
			sb.append(ColumnTypeSpec.escapeSpecialChars(getLabel()));
			sb.append('>');
		}
		boolean hasFilter = filters != null && filters.size() > 0;
		String type;
		if (getTypeInfo() != null && getTypeInfo().isJson()) {
			type = getKeyIndex() >= 0 ? "json,#key" : "json";
		} else {
			type = sqlType(getKeyIndex() >= 0);
		}
		Pattern p = getPattern();
		// With no extra settings the column is written as a plain "key": "type" pair; otherwise it
		// becomes an object holding #type, each set option and each filter under its '#'+operator
		// key.
		if (getDefaultValue() != null || isVirtual() || isMandatory() || isReadOnlyFlag() || hasFilter || p != null) {
			ObjectNode def = Strings.MAPPER.createObjectNode();
			def.put(TYPE_KEY, type);
			if (isVirtual()) {
				def.put(VIRTUAL_KEY, true);
			}
			if (isMandatory()) {
				def.put(MANDATORY_KEY, true);
			}
			if (isReadOnlyFlag()) {
				// The read-only flag is written as #header, which applyJsonOptions turns back into
				// the flag.
				def.put(HEADER_KEY, true);
			}
			putDefault(def);
			if (p != null) {
				def.put(EXTRACT_KEY, p.pattern());
			}
			if (hasFilter) {
				for (Map.Entry<String, String> kv : filters.entrySet()) {
					def.put('#'+kv.getKey(), kv.getValue());
				}
			}
			target.set(sb.toString(), def);
		} else {
			target.put(sb.toString(), type);
		}
	}
	
	/**
	 * Boolean columns write "true"/"false" as JSON booleans and numeric columns as JSON numbers
	 * via BigDecimal. Any other type, or text that fails to convert (e.g. "abc" on an Integer
	 * column), is written as a string.
	 */
	private final void putDefault(ObjectNode target) {
		String val = getDefaultValue();
		if (val == null) return;
		switch(getType().getDataType()) {
		case Boolean:
			if ("true".equals(val)) {
				target.put(DEFAULT_KEY, true);
				return;
			} else if ("false".equals(val)) {
				target.put(DEFAULT_KEY, false);
				return;
			}
			break;
		case BigInt: case Integer: case SmallInt: case TinyInt:
		case Real: case Float: case Double:
		case Decimal: case Numeric:
			try {
				target.put(DEFAULT_KEY, new BigDecimal(val));
				return;
			} catch (Exception ignore) {
			}
			break;
		default:
			break;
		}
		target.put(DEFAULT_KEY, val);
	}
	
	/**
	 * Builds the DataType text plus an optional size in parentheses and suffixes, e.g. a VarChar
	 * key column with max length 100 gives the type text followed by "(100),#key".
	 */
	final String sqlType(boolean isKey) {
		DataType dt = getType().getDataType();
		switch(dt) {
		case VarBinary : {
			StringBuilder buf = new StringBuilder();
			buf.append(dt.toString());
			// The length is left out when it is 16777215, so that size is written as the bare
			// type.
			if (getMaxLength() != 16777215L) {
				buf.append('(').append(getMaxLength()).append(')');
			}
			if (isKey) {
				buf.append(',').append(ColumnSpec.KEY_MARKER);
			}
			return buf.toString();
		}
		case VarChar : {
			StringBuilder buf = new StringBuilder();
			buf.append(dt.toString());
			// The length is left out when it is 32767, so that size is written as the bare type.
			if (getMaxLength() != 32767L) {
				buf.append('(').append(getMaxLength()).append(')');
			}
			if (isKey) {
				buf.append(',').append(ColumnSpec.KEY_MARKER);
			}
			return buf.toString();
		}
		case Bit: case Binary: case Blob: case LongVarBinary: 
		case Char: case NVarChar: case VarCharIgnoreCase:
		case Clob: case LongVarChar: {
			StringBuilder buf = new StringBuilder();
			buf.append(dt.toString()).append('(').append(getMaxLength()).append(')');
			if (isKey) {
				buf.append(',').append(ColumnSpec.KEY_MARKER);
			}
			return buf.toString();
		}
		case Time: case TimeWithTimeZone:
		case Timestamp: case TimestampWithTimeZone: {
			StringBuilder buf = new StringBuilder();
			// Temporal types show the scale, then #key, then any formatting text.
			buf.append(dt.toString()).append('(').append(getTypeScale()).append(')');
			if (isKey) {
				buf.append(',').append(ColumnSpec.KEY_MARKER);
			}
			if (getFormatting() != null) {
				buf.append(',').append(getFormatting());
			}
			return buf.toString();
		}
		case Date: {
			StringBuilder buf = new StringBuilder();
			buf.append(dt.toString()).append('(').append(getTypeScale()).append(')');
			// A Date with neither key nor formatting is written as the bare type name, without the
			// scale.
			if (isKey || getFormatting() != null) {
				if (isKey) {
					buf.append(',').append(ColumnSpec.KEY_MARKER);
				}
				if (getFormatting() != null) {
					buf.append(',').append(getFormatting());
				}
				return buf.toString();
			} else {
				return dt.toString();
			}
		}
		case Decimal : case Numeric : {
			StringBuilder buf = new StringBuilder();
			// Precision and scale are separated by '.', e.g. precision 10 and scale 2 give
			// "(10.2)".
			buf.append(dt.toString()).append('(').append(getTypePrecision()).append('.').append(getTypeScale()).append(')');
			if (isKey) {
				buf.append(',').append(ColumnSpec.KEY_MARKER);
			}
			return buf.toString();
		}
		default :
			if (isKey) {
				return new StringBuilder().append(dt.toString()).append(',').append(ColumnSpec.KEY_MARKER).toString();
			} else {
				return dt.toString();
			}
		}
	}

}
