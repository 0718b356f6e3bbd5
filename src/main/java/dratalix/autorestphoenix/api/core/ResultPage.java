package dratalix.autorestphoenix.api.core;

import java.util.ArrayList;

import dratalix.autorestphoenix.api.AbstractSession;
import dratalix.autorestphoenix.api.QueryCursor;
import dratalix.autorestphoenix.api.ResultReader;
import dratalix.autorestphoenix.api.StreamingResult;

/**
 * A server page of the given size at the given index, of which only the rows
 * after the first skipStart rows and before the last skipEnd rows are kept.
 */
public class ResultPage extends StreamingResult {
  private final int index;
  private int skipStart;
  private int skipEnd;

  public ResultPage(AbstractSession executor, ResultReader properties, QueryCursor query, ResultPager pager, int index, int size, int pageFirstRowIndex, int pageLastRowIndex, boolean useCache) {
    super(executor, properties, query, pager, useCache, size);
    this.index = index;
    // Negative skips from the pager, which occur when the window runs past the page end, count as
    // 0.
    this.skipStart = Math.max(0, pageFirstRowIndex);
    this.skipEnd = Math.max(0, pageLastRowIndex);
  }

  @Override
  public int getSize() {
    // The row position of the page start. Index 3 with fetchSize 50 gives 150.
    return index * super.fetchSize;
  }

  @Override
  public int getOffset() {
    return index;
  }

  @Override
  public int getSkipStart() {
    return this.skipStart;
  }

  @Override
  public int getVisibleSize() {
    return super.fetchSize - this.skipEnd;
  }

  public int getSkipEnd() {
    return this.skipEnd;
  }

  @Override
  public void close() {
    // After close, later fetches keep every row.
    this.skipStart = 0;
    this.skipEnd = 0;
  }

  @Override
  protected void fetchStream() throws Exception {
    super.fetchStream();
    if (this.rows != null && (this.skipStart > 0 || this.skipEnd > 0)) {
      ArrayList real = this.rows;
      // keep only the rows between skipStart and the page size minus skipEnd
      int end = Math.max(0, Math.min(real.size(), super.fetchSize - this.skipEnd));
      int start = Math.min(this.skipStart, end);
      this.rows = new ArrayList<>(real.subList(start, end));
    }
  }
}
