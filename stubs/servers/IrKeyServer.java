// Stand-in (stubs/): part of the replacement for the outside servers this app talks to; see the README.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Stand-in for the IR key-name server: serves /irupdate/irblaster/<device path> from a folder,
 * 404 for a path it does not hold.
 */
public class IrKeyServer implements HttpHandler {
	static final String PREFIX = "/irupdate/irblaster/";
	private final Path root;

	public IrKeyServer(Path root) {
		this.root = root.toAbsolutePath().normalize();
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath().substring(PREFIX.length());
		Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
		boolean found = file.startsWith(root) && Files.isRegularFile(file);
		System.out.println("[ir-server] " + path + (found ? "" : " -> 404"));
		byte[] body = found ? Files.readAllBytes(file) : new byte[0];
		exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
