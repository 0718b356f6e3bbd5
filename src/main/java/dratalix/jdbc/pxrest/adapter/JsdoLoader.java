package dratalix.jdbc.pxrest.adapter;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.logging.Level;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.ColumnTransform;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.autorestutil.TextUtil;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

/**
 * Builds resource groups and REST operations from a parsed JSDO catalog and hands them to the
 * RestAdapter given at construction.
 */
public class JsdoLoader {
    
//-----------------------------------------------------------------------------
// Variables section
//-----------------------------------------------------------------------------

    private RestAdapter builder;
    
//-----------------------------------------------------------------------------
// Construction section
//-----------------------------------------------------------------------------
    
    public JsdoLoader(RestAdapter builder) {
        
        this.builder = builder;
    }
    
//-----------------------------------------------------------------------------
// Implementation section
//-----------------------------------------------------------------------------

    /**
     * Loads schema information from a .jsdo file. 
     */
    public boolean loadSchemas(AbstractSession session, TypeMappingOptions options,
                        URI uri, JsonNode node)
    {
        // The session must be an AbstractDriverConnection because its log builder is read
        // directly; any other session type fails this cast.
        AsyncLogBuilder log = ((AbstractDriverConnection)session).logBuilder;

        /*
        || Find the #services array in the JSDO file.
        */
        JsonNode services = Strings.findPath(node, "services");

        // Returning false before any builder call means a node without a "services" array leaves
        // the adapter untouched.
        if ((services == null) || !services.isArray()) {
            return false;
        }
        
        // Resolving ".." drops the file name and its parent directory, so a catalog at /a/b/c.jsdo
        // gives the base /a/.
        builder.setBaseUrl(uri.resolve("..").toString());
        
        /*
        || Intiialize the top level structures.
        */
        ArrayList<AbstractSchemaBuilder> groups = new ArrayList();
        String str;
        
        str = Strings.getString(node, "version");
        builder.removeOption(str);
        
        if (log.isFine()) {
            // Each message starts with reset because the same log builder is reused for every
            // message in this method.
            log.reset();
            
            if (str != null) {
                log.addString("version", str);
            }
            log.logMessage(Level.FINE, "JsdoLoader.initialize");
        }
            
        // From here on, str holds the root group name; it names groups for services with no "name"
        // and is the only group kept when empty.
        str = builder.rootGroupName();
        
        /*
        || Process each service in the service array.
        */
        RestOperation op;
        String groupName, groupPath;
        
        for (int ii = 0; ii < services.size(); ii++)
        {
            /*
            || Process the current service element.
            */
            JsonNode elmt = services.get(ii);
        
            // Entries of "services" that are not objects are skipped without logging.
            if (elmt == null || !elmt.isObject()) {
                continue;
            }
            
            ObjectNode svcElmt = (ObjectNode)elmt;
            JsonNode resources = svcElmt.get("resources");
            
            if (resources == null || (!resources.isArray() || resources.size() == 0)) {
                continue;
            }
            
            ArrayNode resourceElmt = (ArrayNode)resources;
            // A service without a "name" is placed in the root group.
            groupName = Strings.getString(svcElmt, "name");
                        
            /*
            || The group path must exist - if not, skip any processing of that resource.
            || If it exists, trim the leading and trailing slashes from the path.
            */
            groupPath = Strings.trim(Strings.getString(svcElmt, "address"), '/');
            
            if (groupPath == null) {
                continue;
            }
            
            /*
            || Find the proper group in the list; create it if it doesn't exist.
            */
            ResourceGroup group = builder.findGroup(groups, (groupName == null ? str : groupName), true);
            
            if (log.isFine()) {
                log.reset();
                log.addString("package", group.getName());
                log.addString("name", groupName);
                log.addString("path", groupPath);
                log.logMessage(Level.FINE, "JsdoLoader.schema");
            }
            
            /*
            || Process each resource in the resource array.
            */
            for (int jj = 0; jj < resourceElmt.size(); jj++)
            {
                JsonNode res = resourceElmt.get(jj);
                
                String resName = Strings.getString(res, "name");                           //resource name
                String tableUrl = Strings.trim(Strings.getString(res, "path"), '/'); //resource path
                
                // schema / properties / <resource> / type
                JsonNode resSchema = Strings.findPath(res, "schema/properties");
                
                if (resSchema == null) {
                    continue;
                }
                
                Iterator<Entry<String, JsonNode>> entries = resSchema.fields();
                // Only the first field under schema/properties is read; its name becomes the first
                // segment of the JSON path to the rows.
                Entry<String, JsonNode> entry = entries.next();
                
                String key = null;
                String jsonPath = null;
                JsonNode value = null;
                
                if (entry == null) {
                    continue;
                }
                
                // key must be consumed by setPaths below before the column loop, which reuses it
                // for each property name.
                key = entry.getKey();
                value = entry.getValue();
                
                /*
                || Get the value of the properties.<resource> node's "properties"
                || node, which contains the descriptions of the properties corresponding to each
                || resource item's attributes.
                */
                JsonNode jsdoSchema = (value == null ? null : value.get("properties"));
                entries = jsdoSchema.fields();
                // Only the first field under "properties" is read; its name is the second JSON
                // path segment and its value holds "primaryKey" and "items".
                entry = entries.next();
                
                if (entry == null) {
                    continue;
                }
                
                jsonPath = entry.getKey();
                JsonNode entryValue = entry.getValue();  // This node has the resource definition.
                
                // Name and path are checked only after the schema walk, so a resource missing
                // either is dropped with no operation.
                if (resName == null || tableUrl == null || entryValue == null || !entryValue.isObject()) {
                    continue;
                }
                
                /*
                || Parse the primary key for later use.
                */
                Map<String, Integer> pkey = new HashMap();
                JsonNode primaryKey = entryValue.get("primaryKey");
                
                if ((primaryKey != null) && primaryKey.isArray()) {
                    
                    for (int kk = 0; kk < primaryKey.size(); kk++) {
                        // Maps field name to its zero-based position, e.g. ["custNum","orderNum"]
                        // gives custNum 0 and orderNum 1; a repeated name keeps its last position.
                        pkey.put(primaryKey.get(kk).asText(), kk); // Save the field name, key position in the primary key.
                    }
                }
                
                /*
                || Get the sub-node that has the schema definition.
                */
                JsonNode itemPart = Strings.findPath(entryValue, "items/properties");
    
                /*
                || Make sure the schema definition exists before defining a resource operation.
                */
                if (itemPart == null || !itemPart.isObject() || itemPart.size() == 0) {
                    // A resource with no item properties produces no operation, so it never
                    // reaches the group.
                    continue;
                }
                
                /*
                || Create the operation instance for this resource.
                */
                op = new RestOperation(group);
                
                op.setName(resName);
                // The path spec is the URI path and the JSON row path separated by a space, e.g.
                // address "/Svc/" and path "/Customer" give "Svc/Customer dsCustomer/ttCustomer".
                op.setPaths(new QueryParam[]
                            {new QueryParam(null, groupPath + '/' + tableUrl + ' ' + key + '/' + jsonPath, false)});
               
                if (log.isFine())
                {
                    log.reset();
                    
                    log.addString("name", resName);
                    log.addString("uripath", groupPath + '/' + tableUrl);
                    log.addString("jsonPath", key + '/' + jsonPath);
                    log.logMessage(Level.FINE, "JsdoLoader.table");
                }
                
                /*
                || Generate the columns and assign their data types. The ABL data type,
                || when present, takes precedence over the JSON type; ABL arrays (EXTENT)
                || become list columns.
                */
                
                ArrayList list = new ArrayList();
                // Columns are added in the order the item properties appear in the schema.
                Iterator<Entry<String, JsonNode>> propIter = itemPart.fields();

                while (propIter.hasNext())
                {
                    /*
                    || Get the schema definition for this attribute/field.
                    */
                    Entry<String, JsonNode> prop = propIter.next();
                    
                    String type = Strings.getString(prop.getValue(), "type");
                    String title = Strings.getString(prop.getValue(), "title");
                    String format = Strings.getString(prop.getValue(), "format");
                    String defaultValue = Strings.getString(prop.getValue(), "default");
                    String semantics = Strings.getString(prop.getValue(), "semanticType");
                    // Any non-empty "required" value marks the column mandatory.
                    boolean reqd = !TextUtil.isEmpty(Strings.getString(prop.getValue(), "required"));
                    String ablType = Strings.getString(prop.getValue(), "ablType");
                    
                    Long lval = Strings.getLong(prop.getValue(), "scale");
                    // A missing or negative scale, width or maxItems becomes 0; for Decimal a
                    // width of 0 later means "use the default".
                    int  scale = ((lval == null) || (lval < 0) ? 0 : lval.intValue());
                    lval = Strings.getLong(prop.getValue(), "width");
                    int  width = ((lval == null) || (lval < 0) ? 0 : lval.intValue());
                    lval = Strings.getLong(prop.getValue(), "maxItems");
                    int  maxItems = ((lval == null) || (lval < 0) ? 0 : lval.intValue());
                   
                    /*
                    || Determine the SQL type for this attribute. When the ABL type and
                    || JSON type map to different types, use the SQL type that corresponds
                    || to the ABL type. When the type is not found, default to a string.
                    */
                    String colType = mapAblType(ablType, type);
                 
                    if (colType == null) {
                        colType = mapJsonType(type, format);
                    }
                    if (colType == null) {
                        colType = "VarChar";
                    }
                   
                    /*
                    || Handle semantic types in the JSDO file.
                    */
                    if ("Currency".equals(semantics)) {
                        // Currency forces Decimal(18,2) whatever the ABL or JSON type said; the
                        // Decimal case below keeps both values.
                        colType = "Decimal";
                        width = 18;
                        scale = 2;
                    }
                   
                    /*
                    || Default the scale and width, depending on the SQL type.
                    */
                    boolean isList = colType.endsWith("[]");
                    
                    if (isList) {
                        colType = colType.substring(0, colType.length() - 2);
                    }
                    
                    switch (colType) {
                        case "BigInt":
                        case "Boolean":
                        case "Double":
                        case "Float":
                        case "Integer":
                        case "JSON":
                            width = 0;
                            scale = 0;
                            break;
                            
                        case "Decimal":
                            // A width of 0 becomes 18, and a scale larger than the width is reset
                            // to 0, e.g. width 5 with scale 7 gives scale 0.
                            width = (width == 0 ? 18 : width);
                            scale = (scale > width ? 0 : scale);
                            break;
                        
                        case "VarChar":
                            width = 32767;
                            scale = 0;
                            break;
                        
                        case "VarBinary":
                        case "LongVarChar":
                        case "LongVarBinary":
                            width = 16777215;
                            scale = 0;
                            break;
                        
                        case "GUID":
                            width = 16;
                            scale = 0;
                            break;
                        
                        case "Date":
                            width = 10;
                            scale = 0;
                            break;
                        
                        case "Timestamp":
                            // Scale is fixed at 3, so the width is always 23: 19 characters of
                            // date and time plus the point and three fraction digits.
                            scale = 3;
                            width = (scale == 0 ? 19 
                                                : scale + 20);
                            break;
                            
                        case "TimestampWithTimezone":
                            // Scale is fixed at 3, so the width is always 29.
                            scale = 3;
                            width = (scale == 0 ? 25
                                                : scale + 26);
                            break;
                    }

                    /*
                    || If the attribute represents an array, the maximum number of items
                    || may be specified. In that case the list can flatten the items into
                    || individual columns, unless the schema format is 0.
                    */
                    key = prop.getKey();
                    
                    TargetTable parent = op;
                    int newCount = 0;
                    
                    if (isList) {
                        // The list column is sized by maxItems, which is 0 when the schema gives
                        // none.
                        ListType listColumn = new ListType(op, ComplexKind.LIST, newCount = maxItems);
                        listColumn.setName(key);
                        
                        // Flattening needs a positive maxItems and a schemaFormat other than 0.
                        if (newCount > 0 && options.schemaFormat != 0) {
                            listColumn.setStrategy(ColumnTransform.FLATTEN, maxItems);
                        }
                        
                        parent = listColumn;
                        list.add(listColumn);
                        // The element column inside the list gets an empty name; the list column
                        // carries the property name.
                        key = "";
                    }
                   
                    /*
                    || Define the column instance; if it's part of the primary key, record
                    || its position in the key and clear the required flag.
                    */
                    ColumnSpec colDef = new ColumnSpec(parent, key, colType, width, scale, null);
                    
                    // The lookup uses the property name, not key, because key was cleared for list
                    // columns.
                    Integer i = pkey.get(prop.getKey());
                    
                    if (i != null) {
                        colDef.setKeyIndex(i);
                        // Primary key columns are never marked mandatory here, whatever "required"
                        // said.
                        reqd = false;
                    }
                    
                    colDef.setMandatory(reqd);
                   
                    if (!Strings.isBlank(defaultValue)) {
                        colDef.setDefaultValue(defaultValue);
                    }
                    
                    // The title is stored only when it differs from the property name.
                    if (!Strings.isBlank(title) && !title.equals(prop.getKey())) {
                        colDef.setLabel(title);
                    }
                   
                    // The list column was already added to list, so each property adds exactly one
                    // entry; the element column goes inside the ListType.
                    if (isList) {
                        parent.addField(colDef);
                    } else {
                        list.add(colDef);
                    }
                }
               
                /*
                || Add the column list to the REST operation instance and add the
                || operation to the resource group.
                */
                if (list.size() > 0) {
                    op.setColumns(list);
                    group.addEntry(op);
                }
            } // end of resource element loop
        } // end of service loop
        
        /*
        || Remove empty groups and finish.
        || We get a group with zero elements - remove it from the list,
        || unless it is the root group.
        */
        for (Iterator<AbstractSchemaBuilder> iter = groups.iterator(); iter.hasNext();) {
            
            AbstractSchemaBuilder info = iter.next();
            
            if (info.getColumnCount() == 0 && !info.getName().equals(str)) {
                iter.remove();
            }
        }

        /*
        || Make sure the root group exists and finalize the group structure.
        */
        builder.findGroup(groups, str, true);
        builder.setGroups(groups);
        
        return true;
    }

    /**
     * Maps one of the predefined ABL data types to a corresponding SQL
     * type.
     *
     * @param  ablType   The ABL data type.
     * @param  type         The string type as defined in the schema.
     * @return String    Returns the SQL type to use for this ABL type.
     * 
     */
    final String mapAblType(String ablType, String type) {
        
        // Null tells the caller to fall back to the JSON type.
        if (ablType == null) {
            return null;
        }
        
        /*
        || Arrays of fixed size have the array type specified after the
        || normal data type. If the EXTENT keyword isn't found and the
        || schema type is an array, append it.
        */
        if (ablType.indexOf(' ') == -1 && "array".equals(type)) {
            ablType += " EXTENT";
        }

        /*
        || Map the ABL data type into its SQL equivalent. If the ABL
        || data type is unknown, null is returned.
        */
        switch (ablType) {
            case "CHARACTER":
                return "VarChar";

            case "LONGCHAR":
            case "CLOB":
                return "LongVarChar";

            case "MEMPTR":
            case "ROWID":
            case "BLOB":
                return "LongVarBinary";

            case "INTEGER":
                return "Integer";

            case "INT64":
            case "HANDLE":
            case "COM-HANDLE":
                return "BigInt";

            case "DATETIME":
                return "Timestamp";

            case "DATETIME-TZ":
                return "TimestampWithTimezone";

            case "DATE":
                return "Date";

            case "DATASET":
            case "TEMP-TABLE":
                return "JSON";

            case "DECIMAL":
                return "Decimal";

            case "LOGICAL":
                return "Boolean";
                
            default:
                /*
                || Handle arrays of predefined ABL data types. The type will
                || be one of the predefined types followed by " EXTENT".
                */
                if (ablType.endsWith(" EXTENT")) {
                    /*
                    || Map the element type to a SQL type first. If we find
                    || the type, append "[]" to the SQL type.
                    */
                    String element = mapAblType(Strings.prefixBefore(ablType, 0, ' '), null);
                    
                    if (element != null) {
                        // An unknown element type gives null rather than an array, so the caller
                        // falls back to the JSON type.
                        return element +"[]";
                    }
                }
                break;
        }
        return null;
    }

    /**
     * Maps a JSDO data type to the corresponding SQL type; note that the
     * types and formats are CASE SENSITIVE. A JSDO "number"
     * type maps double unless the "format" specifies a float type. When the
     * base type is a "string", the "format" will tell us what data type to
     * map to.
     *
     * @param  type     The JSDO data type.
     * @param  format   The JSDO type format, if any.
     * @return String   Returns the corresponding SQL type.
     * 
     */
    static String mapJsonType(String type, String format) {
        
        if (type == null) {
            return null;
        }

        switch (type) {
            case "boolean":
                return "Boolean";

            case "integer":
                // Only format "int64" gives BigInt; any other format, or none, gives Integer.
                return "int64".equals(format) ? "BigInt" : "Integer";

            case "number":
                return "float".equals(format) ? "Float" : "Double";

            case "array":
                return "JSON";

            // Only the binary, date, date-time and uuid/guid formats change the type; every other
            // or unknown format is VarChar.
            case "string":
                if ((format == null) || "password".equals(format)) {
                    return "VarChar";
                }
                if ("base64".equals(format) || "binary".equals(format)) {
                    return "VarBinary";
                }
                if ("date".equals(format)) {
                    return "Date";
                }
                if ("date-time".equals(format)) {
                    return "Timestamp";
                }
                if ("email".equals(format)) {
                    return "VarChar";
                }
                if ("uri".equals(format) || "url".equals(format)) {
                    return "VarChar";
                }
                if ("uuid".equals(format) || "guid".equals(format)) {
                    return "GUID";
                }
                if ("hostname".equals(format) || "ipv4".equals(format) || "ipv6".equals(format)) {
                    return "VarChar";
                }
                return "VarChar";
        }
        // An unknown JSON type returns null, and the caller then uses VarChar.
        return null;
    }
}// end of JsdoLoader class
