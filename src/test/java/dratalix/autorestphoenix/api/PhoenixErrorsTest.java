package dratalix.autorestphoenix.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The numbered errors: "$$" marks of a message take the arguments in order, each once. */
class PhoenixErrorsTest
{
   @Test
   void argumentsFillTheMarksInOrderAndAreNotFilledAgain()
   {
      PhoenixException e = PhoenixErrors.createError(7005, "wsfetchsize", 20000);
      assertEquals(7005, e.getErrorCode());
      assertEquals("Invalid value for connection property wsfetchsize: 20000.", e.getMessage());
      // An argument that holds a mark itself stays as given; the next argument fills the next mark.
      assertEquals("Invalid value for connection property a$$: b$$.",
            PhoenixErrors.createError(7005, "a$$", "b$$").getMessage());
      assertEquals("A value was not specified for a required property: securitytoken",
            PhoenixErrors.missingPropertyError("securitytoken").getMessage());
   }
}
