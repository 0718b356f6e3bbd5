/*
 * Translates a SchemaSource into a Context. build walks the source tables and turns each table
 * that is not excluded into a named Service. The Service's tables and columns come from a
 * MetaFamily tree that buildTable walks. After that, tables that share a definition are linked as
 * child relationships. The three with-methods must run before build, because build reads the
 * source, the MetaDatabase log and driver info, and the naming flags they store. Per-table state
 * is kept in fields and cleared after each table. Protected hooks such as isExcluded,
 * alternateName and relationshipsOf let subclasses change the defaults.
 */
package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.parser.Keywords;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.type.TypeInfo;
import dratalix.autorestphoenix.api.type.DataType3;

/**
 * The extensible builder for metadata translations. Translations
 * from a {@link SchemaSource} to a {@link Context} are created
 * here.
 * 
 * @see Identified
 *
 */
public class MetaMapBuilder 
implements Identified
{
/**
 * Set by withSource; build reads its tables through getTableCount and getTable.
 */
protected SchemaSource	source;
protected MetaDatabase      context;
protected Context		result;
protected ConnectionProperties      		properties;
/**
 * Driver type map taken from the source's database in withSource; it supplies the column types for
 * generated position and JSON columns.
 */
protected DataType3<?>	   		typeMapper;
    /**
     * Taken from the MetaDatabase in withContext; build and buildTable use it without a null
     * check, so withContext must run before build.
     */
    AsyncLogBuilder 			log;


/*
 * Public Overrides
 */
public MetaMapBuilder withSource(SchemaSource source) {
    this.source = source;
    // The source must have a database with a driver, or this line fails.
    this.typeMapper = source.getDatabase().getDriver().getTypeMap();
    return this;
}

public MetaMapBuilder withContext(MetaDatabase database) {
    this.context = database;
    this.log = database.getLog();
    return this;
}

public MetaMapBuilder withProperties(ConnectionProperties properties) {
    final String hint, zone;

    this.properties = properties;
    this.uppercaseIdentifiers = properties.getBoolean("uppercaseidentifiers");
    this.useIntegrationNames = properties.getBoolean("useintegrationnames");
    this.mapSystemColumnNames = properties.getBoolean("mapsystemcolumnnames");
    this.specialCharBehavior = properties.getInteger("specialcharbehavior");
    // An empty keywordconflictsuffix is stored as null, which turns off the keyword suffix in
    // avoidKeyword and uniqueIdentifier; an empty positionname falls back to position.
    hint = properties.getString("keywordconflictsuffix");
    this.keywordConflictSuffix = Strings.isEmpty(hint) ? null : hint;
    zone = properties.getString("positionname");
    this.positionName = Strings.isEmpty(zone) ? "position" : zone;
    return this;
}

/**
 * Subclass hook; does nothing by default.
 */
public void beforeBuild(AbstractSession session) {}

/**
 * Null keeps the ordinary name; putNames uses a non-null result only when mapSystemColumnNames is
 * set.
 */
protected String alternateName(ColumnField member) {
    return null;
}

protected boolean isMappingEnabled() {
    return true;
}

/**
 * When a subclass returns true, build first calls addInheritedColumns for each source table that
 * has columns, before any Service is made.
 */
protected boolean isDialectSpecific() {
    return false;
}

/**
 * Anything added to result here makes groups non-empty, which makes build skip later tables that
 * have no columns.
 */
protected void addInheritedColumns(AbstractSession session, AbstractSchemaBuilder element, List<Service> result) {}

/**
 * Builds one Service per source table that is not excluded, then the relationships across all
 * groups. It needs withSource, withContext and withProperties first. The per-table fields of this
 * builder are shared, so only one build may run at a time.
 */
public Context build(AbstractSession session) {
    Context context;
    MapDatabase info;
    int count;
    SchemaMapping schema;
    ArrayList<Table> resources;
    MetaFamily root;
    ArrayList<Link> relationships;				
    List<Service> groups;

    // Also kept in the field, because addRelationships passes this.result into each Link.
    context = this.result = new Context(this.context,this.source,this.properties);
    info = this.context.driverInfo;

    relationships = new ArrayList<Link>();				
    count = source.getTableCount();
    groups = new ArrayList<Service>(count);
    // Service names go into this local set, not the usedNames field. It is seeded with reserved
    // schema names, so a table named exactly PUBLIC without a mapped schema name becomes PUBLIC_1.
    HashSet<String> usedNames = new HashSet<String>();
    usedNames.add("INFORMATION_SCHEMA");
    usedNames.add("SYSTEM_LOBS");
    usedNames.add("PUBLIC");
    if(isDialectSpecific()) {
        for (int i = 0; i < count; i ++) {
            AbstractSchemaBuilder table;

            table = source.getTable(i);
            if(table.getColumnCount() > 0) {
                    addInheritedColumns(session, table, groups);
            }
        }
    }

    for (int i = 0; i < count; i ++) {
            AbstractSchemaBuilder table;

            table = source.getTable(i);
            // Driver info may be absent; then schema stays null and the table name goes through
            // uniqueIdentifier.
            schema = (null == info ? null : info.getSchema(((MetadataItem) table).name));
            if (isExcluded(table)) continue;
            // While groups is still empty, a table with no columns is kept; after that, such
            // tables are skipped.
            if ((false == groups.isEmpty()) && (0 == table.getColumnCount())) continue;
            Service group = null;
            String dialectName = session.getDialect().getUrl().toUpperCase();
            if (((MetadataItem) table).name.equals(dialectName)) {
                int k, tn;
                tn = groups.size();
                k = 0;
                while(k < tn && group == null) {
                    Service group0 = groups.get(k);
                    if (!group0.isLoaded() && ((MetadataItem) group0).name.equals(dialectName)) {
                        group = groups.get(k);
                    }
                    k++;
                }
            }

            final Service result = new Service(context,table,table.isDerived());
            // Without a mapped schema name, the table name is made unique against usedNames with
            // compact set. For example, a second ORDERS becomes ORDERS_1.
            if(schema == null || schema.getName() == null ) {
                ((MetadataItem) result).name = uniqueIdentifier(this, tableNameOf(table), usedNames, true);    
            }else {
                ((MetadataItem) result).name = schema.getName();// use the name of schema as table's name
            }
            groups.add(result);
            // Replaced for each table; it maps each persistent column and its nested members to
            // the name they will use.
            this.columnNames = this.collectNames(table);
            // The children of this root become the tables of the Service in buildTable.
            root = new MetaFamily(this,result, schema);
            // Positions are assigned for the key columns first, then for
            //  the pending groups; afterwards both are marked in the same order.
 
            for (DefinitionBase column : table.keyColumns()) {
                MetaFamily node;
 
                node = this.nodesByElement.get(column);
                if (null != node) {
                    // This pass names nodes against the shared usedNames field with ordinal -1;
                    // markPositions later passes real ordinals with a fresh name set per node.
                    node.assignName(this.usedNames, -1);
                }
            }
            for (LinkedList<MetaFamily> group0 : this.pendingGroups) {
                for (MetaFamily node : group0) {
                    node.assignName(this.usedNames, -1);
                }
            }
            for (DefinitionBase column : table.keyColumns()) {
                MetaFamily node;
 		
                node = this.nodesByElement.get(column);
                if (null != node) {
                    this.markPositions(node);
                }
            }
            for (LinkedList<MetaFamily> group0 : this.pendingGroups) {
                for (MetaFamily node : group0) {
                    this.markPositions(node);
                }
            }
            // Nested members become tables of their own inside buildTable, so resources can hold
            // more entries than root.children.
            resources = new ArrayList<Table>(root.children.size());
            for (MetaFamily column : root.children) {
                buildTable(column,result,resources,session);
            }
            String pname = (this.uppercaseIdentifiers ? this.positionName.toUpperCase() : this.positionName);
            String suffix = wordSeparator + pname;
            
            HashMap<String, LinkedList<MetadataField>> orderMap = new HashMap<String, LinkedList<MetadataField>>();
            for(Table table0: resources) {
                for(MetadataField mField: table0.getColumns()) {
                    if(mField.isReadOnly()) {
                        // Read-only fields are grouped by the text before the last
                        // separator-plus-position-name. For example, ITEMS_position and
                        // TAGS_position fall under ITEMS and TAGS; a read-only field without that
                        // suffix goes under the empty key.
                        int in=((MetadataItem) mField).name.lastIndexOf(suffix);
                        String key = (in<0? "":((MetadataItem) mField).name.substring(0,in));
                        LinkedList<MetadataField> orderedNames = orderMap.get(key);
                        if(orderedNames == null) {
                            orderedNames = new LinkedList<MetadataField>();
                            orderMap.put(key, orderedNames);
                        }
                        orderedNames.add(mField);
                    }
                }
                for(Map.Entry<String,LinkedList<MetadataField>> entry: orderMap.entrySet()) {
                    LinkedList<MetadataField> orderedNames = entry.getValue();
                    // A group of more than one field gets numbered names. Two fields under ITEMS
                    // in table ORDERS become ITEMS_position_1 and ITEMS_position_2, while a single
                    // one stays ITEMS_position. Under the empty key, or a key equal to the table
                    // name, the prefix is dropped, giving position or position_1, position_2.
                    boolean numbering = (orderedNames.size() != 1);
                    int origLen;
                    int order = 1;
                    StringBuilder stringBuilder = new StringBuilder();
                    String prefix = entry.getKey();
                    if(!(prefix.equals(((MetadataItem) table0).name)) && !prefix.isEmpty()) {
                        stringBuilder.append(prefix).append(wordSeparator);
                    }
                    stringBuilder.append(pname);
                    String newName = null;
                    if(numbering) {
                        stringBuilder.append(wordSeparator);
                        origLen = stringBuilder.length();
                    }else {
                        origLen = stringBuilder.length();
                    }
                    for(MetadataField namedColumn : orderedNames) {
                        if(numbering)stringBuilder.setLength(origLen);
                        if(numbering)stringBuilder.append(order++);
                        
                        newName= stringBuilder.toString();
                        if((!((MetadataItem) namedColumn).name.equals(newName)) &&  //Avoid 'renaming' position to an existing but unused column
                                table0.getColumnByName(newName) == null) {
                            table0.renameColumn(((MetadataItem) namedColumn).name,newName);
                        }
                    }
                }
                // Cleared per table, so one group never mixes fields from different tables.
                orderMap.clear();
            }
            // At FINEST level this dumps the Service, then each table and each of its columns,
            // between two rule lines.
            if(this.log.isFinest()) {
                this.log.reset();
                this.log.appendText(" ________________________________________________________________________________");
                this.log.logMessage(Level.FINEST,"MetaMapBuilder");
                this.log.reset();
                this.log.appendText("]");
                this.log.logMessage(Level.FINEST,"MetaMapBuilder");
                this.log.reset();
                this.log.appendText("] ").appendText(result.toString());
                this.log.logMessage(Level.FINEST,"MetaMapBuilder");
                for(Table table0: resources)   {
                    this.log.reset();
                    this.log.appendText("]   ").appendText(table0.toString());
                    this.log.logMessage(Level.FINEST,"MetaMapBuilder");
                    for(MetadataField mField: table0.getColumns()) {
                        this.log.reset();
                        this.log.appendText("]     ").appendText(mField.toString());
                        this.log.logMessage(Level.FINEST,"MetaMapBuilder");
                    }
                }
                this.log.reset();
                this.log.appendText("]________________________________________________________________________________");
                this.log.logMessage(Level.FINEST,"MetaMapBuilder");
            }
            result.setResources(resources);
            // Operations are set only when the Service runs this loader. The default
            // relationshipsOf returns null, so nothing is set unless a subclass overrides it.
            result.setLoader(new Runnable() {

                @Override
                public void run() {
                    List<Operation> relationships = relationshipsOf(result);
                    if (null != relationships)
                        result.setOperations(relationships);
                }
            });
            // Resetting the per-table fields here lets the next table start with empty name and
            // node state.
            this.usedNames.clear();
            this.nodesByElement.clear();
            this.pendingGroups.clear();
    }

 // Relationships are built only after every Service exists, and each Link receives the shared
 // Context held in this.result.
 this.result.setGroups(groups);
 for (Service group : groups) {
     this.addRelationships(group,relationships);
 }
 this.result.setRelationships(relationships);
 return this.result;
}

/**
 * Position columns use this. The column takes the owner's name and the driver's foreign key type,
 * and it is non-null, non-unique and read-only but insertable.
 */
protected ColumnDefinition createForeignColumn(AbstractSession session, TargetTable owner) {
    TypeInfo type;
    ColumnDefinition result;

    type = typeMapper.getForeignKeyType(session);
    result = owner.getDefinition().createDefinition(owner, type.getName());
    ((MetadataItem) result).name = owner.getName();
    result.setNullable(false);
    result.setUnique(false);
    result.setReadOnly(true);
    result.setInsertable(true);
    return result;
}

/**
 * Used for JSON-serialized members. The settings match createForeignColumn except that the type
 * comes from getSimpleType and the column is not insertable.
 */
protected ColumnDefinition createSimpleColumn(AbstractSession session, TargetTable owner) {
    TypeInfo type;
    ColumnDefinition result;

    type = typeMapper.getSimpleType(session);
    result = owner.getDefinition().createDefinition(owner, type.getName());
    ((MetadataItem) result).name = owner.getName();
    result.setNullable(false);
    result.setUnique(false);
    result.setReadOnly(true);
    result.setInsertable(false);
    return result;
}

protected String tableNameOf(AbstractSchemaBuilder table) {
    return ((MetadataItem) table).name;
}

//**************************************************************************
// Context Tracking 
//**************************************************************************

/*
 * Constants
 */
static final String
KEY_LABEL = "key",
VALUE_LABEL = "value";


/*
 * Column build state 
 */
Map<MetadataItem,String> columnNames;
/**
 * Maps source elements to their tree nodes; build looks key columns up here and clears the map
 * after each table.
 */
Map<MetadataItem,MetaFamily> nodesByElement;
/**
 * Node lists that are named and position-marked after the key columns; cleared after each table.
 */
ArrayList<LinkedList<MetaFamily>> pendingGroups;
/*
 * Naming and collision prevention
 */
private final HashSet<String> usedNames;

protected String columnNameOf(DefinitionBase column) {
    return ((MetadataItem) column).name;
}

protected String memberName(ColumnField member) {
    return ((MetadataItem) member).name;
}

protected boolean isSynthetic(AbstractSchemaBuilder table) {
    return table.isDerived();
}

protected boolean isExcluded(AbstractSchemaBuilder table) {
    return false;
}

/**
 * Non-persistent columns are left out of collectNames and make needsAlias return true.
 */
protected boolean isTransient(DefinitionBase column) {
    return !column.isPersistent();
}

protected boolean isSkipped(ColumnField member) {
    return false;
}


/**
 * Works in two passes. The first maps each persistent column to its name; when integration names
 * are off and an alias exists, it maps the alias instead, but only if it equals the name ignoring
 * case, and it then adds nested members through putNames. Without integration names, a second pass
 * sets each aliased column to its alias and gives any member still unnamed a name through
 * putFallbackNames. For example, CUST with alias Customer has no entry after pass one and gets
 * Customer in pass two.
 */
private final Map<MetadataItem,String> collectNames(AbstractSchemaBuilder table) {
    int count;
    String name, label;
    Map<MetadataItem,String> result;

    count = table.getColumnCount();
    result = new HashMap<MetadataItem,String>();
    for (int i = 0; i < count; i ++) {
        DefinitionBase column;

        column = table.getColumn(i);
        if (this.isTransient(column)) continue;
        name = this.columnNameOf(column);
        label = column.getAlias();
        if ((null != label) && (!this.useIntegrationNames)) {
                if (name.equalsIgnoreCase(label)) {
                    result.put(column,label);
                }
        } else {
            result.put(column,name);
        }
        this.putNames(result,column);
    }
    if (!this.useIntegrationNames) {
        for (int i = 0; i < count; i ++) {
            DefinitionBase column;

            column = table.getColumn(i);
            if (this.isTransient(column)) continue;
            if (null == column.getAlias()) continue;
            result.put(column,column.getAlias());
            this.putFallbackNames(result,column);
        }
    }
    return result;
}

/**
 * Adds only members with no entry yet, so names set by putNames are kept; nested MetaComplex
 * members are walked recursively either way.
 */
private final void putFallbackNames(Map<MetadataItem,String> result, MetadataItem item) {
    for (ColumnField member : (item instanceof MetaComplex ? ((MetaComplex) item).getFields() : ((DefinitionBase) item).getFields())) {
        if (this.isSkipped(member)) continue;
        if (!result.containsKey(member)) {
            String label;

            label = member.getAlias();
            if (useIntegrationNames && (null != label)) {
                result.put(member,label);
            } else {
                result.put(member,this.memberName(member));
            }
        }
        if(member instanceof MetaComplex) {
            this.putFallbackNames(result,member);
        }
    }
}

/**
 * For each member the order is: alternateName when mapSystemColumnNames is set, then the alias
 * when integration names are off (only if it matches the member name ignoring case, else no
 * entry), else the member name. The item must be a MetaComplex or a DefinitionBase, or the cast
 * fails.
 */
private final void putNames(Map<MetadataItem,String> result, MetadataItem item) {
    for (ColumnField member : (item instanceof MetaComplex ? ((MetaComplex) item).getFields() : ((DefinitionBase) item).getFields())) {
        String name, label;

        if (this.isSkipped(member)) continue;
        name = this.memberName(member);
        label = member.getAlias();
        if (this.mapSystemColumnNames && null != alternateName(member)) {
            result.put(member,alternateName(member));

        } else if ((null != label) && (!this.useIntegrationNames)) {
            if (name.equalsIgnoreCase(label)) {
                result.put(member,label);
            }
        } else {
            result.put(member,name);
        }
        if(member instanceof MetaComplex) {
            this.putNames(result,member);
        }
    }
}

/**
 * Null means no operations; the loader in build then leaves the Service's operations untouched.
 */
protected List<Operation> relationshipsOf(Service group) {
    return null;
}

/**
 * True when the mapping's definition is transient or any slot, on either side, uses a member that
 * isSkipped excludes.
 */
protected boolean needsAlias(Options info) {
    int count;

    if (this.isTransient(info.getDefinition())) return true;
    count = info.getSlotCount();
    for (int i = 0; i < count; i ++) {
        if (this.isSkipped(info.getSourceField(i))) return true;
        if (this.isSkipped(info.getTargetField(i))) return true;
    }
    return false;
}

protected String nameOf(Options info) {
    return this.applyCase(info.getName());
}

protected String entityNameOf(MetadataItem record) {
    return this.applyCase(record.getName());
}

protected String applyCase(String name) {
    return (this.uppercaseIdentifiers ? name.toUpperCase() : name);
}

/**
 * With a suffix configured, a name that Keywords reports as a keyword gets the suffix appended and
 * the case rule reapplied, so the suffix is uppercased too under uppercaseIdentifiers.
 */
protected String avoidKeyword(String name) {
    if (this.keywordConflictSuffix != null && Keywords.isKeyword(name)) return this.applyCase(name + this.keywordConflictSuffix);
    return name;
}

/**
 * Case is applied before the keyword check.
 */
protected String normalizeName(String name) {
    return this.avoidKeyword(this.applyCase(name));
}

protected void addRelationships(Service group, ArrayList<Link> relationships) {
    // Tables of one Service are grouped by their shared definition; only groups of two or more can
    // relate.
    Map<DefinitionBase,ArrayList<Table>> tablesByGroup = new HashMap<DefinitionBase, ArrayList<Table>>();
    ArrayList<Table> sameGroupTables;
    for (Table table : group.getResources()) {
        sameGroupTables = tablesByGroup.get(table.getDefinition());
        if(sameGroupTables == null) {
            sameGroupTables = new ArrayList<Table>();
            tablesByGroup.put(table.getDefinition(), sameGroupTables);
        }
        sameGroupTables.add(table);
    }
    MetadataField[][] keyFields;
    for(ArrayList<Table> tables: tablesByGroup.values()) {
        if(tables.size() == 1)continue;
        sameGroupTables = tables;
        int child = -1;
        keyFields = new MetadataField[sameGroupTables.size()][];
        for(Table parent: sameGroupTables) {
            child ++;
            // Key fields are stored by primary ordinal, so ordinals must run from 0 to the key
            // count minus one.
            keyFields[child]=new MetadataField[parent.getKeyColumns().length];
            for(MetadataField mField: parent.getKeyColumns()) {
                keyFields[child][mField.getPrimaryOrdinal()]= mField;
            }
        }

        int scanner = sameGroupTables.size();
        // Every ordered pair is tested. Child keys mapped to A and parent keys to A, B give a
        // prefix of length 1, which meets the child's length 1, so a link is made; the reverse
        // fails because the origin is shorter. Identical keys link both ways, and a table with no
        // key columns has limit 0 and links to every other table in its group.
        for(child = 0; child < scanner; child++) {
            Table childTable = sameGroupTables.get(child);
            for(int parent = 0; parent<scanner; parent ++) {
                if(parent ==child)continue;
                Table parentTable = sameGroupTables.get(parent);
                DefinitionBase parentResult = parentTable.definition;
                int limit = keyFields[child].length;
                Options map;
                // the child's key mappings must be a prefix of the parent's key mappings
                if(matchingPrefixLength(keyFields[parent],keyFields[child]) >= limit) {
                    map = parentResult.newOptions(limit);
                    if(parentTable.getCatalog() != null) {
                        ((MapOptions)map).catalog = parentTable.getCatalog();
                    }
                    // For example, child ITEMS and parent ORDERS give
                    // ITEMS_ORDERS_ChildRelationship.
                    map.setName(childTable.getName()+'_'+parentTable.getName()+"_ChildRelationship");
                    // Prefers the unwound target set in buildTable and falls back to the parent's
                    // definition.
                    map.setTarget((TargetTable) (parentTable.target == null ?parentTable.definition:parentTable.target));
                    for(int key = 0; key<limit; key++) {
                        map.setField(key, (ColumnField) keyFields[child][key].getRecord()); // for child table
                        map.setField(key, keyFields[parent][key].getRecord()); // for parent table
                    }
                    relationships.add(new Link(this.result,map,childTable,parentTable,parentTable.getKeyColumns()));
                }
            }
        }
        
    }
}
/**
 * Counts leading positions whose mappings are equal. An origin shorter than the probe scores 0 at
 * once, so the result equals probe.length only on a full prefix match.
 */
private final int matchingPrefixLength(MetadataField[] origin, MetadataField[] probe) {
    if (origin.length < probe.length) return 0;
    int ptr=0;
    for(;ptr<probe.length; ptr++) {
        if(!(origin[ptr].mapping.equals(probe[ptr].mapping)))
            return ptr;
    }
    return ptr;
}

/**
 * Each node gets its own name set, so names here only need to differ among siblings. The ordinal
 * counts POSITION children seen so far; children POSITION, X, POSITION get 1, 1, 2.
 */
private final void markPositions(MetaFamily node) {
    int ordinal;
    HashSet<String> usedNames;

    usedNames = new HashSet<String>();
    ordinal = 0;
    for (MetaFamily column : node.children) {
        if (column.kind == NodeKind.POSITION) ordinal ++;
        column.assignName(usedNames,ordinal);
    }
}

/**
 * Recursive. Nested members that are not ColumnDefinitions become separate tables and land in
 * resources before this one, because this table is added only after its loop. A table left with no
 * columns is logged and dropped.
 */
private final void buildTable(MetaFamily node, Service owner, ArrayList<Table> resources, AbstractSession session) {
    int position;
    Table resource;
    List<MetadataField> columns;

    // translate each new column while collecting table context
    if (node.node instanceof DefinitionBase) {
        resource = new Table(
                        node.name, owner, 
                        (DefinitionBase) node.node,node.kind.getTransform());
    } else {
      // Any element that is not a DefinitionBase must be a MetaComplex.
      MetaComplex member = (MetaComplex) node.node;
      resource = new Table(
                      node.name, owner,member.getDefinition(),
                      member,node.kind.getTransform());
    }
    // An unwound node redirects the table's target and key to that element's mapping.
    if (null != node.unwound) {
        resource.target = node.unwound;
        resource.key = node.unwound.getMapping();
    }
    columns = new ArrayList<MetadataField>(node.children.size());
    position = 0;
    for (MetaFamily column : node.children) {
      ColumnField member = (ColumnField) column.node;
      MetadataField mField;
      // Adjust for positions and foreign references
      if (column.kind == NodeKind.POSITION) {
    	  // A position column is generated over the enclosing complex's mapping and flagged
    	  // positional.
    	  ColumnDefinition key = this.createForeignColumn(session,member.targetTable());
          ((ColumnField) key).mapping = new FieldMapping(((ColumnField) member.complex).mapping,0,DataType.Position);
          key.setPositional(true);
          // columns.size() gives each field its index among this table's columns, so nested
          // members skipped with continue leave no gaps.
          mField = new MetadataField(column.name,resource,key,columns.size(),column.spec);
      } else if (column.kind == NodeKind.JSONIFIED) {
          MetaComplex complex = (MetaComplex) member;
          ColumnDefinition json = this.createSimpleColumn(session,complex);
          ((ColumnField) json).mapping = ((ColumnField) complex).mapping;
          json.setJsonified(true);
          mField = new MetadataField(column.name,resource,json,complex,columns.size(),column.spec);           
      } else if (!(member instanceof ColumnDefinition)) {
          // a nested member is built as a table of its own
          this.buildTable(column,owner,resources,session);
          continue;
      } else {
          mField = new MetadataField(column.name,resource,(ColumnDefinition) member,columns.size(),column.spec);
      }

      // Inherited, appended and added roles mark the field suppressed, but it is still added to
      // the table.
      if ((column.role == TraceLog.INHERITED) || (column.role == TraceLog.APPENDED) || (column.role == TraceLog.ADDED)) mField.setSuppressed(true);
      // Only counted roles take a count, so counts run 0, 1, 2 across them, whatever lies between.
      if (column.role.isCounted()) {
        mField.setCount(position ++);
      }
      if(log.isFine()) {
          log.reset();
          log.addString("name", ((MetadataItem) resource).name);
          FieldMapping tableMapping = resource.getKey();
          log.addString("table", tableMapping == null? "." :tableMapping.getName());
          log.addString("column", mField.mapping.getName());
          log.logMessage(Level.FINE,"MetaMapBuilder");
      }
      columns.add(mField);
    }
    if (columns.isEmpty()) {
    	if(log.isWarning()) {
            log.reset();
            log.appendText("Empty table is not being persisted")
                .addString("table", resource.getName());
	        log.logMessage(Level.WARNING,"MetaMapBuilder");
    	}
    }else {
        resource.setColumns(columns);
        resources.add(resource);
    }
}
/*
 * Value constraint fields
 */
protected boolean uppercaseIdentifiers;
/**
 * Returned by getIndex. In uniqueIdentifier, 1 keeps the base as it is, 2 replaces invalid
 * characters with the separator, and any other value drops them.
 */
protected int specialCharBehavior;
protected boolean useIntegrationNames;
protected boolean mapSystemColumnNames;
protected String positionName;
protected String keywordConflictSuffix;

public MetaMapBuilder() {
    super();
    pendingGroups = new ArrayList<LinkedList<MetaFamily>>();
    usedNames = new HashSet<String>();
    nodesByElement = new HashMap<MetadataItem,MetaFamily>();
}

static final char wordSeparator = '_';

static final char suffixSeparator = '_';

/**
 * Matches names ending in the separator and digits; ORDERS_2 captures ORDERS.
 */
static final Pattern
numericSuffixPattern = Pattern.compile("^(.*)_[0-9]+$");

static String uniqueIdentifier(Identified request,String base, Set<String> usedNames, boolean compact) {
  String candidate = null,test, suffix;
  String temp;
  boolean capitalize;

  // normalize name, prepare for first letter being part of 'word'
  capitalize = request.isRequired();
  // Index 1 keeps the base whole and only uppercases it when required.
  if (request.getIndex() == 1) {
    temp = (capitalize ? base.toUpperCase() : base);
  } else {
    // With index 2, 1st order becomes _st_order, because the leading digit and the space each turn
    // into one separator; with another index it becomes storder.
    if(base.isEmpty()){
      temp = Character.toString(wordSeparator);
    }else {
      char ch;

      char [] tcharids = base.toCharArray();
      StringBuilder second = new StringBuilder();
      ch = (capitalize ? Character.toUpperCase(tcharids[0]) : tcharids[0]);
      if (Character.isJavaIdentifierStart(ch)) {
          second.append(ch);
      } else if (request.getIndex() == 2) {
          second.append(wordSeparator);
      }
      for (int i = 1, last = tcharids.length; i < last; i ++) {
        ch = (capitalize ? Character.toUpperCase(tcharids[i]) : tcharids[i]);
        if (Character.isJavaIdentifierPart(ch)) {
            second.append(ch);
        } else if (request.getIndex() == 2 && second.charAt(second.length()-1) != wordSeparator) {
            second.append(wordSeparator);
        }
      }
      // A base that loses every character falls back to a single separator.
      if (second.length() == 0) {
        second.append(wordSeparator);
      }
      temp=second.toString();
    }
  }

  // run test for constructed name without extra indicator at first
  test = (capitalize ? temp : temp.toUpperCase());
  // test is uppercase in both branches. With a label set, a keyword gets the label appended when
  // that form is free; otherwise the plain name is tried next.
  if (null != request.getLabel() && (Keywords.isKeyword(test))) {
    suffix = temp+request.getLabel();
    if (!usedNames.contains(suffix)) {
      candidate = suffix;
    }
  }

  if (null == candidate && !usedNames.contains(temp)) {
    candidate = temp;
  }

  // With ORDERS_1 used and ORDERS free, base ORDERS_1 compacts back to ORDERS. With both used,
  // counting goes on from the stripped base: ORDERS_1 is taken, so ORDERS_2 is returned.
  if (null == candidate) {
    // last chance is to eliminate a token added before
    if (usedNames.contains(temp)) {
        Matcher matcher = numericSuffixPattern.matcher(temp);
        if(matcher.matches()) {
            temp = matcher.group(1);
            if (compact && (!usedNames.contains(temp))) {
              candidate = temp;
            }
        }
    }
    int counter = 1;
    while (null == candidate)      {
      test = temp+suffixSeparator+Integer.toString(counter);
      if (!usedNames.contains(test)) {
        candidate = test;
      }
      counter ++;
    }
  }
  // The chosen name is recorded, so later calls with the same set never return it again.
  usedNames.add(candidate);
  return candidate;
}

// **************************************************************************
// Overrides
// **************************************************************************

@Override
public int getIndex() {
        // These three overrides expose this builder's flags to uniqueIdentifier, which build calls
        // with this.
        return this.specialCharBehavior;
}

@Override
public boolean isRequired() {
        return this.uppercaseIdentifiers;
}

@Override
public String getLabel() {
        return this.keywordConflictSuffix;
}

}
