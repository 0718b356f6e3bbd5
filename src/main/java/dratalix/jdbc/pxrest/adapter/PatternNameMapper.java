/*
 * Turns metadata names into column and member names: it optionally prefers the integration name,
 * then applies the extraction pattern of the RestAdapter given to withSource. The pattern is read
 * only in withSource, so that call must come before names are built; until then, or when the
 * adapter has no pattern, names pass through unchanged.
 */
package dratalix.jdbc.pxrest.adapter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.core.Strings;
import dratalix.autorestphoenix.api.metadata.DefinitionBase;
import dratalix.autorestphoenix.api.metadata.ColumnField;
import dratalix.autorestphoenix.api.metadata.MetaMapBuilder;
import dratalix.autorestphoenix.api.metadata.SchemaSource;

/**
 * Name mapper using an extraction pattern.
 */
public class PatternNameMapper extends MetaMapBuilder
{

   private Pattern namePattern = null;


   @Override
   public void beforeBuild(AbstractSession session)
   {
      // empty...
   }


   @Override
   public MetaMapBuilder withSource(SchemaSource source)
   {
      super.withSource(source);
      // The source is cast, so it must be a RestAdapter.
      namePattern = ((RestAdapter)source).getPattern();
      return this;
   }


   @Override
   protected String columnNameOf(DefinitionBase co)
   {
      return extractName(co.getName(), co.getAlias());
   }


   @Override
   protected String memberName(ColumnField f)
   {
      return extractName(f.getName(), f.getSourceName());
   }


   private final String extractName(String natName, String intName)
   {
      // prefer the integration name if enabled and present
      if (useIntegrationNames)
         natName = Strings.isBlank(intName) ? natName : intName;

      if (namePattern == null)
         return natName;

      Matcher m = namePattern.matcher(natName);
      // The pattern must match the whole name; a partial match leaves the name as it is.
      if (!m.matches())
         return natName;

      if (m.groupCount() == 1)
         return m.group(1).trim();

      // Each non-empty group is trimmed and joined with underscores: pattern (.*)-(.*) on "Foo -
      // Bar" yields "Foo " and " Bar", giving Foo_Bar.
      StringBuilder sb = new StringBuilder(natName.length());

      for (int f = 1; f <= m.groupCount(); ++f)
      {
         String group = m.group(f).trim();
         if (!group.isEmpty())
            {
               if (sb.length() > 0)
                  sb.append('_');
               sb.append(group);
            }
      }

      return sb.toString();
   }

}
