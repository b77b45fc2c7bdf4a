package zenterix;

import java.awt.BorderLayout;
import java.awt.EventQueue;

import javax.swing.JProgressBar;

import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.common.Transaction;

/**
 * Progress bar.
 * <p>
 * Data format when create call or update transaction is fired from Server to Client:
 * <p>
 * 
 * <pre>
 * Index	Type	Name
 * 0		Signed	Progress bar value. A negative value sets the bar to
 * 				indeterminate mode, otherwise the value is set on the
 * 				bar, range 0 to 10000.
 * 
 * </pre>
 */
public class RCONSOLE_PROGRESSBAR extends PJUserWindow implements Runnable
{
	private final JProgressBar progressBar = new JProgressBar(0, 10000);
	/**
	 * Starts at -1 so that any non-negative first value differs and gets applied.
	 */
	private int value = -1;
	private boolean updatePending;

	/**
	 * Create progress bar
	 * 
	 * @param userWindow window component
	 * @param tag content
	 */
	public RCONSOLE_PROGRESSBAR(CUserWindow userWindow, byte[] tag)
	{
		super(userWindow, tag);
		setLayout(new BorderLayout());
		add(progressBar, BorderLayout.CENTER);
	}

	@Override
	public void create(Transaction trans)
	{
		update(trans);
	}

	@Override
	public void update(Transaction trans)
	{
		// An unchanged value causes no repaint.
		int v = trans.readSigned();
		if (v != value)
		{
			// Received an update, check if still waiting for update to refresh bar
			value = v;
			if (EventQueue.isDispatchThread())
			{
				run();
			}
			else
			{
				// At most one run() is queued at a time; it reads the latest value, so values
				// arriving in between are collapsed into one refresh.
				if (!updatePending)
				{
					// Prevent cluttering EventQueue
					updatePending = true;
					EventQueue.invokeLater(this);
				}
			}
		}
	}

	@Override
	public void run()
	{
		// Update progress bar, run thru EventQueue
		updatePending = false;
		int v = value;
		if (v < 0)
		{
			progressBar.setIndeterminate(true);
		}
		else
		{
			progressBar.setValue(v);
			progressBar.setIndeterminate(false);
		}
	}
}
