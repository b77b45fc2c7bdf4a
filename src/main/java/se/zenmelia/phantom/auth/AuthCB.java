package se.zenmelia.phantom.auth;

/**
 * Asks the user for a logon or a certificate password on behalf of Auth.
 */
public interface AuthCB {
    /**
     * Returns {user, password}, {null, password} for a certificate password (host null), or null
     * on Cancel. isServer is true for a secure connection.
     */
    String[] getAuth(boolean isServer, boolean isProxy, String host, String scheme, String realm, String certFile, String user, String password);
}
