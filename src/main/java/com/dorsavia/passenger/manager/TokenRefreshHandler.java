/*
 * Listener that writes each refresh result straight into SessionManager's package-visible loggedIn
 * field.
 */
package com.dorsavia.passenger.manager;

import android.text.TextUtils;

import utilslib.Logger;
import utilslib.TokenHelper;

/** Result of a session token refresh: updates SessionManager's logged-in cache. */
class TokenRefreshHandler implements TokenHelper.RefreshListener {

	final SessionManager manager;

	TokenRefreshHandler(SessionManager manager) {
		this.manager = manager;
	}

	@Override
	public void onTokenRefreshed(String token) {
		// A null or empty token means logged out; any other token means logged in.
		manager.loggedIn = !TextUtils.isEmpty(token);
		Logger.debug("[SESSION MANAGER] token refreshed, logged in = " + manager.loggedIn);
	}
}
