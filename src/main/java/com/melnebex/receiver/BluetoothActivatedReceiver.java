/*
 * Shows or removes the Bluetooth-disabled notification as the adapter state broadcast reports off
 * or on.
 */
package com.melnebex.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melnebex.config.SDKConfig;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.utils.NotificationUtils;

/** Warns the driver when Bluetooth goes off while a vehicle is detected through it. */
public class BluetoothActivatedReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing state extra reads as ERROR. Like the turning-off and turning-on states, it
        // matches neither branch.
        int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
        // Off notifies only when SDKConfig requires Bluetooth, while on always cancels, so a stale
        // warning is cleared either way.
        if (state == BluetoothAdapter.STATE_OFF && SDKConfig.getInstance().checkBluetoothRequired()) {
            NotificationUtils.sendNotification(context, NotificationType.NOTIFICATION_BLUETOOTH_DISABLED, null, null, null, null);
        } else if (state == BluetoothAdapter.STATE_ON) {
            NotificationUtils.cancelNotification(context, NotificationType.NOTIFICATION_BLUETOOTH_DISABLED);
        }
    }
}
