/*
 * Shows one taxi order on a map and keeps it current. The order id comes from the launching
 * intent, and a Timer polls getorderinfo.php every ten seconds. Each reply is parsed on the timer
 * thread into shared fields, and a Handler-posted prepareShowOrderInfo then writes those fields
 * into the views and the driver marker. Up-cost items, the server-driven action menu, ratings,
 * push-token saving and state changes each run as a Runnable on a new Thread and post their
 * results back through the same Handler. A state change needs orderState set first, then a
 * confirmation, then changeOrderStateThread. Polling stops in onStop, on finished or aborted
 * states and on exit, and restarts in onResume.
 */
package info.taxi3.taxiservice;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.app.NotificationManagerCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Registered as the click listener for the four buttons and as the map's ready and camera
 * listener; the camera callbacks only fade the order panel in and out.
 */
public class aOrderActivity extends AppCompatActivity implements
                View.OnClickListener,OnMapReadyCallback,
                GoogleMap.OnCameraMoveStartedListener,
                GoogleMap.OnCameraMoveListener,
                GoogleMap.OnCameraMoveCanceledListener,
                GoogleMap.OnCameraIdleListener {

    /**
     * Type codes compared with cBasicMenu.getType() for items loaded from GetMenuOrderAction.php;
     * the menu dialog's click handler switches on them, and types not listed here do nothing.
     */
    public static final int TYPE_OUT_GOING = 10;
    public static final int TYPE_CANCEL = 9;
    public static final int TYPE_EXPRESS = 8;
    public static final int TYPE_UP_COST_ZAGOROD = 7;
    public static final int TYPE_UP_COST_VILLAGE = 6;
    public static final int TYPE_UP_COST = 5;
    public static final int TYPE_EXTEND = 4;
    public static final int TYPE_CALL_DRIVER = 11;
    public static final int TYPE_SEND_REVIEW = 12;

    //  класс работы с данными устройства
    cMainSettings mainSettings;
    /**
     * Recreated on every getLocation call, so each poll asks a fresh tracker for the device
     * position.
     */
    cGPSTracker gps;

    //  адаптеры массивов
    //  меню заказа
    cBasicMenuAdapter basicMenuAdapter;

    /**
     * Keys in the activity's own preferences file sPref: whether the push-or-calls question was
     * answered, whether the order menu must open on arrival, and whether the user was sent to
     * enable notifications.
     */
    final String MY_PUSH_NOTIFICATION = "MYPUSHNOTIFICATION";
    final String MY_SHOW_MENU = "MYSHOWMENU";
    final String MY_PUSH_NOTIFICATION_ASK = "MYPUSHNOTIFICATIONASK";
    /**
     * Keys in the default preferences sp; PHONE is sent with the push token, and the two flags are
     * read once in onCreate.
     */
    final String KEEP_SCREEN_ON = "Taxi_Service_Keep_Screen_On";
    final String PUSH_NOTIFICATION_ON = "Taxi_Service_Push_Notification_On";
    final String PHONE = "Taxi_Service_Phone";

    /**
     * Drives the ten-second order poll. resetTimer cancels it and sets it to null, and
     * getOrderInfo needs a live, uncancelled instance, so every scheduling path recreates it
     * first.
     */
    Timer myTimer;

    //    recources
    TextView tvPoint;
    /**
     * Points at the text view of the most recently inflated custom toast; showToast reassigns it
     * on every call.
     */
    TextView toastTV;
    TextView tvMapOrderUpCostInfo;
    EditText etRatingMessage;
    TextView tvMapOrderAddressInfo;
    ProgressBar pbMapOrder;
    RatingBar rbSetDriverRating;
    Button btnSetRating;

//    other objects
    GoogleMap googleMap;
    Marker driverLocation;
    Marker clientLocation;

    //    shared prefs
    SharedPreferences sp;
    /**
     * Private file named by mainSettings.SHARED_PREF(); loadNeedShowMenu and resetNeedShowMenu
     * reopen it before each use.
     */
    SharedPreferences sPref;

    //    flag param
    Integer showmenu;

    //    общие данные экрана
    Integer idOrder = 0;
    /**
     * Passed as the zoom level to newLatLngZoom in showGorod, showCrewMarkers and
     * showClientMarkers, and as the edge padding in pixels to newLatLngBounds in showAllMarkers.
     */
    Integer padding = 15;
    /**
     * Id of the managed order-action dialog, created in onCreateDialog and filled in
     * onPrepareDialog.
     */
    private final int IDD_ORDER_MENU = 1;
    Boolean keepScreenOn = false;
    Boolean pushNotificationOn = false;
    //    данные заказа
    Integer idStateOrder = 0;
    /**
     * The order fields from here on are written by the polling TimerTask or by getOrderInfoOne on
     * a background thread. They are read on the main thread by prepareShowOrderInfo, the menu
     * handlers and the marker buttons.
     */
    String nameStateOrder = "";
    String carGosNumber = "";
    String carColor = "";
    String carName = "";
    String strCostOrder = "";
    /**
     * Semicolon-separated numeric up-cost item ids, matched against upCostItemsArray to pick the
     * surcharge title; a non-zero response code does not reset it.
     */
    String strOrderParams = "";
    /**
     * When non-empty it replaces the state text in the crew status line; like strOrderParams it
     * keeps its value through a failed response.
     */
    String strDriverMinutes = "";
    String strAddress = "";
    /**
     * Empty means there is no number to dial; both call-driver paths check its length before
     * opening the dialog.
     */
    String driverPhone = "";
    Integer costOrder = 0;
    /**
     * Server action sent as the state parameter to ChangeOrderstate.php. Each caller sets it
     * before the confirmation dialog, and changeOrderStateThread reads it only when the request
     * URL is built.
     */
    String orderState = "";
    //  данные телефона
    String token = "";
    /**
     * Loaded from the default preferences in onCreate; an empty value is still sent with the
     * token.
     */
    String mPhone = "";
    //  гео данные
    LatLng Gorod = new LatLng(0,0);
    /**
     * llClient starts at (0,0) and is replaced by getLocation; constLLClient stays (0,0) and is
     * the fallback whenever no fix is available.
     */
    LatLng llClient = new LatLng(0,0);
    LatLng constLLClient = new LatLng(0,0);
    LatLng llDriver = new LatLng(0,0);

    /**
     * Only a strictly positive latitude and longitude count as known. A value of (0,0) or a
     * negative coordinate gives the no-location icon or a not-found toast.
     */
    double latDriver = 0;
    double lonDriver = 0;
    double latClient = 0;
    double lonClient = 0;

    Boolean infoNotOutGoing = false;
    /**
     * True between onResume and onStop, and set true again when a state-change result arrives.
     */
    Boolean visibleOnScreen = false;
    /**
     * Replaced wholesale by getMenuOrderAction; the menu dialog's click handler looks items up
     * here by position.
     */
    ArrayList<cBasicMenu> basicMenuArray = new ArrayList<>();
    /**
     * Replaced only on the main thread, so prepareShowOrderInfo never sees a half-filled list; it
     * stays empty until GetUpCost.php answers with items.
     */
    ArrayList<cUpCostItem> upCostItemsArray = new ArrayList<>();


    @Override
    public void onCameraMoveStarted(int reason) {
        // Only user gestures fade the panel out. Camera moves started by moveCamera do not, though
        // the idle callback that follows them still fades it in.
        if (reason == GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE)
        {
            hideOrderInfo();
        }
    }
    //
    @Override
    public void onCameraMove() {
    }
    //
    @Override
    public void onCameraMoveCanceled() {
    }
    //
    @Override
    public void onCameraIdle() {
        // Runs after any camera motion stops and returns the panel to full opacity over two
        // seconds.
        showOrderInfo();
    }

    //    Основные объекты
    Handler h = new Handler();
    LocationManager lm;

    //    ресурсы
    RelativeLayout rlMapOrderInfo;
    /**
     * Shown together by showReviewPanel; setRatingClient hides the rating panel again before
     * leaving.
     */
    RelativeLayout rlRatingPanel;
    RelativeLayout rlShadowPanel;

    TextView tvMapCrewInfo;
    TextView tvMapCrewStateInfo;
    TextView tvMapOrderCostInfo;

    ImageButton btnShowMyLocation;
    ImageButton btnShowCrewLocation;
    ImageButton btnShowOrderMenu;

//    Функции
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception during setup shows a toast and closes the activity, because the later
        // steps depend on the views and settings read here.
        try {
            super.onCreate(savedInstanceState);
            // With the orientation locked, rotating the device does not recreate the activity and
            // its timer.
            setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            //  подключим дизайн
            setContentView(R.layout.activity_order);
            //  объект для работы с данными устройства
            mainSettings = new cMainSettings(aOrderActivity.this);
            // Initial camera target, taken from mainSettings; showGorod moves the camera there
            // once the map is ready.
            Gorod = new LatLng(mainSettings.LAT(),mainSettings.LON());

            if (googleMap == null) {
                // Try to obtain the map from the SupportMapFragment.
                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.map);
                // The map arrives asynchronously in onMapReady; until then googleMap and both
                // markers are null, and the marker code below has to tolerate that.
                mapFragment.getMapAsync(this);
            }
            //  ресурсы главного окна
            tvMapCrewInfo = findViewById(R.id.tvMapCrewInfo);
            tvMapOrderCostInfo = findViewById(R.id.tvMapOrderCostInfo);
            rlMapOrderInfo = findViewById(R.id.rlMapOrderInfo);
            tvMapCrewStateInfo = findViewById(R.id.tvMapCrewStateInfo);
            btnShowCrewLocation = findViewById(R.id.btnShowCrewLocation);
            btnShowMyLocation = findViewById(R.id.btnShowMyLocation);
            btnShowOrderMenu = findViewById(R.id.btnShowOrderMenu);
            pbMapOrder = findViewById(R.id.pbMapOrder);
            tvPoint = findViewById(R.id.tvPoint);
            tvMapOrderUpCostInfo = findViewById(R.id.tvMapOrderUpCostInfo);
            tvMapOrderAddressInfo = findViewById(R.id.tvMapOrderAddressInfo);
            rlRatingPanel = findViewById(R.id.rlRatingPanel);
            btnSetRating = findViewById(R.id.btnSetRating);
            rbSetDriverRating = findViewById(R.id.rbSetDriverRating);
            etRatingMessage = findViewById(R.id.etRatingMessage);
            rlShadowPanel = findViewById(R.id.rlShadowPanel);

            btnShowCrewLocation.setOnClickListener(this);
            btnShowMyLocation.setOnClickListener(this);
            btnShowOrderMenu.setOnClickListener(this);
            btnSetRating.setOnClickListener(this);

            // создаем адаптер
            basicMenuAdapter = new cBasicMenuAdapter(this, basicMenuArray);

            // Created here so getOrderInfo can schedule before onResume; onResume then cancels it
            // and schedules a fresh poll, which leaves one poll running.
            if(myTimer == null) {
                myTimer = new Timer();
            }
            sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            mPhone = sp.getString(PHONE, "");

            // FLAG_KEEP_SCREEN_ON applies only while this window is visible; it is never cleared
            // here.
            keepScreenOn = sp.getBoolean(KEEP_SCREEN_ON, false);
            if(keepScreenOn){
                Window window = this.getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }
            //  push notification ask
            Integer pushnotification = sPref.getInt(MY_PUSH_NOTIFICATION, 0);
            pushNotificationOn = sp.getBoolean(PUSH_NOTIFICATION_ON, false);
            //  need show menu
            loadNeedShowMenu();
            //  получим параметры
            idOrder = getIntent().getIntExtra("MYIDORDER",0);
            // A missing MYIDORDER extra gives 0, which ends the activity. Otherwise the up-cost
            // list and the first order poll are requested in parallel, so either may finish first.
            if(idOrder>0) {
                runThreadGetUpCostItem();
                getOrderInfo();

                cancelNotifications();

                // Zero means the push-or-calls question has never been answered, so it is asked
                // now. Once answered, the only check is whether the system still allows
                // notifications when push was chosen.
                if (pushnotification == 0) {
                    openSetPushDialog();
                } else
                    checkNotifPermission();
            }else {
                showToast("Не найден заказ по запрашиваемым параметрам", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                finish();
            }
        }catch (Exception e){
            showToast("Ошибка обработки команды. ", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
            finish();
        }
    }

    /**
     * Removes the status-bar notification whose id equals idOrder; any failure here, including a
     * missing service, is ignored.
     */
    private void cancelNotifications() {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(idOrder);
        }catch (Exception ex){}
    }

    /**
     * Stops the poll so no requests or view updates run while the screen is hidden; onResume
     * recreates the timer and restarts it.
     */
    public void onStop() {
        super.onStop();
        try {
            resetTimer();
            visibleOnScreen=false;
            cancelNotifications();
        }catch (Exception ex){}
    }

    @Override
    public void onBackPressed() {
        avayActivity();
    }

    /**
     * Common exit path for back and after rating: it clears the order's notification and stops the
     * poll before finishing.
     */
    private void avayActivity() {
        cancelNotifications();
        resetTimer();
        finish();
    }

    public void onResume() {
        super.onResume();
        visibleOnScreen=true;
        try {
            // Without an order id onCreate has already finished the activity, so there is nothing
            // to poll.
            if( idOrder > 0 ) {
                // one poll at a time: the one that onCreate scheduled is replaced by this one
                resetTimer();
                if(myTimer ==null) {
                    myTimer = new Timer();
                }
                // The flag is re-read on every resume, so a value of 1 written to the preferences
                // while the screen was stopped fetches and opens the menu now.
                loadNeedShowMenu();
                getOrderInfo();
                cancelNotifications();
            }
        }catch (Exception ex){}
    }

    public void onRestart() {
        super.onRestart();
    }

//    -----------------------------------------------------------------------
    private void checkNotifPermission() {
        // Acts only when push was chosen and the system reports notifications disabled. It records
        // the ask flag as 1 and shows a dialog whose OK opens the system application settings.
        try {
            if(pushNotificationOn)
                if (!NotificationManagerCompat.from(this).areNotificationsEnabled()) {
                    SharedPreferences.Editor ed = sPref.edit();
                    ed.putInt(MY_PUSH_NOTIFICATION_ASK, 1);
                    ed.commit();
                    showMessageAndAllowPush("Внимание", "Пожалуйста, разблокируйте получение уведомлений для приложения в настройках Вашего смартфона.", R.drawable.b_info_grey);
                }
        }catch (Exception ex){}
    }

    //    сохраним статус push нотификейшн
    private void openSetPushDialog() {
        // Both buttons go through saveMyPushNotification. Dismissing the dialog with back saves
        // nothing, so the question returns on the next launch with an order.
        AlertDialog.Builder bld;

        bld = new AlertDialog.Builder(this);
        bld.setTitle("Внимание");
        bld.setMessage("Выберите способ информирования о состоянии заказа: PUSH-уведомления или ЗВОНКИ?");
        bld.setIcon(R.drawable.b_info_grey);
        bld.setPositiveButton("PUSH", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                saveMyPushNotification(true);
            }
        });
        bld.setNegativeButton("ЗВОНКИ", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                saveMyPushNotification(false);
            }
        });
        bld.show();
    }
    //    --------------------------------------------------------------
    //    save push param
    private void saveMyPushNotification(Boolean pushon) {
        // Marks the question answered in sPref, while the choice itself goes to the default
        // preferences read in onCreate; commit writes synchronously on the main thread.
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(MY_PUSH_NOTIFICATION, 1);
        ed.commit();
        //
        ed = sp.edit();
        ed.putBoolean(PUSH_NOTIFICATION_ON, pushon);
        ed.commit();
        //
        String info = "Изменить параметр можно в меню Настройки приложения.";
        //
        boolean status = true;
        // Choosing push while the system blocks notifications leads to the dialog that opens the
        // application settings instead of the plain confirmation.
        if(pushon&&(!NotificationManagerCompat.from(this).areNotificationsEnabled())){
            info+=" Пожалуйста, разблокируйте получение уведомлений для приложения в настройках Вашего смартфона.";
            status = false;
        }
        pushNotificationOn = pushon;
        // The token is re-sent with the new push flag whichever option was chosen.
        getFBToken();
        //
        if(status)
            showMessage("Сохранено", info, R.drawable.b_info_grey);
        else
            showMessageAndAllowPush("Сохранено", info, R.drawable.b_info_grey);
    }

    //    возьмем токен firebase
    private void getFBToken() {
        // The completion listener runs on the main thread. An unsuccessful task leaves token
        // unchanged and sends nothing; otherwise the new token is stored and runSaveToken sends it
        // on a worker thread.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        token = task.getResult().getToken();
                        //
                        runSaveToken();
                    }
                });
    }

    //    set needs menu position -------------
    void prepareContextMenu(List<cBasicMenu> baList) {
        // Rebuilds the adapter from the given list in order, which keeps adapter positions aligned
        // with basicMenuArray for the click handler. The dialog opens only when showmenu is 1, and
        // the flag is then cleared in both the field and the preferences, so it opens once per
        // request.
        basicMenuAdapter.clear();
        for (cBasicMenu nm : baList) {
            basicMenuAdapter.add(nm);
        }
        basicMenuAdapter.notifyDataSetChanged();
        if(basicMenuAdapter.isEmpty()){
            showToast("нет данных", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        } else if(showmenu == 1){
                showDialog(IDD_ORDER_MENU);
                showmenu = 0;
                resetNeedShowMenu();
        }
    }

    //  создаем контекстное меню -----------
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs call this once per id, and it creates an empty titled dialog;
        // onPrepareDialog fills it with a new list before every showing.
        switch (id) {
            default:
                return null;
            case IDD_ORDER_MENU:
            {
                AlertDialog.Builder adb2;
                adb2=new AlertDialog.Builder(this);
                adb2.setTitle("МЕНЮ");
                adb2.setCancelable(true);

                return adb2.create();
            }

        }
    }

    //  заполним контекстное меню -----------
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case IDD_ORDER_MENU:
            {
                try{
                    // A new ListView replaces the previous content view on every showing, so each
                    // opening reflects the adapter's current items.
                    ListView listView = new ListView(this);
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                        // The position indexes basicMenuArray, which prepareContextMenu copied
                        // into the adapter in the same order.
                        cBasicMenu basicMenu = basicMenuArray.get(position);
                        switch (basicMenu.getType()) {
                            case TYPE_CALL_DRIVER:
                            {
                                // Both branches open the rating panel; the call confirmation
                                // dialog also appears when a number is known.
                                if(driverPhone.length()>0) {
                                    openDialogCallDriver();
                                    showReviewPanel();
                                }else {
                                    showToast("Не найден номер для дозвона...", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                                    showReviewPanel();
                                }
                                break;
                            }
                            case TYPE_SEND_REVIEW:
                            {
                                showReviewPanel();
                                break;
                            }
                            case TYPE_CANCEL:
                            {
                                // Each state-changing choice stores the server's action string
                                // first, because changeOrderStateThread reads orderState only
                                // after the user confirms.
                                orderState = basicMenu.getAction();
                                cancelOrder();
                                break;
                            }
                            case TYPE_EXTEND:
                            {
                                orderState = basicMenu.getAction();
                                extendOrder();
                                break;
                            }
                            case TYPE_EXPRESS:
                            {
                                orderState = basicMenu.getAction();
                                expressOrder();
                                break;
                            }
                            case TYPE_OUT_GOING:
                            {
                                orderState = basicMenu.getAction();
                                goOutToDriver();
                                break;
                            }
                            // The three up-cost types share one confirmation dialog and differ
                            // only in the action string they store.
                            case TYPE_UP_COST:
                            {
                                orderState = basicMenu.getAction();
                                upCostOrder();
                                break;
                            }
                            case TYPE_UP_COST_VILLAGE:
                            {
                                orderState = basicMenu.getAction();
                                upCostOrder();
                                break;
                            }
                            case TYPE_UP_COST_ZAGOROD:
                            {
                                orderState = basicMenu.getAction();
                                upCostOrder();
                                break;
                            }
                        }
                        // Closes the menu after every choice, including types with no case, which
                        // do nothing else.
                        dialog.dismiss();
                        }
                    });

                    try{
                        listView.setAdapter(basicMenuAdapter);
                    }catch (Exception ex){
                        showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                    dialog.setContentView(listView);
                }catch (Exception e){
                    showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
            }
        }
    }

    /**
     * Only alpha changes, so the panel keeps its layout space and still receives touches while
     * transparent.
     */
    public void hideOrderInfo() {
        rlMapOrderInfo
                .animate()
                .setDuration(500)
                .alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    /**
     * Starting a new animate() on the same view replaces a fade that is still running, so a quick
     * gesture and then idle ends fully visible.
     */
    public void showOrderInfo() {
        rlMapOrderInfo
                .animate()
                .setDuration(2000)
                .alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                    }
                });
    }

    //  run threads
    private void runThreadGetMenuOrderAction() {
        // With no network only a toast appears, and showmenu stays 1 until a later successful
        // fetch clears it.
        if (hasConnection(this)) {
            new Thread(getMenuOrderAction).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    //  run threads
    private void runThreadGetUpCostItem() {
        // Without a network upCostItemsArray stays empty, so no surcharge line can appear for this
        // visit.
        if (hasConnection(this)) {
            new Thread(getUpCostItems).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    //  run threads
    private void runThreadSetRating() {
        // Called only after the button handler has checked that at least one star is set.
        if (hasConnection(this)) {
            new Thread(setRatingClient).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    //  run threads
    private void runSaveToken() {
        // Runs from getFBToken's callback; without a network the token is not sent again until the
        // next push choice.
        if (hasConnection(this)) {
            new Thread(saveToken).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    /**
     * The first run is immediate, and later runs come every 10000 ms on myTimer's background
     * thread. The call throws if myTimer is null or cancelled, so callers recreate it after
     * resetTimer.
     */
    private void getOrderInfo() {
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // Shows the spinner and refreshes the client position on the main thread,
                        // because getLocation touches the map marker.
                        pbMapOrder.setVisibility(View.VISIBLE);
                        getLocation();
                    }
                });

                // idOrder is read on every tick; once it is 0 or less, the fields are cleared and
                // the poll stops itself.
                if( idOrder > 0) {
                    // получаем данные с внешнего ресурса
                    String url = "http://"+ mainSettings.IP_ADDRESS() +mainSettings.MAIN_PATH()+"/getorderinfo.php?idorder=" + idOrder.toString();
                    try {
                        URL urlorderinfo = new URL(url);
                        URLConnection urlConnection = urlorderinfo.openConnection();
                        BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                        String s = in.readLine();
                        in.close();

                        // Shape of the response: data[0] holds code, and data[1] to data[12] each
                        // hold one field, which is assigned by its position rather than by name.
                        JSONObject dataJsonObj = new JSONObject(s);

                        JSONArray data = dataJsonObj.getJSONArray("data");
                        //
                        JSONObject isRes = data.getJSONObject(0);
                        int code = isRes.getInt("code");
                        if (code == 0) {// ok
                            // Positions beyond 12 are ignored. A shorter array leaves the
                            // remaining fields with the values from an earlier response.
                            for (int i = 1; i < data.length(); i++) {
                                JSONObject oi = data.getJSONObject(i);
                                //
                                switch (i){
                                    case 1:
                                        idStateOrder = oi.getInt("state_id");
                                        break;
                                    case 2:
                                        nameStateOrder = oi.getString("state_kind");
                                        break;
                                    case 3:
                                        carGosNumber = oi.getString("gos_number");
                                        break;
                                    case 4:
                                        carColor = oi.getString("color");
                                        break;
                                    case 5:
                                        carName = oi.getString("short_name");
                                        break;
                                    case 6:
                                        driverPhone = oi.getString("driver_phone");
                                        break;
                                    case 7:
                                        latDriver = oi.getDouble("driver_lat");
                                        break;
                                    case 8:
                                        lonDriver = oi.getDouble("driver_lon");
                                        break;
                                    case 9:
                                        costOrder = oi.getInt("cost_order");
                                        break;
                                    case 10:
                                        strOrderParams = oi.getString("order_params");
                                        break;
                                    case 11:
                                        strDriverMinutes = oi.getString("driver_min");
                                        break;
                                    case 12:
                                        strAddress = oi.getString("address");
                                        break;
                                }
                            }
                            // For example, 1500 becomes "1500", a space and a fixed symbol, while
                            // 0 or a negative cost shows the cost_say_driver text.
                            if(costOrder>0) {
                                strCostOrder = costOrder + " \u20B8";
                            } else {
                                strCostOrder = getResources().getString(R.string.cost_say_driver);
                            }
                        }else {
                            // Any non-zero code clears the displayed order, but strOrderParams and
                            // strDriverMinutes keep their last values.
                            latDriver = 0;
                            lonDriver = 0;
                            nameStateOrder = "";
                            carGosNumber = "";
                            carColor = "";
                            carName = "";
                            driverPhone = "";
                            strCostOrder = "";
                            idStateOrder = 0;
                            costOrder = 0;
                            strAddress = "";
                        }
                        // View updates are posted to the main thread only after parsing has
                        // finished.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                pbMapOrder.setVisibility(View.GONE);
                                prepareShowOrderInfo();
                            }
                        });
                    } catch (NullPointerException e) {
                        // The spinner hide is posted once more, so it runs on a later pass after
                        // the toast; the poll keeps running and tries again on the next tick.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                h.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        pbMapOrder.setVisibility(View.GONE);
                                    }
                                });
                                showToast("Не найден заказ по запрашиваемым параметрам", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            }
                        });

                    } catch (Exception e) {
                        // Other failures, such as network or JSON errors, only hide the spinner;
                        // the fields keep their last values until the next tick.
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                pbMapOrder.setVisibility(View.GONE);
                            }
                        });
                        e.printStackTrace();
                    }
                }else {
                    // Reached only when idOrder is no longer positive; resetTimer is posted to the
                    // main thread and ends this poll.
                    latDriver = 0;
                    lonDriver = 0;
                    nameStateOrder = "";
                    carGosNumber = "";
                    carColor = "";
                    carName = "";
                    driverPhone = "";
                    strCostOrder = "";
                    idStateOrder = 0;
                    costOrder = 0;
                    strAddress = "";
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            pbMapOrder.setVisibility(View.GONE);
                            resetTimer();
                        }
                    });
                }
            }
        }, 0, 10000);
    }

    //  Поток запроса
    Runnable getOrderInfoOne = new Runnable() {
        // One-off version of the poll body, started on a new thread by refreshOrder. It parses the
        // same positional response into the same fields, but it has no idOrder check and stops no
        // timer itself.
        @Override
        public void run() {
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbMapOrder.setVisibility(View.VISIBLE);
                }
            });

            // получаем данные с внешнего ресурса
            String url = "http://"+ mainSettings.IP_ADDRESS() +mainSettings.MAIN_PATH()+"/getorderinfo.php?idorder=" + idOrder.toString();
            try {
                URL urlorderinfo = new URL(url);
                URLConnection urlConnection = urlorderinfo.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

                JSONObject dataJsonObj = new JSONObject(s);

                JSONArray data = dataJsonObj.getJSONArray("data");
                //
                JSONObject isRes = data.getJSONObject(0);
                int code = isRes.getInt("code");
                if (code == 0) {// ok
                    for (int i = 1; i < data.length(); i++) {
                        JSONObject oi = data.getJSONObject(i);
                        //
                        switch (i){
                            case 1:
                                idStateOrder = oi.getInt("state_id");
                                break;
                            case 2:
                                nameStateOrder = oi.getString("state_kind");
                                break;
                            case 3:
                                carGosNumber = oi.getString("gos_number");
                                break;
                            case 4:
                                carColor = oi.getString("color");
                                break;
                            case 5:
                                carName = oi.getString("short_name");
                                break;
                            case 6:
                                driverPhone = oi.getString("driver_phone");
                                break;
                            case 7:
                                latDriver = oi.getDouble("driver_lat");
                                break;
                            case 8:
                                lonDriver = oi.getDouble("driver_lon");
                                break;
                            case 9:
                                costOrder = oi.getInt("cost_order");
                                break;
                            case 10:
                                strOrderParams = oi.getString("order_params");
                                break;
                            case 11:
                                strDriverMinutes = oi.getString("driver_min");
                                break;
                            case 12:
                                strAddress = oi.getString("address");
                                break;
                        }
                    }
                    if(costOrder>0) {
                        strCostOrder = costOrder + " \u20B8";
                    } else {
                        strCostOrder = getResources().getString(R.string.cost_say_driver);
                    }
                }else {
                    latDriver = 0;
                    lonDriver = 0;
                    nameStateOrder = "";
                    carGosNumber = "";
                    carColor = "";
                    carName = "";
                    driverPhone = "";
                    strCostOrder = "";
                    idStateOrder = 0;
                    costOrder = 0;
                    strAddress = "";
                }
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                        prepareShowOrderInfo();
                    }
                });

                if (nameStateOrder.equals("aborted")||nameStateOrder.equals("finished")||nameStateOrder.equals("cancelled")) {
                }
            } catch (NullPointerException e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                pbMapOrder.setVisibility(View.GONE);
                            }
                        });
                        showToast("Не найден заказ по запрашиваемым параметрам", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

            } catch (Exception e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            }
        }
    };

    //  Поток запроса
    Runnable changeOrderStateThread = new Runnable() {
        // Sends orderState for this order to ChangeOrderstate.php and shows the server's message.
        // The dialog's OK then refreshes the order once through refreshOrder.
        @Override
        public void run() {
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbMapOrder.setVisibility(View.VISIBLE);
                }
            });
            // Starts at 999 and is overwritten by data[0].code; the message is shown whatever the
            // code is.
            Integer resId = 999;

            String url = "http://"+ mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() +"/ChangeOrderstate.php?idorder="
                    + idOrder.toString() + "&state=" + orderState;
            //
            try {
                URL stateurl = new URL(url);
                URLConnection urlConnection = stateurl.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

                JSONObject dataJsonObj = new JSONObject(s);

                JSONArray data = dataJsonObj.getJSONArray("data");
                //
                JSONObject isRes = data.getJSONObject(0);
                resId = isRes.getInt("code");
                //
                String strMessage = "";
                // Only the entry at position 1 supplies the message; with no such entry the dialog
                // shows an empty message.
                for (int i = 1; i < data.length(); i++) {
                    JSONObject rData = data.getJSONObject(i);
                    if(i==1)
                        strMessage = rData.getString("message");
                }

                //
                String finalResMsg = strMessage;
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                        visibleOnScreen=true;
                        showMessage("Внимание", finalResMsg, R.drawable.b_info_grey);
                    }
                });
            } catch (NullPointerException e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        h.post(new Runnable() {
                            @Override
                            public void run() {
                                pbMapOrder.setVisibility(View.GONE);
                            }
                        });
                        showToast("Не найден заказ по запрашиваемым параметрам", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

            } catch (Exception e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            }
        }
    };

    //  Поток запроса
    Runnable saveToken = new Runnable() {
        // Registers the current token with the phone number and the push flag, which is written as
        // true or false. The reply is read and discarded, and failures are only logged.
        @Override
        public void run() {
            // получаем данные с внешнего ресурса
            String url = "http://"+ mainSettings.IP_ADDRESS() +mainSettings.NOTIF_PATH()
                    +"/save_fb_token.php?token=" + token + "&phone_number=" + mPhone + "&type_app=Android&push=" + pushNotificationOn;
            try {
                URL saveurl = new URL(url);
                URLConnection urlConnection = saveurl.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    //  Поток запроса
    Runnable setRatingClient = new Runnable() {
        // Reads the rating and feedback from the views and sends them for this order. It then
        // shows the server message, hides the rating panel and leaves the screen, on every
        // outcome.
        @Override
        public void run() {
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbMapOrder.setVisibility(View.VISIBLE);
                }
            });

            Integer idRecord = 0;
            Integer resId = 0;
            Float rating = rbSetDriverRating.getRating();
            String feedback = etRatingMessage.getText().toString();
            //  clear feedback text
            feedback=feedback.replace("&","");
            feedback=feedback.replace("?","");
            feedback=feedback.trim();
            //  encode feedback for the query string
            feedback=Uri.encode(feedback);
            // The rating is sent in Float's text form, so four stars go as "4.0".
            String url = "http://"+ mainSettings.IP_ADDRESS() +mainSettings.MAIN_PATH()
                    +"/SetRatingClient.php?id_order=" + idOrder+"&rating=" + rating.toString()+ "&feedback=" + feedback;
            try {
                URL getresulturl = new URL(url);
                URLConnection urlConnection = getresulturl.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

                JSONObject dataJsonObj = new JSONObject(s);

                JSONArray data = dataJsonObj.getJSONArray("data");
                //
                JSONObject isRes = data.getJSONObject(0);
                // data[0].ok selects the branch, and data[1].result lists records; because the
                // loop overwrites, the last record's msg is the one shown.
                resId = isRes.getInt("ok");

                JSONObject isRes2 = data.getJSONObject(1);
                JSONArray results = isRes2.getJSONArray("result");
                //
                String strMessage = "";
                for (int i = 0; i < results.length(); i++) {
                    JSONObject rData = results.getJSONObject(i);
                    idRecord =rData.getInt("id");
                    strMessage = rData.getString("msg");
                }
                String finalResMsg = strMessage;
                // Both outcomes run the same steps with the same message; only the value of ok
                // differs.
                if (resId > 0) {
                    //
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            pbMapOrder.setVisibility(View.GONE);
                            showToast(finalResMsg, mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            rlRatingPanel.setVisibility(View.GONE);
                            avayActivity();
                        }
                    });
                }else{
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            pbMapOrder.setVisibility(View.GONE);
                            showToast(finalResMsg, mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            rlRatingPanel.setVisibility(View.GONE);
                            avayActivity();
                        }
                    });
                }
            } catch (Exception e) {
                // A failed request also ends the activity, with the exception message shown in
                // place of a server message.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        rlRatingPanel.setVisibility(View.GONE);
                        avayActivity();
                    }
                });
                e.printStackTrace();
            }
        }
    };
    //
    //  Поток запроса
    Runnable getUpCostItems = new Runnable() {
        // Loads the surcharge items from GetUpCost.php: data[0].count, then data[1].params, and
        // each entry becomes a cUpCostItem built from its id, name, title, type and main.
        @Override
        public void run() {
            String url = "http://"+ mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() +"/GetUpCost.php";
            Integer count = 999;
            Integer id = 0;
            Integer main = 0;
            String name = "";
            String title = "";
            String type = "";

            try {
                URL rurl = new URL(url);
                URLConnection urlConnection = rurl.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

                JSONObject dataJsonObj = new JSONObject(s);

                JSONArray data = dataJsonObj.getJSONArray("data");
                //
                JSONObject isRes = data.getJSONObject(0);
                count = isRes.getInt("count");

                // filled here, handed to the UI thread, which reads upCostItemsArray, when complete
                final ArrayList<cUpCostItem> upCostItemsLoaded = new ArrayList<>();
                // A count of 0 or less posts nothing and leaves the current list untouched.
                if(count>0) {
                    JSONObject items = data.getJSONObject(1);
                    JSONArray params = items.getJSONArray("params");
                    for (Integer i = 0; i < params.length(); i++) {
                        JSONObject pData = params.getJSONObject(i);
                        //
                        title = pData.getString("title");
                        name = pData.getString("name");
                        id = pData.getInt("id");
                        main = pData.getInt("main");
                        type = pData.getString("type");

                        cUpCostItem upCostItem = new cUpCostItem(id, name, title, type, main);
                        upCostItemsLoaded.add(upCostItem);
                    }

                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            upCostItemsArray = upCostItemsLoaded;
                            // the order's info may have come first: its surcharge is shown now
                            if (strOrderParams.length() > 0) prepareShowOrderInfo();
                        }
                    });
                }

            } catch (Exception e) {
                // On failure the list is reset to empty on the main thread, so no surcharge line
                // appears at the next refresh.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        upCostItemsArray = new ArrayList<>();
                    }
                });
                e.printStackTrace();
            }
        }
    };
    //
    //  Поток запроса
    Runnable getMenuOrderAction = new Runnable() {
        // Fetches the actions allowed for this order: data[0].count, then data[1].items, with
        // title, type and action for each entry. prepareContextMenu then decides whether to open
        // the dialog.
        @Override
        public void run() {
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbMapOrder.setVisibility(View.VISIBLE);
                }
            });

            String url = "http://"+ mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() +"/GetMenuOrderAction.php?idorder=" + idOrder;
            Integer count = 999;
            Integer type = 0;
            String title = "";
            String action = "";

            try {
                URL rurl = new URL(url);
                URLConnection urlConnection = rurl.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                String s = in.readLine();
                in.close();

                JSONObject dataJsonObj = new JSONObject(s);

                JSONArray data = dataJsonObj.getJSONArray("data");
                //
                JSONObject isRes = data.getJSONObject(0);
                count = isRes.getInt("count");

                // The list is replaced on this worker thread before the main thread is told. Every
                // branch, the failure branch included, posts prepareContextMenu and hides the
                // spinner.
                basicMenuArray = new ArrayList<>();
                if(count>0) {
                    JSONArray menuActions = data.getJSONObject(1).getJSONArray("items");
                    for (int i = 0; i < menuActions.length(); i++) {
                        JSONObject rData = menuActions.getJSONObject(i);

                        title = rData.getString("title");
                        type = rData.getInt("type");
                        action = rData.getString("action");

                        cBasicMenu basicMenu = new cBasicMenu(type, title, action);
                        basicMenuArray.add(basicMenu);
                    }
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            pbMapOrder.setVisibility(View.GONE);
                            prepareContextMenu(basicMenuArray);
                        }
                    });
                }else {
                    // An empty answer still goes through prepareContextMenu, which then shows a
                    // no-data toast instead of the dialog.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            pbMapOrder.setVisibility(View.GONE);
                            basicMenuArray = new ArrayList<>();
                            prepareContextMenu(basicMenuArray);
                        }
                    });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbMapOrder.setVisibility(View.GONE);
                        basicMenuArray = new ArrayList<>();
                        prepareContextMenu(basicMenuArray);
                    }
                });
                e.printStackTrace();
            }
        }
    };

    //    reset order update timer
    void resetTimer(){
        // cancel stops the current and future ticks and purge drops them from the queue. Setting
        // the field to null tells onResume to build a new Timer, and a second call does nothing.
        if(myTimer!=null) {
            myTimer.cancel();
            myTimer.purge();
            myTimer = null;
        }
    }
    //    set needs menu from service notification
    void resetNeedShowMenu(){
        // Writes 0 so that a later resume does not fetch and open the menu again.
        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(MY_SHOW_MENU, 0);
        ed.commit();
    }
    //  get needs menu ...
    private void loadNeedShowMenu() {
        try {
            // Reopens the preferences file each time; a stored 1 starts the menu fetch, and
            // prepareContextMenu clears the flag once the dialog opens.
            sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
            showmenu = Integer.valueOf(sPref.getInt(MY_SHOW_MENU, 0));
            if(showmenu == 1)
                runThreadGetMenuOrderAction();
        }catch (Exception ex){}
    }
    //
    private void prepareShowOrderInfo() {
        try {
            // the driver's marker is there once the map is ready; the texts are shown before that too
            if(driverLocation != null) {
                driverLocation.setPosition(new LatLng(latDriver,lonDriver));
                // The crew icon is shown only for a strictly positive position; at (0,0) the
                // marker moves there with the no-location icon.
                if(latDriver>0&&lonDriver>0)
                    driverLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.crew_location));
                else
                    driverLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.crew_no_location));
            }

            // Arrival minutes take priority over the state label. With an empty strDriverMinutes
            // and state car_at_place, the line shows that state's text from getNameStateOrder.
            if(strDriverMinutes.length()>0)
                tvMapCrewStateInfo.setText(strDriverMinutes);
            else
                tvMapCrewStateInfo.setText(getNameStateOrder(nameStateOrder));

            // Joined with single spaces, so before any order data arrives the line holds just two
            // spaces.
            tvMapCrewInfo.setText(carName+" "+carColor+" "+carGosNumber);
            tvMapOrderCostInfo.setText(strCostOrder);
            //
            tvMapOrderUpCostInfo.setVisibility(View.GONE);
            tvMapOrderAddressInfo.setText(strAddress);

            // For example, "3;7" with loaded items 3 and 7 sets the title twice, so item 7's title
            // is shown. An empty or non-numeric entry throws, and the catch ends the scan with the
            // line left as it stood.
            String[] orderparams = strOrderParams.split(";");
            for (int i = 0; i < orderparams.length; i++) {
                for (cUpCostItem item : upCostItemsArray) {
                    // Ids of 0 or below never show a surcharge line, even when listed in the order
                    // parameters.
                    if(Integer.valueOf(orderparams[i]).equals(item.getID()))
                        if(item.getID()>0) {
                            tvMapOrderUpCostInfo.setText(item.getTitle());
                            tvMapOrderUpCostInfo.setVisibility(View.VISIBLE);
                        }
                }
            }
        }catch (Exception ex){
        }
    }
    //  определяет состояние интернет подключения
    public static boolean hasConnection(final Context context)
    {
        // Returns true as soon as Wi-Fi, then mobile, then the active network reports a connected
        // state, so any one of the three is enough.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected())
        {
            return true;
        }
        wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected())
        {
            return true;
        }
        wifiInfo = cm.getActiveNetworkInfo();
        if (wifiInfo != null && wifiInfo.isConnected())
        {
            return true;
        }
        return false;
    }

    //    создаем переменную класса GPSTracker
    public void getLocation() {
        try {
            // Builds a new tracker on every poll. With a fix the client marker moves to it;
            // without one the position falls back to constLLClient.
            gps = new cGPSTracker(aOrderActivity.this);

            // проверим включен ли GPS
            if (gps.canGetLocation()) {

                double latitude = gps.getLatitude(); // детектор широты
                double longitude = gps.getLongitude(); // детектор долготы

                gps.getAltitude();

                gps.getSpeed();

                gps.getBearing();

                latClient = latitude;
                lonClient = longitude;

                llClient = new LatLng(latitude, longitude);
                clientLocation.setPosition(llClient);
                clientLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_location));
            } else {

                // Prompts to enable GPS only while the stored ACCESS_FINE_LOCATION value is 0; any
                // other value skips the prompt but still shows the no-location icon.
                Integer accessFineLoc = sPref.getInt("ACCESS_FINE_LOCATION",0);
                if (accessFineLoc == 0) {
                    //     покажем пользаку окошко на тему включить ли GPS
                    gps.showSettingsAlert();
                }
                latClient = 0;
                lonClient = 0;
                llClient = constLLClient;
                clientLocation.setPosition(llClient);
                clientLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_no_location));
            }
        }catch (Exception e){
            // Also covers the time before onMapReady, when clientLocation is null; latClient and
            // lonClient are reset before the marker call fails again and is swallowed.
            try {
                latClient = 0;
                lonClient = 0;
                llClient = constLLClient;
                clientLocation.setPosition(llClient);
                clientLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_no_location));
            }catch (Exception ex){}
        }
    }
    //
    private void showToast(String info, int align, int duration){
        // Uses the custom toast layout. align 0 places the toast at the top and 1 in the centre,
        // duration 0 is short and 1 is long, and any other value keeps the Toast defaults.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(aOrderActivity.this);
        if (align == 0) {
            toast.setGravity(Gravity.TOP, 0, 0);
        }
        if(align == 1){
            toast.setGravity(Gravity.CENTER|Gravity.CENTER, 0, 0);
        }
        if (duration == 0) {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        if (duration == 1) {
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toastTV = layout.findViewById(R.id.TV1);
        toastTV.setText(info);

        toast.setView(layout);
        toast.show();
    }
    //
    private void changeDriverLocation () {
        // Every two seconds moves the driver marker 0.0001 degrees north and east on the main
        // thread. It shares myTimer with the order poll, so resetTimer stops it too.
        myTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        driverLocation.setPosition(new LatLng(driverLocation.getPosition().latitude + 0.0001, driverLocation.getPosition().longitude+ 0.0001));
                    }
                });
            }
        }, 0, 2000);
    }

    //    zoom to mark
    private void showAllMarkers() {
        try{
            // Fits both markers in view with padding pixels of margin; before the map is ready the
            // null markers throw and the camera stays where it is.
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(driverLocation.getPosition());
            builder.include(clientLocation.getPosition());
            LatLngBounds bounds = builder.build();
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, padding);
            googleMap.moveCamera(cu);
        }catch (Exception ex){}
    }

    //    zoom to mark
    private void showCrewMarkers() {
        // Rebuilds llDriver from the latest poll and centres on it; without a positive position
        // only a toast appears.
        if(latDriver>0&&lonDriver>0) {
            llDriver = new LatLng(latDriver, lonDriver);
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(llDriver, padding);
            googleMap.moveCamera(cu);
        }else {
            showToast("Координаты экипажа не найдены...", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    //    zoom to mark
    private void showClientMarkers(){
        // Uses llClient from the last getLocation call; only a positive fix moves the camera.
        if(latClient>0&&lonClient>0) {
            CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(llClient, padding);
            googleMap.moveCamera(cu);
        }else {
            showToast("Координаты не найдены...", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    //    make rating panel visible ---------------
    private void showReviewPanel(){
        rlShadowPanel.setVisibility(View.VISIBLE);
        rlRatingPanel.setVisibility(View.VISIBLE);
    }

    //    ======================
    @Override
    public void onMapReady(GoogleMap map) {
        try {
            // Registers the camera listeners, then creates both markers at the current llClient
            // and llDriver, which stay at (0,0) until a fix or a poll moves them.
            googleMap = map;

            googleMap.setOnCameraIdleListener(this);
            googleMap.setOnCameraMoveCanceledListener(this);
            googleMap.setOnCameraMoveListener(this);
            googleMap.setOnCameraMoveStartedListener(this);

            clientLocation = googleMap.addMarker(new MarkerOptions().position(llClient).title("ВЫ ЗДЕСЬ")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.my_location)));
            // A latitude of exactly 0 means no fix has been taken yet.
            if(llClient.latitude==0)
                clientLocation.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.my_no_location));

            driverLocation = googleMap.addMarker(new MarkerOptions().position(llDriver).title("ВАШ ЭКИПАЖ")
                    .draggable(true)
                    .icon(BitmapDescriptorFactory.fromResource(R.drawable.crew_no_location)));

            // Starts the camera on Gorod rather than on either marker.
            showGorod();
        }catch (Exception ex){}
    }

    //    зумируем на город
    private void showGorod() {
        try {
            if (googleMap != null) {
                CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(Gorod,
                        padding);
                googleMap.moveCamera(cu);
            }
        }catch (Exception ex){}
    }

    //    получим адрес по координатам ---------------------------------
    void getAddressByCoords(double lat, double lon) {

        // Takes the first address line of the first result and splits it on single spaces. Integer
        // tokens become the house number, with the last one kept, and every other token is
        // appended to street with no separator, so "Main 12 road" gives street "Mainroad" and
        // house "12". With no result both toasts show empty values.
        Geocoder geocoder = new Geocoder(this);
        try {
            List<Address> list = geocoder.getFromLocation(lat, lon, 1);
            String street = "";
            String strHouse = "";
            if (list != null && list.size() > 0) {
                Address address = list.get(0);
                String result = address.getAddressLine(0);

                String []arr = result.split("[ ]");
                for (String st : arr)
                    if(st.length()>0) {
                        try {
                            Integer.parseInt(st);
                            strHouse = st;
                        } catch (NumberFormatException nFE) {
                            street += st;
                        }
                    }
            }

            Toast.makeText(this, "Улица: " + street, Toast.LENGTH_LONG).show();
            Toast.makeText(this, "Дом: " + strHouse, Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the activity from showing an options menu.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {
            // The ids lead to the same actions as the popup, except that cancel and outgoing use
            // the fixed action strings "cancel" and "outgoing" rather than strings from the
            // server.
            case R.id.mnuCallDriver:
                if(driverPhone.length()>0) {
                    openDialogCallDriver();
                }else {
                    showToast("Не найден номер для дозвона...", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.mnuOutGoingOrder:
                orderState = "outgoing";
                goOutToDriver();
                break;
            case R.id.mnuMenuOrder:
                showPopup(tvPoint);
                break;
            case R.id.mnuCancelOrder:
                orderState = "cancel";
                cancelOrder();
                break;
            case R.id.mnuRefreshOrder:
                refreshOrder();
                break;
            case R.id.mnuPayOrder:
                openPayForm();
                break;
            default:
                break;
        }

        // The cases above do not consume the event; the superclass result is returned for every
        // item.
        return super.onOptionsItemSelected(item);
    }

    //   показать меню вне Action Bar
    public void showPopup(View v) {
        // Anchored to the given view. MenuPopupHelper is shown instead of the popup itself so that
        // the menu icons appear, and any id not handled returns false.
        PopupMenu popup = new PopupMenu(this, v, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_order_extended, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.mnuCancelOrder:
                        orderState = "cancel";
                        cancelOrder();
                        return true;
                    case R.id.mnuOutGoingOrder:
                        orderState = "outgoing";
                        goOutToDriver();
                        return true;
                    case R.id.mnuRefreshOrder:
                        refreshOrder();
                        return true;
                    case R.id.mnuPayOrder:
                        openPayForm();
                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.CENTER);
        menuHelper.show();
    }
    //    update order state
    private void refreshOrder() {
        // Runs one immediate fetch on a new thread, independent of the timer, so it also works
        // while polling is stopped.
        if( idOrder > 0) {
            new Thread(getOrderInfoOne).start();
        }
    }
    //    open payment form
    private void openPayForm() {
        try {
            // Hands the order id to aPayActivity with REASON "PAY"; this screen stays underneath
            // and resumes its poll on return.
            Intent intentPayWeb = new Intent(this,aPayActivity.class);
            intentPayWeb.putExtra("REASON","PAY");
            intentPayWeb.putExtra("MYIDORDER", idOrder);
            startActivity(intentPayWeb);
        } catch (Exception ex) {
            showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
        }
    }

    //    call to deiver
    private void callDriver() {
        try {
            // ACTION_DIAL only opens the dialer with the number filled in, and the user still
            // places the call.
            Intent intent = new Intent(Intent.ACTION_DIAL,  Uri.parse("tel:" + driverPhone));
            startActivityForResult(intent, 1);
        } catch (Exception ex) {
        }
    }
    //    окошко вызова водилы
    private void openDialogCallDriver() {
        AlertDialog.Builder bld;

        bld = new AlertDialog.Builder(this);
        bld.setTitle("Позвонить водителю?");
        bld.setIcon(R.drawable.phone_grey);
        bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                callDriver();
            }
        });
        bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        bld.show();
    }
    //    goout to driver
    private void goOutToDriver() {
        // Each confirmation dialog from here on starts changeOrderStateThread only on Yes. No does
        // nothing, and orderState keeps its pending value until the next choice overwrites it.
        if( idOrder > 0) {
            AlertDialog.Builder bld;

            bld = new AlertDialog.Builder(this);
            bld.setTitle("Выходите?");
            bld.setIcon(R.drawable.outgo_grey);
            bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    new Thread(changeOrderStateThread).start();
                }
            });
            bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            bld.show();
        }
    }
    //    отменим заказ
    private void cancelOrder() {
        // Confirms the cancel action; the reply message and the following refresh show whether the
        // server accepted it.
        if( idOrder > 0) {
            AlertDialog.Builder bld;

            bld = new AlertDialog.Builder(this);
            bld.setTitle("Отменить заказ?");
            bld.setIcon(R.drawable.ic_cancel_round_grey);
            bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    new Thread(changeOrderStateThread).start();
                }
            });
            bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            bld.show();
        }
    }
    //    продлим заказ
    private void extendOrder() {
        // Same confirmation flow, using the extend action string from the menu item.
        if( idOrder > 0) {
            AlertDialog.Builder bld;

            bld = new AlertDialog.Builder(this);
            bld.setTitle("Продлить заказ?");
            bld.setIcon(R.drawable.ic_refresh_round_grey);
            bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    new Thread(changeOrderStateThread).start();
                }
            });
            bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            bld.show();
        }
    }
    //    express заказ
    private void expressOrder() {
        if( idOrder > 0) {
            AlertDialog.Builder bld;

            bld = new AlertDialog.Builder(this);
            bld.setTitle("Оформить ЭКСПРЕСС заказ?");
            bld.setIcon(R.drawable.ic_tenge_round_grey);
            bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    new Thread(changeOrderStateThread).start();
                }
            });
            bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            bld.show();
        }
    }
    //    up cost заказ
    private void upCostOrder() {
        // Shared by all three up-cost menu types; orderState already holds the chosen one when Yes
        // is tapped.
        if( idOrder > 0) {
            AlertDialog.Builder bld;

            bld = new AlertDialog.Builder(this);
            bld.setTitle("Увеличить стоимость заказа?");
            bld.setIcon(R.drawable.ic_tenge_round_grey);
            bld.setPositiveButton("Да", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                    new Thread(changeOrderStateThread).start();
                }
            });
            bld.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int arg1) {
                }
            });
            bld.show();
        }
    }

    //    нотификация в статус баре
    private void ringSignalNotification() {
        // Plays the default notification sound once; when no ringtone can be obtained the
        // exception is only logged.
        try {
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //    show message dialog
    private void showMessage(String title, String message, Integer icon) {
        // The dialog cannot be cancelled, so only OK closes it; OK then refreshes the order once
        // so the screen shows the state the server just reported.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(false)
                .setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                //  update order info
                                refreshOrder();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //    show message dialog and open app settings
    private void showMessageAndAllowPush(String title, String message, Integer icon) {
        // Like showMessage, but OK opens the system application settings instead of refreshing; a
        // failure to open them is ignored.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setCancelable(false)
                .setNegativeButton("ОК",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                //  open application settings
                                try {
                                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_SETTINGS);
                                    startActivity(settingsIntent);
                                }catch (Exception ex){}
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }
    //    check map
    private void createMapView(){
        /**
         * Catch the null pointer exception that
         * may be thrown when initialising the map
         */
        try {
            // Only reports a missing map with a toast; it does not create one.
            if(null == googleMap){
                /**
                 * If the map is null, show an error to the user
                 */
                if(null == googleMap) {
                    Toast.makeText(getApplicationContext(),
                            "Error creating map",Toast.LENGTH_SHORT).show();
                }
            }
        } catch (NullPointerException exception){
            Log.e("mapApp", exception.toString());
        }
    }
    //  определяет и показывает состояние заказа
    private String getNameStateOrder(String stateorder) {
        String info = "";
        switch (stateorder){
            case "new_order":
                info = "поиск экипажа..";
                break;
            case "driver_assigned":
                info = "к Вам подъедет";
                break;
            case "car_at_place":
                info = "Вас ожидает";
                break;
            case "client_inside":
                info = "счастливого пути!";
                break;
            case "finished":
                info = "заказ завершен";
                resetTimer();
                break;
            case "aborted":
                info = "заказ отменен";
                resetTimer();
                break;
        }
        return info;
    }

    @Override
    public void onClick(View v) {
        // The rating button requires at least one star. The menu button sets showmenu to 1 first,
        // so prepareContextMenu opens the dialog when the actions arrive.
        switch (v.getId()) {
            case R.id.btnSetRating:
                if (rbSetDriverRating.getRating() > 0) {
                    runThreadSetRating();
                } else {
                    showToast("Оценка не выбрана", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.btnShowCrewLocation:
                showCrewMarkers();
                break;
            case R.id.btnShowMyLocation:
                showClientMarkers();
                break;
            case R.id.btnShowOrderMenu:
                showmenu = 1;
                runThreadGetMenuOrderAction();
                break;
            default:
                break;
        }
    }
}
