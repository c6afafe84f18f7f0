/*
 * Application subclass that sets up the app when the process starts and receives the trip-analysis
 * callbacks. onCreate runs these steps in order: Firebase setup and push-token upload,
 * notification channels, preference migration, a one-time login that fetches a refresh token, SDK
 * configuration, and broadcast receivers. Trip points and SDK state changes are passed to optional
 * listeners that other code sets on the public fields. A flag set when the SDK is STARTING
 * triggers one beacon battery scan once the trip passes a distance threshold. Two Handlers,
 * reached through getters, turn Messages into notifications or toasts, and logout wipes local data
 * and restarts at the splash screen.
 */
package com.melnebex;

import android.app.Application;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.webkit.WebStorage;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.melnebex.authentication.Driver;
import com.melnebex.authentication.Login;
import com.melnebex.config.DriveKitConfig;
import com.melnebex.config.DriveKitDriverAchievementConfig;
import com.melnebex.config.DriveKitDriverDataConfig;
import com.melnebex.config.DriveKitPermissionsUtilsConfig;
import com.melnebex.config.DriveKitVehicleConfig;
import com.melnebex.config.SDKConfig;
import com.melnebex.drivekit.SdkStateListener;
import com.melnebex.drivekit.challenge.ui.ChallengeUI;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEvent;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEventKey;
import com.melnebex.drivekit.core.DriveKitLog;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis;
import com.melnebex.drivekit.tripanalysis.TripListener;
import com.melnebex.drivekit.tripanalysis.entity.PostGeneric;
import com.melnebex.drivekit.tripanalysis.entity.PostGenericResponse;
import com.melnebex.drivekit.tripanalysis.entity.TripPoint;
import com.melnebex.drivekit.tripanalysis.model.crashdetection.DKCrashInfo;
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackSeverity;
import com.melnebex.drivekit.tripanalysis.service.crashdetection.feedback.CrashFeedbackType;
import com.melnebex.drivekit.tripanalysis.service.recorder.StartMode;
import com.melnebex.drivekit.tripanalysis.service.recorder.State;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.networking.ErrorResponse;
import com.melnebex.receiver.BluetoothActivatedReceiver;
import com.melnebex.receiver.GpsActivatedReceiver;
import com.melnebex.receiver.TripReceiver;
import com.melnebex.service.messaging.MessagingUtils;
import com.melnebex.tripmanager.utils.FileUtils;
import com.melnebex.utils.AppPreferencesUtils;
import com.melnebex.utils.BeaconBatteryScannerManager;
import com.melnebex.utils.NotificationHelperKt;
import com.melnebex.utils.NotificationUtils;
import com.melnebex.utils.PendingIntentUtils;
import com.melnebex.utils.WorkerUtils;
import com.melnebex.view.home.activity.HomeActivity;
import com.melnebex.view.live.activity.TripPointListener;
import com.melnebex.view.splashscreen.activity.SplashScreenActivity;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MelneBexApplication extends Application implements TripListener {
    /**
     * Distance, compared with TripPoint.getDistance(), that a trip must reach before the beacon
     * battery scan starts.
     */
    private static final short THRESHOLD_BEACON_BATTERY_SCAN_METERS = 500;
    /**
     * Set by other code to follow SDK state; null means no one is notified.
     */
    public SdkStateListener sdkStateListener;
    /**
     * Receives each trip point while set; null means points are only used for the beacon check.
     */
    public TripPointListener tripPointListener;
    /**
     * Holds INACTIVE until the first sdkStateChanged callback replaces it.
     */
    private State sdkState = State.INACTIVE;
    /**
     * True only between a STARTING state with configured beacons and the first trip point at or
     * past the threshold, or an INACTIVE state.
     */
    private boolean shouldScanBatteryBeacon = false;
    private final Handler handlerPushNotification = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            String title = msg.getData().getString("title");
            String message = msg.getData().getString("message");
            String url = msg.getData().getString("url");
            Intent homeIntent = MelneBexApplication.this.buildPushNotificationIntent(url);
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(MelneBexApplication.this.getApplicationContext());
            stackBuilder.addNextIntentWithParentStack(homeIntent);
            // A random request code keeps each notification's PendingIntent from matching, and so
            // replacing, one made for an earlier notification.
            PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(new Random().nextInt(Integer.MAX_VALUE), PendingIntentUtils.getImmutableFlag());
            // Builds a notification from the Message's "title", "message" and "url" strings; with
            // no url, tapping opens HomeActivity on top of its parent stack.
            NotificationUtils.sendNotification(MelneBexApplication.this, NotificationType.NOTIFICATION_OTHER, resultPendingIntent, null, title, message);
        }
    };
    private final Handler handlerMessage = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Only messages with arg1 == 1 and a non-empty text show a toast.
            if (msg.arg1 == 1) {
                String message = msg.getData().getString("message");
                if (!TextUtils.isEmpty(message)) {
                    Toast.makeText(MelneBexApplication.this.getApplicationContext(), message, Toast.LENGTH_LONG).show();
                }
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // Firebase must be initialized before the token request it makes.
        manageFirebase();
        // Channels are created before any later step can post a notification.
        NotificationUtils.createChannels(this);
        // Migration runs before checkRefreshToken because it may copy the email into the user id
        // that tryLogin reads.
        migrateSharedPreferences();
        checkRefreshToken();
        configureDriveKit();
        registerReceiver();
    }

    private void manageFirebase() {
        FirebaseApp.initializeApp(this);
        // The token arrives asynchronously, and only a successful, non-empty token is sent to the
        // server.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                String token = task.getResult();
                if (token != null && !token.isEmpty()) {
                    MessagingUtils.sendRegistrationToServer(token, getApplicationContext());
                }
            }
        });
    }

    /**
     * Each block runs only when the stored build number is below its threshold; the stored number
     * is then set to the current versionCode, so a block runs once per upgrade past it.
     */
    private void migrateSharedPreferences() {
        AppPreferencesUtils prefInstance = AppPreferencesUtils.getInstance(this);
        int buildNumberPref = prefInstance.getBuildNumberPref();
        if (buildNumberPref < 414) {
            String email = prefInstance.getEmailPref();
            if (!TextUtils.isEmpty(email)) {
                prefInstance.setUserIdPref(email);
            }
        }
        if (buildNumberPref < 479) {
            removeLegacyWorkingHours();
        }
        if (buildNumberPref < 511) {
            // Keeps an existing first connection date and only fills it in when it is still 0.
            if (prefInstance.getFirstConnectionDate() == 0) {
                prefInstance.setFirstConnectionDate();
            }
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
            prefs.edit().remove("hasClickedRateAppPref").apply();
        }
        try {
            // If the package lookup fails the stored number stays old, so the same migrations run
            // again on the next launch.
            prefInstance.setBuildNumberPref(getPackageManager().getPackageInfo(getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Logs in again only when a legacy password is still stored but no refresh token exists.
     */
    private void checkRefreshToken() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String password = prefs.getString("password", "");
        if (!TextUtils.isEmpty(password)) {
            String refreshToken = AppPreferencesUtils.getInstance(this).getRefreshTokenPref();
            if (TextUtils.isEmpty(refreshToken)) {
                tryLogin(new Login.LoginListener() {
                    @Override
                    public void loginSuccess(String token, String refreshToken, String pushData, String firstname, String lastname, String pseudo, boolean notRanked, HashMap<String, String> clientData) {
                        DriveKitLog.INSTANCE.i("Application", "RefreshToken retrieved on upgrade");
                        AppPreferencesUtils.getInstance(MelneBexApplication.this.getApplicationContext()).setTokenPref(token);
                        AppPreferencesUtils.getInstance(MelneBexApplication.this.getApplicationContext()).setRefreshTokenPref(refreshToken);
                        // The password is removed only after a successful login, so after an error
                        // or failure the next launch retries.
                        MelneBexApplication.this.removeLegacyPassword();
                    }

                    @Override
                    public void loginError(int statusCode, ErrorResponse errorResponse) {
                    }

                    @Override
                    public void loginFailed() {
                    }
                });
            }
        }
    }

    private void tryLogin(Login.LoginListener loginListener) {
        AppPreferencesUtils prefInstance = AppPreferencesUtils.getInstance(this);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String password = prefs.getString("password", "");
        // Uses the stored user id and legacy password as credentials with the stored team name.
        Driver driver = new Driver(prefInstance.getUserIdPref(), password);
        Login login = new Login();
        login.teamLogin(driver, prefInstance.getTeamNamePref(), loginListener, this);
    }

    private void removeLegacyPassword() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String password = prefs.getString("password", "");
        if (!TextUtils.isEmpty(password)) {
            prefs.edit().remove("password").apply();
            DriveKitLog.INSTANCE.i("Application", "Password removed");
        }
    }

    private void removeLegacyWorkingHours() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        prefs.edit().remove("workHoursEnablePref").apply();
        prefs.edit().remove("workHoursLogPersonalTripsPref").apply();
        prefs.edit().remove("workHoursDaysPref").apply();
    }

    private void configureDriveKit() {
        DriveKitConfig.getInstance().configureTripAnalysis(this, this);
        // SDKConfig.initialize runs only while this flag is true, and clearing it right after
        // means later launches skip it.
        if (AppPreferencesUtils.getInstance(this).getFirstDriveKitVersion()) {
            SDKConfig.getInstance().initialize(this);
            AppPreferencesUtils.getInstance(this).setFirstDriveKitVersion(false);
        }
        DriveKitConfig.getInstance().configureUI(this);
        DriveKitDriverAchievementConfig.getInstance().configure();
        DriveKitVehicleConfig.getInstance().configure(this);
        DriveKitPermissionsUtilsConfig.getInstance().configure(this);
        DriveKitDriverDataConfig.getInstance().configure(this);
        ChallengeUI.INSTANCE.initialize();
    }

    private void registerReceiver() {
        TripReceiver tripReceiver = new TripReceiver();
        IntentFilter intentFilter = new IntentFilter("com.melnebex.sdk.TRIP_ANALYSED");
        // Trip-analysed broadcasts arrive through LocalBroadcastManager, so only senders in this
        // process reach TripReceiver.
        LocalBroadcastManager.getInstance(this).registerReceiver(tripReceiver, intentFilter);
        // From API 26, manifest receivers no longer get most implicit broadcasts, so Bluetooth and
        // location-provider changes are received through receivers registered here for the life of
        // the process.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            BluetoothActivatedReceiver bluetoothReceiver = new BluetoothActivatedReceiver();
            IntentFilter bluetoothIntentFilter = new IntentFilter("android.bluetooth.adapter.action.STATE_CHANGED");
            registerReceiver(bluetoothReceiver, bluetoothIntentFilter);
            GpsActivatedReceiver gpsReceiver = new GpsActivatedReceiver();
            IntentFilter gpsIntentFilter = new IntentFilter("android.location.PROVIDERS_CHANGED");
            registerReceiver(gpsReceiver, gpsIntentFilter);
        }
    }

    public void cleanAppData() {
        // commit() writes the cleared preferences synchronously, before the SDK reset and the
        // other cleanup steps run.
        PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
        FileUtils.cleanRouteFiles(getApplicationContext());
        DriveKitConfig.getInstance().resetSDK();
        WebStorage.getInstance().deleteAllData();
        WorkerUtils.cancelWorkersByTag(this, WorkerUtils.WorkerTags.ODOMETER_HISTORY_TAG);
        WorkerUtils.cancelWorkersByTag(this, WorkerUtils.WorkerTags.REPLACED_PACKAGE_TAG);
    }

    /**
     * withPopup false also posts a logout notification and schedules a login reminder worker.
     */
    public void logout(boolean withPopup) {
        cleanAppData();
        NotificationUtils.deleteChannels(this);
        Intent intent = new Intent(this, SplashScreenActivity.class);
        // NEW_TASK is needed to start an activity from the application context, and CLEAR_TASK
        // removes the activities left in the task so the splash screen becomes the only one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        if (!withPopup) {
            NotificationHelperKt.notifyUserLogout(this);
            WorkerUtils.createLoginReminderWorker(this);
        }
    }

    private Intent buildPushNotificationIntent(String url) {
        Intent homeIntent;
        if (!TextUtils.isEmpty(url)) {
            // A non-empty url becomes a VIEW intent handled by whatever app resolves it; otherwise
            // HomeActivity is opened explicitly.
            homeIntent = new Intent("android.intent.action.VIEW");
            homeIntent.setData(Uri.parse(url));
        } else {
            homeIntent = new Intent(this, HomeActivity.class);
        }
        return homeIntent;
    }

    public Handler getHandlerPushNotification() {
        return this.handlerPushNotification;
    }

    public Handler getHandlerMessage() {
        return this.handlerMessage;
    }

    @Override
    public void tripPoint(TripPoint tripPoint) {
        TripPointListener tripPointListener = this.tripPointListener;
        if (tripPointListener != null) {
            tripPointListener.getPoint(tripPoint);
        }
        // Example: with the flag set, points at 120, 480 and 510 meters start one scan at 510;
        // clearing the flag stops later points from starting another.
        if (this.shouldScanBatteryBeacon && tripPoint.getDistance() >= THRESHOLD_BEACON_BATTERY_SCAN_METERS) {
            this.shouldScanBatteryBeacon = false;
            new BeaconBatteryScannerManager(this).startBeaconScan();
        }
    }

    @Override
    public void beaconDetected() {
    }

    @Override
    public void tripStarted(StartMode startMode) {
    }

    @Override
    public void potentialTripStart(StartMode startMode) {
    }

    @Override
    public void crashDetected(DKCrashInfo crashInfo) {
    }

    @Override
    public void crashFeedbackSent(DKCrashInfo crashInfo, CrashFeedbackType type, CrashFeedbackSeverity severity) {
    }

    @Override
    public void tripFinished(PostGeneric tripGeneric, PostGenericResponse tripResult) {
    }

    @Override
    public void tripSavedForRepost() {
        // Posts a trip re-post notification with no intent, title or text.
        NotificationUtils.sendNotification(this, NotificationType.NOTIFICATION_TRIP_RE_POST, null, null, null, null);
    }

    @Override
    public void sdkStateChanged(State state) {
        // The state is stored before the listener runs, so getSdkState() already returns the new
        // value inside the callback.
        this.sdkState = state;
        SdkStateListener sdkStateListener = this.sdkStateListener;
        if (sdkStateListener != null) {
            sdkStateListener.onSdkStateChanged(state);
        }
        switch (state) {
            case INACTIVE:
                // Leaving the flag set here could start a scan on a later trip without a new
                // STARTING state.
                this.shouldScanBatteryBeacon = false;
                BeaconBatteryScannerManager.removeBeaconMetaData();
                return;
            case STARTING:
                // Arms the scan only when the SDK config lists at least one beacon.
                if (!DriveKitTripAnalysis.INSTANCE.getConfig().getAllBeacons().isEmpty()) {
                    this.shouldScanBatteryBeacon = true;
                    return;
                }
                return;
            default:
                return;
        }
    }

    public State getSdkState() {
        return this.sdkState;
    }

    public void trackScreen(String name, String screenClass) {
        Bundle bundle = new Bundle();
        bundle.putString("screen_name", name);
        bundle.putString("screen_class", screenClass);
        // Logs Firebase's "screen_view" event with the screen name and class parameters.
        FirebaseAnalytics.getInstance(this).logEvent("screen_view", bundle);
    }

    public void trackEvent(DKAnalyticsEvent event, Map<DKAnalyticsEventKey, ?> properties) {
        // Only TRIP_OPEN with a String ITIN_ID has an effect, storing the id as a Crashlytics
        // custom key; other events and null properties are ignored.
        if (event == DKAnalyticsEvent.TRIP_OPEN && properties != null) {
            Object itinId = properties.get(DKAnalyticsEventKey.ITIN_ID);
            if (itinId instanceof String) {
                FirebaseCrashlytics.getInstance().setCustomKey("last_itinId", itinId.toString());
            }
        }
    }
}
