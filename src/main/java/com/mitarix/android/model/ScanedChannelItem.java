/*
 * Plain mutable record of a channel number, name and one-byte type, filled by the constructor and
 * changed through setters; nothing checks the values, so a null name or a negative number is kept
 * as given.
 */
package com.mitarix.android.model;

public class ScanedChannelItem {
	
		private int		nChannelNum;
		private String	strChannelName;
		private byte	bChannelType;

		public ScanedChannelItem(int nChannel, String strName, byte bType) {
			this.nChannelNum	= nChannel;
			this.strChannelName	= strName;
			this.bChannelType	= bType;
		}
		
		public int getChannelNumber() {
			return this.nChannelNum;
		}
		
		public String getChannelName() {
			return this.strChannelName;
		}
		
		public byte getChannelType() {
			return this.bChannelType;
		}
		
		public void setChannelName(String strChannelName) {
			this.strChannelName = strChannelName;
		}
		
		public void setChannelNumber(int nChannelNum) {
			this.nChannelNum = nChannelNum;
		}
		
		public void setChannelType(byte bChannelType) {
			this.bChannelType = bChannelType;
		}
}
