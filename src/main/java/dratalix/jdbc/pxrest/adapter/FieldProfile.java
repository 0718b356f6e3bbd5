package dratalix.jdbc.pxrest.adapter;

/**
 * What a sampled field tells about itself: its name, the label (source name or path) it was read
 * under, and how many string values were seen.
 */
public interface FieldProfile
{
   String getName();

   String getLabel();

   int getStringCount();
}
