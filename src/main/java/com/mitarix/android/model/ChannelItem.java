/*
 * Holds one favorite channel as a fixed code and name pair, set only by the constructor and read
 * back unchanged; neither value is checked.
 */
package com.mitarix.android.model;

/**
 * One favorite channel: the number sent to the box (code) and its display name.
 */
public class ChannelItem {

		private String	strCode;
		private String	strName;

		public ChannelItem(String strCode, String strName) {
			this.strCode	= strCode;
			this.strName	= strName;
		}

		public String getCode() {
			return this.strCode;
		}

		public String getName() {
			return this.strName;
		}
}
