// Stand-in (stubs/): the phone's launcher, with Robolectric as the host; see the README.
package host;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

/**
 * Stand-in for a phone's launcher, with Robolectric as the host: it starts the manifest's LAUNCHER
 * activity as a launcher does and prints what the screen shows, its texts and controls. The
 * stand-in servers start first.
 */
public class Launcher {

	public static void main(String[] args) throws Exception {
		servers.Stubs.start();
		Result result = JUnitCore.runClasses(Screen.class);
		result.getFailures().forEach(f -> System.err.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	public static class Screen {
		@Test
		public void launch() throws Exception {
			Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
					.setPackage(RuntimeEnvironment.getApplication().getPackageName());
			List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
					.queryIntentActivities(main, 0);
			// Only the first activity that answers the MAIN/LAUNCHER query is started, whereas a
			// phone's launcher shows an icon for each such activity and starts the one the user
			// picks; if none answers, get(0) throws and the test fails.
			String name = found.get(0).activityInfo.name;
			main.setClassName(RuntimeEnvironment.getApplication(), name);
			Activity activity = Robolectric.buildActivity(
					Class.forName(name).asSubclass(Activity.class), main).setup().get();
			Shadows.shadowOf(Looper.getMainLooper()).idle();
			System.out.println("== " + name + ": " + activity.getTitle());
			print(activity.getWindow().getDecorView(), "");
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing()) {
				System.out.println("== dialog");
				print(dialog.getWindow().getDecorView(), "");
			}
		}

		private static void print(View v, String indent) {
			if (v.getVisibility() != View.VISIBLE)
				return;
			String id = v.getId() > 0 && (v.getId() >>> 24) == 0x7f
					? " #" + v.getResources().getResourceEntryName(v.getId()) : "";
			String text = "";
			if (v instanceof TextView) {
				TextView t = (TextView) v;
				text = t.getText().length() > 0 ? " \"" + t.getText() + "\""
						: t.getHint() != null ? " [" + t.getHint() + "]" : "";
			}
			if (!id.isEmpty() || !text.isEmpty())
				System.out.println(indent + v.getClass().getSimpleName() + id + text
						+ (v.isClickable() ? " (control)" : ""));
			if (v instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) v;
				for (int i = 0; i < g.getChildCount(); i++)
					print(g.getChildAt(i), indent + "  ");
			}
		}
	}
}
