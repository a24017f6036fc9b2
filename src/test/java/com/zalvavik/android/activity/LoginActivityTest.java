package com.zalvavik.android.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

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

	private LoginActivity launch() {
		network(true);
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage("com.zalvavik.android.activity");
		ActivityController<LoginActivity> c = Robolectric.buildActivity(LoginActivity.class, main);
		return c.setup().get();
	}

	private CharSequence dialogTitle() {
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		return Shadows.shadowOf(d).getTitle();
	}

	@Test
	public void emptyIdThenEmptyPasswordEachShowTheirDialog() {
		LoginActivity a = launch();
		assertNotNull(a.findViewById(R.id.button_login));
		a.findViewById(R.id.button_login).performClick();
		assertEquals(a.getText(R.string.login_no_id_message), dialogTitle());
		((EditText) a.findViewById(R.id.loginid)).setText("user");
		a.findViewById(R.id.button_login).performClick();
		assertEquals(a.getText(R.string.login_no_password_message), dialogTitle());
	}
}
