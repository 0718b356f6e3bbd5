/*
 * Exercises two of the driver's value holders directly, outside any query. TimestampValue2 needs
 * an open connection unwrapped to BaseConnection, while BooleanValue is built with null. Values go
 * in through setObject and are read back through the getters or through a copy.
 */
package dratalix.autorestphoenix.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.nio.file.Path;
import java.sql.Connection;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dratalix.StandIn;
import dratalix.autorestphoenix.sql.types.BinaryValue;
import dratalix.autorestphoenix.sql.types.IntervalValue;
import dratalix.jdbc.autorestbase.Attribute;
import dratalix.jdbc.autorestbase.BaseConnection;

/** The driver's own value handlers keep a value once set, also across NULL and in a copy. */
class ValueHandlersTest
{
   @TempDir
   Path maps;

   @Test
   void aCopyOfATimeKeepsItsValueAndItsNull() throws Exception
   {
      try (Connection c = StandIn.connect("sample=" + StandIn.BASE + "/people", maps))
      {
         TimestampValue2 time = new TimestampValue2(c.unwrap(BaseConnection.class), 3);
         time.setObject(new IntervalValue(3723, 5000000));
         Attribute copy = time.copy();
         assertEquals("01:02:03.005", copy.getString());
         // Setting null after a value must also carry over into a later copy.
         time.setObject(null);
         assertNull(time.copy().getObject());
      }
   }

   @Test
   void aBooleanSetAfterNullIsNoLongerNull() throws Exception
   {
      BooleanValue flag = new BooleanValue(null);
      flag.setObject(null);
      assertNull(flag.getObject());
      // The single byte 0x7F reads back as 1 and the byte 0 as 0, and a value set after NULL
      // clears the null state.
      flag.setObject(new BinaryValue(new byte[] { 0x7F }));
      assertEquals(1, flag.getObject());
      flag.setObject(new BinaryValue(new byte[] { 0 }));
      assertEquals(0, flag.getObject());
   }
}
