/*
 * Screen that fetches and shows a rating breakdown and lets the user, identified by the phone
 * number kept in default preferences, send a star rating with a review text. Network work runs in
 * two Runnables, each started on a fresh thread only after hasConnection succeeds. The workers
 * build plain HTTP GET URLs from the server settings in mainSettings, read one line of JSON and
 * hand every view change back to the UI thread through handler. An accepted submission is recorded
 * in a separate preference file by saveReview, which then closes the screen. The worker shows the
 * progress bar when it starts and hides it on both success and failure.
 */
package info.taxi3.taxiservice;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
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
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class aRatingActivity  extends AppCompatActivity implements View.OnClickListener {
    SharedPreferences sPref;
    private static final String TAG = "MyLog";
    final String PHONE = "Taxi_Service_Phone";
    SharedPreferences sp;
    /**
     * Created in onCreate on the UI thread, so the runnables that the worker threads post to it
     * run on that thread, where the views may be touched.
     */
    Handler handler;
    EditText etRating;

    cMainSettings mainSettings;
    TextView toastTV;
    /**
     * Stays empty when no phone is stored under PHONE, and an empty value makes onClick refuse to
     * submit.
     */
    String PhoneNumber = "";
    ProgressBar pbRating;
    Button btnSetRating, btnSetRatingPM;
    RatingBar rbRating;
    TextView tvRating5, tvRating4, tvRating3, tvRating2, tvRating1;

    /**
     * Latest values parsed by getRating: fullRating drives the star bar and the rest drive the
     * five count labels. They are written on the worker thread and read in the runnable it posts.
     */
    Integer fullRating = 0, rating5 = 0, rating4 = 0, rating3 = 0, rating2 = 0, rating1 = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_rating);

        mainSettings = new cMainSettings(this);
        handler = new Handler();

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A missing key yields an empty string rather than null, so the length check in onClick is
        // enough.
        PhoneNumber = sp.getString(PHONE, "");


        btnSetRating = (Button)findViewById(R.id.btnSetRating);
        btnSetRatingPM = (Button)findViewById(R.id.btnSetRatingPM);

        tvRating5 = (TextView)findViewById(R.id.tv5Count);
        tvRating4 = (TextView)findViewById(R.id.tv4Count);
        tvRating3 = (TextView)findViewById(R.id.tv3Count);
        tvRating2 = (TextView)findViewById(R.id.tv2Count);
        tvRating1 = (TextView)findViewById(R.id.tv1Count);

        rbRating = (RatingBar)findViewById(R.id.rbRating);
        pbRating = (ProgressBar)findViewById(R.id.pbRating);

        etRating = (EditText)findViewById(R.id.etRating);

        btnSetRating.setOnClickListener(this);
        btnSetRatingPM.setOnClickListener(this);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // action_settings is consumed here with no action taken.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Shows a toast with a custom layout. toastPos 0 places it at the top and 1 in the centre;
     * toastDur 0 is short and 1 is long. Any other value leaves that setting at the Toast default,
     * and callers pass the values from mainSettings.
     */
    private void showToast(String toastText, int toastPos, int toastDur)
    {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.toast, null);
        Toast ttoast = new Toast(this);

        if(toastPos == 0) {
            ttoast.setGravity(Gravity.TOP, 0, 0);
        }
        if(toastPos == 1) {
            ttoast.setGravity(Gravity.CENTER, 0, 0);
        }
        if(toastDur == 0) {
            ttoast.setDuration(Toast.LENGTH_SHORT);
        }
        if(toastDur == 1) {
            ttoast.setDuration(Toast.LENGTH_LONG);
        }
        toastTV = (TextView) view.findViewById(R.id.TV1);
        toastTV.setText(toastText);
        ttoast.setView(view);
        ttoast.show();
    }

    /**
     * Returns true as soon as Wi-Fi, then mobile, then the active network reports connected. It
     * returns false only when all three are absent or disconnected. Being static, it needs only a
     * Context.
     */
    public static boolean hasConnection(final Context context)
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

    // Получение рейтинга
    Runnable getRating = new Runnable() {
        public void run() {

            // Posted first so the spinner appears while the blocking request below runs.
            handler.post(new Runnable()
            {
                public void run()
                {
                    pbRating.setVisibility(View.VISIBLE);
                }
            });

            String result = "";
            URL url = null;
            URLConnection connection;

            // The phone number is URI-encoded, so a leading + is sent as %2B rather than being
            // read as a space.
            String myurl = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/getrating.php?phone_number=" + Uri.encode(PhoneNumber);

            Log.d(TAG, "пришли");
            try {
                url = new URL(myurl);
                connection = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // Only the first line of the response is read, so the whole JSON reply must fit on
                // it.
                result = in.readLine();
                in.close();
                Log.d(TAG, result);

                JSONObject dataJsonObj = null;
                dataJsonObj = new JSONObject(result);
                JSONArray jRatings = dataJsonObj.getJSONArray("ratings");
                Log.d(TAG, jRatings.toString());
                // Elements are matched by position, not by key: index 0 must carry fullrating, and
                // indexes 1 to 5 carry rating5 down to rating1. Extra elements are ignored, and a
                // shorter array leaves the missing counts at their previous values. For example,
                // [{"fullrating":4},{"rating5":12}] sets the bar to 4 and the five-star label to
                // 12.
                for (int i = 0; i < jRatings.length(); i++)
                {
                    JSONObject secObj = jRatings.getJSONObject(i);
                    switch(i)
                    {
                        case 0:
                            fullRating = secObj.getInt("fullrating");
                            Log.d(TAG, fullRating.toString());
                            break;
                        case 1:
                            rating5 = secObj.getInt("rating5");
                            break;
                        case 2:
                            rating4 = secObj.getInt("rating4");
                            break;
                        case 3:
                            rating3 = secObj.getInt("rating3");
                            break;
                        case 4:
                            rating2 = secObj.getInt("rating2");
                            break;
                        case 5:
                            rating1 = secObj.getInt("rating1");
                            break;
                    }
                }

                handler.post(new Runnable()
                {
                    public void run()
                    {
                        pbRating.setVisibility(View.GONE);
                        // setRating takes a float, so the integer score is shown as whole stars.
                        rbRating.setRating(fullRating);

                        tvRating5.setText(rating5.toString());
                        tvRating4.setText(rating4.toString());
                        tvRating3.setText(rating3.toString());
                        tvRating2.setText(rating2.toString());
                        tvRating1.setText(rating1.toString());
                    }
                });
            }
            catch (NullPointerException npe)
            {
                // A NullPointerException only hides the spinner, with no stack trace. The nested
                // post delays that by one more pass through the message queue.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        handler.post(new Runnable() {
                            public void run() {
                                pbRating.setVisibility(View.GONE);
                            }
                        });
                    }
                });
            }
            catch (Exception e)
            {

                // Any other failure, such as a network error, malformed JSON or a missing key,
                // hides the spinner and prints the trace without any message. The labels keep
                // their old values.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        pbRating.setVisibility(View.GONE);
                    }
                });

                e.printStackTrace();
            }
        }
    };

    // Установка рейтинга
    Runnable runSetRaring = new Runnable() {
        public void run() {

            handler.post(new Runnable()
            {
                public void run()
                {
                    pbRating.setVisibility(View.VISIBLE);
                }
            });

            // The star value is sent as a float string, so 4 stars becomes rating=4.0 in the
            // query.
            float rating = rbRating.getRating();

            final String finalResult;

            String result = "";
            // The reply overwrites this initial value before it is tested.
            Integer dataCode = 999;
            URL url = null;
            URLConnection connection;

            // Both the phone and the free-text review are URI-encoded, while the rating is
            // appended as is.
            String myurl = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/addreview.php?phone_number=" + Uri.encode(PhoneNumber) + "&rating=" + String.valueOf(rating) + "&review=" + Uri.encode(etRating.getText().toString());

            Log.d(TAG, "пришли");
            Log.d(TAG, myurl);
            try {
                url = new URL(myurl);
                connection = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                result = in.readLine();
                in.close();
                JSONObject resobj = null;
                resobj = new JSONObject(result);
                // In this reply the ratings field is a status code: 0 means the review was
                // accepted and any other value means it was refused.
                dataCode = resobj.getInt("ratings");
                Log.d(TAG, "dataCode=" + dataCode);
                if (dataCode == 0) {
                    finalResult = "Благодарим за Вашу оценку!";
                } else {
                    Log.d(TAG, "resCode2=" + dataCode);
                    finalResult = "К сожалению, в данный момент Ваша оценка не может быть принята. Пожалуйста, повторите попытку позднее.";
                }

                // Copied into a final local so that the posted runnable can read it.
                final Integer finalDataCode = dataCode;
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        pbRating.setVisibility(View.GONE);
                        showToast(finalResult, mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
                        // only an accepted review is marked as given; a refused one may be sent again
                        if (finalDataCode == 0) {
                            saveReview();
                        }
                    }
                });
            }
            catch (Exception e)
            {

                // On failure nothing is saved, so the user can press the button again.
                handler.post(new Runnable()
                {
                    public void run()
                    {
                        pbRating.setVisibility(View.GONE);
                        showToast("Ошибка. Пожалуйста, повторите попытку позднее.", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
                Log.d(TAG, String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    };

    /**
     * Starts getRating on a new thread when a network is available; otherwise it shows the
     * no-connection toast.
     */
    private void runThreadGetRating()
    {
        if(hasConnection(this)) // если есть интернет-соединение
        {
            // Запуск потока
            new Thread(getRating).start();
        }
        else
        {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    /**
     * Same gate as runThreadGetRating, but it starts the submission runnable.
     */
    private void runThreadSetRating()
    {
        if(hasConnection(this)) // если есть интернет-соединение
        {
            // Запуск потока
            new Thread(runSetRaring).start();
        }
        else
        {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    /**
     * Records that a review was given by storing MYREVIEW = 1 in the preference file named by
     * mainSettings, not in the default preferences that hold the phone. commit writes
     * synchronously before finish closes the screen.
     */
    private void saveReview() {
        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();

        ed.putInt("MYREVIEW", 1);
        ed.commit();
        finish();

    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.btnSetRating:
                // Submitting needs a stored phone number. The submit and the refresh run on two
                // threads started back to back, so their requests proceed independently.
                if(PhoneNumber.length() > 0) {
                    runThreadSetRating();
                    runThreadGetRating();
                }
                else
                {
                    showToast("В Вашем профиле не указан номер телефона.", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.btnSetRatingPM:
                // Opens the URI from mainSettings.PM_PATH() in whatever app handles ACTION_VIEW
                // for it.
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse(mainSettings.PM_PATH()));
                startActivity(intent);
                break;
        }
    }
}
