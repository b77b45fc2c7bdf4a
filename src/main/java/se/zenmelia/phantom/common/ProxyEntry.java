/*
 * Pairs a host string with a java.net.Proxy in package-visible fields.
 */
package se.zenmelia.phantom.common;

import java.net.Proxy;

class ProxyEntry {
  String host;
  Proxy proxy;
}
