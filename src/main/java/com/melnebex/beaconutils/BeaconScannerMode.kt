/*
 * Maps each mode to its ScanSettings constant; BeaconScanner uses the largest value among its
 * listeners.
 */
package com.melnebex.beaconutils

import android.bluetooth.le.ScanSettings

enum class BeaconScannerMode(val value: Int) {
    LOW_POWER(ScanSettings.SCAN_MODE_LOW_POWER),
    LOW_LATENCY(ScanSettings.SCAN_MODE_LOW_LATENCY)
}
