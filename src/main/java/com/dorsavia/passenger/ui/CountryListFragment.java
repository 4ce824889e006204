/*
 * Builds one row for every region libphonenumber supports, sorts the rows by localized country
 * name and shows them in a ListView. A tap hands that row's dial code to the hosting
 * UserProfileActivity.
 */
package com.dorsavia.passenger.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dorsavia.android.passenger.R;
import com.dorsavia.passenger.UserProfileActivity;
import com.google.i18n.phonenumbers.PhoneNumberUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Dial code picker of the sign-up form; hands the picked "+code" to UserProfileActivity.
 */
public class CountryListFragment extends BaseFragment implements AdapterView.OnItemClickListener {

    private final List<CountryItem> items = new ArrayList<CountryItem>();

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_country_list;
    }

    @Override
    protected void initViews(View view, Bundle savedInstanceState) {
        PhoneNumberUtil util = PhoneNumberUtil.getInstance();
        // initViews runs again each time the view is recreated, so the list is emptied first to
        // keep rows from doubling.
        items.clear();
        for (String region : util.getSupportedRegions()) {
            CountryItem item = new CountryItem();
            item.flagCode = region;
            // A Locale with an empty language gives the country name in the default locale's
            // language, and that name is the sort key.
            item.name = new Locale("", region).getDisplayCountry();
            item.dialCode = "+" + util.getCountryCodeForRegion(region);
            items.add(item);
        }
        // Once sorted, a row's list position is its index in items, and onItemClick relies on that
        // match.
        Collections.sort(items);
        ListView list = (ListView) findView(R.id.list_country);
        list.setAdapter(new CountryListAdapter(this, getActivity(), items));
        list.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        ((UserProfileActivity) getActivity()).onDialCodePicked(items.get(position).dialCode);
    }
}
