package org.piwik.sdk.extra;

import android.app.Application;

/** Stand-in for Piwik's application class: the app's Application, that hits are tracked with. */
public class PiwikApplication extends Application {
}
