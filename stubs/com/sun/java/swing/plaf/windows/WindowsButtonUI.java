/*
 * Stand-in for the JDK's Windows look and feel button UI, which only Windows builds of the JDK hold
 * (in a package java.desktop does not export). It lets WindowsButtonRenderer compile on other
 * platforms; here it is the plain basic button UI, with no Windows-specific painting.
 */
package com.sun.java.swing.plaf.windows;

import javax.swing.plaf.basic.BasicButtonUI;

public class WindowsButtonUI extends BasicButtonUI {
}
