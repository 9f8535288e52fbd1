/*
 * Keeps the app-wide list of groups in memory. It loads the list from a JSON cache in shared
 * preferences and refreshes that cache from the server, then derives distances, a tag list and
 * per-query filtered lists from it. loadAsynch runs the load on a worker thread, then, under the
 * instance lock, computes distances, rebuilds tags and the query cache, and sorts by the saved
 * sort type. getGroups and search filter by lowercase name substrings, and sort reorders every
 * cached query list in place. addToServerAsynch posts a new group and prepends it locally when the
 * server accepts it; listener callbacks run on background threads.
 */
package whatsapp.id.groups.groups.group;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import whatsapp.id.groups.groups.R;
import whatsapp.id.groups.groups.add.AddListener;
import whatsapp.id.groups.groups.common.utils.NetUtils;
import whatsapp.id.groups.groups.common.utils.StringUtils;

public class GroupManager {
    /**
     * Lazily created singleton; it keeps the Context passed by the first caller of getInstance.
     */
    private static GroupManager instance;
    /**
     * Loaded group list; null until a load reads the cache, and null again whenever the cached
     * JSON cannot be read or parsed.
     */
    private List<Group> all;
    /**
     * Up to 100 common name words in alphabetical order, with the localized ALL label at index 0;
     * createTags replaces it as a whole.
     */
    private List<String> tags = new ArrayList<>();
    private List<Group> nearest = new ArrayList<>();
    public static final int SORT_TYPE_BY_DISTANCE = 1;
    public static final int SORT_TYPE_BY_NAME = 0;
    public static final int SORT_TYPE_BY_CREATED = 2;
    /**
     * Base URL of the API; the host comes from the groups.host system property, with a built-in
     * default when the property is unset.
     */
    public static final String SERVER = "https://" + System.getProperty("groups.host", "203.0.113.10") + "/";
    public static final String ALL_JSON = "allJson";
    public static final String CACHE = "cache";
    /**
     * Response body from the add endpoint that means the group was refused.
     */
    public static final String NOT_ALLOWED = "1";

    public List<String> getTags() {
        return tags;
    }

    public List<Group> getAll() {
        return all;
    }

    private Context context;

    public String getLang() {
        return Locale.getDefault().getLanguage().toLowerCase();
    }

    /**
     * Prefers the mobile network's country and falls back to the default locale's country when
     * that is empty, then uppercases the result.
     */
    public String getCC() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCodeValue = tm.getNetworkCountryIso();
        if (StringUtils.isEmpty(countryCodeValue)) {
            countryCodeValue = Locale.getDefault().getCountry();
        }
        if (countryCodeValue != null) {
            countryCodeValue = countryCodeValue.toUpperCase();
        }
        return countryCodeValue;
    }

    public static GroupManager getInstance(Context context) {
        if (instance == null) {
            instance = new GroupManager(context);
        }
        return instance;
    }

    /**
     * Maps a query string to its matching groups and is shared by getGroups and the sort methods;
     * createTags clears it and reseeds it with the ALL label.
     */
    private Map<String, List<Group>> groupsByQuery;

    private GroupManager(Context context) {
        this.context = context;
        groupsByQuery = Collections.synchronizedMap(new HashMap<String, List<Group>>());
        gson = new Gson();
    }

    public boolean isEmpty() {
        return all.isEmpty();
    }

    /**
     * Returns the cached list for the query, or builds one from groups whose lowercased name
     * contains the query as given and caches it. The caller gets the cached object itself, so
     * later sort calls reorder it. Before any load it returns an empty list.
     */
    public synchronized List<Group> getGroups(String query) {
        if (groupsByQuery == null) {
            return new ArrayList<>();
        }
        List<Group> groups = groupsByQuery.get(query);
        if (groups == null && all != null) {
            groups = new ArrayList<>();
            for (final Group group : all) {
                String lowerCase = group.getName().toLowerCase();
                if (!lowerCase.contains(query)) {
                    continue;
                }
                groups.add(group);
            }
            // The result is cached even when empty, so a repeated query skips the scan.
            groupsByQuery.put(query, groups);
        }
        if (groups == null) {
            return Collections.emptyList();
        }
        return groups;
    }

    public List<Group> getNearest() {
        return nearest;
    }
    /**
     * The second call is served from the query cache that the first call filled.
     */
    public int size(String query) {
        if (getGroups(query) == null) {
            return 0;
        }
        return getGroups(query).size();
    }

    /**
     * Case-insensitive multi-word match: a group matches when its name contains every
     * whitespace-separated word. Example: "Fun  Chat" splits into fun and chat, so "Chat for fun"
     * matches and "Fun zone" does not. Queries shorter than two characters, or made before a load,
     * give an empty list. Results are not cached.
     */
    public synchronized List<Group> search(final String query) {
        if (query == null) {
            return Collections.emptyList();
        }
        if (query.length() < 2) {
            return Collections.emptyList();
        }
        if (all == null) {
            return Collections.emptyList();
        }
        String queryLowerCase = query.toLowerCase();
        // A leading space yields an empty first token, which every name contains, so that token
        // filters nothing out.
        String[] queryLowerSplit = queryLowerCase.split("\\s+");
        List<Group> groups = new ArrayList<>();
        for (final Group group : all) {
            if (containArray(group.getName(), queryLowerSplit)) {
                groups.add(group);
            }
        }
        return groups;
    }

    /**
     * True only if every token occurs in the lowercased name; an empty token array gives true.
     */
    private boolean containArray(String name, String[] querySplit) {
        String lowerCase = name.toLowerCase();
        for (String s : querySplit) {
            if (!lowerCase.contains(s)) {
                return false;
            }
        }
        return true;
    }

    private static void sleep(long lag) {
        try {
            Thread.sleep(lag);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void runOnNewThread(Runnable runnable) {
        new Thread(runnable).start();
    }

    /**
     * Starts the load on a new thread and returns at once, so the method lock is held only while
     * the thread starts. The listener gets onLoaded or onException on that thread.
     */
    public synchronized void loadAsynch(final Location location, final LoadListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final long now = System.currentTimeMillis();
                    // The cached list is read first so the UI can fill without waiting for the
                    // network.
                    all = getAllFromCache();
                    YandexMetrica.reportEvent("allIsEmpty_from_cache: " + allIsEmpty());
                    if (allIsEmpty()) {
                        //with empty cache wait for the network load
                        loadJsonFromNetwork();
                        // Re-read after the blocking fetch. If the response failed the array
                        // check, the cache is unchanged and the list can still be null; createTags
                        // then throws and the listener gets onException.
                        all = getAllFromCache();
                    } else {
                        //refresh the cache in the background without impact for user
                        runOnNewThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The refreshed JSON only reaches shared preferences; this run
                                    // keeps using the old cached list until the next load reads
                                    // the cache.
                                    loadJsonFromNetwork();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }

                    // Runs under the same lock as getGroups, search and sort, so those calls wait
                    // for the rebuild. createTags must come before sort, because sort only touches
                    // lists in the query cache, which createTags reseeds with the full list.
                    synchronized (GroupManager.this) {
                        calcDistance(location);
                        createTags();
                        sort(getSortType());
                    }

                    Map<String, Object> map = new HashMap<>();
                    long diff = System.currentTimeMillis() - now;
                    // Load time is reported in whole seconds, truncated by integer division.
                    map.put("time", diff / 1000);
                    YandexMetrica.reportEvent("loadTime", map);
                    listener.onLoaded();
                } catch (Exception e) {
                    listener.onException(e);
                }
            }
        }).start();
    }

    /**
     * Fetches the group list and caches it only when it looks like a JSON array. A first failure
     * triggers one retry after 200 ms; if the retry also throws, the exception reaches the caller.
     */
    private void loadJsonFromNetwork() throws Exception {
        YandexMetrica.reportEvent("load_json_from_network");
        try {
            String json = loadJson();
            if (isValidJson(json)) {
                putCache(json);
            }
        } catch (Exception e) {
            Thread.sleep(200);
            YandexMetrica.reportEvent("retry");
            String json = loadJson();
            if (isValidJson(json)) {
                putCache(json);
            }
            YandexMetrica.reportEvent("retry_ok");

        }
    }

    @NonNull
    private String loadJson() throws Exception {
        // The request URL carries the device language and country, for example
        // groupList?lang=en&cc=US.
        return NetUtils.getHTML(SERVER + "groupList" + "?lang=" + getLang() + "&cc=" + getCC());
    }

    private boolean allIsEmpty() {
        return all == null || all.isEmpty();
    }

    /**
     * Only checks the brackets at both ends; a body that passes but does not parse makes
     * getAllFromCache return null later.
     */
    private boolean isValidJson(String json) {
        return json != null && json.startsWith("[") && json.endsWith("]");
    }

    private void putCache(String json) {
        SharedPreferences prefs = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ALL_JSON, json);
        // Written synchronously with commit, on whichever worker thread called this.
        edit.commit();
    }

    private Gson gson;

    /**
     * Parses the cached JSON into a synchronized list of groups. Any exception while reading or
     * parsing is printed and yields null, which allIsEmpty treats as empty.
     */
    private List<Group> getAllFromCache() {
        try {
            SharedPreferences prefs = context.getSharedPreferences(CACHE, Context.MODE_PRIVATE);
            String json = prefs.getString(ALL_JSON, null);
            return Collections.synchronizedList(gson.fromJson(json, new TypeToken<ArrayList<Group>>() {
            }.getType()));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sets each group's distance in kilometres from the given location, since distanceTo returns
     * metres. Groups without both coordinates keep their previous distance, and a null location
     * leaves every distance unchanged.
     */
    private void calcDistance(Location location) {
        if (location != null) {
            for (Group group : all) {
                if (group.getLat() != null && group.getLon() != null) {
                    Location locationB = new Location("gl");
                    locationB.setLongitude(group.getLon());
                    locationB.setLatitude(group.getLat());
                    group.setDistance(location.distanceTo(locationB) / 1000);
                }
            }
        }
    }

    /**
     * Sorts every list currently in the query cache in place; an unknown type does nothing. After
     * createTags the ALL entry is the all list itself, so that list is reordered too.
     */
    public synchronized void sort(int type) {
        if (type == SORT_TYPE_BY_NAME) {
            sortByName();
        } else if (type == SORT_TYPE_BY_CREATED) {
            sortByCreated();
        } else if (type == SORT_TYPE_BY_DISTANCE) {
            sortByDistance();
        }
    }

    private void fillNearest() {
    }

    public int getSortType() {
        // The saved sort type comes from the gm preferences and defaults to newest first.
        return context.getSharedPreferences("gm", Context.MODE_PRIVATE).getInt("sortType", SORT_TYPE_BY_CREATED);
    }

    public void setSortType(int type) {
        SharedPreferences sharedPreferences = context.getSharedPreferences("gm", Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putInt("sortType", type);
        edit.commit();
    }

    /**
     * Builds the tag list from word counts in group names. Names are split on whitespace and just
     * before each comma or period, tokens are cleaned by prepareTag, and only tokens longer than
     * three characters are counted. Example: "Fun Chat, Music" gives Fun, Chat, a comma and Music;
     * fun and the comma are too short, so chat and music each gain one.
     */
    private void createTags() {
        Map<String, Integer> map = new HashMap<>();
        for (Group group : all) {
            String[] split = group.getName().split("(?=[,.])|\\s+");
            for (String s : split) {
                s = prepareTag(s);
                if (s.length() > 3) {
                    Integer value = map.get(s);
                    if (value == null) {
                        value = 0;
                    }
                    map.put(s, ++value);
                }
            }

        }
        List<TagCount> list = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : map.entrySet()) {
            TagCount tagCount = new TagCount(entry);
            // Generic words are skipped; .com appears as a token because the split keeps the
            // period with the text after it, so site.com gives site and .com.
            if (tagCount.getTag().equals("group")
                    || tagCount.getTag().equals("channel")
                    || tagCount.getTag().equals("whatsapp")
                    || tagCount.getTag().equals(".com")) {
                continue;
            }
            list.add(tagCount);
        }
        // The order comes from TagCount's own compareTo; the first 100 in that order are kept,
        // then sorted alphabetically for display.
        Collections.sort(list);
        List<TagCount> subList = list.subList(0, Math.min(100, list.size()));
        tags = new ArrayList<>();
        for (TagCount tagCount : subList) {
            tags.add(tagCount.getTag());
        }
        Collections.sort(tags);
        tags.add(0, context.getString(R.string.ALL));
        // Old per-query results are dropped because the list behind them was replaced; the ALL
        // label maps straight to the full list.
        groupsByQuery.clear();
        groupsByQuery.put(context.getString(R.string.ALL), all);
    }

    /**
     * After trimming and lowercasing, removes # and the HTML entities for quote and ampersand.
     */
    private String prepareTag(String s) {
        return s.trim().toLowerCase()
                .replace("#", "")
                .replaceAll("&quot;", "")
                .replaceAll("&amp;", "");
    }


    /**
     * Nearest first; a group with no distance counts as Float.MAX_VALUE and goes last.
     */
    private void sortByDistance() {
        for (Map.Entry<String, List<Group>> entry : groupsByQuery.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<Group>() {
                @Override
                public int compare(Group lhs, Group rhs) {
                    Float leftDistance = lhs.getDistance() == null ? Float.MAX_VALUE : lhs.getDistance();
                    Float rightDistance = rhs.getDistance() == null ? Float.MAX_VALUE : rhs.getDistance();
                    return leftDistance.compareTo(rightDistance);
                }
            });
        }
    }

    /**
     * Newest first by a reversed created comparison, with ties broken by ascending name.
     */
    private void sortByCreated() {
        for (Map.Entry<String, List<Group>> entry : groupsByQuery.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<Group>() {
                @Override
                public int compare(Group lhs, Group rhs) {
                    int result = rhs.getCreated().compareTo(lhs.getCreated());
                    if (result == 0) {
                        return lhs.getName().compareTo(rhs.getName());
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Name order uses String.compareTo, so it is case-sensitive; equal names fall back to newest
     * first.
     */
    private void sortByName() {
        for (Map.Entry<String, List<Group>> entry : groupsByQuery.entrySet()) {
            Collections.sort(entry.getValue(), new Comparator<Group>() {
                @Override
                public int compare(Group lhs, Group rhs) {
                    int result = lhs.getName().compareTo(rhs.getName());
                    if (result == 0) {
                        return rhs.getCreated().compareTo(lhs.getCreated());
                    }
                    return result;
                }
            });
        }
    }

    /**
     * Posts the group as JSON together with the token. Any response other than NOT_ALLOWED
     * prepends the group to the loaded list, so it shows first in the ALL entry that shares that
     * list without a reload.
     */
    private String addToServer(Group group, String token) throws Exception {
        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("group", gson.toJson(group)));
        params.add(new BasicNameValuePair("token", token));

        String response = NetUtils.post(SERVER + "add", params);
        if (!NOT_ALLOWED.equals(response) && all != null) {
            all.add(0, group);
        }
        return response;
    }

    /**
     * Runs addToServer on a new thread and reports notAllowed, onAdded or onException on that
     * thread.
     */
    public void addToServerAsynch(final Group group, final String token, final AddListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String resp = addToServer(group, token);
                    if (NOT_ALLOWED.equals(resp)) {
                        listener.notAllowed();
                    } else {
                        listener.onAdded();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    listener.onException(e);
                }
            }
        }).start();
    }
}
