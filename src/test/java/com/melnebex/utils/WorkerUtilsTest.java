/*
 * Runs each WorkerUtils worker through the WorkManager test driver, with state prepared in
 * StubServer, and waits for the notification the worker posts. The versions checker runs twice on
 * one stored version map that the test edits between the runs. The replaced-package worker
 * resolves the user id from a token, after which the login checker ends cancelled, and
 * cancelWorkers must leave every tag finished. The test calls run and then awaitNotification, and
 * clears the notifications after each wait.
 */
package com.melnebex.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.preference.PreferenceManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.TestDriver;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.melnebex.StubRunner;
import com.melnebex.drivekit.databaseutils.entity.DetectionMode;
import com.melnebex.drivekit.databaseutils.entity.Vehicle;
import com.melnebex.drivekit.dbvehicleaccess.DbVehicleAccess;
import com.melnebex.model.enums.NotificationType;
import com.melnebex.stubs.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(StubRunner.class)
public class WorkerUtilsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    /**
     * Requires exactly one work item under the unique name, so a second create call for the same
     * name must not leave a second item. Marks the work's constraints met and, for periodic work,
     * its period delay too, which lets the same periodic work run again on a later call. The
     * returned info is the snapshot taken before the driver acted.
     */
    private WorkInfo run(String name) throws Exception {
        List<WorkInfo> infos = WorkManager.getInstance(app).getWorkInfosForUniqueWork(name).get();
        assertEquals(1, infos.size());
        TestDriver driver = WorkManagerTestInitHelper.getTestDriver(app);
        driver.setAllConstraintsMet(infos.get(0).getId());
        if (infos.get(0).getPeriodicityInfo() != null) driver.setPeriodDelayMet(infos.get(0).getId());
        return infos.get(0);
    }

    /**
     * Clears all notifications after the wait so that a later wait cannot be satisfied by a
     * notification already posted.
     */
    private void awaitNotification(NotificationType type) {
        StubRunner.await(() -> shadowOf(notifications).getNotification(type.id()) != null);
        notifications.cancelAll();
    }

    @Test
    public void eachWorkerIsEnqueuedOnceRunsAndIsCancelled() throws Exception {
        StubServer server = StubServer.get();
        server.clear();
        // A mutable copy is needed because the values are edited below. The same map is stored in
        // server state, and the stub's versions route replies with that stored map, so the edits
        // reach the next run. The first pair is expected to give the critical-update notification,
        // the second the new-version one.
        Map<String, Object> versions = new HashMap<>(Map.of("minAndroidVersion", 520, "currentAndroidVersion", 530));
        server.<Map<String, Object>>state("melnebex.versions", HashMap::new).put("com.melnebex", versions);
        WorkerUtils.createVersionsCheckerWorker(app);
        WorkerUtils.createVersionsCheckerWorker(app);
        run("VERSIONS_CHECKER");
        awaitNotification(NotificationType.NOTIFICATION_GENERIC_APP_UPDATE_CRITICAL);
        versions.put("minAndroidVersion", 500);
        versions.put("currentAndroidVersion", 531);
        run("VERSIONS_CHECKER");
        awaitNotification(NotificationType.NOTIFICATION_GENERIC_APP_UPDATE_NEW_VERSION);

        WorkerUtils.createLoginReminderWorker(app);
        run("LOGIN_CHECKER_TAG");
        awaitNotification(NotificationType.NOTIFICATION_LOGIN_REMINDER);
        DbVehicleAccess.INSTANCE.saveVehicles(List.of(new Vehicle("v1", "Car", DetectionMode.GPS, null, null)));
        WorkerUtils.createOdometerHistoryCheckerWorker(app);
        run("ODOMETER_HISTORY_TAG");
        awaitNotification(NotificationType.NOTIFICATION_ODOMETER_REMINDER);

        // The account entry must exist because the stub's identity route reads its fields. The
        // token maps to the account's user name, which the identity reply returns as userId.
        server.<Map<String, Object>>state("melnebex.accounts", HashMap::new).put("ann@example.com", new HashMap<>());
        server.<Map<String, String>>state("melnebex.tokens", HashMap::new).put("tok-a", "ann@example.com");
        // commit writes the token synchronously, before the worker is started.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tokenPref", "tok-a").commit();
        WorkerUtils.createReplacedPackagedWorker(app);
        run("REPLACED_PACKAGE_TAG");
        StubRunner.await(() -> "ann@example.com".equals(AppPreferencesUtils.getInstance(app).getUserIdPref()));
        run("LOGIN_CHECKER_TAG");
        // Once the user id is stored, running the login checker is expected to end with its work
        // cancelled.
        assertEquals(WorkInfo.State.CANCELLED, WorkManager.getInstance(app).getWorkInfosForUniqueWork("LOGIN_CHECKER_TAG").get().get(0).getState());

        WorkerUtils.cancelWorkers(app);
        for (WorkerUtils.WorkerTags tag : WorkerUtils.WorkerTags.values()) {
            // get(0) fails if a tag has no work. A finished state covers succeeded, failed and
            // cancelled.
            assertTrue(tag.name(), WorkManager.getInstance(app).getWorkInfosByTag(tag.name()).get().get(0).getState().isFinished());
        }
    }
}
