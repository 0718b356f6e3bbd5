/*
 * HttpEntity that serves either a local file or a resource path found through the session. Its
 * headers are fixed at construction: the format's content type if it has one, otherwise a guess
 * from the first byte, otherwise from the file name's extension, plus gzip encoding for .gz names.
 * getContent keeps one lazily opened stream until consumeContent closes it, while openStream hands
 * out fresh, independent streams. The length is the file size, or it is counted by skipping
 * through a fresh stream.
 */
package dratalix.autorestphoenix.api.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.message.BasicHeader;
import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.JdbcDialect;
import dratalix.autorestphoenix.api.PhoenixErrors;

class ResourceEntity implements HttpEntity {

    /**
     * Set when the content is a local file; otherwise path is used to look up the resource.
     */
    private File file;
    private String path;
    private long contentLength = -1;
    private Header contentType = null;
    private Header contentEncoding = null;

    protected ResourceEntity() {
        super();
    }

    ResourceEntity(File file, ResponseFormat field) throws IOException {
        super();
        this.file = file;
        this.path = null;
        initHeaders(field, file.getName());
    }

    ResourceEntity(AbstractSession session, String pathString, ResponseFormat field) throws IOException {
        super();
        URI u;
        try {
            u = session.getResourceUrl(pathString).toURI();
        } catch (URISyntaxException use) {
            throw PhoenixErrors.uriSyntaxError(use);
        }
        // A file: URL becomes a local File. Anything else keeps the original path string for
        // AbstractSession.findResourceStream.
        if ("file".equals(u.getScheme())) {
            this.file = new File(u.getSchemeSpecificPart());
            this.path = null;
        } else {
            this.file = null;
            this.path = pathString;
        }
        initHeaders(field, u.getPath());
    }

    protected void initHeaders(ResponseFormat field, String nameForTyping)
        throws IOException {
        this.contentType = detectContentType(field, nameForTyping);
        this.contentEncoding = detectEncoding(nameForTyping);
    }

    final File getFile() {
        return this.file;
    }

    private final Header detectContentType(ResponseFormat field, String fileName) throws IOException {
        String sqlContentType = field.getContentType();
        // An explicit format type wins, with a UTF-8 charset appended.
        if (sqlContentType != null) return new BasicHeader("Content-Type", sqlContentType + ";charset=UTF-8");
        try (InputStream stream = openStream()) {
            int c = stream.read();
            // The loop reads no further bytes, so the first byte alone decides: '<' means XML, '['
            // or '{' means JSON, and end of stream, 31 or any other byte falls through to the file
            // name.
            check: for (int il = 5; il >= 0; il--) {
                switch (c) {
                    case -1:
                        break check;
                    case 31:
                        break check;  /* just in case it's a gzip.. */
                    case '<':
                        return Strings.XML_CONTENT_TYPE;
                    case '[':
                        return Strings.JSON_CONTENT_TYPE;
                    case '{':
                        return Strings.JSON_CONTENT_TYPE;
                }
            }
        }

        // Strips a trailing .gz, then keeps the text after the last dot, or the whole name when
        // there is no dot. Example: "data.json.gz" becomes "data.json", then "json", so the type
        // is JSON. The match is case-sensitive, so "A.XML" gives text/plain.
        String ext = fileName;
        if (ext.endsWith(".gz"))
            ext = ext.substring(0, ext.length() - 3);
        int dotpos = ext.lastIndexOf('.');
        ext = ext.substring(dotpos + 1);
        switch (ext) {
            case "xml":
                return Strings.XML_CONTENT_TYPE;
            case "json":
                return Strings.JSON_CONTENT_TYPE;
            case "yaml":
                return Strings.YAML_CONTENT_TYPE;
        }
        return TEXT_CONTENT_TYPE;
    }

    private final Header detectEncoding(String fileName) {
        if (fileName.endsWith(".gz")) return GZIP_ENCODING;
        return null;
    }

    @Override
    public boolean isRepeatable() {
        return true;
    }

    @Override
    public boolean isChunked() {
    	return false;
    }

    @Override
    public long getContentLength() {
        // A result is cached once computed, so later calls do no I/O.
        if (this.contentLength != -1)
            return this.contentLength;
        InputStream input;
        if (file != null) {
            this.contentLength = this.file.length();
            return this.contentLength;
        } else {
            this.contentLength = 0;
            try {
                input = openStream();
            } catch (IOException ioe) {
                throw PhoenixErrors.ioError(ioe);
            }
            if (input != null) {
                // Counts by skipping up to 8192 bytes at a time until skip returns 0 or less. A
                // null stream leaves the length at 0.
                while (true) {
                    try {
                        long len = input.skip(8192);
                        if (len <= 0)
                            break;
                        this.contentLength += len;
                    } catch (IOException ioe) {
                        throw PhoenixErrors.ioError(ioe);
                    }
                }
                Strings.closeQuietly(input);
            }
        }
        return this.contentLength;
    }

    @Override
    public Header getContentType() {
        return this.contentType;
    }

    @Override
    public Header getContentEncoding() {
        return this.contentEncoding;
    }

    /**
     * Each call opens a new stream that the caller must close.
     */
    InputStream openStream() throws IOException {
        if (file == null) {
            return AbstractSession.findResourceStream(
                    (JdbcDialect) null, (AsyncLogBuilder) null, this.path);
        } else {
            return new FileInputStream(file);
        }

    }

    @Override
    public InputStream getContent() throws IOException {
        // Returns the same held stream until consumeContent clears it, so repeated calls continue
        // from where the last read stopped.
        if (stream == null) stream = openStream();

        return stream;
    }

    @Override
    public void writeTo(OutputStream output) throws IOException {
        InputStream input = getContent();
        // The buffer is at most 2 MiB, and smaller when the length is known: for example, 1000
        // bytes gives a 1000-byte buffer. A zero-length file writes nothing.
        long len = 1024 * 2048;

        // Obtain content length, which is necessary if a file.
        if (this.contentLength == -1 && file != null) {
            this.contentLength = this.file.length();
        }

        if (this.contentLength > -1) {
            len = Math.min(len, this.contentLength);
        }
        if (len == 0) return;
        byte[] buffer = new byte[(int) len];

        // Copies from the held stream's current position to its end, and leaves that stream open.
        while (true) {
            int actuallyRead = input.read(buffer);
            if (actuallyRead <= 0)
                break;

            output.write(buffer, 0, actuallyRead);
        }
    }

    @Override
    public boolean isStreaming() {
        return true;
    }

    @Override
    public void consumeContent() throws IOException {
        Strings.closeQuietly(this.stream);
        this.stream = null;
    }

    private final static Header GZIP_ENCODING = new BasicHeader("Content-Encoding", "gzip");

    private final static Header TEXT_CONTENT_TYPE = new BasicHeader("Content-Type", "text/plain;charset=UTF-8");

    /**
     * The stream held between getContent and consumeContent.
     */
    InputStream stream = null;

}
