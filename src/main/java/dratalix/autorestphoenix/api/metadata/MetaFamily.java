package dratalix.autorestphoenix.api.metadata;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.logging.Level;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.IdentifierCase;
import dratalix.autorestphoenix.api.parser.Keywords;
import dratalix.autorestphoenix.api.type.DataType;

/**
 * Denormalized reflection of the tree.
 * Every column field and destination table gets an associated meta family node.
 * Each type has a different constructor
 */
class MetaFamily
{
  //////////  Instance

  private final MetaFamily                    parent;
  private final MetaMapBuilder                builder;
  private final AsyncLogBuilder                   logger;
  final             List<MetaFamily>          children;
  final      MetadataItem                    node;
  /** Index within parent */
  private final int                           index;
  private final boolean                       flattened;
  /** Name within parent element.*/
  String                                      name;
  
  /** Unwound complex, if any */
  MetaComplex                                 unwound;    
  NodeKind                                    kind;
  final         TraceLog                      role;
  final         ColumnMapping                 spec;

  //////////   Constructor for top-level tree - root is the schema

  MetaFamily(final MetaMapBuilder context, final Service root, final SchemaMapping table)
  {
    final AbstractSchemaBuilder package_ = root.parent;
    this.logger = context.log;
    this.builder = context;
    this.parent = null;
    this.node = package_;
    this.name = root.name;
    this.children = new LinkedList<>();
    // The package node uses index -1 and a table node -2. These are markers, not ordinals, and
    // flattened stays false.
    this.index = -1;
    this.kind = NodeKind.PACKAGE;
    this.role = TraceLog.DONT_EVEN_TRY;
    this.flattened = false;
    this.unwound = null;
    this.spec = null;
    
    //  Tables whose mapped path is neither JSONified nor flattened are handled last
    final List<TableMapping> deferred;
    deferred = new ArrayList<>();

    if (logger.isFinest())
    {
      logger.reset();
      logger.addString("schema", root.name);
      logger.addString("package", root.parent.name);
      if (table != null)
      {
        logger.beginObject("cxs");
        logger.appendText(table.toString());
        logger.endObject();
      }
      logger.logMessage(Level.FINEST, "MetaFamily[schema]");
    }

    //  We support an empty schema, hence the null table test
    //  But we still want to instantiate a map even if we have nothing to map...
    if (table != null)
    {
      //  A complex mapped to a table of its own stays out of its object's reflection
      for (final TableMapping ct : table)
      {
        final DefinitionBase owner = package_.findColumn(ct.tableName);
        final ColumnField mapped = owner == null || ct.path == null ? null : ct.path.resolve(owner, false);
        if (mapped != null)
          mapped.refresh(false);
      }

      //  Loop around all mapped destination tables in this schema
      for (final TableMapping ct : table)
      {
        //  Does this schema package actually contain the named object? 
        final DefinitionBase cdef = package_.findColumn(ct.tableName);
        if (cdef == null)
          continue;
        
        //  If no path specified, then map the top level object directly
        boolean defer = false;
        MetaComplex unwind = null;
        if (ct.path != null)
        {
          //  Resolve the complex named by the path
          unwind = (MetaComplex)ct.path.resolve(cdef, false);
          final ColumnTransform fate = unwind.transformFor(this.role.isDefined());
          switch (fate)
          {
            case JSONIFY:
            case FLATTEN:
              defer = false;
              break;
          
            default:
              defer = true;
          }
        }
        
        // Tables whose path resolves to a complex that is neither JSONified nor flattened wait
        // until all other tables are mapped.
        if (defer)
        {
          deferred.add(ct);
          continue;
        }
        else
          cdef.setDeferred(false);

        if (unwind != null)
          //  Start by mapping mapped field of top-level object
          new MetaFamily(this, unwind, 0, TraceLog.FIELD, 0, ct);
          
        else
          //  Start by mapping top-level object
          new MetaFamily(this, cdef, ct);
      }
      
      //  Finally the tables deferred above
      for (final TableMapping cyl : deferred)
      {
        //  Does this schema package contain the named object? 
        final DefinitionBase col = package_.findColumn(cyl.tableName);
        // col cannot be null here, because only tables found in the package and having a path were
        // deferred.
        col.setDeferred(false);
        
        final MetaComplex unwind = (MetaComplex)cyl.path.resolve(col, false);
        new MetaFamily(this, unwind, 0, TraceLog.FIELD, 0, cyl);
      }
    }
    
    //  Now reflect the persisted, non-transient tables of the package
    for (DefinitionBase col : package_.columns())
    {
      // Every non-transient table not mapped above (still deferred) gets a table node with no
      // name and no mapping; a mapped table cleared its deferred flag.
      if (col.isDeferred() && !builder.isTransient(col))
        //  Capture a reference to each such table
        new MetaFamily(this, col, null);        
    }
    
    builder.nodesByElement.put(node, this);
  }

  //////////   Constructor for capturing a top-level Table node  
  
  private MetaFamily(MetaFamily parent, DefinitionBase node, TableMapping spec)
  {
    this.builder = parent.builder;
    this.logger = builder.log;
    this.parent = parent;
    this.node = node;
    this.name = spec == null ? null : spec.name;
    this.children = new LinkedList<>();
    this.index = -2;
    this.kind = NodeKind.TABLE;
    this.role = TraceLog.DONT_EVEN_TRY;
    this.flattened = false;
    this.unwound = null;
    this.spec = null;

    //  Mapped columns and complex fields whose handling is deferred
    final List<ColumnMapping> deferred;
    final List<MetaComplex>   deferredComplex;
    deferred = new ArrayList<>();
    deferredComplex = new ArrayList<>();

    if (logger.isFinest())
    {
      logger.reset();
      logger.addString("object", node.name);
      if (spec != null)
      {
        logger.beginObject("cxt");
        logger.appendText(spec.toString());
        logger.endObject();
      }
      logger.logMessage(Level.FINEST, "MetaFamily[table]");
    }
    
    parent.addChild(this);
    int ordinal = -1;
    
    boolean noticeUnwound = false;
    boolean noticeNormalized = false;

    if (spec != null)
    {
      FieldMapping path = spec.path;
      // An unwound path replaces the table path for the PRIMARY/INHERITED tests below and marks
      // this table UNWOUND.
      if (spec.unpath != null)
      {
        this.kind = NodeKind.UNWOUND;
        this.unwound = (MetaComplex)spec.unpath.resolve(node, false);
        this.unwound.refresh(false);
        path = spec.unpath;
      }

      //  Loop around source columns
      for(ColumnMapping cyl : spec)
      {
        ColumnField field = cyl.column.resolve(node, false);
        if (field == null)
          //  Overspecified mapping
          continue;

        ++ordinal;
        boolean defer = false;
        
        //  Construct any completely undefined alias nodes
        if (field.path.equals(cyl.column))
          field.refresh(false);
        
        //  Differently qualified alias nodes
        if (!field.path.equals(cyl.column))
        {
          // The resolved field carries a different path from the mapping, so a derived field is
          // used and given the mapped path.
          field = field.copyWith(builder.columnNames, true, 0);
          field.path = cyl.column;
        }
        
        if (cyl.isPositional())
        {
          //  Create and add frozen list node
          new MetaFamily(this, field, ordinal, TraceLog.INHERITED, NodeKind.POSITION, cyl);
        }
        else if (cyl.isJsonified())
        {
          //  Create and add everything in this complex field as a JSON record 
          //  There's no need to keep loop control and hierarchical details
          TraceLog fkey = TraceLog.FIELD;
          // A keyed column is PRIMARY when the table has no path or the column lies on it;
          // otherwise it is INHERITED.
          if (cyl.getPosition() >= 0)
            fkey = path == null || cyl.column.matchesPath(path) ? TraceLog.PRIMARY : TraceLog.INHERITED;
          new MetaFamily(this, (MetaComplex)field, ordinal, fkey, 0, cyl);
        }
        else
        {
          //  Create and add field node
          //  Simple or complex, map or tuple
          TraceLog fkey = TraceLog.FIELD;
          if (cyl.getPosition() >= 0)
          {
            fkey = path == null || cyl.column.matchesPath(path) ? TraceLog.PRIMARY : TraceLog.INHERITED;
            //  Test whether this node needs a "P" (primary key)  or "I"  mark (inherited fragment)
          }
          
          //  Complexes that are neither JSONified nor flattened are deferred
          MetaComplex complex = null;
          if (field instanceof MetaComplex)
          {
            complex = (MetaComplex)field;
            final ColumnTransform way = complex.transformFor(fkey.isDefined());
            switch(way)
            {
              case JSONIFY:
              case FLATTEN:
                defer = false;
               break;
                
              default:
                defer = true;
            }
          }
          
          if (!defer)
          {
            if (complex != null)
            {
              // A mapped complex that is JSONified or flattened is captured through its ELEMENT
              // member as a plain field.
              field = complex.elementOf(DataType.ELEMENT);
              new MetaFamily(this, field,  ordinal, fkey, NodeKind.FIELD, cyl);
            }
            else
              new MetaFamily(this, field, ordinal, fkey, NodeKind.FIELD, cyl);
          }
          else
          {
            // This column's ordinal is taken back so the following columns stay contiguous. The
            // deferred loop below gives it a fresh ordinal after all the others, so columns A, B
            // (deferred) and C come out as A=0, C=1, B=2.
            --ordinal;
            deferred.add(cyl);
          }
        }
      }
      
      //  Finally the deferred mapped columns
      for (final ColumnMapping dyn : deferred)
      {
        ++ordinal;
        
        final ColumnField element = ((MetaComplex)dyn.column.resolve(node, false)).elementOf(DataType.ELEMENT);
        TraceLog fkey = TraceLog.FIELD;
        if (dyn.getPosition() >= 0)
        {
          fkey = path == null || dyn.column.matchesPath(path) ? TraceLog.PRIMARY : TraceLog.INHERITED;
          //  Test whether this node needs a "P" (primary key)  or "I"  mark (inherited fragment)
        }
        new MetaFamily(this, element, ordinal, fkey, NodeKind.FIELD, dyn);
      }
    }
    
    for (ColumnField field : node.getFields())
    {
      //  Ignore fields that are not included
      if (!field.isIncluded())
        continue;
      
      // The ordinal advances before the skip test. A filter-skipped field therefore still uses up
      // a position, while a field that is not included does not.
      ++ordinal;
      
      //  Ignore filter-excluded column
      if (builder.isSkipped(field))
          continue;
      
      //  Create and add field node
      //  Simple or complex, map or tuple
      final TraceLog fkey = field.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;
      
      //  Complexes that are neither JSONified nor flattened are deferred
      boolean defer = false;
      MetaComplex complex = null;
      if (field instanceof MetaComplex)
      {
        complex = (MetaComplex)field;
        final ColumnTransform way = complex.transformFor(fkey.isDefined());
        switch(way)
        {
          case JSONIFY:
          case FLATTEN:
            defer = false;
             break;
              
            default:
              defer = true;
          }
      }
        
      if (!defer)
      {
        if (complex != null)
        {
          new MetaFamily(this, complex,  ordinal, fkey, 0, null);
        }
        else
          new MetaFamily(this, field, ordinal, fkey, NodeKind.FIELD, null);
      }
      else
      {
        // Same renumbering as for mapped columns: a deferred complex gets its ordinal only in the
        // loop below, after every non-deferred field.
        --ordinal;
        deferredComplex.add((MetaComplex)field);

      }
    }

    //  Finally the deferred complex fields; unwinding and normalizing exclude each other
    for (final MetaComplex dyn : deferredComplex)
    {
      // Deferred complexes are captured only after every other field. A NORMALIZE complex
      // therefore finds the table's scalar and key columns already in children when it copies them
      // into its group.
      ++ordinal;
      final TraceLog fkey = dyn.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;
        
      final ColumnTransform way = dyn.transformFor(fkey.isDefined());
      switch(way)
      {
        case UNWIND:
          // A table allows one unwound complex, and unwinding excludes normalizing. Any number of
          // normalized complexes may coexist. Each conflict raises error 9923, naming both
          // transforms.
          if (noticeUnwound)
            throw PhoenixErrors.createError(null, null, 9923,
                new Object[]{dyn.describe(), dyn.kind, "UNWOUND", ((TargetTable)backingNode(dyn)).describe(), "UNWOUND"});
          
          if (noticeNormalized)
            throw PhoenixErrors.createError(null, null, 9923,
                new Object[]{dyn.describe(), dyn.kind, "UNWOUND", ((TargetTable)backingNode(dyn)).describe(), "NORMALIZED"});
            
          noticeUnwound = true;
          break;
          
        case NORMALIZE:
          if (noticeUnwound)
            throw PhoenixErrors.createError(null, null, 9923,
              new Object[]{dyn.describe(), dyn.kind, "NORMALIZED", ((TargetTable)backingNode(dyn)).describe(), "UNWOUND"});
          noticeNormalized = true;
          break;
          
        default:
          break;          
      }
      
      new MetaFamily(this, dyn, ordinal, fkey, 0, null);
    }
    
    builder.nodesByElement.put(this.node, this);
  }

  //////////   Constructor for capturing a complex field
  
  private MetaFamily(MetaFamily parent, MetaComplex field, int ordinal, TraceLog qual, int recursion, MappingElement mapping)
  {
    this.builder = parent.builder;
    this.logger = builder.log;
    this.parent = parent;
    this.node = field;
    final TableMapping table = mapping instanceof TableMapping ? (TableMapping)mapping : null;
    this.name = (mapping == null) ? null : mapping.name;
    // A negative ordinal marks a flattened element. The index keeps only the magnitude, and the
    // flattened flag is set below, so -3 gives index 3 with flattened true.
    this.index = ordinal < 0 ? -ordinal : ordinal;
    this.role = qual;
    this.flattened = ordinal < 0;
    this.unwound = null;
    // The mapping must be a table or a column mapping; only a column mapping is kept as spec.
    this.spec = mapping instanceof TableMapping ? null : (ColumnMapping)mapping;

    //  Complex fields deferred while flattening
    final List<ColumnField> deferred;
    deferred = new ArrayList<>();
    
    if (logger.isFinest())
    {
      logger.reset();
      logger.addString("parent", parent.node.toString());
      logger.addString("complex", field.name);
      logger.addString("path", field.path.toString());
      logger.addField("index", ordinal);
      logger.addString("key", qual.toString());
      logger.addField("depth", recursion);
      if (mapping != null)
      {
        logger.beginObject(table != null ? "cxt" : "cxc");
        logger.appendText(mapping.toString());
        logger.endObject();
      }
      logger.logMessage(Level.FINEST, "MetaFamily[complex]");
    }

    //  It's either explicitly mapped as a table...
    final ColumnTransform fate;
    // An explicit table mapping decides the transform; otherwise the field's own transform for
    // this role applies.
    if (table != null)
      fate = table.getKind();
    else
    {
      //  ...or takes the field's own transform
      fate = field.transformFor(this.role.isDefined());
    }
    
    if (mapping != null)
    {
      if (mapping instanceof TableMapping)
      {
        final TableMapping ct = (TableMapping)mapping;
        this.children = new LinkedList<>();
        this.kind = ct.getTableType();
          
        parent.addChild(this);
        
        final DefinitionBase definition = field.getDefinition();
        
        //  Loop around nominated fields in this complex
        for(ColumnMapping cyl : ct)
        {
          ColumnField subject = cyl.column.resolve(definition, false);
        
          if (subject == null)
            //  Overspecified mapping
            continue;
        
          ++ordinal;
        
          //  Construct any completely undefined alias nodes
          if (subject.path.equals(cyl.column))
            subject.refresh(false);

          //  Differently qualified alias nodes
          if (!subject.path.equals(cyl.column))
          {
            subject = subject.copyWith(builder.columnNames, true, 0);
            subject.path = cyl.column;
          }
        
          if (cyl.isPositional())
          {
            //  Create and add frozen list node
            new MetaFamily(this, subject, ordinal, TraceLog.INHERITED, NodeKind.POSITION, cyl);
          }
          else if (cyl.isJsonified())
          {
            //  Create and add everything in this complex field as a JSON record 
            //  There's no need to keep loop control and hierarchical details
            new MetaFamily(this, subject, ordinal, TraceLog.PRIMARY, NodeKind.JSONIFIED, cyl);
          }
          else
          {
            //  Create and add field node
            //  Simple or complex, map or tuple
            TraceLog fkey = TraceLog.FIELD;
          
            if (cyl.getPosition() >= 0)
            {
              fkey = cyl.column.matchesPath(ct.path) ? TraceLog.PRIMARY : TraceLog.INHERITED;
              //  Test whether this node needs a "P" (primary key)  or "I"  mark (inherited fragment)
            }
          
            new MetaFamily(this, subject, ordinal, fkey, NodeKind.FIELD, cyl);
          }
        }
      }
      else
      {
        //  Column mapping: record as JSON
        children = null;
        // A column-mapped complex becomes a single JSON column with no children.
        kind = NodeKind.JSONIFIED;
        parent.addChild(this);
      }
      
      builder.nodesByElement.put(this.node, this);
      // Mapped complexes end here; the transform switch below deals only with unmapped ones.
      return; 
    }

    //  Complex type but no spelling target (mapping element)

    children = fate == ColumnTransform.NORMALIZE || fate == ColumnTransform.UNWIND ? new LinkedList<>() : null;
    switch (fate)
    {
      case JSONIFY:
        //  Just record the JSON column
        this.kind = NodeKind.JSONIFIED;
        parent.addChild(this);
        break;
        
      case FLATTEN:
        //  Flatten out the child elements
        this.kind = parent.kind;
        if (field.kind == ComplexKind.LIST)
        {
          //  One column per list element
          ColumnField element = field.getField(0);
          
          int capacity = field.size();
          // An empty list still gets one column per capacity slot, and at least one, so a filler
          // column is always registered.
          if (capacity == 0)
            //  Empty/undefined list: we still need to register a filler
            capacity = Math.max(1, field.capacity());
          
          if (element instanceof ColumnBase)
          {
            for(int i = 1; i <= capacity; ++i)
            {
              //  Reconstitute the correct, specific column
              final ColumnBase se = (ColumnBase)element.copyWith(builder.columnNames, true, i);
              // The element number is passed negated, so each child records index i and is marked
              // flattened. A capacity of 3 gives children with indexes 1, 2 and 3.
              new MetaFamily(parent, se, -i, role.isDefined() ? role : se.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD, NodeKind.FIELD, null);
            }
          }
          else
          {
            for(int i = 1; i <= capacity; ++i)
            {
              //  Reconstitute the correct, specific column
              final MetaComplex child = (MetaComplex)element.copyWith(builder.columnNames, true, i);
              new MetaFamily(parent, child, -i, role.isDefined() ? role : child.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD, recursion + 1, null);
            }
          }
        }
        else
        {
          int i = -1;
          for(ColumnField cyl : field.getFields())
          {
            // Here both skipped and not-included fields use up an index, because the increment
            // comes before both tests.
            ++i;
            
            //  Ignore filter-excluded column
            if (builder.isSkipped(cyl))
                continue;
            
            if (!cyl.isIncluded())
                continue;
              
            //  Create and add field node
            //  Simple or complex, map or tuple
            TraceLog fkey = role;
            if (!fkey.isDefined())
              fkey = cyl.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;
        
            //  Complexes that are neither JSONified nor flattened are deferred
            boolean defer = false;
            MetaComplex complex = null;
            if (cyl instanceof MetaComplex)
            {
              complex = (MetaComplex)cyl;
              final ColumnTransform way = complex.transformFor(fkey.isDefined());
              switch(way)
              {
                case JSONIFY:
                case FLATTEN:
                  defer = false;
                  break;
                
                default:
                  defer = true;
              }
            }
        
            if (!defer)
            {
              if (complex != null)
              {
                complex = (MetaComplex)cyl;
                new MetaFamily(parent, complex, i, fkey, recursion + 1, null);
              }
              else
                new MetaFamily(parent, cyl, i, fkey, NodeKind.FIELD, null);
            }
            else
            {
              // Same renumbering: deferred complexes are numbered after every other field of this
              // flattened complex.
              --i;
              deferred.add(cyl);
            }
          }
        
          //  Finally the deferred complex fields
          for (final ColumnField dyn : deferred)
          {
            ++i;

            TraceLog fkey = role;
            if (!fkey.isDefined())
              fkey = dyn.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;
          
            new MetaFamily(parent, (MetaComplex)dyn, i, fkey, recursion + 1, null);
          }
        }
        break;

      case UNWIND:
        //
        //  Not a true capture, but a state flag indicating the meta spec for a complex object is unwound

        //  Flag that the _parent_ is unwound (not this child!)
        parent.kind = NodeKind.UNWOUND;
        //  And remember which complex
        parent.unwound = field;

        //  Create the frozen column and positional index, if any
        this.kind = NodeKind.UNWOUND;

        // The unwound columns are attached to the parent with ordinals restarting at 0, and this
        // node itself is not attached. A LIST gives an APPENDED position at 0 and the element at
        // 1. A MAP gives the key at 0 and the value at 1.
        ordinal = 0;
        final ColumnField element = field.getField(0);
        // Value columns take the parent's role when it is defined, otherwise PRIMARY or FIELD by
        // the element's key position.
        TraceLog inherited = parent.role;
        if (!inherited.isDefined())
          inherited = element.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;

        switch (field.kind)
        {
          case LIST:
            new MetaFamily(parent, element, ordinal++, TraceLog.APPENDED, NodeKind.POSITION, null);
            if (element instanceof ColumnBase)
              new MetaFamily(parent, element, ordinal++, inherited, NodeKind.FIELD, null);
            else
              new MetaFamily(parent, (MetaComplex)element, ordinal++, inherited, recursion + 1, null);
            break;

          case SET:
            if (element instanceof ColumnBase)
              new MetaFamily(parent, element, ordinal++, TraceLog.APPENDED, NodeKind.FIELD, null);
            else
              new MetaFamily(parent, (MetaComplex)element, ordinal++, TraceLog.APPENDED, recursion + 1, null);
            break;

          case MAP:
            if (element instanceof ColumnBase)
              new MetaFamily(parent, element, ordinal++, TraceLog.APPENDED, NodeKind.KEY, null);
            else
              new MetaFamily(parent, (MetaComplex)element, ordinal++, TraceLog.APPENDED, recursion + 1, null);
            final ColumnField value = field.getField(1);
            if (value instanceof ColumnBase)
              new MetaFamily(parent, value, ordinal++, inherited, NodeKind.VALUE, null);
            else
              new MetaFamily(parent, (MetaComplex)value, ordinal++, inherited, recursion + 1, null);
            break;

          case UDT:
          case TUPLE:
          default:
            // Only LIST, SET and MAP can be unwound; any other kind raises 9943.
            throw PhoenixErrors.createError(9943,
                new Object[]{ColumnTransform.UNWIND.toString(), field.describe() + " " + field.kind});
        }
        break;

      case NORMALIZE:
        //
        //  Not a true capture, but a state flag indicating the meta spec for a complex object is normalized

        //  This node starts a normalized group
        this.kind = NodeKind.NORMALIZED;
  
        //  Establish the group, and _neighbor_ in parent family tree
        parent.parent.addChild(this);
        // Groups are bucketed by recursion depth. The list is padded with empty lists until index
        // recursion exists, so depth 2 on an empty list first creates three lists.
        while (builder.pendingGroups.size() <= recursion)
          builder.pendingGroups.add(new LinkedList<MetaFamily>());
        builder.pendingGroups.get(recursion).add(this);

        //  Shared parent columns
        int finger = 0;
        // The group was attached above to the grandparent, as a sibling of the parent, so
        // parent.parent must exist. Only the parent's children captured so far are copied. Each
        // child with a defined role is repeated here as INHERITED and keeps its position kind.
        for(MetaFamily ancestor : parent.children)
        {
          if (ancestor.role.isDefined())
          {
            if (ancestor.kind == NodeKind.POSITION)
              new MetaFamily(this, (ColumnField)ancestor.node, finger++, TraceLog.INHERITED, NodeKind.POSITION, null);
            else if (ancestor.node instanceof ColumnBase)
              new MetaFamily(this, (ColumnBase)ancestor.node, finger++, TraceLog.INHERITED, NodeKind.FIELD, null);
            else
              new MetaFamily(this, (MetaComplex)ancestor.node, finger++, TraceLog.INHERITED, recursion + 1, null);
          }
        }
        
        //  Also keep keyed, indexed parent scalars without a defined role whose column name is not reserved
        for(MetaFamily ancestor : parent.children)
        {
          if (ancestor.node instanceof ColumnBase)
          {
            final ColumnBase ancestorField = (ColumnBase)ancestor.node;
            // A parent scalar without a defined role is still copied when it is keyed, indexed and
            // its column name is not reserved. Scalars with a defined role were copied by the loop
            // above, so none is copied twice.
            boolean loinclothed = false;
            if (!ancestor.role.isDefined() && ancestorField.isKeyed() && ancestorField.isIndexed()
                && !Keywords.isKeyword(ancestorField.getName()))
              loinclothed = true;
            
            if (loinclothed)
              new MetaFamily(this, (ColumnBase)ancestorField, finger++, TraceLog.FIELD, NodeKind.FIELD, null);
          }
        }
        
        //  Remember the terminal key for the map types
        final ColumnField key = field.getField(0);
        
        //  Capture "data" columns 
        TraceLog container = role;
        if (!container.isDefined())
          container = key.keyPosition >= 0 ? TraceLog.PRIMARY : TraceLog.FIELD;

        // Data columns are added by kind. LIST adds an ADDED position and then the element. MAP
        // adds an ADDED key and then the value. SET adds the element as ADDED, and UDT adds each
        // field. TUPLE and any other kind raise 9943.
        switch (field.kind)
        {
          case LIST:
            new MetaFamily(this, key, finger++, TraceLog.ADDED, NodeKind.POSITION, null);
            if (key instanceof ColumnBase)
              new MetaFamily(this, key, finger++, container, NodeKind.FIELD, null);
            else
              new MetaFamily(this, (MetaComplex)key, finger++, container, recursion + 1, null);
            break;

          case MAP:
            if (key instanceof ColumnBase)
              new MetaFamily(this, key, finger++, TraceLog.ADDED, NodeKind.KEY, null);
            else
              new MetaFamily(this, (MetaComplex)key, finger++, TraceLog.ADDED, recursion + 1, null);
            final ColumnField value = field.getField(1);
            if (value instanceof ColumnBase)
              new MetaFamily(this, value, finger++, container, NodeKind.VALUE, null);
            else
              new MetaFamily(this, (MetaComplex)value, finger++, container, recursion + 1, null);
            break;

          case UDT:
            for (ColumnField cyl : field.getFields())
            {
              if (cyl instanceof ColumnBase)
                new MetaFamily(this, cyl, finger++, TraceLog.FIELD, NodeKind.FIELD, null);
              else
                new MetaFamily(this, (MetaComplex)cyl, finger++, TraceLog.FIELD, recursion + 1, null);
            }
            break;
          
          case SET:
            if (key instanceof ColumnBase)
              new MetaFamily(this, field.getField(0), finger++, TraceLog.ADDED, NodeKind.FIELD, null);
            else
              new MetaFamily(this, (MetaComplex)field.getField(0), finger++, TraceLog.ADDED, recursion + 1, null);
            break;

          case TUPLE:
          default:
            throw PhoenixErrors.createError(9943,
                new Object[]{ColumnTransform.NORMALIZE.toString(), field.describe() + " " + field.kind});
        }
        break;

      default:
        // Any other transform leaves a node with no kind and no children. It is not attached to
        // its parent, only registered.
        this.kind = null;
      }
    
    builder.nodesByElement.put(this.node, this);
  }

  //////////   Constructor for capturing a mapped scalar or (JSONified) compound field  
  
  private MetaFamily(MetaFamily parent, ColumnField field, int ordinal, TraceLog qual, NodeKind kind, ColumnMapping spec)
  {
    this.builder = parent.builder;
    this.logger = builder.log;
    this.parent = parent;
    this.node = field;
    this.spec = spec;
    this.name = (spec == null) ? null : spec.name;
    this.children = null;
    // Same encoding as the complex constructor: ordinal -2 yields index 2 and flattened true.
    this.index = ordinal < 0 ? -ordinal : ordinal;
    this.kind = kind;
    this.role = qual;
    this.flattened = ordinal < 0;
    this.unwound = null;
   
    if (logger.isFinest())
    {
      logger.reset();
      logger.addString("parent", parent.node.toString());
      logger.addString(field.isSimple() ? "simple" : "complex", field.name);
      logger.addString("path", field.path.toString());
      logger.addField("index", ordinal);
      logger.addString("key", qual.toString());
      logger.addString("destiny", kind.toString());
      if (spec != null)
      {
        logger.beginObject("cxc");
        logger.appendText(spec.toString());
        logger.endObject();
      }
      logger.logMessage(Level.FINEST, "MetaFamily[simple]");
    }

    parent.addChild(this);
    builder.nodesByElement.put(this.node, this);
  }
 
  ////////// Common methods
  
  private final boolean isFlattened()
  {
    return this.flattened;
  }

  /** Records a node that points to this node as its parent 
   */
  
  private final void addChild(final MetaFamily child)
  {
    children.add(child);
  }

  //////////  Spelling
  
  /**  Base field name
   *  
   */
  private final String fieldName(Boolean quoteState, boolean actual)
  {
    // List and set elements have no name of their own. A bracketed scalar element spells empty,
    // and a named one keeps its name.
    if (node instanceof ColumnBase)
    {
      final MetaComplex complex = ((ColumnField)this.node).complex;
      if (complex != null && (complex.kind == ComplexKind.SET || complex.kind == ComplexKind.LIST))
        //  Element of a list or set: bracketed names are spelled empty
        return MetadataItem.isBracketed(((MetadataItem)node).name) ? "" : ((MetadataItem)node).name;
    }
    else if (node instanceof MetaComplex)
    {
      MetaComplex exemplar = (MetaComplex)node;
      ColumnTransform way = exemplar.transformFor(this.role.isDefined());
      // A complex element of a list or set spells empty unless it is normalized.
      if (way != ColumnTransform.NORMALIZE)
      {
        final MetaComplex complex = exemplar.complex;
        if (complex != null && (complex.kind == ComplexKind.SET || complex.kind == ComplexKind.LIST))
          //  Element of a list or set is spelled empty
          return "";
      }
    }
    // The mapped name wins only for an actual, unquoted spelling.
    if (actual && name != null && quoteState == null)
      return name;

    String caption = builder.columnNames.get(this.node);
    
    // true selects upper case and false lower case. A bracketed caption is first replaced by the
    // mapped name.
    if (quoteState != null)
    {
      if (MetadataItem.isBracketed(caption))
        //  Fall back to the mapped name for bracketed captions
        caption = this.name;
      //  Apply the requested case
      caption = quoteState ? IdentifierCase.toUpper(caption) : IdentifierCase.toLower(caption); 
    }

    return caption;
  }
  
  /**  Assigns a unique column name to this node, built from the names along its parent chain
   *   and registered in the given set of names
   */
  public String assignName(final Set<String> protectedNames, int finger)
  {
    MetaFamily ancestor;
    boolean needed;

    // An explicit name is reused as is and reserved in protectedNames, without any uniqueness
    // check.
    if (name != null)
    {
      //  Explicitly mapped column as specified
      protectedNames.add(name);
      return name;
    }

    // A table is named from its own field name, made unique.
    if (node instanceof DefinitionBase)
    {
      name = MetaMapBuilder.uniqueIdentifier(builder, fieldName(null, true), protectedNames, true);
      return name;
    }

    //  Virgin field name assignments follow
    final StringBuilder sb = new StringBuilder();
    MetaFamily it = this;
    ancestor = null;
    needed = false;
    
    //  Two strategies: normalized families and all others
    if (kind == NodeKind.NORMALIZED)
      while (it != null)
      {
        // Normalized groups build the name from the innermost level outward. They stop at the
        // first composite containing a named part that is not already taken, so with "b" taken and
        // "a_b" free the result is "a_b".
        if (!MetadataItem.isBracketed(it.fieldName(null, false)))
        {
          //  Named element
          prefixUnderscore(sb);
          sb.insert(0, it.fieldName(null, true));
          needed = true;
        }
        else if (isTupleColumn(it.parent.node) || it.kind == NodeKind.POSITION)
        {
          //  Unnamed tuple element or position
          prefixUnderscore(sb);
          // Unnamed tuple elements and positions are spelled by their 1-based index.
          sb.insert(0, it.index + 1);
        }
        
        if (it.isFlattened())
        {
          prefixUnderscore(sb);
          sb.insert(0, it.index);
        }
      
        //  Collapse up the chain
        if (it.node instanceof ColumnField)
          //  Column or complex column element
          ancestor = builder.nodesByElement.get(backingNode(it.node));
        else if (it.node instanceof DefinitionBase)
          //  End of chain
          ancestor = null;

        if (needed && !protectedNames.contains(sb.toString()))
          break;
        
        it = ancestor;
      }
    else
    {
      boolean include = true;        //  Keep climbing the chain
      boolean quoted = false;        //  A quoted or JSONified level has been passed
      boolean atPosition = false;    //  The last level visited was a position
      boolean childUnnamed = false;  //  The level below had no name of its own
      int dominant;                  //  Position node: name starts with the position
      int whitebox;                  //  Named levels left before an inherited field stops
      dominant = kind == NodeKind.POSITION ? 1 : 0;
      // An inherited field that is not a position keeps at most two named FIELD, NORMALIZED or
      // UNWOUND levels before climbing stops.
      whitebox = dominant == 0 && role == TraceLog.INHERITED ? 2 : 0;
      
      if (dominant != 0)
      {
        // Position names start with the position name and the finger, so "P" with finger 2 gives
        // "P_2", and outer names are prefixed to that.
        sb.insert(0, finger).insert(0, '_').insert(0, builder.positionName);
        needed = true;
      }
      while (it != null)
      {
        if (it.kind == NodeKind.JSONIFIED)
          quoted = true;
        
        final String item = it.fieldName(null, false);
        boolean prefixed = true;
        if (it.kind == NodeKind.POSITION)
          atPosition = true;
        else if (item.isEmpty() || MetadataItem.isBracketed(item))
        {
          //  Unnamed element: spell its position unless it sits in a non-tuple complex
          if (!isNonTupleColumn(it.node))
          {
            prefixUnderscore(sb);
            sb.insert(0, it.index + 1);
          }
        }
        else
        {
          prefixUnderscore(sb);
          prefixed = false;
          final MetaComplex nodeField = it.node instanceof MetaComplex ? (MetaComplex)it.node : null;
                       
          //  Unwound complexes above this node are quoted
          boolean quote = nodeField != null && it.kind == NodeKind.UNWOUND && (it != this);
          //  Tuples are quoted
          quote |= nodeField != null && nodeField.kind == ComplexKind.TUPLE;
          //  Complexes other than UDT or variant are quoted above an unnamed level
          quote |= childUnnamed && nodeField != null && !(nodeField.kind == ComplexKind.UDT || nodeField.kind == ComplexKind.VARIANT);
          //  And so are table-level names
          quote |= it.node instanceof DefinitionBase;
          
          //  Quote only once, and never for inherited fields
          if (quoted || role == TraceLog.INHERITED)
            quote = false;
          
          sb.insert(0, it.fieldName(quote ? Boolean.valueOf(true) : null, true));
          
          // Once a level is quoted, no level above it is quoted.
          quoted |= quote;
          needed = true;
          atPosition = false;
          
          //  Discount any *inherited* sub-attributes we've visited before
          if (it.kind == NodeKind.FIELD || it.kind == NodeKind.NORMALIZED || it.kind == NodeKind.UNWOUND)
            --whitebox;
        }
        
        if (it.isFlattened())
        {
          prefixUnderscore(sb);
          sb.insert(0, it.index);
        }
        
        // Tells the next, outer level whether the level below it had a name of its own.
        childUnnamed = prefixed;
      
        //  Collapse up the chain
        ancestor = null;
        if (it.node instanceof ColumnField)
        {
          //  Column or complex column element
          ancestor = builder.nodesByElement.get(backingNode(it.node));
          // Inherited fields stop by the position or level-count rules. Other fields stop at the
          // table, at an unwound ancestor, or at a normalized one unless it is flattened.
          if (this.role == TraceLog.INHERITED)                      
          {
            if (dominant != 0)
            {
              //  A position node stops once a named level follows the position
              if (!atPosition)
                include = false;
            }
            else if (whitebox == 0)
            {
              //  Once all sub-attributes to inherited column are consumed, we can _exclude_ 
              include = false;
            }
          }
          else if (ancestor.role != TraceLog.ADDED)
          {
            if (ancestor.node instanceof DefinitionBase)
              //  Stop at the table
              ancestor = null;
            else if (ancestor.kind == NodeKind.UNWOUND)
              include = false;
            else if (ancestor.kind == NodeKind.NORMALIZED)
            {
              //  Continue only through a flattened complex
              include = false;
              Object primary = ancestor.node;
              if (primary instanceof MetaComplex)
              {
                if (((MetaComplex)primary).transformFor(ancestor.role.isDefined()) == ColumnTransform.FLATTEN)
                  include = true;
              }
            }
            else if (this.node instanceof ColumnBase)
            {
              final Object container = ((ColumnField)this.node).alias;
              if (container != null)
              {
                //  Aliased scalar: stop unless the name so far is already taken
                String head = sb.toString();
                // When the builder requires it, the taken-name test compares in upper case.
                if (builder.isRequired())
                  head = head.toUpperCase();
                if (!protectedNames.contains(head))
                  include = false;
              }
            }
          }
        }

        //  Halt once the composite name is complete
        if (needed && !include && sb.length() > 0 || (!include && (kind == NodeKind.KEY || kind == NodeKind.VALUE)))
          break;
        
        it = ancestor;
      }
      
      if (this.kind == NodeKind.KEY)
      {
        // A key with no spelled name falls back to "key".
        if (sb.length() == 0)
          sb.append("key");
      }
      else if (this.kind == NodeKind.VALUE)
      {
        // A value with no spelled name falls back to "value".
        if (sb.length() == 0)
          sb.append("value");
      }
    }
    
    String suggested = sb.toString();
    
    //  Shorten long names from the front, then truncate
    int prefix = suggested.indexOf('_');
    // Names over 128 characters lose leading segments one underscore at a time, so a 130-character
    // "abc_..." first drops "abc_". Anything still over 128 with no underscore left is cut to 120.
    while (suggested.length() > 128 && prefix > -1)
    {
      suggested = suggested.substring(prefix + 1);
      prefix = suggested.indexOf('_');
    }
    
    if (suggested.length() > 128)
    {
      suggested = suggested.substring(0, 120);
    }
    
    //  Make the name unique
    name = MetaMapBuilder.uniqueIdentifier(builder, suggested, protectedNames, kind != NodeKind.POSITION);

    return name;
  }
  
  /** Prefixes an underscore separator unless the text is empty or already starts with one
   */
  private final StringBuilder prefixUnderscore(StringBuilder sb)
  {
    // Prevents doubled underscores and a separator on empty text.
    if (sb.length() > 0 && sb.charAt(0) != '_')
      sb.insert(0, '_');
    return sb;
  }

  /**
   *  Returns a complete, textual description of this family.
   */
  public String path()
  {
    final StringBuilder sb = new StringBuilder();
    MetaFamily it = this;
    
    while (it != null)
    {
      // A dot separates levels only once more than one character is present.
      if (sb.length() > 1)
        sb.insert(0, '.');
      
      if (it.isFlattened())
      {
        // The index goes between the brackets, so index 3 gives "[3]".
        sb.insert(0, "[]").insert(1, it.index);
      }
      
      if (!MetadataItem.isBracketed(it.node.name))
        sb.insert(0, it.node.name);
      else if (!isNonTupleColumn(it.node))
        //  Unnamed: spell the position unless in a non-tuple complex
        sb.insert(0, it.index + 1);
      
      sb.insert(0, marker(it.node));
    
      //  Collapse up the chain
      if (it.node instanceof ColumnField)
        it = builder.nodesByElement.get(backingNode(it.node));
      else if (it.node instanceof DefinitionBase)
        it = builder.nodesByElement.get(((DefinitionBase)it.node).owner);
      else if (it.node instanceof AbstractSchemaBuilder)
        //  End of chain
        it = null;
    }
    
    // The path ends with the kind and, if the role is defined, its name, for example
    // ":FIELD*PRIMARY".
    sb.append(':').append(this.kind);
    if (role.isDefined())
      sb.append('*').append(role.name());
    
    return sb.toString();
  }
  
  ////////// Private methods
  
  private static String marker(MetadataItem node)
  {
    if (node instanceof AbstractSchemaBuilder)
      return "<P>";
    else if (node instanceof DefinitionBase)
      return "<O>";
    else if (node instanceof MetaComplex)
      return "<" + ((MetaComplex)node).kind.toString() + '>';
    else if (node instanceof ColumnBase)
      return "<F>";
    else if (node == null)
      return "";
    else
      return "<X>";
  }
    
  private final MetadataItem backingNode(MetadataItem node)
  {
    // An element of a complex belongs to that complex; otherwise the field's base is used.
    return ((ColumnField)node).complex == null ? ((ColumnField)node).base : ((ColumnField)node).complex;
  }
  
  /**
   * This and isNonTupleColumn are not opposites: both return false when the node is not a
   * ColumnField or its backing item is not a complex.
   */
  private final boolean isTupleColumn(MetadataItem node)
  {
    if (!(node instanceof ColumnField))
      return false;
    
    ColumnField field = (ColumnField)node;
    final MetadataItem actual = field.complex != null ? field.complex : ((ColumnField)node).base;
    if (actual instanceof MetaComplex)
      return  ((MetaComplex)actual).kind == ComplexKind.TUPLE;
    
    return false;
  }
  
  private final boolean isNonTupleColumn(MetadataItem node)
  {
    if (!(node instanceof ColumnField))
      return false;
    
    ColumnField field = (ColumnField)node;
    final MetadataItem actual = field.complex != null ? field.complex : ((ColumnField)node).base;
    if (actual instanceof MetaComplex)
      return  ((MetaComplex)actual).kind != ComplexKind.TUPLE;
    
    return false;
  }

  @Override
  public String toString()
  {
    return path();
  }

}
