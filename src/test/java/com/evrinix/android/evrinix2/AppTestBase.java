package com.evrinix.android.evrinix2;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.evrinix.android.evrinix2.stubs.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.function.BooleanSupplier;

/**
 * Each test gets a fresh app pointed at its own stub server, with the app's static singletons
 * (which would otherwise outlive Robolectric's per-test application) cleared, and WorkManager
 * running work synchronously as it is enqueued.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** Classes whose non-final statics are cleared, or one field as Class#field (a map is emptied). */
    private static final String[] STATIC_HOLDERS = {
            "com.evrinix.android.evrinix2.db.AppDatabase",
            "com.evrinix.android.evrinix2.DataRepository",
            "com.evrinix.android.evrinix2.utils.InternalPreferences",
            "com.evrinix.android.evrinix2.utils.Util",
            "com.evrinix.android.evrinix2.utils.UploadStats",
            "com.evrinix.android.evrinix2.utils.aws.S3Transfer",
            "com.evrinix.android.evrinix2.settings.LocationSettings#lastLocationSync",
            "com.evrinix.android.evrinix2.ui.HomeFragment",
            "com.evrinix.android.evrinix2.services.MonitorMediaService",
            "com.amazonaws.mobileconnectors.s3.transferutility.TransferNetworkLossHandler",
            "com.amazonaws.mobileconnectors.s3.transferutility.TransferStatusUpdater",
            "com.amazonaws.mobileconnectors.s3.transferutility.TransferDBUtil",
            "androidx.core.content.FileProvider#sCache",
    };

    protected StubServer server;
    protected Evrinix2 app;

    @Before
    public void startAppAndServer() throws Exception {
        for (String holder : STATIC_HOLDERS) {
            String[] name = holder.split("#");
            for (Field field : Class.forName(name[0]).getDeclaredFields()) {
                int modifiers = field.getModifiers();
                if (Modifier.isStatic(modifiers) && (name.length == 1 ? !Modifier.isFinal(modifiers) : name[1].equals(field.getName()))) {
                    field.setAccessible(true);
                    if (name.length > 1 && field.get(null) instanceof java.util.Map) {
                        ((java.util.Map<?, ?>) field.get(null)).clear();
                        continue;
                    }
                    Class<?> type = field.getType();
                    field.set(null, type == long.class ? (Object) 0L : type == boolean.class ? (Object) false
                            : type == int.class ? (Object) 0 : null);
                }
            }
        }
        // Robolectric made the application before this ran; give it back the preferences file.
        new com.evrinix.android.evrinix2.utils.InternalPreferences(RuntimeEnvironment.getApplication());
        server = StubServer.start();
        System.setProperty("evrinix2.api", server.url());
        System.setProperty("evrinix2.media", server.url());
        app = (Evrinix2) RuntimeEnvironment.getApplication();
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Signs in through the app's API classes and stores the user and the locations. */
    protected void signIn(String email) throws Exception {
        JSONObject result = app.getApiManager().getUsers().signIn(email, "secret123");
        app.getLocationSettings().setUserFromJSONObject(result.getJSONObject("data"));
        app.getLocationSettings().syncAllLocations(true);
    }

    /** Signed in as the worker, with Harbor Yard (10) and its Crane Cam (101) chosen. */
    protected void setUpDevice(String role) throws Exception {
        signIn("worker@example.com");
        app.getUserPreferences().setLocationId(10);
        app.getUserPreferences().setCameraId(101);
        app.getUserPreferences().setDeviceRole(role);
    }

    /** Runs the upload worker the found worker queued, as WorkManager does once there is a network. */
    protected void meetUploadConstraints() throws Exception {
        for (WorkInfo info : WorkManager.getInstance(app).getWorkInfosForUniqueWork("UploadMediaWorker").get()) {
            if (info.getState() == WorkInfo.State.ENQUEUED) {
                WorkManagerTestInitHelper.getTestDriver(app).setAllConstraintsMet(info.getId());
            }
        }
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("condition not met within 10 s");
    }

    /** Waits for the work already handed to the app's disk executor. */
    protected void flushDiskIO() throws Exception {
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        app.getAppExecutors().diskIO().execute(done::countDown);
        done.await();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
