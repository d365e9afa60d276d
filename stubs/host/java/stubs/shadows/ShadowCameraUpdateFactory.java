// Stand-in for Play services' camera updates: each carries where the camera goes, for ShadowGoogleMap.moveCamera.
package stubs.shadows;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(CameraUpdateFactory.class)
public class ShadowCameraUpdateFactory {

    @Implementation
    protected static CameraUpdate newLatLngZoom(LatLng target, float zoom) {
        return update(new CameraPosition(target, zoom, 0, 0));
    }

    /**
     * Padding is ignored here, and no zoom is worked out from the bounds; Play services fits the
     * bounds, inset by the padding, into the map view.
     */
    @Implementation
    protected static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return update(bounds);
    }

    private static CameraUpdate update(Object to) {
        return ReflectionHelpers.callConstructor(CameraUpdate.class, ClassParameter.from(IObjectWrapper.class, ObjectWrapper.wrap(to)));
    }
}
