/*
 * Keeps each user's chosen IR device, one row per tree level, in the device table of its own
 * devicelist database, with all reads, writes and change notices handled by the shared table
 * provider using the caller's selection.
 */
package com.mitarix.android.contentprovider;

import android.net.Uri;

/**
 * The IR device chosen per user, one row per level of the device tree (devicedepth).
 */
public class DeviceContentProvider extends UserTableContentProvider {
    public static final String PROVIDER_NAME =
    		"com.mitarix.android.contentprovider.DeviceContentProvider";
    public static final Uri CONTENT_URI =
    		Uri.parse("content://"+ PROVIDER_NAME + "/devicelist");

    public DeviceContentProvider() {
        super(PROVIDER_NAME, "devicelist", "device",
                "userid text not null, deviceid text, devicecode text, devicename text, devicedepth integer, devicetype text");
    }
}
