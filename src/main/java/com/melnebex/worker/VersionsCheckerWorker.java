/*
 * Asynchronous worker that queues one Volley GET for the versions endpoint, with the URL formatted
 * from this app's package name. It completes a SettableFuture from the request's callbacks. A
 * VersionsCheckerResponse goes to VersionsCheckerUtils.handleVersions before the work is marked
 * successful. An error response asks WorkManager to retry.
 */
package com.melnebex.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.melnebex.authentication.Constant;
import com.melnebex.authentication.versionsChecker.VersionsCheckerResponse;
import com.melnebex.networking.GetRequest;
import com.melnebex.networking.VolleyManager;
import com.melnebex.utils.VersionsCheckerUtils;

/** Fetches the app's minimal and current versions and tells the driver when to update. */
public class VersionsCheckerWorker extends ListenableWorker {

    public VersionsCheckerWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        Context context = getApplicationContext();
        SettableFuture<Result> completer = SettableFuture.create();
        // The request is only queued here. Its callbacks fire later, and the returned future stays
        // pending until one of them sets a result.
        VolleyManager.getInstance(context).addToRequestQueue(new GetRequest<>(
                String.format(Constant.VERSIONS_CHECKER, context.getPackageName()),
                VersionsCheckerResponse.class,
                response -> {
                    VersionsCheckerUtils.handleVersions(context, response);
                    completer.set(Result.success());
                },
                error -> completer.set(Result.retry()),
                null,
                null));
        return completer;
    }
}
