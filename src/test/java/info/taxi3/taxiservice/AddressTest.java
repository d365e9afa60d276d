/*
 * Robolectric tests of the address screen opened from the main screen, using helpers from
 * MainScreenTest and the server held by App. The first test checks that street search waits for
 * three letters and the field's pause, then picks a result, adds house and porch, and checks the
 * returned extras and the route text; it also picks a named point. The second saves three
 * addresses, checks the saved list, loads one into the fields, and removes rows with two swipes
 * and a long press, checking each removal request's id.
 */
package info.taxi3.taxiservice;

import static info.taxi3.taxiservice.MainScreenTest.address;
import static info.taxi3.taxiservice.MainScreenTest.addressScreen;
import static info.taxi3.taxiservice.MainScreenTest.back;
import static info.taxi3.taxiservice.MainScreenTest.count;
import static info.taxi3.taxiservice.MainScreenTest.last;
import static info.taxi3.taxiservice.MainScreenTest.search;
import static info.taxi3.taxiservice.MainScreenTest.start;
import static info.taxi3.taxiservice.MainScreenTest.tapRow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import stubs.host.Host;

/**
 * The Robolectric runner lets the activities and views run on the JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AddressTest {

    @Before
    public void reset() {
        // Resetting the server before each test lets request counts and saved ids start from the
        // same state every time.
        App.server.reset();
    }

    @Test
    public void streetWithHouseOrPointFoundBySearchGoesBackToTheRoute() throws Exception {
        aMainNavActivity main = start();
        aMapsAndAddressActivity screen = addressScreen(main, () -> tapRow(main, 0));
        ((EditText) screen.findViewById(R.id.etStreet)).setText("Аб");
        // Waits longer than the 800 ms search pause, so a zero count shows two letters are ignored
        // rather than that the wait was short.
        Host.run(1500);
        assertEquals(0, count("getaddresses"));   // fewer than 3 letters: no search

        cDelayAutoCompleteTextView field = screen.findViewById(R.id.etStreet);
        field.setText("Абая");
        // Moving the main looper's clock on by 800 ms fires the delayed search.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));   // the field's pause: the search starts
        // Polls for up to 3 s until the request reaches the server.
        for (long end = System.currentTimeMillis() + 3000; count("getaddresses") == 0 && System.currentTimeMillis() < end; ) Thread.sleep(20);
        Thread.sleep(300);   // the answer is in; the list the UI shows changes on the UI thread only
        // Right after the answer the adapter is still empty; runUntil then lets the UI thread fill
        // it with the 2 results.
        assertEquals(0, field.getAdapter().getCount());
        assertTrue(Host.runUntil(() -> field.getAdapter().getCount() == 2, 3000));

        // Searches again through the helper and takes result 0; the last address request must
        // carry the typed filter.
        search(screen, "Абая", 0);
        assertTrue(last("getaddresses").endsWith("/mapp/getaddresses.php?filter=Абая"));
        // Choosing a street shows the house block, so the house and porch can be entered.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.llHoumeAddress).getVisibility());
        ((EditText) screen.findViewById(R.id.etHouse)).setText("5");
        ((EditText) screen.findViewById(R.id.etPorch)).setText("2");
        screen.findViewById(R.id.btnAddressOkImg).performClick();
        Intent street = Shadows.shadowOf(screen).getResultIntent();
        // Row 0 of the route is the start, so the extras say FROM with type street and the entered
        // house 5 and porch 2.
        assertEquals("ADDRESS FROM street ул. Абая 5 2", String.join(" ", street.getStringExtra("NAMEACTIVITY"), street.getStringExtra("DIRECTION"),
                street.getStringExtra("TYPEADDRESS"), street.getStringExtra("STREET"), street.getStringExtra("HOUSE"), street.getStringExtra("PORCH")));
        back(main, screen);
        // The main screen shows the street, then house and porch, on two indented lines.
        assertTrue(Host.screen(main).contains("  ул. Абая\n  дом 5, подъезд 2\n"));

        // Row 1 is the destination, so the result says TO; a point found with no house carries
        // NAME instead of street and house.
        screen = address(main, () -> tapRow(main, 1), "вокзал", null);
        Intent point = Shadows.shadowOf(screen).getResultIntent();
        assertEquals("TO point Железнодорожный вокзал", String.join(" ", point.getStringExtra("DIRECTION"),
                point.getStringExtra("TYPEADDRESS"), point.getStringExtra("NAME")));
        assertTrue(Host.screen(main).contains("  Железнодорожный вокзал\n  привокзальная площадь\n"));
    }

    @Test
    public void confirmedAddressIsSavedListedPickedAndDeleted() {
        aMainNavActivity main = start();
        // The first save sees cnt=0 and min_id=0; the next two see cnt 1 and 2 with min_id 101.
        // The removal requests below show the ids are 101 for Абая, 102 for Жамбыла and 103 for
        // Букетова.
        address(main, () -> tapRow(main, 0), "Абая", "5");
        assertTrue(Host.runUntil(() -> last("SaveAddressTemplate").endsWith(
                "?phone=87011112233&name=ул. Абая&street=ул. Абая&house=5&porch=&type=street&cnt=0&min_id=0"), 3000));
        address(main, () -> tapRow(main, 1), "Жамбыла", "12");
        assertTrue(Host.runUntil(() -> last("SaveAddressTemplate").endsWith("&street=ул. Жамбыла&house=12&porch=&type=street&cnt=1&min_id=101"), 3000));
        address(main, () -> tapRow(main, 0), "Букетова", "7");
        assertTrue(Host.runUntil(() -> last("SaveAddressTemplate").endsWith("&street=ул. Букетова&house=7&porch=&type=street&cnt=2&min_id=101"), 3000));

        aMapsAndAddressActivity screen = addressScreen(main, () -> tapRow(main, 0));   // next time: listed
        ListView saved = screen.findViewById(R.id.lvHistory);
        // The saved list comes from the server, hence a wait of up to 5 s before it shows.
        assertTrue(Host.runUntil(() -> Host.screen(screen).contains("  ул. Букетова\n  дом 7\n  ул. Жамбыла\n  дом 12\n  ул. Абая\n  дом 5\n"), 5000));   // newest first

        // Clicking row 2, Абая, copies its street and house into the fields.
        saved.performItemClick(saved.getChildAt(2), 2, 2);
        assertEquals("ул. Абая", ((TextView) screen.findViewById(R.id.etStreet)).getText().toString());
        assertEquals("5", ((TextView) screen.findViewById(R.id.etHouse)).getText().toString());

        // Rows are 0 Букетова (103), 1 Жамбыла (102), 2 Абая (101); swiping row 2 first leaves row
        // 0 where it was, so each swipe hits its intended row.
        swipeLeft(saved, 2, 0);   // two swipes in quick succession: each takes its own row away
        assertTrue(Host.runUntil(() -> saved.getCount() == 1 && count("RemoveAddressTemplate") == 2, 5000));
        assertTrue(App.server.requests().stream().anyMatch(r -> r.endsWith("/RemoveAddressTemplate.php?id=101")));
        assertTrue(App.server.requests().stream().anyMatch(r -> r.endsWith("/RemoveAddressTemplate.php?id=103")));
        assertEquals("ул. Жамбыла", ((cAddress) saved.getItemAtPosition(0)).getStreet());
        // A long press on the last row, Жамбыла, removes it too, with id 102.
        saved.getOnItemLongClickListener().onItemLongClick(saved, saved.getChildAt(0), 0, 0);
        assertTrue(Host.runUntil(() -> saved.getCount() == 0 && last("RemoveAddressTemplate").endsWith("?id=102"), 5000));
    }

    /** A finger moved from each row's right side to the left across the list, one row after the other. */
    private static void swipeLeft(ListView list, int... positions) {
        // Lets pending UI work run so the rows are laid out before their positions are read.
        Host.run(200);
        for (int position : positions) {
            View row = list.getChildAt(position);
            // Starts 10 px from the right edge and ends 10 px from the left, at the row's middle
            // height; on a list 480 px wide that is 460 px, well past the third of the width the
            // listener needs.
            float y = row.getTop() + row.getHeight() / 2f, from = list.getWidth() - 10, to = 10;
            long t = SystemClock.uptimeMillis();
            list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
            // This single move to the midpoint must pass the touch slop with no vertical change,
            // so the listener marks a swipe before the up event.
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, to, y, 0));
        }
    }
}
