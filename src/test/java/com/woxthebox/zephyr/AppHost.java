package com.woxthebox.zephyr;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.drawerlayout.widget.DrawerLayout;

import com.woxthebox.zephyr.service.SensorService;
import com.woxthebox.zephyrsensor.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Does the Android host's part for the app under Robolectric, which records starts and binds
 * without acting on them: it launches the launcher activity that the manifest names, follows the
 * activities the app starts, creates the real SensorService that the app starts and binds, and
 * hands it the start commands and unbinding.
 */
public class AppHost {
    public final Application app = RuntimeEnvironment.getApplication();
    public final ServiceController<SensorService> service;
    public ActivityController<? extends Activity> activity;

    /**
     * The service is created before the app binds it, so that bindService hands out its binder.
     * Settings read by SensorService.onCreate, such as test mode, must be stored before this.
     */
    public AppHost() {
        // Robolectric gives each test a new Application, yet keeps the static singletons that the
        // test before initialised; a new process starts without them.
        ReflectionHelpers.setStaticField(Preferences.class, "sInstance", null);
        ReflectionHelpers.setStaticField(GoogleAnalyticsHelper.class, "sInstance", null);
        app.onCreate();
        // Android tells a connection nothing when the app itself unbinds.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        service = Robolectric.buildService(SensorService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SensorService.class),
                service.get().onBind(new Intent(app, SensorService.class)));
    }

    /**
     * Starts the app from its launcher intent, as the launcher does, and follows an activity that
     * finishes at once to the one it started (on a first launch, FirstStartActivity).
     */
    public Activity launch() {
        Activity launched = start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        while (launched.isFinishing() && shadowOf(app).peekNextStartedActivity() != null) {
            launched = follow();
        }
        return launched;
    }

    /**
     * Starts the activity the app asked for last.
     */
    public Activity follow() {
        return start(shadowOf(app).getNextStartedActivity());
    }

    @SuppressWarnings("unchecked")
    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> activityClass =
                    (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(activityClass, intent).setup();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        // onStart started the service: the first start without an action runs its start command.
        Intent serviceStart = shadowOf(app).getNextStartedService();
        if (serviceStart != null) {
            service.withIntent(serviceStart).startCommand(0, 1);
        }
        shadowOf(app).clearStartedServices();
        idle();
        return activity.get();
    }

    /**
     * Ends the app as Android ends its process: the activity and the service go, and so does the
     * service's thread once it has done the work queued so far, before the next test's app starts.
     */
    public void close() {
        if (activity != null && !activity.get().isDestroyed()) {
            activity.pause().stop().destroy();
        }
        Looper serviceLooper = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        finishWork(serviceLooper);
        // The app destroys its service only when it is not tracking.
        service.get().stopTracking();
        finishWork(serviceLooper);
        service.destroy();
        serviceLooper.quitSafely();
        try {
            serviceLooper.getThread().join(15000);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the service's thread do what it was sent, then the main thread take the changes that
     * it posted, as the main thread of a device does before anything else happens.
     */
    private void finishWork(Looper serviceLooper) {
        CountDownLatch done = new CountDownLatch(1);
        new Handler(serviceLooper).post(done::countDown);
        try {
            done.await(15, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    public void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main thread, its clock and so its animations, until the condition holds; the
     * service works on its own thread.
     */
    public void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting");
                }
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Lets the drawer's slide and the delayed navigation run; nothing draws under Robolectric.
     */
    public void closeDrawer() {
        ((DrawerLayout) activity.get().findViewById(R.id.drawer_layout)).closeDrawers();
        settleDrawer();
    }

    public void settleDrawer() {
        DrawerLayout drawer = activity.get().findViewById(R.id.drawer_layout);
        for (int i = 0; i < 60; i++) {
            drawer.computeScroll();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
        }
    }
}
