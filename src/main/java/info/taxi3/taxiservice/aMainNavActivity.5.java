package info.taxi3.taxiservice;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.drawable.Icon;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import com.google.android.material.navigation.NavigationView;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener,
        cRoutePointsListAdapter.customButtonListener,
        TextToSpeech.OnInitListener {

    ListView lvSelectedAddress;
    cRoutePointsListAdapter mRoutePointsAdapter;
    ScrollView scrollViewHome;
    ArrayList<cRoutePoints> mRoutePointsArray;
    cRoutePoints mSelectedRoutePoints;
    int mSelectedRoutePointsPosition;
    TextView btnCost;
    LinearLayout llButtonsCost;
    View divider;
    cGPSTracker gps;

    double fromLat_SC;
    double fromLon_SC;
    String fromAddress_SC;
    SharedPreferences sPref;
    SharedPreferences sp;
    Boolean needService;
    Boolean showTemplate;
    Boolean createOrder;
    Boolean pushNotificationOn;
    Integer idOrderTemplate;
    Integer mSelectedCityID;
    String mSelectedCity;
    ArrayList<cOrderTemplate> ordersTemplatesArray;
    RelativeLayout rlLoading;

    ArrayList<cSettings> settingsArray;
    TextView txtSelectTypePayCaption;
    TextView txtSelectDayAndTimeCaption;
    TextView txtSelectDeliveryItemCaption;
    LinearLayout llSelectTypePay;
    LinearLayout llSelectDeliveryItem;

    public void prepareSettings(){
        try {
            int j = settingsArray.size();
            for (int i = 0; i < j; i++) {
                cSettings settings = settingsArray.get(i);

                switch (settings.getNameParam()) {
                    case "name_type_pay":
                        txtSelectTypePayCaption.setText(settings.getValueParam());
                        break;

                    case "name_day_time":
                        txtSelectDayAndTimeCaption.setText(settings.getValueParam());
                        break;

                    case "name_delivery":
                        txtSelectDeliveryItemCaption.setText(settings.getValueParam());
                        break;
                }
            }
        } catch (Exception e) {
        }
    }

    @Override
    public void onButtonClickListner(String direction, int position) {
        try {

            switch (direction) {
                case "ADD":
                    mSelectedRoutePointsPosition=-1;

                    mSelectedRoutePoints = new cRoutePoints();
                    mSelectedRoutePoints.setDirection("TO");
                    mSelectedRoutePoints.setType("null");
                    needService = false;

                    OpenAddress(mSelectedRoutePoints);

                    break;

                case "DEL":
                    mSelectedRoutePointsPosition=position;
                    // Removes the point by object, not by index. The renumbering that follows then
                    // fixes the directions and buttons of the points that remain.
                    mSelectedRoutePoints = mRoutePointsArray.get(mSelectedRoutePointsPosition);
                    mRoutePointsArray.remove(mSelectedRoutePoints);
                    RefactoringSelectedAddressesList();
                    mRoutePointsAdapter.notifyDataSetChanged();
                    setListViewHeightBasedOnItems(lvSelectedAddress);
                    // The route is re-analysed after a deletion so the cost reflects the shortened
                    // route.
                    runThreadAnalizeRoute();
                    break;
            }

        } catch (Exception e) {
        }
    }

    /**
     * Renumbers every point after the first once the list changes. Middle points become "STOP1",
     * "STOP2" and so on, can be deleted but not extended. The last point is always "TO". Index 0
     * is never touched, so the origin keeps its own direction and flags.
     */
    public void RefactoringSelectedAddressesList(){
        for(int i=1; i<mRoutePointsArray.size();i++)
        {
            cRoutePoints routeP = mRoutePointsArray.get(i);

            if (i < (mRoutePointsArray.size()-1))
            {
                routeP.setShowAdd(false);
                routeP.setShowDel(true);
                routeP.setDirection("STOP"+(String.valueOf(i)));

                mRoutePointsArray.set(i, routeP);
            }
            else if (i == (mRoutePointsArray.size()-1))
            {
                routeP.setShowAdd(false);
                routeP.setShowDel(false);

                // The last point offers "add" only while the list holds at most four points, and
                // "delete" once it holds more. For example, with five points the last one can be
                // deleted but gets no add button.
                if (mRoutePointsArray.size() <= 4){
                    routeP.setShowAdd(true);
                } else {
                    routeP.setShowDel(true);
                }

                routeP.setDirection("TO");

                mRoutePointsArray.set(i, routeP);
            }
        }
    }

    public void addRoutePointsToList(cRoutePoints routePoints){
        try {

            // A position of -1, set by the "ADD" button, means a new point is appended. Any other
            // value replaces the point at that index in place.
            if (mSelectedRoutePointsPosition > -1){
                routePoints.setShowAdd(false);
                routePoints.setShowDel(false);

                // The non-short-circuit & evaluates every operand, so getFullName() is always
                // called here. A null name throws, and the catch below swallows it, leaving the
                // list unchanged.
                if (   (routePoints.getFullName().length() > 0)
                        & (mSelectedRoutePointsPosition == (mRoutePointsArray.size() - 1))
                        & (mSelectedRoutePointsPosition < 5) ){
                    routePoints.setShowAdd(true);
                }

                // Only points strictly between the first and the last may be deleted. The origin
                // and the final destination never get a delete button.
                if (    (mSelectedRoutePointsPosition > 0)
                        & (mSelectedRoutePointsPosition < (mRoutePointsArray.size() - 1)) ) {
                    routePoints.setShowDel(true);
                }

                mRoutePointsArray.set(mSelectedRoutePointsPosition, routePoints);

            } else {

                routePoints.setShowAdd(false);
                routePoints.setShowDel(false);

                // A newly appended point can add more only while the list holds at most three
                // points before the append, so at most four after it. Otherwise it can only be
                // deleted.
                if (   (routePoints.getFullName().length() > 0)
                        & (mRoutePointsArray.size() <= 3) ){
                    routePoints.setShowAdd(true);
                } else {
                    routePoints.setShowDel(true);
                }

                mRoutePointsArray.add(routePoints);

                // The point that was last before the append becomes an intermediate stop, numbered
                // by its index. For example, appending to a list of 3 turns index 1 into "STOP1".
                // This needs at least two points after the append, so the list is expected never
                // to be empty here.
                cRoutePoints routeP = mRoutePointsArray.get(mRoutePointsArray.size()-2);
                routeP.setShowAdd(false);
                routeP.setShowDel(true);
                routeP.setDirection("STOP"+(String.valueOf(mRoutePointsArray.size()-2)));

                mRoutePointsArray.set(mRoutePointsArray.size()-2, routeP);
            }

            mRoutePointsAdapter.notifyDataSetChanged();

            setListViewHeightBasedOnItems(lvSelectedAddress);

        }  catch (Exception e) {
        }
    }

    /**
     * Sizes the ListView to the sum of its item and divider heights so that it does not scroll
     * inside the outer ScrollView. It returns false and changes nothing when no adapter is set.
     */
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                View item = listAdapter.getView(itemPos, null, listView);
                // Measuring with 0, 0 (UNSPECIFIED) gives each row its natural height. It ignores
                // the list width, so rows that wrap text may come out shorter than drawn.
                item.measure(0, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() *
                    (numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results with no data, such as a cancelled screen, are ignored entirely.
        if (data == null) {
            return;
        }

        //убрать экранную клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT,0);
        }

        String nameActivity;

        // Any returned result marks needService as true. This is the opposite of the ADD branch,
        // which clears it before opening the address screen.
        needService = true;
        nameActivity = data.getStringExtra("NAMEACTIVITY");

        // Switching on a null string throws a NullPointerException, so every caller must put
        // "NAMEACTIVITY" in its result.
        switch(nameActivity){

            case "ORDERSTEMPLATES":
                idOrderTemplate = data.getIntExtra("IDORDERTEMPLATE",0);
                showTemplate = true;
                createOrder = false;
                runThreadgetTemplate();
                break;

            case "ADDRESS":
                // Clears the displayed cost right away because any address change makes the
                // previous price stale.
                btnCost.setText("");
                cRoutePoints routePoints = new cRoutePoints();
                // Every string extra is trimmed, so the address screen must always return NAME,
                // STREET, HOUSE, PORCH and COMMENT, even if they are empty. A missing one throws
                // here. Coordinates default to 0 when absent.
                routePoints.setName(data.getStringExtra("NAME").trim());
                routePoints.setStreet(data.getStringExtra("STREET").trim());
                routePoints.setHouse(data.getStringExtra("HOUSE").trim());
                routePoints.setPorch(data.getStringExtra("PORCH").trim());
                routePoints.setComment(data.getStringExtra("COMMENT").trim());
                routePoints.setLat(data.getDoubleExtra("LAT",0.));
                routePoints.setLon(data.getDoubleExtra("LON",0.));
                routePoints.setDirection(data.getStringExtra("DIRECTION"));
                routePoints.setType(data.getStringExtra("TYPEADDRESS"));
                routePoints.setShowDel(false);

                addRoutePointsToList(routePoints);

                Log.d("MyLog", routePoints.getType());

                // Runs route analysis and shows the cost buttons only when both the first point
                // and the last point have a non-empty full name. Otherwise the cost row and
                // divider are hidden, so a route with an empty endpoint never offers a price.
                if ((mRoutePointsArray.get(0).getFullName().length() > 0) & (mRoutePointsArray.get(mRoutePointsArray.size()-1).getFullName().length() > 0)){
                    runThreadAnalizeRoute();

                    llButtonsCost.setVisibility(View.VISIBLE);
                    divider.setVisibility(View.VISIBLE);
                    scrollViewHome.fullScroll(ScrollView.FOCUS_DOWN);

                } else {
                    llButtonsCost.setVisibility(View.GONE);
                    divider.setVisibility(View.GONE);
                }

                break;

            case "PAYACTIVITY":
                runThreadgetGetTokenCard();
                break;


        }


    }

    /**
     * Shows the loading overlay before starting every background load, including settings, items,
     * cities, card token, templates and the FB token.
     */
    void runAllThread(){
        rlLoading.setVisibility(View.VISIBLE);

        runThreadgetSettings();
        runThreadgetOrderAttributesItems();
        runThreadgetUpCostItems();
        runThreadgetCities();
        runThreadgetDeliveryItems();
        runThreadgetGetTokenCard();
        runThreadgetTemplates();
        getFBToken();
    }

    void reselectCity() {

        // set title
        NavigationView navigationView = findViewById(R.id.nav_view);
        // Menu item 1 in the navigation drawer shows the city name, so the drawer menu order must
        // keep that item at index 1.
        navigationView.getMenu().getItem(1).setTitle(mSelectedCity);
        getSupportActionBar().setTitle(mSelectedCity);

        // save myCity to Preferences
        SharedPreferences.Editor editor = sPref.edit();
        // Stores the city id with a synchronous commit so it is on disk before the form is cleared
        // and settings are reloaded for the new city. mSelectedCityID must be non-null, because
        // unboxing a null throws.
        editor.putInt("MYCITY", mSelectedCityID);
        editor.commit();

        clearForm();

        runThreadgetSettings();
    }

    ArrayList<cTooltips> tooltipsArray;
    SimpleTooltip mTooltipTypePay;
    SimpleTooltip mTooltipTypeDelivery;

    /**
     * Builds one tooltip per known type and shows it immediately only when its show flag is 1.
     * Each tooltip's dismissal chains to the tooltip named in its nextShow. Unknown types are
     * skipped.
     */
    void createTooltips_()
    {
        try {

        Integer i = 0;
        int j = tooltipsArray.size();
        for (i = 0; i < j; i++) {
            cTooltips tooltip = tooltipsArray.get(i);

            switch (tooltip.getType()) {
                case "type_pay":
                    mTooltipTypePay = new SimpleTooltip.Builder(this)
                            .anchorView(llSelectTypePay)
                            .text(tooltip.getTitle())
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .transparentOverlay(false)
                            .dismissOnOutsideTouch(true)
                            .dismissOnInsideTouch(true)
                            .backgroundColor(getResources().getColor(R.color.WhiteColor))
                            .arrowColor(getResources().getColor(R.color.WhiteColor))
                            .contentView(R.layout.tooltip_custom, R.id.tv_text)
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    showNextTooltips("type_pay");
                                }
                            })
                            .build();

                    if (tooltip.getShow() == 1) {
                        mTooltipTypePay.show();
                    }

                    break;

                case "type_delivery":

                    mTooltipTypeDelivery = new SimpleTooltip.Builder(this)
                            .anchorView(llSelectDeliveryItem)
                            .text(tooltip.getTitle())
                            .gravity(Gravity.TOP)
                            .animated(true)
                            .transparentOverlay(false)
                            .dismissOnOutsideTouch(true)
                            .dismissOnInsideTouch(true)
                            .backgroundColor(getResources().getColor(R.color.WhiteColor))
                            .arrowColor(getResources().getColor(R.color.WhiteColor))
                            .contentView(R.layout.tooltip_custom, R.id.tv_text)
                            .onDismissListener(new SimpleTooltip.OnDismissListener() {
                                @Override
                                public void onDismiss(SimpleTooltip tooltip) {
                                    showNextTooltips("type_delivery");
                                }
                            })
                            .build();

                    if (tooltip.getShow() == 1) {
                        mTooltipTypeDelivery.show();
                    }

                    break;

            }
        }

        } catch (Exception e) {
        }
    }

    /**
     * Finds the entry for the tooltip just dismissed and shows the one named as next. If that
     * tooltip was never built, its field is null, and the exception is swallowed, so the chain
     * simply stops.
     */
    void showNextTooltips(String lastType_)
    {
        Integer i = 0;

        try {

            int j = tooltipsArray.size();
            for (i = 0; i < j; i++) {

                cTooltips tooltip = tooltipsArray.get(i);

                if (tooltip.getType().equals(lastType_)) {

                    switch (tooltip.getNextShow()) {

                        case "type_pay":
                            mTooltipTypePay.show();
                            break;

                        case "type_delivery":
                            mTooltipTypeDelivery.show();
                            break;
                    }

                }

            }

        } catch (Exception e) {
        }
    }

    void dismissAllTooltips(){
        try {

            // Checks each tooltip for null, because either type may be absent from the tooltip
            // list.
            if ((mTooltipTypePay!=null)&&(mTooltipTypePay.isShowing())){
                mTooltipTypePay.dismiss();
            }

            if ((mTooltipTypeDelivery!=null)&&(mTooltipTypeDelivery.isShowing())){
                mTooltipTypeDelivery.dismiss();
            }

        } catch (Exception e) {
        }
    }

    void createShortCuts(){
        try {

            // ShortcutManager exists only from API 25, so older devices get no launcher shortcuts.
            if (Build.VERSION.SDK_INT >= 25) {
                ShortcutManager shortcutManager = getSystemService(ShortcutManager.class);

                ArrayList<ShortcutInfo> shortcutInfoList = new ArrayList<ShortcutInfo>();

                ShortcutInfo shortcutInfo_my_order = new ShortcutInfo.Builder(this, "shortcut_my_order")
                        .setShortLabel("Мой заказ")
                        .setLongLabel("Мой заказ")
                        .setIcon(Icon.createWithResource(this, R.drawable.taxi_br))
                        .setIntent(new Intent(this, aOrderActivity.class).setAction(Intent.ACTION_VIEW))
                        .build();
                shortcutInfoList.add(shortcutInfo_my_order);

                ShortcutInfo shortcutInfo_new_order = new ShortcutInfo.Builder(this, "shortcut_create_order")
                        .setShortLabel("Новый заказ")
                        .setLongLabel("Новый заказ на текущее местоположение ")
                        .setIcon(Icon.createWithResource(this, R.drawable.plus_br))
                        .setIntent(new Intent(this, aMainNavActivity.class).setAction("ACTION_CREATE_ORDER"))
                        .build();
                shortcutInfoList.add(shortcutInfo_new_order);

                Integer i = 0;
                int j = ordersTemplatesArray.size();
                // At most two template shortcuts are added, for a total of five together with "my
                // order", "new order" and "share".
                if (j > 2) {
                    j = 2;
                }
                for (i = 0; i < j; i++) {
                    cOrderTemplate orderTemplate = ordersTemplatesArray.get(i);
                    Intent intent = new Intent(this, aMainNavActivity.class).setAction("ACTION_CREATE_ORDER_FROM_TEMPLATE");
                    intent.putExtra("IDORDERTEMPLATE",orderTemplate.id);

                    // The shortcut id includes the template id, so each template replaces its own
                    // shortcut rather than creating duplicates.
                    ShortcutInfo shortcutInfo_tmp = new ShortcutInfo.Builder(this, "shortcut_create_order_tmp_" + orderTemplate.id)
                            .setShortLabel("Заказ " + orderTemplate.title)
                            .setLongLabel("Заказ " + orderTemplate.title)
                            .setIcon(Icon.createWithResource(this, R.drawable.ok_br))
                            .setIntent(intent)
                            .build();
                    shortcutInfoList.add(shortcutInfo_tmp);

                }

                ShortcutInfo shortcutInfo_share = new ShortcutInfo.Builder(this, "shortcut_share")
                        .setShortLabel("Поделиться")
                        .setLongLabel("Поделиться приложением с друзьями")
                        .setIcon(Icon.createWithResource(this, R.drawable.share_br))
                        .setIntent(new Intent(this, aMainNavActivity.class).setAction("ACTION_SHARE"))
                        .build();
                shortcutInfoList.add(shortcutInfo_share);

                // setDynamicShortcuts replaces the whole previously published set, so a template
                // dropped from the list also loses its shortcut.
                shortcutManager.setDynamicShortcuts(shortcutInfoList);
            }

        } catch (Exception e) {
        }
    }

    public void getLocation()
    {
        try {
            gps = new cGPSTracker(this);

            double latitude;
            double longitude;

            // check if GPS enabled
            if (gps.canGetLocation()) {
                latitude = gps.getLatitude();
                longitude = gps.getLongitude();
                // These readings are discarded and only latitude and longitude are kept.
                gps.getAltitude();
                gps.getSpeed();              // in meter/sec
                gps.getBearing();            // in degree

                fromLat_SC = latitude;
                fromLon_SC = longitude;

            } else {
                // can't get location
                // GPS or Network is not enabled
                // Ask user to enable GPS/network in settings
                gps.showSettingsAlert();

                // A location of 0, 0 is used as "unknown" whenever GPS or network location is off
                // or fails.
                fromLat_SC = 0;
                fromLon_SC = 0;
            }
        } catch (Exception e) {
            try {
                fromLat_SC = 0;
                fromLon_SC = 0;
            } catch (Exception e1) {
            }
        }
    }

    void getAddressByCoords(double lat, double lon)
    {
        try {
            Context context = getApplicationContext();
            Geocoder geocoder = new Geocoder(context);
            // Asks for at most one result and uses its first address line. An empty or null list
            // yields an empty address, but the coordinates are still stored.
            List<Address> loc_list = geocoder.getFromLocation(lat,lon,1);

            String full_address;

            if (loc_list != null && loc_list.size()>0) {

                full_address = loc_list.get(0).getAddressLine(0);
            } else {
                full_address = "";
            }

            fromAddress_SC = full_address;
            fromLat_SC = lat;
            fromLon_SC = lon;

        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    void checkPushNotif(){
        try {
            pushNotificationOn = sp.getBoolean("Taxi_Service_Push_Notification_On", false);
            // The reminder appears only when push is enabled in the app's own preferences but
            // blocked at the system level.
            if (pushNotificationOn) {

                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {

                    // remember that the user has been asked
                    SharedPreferences.Editor editor = sPref.edit();
                    // Records that the user was prompted. This is written to sPref, a different
                    // preferences object from sp, which holds the push switch.
                    editor.putInt("MYPUSHNOTIFICATIONASK", 1);
                    editor.commit();

                    String info_push = "Пожалуйста, разблокируйте получение уведомлений для приложения в настройках Вашего смартфона.";

                    showMessageAndAllowPush(
                            getResources().getString(R.string.Attention),
                            info_push,
                            R.drawable.b_info_grey
                    );

                }
            }

        } catch (Exception e) {
        }
    }

}
