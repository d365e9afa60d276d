/*
 * Signs a user in by phone number and a one-time code, after the user picks a city from a list
 * loaded from the server. Clicks on the button or the city field start background threads that
 * call the GetCities, GetCode and CheckCode scripts. Each thread reads a single line of JSON and
 * posts its result through the Handler h back to the UI thread. There the result fills the city
 * dialog, unlocks the code field, or saves the code and phone and opens aMainNavActivity. No code
 * is requested or checked until a city has been chosen.
 */
package info.taxi3.taxiservice;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class aGetCodeActivity extends AppCompatActivity implements View.OnClickListener {

    // Активити получения и проверки кода
    private final static String TAG = "MyLog";
    /**
     * Default preferences hold the saved phone and code under PHONE and CODE. The city goes to the
     * separate file sPref instead.
     */
    SharedPreferences sp;
    /**
     * Created while the activity is being constructed on the main thread, so every Runnable the
     * worker threads post to h runs on the UI thread.
     */
    Handler h = new Handler();
    ProgressBar pbGetCodeActivity;


    TextView tvCodeInfo;
    EditText tvCodePhoneNumber;
    TextView toastTV;
    EditText tvCode;
    TextView tvCity;

    Button btnCheckCode;

    // Класс с настройками
    cMainSettings mainSettings;
    Intent myOrderService;

    // Список с городами
    String[] mCitiesName = new String[0];
    Integer[] mCitiesID = new Integer[0];
    /**
     * Stays 0 until the user picks an entry in the city dialog, and onClick treats 0 as "no city
     * chosen".
     */
    Integer mSelectedCityID = 0;
    String mSelectedCity = "";

    final String CODE = "Taxi_Service_Code";
    final String PHONE = "Taxi_Service_Phone";

    /**
     * Named preferences file from mainSettings.SHARED_PREF(), which reselectCity writes the city
     * id into under MY_CITY.
     */
    SharedPreferences sPref;
    final String MY_CITY = "MYCITY";

    // Прочее
    private final int IDD_CITIES = 5;


    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_code);

        // Устанавливаем настройки основего класс
        mainSettings = new cMainSettings(this);

        // Помещаем значения текстовых полей и кнопки в соответствующие переменные

        tvCodeInfo = (TextView) findViewById(R.id.tvCodeInfo);
        tvCodePhoneNumber = (EditText) findViewById(R.id.tvCodePhoneNumber);
        tvCode = (EditText) findViewById(R.id.tvCode);
        tvCity = (TextView) findViewById(R.id.tvCity);
        btnCheckCode = (Button) findViewById(R.id.btnCheckCode);
        pbGetCodeActivity = (ProgressBar) findViewById(R.id.pbGetCodeActivity);

        /** Вешаем слушатели на кнопку и поле города */
        btnCheckCode.setOnClickListener(this);
        tvCity.setOnClickListener(this);
        // The watcher is registered before the saved phone is written into the field, so it
        // already sees that setText call.
        tvCodePhoneNumber.addTextChangedListener(twCodePhoneNumber);

        /** Открываем настроечный файл и считываем ранее введенный телефон */
        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        PhoneNumber = sp.getString(PHONE, "");
        // When no phone was saved this sets an empty text, and the watcher registered above
        // immediately replaces it with the "87" prefix.
        tvCodePhoneNumber.setText(PhoneNumber);

        /** Кнопка "Стрелка назад" */
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Runs on both gaining and losing focus, so an emptied field gets the prefix back either
        // way.
        tvCodePhoneNumber.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Пустое поле телефона заполняем префиксом
                if (tvCodePhoneNumber.getText().length() == 0) {
                    tvCodePhoneNumber.setText("87");
                    tvCodePhoneNumber.requestFocus();
                    tvCodePhoneNumber.setSelection(tvCodePhoneNumber.getText().length());
                }
            }
        });

    }

    /**
     * Keeps at least the two-character prefix in the phone field and moves the cursor to the end
     * when a newline is typed.
     */
    private TextWatcher twCodePhoneNumber = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            char toCompare = '\n';
            try {
                // setText here fires this watcher again. The nested call sees length 2 and does
                // not reset, so the recursion stops after one level.
                if (tvCodePhoneNumber.getText().length() < 2) {
                    tvCodePhoneNumber.setText("87");
                    tvCodePhoneNumber.requestFocus();
                    tvCodePhoneNumber.setSelection(tvCodePhoneNumber.getText().length());
                }

                // After a deletion, start can equal the text length, so charAt throws. The empty
                // catch swallows that and every other exception from this check.
                if (s.charAt(start) == toCompare) {

                    tvCodePhoneNumber.requestFocus();
                    tvCodePhoneNumber.setSelection(tvCodePhoneNumber.getText().length());

                }
            } catch (Exception e) {

            }

        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns true without adding any items, so the menu has no entries.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }


    /**
     * Handles both the check-code button and the city field, and decides from the field contents
     * whether to request a code or verify one.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {

            // Если нажата кнопка проверки кода
            case R.id.btnCheckCode:
                // Numbers shorter than 11 characters are rejected here. Everything below can
                // assume at least 11 characters.
                if (tvCodePhoneNumber.getText().toString().length() < 11) {
                    showToast("Неверно указан номер телефона...", mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    return;
                }

                if (mSelectedCityID == 0) {
                    showToast("Укажите город...", mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    return;
                }

                // Если оба поля заполнены и город выбран - проверяем код
                boolean bt1 = (tvCodePhoneNumber.getText().toString().length() == 11);
                boolean bt2 = (tvCode.getText().toString().length() > 0);
                boolean bt3 = (mSelectedCityID > 0);
                if (bt1 & bt2 & bt3) {
                    runThreadCheckCode();
                    return;
                }

                // Если не заполнен код, запрашиваем его у сервера при условии, что город выбран, телефон введен
                bt2 = (tvCode.getText().toString().length() == 0);
                boolean bt4 = (tvCodePhoneNumber.getText().toString().length() > 0);
                if (bt2 & bt4 & bt3) {
                    runThreadGetCode();
                    tvCode.requestFocus();
                    return;
                }

                break;

            // Every tap on the city field downloads the list again before the dialog is shown.
            case R.id.tvCity:
                runThreadgetCities();
                break;

            default:
                break;
        }
    }

    ///////////////////////////////
    // многопоточность
    //////////////////////////////

    // Вызов потока загрузки городов
    private void runThreadgetCities() {
        if (hasConnection(this)) {
            new Thread(getCities).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    // Вызов потока проверки кода для телефона
    private void runThreadCheckCode() {
        if (hasConnection(this)) {
            new Thread(checkCode).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    // Вызов потока выдачи кода для телефона
    private void runThreadGetCode() {
        if (hasConnection(this)) {
            new Thread(getCode).start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    // Поток загрузки городов
    Runnable getCities = new Runnable() {
        public void run() {
            // Uses IP_ADDRESS_PTR(), while the code requests use IP_ADDRESS().
            String url = "http://" + mainSettings.IP_ADDRESS_PTR() + mainSettings.MAIN_PATH() + "/GetCities.php";

            Log.d(TAG, url);

            String line; //Для чтения сервера
            Integer total = 0;

            try {
                // получение данных
                URL urlObj = new URL(url);
                URLConnection conn = urlObj.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                // Only the first line of the response is read, so the whole JSON reply must fit on
                // one line.
                line = reader.readLine();
                reader.close();
                JSONObject jObj = new JSONObject(line);


                ///////////////////////////////////////////////////////
                // Разбираем массив data, первый элемент которого содержит кол-во записей
                ///////////////////////////////////////////////////////
                JSONArray prov = jObj.getJSONArray("data"); // получение массива data
                Log.d(TAG, jObj.toString());
                JSONObject provData = prov.getJSONObject(0); // получение первого элемента массива
                total = provData.getInt("count"); // количество городов

                //Проверки
                if (total > 0) {
                    final String citiesNameData[] = new String[total];
                    final Integer citiesIDData[] = new Integer[total];

                    JSONArray result = prov.getJSONObject(1).getJSONArray("cities");
                    String name = "";
                    Integer id = 0;


                    // The loop runs over the cities array, not count. A cities array longer than
                    // count throws here and lands in the catch. A shorter one leaves null slots at
                    // the end of both arrays.
                    for (int i = 0; i < result.length(); i++) {
                        JSONObject cities = result.getJSONObject(i);
                        name = cities.getString("name");
                        id = cities.getInt("id");

                        citiesNameData[i] = name;
                        citiesIDData[i] = id;

                    }

                    /////////////////////////////////////////////////
                    // OUTPUT
                    /////////////////////////////////////////////////

                    h.post(new Runnable() {
                        public void run() {
                            loadCitiesList(citiesNameData, citiesIDData);
                        }
                    });
                }
            } catch (Exception e) {
                // При ошибке загружаем пустой список
                h.post(new Runnable() {
                    public void run() {
                        String citiesName[] = new String[0];
                        Integer citiesId[] = new Integer[0];
                        loadCitiesList(citiesName, citiesId);
                    }
                });
                e.printStackTrace();
            }
        }
    };

    // Объявляем поток для проверки кода
    String PhoneNumber = "";
    String Code = "";
    Runnable checkCode = new Runnable() {
        // Shows the progress bar, sends the phone and code to CheckCode.php, and treats data[0].ok
        // == 1 as a successful login.
        public void run() {

            // Показываем progress bar через UI-поток
            h.post(new Runnable() {
                public void run() {
                    // progress bar
                    pbGetCodeActivity.setVisibility(View.VISIBLE);
                }
            });

            // Помещаем введенные телефон и код в переменные
            PhoneNumber = tvCodePhoneNumber.getText().toString();
            Code = tvCode.getText().toString();

            // Создаем URL, в переменных передаем телефон и введенный код
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/CheckCode.php?" + "phone_number=" + Uri.encode(PhoneNumber) + "&code=" + Uri.encode(Code);

            String line; //Для чтения сервера
            Integer isValidCode = 0;

            try {
                // получение данных
                URL urlObj = new URL(url);
                URLConnection conn = urlObj.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                line = reader.readLine();
                reader.close();

                Log.d(TAG, line);

                JSONObject jObj = new JSONObject(line);

                ///////////////////////////////////////////////////////
                // Разбираем массив data
                ///////////////////////////////////////////////////////
                JSONArray prov = jObj.getJSONArray("data"); // получение массива data
                Log.d(TAG, prov.toString());
                JSONObject provData = prov.getJSONObject(0); // получение первого элемента массива
                // getInt throws if "ok" is missing or not numeric, which ends in the generic error
                // toast.
                isValidCode = provData.getInt("ok"); // признак верного кода


                /*
                 * Переменная isValidCode будет содержать
                 * 1 - Верный код, авторизация пройдена
                 * иное значение - Неверный код
                 */

                final Integer finalisValidCode = isValidCode;


                h.post(new Runnable() {
                    public void run() {

                        // Скрываем progressbar
                        pbGetCodeActivity.setVisibility(View.GONE);

                        // Only the value 1 counts as success. Any other number shows the "Код
                        // неверен" toast and leaves the user on this screen.
                        if (finalisValidCode == 1) {
                            // Сохраняем код в настроечный файл в ОС телефона
                            saveCode(Code, PhoneNumber);
                            // The phone and code are saved before the screen switch is scheduled,
                            // so the next onCreate finds the phone already stored.
                            openHomeActitvity();
                        } else {
                            showToast("Код неверен", mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                        }
                    }
                });

            } catch (NullPointerException e) {
                h.post(new Runnable() {
                    public void run() {

                        h.post(new Runnable() {
                            public void run() {

                                // Скрываем progressbar
                                pbGetCodeActivity.setVisibility(View.GONE);
                            }
                        });

                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {

                        // Скрываем progressbar
                        pbGetCodeActivity.setVisibility(View.GONE);
                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

                e.printStackTrace();
            }
        }
    };

    // Объявляем поток для получения кода
    Runnable getCode = new Runnable() {
        // Asks GetCode.php to send a code to the entered phone. The reply needs both data[0].ok
        // and data[1].msg.
        public void run() {

            // Показываем progress bar через UI-поток
            h.post(new Runnable() {
                public void run() {
                    // progress bar
                    pbGetCodeActivity.setVisibility(View.VISIBLE);
                }
            });

            // Помещаем введенный телефон и код в переменные
            PhoneNumber = tvCodePhoneNumber.getText().toString();
            Code = tvCode.getText().toString();

            // Создаем URL, в переменной передаем телефон
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetCode.php?" + "phone_number=" + Uri.encode(PhoneNumber);

            String line; //Для чтения сервера
            Integer isCodeSent = 0;
            String msg = "";

            try {
                // получение данных
                URL urlObj = new URL(url);
                URLConnection conn = urlObj.openConnection();
                BufferedReader reader = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                line = reader.readLine();
                reader.close();
                Log.d(TAG, line);


                JSONObject jObj = new JSONObject(line);

                ///////////////////////////////////////////////////////
                // Разбираем массив data
                ///////////////////////////////////////////////////////
                JSONArray prov = jObj.getJSONArray("data"); // получение массива data
                Log.d(TAG, prov.toString());
                JSONObject provData = prov.getJSONObject(0); // получение первого элемента массива
                isCodeSent = provData.getInt("ok"); // признак принятого запроса
                // msg is read before ok is examined, so a reply without a second element fails as
                // a whole and shows the generic error, not the server's text.
                msg = prov.getJSONObject(1).getString("msg");

                /*
                 * Переменная isCodeSent будет содержать
                 * 1 - Запрос принят, код выслан
                 */

                final Integer finalIsCodeSent = isCodeSent;
                final String finalMsg = msg;
                h.post(new Runnable() {
                    public void run() {
                        // Проверяем ответ
                        if (finalIsCodeSent == 1) {
                            // Скрываем progressbar
                            pbGetCodeActivity.setVisibility(View.GONE);
                            // Меняем текст кнопки, чтобы пользователь знал, что он теперь может проверить код
                            btnCheckCode.setText("проверить секретный код");
                            tvCode.setEnabled(true);
                            // Выводим сообщение сервера
                            showToast(finalMsg, mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                            return;
                        }
                        // Запрос не принят: скрываем progressbar и выводим сообщение сервера
                        pbGetCodeActivity.setVisibility(View.GONE);
                        showToast(finalMsg, mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                    }
                });

            } catch (NullPointerException e) {
                h.post(new Runnable() {
                    public void run() {

                        h.post(new Runnable() {
                            public void run() {

                                // Скрываем progressbar
                                pbGetCodeActivity.setVisibility(View.GONE);
                            }
                        });

                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {

                        // Скрываем progressbar
                        pbGetCodeActivity.setVisibility(View.GONE);
                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
                e.printStackTrace();
            }


        }
    };



    //////////////////////////////////////////
    // ПЕРЕХОД НА ДРУГОЙ ЭКРАН
    //////////////////////////////////////////

    // Открываем главный экран
    public void openHomeActitvity() {


        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(aGetCodeActivity.this, aMainNavActivity.class);
                startActivity(intent);
                finish();
            }
        }, 1000);
    }


    //////////////////////////////////////////
    // ПРЕФЕРЕНСЫ
    //////////////////////////////////////////

    // Сохранение кода
    public void saveCode(String code, String phone) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(CODE, code);
        editor.putString(PHONE, phone);
        editor.apply();
    }


    //////////////////////////////////////////
    // ВСПОМОГАТЕЛЬНОЕ
    //////////////////////////////////////////

    // Применяем выбранный город и сохраняем его id в настроечный файл
    void reselectCity() {
        // Переносим выбранный город
        tvCity.setText(mSelectedCity);

        // Сохраняем текущий выбранный город в настроечном файле
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(MY_CITY, mSelectedCityID);
        ed.commit();
    }

    // Загрузка списка городов
    void loadCitiesList(String TitlesList[], Integer IDList[]) {
        try {
            // The two lengths can differ. With a shorter IDList the loop throws, the catch logs
            // the message, and the dialog is not shown.
            mCitiesName = new String[TitlesList.length];
            mCitiesID = new Integer[IDList.length];

            for (int i = 0; i < TitlesList.length; i++) {
                mCitiesName[i] = TitlesList[i];
                mCitiesID[i] = IDList[i];
            }

            if (TitlesList.length > 0) {
                showDialog(IDD_CITIES);
            }

        } catch (Exception e) {
            Log.d(TAG, e.getMessage());
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        switch (id) {

            case IDD_CITIES:
                adb = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
                adb.setTitle("Ваш город...");
                // Not cancelable, so the dialog can only be closed by picking a city.
                adb.setCancelable(false);
                // Item 0 is pre-checked, but no city is recorded until an item is clicked.
                // Clicking the pre-checked item still fires onClick.
                adb.setSingleChoiceItems(mCitiesName, 0, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {

                        // Сохраняем выбранный город
                        mSelectedCityID = mCitiesID[item];
                        mSelectedCity = mCitiesName[item];

                        // Синхронизуем значение
                        reselectCity();

                        // Убираем диалоговое окно выбора города
                        dialog.dismiss();

                        showToast("Изменить параметр можно будет в Главном меню приложения", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());


                    }
                });


                return adb.create();

        }

        // Any id other than IDD_CITIES gets no dialog.
        return null;
    }

    /////////////////////////////////////////////////////////////////
    // ЭЛЕМЕНТЫ ЖИЗНЕННОГО ЦИКЛА
    /////////////////////////////////////////////////////////////////

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * onStop, onUserLeaveHint and onResume only pass through to super. onRestart also logs the
     * restart.
     */
    @Override
    public void onRestart() {
        super.onRestart();
        Log.d(TAG, "OnRestart");
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }


    // Проверяем, запущен ли фоновый сервис
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //////////////////////////////////////////
    // UI STYLES FOR TOAST
    //////////////////////////////////////////

    // Тост
    private void showToast(String text, int position, int duration) {

        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(aGetCodeActivity.this);

        switch (position) {
            case 0:
                toast.setGravity(Gravity.TOP, 0, 0);
                break;
            case 1:
                toast.setGravity(Gravity.CENTER, 0, 0);
                break;
        }

        switch (duration) {
            case 0:
                toast.setDuration(Toast.LENGTH_SHORT);
                break;
            case 1:
                toast.setDuration(Toast.LENGTH_LONG);
                break;
        }

        // Each call inflates a fresh layout and overwrites toastTV with that layout's TV1 view.
        toastTV = layout.findViewById(R.id.TV1);
        toastTV.setText(text);
        toast.setView(layout);
        toast.show();
    }


    // Проверка наличия интернета
    public static boolean hasConnection(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        wifiInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        if (wifiInfo != null && wifiInfo.isConnected()) {
            return true;
        }
        wifiInfo = cm.getActiveNetworkInfo();
        return wifiInfo != null && wifiInfo.isConnected();
    }


}
