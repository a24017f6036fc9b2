/*
 * Runs the command-line entry points end to end. The relay server manager runs in a child JVM,
 * while the UDP relay tool, the manual-check mains and the relay broker client run in-process.
 * Every test starts from Env.fresh(). The in-process checks read back what Env reports as printed
 * output and as received requests. The assertions therefore depend on the exact message texts and
 * request strings that those programs produce.
 */
package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenratec.player.codec.UdpRelay;
import com.zenratec.utv.settop.client.SettopClientImpl;
import com.zenratec.utv.settop.client.bean.SettopAccessInfo;
import com.zenratec.utv.settop.relay.RelayService;
import com.zenratec.utv.settop.relay.SettopRelayServiceManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import servers.Stubs;

/** The command-line programs: the relay server, the UDP relay tool and the manual checks. */
@RunWith(RobolectricTestRunner.class)
public class ProgramsTest {

	@Before
	public void setUp() throws Exception {
		Env.fresh();
	}

	/** Runs a main class in its own JVM, as its README command does. */
	private static Process java(String main, String... args) throws Exception {
		// Uses the running JVM's own java binary and classpath, so the child loads exactly the
		// classes under test; the extra args follow the main class name, so they reach main as its
		// String[].
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), main));
		command.addAll(List.of(args));
		// Merging stderr into stdout lets a test read usage text and log lines from one stream;
		// the caller must wait for or destroy the process.
		return new ProcessBuilder(command).redirectErrorStream(true).start();
	}

	@Test
	public void relayServerNeedsItsDirectoryAndExpiresConnectionsThatDoNotSignIn() throws Exception {
		// With no arguments the manager must print a usage text and exit with status 1; the 30 s
		// bound keeps a hung child from blocking the test.
		Process usage = java(SettopRelayServiceManager.class.getName());
		assertTrue(usage.waitFor(30, TimeUnit.SECONDS));
		assertEquals(1, usage.exitValue());
		assertTrue(new String(usage.getInputStream().readAllBytes()).contains("Usage"));

		// The port comes from Env.closedPort(), and the server's second banner line must echo it
		// back.
		int port = Env.closedPort();
		Process server = java(SettopRelayServiceManager.class.getName(), "stubs/data/ir", String.valueOf(port));
		try {
			BufferedReader out = new BufferedReader(new InputStreamReader(server.getInputStream()));
			// Banner lines are read in order, the IR configuration directory from the arguments
			// first and then the listening port; readLine blocks until the child prints each one.
			assertTrue(out.readLine().contains("IR Conf DIR from ARGS : stubs/data/ir"));
			assertTrue(out.readLine().contains("(on the port " + port + ") is running!"));
			try (Socket client = new Socket("127.0.0.1", port)) {
				String line;
				// The client connects but never signs in, and log lines are skipped until the
				// expiry message; a null line means the child's output ended before that message
				// came.
				while ((line = out.readLine()) != null && !line.contains("authentication time has been expired"))
					;
				assertTrue(line != null);
				// After expiry the server must have closed the connection, so read returns -1; the
				// 3 s timeout turns a connection left open into an exception instead of a hang.
				client.setSoTimeout(3000);
				assertEquals(-1, client.getInputStream().read());
			}
		} finally {
			// Destroying in finally stops the child even when an assertion fails, so it does not
			// keep holding the port.
			server.destroy();
		}
	}

	@Test
	public void udpRelaySendsTheFileInDatagramsOfAtMost1024Bytes() throws Exception {
		File file = File.createTempFile("stream", ".ts");
		// 2500 bytes of a repeating 0 to 255 pattern: 2500 = 1024 + 1024 + 452, so the expected
		// split is two full datagrams and a 452-byte tail.
		byte[] data = new byte[2500];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		Files.write(file.toPath(), data);
		try (DatagramSocket receiver = new DatagramSocket(0)) {
			// A missing datagram fails after 5 s instead of hanging the test.
			receiver.setSoTimeout(5000);
			UdpRelay.main(new String[] { file.getPath(), String.valueOf(receiver.getLocalPort()) });
			List<Integer> sizes = new ArrayList<>();
			// The 4096-byte buffer is larger than any expected datagram, so getLength reports the
			// real size and not a truncated one.
			byte[] buffer = new byte[4096];
			for (int i = 0; i < 3; i++) {
				DatagramPacket p = new DatagramPacket(buffer, buffer.length);
				receiver.receive(p);
				sizes.add(p.getLength());
			}
			assertEquals(List.of(1024, 1024, 452), sizes);
		}
	}

	@Test
	public void manualChecksSignInThroughTheStandIns() throws Exception {
		// RelayService.main runs in-process and must sign in and start UDP streaming; the port
		// pattern accepts five digits starting with 1 to 6, that is 10000 to 69999.
		RelayService.main(new String[0]);
		assertTrue(Env.printed().contains("Login Success!"));
		assertTrue(Env.printed().matches("(?s).*> Started UDP Streaming \\(IP: " + RelayService.ipAddress.replace(".", "\\.")
				+ " / port: [1-6][0-9]{4}\\).*"));
		assertEquals("AUTH user STB000000430 -> 2", Env.received().get(0));

		// SettopClientImpl.main gets its own thread because the test follows it only until
		// LIVETV_STOP is received, up to 10 s, and then interrupts it.
		Thread check = new Thread(() -> SettopClientImpl.main(new String[0]));
		check.start();
		assertTrue(Env.until(() -> Env.received().contains("LIVETV_STOP"), 10000));
		assertTrue(Env.received().contains("AUTH user STB000000001 -> 2"));
		check.interrupt();

		// Fully qualified to tell the client package's class apart from the relay package's class
		// of the same name used in the last test.
		com.zenratec.utv.settop.client.UbicodeBrokerServerClient.main(new String[0]);
		assertTrue(Env.printed().contains("peer ip :127.0.0.1"));
	}

	@Test
	public void startingAStreamWithoutTheBoxConnectionFails() throws Exception {
		RelayService service = Env.signIn("430d", "1");
		// Resetting the stubs after sign-in drops the box connection; once the client thread
		// reports its end, both StartStreaming overloads must return 5.
		Stubs.start().reset();
		assertTrue(Env.until(() -> Env.printed().contains("settopclient thread end."), 5000));
		assertEquals(5, service.StartStreaming("512KB", "127.0.0.1", 5000));
		assertEquals(5, service.StartStreaming("512KB"));
	}

	@Test
	public void relayBrokerClientGivesThePartlyFilledAnswerOrNullWithoutABroker() throws Exception {
		com.zenratec.utv.settop.relay.UbicodeBrokerServerClient client =
				new com.zenratec.utv.settop.relay.UbicodeBrokerServerClient();
		// A known id gives a successful answer with serial and peer port filled, while an unknown
		// id still gives an answer object, with success false and no serial, not null.
		SettopAccessInfo info = client.getSettopAccessInfo("430d");
		assertTrue(info.isSuccess());
		assertEquals("STB000000430", info.getSerial());
		assertEquals(18500, info.getPeerPort());
		SettopAccessInfo unknown = client.getSettopAccessInfo("nobody");
		assertEquals(false, unknown.isSuccess());
		assertNull(unknown.getSerial());

		// Only while Env.withProxyPort points at a port from Env.closedPort() does the lookup
		// return null instead of an answer.
		Env.withProxyPort(Env.closedPort(), () -> assertNull(client.getSettopAccessInfo("430d")));
	}
}
