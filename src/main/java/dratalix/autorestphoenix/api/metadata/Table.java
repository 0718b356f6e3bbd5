/*
 * Holds one table's columns with lookups by position, name and column record, plus the key columns
 * in key order, and derives flag bits from its definition. setColumns must run before the column
 * getters, since it creates every array and map they read. A table built with a source catalog
 * takes its fallback key from that catalog's mapping, and getKey prefers a key assigned later.
 * getIncludedNames is a static helper that turns a schema.table filter into the table names
 * selected for one schema.
 */
package dratalix.autorestphoenix.api.metadata;

import static dratalix.autorestphoenix.api.PhoenixErrors.createError;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import dratalix.autorestphoenix.sql.SqlException;

public class Table extends AbstractTable {

  static String   revision = "$Revision: #5 $";

  final DefinitionBase definition;

  MetaComplex source; // the catalog it is defined in.

  final Service database;

  private MetadataField[]             columns;

  private Map<String, MetadataField>  columnsByName;

  /**
   * Keyed by each column's record, so two columns sharing a record leave only the later one here.
   */
  private Map<ColumnBase, MetadataField>  columnsByKey;

  /**
   * Key columns indexed by primary ordinal; empty when no column has one.
   */
  private MetadataField[]             orderedColumns;

  private Table parent;

  final ColumnTransform               options;

  /**
   * Set only by the constructor that takes a source, from its mapping; null otherwise.
   */
  final FieldMapping               baseKey;

  /**
   * Explicit key assigned after construction; when set it overrides baseKey in getKey.
   */
  FieldMapping                     key;

  /** The complex this table is unwound from, if any. */
  TargetTable                      target;

  /**
   * Create a new table.
   */
  public Table(final String name, final Service db, final DefinitionBase def, final ColumnTransform options) {
    super.name = name;
    this.database = db;
    this.definition = def;
    this.source = null;
    this.parent = null;
    this.baseKey = null;
    this.key = null;
    this.options = options;
  }

  public Table(final String name, final Service db, final DefinitionBase def, final MetaComplex source, final ColumnTransform options) {
    super.name = name;
    this.database = db;
    this.definition = def;
    this.source = source;
    this.parent = null;
    // source must be non-null here, since its mapping is read at once.
    this.baseKey = this.source.getMapping();
    this.key = null;
    this.options = options;
  }

  public void setColumns(final List<MetadataField> newColumns) {
    // resize the column array and save a pointer to each field
    final int size = newColumns.size();
    this.columnsByName = new HashMap<String, MetadataField>(size + 10);
    this.columnsByKey = new HashMap<ColumnBase, MetadataField>(size + 10);
    // Counts columns whose primary ordinal is not -1; -1 marks a non-key column.
    int primaryCount = 0;

    columns = new MetadataField[size];
    newColumns.toArray(columns);

    // count the key fields and index the columns
    for (int c = 0; c < size; ++c) {
      MetadataField column = columns[c];
      if (column.getPrimaryOrdinal() != -1) {
        ++primaryCount;
      }
      // A duplicate name leaves the later column in the map, though both stay in columns.
      this.columnsByName.put(column.getName(), column);
      this.columnsByKey.put(column.getRecord(), column);
    }

    this.orderedColumns = new MetadataField[primaryCount];

    for (int c = 0; c < size; ++c) {
      final MetadataField column = columns[c];
      final int primaryOrdinal = column.getPrimaryOrdinal();
      if (primaryOrdinal != -1) {
        // Each key column lands at its ordinal, so ordinals must run from 0 to primaryCount-1
        // without gaps or repeats. Example: A(-1), B(1), C(0) gives primaryCount 2 and
        // orderedColumns [C, B].
        orderedColumns[primaryOrdinal] = column;

        // short circuit if this is the only key field
        if (orderedColumns.length == 1) {
          // With a single key column the array is already full, so the scan stops.
          break;
        }
      }
    }
  }

  public Context getKind() {
    return database.context;
  }

  public Service getDatabase() {
    return database;
  }

  public int getColumnCount() {
    return columns.length;
  }

  public MetadataField getColumn(int i) {
    return columns[i];
  }

  public MetadataField[] getColumns() {
    return columns;
  }

  public MetadataField getColumnByName(final String name) {
    return columnsByName.get(name);
  }

  public MetadataField getColumnByKey(final ColumnBase key) {
    return columnsByKey.get(key);
  }

  /**
   * oldName must be present; columns and columnsByKey need no update because they hold the same
   * field object, whose name changes in place.
   */
  public void renameColumn(final String oldName, final String newName) {
    final MetadataField column = columnsByName.remove(oldName);
    column.name = newName;
    columnsByName.put(newName, column);
  }

  @Override
  public int getColumnIndex(final String columnName) throws SqlException {

    final MetadataField field = getColumnByName(columnName);

    if (field == null) {
      throw createError(421, columnName);
    }

    // Returns the field's own index, not its position in columns; an unknown name raised error 421
    // above.
    return field.getIndex();
  }

  public MetadataField[] getKeyColumns() {

    return this.orderedColumns;
  }

  /**
   * Combines definition flags with this column's record: 1 when the definition is primary, 8 when
   * the record is a unique key and the definition indexed, 4 when the record is a foreign key and
   * the definition not-null. Example: primary, indexed definition with a unique-key record gives
   * 1|8 = 9.
   */
  public int getColumnFlags(int i) {
    final ColumnBase record = this.columns[i].getRecord();

    int flags = 0;

    if (this.definition.isPrimary()) {
      flags = 1;
    }
    if (record.isUniqueKey() && this.definition.isIndexed()) {
      flags |= 8;
    }
    if (record.isForeignKey() && this.definition.isNotNull()) {
      flags |= 4;
    }
    return flags;
  }

  /**
   * Same bits from the definition alone, plus 2 for unique; e.g. primary and not-null gives 1|4 =
   * 5.
   */
  public int getFlags() {
    int flags = 0;

    if (this.definition.isPrimary()) {
      flags = 1;
    }
    if (this.definition.isUnique()) {
      flags |= 2;
    }
    if (this.definition.isIndexed()) {
      flags |= 8;
    }
    if (this.definition.isNotNull()) {
      flags |= 4;
    }
    return flags;
  }

  public DefinitionBase getDefinition() {
    return definition;
  }

  /**
   * Equal only with the same table name, definition name and column count and each column matching
   * the one at the same position, so reordered columns count as different.
   */
  public boolean isSameAs(final Table other) {

    if (!(this.name.equals(other.name) && this.definition.name.equals(other.definition.name) && this.columns.length == other.columns.length)) {

      return false;
    }

    for (int i = 0; i < this.columns.length; ++i) {
      if (!this.columns[i].isSameField(other.columns[i])) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String getName3() {
    return definition.getName();
  }

  @Override
  public SchemaSource getTypeInfo() {
    return database.context.getSource();
  }

  public boolean hasCatalog() {
    return source != null;
  }

  public MetaComplex getCatalog() {
    return source;
  }

  public Table getParent() {
    return parent;
  }

  public void setParent(Table parent) {
    this.parent = parent;
  }

  public String getSchemaName() {
    return definition.schemaName;
  }

  public ColumnTransform getOptions() {
    return options;
  }

  public FieldMapping getKey() {
    // Falls back to baseKey, which is null for tables built without a source.
    return key == null ? baseKey : key;
  }

  public FieldMapping getExplicitKey() {
    return key;
  }

  /**
   * The table names the filter ("s.t,s2.t2,...") gives for schema db, compared without case;
   * null when the filter is empty or takes all of db ("db", "db.*" or "*").
   */
  public static HashSet<String> getIncludedNames(String db, String filter) {
    if (filter == null || filter.trim().isEmpty()) {
      return null;
    }
    HashSet<String> names = new HashSet<String>();
    // Example for db SALES with filter "sales.orders, hr.staff, sales.items": hr.staff is skipped
    // and the result is {orders, items}; an entry with no dot, such as sales, selects all of that
    // schema.
    for (String entry : filter.split(",")) {
      entry = entry.trim();
      int dot = entry.indexOf('.');
      String schema = dot < 0 ? entry : entry.substring(0, dot);
      String table = dot < 0 ? "*" : entry.substring(dot + 1);
      // A bare * or any *.x entry selects everything, even after names were collected.
      if (schema.equals("*")) {
        return null;
      }
      if (schema.equalsIgnoreCase(db)) {
        if (table.equals("*")) {
          return null;
        }
        // Table names keep their case in the set; only the schema part is compared without case.
        names.add(table);
      }
    }
    // An empty set, not null, when no entry names db, meaning nothing is selected.
    return names;
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    StringBuilder result = new StringBuilder();
    // Produces db.table [definition], adding the key label and options only for tables with a
    // source; e.g. svc.orders [Order].
    result.append(database.name).append('.').append(super.name).append(" [");
    result.append(definition.name);
    if (source != null) {
      if (getKey() != null) {
        result.append(' ').append(getKey().getLabel());
      }
      if (options != null) {
        result.append(' ').append(options.toString());
      }
    }
    result.append(']');
    return result.toString();
  }
}
