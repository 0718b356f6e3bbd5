/*
 * Wraps one Zephyr handler and turns the framework's session calls into handler calls and HTTP
 * requests. The constructor finds the handler class from the dialect's URL and builds it by
 * reflection. open, reopen and close then sign in, reconnect and log out through that handler, and
 * opened records whether a logout is due. processRequest either lets the handler fetch rows or
 * sends one paged GET through the driver, keeping the next-page token on the query. insert, update
 * and delete each check the table's permission and let the handler build the body or URL; without
 * a handler URL, they derive one from the table's path templates before executing through the
 * driver.
 */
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
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.ActiveSession;
import dratalix.autorestphoenix.api.Tagged;
import dratalix.autorestphoenix.api.TypeInfo;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.core.AsyncLogBuilder;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.core.ApiResponse;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.core.RequestBody;
import dratalix.autorestphoenix.api.metadata.MetadataField;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.metadata.AbstractSchemaBuilder;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;

public class ZephyrSession extends ActiveSession {
	
	private int fetchSize;
	private final ZephyrErrorFactory config;

	private AbstractZephyrHandler handler;
	private final ConnectionProperties properties;
	private final AsyncLogBuilder tracer;

	/**
	 * Set only after the handler's initialize or onOpen returns, so a failed open leaves close
	 * without a logout.
	 */
	private boolean opened = false;
	
	/**
	 * The handler class needs a public constructor taking ZephyrDriver, ZephyrErrorFactory and
	 * ConnectionProperties. Any failure is printed and swallowed, which leaves handler null.
	 */
	public ZephyrSession(AbstractSession driver) {
		super(driver);
		this.config = (ZephyrErrorFactory) driver.getErrors();
		this.properties = driver.getDefaultProperties();
		this.tracer = driver.getLogBuilder();

		try {
			Class<? extends AbstractZephyrHandler> zClass = (Class<? extends AbstractZephyrHandler>) MetaDatabase.lookupHandlerClass(driver.getDialect().getUrl());
			Constructor<? extends AbstractZephyrHandler> constructor = zClass.getConstructor(ZephyrDriver.class,
					ZephyrErrorFactory.class, ConnectionProperties.class);
			// The connection from the base class must be a ZephyrDriver for this cast.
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
	public void open(AbstractSession driver) throws PhoenixException {
        // The begin, addString and logMessage calls form one log record, with the handler's
        // instance id written in hex. The whole block is skipped unless CONFIG is loggable.
        if(tracer.isLoggable(Level.CONFIG)) {
            tracer.begin("authenticate");
            tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
            tracer.logMessage(Level.CONFIG, getClass().getName() + ".openRequest");
        }
        // If initialize throws, opened stays false.
        handler.initialize(driver);
        opened = true;
	}
	
	public void reopen(AbstractSession driver) throws PhoenixException {
        if(tracer.isLoggable(Level.CONFIG)) {
            tracer.begin("reauthenticate");
            tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
            tracer.logMessage(Level.CONFIG, getClass().getName() + ".reopenRequest");
        }
        // Differs from open only in calling onOpen instead of initialize.
        handler.onOpen(driver);
        opened = true;
	}

	@Override
	public void close(AbstractSession driver) throws PhoenixException {
		// The flag is cleared before logging and logout, so a second close, or one after a failed
		// logout, does not log out again.
		boolean opened = this.opened;
		this.opened = false;
		if(tracer.isLoggable(Level.CONFIG)) {
			tracer.begin("logout");
			tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
			tracer.logMessage(Level.CONFIG, getClass().getName() + ".closeRequest");
		}
		if(opened)
			handler.logout(driver);
	}
	
    public void populateSchema(AbstractSession driver, AbstractSchemaBuilder schemaBuilder) throws PhoenixException {
    	// The builder must be a SchemaBuilder for this cast.
    	SchemaBuilder schema = (SchemaBuilder)schemaBuilder;
		if(tracer.isLoggable(Level.CONFIG)) {
			tracer.begin("getTables");
			tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
			tracer.logMessage(Level.CONFIG, getClass().getName() + ".populateSchema");
		}
		// Order matters: the handler fills the tables and the views are added next. Removal comes
		// last, so it sees everything the first two steps added.
		handler.checkTableDefinitions(driver, schema);

		getConnection().processViews(handler, schema, tracer);

		// driver must be a ZephyrConnection; its list merges subtracttables with the internal
		// tables.
		String subtractTables = ((ZephyrConnection)driver).getSubtractTables();

		if(subtractTables != null) {
			// Names are split on commas without trimming, so "a, b" yields "a" and " b".
			String[] tableNames = subtractTables.split(",");

			for(int i=0; i < tableNames.length; i++) {
				// True when the schema held an entry of that name; a missing name is only logged.
				boolean result = (schema.removeEntry(tableNames[i]) != null);
				if(tracer.isLoggable(Level.FINE)) {
					tracer.begin("getTables");
					tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
					tracer.addString("subtracttable", tableNames[i]);
					tracer.addString("operation", result ? "succeeded" : "failed");
					tracer.logMessage(Level.CONFIG, getClass().getName() + ".populateSchema");
				}
			} 
		}
		
	}

    public ResultCache getBuildStatus(AbstractSession driver) throws PhoenixException {
    	if(tracer.isLoggable(Level.CONFIG)) {
    		tracer.begin("version");
    		tracer.addString("zi", Long.toHexString(handler.getInstanceId()));
    		tracer.logMessage(Level.CONFIG, getClass().getName() + ".getBuildStatus");
    	}
    	// Only logs, then forwards to the handler.
    	return handler.getResultCache(driver);
    }
	
	@Override
	public TypeInfo processRequest(AbstractSession driver, Tagged operation) throws PhoenixException {
		StreamingResult request = (StreamingResult)operation;
		PagedResult query = (PagedResult) request.getCursor();
		if(query.getOwnerNode().getParams().length == 0) {
			request.setRows(handler.fetchRows(driver, query, config, request));
		} else {
			// Past the first page, a maxRows of 0 ends the result: empty rows are set and no
			// request is sent.
			if(request.getOffset() > 0 && query.getOwnerNode().getMaxRows() == 0) {
				request.setRows((ArrayList)null);
				return null;
			}
			// With an offset parameter, paging goes on only while the query holds a next token.
			if(request.getOffset() > 0 && query.getOwnerNode().getOffsetParam() != null && query.getNextToken() == null) {
					request.setRows((ArrayList)null);
					return null;
			}
			QueryRequest queryRequest = new QueryRequest(handler, query, request);
						
			try {
				handler.beforeRowWrite(driver, queryRequest);
				// beforeRowWrite may already mark the request complete, and then no GET is sent.
				if(queryRequest.isComplete()) {
					request.setRows((ArrayList)null);
					return null;
				}
				driver.execute(new HttpGet(queryRequest.getUrl().toString()),
						OperationKind.SELECT, queryRequest, "SELECT");
				// onRowError gets null on success, or the exception on failure, which is then
				// rethrown, so the handler sees every outcome.
				handler.onRowError(driver, queryRequest, null);
			} catch (PhoenixException e) {
				handler.onRowError(driver, queryRequest, e);
				throw e;
			}
			// The next-page token becomes the label of the next request. Once complete, the rows
			// end at position 0, so no further page is asked for; otherwise where the server said.
			query.setLabel(queryRequest.getNextPage());
			if(queryRequest.isComplete())
				request.setRows(queryRequest.getRows(), 0, queryRequest.getRows().size());
			else
				request.setRows(queryRequest.getRows(), queryRequest.getOffset(), queryRequest.getRows().size());
		}
		return null;
	}

	/**
	 * The permission check and the handler call come first. A URL from the handler is used as it
	 * is, with no key appended.
	 */
	public TypeInfo delete(AbstractSession driver, Tagged operation) throws PhoenixException {
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isDeletable())
			throw config.createReadOnlyError("The table " + resultDef.getName() + " is marked read-only.");
		MetadataField[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		RequestBody info = handler.buildEmptyResult((ZephyrConnection)driver, resultDef, primaryKey, idx, srtValues);
		String url = null;
		if(info != null && info.getUrl() != null)
			url = info.getUrl();
		else {
			// Without a delete path, the template of the last param is used.
			String path = resultDef.getDeletePath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				path = params[params.length - 1].getTemplate();
			}

			// A '{' left in the URL is a placeholder that cannot be filled, so the delete is
			// refused.
			url = handler.getBaseUrl() + path;
			if(url.indexOf('{') > -1)
				throw config.createGenericError("The table " + resultDef.getName() + " has no suitable delete path.");
			ResultColumn c = (ResultColumn) primaryKey[idx].getRecord();
			// The key is formatted by its column's value type and appended. Example: the base plus
			// /items with key 42 gives base/items/42.
			String value = c.getValueType().format(srtValues[idx], c, driver).toString();
			url = url + '/' + value;
		}			
    	HttpDelete httpDelete = new HttpDelete(url);
        driver.execute(httpDelete, OperationKind.DELETE, null, "DELETE");
		return null;
	}

	/**
	 * Unlike delete, the handler's result is used without a null check, so buildUpdateResult must
	 * return one. Its modified flag goes back to executeBatch.
	 */
	public TypeInfo update(AbstractSession driver, Tagged operation) throws PhoenixException {
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isUpdatable())
			throw config.createReadOnlyError("The table " + resultDef.getName() + " is marked read-only.");
		MetadataField[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		RequestBody info = handler.buildUpdateResult((ZephyrConnection)driver, resultDef, primaryKey, idx, srtValues);
		UpdateResult rs = new UpdateResult();
		rs.modified = info.isModified();
		String url = info.getUrl();
		if(url == null) {
			String path = resultDef.getUpdatePath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				path = params[params.length - 1].getTemplate();
			}

			url = handler.getBaseUrl() + path;
			if(url.indexOf('{') > -1)
				throw config.createGenericError("The table " + resultDef.getName() + " has no suitable update path.");
			ResultColumn c = (ResultColumn) primaryKey[idx].getRecord();
			String value = c.getValueType().format(srtValues[idx], c, driver).toString();
			url = url + '/' + value;
		}
		HttpEntityEnclosingRequestBase request = null;
		// The connection setting chooses PATCH over PUT. The body is the handler's text in
		// Strings.CHARSET.
		if(getConnection().isUseHttpPatchForUpdate())
			request = new HttpPatch(url);
		else 
			request = new HttpPut(url);
		request.setEntity(new StringEntity(info.getBody(), Strings.CHARSET));
		driver.execute(request, OperationKind.UPDATE, null, "UPDATE");
		return rs;
	}

	/**
	 * Builds the URL like update does, but appends no key value to it.
	 */
	public TypeInfo insert(AbstractSession driver, Tagged operation) throws PhoenixException {
		ResultDefinition resultDef = (ResultDefinition) ((ResultDefinitionHolder)operation).table;
		if(!resultDef.isInsertable())
			throw config.createReadOnlyError("The table " + resultDef.getName() + " is marked read-only.");
		MetadataField[] primaryKey = ((ResultDefinitionHolder)operation).columns;
		int idx = ((ResultDefinitionHolder)operation).keyIndex;
		Object[] srtValues = ((ResultDefinitionHolder)operation).values;
		RequestBody info = handler.buildInsertResult((ZephyrConnection)driver, resultDef, primaryKey, idx, srtValues);
		UpdateResult rs = new UpdateResult();
		rs.modified = info.isModified();
		String url = info.getUrl();
		if(url == null) {
			String path = resultDef.getInsertPath();
			if (path == null) {
				QueryParam[] params = resultDef.getParams();
				path = params[params.length - 1].getTemplate();
			}

			url = handler.getBaseUrl() + path;
			if(url.indexOf('{') > -1)
				throw config.createGenericError("The table " + resultDef.getName() + " has no suitable insert path.");
		}
		HttpEntityEnclosingRequestBase request = null;
		// PUT is used when the connection asks for it, POST otherwise.
		if(getConnection().isUseHttpPutForInsert())
			request = new HttpPut(url);
		else 
			request = new HttpPost(url);
		// A ready entity from the handler takes precedence over its text body.
		HttpEntity entity = info.getEntity();
		if(entity == null)
			request.setEntity(new StringEntity(info.getBody(), Strings.CHARSET));
		else
			request.setEntity(entity);

		ApiResponse jsonResponse = driver.execute(request, OperationKind.INSERT, null, "INSERT");

		// Example: for a key column named id with no key from the handler, the response body's id
		// field is decoded by the column's value type.
		ResultColumn c = (ResultColumn) primaryKey[idx].getRecord();
		ValueType type = c.getValueType();
		// Prefer the key supplied by the handler; otherwise read it from the response body.
		Object value = info.getKeyValue();
		if(value == null)
			value = type.decode(jsonResponse.getBody().get(c.getName()).asText(), c, driver);

		// Stores the key in the row array in place; in executeBatch that array is the batch's row
		// itself.
		srtValues[idx] = value;
		return rs;
	}
	
}
