package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.AppEvent;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import utilslib.KeyProvider;
import utilslib.Logger;
import utilslib.SecurePreferences;

/**
 * Login state machine: holds the user account (persisted in the preferences) and runs login,
 * account creation and password change. The background tasks wait for each request's reply
 * through hasFailed().
 */
public class UserAccountManager {

	public enum STATE { LOGGED_OUT, HAS_LOGIN_ID, HAS_ACCESS_TOKEN, LOGGED_IN }

	/** a step whose reply has not arrived within this time counts as failed */
	static final long STEP_TIMEOUT_MS = 20000L;

	private static volatile UserAccountManager instance = null;

	Context context;
	volatile UserAccount userAccount;
	volatile STATE state = STATE.LOGGED_OUT;
	SecurePreferences preferences;

	// released by the callbacks when a step's reply has been handled
	private final Semaphore stepDone = new Semaphore(0);

	private UserAccountManager(Context ctx) {
		context = ctx.getApplicationContext();
		preferences = new SecurePreferences(context, KeyProvider.getInstance(context), "k");

		// restore the persisted account and the state it allows
		String json = preferences.getString(CPrefKeys.USER_ACCOUNT.getKeyStr(), null);
		if (!TextUtils.isEmpty(json)) {
			try {
				userAccount = UserAccount.fromJson(new JSONObject(json));
			} catch (JSONException e) {
				Logger.error("[USER ACCOUNT MANAGER] stored account unreadable");
			}
		}
		if (userAccount != null) {
			if (preferences.getBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false)
					&& userAccount.isValidFor(UserAccount.VALIDATION_TARGET.REFRESH_AUTH_TOKEN)) {
				state = STATE.LOGGED_IN;
			} else if (userAccount.hasLoginId()) {
				state = STATE.HAS_LOGIN_ID;
			}
		}
		Logger.debug("[USER ACCOUNT MANAGER] restored state " + state);
	}

	public static UserAccountManager getInstance(Context context) {
		if (instance == null) {
			synchronized (UserAccountManager.class) {
				if (instance == null) {
					instance = new UserAccountManager(context);
				}
			}
		}
		return instance;
	}

	/** Moves one step forward (HAS_LOGIN_ID -> HAS_ACCESS_TOKEN -> LOGGED_IN); false otherwise. */
	static boolean switchState(UserAccountManager manager, STATE newState) {
		synchronized (manager) {
			STATE s = manager.state;
			if ((s == STATE.HAS_LOGIN_ID && newState == STATE.HAS_ACCESS_TOKEN)
					|| (s == STATE.HAS_ACCESS_TOKEN && newState == STATE.LOGGED_IN)) {
				manager.state = newState;
				return true;
			}
			return false;
		}
	}

	public STATE getState() {
		return state;
	}

	public boolean isLoggedIn() {
		return state == STATE.LOGGED_IN;
	}

	/** the current account; null when nobody is logged in or logging in */
	public UserAccount getAccount() {
		return userAccount;
	}

	public void login(String loginId, String password) {
		UserAccount account = new UserAccount();
		account.setLoginId(loginId);
		account.setPassword(password);
		startStep(account);
		new LoginTask(this).execute();
	}

	public void createAccount(String name, String email, String phone, String password) {
		UserAccount account = new UserAccount();
		account.setName(name);
		account.setEmail(email);
		account.setPhone(phone);
		account.setPassword(password);
		startStep(account);
		new UserAccountCreationTask(this).execute();
	}

	private void startStep(UserAccount account) {
		userAccount = account;
		state = STATE.HAS_LOGIN_ID;
		// replies of an earlier, timed-out step must not count for this one
		stepDone.drainPermits();
	}

	public int changePassword(String loginId, String oldPassword, String newPassword, boolean updateCredentials) {
		return EstimateRequester.changePassword(FleetManager.getInstance(context).getFleetParams(),
				loginId, oldPassword, newPassword,
				new PasswordChangeHandler(this, updateCredentials, loginId, newPassword));
	}

	/** Clears the account (keepLoginId: keeps only its login id) and the logged-in flag, posts LOGOUT. */
	public void logout(boolean keepLoginId) {
		resetAccount(keepLoginId);
		// the next login syncs the cards of its own account
		FleetManager.getInstance(context).getFleetParams().setCardSynced(false);
		preferences.edit().putBoolean(CPrefKeys.ACTIVE_USER_IS_LOGGED_IN.getKeyStr(), false).commit();
		Logger.info("[USER ACCOUNT MANAGER] logged out");
		EventBus.getDefault().post(new AppEvent(AppEvent.TYPE.LOGOUT));
	}

	/** Waits for the current step's reply; true when none came in time. Never call on the main thread. */
	boolean hasFailed() {
		try {
			if (stepDone.tryAcquire(STEP_TIMEOUT_MS, TimeUnit.MILLISECONDS)) {
				return false;
			}
			Logger.warn("[USER ACCOUNT MANAGER] no reply within " + STEP_TIMEOUT_MS + " ms");
		} catch (InterruptedException e) {
			Logger.warn("[USER ACCOUNT MANAGER] step wait interrupted");
		}
		return true;
	}

	void onStepComplete() {
		stepDone.release();
	}

	void applyUserAccount(UserAccount account) {
		userAccount = account;
		saveAccount(account);
	}

	void resetAccount(boolean keepLoginId) {
		UserAccount account = null;
		if (keepLoginId && userAccount != null && userAccount.hasLoginId()) {
			account = new UserAccount();
			account.setLoginId(userAccount.getLoginId());
		}
		userAccount = account;
		state = account == null ? STATE.LOGGED_OUT : STATE.HAS_LOGIN_ID;
		saveAccount(account);
	}

	public void saveAccount(UserAccount account) {
		preferences.edit().putString(CPrefKeys.USER_ACCOUNT.getKeyStr(),
				account == null ? "" : account.toJson().toString()).commit();
	}

	void saveCredentials(String loginId, String password) {
		if (userAccount == null) {
			userAccount = new UserAccount();
		}
		userAccount.setLoginId(loginId);
		userAccount.setPassword(password);
		if (state == STATE.LOGGED_OUT) {
			state = STATE.HAS_LOGIN_ID;
		}
		saveAccount(userAccount);
	}
}
