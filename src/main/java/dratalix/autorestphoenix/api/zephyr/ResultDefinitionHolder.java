package dratalix.autorestphoenix.api.zephyr;

import dratalix.autorestphoenix.api.Tagged;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * One row of a write batch as the session's insert, update and delete see it: the table, the
 * batch's columns, the index of the key among them and the row's values in column order.
 */
public class ResultDefinitionHolder implements Tagged {
    public final ResultDefinition table;
    public final MetadataField[] columns;
    public final int keyIndex;
    public Object[] values;

    public ResultDefinitionHolder(ResultDefinition table, MetadataField[] columns, int keyIndex, Object[] values) {
        this.table = table;
        this.columns = columns;
        this.keyIndex = keyIndex;
        this.values = values;
    }
}
