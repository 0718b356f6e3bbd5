package dratalix.jdbc.autorestbase;

import java.io.Serializable;
import java.util.List;

/**
 * What one statement gave: the columns and rows of a query, or the count of rows a change
 * touched (columns null).
 */
public class StatementResult implements Serializable
{
   private static final long serialVersionUID = 1L;

   public final ColumnDescriptor[] columns;
   public final List<Object[]> rows;
   public final int updateCount;

   public StatementResult(ColumnDescriptor[] columns, List<Object[]> rows)
   {
      this.columns = columns;
      this.rows = rows;
      this.updateCount = -1;
   }

   public StatementResult(int updateCount)
   {
      this.columns = null;
      this.rows = null;
      this.updateCount = updateCount;
   }
}
