/*
 * Exercises order templates: saving the main screen's route with a stop as a template, using one
 * to fill and price the route, deleting one, and the launcher shortcuts built from them. Before
 * each test the server is reset and the user logged in. Templates are seeded straight on the
 * server with GET SaveOrderTemplate.php, while screens are reached through the app's own menus.
 * Results passed between screens are delivered by hand with receiveResult, because the main screen
 * starts the address and templates screens for a result. Checks read screen texts from Host.screen
 * and the requests App.server recorded.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class TemplatesTest {
    private static final String PHONE = "87015550101";

    @Before
    public void reset() throws Exception {
        App.server.reset();
        App.loggedIn(PHONE, 1);
    }

    @Test
    public void saveFormWithStopAsTemplate() {
        aMainNavActivity main = mainScreen();
        point(main, 0, "ул. Абая", "10");
        point(main, 1, "ул. Мира", "5");
        ((ListView) main.findViewById(R.id.lvSelectedAddress)).getChildAt(1).findViewById(R.id.btnAdd).performClick();
        answerAddress(main, "ул. Пушкина", "7");
        popup(main, R.id.MENU_ADD_TO_TEMPLATE_ID);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_text)).setText("Работа");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.screen(main).contains("Шаблон «Работа» сохранён"), 5000));
        // "&stop2=&" pins stop2 as sent empty.
        assertTrue(App.server.requests().stream().anyMatch(r -> r.contains("/SaveOrderTemplate.php?name_template=Работа&phone=" + PHONE)
                && r.contains("&address=ул. Абая, 10&addressdest=ул. Пушкина, 7") && r.contains("&stop1=ул. Мира, 5&stop2=&")));
    }

    @Test
    public void useTemplateWithStopFillsRouteAndPricesIt() throws Exception {
        // The template has a stop and a comment, so the check covers both reaching the main
        // screen.
        seed("Работа", "ул. Абая, 10", "ул. Мира, 5", "ул. Пушкина, 7", "у шлагбаума");
        aMainNavActivity main = mainScreen();
        IntentForResult opened = openTemplates(main);
        Activity list = templates(opened.intent);
        assertTrue(Host.screen(list).contains("Работа"));
        // Row 1 of the first template's menu is "Использовать шаблон". It finishes the list with a
        // result.
        templateMenu(list, 0, 1);
        assertTrue(list.isFinishing());
        // The list's result code and intent go back to main, as Android would deliver them.
        Shadows.shadowOf(main).receiveResult(opened.intent, Shadows.shadowOf(list).getResultCode(), Shadows.shadowOf(list).getResultIntent());
        // A price ending in ₸ shows that the route was priced after it was filled.
        assertTrue(Host.runUntil(() -> ((TextView) main.findViewById(R.id.btnCost)).getText().toString().endsWith("₸"), 5000));
        String screen = Host.screen(main);
        assertTrue(screen, screen.contains("ул. Абая, 10") && screen.contains("ул. Мира, 5") && screen.contains("ул. Пушкина, 7")
                && screen.contains("у шлагбаума"));
        // The routing request must carry the template's stop as stop1.
        assertTrue(App.server.requests().stream().anyMatch(r -> r.contains("/AnalizeRouteUnion.php") && r.contains("&stop1=ул. Мира, 5*&")));
    }

    @Test
    public void deleteTemplateAndServerRefusingIt() throws Exception {
        seed("Работа", "ул. Абая, 10", "", "ул. Мира, 5", "");
        String gone = seed("Дом", "ул. Мира, 5", "", "ул. Абая, 10", "");
        Activity list = templates(openTemplates(mainScreen()).intent);
        // Row 0 of the menu is "Удалить шаблон".
        templateMenu(list, 0, 0);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.screen(list).contains("Шаблон удален"), 5000));
        assertEquals(1, ((ListView) list.findViewById(R.id.lvTemplates)).getAdapter().getCount());

        get("/RemoveOrderTemplate.php?id=" + gone);   // removed meanwhile from another phone
        // The test expects this remaining row to be the one just removed on the server, so the
        // app's delete is refused and the row stays.
        templateMenu(list, 0, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(Host.runUntil(() -> Host.screen(list).contains("Ошибка удаления шаблона"), 5000));
        assertEquals(1, ((ListView) list.findViewById(R.id.lvTemplates)).getAdapter().getCount());
    }

    @Test
    public void emptyTemplateListAndShortcutsWithoutTemplates() {
        aMainNavActivity main = mainScreen();
        // With no templates, only the three fixed shortcuts are published.
        assertEquals(Set.of("Мой заказ", "Новый заказ", "Поделиться"), labels());
        Activity list = templates(openTemplates(main).intent);
        assertTrue(Host.screen(list).contains("Шаблонов нет"));
    }

    @Test
    public void shortcutsOrderFromTemplateAndShare() throws Exception {
        // Three templates are seeded, but the expected set below holds shortcuts for only Работа
        // and Дом.
        String id = seed("Работа", "ул. Абая, 10", "ул. Мира, 5", "ул. Пушкина, 7", "");
        seed("Дом", "ул. Мира, 5", "", "ул. Абая, 10", "");
        seed("Вокзал", "ул. Мира, 5", "", "Железнодорожный вокзал", "");
        mainScreen();
        assertEquals(Set.of("Мой заказ", "Новый заказ", "Заказ Работа", "Заказ Дом", "Поделиться"), labels());

        // The share shortcut starts a chooser wrapping ACTION_SEND and finishes itself.
        Activity share = Host.start(shortcut("shortcut_share"));
        Intent chooser = Shadows.shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(Intent.ACTION_SEND, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        assertTrue(share.isFinishing());

        // A template shortcut's id is "shortcut_create_order_tmp_" plus the id seed returned.
        // Starting it places the order straight away and then finishes.
        Activity shortcut = Host.start(shortcut("shortcut_create_order_tmp_" + id));
        assertTrue(Host.runUntil(() -> Host.screen(shortcut).contains("Ваш заказ принят"), 5000));
        assertTrue(shortcut.isFinishing());
        assertTrue(App.server.requests().stream().anyMatch(r -> r.contains("/CreateOrderUnion.php?phone=" + PHONE)
                && r.contains("&address=ул. Абая, 10&addressdest=ул. Пушкина, 7") && r.contains("&stop1=ул. Мира, 5&")));
    }

    private static aMainNavActivity mainScreen() {
        aMainNavActivity main = App.reach(App.launch(), aMainNavActivity.class);
        // Waits up to 8 s for the templates load, then 300 ms more for the screen to settle.
        Host.runUntil(() -> App.server.requests().stream().anyMatch(r -> r.contains("/GetOrderTemplates.php")), 8000);
        Host.run(300);
        return main;
    }

    /** A template saved on the server, as another phone of this user would save it; its id. */
    private static String seed(String name, String from, String stop1, String to, String comment) throws Exception {
        String reply = get("/SaveOrderTemplate.php?name_template=" + enc(name) + "&phone=" + PHONE + "&order_params=&total_cost=0&comment="
                + enc(comment) + "&address=" + enc(from) + "&addressdest=" + enc(to) + "&customer=&stop1=" + enc(stop1) + "&stop2=&stop3=");
        // The greedy ".*" picks the digits after the last "id": in the reply. If there is no
        // match, the reply comes back unchanged.
        return reply.replaceAll(".*\"id\":(\\d+).*", "$1");
    }

    private static String get(String call) throws Exception {
        // Prefixes "/mapp" and closes the stream when done. Without a body this is always a GET.
        try (InputStream in = new URL("http://" + new cMainSettings(App.context()).IP_ADDRESS() + "/mapp" + call).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    /** Taps a route row and hands back what the address screen returns for a street address. */
    private static void point(aMainNavActivity main, int row, String street, String house) {
        ListView route = main.findViewById(R.id.lvSelectedAddress);
        // The row's click starts the address screen for a result, which answerAddress then
        // answers.
        route.performItemClick(null, row, 0);
        answerAddress(main, street, house);
    }

    private static void answerAddress(aMainNavActivity main, String street, String house) {
        IntentForResult opened = Shadows.shadowOf(main).getNextStartedActivityForResult();
        // DIRECTION is copied from the request so the reply applies to the point that asked.
        // NAMEACTIVITY "ADDRESS" tells main which screen answered.
        Intent data = new Intent().putExtra("NAME", street).putExtra("STREET", street).putExtra("HOUSE", house)
                .putExtra("PORCH", "").putExtra("COMMENT", "").putExtra("LAT", 0.).putExtra("LON", 0.)
                .putExtra("DIRECTION", opened.intent.getStringExtra("DIRECTION")).putExtra("TYPEADDRESS", "street")
                .putExtra("NAMEACTIVITY", "ADDRESS");
        Shadows.shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, data);
        Host.run(300);
    }

    /** Opens the templates popup of the action bar and taps the item with the given id. */
    private static void popup(aMainNavActivity main, int itemId) {
        // Opens the templates popup. The loop below taps every item whose id matches.
        Shadows.shadowOf(main).clickMenuItem(R.id.mnuMenuTemplateHome);
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == itemId) items.performItemClick(null, i, 0);
        Host.run(200);
    }

    /** "Мои шаблоны" of the templates popup: the intent the main screen starts for a result. */
    private static IntentForResult openTemplates(aMainNavActivity main) {
        popup(main, R.id.MENU_MY_TEMPLATE_ID);
        return Shadows.shadowOf(main).getNextStartedActivityForResult();
    }

    /** Starts the templates screen with the given intent and waits for its list (or its "none" line). */
    private static Activity templates(Intent intent) {
        Activity list = Host.start(intent);
        // Returns after 5 s even if neither the list nor the "none" line appeared.
        Host.runUntil(() -> ((ListView) list.findViewById(R.id.lvTemplates)).getCount() > 0
                || list.findViewById(R.id.tvNoDataOrderTemplate).getVisibility() == View.VISIBLE, 5000);
        return list;
    }

    /** Taps a template, then a row of the menu that the dialog shows. */
    private static void templateMenu(Activity list, int template, int row) {
        ((ListView) list.findViewById(R.id.lvTemplates)).performItemClick(null, template, 0);
        ListView menu = (ListView) ((ViewGroup) ShadowDialog.getLatestDialog().findViewById(android.R.id.content)).getChildAt(0);
        // The menu must hold delete at row 0 and use at row 1, the row numbers the tests pass.
        assertEquals("Удалить шаблон", ((cBasicMenu) menu.getItemAtPosition(0)).getTitle());
        assertEquals("Использовать шаблон", ((cBasicMenu) menu.getItemAtPosition(1)).getTitle());
        menu.performItemClick(null, row, row);
        Host.run(200);
    }

    private static Set<String> labels() {
        // Collected as a set, so the order of published shortcuts doesn't matter.
        return App.context().getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .map(s -> s.getShortLabel().toString()).collect(Collectors.toSet());
    }

    /** The intent of a published shortcut, as the launcher starts it. */
    private static Intent shortcut(String id) {
        // orElseThrow fails the test if no shortcut has that id.
        ShortcutInfo info = App.context().getSystemService(ShortcutManager.class).getDynamicShortcuts().stream()
                .filter(s -> s.getId().equals(id)).findFirst().orElseThrow();
        return info.getIntent();
    }
}
