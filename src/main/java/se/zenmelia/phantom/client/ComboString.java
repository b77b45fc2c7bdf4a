package se.zenmelia.phantom.client;

/**
 * One item of a combo box list. The lists are read by SessionManager.getCacheList, whose class
 * comment gives their format.
 */
class ComboString
{
	private final String text;

	ComboString(String text)
	{
		this.text = text;
	}

	/** The text shown for the item. */
	@Override
	public String toString()
	{
		return text;
	}
}
