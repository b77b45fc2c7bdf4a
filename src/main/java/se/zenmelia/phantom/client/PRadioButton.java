package se.zenmelia.phantom.client;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.DefaultButtonModel;
import javax.swing.JRadioButton;

/**
 * A radio button of a RadioGroup. Its control hears 4 when the user's selection changes the
 * button's state (the button that is deselected hears it too) and 5 for the click's action.
 * Selections made by the program are not reported.
 */
class PRadioButton extends JRadioButton implements ItemListener, ActionListener
{
	private UserEventListener control;

	/**
	 * @param defaultSelected the server's default-selected mark; the selection itself is given
	 *                        by RadioGroup.setButtonState
	 */
	PRadioButton(String text, boolean selected, boolean enabled, boolean defaultSelected)
	{
		super(text, selected);
		setEnabled(enabled);
		addItemListener(this);
		addActionListener(this);
	}

	void setControl(UserEventListener control)
	{
		this.control = control;
	}

	/**
	 * Selects or deselects this button; the group deselects the others.
	 *
	 * @param notify true when the change counts as the user's
	 */
	void select(boolean selected, boolean notify)
	{
		RadioGroup group = getGroup();
		group.programmatic = !notify;
		setSelected(selected);
		group.programmatic = false;
	}

	private RadioGroup getGroup()
	{
		return (RadioGroup)((DefaultButtonModel)getModel()).getGroup();
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		if(control != null && !getGroup().programmatic)
			control.notifyUserEvent(4);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(control != null)
			control.notifyUserEvent(5);
	}
}
