/*
 * Drives the list adapters and the favorite provider under Robolectric, with a FavoriteActivity
 * supplying the context and resources every adapter takes. One test checks favorite URIs that
 * narrow rows by user or by column. Another has the device and setup adapters load stored rows and
 * then take a replacement list. The rest check that scanned channels survive an edit and an empty
 * save, and that the remote-key adapter copes with an empty key file.
 */
package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.mitarix.android.adapter.ChannelListAdapter;
import com.mitarix.android.adapter.RemoteButtonStringAdapter;
import com.mitarix.android.adapter.SelectDeviceStringAdapter;
import com.mitarix.android.adapter.SetupStringAdapter;
import com.mitarix.android.contentprovider.DeviceContentProvider;
import com.mitarix.android.contentprovider.FavoriteContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.DeviceItem;
import com.mitarix.android.model.ScanedChannelItem;
import com.mitarix.android.model.SetupItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules under the favorites, device, setup, scanned-channel and remote-key lists. */
@RunWith(RobolectricTestRunner.class)
public class AdaptersTest {
	private Activity a;

	@Before
	public void setUp() {
		a = Robolectric.buildActivity(FavoriteActivity.class).setup().get();
		// The device row inserted later carries this same user id, which is how init() finds it.
		AppObject.setUserid("430d");
	}

	/**
	 * Reads one column from every row the URI yields, in _id order.
	 */
	private List<String> favorites(Uri uri, String column) {
		List<String> values = new ArrayList<>();
		try (Cursor c = a.getContentResolver().query(uri, null, null, null, "_id")) {
			while (c.moveToNext())
				values.add(c.getString(c.getColumnIndex(column)));
		}
		return values;
	}

	@Test
	public void favoriteUrisActOnTheUserOrChannelTheyName() {
		ContentResolver cr = a.getContentResolver();
		Uri list = FavoriteContentProvider.CONTENT_URI;
		// Two channels belong to the first user and one to the second; channel id 0 appears for
		// both users.
		String[][] rows = { { "kim", "0", "MBC", "11" }, { "kim", "1", "KBS", "7" }, { "lee", "0", "SBS", "5" } };
		for (String[] row : rows) {
			ContentValues v = new ContentValues();
			v.put("userid", row[0]);
			v.put("channelid", row[1]);
			v.put("channelname", row[2]);
			v.put("channelcode", row[3]);
			cr.insert(list, v);
		}
		// Segments after .../userid narrow the rows: a bare value names a user, and a column/value
		// pair names the channels that match it.
		Uri user = Uri.withAppendedPath(list, "userid");
		assertEquals(List.of("MBC", "KBS"), favorites(Uri.withAppendedPath(user, "kim"), "channelname"));
		ContentValues code = new ContentValues();
		code.put("channelcode", "9");
		assertEquals(1, cr.update(Uri.withAppendedPath(user, "channelname/KBS"), code, null, null));
		code.put("channelcode", "6");
		assertEquals(1, cr.update(Uri.withAppendedPath(user, "channelcode/5"), code, null, null));
		code.put("channelname", "EBS");
		// Channel id 0 belongs to both users, so this one call changes 2 rows, and the values
		// still hold code 6 from the step before.
		assertEquals(2, cr.update(Uri.withAppendedPath(user, "channelid/0"), code, null, null));
		code.put("channelname", "tvN");
		assertEquals(1, cr.update(Uri.withAppendedPath(user, "lee"), code, null, null));
		assertEquals(List.of("EBS", "KBS", "tvN"), favorites(list, "channelname"));
		// The codes trace back as 6 from the channel-id update, 9 from the name update, and 6
		// again for the last row.
		assertEquals(List.of("6", "9", "6"), favorites(list, "channelcode"));
		assertEquals("vnd.android.cursor.item/favorite", cr.getType(Uri.withAppendedPath(user, "channelid/1")));

		// Deleting channel id 1 removes one row, then the user URI removes the first user's
		// remaining row, which leaves only the second user.
		assertEquals(1, cr.delete(Uri.withAppendedPath(user, "channelid/1"), null, null));
		assertEquals(1, cr.delete(Uri.withAppendedPath(user, "kim"), null, null));
		assertEquals(List.of("lee"), favorites(list, "userid"));
	}

	@Test
	public void deviceAndSetupListsReadStoredRowsAndTakeANewList() {
		ContentValues v = new ContentValues();
		v.put("userid", "430d");
		v.put("deviceid", "0");
		v.put("devicecode", "STB");
		v.put("devicename", "STB");
		v.put("devicedepth", 1);
		// Depth 1 is stored so that the check after init() proves the adapter read this row.
		a.getContentResolver().insert(DeviceContentProvider.CONTENT_URI, v);

		ArrayList<DeviceItem> devices = new ArrayList<>();
		SelectDeviceStringAdapter deviceAdapter = new SelectDeviceStringAdapter(a, R.layout.favorite_channel_row, devices, a, a.getResources());
		deviceAdapter.init();
		assertEquals(1, deviceAdapter.getCount());
		assertEquals(1, deviceAdapter.getItem(0).getDepth());
		deviceAdapter.setItems(new ArrayList<>(List.of(new DeviceItem("A", 1), new DeviceItem("B", 2))));
		assertEquals(2, deviceAdapter.getCount());
		assertEquals("B", deviceAdapter.getItem(1).getName());

		SetupStringAdapter setupAdapter = new SetupStringAdapter(a, R.layout.favorite_channel_row, new ArrayList<>(), a, a.getResources());
		setupAdapter.init();
		setupAdapter.setItems(new ArrayList<>(List.of(new SetupItem("1", SetupItem.TYPE_VIEW_QUALITY, 2, 1))));
		assertEquals(1, setupAdapter.getCount());
		assertEquals(setupAdapter.getItem(0), setupAdapter.getItems().get(0));
	}

	@Test
	public void scannedChannelsKeepTheirTypeOnEditAndAnEmptySaveClearsTheFile() {
		ArrayList<ScanedChannelItem> channels = new ArrayList<>();
		ChannelListAdapter adapter = new ChannelListAdapter(a, R.layout.scaned_channel_row, channels, a, a.getResources());
		adapter.setFilePath(a.getFilesDir().getAbsolutePath());
		// Channel 15 is added with type 2. The edit changes only the number and name, so the type
		// follows the new number 16.
		adapter.addScanedChannel(15, "KBS", 2);
		adapter.editChannel(0, 16, "KBS2");
		assertEquals(2, adapter.getChannelType(16));
		// The first save writes one channel. Deleting it and saving again has to overwrite the
		// file, so the reload finds 0 channels.
		adapter.saveChannelListToFile();
		adapter.deleteChannel(0);
		adapter.saveChannelListToFile();
		adapter.getChannelListFromFile();
		assertEquals(0, adapter.getChannelCount());
	}

	@Test
	public void anEmptyCachedKeyFileGivesNoKeys() throws Exception {
		new File(a.getFilesDir(), "KeyName.txt").createNewFile();
		boolean[] loaded = { false };
		// The constructor runs on its own thread with a Looper prepared. Because the thread is a
		// daemon with a 3-second join, a hang becomes a failed assertion instead of a stuck test
		// run.
		Thread load = new Thread(() -> {
			android.os.Looper.prepare();
			new RemoteButtonStringAdapter(a, a.getFilesDir().getAbsolutePath(), "Hellotv_SD", "Hellotv_SD");
			loaded[0] = true;
		});
		load.setDaemon(true);
		load.start();
		load.join(3000);
		assertTrue(loaded[0]);
	}
}
