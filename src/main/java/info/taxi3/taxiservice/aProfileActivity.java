/*
 * Edits the user's name and phone and three switches (keep screen on, push notifications, swipe
 * use), stored in the default SharedPreferences under the keys below. onCreate loads the stored
 * values into the fields. The save button writes all five back at once and closes the screen.
 */
package info.taxi3.taxiservice;

import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

// Профиль: имя, телефон и настройки приложения
public class aProfileActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * These keys are read by other screens too; a value stored under an old key name would no
     * longer be read here after a rename.
     */
    final String NAME = "Taxi_Service_Name";
    final String PHONE = "Taxi_Service_Phone";
    final String KEEP_SCREEN_ON = "Taxi_Service_Keep_Screen_On";
    final String PUSH_NOTIFICATION_ON = "Taxi_Service_Push_Notification_On";
    final String USE_SWIPE_ON = "Taxi_Service_Use_Swipe_On";
    SharedPreferences sp;

    EditText etProfileName, etProfilePhone;
    CheckBox cbKeepScreenOn, cbPushNotificationOn, cbUseSwipeOn;
    Button btnProfileSave;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_profile);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        etProfileName = (EditText) findViewById(R.id.etProfileName);
        etProfilePhone = (EditText) findViewById(R.id.etProfilePhone);
        cbKeepScreenOn = (CheckBox) findViewById(R.id.cbKeepScreenOn);
        cbPushNotificationOn = (CheckBox) findViewById(R.id.cbPushNotificationOn);
        cbUseSwipeOn = (CheckBox) findViewById(R.id.cbUseSwipeOn);
        btnProfileSave = (Button) findViewById(R.id.btnProfileSave);

        // умолчания те же, что у экранов, читающих эти настройки
        etProfileName.setText(sp.getString(NAME, ""));
        etProfilePhone.setText(sp.getString(PHONE, ""));
        cbKeepScreenOn.setChecked(sp.getBoolean(KEEP_SCREEN_ON, false));
        cbPushNotificationOn.setChecked(sp.getBoolean(PUSH_NOTIFICATION_ON, false));
        // Swipe is on by default, while the other two switches are off.
        cbUseSwipeOn.setChecked(sp.getBoolean(USE_SWIPE_ON, true));

        btnProfileSave.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btnProfileSave) {
            SharedPreferences.Editor ed = sp.edit();
            // Name and phone are trimmed before saving; an empty field is stored as an empty
            // string.
            ed.putString(NAME, etProfileName.getText().toString().trim());
            ed.putString(PHONE, etProfilePhone.getText().toString().trim());
            ed.putBoolean(KEEP_SCREEN_ON, cbKeepScreenOn.isChecked());
            ed.putBoolean(PUSH_NOTIFICATION_ON, cbPushNotificationOn.isChecked());
            ed.putBoolean(USE_SWIPE_ON, cbUseSwipeOn.isChecked());
            // commit writes synchronously before finish, so a screen opened next already reads the
            // new values.
            ed.commit();
            finish();
        }
    }
}
