/*
 * Runs the app's SDK configuration classes under StubRunner and checks what they leave in
 * TripAnalysisConfig, SharedPreferences and the UI module singletons. The first test seeds the
 * StubServer with an accepted API key, stores a Bluetooth vehicle and login preferences, and
 * initializes SDKConfig. It waits for the login, checks the applied settings, then re-runs
 * configure with auto mode off and changes the stop timeout. The second test reads the module
 * settings made at start, then checks that DriveKitConfig.resetSDK removes the stored user id and
 * every vehicle.
 */
package com.melnebex.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melnebex.R;
import com.melnebex.StubRunner;
import com.melnebex.drivekit.common.ui.component.triplist.TripData;
import com.melnebex.drivekit.common.ui.listener.ContentMail;
import com.melnebex.drivekit.core.DriveKitCoreConstants;
import com.melnebex.drivekit.core.DriveKitSharedPreferencesUtils;
import com.melnebex.drivekit.databaseutils.entity.DetectionMode;
import com.melnebex.drivekit.databaseutils.entity.Vehicle;
import com.melnebex.drivekit.databaseutils.entity.VehicleBluetooth;
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysisUI;
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig;
import com.melnebex.drivekit.ui.DriverDataUI;
import com.melnebex.drivekit.vehicle.ui.DriveKitVehicleUI;
import com.melnebex.model.enums.NotificationChannelType;
import com.melnebex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(StubRunner.class)
public class ConfigTest {
    /**
     * Default preferences of the Robolectric application; the test writes userIdPref, apiKeyPref,
     * maxStopTimeoutPref and the auto-mode key here, and SDKConfig is expected to read them from
     * the same store.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Kotlin object singleton, so the assertions read whatever SDKConfig wrote into the one shared
     * instance.
     */
    private final TripAnalysisConfig trip = TripAnalysisConfig.INSTANCE;

    @Test
    public void sdkSettingsLogDriveKitInAndApplyTheStoredSettings() {
        StubServer server = StubServer.get();
        server.clear();
        // Registers dk-key as an accepted key under drivekit.apiKeys; the same value is stored as
        // apiKeyPref below, so the login that initialize sends can be answered 200.
        server.<Set<String>>state("drivekit.apiKeys", HashSet::new).add("dk-key");
        // One vehicle detected by Bluetooth: its MAC address is expected to become the first
        // trip-analysis Bluetooth device and to make checkBluetoothRequired true.
        DbVehicleAccess.INSTANCE.saveVehicles(List.of(new Vehicle("v1", "Car", DetectionMode.BLUETOOTH, new VehicleBluetooth("00:11:22:33:44:55", "Kit"), null)));
        // commit writes synchronously, so initialize sees these values; 300 must come back from
        // getStopTimeOut.
        prefs.edit().putString("userIdPref", "ann").putString("apiKeyPref", "dk-key").putInt("maxStopTimeoutPref", 300).commit();

        SDKConfig.getInstance().initialize(app);
        // Login happens asynchronously, so this polls the server's served log until a 200 on
        // /auth/login appears before reading the applied settings.
        StubRunner.await(() -> server.served.stream().anyMatch(s -> s.contains("/auth/login -> 200")));
        assertEquals(300, trip.getStopTimeOut());
        assertTrue(trip.getCrashDetection() && trip.getEnableSharePosition() && trip.getAutoStartActivate());
        assertEquals("00:11:22:33:44:55", trip.getBluetoothDevices().get(0).getMacAddress());
        // The test never wrote the auto-mode preference, so initialize itself must have stored it
        // as true.
        assertTrue(prefs.getBoolean(app.getString(R.string.pref_mode_auto), false));
        assertTrue(SDKConfig.getInstance().checkBluetoothRequired());

        // With auto mode switched off and configure run again, auto start must be off and the
        // Bluetooth device list emptied, even though the vehicle is still stored.
        prefs.edit().putBoolean(app.getString(R.string.pref_mode_auto), false).commit();
        SDKConfig.getInstance().configure(app);
        // assertFalse on an OR fails if either auto start is still on or any Bluetooth device
        // remains.
        assertFalse(trip.getAutoStartActivate() || !trip.getBluetoothDevices().isEmpty());
        // setStopTimeout updates both the stored preference and the live config, and each is
        // checked separately.
        SDKConfig.getInstance().setStopTimeout(180, app);
        assertEquals(180, prefs.getInt("maxStopTimeoutPref", 0));
        assertEquals(180, trip.getStopTimeOut());
        // With the vehicle table emptied, checkBluetoothRequired turns false, so it is worked out
        // from the vehicles stored at call time.
        DbVehicleAccess.INSTANCE.saveVehicles(List.of());
        assertFalse(SDKConfig.getInstance().checkBluetoothRequired());
    }

    @Test
    public void modulesAreConfiguredAtStartAndResetTogether() {
        // The trip notification uses the channel id of the TRIP_STARTED channel type.
        assertEquals(NotificationChannelType.TRIP_STARTED.channelId, trip.getTripNotification().getChannelId());
        // The contract number is stored only now, after start, yet it ends the mail body, so the
        // body reads the preference when the mail is asked for.
        prefs.edit().putString("contractNumberPref", "C-12").commit();
        ContentMail mail = DriveKitVehicleUI.INSTANCE.getBeaconDetailEmail();
        assertEquals(List.of(app.getString(R.string.help_email)), mail.getRecipients());
        assertEquals("Beacon help MelneBex", mail.getSubject());
        assertTrue(mail.getMailBody().endsWith("Contract number : C-12\n"));
        assertEquals(TripData.SAFETY, DriverDataUI.INSTANCE.getTripData());
        assertEquals("0000000000", DriveKitTripAnalysisUI.INSTANCE.getRoadsideAssistanceNumber());
        // The notification id is read before configure runs again and compared after, so a second
        // configure must keep the same id.
        int crashNotificationId = trip.getCrashFeedbackConfig().getNotification().getNotificationId();
        CrashFeedbackConfig.INSTANCE.configure(app); // as at the next launch
        assertEquals(crashNotificationId, trip.getCrashFeedbackConfig().getNotification().getNotificationId());
        assertTrue(TechnicalName.getCurrent().hasModule(DKModule.BADGE));

        // Seeds a DriveKit user id and a GPS vehicle so that resetSDK has both to clear.
        DriveKitSharedPreferencesUtils.INSTANCE.setString(DriveKitCoreConstants.userId, "ann");
        DbVehicleAccess.INSTANCE.saveVehicles(List.of(new Vehicle("v1", "Car", DetectionMode.GPS, null, null)));
        DriveKitConfig.getInstance().resetSDK();
        assertFalse(DriveKitSharedPreferencesUtils.INSTANCE.contains(DriveKitCoreConstants.userId));
        assertTrue(DbVehicleAccess.INSTANCE.findVehicles().isEmpty());
    }
}
