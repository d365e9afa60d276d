/*
 * Lets the user pick an address by typing a street with suggestions, by choosing from a
 * server-stored list of saved address templates, or by panning a Google or OSM map whose centre is
 * reverse-geocoded into street and house. The chosen address and coordinates go back to the caller
 * in a result Intent that carries the DIRECTION extra it was started with. Loading, saving and
 * deleting templates and geocoding all run on plain threads and post their screen changes back
 * through the Handler h. myAddress, myLatS and myLonS are the shared state these paths overwrite,
 * and the confirm buttons read them. usedMaps picks the live map and is persisted under USED_MAP.
 */
package info.taxi3.taxiservice;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.osmdroid.config.Configuration;
import org.osmdroid.events.DelayedMapListener;
import org.osmdroid.events.MapEventsReceiver;
import org.osmdroid.events.MapListener;
import org.osmdroid.events.ScrollEvent;
import org.osmdroid.events.ZoomEvent;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapController;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.MapEventsOverlay;
import org.osmdroid.views.overlay.Marker;

/**
 * The activity is its own click listener, its own map-ready callback and its own Google camera
 * listener, so all of these callbacks land in methods of this class.
 */
public class aMapsAndAddressActivity extends AppCompatActivity implements View.OnClickListener, OnMapReadyCallback, GoogleMap.OnCameraMoveStartedListener, GoogleMap.OnCameraMoveListener, GoogleMap.OnCameraMoveCanceledListener, GoogleMap.OnCameraIdleListener {

    /**
     * Created together with the activity on the UI thread, so Runnables posted to it run on the UI
     * thread; every worker thread here uses it to touch views.
     */
    Handler h = new Handler();

    /**
     * Values the caller sent in the Intent. onBackPressed hands them back unchanged when the
     * caller had a name or a street, so leaving without confirming keeps the caller's address.
     */
    String vTypeAddress = "", constDirection = "", vName = "", vStreet = "", vHouse = "", vPorch = "", vComment = "";
    /**
     * Coordinates from the Intent, returned as they are by avayActivity(0) and reset to 0 by
     * avayActivity(1).
     */
    double vlatS=0, vlonS=0;

    /**
     * Boxed defaults that onCreate overwrites from the default preferences: keepScreenOn falls
     * back to false there, useSwipeOn to true.
     */
    Boolean keepScreenOn = true, useSwipeOn = true;

    private final static int Print_Words = 100;
    private final static int SWIPE_MIN_DISTANCE = 130;
    private final static int SWIPE_MAX_DISTANCE = 300;
    private final static int SWIPE_MIN_VELOCITY = 200;

    private GestureDetectorCompat lStreetSwipeDetector, lHouseSwipeDetector, lPorchSwipeDetector; // Обнаружитель движения пальца по экрану
    /**
     * Every map switch in the class branches on this value; a value other than the two constants
     * below matches no case, so those switches do nothing.
     */
    int usedMaps; // 1-Google, 2-OSM
    private final int USE_GOOGLE_MAP = 1;
    private final int USE_OSM_MAP = 2;

    /**
     * Assigned only in mapReDraw; the OSM branches of addMarker, showClientMarkers and showGorod
     * dereference it, so mapReDraw must run first.
     */
    private MapView mMapOSM;
    private MapController mMapOSMController;
    /**
     * Snapshots taken in beforeTextChanged, so onTextChanged can put the previous text back when a
     * line break is typed.
     */
    String strHouse="",strPorch="",strStreet="";
    cGPSTracker gps;
    Timer myTimer;

    cDelayAutoCompleteTextView etStreet;
    /**
     * The address the confirm buttons return. Picking a suggestion or a template, pressing clear
     * and starting a geocode each replace the object, so fields set on an earlier instance do not
     * carry over.
     */
    cAddress myAddress;
    /**
     * Map centre of the last geocoding request. Both at 0 means the address came from typing or
     * from a list, and AddressOkPressButton then saves it as a template.
     */
    double myLatS = 0, myLonS = 0;
    ImageButton  btnClearETStreet,btnShowMap,btnAddressOkImg, btnAddressOkImgPoint;
    /**
     * Milliseconds of quiet that osmdroid's DelayedMapListener waits before passing on a scroll,
     * so one pan leads to one geocode rather than one per frame.
     */
    protected final static int DEFAULT_INACTIVITY_DELAY_IN_MILLISECS = 200;
    private static final String TAG = "MyLog";
    /**
     * idCity tags entries in the favourites lists of saveSettings; zoom 18 is the starting zoom of
     * both maps.
     */
    Integer idCity = 0,zoom = 18;
    Button btnAddressOk;
    cAddressTemplateAdapter addressTemplatesAdapter;
    /**
     * lvHistory click and delete positions index this list, so it has to stay in the same order as
     * the adapter's items.
     */
    ArrayList<cAddress> addressTemplateArray = new ArrayList<>();
    EditText etHouse, etPorch;
    /**
     * sPrefActivity is the activity-private file with the favourites lists, sPref the app file
     * named by settings (USED_MAP, ACCESS_FINE_LOCATION), and sp the default preferences (phone,
     * keep-screen-on, swipe).
     */
    SharedPreferences sp, sPrefActivity, sPref;
    final String KEEP_SCREEN_ON = "Taxi_Service_Keep_Screen_On";
    final String USE_SWIPE_ON = "Taxi_Service_Use_Swipe_On";
    LinearLayout llAddress, llHoumeAddress;
    final String PHONE = "Taxi_Service_Phone";
    /**
     * Both exit paths pass this value, 1, to setResult; it hides the inherited constant of the
     * same name.
     */
    final int RESULT_OK = 1;
    TextView tvPoint, tvComment, tvName, tvGoogleMap, tvOSM;
    ImageView imgMap;
    /**
     * Each key stores a list joined with '#'. The four lists run in parallel: entry i of each
     * belongs to the same saved address.
     */
    final String MYFAVORITESSTREETS = "MYFAVORITESSTREETS";
    final String MYFAVORITESHOUSE = "MYFAVORITESHOUSE";
    final String MYFAVORITESPORCH = "MYFAVORITESPORCH";
    final String MYFAVORITESCITY = "MYFAVORITESCITY";
    /**
     * mSelectedAddressTemplateID is set by delAddressTemplate for the removal thread.
     * mCountAddressTemplate and mMinAddressTemplateID are set by addAddressTemplate just before
     * the save thread reads them.
     */
    Integer mSelectedAddressTemplatePosition = 0,mSelectedAddressTemplateID=0,mCountAddressTemplate=0,mMinAddressTemplateID=0;
    /**
     * The phone from the default preferences, sent as the phone parameter by the template load and
     * save requests.
     */
    String mPhone = "";
    ListView lvHistory;
    /**
     * btnShowMap swaps rlAddressPanelLarge and rlAddressPanelSmoll; the fade methods animate
     * rlAddressPanelSmoll, rlAddressPanel, imgMap and divider.
     */
    RelativeLayout rlAddressPanelLarge,rlAddressPanelSmoll,rlAddressPanel,rlGoogleMap,rlOSMMap;
    TextView toastTV;
    cMainSettings mainSettings;
    InputMethodManager imm;
    View divider;
    /**
     * Trace text that the map and geocoding steps append to as each one starts and finishes.
     */
    String MESSAGE = "";
    /**
     * State of the btnShowMap toggle: 0 shows the large panel and the history, 1 the small panel
     * with the map uncovered.
     */
    Integer imgMapClick = 0;
    /**
     * The first camera-idle or OSM scroll event follows the activity's own centring on the city or
     * the client, so it is skipped; this keeps the screen from being geocoded over the caller's
     * address on opening.
     */
    boolean isFirstLoading = true;

    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    final int REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION = 0;
    GoogleMap mMapGoogle;
    ProgressBar pbStreet, pbAddressAndMap;
    /**
     * Gorod is the city centre from settings, shown when there is no client position. llClient
     * holds the GPS position, and a latitude of exactly 0 means none was obtained.
     */
    LatLng Gorod = new LatLng(0, 0);
    LatLng llClient = new LatLng(0, 0);
    LatLng constLLClient = new LatLng(0, 0);
    LatLng llDriver = new LatLng(0, 0);
    /**
     * False until onRestart sets it and false again after onStop, so showMessage opens its dialog
     * only after the activity has been stopped and restarted.
     */
    Boolean visibleOnScreen = false;
    LocationManager locationManager ,lm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Any exception thrown during setup shows its message and closes the screen with the
        // caller's original values through avayActivity(0).
        try {

            super.onCreate(savedInstanceState);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_address_and_maps);
            // Reset for this instance, so the first map event after the centring below is skipped.
            isFirstLoading = true;
            mainSettings = new cMainSettings(this);
            // City id and city centre come from cMainSettings; Gorod is where the map opens
            // without a GPS position.
            idCity = mainSettings.SAVED_CITY();
            Gorod = new LatLng(mainSettings.LAT(), mainSettings.LON());
            myAddress = new cAddress();

            sPrefActivity = getPreferences(MODE_PRIVATE);
            sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            // With no saved choice the Google map is used (1); showMap writes this key whenever
            // the user switches maps.
            usedMaps = sPref.getInt("USED_MAP", USE_GOOGLE_MAP);

            mPhone = sp.getString(PHONE, "");

            tvPoint = (TextView) findViewById(R.id.tvPoint);
            btnAddressOk = (Button) findViewById(R.id.btnAddressOk);
            btnAddressOkImg = (ImageButton) findViewById(R.id.btnAddressOkImg);
            btnAddressOkImgPoint = (ImageButton) findViewById(R.id.btnAddressOkImgPoint);
            btnShowMap = (ImageButton) findViewById(R.id.btnShowMap);
            btnClearETStreet = (ImageButton) findViewById(R.id.btnClearETStreet);
            etStreet = (cDelayAutoCompleteTextView) findViewById(R.id.etStreet);
            etHouse = (EditText) findViewById(R.id.etHouse);
            etPorch = (EditText) findViewById(R.id.etPorch);
            tvName = (TextView) findViewById(R.id.tvName);
            tvComment = (TextView) findViewById(R.id.tvComment);
            pbStreet = (ProgressBar) findViewById(R.id.pbStreet);
            pbAddressAndMap = (ProgressBar) findViewById(R.id.pbAddressAndMap);
            lvHistory = (ListView) findViewById(R.id.lvHistory);
            llAddress = (LinearLayout) findViewById(R.id.llAddress);
            llHoumeAddress = (LinearLayout) findViewById(R.id.llHoumeAddress);
            rlAddressPanel = (RelativeLayout) findViewById(R.id.rlAddressPanel);
            rlAddressPanelLarge = (RelativeLayout) findViewById(R.id.rlAddressPanelLarge);
            rlAddressPanelSmoll = (RelativeLayout) findViewById(R.id.rlAddressPanelSmoll);
            rlGoogleMap = (RelativeLayout) findViewById(R.id.rlGoogleMap);
            rlOSMMap = (RelativeLayout) findViewById(R.id.rlOSMMap);
            imgMap = (ImageView) findViewById(R.id.imgMap);
            divider = findViewById(R.id.divider);


            tvGoogleMap = (TextView) findViewById(R.id.tvGoogleMap);
            tvOSM = (TextView) findViewById(R.id.tvOSM);

            lStreetSwipeDetector = new GestureDetectorCompat(this, new MyGestureListener());

            keepScreenOn = sp.getBoolean(KEEP_SCREEN_ON, false);
            useSwipeOn = sp.getBoolean(USE_SWIPE_ON, true);

            // Fields start empty, and the type switch below fills only those that its address type
            // uses.
            etStreet.setText("");
            etHouse.setText("");
            etPorch.setText("");
            tvName.setText("");
            tvComment.setText("");

            btnAddressOk.setOnClickListener(this);
            btnAddressOkImg.setOnClickListener(this);
            btnAddressOkImgPoint.setOnClickListener(this);
            btnShowMap.setOnClickListener(this);
            btnClearETStreet.setOnClickListener(this);
            etStreet.setOnClickListener(this);
            tvGoogleMap.setOnClickListener(this);
            tvOSM.setOnClickListener(this);
            imgMap.setOnClickListener(this);


            // Чтение значений из Intent
            constDirection = getIntent().getStringExtra("DIRECTION");
            // The extras are read without defaults: the switch below dereferences vTypeAddress,
            // and the street branch calls length() on vHouse and vPorch, so callers must send all
            // of them.
            vTypeAddress = getIntent().getStringExtra("TYPEADDRESS");
            vName = getIntent().getStringExtra("NAME");
            vStreet = getIntent().getStringExtra("STREET");
            vHouse = getIntent().getStringExtra("HOUSE");
            vPorch = getIntent().getStringExtra("PORCH");
            vComment = getIntent().getStringExtra("COMMENT");
            vlatS = getIntent().getDoubleExtra("LAT", 0);
            vlonS = getIntent().getDoubleExtra("LON", 0);

            llHoumeAddress.setVisibility(View.GONE);
            myAddress.setType(vTypeAddress);
            // An unrecognised type matches no case, which leaves llAddress as laid out and the
            // house row hidden from the line above.
            switch (vTypeAddress) {
                case "street":
                    myAddress.setStreet(vStreet);
                    myAddress.setHouse(vHouse);
                    myAddress.setPorch(vPorch);
                    myAddress.setComment(vComment);

                    llHoumeAddress.setVisibility(View.GONE);
                    llAddress.setVisibility(View.GONE);


                    // setStreetText raises the threshold while it writes, so filling in the
                    // caller's street does not open the suggestion list.
                    setStreetText(vStreet);

                    // The house and porch row appears only when the caller sent a house; with a
                    // street alone the row stays hidden.
                    if (vHouse.length() > 0) {
                        etHouse.setText(vHouse);
                        llHoumeAddress.setVisibility(View.VISIBLE);
                    }
                    if (vPorch.length() > 0) {
                        etPorch.setText(vPorch);
                    }

                    break;
                // A named point goes to the info panel: its name on top, its formatted address
                // below, and no house row.
                case "point":
                    myAddress.setName(vName);
                    myAddress.setStreet(vStreet);
                    myAddress.setHouse(vHouse);
                    myAddress.setPorch(vPorch);
                    myAddress.setComment(vComment);

                    tvName.setText(myAddress.getName());
                    tvComment.setText(myAddress.getAddress());

                    llHoumeAddress.setVisibility(View.GONE);
                    llAddress.setVisibility(View.VISIBLE);

                    break;
                // The literal type "null" means the caller has no address yet; both panels stay
                // hidden.
                case "null":

                    llHoumeAddress.setVisibility(View.GONE);
                    llAddress.setVisibility(View.GONE);

                    break;
            }

            // Suggestions start once 3 characters are typed. cAddressAdapter is given the current
            // text and the server address and path from settings.
            etStreet.setThreshold(3);
            etStreet.setAdapter(new cAddressAdapter(this, etStreet.getText().toString(), mainSettings.IP_ADDRESS(), mainSettings.MAIN_PATH()));
            etStreet.setLoadingIndicator(pbStreet);
            etStreet.setClearButton(btnClearETStreet);
            // Picking a suggestion clears the street, house, porch and coordinates first, so an
            // earlier map position cannot be returned with the new address; the picked item then
            // becomes myAddress.
            etStreet.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                    setEditTextFocus(etStreet, false);
                    setStreetText("");
                    etHouse.setText("");
                    etPorch.setText("");
                    myLatS = 0;
                    myLonS = 0;
                    myAddress = (cAddress) etStreet.getAdapter().getItem(position);
                    switch (myAddress.getType()) {
                        case "street":
                            // The house row is shown after setStreetText, because the text change
                            // through twStreet hides it.
                            setStreetText(myAddress.getStreet());

                            llHoumeAddress.setVisibility(View.VISIBLE);
                            // For a street the confirm button of the point panel is hidden and
                            // focus moves to the house field so the number can be typed next.
                            btnAddressOkImgPoint.setVisibility(View.GONE);
                            btnShowMap.setVisibility(View.VISIBLE);
                            etHouse.requestFocus();
                            break;
                        case "point":
                            // A point needs no house, so the house row is hidden and its own
                            // confirm button is shown along with the info panel.
                            llHoumeAddress.setVisibility(View.GONE);
                            btnAddressOkImgPoint.setVisibility(View.VISIBLE);
                            btnShowMap.setVisibility(View.GONE);

                            llAddress.setVisibility(View.VISIBLE);
                            tvName.setText(myAddress.getName());
                            tvComment.setText(myAddress.getAddress());
                            break;
                    }
                }
            });

            // The adapter is built around the initial list; addAddressTemplates later copies the
            // loaded templates into it.
            addressTemplatesAdapter = new cAddressTemplateAdapter(this, addressTemplateArray);


            // The watchers are attached only after the Intent values have been written, because
            // twStreet hides the house row on every street change and would undo the visibility
            // chosen above.
            etStreet.addTextChangedListener(twStreet);
            etHouse.addTextChangedListener(twHouse);
            etPorch.addTextChangedListener(twPorch);

            // With items unable to take focus, taps reach the list's click listener rather than
            // views inside the rows.
            lvHistory.setItemsCanFocus(false);
            // Picking a template clears the coordinates, so confirming it counts as a typed
            // address and sends it to the server as a template again.
            lvHistory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, View v, int position,
                                        long id) {
                    myLatS = 0;
                    myLonS = 0;

                    // The position indexes addressTemplateArray, which mirrors the adapter's
                    // order.
                    myAddress = addressTemplateArray.get(position);
                    switch (myAddress.getType()) {
                        case "street":

                            llHoumeAddress.setVisibility(View.GONE);
                            llAddress.setVisibility(View.GONE);

                            btnShowMap.setVisibility(View.VISIBLE);
                            // The house row is first hidden and only shown again after the texts
                            // are set, because twStreet hides it when setStreetText changes the
                            // street.
                            setStreetText(myAddress.getStreet());
                            etHouse.setText(myAddress.getHouse());
                            etPorch.setText(myAddress.getPorch());
                            if (myAddress.getHouse().length() > 0) {
                                llHoumeAddress.setVisibility(View.VISIBLE);
                            }

                            setEditTextFocus(etStreet, false);
                            etHouse.requestFocus();

                            break;
                        // A point template clears the street fields and shows its name and address
                        // in the info panel instead.
                        case "point":
                            setStreetText("");
                            etHouse.setText("");
                            etPorch.setText("");


                            tvName.setText(myAddress.getName());
                            tvComment.setText(myAddress.getAddress());
                            btnAddressOkImgPoint.setVisibility(View.VISIBLE);
                            btnShowMap.setVisibility(View.GONE);
                            llHoumeAddress.setVisibility(View.GONE);
                            llAddress.setVisibility(View.VISIBLE);
                            break;
                        // A template of type "null" hides both panels and offers only the point
                        // confirm button.
                        case "null":
                            btnAddressOkImgPoint.setVisibility(View.VISIBLE);
                            btnShowMap.setVisibility(View.GONE);
                            llHoumeAddress.setVisibility(View.GONE);
                            llAddress.setVisibility(View.GONE);
                            break;
                    }
                }
            });

            // A long press deletes the template; returning true consumes the press, so no ordinary
            // click follows it.
            lvHistory.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent,
                                               View v, int position, long arg3) {
                    delAddressTemplate(position);
                    return true;
                }
            });

            lvHistory.setAdapter(addressTemplatesAdapter);

            // Rows run the list_layout_controller animation when the list lays them out.
            LayoutAnimationController controller = AnimationUtils.loadLayoutAnimation(aMapsAndAddressActivity.this, R.anim.list_layout_controller);
            lvHistory.setLayoutAnimation(controller);

            // Called after the adapter is attached, so the loaded templates posted back later have
            // a list to show in.
            loadAddressTemplate();



            // Each of the three fields swaps its background and brings up the keyboard on gaining
            // focus, and restores the background and hides the keyboard on losing it.
            etStreet.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.text_edit_focus);
                        showBoard();
                    } else {
                        v.setBackgroundResource(R.drawable.text_edit_shadow);
                        hideBoard(v);
                    }
                }
            });
            etHouse.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.text_edit_focus);
                        showBoard();
                    } else {
                        v.setBackgroundResource(R.drawable.text_edit_shadow);
                        hideBoard(v);
                    }
                }
            });

            etPorch.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        v.setBackgroundResource(R.drawable.text_edit_focus);
                        showBoard();
                    } else {
                        v.setBackgroundResource(R.drawable.text_edit_shadow);
                        hideBoard(v);
                    }
                }
            });


            // Both swipe directions delete, and only the first of the reported positions is used,
            // so one swipe removes one template.
            SwipeListViewTouchListener swipeListAdapterTouchListener =
                    new SwipeListViewTouchListener(lvHistory,
                            new SwipeListViewTouchListener.OnSwipeCallback() {
                                @Override
                                public void onSwipeLeft(ListView listView, int[] reverseSortedPositions) {
                                    delAddressTemplate(reverseSortedPositions[0]);
                                }

                                @Override
                                public void onSwipeRight(ListView listView, int[] reverseSortedPositions) {
                                    delAddressTemplate(reverseSortedPositions[0]);
                                }
                            },
                            true,
                            false);

            // The swipe listener is attached only when the swipe preference is on; the long press
            // deletes in either case.
            if (useSwipeOn) {
                lvHistory.setOnTouchListener(swipeListAdapterTouchListener);
            }

            // Any touch scroll or fling of the history list makes etStreet unfocusable, taking the
            // input focus away from it while the user browses the list.
            lvHistory.setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {
                    // Устанавливаем состояние влючения/выключения
                    boolean flag = false;
                    // Определяем действие в зависимости от состояния
                    switch (scrollState) {
                        case SCROLL_STATE_FLING:
                            flag = true;
                            break;
                        case SCROLL_STATE_IDLE:
                            flag = false;
                            break;
                        case SCROLL_STATE_TOUCH_SCROLL:
                            flag = true;
                            break;
                    }

                    // И выолняем действие
                    flag |= (scrollState == SCROLL_STATE_FLING);

                    if (flag) {

                        setEditTextFocus(etStreet, false);

                    }

                    if (scrollState == SCROLL_STATE_IDLE) {
                        int index = lvHistory.getLastVisiblePosition() - lvHistory.getHeaderViewsCount() - lvHistory.getFooterViewsCount();
                        int total = addressTemplatesAdapter.getCount();
                    }
                }

                @Override
                public void onScroll(AbsListView view, int firstVisibleItem,
                                     int visibleItemCount, int totalItemCount) {
                }
            });

            // With the preference on, the window keeps the screen awake while this activity is
            // shown.
            if (keepScreenOn) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            }

            // The street field is focusable and focused when the screen opens, ready for typing.
            setEditTextFocus(etStreet, true);

            // Only the container of the chosen map is visible; the map inside it is set up further
            // down, once location access is known.
            switch (usedMaps) {
                case (USE_GOOGLE_MAP):

                    rlOSMMap.setVisibility(View.GONE);
                    rlGoogleMap.setVisibility(View.VISIBLE);
                    break;
                case (USE_OSM_MAP):

                    rlOSMMap.setVisibility(View.VISIBLE);
                    rlGoogleMap.setVisibility(View.GONE);
                    break;
            }

            // The map is set up only when GPS is enabled and fine location is granted. Otherwise
            // the permission dialog is offered, unless the user earlier chose never to be asked
            // again, which is stored as 1 under ACCESS_FINE_LOCATION.
            locationManager = (LocationManager) getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
            if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // getLocation runs first, so llClient is known when the map chooses between
                    // the client position and the city centre.
                    getLocation();
                    switch (usedMaps) {

                        case (USE_GOOGLE_MAP):
                            // The Google map arrives asynchronously and onMapReady completes its
                            // setup; a map that is already held is not requested again.
                            if (mMapGoogle == null) {
                                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.mapGoogle);
                                mapFragment.getMapAsync(this);
                            }
                            break;
                        case (USE_OSM_MAP):
                            // The OSM map is built on the spot and centred on the client when a
                            // position was found.
                            mapReDraw(true);
                            break;

                    }

                } else {
                    if (sPref.getInt("ACCESS_FINE_LOCATION", 0) == 0) {
                        // The street field stops being focusable while the dialog is open.
                        setEditTextFocus(etStreet, false);
                        openRequestPermissions();
                    }
                }
            } else {
                if (sPref.getInt("ACCESS_FINE_LOCATION", 0) == 0) {
                    setEditTextFocus(etStreet, false);
                    openRequestPermissions();
                }
            }

        } catch (Exception e) {
            showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
            avayActivity(0);
        }
    }

    /**
     * The user's answer comes back through onRequestPermissionsResult under request code 0.
     */
    private void requestPermission() {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        return super.dispatchTouchEvent(ev);
    }
    /**
     * Turning focus off also hides the cursor and blocks focus by touch, so the field stays
     * unfocused until this is called with true again; the etStreet click case does that.
     */
    public void setEditTextFocus(TextView TV, boolean bFocus) {

        TV.setCursorVisible(bFocus);
        TV.setFocusable(bFocus);
        TV.setFocusableInTouchMode(bFocus);
        if (bFocus) TV.requestFocus();
    }
    /**
     * Any view attached to the window can supply the token, so callers pass a field or a panel.
     */
    private void hideBoard(View view) {
        // Скрываем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }
    /**
     * toggleSoftInput switches the keyboard between shown and hidden, so this brings it up only
     * when it is hidden at the moment of the call.
     */
    private void showBoard() {
        // Отображаем клавиатуру
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    // метод определения необходимости запросов разрешений
    private void openRequestPermissions() {

        // Yes requests the permission; the negative button only closes, so the dialog comes back
        // on the next opening; the neutral button stores 1 under ACCESS_FINE_LOCATION, which
        // onCreate checks so it stops asking.
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);

        //Setting Dialog Title
        alertDialog.setTitle(getResources().getString(R.string.Attention));

        //Setting Dialog Message
        alertDialog.setMessage("Для определения адреса по карте Вам необходимо включить геоданные (GPS). Сделать это сейчас?");

        alertDialog.setIcon(R.drawable.b_info_grey);

        // On pressing Yes button
        alertDialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestPermission();
            }
        });

        // Setting Negative Button
        alertDialog.setNegativeButton("В другой раз", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        // На нейтральной кнопке
        alertDialog.setNeutralButton("Больше не педлагать", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    int access_fine_location = 1;
                    SharedPreferences.Editor e = sPref.edit();
                    e.putInt("ACCESS_FINE_LOCATION", access_fine_location);
                    // commit writes at once, so the choice holds even if the activity closes right
                    // after.
                    e.commit();
                } catch (Exception e) {

                }
            }
        });
        // Showing Alert Message
        alertDialog.show();
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        // A grant repeats the map setup of onCreate. A denial, or an empty result array from a
        // cancelled request, leaves the map without setup and centring.
        switch (requestCode) {
            case REQUEST_CODE_PERMISSION_ACCESS_FINE_LOCATION: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    getLocation();
                    switch (usedMaps) {

                        case (USE_GOOGLE_MAP):

                            if (mMapGoogle == null) {


                                SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                                        .findFragmentById(R.id.mapGoogle);
                                mapFragment.getMapAsync(this);
                            }
                            break;
                        case (USE_OSM_MAP):
                            mapReDraw(true);
                            break;

                    }
                }
            }

        }
    }
    /**
     * With a threshold of 300 no ordinary text is long enough to start filtering, so a
     * programmatic write opens no suggestion list; the threshold goes back to 3 for typing.
     * twStreet still runs for the change.
     */
    public void setStreetText(String Street) {

        etStreet.setThreshold(300);
        etStreet.setText(Street);
        etStreet.setThreshold(3);
    }
    @Override
    public void onStop() {
        super.onStop();
        try {
            // The keyboard is hidden from the street field's window when the activity leaves the
            // screen.
            hideBoard(etStreet);

            visibleOnScreen = false;

        } catch (Exception e) {

        }
    }
    @Override
    public void onRestart()
    {
        super.onRestart();
        try
        {

            // onRestart follows only a stop, so this flag becomes true only after the first stop
            // and restart.
            visibleOnScreen = true;

        }
        catch (Exception e)
        {

        }
    }
    private void runThreadGetAddressTemplates()
    {
        // Without a connection only a toast appears, and the history list keeps what it showed.
        if (hasConnection(this))
        {
            new Thread(runGetAddressTemplates).start();
        }
        else
        {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    private void runThreadSaveAddressTemplates()
    {
        // Without a connection the template is not saved; AddressOkPressButton still returns the
        // address and closes.
        if (hasConnection(this))
        {
            new Thread(runSaveAddressTemplate).start();
        }
        else
        {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    private void runThreadDelAddressTemplates()
    {
        // The server is asked first, and the list on screen changes only when its answer comes
        // back with code 0.
        if (hasConnection(this))
        {
            new Thread(runRemoveAddressTemplate(mSelectedAddressTemplateID)).start();
        }
        else
        {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    /**
     * Stores the ID and position of the chosen template and starts the removal. A position outside
     * the list makes get throw; the catch swallows it, so nothing is sent.
     */
    public void delAddressTemplate(int position) {
        try {
            mSelectedAddressTemplateID = addressTemplateArray.get(position).getID();
            mSelectedAddressTemplatePosition = position;
            runThreadDelAddressTemplates();
        } catch (Exception e) {

        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_address, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();

        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The first press shrinks the address panel to its small form and hides the history to
            // uncover the map; the next press restores both. The keyboard is hidden either way.
            case R.id.btnShowMap:
                if (imgMapClick == 0) {
                    rlAddressPanelLarge.setVisibility(View.GONE);
                    rlAddressPanelSmoll.setVisibility(View.VISIBLE);
                    lvHistory.setVisibility(View.GONE);
                    hideBoard(rlAddressPanel);
                    imgMapClick = 1;
                } else {
                    rlAddressPanelLarge.setVisibility(View.VISIBLE);
                    rlAddressPanelSmoll.setVisibility(View.GONE);
                    lvHistory.setVisibility(View.VISIBLE);
                    hideBoard(rlAddressPanel);
                    imgMapClick = 0;
                }

                break;
            // Both confirm buttons, the one beside the street and the one of the point panel, end
            // in AddressOkPressButton.
            case R.id.btnAddressOkImg:
                AddressOkPressButton();
                break;
            case R.id.btnAddressOkImgPoint:
                AddressOkPressButton();
                break;
            case R.id.btnClearETStreet:
                // Clearing starts an empty address with zero coordinates, so a later confirm
                // cannot return an earlier map position, and focus goes back to the street field.
                myAddress = new cAddress();
                etStreet.setText("");
                etHouse.setText("");
                etPorch.setText("");
                myLatS = 0;
                myLonS = 0;
                setEditTextFocus(etStreet, true);

                llHoumeAddress.setVisibility(View.GONE);
                llAddress.setVisibility(View.GONE);

                break;
            case R.id.etStreet:
                // A tap makes the field focusable again after the list scroll or a pick turned
                // that off.
                setEditTextFocus(etStreet, true);
                break;

                case R.id.tvGoogleMap:
                    // showMap saves the choice. With false the OSM map is rebuilt without centring
                    // on the client; only its marker is added.
                    usedMaps = USE_GOOGLE_MAP;
                    showMap(false);
                    break;
                case R.id.tvOSM:
                    usedMaps = USE_OSM_MAP;
                    showMap(false);
                    break;

            default:
                break;
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // DIRECTION is read again from the same Intent each time the activity resumes, and both
        // exit paths return it.
        constDirection = getIntent().getStringExtra("DIRECTION");
    }
    @Override
    public void onBackPressed() {
        // When the caller sent a name or a street, the original values go back unchanged;
        // otherwise the result is cleared to type "null" with zero coordinates.
        if (vName.trim().length() > 0 || vStreet.trim().length() > 0) avayActivity(0);
        else avayActivity(1);
    }
    private void AddressOkPressButton() {
        Intent intent = new Intent();


        // For a street the texts on screen replace the stored fields, so edits made after picking
        // a suggestion or a template are kept; points and "null" addresses go back as stored.
        switch (myAddress.getType()) {
            case "street":
                myAddress.setStreet(etStreet.getText().toString());
                myAddress.setHouse(etHouse.getText().toString());
                myAddress.setPorch(etPorch.getText().toString());
                break;
            case "point":

                break;
            case "null":

                break;
        }

        // saved after the typed house and porch are in myAddress: the save thread reads it
        if (myLatS == 0 && myLonS == 0) {
            addAddressTemplate();
        }

        // Both exit paths send the same set of extras the caller sent, plus NAMEACTIVITY fixed to
        // ADDRESS.
        intent.putExtra("NAME", myAddress.getName());
        intent.putExtra("STREET", myAddress.getStreet());
        intent.putExtra("HOUSE", myAddress.getHouse());
        intent.putExtra("PORCH", myAddress.getPorch());
        intent.putExtra("COMMENT", myAddress.getComment());
        intent.putExtra("LAT", myLatS);
        intent.putExtra("LON", myLonS);
        intent.putExtra("DIRECTION", constDirection);
        intent.putExtra("TYPEADDRESS", myAddress.getType());
        intent.putExtra("NAMEACTIVITY", "ADDRESS");

        // finish follows at once; a save thread started above keeps running after it and still
        // reads myAddress.
        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * typeavay 1 blanks every value and sets the type to "null" with zero coordinates; any other
     * value returns the Intent's values trimmed, except the comment, which goes back as it came.
     */
    private void avayActivity(int typeavay) {
        Intent intent = new Intent();
        if (typeavay == 1) {
            vName = "";
            vStreet = "";
            vHouse = "";
            vPorch = "";
            vComment = "";
            vTypeAddress = "null";
            vlatS = 0;
            vlonS = 0;
        }

        intent.putExtra("NAME", vName.trim());
        intent.putExtra("STREET", vStreet.trim());
        intent.putExtra("HOUSE", vHouse.trim());
        intent.putExtra("PORCH", vPorch.trim());
        intent.putExtra("COMMENT", vComment);
        intent.putExtra("LAT", vlatS);
        intent.putExtra("LON", vlonS);
        intent.putExtra("DIRECTION", constDirection);
        intent.putExtra("TYPEADDRESS", vTypeAddress);
        intent.putExtra("NAMEACTIVITY", "ADDRESS");

        setResult(RESULT_OK, intent);
        finish();
    }
    /**
     * Sends the number of templates shown and the ID of the last one in the list together with the
     * new template. With 5 templates whose last ID is 42, the request carries cnt=5 and min_id=42;
     * an empty list sends 0 for both.
     */
    public void addAddressTemplate() {
        mCountAddressTemplate = 0;
        mMinAddressTemplateID = 0;
        mCountAddressTemplate = addressTemplatesAdapter.getCount();
        if (mCountAddressTemplate > 0) {
            mMinAddressTemplateID = addressTemplateArray.get(addressTemplateArray.size()-1).getID();
        }
        runThreadSaveAddressTemplates();
    }
    /**
     * Writes an empty string to each of the four favourites lists in the activity-private
     * preferences.
     */
    void clearSettings() {
        Log.d(TAG, "clearSettings");


        sPrefActivity = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPrefActivity.edit();
        ed.putString(MYFAVORITESSTREETS, "");
        ed.putString(MYFAVORITESHOUSE, "");
        ed.putString(MYFAVORITESPORCH, "");
        ed.putString(MYFAVORITESCITY, "");
        ed.commit();

    }
    /**
     * iPosition above -1 removes the iPosition-th favourite that belongs to the current city from
     * all four lists; -1 or lower adds mStreet, mHouse and mPorch at the front when the street is
     * not blank. Failures are logged and nothing is written.
     */
    void saveSettings(int iPosition, String mStreet, String mHouse, String mPorch) {
        Log.d(TAG, "saveSettings");

        try {
            sPrefActivity = getPreferences(MODE_PRIVATE);
            String MyFavoritesStreets = sPrefActivity.getString(MYFAVORITESSTREETS, "");
            String MyFavoritesHouse = sPrefActivity.getString(MYFAVORITESHOUSE, "");
            String MyFavoritesPorch = sPrefActivity.getString(MYFAVORITESPORCH, "");
            String MyFavoritesCity = sPrefActivity.getString(MYFAVORITESCITY, "");

            SharedPreferences.Editor ed = sPrefActivity.edit();

            if (iPosition > -1) {
                int iCountCity = 0;
                int iCountPosition = 0;

                // An empty city list splits into one empty string, which Integer.valueOf rejects;
                // the exception reaches the outer catch, so nothing is removed.
                String[] aMyFavoritesCity = MyFavoritesCity.split("#");

                String[] aMyFavoritesStreets = MyFavoritesStreets.split("#");
                String[] aMyFavoritesHouse = MyFavoritesHouse.split("#");
                String[] aMyFavoritesPorch = MyFavoritesPorch.split("#");

                // The loop turns the city-relative position into an index in the whole list. With
                // cities "5#7#5", idCity 5 and iPosition 1: the first 5 moves iCountCity to 1, 7
                // only moves the index on, the second 5 matches and stops the loop at index 2. If
                // no entry matches, the index ends past the last entry and nothing is removed.
                for (String c : aMyFavoritesCity) {
                    int iCity = Integer.valueOf(c);
                    if (iCity == idCity) {
                        if (iCountCity == iPosition) {

                            break;
                        } else {
                            iCountCity++;
                        }
                    }
                    iCountPosition++;
                }

                int nCount = 0;
                String MyFavorites = "";
                // Each list is rebuilt without the entry at iCountPosition. The same index is used
                // for all four lists, which keeps them parallel.
                for (String c : aMyFavoritesStreets) {
                    if (nCount != iCountPosition) {


                        if (MyFavorites.length() > 0) {
                            MyFavorites += "#" + c;
                        } else {
                            MyFavorites = c;
                        }
                    }
                    nCount++;
                }
                MyFavoritesStreets = MyFavorites;
                nCount = 0;
                MyFavorites = "";
                for (String c : aMyFavoritesHouse) {
                    if (nCount != iCountPosition) {


                        if (MyFavorites.length() > 0) {
                            MyFavorites += "#" + c;
                        } else {
                            MyFavorites = c;
                        }
                    }
                    nCount++;
                }
                MyFavoritesHouse = MyFavorites;
                nCount = 0;
                MyFavorites = "";
                for (String c : aMyFavoritesPorch) {
                    if (nCount != iCountPosition) {


                        if (MyFavorites.length() > 0) {
                            MyFavorites += "#" + c;
                        } else {
                            MyFavorites = c;
                        }
                    }
                    nCount++;
                }
                MyFavoritesPorch = MyFavorites;
                nCount = 0;
                MyFavorites = "";
                for (String c : aMyFavoritesCity) {

                    if (nCount != iCountPosition) {
                        if (MyFavorites.length() > 0) {
                            MyFavorites += "#" + c;
                        } else {
                            MyFavorites = c;
                        }
                    }
                    nCount++;
                }
                MyFavoritesCity = MyFavorites;
            } else {
                // The new entry goes to the front of all four lists, and only the streets list
                // decides whether to add a '#' separator. With no streets yet, each list becomes
                // this single entry and the city is written as plain idCity.
                if (mStreet.trim().length() > 0) {
                    if (MyFavoritesStreets.length() > 0) {

                        MyFavoritesStreets = mStreet + "#" + MyFavoritesStreets;
                        MyFavoritesHouse = mHouse + "#" + MyFavoritesHouse;
                        MyFavoritesPorch = mPorch + "#" + MyFavoritesPorch;
                        MyFavoritesCity = idCity + "#" + MyFavoritesCity;

                    } else {

                        MyFavoritesStreets = mStreet;
                        MyFavoritesHouse = mHouse;
                        MyFavoritesPorch = mPorch;
                        MyFavoritesCity = String.valueOf(idCity);

                    }
                }
            }

            // Write values.

            ed.putString(MYFAVORITESSTREETS, MyFavoritesStreets);
            ed.putString(MYFAVORITESHOUSE, MyFavoritesHouse);
            ed.putString(MYFAVORITESPORCH, MyFavoritesPorch);
            ed.putString(MYFAVORITESCITY, MyFavoritesCity);
            // Commits your edits.
            ed.commit();
        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }
    /**
     * Templates come from the server on every call; nothing is read from the local favourites
     * lists here.
     */
    void loadAddressTemplate() {
        runThreadGetAddressTemplates();
    }
    public void hideAddressPanel() {


        // Each view fades to transparent over 500 ms. Only alpha changes, so the views keep their
        // layout space.
        rlAddressPanelSmoll.animate().setDuration(500).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {


                    }
                });

        rlAddressPanel.animate().setDuration(500).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
        imgMap.animate().setDuration(500).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
        divider.animate().setDuration(500).alpha(0.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });

    }
    public void showAddressPanel() {

        // Fades the same four views back to fully opaque over 3000 ms.
        rlAddressPanelSmoll.animate().setDuration(3000).alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
        rlAddressPanel.animate().setDuration(3000).alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
        imgMap.animate().setDuration(3000).alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });
        divider.animate().setDuration(3000).alpha(1.0f)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {

                    }
                });



    }
    private void mapReDraw(boolean clientMarker) {
        final Context ctx = getApplicationContext();
        SharedPreferences sp = PreferenceManager
                .getDefaultSharedPreferences(ctx);
        // osmdroid loads its configuration from the default preferences here, before the MapView
        // is set up.
        Configuration.getInstance().load(ctx, sp);


        mMapOSM = (MapView) findViewById(R.id.mapOSM);

        // Tiles come from the default tile source and may be downloaded, with built-in zoom
        // buttons and pinch zoom on.
        mMapOSM.setTileSource(TileSourceFactory.DEFAULT_TILE_SOURCE);
        mMapOSM.setBuiltInZoomControls(true);
        mMapOSM.setUseDataConnection(true);
        mMapOSM.setMultiTouchControls(true);
        mMapOSMController =  (MapController) mMapOSM.getController();
        // инициализируем контроллер
        mMapOSMController.setZoom(zoom);
        // DelayedMapListener passes on a scroll only after 200 ms without another, so panning ends
        // in one geocode of the final centre.
        mMapOSM.setMapListener(new DelayedMapListener(new MapListener() {
            @Override
            public boolean onScroll(final ScrollEvent event) {

                // The first scroll comes from the centring done below, so it only clears the flag.
                if (isFirstLoading) {
                    isFirstLoading = false;
                } else {
                    getAddressByCoords(mMapOSM.getMapCenter().getLatitude(), mMapOSM.getMapCenter().getLongitude());
                }


                return true;
            }

            @Override
            public boolean onZoom(final ZoomEvent event) {

                // Zoom events start no geocoding; only a change of centre reported as a scroll
                // does.
                return false;
            }
        }, DEFAULT_INACTIVITY_DELAY_IN_MILLISECS));

        onTapListener();

        // A latitude of exactly 0 is what getLocation leaves without a position, so the map
        // centres on the city. Otherwise the client marker is drawn and the map is centred on it
        // only when clientMarker is true.
        if (llClient.latitude == 0) {
            showGorod();
        } else {
            addMarker(llClient.latitude, llClient.longitude, R.drawable.my_location, "");
            if (clientMarker) showClientMarkers();
        }
    }
    private void showMap(boolean clientMarker) {
        try {
            // The choice is saved first, so the next opening starts on the same map even if the
            // setup below fails.
            SharedPreferences.Editor e = sPref.edit();
            e.putInt("USED_MAP", usedMaps);
            e.commit();
        } catch (Exception e){

        }

        switch (usedMaps) {
            case (USE_GOOGLE_MAP):

                rlOSMMap.setVisibility(View.GONE);
                rlGoogleMap.setVisibility(View.VISIBLE);
                // A Google map that is already held is only shown again; it is requested only the
                // first time.
                if (mMapGoogle == null) {
                    SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                            .findFragmentById(R.id.mapGoogle);
                    mapFragment.getMapAsync(this);
                }

                break;
            case (USE_OSM_MAP):

                // The OSM map is set up again on every switch to it.
                rlOSMMap.setVisibility(View.VISIBLE);
                rlGoogleMap.setVisibility(View.GONE);
                mapReDraw(clientMarker);
                break;

        }
    }
    /**
     * Adds an event overlay whose tap and long-press handlers both return false, reporting every
     * tap as not handled so the map still receives it.
     */
    public void onTapListener()
    {
        //реализуем слушатель нажатий на карту и Overlay
        MapEventsReceiver mReceive = new MapEventsReceiver() {
            @Override
            public boolean singleTapConfirmedHelper(GeoPoint p) {
                return false;
            }

            @Override
            public boolean longPressHelper(GeoPoint p) {
                return false;
            }

        };
        MapEventsOverlay OverlayEvents = new MapEventsOverlay(getBaseContext(), mReceive);
        mMapOSM.getOverlays().add(OverlayEvents);
    }
    @Override
    public void onCameraMoveStarted(int reason) {

    }
    @Override
    public void onCameraMoveCanceled() {

    }
    @Override
    public void onCameraMove() {

    }
    /**
     * The camera settles both after the activity's own moveCamera and after each user pan. The
     * first idle only clears the flag, and later ones geocode the camera target.
     */
    @Override
    public void onCameraIdle() {

        if (isFirstLoading) {
            isFirstLoading = false;
        } else {
            LatLng cameraPosition = mMapGoogle.getCameraPosition().target;
            getAddressByCoords(cameraPosition.latitude, cameraPosition.longitude);
        }


    }
    @Override
    public void onMapReady(final GoogleMap googleMap) {
        try {
            MESSAGE += "onMapReady; ";
            // mMapGoogle is assigned before addMarker and showClientMarkers run, since both
            // dereference it.
            mMapGoogle = googleMap;
            mMapGoogle.setOnCameraIdleListener(this);
            mMapGoogle.setOnCameraMoveCanceledListener(this);
            mMapGoogle.setOnCameraMoveListener(this);
            mMapGoogle.setOnCameraMoveStartedListener(this);

            // Same choice as in mapReDraw: the city centre without a client position, otherwise
            // the client marker with the camera moved onto it.
            if (llClient.latitude == 0) {
                showGorod();
            } else {
                addMarker(llClient.latitude, llClient.longitude, R.drawable.my_location, "");
                showClientMarkers();
            }


            mMapGoogle.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
                @Override
                public void onCameraChange(CameraPosition arg0) {


                }
            });

            mMapGoogle.setOnMapClickListener(new GoogleMap.OnMapClickListener() {

                @Override
                public void onMapClick(LatLng e) {


                }
            });
            MESSAGE += "onMapReady Finish; ";
        } catch (Exception e) {
            showToast("onMapReady ex: " + e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports a connection; a
     * null NetworkInfo counts as not connected.
     */
    static public boolean hasConnection(final Context context)
    {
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
    public void getLocation() {
        try {
            MESSAGE += "getLocation; ";
            // A new cGPSTracker is made on each call, and its latitude and longitude become
            // llClient.
            gps = new cGPSTracker(aMapsAndAddressActivity.this);
            if(gps.canGetLocation()){

                double latitude = gps.getLatitude();
                double longitude = gps.getLongitude();

                llClient = new LatLng(latitude, longitude);
            }else{
                // Can't get location.
                // GPS or network is not enabled.
                // Ask user to enable GPS/network in settings.
                gps.showSettingsAlert();
                llClient = new LatLng(0, 0);
            }
            MESSAGE += "getLocation Finish; ";
        } catch (Exception e) {
        }

    }
    private void showToast(String aMessage,int aPosition,int aDuration)
    {
        // Position 0 places the toast at the top and 1 in the centre; duration 0 is short and 1
        // long. Any other value keeps the Toast default.
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast,null);
        Toast toast = new Toast(this);
        if (aPosition == 0) toast.setGravity(Gravity.TOP, 0, 0);
        if (aPosition == 1) toast.setGravity(Gravity.CENTER, 0, 0);
        if (aDuration == 0) toast.setDuration(Toast.LENGTH_SHORT);
        if (aDuration == 1) toast.setDuration(Toast.LENGTH_LONG);
        toastTV = (TextView) layout.findViewById(R.id.TV1);
        toastTV.setText(aMessage);
        toast.setView(layout);
        toast.show();
    }
    void getAddressByCoords(final double vLatitude, final double vLongitude) {
        MESSAGE += "getAddressByCoords; ";
        // The coordinates are stored at once on the calling thread, so a confirm returns the map
        // position even before the street arrives; until then myAddress is an empty address.
        myLatS = vLatitude;
        myLonS = vLongitude;
        myAddress = new cAddress();
        // the geocoder may ask the network: it runs on a thread of its own, the screen is filled on the UI thread
        new Thread(new Runnable() {
            public void run() {
                String strAdd = "";
                String myStreet = "";
                String myHouse = "";

                try {
                    Geocoder geocoder = new Geocoder(getApplicationContext());
                    List<Address> addresses = null;
                    // Only one result is asked for, and only the first line of that address is
                    // used.
                    addresses = geocoder.getFromLocation(vLatitude, vLongitude, 1);
                    if (addresses != null && addresses.size() > 0 ) {
                        Address returnedAddress = addresses.get(0);

                        String[] addressParts = null;
                        strAdd = returnedAddress.getAddressLine(0);
                        // Only the part before the first comma counts. "Main Street 12, City"
                        // gives the part "Main Street 12", house "12" and street "Main Street";
                        // "Route 2000" keeps 2000 in the street with no house.
                        addressParts = strAdd.split(",");
                        strAdd = addressParts[0];
                        String[] streetParts = addressParts[0].split("[ ]");
                        int nHouse = 0;
                        // A trailing number below 1000 is taken as the house number
                        try {
                            // A last word that is not a plain integer, such as "12a", throws; the
                            // house stays empty and the whole part is the street.
                            nHouse = Integer.parseInt(streetParts[streetParts.length - 1]);
                            if (nHouse < 1000) {
                                myHouse = String.valueOf(nHouse);
                                strAdd = "";
                                for (int i =0;i<streetParts.length-1;i++) {
                                    strAdd += streetParts[i] + " ";
                                }
                            }
                        } catch (NumberFormatException nfe) {
                            nHouse = 0;
                        }
                        strAdd = strAdd.trim();
                        myStreet = strAdd;
                    }
                    // Final copies for the posted Runnable; when the geocoder finds nothing, all
                    // three are empty.
                    final String fStreet = myStreet, fHouse = myHouse, fAdd = strAdd;
                    h.post(new Runnable() {
                        public void run() {
                            // a later camera position has asked again: its answer fills the screen
                            if (vLatitude != myLatS || vLongitude != myLonS) return;

                            myAddress.setStreet(fAdd);
                            myAddress.setHouse(fHouse);
                            myAddress.setPorch("");
                            myAddress.setComment("");
                            setStreetText(fStreet);
                            etHouse.setText(fHouse);
                            etPorch.setText("");
                            // An empty street leaves the type "null", which AddressOkPressButton
                            // returns without reading the text fields.
                            if (fAdd.length() > 0) {

                                // Shown after setStreetText, because the text change through
                                // twStreet hides the house row.
                                llHoumeAddress.setVisibility(View.VISIBLE);
                                llAddress.setVisibility(View.GONE);
                                myAddress.setType("street");
                            } else {
                                llHoumeAddress.setVisibility(View.GONE);
                                myAddress.setType("null");
                            }
                            MESSAGE += "getAddressByCoords Finish; ";
                        }
                    });
                } catch (final IOException e) {
                    // handle exception
                    e.printStackTrace();
                    h.post(new Runnable() {
                        public void run() {
                            showToast("getAddressByCoords ex: " + e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        }
                    });
                }
            }
        }).start();
    }
    /**
     * onDown returns true so the detector goes on receiving the rest of the gesture; onFling
     * returns false and treats no fling as handled.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }


        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2, float velocityX, float velocityY) {

            return false;
        }
    }
    private void addMarker(double lat, double lon, int resID, String strTitle) {
        // The Google branch needs onMapReady to have run and the OSM branch needs mapReDraw, since
        // each dereferences its map. The Google marker is centred on the point by the 0.5 anchors
        // and can be dragged.
        switch (usedMaps) {

            case (USE_GOOGLE_MAP):
                mMapGoogle.addMarker(new MarkerOptions()
                        .position(new LatLng(lat, lon))
                        .title(strTitle)
                        .anchor(.5f, .5f)
                        .draggable(true)
                        .icon( BitmapDescriptorFactory.fromResource(resID)));


                break;
            case (USE_OSM_MAP):
                Marker myMarker = new  Marker(mMapOSM);
                // The OSM marker is added as an overlay, and invalidate redraws the map so it
                // shows at once.
                myMarker.setIcon(getResources().getDrawable(resID));
                myMarker.setTitle(strTitle);
                myMarker.setPosition(new GeoPoint(lat, lon));
                mMapOSM.getOverlays().add(myMarker);
                mMapOSM.invalidate();
                break;
        }

    }
    private void showClientMarkers() {
        MESSAGE += "showClientMarkers; ";
        // Google moves the camera without animation to the client at zoom 18; OSM recentres and
        // keeps the zoom set in mapReDraw.
        switch (usedMaps) {

            case (USE_GOOGLE_MAP):
                LatLng loc = new LatLng(llClient.latitude, llClient.longitude);
                CameraUpdate center=
                        CameraUpdateFactory.newLatLngZoom(loc,
                                zoom);
                mMapGoogle.moveCamera(center);
                break;
            case (USE_OSM_MAP):
                GeoPoint startPoint = new GeoPoint(llClient.latitude, llClient.longitude);
                mMapOSMController.setCenter(startPoint);
                break;
        }
        MESSAGE += "showClientMarkers Finish; ";
    }
    private void showGorod() {
        try {
            MESSAGE += "showPetropavlovsk; ";
            switch (usedMaps) {

                case (USE_GOOGLE_MAP):
                    // Before onMapReady the Google branch does nothing. On OSM a map not yet set
                    // up throws, and the catch swallows it.
                    if (mMapGoogle != null) {
                        CameraUpdate center=
                                CameraUpdateFactory.newLatLngZoom(Gorod,
                                        zoom);
                        mMapGoogle.moveCamera(center);
                    }
                    break;
                case (USE_OSM_MAP):

                    GeoPoint startPoint = new GeoPoint(Gorod.latitude, Gorod.longitude);
                    mMapOSMController.setCenter(startPoint);
                    break;
            }
            MESSAGE += "showPetropavlovsk Finish; ";
        } catch (Exception e) {

        }
    }
    private void showMessage(String aTitle, String aMessage, Integer aPicture) {
        // The toast always appears, and the dialog too only when visibleOnScreen is set; the
        // dialog can be closed only with its OK button.
        showToast(aMessage,mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        if (visibleOnScreen) {
            AlertDialog.Builder adb = new AlertDialog.Builder(aMapsAndAddressActivity.this);
            adb.setTitle(aTitle).setMessage(aMessage).setIcon(aPicture)
                    .setCancelable(false)
                    .setNegativeButton(getResources().getString(R.string.OK),
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
            AlertDialog alert = adb.create();
            alert.show();
        }
    }
    /**
     * Runs on the UI thread through posts from runGetAddressTemplates. It empties the adapter,
     * adds each given template in order, then redraws the list.
     */
    public void addAddressTemplates(List<cAddress> lAddressTemplates) {

        addressTemplatesAdapter.clear();
        for (cAddress address : lAddressTemplates) {
            addressTemplatesAdapter.add(address);
        }
        Log.d("mylog",String.valueOf(addressTemplatesAdapter.getCount()));
        addressTemplatesAdapter.notifyDataSetChanged();

    }
    private TextWatcher twHouse = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The text before each change is kept so a typed line break can be undone.
            strHouse = etHouse.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // The house number has to start with a digit
                if (etHouse.getText().length() == 1) {
                    try {
                        Integer.parseInt(etHouse.getText().toString());
                    } catch (Exception e) {
                        etHouse.setText("");
                    }
                }
                // A typed line break restores the previous text
                if (s.charAt(start) == '\n') {
                    etHouse.setText(strHouse);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private TextWatcher twPorch = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // The text before each change is kept so a typed line break can be undone.
            strPorch = etPorch.getText().toString();
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // A typed line break restores the previous text
                if (s.charAt(start) == '\n') {
                    etPorch.setText(strPorch);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private TextWatcher twStreet = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Every change of the street, typed or written by setStreetText, hides the house row,
            // so callers show it again after setting the text.
            strStreet = etStreet.getText().toString();
            llHoumeAddress.setVisibility(View.GONE);
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            try {
                // A typed line break restores the previous text
                if (s.charAt(start) == '\n') {
                    etStreet.setText(strStreet);
                }
            } catch (Exception e) {
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    Runnable runSaveAddressTemplate = new Runnable() {
        public void run() {

            // Name, street, house, porch and type are URL-encoded as UTF-8 in the GET request,
            // followed by cnt and min_id from addAddressTemplate.
            String strURL = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/SaveAddressTemplate.php?phone=" + mPhone;

            try {
                strURL += "&name=" + URLEncoder.encode(myAddress.getName(),"UTF-8")  + "&street=" + URLEncoder.encode(myAddress.getStreet(),"UTF-8") ;

                strURL += "&house=" + URLEncoder.encode(myAddress.getHouse(),"UTF-8")  + "&porch=" + URLEncoder.encode(myAddress.getPorch(),"UTF-8") ;
                strURL += "&type=" +URLEncoder.encode(myAddress.getType(),"UTF-8") ;

                strURL += "&cnt=" + mCountAddressTemplate.toString() + "&min_id=" + mMinAddressTemplateID.toString() ;

                Log.d("mylog",strURL);
                URL url = new URL(strURL);
                URLConnection ucm = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        ucm.getInputStream()));
                // Only the first line of the answer is parsed. Any failure, such as a missing data
                // array, is printed, and the list on screen does not change either way.
                String inputLine = in.readLine();
                in.close();
                JSONObject responseJSON = new JSONObject(inputLine);
                JSONArray datarows = responseJSON.getJSONArray("data");
                JSONObject c = datarows.getJSONObject(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        ;
    };
    // each removal keeps the id it was started with: a second swipe sets the selection anew
    Runnable runRemoveAddressTemplate(final Integer idTemplate) { return new Runnable() {
        public void run() {

            // The server answers with a data array whose first row holds code; 0 means the
            // template was removed.
            String strURL = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/RemoveAddressTemplate.php?id=" + idTemplate;
            Integer code = 0;
            try {

                URL url = new URL(strURL);
                URLConnection ucm = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        ucm.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                JSONObject responseJSON = new JSONObject(inputLine);
                JSONArray datarows = responseJSON.getJSONArray("data");
                JSONObject c = datarows.getJSONObject(0);
                code = c.getInt("code");
               if (code == 0) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            // The loop runs over a copy, so removing from addressTemplateArray
                            // inside it cannot throw ConcurrentModificationException; every entry
                            // with that ID leaves both the list and the adapter.
                            for (cAddress caRemove : new ArrayList<>(addressTemplateArray)) {
                                if (!caRemove.getID().equals(idTemplate)) continue;
                                addressTemplateArray.remove(caRemove);
                                addressTemplatesAdapter.remove(caRemove);
                            }
                            addressTemplatesAdapter.notifyDataSetChanged();

                            // Once the last template is gone and the street is empty, focus and
                            // the keyboard go back to the street field.
                            if (addressTemplatesAdapter.getCount() == 0 && etStreet.getText().toString().trim().length() == 0) {

                                setEditTextFocus(etStreet, true);
                                showBoard();
                            }
                        }
                    });
                } else {
                    // Any other code posts a Runnable that does nothing, so the list keeps the
                    // template.
                    h.post(new Runnable() {
                        public void run() {


                        }

                        ;
                    });
                }
            } catch (Exception e) {
                // A network or parse failure shows its message as a long toast on the UI thread.
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        showToast(e.getMessage(),mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    }
                });
                e.printStackTrace();
            }
        }

        ;
    }; }
    Runnable runGetAddressTemplates = new Runnable() {
        public void run() {

            String strURL = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetAddressTemplates.php?phone=" + mPhone;
            // The field gets a new list on the worker thread, before the request is sent.
            addressTemplateArray = new ArrayList<cAddress>();

            try {


                URL url = new URL(strURL);
                URLConnection ucm = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(
                        ucm.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                JSONObject responseJSON = new JSONObject(inputLine);
                // The first line of the answer is JSON with a templates array. The id, kind, name,
                // street, house, porch and comment of each entry become one cAddress, kind
                // becoming its type, in server order.
                JSONArray templateList = responseJSON.getJSONArray("templates");
                JSONObject templateObject;

                for (int i = 0; i < templateList.length(); i++) {
                    templateObject = templateList.getJSONObject(i);
                    cAddress myAddress = new cAddress();
                    myAddress.setID(templateObject.getInt("id"));
                    myAddress.setType(templateObject.getString("kind"));
                    myAddress.setName(templateObject.getString("name"));
                    myAddress.setStreet(templateObject.getString("street"));
                    myAddress.setHouse(templateObject.getString("house"));
                    myAddress.setPorch(templateObject.getString("porch"));
                    myAddress.setComment(templateObject.getString("comment"));
                    addressTemplateArray.add(myAddress);
                }

                // The filled list reaches the adapter on the UI thread.
                h.post(new Runnable() {
                    public void run() {

                        addAddressTemplates(addressTemplateArray);
                    }

                    ;
                });

            } catch (Exception e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        // Any failure, whether network, JSON or a missing field, leaves an empty
                        // history list on screen.
                        addressTemplateArray = new ArrayList<>();

                        addAddressTemplates(addressTemplateArray);


                    }
                });
                e.printStackTrace();
            }
        }

        ;
    };
}
