/*
 * Functional interface, so a lambda can implement it; it receives a recorder State.
 */
package com.melnebex.drivekit

import com.melnebex.drivekit.tripanalysis.service.recorder.State

fun interface SdkStateListener {
    fun onSdkStateChanged(state: State)
}
