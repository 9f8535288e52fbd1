/*
 * Lists groups, either for the tag chosen in the spinner or for the text typed in the search box,
 * and opens a group's invite link when its row is tapped. onCreate wires the spinner, search box
 * and list to showGroups, then starts an asynchronous GroupManager load with the device location.
 * When that load ends, the spinner is filled with tags and the list is drawn. shownGroups always
 * holds the groups whose names the list adapter shows, so a row position indexes it directly.
 * onResume redraws the list, and the menu opens the add, sort, store feedback and rating screens.
 */
package whatsapp.id.groups.groups;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

import whatsapp.id.groups.groups.add.AddActivity;
import whatsapp.id.groups.groups.common.RateLib;
import whatsapp.id.groups.groups.group.Group;
import whatsapp.id.groups.groups.group.GroupManager;
import whatsapp.id.groups.groups.group.LoadListener;
import whatsapp.id.groups.groups.sort.SortActivity;

/**
 * The groups, by tag or by the words searched for; tapping one opens its invite link.
 */
public class MainActivity extends BaseActivity {

    private Spinner tagsSpinner;

    private EditText searchEditText;

    private ListView groupsListView;

    /**
     * Kept in step with the adapter that showGroups builds, so the click handler can map a row
     * position back to its Group.
     */
    private List<Group> shownGroups = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progress = findViewById(R.id.progress);
        tagsSpinner = findViewById(R.id.tags);
        searchEditText = findViewById(R.id.search);
        groupsListView = findViewById(R.id.groups);
        // Choosing a tag redraws the list, but only while the search box is empty, since a query
        // takes precedence in showGroups.
        tagsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                showGroups();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit redraws at once, on the UI thread, with no debounce.
                showGroups();
            }
        });
        groupsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Uri uri = Uri.parse("https://chat.whatsapp.com/" + shownGroups.get(position).getLink());
                startActivity(new Intent(Intent.ACTION_VIEW, uri));
            }
        });

        showLoading();
        // The location may be null when permission is missing or no fix is known, and it is passed
        // on as is.
        GroupManager.getInstance(this).loadAsynch(getApp().getBestLocation(), new LoadListener() {
            @Override
            public void onLoaded() {
                // The listener may be called off the UI thread, and the spinner and list must be
                // touched on the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        hideLoading();
                        // The tags come from GroupManager only after loading, so the spinner has
                        // no selection before this point.
                        tagsSpinner.setAdapter(new ArrayAdapter<>(MainActivity.this,
                                android.R.layout.simple_spinner_dropdown_item,
                                GroupManager.getInstance(MainActivity.this).getTags()));
                        showGroups();
                        // The rating dialog is offered only after the first load has succeeded.
                        RateLib.openRateDialogSingleTime(MainActivity.this);
                    }
                });
            }

            @Override
            public void onException(Exception e) {
                // No UI thread hop is needed here, because hideLoading and toast switch threads
                // themselves.
                e.printStackTrace();
                hideLoading();
                toast(getString(R.string.try_again_or_change));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // RateLib.onResume runs on every return to this screen, including after the store page.
        RateLib.onResume(this);
        // sorting and adding change the lists in place
        showGroups();
    }

    private void showGroups() {
        String query = searchEditText.getText().toString();
        String tag = (String) tagsSpinner.getSelectedItem();
        if (!query.isEmpty()) {
            // A non-empty query overrides the tag. If the query is empty and no tag is selected
            // yet (before loading ends), shownGroups keeps its previous contents, which start out
            // empty.
            shownGroups = GroupManager.getInstance(this).search(query);
        } else if (tag != null) {
            shownGroups = GroupManager.getInstance(this).getGroups(tag);
        }
        List<String> names = new ArrayList<>();
        for (Group group : shownGroups) {
            names.add(group.getName());
        }
        // A new adapter of plain name strings is built on every call, in the same order as
        // shownGroups.
        groupsListView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            startActivity(new Intent(this, AddActivity.class));
        } else if (id == R.id.action_sort) {
            startActivity(new Intent(this, SortActivity.class));
        } else if (id == R.id.action_rate) {
            RateLib.openGooglePlayFeedback(this);
        } else if (id == R.id.action_feedback) {
            RateLib.openRateDialog(this);
        }
        // Every item, handled or not, still falls through to the superclass.
        return super.onOptionsItemSelected(item);
    }
}
