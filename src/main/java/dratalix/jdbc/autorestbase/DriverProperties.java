package dratalix.jdbc.autorestbase;

import java.sql.SQLException;
import java.util.Properties;

/**
 * The properties of one connect call: those of the Properties object, then the key=value; pairs
 * written after the URL prefix (which win). A value may be quoted with " or ', a doubled quote
 * standing for one, as CloudConnection.appendProperty writes them.
 */
public class DriverProperties extends PropertyMap
{
   private static final long serialVersionUID = 1L;

   private final String url;

   public DriverProperties(String url, Properties info)
   {
      super(info);
      this.url = url;
   }

   public String getUrl()
   {
      return url;
   }

   /** Parses the pairs of text (the URL after its prefix). */
   public static DriverProperties parse(String url, String prefix, Properties info) throws SQLException
   {
      DriverProperties dp = new DriverProperties(url, info);
      String s = url.substring(prefix.length());
      int i = 0, n = s.length();
      while (i < n)
      {
         int eq = s.indexOf('=', i);
         if (eq < 0)
         {
            if (!s.substring(i).trim().isEmpty())
               throw new SQLException("Invalid URL property: " + s.substring(i), "08001");
            break;
         }
         String key = s.substring(i, eq).trim();
         i = eq + 1;
         StringBuilder v = new StringBuilder();
         if (i < n && (s.charAt(i) == '"' || s.charAt(i) == '\''))
         {
            char q = s.charAt(i++);
            while (i < n)
            {
               char ch = s.charAt(i++);
               if (ch == q)
               {
                  if (i < n && s.charAt(i) == q)
                     i++;
                  else
                     break;
               }
               v.append(ch);
            }
            while (i < n && s.charAt(i) != ';')
               i++;
         }
         else
         {
            int end = s.indexOf(';', i);
            if (end < 0)
               end = n;
            v.append(s, i, end);
            i = end;
         }
         i++;
         if (!key.isEmpty())
            dp.setProperty(key, v.toString().trim());
      }
      return dp;
   }
}
