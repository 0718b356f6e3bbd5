package dratalix.jdbc.autorestbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.sql.Types;

import org.junit.jupiter.api.Test;

/**
 * A NUMERIC value (now a DoubleAttribute that prints whole numbers without a fraction) keeps its
 * text in a copy, and a value read from the wire replaces the text it had before.
 */
class NumericAttributeTest
{
   @Test
   void aWholeNumberPrintsPlainInACopyAndAReadValueReplacesIt() throws Exception
   {
      NumericAttribute n = new NumericAttribute(null, Types.NUMERIC);
      n.setValue(0, "42");
      assertEquals("42", n.getString());
      NumericAttribute copy = new NumericAttribute(null, Types.NUMERIC);
      copy.copyFrom(n);
      assertEquals("42", copy.getString());

      NumericAttribute half = new NumericAttribute(null, Types.NUMERIC);
      half.setValue(0, 2.5);
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      half.writeValue(new ParameterWriter(new DataOutputStream(bytes)));
      n.readValue(new ValueReader(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()))));
      assertEquals("2.5", n.getString());
   }
}
