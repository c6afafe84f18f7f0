/*
 * Decides, after a server version check, whether to show a critical or a new-version update
 * notification. It compares the build's version code with the server's minimum and current
 * versions, and with the values saved at the previous check. Both server values are saved at the
 * end, so the next check compares against them.
 */
package com.melnebex.utils;

import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;

import com.melnebex.BuildConfig;
import com.melnebex.authentication.versionsChecker.VersionsCheckerResponse;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.view.BaseActivity;

import java.util.Random;

public class VersionsCheckerUtils {

    //TODO: CHECK LOCAL VERSION
    private static final int mLocalVersion = BuildConfig.VERSION_CODE;

    /**
     * The critical branch wins over the new-version branch. For example, with local 10, server
     * minimum 12 and saved minimum 12, the critical notification is sent again at every check
     * until the app is updated, because the test is >= rather than >.
     */
    public static void handleVersions(Context context, VersionsCheckerResponse versionsCheckerResponse) {

        int minAndroidVersion = versionsCheckerResponse.getMinAndroidVersion();
        int currentAndroidVersion = versionsCheckerResponse.getCurrentAndroidVersion();

        int minAppLastCheckVersion = AppPreferencesUtils.getInstance(context).getMinimalAppLastCheckVersionPref();
        int currentStoreVersion = AppPreferencesUtils.getInstance(context).getCurrentStoreAppLastCheckVersionPref();

        Intent intent = BaseActivity.buildPlayStoreIntent();
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        stackBuilder.addNextIntentWithParentStack(intent);
        // A random request code gives each call its own PendingIntent instead of matching one
        // created earlier with the same code.
        PendingIntent pendingIntent = stackBuilder.getPendingIntent(new Random().nextInt(Integer.MAX_VALUE), PendingIntentUtils.getImmutableFlag());

        if (mLocalVersion < minAndroidVersion && minAndroidVersion >= minAppLastCheckVersion){
            //FORCE UPDATE
            AppPreferencesUtils.getInstance(context).setDisplayUpdateVersionPref(true);
            NotificationUtils.sendNotification(context, NotificationType.NOTIFICATION_GENERIC_APP_UPDATE_CRITICAL,pendingIntent, null, null, null);
        } else {
            // Strict > means a given store version notifies only once, because after it is saved
            // below, the same value fails this test.
            if (mLocalVersion < currentAndroidVersion && currentAndroidVersion > currentStoreVersion){
                //NEW VERSION UPDATE
                AppPreferencesUtils.getInstance(context).setDisplayUpdateVersionPref(true);
                NotificationUtils.sendNotification(context, NotificationType.NOTIFICATION_GENERIC_APP_UPDATE_NEW_VERSION,pendingIntent, null, null, null);
            }
        }
        // This is saved even when the critical branch ran, so that store version will not later
        // trigger the new-version notification.
        AppPreferencesUtils.getInstance(context).setCurrentStoreAppLastCheckVersionPref(currentAndroidVersion);
        AppPreferencesUtils.getInstance(context).setMinimalAppLastCheckVersionPref(minAndroidVersion);
    }


}
