/*
 * Tests AddressSearchActivity against the backend that AppTestBase starts. Typing into the search
 * box fetches autocomplete suggestions into the activity's adapter. Tapping a suggestion resolves
 * it to an Address, which is returned as a JSON extra. Cancel finishes without a result. Request
 * counts from served show when the activity actually calls the backend.
 */
package com.dorsavia.passenger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.model.Address;
import com.dorsavia.passenger.model.AddressSuggestion;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

public class AddressSearchTest extends AppTestBase {

    private AddressSearchActivity open() {
        return Robolectric.buildActivity(AddressSearchActivity.class).setup().get();
    }

    /**
     * The picked address comes back as a JSON string in the asr_addr extra of a RESULT_OK intent,
     * and the activity must already be finishing.
     */
    private Address result(Activity a) throws Exception {
        ShadowActivity s = shadowOf(a);
        assertTrue(a.isFinishing());
        assertEquals(Activity.RESULT_OK, s.getResultCode());
        return Address.fromJson(new JSONObject(s.getResultIntent().getStringExtra("asr_addr")));
    }

    @Test
    public void typingSuggestsAndPickReturnsAddress() throws Exception {
        AddressSearchActivity a = open();
        EditText input = a.findViewById(R.id.input_address_search);
        input.setText("Sta");
        input.setText("Station");
        idle(700);
        // Two edits and 700 ms of looper time have sent no autocomplete request yet; the later
        // wait finds exactly one, so the quick edits led to a single request.
        assertEquals("throttled", 0, served("GET /geo/autocomplete"));
        waitFor(() -> a.adapter.getCount() == 4);
        assertEquals(1, served("GET /geo/autocomplete"));
        assertEquals("King's Cross Station, Euston Road, London N1 9AL", a.adapter.getItem(0));

        // unchanged and empty input send nothing and keep the list; clear empties the box
        input.setText("Station");
        idle(1000);
        a.findViewById(R.id.button_address_search_clear).performClick();
        assertEquals("", input.getText().toString());
        idle(1000);
        input.setText("Tower");
        waitFor(() -> a.adapter.getCount() == 1);
        assertEquals(2, served("GET /geo/autocomplete"));

        ListView list = a.findViewById(R.id.list_address_search);
        // Tapping the single suggestion resolves it, and the activity finishes with that address.
        shadowOf(list).performItemClick(0);
        waitFor(a::isFinishing);
        Address picked = result(a);
        assertEquals("Tower of London", picked.getName());
        assertEquals("Tower Hill, London EC3N 4AB", picked.getText());
        assertEquals(51.5081, picked.getLocation().getLatLng().latitude, 1e-9);
    }

    @Test
    public void unknownPlaceFallsBackToTextSearch() throws Exception {
        AddressSearchActivity a = open();
        // Puts in a suggestion whose place id the details lookup cannot resolve, without any
        // autocomplete call. The matching adapter text is added so the row can be clicked.
        a.results = Collections.singletonList(AddressSuggestion.fromJson(new JSONObject()
                .put("place_id", "gone").put("name", "Museum").put("description", "British Museum, London")));
        a.adapter.add("British Museum, London");
        shadowOf((ListView) a.findViewById(R.id.list_address_search)).performItemClick(0);
        waitFor(a::isFinishing);
        // The failed details lookup is followed by one text search. The name comes from the
        // suggestion, and the street text comes from the search result.
        assertEquals(1, served("GET /geo/details"));
        assertEquals(1, served("GET /geo/textsearch"));
        Address picked = result(a);
        assertEquals("Museum", picked.getName());
        assertEquals("Great Russell Street, London WC1B 3DG", picked.getText());
    }

    @Test
    public void cancelClosesWithoutResult() {
        AddressSearchActivity a = open();
        a.findViewById(R.id.button_cancel).performClick();
        assertTrue(a.isFinishing());
        // Cancel finishes the activity with RESULT_CANCELED, so no address is returned.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
    }
}
