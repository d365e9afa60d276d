/*
 * Tests the address screen's maps and the new-order shortcut with a fake device position set by
 * Position.set. The Google map is a shadow whose drag moves the camera, and the OSM map is moved
 * through its controller. Moving a map must fill the street field, and the house field when the
 * point has one. Confirming returns the point's coordinates, which are handed back to the main
 * screen by hand. Other tests cover the shortcut ordering from the device's position, the warning
 * when no position is known, and a refused location permission.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.shadows.Position;
import stubs.shadows.ShadowGoogleMap;

@RunWith(RobolectricTestRunner.class)
public class MapsTest {
    // the device stands by the central market of the first city (ул. Абая 50 in the server's data)
    static final double LAT = 54.8661, LON = 69.1441;

    @Before
    public void reset() {
        // Clears the server log so the request checks see only this test's calls.
        App.server.reset();
    }

    /** Opens the address screen as a tap on the route's first point does. */
    private static aMapsAndAddressActivity addressScreen(aMainNavActivity main) {
        ListView route = main.findViewById(R.id.lvSelectedAddress);
        // Clicks the route's first row, which opens the address screen.
        route.performItemClick(route.getChildAt(0), 0, 0);
        // The screen started from main is obtained through Host.follow within 3 s, then given 500
        // ms to set up its map.
        aMapsAndAddressActivity address = (aMapsAndAddressActivity) Host.follow(main, 3000);
        Host.run(500);
        return address;
    }

    private static String text(aMapsAndAddressActivity address, int id) {
        return ((EditText) address.findViewById(id)).getText().toString();
    }

    @Test
    public void googleMapStartsAtDeviceAndCameraIdleFillsAddressForRoute() throws Exception {
        Position.set(LAT, LON);
        // The position and permission are set before the screen opens, so the Google map starts at
        // the device.
        Shadows.shadowOf((Application) App.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.loggedIn("87011112233", 1);
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        aMapsAndAddressActivity address = addressScreen(main);
        assertEquals(new LatLng(LAT, LON), address.mMapGoogle.getCameraPosition().target);
        // Opening at the device does not fill the street; the test fills it by moving the map.
        assertEquals("", text(address, R.id.etStreet));

        address.findViewById(R.id.btnShowMap).performClick();
        ((ShadowGoogleMap) Shadow.extract(address.mMapGoogle)).drag(new LatLng(54.8662, 69.1438));
        Host.run(300);
        assertEquals("ул. Абая", text(address, R.id.etStreet));
        assertEquals("50", text(address, R.id.etHouse));

        address.findViewById(R.id.btnAddressOkImg).performClick();
        ShadowActivity.IntentForResult asked = Shadows.shadowOf(main).getNextStartedActivityForResult();
        Intent result = Shadows.shadowOf(address).getResultIntent();
        // main started the screen for a result; the result is delivered to main by hand.
        Shadows.shadowOf(main).receiveResult(asked.intent, Shadows.shadowOf(address).getResultCode(), result);
        Host.run(300);
        // The route row shows the street, then the house number on a new indented line.
        assertTrue(Host.screen(main).contains("ул. Абая\n  дом 50"));
        // The route point keeps the dragged coordinates, not the device's position.
        assertEquals(54.8662, main.mRoutePointsArray.get(0).getLat(), 1e-9);
        assertEquals(69.1438, main.mRoutePointsArray.get(0).getLon(), 1e-9);
    }

    @Test
    public void osmMapIsSavedAsChosenAndScrollFillsStreetWithoutHouse() throws Exception {
        Position.set(LAT, LON);
        Shadows.shadowOf((Application) App.context()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        App.loggedIn("87011112233", 1);
        aMapsAndAddressActivity address = addressScreen(App.reach(App.launch(), aMainNavActivity.class));
        address.findViewById(R.id.btnShowMap).performClick();
        address.findViewById(R.id.tvOSM).performClick();
        // Choosing OSM is saved as USED_MAP 2.
        assertEquals(2, address.getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).getInt("USED_MAP", 0));

        MapView osm = address.findViewById(R.id.mapOSM);
        Host.run(300);
        // Centring the OSM map on this point fills only the street; the house stays empty.
        osm.getController().setCenter(new GeoPoint(54.8601, 69.1449));
        Host.run(500);
        assertEquals("ул. Жамбыла", text(address, R.id.etStreet));
        assertEquals("", text(address, R.id.etHouse));
        address.findViewById(R.id.btnAddressOkImg).performClick();
        // The returned latitude is checked to within 1e-4 of the centre set above.
        assertEquals(54.8601, Shadows.shadowOf(address).getResultIntent().getDoubleExtra("LAT", 0), 1e-4);
    }

    @Test
    public void newOrderShortcutOrdersFromDevicePositionAddress() throws Exception {
        Position.set(LAT, LON);
        App.loggedIn("87011112233", 1);
        // The shortcut's action starts the main screen directly, without the splash.
        Activity main = Host.start(new Intent(App.context(), aMainNavActivity.class).setAction("ACTION_CREATE_ORDER"));
        // The order must be sent to the logged-in city's server with the address of the device's
        // position, a city-only destination and the raw coordinates.
        assertTrue(Host.runUntil(() -> App.server.requests().stream().anyMatch(r -> r.startsWith(
                "203.0.113.2 /mapp/CreateOrderUnion.php?") && r.contains("&address=ул. Абая 50, Петропавловск&addressdest=(по городу)&")
                && r.endsWith("&source_lat=54.8661&source_lon=69.1441")), 5000));
        // The acceptance message must then appear on the screen.
        assertTrue(Host.runUntil(() -> Host.screen(main).contains("Ваш заказ принят"), 3000));
    }

    @Test
    public void newOrderShortcutWithoutPositionFixOnlyWarns() throws Exception {
        // No Position.set here, so there is no fix; the shortcut must only warn and send no order.
        App.loggedIn("87011112233", 1);
        Activity main = Host.start(new Intent(App.context(), aMainNavActivity.class).setAction("ACTION_CREATE_ORDER"));
        Host.run(1000);
        assertTrue(Host.screen(main).contains("Ошибка определения координат"));
        assertFalse(App.server.requests().stream().anyMatch(r -> r.contains("CreateOrderUnion")));
    }

    @Test
    public void refusedPermissionLeavesMapAtCityCentre() throws Exception {
        Position.set(LAT, LON);
        App.loggedIn("87011112233", 1);
        aMapsAndAddressActivity address = addressScreen(App.reach(App.launch(), aMainNavActivity.class));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Before asking for location permission the screen explains why, and the positive button
        // leads to the request.
        assertTrue(Shadows.shadowOf(ask).getMessage().toString().startsWith("Для определения адреса по карте"));
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(300);
        ShadowActivity.PermissionsRequest request = Shadows.shadowOf(address).getLastRequestedPermission();
        // Answers the recorded permission request as denied, so no Google map is set up.
        address.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        Host.run(300);
        assertNull(address.mMapGoogle);

        address.findViewById(R.id.btnShowMap).performClick();
        address.findViewById(R.id.tvGoogleMap).performClick();
        Host.run(300);
        // Choosing the Google map by hand after the refusal centres it on a fixed point instead of
        // the device.
        assertEquals(new LatLng(54.863005, 69.138586), address.mMapGoogle.getCameraPosition().target);
    }
}
