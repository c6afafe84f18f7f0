package com.melnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.FirebaseApp;
import com.melnebex.config.DriveKitDriverAchievementConfig;
import com.melnebex.drivekit.common.ui.DriveKitUI;
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

@RunWith(StubRunner.class)
public class AppStartTest {

    @Test
    public void onCreateMigratesExchangesTheLegacyPasswordAndWiresTheApp() {
        StubServer server = StubServer.get();
        server.clear();
        MelneBexApplication app = (MelneBexApplication) RuntimeEnvironment.getApplication();
        server.<Map<String, String>>state("melnebex.customers", HashMap::new).put("north", "key-north");
        Map<String, Object> account = new HashMap<>(Map.of("password", "pw", "team", "north"));
        server.<Map<String, Object>>state("melnebex.accounts", HashMap::new).put("old@example.com", account);
        server.<Map<String, String>>state("melnebex.tokens", HashMap::new).put("tok-1", "old@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().clear().putInt("buildNumberPref", 400).putString("emailPref", "old@example.com")
                .putString("teamNamePref", "north").putString("password", "pw").putString("tokenPref", "tok-1")
                .putBoolean("workHoursEnablePref", true).putBoolean("hasClickedRateAppPref", true).commit();
        // The push token Firebase holds for this app version.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
                .putString("|T|" + FirebaseApp.getInstance().getOptions().getGcmSenderId() + "|*",
                        "{\"token\":\"push-1\",\"appVersion\":\"519\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

        app.onCreate();

        StubRunner.await(() -> "push-1".equals(account.get("notificationId")) && !prefs.contains("password"));
        assertEquals("old@example.com", prefs.getString("userIdPref", ""));
        assertFalse(prefs.contains("workHoursEnablePref") || prefs.contains("hasClickedRateAppPref"));
        assertNotEquals(0, prefs.getLong("firstConnectionDatePref", 0));
        assertEquals(519, prefs.getInt("buildNumberPref", 0));
        assertEquals("old@example.com", server.<Map<String, String>>state("melnebex.refreshTokens", HashMap::new)
                .get(prefs.getString("refreshTokenPref", "")));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("trip_channel"));
        assertSame(app, TripAnalysisConfig.INSTANCE.getTripListener());
        assertNotNull(DriveKitUI.INSTANCE.getColors());
        assertEquals(BuildConfig.STREAK_THEMES.length, DriveKitDriverAchievementConfig.getInstance().streakThemes.size());

        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.melnebex.sdk.TRIP_ANALYSED").putExtra("tripStatusExtra", "CANCELLED"));
        assertNotNull(shadowOf(notifications).getNotification(NotificationType.NOTIFICATION_TRIP_CANCELLED.id()));
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        app.sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(NotificationType.NOTIFICATION_GPS_DISABLED.id()));
    }
}
