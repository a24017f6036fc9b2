/*
 * Plain bean filled through its setters. A fresh instance reports failure with error code 0 and a
 * null address and serial until its setters are called. No setter checks its input, so a port
 * outside 0 to 65535 is stored as given.
 */
package com.zenratec.utv.settop.client.bean;

/**
 * The broker's answer for one user: whether it succeeded, its error code, and the set-top box's
 * address and serial.
 */
public class SettopAccessInfo {

	private boolean success;
	private int errorCode;
	private String peerIp;
	private int peerPort;
	private String serial;

	public boolean isSuccess() {
		return success;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public String getPeerIp() {
		return peerIp;
	}

	public void setPeerIp(String peerIp) {
		this.peerIp = peerIp;
	}

	public int getPeerPort() {
		return peerPort;
	}

	public void setPeerPort(int peerPort) {
		this.peerPort = peerPort;
	}

	public String getSerial() {
		return serial;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}
}
