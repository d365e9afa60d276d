package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TextToSpeech.OnInitListener,
        cRoutePointsListAdapter.customButtonListener {

    SharedPreferences sPref;
    Integer mSelectedCityID;
    String mSelectedCity;
    TextView tvNote;
    TextView btnUpCostMenu;
    TextToSpeech mTTS;
    cCreditCardAdapter creditCardsAdapter;
    Integer mSelectedTokenID;
    String mSelectedToken;
    Integer mSelectedDeliveryID;
    Integer costOrder;
    String mSelectedDeliveryTitle;
    cMainSettings mainSettings;
    String[] mCitiesName;
    Integer[] mCitiesID;

    TextView tvDeliveryCostInfo;
    cUpCostItemsAdapter upCostItemsAdapter;
    cOrderTemplateAdapter ordersTemplatesAdapter;
    cDeliveryItemsAdapter deliveryItemsAdapter;
    Boolean needClearForm;
    String templateName;

    /**
     * Restores the main delivery from deliveryItemsArray, using the same ID and type rules as
     * addDeliveryItems but without touching the adapter.
     */
    void clearDeliveryItem() {
        for (cDeliveryItem deliveryItem : deliveryItemsArray) {
            if (deliveryItem.getMain() > 0) {
                mSelectedDeliveryID = deliveryItem.getID();
                mSelectedDeliveryTitle = deliveryItem.getTitle();
                if (mSelectedDeliveryID > 0) {
                    int iconDll = R.drawable.busket_br;
                    tvDeliveryCostInfo.setVisibility(View.VISIBLE);
                    tvDeliveryCostInfo.setText(deliveryItem.getCostDescr());
                    getResources().getDrawable(R.drawable.busket_br);
                    getResources().getDrawable(R.drawable.arrow_down_g);
                    switch (deliveryItem.getType()) {
                        case "box":
                            getResources().getDrawable(R.drawable.box_br);
                            iconDll = R.drawable.box_br;
                            break;
                        case "busket":
                            getResources().getDrawable(R.drawable.busket_br);
                            break;
                    }
                    setLinLayoutImgAndTxt("llSelectDeliveryItem", iconDll,
                            mSelectedDeliveryTitle);
                } else {
                    int iconDll = R.drawable.busket_br;
                    tvDeliveryCostInfo.setVisibility(View.GONE);
                    tvDeliveryCostInfo.setText("");
                    getResources().getDrawable(R.drawable.man_br);
                    getResources().getDrawable(R.drawable.arrow_down_g);
                    switch (deliveryItem.getType()) {
                        case "man":
                            getResources().getDrawable(R.drawable.man_br);
                            iconDll = R.drawable.man_br;
                            break;
                        case "curier":
                            getResources().getDrawable(R.drawable.curier_br);
                            iconDll = R.drawable.curier_br;
                            break;
                    }
                    setLinLayoutImgAndTxt("llSelectDeliveryItem", iconDll,
                            mSelectedDeliveryTitle);
                }
            }
        }
    }

    private void PromptNote() {
        LayoutInflater layoutInflater = LayoutInflater.from(aMainNavActivity.this);
        View promptView = layoutInflater.inflate(R.layout.prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this, R.style.MyAlertDialogTheme);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = (EditText) promptView.findViewById(R.id.input_text);
        userInput.setHint(getResources().getString(R.string.comments));
        // Pre-filled with the current note so the user edits it instead of retyping.
        userInput.setText(tvNote.getText());
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The note is taken from the input as typed, with no filtering,
                                // unlike template names.
                                tvNote.setText(userInput.getText());
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        // Toggled right after show() so the keyboard opens for the input field. Each button
        // toggles it again to close it. The toggle flips the current state, so the calls must stay
        // paired.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void PromptTemplateName() {
        LayoutInflater layoutInflater = LayoutInflater.from(aMainNavActivity.this);
        View promptView = layoutInflater.inflate(R.layout.prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = (EditText) promptView.findViewById(R.id.input_text);
        userInput.setHint(getResources().getString(R.string.name_order_template));
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The name is stripped of & and ?. A name made only of those
                                // characters becomes empty and is rejected with a toast.
                                templateName = userInput.getText().toString();
                                templateName = templateName.replace("&", "");
                                templateName = templateName.replace("?", "");
                                if (templateName.length() > 0) {
                                    // false keeps the form filled after saving; the create-order
                                    // variant passes true.
                                    needClearForm = false;
                                    runThreadSaveTemplateOrder();
                                } else {
                                    showToast("Не указано название шаблона", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    private void PromptTemplateNameByCreateOrder() {
        LayoutInflater layoutInflater = LayoutInflater.from(aMainNavActivity.this);
        View promptView = layoutInflater.inflate(R.layout.prompt, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setView(promptView);
        final EditText userInput = (EditText) promptView.findViewById(R.id.input_text);
        userInput.setHint(getResources().getString(R.string.name_order_template));
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Same name rules as PromptTemplateName.
                                templateName = userInput.getText().toString();
                                templateName = templateName.replace("&", "");
                                templateName = templateName.replace("?", "");
                                if (templateName.length() > 0) {
                                    // true makes the save clear the form afterwards.
                                    needClearForm = true;
                                    runThreadSaveTemplateOrder();
                                } else {
                                    showToast("Не указано название шаблона", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                                }
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                            }
                        })
                .setNegativeButton(getResources().getString(R.string.Cancel),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                if (imm != null)
                                    imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                                // Declining to name a template still continues the order flow: the
                                // form is cleared and the order opened, without saving a template.
                                clearForm();
                                openOrder();
                            }
                        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null)
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    public void setTypePay() {
        // A free order (cost 0) cannot be paid by card: if a card is selected (ID above 0), the
        // selection moves to the list entry with ID -1. If the list has no -1 entry, the card
        // stays selected and the icon below is not updated. Unboxing costOrder and
        // mSelectedTokenID requires both to be set.
        if (costOrder == 0) {
            if (mSelectedTokenID > 0) {
                for (cCreditCard creditCard : creditCardsArray) {
                    if (creditCard.getID() == -1) {
                        mSelectedTokenID = creditCard.getID();
                        mSelectedToken = creditCard.getTitle();
                    }
                }
            }

            // ID -1 is the entry shown with the tenge icon. Only that case refreshes the pay
            // selector here.
            if (mSelectedTokenID == -1) {
                getResources().getDrawable(R.drawable.tenge_br);
                getResources().getDrawable(R.drawable.arrow_down_g);
                setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.tenge_br,
                        mSelectedToken);
            }
        }
    }

    ArrayList<cDeliveryItem> deliveryItemsArray;

    public void addDeliveryItems(List<cDeliveryItem> values) {
        deliveryItemsAdapter.clear();
        for (cDeliveryItem _deliveryItem : values) {
            deliveryItemsAdapter.add(_deliveryItem);
            // As with cards, the last entry with main above 0 becomes the selected delivery. An
            // empty list leaves the previous selection in place.
            if (_deliveryItem.getMain() > 0) {
                mSelectedDeliveryID = _deliveryItem.getID();
                mSelectedDeliveryTitle = _deliveryItem.getTitle();
                // Only deliveries with a positive ID show the cost description; others hide it and
                // blank its text so no stale cost remains.
                if (mSelectedDeliveryID > 0) {
                    tvDeliveryCostInfo.setVisibility(View.VISIBLE);
                    tvDeliveryCostInfo.setText(_deliveryItem.getCostDescr());
                    int iconDll = R.drawable.busket_br;
                    getResources().getDrawable(R.drawable.busket_br);
                    getResources().getDrawable(R.drawable.arrow_down_g);
                    switch (_deliveryItem.getType()) {
                        case "box":
                            getResources().getDrawable(R.drawable.box_br);
                            iconDll = R.drawable.box_br;
                            break;
                        case "busket":
                            getResources().getDrawable(R.drawable.busket_br);
                            break;
                    }
                    setLinLayoutImgAndTxt("llSelectDeliveryItem", iconDll,
                            mSelectedDeliveryTitle);
                } else {
                    tvDeliveryCostInfo.setVisibility(View.GONE);
                    tvDeliveryCostInfo.setText("");
                    // Here the default icon is man_br, while clearDeliveryItem defaults to
                    // busket_br. An unknown type therefore shows a different icon depending on
                    // which method ran.
                    int iconDll = R.drawable.man_br;
                    getResources().getDrawable(R.drawable.man_br);
                    getResources().getDrawable(R.drawable.arrow_down_g);
                    switch (_deliveryItem.getType()) {
                        case "man":
                            getResources().getDrawable(R.drawable.man_br);
                            break;
                        case "curier":
                            getResources().getDrawable(R.drawable.curier_br);
                            iconDll = R.drawable.curier_br;
                            break;
                    }
                    setLinLayoutImgAndTxt("llSelectDeliveryItem", iconDll,
                            mSelectedDeliveryTitle);
                }
            }
        }
        deliveryItemsAdapter.notifyDataSetChanged();
    }

    ArrayList<cCreditCard> creditCardsArray;

    public void addCreditCards(List<cCreditCard> values) {
        creditCardsAdapter.clear();
        for (cCreditCard _creditCard : values) {
            creditCardsAdapter.add(_creditCard);
            // Several entries may be flagged main; the last one in list order ends up selected.
            // Its ID picks the icon: above 0 is a card, -1 uses the tenge icon, -2 the kaspi_br
            // icon. Any other ID updates the selected token but leaves the pay selector's icon and
            // text as they were.
            if (_creditCard.getIsMain() > 0) {
                mSelectedTokenID = _creditCard.getID();
                mSelectedToken = _creditCard.getTitle();
                getResources().getDrawable(R.drawable.arrow_down_g);
                if (mSelectedTokenID > 0) {
                    getResources().getDrawable(R.drawable.credit_card_br);
                    setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.credit_card_br,
                            mSelectedToken);
                }
                if (mSelectedTokenID == -1) {
                    getResources().getDrawable(R.drawable.tenge_br);
                    setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.tenge_br,
                            mSelectedToken);
                }
                if (mSelectedTokenID == -2) {
                    getResources().getDrawable(R.drawable.kaspi_br);
                    setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.kaspi_br,
                            mSelectedToken);
                }
            }
        }
        // The list is rebuilt in full on every call, so the adapter is told to redraw once after
        // all entries are added.
        creditCardsAdapter.notifyDataSetChanged();
    }

    public void addUpCosts(List<cUpCostItem> values) {
        upCostItemsAdapter.clear();
        for (cUpCostItem _upCostItem : values) {
            upCostItemsAdapter.add(_upCostItem);
            // Only an item whose main flag is exactly 1 sets the button caption. If several match,
            // the last one wins. With none, the caption keeps its earlier text.
            if (_upCostItem.getMain() == 1) {
                btnUpCostMenu.setText(_upCostItem.getTitleBtn());
            }
        }
        upCostItemsAdapter.notifyDataSetChanged();
    }

    /**
     * Copies both arrays, indexing by the name count, so mCitiesID must be at least as long as
     * mCitiesName. Any exception aborts silently and may leave the fields partly filled.
     */
    void loadCitiesList(String[] mCitiesName, Integer[] mCitiesID) {
        try {
            this.mCitiesName = new String[mCitiesName.length];
            this.mCitiesID = new Integer[mCitiesID.length];
            for (int i = 0; i < mCitiesName.length; i++) {
                this.mCitiesName[i] = mCitiesName[i];
                this.mCitiesID[i] = mCitiesID[i];
            }
            if (mCitiesName.length > 0) {
                // 0 under MYCITY means no city was saved yet, so the city chooser dialog (id 5) is
                // shown instead.
                Integer n = sPref.getInt("MYCITY", 0);
                if (n == 0) {
                    showDialog(5);
                } else {
                    // If the saved ID is not in the list, the previous selection is kept and
                    // reselectCity still runs with it.
                    for (int i = 0; i < mCitiesID.length; i++) {
                        if (n.equals(mCitiesID[i])) {
                            mSelectedCity = mCitiesName[i];
                            mSelectedCityID = mCitiesID[i];
                        }
                    }
                    reselectCity();
                }
            }
        } catch (Exception e) {
        }
    }

    public void addOrdersTemplates(List<cOrderTemplate> values) {
        ordersTemplatesAdapter.clear();
        for (cOrderTemplate _orderTemplate : values) {
            ordersTemplatesAdapter.add(_orderTemplate);
        }
        ordersTemplatesAdapter.notifyDataSetChanged();
        // Shortcuts are rebuilt after the adapter holds the new templates, so they reflect this
        // list.
        createShortCuts();
    }

    private void savePhoneToPref(String phoneNumber) {
        // Re-fetches the preferences into sPref, which replaces the field other methods read.
        // commit() writes synchronously before returning.
        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString("MYPHONENUMBER", phoneNumber);
        ed.commit();
    }

    /**
     * Reports a connection if Wi-Fi, mobile or the active network is connected, checked in that
     * order; the first hit returns. A missing network type yields null and is skipped.
     */
    public static boolean hasConnection(Context context) {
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

    @Override
    public void onInit(int status) {
        if (status == TextToSpeech.SUCCESS) {
            // The pitch is set only after a successful init; calls before that are not applied.
            mTTS.setPitch((float) -2);
            Locale loc = new Locale("ru");
            // Unsupported or missing Russian data is only logged. Speech stays enabled with
            // whatever language the engine keeps.
            int result = mTTS.setLanguage(loc);
            if (result == TextToSpeech.LANG_MISSING_DATA || result == TextToSpeech.LANG_NOT_SUPPORTED) {
                Log.e("TTS", "Извините, этот язык не поддерживается");
            }
        } else {
            Log.e("TTS", "Ошибка!");
        }
    }

    @Override
    public void onDestroy() {
        // The engine is stopped and released before super.onDestroy() so it does not outlive the
        // activity. It is null-checked in case init never created it.
        if (mTTS != null) {
            mTTS.stop();
            mTTS.shutdown();
        }
        super.onDestroy();
    }
}
