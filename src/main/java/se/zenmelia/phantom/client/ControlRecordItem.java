package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * A child of a ControlRecord. As the axis record of a business graph, the
 * children are the category labels, in category order.
 * <pre>
 * Index	Type	Name
 * 0		String	Text
 * </pre>
 */
class ControlRecordItem {
  final String text;

  ControlRecordItem(Transaction t) {
    text = t.readString();
  }
}
