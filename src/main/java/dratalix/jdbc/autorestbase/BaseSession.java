package dratalix.jdbc.autorestbase;

import java.sql.SQLException;
import java.util.List;

/**
 * A connection's view of its engine's schema, which DatabaseMetaData lists.
 */
public abstract class BaseSession
{
   /** Every table the engine offers, with its columns. */
   public abstract List<TableDescriptor> getTables() throws SQLException;

   /** The user the engine opened the schema for. */
   public abstract String getUserName() throws SQLException;
}
