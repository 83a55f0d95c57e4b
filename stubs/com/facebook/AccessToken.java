package com.facebook;

/** Stand-in for Facebook's access token: the signed-in user's, set by the LoginManager stand-in. No Facebook here. */
public class AccessToken {
	/**
	 * Kept in memory only; the Facebook SDK also saves the current token to disk.
	 */
	private static AccessToken current;

	public static AccessToken getCurrentAccessToken() {
		return current;
	}

	public static void setCurrentAccessToken(AccessToken token) {
		current = token;
	}
}
