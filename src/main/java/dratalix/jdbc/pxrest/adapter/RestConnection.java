/*
 * Abstract read-only session for REST sources, leaving cursor creation, session URI,
 * reauthentication and the service URL to subclasses. configure sets the row count from the
 * adapter's syntax. Both openCursor and executeBatch refresh authentication first when the
 * authenticator asks for it. Every connection returns the same static query adapter as its
 * execution context.
 */
package dratalix.jdbc.pxrest.adapter;

import java.net.URI;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.io.Cursor;
import dratalix.autorestphoenix.api.io.RowBatch;
import dratalix.autorestphoenix.api.metadata.Context;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.jdbc.pxrest.scanner.TypeMappingOptions;

public abstract class RestConnection extends AbstractSession {
    protected static final String defaultFileName = "USER.rest";
    /**
     * A single instance is created when the class loads, and getExecutionContext returns it to
     * every connection.
     */
    private static final PxRestQueryAdapter sharedMetadata = new PxRestQueryAdapter();

    public RestConnection(JdbcDialect dialect, CompoundValue instance, ConnectionProperties connectionProperties, ConnectionProperties context, MetaDatabase metadata) {
        super(dialect, instance, connectionProperties, context, metadata);
    }

    @Override
    public void configure(Context context) {
        super.configure(context);
        RestAdapter ra = (RestAdapter)context.getSource();
        // ODATA4 sets 4 and ODATA2 sets 2, and other syntaxes leave the row count as it was.
        // Switching on a null enum throws NullPointerException.
        switch(ra.getSyntax()) {
            case ODATA4:
                setRowCount(4);
                break;
            case ODATA2:
                setRowCount(2);
                break;
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public String buildSql(Query query) throws PhoenixException {
        // No SQL text is produced for REST queries.
        return null;
    }

    @Override
    public Cursor openCursor(Query cursor, long size, boolean scrollable) throws PhoenixException {
        // Authenticates before the pager is created whenever the authenticator needs it.
        if(getAuthenticator().needsAuthentication()) {
            getAuthenticator().refresh(this);
        }

        // Each cursor gets its own new pager built from the query and this connection.
        return openCursor(cursor,new PxRestPager(cursor, this));
    }
    protected abstract Cursor openCursor(Query cursor,PxRestPager pager);

    @Override
    public int executeBatch(RowBatch batch) {
        if(getAuthenticator().needsAuthentication()) {
            getAuthenticator().refresh(this);
        }

        // The authentication refresh runs, but the batch is always rejected with error 9073, which
        // fits isReadOnly returning true.
        throw PhoenixErrors.createError(9073);
    }

    @Override
    public PxRestQueryAdapter getExecutionContext() {
        return sharedMetadata;
    }

    public abstract URI openSession();

    public abstract String reauthenticate();
    public abstract String getServiceUrl();
    /**
     * A new options object is built on every call; HttpRequestProcessor passes it to the adapter
     * when it serializes the schema.
     */
    public TypeMappingOptions getScanner() { return new TypeMappingOptions(this); }
}
