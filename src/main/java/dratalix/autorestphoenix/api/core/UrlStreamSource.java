package dratalix.autorestphoenix.api.core;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Resource entity that gets its stream directly from the URL.
 *
 */
public class UrlStreamSource extends ResourceEntity 
{
   private URL url;

   public UrlStreamSource(URL url, ResponseFormat _opt) throws IOException
   {
      super();
      this.url = url;

      // Only the path part of the URL, without host or query, is passed for header setup.
      super.initHeaders(_opt, url.getPath());
   }

   @Override
   final InputStream openStream() throws IOException 
   {
      return url.openStream();
   }
}
