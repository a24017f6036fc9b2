/*
 * Main screen that switches a relay service's video source on a worker thread and then opens the
 * player. startPlay vibrates, shows a progress dialog and starts ProgressThread. The thread reads
 * the IR configuration, calls changeSource, starts HelloTVActivity on success, and posts a message
 * whose "id" tells the handler, on the UI thread, to cancel the progress dialog and, on failure,
 * show an alert. The relayService field is shared by the UI thread, which refreshes it on resume,
 * and the worker thread. Home stops streaming and Back terminates the service before the screen
 * finishes.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.widget.ImageButton;

import com.mitarix.android.model.AppObject;
import com.zenratec.utv.settop.relay.RelayService;

/**
 * Main Application Screen
 * 
 */
public class MainActivity extends Activity {
	/**
	 * Dialog ids, also used as the "id" value in handler messages, so HELLOTV_PROGRESS_DIALOG
	 * doubles as the success code.
	 */
	private static final int HELLOTV_PROGRESS_DIALOG = 1;
	private static final int NO_IRCONFIGURATION_DIALOG = 2;
	private static final int HELLOTV_PROGRESS_FAIL_DIALOG = 3;
	/**
	 * Destination codes given to ProgressThread; each selects the source name passed to
	 * changeSource.
	 */
	private static final int GO_HELLOTV = 1;
	private static final int GO_HOMEVIEW = 2;
	private static final int GO_TUNER = 3;

	private RelayService relayService = null;
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	ImageButton hellotvButton;
	ImageButton homeviewButton;
	ImageButton selectdeviceButton;
	ImageButton setupButton;
	ImageButton favoriteButton;

	// Handler for the progress dialog
	final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// A message without an "id" reads as 0, which matches no case, so the progress dialog
			// would stay open.
			Bundle data = msg.getData();
			int id = data.getInt("id");
			switch (id) {
			case HELLOTV_PROGRESS_DIALOG:
				progressDialog.cancel();
				break;
			case NO_IRCONFIGURATION_DIALOG:
				progressDialog.cancel();
				showDialog(NO_IRCONFIGURATION_DIALOG);
				break;
			case HELLOTV_PROGRESS_FAIL_DIALOG:
				progressDialog.cancel();
				showDialog(HELLOTV_PROGRESS_FAIL_DIALOG);
				break;
			}

		}
	};

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Home and Back are consumed here by returning true; every other key falls through to the
		// framework.
		boolean bReturned = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			// Service failures are only logged, so a key press does not crash the activity.
			try {
				if (relayService != null)
					relayService.stopStreaming();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case KeyEvent.KEYCODE_BACK:
			try {
				if (relayService != null)
					relayService.terminateService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		default:
			bReturned = super.onKeyDown(keyCode, event);
		}

		return bReturned;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean bReturned = false;
		switch (keyCode) {

		case KeyEvent.KEYCODE_BACK:
			// Back terminated the service in onKeyDown; releasing the key then closes this screen.
			finish();
			bReturned = true;
			break;
		case KeyEvent.KEYCODE_HOME:
			bReturned = true;
			break;
		default:
			bReturned = false;
		}
		return bReturned;
	}

	@Override
	protected void onPostResume() {
		super.onPostResume();
		try {
			// Refreshed on each resume so the field holds the instance AppObject currently
			// provides; if the call throws, the previous value is kept.
			relayService = AppObject.getService();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		// Both alerts have an OK button whose listener does nothing, so pressing it only dismisses
		// the dialog; unknown ids get null.
		case NO_IRCONFIGURATION_DIALOG:
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getResources().getText(R.string.no_irconfiguration_message))
					.setPositiveButton(getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			return dialog;
		case HELLOTV_PROGRESS_FAIL_DIALOG:
			dialog = new AlertDialog.Builder(MainActivity.this)
					.setIcon(R.drawable.alert_dialog_icon)
					.setTitle(getResources().getText(R.string.streaming_fail_message))
					.setPositiveButton(getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
			return dialog;
		}
		return null;
	}

	public void startPlay() {
		Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		vibe.vibrate(AppObject.vibeTime);
		// Assigned before the thread starts because the handler later cancels this field.
		progressDialog = ProgressDialog.show(MainActivity.this, "", getResources().getText(R.string.loading_message), false);
		progressThread = new ProgressThread(handler, GO_HELLOTV);
		progressThread.start();
	}

	// Thread of Source change
	private class ProgressThread extends Thread {
		// Handler to call UI thread
		Handler handler;
		int type;
		public ProgressThread(Handler handler, int _type) {
			this.handler = handler;
			this.type = _type;
		}

		// Changes the source on this thread, starts the player and then
		// sends a message to the Handler on the UI thread to close the
		// progress dialog.
		public void run() {
			try {
				// Fetched again on the worker thread so the source change below uses the current
				// service.
				relayService = AppObject.getService();
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Starts as the success id and becomes the failure id only if an exception is caught
			// below.
			int messageId = HELLOTV_PROGRESS_DIALOG;
			
			try {
				// Any exception here skips the source change; the player is then not started and
				// the streaming failure alert is shown.
				SelectDeviceActivity.getIrConfiguration(MainActivity.this);

				if (type == GO_HELLOTV) {
					System.out.println("changeSource :EXTERNAL A/V");
					relayService.changeSource("EXTERNAL A/V");
					System.out.println("changeSource end.");
				} else if (type == GO_HOMEVIEW) {
					System.out.println("changeSource :CAMERA");
					relayService.changeSource("CAMERA");
					System.out.println("changeSource end.");
				} else if (type == GO_TUNER) {
					System.out.println("changeSource :TV");
					relayService.changeSource("TV");
					System.out.println("changeSource end.");
				}

			} catch (Exception e) {
				System.out.println(e.toString());
				e.printStackTrace();
				messageId = HELLOTV_PROGRESS_FAIL_DIALOG;
			}

			Intent intent = new Intent();
			// For example, type GO_TUNER sends videosource "TV" to HelloTVActivity; nosignal is
			// always "signal".
			if (type == GO_HELLOTV) {
				intent.setClass(getApplicationContext(), HelloTVActivity.class);
				intent.putExtra("videosource", "EXTERNAL A/V");
			} else if (type == GO_TUNER) {
				intent.setClass(getApplicationContext(), HelloTVActivity.class); 
				intent.putExtra("videosource", "TV");
			}
			intent.putExtra("nosignal", "signal");
			// The player starts only when the source change did not throw.
			if (messageId == HELLOTV_PROGRESS_DIALOG)
				startActivity(intent);
			// Send message to main thread to close the progress dialog
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			// HELLOTV_PROGRESS_DIALOG only cancels the progress dialog; HELLOTV_PROGRESS_FAIL_DIALOG
			// also shows the failure alert.
			b.putInt("id", messageId);
			msg.setData(b);
			// Sent through the handler so the dialog is cancelled on the UI thread rather than on
			// this worker thread.
			handler.sendMessage(msg);
		}

	}
}
