/*
 * Robolectric tests that drive the news list, the app-rating screen and driver registration
 * through their screens, then check what the user sees, the shared preferences, and the requests
 * logged by App.server. Most tests log in with a phone and a city, launch the app, reach
 * aMainNavActivity and open a drawer item through drawer or open. The rating tests instead preset
 * the start counter so that the launch shows the rating prompt. Dialogs and later screens appear
 * asynchronously, so the tests wait for them with Host.runUntil and the dialog helper. The button
 * helper idles the main looper after each click so that the click has taken effect before the next
 * assertion.
 */
package info.taxi3.taxiservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import stubs.host.Host;

@RunWith(RobolectricTestRunner.class)
public class NewsRatingDriverTest {

    /**
     * Runs before every test, so the requests() lookups below are made after App.server.reset()
     * rather than against an earlier test's state.
     */
    @Before
    public void reset() {
        App.server.reset();
    }

    @Test
    public void newsListsTitlesAndShowsTappedItem() throws Exception {
        aNewsActivity news = drawer(1, R.id.nav_news, aNewsActivity.class);
        ListView list = news.findViewById(R.id.lvNews);
        // The list fills asynchronously, so this waits up to 5000 ms; in city 1 it ends with three
        // titles.
        assertTrue(Host.runUntil(() -> list.getCount() == 3, 5000));
        assertEquals("Доставка покупок", list.getItemAtPosition(1));

        // Tapping row 1 shows a dialog with that item's text and logs GetNew.php with newsNum=1,
        // so the number sent matches the tapped position here.
        Shadows.shadowOf(list).performItemClick(1);
        dialog("Водитель купит продукты");
        assertTrue(App.server.requests().contains("203.0.113.2 /mapp/GetNew.php?newsNum=1"));
    }

    @Test
    public void newsListStaysEmptyWhenCityHasNoNews() throws Exception {
        aNewsActivity news = drawer(2, R.id.nav_news, aNewsActivity.class);
        // Waits only until the GetNews.php request is logged, then runs 500 ms more so its answer
        // is handled before the empty count and the hidden progress bar are checked.
        assertTrue(Host.runUntil(() -> App.server.requests().contains("203.0.113.1 /mapp/GetNews.php"), 5000));
        Host.run(500);
        assertEquals(0, ((ListView) news.findViewById(R.id.lvNews)).getCount());
        assertEquals(View.GONE, news.findViewById(R.id.pbNews).getVisibility());
    }

    @Test
    public void ratingFromPromptSendsStarsAndTextAndOpensStore() throws Exception {
        // The prompt's positive button leads from the main screen to aRatingActivity.
        aRatingActivity rating = App.reach(answerPrompt(ratingPrompt()), aRatingActivity.class);
        rating.findViewById(R.id.btnSetRatingPM).performClick();
        assertEquals("market://details?id=info.taxi3.taxiservice", Shadows.shadowOf(rating).getNextStartedActivity().getDataString());

        ((RatingBar) rating.findViewById(R.id.rbRating)).setRating(4);
        ((EditText) rating.findViewById(R.id.etRating)).setText("Быстро и вежливо");
        // Sending logs addreview.php with the stars as the float 4.0 and the review text, then
        // getrating.php, and stores MYREVIEW=1 before the screen finishes.
        rating.findViewById(R.id.btnSetRating).performClick();
        assertTrue(Host.runUntil(() -> Host.screen(rating).contains("Благодарим за Вашу оценку!"), 5000));
        assertTrue(App.server.requests().contains(
                "203.0.113.2 /mapp/addreview.php?phone_number=87011112233&rating=4.0&review=Быстро и вежливо"));
        assertTrue(App.server.requests().contains("203.0.113.2 /mapp/getrating.php?phone_number=87011112233"));
        assertEquals(1, prefs().getInt("MYREVIEW", 0));
        assertTrue(rating.isFinishing());
    }

    @Test
    public void ratingWithoutPhoneInProfileIsNotSent() throws Exception {
        // The main screen showing the prompt is kept, so the profile can be changed first and the
        // prompt answered afterwards.
        Activity main = ratingPrompt();
        aProfileActivity profile = open(main, R.id.nav_settings, aProfileActivity.class);
        ((EditText) profile.findViewById(R.id.etProfilePhone)).setText("");
        profile.findViewById(R.id.btnProfileSave).performClick();

        aRatingActivity rating = App.reach(answerPrompt(main), aRatingActivity.class);
        ((RatingBar) rating.findViewById(R.id.rbRating)).setRating(5);
        rating.findViewById(R.id.btnSetRating).performClick();
        // Gives any request 500 ms to be logged, so the absence of addreview.php below is
        // meaningful.
        Host.run(500);
        assertTrue(Host.screen(rating).contains("В Вашем профиле не указан номер телефона."));
        assertFalse(App.server.requests().stream().anyMatch(r -> r.contains("/addreview.php")));
        assertEquals(0, prefs().getInt("MYREVIEW", 0));
    }

    @Test
    public void driverRegistrationSendsDataAndOffersDownload() throws Exception {
        aDrvAgreement agreement = drawer(1, R.id.nav_drv_registration, aDrvAgreement.class);
        // Waits until tvCarAttributes is shown before typing into the form.
        assertTrue(Host.runUntil(() -> agreement.findViewById(R.id.tvCarAttributes).isShown(), 5000));
        fill(agreement, R.id.etDrvFam, "Ахметов", R.id.etDrvName, "Серик", R.id.etDrvSecondName, "Болатович",
                R.id.etDrvPhone, "87051234567", R.id.etCarMark, "Toyota", R.id.etCarModel, "Camry",
                R.id.etCarColor, "белый", R.id.etCarYear, "2018", R.id.etCarGosNumber, "123ABC15");
        agreement.findViewById(R.id.tvCarAttributes).performClick();
        // The attribute picker is found as the first androidx AlertDialog among the shown dialogs;
        // get() throws if there is none.
        androidx.appcompat.app.AlertDialog equipped = (androidx.appcompat.app.AlertDialog) ShadowDialog.getShownDialogs()
                .stream().filter(d -> d instanceof androidx.appcompat.app.AlertDialog).findFirst().get();
        // Checking positions 0 and 3 turns into the text "Детское кресло; Кондиционер" and, in the
        // request below, into idattributes=1;4.
        equipped.getListView().performItemClick(null, 0, 0);
        equipped.getListView().performItemClick(null, 3, 3);
        button(equipped, DialogInterface.BUTTON_POSITIVE);

        aDrvResult result = next(agreement);
        ListView list = result.findViewById(R.id.lvResult);
        // Result rows carry a two-space indent: row 1 is the full name, row 4 the car, and row 8
        // the chosen attributes.
        assertEquals("  Ахметов Серик Болатович", list.getItemAtPosition(1));
        assertEquals("  Toyota Camry", list.getItemAtPosition(4));
        assertEquals("  Детское кресло; Кондиционер", list.getItemAtPosition(8));

        result.findViewById(R.id.btnResultNext).performClick();
        Dialog done = dialog("Заявка принята. Скачайте приложение для водителей.");
        assertTrue(App.server.requests().contains("203.0.113.2 /mapp/TM_DriverRegistration.php?fio=Ахметов Серик Болатович"
                + "&phone=87051234567&carmark=Toyota&carmodel=Camry&carcolor=белый&caryear=2018&carnumber=123ABC15"
                + "&attributes=Детское кресло; Кондиционер&idattributes=1;4&service=1"));
        // The neutral button of the confirmation dialog opens the driver app's download link.
        button(done, DialogInterface.BUTTON_NEUTRAL);
        assertEquals("http://example.com/driver-app", Shadows.shadowOf(result).getNextStartedActivity().getDataString());
        closes(agreement, result);
    }

    @Test
    public void driverRegistrationRefusedByServerShowsItsMessage() throws Exception {
        aDrvAgreement agreement = drawer(1, R.id.nav_drv_registration, aDrvAgreement.class);
        // Only surname, name and phone are filled, so the server refuses, and its message becomes
        // the dialog text.
        fill(agreement, R.id.etDrvFam, "Ахметов", R.id.etDrvName, "Серик", R.id.etDrvPhone, "87051234567");
        aDrvResult result = next(agreement);
        result.findViewById(R.id.btnResultNext).performClick();
        button(dialog("Укажите ФИО, телефон, марку и госномер автомобиля."), DialogInterface.BUTTON_NEUTRAL);
        assertEquals(null, Shadows.shadowOf(result).getNextStartedActivity());
        closes(agreement, result);
    }

    /** Opens a drawer item of the main screen, reached from the app's start, logged in in the city. */
    private static <T extends Activity> T drawer(int city, int item, Class<T> type) throws Exception {
        // Logs in with this phone in the given city before launching, so the main screen starts
        // logged in.
        App.loggedIn("87011112233", city);
        return open(App.reach(App.launch(), aMainNavActivity.class), item, type);
    }

    /**
     * Calls onNavigationItemSelected directly with the menu item instead of tapping the drawer,
     * then waits for the activity it starts.
     */
    private static <T extends Activity> T open(Activity main, int item, Class<T> type) {
        NavigationView nav = main.findViewById(R.id.nav_view);
        ((aMainNavActivity) main).onNavigationItemSelected(nav.getMenu().findItem(item));
        return App.reach(main, type);
    }

    /** The main screen as the fifth start shows it, with its rating prompt (four starts counted before). */
    private static Activity ratingPrompt() throws Exception {
        App.loggedIn("87011112233", 1);
        // commit() writes synchronously, so the count of four is stored before the launch reads it
        // and shows the prompt.
        prefs().edit().putInt("COUNTSTARTS", 4).commit();
        return App.reach(App.launch(), aMainNavActivity.class);
    }

    private static Activity answerPrompt(Activity main) {
        button(dialog("Вы можете оценить приложение"), DialogInterface.BUTTON_POSITIVE);
        return main;
    }

    private static android.content.SharedPreferences prefs() {
        return App.context().getSharedPreferences("MYSHAREDPREF", Context.MODE_PRIVATE);
    }

    /**
     * Takes the arguments in pairs, an Integer view id followed by its String text; an odd count
     * fails on i + 1, and other types fail the casts.
     */
    private static void fill(Activity screen, Object... idsAndTexts) {
        for (int i = 0; i < idsAndTexts.length; i += 2)
            ((EditText) screen.findViewById((Integer) idsAndTexts[i])).setText((String) idsAndTexts[i + 1]);
    }

    /** Next on the agreement: aDrvResult, started for its result. */
    private static aDrvResult next(aDrvAgreement agreement) {
        agreement.findViewById(R.id.btnDrvNext).performClick();
        return App.reach(agreement, aDrvResult.class);
    }

    /** aDrvResult's FINISH handed back closes the agreement too. */
    private static void closes(aDrvAgreement agreement, aDrvResult result) {
        assertTrue(result.isFinishing());
        Intent back = Shadows.shadowOf(result).getResultIntent();
        // Robolectric does not pass results back by itself, so the finished result's intent is
        // handed to the agreement here.
        Shadows.shadowOf(agreement).receiveResult(result.getIntent(), Activity.RESULT_OK, back);
        assertTrue(agreement.isFinishing());
    }

    private static void button(Dialog d, int which) {
        (d instanceof android.app.AlertDialog ? ((android.app.AlertDialog) d).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) d).getButton(which)).performClick();
        Shadows.shadowOf(Looper.getMainLooper()).idle();   // the dialog hands the click on through its handler
    }

    /** The shown dialog whose message starts with the text, waited for. */
    private static Dialog dialog(String text) {
        // A one-element array lets the lambda store the match, since a local captured by a lambda
        // cannot be reassigned.
        Dialog[] found = new Dialog[1];
        // The text doubles as the assertion message, so a timed-out wait names the dialog it
        // expected.
        assertTrue(text, Host.runUntil(() -> (found[0] = ShadowDialog.getShownDialogs().stream()
                .filter(d -> d.isShowing() && message(d).startsWith(text)).findFirst().orElse(null)) != null, 5000));
        return found[0];
    }

    private static String message(Dialog d) {
        TextView m = d.findViewById(android.R.id.message);
        // A dialog without a message view counts as "", so only an empty prefix can match it.
        return m == null ? "" : m.getText().toString();
    }
}
