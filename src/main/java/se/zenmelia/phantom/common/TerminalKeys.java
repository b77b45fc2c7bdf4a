package se.zenmelia.phantom.common;

/**
 * Marks a handler of the terminal's function codes (see KeyHandler.handleKey); no member is
 * needed, since the codes are used as plain numbers.
 */
public interface TerminalKeys {
}
