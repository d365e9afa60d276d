/*
 * Lists the order templates stored on the server for the phone number kept in default shared
 * preferences. The user can delete a template or send its id back to the calling activity.
 * onCreate starts getTemplates on a worker thread, which fetches JSON, rebuilds
 * ordersTemplatesArray and posts addOrdersTemplates to the main thread through the Handler h. A
 * row tap stores templatePosition and opens a menu dialog. The chosen entry sets mSelectedTemplate
 * and mSelectedTemplateID, then either opens a delete confirmation that runs removeTemplate on
 * another worker thread or ends the activity with a result. templatePosition is an index into
 * ordersTemplatesArray, so that list and the adapter rows must stay in the same order.
 */
package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class aMyOrderTemplateActivity extends AppCompatActivity {

    private static final String TAG = "MyLog";

    cMainSettings mainSettings;
    TextView toastTV;

    /**
     * Created while the activity is constructed on the main thread, so it binds to the main
     * looper; the worker threads make every view change by posting through it.
     */
    Handler h = new Handler();

    /**
     * Index of the last tapped row, read by both dialog handlers and by removeTemplate to pick an
     * entry from ordersTemplatesArray; it stays 0 until a row is tapped.
     */
    Integer templatePosition = 0;

    ProgressBar pbTemplates;
    ListView lvTemplates;
    TextView tvNodata;

    Boolean showTemplates = false;
    /**
     * Filled in onCreate from preferences under the PHONE key; when nothing is stored it stays
     * empty and is sent as an empty phone parameter.
     */
    String mPhone = "";

    /**
     * Set from the template at templatePosition when a menu entry is picked; the id goes into the
     * delete URL and the result intent, the title into the confirmation text.
     */
    Integer mSelectedTemplateID = 0;
    String mSelectedTemplate = "";

    SharedPreferences sp;

    String[] mTemplate = {};

    String[] mMenuTemplates = {};
    ArrayList mTemplatesID = new ArrayList();

    ArrayAdapter<String> templatesAdapter;
    ArrayList templatesArray = new ArrayList();

    public final static int TYPE_DELETE = 0;
    public final static int TYPE_ADD = 1;
    public final static int TYPE_SELECT = 2;
    public final static int TYPE_REFRESH = 3;

    /**
     * Holds the loaded templates in the same order as the list rows; getTemplates replaces this
     * list object instead of refilling it.
     */
    ArrayList<cOrderTemplate> ordersTemplatesArray = new ArrayList<cOrderTemplate>();
    cOrderTemplateAdapter ordersTemplatesAdapter;

    /**
     * Entries kept in the same order as cBasicMenuAdapter, so a row position in the menu dialog is
     * an index into this list.
     */
    ArrayList<cBasicMenu> basicMenuArray = new ArrayList<cBasicMenu>();
    cBasicMenuAdapter cBasicMenuAdapter;

    final String PHONE = "Taxi_Service_Phone";
    /**
     * Dialog id passed to showDialog; onCreateDialog and onPrepareDialog both switch on it.
     */
    private final int IDD_TOKEN_TEMPLATE = 1;//меню позиции шаблона заказа
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_template);

        mainSettings = new cMainSettings(this);

        pbTemplates = findViewById(R.id.pbTemplates);
        lvTemplates = findViewById(R.id.lvTemplates);
        tvNodata = findViewById(R.id.tvNoDataOrderTemplate);

        //настройка списка шаблонов заказа
        // создаем адаптер для массива <cOrderTemplate>
        ordersTemplatesAdapter = new cOrderTemplateAdapter(this, ordersTemplatesArray);
        lvTemplates.setAdapter(ordersTemplatesAdapter);
        //обробатываем касание позиции
        lvTemplates.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Only records the position; the template itself is read from ordersTemplatesArray
            // later, when a menu entry is picked.
            @Override
            public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {
                //загружаем сюда позицию по которой кликнули
                templatePosition = position;
                //запускаем диалог позиции с таким ид
                showDialog(IDD_TOKEN_TEMPLATE);
            }
            });

        //массив для контекстного меню
        cBasicMenuAdapter = new cBasicMenuAdapter(this, basicMenuArray);
        //готовим контекстное меню
        prepareContextMenu();

        //настройка ActionBar
        getSupportActionBar().setHomeButtonEnabled(true);//кнопка "назад"
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);       //For Back Navigation

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        mPhone = sp.getString(PHONE, "");

        // Entries for the single-choice list built in onCreateDialog; their indexes are what its
        // click handler switches on.
        mMenuTemplates = new String[]{"Удалить шаблон", "Использовать шаблон", "ЗАКРЫТЬ"};

        //проверяем подключение к тнтернету
        boolean isConnected = hasConnection(this);

        // Without a connection no request is made and the list stays empty; only a toast is shown.
        if (isConnected)
        {
            // The network request runs off the main thread; getTemplates posts every UI change
            // back through h.
            new Thread(getTemplates).start(); //загружаем шаблоны
        }
        else
        {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }//*else*//

    }//*OnCreate*//

    /**
     * Rebuilds basicMenuArray and refills the adapter with the same two entries, delete then use;
     * the adapter was created with the earlier list, so adding each entry to both is what keeps
     * positions and entries matching.
     */
    void prepareContextMenu() { //готовим массив для контекстного меню (выпадающий список)
        //массив для контекстного меню, содержимое.
        basicMenuArray = new ArrayList<cBasicMenu>();
        //очищаем содержимое контекстного меню
        cBasicMenuAdapter.clear();

        cBasicMenu bas = new cBasicMenu(TYPE_DELETE, "Удалить шаблон", "");
        basicMenuArray.add(bas);
        cBasicMenuAdapter.add(bas);
        bas = new cBasicMenu(TYPE_SELECT, "Использовать шаблон", "");
        basicMenuArray.add(bas);
        cBasicMenuAdapter.add(bas);
    }

    /**
     * Built once per dialog id and reused on later showDialog calls; the single-choice list starts
     * with entry 0 preselected.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb;
        switch (id) {
            case IDD_TOKEN_TEMPLATE:
                adb = new AlertDialog.Builder(this);
                adb.setTitle("МЕНЮ");
                adb.setCancelable(true);
                adb.setSingleChoiceItems(mMenuTemplates, 0, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // The template is read at click time, so the choice acts on the most
                        // recently tapped row.
                        cOrderTemplate template = ordersTemplatesArray.get(templatePosition);
                        mSelectedTemplate = template.getTitle();
                        mSelectedTemplateID = template.getID();
                        // which is the index in mMenuTemplates: 0 opens the delete confirmation, 1
                        // returns the template, and 2 matches no case and only dismisses.
                        switch (which) {
                            case 0:
                                openRemoveTemplateDialog("Удалить шаблон " + mSelectedTemplate + "?");
                                break;
                            case 1:
                                avayActivity();
                                break;
                        }//*switch*//
                        dialog.dismiss();
                    }//*onclick*//
                });
                return adb.create();
        }//*switch*//
        return null;
    }
    /**
     * Runs before every display of the dialog and replaces its whole content with a new ListView
     * over cBasicMenuAdapter, so the rows shown come from basicMenuArray rather than
     * mMenuTemplates.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case IDD_TOKEN_TEMPLATE:
                try {
                    ListView lv = new ListView(this);//выпадающий список
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View itemClicked, int position, long id) {

                            cBasicMenu bm = basicMenuArray.get(position);//позиция из массива со списком пунктов меню.
                            cOrderTemplate template = ordersTemplatesArray.get(templatePosition);
                            mSelectedTemplate = template.getTitle();
                            mSelectedTemplateID = template.getID();
                            // Dispatches on the entry's type rather than its position, so
                            // reordering the menu entries does not change what each one does.
                            switch (bm.getType())
                            {
                                case TYPE_DELETE://удалить шаблон
                                    openRemoveTemplateDialog("Удалить шаблон " + mSelectedTemplate + "?");
                                    break;
                                case TYPE_SELECT://использовать шаблон
                                    avayActivity();
                                    break;
                            }//*switch*//
                            //закрываем диалог
                            dialog.dismiss();
                        }//*OnItemClick*//
                    });//*setOnItemClickListener*// //касание позиции контекстного списка.
                    //загружаем адаптер с пунктами меню
                    try {
                        lv.setAdapter(cBasicMenuAdapter);
                    } catch (Exception ex) {
                        showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }

                    // generate ListView from ArrayList (меню позиции со списке)
                    dialog.setContentView(lv);
                } catch (Exception ex) {
                    showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
        }//*switch*//
    }
    /**
     * Returns RESULT_OK with the chosen id under IDORDERTEMPLATE and NAMEACTIVITY set to
     * ORDERSTEMPLATES so the caller can tell which screen answered; setResult has to come before
     * finish for the result to be delivered.
     */
    private void avayActivity()
    {
        Intent intent = new Intent();
        intent.putExtra("IDORDERTEMPLATE", mSelectedTemplateID);
        intent.putExtra("NAMEACTIVITY", "ORDERSTEMPLATES");
        setResult(RESULT_OK, intent);

        finish();
    }
    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and no template id.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Returns true with no items added; the only action bar action is the home button, handled in
     * onOptionsItemSelected.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    /**
     * Only the positive button starts removeTemplate; the negative one does nothing besides
     * letting the dialog close.
     */
    private void openRemoveTemplateDialog(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(message);
        builder.setIcon(R.drawable.b_delete_grey);
        builder.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                new Thread(removeTemplate).start();
            }
        });
        builder.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        builder.show();
    }
    Runnable removeTemplate = new Runnable()
    {
        public void run()
        {
            // Only the template id from mSelectedTemplateID is sent, not the phone number.
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/RemoveOrderTemplate.php?id=" + mSelectedTemplateID;
            // the template is taken now: a tap on another one while the request runs moves templatePosition
            final cOrderTemplate template = ordersTemplatesArray.get(templatePosition);
            //в ответе имя таблицы = data, первая запись содержит code

            Integer code = 999;

            URLConnection connection;
            BufferedReader reader;
            try
            {
                connection = new URL(url).openConnection();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the response is parsed, so the server has to return the
                // whole JSON on a single line.
                String result = reader.readLine();
                reader.close();

                // The code reads data[0].code; a missing key, an empty array or text that is not
                // JSON throws and ends in the catch below.
                JSONObject json = new JSONObject(result);
                JSONArray dataJsonObj = json.getJSONArray("data");//первичный масив данных
                JSONObject object;

                object = dataJsonObj.getJSONObject(0);//результат удаления

                // 0 means the server deleted it; any other value, for example 1, only shows the
                // error toast and leaves the list unchanged.
                code = object.getInt("code");
                //признак успешного удаления записи
                if (code == 0)
                {
                    // List and adapter are changed on the main thread, and the template captured
                    // at the start is removed as an object, not by index, so rows that shifted
                    // meanwhile do not matter.
                    h.post(new Runnable()
                    {
                        public void run()
                        {
                            //удаляем шаблон
                            ordersTemplatesArray.remove(template);
                            ordersTemplatesAdapter.remove(template);
                            //запросим обновление отображения
                            ordersTemplatesAdapter.notifyDataSetChanged();

                            showToast("Шаблон удален", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());

                            // Shows the empty-list message once the last template has been
                            // removed.
                            if (ordersTemplatesAdapter.getCount() > 0) {
                                tvNodata.setVisibility(View.GONE);
                            }
                            else
                            {
                                tvNodata.setVisibility(View.VISIBLE);
                            }
                        }//*run*//
                    });//*post*//

                }
                else//шаблон не был удален
                {
                    h.post(new Runnable()
                    {
                        public void run()
                        {
                            showToast("Ошибка удаления шаблона", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        }
                    });
                }//*else*//
            }//*try*//
            catch(Exception exc) {
                // Network, stream and JSON errors all end here; the list is not changed and the
                // exception message is shown for the long duration.
                h.post(new Runnable() {
                    public void run() {
                        showToast(exc.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    }
                });
                exc.printStackTrace();
            }//*catch*//

        }//*run*//
    };//*Runnable removeTemplate*//

    /**
     * Shows a toast built from the toast layout. Position 0 puts it at the top and 1 in the
     * center. Duration 0 is short and 1 is long. Any other value leaves that setting untouched.
     */
    private void showToast(String message, int position, int duration)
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
        // The message is written into the TV1 view of the freshly inflated layout.
        toastTV = (TextView)layout.findViewById(R.id.TV1);
        toastTV.setText(message);
        toast.setView(layout);
        toast.show();
    }
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The action bar home button closes the screen the same way back does, with no result
            // set.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Fills templatesAdapter and mTemplatesID from two parallel arrays, so the id at an index
     * belongs to the title at the same index; ID needs at least as many entries as templates, and
     * any exception, such as an index out of range, is shown as a toast.
     */
    void loadTemplates(String[] templates, Integer[] ID) {
        try {
            //очищаем и заполняем данными
            templatesAdapter.clear();
            //заполняем массив с айдишниками
            mTemplatesID.clear();
            for (int i = 0; i < templates.length; i++) {
                //запомним ИД шаблона
                mTemplatesID.add(ID[i]);
                //добавляем шаблон
                templatesAdapter.add(templates[i]);
            }

            templatesAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }// load*//

    /**
     * Every one of its three endings hides the progress bar and passes a list to
     * addOrdersTemplates: templates found, a count of 0 or less, or any exception; the last two
     * pass an empty list.
     */
    Runnable getTemplates = new Runnable() {
        public void run() {

            h.post(new Runnable() {
                public void run() {
                    pbTemplates.setVisibility(View.VISIBLE);
                }
            });

            //DATA in JSON
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrderTemplates.php?phone=" + Uri.encode(mPhone);
                    //в ответе имя таблицы = data и внутри этой таблицы содержатся записи
                    //name="count", name="templates"
            Integer count = 0;

            URLConnection connection;
            BufferedReader reader;
            try {
                connection = new URL(url).openConnection();
                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String result = reader.readLine();
                reader.close();

                // Expected layout: data[0] holds count and, when count is above 0, data[1] holds a
                // templates array of objects with template, id and description.
                JSONObject json = new JSONObject(result);
                JSONArray dataJsonObj = json.getJSONArray("data");
                JSONObject object = dataJsonObj.getJSONObject(0);//количество шаблонов

                count = object.getInt("count");

                //новый масив шаблонов
                ordersTemplatesArray = new ArrayList<cOrderTemplate>();

                String template, description;
                Integer id;

                if (count > 0)
                {
                    object = dataJsonObj.getJSONObject(1);
                    JSONArray arrayTemplates = object.getJSONArray("templates");
                    // The loop follows the array length, not count, which only decides whether
                    // data[1] is read; with count 2 and three entries in templates, three rows are
                    // added.
                    for (int i = 0; i < arrayTemplates.length(); ++i)
                    {
                        object = arrayTemplates.getJSONObject(i);
                        //шаблон адреса по которому едем
                        template = object.getString("template");
                        id = object.getInt("id");
                        description = object.getString("description");
                        //заполняем список шаблонов
                        cOrderTemplate orderTemplate = new cOrderTemplate(id, template, description);
                        ordersTemplatesArray.add(orderTemplate);
                    }
                    //запрашиваем у основного потока добавления в список
                    h.post(new Runnable() {
                        public void run() {

                            addOrdersTemplates(ordersTemplatesArray);
                            pbTemplates.setVisibility(View.GONE);
                        }//*run*//
                    });
                }
                else
                {
                    //запрашиваем у основного потока добавления в список
                    h.post(new Runnable() {
                        public void run() {
                            // Count of 0 or less: the empty list makes addOrdersTemplates clear
                            // the rows and show the empty-data message.
                            ordersTemplatesArray = new ArrayList<cOrderTemplate>();
                            addOrdersTemplates(ordersTemplatesArray);
                            pbTemplates.setVisibility(View.GONE);
                        }//*run*//
                    });
                }//*count*//
            }//*try*//
            catch(Exception exc)
            {
                h.post(new Runnable() {
                    public void run() {
                        ordersTemplatesArray = new ArrayList<cOrderTemplate>();
                        addOrdersTemplates(ordersTemplatesArray);
                        pbTemplates.setVisibility(View.GONE);
                        showToast(exc.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    }
                });
                exc.printStackTrace();
            }
        } //*run*//
    };
    //добавление шаблонов заказа в массив
    public void addOrdersTemplates(List<cOrderTemplate> templatesArray) {
        // очищаем и заполняем данными
        ordersTemplatesAdapter.clear();
        // Clears the adapter, then re-adds every template in list order, which keeps row positions
        // equal to indexes in ordersTemplatesArray when that list is passed in.
        for(cOrderTemplate p : templatesArray) {
            ordersTemplatesAdapter.add(p);
        }
        //запросим обновление отображения
        ordersTemplatesAdapter.notifyDataSetChanged();

        // tvNodata is shown only when no row remains and hidden otherwise.
        if (ordersTemplatesAdapter.getCount() > 0) {
            tvNodata.setVisibility(View.GONE);
        }
        else
        {
            tvNodata.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected,
     * checked in that order; a lookup that returns null counts as not connected.
     */
    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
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

}//*Activity*//
