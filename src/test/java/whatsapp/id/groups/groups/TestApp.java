package whatsapp.id.groups.groups;

import android.os.Looper;

import androidx.work.testing.WorkManagerTestInitHelper;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import whatsapp.id.groups.groups.group.GroupManager;

import static org.robolectric.Shadows.shadowOf;

/**
 * Robolectric's stand-in for App in every test: a test WorkManager, and no GroupManager left from
 * an earlier test.
 */
public class TestApp extends App {

    @Override
    public void onCreate() {
        WorkManagerTestInitHelper.initializeTestWorkManager(this);
        try {
            Field instance = GroupManager.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        super.onCreate();
    }

    /** Runs the main looper until the worker threads' posts make the condition true. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
