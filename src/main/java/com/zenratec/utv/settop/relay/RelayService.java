/*
 * Holds one user's session with a set-top box. Authentication builds a SettopClientImpl, registers
 * this object with it, sends a normal or admin status request and reads the IR device model name.
 * The other public methods then forward streaming, bitrate, resolution, source, tuner and
 * remote-key requests to that client and return integer result codes. Authentication must run
 * first: settopClientImpl stays null until then, and each forwarding method calls it outside any
 * try block. UDP ports are claimed through a static table shared by every instance;
 * terminateService or finalize releases this instance's ports and tears down the client and the
 * external process in vlcProcess.
 */
package com.zenratec.utv.settop.relay;

import android.app.Activity;

import com.zalvavik.android.activity.HelloTVActivity;
import com.zenratec.utv.settop.client.SettopClientImpl;
import com.zenratec.utv.settop.client.UTVCommunicationException;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.Calendar;
import java.util.Hashtable;
import java.util.List;
import java.util.Timer;
import java.util.Vector;

public class RelayService {
	/**
	 * Results of Authentication. AUTH_INITIAL and AUTH_BUSY are the only values the reconnect
	 * loops treat as "keep waiting". The two NOT_CONNECT codes are set only by Authentication,
	 * from the text of a UTVCommunicationException message.
	 */
	public static final int AUTH_NOT_CONNECT_STB = 6;
	public static final int AUTH_NOT_CONNECT_SERVER = 5;
	public static final int AUTH_TIMEOUT = 4;
	public static final int AUTH_WRONGPW = 3;
	public static final int AUTH_OK = 2;
	public static final int AUTH_BUSY = 1;
	public static final int AUTH_INITIAL = 0;
	/**
	 * The 11 bytes of this tag are copied into a 12-byte header in changeDeviceIrConfiguration, so
	 * the last header byte stays zero; a tag longer than 12 bytes would overflow that array.
	 */
	public static final String PKT_HEADER_TAG = "relaySvcPkt";
	/**
	 * Remote-key names, in the form controlDevice and handleRequestControlDevice pass unchanged to
	 * doStbUtvIrBlasterDevCtrlReq together with the model name.
	 */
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
    public static final String REMOCON_KEY_MUTE = "KEY_MUTE";
    public static final String REMOCON_KEY_PREV = "KEY_PREV";
    public static final String REMOCON_KEY_EXIT = "KEY_EXIT";
    public static final String REMOCON_KEY_POWER = "KEY_POWER";
    public static final String REMOCON_KEY_MENU = "KEY_MENU";
    public static final String REMOCON_KEY_UP = "KEY_UP";
    public static final String REMOCON_KEY_DN = "KEY_DN";
    public static final String REMOCON_KEY_LEFT = "KEY_LEFT";
    public static final String REMOCON_KEY_RIGHT = "KEY_RIGHT";
    public static final String REMOCON_KEY_OK = "KEY_OK";
    public static final String REMOCON_KEY_REW = "KEY_REW";
    public static final String REMOCON_KEY_PLAY_PAUSE = "KEY_PLAY_PAUSE";
    public static final String REMOCON_KEY_PAUSE = "KEY_PAUSE";
    public static final String REMOCON_KEY_FF = "KEY_FF";
    public static final String REMOCON_KEY_REC = "KEY_REC";
    public static final String REMOCON_KEY_STOP = "KEY_STOP";
    public static final String REMOCON_KEY_QUIT = "KEY_QUIT";
    public static final String REMOCON_KEY_RED = "KEY_RED";
    public static final String REMOCON_KEY_GREEN = "KEY_GREEN";
    public static final String REMOCON_KEY_YELLOW = "KEY_YELLOW";
    public static final String REMOCON_KEY_BLUE = "KEY_BLUE";
    public static final String REMOCON_KEY_DASH = "KEY_DASH";
	
	
    /**
     * Static, so it is shared by every RelayService in the process; it maps a reserved port to the
     * userId that claimed it. getAvailablePorts skips its keys, reservePort adds to it, and
     * terminateService and finalize remove this instance's two ports.
     */
    private static Hashtable<Integer, String> reservedPortHashtable = new Hashtable<Integer, String>();
	/**
	 * Codes read by handleRequestChangeBitrate, which turns 1 to 4 into "256KB", "512KB", "1MB"
	 * and "2MB"; any other value, BITRATE_autok included, becomes "AUTO".
	 */
	public static final int BITRATE_256k = 1;
	public static final int BITRATE_512k = 2;
	public static final int BITRATE_1024k = 3;
	public static final int BITRATE_2048k = 4;
	public static final int BITRATE_autok = 5;
	
	/**
	 * These arrays are static but are only filled by the constructor, so they hold zeros until the
	 * first RelayService is built; each later construction writes the same values again into the
	 * shared arrays.
	 */
	public static final byte[] MSG_TYPE_REQ_AUTH = new byte[4];
    public static final byte[] MSG_TYPE_RESP_AUTH = new byte[4];
    public static final byte[] MSG_TYPE_REQ_START_STREAMING = new byte[4];
    public static final byte[] MSG_TYPE_RESP_START_STREAMING = new byte[4];
    public static final byte[] MSG_TYPE_REQ_CHANGE_BITRATE = new byte[4];
    public static final byte[] MSG_TYPE_RESP_CHANGE_BITRATE = new byte[4];
    public static final byte[] MSG_TYPE_REQ_DEVICE_INFO = new byte[4];
    public static final byte[] MSG_TYPE_RESP_DEVICE_INFO = new byte[4];
    public static final byte[] MSG_TYPE_REQ_CHANGE_SOURCE = new byte[4];
    public static final byte[] MSG_TYPE_RESP_CHANGE_SOURCE = new byte[4];
    public static final byte[] MSG_TYPE_REQ_STOP_STREAMING = new byte[4];
    public static final byte[] MSG_TYPE_REQ_CHANGE_DEVICE_IR_CONF = new byte[4];
    public static final byte[] MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF = new byte[4];
    public static final byte[] MSG_TYPE_REQ_CONTROL_DEVICE = new byte[4];
    public static final byte[] MSG_TYPE_RESP_CONTROL_DEVICE = new byte[4];
    public static final byte[] MSG_TYPE_REQ_IS_VLC_STREAMING = new byte[4];
    public static final byte[] MSG_TYPE_RESP_IS_VLC_STREAMING = new byte[4];
    public static final byte[] MSG_TYPE_REQ_SEARCH_IR_CONF_DIRECTORY = new byte[4];
    public static final byte[] MSG_TYPE_RESP_SEARCH_IR_CONF_DIRECTORY = new byte[4];
	

    /**
     * Stored by Authentication and resent by every reconnect wait with USER_TYPE_NORMAL, whatever
     * user type the first login used.
     */
    private String userId = null;
    private String password = null;
    private String STBUrl = null;
    /**
     * finalize interrupts this thread when it is set.
     */
    private RelayServiceRequestHandlerThread relayServiceRequestHandlerThread = null;
	private SettopClientImpl settopClientImpl = null;
	/**
	 * Zero means "not chosen yet". The one-argument StartStreaming fills each from a reserved port
	 * only while it is zero, so later calls reuse the same ports. The three-argument
	 * StartStreaming overwrites streamPortToVlc with the caller's port without reserving it.
	 */
	int streamPortToVlc = 0;
	int streamPortFromVlc = 0;
	/**
	 * Static destination address for the one-argument StartStreaming; changing it affects every
	 * instance.
	 */
	public static String ipAddress = "192.168.1.211";
	public static final String STATE_NEED_TO_AUTH = "STATE_NEED_TO_AUTH";
	public static final String STATE_AUTHENTICATED = "STATE_AUTHENTICATED";
	public static final String STATE_TERMINATED = "STATE_TERMINATED";
	/**
	 * Moves to STATE_AUTHENTICATED only when Authentication gets AUTH_OK, and to STATE_TERMINATED
	 * in terminateService. The handler thread checks it before running any request other than
	 * authentication.
	 */
	private String state = STATE_NEED_TO_AUTH;
	private Calendar creationTime = Calendar.getInstance();
	private String settopDeviceIrConfFileRelativePath = null;
	/**
	 * Starts as "default". Authentication replaces it with the device-info reply, and
	 * changeDeviceIrConfiguration replaces it with the conf file's base name. Both control-device
	 * paths send it with every key and skip the send when it is null.
	 */
	private String settopDeviceModelName  = "default";
	/**
	 * Set only by Authentication, to the same text as the model name; changeDeviceIrConfiguration
	 * does not update it.
	 */
	private String settopDevicePath = "";
	String settopDeviceTempModelName  = "default";
	/**
	 * Read only by Authentication, to choose USER_TYPE_ADMIN for the first status request, so
	 * setAdminLogin must be called before it.
	 */
	boolean m_bAdminLogin = false;
	
    /**
     * Destroyed by terminateService, finalize and handleRequestStopStreaming; the last one also
     * nulls it so it is not destroyed twice.
     */
    private Process vlcProcess = null;
    VlcProcessMonitoringThread vlcMonitoringThread = null; 
    boolean vlcProcessStreaming = false;
    
    /**
     * Created with the object, and its background thread starts then. terminateService cancels it;
     * after that the timer cannot accept new tasks.
     */
    Timer settopClientConnectionMangementTimer = new Timer();
    /**
     * Root folder for searchIrConfDirectory; while it is null, that method returns an empty list.
     */
    String irConfFileDir = null;

	/**
	 * Every array keeps the same layout: a group byte at index 0 and the code at index 3. A
	 * request and its response share the group byte and differ in the code.
	 */
	public RelayService() throws IOException {
		// Message type codes: group byte, two zero bytes, then the request/response code
		MSG_TYPE_REQ_AUTH[0] = 32;
		MSG_TYPE_REQ_AUTH[1] = 0;
		MSG_TYPE_REQ_AUTH[2] = 1;
		MSG_TYPE_REQ_AUTH[3] = 1;
		MSG_TYPE_RESP_AUTH[0] = 32;
		MSG_TYPE_RESP_AUTH[1] = 0;
		MSG_TYPE_RESP_AUTH[2] = 1;
		MSG_TYPE_RESP_AUTH[3] = 2;
		MSG_TYPE_REQ_START_STREAMING[0] = 39;
		MSG_TYPE_REQ_START_STREAMING[1] = 0;
		MSG_TYPE_REQ_START_STREAMING[2] = 0;
		MSG_TYPE_REQ_START_STREAMING[3] = 3;
		MSG_TYPE_RESP_START_STREAMING[0] = 39;
		MSG_TYPE_RESP_START_STREAMING[1] = 0;
		MSG_TYPE_RESP_START_STREAMING[2] = 0;
		MSG_TYPE_RESP_START_STREAMING[3] = 6;
		MSG_TYPE_REQ_CHANGE_BITRATE[0] = 39;
		MSG_TYPE_REQ_CHANGE_BITRATE[1] = 0;
		MSG_TYPE_REQ_CHANGE_BITRATE[2] = 0;
		MSG_TYPE_REQ_CHANGE_BITRATE[3] = 7;
		MSG_TYPE_RESP_CHANGE_BITRATE[0] = 39;
		MSG_TYPE_RESP_CHANGE_BITRATE[1] = 0;
		MSG_TYPE_RESP_CHANGE_BITRATE[2] = 0;
		MSG_TYPE_RESP_CHANGE_BITRATE[3] = 8;
		MSG_TYPE_REQ_DEVICE_INFO[0] = 80;
		MSG_TYPE_REQ_DEVICE_INFO[1] = 0;
		MSG_TYPE_REQ_DEVICE_INFO[2] = 0;
		MSG_TYPE_REQ_DEVICE_INFO[3] = 10;
		MSG_TYPE_RESP_DEVICE_INFO[0] = 80;
		MSG_TYPE_RESP_DEVICE_INFO[1] = 0;
		MSG_TYPE_RESP_DEVICE_INFO[2] = 0;
		MSG_TYPE_RESP_DEVICE_INFO[3] = 11;
		MSG_TYPE_REQ_CHANGE_SOURCE[0] = 39;
		MSG_TYPE_REQ_CHANGE_SOURCE[1] = 0;
		MSG_TYPE_REQ_CHANGE_SOURCE[2] = 0;
		MSG_TYPE_REQ_CHANGE_SOURCE[3] = 9;
		MSG_TYPE_RESP_CHANGE_SOURCE[0] = 39;
		MSG_TYPE_RESP_CHANGE_SOURCE[1] = 0;
		MSG_TYPE_RESP_CHANGE_SOURCE[2] = 0;
		MSG_TYPE_RESP_CHANGE_SOURCE[3] = 16;
		MSG_TYPE_REQ_STOP_STREAMING[0] = 39;
		MSG_TYPE_REQ_STOP_STREAMING[1] = 0;
		MSG_TYPE_REQ_STOP_STREAMING[2] = 0;
		MSG_TYPE_REQ_STOP_STREAMING[3] = 5;
		MSG_TYPE_REQ_CHANGE_DEVICE_IR_CONF[0] = 80;
		MSG_TYPE_REQ_CHANGE_DEVICE_IR_CONF[1] = 0;
		MSG_TYPE_REQ_CHANGE_DEVICE_IR_CONF[2] = 0;
		MSG_TYPE_REQ_CHANGE_DEVICE_IR_CONF[3] = 1;
		MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF[0] = 80;
		MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF[1] = 0;
		MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF[2] = 0;
		MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF[3] = 2;
		MSG_TYPE_REQ_CONTROL_DEVICE[0] = 80;
		MSG_TYPE_REQ_CONTROL_DEVICE[1] = 0;
		MSG_TYPE_REQ_CONTROL_DEVICE[2] = 0;
		MSG_TYPE_REQ_CONTROL_DEVICE[3] = 5;
		MSG_TYPE_RESP_CONTROL_DEVICE[0] = 80;
		MSG_TYPE_RESP_CONTROL_DEVICE[1] = 0;
		MSG_TYPE_RESP_CONTROL_DEVICE[2] = 0;
		MSG_TYPE_RESP_CONTROL_DEVICE[3] = 6;
		MSG_TYPE_REQ_IS_VLC_STREAMING[0] = 48;
		MSG_TYPE_REQ_IS_VLC_STREAMING[1] = 0;
		MSG_TYPE_REQ_IS_VLC_STREAMING[2] = 0;
		MSG_TYPE_REQ_IS_VLC_STREAMING[3] = 1;
		MSG_TYPE_RESP_IS_VLC_STREAMING[0] = 48;
		MSG_TYPE_RESP_IS_VLC_STREAMING[1] = 0;
		MSG_TYPE_RESP_IS_VLC_STREAMING[2] = 0;
		MSG_TYPE_RESP_IS_VLC_STREAMING[3] = 2;
		MSG_TYPE_REQ_SEARCH_IR_CONF_DIRECTORY[0] = 64;
		MSG_TYPE_REQ_SEARCH_IR_CONF_DIRECTORY[1] = 0;
		MSG_TYPE_REQ_SEARCH_IR_CONF_DIRECTORY[2] = 0;
		MSG_TYPE_REQ_SEARCH_IR_CONF_DIRECTORY[3] = 1;
		MSG_TYPE_RESP_SEARCH_IR_CONF_DIRECTORY[0] = 64;
		MSG_TYPE_RESP_SEARCH_IR_CONF_DIRECTORY[1] = 0;
		MSG_TYPE_RESP_SEARCH_IR_CONF_DIRECTORY[2] = 0;
		MSG_TYPE_RESP_SEARCH_IR_CONF_DIRECTORY[3] = 2;
	}

	/**
	 * True once the monitoring thread has seen the process start writing; teardown and stop
	 * requests set it back to false.
	 */
	public boolean isVlcProcessStreaming() {
		return this.vlcProcessStreaming;
	}
	
	/**
	 * Private, but the inner monitoring thread calls it to flag that the process has started.
	 * terminateService, finalize and the stop handler call it to clear the flag.
	 */
	private void setVlcProcessStreaming(boolean vlcProcessStreaming) {
		
		System.out.println("********************************");
    	System.out.println("**setVlcProcessStreaming Start");
    	System.out.println("********************************");
    	
		this.vlcProcessStreaming = vlcProcessStreaming;
	}
	
    /**
     * Watches one process. It blocks on the first line of the process's error stream, waits a
     * further 500 ms, then marks the service as streaming. An exception, such as an interrupt
     * during the sleep, is printed and leaves the flag unchanged.
     */
    class VlcProcessMonitoringThread extends Thread {
        Process vlcProcess = null;
        public VlcProcessMonitoringThread(Process vlcProcess) {
            this.vlcProcess = vlcProcess;
        }
        
        public void run() {
            BufferedInputStream bis = new BufferedInputStream(vlcProcess.getErrorStream());
            
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(bis));
                // readLine returns when a line arrives or the stream ends (then null). In both
                // cases the thread goes on to set the flag.
                bufferedReader.readLine();
                sleep(500);
                setVlcProcessStreaming(true);
            }
            catch (Exception ex)  {
                ex.printStackTrace();
            }
            
        }
    }
 
	/**
	 * Scans ports from fromPort up to, but not including, toPort. Each port counts as free when a
	 * ServerSocket can bind it; the socket is closed at once, and a port that fails to bind is
	 * skipped. A free port already in the reserved table is skipped as well. Example: for (10000,
	 * 65535, 50), with 10000 busy and 10001 reserved, the list starts at 10002 and stops after 50
	 * entries.
	 */
	public List<Integer> getAvailablePorts(int fromPort, int toPort, int maxLength) {
		
		System.out.println("********************************");
    	System.out.println("**getAvailablePorts Start");
    	System.out.println("********************************");
    	
		Vector<Integer> availablePortList = new Vector<Integer>();
		
		int count = 0;
		
	    for (int port = fromPort; port < toPort; port++) {
	    	ServerSocket ss = null;
	        try {
	            /*
	             * This is technique for detecting of the server
	             * port is free
	             */
	            ss = new ServerSocket(port);
	            // The probe does not keep the port open; only reservePort's table entry marks it
	            // as taken within this process.
	            ss.close();
	            if (!reservedPortHashtable.containsKey(port)) {
	            	availablePortList.addElement(port);
	            	++count;
	            }
	            // The test is equality against a count that only grows, so the cap limits the scan
	            // only for a positive maxLength.
	            if (count == maxLength)
	            	break;
	        } catch (IOException e) {
	            /*
	             * IO Error occurs it points that
	             * socket is busy, therefore we continue our search
	             */
	            continue;
	        }
	    }
	   
	    return availablePortList;
	}
	
	/**
	 * Static and synchronized, so the lookup and the put form one step across all sessions. It
	 * returns true only for the caller that inserted the entry, and false for a port already held,
	 * even by the same user. userId must be non-null, because Hashtable.put throws
	 * NullPointerException on a null value.
	 */
	public static synchronized boolean reservePort(String userId, int port) {
		boolean flag = false;
		
		if (reservedPortHashtable.get(port) == null) {
			reservedPortHashtable.put(port, userId);
			flag = true;
		}
		
		return flag;
	}

	public String getState() {
		return state;
	}
	
	
	/**
	 * Logs a banner and hands over to the one-argument StartStreaming, which picks the ports and
	 * streams to ipAddress.
	 */
	public int startStreaming(String type) throws Exception {
		
		System.out.println("********************************");
		System.out.println("**startStreaming Start");
		System.out.println("********************************");
		
		return StartStreaming(type);
	}
	
	/**
	 * Returns the client's doStbUtvLiveTvChangeSource result, or 5 when the connection is
	 * unavailable or the call throws UTVCommunicationException. The type string is passed through
	 * unchanged.
	 */
	public int changeSource(String type) {
		System.out.println("********************************");
		System.out.println("**ChangeSource" + type);
    	System.out.println("********************************");
    	
    	int startTimeOut = 5;
    	int result;
    			
    	byte[] sourceBytes = new byte[1];
    	
    	int respAuth = AUTH_OK;
    	
    	// Exceptions in this reconnect block, including a NullPointerException before
    	// Authentication, are printed and swallowed; the check after it then decides the outcome.
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
 		
 		// This check is outside any try, so with no client yet (before Authentication) the caller
 		// receives a NullPointerException.
 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				result = settopClientImpl.doStbUtvLiveTvChangeSource(type);
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				result = 5;
 			}
 		}
 		else {
 			result = 5;
 		}
 		
 		System.out.println("> Change source! (User ID: " + userId + "/ Source Code : " + sourceBytes[0] + ")");
    	
    	return result;
	}
	
	/**
	 * Contacts nothing; it only logs and returns 1. terminateService calls it before stopping live
	 * TV.
	 */
	public int stopStreaming() {
		System.out.println("********************************");
		System.out.println("**stopStreaming Start");
		System.out.println("********************************");
		
		return 1;
	}
	
	/**
	 * result starts at 2 and stays 2 when the connection is down, when the model name is null, or
	 * when the IR call throws. Otherwise it is the value doStbUtvIrBlasterDevCtrlReq returns for
	 * the current model name and the key.
	 */
	public int controlDevice(String key) {
		System.out.println("********************************");
		System.out.println("**ControlDevice Start" + key);
    	System.out.println("********************************");
    	
    	int startTimeOut = 5;
    	String remoconKey = key;
    	int result = 2;
    	int respAuth = AUTH_OK;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
 		
 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				if (settopDeviceModelName != null) {
 					System.out.println(">> Settop Model Name : " + settopDeviceModelName + " / remocon key : " + remoconKey);
 					result = settopClientImpl.doStbUtvIrBlasterDevCtrlReq(settopDeviceModelName, remoconKey);
 				}
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				result = 2;
 			}
 		}
 		else {
 			result = 2;
 		}
 		 
 		System.out.println("> Control device! (User ID: " + userId + "/ Remocon Key Code : " + remoconKey + ")");
    	
    	return result;
	}
	
	/**
	 * Unlike the other forwarding methods, this has no reconnect block. The four arguments go
	 * unchanged to doStbUtvTunerChannel, and the result is 2 when the connection is down or the
	 * call throws.
	 */
	public int controlTunerChannel(
        int bAction, int nChannel, int  bType,  int bClientmode)
    {
		System.out.println("********************************");
		System.out.println("**controlTunerChannel Start" + nChannel);
    	System.out.println("********************************");

    	int result;

    	if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				result = settopClientImpl.doStbUtvTunerChannel(bAction, nChannel, bType, bClientmode);
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				result = 2;
 			}
 		}
 		else {
 			result = 2;
 		}
 		            
        return result;
    }
	
	/**
	 * Trims the relative path, lists the .cnf files and subfolders in irConfFileDir joined with
	 * it, and returns only their final names. Example: root "/conf" and path " tv " search
	 * "/conf/tv", so "/conf/tv/modelA.cnf" yields "modelA.cnf". A null argument throws
	 * NullPointerException in the String copy. A missing root or a non-folder path gives an empty
	 * list.
	 */
	public List<String> searchIrConfDirectory(String searchRelativePath) {
		String searchPath = new String(searchRelativePath).trim();
		String searchDirectory = null;
		Vector<String> returnDirectory = new Vector<String>();
		Vector<File> confFileList = new Vector<File>();
		
	
		if (irConfFileDir != null) {
			confFileList = searchIrConfFile(searchPath);
			
			for (File tmpFile : confFileList) {
				// Keeps the text after the last separator of the absolute path, which is the
				// entry's own name.
				searchDirectory = tmpFile.getAbsolutePath().substring(tmpFile.getAbsolutePath().lastIndexOf(File.separator) + 1);
				returnDirectory.add(searchDirectory);
			}
			
			return returnDirectory;
		}
		else {
			return returnDirectory;
		}
		
	
	}
	
	/**
	 * Folders are kept whatever their name, so a caller can descend into them; files must end in
	 * lowercase ".cnf". The order is whatever File.listFiles gives, which is not guaranteed to be
	 * sorted.
	 */
	private Vector<File> searchIrConfFile(String searchRelativePath) {
		Vector<File> directoryList = new Vector<File>();
		
		File searchPath = new File(irConfFileDir + File.separator + searchRelativePath);
		
		if(searchPath.isDirectory()){
			File[] children = searchPath.listFiles();
			for(File childFile : children) {
				if(childFile.getAbsolutePath().endsWith(".cnf") || childFile.isDirectory()) {
					directoryList.add(childFile);
				}
			}
		}
		
		return directoryList;
	}
	
	/**
	 * Stores the credentials, creates the client once and reuses it on later calls, sends the
	 * status request, then reads the IR device name. respAuth starts at -1. A communication
	 * failure in the status call with any other message leaves -1. A failure while reading the
	 * device name keeps the status already received. Only AUTH_OK changes state, and a later
	 * failure never moves it back.
	 */
	public int Authentication(String id, String pwd) throws IOException {
    	System.out.println("********************************");
    	System.out.println("**Authentication Start");
    	System.out.println("********************************");
    	
    	userId = id;
    	password = pwd;
    	
    	int respAuth = -1;
    	String errorMessage = "";
		String cannotConnectServerMessage = "cannot connect server";
		String socketFailMessage = "Fail to make a socket connection";
		
 		try {
 			if (settopClientImpl == null) {
 				settopClientImpl = new SettopClientImpl();
 			}
 			System.out.println("settopClientImpl = new SettopClientImpl");
 			// Registers this object so the client can call back into it: channel lists, channel
 			// results, keep-alives and admin disconnects.
 			settopClientImpl.setRelayService(this);
 			System.out.println("settopClientImpl.setRelayService(this)");
 			if (m_bAdminLogin)// admin login
 				respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_ADMIN,userId, password);
 			else
 				respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 			
 			
 			Calendar maxWaitTime = Calendar.getInstance();
 			maxWaitTime.add(Calendar.SECOND, 10);
 			
 			// Runs even when the status is not AUTH_OK, because it follows the status call in the
 			// same try; the reply becomes both the model name and the device path.
 			settopDeviceModelName = settopClientImpl.doStbUtvIrBlasterDevInfo();
			settopDevicePath = settopDeviceModelName;
 		}
 		catch (UTVCommunicationException ex) {
 			ex.printStackTrace();
 			
 			errorMessage = ex.getMessage();
 			 
 			// The error code is chosen by exact message text, so a change in the client's wording
 			// leaves respAuth at its earlier value.
 			if (errorMessage.equals(cannotConnectServerMessage) ) 
 			{
 				respAuth = AUTH_NOT_CONNECT_SERVER;
 			} else if (errorMessage.equals(socketFailMessage) ) {
 				respAuth = AUTH_NOT_CONNECT_STB;
 			}
 			
 		}

    	if (respAuth == AUTH_OK) {
    		state = STATE_AUTHENTICATED;
    		System.out.println("Login Success!");
    	}
    	
    	return respAuth;
	}
	
	/**
	 * Delegates with no null check, so it needs Authentication to have created the client.
	 */
	public boolean isGetSTBInfoSuccess() {
		return settopClientImpl.isGetSTBInfoSuccess();
	}
	
	public boolean isTunerSTB() {
		return settopClientImpl.isTunerSTB();
	}
		
	/**
	 * Returns the client's doStbUtvLiveTVReq result, or -1 when the connection is down or the
	 * request throws.
	 */
	public int getChannelList() {
    	System.out.println("********************************");
    	System.out.println("**Get Channel List Start");
    	System.out.println("********************************");
    	
    	int startTimeOut = 5;
    	int result;
    	int respAuth = AUTH_OK;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
 		
 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				result = settopClientImpl.doStbUtvLiveTVReq();
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				result = -1;
 			}
 		}
 		else {
 			result = -1;
 		}
    	
    	return result;
	}
	
	/**
	 * Same effect as terminateService; this instance cannot be reused afterwards because its timer
	 * is cancelled.
	 */
	public void AuthenticationEnd() {
		System.out.println("********************************");
    	System.out.println("**AuthenticationEnd");
    	System.out.println("********************************");
    	
		terminateService();
	}
	
	/**
	 * Streams to a destination the caller chooses, with no port reservation. An active UDP stream
	 * is stopped first (live TV, then UDP), then UDP streaming starts to sz_outip:n_outport. It
	 * returns 0 on success and 5 when the connection is down or any step throws; bitrateType is
	 * only logged.
	 */
	public int StartStreaming(String bitrateType, String sz_outip, int n_outport) throws IOException {
	
		System.out.println("********************************");
		System.out.println("**startStreaming Start" + bitrateType + sz_outip);
    	System.out.println("********************************");
    	
		int startTimeOut = 5;
		int respAuth = AUTH_OK;
		int respResult = 0;
		
		try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
 		
 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				if (settopClientImpl.isUdpStreaming()) {
 					settopClientImpl.doStbUtvLivetvStop();
 					settopClientImpl.stopUdpStreaming();
 				}
 				
 				String ip = sz_outip;
 				streamPortToVlc = n_outport;
 				settopClientImpl.startUdpStreaming(ip, streamPortToVlc);
 								
 				System.out.println("> Started UDP Streaming (IP: " + ip + " / port: " + streamPortToVlc + ")");
 	    		System.out.println("bitrateType: " + bitrateType);
 			}
 			catch (Exception ex) {
 				ex.printStackTrace();
 				respResult = 5;
 			}
 			
 			// After a failed start, stopUdpStreaming undoes any partial start; it runs outside the
 			// try, so its own exception reaches the caller.
 			if (respResult != 0) {
 				settopClientImpl.stopUdpStreaming();
 			}
 		}
 		else {
 			// Without a connection nothing is started, which is a failure.
 			respResult = 5;
 		}
        
        System.out.println("> Start streaming! (User ID: " + userId + ")");
        
        return respResult;
	}

	/**
	 * Picks two distinct ports and streams to ipAddress. Each while loop scans for up to 50 free,
	 * unreserved ports in 10000 to 65534 and keeps the first one reservePort accepts, scanning
	 * again until one is claimed. The second scan runs after the first port is reserved, so it
	 * cannot return the same port. Returns 0 on success, 5 on failure; bitrateType is only logged.
	 */
	public int StartStreaming(String bitrateType) throws IOException {
    	System.out.println("********************************");
    	System.out.println("**StartStreaming Start");
    	System.out.println("********************************");
    	
    	int startTimeOut = 5;
		int respAuth = AUTH_OK;
		int respResult = 0;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
 		
 		if (settopClientImpl.isConnectionAvailable()) { 
 			List<Integer> avaliablePortList;
 			
 			while (streamPortToVlc == 0) {
 				avaliablePortList = getAvailablePorts(10000, 65535, 50);
 				for (int port : avaliablePortList) {
 					if (reservePort(userId, port)) {
 						streamPortToVlc = port;
 						break;
 					}
 				}
 			}
 			
 			while (streamPortFromVlc == 0) {
 				avaliablePortList = getAvailablePorts(10000, 65535, 50);
 				for (int port : avaliablePortList) {
 					if (reservePort(userId, port)) {
 						streamPortFromVlc = port;
 						break;
 					}
 				}
 			}
 			
 			try {
 				// An existing UDP stream is stopped before the new one starts, so a second call
 				// replaces the stream rather than adding one.
 				if (settopClientImpl.isUdpStreaming()) {
 					settopClientImpl.doStbUtvLivetvStop();
 					settopClientImpl.stopUdpStreaming();
 				}
 				
 				// The stream goes to this relay's own address, on the port reserved above.
 				String ip = ipAddress;
 				settopClientImpl.startUdpStreaming(ip, streamPortToVlc);
 								
 				System.out.println("> Started UDP Streaming (IP: " + ip + " / port: " + streamPortToVlc + ")");
 	    		System.out.println("bitrateType: " + bitrateType);
 			}
 			catch (Exception ex) {
 				ex.printStackTrace();
 				respResult = 5;
 			}
 			
 			if (respResult != 0) {
 				settopClientImpl.stopUdpStreaming();
 			}
 		}
 		else {
 			respResult = 5;
 		}
        
        System.out.println("> Start streaming! (User ID: " + userId + ")");
        
        return respResult;    	
	}
	
	
	/**
	 * Sends the type string unchanged to doStbUtvLivetvChangeBitrate; the integer BITRATE_ codes
	 * are translated only on the handler-thread path. Returns -1 when the connection is down or
	 * the call throws.
	 */
	public int changeBitrate(String type) {
    	System.out.println("********************************");
    	System.out.println("**ChangeBitrate Start");
    	System.out.println("********************************");
    	
		int startTimeOut = 5;
		int respAuth = AUTH_OK;
		int respResult;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}

 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 					respResult = settopClientImpl.doStbUtvLivetvChangeBitrate(type);
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				respResult = -1;
 			}
 		}
 		else {
 			respResult = -1;
 		}
 		 
 		System.out.println("> Change bitrate! (User ID: " + userId + "/ Bitrate Code : " + type + ")");
    	
    	return respResult;
	}
	
	/**
	 * The cast keeps only the low 8 bits, so 300 reaches the client as 44 and 255 as -1. Returns
	 * -1 when the connection is down or the call throws.
	 */
	public int changeResolution(int nResolution) {
    	System.out.println("********************************");
    	System.out.println("**ChangeBitrate Start");
    	System.out.println("********************************");
    	
		int startTimeOut = 5;
		int respAuth = AUTH_OK;
		int respResult;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}

 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 					respResult = settopClientImpl.doStbUtvLivetvChangeResolution((byte)nResolution);
 			}
 			catch (UTVCommunicationException ex) {
 				ex.printStackTrace();
 				respResult = -1;
 			}
 		}
 		else {
 			respResult = -1;
 		}
    	
    	return respResult;
	}
	
	/**
	 * Takes the model name from the text between the last File.separator and the last ".cnf". With
	 * "/" as separator, "tv/modelA.cnf" gives substring(3, 9) = "modelA"; with no separator the
	 * start is 0. With no ".cnf" the end index is -1, the substring throws, the exception is
	 * caught and the result is 1. The input stream is not read: it only has to be non-null for a
	 * result of 0.
	 */
	public int changeDeviceIrConfiguration(String deviceIrConfFilePath, InputStream confFileInputStream)  {
    	System.out.println("********************************");
    	System.out.println("**ChangeDeiviceIRCOnfigureation Start");
    	System.out.println("********************************");
    	
		int startTimeOut = 5;
		int respAuth = AUTH_OK;
		byte respResult = 1;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
    	
    	if (settopClientImpl.isConnectionAvailable()) { 
    		InputStream deviceIrDatamodelConfFileInputStream = confFileInputStream;
 			
 			try {
 				// The path is stored before the name is parsed, so a path that fails to parse
 				// still replaces the stored path while the model name stays as it was.
 				settopDeviceIrConfFileRelativePath = deviceIrConfFilePath;
 				settopDeviceModelName = settopDeviceIrConfFileRelativePath.substring(
 						deviceIrConfFilePath.lastIndexOf(File.separator)
 							+ File.separator.length(),
 						deviceIrConfFilePath.lastIndexOf(".cnf")); 
 				System.out.println("settopDeviceModelName : " + settopDeviceModelName);
 				if (deviceIrDatamodelConfFileInputStream != null) {
 					System.out.println("settopDeviceIrConfFileRelativePath : " + settopDeviceIrConfFileRelativePath);
 	 				respResult = 0;
 				}
 			}
 			catch (Exception ex) {
 				ex.printStackTrace();
 				respResult = 1;
 			}
 		}
 		else {
 			respResult = 1;
 		}
    	
    	// Builds a 21-byte reply: the 12-byte header (tag plus one zero byte), the 4-byte response
    	// type, four fixed bytes, then the result byte.
    	Vector<Byte> resMsgVector = new Vector<Byte>();
    	byte[] headerBytes = new byte[12];
    	
    	int index = 0;
    	for (byte data : PKT_HEADER_TAG.getBytes()) {
			headerBytes[index] = data;
			++index;
    	}
    	
    	for (byte data : headerBytes) {
			resMsgVector.add(data);
		}
    	
    	for (byte data : MSG_TYPE_RESP_CHANGE_DEVICE_IR_CONF) {
			resMsgVector.add(data);
    	}
    	
    	resMsgVector.add((byte)0);
    	resMsgVector.add((byte)0);
    	resMsgVector.add((byte)0);
    	resMsgVector.add((byte)1);
    	resMsgVector.add(respResult);
    	
    	byte[] msgBytes = new byte[resMsgVector.size()];
    	
    	for (int idx=0; idx<resMsgVector.size(); ++idx) {
    		msgBytes[idx] = resMsgVector.get(idx);
    	}
        
        System.out.println("> Change device IR data configuration! (User ID: " + userId + "/ IR data conf file name : " + deviceIrConfFilePath + ")");
        
        return respResult;
	}
	
	
	/**
	 * Returns the Calendar field itself, set when the object was created, so a caller that changes
	 * it changes this instance's value.
	 */
	public Calendar getCreationTime() {
    	
		return creationTime;
	}
    
	public String getUserId() {
		
		System.out.println("********************************");
    	System.out.println("**getUserID" + userId);
    	System.out.println("********************************");

		return userId;
	}
	
    /**
     * The steps run in order: cancel the timer, stop live TV and end the client, destroy the
     * process, clear the streaming flag, free both ports, mark the service terminated. They share
     * one try, so an exception from the client stops the later steps, and the ports stay reserved
     * and the state unchanged.
     */
    public void terminateService() {
    	
    	System.out.println("********************************");
    	System.out.println("**terminateService Start");
    	System.out.println("********************************");
    	
        String relayServiceClientAddress = null;
        settopClientConnectionMangementTimer.cancel();
        try {
        	stopStreaming();
        	
        	if (settopClientImpl != null) {
        		settopClientImpl.doStbUtvLivetvStop();
				settopClientImpl.termiate();
			}
    		
    		if (vlcProcess != null) {
    			vlcProcess.destroy(); 
    		}
    		
    		setVlcProcessStreaming(false);
    		
    		// Removes this instance's entries from the shared table so other sessions can reserve
    		// these ports again; an unused port field of 0 removes nothing.
    		reservedPortHashtable.remove(streamPortToVlc);
    		reservedPortHashtable.remove(streamPortFromVlc);
    		
        	
        	state = STATE_TERMINATED;
        	
            System.out.println("> The RelayService (UserID: " + userId +
                    "/ From IP : " + relayServiceClientAddress + ") has been terminated.");
    
        }
        catch (Exception ex) {
           ex.printStackTrace();
        }
    }
    
    /**
     * Repeats most of terminateService when the garbage collector finalizes the object, and also
     * interrupts the handler thread; it neither cancels the timer nor stops live TV. Finalization
     * timing is not guaranteed, so ports are freed on time only through terminateService.
     */
    protected void finalize() throws Throwable {
    	
    	System.out.println("********************************");
    	System.out.println("**finalize");
    	System.out.println("********************************");
    	
        try {
        	if (relayServiceRequestHandlerThread != null)
        		relayServiceRequestHandlerThread.interrupt();
        	
        	if (settopClientImpl != null) {
				settopClientImpl.termiate();
			}
    		
    		if (vlcProcess != null) {
    			vlcProcess.destroy();
    		}
    		
    		setVlcProcessStreaming(false);
    		
    		reservedPortHashtable.remove(streamPortToVlc);
    		reservedPortHashtable.remove(streamPortFromVlc);
        }
        catch (Exception ex) {
           ex.printStackTrace();
        }
        
    }

    
    /**
     * Follows the call order the class expects: construct, then Authentication, then the
     * one-argument StartStreaming.
     */
    public static void main( String[] argv )
    {
    	RelayService relayService = null;
    	try {
			relayService = new RelayService();
		} catch (IOException e) {
			e.printStackTrace();
		}
 		
    	try {
			relayService.Authentication("430d", "1");
		} catch (IOException e) {
			e.printStackTrace();
		}
    	
    	try {
			relayService.StartStreaming("512KB");
		} catch (IOException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Returns the empty string until Authentication has created the client; otherwise it returns
     * the client's URL.
     */
    public String getSTBUrl()
    {
    	String strval = "";
    	if(settopClientImpl != null)
    	{
    		strval = settopClientImpl.getSTBUrl();
    		System.out.println(strval);
    	}
    	return strval;
    }
    
    /**
     * Asks the client for an HTTP live stream, passing 0 and the bitrate text. Returns the
     * client's result, 5 when the call throws, and 0 when the connection is unavailable, where the
     * UDP methods return 5.
     */
    public int StartHttpStreaming(String bitrateType) throws IOException {
    	
    	System.out.println("********************************");
    	System.out.println("**StartHttpStreaming Start");
    	System.out.println("********************************");
    	
    	int startTimeOut = 5;
		int respAuth = AUTH_OK;
		int respResult;
    	
    	try {
 			if (!settopClientImpl.isConnectionAvailable()) {
 				Calendar maxWaitTime = Calendar.getInstance();
 				maxWaitTime.add(Calendar.SECOND, startTimeOut);
 				
 				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
 						Calendar.getInstance().before(maxWaitTime)) {
 					try {
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
 					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
 				}
 			}
 		}
    	catch (Exception exception) {
    		exception.printStackTrace();
    	}
		 		
 		if (settopClientImpl.isConnectionAvailable()) { 
 			try {
 				respResult = settopClientImpl.doStbUtvHttpLivetvChannel(0, bitrateType);			
 				
 			}
 			catch (Exception ex) {
 				ex.printStackTrace();
 				respResult = 5;
 			}
 		}
 		else {
 			respResult = 0;
 		}
        
        return respResult;
    }
    
    
    /**
     * Queues one request at a time. Each setter stores a request name in msgTypeBytes, and any
     * parameters, then returns 1. run loops until stopFlag is set, sends the pending name to a
     * private handler of the outer service, and resets it to the empty string after each pass.
     */
    class RelayServiceRequestHandlerThread extends Thread {
    	
    	String id = "";
    	String pwd = "";
    	
    	private int bitrateType = 0;
    	private String key = "";
        
    	/**
    	 * Records the credentials; run only clears this request and does not call Authentication.
    	 */
    	public int MSG_TYPE_REQ_AUTH(String id, String pwd){
    		msgTypeBytes = "MSG_TYPE_REQ_AUTH";
    		this.id = id;
    		this.pwd = pwd;
    		
        	return 1;
        }
        
        /**
         * The stored value should be one of the BITRATE_ codes; handleRequestChangeBitrate turns
         * it into the client's text form.
         */
        public int MSG_TYPE_REQ_CHANGE_BITRATE(int type){
        	msgTypeBytes = "MSG_TYPE_REQ_CHANGE_BITRATE";
        	
        	bitrateType = type;
        	
        	return 1;
        }

        public int MSG_TYPE_REQ_START_STREAMING(int type){
        	msgTypeBytes = "MSG_TYPE_REQ_START_STREAMING";
        	
        	bitrateType = type;
        	
        	return 1;
        }
        
        public int MSG_TYPE_REQ_CHANGE_SOURCE(int type){
        	msgTypeBytes = "MSG_TYPE_REQ_CHANGE_SOURCE";
        	
        	return 1;
        }
        
        public int MSG_TYPE_REQ_DEVICE_INFO(int type){
        	msgTypeBytes = "MSG_TYPE_REQ_DEVICE_INFO";
        	
        	return 1;
        }        

        public int MSG_TYPE_REQ_STOP_STREAMING(){
        	msgTypeBytes = "MSG_TYPE_REQ_STOP_STREAMING";
        	
        	return 1;
        }
        
        public int MSG_TYPE_REQ_CONTROL_DEVICE(String key) {
        	msgTypeBytes = "MSG_TYPE_REQ_CONTROL_DEVICE";
        	this.key = key;
        	return 1;
        }
        
        /**
         * run checks the flag only at the top of each pass, so the request being handled finishes
         * first.
         */
        public void stopRequestHandling(){
        	
        	this.stopFlag = true;
        }
        
        /**
         * run sets this back to false when it starts, so a stop requested before start has no
         * effect.
         */
        boolean stopFlag = false;
        
        /**
         * Holds a request name, not bytes; the empty string means nothing is pending. Each setter
         * overwrites it, so a request stored before run has handled the previous one replaces it.
         */
        String msgTypeBytes = "";
    	
		public void run() {
        	
			try {
				stopFlag = false;
				
				while (!stopFlag) {
					
					// Authentication requests are accepted in any state, before the state check
					// below.
					if (msgTypeBytes.equals("MSG_TYPE_REQ_AUTH")) {
						msgTypeBytes = "";
						continue;
					}
					else {
		    			// Any other request arriving before authentication ends the whole service.
		    			if (!STATE_AUTHENTICATED.equals(state)) {
		    				terminateService();
		    				msgTypeBytes = "";
		    				continue;
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_CHANGE_BITRATE")) {
		    				handleRequestChangeBitrate(bitrateType);
		    				msgTypeBytes = "";
		    				continue;
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_START_STREAMING")) {
		    				
		    				msgTypeBytes = "";
		    				continue;
		    				
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_CHANGE_SOURCE")) {
		    				
		    				msgTypeBytes = "";
		    				continue;
		    				
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_DEVICE_INFO")) {
		    				handleRequestGetDeviceInfo();
		    				msgTypeBytes = "";
		    				continue;
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_STOP_STREAMING")) {
		    				handleRequestStopStreaming();
		    				msgTypeBytes = "";
		    				continue;
		    			}
		    			else if (msgTypeBytes.equals("MSG_TYPE_REQ_CONTROL_DEVICE")) {
		    				handleRequestControlDevice(key);
		    				msgTypeBytes = "";
		    				continue;
		    			}
		    			else {
		    				terminateService();
		    			}
					}
					
				}
			}
			catch (Exception ex) {
				ex.printStackTrace();
	    		terminateService();
			}
            
        }
		
    	/**
    	 * Translates the code into the client's bitrate text; for example BITRATE_1024k (3) sends
    	 * "1MB" and 0 sends "AUTO". Failures are only printed, and the handler thread gets no
    	 * result.
    	 */
    	private void handleRequestChangeBitrate(int bitrateType) throws IOException {
    		
    		int startTimeOut = 5;
    		int respAuth = AUTH_OK;
    		
    		try {
     			if (!settopClientImpl.isConnectionAvailable()) {
     				Calendar maxWaitTime = Calendar.getInstance();
     				maxWaitTime.add(Calendar.SECOND, startTimeOut);
     				
     				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
     						Calendar.getInstance().before(maxWaitTime)) {
     					try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
     					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
     				}
     			}
     		}
        	catch (Exception exception) {
        		exception.printStackTrace();
        	}

     		if (settopClientImpl.isConnectionAvailable()) { 
     			try {
     				if (bitrateType == BITRATE_256k)
     					settopClientImpl.doStbUtvLivetvChangeBitrate("256KB");
     				else if (bitrateType == BITRATE_512k)
     					settopClientImpl.doStbUtvLivetvChangeBitrate("512KB");
     				else if (bitrateType == BITRATE_1024k)
     					settopClientImpl.doStbUtvLivetvChangeBitrate("1MB");
     				else if (bitrateType == BITRATE_2048k)
     					settopClientImpl.doStbUtvLivetvChangeBitrate("2MB");
     				else
     					settopClientImpl.doStbUtvLivetvChangeBitrate("AUTO");
     					
     			}
     			catch (UTVCommunicationException ex) {
     				ex.printStackTrace();
     			}
     		}
     		 
     		System.out.println("> Change bitrate! (User ID: " + userId + "/ Bitrate Code : " + bitrateType + ")");
    	}

    	/**
    	 * Asks the client for device info but discards the reply, so unlike Authentication it does
    	 * not update the model name or device path.
    	 */
    	private void handleRequestGetDeviceInfo() throws IOException {
    		
    		int startTimeOut = 5;
    		int respAuth = AUTH_OK;
    		
    		try {
     			if (!settopClientImpl.isConnectionAvailable()) {
     				Calendar maxWaitTime = Calendar.getInstance();
     				maxWaitTime.add(Calendar.SECOND, startTimeOut);
     				
     				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
     						Calendar.getInstance().before(maxWaitTime)) {
     					try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
     					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
     				}
     			}
     		}
        	catch (Exception exception) {
        		exception.printStackTrace();
        	}
        	
     		if (settopClientImpl.isConnectionAvailable()) { 
     			try {
     				settopClientImpl.doStbUtvIrBlasterDevInfo();
     				
     			}
     			catch (UTVCommunicationException ex) {
     				ex.printStackTrace();
     			}
     		}
     		 
     		System.out.println("> Get device info! (User ID: " + userId + ")");
    	}
    	
    	/**
    	 * Only when connected: clears the streaming flag, destroys and forgets the process, then
    	 * stops live TV. A failed stop is printed and not retried.
    	 */
    	private void handleRequestStopStreaming() throws IOException {
    		
    		int startTimeOut = 5;
    		int respAuth = AUTH_OK;
    		
    		try {
     			if (!settopClientImpl.isConnectionAvailable()) {
     				Calendar maxWaitTime = Calendar.getInstance();
     				maxWaitTime.add(Calendar.SECOND, startTimeOut);
     				
     				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
     						Calendar.getInstance().before(maxWaitTime)) {
     					try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
     					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
     				}
     			}
     		}
        	catch (Exception exception) {
        		exception.printStackTrace();
        	}
        	 
     		if (settopClientImpl.isConnectionAvailable()) { 
     			if (vlcProcess != null) {
     	    		setVlcProcessStreaming(false);
     	            vlcProcess.destroy();
     	    		vlcProcess = null;
     	    	}
     			
				try {
					settopClientImpl.doStbUtvLivetvStop();
				} catch (UTVCommunicationException e) {
					e.printStackTrace();
				}
     		}
     		 
     		System.out.println("> Stop streaming! (User ID: " + userId + ")");
    	}
    	
        /**
         * Same as controlDevice except that nothing is returned: IR failures are only printed, and
         * a null model name skips the send.
         */
        private void handleRequestControlDevice(String key) throws IOException  {
        	
        	String remoconKey = key;
        	int startTimeOut = 5;
    		int respAuth = AUTH_OK;
    		
    		try {
     			if (!settopClientImpl.isConnectionAvailable()) {
     				Calendar maxWaitTime = Calendar.getInstance();
     				maxWaitTime.add(Calendar.SECOND, startTimeOut);
     				
     				while ((respAuth == AUTH_INITIAL || respAuth == AUTH_BUSY) && 
     						Calendar.getInstance().before(maxWaitTime)) {
     					try {
    						Thread.sleep(1000);
    					} catch (InterruptedException e) {
    						e.printStackTrace();
    					}
     					respAuth = settopClientImpl.doStbUtvAuthGetStbStatus(SettopClientImpl.USER_TYPE_NORMAL,userId, password);
     				}
     			}
     		}
        	catch (Exception exception) {
        		exception.printStackTrace();
        	}
         		
     		if (settopClientImpl.isConnectionAvailable()) { 
     			try {
     				if (settopDeviceModelName != null) {
     					System.out.println(">> Settop Model Name : " + settopDeviceModelName + " / remocon key : " + remoconKey);
     					settopClientImpl.doStbUtvIrBlasterDevCtrlReq(settopDeviceModelName, remoconKey);
     				}
     			}
     			catch (UTVCommunicationException ex) {
     				ex.printStackTrace();
     			}
     		}
     		 
     		System.out.println("> Control device! (User ID: " + userId + "/ Remocon Key Code : " + remoconKey + ")");
    	}    	
    }

    public String getDeviceName() {
    	return settopDeviceModelName;
    }
    
    public String getDevicePath() {
    	return settopDevicePath;
    }
    
    Activity m_DisplayActivity = null;
    public void setDisplayActivity(Activity act)
    {
    	m_DisplayActivity = act;
    }
    
    /**
     * m_DisplayActivity must be set to a HelloTVActivity through setDisplayActivity before any of
     * these callbacks. Otherwise the cast or the call fails.
     */
    public void saveScanedChannelList(byte[] bpChannelData)
    {
    	HelloTVActivity hact = (HelloTVActivity)m_DisplayActivity;    	
		hact.saveScanedChannelList(bpChannelData);
    }
    public void disconnectByAdmin()
    {
    	HelloTVActivity hact = (HelloTVActivity)m_DisplayActivity;    	
		hact.disconnectByAdmin();
    }
    /**
     * Affects only the next Authentication call; the reconnect waits always use USER_TYPE_NORMAL.
     */
    public void setAdminLogin(boolean bAdmin)
    {
    	m_bAdminLogin= bAdmin;
    }
    public void setChannelResult(int nChannel, byte bType)
    {
    	HelloTVActivity hact = (HelloTVActivity)m_DisplayActivity;
    	hact.channelChangeResult(nChannel, bType);
    }
    
    public void keepAliveMessage()
    {
    	HelloTVActivity hact = (HelloTVActivity)m_DisplayActivity;
    	hact.keepAliveMessage();
    }
}
