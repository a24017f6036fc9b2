package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.mitarix.android.adapter.ChannelListAdapter;
import com.mitarix.android.adapter.FavoriteChannelStringAdapter;
import com.mitarix.android.adapter.RemoteButtonStringAdapter;
import com.mitarix.android.model.AppObject;
import com.mitarix.android.model.ChannelItem;
import com.mitarix.android.model.ScanedChannelItem;
import com.zenratec.android.FFMpegMovieViewAndroid;
import com.zenratec.utv.settop.relay.RelayService;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class HelloTVActivity extends Activity implements OnFocusChangeListener, FFMpegMovieViewAndroid.MovieViewErrorListener { 

	/**
	 * Filled once in onCreate from AppObject.getBitRateStr().
	 */
	private TextView bitrate;
	
	private static final String TAG = "MITARIX_PLAYER";

	public static final boolean	debugmode = true;	///< 디버그 모드

	/**
	 * Default shared preferences. The keys used here are source, bitrate, resolution,
	 * gesture_enable, device, screensize and channellist_reset.
	 */
	SharedPreferences mainPreference;   //환경설정 저장

	/**
	 * Handler message ids. Each one selects a case in handler.handleMessage through the "id" entry
	 * of the message Bundle, so a new id needs both a constant here and a case there.
	 */
	private static final int BUFFERING_MESSAGE_EXPIRE = 3;
	private static final int BUFFERING_MESSAGE_START = 4;
	private static final int REMOCON_BUFFER_EXPIRE = 2;
	private static final int REMOCON_TEXT_DISPLAY = 10;
	private static final int DIALOG_LOADING_VIDEO = 1;
	private static final int DIALOG_SERVER_ERR_EXPIRE = 1;
	private static final float DEFAULT_HDIP_DENSITY_SCALE = 1.5F;

	/**
	 * More handler ids. CHANNEL_CHANGE_RESP and CHANNEL_CHANGE_RESP_CLEAR show and then empty the
	 * channel number in channel_change_text, and SIGNAL_WEAK_MESSAGE opens the weak-signal dialog
	 * from a non-UI caller.
	 */
	private static final int SCREEN_SIZE_CHANGE = 11;
	private static final int CHANNEL_CHANGE_RESP = 12;
	private static final int CHANNEL_CHANGE_RESP_CLEAR = 13;
	private static final int SHOW_REMOTEVIEW = 14;
	private static final int SIGNAL_WEAK_MESSAGE = 15;
	
	/**
	 * run_play sets both flags to true just before it tests them, so its stream setup block runs
	 * each time run_play gets that far.
	 */
	static boolean	m_bUDPTEST	= false;			///< UDP 테스트
	static boolean	m_bUDPREAL	= false;			///< UDP 테스트
	static int m_nimage = 0;
	
	/**
	 * Handler id that opens LoadingActivity. It is sent when a key press or source change happens
	 * while m_bIsSignal is false, and each sender then sets m_bIsSignal back to true.
	 */
	private static final int SHOW_LOADING = 100;
	/**
	 * Dialog ids for showDialog. Android builds a managed dialog once per id in onCreateDialog and
	 * calls onPrepareDialog before each showing.
	 */
	static final int SCANCHANNEL_EDIT_FLAG = 100;
	static final int SCANCHANNEL_DELETE_FLAG = 101;
	static final int SCANCHANNEL_RESET_FLAG = 102;
	static final int DIALOG_NO_SIGNAL = 103;
	static final int SIGNALWEAK_MESSAGE = 104;	
	static final int SOURCE_CHANGE_ERROR = 105;
	
	/**
	 * Source modes. The same values are stored in m_nCurMode and m_nCurSourceMode and decide how
	 * remoteButtonTouch and sendNumberIRData send keys. They must stay above m_nCurMode, whose
	 * initializer reads MENUMODE_EXTERNAL by simple name.
	 */
	int MENUMODE_TUNER = 0;
	int MENUMODE_EXTERNAL = 1;
	int MENUMODE_HOMEVIEW = 2;
	
	/**
	 * Edit modes of the scanned-channel list. They are mirrored into the list adapter through
	 * setEditMode and into the three list buttons through changeChannelListEditButton.
	 */
	int SCANCHANNEL_MODE_NONE = 0;
	int SCANCHANNEL_MODE_EDIT = 1;
	int SCANCHANNEL_MODE_DELETE = 2;
	int m_nScanChannelEditMode = SCANCHANNEL_MODE_NONE;

    /**
     * Favourite channel list. Tapping a row sends that row's digits as device keys.
     */
    ListView      listView             = null;    
    ListView      scanedChannel_listView             = null;
    
    View          bg                   = null;
    
    /**
     * mMenuContainer is the overlay menu that showMenu, hideMenu and the handler's default case
     * make visible or invisible.
     */
    View mMenuContainer, buffer_lev1, buffer_lev2, buffer_lev3, buffer_lev4;

    ProgressBar mProgCircle;

    private Bundle extras;

    boolean       isVisibleMenu        = false;
	
	boolean isStreamClosed = false;
    
    View          favorite_list_container   = null; 

    View          favorite_list_close_button   = null; 

    View	         favorite_list_open_button	     = null;
	/**
	 * Source and action buttons. changeMenuMode disables the active source's button and dims it to
	 * alpha 100, along with the actions that mode does not offer.
	 */
	ImageButton play_navi_button = null;
	ImageButton play_external_button = null;
	ImageButton play_external_button_normal = null;
	ImageButton play_homeview_button = null;
	ImageButton play_homeview_button_normal = null;	
	ImageButton play_tuner_button = null;
	ImageButton play_remote_button = null;
	ImageButton play_setup_button = null;
	ImageButton play_disconnect_button = null;
	ImageButton channelList_edit_button = null;
	ImageButton channelList_delete_button = null;
	ImageButton channelList_reset_button = null;
	ImageButton favorite_channel_add_button = null;
	
    TextView      remotecon_button_buffer       = null;
    TextView      channel_change_text           = null;
    TextView      subtitle      				 = null;
    
    /**
     * Video size state. doCleanUp resets it in onPause and onDestroy.
     */
    private boolean mIsVideoSizeKnown = false;    
    private boolean mIsVideoReadyToBePlayed = false;
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Shared link to the device. Source changes, key sends, tuner channel control, bitrate and
     * resolution changes and the stream URL all go through it.
     */
    private RelayService relayService = null;

    // Loading Dialog
    ProgressDialog loadingDialog = null;
    ProgressDialog progressDialog;

    boolean isNowPlay    = false;
    
    private GestureDetector gestureScanner;
    
    MenuFadeOutThread fadeOutThread = null;
    
    //Server Error Count
    int servrsideErrorCnt    = 0;
    int maxServersideError    = 5;

    /**
     * Created in onCreate and added to the frame layout as the video surface. setVideoPath, Pause,
     * Resume, ChannelZapping and setLayoutParams all act on this field, and DisplayInit swaps in a
     * new instance.
     */
    private FFMpegMovieViewAndroid mMovieView;

    private View loading_view;
    
    /**
     * Remote and navigation overlays. onFling ignores swipes while any of the three is visible,
     * and upGesture and downGesture move a visible remote instead of changing the channel.
     */
    private View navi_controller_container;   
    private View remote_controller_container;   
    private View tuner_remote_controller_container;   
    
    /**
     * Fields of the channel edit dialog. onCreateDialog and onPrepareDialog both reassign them to
     * that dialog's views.
     */
    EditText scan_channel_name;               
    EditText scan_channel_number;

    boolean m_bPlayerStarted =  false;
    /**
     * True from onCreate until the first onResume. That first resume then skips setVideoUrl,
     * because onCreate already set the path when a signal was reported.
     */
    boolean m_bOnCreate = false;


    /**
     * Active source mode. Only changeMenuMode assigns it, and it picks which remote opens and how
     * keys are sent.
     */
    int m_nCurMode = MENUMODE_EXTERNAL;
    /**
     * Digits typed on the remote. isNumber builds the string up, and sendNumberIRData sends it and
     * then empties it.
     */
    String m_strSendNumber = "";
    /**
     * Number last sent in external mode. The favourite add button stores it as a new favourite.
     */
    String m_strAddFavoritNumber = "";
    
    /**
     * Each Timer below carries one task that cancels the Timer and nulls this field when it runs,
     * so a null field means nothing is pending.
     */
    Timer m_NumberIRSendTimer = null;
    Timer m_ReadButtonNameTimer = null;
    Timer m_PlayStartTimer = null;
    Timer m_MenuHideTimer = null;
    Timer m_FavoAddButtonHideTimer = null;
    Timer m_ChannelChangeClearTimer = null;
    Timer m_ChannelChangeIntervalTimer = null;
    /**
     * True while digits are buffered but not yet sent. A non-digit key checks it and flushes those
     * digits before sending itself.
     */
    boolean m_bNowInputNumber = false;
    boolean m_bNowSendNumber;

    FavoriteChannelStringAdapter favoriteChannelAdapter;
    
    /**
     * Holds the key names the current device supports. It is created in onCreate, so
     * addRemoteButtons and isRemoteButton can only run after that.
     */
    RemoteButtonStringAdapter m_remoteButtonStringAdapter = null;

    /**
     * Set once a remote's buttons have been added, so showRemote and the tuner button build each
     * panel only once.
     */
    boolean m_bRemoteButtonInit = false;
    boolean m_bTunerButtonInit = false;
    /**
     * Shared by addRemoteButtons and addTunerRemoteButtons, so they point at the rows of whichever
     * panel was built last.
     */
    LinearLayout remote_up = null, remote_down = null;
    ChannelListAdapter m_scanedChannelListAdapter = null;
    View scanedchannel_list_container = null;

    /**
     * Mirrors the menu's visibility. rightGesture, leftGesture and the channel gestures act only
     * while it is false.
     */
    boolean m_bIsShowMenu = false;
    /**
     * Comes from the gesture_enable preference and is read again in run_play_simple, run_play and
     * after setup.
     */
    boolean m_bEnableGesture = true;
    /**
     * Drag distance that onScroll adds up since the last down event or the last detected vertical
     * gesture.
     */
    int m_nScrollX = 0;
    int m_nScrollY = 0;
    /**
     * Latches after one vertical gesture, so a single drag fires it only once; onDown clears it.
     */
    boolean m_bGestureDetect = false;
    
    /**
     * Set by the edit and delete buttons. Closing the list with a tap then saves it to file.
     */
    boolean m_bIsChannelListEdited = false;
    
    private Handler mHandler2 = null;    
    
    /**
     * Source name in the form changeSource takes: "TV", "EXTERNAL A/V" or "CAMERA".
     */
    String m_strCurSourceMode = "";
    int m_nCurSourceMode = 0;
    
    /**
     * Result codes handed to setResult before finish, so the caller can tell a normal disconnect,
     * an admin disconnect, no signal and a source change error apart.
     */
    private int RESULT_DISCONNECT_NORMAL = 1000;  // 정상종료
    private int RESULT_DISCONNECT_BY_ADMIN = 1001; // 관리자에 의한 종료
    private int RESULT_DISCONNECT_NOSIGNAL = 1002; // 신호 없음
    private int RESULT_SOURCECHANGE_ERROR = 1003; // 소스 변경 오류

    /**
     * Screen size modes in cycle order 1 to 4. screenSizeChange steps forward through them and
     * onConfigurationChanged steps back by one, so the values must stay consecutive.
     */
    private int SCREEN_SIZE_MODE_43 = 1;
    private int SCREEN_SIZE_MODE_169 = 2;
    private int SCREEN_SIZE_MODE_MINI = 3;
    private int SCREEN_SIZE_MODE_FULL = 4;
    
    /**
     * Holds the mode the next press applies, not the one on screen, because screenSizeChange
     * applies it first and then advances.
     */
    int m_nCurScreenSizeMode = SCREEN_SIZE_MODE_FULL;
    /**
     * Preference values taken when setup opens. On return they are compared with the new values so
     * that only changed settings are sent.
     */
    String m_strCurBitRate = "";
    String m_strCurResolution = "";

    /**
     * Set when setup opens, so onResume knows to push the changed settings before setting the URL
     * again.
     */
    boolean m_bGoSetup  = false;
    
    int m_nChannelChangeResp = 0;
    
    View screenSizeChangeButton;
    
    /**
     * One Toast reused by showToastMessageBox, so a new message replaces the old text instead of
     * queuing behind it.
     */
    Toast toastBox = null;
    
    /**
     * onCreate replaces it with the intent's "nosignal" extra. "signal" starts the stream at once,
     * and "nosignal" opens the menu instead.
     */
    String m_strNoSignal = "signal";
    String m_strSignalWeakMessage;
    /**
     * False after the weak-signal dialog is cancelled or when the screen starts without a signal.
     * The next key or source change then opens LoadingActivity and sets it back to true.
     */
    boolean m_bIsSignal = true;
    
    /**
     * Two-second lock against repeated channel changes. Callers set it, and
     * startChannelChangeIntervalTimer clears it.
     */
    boolean m_bIsChannelChanging = false;
    
    //Remote Button
    String numberBufferStr = "";

    /**
     * The timeout thread running for numberBufferStr. Each new key stops it and starts a fresh
     * one.
     */
    RemoconBufferTimeoutThread numberBuffer = null;

    /**
     * Device path saved in preferences by the previous session. It is read before onCreate
     * overwrites the preference with the current path.
     */
    String m_strCurDevice;
    
    // Test
    Handler testhandler = new Handler();
    
    Handler myHandler = new Handler();
    /**
     * startMenuHideTimer posts this so that hideMenu runs on the main thread.
     */
    Runnable myRunnable = new Runnable() {
        public void run() {
        	hideMenu();
	}};
	

    Handler buttonHideHandler = new Handler();
    /**
     * Toggles the favourite add button rather than setting it. sendNumberIRData posts it to show
     * the button and the hide timer posts it again to hide it, so the two posts must stay paired.
     */
    Runnable buttonHideRunnable = new Runnable() {
        public void run() {
        	if( favorite_channel_add_button.getVisibility() == View.VISIBLE )
        		favorite_channel_add_button.setVisibility(View.GONE);
        	else
        		favorite_channel_add_button.setVisibility(View.VISIBLE);
	}};
        
    /**
     * Handles the default remote buttons. Tags are the Integer 1000 plus the array index set in
     * addRemoteButtons, and Integer.hashCode returns the value itself, so 1000 is index 0
     * (KEY_POWER) and 1023 is index 23 (KEY_OK); 1010, the empty slot, has no case.
     */
    View.OnClickListener btnClicked = new View.OnClickListener() {
        public void onClick(View v) {
	     	Object tag = v.getTag();
	     	if( tag.hashCode() == 1000 ){
	     		setRemoconCode("KEY_POWER", true);
	     		// Power pressed while flagged as having no signal also opens LoadingActivity.
	     		if( !m_bIsSignal )
	     		{
		    		Message msg = handler.obtainMessage();
		    		Bundle b = new Bundle();            		
		    		b.putInt("id", SHOW_LOADING);
		    		msg.setData(b);
		    		handler.sendMessage(msg);
		        	m_bIsSignal = true;	     			
	     			
	     		}
	     	}else if( tag.hashCode() == 1001 ){
	     		setRemoconCode("KEY_MUTE", true);
	     	}else if( tag.hashCode() == 1002 ){
	     		setRemoconCode("KEY_CHUP", true);
	     	}else if( tag.hashCode() == 1003 ){
	     		setRemoconCode("KEY_CHDN", true);
	     	}else if( tag.hashCode() == 1004 ){
	     		setRemoconCode("KEY_VOLUP", true);
	     	}else if( tag.hashCode() == 1005 ){
	     		setRemoconCode("KEY_VOLDN", true);
	     	}else if( tag.hashCode() == 1006 ){
	     		setRemoconCode("KEY_MENU", true);
	     	}else if( tag.hashCode() == 1007 ){
	     		setRemoconCode("KEY_LEFT", true);
	     	}else if( tag.hashCode() == 1008 ){
	     		setRemoconCode("KEY_UP", true);
	     	}else if( tag.hashCode() == 1009 ){
	     		setRemoconCode("KEY_DN", true);
	     	}else if( tag.hashCode() == 1011 ){
	     		setRemoconCode("KEY_RIGHT", true);
	     	}else if( tag.hashCode() == 1012 ){
	     		setRemoconCode("KEY_1", true);
	     	}else if( tag.hashCode() == 1013 ){
	     		setRemoconCode("KEY_6", true);
	     	}else if( tag.hashCode() == 1014 ){
	     		setRemoconCode("KEY_2", true); 	    		
	     	}
	     	else if( tag.hashCode() == 1015 ){
	     		setRemoconCode("KEY_7", true);
	     	}else if( tag.hashCode() == 1016 ){
	     		setRemoconCode("KEY_3", true); 	    		
	     	}
	     	else if( tag.hashCode() == 1017 ){
	     		setRemoconCode("KEY_8", true);
	     	}else if( tag.hashCode() == 1018 ){
	     		setRemoconCode("KEY_4", true); 	    		
	     	}
	     	else if( tag.hashCode() == 1019 ){
	     		setRemoconCode("KEY_9", true);
	     	}
	     	else if( tag.hashCode() == 1020 ){
	     		setRemoconCode("KEY_5", true);
	     	}
	     	else if( tag.hashCode() == 1021 ){
	     		setRemoconCode("KEY_0", true);
	     	}
	     	else if( tag.hashCode() == 1022 ){
	     		setRemoconCode("KEY_DASH", true);
	     	}
	     	else if( tag.hashCode() == 1023 ){
	     		setRemoconCode("KEY_OK", true);
	     	}
	     
     }};

     /**
      * Extra device buttons carry 1000 plus their adapter index, so subtracting 1000 gives the
      * index back; for example, tag 1005 sends getKeyName(5).
      */
     View.OnClickListener btnAddButtonClicked = new View.OnClickListener() {
         public void onClick(View v) {
 	     	Object tag = v.getTag();
 	     	setRemoconCode( m_remoteButtonStringAdapter.getKeyName( (tag.hashCode() - 1000) ), true );     
      }    
 	};

 	/**
 	 * Handles the navigation pad. Tags 2001 to 2007 are set in initNaviButtons, and the pad
 	 * includes KEY_EXIT, which the default remote lacks.
 	 */
 	View.OnClickListener navibtnClicked = new View.OnClickListener() {
       public void onClick(View v) {
       	Object tag = v.getTag();
       	if( tag.hashCode() == 2001 ){
       		setRemoconCode("KEY_UP", true);
       	}else if( tag.hashCode() == 2002 ){
       		setRemoconCode("KEY_DN", true);
       	}else if( tag.hashCode() == 2003 ){
       		setRemoconCode("KEY_LEFT", true);
       	}else if( tag.hashCode() == 2004 ){
       		setRemoconCode("KEY_RIGHT", true);
       	}else if( tag.hashCode() == 2005 ){
       		setRemoconCode("KEY_OK", true);
       	}else if( tag.hashCode() == 2006 ){
       		setRemoconCode("KEY_MENU", true);
       	}else if( tag.hashCode() == 2007 ){
       		setRemoconCode("KEY_EXIT", true);
        	}
       
    }};
    
    /**
     * Parallel to RemoteButtonKeyName: index i gives the drawable and key name of the button
     * tagged 1000 + i. Entry 10 is 0 and its name is empty, which leaves a blank slot in the grid,
     * so keep both arrays and btnClicked in step when changing any entry.
     */
    int[] RemoteButtonID =    {
    		R.drawable.remote_button_power,
    		R.drawable.remote_button_mute,
    		R.drawable.remote_button_chup,
    		R.drawable.remote_button_chdn,
    		R.drawable.remote_button_volup,
    		R.drawable.remote_button_voldn,
    		R.drawable.remote_button_menu,
    		R.drawable.remote_button_left,
    		R.drawable.remote_button_up,

    		R.drawable.remote_button_down,
    		0,
    		R.drawable.remote_button_right,
    		R.drawable.remote_button_1,
    		R.drawable.remote_button_6,
    		R.drawable.remote_button_2,
    		R.drawable.remote_button_7,
    		R.drawable.remote_button_3,
    		R.drawable.remote_button_8,
    		R.drawable.remote_button_4,
    		R.drawable.remote_button_9,
    		R.drawable.remote_button_5,
    		R.drawable.remote_button_0,
    		R.drawable.remote_button_dash,
    		R.drawable.remote_button_ok,
    		};
    /**
     * Also the list of default names. isDefaultButton checks against it, so device keys with these
     * names do not get a second button.
     */
    String[] RemoteButtonKeyName = {
    		"KEY_POWER",
    		"KEY_MUTE",
    		"KEY_CHUP",
    		"KEY_CHDN",
    		"KEY_VOLUP",
    		"KEY_VOLDN",
    		"KEY_MENU",
    		"KEY_LEFT",
    		"KEY_UP",
    		"KEY_DN",
    		"",
    		"KEY_RIGHT",
    		"KEY_1",
    		"KEY_6",
    		"KEY_2",
    		"KEY_7",
    		"KEY_3",   
    		"KEY_8",
    		"KEY_4",
    		"KEY_9",
    		"KEY_5",
    		"KEY_0",
    		"KEY_DASH",
    		"KEY_OK",
    		};

    /**
     * Parallel to TunerRemoteKeyName. TunerRemotebtnClicked turns tag 1000 + i back into index i.
     */
    int[] TunerRemoteButtonID =    {
    		R.drawable.remote_button_1,
    		R.drawable.remote_button_6,
    		R.drawable.remote_button_2,
    		R.drawable.remote_button_7,
    		R.drawable.remote_button_3,
    		R.drawable.remote_button_8,
    		R.drawable.remote_button_4,
    		R.drawable.remote_button_9,
    		R.drawable.remote_button_5,
    		R.drawable.remote_button_0,
    		R.drawable.remote_button_chup,
    		R.drawable.remote_button_chdn,
    		};
    String[] TunerRemoteKeyName = {
    		"KEY_1",
    		"KEY_6",
    		"KEY_2",
    		"KEY_7",
    		"KEY_3",   
    		"KEY_8",
    		"KEY_4",
    		"KEY_9",
    		"KEY_5",
    		"KEY_0",
    		"KEY_CHUP",
    		"KEY_CHDN",
    		};
    
    /**
     * Indexes the array directly, so tags must stay within 1000 to 1011, the twelve entries of
     * TunerRemoteKeyName.
     */
    View.OnClickListener TunerRemotebtnClicked = new View.OnClickListener() {
        public void onClick(View v) {
	     	Object tag = v.getTag();
	     	int nIndex = tag.hashCode() - 1000;
	     	setRemoconCode( TunerRemoteKeyName[nIndex], true );
     }};
     
    /**
     * Builds the default remote grid, then one extra button for each device key that is not a
     * default. Buttons go alternately into the up and down rows, so each pair forms a column:
     * index 0 (power) is on top and index 1 (mute) below it. Defaults the device does not list
     * stay visible but are disabled and drawn at alpha 100.
     */
    private void addRemoteButtons() {
    	
    		remote_up = (LinearLayout) findViewById( R.id.remote_view_up );
    		remote_down = (LinearLayout) findViewById( R.id.remote_view_down );
    		
    		// Buttons are 80 by 80 dp with 5 dp side margins, converted to pixels; at density 1.5
    		// that gives 120 px squares with 7 px margins after truncation.
    		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( (int)PixelFromDP(80),(int) PixelFromDP(80));
    		params.setMargins((int)PixelFromDP(5), 0, (int)PixelFromDP(5), 0);

        	for(int i = 0; i < RemoteButtonID.length; i++)
        	{
        		if( RemoteButtonID[i] != 0 ){
        			Button dynamicButton = new Button(this);
        			dynamicButton.setTag(1000 + i);
        			dynamicButton.setBackgroundDrawable(getResources().getDrawable(RemoteButtonID[i]));
        			dynamicButton.setOnClickListener(btnClicked);
        			// A top padding of 62 dp pushes the label text toward the bottom of the 80 dp
        			// button.
        			dynamicButton.setPadding( 0, (int)PixelFromDP(62), 0, 0 );
        			dynamicButton.setText( getButtonName( RemoteButtonKeyName[i] ) );
        			// Passes the pixel value of 6 dp as the text size, for example 9 at density
        			// 1.5.
        			dynamicButton.setTextSize((int) PixelFromDP(6));        			
        			dynamicButton.setTextColor(Color.argb(255, 240, 240, 240));
        			
        			if( !isRemoteButton( RemoteButtonKeyName[i] ) )
        			{
        				dynamicButton.setEnabled(false);
        				dynamicButton.getBackground().setAlpha(100);        				
        			}

        			if( i % 2 == 0 )
        				remote_up.addView(dynamicButton, params);
        			else
        				remote_down.addView(dynamicButton, params);
        		}
        		else
        		{
                    // The blank View keeps the zero entry's slot, so the buttons after it stay in
                    // the row and column their index implies.
                    View dynamicView = new View(this);
        			if( i % 2 == 0 )
        				remote_up.addView(dynamicView, params);
        			else
        				remote_down.addView(dynamicView, params);        			
        		}
        		
        	}
        
        	// Extra buttons alternate rows by their own count, not by adapter index, because
        	// skipped default keys would otherwise break the up and down pattern.
        	int nAddButtonCount = 0;
        	int nButtonCount = m_remoteButtonStringAdapter.getRemoteButtonCount();
        	for(int i = 0; i < nButtonCount; i++)
        	{
        		String strTempKey = m_remoteButtonStringAdapter.getKeyName(i);

        		if( !isDefaultButton( strTempKey ) )
        		{
        			Button dynamicButton = new Button(this);
        			// Tagged with the adapter index, not nAddButtonCount, so btnAddButtonClicked
        			// can look the key up again.
        			dynamicButton.setTag(1000 + i);
        			dynamicButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.remote_button_default));
        			dynamicButton.setOnClickListener(btnAddButtonClicked);
        			dynamicButton.setPadding( 0, (int)PixelFromDP(62), 0, 0 );
        			dynamicButton.setText( getButtonName( strTempKey ) );
        			dynamicButton.setTextSize((int) PixelFromDP(6));        			
        			dynamicButton.setTextColor(Color.argb(255, 240, 240, 240));
        			
        			if( nAddButtonCount % 2 == 0 )
        				remote_up.addView(dynamicButton, params);
        			else
        				remote_down.addView(dynamicButton, params);        			
        			nAddButtonCount++;
        		}
        	}
        	m_bRemoteButtonInit = true;
        
    }
    
    /**
     * Linear search of the device's key names. compareTo makes the match case-sensitive, whereas
     * isDefaultButton ignores case.
     */
    public boolean isRemoteButton( String strKeyName )
    {
    	int nButtonCount = m_remoteButtonStringAdapter.getRemoteButtonCount();
    	for(int i = 0; i < nButtonCount; i++)
    	{
    		String strTempKey = m_remoteButtonStringAdapter.getKeyName(i);
    		if( strKeyName.compareTo( strTempKey ) == 0 )
    		{
    			return true;
    		}
    	}
    	return false;
    }


    /**
     * Matches without regard to case, so a device key named "key_ok" counts as a default and gets
     * no extra button.
     */
    public boolean isDefaultButton( String strKeyName )
    {
    	for(int i = 0; i < RemoteButtonKeyName.length; i++)
    	{
    		String tempKey = RemoteButtonKeyName[i];
    		if( strKeyName.equalsIgnoreCase( tempKey )  )
    			return true;
    	}
    	return false;
    }
    
    /**
     * Same layout as the default remote, but for the twelve tuner keys, with no check against the
     * device's key list and no extra keys. Each entry in TunerRemoteButtonID is nonzero, so the
     * blank-view branch is not reached with the current table.
     */
    private void addTunerRemoteButtons() {
    	remote_up = (LinearLayout) findViewById( R.id.tuner_remote_view_up );
    	remote_down = (LinearLayout) findViewById( R.id.tuner_remote_view_down );
		
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( (int)PixelFromDP(80),(int) PixelFromDP(80));
		params.setMargins((int)PixelFromDP(5), 0, (int)PixelFromDP(5), 0);

    	for(int i = 0; i < TunerRemoteButtonID.length; i++)
    	{
    		if( TunerRemoteButtonID[i] != 0 ){
    			Button dynamicButton = new Button(this);
    			dynamicButton.setTag(1000 + i);
    			dynamicButton.setBackgroundDrawable(getResources().getDrawable(TunerRemoteButtonID[i]));
    			dynamicButton.setOnClickListener(TunerRemotebtnClicked);
    			dynamicButton.setPadding( 0, (int)PixelFromDP(62), 0, 0 );
    			dynamicButton.setText( getButtonName( TunerRemoteKeyName[i] ) );
    			dynamicButton.setTextSize((int) PixelFromDP(6));
    			dynamicButton.setTextColor(Color.argb(255, 240, 240, 240));

    			if( i % 2 == 0 )
    				remote_up.addView(dynamicButton, params);
    			else
    				remote_down.addView(dynamicButton, params);
    		} else {
    			View dynamicView = new View(this);
    			if( i % 2 == 0 )
    				remote_up.addView(dynamicView, params);
    			else
    				remote_down.addView(dynamicView, params);        			
    		}

    	}
    	m_bTunerButtonInit = true;
    }

    /**
     * Tags 2001 to 2007 must match the cases in navibtnClicked.
     */
    private void initNaviButtons() {
		ImageButton tempButton = (ImageButton) findViewById(R.id.navi_up);
		tempButton.setTag(2001);
		tempButton.setOnClickListener(navibtnClicked);
		
		ImageButton tempButton1 = (ImageButton) findViewById(R.id.navi_down);
		tempButton1.setTag(2002);
		tempButton1.setOnClickListener(navibtnClicked);

		ImageButton tempButton2 = (ImageButton) findViewById(R.id.navi_left);
		tempButton2.setTag(2003);
		tempButton2.setOnClickListener(navibtnClicked);

		ImageButton tempButton3 = (ImageButton) findViewById(R.id.navi_right);
		tempButton3.setTag(2004);
		tempButton3.setOnClickListener(navibtnClicked);

		ImageButton tempButton4 = (ImageButton) findViewById(R.id.navi_ok);
		tempButton4.setTag(2005);
		tempButton4.setOnClickListener(navibtnClicked);

		ImageButton tempButton5 = (ImageButton) findViewById(R.id.navi_menu);
		tempButton5.setTag(2006);
		tempButton5.setOnClickListener(navibtnClicked);

		ImageButton tempButton6 = (ImageButton) findViewById(R.id.navi_exit);
		tempButton6.setTag(2007);
		tempButton6.setOnClickListener(navibtnClicked);
    }
    
    /**
     * setRemoconCode empties it on each key press that also goes into the channel number buffer.
     */
    public void setSubtitle( String text ){
    	subtitle.setText( text );
    }

    /** Called when the activity is first created. */
    @Override
    protected void	onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_bGoSetup = false;
	
		requestWindowFeature(Window.FEATURE_NO_TITLE);   //타이틀바 없애기
		setContentView(R.layout.helllotv);        
	
		AppObject.initScreenSetup(this);       
		
		try{
			// relayService is used without a null check from here on, so onCreate depends on
			// AppObject already holding a service.
			relayService = AppObject.getService();
		}catch( Exception e ){
			e.printStackTrace(); 
		}
	
    	// One editor serves all of onCreate, so the channellist_reset change below is only written
    	// by the commit after the device path is stored.
    	mainPreference = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = mainPreference.edit();
		
		// 디스플레이 액티비티 지정
		relayService.setDisplayActivity(this);
		
    	// Only tuner boxes keep a scanned-channel list. A pending reset, a missing scanchannel.txt
    	// or an empty loaded list each ask the service for a fresh list.
    	if( relayService.isTunerSTB() )
    	{
	    	// Defaults to true, so the first run on a tuner box always requests the list.
	    	boolean bReset = mainPreference.getBoolean("channellist_reset", true); 
			if( bReset )
			{
				relayService.getChannelList();
				edit.putBoolean("channellist_reset", false);
			}
			else
			{
				String tempPath = getFilesDir().getAbsolutePath();
				tempPath += "/scanchannel.txt";
				
				File f = new File(tempPath);
					if( !f.exists() )
					{ 
						relayService.getChannelList();
					}
					else
					{
						// getScanChannelListFromFile creates the adapter first, so
						// m_scanedChannelListAdapter is non-null when its count is read here.
						getScanChannelListFromFile();
						if( m_scanedChannelListAdapter.getChannelCount() <= 0 )
							relayService.getChannelList();
					}
			}
    	}

        channel_change_text   = (TextView)findViewById(R.id.channel_change_number);
        
        remotecon_button_buffer   = (TextView)findViewById(R.id.remote_controller_number);
        mMenuContainer = findViewById(R.id.menu_container);

        remote_controller_container = findViewById(R.id.remote_controller_view);
        tuner_remote_controller_container = findViewById(R.id.tuner_remote_controller_view);
        navi_controller_container = findViewById(R.id.navi_controller_view);
        
        bitrate = (TextView) findViewById(R.id.bitrate);
	     bitrate.setText(AppObject.getBitRateStr());
	    
		ArrayList<ChannelItem> channelArrayList = new ArrayList<ChannelItem>();
	    
        listView = (ListView) findViewById(R.id.favorite_list);

        favoriteChannelAdapter = new FavoriteChannelStringAdapter(this, R.layout.favorite_channel_row, channelArrayList, this, getResources() );
        listView.setAdapter(favoriteChannelAdapter);
        // A tap sends the row's text as device keys, one key per character, but only when no
        // channel change has started in the last two seconds.
        listView.setOnItemClickListener(new OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		    	if( !m_bIsChannelChanging )
		    	{
		    		m_bIsChannelChanging = true;
		    	    startChannelChangeInterval();
		    	    
		    	    final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
		        	vibe.vibrate(AppObject.vibeTime);
		        	
		        	showToastMessageBox(getResources().getText(R.string.now_change_channel));
		        	
		        	// The number comes from the first child TextView of the row layout, so the row
		        	// layout must keep that view first.
		        	final LinearLayout layout = (LinearLayout) view;
		            final TextView tv = (TextView)layout.getChildAt(0);
		            final String str = tv.getText().toString();
	
		            String tempStr=null;
		        	Vector<String> codeInput = new Vector<String>(); 
	
		       		// For example, a row showing "7-1" becomes KEY_7, KEY_DASH and KEY_1, sent in
		       		// that order by playVideo.
		       		for( int i = 0; i < str.length(); i++ ) {
		       			tempStr = str.substring( i, i + 1 );
		       			codeInput.add(getCodeInput( tempStr ));	
		       		}
	
		       		String[] codeInputStrs = codeInput.toArray(new String[codeInput.size()]);      		
		       		
		        	// Calls ChannelZapping on the movie view before the keys go out, like the
		        	// other channel change paths.
		        	mMovieView.ChannelZapping( 4000 );	
		            
		            playVideo(5, codeInputStrs);
		                    	        		            
		            isNowPlay = true;
	
		            showPauseButton();
		    	}
        }});
        
		favorite_list_container = findViewById(R.id.list_container);
		scanedchannel_list_container = findViewById(R.id.scanchannellist_container);
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
	
		// setMovieViewErrorListener is called on the class, not on this view, so MovieViewError
		// below receives errors from the view class as a whole.
		mMovieView = new FFMpegMovieViewAndroid(this);
		FFMpegMovieViewAndroid.setMovieViewErrorListener(this);
	
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		frameLayout.addView(mMovieView, frameLayout.getBottom(), params);
	
		play_external_button   = (ImageButton)findViewById(R.id.play_external_button);
		// The source buttons share one pattern: vibrate, restart the menu hide timer, switch the
		// menu mode, then ask the service for the new source. A result of 0 means success, 5 ends
		// the activity through Disconnect_SourceChangeError, and any other value shows the
		// no-signal dialog while the menu mode stays switched.
		play_external_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			menuHideTimer();
			changeMenuMode(MENUMODE_EXTERNAL);
	
			int nResult = relayService.changeSource("EXTERNAL A/V");
			if( nResult != 0 )
			{
				// 5: source change error
				if( nResult ==  5 )
					Disconnect_SourceChangeError();
				else
					showDialog(DIALOG_NO_SIGNAL);
			}
			else
			{
				// After a successful switch out of a no-signal state, LoadingActivity is opened
				// and the flag is reset.
				if( !m_bIsSignal )
					{
						Message msg = handler.obtainMessage();
			    		Bundle b = new Bundle();            		
			    		b.putInt("id", SHOW_LOADING);
			    		msg.setData(b);
			    		handler.sendMessage(msg);
			        	m_bIsSignal = true;	     			
						
					}
			}
		}});
	
		// Same steps as the external button, but for the "CAMERA" source and home view mode.
		play_homeview_button   = (ImageButton)findViewById(R.id.play_homeview_button);
		play_homeview_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			menuHideTimer();
			changeMenuMode(MENUMODE_HOMEVIEW);
	
			int nResult = relayService.changeSource("CAMERA");
			if( nResult != 0 )
			{
				if( nResult ==  5 )
					Disconnect_SourceChangeError();
				else
					showDialog(DIALOG_NO_SIGNAL);
			}
			else
			{
				if( !m_bIsSignal )
					{
						Message msg = handler.obtainMessage();
			    		Bundle b = new Bundle();            		
			    		b.putInt("id", SHOW_LOADING);
			    		msg.setData(b);
			    		handler.sendMessage(msg);
			        	m_bIsSignal = true;	     			
						
					}
			}
		}});
	
		// Second external A/V button with the same handler body; changeMenuMode dims both external
		// buttons together.
		play_external_button_normal   = (ImageButton)findViewById(R.id.play_external_button_normal);
		play_external_button_normal.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			menuHideTimer();
			changeMenuMode(MENUMODE_EXTERNAL);
	
			int nResult = relayService.changeSource("EXTERNAL A/V");
			if( nResult != 0 )
			{
				if( nResult ==  5 )
					Disconnect_SourceChangeError();
				else
					showDialog(DIALOG_NO_SIGNAL);
			}
			else
			{
				if( !m_bIsSignal )
					{
						Message msg = handler.obtainMessage();
			    		Bundle b = new Bundle();            		
			    		b.putInt("id", SHOW_LOADING);
			    		msg.setData(b);
			    		handler.sendMessage(msg);
			        	m_bIsSignal = true;	     			
						
					}
			}
		}});
	
		// Second camera button with the same handler body; changeMenuMode dims both camera buttons
		// together.
		play_homeview_button_normal   = (ImageButton)findViewById(R.id.play_homeview_button_normal);
		play_homeview_button_normal.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			menuHideTimer();
			changeMenuMode(MENUMODE_HOMEVIEW);
	
			int nResult = relayService.changeSource("CAMERA");
			if( nResult != 0 )
			{
				if( nResult ==  5 )
					Disconnect_SourceChangeError();
				else
					showDialog(DIALOG_NO_SIGNAL);
			}
			else
			{
				if( !m_bIsSignal )
					{
						Message msg = handler.obtainMessage();
			    		Bundle b = new Bundle();            		
			    		b.putInt("id", SHOW_LOADING);
			    		msg.setData(b);
			    		handler.sendMessage(msg);
			        	m_bIsSignal = true;	     			
						
					}
			}
		}});
	
		play_tuner_button   = (ImageButton)findViewById(R.id.play_tuner_button);
		// Builds the tuner remote on first use, then switches to the "TV" source in the same way
		// as the other source buttons.
		play_tuner_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			
			if( !m_bTunerButtonInit )
				addTunerRemoteButtons();
			
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			menuHideTimer();
			changeMenuMode(MENUMODE_TUNER);
	
			int nResult = relayService.changeSource("TV");
			if( nResult != 0 )
			{
				if( nResult ==  5 )
					Disconnect_SourceChangeError();
				else
					showDialog(DIALOG_NO_SIGNAL);
			}
			else
			{
				if( !m_bIsSignal )
					{
						Message msg = handler.obtainMessage();
			    		Bundle b = new Bundle();            		
			    		b.putInt("id", SHOW_LOADING);
			    		msg.setData(b);
			    		handler.sendMessage(msg);
			        	m_bIsSignal = true;	     			
						
					}
			}
		}
		});
	
		play_remote_button   = (ImageButton)findViewById(R.id.play_remote_button);
		play_remote_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			hideMenu();
	
			showRemote();
		}
		});
	
		play_navi_button   = (ImageButton)findViewById(R.id.play_navi_button);
		play_navi_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			hideMenu();
			navi_controller_container.setVisibility(View.VISIBLE);        			
		}
		});
	
		// Captures the current bitrate and resolution before opening setup, so onResume can tell
		// which of them changed.
		play_setup_button   = (ImageButton)findViewById(R.id.play_setup_button);
		play_setup_button.setOnClickListener(new OnClickListener() {
		public void onClick(View v) {
			hideMenu();
	
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			m_bGoSetup = true;
			
		    m_strCurBitRate = mainPreference.getString("bitrate", "AUTO");
		    m_strCurResolution = mainPreference.getString("resolution", "0"); 		   
			
			Intent intent = new Intent();
    		intent.setClass(getApplicationContext(), SetupPreferenceActivity.class);
		    HelloTVActivity.this.startActivity(intent);
		}
		});
	
		play_disconnect_button   = (ImageButton)findViewById(R.id.play_disconnect_button);
		// Stops the service and then returns RESULT_DISCONNECT_NORMAL. Service errors are only
		// printed, so the activity still finishes.
		play_disconnect_button.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				hideMenu();
				remote_controller_container.setVisibility(View.GONE);
			try{
				if( relayService != null )
					relayService .terminateService();
			}catch( Exception e ){
					e.printStackTrace(); 
			}
	
			Intent intent =  getIntent();
			setResult(RESULT_DISCONNECT_NORMAL, intent);
			finish();
		}
		});
	
		screenSizeChangeButton = findViewById(R.id.screen_size_change);
		screenSizeChangeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scr_43));
		// The image changes before screenSizeChange advances the mode, so the button shows the
		// size being applied.
		screenSizeChangeButton.setOnClickListener( new OnClickListener(){
			public void onClick(View arg0) {
					final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
					vibe.vibrate(AppObject.vibeTime);
					screenSizeButtonImageChange();
					screenSizeChange();
					menuHideTimer();
		}});
	
		// set original size
		m_nCurScreenSizeMode = SCREEN_SIZE_MODE_FULL;
		// Shows the full-size image to match the initial full-screen view, then sets 4:3 as the
		// first size a press will apply.
		screenSizeButtonImageChange();
		m_nCurScreenSizeMode = SCREEN_SIZE_MODE_43;

        subtitle = (TextView)findViewById(R.id.subtitle);

	    m_bOnCreate =  true;
	
	    // The extra must be present, because getStringExtra returns null for a missing key and
	    // compareTo would then throw.
	    m_strNoSignal = getIntent().getStringExtra("nosignal");
	
	    if( m_strNoSignal.compareTo("signal") == 0 )
	    {
	    	setVideoUrl();
	    	m_bIsSignal = true;
	    }
        else{
        	m_bIsSignal = false;
        }
	    
		// Only maps the intent's source to a menu mode; the switch itself has already been made by
		// whoever started this screen.
		run_play_simple();
	
		String tempPath = getFilesDir().getAbsolutePath();
		m_strCurDevice = mainPreference.getString("device", "");
		// The adapter receives the files directory plus both the current and the previous device
		// path, and the current path is then saved for the next session.
		m_remoteButtonStringAdapter = new RemoteButtonStringAdapter(this, tempPath, relayService.getDevicePath(), m_strCurDevice);
		edit.putString("device", relayService.getDevicePath());
		edit.commit();
	
		LinearLayout menuLayout = null;
	
		// Picks which middle row of menu buttons to hide, based on whether the box has a tuner.
		if( relayService.isTunerSTB() )
			menuLayout = (LinearLayout) findViewById(R.id.center_button_middle);
		else
			menuLayout = (LinearLayout) findViewById(R.id.center_button_middle_tuner);
	
		menuLayout.setVisibility( View.INVISIBLE );
	
		initNaviButtons();
	
		// Gesture
		initGestureScanner();
	
		// ButtonName
		ReadButtonNameTimer();
	
		// Puts both remote panels at the bottom until a vertical swipe moves them.
		setRemoteViewPositionInit();
	
		ChannelListEditButtonInit();
	
        // Without a signal the menu is opened through the handler, which waits one second first.
        if( m_strNoSignal.compareTo("nosignal") == 0  )
        {
    		Message msg = handler.obtainMessage();
    		Bundle b = new Bundle();            		
    		b.putInt("id", SHOW_REMOTEVIEW);
    		msg.setData(b);
    		handler.sendMessage(msg);
        }
    } 
    
    /**
     * Ends the session with RESULT_SOURCECHANGE_ERROR; unlike the disconnect button, it does not
     * stop the service first.
     */
    public void Disconnect_SourceChangeError()
    {
		Intent intent =  getIntent();
		setResult(RESULT_SOURCECHANGE_ERROR, intent);
		finish();        	
    }

    
    /**
     * The new thread only schedules work. testhandler was created along with the activity, so
     * DisplayInit and run_play run on the main thread one second later.
     */
    public void threadtest() {
    	
		new Thread(new Runnable() {
			public void run() {
				
				testhandler.postDelayed(new Runnable() {
					public void run() {
						
				        DisplayInit();
				        
				        run_play();
						
					}    
				}, 1000);
			};
			
		}).start();
    
    }
   
    /**
     * Adds a fresh movie view over the frame, replacing mMovieView, and repeats the menu,
     * navigation and gesture setup that onCreate also performs.
     */
    public void DisplayInit()
    {
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
		mMovieView = new FFMpegMovieViewAndroid(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		frameLayout.addView(mMovieView, frameLayout.getBottom(), params);
		
		
		LinearLayout menuLayout = null;
	
		if( relayService.isTunerSTB() )
			menuLayout = (LinearLayout) findViewById(R.id.center_button_middle);
		else
			menuLayout = (LinearLayout) findViewById(R.id.center_button_middle_tuner);
	
		menuLayout.setVisibility( View.INVISIBLE );
	
		initNaviButtons();
			
		// Gesture
		initGestureScanner();
		
		loading_view.setVisibility(View.GONE);
		
    }
    
    /**
     * Only the view-creation part of DisplayInit: a new movie view centred and stretched over the
     * frame layout.
     */
    public void DisplayInit_createView()
    {
		
		FrameLayout frameLayout = (FrameLayout) findViewById(R.id.framelayout);
		mMovieView = new FFMpegMovieViewAndroid(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
		params.gravity = Gravity.CENTER;
		frameLayout.addView(mMovieView, frameLayout.getBottom(), params);
		
    }
    
    // Button Name Read
    class startReadButtonNameTimer extends TimerTask{ 
        @Override
        public void run() {
          // Cancelling its own Timer first means the 5000 ms period is never used, so the button
          // names are read exactly once.
          m_ReadButtonNameTimer.cancel(); 
          m_ReadButtonNameTimer = null;
          
          ReadButtonName();
        }
    };
    
    /**
     * The task runs about 100 ms later on the Timer's thread, so m_ButtonNameitems is filled off
     * the main thread. Button labels read it only when a remote panel is first built.
     */
    public void ReadButtonNameTimer(){
    	m_ReadButtonNameTimer = new Timer();
    	m_ReadButtonNameTimer.schedule (new startReadButtonNameTimer(), 100, 5000);
    }
      
    /**
     * Parse errors are logged and leave m_ButtonNameitems as it was.
     */
    public void ReadButtonName(){
    	try {
    		readAssetsFile("buttonname.xml");
        } catch (Exception e){
            Log.d(TAG, "ButtonName.xml paser error");         
        }
    }
    
    /**
     * Downloads the device's key list as text from an address built from the device path and saves
     * it as the private file "test". Any failure, network or file, is caught and dropped.
     */
    public void getButtonListFromServer() {  
      String DownloadURL = "http://update.vendor.example/irupdate/irblaster/" + relayService.getDevicePath();
      FileOutputStream out;

      try { 
          
          // Create a URL for the desired page 
          URL url = new URL(DownloadURL);
              
          // Read all the text returned by the server 
          InputStream inputStream = url.openStream();
          String m_strKeyNames = m_remoteButtonStringAdapter.convertStreamToString( inputStream );
          
          // Create new file 
          out = openFileOutput("test", 0);
      
          out.write(m_strKeyNames.getBytes());
          out.close();
          
      } catch (Exception ex) { 
          ex.toString(); 
      } 
  }
    

    
    //-------------------------------------------------------------------------------------
    //Thread or Timer

    public void testHandler(){
        // Hides the menu one second later on the thread that calls this, since a Handler created
        // without a looper argument binds to the current thread.
        Handler testHandler = new Handler(); 
        testHandler.postDelayed(new Runnable(){ 
            public void run() { 
            	hideMenu();
        }}, 1000);    
    }  
       
    /**
     * Restarts the hide countdown: about 10 s until the task runs, then 1 s more through
     * myHandler, so the menu hides about 11 s after the last restart.
     */
    public void menuHideTimer(){
    	if( m_MenuHideTimer != null )
    		menuHideTimerStop();
    	
    	m_MenuHideTimer = new Timer();
    	m_MenuHideTimer.schedule (new startMenuHideTimer(), 10000, 5000);
    }

    public void menuHideTimerStop(){
    	if( m_MenuHideTimer != null ){
    		m_MenuHideTimer.cancel(); 
    		m_MenuHideTimer = null;
    	}
    }
    
    /**
     * Restarts the 3 s countdown, after which the add button is toggled back off.
     */
    public void favoriteChannelAddButtonHideTimer(){
    	if( m_FavoAddButtonHideTimer != null )
    		favoriteChannelAddButtonHideTimerStop();
    	
    	m_FavoAddButtonHideTimer = new Timer();
    	m_FavoAddButtonHideTimer.schedule (new startFavoriteChannelAddButtonHideTimer(), 3000, 5000);
    }

    public void favoriteChannelAddButtonHideTimerStop(){
    	if( m_FavoAddButtonHideTimer != null ){
    		m_FavoAddButtonHideTimer.cancel(); 
    		m_FavoAddButtonHideTimer = null;
    	}
    }

    class startMenuHideTimer extends TimerTask{ 
        @Override
        public void run() {
          m_MenuHideTimer.cancel(); 
          m_MenuHideTimer = null;
          // Posts through myHandler because hideMenu changes views and this code runs on the
          // Timer's thread.
          myHandler.postDelayed(myRunnable, 1000);
        }
    }; 

    class startFavoriteChannelAddButtonHideTimer extends TimerTask{ 
        @Override
        public void run() {
          m_FavoAddButtonHideTimer.cancel(); 
          m_FavoAddButtonHideTimer = null;
          // Posts through buttonHideHandler so the visibility toggle happens on the main thread.
          buttonHideHandler.post(buttonHideRunnable);
        }
    }; 
//-------------------------------------------------------------------------------------
    
    private void	run_play() {
    	
    	// Starts playback from the "source" preference rather than the intent. It switches the
    	// device to that source, falls back through signalWeakSourceChange, and finishes with
    	// RESULT_DISCONNECT_NOSIGNAL if no source works.
    	init_ui();
    	isNowPlay = true;
    	
	    m_bEnableGesture = mainPreference.getBoolean("gesture_enable", true);
    	
    	// source change
	    String strSource = mainPreference.getString("source", "TV");
	    m_strCurSourceMode = strSource;
	    
		// A result other than 0 means the stored source could not be selected.
		int nResult = relayService.changeSource(strSource);
				
		if( nResult != 0 )
		{
			// The service is stopped only after both fallback sources have failed too.
			boolean bSourceChangeResult = signalWeakSourceChange();
			if( !bSourceChangeResult )
			{
				try{
					if( relayService != null )
						relayService .terminateService();
				}catch( Exception e ){
						e.printStackTrace(); 
				}
				
				Intent intent =  getIntent();
				setResult(RESULT_DISCONNECT_NOSIGNAL, intent);
				finish();         
				return;
			}
		}

		// An unknown source name leaves m_nCurSourceMode as it was before this call.
		if(  m_strCurSourceMode.compareTo( "EXTERNAL A/V" ) == 0 )
			m_nCurSourceMode = MENUMODE_EXTERNAL;
		else if( m_strCurSourceMode.compareTo( "TV" ) == 0 )
			m_nCurSourceMode = MENUMODE_TUNER;
		else if( m_strCurSourceMode.compareTo( "CAMERA" ) == 0 )
			m_nCurSourceMode = MENUMODE_HOMEVIEW;
		
		changeMenuMode(m_nCurSourceMode);
		
    	// UDP 테스트		
		m_bUDPTEST	 	= true;

		m_bUDPREAL 	= true;
		
		if( !m_bUDPTEST)
		{
		}
		
		m_bPlayerStarted = true;
	
		if( m_bUDPTEST ){	
		}
		
		// Both UDP flags were just set, so this block always runs: it sends the bitrate and
		// resolution preferences to the service and points the movie view at the service's stream
		// URL.
		if( m_bUDPTEST && m_bUDPREAL )
		{
				RelayService service = null;
				try{
					service = AppObject.getService();
				}catch( Exception e ){
					e.printStackTrace(); 
				}
		        
		        if( service == null )
		        {
					Log.e(TAG, " get error : service = AppObject.getService(); : " );        	
		        }

				String strBitrate = mainPreference.getString("bitrate", "AUTO");
		 	    // The resolution preference is stored as a string, for example "0", and parsed to
		 	    // an int here.
		 	    int nResolution = Integer.parseInt( mainPreference.getString("resolution", "0" ) );

		 	   service.changeBitrate(strBitrate);
				service.changeResolution(nResolution);

	        	String strURL = "";
				if( relayService != null ) {
					Log.d(TAG, "relayService.getSTTBUrl call"); 
					 strURL = relayService.getSTBUrl();
				}
				Log.d(TAG, "strURL=>" + strURL); 
					try {
			        	mMovieView.setVideoPath(strURL);
				     } catch (IllegalArgumentException e) {
				         Log.e(TAG, "Can't set video: " + e.getMessage());  
				         Log.d(TAG, "IllegalArgumentException"); 
			     }catch (IllegalStateException e) {
				         Log.e(TAG, "Can't set video: " + e.getMessage());  
				         Log.d(TAG, "IllegalStateException"); 
			     }catch (IOException e) {
				         Log.e(TAG, "Can't set video: " + e.getMessage());  
				         Log.d(TAG, "IOException"); 
			     }
		}
    }
    
    /**
     * Used by onCreate. The source comes from the intent's "videosource" extra and is only mapped
     * to a menu mode, without calling changeSource.
     */
    private void	run_play_simple() {
    	
    	init_ui();
    	
    	isNowPlay = true;
    	
	    m_bEnableGesture = mainPreference.getBoolean("gesture_enable", true);
	    
	    m_strCurSourceMode = getIntent().getStringExtra("videosource");
	    
		// A missing extra throws here. An unknown name leaves m_nCurSourceMode at its previous
		// value, 0 at startup, which equals MENUMODE_TUNER.
		if(  m_strCurSourceMode.compareTo( "EXTERNAL A/V" ) == 0 )
			m_nCurSourceMode = MENUMODE_EXTERNAL;
		else if( m_strCurSourceMode.compareTo( "TV" ) == 0 )
			m_nCurSourceMode = MENUMODE_TUNER;
		else if( m_strCurSourceMode.compareTo( "CAMERA" ) == 0 )
			m_nCurSourceMode = MENUMODE_HOMEVIEW;
		
		changeMenuMode(m_nCurSourceMode);
		
		m_bPlayerStarted = true;
		
    }
        
    /**
     * Tries up to two other sources after the current one failed, writing each try into
     * m_strCurSourceMode and m_nCurSourceMode. For example, from CAMERA on a tuner box it tries TV
     * and then EXTERNAL A/V. It returns false only when both tries fail.
     */
    private boolean signalWeakSourceChange() {
    	boolean result = true;
    	boolean isTunerSTB = relayService.isTunerSTB();
		if(  m_strCurSourceMode.compareTo( "EXTERNAL A/V" ) == 0 )
		{
			if( isTunerSTB )
			{
				m_nCurSourceMode = MENUMODE_TUNER;
				m_strCurSourceMode = "TV";
			}
			else
			{
				m_nCurSourceMode = MENUMODE_HOMEVIEW;
				m_strCurSourceMode = "CAMERA";
			}
		}
		else if( m_strCurSourceMode.compareTo( "CAMERA" ) == 0 )
		{
			if( isTunerSTB )
			{
				m_nCurSourceMode = MENUMODE_TUNER;
				m_strCurSourceMode = "TV";
			}
			else
			{
				m_nCurSourceMode = MENUMODE_EXTERNAL;
				m_strCurSourceMode = "EXTERNAL A/V";
			}
		}
		else if( m_strCurSourceMode.compareTo( "TV" ) == 0 )
		{
				m_nCurSourceMode = MENUMODE_EXTERNAL;
				m_strCurSourceMode = "EXTERNAL A/V";
		}

		// The second try applies the same successor table to the first try's source.
		if( relayService.changeSource(m_strCurSourceMode) != 0 )
		{
			if(  m_strCurSourceMode.compareTo( "EXTERNAL A/V" ) == 0 )
			{
				if( isTunerSTB )
				{
					m_nCurSourceMode = MENUMODE_TUNER;
					m_strCurSourceMode = "TV";
				}
				else
				{
					m_nCurSourceMode = MENUMODE_HOMEVIEW;
					m_strCurSourceMode = "CAMERA";
				}
			}
			else if( m_strCurSourceMode.compareTo( "CAMERA" ) == 0 )
			{
				if( isTunerSTB )
				{
					m_nCurSourceMode = MENUMODE_TUNER;
					m_strCurSourceMode = "TV";
				}
				else
				{
					m_nCurSourceMode = MENUMODE_EXTERNAL;
					m_strCurSourceMode = "EXTERNAL A/V";
				}
			}
			else if( m_strCurSourceMode.compareTo( "TV" ) == 0 )
			{
					m_nCurSourceMode = MENUMODE_EXTERNAL;
					m_strCurSourceMode = "EXTERNAL A/V";
			}

			if( relayService.changeSource(m_strCurSourceMode) != 0 )
				result = false;
		}
		return result;
    }
    
    /**
     * Points the movie view at the service's stream URL. Failures are logged and leave the view
     * without a new path, and with no service the empty string is passed.
     */
    private void setVideoUrl()
    {
        String strURL = "";
		if( relayService != null ) {
			Log.d(TAG, "relayService.getSTTBUrl call"); 
			 strURL = relayService.getSTBUrl();
		}
		Log.d(TAG, "strURL=>" + strURL); 
			try {
	        	mMovieView.setVideoPath(strURL);
		     } catch (IllegalArgumentException e) {
		         Log.e(TAG, "Can't set video: " + e.getMessage());  
		         Log.d(TAG, "IllegalArgumentException"); 
	     }catch (IllegalStateException e) {
		         Log.e(TAG, "Can't set video: " + e.getMessage());  
		         Log.d(TAG, "IllegalStateException"); 
	     }catch (IOException e) {
		         Log.e(TAG, "Can't set video: " + e.getMessage());  
		         Log.d(TAG, "IOException"); 
	     }
    }
    
    private void init_ui() {
  	
    }

    private void play() {
        Log.d(TAG, "method play() START....");
        isNowPlay = true;
        showPauseButton();
    }

    private void pause() {
    	isNowPlay = false;
        showPlayButton();
        buffer_lev1.setVisibility(View.INVISIBLE);
        buffer_lev2.setVisibility(View.INVISIBLE);
        buffer_lev3.setVisibility(View.INVISIBLE);
        buffer_lev4.setVisibility(View.INVISIBLE);
    }

    private void showPlayButton() {
        play_navi_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_navi_button));
    }

    private void showPauseButton() {
        play_navi_button.setBackgroundDrawable(getResources().getDrawable(R.drawable.play_navi_button));
    }
    
    /**
     * Sends the keys in order. The first exception stops the remaining keys and is logged, and a
     * null array sends nothing.
     */
    private void playVideo(Integer Media, String[] keyInput) {
        if(keyInput != null ) {  
     		try {
		        	for( int i = 0; i < keyInput.length; i++ ) 
		        	{
		        		Log.d(TAG, "input code..." + keyInput[i]);
		            relayService.controlDevice( keyInput[i] );
		        	}
		        } catch (Exception e) {
		            Log.e(TAG, "error: " + e.getMessage(), e);
		        }
        }
    }
    
    /**
     * Gesture thresholds in pixels. A fling needs more than SWIPE_MIN_DISTANCE of horizontal
     * travel, and moves under SWIPE_TOUCH_DISTANCE on both axes count as a tap.
     */
    private static final int SWIPE_MIN_DISTANCE = 80;
    private static final int SWIPE_MAX_OFF_PATH = 250;
    private static final int SWIPE_THRESHOLD_VELOCITY = 200;
    private static final int SWIPE_TOUCH_DISTANCE = 50;

    /**
     * Maps a percentage to one of four bins: 0 to 24 gives 0, 25 to 49 gives 1, 50 to 74 gives 2
     * and anything higher gives 3; for example, 60 gives 2. Negative input gives 0.
     */
    public int getBufferBin(int percent) {
          return percent < 25?0:(percent < 50?1:(percent < 75?2:3));
    }
    
    int bufferBinPrev   = -1;

    /**
     * Default text of the buffering dialog. createProgressDialog adds bufferingAddMsg on a new
     * line when that is not empty.
     */
    String bufferingMsg = "버퍼링 중입니다..";
    String bufferingAddMsg = "";
    
    /**
     * Closes the buffering dialog ten seconds after it starts by posting BUFFERING_MESSAGE_EXPIRE;
     * an interrupt only cuts the wait short.
     */
    private class BufferingMessageTimeoutThread extends Thread
    {
          Handler handler;

          public BufferingMessageTimeoutThread(Handler handler)
          {
                this.handler = handler;
          }
          
          int timeout = 500;
          /**
           * @return  timeout
           */
          public int getTimeout()
          {
                return timeout;
          }

          /**
           * @param   timeout to set
           */
          public void setTimeout(int timeout)
          {
                this.timeout = timeout;
          }

          @Override
          public void run()
          {
                Message msg = handler.obtainMessage();
                Bundle b = new Bundle();
                try
                {
                      Thread.sleep(10 * 1000);
                } catch (InterruptedException e)
                {
                      e.printStackTrace();
                }
                b.putInt("id", BUFFERING_MESSAGE_EXPIRE);
                msg.setData(b);
                handler.sendMessage(msg);
          }
    }

    /**
     * Pauses the movie view and clears the video size state; onResume resumes the view.
     */
    @Override
    protected void onPause() {
        super.onPause();
    	
        mMovieView.Pause();
        doCleanUp();
    }
    
    /**
     * Clears the video state after super.onDestroy, then calls ActivityManager.restartPackage for
     * this package.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    	
        doCleanUp();
        
		ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE); 
		am.restartPackage(getPackageName()); 
    }
    
    /**
     * Three paths. Back from setup, it pushes the changed settings and sets the URL again; on the
     * first resume after onCreate it keeps the URL that onCreate set; on any other resume it sets
     * the URL again. The menu mode is then reapplied, which also rewrites the "source" preference.
     */
    @Override
    protected void onResume() {
        super.onResume();
	 	 
        if( m_bGoSetup ){
	    	 m_bGoSetup = false;
	    	 setVideoInfoAfterSetup();
		   	 setVideoUrl();
        }else if( m_bOnCreate ){
        	m_bOnCreate = false;
        }else{
        	setVideoUrl();
        }
        
        mMovieView.Resume();
        changeMenuMode(m_nCurMode);
    }
    
    /**
     * Compares the preferences with the values captured when setup opened and sends only the
     * changes; a changed bitrate with an unchanged resolution calls changeBitrate once and leaves
     * resolution alone. The captured values are then updated, so a later return compares against
     * these.
     */
    private void setVideoInfoAfterSetup(){
	    String strBitRate = mainPreference.getString("bitrate", "AUTO");
	    String strResolution = mainPreference.getString("resolution", "0");
 
 	    RelayService service = null;
		try{
			service = AppObject.getService();
		}catch( Exception e ){
			e.printStackTrace(); 
		}
	    
	    if( !m_strCurBitRate.equals( strBitRate) )
	    {
	    	service.changeBitrate( strBitRate );
	    }
	    if( !m_strCurResolution.equals( strResolution) )
	    {
	 	    int nResolution = Integer.parseInt( strResolution );	    	
		    service.changeResolution( nResolution);	    	
	    }
	    
	    m_bEnableGesture = mainPreference.getBoolean("gesture_enable", true);
	    
        m_strCurBitRate = strBitRate;
        m_strCurResolution =  strResolution;
    }
    
    // Play Start
    class startPlayStartTimer extends TimerTask{ 
        @Override
        public void run() {
        	// run_play runs here on the Timer's thread, not on the main thread.
        	m_PlayStartTimer.cancel(); 
        	m_PlayStartTimer = null;
        	run_play();         
        }
    }; 
     
    /**
     * Starts run_play about one second later.
     */
    public void playStartTimer(){
    	m_PlayStartTimer = new Timer();
    	m_PlayStartTimer.schedule (new startPlayStartTimer(), 1000, 5000);
    }
    
    private void doCleanUp() {

        mVideoWidth = 0;
        mVideoHeight = 0;
        mIsVideoReadyToBePlayed = false;
        mIsVideoSizeKnown = false;

    }

    /**
     * Only logs the known video size and closes the buffering dialog.
     */
    private void startVideoPlayback() {
        Log.v(TAG, "startVideoPlayback");
        Log.v(TAG, "mVideoWidth: " + mVideoWidth + ", mVideoHeight: " + mVideoHeight);
        removeProgressDialog();

    }
    
    /**
     * Static handler that OnSysError posts to.
     */
    public static final Handler mHandler = new Handler();
    
    static boolean	m_bFFPANEL_READY	= false;		///< FFPANEL 준비됨
    
    //-------------------------------------------------------------------------------------
    //Surface는 시스템 쓰레드를 사용하므로 Handler를 사용하여 화면 그림을 동기화 한다
    
    final Handler handler = new Handler() {
          // Runs on the main thread because the handler is created together with the activity.
          // Timer tasks and other threads route all view changes through it. Every message carries
          // its id under "id" in the data Bundle. A message without one reads as 0 and falls to
          // default, which hides the menu. These message ids are numbered apart from the dialog
          // ids given to showDialog, so SHOW_LOADING and SCANCHANNEL_EDIT_FLAG may share a value.
          public void handleMessage(Message msg) {
        Bundle bundle = msg.getData();
        int id     = bundle.getInt("id");
        switch (id) {
        // Sent by RemoconBufferTimeoutThread when no key has arrived for about four seconds.
        case REMOCON_BUFFER_EXPIRE:
        	numberBufferStr = "";
        	remotecon_button_buffer.setText(numberBufferStr);
        	break;
        case BUFFERING_MESSAGE_EXPIRE:
            removeProgressDialog();
    		break;
        case BUFFERING_MESSAGE_START:
        	createProgressDialog();
            break;
        case REMOCON_TEXT_DISPLAY:
  			showToastMessageBox( HelloTVActivity.this.getResources().getText(R.string.now_change_channel) );
       		break;
        case SCREEN_SIZE_CHANGE:
    		screenSizeChange();
    								break;
    								case CHANNEL_CHANGE_RESP:
    									// Shows the channel number stored by channelChangeResult;
    									// the clear timer empties it five seconds later.
    									channel_change_text.setText(Integer.toString(m_nChannelChangeResp));
    				break;
    								case CHANNEL_CHANGE_RESP_CLEAR:
    									channel_change_text.setText("");
                break;
    								case SHOW_REMOTEVIEW:
    									// The one-second sleep runs on the main thread, so the
    									// screen does not respond until the menu appears.
    									try {
											Thread.sleep(1000);
    									} catch (Exception e) {
    										e.printStackTrace();
    									}
    									showMenu();
                break;
    								case SIGNAL_WEAK_MESSAGE:
                    					showDialog(SIGNALWEAK_MESSAGE);
                break;
              case SHOW_LOADING:
            	    Intent intent = new Intent();       
		    		intent.setClass(getApplicationContext(), LoadingActivity.class);
			    	HelloTVActivity.this.startActivity(intent);
      	  			break;
          // MenuFadeOutThread also lands here, because its message carries an empty Bundle.
          default:  
            mMenuContainer.setVisibility(View.INVISIBLE);
            m_bIsShowMenu = false;
		  break;
        }
          }
    };
    

    /**
     * Maps a channel digit or dash to its remote key name.
     */ 
    public static String getCodeInput(String code) {
            // For example, "7" gives "KEY_7" and "-" gives "KEY_DASH"; anything else, including a
            // longer string, gives the empty string.
            return "0".equals(code)?"KEY_0":"1".equals(code)?"KEY_1":
                   "2".equals(code)?"KEY_2":"3".equals(code)?"KEY_3":
                   "4".equals(code)?"KEY_4":"5".equals(code)?"KEY_5":
                   "6".equals(code)?"KEY_6":"7".equals(code)?"KEY_7":
                   "8".equals(code)?"KEY_8":"9".equals(code)?"KEY_9":
                   "-".equals(code)?"KEY_DASH":"";
    }
    
    /**
     * Sends a remote key code to the device.
     */
    public void setInputCode(String code) {
        // Exceptions from the service are printed, not passed to the caller.
        try {
        	  Log.d(TAG, "Remocon code input : " + code);
          relayService.controlDevice(code);	
        } catch (Exception e) {
          e.printStackTrace();
        }
    }

    /**
     * Cancels any earlier dialog first so only one is shown; the user can also cancel the new one.
     */
    public void createProgressDialog() {
        removeProgressDialog();
        
        loadingDialog = new ProgressDialog(this);
        String bufferMsg = bufferingMsg;
        if(!"".equals(bufferingAddMsg)) {
        	bufferMsg += "\n" + bufferingAddMsg;
        }
        loadingDialog.setMessage(bufferMsg);
        loadingDialog.setCancelable(true);
        
        Log.v(TAG, "show loading dialog..." );
        loadingDialog.show();
        
    }

    public void removeProgressDialog() {
        if(loadingDialog != null) {
            loadingDialog.cancel();
        }
    }
    
    /**
     * Restarts the auto-hide countdown on every showing. Setting the movie view's own layout
     * params again makes it lay out afresh.
     */
    private void showMenu()
    {
		menuHideTimer();
		m_bIsShowMenu = true;
        mMenuContainer.setVisibility(View.VISIBLE);
        mMovieView.setLayoutParams(mMovieView.getLayoutParams());
    }

    /**
     * Stops the auto-hide timer along with hiding, so the menu state and its timer stay in step.
     */
    private void hideMenu()
    {
    	m_bIsShowMenu = false;
    	mMenuContainer.setVisibility(View.INVISIBLE);
    	menuHideTimerStop(); 
    }
 
    /**
     * Opens the remote for the current mode and builds its buttons on first use. Home view mode
     * has no remote, so nothing happens in that mode.
     */
    private void showRemote()
    {
		if( m_nCurMode == MENUMODE_EXTERNAL )
		{
			if( !m_bRemoteButtonInit )
				addRemoteButtons();
				remote_controller_container.setVisibility(View.VISIBLE);
		}
		else if( m_nCurMode == MENUMODE_TUNER )
		{
			if( !m_bTunerButtonInit )
				addTunerRemoteButtons();
			tuner_remote_controller_container.setVisibility(View.VISIBLE);
		}
    	
    }

    private void hideRemote()
    {
    	remote_controller_container.setVisibility(View.GONE);
    	tuner_remote_controller_container.setVisibility(View.GONE);
    }

    public void OnInitGraphics(int w, int h){
    }
    

    // =========================================================================
    // METHODS
    // =========================================================================
    public static AlertDialog createAlertDialog(Context ctx, String title, String message)
    {
        // Builds the dialog without showing it; MessageBox adds a Dismiss button and shows it.
        return new AlertDialog.Builder(ctx)
                .setIcon(R.drawable.icon)
                .setTitle(title)
                .setMessage(message)
                .create();
    }

    public static void MessageBox( Context ctx, String title, String text)
    {
        AlertDialog d = createAlertDialog(ctx, title, text);
        d.setButton("Dismiss", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) { }
        });
        d.show();
    }    	
	
	/**
	 * @brief	ffplay 메시지 수신
	 * @param	text	[in] 메시지
	 */
	public void	OnMessage(String text) {
		System.out.println("ffplay Message: " + text);
	}

	/**
	 * @brief	System Call 의 치명적 오류가 발생
	 * @param	text	[in] 오류 메시지
	 */
	public void	OnSysError( final String text )
	{	
    	// Posts an empty task to mHandler and then blocks the calling thread for eight seconds.
    	mHandler.post( new Runnable() { 
    		public void	run() 
    		{
    		}
    	});
		
		// 메시지 표시를 위해 대기
    	try { Thread.sleep(8000); } catch (InterruptedException e) {};
	}
	
	@Override
	public void onFocusChange(View v, boolean hasFocus) {
	}
	
	/**
	 * Multiplies by the display density from DisplayMetrics; for example, 80 dp at density 1.5
	 * gives 120.0. The result is a float, and callers truncate it.
	 */
	public float PixelFromDP(int DP) {
		DisplayMetrics outMetrics = new DisplayMetrics ();
		getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		float temp = DP *outMetrics.density;
		return temp;
	}
	
	//////////////////////////////////////////////////////////////////////////////////
	
	public void setRemoconCode(String code) {
		// Sends the key without adding it to the on-screen number buffer.
		setRemoconCode(code, false);	
	}
	
	/**
	 * Shared entry point of the remote and navigation buttons. It vibrates, shows a toast for an
	 * empty key name, empties the on-screen number buffer for any non-digit key, adds the key to
	 * that buffer when isChannelChange is true, and passes the key to isNumber for sending.
	 * Exceptions on the way are printed and dropped.
	 */
	public void setRemoconCode(String code, boolean isChannelChange) {
    	final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
    	vibe.vibrate(AppObject.vibeTime);
		
		if("".equals(code)) {
			showToastMessage(getResources().getText(R.string.no_mapping_input_message).toString());
		} else try {
			System.out.println("Remocon code input : " + code);
			
			if( isNumberTextRefresh(code) )
			{
				numberBufferStr = "";
				this.remotecon_button_buffer.setText(numberBufferStr);			
			}

			if( isChannelChange )
			{
				addNumberToStringBuffer(code);
				setSubtitle("");
			}
			
			isNumber(code);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Digits and dash are collected for a delayed send: each press adds its character and restarts
	 * a one-second timer, so pressing 1 and then 2 within a second sends "12" once. Any other key
	 * first sends the pending digits at once, then sends itself through remoteButtonTouch and
	 * shows a toast.
	 */
	public void isNumber( String keyName )
	{
		String TempKeyNaem = keyName;
		if( TempKeyNaem == "KEY_1" || TempKeyNaem == "KEY_2"|| TempKeyNaem == "KEY_3"||
			TempKeyNaem == "KEY_4" || TempKeyNaem == "KEY_5"|| TempKeyNaem == "KEY_6"||
			TempKeyNaem == "KEY_7" || TempKeyNaem == "KEY_8"|| TempKeyNaem == "KEY_9"||
			TempKeyNaem == "KEY_0" || TempKeyNaem == "KEY_DASH")
		{
			// The dash becomes "-"; digit keys lose their "KEY_" prefix, so "KEY_7" adds "7".
			if( TempKeyNaem == "KEY_DASH" )
				m_strSendNumber += "-";
			else
				m_strSendNumber += TempKeyNaem.substring( 4 );
			
			startNumberIRSend();
			m_bNowInputNumber = true;
		}
		else
		{
	    	if( m_bNowInputNumber ) {
	    		stopNumberIRSendTimer();
				sendNumberIRData();
				m_bNowInputNumber = false;
	    	}			
			remoteButtonTouch( keyName );
			showToastMessageBox( getResources().getText(R.string.now_change_remotekey) );			
		}
	}
	
	/**
	 * True for any key that is not a digit or dash, which tells setRemoconCode to empty the
	 * on-screen buffer first.
	 */
	public boolean isNumberTextRefresh( String keyName )
	{
		String TempKeyNaem = keyName;
		if( TempKeyNaem == "KEY_1" || TempKeyNaem == "KEY_2"|| TempKeyNaem == "KEY_3"||
			TempKeyNaem == "KEY_4" || TempKeyNaem == "KEY_5"|| TempKeyNaem == "KEY_6"||
			TempKeyNaem == "KEY_7" || TempKeyNaem == "KEY_8"|| TempKeyNaem == "KEY_9"||
			TempKeyNaem == "KEY_0" || TempKeyNaem == "KEY_DASH")
		{
			return false;
		}
		return true;
	}
	
	/**
	 * Cancels a pending send and schedules a new one a second later, so the number goes out after
	 * a one-second pause in typing.
	 */
	public void startNumberIRSend(){
		stopNumberIRSendTimer();
		
		m_NumberIRSendTimer = new Timer();
		m_NumberIRSendTimer.schedule (new startNumberIRSendTimer(), 1000, 5000);
	}
	
	public void stopNumberIRSendTimer(){
    	if( m_NumberIRSendTimer != null ){
    		m_NumberIRSendTimer.cancel(); 
    		m_NumberIRSendTimer = null;
    	}
	}
	
	class startNumberIRSendTimer extends TimerTask{ 
        @Override
        public void run() {
        	m_NumberIRSendTimer.cancel(); 
        	m_NumberIRSendTimer = null;
        	
        	// sendNumberIRData runs here on the Timer's thread.
        	sendNumberIRData();
        }
    }; 
	
	/**
	 * Sends the buffered number for the current mode, then empties the buffer and posts
	 * REMOCON_TEXT_DISPLAY so the toast appears on the main thread. In tuner mode the whole number
	 * becomes one controlTunerChannel call, using the channel type from the scanned list; in
	 * external mode each character is sent as its own key 300 ms apart; other modes send nothing.
	 */
	public void sendNumberIRData(){
		
    	mMovieView.ChannelZapping( 4000 );	
    	
    	if( m_nCurMode == MENUMODE_TUNER )
    	{
    		// The whole buffer is parsed as one channel number, so "12" tunes channel 12.
    		int nChannel = Integer.parseInt( m_strSendNumber );
    		int nChannelType = m_scanedChannelListAdapter.getChannelType( nChannel );
    		relayService.controlTunerChannel( 1, nChannel, nChannelType, (short )4 );
    		if( !m_bIsSignal )
        	{
        		Message msg = handler.obtainMessage();
        		Bundle b = new Bundle();            		
        		b.putInt("id", SHOW_LOADING);
        		msg.setData(b);
        		handler.sendMessage(msg);
            	m_bIsSignal = true;	     			      			
        	}
    		
    	}else if( m_nCurMode == MENUMODE_EXTERNAL ){
    	
	    	int nCount = m_strSendNumber.length();
	    	
	    	// Saved for the favourite add button, which appears now and hides three seconds after
	    	// the last send.
	    	m_strAddFavoritNumber = m_strSendNumber;
	    	// While the last number's hide timer is pending the button is already shown.
	    	if( m_FavoAddButtonHideTimer == null )
	    		buttonHideHandler.post(buttonHideRunnable);
	    	// Restarting the timer moves the hide to three seconds after this send.
	    	favoriteChannelAddButtonHideTimer();
	    	
	    	for( int i = 0; i < nCount; i++ )
	    	{
	    		// Formatting a char with %s gives a one-character string, so '5' becomes "5" and
	    		// then "KEY_5".
	    		String strTemp = String.format("%s", m_strSendNumber.charAt(i) );
	    		String strTempKeyName;
	    		
	    		if( "-".equals( strTemp ) )
	    			strTempKeyName = "KEY_DASH";
	    		else
	    			strTempKeyName = "KEY_" + strTemp;
	    		
	            relayService.controlDevice( strTempKeyName );
	            
	            try {
	                // The 300 ms pause separates the keys, and it blocks whichever thread runs
	                // this: the Timer's thread, or the main thread when isNumber flushes.
	                Thread.sleep( 300 );
	            } catch(Exception e){
	            	
	            }
	    	}
    	}
        
    	m_strSendNumber = "";
    	m_bNowInputNumber = false;
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();            		
		b.putInt("id", REMOCON_TEXT_DISPLAY);
		msg.setData(b);
		handler.sendMessage(msg);
		
	}
	
	/**
	 * Sends one non-digit key. In tuner mode only KEY_CHUP and KEY_CHDN act, as
	 * controlTunerChannel with first argument 2 or 3, and other keys are not sent. External mode
	 * passes the key name to controlDevice, and home view sends nothing.
	 */
	public void remoteButtonTouch( String keyName )
	{

		mMovieView.ChannelZapping( 4000 );	

		if( m_nCurMode == MENUMODE_TUNER )
		{
			if( keyName == "KEY_CHUP" )
				relayService.controlTunerChannel( 2, 0, 0, (short )4 );
			else if( keyName == "KEY_CHDN" )
				relayService.controlTunerChannel( 3, 0, 0, (short )4 );
			if( !m_bIsSignal )
	    	{
	    		Message msg = handler.obtainMessage();
	    		Bundle b = new Bundle();            		
	    		b.putInt("id", SHOW_LOADING);
	    		msg.setData(b);
	    		handler.sendMessage(msg);
	        	m_bIsSignal = true;	     			      			
	    	}
		}
		else if( m_nCurMode == MENUMODE_EXTERNAL )
		{
            relayService.controlDevice( keyName );
		}
	}
	
	public void showToastMessage( String message )
	{
   		Toast.makeText(this, message, Toast.LENGTH_SHORT).show();   		
	}
	
	/**
	 * Resets the source and action buttons to full alpha, then disables and dims the active
	 * source's buttons plus the actions that mode does not offer: navigation in tuner mode, remote
	 * and navigation in home view. It records the mode in both mode fields and in the "source"
	 * preference, which is where run_play starts from. An unknown mode still sets the fields but
	 * stores no source.
	 */
	public void changeMenuMode( int nMode )
	{
		play_tuner_button.getBackground().setAlpha(255);
		play_external_button.getBackground().setAlpha(255);
		play_homeview_button.getBackground().setAlpha(255);
		play_external_button_normal.getBackground().setAlpha(255);
		play_homeview_button_normal.getBackground().setAlpha(255);
		play_remote_button.getBackground().setAlpha(255);
		play_setup_button.getBackground().setAlpha(255);
		play_navi_button.getBackground().setAlpha(255);

		SharedPreferences.Editor edit = mainPreference.edit();
				
		if( nMode == MENUMODE_TUNER )
		{
			play_tuner_button.setEnabled(false);
			play_tuner_button.getBackground().setAlpha(100);
			
			play_external_button.setEnabled(true);
			play_homeview_button.setEnabled(true);
			play_remote_button.setEnabled(true);
			play_setup_button.setEnabled(true);
			play_navi_button.setEnabled(false);
			play_navi_button.getBackground().setAlpha(100);
			edit.putString("source", "TV");
		}
		else if( nMode == MENUMODE_EXTERNAL )
		{
			play_tuner_button.setEnabled(true);
			play_external_button.setEnabled(false);
			play_external_button.getBackground().setAlpha(100);
			play_homeview_button.setEnabled(true);
			play_external_button_normal.setEnabled(false);
			play_external_button_normal.getBackground().setAlpha(100);			
			play_homeview_button_normal.setEnabled(true);
			play_remote_button.setEnabled(true);
			play_setup_button.setEnabled(true);
			play_navi_button.setEnabled(true);
			edit.putString("source", "EXTERNAL A/V");
		}
		else if( nMode == MENUMODE_HOMEVIEW )
		{
			play_tuner_button.setEnabled(true);
			play_external_button.setEnabled(true);
			play_homeview_button.setEnabled(false);
			play_homeview_button.getBackground().setAlpha(100);			
			play_external_button_normal.setEnabled(true);
			play_homeview_button_normal.setEnabled(false);
			play_homeview_button_normal.getBackground().setAlpha(100);			
			play_remote_button.setEnabled(false);
			play_remote_button.getBackground().setAlpha(100);
			play_setup_button.setEnabled(true);
			play_navi_button.setEnabled(false);
			play_navi_button.getBackground().setAlpha(100);
			edit.putString("source", "CAMERA");
		}
	
		m_nCurMode = nMode;
		m_nCurSourceMode = nMode;

		edit.commit();
	}
	
	
	
	
	
	//-------------------------------------------------------------------------------------
	// Parsing
	//-------------------------------------------------------------------------------------
	Document m_doc;

	Element m_order;

	NodeList m_ButtonNameitems;

	/**
	 * Parses an asset XML file and keeps its "ctrl" elements for getButtonName. Parse errors are
	 * logged and leave the earlier list in place, and an IOException from opening the asset
	 * reaches ReadButtonName, which logs it.
	 */
	private void readAssetsFile(String file) throws IOException {
		InputStream is = getAssets().open(file);
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
	
			m_doc = builder.parse(is);
			m_order = m_doc.getDocumentElement();
			
			m_ButtonNameitems = m_order.getElementsByTagName("ctrl");
		} catch (Exception e) {
			Log.d(TAG, "ButtonName.xml paser error"); 
		}
		is.close();
	}

	/**
	 * Returns the value attribute of the first ctrl element whose id attribute equals keyName, or
	 * "" when none does; an element with id "KEY_OK" and value "OK" would label the KEY_OK button
	 * "OK". readAssetsFile must have run first.
	 */
	public String getButtonName( String keyName )
	{
		for(int i = 0; i < m_ButtonNameitems.getLength(); i++)
		{
			Node item = m_ButtonNameitems.item(i);
			NamedNodeMap Attrs = item.getAttributes();
			Node attr = Attrs.getNamedItem("id");
			String temp = attr.getNodeValue();
			if( temp.compareTo(keyName) == 0   )
			{
				Node attr_value = Attrs.getNamedItem("value");
				temp = attr_value.getNodeValue();
				return temp;
			}
		}
	
		return "";
	}
	
	/**
	 * Creates the scanned-channel adapter once and binds it to its list view; later calls do
	 * nothing. A tap is ignored during the two-second channel lock; otherwise it records the
	 * position and, depending on the edit mode, tunes that channel, opens the edit dialog or opens
	 * the delete dialog.
	 */
	public void scanedChannelListAdapterInit(){
	    if( m_scanedChannelListAdapter == null )
	    {
	    	ArrayList<ScanedChannelItem> channelArrayList = new ArrayList<ScanedChannelItem>();	
	        scanedChannel_listView = (ListView) findViewById(R.id.scanchannel_list);
	        m_scanedChannelListAdapter = new ChannelListAdapter( this, R.layout.scaned_channel_row, channelArrayList, this, getResources() );
	        scanedChannel_listView.setAdapter(m_scanedChannelListAdapter);  
	        m_scanedChannelListAdapter.setFilePath( getFilesDir().getAbsolutePath() );
	        scanedChannel_listView.setOnItemClickListener(new OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			    	if( !m_bIsChannelChanging )
			    	{
			    		m_bIsChannelChanging = true;
			    		startChannelChangeInterval();

			    		final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			        	vibe.vibrate(AppObject.vibeTime);
				        
			            final String str = Integer.toString( m_scanedChannelListAdapter.getItem(position).getChannelNumber() );
			            // The selected position must be set before showDialog, because both
			            // dialogs read it.
			            m_scanedChannelListAdapter.setSelectedPosition(position);
			            
				    	if( m_nScanChannelEditMode == SCANCHANNEL_MODE_NONE )
				    	{
				    		showToastMessageBox( getResources().getText(R.string.now_change_channel) );
				        		
				    		int nChannel = Integer.parseInt( str );
				    		int nChannelType = m_scanedChannelListAdapter.getChannelType( nChannel );
				    		mMovieView.ChannelZapping( 4000 );	
				    		relayService.controlTunerChannel( 1, nChannel, nChannelType, (short )4 );
				    		if( !m_bIsSignal )
					    	{
					    		Message msg = handler.obtainMessage();
					    		Bundle b = new Bundle();            		
					    		b.putInt("id", SHOW_LOADING);
					    		msg.setData(b);
					    		handler.sendMessage(msg);
					        	m_bIsSignal = true;	     			      			
					    	}
				    	}
				    	else if( m_nScanChannelEditMode == SCANCHANNEL_MODE_EDIT )
				    	{
					    	showDialog(SCANCHANNEL_EDIT_FLAG);
					    }
				    	else if( m_nScanChannelEditMode == SCANCHANNEL_MODE_DELETE )
				    	{
					    	showDialog(SCANCHANNEL_DELETE_FLAG);					    	    
					    }
			    	}
            }});
	 	} 
	}
 
    /**
     * Parses a channel table: bytes 1 and 2 hold the count, low byte first, and record i, counting
     * from 1, takes bytes 3i to 3i+2 as a little-endian channel number followed by a type byte.
     * Byte 0 is not read. The loop stops at the count or at the first record that would run past
     * the array, and the list is then saved to file.
     */
    public void saveScanedChannelList(byte[] bpChannelData){
    	scanedChannelListAdapterInit();

		int nChannelCount = 0;
		if( bpChannelData != null && bpChannelData.length >= 3 )
			nChannelCount = ((bpChannelData[1] & 255)  | (bpChannelData[2] & 255 ) << 8);
    	for(int i = 1; i <= nChannelCount && i * 3 + 2 < bpChannelData.length; i++)
    	{
    	    // Masking with 255 stops Java's sign extension, so 0xFF adds 255 rather than -1; for
    	    // example, bytes 0x2C, 0x01 and 1 give channel 0x012C = 300 of type 1.
    	    int nChannelNum = ( bpChannelData[i*3+1] & 255 ) << 8 | ( bpChannelData[i*3] & 255); 
    	    int nChannelType = ( bpChannelData[i*3+2] & 255 ); 
    	    
    	    String strChannelName;
    	    
    	    // Type 1 gets the tuner_tele_name label, and any other type gets the tuner_cable_name
    	    // label.
    	    if(nChannelType == 1)
    	    	strChannelName = getResources().getText(R.string.tuner_tele_name).toString();
    	    else
    	    	strChannelName = getResources().getText(R.string.tuner_cable_name).toString();
    	    m_scanedChannelListAdapter.addScanedChannel( nChannelNum, strChannelName, nChannelType);
    	}
    	m_scanedChannelListAdapter.saveChannelListToFile();    	
    }
    
    public void getScanChannelListFromFile(){
    	scanedChannelListAdapterInit();
    	m_scanedChannelListAdapter.getChannelListFromFile();
    }
    
    /**
     * Touches that reach the activity go to the gesture detector, whose result decides whether the
     * event counts as handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent me)
    {    	
    	return gestureScanner.onTouchEvent(me);
    }
    
    public void initGestureScanner()
    {
		gestureScanner = new GestureDetector(new SimpleOnGestureListener()
		{
		 	@Override
		  	public boolean	onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		  	{
				boolean result = false;
				
				// 짧은 움직임은 터치로 처리
				if( Math.abs(e1.getX() - e2.getX()) < SWIPE_TOUCH_DISTANCE && Math.abs(e1.getY() - e2.getY()) < SWIPE_TOUCH_DISTANCE ) {
					onTouncEvent();
				}

				// Horizontal swipes switch lists only when gestures are enabled, no remote or
				// navigation overlay is showing and the mode is not home view. For example, moving
				// from x 400 to x 250 is 150 px to the left, over the 80 px minimum, so
				// leftGesture runs.
				if( m_bEnableGesture && remote_controller_container.getVisibility() != View.VISIBLE &&
					    tuner_remote_controller_container.getVisibility() != View.VISIBLE && 
					    navi_controller_container.getVisibility() != View.VISIBLE && m_nCurMode != MENUMODE_HOMEVIEW )
		            {
		            	if( e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE ){
		                leftGesture();
		            	}else if( e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE ){
		            		rightGesture();
		            	}else{
		            		m_nScrollX = 0;
		            	}
			            m_nScrollY = 0;
			            m_bGestureDetect = false;
				
				// SimpleOnGestureListener.onFling returns false, so flings are reported as not
				// handled.
				result = super.onFling(e1, e2, velocityX, velocityY);
		            }
				
				return result;
		  	}
		
			@Override
		   public boolean onSingleTapUp(MotionEvent e)
			{
				m_nScrollX = 0;
		        m_nScrollY = 0;
				onTouncEvent();
				
				 return true;  
			}
		
		
			// Returning true from onDown lets the detector go on to report scroll and fling events
			// for the same touch.
			@Override
			public boolean onDown(MotionEvent e) {
				m_nScrollX = 0;
		        m_nScrollY = 0;
				m_bGestureDetect = false; 
				return true; 
			}
		
			@Override
			public boolean onDoubleTap(MotionEvent e) { 
				return true;
			}

		    // distanceX and distanceY are the previous position minus the current one, so moving a
		    // finger up gives positive Y. The sum must pass 100 px vertically while staying within
		    // 30 px sideways; an upward drag of 120 px with 10 px of drift runs upGesture once,
		    // and m_bGestureDetect then blocks further gestures until the next down event.
		    @Override
		    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		    {
		    	boolean result = false;
		    	
		    	if( m_bEnableGesture && navi_controller_container.getVisibility() != View.VISIBLE && favorite_list_container.getVisibility() != View.VISIBLE && scanedchannel_list_container.getVisibility() != View.VISIBLE && m_nCurMode != MENUMODE_HOMEVIEW )
		    	{
		        // The compound assignment truncates the float sum to an int at every step.
		        m_nScrollX += distanceX;
		        m_nScrollY += distanceY;
		        
				if( m_nScrollY < -100 && !m_bGestureDetect && m_nScrollX > -30 && m_nScrollX < 30 )
				{
					
					  m_bGestureDetect = true;
			    	  m_nScrollX = 0;
			    	  m_nScrollY = 0;
					  downGesture();
				}
				else if( m_nScrollY > 100 && !m_bGestureDetect && m_nScrollX > -30 && m_nScrollX < 30 )
				{
					  m_bGestureDetect = true;
			    	  m_nScrollX = 0;
			    	  m_nScrollY = 0;
					  upGesture();
				}

				result = super.onScroll(e1, e2, distanceX, distanceY);
		    	}

				return result;
		    }
		});    	
    }
    
    /**
     * Single-tap behaviour by mode, closing the top layer first. In tuner mode it hides the menu,
     * or closes the channel list (saving it if edited and leaving edit mode), or hides the tuner
     * remote, or else shows the menu. External mode hides the menu or all of its overlays, or else
     * shows the menu; home view only toggles the menu.
     */
    public void onTouncEvent( ){

		if( m_nCurMode == MENUMODE_TUNER )
		{
			if( mMenuContainer.getVisibility() == View.VISIBLE )
				hideMenu();
			else if( scanedchannel_list_container.getVisibility() == View.VISIBLE )
			{
				if( m_bIsChannelListEdited )
					m_scanedChannelListAdapter.saveChannelListToFile();
				m_bIsChannelListEdited = false;
				m_nScanChannelEditMode = SCANCHANNEL_MODE_NONE;
				changeChannelListEditButton(SCANCHANNEL_MODE_NONE);
				m_scanedChannelListAdapter.setEditMode( SCANCHANNEL_MODE_NONE );
				scanedchannel_list_container.setVisibility( View.GONE );
				m_scanedChannelListAdapter.notifyDataSetChanged();
			}
			else if( tuner_remote_controller_container.getVisibility() == View.VISIBLE )
			{
				hideRemote();
			}
			else
			{
				showMenu();
			}			
		}
		else if( m_nCurMode == MENUMODE_EXTERNAL )
		{
				if( mMenuContainer.getVisibility() == View.VISIBLE )
					hideMenu();
				else if( favorite_list_container.getVisibility() == View.VISIBLE || remote_controller_container.getVisibility() == View.VISIBLE || navi_controller_container.getVisibility() == View.VISIBLE || tuner_remote_controller_container.getVisibility() == View.VISIBLE )
				{
					favorite_list_container.setVisibility(View.GONE);
					navi_controller_container.setVisibility(View.GONE);
					hideRemote();
				}
				else
				{
					showMenu();
					navi_controller_container.setVisibility(View.GONE);
			    	hideRemote();
				}			
		}
		else if( m_nCurMode == MENUMODE_HOMEVIEW )
		{
				if( mMenuContainer.getVisibility() == View.VISIBLE )
					hideMenu();
				else
					showMenu();
		}
    }
    
  	/**
  	 * Opens the channel list for the current mode while the menu is hidden; in external mode the
  	 * favourites adapter is reloaded first.
  	 */
  	public void	rightGesture() {
		if( !m_bIsShowMenu )
  		{
  			if( m_nCurMode == MENUMODE_TUNER ){
  				scanedchannel_list_container.setVisibility(View.VISIBLE);
  			}else if( m_nCurMode == MENUMODE_EXTERNAL ){
  		    	ArrayList<ChannelItem> channelArrayList = new ArrayList<ChannelItem>();
  		    	favoriteChannelAdapter.init();
  		    	
  		    	favoriteChannelAdapter.notifyDataSetChanged();
  		    					  				  				
  		  		favorite_list_container.setVisibility(View.VISIBLE);
  			}
  				
  		}

  	}
  	
  	public void	leftGesture() {
		if( !m_bIsShowMenu )
  		{
  			if( m_nCurMode == MENUMODE_TUNER ){
  				if( scanedchannel_list_container.getVisibility() == View.VISIBLE )
  	  				scanedchannel_list_container.setVisibility(View.GONE);
  			}else if( m_nCurMode == MENUMODE_EXTERNAL ){
  				if( favorite_list_container.getVisibility() == View.VISIBLE )
  	  				favorite_list_container.setVisibility(View.GONE);
  			}
  		}
  	}
  	
  	/**
  	 * With a remote open, an upward swipe moves it to the top of the screen. Otherwise, with the
  	 * menu hidden and outside home view, it sends KEY_CHUP under the two-second lock and shows a
  	 * toast at the top.
  	 */
  	public void	upGesture() {
  		if( remote_controller_container.getVisibility() == View.VISIBLE ){
			FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
			View remoteView = findViewById(R.id.remote_scrollview);  
			paramsTemp.gravity = Gravity.TOP; 
			remoteView.setLayoutParams(paramsTemp);
		}else if( tuner_remote_controller_container.getVisibility() == View.VISIBLE ){
			FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
			View remoteView = findViewById(R.id.tuner_remote_view);  
			paramsTemp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP; 
			remoteView.setLayoutParams(paramsTemp);
		}else if( !m_bIsShowMenu && m_nCurMode != MENUMODE_HOMEVIEW ){
			if( !m_bIsChannelChanging )
			{
				m_bIsChannelChanging = true;
		  		startChannelChangeInterval();
		  		
		  		final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);
				Toast toast = new Toast(this);
		     	View vToast = getLayoutInflater().inflate(R.layout.toast, null); 
		        toast.setView(vToast);
		        toast.setDuration(Toast.LENGTH_SHORT);  
		        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 0);  
		        toast.show();   
		        
		        final TextView toastText = (TextView) vToast.findViewById( R.id.toastview_text );
		        toastText.setText( getResources().getText(R.string.toast_channelup) );
		    	
		    	remoteButtonTouch( "KEY_CHUP" );
			}
		} 
  	}
  	
  	/**
  	 * Mirror of upGesture: it moves an open remote to the bottom, or sends KEY_CHDN under the
  	 * two-second lock with a toast at the bottom.
  	 */
  	public void	downGesture() {
		if( remote_controller_container.getVisibility() == View.VISIBLE ){
			FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
			View remoteView = findViewById(R.id.remote_scrollview);  
			paramsTemp.gravity = Gravity.BOTTOM; 
			remoteView.setLayoutParams(paramsTemp);
		}else if( tuner_remote_controller_container.getVisibility() == View.VISIBLE ){
			FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
			View remoteView = findViewById(R.id.tuner_remote_view);  
			paramsTemp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; 
			remoteView.setLayoutParams(paramsTemp);
		}else if( !m_bIsShowMenu && m_nCurMode != MENUMODE_HOMEVIEW ){
			if( !m_bIsChannelChanging )
			{
				m_bIsChannelChanging = true;
		  		startChannelChangeInterval();

				final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);

				   Toast toast = new Toast(this);
		     	View vToast = getLayoutInflater().inflate(R.layout.toast, null); 
			        toast.setView(vToast);
			        toast.setDuration(Toast.LENGTH_SHORT);  
			        toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0);  
			        toast.show();   
			        
			        final TextView toastText = (TextView) vToast.findViewById( R.id.toastview_text );
			        toastText.setText( getResources().getText(R.string.toast_channeldown) );
		        
				remoteButtonTouch( "KEY_CHDN" );
			}
		}
  	}
  	
  	/**
  	 * Moves the typed-number and channel-response labels together: 0 puts them at the bottom, 1 at
  	 * the top, and other values do nothing. Both views share one params object.
  	 */
  	public void moveChannelDisplayTextView( int nPosition )
  	{
  		FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  		
  		
  		if( nPosition == 0 )
  		{
  			View channelView = findViewById( R.id.remote_controller_number );    			
  			paramsTemp.gravity = Gravity.BOTTOM;
  			channelView.setLayoutParams(paramsTemp);  		
  			View channelRespView = findViewById( R.id.channel_change_number );    			
  			paramsTemp.gravity = Gravity.BOTTOM;
  			channelRespView.setLayoutParams(paramsTemp);
  		}
  		else if( nPosition == 1 )
  		{
  			View channelView = findViewById( R.id.remote_controller_number );    			
  			paramsTemp.gravity = Gravity.TOP;
  			channelView.setLayoutParams(paramsTemp);
  			View channelRespView = findViewById( R.id.channel_change_number );    			
  			paramsTemp.gravity = Gravity.TOP;
  			channelRespView.setLayoutParams(paramsTemp);
  		}
  	}
  	
  	/**
  	 * Edit and delete each toggle their own mode, and pressing one while the other is active
  	 * switches straight over. Either press marks the list as edited, which makes closing it save
  	 * to file.
  	 */
  	public void ChannelListEditButtonInit(){
  		
			channelList_edit_button   = (ImageButton)findViewById(R.id.button_channelist_edit);
			channelList_edit_button.setOnClickListener(new OnClickListener() {
			public void onClick( View v ){
		
				final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);
				m_bIsChannelListEdited = true;
				if( m_nScanChannelEditMode == SCANCHANNEL_MODE_EDIT )
				{
					m_nScanChannelEditMode = SCANCHANNEL_MODE_NONE;
					changeChannelListEditButton(SCANCHANNEL_MODE_NONE);
					m_scanedChannelListAdapter.setEditMode( SCANCHANNEL_MODE_NONE );
				}
				else
				{
					m_nScanChannelEditMode = SCANCHANNEL_MODE_EDIT;
					changeChannelListEditButton(SCANCHANNEL_MODE_EDIT);
					m_scanedChannelListAdapter.setEditMode( SCANCHANNEL_MODE_EDIT );
				}
				m_scanedChannelListAdapter.notifyDataSetChanged();
			}});
			
			channelList_delete_button   = (ImageButton)findViewById(R.id.button_channelist_delete);
			channelList_delete_button.setOnClickListener(new OnClickListener() {
			public void onClick( View v ){
		
				final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);
				m_bIsChannelListEdited = true;
				if( m_nScanChannelEditMode == SCANCHANNEL_MODE_DELETE )
				{
					m_nScanChannelEditMode = SCANCHANNEL_MODE_NONE;
					changeChannelListEditButton(SCANCHANNEL_MODE_NONE);
					m_scanedChannelListAdapter.setEditMode( SCANCHANNEL_MODE_NONE );
				}
				else
				{
					m_nScanChannelEditMode = SCANCHANNEL_MODE_DELETE;
					changeChannelListEditButton(SCANCHANNEL_MODE_DELETE);
					m_scanedChannelListAdapter.setEditMode( SCANCHANNEL_MODE_DELETE );
				}
				m_scanedChannelListAdapter.notifyDataSetChanged();
			}
			});
			
			channelList_reset_button   = (ImageButton)findViewById(R.id.button_channelist_reset);
			channelList_reset_button.setOnClickListener(new OnClickListener() {
			public void onClick( View v ){
	
				final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
				vibe.vibrate(AppObject.vibeTime);
				showDialog(SCANCHANNEL_RESET_FLAG);
			}
			});
			
			favorite_channel_add_button = (ImageButton)findViewById(R.id.button_favoritechannel_add);
			favorite_channel_add_button.setVisibility(View.GONE);
			
			favorite_channel_add_button.setOnClickListener(new OnClickListener() {
				public void onClick( View v ){
			
					final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
					vibe.vibrate(AppObject.vibeTime);
					
					Toast.makeText(HelloTVActivity.this, getResources().getText(R.string.favorite_channel_add), Toast.LENGTH_LONG).show();
					// Stores the number last sent in external mode, with an empty name.
					favoriteChannelAdapter.addChannel( new ChannelItem(m_strAddFavoritNumber, "") );
				}
			});
  	}
  	
  	/**
  	 * While edit or delete is active the other two buttons are disabled and dimmed so the modes
  	 * cannot mix; any other value enables all three.
  	 */
  	public void changeChannelListEditButton( int nMode ){
		if( nMode == SCANCHANNEL_MODE_EDIT )
		{
			channelList_edit_button.setEnabled(true);
			channelList_edit_button.getBackground().setAlpha(255);
			channelList_delete_button.setEnabled(false);
			channelList_delete_button.getBackground().setAlpha(100);
			channelList_reset_button.setEnabled(false);
			channelList_reset_button.getBackground().setAlpha(100);
		}
		else if( nMode == SCANCHANNEL_MODE_DELETE )
		{
			channelList_edit_button.setEnabled(false);
			channelList_edit_button.getBackground().setAlpha(100);
			channelList_delete_button.setEnabled(true);
			channelList_delete_button.getBackground().setAlpha(255);
			channelList_reset_button.setEnabled(false);
			channelList_reset_button.getBackground().setAlpha(100);
		}
		else
		{
			channelList_edit_button.setEnabled(true);
			channelList_edit_button.getBackground().setAlpha(255);
			channelList_delete_button.setEnabled(true);
			channelList_delete_button.getBackground().setAlpha(255);
			channelList_reset_button.setEnabled(true);
			channelList_reset_button.getBackground().setAlpha(255);
		}
  	}
  
  	/**
  	 * Runs before each showing of a managed dialog, whereas onCreateDialog runs only the first
  	 * time for an id, so this is where the edit fields are reloaded from the current selection.
  	 */
  	@Override
  	protected void onPrepareDialog(int id,Dialog d) {
  		super.onPrepareDialog(id, d);
  		
		scan_channel_number   = (EditText)d.findViewById(R.id.favorite_add_channel_number);
		scan_channel_name   = (EditText)d.findViewById(R.id.favorite_add_channel_name);  
  		
  		switch (id) {
	    case SCANCHANNEL_EDIT_FLAG:
	    	scan_channel_number.setText( Integer.toString( m_scanedChannelListAdapter.getItem(m_scanedChannelListAdapter.getSelectedPosition()).getChannelNumber() ) );
	    	scan_channel_name.setText( m_scanedChannelListAdapter.getItem(m_scanedChannelListAdapter.getSelectedPosition()).getChannelName() );          
	      break;
	    default:
	      break;
	    } 
	  }
  	
  	/**
  	 * Builds each dialog by id; an unknown id returns null.
  	 */
  	@Override
	protected Dialog onCreateDialog(int id) {
  	  System.out.println("onCreateDialog, id: " + id);
	  Dialog dialog;

	    switch (id) {
	    // The number field is disabled and given input type 0, so only the name can change; OK
	    // writes both values back for the selected position.
	    case SCANCHANNEL_EDIT_FLAG:
	      	dialog = new Dialog(this);
	      	dialog.setContentView(R.layout.favorite_add_dialog);
	      	dialog.setTitle(getResources().getText(R.string.edit_channel));
            TextView text   = (TextView)dialog.findViewById(R.id.text);
            View     okButton     = dialog.findViewById(R.id.farorite_add_ok_button);
            View     cancelButton         = dialog.findViewById(R.id.farorite_add_cancel_button);
            scan_channel_name   = (EditText)dialog.findViewById(R.id.favorite_add_channel_name);
            scan_channel_name.setSingleLine();
            text.setText( getResources().getText(R.string.insert_edit_channel) );
        	dialog.setOwnerActivity( this );
        	
            scan_channel_number   = (EditText)dialog.findViewById(R.id.favorite_add_channel_number);
            scan_channel_number.setSingleLine();
            scan_channel_number.setEnabled(false);
            scan_channel_number.setInputType( 0 );
            scan_channel_number.setText( Integer.toString( m_scanedChannelListAdapter.getItem(m_scanedChannelListAdapter.getSelectedPosition()).getChannelNumber() ) );
        	scan_channel_name.setText( m_scanedChannelListAdapter.getItem(m_scanedChannelListAdapter.getSelectedPosition()).getChannelName() );
        	
        	okButton.setOnClickListener(new OnClickListener() {
                // The listener keeps its own reference to the dialog through setDialog, because an
                // anonymous class can only capture a final local variable and this one is not
                // final.
                Dialog dialog;
                public OnClickListener setDialog(Dialog dialog) {
                    this.dialog = dialog;
                    return this;
                }
				public void onClick( View v ){
					String channelcode = scan_channel_number.getText().toString();
					String channelname = scan_channel_name.getText().toString();
                	m_scanedChannelListAdapter.editChannel( m_scanedChannelListAdapter.getSelectedPosition(), Integer.parseInt(channelcode), channelname );
                    m_scanedChannelListAdapter.notifyDataSetChanged();				    
                    dialog.dismiss();
              }
              }.setDialog(dialog)
            );
        	
      cancelButton.setOnClickListener(new OnClickListener() {
        Dialog dialog;
        public OnClickListener setDialog(Dialog dialog) {
          this.dialog = dialog;
          return this;
        }
        public void onClick( View v ){
          dialog.dismiss();
        }
      }.setDialog(dialog)
      );
	      
	      break;
	    // Yes deletes the selected row from the adapter; the file is written when the list is
	    // closed after being edited.
	    case SCANCHANNEL_DELETE_FLAG:
	    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    	builder.setMessage( getResources().getText(R.string.scanchannelliset_delete) )
	    	       .setCancelable(false)
	    	       .setPositiveButton( getResources().getText(R.string.yes_string), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	                	m_scanedChannelListAdapter.deleteChannel(m_scanedChannelListAdapter.getSelectedPosition() );
	                    m_scanedChannelListAdapter.notifyDataSetChanged();
	    	           }
	    	       })
	    	       .setNegativeButton( getResources().getText(R.string.no_string), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog alert = builder.create();
	    	dialog = alert;	      
	      break;
	    // Yes only sets the channellist_reset preference, so the list is requested from the
	    // service on the next onCreate.
	    case SCANCHANNEL_RESET_FLAG:
	    	AlertDialog.Builder resetbuilder = new AlertDialog.Builder(this);
	    	resetbuilder.setMessage( getResources().getText(R.string.scanchannelliset_reset) )
	    	       .setCancelable(false)
	    	       .setPositiveButton( getResources().getText(R.string.yes_string), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	        		
    	        			final SharedPreferences.Editor edit = mainPreference.edit();
    	        			edit.putBoolean("channellist_reset", true);
    	        			edit.commit();	    						
	    	           }
	    	       })
	    	       .setNegativeButton( getResources().getText(R.string.no_string), new DialogInterface.OnClickListener() {
	    	           public void onClick(DialogInterface dialog, int id) {
	    	                dialog.cancel();
	    	           }
	    	       });
	    	AlertDialog resetalert = resetbuilder.create();
	    	dialog = resetalert;	      
	      break;
	    case DIALOG_NO_SIGNAL: 
	        dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle( getResources().getText(R.string.no_signal_message) )
	            .setPositiveButton( getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int whichButton) {
	                }
	            })
	            .create();  
	      break;
	    // Log out stops the service and returns RESULT_DISCONNECT_NORMAL. Cancel clears
	    // m_bIsSignal, so MovieViewError stops opening this dialog until a key press sets the flag
	    // again.
	    case SIGNALWEAK_MESSAGE:
  	    	AlertDialog.Builder signalweekbuilder = new AlertDialog.Builder(this);
  	    	signalweekbuilder.setMessage( getResources().getText(R.string.signalweek_warning) )
  	    	       .setCancelable(false)
  	    	       .setPositiveButton( getResources().getText(R.string.logout), new DialogInterface.OnClickListener() {
  	    	           public void onClick(DialogInterface dialog, int id) {
    						hideMenu();
    						remote_controller_container.setVisibility(View.GONE);
    					try{
    						if( relayService != null )
    							relayService .terminateService();
    					}catch( Exception e ){
    							e.printStackTrace(); 
    					}
    			
    					Intent intent =  getIntent();
    					setResult(RESULT_DISCONNECT_NORMAL, intent);
    					finish();
  	    	           }
  	    	       })
  	    	       .setNegativeButton( getResources().getText(R.string.cancel_string), new DialogInterface.OnClickListener() {
  	    	           public void onClick(DialogInterface dialog, int id) {
  	    	        	m_bIsSignal = false;   
  	    	                dialog.cancel();
  	    	           }
  	    	       });
  	    	AlertDialog signalweekalert = signalweekbuilder.create();
  	    	dialog = signalweekalert;
  	      break;	    	
	    case SOURCE_CHANGE_ERROR: 
	        dialog = new AlertDialog.Builder(this)
	            .setIcon(R.drawable.alert_dialog_icon)
	            .setTitle( getResources().getText(R.string.source_change_error) )
	            .setPositiveButton( getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	
	                }
	            })
	            .create();  
	      break;
		default:
		  dialog = null;
	    }
    return dialog;
  }     
	
	public void	disconnectByAdmin()
	{
		try{
			if( relayService != null )
				relayService .terminateService();
		}catch( Exception e ){
			e.printStackTrace(); 
		}

		Intent intent =  getIntent();
		setResult(RESULT_DISCONNECT_BY_ADMIN, intent);
		finish();
	}

	/**
	 * Stores the channel number, posts CHANNEL_CHANGE_RESP so the main thread shows it, and
	 * schedules its removal five seconds later.
	 */
	public void channelChangeResult( int nChannel, byte bType )
	{
		m_nChannelChangeResp = nChannel;
		
		Message msg = handler.obtainMessage();
		Bundle b = new Bundle();            		
		b.putInt("id", CHANNEL_CHANGE_RESP);
		msg.setData(b);
		handler.sendMessage(msg);
		
		startChannelChangeClear();
	}
	
    /**
     * Portrait uses a fixed 600 by 400 pixel view. Landscape reapplies the size that was showing:
     * m_nCurScreenSizeMode holds the next mode, so one step back is the current one, and from 4:3
     * the step back wraps to full.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Checks the orientation of the screen
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {    
			
        	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
        	params.gravity = Gravity.CENTER;
        	params.width = 600;
        	params.height = 400;
        	mMovieView.setLayoutParams(params);
        
		} else if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {   
			int nTemp = 1;
			if( m_nCurScreenSizeMode == SCREEN_SIZE_MODE_43 )
				nTemp = SCREEN_SIZE_MODE_FULL;
			else
				nTemp = m_nCurScreenSizeMode - 1;
			
			getLayoutParams( nTemp );
		} 
    }
    
    /**
     * Applies the current mode, then advances the cycle 4:3, 16:9, mini, full and back to 4:3.
     */
    public void screenSizeChange()
    {
		getLayoutParams( m_nCurScreenSizeMode );
    	
		m_nCurScreenSizeMode++;
		if( m_nCurScreenSizeMode > SCREEN_SIZE_MODE_FULL )
			m_nCurScreenSizeMode = SCREEN_SIZE_MODE_43;
    }
    
    /**
     * Sizes the movie view for a mode from the display size, applies the params, and stores the
     * mode number as the "screensize" preference. 4:3 and mini make the width 4/3 of the height,
     * so 1280 by 720 becomes 960 by 720; 16:9 makes the height 9/16 of the width, so 1280 by 800
     * becomes 1280 by 720; full keeps the display size.
     */
    public FrameLayout.LayoutParams getLayoutParams( int nCurMode ) 
    {
    	FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,FrameLayout.LayoutParams.FILL_PARENT);
    	params.gravity = Gravity.CENTER;
    	
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        float displayWidth = display.getWidth();
        float displayHeight = display.getHeight();
        String strScreenSize = "1";
        
        if( nCurMode == SCREEN_SIZE_MODE_43 )
        {
        	// changeValus is 4H/(3W), so width times changeValus is 4H/3; for example, 720 × 4 / 3
        	// = 960.
        	float changeValus = 4.0f * displayHeight / ( 3.0f * displayWidth );
        	displayWidth = (int)(displayWidth * changeValus);
            float screenWidthMargin = ((int)displayWidth - displayWidth)/2;			    	    		            
            strScreenSize = "1";
            params.setMargins((int)screenWidthMargin, 0, (int)screenWidthMargin, 0);
        }else if( nCurMode == SCREEN_SIZE_MODE_169 ){
        	// changeValus is 9W/(16H), so height times changeValus is 9W/16; for example, 1280 × 9
        	// / 16 = 720.
        	float changeValus = 9.0f * displayWidth / ( 16.0f * displayHeight );
        	displayHeight = (int)(displayHeight * changeValus);
            float screenHeightMargin = ((int)displayHeight - displayHeight)/2;				    	    		                    
            strScreenSize = "2";
            params.setMargins(0, (int)screenHeightMargin, 0, (int)screenHeightMargin);
        }else if( nCurMode == SCREEN_SIZE_MODE_MINI ){
        	float changeValus = 4.0f * displayHeight / ( 3.0f * displayWidth );
        	displayWidth = (int)(displayWidth * changeValus);
            float screenWidthMargin = ((int)displayWidth - displayWidth)/2;			    	    				            
            strScreenSize = "3";            
            params.setMargins((int)screenWidthMargin, 0, (int)screenWidthMargin, 0);
        }else if( nCurMode == SCREEN_SIZE_MODE_FULL ){            
            strScreenSize = "4";
            params.setMargins(0, 0, 0, 0);
        }

        params.width = (int)displayWidth;
    	params.height = (int)displayHeight;
        mMovieView.setLayoutParams(params);
    	mMovieView.invalidate();
        
		SharedPreferences.Editor edit = mainPreference.edit();
		edit.putString("screensize", strScreenSize);
		edit.commit();         
        
        return params;
    }

	/**
	 * Shows the image for m_nCurScreenSizeMode, which at a click is the mode about to be applied.
	 */
	void screenSizeButtonImageChange()
	{

		if( m_nCurScreenSizeMode == SCREEN_SIZE_MODE_43 )
			screenSizeChangeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scr_43));
		else if( m_nCurScreenSizeMode == SCREEN_SIZE_MODE_169 )
			screenSizeChangeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scr_169));
		else if( m_nCurScreenSizeMode == SCREEN_SIZE_MODE_MINI )
			screenSizeChangeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scr_mini));
		else if( m_nCurScreenSizeMode == SCREEN_SIZE_MODE_FULL )
			screenSizeChangeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.scr_full));		
	}
	
	public void setRemoteViewPositionInit()
	{
		FrameLayout.LayoutParams paramsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
		View remoteView = findViewById(R.id.remote_scrollview);  
		paramsTemp.gravity = Gravity.BOTTOM; 
		remoteView.setLayoutParams(paramsTemp);
		FrameLayout.LayoutParams TunerParamsTemp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);  
		View tunerRemoteView = findViewById(R.id.tuner_remote_view);  
		TunerParamsTemp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM; 
		tunerRemoteView.setLayoutParams(TunerParamsTemp);
	}
	
	/**
	 * Replaces any pending clear, so the label stays for five seconds after the latest response.
	 */
	public void startChannelChangeClear()
	{
		if( m_ChannelChangeClearTimer != null )
		{
			m_ChannelChangeClearTimer.cancel(); 
			m_ChannelChangeClearTimer = null;
		}
		
		m_ChannelChangeClearTimer = new Timer();
		m_ChannelChangeClearTimer.schedule (new startChannelChangeClearTimer(), 5000, 10000);
	}
	
	class startChannelChangeClearTimer extends TimerTask{ 
		@Override
		public void run() {
			m_ChannelChangeClearTimer.cancel(); 
			m_ChannelChangeClearTimer = null;
			
			Message msg = handler.obtainMessage();
			Bundle b = new Bundle();            		
			b.putInt("id", CHANNEL_CHANGE_RESP_CLEAR);
			msg.setData(b);
			handler.sendMessage(msg);
		}
	};
	
	/**
	 * The first call creates the Toast and later calls only change its text before showing it
	 * again.
	 */
	public void showToastMessageBox( CharSequence message )
	{
		if( toastBox == null )
			toastBox =  Toast.makeText(this, message,Toast.LENGTH_LONG);
		else
			toastBox.setText( message.toString() );
		
		toastBox.show();
	}
	
	/**
	 * Clears m_bIsChannelChanging two seconds later. Callers set the flag first and start this
	 * only when it was false, so one lock timer runs at a time.
	 */
	public void startChannelChangeInterval()
	{		
		m_ChannelChangeIntervalTimer = new Timer();
		m_ChannelChangeIntervalTimer.schedule (new startChannelChangeIntervalTimer(), 2000, 5000);
	}
	
	class startChannelChangeIntervalTimer extends TimerTask{ 
		@Override
		public void run() {
			m_ChannelChangeIntervalTimer.cancel(); 
			m_ChannelChangeIntervalTimer = null;
			
			m_bIsChannelChanging = false;
		}
	};
	
	public void keepAliveMessage() {
		Log.e( "FFMpegMovieViewAndroid", "========== CMD_BYTES_STB_UTV_COMMON_STB_KEEPALIVE_REQ"); 
	
	}
	
    /**
     * Movie view errors show the weak-signal dialog through the handler, but only while
     * m_bIsSignal is true; after the user cancels it, later errors are only logged.
     */
    @Override
    public void MovieViewError(int type, int code) {
  	  Log.e(TAG, "MovieViewErrortype="+type + "code="+code );

  	  if( m_bIsSignal )
  	  {
  		  Message msg = handler.obtainMessage();
  		  Bundle b = new Bundle();            		
  		  b.putInt("id", SIGNAL_WEAK_MESSAGE);
  		  msg.setData(b);
  		  handler.sendMessage(msg);	  		   
  	  }
    }
	    
	  /**
	   * Empties the on-screen number buffer after about four seconds, 40 checks of 100 ms each.
	   * setFinish(true) makes it stop at the next check without posting, which
	   * addNumberToStringBuffer does when another key arrives.
	   */
	  private class RemoconBufferTimeoutThread extends Thread
	  {
	        Handler handler;

	        public RemoconBufferTimeoutThread(Handler handler)
	        {
	              this.handler = handler;
	        }
	        
	        int maxTime = 40;

	        boolean isFinish = false;
	        
	        public boolean isFinish() {
	              return isFinish;
	        }

	        public void setFinish(boolean isFinish) {
	              this.isFinish = isFinish;
	        }

	        @Override
	        public void run()
	        {
	        	for(int i = 0; i < maxTime; i++) {
	            	if(isFinish) {
	            		break;
	            	}
	                try
	                {
	                      Thread.sleep(100);
	                } catch (InterruptedException e)
	                {
	                      e.printStackTrace();
	                }
	        	}
        		if(!isFinish) {
	                Message msg = handler.obtainMessage();
	                Bundle b = new Bundle();
	                b.putInt("id", REMOCON_BUFFER_EXPIRE);
	                msg.setData(b);
	                handler.sendMessage(msg);
	            }
	            
	        }
	  }
	    
	  /**
	   * Appends the key's display text with "KEY_" removed, so "KEY_1" then "KEY_2" show "12" and
	   * "KEY_CHDN" shows "CHDOWN", then restarts the four-second clear.
	   */
	  public void addNumberToStringBuffer(String keyName){
		  String displayString = getDisplayString(keyName);
		  
		  numberBufferStr += displayString;
		  numberBufferStr = numberBufferStr.replace("KEY_", "");
		  remotecon_button_buffer.setText(numberBufferStr);
		  
		  if(numberBuffer != null) numberBuffer.setFinish(true);
		  numberBuffer = new RemoconBufferTimeoutThread(handler);
		  numberBuffer.start();
		}
	    
	  /**
	   * Renames four keys: dash becomes "-", and the three down keys are spelt out in full. Other
	   * names pass through unchanged, with their prefix.
	   */
	  public String getDisplayString(String keyName) {
		  
		  String strTemp = keyName;
      
		  if (keyName.equals("KEY_DASH")) {
		      strTemp = "-";
		  } else if (keyName.equals("KEY_DN")) {
		      strTemp = "DOWN";
		  } else if (keyName.equals("KEY_CHDN")) {
		      strTemp = "CHDOWN";
		  } else if (keyName.equals("KEY_VOLDN")) {
		      strTemp = "VOLDOWN";
		  } 
		  
		  return strTemp;
	 }
	  
    /**
     * Click listener that makes the view given at construction invisible.
     */
    class HideMeListener implements OnClickListener {
        final View mTarget;

        HideMeListener(View target) {
            mTarget = target;
        }

        @Override
        public void onClick(View v) {
            mTarget.setVisibility(View.INVISIBLE);
        }
    }
        
    /**
     * Consumes Home and Back and lets other keys through. Home stops streaming; Back terminates
     * the service and calls restartPackage for this package, and onKeyUp then finishes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
      boolean result = true;
      final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

      switch (keyCode) {
      case KeyEvent.KEYCODE_HOME:
    	  System.out.println("[HelloTVActivity] ---------------------\n onHomePressed - m_ffbridge.set_stop(true); \n");
    	  try {
    		  if( relayService != null )
    			  relayService.stopStreaming();
    	  } catch (Exception e) {
    		  e.printStackTrace();
    	  }
        break;
      case KeyEvent.KEYCODE_BACK:
    	  System.out.println("[HelloTVActivity] ---------------------\n onBackPressed - m_ffbridge.set_stop(true); \n");
    	  try {
    		  if( relayService != null ) {
    			  relayService.terminateService();
    			  
    	    		try{
    	    			ActivityManager am = (ActivityManager) getSystemService(Service.ACTIVITY_SERVICE); 
    	    			am.restartPackage(getPackageName()); 
    	    		}catch( Exception e ){
    	  				e.printStackTrace();
    	    		}    			  
    		  }
    	  } catch (Exception e) {
    		  e.printStackTrace();
    	  }
        break;
      default:
        result = false;
        break;
      }
      return result; 
    }
    
    /**
     * Volume keys call adjustStreamVolume with ADJUST_SAME and FLAG_SHOW_UI, which shows the music
     * volume panel without changing the level.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
      boolean result = true;
      final AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
      switch (keyCode) {
      case KeyEvent.KEYCODE_HOME:
    	  break;
      case KeyEvent.KEYCODE_VOLUME_UP:
      		mAudioManager.adjustStreamVolume ( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
    	  break;			 
      case KeyEvent.KEYCODE_VOLUME_DOWN:
      		mAudioManager.adjustStreamVolume ( AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);		  
		  break;			  
		case KeyEvent.KEYCODE_BACK:
			final Vibrator vibe = (Vibrator) HelloTVActivity.this.getSystemService(Service.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime);
			
			finish();      						    	
			break;
      default:
        result = false;
        break;
      }
      
      return result;
    }

    /**
     * Hides the menu five seconds after it starts, unless setHidable(false) is called before then.
     */
    private class MenuFadeOutThread extends Thread
    {
          Handler handler;

          public MenuFadeOutThread(Handler handler)
          {
                this.handler = handler;
          }
          
          boolean isHidable = true;
          

          public void setHidable(boolean isHidable) {
			this.isHidable = isHidable;
		}


		@Override
          public void run()
          {
                try
                {
                      Thread.sleep(5000);
                } catch (Exception e)
                {
                      e.printStackTrace();
                } 
                
                if(isHidable) {
                
                    Message msg = handler.obtainMessage();
                    Bundle b = new Bundle();
                    msg.setData(b);
                    handler.sendMessage(msg);
                    
                } 
          }
    }
    
	
}
