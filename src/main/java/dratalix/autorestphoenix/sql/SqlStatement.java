/*
 * Runs one SQL text against a single mapped table of the connection. execute parses it with
 * JSqlParser and dispatches by statement kind, and bind fixes the table, its alias and the adapter
 * session that every later step shares. A SELECT turns its WHERE into the query's filter tree
 * through condition and value, gathers the columns to read, and read pulls rows through a session
 * cursor, then filters, sorts and slices them in memory where the session cannot. UPDATE and
 * DELETE first read their matching rows through that same path, then INSERT, UPDATE and DELETE
 * hand a RowBatch to the connection, which may hold it until commit. Parameter values are
 * converted in place as the tree meets them, so the order of the '?' markers in the text decides
 * which value goes where.
 */
package dratalix.autorestphoenix.sql;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.expression.BooleanValue;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.JdbcParameter;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeKeyExpression;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ComparisonOperator;
import net.sf.jsqlparser.expression.operators.relational.EqualsTo;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.GreaterThan;
import net.sf.jsqlparser.expression.operators.relational.GreaterThanEquals;
import net.sf.jsqlparser.expression.operators.relational.MinorThan;
import net.sf.jsqlparser.expression.operators.relational.MinorThanEquals;
import net.sf.jsqlparser.expression.operators.relational.NotEqualsTo;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.delete.Delete;
import net.sf.jsqlparser.statement.insert.Insert;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.Limit;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.update.Update;
import net.sf.jsqlparser.statement.update.UpdateSet;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.Cursor;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestphoenix.api.query.AndExpression;
import dratalix.autorestphoenix.api.query.ComparisonExpression;
import dratalix.autorestphoenix.api.query.FieldRef;
import dratalix.autorestphoenix.api.query.FieldTest;
import dratalix.autorestphoenix.api.query.InExpression;
import dratalix.autorestphoenix.api.query.IsNullExpression;
import dratalix.autorestphoenix.api.query.LikeExpression;
import dratalix.autorestphoenix.api.query.NotExpression;
import dratalix.autorestphoenix.api.query.OrExpression;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.query.QueryOptions;
import dratalix.autorestphoenix.api.query.ValueExpression;
import dratalix.autorestphoenix.sql.error.SqlErrors;
import dratalix.jdbc.autorestbase.ColumnDescriptor;
import dratalix.jdbc.autorestbase.StatementResult;

/**
 * One statement run by the engine. JSqlParser parses the text; the engine reads one table per
 * statement: SELECT of columns, * or COUNT(*), with WHERE (comparisons, AND, OR, NOT, IN, LIKE,
 * IS [NOT] NULL, BETWEEN) handed to the session as the query's filter tree and applied again to
 * the rows it returns, ORDER BY, LIMIT and OFFSET; INSERT, UPDATE and DELETE go to the session as
 * a RowBatch. '?' parameters take the statement's values. Anything else is not supported.
 */
public class SqlStatement
{
   /**
    * Source of table lookup, the adapter sessions, the call limiter and the place where changes
    * are sent.
    */
   private final SqlConnection connection;
   private final String sql;
   /** The parameter values, each converted to the type of the column it is compared with. */
   private final Object[] params;
   /**
    * Slot of the next unnumbered '?'. value() advances it in the order the clauses are walked, for
    * example WHERE before LIMIT in a SELECT and SET before WHERE in an UPDATE.
    */
   private int nextParam;
   /**
    * These three are null until bind runs, and field() and every read depend on them.
    */
   private Table table;
   private String alias;
   private AbstractDriverConnection session;

   SqlStatement(SqlConnection connection, String sql, Object[] params)
   {
      this.connection = connection;
      this.sql = sql;
      // The array is copied because value() writes converted values back into it. A null array
      // counts as no parameters, so any '?' then fails with 07001.
      this.params = params == null ? new Object[0] : params.clone();
   }

   public String getSql()
   {
      return sql;
   }

   /**
    * Parses and dispatches. maxRows and fetchSize only matter to a SELECT; INSERT, UPDATE and
    * DELETE return their row count.
    */
   StatementResult execute(int maxRows, int fetchSize) throws EngineException
   {
      Statement st;
      try
      {
         st = CCJSqlParserUtil.parse(sql);
      }
      catch (JSQLParserException e)
      {
         // The parser's exception wraps the underlying one. Only the first line of that message is
         // kept, and it is reported with SQL state 42000.
         Throwable c = e.getCause() != null ? e.getCause() : e;
         throw new EngineException("Syntax error: " + String.valueOf(c.getMessage()).split("\n")[0], "42000", 0, e);
      }
      // A SELECT is run only when it parses as a single PlainSelect. Other SELECT shapes from the
      // parser, such as a set operation, fall through to the not-supported error.
      if (st instanceof PlainSelect)
         return select((PlainSelect) st, maxRows, fetchSize);
      if (st instanceof Insert)
         return new StatementResult(insert((Insert) st));
      if (st instanceof Update)
         return new StatementResult(update((Update) st));
      if (st instanceof Delete)
         return new StatementResult(delete((Delete) st));
      // The message names the first word of the text in upper case. For example, "merge into t
      // ..." reports "The statement MERGE".
      throw SqlErrors.notSupported("The statement " + sql.trim().split("\\s+")[0].toUpperCase(Locale.ROOT));
   }

   // names

   private static String unquote(String name)
   {
      // Strips one pair of matching delimiters, so "Name", `Name` and [Name] all give Name. Text
      // shorter than two characters, or with unmatched ends, is returned as it is.
      if (name != null && name.length() >= 2)
      {
         char a = name.charAt(0), b = name.charAt(name.length() - 1);
         if ((a == '"' && b == '"') || (a == '`' && b == '`') || (a == '[' && b == ']'))
            return name.substring(1, name.length() - 1);
      }
      return name;
   }

   private void bind(net.sf.jsqlparser.schema.Table t) throws EngineException
   {
      // findTable compares names without case, so orders finds ORDERS. An unknown name fails
      // before anything is read.
      table = connection.findTable(t.getSchemaName() == null ? null : unquote(t.getSchemaName()), unquote(t.getName()));
      session = connection.sessionFor(table);
      // The alias is kept so that a column qualified with it, such as o.id in FROM orders o, still
      // resolves.
      alias = t.getAlias() == null ? null : unquote(t.getAlias().getName());
   }

   private MetadataField field(String name) throws EngineException
   {
      // Searches every column, hidden ones included, unlike SELECT *, which expands to visible
      // columns only. Names compare without case.
      String n = unquote(name);
      for (int i = 0; i < table.getColumnCount(); i++)
         if (table.getColumn(i).getName().equalsIgnoreCase(n))
            return table.getColumn(i);
      throw SqlErrors.notFound(false, n);
   }

   private MetadataField field(Column c) throws EngineException
   {
      String qualifier = c.getTable() == null || c.getTable().getName() == null ? null : unquote(c.getTable().getName());
      // A qualifier must equal the table name or its alias, without case. With FROM orders o, both
      // o.id and orders.id resolve, while x.id fails as not found. Without an alias only the table
      // name matches.
      if (qualifier != null && !qualifier.equalsIgnoreCase(table.getName()) && !qualifier.equalsIgnoreCase(alias))
         throw SqlErrors.notFound(false, c.getFullyQualifiedName());
      return field(c.getColumnName());
   }

   // SELECT

   private StatementResult select(PlainSelect ps, int maxRows, int fetchSize) throws EngineException
   {
      // Each clause the engine cannot run is refused before the table is bound. Such a statement
      // therefore fails as not supported even when its table does not exist.
      if (ps.getJoins() != null && !ps.getJoins().isEmpty())
         throw SqlErrors.notSupported("A join");
      if (ps.getGroupBy() != null || ps.getHaving() != null)
         throw SqlErrors.notSupported("GROUP BY");
      if (ps.getDistinct() != null)
         throw SqlErrors.notSupported("DISTINCT");
      if (ps.getTop() != null || ps.getFetch() != null)
         throw SqlErrors.notSupported(ps.getTop() != null ? "TOP" : "FETCH");
      if (!(ps.getFromItem() instanceof net.sf.jsqlparser.schema.Table))
         throw SqlErrors.notSupported(ps.getFromItem() == null ? "A SELECT without FROM" : "A FROM clause other than one table");
      bind((net.sf.jsqlparser.schema.Table) ps.getFromItem());
      List<MetadataField> out = new ArrayList<>();
      List<String> labels = new ArrayList<>();
      // Set when the select list is a lone COUNT(*). The statement then returns one BIGINT row and
      // skips ORDER BY and the maxRows cap.
      boolean count = false;
      for (SelectItem<?> item : ps.getSelectItems())
      {
         Expression e = item.getExpression();
         if (e instanceof AllColumns)
         {
            // SELECT * expands to the visible columns in table order, each labeled with its own
            // name.
            for (MetadataField f : SqlConnection.visibleColumns(table))
            {
               out.add(f);
               labels.add(f.getName());
            }
         }
         else if (e instanceof Column)
         {
            MetadataField f = field((Column) e);
            out.add(f);
            // The label is the unquoted alias when one is given, else the column name. ORDER BY
            // can refer to it later.
            labels.add(item.getAlias() != null ? unquote(item.getAlias().getName()) : f.getName());
         }
         else if (e instanceof Function && ((Function) e).getName().equalsIgnoreCase("COUNT") && ps.getSelectItems().size() == 1
               && (((Function) e).isAllColumns() || isAllColumnsArgument((Function) e)))
         {
            // Accepts either form the parser can give for COUNT(*), but only when it is the only
            // select item. COUNT(col), or COUNT(*) next to other items, reaches the not-supported
            // branch.
            count = true;
            labels.add(item.getAlias() != null ? unquote(item.getAlias().getName()) : "COUNT(*)");
         }
         else
            throw SqlErrors.notSupported("The select item " + e);
      }
      // WHERE is converted before LIMIT and OFFSET are read. Its unnumbered '?' markers therefore
      // take the earlier parameter slots.
      QueryOptions where = ps.getWhere() == null ? null : condition(ps.getWhere());
      List<MetadataField> orderFields = new ArrayList<>();
      List<Boolean> descending = new ArrayList<>();
      if (ps.getOrderByElements() != null && !count)
         for (OrderByElement o : ps.getOrderByElements())
         {
            if (o.getNullOrdering() != null)
               throw SqlErrors.notSupported("NULLS FIRST or LAST");
            // Each ORDER BY item resolves to a field and is added to the columns read. A sort
            // column does not have to be in the select list.
            orderFields.add(orderField(o.getExpression(), out, labels));
            descending.add(!o.isAsc());
         }
      // A limit of -1 stands for no limit throughout read.
      long offset = 0, limit = -1;
      Limit l = ps.getLimit();
      if (l != null)
      {
         // LIMIT NULL and LIMIT ALL both leave the limit at -1.
         if (l.getRowCount() != null && !(l.getRowCount() instanceof NullValue) && !(l.getRowCount() instanceof net.sf.jsqlparser.expression.AllValue))
            limit = number(l.getRowCount());
         if (l.getOffset() != null)
            offset = number(l.getOffset());
      }
      // An OFFSET clause parsed apart from LIMIT replaces any offset taken from the LIMIT.
      if (ps.getOffset() != null)
         offset = number(ps.getOffset().getOffset());
      // maxRows caps the limit. LIMIT 50 with maxRows 20 gives 20, no LIMIT with maxRows 20 gives
      // 20, and maxRows 0 leaves the limit as it was.
      if (maxRows > 0 && !count)
         limit = limit < 0 ? maxRows : Math.min(limit, maxRows);
      // The set compares fields by identity. fields holds the output columns first, then the
      // filter columns, then the sort columns, each once. Row arrays from read follow this order.
      Set<MetadataField> read = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
      List<MetadataField> fields = new ArrayList<>();
      for (MetadataField f : out)
         if (read.add(f))
            fields.add(f);
      collect(where, read, fields);
      for (MetadataField f : orderFields)
         if (read.add(f))
            fields.add(f);
      // For a count, offset 0 and no limit are passed, so every matching row is counted.
      List<Object[]> rows = read(fields.toArray(new MetadataField[0]), where, orderFields, descending, count ? 0 : offset, count ? -1 : limit, fetchSize);
      if (count)
      {
         List<Object[]> one = new ArrayList<>();
         one.add(new Object[]{(long) rows.size()});
         // The count is one row. An OFFSET of 1 or more, or LIMIT 0, skips it: SELECT COUNT(*)
         // FROM t OFFSET 1 returns no rows.
         if (offset > 0 || limit == 0)
            one.clear();
         return new StatementResult(new ColumnDescriptor[]{new ColumnDescriptor(table.getName(), "COUNT(*)", labels.get(0), Types.BIGINT, "BIGINT", 19, 0, false)}, one);
      }
      ColumnDescriptor[] cols = new ColumnDescriptor[out.size()];
      int[] at = new int[out.size()];
      for (int i = 0; i < cols.length; i++)
      {
         cols[i] = SqlConnection.describe(table, out.get(i), labels.get(i));
         // Maps each output column to its slot in the rows read. indexOf finds the first
         // occurrence, so SELECT a, a reads column a once and copies it twice.
         at[i] = fields.indexOf(out.get(i));
      }
      List<Object[]> result = new ArrayList<>(rows.size());
      for (Object[] r : rows)
      {
         // Projects the read row, which may carry extra filter and sort columns, down to the
         // select list.
         Object[] p = new Object[at.length];
         for (int i = 0; i < at.length; i++)
            p[i] = r[at[i]];
         result.add(p);
      }
      return new StatementResult(cols, result);
   }

   private static boolean isAllColumnsArgument(Function f)
   {
      ExpressionList<?> p = f.getParameters();
      // Covers the parser form where the * arrives as the function's single parameter.
      return p != null && p.size() == 1 && p.get(0) instanceof AllColumns;
   }

   private MetadataField orderField(Expression e, List<MetadataField> out, List<String> labels) throws EngineException
   {
      if (e instanceof LongValue)
      {
         // A number is a 1-based position in the select list. With SELECT a, b, ORDER BY 2 sorts
         // by b, and 0 or 3 fails with 42000.
         long n = ((LongValue) e).getValue();
         if (n < 1 || n > out.size())
            throw new EngineException("ORDER BY position " + n + " is not in the select list", "42000", 0, null);
         return out.get((int) n - 1);
      }
      if (e instanceof Column)
      {
         String n = unquote(((Column) e).getColumnName());
         // An unqualified name first matches a select label, so SELECT price AS p ... ORDER BY p
         // sorts by price. Otherwise it resolves as a table column.
         if (((Column) e).getTable() == null)
            for (int i = 0; i < labels.size(); i++)
               if (labels.get(i).equalsIgnoreCase(n))
                  return out.get(i);
         return field((Column) e);
      }
      throw SqlErrors.notSupported("ORDER BY " + e);
   }

   private long number(Expression e) throws EngineException
   {
      // With no target column, a '?' here is used as passed, without conversion. A quoted '5' is
      // not a Number and fails. A decimal such as 2.5 becomes a BigDecimal whose longValue is 2.
      Object v = literal(e, null);
      if (!(v instanceof Number) || ((Number) v).longValue() < 0)
         throw new EngineException("LIMIT and OFFSET take a count, not " + e, "22023", 0, null);
      return ((Number) v).longValue();
   }

   /**
    * Reads the rows of the table that pass the filter, in order, from offset on, at most limit
    * (-1: all). A plain read asks the session for just the rows wanted.
    */
   private List<Object[]> read(MetadataField[] fields, QueryOptions where, List<MetadataField> orderFields, List<Boolean> descending, long offset, long limit,
         int fetchSize) throws EngineException
   {
      // The Query shares the params array, so the ValueExpression nodes that point into it see the
      // converted values.
      Query q = new Query(table, fields, where, params);
      for (int i = 0; i < orderFields.size(); i++)
         q.addOrder(orderFields.get(i), descending.get(i));
      // The offset rows must be read and then dropped, so OFFSET 10 LIMIT 5 wants 15 rows. -1
      // means all rows.
      long wanted = limit < 0 ? -1 : offset + limit;
      if (!session.isSupported(q))
         throw SqlErrors.notSupported("The query on " + table.getName());
      // rows need the filter again unless the session says they already satisfy it
      boolean refilter = where != null && !session.evaluateFilter(q, where);
      // A row limit is pushed to the session only when the rows arrive already filtered, unsorted
      // and no more than an int can count. Refiltering or sorting needs more than the wanted rows.
      if (!refilter && orderFields.isEmpty() && wanted >= 0 && wanted <= Integer.MAX_VALUE)
         session.applyLimit(q, 0, (int) wanted);
      Map<MetadataField, Integer> index = new IdentityHashMap<>();
      for (int i = 0; i < fields.length; i++)
         index.put(fields[i], i);
      List<Object[]> rows = new ArrayList<>();
      // Installs a limiter for this read. Its budget is callLimit times fetchSize (at least 1), or
      // 0 when callLimit is 0; for example callLimit 5 and fetchSize 100 give 500. The returned
      // value is put back in the finally block.
      Object saved = connection.getSessions().replaceLimiter(connection.callLimit > 0 ? connection.callLimit * Math.max(fetchSize, 1) : 0, fetchSize);
      // Paired with closeStatement in the finally block, so the session is closed on any outcome.
      session.openStatement();
      Cursor cursor = null;
      try
      {
         // With LIMIT 0 no cursor is opened, and the result is empty.
         if (wanted != 0)
         {
            // -1 becomes Long.MAX_VALUE for the cursor.
            cursor = session.openCursor(q, wanted < 0 ? Long.MAX_VALUE : wanted, true);
            while (cursor.next())
            {
               try
               {
                  // Each row read counts against the limiter. When it is exceeded, behavior 2
                  // records a warning and keeps the rows read so far; any other value rethrows,
                  // and the statement fails.
                  connection.getSessions().getLimiter().increment();
               }
               catch (PhoenixException e)
               {
                  if (connection.callLimitBehavior != 2)
                     throw e;
                  connection.getContext().record(e);
                  break;
               }
               Object[] row = new Object[fields.length];
               for (int i = 0; i < fields.length; i++)
                  row[i] = SqlConnection.normalize(cursor.readColumn(i), fields[i]);
               if (!refilter || Boolean.TRUE.equals(test(where, row, index)))
                  rows.add(row);
               // The read stops early only when unsorted. A sort needs every matching row before
               // the offset can be applied.
               if (orderFields.isEmpty() && wanted >= 0 && rows.size() >= wanted)
                  break;
            }
         }
      }
      finally
      {
         // The finally block runs on success, on a limit failure or on a cursor error, so the
         // cursor, the statement and the limiter are all put back.
         if (cursor != null)
            cursor.markClosed();
         session.closeStatement();
         connection.getSessions().restoreLimiter(saved);
      }
      if (!orderFields.isEmpty())
      {
         // Chains one comparator per sort key, with nulls first through compareForOrder.
         // reversed() turns a DESC key's nulls last as well. List.sort is stable, so equal keys
         // keep the read order.
         Comparator<Object[]> order = null;
         for (int i = 0; i < orderFields.size(); i++)
         {
            int at = index.get(orderFields.get(i));
            Comparator<Object[]> c = (a, b) -> compareForOrder(a[at], b[at]);
            if (descending.get(i))
               c = c.reversed();
            order = order == null ? c : order.thenComparing(c);
         }
         rows.sort(order);
      }
      // Slices in memory. With 12 rows, OFFSET 10 LIMIT 5 gives rows 10 and 11. OFFSET 20 gives
      // from = 12, and Math.max keeps the range empty rather than inverted.
      int from = (int) Math.min(offset, rows.size());
      int to = limit < 0 ? rows.size() : (int) Math.min(rows.size(), offset + limit);
      return new ArrayList<>(rows.subList(from, Math.max(from, to)));
   }

   private static void collect(QueryOptions n, Set<MetadataField> seen, List<MetadataField> fields)
   {
      // Adds the fields the filter names that are not already read, so test() can find their
      // values through the index map. It recurses into AND children, the NOT operand and the IS
      // NULL field.
      if (n == null)
         return;
      if (n.getField() != null && seen.add(n.getField()))
         fields.add(n.getField());
      if (n instanceof AndExpression)
         for (int i = 0; i < ((AndExpression) n).getCount(); i++)
            collect(((AndExpression) n).getChild(i), seen, fields);
      else if (n instanceof NotExpression)
         collect(((NotExpression) n).getOperand(), seen, fields);
      else if (n instanceof IsNullExpression)
         collect(((IsNullExpression) n).getFieldRef(), seen, fields);
      else if (n instanceof InExpression && seen.add(((InExpression) n).getColumn()))
         fields.add(((InExpression) n).getColumn());
      else if (n instanceof ComparisonExpression && seen.add(((ComparisonExpression) n).getColumn()))
         fields.add(((ComparisonExpression) n).getColumn());
   }

   // conditions

   private QueryOptions condition(Expression e) throws EngineException
   {
      // A one-element ExpressionList, as parentheses can parse, is unwrapped to its single
      // condition.
      if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1)
         return condition(((ExpressionList<?>) e).get(0));
      if (e instanceof net.sf.jsqlparser.expression.operators.conditional.AndExpression)
      {
         net.sf.jsqlparser.expression.operators.conditional.AndExpression a = (net.sf.jsqlparser.expression.operators.conditional.AndExpression) e;
         // AND and OR become binary nodes that mirror the parse tree. A chain a AND b AND c nests
         // two nodes.
         return new AndExpression(condition(a.getLeftExpression()), condition(a.getRightExpression()));
      }
      if (e instanceof net.sf.jsqlparser.expression.operators.conditional.OrExpression)
      {
         net.sf.jsqlparser.expression.operators.conditional.OrExpression o = (net.sf.jsqlparser.expression.operators.conditional.OrExpression) e;
         return new OrExpression(condition(o.getLeftExpression()), condition(o.getRightExpression()));
      }
      if (e instanceof net.sf.jsqlparser.expression.NotExpression)
         return new NotExpression(condition(((net.sf.jsqlparser.expression.NotExpression) e).getExpression()));
      if (e instanceof ComparisonOperator)
      {
         ComparisonOperator c = (ComparisonOperator) e;
         // Maps the six comparison operators; 0 marks any other operator, which is refused.
         int op = c instanceof EqualsTo ? QueryOptions.EQ : c instanceof NotEqualsTo ? QueryOptions.NE : c instanceof GreaterThan ? QueryOptions.GT
               : c instanceof GreaterThanEquals ? QueryOptions.GE : c instanceof MinorThan ? QueryOptions.LT : c instanceof MinorThanEquals ? QueryOptions.LE : 0;
         if (op == 0)
            throw SqlErrors.notSupported("The operator " + c.getStringExpression());
         if (c.getLeftExpression() instanceof Column && !(c.getRightExpression() instanceof Column))
            return comparison(op, (Column) c.getLeftExpression(), c.getRightExpression());
         // A value on the left is swapped to the right and the operator mirrored. For example, 5 <
         // qty becomes qty > 5, while = and <> stay as they are.
         if (c.getRightExpression() instanceof Column && !(c.getLeftExpression() instanceof Column))
         {
            int flipped = op == QueryOptions.GT ? QueryOptions.LT : op == QueryOptions.LT ? QueryOptions.GT : op == QueryOptions.GE ? QueryOptions.LE
                  : op == QueryOptions.LE ? QueryOptions.GE : op;
            return comparison(flipped, (Column) c.getRightExpression(), c.getLeftExpression());
         }
         // Column against column and value against value are both refused.
         throw SqlErrors.notSupported("A comparison other than column with value (" + e + ")");
      }
      if (e instanceof net.sf.jsqlparser.expression.operators.relational.LikeExpression)
      {
         net.sf.jsqlparser.expression.operators.relational.LikeExpression l = (net.sf.jsqlparser.expression.operators.relational.LikeExpression) e;
         // Only a plain LIKE on a column, with no ESCAPE clause, is accepted. Other LIKE keywords
         // are refused.
         if (!(l.getLeftExpression() instanceof Column) || l.getEscape() != null
               || l.getLikeKeyWord() != net.sf.jsqlparser.expression.operators.relational.LikeExpression.KeyWord.LIKE)
            throw SqlErrors.notSupported("The condition " + e);
         MetadataField f = field((Column) l.getLeftExpression());
         // The pattern is built with no target column, so it keeps its text form rather than the
         // column's type.
         QueryOptions like = new LikeExpression(new FieldRef(f), value(l.getRightExpression(), null));
         return l.isNot() ? new NotExpression(like) : like;
      }
      if (e instanceof net.sf.jsqlparser.expression.operators.relational.InExpression)
      {
         net.sf.jsqlparser.expression.operators.relational.InExpression in = (net.sf.jsqlparser.expression.operators.relational.InExpression) e;
         if (!(in.getLeftExpression() instanceof Column) || !(in.getRightExpression() instanceof ExpressionList))
            throw SqlErrors.notSupported("The condition " + e);
         MetadataField f = field((Column) in.getLeftExpression());
         ExpressionList<?> list = (ExpressionList<?>) in.getRightExpression();
         QueryOptions[] values = new QueryOptions[list.size()];
         // Each IN item is converted to the column's type, and each '?' takes a parameter slot in
         // list order.
         for (int i = 0; i < values.length; i++)
            values[i] = value(list.get(i), f);
         QueryOptions r = new InExpression(new FieldRef(f), values);
         return in.isNot() ? new NotExpression(r) : r;
      }
      if (e instanceof net.sf.jsqlparser.expression.operators.relational.IsNullExpression)
      {
         net.sf.jsqlparser.expression.operators.relational.IsNullExpression n = (net.sf.jsqlparser.expression.operators.relational.IsNullExpression) e;
         if (!(n.getLeftExpression() instanceof Column))
            throw SqlErrors.notSupported("The condition " + e);
         QueryOptions r = new IsNullExpression(new FieldRef(field((Column) n.getLeftExpression())));
         return n.isNot() ? new NotExpression(r) : r;
      }
      if (e instanceof Between)
      {
         Between b = (Between) e;
         if (!(b.getLeftExpression() instanceof Column))
            throw SqlErrors.notSupported("The condition " + e);
         // x BETWEEN 1 AND 5 becomes x >= 1 AND x <= 5, and NOT BETWEEN wraps that pair in NOT.
         // The start value takes its '?' slot before the end value.
         QueryOptions r = new AndExpression(comparison(QueryOptions.GE, (Column) b.getLeftExpression(), b.getBetweenExpressionStart()),
               comparison(QueryOptions.LE, (Column) b.getLeftExpression(), b.getBetweenExpressionEnd()));
         return b.isNot() ? new NotExpression(r) : r;
      }
      // A bare column as a condition. test() requires its values to convert to a boolean.
      if (e instanceof Column)
         return new FieldTest(field((Column) e));
      throw SqlErrors.notSupported("The condition " + e);
   }

   private QueryOptions comparison(int op, Column column, Expression operand) throws EngineException
   {
      MetadataField f = field(column);
      return new ComparisonExpression(op, new FieldRef(f), value(operand, f));
   }

   /** A literal or '?' as a value node, converted to the type of the column it meets. */
   private ValueExpression value(Expression e, MetadataField target) throws EngineException
   {
      if (e instanceof JdbcParameter)
      {
         Integer fixed = ((JdbcParameter) e).getIndex();
         // A numbered marker such as ?2 uses slot 1. Any marker sets nextParam to the slot after
         // it, so a plain '?' following ?3 takes the fourth value.
         int i = fixed != null && fixed > 0 ? fixed - 1 : nextParam;
         nextParam = i + 1;
         if (i >= params.length)
            throw new EngineException("No value for parameter " + (i + 1), "07001", 0, null);
         // The slot is overwritten with the converted value, and the node refers to the slot, so
         // the Query reads the same converted array.
         params[i] = convert(params[i], target);
         return new ValueExpression(params, i);
      }
      // A literal is converted to the target column's type. With no target it keeps the type the
      // parser gave it.
      return new ValueExpression(convert(literal(e, target), target));
   }

   private Object literal(Expression e, MetadataField target) throws EngineException
   {
      if (e instanceof JdbcParameter)
         return value(e, target).getValue();
      if (e instanceof LongValue)
         return ((LongValue) e).getValue();
      // A decimal literal becomes a BigDecimal built from its text, so 0.1 keeps its exact digits.
      if (e instanceof DoubleValue)
         return new BigDecimal(e.toString());
      // Doubled single quotes in the literal's text become one quote.
      if (e instanceof StringValue)
         return ((StringValue) e).getValue().replace("''", "'");
      if (e instanceof NullValue)
         return null;
      if (e instanceof BooleanValue)
         return ((BooleanValue) e).getValue();
      if (e instanceof DateValue)
         return ((DateValue) e).getValue();
      if (e instanceof TimeValue)
         return ((TimeValue) e).getValue();
      if (e instanceof TimestampValue)
         return ((TimestampValue) e).getValue();
      if (e instanceof net.sf.jsqlparser.expression.CastExpression)
      {
         // DATE '...', TIME '...', TIMESTAMP '...' (as the dialect writes the JDBC escapes) and CAST
         net.sf.jsqlparser.expression.CastExpression c = (net.sf.jsqlparser.expression.CastExpression) e;
         // The inner value is read first. A CAST to a type other than DATE, TIME or TIMESTAMP
         // returns that value unchanged, and convert later fits it to the column.
         Object inner = literal(c.getLeftExpression(), null);
         String type = c.getColDataType().getDataType().toUpperCase(Locale.ROOT);
         try
         {
            if (inner == null || !(type.equals("DATE") || type.equals("TIME") || type.equals("TIMESTAMP")))
               return inner;
            String text = inner.toString().trim();
            // Timestamp.valueOf needs a space between date and time, so 2024-03-01T10:15:00 is
            // read as 2024-03-01 10:15:00.
            return type.equals("DATE") ? Date.valueOf(text) : type.equals("TIME") ? (Object) Time.valueOf(text) : Timestamp.valueOf(text.replace('T', ' '));
         }
         catch (IllegalArgumentException x)
         {
            // Text that does not parse as the cast type fails with SQL state 22007.
            throw new EngineException("Invalid " + type + " value " + inner, "22007", 0, x);
         }
      }
      if (e instanceof net.sf.jsqlparser.expression.DateTimeLiteralExpression)
      {
         net.sf.jsqlparser.expression.DateTimeLiteralExpression d = (net.sf.jsqlparser.expression.DateTimeLiteralExpression) e;
         // The literal's text keeps its surrounding quotes, which are stripped before parsing:
         // TIMESTAMP '2024-03-01 10:15:00' gives the text inside the quotes.
         String text = d.getValue().replaceAll("^'|'$", "").trim();
         try
         {
            switch (d.getType())
            {
               case DATE:
                  return Date.valueOf(text);
               case TIME:
                  return Time.valueOf(text);
               default:
                  return Timestamp.valueOf(text.replace('T', ' '));
            }
         }
         catch (IllegalArgumentException x)
         {
            throw new EngineException("Invalid " + d.getType() + " literal " + d.getValue(), "22007", 0, x);
         }
      }
      if (e instanceof SignedExpression)
      {
         Object v = literal(((SignedExpression) e).getExpression(), target);
         if (!(v instanceof Number))
            throw SqlErrors.notSupported("The value " + e);
         if (((SignedExpression) e).getSign() != '-')
            return v;
         // -5 stays a Long (-5), -2.5 becomes a negated BigDecimal, and a + sign returns the value
         // unchanged. A signed non-number is refused.
         return v instanceof Long ? (Object) (-(Long) v) : (Object) new BigDecimal(v.toString()).negate();
      }
      if (e instanceof TimeKeyExpression)
      {
         // The time is taken once, when the literal is converted, from the system clock.
         // CURRENT_DATE keeps only the day, in the JVM's default time zone.
         String k = ((TimeKeyExpression) e).getStringValue().toUpperCase(Locale.ROOT);
         long now = System.currentTimeMillis();
         if (k.startsWith("CURRENT_DATE"))
            return Date.valueOf(new Date(now).toLocalDate());
         // CURRENT_TIMESTAMP also starts with CURRENT_TIME, so it is excluded here and falls
         // through to a Timestamp.
         if (k.startsWith("CURRENT_TIME") && !k.startsWith("CURRENT_TIMESTAMP"))
            return new Time(now);
         return new Timestamp(now);
      }
      if (e instanceof ExpressionList && ((ExpressionList<?>) e).size() == 1)
         return literal(((ExpressionList<?>) e).get(0), target);
      throw SqlErrors.notSupported("The value " + e);
   }

   /**
    * A value in the Java type the adapter uses for the column (Integer for INTEGER, Long for
    * BIGINT, DateTimeValue for DATE and TIMESTAMP, TimeValue for TIME...), as the query's filter
    * tree hands it to the session. Dates and times are wall-clock values at offset 0, the way the
    * rows are read back.
    */
   static Object convert(Object v, MetadataField target) throws EngineException
   {
      // A null value stays null, and with no target column the value is returned as it came.
      if (v == null || target == null)
         return v;
      // Offset timestamps and intervals from the adapter are first turned into java.sql values at
      // their own wall-clock time.
      if (v instanceof dratalix.autorestphoenix.sql.types.OffsetTimestamp || v instanceof dratalix.autorestphoenix.sql.types.IntervalValue)
         v = SqlConnection.normalize(v, target);
      int type = SqlConnection.jdbcType(target);
      try
      {
         switch (type)
         {
            case Types.BIT:
            case Types.BOOLEAN:
               if (v instanceof Boolean)
                  return v;
               if (v instanceof Number)
                  return ((Number) v).doubleValue() != 0;
               String s = v.toString().trim();
               // Accepts true or 1 and false or 0, with any case for the words; any nonzero number
               // is true. Other text, such as yes, fails with 22018.
               if (s.equalsIgnoreCase("true") || s.equals("1"))
                  return Boolean.TRUE;
               if (s.equalsIgnoreCase("false") || s.equals("0"))
                  return Boolean.FALSE;
               throw new IllegalArgumentException(s);
            case Types.TINYINT:
            case Types.SMALLINT:
            case Types.INTEGER:
               // Conversions are exact. "7.0" gives 7, but "7.5" and a Long of 3000000000 throw
               // ArithmeticException and become 22018.
               return v instanceof Long || v instanceof Integer ? Math.toIntExact(((Number) v).longValue()) : new BigDecimal(v.toString().trim()).intValueExact();
            case Types.BIGINT:
               return v instanceof Long || v instanceof Integer ? ((Number) v).longValue() : new BigDecimal(v.toString().trim()).longValueExact();
            case Types.REAL:
            case Types.FLOAT:
            case Types.DOUBLE:
               return v instanceof Number ? ((Number) v).doubleValue() : Double.parseDouble(v.toString().trim());
            case Types.DECIMAL:
            case Types.NUMERIC:
               return v instanceof BigDecimal ? v : new BigDecimal(v.toString().trim());
            case Types.DATE:
            {
               // A date becomes seconds at midnight, offset 0. For example, 2024-03-01 is epoch
               // day 19783, giving 1709251200 seconds.
               java.time.LocalDate d = v instanceof Date ? ((Date) v).toLocalDate() : v instanceof java.util.Date
                     ? new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime().toLocalDate() : Date.valueOf(v.toString().trim()).toLocalDate();
               return new dratalix.autorestphoenix.api.type.DateTimeValue(d.toEpochDay() * 86400, 0, 0, 0);
            }
            case Types.TIME:
            {
               java.time.LocalTime t = v instanceof Time ? ((Time) v).toLocalTime() : v instanceof java.util.Date
                     ? new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime().toLocalTime() : Time.valueOf(v.toString().trim()).toLocalTime();
               // Stored as seconds of the day plus nanoseconds, so 10:15:30 gives 36930 seconds.
               return new dratalix.autorestphoenix.api.type.TimeValue(t.toSecondOfDay(), t.getNano(), 0, t.getNano() == 0 ? 0 : 9);
            }
            case Types.TIMESTAMP:
            {
               java.time.LocalDateTime t = v instanceof Timestamp ? ((Timestamp) v).toLocalDateTime() : v instanceof java.util.Date
                     ? new Timestamp(((java.util.Date) v).getTime()).toLocalDateTime() : Timestamp.valueOf(v.toString().trim().replace('T', ' ')).toLocalDateTime();
               // The wall-clock time is read as UTC. For example, 2024-03-01 10:15:00 gives
               // 1709251200 + 36900 = 1709288100 seconds.
               return new dratalix.autorestphoenix.api.type.DateTimeValue(t.toEpochSecond(java.time.ZoneOffset.UTC), t.getNano(), 0, t.getNano() == 0 ? 0 : 9);
            }
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
               // Text given for a binary column is stored as its UTF-8 bytes.
               return v instanceof byte[] ? v : v.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8);
            default:
               // Other types take text. A BigDecimal is written in plain notation, so 1E+3 becomes
               // 1000.
               return v instanceof BigDecimal ? ((BigDecimal) v).toPlainString() : v.toString();
         }
      }
      catch (IllegalArgumentException | ArithmeticException e)
      {
         // Parse, range and exactness failures all report SQL state 22018, naming the value and
         // the column.
         throw new EngineException("Invalid value '" + v + "' for column " + target.getName(), "22018", 0, e);
      }
   }

   /** SQL's three-valued test of a row: TRUE, FALSE or null for unknown. */
   static Boolean test(QueryOptions n, Object[] row, Map<MetadataField, Integer> index) throws EngineException
   {
      switch (n.getType())
      {
         case QueryOptions.AND:
         case QueryOptions.OR:
         {
            // AND and OR share one loop. For AND, a FALSE child decides the result; for OR, a TRUE
            // child does. The result is unknown only when no child decides: TRUE AND NULL gives
            // null, and FALSE AND NULL gives false.
            boolean and = n.getType() == QueryOptions.AND, unknown = false;
            AndExpression j = (AndExpression) n;
            for (int i = 0; i < j.getCount(); i++)
            {
               Boolean v = test(j.getChild(i), row, index);
               if (v == null)
                  unknown = true;
               else if (v != and)
                  return v;
            }
            return unknown ? null : and;
         }
         case QueryOptions.NOT:
         {
            Boolean v = test(((NotExpression) n).getOperand(), row, index);
            // NOT of unknown stays unknown.
            return v == null ? null : !v;
         }
         case QueryOptions.IS_NULL:
            // IS NULL never yields unknown.
            return row[index.get(((IsNullExpression) n).getFieldRef().getField())] == null;
         case QueryOptions.FIELD_TEST:
         {
            Object v = row[index.get(n.getField())];
            // A non-null value that does not convert to a Boolean fails with 42804, since the
            // column cannot serve as a condition.
            if (v != null && !(convert(v, n.getField()) instanceof Boolean))
               throw new EngineException("Column " + n.getField().getName() + " is not a condition", "42804", 0, null);
            return v == null ? null : (Boolean) convert(v, n.getField());
         }
         case QueryOptions.IN:
         {
            InExpression in = (InExpression) n;
            Object v = row[index.get(in.getColumn())];
            if (v == null)
               return null;
            boolean unknown = false;
            for (int i = 0; i < in.getCount(); i++)
            {
               // List values are normalized the way row values are, so compare sees like types. A
               // NULL in the list turns a miss into unknown: 3 IN (1, NULL) gives null, while 1 IN
               // (1, NULL) gives true.
               Object c = SqlConnection.normalize(((ValueExpression) in.getChild(i)).getValue(), in.getColumn());
               if (c == null)
                  unknown = true;
               else if (compare(v, c) == 0)
                  return true;
            }
            return unknown ? null : false;
         }
         case QueryOptions.LIKE:
         {
            ComparisonExpression c = (ComparisonExpression) n;
            Object v = row[index.get(c.getColumn())];
            Object p = ((ValueExpression) c.getOperand()).getValue();
            if (v == null || p == null)
               return null;
            // The whole value must match the pattern, and case counts.
            return likePattern(p.toString()).matcher(v.toString()).matches();
         }
         case QueryOptions.EQ:
         case QueryOptions.NE:
         case QueryOptions.GT:
         case QueryOptions.GE:
         case QueryOptions.LT:
         case QueryOptions.LE:
         {
            ComparisonExpression c = (ComparisonExpression) n;
            Object v = row[index.get(c.getColumn())];
            // The operand is normalized with the same column as the row value. A NULL on either
            // side makes the comparison unknown.
            Object w = SqlConnection.normalize(((ValueExpression) c.getOperand()).getValue(), c.getColumn());
            if (v == null || w == null)
               return null;
            int r = compare(v, w);
            int t = n.getType();
            return t == QueryOptions.EQ ? r == 0 : t == QueryOptions.NE ? r != 0 : t == QueryOptions.GT ? r > 0 : t == QueryOptions.GE ? r >= 0
                  : t == QueryOptions.LT ? r < 0 : r <= 0;
         }
         default:
            throw SqlErrors.notSupported("The condition type " + n.getType());
      }
   }

   private static Pattern likePattern(String p)
   {
      StringBuilder re = new StringBuilder();
      for (char ch : p.toCharArray())
         re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
      return Pattern.compile(re.toString(), Pattern.DOTALL);
   }

   /** Orders two non-null values: numbers by value, dates by time, booleans false first, else text. */
   static int compare(Object a, Object b)
   {
      if (a instanceof Number && b instanceof Number)
         return new BigDecimal(a.toString()).compareTo(new BigDecimal(b.toString()));
      if (a instanceof Number || b instanceof Number)
      {
         try
         {
            // A number against text parses the text: "10" against 9 gives a positive result. Text
            // that does not parse falls back to comparing strings.
            return new BigDecimal(a.toString().trim()).compareTo(new BigDecimal(b.toString().trim()));
         }
         catch (NumberFormatException e)
         {
            return a.toString().compareTo(b.toString());
         }
      }
      if (a instanceof java.util.Date && b instanceof java.util.Date)
         return Long.compare(((java.util.Date) a).getTime(), ((java.util.Date) b).getTime());
      if (a instanceof Boolean && b instanceof Boolean)
         return Boolean.compare((Boolean) a, (Boolean) b);
      if (a instanceof byte[] && b instanceof byte[])
         return Arrays.compare((byte[]) a, (byte[]) b);
      // The fallback compares strings by char code, so upper-case letters sort before lower-case
      // ones.
      return a.toString().compareTo(b.toString());
   }

   /** Nulls sort first, as DatabaseMetaData.nullsAreSortedLow reports. */
   private static int compareForOrder(Object a, Object b)
   {
      // For example, (null, 3) gives -1, (3, null) gives 1 and two nulls are equal.
      if (a == null || b == null)
         return a == null ? (b == null ? 0 : -1) : 1;
      return compare(a, b);
   }

   // changes

   private MetadataField[] keyFields()
   {
      MetadataField[] keys = table.getKeyColumns();
      // Declared keys are used when present. Otherwise every visible column identifies the row in
      // a DELETE batch.
      if (keys != null && keys.length > 0)
         return keys;
      return SqlConnection.visibleColumns(table).toArray(new MetadataField[0]);
   }

   private int width()
   {
      // One past the highest column index, so a row laid out by getIndex has a slot for each
      // column. Indexes 0, 1 and 4 give a width of 5.
      int n = 0;
      for (int i = 0; i < table.getColumnCount(); i++)
         n = Math.max(n, table.getColumn(i).getIndex() + 1);
      return n;
   }

   private int insert(Insert ins) throws EngineException
   {
      bind(ins.getTable());
      // Only INSERT ... VALUES is run; INSERT ... SELECT and other forms are refused.
      if (ins.getValues() == null)
         throw SqlErrors.notSupported("INSERT without VALUES");
      List<MetadataField> cols = new ArrayList<>();
      // Without a column list, the values fill the visible columns in table order.
      if (ins.getColumns() == null)
         cols.addAll(SqlConnection.visibleColumns(table));
      else
         for (Column c : ins.getColumns())
            cols.add(field(c));
      ExpressionList<?> list = ins.getValues().getExpressions();
      List<ExpressionList<?>> rows = new ArrayList<>();
      // VALUES (1,2),(3,4) parses as a list of lists and gives two rows. VALUES (1,2) is one flat
      // list and gives one row.
      boolean multi = !list.isEmpty();
      for (Object o : list)
         multi &= o instanceof ExpressionList;
      if (multi)
         for (Object o : list)
            rows.add((ExpressionList<?>) o);
      else
         rows.add(list);
      RowBatch batch = new RowBatch(RowBatch.KIND_ONE, table, cols.toArray(new MetadataField[0]), null, null, rows.size());
      for (ExpressionList<?> r : rows)
      {
         // Each row must have one value per listed column, or it fails with 21S01.
         if (r.size() != cols.size())
            throw new EngineException("INSERT has " + r.size() + " values for " + cols.size() + " columns", "21S01", 0, null);
         // Columns not listed stay null in the row.
         Object[] src = new Object[width()];
         for (int i = 0; i < r.size(); i++)
            src[cols.get(i).getIndex()] = convert(literal(r.get(i), cols.get(i)), cols.get(i));
         batch.addRow(src);
      }
      return change(batch);
   }

   private int update(Update upd) throws EngineException
   {
      bind(upd.getTable());
      if (upd.getJoins() != null && !upd.getJoins().isEmpty())
         throw SqlErrors.notSupported("UPDATE with a join");
      List<MetadataField> cols = new ArrayList<>();
      List<Expression> values = new ArrayList<>();
      for (UpdateSet set : upd.getUpdateSets())
      {
         // SET (a, b) = (SELECT ...) pairs one value with two columns and is refused.
         if (set.getColumns().size() != set.getValues().size())
            throw SqlErrors.notSupported("SET of a column list from a subquery");
         for (int i = 0; i < set.getColumns().size(); i++)
         {
            cols.add(field(set.getColumns().get(i)));
            values.add(set.getValues().get(i));
         }
      }
      Object[] newValues = new Object[cols.size()];
      for (int i = 0; i < newValues.length; i++)
         newValues[i] = convert(literal(values.get(i), cols.get(i)), cols.get(i));
      // With no WHERE, every row of the table is updated.
      List<Object[]> matches = matching(upd.getWhere());
      RowBatch batch = new RowBatch(RowBatch.KIND_THREE, table, cols.toArray(new MetadataField[0]), null, null, matches.size());
      for (Object[] row : matches)
      {
         // The clone keeps the unchanged columns, and the set columns are overwritten. The keys
         // come from the original row, so a changed key still locates the old row.
         Object[] src = row.clone();
         for (int i = 0; i < cols.size(); i++)
            src[cols.get(i).getIndex()] = newValues[i];
         batch.addRowWithKeys(keyChain(row), src);
      }
      return change(batch);
   }

   private int delete(Delete del) throws EngineException
   {
      bind(del.getTable());
      List<Object[]> matches = matching(del.getWhere());
      // The batch is described by the key fields, and each row is sent whole along with its key
      // chain.
      RowBatch batch = new RowBatch(RowBatch.KIND_TWO, table, keyFields(), null, null, matches.size());
      for (Object[] row : matches)
         batch.addRowWithKeys(keyChain(row), row);
      return change(batch);
   }

   /** The rows a WHERE selects, each laid out by column index with the adapter's values. */
   private List<Object[]> matching(Expression where) throws EngineException
   {
      // Every column is read, so each row can be sent back whole.
      QueryOptions filter = where == null ? null : condition(where);
      MetadataField[] all = new MetadataField[table.getColumnCount()];
      for (int i = 0; i < all.length; i++)
         all[i] = table.getColumn(i);
      // The read has no sort, offset 0, no limit and fetchSize 0, so the limiter budget is
      // callLimit times 1.
      List<Object[]> rows = read(all, filter, new ArrayList<>(), new ArrayList<>(), 0, -1, 0);
      List<Object[]> result = new ArrayList<>(rows.size());
      for (Object[] r : rows)
      {
         Object[] src = new Object[width()];
         for (int i = 0; i < all.length; i++)
            src[all[i].getIndex()] = convert(r[i], all[i]);
         result.add(src);
      }
      return result;
   }

   /** The key values of a row, placed at their primary ordinals as RowBatch reads them. */
   private Object[] keyChain(Object[] src)
   {
      MetadataField[] keys = table.getKeyColumns();
      int n = 0;
      // The chain length is one past the highest primary ordinal: key ordinals 0 and 1 give a
      // length of 2.
      for (MetadataField k : keys)
         n = Math.max(n, k.getPrimaryOrdinal() + 1);
      Object[] chain = new Object[n];
      for (MetadataField k : keys)
         chain[k.getPrimaryOrdinal()] = src[k.getIndex()];
      return chain;
   }

   private int change(RowBatch batch) throws EngineException
   {
      try
      {
         // The connection refuses the change when read-only, and holds it and returns 0 while a
         // transaction is open.
         return connection.apply(session, batch);
      }
      catch (PhoenixException e)
      {
         // A failure raised by the session is rethrown as an EngineException.
         throw EngineException.from(e);
      }
   }
}
