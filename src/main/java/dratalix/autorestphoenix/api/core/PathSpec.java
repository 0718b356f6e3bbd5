package dratalix.autorestphoenix.api.core;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.QueryCursor;
import dratalix.autorestphoenix.api.ResultReader;
import dratalix.autorestphoenix.api.StreamingResult;

/**
 * A page of a service paged by row offset: size rows from the row rowOffset, all of them kept.
 */
public class PathSpec extends StreamingResult {
  private final int rowOffset;

  public PathSpec(AbstractSession executor, ResultReader properties, QueryCursor query, ResultPager pager, int rowOffset, int size, boolean useCache) {
    super(executor, properties, query, pager, useCache, size);
    this.rowOffset = rowOffset;
  }

  @Override
  public int getSize() {
    // The row position of the page start.
    return this.rowOffset;
  }

  @Override
  public int getOffset() {
    // The page index when pages of this size are counted from row 0.
    return super.fetchSize == 0 ? 0 : this.rowOffset / super.fetchSize;
  }

  @Override
  public int getSkipStart() {
    return 0;
  }

  @Override
  public int getVisibleSize() {
    return super.fetchSize;
  }
}
