/*
 * Keeps each user's setup choices as integer type and value pairs in the setup table of its own
 * setuplist database, handled by the shared table provider.
 */
package com.mitarix.android.contentprovider;

import android.net.Uri;

/**
 * The setup screen's choices per user, one row per setting type.
 */
public class SetupContentProvider extends UserTableContentProvider {
    public static final String PROVIDER_NAME =
    		"com.mitarix.android.contentprovider.SetupContentProvider";
    public static final Uri CONTENT_URI =
    		Uri.parse("content://"+ PROVIDER_NAME + "/setuplist");

    public SetupContentProvider() {
        super(PROVIDER_NAME, "setuplist", "setup",
                "userid text not null, setuptype integer not null, setupvalue integer not null");
    }
}
