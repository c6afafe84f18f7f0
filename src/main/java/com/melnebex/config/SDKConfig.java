/*
 * Applies per-user trip analysis settings to the SDK from stored preferences. initialize acts only
 * when a user id is stored: it sets the API key and user id, restores the stop timeout and calls
 * configure. configure turns on crash detection and position sharing, then sets auto start and its
 * beacon and Bluetooth lists from the auto-mode preference. setStopTimeout writes the value both
 * to the SDK and to preferences, so the next initialize restores it. Bluetooth devices come from
 * the vehicles VehicleManager reports as configured.
 */
package com.melnebex.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnebex.BuildConfig;
import com.melnebex.R;
import com.melnebex.beaconutils.BeaconData;
import com.melnebex.drivekit.core.DriveKit;
import com.melnebex.drivekit.core.DriveKitLog;
import com.melnebex.drivekit.databaseutils.entity.Vehicle;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis;
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig;
import com.melnebex.drivekit.tripanalysis.bluetooth.BluetoothData;
import com.melnebex.tripmanager.vehicle.VehicleManager;
import com.melnebex.utils.AppPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

public class SDKConfig {

    /**
     * Lazily created singleton; the private constructor stops other classes from making another
     * instance.
     */
    private static SDKConfig INSTANCE;

    public static SDKConfig getInstance() {
        if (INSTANCE == null) {
            INSTANCE = new SDKConfig();
        }
        return INSTANCE;
    }

    private SDKConfig() {
    }


    public void initialize(Context context) {
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        String userId = AppPreferencesUtils.getInstance(context).getUserIdPref();

        DriveKitLog.INSTANCE.i("Application", "Start SDK configuration");
        // With no stored user id, nothing is pushed to the SDK and only the two log lines run.
        if (!userId.isEmpty()) {

            // Falls back to an empty key when the preference is missing.
            final String apiKey = defaultSharedPreferences.getString("apiKeyPref", "");
            DriveKit.INSTANCE.setApiKey(apiKey);
            DriveKit.INSTANCE.setUserId(userId);

            initMaxStopTimeout(context);
            configure(context);
        }
        DriveKitLog.INSTANCE.i("Application", "End SDK configuration");

    }

    public void configure(Context context) {

        DriveKitTripAnalysis.INSTANCE.activateCrashDetection(true);

        DriveKitTripAnalysis.INSTANCE.enableSharePosition(true);

        // When auto mode is off, both lists are replaced with empty ones, so devices set by an
        // earlier call are not kept.
        if (checkAutoMode(context)) {
            DriveKitTripAnalysis.INSTANCE.setBeacons(getBeacons());
            DriveKitTripAnalysis.INSTANCE.setBluetoothDevices(getBluetoothDevices());
            DriveKitTripAnalysis.INSTANCE.activateAutoStart(true);
        } else {
            DriveKitTripAnalysis.INSTANCE.activateAutoStart(false);
            DriveKitTripAnalysis.INSTANCE.setBeacons(new ArrayList<BeaconData>());
            DriveKitTripAnalysis.INSTANCE.setBluetoothDevices(new ArrayList<BluetoothData>());
        }
        // Logs the value read back from the SDK's config rather than the one just passed in.
        DriveKitLog.INSTANCE.i("Application", "Global activate autostart value : " + TripAnalysisConfig.INSTANCE.getAutoStartActivate());
    }

    public boolean checkBluetoothRequired() {
        List<Vehicle> beaconVehicles = VehicleManager.getConfiguredVehiclesWithBeacon();
        List<Vehicle> bluetoothVehicles = VehicleManager.getConfiguredVehiclesWithBluetooth();
        // True when at least one configured vehicle uses a beacon or Bluetooth; for example, one
        // Bluetooth vehicle and no beacon vehicles gives true.
        return (beaconVehicles.size() > 0 || bluetoothVehicles.size() > 0);
    }

    private boolean checkAutoMode(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAutoModeActivated;
        // A missing key means auto mode was never set: it defaults to on and is stored, so later
        // calls read true from preferences until the value changes.
        if (sharedPreferences.contains(context.getString(R.string.pref_mode_auto))) {
            isAutoModeActivated = sharedPreferences.getBoolean(context.getString(R.string.pref_mode_auto), false);
        } else {
            isAutoModeActivated = true;
            SharedPreferences.Editor edit = sharedPreferences.edit();
            edit.putBoolean(context.getString(R.string.pref_mode_auto), isAutoModeActivated);
            edit.commit();
        }
        return isAutoModeActivated;
    }

    private void initVehicle() {
        Vehicle vehicle = new Vehicle();
        DriveKitTripAnalysis.INSTANCE.setVehicle(vehicle);
        DriveKitTripAnalysis.INSTANCE.setVehicleId(vehicle.getVehicleId());
    }

    // No beacons are registered here; the list stays empty.
    private List<BeaconData> getBeacons() {
        List<BeaconData> beacons = new ArrayList<>();
        DriveKitLog.INSTANCE.i("Application", beacons.size() + " beacons added");
        return beacons;
    }

    private List<BluetoothData> getBluetoothDevices() {
        List<BluetoothData> bluetoothDataList = new ArrayList<>();
        for (Vehicle vehicle : VehicleManager.getConfiguredVehiclesWithBluetooth()) {
            // Vehicles whose Bluetooth data is null are skipped, even though the query returned
            // them.
            if (vehicle.getBluetooth() != null) {
                bluetoothDataList.add(new BluetoothData(vehicle.getBluetooth().getMacAddress(), vehicle.getBluetooth().getName()));
            }
        }
        DriveKitLog.INSTANCE.i("Application", bluetoothDataList.size() + " bluetooth added");
        return bluetoothDataList;
    }

    private void initMaxStopTimeout(Context context) {
        // With no stored value, BuildConfig.STOP_TIMEOUT_SECONDS is used and then persisted by
        // setStopTimeout, so the next start reads it back from the preference.
        int timeOut = PreferenceManager.getDefaultSharedPreferences(context).getInt("maxStopTimeoutPref", BuildConfig.STOP_TIMEOUT_SECONDS);
        setStopTimeout(timeOut, context);
    }

    public void setStopTimeout(int timeout, Context context) {
        // The SDK gets the new value before it is written to preferences under the key that
        // initMaxStopTimeout reads.
        DriveKitTripAnalysis.INSTANCE.setStopTimeOut(timeout);
        final SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = defaultSharedPreferences.edit();
        editor.putInt("maxStopTimeoutPref", timeout);
        editor.commit();
    }
}
