package dratalix.autorestphoenix.api.type;

/**
 * The value types of the driver. Each constant carries a family code: 'c' character, 'x' binary,
 * 'n' numeric, 'b' boolean, 't' date/time, 'g' GUID, 'v' interval, '0' null, and an upper-case
 * letter for each composite type. Within a family the rank orders the types from narrow to wide.
 */
public enum DataType
{
   Null('0', 0), Simple('b', 0), Boolean('b', 0), Bit('b', 0),
   TinyInt('n', 1), SmallInt('n', 2), Integer('n', 3), BigInt('n', 4), Decimal('n', 5), Numeric('n', 5),
   Real('n', 6), Float('n', 7), Double('n', 8),
   Char('c', 1), VarChar('c', 2), NVarChar('c', 2), VarCharIgnoreCase('c', 2), LongVarChar('c', 3), Clob('c', 4),
   Binary('x', 1), VarBinary('x', 2), LongVarBinary('x', 3), Blob('x', 4),
   GUID('g', 0),
   Time('t', 1), TimeWithTimeZone('t', 1), Date('t', 2), Timestamp('t', 3), TimestampWithTimeZone('t', 3),
   IntervalYear('v', 0), IntervalYearToMonth('v', 0), IntervalMonth('v', 0), IntervalDay('v', 0),
   IntervalDayToHour('v', 0), IntervalDayToMinute('v', 0), IntervalDayToSecond('v', 0), IntervalHour('v', 0),
   IntervalHourToMinute('v', 0), IntervalHourToSecond('v', 0), IntervalMinute('v', 0),
   IntervalMinuteToSecond('v', 0), IntervalSecond('v', 0),
   Position('n', 3),
   List('L', 0), Set('S', 0), Map('M', 0), Row('R', 0), Tuple('T', 0), UDT('U', 0), Variant('V', 0);

   /** Number of types; the codes below index values(). */
   public static final int TYPE_COUNT = values().length;
   public static final int MAP_CODE = Map.ordinal();
   public static final int LIST_CODE = List.ordinal();
   public static final int TUPLE_CODE = Tuple.ordinal();
   public static final int UDT_CODE = UDT.ordinal();
   public static final int SET_CODE = Set.ordinal();
   public static final int VARIANT_CODE = Variant.ordinal();

   /** Member name of the single element of a list, set or JSONified composite. */
   public static final String ELEMENT = "ELEMENT";
   /** Member name looked up first when a composite changes kind. */
   public static final String DEFAULT_KIND = ELEMENT;

   private final char code;
   private final int rank;

   DataType(char code, int rank)
   {
      this.code = code;
      this.rank = rank;
   }

   /**
    * The family code: 'c' for the character types, 'x' for the binary types.
    */
   public char typeCode()
   {
      return code;
   }

   public boolean isComposite()
   {
      return java.lang.Character.isUpperCase(code);
   }

   /**
    * The narrowest type that holds values of both types. Null is the identity; two types of one
    * family give the wider one (a date and a time give a timestamp, a zone is kept); mixed
    * families give the character type of the pair, else VarChar.
    */
   public static DataType combine(DataType a, DataType b)
   {
      if (a == null || a == Null || a == b)
         return b == null ? a : b;
      if (b == null || b == Null)
         return a;
      if (a.code == b.code) {
         if (a.code == 't' && a.rank != b.rank) {
            boolean zone = a.name().endsWith("TimeZone") || b.name().endsWith("TimeZone");
            return zone ? TimestampWithTimeZone : Timestamp;
         }
         if (a.code == 't')
            return a.name().endsWith("TimeZone") ? a : b;
         return b.rank > a.rank ? b : a;
      }
      if (a.code == 'c')
         return a;
      return b.code == 'c' ? b : VarChar;
   }
}
