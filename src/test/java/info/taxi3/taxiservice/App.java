package info.taxi3.taxiservice;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;

import java.io.InputStream;
import java.net.URL;

import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;
import stubs.server.StubServer;

/** The app as the tests run it: its launcher in Robolectric, its server the stand-in on this machine. */
final class App {
    static final StubServer server = StubServer.start(Integer.getInteger("stub.server.port", 18089));

    private App() {}

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Starts the app from its launcher, with the server's state cleared. */
    static Activity launch() {
        return Host.start(context().getPackageManager().getLaunchIntentForPackage(context().getPackageName()));
    }

    /** Leaves the app logged in as the login screen does: the city chosen, a code asked for and stored. */
    static void loggedIn(String phone, int city) throws Exception {
        context().getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).edit().putInt("MYCITY", city).commit();
        try (InputStream in = new URL("http://" + new cMainSettings(context()).IP_ADDRESS()
                + "/mapp/GetCode.php?phone_number=" + phone).openStream()) {
            in.readAllBytes();
        }
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("Taxi_Service_Code", server.smsCode(phone))
                .putString("Taxi_Service_Phone", phone)
                .putString("Taxi_Service_Name", "Айгуль").commit();
    }

    /** Follows the screens the given one opens until one of the given type comes up. */
    static <T extends Activity> T reach(Activity from, Class<T> type) {
        Activity screen = from;
        for (int i = 0; i < 4 && !type.isInstance(screen); i++) screen = Host.follow(screen, 8000);
        if (!type.isInstance(screen)) throw new AssertionError(type.getSimpleName() + " not reached, at " + Host.screen(screen));
        return type.cast(screen);
    }
}
