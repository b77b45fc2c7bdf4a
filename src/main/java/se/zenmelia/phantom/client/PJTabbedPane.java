package se.zenmelia.phantom.client;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTabbedPane;
import javax.swing.plaf.basic.BasicArrowButton;

/**
 * The tabbed pane of a notebook. Its title colour and the look of its tabs are kept by the
 * controller, also after a change of look and feel.
 */
class PJTabbedPane extends JTabbedPane
{
	private final INotebookController controller;

	PJTabbedPane(INotebookController controller, int tabPlacement, int tabLayoutPolicy)
	{
		super(tabPlacement, tabLayoutPolicy);
		this.controller = controller;
	}

	/**
	 * @return the index of the tab at x, y as an Integer, the scroll arrow button there, or null
	 */
	Object getPageIndexOrButton(int x, int y)
	{
		int index = indexAtLocation(x, y);
		if(index >= 0)
			return Integer.valueOf(index);
		Component c = getComponentAt(x, y);
		return c instanceof BasicArrowButton ? c : null;
	}

	@Override
	public void setForeground(Color c)
	{
		super.setForeground(c);
		// The look and feel sets the colour while the pane is built, before the controller is known.
		if(controller != null)
			controller.setForeground(c);
	}

	@Override
	public void updateUI()
	{
		super.updateUI();
		if(controller != null)
			controller.updateTabsLook();
	}
}
