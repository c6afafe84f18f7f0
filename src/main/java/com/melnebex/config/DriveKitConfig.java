/*
 * Sets up the DriveKit SDK modules at app start and clears them on reset. configureTripAnalysis
 * initializes the core SDK with a connection listener, then trip analysis with a foreground
 * notification built by createForegroundTripNotification, then its UI and crash feedback.
 * configureUI sets colours and fonts, plus analytics when the application is the app's own
 * Application subclass. resetSDK resets each module in turn. The class holds no state beyond its
 * lazily created singleton.
 */
package com.melnebex.config;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.melnebex.MelneBexApplication;
import com.melnebex.R;
import com.melnebex.drivekit.challenge.DriveKitChallenge;
import com.melnebex.drivekit.coaching.DriveKitCoaching;
import com.melnebex.drivekit.common.ui.DriveKitUI;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEvent;
import com.melnebex.drivekit.common.ui.analytics.DKAnalyticsEventKey;
import com.melnebex.drivekit.common.ui.analytics.DriveKitAnalyticsListener;
import com.melnebex.drivekit.core.DriveKit;
import com.melnebex.drivekit.core.DriveKitLog;
import com.melnebex.drivekit.core.driver.UpdateUserIdStatus;
import com.melnebex.drivekit.core.networking.DriveKitListener;
import com.melnebex.drivekit.core.networking.RequestError;
import com.melnebex.drivekit.driverachievement.DriveKitDriverAchievement;
import com.melnebex.drivekit.driverdata.DriveKitDriverData;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysis;
import com.melnebex.drivekit.tripanalysis.DriveKitTripAnalysisUI;
import com.melnebex.drivekit.tripanalysis.TripListener;
import com.melnebex.drivekit.tripanalysis.entity.TripNotification;
import com.melnebex.drivekit.vehicle.DriveKitVehicle;
import com.melnebex.model.enums.NotificationChannelType;
import com.melnebex.utils.PendingIntentUtils;

import java.util.Map;

public class DriveKitConfig {

    private static DriveKitConfig driveKitConfig;

    /**
     * Created on the first call and reused by every later call.
     */
    public static DriveKitConfig getInstance() {
        if (driveKitConfig == null)
            driveKitConfig = new DriveKitConfig();
        return driveKitConfig;
    }

    private TripNotification createForegroundTripNotification(Application application) {
        // The notification shown while a trip is recorded; its title, running text and small icon
        // all come from app resources.
        TripNotification tripNotification = new TripNotification(application.getString(R.string.start_trip), application.getString(R.string.trip_running), R.drawable.ic_notification);
        tripNotification.setNoGpsIconId(R.drawable.ic_no_gps_warnning);
        tripNotification.setGpsAccuracyContent(application.getString(R.string.gps_accuracy_content));
        tripNotification.setGpsAccuracyButtonContent(application.getString(R.string.settings));
        // Channel name and id come from the same enum entry, so the name shown and the id used
        // stay paired.
        tripNotification.setChannelName(application.getString(NotificationChannelType.TRIP_STARTED.channelName));
        tripNotification.setChannelId(NotificationChannelType.TRIP_STARTED.channelId);

        PackageManager packageManager = application.getPackageManager();
        // This is null when the package has no launcher activity, and the notification is then
        // built without a tap action.
        Intent launchIntent = packageManager.getLaunchIntentForPackage(application.getPackageName());
        if (launchIntent != null) {
            // Request code 0, with the immutable flag taken from PendingIntentUtils.
            PendingIntent pendingIntent = PendingIntent.getActivity(application, 0, launchIntent, PendingIntentUtils.getImmutableFlag());
            tripNotification.setContentIntent(pendingIntent);
        }
        // Adds a cancel action, labelled with the not-driving string and shown with a stop icon.
        tripNotification.setEnableCancel(true);
        tripNotification.setCancel(application.getString(R.string.not_driving));
        tripNotification.setCancelIconId(R.drawable.ic_stop_white_18dp);
        return tripNotification;
    }


    public void configureTripAnalysis(final Application application, TripListener tripListener) {

        // The core SDK is initialized first; the trip analysis module is set up only after this
        // call.
        DriveKit.INSTANCE.initialize(application, new DriveKitListener() {
            @Override
            public void onConnected() {
                DriveKitLog.INSTANCE.i("Application", "DriveKit authentication success :");
            }

            // A disconnection logs the user out of the app. The cast throws ClassCastException if
            // the application is not a MelneBexApplication, because this path does not check the
            // type the way configureUI does.
            @Override
            public void onDisconnected() {
                ((MelneBexApplication)application).logout(false);
            }

            @Override
            public void onAuthenticationError(RequestError error) {
                // Authentication errors are only logged and the user stays signed in, unlike the
                // disconnection path.
                DriveKitLog.INSTANCE.i("Application", "DriveKit authentication error : " + error.name());
            }

            @Override
            public void userIdUpdateStatus(UpdateUserIdStatus status, String userId) {

            }
        });
        // Sandbox mode is explicitly turned off for this configuration.
        DriveKit.INSTANCE.enableSandboxMode(false);
        DriveKitTripAnalysis.INSTANCE.initialize(createForegroundTripNotification(application), tripListener);
        DriveKitTripAnalysis.INSTANCE.setVehiclesConfigTakeover(true);
        DriveKitTripAnalysisUI.INSTANCE.initialize();
        // Crash feedback is configured last, after trip analysis and its UI are initialized.
        CrashFeedbackConfig.INSTANCE.configure(application);
    }

    public void configureUI(final Application application) {
        // Colours are built from the application; fonts take no arguments.
        DriveKitUI.INSTANCE.initialize(new ColorConfig(application), new FontConfig());
        // Analytics are wired only for a MelneBexApplication. Any other Application gets the UI
        // without screen or event tracking.
        if (application instanceof MelneBexApplication) {
            DriveKitUI.INSTANCE.configureAnalytics(new DriveKitAnalyticsListener() {
                @Override
                public void trackScreen(String screen, String className) {
                    ((MelneBexApplication) application).trackScreen(screen, className);
                }

                @Override
                public void trackEvent(DKAnalyticsEvent event, Map<DKAnalyticsEventKey, ?> properties) {
                    ((MelneBexApplication) application).trackEvent(event, properties);
                }
            });
        }
    }

    public void resetSDK() {
        // Each module is reset by its own line, so a module without a line here is not cleared by
        // this call.
        DriveKit.INSTANCE.reset();
        DriveKitDriverAchievement.INSTANCE.reset();
        DriveKitTripAnalysis.INSTANCE.reset();
        DriveKitVehicle.INSTANCE.reset();
        DriveKitDriverData.INSTANCE.reset();
        DriveKitChallenge.INSTANCE.reset();
        DriveKitCoaching.INSTANCE.reset();
    }

}
