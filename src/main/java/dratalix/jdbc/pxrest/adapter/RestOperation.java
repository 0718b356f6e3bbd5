/*
 * Builds the definition of one REST operation from its JSON description and reads and writes it
 * back as JSON and as XML attributes. The constructor first parses the name pattern. parseFields
 * then walks the JSON recursively, using describeField and parseTypeSpec to turn each entry into a
 * simple column, list, UDT or map. assignIndexes numbers the key candidates, and the path, header,
 * chunked and paging options are stored. Paths are only parsed at first; getPaths resolves their
 * placeholders against the columns lazily, on its first call. Columns must therefore be in place
 * before any code calls getPaths, writeJson or writeXml.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.DefinitionFactory;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.metadata.ColumnBase;
import dratalix.autorestphoenix.api.metadata.ColumnTransform;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.FieldMapping;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestutil.TextUtil;
import dratalix.jdbc.pxrest.scanner.ColumnType;
import dratalix.jdbc.pxrest.scanner.ColumnTypeSpec;

public class RestOperation extends DefinitionFactory {

  /**
   * Resolved paths; null until getPaths builds them from pendingPaths, and reset to null by
   * setPaths.
   */
  private dratalix.autorestphoenix.api.zephyr.QueryParam[] paths;
  /**
   * The operation's own paging; when null, getSession falls back to the adapter's paging and
   * getSessionFlags returns 0.
   */
  private PagingSpec typeInfo;
  /**
   * Extra request headers in definition order; null when there are none.
   */
  private NameValuePair[] headers;
  /**
   * Parsed paths whose placeholders are not yet matched to columns; getPaths consumes them once
   * and sets this back to null.
   */
  private ArrayList<dratalix.autorestphoenix.api.zephyr.PathEntry> pendingPaths = null;
  /**
   * Bit set of formatting options; only CHUNKED_FLAG is tested here, but readXml may load any bits
   * from its hex attribute.
   */
  private int formatFlags = 0;

  /**
   * Bare constructor used when the definition is filled later, for example by readXml or the
   * setters.
   */
  public RestOperation(dratalix.autorestphoenix.api.SchemaBuilder connection){
    super(connection);
    
    setEnabled(true);
  }

  /**
   * Build Table which represent Request (Query parameters & body) parameters
   * 
   * @param connection
   * @param name
   * @param json
   * @param type
   */
  public RestOperation(dratalix.autorestphoenix.api.SchemaBuilder connection, String name, JsonNode json, PagingSpec type) {
    // The steps run in a fixed order: columns are built before assignIndexes numbers them, while
    // parsePaths only parses text and leaves column matching to getPaths.
    super(connection);
    
    // Name/label 
    parseNamePattern(name);

    // Collect fields for column creation
    List<dratalix.autorestphoenix.api.metadata.ColumnBase> fields = new LinkedList<>();
    // Receives at most one column, the first simple column met, used as the key when no sized
    // column was collected.
    List<dratalix.autorestphoenix.api.metadata.ColumnBase> flagExpandable = new LinkedList<>();
    parseFields(this, json, fields, flagExpandable);
    // Example: fields {id INTEGER, note VARCHAR} with both sizes known give id index 0 and note
    // index 1.
    assignIndexes(fields, flagExpandable);
    parsePaths(connection.getConnection(), json);
    this.setEnabled(true);
    this.headers = readHeaders(json);

    // Formatting flags
    int flags = 0;
    // A missing "#chunked" means not chunked; Jackson's asBoolean also treats the text "true" as
    // true.
    if (getBooleanOption(json, "#chunked", false))
      flags |= CHUNKED_FLAG;
    this.formatFlags = flags;

    // Always set here, so operations built from JSON never take their paging from the adapter.
    this.typeInfo = new PagingSpec(type, json);
  }

  /*
   * Parse name and label from name pattern. Label value should be
   * specified after name in format: 'name<label>'. 
   * Name and label may contain escaped characters for . (\.), < (\<), > (\>) and \ (\\).
   */
  private final void parseNamePattern(String pattern) {
    // Example: "orders<Order list>" gives name "orders" and label "Order list"; text after '>' is
    // appended to the name again.
    StringBuilder tblName = new StringBuilder(pattern.length());
    StringBuilder tblLabel = new StringBuilder(pattern.length());
    boolean isName = true;

    for (int i = 0; i < pattern.length(); i++) {
      char ch = pattern.charAt(i);
      // A backslash copies the next character literally; a backslash in the last position is kept
      // as an ordinary character.
      if (ch == '\\' && i < pattern.length() - 1) {
        if (isName)
          tblName.append(pattern.charAt(++i));
        else
          tblLabel.append(pattern.charAt(++i));
      } else if (ch == '<' && isName) {
        isName = false;
      } else if (ch == '>' && !isName) {
        isName = true;
      } else if (isName)
        tblName.append(ch);
      else
        tblLabel.append(ch);
    }
    // With no label, the raw pattern becomes the name, so escapes such as "a\.b" stay unprocessed.
    if (tblLabel.length() > 0) {
      name = tblName.toString();
      label = tblLabel.toString();
    } else
      name = pattern;
  }

  /**
   * Read proprietary operation headers
   * 
   * @param json
   * @return
   */
  static NameValuePair[] readHeaders(JsonNode json) {
    // Returns null for a missing, non-object or empty "#headers" node, so callers treat null as
    // "no headers".
    JsonNode node = json.get("#headers");
    if (node == null || !node.isObject() || node.size() == 0)
      return null;
    // The array keeps the JSON field order, which is also the order writeJson and writeXml use.
    NameValuePair[] headers = new NameValuePair[node.size()];
    int x = 0;
    for (Iterator<String> i = node.fieldNames(); i.hasNext();) {
      String name = i.next();
      headers[x++] = new BasicNameValuePair(name, Strings.getString(node, name));
    }
    return headers;
  }

  /**
   * Factory hook so the base class creates this adapter's column type for simple fields.
   */
  @Override
  public ColumnSpec createDefinition(dratalix.autorestphoenix.api.metadata.TargetTable parent, String name) {
    return new ColumnSpec(parent, name);
  }

  /**
   * Factory hook so complex fields (list, UDT, map) are created as ListType.
   */
  @Override
  public ListType createComplex(dratalix.autorestphoenix.api.metadata.TargetTable parent, ComplexKind type, int typecode) {
    return new ListType(parent, type, typecode);
  }

  /**
   * Output operation to json
   * 
   * @param output
   * @param options
   */
  public void writeJson(ObjectNode output, dratalix.jdbc.pxrest.scanner.TypeMappingOptions options) {
    // The field name is rebuilt in the format parseNamePattern reads. Example: parent "sales",
    // name "orders", alias "a>b" gives "sales.orders<a\>b>". Operations in the adapter's root
    // group get no parent prefix.
    RestAdapter adapter = (RestAdapter) getParent().getSchemaSource();

    // Create field
    ObjectNode fieldJson = Strings.MAPPER.createObjectNode();
    StringBuilder fieldName = new StringBuilder();
    if (!getParent().getName().equals(adapter.rootGroupName()))
      fieldName.append(getParent().getName()).append('.');
    fieldName.append(getName());
    if (getAlias() != null)
      fieldName.append('<').append(getAlias().replace(">", "\\>")).append('>');
    output.set(fieldName.toString(), fieldJson);

    // Operation attributes
    ArrayNode pathsJson = Strings.MAPPER.createArrayNode();
    fieldJson.set("#path", pathsJson);
    // getPaths resolves pending paths here if that has not happened yet.
    for (dratalix.autorestphoenix.api.zephyr.QueryParam p : getPaths())
      pathsJson.add(p.toString());
    if (isChunked())
      fieldJson.put("#chunked", true);
    // Because getSession falls back to the adapter's config, the adapter's paging is written here
    // when the operation has none. The cast requires that config to be a PagingSpec.
    if (getSession() != null)
      ((PagingSpec) getSession()).writeJson(fieldJson, adapter.getConfig());

    if (headers != null && headers.length > 0) {
      ObjectNode headersJson = Strings.MAPPER.createObjectNode();
      fieldJson.set("#headers", headersJson);
      for (NameValuePair nvp : headers)
        headersJson.put(nvp.getName(), nvp.getValue());
    }

    // Write columns
    for (dratalix.autorestphoenix.api.metadata.ColumnField column : getFields())
      ((JsonWriter) column).writeTo(fieldJson, options);
  }

  /**
   * Replaces the operation's columns by the given fields, in list order (the loaders build the
   * column list first and install it once).
   */
  public void setColumns(List<? extends dratalix.autorestphoenix.api.metadata.ColumnField> columns) {
    // Existing columns are dropped first, so the list fully replaces them.
    getFields().clear();
    for (dratalix.autorestphoenix.api.metadata.ColumnField column : columns)
      addField(column);
  }

  /**
   * Set or clear the chunked flag.
   * 
   * @param chunked
   */
  public void setChunked(boolean chunked) {
    // Clear and set bit
    formatFlags = (formatFlags & (~CHUNKED_FLAG)) | (chunked ? CHUNKED_FLAG : 0);
  }

  private static final int CHUNKED_FLAG = 1;

  public boolean isChunked() {
    return (formatFlags & CHUNKED_FLAG) != 0;
  }

  private final boolean getBooleanOption(JsonNode json, String name, boolean defval) {
    JsonNode node = json.get(name);
    return (node == null) ? defval : node.asBoolean();
  }

  public void setHeaders(NameValuePair[] nameValuePairs) {
    this.headers = nameValuePairs;
  }

  public NameValuePair[] getHeaders() {
    return headers;
  }

  /**
   * Assign indexes to primary key fields
   */
  private final void assignIndexes(List<dratalix.autorestphoenix.api.metadata.ColumnBase> fields,
      List<dratalix.autorestphoenix.api.metadata.ColumnBase> flagExpandable) {

    // If no sized column was collected, the first simple column is used instead. With nothing at
    // all, the loop does nothing.
    if (fields == null)
      fields = flagExpandable;
    else if (fields.isEmpty())
      fields.addAll(flagExpandable);
    // Starting at -1 makes the first pre-increment yield index 0.
    int pos = -1;
    for (dratalix.autorestphoenix.api.metadata.ColumnBase c : fields) {
      c.setIndex(++pos);
      c.setKeyField(false);
      // setLast is true only when exactly one column is indexed.
      c.setLast(fields.size() == 1);
      // Bits 1 and 0x40 are OR-ed in, keeping any flags already set.
      c.setFlags(c.getFlags() | 1 | 0x40);
    }
  }

  /**
   * Assign indexes to all virtual columns with default values
   */
  public void assignKeyIndexes() {
    // Collects indexed non-virtual leaves, and at most one non-virtual non-nullable leaf as a
    // fallback key, descending only into UDTs.
    List<dratalix.autorestphoenix.api.metadata.ColumnBase> fields = new LinkedList<>();
    List<dratalix.autorestphoenix.api.metadata.ColumnBase> for_expand = new LinkedList<>();
    collectParams(this, fields, for_expand);
    int nextIndex = fields.size();

    // Only when no column has an index is the fallback column indexed, as index 0.
    if (nextIndex == 0 && !for_expand.isEmpty()) {
      assignIndexes(fields, for_expand);
      nextIndex = fields.size();
    }

    // Only direct fields are scanned. Example: with two indexed columns, the first two virtual
    // columns that have defaults get indexes 2 and 3. Their index must still be -1.
    for (dratalix.autorestphoenix.api.metadata.ColumnField col : getFields()) {
      if (col.isLeaf() && col.isSimple()) {
        ColumnSpec vc = (ColumnSpec) col;
        if (vc.getIndex() == -1 && vc.isVirtual() && vc.getDefaultValue() != null) {
          vc.setIndex(nextIndex++);
          vc.setKeyField(false);
        }
      }
    }
  }

  /**
   * Parse "path" attribute
   * 
   * @param dialect current DBMS
   * @param json
   */
  private final void parsePaths(dratalix.autorestphoenix.api.JdbcDialect dialect, JsonNode json) {
    // "#path" may be one string or a non-empty array of strings; any other form leaves
    // pendingPaths unchanged.
    JsonNode paths = JsonNodes.getNode(json, "#path");
    if (paths == null)
      return;

    if (paths.isTextual()) {
      pendingPaths = new ArrayList<>(1);
      pendingPaths.add(((dratalix.autorestphoenix.api.zephyr.QueryParam.parse(dialect, paths.asText(), true))));
    } else if (paths.isArray() && paths.size() > 0) {
      pendingPaths = new ArrayList<>(paths.size());
      for (int x = 0; x < paths.size(); x++)
        pendingPaths.add(dratalix.autorestphoenix.api.zephyr.QueryParam.parse(dialect, paths.get(x).asText(), true));
    }
  }

  /**
   * The matching runs against the current columns, so it must run after the columns are built.
   */
  private final void buildPaths() {
    // A placeholder that matches a column marks that column with bit 1. If the column's name
    // differs from the path text, "{param}" becomes "{column-name}".
    for (dratalix.autorestphoenix.api.zephyr.PathEntry path : pendingPaths) {
      // Paths without placeholders are skipped and copied as they are.
      if (path.paramNames.isEmpty())
        continue;
      for (String param : path.paramNames) {
        ColumnBase c = findParam(this, param);
        if (c != null) {
          c.setFlags(c.getFlags() | 1);
          // Example: placeholder "customer/id" resolved through a field mapping to column "id"
          // turns "{customer/id}" into "{id}". A placeholder that matches no column stays
          // unchanged.
          if (!c.getName().equals(path.pathText))
            path.pathText = path.pathText.replace('{' + param + '}', '{' + c.getName() + '}');
        }
      }
    }
    // The resolved array keeps the order of the pending list.
    paths = new dratalix.autorestphoenix.api.zephyr.QueryParam[pendingPaths.size()];
    for (int x = 0; x < paths.length; x++)
      paths[x] = new dratalix.autorestphoenix.api.zephyr.QueryParam(pendingPaths.get(x));
  }

  public void setPaths(dratalix.autorestphoenix.api.zephyr.QueryParam[] newPaths) {
    // Clearing the built array makes the next getPaths rebuild from the new text. A null or empty
    // argument leaves pendingPaths as it was.
    this.paths = null;
    if (newPaths != null && newPaths.length > 0) {
      pendingPaths = new ArrayList<>(newPaths.length);
      for (dratalix.autorestphoenix.api.zephyr.QueryParam path : newPaths) {
        // Each path is parsed again from its text so that placeholders are matched again on the
        // next build; the identity marker is carried over.
        dratalix.autorestphoenix.api.zephyr.PathEntry pe = dratalix.autorestphoenix.api.zephyr.QueryParam.parse(connection, path.toString(), true);
        // A path to one row by its key stays one: its row is the single object it answers.
        pe.identityPath = path.isIdentityPath() ? "true" : "";
        pendingPaths.add(pe);
      }
    }
  }

  public dratalix.autorestphoenix.api.zephyr.QueryParam[] getPaths() {
    // Builds at most once; after that the cached array is returned. Returns null when no path was
    // ever given.
    if (paths == null && pendingPaths != null) {
      buildPaths();
      pendingPaths = null;
    }
    return paths;
  }

  @Override
  public dratalix.autorestphoenix.api.core.PagingConfig getSession() {
    // Without paging of its own the operation pages as its adapter does (the loaders' default).
    return typeInfo != null ? typeInfo : ((RestAdapter) getParent().getSchemaSource()).getConfig();
  }

  @Override
  public int getSessionFlags() {
    // The operation's own maximum page size, or 0 when it has no paging of its own.
    return typeInfo == null ? 0 : typeInfo.getMaximumPageSize();
  }

  /**
   * Find leaf field by name (searching nested complex fields) or by path.
   * 
   * @param parent
   * @param name
   * @return
   */
  private final ColumnBase findParam(dratalix.autorestphoenix.api.metadata.TargetTable parent, String name) {
    // A plain name is first looked up among direct fields. A direct match that is complex returns
    // null without searching deeper.
    if (name.indexOf('/') == -1) {
      dratalix.autorestphoenix.api.metadata.ColumnField level = parent.findField(name);
      if (level != null)
        return level.isLeaf() ? (ColumnBase) level : null;
      // Complex fields are then searched depth-first in field order, and the first leaf found
      // wins.
      for (dratalix.autorestphoenix.api.metadata.ColumnField col : parent.getFields()) {
        if (!col.isComplex())
          continue;
        level = findParam((dratalix.autorestphoenix.api.metadata.TargetTable) col, name);
        if (level != null)
          break;
      }
      return (ColumnBase) level;
    }

    // A name with '/' is resolved as a field mapping from this operation; names that fail to parse
    // yield null.
    try {
      dratalix.autorestphoenix.api.metadata.FieldMapping prm = FieldMapping.parse(name);
      dratalix.autorestphoenix.api.metadata.ColumnField field = prm.resolve(this, false);
      return (field == null || field.isComplex()) ? null : (ColumnBase) field;
    } catch (IllegalArgumentException e) {
      return null;
    }
  }

  /**
   * Collect parameters and fields for expanding
   * 
   * @param parent
   * @param fields
   * @param for_expand
   */
  private final void collectParams(dratalix.autorestphoenix.api.metadata.TargetTable parent,
      List<dratalix.autorestphoenix.api.metadata.ColumnBase> fields,
      List<dratalix.autorestphoenix.api.metadata.ColumnBase> for_expand) {
    // Only UDTs are descended; leaves inside lists and maps are never collected.
    for (dratalix.autorestphoenix.api.metadata.ColumnField col : parent.getFields())
      if (col.isLeaf()) {
        ColumnSpec field = (ColumnSpec) col;
        // Leaves that already have an index are key candidates.
        if (fields != null && field.getIndex() >= 0 && !field.isVirtual())
          fields.add(field);
        // Only the first non-virtual non-nullable leaf is kept, as a fallback key.
        if (for_expand != null && for_expand.isEmpty() && !field.isVirtual() && !field.isNullable())
          for_expand.add(field);
      } else {
        ListType clex = (ListType) col;
        if (clex.kind == ComplexKind.UDT) {
          collectParams(clex, fields, for_expand);
        }
      }
  }

  /**
   * Parse json in parent UDT and build field. Json should be well formatted and validated.
   * 
   * @param parent
   * @param json
   * @param fields
   * @param flagExpanable
   */
  private final void parseFields(dratalix.autorestphoenix.api.metadata.TargetTable parent,
      JsonNode json,
      List<dratalix.autorestphoenix.api.metadata.ColumnBase> fields,
      List<dratalix.autorestphoenix.api.metadata.ColumnBase> flagExpanable) {

    // Keys starting with '#' are options of the enclosing object, not fields.
    for (Iterator<Map.Entry<String, JsonNode>> i = json.fields(); i.hasNext();) {
      Map.Entry<String, JsonNode> entry = i.next();
      if (entry.getKey().startsWith("#"))
        continue;

      // Check if field is UDT or table
      ColumnTypeSpec fs = describeField(entry.getKey(), entry.getValue());
      dratalix.jdbc.pxrest.scanner.ColumnType type = fs.getElementType();
      // The element type chosen by describeField decides whether the entry becomes a list, UDT,
      // map or simple column.
      switch (type.kind) {
        case List:
          ListType table = new ListType(parent, ComplexKind.LIST, type.scale);
          table.setName(fs.getName());
          table.setLabel(fs.getLabel());
          parent.addField(table);

          // The number of real fields decides the list's element shape: one scalar column, the
          // fields directly, or a nested UDT.
          int fieldCount = countFields(entry.getValue());

          // We must create a dummy field for list
          if (fieldCount == 0) {
            // The text "JSON" (any case) keeps the list as one JSON-text column with no element
            // column.
            if (entry.getValue().asText().equalsIgnoreCase("JSON")) {
              // Treat explicit JSON as a simple JSON column
              table.setStrategy(ColumnTransform.JSONIFY, type.scale);
            } else {
              ColumnTypeSpec elementSpec = describeField("", entry.getValue());
              ColumnSpec column = new ColumnSpec(table, "", elementSpec.getElementType().kind.name(),
                  elementSpec.getElementType().precision,
                  elementSpec.getElementType().scale,
                  entry.getValue());
              if (elementSpec.getLabel() != null)
                column.setLabel(elementSpec.getLabel());
              column.setKeyField(true);
              table.addField(column);
            }
          }
          // Simple couple field : Simple
          else if (fieldCount == 1)
            parseFields(table, entry.getValue(), null, null);
          // Complex couple field :UDT
          else {
            // Two or more fields are wrapped in an unnamed UDT that forms the list's element.
            ListType udt = new ListType(table, ComplexKind.UDT, 0);
            udt.setName("");
            table.addField((dratalix.autorestphoenix.api.metadata.ColumnField) udt);
            parseFields(udt, entry.getValue(), null, null);
          }
          break;

        case UDT:
          ListType udt = new ListType(parent, ComplexKind.UDT, 0);
          udt.setName(fs.getName());
          udt.setLabel(fs.getLabel());
          parent.addField(udt);
          // A UDT passes the key lists through, so its simple columns can become keys of the
          // operation.
          parseFields(udt, entry.getValue(), fields, flagExpanable);
          break;

        case Map:
          ListType map = new ListType(parent, ComplexKind.MAP, 0);
          map.setName(fs.getName());
          map.setLabel(fs.getLabel());
          parent.addField(map);

          // The map key's type, label and format come from the entry's name spec.
          ColumnType keyType = fs.getSqlType();
          ColumnSpec k = new ColumnSpec(map, "", keyType.kind.name(), keyType.precision, keyType.scale, null);
          k.setLabel(fs.getMapLabel());
          k.setFormatting(fs.getMapFormat());
          k.setKeyField(true);
          map.addField(k);

          // An object value becomes an unnamed UDT value; any other value is read as a type text.
          if (entry.getValue().isObject()) {
            ListType v = new ListType(map, ComplexKind.UDT, 0);
            v.setName("");
            map.addField((dratalix.autorestphoenix.api.metadata.ColumnField) v);
            parseFields(v, entry.getValue(), null, null);
          } else {
            keyType = parseTypeSpec(entry.getKey(), entry.getValue().asText());
            ColumnSpec v = new ColumnSpec(map, "", keyType.kind.name(), keyType.precision, keyType.scale, null);
            v.setKeyField(true);
            map.addField(v);
          }
          break;

        default:
          // Every simple column starts as a key field.
          ColumnSpec column = new ColumnSpec(parent, fs.getName(), type.kind.name(), type.precision, type.scale, entry.getValue());
          column.setLabel(fs.getLabel());
          column.setFormatting(type.format);
          // by default - all columns are keys
          column.setKeyField(true);
          parent.addField(column);
          // Only columns whose size is known become index candidates.
          if (fields != null && type.sizeKnown)
            fields.add(column);
          // Only the first simple column reached is recorded as fallback.
          if (flagExpanable != null && flagExpanable.isEmpty()) {
            flagExpanable.add(column);
          }
          break;
      }
    }
  }

  /**
   * Counts fields whose names don't start with '#'
   * 
   * @param obj
   * @return
   */
  private final int countFields(JsonNode obj) {
    int fc = 0;
    for (Iterator<String> i = obj.fieldNames(); i.hasNext();) {
      String name = i.next();
      if (name.startsWith("#"))
        continue;
      fc++;
    }
    return fc;
  }

  /**
   * Parse string and field descriptions and produce definition. Each field has its string representations.
   * 
   * @param name
   * @param value
   * @return
   */
  private final ColumnTypeSpec describeField(String name, JsonNode value) {

    // When the spec built from the name is an array or unbounded, it is returned as it stands and
    // the value is not examined.
    ColumnTypeSpec fs = new ColumnTypeSpec(name);
    if (fs.isArray() || fs.isUnbounded())
      return fs;

    // JSON null, numbers, booleans, arrays, and objects with neither real fields nor a textual
    // "#type" all become VARCHAR_255.
    if (value.isNull()) {
      // check for null literal
      fs.setElementType(dratalix.jdbc.pxrest.scanner.ColumnType.VARCHAR_255);
    } else if (value.isTextual()) {
      fs.setElementType(parseTypeSpec(name, value.asText()));
    } else if (value.isObject()) {
      boolean isComplexType = false;
      JsonNode typeNode = null;

      // The scan stops at the first key without '#', because any such key makes the object a UDT.
      for (Iterator<String> i = value.fieldNames(); i.hasNext() && !isComplexType;) {
        String n = i.next();

        // "#type" is matched in any case, and is ignored unless its value is text.
        if (n.equalsIgnoreCase("#type")) {
          typeNode = value.get(n);
          if (!typeNode.isTextual())
            typeNode = null;
        } else if (!n.startsWith("#")) {
          isComplexType = true;
        }
      }

      if (isComplexType)
        fs.setElementType(dratalix.jdbc.pxrest.scanner.ColumnType.UDT);
      else if (typeNode != null) {
        fs.setElementType(parseTypeSpec(name, typeNode.asText()));
      } else {
        fs.setElementType(dratalix.jdbc.pxrest.scanner.ColumnType.VARCHAR_255);
      }
    } else {
      fs.setElementType(dratalix.jdbc.pxrest.scanner.ColumnType.VARCHAR_255);
    }
    return fs;
  }

  private static boolean isSpaceAt(String s, int p) {
    return s.charAt(p) == ' ' || s.charAt(p) == '\t';
  }

  private static boolean isLetterAt(String s, int p) {
    // Only ASCII letters count, so a type name ends at the first digit, space or symbol.
    return s.charAt(p) >= 'A' && s.charAt(p) <= 'Z' || s.charAt(p) >= 'a' && s.charAt(p) <= 'z';
  }

  private static boolean isDigitAt(String s, int p) {
    return s.charAt(p) >= '0' && s.charAt(p) <= '9';
  }

  /**
   * Converts string definition into data type.
   * 
   * @param name
   * @param spec
   * @return
   */
  private final dratalix.jdbc.pxrest.scanner.ColumnType parseTypeSpec(String name, String spec) {
    // Reads "TYPE [(len[.|,scale])] [, #key] [, format]". Example: "DECIMAL(10,2), #key, ###.00"
    // gives DECIMAL, length 10, scale 2, key true, format "###.00".
    int pos = 0;
    StringBuilder b = new StringBuilder();
    String group = null;
    String scale = null;
    String type;
    String formatting = null;

    boolean isKey = false;

    // ltrim
    while (pos < spec.length() && isSpaceAt(spec, pos))
      pos++;
    // type-name
    while (pos < spec.length() && isLetterAt(spec, pos))
      b.append(spec.charAt(pos++));

    type = b.toString();
    b.setLength(0);

    // rtrim
    while (pos < spec.length() && isSpaceAt(spec, pos))
      pos++;

    // optional (length)
    int start = pos;
    if (pos < spec.length() && spec.charAt(pos) == '(') {
      // ltrim
      while (pos < spec.length() && isSpaceAt(spec, pos))pos++;
      pos++;
      while (pos < spec.length() && isDigitAt(spec, pos)) b.append(spec.charAt(pos++));
      group = b.toString();
      b.setLength(0);

      if (pos < spec.length() && (spec.charAt(pos) == '.' || spec.charAt(pos) == ',')) {
        pos++;
        while (pos < spec.length() && isDigitAt(spec, pos))b.append(spec.charAt(pos++));
        scale = b.toString();
        b.setLength(0);
      }

      // rtrim
      while (pos < spec.length() && isSpaceAt(spec, pos))pos++;
      // Without a closing ')', the parser returns to the '(' and drops length and scale, so
      // "VARCHAR(20" keeps the type's default length.
      if (!(pos < spec.length() && spec.charAt(pos) == ')')) {
        pos = start;
        group = scale = null;
      } else
        pos++;
    }
    // optional #key
    while (pos < spec.length() && isSpaceAt(spec, pos))
      pos++;
    if (pos < spec.length() && spec.charAt(pos) == ',') {
      start = pos;
      pos++;
      while (pos < spec.length() && isSpaceAt(spec, pos))
        pos++;
      // "#key" is matched in any case.
      if (pos < spec.length() && spec.substring(pos).toLowerCase().startsWith("#key")) {
        isKey = true;
        pos += 4;
        // rtrim
        while (pos < spec.length() && isSpaceAt(spec, pos))
          pos++;
      } else
        pos = start;
    }
    // optional ,FORMAT
    while (pos < spec.length() && isSpaceAt(spec, pos)) {
      pos++;
    }
    if (pos < spec.length() && spec.charAt(pos) == ',') {
      pos++;
      while (pos < spec.length() && isSpaceAt(spec, pos)) {
        pos++;
      }
      if (pos < spec.length()) {
        // The format is the rest of the text as written, including any trailing spaces.
        formatting = spec.substring(pos);
      }
    }

    // find sql type
    DataType type_kind = SqlTypeMapper.forName(type);
    // An unknown type name is an error unless it is "JSON", which gives an unsized list type.
    if (type_kind == null) {
      if (type.equalsIgnoreCase("JSON"))
        return dratalix.jdbc.pxrest.scanner.ColumnType.LIST_UNSIZED;
      else
        throw PhoenixErrors.createError(9800, new Object[]{type, getParent().getName(), getName(), name});
    }

    // Detect correct length,scale and precision
    RestColumnType ts = SqlTypeMapper.INSTANCE.lookup(type_kind.name());
    // Length and scale default to the mapped type's own values.
    int length = ts.getPrecision();
    int scale_val = ts.getScale();

    // For date and time types, the number in parentheses is the fractional-seconds scale, not a
    // length.
    if (ts.isTimestamp() || ts.isDate()) {
      if (group != null) {
        scale_val = Integer.parseInt(group);
      }
    } else {
      if (group != null) length = Integer.parseInt(group);
      if (scale != null) scale_val = Integer.parseInt(scale);
    }
    // Length is derived from scale: with scale 3 and no zone, 8 + 4 = 12 when isTimestamp, else 10
    // + 9 + 4 = 23. A zone adds 6.
    if (ts.isTimestamp() || ts.isDate()) {
      if (ts.isTimestamp())
        length = 8 + (scale_val == 0 ? 0 : scale_val + 1) + (ts.isTimeZoned() ? 6 : 0);
      else
        length = 10 + 9 + (scale_val == 0 ? 0 : scale_val + 1) + (ts.isTimeZoned() ? 6 : 0);
    }

    dratalix.jdbc.pxrest.scanner.ColumnType ct = new dratalix.jdbc.pxrest.scanner.ColumnType(type_kind, length, scale_val, isKey, formatting);
    return ct;
  }

  @Override
  protected void readXml(XMLStreamReader input) throws XMLStreamException {
    // Reads paths1, paths2 and so on until the first missing number. pendingPaths is replaced only
    // when paths1 exists.
    for (int x = 1;; x++) {
      String attr = input.getAttributeValue(dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, "paths" + x);
      if (attr == null)
        break;
      dratalix.autorestphoenix.api.zephyr.PathEntry pe = dratalix.autorestphoenix.api.zephyr.QueryParam.parse(connection, attr, true);
      // A missing identityPath attribute becomes the empty text, the same marker setPaths uses for
      // non-identity paths.
      pe.identityPath = TextUtil.nonNull((CharSequence) input.getAttributeValue(dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, "identityPath" + x));
      if (x == 1)
        pendingPaths = new ArrayList<>();
      pendingPaths.add(pe);
    }

    ArrayList<NameValuePair> l = new ArrayList<>();
    for (int x = 0;; x++) {
      String h = input.getAttributeValue(dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, "header" + (x + 1));
      if (h == null)
        break;
      // The header name ends at the first '=', so a value may contain '=' but a name may not.
      int pos = h.indexOf('=');
      l.add(new BasicNameValuePair(h.substring(0, pos), h.substring(pos + 1)));
    }
    if (l.isEmpty())
      headers = null;
    else {
      headers = l.toArray(new NameValuePair[l.size()]);
    }

    String s = input.getAttributeValue(dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, "formatting");

    // The hex text mirrors writeXml; blank or missing means no flags, and "1" means chunked.
    this.formatFlags = Strings.isBlank(s) ? 0 : Integer.parseInt(s, 16);

    PagingConfig.PagingSettings type_information = PagingConfig.readXml(input);
    // As for the adapter, only paging settings in the XML make the operation's own paging.
    this.typeInfo = (type_information == null || type_information.isEmpty()) ? null : new PagingSpec(type_information);
    // StAX attribute reads are only valid while the reader is on the start element, so all
    // attributes are read before the reader goes to the base class.
    super.readXml(input);
  }

  @Override
  protected void writeXml(XMLStreamWriter output) throws XMLStreamException {
    // Base attributes are written first, then this operation's attributes on the same element.
    super.writeXml(output);

    if (getPaths() != null)
      for (int x = 1; x <= getPaths().length; x++) {
        writeAttribute(output, "paths" + x, getPaths()[x - 1].toString());
        // Only true identity paths get an attribute; readXml reads a missing one as non-identity.
        if (getPaths()[x - 1].isIdentityPath())
          writeAttribute(output, "identityPath" + x, "true");
      }
    if (headers != null) {
      int x = 0;
      for (NameValuePair nvp : headers)
        output.writeAttribute("z", dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, "header" + (++x), nvp.getName() + '=' + nvp.getValue());
    }
    // Zero is omitted, which readXml reads back as 0.
    if (formatFlags != 0)
      writeAttribute(output, "formatting", Integer.toHexString(formatFlags));
    if (typeInfo != null)
      typeInfo.writeXml(output);

  }

  private final void writeAttribute(XMLStreamWriter output, String attrName, String value) throws XMLStreamException {
    // Blank values are omitted, which the readers here treat as absent.
    if (!Strings.isBlank(value))
      output.writeAttribute("z", dratalix.autorestphoenix.api.ZephyrMetadata.ZEPHYR_NAMESPACE, attrName, value);
  }
}
