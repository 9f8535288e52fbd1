/*
 * Tests SortActivity's three choices (s0 by name, s1 by distance, s2 newest) end to end, and
 * GroupManager.sort's rules for ties and missing coordinates on a seeded cache. The main activity
 * is paused while SortActivity is clicked and resumed afterwards, because MainActivity.onResume
 * redraws from lists that sorting reorders in place. Sorting by distance needs a granted location;
 * without one the choice only toasts, and the stored type stays by-created.
 */
package whatsapp.id.groups.groups;

import android.widget.RadioButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import whatsapp.id.groups.groups.group.Group;
import whatsapp.id.groups.groups.group.GroupManager;
import whatsapp.id.groups.groups.sort.SortActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** SortActivity's choices, saved and shown on the main screen, and the comparators' rules. */
@RunWith(RobolectricTestRunner.class)
public class SortTest {

    /**
     * The sort screen is built from the intent that the menu action started.
     */
    private static SortActivity openSort(MainActivity main) {
        shadowOf(main).clickMenuItem(R.id.action_sort);
        return Robolectric.buildActivity(SortActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static List<String> shownAfterSorting(ActivityController<MainActivity> main, SortActivity sort, int choice) {
        // Pause and resume mimic leaving and returning to the main screen, so its onResume redraws
        // the list with the new order.
        main.pause();
        sort.findViewById(choice).performClick();
        main.resume();
        return MainActivityTest.shownNames(main.get());
    }

    private static String links(MainActivity main) {
        return GroupManager.getInstance(main).getGroups("All").stream().map(Group::getLink).collect(Collectors.joining(","));
    }

    @Test
    public void eachChoiceOrdersTheMainListAndIsSaved() {
        MainActivityTest.allowLocationAt(40.7, -74.0);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        TestApp.until(() -> !MainActivityTest.shownNames(main.get()).isEmpty());
        SortActivity sort = openSort(main.get());
        // Newest (s2) is the choice checked at first.
        assertTrue(((RadioButton) sort.findViewById(R.id.s2)).isChecked());

        List<String> byName = shownAfterSorting(main, sort, R.id.s0);
        List<String> sorted = new ArrayList<>(byName);
        sorted.sort(Comparator.naturalOrder());
        assertEquals(sorted, byName);

        List<String> newest = shownAfterSorting(main, sort, R.id.s2);
        assertTrue(newest.indexOf("Photography Tips") < newest.indexOf("Fitness Daily"));

        // The device is at 40.7,-74.0, so Rock Music Fans must be the nearest group.
        List<String> nearest = shownAfterSorting(main, sort, R.id.s1);
        assertEquals("Rock Music Fans", nearest.get(0));
        List<Group> groups = GroupManager.getInstance(main.get()).getGroups("All");
        // A group without coordinates must sort last by distance.
        assertEquals(null, groups.get(groups.size() - 1).getLat());
        // Reopening must show s1 checked, which proves the choice was stored.
        assertTrue(((RadioButton) openSort(main.get()).findViewById(R.id.s1)).isChecked());
    }

    @Test
    public void sortingByDistanceWithoutLocationOnlyAsks() {
        MainActivity main = MainActivityTest.launch();
        // No location was granted in this test.
        openSort(main).findViewById(R.id.s1).performClick();
        assertEquals(main.getString(R.string.allow_location_permission), ShadowToast.getTextOfLatestToast());
        assertEquals(GroupManager.SORT_TYPE_BY_CREATED, GroupManager.getInstance(main).getSortType());
    }

    @Test
    public void tiesAndMissingLocationsFollowTheRules() {
        MainActivityTest.allowLocationAt(40.7, -74.0);
        // a is Beta, created 1, at 10,10. b is Beta, created 3, with no location. c is Alpha,
        // created 3, with no location. d is Gamma, created 3, at 41.0,-74.0, about 0.3 degrees
        // from the device.
        MainActivityTest.cache("[{\"link\":\"a\",\"name\":\"Beta\",\"created\":1,\"lat\":10.0,\"lon\":10.0},"
                + "{\"link\":\"b\",\"name\":\"Beta\",\"created\":3},"
                + "{\"link\":\"c\",\"name\":\"Alpha\",\"created\":3},"
                + "{\"link\":\"d\",\"name\":\"Gamma\",\"created\":3,\"lat\":41.0,\"lon\":-74.0}]");
        MainActivity main = MainActivityTest.launch();
        GroupManager groupManager = GroupManager.getInstance(main);
        groupManager.sort(GroupManager.SORT_TYPE_BY_NAME);
        // By name, Alpha (c) comes first. The two Betas follow newer first, b (created 3) before a
        // (created 1), then Gamma (d).
        assertEquals("c,b,a,d", links(main));
        groupManager.sort(GroupManager.SORT_TYPE_BY_CREATED);
        // Newest first: the three groups with created 3 are ordered by name (c Alpha, b Beta, d
        // Gamma), then a with created 1.
        assertEquals("c,b,d,a", links(main));
        groupManager.sort(GroupManager.SORT_TYPE_BY_DISTANCE);
        // By distance, d (about 0.3 degrees away) comes before a (far away at 10,10). The two
        // groups without coordinates follow last, Alpha (c) before Beta (b).
        assertEquals("d,a,c,b", links(main));
    }
}
