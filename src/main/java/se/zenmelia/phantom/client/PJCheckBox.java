package se.zenmelia.phantom.client;

import java.awt.AlphaComposite;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JCheckBox;

/**
 * A check box with the server's states: 0 unchecked, 1 checked and, for a three-state box,
 * 2 undetermined (shown checked and grayed). A user click moves 0 to 1, 1 to 2 (three-state)
 * or 0, and 2 to 0. The listener hears 4 when the user changes the state and 5 for the click's
 * action; states set by the program are not reported.
 */
class PJCheckBox extends JCheckBox implements ItemListener, ActionListener
{
	private final boolean threeState;
	private int state;
	private boolean programmatic;
	private UserEventListener listener;

	PJCheckBox(String text, int state, boolean enabled, boolean threeState)
	{
		super(text);
		this.threeState = threeState;
		setEnabled(enabled);
		setSelected(state);
		addItemListener(this);
		addActionListener(this);
	}

	void addUserEventListener(UserEventListener l)
	{
		listener = l;
	}

	void setSelected(int newState)
	{
		state = threeState || newState == 0 ? newState : 1;
		programmatic = true;
		setSelected(state != 0);
		programmatic = false;
		repaint();
	}

	int getSelectionState()
	{
		return state;
	}

	@Override
	public void itemStateChanged(ItemEvent e)
	{
		if(programmatic)
			return;
		if(isSelected())
			state = 1;
		else if(threeState && state == 1)
			setSelected(2);
		else
			state = 0;
		if(listener != null)
			listener.notifyUserEvent(4);
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		if(listener != null)
			listener.notifyUserEvent(5);
	}

	@Override
	protected void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		if(state == 2)
		{
			// The undetermined state washes the checked box with the background.
			Graphics2D g2 = (Graphics2D)g.create();
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
			g2.setColor(getBackground());
			g2.fillRect(0, 0, getWidth(), getHeight());
			g2.dispose();
		}
	}
}
