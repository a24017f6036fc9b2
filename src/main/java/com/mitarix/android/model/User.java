/*
 * Mutable holder for one stored login, filled through setters; nothing checks the flag's value, or
 * that a field is set before it is read.
 */
package com.mitarix.android.model;

/**
 * The stored login of the login screen: id, password and the stay-signed-in flag ("Y" or "N").
 */
public class User {

		private String	id;
		private String	password;
		private String	isStaySignedIn;

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getPassword() {
			return password;
		}

		public void setPassword(String password) {
			this.password = password;
		}

		public String getIsStaySignedIn() {
			return isStaySignedIn;
		}

		public void setIsStaySignedIn(String isStaySignedIn) {
			this.isStaySignedIn = isStaySignedIn;
		}

		@Override
		public String toString() {
			// The password is left out of this text, so printing a User does not show it.
			return "User [id=" + id + ", isStaySignedIn=" + isStaySignedIn + "]";
		}
}
