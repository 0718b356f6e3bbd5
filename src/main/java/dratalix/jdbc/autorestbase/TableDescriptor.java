package dratalix.jdbc.autorestbase;

import java.io.Serializable;

/**
 * One table of the engine as DatabaseMetaData reports it: schema, name, columns in order and the
 * names of its key columns.
 */
public class TableDescriptor implements Serializable
{
   private static final long serialVersionUID = 1L;

   public final String schema;
   public final String name;
   public final ColumnDescriptor[] columns;
   public final String[] keys;

   public TableDescriptor(String schema, String name, ColumnDescriptor[] columns, String[] keys)
   {
      this.schema = schema;
      this.name = name;
      this.columns = columns;
      this.keys = keys;
   }
}
