package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.core.ImmutableOrderedProperties;
import dratalix.autorestphoenix.api.core.PagingConfig;

/**
 * Paging read from the profile. The keys are "&lt;table&gt;*pagesize", "*firstpage", "*firstrow",
 * "*pagesizeparam", "*offsetparam", "*pageparam", "*nextparam", "*pagesizeelement",
 * "*totalelement", "*nextelement", "*hasmoreelement" and "*fieldsparam"; the table name "" gives
 * the driver's defaults, which a table's own keys override.
 */
public class DefaultContext extends PagingConfig {

    public DefaultContext(ZephyrDriver driver, String table) {
        super(table.isEmpty() ? null : driver.getSession(), read(driver.getMetadataProperties(), table + '*'));
    }

    private static PagingSettings read(ImmutableOrderedProperties props, String p) {
        PagingSettings s = new PagingSettings();
        s.maximumPageSize = props.getInteger(p + "pagesize", null);
        s.firstPageNumber = props.getInteger(p + "firstpage", null);
        s.firstRowNumber = props.getInteger(p + "firstrow", null);
        s.pageSizeParameter = props.get(p + "pagesizeparam");
        s.rowOffsetParameter = props.get(p + "offsetparam");
        s.pageNumberParameter = props.get(p + "pageparam");
        s.nextPageParameter = props.get(p + "nextparam");
        s.pageSizeElement = props.get(p + "pagesizeelement");
        s.totalRowsElement = props.get(p + "totalelement");
        s.nextPageElement = props.get(p + "nextelement");
        s.hasMoreElement = props.get(p + "hasmoreelement");
        s.fieldListParameter = props.get(p + "fieldsparam");
        return s;
    }
}
