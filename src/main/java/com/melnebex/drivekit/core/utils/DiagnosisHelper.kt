/*
 * Checks runtime permission groups and battery optimization status, and returns VALID or
 * NOT_VALID. Each permission type maps to the permissions required on the running Android level,
 * and the status is VALID only when all of them are granted.
 */
package com.melnebex.drivekit.core.utils

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.PowerManager
import androidx.core.content.ContextCompat

enum class PermissionType {
    LOCATION, ACTIVITY, NEARBY
}

object DiagnosisHelper {

    fun getPermissionStatus(context: Context, type: PermissionType): PermissionStatus {
        val permissions = when (type) {
            // From Android 10 (Q), background location is required too; below that, fine location
            // alone decides.
            PermissionType.LOCATION -> listOf(Manifest.permission.ACCESS_FINE_LOCATION) +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACCESS_BACKGROUND_LOCATION) else emptyList()
            // Below Android 10 the list is empty, and all over an empty list is true, so the
            // status is VALID.
            PermissionType.ACTIVITY ->
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) listOf(Manifest.permission.ACTIVITY_RECOGNITION) else emptyList()
            // Android 12 (S) and later need both scan and connect; older levels check nothing and
            // give VALID.
            PermissionType.NEARBY -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT) else emptyList()
        }
        return if (permissions.all { ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED })
            PermissionStatus.VALID else PermissionStatus.NOT_VALID
    }

    fun getBatteryOptimizationsStatus(context: Context): PermissionStatus {
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        // VALID only when the app is exempt from battery optimizations.
        return if (powerManager.isIgnoringBatteryOptimizations(context.packageName))
            PermissionStatus.VALID else PermissionStatus.NOT_VALID
    }
}
