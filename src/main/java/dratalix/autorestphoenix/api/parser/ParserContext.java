/*
 * Declares a context for parsing: resetting it, getting its SqlStatement, checking an index,
 * reporting size, a string lookup and a current entry (both returning PhoenixException), and
 * building a SqlConnection from a DataType.
 */
package dratalix.autorestphoenix.api.parser;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.sql.SqlConnection;
import dratalix.autorestphoenix.sql.SqlStatement;

public interface ParserContext {
  public void reset();

  public SqlStatement getStatement();

  public boolean isValidIndex(int paramInt);

  public PhoenixException findField(String paramString);

  public int size();

  public PhoenixException current();

  public SqlConnection createResult(DataType paramAtomicDataType);
}
