/*
 * Turns a space-separated ordering string into an ordered list of field and direction pairs for
 * sorting metadata. Each token is matched against fixed names such as "titleAscending"; pairs keep
 * token order, so the first token is the primary sort key.
 */
package com.zalvovo.app.initialisation;

import android.text.TextUtils;

import com.zalvovo.app.persistance.model.Metadata;

import java.util.ArrayList;
import java.util.List;

public class OrderBy {

	private List<OrderPair> orderBys = new ArrayList<>();

	public OrderBy(String ordering) {
		// If the orderby string is empty order after modified ascending
		if (TextUtils.isEmpty(ordering)) {
			addItem(Metadata.Item.MODIFIED, true);
		}
		// A single token selects exactly one ordering
		else if (!ordering.contains(" ")) {
			addItem(OrderByEnum.getOrderBy(ordering));

		} else {
			// "priorityDescending titleAscending" gives [PRIORITY descending, TITLE ascending], in
			// that order.
			String[] orderingStrings = ordering.split(" ");
			for (String orderingElem : orderingStrings) {
				addItem(OrderByEnum.getOrderBy(orderingElem));

			}
		}
	}

	/**
	 * Public so callers can append more sort keys after construction.
	 */
	public void addItem(Metadata.Item item, boolean ascending) {
		addItem(new OrderPair(item, ascending));
	}

	private void addItem(OrderPair orderBy) {
		orderBys.add(orderBy);
	}

	public List<OrderPair> getOrderBys() {
		// Returns the live list, so changes made by the caller affect this object.
		return orderBys;
	}

	private enum OrderByEnum {
		DATE_ASCENDING("dateAscending", Metadata.Item.MODIFIED, true), DATE_DECENDING("dateDescending", Metadata.Item.MODIFIED,
				false), PRIORITY_ASCENDING("priorityAscending", Metadata.Item.PRIORITY, true), PRIORITY_DECENDING(
				"priorityDescending", Metadata.Item.PRIORITY, false), TITLE_ASCENDING("titleAscending", Metadata.Item.TITLE,
				true), TITLE_DECENDING("titleDescending", Metadata.Item.TITLE, false);

		String name;
		boolean ascending;
		Metadata.Item item;

		OrderByEnum(String string, Metadata.Item item, boolean ascending) {
			name = string;
			this.item = item;
			this.ascending = ascending;
		}

		// Unknown names fall back to modified ascending
		private static OrderPair getOrderBy(String ordering) {

			for (OrderByEnum value : OrderByEnum.values()) {
				// This compares the field called name, not Enum.name(), so matching is against the
				// camel-case strings and is case-sensitive.
				if (value.name.equals(ordering)) {
					return new OrderPair(value.item, value.ascending);
				}
			}
			return new OrderPair(Metadata.Item.MODIFIED, true);
		}
	}

	/**
	 * One sort key: the metadata field to compare and whether it sorts ascending.
	 */
	public static class OrderPair {
		public Metadata.Item item;
		public boolean ascending = true;

		public OrderPair(Metadata.Item item, boolean ascending) {
			this.item = item;
			this.ascending = ascending;
		}
	}
}
