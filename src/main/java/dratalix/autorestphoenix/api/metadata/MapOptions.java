package dratalix.autorestphoenix.api.metadata;

/**
 * Options of a relationship whose target table was cut from a complex field (its catalog).
 */
public class MapOptions extends Options
{
  MetaComplex catalog;

  public MapOptions(DefinitionBase definition, int slots)
  {
    super(definition, slots);
  }

  public MetaComplex getCatalog()
  {
    return this.catalog;
  }
}
