package org.piwik.sdk.extra;

import android.util.Log;

/** Stand-in for Piwik's TrackHelper: there is no Piwik server here, so each hit is written to the log. */
public class TrackHelper {
	private String hit;

	public static TrackHelper track() {
		return new TrackHelper();
	}

	public TrackHelper screen(String path) {
		hit = "screen " + path;
		return this;
	}

	public TrackHelper title(String title) {
		hit += " (" + title + ")";
		return this;
	}

	public TrackHelper event(String category, String action) {
		hit = "event " + category + " " + action;
		return this;
	}

	public void with(PiwikApplication app) {
		Log.i("Piwik", app.getPackageName() + ": " + hit);
	}
}
