/*
 * Orders two Metadata objects by a chain of item and direction pairs taken from an OrderBy: the
 * first pair whose values differ decides, and 0 is returned when every pair ties or throws.
 * PRIORITY and BADGE_IDS values compare as ints, MODIFIED and CREATED as values from
 * DateUtils.parse, and any other item as strings. A missing value sorts after a present one in
 * ascending order and before it in descending order.
 */
package com.zalvovo.app.utils.comparators;

import com.zalvovo.app.initialisation.OrderBy;
import com.zalvovo.app.persistance.model.Metadata;
import com.zalvovo.app.utils.DateUtils;
import com.zalvovo.app.utils.filelog.CustomLog;

import java.util.Comparator;

public class MetadataItemChainedComparator implements Comparator<Metadata> {

  private static final String TAG = MetadataItemChainedComparator.class.getSimpleName();
  private OrderBy orderBy;

  public MetadataItemChainedComparator(OrderBy orderBy) {
    this.orderBy = orderBy;
  }

  @Override
  public int compare(Metadata lhs, Metadata rhs) {
    int result = 0;
    for (OrderBy.OrderPair p : orderBy.getOrderBys()) {
      // A failing pair is logged and the next one is tried
      try {
        String[] values = getMetadataItem(lhs, rhs, p.item);

        int res = 0;
        switch (p.item) {
          case PRIORITY:
            res = compareInt(values[0], values[1]);
            break;
          case BADGE_IDS:
            res = compareInt(values[0], values[1]);
            break;
          case MODIFIED:
          case CREATED:
            res = compareDate(values[0], values[1]);
            break;
          default:
            res = compareString(values[0], values[1]);
            break;
        }

        // Ascending keeps the sign and descending flips it; priorities 3 and 5 give -1, which is
        // returned as 1 for a descending pair.
        if (res != 0) {
          return ((p.ascending) ? 1 : -1) * res;
        }
      } catch (Exception e) {
        CustomLog.e(TAG, e);
      }
    }

    return result;
  }

  private String[] getMetadataItem(Metadata lhs, Metadata rhs, Metadata.Item item) {
    return new String[] { lhs.getMetadataValue(item), rhs.getMetadataValue(item) };
  }

  /**
   * Returns 0 if both are null, 1 if only the first is null, -1 if only the second is null
   * and 2 if neither is null.
   */
  private int checkNullValues(String v1, String v2) {
    if (v1 == null && v2 == null) {
      return 0;
    } else if (v1 == null && v2 != null) {
      return 1;
    } else if (v1 != null && v2 == null) {
      return -1;
    }

    return 2;
  }

  private int compareInt(String v1, String v2) {
    // 2 lies outside the -1 to 1 results, so it marks the case where both values exist and need a
    // real comparison.
    int result = checkNullValues(v1, v2);
    if (result == 2) {
      // A non-numeric value throws NumberFormatException, which compare catches and logs, then
      // moves on to the next pair.
      int vInt1 = Integer.parseInt(v1);
      int vInt2 = Integer.parseInt(v2);
      result =
          (vInt1 > vInt2) ? 1 : (vInt1 == vInt2) ? 0 : -1;
    }
    return result;
  }

  private int compareLong(String v1, String v2) {
    int result = checkNullValues(v1, v2);
    if (result == 2) {
      long vInt1 = Long.parseLong(v1);
      long vInt2 = Long.parseLong(v2);
      result =
          (vInt1 > vInt2) ? 1 : (vInt1 == vInt2) ? 0 : -1;
    }
    return result;
  }

  private int compareDate(String value1, String value2) {
    int result = checkNullValues(value1, value2);
    if (result == 2) {
      // Uses the compareTo of whatever DateUtils.parse returns; an exception from parsing ends in
      // compare's catch, which skips this pair.
      result = DateUtils.parse(value1).compareTo(DateUtils.parse(value2));
    }
    return result;
  }

  private int compareString(String v1, String v2) {
    int result = checkNullValues(v1, v2);
    if (result == 2) {
      // String.compareTo is case-sensitive and orders by UTF-16 code unit, so Zeta sorts before
      // alpha, and the result can be any int rather than just -1, 0 or 1.
      result = v1.compareTo(v2);
    }
    return result;
  }


}
