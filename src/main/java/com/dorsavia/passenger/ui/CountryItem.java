package com.dorsavia.passenger.ui;

/**
 * A row of the country list: the country's name, its dial code ("+44") and region code ("GB").
 */
class CountryItem implements Comparable<CountryItem> {
    String name;
    String dialCode;
    String flagCode;

    @Override
    public int compareTo(CountryItem other) {
        return name.compareTo(other.name);
    }
}
