/*
 * Sends text written through a PrintWriter to a java.util.logging Logger at FINER level. The print
 * overloads only append to a shared StringBuilder, and each println turns the collected text into
 * one log record and empties the builder. The write overloads skip the builder and log every call
 * at once as its own record, and both printf forms throw UnsupportedOperationException.
 */
package dratalix.autorestphoenix.jdbc;

import java.io.CharArrayWriter;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.logging.Logger;

/*
 * Java Common Logging Facade for the cloud connector driver's spy functionality.
 * Printed text is collected and logged at FINER level.
 */
public class CloudCommonLoggingWriter extends PrintWriter {

    static String REVISION_TAG = "$Revision: #3 $";

    /** The SPY logger */
    Logger logger = null;

    /** The string buffer used for creating the string to log. */
    StringBuilder buffer = new StringBuilder();

    public CloudCommonLoggingWriter(String log_name) {
        // The CharArrayWriter is only there for the PrintWriter constructor; the overridden print,
        // println and write methods send nothing to it.
        super(new CharArrayWriter());
        logger = Logger.getLogger(log_name);
    }

    /**
     * Appends without logging; the text waits in the builder until a println.
     */
    @Override
    public void print(boolean x) {
        buffer.append(x);
    }

    @Override
    public void print(char x) {
        buffer.append(x);

    }

    @Override
    public void print(char[] x) {
        buffer.append(x);

    }

    @Override
    public void print(double x) {
        buffer.append(x);
    }

    @Override
    public void print(float x) {
        buffer.append(x);
    }

    @Override
    public void print(int x) {
        buffer.append(x);
    }

    @Override
    public void print(long x) {
        buffer.append(x);
    }

    @Override
    public void print(Object x) {
        buffer.append(x);

    }

    @Override
    public void print(String x) {
        buffer.append(x);
    }

    @Override
    public void println() {
        // A leading newline is removed and logged first as an empty record, so a buffer of "\nabc"
        // yields the records "" and "abc".
        if (buffer.length() > 0 && buffer.charAt(0) == '\n') {
            buffer.deleteCharAt(0);
            logger.finer("");
        }
        String strval = buffer.toString();
        logger.finer(strval);
        // Emptying the builder keeps the next line from repeating this one.
        buffer.setLength(0);
    }

    /**
     * Each println overload prints its argument and then flushes, so print("x=") followed by
     * println(5) logs the single record "x=5".
     */
    @Override
    public void println(boolean x) {
        this.print(x);
        this.println();
    }

    @Override
    public void println(char x) {
        this.print(x);
        this.println();

    }

    @Override
    public void println(char[] x) {
        this.print(x);
        this.println();

    }

    @Override
    public void println(double x) {
        this.print(x);
        this.println();
    }

    @Override
    public void println(float x) {
        this.print(x);
        this.println();
    }

    @Override
    public void println(int x) {
        this.print(x);
        this.println();
    }

    @Override
    public void println(long x) {
        this.print(x);
        this.println();
    }

    @Override
    public void println(Object x) {
        this.print(x);
        this.println();

    }

    @Override
    public void println(String x) {
        this.print(x);
        this.println();
    }

    @Override
    public void write(char[] cbuf, int off, int len) {
        // Logged at once as its own record, without flushing any text that print has buffered.
        String str = new String(cbuf, off, len);
        logger.finer(str);
    }

    @Override
    public void write(int c) {
        int[] cVal = new int[1];
        cVal[0] = c;
        // The int is read as a Unicode code point, so 65 logs "A"; an invalid code point makes the
        // String constructor throw IllegalArgumentException.
        String str = new String(cVal, 0, 1);
        logger.finer(str);
    }

    @Override
    public void write(String str, int off, int len) {
        // Takes len characters starting at off; a range past the end of the string throws
        // StringIndexOutOfBoundsException.
        String str_to_log = str.subSequence(off, off + len).toString();
        logger.finer(str_to_log);
    }

    @Override
    public PrintWriter printf(Locale l, String format, Object... args) {
        throw new java.lang.UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
    }

    @Override
    public PrintWriter printf(String format, Object... args) {
        throw new java.lang.UnsupportedOperationException("printf functionality not currently supported in SpyLog4JWriter");
    }
}
