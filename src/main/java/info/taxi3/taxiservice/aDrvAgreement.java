/*
 * Collects a driver's personal and car details for registration and hands them to aDrvResult as
 * intent extras, closing itself when that screen reports the application was sent. onCreate starts
 * a background thread that fetches the optional car equipment from the server's
 * GetOrderAttributes.php. The result is posted through the shared Handler to the UI thread, which
 * fills three parallel arrays and shows the equipment label. Tapping that label opens a
 * multi-choice dialog over those arrays, and OK turns the ticked entries into the name and id
 * strings sent with the form.
 */
package info.taxi3.taxiservice;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

// Регистрация водителя: соглашение, данные водителя и автомобиля, дальше aDrvResult
public class aDrvAgreement extends AppCompatActivity implements View.OnClickListener {
    /**
     * Request code that lets onActivityResult recognise the answer from aDrvResult.
     */
    static final int REQUEST_DRV_RESULT = 1;

    cMainSettings mainSettings;
    /**
     * Created during field setup on the UI thread, so runnables posted from the download thread
     * run on the UI thread.
     */
    Handler handler = new Handler();

    EditText etDrvFam, etDrvName, etDrvSecondName, etDrvPhone;
    EditText etCarMark, etCarModel, etCarColor, etCarYear, etCarGosNumber;
    TextView tvCarAttributes;
    Button btnDrvNext;

    // дополнительные условия автомобиля - те же, что у заказа (GetOrderAttributes)
    String[] mCarAttributesName = new String[0];
    /**
     * Parallel to mCarAttributesName: index i in both arrays is the same attribute. All three
     * arrays start empty, so the dialog lists nothing until the download finishes.
     */
    Integer[] mCarAttributesID = new Integer[0];
    /**
     * Tick flags for the dialog, indexed like the two arrays above; a new download replaces them
     * with all false.
     */
    boolean[] mCheckedCarAttributes = new boolean[0];
    /**
     * Ticked names joined with "; ", empty until OK is pressed, and sent as CARATTRIBUTES.
     */
    String mSelectedCarAttributes = "";
    /**
     * Ticked ids joined with ";", for example ids 3 and 7 become "3;7", sent as CARIDATTRIBUTES.
     */
    String mSelectedCarAttributesID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_drv_agreement);
        mainSettings = new cMainSettings(this);

        etDrvFam = (EditText) findViewById(R.id.etDrvFam);
        etDrvName = (EditText) findViewById(R.id.etDrvName);
        etDrvSecondName = (EditText) findViewById(R.id.etDrvSecondName);
        etDrvPhone = (EditText) findViewById(R.id.etDrvPhone);
        etCarMark = (EditText) findViewById(R.id.etCarMark);
        etCarModel = (EditText) findViewById(R.id.etCarModel);
        etCarColor = (EditText) findViewById(R.id.etCarColor);
        etCarYear = (EditText) findViewById(R.id.etCarYear);
        etCarGosNumber = (EditText) findViewById(R.id.etCarGosNumber);
        tvCarAttributes = (TextView) findViewById(R.id.tvCarAttributes);
        btnDrvNext = (Button) findViewById(R.id.btnDrvNext);

        tvCarAttributes.setOnClickListener(this);
        btnDrvNext.setOnClickListener(this);

        // The download runs off the UI thread; if it fails, the arrays stay empty and the label is
        // never made visible by this code.
        new Thread(getCarAttributes).start();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.tvCarAttributes:
                showCarAttributesDialog();
                break;
            case R.id.btnDrvNext:
                // Every field goes out trimmed and may be empty; nothing is checked on this screen
                // before aDrvResult opens.
                Intent intent = new Intent(this, aDrvResult.class);
                intent.putExtra("DRIVERFAM", text(etDrvFam));
                intent.putExtra("DRIVERNAME", text(etDrvName));
                intent.putExtra("DRIVERSECONDNAME", text(etDrvSecondName));
                intent.putExtra("DRIVERPHONE", text(etDrvPhone));
                intent.putExtra("CARMARK", text(etCarMark));
                intent.putExtra("CARMODEL", text(etCarModel));
                intent.putExtra("CARCOLOR", text(etCarColor));
                intent.putExtra("CARYEARMANUFACTURED", text(etCarYear));
                intent.putExtra("CARGOSNOMER", text(etCarGosNumber));
                intent.putExtra("CARATTRIBUTES", mSelectedCarAttributes);
                intent.putExtra("CARIDATTRIBUTES", mSelectedCarAttributesID);
                // Started for a result, so onActivityResult can close this form together with
                // aDrvResult.
                startActivityForResult(intent, REQUEST_DRV_RESULT);
                break;
        }
    }

    /**
     * Trimmed text of a field, used for every text extra.
     */
    private String text(EditText et) {
        return et.getText().toString().trim();
    }

    // aDrvResult отдаёт FINISH=true, когда заявка отправлена
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the FINISH flag decides; a plain back or a missing result leaves the form open, so
        // the driver can edit it and send again.
        if (requestCode == REQUEST_DRV_RESULT && data != null && data.getBooleanExtra("FINISH", false)) {
            finish();
        }
    }

    private void showCarAttributesDialog() {
        AlertDialog.Builder adb = new AlertDialog.Builder(this);
        adb.setTitle("Автомобиль оборудован");
        // Passing the live flag array makes the dialog open with earlier choices still ticked.
        adb.setMultiChoiceItems(mCarAttributesName, mCheckedCarAttributes, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                // Ticks are written straight into the shared array, so closing without OK keeps
                // them for next time, but the joined strings are rebuilt only on OK.
                mCheckedCarAttributes[which] = isChecked;
            }
        });
        adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // названия через "; ", коды через ";"
                ArrayList<String> names = new ArrayList<String>();
                ArrayList<Integer> ids = new ArrayList<Integer>();
                // Walks the flags in server order; for example flags {true, false, true} over
                // names {A, B, C} and ids {1, 2, 3} give "A; C" and "1;3".
                for (int i = 0; i < mCheckedCarAttributes.length; i++) {
                    if (mCheckedCarAttributes[i]) {
                        names.add(mCarAttributesName[i]);
                        ids.add(mCarAttributesID[i]);
                    }
                }
                mSelectedCarAttributes = TextUtils.join("; ", names);
                mSelectedCarAttributesID = TextUtils.join(";", ids);
                // With nothing ticked, the label returns to its prompt and both joined strings
                // become empty.
                tvCarAttributes.setText(names.isEmpty() ? "Автомобиль оборудован..." : mSelectedCarAttributes);
            }
        });
        adb.show();
    }

    Runnable getCarAttributes = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrderAttributes.php";
            try {
                URL u = new URL(urldata);
                URLConnection c = u.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream()));
                // Only the first line of the response is read, so the whole JSON object must
                // arrive on that line.
                String line = in.readLine();
                JSONArray data = new JSONObject(line).getJSONArray("data");

                // The "data" array must hold a count object at index 0 and the attribute list at
                // index 1; a count of 0 or less leaves the arrays empty.
                if (data.getJSONObject(0).getInt("count") > 0) {
                    JSONArray items = data.getJSONObject(1).getJSONArray("attributes");
                    final String[] names = new String[items.length()];
                    final Integer[] ids = new Integer[items.length()];
                    for (int i = 0; i < items.length(); ++i) {
                        JSONObject rec = items.getJSONObject(i);
                        names[i] = rec.getString("name");
                        ids[i] = rec.getInt("id");
                    }
                    // The arrays are replaced on the UI thread, where the dialog also reads them,
                    // so names, ids and flags change together.
                    handler.post(new Runnable() {
                        public void run() {
                            mCarAttributesName = names;
                            mCarAttributesID = ids;
                            mCheckedCarAttributes = new boolean[names.length];
                            tvCarAttributes.setVisibility(View.VISIBLE);
                        }
                    });
                }
            } catch (Exception e) {
                // Any network, parse or missing-key failure is only logged; the form still works,
                // without equipment choices.
                e.printStackTrace();
            }
        }
    };
}
