/*
 * Stand-in for the city portal's server, which can't be reached here. A small HTTP server on
 * localhost that serves the files of a data folder by their path (getAppMenu.action,
 * getAppPackage.action, the menu icons, packages). It answers proxy-form requests, so once the
 * JVM's http.proxyHost and http.proxyPort point at it (useAsProxy), the app reaches it under the
 * host names in its own code. A path with no file answers 404; HEAD answers the size alone.
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class PortalServer {

	/** The data folder that ships with the stand-in. */
	public static final File DEFAULT_DATA = new File("stubs/portal/data");

	private final File dataDir;
	private HttpServer server;

	public PortalServer(File dataDir) {
		this.dataDir = dataDir;
	}

	/** Starts serving on a free loopback port and returns the port. */
	public int start() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::serve);
		server.start();
		return server.getAddress().getPort();
	}

	/** Points the JVM's HTTP proxy at this server, so every http:// url reaches it. */
	public void useAsProxy() {
		System.setProperty("http.proxyHost", server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		System.setProperty("http.nonProxyHosts", "");
	}

	public void stop() {
		server.stop(0);
	}

	private void serve(HttpExchange exchange) throws IOException {
		try {
			File file = new File(dataDir, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}
			byte[] body = Files.readAllBytes(file.toPath());
			String name = file.getName();
			exchange.getResponseHeaders().set("Content-Type", name.endsWith(".png") ? "image/png"
					: name.endsWith(".apk") ? "application/vnd.android.package-archive"
					: "application/json; charset=UTF-8");
			if ("HEAD".equals(exchange.getRequestMethod())) {
				exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
				exchange.sendResponseHeaders(200, -1);
				return;
			}
			exchange.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		} finally {
			exchange.close();
		}
	}
}
