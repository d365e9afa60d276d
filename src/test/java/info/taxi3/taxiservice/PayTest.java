/*
 * Drives the app's pay screen under Robolectric against App.server. It covers card entry checks,
 * binding a card from the main screen, and paying an order with a saved or new card, including 3-D
 * Secure and server failures. Each test reaches the pay screen through the app's own navigation,
 * fills its fields, taps bPay and reads the next dialog through nextAnswer. The gateway set on
 * App.server decides each call's outcome: with none set the reply is the "not connected" refusal,
 * PayingBank pays, and UNREACHABLE throws so the server answers with an error. Bodies and call
 * counts are read back from App.server.requests() by posted and count.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;
import stubs.server.StubServer;

@RunWith(RobolectricTestRunner.class)
public class PayTest {
    /**
     * Account used for login; tests check it as account_id in the token request bodies.
     */
    static final String PHONE = "87011112233";

    /** A bank that pays every call (test code only: the stand-in's own gateway refuses), asking 3-D Secure first if told to. */
    static final class PayingBank implements StubServer.Gateway {
        /**
         * When true, each call is answered with a 3-D Secure step first, and payment completes
         * only after the confirm call.
         */
        final boolean asks3ds;
        PayingBank(boolean asks3ds) { this.asks3ds = asks3ds; }
        /**
         * Pays every call name and body, so any binding or charge succeeds.
         */
        public boolean pays(String call, Map<String, String> body) { return true; }
        public boolean asks3ds(String call, Map<String, String> body) { return asks3ds; }
    }

    /** A bank that can't be reached: the server answers with an error status. */
    static final StubServer.Gateway UNREACHABLE = (call, body) -> { throw new IllegalStateException("bank unreachable"); };

    /**
     * Set only by newCardScreen; payTypes reads it, so payTypes works only after newCardScreen has
     * run.
     */
    aMainNavActivity main;
    /**
     * The for-result start captured from main, needed to hand the pay screen's result back through
     * receiveResult.
     */
    ShadowActivity.IntentForResult opened;

    @Before
    public void reset() {
        // count and posted read App.server.requests(), so they depend on the state reset here.
        App.server.reset();
    }

    @Test
    public void addCardFromMainScreenRefusedUnpaidThenBound() throws Exception {
        aPayActivity pay = newCardScreen();
        assertEquals("НОВАЯ КАРТА", pay.getTitle().toString());
        fill(pay, "4242424242424242", "1240", "123");
        // The screen formats the raw input: "4242424242424242" shows as four groups of four, and
        // "1240" shows as "12/40".
        assertEquals("4242 4242 4242 4242|12/40", text(pay, R.id.etCardNumber) + "|" + text(pay, R.id.etCardDate));

        assertEquals("ВНИМАНИЕ: Платёж не проведён: платёжный сервис не подключён", agreeAndAnswer(pay));
        assertTrue(posted("cp_get_new_token").contains("\"account_id\":\"" + PHONE + "\""));
        // replaceFirst strips everything before the first '{', leaving only the JSON body of the
        // last cp_get_new_token request.
        String ccp = new JSONObject(posted("cp_get_new_token").replaceFirst("^[^{]*", "")).getString("ccp");
        // ccp is Base64. Decoded as UTF-8, it must begin with the merchant key prefix.
        assertTrue(new String(Base64.getDecoder().decode(ccp), "UTF-8").startsWith("pk_stand_in_merchant;"));   // made with the merchant's key

        App.server.setGateway(new PayingBank(false));
        assertEquals("ИНФО: Карта привязана", agreeAndAnswer(pay));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        assertTrue(Host.runUntil(pay::isFinishing, 2000));
        Intent result = Shadows.shadowOf(pay).getResultIntent();
        // NAMEACTIVITY tells the main screen which screen sent the result.
        assertEquals("PAYACTIVITY", result.getStringExtra("NAMEACTIVITY"));

        // Snapshot of the load count, so the wait below needs a fresh GetTokenCard.php call made
        // after the result arrives.
        long loads = count("GetTokenCard.php");
        Shadows.shadowOf(main).receiveResult(opened.intent, Activity.RESULT_OK, result);
        // ID 0 is the "add a card" entry (see newCardScreen), so an item with ID > 0 is a saved
        // card.
        assertTrue(Host.runUntil(() -> count("GetTokenCard.php") > loads && payTypes().stream().anyMatch(c -> c.getID() > 0), 8000));
    }

    @Test
    public void cardChecksRefuseBadNumberPastDateShortCvc() throws Exception {
        aPayActivity pay = newCardScreen();
        // Differs from the accepted number only in its last digit.
        fill(pay, "4242424242424241", "1240", "123");
        assertTrue(agreeAndToast(pay).contains(pay.getString(R.string.checkout_error_card_number)));
        // Month 01 of year 20, refused as the card date.
        fill(pay, "4242424242424242", "0120", "123");
        assertTrue(agreeAndToast(pay).contains(pay.getString(R.string.checkout_error_card_date)));
        // Two-digit CVC instead of three.
        fill(pay, "4242424242424242", "1240", "12");
        assertTrue(agreeAndToast(pay).contains(pay.getString(R.string.checkout_error_card_cvc)));
        assertEquals(0, count("cp_get_new_token"));
    }

    @Test
    public void newCardThreeDSecureConfirmedThroughPost3ds() throws Exception {
        // A bank asking 3-D Secure makes binding stop at a 3-D Secure dialog, whose positive
        // button sends cp_post3ds_new_token.
        App.server.setGateway(new PayingBank(true));
        aPayActivity pay = newCardScreen();
        fill(pay, "4242424242424242", "1240", "123");
        assertTrue(agreeAndAnswer(pay).startsWith("3-D Secure"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("ИНФО: Карта привязана", nextAnswer(ShadowDialog.getLatestDialog()));
        assertTrue(posted("cp_post3ds_new_token").contains("\"account_id\":\"" + PHONE + "\""));
    }

    @Test
    public void payOrderFromOrderScreenWithSavedCardNoAmountUnpaidThenPaid() throws Exception {
        App.loggedIn(PHONE, 1);
        App.server.setGateway(new PayingBank(false));
        // Posted directly while a paying bank is set, so the account gets a saved card without
        // going through the UI.
        call("/mapp/pay/cp_get_new_token.php", "{\"name\":\"AIGUL N\",\"account_id\":\"" + PHONE + "\",\"ccp\":\"card4242\"}");
        App.server.setGateway(null);
        int order = newOrder();
        aPayActivity pay = payScreen(order);
        // Saved cards come first, so position 0 is the card saved above.
        chooseCard(0);
        assertTrue(Host.screen(pay).contains("Карта: **** 4242"));
        pay.findViewById(R.id.bPay).performClick();
        // With no amount, the refusal shows on the screen itself and no dialog opens.
        assertTrue(Host.screen(pay).contains("Не указана сумма для оплаты"));

        setAmount(pay, "500");
        assertTrue(Host.screen(pay).contains("К оплате: 500₸"));
        pay.findViewById(R.id.bPay).performClick();
        assertEquals("ВНИМАНИЕ: Платёж не проведён: платёжный сервис не подключён", nextAnswer(ShadowDialog.getLatestDialog()));
        String sent = posted("cp_charge");
        // amount is a JSON number, invoice_id is the order id, and the token is not 0. The
        // new-card test below sends token 0.
        assertTrue(sent, sent.contains("\"amount\":500") && sent.contains("\"invoice_id\":" + order) && !sent.contains("\"token\":0"));

        App.server.setGateway(new PayingBank(false));
        // The same screen retries the charge on a second tap.
        pay.findViewById(R.id.bPay).performClick();
        assertEquals("ИНФО: Заказ № " + order + " оплачен: 500 ₸", nextAnswer(ShadowDialog.getLatestDialog()));
    }

    @Test
    public void payOrderWithNewCardThreeDSecureConfirmedThroughPost3ds() throws Exception {
        App.loggedIn(PHONE, 1);
        App.server.setGateway(new PayingBank(true));
        int order = newOrder();
        aPayActivity pay = payScreen(order);
        // No card is saved in this test, so position 0 is expected to be "Новая карта", whose
        // fields are filled next.
        chooseCard(0);
        fill(pay, "4242424242424242", "1240", "123");
        setAmount(pay, "700");
        App.server.setGateway(UNREACHABLE);
        assertTrue(failsShown(pay, "cp_charge", () -> pay.findViewById(R.id.bPay).performClick()));

        App.server.setGateway(new PayingBank(true));
        pay.findViewById(R.id.bPay).performClick();
        assertTrue(nextAnswer(ShadowDialog.getLatestDialog()).startsWith("3-D Secure"));
        App.server.setGateway(UNREACHABLE);
        assertTrue(failsShown(pay, "cp_post3ds", () -> ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick()));

        // After a failed confirm the flow restarts from bPay, and a new 3-D Secure step is needed.
        App.server.setGateway(new PayingBank(true));
        pay.findViewById(R.id.bPay).performClick();
        assertTrue(nextAnswer(ShadowDialog.getLatestDialog()).startsWith("3-D Secure"));
        // Token 0 marks a charge made with a new card.
        assertTrue(posted("cp_charge").contains("\"token\":0"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("ИНФО: Заказ № " + order + " оплачен: 700 ₸", nextAnswer(ShadowDialog.getLatestDialog()));
        assertTrue(posted("cp_post3ds").contains("\"invoice_id\":" + order));
    }

    // ---- the app's own paths

    /** An order made on the stand-in server as the main screen makes it; its id. */
    private static int newOrder() throws Exception {
        // json is null, so call sends a plain GET. Only the two addresses need URL encoding.
        String reply = call("/mapp/CreateOrderUnion.php?phone=" + PHONE + "&address=" + URLEncoder.encode("Ленина 1", "UTF-8")
                + "&addressdest=" + URLEncoder.encode("Мира 5", "UTF-8") + "&total_cost=900&order_params=&comment=&customer=A&idtoken=-1", null);
        // The order id is read from the second element of the reply's data array.
        return new JSONObject(reply).getJSONArray("data").getJSONObject(1).getInt("idorder");
    }

    /** The orders list opened for the order, its screen, the pay item: the pay screen with its cards loaded. */
    private static aPayActivity payScreen(int order) {
        // The orders list is opened for the order, and App.reach carries on until the order screen
        // shows.
        aOrderActivity screen = App.reach(Host.start(new Intent(App.context(), aOrdersListActivity.class).putExtra("MYIDORDER", order)),
                aOrderActivity.class);
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuPayOrder));
        Intent next = Shadows.shadowOf(screen).getNextStartedActivity();
        assertEquals("PAY", next.getStringExtra("REASON"));
        aPayActivity pay = (aPayActivity) Host.start(next);
        // The pay screen loads the merchant, then shows the card choice. String.valueOf keeps a
        // null title from throwing while waiting.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && count("GetMerchant.php") > 0
                && "Выбор карты".equals(String.valueOf(Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle())), 8000));
        return pay;
    }

    /** "Выбор карты": the item at the position (saved cards first, then "Новая карта"). */
    private static void chooseCard(int position) {
        Shadows.shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(position);
        // Gives the pay screen 200 ms to apply the choice.
        Host.run(200);
    }

    /** The pay screen's menu item, then "Указать сумму" in its popup, the amount typed and OK. */
    private static void setAmount(aPayActivity pay, String amount) {
        pay.onOptionsItemSelected(new RoboMenuItem(R.id.mnuMenuPay));
        ListView items = (ListView) Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        int i = 0;
        while (((MenuItem) items.getAdapter().getItem(i)).getItemId() != R.id.mnuSetCost) i++;
        items.performItemClick(null, i, i);
        // The amount prompt is an androidx AlertDialog, unlike the platform dialogs cast
        // elsewhere.
        Dialog prompt = ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.input_text)).setText(amount);
        ((androidx.appcompat.app.AlertDialog) prompt).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.run(200);
    }

    private static String call(String path, String json) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + new cMainSettings(App.context()).IP_ADDRESS() + path).openConnection();
        // Writing to the output stream makes HttpURLConnection send a POST. Without a body the
        // request stays a GET.
        if (json != null) {
            c.setDoOutput(true);
            c.getOutputStream().write(json.getBytes("UTF-8"));
        }
        // getInputStream throws on an error status, so a failing server reply fails the caller.
        return new String(c.getInputStream().readAllBytes(), "UTF-8");
    }

    /** Main screen, pay type "add a card": the pay screen it opens for a result. */
    private aPayActivity newCardScreen() throws Exception {
        App.loggedIn(PHONE, 1);
        main = App.reach(App.launch(), aMainNavActivity.class);
        // Waits until the main screen has filled its pay types.
        assertTrue(Host.runUntil(() -> payTypes().size() > 0, 8000));
        main.findViewById(R.id.llSelectTypePay).performClick();
        Dialog types = ShadowDialog.getLatestDialog();
        // The dialog's list is the first child of its content view.
        ListView list = (ListView) ((ViewGroup) types.findViewById(android.R.id.content)).getChildAt(0);
        int add = 0;
        while (((cCreditCard) list.getAdapter().getItem(add)).getID() != 0) add++;
        list.performItemClick(null, add, add);
        // Kept in the field, so the first test can return the pay screen's result to main.
        opened = Shadows.shadowOf(main).getNextStartedActivityForResult();
        assertEquals("NEWCARD", opened.intent.getStringExtra("REASON"));
        aPayActivity pay = (aPayActivity) Host.start(opened.intent);
        // The result of this wait is ignored; the extra 300 ms below lets the screen settle.
        Host.runUntil(() -> count("GetMerchant.php") > 0, 5000);
        Host.run(300);
        return pay;
    }

    /** The tap's call fails at the server: the spinner goes and the failure is shown. */
    private static boolean failsShown(aPayActivity pay, String call, Runnable tap) {
        // ".php" is appended so "cp_post3ds" does not count "cp_post3ds_new_token.php" requests.
        long before = count(call + ".php");
        tap.run();
        // All three conditions must hold: a new request for the call, pbPayForm gone, and a toast
        // naming the call's full URL. The two spaces come from Host.screen, which writes "toast:"
        // and then each text as two spaces plus the text.
        return Host.runUntil(() -> count(call + ".php") > before && pay.findViewById(R.id.pbPayForm).getVisibility() == View.GONE
                && Host.screen(pay).contains("toast:  http://" + new cMainSettings(App.context()).IP_ADDRESS() + "/mapp/pay/" + call + ".php"), 5000);
    }

    /** The pay types the main screen lists. */
    private List<cCreditCard> payTypes() {
        List<cCreditCard> l = new ArrayList<>();
        for (int i = 0; i < main.creditCardsAdapter.getCount(); i++) l.add(main.creditCardsAdapter.getItem(i));
        return l;
    }

    private static void fill(aPayActivity pay, String number, String date, String cvc) {
        ((EditText) pay.findViewById(R.id.etCardNumber)).setText(number);
        ((EditText) pay.findViewById(R.id.etCardDate)).setText(date);
        ((EditText) pay.findViewById(R.id.etCardCVC)).setText(cvc);
        ((EditText) pay.findViewById(R.id.etCardHolderName)).setText("AIGUL N");
    }

    private static String text(Activity a, int id) {
        return ((EditText) a.findViewById(id)).getText().toString();
    }

    /** bPay, then "Да" in the agreement dialog. */
    private static Dialog agree(aPayActivity pay) {
        pay.findViewById(R.id.bPay).performClick();
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return ask;
    }

    private static String agreeAndAnswer(aPayActivity pay) {
        return nextAnswer(agree(pay));
    }

    private static String agreeAndToast(aPayActivity pay) {
        agree(pay);
        Host.run(300);
        // The toast is read as part of Host.screen's text.
        return Host.screen(pay);
    }

    /** The next dialog the app shows after the given one: "title: message". */
    private static String nextAnswer(Dialog before) {
        // Waits up to 8 s for a showing dialog other than the given one. Without this, the check
        // would read the old dialog.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing(), 8000));
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        // For example "ИНФО: Карта привязана".
        return Shadows.shadowOf(d).getTitle() + ": " + Shadows.shadowOf(d).getMessage();
    }

    private static long count(String call) {
        // Matches "/" plus the name anywhere, so without a ".php" suffix a name also counts longer
        // calls that begin with it.
        return App.server.requests().stream().filter(r -> r.contains("/" + call)).count();
    }

    private static String posted(String call) {
        // The space after ".php" ends the name, so "cp_post3ds" can't match
        // "cp_post3ds_new_token.php". reduce keeps the last match, and an empty string means none
        // was made.
        return App.server.requests().stream().filter(r -> r.contains("/mapp/pay/" + call + ".php ")).reduce((a, b) -> b).orElse("");
    }
}
