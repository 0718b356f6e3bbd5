package dratalix.autorestphoenix.sql.types;

import java.math.BigDecimal;

/**
 * The bounds of the SQL integer types as decimals, for range checks before narrowing.
 */
public final class SqlLimits
{
   public static final BigDecimal INT_MAX_DECIMAL = BigDecimal.valueOf(Integer.MAX_VALUE);
   public static final BigDecimal INT_MIN_DECIMAL = BigDecimal.valueOf(Integer.MIN_VALUE);
   public static final BigDecimal LONG_MAX_DECIMAL = BigDecimal.valueOf(Long.MAX_VALUE);
   public static final BigDecimal LONG_MIN_DECIMAL = BigDecimal.valueOf(Long.MIN_VALUE);

   private SqlLimits()
   {
   }
}
