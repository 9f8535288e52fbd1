/*
 * Lets the user choose how group lists are ordered using three radio buttons: by name, by distance
 * or by creation time. Each check saves the choice through GroupManager and re-sorts its cached
 * lists at once. The distance choice first goes through a location permission check and is saved
 * only when permission is granted. On open, the button matching the saved sort type is checked.
 */
package whatsapp.id.groups.groups.sort;

import android.Manifest;
import android.content.Context;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;

import whatsapp.id.groups.groups.BaseActivity;
import whatsapp.id.groups.groups.R;
import whatsapp.id.groups.groups.group.GroupManager;

public class SortActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("Sorting");
        setContentView(R.layout.activity_sort);
        YandexMetrica.reportEvent("sort_activity_opened");


        RadioButton byName = findViewById(R.id.s0);
        // The listener fires on both check and uncheck; only the newly checked button acts.
        byName.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    YandexMetrica.reportEvent("sort_0");
                    GroupManager.getInstance(SortActivity.this).setSortType(GroupManager.SORT_TYPE_BY_NAME);
                    GroupManager.getInstance(SortActivity.this).sort(GroupManager.SORT_TYPE_BY_NAME);
                }
            }
        });

        RadioButton byDistance = findViewById(R.id.s1);
        byDistance.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    YandexMetrica.reportEvent("sort_1");
                    // The sort type is not saved here; saving waits for the permission result.
                    requestLocationPermission();
                }
            }
        });

        RadioButton byCreated = findViewById(R.id.s2);
        byCreated.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    YandexMetrica.reportEvent("sort_2");
                    GroupManager.getInstance(SortActivity.this).setSortType(GroupManager.SORT_TYPE_BY_CREATED);
                    GroupManager.getInstance(SortActivity.this).sort(GroupManager.SORT_TYPE_BY_CREATED);
                }
            }
        });
        // The listeners are attached before this, so restoring the saved choice also fires its
        // listener, which saves and sorts again and, for distance, asks for the permission again.
        int sortType = GroupManager.getInstance(this).getSortType();
        if (sortType == GroupManager.SORT_TYPE_BY_NAME) {
            byName.setChecked(true);
        } else if (sortType == GroupManager.SORT_TYPE_BY_DISTANCE) {
            byDistance.setChecked(true);
        } else if (sortType == GroupManager.SORT_TYPE_BY_CREATED) {
            byCreated.setChecked(true);
        }
    }

    // sorting by distance needs location permission first
    private void requestLocationPermission() {
        final String[] permissions = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        Permissions.check(this, permissions, null, null, new PermissionHandler() {
            @Override
            public void onGranted() {
                // Sorting by distance reuses the distances from the last load; it does not compute
                // them from a fresh location.
                GroupManager.getInstance(SortActivity.this).setSortType(GroupManager.SORT_TYPE_BY_DISTANCE);
                GroupManager.getInstance(SortActivity.this).sort(GroupManager.SORT_TYPE_BY_DISTANCE);
            }

            @Override
            public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                super.onDenied(context, deniedPermissions);
                // On denial the saved sort type stays as it was, and the distance button stays
                // checked while the lists keep their previous order.
                toast(getString(R.string.allow_location_permission));
            }
        });
    }

}
