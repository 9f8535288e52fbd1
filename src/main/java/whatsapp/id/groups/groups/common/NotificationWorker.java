package whatsapp.id.groups.groups.common;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.RequiresApi;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.yandex.metrica.YandexMetrica;

import whatsapp.id.groups.groups.MainActivity;
import whatsapp.id.groups.groups.R;

/**
 * Background job that shows a notification opening the main screen. Its first run after install
 * shows nothing.
 */
public class NotificationWorker extends Worker {

  public static final String TAG = "notif_worker";

  public NotificationWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
    super(context, workerParams);
  }

  private boolean isFirstRun() {
    SharedPreferences sharedPreferences = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean("fr", true);
  }

  private void setFirstRun(boolean firstRun) {
    SharedPreferences.Editor editor = getApplicationContext().getSharedPreferences(TAG, Context.MODE_PRIVATE).edit();
    editor.putBoolean("fr", firstRun);
    // commit() writes synchronously, so the flag is stored before doWork returns.
    editor.commit();
  }

  @NonNull
  @Override
  public Result doWork() {
    // The first run only clears the "fr" flag. Every later run shows the notification.
    if (isFirstRun()) {
      setFirstRun(false);
    } else {
      showNotif();
    }
    return Result.success();
  }

  private static final String CHANNEL_ID = "ch43id123";

  @RequiresApi(Build.VERSION_CODES.O)
  private String createNotificationChannel(NotificationManager notificationManager) {
    // Created with HIGH, then lowered to DEFAULT before registering. Creating a channel that
    // already exists does not change its importance.
    NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, getApplicationContext().getString(R.string.app_name), NotificationManager.IMPORTANCE_HIGH);
    notificationChannel.setImportance(NotificationManager.IMPORTANCE_DEFAULT);
    notificationManager.createNotificationChannel(notificationChannel);
    return CHANNEL_ID;
  }

  private void showNotif() {
    YandexMetrica.reportEvent("showNotif");
    Intent resultIntent = new Intent(getApplicationContext(), MainActivity.class);
    TaskStackBuilder stackBuilder = TaskStackBuilder.create(getApplicationContext());
    // The parent stack makes Back from MainActivity follow its declared parent.
    stackBuilder.addParentStack(MainActivity.class);
    stackBuilder.addNextIntent(resultIntent);
    PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
    NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
    // A channel ID is only needed from Android O on.
    String channelId = "";
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      channelId = createNotificationChannel(notificationManager);
    }
    // The fixed ID 0 makes each notification replace the previous one. The later setOngoing(false)
    // wins, so the notification is dismissible and closes on tap.
    notificationManager.notify(0, new NotificationCompat.Builder(getApplicationContext(), channelId)
        .setOngoing(true)
        .setSmallIcon(R.drawable.ic_notif_icon)
        .setChannelId(channelId)
        .setAutoCancel(true)
        .setOngoing(false)
        .setContentTitle(getApplicationContext().getString(R.string.app_name))
        .setContentText(getApplicationContext().getString(R.string.notif_text) + " ☺")
        .setSound(Settings.System.DEFAULT_NOTIFICATION_URI)
        .setPriority(NotificationCompat.PRIORITY_MAX)
        .setContentIntent(resultPendingIntent)
        .setCategory(NotificationCompat.CATEGORY_EVENT)
        .build());
  }

}
