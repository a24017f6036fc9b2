// Stand-in (stubs/): part of the replacement for the outside servers this app talks to; see the README.
package servers;

import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.util.Properties;

/**
 * Starts the stand-in servers from stubs/data/stubs.properties: the broker and the IR key-name
 * server on one HTTP port, which the code's fixed host names reach through the JVM's
 * http.proxyHost/http.proxyPort, and the set-top box on its TCP port.
 */
public class Stubs {
	private static Properties data;
	private static SetTopBox box;

	/** Starts the servers in this JVM, the box again after {@link SetTopBox#close}, and returns the box. */
	public static synchronized SetTopBox start() throws IOException {
		if (data == null) {
			data = new Properties();
			try (InputStream in = new FileInputStream("stubs/data/stubs.properties")) {
				data.load(in);
			}
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1",
					Integer.parseInt(data.getProperty("http.port"))), 0);
			http.createContext("/xmlconnection.htm", new Broker(data));
			http.createContext(IrKeyServer.PREFIX, new IrKeyServer(Paths.get(data.getProperty("ir.dir"))));
			http.start();
			System.out.println("[stubs] broker and IR key server on 127.0.0.1:" + data.getProperty("http.port")
					+ ", set-top box on " + data.getProperty("box.host") + ":" + data.getProperty("box.port"));
		}
		if (box == null || box.isClosed())
			box = new SetTopBox(data);
		return box;
	}

	public static void main(String[] args) throws Exception {
		start();
		Thread.currentThread().join();
	}
}
