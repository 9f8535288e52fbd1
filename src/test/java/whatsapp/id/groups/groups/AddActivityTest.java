/*
 * Robolectric tests that drive AddActivity through its link field and add action against the stub
 * server. They check the result on screen, in GroupManager and in the server's own list. The add
 * helper builds the screen, types a link and presses the action. Results arrive asynchronously, so
 * linkErrorOnceShown and TestApp.until poll for them. Every test except the last grants location
 * first; without it AddActivity toasts and finishes.
 */
package whatsapp.id.groups.groups;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import whatsapp.id.groups.groups.add.AddActivity;
import whatsapp.id.groups.groups.common.utils.NetUtils;
import whatsapp.id.groups.groups.group.Group;
import whatsapp.id.groups.groups.group.GroupManager;
import whatsapp.id.groups.groups.help.HelpActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Adding a group and the help screen against the stub server, and the checks that adding rests on. */
@RunWith(RobolectricTestRunner.class)
public class AddActivityTest {

    /**
     * intent may be null for a plain launch. setup() carries the lifecycle through resume, so the
     * menu exists before clickMenuItem.
     */
    private static AddActivity add(Intent intent, String link) {
        AddActivity activity = Robolectric.buildActivity(AddActivity.class, intent).setup().get();
        ((EditText) activity.findViewById(R.id.link)).setText(link);
        shadowOf(activity).clickMenuItem(R.id.action_add);
        return activity;
    }

    private static String linkErrorOnceShown(AddActivity activity) {
        EditText link = activity.findViewById(R.id.link);
        // Polls because the error is set only once the asynchronous check finishes; reading
        // getError right away could give null.
        TestApp.until(() -> link.getError() != null);
        return link.getError().toString();
    }

    /**
     * Reads the server's list directly, to prove that an add did or did not reach the server and
     * not merely the local cache.
     */
    private static String serverList() throws Exception {
        return NetUtils.getHTML(GroupManager.SERVER + "groupList?lang=en&cc=US");
    }

    @Test
    public void addingAnInviteLinkListsTheGroupFirst() throws Exception {
        MainActivityTest.allowLocationAt(48.85, 2.35);
        MainActivity main = MainActivityTest.launch();
        shadowOf(main).clickMenuItem(R.id.action_add);
        // The padding spaces check that a link with surrounding whitespace is still accepted.
        AddActivity activity = add(shadowOf(main).getNextStartedActivity(), " https://chat.whatsapp.com/Garden0013 ");
        TestApp.until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // By the time the dialog is up, the name field has been filled with the name the server
        // knows for this code.
        assertEquals("Garden Friends", ((EditText) activity.findViewById(R.id.name)).getText().toString());
        AlertDialog added = (AlertDialog) ShadowDialog.getLatestDialog();
        // Confirming finishes the screen; idling the main looper lets the posted work run before
        // isFinishing is read.
        added.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        // The new group must head All and carry the granted latitude 48.85, which shows the device
        // location was stored with it.
        Group first = GroupManager.getInstance(main).getGroups("All").get(0);
        assertEquals("Garden0013", first.getLink());
        assertEquals(48.85, first.getLat(), 0.001);
        assertTrue(serverList().contains("Garden0013"));
    }

    @Test
    public void theHelpButtonOpensTheHelpPage() {
        MainActivityTest.allowLocationAt(48.85, 2.35);
        AddActivity activity = Robolectric.buildActivity(AddActivity.class).setup().get();
        activity.findViewById(R.id.help).performClick();
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, shadowOf(activity).getNextStartedActivity())
                .setup().get();
        ViewGroup content = help.findViewById(android.R.id.content);
        // The help text is expected as the first child of the layout's root view.
        TextView text = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(help.getString(R.string.help_text), text.getText().toString());
    }

    @Test
    public void badLinksAreMarkedOnTheField() {
        MainActivityTest.allowLocationAt(48.85, 2.35);
        // A link on another host must be rejected with invalid_link, and the loading indicator
        // must end hidden.
        AddActivity notALink = add(null, "https://example.com/Garden0013");
        assertEquals(notALink.getString(R.string.invalid_link), linkErrorOnceShown(notALink));
        assertEquals(View.GONE, notALink.findViewById(R.id.progress).getVisibility());

        // A well-formed invite code that the server does not know gets the generic try-again error
        // instead.
        AddActivity unknown = add(null, "https://chat.whatsapp.com/Unknown999");
        assertEquals(unknown.getString(R.string.try_again_or_change), linkErrorOnceShown(unknown));
    }

    @Test
    public void namesWithStopwordsAreRefused() throws Exception {
        MainActivityTest.allowLocationAt(48.85, 2.35);
        // Both links must end with the stopwords error on the field.
        AddActivity appStopword = add(null, "https://chat.whatsapp.com/Glass00015");
        assertEquals(appStopword.getString(R.string.stopwords), linkErrorOnceShown(appStopword));
        AddActivity serverStopword = add(null, "https://chat.whatsapp.com/Casino0014");
        assertEquals(serverStopword.getString(R.string.stopwords), linkErrorOnceShown(serverStopword));
        String list = serverList();
        // Neither refused link may appear in the server's list afterwards.
        assertFalse(list.contains("Glass00015") || list.contains("Casino0014"));
    }

    @Test
    public void deniedLocationClosesTheScreen() {
        // No allowLocationAt here, so the permission is absent; idling lets the toast and finish
        // run.
        AddActivity activity = Robolectric.buildActivity(AddActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.allow_location_permission), ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }
}
