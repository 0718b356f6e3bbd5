/*
 * Calls ValueTypeScanner's static scanners directly on single texts. It checks the DataType,
 * precision and scale of the TypeInfo returned, and that a text which is not a valid value of that
 * kind gives null.
 */
package dratalix.jdbc.pxrest.scanner;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import dratalix.autorestphoenix.api.type.DataType;

/** The types a sampled JSON text or number is taken for. */
class ValueTypeScannerTest
{
   @Test
   void datesAreCheckedAgainstTheCalendar()
   {
      assertEquals(DataType.Date, ValueTypeScanner.scanDate("1815-12-10").type);
      // 2024 is a leap year, so 29 February passes; 2023-02-29 below does not.
      assertEquals(DataType.Date, ValueTypeScanner.scanDate("2024/02/29").type);
      // A two-digit year with dots as separators is accepted as well.
      assertEquals(DataType.Date, ValueTypeScanner.scanDate("99.12.31").type);
      assertNull(ValueTypeScanner.scanDate("2023-02-29"));
      assertNull(ValueTypeScanner.scanDate("2024-04-31"));
      assertNull(ValueTypeScanner.scanDate("2024-13-01"));
      // A date whose separators are mixed is refused.
      assertNull(ValueTypeScanner.scanDate("2024-01/02"));
   }

   @Test
   void timesAndTimestampsKeepTheirFractionDigitsAsScale()
   {
      TypeInfo time = ValueTypeScanner.scanTime("10:15:30.123");
      assertEquals(DataType.Time, time.type);
      assertEquals(3, time.scale);
      // A time needs its seconds, and the hour must stay below 24.
      assertNull(ValueTypeScanner.scanTime("10:30"));
      assertNull(ValueTypeScanner.scanTime("24:00:00"));
      TypeInfo stamp = ValueTypeScanner.scanTimestamp("2024-03-01T10:15:00.123456", null);
      assertEquals(DataType.Timestamp, stamp.type);
      assertEquals(6, stamp.scale);
      // A timestamp with a space separator and no seconds is still accepted, but one ending in a
      // colon is not.
      assertEquals(DataType.Timestamp, ValueTypeScanner.scanTimestamp("2024-03-01 10:15", null).type);
      assertNull(ValueTypeScanner.scanTimestamp("2024-03-01T10:15:", null));
      assertNull(ValueTypeScanner.scanTimestamp("2024-03-01T10:", null));
      assertNull(ValueTypeScanner.scanTimestamp("2024-02-30T10:15:00", null));
   }

   @Test
   void numbersTakeTheNarrowestTypeWithPrecisionAndScale()
   {
      // -2147483648 is Integer.MIN_VALUE and still fits Integer. 2147483648 is one above
      // Integer.MAX_VALUE, so it becomes BigInt with precision 10, its digit count.
      assertEquals(DataType.Integer, ValueTypeScanner.scanNumber("-2147483648").type);
      TypeInfo big = ValueTypeScanner.scanNumber("2147483648");
      assertEquals(DataType.BigInt, big.type);
      assertEquals(10, big.precision);
      // This is Long.MAX_VALUE plus one, which no longer fits BigInt.
      assertEquals(DataType.Decimal, ValueTypeScanner.scanNumber("9223372036854775808").type);
      // The sign is not counted and the trailing zero is kept, giving precision 4 and scale 2.
      TypeInfo real = ValueTypeScanner.scanNumber("-12.50");
      assertEquals(DataType.Double, real.type);
      assertEquals(4, real.precision);
      assertEquals(2, real.scale);
      // An exponent form such as 1.5e2 reports scale 0. A leading plus sign, and an exponent with
      // no digits, are not taken as numbers.
      assertEquals(0, ValueTypeScanner.scanNumber("1.5e2").scale);
      assertNull(ValueTypeScanner.scanNumber("+1"));
      assertNull(ValueTypeScanner.scanNumber("1e"));
   }
}
