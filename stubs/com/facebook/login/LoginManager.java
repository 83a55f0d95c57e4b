package com.facebook.login;

import android.app.Activity;

import com.facebook.AccessToken;

import java.util.Collection;

/** Stand-in for Facebook's sign-in: there is no Facebook here, so a sign-in succeeds at once. */
public class LoginManager {
	private static final LoginManager instance = new LoginManager();

	public static LoginManager getInstance() {
		return instance;
	}

	public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
		// Both arguments are ignored; the Facebook SDK opens its login screen with them.
		AccessToken.setCurrentAccessToken(new AccessToken());
	}

	public void logOut() {
		AccessToken.setCurrentAccessToken(null);
	}
}
