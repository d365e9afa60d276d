package info.taxi3.taxiservice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import java.util.ArrayList;

public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TextToSpeech.OnInitListener, cRoutePointsListAdapter.customButtonListener {
    private AppBarConfiguration mAppBarConfiguration;

    cMainSettings mainSettings;
    SharedPreferences sPref;
    SharedPreferences sp;

    DrawerLayout drawer;
    TextView btnCreateOrder, btnUpCostMenu, tvNavName, tvNavPhoneNumber;
    MenuItem mnuMenuTemplateHome;
    Menu mnuTemplateOrder;
    LinearLayout llSelectTypePay, llSelectDeliveryItem, llSelectDayAndTime, llButtonsCost, llButtonsTypePay;
    TextView txtSelectTypePay, txtSelectTypePayCaption;
    ImageView imgSelectTypePay;
    ImageView imgSelectDeliveryItem;
    TextView txtSelectDeliveryItem, txtSelectDeliveryItemCaption;
    ImageView imgSelectDayAndTime;
    TextView txtSelectDayAndTime, txtSelectDayAndTimeCaption;
    TextView tvOtherParams, tvPoint, tvNote, tvDeliveryCostInfo, tvUpCostInfo, tvSkidkaInfo;
    TextView btnCost;
    ListView lvSelectedAddress;
    ProgressBar pbHomeActivity;
    RelativeLayout rlLoading;
    SeekBar sbChangeCost;
    View divider, dividerButtons1, dividerButtons2;
    String mPhone, mName;
    ScrollView scrollViewHome;

    ArrayList<cCreditCard> creditCardsArray;
    ArrayList<cDeliveryItem> deliveryItemsArray;
    ArrayList<cOrderTemplate> ordersTemplatesArray;
    ArrayList<cUpCostItem> upCostItemsArray;
    cCreditCardAdapter creditCardsAdapter;
    cDeliveryItemsAdapter deliveryItemsAdapter;
    cOrderTemplateAdapter ordersTemplatesAdapter;
    cUpCostItemsAdapter upCostItemsAdapter;

    ArrayList<cRoutePoints> mRoutePointsArray;
    cRoutePoints mSelectedRoutePoints;
    cRoutePointsListAdapter mRoutePointsAdapter;
    int mSelectedRoutePointsPosition;
    Integer mIDOrder;

    double fromLat_SC, fromLon_SC;
    String fromAddress_SC;
    Boolean needService, showTemplate, createOrder, keepScreenOn, pushNotificationOn;
    Integer costOrder, upCostOrder, idOrderTemplate;

    TextToSpeech mTTS;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            super.onCreate(savedInstanceState);

            // Portrait is fixed here, before the layout is set.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_main_nav);
            mainSettings = new cMainSettings(this);

            btnCreateOrder = (TextView) findViewById(R.id.btnCreateOrder);

            btnCost = (TextView) findViewById(R.id.btnCost);
            btnUpCostMenu = (TextView) findViewById(R.id.btnUpCostMenu);

            llSelectTypePay = (LinearLayout) findViewById(R.id.llSelectTypePay);
            imgSelectTypePay = (ImageView) findViewById(R.id.imgSelectTypePay);
            txtSelectTypePay = (TextView) findViewById(R.id.txtSelectTypePay);
            txtSelectTypePayCaption = (TextView) findViewById(R.id.txtSelectTypePayCaption);

            llSelectDeliveryItem = (LinearLayout) findViewById(R.id.llSelectDeliveryItem);
            imgSelectDeliveryItem = (ImageView) findViewById(R.id.imgSelectDeliveryItem);
            txtSelectDeliveryItem = (TextView) findViewById(R.id.txtSelectDeliveryItem);
            txtSelectDeliveryItemCaption = (TextView) findViewById(R.id.txtSelectDeliveryItemCaption);

            llSelectDayAndTime = (LinearLayout) findViewById(R.id.llSelectDayAndTime);
            imgSelectDayAndTime = (ImageView) findViewById(R.id.imgSelectDayAndTime);
            txtSelectDayAndTime = (TextView) findViewById(R.id.txtSelectDayAndTime);
            txtSelectDayAndTimeCaption = (TextView) findViewById(R.id.txtSelectDayAndTimeCaption);

            tvOtherParams = (TextView) findViewById(R.id.tvOtherParams);
            tvNote = (TextView) findViewById(R.id.tvNote);
            tvUpCostInfo = (TextView) findViewById(R.id.tvUpCostInfo);
            tvDeliveryCostInfo = (TextView) findViewById(R.id.tvDeliveryCostInfo);
            tvSkidkaInfo = (TextView) findViewById(R.id.tvSkidkaInfo);

            pbHomeActivity = (ProgressBar) findViewById(R.id.pbHomeActivity);

            llButtonsCost = (LinearLayout) findViewById(R.id.llButtonsCost);
            llButtonsTypePay = (LinearLayout) findViewById(R.id.llButtonsTypePay);

            scrollViewHome = (ScrollView) findViewById(R.id.scrollViewHome);

            divider = (View) findViewById(R.id.divider);
            dividerButtons1 = (View) findViewById(R.id.dividerButtons1);
            dividerButtons2 = (View) findViewById(R.id.dividerButtons2);

            tvPoint = (TextView) findViewById(R.id.tvPoint);

            mnuTemplateOrder = (Menu) findViewById(R.id.mnuMenuHome);
            mnuMenuTemplateHome = (MenuItem) findViewById(R.id.mnuMenuTemplateHome);

            rlLoading = (RelativeLayout) findViewById(R.id.rlLoading);
            sbChangeCost = (SeekBar) findViewById(R.id.sbChangeCost);

            lvSelectedAddress = (ListView) findViewById(R.id.lvSelectedAddress);

            // Two preference stores are in use. sPref holds the launch counters and flags, and sp
            // holds the user name, phone and display options.
            sPref = getSharedPreferences(mainSettings.SHARED_PREF(), Context.MODE_PRIVATE);
            sp = PreferenceManager.getDefaultSharedPreferences(this);

            mRoutePointsAdapter = new cRoutePointsListAdapter(this, mRoutePointsArray);
            // Row buttons in the address list report back through this activity's
            // customButtonListener methods.
            mRoutePointsAdapter.setCustomButtonListner(this);
            lvSelectedAddress.setAdapter(mRoutePointsAdapter);
            lvSelectedAddress.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // The tapped row's position and object are kept in fields so later handlers
                    // know which route point is being edited.
                    mSelectedRoutePointsPosition = position;
                    mSelectedRoutePoints = mRoutePointsArray.get(position);
                    // needService is cleared before a screen of this app is opened.
                    needService = false;
                    OpenAddress(mSelectedRoutePoints);
                }
            });

            tvOtherParams.setOnClickListener(this);
            tvNote.setOnClickListener(this);

            btnCreateOrder.setOnClickListener(this);
            btnUpCostMenu.setOnClickListener(this);
            tvSkidkaInfo.setOnClickListener(this);
            tvUpCostInfo.setOnClickListener(this);
            tvDeliveryCostInfo.setOnClickListener(this);

            llSelectTypePay.setOnClickListener(this);
            llSelectDeliveryItem.setOnClickListener(this);
            llSelectDayAndTime.setOnClickListener(this);

            sbChangeCost.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        // snap the surcharge to steps of 10
                        Integer i = 10;
                        // Integer division truncates before Math.round sees the value, so the
                        // surcharge rounds down to a multiple of 10. For example, a progress of 57
                        // becomes 57 / 10 = 5, then 5 * 10 = 50.
                        int j = Math.round(progress / i) * i;
                        // Setting the progress again fires this listener with fromUser false, so
                        // the guard above keeps the snapped value from being processed a second
                        // time.
                        seekBar.setProgress(j);
                        // The surcharge stays stored even when it is zero, so later code always
                        // sees a concrete value.
                        upCostOrder = j;
                        if (upCostOrder > 0) {
                            // The total is shown only when a base cost is already known. Otherwise
                            // the button keeps its previous text and only the "+N" label changes.
                            if (costOrder > 0)
                                btnCost.setText(String.valueOf(costOrder + upCostOrder) + " ₸");
                            tvUpCostInfo.setText("+" + upCostOrder);
                            tvUpCostInfo.setVisibility(View.VISIBLE);
                        } else {
                            // A zero surcharge restores the plain base cost and hides the
                            // surcharge label.
                            if (costOrder > 0) btnCost.setText(costOrder + " ₸");
                            tvUpCostInfo.setText("");
                            tvUpCostInfo.setVisibility(View.GONE);
                        }
                    }
                }
            });

            creditCardsAdapter = new cCreditCardAdapter(this, creditCardsArray);
            deliveryItemsAdapter = new cDeliveryItemsAdapter(this, deliveryItemsArray);
            ordersTemplatesAdapter = new cOrderTemplateAdapter(this, ordersTemplatesArray);
            upCostItemsAdapter = new cUpCostItemsAdapter(this, upCostItemsArray);

            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);

            Drawable drawable = getResources().getDrawable(R.drawable.arrows_right_br);
            btnUpCostMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);

            // The cost buttons, seek bar and divider start hidden.
            llButtonsCost.setVisibility(View.GONE);
            sbChangeCost.setVisibility(View.GONE);
            divider.setVisibility(View.GONE);

            FloatingActionButton fab = findViewById(R.id.fab);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Snackbar.make(view, "Replace with your own action", Snackbar.LENGTH_LONG)
                            .setAction("Action", null).show();
                }
            });
            drawer = findViewById(R.id.drawer_layout);
            NavigationView navigationView = findViewById(R.id.nav_view);
            View headerView = navigationView.getHeaderView(0);
            // Passing each menu ID as a set of Ids because each
            // menu should be considered as top level destinations.
            mAppBarConfiguration = new AppBarConfiguration.Builder(
                    R.id.nav_home,
                    R.id.nav_my_city, R.id.nav_my_orders,
                    R.id.nav_drv_registration,
                    R.id.nav_news, R.id.nav_about, R.id.nav_share, R.id.nav_exit)
                    .setDrawerLayout(drawer)
                    .build();
            // navigateUp below looks the controller up again from the same host, so both must use
            // R.id.nav_host_fragment.
            NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
            NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
            NavigationUI.setupWithNavController(navigationView, navController);
            // This listener is set after setupWithNavController, so it replaces the default
            // navigation handling. Drawer items are routed only through onNavigationItemSelected.
            navigationView.setNavigationItemSelectedListener(this);

            tvNavName = (TextView) headerView.findViewById(R.id.nav_header_name);
            tvNavPhoneNumber = (TextView) headerView.findViewById(R.id.nav_header_phone);
            // Empty defaults leave the drawer header blank until a name and phone are saved.
            mName = sp.getString("Taxi_Service_Name", "");
            mPhone = sp.getString("Taxi_Service_Phone", "");
            tvNavName.setText(mName);
            tvNavPhoneNumber.setText(mPhone);
            tvNavName.setOnClickListener(this);

            prepareAddressList();
            runAllThread();

            // Initialization is asynchronous. The result arrives in this activity's onInit,
            // because the activity is passed as the listener.
            mTTS = new TextToSpeech(this, this);

            keepScreenOn = sp.getBoolean("Taxi_Service_Keep_Screen_On", false);
            pushNotificationOn = sp.getBoolean("Taxi_Service_Push_Notification_On", false);
            // The keep-screen-on flag applies to this window only and is read once per creation.
            if (keepScreenOn)
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            pushNotificationOn = sp.getBoolean("Taxi_Service_Push_Notification_On", false);

            // COUNTSTARTS is read before it is incremented, so the checks below compare against
            // the number of earlier launches.
            Integer MYREVIEW = sPref.getInt("MYREVIEW", 0);
            Integer COUNTSTARTS = sPref.getInt("COUNTSTARTS", 0);
            SharedPreferences.Editor ed = sPref.edit();
            ed.putInt("COUNTSTARTS", COUNTSTARTS + 1);
            ed.commit();
            // The stored count must be above 3, so the rating dialog first appears on the fifth
            // launch. It keeps appearing until MYREVIEW is set to something other than 0.
            if (COUNTSTARTS > 3 && MYREVIEW == 0) {
                openSetRatingDialog();
            }
            Integer MYTOOLTIPS = sPref.getInt("MYTOOLTIPS", 0);
            // Tooltips are fetched on every launch while the flag is 0.
            if (MYTOOLTIPS == 0) runThreadgetTooltips();
            // The flag is set once the stored count exceeds 2. On that fourth launch the fetch
            // above has already started, so tooltips are requested on the first four launches.
            if (COUNTSTARTS > 2) {
                SharedPreferences.Editor fe = sPref.edit();
                fe.putInt("MYTOOLTIPS", 1);
                fe.commit();
            }

            try {
                // A launch with no action gives a null string, and switching on null throws. The
                // empty catch swallows that, so normal launches still reach
                // runThreadgetCurrentOrdersInfo below.
                switch (getIntent().getAction()) {
                    case "ACTION_CREATE_ORDER":
                        getLocation();
                        // Both coordinates must be positive before an address lookup is tried.
                        // Zero counts as "no fix".
                        if (fromLat_SC > 0 & fromLon_SC > 0) {
                            getAddressByCoords(fromLat_SC, fromLon_SC);
                            // An address is required. Without one, no order is created and only a
                            // toast is shown.
                            if (fromAddress_SC.length() > 0) {
                                // Интент для создания заказа от текущего местоположения
                                cOrderTemplate myOrderTemplate = new cOrderTemplate();
                                myOrderTemplate.setAddress(fromAddress_SC);
                                // A shortcut order has no destination stops and no extra
                                // parameters. Its destination is the fixed "(по городу)" label.
                                myOrderTemplate.setAddressdest("(по городу)");
                                myOrderTemplate.setStop1("");
                                myOrderTemplate.setStop2("");
                                myOrderTemplate.setStop3("");
                                myOrderTemplate.setOrderParams("");
                                myOrderTemplate.setPlus(0);
                                myOrderTemplate.setComment("");
                                runThreadCreateOrderShortCut(myOrderTemplate);
                            } else {
                                showToast("Ошибка определения адреса", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            }
                        } else {
                            showToast("Ошибка определения координат. Возможно, у приложения нет доступа к GPS.", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        }
                        // The activity closes right after starting the order thread, whatever the
                        // result, so shortcut launches never show the main screen.
                        finish();
                        break;
                    case "ACTION_CREATE_ORDER_FROM_TEMPLATE":
                        // Интент для создания заказа из шаблона заказа
                        idOrderTemplate = getIntent().getIntExtra("IDORDERTEMPLATE", 0);
                        // A template id of 0 means the extra was missing, because 0 is the
                        // getIntExtra default.
                        if (idOrderTemplate > 0) {
                            // The template is loaded for immediate order creation, not for
                            // display.
                            showTemplate = false;
                            createOrder = true;
                            runThreadgetTemplate();
                        } else {
                            showToast("Ошибка получения шаблона заказа", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        }
                        // The activity closes here as well, right after the template thread has
                        // been started.
                        finish();
                        break;
                    case "ACTION_SHARE":
                        // Интент для поделиться
                        openShare();
                        finish();
                        break;

                }
            } catch (Exception ex) {
            }
            // This runs for every launch that reaches this point, including ones whose action
            // branch already called finish().
            runThreadgetCurrentOrdersInfo();
        } catch (Exception ex) {
            // Any failure during setup ends up here and shows its message in a toast instead of
            // crashing the activity.
            showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_home, menu);
        return true;
    }

    @Override
    public boolean onSupportNavigateUp() {
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        // If the navigation controller cannot go up, the default up behaviour of the activity is
        // used.
        return NavigationUI.navigateUp(navController, mAppBarConfiguration)
                || super.onSupportNavigateUp();
    }

    // ********** начало обработчиков меню и диалоговых окон *********

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        try {
            // The drawer is closed first so it does not stay open over the dialog or screen that
            // follows.
            drawer.closeDrawer(GravityCompat.START);
            switch (item.getItemId()) {
                case R.id.nav_about:
                    needService = false;
                    openAbout();
                    break;
                case R.id.nav_my_orders:
                    // Zero is passed as the order id before opening the orders screen.
                    mIDOrder = 0;
                    openOrder();
                    break;
                case R.id.nav_share:
                    openShare();
                    break;
                case R.id.nav_news:
                    needService = false;
                    openNews();
                    break;
                case R.id.nav_settings:
                    needService = false;
                    openProfile();
                    break;
                case R.id.nav_my_city:
                    // Dialog id 5 is used for choosing the city.
                    showDialog(5);
                    break;
                case R.id.nav_drv_registration:
                    openDriverRegistration();
                    break;
                case R.id.nav_exit:
                    openQuitDialog();
                    break;
            }

            // Returning true marks the item as handled. On an exception, false is returned after
            // the message is shown.
            return true;
        } catch (Exception ex) {
            showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
            return false;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        switch (item.getItemId()) {
            case R.id.mnuMenuHome:
                showPopup(tvPoint);
                break;
            case R.id.mnuMenuTemplateHome:
                showPopupTemplates(tvPoint);
                break;
            case R.id.MENU_ORDER_ID:
                // An order can be placed only when the first and the last route point both have a
                // non-empty full name. Intermediate points are not checked.
                if ((mRoutePointsArray.get(0).getFullName().length() > 0) & (mRoutePointsArray.get(mRoutePointsArray.size() - 1).getFullName().length() > 0)) {
                    // Connectivity is checked only after the addresses pass, so a missing address
                    // is reported first.
                    if (hasConnection(this)) {
                        openOrderDialog();
                    } else
                        showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                } else {
                    showToast(getString(R.string.noaddress), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.MENU_PROFILE_ID:
                needService = false;
                openProfile();
                break;
            case R.id.MENU_SHARE_ID:
                openShare();
                break;
            case R.id.MENU_QUIT_ID:
                openQuitDialog();
                break;
        }
        // Every item also goes to the superclass, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

} // ***** конец обработчика menu, конец aMainNavActivity
