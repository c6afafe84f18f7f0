/*
 * Runs the login and token-refresh requests against the backend and handles their results. The
 * companion's login and refreshToken queue high-priority POST requests tagged "drivekit-auth", and
 * the instance callbacks handle a response. A success stores both tokens in shared preferences,
 * checks device IDs and access rights, then calls onConnected. A failure calls onDisconnected or
 * onAuthenticationError, and a 401 also deletes both stored tokens.
 */
package com.melnebex.drivekit.core.networking

import android.util.Base64

import com.melnebex.drivekit.core.DKDeviceIdManager
import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitCoreConstants
import com.melnebex.drivekit.core.DriveKitLog
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.access.DriveKitAccess

import java.lang.reflect.Type
import java.util.HashMap
import java.util.LinkedHashMap

internal class UserRegistrationListener(type: Type) : RequestListener(type) {
    /**
     * Optional receiver of the outcome; when null, the callbacks still update stored state but
     * notify nobody.
     */
    var listener: DriveKitListener? = null

    override fun onErrorResponse(
        httpStatusCode: Int,
        errorType: RequestError,
        message: String
    ) {
        DriveKitLog.e("DriveKit Core", "User registration request failed with status code $httpStatusCode and message : $message")
        // The existence checks must run before the removals. A 401 with both tokens stored means
        // an established session was rejected, so it is reported as onDisconnected. A 401 with
        // either token missing, such as a refresh token but no access token, is reported as
        // onAuthenticationError.
        if (httpStatusCode == 401) {
            val tokenExists: Boolean = DriveKitSharedPreferencesUtils.contains("drivekit-token")
            val refreshTokenExists: Boolean = DriveKitSharedPreferencesUtils.contains("drivekit-refresh-token")
            DriveKitSharedPreferencesUtils.remove("drivekit-token")
            DriveKitSharedPreferencesUtils.remove("drivekit-refresh-token")

            if (tokenExists && refreshTokenExists) {
                listener?.onDisconnected()
            }
            else {
                listener?.onAuthenticationError(errorType)
            }
        }
        else {
            // Other status codes leave the stored tokens in place.
            listener?.onAuthenticationError(errorType)
        }
    }

    override fun onResponse(data: Any) {
        // Throws ClassCastException if the payload is not a LoginResponse.
        val response = data as LoginResponse
        DriveKitLog.i("DriveKit Core", "User registration success")

        DriveKitSharedPreferencesUtils.setString("drivekit-token", response.token)
        DriveKitSharedPreferencesUtils.setString("drivekit-refresh-token", response.refreshToken)
        if (response.deviceIds != null) {
            DKDeviceIdManager().checkBrokenDeviceIds(response.deviceIds)
        }

        // A null or empty list skips the access-rights update entirely.
        if (!response.authorizedAccess.isNullOrEmpty()) {
            DriveKitAccess.updateAccessRights(response.authorizedAccess)

        }

        listener?.onConnected()
    }

    companion object {

        fun login() {
            // Without configuration nothing is queued, so no callback follows.
            if (DriveKit.isConfigured()) {
                val basicAuth = "${DriveKit.config.apiKey}:${DriveKit.config.userId}"
                // NO_WRAP keeps the Base64 of "apiKey:userId" on a single line so it can be sent
                // as a header value.
                val basic = Base64.encodeToString(basicAuth.toByteArray(), Base64.NO_WRAP)

                val queryParameters  = mutableMapOf("accessVersion" to "1")
                val headers = LinkedHashMap<String, String>()
                val params = HashMap<String, Any>()

                headers["Authorization"] = basic
                params["smartphoneData"] = AuthSmartphoneDataRequest()

                NetworkingTaskManager.addRequest(
                    Method.POST,
                    DriveKitCoreConstants.loginUrl,
                    "drivekit-auth",
                    headers,
                    queryParameters,
                    params,
                    false,
                    Priority.HIGH
                )

            }
        }

        fun refreshToken() {
            val refreshToken = DriveKitSharedPreferencesUtils.getString("drivekit-refresh-token")
            // With no stored refresh token, for example after a 401 cleared it, nothing is sent.
            if (refreshToken != null) {
                val headers = LinkedHashMap<String, String>()
                headers["MelneBex-User-RefreshToken"] = refreshToken

                val queryParameters  = mutableMapOf("accessVersion" to "1")

                NetworkingTaskManager.addRequest(
                    Method.POST,
                    DriveKitCoreConstants.refreshTokenUrl,
                    "drivekit-auth",
                    headers,
                    queryParameters,
                    "",
                    false,
                    Priority.HIGH
                )
            }
        }

    }
}
