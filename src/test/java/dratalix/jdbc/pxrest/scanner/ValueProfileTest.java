/*
 * Records texts or scalars into ValueProfile objects and splits toStatsString on commas into
 * entries such as stamp=2 or scale=3. The tests check counts and fraction scales after a merge,
 * and the precision and scale of numbers.
 */
package dratalix.jdbc.pxrest.scanner;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

/** What a sampled field records: the widest scale seen, also when two profiles are merged. */
class ValueProfileTest
{
   private static ValueProfile profile(String... texts)
   {
      ValueProfile profile = new ValueProfile("f", (TypeMappingOptions) null);
      for (String text : texts)
         profile.recordString(text);
      return profile;
   }

   private static List<String> stats(ValueProfile profile)
   {
      return Arrays.asList(profile.toStatsString().toString().split(","));
   }

   @Test
   void scalesAreTheWidestSeenNotTheirSum()
   {
      ValueProfile a = profile("2024-03-01T10:15:00.123", "10:15:30.12");
      a.merge(profile("2024-03-02T08:00:00.123456", "08:00:00.5"));
      List<String> merged = stats(a);
      // The timestamps have 3 and 6 fraction digits, so the merged scale is 6, not 9. The times
      // have 2 and 1 digits, giving 2. Each kind was seen twice, hence stamp=2 and time=2.
      assertTrue(merged.containsAll(List.of("stamp=2", "#stamp=6", "time=2", "#time=2")), merged.toString());
      ValueProfile n = new ValueProfile("n", (TypeMappingOptions) null);
      // 12.50 has 4 digits with scale 2 and 3.125 has 4 digits with scale 3. The widest of each
      // gives precision 4 and scale 3, and double=2 counts both values.
      n.recordScalar("12.50");
      n.recordScalar("3.125");
      List<String> numbers = stats(n);
      assertTrue(numbers.containsAll(List.of("double=2", "precision=4", "scale=3")), numbers.toString());
   }
}
