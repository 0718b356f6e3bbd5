package dratalix.autorestphoenix.sql;

/**
 * A schema map that cannot be read or matched to the metadata it describes.
 */
public class MappingException extends SqlException
{
   private static final long serialVersionUID = 1L;

   public MappingException(String message)
   {
      super(null, message, "HY000", 0);
   }
}
