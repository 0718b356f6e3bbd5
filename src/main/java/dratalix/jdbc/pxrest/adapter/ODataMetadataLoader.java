/*
 * Detects an OData service behind an http or https URL and fills the RestAdapter model from its
 * $metadata document: base URL, OData 2 or 4 syntax, default paging and a list of schema groups.
 * sniff fetches the document as XML and passes its tree to load. load works in two passes. The
 * first pass turns each schema's entity types into RestOperation entries named "type~" plus the
 * type name, placed in the group of their namespace. The second pass walks the entity containers
 * and gives each matching type its entity-set name as alias, together with its request paths. The
 * pairs map carries annotation targets from the first pass to the second. The helpers read the
 * tree leniently, matching element and attribute names with or without a namespace prefix.
 */
package dratalix.jdbc.pxrest.adapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.client.methods.HttpGet;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.ResponseFormat;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestutil.TextUtil;

public class ODataMetadataLoader
{
    /**
     * The model that sniff and load write to: base URL, syntax, paging configuration and, at the
     * end of load, the finished group list.
     */
    private RestAdapter metadataModel;

    public ODataMetadataLoader(RestAdapter model)
    {
        metadataModel = model;
    }

    /**
     * Sniff the root url to see if the OData syntax is used
     *
     * @param session Current session
     * @param uri Resource Url
     * @return True if the syntax is detected
     */
    final boolean sniff(AbstractSession session, URI uri)
    {
        // Only http and https URIs are tried; a null URI or any other scheme returns false without
        // sending a request.
        if (uri != null && Strings.indexOfItem("http,https", uri.getScheme(), ',') != -1)
        {
            AsyncLogBuilder log = ((AbstractDriverConnection) session).logBuilder;

            try
            {
                URI url = uri;
                if (!uri.getPath().endsWith("$metadata"))
                {
                    if (uri.getPath().endsWith("/"))
                    {
                        url = url.resolve("$metadata");
                    }
                    else
                    {
                        url = url.resolve(url.getPath() + "/$metadata");
                    }
                }

                if (log.isFine())
                {
                    log.reset();
                    log.addString("uri", url.toString());
                    log.logMessage(Level.FINE, "ODataLoader.sniff");
                }

                HttpGet request = new HttpGet(url);
                request.setHeader(Strings.ACCEPT_HEADER);
                request.setHeader(Strings.CONTENT_TYPE_HEADER);

                // The body of the XML response arrives as a JsonNode tree, which load walks with
                // getChild, entries and findChild.
                ApiResponse response = session.execute(request, OperationKind.API, null, ResponseFormat.XML, "metadata");
                if (!response.isError() && response.getFormat() == ResponseFormat.XML) {
                    if (response.getBody() != null) {
                        String rootPath = request.getURI().toString();
                        metadataModel.setBaseUrl(rootPath.substring(0, rootPath.length() - "$metadata".length()));

                        load(session, request.getURI(), response.getBody());
                        return true;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception makes sniff report false instead of failing, including the 9808
                // errors that load throws for a missing DataServices or a type without @Name.
                return false;
            }
        }

        return false;
    }

    private final void load(AbstractSession session, URI uri, JsonNode root)
    {
        // getChild matches by suffix, so a prefixed root such as edmx:Edmx is found. A missing
        // Edmx or a missing @Version leaves version at 2.0.
        JsonNode edmx = getChild(root, "Edmx");
        JsonNode versionNode = getChild(edmx, "@Version");
        String version = versionNode == null ? "2.0" : versionNode.asText();

        metadataModel.removeOption(version);
        // A version starting with 4 selects OData 4 syntax; every other value, including the 2.0
        // default, selects OData 2.
        metadataModel.setSyntax(version.startsWith("4") ? RestProcessorType.ODATA4 : RestProcessorType.ODATA2);

        AsyncLogBuilder log = ((AbstractDriverConnection) session).logBuilder;
        if (log.isFine())
        {
            log.reset();
            log.addString("version", version);
            log.logMessage(Level.FINE, "ODataLoader.execute");
        }

        JsonNode dataServices = getChild(edmx, "DataServices");
        // DataServices must have been read as an array of elements, and only its first element is
        // used.
        if (dataServices == null || !dataServices.isArray())
            throw PhoenixErrors.createError(9808, new Object[]{"DataServices"});

        // entries turns that element into an array of one-key objects. The cast holds only when
        // the element has child elements, because otherwise entries returns the element unchanged.
        ArrayNode array = (ArrayNode) entries(dataServices.get(0));

        //set default paging
        PagingConfig.PagingSettings settings = new PagingConfig.PagingSettings();
        // Default paging, set before any groups are built: rows are numbered from 0, pages of
        // wsfetchsize rows use $skip and $top, and the next page is read from "@odata.nextLink".
        settings.firstRowNumber = 0;
        settings.rowOffsetParameter = "$skip";
        settings.nextPageElement = "@odata.nextLink";
        settings.pageSizeParameter = "$top";
        settings.maximumPageSize = session.getProperties().getInteger("wsfetchsize");
        metadataModel.setConfig(new PagingSpec(settings));

        // holds pairs of "container name" - "schema name"
        Map<String, String> pairs = new HashMap<>();
        // Groups by namespace, looked up through findGroup. After the empty groups are pruned,
        // this list replaces the model's groups.
        ArrayList<AbstractSchemaBuilder> groups = new ArrayList<>();

        // Root group name. Entries of a schema read before its @Namespace entry fall under it, and
        // its group is kept even when empty.
        String defaultPackage = metadataModel.rootGroupName();

        // get types and containers
        for (int i = 0; i < array.size(); i++)
        {
            JsonNode schemaElm = getChild(array.get(i), "Schema");
            if (schemaElm != null && schemaElm.isArray())
            {
                ArrayNode x = (ArrayNode)  schemaElm;
                // Reset for each schema and replaced as soon as an @Namespace entry is met, so
                // each type or annotation belongs to the namespace read before it in field order.
                String tempPackage = defaultPackage;

                for(int j = 0 ; j < x.size() ; j++)
                {
                    JsonNode pack = getChild(x.get(j), "@Namespace");
                    if (pack != null)
                    {
                        tempPackage = pack.asText();
                    }
                    else
                    {
                        // locate the container
                        JsonNode annotations = getChild(x.get(j), "Annotations");
                        if (annotations != null)
                        {
                            // Annotations with child elements form an array of entries, so @Target
                            // is searched among them; otherwise @Target is an attribute of the
                            // object itself. A target such as NS.Container is mapped to the
                            // current namespace, and a later entry with the same target overwrites
                            // the earlier one.
                            JsonNode containerNode = annotations.isArray() ? findChild((ArrayNode) annotations, "@Target") : getChild(annotations, "@Target");
                            if (containerNode != null)
                            {
                                String container = containerNode.asText();
                                pairs.put(container, tempPackage);
                            }
                        }

                        // get types
                        JsonNode entityType = getChild(x.get(j), "EntityType");
                        // An EntityType with child elements such as Key and Property was turned
                        // into an array of entries. One with only attributes is not an array and
                        // is skipped.
                        if(entityType != null && entityType.isArray())
                        {
                            ArrayNode typeArr = (ArrayNode) entityType;

                            // get type name
                            JsonNode name = findChild(typeArr, "@Name");
                            if (name == null)
                                throw PhoenixErrors.createError(9808, new Object[]{"@Name"});

                            ResourceGroup g = metadataModel.findGroup(groups, tempPackage, true);
                            String t = name.asText();
                            RestOperation op = new RestOperation(g);
                            // The "type~" prefix gives the name that addEntitySets later looks up
                            // with findColumn, e.g. type~Product.
                            op.setName("type~" + t);

                            if (log.isFine())
                            {
                                log.reset();
                                log.addString("schema", tempPackage);
                                log.addString("type", t);
                                log.logMessage(Level.FINE, "ODataLoader.schema");
                            }

                            // get properties
                            addProperties(entityType, op);
                        }
                    }
                }
            }
        }

        // get navigations
        for (int i = 0; i < array.size(); i++)
        {
            // Second pass, run after the type pass has finished, so that all types are in their
            // groups before any entity set is matched to them.
            JsonNode jpack = getChild(array.get(i), "Schema");
            if (jpack != null)
            {
                String pack;
                if (jpack.isArray())
                {
                    // The namespace is the schema's @Namespace, read from its entries when it has
                    // children, or from its own attributes otherwise.
                    pack = findChild((ArrayNode) jpack, "@Namespace").asText();
                } else
                {
                    pack = getChild(jpack, "@Namespace").asText();
                }

                // An object Schema has no child elements. An array is walked entry by entry, and
                // each one-key entry may hold an EntityContainer.
                if (jpack.isObject())
                {
                    addEntitySets(pack, jpack, pairs, groups, log);
                }
                else if (jpack.isArray())
                {
                    for (int j = 0; j < jpack.size(); j++)
                    {
                        addEntitySets(pack, jpack.get(j), pairs, groups, log);
                    }
                }
            }
        }

        // drop empty groups except the default one
        for(Iterator<AbstractSchemaBuilder> it = groups.iterator(); it.hasNext();)
        {
            AbstractSchemaBuilder grp = it.next();
            // Of the empty groups, only the default package's group is kept.
            if (grp.getColumnCount() == 0 && !grp.getName().equals(defaultPackage))
            {
                it.remove();
            }
        }

        // Runs after pruning and before setGroups, for the default package, with the same flag
        // used when types are placed, whether or not any type was placed in that group.
        metadataModel.findGroup(groups, defaultPackage, true);

        metadataModel.setGroups(groups);
    }

    /**
     * Gives the entity types of one schema entry's container their entity-set names and paths.
     * Types are looked up in the group of the namespace that pairs maps pack.containerName to, or
     * in pack itself. A set whose type lies in another namespace, or whose type has no entry in
     * the group, is skipped.
     */
    private final void addEntitySets(String pack, JsonNode jpack, Map<String, String> pairs, ArrayList<AbstractSchemaBuilder> groups, AsyncLogBuilder log)
    {
        JsonNode container = getChild(jpack, "EntityContainer");
        // Only a container with child elements, and so read as an array of entries, is processed.
        if (container != null && container.isArray())
        {
            ArrayNode arr = (ArrayNode) container;
            String containerName = findChild(arr, "@Name").asText();

            // holds package containing types; without Annotations naming the container, its own schema's
            String packageName = pairs.get(pack + '.' + containerName);
            if (packageName == null)
                packageName = pack;

            ResourceGroup g = metadataModel.findGroup(groups, packageName, false);

            for (int ee = 0; ee < arr.size(); ee++)
            {
                JsonNode entitySet = getChild(arr.get(ee), "EntitySet");
                if (entitySet != null)
                {
                    JsonNode name;
                    JsonNode type;

                    // An EntitySet with children is an array of entries; without children it is
                    // its own attribute object.
                    if (entitySet.isArray())
                    {
                        name = findChild((ArrayNode) entitySet, "@Name");
                        type = findChild((ArrayNode) entitySet, "@EntityType");
                    }
                    else
                    {
                        name = getChild(entitySet, "@Name");
                        type = getChild(entitySet, "@EntityType");
                    }

                    String fullType = type.asText();
                    // Types are matched by namespace prefix. With packageName NS, NS.Product gives
                    // tpe Product and a lookup of type~Product, while OtherNS.Product is skipped.
                    if (fullType.startsWith(packageName + '.'))
                    {
                        String tpe = fullType.substring(packageName.length() + 1);
                        RestOperation op = (RestOperation)g.findColumn("type~" + tpe);
                        // op is null when the group holds no entry of that name. addProperties
                        // adds an entry only for types with at least one property object.
                        if (op != null)
                        {
                            g.addAlias(op, name.asText());

                            if (log.isFine())
                            {
                                log.reset();
                                log.addString("type", tpe);
                                log.addString("package", packageName);
                                log.addString("name", name.asText());
                                log.logMessage(Level.FINE, "ODataLoader.navigation");
                            }

                            // The key is the field with key index 0, which addProperties sets only
                            // on the column named by the type's key.
                            String keyName = null;
                            //get key name
                            for (ColumnField f : op.getFields())
                            {
                                // The key name is that of the column marked as first key part.
                                if (f.getKeyIndex() == 0)
                                {
                                    keyName = f.getName();
                                    break;
                                }
                            }

                            // For set Products with key ID the paths are Products({ID}) flagged
                            // true, then Products value flagged false. Without a key only the
                            // second path is set.
                            if (keyName == null)
                            {
                                op.setPaths(new QueryParam[]{
                                        new QueryParam(null, name.asText() + " value", false)
                                });
                            }
                            else
                            {
                                op.setPaths(new QueryParam[]{
                                        new QueryParam(null, name.asText() + "({" + keyName + "})", true),
                                        new QueryParam(null, name.asText() + " value", false)
                                });
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds one entity type's columns from its entries and adds op to its parent group. The key
     * comes from the first PropertyRef of the first Key entry, so for a composite key only that
     * one column is marked.
     */
    private final void addProperties(JsonNode type, RestOperation op)
    {
        // get key out of type
        JsonNode keyNode = findChild((ArrayNode) type, "Key");
        // A Key with children is an array, so its first PropertyRef is taken. getChild accepts a
        // null keyNode, which leaves keyName null when the type has no Key.
        JsonNode ref = keyNode != null && keyNode.isArray() ? findChild((ArrayNode) keyNode, "PropertyRef") : getChild(keyNode, "PropertyRef");
        JsonNode key = getChild(ref, "@Name");
        String keyName = key == null ? null : key.asText();

        List<ColumnField> fields = new ArrayList<>();
        for (int idx = 0; idx < type.size(); idx++)
        {
            JsonNode propObj = getChild(type.get(idx), "Property");
            // Only Property entries that are objects are read. A Property with child elements was
            // turned into an array by entries and is skipped.
            if (propObj != null && propObj.isObject())
            {
                ObjectNode prop = (ObjectNode) propObj;

                // get all meta information
                String colName = getText(prop, "@Name");
                // getText returns "" for a missing attribute, so these values are never null. A
                // missing @Type therefore falls to the VarChar default of toSqlType.
                String def = getText(prop, "@DefaultValue");
                boolean nullable = TextUtil.isTrue(getText(prop, "@Nullable"));

                // A negative precision marks a fixed length: FixedLength 10 with no MaxLength
                // gives -10.
                int precision = getLength(prop);
                int scale = getScale(prop);
                String type1 = toSqlType(getText(prop, "@Type"), precision, scale);

                // The column length is the size without its fixed-length sign. With no size at all
                // it falls back to 16777215 when the type text contains Binary and 32767
                // otherwise, so an Edm.String without MaxLength becomes VarChar with length 32767.
                int length = Math.abs(precision);
                if (length == 0)
                {
                    length = type1.contains("Binary") ? 16777215 : 32767;
                }

                // type1 may carry a size, as in VarChar(50), while length and scale are passed on
                // here as numbers.
                ColumnSpec field = new ColumnSpec(op, colName, Strings.prefixBefore(type1, 0, '('), length, scale, null);
                if (!Strings.isBlank(def))
                {
                    field.setDefaultValue(def);
                }

                // With no key, keyName is null, no column matches, and every column keeps its own
                // @Nullable setting.
                if (colName.equals(keyName))
                {
                    // key column
                    field.setPosition(0);
                    field.setKeyIndex(0);
                    field.setMandatory(true);
                    field.setNullable(false);
                }
                else
                {
                    field.setNullable(nullable);
                }

                fields.add(field);
            }
        }

        // A type with no property objects gets no columns and is not added to its group, so its
        // entity sets later find no operation.
        if (fields.size() > 0)
        {
            op.setColumns(fields);
            op.getParent().addEntry(op);
        }
    }

    /**
     * Returns MaxLength when it is positive, else minus FixedLength when that is positive, else
     * Precision, else 0; a value of "max" counts as Integer.MAX_VALUE. For example, MaxLength 50
     * gives 50, FixedLength 10 alone gives -10 and Precision 7 alone gives 7.
     */
    private final int getLength(ObjectNode prop)
    {
        Integer length = getInteger(prop, "@MaxLength");
        Integer fixedLength = getInteger(prop, "@FixedLength");
        Integer precision = getInteger(prop, "@Precision");

        if (length == null || length <= 0)
            length = 0;

        if (length == 0 && fixedLength != null && fixedLength > 0)
        {
            length = -fixedLength;
            return length;
        }

        if (length == 0 && precision != null)
        {
            length = precision;
        }

        return length;
    }

    private final int getScale(ObjectNode prop)
    {
        // getInteger turns values of zero or less into null, so the scale returned is 0 or
        // positive.
        Integer scale = getInteger(prop, "@Scale");
        return scale == null ? 0 : scale;
    }

    /**
     * Maps an Edm type name to SQL type text, using a negative precision to choose fixed-width
     * Char or Binary. Edm.String gives VarChar(50) for 50, Char(10) for -10, VarChar for 0 and
     * LongVarChar(2147483647) for max.
     */
    private final String toSqlType(String type, int precision, int scale)
    {
        final boolean fixed = precision < 0;
        final int length = Math.abs(precision);
        switch (type)
        {
            case "Edm.Binary":
                if (length == 0)
                    return "VarBinary";
                // Sizes of 16777215 and up take the long form; below that, the sign chooses fixed
                // or variable width.
                if (length < 16777215)
                    return (fixed ? "Binary(" : "VarBinary(") + length + ")";
                return "LongVarBinary(" + length + ")";

            case "Edm.Boolean":
                return "Boolean";

            case "Edm.Byte":
                return "TinyInt";

            case "Edm.Date":
                return "Date";

            case "Edm.DateTime":
                // Fractional-second digits are capped at 9: Precision 7 gives Timestamp(7), and no
                // precision gives Timestamp(0).
                return "Timestamp(" + Math.min(9, length) + ")";

            case "Edm.DateTimeOffset":
                return "TimestampWithTimezone(" + Math.min(9, length) + ")";

            case "Edm.Decimal":
                // The precision is the total digit count, so Precision 10 with Scale 2 gives
                // Decimal(10,2).
                return "Decimal(" + length + "," + Math.max(0, scale) + ")";

            case "Edm.Double":
                return "Double";

            case "Edm.Single":
                return "Float";

            case "Edm.Guid":
                return "Guid";

            case "Edm.Int16":
                return "SmallInt";

            case "Edm.Int32":
                return "Integer";

            case "Edm.Int64":
                return "BigInt";

            case "Edm.SByte":
                return "TinyInt";

            case "Edm.String":
                if (length == 0)
                    return "VarChar";
                if (length < 16777215)
                    return (fixed ? "Char(" : "VarChar(") + length + ")";
                return "LongVarChar(" + length + ")";

            case "Edm.Time":
                return "Time(" + Math.min(9, length) + ")";

            case "Edm.TimeOfDay":
                return "Time(" + Math.min(9, length) + ")";

            default:
                // Any unlisted type maps to VarChar, and so does the "" that getText returns for a
                // missing @Type.
                return "VarChar";
        }
    }

    /**
     * Gives "" instead of null when the child is missing, so callers can compare and switch on the
     * result directly.
     */
    private static String getText(JsonNode root, String child)
    {
        JsonNode node = getChild(root, child);
        if (node == null)
            return "";
        return node.asText();
    }

    /**
     * Reads a child as a positive integer. A missing child, or a parsed value of zero or less,
     * gives null, and "max" gives Integer.MAX_VALUE.
     */
    private static Integer getInteger(JsonNode root, String child)
    {
        JsonNode node = getChild(root, child);
        if (node == null)
            return null;

        String x = node.asText();
        if ("max".equals(x))
            return Integer.MAX_VALUE;

        int length = Strings.parseCode(x);
        if (length <= 0)
            return null;

        return length;
    }

    private static JsonNode getChild(JsonNode node, String name)
    {
        if (node == null)
            return null;

        JsonNode child = node.get(name);
        if (child == null)
        {
            boolean attribute = name.charAt(0) == '@';
            String nodeName = ':' + (attribute ? name.substring(1) : name);

            for (Iterator<Map.Entry<String, JsonNode>> it = node.fields(); it.hasNext(); )
            {
                Map.Entry<String, JsonNode> n = it.next();
                if (attribute == (n.getKey().charAt(0) == '@') && n.getKey().endsWith(nodeName))
                    return n.getValue();
            }
        }

        return child;
    }

    /**
     * The response's tree of an element (attributes under "@name", the children of each name in
     * an array) as the entries read here: an element with children becomes an array of one-key
     * objects, one per attribute and per child in turn; an element without children stays the
     * object of its attributes.
     */
    private static JsonNode entries(JsonNode element)
    {
        ArrayNode arr = Strings.MAPPER.createArrayNode();
        boolean children = false;
        for (Iterator<Map.Entry<String, JsonNode>> it = element.fields(); it.hasNext(); )
        {
            Map.Entry<String, JsonNode> n = it.next();
            // The element counts as having children as soon as any field holds an array. Each
            // array item, or a lone value, becomes its own one-key entry in field order. For
            // example, {"@Namespace":"NS","EntityType":[a,b]} becomes
            // [{"@Namespace":"NS"},{"EntityType":entries(a)},{"EntityType":entries(b)}].
            children |= n.getValue().isArray();
            for (JsonNode child : n.getValue().isArray() ? n.getValue() : List.of(n.getValue()))
                arr.addObject().set(n.getKey(), child.isObject() ? entries(child) : child);
        }
        // Without children the built array is dropped and the element itself is returned, so its
        // object-valued fields are not converted.
        return children ? arr : element;
    }

    /**
     * Returns the first getChild match among the object entries of arr, in order, skipping
     * non-objects; gives null when none has the name.
     */
    private static JsonNode findChild(ArrayNode arr, String name)
    {
        for (int i = 0; i < arr.size(); i++)
        {
            JsonNode node = arr.get(i);
            if (node.isObject())
            {
                JsonNode child = getChild(node, name);
                if (child != null)
                    return child;
            }
        }
        return null;
    }
}
