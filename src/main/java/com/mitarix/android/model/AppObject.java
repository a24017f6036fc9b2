/*
 * Holds application-wide state in static fields behind static getters and setters: screen size,
 * the player surface, playback and sign-in flags, a bit-rate label, the relay service, a user id,
 * screen brightness, and two address and port pairs, all shared by every caller. For brightness
 * the order is init, which reads the stored brightness setup item through
 * SetupActivity.loadFromDB, then initScreenSetup in each activity, which applies the kept value to
 * that window and keeps its screen on.
 */
package com.mitarix.android.model;

import android.app.Activity;
import android.view.Window;
import android.view.WindowManager;

import com.zalvavik.android.activity.SetupActivity;
import com.zenratec.player.ffpanel;
import com.zenratec.utv.settop.relay.RelayService;

import java.util.ArrayList;

public class AppObject{
	private static int screenWidth = 0;
	private static int screenHeight = 0;
	
	private static ffpanel surface = null;
	private static boolean isPlaying = false;
	private static boolean isStaySigned = false;
	private static String bitRateStr = "";
	
	private static RelayService service = null;
	private static String userid = "TEST_ID";
	
	/**
	 * Uses the screenBrightness scale: 0 to 1 sets the window's level, and a negative value such
	 * as this -1 leaves the system brightness in force.
	 */
	private static float brightness = -1;
	
	private static int port 	= 10000;
	private static String ip 	= "203.0.113.10";
	private static int STBport 	= 10000;
	private static String STBip = "0.0.0.0";
	
	public static int vibeTime = 100;

	public static int getScreenWidth(){
		return screenWidth;
	}
	public static void setScreenWidth( int sw ){
		screenWidth = sw;
	}
	public static int getScreenHeight(){
		return screenHeight;
	}
	public static void setScreenHeight( int sh ){
		screenHeight = sh;
	}
	
	public static ffpanel getSurface(){
		return surface;
	}
	public static void setSurface( ffpanel f ){
		surface = f;
	}

	public static boolean isPlaying() {
		return isPlaying;
	}
	public static void setPlaying(boolean isPlaying) {
		AppObject.isPlaying = isPlaying;
	}
	public static boolean isStaySigned() {
		return isStaySigned;
	}
	public static void setStaySigned(boolean isStaySigned) {
		AppObject.isStaySigned = isStaySigned;
	}
	public static String getBitRateStr() {
		return bitRateStr;
	}
	public static void setBitRateStr(String bitRateStr) {
		AppObject.bitRateStr = bitRateStr;
	}
	/**
	 * Built on first call and reused until setService replaces it; if the RelayService constructor
	 * throws, the field stays null and the next call tries again.
	 */
	public static RelayService getService() throws Exception{
		if(service == null){
			service = new RelayService();
		}
		return service;
	}
	public static void setService(RelayService service) {
		AppObject.service = service;
	}
	public static String getUserid() {
		return userid;
	}
	
	public static String getDefUserid() {
		return "mitarix";
	}
	
	public static void setUserid(String userid) {
		AppObject.userid = userid;
	}
	
	/**
	 * Writing the changed LayoutParams back with setAttributes is what applies them to the window;
	 * the value is also kept so later initScreenSetup calls reuse it.
	 */
	public static void setBrightness( Activity act, float f ){
	  	Window w = act.getWindow();
    	WindowManager.LayoutParams lp = act.getWindow().getAttributes();
    	lp.screenBrightness = f;
    	w.setAttributes(lp);
    	brightness = f;
	}
	
	public static void init( Activity act ){
		ArrayList<SetupItem> list = SetupActivity.loadFromDB(act);
		// A null or empty list leaves brightness unchanged, and if several brightness items are
		// stored the last one wins; a stored setting of 2 becomes 0.5f through SetupItem.getValue.
		if(list != null && list.size() > 0){
			for( SetupItem i : list ){
		  	if( i.getType() == SetupItem.TYPE_VIEW_SCREEN_BRIGHTNESS ){
		  		System.out.println(":::::::"+i);
		  		System.out.println("set brightness: "+SetupItem.getValue(i.getValue(), i.getType()));
		  		brightness = SetupItem.getValue(i.getValue(), i.getType());
		  	}
		  }		
		}
	}
	
	public static void initScreenSetup(Activity act){
		setBrightness(act,brightness);
    	act.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	
	public static int getPort() {
		return port;
	}
	public static void setPort(int port) {
		AppObject.port = port;
	}
	public static String getIp() {
		return ip;
	}
	public static void setIp(String ip) {
		AppObject.ip = ip;
	}
	public static int getSTBPort() {
		return STBport;
	}
	public static void setSTBPort(int port) {
		STBport = port;
	}
	public static String getSTBIp() {
		return STBip;
	}
	public static void setSTBIp(String ip) {
		STBip = ip;
	}
	
}
