package dratalix.jdbc.pxrest.adapter;

/**
 * JDBC Driver Rest Processors
 */
public enum RestProcessorType
{
  /**
   * Ordinals follow declaration order, so reordering the constants changes ordinal().
   */
  RESTY,
  ODATA2, // OData V2
  ODATA4, // OData V4
  DSO,
  SODA,
  GRAPHQL,
  OPENAPI,
  WSDL,
  JIRA
}
