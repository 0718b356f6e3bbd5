/*
 * Registers five options in a fresh PropertyStore, resolves connection strings against it, and
 * checks either the typed values or the PhoenixException code that comes back. Each case calls
 * store() again, so nothing set by one resolution carries into another.
 */
package dratalix.autorestphoenix.api.props;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

import dratalix.autorestphoenix.api.PhoenixException;
import dratalix.jdbc.autorest.adapter.SecurityTokenValidator;

/** Connection options as the driver resolves them: short forms, braces, bounds and the checks. */
class PropertyStoreTest
{
   private static PropertyStore store()
   {
      PropertyStore store = new PropertyStore();
      store.register("wsfetchsize|WSFS", false, false, false, 10000, 1, 10000, null);
      store.register("keywordconflictsuffix|KCS", true, true, false, "_", 1, 5, null);
      store.register("authenticationmethod|AM", true, false, false, "None", new String[] { "None", "UrlParameter", "HttpHeader" }, null);
      store.register("securitytoken|STK", true, SecurityTokenValidator.INSTANCE);
      store.register("other", false, false, false, (String) null, null);
      return store;
   }

   @Test
   void shortFormsAndBracesSetTheNamedValues()
   {
      // wfs in lower case and KCS in upper case both match their short forms. The braces let a
      // value hold semicolons and are not part of the value.
      ConnectionProperties props = store().resolve(null, "wsfs=50;KCS=_x;other={a=1;b=2}", null);
      assertEquals(50, props.getInteger("wsfetchsize"));
      assertEquals("_x", props.getString("keywordconflictsuffix"));
      assertEquals("a=1;b=2", props.getString("other"));
   }

   @Test
   void valuesOutOfBoundsAreError7005()
   {
      assertEquals(7005, assertThrows(PhoenixException.class, () -> store().resolve(null, "WSFS=10001", null)).getErrorCode());
      assertEquals(7005, assertThrows(PhoenixException.class, () -> store().resolve(null, "wsfetchsize=0", null)).getErrorCode());
      assertEquals(7005, assertThrows(PhoenixException.class, () -> store().resolve(null, "KCS=toolong", null)).getErrorCode());
      // A value that is not a number fails with the same code as one out of range.
      assertEquals(7005, assertThrows(PhoenixException.class, () -> store().resolve(null, "WSFS=ten", null)).getErrorCode());
   }

   @Test
   void aTokenMethodWantsTheTokenAndOnlyThen()
   {
      assertEquals(6097, assertThrows(PhoenixException.class, () -> store().resolve(null, "AM=HttpHeader", null)).getErrorCode());
      assertEquals("tok-123", new String(store().resolve(null, "AM=urlparameter;STK=tok-123", null).getChars("securitytoken")));
      // Passing here means no exception was thrown.
      store().resolve(null, "AM=None", null);
   }
}
