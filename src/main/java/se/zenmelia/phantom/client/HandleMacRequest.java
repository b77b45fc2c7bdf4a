/*
 * Callback for About and Quit requests from the platform layer, with request codes and result
 * codes.
 */
package se.zenmelia.phantom.client;

public interface HandleMacRequest {
	public static final int REQ_ABOUT = 1;
	public static final int REQ_QUIT = 1 << 15;
	public static final int RC_QUIT_OK = 0;
	public static final int RC_QUIT_CANCEL = 1;
	public static final int RC_QUIT_IN_PROGRESS = 2;
	public static final int RC_OK = 0;
	public static final int RC_ERROR = -1;
	
	public int handleRequest(int req, PlafMac plaf);
}
