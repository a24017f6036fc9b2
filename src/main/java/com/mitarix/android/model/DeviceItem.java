/*
 * Immutable value for one device tree entry: all four fields are fixed by a constructor, no setter
 * exists, and toString prints every field.
 */
package com.mitarix.android.model;

/**
 * One entry of the IR device tree: a display name, the path segment (code) used to build the
 * configuration path, its depth in the tree and the raw resource id of its configuration.
 */
public class DeviceItem {

		private String	strName;
		private String	strCode;
		private int		nDepth;
		private int		nId;

		/**
		 * The short form reuses the name as the code and sets depth 0, so new DeviceItem("A", 1)
		 * has code "A", depth 0 and id 1.
		 */
		public DeviceItem(String strName, int nId) {
			this(strName, strName, 0, nId);
		}

		public DeviceItem(String strName, String strCode, int nDepth, int nId) {
			this.strName	= strName;
			this.strCode	= strCode;
			this.nDepth		= nDepth;
			this.nId		= nId;
		}

		public String getName() {
			return this.strName;
		}

		public String getCode() {
			return this.strCode;
		}

		public int getDepth() {
			return this.nDepth;
		}

		public int getId() {
			return this.nId;
		}

		@Override
		public String toString() {
			return "DeviceItem [name=" + strName + ", code=" + strCode + ", depth=" + nDepth + ", id=" + nId + "]";
		}
}
