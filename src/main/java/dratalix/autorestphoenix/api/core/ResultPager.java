/*
 * Tracks what is left of a query's offset/limit window and, on each nextPage call, builds the next
 * page to fetch, then moves offset past it and takes the rows it yields off remaining. The paging
 * mode picks the path. With no paging, the whole window is returned once as one page, and only
 * when caching. With offset paging, up to one fetch size is requested at the current offset.
 * Otherwise fixed server pages are used, with rows outside the window trimmed, and while not
 * closed a smaller page size that divides the fetch size may be tried near page boundaries.
 */
package dratalix.autorestphoenix.api.core;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.OffsetLimit;
import dratalix.autorestphoenix.api.QueryCursor;
import dratalix.autorestphoenix.api.ResultReader;
import dratalix.autorestphoenix.api.StreamingResult;
import dratalix.autorestphoenix.api.query.Query;
import dratalix.autorestphoenix.api.zephyr.PagedResult;
import dratalix.autorestphoenix.api.zephyr.PagedRowReader;

/**
 * Splits the offset/limit window of a query into the pages that are
 * fetched from the server, one page per call.
 */
public class ResultPager {
  private final AbstractSession executor;
  private final ResultReader properties;
  private final QueryCursor logger;
  private int offset;
  private final PagingMode mode;
  private int remaining;
  private boolean closed;

  public ResultPager(AbstractSession executor, PagedRowReader reader, Query query, PagedResult result) {
    this(executor, query, result, reader, result.getOwnerNode().getPagingMode());
  }

  public ResultPager(AbstractSession executor, ResultReader column, Query query, QueryCursor logger) {
    this(executor, query, logger, column, (column.getOperation().getSession() == null ?
                                           PagingMode.NONE :
                                           column.getOperation().getSession().getMode()));
  }

  private ResultPager(AbstractSession executor, Query query, QueryCursor logger, ResultReader properties, PagingMode mode) {
    OffsetLimit range = query.getOffsetLimit();
    // With no offset/limit, or when resuming from a continuation, the window starts at row 0 with
    // no upper bound.
    if (range == null || query.getContinuation() != null) {
      this.offset = 0;
      this.remaining = Integer.MAX_VALUE;
    }
    else {
      this.offset = range.getOffset();
      this.remaining = range.getLimit();
    }
    this.closed = false;
    this.mode = mode;
    this.logger = logger;
    this.executor = executor;
    this.properties = properties;
  }

  public int getOffset() {
    return this.offset;
  }

  /** Stops later pages from being fitted to a smaller page size. */
  public void close() {
    this.closed = true;
  }

  /** Returns the next page, or null if there is none or it has no rows. */
  public StreamingResult nextPage(boolean useCache) {
    StreamingResult page = createPage(useCache);
    // A page with a limit of 0 counts as no more results.
    return (page != null && page.getLimit() != 0 ? page : null);
  }

  private final StreamingResult createPage(boolean useCache) {
    final int min = this.offset;
    // max is the exclusive end of the window; for example, offset 30 and remaining 20 give rows 30
    // to 49 and max 50.
    final int max = this.offset + this.remaining;
    final int fetchSize = properties.getFetchSize();

    if (mode == PagingMode.NONE) {
      if (useCache) {
        ResultPage page = new ResultPage(executor, properties, logger, this, 0, max, min, 0, useCache);
        // Marks the window as fully consumed after this single page.
        this.offset = Integer.MAX_VALUE;
        this.remaining = 0;
        return page;
      }
      else {
        return null;
      }
    }
    else if (mode == PagingMode.OFFSET) {
      // size is capped by the fetch size and the remaining rows
      int size = Math.min(fetchSize, this.remaining);
      StreamingResult page = new PathSpec(executor, properties, logger, this, min, size, useCache);
      // The window advances by the page's own limit, not by the requested size.
      this.offset += page.getLimit();
      this.remaining -= page.getLimit();
      return page;
    }

    // the whole window fits in the first page
    if (max <= fetchSize && !this.closed) {
      // Page 0 of size max with min rows skipped at the front covers the window; for example,
      // offset 10, remaining 20 and fetch size 50 keep rows 10 to 29.
      ResultPage page = new ResultPage(executor, properties, logger, this, 0, max, min, 0, useCache);
      this.offset += this.remaining;
      this.remaining = 0;
      return page;
    }

    // Starting in the upper half of a page: look for a smaller page size that
    // divides the fetch size and whose page ends at the same boundary.
    int boundary = (min / fetchSize) * fetchSize + fetchSize;
    // For example, with fetch size 50, offset 80 and remaining 50, the boundary is 100. Sizes 1,
    // 2, 5 and 10 give pages ending at 81, 82, 85 and 90, but size 25 gives page 3 (rows 75 to
    // 99). That page skips 5 rows at the start and none at the end, since 100-130 is clamped to 0,
    // so offset becomes 100 and remaining becomes 30.
    if (this.offset % fetchSize >= (fetchSize >> 1) && !this.closed) {
      for (int pageIndex=1; pageIndex <= (fetchSize >> 1); pageIndex++) {
        if (properties.getFetchSize() % pageIndex == 0) {
          int prevPage = min / pageIndex;
          int sliceMin = prevPage * pageIndex;
          if (prevPage * pageIndex + pageIndex == boundary) {
            int pageLow = prevPage * pageIndex;
            int pageHigh = (prevPage + 1) * pageIndex;
            StreamingResult page = new ResultPage(executor, properties, logger, this, prevPage, pageIndex, min - pageLow, pageHigh - max, useCache);
            this.offset = pageHigh;
            this.remaining -= pageIndex - page.getSkipStart() - ((ResultPage) page).getSkipEnd();
            return page;
          }
        }
      }
    }

    int pageSize = properties.getFetchSize();
    // The page that holds min is used, skipping rows before min and after max; for example, offset
    // 60 and remaining 100 with size 50 give page 1 with skipStart 10 and skipEnd 0.
    int firstPageIndex = min / pageSize;
    int firstPageLow = firstPageIndex * pageSize;
    int firstPageHigh = firstPageIndex * pageSize + pageSize;
    StreamingResult page = new ResultPage(executor, properties, logger, this, firstPageIndex, pageSize, min - firstPageLow, firstPageHigh - max, useCache);

    // This local holds the index of the window's last row and hides the field of the same name.
    int remaining = max - 1;
    // ResultPage.getOffset returns the page index, so this is the first row of that page.
    int lastPageIndex = page.getOffset() * pageSize;
    int remainingWithinPage = remaining % pageSize;
    if (max < pageSize && remainingWithinPage <= (fetchSize >> 1) && !this.closed) {
      // the loop reuses pageSize and firstPageHigh, so the updates below follow the last size tried
      for (pageSize = 1; pageSize <= (fetchSize >> 1); pageSize++) {
        if (properties.getFetchSize() % pageSize == 0) {
          int k = remaining / pageSize;
          int partialBlockLow = k * pageSize;
          firstPageHigh = k * pageSize + pageSize;
          if (partialBlockLow == lastPageIndex && firstPageHigh >= max) {
            int pageLow = k * pageSize;
            firstPageHigh = (k + 1) * pageSize;
            page = new ResultPage(executor, properties, logger, this, k, pageSize, 0, firstPageHigh - max, useCache);
            break;
          }
        }
      }
    }

    // Offset moves to the end of the chosen page; continuing the example, offset becomes 100 and
    // remaining becomes 100 - (50 - 10 - 0) = 60.
    this.offset = firstPageHigh;
    this.remaining -= pageSize - page.getSkipStart() - ((ResultPage) page).getSkipEnd();
    return page;
  }

  public void setLimit(int limit) {
    // The limit is an absolute end row, and remaining can only shrink; for example, offset 100 and
    // limit 130 leave at most 30.
    this.remaining = Math.min(this.remaining, Math.max(0, limit - offset));
  }

  public void reset(int offset, int limit) {
    // Both values are replaced as given, without any checks.
    this.offset = offset;
    this.remaining = limit;
  }

  public void skip(int count) {
    this.offset += count;
    this.remaining -= count;
  }
}
