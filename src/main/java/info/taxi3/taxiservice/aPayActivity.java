/*
 * Collects card details, turns them into a card cryptogram with the card SDK, and calls the
 * server's payment scripts to attach a new card (REASON "NEWCARD") or to pay an order (REASON
 * "PAY") with a saved card token or a typed card. Each network call runs on a new Thread from a
 * Runnable field and posts its results back through Handler h. Fields written on the UI thread,
 * such as the cryptogram, the merchant key and the 3-D Secure ids, are read by later workers. A
 * refused request may carry a 3-D Secure challenge: show3DS opens it and onAuthorizationCompleted
 * starts the matching confirmation worker.
 */
package info.taxi3.taxiservice;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.cloudpayments.sdk.cp_card.CPCard;
import ru.cloudpayments.sdk.cp_card.api.CPCardApi;
import ru.cloudpayments.sdk.three_ds.ThreeDSDialogListener;
import ru.cloudpayments.sdk.three_ds.ThreeDsDialogFragment;

/**
 * The activity is its own click listener for the pay button and receives 3-D Secure results from
 * the SDK's dialog fragment. All state lives in instance fields shared between the UI thread and
 * the worker threads started by the run* methods.
 */
public class aPayActivity extends AppCompatActivity implements View.OnClickListener,ThreeDSDialogListener {
    EditText etCardNumber;
    EditText etCardDate;
    EditText etCardCVC;
    EditText etCardHolderName;
    Switch switchSaveCard;
    cMainSettings mainSettings;
    Button bPay;
    SharedPreferences sPref;
    SharedPreferences sp;
    /**
     * Built in preparePayData from the typed card and MERCHANT_PUBLIC_ID, and sent as "ccp" by
     * sendPayData and getNewToken. When paying with a saved token it is not rebuilt, so the
     * request carries whatever the field last held.
     */
    String cardCryptogram="";
    String cardHolderName="";
    String cardNumber="";
    String cardDate="";
    String cardCVC="";
    String mPhone="";
    /**
     * Set to 1 while the save-card switch is on and 0 otherwise; sent as "remember" with a charge
     * or a 3-D Secure confirmation. In NEWCARD mode the switch is hidden, so this stays 0.
     */
    Integer rememberCard=0;
    Integer useToken=0;
    /**
     * Filled by onAuthorizationCompleted from the 3-D Secure dialog, then read by the two
     * sendThreeDS Runnables on their worker threads.
     */
    String transaction_id="";
    String pa_res="";
    /**
     * Parallel arrays: entry i of mTokenCard is the label shown in the card chooser and entry i of
     * mTokenCardID is its server id. loadTokenCard replaces them as a pair.
     */
    String[] mTokenCard={};
    Integer[] mTokenCardID={};

    /**
     * Id of the saved card picked in the chooser. 0 means none, which sends the pay button through
     * card entry instead of a token charge. Sent as "token" in charge and confirmation requests.
     */
    Integer mSelectedTokenID=0;
    String mSelectedToken="";
    /**
     * Holds "NEWCARD" or "PAY" from the launching intent. Every switch on it does nothing for any
     * other value.
     */
    String MyReason="";
    /**
     * Amount set from the cost prompt and shown with the ₸ sign. The pay button refuses to charge
     * while it is 0 or less.
     */
    Integer costOrder=0;
    /**
     * Order (invoice) number from the MYIDORDER extra. It is 0 when the extra is missing, and in
     * PAY mode that closes the activity.
     */
    Integer idOrder=0;

    /**
     * IDD_TOKEN_CARD is the managed-dialog id for the card chooser built in onCreateDialog.
     * IDD_COST_ORDER selects the numeric cost prompt in PromptInfo.
     */
    private final int IDD_TOKEN_CARD=1;
    private final int IDD_COST_ORDER=2;
    /**
     * Kinds for showWarningDialog: TypeINFO picks the info icon and closes the activity on OK;
     * TypeALERT picks the cancel icon and leaves the activity open.
     */
    private final int TypeINFO = 1;
    private final int TypeALERT = 2;
    final String PHONE = "Taxi_Service_Phone";
    /**
     * Created with the activity on the UI thread, so every h.post from a worker runs its Runnable
     * on the UI thread, where views and shared fields are updated.
     */
    Handler h = new Handler();
    TextView toastTV;
    LinearLayout ll_full_card;
    TextView text_total;
    TextView tvPoint;
    ProgressBar pbPayForm;
    TextView tvPayCount;
    TextView tvPayIdOrder;
    /**
     * Public key used for the card cryptogram, fetched by getTokenMerchant. It keeps its initial
     * value until that fetch posts back. It is set back to that value when the server has no token
     * or the fetch fails.
     */
    String MERCHANT_PUBLIC_ID="";

    /**
     * The card and date constants describe the same grouping in two ways. isInputCorrect counts
     * character positions, so every 5th character (index 4, 9, 14) must be the space. concatString
     * counts digits and adds the space after every 4th digit.
     */
    private static final  int CARD_NUMBER_TOTAL_SYMBOLS = 19;  // макс. количество символов в номере карты (16 цифр + 3 пробела)
    private static final  int CARD_NUMBER_TOTAL_DIGITS = 16;    // макс. количество цифр в номере карты = 16
    private static final  int CARD_NUMBER_DIVIDER_MODULO = 5;   // Каждое 5-ое значение это пробел (4 цифры + 1 пробел)
    private static final  int CARD_NUMBER_DIVIDER_POSITION = 4; // Разделитель в конце 4 цифры
    private static final  char CARD_NUMBER_DIVIDER = ' ';
    /**
     * The same scheme covers MM/YY: character index 2 must be '/', and the slash is inserted after
     * the second digit, so digits 1225 become "12/25".
     */
    private static final  int CARD_DATE_TOTAL_SYMBOLS = 5; // размер MM/YY
    private static final  int CARD_DATE_TOTAL_DIGITS = 4;  // макс. количество цифр - MMYY
    private static final  int CARD_DATE_DIVIDER_MODULO = 3; // Аналогично , 3-ие значение ('/')
    private static final  int CARD_DATE_DIVIDER_POSITION = 2; // Разделитель после 2 цифр
    private static final  char CARD_DATE_DIVIDER = '/';
    /**
     * Exact CVC length. The CVC watcher trims longer input and preparePayData rejects any other
     * length.
     */
    private static final  int CARD_CVC_TOTAL_SYMBOLS = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Everything in onCreate runs inside one try. A failure part way through, such as a
        // missing REASON extra making the String switch below throw on null, leaves the screen
        // partly set up and only shows the exception message as a toast.
        try {
            super.onCreate(savedInstanceState);
            // Locks the form to portrait so rotating the device does not rotate this screen.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            setContentView(R.layout.activity_pay);
            mainSettings = new cMainSettings(this);
            etCardNumber = (EditText) findViewById(R.id.etCardNumber);
            etCardDate = (EditText) findViewById(R.id.etCardDate);
            etCardCVC = (EditText) findViewById(R.id.etCardCVC);
            etCardHolderName = (EditText) findViewById(R.id.etCardHolderName);
            switchSaveCard = (Switch) findViewById(R.id.switchSaveCard);
            bPay = (Button) findViewById(R.id.bPay);
            ll_full_card = (LinearLayout) findViewById(R.id.ll_full_card);
            text_total = (TextView) findViewById(R.id.text_total);
            tvPoint = (TextView) findViewById(R.id.tvPoint);
            tvPayCount=(TextView) findViewById(R.id.tvPayCount);
            tvPayIdOrder=(TextView)findViewById(R.id.tvPayIdOrder);
            pbPayForm=(ProgressBar)findViewById(R.id.pbPayForm);

            etCardNumber.addTextChangedListener(twCardNumber);
            etCardDate.addTextChangedListener(twCardDate);
            etCardCVC.addTextChangedListener(twCardCVC);

            // Shows a hint on how to write the holder name whenever the field gains focus while
            // empty.
            etCardHolderName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                public void onFocusChange(View v, boolean hasFocus) {
                    if(hasFocus){
                        if(etCardHolderName.getText().length() == 0)
                        {
                            showToast("Как на лицевой стороне карты",mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        }
                    }
                }
            });
            // The card form, totals and pay button start hidden. The REASON switch below or a tap
            // in the card chooser reveals them.
            ll_full_card.setVisibility(View.GONE);
            text_total.setVisibility(View.GONE);
            tvPayCount.setVisibility(View.GONE);
            tvPayIdOrder.setVisibility(View.GONE);
            bPay.setOnClickListener(this);
            bPay.setVisibility(View.GONE);
            // Mirrors the switch into rememberCard as 0 or 1 for the JSON requests.
            switchSaveCard.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    rememberCard=0;
                    if(switchSaveCard.isChecked()){
                        rememberCard=1;
                    }
                }
            });
            // The phone stored under Taxi_Service_Phone identifies the account. It is sent as
            // account_id and as the phone query of the saved-card lookup.
            sp = PreferenceManager.getDefaultSharedPreferences(this);
            mPhone = sp.getString(PHONE, "");
            getSupportActionBar().setHomeButtonEnabled(true);
            getSupportActionBar().setDisplayShowCustomEnabled(true);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            MyReason = getIntent().getStringExtra("REASON");
            idOrder = getIntent().getIntExtra("MYIDORDER",0);

            // NEWCARD shows the card form at once and needs only the merchant key. PAY needs an
            // order id first; it then loads saved cards (opening the chooser when any exist) and
            // the merchant key on two separate threads. Without an id the activity just closes.
            switch (MyReason){
                case "NEWCARD":
                    ll_full_card.setVisibility(View.VISIBLE);
                    text_total.setVisibility(View.VISIBLE);
                    bPay.setVisibility(View.VISIBLE);
                    switchSaveCard.setVisibility(View.GONE);
                    bPay.setText("Прикрепить карту");
                    setTitle("НОВАЯ КАРТА");
                    runThreadGetMerchantToken();
                    break;
                case "PAY":
                    if(idOrder>0){
                        runThreadGetTokenCard();
                        runThreadGetMerchantToken();

                    }else{
                        finish();
                    }
                    break;
                }

        }catch (Exception e){
            showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_LONG());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false keeps the options menu from being shown. The up arrow in the action bar
        // still reaches onOptionsItemSelected, where it closes the activity without setting a
        // result.
        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            case R.id.mnuMenuPay:
                switch (MyReason){
                    case "PAY":
                        showPopup(tvPoint);
                        break;
                    case "NEWCARD":
                        break;
                }

                break;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onClick(View view) {
        // In PAY mode a saved token (mSelectedTokenID > 0) is charged directly with no card
        // checks. Id 0 sends the typed card through preparePayData first. Both paths need an order
        // id and a positive costOrder. In NEWCARD mode the user must first confirm the test charge
        // in openAddCardDialog.
        switch (view.getId()){
            case R.id.bPay:
                switch (MyReason){
                    case "NEWCARD":
                        openAddCardDialog();
                        break;
                    case "PAY":
                        if(idOrder==0){
                            showToast("Не найден заказ для оплаты",mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        }else{
                            if(costOrder>0){
                                if(mSelectedTokenID>0){
                                    runThreadPay();
                                }else{
                                    preparePayData();
                                }
                            }else{
                                showToast("Не указана сумма для оплаты",mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                            }

                        }
                        break;
                }
                break;

        }
    }
    /**
     * Warns that adding a card briefly charges and refunds a small sum. Only the positive button
     * continues to preparePayData; the negative button just closes the dialog.
     */
    private void openAddCardDialog(){
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        ad.setTitle("ВНИМАНИЕ");
        ad.setMessage("Для добавления карты мы спишем и сразу вернем Вам небольшую сумму. Вы согласны?");
        ad.setIcon(R.drawable.credit_card_br);
        ad.setPositiveButton("Да", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                preparePayData();
            }
        });

        ad.setNegativeButton("Нет", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
            }
        });
        ad.show();
    }
    /**
     * Popup anchored on the given view, offering card choice and manual cost entry.
     * MenuPopupHelper is used instead of popup.show() so the item icons can be forced visible and
     * the popup centred.
     */
    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v,Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_pay_extended, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                switch (item.getItemId()){
                    case R.id.mnuSelectCard:
                        // showDialog reuses the dialog built on its first call. The chooser
                        // therefore keeps the card list it was first created with.
                        showDialog(IDD_TOKEN_CARD);
                        return true;
                    case R.id.mnuSetCost:
                        PromptInfo(IDD_COST_ORDER, "Стоимость");
                        return true;
                    default:

                }
                return false;
            }
        });

        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.CENTER);
        menuHelper.show();
    }
    /**
     * Generic one-field prompt. Only IDD_COST_ORDER gets special handling (number keypad, parsing
     * into costOrder); any other id just closes on either button.
     */
    private void PromptInfo(final Integer ID_TYPE, String hint) {
        LayoutInflater li = LayoutInflater.from(aPayActivity.this);
        View promptsView = li.inflate(R.layout.prompt, null);
        androidx.appcompat.app.AlertDialog.Builder mDialogBuilder = new androidx.appcompat.app.AlertDialog.Builder(aPayActivity.this);
        mDialogBuilder.setView(promptsView);
        final EditText userInput = (EditText) promptsView.findViewById(R.id.input_text);
        userInput.setHint(hint);
        if(ID_TYPE== IDD_COST_ORDER)  try {
            userInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        } catch (Exception ignored) {}
        mDialogBuilder
                .setCancelable(false)
                .setPositiveButton("OK",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(ID_TYPE== IDD_COST_ORDER) {
                                    try {
                                        // Input that is not an integer, including empty input,
                                        // throws here and is ignored, so costOrder and the label
                                        // keep their old values. For example, typing 1500 sets
                                        // costOrder to 1500 and the label to "К оплате: 1500₸".
                                        costOrder = Integer.valueOf(userInput.getText().toString());
                                        tvPayCount.setText("К оплате: " + costOrder.toString() + "₸");
                                    } catch (Exception ignored) {}
                                }
                                // The keyboard was forced open when the prompt appeared, and
                                // toggling it again here closes it.
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        })
                .setNegativeButton("Отмена",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                if(ID_TYPE== IDD_COST_ORDER) {
                                    // Cancel rewrites the label from the unchanged costOrder.
                                    tvPayCount.setText("К оплате: " + costOrder.toString() + "₸");
                                }
                                dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null) {
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                }
                            }
                        });
        androidx.appcompat.app.AlertDialog alertDialog = mDialogBuilder.create();
        alertDialog.show();
        // Forces the soft keyboard open for the prompt. Each button toggles it again to close it.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
        }
    }
    @Override
    protected Dialog onCreateDialog(int id) {
        // Builds the card chooser from the current mTokenCard and mTokenCardID. The first item is
        // pre-checked, but nothing is stored until the user taps an item.
        Dialog dialog;
        switch (id) {
            case IDD_TOKEN_CARD:
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                adb
                        .setTitle("Выбор карты")
                        .setCancelable(false)
                        .setSingleChoiceItems(mTokenCard, 0, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int item) {
                                // A tap reveals the pay controls. An id above zero means pay with
                                // that saved card and hide the form. Any other id shows the card
                                // form for manual entry.
                                mSelectedTokenID=mTokenCardID[item];
                                mSelectedToken=mTokenCard[item];
                                bPay.setVisibility(View.VISIBLE);
                                text_total.setVisibility(View.VISIBLE);
                                tvPayCount.setVisibility(View.VISIBLE);
                                tvPayIdOrder.setVisibility(View.VISIBLE);
                                if(mSelectedTokenID>0) {
                                    text_total.setText("Карта: " + mSelectedToken);
                                    ll_full_card.setVisibility(View.GONE);
                                }else{
                                    text_total.setText("Информация по карте:");
                                    ll_full_card.setVisibility(View.VISIBLE);
                                }
                                dialog.dismiss();
                            }
                        });
                dialog = adb.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    @Override
    public void onAuthorizationCompleted(String transaction_id, String pa_res) {
        this.transaction_id=transaction_id;
        this.pa_res=pa_res;
        switch (MyReason){
            case "NEWCARD":
                runThreeDSDataNewToken();
                break;
            case "PAY":
                runThreeDSData();
                break;
        }
    }
    @Override
    public void onAuthorizationFailed(String s) {
        showToast("Ошибка авторизации",mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
    }

    /**
     * Opens the bank's 3-D Secure page in the SDK dialog fragment. Its outcome comes back through
     * onAuthorizationCompleted or onAuthorizationFailed.
     */
    public void show3DS(String acsUrl,String transactionId,String paReq) {
        ThreeDsDialogFragment df3Ds = ThreeDsDialogFragment.newInstance(acsUrl, transactionId, paReq);
        df3Ds.show(getFragmentManager(), "3DS");
    }
    /**
     * Validates the typed card and turns it into a cryptogram, then starts the charge worker (PAY)
     * or the new-card worker (NEWCARD). Checks stop at the first failing field and show its
     * message. Nothing is sent unless every check passes and the cryptogram is built.
     */
    public  void preparePayData(){
        // Display separators are stripped first, so "1234 5678 ..." and "12/25" reach the
        // validators as plain digits.
        cardNumber = etCardNumber.getText().toString().replace(" ", "");
        cardDate=etCardDate.getText().toString().replace("/", "");
        cardCVC = etCardCVC.getText().toString();
        cardHolderName = etCardHolderName.getText().toString();

        CPCardApi cardApi = new CPCardApi(this);

        // Верификация введенных данных
        if(!CPCard.isValidNumber(cardNumber)) {
            showToast(getString(R.string.checkout_error_card_number),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        } else if(!CPCard.isValidExpDate(cardDate)) {
            showToast(getString(R.string.checkout_error_card_date),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        } else if(cardCVC.length() != CARD_CVC_TOTAL_SYMBOLS){
            showToast(getString(R.string.checkout_error_card_cvc),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        } else {
            CPCard cpc = new CPCard(cardNumber, cardDate, cardCVC);
            // Reset so that a failure below leaves null and is reported, rather than reusing a
            // cryptogram from an earlier attempt.
            cardCryptogram = null;
            try {
                // Built with MERCHANT_PUBLIC_ID as it stands at this moment. Each listed exception
                // is only logged and leaves cardCryptogram null, which leads to the error toast.
                cardCryptogram = cpc.cardCryptogram(MERCHANT_PUBLIC_ID);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (NoSuchPaddingException e) {
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
            } catch (BadPaddingException e) {
                e.printStackTrace();
            } catch (IllegalBlockSizeException e) {
                e.printStackTrace();
            } catch (InvalidKeyException e) {
                e.printStackTrace();
            } catch (StringIndexOutOfBoundsException e){
                e.printStackTrace();
            }
            if (cardCryptogram != null) {
               switch (MyReason){
                   case "PAY":
                       runThreadPay();
                       break;
                   case "NEWCARD":
                       runThreadGetNewToken();
                       break;
               }
            } else {
                showToast(getString(R.string.checkout_error_cryptogram),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
            }
        }
    }
    /**
     * Worker for NEWCARD after 3-D Secure: it posts transaction_id, pa_res and the account phone
     * as JSON and shows the server's message. The reply must look like
     * {"data":[{"success":0|1},{"message":...}]}.
     */
    Runnable sendThreeDSDataNewToken = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    // The spinner is shown through the handler because this code runs off the UI
                    // thread.
                    pbPayForm.setVisibility(View.VISIBLE);
                }
            });
            try {
                String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/cp_post3ds_new_token.php";
                final URL url= new URL(j_url);
                HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
                myConnection.setRequestMethod("POST");
                myConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                myConnection.setRequestProperty("Accept", "application/json");
                myConnection.setDoOutput(true);
                myConnection.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("transaction_id", transaction_id);
                jsonParam.put("pa_res", pa_res);
                jsonParam.put("account_id", mPhone);
                final DataOutputStream os = new DataOutputStream(myConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();
                try {
                    final Integer responseCode = myConnection.getResponseCode();
                    final String responseMessage=myConnection.getResponseMessage();
                    byte[] byteResponse;
                    String stringResponse;
                    JSONObject jsonObject;
                    JSONArray jsonArray;
                    JSONObject jsonObjectMessage;
                    JSONObject jsonObjectData;
                    String message="";
                    Integer success=0;
                    final InputStream responseStream;
                    // HttpURLConnection throws an IOException here for error status codes, and the
                    // inner catch rethrows it. For other non-200 codes that still give a stream,
                    // success stays 0 and message stays empty, so an alert with empty text is
                    // shown.
                    responseStream = myConnection.getInputStream();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        // The whole body is read in 8 KB chunks before parsing, so a reply spread
                        // over several reads is joined. Index 0 of data must hold success and
                        // index 1 must hold message. Any other layout throws a JSONException and
                        // ends in the toast below.
                        byteResponse = new byte[8192];
                        int bytes;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((bytes = responseStream.read(byteResponse)) != -1) {
                            baos.write(byteResponse, 0, bytes);
                        }
                        byteResponse = baos.toByteArray();
                        responseStream.close();
                        stringResponse=new String(byteResponse, "UTF-8");
                        jsonObject = new JSONObject(stringResponse);
                        jsonArray = jsonObject.getJSONArray("data");
                        jsonObjectData = jsonArray.getJSONObject(0);
                        success=jsonObjectData.getInt("success");
                        jsonObjectMessage = jsonArray.getJSONObject(1);
                        message=jsonObjectMessage.getString("message");
                    }
                    final Integer finalSuccess = success;
                    final String finalMessage = message;
                    h.post(new Runnable() {
                        public void run() {
                            pbPayForm.setVisibility(View.GONE);
                            // Success 0 shows an alert and keeps the form open. Success 1 shows an
                            // info dialog whose OK closes the activity with RESULT_OK. Any other
                            // value only hides the spinner.
                            if(finalSuccess == 0){
                                showWarningDialog(finalMessage,"ВНИМАНИЕ",TypeALERT);
                            }
                            if(finalSuccess == 1){
                                showWarningDialog(finalMessage,"ИНФО",TypeINFO);
                            }
                        }
                    });
                }catch (IOException e) {
                    e.printStackTrace();
                    throw e;   // a reply that can't be read: the catch below hides the spinner and says so
                }
                // Reached only after a response was handled; any exception skips past it.
                myConnection.disconnect();
            }catch (final Exception e){
                e.printStackTrace();
                h.post(new Runnable() {
                    public void run() {
                        showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        pbPayForm.setVisibility(View.GONE);
                    }
                });
            }
        }
    };
    /**
     * Worker for PAY after 3-D Secure. It makes the same exchange as sendThreeDSDataNewToken and
     * also sends invoice_id, remember and token, tying the confirmation to the order and the
     * save-card choice.
     */
    Runnable sendThreeDSData = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbPayForm.setVisibility(View.VISIBLE);
                }
            });
            try {
                String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/cp_post3ds.php";
                final URL url= new URL(j_url);
                HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
                myConnection.setRequestMethod("POST");
                myConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                myConnection.setRequestProperty("Accept", "application/json");
                myConnection.setDoOutput(true);
                myConnection.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                jsonParam.put("transaction_id", transaction_id);
                jsonParam.put("pa_res", pa_res);
                jsonParam.put("invoice_id", idOrder);
                jsonParam.put("account_id", mPhone);
                jsonParam.put("remember", rememberCard);
                jsonParam.put("token", mSelectedTokenID);
                final DataOutputStream os = new DataOutputStream(myConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();
                try {
                    final Integer responseCode = myConnection.getResponseCode();
                    final String responseMessage=myConnection.getResponseMessage();
                    byte[] byteResponse;
                    String stringResponse;
                    JSONObject jsonObject;
                    JSONArray jsonArray;
                    JSONObject jsonObjectMessage;
                    JSONObject jsonObjectData;
                    String message="";
                    Integer success=0;
                    final InputStream responseStream;
                    responseStream = myConnection.getInputStream();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        byteResponse = new byte[8192];
                        int bytes;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((bytes = responseStream.read(byteResponse)) != -1) {
                            baos.write(byteResponse, 0, bytes);
                        }
                        byteResponse = baos.toByteArray();
                        responseStream.close();
                        stringResponse=new String(byteResponse, "UTF-8");
                        jsonObject = new JSONObject(stringResponse);
                        jsonArray = jsonObject.getJSONArray("data");
                        jsonObjectData = jsonArray.getJSONObject(0);
                        success=jsonObjectData.getInt("success");
                        jsonObjectMessage = jsonArray.getJSONObject(1);
                        message=jsonObjectMessage.getString("message");
                    }

                    final Integer finalSuccess = success;
                    final String finalMessage = message;
                    h.post(new Runnable() {
                        public void run() {
                            pbPayForm.setVisibility(View.GONE);
                            if(finalSuccess == 0){
                                    showWarningDialog(finalMessage,"ВНИМАНИЕ",TypeALERT);
                            }
                            if(finalSuccess == 1){
                                    showWarningDialog(finalMessage,"ИНФО",TypeINFO);
                            }
                        }
                    });
                }catch (IOException e) {
                    e.printStackTrace();
                    throw e;   // a reply that can't be read: the catch below hides the spinner and says so
                }
                myConnection.disconnect();
            }catch (final Exception e){
                e.printStackTrace();
                h.post(new Runnable() {
                    public void run() {
                        showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        pbPayForm.setVisibility(View.GONE);
                    }
                });
            }
        }
    };

    /**
     * Worker that requests the charge: it sends the amount, holder name, order, phone, cryptogram,
     * remember flag and saved token id. A refusal may carry a 3-D Secure challenge in data[2].
     */
    Runnable sendPayData = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbPayForm.setVisibility(View.VISIBLE);
                }
            });
            try {
                String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/cp_charge.php";
                final URL url= new URL(j_url);
                HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
                myConnection.setRequestMethod("POST");
                myConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
                myConnection.setRequestProperty("Accept", "application/json");
                myConnection.setDoOutput(true);
                myConnection.setDoInput(true);
                JSONObject jsonParam = new JSONObject();
                // For a saved-card payment, token is above zero and name holds only what
                // preparePayData last read, if it ran. For a typed card, token is 0 and ccp
                // carries the fresh cryptogram.
                jsonParam.put("amount", costOrder);
                jsonParam.put("name", cardHolderName);
                jsonParam.put("invoice_id", idOrder);
                jsonParam.put("account_id", mPhone);
                jsonParam.put("ccp", cardCryptogram);
                jsonParam.put("remember", rememberCard);
                jsonParam.put("token", mSelectedTokenID);
                final DataOutputStream os = new DataOutputStream(myConnection.getOutputStream());
                os.writeBytes(jsonParam.toString());
                os.flush();
                os.close();
                try {
                    final Integer responseCode = myConnection.getResponseCode();
                    final String responseMessage=myConnection.getResponseMessage();
                    byte[] byteResponse;
                    String stringResponse;
                    JSONObject jsonObject;
                    JSONArray jsonArray;
                    JSONObject jsonObjectMessage;
                    JSONObject jsonObjectData;
                    JSONObject jsonObjectdenyed;
                    String message="";
                    String TransactionId="";
                    String AcsUrl="";
                    String PaReq="";
                    Integer success=0;
                    Integer threeds=0;

                    final InputStream responseStream;
                    responseStream = myConnection.getInputStream();
                    if(responseCode == HttpURLConnection.HTTP_OK) {
                        byteResponse = new byte[8192];
                        int bytes;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((bytes = responseStream.read(byteResponse)) != -1) {
                            baos.write(byteResponse, 0, bytes);
                        }
                        byteResponse = baos.toByteArray();
                        responseStream.close();
                        stringResponse=new String(byteResponse, "UTF-8");
                        jsonObject = new JSONObject(stringResponse);
                        jsonArray = jsonObject.getJSONArray("data");
                        jsonObjectData = jsonArray.getJSONObject(0); // Массив Data Объект success
                        success=jsonObjectData.getInt("success");
                        jsonObjectMessage = jsonArray.getJSONObject(1); // Массив Data Объект message
                        message=jsonObjectMessage.getString("message");
                        // data[2] is read only when success is 0 and must exist then, or
                        // getJSONObject throws. A threeds value of 1 brings PaReq, TransactionId
                        // and AcsUrl for the challenge; any other value means a plain refusal.
                        if(success == 0){
                            jsonObjectdenyed = jsonArray.getJSONObject(2); // Массив Data Объект threeds
                            threeds=jsonObjectdenyed.getInt("threeds");
                            if(threeds==1){
                                PaReq=jsonObjectdenyed.getString("PaReq");
                                TransactionId=jsonObjectdenyed.getString("TransactionId");
                                AcsUrl=jsonObjectdenyed.getString("AcsUrl");
                            }
                        }
                    }

                    // Copied into finals so the UI Runnable can capture them.
                    final Integer finalSuccess = success;
                    final Integer finalThreeds = threeds;
                    final String finalAcsUrl = AcsUrl;
                    final String finalTransactionId = TransactionId;
                    final String finalPaReq = PaReq;
                    final String finalMessage = message;
                    h.post(new Runnable() {
                        public void run() {
                            pbPayForm.setVisibility(View.GONE);
                            // A 3-D Secure challenge opens the bank page instead of an alert. The
                            // flow resumes in onAuthorizationCompleted, which routes PAY to
                            // sendThreeDSData.
                            if(finalSuccess == 0){
                                if(finalThreeds == 1){
                                    show3DS(finalAcsUrl,finalTransactionId,finalPaReq);
                                }else{
                                    showWarningDialog(finalMessage,"ВНИМАНИЕ",TypeALERT);
                                }
                            }
                            if(finalSuccess == 1){
                                showWarningDialog(finalMessage,"ИНФО",TypeINFO);
                            }
                        }
                    });
                }catch (IOException e) {
                    e.printStackTrace();
                    throw e;   // a reply that can't be read: the catch below hides the spinner and says so
                }
                myConnection.disconnect();
            }catch (final Exception e){
                e.printStackTrace();
                h.post(new Runnable() {
                    public void run() {
                        showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                        pbPayForm.setVisibility(View.GONE);
                    }
                });
            }
        }
    };
    /**
     * Fetches the public key for cryptograms. Only the first line of the reply is parsed, so the
     * JSON must fit on one line. When data[0].count is above 0, data[1].tokens holds records and
     * the loop keeps the last record's token. An empty list leaves the initial empty string. Any
     * error, or a count of 0, clears MERCHANT_PUBLIC_ID.
     */
    Runnable getTokenMerchant = new Runnable() {
        public void run() {
            String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/GetMerchant.php";
            Integer count=999;
            String token="";
            Integer idToken=0;
            try {
                URL url = new URL(j_url);
                URLConnection yc = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
                String inputLine = in.readLine();
                in.close();

                JSONObject jsonObject = new JSONObject(inputLine);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                JSONObject jsonObjectMessage = jsonArray.getJSONObject(0);
                count = jsonObjectMessage.getInt("count");
                if(count>0){
                    JSONObject jsonObjectData = jsonArray.getJSONObject(1);
                    JSONArray jsonArrayData = jsonObjectData.getJSONArray("tokens");
                    for (int i = 0; i<jsonArrayData.length();i++){
                        JSONObject jsrecord = jsonArrayData.getJSONObject(i);
                        token=jsrecord.getString("token");
                        idToken=jsrecord.getInt("idtoken");
                    }
                    final String finalToken = token;
                    // Assigned on the UI thread, where preparePayData also runs and reads it.
                    h.post(new Runnable() {
                        public void run() {
                            MERCHANT_PUBLIC_ID = finalToken;
                        }
                    });
                }else{
                    h.post(new Runnable() {
                        public void run() {
                            MERCHANT_PUBLIC_ID = "";
                        }
                    });
                }
            }catch (Exception e){
                h.post(new Runnable() {
                    public void run() {
                        MERCHANT_PUBLIC_ID = "";
                    }
                });
                e.printStackTrace();
            }
        }
    };
    /**
     * Worker for NEWCARD: it sends the holder name, phone and cryptogram to register the card. The
     * reply is handled like sendPayData's, including a possible 3-D Secure challenge that later
     * resumes in sendThreeDSDataNewToken.
     */
    Runnable getNewToken = new Runnable() {
        public void run() {
        h.post(new Runnable() {
        public void run() {
            pbPayForm.setVisibility(View.VISIBLE);
        }
        });
        try {
            String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/cp_get_new_token.php";
            final URL url= new URL(j_url);
            HttpURLConnection myConnection = (HttpURLConnection) url.openConnection();
            myConnection.setRequestMethod("POST");
            myConnection.setRequestProperty("Content-Type", "application/json;charset=UTF-8");
            myConnection.setRequestProperty("Accept", "application/json");
            myConnection.setDoOutput(true);
            myConnection.setDoInput(true);
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("name", cardHolderName);
            jsonParam.put("account_id", mPhone);
            jsonParam.put("ccp", cardCryptogram);
            final DataOutputStream os = new DataOutputStream(myConnection.getOutputStream());
            os.writeBytes(jsonParam.toString());
            os.flush();
            os.close();
            try {
                final Integer responseCode = myConnection.getResponseCode();
                final String responseMessage=myConnection.getResponseMessage();
                byte[] byteResponse;
                String stringResponse;
                JSONObject jsonObject;
                JSONArray jsonArray;
                JSONObject jsonObjectMessage;
                JSONObject jsonObjectData;
                JSONObject jsonObjectdenyed;
                String message="";
                String TransactionId="";
                String AcsUrl="";
                String PaReq="";
                Integer success=0;
                Integer threeds=0;

                final InputStream responseStream;
                responseStream = myConnection.getInputStream();
                if(responseCode == HttpURLConnection.HTTP_OK) {
                    byteResponse = new byte[8192];
                    int bytes;
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    while ((bytes = responseStream.read(byteResponse)) != -1) {
                        baos.write(byteResponse, 0, bytes);
                    }
                    byteResponse = baos.toByteArray();
                    responseStream.close();
                    stringResponse=new String(byteResponse, "UTF-8");
                    jsonObject = new JSONObject(stringResponse);
                    jsonArray = jsonObject.getJSONArray("data");
                    jsonObjectData = jsonArray.getJSONObject(0); // Массив Data Объект success
                    success=jsonObjectData.getInt("success");
                    jsonObjectMessage = jsonArray.getJSONObject(1); // Массив Data Объект message
                    message=jsonObjectMessage.getString("message");
                    if(success == 0){
                        jsonObjectdenyed = jsonArray.getJSONObject(2); // Массив Data Объект threeds
                        threeds=jsonObjectdenyed.getInt("threeds");
                        if(threeds==1){
                            PaReq=jsonObjectdenyed.getString("PaReq");
                            TransactionId=jsonObjectdenyed.getString("TransactionId");
                            AcsUrl=jsonObjectdenyed.getString("AcsUrl");
                        }
                    }
                }

                final Integer finalSuccess = success;
                final Integer finalThreeds = threeds;
                final String finalAcsUrl = AcsUrl;
                final String finalTransactionId = TransactionId;
                final String finalPaReq = PaReq;
                final String finalMessage = message;
                h.post(new Runnable() {
                    public void run() {
                        pbPayForm.setVisibility(View.GONE);
                        if(finalSuccess == 0){
                            if(finalThreeds == 1){
                                show3DS(finalAcsUrl,finalTransactionId,finalPaReq);
                            }else{
                                    showWarningDialog(finalMessage,"ВНИМАНИЕ",TypeALERT);
                            }
                        }
                        if(finalSuccess == 1){
                            showWarningDialog(finalMessage,"ИНФО",TypeINFO);
                        }
                    }
                });
            }catch (IOException e) {
                e.printStackTrace();
                throw e;   // a reply that can't be read: the catch below hides the spinner and says so
            }
            myConnection.disconnect();
        }catch (final Exception e){
            e.printStackTrace();
            h.post(new Runnable() {
                public void run() {
                    pbPayForm.setVisibility(View.GONE);
                    showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
                }
            });
        }
        }
    };
    /**
     * Loads the user's saved cards for PAY: data[0].count sizes the two arrays and data[1].tokens
     * fills them in order. With cards, the chooser opens right away. With none, or on any error,
     * the lists are emptied and the pay controls stay hidden unless the chooser is opened later.
     */
    Runnable getTokenCard = new Runnable() {
        public void run() {
            String j_url = "http://"+mainSettings.IP_ADDRESS()+mainSettings.PAY_PATH()+"/GetTokenCard.php?phone="+mPhone;
            Integer count=999;
            String token="";
            Integer idToken;
            try {
                URL url = new URL(j_url);
                URLConnection yc = url.openConnection();
                BufferedReader in = new BufferedReader(new InputStreamReader(yc.getInputStream()));
                String inputLine = in.readLine();
                in.close();
                JSONObject jsonObject = new JSONObject(inputLine);
                JSONArray jsonArray = jsonObject.getJSONArray("data");
                JSONObject jsonObjectMessage = jsonArray.getJSONObject(0);
                count = jsonObjectMessage.getInt("count");
                if(count>0){
                    // Array length comes from count, not from the tokens list, so the two must
                    // agree. A list longer than count throws on the store and ends in the
                    // empty-list path.
                    final String[] mTokenCards=new String[count];
                    final Integer[] mTokenCardsID=new Integer[count];
                    JSONObject jsonObjectData = jsonArray.getJSONObject(1);
                    JSONArray jsonArrayData = jsonObjectData.getJSONArray("tokens");
                    for (int i = 0; i<jsonArrayData.length();i++){
                        JSONObject jsrecord = jsonArrayData.getJSONObject(i);
                        token=jsrecord.getString("token");
                        idToken=jsrecord.getInt("idtoken");
                        mTokenCards[i]=token;
                        mTokenCardsID[i]=idToken;
                    }
                    // loadTokenCard must run before showDialog so that a chooser created for the
                    // first time is built from the new lists.
                    h.post(new Runnable() {
                        public void run() {
                            loadTokenCard(mTokenCards,mTokenCardsID);
                            showDialog(IDD_TOKEN_CARD);
                        }
                    });
                }else{
                    h.post(new Runnable() {
                        public void run() {
                            String[] mTokenCards1={};
                            Integer[] mTokenCardsID1={};
                            loadTokenCard(mTokenCards1,mTokenCardsID1);
                        }
                    });
                }
            }catch (Exception e){
                h.post(new Runnable() {
                    public void run() {
                        String[] mTokenCards1={};
                        Integer[] mTokenCardsID1={};
                        loadTokenCard(mTokenCards1,mTokenCardsID1);
                    }
                });
                e.printStackTrace();
            }
        }
    };

    /**
     * Each run* method checks connectivity on the UI thread. It either starts a fresh worker
     * thread for its Runnable or only shows the no-connection toast; the caller gets no other sign
     * that nothing was sent.
     */
    private void runThreeDSData() {
        if (hasConnection(this)) {
            Thread t = new Thread(sendThreeDSData);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    private void runThreeDSDataNewToken() {
        if (hasConnection(this)) {
            Thread t = new Thread(sendThreeDSDataNewToken);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    private void runThreadPay() {
        if (hasConnection(this)) {
            Thread t = new Thread(sendPayData);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    private void runThreadGetNewToken() {
        if (hasConnection(this)) {
            Thread t = new Thread(getNewToken);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }
    private void runThreadGetTokenCard(){
        if (hasConnection(this)) {
            Thread t = new Thread(getTokenCard);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }

    private void runThreadGetMerchantToken(){
        if (hasConnection(this)) {
            Thread t = new Thread(getTokenMerchant);
            t.start();
        } else {
            showToast(getString(R.string.noconnection),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }
    }


    /**
     * type is an Integer, so the switch unboxes it and the click handler compares it with equals.
     * A null type would throw in the switch.
     */
    private void showWarningDialog(String message, String title,final Integer type) {
        AlertDialog.Builder ad = new AlertDialog.Builder(this);
        switch (type){
            case TypeINFO:
                ad.setIcon(R.drawable.b_info_grey);
                break;
            case TypeALERT:
                ad.setIcon(R.drawable.cancel_br);
                break;
        }
        ad.setTitle(title);
        ad.setMessage(message);
        ad.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int arg1) {
                // Only the info (success) dialog ends the activity, returning RESULT_OK with
                // NAMEACTIVITY=PAYACTIVITY so the caller can tell which screen answered. An
                // alert's OK just dismisses, leaving the user on the form to retry.
                if(type.equals(TypeINFO)){
                    Intent returnIntent = new Intent();
                    returnIntent.putExtra("NAMEACTIVITY","PAYACTIVITY");
                    setResult(Activity.RESULT_OK,returnIntent);
                    finish();
                }
            }
        });
        ad.show();
    }
    /**
     * Copies the given lists into fresh arrays for the chooser fields. Both inputs must have the
     * same length. A shorter id array throws mid-copy, and the toast appears with the new, partly
     * filled arrays already in place.
     */
    void loadTokenCard(String[] mTokenCards,Integer[] mTokenCardsID){
        try {
            mTokenCard=new String[mTokenCards.length];
            mTokenCardID=new Integer[mTokenCardsID.length];
            for (int i = 0; i<mTokenCards.length;i++){
                mTokenCard[i]=mTokenCards[i];
                mTokenCardID[i]=mTokenCardsID[i];
            }
        }catch (Exception e){
            showToast(e.getMessage(),mainSettings.POS_CENTER(),mainSettings.DUR_SHORT());
        }

    }
    /**
     * Keeps the card number as groups of four digits separated by spaces, with at most 16 digits.
     * Text that breaks the pattern is rebuilt from its digits. The replace fires this watcher
     * again; that pass finds the text correct and stops. For example, typing a fifth digit gives
     * "12345", index 4 is not a space, so the text becomes "1234 5".
     */
    private TextWatcher twCardNumber = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
        @Override
        public void afterTextChanged(Editable s) {
            try {
                if (!isInputCorrect(s, CARD_NUMBER_TOTAL_SYMBOLS, CARD_NUMBER_DIVIDER_MODULO, CARD_NUMBER_DIVIDER)) {
                    s.replace(0, s.length(), concatString(getDigitArray(s,CARD_NUMBER_TOTAL_DIGITS),CARD_NUMBER_DIVIDER_POSITION,CARD_NUMBER_DIVIDER));
                }
            } catch (Exception e) {
            }
        }
    };

    /**
     * The same rebuilding for MM/YY. "123" fails because index 2 must be '/', and is rebuilt as
     * "12/3". Digits past the fourth are dropped.
     */
    private TextWatcher twCardDate = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try{
                if(! isInputCorrect(s,CARD_DATE_TOTAL_SYMBOLS,CARD_DATE_DIVIDER_MODULO,CARD_DATE_DIVIDER)) {
                    s.replace(0, s.length(), concatString(getDigitArray(s,CARD_DATE_TOTAL_DIGITS),CARD_DATE_DIVIDER_POSITION,CARD_DATE_DIVIDER));
                }
            }catch(Exception e){}
        }
    };

    /**
     * Cuts the CVC to three characters. The delete fires the watcher again, which then sees three
     * characters and only stores them.
     */
    private TextWatcher twCardCVC = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            try{
                if(s.length()>CARD_CVC_TOTAL_SYMBOLS) s.delete(CARD_CVC_TOTAL_SYMBOLS,s.length());
                cardCVC=s.toString();
            }catch(Exception e){}
        }
    };

    /**
     * True when s is no longer than size and each character at an index i with (i+1) %
     * dividerPosition == 0 equals divider, while all others are digits. Here dividerPosition is
     * the modulo (5 or 3), which counts the divider itself. For card numbers, "1234 5" and "1234"
     * pass while "12345" fails at index 4, so no space appears until a fifth digit arrives.
     */
    private boolean isInputCorrect(Editable s, int size, int dividerPosition, char divider){
        boolean isCorrect = s.length() <= size;
        for (int i = 0; i < s.length(); i++) {
            if(i>0 && (i+1)%dividerPosition == 0){
                isCorrect &= divider == s.charAt(i);
            } else {
                isCorrect &= Character.isDigit(s.charAt(i));
            }
        }
        return isCorrect;
    }

    /**
     * Rebuilds display text from getDigitArray's output, skipping the '\0' slots left unfilled. A
     * divider follows every dividerPosition-th slot except the array's last, so 16 card digits
     * give 19 characters with no trailing space. Digits 1,2,2,5 at position 2 give "12/25". A
     * 4-digit card slot gets a space even when no digit follows, as in "1234 ".
     */
    private String concatString(char[] digits, int dividerPosition, char divider){
        final StringBuilder formatted = new StringBuilder();
        for (int i = 0; i < digits.length; i++)
        {
            if(digits[i]!=0)
            {
                formatted.append(digits[i]);
                if((i>0) && (i<(digits.length-1)) && (((i+1)%dividerPosition)==0)){
                    formatted.append(divider);
                }
            }
        }
        return formatted.toString();
    }

    /**
     * Collects up to size digits from s in order, ignoring spaces, slashes and any other
     * character; unused slots stay '\0'. For example, "12/3" with size 4 gives {'1','2','3','\0'}.
     */
    private char[] getDigitArray(final Editable s, final int size) {
        char[] digits = new char[size];
        int index = 0;
        for (int i = 0; i < s.length() && index < size; i++) {
            char current = s.charAt(i);
            if (Character.isDigit(current)) {
                digits[index] = current;
                index++;
            }
        }
        return digits;
    }
    /**
     * Returns true if Wi-Fi, then mobile, then the active network reports connected. A missing
     * NetworkInfo counts as not connected.
     */
    public static boolean hasConnection(final Context context) {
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
    /**
     * Shows a toast with a custom layout. Position 0 pins it to the top and 1 centres it; duration
     * 0 is short and 1 is long. Other values keep the Toast defaults. The text goes into the
     * layout's TV1 view, which is also kept in toastTV.
     */
    private void showToast(String message,int position, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(this);
        if (position == 0) {
            toast.setGravity(Gravity.TOP, 0, 0);
        }
        if (position == 1) {
            toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
        }
        if (duration == 0) {
            toast.setDuration(Toast.LENGTH_SHORT);
        }
        if (duration == 1) {
            toast.setDuration(Toast.LENGTH_LONG);
        }
        toastTV = (TextView) layout.findViewById(R.id.TV1);
        toastTV.setText(message);
        toast.setView(layout);
        toast.show();
    }


}
