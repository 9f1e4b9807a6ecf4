/*
 * Stand-in for the update server, which can't be had here: a small HTTP server that answers every
 * request for a ".version" file with the version file it is given (first line: version, second:
 * download site). The program reaches it as its HTTP proxy, so the URL in Main.Update stays:
 *
 *   java stubs/UpdateServer.java PORT VERSIONFILE
 *   java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT -jar target/jmerox-1.0.0.jar
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class UpdateServer {

	public static void main(String[] args) throws Exception {
		Path versionFile = Path.of(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			boolean found = exchange.getRequestURI().getPath().endsWith(".version");
			byte[] body = found ? Files.readAllBytes(versionFile) : "not found\n".getBytes();
			exchange.sendResponseHeaders(found ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		System.out.println("update server stand-in on port " + args[0]);
	}
}
