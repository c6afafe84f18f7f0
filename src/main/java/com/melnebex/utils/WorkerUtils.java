/*
 * Schedules and cancels the app's background jobs through WorkManager. Each job uses its
 * WorkerTags name both as its tag, which the cancel methods match, and as its unique work name.
 * KEEP therefore leaves an already queued job of the same name untouched, and repeated calls do
 * not restart its schedule.
 */
package com.melnebex.utils;

import android.content.Context;
import android.util.Log;

import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import com.melnebex.worker.LoginCheckerWorker;
import com.melnebex.worker.OdometerHistoryCheckerWorker;
import com.melnebex.worker.ReplacedPackageWorker;
import com.melnebex.worker.VersionsCheckerWorker;

import java.util.concurrent.TimeUnit;

public class WorkerUtils {

    /**
     * Work with this constraint runs only while a network connection is available; it is applied
     * to the versions checker and the replaced-package job, not to the odometer or login jobs.
     */
    private static final Constraints mConnectedConstraint = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();

    /**
     * Each constant names a job that cancelWorkers reaches by iterating over all values.
     */
    public enum WorkerTags {
        VERSIONS_CHECKER,
        ODOMETER_HISTORY_TAG,
        REPLACED_PACKAGE_TAG,
        LOGIN_CHECKER_TAG
    }

    /**
     * A constant added to WorkerTags is cancelled here without further changes.
     */
    public static void cancelWorkers(Context context) {
        for (WorkerTags tag : WorkerTags.values()) {
            WorkManager.getInstance(context).cancelAllWorkByTag(tag.name());
        }
    }

    public static void cancelWorkersByTag(Context context, WorkerTags tag) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag.name());
    }

    public static void createVersionsCheckerWorker(Context context) {
        // Under KEEP, the period and constraints of the first enqueued request stay in force even
        // if this builder is changed, until that work is cancelled.
        PeriodicWorkRequest versionsCheckerWorker = new PeriodicWorkRequest.Builder(VersionsCheckerWorker.class, 1, TimeUnit.DAYS)
                .setConstraints(mConnectedConstraint)
                .addTag(WorkerUtils.WorkerTags.VERSIONS_CHECKER.name()).build();

        Log.i("ExampleCo App", "Enqueue unique versions checker work");

        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        WorkerUtils.WorkerTags.VERSIONS_CHECKER.name(),
                        ExistingPeriodicWorkPolicy.KEEP,
                        versionsCheckerWorker
                );
    }

    public static void createOdometerHistoryCheckerWorker(Context context) {
        // Repeats every seven days with no network constraint.
        PeriodicWorkRequest odometerHistoryWorker = new PeriodicWorkRequest.Builder(OdometerHistoryCheckerWorker.class, 7, TimeUnit.DAYS)
                .addTag(WorkerUtils.WorkerTags.ODOMETER_HISTORY_TAG.name()).build();

        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        WorkerUtils.WorkerTags.ODOMETER_HISTORY_TAG.name(),
                        ExistingPeriodicWorkPolicy.KEEP,
                        odometerHistoryWorker
                );
    }

    public static void createReplacedPackagedWorker(Context context) {
        // This is a one-shot job. A second call is ignored while a job of this name is still
        // pending or running, but once it has finished a call enqueues a new one.
        OneTimeWorkRequest replacedPackageWorker = new OneTimeWorkRequest.Builder(ReplacedPackageWorker.class)
                .addTag(WorkerUtils.WorkerTags.REPLACED_PACKAGE_TAG.name())
                .setConstraints(mConnectedConstraint)
                .build();

        WorkManager
                .getInstance(context)
                .enqueueUniqueWork(
                        WorkerUtils.WorkerTags.REPLACED_PACKAGE_TAG.name(),
                        ExistingWorkPolicy.KEEP,
                        replacedPackageWorker
                );
    }

    public static void createLoginReminderWorker(Context context) {
        // Runs daily like the versions checker, but without the connection constraint.
        PeriodicWorkRequest loginCheckerWorker = new PeriodicWorkRequest.Builder(LoginCheckerWorker.class, 1, TimeUnit.DAYS)
                .addTag(WorkerUtils.WorkerTags.LOGIN_CHECKER_TAG.name()).build();

        WorkManager
                .getInstance(context)
                .enqueueUniquePeriodicWork(
                        WorkerUtils.WorkerTags.LOGIN_CHECKER_TAG.name(),
                        ExistingPeriodicWorkPolicy.KEEP,
                        loginCheckerWorker
                );
    }
}
