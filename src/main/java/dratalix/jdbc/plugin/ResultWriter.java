package dratalix.jdbc.plugin;

import java.io.Writer;

/**
 * Writes output to a Writer. The RestTransport is handed in separately through setTransport.
 */
public interface ResultWriter
{
    void setTransport(RestTransport restTransport);
    /**
     * Write out the result
     * @param out - the writerstream to write the output into 
     */
    void writeTo(Writer out) throws Exception;
}
