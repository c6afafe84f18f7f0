/*
 * Keeps the set of access types the user is granted, saves it under the preference key
 * drivekit-access-rights, and notifies weakly held listeners when it changes. Until initialize()
 * runs the set is empty, so hasAccess() returns false for every type. initialize() loads the saved
 * list, or, when none is saved, grants every type and asks the server for the list. The overload
 * of updateAccessRights() that takes a list replaces the set, saves it and calls each live
 * listener.
 */
package com.melnebex.drivekit.core.access

import com.melnebex.drivekit.core.DriveKit
import com.melnebex.drivekit.core.DriveKitCoreConstants
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils
import com.melnebex.drivekit.core.networking.Method
import com.melnebex.drivekit.core.networking.NetworkingTaskManager
import com.google.gson.reflect.TypeToken
import java.lang.ref.WeakReference

object DriveKitAccess {

    const val version = 1
    private val authorizedAccess = mutableSetOf<AccessType>()
    /**
     * Weak references let listeners be garbage collected without being removed; cleared entries
     * stay in the list and are skipped when notifying.
     */
    private val accessRightsListeners = mutableListOf<WeakReference<AccessRightListener>>()

    fun addAccessRightListener(listener: AccessRightListener) {
        accessRightsListeners.add(WeakReference(listener))
    }

    fun hasAccess(accessType: AccessType): Boolean {
        return authorizedAccess.toList().contains(accessType)
    }

    fun initialize() {
        authorizedAccess.clear()

        // Retrieve potentially saved access rights from local storage
        if (DriveKitSharedPreferencesUtils.contains("drivekit-access-rights")) {
            val type = object : TypeToken<List<AccessType>>() {}.type
            val accessRights =
                DriveKitSharedPreferencesUtils.getSerializableList<List<AccessType>>(
                    "drivekit-access-rights",
                    type
                )
            authorizedAccess.addAll(accessRights.toMutableList())
        } else {
            // If no accessRights have been saved, initialize the class by allowing all accesses
            authorizedAccess.addAll(AccessType.values())
            // Full access holds until the server answers; nothing is saved here, so the key stays
            // absent until the list overload runs.
            updateAccessRights()
        }
    }

    fun removeAccessRightListener(listener: AccessRightListener) {
        val iterator: MutableIterator<WeakReference<AccessRightListener>> =
            accessRightsListeners.iterator()
        while (iterator.hasNext()) {
            val current = iterator.next().get()
            // Compares by identity, so an equal but distinct listener is not removed.
            if (current != null && current === listener) {
                iterator.remove()
            }
        }
    }

    internal fun reset() {
        DriveKitSharedPreferencesUtils.remove("drivekit-access-rights")
        authorizedAccess.clear()
        authorizedAccess.addAll(AccessType.values())
        accessRightsListeners.clear()
    }

    fun updateAccessRights() {
        // Touches the companion so the access response listener class is initialized
        AccessResponseListener
        // With no connected user no request is sent and the current set is kept.
        if (DriveKit.isUserConnected()) {
            val url = DriveKitCoreConstants.accessUrl
            val key = "drivekit-access"
            val params = mutableMapOf("version" to version.toString())
            NetworkingTaskManager.addRequest(
                Method.GET,
                url,
                key,
                null,
                params,
                "",
                true
            )
        }
    }

    internal fun updateAccessRights(accessRights: List<AccessType>) {
        authorizedAccess.clear()
        authorizedAccess.addAll(accessRights)

        DriveKitSharedPreferencesUtils.setSerializableList(
            "drivekit-access-rights",
            accessRights
        )

        // Iterates a copy, so a listener may add or remove listeners from inside
        // onAccessRightsUpdated without disturbing the loop.
        accessRightsListeners.toList().forEach {
            it.get()?.onAccessRightsUpdated()
        }
    }
}
