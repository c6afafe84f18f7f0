/*
 * Core networking types: error kinds, HTTP methods mapped to Volley constants, priorities, the
 * queued task record and the login reply. NetworkWorkRequest is a WorkManager worker that makes
 * NetworkingTaskManager send its pending task. AuthSmartphoneDataRequest captures device and app
 * details when it is constructed.
 */
package com.melnebex.drivekit.core.networking

import android.content.Context
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.android.volley.Request
import com.melnebex.drivekit.core.DKDeviceIdManager
import com.melnebex.drivekit.core.access.AccessType
import com.melnebex.drivekit.core.utils.SmartphoneDataUtils

enum class RequestError {
    NO_NETWORK, UNAUTHENTICATED, FORBIDDEN, LIMIT_REACHED, CLIENT_ERROR, SERVER_ERROR, UNKNOWN_ERROR
}

enum class Method {
    GET, POST, PUT;

    /**
     * Only three methods exist, so the when needs no else branch.
     */
    fun volleyValue(): Int = when (this) {
        GET -> Request.Method.GET
        POST -> Request.Method.POST
        PUT -> Request.Method.PUT
    }
}

enum class Priority {
    LOW, HIGH
}

/**
 * A data class, so two tasks with equal fields compare equal and have the same hash.
 */
internal data class NetworkTask(
    val method: Method,
    val url: String,
    val identifier: String,
    val headers: MutableMap<String, String>,
    val body: String?,
    val needAuth: Boolean,
    val timeoutMs: Int
)

class NetworkWorkRequest(context: Context, params: WorkerParameters) : Worker(context, params) {
    override fun doWork(): Result {
        NetworkingTaskManager.sendNetworkTask()
        // Success is returned whatever happens while sending, so WorkManager never retries this
        // work.
        return Result.success()
    }
}

internal class LoginResponse(
    val token: String?,
    val refreshToken: String?,
    val deviceIds: List<String>?,
    val authorizedAccess: List<AccessType>?
)

internal class AuthSmartphoneDataRequest {
    /**
     * Each field is read once, when the object is built, so later device changes do not reach an
     * existing request.
     */
    private val deviceId = DKDeviceIdManager().deviceId
    private val previousDeviceId = DKDeviceIdManager().previousDeviceId
    private val osType = SmartphoneDataUtils.getOsType()
    private val osVersion = SmartphoneDataUtils.getOsVersion()
    private val deviceName = SmartphoneDataUtils.getDeviceName()
    private val appVersion = SmartphoneDataUtils.getAppVersionName()
    private val appBuildNumber = SmartphoneDataUtils.getAppBuildNumber()
    private val language = SmartphoneDataUtils.getPhoneLanguage()
    private val rawLanguage = SmartphoneDataUtils.getRawPhoneLanguage()
    private val sdkVersion = SmartphoneDataUtils.getSdkVersion()
}
