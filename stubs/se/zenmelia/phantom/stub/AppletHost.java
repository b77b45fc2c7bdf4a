/*
 * Stand-in for the browser and its Java plug-in that host the client as an applet. It gives
 * Phantom its page parameters and a code base of http://127.0.0.1:<port>/ (so the client connects
 * to the stand-in server there), puts it in a window as the page would, and calls init() and
 * start(). As the plug-in does for a draggable applet, a Ctrl+drag that the applet accepts
 * (isAppletDragStart) calls appletDragStarted, and releasing the mouse calls appletDragFinished,
 * which takes the panels out of the page. Documents the applet asks the browser to show are
 * printed.
 *
 *   java -cp <jar> se.zenmelia.phantom.stub.AppletHost --port 7890 [NAME=VALUE...]
 */
package se.zenmelia.phantom.stub;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.AWTEvent;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import se.zenmelia.phantom.client.Phantom;

public class AppletHost implements AppletStub, AppletContext {
	private final URL codeBase;
	private final TreeMap<String, String> parameters = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
	private final HashMap<String, InputStream> streams = new HashMap<String, InputStream>();
	private Phantom applet;
	private boolean dragging;

	public AppletHost(int port, String[] parameters) throws Exception {
		codeBase = new URL("http://127.0.0.1:" + port + "/");
		for (String p : parameters) {
			int i = p.indexOf('=');
			this.parameters.put(p.substring(0, i), p.substring(i + 1));
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 2 || !args[0].equals("--port")) {
			System.err.println("usage: AppletHost --port N [NAME=VALUE...]");
			System.exit(2);
		}
		String[] parameters = new String[args.length - 2];
		System.arraycopy(args, 2, parameters, 0, parameters.length);
		final AppletHost host = new AppletHost(Integer.parseInt(args[1]), parameters);
		SwingUtilities.invokeAndWait(new Runnable() {
			public void run() {
				host.show();
			}
		});
	}

	/** Loads the applet into a page window, as the browser does, and starts it. */
	public Phantom show() {
		applet = new Phantom();
		applet.setStub(this);
		final JFrame page = new JFrame("Applet host: " + codeBase);
		page.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		page.getContentPane().add(applet);
		page.setSize(1024, 768);
		page.addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}
		});
		page.setVisible(true);
		Toolkit.getDefaultToolkit().addAWTEventListener(new AWTEventListener() {
			public void eventDispatched(AWTEvent event) {
				drag((MouseEvent)event);
			}
		}, AWTEvent.MOUSE_EVENT_MASK | AWTEvent.MOUSE_MOTION_EVENT_MASK);
		applet.init();
		applet.start();
		return applet;
	}

	private void drag(MouseEvent e) {
		if (!SwingUtilities.isDescendingFrom(e.getComponent(), applet)) {
			return;
		}
		if (!dragging && e.getID() == MouseEvent.MOUSE_DRAGGED && applet.isAppletDragStart(e)) {
			dragging = true;
			applet.appletDragStarted();
		} else if (dragging && e.getID() == MouseEvent.MOUSE_RELEASED) {
			dragging = false;
			applet.appletDragFinished();
		}
	}

	public boolean isActive() {
		return applet != null;
	}

	public URL getDocumentBase() {
		return codeBase;
	}

	public URL getCodeBase() {
		return codeBase;
	}

	public String getParameter(String name) {
		return parameters.get(name);
	}

	public AppletContext getAppletContext() {
		return this;
	}

	public void appletResize(int width, int height) {
	}

	public AudioClip getAudioClip(URL url) {
		return Applet.newAudioClip(url);
	}

	public Image getImage(URL url) {
		return Toolkit.getDefaultToolkit().getImage(url);
	}

	public Applet getApplet(String name) {
		return applet;
	}

	public Enumeration<Applet> getApplets() {
		return Collections.enumeration(Collections.<Applet>singletonList(applet));
	}

	public void showDocument(URL url) {
		showDocument(url, "_self");
	}

	public void showDocument(URL url, String target) {
		System.out.println("browser would show " + url + " in " + target);
	}

	public void showStatus(String status) {
		System.out.println("status: " + status);
	}

	public void setStream(String key, InputStream stream) {
		streams.put(key, stream);
	}

	public InputStream getStream(String key) {
		return streams.get(key);
	}

	public Iterator<String> getStreamKeys() {
		return streams.keySet().iterator();
	}
}
