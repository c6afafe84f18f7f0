/*
 * Callback interface that receives one TripPoint per getPoint call.
 */
package com.melnebex.view.live.activity;

import com.melnebex.drivekit.tripanalysis.entity.TripPoint;

public interface TripPointListener {
    void getPoint(TripPoint tripPoint);
}
