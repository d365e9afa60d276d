// Stand-in for a marker on the Google map (ShadowGoogleMap): its position and icon (the drawable's id).
package stubs.shadows;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Marker.class)
public class ShadowMarker {
    private LatLng position;
    private int icon;

    @Implementation
    protected void setPosition(LatLng position) {
        this.position = position;
    }

    @Implementation
    protected LatLng getPosition() {
        return position;
    }

    @Implementation
    protected void setIcon(BitmapDescriptor descriptor) {
        icon = ObjectWrapper.unwrap(descriptor.zzb());
    }

    /** The drawable the marker shows. */
    public int getIcon() {
        return icon;
    }
}
