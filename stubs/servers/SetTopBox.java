// Stand-in (stubs/): part of the replacement for the outside servers this app talks to; see the README.
package servers;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Stand-in for the set-top box: a TCP server speaking UTVPackets (12-byte preamble "uTVPKT" and
 * six zero bytes, command, big-endian payload size, vsport, vdport, option, checksum, payload).
 * Each box is configured by its serial in the data file (password, admin password, tuner or not,
 * sources, IR configuration path, scanned channels). It prints each request it gets and keeps it
 * in {@link #received}, sends a keep-alive every 30 s after sign-in, and sends no stream packets.
 */
public class SetTopBox {
	static final int AUTH_REQ = 0x20000101, AUTH_RESP = 0x20000102, EXILED_BY_ADMIN = 0x20000105,
			DEV_INFO_REQ = 0x5000000a, DEV_INFO_RESP = 0x5000000b, DEV_CTRL_REQ = 0x50000005,
			DEV_CTRL_RESP = 0x50000006, BITRATE_REQ = 0x27000007, BITRATE_RESP = 0x27000008,
			SOURCE_REQ = 0x27000009, SOURCE_RESP = 0x27000010, CHANNEL_REQ = 0x27000003,
			CHANNEL_RESP = 0x27000006, LIVETV_STOP = 0x27000005, LIVETV_REQ = 0x27000001,
			LIVETV_RESP = 0x27000002, EVT_NOTIFY = 0x27000024, KEEPALIVE_REQ = 0x36000003,
			KEEPALIVE_RESP = 0x36000004;
	static final String[] SOURCES = { "TV", "EXTERNAL A/V", "CAMERA", "DTV" };
	static final long KEEPALIVE_MS = 30000;

	/** The requests received, one line each, oldest first. */
	public static final List<String> received = new ArrayList<>();

	private final Properties data;
	private final ServerSocket server;
	private final Map<String, Connection> holders = new HashMap<>();
	private final List<Connection> connections = new ArrayList<>();
	private final Map<String, Integer> current = new HashMap<>();

	public SetTopBox(Properties data) throws IOException {
		this.data = data;
		server = new ServerSocket(Integer.parseInt(data.getProperty("box.port")));
		Thread accept = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Connection c = new Connection(server.accept());
					synchronized (this) {
						connections.add(c);
					}
					c.start();
				} catch (IOException e) {
					// closed
				}
			}
		}, "box-accept");
		accept.setDaemon(true);
		accept.start();
	}

	/** Stops the box: it no longer answers. */
	public void close() throws IOException {
		server.close();
		reset();
	}

	public boolean isClosed() {
		return server.isClosed();
	}

	/** Drops every connection and forgets who holds which box. */
	public synchronized void reset() {
		for (Connection c : new ArrayList<>(connections))
			c.close();
		connections.clear();
		holders.clear();
		current.clear();
		synchronized (received) {
			received.clear();
		}
	}

	private String box(String serial, String key) {
		return data.getProperty("box." + serial + "." + key, "");
	}

	private static String md5(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)))
			hex.append(String.format("%02X", b));
		return hex.toString();
	}

	/** The scanned channels as {number, type} pairs. */
	private List<int[]> channels(String serial) {
		List<int[]> list = new ArrayList<>();
		for (String item : box(serial, "channels").split(","))
			if (item.contains(":"))
				list.add(new int[] { Integer.parseInt(item.split(":")[0]), Integer.parseInt(item.split(":")[1]) });
		return list;
	}

	class Connection extends Thread {
		final Socket socket;
		String serial;
		Timer keepAlive;

		Connection(Socket socket) {
			this.socket = socket;
			setDaemon(true);
		}

		void close() {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
		}

		synchronized void send(int command, byte[] payload) throws IOException {
			byte[] header = new byte[32];
			System.arraycopy("uTVPKT".getBytes(StandardCharsets.US_ASCII), 0, header, 0, 6);
			for (int i = 0; i < 4; i++) {
				header[12 + i] = (byte) (command >>> (24 - 8 * i));
				header[16 + i] = (byte) (payload.length >>> (24 - 8 * i));
			}
			OutputStream out = socket.getOutputStream();
			out.write(header);
			out.write(payload);
			out.flush();
		}

		void log(String line) {
			System.out.println("[box] " + line);
			synchronized (received) {
				received.add(line);
			}
		}

		@Override
		public void run() {
			try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
				while (true) {
					byte[] header = new byte[32];
					in.readFully(header);
					if (!new String(header, 0, 6, StandardCharsets.US_ASCII).equals("uTVPKT"))
						throw new IOException("bad preamble");
					int command = 0, size = 0;
					for (int i = 0; i < 4; i++) {
						command = command << 8 | header[12 + i] & 0xff;
						size = size << 8 | header[16 + i] & 0xff;
					}
					byte[] payload = new byte[size];
					in.readFully(payload);
					handle(command, payload);
				}
			} catch (Exception e) {
				// connection ended
			} finally {
				if (keepAlive != null)
					keepAlive.cancel();
				synchronized (SetTopBox.this) {
					if (serial != null && holders.get(serial) == this)
						holders.remove(serial);
					connections.remove(this);
					SetTopBox.this.notifyAll();
				}
			}
		}

		void handle(int command, byte[] p) throws Exception {
			byte[] answer = new byte[32];
			switch (command) {
			case AUTH_REQ: {
				boolean admin = p[0] == 0x11;
				String serial = new String(p, 1, 12, StandardCharsets.US_ASCII);
				String hash = new String(p, 13, 32, StandardCharsets.US_ASCII);
				byte result;
				synchronized (SetTopBox.this) {
					Connection holder = holders.get(serial);
					// the app closes its old session just before it signs in again: let it end first
					long end = System.currentTimeMillis() + 1000;
					while (!admin && holder != null && holder != this && System.currentTimeMillis() < end) {
						SetTopBox.this.wait(50);
						holder = holders.get(serial);
					}
					if (box(serial, "password").isEmpty()
							|| !hash.equals(md5(box(serial, admin ? "admin" : "password"))))
						result = 3;
					else if (!admin && holder != null && holder != this)
						result = 1;
					else {
						if (holder != null && holder != this)
							try {
								holder.send(EXILED_BY_ADMIN, new byte[32]);
							} catch (IOException e) {
								// the exiled session may leave before the whole packet is written
							}
						holders.put(serial, this);
						this.serial = serial;
						result = 2;
					}
				}
				log("AUTH " + (admin ? "admin " : "user ") + serial + " -> " + result);
				answer[0] = result;
				answer[1] = (byte) (Boolean.parseBoolean(box(serial, "tuner")) ? 0xF0 : 0);
				send(AUTH_RESP, answer);
				if (result == 2 && keepAlive == null) {
					keepAlive = new Timer(true);
					keepAlive.schedule(new TimerTask() {
						public void run() {
							try {
								send(KEEPALIVE_REQ, new byte[32]);
							} catch (IOException e) {
								cancel();
							}
						}
					}, KEEPALIVE_MS, KEEPALIVE_MS);
				}
				return;
			}
			case DEV_INFO_REQ: {
				byte[] path = box(serial, "device").getBytes(StandardCharsets.US_ASCII);
				log("DEVICE_INFO -> " + box(serial, "device"));
				byte[] info = new byte[path.length + 1];
				info[0] = (byte) path.length;
				System.arraycopy(path, 0, info, 1, path.length);
				send(DEV_INFO_RESP, info);
				return;
			}
			case SOURCE_REQ: {
				String source = SOURCES[Math.min(p[0] & 0xff, 3)];
				boolean has = Arrays.asList(box(serial, "sources").split(",")).contains(source);
				log("CHANGE_SOURCE " + source + " -> " + (has ? 0 : 1));
				answer[0] = (byte) (has ? 0 : 1);
				send(SOURCE_RESP, answer);
				return;
			}
			case BITRATE_REQ:
				log((p[0] & 0xff) == 0xff ? "RESOLUTION " + p[3] : "BITRATE " + (p[0] & 0xff));
				send(BITRATE_RESP, answer);
				return;
			case LIVETV_REQ: {
				List<int[]> list = channels(serial);
				log("CHANNEL_LIST -> " + list.size());
				byte[] scan = new byte[Math.max(256, 3 * list.size() + 3)];
				scan[1] = (byte) list.size();
				scan[2] = (byte) (list.size() >> 8);
				for (int i = 0; i < list.size(); i++) {
					scan[3 * i + 3] = (byte) list.get(i)[0];
					scan[3 * i + 4] = (byte) (list.get(i)[0] >> 8);
					scan[3 * i + 5] = (byte) list.get(i)[1];
				}
				send(LIVETV_RESP, scan);
				return;
			}
			case CHANNEL_REQ: {
				int state = p[0] & 0xff, number = (p[1] & 0xff) | (p[2] & 0xff) << 8, type = p[3] & 0xff;
				List<int[]> list = channels(serial);
				int now;
				synchronized (SetTopBox.this) {
					now = current.getOrDefault(serial, list.isEmpty() ? 1 : list.get(0)[0]);
					if (state == 1)
						now = number;
					else if (state == 2 || state == 3) {
						int at = 0;
						for (int i = 0; i < list.size(); i++)
							if (list.get(i)[0] == now)
								at = i;
						now = list.isEmpty() ? Math.max(1, now + (state == 2 ? 1 : -1))
								: list.get((at + (state == 2 ? 1 : list.size() - 1)) % list.size())[0];
					}
					current.put(serial, now);
				}
				for (int[] c : list)
					if (c[0] == now && state != 1)
						type = c[1];
				log("TUNE " + (state == 1 ? "to " + number + " type " + type : state == 2 ? "up" : state == 3 ? "down" : "state " + state)
						+ " -> " + now);
				send(CHANNEL_RESP, answer);
				byte[] event = new byte[32];
				event[0] = 0x06;
				event[1] = (byte) now;
				event[2] = (byte) (now >> 8);
				event[3] = (byte) type;
				send(EVT_NOTIFY, event);
				return;
			}
			case DEV_CTRL_REQ: {
				String model = new String(p, 1, p[0] & 0xff, StandardCharsets.US_ASCII);
				String key = new String(p, 2 + (p[0] & 0xff), p[1 + (p[0] & 0xff)] & 0xff, StandardCharsets.US_ASCII);
				log("IR " + model + " " + key);
				send(DEV_CTRL_RESP, answer);
				return;
			}
			case LIVETV_STOP:
				log("LIVETV_STOP");
				return;
			case KEEPALIVE_RESP:
				return;
			default:
				log(String.format("command %08x (%d bytes)", command, p.length));
			}
		}
	}
}
