/*
 * Worker that decides from the stored token on each run. An empty or missing token means the
 * driver is logged out, so a login-reminder notification is posted. A present token means the
 * driver is logged in, so work tagged LOGIN_CHECKER_TAG is cancelled. Both branches report
 * success, so WorkManager never retries a run.
 */
package com.melnebex.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.melnebex.model.enums.NotificationType;
import com.melnebex.utils.AppPreferencesUtils;
import com.melnebex.utils.NotificationHelperKt;
import com.melnebex.utils.WorkerUtils;

/** Reminds a logged-out driver to log in again; once logged in, the reminder stops. */
public class LoginCheckerWorker extends Worker {

    public LoginCheckerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        if (TextUtils.isEmpty(AppPreferencesUtils.getInstance(context).getTokenPref())) {
            NotificationHelperKt.notifyToLogIn(context, NotificationType.NOTIFICATION_LOGIN_REMINDER);
        } else {
            WorkerUtils.cancelWorkersByTag(context, WorkerUtils.WorkerTags.LOGIN_CHECKER_TAG);
        }
        return Result.success();
    }
}
