// The start: starts the stand-in server, then runs the app in Robolectric (the host) from its launcher, as a phone would, and prints each
// screen that comes up. `mvn -q test-compile exec:exec` runs it (see README).
package stubs.host;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() {
        StubServer.start(Integer.getInteger("stub.server.port", 18089));
        stubs.shadows.Position.set(54.8661, 69.1441); // the phone's GPS fix: by the first city's central market
        Context app = RuntimeEnvironment.getApplication();
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Host.start(launcher);
        Host.run(3000);
        System.out.println(Host.screen(screen));
        for (Activity next = Host.follow(screen, 5000); next != screen; next = Host.follow(screen, 5000)) {
            screen = next;
            Host.run(3000);
            System.out.println(Host.screen(screen));
        }
    }
}
