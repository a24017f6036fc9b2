/*
 * Drives the remaining screens under Robolectric, with each test starting from Env.fresh() and the
 * default shared preferences at hand. Most steps click a view or list row and then idle the main
 * looper, so that posted work, dialogs and started intents are in place before the asserts. Stored
 * state is checked through the content providers and also by opening the same screen a second
 * time, which must show what the first one saved.
 */
package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitarix.android.contentprovider.DeviceContentProvider;
import com.mitarix.android.contentprovider.SetupContentProvider;
import com.mitarix.android.model.AppObject;
import com.zenratec.player.codec.ffbridge;
import com.zenratec.player.ffplay;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings, notification, favorites, setup, select-device, main, loading and ffplay jobs. */
@RunWith(RobolectricTestRunner.class)
public class OtherScreensTest {
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		Env.fresh();
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/**
	 * Built through setup(), so the screen is created, started and resumed before it is returned.
	 */
	private static <T extends Activity> T open(Class<T> c) {
		return Robolectric.buildActivity(c).setup().get();
	}

	private static void click(ListView list, int position) {
		// The view is null and the id equals the position, so the list listeners are driven by
		// position or id alone.
		list.performItemClick(null, position, position);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	private static List<String> rows(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			names.add(String.valueOf(list.getAdapter().getItem(i)));
		return names;
	}

	private static Dialog dialog() {
		return ShadowDialog.getLatestDialog();
	}

	private static CharSequence title() {
		return Shadows.shadowOf((AlertDialog) dialog()).getTitle();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/**
	 * The order argument becomes the query's sort order, so setuptype lists the rows by type
	 * rather than by _id.
	 */
	private static List<String> stored(Activity a, Uri uri, String column, String order) {
		List<String> values = new ArrayList<>();
		try (Cursor c = a.getContentResolver().query(uri, null, null, null, order)) {
			while (c.moveToNext())
				values.add(c.getString(c.getColumnIndex(column)));
		}
		return values;
	}

	@Test
	public void settingsStoreThePreferencesAndOpenTheirScreens() {
		SetupPreferenceActivity s = open(SetupPreferenceActivity.class);
		ListView list = s.getListView();
		List<String> keys = new ArrayList<>();
		// Preference keys are collected in list order, so each click finds its row by key instead
		// of by a fixed position.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			keys.add(((android.preference.Preference) list.getAdapter().getItem(i)).getKey());
		click(list, keys.indexOf("bitrate"));
		// clickOnItem picks a choice by its index in the dialog, which ties index 3 of bitrate and
		// index 2 of resolution to the stored values.
		Shadows.shadowOf((AlertDialog) dialog()).clickOnItem(3);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("1MB", prefs.getString("bitrate", ""));
		click(list, keys.indexOf("resolution"));
		Shadows.shadowOf((AlertDialog) dialog()).clickOnItem(2);
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("2", prefs.getString("resolution", ""));
		// The flag is read with true as the default, so false proves that the click stored a
		// value.
		click(list, keys.indexOf("gesture_enable"));
		assertFalse(prefs.getBoolean("gesture_enable", true));

		click(list, keys.indexOf("notification"));
		Intent notice = Shadows.shadowOf(s).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), notice.getComponent().getClassName());
		assertEquals(s.getString(R.string.setup_notification_url), notice.getStringExtra("url"));
		click(list, keys.indexOf("favorite"));
		assertEquals(FavoriteActivity.class.getName(),
				Shadows.shadowOf(s).getNextStartedActivity().getComponent().getClassName());
		click(list, keys.indexOf("about"));
		assertEquals(s.getText(R.string.about), title());

		// Back opens the save dialog and keeps the screen open; dismissing that dialog finishes
		// the screen.
		s.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertEquals(s.getText(R.string.setup_save_title), title());
		assertFalse(s.isFinishing());
		dialog().dismiss();
		Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		assertTrue(s.isFinishing());
	}

	@Test
	public void notificationLoadsItsUrlWithJavaScript() {
		// The url extra is loaded directly, and JavaScript must be turned on.
		NotificationActivity n = Robolectric.buildActivity(NotificationActivity.class,
				new Intent().putExtra("url", "http://www.example.com/notice.html")).setup().get();
		WebView web = (WebView) n.findViewById(R.id.notificationwebview);
		assertEquals("http://www.example.com/notice.html", Shadows.shadowOf(web).getLastLoadedUrl());
		assertTrue(web.getSettings().getJavaScriptEnabled());
	}

	@Test
	public void favoritesAreAddedEditedDeletedAndKept() {
		FavoriteActivity f = open(FavoriteActivity.class);
		// With no favorites yet, edit and delete only show their guidance dialogs.
		f.findViewById(R.id.farorite_edit_button).performClick();
		assertEquals(f.getString(R.string.choose_edit_channel), title().toString());
		f.findViewById(R.id.farorite_delete_button).performClick();
		assertEquals(f.getText(R.string.del_favorite_channel_warning), title());

		// Two channels are added through the add dialog and become rows 0 and 1, in that order.
		for (String[] channel : new String[][] { { "11", "MBC" }, { "7", "KBS" } }) {
			f.findViewById(R.id.farorite_add_button).performClick();
			Dialog add = dialog();
			((EditText) add.findViewById(R.id.favorite_add_channel_number)).setText(channel[0]);
			((EditText) add.findViewById(R.id.favorite_add_channel_name)).setText(channel[1]);
			add.findViewById(R.id.farorite_add_ok_button).performClick();
		}
		ListView list = (ListView) f.findViewById(R.id.favorite_list);
		assertEquals(2, list.getAdapter().getCount());
		// Row 1 is selected, so edit prefills its number 7, and only the name is changed.
		click(list, 1);
		f.findViewById(R.id.farorite_edit_button).performClick();
		Dialog edit = dialog();
		assertEquals("7", ((EditText) edit.findViewById(R.id.favorite_add_channel_number)).getText().toString());
		((EditText) edit.findViewById(R.id.favorite_add_channel_name)).setText("KBS1");
		edit.findViewById(R.id.farorite_add_ok_button).performClick();
		click(list, 0);
		f.findViewById(R.id.farorite_delete_button).performClick();
		Env.press(dialog(), AlertDialog.BUTTON_POSITIVE);

		// A new screen reads from storage, so a single kept row with the new name proves that both
		// the delete and the rename were saved.
		FavoriteActivity again = open(FavoriteActivity.class);
		ListView kept = (ListView) again.findViewById(R.id.favorite_list);
		assertEquals(1, kept.getAdapter().getCount());
		assertEquals("KBS1", ((com.mitarix.android.model.ChannelItem) kept.getAdapter().getItem(0)).getName());
	}

	@Test
	public void setupStoresQualityAndBrightnessAndTheAppAppliesThemOnItsNextStart() {
		SetupActivity s = open(SetupActivity.class);
		assertEquals("고화질", text(s, R.id.setup_selected_item1));
		assertEquals("어둡게", text(s, R.id.setup_selected_item3));
		ListView top = (ListView) s.findViewById(R.id.setup_list);
		ListView values = (ListView) s.findViewById(R.id.setup_list_depth1);
		// Each top row opens its values in the second list, and value 0 of row 0 changes the first
		// label.
		click(top, 0);
		click(values, 0);
		assertEquals("저화질", text(s, R.id.setup_selected_item1));
		click(top, 1);
		// Value 2 of row 1 sets full brightness, 1.0, on this window at once.
		click(values, 2);
		assertEquals(1.0f, s.getWindow().getAttributes().screenBrightness, 0);
		// Ordered by setuptype, types 1, 2 and 3 are stored with values 1, 10 and 3.
		assertEquals(List.of("1", "2", "3"), stored(s, SetupContentProvider.CONTENT_URI, "setuptype", "setuptype"));
		assertEquals(List.of("1", "10", "3"), stored(s, SetupContentProvider.CONTENT_URI, "setupvalue", "setuptype"));
		click(top, 2);
		assertTrue(dialog().isShowing());
		assertEquals("프로그램 정보", Shadows.shadowOf(dialog()).getTitle());

		SetupActivity again = open(SetupActivity.class);
		assertEquals("저화질", text(again, R.id.setup_selected_item1));
		assertEquals("밝게", text(again, R.id.setup_selected_item3));

		// After the reset to -1, the loading screen opened after a new login screen must show 1.0
		// again, read back from storage.
		AppObject.setBrightness(again, -1);
		LoginActivityTest.launch();
		LoadingActivity next = open(LoadingActivity.class);
		assertEquals(1.0f, next.getWindow().getAttributes().screenBrightness, 0);
	}

	@Test
	public void selectDeviceStoresEachLevelAndSendsTheModelsConfiguration() throws Exception {
		// Signs in first so the relay service exists, then sets the user id that the device rows
		// are stored under.
		Env.signIn("430d", "1");
		AppObject.setUserid("430d");
		SelectDeviceActivity d = open(SelectDeviceActivity.class);
		ListView top = (ListView) d.findViewById(R.id.selectdevice_list);
		ListView makers = (ListView) d.findViewById(R.id.selectdevice_list_depth1);
		ListView models = (ListView) d.findViewById(R.id.selectdevice_list_depth2);
		// The top level holds one type. Picking it shows its name, and back returns to the top.
		assertEquals(1, top.getAdapter().getCount());
		click(top, 0);
		assertEquals("STB", text(d, R.id.selectdevice_selected_type));
		d.findViewById(R.id.selectdevice_back_button).performClick();
		click(top, 0);
		// Maker row 1 and then model row 3 complete the choice, and the screen sends that model's
		// configuration and closes.
		click(makers, 1);
		assertEquals("/Hellovision", text(d, R.id.selectdevice_selected_item1));
		click(models, 3);
		assertTrue(Env.until(d::isFinishing, 5000));
		assertEquals("Hellotv_SD", AppObject.getService().getDeviceName());
		assertTrue(Env.printed().contains("IR data conf file name : /stb/Hellovision/Hellotv_SD.cnf)"));
		// One row is stored per depth, ordered 1 to 3, holding the names of the chosen entries.
		assertEquals(List.of("1", "2", "3"), stored(d, DeviceContentProvider.CONTENT_URI, "devicedepth", "devicedepth"));
		assertEquals(List.of("STB", "Hellovision", "Hellotv_SD"),
				stored(d, DeviceContentProvider.CONTENT_URI, "devicename", "devicedepth"));

		// Reopening restores the chosen type and model from storage, and back at the top level
		// only shows a toast.
		SelectDeviceActivity again = open(SelectDeviceActivity.class);
		assertEquals("STB", text(again, R.id.selectdevice_selected_type));
		assertEquals("/Hellotv_SD", text(again, R.id.selectdevice_selected_item2));
		again.findViewById(R.id.selectdevice_back_button).performClick();
		assertEquals("더이상 상위로 갈 수 없습니다.", ShadowToast.getTextOfLatestToast());

		// After a full reset, signing in again keeps the stored model instead of the one that the
		// box's DEVICE_INFO names.
		Env.fresh();
		assertNotNull(LoginActivityTest.signIn(LoginActivityTest.launch(), "430d", "1"));
		assertEquals("Hellotv_SD", AppObject.getService().getDeviceName());
	}

	@Test
	public void mainStartsPlayOnTheExternalSourceAndBackEndsTheService() throws Exception {
		Env.signIn("430d", "1");
		MainActivity m = open(MainActivity.class);
		m.startPlay();
		assertTrue(Env.until(() -> Shadows.shadowOf(m).peekNextStartedActivity() != null, 5000));
		Intent started = Shadows.shadowOf(m).getNextStartedActivity();
		assertEquals(HelloTVActivity.class.getName(), started.getComponent().getClassName());
		assertTrue(Env.received().contains("CHANGE_SOURCE EXTERNAL A/V -> 0"));
		Env.open(started);
		// Opening that screen stores the source in preferences and hands the player the local
		// stream URL.
		assertEquals("EXTERNAL A/V", prefs.getString("source", ""));
		assertTrue(Env.until(() -> Env.printed().contains("[player stand-in] data source: http://127.0.0.1:18500/mitarix.ts"), 2000));
		// Back, sent as a down and up pair, sends LIVETV_STOP and finishes the main screen.
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		m.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(Env.until(() -> Env.received().contains("LIVETV_STOP"), 2000));
		assertTrue(m.isFinishing());
	}

	@Test
	public void mainShowsTheStreamingFailureAndStartsNoPlayerWhenTheSourceChangeFails() throws Exception {
		// Without a sign-in first, the source change fails. The wait of up to 10 s is for a
		// non-progress alert to show.
		MainActivity m = open(MainActivity.class);
		m.startPlay();
		assertTrue(Env.until(() -> dialog() instanceof AlertDialog && !(dialog() instanceof ProgressDialog) && dialog().isShowing(), 10000));
		assertEquals(m.getText(R.string.streaming_fail_message), title());
		assertEquals(null, Shadows.shadowOf(m).getNextStartedActivity());
	}

	@Test
	public void loadingEndsItselfTenSecondsAfterItsLastResume() throws Exception {
		ActivityController<LoadingActivity> c = Robolectric.buildActivity(LoadingActivity.class).setup();
		// Timing: the screen is resumed again at 2 s, is still running at 11 s (9 s after that
		// resume), and has finished by 15 s, so its 10 s count starts from the last resume.
		Thread.sleep(2000);
		c.pause().resume();
		Thread.sleep(9000);
		assertFalse(c.get().isFinishing());
		assertTrue(Env.until(c.get()::isFinishing, 4000));
	}

	@Test
	public void ffplayPlaysThroughTheStandInAndStreamsAs430d() throws Exception {
		ActivityController<ffplay> c = Robolectric.buildActivity(ffplay.class).setup();
		// Streaming has not started at setup. The screen then signs in as 430d, sets the bitrate,
		// prints its source and starts streaming.
		assertFalse(Env.printed().contains("Started UDP Streaming"));
		assertTrue(Env.until(() -> Env.received().contains("BITRATE 1"), 10000));
		assertTrue(Env.received().contains("AUTH user STB000000430 -> 2"));
		assertTrue(Env.printed().contains("[player stand-in] source:  ffplay http://192.168.1.227:10227/mitarix.ts"));
		assertTrue(Env.until(() -> Env.printed().contains("Started UDP Streaming"), 5000));
		c.pause().stop().destroy();
		// Destroying the screen must release the audio track, seen as STATE_UNINITIALIZED within 3
		// s.
		assertTrue(Env.until(() -> ffbridge.mAudioTrack.getState() == android.media.AudioTrack.STATE_UNINITIALIZED, 3000));
	}
}
