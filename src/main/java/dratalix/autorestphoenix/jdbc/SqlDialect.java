/*
 * Turns driver-neutral SQL pieces into this dialect's text: procedure calls become CALL
 * statements, three scalar function ids become SQL date/time keywords, date/time values become
 * typed literals, and DDL is passed through or given a NATIVE DDL prefix. The connection is held
 * for the dialect's lifetime.
 */
package dratalix.autorestphoenix.jdbc;

import java.sql.SQLException;

import dratalix.jdbc.autorestbase.BaseSqlDialect;
import dratalix.jdbc.autorestbase.ScalarFunction;
import dratalix.jdbc.autorestbase.NativeDdl;
import dratalix.jdbc.autorestbase.RawSql;
import dratalix.jdbc.autorestbase.DateTimeLiteral;
import dratalix.jdbc.autorestbase.FunctionCall;

public class SqlDialect extends BaseSqlDialect
{
  static String revision = "$Revision: #5 $";
  
  protected SqlDialect(CloudConnection connection)
  {
    this.connection = connection;
    
  }
  protected CloudConnection connection;
  
  @Override
  public int getTypeDigits(int type) {
    int digits;
    switch (type)
    {
    case 8193: 
    case 8194: 
    case 8196: 
      digits = 2;
      break;
    case 8200: 
    case 8213: 
    case 8214: 
      digits = 2;
      break;
    
    case 8209: 
      digits = 2;
      break;
    default: 
      digits = 1;
    }
    return digits;
  }
  
  @Override
  public String toCallSyntax(FunctionCall call)
  {
    // The arguments are appended through their string form with no quoting or escaping, so a call
    // named P whose arguments print as a, b yields CALL P(a, b).
    StringBuilder s = new StringBuilder();
    s.append("CALL ");
    s.append(call.getName());
    s.append("(");
    s.append(call.getArguments());
    s.append(")");
    return s.toString();
  }
  
  @Override
  public String toKeywordValue(ScalarFunction value)
    throws SQLException
  {
    // Ids 16, 17 and 18 become bare keywords with no parentheses; every other id falls through to
    // the function's own toSql text.
    switch (value.getFunctionId())
    {
    case 16: 
      return "CURRENT_DATE";
    case 17: 
      return "CURRENT_TIME";
    case 18: 
      return "CURRENT_TIMESTAMP";
    }
    return value.toSql();
  }
  
  @Override
  public String toLiteral(DateTimeLiteral value)
  {
    String s = null;
    
    // 8193 gives a TIME literal and 8194 a DATE literal; any other type, unknown ones included, is
    // written as TIMESTAMP '...' from getTimestampString.
    switch (value.getType())
    {
    case 8193: 
      s = "TIME '" + value.getTimeString() + "'";
      break;
    case 8194: 
      s = "DATE '" + value.getDateString() + "'";
      break;
    default: 
      s = "TIMESTAMP '" + value.getTimestampString() + "'";
    }
    return s;
  }
  
  @Override
  public String toRawText(RawSql ddl) throws SQLException
  {
    return ddl.getText();
  }
  
  
  @Override
  public String toNativeDdl(NativeDdl ddl) throws SQLException
  {
    // Unlike toRawText, which returns the text as is, this prefixes it with NATIVE DDL and a
    // space.
    String dialectName = ddl.getText();
    return "NATIVE DDL " + dialectName;
  }
  
}
