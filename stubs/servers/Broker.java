// Stand-in (stubs/): part of the replacement for the outside servers this app talks to; see the README.
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

/**
 * Stand-in for the broker server: answers xmlconnection.htm?...&userid=ID with the address and
 * serial of the user's set-top box from the data file, or error 101 for an unknown user.
 */
public class Broker implements HttpHandler {
	private final Properties data;

	public Broker(Properties data) {
		this.data = data;
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String userId = null;
		String query = exchange.getRequestURI().getRawQuery();
		for (String pair : query == null ? new String[0] : query.split("&"))
			if (pair.startsWith("userid="))
				userId = java.net.URLDecoder.decode(pair.substring(7), "UTF-8");
		exchange.getRequestBody().readAllBytes();
		String serial = userId == null ? null : data.getProperty("user." + userId);
		String xml = serial == null ? "<response><error>101</error></response>\n"
				: "<response><error>0</error><peerIP>" + data.getProperty("box.host") + "</peerIP><peerPort>"
						+ data.getProperty("box.port") + "</peerPort><serial>" + serial + "</serial></response>\n";
		System.out.println("[broker] " + exchange.getRequestMethod() + " userid=" + userId + " -> "
				+ (serial == null ? "error 101" : serial));
		byte[] body = xml.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
