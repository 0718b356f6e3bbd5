package dratalix.autorestphoenix.api.metadata;

import java.util.Arrays;

import dratalix.autorestphoenix.api.type.DataType;

/**
 * Path of a field from the root of its object: member names, or element numbers within a list.
 * The text form joins the steps with '.' ("items.2.name"); '/' is read as a separator too, and
 * a backslash escapes a separator or itself within a name.
 */
public final class FieldMapping
{
  private final String[] steps;

  /** Position type for the element number column of a list, else null. */
  private final DataType type;

  private FieldMapping(String[] steps, DataType type)
  {
    this.steps = steps;
    this.type = type;
  }

  /**
   * The path of element number index within the list at parent, for a column of the given type
   * (the position column of an unwound or normalized list).
   */
  public FieldMapping(FieldMapping parent, int index, DataType type)
  {
    int n = parent == null ? 0 : parent.steps.length;
    this.steps = parent == null ? new String[1] : Arrays.copyOf(parent.steps, n + 1);
    this.steps[n] = Integer.toString(index);
    this.type = type;
  }

  /** The path of a member named name below parent (null for a top-level member). */
  static FieldMapping child(FieldMapping parent, String name)
  {
    if (parent == null)
      return new FieldMapping(new String[] { name }, null);
    String[] s = Arrays.copyOf(parent.steps, parent.steps.length + 1);
    s[parent.steps.length] = name;
    return new FieldMapping(s, null);
  }

  /**
   * Null for null. An empty step ("a..b") throws IllegalArgumentException.
   */
  public static FieldMapping parse(String text)
  {
    if (text == null)
      return null;
    java.util.ArrayList<String> parts = new java.util.ArrayList<String>();
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < text.length(); i++)
    {
      char c = text.charAt(i);
      if (c == '\\' && i + 1 < text.length())
        sb.append(text.charAt(++i));
      else if (c == '.' || c == '/')
      {
        parts.add(step(sb.toString(), text));
        sb.setLength(0);
      }
      else
        sb.append(c);
    }
    parts.add(step(sb.toString(), text));
    return new FieldMapping(parts.toArray(new String[parts.size()]), null);
  }

  private static String step(String s, String text)
  {
    if (s.isEmpty())
      throw new IllegalArgumentException("Empty step in field path: " + text);
    return s;
  }

  /** Undoes encodeName; null stays null. */
  public static String decodeName(String name)
  {
    if (name == null || name.indexOf('\\') < 0)
      return name;
    StringBuilder sb = new StringBuilder(name.length());
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      sb.append(c == '\\' && i + 1 < name.length() ? name.charAt(++i) : c);
    }
    return sb.toString();
  }

  /** Escapes the separators and the backslash so the name reads back as one step. */
  public static String encodeName(String name)
  {
    if (name == null)
      return null;
    StringBuilder sb = new StringBuilder(name.length() + 4);
    appendName(sb, name, true);
    return sb.toString();
  }

  public static void appendName(StringBuilder sb, String name, boolean encode)
  {
    if (name == null || !encode)
    {
      sb.append(name);
      return;
    }
    for (int i = 0; i < name.length(); i++)
    {
      char c = name.charAt(i);
      if (c == '.' || c == '/' || c == '\\')
        sb.append('\\');
      sb.append(c);
    }
  }

  /**
   * Walks the steps from root: a name selects the member of that name, a number the element of
   * a list, set or map. Null when a step is not found or a scalar has steps below it.
   */
  public ColumnField resolve(TargetTable root, boolean ignoreCase)
  {
    TargetTable level = root;
    ColumnField field = null;
    for (int i = 0; i < this.steps.length; i++)
    {
      if (level == null)
        return null;
      field = level.findField(this.steps[i]);
      if (field == null && ignoreCase)
      {
        for (ColumnField f : level.getFields())
          if (this.steps[i].equalsIgnoreCase(f.getName()))
            field = f;
      }
      if (field == null && level instanceof MetaComplex && isNumber(this.steps[i]) && level.getFields().size() > 0)
        field = level.getField(0);
      if (field == null)
        return null;
      level = field.isComplex() ? (MetaComplex) field : null;
    }
    return field;
  }

  private static boolean isNumber(String s)
  {
    for (int i = 0; i < s.length(); i++)
      if (!Character.isDigit(s.charAt(i)))
        return false;
    return !s.isEmpty();
  }

  /**
   * True when this path lies directly on the given table path, that is when its parent path is
   * the given one.
   */
  public boolean matchesPath(FieldMapping path)
  {
    if (path == null || this.steps.length != path.steps.length + 1)
      return false;
    for (int i = 0; i < path.steps.length; i++)
      if (!this.steps[i].equals(path.steps[i]))
        return false;
    return true;
  }

  /**
   * True when this path lies at or below the given key path.
   */
  public boolean appliesTo(FieldMapping key)
  {
    if (this.steps.length < key.steps.length)
      return false;
    for (int i = 0; i < key.steps.length; i++)
      if (!this.steps[i].equals(key.steps[i]))
        return false;
    return true;
  }

  /** The number of steps. */
  public int getDepth()
  {
    return this.steps.length;
  }

  public String getStep(int i)
  {
    return this.steps[i];
  }

  public String getName()
  {
    return this.steps[this.steps.length - 1];
  }

  /** The steps joined by sep, without escapes: the names a service knows the field by. */
  public String getQualifiedName(char sep)
  {
    StringBuilder sb = new StringBuilder();
    for (String s : this.steps)
    {
      if (sb.length() > 0)
        sb.append(sep);
      sb.append(s);
    }
    return sb.toString();
  }

  /** The text form that parse reads back. */
  public String getDottedName()
  {
    StringBuilder sb = new StringBuilder();
    for (String s : this.steps)
    {
      if (sb.length() > 0)
        sb.append('.');
      appendName(sb, s, true);
    }
    return sb.toString();
  }

  public String getLabel()
  {
    return getQualifiedName('.');
  }

  public String getDescription()
  {
    return this.type == null ? getDottedName() : getDottedName() + '#' + this.type.name();
  }

  @Override
  public boolean equals(Object o)
  {
    if (!(o instanceof FieldMapping))
      return false;
    FieldMapping other = (FieldMapping) o;
    return this.type == other.type && Arrays.equals(this.steps, other.steps);
  }

  @Override
  public int hashCode()
  {
    return Arrays.hashCode(this.steps);
  }

  @Override
  public String toString()
  {
    return getDottedName();
  }
}
