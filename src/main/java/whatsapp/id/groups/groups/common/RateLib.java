package whatsapp.id.groups.groups.common;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.widget.Toast;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.yandex.metrica.YandexMetrica;

import whatsapp.id.groups.groups.R;

/**
 * Rating prompts and a Play Store feedback flow. Feedback counts as given only if the user stays
 * away long enough after opening the store.
 */
public class RateLib {

  public static final String GOOGLE_PLAY_FEEDBACK = "googlePlayFeedback";

  public static final String IS_FEEDBACK_SET = "isFeedbackSet";

  /**
   * Shown until any rating is picked. After that, "isRatingSelected" in "ic_rate" suppresses it
   * for good.
   */
  public static void openRateDialogSingleTime(final Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences("ic_rate", Context.MODE_PRIVATE);
    if (!sharedPreferences.getBoolean("isRatingSelected", false)) {
      RatingDialog ratingDialog = new RatingDialog.Builder(activity)
          .threshold(3)
          .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
            @Override
            public void onRatingSelected(float rating, boolean thresholdCleared) {
              ratingSelected(activity, rating);
            }
          })
          .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
            @Override
            public void onFormSubmitted(String feedback) {
              toast(activity, "Thank you");
              YandexMetrica.reportEvent("feedback: " + feedback);
            }
          }).build();
      ratingDialog.show();
    }
  }

  private static void ratingSelected(final Activity activity, float rating) {
    // The rating is boxed, so only exactly 5.0 matches.
    if (Float.valueOf(5).equals(rating)) {
      toast(activity, activity.getString(R.string.feedback));
    }
    SharedPreferences.Editor editor = activity.getSharedPreferences("ic_rate", Context.MODE_PRIVATE).edit();
    editor.putBoolean("isRatingSelected", true);
    editor.commit();
  }

  /**
   * Same dialog with nothing stored. It is shown on every call.
   */
  public static void openRateDialog(final Activity activity) {
    RatingDialog ratingDialog = new RatingDialog.Builder(activity)
        .threshold(3)
        .onRatingChanged(new RatingDialog.Builder.RatingDialogListener() {
          @Override
          public void onRatingSelected(float rating, boolean thresholdCleared) {}
        })
        .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
          @Override
          public void onFormSubmitted(String feedback) {
            toast(activity, "Thank you!");
          }
        }).build();
    ratingDialog.show();
  }

  /**
   * Posts to the UI thread so it can be called from any thread.
   */
  public static void toast(final Activity activity, final String message) {
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
      }
    });
  }

  /**
   * Static, so it is shared by all activities and lost when the process dies. Null means no store
   * visit is pending.
   */
  private static Long lastRateDialogShowTime;

  public static void openGooglePlayFeedback(final Activity activity) {
    boolean isFeedbackSet = isFeedbackSet(activity);

    YandexMetrica.reportEvent("feedback.openGooglePlay.isFeedbackSet: " + isFeedbackSet);
    if (!isFeedbackSet) {
      activity.runOnUiThread(new Runnable() {
        @Override
        public void run() {
          final AlertDialog alertDialog = new AlertDialog.Builder(activity).create();
          alertDialog.setTitle("★ ★ ★ ★ ★");
          alertDialog.setCancelable(false);
          alertDialog.setMessage(activity.getString(R.string.feedback));
          alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Submit",
              new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
                  // Timestamped on Submit so onResume can measure how long the user was away.
                  lastRateDialogShowTime = System.currentTimeMillis();
                  openGooglePlay(activity);
                }
              });
          alertDialog.show();
        }
      });
    }
  }

  private static boolean isFeedbackSet(final Activity activity) {
    SharedPreferences sharedPreferences = activity.getSharedPreferences(GOOGLE_PLAY_FEEDBACK, Context.MODE_PRIVATE);
    return sharedPreferences.getBoolean(IS_FEEDBACK_SET, false);
  }

  public static void onResume(final Activity activity) {
    boolean feedbackSet = isFeedbackSet(activity);
    if (!feedbackSet) {
      // Returning more than 7000 ms after Submit sets the flag for good. For example, back after
      // 10 s counts, back after 5 s does not, and Submit must be pressed again.
      if (lastRateDialogShowTime != null && System.currentTimeMillis() - lastRateDialogShowTime > 7000) {
        SharedPreferences.Editor editor = activity.getSharedPreferences(GOOGLE_PLAY_FEEDBACK, Context.MODE_PRIVATE).edit();
        editor.putBoolean(IS_FEEDBACK_SET, true);
        editor.commit();
        YandexMetrica.reportEvent("feedback.onResume.feedbackSet: true");
      } else {
        YandexMetrica.reportEvent("feedback.onResume.feedbackSet: false");
      }
    }
    // Cleared on every resume, so only the first resume after Submit is measured.
    lastRateDialogShowTime = null;
  }

  private static void openGooglePlay(final Activity activity) {
    final String appPackageName = activity.getPackageName();
    try {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
    } catch (ActivityNotFoundException anfe) {
      activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
    }
  }
}
