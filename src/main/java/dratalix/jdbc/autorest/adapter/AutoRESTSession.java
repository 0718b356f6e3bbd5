package dratalix.jdbc.autorest.adapter;

import java.net.URI;
import java.net.URISyntaxException;

import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.io.AbstractDriverConnection;
import dratalix.autorestphoenix.api.io.Cursor;
import dratalix.autorestphoenix.api.io.CompoundValue;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.jdbc.pxrest.adapter.PxRestPager;
import dratalix.jdbc.pxrest.adapter.RestConnection;

/**
 * Session whose config, sample and table values come from the connection properties.
 */
public class AutoRESTSession extends RestConnection {
	public AutoRESTSession(JdbcDialect driver, CompoundValue value, ConnectionProperties props,
			ConnectionProperties defaults, MetaDatabase metaDatabase) {
		super(driver, value, props, defaults, metaDatabase);
	}

	@Override
	protected Cursor openCursor(Query query, PxRestPager pager) {
		return new AutoRESTRequestIo(query, this, pager);
	}

	/**
	 * Returns the URI of the REST API configuration.
	 * 
	 * @return The configured URI, {@code USER.rest} for a JDBC connection without
	 *         one, or {@code null}.
	 */
	@Override
	public URI openSession() {
		// Config is read from the default properties, not the per-connection ones.
		URI configUri = getDefaultProperties().getUri(LocalSettings.CONFIG_KEY);
		// Only JDBC connections get the "USER.rest" fallback. Other connections return null when
		// no config is set.
		if ((configUri == null) && (isJdbc())) {
			// No config was provided in the JDBC attributes, assume USER.rest.
			try {
				configUri = new URI("USER.rest");
			} catch (URISyntaxException e) {
				// a constant URI is always valid
			}
		}
		return configUri;
	}

	/**
	 * @return The sample URI from the connection properties.
	 */
	@Override
	public String reauthenticate() {
		return ((AbstractDriverConnection) this).getProperties().getString(LocalSettings.SAMPLE_KEY);
	}

	@Override
	public String getServiceUrl() {
		// The "table" property is returned as the service URL.
		return ((AbstractDriverConnection) this).getProperties().getString(LocalSettings.TABLE_KEY);
	}
}
