/*
 * Runs a low-power Bluetooth LE scan, filtered by manufacturer data, and compares each result with
 * the beacons configured for trip analysis. For a match, it stores the frame's battery byte as
 * trip metadata. startBeaconScan schedules stopScan on a main-thread handler. The first match or
 * the timeout calls stopScan, which also removes the pending timeout. removeBeaconMetaData deletes
 * the stored value, whether or not a scan ran.
 */
package com.melnebex.utils;

import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.melnebex.beaconutils.BeaconData;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis;
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.UUID;

/**
 * Looks, for at most a minute, for a configured beacon and keeps its battery level in the trip's
 * metadata. Beacons that report it append it, in percent, to their iBeacon frame.
 */
public class BeaconBatteryScannerManager extends ScanCallback {
    private static final String BATTERY_KEY = "beaconBatteryLevel";
    private static final int APPLE_ID = 0x004C;
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public BeaconBatteryScannerManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Null when there is no Bluetooth manager or adapter. Each call asks the system again instead
     * of keeping a scanner.
     */
    private BluetoothLeScanner scanner() {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        return manager == null || manager.getAdapter() == null ? null : manager.getAdapter().getBluetoothLeScanner();
    }

    public void startBeaconScan() {
        BluetoothLeScanner scanner = scanner();
        // With no scanner, nothing starts and no timeout is scheduled.
        if (scanner == null) return;
        try {
            // If startScan throws, for example a SecurityException, postDelayed is skipped, so no
            // timeout is left pending.
            scanner.startScan(Collections.singletonList(new ScanFilter.Builder().setManufacturerData(APPLE_ID, new byte[]{0x02, 0x15}).build()),
                    new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build(), this);
            handler.postDelayed(this::stopScan, 60_000);
        } catch (RuntimeException e) {
            Log.e("BeaconBattery", "Beacon battery scan not started: " + e.getMessage());
        }
    }

    private void stopScan() {
        // Removes every pending callback, so a stop caused by a match also cancels the scheduled
        // timeout.
        handler.removeCallbacksAndMessages(null);
        BluetoothLeScanner scanner = scanner();
        try {
            if (scanner != null) scanner.stopScan(this);
        } catch (RuntimeException e) {
            Log.e("BeaconBattery", "Beacon battery scan not stopped: " + e.getMessage());
        }
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        byte[] data = result.getScanRecord() == null ? null : result.getScanRecord().getManufacturerSpecificData(APPLE_ID);
        // The frame must reach byte 23, the last one read below; shorter frames are ignored.
        if (data == null || data.length < 24) return;
        ByteBuffer buffer = ByteBuffer.wrap(data);
        // Bytes 2 to 17 form the UUID as two big-endian longs, which is ByteBuffer's default
        // order.
        String uuid = new UUID(buffer.getLong(2), buffer.getLong(10)).toString();
        for (BeaconData beacon : TripAnalysisConfig.INSTANCE.getAllBeacons()) {
            // Major is read from bytes 18 and 19, and minor from bytes 20 and 21. Masking with
            // 0xFFFF reads them unsigned, so a short of -1 compares as 65535.
            if (beacon.getProximityUuid().equalsIgnoreCase(uuid) && beacon.getMajor() == (buffer.getShort(18) & 0xFFFF)
                    && beacon.getMinor() == (buffer.getShort(20) & 0xFFFF)) {
                // Masking with 0xFF stores a byte of -56 as "200".
                DriveKitTripAnalysis.INSTANCE.updateTripMetaData(BATTERY_KEY, String.valueOf(data[23] & 0xFF));
                // Only the first matching beacon is recorded before the scan stops.
                stopScan();
                return;
            }
        }
    }

    public static void removeBeaconMetaData() {
        DriveKitTripAnalysis.INSTANCE.deleteTripMetaData(BATTERY_KEY);
    }
}
