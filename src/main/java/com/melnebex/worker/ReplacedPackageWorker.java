/*
 * Asynchronous worker that asks DriverIdentity for the driver's identity and reports through a
 * SettableFuture. The success callback completes it with success. The error callback completes it
 * with retry, so WorkManager runs the request again under its backoff policy. The response content
 * is not read here.
 */
package com.melnebex.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.utils.futures.SettableFuture;

import com.google.common.util.concurrent.ListenableFuture;
import com.melnebex.authentication.driveridentity.DriverIdentity;
import com.melnebex.authentication.driveridentity.DriverIdentityResponse;

/** After an update of the app, reloads the driver's identity into the new version's settings. */
public class ReplacedPackageWorker extends ListenableWorker {

    public ReplacedPackageWorker(@NonNull Context context, @NonNull WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public ListenableFuture<Result> startWork() {
        SettableFuture<Result> completer = SettableFuture.create();
        new DriverIdentity(new DriverIdentity.Listener() {
            @Override
            public void success(DriverIdentityResponse response) {
                completer.set(Result.success());
            }

            @Override
            public void error(int error) {
                completer.set(Result.retry());
            }
        }).getIdentity(getApplicationContext());
        // The future may still be unset when it is returned; WorkManager treats the work as
        // running until one of the callbacks sets it.
        return completer;
    }
}
