/*
 * Turns a list of country items into rows showing a flag, a name and a dial code. Recycled row
 * views are reused through a view holder stored in each row's tag. Flags are looked up with the
 * owning fragment's activity as context.
 */
package com.dorsavia.passenger.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.dorsavia.android.passenger.R;

import java.util.List;

/**
 * Country List adapter
 */
class CountryListAdapter extends ArrayAdapter {

    final CountryListFragment fragment;

    private PhoneNumberUtil phoneNumberUtil = PhoneNumberUtil.getInstance();

    /**
     * Calling getContext() here works because the super constructor has already stored the context
     * before field initialisers run.
     */
    private LayoutInflater inflater = LayoutInflater.from(getContext());

    public CountryListAdapter(CountryListFragment fragment, Context context, List countryItemList) {
        super(context, 0, countryItemList);
        this.fragment = fragment;
    }

    /**
     * Caches the three child views and stores the holder as the row's tag. A recycled row then
     * skips the findViewById lookups in getView.
     */
    private ViewHolder createViewHolder(View itemView) {
        ViewHolder holder = new ViewHolder();
        holder.flagView = (ImageView) itemView.findViewById(R.id.image_country_list_item_flag);
        holder.nameView = (TextView) itemView.findViewById(R.id.text_country_list_item_name);
        holder.codeView = (TextView) itemView.findViewById(R.id.text_country_list_item_code);
        itemView.setTag(holder);
        return holder;
    }

    public View getView(int position, View itemView, ViewGroup parent) {

        // The adapter is a raw ArrayAdapter, so each item is cast. The list must hold only
        // CountryItem objects, or this throws ClassCastException.
        CountryItem item = (CountryItem)getItem(position);

        ViewHolder holder;

        // A null itemView means no recycled row is available. Otherwise the holder set as a tag in
        // createViewHolder is read back.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.list_item_country_sel, parent, false);
            holder = createViewHolder(itemView);
        } else {
            holder = (ViewHolder) itemView.getTag();
        }

        holder.nameView.setText(item.name);
        holder.codeView.setText(item.dialCode);

        // flag
        Drawable flag = com.dorsavia.passenger.util.FlagUtils.getFlagDrawable(fragment.getActivity(), item.flagCode);
        // With no flag found, a recycled row shows none.
        if (flag != null) {
            holder.flagView.setImageDrawable(flag);
        } else {
            holder.flagView.setImageDrawable(null);
        }

        return itemView;
    }

}
