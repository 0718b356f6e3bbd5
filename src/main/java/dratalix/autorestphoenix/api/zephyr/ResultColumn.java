package dratalix.autorestphoenix.api.zephyr;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import dratalix.autorestphoenix.api.ColumnDefinition;
import dratalix.autorestphoenix.api.ZephyrMetadata;
import dratalix.autorestphoenix.api.metadata.TargetTable;
import dratalix.autorestphoenix.api.zephyr.type.ValueType;
import dratalix.autorestutil.TextUtil;

/**
 * Column of a Zephyr table. Besides the column definition it knows the request parameter that
 * carries it ("param", default its name), the parameter group it joins ("group"), whether the
 * connection's query options may supply it ("dynamic") and whether its text counts from the value
 * of the key column ("relative"); all are attributes in the Zephyr namespace of the saved schema.
 */
public class ResultColumn extends ColumnDefinition {
    private String groupKey;
    private String paramName;
    private boolean dynamic;
    private boolean relative;

    public ResultColumn(TargetTable factory, String name) {
        super(factory, name);
    }

    public String getGroupKey() {
        return groupKey;
    }

    public String getParamName() {
        return paramName != null ? paramName : getName();
    }

    public boolean isDynamic() {
        return dynamic;
    }

    public boolean isRelativeToKey() {
        return relative;
    }

    /**
     * @return the type that turns the column's values into request text and back
     */
    public ValueType getValueType() {
        return (ValueType) getType();
    }

    @Override
    protected void writeXml(XMLStreamWriter out) throws XMLStreamException {
        super.writeXml(out);
        if (groupKey != null)
            out.writeAttribute(ZephyrMetadata.ZEPHYR_NAMESPACE, "group", groupKey);
        if (paramName != null)
            out.writeAttribute(ZephyrMetadata.ZEPHYR_NAMESPACE, "param", paramName);
        if (dynamic)
            out.writeAttribute(ZephyrMetadata.ZEPHYR_NAMESPACE, "dynamic", "true");
        if (relative)
            out.writeAttribute(ZephyrMetadata.ZEPHYR_NAMESPACE, "relative", "true");
    }

    @Override
    protected void readXml(XMLStreamReader in) throws XMLStreamException {
        super.readXml(in);
        groupKey = in.getAttributeValue(ZephyrMetadata.ZEPHYR_NAMESPACE, "group");
        paramName = in.getAttributeValue(ZephyrMetadata.ZEPHYR_NAMESPACE, "param");
        dynamic = TextUtil.isTrue(in.getAttributeValue(ZephyrMetadata.ZEPHYR_NAMESPACE, "dynamic"));
        relative = TextUtil.isTrue(in.getAttributeValue(ZephyrMetadata.ZEPHYR_NAMESPACE, "relative"));
    }
}
