package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.TextSearchResult;

public interface AddressTextSearchListener {
    /** result is null when nothing was found */
    void onTextSearchResult(TextSearchResult result);
}
