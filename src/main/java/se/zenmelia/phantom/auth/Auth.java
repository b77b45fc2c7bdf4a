package se.zenmelia.phantom.auth;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.Base64;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;
import java.util.Vector;

import org.apache.http.auth.ContextAwareAuthScheme;
import org.apache.http.auth.AuthenticationException;
import org.apache.http.auth.MalformedChallengeException;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.DigestScheme;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicHttpRequest;
import org.apache.http.protocol.BasicHttpContext;

/**
 * Proxy logons (Basic, Digest and SOCKS), certificate passwords and Base64. The last Auth created is the
 * one getAuth returns.
 */
public class Auth {
    private static final Properties params = new Properties();
    private static Auth instance;
    private final AuthCB cb;
    // The last logon given for each proxy URL, offered again at the next prompt.
    private final Hashtable<String, String[]> logons = new Hashtable<String, String[]>();

    public Auth(AuthCB cb) {
        this.cb = cb;
        instance = this;
        // The JDK's SOCKS client asks only the default Authenticator for a user and password.
        Authenticator.setDefault(new Authenticator() {
            protected PasswordAuthentication getPasswordAuthentication() {
                String[] logon = getLogon(getRequestingHost(), getRequestingProtocol(), getRequestingPrompt(), "socks://" + getRequestingHost() + ":" + getRequestingPort());
                return logon == null ? null : new PasswordAuthentication(logon[0], logon[1].toCharArray());
            }
        });
    }

    public static Auth getAuth() {
        return instance;
    }

    /**
     * Takes one "-Xname=value" start argument without its "-X". The values of user and password
     * fill the proxy logon prompt at first.
     */
    public static void initParams(String param) {
        int ndx = param.indexOf('=');
        if (ndx > 0)
            params.setProperty(param.substring(0, ndx).toLowerCase(Locale.ROOT), param.substring(ndx + 1));
    }

    /** Returns the password of a certificate file or key store, or null on Cancel. */
    public String getCertPW(String what) {
        String[] logon = cb.getAuth(false, false, null, null, null, what, null, null);
        return logon == null ? null : logon[1];
    }

    /**
     * Returns the Proxy-Authenticate challenges of a proxy reply keyed by the lower-case scheme
     * name, or null when there is none.
     */
    public Hashtable getAuthHeaderTable(Vector lines, String host) {
        if (lines == null)
            return null;
        Hashtable<String, String> table = new Hashtable<String, String>();
        for (int i = 1; i < lines.size(); i++) {
            String line = (String) lines.get(i);
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Proxy-Authenticate")) {
                String challenge = line.substring(colon + 1).trim();
                int space = challenge.indexOf(' ');
                table.put((space < 0 ? challenge : challenge.substring(0, space)).toLowerCase(Locale.ROOT), challenge);
            }
        }
        return table.isEmpty() ? null : table;
    }

    /**
     * Asks for a logon and returns the Proxy-Authorization value for the strongest scheme offered,
     * Digest before Basic, or null on Cancel or when neither is offered.
     */
    public String getAuthString(String method, String scheme, String host, int port, String path, Hashtable challenges, String url) {
        ContextAwareAuthScheme authScheme;
        String challenge = (String) challenges.get("digest");
        if (challenge != null) {
            authScheme = new DigestScheme();
        } else {
            challenge = (String) challenges.get("basic");
            if (challenge == null)
                return null;
            authScheme = new BasicScheme();
        }
        try {
            authScheme.processChallenge(new BasicHeader("Proxy-Authenticate", challenge));
            String[] logon = getLogon(host, authScheme.getSchemeName(), authScheme.getRealm(), url);
            if (logon == null)
                return null;
            return authScheme.authenticate(new UsernamePasswordCredentials(logon[0], logon[1]), new BasicHttpRequest(method, path), new BasicHttpContext()).getValue();
        } catch (MalformedChallengeException e) {
            return null;
        } catch (AuthenticationException e) {
            return null;
        }
    }

    /** Asks for a proxy logon, offering the last one given for url, or null on Cancel. */
    private String[] getLogon(String host, String scheme, String realm, String url) {
        String[] logon = logons.get(url);
        if (logon == null)
            logon = new String[] { params.getProperty("user"), params.getProperty("password") };
        logon = cb.getAuth(false, true, host, scheme, realm, null, logon[0], logon[1]);
        if (logon != null)
            logons.put(url, logon);
        return logon;
    }

    public static byte[] encodeBase64(byte[] data) {
        return Base64.getEncoder().encode(data);
    }

    public static byte[] decodeBase64(String text) {
        return Base64.getMimeDecoder().decode(text);
    }
}
