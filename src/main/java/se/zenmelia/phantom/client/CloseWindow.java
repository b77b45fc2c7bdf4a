package se.zenmelia.phantom.client;

/**
 * Callback for a user close request on a frame.
 */
interface CloseWindow {
  void onCloseWindow();
}
