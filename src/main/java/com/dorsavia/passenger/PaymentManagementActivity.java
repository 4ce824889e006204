/*
 * Lists the user's payment cards and hands the chosen one back to the caller. On resume it shows
 * CardManager's cached cards at once and asks for a fresh fetch; a NEW_OR_UPDATED CardEvent then
 * redraws the list. Tapping a card, or adding one in AddCardActivity, ends the screen with
 * RESULT_OK and the token under "ac_token". Without a logged-in user the screen closes on resume.
 */
package com.dorsavia.passenger;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.event.CardEvent;
import com.dorsavia.passenger.manager.CardManager;
import com.dorsavia.passenger.manager.UserAccountManager;
import com.dorsavia.passenger.model.PaymentCard;
import com.dorsavia.passenger.model.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The user's payment cards; a pick (or a card just added) returns RESULT_OK with its "ac_token".
 */
public class PaymentManagementActivity extends BaseActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener {

    private static final int REQUEST_ADD_CARD = 1;

    private ArrayAdapter<String> adapter;

    /**
     * Kept in the same order as the adapter's rows, so a tapped position maps back to its card;
     * refreshCards replaces it.
     */
    private List<PaymentCard> cards = new ArrayList<PaymentCard>();

    @Override
    protected int getLayoutId() {
        return R.layout.activity_payment_management;
    }

    @Override
    protected int getRootLayoutId() {
        return R.id.root_layout_payment_management_activity;
    }

    @Override
    protected void initViews(Bundle savedInstanceState) {
        super.initViews(savedInstanceState);
        findViewById(R.id.button_payment_add_card).setOnClickListener(this);
        // Reuses the address search row layout, with each row showing a card's display name.
        adapter = new ArrayAdapter<String>(this, R.layout.list_item_address_search, R.id.text1, new ArrayList<String>());
        ListView list = (ListView) findViewById(R.id.list_payment_cards);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        UserAccount user = UserAccountManager.getInstance(this).getAccount();
        // Without an account there are no cards to show, so the screen closes.
        if (user == null) {
            finish();
        } else {
            refreshCards();
            CardManager.getInstance(this, user.getId()).fetchCards(getConfig(), user);
        }
    }

    private void refreshCards() {
        UserAccount user = UserAccountManager.getInstance(this).getAccount();
        // Assumes a logged-in account. It is called from onResume after the null check and from
        // card events, which arrive only while resumed.
        cards = CardManager.getInstance(this, user.getId()).getCards();
        adapter.clear();
        for (PaymentCard card : cards) {
            adapter.add(card.getDisplayName());
        }
    }

    public void onEventMainThread(CardEvent e) {
        if (e.type == CardEvent.TYPE.NEW_OR_UPDATED) {
            refreshCards();
        }
    }

    @Override
    public void onClick(View v) {
        startActivityForResult(new Intent(this, AddCardActivity.class), REQUEST_ADD_CARD);
        // Slides in from the right; returnCard plays the reverse slide.
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ADD_CARD && resultCode == RESULT_OK && data != null) {
            // A card added in AddCardActivity is passed straight on to this screen's own caller.
            returnCard(data.getStringExtra("ac_token"));
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A listed card is returned using its id as the token.
        returnCard(cards.get(position).getId());
    }

    /**
     * The result intent carries only the token.
     */
    private void returnCard(String token) {
        Intent result = new Intent();
        result.putExtra("ac_token", token);
        setResult(RESULT_OK, result);
        finish();
        overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
    }
}
