// The device's position in runs: Robolectric's location manager takes it as the last GPS fix, which the app's
// cGPSTracker reads. Without it there is no fix (the app reads 0, 0).
package stubs.shadows;

import android.location.Location;
import android.location.LocationManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

public final class Position {
    private Position() {}

    public static void set(double lat, double lon) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(fix);
    }
}
