/*
 * Registers a once-a-day NotificationWorker run when the process starts, and gives WorkManager a
 * default configuration on request. It also offers screens the freshest last-known device
 * location. Because the work is enqueued as unique work with KEEP, starting the app again neither
 * resets nor duplicates the schedule.
 */
package whatsapp.id.groups.groups;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import androidx.work.Configuration;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

import whatsapp.id.groups.groups.common.NotificationWorker;

/**
 * Schedules the daily reminder. WorkManager is set up here (Configuration.Provider), since the
 * libraries' manifests are not merged into the app's.
 */
public class App extends Application implements Configuration.Provider {

    @Override
    public void onCreate() {
        super.onCreate();
        // KEEP leaves an already enqueued request under the same TAG untouched, so a new process
        // start does not restart the one-day period.
        WorkManager.getInstance(this).enqueueUniquePeriodicWork(NotificationWorker.TAG, ExistingPeriodicWorkPolicy.KEEP,
                new PeriodicWorkRequest.Builder(NotificationWorker.class, 1, TimeUnit.DAYS).build());
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }

    /** The newest last known location of any provider; null when none is known or allowed. */
    public Location getBestLocation() {
        // Only the coarse permission is checked; without it the method returns null before it
        // touches LocationManager.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return null;
        }
        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        Location best = null;
        // getProviders(true) lists only enabled providers. Among their cached fixes, the one with
        // the largest getTime() wins: a fix at time 2000 beats one at 1000. A provider with no fix
        // gives null and is skipped.
        for (String provider : locationManager.getProviders(true)) {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
