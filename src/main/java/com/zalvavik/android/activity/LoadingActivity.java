/*
 * Shows the loading layout without a title bar and closes itself about ten seconds after each
 * resume, using a java.util.Timer that onPause cancels so that a paused screen is not finished by
 * it.
 */
package com.zalvavik.android.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.Window;

import com.mitarix.android.model.AppObject;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity{

	Timer  m_activityFinishTimer	= null;
	ProgressDialog progressDialog	= null;
	
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		
		setContentView(R.layout.loading);
		AppObject.initScreenSetup(this);
		
	}
	
	/**
	 * Every resume starts a new timer; pausing cancels the running one.
	 */
	protected void onResume() {
		super.onResume();
		startFinishTimer();
	}

	protected void onPause() {
		super.onPause();
		if (m_activityFinishTimer != null) {
			m_activityFinishTimer.cancel();
			m_activityFinishTimer = null;
		}
	}
	
	public void startFinishTimer() {	
		m_activityFinishTimer = new Timer();
		// The first run comes after 10000 ms; the task cancels the timer in that run, so the 5000
		// ms period never repeats.
		m_activityFinishTimer.schedule(new startPlayStartTimer(), 10000, 5000);
	}
	
	class startPlayStartTimer extends TimerTask {
		public void run() {
				m_activityFinishTimer.cancel();
				m_activityFinishTimer = null;
				
				if (progressDialog != null){
					progressDialog.cancel();
					progressDialog.dismiss();
					progressDialog = null;
				}
				finish();
		}
	}
	    

}
