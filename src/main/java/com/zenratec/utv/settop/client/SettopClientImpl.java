/*
 * Drives a set-top box over one TCP connection using framed binary messages. Each frame carries a
 * "uTVPKT" preamble, then four-byte command, four-byte size, two two-byte port fields, four-byte
 * option and checksum fields, and a payload. doStbUtvAuthGetStbStatus must run first. It finds the
 * box through UbicodeBrokerServerClient, opens the socket, starts the reader thread and
 * authenticates. From then on, UTVPacketBufferManagerThread is the only reader of the socket. It
 * relays live-stream payloads to a UDP target and an optional dump stream, answers keep-alive and
 * bandwidth requests itself, and queues reply frames in utvPacketBuffer. Every other doStbUtv*
 * method writes a request with sendUTVPacket and then polls that queue with popUTVPacketFromBuffer
 * for the matching reply command.
 */
package com.zenratec.utv.settop.client;

import com.zenratec.utv.settop.client.bean.SettopAccessInfo;
import com.zenratec.utv.settop.client.bean.UTVPacket;
import com.zenratec.utv.settop.relay.RelayService;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * One instance holds one connection. Caller threads and the reader thread share utvPacketBuffer,
 * connectionAvailable, udpStreamSocket, dumpOutputStream and m_pre_send_packet, so changes to any
 * of these affect both sides.
 */
public class SettopClientImpl {
	/**
	 * Names for the video source. doStbUtvLiveTvChangeSource compares them ignoring case and sends
	 * TV as 0x00, EXTERNAL A/V as 0x01, CAMERA as 0x02, and DTV or any other text as 0x03.
	 */
	public static final String STREAM_SRC_TV= "TV";
	public static final String STREAM_SRC_DTV= "DTV";
	public static final String STREAM_SRC_EXTERNAL_AV= "EXTERNAL A/V";
	public static final String STREAM_SRC_CAMERA= "CAMERA";
	
	public static final String REMOCON_KEY_POWER = "KEY_POWER";
	public static final String REMOCON_KEY_0 = "KEY_0";
	public static final String REMOCON_KEY_1 = "KEY_1";
	public static final String REMOCON_KEY_2 = "KEY_2";
	public static final String REMOCON_KEY_3 = "KEY_3";
	public static final String REMOCON_KEY_4 = "KEY_4";
	public static final String REMOCON_KEY_5 = "KEY_5";
	public static final String REMOCON_KEY_6 = "KEY_6";
	public static final String REMOCON_KEY_7 = "KEY_7";
	public static final String REMOCON_KEY_8 = "KEY_8";
	public static final String REMOCON_KEY_9 = "KEY_9";
	public static final String REMOCON_KEY_CHUP = "KEY_CHUP";
	public static final String REMOCON_KEY_CHDN = "KEY_CHDN";
	public static final String REMOCON_KEY_VOLUP = "KEY_VOLUP";
	public static final String REMOCON_KEY_VOLDN = "KEY_VOLDN";
	public static final String REMOCON_KEY_MENU = "KEY_MENU";
	public static final String REMOCON_KEY_MUTE = "KEY_MUTE";
	public static final String REMOCON_KEY_PLAY_PAUSE = "KEY_PLAY_PAUSE";
	public static final String REMOCON_KEY_STOP = "KEY_STOP";
	public static final String REMOCON_KEY_REW = "KEY_REW";
	public static final String REMOCON_KEY_FF = "KEY_FF";
	public static final String REMOCON_KEY_PREV = "KEY_PREV";
	public static final String REMOCON_KEY_PAUSE = "KEY_PAUSE";
	public static final String REMOCON_KEY_RED = "KEY_RED";
	public static final String REMOCON_KEY_GREEN = "KEY_GREEN";
	public static final String REMOCON_KEY_YELLOW = "KEY_YELLOW";
	public static final String REMOCON_KEY_BLUE = "KEY_BLUE";
	public static final String REMOCON_KEY_OK = "KEY_OK";
	public static final String REMOCON_KEY_LEFT = "KEY_LEFT";
	public static final String REMOCON_KEY_RIGHT = "KEY_RIGHT";
	public static final String REMOCON_KEY_UP = "KEY_UP";
	public static final String REMOCON_KEY_DN = "KEY_DN";
	public static final String REMOCON_KEY_QUIT = "KEY_QUIT";
	public static final String REMOCON_KEY_REC = "KEY_REC";
	
	/**
	 * Bitrate names, compared ignoring case by doStbUtvLivetvChangeBitrate and
	 * doStbUtvLivetvChannel: 256KB becomes 0x00, 512KB 0x01, 1MB 0x02, 2MB 0x03, and anything
	 * else, AUTO included, becomes 0x80.
	 */
	public static final String BITRATE_256KB = "256KB";
	public static final String BITRATE_512KB = "512KB";
	public static final String BITRATE_1MB = "1MB";
	public static final String BITRATE_2MB = "2MB";
	/**
	 * Holds the same text as BITRATE_1MB, so passing it selects code 0x02 as well.
	 */
	public static final String BITRATE_1024KB = "1MB";
	public static final String BITRATE_AUTO = "AUTO";
	
	/**
	 * doStbUtvAuthGetStbStatus turns these into the first payload byte, ignoring case: USER_NORMAL
	 * is 0x10, USER_ADMIN is 0x11, and any other text is 0x12.
	 */
	public static final String USER_TYPE_ADMIN = "USER_ADMIN";
	public static final String USER_TYPE_NORMAL = "USER_NORMAL";
	
	
	/**
	 * Caps the size of one relayed UDP datagram, the reader's stream buffer and the chunk array in
	 * readPayload.
	 */
	final int EB_UDP_PACKET_SIZE = 32768;
	
	/**
	 * Replaced on every call to doStbUtvAuthGetStbStatus. The reader thread takes its input stream
	 * once, when the thread starts, and sendUTVPacket takes the output stream on every write.
	 */
	private Socket settopClientSocket = null;
	private String userName = "user";
	/**
	 * The reader thread calls this for keep-alive, admin-exile and channel-event frames, and
	 * doStbUtvLiveTVReq calls it after a successful reply. It must therefore be set before those
	 * frames can arrive.
	 */
	private RelayService m_relayService;
	/**
	 * Filled in by doStbUtvAuthGetStbStatus. doStbUtvLiveTVReq reads it, so that method fails
	 * before authentication has run.
	 */
	private String userId = null;

	private String password = null;
	
	/**
	 * Created together with each new socket in makeSocketConnection. It is stopped when the socket
	 * is replaced or when termiate runs.
	 */
	private UTVPacketBufferManagerThread packetBufferManagerThread = null;
	/**
	 * The reader thread writes every stream chunk straight to this raw stream while it is
	 * non-null. The buffered wrapper below is only kept so that stopDump can close it.
	 */
	private OutputStream dumpOutputStream = null;
	private BufferedOutputStream dumpBufferedOutputStream = null;
	
	/**
	 * Filled by the reader thread and drained by popUTVPacketFromBuffer; Vector locks each single
	 * call. A reply that no caller waits for stays here until clearUTVPacketBuffer or a later wait
	 * for the same command removes it.
	 */
	private Vector<UTVPacket> utvPacketBuffer = new Vector<UTVPacket>();

	/**
	 * Non-null between startUdpStreaming and stopUdpStreaming. The reader copies the reference
	 * once per chunk, so it always uses one consistent socket for that chunk.
	 */
	private DatagramSocket udpStreamSocket = null;
	private InetAddress udpTargetHostInetAddress = null;
	private int udpTargetPort =0;

	/**
	 * Null until the first broker lookup. getSTBUrl and setHttpLive catch the resulting exception
	 * and return an empty string.
	 */
	private SettopAccessInfo settopAccessInfo =null;
	
	private int currentBitrate = 0;
	/**
	 * Length of the averaging window in seconds. CheckBitrateTimerTask divides the accumulated bit
	 * count by this value.
	 */
	private int bitrateCheckSecond = 3;
	private int totalBitsInBitrateCheckSecond = 0;
	private Timer bitrateCheckingTimer = null;
	/**
	 * Turns true only after the authentication reply reports success. It is set false by
	 * makeSocketConnection, by any error in the reader loop and by termiate. While it is false,
	 * popUTVPacketFromBuffer refuses every wait except the authentication reply.
	 */
	private boolean connectionAvailable = false;
	private boolean udpStreaming = false;
	/**
	 * The relay service is held by reference and called back from both the caller thread and the
	 * reader thread.
	 */
	public void setRelayService(RelayService m_relayServ){
		
		this.m_relayService = m_relayServ;
		
	}
	
	
	/**
	 * Returns the stream volume sent over UDP, counted in whole kilobytes per datagram. Each
	 * datagram adds its byte count divided by 1024 with integer division, so a 1500-byte chunk
	 * adds 1 and a 900-byte chunk adds 0. The count goes back to zero whenever UDP streaming
	 * starts or stops.
	 */
	public long get_pre_send_packet() {
		return m_pre_send_packet;
	}
	

	public boolean isConnectionAvailable() {
		return connectionAvailable;
	}
	private void setConnectionAvailable(boolean connectionAvailable) {
		this.connectionAvailable = connectionAvailable;
	}
	
	public int getCurrentBitrate() {
		return currentBitrate;
	}
	public String getSTBUrl(){
		
		String strAddr = "";
		
		try{
			System.out.println("getPeerIP=>"+settopAccessInfo.getPeerIp());
			System.out.println("getPeerPort=>"+settopAccessInfo.getPeerPort());
			strAddr = String.format("http://%s:%d/mitarix.ts",settopAccessInfo.getPeerIp(),settopAccessInfo.getPeerPort());
			System.out.println(strAddr);
		}catch(Exception e){
			
			System.out.println("getSTBUrl fail...");
		}
		return strAddr;
	}
	
	/**
	 * Produces exactly the same string as getSTBUrl and sends nothing to the box.
	 */
	public String setHttpLive(){
		
		String strAddr = "";
		
		try{
			System.out.println("getPeerIP=>"+settopAccessInfo.getPeerIp());
			System.out.println("getPeerPort=>"+settopAccessInfo.getPeerPort());
			strAddr = String.format("http://%s:%d/mitarix.ts",settopAccessInfo.getPeerIp(),settopAccessInfo.getPeerPort());
			System.out.println(strAddr);
		}catch(Exception e){
			
			System.out.println("getSTBUrl fail...");
		}
		return strAddr;
	}
	
	public void setCurrentBitrate(int currentBitrate) {
		this.currentBitrate = currentBitrate;
	}
	
	/**
	 * Written by the reader thread while it relays stream data, and reset by the caller thread in
	 * startUdpStreaming and stopUdpStreaming.
	 */
	private long m_pre_send_packet = 0;

	/**
	 * Turns the accumulated bit count into an average rate and starts a new window. For example,
	 * 3,000,000 bits in a three-second window gives 1,000,000. The counter is reset after every
	 * run, so each value covers only one window.
	 */
	private TimerTask CheckBitrateTimerTask = new TimerTask(){
		public void run(){
			if(totalBitsInBitrateCheckSecond==0){
				currentBitrate = 0;
			}else{
				currentBitrate = (int)(1.0*totalBitsInBitrateCheckSecond/bitrateCheckSecond);
			}
			totalBitsInBitrateCheckSecond = 0;
		}
	};
	
	
	
	/**
	 * Writes the serialized frame and flushes it, so the box sees the request at once. Both caller
	 * threads and the reader thread call this. Any failure becomes UTVCommunicationException,
	 * including the null socket before authentication. When the connection is already flagged
	 * unavailable, that exception carries a fixed message and no cause.
	 */
	public void sendUTVPacket(UTVPacket utvPacket) throws UTVCommunicationException{
		try{
			OutputStream outputStream = settopClientSocket.getOutputStream();
			outputStream.write(utvPacket.getBytes());
			outputStream.flush();		
		}catch(Exception ex){
			if(!isConnectionAvailable()){
				throw new UTVCommunicationException("Fail to send a UTV Packet : Settop sockect connection is unavailable.");
			}
			else{
				throw new UTVCommunicationException("Fail to send a UTV Packet",  ex);
			}
		}
	}
	
	/**
	 * Polls the shared queue every 100 ms until a packet with exactly matchCmdBytes appears or
	 * five seconds pass, and removes the packet it returns. On timeout it returns null. Every
	 * caller then reads fields of the result, so a timeout surfaces as an exception wrapped in
	 * UTVCommunicationException.
	 */
	public UTVPacket popUTVPacketFromBuffer(byte[] matchCmdBytes) throws UTVCommunicationException{
		
		UTVPacket utvPacket = null;

		// The deadline is fixed once on entry, so the total wait never exceeds about five seconds
		// however many passes are made.
		Calendar maxWaitTime = Calendar.getInstance();
		maxWaitTime.add(Calendar.SECOND, 5);
		
		// The authentication reply is awaited without checking connectionAvailable. That flag only
		// becomes true after this very reply has been processed, so checking it here would reject
		// every login.
		if(Arrays.equals(CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_RESP, matchCmdBytes)){
			while(utvPacket==null && Calendar.getInstance().before(maxWaitTime)){
				for(int idx=0;idx<utvPacketBuffer.size();idx++){
					UTVPacket tmpPacket = utvPacketBuffer.get(idx);
					if(Arrays.equals(matchCmdBytes, tmpPacket.getCmdBytes())){
						utvPacket = tmpPacket;
						utvPacketBuffer.remove(idx);
					}
				}
				try{
					// At 100 ms per pass, a wait runs about fifty scans of the queue before the
					// deadline.
					Thread.sleep(100);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			return utvPacket;
		}else{
			while(utvPacket==null && Calendar.getInstance().before(maxWaitTime)){
				// Any other reply needs an authenticated connection. The method fails at once
				// instead of waiting when the reader has flagged the connection as lost.
				if(!isConnectionAvailable()){
					throw new UTVCommunicationException("Settop socket connection is unavailable.");
				}else{
					// The flag is checked once before this loop. The loop then keeps scanning
					// until it finds a match or reaches the same deadline.
					while(utvPacket==null && Calendar.getInstance().before(maxWaitTime)){
						for(int idx=0;idx<utvPacketBuffer.size();idx++){
							UTVPacket tmpPacket = utvPacketBuffer.get(idx);
							if(Arrays.equals(matchCmdBytes, tmpPacket.getCmdBytes())){
								utvPacket = tmpPacket;
								utvPacketBuffer.remove(idx);
							}
						}
						try{
							Thread.sleep(100);
						}catch(Exception e){
							e.printStackTrace();
						}
					}
				}
			}

		}
		return utvPacket;
	}
	/**
	 * Drops all queued replies. Without this, a reply that arrives after its caller timed out
	 * could be handed to the next request that uses the same command.
	 */
	public void clearUTVPacketBuffer(){
		utvPacketBuffer.clear();
	}

	/**
	 * Reads exactly size bytes, looping because a single read may return fewer. For example, size
	 * 40000 is taken in reads of up to 32768 and then 7232 bytes. Negative sizes and sizes above
	 * Integer.MAX_VALUE-8 are rejected before any memory is allocated.
	 */
	private byte[] readPayload(InputStream inputStream, long size) throws IOException{
		if(size<0 || size>Integer.MAX_VALUE-8){
			throw new IOException("Invalid payload size : " + size);
		}
		// The starting capacity is capped at 32768, so a large declared size grows the buffer only
		// as bytes actually arrive.
		ByteArrayOutputStream payloadStream = new ByteArrayOutputStream((int)Math.min(size, EB_UDP_PACKET_SIZE));
		// The chunk array has at least one element. For size 0 the loop never runs and an empty
		// array is returned.
		byte[] chunk = new byte[(int)Math.max(1, Math.min(size, EB_UDP_PACKET_SIZE))];
		long remaining = size;
		while(remaining>0){
			int read = inputStream.read(chunk, 0, (int)Math.min(remaining, chunk.length));
			// End of stream before the declared size is reached raises IOException. The reader
			// loop's handler then marks the connection unavailable.
			if(read<0){
				throw new IOException("Unexpected end of stream while reading payload");
			}
			payloadStream.write(chunk, 0, read);
			remaining -= read;
		}
		return payloadStream.toByteArray();
	}
	
	/**
	 * createNewFile has no effect on an existing file, and FileOutputStream then truncates it.
	 * Once the field is set, the next stream chunk goes to the file. On failure the error is
	 * printed and the previous dump fields are kept.
	 */
	public void startDump(String filePath){
		try{
			File file = new File(filePath);
			file.createNewFile();
			dumpOutputStream = new FileOutputStream(filePath);
			dumpBufferedOutputStream = new BufferedOutputStream(dumpOutputStream);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * Dumps into a stream supplied by the caller. stopDump closes that stream, so the caller
	 * should not close it again.
	 */
	public void startDump(OutputStream outputStream){
		try{
			dumpOutputStream = outputStream;
			dumpBufferedOutputStream = new BufferedOutputStream(dumpOutputStream);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	/**
	 * The field is cleared before the close call so that the reader thread, which reads
	 * dumpOutputStream once per chunk, stops writing to it. If no dump is active, the resulting
	 * exception is caught and printed.
	 */
	public void stopDump(){
		try{
			OutputStream outputStream = dumpOutputStream;
			dumpOutputStream = null;
			outputStream.close();
			BufferedOutputStream dumpBufferedOutputStream = this.dumpBufferedOutputStream;
			this.dumpBufferedOutputStream = null;
			dumpBufferedOutputStream.close();
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}
	
	public boolean isUdpStreaming() {
		return udpStreaming;
	}

	private void setUdpStreaming(boolean udpStreaming) {
		this.udpStreaming = udpStreaming;
	}

	/**
	 * Any earlier UDP socket is closed first, and the new socket binds to a port chosen by the
	 * system. Resolving targetHostAddress may perform a name lookup, and a failure here leaves
	 * streaming off.
	 */
	public void startUdpStreaming(String targetHostAddress, int targetPort) throws UTVCommunicationException{
		try{
			if(udpStreamSocket!=null) udpStreamSocket.close();
			udpStreamSocket = new DatagramSocket();
			udpTargetHostInetAddress = InetAddress.getByName(targetHostAddress);
			udpTargetPort = targetPort;
			setUdpStreaming(true);
		}catch(Exception ex){
			throw new UTVCommunicationException("Message allowed",ex);
		}
		m_pre_send_packet = 0;
	}
	
	/**
	 * The reader ignores send errors once the socket is closed. Calling this while a chunk is
	 * being sent therefore does not end the reader loop.
	 */
	public void stopUdpStreaming(){
		if(udpStreamSocket!=null){
			udpStreamSocket.close();
			udpStreamSocket = null;
			setUdpStreaming(false);
		}
		m_pre_send_packet = 0;
	}
	
	/**
	 * The socket field is assigned before the reader thread starts, because the thread takes its
	 * input stream from that field. The connection stays flagged unavailable until the
	 * authentication reply has been processed.
	 */
	private void makeSocketConnection(SettopAccessInfo settopAccessInfo) throws IOException{
		settopClientSocket = new Socket(settopAccessInfo.getPeerIp(), settopAccessInfo.getPeerPort());
		settopClientSocket.setReuseAddress(true);
		System.out.println("Socket created");
		packetBufferManagerThread = new UTVPacketBufferManagerThread();
		packetBufferManagerThread.start();
		setConnectionAvailable(false);
	}
	
	/**
	 * Set true once a broker lookup succeeds. No shown code sets it back to false.
	 */
	boolean m_bGetSTBInfoSuccess = false;
	
	public boolean isGetSTBInfoSuccess(){
		return m_bGetSTBInfoSuccess;
	}
	
	/**
	 * Logs in to the box and returns a result byte. A broker failure returns
	 * RelayService.AUTH_WRONGPW for error code 101 and AUTH_NOT_CONNECT_SERVER otherwise, without
	 * touching the socket. On broker success, any old connection is torn down, a new one is
	 * opened, and the request is sent. The result is the first payload byte of the reply, with
	 * 0x12 reported as RelayService.AUTH_OK.
	 */
	public byte doStbUtvAuthGetStbStatus(String strUserType, String strUserId, String strUserPassword) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvAuthGetStbStatus start");
		System.out.println("************************************************");
		UbicodeBrokerServerClient ubicodeBrokerServerClient = new UbicodeBrokerServerClient();
		// The lookup is keyed only on the user id. It supplies the peer host, port and serial used
		// below.
		settopAccessInfo = ubicodeBrokerServerClient.getSettopAccessInfo(strUserId);
		byte respResult;
		
		if(settopAccessInfo.isSuccess() == false)
		{
			if(settopAccessInfo.getErrorCode() == 101)
			{
				return RelayService.AUTH_WRONGPW;
			}
			else if( settopAccessInfo.getErrorCode() == -1)
			{
				return RelayService.AUTH_NOT_CONNECT_SERVER;
			}
			return RelayService.AUTH_NOT_CONNECT_SERVER;
		}
		m_bGetSTBInfoSuccess = true;

		System.out.println("**getSettopAccessInfo end");
		
		try{
			// Stops the old reader and closes the old socket in both directions. The old reader's
			// blocked read then fails and its loop ends.
			if(settopClientSocket != null){
				packetBufferManagerThread.stopUpdate();
				settopClientSocket.shutdownInput();
				settopClientSocket.shutdownOutput();
				settopClientSocket.close();
				settopClientSocket=null;
			}

			System.out.println("**makeSocketConnection clear");

			// After the teardown above the field is always null here, so every call opens a fresh
			// connection.
			if(settopClientSocket==null || settopClientSocket.isClosed()){
				makeSocketConnection(settopAccessInfo);
			}

			System.out.println("**makeSocketConnection");

			// Credentials are stored only after the new socket exists. doStbUtvLiveTVReq later
			// reads userId.
			userId = strUserId;
			userName = strUserType;
			password = strUserPassword;
			
			try{
				UTVPacket reqUtvPacket = new UTVPacket();
				String premableStr = "uTVPKT";
				int idx = 0;
				// Copies the six preamble characters into the packet's preamble array. Every
				// request builder in this class repeats this step.
				for(byte data : premableStr.getBytes()){
					reqUtvPacket.getPremableBytes()[idx] = data;
					idx++;
				}
				reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_REQ);
				// The size field is written as the fixed big-endian value 0x2d (45) and is not
				// computed from the payload built below.
				reqUtvPacket.getSizeBytes()[0] = (byte)0;
				reqUtvPacket.getSizeBytes()[1] = (byte)0;
				reqUtvPacket.getSizeBytes()[2] = (byte)0;
				reqUtvPacket.getSizeBytes()[3] = (byte)0x2d;
				// Every frame this class sends uses these same two-byte port fields, zero option
				// bytes and a zero checksum.
				reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
				reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
				reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
				reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
				reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
				reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
				reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
				reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
				reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
				reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
				reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
				reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;
				
				Vector<Byte> payloadVector = new Vector<Byte>();
				if(USER_TYPE_NORMAL.equalsIgnoreCase(strUserType)){
					byte typeByte = 0x10;
					payloadVector.addElement(typeByte);
				}
				else if(USER_TYPE_ADMIN.equalsIgnoreCase(strUserType)){
					byte typeByte = 0x11;
					payloadVector.addElement(typeByte);
				}
				else{
					byte typeByte = 0x12;
					payloadVector.addElement(typeByte);
				}
				// The payload is one type byte, then the serial from the broker in the platform
				// default charset, then the password digest as 32 hex characters.
				byte[] regNumberBytes = settopAccessInfo.getSerial().getBytes();
				for(byte regNumberByte : regNumberBytes){
					payloadVector.addElement(regNumberByte);
				}

				// Each digest byte is masked to 0..255 and written as two uppercase hex digits.
				// For example, 0x0A becomes "0A" and -1 becomes "FF", so the 16-byte MD5 digest
				// always yields 32 ASCII characters.
				MessageDigest md = MessageDigest.getInstance("MD5");
				md.update(strUserPassword.getBytes());
				StringBuffer hexStringBuffer = new StringBuffer();
				for (byte b : md.digest()) {
					String hexValue = Integer.toHexString(0xff & b);
					if(hexValue.length()>1){
						hexStringBuffer.append(hexValue.toUpperCase());
					}else{
						hexStringBuffer.append("0"+hexValue.toUpperCase());
					}
				}
				for(byte data : hexStringBuffer.toString().getBytes()){
					payloadVector.addElement(data);
				}

				// Unboxes the collected bytes into the plain array that UTVPacket takes as its
				// payload.
				byte[] payloadBytes = new byte[payloadVector.size()];
				idx = 0;
				for(Byte tmpByte : payloadVector){
					payloadBytes[idx] = tmpByte;
					idx++;
				}
				reqUtvPacket.setPayloadBytes(payloadBytes);
				sendUTVPacket(reqUtvPacket);
				// This is the one wait that ignores connectionAvailable. A timeout returns null
				// and fails on the next line, and the outer catch turns that into
				// UTVCommunicationException.
				UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_RESP);

				if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_RESP)){
					respResult = respUtvPacket.getPayloadBytes()[0];
				}else{
					respResult = -1;
				}
				
				// Comparing the second payload byte masked to unsigned is needed because 0xF0
				// stored in a signed byte is -16. That value marks a tuner box.
				byte tempByte = respUtvPacket.getPayloadBytes()[1];
				
				if((tempByte&0xFF)==0xF0){
					m_bIsTunerSTB = true;
				}else{
					m_bIsTunerSTB = false;
				}
				// Only a success result opens the connection for the other request methods. Result
				// 0x12 is accepted as well and reported to the caller as AUTH_OK.
				if(respResult==RelayService.AUTH_OK||respResult==0x12){
					setConnectionAvailable(true);
					respResult=RelayService.AUTH_OK;
				}

				System.out.println("[Result Value] Result : " + respResult);
			}catch(Exception ex){
				throw new UTVCommunicationException("Fail to make a socket connection", ex);
			}
		}catch(IOException ex){
			throw new UTVCommunicationException("Fail to make a socket connection", ex);
		}
		return respResult;
	}
	
	/**
	 * Set from the authentication reply. It keeps its last value until the next login.
	 */
	boolean m_bIsTunerSTB = false;
	
	public boolean isTunerSTB(){
		return m_bIsTunerSTB;
	}
	
	/**
	 * Asks the box for its IR blaster device information and returns the text from the reply. The
	 * reply payload starts with a length byte followed by that many characters; for example,
	 * [5,'h','e','l','l','o'] gives "hello". The length byte is signed, so a value above 127
	 * becomes negative, the String constructor throws, and the error is rethrown as
	 * UTVCommunicationException.
	 */
	public String doStbUtvIrBlasterDevInfo() throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvIrBlasterDevInfo start");
		System.out.println("************************************************");
		try{
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;
			
			// Requests without fields carry 32 bytes of 0xfe filler, matching the size field of 32
			// set above.
			byte[] reqPayload = new byte[32];
			for(int idx=0;idx<reqPayload.length;idx++){
				reqPayload[idx] = (byte)0xfe;
			}
			reqUtvPacket.setPayloadBytes(reqPayload);
			sendUTVPacket(reqUtvPacket);
			
			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_RESP);
			String respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_RESP)){
				byte length = respUtvPacket.getPayloadBytes()[0];
				respResult = new String(respUtvPacket.getPayloadBytes(), 1, length);
			}else{
				respResult = "";
			}
			System.out.println("[Result Value] URL : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_IR_BLASTER_DEV_INFO Error", ex);
		}
	}
	
	/**
	 * Asks the box to start live TV for the logged-in user. The size field bytes 0,0,1,0 declare
	 * 256, which matches the 256-byte payload. When the reply's first byte is 0, the whole reply
	 * payload goes to m_relayService.saveScanedChannelList.
	 */
	public byte doStbUtvLiveTVReq() throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLiveTVReq start");
		System.out.println("************************************************");
		try{
			byte respResult=0;
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)1;
			reqUtvPacket.getSizeBytes()[3] = (byte)0;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;
			
			byte[] reqPayload = new byte[256];
			for(int idx=0;idx<reqPayload.length;idx++){
				reqPayload[idx] = (byte)0xfe;
			}

			String strLoginName = userId;
			// The payload starts with the user id length as two big-endian bytes, then the id's
			// bytes, then 0xfe filler. For "abc" it begins 0x00,0x03,'a','b','c',0xfe. An id that
			// does not fit in the 256-byte array throws, and the error is rethrown as
			// UTVCommunicationException.
			int value = strLoginName.length();
			reqPayload[0] = (byte)((value & 0xFF00) >> 8);
			reqPayload[1] = (byte)((value & 0xFF) >> 0);
			index = 2;
			for(byte data : strLoginName.getBytes()){
				reqPayload[index] = data;
				index++;
			}
			reqUtvPacket.setPayloadBytes(reqPayload);
			sendUTVPacket(reqUtvPacket);
			
			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_RESP);
			
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
				
				if(respResult==0){
					m_relayService.saveScanedChannelList(respUtvPacket.getPayloadBytes());
				}
				
			}
			System.out.println("[Result Value] URL : " + (int)respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_IR_BLASTER_DEV_INFO Error", ex);
		}
	}
	/**
	 * Payload byte 0 carries the bitrate code from the BITRATE_ mapping and byte 1 is always 0x01.
	 * The rest is 0xfe filler. The result is the reply's first byte, or -1.
	 */
	public byte doStbUtvLivetvChangeBitrate(String changeBitrate) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLivetvChangeBitrate start"+changeBitrate);
		System.out.println("************************************************");
		try{
			System.out.println("[StetopClientImpl] doStbUtvLivetvChangeBitrate : "+changeBitrate);
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}

			if(BITRATE_256KB.equalsIgnoreCase(changeBitrate)){
				reqPayloadBytes[0] = 0x00;
			}
			else if(BITRATE_512KB.equalsIgnoreCase(changeBitrate)){
				reqPayloadBytes[0] = 0x01;
			}
			else if(BITRATE_1MB.equalsIgnoreCase(changeBitrate)){
				reqPayloadBytes[0] = 0x02;
			}
			else if(BITRATE_2MB.equalsIgnoreCase(changeBitrate)){
				reqPayloadBytes[0] = 0x03;
			}
			else{
				reqPayloadBytes[0] = (byte)0x80;
			}
			reqPayloadBytes[1] = 0x01;
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP);

			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = -1;
			}

			System.out.println("[Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANGE_BITRATE Error", ex);
		}
	}
	/**
	 * Sends the bitrate-change command and waits for its reply, but with a different payload
	 * layout. Bytes 0 to 3 are 0xff, 0x01, 0x00 and the resolution, and the remaining filler is
	 * 0xff rather than 0xfe.
	 */
	public byte doStbUtvLivetvChangeResolution(byte resolution) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLivetvChangeResolution start"+resolution);
		System.out.println("************************************************");
		try{
			System.out.println("[StetopClientImpl] doStbUtvLivetvChangeResolution : "+resolution);
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xff;
			}

			reqPayloadBytes[0] = (byte)0xff;
			reqPayloadBytes[1] = (byte)0x01;
			reqPayloadBytes[2] = (byte)0x00;
			reqPayloadBytes[3] = resolution;
			
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP);

			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = -1;
			}

			System.out.println("[Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANGE_BITRATE Error", ex);
		}
	}
	/**
	 * Sends the selected source code in payload byte 0 and returns the reply's first byte. The
	 * method falls back to 5 when the reply command differs.
	 */
	public byte doStbUtvLiveTvChangeSource(String changeSource) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLiveTvChangeSource :"+changeSource);
		System.out.println("************************************************");
		try{
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}
			if(STREAM_SRC_TV.equalsIgnoreCase(changeSource))
				reqPayloadBytes[0] = 0x00;
			else if(STREAM_SRC_EXTERNAL_AV.equalsIgnoreCase(changeSource))
				reqPayloadBytes[0] = 0x01;
			else if(STREAM_SRC_CAMERA.equalsIgnoreCase(changeSource))
				reqPayloadBytes[0] = 0x02;
			else if(STREAM_SRC_DTV.equalsIgnoreCase(changeSource))
				reqPayloadBytes[0] = 0x03;
			else
				reqPayloadBytes[0] = 0x03;
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);
			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_RESP);
			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = 5;
			}
			System.out.println("[doStbUtvLiveTvChangeSource Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANGE_SOURCE Error", ex);
		}
	}
	/**
	 * Only the low eight bits of channel fit in payload byte 0; for example, 300 is sent as 44.
	 * Byte 1 carries the bitrate code and byte 2 is always 0.
	 */
	public byte doStbUtvLivetvChannel(int channel, String bitrateType) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLivetvChannel :"+bitrateType);
		System.out.println("************************************************");
		try{
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}
			reqPayloadBytes[0] = (byte)channel;
			if(BITRATE_256KB.equalsIgnoreCase(bitrateType)){
				reqPayloadBytes[1] = 0x00;
			}
			else if(BITRATE_512KB.equalsIgnoreCase(bitrateType)){
				reqPayloadBytes[1] = 0x01;
			}
			else if(BITRATE_1MB.equalsIgnoreCase(bitrateType)){
				reqPayloadBytes[1] = 0x02;
			}
			else if(BITRATE_2MB.equalsIgnoreCase(bitrateType)){
				reqPayloadBytes[1] = 0x03;
			}
			else{
				reqPayloadBytes[1] = (byte)0x80;
			}
			reqPayloadBytes[2] = 0x00;
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP);
			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = 5;
			}
			System.out.println("[Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANNEL Error", ex);
		}
	}
	
	/**
	 * Uses the same request command as doStbUtvLivetvChannel with a richer layout. Byte 0 is the
	 * state, bytes 1 and 2 are the channel low byte first, byte 3 is the type and byte 4 is the
	 * lock flag.
	 */
	public byte doStbUtvTunerChannel(int state, int nChannel, int type, int onautoChannelLock)  throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvTunerChannel :"+nChannel);
		System.out.println("************************************************");
		try{
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}
			
			
			reqPayloadBytes[0] = (byte) state;
			
			// For channel 0x0123 (291), byte 1 becomes 0x23 and byte 2 becomes 0x01. This is the
			// same order the reader uses to decode channel events.
			reqPayloadBytes[2] = (byte)((nChannel & 0xFF00) >> 8);
			reqPayloadBytes[1] = (byte)((nChannel & 0xFF) >> 0);

			reqPayloadBytes[3] = (byte) type;
			reqPayloadBytes[4] = (byte) onautoChannelLock;
			
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP);
			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = 5;
			}
			
			System.out.println("[Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANNEL Error", ex);
		}
	}
	/**
	 * Sends a constant channel request whatever the arguments are, with the payload fields
	 * annotated below. The result is the reply's first byte, or 5 when the reply command differs.
	 */
	public byte doStbUtvHttpLivetvChannel(int channel, String bitrateType) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvHttpLivetvChannel :"+bitrateType);
		System.out.println("************************************************");
		try{
			byte respResult = 0;

			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}

			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}
			reqPayloadBytes[0] = 0x01;// command
			reqPayloadBytes[1] = 0x00;// channel integer value
			// Read in the byte order used by doStbUtvTunerChannel, bytes 1 and 2 give the channel
			// value 0xF800.
			reqPayloadBytes[2] = (byte)(0xF8&0xFF);// channel integer value			
			reqPayloadBytes[3] = 0x02;// stream type
			reqPayloadBytes[4] = 0x03;// client mode
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP);

			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP)){
				System.out.println("[Result Value] Result : " + respResult);
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = 5;
			}

			System.out.println("[Result Value] Result : " + respResult);

			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_CHANNEL Error", ex);
		}
	}
	
	/**
	 * Fire-and-forget: no reply is awaited. Stream frames already in flight are still relayed by
	 * the reader until the box stops sending them.
	 */
	public void doStbUtvLivetvStop() throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvLivetvStop()");
		System.out.println("************************************************");
		try{

			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_STOP);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				reqPayloadBytes[idx] = (byte)0xfe;
			}
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_LIVETV_STOP Error", ex);
		}

	}
	/**
	 * Uploads a device model in three steps. First an add request names the model and waits for a
	 * ready reply. If that reply reports 0, the input stream is sent in data frames of up to 1024
	 * bytes, followed by an end frame and a wait for the final reply. Any other ready result
	 * returns 0x01 without sending data.
	 */
	public byte doStbUtvIrBlasterDevAdd(String modelNameToBeStoredOnSettop, InputStream modelConfFileInputStream) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvIrBlasterDevAdd start");
		System.out.println("************************************************");
		try{
			// 1. STB_UTV_IR_BLASTER_DEV_ADD_REQ packet. receives STB_UTV_IR_BLASTER_DEV_ADD_READY packet
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int idx = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[idx] = data;
				idx++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_REQ);

			// The declared size is two more than the name's character count. The payload is a
			// length byte, the name bytes and then 1s as padding. For "TV01" the size is 6 and the
			// payload is [4,'T','V','0','1',1].
			int value = 2 + modelNameToBeStoredOnSettop.length();
			reqUtvPacket.getSizeBytes()[0] = (byte)((value & 0xFF000000) >> 24);
			reqUtvPacket.getSizeBytes()[1] = (byte)((value & 0x00FF0000) >> 16);
			reqUtvPacket.getSizeBytes()[2] = (byte)((value & 0x0000FF00) >> 8);
			reqUtvPacket.getSizeBytes()[3] = (byte)((value & 0x000000FF) >> 0);
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			Vector<Byte> payloadVector = new Vector<Byte>();
			payloadVector.addElement((byte)modelNameToBeStoredOnSettop.length());
			for(byte data : modelNameToBeStoredOnSettop.getBytes()){
				payloadVector.add(data);
			}
			// Positions beyond the collected bytes, here at least the last one, are filled with 1.
			byte[] payloadBytes = new byte[2 + modelNameToBeStoredOnSettop.length()];
			for(idx=0;idx<2 + modelNameToBeStoredOnSettop.length();idx++){
				if(idx<payloadVector.size()){
					payloadBytes[idx] = payloadVector.get(idx).byteValue();
				}
				else{
					payloadBytes[idx] = 1;
				}
			}
			reqUtvPacket.setPayloadBytes(payloadBytes);
			sendUTVPacket(reqUtvPacket);

			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_READY);
			byte respResultForDataAddReq;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_READY)){
				respResultForDataAddReq = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResultForDataAddReq = -1;
			}
			
			System.out.println("[Result Value] Result : " + respResultForDataAddReq);
			
			// 2. STB_UTV_IR_BLASTER_DEV_ADD_DATA packet
			if(respResultForDataAddReq==0){

				BufferedInputStream bis = new BufferedInputStream(modelConfFileInputStream);

				// send add_data packets
				boolean isAddDataEnd = false;
				// Each pass builds one chunk byte by byte and sends it as its own frame. The outer
				// loop ends on the pass that finds no more buffered input.
				while(!isAddDataEnd){
					Vector<Byte> dataVector = new Vector<Byte>();
					byte[] tmpByte = new byte[1];
					// available() returning 0 is taken as the end of input. An empty stream, or
					// one whose length is an exact multiple of 1024, ends with a data frame of
					// size 0.
					while(dataVector.size()<1024 && !isAddDataEnd){
						if(bis.available()>0){
							bis.read(tmpByte);
							dataVector.add(tmpByte[0]);
						}
						else{
							isAddDataEnd = true;
						}
					}

					UTVPacket reqDataPacket = new UTVPacket();
					String dataPremableStr = "uTVPKT";
					int dataIdx = 0;
					for(byte data : dataPremableStr.getBytes()){
						reqDataPacket.getPremableBytes()[dataIdx] = data;
						dataIdx++;
					}
					reqDataPacket.setCmdBytes(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_DATA);

					// The size field carries the actual chunk length, big-endian. For a full chunk
					// of 1024 it is 0,0,4,0.
					int dataSize = dataVector.size();
					reqDataPacket.getSizeBytes()[0] = (byte)((dataSize & 0xFF000000) >> 24);
					reqDataPacket.getSizeBytes()[1] = (byte)((dataSize & 0x00FF0000) >> 16);
					reqDataPacket.getSizeBytes()[2] = (byte)((dataSize & 0x0000FF00) >> 8);
					reqDataPacket.getSizeBytes()[3] = (byte)((dataSize & 0x000000FF) >> 0);
					reqDataPacket.getVsportBytes()[0] = (byte) 0x0c;
					reqDataPacket.getVsportBytes()[1] = (byte) 0xe4;
					reqDataPacket.getVdportBytes()[0] = (byte) 0x0c;
					reqDataPacket.getVdportBytes()[1] = (byte) 0xe4;
					reqDataPacket.getOptionBytes()[0] = (byte) 0x00;
					reqDataPacket.getOptionBytes()[1] = (byte) 0x00;
					reqDataPacket.getOptionBytes()[2] = (byte) 0x00;
					reqDataPacket.getOptionBytes()[3] = (byte) 0x00;
					reqDataPacket.getChecksumBytes()[0] = (byte) 0x00;
					reqDataPacket.getChecksumBytes()[1] = (byte) 0x00;
					reqDataPacket.getChecksumBytes()[2] = (byte) 0x00;
					reqDataPacket.getChecksumBytes()[3] = (byte) 0x00;

					byte[] dataPayloadBytes = new byte[dataVector.size()];
					for(idx=0;idx<dataVector.size();idx++){
						dataPayloadBytes[idx] = dataVector.get(idx).byteValue();
					}
					reqDataPacket.setPayloadBytes(dataPayloadBytes);
					sendUTVPacket(reqDataPacket);
				}

				// 3. STB_UTV_IR_BLASTER_DEV_ADD_DATA_END packet
				UTVPacket reqDataPacket = new UTVPacket();
				String endPremableStr = "uTVPKT";
				int dataIdx = 0;
				for(byte data : endPremableStr.getBytes()){
					reqDataPacket.getPremableBytes()[dataIdx] = data;
					dataIdx++;
				}
				reqDataPacket.setCmdBytes(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_DATA_END);
				reqDataPacket.getSizeBytes()[0] = (byte)0;
				reqDataPacket.getSizeBytes()[1] = (byte)0;
				reqDataPacket.getSizeBytes()[2] = (byte)0;
				reqDataPacket.getSizeBytes()[3] = (byte)32;
				reqDataPacket.getVsportBytes()[0] = (byte) 0x0c;
				reqDataPacket.getVsportBytes()[1] = (byte) 0xe4;
				reqDataPacket.getVdportBytes()[0] = (byte) 0x0c;
				reqDataPacket.getVdportBytes()[1] = (byte) 0xe4;
				reqDataPacket.getOptionBytes()[0] = (byte) 0x00;
				reqDataPacket.getOptionBytes()[1] = (byte) 0x00;
				reqDataPacket.getOptionBytes()[2] = (byte) 0x00;
				reqDataPacket.getOptionBytes()[3] = (byte) 0x00;
				reqDataPacket.getChecksumBytes()[0] = (byte) 0x00;
				reqDataPacket.getChecksumBytes()[1] = (byte) 0x00;
				reqDataPacket.getChecksumBytes()[2] = (byte) 0x00;
				reqDataPacket.getChecksumBytes()[3] = (byte) 0x00;
				byte[] endPayloadBytes = new byte[32];
				for(idx=0;idx<endPayloadBytes.length;idx++){
					endPayloadBytes[idx] = (byte)0xfe;
				}
				reqDataPacket.setPayloadBytes(endPayloadBytes);
				sendUTVPacket(reqDataPacket);

				// receives STB_UTV_IR_BLASTER_DEV_ADD_RESP packet
				respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_RESP);

				// The final result is the first payload byte of the add reply, or -1.
				byte respResult;
				if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_RESP)){
					respResult = respUtvPacket.getPayloadBytes()[0];
				}else{
					respResult = -1;
				}
				System.out.println("[Result Value] Result : " + respResult);
				return respResult;

			}
			else{
				// Reports 0x01 to the caller when the box did not answer the add request with a
				// ready result of 0.
				return 0x01;
			}
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_IR_BLASTER_DEV_ADD Error", ex);
		}
	}
	/**
	 * Sends a model name and an IR code to the box and returns the reply's first byte. The payload
	 * is the name's byte count, the name bytes, the code's byte count and the code bytes, padded
	 * with 0xFE to 32 bytes and cut off beyond 32. For "AB" and "KEY_OK" it begins
	 * [2,'A','B',6,'K','E','Y','_','O','K'].
	 */
	public byte doStbUtvIrBlasterDevCtrlReq(String modelName, String irCode) throws UTVCommunicationException{
		System.out.println("************SettopClientImpl********************");
		System.out.println("**doStbUtvIrBlasterDevCtrlReq start");
		System.out.println("************************************************");
		try{
			UTVPacket reqUtvPacket = new UTVPacket();
			String premableStr = "uTVPKT";
			int index = 0;
			for(byte data : premableStr.getBytes()){
				reqUtvPacket.getPremableBytes()[index] = data;
				index++;
			}
			reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_REQ);
			reqUtvPacket.getSizeBytes()[0] = (byte)0;
			reqUtvPacket.getSizeBytes()[1] = (byte)0;
			reqUtvPacket.getSizeBytes()[2] = (byte)0;
			reqUtvPacket.getSizeBytes()[3] = (byte)32;
			reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
			reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
			reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
			reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
			reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;

			Vector<Byte> payloadVector = new Vector<Byte>();

			// modelName
			byte modelNameSize = (byte)modelName.getBytes().length;
			payloadVector.addElement(modelNameSize);
			for(byte b: modelName.getBytes())
				payloadVector.addElement(b);
			
			// irCode
			byte codeSize = (byte)(irCode.getBytes().length);
			payloadVector.addElement(codeSize);
			for(byte b: irCode.getBytes())
				payloadVector.addElement(b);
			
			byte[] reqPayloadBytes = new byte[32];
			for(int idx=0;idx<reqPayloadBytes.length;idx++){
				if(idx < payloadVector.size())
					reqPayloadBytes[idx] = payloadVector.get(idx);
				else
					reqPayloadBytes[idx] = (byte)0xFE;
			}
			reqUtvPacket.setPayloadBytes(reqPayloadBytes);
			sendUTVPacket(reqUtvPacket);
			UTVPacket respUtvPacket = popUTVPacketFromBuffer(CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_RESP);
			byte respResult;
			if(Arrays.equals(respUtvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_RESP)){
				respResult = respUtvPacket.getPayloadBytes()[0];
			}else{
				respResult = respUtvPacket.getPayloadBytes()[0];
			}
			System.out.println("[Result Value] Result : " + respResult);
			return respResult;
		}catch(Exception ex){
			throw new UTVCommunicationException("STB_UTV_IR_BLASTER_DEV_CTRL_REQ Error", ex);
		}
	}
	/**
	 * Shuts the connection down and marks it unavailable. interrupt does not end a blocked socket
	 * read; closing the socket does, and the reader then finds stopUpdateFlag set and leaves its
	 * loop.
	 */
	public void termiate() throws IOException{
		if(packetBufferManagerThread!=null){
			packetBufferManagerThread.stopUpdate();
			packetBufferManagerThread.interrupt();
			packetBufferManagerThread = null;
		}
		if(settopClientSocket!=null && settopClientSocket.isConnected()){
			settopClientSocket.shutdownInput();
			settopClientSocket.shutdownOutput();
			settopClientSocket.close();
			settopClientSocket = null;
		}
		// Covers a socket that was created but never connected, which the block above skips.
		if(settopClientSocket!=null && !settopClientSocket.isClosed()){
			settopClientSocket.close();
		}
		setConnectionAvailable(false);
	}
	/**
	 * Runs termiate when the object is garbage-collected, so a forgotten instance still closes its
	 * socket.
	 */
	@Override
	protected void finalize() throws Throwable {
		termiate();
	}
	/**
	 * Reads frames from the connection's input stream until stopped or until the connection is
	 * closed or reset. It parses each frame's header and dispatches on the command bytes.
	 */
	class UTVPacketBufferManagerThread extends Thread{
		/**
		 * Set from caller threads through stopUpdate. It is checked before each frame and after
		 * each byte during the preamble scan.
		 */
		private boolean stopUpdateFlag = false;
		public void stopUpdate(){
			stopUpdateFlag = true;
		}
		@Override
		public void run() {
			try{
				BufferedInputStream bufferedInputStream = new BufferedInputStream(settopClientSocket.getInputStream());

				byte[] tmpByte = new byte[1];
				// The window matches twelve bytes: the six preamble characters followed by six
				// zero bytes.
				byte[] comparedBytes = new byte[12];
				int index = 0;
				for(byte data : "uTVPKT".getBytes()){
					comparedBytes[index] = data;
					index++;
				}

				// One buffer is reused for every stream chunk. This works because each datagram is
				// sent, and the dump written, before the next read overwrites the buffer.
				byte[] dataGramByteBuffer = new byte[EB_UDP_PACKET_SIZE];

				while(bufferedInputStream!=null && !stopUpdateFlag){
					try{
						// shift incoming bytes through a window until the preamble is matched
						byte[] testBytes = new byte[comparedBytes.length];
						int count=0;
						while(!Arrays.equals(testBytes, comparedBytes)){
							// A negative read means the box closed the socket. The message
							// contains "closed", so the handler below ends the loop.
							if(bufferedInputStream.read(tmpByte)<0) throw new IOException("Socket closed by the settop");
							for(int idx=0;idx<testBytes.length;idx++){
								if(idx<testBytes.length-1){
									testBytes[idx] = testBytes[idx+1];
								}
								else{
									testBytes[idx] = tmpByte[0];
								}
							}
							count++;
							if(stopUpdateFlag) break;
						}

						// Header fields are read in wire order after the preamble: command 4
						// bytes, size 4, the two port fields 2 each, option 4 and checksum 4.
						UTVPacket utvPacket = new UTVPacket();
						utvPacket.setPremableBytes(testBytes);
						utvPacket.setCmdBytes(new byte[4]);
						bufferedInputStream.read(utvPacket.getCmdBytes());
						utvPacket.setSizeBytes(new byte[4]);
						bufferedInputStream.read(utvPacket.getSizeBytes());
						// This size governs every payload read or skip below. Reading the wrong
						// number of bytes would desynchronize the stream, until a later preamble
						// scan realigns it.
						long size = utvPacket.getIntValueFromSizeBytes();
						utvPacket.setVsportBytes(new byte[2]);
						bufferedInputStream.read(utvPacket.getVsportBytes());
						utvPacket.setVdportBytes(new byte[2]);
						bufferedInputStream.read(utvPacket.getVdportBytes());
						utvPacket.setOptionBytes(new byte[4]);
						bufferedInputStream.read(utvPacket.getOptionBytes());
						utvPacket.setChecksumBytes(new byte[4]);
						bufferedInputStream.read(utvPacket.getChecksumBytes());		

						// Stream payloads are relayed piece by piece and never queued. For size
						// 70000 the reads ask for 32768, 32768 and then 4464 bytes, and whatever
						// each read returns is forwarded and counted.
						if(Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_STREAM)){
							long readByteIdx = 0;
							while(readByteIdx<size){
								long sizeOfBytesToBeRead;
								if(size-readByteIdx>= dataGramByteBuffer.length){
									sizeOfBytesToBeRead = dataGramByteBuffer.length;
								}
								else{
									sizeOfBytesToBeRead = size - readByteIdx;
								}
								// Only the bytes actually read are forwarded and added to
								// readByteIdx, so short reads just cause more passes.
								long sizeOfSentBytes = bufferedInputStream.read(dataGramByteBuffer, 0, (int)sizeOfBytesToBeRead);
								// Another thread may stop streaming or the dump at any time, so each is read once.
								DatagramSocket udpSocket = udpStreamSocket;
								if(udpSocket!=null && !udpSocket.isClosed()){
									DatagramPacket movieDataPacket = new DatagramPacket(dataGramByteBuffer, (int)sizeOfSentBytes, udpTargetHostInetAddress, udpTargetPort);
									m_pre_send_packet += sizeOfSentBytes /1024;
									try{
										udpSocket.send(movieDataPacket);
									}catch(IOException e){
										// A send error is swallowed only when stopUdpStreaming
										// closed the socket meanwhile. Any other error reaches the
										// handler below and marks the connection unavailable.
										if(!udpSocket.isClosed()) throw e;
									}
								}

								OutputStream dump = dumpOutputStream;
								if(dump!=null){
									dump.write(dataGramByteBuffer, 0, (int)sizeOfSentBytes);
								}
								// Advancing by the amount read keeps the loop consuming exactly
								// size bytes of the stream payload.
								readByteIdx+=sizeOfSentBytes;
							}
						}
						else if(Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_RESP) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_READY) ||
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_RESP) || 
								Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_RESP) ){
							// This branch handles every reply command that some request method
							// waits for. A new request needs its reply command added to this
							// condition. Otherwise the reply falls to the final branch, is
							// skipped, and the waiting call times out.
							System.out.println(size);
							utvPacket.setPayloadBytes(readPayload(bufferedInputStream, size));
							utvPacketBuffer.addElement(utvPacket);

							// Each command byte is logged as two hex digits. For example, the
							// bytes 0x20,0x00,0x01,0x02 print as 20000102.
							StringBuffer message = new StringBuffer();
							message.append("Received utvPacket : (command = ");
							for(byte data : utvPacket.getCmdBytes()){
								if(Integer.toHexString(data).length()>1){
									message.append(Integer.toHexString(data));
								}else{
									message.append("0"+Integer.toHexString(data));
								}
							}
							message.append(")");
							System.out.println(message);
						}
						else if(Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_COMMON_STB_KEEPALIVE_REQ)){
							// The keep-alive request's payload is not read here. If it has one,
							// the next preamble scan skips those bytes.
							StringBuffer message = new StringBuffer();
							message.append("Received Keep-Alive utvPacket : (command = ");
							for(byte data : utvPacket.getCmdBytes()){
								if(Integer.toHexString(data).length()>1){
									message.append(Integer.toHexString(data));
								}else{
									message.append("0"+Integer.toHexString(data));
								}
							}
							message.append(")");
							System.out.println(message);
							
							// The reply carries 32 zero bytes. It is written from this reader
							// thread while callers may be sending at the same time.
							UTVPacket reqUtvPacket = new UTVPacket();
							String premableStr = "uTVPKT";
							int index1 = 0;
							for(byte data : premableStr.getBytes()){
								reqUtvPacket.getPremableBytes()[index1] = data;
								index1++;
							}
							reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_COMMON_STB_KEEPALIVE_RESP);
							reqUtvPacket.getSizeBytes()[0] = (byte)0;
							reqUtvPacket.getSizeBytes()[1] = (byte)0;
							reqUtvPacket.getSizeBytes()[2] = (byte)0;
							reqUtvPacket.getSizeBytes()[3] = (byte)32;
							reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
							reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
							reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
							reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
							reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;
							
							byte[] reqPayloadBytes = new byte[32];
							reqUtvPacket.setPayloadBytes(reqPayloadBytes);
							
							sendUTVPacket(reqUtvPacket);
							// The relay service is told after the reply is sent, so it can track
							// the liveness of this connection.
							m_relayService.keepAliveMessage();
							
						}
						else if(Arrays.equals(utvPacket.getCmdBytes(), CMD_BYTES_STB_UTV_LIVETV_BANDWIDTH_REQ)){
							// Answered with a fixed 32-byte 0xfe reply and not forwarded anywhere
							// else.
							StringBuffer message = new StringBuffer();
							message.append("Received Bandwidth-check utvPacket : (command = ");
							for(byte data : utvPacket.getCmdBytes()){
								if(Integer.toHexString(data).length()>1){
									message.append(Integer.toHexString(data));
								}else{
									message.append("0"+Integer.toHexString(data));
								}
							}
							message.append(")");
							System.out.println(message);
							
							UTVPacket reqUtvPacket = new UTVPacket();
							String premableStr = "uTVPKT";
							int index1 = 0;
							for(byte data : premableStr.getBytes()){
								reqUtvPacket.getPremableBytes()[index1] = data;
								index1++;
							}
							reqUtvPacket.setCmdBytes(CMD_BYTES_STB_UTV_LIVETV_BANDWIDTH_RESP);
							reqUtvPacket.getSizeBytes()[0] = (byte)0;
							reqUtvPacket.getSizeBytes()[1] = (byte)0;
							reqUtvPacket.getSizeBytes()[2] = (byte)0;
							reqUtvPacket.getSizeBytes()[3] = (byte)32;
							reqUtvPacket.getVsportBytes()[0] = (byte) 0x0c;
							reqUtvPacket.getVsportBytes()[1] = (byte) 0xe4;
							reqUtvPacket.getVdportBytes()[0] = (byte) 0x0c;
							reqUtvPacket.getVdportBytes()[1] = (byte) 0xe4;
							reqUtvPacket.getOptionBytes()[0] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[1] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[2] = (byte) 0x00;
							reqUtvPacket.getOptionBytes()[3] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[0] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[1] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[2] = (byte) 0x00;
							reqUtvPacket.getChecksumBytes()[3] = (byte) 0x00;
							
							byte[] reqPayloadBytes = new byte[32];
							for(int idx=0;idx<reqPayloadBytes.length;idx++){
								reqPayloadBytes[idx] = (byte)0xfe;
							}
							reqUtvPacket.setPayloadBytes(reqPayloadBytes);
							
							sendUTVPacket(reqUtvPacket);
						}
						else if( Arrays.equals(utvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_AUTH_EXILED_BY_ADMIN)){
							// No payload is read for this command. The relay service decides how
							// to end the session.
							m_relayService.disconnectByAdmin();
						}
						else if( Arrays.equals(utvPacket.getCmdBytes(),CMD_BYTES_STB_UTV_LIVETV_EVT_NOTIFY)){
							// For event 0x06, the channel is rebuilt from bytes 1 and 2 with byte
							// 1 as the low byte, and byte 3 is the type. Bytes 0x2C and 0x01 give
							// channel 300. Other events are read but not acted on.
							utvPacket.setPayloadBytes(readPayload(bufferedInputStream, size));
							
							byte evt_param = utvPacket.getPayloadBytes()[0];
							if(evt_param==0x06){
								int nChannel;
								byte bType;
							
								nChannel = ((utvPacket.getPayloadBytes()[2] & 0xFF) << 8)|(utvPacket.getPayloadBytes()[1] & 0xFF);
								bType = utvPacket.getPayloadBytes()[3];
								
								m_relayService.setChannelResult(nChannel, bType);
								
							}
						}
						else{
							// Unknown commands have their payload skipped byte by byte so the next
							// frame starts where the preamble scan expects it.
							byte[] tmpByte1 = new byte[1];
							for(long idx=0;idx<size;idx++){
								bufferedInputStream.read(tmpByte1);
							}
							StringBuffer message = new StringBuffer();
							message.append("Received utvPacket(Illegal) : (command = ");
							for(byte data : utvPacket.getCmdBytes()){
								if(Integer.toHexString(data).length()>1){
									message.append(Integer.toHexString(data));
								}else{
									message.append("0"+Integer.toHexString(data));
								}
							}
							message.append(")");
							System.out.println(message);
						}
					}catch(Exception ex){
						// A failure in one frame marks the connection unavailable, and the loop
						// then tries the next preamble. It stops only when the message mentions
						// close or reset, or when stopUpdate was called. String.valueOf turns a
						// null message into "null".
						ex.printStackTrace();
						// A closed or reset connection cannot recover, and a message may be null.
						String exMessage = String.valueOf(ex.getMessage());
						if(exMessage.contains("close") || exMessage.contains("reset")){
							stopUpdateFlag = true;
						}
						System.err.println("Socket :" + settopClientSocket.toString());
						setConnectionAvailable(false);
					}
				}
				// Reached after a stop request or after a closed or reset connection.
				System.out.println("settopclient thread end.");
			}catch(Exception e){
				// Ends the thread when the input stream cannot be obtained or an exception escapes
				// the per-frame handler.
				e.printStackTrace();
				System.err.println("Socket Objec ID :" + settopClientSocket.toString());
			}
		}
	}
	/**
	 * Four-byte command codes, always compared with Arrays.equals. Within each request and reply
	 * pair only the last byte differs.
	 */
	public static final byte[] CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_REQ = new byte[] {(byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x01};
	public static final byte[] CMD_BYTES_STB_UTV_AUTH_GET_STB_STATUS_RESP = new byte[] {(byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x02};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_REQ = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x0a};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_INFO_RESP = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x0b};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_REQ = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x07};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANGE_BITRATE_RESP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x08};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_REQ = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x09};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANGE_SOURCE_RESP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x10};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANNEL_REQ = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x03};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_CHANNEL_RESP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x06};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_STOP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x05};
	
	/**
	 * Frames with this command carry stream data. The reader handles them entirely and never
	 * queues them.
	 */
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_STREAM = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x04};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_REQ = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x01};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_READY = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x07};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_RESP = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x02};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_DATA = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x08};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_ADD_DATA_END = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x09};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_REQ = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x05};
	public static final byte[] CMD_BYTES_STB_UTV_IR_BLASTER_DEV_CTRL_RESP = new byte[] {(byte) 0x50, (byte) 0x00, (byte) 0x00, (byte) 0x06};
	/**
	 * The box sends the keep-alive and bandwidth requests; the reader answers each with the
	 * matching reply code below it.
	 */
	public static final byte[] CMD_BYTES_STB_UTV_COMMON_STB_KEEPALIVE_REQ = new byte[] {(byte) 0x36, (byte) 0x00, (byte) 0x00, (byte) 0x03};
	public static final byte[] CMD_BYTES_STB_UTV_COMMON_STB_KEEPALIVE_RESP = new byte[] {(byte) 0x36, (byte) 0x00, (byte) 0x00, (byte) 0x04};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_BANDWIDTH_REQ = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x26};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_BANDWIDTH_RESP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x27};
	
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_REQ = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x01};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_RESP = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x02};
	/**
	 * Both of these arrive unprompted from the box and are handled only inside the reader thread.
	 */
	public static final byte[] CMD_BYTES_STB_UTV_AUTH_EXILED_BY_ADMIN = new byte[] {(byte) 0x20, (byte) 0x00, (byte) 0x01, (byte) 0x05};
	public static final byte[] CMD_BYTES_STB_UTV_LIVETV_EVT_NOTIFY = new byte[] {(byte) 0x27, (byte) 0x00, (byte) 0x00, (byte) 0x24};
	
	/**
	 * Runs one manual session: log in, send a stop request, and then sleep so that the reader
	 * thread keeps printing what the box sends.
	 */
	public static void main(String[] args) {
		try{
			SettopClientImpl clientImpl = new SettopClientImpl();
			clientImpl.doStbUtvAuthGetStbStatus("USER_NORMAL", "user-0001", "PASSWORD");
			clientImpl.doStbUtvLivetvStop();
			Thread.sleep(500000);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
