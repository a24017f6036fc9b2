/*
 * Smoke-tests the screens. Each activity is built through Robolectric's full start-up lifecycle,
 * and the view ids its code looks up are checked for presence and type. A layout change that drops
 * or retypes a view therefore fails here rather than as a cast error at run time. The TV screen
 * needs a signed-in relay service first, so it is opened through Env after Env.signIn.
 */
package com.zalvavik.android.activity;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Every screen opens with the views its code looks up, of the types it casts them to. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

	@Before
	public void setUp() throws Exception {
		Env.fresh();
	}

	private static void has(Activity a, Class<?> type, int... ids) {
		for (int id : ids) {
			// findViewById returns null for an id missing from the layout, and isInstance(null) is
			// false, so a missing view and a wrongly typed one both fail; the id's resource entry
			// name becomes the failure message.
			View v = a.findViewById(id);
			assertTrue(a.getResources().getResourceEntryName(id), type.isInstance(v));
		}
	}

	private static <T extends Activity> T open(Class<T> c, Intent intent) {
		// setup() drives create, start, post-create, resume and visible in turn, so an exception
		// in any of those callbacks fails the test.
		return Robolectric.buildActivity(c, intent).setup().get();
	}

	@Test
	public void settingsFavoritesNotificationSetupSelectDeviceMainAndLoadingOpen() {
		open(SetupPreferenceActivity.class, null);
		FavoriteActivity f = open(FavoriteActivity.class, null);
		has(f, ListView.class, R.id.favorite_list);
		has(f, View.class, R.id.favorite_empty_list, R.id.farorite_add_button, R.id.farorite_edit_button,
				R.id.farorite_delete_button);
		// The notification screen gets a url extra; about:blank gives its WebView a page that
		// needs no network.
		has(open(NotificationActivity.class, new Intent().putExtra("url", "about:blank")), WebView.class,
				R.id.notificationwebview);
		SetupActivity s = open(SetupActivity.class, null);
		has(s, ListView.class, R.id.setup_list, R.id.setup_list_depth1);
		has(s, TextView.class, R.id.setup_selected_item1, R.id.setup_selected_item2, R.id.setup_selected_item3,
				R.id.setup_selected_item4);
		SelectDeviceActivity d = open(SelectDeviceActivity.class, null);
		has(d, ListView.class, R.id.selectdevice_list, R.id.selectdevice_list_depth1, R.id.selectdevice_list_depth2);
		has(d, TextView.class, R.id.selectdevice_selected_type, R.id.selectdevice_selected_item1,
				R.id.selectdevice_selected_item2);
		has(d, View.class, R.id.selectdevice_back_button);
		// MainActivity and LoadingActivity are only required to open without throwing.
		open(MainActivity.class, null);
		open(LoadingActivity.class, null);
	}

	@Test
	public void tvScreenOpensForASignedInRelayService() throws Exception {
		// The TV screen is opened only after Env.signIn, using the intent Env.tv builds for source
		// TV with signal.
		Env.signIn("430d", "1");
		HelloTVActivity tv = Env.open(Env.tv("TV", "signal")).get();
		has(tv, FrameLayout.class, R.id.framelayout);
		has(tv, LinearLayout.class, R.id.center_button_middle, R.id.center_button_middle_tuner, R.id.remote_view_up,
				R.id.remote_view_down, R.id.tuner_remote_view_up, R.id.tuner_remote_view_down);
		has(tv, ImageButton.class, R.id.play_tuner_button, R.id.play_external_button, R.id.play_homeview_button,
				R.id.play_external_button_normal, R.id.play_homeview_button_normal, R.id.play_remote_button,
				R.id.play_navi_button, R.id.play_setup_button, R.id.play_disconnect_button, R.id.navi_up,
				R.id.navi_down, R.id.navi_left, R.id.navi_right, R.id.navi_ok, R.id.navi_menu, R.id.navi_exit,
				R.id.button_channelist_edit, R.id.button_channelist_delete, R.id.button_channelist_reset,
				R.id.button_favoritechannel_add);
		has(tv, ListView.class, R.id.favorite_list, R.id.scanchannel_list);
		has(tv, TextView.class, R.id.screen_size_change, R.id.bitrate, R.id.subtitle, R.id.remote_controller_number,
				R.id.channel_change_number);
	}
}
