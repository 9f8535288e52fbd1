/*
 * Screen that shows the static help layout and has no logic beyond inflating it.
 */
package whatsapp.id.groups.groups.help;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import whatsapp.id.groups.groups.R;

public class HelpActivity extends AppCompatActivity {


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
    }
}
