package dratalix.autorestutil;

/**
 *
 * Holds a revision footprint string. 
 *
 */
@SuppressWarnings("unused") 
public class RevisionMarker
{
   /**
    * Private and never read; the class only carries this revision text.
    */
   private static String footprint = "$Revision: #1 $";
   
}
