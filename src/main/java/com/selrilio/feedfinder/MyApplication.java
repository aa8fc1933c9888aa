/*
 * Keeps the application context and resources in static fields once onCreate runs, and lazily
 * creates analytics trackers keyed by TrackerName. The static fields stay null until the
 * Application's onCreate has run.
 */
package com.selrilio.feedfinder;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class MyApplication extends Application {
	private static Context context;
	public static Resources resources;
	private HashMap<TrackerName, Tracker> trackers = new HashMap<TrackerName, Tracker>();

	public enum TrackerName {
		APP_TRACKER
	}

	@Override
	public void onCreate() {
		super.onCreate();
		context = getApplicationContext();
		resources = getResources();
	}

	public static Context getAppContext() {
		return context;
	}

	public static boolean isInDebugMode() {
		return BuildConfig.DEBUG;
	}

	/**
	 * Synchronized so two threads cannot both create a tracker for one key; every key gets the
	 * same tracking id.
	 */
	public synchronized Tracker getTracker(TrackerName trackerId) {
		if (!trackers.containsKey(trackerId)) {
			trackers.put(trackerId, GoogleAnalytics.getInstance(this).newTracker(getString(R.string.analytics_tracking_id)));
		}
		return trackers.get(trackerId);
	}
}
