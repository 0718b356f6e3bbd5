package dratalix.autorestphoenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;

/**
 * debugrecord=DIR keeps each response of the session as a snapshot; debugplayback=DIR answers a
 * later connection from those snapshots without contacting the service.
 */
class DebugRecordPlaybackTest
{
   private static final String SQL = "SELECT id, name FROM people WHERE city = 'Boston'";

   @TempDir
   Path dir;

   private List<String> rows(String options, Path maps) throws Exception
   {
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people;" + options, maps);
           Statement s = c.createStatement();
           ResultSet rs = s.executeQuery(SQL))
      {
         return StandIn.column(rs, 2);
      }
   }

   @Test
   void playbackAnswersFromTheRecordingWithoutTheService() throws Exception
   {
      Path rec = Files.createDirectory(dir.resolve("rec"));
      List<String> recorded = rows("debugrecord=" + rec, Files.createDirectory(dir.resolve("map1")));
      assertEquals(List.of("Barbara Liskov"), recorded);
      assertTrue(Files.exists(rec.resolve("snapshot.00000")) && Files.exists(rec.resolve(".pxrecord")));

      StandIn.REQUESTS.clear();
      assertEquals(recorded, rows("debugplayback=" + rec, Files.createDirectory(dir.resolve("map2"))));

      // A request of the test's own, printed by the stand-in after any the playback had made.
      HttpURLConnection marker = (HttpURLConnection) new URL(StandIn.BASE + "/people/5").openConnection();
      assertEquals(200, marker.getResponseCode());
      marker.disconnect();
      assertTrue(StandIn.requested("GET /people/5"));
      assertEquals(List.of("GET /people/5"), StandIn.REQUESTS);
   }
}
