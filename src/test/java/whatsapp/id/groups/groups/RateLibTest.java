/*
 * Tests RateLib's rating dialog and store feedback through MainActivity, which opens the dialog
 * once after loading and offers menu entries for both. The rate helper sets stars on the library
 * dialog's bar and drains the main looper so the rating callbacks run. submitFeedback goes to the
 * store and comes back after a chosen number of virtual seconds. RateLib is instrumented so that
 * its time readings follow Robolectric's clock, which idleFor advances.
 */
package whatsapp.id.groups.groups;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.RatingBar;

import com.codemybrainsout.ratingdialog.RatingDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import whatsapp.id.groups.groups.common.RateLib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Rating dialogs and store feedback from MainActivity; RateLib is instrumented to use Robolectric's clock. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "whatsapp.id.groups.groups.common.RateLib")
public class RateLibTest {

    private static Dialog rate(Dialog dialog, int stars) {
        ((RatingBar) dialog.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_rating_bar)).setRating(stars);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog;
    }

    @Test
    public void theRatingDialogShowsUntilARatingIsPicked() {
        MainActivity main = MainActivityTest.launch();
        Dialog first = ShadowDialog.getLatestDialog();
        // The dialog comes from openRateDialogSingleTime in MainActivity's load callback.
        assertTrue(first instanceof RatingDialog && first.isShowing());
        rate(first, 2).dismiss();
        // Two stars must produce no toast, unlike five.
        assertNull(ShadowToast.getLatestToast());

        // Once a rating is picked, the single-time opener must show nothing new, while the
        // feedback menu entry still opens a fresh dialog.
        RateLib.openRateDialogSingleTime(main);
        assertSame(first, ShadowDialog.getLatestDialog());
        shadowOf(main).clickMenuItem(R.id.action_feedback);
        Dialog again = ShadowDialog.getLatestDialog();
        assertTrue(again instanceof RatingDialog && again.isShowing() && again != first);
    }

    @Test
    public void fiveStarsAsksForAStoreReview() {
        MainActivity main = MainActivityTest.launch();
        rate(ShadowDialog.getLatestDialog(), 5);
        // Five stars must lead to the feedback toast.
        assertEquals(main.getString(R.string.feedback), ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog submitFeedback(ActivityController<MainActivity> main, long secondsAway) {
        shadowOf(main.get()).clickMenuItem(R.id.action_rate);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The store intent targets this app's package through the market scheme.
        assertEquals("market://details?id=whatsapp.id.groups.groups",
                shadowOf(main.get()).getNextStartedActivity().getDataString());
        main.pause();
        // Pausing, advancing virtual time and resuming stands in for time spent in the store;
        // MainActivity.onResume hands the return to RateLib.onResume.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(secondsAway));
        main.resume();
        return dialog;
    }

    private static boolean isFeedbackSet(MainActivity main) {
        return main.getSharedPreferences(RateLib.GOOGLE_PLAY_FEEDBACK, Context.MODE_PRIVATE)
                .getBoolean(RateLib.IS_FEEDBACK_SET, false);
    }

    @Test
    public void feedbackCountsAfterMoreThanSevenSecondsInTheStore() {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.until(() -> !MainActivityTest.shownNames(main.get()).isEmpty());
        // 5 seconds away is too short to set the flag; 8 seconds passes the seven-second mark.
        submitFeedback(main, 5);
        assertFalse(isFeedbackSet(main.get()));

        AlertDialog dialog = submitFeedback(main, 8);
        assertTrue(isFeedbackSet(main.get()));
        shadowOf(main.get()).clickMenuItem(R.id.action_rate);
        shadowOf(Looper.getMainLooper()).idle();
        // With feedback set, the rate action must show no new dialog, so the latest dialog is
        // still the earlier one.
        assertSame(dialog, ShadowDialog.getLatestDialog());
    }
}
