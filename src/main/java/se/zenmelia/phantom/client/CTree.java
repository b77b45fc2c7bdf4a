package se.zenmelia.phantom.client;

import java.awt.Container;
import java.util.ArrayList;

import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import se.zenmelia.phantom.common.Transaction;

/**
 * Tree control (type 18). The nodes are numbered in pre-order from 0.
 * <p>
 * Data format of create, after the common control data:
 * <pre>
 * Index	Type	Name
 * 0		UShort	Number of nodes, all levels counted
 * 2		..	The nodes in pre-order, each directly followed by its children:
 * 			String	Text
 * 			UShort	Number of direct children
 * 			Byte	Flags: 1 expanded, 2 selected
 * </pre>
 * Data format of update, after the common control update:
 * <pre>
 * 0		Byte	0 nothing follows, 1 the nodes follow as in create,
 * 				2 a Short follows: the selected node, -1 for none
 * </pre>
 * Data sent to the server with an action when the user changed the selection:
 * <pre>
 * 0		Short	Control index
 * 2		Short	Selected node, -1 for none
 * </pre>
 * A selection by the user raises event 1 (change) when it is connected.
 */
class CTree extends PControl implements TreeSelectionListener {
	private final JTree tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));
	private final ArrayList<DefaultMutableTreeNode> nodes = new ArrayList<DefaultMutableTreeNode>();
	/** Selected node as last known by the server. */
	private int sentSelection = -1;
	private boolean settingSelection;

	@Override
	void create(PPanel panel, int flags, Container container, Transaction trans, int controlIndex) {
		super.create(panel, flags, container, trans, controlIndex);
		tree.setRootVisible(false);
		tree.setShowsRootHandles(true);
		readNodes(trans);
		tree.addTreeSelectionListener(this);
		addControl(new JScrollPane(tree));
	}

	private void readNodes(Transaction trans) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		nodes.clear();
		int count = trans.readUShort();
		ArrayList<Integer> expanded = new ArrayList<Integer>();
		int selected = -1;
		// The open nodes, from the root down, with the number of children each still expects
		ArrayList<DefaultMutableTreeNode> open = new ArrayList<DefaultMutableTreeNode>();
		ArrayList<Integer> remaining = new ArrayList<Integer>();
		open.add(root);
		remaining.add(Integer.MAX_VALUE);
		for (int i = 0; i < count; i++) {
			DefaultMutableTreeNode node = new DefaultMutableTreeNode(trans.readString());
			int children = trans.readUShort();
			int nodeFlags = trans.readByte();
			int last = open.size() - 1;
			open.get(last).add(node);
			remaining.set(last, remaining.get(last) - 1);
			nodes.add(node);
			if ((nodeFlags & 1) != 0) {
				expanded.add(i);
			}
			if ((nodeFlags & 2) != 0) {
				selected = i;
			}
			if (children > 0) {
				open.add(node);
				remaining.add(children);
			}
			while (open.size() > 1 && remaining.get(open.size() - 1) == 0) {
				open.remove(open.size() - 1);
				remaining.remove(remaining.size() - 1);
			}
		}
		settingSelection = true;
		((DefaultTreeModel) tree.getModel()).setRoot(root);
		for (int i : expanded) {
			tree.expandPath(new TreePath(nodes.get(i).getPath()));
		}
		select(selected);
		settingSelection = false;
	}

	private void select(int index) {
		settingSelection = true;
		if (index >= 0 && index < nodes.size()) {
			tree.setSelectionPath(new TreePath(nodes.get(index).getPath()));
		} else {
			tree.clearSelection();
		}
		sentSelection = getSelectedNode();
		settingSelection = false;
	}

	private int getSelectedNode() {
		TreePath path = tree.getSelectionPath();
		return path == null ? -1 : nodes.indexOf(path.getLastPathComponent());
	}

	@Override
	void update(Transaction trans) {
		super.update(trans);
		int kind = trans.readByte();
		if (kind == 1) {
			readNodes(trans);
		} else if (kind == 2) {
			select(trans.readShort());
		}
	}

	@Override
	void issueUpdate(Transaction trans, AEvent event) {
		int selected = getSelectedNode();
		if (selected != sentSelection) {
			trans.appendShort(getIndex());
			trans.appendShort(selected);
			sentSelection = selected;
		}
	}

	@Override
	public void valueChanged(TreeSelectionEvent e) {
		if (!settingSelection && !isServerUpdate) {
			AEvent.sendControlEvent(this, 1, 1);
		}
	}
}
