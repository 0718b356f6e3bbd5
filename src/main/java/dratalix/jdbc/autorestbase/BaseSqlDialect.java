package dratalix.jdbc.autorestbase;

import java.sql.SQLException;
import java.util.Locale;

/**
 * Translates the JDBC escape clauses of SQL text ({d}, {t}, {ts}, {fn}, {call}, {?= call},
 * {oj}, {escape}, {native}) into the engine's SQL through the hooks a driver's dialect overrides.
 */
public abstract class BaseSqlDialect
{
   /** Digits the driver reports for a type code. */
   public abstract int getTypeDigits(int type);

   public abstract String toCallSyntax(FunctionCall call);

   public abstract String toKeywordValue(ScalarFunction value) throws SQLException;

   public abstract String toLiteral(DateTimeLiteral value);

   public abstract String toRawText(RawSql text) throws SQLException;

   public abstract String toNativeDdl(NativeDdl ddl) throws SQLException;

   /** The text with each escape clause (nested ones too) replaced. */
   public String translate(String sql) throws SQLException
   {
      if (sql == null || sql.indexOf('{') < 0)
         return sql;
      StringBuilder out = new StringBuilder(sql.length());
      int i = 0;
      while (i < sql.length())
      {
         char ch = sql.charAt(i);
         if (ch == '\'' || ch == '"')
         {
            int end = sql.indexOf(ch, i + 1);
            end = end < 0 ? sql.length() : end + 1;
            out.append(sql, i, end);
            i = end;
         }
         else if (ch == '{')
         {
            int end = matchBrace(sql, i);
            out.append(escape(translate(sql.substring(i + 1, end)).trim()));
            i = end + 1;
         }
         else
         {
            out.append(ch);
            i++;
         }
      }
      return out.toString();
   }

   private static int matchBrace(String sql, int open) throws SQLException
   {
      int depth = 0;
      for (int i = open; i < sql.length(); i++)
      {
         char ch = sql.charAt(i);
         if (ch == '\'' || ch == '"')
         {
            int end = sql.indexOf(ch, i + 1);
            if (end < 0)
               break;
            i = end;
         }
         else if (ch == '{')
            depth++;
         else if (ch == '}' && --depth == 0)
            return i;
      }
      throw new SQLException("Unterminated escape clause in: " + sql, "42000");
   }

   private static String unquote(String s)
   {
      s = s.trim();
      if (s.length() >= 2 && s.charAt(0) == '\'' && s.charAt(s.length() - 1) == '\'')
         return s.substring(1, s.length() - 1);
      return s;
   }

   private String escape(String body) throws SQLException
   {
      int sp = 0;
      while (sp < body.length() && !Character.isWhitespace(body.charAt(sp)) && body.charAt(sp) != '\'')
         sp++;
      String word = body.substring(0, sp).toLowerCase(Locale.ROOT);
      String rest = body.substring(sp).trim();
      switch (word)
      {
         case "d":
            return toLiteral(new DateTimeLiteral(DateTimeLiteral.DATE, unquote(rest)));
         case "t":
            return toLiteral(new DateTimeLiteral(DateTimeLiteral.TIME, unquote(rest)));
         case "ts":
            return toLiteral(new DateTimeLiteral(DateTimeLiteral.TIMESTAMP, unquote(rest)));
         case "fn":
         {
            int p = rest.indexOf('(');
            if (p < 0 || !rest.endsWith(")"))
               return toKeywordValue(new ScalarFunction(rest, ""));
            return toKeywordValue(new ScalarFunction(rest.substring(0, p).trim(), rest.substring(p + 1, rest.length() - 1)));
         }
         case "oj":
            return toRawText(new RawSql(rest));
         case "escape":
            return "ESCAPE " + rest;
         case "native":
            return toNativeDdl(new NativeDdl(rest));
         default:
            break;
      }
      String call = body;
      if (call.startsWith("?"))
      {
         int eq = call.indexOf('=');
         call = eq < 0 ? call : call.substring(eq + 1).trim();
      }
      if (call.regionMatches(true, 0, "call", 0, 4))
      {
         call = call.substring(4).trim();
         int p = call.indexOf('(');
         if (p < 0)
            return toCallSyntax(new FunctionCall(call, ""));
         return toCallSyntax(new FunctionCall(call.substring(0, p).trim(), call.substring(p + 1, call.lastIndexOf(')') < p ? call.length() : call.lastIndexOf(')'))));
      }
      throw new SQLException("Unknown escape clause: {" + body + "}", "42000");
   }
}
