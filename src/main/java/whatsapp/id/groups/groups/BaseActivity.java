/*
 * Shared base for the app's screens. It shows or hides a progress bar that the subclass supplies,
 * always on the UI thread, shows toasts through RateLib, and casts the Application to App for
 * location lookups.
 */
package whatsapp.id.groups.groups;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ProgressBar;

import whatsapp.id.groups.groups.common.RateLib;

/**
 * The screens' loading indicator and toasts; each may be called from a worker thread.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Subclasses must assign this in onCreate before showLoading or hideLoading runs, because the
     * posted Runnable dereferences it.
     */
    protected ProgressBar progress;

    public void showLoading() {
        setProgressVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        setProgressVisibility(View.GONE);
    }

    private void setProgressVisibility(final int visibility) {
        // The change is posted to the UI thread because views may only be changed there, and
        // callers include load callbacks running on other threads.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progress.setVisibility(visibility);
            }
        });
    }

    public void toast(String message) {
        RateLib.toast(this, message);
    }

    public App getApp() {
        return (App) getApplication();
    }
}
