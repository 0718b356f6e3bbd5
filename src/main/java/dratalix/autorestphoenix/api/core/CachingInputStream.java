/*
 * Captures a whole HTTP response body so it can be read as a stream, read again, and duplicated.
 * handleResponse fills it and picks where the body lives: an empty array for no entity, the file
 * behind a ResourceEntity, a memory array for bodies under 2 MiB or when disk is not allowed, and
 * otherwise a temp file written through AES/CTR encryption. All reads go through decodedStream,
 * which applies the response's content decoding. copy() shares the bytes or the SharedFile and
 * counts file references, and close() releases the cache only on an instance that owns it.
 */
package dratalix.autorestphoenix.api.core;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.CloseableHttpResponse;
import dratalix.autorestphoenix.api.PhoenixErrors;
import dratalix.autorestutil.BinaryConstants;
import dratalix.autorestutil.TempFiles;

// Buffers response data in memory, or in an encrypted temp file
// when dealing with large input streams.
public class CachingInputStream extends InputStream implements ResponseHandler<CloseableHttpResponse> {

    /**
     * The stream that reads are served from; null means closed.
     */
    private InputStream decodedStream;
    private ContentDecoder decoder;
    private File cacheDir = null;
    /**
     * Either a temp file created here or the ResourceEntity's own file, wrapped so that duplicates
     * can count references to it.
     */
    private SharedFile cacheFile = null;
    private byte[] cachedBytes = null;
    private long length;
    private ResourceEntity sourceEntity = null;
    /**
     * When true, close() also releases the cache. Copies start false.
     */
    private boolean ownsCache = true; /* reference to shared cache can be duplicated */

    /**
     * 32 random bytes: bytes 0-15 are the AES key and bytes 16-31 the starting counter. They are
     * set while encrypting and reused for decrypting, which is why copies carry them over.
     */
    private byte[] iv;

    /**
     * A non-null cacheDir is what lets large bodies spill to disk; the file itself comes from
     * TempFiles.
     */
    public CachingInputStream(boolean allowDisk) {
        if (allowDisk)
            this.cacheDir = new File(System.getProperty("java.io.tmpdir"));
    }

    /**
     * Wraps bytes that are already available, with no decoding, so the length is the array size.
     */
    public CachingInputStream(byte[] bytes) {
        this.decodedStream = new ByteArrayInputStream(bytes);
        this.decoder = ContentDecoder.IDENTITY;
        this.cacheDir = null;
        this.cacheFile = null;
        this.cachedBytes = bytes;
        this.length = this.cachedBytes.length;
    }

    public CachingInputStream copy() {
        return new CachingInputStream(this);
    }

    /**
     * Shares the data and adds one to the file's reference count, then opens its own stream from
     * the start through initStream. For a ResourceEntity source, that closes and reopens the
     * entity's single held stream.
     */
    private CachingInputStream(CachingInputStream other) {
        this.decoder = other.decoder;
        this.cacheDir = other.cacheDir;
        this.cacheFile = other.cacheFile;
        if (this.cacheFile != null) {
            this.cacheFile.refCount++;
        }
        this.cachedBytes = other.cachedBytes;
        this.length = other.length;
        this.sourceEntity = other.sourceEntity;
        this.ownsCache = false;
        this.iv = other.iv;

        initStream();
    }

    @Override
    public CloseableHttpResponse handleResponse(HttpResponse response) throws IOException {
        // The decoder is chosen from the response by ContentDecoder.forResponse and is applied to
        // every later read.
        decoder = ContentDecoder.forResponse(response);
        InputStream responseStream = null;
        byte[] initialContent;
        if (response.getEntity() == null) {
            initialContent = BinaryConstants.EMPTY_BYTES;
        } else if (response.getEntity() instanceof ResourceEntity
                && ((ResourceEntity) response.getEntity()).getFile() != null) {
            sourceEntity = (ResourceEntity) response.getEntity();
            initialContent = null;
        } else {
            responseStream = response.getEntity().getContent();
            // Reads at most BUFFER_LIMIT bytes. A shorter result is taken as the whole body: for
            // example, 500 KB gives 512,000, which is below 2,097,152, so the memory branch is
            // taken.
            initialContent = Strings.readBytes(responseStream, new byte[BUFFER_LIMIT]);
        }

        // A file-backed ResourceEntity is read in place without copying, and the length is the
        // file size.
        if (sourceEntity != null) {
            decodedStream = decoder.decode(sourceEntity.getContent());
            cacheFile = new SharedFile(sourceEntity.getFile());
            cacheDir = cacheFile.file.getParentFile();
            length = cacheFile.file.length();
        } else if (initialContent.length < BUFFER_LIMIT) {
            cacheDir = null;
            cachedBytes = initialContent;
            if (responseStream != null) {
                responseStream.close();
            }
        } else if (cacheDir == null) {
            // With disk not allowed, the rest is read and joined to the first part: for example, 2
            // MiB plus 1 MiB gives one 3 MiB array.
            byte[] moreBytes = Strings.readBytes(responseStream, null);
            Strings.closeQuietly(responseStream);
            cachedBytes = new byte[initialContent.length + moreBytes.length];
            System.arraycopy(
                    initialContent, 0,
                    cachedBytes, 0, initialContent.length);
            System.arraycopy(
                    moreBytes, 0,
                    cachedBytes, initialContent.length, moreBytes.length);
        } else {
            // newCipher(true) creates a fresh key and counter for this file. The try block closes
            // the encrypting stream, flushing it, before the file length is read and the
            // decrypting stream is opened.
            cacheFile = new SharedFile(TempFiles.createTempFile("page"));
            try (OutputStream outputStream = new CipherOutputStream(
                    new FileOutputStream(cacheFile.file),
                    newCipher(true))) {
                // A repeatable entity is written whole; otherwise the
                // bytes already read must be written first.
                if (response.getEntity().isRepeatable()) {
                    response.getEntity().consumeContent();
                } else {
                    outputStream.write(initialContent);
                }
                response.getEntity().writeTo(outputStream);
            }

            // CTR mode adds no padding, so the file size equals the size of the still-encoded
            // body.
            length = (int) cacheFile.file.length();
            decodedStream = decoder.decode(
                    new CipherInputStream(
                            new FileInputStream(cacheFile.file),
                            newCipher(false)));
        }

        // An empty body skips the decoder, so no decoding is attempted on zero bytes. length is
        // the raw, undecoded byte count.
        if (cachedBytes != null) {
            if (cachedBytes.length > 0) {
                decodedStream = decoder.decode(
                        new ByteArrayInputStream(cachedBytes));
            } else {
                decodedStream = new ByteArrayInputStream(cachedBytes);
            }
            length = cachedBytes.length;
        }

        // The cast succeeds only when the client passed a CloseableHttpResponse; otherwise it
        // throws ClassCastException.
        return (CloseableHttpResponse) response;
    }

    @Override
    public int read() throws IOException {
        if (decodedStream == null)
            throw new IOException("Stream closed on read()");
        return decodedStream.read();
    }

    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }

    /**
     * Loops until len bytes are read or the stream ends, so a short count means end of stream, and
     * -1 comes back only when nothing was read. Example: asking for 100 while the underlying
     * stream returns 40 and then 60 gives 100.
     */
    @Override
    public int read(byte[] b, int o, int len) throws IOException {
        if (decodedStream == null)
            throw new IOException("Stream closed on read(byte[],int,int)");
        if (o < 0 || len < 0 || o + len > b.length)
            throw new IndexOutOfBoundsException();
        if (len == 0)
            return 0;
        int ret = 0;
        while (len > 0) {
            int read = decodedStream.read(b, o, len);
            if (read < 0)
                break;
            o += read;
            len -= read;
            ret += read;
        }
        return (ret == 0) ? -1 : ret;
    }

    @Override
    public long skip(long n) throws IOException {
        if (decodedStream == null)
            throw new IOException("Stream closed");
        return decodedStream.skip(n);
    }

    @Override
    public int available() throws IOException {
        if (decodedStream == null)
            throw new IOException("Stream closed");
        return decodedStream.available();
    }

    public boolean isOpen() {
        return (decodedStream != null);
    }

    /**
     * Drops the stream and the prefix cache. The cached data is released only by an owner.
     */
    @Override
    public void close() throws IOException {
        if (decodedStream != null) {
            decodedStream.close();
        }
        decodedStream = null;
        prefixCache = null;
        if (ownsCache)
            release();
    }

    /**
     * While a stream is still open, this takes ownership and returns, so the later close()
     * finishes the release. The file of a ResourceEntity source is never released here, so the
     * source file is not deleted.
     */
    public void release() {
        if (decodedStream != null) {
            ownsCache = true;
            return; // still running
        }
        if (cacheFile != null && sourceEntity == null) {
            cacheFile.releaseReference();
        }
        cacheFile = null;
        cachedBytes = null;
    }

    /**
     * After this call, close() leaves the cached data for whoever later calls release().
     */
    public void disownCache() {
        ownsCache = false;
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    /**
     * The raw, undecoded byte count.
     */
    public long getLength() {
        return length;
    }

    private byte[] prefixCache = null;

    /**
     * Opens the source again, apart from decodedStream, so the main read position is not moved. It
     * decodes and returns up to maxBytes; maxBytes <= 0 passes a null buffer, as in the unlimited
     * read of handleResponse. The result is reused only when asked for with the same size. An I/O
     * error gives an empty array.
     */
    public byte[] readPrefix(int maxBytes) {
        if (prefixCache != null && prefixCache.length == maxBytes)
            return prefixCache;
        InputStream inputStream = null;
        try {
            prefixCache = null;
            if (cacheDir == null) {
                if (cachedBytes == null)
                    return BinaryConstants.EMPTY_BYTES;
                inputStream = decoder.decode(new ByteArrayInputStream(cachedBytes));
            } else {
                if (cacheFile == null)
                    return BinaryConstants.EMPTY_BYTES;

                if (sourceEntity == null) {
                    inputStream = new CipherInputStream(new FileInputStream(cacheFile.file), newCipher(false));
                } else {
                    inputStream = sourceEntity.openStream();
                }

                inputStream = decoder.decode(inputStream);
            }

            byte[] buf = (maxBytes <= 0) ? null : new byte[maxBytes];

            prefixCache = Strings.readBytes(inputStream, buf);
            return prefixCache;
        } catch (IOException ioe) {
            return BinaryConstants.EMPTY_BYTES;
        } finally {
            Strings.closeQuietly(inputStream);
        }
    }

    @Override
    public String toString() {
        // Shows the first 1024 decoded bytes as text.
        return Strings.toText(readPrefix(1024));
    }

//  For use in cached duplicates
    public void initStream() {
        // Picks the source in this order: memory bytes, then the entity's file, then the encrypted
        // temp file. When none is present, the result is an empty stream. The identity decoder
        // skips the wrapping.
        try {
            InputStream inputStream = null;
            if (this.cacheDir == null) {
                if (cachedBytes != null)
                    inputStream = new ByteArrayInputStream(cachedBytes);
            } else if (sourceEntity != null) {
                sourceEntity.consumeContent();
                inputStream = sourceEntity.getContent();
            } else if (cacheFile != null) {
                inputStream = new CipherInputStream(new FileInputStream(cacheFile.file), newCipher(false));
            }
            if (inputStream == null) {
                decodedStream = new ByteArrayInputStream(BinaryConstants.EMPTY_BYTES);
            } else if (decoder == ContentDecoder.IDENTITY) {
                decodedStream = inputStream;
            } else {
                decodedStream = decoder.decode(inputStream);
            }
        } catch (IOException ioe) {
            throw PhoenixErrors.ioError(ioe);
        }
    }

    /**
     * Encrypting creates 32 new random bytes in iv; decrypting reuses the current iv. So
     * decrypting works only after an encrypt call on this instance or on the one it was copied
     * from. Any failure is wrapped in a PhoenixErrors error.
     */
    private final Cipher newCipher(boolean encrypt) {
        if (encrypt) {
            byte[] material = new byte[32];
            KEY_RANDOM.nextBytes(material);
            this.iv = material;
        }
        try {
            Cipher retval = Cipher.getInstance("AES/CTR/NoPadding");
            SecretKeySpec decodeKey = new SecretKeySpec(iv, 0, 16, "AES");
            IvParameterSpec counter = new IvParameterSpec(iv, 16, 16);
            retval.init((encrypt) ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, decodeKey, counter);
            return retval;
        } catch (Exception e) {
            throw PhoenixErrors.createError(null, e, 9937);
        }
    }

    /**
     * 2 MiB, which is 2,097,152 bytes.
     */
    final static int BUFFER_LIMIT = 1024 * 1024 * 2;

    private static final SecureRandom KEY_RANDOM = new SecureRandom();

    private static class SharedFile {

        private SharedFile(File f) {
            super();
            this.file = f;
            this.refCount = 0;
        }

        /**
         * A new SharedFile starts at 0 and each copy adds 1. The file is deleted once a decrement
         * leaves the count at 0 or below, so with no copies the first release deletes it.
         */
        private final void releaseReference() {
            if (--refCount <= 0)
                file.delete();
        }

        File file;
        int refCount;
    }

}
