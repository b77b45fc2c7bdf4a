package se.zenmelia.phantom.client;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JOptionPane;
import javax.swing.text.JTextComponent;

import se.zenmelia.phantom.common.Transaction;

/**
 * Filters the keys typed into an entry field, spin button, combo box, multi-line edit or list
 * cell editor, and checks the text when the control loses the focus.
 * <p>
 * Data format of the key mode, read by the Transaction constructor and by readUpdate:
 *
 * <pre>
 * Index	Type	Name
 * 0		Byte	Key mode, bits:
 * 				0x10 upper case: typed letters and checked text become upper case.
 * 				0x80 auto mode: text longer than the maximum length is cut when
 * 				     checked, rather than reported as an error.
 * 				Other bits are ignored.
 * </pre>
 * The int constructors take the same key mode. A maximum length of 0 means no limit.
 */
class TextAreaKeyHandler implements KeyListener
{
	static final int UPPER_CASE = 0x10;
	static final int AUTO_MODE = 0x80;

	private final JTextComponent component;
	private int keyMode;
	/** Modes set by the control's own options; a key mode update keeps them. */
	private int forcedMode;
	private int maxLength;
	private boolean noUserInput;

	TextAreaKeyHandler(JTextComponent component, int keyMode, int maxLength)
	{
		this.component = component;
		this.keyMode = keyMode;
		this.maxLength = maxLength;
	}

	TextAreaKeyHandler(JTextComponent component, Transaction t, int maxLength)
	{
		this(component, t.readByte(), maxLength);
	}

	void readUpdate(Transaction t)
	{
		keyMode = t.readByte();
	}

	void forceUpperCase()
	{
		forcedMode |= UPPER_CASE;
	}

	void setAutoMode()
	{
		forcedMode |= AUTO_MODE;
	}

	void setMaxLength(int maxLength)
	{
		this.maxLength = maxLength;
	}

	/** Typing and deleting are refused; the control's own keys still work. */
	void disableUserInput()
	{
		noUserInput = true;
	}

	private boolean isMode(int mode)
	{
		return ((keyMode | forcedMode) & mode) != 0;
	}

	/**
	 * Checks the text the control holds when it loses the focus.
	 *
	 * @return the text, rewritten where the key mode asks for it
	 * @throws Exception when the text is longer than the maximum length outside auto mode
	 */
	String validate(String text) throws Exception
	{
		if(isMode(UPPER_CASE))
			text = text.toUpperCase();
		if(maxLength > 0 && text.length() > maxLength)
		{
			if(!isMode(AUTO_MODE))
				throw new Exception("The text is longer than " + maxLength + " characters.");
			text = text.substring(0, maxLength);
		}
		return text;
	}

	/** Shows the error of validate to the user and returns the focus to the control. */
	static void reportError(final Exception e, final Component c)
	{
		// Shown later, so the dialog does not take the focus in the middle of a focus change.
		EventQueue.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				PFocusManager.getPControl(c).getPhantomApplet().showMessageDialog(c, e.getMessage(),
						LocalizedTextStrings.get(LocalizedTextStrings.error), JOptionPane.WARNING_MESSAGE);
				c.requestFocus();
			}
		});
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		char ch = e.getKeyChar();
		// Control characters and shortcuts are left to the component.
		if(ch < ' ' || ch == KeyEvent.VK_DELETE || e.isControlDown() || e.isAltDown() || e.isMetaDown())
			return;
		if(noUserInput || (maxLength > 0 && component.getDocument().getLength()
				- (component.getSelectionEnd() - component.getSelectionStart()) >= maxLength))
		{
			e.consume();
			Toolkit.getDefaultToolkit().beep();
		}
		else if(isMode(UPPER_CASE))
			e.setKeyChar(Character.toUpperCase(ch));
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
		if(noUserInput && (e.getKeyCode() == KeyEvent.VK_BACK_SPACE || e.getKeyCode() == KeyEvent.VK_DELETE))
			e.consume();
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}
}
