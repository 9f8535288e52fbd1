package whatsapp.id.groups.groups;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's start (README: start.sh), not a test: opens MainActivity under Robolectric as a
 * launcher does, against the stub server, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        TestApp.until(() -> activity.findViewById(R.id.progress).getVisibility() != View.VISIBLE);
        Spinner tags = activity.findViewById(R.id.tags);
        ListView groups = activity.findViewById(R.id.groups);
        StringBuilder screen = new StringBuilder("== " + activity.getTitle() + "\nTags:");
        for (int i = 0; i < tags.getCount(); i++) {
            screen.append(i == 0 ? " " : ", ").append(tags.getItemAtPosition(i));
        }
        screen.append("\nGroups (").append(tags.getSelectedItem()).append("):");
        for (int i = 0; i < groups.getCount(); i++) {
            screen.append("\n  ").append(groups.getItemAtPosition(i));
        }
        System.out.println(screen);
    }
}
