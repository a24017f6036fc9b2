/*
 * Drives LoginActivity as the launcher starts it. For each sign-in path, it checks what the local
 * servers received, which dialog appeared and which intent the screen started. setUp resets shared
 * state through Env.fresh(), so requests and output from one test do not leak into the next. The
 * static helpers are also used by OtherScreensTest to sign in through the real screen.
 */
package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.mitarix.android.contentprovider.UserContentProvider;
import com.mitarix.android.model.AppObject;

import java.net.ServerSocket;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import servers.SetTopBox;

/** The sign-in jobs, from the launcher's login screen against the stand-in servers. */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
	private SetTopBox box;

	@Before
	public void setUp() throws Exception {
		box = Env.fresh();
	}

	static LoginActivity launch() {
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.zalvavik.android.activity");
		return Robolectric.buildActivity(LoginActivity.class, main).setup().get();
	}

	static void type(LoginActivity a, String id, String password) {
		((EditText) a.findViewById(R.id.loginid)).setText(id);
		((EditText) a.findViewById(R.id.loginpassword)).setText(password);
	}

	/**
	 * ProgressDialog is an AlertDialog too, so it is excluded. A hidden or non-alert latest dialog
	 * gives null, which keeps expectDialog waiting.
	 */
	static CharSequence title() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing() ? Shadows.shadowOf((AlertDialog) d).getTitle() : null;
	}

	/** Waits for a dialog with the given title. */
	static void expectDialog(LoginActivity a, int title, long ms) throws Exception {
		CharSequence want = a.getText(title);
		assertTrue("dialog " + want, Env.until(() -> want.equals(title()), ms));
	}

	/** Signs in through the login screen: the TV screen's intent, or null when a dialog came instead. */
	static Intent signIn(LoginActivity a, String id, String password) throws Exception {
		type(a, id, password);
		a.findViewById(R.id.button_login).performClick();
		ShadowActivity s = Shadows.shadowOf(a);
		Intent[] started = new Intent[1];
		// getNextStartedActivity consumes the intent, so the lambda keeps it. The wait ends on a
		// started screen or on any alert, up to 15 s, and null means a dialog came first or
		// nothing came in time.
		Env.until(() -> (started[0] = s.getNextStartedActivity()) != null || title() != null, 15000);
		return started[0];
	}

	@Test
	public void emptyIdThenEmptyPasswordEachShowTheirDialog() throws Exception {
		LoginActivity a = launch();
		// With both fields blank, the id check fires; once an id is typed, the blank password gets
		// its own dialog.
		a.findViewById(R.id.button_login).performClick();
		expectDialog(a, R.string.login_no_id_message, 1000);
		type(a, "user", "");
		a.findViewById(R.id.button_login).performClick();
		expectDialog(a, R.string.login_no_password_message, 1000);
	}

	@Test
	public void onAMobileNetworkTheConfirmComesFirst() throws Exception {
		// On a mobile-only network the confirm dialog must show before any request, so the box's
		// log is still empty when it appears.
		Env.network(false);
		LoginActivity a = launch();
		type(a, "430d", "1");
		a.findViewById(R.id.button_login).performClick();
		expectDialog(a, R.string.connect_confirm_title, 1000);
		assertTrue(Env.received().isEmpty());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Env.until(() -> Env.received().contains("AUTH user STB000000430 -> 2"), 10000));
	}

	@Test
	public void signInSendsTheSettingsStoresTheUserAndOpensTheTvScreen() throws Exception {
		LoginActivity a = launch();
		// A plain sign-in starts the TV screen with source TV and the signal flag, after exactly
		// these five requests in this order. The device name comes from the configuration path the
		// box returned.
		Intent tv = signIn(a, "430d", "1");
		assertEquals(HelloTVActivity.class.getName(), tv.getComponent().getClassName());
		assertEquals("TV", tv.getStringExtra("videosource"));
		assertEquals("signal", tv.getStringExtra("nosignal"));
		assertEquals(List.of("AUTH user STB000000430 -> 2", "DEVICE_INFO -> stb/Hellovision/Hellotv_HD_PVR.cnf",
				"CHANGE_SOURCE TV -> 0", "BITRATE 128", "RESOLUTION 0"), Env.received());
		assertEquals("Hellotv_HD_PVR", AppObject.getService().getDeviceName());
		// The login is stored with flag N because stay-signed-in was never pressed.
		try (Cursor c = a.getContentResolver().query(UserContentProvider.CONTENT_URI, null, null, null, null)) {
			assertTrue(c.moveToFirst());
			assertEquals("430d", c.getString(c.getColumnIndex("userid")));
			assertEquals("N", c.getString(c.getColumnIndex("isstaysignedin")));
		}
	}

	@Test
	public void wrongPasswordAndUnknownUserShowTheWrongPasswordDialog() throws Exception {
		LoginActivity a = launch();
		// Password 2 is refused by the box's AUTH. The user id nobody is refused before any AUTH
		// reaches the box, so the count stays at one.
		signIn(a, "430d", "2");
		expectDialog(a, R.string.login_wrong_password_message, 10000);
		assertEquals("AUTH user STB000000430 -> 3", Env.received().get(0));
		AppObject.setService(null);
		a = launch();
		signIn(a, "nobody", "1");
		expectDialog(a, R.string.login_wrong_password_message, 10000);
		assertEquals(1, Env.received().stream().filter(r -> r.startsWith("AUTH")).count());
	}

	@Test
	public void brokerDownAndBoxDownShowTheirDialogs() throws Exception {
		// Pointing the proxy port at a closed port gives cannot_connect_server. Closing the box
		// instead gives login_problem_message.
		Env.withProxyPort(Env.closedPort(), () -> {
			LoginActivity a = launch();
			signIn(a, "430d", "1");
			expectDialog(a, R.string.cannot_connect_server, 10000);
		});
		box.close();
		AppObject.setService(null);
		LoginActivity a = launch();
		signIn(a, "430d", "1");
		expectDialog(a, R.string.login_problem_message, 10000);
	}

	@Test
	public void aWifiOnlyDeviceSignsInAndAFailureInsideSignInShowsTheProblemDialog() throws Exception {
		Env.network(true);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null mobile entry models a wifi-only device, which still has to sign in.
		Shadows.shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		LoginActivity a = launch();
		assertNotNull(signIn(a, "430d", "1"));
		Env.fresh();
		// A resolution value of HD makes a step inside sign-in fail, so no screen starts and the
		// problem dialog shows.
		PreferenceManager.getDefaultSharedPreferences(a).edit().putString("resolution", "HD").commit();
		a = launch();
		assertNull(signIn(a, "430d", "1"));
		expectDialog(a, R.string.login_problem_message, 1000);
	}

	@Test
	public void noAnswerIn20SecondsShowsTheTimeout() throws Exception {
		// This socket accepts connections but never answers, so the app waits out its own timeout.
		// The 25 s wait leaves room above the 20 s in the test's name.
		try (ServerSocket silent = new ServerSocket(0)) {
			Env.withProxyPort(silent.getLocalPort(), () -> {
				LoginActivity a = launch();
				type(a, "430d", "1");
				a.findViewById(R.id.button_login).performClick();
				expectDialog(a, R.string.login_timout_message, 25000);
			});
		}
	}

	@Test
	public void aSourceTheBoxLacksAsksAndSignsInWithoutSignal() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// The box answers CHANGE_SOURCE CAMERA with 1, which leads to the no-signal dialog instead
		// of a started screen.
		prefs.edit().putString("source", "CAMERA").commit();
		LoginActivity a = launch();
		assertNull(signIn(a, "user-0001", "PASSWORD"));
		assertTrue(Env.received().contains("CHANGE_SOURCE CAMERA -> 1"));
		assertTrue(Env.until(() -> String.format(a.getString(R.string.disconnect_nosignal),
				a.getString(R.string.mainmenu_homeview)).equals(String.valueOf(title())), 2000));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// A condition that never holds just runs the main looper for about 100 ms, which lets the
		// confirmed dialog start the TV screen.
		Env.until(() -> false, 100);
		Intent tv = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals("CAMERA", tv.getStringExtra("videosource"));
		assertEquals("nosignal", tv.getStringExtra("nosignal"));
	}

	@Test
	public void busyBoxAdminTakesItAndTheOtherSessionIsDisconnected() throws Exception {
		LoginActivity first = launch();
		// The first session is signed in with its TV screen open, so the second AUTH for the same
		// box is answered as busy.
		Intent firstTv = signIn(first, "430d", "1");
		HelloTVActivity tv = Env.open(firstTv).get();

		AppObject.setService(null);
		LoginActivity second = launch();
		assertNull(signIn(second, "430d", "1"));
		assertTrue(Env.received().contains("AUTH user STB000000430 -> 1"));
		// A busy answer shows the admin login dialog instead of starting a screen.
		assertTrue(Env.until(() -> second.getText(R.string.admin_login_title).equals(title()), 2000));
		AlertDialog admin = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) admin.findViewById(R.id.admin_password_edit)).setText("admin");
		admin.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowActivity s = Shadows.shadowOf(second);
		assertTrue(Env.until(() -> s.getNextStartedActivity() != null, 15000));
		assertTrue(Env.received().contains("AUTH admin STB000000430 -> 2"));

		// Taking over ends the first TV screen with result code 1001. Feeding that result back to
		// the first login screen must show the disconnect_by_admin dialog.
		assertTrue(Env.until(tv::isFinishing, 5000));
		assertEquals(1001, Shadows.shadowOf(tv).getResultCode());
		Shadows.shadowOf(first).receiveResult(firstTv, 1001, null);
		expectDialog(first, R.string.disconnect_by_admin, 1000);
	}

	@Test
	public void stayingSignedInFillsTheNextStart() throws Exception {
		LoginActivity a = launch();
		// The button toggles. Pressed once, it makes the next launch fill in the stored id and
		// password; pressed again on that screen, it makes the launch after that start empty.
		a.findViewById(R.id.button_stay_signed_in).performClick();
		assertNotNull(signIn(a, "430d", "1"));
		LoginActivity next = launch();
		assertEquals("430d", ((EditText) next.findViewById(R.id.loginid)).getText().toString());
		assertEquals("1", ((EditText) next.findViewById(R.id.loginpassword)).getText().toString());
		next.findViewById(R.id.button_stay_signed_in).performClick();
		assertNotNull(signIn(next, "430d", "1"));
		assertEquals("", ((EditText) launch().findViewById(R.id.loginid)).getText().toString());
	}

	@Test
	public void infoAndSetupButtonsOpenTheirScreens() {
		LoginActivity a = launch();
		// The info button passes the login_info_url string as the url extra, and the setup button
		// opens the preference screen.
		a.findViewById(R.id.button_login_info).performClick();
		Intent info = Shadows.shadowOf(a).getNextStartedActivity();
		assertEquals(NotificationActivity.class.getName(), info.getComponent().getClassName());
		assertEquals(a.getString(R.string.login_info_url), info.getStringExtra("url"));
		a.findViewById(R.id.button_login_setup).performClick();
		assertEquals(SetupPreferenceActivity.class.getName(),
				Shadows.shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
