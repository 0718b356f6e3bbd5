package dratalix.jdbc.autorestbase;

/**
 * Whatever receives resolved connection settings one by one (the property map of a connection).
 */
public interface ConnectionTarget
{
   /** Sets one setting; a null value removes it. */
   void applySetting(String key, String value);
}
