package se.zenmelia.phantom.common;

/**
 * Receiver of console log lines (implemented by Phantom, used by ControlPanel).
 */
public interface ILogConsole {
  void logConsole(String text);
}
