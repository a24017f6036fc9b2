/*
 * Drives the sign-in screen: the login button checks the id and password, asking first when only a
 * mobile connection is up, then startLoginProcess shows a spinner and starts ProgressThread.
 * ProgressThread authenticates through RelayService while TimeoutThread enforces a 20-second
 * limit. Both worker threads report back only by posting Messages whose "id" value is one of the
 * DIALOG_ constants to the UI-thread handler, which dismisses the spinner and shows the matching
 * managed dialog. On success goLogin stores the credentials in the user content provider, picks
 * the video source with setLoginInit and starts HelloTVActivity, whose result codes reopen error
 * dialogs here. The newest stored row is read back in onCreate to restore the stay-signed-in
 * state.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.mitarix.android.contentprovider.UserContentProvider;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.DeviceItem;
import com.mitarix.android.model.User;
import com.zalvavik.android.activity.R;
import com.zenratec.utv.settop.relay.RelayService;

import java.io.InputStream;

/**
 * The login activity
 */
public class LoginActivity extends Activity {

	private static final String TAG = "MITARIX_PLAYER";

	/**
	 * Ids 1 to 12 serve twice: as showDialog ids for onCreateDialog, and as the "id" integer that
	 * worker threads put in a Message Bundle for handler to switch on.
	 */
	private static final int DIALOG_NO_ID_MESSAGE = 1;
	private static final int DIALOG_NO_PASSWORD_MESSAGE = 2;
	private static final int DIALOG_WRONG_PASSWORD_MESSAGE = 3;
	private static final int PROGRESS_DIALOG = 4;
	private static final int DIALOG_TIMEOUT_MESSAGE = 5;
	private static final int DIALOG_PROBLEM_MESSAGE = 6;
	private static final int DIALOG_LOGOUT_MESSAGE = 7;
	private static final int DIALOG_STB_BUSY = 8;
	private static final int DIALOG_3G_CONFIRM = 9;
	private static final int DIALOG_NO_SIGNAL = 10;

	private static final int DIALOG_NOT_CONNECT_SERVER = 11;
	private static final int DIALOG_NOT_CONNECT_STB = 12;
	
	/**
	 * Returned by getCurNetwork. Only NETWORK_KIND_3G changes behaviour: it adds a confirm dialog
	 * before login and the 3G icon in onResume.
	 */
	private static final int NETWORK_KIND_3G = 1;
	private static final int NETWORK_KIND_WIFI = 2;
	
	/**
	 * Used only as a message id, never as a dialog id; handler turns it into a call to
	 * loginNosignal().
	 */
	private static final int NO_SIGNAL_LOGIN = 13;

	/**
	 * Request code for the player activity; onActivityResult reacts only to results carrying it.
	 * DIALOG_NO_SIGNAL also has the value 10, but that one is only a message id, so the two never
	 * meet.
	 */
	static final int HELLOTV_RESULT = 10;

	/**
	 * Result codes returned by the player activity. 1001 to 1003 also serve as managed dialog ids
	 * in onCreateDialog, so a result is shown by calling showDialog with the same number.
	 */
	private static final int RESULT_DISCONNECT_NORMAL = 1000;
	private static final int RESULT_DISCONNECT_BY_ADMIN = 1001;
	private static final int RESULT_DISCONNECT_NOSIGNAL = 1002;
	private static final int RESULT_SOURCECHANGE_ERROR = 1003;

	/**
	 * Mirrors the check button's drawable. goLogin stores it as "Y" or "N", and onCreate restores
	 * it from the newest stored row.
	 */
	boolean isStaySignedCheckButtonChecked = false;

	EditText loginId = null;
	EditText loginPassword = null;

	EditText portString;
	EditText ipString;

	ProgressDialog loginDialog = null;
	/**
	 * Copies of the text fields, taken by the login button and refreshed by startLoginProcess.
	 * ProgressThread and goLogin read these fields from the worker thread instead of the
	 * EditTexts.
	 */
	String id;
	String password;
	View checkButton;
	View checkButtonView;

	ImageButton loginButton;
	ImageButton infoButton;
	ImageButton setupButton;

	/**
	 * Set by HOME and BACK key events and cleared in onStop.
	 */
	boolean m_bEndTouch = false;
	/**
	 * Screen-dim wake lock acquired in onCreate and released in onStop. Nothing acquires it again
	 * if the activity restarts without a new onCreate.
	 */
	PowerManager.WakeLock mWakeLock = null;
	
	/**
	 * When true, ProgressThread authenticates with m_strAdminPassword instead of password. The
	 * admin dialog's confirm button sets it, and every normal login clears it first.
	 */
	boolean m_bAdminLogin = false;
	String  m_strAdminPassword;
	
	String m_strCurSourceMode = "";
	int m_nCurSourceMode = 0;	//사용안함

	/**
	 * Assigned only in setLoginInit. ProgressThread uses its own local reference from
	 * AppObject.getService().
	 */
	private RelayService relayService = null;
	
	SharedPreferences mainPreference;
	
	/**
	 * Numeric source modes that setLoginInit and signalWeakSourceChange store in m_nCurSourceMode,
	 * alongside the string form.
	 */
	int MENUMODE_TUNER = 0;
    int MENUMODE_EXTERNAL = 1;
	int MENUMODE_HOMEVIEW = 2;
    
	/**
	 * Created with the activity on the UI thread, so handleMessage runs there; worker threads post
	 * Messages here instead of touching views. The case value comes from the Bundle's "id" int, so
	 * a Message without it arrives as 0 and matches no case.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			int id = msg.getData().getInt("id");
			switch (id) {
			case DIALOG_WRONG_PASSWORD_MESSAGE:
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				showDialog(DIALOG_WRONG_PASSWORD_MESSAGE);
				break;
			// Sent after a successful login. The spinner is dismissed and no dialog follows.
			case PROGRESS_DIALOG:
				if (progressDialog != null) {
					progressDialog.cancel();
					progressDialog.dismiss();
				}
				break;
			case DIALOG_TIMEOUT_MESSAGE:
				progressDialog.cancel();
				showDialog(DIALOG_TIMEOUT_MESSAGE);
				break;
			case DIALOG_PROBLEM_MESSAGE:
				progressDialog.cancel();
				showDialog(DIALOG_PROBLEM_MESSAGE);
				break;
			// A busy set-top box does not show the DIALOG_STB_BUSY alert. The user is asked for an
			// admin password instead, and the login is retried as an admin login.
			case DIALOG_STB_BUSY:
				progressDialog.cancel();
				getAdminPasswordDlg();
				break;
			case DIALOG_3G_CONFIRM:
				showDialog(DIALOG_3G_CONFIRM);
				break;
			// the selected source has no signal
			case DIALOG_NO_SIGNAL:
				// removeDialog drops the cached managed dialog, so onCreateDialog rebuilds it and
				// its title names the source now held in m_strCurSourceMode.
				removeDialog(RESULT_DISCONNECT_NOSIGNAL);
				showDialog(RESULT_DISCONNECT_NOSIGNAL);
				break;
			case DIALOG_NOT_CONNECT_SERVER:
				progressDialog.cancel();
				showDialog(DIALOG_NOT_CONNECT_SERVER);
				break;
			case DIALOG_NOT_CONNECT_STB:
				progressDialog.cancel();
				showDialog(DIALOG_NOT_CONNECT_STB);
				break;
			case NO_SIGNAL_LOGIN:
				loginNosignal();
				break;
			}

		}
	};

	/**
	 * A new spinner and thread pair is made on every login attempt; the handler and setLoginInit
	 * cancel whichever spinner is current.
	 */
	ProgressDialog progressDialog;
	ProgressThread progressThread;
	TimeoutThread timeoutThread;

	@Override
	protected void onPostResume() {
		super.onPostResume();

		// Clears the stored user id every time the activity comes back to the front, for example
		// when the player activity finishes. AppObject therefore holds an id only from a
		// successful authentication until the next resume.
		try {
			cleanLoginInfo();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void cleanLoginInfo() throws Exception {
		AppObject.setUserid("");
		System.out.println("request auth end!!!");
	}

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login);
		// AppObject is initialized before anything else here uses it, including the screen size
		// stored next.
		AppObject.init(this);
		
		DisplayMetrics dm = getResources().getDisplayMetrics();
		int hPixel = dm.heightPixels;
		int wPixel = dm.widthPixels;
		
		AppObject.setScreenHeight(hPixel);
		AppObject.setScreenWidth(wPixel);

		loginId = (EditText) findViewById(R.id.loginid);

		loginPassword = (EditText) findViewById(R.id.loginpassword);

		checkButton = findViewById(R.id.button_stay_signed_in);
		checkButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);

				if (isStaySignedCheckButtonChecked == false) {
					checkButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.login_check_c));
					isStaySignedCheckButtonChecked = true;
				} else {
					checkButton.setBackgroundDrawable(getResources()
							.getDrawable(R.drawable.login_check_n));
					isStaySignedCheckButtonChecked = false;
				}
			}
		});

		loginButton = (ImageButton) findViewById(R.id.button_login);
		loginButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);

				id = loginId.getText().toString();
				password = loginPassword.getText().toString();
				
				
				// On a mobile-only connection the click only posts DIALOG_3G_CONFIRM, and checks
				// and login run later in login3GConfirm if the user answers yes. The emptiness
				// checks use trim(), so a field of spaces counts as empty.
				if(getCurNetwork() == NETWORK_KIND_3G)
				{
					Message msg = handler.obtainMessage();
					Bundle b = new Bundle();
					b.putInt("id", DIALOG_3G_CONFIRM);
					msg.setData(b);
					handler.sendMessage(msg);
				}
				else
				{
					Log.d(TAG, "========== LoginActivity Login Button click");
					if (id.trim().equals("")) {
						showDialog(DIALOG_NO_ID_MESSAGE);
					} else if (password.trim().equals("")) {
						showDialog(DIALOG_NO_PASSWORD_MESSAGE);
					} else {
						try {
							m_bAdminLogin = false;
							startLoginProcess();
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});

		setupButton = (ImageButton) findViewById(R.id.button_login_setup);
		setupButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);

				Intent intent = new Intent();
				intent.setClass(getApplicationContext(),
						com.zalvavik.android.activity.SetupPreferenceActivity.class);
				startActivity(intent);
			}
		});

		infoButton = (ImageButton) findViewById(R.id.button_login_info);
		infoButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);

				Intent intent = new Intent();
				intent.putExtra("url", getResources()
						.getText(R.string.login_info_url).toString());
				intent.setClass(getApplicationContext(),
						com.zalvavik.android.activity.NotificationActivity.class);
				startActivity(intent);
			}
		});

		// Reads the user table newest first. getColumnData keeps only the first row, so the row
		// that goLogin inserted last decides the restored state; with no rows the user is null and
		// the form is cleared.
		String strSelect[] = { "_id", "userid", "password", "isstaysignedin" };
		Uri user_uri = UserContentProvider.CONTENT_URI;
		Cursor managedCursor = managedQuery(user_uri, strSelect, null, null,
				"_id DESC");
		User user = getColumnData(managedCursor);
		System.out.println(user);

		// Only the exact value "Y" restores the saved id and password. "N", null or no row at all
		// leaves both fields empty.
		if (user != null && "Y".equals(user.getIsStaySignedIn())) {
			isStaySignedCheckButtonChecked = true;
			checkButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.login_check_c));
			loginId.setText(user.getId());
			loginPassword.setText(user.getPassword());
			AppObject.setStaySigned(true);
		} else {
			isStaySignedCheckButtonChecked = false;
			checkButton.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.login_check_n));
			AppObject.setStaySigned(false);
			loginId.setText("");
			loginPassword.setText("");
		}

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK,
				"wakelock");
		mWakeLock.acquire();
	}
	
public void login3GConfirm(){//3G 망에서 로그인 버턴을 눌렀을 때
	
	

	// Repeats the button's checks on the id and password captured at click time; startLoginProcess
	// then reads both fields again.
	if (id.trim().equals("")) {
		showDialog(DIALOG_NO_ID_MESSAGE);
	} else if (password.trim().equals("")) {
		showDialog(DIALOG_NO_PASSWORD_MESSAGE);
	} else {
		try {
			m_bAdminLogin = false;
			startLoginProcess();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
}


/**
 * Every whitespace character is removed from the id, so " ab c " becomes "abc", while the password
 * is sent as typed. The spinner is assigned on the UI thread before ProgressThread starts, so the
 * messages the worker sends later find it set.
 */
public void startLoginProcess() {
		id = loginId.getText().toString();
		
		id = id.replaceAll("\\p{Space}","");
		
		password = loginPassword.getText().toString();
		
		System.out.println("Login try.. id: " + id);
		
		progressDialog = ProgressDialog
				.show(this, "", getResources().getText(
						R.string.login_loading_message), true);
		progressThread = new ProgressThread(handler);
		progressThread.start();
	}

	/**
	 * Called from ProgressThread after authentication succeeds. Each login inserts a new row
	 * instead of updating one, and onCreate relies on the _id DESC order to pick the newest. The
	 * player starts only when setLoginInit reports that the source switch worked; otherwise
	 * setLoginInit has already posted DIALOG_NO_SIGNAL.
	 */
	public void goLogin() {
		ContentResolver cr = getContentResolver();
		ContentValues values = new ContentValues();

		values.put("userid", id);
		values.put("password", password);
		
		if (isStaySignedCheckButtonChecked == true) {
			values.put("isstaysignedin", "Y");
		} else {
			values.put("isstaysignedin", "N");
		}
		cr.insert(UserContentProvider.CONTENT_URI, values);
		
		boolean bSourceChanged = setLoginInit();
		
		if (bSourceChanged)
		{			
			Intent intent = new Intent(this, HelloTVActivity.class);
			intent.putExtra("videosource", m_strCurSourceMode);
			intent.putExtra("nosignal", "signal");
			startActivityForResult(intent, HELLOTV_RESULT);
		}
	}

	/**
	 * Reached when the user answers yes to the no-signal dialog. It starts the player anyway, with
	 * the "nosignal" flag and the source chosen in setLoginInit.
	 */
	public void loginNosignal() {
		Intent intent = new Intent(this, HelloTVActivity.class);
		intent.putExtra("videosource", m_strCurSourceMode);
		intent.putExtra("nosignal", "nosignal");
		startActivityForResult(intent, HELLOTV_RESULT);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog presetChangeDialog;
		View okButton;
		View cancelButton;

		switch (id) {
		// Server address dialog, prefilled from AppObject. Each listener keeps the dialog in its
		// own field, set through setDialog, and dismisses it from there.
		case 0:
			presetChangeDialog = new Dialog(this);
			presetChangeDialog.setContentView(R.layout.ip_change_dialog);
			presetChangeDialog.setTitle("접속 서버 아이피 변경");

			okButton = presetChangeDialog.findViewById(R.id.ip_change_ok_button);
			cancelButton = presetChangeDialog
					.findViewById(R.id.ip_change_cancel_button);
			presetChangeDialog.setOwnerActivity(this);

			portString = (EditText) presetChangeDialog
					.findViewById(R.id.port_text);
			ipString = (EditText) presetChangeDialog.findViewById(R.id.ip_text);

			portString.setText(Integer.toString(AppObject.getPort()));
			ipString.setText(AppObject.getIp());

			okButton.setOnClickListener(new View.OnClickListener() {
				Dialog dialog;

				public View.OnClickListener setDialog(Dialog dialog) {
					this.dialog = dialog;
					return this;
				}

				public void onClick(View arg0) {
					Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibe.vibrate(AppObject.vibeTime);

					// The port text goes through Integer.parseInt, so non-numeric text throws
					// NumberFormatException in this click handler before the IP is stored.
					AppObject.setPort(Integer.parseInt(portString.getText()
							.toString()));
					AppObject.setIp(ipString.getText().toString());
					dialog.dismiss();
				}
			}.setDialog(presetChangeDialog));

			cancelButton.setOnClickListener(new View.OnClickListener() {
				Dialog dialog;

				public View.OnClickListener setDialog(Dialog dialog) {
					this.dialog = dialog;
					return this;
				}

				public void onClick(View arg0) {
					Vibrator vibe = (Vibrator) getSystemService(VIBRATOR_SERVICE);
					vibe.vibrate(AppObject.vibeTime);

					dialog.dismiss();
				}
			}.setDialog(presetChangeDialog));

			return presetChangeDialog;

		case DIALOG_NO_ID_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_no_id_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case DIALOG_NO_PASSWORD_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_no_password_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case DIALOG_WRONG_PASSWORD_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(
							R.string.login_wrong_password_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		// Creating this dialog also starts a ProgressThread, so the first
		// showDialog(PROGRESS_DIALOG) begins a login attempt. Later calls reuse the cached managed
		// dialog and start nothing.
		case PROGRESS_DIALOG:
			progressDialog = new ProgressDialog(this);
			progressDialog.setTitle("");
			progressDialog.setMessage(getResources().getText(
					R.string.login_loading_message));
			progressDialog.setCancelable(true);

			progressThread = new ProgressThread(handler);
			progressThread.start();

			return progressDialog;
		case DIALOG_TIMEOUT_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_timout_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		case DIALOG_PROBLEM_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_problem_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		// Answering no closes the dialog and runs startLoginProcess with the current field values;
		// yes only closes it.
		case DIALOG_LOGOUT_MESSAGE:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.staysignedin_message))
					.setPositiveButton(
							getResources().getText(R.string.yes_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.cancel();
								}
							})
					.setNegativeButton(
							getResources().getText(R.string.no_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.cancel();
									startLoginProcess();
								}
							}).create();
		case DIALOG_STB_BUSY:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_problem_busy))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
								}
							}).create();
		// Yes runs login3GConfirm; no closes the dialog without logging in.
		case DIALOG_3G_CONFIRM:

			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.connect_confirm_title)).
					setMessage(getResources().getText(R.string.connect_confirm_message))
					.setPositiveButton(
							getResources().getText(R.string.yes_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									login3GConfirm();
									
								}
							})
					.setNegativeButton(
							getResources().getText(R.string.no_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {									
								}
							}).create();
			
			
		case DIALOG_NOT_CONNECT_SERVER:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.cannot_connect_server))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {									
								}
							}).create();
		case DIALOG_NOT_CONNECT_STB:
			return new AlertDialog.Builder(LoginActivity.this).setIcon(
					R.drawable.alert_dialog_icon).setTitle(
					getResources().getText(R.string.login_problem_message))
					.setPositiveButton(
							getResources().getText(R.string.confirm_string),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {									
								}
							}).create();
			case RESULT_DISCONNECT_BY_ADMIN:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getResources().getText(R.string.disconnect_by_admin))
				.setPositiveButton(
						getResources().getText(R.string.confirm_string),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
			case RESULT_SOURCECHANGE_ERROR:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getResources().getText(R.string.source_change_error))
				.setPositiveButton(
						getResources().getText(R.string.confirm_string),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {

							}
						}).create();
			// The title is computed when the dialog is built, which is why callers remove the
			// dialog before showing it. Yes posts NO_SIGNAL_LOGIN instead of starting the player
			// directly; no calls terminateService on the relayService field.
			case RESULT_DISCONNECT_NOSIGNAL:
				return new AlertDialog.Builder(this)
				.setIcon(R.drawable.alert_dialog_icon)
				.setTitle(getCurSourceString())
				.setPositiveButton(
						getResources().getText(R.string.yes_string),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.cancel();
								Message msg = handler.obtainMessage();
								Bundle b = new Bundle();
								b.putInt("id", NO_SIGNAL_LOGIN);
								msg.setData(b);				
								handler.sendMessage(msg);
							}
						})
		       .setNegativeButton(
		    		   getResources().getText(R.string.no_string),
		    		   new DialogInterface.OnClickListener() {
		    			   public void onClick(DialogInterface dialog, int id) {
		    				   dialog.cancel();	                                	
		    				   relayService.terminateService();	                                
		    			   }
		    		   }).create();
			default:
				return null;
		}
	}
	
	/**
	 * Maps the three source strings to their menu labels and inserts the label into the
	 * disconnect_nosignal format string. For example "CAMERA" uses the mainmenu_homeview label;
	 * any other value gives an empty label.
	 */
	public String getCurSourceString(){
		String strSource = "";
		if(m_strCurSourceMode.equals("TV")){
			strSource = getResources().getText(R.string.mainmenu_tuner).toString();
		}else if(m_strCurSourceMode.equals("EXTERNAL A/V")){
			strSource = getResources().getText(R.string.mainmenu_external).toString();
		}else if(m_strCurSourceMode.equals("CAMERA")){
			strSource = getResources().getText(R.string.mainmenu_homeview).toString();
		}
		
		String strTemp = getResources().getText(R.string.disconnect_nosignal).toString();
		
		return String.format(strTemp, strSource);
	}

	/**
	 * Reads userid, password and isstaysignedin by column name from the cursor's first row. An
	 * empty cursor returns null, and any later rows are ignored.
	 */
	private User getColumnData(Cursor cur) {

		User user;
		if (cur.moveToFirst()) {

			String userid;
			String password;
			String isStaySignedIn;

			int useridColumn = cur.getColumnIndex("userid");
			int passwordColumn = cur.getColumnIndex("password");
			int isstaysignedinColumn = cur.getColumnIndex("isstaysignedin");

			userid = cur.getString(useridColumn);
			password = cur.getString(passwordColumn);
			isStaySignedIn = cur.getString(isstaysignedinColumn);

			user = new User();
			user.setId(userid);
			user.setPassword(password);
			user.setIsStaySignedIn(isStaySignedIn);
		} else {
			user = null;
		}

		return user;
	}

	/**
	 * Menu id 0. onOptionsItemSelected consumes it by returning true and does nothing more.
	 */
	final int MENU_IP_SETTING = 0;

	/* Options Menu Selected */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case MENU_IP_SETTING:
			return true;
		}
		return false;
	}

	/** Handle Other Events */
	/* Handle Key Event */

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// HOME and BACK are consumed without calling super, and every other key returns false so
		// it gets normal handling. The activity finishes on BACK's key-up in onKeyUp, not on
		// key-down.
		boolean keytrue = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			m_bEndTouch = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			m_bEndTouch = true;
			break;
		default:
			keytrue = false;
		}

		return keytrue;
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {

		boolean keytrue = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
			m_bEndTouch = true;
			break;
		case KeyEvent.KEYCODE_BACK:
			m_bEndTouch = true;
			finish();
			break;
		default:
			keytrue = false;
		}

		return keytrue;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Both onDestroy and onStop call ActivityManager.restartPackage with this application's
		// own package name.
		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());

	}

	@Override
	protected void onStop() {
		super.onStop();

		// The null check and reset make the lock be released only once, even if onStop runs again
		// without a new onCreate.
		if (mWakeLock != null) {
			mWakeLock.release();
			mWakeLock = null;
		}

		m_bEndTouch = false;

		ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		am.restartPackage(getPackageName());
	}

	@Override
	protected void onResume() {
		super.onResume();
		ImageView tempImageView = (ImageView)findViewById(R.id.icon_wifi);
		// Only the 3G icon is ever set here; otherwise the icon from the layout stays.
		if(getCurNetwork() == NETWORK_KIND_3G)
			tempImageView.setImageResource(R.drawable.icon_3g);
	}
	
	
	
 public int getCurNetwork(){
	ConnectivityManager manager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
	// A device without mobile (or wifi) hardware has no NetworkInfo for that type.
	NetworkInfo mobile = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	boolean is3g = mobile != null && mobile.isConnectedOrConnecting();
	boolean iswifi = wifi != null && wifi.isConnectedOrConnecting();

	    // Reports 3G only when mobile is connected or connecting and wifi is not. Every other
	    // case, including no connection at all, counts as wifi; for example, wifi and mobile both
	    // up gives NETWORK_KIND_WIFI.
	    if (!iswifi && is3g) {
	        return NETWORK_KIND_3G;
	    } else {
	        return NETWORK_KIND_WIFI;
	    }
	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// RESULT_DISCONNECT_NORMAL and any other code fall to default and show nothing. The
		// no-signal dialog is removed first so that its title is rebuilt for the current source.
		if(requestCode == HELLOTV_RESULT) {
			switch(resultCode) {
				case RESULT_DISCONNECT_BY_ADMIN:
					showDialog(RESULT_DISCONNECT_BY_ADMIN);
					break;
				case RESULT_DISCONNECT_NOSIGNAL:
					removeDialog(RESULT_DISCONNECT_NOSIGNAL);
	               showDialog(RESULT_DISCONNECT_NOSIGNAL);
					break;
				case RESULT_SOURCECHANGE_ERROR:
					showDialog(RESULT_SOURCECHANGE_ERROR);
					break;
				default : 
					break;
			}
		}
	}
	
	/** Handle Login Information */
	private class ProgressThread extends Thread {  
		
		/**
		 * Runs one authentication attempt off the UI thread and reports the outcome only through
		 * this handler.
		 */
		Handler handler;  
		// Class constructor  
		public ProgressThread(Handler h) {    
			handler = h;
		}  
		
		/**
		 * Set by TimeoutThread when the 20 seconds run out. Once it is set, a late authentication
		 * result is dropped without any message, because the timeout dialog has already been
		 * posted.
		 */
		boolean isTimeout = false;
		public boolean isTimeout() {
			return isTimeout;
		}
		public void setTimeout(boolean isTimeout) {
			this.isTimeout = isTimeout;
		}

		@Override  
		public void run() {    
		
			
			// The watcher starts before the blocking Authentication call, so a call that never
			// returns still ends in DIALOG_TIMEOUT_MESSAGE.
			timeoutThread = new TimeoutThread(this, handler);
			timeoutThread.start();
			
			try {
				System.out.println("##################");
				System.out.println("Try Login Start...");
				
				RelayService relayService = AppObject.getService();
				
				int result;
				
				// The admin flag is passed to the service and also decides which password is sent.
				relayService.setAdminLogin(m_bAdminLogin);
				if(m_bAdminLogin)
					result = relayService.Authentication(id, m_strAdminPassword);
				else
					result = relayService.Authentication(id, password);
				
				System.out.println("Login result..." + result);
				System.out.println("##################");
				
				System.out.println("IR DATA SETTING");
				if (!isTimeout) {
					// Stops the watcher before any outcome is dispatched. The branches below that
					// call setFinish again only repeat this.
					timeoutThread.setFinish(true);					
					
					if (result == RelayService.AUTH_OK) {
						AppObject.setUserid(id);
						
						// The IR configuration comes from the device chosen through
						// SelectDeviceActivity: its raw resource id and its name plus ".cnf". With
						// no selection, the bundled hellotv_hd_pvr raw resource is sent under the
						// service's own device name, and defaultIRData is only printed.
						DeviceItem deviceName = SelectDeviceActivity.getIrConfiguration(
								LoginActivity.this);
						
						if (deviceName != null) {
							System.out.println("changeDeviceIrConfiguration: " + deviceName);
							InputStream is = getResources().openRawResource(deviceName.getId());
							relayService.changeDeviceIrConfiguration(
									deviceName.getName()+".cnf", is);
							System.out.println("changeDeviceIrConfiguration end.");
						} else {
							String defaultIRData = "stb/Hellovision/HelloTV_HD_PVR.cnf";
							System.out.println("changeDeviceIrConfiguration(default): " + defaultIRData);
							InputStream is = getResources().openRawResource(R.raw.hellotv_hd_pvr);
							relayService.changeDeviceIrConfiguration(relayService.getDeviceName(), is);
							System.out.println("changeDeviceIrConfiguration end.");
						}
						System.out.println("IR DATA SETTING");
						System.out.println("##################");

						// goLogin runs on this worker thread. The provider insert, setLoginInit
						// and the activity start all happen before the PROGRESS_DIALOG message
						// dismisses the spinner.
						goLogin();
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", PROGRESS_DIALOG);
						msg.setData(b);
						handler.sendMessage(msg);
					} else if (result == RelayService.AUTH_BUSY) {
						System.out.println("login fail result : " + result);
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", DIALOG_STB_BUSY);
						msg.setData(b);
						handler.sendMessage(msg);
					} else if (result == RelayService.AUTH_NOT_CONNECT_SERVER){
						timeoutThread.setFinish(true);
						System.out.println("login fail result : " + result);
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", DIALOG_NOT_CONNECT_SERVER);
						msg.setData(b);
						handler.sendMessage(msg);
					} else if (result == RelayService.AUTH_NOT_CONNECT_STB){
						timeoutThread.setFinish(true);
						System.out.println("login fail result : " + result);
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", DIALOG_NOT_CONNECT_STB);
						msg.setData(b);
						handler.sendMessage(msg);
					} else if (result == RelayService.AUTH_WRONGPW){
						timeoutThread.setFinish(true);
						System.out.println("login fail result : " + result);
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", DIALOG_WRONG_PASSWORD_MESSAGE);
						msg.setData(b);
						handler.sendMessage(msg);
					}
					else {
						timeoutThread.setFinish(true);
						System.out.println("login fail result : " + result);
						Message msg = handler.obtainMessage();
						Bundle b = new Bundle();
						b.putInt("id", DIALOG_PROBLEM_MESSAGE);
						msg.setData(b);
						handler.sendMessage(msg);
					}
				}
			} catch (Exception e) {
				Log.e("ERROR", "Login failed", e);
				timeoutThread.setFinish(true);
				Message msg = handler.obtainMessage();
				Bundle b = new Bundle();
				b.putInt("id", DIALOG_PROBLEM_MESSAGE);
				msg.setData(b);
				handler.sendMessage(msg);
			}    
		}  
	}
	
	/**
	 * Checks isFinish once per second for maxSec seconds, so a finish is seen within about a
	 * second. A result at 7.4 s is seen at the 8 s check, and the thread returns without posting.
	 * After 20 checks it marks the ProgressThread timed out and posts DIALOG_TIMEOUT_MESSAGE. An
	 * interrupted sleep is logged and the count still advances.
	 */
	private class TimeoutThread extends Thread {
		
		ProgressThread thread;
		Handler handler;
		boolean isFinish = false;
		int maxSec = 20;
		
		public TimeoutThread(ProgressThread thread, Handler handler) {
			this.thread = thread;
			this.handler = handler;
		}
		
		public boolean isFinish() {
			return isFinish;
		}

		public void setFinish(boolean isFinish) {
			this.isFinish = isFinish;
		}

		@Override
		public void run() {
			
			System.out.println("Check time out!");
		
			for (int i = 0; i < maxSec; i++) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					Log.e("ERROR", "Thread Interrupted");
				}
				
				System.out.println("cur Sec: " + i);
				
				if (isFinish)
					return;
			}
			
			// if time out
			
			thread.setTimeout(true);
			Message msg = handler.obtainMessage();  
			Bundle b = new Bundle();  
			b.putInt("id", DIALOG_TIMEOUT_MESSAGE);  
			msg.setData(b);  
			handler.sendMessage(msg);  
	
		}
	}
	
	/**
	 * Holds the admin dialog's text field so the confirm listener can read it. It is replaced each
	 * time getAdminPasswordDlg runs.
	 */
	EditText adminEditText;
	/**
	 * Builds a new unmanaged dialog on every call, outside showDialog and onCreateDialog. Confirm
	 * switches to admin login and calls startLoginProcess again; cancel just closes it, and the
	 * login stays stopped.
	 */
	public void getAdminPasswordDlg() {
		
		LayoutInflater factory = getLayoutInflater();
        final View adminView = factory.inflate(R.layout.admin_password, null);
        adminEditText = (EditText)adminView.findViewById(R.id.admin_password_edit);
        
        new AlertDialog.Builder(LoginActivity.this).setIcon(R.drawable.alert_dialog_icon)
		.setTitle(getResources().getText(R.string.admin_login_title))
		.setMessage(getResources().getText(R.string.admin_login_message))
		.setPositiveButton(getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				m_bAdminLogin = true;
				m_strAdminPassword = adminEditText.getText().toString();
				startLoginProcess();
				}
		})
		.setNegativeButton(getResources().getText(R.string.cancel_string), new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int whichButton) {
					}
		})
		.setView(adminView)
		.show();
	}
	
	/**
	 * Returns false when the source switch fails, which tells goLogin not to start the player.
	 */
	public boolean setLoginInit(){
		try {
			// A failure to get the service is only printed, and relayService keeps whatever it
			// held before.
			relayService = AppObject.getService();
		} catch (Exception e) {
			e.printStackTrace();
		}
		mainPreference = PreferenceManager.getDefaultSharedPreferences(this);
		
		String strSource = "";
		// A tuner set-top box defaults to "TV". Any other box defaults to "EXTERNAL A/V" and also
		// turns a stored "TV" into "EXTERNAL A/V".
		if(relayService.isTunerSTB() == true)
			strSource = mainPreference.getString("source", "TV");
		else
		{
			strSource = mainPreference.getString("source", "EXTERNAL A/V");
			if(strSource.equals("TV"))
				strSource = "EXTERNAL A/V";
		}

		m_strCurSourceMode = strSource;
		int nResult = relayService.changeSource(strSource);
		
		boolean bResult = true;
		// A non-zero changeSource result is treated as no signal: the spinner closes and the
		// handler shows the no-signal dialog, from which the user can still start the player.
		if(nResult != 0){
			if (progressDialog != null) {
				progressDialog.cancel();
				progressDialog.dismiss();
			}			
			
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();
			b.putInt("id", DIALOG_NO_SIGNAL);
			msg.setData(b);				
			handler.sendMessage(msg);			
			bResult =false;
		}
		else{
			if(m_strCurSourceMode.compareTo("EXTERNAL A/V") == 0){
				m_nCurSourceMode = MENUMODE_EXTERNAL;
			}
			else if(m_strCurSourceMode.compareTo("TV") == 0){
				m_nCurSourceMode = MENUMODE_TUNER;
			}
			else if(m_strCurSourceMode.compareTo("CAMERA") == 0){
				m_nCurSourceMode = MENUMODE_HOMEVIEW;
			}
		}
					
		// Bitrate and resolution are applied whether or not the source switch worked. The
		// resolution preference is a string parsed with Integer.parseInt; non-numeric text throws,
		// and ProgressThread's catch turns that into the problem dialog.
		String strBitrate = mainPreference.getString("bitrate", "AUTO");
		int nResolution = Integer.parseInt(mainPreference.getString("resolution", "0"));
		
		relayService.changeBitrate(strBitrate);
		relayService.changeResolution(nResolution);
		
		return bResult;
	}
	/**
	 * Moves to the next source and tries it, then moves once more and tries again, returning false
	 * only if both changeSource calls fail. The order is: EXTERNAL A/V goes to TV on a tuner box
	 * or CAMERA otherwise, CAMERA goes to TV or EXTERNAL A/V, and TV goes to EXTERNAL A/V. For
	 * example, a tuner box starting at TV tries EXTERNAL A/V, then TV again. A source string that
	 * matches none of the three is tried again unchanged.
	 */
	private boolean signalWeakSourceChange(){
		
		boolean bChange = true;
		boolean bSTB = relayService.isTunerSTB();
		
		if(m_strCurSourceMode.compareTo("EXTERNAL A/V") == 0){
		
			if(bSTB){
				m_nCurSourceMode = MENUMODE_TUNER;
				m_strCurSourceMode = "TV";
			}
			else{
				m_nCurSourceMode = MENUMODE_HOMEVIEW;
				m_strCurSourceMode = "CAMERA";		
			}
		}
		else if(m_strCurSourceMode.compareTo("CAMERA") == 0){
			if(bSTB){
				m_nCurSourceMode = MENUMODE_TUNER;
				m_strCurSourceMode = "TV";
			}
			else{
				m_nCurSourceMode = MENUMODE_EXTERNAL;
				m_strCurSourceMode = "EXTERNAL A/V";		
			}			
		}
        else if(m_strCurSourceMode.compareTo("TV") == 0){
        	m_nCurSourceMode = MENUMODE_EXTERNAL;
        	m_strCurSourceMode = "EXTERNAL A/V";
		}
        if(relayService.changeSource(m_strCurSourceMode) != 0)
        {
        	if(m_strCurSourceMode.compareTo("EXTERNAL A/V") == 0){
        		
    			if(bSTB){
    				m_nCurSourceMode = MENUMODE_TUNER;
    				m_strCurSourceMode = "TV";
    			}
    			else{
    				m_nCurSourceMode = MENUMODE_HOMEVIEW;
    				m_strCurSourceMode = "CAMERA";		
    			}
    		}
    		else if(m_strCurSourceMode.compareTo("CAMERA") == 0){
    			if(bSTB){
    				m_nCurSourceMode = MENUMODE_TUNER;
    				m_strCurSourceMode = "TV";
    			}
    			else{
    				m_nCurSourceMode = MENUMODE_EXTERNAL;
    				m_strCurSourceMode = "EXTERNAL A/V";		
    			}			
    		}
            else if(m_strCurSourceMode.compareTo("TV") == 0){
            	m_nCurSourceMode = MENUMODE_EXTERNAL;
            	m_strCurSourceMode = "EXTERNAL A/V";
    		}
            
            if(relayService.changeSource(m_strCurSourceMode) != 0)
            	bChange = false;            	

        }
		
		return bChange;
		
	}
}
