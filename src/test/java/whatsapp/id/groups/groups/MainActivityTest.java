/*
 * Robolectric tests that launch MainActivity against the stub server and read back the list, tag
 * spinner, started intents and toasts. The static helpers launch, shownNames, allowLocationAt and
 * cache are shared with the other test classes. launch waits for the progress bar to leave
 * VISIBLE, and cache seeds the stored JSON under GroupManager's keys. The last test routes all
 * HTTP through an unreachable proxy to reach the error path, then restores the default selector.
 */
package whatsapp.id.groups.groups;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import whatsapp.id.groups.groups.group.GroupManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Browsing, tags, search and opening a group against the stub server, and the loading rules. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity launch() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Loading is asynchronous and hideLoading posts to the UI thread, so a progress bar that
        // is no longer VISIBLE marks the end of the first load, whether it succeeded or failed.
        TestApp.until(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        return activity;
    }

    static List<String> shownNames(MainActivity activity) {
        ListView list = activity.findViewById(R.id.groups);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are the name Strings that showGroups puts into its adapter.
            names.add((String) list.getItemAtPosition(i));
        }
        return names;
    }

    /** The user allows location, and the device knows where it is. */
    static void allowLocationAt(double latitude, double longitude) {
        // Grants both permissions and simulates a GPS fix, so App.getBestLocation finds a last
        // known location through that provider.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(latitude);
        here.setLongitude(longitude);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
    }

    static void cache(String json) {
        // commit writes synchronously, so the cache exists before the activity is built.
        RuntimeEnvironment.getApplication().getSharedPreferences(GroupManager.CACHE, Context.MODE_PRIVATE)
                .edit().putString(GroupManager.ALL_JSON, json).commit();
    }

    @Test
    public void browseListsTheServersGroupsNewestFirst() {
        MainActivity activity = launch();
        List<String> names = shownNames(activity);
        assertTrue(names.containsAll(Arrays.asList("Rock Music Fans", "Travel Buddies", "Photography Tips")));
        // This group must stay out of the default All listing.
        assertFalse(names.contains("Recetas de Cocina"));
        // Newest first: Photography Tips is expected above Rock Music Fans.
        assertTrue(names.indexOf("Photography Tips") < names.indexOf("Rock Music Fans"));
        Spinner tags = activity.findViewById(R.id.tags);
        assertEquals("All", tags.getSelectedItem());
    }

    @Test
    public void choosingATagListsItsGroups() {
        MainActivity activity = launch();
        Spinner tags = activity.findViewById(R.id.tags);
        // The spinner position comes from getTags, and setSelection fires showGroups, so the loop
        // waits for the single-row result.
        tags.setSelection(GroupManager.getInstance(activity).getTags().indexOf("jazz"));
        TestApp.until(() -> shownNames(activity).size() == 1);
        assertEquals(Collections.singletonList("Jazz Music Lovers"), shownNames(activity));
    }

    @Test
    public void searchNeedsEveryWordAndTwoCharacters() {
        MainActivity activity = launch();
        EditText search = activity.findViewById(R.id.search);
        // Each setText fires afterTextChanged, which runs showGroups synchronously, so no wait is
        // needed. "music FANS" needs both words in any case. A one-letter query matches nothing,
        // and clearing the text falls back to the selected tag.
        search.setText("music FANS");
        assertEquals(Collections.singletonList("Rock Music Fans"), shownNames(activity));
        search.setText("m");
        assertEquals(Collections.emptyList(), shownNames(activity));
        search.setText("");
        assertTrue(shownNames(activity).size() > 5);
    }

    @Test
    public void tappingAGroupOpensItsInviteLink() {
        MainActivity activity = launch();
        ListView list = activity.findViewById(R.id.groups);
        shadowOf(list).performItemClick(shownNames(activity).indexOf("Rock Music Fans"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // The expected intent data is the chat.whatsapp.com base plus the invite code RockFans01.
        assertEquals("https://chat.whatsapp.com/RockFans01", intent.getDataString());
    }

    @Test
    public void aCacheIsListedAtOnceWithItsTagsAndRefreshedInTheBackground() {
        // Four cached groups, with created values 3 down to 0, must appear in cache order at once,
        // before any server reply.
        cache("[{\"link\":\"a\",\"name\":\"Chess Club WhatsApp\",\"created\":3},"
                + "{\"link\":\"b\",\"name\":\"Chess.com fans\",\"created\":2},"
                + "{\"link\":\"c\",\"name\":\"#Chess group, chess channel\",\"created\":1},"
                + "{\"link\":\"d\",\"name\":\"Art Hub\",\"created\":0}]");
        MainActivity activity = launch();
        assertEquals(Arrays.asList("Chess Club WhatsApp", "Chess.com fans", "#Chess group, chess channel", "Art Hub"),
                shownNames(activity));
        // chess, the word shared by three of the names, leads after All; the rest of the list pins
        // which words become tags.
        assertEquals(Arrays.asList("All", "chess", "club", "fans"), GroupManager.getInstance(activity).getTags());
        // The background refresh replaces the cache with the server's list, which is detected by
        // the server-only code RockFans01.
        TestApp.until(() -> activity.getSharedPreferences(GroupManager.CACHE, Context.MODE_PRIVATE)
                .getString(GroupManager.ALL_JSON, "").contains("RockFans01"));
    }

    @Test
    public void noCacheAndNoServerShowsTheErrorToast() {
        // Saved so that finally can restore it and later tests reach the stub server again.
        ProxySelector direct = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                // a closed port: the server can't be reached
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 9)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            MainActivity activity = launch();
            TestApp.until(() -> ShadowToast.getLatestToast() != null);
            // With no cache and no reachable server, onException shows the try-again toast and the
            // list stays empty.
            assertEquals(activity.getString(R.string.try_again_or_change), ShadowToast.getTextOfLatestToast());
            assertEquals(Collections.emptyList(), shownNames(activity));
        } finally {
            ProxySelector.setDefault(direct);
        }
    }
}
