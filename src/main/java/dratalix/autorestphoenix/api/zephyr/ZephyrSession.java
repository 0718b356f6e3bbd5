package dratalix.autorestphoenix.api.zephyr;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.logging.Level;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPatch;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.BaseSession;
import dratalix.autorestphoenix.api.DriverException;
import dratalix.autorestphoenix.api.Operation;
import dratalix.autorestphoenix.api.OperationResult;
import dratalix.autorestphoenix.api.Schema;
import dratalix.autorestphoenix.api.SelectRequest;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.RequestBody;
import dratalix.autorestphoenix.api.metadata.ColumnDefinition;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.SchemaDefinition;
import dratalix.autorestphoenix.api.metadata.TableMetadata;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;

/**
 * Session for a Zephyr connection. Schema, select and write calls all go through a handler whose
 * class is chosen by the dialect URL.
 */
public class ZephyrSession extends BaseSession {
	
	private int fetchSize;
	private final ZephyrErrorFactory config;

	private AbstractZephyrHandler handler;
	private final ConnectionProperties properties;

	private boolean opened = false;
	
	public ZephyrSession(AbstractSession driver) {
		super(driver);
		this.config = (ZephyrErrorFactory) driver.getSettings();
		this.properties = driver.getConfigProperties();

		try {
			// The looked-up class must have a public constructor taking (ZephyrDriver,
			// ZephyrErrorFactory, ConnectionProperties), or getConstructor throws.
			Class<? extends AbstractZephyrHandler> zClass = (Class<? extends AbstractZephyrHandler>) MetaDatabase.lookupHandlerClass(driver.getDialect().getUrl());
			Constructor<? extends AbstractZephyrHandler> constructor = zClass.getConstructor(ZephyrDriver.class,
					ZephyrErrorFactory.class, ConnectionProperties.class);
			// The base session's connection must be a ZephyrDriver for this cast to succeed.
			handler = constructor.newInstance((ZephyrDriver) getConnection(), config, properties);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    public int getFetchSize() { return fetchSize; }
    public AbstractZephyrHandler getHandler() { return handler; }
    
    @Override
    public ZephyrDriver getConnection(){
    	return (ZephyrDriver) super.getConnection();
    }
    public ZephyrErrorFactory getConfig(){
    	return config;
    }
	
	@Override
	public void open(AbstractSession driver) throws DriverException {
        if(tracer.isLoggable(Level.CONFIG)) {
            tracer.setOperation("authenticate");
            // "zi" tags each trace record with the handler instance id in hex, so records from one
            // handler can be grouped.
            tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
            tracer.log(Level.CONFIG, getClass().getName() + ".openRequest");
        }
        handler.authenticate(driver);
        // opened is set only after authenticate returns, so close skips logout when authentication
        // threw.
        opened = true;
	}
	
	public void reopen(AbstractSession driver) throws DriverException {
        if(tracer.isLoggable(Level.CONFIG)) {
            tracer.setOperation("reauthenticate");
            tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
            tracer.log(Level.CONFIG, getClass().getName() + ".reopenRequest");
        }
        handler.reauthenticate(driver);
        // A successful reauthenticate marks the session open even if it had been closed.
        opened = true;
	}

	@Override
	public void close(AbstractSession driver) throws DriverException {
		// The flag is read and cleared before logout. A second close then never logs out again,
		// and the session counts as closed even if logout throws.
		boolean opened = this.opened;
		this.opened = false;
		if(tracer.isLoggable(Level.CONFIG)) {
			tracer.setOperation("logout");
			tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
			tracer.log(Level.CONFIG, getClass().getName() + ".closeRequest");
		}
		if(opened)
			handler.logout(driver);
	}
	
    /**
     * Order matters: tables are loaded into the schema before they are registered with the driver,
     * and only then are subtracttables entries checked against it.
     */
    public void populateSchema(AbstractSession driver, SchemaDefinition schemaBuilder) throws DriverException {
    	Schema schema = (Schema)schemaBuilder;
		if(tracer.isLoggable(Level.CONFIG)) {
			tracer.setOperation("getTables");
			tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
			tracer.log(Level.CONFIG, getClass().getName() + ".populateSchema");
		}
		handler.loadTables(driver, schema);

		getConnection().registerTables(handler, schema, getProperties());

		String subtractTables = ((ZephyrConnection)driver).getSubtractTables();

		if(subtractTables != null) {
			// Names are split on commas without trimming, so "a, b" looks up " b".
			String[] tableNames = subtractTables.split(",");

			for(int i=0; i < tableNames.length; i++) {
				// Only whether schema.a returned non-null is recorded, and it is used just for the
				// trace record.
				boolean result = (schema.a(tableNames[i]) != null);
				if(tracer.isLoggable(Level.FINE)) {
					tracer.setOperation("getTables");
					tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
					tracer.addAttribute("subtracttable", tableNames[i]);
					tracer.addAttribute("operation", result ? "succeeded" : "failed");
					tracer.log(Level.CONFIG, getClass().getName() + ".populateSchema");
				}
			} 
		}
		
	}

    /**
     * Delegates to handler.getResultCache; the traced operation name is "version".
     */
    public BuildStatus getBuildStatus(AbstractSession driver) throws DriverException {
    	if(tracer.isLoggable(Level.CONFIG)) {
    		tracer.setOperation("version");
    		tracer.addAttribute("zi", Long.toHexString(handler.getInstanceId()));
    		tracer.log(Level.CONFIG, getClass().getName() + ".getBuildStatus");
    	}
    	return handler.getResultCache(driver);
    }
	
	@Override
	public OperationResult select(AbstractSession driver, Operation operation) throws DriverException {
		SelectRequest request = (SelectRequest)operation;
		PagedResult query = (PagedResult) request.getQuery();
		// A table without params is fetched in one handler call. Otherwise one page is fetched per
		// call with an HTTP GET.
		if(query.getTable().getParams().length == 0) {
			request.setRows(handler.fetchRows(driver, query, config, request));
		} else {
			// On any page after the first, a maxRows of 0 ends the select with null rows and no
			// request.
			if(request.getPageIndex() > 0 && query.getTable().getMaxRows() == 0) {
				request.setRows((ArrayList)null);
				return null;
			}
			// An offset-paged table whose previous page gave no next link has nothing left, so no
			// request is sent.
			if(request.getPageIndex() > 0 && query.getTable().getOffset() != null && query.getNextLink() == null) {
					request.setRows((ArrayList)null);
					return null;
			}
			QueryRequest queryRequest = new QueryRequest(handler, query, request);
						
			try {
				handler.prepareQuery(driver, queryRequest);
				// prepareQuery may already mark the request complete, and then no GET is sent.
				if(queryRequest.isComplete()) {
					request.setRows((ArrayList)null);
					return null;
				}
				driver.execute(new HttpGet(queryRequest.getUrl().toString()),
						OperationKind.SELECT, queryRequest, "SELECT");
				handler.completeQuery(driver, queryRequest, null);
			} catch (DriverException e) {
				handler.completeQuery(driver, queryRequest, e);
				throw e;
			}
			// Once complete, setPage gets offset 0 instead of the request's offset.
			if(queryRequest.isComplete())
				request.setPage(queryRequest.getRows(), 0, queryRequest.getNextPage());
			else
				request.setPage(queryRequest.getRows(), queryRequest.getOffset(), queryRequest.getNextPage());
		}
		return null;
	}

	@Override
	public OperationResult delete(AbstractSession driver, Operation operation) throws DriverException {
		// The URL comes from prepareDelete when it gives one. Otherwise it is base URL + delete
		// path (or last param path) + "/" + key.
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isDeletable())
			throw config.generalError("The table " + resultDef.getName() + " is marked read-only.");
		ColumnDefinition[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		RequestBody info = handler.prepareDelete((ZephyrConnection)driver, resultDef, primaryKey, idx, srtValues);
		String url = null;
		if(info != null && info.getUrl() != null)
			url = info.getUrl();
		else {
			String path = resultDef.getDeletePath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				// The last query parameter's path is the fallback; this needs at least one param.
				path = params[params.length - 1].getPath();
			}

			url = handler.getBaseUrl() + path;
			// A remaining '{' is an unfilled path template. Only the key is appended, so such
			// paths are rejected. Example: base B + "/items" with key 42 gives B/items/42.
			if(url.indexOf('{') > -1)
				throw config.generalError("The table " + resultDef.getName() + " has no suitable delete path.");
			ResultColumn c = (ResultColumn) primaryKey[idx].getColumn();
			// The key is rendered with the key column's type, then appended as is.
			String value = c.getValueType().format(srtValues[idx], c, driver).toString();
			url = url + '/' + value;
		}			
    	HttpDelete httpDelete = new HttpDelete(url);
        driver.execute(httpDelete, OperationKind.DELETE, null, driver.getStatement().getCommand().getText());
		return null;
	}

	@Override
	public OperationResult update(AbstractSession driver, Operation operation) throws DriverException {
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isUpdatable())
			throw config.generalError("The table " + resultDef.getName() + " is marked read-only.");
		ColumnDefinition[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		// Unlike delete, info must be non-null here, since its modified flag and body are always
		// read.
		RequestBody info = handler.prepareUpdate((ZephyrConnection)driver, resultDef, primaryKey, idx, srtValues);
		UpdateResult rs = new UpdateResult();
		// When modified is true, ZephyrConnection calls refreshRow for the row.
		rs.modified = info.isModified();
		String url = info.getUrl();
		if(url == null) {
			String path = resultDef.getUpdatePath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				path = params[params.length - 1].getPath();
			}

			url = handler.getBaseUrl() + path;
			if(url.indexOf('{') > -1)
				throw config.generalError("The table " + resultDef.getName() + " has no suitable update path.");
			ResultColumn c = (ResultColumn) primaryKey[idx].getColumn();
			String value = c.getValueType().format(srtValues[idx], c, driver).toString();
			url = url + '/' + value;
		}
		HttpEntityEnclosingRequestBase request = null;
		// The connection setting decides between PATCH and PUT; both carry the same body.
		if(getConnection().usePatch())
			request = new HttpPatch(url);
		else 
			request = new HttpPut(url);
		request.setEntity(new StringEntity(info.getBody(), Strings.CHARSET));
		driver.execute(request, OperationKind.UPDATE, null, driver.getStatement().getCommand().getText());
		return rs;
	}

	@Override
	public OperationResult insert(AbstractSession driver, Operation operation) throws DriverException {
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isInsertable())
			throw config.generalError("The table " + resultDef.getName() + " is marked read-only.");
		ColumnDefinition[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		// No key is appended to the insert URL, since the key may only exist after the insert.
		RequestBody info = handler.prepareInsert((ZephyrConnection)driver, (TableMetadata)resultDef, primaryKey, idx, srtValues);
		UpdateResult rs = new UpdateResult();
		rs.modified = info.isModified();
		String url = info.getUrl();
		if(url == null) {
			String path = resultDef.getInsertPath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				path = params[params.length - 1].getPath();
			}

			url = handler.getBaseUrl() + path;
			if(url.indexOf('{') > -1)
				throw config.generalError("The table " + resultDef.getName() + " has no suitable insert path.");
		}
		HttpEntityEnclosingRequestBase request = null;
		// The connection setting decides between PUT and POST.
		if(getConnection().usePutForInsert())
			request = new HttpPut(url);
		else 
			request = new HttpPost(url);
		// An entity from the handler takes precedence over the body string.
		HttpEntity entity = info.getEntity();
		if(entity == null)
			request.setEntity(new StringEntity(info.getBody(), Strings.CHARSET));
		else
			request.setEntity(entity);

		ApiResponse jsonResponse = driver.execute(request, OperationKind.INSERT, null, driver.getStatement().getCommand().getText());

		ResultColumn c = (ResultColumn) primaryKey[idx].getColumn();
		ValueType type = c.getValueType();
		// Prefer the key supplied by the handler; otherwise read it from the response body.
		Object value = info.getKeyValue();
		if(value == null)
			value = type.decode(jsonResponse.getBody().get(c.getName()).asText(), c, driver);

		// Writes the key into the caller's values array, so the batch row carries the new key.
		srtValues[idx] = value;
		return rs;
	}
	
}
