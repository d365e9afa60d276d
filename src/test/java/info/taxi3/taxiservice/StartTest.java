/*
 * Starts the app from its package launch intent, as a launcher does, and checks that the first
 * screen is aMainActivity with its logo and splash progress bar.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsSplash() {
        Context app = RuntimeEnvironment.getApplication();
        // Host.start also creates the manifest's content providers before the activity.
        Activity splash = Host.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        assertTrue(splash instanceof aMainActivity);
        assertNotNull(splash.findViewById(R.id.imageLogo));
        assertNotNull(splash.findViewById(R.id.pbSplash));
    }
}
