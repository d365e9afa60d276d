/*
 * Shows the about screen locked to portrait, with the version label reading "Версия " followed by
 * the version number from cMainSettings.
 */
package info.taxi3.taxiservice;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

// О приложении: название и версия
public class aAboutActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With the orientation fixed, turning the device does not recreate the screen.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_about);

        cMainSettings mainSettings = new cMainSettings(this);
        TextView tvAboutVersion = (TextView) findViewById(R.id.tvAboutVersion);
        tvAboutVersion.setText("Версия " + mainSettings.VERSION_NUMBER());
    }
}
