package se.zenmelia.phantom.client;

import javax.swing.AbstractButton;
import javax.swing.Icon;
import javax.swing.JButton;

/**
 * The client's push button. Under the Metal and Windows looks it is painted by
 * MetalButtonRenderer or WindowsButtonRenderer, which place the text by the server's font metrics.
 */
public class PJButton extends JButton
{
	public PJButton()
	{
	}

	/**
	 * @param noFocus true for tool buttons (bar and list page buttons), which never take the
	 *                focus from the panel's controls
	 */
	public PJButton(String text, Icon icon, boolean noFocus)
	{
		super(text, icon);
		setFocusable(!noFocus);
	}

	@Override
	public void updateUI()
	{
		if(Plaf.isMetalLF())
			setUI(new MetalButtonRenderer(FontManager.getInstance()));
		else if(Plaf.isWindowsLF())
			setUI(new WindowsButtonRenderer(FontManager.getInstance()));
		else
			super.updateUI();
	}

	/** Sets the label; the mnemonic itself is applied by Plaf.setMnemonic. */
	void setTextAndMnemonic(String text, char mnemonic)
	{
		setText(text);
	}

	/** The label text. */
	String getText2()
	{
		return getText();
	}

	/** The label text of any button. */
	static String getText2(AbstractButton b)
	{
		return b instanceof PJButton ? ((PJButton)b).getText2() : b.getText();
	}
}
