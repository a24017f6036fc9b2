package com.zalvavik.android.activity;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.mitarix.android.model.AppObject;
import com.zenratec.utv.settop.relay.RelayService;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

import servers.SetTopBox;
import servers.Stubs;

/** What the tests share: the stand-in servers, a fresh app state, the network, the main looper. */
final class Env {
	private Env() {
	}

	/** Starts the stand-ins once, drops the box's sessions, and forgets the app's relay service. */
	static SetTopBox fresh() throws Exception {
		SetTopBox box = Stubs.start();
		box.reset();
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
		s.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
		s.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(null,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** Signs the app's relay service in as LoginActivity does. */
	static RelayService signIn(String id, String password) throws Exception {
		RelayService service = AppObject.getService();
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
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			if (cond.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			Thread.sleep(50);
		}
	}

	/** The box's requests so far. */
	static List<String> received() {
		synchronized (SetTopBox.received) {
			return new ArrayList<>(SetTopBox.received);
		}
	}
}
