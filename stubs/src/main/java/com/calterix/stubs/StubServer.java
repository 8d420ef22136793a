package com.calterix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stands in for the outside servers the code names by URL (the *.example hosts): one local server
 * that answers for all of them, by host and path.
 * <p>
 * It listens on 127.0.0.1 at one port and is reached as the JVM's proxy, so the code's URLs stay
 * as they are: http requests come in absolute form ("POST http://host/path"), https requests as a
 * CONNECT tunnel that ends at a TLS endpoint of this server with a certificate for the registered
 * host names (made at start with the JDK's keytool; the run trusts it through
 * javax.net.ssl.trustStore, or in-process through {@link #useAsProxy()}).
 * <p>
 * A service is registered with one line, {@code server.register(host, pathPrefix, handler)};
 * the longest matching prefix of a host wins.
 * <p>
 * Start from a clean clone: {@code mvn -B -q -pl stubs -am package -DskipTests && java -cp
 * 001_locator/target/locator-1.0-SNAPSHOT.jar:stubs/target/stubs-1.0-SNAPSHOT.jar com.calterix.stubs.StubServer 8080};
 * it prints the JVM settings a run needs.
 */
public class StubServer {

	private static final String STORE_PASSWORD = "changeit";
	private static final Map<String, File> TEMP_KEY_STORES = new HashMap<String, File>();

	private static class Route {
		final String host;
		final String pathPrefix;
		final HttpHandler handler;

		Route(String host, String pathPrefix, HttpHandler handler) {
			this.host = host.toLowerCase(Locale.ROOT);
			this.pathPrefix = pathPrefix.toLowerCase(Locale.ROOT);
			this.handler = handler;
		}
	}

	private final List<Route> routes = new ArrayList<Route>();
	private final int port;
	private File keyStoreFile;
	private ServerSocket front;
	private HttpServer http;
	private HttpsServer https;
	private KeyStore keyStore;

	/**
	 * @param port the proxy port, 0 for a free one
	 * @param keyStoreFile the certificate of the https endpoint; made if missing, null for a temporary file
	 */
	public StubServer(int port, File keyStoreFile) {
		this.port = port;
		this.keyStoreFile = keyStoreFile;
	}

	public StubServer(int port) {
		this(port, null);
	}

	/**
	 * Requests for host whose path starts with pathPrefix (case-insensitive) go to handler.
	 */
	public synchronized StubServer register(String host, String pathPrefix, HttpHandler handler) {
		routes.add(new Route(host, pathPrefix, handler));
		return this;
	}

	public int getPort() {
		return front.getLocalPort();
	}

	public void start() throws Exception {
		InetAddress loopback = InetAddress.getLoopbackAddress();
		keyStore = loadOrMakeKeyStore();
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, STORE_PASSWORD.toCharArray());
		SSLContext serverContext = SSLContext.getInstance("TLS");
		serverContext.init(kmf.getKeyManagers(), null, null);

		http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
		http.createContext("/", this::dispatch);
		http.start();
		https = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext));
		https.createContext("/", this::dispatch);
		https.start();

		front = new ServerSocket(port, 50, loopback);
		Thread acceptor = new Thread(this::accept, "StubServer");
		acceptor.setDaemon(true);
		acceptor.start();
	}

	public void stop() {
		try {
			front.close();
		} catch (IOException e) {
			// already closed
		}
		http.stop(0);
		https.stop(0);
		if (String.valueOf(getPort()).equals(System.getProperty("http.proxyPort"))) {
			for (String key : new String[] { "http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort" }) {
				System.clearProperty(key);
			}
		}
	}

	/**
	 * Points this JVM's http and https traffic at the server and makes HttpsURLConnection trust its certificate.
	 */
	public void useAsProxy() throws Exception {
		String portText = String.valueOf(getPort());
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", portText);
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", portText);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(keyStore);
		SSLContext clientContext = SSLContext.getInstance("TLS");
		clientContext.init(null, tmf.getTrustManagers(), null);
		HttpsURLConnection.setDefaultSSLSocketFactory(clientContext.getSocketFactory());
	}

	/** The JVM options that point another JVM at this server. */
	public String getJvmSettings() {
		return "-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + getPort()
				+ " -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=" + getPort()
				+ " -Djavax.net.ssl.trustStore=" + keyStoreFile.getAbsolutePath()
				+ " -Djavax.net.ssl.trustStorePassword=" + STORE_PASSWORD;
	}

	private synchronized Set<String> getHosts() {
		Set<String> hosts = new TreeSet<String>();
		for (Route route : routes) {
			hosts.add(route.host);
		}
		return hosts;
	}

	private KeyStore loadOrMakeKeyStore() throws Exception {
		StringBuilder san = new StringBuilder("SAN=dns:localhost");
		for (String host : getHosts()) {
			san.append(",dns:").append(host);
		}
		if (keyStoreFile == null) {
			// one certificate per JVM and host names, so that servers started in tests start fast
			synchronized (TEMP_KEY_STORES) {
				keyStoreFile = TEMP_KEY_STORES.get(san.toString());
				if (keyStoreFile == null) {
					keyStoreFile = File.createTempFile("stubserver", ".p12");
					keyStoreFile.delete();
					keyStoreFile.deleteOnExit();
					TEMP_KEY_STORES.put(san.toString(), keyStoreFile);
				}
			}
		}
		File file = keyStoreFile;
		if (!file.exists()) {
			String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
			Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", file.getAbsolutePath(),
					"-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-alias", "stubserver",
					"-keyalg", "EC", "-groupname", "secp256r1", "-validity", "3650",
					"-dname", "CN=stubserver", "-ext", san.toString()).redirectErrorStream(true).start();
			String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
			if (p.waitFor() != 0) {
				throw new IOException("keytool failed: " + out);
			}
		}
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, STORE_PASSWORD.toCharArray());
		}
		return ks;
	}

	private void accept() {
		while (!front.isClosed()) {
			try {
				Socket client = front.accept();
				Thread t = new Thread(() -> tunnel(client), "StubServer-connection");
				t.setDaemon(true);
				t.start();
			} catch (IOException e) {
				// closed by stop()
			}
		}
	}

	/**
	 * A CONNECT goes on to the https endpoint, anything else to the http endpoint, both as raw bytes.
	 */
	private void tunnel(Socket client) {
		try (Socket c = client) {
			InputStream in = c.getInputStream();
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			String line = readLine(in, head);
			boolean connect = line.startsWith("CONNECT ");
			int target = connect ? https.getAddress().getPort() : http.getAddress().getPort();
			try (Socket backend = new Socket(InetAddress.getLoopbackAddress(), target)) {
				if (connect) {
					while (readLine(in, head).length() > 0) {
						// the CONNECT headers end with an empty line
					}
					c.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				} else {
					backend.getOutputStream().write(uriSafe(head.toByteArray()));
				}
				Thread back = new Thread(() -> copy(backend, c), "StubServer-back");
				back.setDaemon(true);
				back.start();
				copy(c, backend);
				back.join();
			}
		} catch (Exception e) {
			// the connection ends
		}
	}

	/** Copies until from ends, then closes both. */
	private static void copy(Socket from, Socket to) {
		try {
			from.getInputStream().transferTo(to.getOutputStream());
		} catch (IOException e) {
			// closed on the other side
		}
		try {
			from.close();
			to.close();
		} catch (IOException e) {
			// nothing left to close
		}
	}

	/**
	 * The request line with the characters a URI doesn't allow percent-encoded: HttpURLConnection
	 * sends them as they are (e.g. the "|" between GetImage.aspx's overlays), the JDK's server refuses them.
	 */
	private static byte[] uriSafe(byte[] requestLine) {
		StringBuilder sb = new StringBuilder();
		for (char c : new String(requestLine, StandardCharsets.ISO_8859_1).toCharArray()) {
			sb.append("|^`{}\\\"<>".indexOf(c) >= 0 ? String.format("%%%02X", (int) c) : String.valueOf(c));
		}
		return sb.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private static String readLine(InputStream in, ByteArrayOutputStream copy) throws IOException {
		StringBuilder sb = new StringBuilder();
		int b;
		while ((b = in.read()) != -1) {
			copy.write(b);
			if (b == '\n') {
				break;
			}
			if (b != '\r') {
				sb.append((char) b);
			}
		}
		return sb.toString();
	}

	private void dispatch(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		String host = uri.getHost();
		if (host == null) {
			host = exchange.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.replaceAll(":\\d+$", "");
		}
		host = host.toLowerCase(Locale.ROOT);
		String path = uri.getPath() == null ? "/" : uri.getPath().toLowerCase(Locale.ROOT);
		Route best = null;
		synchronized (this) {
			for (Route route : routes) {
				if (route.host.equals(host) && path.startsWith(route.pathPrefix)
						&& (best == null || route.pathPrefix.length() > best.pathPrefix.length())) {
					best = route;
				}
			}
		}
		// one request a connection, so that the tunnel sees (and makes URI-safe) every request line
		exchange.getResponseHeaders().set("Connection", "close");
		try {
			if (best == null) {
				send(exchange, 404, "text/plain", ("no service for " + host + path).getBytes(StandardCharsets.UTF_8));
			} else {
				best.handler.handle(exchange);
			}
		} catch (RuntimeException e) {
			send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	// ---- helpers for the services ----

	public static String readBody(HttpExchange exchange) throws IOException {
		return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
	}

	public static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** The texts of all elements named tag (any namespace prefix), in order. */
	public static List<String> texts(String xml, String tag) {
		List<String> result = new ArrayList<String>();
		Matcher m = Pattern.compile("<(?:\\w+:)?" + tag + "(?:\\s[^>]*)?>(.*?)</(?:\\w+:)?" + tag + ">", Pattern.DOTALL).matcher(xml);
		while (m.find()) {
			result.add(unescape(m.group(1).trim()));
		}
		return result;
	}

	/** The method a SOAP request calls: the first element in its Body. */
	public static String soapMethod(String request) {
		Matcher m = Pattern.compile("<(?:\\w+:)?Body[^>]*>\\s*<(?:\\w+:)?(\\w+)").matcher(request);
		return m.find() ? m.group(1) : "";
	}

	/**
	 * Answers a SOAP request in SOAP 1.2 form: {@code <MethodResponse><MethodResult>result</MethodResult></MethodResponse>},
	 * in the request's namespace; result is XML text.
	 */
	public static void sendSoap(HttpExchange exchange, String request, String result) throws IOException {
		String method = soapMethod(request);
		Matcher ns = Pattern.compile("<(?:\\w+:)?" + method + "\\s[^>]*xmlns=\"([^\"]*)\"").matcher(request);
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\">\n"
				+ "  <soap:Body>\n"
				+ "    <" + method + "Response xmlns=\"" + (ns.find() ? ns.group(1) : "") + "\">\n"
				+ "      <" + method + "Result>" + result + "</" + method + "Result>\n"
				+ "    </" + method + "Response>\n"
				+ "  </soap:Body>\n"
				+ "</soap:Envelope>\n";
		send(exchange, 200, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}

	public static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String unescape(String text) {
		return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
	}

	/**
	 * Runs the server with the sample data: {@code StubServer [port [keystore file]]}, port 8080 by default.
	 */
	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File keyStore = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + File.separator + "stubserver.p12");
		StubServer server = new StubServer(port, keyStore);
		LocatorServices.register(server, StubData.sample());
		MapServices.register(server, MapWorld.sample());
		server.start();
		System.out.println("Stub server on 127.0.0.1:" + server.getPort() + "; run the code with:");
		System.out.println(server.getJvmSettings());
		Thread.currentThread().join();
	}
}
