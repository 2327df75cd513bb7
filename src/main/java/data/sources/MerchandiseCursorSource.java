package data.sources;

import android.content.Context;

import data.QuerySource;

/**
 * Query source of the merchandise lists: all rows of the goods list view; the lists add their
 * own constraints.
 */
public final class MerchandiseCursorSource implements QuerySource {

  public MerchandiseCursorSource(Context context) {
  }

  @Override
  public String getQueryBase() {
    return "SELECT * FROM towary_list";
  }

  @Override
  public String getQueryFilter() {
    return null;
  }
}
