/*
 * Receives the list of addresses found for a reverse geocoding request.
 */
package com.melnebex.drivekit.core.geocoder;

import java.util.List;

public interface DKReverseGeocoderListener {
    void onResponse(List<DKAddress> addresses);
}
