/*
 * Base of the metadata model. It holds the item's name and the shared vocabulary of file suffixes,
 * XML element and attribute names, namespaces and bit masks. Static helpers read typed attributes
 * from a StAX reader, check the current start tag, and manage a container's members, keeping a
 * list and a name map side by side. Members without a name get a generated seven-character name
 * between « and », which isBracketed recognizes.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.HashMap;
import java.util.List;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import dratalix.autorestphoenix.api.type.Base64Encoder;
import dratalix.autorestphoenix.api.type.DataType;

public abstract class MetadataItem
{
  static String cv = "$Revision: #8 $";
  /**
   * ConfigLoader and MetadataField also assign this directly, bypassing setName.
   */
  protected String name;
  public static final String CONFIG_SUFFIX = ".config";
  public static final String MAP_SUFFIX = ".map";
  public static final String NATIVE_SUFFIX = ".native";
  
  /**
   * Element names of the config document; ConfigWriter and ConfigLoader spell the same strings out
   * as literals.
   */
  public static final String DATABASE = "Database";
  public static final String SCHEMA2 = "Schema";
  public static final String USE_SCHEMA = "UseSchema";
  public static final String CONFIG_OPTIONS = "ConfigOptions";
  public static final String SESSION_OPTIONS = "SessionOptions";
  
  public static final String USER = "User";
  public static final String PROPERTY = "Property";
  public static final String DEFAULT_SCHEMA = "defaultSchema";
  public static final String TYPE = "type";
  public static final String MODE = "mode";

  public static final String MAPPING = "Mapping";
  public static final String MAP = "Map";
  public static final String TABLE2 = "Table";
  public static final String COLUMN2 = "Column";
  public static final String RELATIONSHIP = "Relationship";
  public static final String EXPORTED_KEYS = "ExportedKeys";
  public static final String IMPORTED_KEYS = "ImportedKeys";
  public static final String EXPORTED_KEY = "ExportedKey";
  public static final String IMPORTED_KEY = "ImportedKey";
  public static final String SCHEMA_ATTR = "schema";

  public static final String NATIVE2 = "Native";
  public static final String PACKAGE = "Package";
  public static final String PACKAGES = "Packages";
  public static final String OBJECT = "Object";
  public static final String FIELD = "Field";
  public static final String FIELDS = "Fields";
  public static final String MEMBERS = "Members";
  public static final String PARENTS = "Parents";
  public static final String PARENT = "Parent";
  public static final String PRIMARY_TABLE_NAME = "PrimaryTableName";
  public static final String CHILDREN = "Children";
  public static final String CHILD = "Child";
  public static final String OPTIONS = "Options";
  public static final String OPTION = "Option";
  public static final String OPTION_SET = "OptionSet";
  public static final String KEY_PART = "KeyPart";
  public static final String CAN_QUERY = "canQuery";
  public static final String CAN_INSERT = "canInsert";
  public static final String CAN_UPDATE = "canUpdate";
  public static final String CAN_DELETE = "canDelete";
  public static final String CAN_QUERY_DELETED = "canQueryDeleted";
  public static final String OPTIMIZE_IN = "optimizeIN";

  /**
   * Attribute names; ConfigLoader reads version and ConfigWriter writes name, type and
   * defaultSchema under these same spellings.
   */
  public static final String NAME_ATTR = "name";
  public static final String NATIVE_TYPE = "nativeType";
  public static final String NORMALIZATION_TYPE = "normalizationType";
  public static final String ARRAY_SIZE = "arraySize";
  public static final String LOWER = "lower";
  public static final String UPPER = "upper";
  public static final String ARRAYS = "arrays";
  public static final String OBJECTS = "objects";
  public static final String NATIVE_TYPE_NAME = "nativeTypeName";
  public static final String NULLABLE = "nullable";
  public static final String FILTERABLE = "filterable";
  public static final String UNIQUE = "unique";
  public static final String UPDATEABLE = "updateable";
  public static final String CREATEABLE = "createable";
  public static final String GENERATED = "generated";
  public static final String COMPUTED = "computed";

  public static final String LENGTH2 = "length";
  public static final String CASE_SENSITIVE = "caseSensitive";
  public static final String PRECISION2 = "precision";
  public static final String SCALE2 = "scale";
  public static final String REF_ID = "refid";
  public static final String ROW_ID = "rowid";
  public static final String PRIMARY_KEY_ORDINAL = "primaryKeyOrdinal";
  public static final String ID = "id";
  public static final String EXTERNAL_ID = "externalId";
  public static final String PARENT_COMPLEX = "parentComplex";
  public static final String PARENT_OBJECT = "parentObject";
  public static final String PARENT_PACKAGE = "parentPackage";
  public static final String PARENT_FIELD = "parentField";
  public static final String CHILD_COMPLEX = "childComplex";
  public static final String CHILD_OBJECT = "childObject";
  public static final String CHILD_PACKAGE = "childPackage";
  public static final String CHILD_FIELD = "childField";
  public static final String CASCADE_DELETE = "cascadeDelete";
  public static final String PARENT_REF = "parent";
  public static final String CHILD_REF = "child";
  public static final String PATH2 = "path";
  public static final String CHILD_KEY_PATH = "childKeyPath";
  public static final String PARENT_KEY_PATH = "parentKeyPath";
  public static final String KEY_PARTS = "keyParts";
  public static final String OPTION_SET_ATTR = "optionSet";
  public static final String DEFAULT_VALUE = "defaultValue";
  public static final String LABEL = "label";
  public static final String REMARK = "remark";
  public static final String IS_DEFAULT = "isDefault";
  public static final String TABLE_TYPE = "tableType";
  public static final String OBJECT_NAME = "objectName";
  public static final String FIELD_NAME = "fieldName";
  public static final String SQL_TYPE = "sqlType";
  public static final String PRIMARY_KEY = "primaryKey";
  public static final String FOREIGN_KEY = "foreignKey";
  public static final String FK_SCHEMA = "fkSchema";
  public static final String PK_SCHEMA = "pkSchema";
  public static final String FK_TABLE = "fkTable";
  public static final String PK_TABLE = "pkTable";
  public static final String FK_COLUMN = "fkColumn";
  public static final String PK_COLUMN = "pkColumn";
  public static final String CAN_NAVIGATE = "canNavigate";
  public static final String PARENT_TO_CHILD = "parentToChild";
  public static final String CHILD_TO_PARENT = "childToParent";
  public static final String VERSION = "version";
  public static final String NATIVE_VERSION = "nativeVersion";
  public static final String VALUE = "value";
  public static final String CENSUS = "census";

  /**
   * Single-bit masks, each named by its own value.
   */
  protected static final int BIT_1 = 1;
  protected static final int BIT_2 = 2;
  protected static final int BIT_4 = 4;
  protected static final int BIT_8 = 8;
  protected static final int BIT_16 = 16;
  protected static final int BIT_32 = 32;
  protected static final int BIT_64 = 64;
  protected static final int BIT_128 = 128;
  protected static final int ATTR_1 = 1;
  protected static final int ATTR_2 = 2;
  protected static final int ATTR_4 = 4;
  protected static final int ATTR_8 = 8;
  protected static final int ATTR_16 = 16;
  protected static final int ATTR_64 = 64;
  protected static final int ATTR_128 = 128;
  protected static final int ATTR_256 = 256;
  protected static final int ATTR_512 = 512;
  protected static final int ATTR_1024 = 1024;
  protected static final int ATTR_2048 = 2048;
  protected static final int ATTR_4096 = 4096;
  protected static final int ATTR_8192 = 8192;
  protected static final int ATTR_16384 = 16384;
  protected static final int ATTR_32768 = 32768;
  protected static final int ATTR_65536 = 65536;
  protected static final int ATTR_131072 = 131072;
  protected static final int ATTR_262144 = 262144;
  protected static final int ATTR_4194304 = 4194304;
  protected static final int ATTR_8388608 = 8388608;
  protected static final int ATTR_33554432 = 33554432;
  protected static final int ATTR_67108864 = 67108864;
  protected static final int ATTR_134217728 = 134217728;
  /**
   * Namespace URIs; CONFIG_NS is the same string ConfigWriter declares as the default namespace of
   * the Database root.
   */
  public static final String NATIVE_NS = "http://vendor.example/cloud/native";
  public static final String MAP_NS = "http://vendor.example/cloud/map";
  public static final String CONFIG_NS = "http://vendor.example/cloud/config";
  public static final String SCRIPT_NS = "http://vendor.example/cloud/script";

  /**
   * SchemaView is the element ConfigWriter opens around the mapped schema entries.
   */
  public static final String SCHEMA_VIEW = "SchemaView";
  /**
   * ConfigLoader accepts only files whose version attribute equals this; a missing attribute reads
   * as 0 and is rejected.
   */
  public static final int CURRENT_VERSION = 2;
  public static final String MAPPED_SCHEMA = "MappedSchema";
  public static final String META_PATH = "metaPath";
  public static final String NORMALIZER = "normalizer";

  /**
   * Delimiters of generated member names; NAME_LENGTH counts both marks plus five inner
   * characters.
   */
  public static final char OPEN_MARK = '«';
  public static final char CLOSE_MARK = '»';
  private static final int NAME_LENGTH = 7;

  public String getName()
  {
    return this.name;
  }

  public void setName(String value)
  {
    this.name = value;
  }

  protected void copyFrom(MetadataItem source)
  {
    this.name = source.name;
  }

  /**
   * An absent attribute yields the default; any present value other than "true", in any letter
   * case, yields false.
   */
  protected static boolean readBoolean(XMLStreamReader xmlr, String nsUri, String name, boolean defaultValue) throws XMLStreamException
  {
    String str = xmlr.getAttributeValue(nsUri, name);
    if (str == null)
      return defaultValue;
    return Boolean.parseBoolean(str);
  }

  /**
   * An absent attribute yields the default; a present non-numeric value makes Integer.parseInt
   * throw NumberFormatException, which is not caught here.
   */
  public static int readInt(XMLStreamReader xmlr, String nsUri, String name, int defaultValue) throws XMLStreamException
  {
    String str = xmlr.getAttributeValue(nsUri, name);
    if (str == null)
      return defaultValue;
    return Integer.parseInt(str);
  }

  protected static void requireTag(XMLStreamReader xmlr, String name) throws XMLStreamException
  {
    // Event 1 is START_ELEMENT and a null namespace matches any; the reader throws
    // XMLStreamException when it is on another event or local name.
    xmlr.require(1, null, name);
  }
  
  // Gives an unnamed field a generated bracketed name that is unique within dupCheck
  protected final static void assignName(ColumnField field, HashMap<String, ColumnField> dupCheck)
  {
    // Named fields skip generation and are only registered in dupCheck below.
    if (((MetadataItem) field).name.isEmpty()) {
      char[] encoded = new char[NAME_LENGTH];
      encoded[0] = OPEN_MARK;
      encoded[(NAME_LENGTH - 1)] = CLOSE_MARK;
      // A complex field's second character is the type code of the DataType at its kind's code, so
      // the generated name shows the kind.
      if (field.isComplex())
      {
        encoded[1] = DataType.values()[((MetaComplex) field).kind.getCode()].typeCode();
      }
      else
      {
        // Otherwise the second character is a random digit or lowercase letter: c below 10 maps
        // from 48 to '0' through '9', else to 87 + c, so c = 10 gives 'a' and c = 35 gives 'z'.
        int c = Base64Encoder.randomInt(0, 35);
        encoded[1] = (char)((c < 10 ? 48 : 87) + c);
      }
      String name;
      // The remaining characters come from Base64Encoder.randomChars over the array; the draw
      // repeats until the name is not already a key of dupCheck, and with a null dupCheck the
      // first draw is kept.
      do
      {
        name = new String(Base64Encoder.randomChars(encoded, 2, 6));
      } while ((dupCheck != null) && (dupCheck.containsKey(name)));

      ((MetadataItem) field).name = name;
    }
    // Both generated and existing names are registered, so later generations avoid this one; an
    // existing name already in the map overwrites the earlier entry.
    if (dupCheck != null) {
      dupCheck.put(((MetadataItem) field).name, field);
    }
  }

  /** The member of that name of a container (DefinitionBase, MetaComplex), or null. */
  static ColumnField findMember(List<ColumnField> fields, HashMap<String, ColumnField> byName, String name)
  {
    // The map is tried first; the linear scan then finds a member that is in the list but not
    // keyed in the map.
    ColumnField f = byName.get(name);
    if (f != null)
      return f;
    for (ColumnField g : fields)
      if (g.name.equals(name))
        return g;
    return null;
  }

  /** Appends a member to a container; an unnamed member gets a generated name first. */
  static void addMember(List<ColumnField> fields, HashMap<String, ColumnField> byName, ColumnField field)
  {
    // assignName already puts the generated name in byName, so only the named branch registers
    // explicitly; rebase runs only after renaming.
    if (field.name.isEmpty())
    {
      assignName(field, byName);
      field.rebase();
    }
    else
      byName.put(field.name, field);
    // The list keeps every member in insertion order even when the map entry for a duplicate name
    // is replaced, so findMember then returns the later one.
    fields.add(field);
  }

  public static boolean isBracketed(String name)
  {
    // Recognizes names of the assignName shape by length and the two marks only; inner characters
    // are not checked, so a user-chosen name of that form also matches.
    return (name.length() == NAME_LENGTH) && (name.charAt(0) == OPEN_MARK) && (name.charAt(NAME_LENGTH - 1) == CLOSE_MARK);
  }
}
