/*
 * Starts the app as a launcher would. It reads the launch intent the package declares, then builds
 * and sets up that activity. It checks that the application is MelneBexApplication and the
 * launcher screen is SplashScreenActivity. It then prints whether that screen stayed or is
 * finishing, which shows whether a logged-in driver was sent on. Finally it lists each entry
 * StubServer recorded as served.
 */
package com.melnebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.melnebex.stubs.StubServer;
import com.melnebex.view.splashscreen.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** The start: the manifest's application and launcher screen; the README's start command runs it. */
@RunWith(StubRunner.class)
public class LauncherTest {

    @Test
    public void startsTheApplicationAndShowsTheLauncherScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity shown = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        assertTrue(app instanceof MelneBexApplication);
        assertEquals(SplashScreenActivity.class, shown.getClass());
        System.out.println("application: " + app.getClass().getName() + ", launcher screen: "
                + shown.getClass().getName() + (shown.isFinishing() ? " (finishing)" : " (shown)"));
        for (String line : StubServer.get().served) {
            System.out.println("stand-in served: " + line);
        }
    }
}
