package dratalix.autorestphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

/**
 * Undoes the Content-Encoding of a body. The encoding is taken from the entity, which tells how
 * its own bytes are stored: a recorded body is already decoded although the recorded headers may
 * still name gzip.
 */
public enum ContentDecoder {
   IDENTITY,
   GZIP,
   DEFLATE;

   public static ContentDecoder forResponse(HttpResponse response) {
      HttpEntity entity = response.getEntity();
      Header h = entity == null ? null : entity.getContentEncoding();
      String enc = h == null ? "" : h.getValue().trim().toLowerCase();
      if (enc.equals("gzip") || enc.equals("x-gzip")) return GZIP;
      if (enc.equals("deflate")) return DEFLATE;
      return IDENTITY;
   }

   public InputStream decode(InputStream in) throws IOException {
      switch (this) {
         case GZIP: return new GZIPInputStream(in);
         case DEFLATE: return new InflaterInputStream(in);
         default: return in;
      }
   }
}
