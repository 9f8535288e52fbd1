/*
 * Checks the daily reminder through the schedule that App.onCreate enqueues, using WorkManager's
 * test driver instead of real time. It looks up the unique work by NotificationWorker.TAG and
 * confirms the first run only cleared the stored flag. It then forces the next period and inspects
 * the notification that was posted.
 */
package whatsapp.id.groups.groups;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import whatsapp.id.groups.groups.common.NotificationWorker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The reminder: the app's own schedule runs NotificationWorker; the second run posts the reminder. */
@RunWith(RobolectricTestRunner.class)
public class NotificationWorkerTest {

    @Test
    public void theSecondRunOfTheAppsScheduleShowsTheReminder() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The work was already enqueued when Robolectric created the application; get(0) is the
        // single entry of this unique work.
        WorkInfo work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(NotificationWorker.TAG).get().get(0);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        // the first run, when the app enqueued the work, only cleared the first-run flag
        assertEquals(false, app.getSharedPreferences(NotificationWorker.TAG, Context.MODE_PRIVATE).getBoolean("fr", true));
        assertEquals(0, notifications.size());

        // setPeriodDelayMet lets the periodic work run again now, and that run must have posted
        // the reminder before the next line reads it.
        WorkManagerTestInitHelper.getTestDriver(app).setPeriodDelayMet(work.getId());
        Notification notification = notifications.getNotification(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        // The content text is expected to be the notif_text string with a smiley appended.
        assertEquals(app.getString(R.string.notif_text) + " ☺", shadowOf(notification).getContentText());
        // Tapping the notification must open MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
