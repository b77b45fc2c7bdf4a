package zenterix;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;

import javax.swing.Timer;

import se.zenmelia.phantom.client.AEvent;
import se.zenmelia.phantom.client.CUserWindow;
import se.zenmelia.phantom.client.PJUserWindow;
import se.zenmelia.phantom.client.Plaf;
import se.zenmelia.phantom.client.SessionManager;
import se.zenmelia.phantom.client.TunnelPort;
import se.zenmelia.phantom.common.Transaction;

/**
 * A user window that is able to give access to JMX RMI thru proxies.
 * <p>
 * Data format when update transaction is fired Server to Client:
 * 
 * <pre>
 * Index	Type						Name
 * 0		String						Operation
 *										"+number": Create tunnel to localhost:number
 *										"-number": Close tunnel on port number
 *										"=": Send tunnel configuration
 * </pre>
 * 
 * <p>
 * Data format when update transaction is fired Client to Server,
 * a sequence of commands:
 * 
 * <pre>
 * Type		Name
 * Byte		Window command,
 * 			0 - Result from tunnel open/close, String follows,
 * 			    error string, empty if OK.
 * 			1 - Tunnel settings, Unsigned number of tunnels follows,
 * 			    then for each tunnel Unsigned port and String destination.
 * 			200 - Path to VisualVM, String follows.
 * 			201 - Path to JConsole, String follows.
 * 			254 - Timer refresh.
 * 			255 - End of commands.
 * </pre>
 */
public class RCONSOLE_JMXRMI extends PJUserWindow implements ActionListener
{
	private final CUserWindow userWindow;
	private final SessionManager sessionManager;
	private boolean disposed;
	private javax.swing.Timer timer;
	/**
	 * Set by update() and actionPerformed(), then cleared by issueUpdate() once written, so each
	 * result, tunnel list and refresh goes out exactly once.
	 */
	private boolean tunnelsChanged, resultPending, refreshPending;
	private String tunnelError = "";
	private String visualVmPath, jConsolePath;

	/**
	 * Default constructor
	 * 
	 * @param userWindow window component
	 * @param tag content
	 */
	public RCONSOLE_JMXRMI(CUserWindow userWindow, byte[] tag)
	{
		super(userWindow, tag);
		this.userWindow = userWindow;
		sessionManager = userWindow.getSessionManager();
	}

	@Override
	public void dispose()
	{
		disposed = true;
		if (timer != null)
		{
			timer.stop();
		}
		for (TunnelPort tunnelPort : sessionManager.getTunnels())
		{
			try
			{
				sessionManager.closeTunnel(tunnelPort.port);
			}
			catch (IOException ioex)
			{
				sessionManager.getPhantomApplet().logEvent("JCONSOLE: Failed closing tunnel: " + ioex);
			}
		}
	}

	@Override
	public void create(Transaction trans)
	{
		update(trans);
		// Each tick runs actionPerformed(), which queues a 254 refresh command; the interval is
		// 20000 ms.
		timer = new Timer(20000, this);
		timer.start();

		// Locate Java monitoring tools
		if (Plaf.isWindows())
		{
			locateTools();
		}
	}

	@Override
	public void issueUpdate(Transaction trans)
	{
		// After dispose nothing is appended, not even the 255 end marker.
		if (disposed)
		{
			return;
		}
		// The 255 end marker is written only when at least one command precedes it; otherwise the
		// transaction stays empty.
		boolean reqend = false;
		if (resultPending)
		{
			reqend = true;
			resultPending = false;
			trans.appendByte(0);
			trans.appendString(tunnelError);
		}
		if (tunnelsChanged)
		{
			reqend = true;
			tunnelsChanged = false;
			trans.appendByte(1);
			TunnelPort[] ports = sessionManager.getTunnels();
			trans.appendUnsigned(ports.length);
			for (TunnelPort port : ports)
			{
				trans.appendUnsigned(port.port);
				trans.appendString(port.destination);
			}
		}
		if (visualVmPath != null)
		{
			reqend = true;
			trans.appendByte(200);
			trans.appendString(visualVmPath);
			// Cleared after sending, so each tool path is reported once.
			visualVmPath = null;
		}
		if (jConsolePath != null)
		{
			reqend = true;
			trans.appendByte(201);
			trans.appendString(jConsolePath);
			jConsolePath = null;
		}
		if (refreshPending)
		{
			refreshPending = false;
			reqend = true;
			trans.appendByte(254);
		}
		if (reqend)
		{
			trans.appendByte(255);
		}
	}

	@Override
	public synchronized void update(Transaction trans)
	{
		if (trans.getRemainingReadSize() > 0)
		{
			String op = trans.readString();
			if (op.startsWith("+"))
			{
				try
				{
					// Reset before the attempt so that a success reports an empty error string.
					tunnelError = "";
					op = op.substring(1);
					sessionManager.createTunnel(Integer.parseInt(op), "localhost");
				}
				catch (IOException ioex)
				{
					// op already has its sign removed here, so the message shows the bare port
					// number.
					tunnelError = "Error opening tunnel on Client, port " + op + ": " + ioex;
				}
				resultPending = true;
			}
			else if (op.startsWith("-"))
			{
				try
				{
					tunnelError = "";
					op = op.substring(1);
					sessionManager.closeTunnel(Integer.parseInt(op));
				}
				catch (IOException ioex)
				{
					tunnelError = "Error closing tunnel on Client, port " + op + ": " + ioex;
				}
				resultPending = true;
			}
			else if (op.equals("="))
			{
				tunnelsChanged = true;
			}
			else
			{
				sessionManager.getPhantomApplet().logEvent("JCONSOLE: Unknown operation " + op);
				// An unknown operation sends no event, so no result is reported back.
				return;
			}

			// Asks the host for an update; issueUpdate() then writes whatever became pending
			// above.
			AEvent.sendUserWindowEvent(userWindow, 6, false, true, null);
		}
	}

	///////////////////////////////////////////////////////////////////////////
	//
	// Java runtime monitoring tools locator
	//

	private void locateTools()
	{
		boolean doUpdate = false;
		String javaHome = System.getProperty("java.home");

		// Resolved against the parent of java.home, so the tool is found only when java.home sits
		// one level below the directory holding bin.
		File file = new File(javaHome, "..\\bin\\jconsole.exe");
		if (file.canExecute())
		{
			doUpdate = true;
			try
			{
				jConsolePath = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				// Falls back to the unresolved path, still containing "..", if canonicalization
				// fails.
				jConsolePath = file.getAbsolutePath();
			}
		}
		file = new File(javaHome, "..\\bin\\jvisualvm.exe");
		if (file.canExecute())
		{
			doUpdate = true;
			try
			{
				visualVmPath = file.getCanonicalPath();
			}
			catch (IOException e)
			{
				visualVmPath = file.getAbsolutePath();
			}
		}

		if (doUpdate)
		{
			// Event 6 must be connected, otherwise this returns null and the paths stay pending
			// until the next issueUpdate().
			AEvent event = AEvent.createControlEvent(userWindow, 0, 6);
			if (event != null)
			{
				event.doLock = false;
				// Queued on the EventQueue because create() has not returned yet.
				event.doRunLater = true;
				event.issueEvent();
			}
		}
	}

	@Override
	public void actionPerformed(ActionEvent ae)
	{
		refreshPending = true;
		AEvent.sendUserWindowEvent(userWindow, 6, false, true, null);
	}
}
