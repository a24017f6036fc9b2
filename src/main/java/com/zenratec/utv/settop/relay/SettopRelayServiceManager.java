/*
 * Accepts relay client connections on a TCP port and keeps one authenticated RelayService per user
 * ID in a shared table. The constructor starts a listener thread, and each accepted socket gets
 * its own thread. That thread creates a RelayService and waits up to 10 seconds for it to leave
 * the need-to-auth state. Meanwhile it ends any earlier service stored under the same user ID, and
 * it registers the new service only if it has authenticated. Services that fail to authenticate
 * are terminated and their socket is closed. main reads the IR config directory, the port and the
 * IP from the arguments.
 */
package com.zenratec.utv.settop.relay;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Calendar;
import java.util.Hashtable;

public class SettopRelayServiceManager {
	
	private ConnectionListeningThread connectionListeningThread = null;
	/**
	 * Maps each user ID to its active service and is shared by all update threads; each Hashtable
	 * call is synchronized on its own.
	 */
	private Hashtable<String, RelayService> relayServiceTable = 
		new Hashtable<String, RelayService>();
	
	private String irConfFileDir = null;
	
	/**
	 * Starts the listener thread and returns at once; that non-daemon thread keeps the process
	 * running.
	 */
	public SettopRelayServiceManager(String irConfFileDir, int port) {
		
		connectionListeningThread = new ConnectionListeningThread(port);
		connectionListeningThread.start();
		this.irConfFileDir = irConfFileDir;
	}
	
	/**
	 * Builds a fresh RelayService and gives it the configured IR directory. If its constructor
	 * throws IOException, null is returned; the caller's first use of it then throws, and that
	 * caller's catch closes the socket.
	 */
	private RelayService getRelayService(Socket relayServiceClientSocket) {
		
		RelayService relayService = null;
		try {
			relayService = new RelayService();
			relayService.irConfFileDir = irConfFileDir;
		} catch (IOException ex) {
			ex.printStackTrace();
		}
		return relayService;
	}
	
	/**
	 * Arguments are read in the order IR config dir (required), port, IP. A port that isn't a
	 * number is reported and 10000 is kept; with no arguments the program prints its usage and
	 * exits with status 1.
	 */
	public static void main(String args[]) {
		String irConfDir = "/export/home/irblaster/";
		String IpAddress = "192.168.1.120";
		// The static IP is set before the arguments are checked, so this default applies unless a
		// third argument replaces it.
		RelayService.ipAddress = IpAddress;
		int port = 10000;
		if (args.length > 0) {
			irConfDir = args[0];
			System.out.println("IR Conf DIR from ARGS : " + irConfDir);
			
			if (args.length > 1) {
				try {
					port = Integer.parseInt(args[1]);	
				} catch (NumberFormatException ex) {
					ex.printStackTrace();
				}
			}
			
			if (args.length > 2) {
				IpAddress = args[2];
				RelayService.ipAddress = IpAddress;
				System.out.println("IpAddress from ARGS : " + IpAddress);
			} 
			
		} else {
			System.err.println("Excution error!");
			System.err.println("Usage : java -jar relayserver.jar [IR Configuration File Directory Path] [listening port]* ");
			System.err.println("[IR Configuration File Directory Path] must be input.");
			System.err.println("[listening port] is optional. The default value is 10000.");
			System.exit(1);
		}
		new SettopRelayServiceManager(irConfDir, port);
	}
	
	
	class ConnectionListeningThread extends Thread {
		
		private ServerSocket serverSocket = null;
		private int port = 0;
		
		public ConnectionListeningThread(int port) {
			this.port = port;
		}
		
		/**
		 * Binds the port, then accepts forever and hands each socket to its own
		 * UpdateRelayServiceTableThread, so a slow authentication never blocks accepting. Any
		 * exception, such as the port already being in use, ends the loop and prints the stopped
		 * line.
		 */
		public void run() {
			
			try {
				
				serverSocket = new ServerSocket(port);
				System.out.println("> SettopRelayServiceManager(on the port "+ port +") is running!");
				
				while(true) {
					Socket relayServiceClientSocket = serverSocket.accept();
					
					UpdateRelayServiceTableThread updateRelayServiceTableThread = new UpdateRelayServiceTableThread(relayServiceClientSocket);
					updateRelayServiceTableThread.start();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
			System.out.println("> SettopRelayServiceManager(on the port "+ port +") stopped!");
		}
		
		/**
		 * Closes the server socket if it was ever opened and clears the field, so a second call
		 * does nothing.
		 */
		protected void finalize() throws Throwable {
			
			if(serverSocket != null) {
				try {
					serverSocket.close();
				}catch(IOException ex) {
					ex.printStackTrace();
				}
				serverSocket = null;
			}
		}
	}
	
	class UpdateRelayServiceTableThread extends Thread {
		
		private Socket relayServiceClientSocket = null;
		
		public UpdateRelayServiceTableThread(Socket relayServiceClientSocket) {
			this.relayServiceClientSocket = relayServiceClientSocket;
		}
		
		/**
		 * Handles one connection against a 10-second deadline shared by both loops. Example: the
		 * user ID appears at 3 s, any older service for that ID is terminated and removed, then
		 * polling goes on once a second until the state leaves need-to-auth or the 10 s pass.
		 */
		public void run()  {
			
			try {
				RelayService relayService = getRelayService(relayServiceClientSocket);
						
				Calendar maxWaitTime = Calendar.getInstance();
				int expirationSec = 10;
				
				// Now + 10 sec 
				maxWaitTime.add(Calendar.SECOND, expirationSec);
					
				while(RelayService.STATE_NEED_TO_AUTH.equals(relayService.getState())
						&& Calendar.getInstance().before(maxWaitTime)) {
					
					// Until a user ID is known there is nothing to look up, so the thread just
					// polls once a second.
					if (relayService
							.getUserId() == null) {
						System.out.println("Waiting to get a user ID from a RelayService Authentication request");
						sleep(1000);
					} else {
		
						// Keeps one service per user: an older service under the same ID is ended
						// and dropped before the new one can be stored.
						RelayService prevRelayService = relayServiceTable
								.get(relayService.getUserId());
						if (prevRelayService != null) {
							prevRelayService.terminateService();
							relayServiceTable.remove(prevRelayService
									.getUserId());
							System.out.println("Terminate a previous relay service");
						}
						break;
					}
				}
					
				// 사용자 인증을 위해 Sleep, 인증 필요한동안만, 총 시간은 10초
				while(RelayService.STATE_NEED_TO_AUTH.equals(relayService.getState())
						&& Calendar.getInstance().before(maxWaitTime)) {
						sleep(1000); 
				}

				// Only an authenticated service is stored; the else branch runs for any other
				// state the loops end with, not only a timeout.
				if (RelayService.STATE_AUTHENTICATED.equals(relayService.getState())) {
						relayServiceTable.put(relayService.getUserId(),
								relayService);
						System.out.println("> A new relayservice !(User ID: "
								+ relayService.getUserId() + "/ from IP : "
								+ relayServiceClientSocket.getInetAddress()
								+ ")");
				} else  {
						relayService.terminateService();
						relayServiceClientSocket.close();
						StringBuffer message = new StringBuffer();
						message.append("> Fail to create a new relayservice !(User ID: "
								+ relayService.getUserId() + "/ from IP : "
							+ relayServiceClientSocket.getInetAddress() + ")");
						message.append("  => Because authentication time has been expired.(Expiration time: " 
								+ expirationSec + "secods)");
						System.out.println(message);
				} 
			} catch (Exception ex) {
				// On any error the client socket is closed, so it is not left open with no service
				// behind it.
				ex.printStackTrace();
				try {
					relayServiceClientSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}	
		}
	}
}
