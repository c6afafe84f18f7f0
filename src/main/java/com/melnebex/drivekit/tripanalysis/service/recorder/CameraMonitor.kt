/*
 * Keeps the set of camera ids reported unavailable; the availability callbacks fill and empty it,
 * and it backs a single in-use flag.
 */
package com.melnebex.drivekit.tripanalysis.service.recorder

import android.content.Context
import android.hardware.camera2.CameraManager
import com.melnebex.drivekit.core.DriveKit

/** Tracks the cameras another app holds, reported through the availability callbacks. */
class CameraMonitor : CameraManager.AvailabilityCallback() {
    /**
     * Looked up on each access; null when DriveKit has no application context.
     */
    val cameraManager: CameraManager?
        get() = DriveKit.applicationContext?.getSystemService(Context.CAMERA_SERVICE) as CameraManager?
    val unavailableCameraIds: MutableCollection<String> = java.util.concurrent.ConcurrentHashMap.newKeySet()

    /**
     * An id reported unavailable twice counts once, and a single available report clears it.
     */
    fun isCameraInUse(): Boolean = unavailableCameraIds.isNotEmpty()

    override fun onCameraAvailable(cameraId: String) {
        unavailableCameraIds.remove(cameraId)
    }

    override fun onCameraUnavailable(cameraId: String) {
        unavailableCameraIds.add(cameraId)
    }
}
