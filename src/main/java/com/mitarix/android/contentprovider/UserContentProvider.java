/*
 * Keeps stored logins, with the password and stay-signed-in flag for each user id, in the user
 * table of its own userlist database through the shared table provider.
 */
package com.mitarix.android.contentprovider;

import android.net.Uri;

/**
 * The logins of the login screen, newest last.
 */
public class UserContentProvider extends UserTableContentProvider {
    public static final String PROVIDER_NAME =
    		"com.mitarix.android.contentprovider.UserContentProvider";
    public static final Uri CONTENT_URI =
    		Uri.parse("content://"+ PROVIDER_NAME + "/userlist");

    public UserContentProvider() {
        super(PROVIDER_NAME, "userlist", "user",
                "userid text not null, password text not null, isstaysignedin text not null");
    }
}
