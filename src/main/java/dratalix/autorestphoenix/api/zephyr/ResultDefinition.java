package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.List;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.DefinitionFactory;
import dratalix.autorestphoenix.api.SchemaBuilder;
import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.core.PagingConfig;
import dratalix.autorestphoenix.api.core.PagingMode;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestutil.TextUtil;

/**
 * A table of a Zephyr driver, described by the profile keys "&lt;table&gt;*&lt;key&gt;": "path1",
 * "path2", ... (its URI templates), "fields" (the field list parameter, else the driver's),
 * "flat", "maxrows", "readonly", "insert", "update", "delete" (write paths), "nextheader" (the
 * response header with the next-page token) and the paging keys of DefaultContext.
 */
public class ResultDefinition extends DefinitionFactory {
    private final ImmutableOrderedProperties props;
    private QueryParam[] params;
    private PagingConfig paging;

    public ResultDefinition(SchemaBuilder builder) {
        this(builder, builder.getConnection().getMetadataProperties(), null);
    }

    public ResultDefinition(SchemaBuilder builder, ImmutableOrderedProperties props, String name) {
        super(builder);
        this.props = props;
        if (name != null)
            setName(name);
    }

    private String get(String key) {
        return props == null ? null : props.get(getName() + '*' + key);
    }

    private ZephyrDriver driver() {
        return (ZephyrDriver) connection;
    }

    @Override
    public ColumnDefinition createDefinition(TargetTable factory, String theName) {
        return new ResultColumn(factory, theName);
    }

    /**
     * @return the URI templates "path1", "path2", ... up to the first missing number
     */
    public QueryParam[] getParams() {
        if (params == null) {
            List<QueryParam> list = new ArrayList<>();
            for (int i = 1; get("path" + i) != null; i++)
                list.add(new QueryParam(connection, get("path" + i), false));
            params = list.toArray(new QueryParam[0]);
        }
        return params;
    }

    /**
     * A view adopts the URI templates of the table its text names when it has none of its own.
     */
    public void processView(SchemaBuilder builder, ZephyrDriver driver, String view) {
        Object base = builder.findColumn(view.trim());
        if (getParams().length == 0 && base instanceof ResultDefinition && base != this)
            params = ((ResultDefinition) base).getParams();
    }

    @Override
    public PagingConfig getSession() {
        // Until the table has its name only the driver's paging applies.
        if (paging == null && getName() != null)
            paging = new DefaultContext(driver(), getName());
        return paging != null ? paging : driver().getSession();
    }

    public String getParentPath() {
        return get("fields") != null ? get("fields") : driver().getFieldList();
    }

    public boolean isFlat() {
        return TextUtil.isTrue(get("flat"));
    }

    /**
     * @return the row limit of the table; -1 for none, 0 for a single page
     */
    public int getMaxRows() {
        return props == null ? -1 : props.getInteger(getName() + "*maxrows", -1);
    }

    public int getPageSize() {
        return getSession().getMaximumPageSize();
    }

    public PagingMode getPagingMode() {
        return getSession().getMode();
    }

    public String getOffsetParam() {
        return getSession().getRowOffsetParameter();
    }

    public String getLimitParam() {
        return getSession().getPageSizeParameter();
    }

    public String getCursorParam() {
        return getSession().getPageNumberParameter();
    }

    public String getLabelParam() {
        return getSession().getNextPageParameter();
    }

    public String getNextPageKey() {
        return get("nextheader");
    }

    private boolean isWritable() {
        return !TextUtil.isTrue(get("readonly")) && !connection.isReadOnly();
    }

    public boolean isInsertable() {
        return isWritable();
    }

    public boolean isUpdatable() {
        return isWritable();
    }

    public boolean isDeletable() {
        return isWritable();
    }

    public String getInsertPath() {
        return get("insert");
    }

    public String getUpdatePath() {
        return get("update");
    }

    public String getDeletePath() {
        return get("delete");
    }
}
