/*
 * Lists the orders of the client whose phone number is stored in the default preferences, and
 * opens aOrderActivity for a tapped or preselected order. getClientOrders runs on a worker thread,
 * fetches and parses the orders into a new list, and posts to Handler h. There that list replaces
 * mClientOrdersArray, and addOrders refills the adapter and toggles the no-data label. The list is
 * requested in onCreate when no order id was passed, on every onResume, and in onActivityResult
 * whenever the order screen returns data. Row taps map the row position back to mClientOrdersArray
 * to find the order id.
 */
package info.taxi3.taxiservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class aOrdersListActivity extends AppCompatActivity {

    cMainSettings mainSettings;

    SharedPreferences sPref;

    SharedPreferences sp;

    /**
     * Key of the boolean preference that, when true, keeps the screen on while this screen is
     * shown.
     */
    final String KEEP_SCREEN_ON = "Taxi_Service_Keep_Screen_On";

    ProgressBar pbClientOrderList;
    ListView lvClientOrderList;

    TextView tvNoDataClientOrderList, toastTV;

    cOrderAdapter mClientOrdersAdapter;

    ArrayList<cOrder> mClientOrdersArray = new ArrayList<cOrder>();

    /**
     * Created on the main thread with the activity, so runnables the worker posts here run on the
     * UI thread.
     */
    Handler h = new Handler();

    Integer orderPosition = 0;

    final String PHONE = "Taxi_Service_Phone";
    /**
     * Phone number loaded from preferences in onCreate; it is the only client identifier sent with
     * the order request.
     */
    String mPhone = "";

    /**
     * Id of the order to open; set from the MYIDORDER extra or from a tapped row, and returned by
     * avayActivity.
     */
    Integer mSelectedOrderID = 0;

    Boolean keepScreenOn = false;

    Runnable getClientOrders = new Runnable() {
        @Override
        public void run()
        {

            // Shows the spinner on the UI thread before the network call; every branch below posts
            // a runnable that hides it again.
            h.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        pbClientOrderList.setVisibility(View.VISIBLE);
                    }
                });

            Integer id_order, id_state, cost_order;

            String name_state, state_kind, address, addressdest, order_date;

            try
            {
                // URL-encoding the phone keeps characters such as + or spaces from breaking the
                // query string.
                String data_link = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrders.php?phone_number="
                        + URLEncoder.encode(String.valueOf(mPhone), "UTF-8");

                URL request_url = new URL(data_link);

                URLConnection connection = request_url.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Only the first line is read, so the server must send the whole JSON object on
                // one line.
                String lineResult = in.readLine();
                in.close();

                JSONObject jr = new JSONObject(lineResult);

                // Expected shape: data[0] holds count and, when count is positive, data[1] holds
                // the orders array; for {"data":[{"count":0}]} the second element is never read.
                JSONArray jrdata = jr.getJSONArray("data");

                //получаем данные о количестве заказов
                JSONObject jr1 = jrdata.getJSONObject(0);

                Integer cOrders = jr1.getInt("count");

                // свой список у каждого запроса: mClientOrdersArray меняется только в UI-потоке
                final ArrayList<cOrder> clientOrders = new ArrayList<cOrder>();

                // если есть заказы
                if (cOrders > 0) {
                    //Получаем данные о заказах
                    JSONObject jr2 = jrdata.getJSONObject(1);

                    JSONArray orders = jr2.getJSONArray("orders");

                    // Each JSON object becomes one cOrder; a missing field or wrong type throws,
                    // which drops the whole list and falls into the catch below.
                    for (int i = 0; i < orders.length(); i++) {

                        // соберем все данные и создадим массив заказов
                        JSONObject ord = orders.getJSONObject(i);

                        id_order   = ord.getInt("id_order");
                        id_state   = ord.getInt("id_state");
                        name_state  = ord.getString("name_state");
                        state_kind = ord.getString("state_kind");
                        address    = ord.getString("address");
                        addressdest = ord.getString("address_dest");
                        order_date  = ord.getString("order_date");
                        cost_order  = ord.getInt("cost_order");

                        //создадим заказ
                        cOrder orderObj = new cOrder();

                        //присвоим значения
                        orderObj.setID(id_order);
                        orderObj.setIDState(id_state);
                        orderObj.setNameState(name_state);
                        orderObj.setStateKind(state_kind);
                        orderObj.setAddress(address);
                        orderObj.setAddressdest(addressdest);
                        orderObj.setCostOrder(cost_order);
                        orderObj.setOrderDate(order_date);

                        //добавим в массив заказ
                        clientOrders.add(orderObj);

                    }
                    // mClientOrdersArray is replaced before addOrders so the click listener
                    // indexes the same list, in the same order, that filled the adapter rows.
                    h.post(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                mClientOrdersArray = clientOrders;
                                addOrders(mClientOrdersArray);

                            pbClientOrderList.setVisibility(View.GONE);
                            }
                        });
                }
                // заказов нет
                else
                {
                    // With a zero or negative count the list is emptied, which makes addOrders
                    // show the no-data label.
                    h.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            mClientOrdersArray = new ArrayList<cOrder>();
                            addOrders(mClientOrdersArray);

                            pbClientOrderList.setVisibility(View.GONE);
                        }
                    });
                }
            }
            catch(Exception e)
            {
                // On any failure the list is emptied too, so orders from an earlier load do not
                // stay on screen, and the exception message is shown.
                h.post(new Runnable()
                {
                    @Override
                    public void run()
                    {

                        mClientOrdersArray = new ArrayList<cOrder>();
                        addOrders(mClientOrdersArray);

                        pbClientOrderList.setVisibility(View.GONE);
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
                e.printStackTrace();
            }

        }
    };

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        setContentView(R.layout.activity_orders_list);

        mainSettings = new cMainSettings(this);

        //получаем нужные элементы
        pbClientOrderList = (ProgressBar) findViewById(R.id.pbClientOrderList);
        lvClientOrderList = (ListView) findViewById(R.id.lvClientOrderList);

        tvNoDataClientOrderList = (TextView) findViewById(R.id.tvNoDataClientOrderList);

        // создаем  адаптер для списка клиентских заказов
        mClientOrdersAdapter = new cOrderAdapter(this, mClientOrdersArray);

        lvClientOrderList.setAdapter(mClientOrdersAdapter);

        lvClientOrderList.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // The row position indexes mClientOrdersArray directly, so that list must match
                // the adapter's row order; the chosen id is then passed to the order screen.
                orderPosition = position;

                //сохраняем ID заказа
                cOrder mOrder = mClientOrdersArray.get(orderPosition);
                mSelectedOrderID = mOrder.getID();

                openClientViewOrder(mSelectedOrderID);
            }
        });

        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);

        // An unsaved phone yields an empty string, which is still sent as the phone_number
        // parameter.
        mPhone = sp.getString(PHONE, "");

        keepScreenOn = sp.getBoolean(KEEP_SCREEN_ON, false);

        // When the preference is set, the window keeps the screen on for as long as this activity
        // is visible.
        if (keepScreenOn) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // A positive MYIDORDER extra opens that order directly instead of loading the list here;
        // 0, the default when the extra is missing, takes the list path.
        mSelectedOrderID = getIntent().getIntExtra("MYIDORDER", 0);

        if (mSelectedOrderID > 0)
        {
            openClientViewOrder(mSelectedOrderID);
        }
        else
        {
            if (hasConnection(this))
            {
                runThreadGetOrders();
            }
            else
            {
                showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
            }
        }
    }

    /**
     * Rechecks connectivity on every call, since onResume and onActivityResult call this without
     * checking first.
     */
    private void runThreadGetOrders()
    {
        if (hasConnection(this))
        {
            Thread myThread = new Thread(getClientOrders);
            myThread.start();
        }
        else
        {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // An order screen that finished without a result intent skips the reload here; onResume,
        // which runs as this activity returns to the front, still requests the list.
        if (data == null) {
            return;
        }

        runThreadGetOrders();
    }

    // показать экран просмотра клиентского заказа
    private void openClientViewOrder(Integer idOrder)
    {
        // Request code 1 is not checked in onActivityResult; any result carrying data triggers a
        // reload.
        Intent intent = new Intent(this, aOrderActivity.class);
        intent.putExtra("MYIDORDER", idOrder);
        startActivityForResult(intent, 1);
    }

    // возвращаем результат и закрываем экран
    private void avayActivity()
    {
        // Returns the selected order id and the CLIENTORDERSLIST marker to the caller with
        // RESULT_OK before closing.
        Intent i = new Intent();

        i.putExtra("MYIDORDER", mSelectedOrderID);

        i.putExtra("NAMEACTIVITY", "CLIENTORDERSLIST");

        setResult(RESULT_OK, i);

        finish();
    }

    @Override
    public void onBackPressed()
    {
        // Closes without setting a result, so the caller receives RESULT_CANCELED and no data
        // intent.
        finish();
    }

    /**
     * Inflates the custom toast layout and maps position 0 to top and 1 to center, and duration 0
     * to short and 1 to long; other values keep the Toast defaults.
     */
    private void showToast(String string, int position, int duration)
    {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast, null);

        Toast toast = new Toast(this);

        if (position == 0) {
            toast.setGravity(Gravity.TOP, 0, 0);
        }

        if (position == 1) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }

        if (duration == 0) {
            toast.setDuration(Toast.LENGTH_SHORT);
        }

        if (duration == 1) {
            toast.setDuration(Toast.LENGTH_LONG);
        }

        toastTV = (TextView) layout.findViewById(R.id.TV1);
        toastTV.setText(string);

        toast.setView(layout);

        toast.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Returns true without adding any menu items.
        return true;
    }

    /**
     * Checks Wi-Fi, then mobile, then the active network, and returns true at the first one that
     * exists and is connected, otherwise false.
     */
    public static boolean hasConnection(final Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork != null && wifiNetwork.isConnected()) {
            return true;
        }

        NetworkInfo mobileNetwork = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (mobileNetwork != null && mobileNetwork.isConnected()) {
            return true;
        }

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork != null && activeNetwork.isConnected()) {
            return true;
        }

        return false;
    }

    protected void onResume()
    {
        super.onResume();

        // Reloads the list each time the activity comes to the front, including right after
        // onCreate and after returning from the order screen.
        runThreadGetOrders();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home)
        {
            // The Up/Home arrow closes this screen like Back, without a result.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Must run on the UI thread: it clears the adapter, adds the given orders in order and
     * refreshes, then shows the no-data label only when the adapter ended up empty; any exception
     * is reported in a toast at the top.
     */
    public void addOrders(List<cOrder> orders)
    {
        try
        {
            mClientOrdersAdapter.clear();

            for (cOrder order : orders)
            {
                mClientOrdersAdapter.add(order);
            }

            mClientOrdersAdapter.notifyDataSetChanged();

            if (mClientOrdersAdapter.getCount() > 0 ) {
                tvNoDataClientOrderList.setVisibility(View.GONE);
            }
            else
            {
                tvNoDataClientOrderList.setVisibility(View.VISIBLE);
            }

        }
        catch(Exception e)
        {
            showToast(e.getMessage(), mainSettings.POS_TOP(), mainSettings.DUR_SHORT());
        }


    }
}
