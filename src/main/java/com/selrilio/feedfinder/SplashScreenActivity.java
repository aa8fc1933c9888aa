/*
 * Shows a full-screen splash for a fixed delay on a background thread, then picks the next screen.
 * Onboarding opens in debug mode or when preferences don't mark onboarding as done. Otherwise the
 * setup service starts and the home screen opens.
 */
package com.selrilio.feedfinder;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Window;
import android.view.WindowManager;

public class SplashScreenActivity extends ActionBarActivity {
	
	private Thread splashThread;
	/**
	 * Delay in milliseconds before leaving the splash screen.
	 */
	private int _splashTime = 1500;
	private SharedPreferences sharedPreferences;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_splash_screen);
		
		sharedPreferences = getApplicationContext().getSharedPreferences(getResources().getString(R.string.shared_preferences_identifier), Context.MODE_PRIVATE);
	
		// thread for displaying the SplashScreen
		splashThread = new Thread() {
			@Override
			public void run() {
				try {
					// wait needs the thread's own monitor, hence synchronized(this). Nothing here
					// calls notify, so the wait ends at the timeout or on an interrupt.
					synchronized(this) {
						// wait given period of time
						wait(_splashTime);
					}
				} catch(InterruptedException e) {
					// an interrupted wait still moves on to the next screen
				} finally {
					// Debug mode always shows onboarding, whatever the stored flag says.
					if (MyApplication.isInDebugMode()) {
						Intent i = new Intent(SplashScreenActivity.this, OnboardingActivity.class);
						startActivity(i);
						finish();
					} else if (sharedPreferences.getBoolean("has_completed_onboarding", false)) {
						// check for updates
						startService(new Intent(SplashScreenActivity.this, SetupService.class));
						Intent i = new Intent(SplashScreenActivity.this, HomeActivity.class);
						startActivity(i);
						finish();
					}
					else {
						Intent i = new Intent(SplashScreenActivity.this, OnboardingActivity.class);
						startActivity(i);
						finish();
					}
				}
			}
		};

		splashThread.start();
	}
}
