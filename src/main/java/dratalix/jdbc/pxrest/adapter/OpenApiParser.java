/*
 * Turns an OpenAPI 3 or Swagger document into a tree of REST operations on the catalog adapter.
 * parseDocument detects the version and resolves references. It then builds one RestOperation for
 * each path whose GET operation has a 200 application/json schema. Path parameters and schema
 * properties become columns, and nested objects and arrays become ListType children.
 * buildResources then folds paths ending in a {parameter} segment into their parent path when both
 * serialize to the same field key. specType and scanner are set by parseDocument and read by the
 * helpers, so parseDocument must run first.
 */
package dratalix.jdbc.pxrest.adapter;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.MetadataLoader;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

public class OpenApiParser
{
/**
 * Adapter that supplies the root group and receives the built groups; it is also the target of the
 * option removal.
 */
private final RestAdapter catalog;
/**
 * Either "OpenAPI" or "Swagger", as detected by parseDocument; it is passed into every
 * PhoenixErrors error so messages name the spec flavour.
 */
private String specType;
/**
 * Type mapping options, used only by serializeKey when each field writes itself as JSON.
 */
private TypeMappingOptions scanner;

public OpenApiParser(RestAdapter c)
{
	catalog = c;
}

/**
 * Parses and assumes in-memory representation of an OpenAPI 2/3 specification
 * document.
 *
 * @param uri the document URI
 * @param rootNode the in-memory representation of the document
 *
 * @return success of the operation
 */
public boolean parseDocument(AbstractSession dc, TypeMappingOptions typeMap, URI uri, JsonNode rootNode)
{
    // Stored before any parsing because parseSchema, toSqlType and serializeKey read these fields
    // instead of taking them as arguments.
    scanner = typeMap;
    specType = "OpenAPI";

    // The "openapi" key wins; "swagger" is tried only when it is absent, and a document with
    // neither returns false before the catalog is touched.
    String major = getText(rootNode, "openapi");
    if (major == null)
    {
        major = getText(rootNode, "swagger");
        specType = "Swagger";
    }
    if (major == null)
    {
        return false;
    }

    try
    {
        // References are resolved against the document URI before any path is read; an IOException
        // is rethrown as an unchecked PhoenixErrors error.
        new MetadataLoader().resolveReferences(dc, catalog, uri.toString(), rootNode,
            null);
    }
    catch (IOException ex)
    {
        throw PhoenixErrors.ioError(ex);
    }

    ObjectNode paths = getObject(rootNode, "paths");
    if (paths == null)
    {
        return false;
    }

    ArrayList<AbstractSchemaBuilder> plist = new ArrayList<>();
    // findRootGroup fills plist with schema builders, which become the catalog's groups at the
    // end.
    ResourceGroup root = catalog.findRootGroup(plist, true);

    catalog.removeOption(major);
    ArrayList<RestOperation> entries = new ArrayList<>();
    // Sorted by lengthOrder so buildResources meets a parent path before its children, e.g.
    // "/users" before "/users/{id}".
    Map<String, RestOperation> entriesMap = new TreeMap<>(lengthOrder);

    for (Iterator<Map.Entry<String, JsonNode>> ei = paths.fields();
         ei.hasNext();)
    {
        Map.Entry<String, JsonNode> e = ei.next();

        // Only GET operations are considered; a path item with no "get" object is skipped.
        ObjectNode response = getObject(e.getValue(), "get");
        if (response == null)
        {
            continue;
        }

        // Each getObject returns null when its input is null, so one missing step makes the chain
        // end in null. This follows the OpenAPI 3 layout: a response without
        // content/application/json/schema is skipped.
        response = getObject(response, "responses");
        response = getObject(response, "200");
        response = getObject(response, "content");
        response = getObject(response, "application/json");
        response = getObject(response, "schema");

        if (response == null)
        {
            continue;     // ignore resource without schema
        }

        RestOperation res = new RestOperation(root);
        // For example "/users/{id}/orders" becomes "usersorders"; the raw path text is kept
        // separately in the QueryParam.
        res.setName(toIdentifier(e.getKey()));
        QueryParam path = new QueryParam(dc.getDialect(), e.getKey(), false);
        res.setPaths(new QueryParam[]{path});

        // Parameters are read at path-item level, not from the "get" object, and getArray yields
        // null for an empty array.
        ArrayNode params = getArray(e.getValue(), "parameters");
        if (params != null)
        {
            for (int c = 0; c < params.size(); c++)
            {
                ObjectNode param = getObjectAt(params, c);

                // Only "in": "path" parameters become columns; query, header and body parameters
                // are ignored.
                if (!"path".equals(getText(param, "in")))
                {
                    continue;
                }

                ObjectNode typeNode = getObject(param, "schema");
                ColumnSpec cs = new ColumnSpec(res, toSqlType(typeNode));
                cs.setName(getText(param, "name"));

                // getBoolean gives null when "required" is absent, and that null is passed through
                // unchanged.
                cs.setRequiredFlag(getBoolean(param, "required"));
                cs.setReadOnlyFlag(false);
                // Path columns start mandatory; parseProperties clears the flag when the response
                // schema has a property of the same name and the column has no default.
                cs.setMandatory(true);
                res.addField((ColumnField) cs);
            }
        }

        parseSchema(res, response);
        // Operations that produced no fields are dropped without init and never reach
        // buildResources.
        if (res.getFields().size() > 0)
        {
            res.init(dc);
            entriesMap.put(e.getKey(), res);
        }
    }

    root.setChildren(buildResources(dc, entriesMap));
    catalog.setGroups(plist);

    return true;
}

// Builds an identifier from a path by dropping slashes and {parameter} parts
private final String toIdentifier(String name)
{
    // The output can never be longer than the input, because characters are only removed.
    char[] id = new char[name.length()];
    int z = 0;
    boolean inArgument = false;
    for (int i = 0, c = id.length; i < c; i++)
    {
        char ch = name.charAt(i);
        switch (ch)
        {
            case '{':
                inArgument = true;
                continue;
            case '/':
                continue;
            case '}':
                inArgument = false;
                continue;
            default:
                if (!inArgument)
                {
                    id[z++] = ch;
                }
        }

    }
    // If nothing remains, as with "/" or "/{id}", the name is "T" plus the path's hash code, which
    // may be negative, e.g. "T-12345".
    if (z == 0)
    {
        return "T" + name.hashCode();
    }

    return new String(id, 0, z);
}

/**
 * Checks run in a fixed order: array with items, object with properties, then allOf, anyOf and
 * oneOf, then bare items. Only the first match is parsed, and a schema that matches none raises
 * error 9813.
 */
private final void parseSchema(TargetTable node, ObjectNode schema)
{
    if (schema == null || schema.size() == 0)
    {
        return;
    }

    // check for doubly nested array

    if ("array".equals(getText(schema, "type")))
    {
        ObjectNode items = getObject(schema, "items");
        if (items != null)
        {
            parseSchemaBody((TargetTable) node, items);
            return;
        }
    }

    if ("object".equals(getText(schema, "type")))
    {
        ObjectNode props = getObject(schema, "properties");
        if (props != null)
        {
            parseProperties(node, props);
            return;
        }
    }

    ArrayNode combinator = getArray(schema, "allOf");
    if (combinator != null)
    {
        parseCombinator("allOf", node, combinator);
        return;
    }
    combinator = getArray(schema, "anyOf");
    if (combinator != null)
    {
        parseCombinator("anyOf", node, combinator);
        return;
    }
    combinator = getArray(schema, "oneOf");
    if (combinator != null)
    {
        parseCombinator("oneOf", node, combinator);
        return;
    }

    // Covers an "items" key whose schema declares no "type": "array".
    ObjectNode items = getObject(schema, "items");
    if (items != null)
    {
        parseSchemaBody((TargetTable) node, items);
        return;
    }

    throw PhoenixErrors.createError(9813, specType, schema.toString());
}

/**
 * Same checks as parseSchema without the array cases, so an array of arrays at this level raises
 * error 9813.
 */
private final void parseSchemaBody(TargetTable node, ObjectNode schema)
{
    if (schema.size() == 0)
    {
        return;
    }

    if ("object".equals(getText(schema, "type")))
    {
        ObjectNode props = getObject(schema, "properties");
        if (props != null)
        {
            parseProperties(node, props);
            return;
        }
    }

    ArrayNode combinator = getArray(schema, "allOf");
    if (combinator != null)
    {
        parseCombinator("allOf", node, combinator);
        return;
    }
    combinator = getArray(schema, "anyOf");
    if (combinator != null)
    {
        parseCombinator("anyOf", node, combinator);
        return;
    }
    combinator = getArray(schema, "oneOf");
    if (combinator != null)
    {
        parseCombinator("oneOf", node, combinator);
        return;
    }

    throw PhoenixErrors.createError(9813, specType, schema.toString());
}

private final void parseProperties(
    TargetTable node, ObjectNode props)
{
    for (Iterator<Map.Entry<String, JsonNode>> stepProps = props.fields();
         stepProps.hasNext();)
    {
        Map.Entry<String, JsonNode> p = stepProps.next();
        // toSqlType runs for every property and raises error 9816 for a property with no "type".
        String type = toSqlType(p.getValue());

        ColumnField column = node.findColumn(p.getKey());
        ColumnSpec existing = column instanceof ColumnSpec ?
            (ColumnSpec) column : null;

        // A property that repeats a path column (or a column from an earlier combinator branch)
        // makes that column optional unless it has a default value.
        if (existing != null &&
            existing.getDefaultValue() == null)
        {
            existing.setMandatory(false);
        }

        // An object property becomes a named UDT child and its properties are parsed into that
        // child recursively; an object without "properties" raises error 9814.
        if ("object".equals(type))
        {
            ObjectNode nestedProps = getObject(p.getValue(), "properties");
            if (nestedProps == null)
            {
                throw PhoenixErrors.createError(9814, specType, "object", "properties",
                    p.getValue().toString());
            }

            ListType tt = new ListType(node, ComplexKind.UDT, 0);
            tt.setName(p.getKey());
            node.addField(tt);
            parseProperties(tt, nestedProps);
            continue;
        }

        // An array property becomes a named LIST child, with its element described by
        // parseArrayItems.
        if ("array".equals(type))
        {
            ObjectNode cardProps = getObject(p.getValue(), "items");
            if (cardProps == null)
            {
                throw PhoenixErrors.createError(9814, specType, "array", "items",
                    p.getValue().toString());
            }

            ListType tt = new ListType(node, ComplexKind.LIST, 0);
            tt.setName(p.getKey());
            node.addField(tt);
            parseArrayItems(tt, cardProps);
            continue;
        }

        // A scalar property never replaces an existing column, so path parameters and earlier
        // combinator branches take precedence.
        if (existing != null)
        {
            continue;
        }

        ColumnSpec cs = new ColumnSpec(node, type);
        cs.setName(p.getKey());
        node.addField(cs);
    }
}

private final void parseArrayItems(TargetTable node, ObjectNode schema)
{
    String type = getText(schema, "type");
    // The items schema must declare a type. Unlike the other checks, this one throws a plain
    // RuntimeException instead of a PhoenixErrors error.
    if (type == null)
    {
        throw new RuntimeException("array without type: " +
            schema.toString());
    }

    if ("object".equals(type))
    {
        ObjectNode props = getObject(schema, "properties");
        if (props == null)
        {
            throw PhoenixErrors.createError(9814, specType, "object", "properties",
                schema.toString());
        }

        // An object element becomes an unnamed UDT child, and its properties become the element's
        // columns.
        ListType tt = new ListType(node, ComplexKind.UDT, 0);
        tt.setName("");
        node.addField(tt);
        parseProperties(tt, props);
        return;
    }

    // Any other element becomes a single unnamed column typed by toSqlType.
    ColumnSpec cs = new ColumnSpec(node, toSqlType(schema));
    cs.setName("");
    node.addField(cs);
}

/**
 * allOf, anyOf and oneOf are treated alike: the properties of every branch are merged into the
 * same node.
 */
private final void parseCombinator(
    String combinator, TargetTable node, ArrayNode schema)
{
    for (int i = 0, c = schema.size(); i < c; i++)
    {
        JsonNode subschema = schema.get(i);
        // Null or empty branches, such as {}, are skipped rather than rejected.
        if (subschema == null || subschema.size() == 0)
        {
            continue;
        }

        if (subschema.isObject() &&
            "object".equals(getText(subschema, "type")))
        {
            ObjectNode props = getObject(subschema, "properties");
            if (props != null)
            {
                parseProperties(node, props);
                continue;
            }
        }

        // Jackson's path() returns a missing node instead of null, so these checks also work for
        // branches with no "type". A branch with none of these keys raises error 9817 naming the
        // combinator.
        if (subschema.path("properties").isObject())
        {
            parseProperties(node,
                getObject(subschema, "properties"));
        }
        else if (subschema.path("allOf").isArray())
        {
            parseCombinator("allOf", node,
                (ArrayNode) subschema.get("allOf"));
        }
        else if (subschema.path("anyOf").isArray())
        {
            parseCombinator("anyOf", node,
                (ArrayNode) subschema.get("anyOf"));
        }
        else if (subschema.path("oneOf").isArray())
        {
            parseCombinator("oneOf", node,
                (ArrayNode) subschema.get("oneOf"));
        }
        else
        {
            throw PhoenixErrors.createError(9817, specType, combinator,
                subschema.toString());
        }
    }
}

private final String toSqlType(JsonNode typeNode)
{
    String type = getText(typeNode, "type");
    String format = getText(typeNode, "format");

    if (type == null)
    {
        throw PhoenixErrors.createError(9816, specType, typeNode.toString());
    }
    // An empty "format" is treated as absent, so it takes the no-format branch of each type.
    if (Strings.isEmpty(format))
    {
        format = null;
    }

    switch (type)
    {
        case "string":
        {
            if (format == null)
            {
                return "VarChar";
            }

            // Formats are compared case-insensitively; unknown string formats fall back to
            // VarChar.
            switch (format.toLowerCase())
            {
                case "date":
                    return "Date";

                case "date-time":
                    return "Timestamp";

                case "uri":
                case "url":
                    return "VarChar";

                case "email":
                    return "VarChar";

                case "password":
                    return "VarChar";

                // "base64" and "byte" fall through to "binary", so all three map to VarBinary.
                case "base64":
                case "byte":

                case "binary":
                    return "VarBinary";

                case "uuid":
                case "guid":
                    return "GUID";

                case "ipv6":
                case "ipv4":
                case "hostname":
                    return "VarChar";

                default:
                    return "VarChar";
            }
        }

        case "number":
        {
            if (format == null)
            {
                return "Decimal";
            }

            if ("float".equalsIgnoreCase(format))
            {
                return "Float";
            }

            if ("double".equalsIgnoreCase(format))
            {
                return "Double";
            }
            // A number with a format other than float or double leaves the switch and raises error
            // 9815.
            break;
        }

        case "integer":
        {
            // A missing format counts as int32; a format other than int32 or int64 raises error
            // 9815.
            if (format == null || "int32".equalsIgnoreCase(format))
            {
                return "Integer";
            }

            if ("int64".equalsIgnoreCase(format))
            {
                return "BigInt";
            }
            break;
        }

        case "boolean":
        {
            return "Boolean";
        }

        case "array":
        case "object":
        {
            // The raw type name is returned so that parseProperties can build a ListType child for
            // it.
            return type;        // handle separately
        }
    }

    throw PhoenixErrors.createError(9815, specType, typeNode.toString());
}

// NPE-safe methods to access fields of parsed JSON nodes
//
private static ObjectNode getObject(JsonNode n, String field)
{
    n = (n == null) ? null : n.get(field);
    return (n != null && n.isObject()) ? (ObjectNode) n : null;
}

private static ObjectNode getObjectAt(JsonNode n, int index)
{
    n = (n == null) ? null : n.get(index);
    return (n != null && n.isObject()) ? (ObjectNode) n : null;
}

private static ArrayNode getArray(JsonNode n, String field)
{
    n = (n == null) ? null : n.get(field);
    // An empty array is reported as absent, so callers never loop over zero elements.
    return (n != null && n.isArray() && n.size() != 0) ? (ArrayNode) n : null;
}

private static String getText(JsonNode n, String field)
{
    n = (n == null) ? null : n.get(field);
    // Returns null for objects, arrays and JSON null; numbers and booleans come back as their text
    // form.
    if (n == null || n.isObject() || n.isArray() || n.isNull())
    {
        return null;
    }

    return n.asText();
}

private static Boolean getBoolean(JsonNode n, String field)
{
    n = (n == null) ? null : n.get(field);
    if (n == null || n.isObject() || n.isArray())
    {
        return null;
    }

    return n.asBoolean();
}

// Orders paths by length, so that parent paths come before their children
//
private static class LengthComparator implements Comparator<String>
{
    @Override
    public int compare(String o1, String o2)
    {
        int diff = o1.length() - o2.length();
        // Ties are broken alphabetically because a TreeMap treats a result of 0 as the same key;
        // without this, one of two equal-length paths would be lost.
        return diff != 0 ? diff : o1.compareTo(o2);
    }
}

private static Comparator<String> lengthOrder = new LengthComparator();

/**
 * The shortest remaining path is taken each round. A path with no parent becomes a root. A child
 * with a matching parent is not kept as a separate resource; its path is put first in the parent's
 * path array. For example, "/users" and "/users/{id}" with equal keys give one root with paths
 * ["/users/{id}", "/users"].
 */
private final ArrayList<RestOperation> buildResources(
    AbstractSession dc, Map<String, RestOperation> byPath)
{
    Map<String, RestOperation> roots = new LinkedHashMap<>();

    HashMap<RestOperation, String> keys = new HashMap<>();
    while (!byPath.isEmpty())
    {
        Map.Entry<String, RestOperation> entry =
            byPath.entrySet().iterator().next();

        RestOperation mainEntry = entry.getValue();
        RestOperation parentEntry = findParentResource(
            entry, roots, keys);

        if (parentEntry == null)
        {
            // LinkedHashMap keeps roots in the length order in which they arrive, and that order
            // is the result order.
            roots.put(entry.getKey(), mainEntry);
        }
        else
        {
            QueryParam[] expparent = new QueryParam[parentEntry.getPaths().length + 1];
            System.arraycopy(parentEntry.getPaths(), 0, expparent, 1,
                parentEntry.getPaths().length);
            expparent[0] = mainEntry.getPaths()[0];

            parentEntry.setPaths(expparent);
        }
        // The key is removed only after processing, so the next loop picks the next shortest path.
        byPath.remove(entry.getKey());
    }

    ArrayList<RestOperation> resources = new ArrayList<>(roots.size());
    for (RestOperation entry : roots.values())
    {
        resources.add(entry);
    }

    return resources;
}

private final RestOperation findParentResource(
    Map.Entry<String, RestOperation> main, Map<String, RestOperation> cachedList,
    Map<RestOperation, String> keys)
{
    String path = main.getKey();
    // Only a path whose last segment is a single {name} can have a parent, e.g. "/users/{id}" but
    // not "/users/{id}/orders".
    if (!path.matches("^.*/\\{[^{}/]+\\}$"))
    {
        return null;
    }

    path = path.substring(0, path.lastIndexOf('/'));
    // Only roots are searched, so a child that was folded into its parent is never itself a
    // parent.
    RestOperation ret = cachedList.get(path);
    return ret != null && haveSameKey(ret, main.getValue(), keys) ?
        ret : null;
}

/**
 * Each operation's key is computed once and cached in keys, because one parent may be compared
 * with many children.
 */
private final boolean haveSameKey(
    RestOperation res1, RestOperation res2,
    Map<RestOperation, String> keys)
{
    String key1 = keys.get(res1);
    if (key1 == null)
    {
        key1 = serializeKey(res1);
        keys.put(res1, key1);
    }
    String key2 = keys.get(res2);
    if (key2 == null)
    {
        key2 = serializeKey(res2);
        keys.put(res2, key2);
    }

    return key1.equals(key2);
}

private final String serializeKey(RestOperation res)
{
    ObjectNode dc = Strings.MAPPER.createObjectNode();
    String[] sortedNames = new String[res.getFields().size()];
    for (int i = 0; i < res.getFields().size(); i++)
    {
        sortedNames[i] = res.getField(i).getName();
    }

    // Sorting the names makes the key independent of field order, so two operations with the same
    // fields in different order compare equal.
    Arrays.sort(sortedNames);
    for (String key : sortedNames)
    {
        ((JsonWriter) res.findField(key)).writeTo(dc, scanner);
    }

    return dc.toString();
}
}
