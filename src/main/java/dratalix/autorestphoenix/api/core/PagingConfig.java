package dratalix.autorestphoenix.api.core;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

/**
 * The paging configuration.
 */
public class PagingConfig
{
    protected final PagingMode mode;
    protected final int maximumPageSize;
    protected final int firstPageNumber;
    protected final int firstRowNumber;

    protected final String pageSizeParameter;
    protected final String rowOffsetParameter;
    protected final String pageNumberParameter;
    protected final String nextPageParameter;

    protected final String pageSizeElement;
    protected final String totalRowsElement;
    protected final String nextPageElement;
    protected final String hasMoreElement;

    protected final String fieldListParameter;

    /**
     * Builds a config in layers. It starts from the defaults (mode NONE, zeros, nulls), copies
     * every field of pagingConfig when one is given, then lets each non-null field of settings
     * override it. Either argument may be null; with both null, paging is off.
     */
    public PagingConfig(PagingConfig pagingConfig, PagingSettings settings)
    {
        PagingMode mode = PagingMode.NONE;
        int maximumPageSize = 0;
        int firstPageNumber = 0;
        int firstRowNumber = 0;
        String pageSizeParameter = null;
        String rowOffsetParameter = null;
        String pageNumberParameter = null;
        String nextPageParameter = null;
        String pageSizeElement = null;
        String totalRowsElement = null;
        String nextPageElement = null;
        String hasMoreElement = null;
        String fieldListParameter = null;

        if (pagingConfig != null) {
            mode = pagingConfig.mode;
            maximumPageSize = pagingConfig.maximumPageSize;
            firstPageNumber = pagingConfig.firstPageNumber;
            firstRowNumber = pagingConfig.firstRowNumber;
            pageSizeParameter = pagingConfig.pageSizeParameter;
            rowOffsetParameter = pagingConfig.rowOffsetParameter;
            pageNumberParameter = pagingConfig.pageNumberParameter;
            nextPageParameter = pagingConfig.nextPageParameter;
            pageSizeElement = pagingConfig.pageSizeElement;
            totalRowsElement = pagingConfig.totalRowsElement;
            nextPageElement = pagingConfig.nextPageElement;
            hasMoreElement = pagingConfig.hasMoreElement;
            fieldListParameter = pagingConfig.fieldListParameter;
        }
        // Only non-null settings override, so a setting cannot clear an inherited value back to
        // null or zero.
        if (settings != null) {
            if (settings.maximumPageSize != null) maximumPageSize = settings.maximumPageSize;
            if (settings.firstPageNumber != null) firstPageNumber = settings.firstPageNumber;
            if (settings.firstRowNumber != null) firstRowNumber = settings.firstRowNumber;
            if (settings.pageSizeParameter != null) pageSizeParameter = settings.pageSizeParameter;
            if (settings.rowOffsetParameter != null) rowOffsetParameter = settings.rowOffsetParameter;
            if (settings.pageNumberParameter != null) pageNumberParameter = settings.pageNumberParameter;
            if (settings.nextPageParameter != null) nextPageParameter = settings.nextPageParameter;
            if (settings.pageSizeElement != null) pageSizeElement = settings.pageSizeElement;
            if (settings.totalRowsElement != null) totalRowsElement = settings.totalRowsElement;
            if (settings.nextPageElement != null) nextPageElement = settings.nextPageElement;
            if (settings.hasMoreElement != null) hasMoreElement = settings.hasMoreElement;
            if (settings.fieldListParameter != null) fieldListParameter = settings.fieldListParameter;
        }
        // The mode is re-derived only when a positive page size and a page size parameter are both
        // present; otherwise the inherited mode, or NONE, stays. The order of checks sets
        // precedence OFFSET, PAGE, TOKEN, so a config with both rowOffsetParameter and
        // pageNumberParameter gets OFFSET.
        if ((maximumPageSize > 0) && (pageSizeParameter != null)) {
            if (rowOffsetParameter != null) {
                mode = PagingMode.OFFSET;
            } else if (pageNumberParameter != null) {
                mode = PagingMode.PAGE;
            } else if (nextPageParameter != null) {
                mode = PagingMode.TOKEN;
            }
        }
        // This runs after mode selection, so it has no effect on the chosen mode. Without a next
        // page element the parameter is dropped. With an element and no explicit parameter, the
        // element name is reused: nextPageElement "next" gives nextPageParameter "next".
        if (nextPageElement == null)
            nextPageParameter = null;
        else if (nextPageParameter == null)
            nextPageParameter = nextPageElement;

        this.mode = mode;
        this.maximumPageSize = maximumPageSize;
        this.firstPageNumber = firstPageNumber;
        this.firstRowNumber = firstRowNumber;
        this.pageSizeParameter = pageSizeParameter;
        this.rowOffsetParameter = rowOffsetParameter;
        this.pageNumberParameter = pageNumberParameter;
        this.nextPageParameter = nextPageParameter;
        this.pageSizeElement = pageSizeElement;
        this.totalRowsElement = totalRowsElement;
        this.nextPageElement = nextPageElement;
        this.hasMoreElement = hasMoreElement;
        this.fieldListParameter = fieldListParameter;
    }

    /**
     * Field-by-field copy used by clone. Unlike the public constructor, it re-derives nothing and
     * needs a non-null config.
     */
    private PagingConfig(PagingConfig config)
    {
        this.mode = config.mode;
        this.maximumPageSize = config.maximumPageSize;
        this.firstPageNumber = config.firstPageNumber;
        this.firstRowNumber = config.firstRowNumber;
        this.pageSizeParameter = config.pageSizeParameter;
        this.rowOffsetParameter = config.rowOffsetParameter;
        this.pageNumberParameter = config.pageNumberParameter;
        this.nextPageParameter = config.nextPageParameter;
        this.pageSizeElement = config.pageSizeElement;
        this.totalRowsElement = config.totalRowsElement;
        this.nextPageElement = config.nextPageElement;
        this.hasMoreElement = config.hasMoreElement;
        this.fieldListParameter = config.fieldListParameter;
    }

    /**
     * Returns the paging mode or <code>PagingMode.NONE</code> if paging is turned off.
     *
     * @return the paging mode
     */
    public PagingMode getMode()
    {
        return mode;
    }

    /**
     * The maximum number of rows that can be returned within one page.
     *
     * @return the maximum page size
     */
    public int getMaximumPageSize()
    {
        // default page size when none is configured
        if (maximumPageSize <= 0)
            return 2000;
        return maximumPageSize;
    }

    /**
     * The page number sent in the first request to the server.
     *
     * @return the first page number
     */
    public int getFirstPageNumber()
    {
        return firstPageNumber;
    }

    /**
     * The first row number sent in the first request to the server.
     *
     * @return the first row number
     */
    public int getFirstRowNumber()
    {
        return firstRowNumber;
    }

    /**
     * The page size parameter sent in a request.
     *
     * @return the page size parameter in a request
     */
    public String getPageSizeParameter()
    {
        return pageSizeParameter;
    }

    /**
     * The row offset parameter for paging mode <code>OFFSET</code>.
     *
     * @return the row offset parameter in a request
     */
    public String getRowOffsetParameter()
    {
        return rowOffsetParameter;
    }

    /**
     * The page number parameter for paging mode <code>PAGE</code>.
     *
     * @return the page number parameter in a request
     */
    public String getPageNumberParameter()
    {
        return pageNumberParameter;
    }

    /**
     * The next page parameter for paging mode <code>TOKEN</code> (if available).
     *
     * @return the next page parameter in a request
     */
    public String getNextPageParameter()
    {
        return nextPageParameter;
    }

    /**
     * The page size element of a response that contains the number of rows in the current page.
     *
     * @return the page size element in a response
     */
    public String getPageSizeElement()
    {
        return pageSizeElement;
    }

    /**
     * The total rows element of a response that contains the total number of rows.
     *
     * @return the total rows element in a response
     */
    public String getTotalRowsElement()
    {
        return totalRowsElement;
    }

    /**
     * The next page element of a response that contains a token that identifies the next page.
     *
     * @return the next page element in a response
     */
    public String getNextPageElement()
    {
        return nextPageElement;
    }

    /**
     * The has more rows element of a response that contains a <code>true</code> value if more rows are available.
     *
     * @return the has more rows element in a response
     */
    public String getHasMoreElement()
    {
        return hasMoreElement;
    }

    /**
     * Returns the parameter name that lists the field to be included in the response.
     *
     * @return the field list parameter name for paging
     */
    public String getFieldListParameter()
    {
        return fieldListParameter;
    }

    /**
     * Serializes this paging configuration into the XML representation.
     *
     * @param writer an XML writer positioned at a paging element.
     *
     * @throws XMLStreamException the XML writer failed for some reason
     */
    public void writeXml(XMLStreamWriter writer) throws XMLStreamException
    {
        // A config with paging off writes no attributes at all. The mode itself is never written;
        // reading back through readXml and the constructor derives it again from the parameters.
        if ((mode == null) || (mode == PagingMode.NONE))
            return;

        // Zero and null values are omitted, and readXml turns a missing attribute into null, so
        // they round-trip as "not set".
        if (maximumPageSize != 0)
            writeIntAttribute(writer,"maximumPageSize", maximumPageSize);
        if (firstPageNumber != 0)
            writeIntAttribute(writer, "firstPageNumber", firstPageNumber);
        if (firstRowNumber != 0)
            writeIntAttribute(writer, "firstRowNumber", firstRowNumber);
        if (pageSizeParameter != null)
            writeStringAttribute(writer, "pageSizeParameter", pageSizeParameter);
        if (rowOffsetParameter != null)
            writeStringAttribute(writer, "rowOffsetParameter", rowOffsetParameter);
        if (pageNumberParameter != null)
            writeStringAttribute(writer, "pageNumberParameter", pageNumberParameter);
        if (nextPageParameter != null)
            writeStringAttribute(writer, "nextPageParameter", nextPageParameter);
        if (pageSizeElement != null)
            writeStringAttribute(writer, "pageSizeElement", pageSizeElement);
        if (totalRowsElement != null)
            writeStringAttribute(writer, "totalRowsElement", totalRowsElement);
        if (nextPageElement != null)
            writeStringAttribute(writer, "nextPageElement", nextPageElement);
        if (hasMoreElement != null)
            writeStringAttribute(writer, "hasMoreElement", hasMoreElement);
        if (fieldListParameter != null)
            writeStringAttribute(writer, "fieldListParameter", fieldListParameter);
    }

    /**
     * Deserializes the XML representation into a paging configuration.
     *
     * @param reader an XML reader positioned at a paging start element.
     *
     * @return the paging configuration that was read
     */
    public static PagingSettings readXml(XMLStreamReader reader)
    {
        // Returns raw settings, not a config; pass them to the constructor to get a mode. Each
        // absent or empty attribute yields null.
        PagingSettings settings = new PagingSettings();

        // A non-numeric integer attribute makes Integer.parseInt throw NumberFormatException.
        settings.maximumPageSize = readIntAttribute(reader, "maximumPageSize");
        settings.firstPageNumber = readIntAttribute(reader,"firstPageNumber");
        settings.firstRowNumber = readIntAttribute(reader, "firstRowNumber");
        settings.pageSizeParameter = readStringAttribute(reader, "pageSizeParameter");
        settings.rowOffsetParameter = readStringAttribute(reader, "rowOffsetParameter");
        settings.pageNumberParameter = readStringAttribute(reader, "pageNumberParameter");
        settings.nextPageParameter = readStringAttribute(reader, "nextPageParameter");
        settings.pageSizeElement = readStringAttribute(reader, "pageSizeElement");
        settings.totalRowsElement = readStringAttribute(reader, "totalRowsElement");
        settings.nextPageElement = readStringAttribute(reader, "nextPageElement");
        settings.hasMoreElement = readStringAttribute(reader, "hasMoreElement");
        settings.fieldListParameter = readStringAttribute(reader, "fieldListParameter");

        return settings;
    }

    /**
     * Writes nothing for zero, matching readIntAttribute, which treats a missing attribute as
     * unset. All attributes share one namespace with prefix "z"; reading looks them up by
     * namespace URI, not by prefix.
     */
    private static void writeIntAttribute(XMLStreamWriter writer, String attribute, int value) throws XMLStreamException
    {
        if (value != 0)
            writer.writeAttribute("z", "http://vendor.example/cloud/native/zephyr", attribute, Integer.toString(value));
    }

    /**
     * An empty string is skipped just like null. readStringAttribute also maps empty to null, so
     * the two cannot be told apart after a round trip.
     */
    private static void writeStringAttribute(XMLStreamWriter writer, String attribute, String value) throws XMLStreamException
    {
        if (!Strings.isEmpty(value))
            writer.writeAttribute("z", "http://vendor.example/cloud/native/zephyr", attribute, value);
    }

    /**
     * Returns null rather than 0 for a missing or empty attribute, so the constructor keeps the
     * inherited value instead of overriding it.
     */
    private static Integer readIntAttribute(XMLStreamReader reader, String attribute)
    {
        String value = reader.getAttributeValue("http://vendor.example/cloud/native/zephyr", attribute);
        if (Strings.isEmpty(value))
            return null;
        return Integer.parseInt(value);
    }

    private static String readStringAttribute(XMLStreamReader reader, String attribute)
    {
        String value = reader.getAttributeValue("http://vendor.example/cloud/native/zephyr", attribute);
        if (Strings.isEmpty(value))
            return null;
        return value;
    }

    /**
     * Creates a (shallow) clone of this paging configuration.
     *
     * @return the cloned paging configuration
     */
    @Override
    public PagingConfig clone()
    {
        // The copy shares the same strings and the same mode instance; the ints are copied by
        // value.
        return new PagingConfig(this);
    }

    /**
     * Returns a dump this paging configuration as a string.
     *
     * @return the paging configuration
     */
    @Override
    public String toString()
    {
        // Fields that are zero or null are left out of the dump.
        StringBuilder builder = new StringBuilder();

        if (mode != null)
            builder.append("[mode=").append(mode.toString()).append(']');
        if (maximumPageSize != 0)
            builder.append("[maximumPageSize=").append(maximumPageSize).append(']');
        if (firstPageNumber != 0)
            builder.append("[firstPageNumber=").append(firstPageNumber).append(']');
        if (firstRowNumber != 0)
            builder.append("[firstRowNumber=").append(firstRowNumber).append(']');
        if (pageSizeParameter != null)
            builder.append("[pageSizeParameter=").append(pageSizeParameter).append(']');
        if (rowOffsetParameter != null)
            builder.append("[rowOffsetParameter=").append(rowOffsetParameter).append(']');
        if (pageNumberParameter != null)
            builder.append("[pageNumberParameter=").append(pageNumberParameter).append(']');
        if (nextPageParameter != null)
            builder.append("[nextPageParameter=").append(nextPageParameter).append(']');
        if (pageSizeElement != null)
            builder.append("[pageSizeElement=").append(pageSizeElement).append(']');
        if (totalRowsElement != null)
            builder.append("[totalRowsElement=").append(totalRowsElement).append(']');
        if (nextPageElement != null)
            builder.append("[nextPageElement=").append(nextPageElement).append(']');
        if (hasMoreElement != null)
            builder.append("[hasMoreElement=").append(hasMoreElement).append(']');
        if (fieldListParameter != null)
            builder.append("[fieldListParameter=").append(fieldListParameter).append(']');

        return (builder.length() == 0) ? "[no paging]" : builder.toString();
    }

    /**
     * A modifiable intermediate paging configuration.
     */
    public static class PagingSettings
    {
        public Integer maximumPageSize;
        public Integer firstPageNumber;
        public Integer firstRowNumber;

        public String pageSizeParameter;
        public String rowOffsetParameter;
        public String pageNumberParameter;
        public String nextPageParameter;

        public String pageSizeElement;
        public String totalRowsElement;
        public String nextPageElement;
        public String hasMoreElement;

        public String fieldListParameter;

        /**
         * Only the name fields count. Settings that carry just maximumPageSize, firstPageNumber or
         * firstRowNumber still report empty.
         */
        public boolean isEmpty()
        {
            return (pageSizeParameter == null) && (rowOffsetParameter == null) && (pageNumberParameter == null) && (nextPageParameter == null) &&
                    (pageSizeElement == null) && (totalRowsElement == null) && (nextPageElement == null) && (hasMoreElement == null) &&
                    (fieldListParameter == null);
        }
    }
}
