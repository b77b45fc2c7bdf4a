/*
 * Builds a TLS layer over an already connected plain socket from a parent SocketInterface, and
 * acts as its own trust manager. It loads client identities from PKCS#12 files and Java key
 * stores. createSocket must run first: it fills the certificate lists and trusted CA sets, builds
 * the SSLContext, wraps the parent socket and waits until the handshake listener reports
 * completion. During the handshake, checkServerTrusted decides trust from validity, chain
 * signatures, host name and trusted issuers; otherwise it asks the user, and may save the
 * certificate as a .cer file that later connections load as accepted.
 */
package se.zenmelia.phantom.client;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.swing.JOptionPane;

import se.zenmelia.phantom.auth.Auth;
import se.zenmelia.phantom.common.ControlPanel;
import se.zenmelia.phantom.common.Utilities;

/**
 * One instance serves one connection, and its certificate lists are rebuilt in each createSocket
 * call, so an acceptance for the session only lasts as long as this instance.
 */
class SslClientSocket implements HandshakeCompletedListener, HostnameVerifier, X509TrustManager, SocketInterface {

	private final Phantom phantom;
	private final SocketInterface parentSocket;
	private final URI uri;
	/**
	 * Assigned in createSocket before the handshake starts, which checkServerTrusted relies on
	 * when it reads the peer address; null until then.
	 */
	private SSLSocket sslSocket;
	private InputStream inputStream;
	private OutputStream outputStream;
	/**
	 * Set by handshakeCompleted under this object's lock; createSocket waits on that lock until
	 * the flag is set.
	 */
	private boolean handshakeDone;
	private SSLContext sslContext;
	/**
	 * Server certificates accepted without further checks: those read from the cacerts folder plus
	 * any the user accepts in the dialog.
	 */
	private ArrayList<X509Certificate> acceptedCertificates;
	/**
	 * Certificates from chains the user refused; any match makes later checks fail at once,
	 * without a dialog.
	 */
	private ArrayList<X509Certificate> rejectedCertificates;
	/**
	 * Sets of CA certificates from ControlPanel; findTrustedIssuer searches every set, while
	 * getAcceptedIssuers reports only the first.
	 */
	private HashSet<X509Certificate>[] trustedCertificates;


	/**
	 * Only stores references; no network or key work happens until createSocket.
	 */
	SslClientSocket(Phantom phantom, URI uri, SocketInterface parentSocket) {
		this.phantom = phantom;
		this.uri = uri;
		this.parentSocket = parentSocket;
	}


	@Override
	public void createSocket() throws UnknownHostException, IOException {
		try {
			// Created here because loadAcceptedServerCertificates, two lines down, adds to
			// acceptedCertificates, and checkServerTrusted reads both lists during the handshake.
			acceptedCertificates = new ArrayList<>();
			rejectedCertificates = new ArrayList<>();

			KeyStore keyStore = KeyStore.getInstance("JKS");
			keyStore.load(null, null);
			loadAcceptedServerCertificates();	// load self accepted server certs
			TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509", "SunJSSE");
			tmf.init(keyStore);
			// The instance itself is the only trust manager passed to sslContext.init, so every
			// server chain goes through checkServerTrusted.
			TrustManager[] trustManager = new TrustManager[] {this};

			// Must be set before the handshake, since findTrustedIssuer and getAcceptedIssuers
			// read it.
			trustedCertificates = ControlPanel.getCertificates(phantom, Phantom.isApplet);	// signing certificates

			sslContext = SSLContext.getInstance("TLS");

			// init SSLContext
			ArrayList<KeyManager> keyManagers = new ArrayList<>();

			// -- load identities

			String p12Directory = "clientcerts";

			// In applet mode the shared clientcerts folder is looked up under the Java
			// installation; otherwise the relative path resolves against the working directory.
			if (Phantom.isApplet)
				p12Directory = System.getProperty("java.home") + File.separator + p12Directory;

			loadPkcs12Identities(p12Directory, keyManagers);

			// -- user specific private directory

			String dir = getSslDirectory("clientcerts", false);

			// createRoot is false here, so a missing per-user folder is skipped rather than
			// created.
			if (dir != null)
				loadPkcs12Identities(dir, keyManagers);

			// -- java key stores

			String[] storeNames = ControlPanel.getClientCertificatesKeystoreFileNames();

			// Index 0 is passed as the system store and index 1 as the user store; the flag only
			// changes the wording of prompts and messages.
			loadJavaKeyStore(true, storeNames[0], keyManagers);	// 0=java system

			loadJavaKeyStore(false, storeNames[1], keyManagers);	// 1=java user


			// -- init

			KeyManager[] km = new KeyManager[keyManagers.size()];
			// Key managers from every source are combined; an empty list initializes the context
			// with no client identity.
			keyManagers.toArray(km);

			// A null SecureRandom lets the provider pick its default source.
			sslContext.init(km, trustManager, null);
		}
		catch (CertificateException e) { throw new IOException(e); }
		catch (KeyManagementException e) { throw new IOException(e); }
		catch (KeyStoreException e) { throw new IOException(e); }
		catch (NoSuchAlgorithmException e) { throw new IOException(e); }
		catch (NoSuchProviderException e) { throw new IOException(e); }
		catch (UnrecoverableKeyException e) { throw new IOException(e); }

		SSLSocketFactory sslFactory = sslContext.getSocketFactory();

		// Outside applet mode, every HttpsURLConnection opened later in the process uses this
		// context's trust decisions and this instance as host name verifier.
		if (!Phantom.isApplet) {
			HttpsURLConnection.setDefaultSSLSocketFactory(sslFactory);
			HttpsURLConnection.setDefaultHostnameVerifier(this);
		}

		// Wraps the parent's connected socket; autoClose true means closing sslSocket also closes
		// the plain socket.
		sslSocket = (SSLSocket) sslFactory.createSocket(
				parentSocket.getPlainSocket(), uri.getHost(), uri.getPort(), true);
		sslSocket.addHandshakeCompletedListener(this);
		// A CertificateException thrown by checkServerTrusted aborts the handshake, and the
		// resulting SSL exception leaves createSocket as an IOException.
		sslSocket.startHandshake();

		// The listener may be notified on another thread. The flag avoids waiting after the
		// notification has already happened. close() also calls notifyAll, so a waiting caller can
		// be released. An interrupt ends the wait silently.
		synchronized (this) {	// handshake executor: see handshakeCompleted()
			if (! handshakeDone) {
				try { wait(); }
				catch (Exception e) { }	// InterruptedException
			}
		}
	}


	/**
	 * Sets the flag and notifies under the same lock that createSocket waits on.
	 */
	@Override
	public synchronized void handshakeCompleted(HandshakeCompletedEvent he) {
		handshakeDone = true;
		notifyAll();
	}


	/**
	 * Delegates to the parent, returning the raw TCP socket under the TLS layer.
	 */
	@Override
	public Socket getPlainSocket() { return parentSocket.getPlainSocket(); }

	@Override
	public Socket getMainSocket() { return sslSocket; }


	/**
	 * Any failure is ignored, including a call before createSocket while sslSocket is still null.
	 */
	@Override
	public void setTimeout(int timeout) {
		try { sslSocket.setSoTimeout(timeout); }
		catch (Exception e) {}
	}


	/**
	 * Loads each regular file in dir whose name ends in .p12 (any case) as a PKCS#12 identity,
	 * asking Auth for its password, and adds its key managers to the list. A null password
	 * (Cancel) ends the whole method, so later files are not loaded. Key store and algorithm
	 * errors are rethrown unchanged; anything else is printed and turned into an IOException.
	 */
	private void loadPkcs12Identities(String dir, ArrayList<KeyManager> keyManagersList)
			throws IOException, NoSuchAlgorithmException, KeyStoreException, CertificateException, UnrecoverableKeyException {

		try {
			File[] pkcs12Files = new File(dir).listFiles();

			if (pkcs12Files != null && pkcs12Files.length > 0) {
				// Lets the directory header print only once, before the first identity that loads.
				boolean first = true;

				for (int fileNum = 0; fileNum < pkcs12Files.length; fileNum++) {
					File p12File = pkcs12Files[fileNum];

					if (p12File.isFile() && p12File.getName().toLowerCase().endsWith(".p12")) {
						String filename = p12File.getPath();

						// Each pass asks for a password. A successful load reaches the break after
						// the try; a wrong password continues with a new prompt.
						for (int i = 0; ; i++) {
							String password = Auth.getAuth().getCertPW(filename);

							if (password == null)	// stop loading on Cancel
								return;

							KeyStore pkcs12Keystore = KeyStore.getInstance("PKCS12");

							FileInputStream stream = null;

							try {
								stream = new FileInputStream(p12File);
								pkcs12Keystore.load(stream, password.toCharArray());
								stream.close();
								stream = null;

								if (first) {
									System.out.println("\nLoading client certificates from " + dir);

									first = false;
								}

								// On a retry (i > 0) the line reads "new password: reloaded
								// identity".
								System.out.println(" - " + (i > 0 ? "new password: re" : "") + "loaded identity " + filename);

								KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
								// The file password is also used for the private keys.
								keyManagerFactory.init(pkcs12Keystore, password.toCharArray());
								KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

								for (KeyManager km: keyManagers)
									keyManagersList.add(km);
							}
							catch(IOException e) {

								if (stream != null) {
									try { stream.close(); }	// release key file
									catch (IOException ee) {}

									stream = null;
								}

								// Only exceptions whose class name starts with "java.i", such as
								// java.io.IOException, count as a wrong password. Any other
								// IOException subtype marks the file as not a PKCS#12 identity and
								// skips it without retry.
								if (! e.getClass().getName().startsWith("java.i")) {
									showSslError("The file " +
											filename + " is not a valid client certificate (i.e. PKCS#12 identity).\n\n" +
											"The file is ignored.");
									break;
								}

								// i counts failures from 0, so the third wrong password skips this
								// file and moves on to the next.
								if (i == 2) {
									showSslError("You have specified 3 invalid passwords for the client certificate file " +
											filename + ".\n\n" +
											"The file is ignored.");
									break;
								}

								showSslError("Invalid password for client certificate file " + filename + ", please reenter.");
								continue;	// re-ask for a proper password
							}
							finally {
								// Releases the file when load throws something not caught above,
								// such as CertificateException, before it propagates.
								if (stream != null) {
									try { stream.close(); }	// release key file
									catch (IOException e) {}
								}
							}

							// Reached after a successful load; leaves the password loop for this
							// file.
							break;
						}
					}
				}
			}
		}
		catch (CertificateException e) { throw e; }
		catch (KeyStoreException e) { throw e; }
		catch (NoSuchAlgorithmException e) { throw e; }
		catch (UnrecoverableKeyException e) { throw e; }
		catch (Throwable e) {
			e.printStackTrace();
			throw new IOException("Load SSL client certificates error: " + e);
		}
	}


	/**
	 * Loads a JKS key store, first with an empty password, printing each X.509 entry and adding
	 * the store's key managers to the list. A missing file is skipped. Errors other than a wrong
	 * password are printed and the store is skipped; nothing is thrown.
	 */
	private void loadJavaKeyStore(boolean system, String filename, ArrayList<KeyManager> keyManagerList) {
		File file = new File(filename);
		if (! file.isFile())
			return;	// key store not found

		boolean first = true;
		String password = "";

		// Attempt 0 uses the empty password; if it is wrong, the user is prompted without an
		// error. Attempts 1 and 2 show an error and prompt again. A wrong password at attempt 3
		// gives up, so the user gets three tries.
		for (int attempts = 0; ; attempts++) {	// enter correct password
			BufferedInputStream stream = null;

			try {
				stream = new BufferedInputStream(new FileInputStream(file));

				KeyStore keyStore = KeyStore.getInstance("JKS");
				char[] passwordChars = password.toCharArray();
				keyStore.load(stream, passwordChars);

				Enumeration<String> en = keyStore.aliases();

		        while (en.hasMoreElements()) {
					Certificate cert = keyStore.getCertificate(en.nextElement());

					if (cert instanceof X509Certificate) {
						X509Certificate certificate = (X509Certificate) cert;

						if (first) {
							System.out.println("\nLoading Java Client Certificates from key store " + filename);
							first = false;
						}

						System.out.println(" - Client Certificate - " + describeCertificate(certificate));
					}
		        }

				KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("SunX509");
				keyManagerFactory.init(keyStore, passwordChars);
				KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

				for (KeyManager km: keyManagers)
					keyManagerList.add(km);
			}
			catch (IOException e) {
				String es = e.toString();	// e.g. java.io.IOException: Keystore was tampered with, or password was incorrect
				// A wrong password is detected only from the message text; other IOExceptions fall
				// to the final break, and the store is skipped silently.
				boolean wrong = (es.contains("password") && es.contains("incorrect"));

				if (wrong) {
					String sys = system ? "System" : "User";

					if (attempts == 3) {
						showSslError("You have specified 3 invalid passwords for the client certificates in the " + sys + " Java key store.\n\n" +
								"These certificates will be ignored.");
						break;
					}

					if (attempts > 0)
						showSslError("Invalid password for client certificates in the " + sys + " Java key store, please reenter.");

					password = Auth.getAuth().getCertPW(sys + " Java key store");

					// Cancel ends the loop with nothing added.
					if (password == null)
						break;

					continue;	// retry with the new password
				}
			}
			catch (Throwable e) {
				System.out.println("Failed loading Client Certificates from " + filename + ": " + e);
			}
			finally {
				if (stream != null) {
					try { stream.close(); }
					catch (IOException e) {}
				}
			}

			// Reached after success, a non-password error or giving up; only the continue above
			// repeats the loop.
			break;	// loaded, failed or cancelled
		}
	}


	@Override
	public InetAddress getInetAddress() {
		return sslSocket.getInetAddress();
	}


	@Override
	public InetAddress getLocalAddress() {
		return sslSocket.getLocalAddress();
	}


	/**
	 * Fetched once and cached under the object lock, so every caller gets the same stream object.
	 */
	@Override
	public synchronized InputStream getInputStream() throws IOException {
		if (inputStream == null)
			inputStream = sslSocket.getInputStream();

		return inputStream;
	}


	@Override
	public synchronized OutputStream getOutputStream() throws IOException {
		if (outputStream == null)
			outputStream = sslSocket.getOutputStream();

		return outputStream;
	}


	/**
	 * autoClose was set, so this also closes the parent's plain socket. The notifyAll releases a
	 * createSocket call still waiting for a handshake that will not complete.
	 */
	@Override
	public void close() throws IOException {
		sslSocket.close();

		synchronized (this) { notifyAll(); }
	}


	/**
	 * Returns the user's private directory with name and a separator appended, or null if that
	 * path is not a directory or anything fails. With createRoot true, a missing folder is first
	 * created with mkdirs; a failed creation shows an error and returns null.
	 */
	private String getSslDirectory(String name, boolean createRoot) {
		try {
			String fileName = Utilities.getUserPrivateDirectory();

			// Thrown so the catch below reports it and returns null.
			if (fileName == null)
				throw new SecurityException("User's home directory couldn't be retrieved.");

			if (name.length() > 0)
				fileName += name + File.separator;

			if (createRoot) {
				File sslDirectory = new File(fileName);

				if (! sslDirectory.exists()) {
					if (! sslDirectory.mkdirs()) {
						showSslError("Creation of SSL directory " + fileName + " failed.");
						return null;
					}

					System.out.println("User-local directory " + fileName + " created for accepted server certificates");
				}
			}

			if (! new File(fileName).isDirectory())
				return null;

			return fileName;
		}
		catch (Throwable e) {
			showSslError("getSSLDirectory(" + name + "," + createRoot + ") failed: " + e);
			return null;
		}
	}


	/**
	 * Each error is printed and also shown as a warning dialog on the session's root frame.
	 */
	private void showSslError(String message) {
		System.out.println(message);

		phantom.showMessageDialog(phantom.getSessionManager().getRootFrame(), message, "SSL Error", JOptionPane.WARNING_MESSAGE);
	}


	/**
	 * Reads every .cer file in the per-user cacerts folder, creating the folder if missing, and
	 * adds currently valid X.509 certificates to acceptedCertificates, which must already exist.
	 */
	private void loadAcceptedServerCertificates() throws IOException, CertificateException {
		CertificateFactory factory = CertificateFactory.getInstance("X.509");

		try {
			String dir = getSslDirectory("cacerts", true);
			if (dir == null)
				return;

			boolean first = true;
			File[] derFiles = new File(dir).listFiles();

			if (derFiles != null) {
				for (int fileNum = 0; fileNum < derFiles.length; fileNum++) {
					File derFile = derFiles[fileNum];

					if (derFile.isFile() && derFile.getName().toLowerCase().endsWith(".cer")) {
						String filename = derFile.getPath();
						FileInputStream stream = null;

					    try {
							stream = new FileInputStream(derFile);
							Certificate certificate = factory.generateCertificate(stream);
							stream.close();
							stream = null;

							try {
								X509Certificate x509Certificate = (X509Certificate) certificate;
								// Expired or not-yet-valid certificates, and non-X.509 ones where
								// the cast fails, are skipped silently by the catch below.
								x509Certificate.checkValidity();

								acceptedCertificates.add(x509Certificate);

								if (first) {
									System.out.println("Loading accepted server certificates from " + dir);
									first = false;
								}

								System.out.println(" - server certificate " + filename);
							}
							catch (Exception e) {
								// certificate expired etc.
							}
						}
					    catch(CertificateException e) {
							// An unparsable file is reported, but the remaining files are still
							// read.
							showSslError("Error loading server certificate " +	filename + ": " + e);
						}
						finally {
							if (stream != null) {
								try { stream.close(); }
								catch (IOException e) { }
							}
						}
					}
				}
			}
		}
		catch (Throwable e) {
			// Any other failure ends loading and reaches createSocket as an IOException.
			throw new IOException("SSL Error: " + e);
		}
	}


	/**
	 * Client chains are always refused.
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
		throw new CertificateException("n/a");
	}


	private CertificateException createRejectionException(X509Certificate cert) {
		return new CertificateException("SSL server certificate rejected - " + describeCertificate(cert));
	}


	/**
	 * Needs both the issuer's subject DN to equal the subject's issuer DN and the subject's
	 * signature to verify with the issuer's public key; any verify failure gives false.
	 */
	private boolean isIssuedBy(X509Certificate subject, X509Certificate issuer) {
		if (! issuer.getSubjectDN().equals(subject.getIssuerDN()))
			return false;

		try {
			subject.verify(issuer.getPublicKey());
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}


	/**
	 * Returns the first CA, across the sets in order, that issued the certificate. Any error, such
	 * as trustedCertificates still null, yields null as if none were found.
	 */
	private Certificate findTrustedIssuer(X509Certificate certificate) {
		try {
			for (HashSet<X509Certificate> certificateSet: trustedCertificates) {
				Iterator<X509Certificate> iterator = certificateSet.iterator();

				while (iterator.hasNext()) {
					X509Certificate ca = iterator.next();

					if (isIssuedBy(certificate, ca))
						return ca;
				}
			}
		}
		catch (Throwable e) {
		}

		return null;
	}


	/**
	 * True as soon as any certificate in the chain, not only the leaf, has a trusted issuer.
	 */
	private boolean hasTrustedIssuer(X509Certificate[] certificates) {
		for (X509Certificate certificate: certificates) {
			Certificate trustedIssuer = findTrustedIssuer(certificate);

			if (trustedIssuer != null)
				return true;
		}

		return false;
	}


	/**
	 * Each element must be currently valid and issued by the next one, e.g. leaf by intermediate,
	 * intermediate by root; the last element's issuer is not checked. An empty array counts as
	 * valid.
	 */
	private boolean isChainValid(Certificate[] certificates) {
		try {
			X509Certificate previous = null;

			for (Certificate certificate: certificates) {
				X509Certificate x509Certificate = (X509Certificate) certificate;
				x509Certificate.checkValidity();

				if (previous != null && !isIssuedBy(previous, x509Certificate))
					return false;

				previous = x509Certificate;
			}
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}


	/**
	 * Collects every CN value of the subject in the order LdapName.getRdns gives. Throws when the
	 * name cannot be parsed or has no CN.
	 */
	static ArrayList<String> getCommonNames(X509Certificate certificate) throws CertificateException {
		String name = certificate.getSubjectX500Principal().getName();

		LdapName ldapName;

		try {
			ldapName = new LdapName(name);
		}
		catch (InvalidNameException e) {
			throw new CertificateException("Cannot read certificate Common Name: " + name, e);
		}

		ArrayList<String> list = new ArrayList<>();

		for (Rdn rdn : ldapName.getRdns()) {
			if ("CN".equals(rdn.getType()))
				list.add(rdn.getValue().toString());
		}

		int size = list.size();

		if (size == 0)
			throw new CertificateException("Cannot read certificate Common Name: " + name);

		if (size == 1) {
			String first = list.get(0);

			if (first.toLowerCase().startsWith("www.")) {
				StringTokenizer st = new StringTokenizer(first, ".");

				if (st.countTokens() == 3)	// e.g. www.example.com
					list.add(0, first.substring(4));
			}
		}

		return list;
	}


	/**
	 * Fails at once if any chain member was rejected before. With a valid leaf and chain, a member
	 * in acceptedCertificates is enough; otherwise a CN must match the URI host or peer IP and
	 * some member must have a trusted issuer. Every other case goes to a dialog that accepts for
	 * this instance, accepts and saves, or rejects and throws.
	 */
	@Override
	public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException {
		// Element 0 is treated as the server's own certificate.
		X509Certificate certificate = certificates[0];

		String certificateMessage = describeCertificate(certificate);

		// -- reject

		for (X509Certificate x509Certificate: certificates) {
			if (rejectedCertificates.contains(x509Certificate))
				throw createRejectionException(x509Certificate);	// previously rejected
		}

		// -- validity

		boolean isValid = false;

		try {
			certificate.checkValidity();
			isValid = true;
		}
		catch (Exception e) {
			// not valid
		}

		if (isValid)
			isValid = isChainValid(certificates);

		String host = null;

		if (isValid) {

			// -- accept

			for (X509Certificate x509Certificate: certificates) {	// try all server certificates
				if (acceptedCertificates.contains(x509Certificate)) {
					System.out.println("SSL server certificate permanently accepted - " + certificateMessage + ", - by " + describeCertificate(x509Certificate));

					return;
				}
			}

			// -- host name matches a certificate common name?

			try {
				// sslSocket is already assigned, because createSocket sets it before starting the
				// handshake that calls this method.
				InetAddress inetAddress = sslSocket.getInetAddress();
				String canonicalHostName = uri.getHost();
				String hostAddress = inetAddress.getHostAddress();

				ArrayList<String> hostNamesList = getCommonNames(certificate);
				System.out.println("Host names accepted = " + hostNamesList);

				isValid = false;
				String commonNames = "";

				for (String hostName: hostNamesList) {
					if (hostName.equalsIgnoreCase(canonicalHostName) || hostName.equals(hostAddress)) {
						isValid = true;
						break;
					}

					if (! commonNames.isEmpty())
						commonNames += ", ";

					commonNames += "CN=\"" + hostName + '"';
				}

				if (! isValid) {
					if (! canonicalHostName.equals(hostAddress))
						canonicalHostName += '/' + hostAddress;

					host = "Host name: \"" + canonicalHostName + "\" does not match certificate common name(s) (domain): " + commonNames;
				}

			}
			catch (Exception e) {
				host = "Certificate common name (domain) cannot be found";
				isValid = false;
			}

			// Falling through with isValid true and host null means the names matched but no
			// trusted issuer was found, so the dialog carries no warning line.
			if (isValid && hasTrustedIssuer(certificates))	// trusted
				return;
		}

		String message =

				"Subject name:\n" + formatPrincipal(certificate.getSubjectDN()) + "\n\n" +
				"Issued by:\n" + formatPrincipal(certificate.getIssuerDN()) + "\n\n" +
				"Valid from: " + certificate.getNotBefore() +
				"\nuntil: " + certificate.getNotAfter() + ".\n\n";

		if (! isValid) {
			Date date = new Date();

			String invalid;

			// The reason is chosen in this order: not yet valid, expired, broken chain, then host
			// mismatch or generic.
			if (! certificate.getNotBefore().before(date))
				invalid = "is not yet valid";
			else if (! certificate.getNotAfter().after(date))
				invalid = "has expired";
			else if (! isChainValid(certificates))
				invalid = "chain is corrupt";
			else
				invalid = "is not valid" + (host != null ? " for the selected host" : "");

			message += "Warning: the certificate " + invalid + ".\n\n";
		}

		if (host != null)
			message += "Warning: " + host + "\n\n";

		String yes = "   Yes   ";
		String auto = "   Permanently   ";	// accept this server certificate repeatedly / permanently
		String no = "   No   ";

		Object[] options = {yes, auto, no};

		int ret = phantom.showOptionDialog(
				phantom.getSessionManager().getRootFrame(),
				"The server \"" + uri.getHost() + "\" failed certificate verification.\n\n" +
				message +
				"Do you wish to accept the certificate and establish communication with this server?\n ",
				"SSL - Server Certificate Verification",
				JOptionPane.DEFAULT_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				options,
				options[0]);	// default

		// The dialog returns the chosen index: 0 (Yes) equals YES_OPTION and 1 (Permanently)
		// equals NO_OPTION, so both accept. 2 (No) and -1 (dialog closed) reject.
		if (ret == JOptionPane.YES_OPTION || ret == JOptionPane.NO_OPTION) {
			// Only the leaf is added, so a later chain containing it is accepted for the life of
			// this instance.
			acceptedCertificates.add(certificate);

			if (ret == JOptionPane.NO_OPTION) {
				FileOutputStream stream = null;

			    try {
					String dir = getSslDirectory("cacerts", true);

					if (dir == null)
						throw new CertificateException("Create directory error:" + dir);

					File sslDirectory = new File(dir);
					int fileNumber = 1;
					File file = null;

					// Picks the first unused name; e.g. with accept_1.cer and accept_2.cer
					// present, the new file is accept_3.cer.
					for (; fileNumber < 99999; fileNumber++) {
						if (fileNumber == 99999)
							throw new CertificateException("Too many certificates");

						file = new File(sslDirectory, "accept_" + fileNumber + ".cer");

						if (! file.exists())
							break;
					}

					System.out.println("SSL server certificate accepted permanently - " + certificateMessage);

					stream = new FileOutputStream(file);
					// Writes the DER encoding, which loadAcceptedServerCertificates reads back on
					// later connections.
					stream.write(certificate.getEncoded());
					stream.close();
					stream = null;
				}
				catch(Throwable e) {
					if (stream != null) {
						try { stream.close(); }
						catch (IOException e2) { }
					}

					// A save failure is only reported; the certificate stays accepted for this
					// instance.
					showSslError("SSL server certificate save error: " + e);
				}
			}
			else
				System.out.println("SSL server certificate accepted for the session - " + certificateMessage);
		}
		else {
			// The whole chain is stored, so a later check containing any of these certificates
			// fails without asking again.
			for (int i = 0; i < certificates.length; i++)
				rejectedCertificates.add(certificates[i]);	// do not require user dialog repeatedly

			throw createRejectionException(certificate);
		}
	}


	@Override
	public X509Certificate[] getAcceptedIssuers() {	// trusted CAs
		return trustedCertificates[0].toArray(new X509Certificate[0]);
	}


	@Override
	public boolean verify(String hostname, SSLSession session) {
		if (ControlPanel.doVerifyServerHostName() == false) {
			System.out.println("System settings always accepts with server (" + hostname + ')');

			return true;
		}

		if (Phantom.isApplet) {
			System.out.println("Applet: accepted SSL communication with server " + hostname);

			return true;
		}

		try {
			Certificate[] serverCertificates = session.getPeerCertificates();
			X509Certificate certificate = (X509Certificate) serverCertificates[0];
			String subjectName = certificate.getSubjectDN().toString();

			ArrayList<String> hostNamesList = getCommonNames(certificate);
			System.out.println("Host names accepted = " + hostNamesList);

			String commonNames = "";

			for (String commonName: hostNamesList) {
				if (hostname.equalsIgnoreCase(commonName)) {
					System.out.println("Accepted SSL communication with server " + hostname);

					return true;
				}

				if (! commonNames.isEmpty())
					commonNames += ", (CN): ";

				commonNames += commonName;
			}

			System.out.println("The host name \"" + hostname + "\" does not match the certificate Common Name(s) (CN): " + commonNames + ", Subject: " + subjectName);

			return false;
		}
		catch (Exception e) {
			System.out.println("The SSL host name verification failed: " + e);
		}

		return false;
	}


	/**
	 * Breaks the line after each ", " followed by capital letters and "=", and prefixes each line
	 * with "-   ". E.g. "CN=Foo, O=Bar, C=SE" becomes three lines. A comma inside a value such as
	 * "Acme, Inc" stays put, because the scan stops at the lowercase 'n'.
	 */
	private static String formatPrincipal(Principal principal) {	// puts each "NAME=" attribute on its own line
		String string = principal.toString();
		int length = string.length();

		for (int i = 0; i < length - 2; i++) {
			if (string.charAt(i) != ',' || string.charAt(i + 1) != ' ')
				continue;

			char c = ' ';

			for (int j = i + 2; j < length; j++) {
				c = string.charAt(j);

				if (c < 'A' || c > 'Z')
					break;
			}

			if (c == '=') {
				string = string.substring(0, (i + 1)) + "\n-   " + string.substring(i + 2);
				// Replacing the space with "\n-   " grows the string by four characters; length
				// follows so the scan reaches the new end.
				length += 4;
			}
		}

		return "-   " + string;
	}


	/**
	 * One-line summary used in log output and in the rejection exception message.
	 */
	private static String describeCertificate(X509Certificate certificate) {
		return
				"Subject name: " + certificate.getSubjectDN() +
				", Issued by: " + certificate.getIssuerDN() +
				", Valid from: " + certificate.getNotBefore() +
				" until " + certificate.getNotAfter();
	}
}
