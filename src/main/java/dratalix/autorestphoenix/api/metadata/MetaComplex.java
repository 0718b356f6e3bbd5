package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * A complex field: a list, set or map with its element (and key) members, a tuple, a UDT or a
 * variant with its members. It holds its members like an object does.
 */
public class MetaComplex extends ColumnField implements TargetTable
{
  public final ComplexKind kind;

  private final List<ColumnField> fields = new ArrayList<ColumnField>();

  /** Members by name; unnamed members get a generated bracketed name when added. */
  private final HashMap<String, ColumnField> fieldsByName = new HashMap<String, ColumnField>();

  /** Element count the source declares (a fixed-size list or the flatten width), 0 if unknown. */
  private int count;

  /** Transform chosen by the loader, or null for the default of the kind. */
  private ColumnTransform strategy;

  public MetaComplex(TargetTable parent, ComplexKind kind, int size)
  {
    super(parent, "");
    this.kind = kind;
    this.count = size;
  }

  /**
   * Deep copy: the members are copied too and hang below the copy.
   */
  public MetaComplex(MetaComplex source)
  {
    super(source);
    this.kind = source.kind;
    this.count = source.count;
    this.strategy = source.strategy;
    for (ColumnField f : source.fields)
      this.fields.add(f.copyWith(null, true, 0));
    reparent();
  }

  /** Hangs the members below this complex and recomputes their native paths. */
  private void reparent()
  {
    for (ColumnField f : this.fields)
    {
      f.complex = this;
      f.base = this.base;
      f.mapping = FieldMapping.child(this.mapping, f.getSourceName());
      f.path = f.mapping;
      if (f instanceof MetaComplex)
        ((MetaComplex) f).reparent();
    }
  }

  /** Renames the complex; its members follow on their native paths. */
  @Override
  public void setName(String value)
  {
    super.setName(value);
    reparent();
  }

  @Override
  public final boolean isComplex()
  {
    return true;
  }

  @Override
  protected MetaComplex copyWith(Map<MetadataItem, String> names, boolean keepSource, int offset)
  {
    MetaComplex copy = (MetaComplex) copyInto(new MetaComplex(this), names, keepSource, offset);
    copy.reparent();
    if (names != null)
      copy.copyNames(this, names);
    return copy;
  }

  /** Gives each copied member, at any depth, the name its original has in names. */
  private void copyNames(MetaComplex from, Map<MetadataItem, String> names)
  {
    for (int i = 0; i < this.fields.size() && i < from.fields.size(); i++)
    {
      ColumnField a = from.fields.get(i);
      ColumnField b = this.fields.get(i);
      if (names.containsKey(a))
        names.put(b, names.get(a));
      if (a instanceof MetaComplex && b instanceof MetaComplex)
        ((MetaComplex) b).copyNames((MetaComplex) a, names);
    }
  }

  /** The members follow the complex to the path the mapping names it by. */
  @Override
  public void refresh(boolean included)
  {
    super.refresh(included);
    reparent();
  }

  public ComplexKind getKind()
  {
    return this.kind;
  }

  /**
   * The transform this complex gets. A complex that is part of the key cannot become a table
   * of its own, so NORMALIZE and UNWIND turn into JSONIFY there.
   */
  public ColumnTransform transformFor(boolean keyed)
  {
    ColumnTransform t = this.strategy;
    if (t == null)
    {
      switch (this.kind)
      {
      case LIST:
      case SET:
      case MAP:
        t = ColumnTransform.NORMALIZE;
        break;
      case UDT:
      case TUPLE:
        t = ColumnTransform.FLATTEN;
        break;
      default:
        t = ColumnTransform.JSONIFY;
      }
    }
    if (keyed && (t == ColumnTransform.NORMALIZE || t == ColumnTransform.UNWIND))
      t = ColumnTransform.JSONIFY;
    return t;
  }

  /**
   * Sets the transform and, for FLATTEN, the number of element columns.
   */
  public void setStrategy(ColumnTransform strategy, int columns)
  {
    this.strategy = strategy;
    if (columns > 0)
      this.count = columns;
  }

  /**
   * The member of that name; a complex without one stands for itself (its JSON text).
   */
  public ColumnField elementOf(String member)
  {
    ColumnField f = findField(member);
    return f == null ? this : f;
  }

  /** Declared element count, 0 if unknown. */
  public int size()
  {
    return this.count;
  }

  /** Number of member slots. */
  public int capacity()
  {
    return this.fields.size();
  }

  @Override
  public DefinitionBase getDefinition()
  {
    return (DefinitionBase) this.base;
  }

  @Override
  public List<ColumnField> getFields()
  {
    return this.fields;
  }

  @Override
  public ColumnField findField(String name)
  {
    return findMember(this.fields, this.fieldsByName, name);
  }

  @Override
  public void addField(ColumnField field)
  {
    addMember(this.fields, this.fieldsByName, field);
  }

  @Override
  public String describe()
  {
    DefinitionBase d = getDefinition();
    return (d == null ? "" : d.getName() + '.') + (this.mapping == null ? this.name : this.mapping.getDottedName());
  }

  /** Hook for subclass attributes of the Members element. */
  protected void readAttributes(XMLStreamReader reader) throws XMLStreamException
  {
  }

  /** Hook for subclass attributes of the Members element. */
  protected void writeAttributes(XMLStreamWriter writer) throws XMLStreamException
  {
  }

  /**
   * Writes the attributes of the Members element; the caller writes the element and the members.
   */
  protected void writeXml(XMLStreamWriter out) throws XMLStreamException
  {
    out.writeAttribute(NAME_ATTR, this.name);
    out.writeAttribute(NATIVE_TYPE, this.kind.name());
    out.writeAttribute(ARRAY_SIZE, Integer.toString(this.count));
    if (this.strategy != null)
      out.writeAttribute(NORMALIZATION_TYPE, this.strategy.name());
    if (this.keyPosition >= 0)
      out.writeAttribute(PRIMARY_KEY_ORDINAL, Integer.toString(this.keyPosition));
    if (this.alias != null)
      out.writeAttribute(LABEL, this.alias);
    writeAttributes(out);
  }

  /** Reads what writeXml wrote; the kind and count were read by the caller. */
  protected void readXml(XMLStreamReader in) throws XMLStreamException
  {
    String s = in.getAttributeValue(null, NORMALIZATION_TYPE);
    this.strategy = s == null ? null : ColumnTransform.valueOf(s);
    this.keyPosition = readInt(in, null, PRIMARY_KEY_ORDINAL, -1);
    this.alias = in.getAttributeValue(null, LABEL);
    readAttributes(in);
  }
}
