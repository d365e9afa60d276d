/*
 * Reads the device position once, in the constructor: the last known location from GPS, otherwise
 * from the network provider. It keeps latitude, longitude, altitude, speed and bearing for the
 * getters. No updates are requested, so a newer position needs a new tracker. canGetLocation tells
 * whether either provider is enabled, not whether a location was found; with none found, every
 * value stays 0. showSettingsAlert offers to open the system location settings.
 */
package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

// Координаты клиента: последнее известное положение от GPS, иначе от сети
public class cGPSTracker {

    private final Context mContext;
    /**
     * True when at least one provider is switched on, even if neither has a stored location.
     */
    boolean canGetLocation = false;
    double latitude = 0, longitude = 0, altitude = 0;
    float speed = 0, bearing = 0;

    public cGPSTracker(Context context) {
        this.mContext = context;

        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        boolean isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        canGetLocation = isGPSEnabled || isNetworkEnabled;

        Location location = null;
        // GPS comes first; the network provider is asked only when GPS is off or has no stored
        // location.
        if (isGPSEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (location == null && isNetworkEnabled)
            location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        // With no location, the fields keep 0, so 0,0 here means no position rather than a real
        // point.
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            altitude = location.getAltitude();
            speed = location.getSpeed();
            bearing = location.getBearing();
        }
    }

    public boolean canGetLocation() {
        return canGetLocation;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public float getSpeed() {
        return speed;
    }

    public float getBearing() {
        return bearing;
    }

    // предложить включить геоданные в настройках
    public void showSettingsAlert() {
        // The dialog needs a context that can show windows, such as an activity.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle("Геоданные");
        alertDialog.setMessage("Определение местоположения выключено. Перейти в настройки?");
        alertDialog.setPositiveButton("Настройки", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The position is not read again when the user returns; a new cGPSTracker is
                // needed after location is turned on.
                mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        alertDialog.setNegativeButton("Отмена", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        alertDialog.show();
    }
}
