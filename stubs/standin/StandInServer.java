/*
 * Stand-in for the vendor's servers (download, status, update and licence hosts), which can't be had here.
 * A small HTTP server on this machine: it serves the files under stubs/standin/data by their URL path
 * (the sounds, the version information, the widget package, the status configuration and the push message),
 * and a licence endpoint that always refuses. The app reaches it when the system property
 * gentlealarm.server names it (see DownloadManager.serverUrl).
 * Start: java -cp target/classes standin.StandInServer [port] [data folder]
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	/** The licence server's answer to every request. */
	public static final String LICENCE_REFUSED = "denied";

	private final HttpServer mServer;

	public StandInServer(int port, final File data) throws IOException {
		mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		mServer.createContext("/", (HttpExchange ex) -> {
			String path = ex.getRequestURI().getPath();
			File file = new File(data, path);
			byte[] body;
			int code = 200;
			if (path.equals("/ga/check")) body = LICENCE_REFUSED.getBytes("UTF-8");
			else if (!path.contains("..") && file.isFile()) body = Files.readAllBytes(file.toPath());
			else { code = 404; body = new byte[0]; }
			ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
			try (OutputStream out = ex.getResponseBody()) { out.write(body); }
		});
		mServer.start();
	}

	/** The address to give the app (gentlealarm.server). */
	public String getAddress() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort();
	}

	public void stop() {
		mServer.stop(0);
	}

	public static void main(String[] args) throws IOException {
		StandInServer server = new StandInServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/standin/data"));
		System.out.println("Stand-in server at " + server.getAddress());
	}
}
