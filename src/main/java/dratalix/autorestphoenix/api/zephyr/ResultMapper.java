package dratalix.autorestphoenix.api.zephyr;

import java.util.ArrayList;
import java.util.List;

import com.fasterxml.jackson.databind.node.ObjectNode;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import dratalix.autorestphoenix.api.core.OperationKind;
import dratalix.autorestphoenix.api.metadata.MetadataField;

/**
 * Maps the values of a row to be written onto a request: as the fields of a JSON body or as
 * plain name/value parameters. Null values are left out of an update, which changes only what
 * it names; the key of an update goes into its URL, not its body.
 */
public final class ResultMapper {

    private ResultMapper() {
    }

    /**
     * Fills body with the row's values; numbers and booleans keep their JSON type.
     * @return the parameters that go with the body (none)
     */
    public static List<NameValuePair> mapJson(ObjectNode body, ZephyrConnection connection, MetadataField[] fields, int keyIndex, Object[] values, OperationKind operation) {
        for (int i = 0; i < fields.length; i++) {
            if (skip(i, keyIndex, values[i], operation))
                continue;
            String name = fields[i].getRecord().getName();
            if (values[i] == null)
                body.putNull(name);
            else if (values[i] instanceof Number || values[i] instanceof Boolean)
                body.putPOJO(name, values[i]);
            else
                body.put(name, text(connection, fields[i], values[i]));
        }
        return new ArrayList<>();
    }

    /**
     * @return the row's values as parameters, each as the text its column type gives
     */
    public static List<NameValuePair> mapPlain(ZephyrConnection connection, MetadataField[] fields, int keyIndex, Object[] values, OperationKind operation) {
        List<NameValuePair> params = new ArrayList<>();
        for (int i = 0; i < fields.length; i++)
            if (!skip(i, keyIndex, values[i], operation))
                params.add(new BasicNameValuePair(fields[i].getRecord().getName(), values[i] == null ? "" : text(connection, fields[i], values[i])));
        return params;
    }

    private static boolean skip(int i, int keyIndex, Object value, OperationKind operation) {
        return operation == OperationKind.UPDATE && (i == keyIndex || value == null);
    }

    private static String text(ZephyrConnection connection, MetadataField field, Object value) {
        ResultColumn column = (ResultColumn) field.getRecord();
        return column.getValueType().format(value, column, connection).toString();
    }
}
