package se.zenmelia.phantom.client;

import se.zenmelia.phantom.common.Transaction;

/**
 * Title of a business graph, drawn centred above it.
 * <pre>
 * Index	Type	Name
 * 0		String	Title, empty for none
 * </pre>
 */
class GraphTitle {
    final String text;

    GraphTitle(Transaction t) {
        text = t.readString();
    }
}
