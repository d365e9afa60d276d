/*
 * Runs the main ordering screen end to end under Robolectric. Route rows open the address screen,
 * whose result is handed back by hand, and option dialogs, drawer items and action-bar menu items
 * are tapped the way a user would. The fake server's request log is read to check what the app
 * sent for pricing and ordering. The helpers at the end carry the mechanics. start logs in and
 * waits until the start requests are made. address and search drive the address screen, and back
 * delivers its result. price and priced poll until the cost button shows a number after a new
 * AnalizeRouteUnion request. Requests match by substring of the logged "host path?query" lines,
 * and most waits poll Host.runUntil with a time limit and assert its result.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.test.platform.app.InstrumentationRegistry;

import com.google.android.material.navigation.NavigationView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Before
    public void reset() {
        // Clears the server log so count and last see only this test's requests.
        App.server.reset();
    }

    @Test
    public void routeRowsTakeAddressesAddAndDeleteStopsAndShowPrice() {
        aMainNavActivity main = start();
        // A house number sends the house and presses btnAddressOkImg; a null house, as for the
        // station, confirms a bare point with btnAddressOkImgPoint.
        address(main, () -> tapRow(main, 0), "Абая", "5");
        assertEquals(0, count("AnalizeRouteUnion"));   // no price without the destination
        address(main, () -> tapRow(main, 1), "вокзал", null);
        String plain = price(main);
        // The first row is sent as address, the empty stops as blank stop1 to stop3, and the
        // second row as addressdest, with the station's name and place joined by '*'.
        assertTrue(last("AnalizeRouteUnion").contains("address=ул. Абая, 5&stop1=&stop2=&stop3=&addressdest=Железнодорожный вокзал*привокзальная площадь"));
        // The discount field must hold a minus sign followed by digits only.
        assertTrue(text(main, R.id.tvSkidkaInfo).matches("-\\d+"));

        // ADD on the destination row adds a new destination, and the previous destination moves
        // into stop1, as the next assert shows.
        address(main, () -> rowButton(main, 1, R.id.btnAdd).performClick(), "Жамбыла", "12");   // the station becomes a stop
        String withStop = price(main);
        assertTrue(last("AnalizeRouteUnion").contains("stop1=Железнодорожный вокзал*привокзальная площадь&stop2=&stop3=&addressdest=ул. Жамбыла, 12"));
        // The extra stop must raise the price above the two-point route.
        assertTrue(cost(withStop) > cost(plain));

        // DEL on row 1, which holds the stop after the insert, must bring back a two-row route,
        // send a new price request and cost less.
        priced(main, () -> rowButton(main, 1, R.id.btnDel).performClick());
        assertTrue(last("AnalizeRouteUnion").contains("address=ул. Абая, 5&stop1=&stop2=&stop3=&addressdest=ул. Жамбыла, 12"));
        assertEquals(2, ((ListView) main.findViewById(R.id.lvSelectedAddress)).getCount());
        assertTrue(cost(price(main)) < cost(withStop));
    }

    @Test
    public void optionsGoIntoPriceAndOrderWhichOpensOrdersList() throws Exception {
        aMainNavActivity main = start();
        pick(main, R.id.btnUpCostMenu, 1);   // no route yet: the driver names the price
        // With no route there is no number to show, so the cost button shows the cost_say_driver
        // string instead.
        assertTrue(Host.runUntil(() -> text(main, R.id.btnCost).equals(main.getString(R.string.cost_say_driver)), 5000));
        address(main, () -> tapRow(main, 0), "Абая", "5");
        address(main, () -> tapRow(main, 1), "вокзал", null);
        int surcharged = cost(price(main));
        // Surcharge item 1 travels as order parameter 11, and its button reads "+100 ₸".
        assertTrue(last("AnalizeRouteUnion").contains("order_params=11&"));
        assertEquals("+100 ₸", text(main, R.id.btnUpCostMenu));

        // The whole dialog interaction runs inside priced, so the request count is taken before
        // the option changes.
        priced(main, () -> {
            main.findViewById(R.id.tvOtherParams).performClick();
            Shadows.shadowOf(dialog()).clickOnItem(2);
            press(dialog(), DialogInterface.BUTTON_POSITIVE);
        });
        assertEquals("Багаж в багажнике; ", text(main, R.id.tvOtherParams));
        priced(main, () -> pick(main, R.id.llSelectDeliveryItem, 1));
        // The baggage option (3), the surcharge (11) and the delivery item (21) are sent together,
        // joined by semicolons.
        assertTrue(last("AnalizeRouteUnion").contains("order_params=3;11;21&"));
        assertEquals("Покупки", text(main, R.id.txtSelectDeliveryItem));
        assertTrue(cost(price(main)) > surcharged);

        // Item 2 does not pick a pay type: it opens aPayActivity for a result with REASON set to
        // NEWCARD.
        pick(main, R.id.llSelectTypePay, 2);   // "add a card"
        Intent pay = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(aPayActivity.class.getName(), pay.getComponent().getClassName());
        assertEquals("NEWCARD", pay.getStringExtra("REASON"));
        pick(main, R.id.llSelectTypePay, 0);
        assertEquals("Kaspi", text(main, R.id.txtSelectTypePay));

        main.findViewById(R.id.llSelectDayAndTime).performClick();
        Calendar tomorrow = Calendar.getInstance();
        // Calendar.add rolls over month and year ends, so "tomorrow" is always a valid future date
        // for the picker.
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        ((DatePicker) dialog().findViewById(R.id.date_picker)).updateDate(tomorrow.get(Calendar.YEAR), tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
        ((TimePicker) dialog().findViewById(R.id.time_picker)).setHour(9);
        ((TimePicker) dialog().findViewById(R.id.time_picker)).setMinute(5);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The day is formatted as two-digit day, two-digit month and four-digit year separated by
        // dots, matching what the screen shows before the time.
        String day = String.format("%1$td.%1$tm.%1$tY", tomorrow);
        assertEquals(day + " 09:05", text(main, R.id.txtSelectDayAndTime));

        main.findViewById(R.id.tvNote).performClick();
        ((EditText) dialog().findViewById(R.id.input_text)).setText("У второго подъезда");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals("У второго подъезда", text(main, R.id.tvNote));

        String total = text(main, R.id.btnCost);
        main.findViewById(R.id.btnCreateOrder).performClick();
        // Creating an order first asks for confirmation; the positive button sends it.
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // opened consumes started intents until the order list appears; that intent carries the
        // new order's id as MYIDORDER.
        Intent orders = opened(main, aOrdersListActivity.class.getName());
        String order = last("CreateOrderUnion");
        // total_cost must equal the number the cost button showed just before ordering.
        assertTrue(order, order.contains("order_params=3;11;21&total_cost=" + cost(total) + "&comment=У второго подъезда&address=ул. Абая, 5&"));
        // source_time is year, month and day followed by 090500, the 09:05 chosen above with zero
        // seconds.
        assertTrue(order.contains("&idtoken=-2&") && order.endsWith("&source_time=" + String.format("%1$tY%1$tm%1$td", tomorrow) + "090500"));
        // The server must list the order id the list screen was opened with among the phone's
        // current orders.
        assertTrue(get("getCurrentOrdersInfo.php?phone_number=87011112233").contains("{\"id_order\":" + orders.getIntExtra("MYIDORDER", 0) + "}"));
        // After a successful order the note, time and route are reset.
        assertEquals("", text(main, R.id.tvNote));
        assertEquals("сейчас", text(main, R.id.txtSelectDayAndTime));
        assertFalse(Host.screen(main).contains("ул. Абая"));
    }

    @Test
    public void orderIsRefusedWithoutAddressAndByTheServer() {
        aMainNavActivity main = start();
        address(main, () -> tapRow(main, 0), "Абая", "5");
        main.findViewById(R.id.btnCreateOrder).performClick();
        // Without a destination the app shows the noaddress text and asks for no confirmation.
        assertTrue(Host.screen(main).contains(main.getString(R.string.noaddress)));
        assertEquals(0, dialogs("Оформить заказ?").size());

        address(main, () -> tapRow(main, 1), "вокзал", null);
        price(main);
        drawer(main, R.id.nav_settings);   // the phone is wiped in the profile
        Activity profile = Host.start(opened(main, aProfileActivity.class.getName()));
        ((EditText) profile.findViewById(R.id.etProfilePhone)).setText("");
        profile.findViewById(R.id.btnProfileSave).performClick();
        // The pause-resume pair lets the main screen reread the profile the profile screen just
        // saved.
        resume(main);
        main.findViewById(R.id.btnCreateOrder).performClick();
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The server refuses the order; its message must show in exactly one dialog, after exactly
        // one create request.
        assertTrue(Host.runUntil(() -> dialogs("Ваш заказ не может быть принят. Не указан телефон.").size() == 1, 5000));
        assertEquals(1, count("CreateOrderUnion"));
        // No order list opens and the route stays, so the user can retry.
        assertNull(opened(main, aOrdersListActivity.class.getName()));
        assertTrue(Host.screen(main).contains("ул. Абая"));
    }

    @Test
    public void cityFromDrawerIsSavedClearsFormAndReloadsFromItsServer() {
        aMainNavActivity main = start();
        main.findViewById(R.id.tvNote).performClick();
        ((EditText) dialog().findViewById(R.id.input_text)).setText("Позвоните");
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Taken before the switch, so the check below sees only requests made afterwards.
        int before = App.server.requests().size();
        drawer(main, R.id.nav_my_city);
        Shadows.shadowOf(dialog()).clickOnItem(1);
        // List item 1 stores MYCITY 2, as on the login screen.
        assertEquals(2, main.getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE).getInt("MYCITY", 0));
        assertEquals("", text(main, R.id.tvNote));
        assertEquals("Кокшетау", main.getSupportActionBar().getTitle());
        // After the switch every listed request must go to the new city's server; containsAll
        // ignores their order and any extra requests.
        assertTrue(Host.runUntil(() -> App.server.requests().subList(before, App.server.requests().size()).containsAll(List.of(
                "203.0.113.1 /mapp/GetSettings.php?test=test", "203.0.113.1 /mapp/GetOrderAttributes.php", "203.0.113.1 /mapp/GetUpCost.php",
                "203.0.113.1 /mapp/GetDeliveryItems.php", "203.0.113.1 /mapp/pay/GetTokenCard.php?phone=87011112233&list=2")), 5000));
        address(main, () -> tapRow(main, 0), "Ауэзова", "3");   // a street of that city only
        address(main, () -> tapRow(main, 1), "вокзал", null);
        price(main);
        // The price request also goes to the new city's server host.
        assertTrue(last("AnalizeRouteUnion").startsWith("203.0.113.1 "));
    }

    @Test
    public void drawerAndMenusShareQuitAndOpenTheirScreens() {
        aMainNavActivity main = start();
        drawer(main, R.id.nav_share);
        Intent share = opened(main, Intent.ACTION_CHOOSER);
        // The chooser wraps the share intent in EXTRA_INTENT, whose text must equal cMainSettings'
        // TEXT_TO_SHARE.
        assertEquals(new cMainSettings(main).TEXT_TO_SHARE(), share.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
        menu(main, R.id.MENU_SHARE_ID);
        assertTrue(opened(main, Intent.ACTION_CHOOSER) != null);

        // items and screens are paired by index: each drawer item must open the screen at the same
        // position.
        int[] items = {R.id.nav_about, R.id.nav_my_orders, R.id.nav_news, R.id.nav_drv_registration};
        Class<?>[] screens = {aAboutActivity.class, aOrdersListActivity.class, aNewsActivity.class, aDrvAgreement.class};
        for (int i = 0; i < items.length; i++) {
            drawer(main, items[i]);
            assertTrue(opened(main, screens[i].getName()) != null);
        }

        drawer(main, R.id.nav_exit);
        // Quit dialogs are counted over the whole test: the drawer's exit shows the first, the
        // menu's quit the second and back the third. Negative answers keep the screen open, and
        // the positive one finishes it.
        quit(main, 1, DialogInterface.BUTTON_NEGATIVE);
        menu(main, R.id.MENU_QUIT_ID);
        quit(main, 2, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(main.isFinishing());
        main.onBackPressed();
        quit(main, 3, DialogInterface.BUTTON_POSITIVE);

        // back with the drawer open closes the drawer, and asks nothing
        List<Integer> drawerStates = new ArrayList<>();
        // Records every drawer state change, so the assert shows whether back moved the drawer.
        main.drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) { drawerStates.add(newState); }
        });
        main.drawer.openDrawer(Gravity.START, false);   // opened as its button leaves it (the host draws no animation frames)
        main.onBackPressed();
        // A single STATE_SETTLING means back started closing the drawer. The quit dialog count
        // stays at 3, so no dialog was asked.
        assertEquals(List.of(DrawerLayout.STATE_SETTLING), drawerStates);
        assertEquals(3, dialogs(main.getString(R.string.Exit)).size());
        // Still finishing from the earlier positive answer to the third quit dialog.
        assertTrue(main.isFinishing());
    }

    @Test
    public void profileOpensWithoutNameAndFromMenusAndIsShownWhenBack() throws Exception {
        App.loggedIn("87011112233", 1);
        // An empty stored name makes the main screen open the profile on start, which opened then
        // confirms.
        PreferenceManager.getDefaultSharedPreferences(App.context()).edit().putString("Taxi_Service_Name", "").commit();
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        Activity profile = Host.start(opened(main, aProfileActivity.class.getName()));
        ((EditText) profile.findViewById(R.id.etProfileName)).setText("Айгерим");
        profile.findViewById(R.id.btnProfileSave).performClick();
        resume(main);
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals("Айгерим", ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_header_name)).getText().toString());
        // Saving the name must send CheckUser with the phone and the new name to the logged-in
        // city's server.
        assertTrue(Host.runUntil(() -> App.server.requests().contains("203.0.113.2 /mapp/CheckUser.php?phone_number=87011112233&name=Айгерим"), 5000));

        nav.getHeaderView(0).findViewById(R.id.nav_header_name).performClick();
        drawer(main, R.id.nav_settings);
        menu(main, R.id.MENU_PROFILE_ID);
        // opened consumes one matching intent per call, so three successful calls prove that the
        // header, the drawer and the menu each started the profile.
        for (int i = 0; i < 3; i++) assertTrue(opened(main, aProfileActivity.class.getName()) != null);
    }

    @Test
    public void startShowsNewsOnceOffersUpdateAndOpensCurrentOrder() throws Exception {
        // With this version setting the start shows an update offer that can be declined; (80, 1)
        // below makes it a critical one.
        App.server.setVersion(80, 0);
        aMainNavActivity main = start();
        assertEquals(1, dialogs(NEWS).size());
        List<AlertDialog> update = dialogs("Вы используете устаревшую версию приложения. Рекомендуем обновить. Сделать это сейчас?");
        press(update.get(0), DialogInterface.BUTTON_POSITIVE);
        // Accepting opens the store page for the app's own package.
        assertEquals("market://details?id=" + main.getPackageName(), opened(main, Intent.ACTION_VIEW).getDataString());

        App.server.setVersion(80, 1);
        // An order made directly on the server before the launch; its idorder must match the order
        // list the app opens on start.
        String made = get("CreateOrderUnion.php?phone=87011112233&address=" + URLEncoder.encode("ул. Абая", "UTF-8"));   // an order made before
        aMainNavActivity again = App.reach(App.launch(), aMainNavActivity.class);
        assertTrue(made.contains("{\"idorder\":" + opened(again, aOrdersListActivity.class.getName()).getIntExtra("MYIDORDER", 0) + "}"));
        String critical = "Работа в текущей версии невозможна. Необходимо обновить приложение.";
        assertTrue(Host.runUntil(() -> dialogs(critical).size() == 1, 5000));
        // dialogs counts over both launches, so one news dialog means the second start did not
        // show it again.
        assertEquals(1, dialogs(NEWS).size());   // shown once for its code
        press(dialogs(critical).get(0), DialogInterface.BUTTON_NEGATIVE);
        // Declining the critical update finishes the main screen.
        assertTrue(again.isFinishing());
    }

    /**
     * Message of the news dialog that start expects the server to supply.
     */
    private static final String NEWS = "Уважаемые клиенты! В праздничные дни возможно повышение спроса, заказывайте такси заранее.";

    // ---- the app's start and its screens, as the user drives them (AddressTest uses these too)

    /** The main screen as the app opens it for a logged-in user, its lists loaded and its start checks done. */
    static aMainNavActivity start() {
        // loggedIn throws a checked exception; rethrowing it as AssertionError lets tests without
        // a throws clause call start.
        try {
            App.loggedIn("87011112233", 1);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // Waits up to 8 s until news and version have been asked and the loading overlay is
        // hidden; the 500 ms after that lets further start work run before the test acts.
        assertTrue(Host.runUntil(() -> count("GetImportantNews") > 0 && count("GetVersionNumber") > 0
                && main.findViewById(R.id.rlLoading).getVisibility() == View.GONE, 8000));
        Host.run(500);
        return main;
    }

    /** Taps a row of the route list. */
    static void tapRow(aMainNavActivity main, int position) {
        ListView route = main.findViewById(R.id.lvSelectedAddress);
        // Clicks the row with id equal to its position.
        route.performItemClick(rowButton(main, position, 0), position, position);
    }

    /** A row of the route list, or its ADD or DEL button. */
    private static View rowButton(aMainNavActivity main, int position, int button) {
        // Runs the looper so the list has laid out its rows. getChildAt counts visible children,
        // so it equals the position only while the list is not scrolled.
        Host.run(200);
        View row = ((ListView) main.findViewById(R.id.lvSelectedAddress)).getChildAt(position);
        // A button of 0 returns the whole row; otherwise the child with that id, such as
        // R.id.btnAdd.
        return button == 0 ? row : row.findViewById(button);
    }

    /** The address screen the tap opens. */
    static aMapsAndAddressActivity addressScreen(aMainNavActivity main, Runnable tap) {
        tap.run();
        // The tap must have started the screen for a result; that intent is launched through Host,
        // and the new screen is returned.
        return (aMapsAndAddressActivity) Host.start(Shadows.shadowOf(main).getNextStartedActivityForResult().intent);
    }

    /** Opens the address screen by the tap, finds the address there, confirms it and hands the result back. */
    static aMapsAndAddressActivity address(aMainNavActivity main, Runnable tap, String typed, String house) {
        aMapsAndAddressActivity screen = addressScreen(main, tap);
        // The first suggestion is always picked here.
        search(screen, typed, 0);
        if (house == null) {
            screen.findViewById(R.id.btnAddressOkImgPoint).performClick();
        } else {
            ((EditText) screen.findViewById(R.id.etHouse)).setText(house);
            screen.findViewById(R.id.btnAddressOkImg).performClick();
        }
        // back also asserts that confirming finished the address screen.
        back(main, screen);
        return screen;
    }

    /** Types in the street field of the address screen and taps the given suggestion. */
    static void search(aMapsAndAddressActivity screen, String typed, int pick) {
        cDelayAutoCompleteTextView street = screen.findViewById(R.id.etStreet);
        street.performClick();
        street.setText(typed);
        // Polls until there are more suggestions than the pick index (pick 0 needs at least one)
        // and the street spinner is hidden.
        assertTrue(Host.runUntil(() -> street.getAdapter().getCount() > pick
                && screen.findViewById(R.id.pbStreet).getVisibility() == View.GONE, 5000));
        street.showDropDown();   // the field shows it itself in a shown window; Robolectric's windows count as hidden
        // The dropdown is the latest ListPopupWindow the application has shown.
        ListView list = Shadows.shadowOf((Application) App.context()).getLatestListPopupWindow().getListView();
        Host.run(200);
        list.performItemClick(list.getChildAt(pick), pick, pick);
    }

    /** Hands the finished screen's result to the screen that started it for a result. */
    static void back(Activity main, Activity screen) {
        assertTrue(screen.isFinishing());
        // Delivers the screen's result code and data to main as if the started activity had
        // returned.
        Shadows.shadowOf(main).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        Host.run(200);
    }

    static long count(String call) {
        // Counts every logged request whose text contains "/" plus the call name, e.g. each
        // AnalizeRouteUnion price request.
        return App.server.requests().stream().filter(r -> r.contains("/" + call)).count();
    }

    /** The next screen (activity class or action) the given one opened, skipping others; null if none. */
    static Intent opened(Activity from, String what) {
        // One-slot array, so the polling lambda can hand back the matching intent.
        Intent[] next = new Intent[1];
        Host.runUntil(() -> {
            // Drains started intents and discards those that don't match, so later calls will not
            // see them. It compares the component's class name when there is one, else the
            // intent's action.
            for (Intent i; (i = Shadows.shadowOf(from).getNextStartedActivity()) != null; )
                if (what.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) return (next[0] = i) != null;
            return false;
        }, 3000);
        // Still null if nothing matched within 3 s.
        return next[0];
    }

    /** The first city's server's answer to the call. */
    private static String get(String call) throws IOException {
        // Calls the server directly, bypassing the app, and decodes the answer as UTF-8.
        try (InputStream in = new URL("http://203.0.113.2/mapp/" + call).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The last request whose path holds the call's name. */
    static String last(String call) {
        List<String> requests = App.server.requests();
        // Scans from the newest request back; returns an empty string, not null, so a contains
        // assert fails plainly when no request exists.
        for (int i = requests.size() - 1; i >= 0; i--) if (requests.get(i).contains("/" + call)) return requests.get(i);
        return "";
    }

    private static String price(aMainNavActivity main) {
        // Polls until the cost button shows digits followed by " ₸", i.e. a computed price.
        assertTrue(Host.runUntil(() -> text(main, R.id.btnCost).matches("\\d+ ₸"), 5000));
        return text(main, R.id.btnCost);
    }

    private static int cost(String price) {
        // "850 ₸" becomes 850.
        return Integer.parseInt(price.replace(" ₸", ""));
    }

    /** Does what changes the route or options and waits for the new price. */
    private static void priced(aMainNavActivity main, Runnable change) {
        // Counted before the change, so the wait needs a price request made after it and the
        // progress bar hidden again.
        long asked = count("AnalizeRouteUnion");
        change.run();
        assertTrue(Host.runUntil(() -> count("AnalizeRouteUnion") > asked
                && main.findViewById(R.id.pbHomeActivity).getVisibility() == View.GONE, 5000));
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the dialog's button; the dialog handles it on the main looper. */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Runs the looper so the dialog's click handler has taken effect before the test goes on.
        Host.run(100);
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialogs shown so far with this title or message. */
    private static List<AlertDialog> dialogs(String text) {
        List<AlertDialog> found = new ArrayList<>();
        // Matches the exact message or title. String.valueOf turns a missing title into "null",
        // which never equals the texts used here.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof AlertDialog && (text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getMessage()))
                    || text.equals(String.valueOf(Shadows.shadowOf((AlertDialog) d).getTitle())))) found.add((AlertDialog) d);
        return found;
    }

    /** Taps the view that opens a list dialog (surcharge, pay type, delivery) and the list's item. */
    private static void pick(aMainNavActivity main, int opens, int item) {
        main.findViewById(opens).performClick();
        Host.run(200);
        // The list is found by walking the latest dialog's view tree, since these dialogs are not
        // read through an id.
        ListView list = listIn(dialog().getWindow().getDecorView());
        list.performItemClick(list.getChildAt(item), item, item);
    }

    private static ListView listIn(View view) {
        // Depth-first search that returns the first ListView found, or null if the tree has none.
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                ListView list = listIn(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        return null;
    }

    private static void drawer(aMainNavActivity main, int item) {
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(item, 0);
    }

    /** Taps the action bar's menu and the popup's item. */
    private static void menu(aMainNavActivity main, int item) {
        // Opens the home menu button's popup; its item list is taken from the latest PopupWindow
        // the application shows.
        Shadows.shadowOf(main).clickMenuItem(R.id.mnuMenuHome);
        ListView list = listIn(Shadows.shadowOf((Application) App.context()).getLatestPopupWindow().getContentView());
        Host.run(200);
        // Items are found by id, not position; if none matches, nothing is tapped.
        for (int i = 0; i < list.getCount(); i++)
            if (((MenuItem) list.getAdapter().getItem(i)).getItemId() == item) list.performItemClick(list.getChildAt(i), i, i);
    }

    /** The quit dialog, shown for the given time, answered. */
    private static void quit(aMainNavActivity main, int times, int button) {
        // times is the running count of quit dialogs shown so far; the latest one is the one
        // answered.
        List<AlertDialog> quit = dialogs(main.getString(R.string.Exit));
        assertEquals(times, quit.size());
        press(quit.get(times - 1), button);
    }

    /** The main screen comes to the front again. */
    static void resume(Activity main) {
        // Pausing then resuming makes the main screen run its resume work, as when it returns to
        // the front.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(main);
    }
}
