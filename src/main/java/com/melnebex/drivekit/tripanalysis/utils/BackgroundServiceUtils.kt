package com.melnebex.drivekit.tripanalysis.utils

import android.content.Context
import android.os.Build
import android.os.PowerManager
import com.melnebex.drivekit.core.DriveKit

object BackgroundServiceUtils {
    /** From Android 12 a background app may start a foreground service only when exempt from battery optimizations. */
    fun canStartForegroundService(): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return true
        val context = DriveKit.applicationContext ?: return false
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as PowerManager
        return powerManager.isIgnoringBatteryOptimizations(context.packageName)
    }
}
