// Stand-in for the Google map that Play services draws: markers, the camera and its events. A camera change
// (moveCamera, or the user's drag) fires move started, move, then idle on the main looper, as a real map does.
package stubs.shadows;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(GoogleMap.class)
public class ShadowGoogleMap {
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private GoogleMap.OnCameraMoveStartedListener moveStarted;
    private GoogleMap.OnCameraMoveListener move;
    private GoogleMap.OnCameraIdleListener idle;

    @Implementation
    protected Marker addMarker(MarkerOptions options) {
        Marker marker = Shadow.newInstanceOf(Marker.class);
        marker.setPosition(options.getPosition());
        marker.setIcon(options.getIcon());
        return marker;
    }

    @Implementation
    protected CameraPosition getCameraPosition() {
        return camera;
    }

    /** The update carries a camera position or bounds (ShadowCameraUpdateFactory); bounds centre the camera. */
    @Implementation
    protected void moveCamera(CameraUpdate update) {
        Object to = ObjectWrapper.unwrap(update.zzb());
        if (to instanceof LatLngBounds) to = new CameraPosition(((LatLngBounds) to).getCenter(), camera.zoom, 0, 0);
        moveTo((CameraPosition) to, GoogleMap.OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    /** The user drags the map until its centre is at the given point. */
    public void drag(LatLng target) {
        moveTo(new CameraPosition(target, camera.zoom, 0, 0), GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
    }

    private void moveTo(CameraPosition to, int reason) {
        camera = to;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (moveStarted != null) moveStarted.onCameraMoveStarted(reason);
            if (move != null) move.onCameraMove();
            if (idle != null) idle.onCameraIdle();
        });
    }

    @Implementation
    protected void setOnCameraMoveStartedListener(GoogleMap.OnCameraMoveStartedListener listener) {
        moveStarted = listener;
    }

    @Implementation
    protected void setOnCameraMoveListener(GoogleMap.OnCameraMoveListener listener) {
        move = listener;
    }

    @Implementation
    protected void setOnCameraIdleListener(GoogleMap.OnCameraIdleListener listener) {
        idle = listener;
    }

    // Moves here are never cancelled, the camera-change listener is the old name of move, and no one taps the map.
    @Implementation
    protected void setOnCameraMoveCanceledListener(GoogleMap.OnCameraMoveCanceledListener listener) {
    }

    @Implementation
    protected void setOnCameraChangeListener(GoogleMap.OnCameraChangeListener listener) {
    }

    @Implementation
    protected void setOnMapClickListener(GoogleMap.OnMapClickListener listener) {
    }
}
