package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.metadata.MetaDatabase;
import dratalix.autorestphoenix.api.props.ConnectionProperties;

/**
 * The tables of a Zephyr driver: read from its profile (the "&lt;table&gt;*" keys), checked and
 * completed by the session's handler, with the views and subtracted tables applied. Its only
 * schema is named after the driver; it has no catalog.
 */
public class ZephyrSchemaSource extends ZephyrMetadata {

    public ZephyrSchemaSource(MetaDatabase database, ZephyrDriver driver, ConnectionProperties properties) {
        super(database, driver, properties);
    }

    @Override
    protected void loadMetadata(AbstractSession session, boolean refresh) {
        SchemaBuilder schema = createZephyrElement();
        ((ZephyrConnection) session).onRowChanged(schema);
        addGroup(schema);
    }

    @Override
    public String getNameSuffix() {
        return null;
    }

    @Override
    public String getCatalogName() {
        return null;
    }

    @Override
    public String getSchemaName() {
        return getConnection().getUrl().toUpperCase();
    }

    /**
     * @return 1 when the profile makes the driver read-only ("*readonly"), else 0
     */
    @Override
    public int getMode() {
        return getConnection().isReadOnly() ? 1 : 0;
    }

    @Override
    public String getQuoteChar() {
        return "\"";
    }
}
