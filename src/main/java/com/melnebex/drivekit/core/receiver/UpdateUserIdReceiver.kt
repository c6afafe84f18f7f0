/*
 * Takes a broadcast carrying a user ID in the "userId-key-extra" extra and passes it to
 * DriveKitUserIdManager.updateLocalUserId; a null intent or a missing extra is ignored.
 */
package com.melnebex.drivekit.core.receiver

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.melnebex.drivekit.core.driver.DriveKitUserIdManager

internal class UpdateUserIdReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent?) {
        intent?.getStringExtra("userId-key-extra")?.let {
            DriveKitUserIdManager.updateLocalUserId(it)
        }
    }
}
