/*
 * Preference screen loaded from R.xml.settings whose entries keyed "notification", "favorite" and
 * "about" each vibrate for AppObject.vibeTime. They then open NotificationActivity with a URL,
 * open FavoriteActivity, or show an about dialog. Back shows a save notice and finishes the
 * activity only once that notice is dismissed.
 */
package com.zalvavik.android.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.KeyEvent;

import com.mitarix.android.model.AppObject;

public class SetupPreferenceActivity extends PreferenceActivity {
	
	PreferenceCategory category1;
	ProgressDialog progressDialog;
	SharedPreferences mainPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);
	}
	
	/**
	 * Matches the clicked preference against findPreference for each key; whether or not one
	 * matches, the click is still passed to the superclass handler.
	 */
	@Override
	public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
		if (preference.equals(findPreference("notification"))) {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime); 
			Intent intent = new Intent();
			// The target URL comes from the setup_notification_url string resource and is passed
			// under the "url" extra.
			intent.putExtra("url", getResources().getText(R.string.setup_notification_url).toString());
			intent.setClass(getApplicationContext(), NotificationActivity.class);
			startActivity(intent);
		}
		else if (preference.equals(findPreference("favorite"))) {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime); 
			Intent intent = new Intent();
			intent.setClass(getApplicationContext(), FavoriteActivity.class);
			startActivity(intent);
		}
		else if (preference.equals(findPreference("about"))) {
			Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			vibe.vibrate(AppObject.vibeTime); 
			displayAboutDlg();
		}
		return super.onPreferenceTreeClick(preferenceScreen, preference);
	}
	
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		
		switch(keyCode){
		// Home is consumed without any action.
		case KeyEvent.KEYCODE_HOME:
		 	break;
		 case KeyEvent.KEYCODE_BACK:
			 // Back vibrates and shows the save notice; the activity finishes when it is dismissed.
			 // Any key other than Home and Back returns false.
			 Vibrator vibe = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
			 vibe.vibrate(AppObject.vibeTime); 
			 new AlertDialog.Builder(SetupPreferenceActivity.this)
			  .setIcon(R.drawable.alert_dialog_icon)
		      .setTitle(getResources().getText(R.string.setup_save_title))
		      .setMessage(getResources().getText(R.string.setup_save_message))
		      .setOnDismissListener(new DialogInterface.OnDismissListener() {
		    	  public void onDismiss(DialogInterface dialog) {
		    		  finish();
		    	  }
		      })
		      .show();
		 	break;
		 default:
		 	return false;
		 }
		
  	
		return true;
	}
	
	/**
	 * The positive button's listener is empty, so pressing it only closes the dialog through
	 * AlertDialog's default dismissal.
	 */
	public void displayAboutDlg(){
	    getLayoutInflater();
	    new AlertDialog.Builder(SetupPreferenceActivity.this)
	    .setIcon(R.drawable.icon_mitarix)
		.setTitle(getResources().getText(R.string.about))
		.setMessage(getResources().getText(R.string.about_message))
		.setPositiveButton(getResources().getText(R.string.confirm_string), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}
	
}
