/*
 * Splash screen that picks where the app goes next and themes its logo from server settings.
 * onCreate starts a background thread that downloads settings. The reply is parsed into
 * settingsArray and posted back through the handler h to prepareSettings, which picks the logo and
 * spinner drawables. It also reads a stored phone number and code. If both are present, a second
 * thread asks the server to verify them: a reply of ok equal to 1 opens aMainNavActivity, while
 * any other reply, a failure or a missing value opens aGetCodeActivity. Each navigation waits two
 * seconds and then finishes this activity.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class aMainActivity extends Activity {

    // тэг для логов
    private static final String TAG = "MyLog";

    // настройки
    cMainSettings   mainSettings;

    // меню
    final   int MENU_SETTINGS_ID = 0;
    /**
     * Item ids shared by onCreateOptionsMenu and onOptionsItemSelected; only the quit id gets its
     * own handling.
     */
    final   int MENU_QUIT_ID = 1;

    // элементы дизайна
    TextView toastTV;
    private FrameLayout mBack;
    ImageView       imageLogo;
    ProgressBar     pbSplash;

    /**
     * Default SharedPreferences, read in onCreate under the CODE and PHONE keys below.
     */
    SharedPreferences sp;

    /**
     * Filled from preferences in onCreate and concatenated into the CheckCode.php query, so they
     * must be set before runThreadCheckCode starts the thread.
     */
    String          PhoneNumber = "";
    String          Code = "";
    final String CODE = "Taxi_Service_Code";
    final String PHONE = "Taxi_Service_Phone";

    // массив настроек
    ArrayList<cSettings>    settingsArray = new ArrayList<cSettings>();


    // хендлер основного потока
    Handler h = new Handler();


    //-----------------------------------------------------
    // при создании Activity
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Any exception in these steps is caught and ignored, so the steps after the failing one
        // do not run.
        try {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.splash);

            // инициализируем настройки
            mainSettings = new cMainSettings(this);

            // массив настроек
            settingsArray = new ArrayList<cSettings>();

            // The views are looked up before the settings thread starts, because prepareSettings
            // touches them once the thread posts back.
            imageLogo = (ImageView)findViewById(R.id.imageLogo);
            pbSplash = (ProgressBar)findViewById(R.id.pbSplash);

            // запускаем поток для получения настроек
            runThreadgetSettings();

            // получаем коды из внутренней памяти
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            // An absent key yields an empty string, which the length check below treats as not
            // stored.
            Code = sp.getString(CODE, "");
            PhoneNumber = sp.getString(PHONE, "");

            // если код прочитался
            if (Code.length() > 0 & PhoneNumber.length()> 0) {
                // Verification runs only when both stored values are non-empty; for example, a
                // saved phone with an empty code goes straight to the code-entry screen.
                runThreadCheckCode();
            }
            // если код не прочитался
            else {
                openGetCodeActitvity();
            }
        } catch (Exception e) {
        };

    }


    //----------------------------------------
    // открываем окно с картой
    public void openHomeActitvity () {
        // The two-second delay keeps the splash visible. finish() removes the splash, so pressing
        // back from the next screen does not return here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(aMainActivity.this, aMainNavActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000L);
    }


    //----------------------------------------
    // открываем окно получения кода
    public void openGetCodeActitvity () {
        // Same delayed hand-off as openHomeActitvity, but to the code-entry screen; several paths
        // in checkCode and runThreadCheckCode end here.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(aMainActivity.this, aGetCodeActivity.class);
                startActivity(intent);
                finish();
            }
        }, 2000L);
    }


    //---------------------------------------------------
    // получаем все необходимые нам настройки
    Runnable    getSettings = new Runnable() {
        // Runs on a worker thread, so it touches no views directly; every outcome posts
        // prepareSettings to h.
        @Override
        public void run() {

            // ссылка на скрипт
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetSettings.php?test=test";

            // The initial value is replaced by the count from the reply; if parsing fails, the
            // catch below handles the result instead.
            Integer response_count = 999;
            try {
                // формируем URL connection
                URL uri = new URL(url);

                // приконектиться собирается!
                URLConnection connection = uri.openConnection();

                // читим поток
                BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // заносим все во внутреннюю переменную
                String response = bf.readLine();
                // Only the first line of the reply is read, so the whole JSON must arrive on one
                // line.
                bf.close();

                // получаем из него JSON объект
                JSONObject obj = new JSONObject(response);

                // получаем из него массив с первым значением data
                JSONArray array = obj.getJSONArray("data");

                // получаем из первого значения значение count
                JSONObject existArray = array.getJSONObject(0);
                // The expected reply looks like
                // {"data":[{"count":N},{"settings":[{"name":...,"value":...},...]}]}; the settings
                // list is read only when N is above zero.
                response_count = existArray.getInt("count");

                // создаем массив
                settingsArray = new ArrayList<cSettings>();

                // если кол-во не равно 0
                if (response_count > 0) {
                    // получаем массив с ответом
                    JSONArray SettingsArray = array.getJSONObject(1).getJSONArray("settings");

                    // проходимся по всему массиву
                    for (int i = 0; i < SettingsArray.length(); i++) {

                        // получаем текущий объект И сохраняем его в себе
                        JSONObject currentSettings = SettingsArray.getJSONObject(i);

                        // сохраняем то что взяли в переменные
                        String name = currentSettings.getString("name");
                        // Each pair goes to the cSettings constructor and is appended in reply
                        // order, which decides which "logo" entry wins in prepareSettings.
                        String value = currentSettings.getString("value");

                        // присваеваем входные значения класу
                        cSettings newSettings = new cSettings(name, value);

                        // заносим класс в массив
                        settingsArray.add(newSettings);
                    }

                    // обновляем экран
                    h.post(new Runnable() {
                        // h was created on the main thread during field initialisation, so this
                        // post runs prepareSettings where view changes are allowed.
                        public void run() {

                            // применяем настройки и показываем логотип
                            prepareSettings();
                        }
                    });

                } else {

                    // обновляем экран
                    h.post(new Runnable() {
                        public void run() {
                            // A zero or negative count leaves an empty list, so prepareSettings
                            // keeps the default neutral drawables and still shows the logo.
                            settingsArray = new ArrayList<cSettings>();
                            prepareSettings();
                        }
                    });
                }
            } catch (Exception e) {
                // обновляем экран
                h.post(new Runnable() {
                    public void run() {
                        // On a network or JSON failure the list is emptied and the default theme
                        // is still shown, so the splash does not stay blank.
                        settingsArray = new ArrayList<cSettings>();
                        prepareSettings();
                    }
                });

                e.printStackTrace();
            }
        }
    };


    //---------------------------------------------------
    // проверяем код на сервере
    Runnable    checkCode = new Runnable() {
        @Override
        public void run() {

            // ссылка на скрипт
            String url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/CheckCode.php?phone_number="+PhoneNumber+"&code="+Code;

            // Stays 0 unless the reply supplies "ok"; only the value 1 leads to the home screen.
            Integer response_count = 0;
            try {
                // формируем URL connection
                URL uri = new URL(url);

                // приконектиться собирается!
                URLConnection connection = uri.openConnection();

                // читим поток
                BufferedReader bf = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // заносим все во внутреннюю переменную
                String response = bf.readLine();
                bf.close();
                // The raw reply and the data array are logged under TAG.
                Log.d(TAG, response);

                // получаем из него JSON объект
                JSONObject obj = new JSONObject(response);

                // получаем из него массив с первым значением data
                JSONArray array = obj.getJSONArray("data");

                Log.d(TAG, array.toString());

                // получаем из первого значения значение ok
                JSONObject existArray = array.getJSONObject(0);
                // The expected reply looks like {"data":[{"ok":N}]}.
                response_count = existArray.getInt("ok");

                // Copied into a final local so the posted Runnable can capture it.
                final Integer finalisValidCode = response_count;

                // обновляем экран
                h.post(new Runnable() {
                    public void run() {
                        // переходим дальше
                        if (finalisValidCode == 1) {
                            // The check compares against exactly 1; for example, ok equal to 0 or
                            // 2 goes to code entry.
                            openHomeActitvity();
                        } else {
                            openGetCodeActitvity();
                        }
                    }
                });

            } catch (NullPointerException e) {
                // обновляем экран
                h.post(new Runnable() {
                    public void run() {
                        h.post(new Runnable() {
                            public void run() {
                            }
                        });
                        // A NullPointerException anywhere in the try lands here: the user gets a
                        // toast on the main thread and is sent to re-enter the code.
                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        // код не проверен: вход заново
                        openGetCodeActitvity();
                    }
                });

            } catch (Exception e) {
                // обновляем экран: код не проверен, вход заново
                h.post(new Runnable() {
                    public void run() {
                        // Any other failure, such as a network error or a malformed reply, is
                        // handled without a message and goes straight to code entry.
                        openGetCodeActitvity();
                    }
                });

                e.printStackTrace();
            }
        }
    };


    //--------------------------------------------------------------
    // запускаем ПОТОК для получения настроек
    private void runThreadgetSettings() {
        try {
            // проверяем инет
            if (hasConnection(this)) {
                // A null thread group means the new thread joins the current thread's group.
                Thread thread = new Thread(null, getSettings);
                thread.start();
            } else {
                // Without a connection the settings thread never starts, so prepareSettings is not
                // called and the views keep what the layout gives them.
                showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(),
                        mainSettings.DUR_SHORT());
            }
        } catch (Exception e) {
        }
    }


    //--------------------------------------------------------------
    // запускаем ПОТОК для проверки кода
    private void runThreadCheckCode() {
        try {
            // проверяем инет
            if (hasConnection(this)) {
                Thread thread = new Thread(null, checkCode);
                thread.start();
            } else {
                showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(),
                        mainSettings.DUR_SHORT());
                // With no connection the stored code cannot be checked, so the user is sent to
                // code entry at once.
                openGetCodeActitvity();
            }
        } catch (Exception e) {
        }
    }


    //---------------------------------------------------------
    // процедура по отображению тотст сообщений
    private void showToast(String what, int position, int duration) {

        // Position 0 means top and 1 means centre, and duration 0 means short and 1 means long.
        // Any other value leaves the Toast default for that property.
        View layout = getLayoutInflater().inflate(R.layout.toast, null);
        Toast toast = new Toast(this);
        if(position == 0)
            toast.setGravity(Gravity.TOP, 0, 0);
        if(position == 1)
            toast.setGravity(Gravity.CENTER, 0, 0);
        if(duration == 0)
            toast.setDuration(Toast.LENGTH_SHORT);
        if(duration == 1)
            toast.setDuration(Toast.LENGTH_LONG);

        // загружаем его куда надо
        toastTV = (TextView) layout.findViewById(R.id.TV1);
        // The message is written into the custom layout's TV1 text view, which becomes the toast's
        // view.
        toastTV.setText(what);

        toast.setView(layout);
        toast.show();
    }



    //---------------------------------------------------------
    // определяем настройки по времени года
    public void prepareSettings() {

        // устанавливаем картинку по умолчанию
        imageLogo.setImageResource(R.drawable.logo_text);
        // The neutral drawables are set first, so an empty list, a missing "logo" entry or an
        // unknown value keeps this default.
        pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash));

        // по умолчанию нейтральная тема
        try {
            // Entries whose name is not "logo" are ignored, and a later "logo" entry overrides an
            // earlier one. Switching on a null name throws, and the catch then skips showLogo.
            for(cSettings ob : settingsArray) {
                switch (ob.getNameParam()) {
                    case "logo":
                        switch (ob.getValueParam()) {
                            case "spring":
                                imageLogo.setImageResource(R.drawable.logo_text_spring);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash_spring));
                                break;
                            case "summer":
                                imageLogo.setImageResource(R.drawable.logo_text_summer);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash_summer));
                                break;
                            case "autumn":
                                imageLogo.setImageResource(R.drawable.logo_text_autumn);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash_autumn));
                                break;
                            case "winter":
                                imageLogo.setImageResource(R.drawable.logo_text_winter);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash_winter));
                                break;
                            case "ny":
                                imageLogo.setImageResource(R.drawable.logo_text_ny);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash_ny));
                                break;
                            case "neutral":
                                imageLogo.setImageResource(R.drawable.logo_text);
                                pbSplash.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner_ring_splash));
                                break;
                        }
                    // This break leaves only the outer switch; the loop goes on to the next entry.
                    break;
                }
            }


           // Reached only after the whole loop finishes, so the logo becomes visible with its
           // final theme.
           showLogo();

        } catch (Exception e) {}
    }


    // показываем логотип
    void showLogo() {
        try {
            // Both views are made visible only from here, after a theme has been applied.
            imageLogo.setVisibility(View.VISIBLE);
            pbSplash.setVisibility(View.VISIBLE);
        } catch (Exception e) {}
    }

    // добавляет в меню элементы
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // пункты подменю
        menu.add(0, MENU_SETTINGS_ID, 0, "Настройки");
        // Both items go in group 0 at order 0, so they keep the order in which they are added.
        menu.add(0, MENU_QUIT_ID, 0, "Выход");

        return super.onCreateOptionsMenu(menu);
    }


    // если нажали какую-то кнопку
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only quit is handled here; the settings item falls through to the superclass.
        if (item.getItemId() == MENU_QUIT_ID) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }


    // проверяем интернет
    public boolean hasConnection(final Context context)
    {
        try {
            // Wi-Fi is checked first, then mobile, then the active network; the first one
            // connected returns true. A missing service or any exception returns false.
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

            // No checked network is connected, so the caller shows the no-connection toast.
            return false;

        } catch (Exception e) {return false;}
    }

}
