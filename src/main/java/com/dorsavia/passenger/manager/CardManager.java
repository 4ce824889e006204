/*
 * Keeps one manager per user id, each holding that user's payment cards in a list guarded by its
 * own monitor and mirrored as a JSON array in the secure preferences. Requests go out through
 * EstimateRequester with a CardReplyHandler, whose reply either merges a single new card or
 * replaces the whole list through setCards, and then posts a CardEvent. The constructor reads the
 * stored array back, so known cards are available before the first fetch returns.
 */
package com.dorsavia.passenger.manager;

import android.content.Context;
import android.text.TextUtils;

import com.dorsavia.passenger.api.EstimateRequester;
import com.dorsavia.passenger.api.ServerCallback;
import com.dorsavia.passenger.constant.CPrefKeys;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.event.RequestFailedEvent;
import com.dorsavia.passenger.model.BookingConfig;
import com.dorsavia.passenger.model.NewCardData;
import com.dorsavia.passenger.model.PaymentCard;
import com.dorsavia.passenger.model.UserAccount;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utilslib.KeyProvider;
import utilslib.Logger;
import utilslib.SecurePreferences;

/**
 * The payment cards of one user: fetched from the backend, kept in memory and in the preferences.
 */
public class CardManager {

	/**
	 * Guarded by its own monitor in getInstance; holds one entry per user id, and entries are
	 * never removed here.
	 */
	private static final Map<String, CardManager> instances = new HashMap<String, CardManager>();

	private final SecurePreferences preferences;
	private final String prefsKey;
	private final List<PaymentCard> cards = new ArrayList<PaymentCard>();

	private CardManager(Context context, String userId) {
		preferences = new SecurePreferences(context, KeyProvider.getInstance(context), "k");
		// Per-user key made of the lower-case "cards" plus the user id, e.g. user "42" gives
		// "cards42".
		prefsKey = CPrefKeys.CARDS.getKeyStr() + userId;
		String json = preferences.getString(prefsKey, null);
		if (!TextUtils.isEmpty(json)) {
			try {
				// Merges without clearing; setCards also writes the list back to the preferences.
				setCards(new JSONArray(json), false);
			} catch (JSONException e) {
				Logger.error("[CARD MANAGER] stored cards unreadable");
			}
		}
	}

	public static CardManager getInstance(Context context, String userId) {
		synchronized (instances) {
			CardManager manager = instances.get(userId);
			if (manager == null) {
				// The application context is used so the cached manager does not keep an activity
				// alive.
				manager = new CardManager(context.getApplicationContext(), userId);
				instances.put(userId, manager);
			}
			return manager;
		}
	}

	public void createCard(BookingConfig config, UserAccount account, NewCardData data) {
		EstimateRequester.createCard(config, account, data, new CardReplyHandler(this, null));
	}

	public void fetchCards(BookingConfig config, UserAccount account) {
		EstimateRequester.getCards(config, account, new CardReplyHandler(this, null));
	}

	/** like fetchCards, and marks the fleet config's cards as synced once they arrived */
	public void syncCards(BookingConfig config, UserAccount account) {
		// Passing the config is what lets the handler mark it synced once a full list has arrived.
		EstimateRequester.getCards(config, account, new CardReplyHandler(this, config));
	}

	public PaymentCard getCardByToken(String token, String userId) {
		synchronized (cards) {
			for (PaymentCard card : cards) {
				if (TextUtils.equals(card.getId(), token)) {
					return card;
				}
			}
		}
		return null;
	}

	/** the card flagged as default, else the first one, else null */
	public PaymentCard getDefaultCard(String userId) {
		synchronized (cards) {
			for (PaymentCard card : cards) {
				if (card.isDefault()) {
					return card;
				}
			}
			// With cards [A, B] and neither flagged as default, this returns A.
			return cards.isEmpty() ? null : cards.get(0);
		}
	}

	public List<PaymentCard> getCards() {
		synchronized (cards) {
			// Returns a copy, so callers can iterate it while replies change the list.
			return new ArrayList<PaymentCard>(cards);
		}
	}

	/** replaces (replaceAll) or adds/updates the given cards and persists the list */
	final void setCards(JSONArray array, boolean replaceAll) {
		synchronized (cards) {
			if (replaceAll) {
				cards.clear();
			}
			for (int i = 0; i < array.length(); i++) {
				PaymentCard card = PaymentCard.fromJson(array.optJSONObject(i));
				if (card != null) {
					// Reenters the monitor this thread already holds, which Java allows; a card
					// whose id is already known is removed and appended, so updated cards move to
					// the end.
					PaymentCard old = getCardByToken(card.getId(), null);
					if (old != null) {
						cards.remove(old);
					}
					cards.add(card);
				}
			}
			JSONArray stored = new JSONArray();
			for (PaymentCard card : cards) {
				stored.put(card.toJson());
			}
			// commit writes synchronously and still inside the lock, so the stored array always
			// matches the list just built.
			preferences.edit().putString(prefsKey, stored.toString()).commit();
		}
	}

	/** reply of the card calls: {"card": card} for a new card, {"cards": [...]} for the list */
	static class CardReplyHandler extends ServerCallback {
		final CardManager manager;
		final BookingConfig syncedConfig;

		CardReplyHandler(CardManager manager, BookingConfig syncedConfig) {
			this.manager = manager;
			this.syncedConfig = syncedConfig;
		}

		@Override
		protected void onResponse(RequestFailedEvent e) {
			JSONObject card = e.json.optJSONObject("card");
			JSONArray list = e.json.optJSONArray("cards");
			// An error status, or a success reply with neither key, counts as a failure; the
			// message is the server's "message" or null.
			if (e.isError() || (card == null && list == null)) {
				Logger.warn("[CARD MANAGER] card request " + e.requestId + " failed: " + e.statusCode);
				EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.ERROR, null, e.getErrorMessage(null)));
				return;
			}
			// When a reply has both keys, only the single card is merged and "cards" is ignored.
			if (card != null) {
				manager.setCards(new JSONArray().put(card), false);
			} else {
				// The full list replaces everything, so cards removed on the server disappear here
				// too.
				manager.setCards(list, true);
				if (syncedConfig != null) {
					syncedConfig.setCardSynced(true);
				}
			}
			EventBus.getDefault().post(new CardEvent(CardEvent.TYPE.NEW_OR_UPDATED,
					card == null ? null : card.optString("token", null), null));
		}
	}
}
