package dratalix.autorestphoenix.api.core;

/**
 * How a service pages its rows: not at all, by row offset, by page number or by a next-page token.
 */
public enum PagingMode {
   NONE,
   OFFSET,
   PAGE,
   TOKEN
}
