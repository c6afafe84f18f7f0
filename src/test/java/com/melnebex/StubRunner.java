package com.melnebex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import com.google.firebase.FirebaseApp;
import com.melnebex.stubs.StubServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.DefaultTestLifecycle;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.TestLifecycle;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

/**
 * Robolectric with the stand-in server (stubs/) started first, so that the setting points every
 * base URL at it before MelneBexApplication is created. The server is shared by all sandboxes.
 */
public class StubRunner extends RobolectricTestRunner {

    public StubRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        StubServer.get();
        // As on a device, where the runtime's handler stands behind Crashlytics' one: without it
        // Crashlytics ends the JVM on an exception left over by an earlier test's Firebase threads.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, error) -> error.printStackTrace());
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.melnebex.stubs")
                .build();
    }

    @Override
    protected Class<? extends TestLifecycle> getTestLifecycleClass() {
        return FreshProcess.class;
    }

    /**
     * Each test's application starts Firebase anew, as a new process would, and finds WorkManager
     * initialised, as the manifest's startup provider does on a device; WorkManager's test driver
     * stands in for the system's job scheduler.
     */
    public static class FreshProcess extends DefaultTestLifecycle {
        @Override
        public void prepareTest(Object test) {
            WorkManagerTestInitHelper.initializeTestWorkManager(RuntimeEnvironment.getApplication());
            super.prepareTest(test);
        }

        @Override
        public void afterTest(Method method) {
            FirebaseApp.clearInstancesForTest();
            super.afterTest(method);
        }
    }

    /** Runs the main looper until the condition holds (Volley answers on it), for 10 s at most. */
    public static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("condition not met in 10 s");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
