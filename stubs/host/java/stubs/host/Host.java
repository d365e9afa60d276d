// The host's part for runs in Robolectric (Android's host here): starts the app's activities as Android
// would, lets the main looper and the app's own threads run, and reads what a screen shows.
package stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.function.BooleanSupplier;

public final class Host {
    private static Application started;

    private Host() {}

    /** Starts the activity that the intent names, as Android does: created, started, resumed, shown. */
    public static Activity start(Intent intent) {
        try {
            startProviders();
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** As the app's process starts, Android creates the content providers of its manifest (Firebase's among them). */
    private static void startProviders() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        if (started == app) return;
        started = app;
        PackageManager pm = app.getPackageManager();
        for (ProviderInfo info : pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(info.name).asSubclass(ContentProvider.class), info.authority);
        }
    }

    /** Runs the main looper, with the clock going on, while the app's threads work: until done or the time is up. */
    public static boolean runUntil(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (done.getAsBoolean()) return true;
            if (System.currentTimeMillis() > end) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { return false; }
        }
    }

    public static void run(long millis) {
        runUntil(() -> false, millis);
    }

    /** Follows the activities that the given one starts, newest first, as Android shows them. */
    public static Activity follow(Activity from, long millis) {
        Intent[] next = new Intent[1];
        runUntil(() -> (next[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null, millis);
        return next[0] == null ? from : start(next[0]);
    }

    /** The texts a screen shows: its title, then each visible text view's text (or hint) in order. */
    public static String screen(Activity activity) {
        StringBuilder out = new StringBuilder(activity.getClass().getSimpleName() + ": " + activity.getTitle() + "\n");
        texts(activity.getWindow().getDecorView(), out);
        Toast toast = ShadowToast.getLatestToast();
        if (toast != null && toast.getView() != null) {
            out.append("toast:");
            texts(toast.getView(), out);
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() == 0) text = ((TextView) view).getHint();
            if (text != null && text.length() > 0) out.append("  ").append(text).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
