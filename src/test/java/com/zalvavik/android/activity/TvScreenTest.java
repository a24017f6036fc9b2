package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.mitarix.android.contentprovider.FavoriteContentProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import servers.SetTopBox;

/** The TV screen's jobs, started as the login screen starts it, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class TvScreenTest {
	private SetTopBox box;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		box = Env.fresh();
		// These are the same default preferences the screen stores source, screensize, bitrate and
		// the channel-list reset flag in, so tests read its changes directly.
		prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
	}

	/** Signs in on the login screen and opens the TV screen with the intent it starts. */
	private static ActivityController<HelloTVActivity> open(String id, String password, String signal) throws Exception {
		// The intent is exactly what LoginActivity produced, with only the nosignal extra added;
		// Env.until(() -> false, 300) is a plain 300 ms wait that lets start-up work on other
		// threads run before the test looks.
		Intent intent = LoginActivityTest.signIn(LoginActivityTest.launch(), id, password);
		intent.putExtra("nosignal", signal);
		ActivityController<HelloTVActivity> tv = Env.open(intent);
		Env.until(() -> false, 300);
		return tv;
	}

	private static boolean shown(HelloTVActivity tv, int id) {
		// Only VISIBLE counts as shown; INVISIBLE and GONE both read as hidden.
		return tv.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static boolean got(String request, long ms) throws Exception {
		return Env.until(() -> Env.received().contains(request), ms);
	}

	/**
	 * Buttons are gathered row by row in the order given and child by child within a row, so index
	 * 0 is the first button of the first row; non-Button children are skipped.
	 */
	private static List<Button> buttons(HelloTVActivity tv, int... rows) {
		List<Button> list = new ArrayList<>();
		for (int row : rows) {
			ViewGroup g = (ViewGroup) tv.findViewById(row);
			for (int i = 0; i < g.getChildCount(); i++)
				if (g.getChildAt(i) instanceof Button)
					list.add((Button) g.getChildAt(i));
		}
		return list;
	}

	private static Button button(HelloTVActivity tv, String label, int... rows) {
		for (Button b : buttons(tv, rows))
			if (label.equals(b.getText().toString()))
				return b;
		// Fails with the missing label instead of returning null.
		throw new AssertionError("no button " + label);
	}

	private static Dialog dialog() {
		// This is the latest dialog shown anywhere, so callers read it right after the action that
		// opens it.
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void tunerBoxOpensTheStreamHidesTheOtherRowAndKeepsTheChannelList() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		// Signing in as the tuner box hands the player the box's HTTP stream; the regular button
		// row becomes INVISIBLE, not GONE, while the tuner row shows.
		assertTrue(Env.printed().contains("[player stand-in] data source: http://127.0.0.1:18500/mitarix.ts"));
		assertEquals(View.INVISIBLE, tv.findViewById(R.id.center_button_middle).getVisibility());
		assertTrue(shown(tv, R.id.center_button_middle_tuner));
		assertFalse(shown(tv, R.id.menu_container));
		// The five channels from CHANNEL_LIST are saved one per line as code, four underscores,
		// name, and the reset flag is cleared once they are stored.
		assertTrue(Env.received().contains("CHANNEL_LIST -> 5"));
		File saved = new File(tv.getFilesDir(), "scanchannel.txt");
		assertEquals(List.of("10007____지상파", "10009____지상파", "10011____지상파", "20023____케이블", "20024____케이블"),
				Files.readAllLines(saved.toPath()));
		assertFalse(prefs.getBoolean("channellist_reset", true));

		// Reopening with the same intent must not query the box again: the request count stays the
		// same, yet the list still holds the 5 saved channels.
		int asked = Env.received().size();
		HelloTVActivity again = Env.open(tv.getIntent()).get();
		assertEquals(asked, Env.received().size());
		assertEquals(5, ((ListView) again.findViewById(R.id.scanchannel_list)).getAdapter().getCount());
	}

	@Test
	public void externalBoxHidesTheTunerRowAndWithoutSignalOpensTheMenu() throws Exception {
		// The external box hides the tuner row, and without signal the menu opens within 3 s while
		// the player is never given a data source.
		HelloTVActivity tv = open("user-0001", "PASSWORD", "nosignal").get();
		assertEquals(View.INVISIBLE, tv.findViewById(R.id.center_button_middle_tuner).getVisibility());
		assertTrue(Env.until(() -> shown(tv, R.id.menu_container), 3000));
		assertFalse(Env.printed().contains("data source"));
	}

	@Test
	public void tapsToggleTheMenuAndSourceButtonsChangeTheSource() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		// Each tap on the screen toggles the menu container.
		Env.tap(tv);
		assertTrue(shown(tv, R.id.menu_container));
		Env.tap(tv);
		assertFalse(shown(tv, R.id.menu_container));

		tv.findViewById(R.id.play_external_button).performClick();
		// A source button sends CHANGE_SOURCE with the source name and stores that name under
		// source.
		assertTrue(Env.received().contains("CHANGE_SOURCE EXTERNAL A/V -> 0"));
		assertEquals("EXTERNAL A/V", prefs.getString("source", ""));

		tv.findViewById(R.id.play_tuner_button).performClick();
		assertEquals("TV", prefs.getString("source", ""));
		// With the box closed, the next source change fails: the screen finishes with result 1003,
		// and the login screen receiving that result shows the source change error dialog.
		box.close();
		tv.findViewById(R.id.play_homeview_button).performClick();
		assertTrue(tv.isFinishing());
		assertEquals(1003, Shadows.shadowOf(tv).getResultCode());
		LoginActivity login = LoginActivityTest.launch();
		Shadows.shadowOf(login).receiveResult(tv.getIntent(), 1003, null);
		LoginActivityTest.expectDialog(login, R.string.source_change_error, 1000);
	}

	@Test
	public void aSourceTheBoxLacksShowsNoSignal() throws Exception {
		HelloTVActivity tv = open("user-0001", "PASSWORD", "signal").get();
		// CAMERA is answered with 1, which brings up the no-signal dialog while the screen stays
		// open.
		tv.findViewById(R.id.play_homeview_button_normal).performClick();
		assertTrue(Env.received().contains("CHANGE_SOURCE CAMERA -> 1"));
		assertEquals(tv.getText(R.string.no_signal_message), Shadows.shadowOf((AlertDialog) dialog()).getTitle());
		assertFalse(tv.isFinishing());
	}

	@Test
	public void remotePanelHasTheFixedAndTheDevicesKeysAndSendsThem() throws Exception {
		HelloTVActivity tv = open("user-0001", "PASSWORD", "signal").get();
		tv.findViewById(R.id.play_remote_button).performClick();
		assertTrue(shown(tv, R.id.remote_controller_view));
		List<Button> all = buttons(tv, R.id.remote_view_up, R.id.remote_view_down);
		// Both rows together hold 23 + 1 buttons; the exit key is found by its label, the '-' key
		// is present but disabled, and opening the panel downloads the ums200 IR configuration.
		assertEquals(23 + 1, all.size());
		assertEquals("전원", all.get(0).getText().toString());
		Button exit = button(tv, "나가기", R.id.remote_view_up, R.id.remote_view_down);
		assertFalse(button(tv, "-", R.id.remote_view_up, R.id.remote_view_down).isEnabled());
		assertTrue(Env.printed().contains("[ir-server] stb/UbiCOD/ums200.cnf"));

		all.get(0).performClick();
		assertTrue(got("IR ums200 KEY_POWER", 1000));
		exit.performClick();
		assertTrue(got("IR ums200 KEY_EXIT", 1000));

		// Splitting on the marker gives occurrences plus one pieces; an equal count after a second
		// open shows the IR configuration is not downloaded again.
		int downloads = Env.printed().split("\\[ir-server\\]").length;
		open("user-0001", "PASSWORD", "signal");
		assertEquals(downloads, Env.printed().split("\\[ir-server\\]").length);
	}

	@Test
	public void externalNumbersGoOutAsKeysAndCanBeAddedToFavorites() throws Exception {
		HelloTVActivity tv = open("user-0001", "PASSWORD", "signal").get();
		tv.findViewById(R.id.play_remote_button).performClick();
		button(tv, "1", R.id.remote_view_up, R.id.remote_view_down).performClick();
		button(tv, "2", R.id.remote_view_up, R.id.remote_view_down).performClick();
		// Digits collect in the number field; KEY_1 is not sent at the moment of the clicks, and
		// by the time KEY_2 arrives, within 3 s, both keys have gone out in order.
		assertEquals("12", ((TextView) tv.findViewById(R.id.remote_controller_number)).getText().toString());
		assertFalse(Env.received().contains("IR ums200 KEY_1"));
		assertTrue(got("IR ums200 KEY_2", 3000));
		assertTrue(Env.received().indexOf("IR ums200 KEY_1") < Env.received().indexOf("IR ums200 KEY_2"));
		// After the number is sent, the favourite-add button appears; clicking it stores 12 as
		// channelcode, and the button hides again within 4 s.
		assertTrue(Env.until(() -> shown(tv, R.id.button_favoritechannel_add), 1000));
		tv.findViewById(R.id.button_favoritechannel_add).performClick();
		try (Cursor c = tv.getContentResolver().query(FavoriteContentProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("12", c.getString(c.getColumnIndex("channelcode")));
		}
		assertTrue(Env.until(() -> !shown(tv, R.id.button_favoritechannel_add), 4000));

		// The navigation panel's OK button sends KEY_OK through the same IR path.
		tv.findViewById(R.id.play_navi_button).performClick();
		assertTrue(shown(tv, R.id.navi_controller_view));
		tv.findViewById(R.id.navi_ok).performClick();
		assertTrue(got("IR ums200 KEY_OK", 1000));
	}

	@Test
	public void tunerNumbersTuneAndTheBoxsAnswerIsShownThenCleared() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		tv.findViewById(R.id.play_remote_button).performClick();
		assertTrue(shown(tv, R.id.tuner_remote_controller_view));
		// Tuner digits 2 then 3 become one request, TUNE to 23 type 2; the box's answer 23 is
		// shown and then cleared within 7 s.
		button(tv, "2", R.id.tuner_remote_view_up, R.id.tuner_remote_view_down).performClick();
		button(tv, "3", R.id.tuner_remote_view_up, R.id.tuner_remote_view_down).performClick();
		assertTrue(got("TUNE to 23 type 2 -> 23", 3000));
		TextView answer = (TextView) tv.findViewById(R.id.channel_change_number);
		assertTrue(Env.until(() -> "23".equals(answer.getText().toString()), 1000));
		assertTrue(Env.until(() -> answer.getText().length() == 0, 7000));
	}

	@Test
	public void swipesUpAndDownChangeTheChannel() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		// Swiping up sends TUNE up, answered with 9, and shows the channel-up text in the custom
		// toast view; swiping down sends TUNE down, answered with 7.
		Env.touch(tv, 300, 400, 0, -200);
		assertTrue(got("TUNE up -> 9", 1000));
		TextView toast = (TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toastview_text);
		assertEquals(tv.getText(R.string.toast_channelup), toast.getText());
		// A plain 2.1 s wait separates the two swipes.
		Env.until(() -> false, 2100);
		Env.touch(tv, 300, 200, 0, 200);
		assertTrue(got("TUNE down -> 7", 1000));
	}

	@Test
	public void favoritesOpenBySwipeAndATapSendsTheChannel() throws Exception {
		HelloTVActivity tv = open("user-0001", "PASSWORD", "signal").get();
		// A favourite with channelcode 45 is inserted through the provider before the swipe that
		// opens the favourites list, so the list holds exactly that row.
		android.content.ContentValues row = new android.content.ContentValues();
		row.put("userid", "mitarix");
		row.put("channelid", "0");
		row.put("channelcode", "45");
		row.put("channelname", "news");
		tv.getContentResolver().insert(FavoriteContentProvider.CONTENT_URI, row);
		Env.touch(tv, 100, 300, 300, 0);
		assertTrue(shown(tv, R.id.list_container));
		ListView list = (ListView) tv.findViewById(R.id.favorite_list);
		assertEquals(1, list.getAdapter().getCount());
		Shadows.shadowOf(list).performItemClick(0);
		// Tapping the row sends the code digit by digit as IR keys: KEY_4 before KEY_5.
		assertTrue(got("IR ums200 KEY_5", 2000));
		assertTrue(Env.received().indexOf("IR ums200 KEY_4") < Env.received().indexOf("IR ums200 KEY_5"));
	}

	@Test
	public void theTunerChannelListTunesRenamesDeletesAndResets() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		Env.touch(tv, 100, 300, 300, 0);
		assertTrue(shown(tv, R.id.scanchannellist_container));
		ListView list = (ListView) tv.findViewById(R.id.scanchannel_list);
		// Tapping item 1 of the tuner list tunes to channel 9 with type 1.
		Shadows.shadowOf(list).performItemClick(1);
		assertTrue(got("TUNE to 9 type 1 -> 9", 1000));

		Env.until(() -> false, 2100);
		tv.findViewById(R.id.button_channelist_edit).performClick();
		// In edit mode a tap opens the rename dialog, and KBS replaces the first row's name.
		Shadows.shadowOf(list).performItemClick(0);
		Dialog edit = dialog();
		((EditText) edit.findViewById(R.id.favorite_add_channel_name)).setText("KBS");
		edit.findViewById(R.id.farorite_add_ok_button).performClick();
		tv.findViewById(R.id.button_channelist_edit).performClick();

		Env.until(() -> false, 2100);
		// Delete mode with a positive confirm removes item 4 (20024); after a tap hides the list,
		// the file holds the four remaining lines with the rename applied.
		tv.findViewById(R.id.button_channelist_delete).performClick();
		Shadows.shadowOf(list).performItemClick(4);
		Env.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		Env.tap(tv);
		assertFalse(shown(tv, R.id.scanchannellist_container));
		assertEquals(List.of("10007____KBS", "10009____지상파", "10011____지상파", "20023____케이블"),
				Files.readAllLines(new File(tv.getFilesDir(), "scanchannel.txt").toPath()));

		// Confirming reset sets channellist_reset back to true.
		tv.findViewById(R.id.button_channelist_reset).performClick();
		Env.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(prefs.getBoolean("channellist_reset", false));
	}

	@Test
	public void screenSizeCyclesAndChangedSettingsGoToTheBoxOnReturn() throws Exception {
		ActivityController<HelloTVActivity> c = open("430d", "1", "signal");
		HelloTVActivity tv = c.get();
		// Each click advances screensize through 1, 2, 3 and 4 and then wraps to 1.
		for (String size : new String[] { "1", "2", "3", "4", "1" }) {
			tv.findViewById(R.id.screen_size_change).performClick();
			assertEquals(size, prefs.getString("screensize", ""));
		}
		tv.findViewById(R.id.play_setup_button).performClick();
		assertEquals(SetupPreferenceActivity.class.getName(),
				Shadows.shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
		int before = Env.received().size();
		// Changing bitrate to 1MB while the setup screen is open and then pausing and resuming
		// sends exactly one request, BITRATE 2.
		prefs.edit().putString("bitrate", "1MB").commit();
		c.pause().resume();
		assertEquals(List.of("BITRATE 2"), Env.received().subList(before, Env.received().size()));
	}

	@Test
	public void disconnectAndBackEndTheSession() throws Exception {
		HelloTVActivity tv = open("430d", "1", "signal").get();
		// Disconnect finishes the screen with result 1000 and sends LIVETV_STOP.
		tv.findViewById(R.id.play_disconnect_button).performClick();
		assertTrue(tv.isFinishing());
		assertEquals(1000, Shadows.shadowOf(tv).getResultCode());
		assertTrue(got("LIVETV_STOP", 1000));

		box.reset();
		tv = open("430d", "1", "signal").get();
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(got("LIVETV_STOP", 1000));
		tv.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(tv.isFinishing());
	}

	/**
	 * Opens the TV screen without signal, then a source with signal: the loading screen opens,
	 * and with no video for 30 s the signal-weak warning comes.
	 */
	private HelloTVActivity warned() throws Exception {
		// Opening with nosignal starts without a stream; choosing external then opens the loading
		// screen, and the warning is matched by its message text within 40 s.
		HelloTVActivity tv = open("430d", "1", "nosignal").get();
		tv.findViewById(R.id.play_external_button).performClick();
		assertLoading(tv);
		assertTrue(Env.until(() -> dialog() instanceof AlertDialog && dialog().isShowing()
				&& tv.getText(R.string.signalweek_warning).equals(Shadows.shadowOf((AlertDialog) dialog()).getMessage()),
				40000));
		return tv;
	}

	private static void assertLoading(HelloTVActivity tv) throws Exception {
		// Peeking waits without consuming; getNextStartedActivity then consumes the started
		// activity, so a later assertLoading only sees a newly started one.
		assertTrue(Env.until(() -> Shadows.shadowOf(tv).peekNextStartedActivity() != null, 1000));
		assertEquals(LoadingActivity.class.getName(),
				Shadows.shadowOf(tv).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void thirtySecondsWithoutVideoWarnAndCancelMarksNoSignal() throws Exception {
		HelloTVActivity tv = warned();
		// Cancelling the warning keeps the screen open, and choosing another source opens the
		// loading screen again.
		Env.press(dialog(), AlertDialog.BUTTON_NEGATIVE);
		assertFalse(tv.isFinishing());
		tv.findViewById(R.id.play_homeview_button).performClick();
		assertLoading(tv);
	}

	@Test
	public void thirtySecondsWithoutVideoWarnAndLogoutEndsTheSession() throws Exception {
		HelloTVActivity tv = warned();
		// Confirming the warning logs out: result 1000 and LIVETV_STOP, as with disconnect.
		Env.press(dialog(), AlertDialog.BUTTON_POSITIVE);
		assertTrue(tv.isFinishing());
		assertEquals(1000, Shadows.shadowOf(tv).getResultCode());
		assertTrue(got("LIVETV_STOP", 1000));
	}
}
