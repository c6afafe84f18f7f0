/*
 * Builds and persists a device identifier of the form suite name, a slash, then the first-seen
 * creation time in milliseconds, where the suite name joins OS type, manufacturer, model and OS
 * version with slashes. All values live in the "dk_device" shared preferences. checkSuiteName
 * notices changed device info, keeps the old id as previousDeviceId and stores the new suite name.
 * checkBrokenDeviceIds sets the sensorsReliable flag from a list of ids.
 */
package com.melnebex.drivekit.core

import android.content.Context

import com.melnebex.drivekit.core.utils.SmartphoneDataUtils

internal class DKDeviceIdManager {
    private val SEPARATOR = "/"
    /**
     * Requires DriveKit.applicationContext to be set before construction; a null context throws
     * here.
     */
    private val sharedPrefs = DriveKit.applicationContext!!.getSharedPreferences("dk_device", Context.MODE_PRIVATE)

    private fun buildCreationDate(): Long {
        val creationDate = sharedPrefs.getLong("creation_date", 0L)
        // A stored 0 counts as unset: the current time is saved and returned, and later calls
        // return that same value.
        return if (creationDate == 0L) {
            val time = System.currentTimeMillis()
            sharedPrefs.edit().putLong("creation_date", time).apply()
            time
        } else creationDate
    }

    private fun buildDeviceId(): String {
        // The saved suite name is preferred; only the first build saves one. Example: suite
        // "os/maker/model/13" with creation 1000 gives "os/maker/model/13/1000".
        val localSuiteName = getLocalSuiteName() ?: buildSuiteName().also { saveSuiteName(it) }
        return listOf(localSuiteName, buildCreationDate().toString()).joinToString(SEPARATOR)
    }

    private fun buildSuiteName(): String {
        val suiteList = listOf(
            SmartphoneDataUtils.getOsType(),
            SmartphoneDataUtils.getManufacturer(),
            SmartphoneDataUtils.getModel(),
            SmartphoneDataUtils.getOsVersion()
        )
        return suiteList.joinToString(SEPARATOR)
    }

    private fun getLocalSuiteName(): String? = sharedPrefs.getString("suite_name", null)

    private fun saveSuiteName(suiteName:String) {
        sharedPrefs.edit().putString("suite_name", suiteName).apply()
    }

    /**
     * Reading always rebuilds from preferences; setting stores only the suite part, so the
     * creation date is kept.
     */
    var deviceId:String
        get() = buildDeviceId()
        set(value) { saveSuiteName(value) }

    var previousDeviceId:String?
        get() = sharedPrefs.getString("previous_device_id", null)
        set(value:String?) = sharedPrefs.edit().putString("previous_device_id", value).apply()

    var sensorsReliable:Boolean
        get() = sharedPrefs.getBoolean("sensors_reliable", true)
        set(value:Boolean) = sharedPrefs.edit().putBoolean("sensors_reliable", value).apply()

    internal fun checkBrokenDeviceIds(ids:List<String>) {
        // Sensors count as unreliable exactly when the current id appears in the given list.
        sensorsReliable = !ids.contains(deviceId)
    }

    internal fun checkSuiteName() {
        val builtSuiteName = buildSuiteName()
        val previousSuiteName = getLocalSuiteName()

        // A missing or blank saved suite name is not treated as a change, so first runs do nothing
        // here.
        if ((builtSuiteName != previousSuiteName) && !previousSuiteName.isNullOrBlank()) {
            DriveKitLog.i("DriveKit Core", "Device info has been changed from ($previousSuiteName) to ($builtSuiteName)")
            // Must run before the deviceId assignment, which overwrites the saved suite name and
            // so changes the id.
            previousDeviceId = deviceId
            deviceId = builtSuiteName
            sensorsReliable = true
        }
    }
}
