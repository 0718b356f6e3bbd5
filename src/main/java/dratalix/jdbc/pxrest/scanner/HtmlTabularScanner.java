package dratalix.jdbc.pxrest.scanner;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.ApiResponse;

/**
 * Turns an HTML response into JSON rows, so an HTML page is read like a JSON array. The first
 * table of the page is used: its header cells (th) name the columns, or Column1..n when it has
 * none, and every other row with cells becomes one object, e.g. [{"Name":"a","Size":"1"}]. A page
 * without a table gives an empty array.
 */
public class HtmlTabularScanner {

  private static final Pattern TABLE = Pattern.compile("<table\\b.*?</table\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern ROW = Pattern.compile("<tr\\b.*?(?=<tr\\b|</table|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern CELL = Pattern.compile("<t([hd])\\b[^>]*>(.*?)(?=<t[hd]\\b|</tr|$)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  private static final Pattern TAG = Pattern.compile("<[^>]*>");

  private final ObjectMapper mapper = new ObjectMapper();

  /**
   * Reads the response body (in the charset of its content type) and returns the JSON text
   * (UTF-8) of its first table's rows.
   */
  public byte[] scan(ApiResponse response) {
    String html = response.getText();
    ArrayNode rows = mapper.createArrayNode();
    Matcher table = TABLE.matcher(html);
    if (table.find()) {
      List<String> names = null;
      Matcher row = ROW.matcher(table.group());
      while (row.find()) {
        List<String> cells = new ArrayList<>();
        boolean header = true;
        Matcher cell = CELL.matcher(row.group());
        while (cell.find()) {
          header &= cell.group(1).equalsIgnoreCase("h");
          cells.add(text(cell.group(2)));
        }
        if (cells.isEmpty()) continue;
        if (header && names == null) {
          names = cells;
          continue;
        }
        ObjectNode obj = rows.addObject();
        for (int i = 0; i < cells.size(); i++) {
          obj.put(names != null && i < names.size() && !names.get(i).isEmpty() ? names.get(i) : "Column" + (i + 1), cells.get(i));
        }
      }
    }
    try {
      return mapper.writeValueAsBytes(rows);
    } catch (IOException e) {
      throw PhoenixErrors.ioError(e);
    }
  }

  /**
   * Cell text without tags, with the common entities decoded and white space collapsed.
   */
  private static String text(String cell) {
    String s = TAG.matcher(cell).replaceAll(" ").replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&");
    return s.replaceAll("\\s+", " ").trim();
  }
}
