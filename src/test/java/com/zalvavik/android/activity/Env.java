/*
 * Shared helpers for the activity tests. A static block copies everything written to System.out
 * into a buffer, so tests can search the output of the app and the servers. until() is the common
 * wait: it runs queued main-thread work between checks, and that is what lets dialogs and started
 * activities appear.
 */
package com.zalvavik.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mitarix.android.model.AppObject;
import com.zenratec.android.FFMpegMovieViewAndroid;
import com.zenratec.utv.settop.relay.RelayService;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import servers.SetTopBox;
import servers.Stubs;

/** What the tests share: the stand-in servers, a fresh app state, the network, the main looper. */
final class Env {
	private Env() {
	}

	/** What the program printed, the player stand-in's and the servers' lines among it. */
	private static final StringBuffer printed = new StringBuffer();

	static {
		// Every write still reaches the real console while a copy goes into the buffer. A single
		// byte is appended as one char, and bulk writes are decoded as UTF-8.
		PrintStream original = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				original.write(b);
				printed.append((char) b);
			}

			@Override
			public void write(byte[] b, int off, int len) {
				original.write(b, off, len);
				printed.append(new String(b, off, len, StandardCharsets.UTF_8));
			}
		}, true));
	}

	static String printed() {
		return printed.toString();
	}

	/**
	 * Controllers opened through open(), torn down at the next fresh() so that a player from one
	 * test is gone before the next test starts.
	 */
	private static final List<ActivityController<HelloTVActivity>> screens = new ArrayList<>();

	/** Opens the TV screen with the intent that another screen started it with. */
	static ActivityController<HelloTVActivity> open(Intent intent) {
		ActivityController<HelloTVActivity> tv = Robolectric.buildActivity(HelloTVActivity.class, intent).setup();
		screens.add(tv);
		return tv;
	}

	/**
	 * Closes the TV screens of the last test (their players stop), starts the stand-ins once,
	 * drops the box's sessions, and forgets the app's relay service.
	 */
	static SetTopBox fresh() throws Exception {
		for (ActivityController<HelloTVActivity> tv : screens)
			try {
				// A screen that a test already destroyed throws here, and that is ignored.
				tv.pause().stop().destroy();
			} catch (RuntimeException e) {
				// already gone
			}
		screens.clear();
		// Waits up to 2 s for the player's watchdog thread to clear before the new state is set
		// up.
		until(() -> FFMpegMovieViewAndroid.mWatchDogThread == null, 2000);
		SetTopBox box = Stubs.start();
		box.reset();
		printed.setLength(0);
		AppObject.setService(null);
		AppObject.setUserid("TEST_ID");
		network(true);
		return box;
	}

	/** Puts the device on wifi (wifi = true) or on a mobile network only. */
	static void network(boolean wifi) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		ShadowConnectivityManager s = Shadows.shadowOf(cm);
		// Wifi is marked connected or disconnected as asked, while mobile is always connected, so
		// false gives a mobile-only device.
		s.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		s.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	interface Action {
		void run() throws Exception;
	}

	/** Runs the action with the code's fixed host names pointed at port instead of the stand-ins. */
	static void withProxyPort(int port, Action action) throws Exception {
		// The earlier value is restored in finally, so a failing action still leaves later
		// requests going to the usual servers.
		String stubs = System.getProperty("http.proxyPort");
		System.setProperty("http.proxyPort", String.valueOf(port));
		try {
			action.run();
		} finally {
			System.setProperty("http.proxyPort", stubs);
		}
	}

	/** A port nothing listens on. */
	static int closedPort() throws java.io.IOException {
		// Port 0 lets the system pick a free port. The socket closes when the try ends, so the
		// number comes back with nothing bound to it.
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			return free.getLocalPort();
		}
	}

	/** Signs the app's relay service in as LoginActivity does. */
	static RelayService signIn(String id, String password) throws Exception {
		RelayService service = AppObject.getService();
		// Anything other than AUTH_OK fails the test here, before later steps can fail in a less
		// clear way.
		if (service.Authentication(id, password) != RelayService.AUTH_OK)
			throw new AssertionError("sign-in failed");
		return service;
	}

	/** The intent LoginActivity starts the TV screen with. */
	static Intent tv(String source, String signal) {
		return new Intent(RuntimeEnvironment.getApplication(), HelloTVActivity.class)
				.putExtra("videosource", source).putExtra("nosignal", signal);
	}

	/** Runs the main looper until cond holds, for at most ms milliseconds of real time. */
	static boolean until(java.util.function.BooleanSupplier cond, long ms) throws InterruptedException {
		long end = System.currentTimeMillis() + ms;
		while (true) {
			// The looper runs before every check, so even ms = 0 gets one check; with ms = 2000
			// and 50 ms sleeps there are about 40 rounds.
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** Touches the screen at x, y and lifts at x + dx, y + dy, moving in between. */
	static void touch(android.app.Activity a, float x, float y, float dx, float dy) {
		long t = android.os.SystemClock.uptimeMillis();
		// All events share down time t. The moves come at t+10 to t+40 in quarter steps, so dx =
		// 100 gives x+25, x+50, x+75 and x+100, and the up comes at t+50.
		a.onTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 4; i++)
			a.onTouchEvent(android.view.MotionEvent.obtain(t, t + 10 * i, android.view.MotionEvent.ACTION_MOVE,
					x + dx * i / 4, y + dy * i / 4, 0));
		a.onTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, x + dx, y + dy, 0));
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	/** Presses a dialog's button and lets its listener run. */
	static void press(android.app.Dialog d, int which) {
		((android.app.AlertDialog) d).getButton(which).performClick();
		Shadows.shadowOf(Looper.getMainLooper()).idle();
	}

	static void tap(android.app.Activity a) {
		// A touch with no movement, at a fixed point on the screen.
		touch(a, 300, 300, 0, 0);
	}

	/** The box's requests so far. */
	static List<String> received() {
		// Copied while holding the list's lock, so callers get a snapshot while the box keeps
		// adding to the list.
		synchronized (SetTopBox.received) {
			return new ArrayList<>(SetTopBox.received);
		}
	}
}
