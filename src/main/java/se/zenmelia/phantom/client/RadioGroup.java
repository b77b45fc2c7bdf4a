package se.zenmelia.phantom.client;

import javax.swing.ButtonGroup;

/**
 * The radio buttons of one group on a panel: at most one of them is selected.
 */
class RadioGroup extends ButtonGroup
{
	/** Set while the server's state is applied, so no button reports it as the user's. */
	boolean programmatic;

	/**
	 * Applies the server's state of one button. Deselecting the selected button leaves the group
	 * without a selection.
	 *
	 * @param groupLeader the first button of the group; the group needs nothing more from it
	 */
	void setButtonState(PRadioButton b, boolean selected, boolean groupLeader)
	{
		if(selected)
			b.select(true, false);
		else if(b.isSelected())
		{
			programmatic = true;
			clearSelection();
			programmatic = false;
		}
	}

	/** The focus needs no bookkeeping: arrow keys move it and select through click(). */
	void setFocusedButton(PRadioButton b)
	{
	}
}
