package se.zenmelia.phantom.client;

/**
 * Receives the user events a control component raises: 1 value changed by the user,
 * 4 check or radio state toggled, 5 check or radio action, 6 combo box selection.
 */
public interface UserEventListener
{
	void notifyUserEvent(int code);
}
