/*
 * Tests of MelneBexApplication under StubRunner, whose StubServer receives the app's requests. One
 * test seeds old preferences, a server account and a cached push token, reruns onCreate, and
 * checks the migration and wiring. The others drive the push and message handlers, the trip
 * callbacks with the beacon battery scan, the Crashlytics keys set by analytics, and both logout
 * paths.
 */
package com.melnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.crashlytics.internal.metadata.UserMetadata;
import com.melnebex.beaconutils.BeaconData;
import com.melnebex.config.DriveKitDriverAchievementConfig;
import com.melnebex.drivekit.common.ui.DriveKitUI;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEvent;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEventKey;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis;
import com.melnebex.drivekit.tripanalysis.TripAnalysisConfig;
import com.melnebex.drivekit.tripanalysis.entity.TripPoint;
import com.melnebex.drivekit.tripanalysis.service.recorder.State;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.stubs.StubServer;
import com.melnebex.utils.WorkerUtils;
import com.melnebex.view.home.activity.HomeActivity;
import com.melnebex.view.splashscreen.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(StubRunner.class)
public class MelneBexApplicationTest {
    private final MelneBexApplication app = (MelneBexApplication) RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Idles the main looper first, because messages sent to handlers only run there. It then
     * returns the notification posted under the type's id, or null if there is none.
     */
    private Notification notification(NotificationType type) {
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(notifications).getNotification(type.id());
    }

    /**
     * Returns the last Intent saved in the notification's PendingIntent, which is the one a tap
     * brings to the front.
     */
    private Intent openedBy(Notification notification) {
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        return intents[intents.length - 1];
    }

    /**
     * pairs alternates keys and values and needs an even count; for example ("message", "Saved")
     * stores message=Saved. The looper is idled so the handler has run before this returns.
     */
    private void send(android.os.Handler handler, int arg1, String... pairs) {
        Message message = handler.obtainMessage();
        message.arg1 = arg1;
        Bundle data = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) data.putString(pairs[i], pairs[i + 1]);
        message.setData(data);
        handler.sendMessage(message);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void onCreateMigratesExchangesTheLegacyPasswordAndWiresTheApp() throws Exception {
        StubServer server = StubServer.get();
        // StubServer is shared by all sandboxes, so its state is cleared before seeding.
        server.clear();
        // A mutable copy lets the test read back fields the server writes into the account, such
        // as notificationId.
        Map<String, Object> account = new HashMap<>(Map.of("password", "pw", "team", "north"));
        server.<Map<String, Object>>state("melnebex.accounts", HashMap::new).put("old@example.com", account);
        server.<Map<String, String>>state("melnebex.tokens", HashMap::new).put("tok-1", "old@example.com");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Preferences as an older build left them: build number 400, a stored password, and two
        // flags that are later expected to be removed.
        prefs.edit().putInt("buildNumberPref", 400).putString("emailPref", "old@example.com")
                .putString("teamNamePref", "north").putString("password", "pw").putString("tokenPref", "tok-1")
                .putBoolean("workHoursEnablePref", true).putBoolean("hasClickedRateAppPref", true).commit();
        // Seeds a cached push token, push-1, for the app's sender id with appVersion 519. The
        // later checks expect push-1 to reach the account and 519 to become the build number.
        String store = "com.google.android.gms.appid";
        app.getSharedPreferences(store, 0).edit()
                .putString("|T|" + app.getString(R.string.gcm_defaultSenderId) + "|*",
                        "{\"token\":\"push-1\",\"appVersion\":\"519\",\"timestamp\":" + System.currentTimeMillis() + "}").commit();

        // Firebase as at a first start.
        FirebaseApp.clearInstancesForTest();
        // clearStoreForTest is private, so reflection resets FirebaseMessaging's static store, as
        // at a first start.
        Method clearStore = FirebaseMessaging.class.getDeclaredMethod("clearStoreForTest");
        clearStore.setAccessible(true);
        clearStore.invoke(null);
        // createNewFile returns false if the file already exists, so this also checks that nothing
        // left it behind.
        assertTrue(new File(app.getNoBackupFilesDir(), store + "-no-backup").createNewFile());
        // This is a second onCreate, run on top of the one Robolectric made when it created the
        // application.
        app.onCreate();

        // The server applies the push-token upload and the password exchange, so the test idles
        // until the account holds push-1 and the password preference is gone.
        StubRunner.await(() -> "push-1".equals(account.get("notificationId")) && !prefs.contains("password"));
        app.getSharedPreferences(store, 0).edit().clear().commit();
        // What onCreate left behind: the user id taken from the email, the flags removed, a
        // first-connection date set, build number 519 instead of 400, and a refresh token the
        // server maps back to the user.
        assertEquals("old@example.com", prefs.getString("userIdPref", ""));
        assertFalse(prefs.contains("workHoursEnablePref") || prefs.contains("hasClickedRateAppPref"));
        assertNotEquals(0, prefs.getLong("firstConnectionDatePref", 0));
        assertEquals(519, prefs.getInt("buildNumberPref", 0));
        assertEquals("old@example.com", server.<Map<String, String>>state("melnebex.refreshTokens", HashMap::new)
                .get(prefs.getString("refreshTokenPref", "")));
        // Wiring checks: the trip channel exists, the app is the trip listener, UI colours are
        // set, and there is one streak theme per BuildConfig entry.
        assertNotNull(notifications.getNotificationChannel("trip_channel"));
        assertSame(app, TripAnalysisConfig.INSTANCE.getTripListener());
        assertNotNull(DriveKitUI.INSTANCE.getColors());
        assertEquals(BuildConfig.STREAK_THEMES.length, DriveKitDriverAchievementConfig.getInstance().streakThemes.size());

        // sendBroadcastSync delivers at once, so the trip-cancelled notification must already be
        // posted without idling the looper.
        LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.melnebex.sdk.TRIP_ANALYSED").putExtra("tripStatusExtra", "CANCELLED"));
        assertNotNull(shadowOf(notifications).getNotification(NotificationType.NOTIFICATION_TRIP_CANCELLED.id()));
    }

    @Test
    public void pushMessagesShowANotificationAndToastsOnlyForArg1() {
        // A push with a url opens that url when tapped; one without a url opens HomeActivity. Both
        // are posted under NOTIFICATION_OTHER.
        send(app.getHandlerPushNotification(), 0, "title", "News", "message", "Read it", "url", "https://melnebex.example/n");
        Notification withUrl = notification(NotificationType.NOTIFICATION_OTHER);
        assertEquals("News", withUrl.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("https://melnebex.example/n", openedBy(withUrl).getDataString());
        send(app.getHandlerPushNotification(), 0, "title", "Hi", "message", "Open the app");
        assertEquals(HomeActivity.class.getName(), openedBy(notification(NotificationType.NOTIFICATION_OTHER)).getComponent().getClassName());

        // Only arg1 equal to 1 with non-empty text shows a toast. Of these three messages only
        // "Saved" qualifies, so exactly one toast is counted.
        send(app.getHandlerMessage(), 1, "message", "Saved");
        send(app.getHandlerMessage(), 0, "message", "Not shown");
        send(app.getHandlerMessage(), 1, "message", "");
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tripEventsReachTheListenersAndArmTheBatteryScanOnce() {
        // Both listeners append to one list, so its final order shows state changes and points
        // interleaved in the order they were sent.
        List<Object> seen = new ArrayList<>();
        app.tripPointListener = seen::add;
        app.sdkStateListener = seen::add;
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        // Bluetooth is enabled and one beacon is configured, which is the set-up under which the
        // next steps expect a scan.
        adapter.enable();
        TripAnalysisConfig.INSTANCE.setBeacons(List.of(new BeaconData("e2c56db5-dffb-48d2-b060-d0f5a71096e0", 1, 2)));
        // The two points differ only in their seventh and eighth arguments, 400/60 against 600/90.
        // The first starts no scan and the second starts one.
        TripPoint near = new TripPoint(48.8, 2.3, 30, 5, 0, 0, 400, 60);
        TripPoint far = new TripPoint(48.8, 2.3, 30, 5, 0, 0, 600, 90);

        app.sdkStateChanged(State.STARTING);
        app.tripPoint(near);
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        // Two far points still give a single scan callback, because a scan that is already armed
        // is not started again.
        app.tripPoint(far);
        app.tripPoint(far);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());
        assertEquals(List.of(State.STARTING, near, far, far), seen);

        // After state INACTIVE, the trip metadata, including this battery level, is expected to be
        // cleared.
        DriveKitTripAnalysis.INSTANCE.updateTripMetaData("beaconBatteryLevel", "80");
        app.sdkStateChanged(State.INACTIVE);
        assertNull(DriveKitTripAnalysis.INSTANCE.getTripMetaData());
        // With no beacons configured, the far point on a new trip adds no second scan callback, so
        // the count stays at 1.
        TripAnalysisConfig.INSTANCE.setBeacons(List.of());
        app.sdkStateChanged(State.STARTING);
        app.tripPoint(far);
        assertEquals(1, shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().size());

        // A trip saved for a later repost must post the repost notification.
        app.tripSavedForRepost();
        assertNotNull(notification(NotificationType.NOTIFICATION_TRIP_RE_POST));
    }

    @Test
    public void analyticsRecordOnlyTripOpenWithAStringItineraryId() throws Exception {
        // Reaches Crashlytics' private UserMetadata by reflection (core, then controller, then
        // getUserMetadata) to read the custom keys that analytics sets.
        Object controller = field(field(FirebaseCrashlytics.getInstance(), "core"), "controller");
        Method getMetadata = controller.getClass().getDeclaredMethod("getUserMetadata");
        getMetadata.setAccessible(true);
        UserMetadata metadata = (UserMetadata) getMetadata.invoke(controller);
        DriveKitUI.INSTANCE.getAnalyticsListener().trackScreen("trips", "TripsFragment");
        // An integer itinerary id, and a TRIP_OPEN event with null parameters, must both leave
        // last_itinId unset.
        DriveKitUI.INSTANCE.getAnalyticsListener().trackEvent(DKAnalyticsEvent.TRIP_OPEN, Map.of(DKAnalyticsEventKey.ITIN_ID, 42));
        app.trackEvent(DKAnalyticsEvent.TRIP_OPEN, null);
        // The marker is set after those events and awaited before the null check, so the check
        // runs only once the earlier writes have had their chance to land.
        FirebaseCrashlytics.getInstance().setCustomKey("marker", "1");
        StubRunner.await(() -> metadata.getCustomKeys().containsKey("marker"));
        assertNull(metadata.getCustomKeys().get("last_itinId"));
        // A string id is recorded under last_itinId; the test waits for it because the write is
        // asynchronous.
        DriveKitUI.INSTANCE.getAnalyticsListener().trackEvent(DKAnalyticsEvent.TRIP_OPEN, Map.of(DKAnalyticsEventKey.ITIN_ID, "itin-7"));
        StubRunner.await(() -> "itin-7".equals(metadata.getCustomKeys().get("last_itinId")));
    }

    /**
     * getDeclaredField only sees fields declared on the object's own class, not inherited ones.
     */
    private static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void logoutClearsTheDriverAndWithoutPopupNotifiesAndSchedulesTheReminder() throws Exception {
        // A token marks the driver as logged in, and a route file and scheduled odometer work give
        // logout something to remove.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tokenPref", "tok").commit();
        File route = new File(app.getFilesDir(), "routes/trip-1.json");
        assertTrue(route.getParentFile().mkdirs() && route.createNewFile());
        WorkerUtils.createOdometerHistoryCheckerWorker(app);

        // logout(true) is expected to empty preferences, delete the route file, cancel the
        // odometer work, delete the trip channel, and restart at SplashScreenActivity.
        app.logout(true);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getAll().isEmpty());
        assertFalse(route.exists());
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosByTag("ODOMETER_HISTORY_TAG").get().get(0).getState());
        assertNull(notifications.getNotificationChannel("trip_channel"));
        Intent splash = shadowOf(app).getNextStartedActivity();
        assertEquals(SplashScreenActivity.class.getName(), splash.getComponent().getClassName());
        // NEW_TASK together with CLEAR_TASK, and no other flag, so the old back stack is dropped.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, splash.getFlags());

        // The false branch must post the user-logout notification and leave LOGIN_CHECKER work
        // enqueued. The notification appears even after the channel deletion above, because
        // sendNotification re-creates its channel.
        app.logout(false);
        assertNotNull(notification(NotificationType.NOTIFICATION_USER_LOGOUT));
        assertEquals(WorkInfo.State.ENQUEUED, WorkManager.getInstance(app).getWorkInfosByTag("LOGIN_CHECKER_TAG").get().get(0).getState());
    }
}
