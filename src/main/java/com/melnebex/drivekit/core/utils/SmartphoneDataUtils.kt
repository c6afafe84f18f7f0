/*
 * Collects device, OS, app and locale details as strings and numbers from Build constants, the
 * host app's package info and the system locale configuration. The package-info readers
 * dereference DriveKit.applicationContext with !!, so it must be set, and they fall back to "" or
 * -1 when the package is not found.
 */
package com.melnebex.drivekit.core.utils

import android.content.pm.PackageManager
import android.content.res.Resources
import android.os.Build

import androidx.core.content.pm.PackageInfoCompat
import androidx.core.os.ConfigurationCompat

import com.melnebex.drivekit.core.DriveKit

object SmartphoneDataUtils {

    fun getManufacturer(): String = Build.MANUFACTURER

    fun getModel(): String = Build.MODEL

    fun getDeviceName(): String {
        val manufacturer = getManufacturer()
        val model = getModel()
        // The case-sensitive prefix check keeps the brand from repeating: manufacturer "Google"
        // with model "Google Pixel" gives "Google Pixel", while "samsung" with "SM-G991B" gives
        // "Samsung SM-G991B".
        return if (model.startsWith(manufacturer)) {
            capitalize(model)
        } else {
            capitalize(manufacturer) + " " + model
        }
    }

    fun getOsType(): String = "Android"

    fun getOsVersion(): Int = Build.VERSION.SDK_INT

    fun getAppVersionName(): String {
        var appVersionName = ""
        try {
            appVersionName = DriveKit.applicationContext!!.packageManager
                .getPackageInfo(DriveKit.applicationContext!!.packageName, 0).versionName.toString()
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return appVersionName
    }

    fun getAppBuildNumber(): Int {
        var appBuildNumber = -1
        try {
            // The long version code is narrowed with toInt, keeping only its low 32 bits.
            appBuildNumber = PackageInfoCompat.getLongVersionCode(DriveKit.applicationContext!!.packageManager
                .getPackageInfo(DriveKit.applicationContext!!.packageName, 0)).toInt()
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return appBuildNumber
    }

    fun getPhoneLanguage(): String {
        // Reads the first locale of the system configuration rather than the app's and maps its
        // language code to a name; "de" becomes "OTHER".
        val language = ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!.language
        return when(language) {
            "en" -> "ENGLISH"
            "fr" -> "FRENCH"
            "es" -> "SPANISH"
            "pt" -> "PORTUGUESE"
            "it" -> "ITALIAN"
            "sv" -> "SWEDISH"
            else -> "OTHER"
        }
    }

    fun getRawPhoneLanguage(): String {
        return ConfigurationCompat.getLocales(Resources.getSystem().configuration)[0]!!.toLanguageTag()
    }

    fun getSdkVersion(): String = "1.23.0"

    private fun capitalize(text: String): String {
        if (text.isEmpty()) {
            return ""
        }
        val first = text[0]
        // Only the first character changes; text that already starts in uppercase is returned as
        // is.
        return if (Character.isUpperCase(first)) {
            text
        } else {
            Character.toUpperCase(first).toString() + text.substring(1)
        }
    }
}
