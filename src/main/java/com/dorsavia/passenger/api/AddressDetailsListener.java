package com.dorsavia.passenger.api;

import com.dorsavia.passenger.model.Address;

public interface AddressDetailsListener {
    /** address is null when there are no details */
    void onAddressDetails(Address address);
}
