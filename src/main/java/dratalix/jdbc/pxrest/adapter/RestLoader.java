/*
 * Builds the table metadata of a REST connection from a JSON configuration and from sampled
 * responses. initialize reads the '#'-prefixed options into the shared RestAdapter settings and
 * builds resource groups from the schema object with buildGroups, which also collects sample
 * requests. It then runs sampleSource on each sample: the scanner profiles the response, a group
 * and an operation are found or created, and mapColumns merges the profile into columns, recursing
 * into nested types. Table names may take a "group.table" form, where toJavaIdentifier derives the
 * group and stripPrefix the table. The settings object is changed throughout and receives the
 * finished group list last.
 */
package dratalix.jdbc.pxrest.adapter;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.logging.Level;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.fasterxml.jackson.databind.JsonNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.core.AuthType;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.DurationFormatter;
import dratalix.autorestphoenix.api.core.StatusRule;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ResponseStatus;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.ComplexKind;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.metadata.ColumnTransform;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.metadata.MetadataLoader;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.type.DataType;
import dratalix.autorestphoenix.api.zephyr.QueryParam;
import dratalix.jdbc.pxrest.scanner.ResourceContext;
import dratalix.jdbc.pxrest.scanner.SampleScanner;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;
import dratalix.jdbc.pxrest.scanner.ValueProfile;
import dratalix.jdbc.plugin.ResultWriter;
import dratalix.pxrest.profiles.jira.CustomFieldSchemaWriter;

/**
 * Holds the adapter settings it fills and one SampleScanner that is reused for every sample this
 * loader scans.
 */
public class RestLoader implements ScanNode {

    /**
     * Per-table configuration key holding a request body; when the path names no method, its
     * presence alone makes the sample a POST.
     */
    private static final String POST_MARKER = "#post";
	/**
	 * Per-table configuration key holding one request template, or an array of them.
	 */
	private static final String PATH_MARKER = "#path";

	/**
	 * Changed by initialize: base URL, syntax, delay, rename pattern, paging config, error actions
	 * and finally the groups.
	 */
	protected final RestAdapter settings;
    protected final SampleScanner scanner;
    
    public RestLoader(RestAdapter settings) {
		this.scanner = new SampleScanner();
    	this.settings = settings;
    }

    /**
     * Maps a profile name to the writer class passed to the metadata loader's resolveReferences;
     * one entry is registered.
     */
    private final static Map<String, Class<? extends ResultWriter>> profileClasses = new HashMap<>();
    static {
    	profileClasses.put("JiraSchema", CustomFieldSchemaWriter.class);
    }
    
    
    /**
     * Loads the metadata of the REST service, parsing the sample URIs and JSON samples as needed.
     * Existing columns and profiles will be merged with the sampled metadata.
     * @param connection the session
     * @param config the type mapping options used while sampling
     * @param loader the metadata loader used when the connection has a service URI
     * @param dataConfig the raw data configuration as a JsonNode
     * @return always true
     */
    final boolean initialize(AbstractSession connection, TypeMappingOptions config, MetadataLoader loader, JsonNode dataConfig) {
    	// The session is cast to AbstractDriverConnection here and to RestConnection below, so
    	// initialize needs a session that is both.
    	AsyncLogBuilder traceLog = ((AbstractDriverConnection)connection).logBuilder;

    	// A context is configured only when the session has none, so repeated calls keep the
    	// existing metadata.
    	if (connection.getMetadataLocal() == null) connection.configure(new Context(connection.item, settings, connection.getProperties()));
        RestResource requestUri = null;
        ArrayList<AbstractSchemaBuilder> groups = null; 
        // A null result skips the metadata loader block that follows.
        URI resolvedServiceUrl = ((RestConnection)connection).openSession();
    	
    	String reauthenticate = ((RestConnection)connection).reauthenticate();
    	String sampleUrl = ((RestConnection)connection).getServiceUrl();

        
        // Either value produces an ad hoc sample request, which is appended after the configured
        // samples.
        if (sampleUrl != null || reauthenticate != null) {
            try {
                requestUri = new RestResource(sampleUrl, reauthenticate);
                // With only a table name there is no URI; that table is sampled through its #path.
                String schemeName = requestUri.getUri() == null ? null : requestUri.getUri().getScheme(); 
                // In JDBC mode a sample URI with no scheme, or with the "file" or "res" scheme, is
                // rejected with error 9818.
                if (connection.isJdbc() && requestUri.getUri() != null && (Strings.isBlank(schemeName) || schemeName.equals("file") || schemeName.equals("res"))) {
                	throw connection.getErrors().createError(9818);
                }
            } catch (URISyntaxException e) {
            	throw PhoenixErrors.createError(traceLog, e, 9805);
            }
        }
		// Stays null when the loader block is skipped or finds no "#hostname"; the block further
		// down then reads it again and calls prepare.
		String hostname = null;
		if (resolvedServiceUrl != null) {
		    try {
		    	prepare(connection, dataConfig);
		    	hostname = JsonNodes.getText(dataConfig, "#hostname");
		        if (!Strings.isBlank(hostname)) settings.setBaseUrl(hostname);
		    	
		    	if (connection.getAuthenticator().needsAuthentication()) connection.getAuthenticator().refresh(connection);
		    	loader.resolveReferences(connection, settings, resolvedServiceUrl.toString(), dataConfig, profileClasses);
		    } catch (IOException e) {
		    	throw PhoenixErrors.ioError(e);
		    }
		}
		// When the configuration wraps its tables in a "#schema" object, that object is the
		// schema; otherwise the whole configuration is.
		JsonNode jsonSchema = dataConfig;
		if (dataConfig != null && dataConfig.has("#schema")) jsonSchema = dataConfig.get("#schema");

		if (hostname == null) {
			hostname = JsonNodes.getText(dataConfig, "#hostname");
			if (!Strings.isBlank(hostname)) settings.setBaseUrl(hostname);
			prepare(connection, dataConfig);
		}
		
		
		
		String version = JsonNodes.getText(dataConfig, "#version");
	    if (!Strings.isBlank(version)) settings.removeOption(version);
	    
	    String syntax = JsonNodes.getText(dataConfig, "#syntax");
	    // valueOf is case-sensitive, so the name is upper-cased first; "resty" gives RESTY, and an
	    // unknown name also falls back to RESTY rather than failing.
	    if (!Strings.isBlank(syntax)) {
	        try {
	        	settings.setSyntax(RestProcessorType.valueOf(syntax.toUpperCase()));
	        } catch (IllegalArgumentException e) {
	        	settings.setSyntax(RestProcessorType.RESTY);
	        }
	    }
	    Integer fixeddelay = JsonNodes.getInteger(dataConfig, "#fixeddelay");
		// Values of -1 and above are applied; anything lower leaves the settings' delay unchanged.
		if (fixeddelay != null && fixeddelay >= -1) {
			settings.setDelay(fixeddelay);
		}
		JsonNode http = JsonNodes.getNode(dataConfig, "#http");
		// "#http" must be an array of rule objects; any other shape is ignored.
		if (http != null && http.isArray()) {
			loadErrorRules(http);
		}
	    //rename pattern
	    String rename = JsonNodes.getText(dataConfig, "#rename");
	    // An invalid regular expression is ignored and the previous pattern stays in place.
	    if (!Strings.isBlank(rename)) {
	        try {
	        	settings.setPattern(Pattern.compile(rename));
	        } catch (PatternSyntaxException e) { /* failed!*/ }
	    }
	    // Each message resets the shared builder first so fields from an earlier message are not
	    // carried over.
	    if (traceLog.isFine()) {
	        traceLog.reset();
			if (hostname != null) traceLog.addString("hostname", hostname);
	        traceLog.addString("syntax", (syntax == null ? "" : syntax + "->") + settings.getSyntax());
			if (version != null) traceLog.addString("version", version);
			if (fixeddelay != null) traceLog.addField("fixeddelay", fixeddelay);
	        if (rename != null) traceLog.addString("rename", rename);
	        traceLog.logMessage(Level.FINE, "RestLoader.initialize"); 
	    }
	    List<RestResource> samples = new ArrayList<>();
	    // With no configuration no groups are built; only the URI sample, if any, is scanned, and
	    // its group is created on demand.
	    if (dataConfig == null) {
		    groups = new ArrayList<>();
	    } else {
		    // A configuration with an empty or non-object schema fails with error 9819; this also
		    // guarantees buildGroups a non-empty object.
		    if (jsonSchema == null || !jsonSchema.isObject() || jsonSchema.size() == 0) {
		    	throw PhoenixErrors.createError(9819);
		    }
		    settings.setConfig(new PagingSpec(null, dataConfig));
			// buildGroups adds to samples a request for each entry that declares no fields.
			groups = buildGroups(jsonSchema, settings.rootGroupName(), settings.getConfig(), samples, traceLog);
	    }
	    if (requestUri != null) {
	    	samples.add(requestUri);
	    }
    	// Authentication is refreshed before the sample requests are sent.
    	if (connection.getAuthenticator().needsAuthentication()) connection.getAuthenticator().refresh(connection);
	    for (RestResource pair : samples) {
			sampleSource(connection, jsonSchema, settings.rootGroupName(), pair, config, traceLog, groups);
	    }		
	    // The groups are published only after every sample has been merged into them.
	    settings.setGroups(groups);
	    return true;
	}

    /**
     * A request with no URI is sampled only when its name matches a configured operation, whose
     * first path template then supplies the URI and method; a request with neither a name nor a
     * URI changes nothing.
     */
    protected void sampleSource(AbstractSession connection, JsonNode dataConfig, String rootGroupName, RestResource requestUri, TypeMappingOptions config, AsyncLogBuilder traceLog, ArrayList<AbstractSchemaBuilder> groups) {
    	URI uri = requestUri.getUri();
    	
    	ResourceContext probe;
    		
    	String grpName = requestUri.getName();
    	// An unnamed URI takes the name of the configured table whose #path resolves to it,
    	// falling back to a name derived from the request.
    	if (uri != null && grpName == null) {
			if (dataConfig != null) grpName = findNameForUri(uri, dataConfig, connection);
			if (grpName == null) grpName = requestUri.deriveName(); 
    	}
    	if (grpName != null && traceLog.isFine()) {
	        traceLog.reset();
	        traceLog.addString("tableName", grpName);
	        traceLog.logMessage(Level.FINE, "RestLoader.sample"); 
	    }
		ResourceGroup rootGroup = null;
    	
    	// A group is created only when a URI exists; for a name alone findOrCreateGroup may return
    	// null.
    	if (grpName != null || uri != null)
			rootGroup = this.findOrCreateGroup(groups, grpName, rootGroupName, uri != null);
    	
    	probe = null;
    	RestOperation dataConfigNode = null;
    	if (grpName != null) dataConfigNode = findSampleNode(groups, grpName, rootGroupName);
    	AuthType typeHint = requestUri.getMethod();
    	
    	// Splits the template's query into pairs; e.g. "items?limit=5&flag" gives path "items"
    	// with limit=5 and flag="".
    	if (dataConfigNode != null && uri == null) {
    		try {
				String path = dataConfigNode.getPaths()[0].getTemplate();
    			typeHint = dataConfigNode.getPaths()[0].getMethod();
    			List<NameValuePair> params = null;
        		int p = path.indexOf('?');
        		if (p > -1) {
        			String[] qstr = Strings.split(path.substring(p + 1), '&');
        			path = path.substring(0, p);
        			params = new LinkedList<>();
        			for (String q : qstr) {
        				p = q.indexOf('=');
        				if (p == -1) { 
        					params.add(new BasicNameValuePair(q, ""));
        				} else {
        					params.add(new BasicNameValuePair(q.substring(0, p), q.substring(p + 1)));
        				}
        			}
        		}
    			uri = connection.buildUriBuilder(path, params, this.settings).build();
    			// The scanner reads the request, so it is given the assumed URI and method.
    			requestUri.setUri(uri);
    			requestUri.setMethod(typeHint);
        	    if (traceLog.isFine()) {
        	        traceLog.reset();
        	        traceLog.addString("uri", uri.toString());
        	        traceLog.logMessage(Level.FINE, "RestLoader.assumed"); 
        	    }
    		} catch (URISyntaxException e) {
    			throw PhoenixErrors.uriSyntaxError(e);
    		}
    	}
    	if (uri != null) {
		    try {
		    	long start = 0L;
		        if (grpName != null && traceLog.isFine()) {
			        traceLog.reset();
			        traceLog.addString("uri", uri.toString());
			        traceLog.addString("tableName", grpName);
			        traceLog.logMessage(Level.FINE, "RestLoader.sampling"); 
			        start = System.currentTimeMillis();
			    }
		    	// Returns the profiled response; the configured operation, when found, is passed
		    	// along with the request.
		    	probe = scanner.scanSampleURI(connection, requestUri, dataConfigNode, config);
			    if (traceLog.isFine()) {
			    	long elapsed = System.currentTimeMillis() - start;
			        traceLog.reset();
			        traceLog.addString("duration", DurationFormatter.format(elapsed));
			        traceLog.logMessage(Level.FINE, "RestLoader.sampled"); 
			    }
		    } catch (IOException e) {
		    	throw PhoenixErrors.ioError(e, "Unable to scan " + uri.toString());
		    }
    	}
    	
    	RestOperation restTable = null;
    	// Only a request that ended up with a URI, and so was scanned, yields an operation to
    	// merge into.
    	if (uri != null) {
    		restTable = this.getOrCreatePath(grpName, requestUri.getTemplate(), typeHint, rootGroup, probe, traceLog);
    	}
        if (restTable != null) mergeResults(probe, restTable, traceLog);
	}


	/**
	 * Returns the child of rootGroup named after groupName without its prefix, unchanged if it
	 * exists. Otherwise it creates one whose path is "METHOD uri" with query and fragment removed,
	 * followed by the probe row path when present. E.g. GET "/v1/items?limit=5#top" gives "GET
	 * /v1/items".
	 */
	protected RestOperation getOrCreatePath(String groupName, String path, AuthType typeHint, ResourceGroup rootGroup, ResourceContext probe, AsyncLogBuilder traceLog) {
    	String name = stripPrefix(groupName);
		// An empty group is not searched; the cast expects every column of a group to be a
		// RestOperation.
		RestOperation rt = rootGroup.getColumnCount() == 0 ? null : (RestOperation)rootGroup.findColumn(name);
		if (rt == null) {
	    	rt = new RestOperation(rootGroup);
			rt.setName(name);
			// p is the earliest of '?' and '#', or the length when neither occurs, so uriOnly is
			// the path part.
			int p = minNonNegative(path.indexOf('?'), path.indexOf('#'), path.length());
			String uriOnly = (p == path.length() ? path : path.substring(0, p));
			String target = typeHint.toString() + ' ' + uriOnly;
			// A row path reported by the scanner is appended after a space.
			if (probe.getPath() != null) target += " " + probe.getPath();
			rt.setPaths(new QueryParam[] {new QueryParam(null, target, false)});
			rt.setHeaders(probe.getHeaders());
			rootGroup.addEntry(rt);
	        if (traceLog.isFine()) {
	            traceLog.reset();
		        traceLog.addString("path", target);
	            traceLog.logMessage(Level.FINE, "RestLoader.built"); 
	        }
		}
		return rt;
    }


	/**
	 * Chooses the value profiles that become top-level columns. For a list: an object item gives
	 * its children, a scalar item gives the list node as one column, any other item gives that
	 * item as one column, and a missing item gives none. A map gives the map node as one column;
	 * any other node gives its children.
	 */
	protected void mergeResults(ResourceContext probe, RestOperation restTable, AsyncLogBuilder traceLog) {
        Collection<ValueProfile> children;
			restTable.setChunked(probe.getNode().isRoot());
			
			if (probe.getNode().isList()) {
	        	ValueProfile items = probe.getNode().getOrCreateItems(false);
	        	if (items == null) {
	        		children = null;
	        	} else if (items.isObject()) {
	        		children = items.getChildren();
	        	} else if (items.isScalar()) {
	        		children = new LinkedList<>();
	        		children.add(probe.getNode());
	        	} else { 
	        		children = new LinkedList<>();
	        		children.add(items);
	        	}
        	} else if (probe.getNode().isMap()) {
        		children = new LinkedList<>();
        		children.add(probe.getNode());
        	} else {
        		
        		children = probe.getNode().getChildren();
        	}
        
        
        if (children != null) {
        	mapColumns(restTable, children);
        }
        if (traceLog.isFine()) {
            traceLog.reset();
            if (probe.getNode().isMap()) {
		        traceLog.addString("mapkey", probe.getNode().getKeyType().toString());
            }
	        traceLog.logMessage(Level.FINE, "RestLoader.merged"); 
	    }
        // Key indexes are assigned after all columns, nested ones included, have been merged.
        restTable.assignKeyIndexes();
	}


	/**
	 * An exact name match wins over a case-insensitive one; the first case-insensitive match is
	 * kept as the fallback. A name with no valid group prefix maps to rootGroupName, and a newly
	 * created group is marked root and appended to the shared list.
	 */
	private final ResourceGroup findOrCreateGroup(ArrayList<AbstractSchemaBuilder> groups, String groupName, String rootGroupName, boolean createIfMissing) {
		ResourceGroup rt = null;
		String goodGroupName = toJavaIdentifier(groupName);
		if (goodGroupName == null) goodGroupName = rootGroupName;
		ResourceGroup casematch = null;
		for (AbstractSchemaBuilder child : groups) {
			if (child.getName().equals(goodGroupName)) {
				rt = (ResourceGroup)child;
				break;
			}
			if (casematch == null && child.getName().equalsIgnoreCase(goodGroupName)) {
				casematch = (ResourceGroup)child;
			}
		}
		if (rt == null && casematch != null) {
			rt = casematch;
		}
		if (rt == null) {
			if (createIfMissing) {
				rt = new ResourceGroup(settings);
				rt.setName(goodGroupName);
				rt.setRoot(true);
				groups.add(rt);
			}
		}
		return rt;
	}
	
	/**
	 * Splits "group.table" at the first dot; e.g. "crm.orders" looks for table "orders" in group
	 * "crm", while "orders" looks in rootGroupName. Both the group and the column match exactly
	 * first, then ignoring case. Returns null when nothing matches.
	 */
	private final RestOperation findSampleNode(ArrayList<AbstractSchemaBuilder> groups, String tableName, String rootGroupName) {
		RestOperation rt = null;
		int p = tableName.indexOf('.');
		String target;
		String grName;
		if (p == -1) {
			target = tableName;
			grName = rootGroupName;
		} else {
			target = tableName.substring(p + 1);
			grName = tableName.substring(0, p);
		}
		AbstractSchemaBuilder rootGroup = null;
		AbstractSchemaBuilder casematch = null;

		for (AbstractSchemaBuilder child : groups) {
			if (child.getName().equals(grName)) { 
				rootGroup = child;
				break;
			}
			if (casematch == null && child.getName().equalsIgnoreCase(grName)) {
				casematch = child;
			}

		}
		if (rootGroup == null) rootGroup = casematch;
		if (rootGroup == null) return rt;
		if (rootGroup.getColumnCount() == 0) return rt;

		rt = (RestOperation)rootGroup.findColumn(target);
		if (rt != null) return rt;
		for (int i = 0; i < rootGroup.getColumnCount(); i++) {
			if (rootGroup.getColumn(i).getName().equalsIgnoreCase(target))
				return (RestOperation)rootGroup.getColumn(i);
		}
		return rt;
	}

	/**
	 * x tracks the field position for unnamed profiles. When table is not its own definition, is a
	 * MAP and has exactly its key and value fields, only the first profile is kept and x starts at
	 * 0, so the loop increment lines it up with field 1, the value column.
	 */
	private final void mapColumns(TargetTable table, Collection<ValueProfile> items) {
	    	int x = -1;
	    	if (table != table.getDefinition() &&
	    			((ListType)table).getKind() == ComplexKind.MAP &&
	    			table.getFields().size() == 2) {
	    		ValueProfile mapValues = items.iterator().next();
	    		items = new LinkedList<>();
	    		items.add(mapValues);
	    		x++;
	    	}
    		// A null collection, e.g. a nested node without children, maps nothing.
    		if (items == null) return;

	    	for (ValueProfile item : items) {
	    		x++;

		        ColumnField osChild; 

	    		// An unnamed profile takes the field at its position, and only if that field is
	    		// included.
	    		if (item.getName().equals("")) {
	    			osChild = (x >= table.getFields().size() ? null : table.getField(x));
	    			if (osChild != null && !osChild.isIncluded()) osChild = null;
	    		} else if (item.getName().startsWith("~")) {
	    			osChild = null;
	    			for (ColumnField nc : table.getFields()) {
	    				if (nc.getName().isEmpty() || nc.isIncluded()) continue;
	    				if (nc.getName().equals(item.getName())) {
	    					osChild = nc;
	    					break;
	    				} else if (nc.getName().startsWith("~")) {
	    					if (Pattern.matches(nc.getName().substring(1), item.getName())) {
	    						osChild = nc;
	    						break;
	    					}
	    				}
	        		}
	    		} else {
	    			osChild = table.findField(item.getName());
		    	}
	    		
				ValueProfile node = item;
				DataType type = node.resolveType();
				TypeMappingOptions hints = node.getOptions();
		    	ColumnSpec col = null; 
		    	ListType tab = null;
		    	ColumnSpec delColumn = null; 
		    	// An existing simple column whose sample is now composite is replaced in place by
		    	// the new nested type, keeping its position.
		    	if (osChild != null && osChild.isSimple() && type.isComposite()) {
		    		delColumn = (ColumnSpec)osChild;
		    		osChild = null;
		    	}
		    	
		        if (osChild == null) {
		    		// List gets a size limit from schemaFormat: 1 uses the largest observed size,
		    		// 0 none, and any other value the size only when every array had the same size
		    		// and at least 5 arrays were seen. Map gets a non-null key column typed from
		    		// the key profile. Null gives a nullable varchar; a type without its own case
		    		// gives a nullable column of that type.
		    		switch (type) {
		    		case List:
		    			int maxlim = 0;
		    			switch (hints.schemaFormat) {
		    			case 1: 
		    				maxlim = node.getMaxSize();
	    					break;
		    			case 0: 
		    				break;
		    			default:
			    			if (node.getMinSize() == node.getMaxSize() &&
			    				node.getArrayCount() >= 5) maxlim = node.getMaxSize();
	    					break;
		    			}
		    			tab = new ListType(table, ComplexKind.LIST, maxlim);
		    			break;
		    		case Map:
		    			tab = new ListType(table, ComplexKind.MAP, 0);
		    			ColumnSpec keyCol = new ColumnSpec(tab, node.getKeyType().resolveType().toString());
		    			keyCol.setName(node.getKeyType().getName() == null ? "" : node.getKeyType().getName());
		    			tab.addField(keyCol);
		    			keyCol.setValue(node.getKeyType().resolveType().toString(), node.getKeyType().getSqlLength(), node.getKeyType().getSqlScale());
		    			keyCol.setNullable(false);
		    			break;
		    		case UDT:
		    			tab = new ListType(table, ComplexKind.UDT, 0);
		    			break;
		    		case Set:
		    			break;
		    		case Tuple:
		    			break;
		    		case Variant:
		    			break;
		    		case Null:
		    			col = new ColumnSpec(table, "varchar");
		    			col.setNullable(true);
		    			break;
		    		case Row:
		    			break;
		    		case Simple:
		    			break;
		    		case Position:
		    			break;
		    		default: 
		    			col = new ColumnSpec(table, type.toString());
		    			col.setNullable(true);
		    			break;
			        }
		    		// A map with a blank name is named "~".
		    		if (tab == null) {
		    			col.setName(item.getName() );
		    			table.addField(col);
		    		} else {
		    			if (tab.kind == ComplexKind.MAP &&
		    				Strings.isBlank(item.getName())) {
		    				tab.setName("~");
		    			} else {
		    				tab.setName(item.getName() );
		    			}
	    				if (delColumn == null) {
	    					table.addField(tab);
	    				} else {
	    					table.getFields().set(table.getFields().indexOf(delColumn), tab);
	    				}
		    		}
		    	} else {
		    		// An existing field is reused, so the settings below can only keep or widen
		    		// what it already had.
		    		if (osChild.isComplex()) {
		    			tab = (ListType)osChild;
		    		} else {
		    			col = (ColumnSpec)osChild;
			    	}
		    	}
				if (col != null) {
				    // Nulls in the sample make the column nullable; values that are not unique set
				    // the read-only flag.
				    if (node.hasNulls()) col.setNullable(true);
				    
				    if (!node.isUnique()) col.setReadOnlyFlag(true);
		
				        int len = item.getSqlLength();
				        int scale = item.getSqlScale();
			        	
			        	// Sizes are scaled and floored by the type mapping options, and the
			        	// existing length or scale is kept when larger. E.g. VarChar length 20
			        	// with defaultVarcharSize 1.5 gives 30, raised to minVarcharSize only when
			        	// fewer than 32 strings were sampled. Bit lengths 0 and 1 become 1.
			        	switch (type) {
			        	case Bit:
				            if (len < 2) len = 1;
				            else len = Math.max(hints.minBinarySize, len);
				            if (col.getLength() != null) {
				            	len = Math.max(len, col.getLength());
				            }
			        		break;
			        	case Binary:
			        	case VarBinary:
			        		len = (int)(len * hints.defaultBinarySize);
			        		len = Math.max(hints.minBinarySize, len);
				            if (col.getLength() != null) {
				            	len = Math.max(len, col.getLength());
				            }
			        		break;
			        	case Blob:
			        	case LongVarBinary:
			        		len = (int)(len * hints.defaultBinarySize);
			        		len = Math.max(hints.maxBinarySize, len);
				            if (col.getLength() != null) {
				            	len = Math.max(len, col.getLength());
				            }
			        		break;
			        	case Char:
			        	case NVarChar:
			        	case VarChar:
			        	case VarCharIgnoreCase:
			        		len = (int)(len * hints.defaultVarcharSize);
			        		if (item.getStringCount() < 32) len = Math.max(hints.minVarcharSize, len);
				            if (col.getLength() != null) {
				            	len = Math.max(len, col.getLength());
				            }
			        		break;
			        	case Clob:
			        	case LongVarChar:
			        		len = (int)(len * hints.defaultVarcharSize);
			        		len = Math.max(hints.maxVarcharSize, len);
				            if (col.getLength() != null) {
				            	len = Math.max(len, col.getLength());
				            }
			        		break;
						// Scale is clamped to 0..9 and the length follows from it; e.g. Time with
						// scale 3 gives 3 + 9 = 12, and Timestamp with scale 0 gives 19.
						case Time:
				            if (col.getScale() != null) scale = Math.max(scale, col.getScale());
				            scale = clamp(scale, 0, 9);
							len = scale == 0 ? 8 : scale + 9;
							break;
						case TimeWithTimeZone:
				            if (col.getScale() != null) scale = Math.max(scale, col.getScale());
				            scale = clamp(scale, 0, 9);
							len = scale == 0 ? 14 : scale + 15;
							break;
						case Timestamp:
				            if (col.getScale() != null) scale = Math.max(scale, col.getScale());
				            scale = clamp(scale, 0, 9);
							len = scale == 0 ? 19 : scale + 20;
							break;
						case TimestampWithTimeZone:
				            if (col.getScale() != null) scale = Math.max(scale, col.getScale());
				            scale = clamp(scale, 0, 9);
							len = scale == 0 ? 25 : scale + 26;
							break;
						case Date:
							scale = 0;
							len = 10;
							break;
			        	// Precision and scale only grow from the existing column's values.
			        	case Numeric:
			        	case Decimal:
				            if (col.getPrecision() != null) len = Math.max(len, col.getPrecision());
				            if (col.getScale() != null) scale = Math.max(scale, col.getScale());
				            break;
			        	case GUID:
							len = 16;
							break;
			        	}
	    				// A Null-typed column keeps its varchar type with no size set.
	    				if (type != DataType.Null) col.setValue(type.toString(), len, scale);
				    }
		    
			    // Strategy: JSONIFY when no arrays were seen or no item profile exists; NORMALIZE
			    // when fewer than 5 arrays were seen, no size was fixed, or the size exceeds 12;
			    // otherwise FLATTEN for scalar items. E.g. 6 arrays all of size 3 holding scalars,
			    // default format, give FLATTEN with 3 columns.
			    if (type == DataType.List) {
		    		int listColumns = 0;
		    		int maxstr = 0;
					switch (hints.schemaFormat) {
					case 1: 
						maxstr = node.getMaxSize();
						break;
					case 0: 
						break;
					default:
						if (node.getMinSize() == node.getMaxSize() &&
							node.getArrayCount() >= 5) {
							maxstr = node.getMaxSize();
							listColumns = maxstr;
						}
						break;
					}
					
		    		ColumnTransform strategy = ColumnTransform.NORMALIZE; 
		        	if (node.getArrayCount() == 0 || node.getOrCreateItems(false) == null) {
		        		strategy = ColumnTransform.JSONIFY;
		        	} else if (node.getArrayCount() < 5 || maxstr <= 0 || maxstr > 12) {
		        	} else {
		        		ValueProfile valueTemplate = node.getOrCreateItems(false);
		        		if (valueTemplate != null && valueTemplate.isScalar()) strategy = ColumnTransform.FLATTEN;
		        		listColumns = maxstr;
		        	}
					tab.setStrategy(strategy, listColumns);
			    	tab.setBounds(node.getMinSize(), node.getMaxSize(), node.getArrayCount());
			    } 
			    // A UDT without child profiles has no structure to map, so it is stored as JSON.
			    if (type == DataType.UDT && node.getChildren() == null) {
	        		tab.setStrategy(ColumnTransform.JSONIFY, 0); //jsonify any abstract UDT
			    }
			    
			    // A profile with a raw value gives its column that value as default, an "eq"
			    // operator with the profile's label, and a mandatory flag unless the profile is
			    // optional.
			    if (node.getRawValue() != null) {
				        col.setMandatory(!node.isOptional());
				        col.setDefaultValue(node.getRawValue());
				        col.setOperatorValue("eq", item.getLabel());
			    }
				// Nested profiles are mapped into the nested table, where field positions start
				// again.
				if (tab != null) {
					mapColumns(tab, node.getChildren());
				}
		    }
	}

	

	/**
	 * Finds the configured table whose #path resolves to the given URI.
	 * @param uri the sampled URI
	 * @param root the configured tables
	 * @param connection the session used to resolve relative paths
	 * @return the table key, or null if none matches
	 */
	private final String findNameForUri(URI uri, JsonNode root, AbstractSession connection) {
		Iterator<Entry<String, JsonNode>> configTables = root.fields();
        String uriDefined = uri.toString();
        // Without a "serverName" property each configured path is expanded to a full URI before
        // comparing; otherwise the parsed path text is compared.
        boolean isFullUri = !connection.getProperties().hasProperty("serverName"); 
        while (configTables.hasNext()) {
            Entry<String, JsonNode> table = configTables.next();
            // Tables without #path are skipped; #path may be a string or an array, and the first
            // table in configuration order with any equal path wins.
            JsonNode given = JsonNodes.getNode(table.getValue(), PATH_MARKER);
            String path;
            if (given == null) continue;
    		if (given.isValueNode()) {
    			path = QueryParam.parse(this.settings.getConnection(), given.asText(), false).pathText;
    			if (isFullUri) {
    				try {
						// When the build fails the unexpanded path is compared instead.
						path = connection.buildUriBuilder(path, null, this.settings).build().toString();
					} catch (URISyntaxException e) {
						//shouldn't
					}
    			}
    			if (uriDefined.equals(path)) {
    				return table.getKey();
    			}
        	} else if (given.isArray()) {
        		for (int i = 0; i < given.size(); i++) {
        			path = QueryParam.parse(this.settings.getConnection(), given.get(i).asText(), false).pathText;
    				if (isFullUri) {
    					try {
							path = connection.buildUriBuilder(path, null, this.settings).build().toString();
						} catch (URISyntaxException e) {
							//shouldn't
						}
        			}
	    			if (uriDefined.equals(path)) {
	    				return table.getKey();
	    			}
        		}
        	}
        }
		return null;
	}
	
    /**
     * A first pass collects the distinct group names from the key prefixes, with unprefixed keys
     * going to rootGroupName. Option keys such as "#hostname" count toward rootGroupName there but
     * never become tables. defGroup is rootGroupName when used, otherwise whichever name the
     * HashSet yields first; the schema is non-empty, so next() has an element.
     */
    private final ArrayList<AbstractSchemaBuilder> buildGroups(JsonNode root, String rootGroupName, PagingSpec config, List<RestResource> samples, AsyncLogBuilder traceLog) {
    	ArrayList<AbstractSchemaBuilder> rt = new ArrayList<>();
    	Set<String> groupNames = new HashSet<>();
    	Iterator<String> it = root.fieldNames();
    	while (it.hasNext()) {
    		String key = it.next();
    		String groupName = toJavaIdentifier(key);
    		groupNames.add(groupName == null ? rootGroupName : groupName);
    	}
    	String defGroup = (groupNames.contains(rootGroupName) ? rootGroupName : groupNames.iterator().next());
    	Iterator<Entry<String, JsonNode>> schemas;
    	// Each entry belongs to exactly one group, so it becomes either an operation, when it
    	// declares fields, or a sample request, but only once.
    	for (String group : groupNames) {
    		List<RestOperation> children = new ArrayList<>();
    		ResourceGroup rootGroup = new ResourceGroup(settings);
    		rootGroup.setName(group);
	    	schemas = root.fields();
	        while (schemas.hasNext()) { 
	            Entry<String, JsonNode> entry = schemas.next();
	    		String groupId = toJavaIdentifier(entry.getKey());
	    		if (group.equals(groupId == null ? defGroup : groupId)) {
		            RestOperation sampleTable = new RestOperation(rootGroup, stripPrefix(entry.getKey()), entry.getValue(), config);
		            String entity = entry.getKey();
		            if (!entity.startsWith("#")) {
						if (!sampleTable.getFields().isEmpty()) {
			            	children.add(sampleTable);
						} else {
			            	RestResource sampleSample = this.createSample(entity, entry.getValue(), traceLog);
			            	if (sampleSample != null) {
				            	samples.add(sampleSample);
			            	}
						}
		            }
	    		}
	        }
	        // A group with no operations is dropped; the default group is marked root.
	        if (!children.isEmpty()) {
	        	rootGroup.setChildren(children);
	        	if (group.equals(defGroup)) rootGroup.setRoot(true);
	        	rt.add(rootGroup);
	        }
    	}
    	return rt;
    }
    
	/**
	 * Accepts a string, an array whose first element is a string, or an object with a textual
	 * #path, in the form "[METHOD ]uri[ table]". E.g. "POST /v1/search results" gives method POST,
	 * URI "/v1/search" and table "results". Returns null for blank or unparsable input.
	 */
	protected RestResource createSample(String entity, JsonNode node, AsyncLogBuilder traceLog) {
		AuthType method = null;
		String value;
		String body = null;
		if (node.isTextual()) {
			value = node.textValue();
		} else if (node.isArray() && node.size() >= 1 && node.get(0).isTextual()) {
			value = node.get(0).textValue();
		} else if (node.has(PATH_MARKER) && node.get(PATH_MARKER).isTextual()) {
			value = node.get(PATH_MARKER).textValue();
		} else {
			return null;
		}
		if (Strings.isBlank(value)) return null;
		
		int p = value.indexOf(' ');
		// When the first word is not a method name the whole value is kept as the URI, and the
		// method comes from the presence of #post.
		if (p > 0) {
			method = p > 0 ? parseType(value.substring(0, p).trim()) : null;
			if (method == null) {
				p = -1;
			} else {
				value = value.substring(p + 1);
			}
		}
		if (method == null) method = node.has(POST_MARKER) ? AuthType.POST : AuthType.GET;
		String tableName = null;
		p = value.lastIndexOf(' ');
		if (p > 0) {
			tableName = value.substring(p + 1).trim();
			if (tableName.isEmpty()) tableName = null;
			value = value.substring(0, p);
		}
		
		try {
			RestResource rt = new RestResource(entity, value, method, tableName);
			rt.setParameters(RestOperation.readHeaders(node));
			// A body is attached only to a request that is not a GET and whose node has #post.
			if (method != AuthType.GET && node.has(POST_MARKER)) {
				body = node.get(POST_MARKER).toString();
				rt.setBody(body);
			}
    		return rt;
		} catch (URISyntaxException e) {
	        if (traceLog.isFine()) {
	            traceLog.begin("Invalid URI to sample");
		        traceLog.addString("uri", node.textValue());
		        traceLog.addString("tableName", entity);
	            traceLog.logMessage(Level.FINE, "RestLoader.sampling"); 
	    	}
		}
    	return null;
    }
    /**
     * Matches the enum constant name exactly, so case matters; null or unknown text gives null.
     */
    public AuthType parseType(String str) {
        try {
            return str == null ? null : AuthType.valueOf(str);
        } catch(IllegalArgumentException e) { 
            return null;
        }
    }
    /**
     * Converts the group prefix of the name (the part before the first '.') to a valid java identifier
     * @param key the configured name
     * @return null if the prefix doesn't contain any valid character
     */
    private static String toJavaIdentifier(String key) {
    	// Without a dot m is -1 and the loop does not run, so undotted names return null and
    	// belong to the root group. E.g. "my-api.items" gives "myapi", and "1x.t" gives "x"
    	// because a leading character must be a valid identifier start.
    	int m = key.indexOf('.');
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < m; i++) {
			char c = key.charAt(i);
			if (sb.length() == 0) {
				if (Character.isJavaIdentifierStart(c)) {
					sb.append(c);
				}
			} else if (Character.isJavaIdentifierPart(c)) {
				sb.append(c);
			}
    	}
		return sb.length() == 0 ? null : sb.toString();
	}

    /**
     * Removes the group prefix of the name if exists
     * @param key the configured name
     * @return the name without its group prefix
     */
    private static String stripPrefix(String key) {
    	// Only the first dot separates the group; e.g. "a.b.c" gives "b.c".
    	int m = key.indexOf('.');
		return m == -1 ? key : key.substring(m + 1);
	}
	/**
	 * Hook for subclasses, called before the group metadata is loaded.
	 * @param connection the session
	 * @param roptions the raw data configuration
	 */
	protected void prepare(AbstractSession connection, JsonNode roptions) {
	}

	/**
	 * Rules are keyed by operation ordinal * 1000 + status code; codes are limited to 100..599, so
	 * keys never collide across operations. E.g. ordinal 2 with code 404 gives 2404. A rule
	 * without #operation is registered under every operation, and an invalid rule is skipped.
	 */
	private final void loadErrorRules(JsonNode errorRules) {
		HashMap<Integer, List<StatusRule>> rules = new HashMap<>();
		for (int n = 0; n < errorRules.size(); n++) {
			JsonNode rule = errorRules.get(n);
			if (!rule.isObject()) continue;
			Integer code = JsonNodes.getInteger(rule, "#code");
			if (code == null || code < 100 || code >= 600) continue;
			ResponseStatus action = ResponseStatus.parse(JsonNodes.getText(rule, "#action"));
			if (action == null) continue; 
			OperationKind operation = OperationKind.fromName(JsonNodes.getText(rule, "#operation"));
			String str = JsonNodes.getText(rule, "#match");
			// An empty or missing #match text gives no match bytes.
			byte[] traceMatch = (str == null || str.isEmpty() ? null : str.getBytes(Strings.CHARSET));
			String errorText = JsonNodes.getText(rule, "#message");
			
			OperationKind[] staticSet = (operation == null ? OperationKind.values() : new OperationKind[] {operation});
			for (OperationKind k : staticSet) {
				int ruleCode = k.ordinal() * 1000 + code;
				List<StatusRule> ruleList = rules.get(ruleCode);
				if (ruleList == null) {
					ruleList = new LinkedList<>();
					rules.put(ruleCode, ruleList);
				}
				ruleList.add(new StatusRule(null, traceMatch, action, errorText));
			}
		}
		// The settings' actions are replaced only when at least one rule was valid.
		if (rules.size() > 0) {
			this.settings.setActions(rules);
		}
	}

	/**
	 * Smallest non-negative argument, or -1 when all are negative; e.g. (-1, 7, 12) gives 7.
	 */
	private static int minNonNegative(int v1, int v2, int v3) {
		int rt = Integer.MAX_VALUE; 
		if (v1 > -1 && v1 < rt) rt = v1;
		if (v2 > -1 && v2 < rt) rt = v2;
		if (v3 > -1 && v3 < rt) rt = v3;
		return (rt == Integer.MAX_VALUE ? -1 : rt);
	}

	/**
	 * E.g. clamp(12, 0, 9) gives 9 and clamp(-2, 0, 9) gives 0.
	 */
	private static int clamp(int c, int min, int max) {
		return c > max ? max : (c < min ? min : c);
	}
}
