/*
 * Carries the description of one result column: its table, name, label, type code, type name,
 * precision, scale and whether it may be null. All fields are final and set only by the
 * constructor, so an instance never changes after creation.
 */
package dratalix.jdbc.autorestbase;

import java.io.Serializable;

/**
 * One column of a result as the engine describes it to the JDBC layer.
 */
public class ColumnDescriptor implements Serializable
{
   /**
    * Changing this number makes instances serialized under the old value fail to deserialize.
    */
   private static final long serialVersionUID = 1L;

   private final String table;
   private final String name;
   private final String label;
   private final int jdbcType;
   private final String typeName;
   private final int precision;
   private final int scale;
   private final boolean nullable;

   public ColumnDescriptor(String table, String name, String label, int jdbcType, String typeName, int precision, int scale, boolean nullable)
   {
      this.table = table;
      this.name = name;
      this.label = label;
      this.jdbcType = jdbcType;
      this.typeName = typeName;
      this.precision = precision;
      this.scale = scale;
      this.nullable = nullable;
   }

   public String getTable()
   {
      return table;
   }

   public String getName()
   {
      return name;
   }

   public String getLabel()
   {
      return label;
   }

   public int getJdbcType()
   {
      return jdbcType;
   }

   public String getTypeName()
   {
      return typeName;
   }

   public int getPrecision()
   {
      return precision;
   }

   public int getScale()
   {
      return scale;
   }

   public boolean isNullable()
   {
      return nullable;
   }
}
