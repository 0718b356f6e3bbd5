package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.Table;
import dratalix.autorestutil.TextUtil;

/**
 * One URI template of a table: "[METHOD ]template[ rows]". Placeholders "{name}" in the template
 * are filled by resolve from the key values of a query; the optional last part names the response
 * element that holds the rows. For example "GET /orders/{id}/lines lines".
 */
public class QueryParam {
    private final AuthType method;
    private final String template;
    private final String name;
    private final boolean identityPath;
    private final List<String> paramNames;

    public QueryParam(PathEntry entry) {
        this(entry.method, entry.pathText, entry.rowPath, TextUtil.isTrue(entry.identityPath), new ArrayList<>(entry.paramNames));
    }

    /**
     * @param dialect      dialect the path belongs to, may be null
     * @param spec         the path specification
     * @param identityPath true when the path addresses one row by its key
     */
    public QueryParam(JdbcDialect dialect, String spec, boolean identityPath) {
        this(parse(dialect, spec, true), identityPath);
    }

    private QueryParam(PathEntry entry, boolean identityPath) {
        this(entry.method, entry.pathText, entry.rowPath, identityPath, new ArrayList<>(entry.paramNames));
    }

    private QueryParam(AuthType method, String template, String name, boolean identityPath, List<String> paramNames) {
        this.method = method;
        this.template = template;
        this.name = name;
        this.identityPath = identityPath;
        this.paramNames = paramNames;
    }

    /**
     * Splits a path specification. A first word that names an HTTP method is the method, the next
     * word the template, and any rest the row element. With names set, the placeholder names of
     * the template are collected as well.
     */
    public static PathEntry parse(JdbcDialect dialect, String spec, boolean names) {
        PathEntry entry = new PathEntry();
        String[] words = spec.trim().split("\\s+", 3);
        int w = 0;
        if (words.length > 1) {
            try {
                entry.method = AuthType.valueOf(words[0].toUpperCase());
                w = 1;
            } catch (IllegalArgumentException e) {
                // the first word is the template
            }
        }
        entry.pathText = words[w];
        if (w + 1 < words.length)
            entry.rowPath = w == 0 && words.length == 3 ? words[1] + ' ' + words[2] : words[w + 1];
        for (int start = entry.pathText.indexOf('{'); names && start != -1; start = entry.pathText.indexOf('{', start + 1)) {
            int end = entry.pathText.indexOf('}', start);
            if (end == -1)
                break;
            entry.paramNames.add(entry.pathText.substring(start + 1, end));
        }
        return entry;
    }

    public String getTemplate() {
        return template;
    }

    /**
     * @return the response element that holds the rows, or null for the whole response
     */
    public String getName() {
        return name;
    }

    public AuthType getMethod() {
        return method == null ? AuthType.GET : method;
    }

    public boolean isIdentityPath() {
        return identityPath;
    }

    /**
     * A path to one row by its key returns that row alone, so no paging is asked for.
     */
    public boolean isDone() {
        return identityPath;
    }

    /**
     * Fills the placeholders. A placeholder takes the values bound to the field of its name; else
     * the alias of its name names such a field, or is itself the value. Several values of one
     * field give one path each: {id} with 1 and 2 gives "/a/1" and "/a/2".
     * @return the filled paths, or null when a placeholder finds no value
     */
    public QueryParam[] resolve(AbstractSession session, Table root, Map<MetadataField, String[]> values, Map<String, String> aliases) {
        List<String> filled = new ArrayList<>();
        filled.add(template);
        for (String p : paramNames) {
            String[] v = valuesOf(p, values);
            String alias = v == null && aliases != null ? aliases.get(p) : null;
            if (alias != null)
                v = valuesOf(alias, values) != null ? valuesOf(alias, values) : new String[] { alias };
            if (v == null || v.length == 0)
                return null;
            List<String> next = new ArrayList<>(filled.size() * v.length);
            for (String t : filled)
                for (String s : v)
                    next.add(t.replace('{' + p + '}', s));
            filled = next;
        }
        QueryParam[] result = new QueryParam[filled.size()];
        for (int i = 0; i < result.length; i++)
            result[i] = new QueryParam(method, filled.get(i), name, identityPath, new ArrayList<>());
        return result;
    }

    private static String[] valuesOf(String p, Map<MetadataField, String[]> values) {
        for (Map.Entry<MetadataField, String[]> e : values.entrySet()) {
            MetadataField f = e.getKey();
            if (p.equalsIgnoreCase(f.getName()) || (f.getRecord() != null && p.equalsIgnoreCase(f.getRecord().getName())))
                return e.getValue();
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        if (method != null)
            sb.append(method).append(' ');
        sb.append(template);
        if (name != null)
            sb.append(' ').append(name);
        return sb.toString();
    }
}
