package com.zalvovo.app.utils.comparators;

import com.zalvovo.app.initialisation.Directory;
import com.zalvovo.app.initialisation.Folder;
import com.zalvovo.app.initialisation.OrderBy;
import com.zalvovo.app.persistance.model.Metadata;

import java.io.File;
import java.util.Comparator;

public class ItemComparator implements Comparator<Object> {

  private OrderBy orderBy;

  public ItemComparator(OrderBy orderBy) {
    this.orderBy = orderBy;
  }

  /**
   * Directories and Folders come first and keep their order among themselves. Files come next
   * and are ordered by path among themselves. Two Metadata items use the configured order. Any
   * other non-Metadata lhs gives 1.
   */
  @Override
  public int compare(Object lhs, Object rhs) {
    int result = -1;

    if (lhs instanceof Directory || rhs instanceof Directory || lhs instanceof Folder
        || rhs instanceof Folder) {
      result = Boolean.compare(rhs instanceof Directory || rhs instanceof Folder,
          lhs instanceof Directory || lhs instanceof Folder);
    } else if (lhs instanceof File && rhs instanceof File) {
      result =
          ((File) lhs).compareTo((File) rhs);
    } else if (lhs instanceof File) {
      result = -1;
    } else if (rhs instanceof File) {
      result = 1;
    } else if (lhs instanceof Metadata && rhs instanceof Metadata) {
      result = new MetadataItemChainedComparator(orderBy).compare(
          (Metadata) lhs, (Metadata) rhs);
    } else if (!(lhs instanceof Metadata)) {
      result = 1;
    }

    return result;
  }
}
