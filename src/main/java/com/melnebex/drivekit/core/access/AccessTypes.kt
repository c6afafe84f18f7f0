/*
 * Handles the access rights returned by the server. AccessResponseListener parses an
 * AccessResponse and, when authorizedAccess is present, passes it to DriveKitAccess. A null body
 * or null list and every error response leave DriveKitAccess uncalled.
 */
package com.melnebex.drivekit.core.access

import com.melnebex.drivekit.core.networking.RequestError
import com.melnebex.drivekit.core.networking.RequestListener
import java.lang.reflect.Type

enum class AccessType {
    CRASH_DETECTION
}

interface AccessRightListener {
    fun onAccessRightsUpdated()
}

class AccessResponse(val authorizedAccess: List<AccessType>?)

internal class AccessResponseListener(type: Type) : RequestListener(type) {

    override fun onResponse(response: Any?) {
        (response as AccessResponse?)?.authorizedAccess?.let { DriveKitAccess.updateAccessRights(it) }
    }

    override fun onErrorResponse(httpStatusCode: Int, errorType: RequestError, message: String) {}

    companion object
}
