package whatsapp.id.groups.groups.add;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetApi;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.nabinbhandari.android.permissions.PermissionHandler;
import com.nabinbhandari.android.permissions.Permissions;
import com.yandex.metrica.YandexMetrica;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import whatsapp.id.groups.groups.BaseActivity;
import whatsapp.id.groups.groups.R;
import whatsapp.id.groups.groups.common.utils.NetUtils;
import whatsapp.id.groups.groups.common.utils.StringUtils;
import whatsapp.id.groups.groups.group.Group;
import whatsapp.id.groups.groups.group.GroupManager;
import whatsapp.id.groups.groups.help.HelpActivity;

/**
 * Screen for submitting a group invite link. The group name is read from the link's page and
 * checked against stopwords, then the group is sent to the server after a reCAPTCHA check.
 */
public class AddActivity extends BaseActivity {

  private EditText linkEditText;

  private EditText nameEditText;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_add);
    progress = findViewById(R.id.progress);
    setTitle(R.string.add_activity_title);
    findViewById(R.id.help).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        YandexMetrica.reportEvent("help_button_pressed");
        Intent intent = new Intent(AddActivity.this, HelpActivity.class);
        startActivity(intent);
      }
    });
    linkEditText = findViewById(R.id.link);
    nameEditText = findViewById(R.id.name);
    // Denying location closes this screen. Granting does nothing here; location is read later and
    // may still be null.
    Permissions.check(this, new String[]{
        Manifest.permission.ACCESS_COARSE_LOCATION,
        Manifest.permission.ACCESS_FINE_LOCATION}, null, null, new PermissionHandler() {
      @Override
      public void onGranted() {

      }

      @Override
      public void onDenied(Context context, ArrayList<String> deniedPermissions) {
        super.onDenied(context, deniedPermissions);
        toast(getString(R.string.allow_location_permission));
        finish();
      }
    });
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.add_menu, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    if (item.getItemId() == R.id.action_add) {
      // Trimmed so surrounding spaces do not fail the prefix check. Kept in a local so that a later
      // tap can't change it under this tap's worker thread.
      final String link = linkEditText.getText().toString().trim();
      Map<String, Object> params = new HashMap<>();
      params.put("link", link);
      YandexMetrica.reportEvent("link", params);

      if (!isValidLink(link)) {
        linkEditText.setError(getString(R.string.invalid_link));
        // An invalid link only marks the field. No network work starts.
        return super.onOptionsItemSelected(item);
      }
      showLoading();
      new Thread(new Runnable() {
        @Override
        public void run() {
          // Runs on a worker thread. Every view change below is posted back with runOnUiThread.
          final String groupName = loadGroupName(prepare(link));
          if (StringUtils.isEmpty(groupName)) {
            hideLoading();
            YandexMetrica.reportEvent("link_error: " + prepare(link));
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                linkEditText.setError(getString(R.string.try_again_or_change));
              }
            });
          } else if (containsStopwords(groupName)) {
            hideLoading();
            stopwordsEvent(groupName);
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                linkEditText.setError(getString(R.string.stopwords));
              }
            });
          } else {
            runOnUiThread(new Runnable() {
              @Override
              public void run() {
                nameEditText.setText(groupName);
              }
            });

            final Group group = new Group();
            // The stored link comes from the link as typed, not from the prepare() form used to
            // fetch the name.
            group.setLink(StringUtils.lastSubstringAfterString(link, "/"));
            group.setName(groupName);
            group.setCreated(System.currentTimeMillis());
            group.setType(String.valueOf(-1));
            group.setLan(GroupManager.getInstance(AddActivity.this).getLang());
            group.setCc(GroupManager.getInstance(AddActivity.this).getCC());

            // Latitude and longitude stay unset when no location is known.
            Location bestLocation = getApp().getBestLocation();
            if (bestLocation != null) {
              group.setLat(bestLocation.getLatitude());
              group.setLon(bestLocation.getLongitude());
            }
            // Loading stays visible until one of the reCAPTCHA or server callbacks hides it.
            verifyRecaptchaAndAdd(group);
          }
        }
      }).start();
    }
    return super.onOptionsItemSelected(item);
  }

  private void stopwordsEvent(String groupName) {
    Map<String, Object> params = new HashMap<>();
    params.put("groupName", groupName);
    YandexMetrica.reportEvent("stopwords_detected", params);
  }

  /**
   * This is a case-insensitive substring match. Any name containing a listed word anywhere is
   * rejected, e.g. "Glass art" matches "ass".
   */
  private boolean containsStopwords(String groupName) {
    Set<String> stopwords = new HashSet<>();
    stopwords.add("porn");
    stopwords.add("sex");
    stopwords.add("dick");
    stopwords.add("pussy");
    stopwords.add("ass");
    stopwords.add("anal");
    stopwords.add("bitch");
    stopwords.add("xxx");
    stopwords.add("xxxx");

    groupName = groupName.toLowerCase();
    for (String s : stopwords) {
      if (groupName.contains(s)) {
        return true;
      }
    }
    return false;
  }

  private static String prepare(String link) {
    if (!link.contains("invite")) {
      link = link.replace("https://chat.whatsapp.com", "https://chat.whatsapp.com/invite");
    }
    return link;
  }

  private void toastError() {
    toast(getString(R.string.try_again_or_change));
  }

  // Passes a reCAPTCHA check before sending the group to the server
  private void verifyRecaptchaAndAdd(final Group group) {
    // On success, the returned token is passed to the server along with the group.
    Task<SafetyNetApi.RecaptchaTokenResponse> task = SafetyNet.getClient(this).verifyWithRecaptcha("YOUR_RECAPTCHA_SITE_KEY");
    task.addOnSuccessListener(this,
        new OnSuccessListener<SafetyNetApi.RecaptchaTokenResponse>() {
          @Override
          public void onSuccess(SafetyNetApi.RecaptchaTokenResponse response) {
            // An empty token sends nothing to the server.
            if (!response.getTokenResult().isEmpty()) {
              GroupManager.getInstance(AddActivity.this).addToServerAsynch(group, response.getTokenResult(), new AddListener() {
                @Override
                public void onAdded() {
                  Map<String, Object> params = new HashMap<>();
                  params.put("link", group.getLink());
                  params.put("name", group.getName());
                  YandexMetrica.reportEvent("onAdded", params);
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      hideLoading();
                      showAlert(group);
                    }
                  });
                }

                @Override
                public void notAllowed() {
                  hideLoading();
                  stopwordsEvent(group.getName());
                  runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                      linkEditText.setError(getString(R.string.stopwords));
                    }
                  });
                }

                @Override
                public void onException(Exception e) {
                  YandexMetrica.reportError("onAddedFail", e);
                  hideLoading();
                  toastError();
                }
              });
            }
          }
        }).addOnFailureListener(this, new OnFailureListener() {
      @Override
      public void onFailure(@NonNull Exception e) {
        hideLoading();
        toastError();
      }
    });
  }

  /**
   * Skipped when the activity is finishing. The dialog can't be cancelled, so OK, which closes the
   * screen, is the only way out.
   */
  private void showAlert(Group group) {
    if (!isFinishing()) {
      new AlertDialog.Builder(this)
          .setTitle(R.string.added_title)
          .setMessage(group.getName() + getString(R.string.added_message))
          .setCancelable(false)
          .setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
              finish();
            }
          })
          .show();
    }
  }

  private boolean isValidLink(String link) {
    return link.startsWith("https://chat.whatsapp.com");
  }

  /**
   * Returns the page title with four HTML entities decoded, or null if fetching or parsing throws.
   * The caller shows an error in that case.
   */
  private String loadGroupName(String link) {
    try {
      return StringUtils.findTitle(NetUtils.getHTML(link))
          .replace("&amp;", "&")
          .replace("&lt;", "<")
          .replace("&gt;", ">")
          .replace("&quot;", "\"");
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }
}
