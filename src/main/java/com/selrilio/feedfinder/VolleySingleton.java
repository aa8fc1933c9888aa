/*
 * Lazily creates the single RequestQueue on the first getInstance call; later calls ignore their
 * context argument and return the same instance.
 */
package com.selrilio.feedfinder;

import android.content.Context;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * One Volley RequestQueue for the whole app.
 */
public class VolleySingleton {
	private static VolleySingleton instance;
	private RequestQueue request_queue;

	private VolleySingleton(Context context) {
		// Builds the queue from the application context, so the static instance never keeps an
		// Activity alive.
		request_queue = Volley.newRequestQueue(context.getApplicationContext());
	}

	public static synchronized VolleySingleton getInstance(Context context) {
		if (instance == null) {
			instance = new VolleySingleton(context);
		}
		return instance;
	}

	public RequestQueue getRequestQueue() {
		return request_queue;
	}
}
