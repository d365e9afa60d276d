/*
 * Robolectric tests of the client's orders: the orders list, the order screen and its periodic
 * getorderinfo.php polling, the order menu's actions, driver-phase actions and rating, push
 * notifications, and the one-time choice between push and calls. Orders come either from the main
 * screen's UI (two route points, then create and confirm) or from createOrder, which calls
 * CreateOrderUnion.php directly over HTTP and returns the new id. Order screens are built with
 * ActivityControllers kept in orderScreens, so a test can take a screen through pause and resume,
 * and @After backs out of each one. Checks read view text, marker icons through ShadowMarker,
 * dialogs through ShadowDialog, and App.server's request log. pushQuestionAnswered presets the
 * push/calls answer wherever that dialog would otherwise get in the way.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.shadows.Position;
import stubs.shadows.ShadowMarker;

@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * The same phone is used to log in, to create orders on the server, and in the expected token
     * and rating requests.
     */
    private static final String PHONE = "87011112233";

    /** Order screens opened by a test: each polls the server on its own timer until the user leaves it. */
    private final List<ActivityController<aOrderActivity>> orderScreens = new ArrayList<>();

    @Before
    public void reset() {
        App.server.reset();
    }

    /**
     * Runs after every test, so order screens started by the test do not keep polling while later
     * tests run.
     */
    @After
    public void leaveOrderScreens() {
        for (ActivityController<aOrderActivity> screen : orderScreens) screen.get().onBackPressed();
    }

    @Test
    public void ordersListShowsOrderCreatedOnMainScreenAndOpensIt() throws Exception {
        App.loggedIn(PHONE, 1);
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        Activity empty = myOrders(main);
        // With no orders yet, the list shows its "no data" text.
        assertTrue(Host.runUntil(() -> empty.findViewById(R.id.tvNoDataClientOrderList).getVisibility() == View.VISIBLE, 5000));

        setPoint(main, 0, "ул. Абая", "12");
        setPoint(main, 1, "ул. Мира", "3");
        // Waits for the computed price of 560 ₸ before creating, so the order is created with its
        // cost known.
        assertTrue(Host.runUntil(() -> Host.screen(main).contains("560 ₸"), 5000));
        main.findViewById(R.id.btnCreateOrder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Activity list = App.reach(main, aOrdersListActivity.class);
        assertOpensOrder(list, 101);

        ListView rows = list.findViewById(R.id.lvClientOrderList);
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 1, 5000));
        String row = Host.screen(list);
        // (?s) lets .* span lines; the row reads from-address, destination, state, cost, then a
        // dd.MM.yyyy HH:mm timestamp.
        assertTrue(row, row.matches("(?s).*ул. Абая, 12\n  ул. Мира, 3\n  Поиск машины\n  560 ₸\n  \\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d\n.*"));
        // While the car is being searched for, the state text is shown in the dark grey colour.
        assertEquals(list.getColor(R.color.DarkGreyColor), stateColor(rows));
        assertEquals(View.GONE, list.findViewById(R.id.tvNoDataClientOrderList).getVisibility());

        rows.performItemClick(rows.getChildAt(0), 0, 0);
        assertOpensOrder(list, 101);
    }

    @Test
    public void orderScreenShowsTheOrderAndAsksAgainEveryTenSeconds() throws Exception {
        App.loggedIn(PHONE, 1);
        // Presets the push/calls choice so that no choice dialog covers the order screen.
        pushQuestionAnswered();
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // a pre-order: the server looks for its car from 30 min before its time, here a few seconds from now
        createOrder(LocalDateTime.now().plusMinutes(30).plusSeconds(8).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        ActivityController<aOrderActivity> screen = openFromList(main, 0);
        aOrderActivity order = screen.get();
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).equals("поиск экипажа.."), 5000));
        // The cost shown is the total_cost of 660 that createOrder sends, not the 560 ₸ quoted on
        // the main screen.
        assertEquals("660 ₸", text(order, R.id.tvMapOrderCostInfo));
        assertEquals("ул. Абая, 12", text(order, R.id.tvMapOrderAddressInfo));
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapOrderUpCostInfo).equals("Надбавка к стоимости +100 ₸"), 3000));
        // With no crew position known, the driver marker uses crew_no_location and both locate
        // buttons only show toasts.
        assertEquals(R.drawable.crew_no_location, icon(order.driverLocation));
        order.findViewById(R.id.btnShowCrewLocation).performClick();
        assertTrue(Host.screen(order).contains("toast:  Координаты экипажа не найдены..."));
        order.findViewById(R.id.btnShowMyLocation).performClick();
        assertTrue(Host.screen(order).contains("toast:  Координаты не найдены..."));

        // the phone gets a fix; the user leaves the screen and comes back: it asks at once, then once every 10 s
        Position.set(54.8700, 69.1400);
        // Walks the screen through leaving and coming back; the 15000 ms wait leaves room for one
        // full 10 s polling period after the resume.
        screen.pause().stop().restart().resume();
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).startsWith("будет через "), 15000));
        assertEquals("Kia Rio чёрный 789 CDE 15", text(order, R.id.tvMapCrewInfo));
        // The driver marker moves to the coordinates from the server, and the client marker moves
        // to the position set above.
        assertEquals(new LatLng(54.8550, 69.1550), order.driverLocation.getPosition());
        assertEquals(R.drawable.crew_location, icon(order.driverLocation));
        assertEquals(new LatLng(54.8700, 69.1400), order.clientLocation.getPosition());
        order.findViewById(R.id.btnShowCrewLocation).performClick();
        // Each locate button now centres the camera on its own marker.
        assertEquals(new LatLng(54.8550, 69.1550), order.googleMap.getCameraPosition().target);
        order.findViewById(R.id.btnShowMyLocation).performClick();
        assertEquals(new LatLng(54.8700, 69.1400), order.googleMap.getCameraPosition().target);
    }

    @Test
    public void orderMenuActionsAreConfirmedAndSentToServer() throws Exception {
        App.loggedIn(PHONE, 1);
        pushQuestionAnswered();
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // A pre-order for tomorrow stays in the search phase, so the menu offers the search-phase
        // actions.
        int id = createOrder(LocalDateTime.now().plusDays(1).format(DateTimeFormatter.ofPattern("yyyyMMddHHmmss")));
        aOrderActivity order = openFromList(main, 0).get();

        assertEquals(List.of("Продлить поиск машины", "Надбавка к стоимости +200 ₸", "Поездка в пригород, +300 ₸",
                "Поездка за город, +500 ₸", "Экспресс-подача, +400 ₸", "Отменить заказ"), menu(order));
        // Each row holds the menu title, its confirmation dialog, the state code expected in
        // ChangeOrderstate.php, and the result dialog, which is closed with its negative button.
        for (String[] a : new String[][]{{"Продлить поиск машины", "Продлить заказ?", "extend", "Поиск машины продлён"},
                {"Надбавка к стоимости +200 ₸", "Увеличить стоимость заказа?", "upcost_12", "Стоимость заказа увеличена на 200 ₸"},
                {"Экспресс-подача, +400 ₸", "Оформить ЭКСПРЕСС заказ?", "upcost_15", "Стоимость заказа увеличена на 400 ₸"},
                {"Отменить заказ", "Отменить заказ?", "cancel", "Заказ отменён"}}) {
            tapMenu(order, a[0]);
            dialog(a[1]).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            dialog(a[3]).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            assertTrue(App.server.requests().contains("203.0.113.2 /mapp/ChangeOrderstate.php?idorder=" + id + "&state=" + a[2]));
        }
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).equals("заказ отменен"), 5000));
        // The two surcharges are added to the cost: 660 + 200 + 400 = 1260 ₸.
        assertEquals("1260 ₸", text(order, R.id.tvMapOrderCostInfo));
        // an aborted order has no actions left, and the list shows it in red
        assertEquals(List.of(), menu(order));
        // For a cancelled order, opening the menu shows the toast "нет данных" instead of a
        // dialog, which is why menu() returned an empty list.
        assertTrue(Host.runUntil(() -> Host.screen(order).contains("toast:  нет данных"), 5000));
        ListView rows = myOrders(main).findViewById(R.id.lvClientOrderList);
        assertTrue(Host.runUntil(() -> rows.getChildCount() == 1, 5000));
        assertEquals(order.getColor(R.color.RedColor), stateColor(rows));

        // the screen stops asking about an aborted order
        long asked = infoRequests();
        // 10500 ms is one 10 s period plus a margin, so any further getorderinfo.php request would
        // have been counted.
        Host.run(10500);
        assertEquals(asked, infoRequests());
    }

    @Test
    public void driverActionsComingOutCallAndRating() throws Exception {
        App.loggedIn(PHONE, 1);
        pushQuestionAnswered();
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // An empty sourceTime sends no source_time parameter, so this is an immediate order rather
        // than a pre-order.
        int id = createOrder("");
        aOrderActivity order = openFromList(main, 0).get();
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).equals("Вас ожидает"), 15000));   // the car arrives by the next poll
        assertEquals(List.of("Выхожу", "Позвонить водителю", "Отменить заказ"), menu(order));

        tapMenu(order, "Позвонить водителю");
        dialog("Позвонить водителю?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the click 200 ms to start the dial intent before it is read.
        Host.run(200);
        Intent dial = Shadows.shadowOf(order).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        // ACTION_DIAL with a tel: URI opens the dialer on the driver's number without placing the
        // call.
        assertEquals("tel:87015550103", dial.getDataString());

        tapMenu(order, "Выхожу");
        dialog("Выходите?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Водитель предупреждён, что Вы выходите").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertTrue(App.server.requests().contains("203.0.113.2 /mapp/ChangeOrderstate.php?idorder=" + id + "&state=outgoing"));
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).equals("счастливого пути!"), 5000));
        // the trip ends on the server; the screen learns it when it next asks
        assertTrue(Host.runUntil(() -> text(order, R.id.tvMapCrewStateInfo).equals("заказ завершен"), 15000));

        assertEquals(List.of("Оценить водителя"), menu(order));
        tapMenu(order, "Оценить водителя");
        assertEquals(View.VISIBLE, order.findViewById(R.id.rlRatingPanel).getVisibility());
        // With no stars chosen, only a toast appears; the rating request is checked only after the
        // valid second attempt.
        order.findViewById(R.id.btnSetRating).performClick();
        assertTrue(Host.screen(order).contains("toast:  Оценка не выбрана"));
        ((RatingBar) order.findViewById(R.id.rbSetDriverRating)).setRating(4);
        ((EditText) order.findViewById(R.id.etRatingMessage)).setText("Вежливый водитель");
        order.findViewById(R.id.btnSetRating).performClick();
        // Sending a valid rating logs SetRatingClient.php and finishes the screen.
        assertTrue(Host.runUntil(order::isFinishing, 5000));
        assertTrue(Host.screen(order).contains("toast:  Спасибо за оценку!"));
        assertTrue(App.server.requests().contains("203.0.113.2 /mapp/SetRatingClient.php?id_order=" + id + "&rating=4.0&feedback=Вежливый водитель"));
    }

    @Test
    public void pushPostsNotificationOpeningOrderNewsOrMainScreen() throws Exception {
        App.loggedIn(PHONE, 1);
        App.reach(App.launch(), aMainNavActivity.class);
        int order = createOrder("");

        // The order push is posted under the order id, while the news and promo pushes without an
        // order are posted under their id_notif (8 and 9).
        Notification n = push("ORDER", order, 7, order);
        Intent opens = Shadows.shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(aOrderActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(order, opens.getIntExtra("MYIDORDER", 0));
        assertEquals("Такси", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Машина на месте", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        Intent news = Shadows.shadowOf(push("NEWS", 0, 8, 8).contentIntent).getSavedIntent();
        assertEquals(aNewsActivity.class.getName(), news.getComponent().getClassName());
        assertTrue(news.getBooleanExtra("OPENNEWS", false));
        Intent other = Shadows.shadowOf(push("PROMO", 0, 9, 9).contentIntent).getSavedIntent();
        assertEquals(aMainNavActivity.class.getName(), other.getComponent().getClassName());
        // Each push is reported to fb_notif_hook.php, with id_order=0 when the message carries no
        // order.
        for (String hook : new String[]{"id_order=" + order + "&id_notif=7", "id_order=0&id_notif=8", "id_order=0&id_notif=9"})
            assertTrue(Host.runUntil(() -> App.server.requests().contains("203.0.113.2 /mapp/notif/fb_notif_hook.php?" + hook), 5000));

        // opening the order's notification clears it
        start(opens);
        assertNull(Shadows.shadowOf(notifications()).getNotification(order));
    }

    @Test
    public void firstOrderScreenAsksPushOrCallsAndSavesTheChoiceWithThePushToken() throws Exception {
        App.loggedIn(PHONE, 1);
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // The expected token request without its last value; push=false or push=true is appended
        // for each save.
        String saved = "203.0.113.2 /mapp/notif/save_fb_token.php?token=" + FirebaseInstanceId.getInstance().getInstanceId()
                .getResult().getToken() + "&phone_number=" + PHONE + "&type_app=Android&push=";
        // The launch alone saves the token once, with push=false.
        assertTrue(Host.runUntil(() -> tokensSaved().equals(List.of(saved + "false")), 5000));
        setPoint(main, 0, "ул. Абая", "12");
        setPoint(main, 1, "ул. Мира", "3");
        assertTrue(Host.runUntil(() -> Host.screen(main).contains("560 ₸"), 5000));
        main.findViewById(R.id.btnCreateOrder).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The list started the order screen; starting it here makes it the first order screen the
        // user sees, so it asks the push/calls question.
        aOrderActivity order = start(Shadows.shadowOf(App.reach(main, aOrdersListActivity.class)).getNextStartedActivity()).get();
        AlertDialog ask = dialog("Выберите способ информирования о состоянии заказа: PUSH-уведомления или ЗВОНКИ?");
        // The positive button chooses push: it sets both preferences below and triggers another
        // token save with push=true.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog("Изменить параметр можно в меню Настройки приложения.");
        assertTrue(PreferenceManager.getDefaultSharedPreferences(order).getBoolean("Taxi_Service_Push_Notification_On", false));
        assertEquals(1, order.getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).getInt("MYPUSHNOTIFICATION", 0));
        assertTrue(Host.runUntil(() -> tokensSaved().equals(List.of(saved + "false", saved + "true")), 5000));

        // the main screen, back in front, sends the new choice; then push is switched off in the settings
        MainScreenTest.resume(main);
        // A third save follows the resume, still with push=true.
        assertTrue(Host.runUntil(() -> tokensSaved().size() == 3, 5000));
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_settings, 0);
        Activity profile = App.reach(main, aProfileActivity.class);
        ((CheckBox) profile.findViewById(R.id.cbPushNotificationOn)).setChecked(false);
        profile.findViewById(R.id.btnProfileSave).performClick();
        MainScreenTest.resume(main);
        // After the checkbox is unticked and the main screen resumes, a fourth save carries
        // push=false.
        assertTrue(Host.runUntil(() -> tokensSaved().equals(List.of(saved + "false", saved + "true", saved + "true", saved + "false")), 5000));

        // asked once only
        ShadowDialog.reset();
        openFromList(main, 0);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void pushWithoutIntentOrForUnknownOrder() throws Exception {
        App.loggedIn(PHONE, 1);
        pushQuestionAnswered();
        App.reach(App.launch(), aMainNavActivity.class);
        Intent main = Shadows.shadowOf(push(null, 0, 8, 8).contentIntent).getSavedIntent();   // no type: the main screen
        assertEquals(aMainNavActivity.class.getName(), main.getComponent().getClassName());
        assertTrue(Host.runUntil(() -> App.server.requests().contains("203.0.113.2 /mapp/notif/fb_notif_hook.php?id_order=0&id_notif=8"), 5000));

        // the server knows no order 999: getorderinfo answers code 1, the screen shows no order
        aOrderActivity order = start(Shadows.shadowOf(push("ORDER", 999, 9, 999).contentIntent).getSavedIntent()).get();
        // Waits until the order screen has asked about order 999, then gives the answer 500 ms to
        // be handled.
        assertTrue(Host.runUntil(() -> App.server.requests().contains("203.0.113.2 /mapp/getorderinfo.php?idorder=999"), 5000));
        Host.run(500);
        assertEquals("", text(order, R.id.tvMapCrewStateInfo));
        assertEquals("", text(order, R.id.tvMapOrderCostInfo));
        assertEquals(R.drawable.crew_no_location, icon(order.driverLocation));
        assertFalse(order.isFinishing());
        long first = infoRequests();   // then it asks once every 10 s, though onCreate and onResume each start it
        // Waits up to 12 s for the next poll, then checks over one more second that exactly one
        // request arrived, not one per timer.
        assertTrue(Host.runUntil(() -> infoRequests() > first, 12000));
        Host.run(1000);
        assertEquals(first + 1, infoRequests());
    }

    // ---- the app's own ways in

    /** As the first order screen leaves it once the user has chosen calls. */
    private static void pushQuestionAnswered() {
        // commit() writes synchronously, so the value is stored before the order screen reads it.
        App.context().getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).edit().putInt("MYPUSHNOTIFICATION", 1).commit();
    }

    private static List<String> tokensSaved() {
        return App.server.requests().stream().filter(r -> r.contains("/save_fb_token.php")).toList();
    }

    /** The drawer's "my orders". */
    private static Activity myOrders(aMainNavActivity main) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_my_orders, 0);
        return App.reach(main, aOrdersListActivity.class);
    }

    /** Opens the order in the given row of the orders list (from the drawer). */
    private ActivityController<aOrderActivity> openFromList(aMainNavActivity main, int row) {
        Activity list = myOrders(main);
        ListView rows = list.findViewById(R.id.lvClientOrderList);
        assertTrue(Host.runUntil(() -> rows.getChildCount() > row, 5000));
        rows.performItemClick(rows.getChildAt(row), row, row);
        return start(Shadows.shadowOf(list).getNextStartedActivity());
    }

    /** Starts the order screen as Host.start does, keeping its controller to take it through its life. */
    private ActivityController<aOrderActivity> start(Intent intent) {
        // Fails early if the intent is not for aOrderActivity, before the cast to its controller.
        assertEquals(aOrderActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume, which starts its polling.
        ActivityController<aOrderActivity> screen = Robolectric.buildActivity(aOrderActivity.class, intent).setup();
        orderScreens.add(screen);
        // Gives the first poll 300 ms to be handled before the caller looks at the screen.
        Host.run(300);
        return screen;
    }

    private static void assertOpensOrder(Activity list, int id) {
        // Takes the next intent the list started and checks that it targets aOrderActivity with
        // MYIDORDER equal to id.
        Intent open = Shadows.shadowOf(list).getNextStartedActivity();
        assertEquals(aOrderActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(id, open.getIntExtra("MYIDORDER", 0));
    }

    /** The route point in the given row as the address screen hands it back. */
    private static void setPoint(aMainNavActivity main, int row, String street, String house) {
        ListView points = main.findViewById(R.id.lvSelectedAddress);
        points.performItemClick(points.getChildAt(row), row, row);
        // Takes the intent that the tap started for a result, to answer it as the address screen
        // would.
        Intent open = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        // Only street and house carry values; DIRECTION is copied from the request, so the main
        // screen can tell which route point the answer is for.
        Intent back = new Intent().putExtra("NAME", "").putExtra("STREET", street).putExtra("HOUSE", house)
                .putExtra("PORCH", "").putExtra("COMMENT", "").putExtra("LAT", 0.0).putExtra("LON", 0.0)
                .putExtra("DIRECTION", open.getStringExtra("DIRECTION")).putExtra("TYPEADDRESS", "street")
                .putExtra("NAMEACTIVITY", "ADDRESS");
        // Hands the built answer back to the main screen as the address screen's OK result.
        Shadows.shadowOf(main).receiveResult(open, Activity.RESULT_OK, back);
    }

    /** Creates an order on the server as the main screen does (sourceTime yyyyMMddHHmmss for a pre-order); its id. */
    private static int createOrder(String sourceTime) throws Exception {
        // Uses the same server address as the app; the Cyrillic parts are URL-encoded, and a
        // pre-order adds source_time.
        String url = "http://" + new cMainSettings(App.context()).IP_ADDRESS() + "/mapp/CreateOrderUnion.php?phone=" + PHONE
                + "&order_params=11&total_cost=660&comment=&address=" + URLEncoder.encode("ул. Абая, 12", "UTF-8")
                + "&addressdest=" + URLEncoder.encode("ул. Мира, 3", "UTF-8") + "&customer=" + URLEncoder.encode("Айгуль", "UTF-8")
                + "&idtoken=-1" + (sourceTime.isEmpty() ? "" : "&source_time=" + sourceTime);
        try (InputStream in = new URL(url).openStream()) {
            // The new id is read from the second element of the response's data array.
            return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONArray("data").getJSONObject(1).getInt("idorder");
        }
    }

    /** A data message handed to the app's messaging service as the push host does (no order: no id_order); the notification posted under the given id. */
    private static Notification push(String intent, int idOrder, int idNotif, int postedAs) {
        Bundle data = new Bundle();
        // When idOrder is 0 the id_order key is left out entirely.
        if (idOrder != 0) data.putString("id_order", String.valueOf(idOrder));
        data.putString("id_notif", String.valueOf(idNotif));
        data.putString("title", "Такси");
        data.putString("body", "Машина на месте");
        if (intent != null) data.putString("intent", intent);
        // Creates the messaging service and calls onMessageReceived directly, so no push delivery
        // is involved.
        Robolectric.buildService(sMyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(data));
        // Returns null if nothing was posted under postedAs.
        return Shadows.shadowOf(notifications()).getNotification(postedAs);
    }

    private static NotificationManager notifications() {
        return (NotificationManager) App.context().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    // ---- what the user sees

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static int stateColor(ListView rows) {
        // Reads only the first row's state text, so it suits lists holding one order.
        return ((TextView) rows.getChildAt(0).findViewById(R.id.tvOrderStateName)).getCurrentTextColor();
    }

    private static int icon(Marker marker) {
        // The marker's icon is read from its ShadowMarker as a drawable id, which the tests
        // compare with R.drawable values.
        return ((ShadowMarker) Shadow.extract(marker)).getIcon();
    }

    private static long infoRequests() {
        return App.server.requests().stream().filter(r -> r.contains("/getorderinfo.php")).count();
    }

    /** Waits for the dialog with the given title or message. */
    private static AlertDialog dialog(String text) {
        // Only the latest dialog is checked; the text must equal its title or its message exactly,
        // and a missing one becomes "null" through String.valueOf.
        assertTrue(text, Host.runUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d instanceof AlertDialog && d.isShowing() && (text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle()))
                    || text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage())));
        }, 5000));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The order's menu (btnShowOrderMenu): the titles it shows, none if it shows none. */
    private static List<String> menu(aOrderActivity order) {
        // Clearing the dialogs first keeps an earlier dialog from being taken for the menu.
        ShadowDialog.reset();
        order.findViewById(R.id.btnShowOrderMenu).performClick();
        // The result is ignored: if neither a dialog nor a toast appears within 5000 ms, the
        // method simply returns an empty list.
        Host.runUntil(() -> ShadowDialog.getLatestDialog() != null || Host.screen(order).contains("toast:"), 5000);
        List<String> titles = new ArrayList<>();
        if (ShadowDialog.getLatestDialog() == null) return titles;
        ListView items = menuItems(order);
        // Each menu entry is a cBasicMenu, and its getTitle() gives the text collected here.
        for (int i = 0; i < items.getCount(); i++) titles.add(((cBasicMenu) items.getItemAtPosition(i)).getTitle());
        return titles;
    }

    private static void tapMenu(aOrderActivity order, String title) {
        // menu() opens the menu afresh; an unknown title gives index -1, and the lookup of that
        // row then fails.
        int i = menu(order).indexOf(title);
        ListView items = menuItems(order);
        // getView builds the row's view, so the click goes through the list's item-click listener
        // as a tap would.
        items.performItemClick(items.getAdapter().getView(i, null, items), i, i);
    }

    /** The menu dialog's list. */
    private static ListView menuItems(aOrderActivity order) {
        // The menu dialog is recognised by its title "МЕНЮ".
        AlertDialog menu = dialog("МЕНЮ");
        return (ListView) find(menu.getWindow().getDecorView(), ListView.class);
    }

    /**
     * Searches the view tree depth-first and returns the first view of the given type, or null if
     * there is none.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }
}
