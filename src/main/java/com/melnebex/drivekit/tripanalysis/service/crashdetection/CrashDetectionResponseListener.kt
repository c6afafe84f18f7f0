/*
 * Posts crash data to the crash detection endpoint and routes the outcome to a
 * CrashResponseListener. sendCrashData registers a listener under a tag, then queues an
 * authenticated POST with that tag, and the networking manager later calls onResponse or
 * onErrorResponse on it.
 */
package com.melnebex.drivekit.tripanalysis.service.crashdetection

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.access.DriveKitAccess
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import com.melnebex.drivekit.tripanalysis.TripAnalysisEndpoints
import com.melnebex.drivekit.tripanalysis.service.crashdetection.CrashDetectionManager.CrashResponseListener
import com.melnebex.drivekit.tripanalysis.entity.CrashDetectionData
import java.lang.reflect.Type

internal class CrashDetectionResponseListener(
    type: Type,
    private val listener: CrashResponseListener
) : RequestListener(type) {

    companion object {
        /**
         * The tag depends only on the parameters' date, so two crashes with the same date share
         * one tag.
         */
        fun getRequestTag(crashDetectionData: CrashDetectionData) =
            "drivekit-post-crash-${crashDetectionData.parameters.date}"

        fun sendCrashData(crashDetectionData: CrashDetectionData, listener: CrashResponseListener) {
            val requestTag = getRequestTag(crashDetectionData)
            // Registered first, so the tag already has a listener when addRequest queues the
            // request.
            NetworkingTaskManager.registerRequestListener(
                requestTag,
                CrashDetectionResponseListener(CrashDetectionResponse::class.java, listener)
            )
            // The non-null assertion on apiKey throws if no API key is configured, before anything
            // is queued; the timeout is 30000 ms.
            NetworkingTaskManager.addRequest(
                method = Method.POST,
                url = TripAnalysisEndpoints.getCrashDetectionUrl(),
                identifier = requestTag,
                headers = hashMapOf("MelneBex-API-Key" to DriveKit.config.apiKey!!),
                parameters = null,
                data = crashDetectionData,
                needAuth = true,
                timeoutMs = 30000
            )
        }
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {
        DriveKitLog.e(
            "DriveKit Trip Analysis",
            "CrashDetection request failed with status code $httpStatusCode and message : $message"
        )
        // Null tells the caller the send failed, and it is passed before the access check below.
        listener.onResponse(null)
        // Access rights may have changed on the server side
        if (httpStatusCode == 403 || httpStatusCode == 422) {
            DriveKitAccess.updateAccessRights()
        }
    }

    override fun onResponse(response: Any) {
        // The cast throws ClassCastException unless the parsed body is a CrashDetectionResponse,
        // the type given at registration.
        val crashResponse = response as CrashDetectionResponse
        DriveKitLog.i("DriveKit Trip Analysis", "Crash data successfully sent")
        listener.onResponse(crashResponse)
    }
}
