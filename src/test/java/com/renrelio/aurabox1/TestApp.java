package com.renrelio.aurabox1;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.renrelio.aurabox1.bluetooth.DeviceManager;
import com.renrelio.aurabox1.bluetooth.SPPService;
import com.renrelio.aurabox1.bluetooth.update.FileService;
import com.renrelio.aurabox1.sqlite.ABSQLiteOpenHelper;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.AuraBoxDevice;

/**
 * What the tests share: Robolectric makes a new Application for every test, but the app's own
 * singletons would keep the previous test's one, so they are cleared first; permissions are granted
 * as a user would; and a box is connected through the app's own SPPService.
 */
public final class TestApp {

    private TestApp() {
    }

    /**
     * Clears the app's singletons (the database helper too: it holds the old Application), then
     * grants every permission the manifest asks for.
     */
    public static Application start() throws Exception {
        for (Class<?> c : new Class<?>[] {SPPService.class, DeviceManager.class, FileService.class,
                ABSQLiteOpenHelper.class}) {
            Field f = c.getDeclaredField("INSTANCE");
            f.setAccessible(true);
            f.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        String[] requested = app.getPackageManager()
                .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
        shadowOf(app).grantPermissions(requested);
        return app;
    }

    /** Pairs a new stand-in box and connects it through SPPService, as a tap in the device list does. */
    public static AuraBoxDevice connectBox() {
        AuraBoxDevice box = new AuraBoxDevice();
        box.pair();
        SPPService.getInstance().connect(box.getDevice());
        waitFor(() -> SPPService.getInstance().getState() == SPPService.STATE_CONNECTED);
        return box;
    }

    /** Runs the main looper until the condition holds; fails after five seconds. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in 5 s");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
