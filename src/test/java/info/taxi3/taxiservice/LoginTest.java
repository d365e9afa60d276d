/*
 * Drives the app's launch and login screens under Robolectric against a fake server, and checks
 * both the requests that server logged and the activity the launch ends on. Each test uses
 * App.reach to assert which activity the flow arrives at. That is the login screen when no stored
 * code exists or the stored one cannot be checked, and the main screen once a code passes. The
 * login tests pick a city from the dialog that the city field opens. They press the check button
 * once with only a phone to ask for an SMS code, read the code the server issued, and press the
 * same button again with the code filled in.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Runs before every test so that requests and codes from one test cannot satisfy the anyMatch
     * and smsCode checks of the next.
     */
    @Before
    public void reset() {
        App.server.reset();
    }

    @Test
    public void splashAppliesSettingsAndOpensLoginWithoutStoredCode() {
        Activity splash = App.launch();
        // Gives the splash time to do its start work before the request log is read; the settings
        // call must happen even without a stored code.
        Host.run(1000);
        assertTrue(App.server.requests().stream().anyMatch(r -> r.contains("/mapp/GetSettings.php")));
        App.reach(splash, aGetCodeActivity.class);
    }

    @Test
    public void loginChoosesCityAsksCodeAndOpensMainScreen() {
        aGetCodeActivity login = App.reach(App.launch(), aGetCodeActivity.class);
        // List position 1 is stored as MYCITY 2, so in this data the stored city number is the
        // list position plus one.
        chooseCity(login, 1);
        assertEquals(2, login.getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).getInt("MYCITY", 0));

        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("87771234567");
        // With the code field empty, the tap asks for an SMS; the test then polls up to 5 s until
        // the fake server holds a code for this phone.
        login.findViewById(R.id.btnCheckCode).performClick();
        assertTrue(Host.runUntil(() -> App.server.smsCode("87771234567") != null, 5000));
        // Log entries read "host path?query", so startsWith also pins which city's server host got
        // the GetCode call.
        assertTrue(App.server.requests().stream().anyMatch(r -> r.startsWith("203.0.113.1 /mapp/GetCode.php")));

        ((EditText) login.findViewById(R.id.tvCode)).setText(App.server.smsCode("87771234567"));
        // The second tap, now with the server's code typed, must open the main screen and store
        // the phone exactly as typed.
        login.findViewById(R.id.btnCheckCode).performClick();
        App.reach(login, aMainNavActivity.class);
        assertEquals("87771234567", PreferenceManager.getDefaultSharedPreferences(login).getString("Taxi_Service_Phone", ""));
    }

    @Test
    public void loginRefusesShortPhoneNoCityAndWrongCode() {
        aGetCodeActivity login = App.reach(App.launch(), aGetCodeActivity.class);
        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("8777123");
        login.findViewById(R.id.btnCheckCode).performClick();
        assertTrue(Host.screen(login).contains("Неверно указан номер телефона"));

        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("87771234567");
        login.findViewById(R.id.btnCheckCode).performClick();
        assertTrue(Host.screen(login).contains("Укажите город"));

        chooseCity(login, 0);
        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("+7771234567");   // no SMS goes to it
        login.findViewById(R.id.btnCheckCode).performClick();
        // The server's refusal shows as a toast, which appears in Host.screen's text with a
        // "toast:" prefix.
        assertTrue(Host.runUntil(() -> Host.screen(login).contains("toast:  Неверный номер телефона: SMS не отправлено"), 5000));
        // The progress bar must be hidden again after the refusal, so a failed request does not
        // leave the spinner showing.
        assertEquals(View.GONE, login.findViewById(R.id.pbGetCodeActivity).getVisibility());

        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("87771234567");
        ((EditText) login.findViewById(R.id.tvCode)).setText("0000");
        login.findViewById(R.id.btnCheckCode).performClick();
        assertTrue(Host.runUntil(() -> Host.screen(login).contains("Код неверен"), 5000));
        // No started activity means a wrong code keeps the user on the login screen.
        assertEquals(null, Shadows.shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void loginChecksTheCodeOfThePhoneAsTyped() throws Exception {
        // Both phones get codes, and the stored code is then overwritten with "9", which matches
        // neither. The test shows that the check uses the code of the phone as typed, not the
        // stored one.
        App.loggedIn("87771234567", 1);   // an SMS code got earlier for this phone
        App.loggedIn("87011112233", 1);
        // commit writes synchronously, so the value is in place before the launch reads it.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("Taxi_Service_Code", "9").commit();
        aGetCodeActivity login = App.reach(App.launch(), aGetCodeActivity.class);
        chooseCity(login, 0);
        ((EditText) login.findViewById(R.id.tvCodePhoneNumber)).setText("87771234567");
        ((EditText) login.findViewById(R.id.tvCode)).setText(App.server.smsCode("87771234567"));
        login.findViewById(R.id.btnCheckCode).performClick();
        App.reach(login, aMainNavActivity.class);
        assertEquals("87771234567", PreferenceManager.getDefaultSharedPreferences(login).getString("Taxi_Service_Phone", ""));
    }

    @Test
    public void splashOpensLoginWhenTheStoredCodeCantBeChecked() throws Exception {
        App.loggedIn("87011112233", 1);
        String port = System.getProperty("http.proxyPort");
        // Proxy port 1 makes HTTP requests fail, so the stored code cannot be checked and the
        // splash must fall back to login.
        System.setProperty("http.proxyPort", "1");   // the server can't be reached
        try {
            App.reach(App.launch(), aGetCodeActivity.class);
        } finally {
            // Restored in finally so later launches in this test reach the fake server again.
            System.setProperty("http.proxyPort", port);
        }
        ShadowConnectivityManager network = Shadows.shadowOf((ConnectivityManager) App.context().getSystemService(Context.CONNECTIVITY_SERVICE));
        // Second case: no networks and no active network info at all, which must also lead to the
        // login screen.
        network.clearAllNetworks();   // offline
        network.setActiveNetworkInfo(null);
        App.reach(App.launch(), aGetCodeActivity.class);
    }

    @Test
    public void splashAcceptsStoredCode() throws Exception {
        App.loggedIn("87011112233", 1);
        // A stored phone with its valid code lets the splash go straight to the main screen.
        App.reach(App.launch(), aMainNavActivity.class);
    }

    @Test
    public void splashRefusesWrongStoredCode() throws Exception {
        App.loggedIn("87011112233", 1);
        // Overwrites the code that loggedIn stored, so the splash's check fails.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("Taxi_Service_Code", "9").commit();
        App.reach(App.launch(), aGetCodeActivity.class);
    }

    /** Taps the city field and the city at the position in the list that it opens. */
    private static void chooseCity(aGetCodeActivity login, int position) {
        login.findViewById(R.id.tvCity).performClick();
        // Waits up to 5 s for the city dialog, then clicks an item by its position in the dialog's
        // list.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
    }
}
