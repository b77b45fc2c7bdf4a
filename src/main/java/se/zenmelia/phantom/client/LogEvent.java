package se.zenmelia.phantom.client;

/**
 * Logging callback (implemented by Phantom).
 */
public interface LogEvent {
  void logEvent(String msg);

  void logInternalProgramError(String msg, Throwable t);
}
