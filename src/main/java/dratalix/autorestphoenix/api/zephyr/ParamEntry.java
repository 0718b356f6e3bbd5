package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.List;

import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * One request parameter whose value is collected from parts, joined by commas: the field list
 * parameter of a table ("fields=" gives the key "fields" and one part per column) or the
 * parameter group of a column (its group key, else its parameter name).
 */
public class ParamEntry {
    private final String path;
    private final String key;
    private final MetadataField field;
    private final List<String> parts = new ArrayList<>();

    public ParamEntry(String path) {
        this.path = path;
        int eq = path.indexOf('=');
        this.key = eq == -1 ? path : path.substring(0, eq);
        this.field = null;
    }

    public ParamEntry(MetadataField field) {
        ResultColumn column = (ResultColumn) field.getRecord();
        this.key = column.getGroupKey() != null ? column.getGroupKey() : column.getParamName();
        this.path = key;
        this.field = field;
    }

    public String getKey() {
        return key;
    }

    /**
     * @return the parameter specification the entry was made from
     */
    public String getPath() {
        return path;
    }

    public MetadataField getMetadataField() {
        return field;
    }

    public void addPart(String part) {
        parts.add(part);
    }

    /**
     * @return true when nothing was collected, so there is no value to send
     */
    public boolean isComplete() {
        return parts.isEmpty();
    }

    @Override
    public String toString() {
        return String.join(",", parts);
    }
}
