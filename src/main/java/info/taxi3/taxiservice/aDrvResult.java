/*
 * Shows a read-only summary of driver and car details received as intent extras, and on the button
 * press sends them as a registration request over HTTP on a background thread. The worker thread
 * builds a GET URL from the same fields shown in the list, then parses a JSON reply. All view
 * changes from that thread go through the shared handler. Depending on the reply code, a dialog
 * either offers a download link or reports an error, and both paths end by returning a FINISH
 * result to the calling activity.
 */
package info.taxi3.taxiservice;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class aDrvResult  extends AppCompatActivity implements
        View.OnClickListener
{
    /**
     * Bound in onCreate, then shown or hidden only from runnables posted to the handler.
     */
    ListView lvResult;
    Button btnResultNext;
    ProgressBar pbResultActivity;

    SharedPreferences sPref;

    cMainSettings mainSettings;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from the
     * registration thread run on the UI thread.
     */
    Handler handler = new Handler();
    TextView toastTV;

    /**
     * Filled once from intent extras in onCreate, then read by the background thread to build the
     * request, so they must not change while a request is running.
     */
    String mSelectedCarAttributesID = "";
    String mStrCarMark = "";
    String mStrCarModel = "";
    String mStrCarColor = "";
    String mStrCarGosNumber = "";
    String mSelectedCarAttributes = "";
    String mFam = "";
    String mName = "";
    String mSecondName = "";
    String mPhone = "";
    String mCarYearManufactured = "";

    /**
     * The display and request form of the driver's name, built in onCreate before the list and
     * before any request.
     */
    String mFIO = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_drv_result);
        mainSettings = new cMainSettings(this);

        // A missing extra gives null rather than an empty string.
        mSelectedCarAttributesID = getIntent().getStringExtra("CARIDATTRIBUTES");
        mStrCarMark = getIntent().getStringExtra("CARMARK");
        mStrCarModel = getIntent().getStringExtra("CARMODEL");
        mStrCarColor = getIntent().getStringExtra("CARCOLOR");
        mStrCarGosNumber = getIntent().getStringExtra("CARGOSNOMER");
        mSelectedCarAttributes = getIntent().getStringExtra("CARATTRIBUTES");
        mFam = getIntent().getStringExtra("DRIVERFAM");
        mName = getIntent().getStringExtra("DRIVERNAME");
        mSecondName = getIntent().getStringExtra("DRIVERSECONDNAME");
        mPhone = getIntent().getStringExtra("DRIVERPHONE");
        mCarYearManufactured = getIntent().getStringExtra("CARYEARMANUFACTURED");

        lvResult            = (ListView)findViewById(R.id.lvResult);
        btnResultNext       = (Button)findViewById(R.id.btnResultNext);
        pbResultActivity    = (ProgressBar)findViewById(R.id.pbResultActivity);

        btnResultNext.setOnClickListener(this);

        // The family name and given name are joined with one space, and the second name is added
        // only when non-empty; for example "A", "B" and "" give "A B".
        mFIO = mFam+" "+mName;
        if(mSecondName.length()>0){
            mFIO += " "+ mSecondName;
        }

        // The list holds nine rows in a fixed order: two heading rows, each followed by its values
        // indented with two spaces.
        final String[] catResults = new String[]{"ВОДИТЕЛЬ",
                "  "+mFIO,
                "  "+mPhone,
                "АВТОМОБИЛЬ",
                "  "+mStrCarMark+" "+mStrCarModel,
                "  "+mStrCarColor,
                "  "+mCarYearManufactured,
                "  "+mStrCarGosNumber,
                "  "+mSelectedCarAttributes};

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, catResults);
        // If binding the adapter fails, the message is shown as a toast instead of ending onCreate
        // with an exception.
        try {
            lvResult.setAdapter(adapter);
        }
        catch(Exception mException){
            showToast(mException.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    /**
     * Position 0 means top and 1 means center, and duration 0 means short and 1 means long; any
     * other value keeps the toast default.
     */
    private void showToast(String strMessage,int iPosition,int iDuration)
    {
        LayoutInflater li = getLayoutInflater();
        View view = li.inflate(R.layout.toast, null);
        Toast toast = new Toast(this);
        if (iPosition==0){toast.setGravity(Gravity.TOP, 0, 0);}
        if (iPosition==1){toast.setGravity(Gravity.CENTER,0,0);}
        if (iDuration==0){toast.setDuration(Toast.LENGTH_SHORT);}
        if (iDuration==1){toast.setDuration(Toast.LENGTH_LONG);}
        toastTV = (TextView) view.findViewById(R.id.TV1);
        toastTV.setText(strMessage);
        toast.setView(view);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        GoBack();
    }

    /**
     * Finishes without calling setResult, so the caller gets the default canceled result and no
     * FINISH extra, unlike CloseApp.
     */
    private void GoBack(){
        finish();
    }

    /**
     * The positive button finishes through GoBack; the negative button only dismisses the dialog.
     */
    private void openQuitDialog(String sg){
        final AlertDialog.Builder quitDialog = new AlertDialog.Builder(aDrvResult.this);
        quitDialog.setTitle("Внимание!");
        quitDialog.setMessage(sg);
        quitDialog.setIcon(R.drawable.exit_bw);
        quitDialog.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                GoBack();
            }
        });

        quitDialog.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        quitDialog.show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // No menu resource is inflated here.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no further action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.btnResultNext){
            // Connectivity is checked here and again in runThreadRegistration before the thread
            // starts.
            if(hasConnection(this)){
                runThreadRegistration();
            }
            else{
                showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
            }
        }
    }

    private void runThreadRegistration(){
        if(hasConnection(this)){
            // Each call starts a separate thread running the same runRegistration instance.
            Thread th = new Thread(runRegistration);
            th.start();
        }
        else{
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    // Encodes a query parameter value so it cannot break or extend the request URL
    private static String encodeParam(String value) {
        // String.valueOf turns null into the text "null". Form encoding then turns spaces into
        // "+", so "A B" becomes "A+B".
        String s = String.valueOf(value);
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported on the platform, so this fallback returns the raw text
            // only in theory.
            return s;
        }
    }

    /**
     * Runs off the UI thread. It shows the progress bar, performs a blocking GET, and posts either
     * the result dialog or an error toast back through the handler.
     */
    Runnable runRegistration = new Runnable() {
        public void run() {
            handler.post(new Runnable() {
                public void run() {
                    pbResultActivity.setVisibility(View.VISIBLE);
                }
            });

            // The host and path come from the settings object. The parameter names and the fixed
            // service=1 form the request the endpoint receives.
            String strUrl = "http://"+mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH();
            strUrl += "/TM_DriverRegistration.php?";

            strUrl += "fio="+encodeParam(mFIO);
            strUrl += "&phone="+encodeParam(mPhone);
            strUrl += "&carmark="+encodeParam(mStrCarMark);
            strUrl += "&carmodel="+encodeParam(mStrCarModel);
            strUrl += "&carcolor="+encodeParam(mStrCarColor);
            strUrl += "&caryear="+encodeParam(mCarYearManufactured);
            strUrl += "&carnumber="+encodeParam(mStrCarGosNumber);
            strUrl += "&attributes="+encodeParam(mSelectedCarAttributes);
            strUrl += "&idattributes="+encodeParam(mSelectedCarAttributesID);
            strUrl += "&service=1";

            try {
                URL url = new URL(strUrl);
                URLConnection connection = url.openConnection();

                // Only the first line of the reply is read, so the whole JSON response must arrive
                // on one line.
                BufferedReader bufrd = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                String line = bufrd.readLine();
                bufrd.close();

                JSONObject json = new JSONObject(line);
                // The "data" array is read by position: index 0 holds code, 1 holds msg and 2
                // holds url, as in {"data":[{"code":0},{"msg":"…"},{"url":"…"}]}. A shorter array
                // or a missing key throws and leads to the catch path.
                JSONArray jArray = json.getJSONArray("data");

                // These values are final so the posted runnable can capture them.
                final Integer finalResCode = jArray.getJSONObject(0).getInt("code");
                final String finalResult = jArray.getJSONObject(1).getString("msg");
                final String finalResUrl = jArray.getJSONObject(2).getString("url");

                handler.post(new Runnable() {
                    public void run() {
                        pbResultActivity.setVisibility(View.GONE);
                        // Only code 0 counts as success and offers the download URL; any other
                        // code shows msg as an error.
                        if(finalResCode.intValue() == 0){
                            showDownloadDialog(finalResult,"УСПЕШНО",finalResUrl);
                        }
                        else{
                            showDialog(finalResult,"ОШИБКА");
                        }
                    }
                });
            } catch (Exception e) {
                handler.post(new Runnable() {
                    public void run() {
                        pbResultActivity.setVisibility(View.GONE);
                        showToast("Ошибка регистрации. Попробуйте позднее.",mainSettings.POS_CENTER(),mainSettings.DUR_LONG());
                    }
                });
                e.printStackTrace();
            }
        }
    };

    /**
     * Cannot be dismissed by back or an outside tap, so the only exit is OK, which closes through
     * CloseApp.
     */
    private void showDialog(String sg,String sTitle) {
        final AlertDialog.Builder quitDialog = new AlertDialog.Builder(aDrvResult.this);
        quitDialog.setCancelable(false);
        quitDialog.setTitle(sTitle);
        quitDialog.setMessage(sg);
        quitDialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloseApp();
            }
        });
        quitDialog.show();
    }

    /**
     * The button opens sUrl with an ACTION_VIEW intent before CloseApp finishes this activity.
     */
    private void showDownloadDialog(String sg,String sTitle,final String sUrl) {
        final AlertDialog.Builder quitDialog = new AlertDialog.Builder(aDrvResult.this);
        quitDialog.setCancelable(false);
        quitDialog.setTitle(sTitle);
        quitDialog.setMessage(sg);
        quitDialog.setNeutralButton("СКАЧАТЬ", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(sUrl));
                startActivity(i);
                CloseApp();
            }
        });
        quitDialog.show();
    }

    /**
     * Returns RESULT_OK with FINISH set to true, so the calling activity can tell that
     * registration reached a final dialog.
     */
    public void CloseApp()
    {
        Intent mIntent = new Intent();
        mIntent.putExtra("FINISH", true);
        setResult(RESULT_OK, mIntent);
        finish();
    }

    /**
     * Checks Wi-Fi first, then mobile, then the active network, and returns true at the first
     * connected one; it returns false only when all three are null or disconnected.
     */
    public static boolean hasConnection(final Context context)
    {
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

}
