package se.zenmelia.phantom.auth;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigInteger;
import java.net.Authenticator;
import java.net.InetAddress;
import java.net.PasswordAuthentication;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import org.junit.jupiter.api.Test;

/** The Proxy-Authorization value built from a proxy's 407 challenge, and the SOCKS logon. */
class AuthTest {
	private static String[] answer;

	private static final Auth auth = new Auth(new AuthCB() {
		public String[] getAuth(boolean isServer, boolean isProxy, String host, String scheme, String realm, String certFile, String user, String password) {
			return answer;
		}
	});

	private static Hashtable challenges(String... headers) {
		Vector<String> lines = new Vector<String>();
		lines.add("HTTP/1.1 407 Proxy Authentication Required");
		lines.addAll(Arrays.asList(headers));
		return auth.getAuthHeaderTable(lines, "127.0.0.1");
	}

	private static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.ISO_8859_1))));
	}

	@Test
	void cancelAndNoChallenge() {
		// Basic with a logon is HttpProxySocketTest's path.
		Hashtable at = challenges("Proxy-Authenticate: Basic realm=\"p\"");
		answer = null;
		assertNull(auth.getAuthString("CONNECT", "http", "127.0.0.1", 3128, "/", at, "http://127.0.0.1:3128"));
		assertNull(challenges("Via: proxy"));
	}

	@Test
	void digestIsPreferredAndAnswersTheNonce() throws Exception {
		Hashtable at = challenges("Proxy-Authenticate: Basic realm=\"p\"", "Proxy-Authenticate: Digest realm=\"p\", nonce=\"abc\", algorithm=MD5");
		answer = new String[] { "user", "secret" };
		String value = auth.getAuthString("CONNECT", "http", "127.0.0.1", 3128, "/", at, "http://127.0.0.1:3128");
		String response = md5(md5("user:p:secret") + ":abc:" + md5("CONNECT:/"));
		assertTrue(value.startsWith("Digest "), value);
		assertTrue(value.contains("response=\"" + response + "\""), value);
	}

	@Test
	void socksAsksTheCallback() {
		// As the JDK's SOCKS client asks.
		answer = new String[] { "alice", "secret" };
		PasswordAuthentication pa = Authenticator.requestPasswordAuthentication("127.0.0.1", InetAddress.getLoopbackAddress(), 1080, "SOCKS5", "SOCKS authentication", null);
		assertEquals("alice", pa.getUserName());
		assertArrayEquals("secret".toCharArray(), pa.getPassword());
		answer = null;
		assertNull(Authenticator.requestPasswordAuthentication("127.0.0.1", InetAddress.getLoopbackAddress(), 1080, "SOCKS5", "SOCKS authentication", null));
	}
}
