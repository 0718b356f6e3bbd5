/*
 * Describes one table column: its resolved data type with length, scale and display size, an
 * optional formatting string, an optional regular expression, and boolean options packed into the
 * inherited flags field. Both public constructors get the dialect through the table's
 * DefinitionFactory and resolve the type through its type map. setValue resolves the type again
 * and builds a sized type when needed. readXml and writeXml round-trip the flags, formatting and
 * regex as XML attributes, and getPattern derives the regex lazily from formatting.
 */
package dratalix.autorestphoenix.api;

import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.metadata.ColumnBase;
import dratalix.autorestphoenix.api.metadata.MetadataItem;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.type.DataType2;

/**
 * Column definition with type, formatting and flag attributes.
 */
public class ColumnDefinition extends ColumnBase {

	/**
	 * Dialect that supplies the type map; it is fixed at construction, so a copy takes the dialect
	 * of the DefinitionFactory it is made for.
	 */
	protected final JdbcDialect owner;
	protected DataType2 type;
	private String formatting = null;
	private boolean regexCompiled = false;
	private Pattern regex = null;

	public ColumnDefinition(TargetTable factory, String name) {
		super(factory,name);
		this.owner = ((DefinitionFactory)factory.getDefinition()).getConnection();
		// The column name itself is the lookup key here, and length, display size and scale are
		// then taken from that type's info.
		this.type = this.owner.getTypeMap().lookup(name);
		super.typeInfo = this.type.getTypeInfo();
		this.length = super.typeInfo.getSize();
		this.displaySize = this.length;
		this.scale = super.typeInfo.getScale();
	}

	public ColumnDefinition(TargetTable factory,
			String name, String sqlType, long capacity, int scale)
	{
		// The base receives the SQL type string as the name; setName then replaces it with the
		// real column name before setValue resolves the type.
		super(factory,sqlType);
		this.owner = ((DefinitionFactory)factory.getDefinition()).getConnection();
		this.setName(name);
		this.setValue(sqlType, capacity, scale);
	}

	protected ColumnDefinition(DefinitionFactory definition, ColumnDefinition source) {
		super(definition,source);
		this.owner = definition.getConnection();
		// The regex and its compiled marker are not copied, so a copy whose formatting starts with
		// '~' rebuilds its pattern from formatting on its first getPattern call.
		this.type = source.type;
		this.formatting = source.formatting;
		super.position = source.position;
	}
	
	@Override
	protected ColumnDefinition copyWith(Map<MetadataItem,String> map, boolean keepSource, int offset) {
		ColumnDefinition copy = new ColumnDefinition(
				(DefinitionFactory)super.definition,this);
		// copyInto from the base class applies the map, keepSource and offset to the new copy.
		return (ColumnDefinition)copyInto(copy, map, keepSource, offset);
	}
	
	public void setValue(String sqlType, long capacity, int scale) {
		this.type = this.owner.getTypeMap().lookup(sqlType);
		// kinds 1 and 2 take length and scale from the caller
		switch (this.type.getKind())
		{
		case 1:
		case 2:
			this.length = (int)capacity;
			this.scale = scale;
			break;
		// Other kinds ignore the capacity and scale arguments and use the looked-up type's own
		// precision and scale.
		default:
			this.length = this.type.getPrecision();
			this.scale = this.type.getScale();
			break;
		}
		this.displaySize = this.length;
		// A sized type is created when no type info exists yet or when the chosen length or scale
		// differs from the looked-up type. For example, a kind 1 type with precision 10, called
		// with capacity 50, gets length 50, and a new type with that code is created with 50 and
		// the given scale.
		if (super.typeInfo == null || this.type.getPrecision() != this.length
				|| this.type.getScale() != this.scale)
		{
			this.type = this.owner.getTypeMap()
					.create(this.type.getTypeCode(), this.type.getTypeCode(), 
							Long.valueOf(this.length),
							Integer.valueOf(this.scale),
							null);
		}
		super.typeInfo = this.type.getTypeInfo();
	}

	@Override
	public boolean isEquivalent(ColumnBase other) {
		if (!super.isEquivalent(other)) return false;
		else if (!(other instanceof ColumnDefinition)) return false;
		ColumnDefinition rhs = (ColumnDefinition)other;
		// Beyond the base checks, both columns must be ColumnDefinition and their formatting text
		// must match; the regex is not compared here.
		if (!isSameText(this.formatting, rhs.formatting)) return false;
		return true;
	}
	
	@Override
	public int getTypeCode() {
		return this.type.getTypeCode();
	}
	
	public DataType2 getType() {
		return this.type;
	}

	public final JdbcDialect getOwner() {
		return this.owner;
	}

	@Override
	protected void writeXml(XMLStreamWriter out) throws XMLStreamException {
		super.writeXml(out);
		// Each flag is written only when set, so readXml's false default restores the unset flags.
		if (getDeleteFlag()) out.writeAttribute("deleteFlag", "true");
		if (getTimestamp()) out.writeAttribute("timestamp", "true");
		if (isEchoed()) out.writeAttribute("echoed", "true");
		if (isNotKey()) out.writeAttribute("notKey", "true");
		if (this.formatting != null) {
			out.writeAttribute("formatting", this.formatting);
		}
		// A regex that an earlier getPattern call derived from formatting is held in this same
		// field, so it is written too.
		if (this.regex != null) {
			out.writeAttribute("regex", this.regex.pattern());
		}
	}
	
	@Override
	protected void readXml(XMLStreamReader in) throws XMLStreamException {
		super.readXml(in);
		setTimestamp(readBoolean(in, null, "timestamp", false));
		setDeleteFlag(readBoolean(in, null, "deleteFlag", false));
		// Echoed is true if either the plain attribute or the ZEPHYR_NAMESPACE attribute says so.
		setEchoed(readBoolean(in, null, "echoed", false)
				|| readBoolean(in, ZephyrMetadata.ZEPHYR_NAMESPACE, "echoed", false));
		setNotKey(readBoolean(in, null, "notKey", false));
		setFormatting(in.getAttributeValue(null, "formatting"));
		String regex = in.getAttributeValue(null, "regex");
		if (regex != null) {
			// Marking the regex as compiled stops getPattern from replacing it with one derived
			// from formatting; an invalid pattern throws PatternSyntaxException out of readXml.
			this.regexCompiled = true;
			this.regex = Pattern.compile(regex);
		}
	}

	public boolean getDeleteFlag() {
		// Each flag accessor owns a single bit of the inherited flags int; setters clear that bit
		// and then OR it back in, leaving every other bit unchanged.
		return (flags & 0x4000) != 0;
	}
	
	public void setDeleteFlag(boolean value) {
		flags = (flags & ~0x4000) | (value ? 0x4000 : 0);
	}

	public boolean getTimestamp() {
		return (flags & 0x2000) != 0;
	}
	
	public void setTimestamp(boolean value) {
		flags = (flags & ~0x2000) | (value ? 0x2000 : 0);
	}

	/**
	 * Sets the format string used to interpret data values. The value is
	 * normalized by {@link DataType2#normalizeFormatting(String)}; a value
	 * starting with '~' is also used as a regular expression by {@link #getPattern()}.
	 */
	public void setFormatting(String value) {
		this.formatting = DataType2.normalizeFormatting(value);
	}

	/**
	 * Returns the format string used to interpret data values.
	 */
	public String getFormatting() {
		return this.formatting;
	}

	public void setRegex(String regex) throws PatternSyntaxException {
		// Setting the marker makes getPattern return this pattern rather than one derived from
		// formatting.
		this.regexCompiled = true;
		this.regex = Pattern.compile(regex);
	}

	public String getRegexPattern() {
		Pattern value = getPattern();
		return value == null ? null : value.pattern();
	}

	/**
	 * Returns the regular expression; unless one was set explicitly it is
	 * compiled once from a formatting value that starts with '~'.
	 */
	public Pattern getPattern() throws PatternSyntaxException {
		// The result is computed once: later setFormatting calls do not change it, because
		// setFormatting never touches the marker. For example, a stored formatting of "~[0-9]+"
		// yields the pattern "[0-9]+", and formatting without a leading '~' yields null.
		if (!this.regexCompiled) {
			if (this.formatting != null && this.formatting.startsWith("~")) {
				this.regex = Pattern.compile(this.formatting.substring(1));
			} else {
				this.regex = null;
			}
			this.regexCompiled = true;
		}
		return this.regex;
	}
	
	public void setHiddenFlag(boolean value) {
		flags = (flags & ~0x2000000) | (value ? 0x2000000 : 0);
	}
	
	public boolean isHiddenFlag() {
		return (flags & 0x2000000) != 0;
	}
	
	public void setReadOnlyFlag(boolean value) {
		flags = (flags & ~0x4000000) | (value ? 0x4000000 : 0);
	}
	
	public boolean isReadOnlyFlag() {
		return (flags & 0x4000000) != 0;
	}
	
	public void setLockedFlag(boolean value) {
		flags = (flags & ~0x8000000) | (value ? 0x8000000 : 0);
	}
	
	public boolean isLockedFlag() {
		return (flags & 0x8000000) != 0;
	}
	
	public void setNotKey(boolean value) {
		flags = (flags & ~0x400000) | (value ? 0x400000 : 0);
	}
	
	public boolean isNotKey() {
		return (flags & 0x400000) != 0;
	}

}
