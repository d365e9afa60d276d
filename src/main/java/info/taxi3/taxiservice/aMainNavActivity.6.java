package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.view.menu.MenuPopupHelper;
import androidx.appcompat.widget.PopupMenu;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.navigation.NavigationView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import java.util.ArrayList;

public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        TextToSpeech.OnInitListener,
        cRoutePointsListAdapter.customButtonListener {

    final int MENU_QUIT_ID;
    final int MENU_PROFILE_ID;
    ArrayList<cCreditCard> creditCardsArray;
    cCreditCardAdapter creditCardsAdapter;
    ArrayList<cDeliveryItem> deliveryItemsArray;
    cDeliveryItemsAdapter deliveryItemsAdapter;
    ArrayList<cUpCostItem> upCostItemsArray;
    cUpCostItemsAdapter upCostItemsAdapter;
    SharedPreferences sPref;
    TextView btnUpCostMenu;
    TextView tvUpCostInfo;
    TextView tvDeliveryCostInfo;
    ScrollView scrollViewHome;

    Integer mIDOrder;
    String token;
    Boolean needService;
    Integer costOrder;

    Integer mSelectedUpCostID;
    String mSelectedUpCost;

    Integer mSelectedTokenID;
    String mSelectedToken;

    Integer mSelectedDeliveryID;
    String mSelectedDeliveryTitle;

    ArrayList<cRoutePoints> mRoutePointsArray;
    cMainSettings mainSettings;

    private void getFBToken() {
        // Get token
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed token request is dropped silently: token keeps its old value
                        // and nothing is saved.
                        if (!task.isSuccessful()) {
                            return;
                        }
                        // Get new Instance ID token
                        token = task.getResult().getToken();
                        runSaveToken();
                    }
                });
    }

    private void openShare() {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("text/plain");
        share.putExtra(Intent.EXTRA_TEXT, mainSettings.TEXT_TO_SHARE());
        try {
            // The chooser lets the user pick a target each time. The catch turns a missing share
            // handler into a toast instead of a crash.
            startActivity(Intent.createChooser(share, "РАССКАЖИ ВСЕМ"));
        } catch (ActivityNotFoundException ex) {
            showToast(getResources().getString(R.string.ERROR), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    public void showPopup(View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home_extended, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.MENU_SHARE_ID:
                        openShare();
                        return true;
                    case R.id.MENU_ORDER_ID:
                        // Both checks always run: `&` does not short-circuit, so both ends of the
                        // route are evaluated. The list must hold at least one point, or get(0)
                        // throws. With a single point, the first and last are the same entry.
                        if (mRoutePointsArray.get(0).getFullName().length() > 0 & mRoutePointsArray.get(mRoutePointsArray.size() - 1).getFullName().length() > 0) {
                            // A zero cost with a saved card selected (ID > 0) blocks the order.
                            // Cash, ID -2 and the "add card" entry (ID 0) pass through even when
                            // the cost is zero. Unboxing throws if costOrder or mSelectedTokenID
                            // is still null.
                            if (costOrder == 0 & mSelectedTokenID > 0) {
                                showToast(getResources().getString(R.string.Pay_by_card_impossible), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            } else {
                                openOrderDialog();
                            }
                        } else {
                            showToast(getString(R.string.noaddress), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        }
                        return true;
                    case R.id.MENU_PROFILE_ID:
                        // needService is cleared before the profile opens. This marks leaving the
                        // screen as a deliberate navigation.
                        needService = false;
                        openProfile();
                        return true;
                    case R.id.MENU_QUIT_ID:
                        openQuitDialog();
                        return true;
                    default:
                        return false;
                }
            }
        });
        // MenuPopupHelper is used instead of popup.show() because it can force icons to appear
        // next to the menu items. This depends on popup.getMenu() being a MenuBuilder; the cast
        // fails if it is not.
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.CENTER);
        menuHelper.show();
    }

    public void showPopupTemplates(View v) {
        PopupMenu popup = new PopupMenu(this, v, Gravity.CENTER);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_home_templates, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case R.id.MENU_MY_TEMPLATE_ID:
                        OpenOrdersTemplates();
                        return true;
                    case R.id.MENU_ADD_TO_TEMPLATE_ID:
                        // The template check uses getStreet(), while the order check above uses
                        // getFullName(). So a point can pass one check and fail the other.
                        if (mRoutePointsArray.get(0).getStreet().length() > 0 & mRoutePointsArray.get(mRoutePointsArray.size() - 1).getStreet().length() > 0) {
                            PromptTemplateName();
                        } else {
                            showToast(getString(R.string.noaddress), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        }
                        return true;
                    default:
                        return false;
                }
            }
        });
        MenuPopupHelper menuHelper = new MenuPopupHelper(this, (MenuBuilder) popup.getMenu(), v);
        menuHelper.setForceShowIcon(true);
        menuHelper.setGravity(Gravity.CENTER);
        menuHelper.show();
    }

    public void OpenOrdersTemplates() {
        Intent intent = new Intent(this, aMyOrderTemplateActivity.class);
        // Request code 1 is shared with OpenAddress, so both return through the same result code.
        startActivityForResult(intent, 1);
    }

    /**
     * Every route-point field is passed as an extra. The map screen opens with the point's current
     * values and returns its edits under request code 1.
     */
    public void OpenAddress(cRoutePoints mItem) {
        Intent intent = new Intent(this, aMapsAndAddressActivity.class);
        intent.putExtra("DIRECTION", mItem.getDirection());
        intent.putExtra("TYPEADDRESS", mItem.getType());
        intent.putExtra("NAME", mItem.getName());
        intent.putExtra("STREET", mItem.getStreet());
        intent.putExtra("HOUSE", mItem.getHouse());
        intent.putExtra("PORCH", mItem.getPorch());
        intent.putExtra("COMMENT", mItem.getComment());
        intent.putExtra("LAT", mItem.getLat());
        intent.putExtra("LON", mItem.getLon());
        startActivityForResult(intent, 1);
    }

    /**
     * The built intent is never started, so the flags have no effect. Only finish() closes this
     * screen, and needService is cleared first.
     */
    public void CloseApp() {
        needService = false;
        Intent mintent = new Intent(this, aMainNavActivity.class);
        mintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        finish();
    }

    private void openAbout() {
        startActivity(new Intent(this, aAboutActivity.class));
    }

    private void openRating() {
        startActivity(new Intent(this, aRatingActivity.class));
    }

    private void openOrder() {
        Intent intent = new Intent(this, aOrdersListActivity.class);
        // mIDOrder is boxed. If it is null, the extra is stored as a null Integer.
        intent.putExtra("MYIDORDER", mIDOrder);
        startActivity(intent);
    }

    private void openDriverRegistration() {
        startActivity(new Intent(this, aDrvAgreement.class));
    }

    private void openNews() {
        startActivity(new Intent(this, aNewsActivity.class));
    }

    public void openProfile() {
        startActivity(new Intent(this, aProfileActivity.class));
    }

    private void openSetRatingDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Attention));
        builder.setMessage("Вы можете оценить приложение и оставить свой отзыв. Сделать это сейчас?");
        builder.setIcon(R.drawable.b_info_grey);
        builder.setPositiveButton(getResources().getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        openRatingActivity();
                    }
                });
        builder.setNegativeButton("В другой раз",
                new DialogInterface.OnClickListener() {
                    // An empty handler still dismisses the dialog; nothing is stored, so the
                    // prompt can appear again.
                    public void onClick(DialogInterface dialog, int arg1) {
                    }
                });
        builder.setNeutralButton("Больше не предлагать",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Storing MYREVIEW = 1 records the "don't ask again" choice. commit()
                        // writes synchronously, so the choice is saved before the dialog closes.
                        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        ed.putInt("MYREVIEW", 1);
                        ed.commit();
                    }
                });
        builder.show();
    }

    private void openSaveTemplateDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.Attention));
        builder.setMessage("Сохранить заказ в шаблоны?");
        builder.setIcon(R.drawable.b_favorite_grey);
        builder.setPositiveButton(getResources().getString(R.string.Yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        PromptTemplateNameByCreateOrder();
                    }
                });
        builder.setNegativeButton("В другой раз",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        // Declining the template still finishes the order flow: the form is
                        // cleared and the orders list opens.
                        clearForm();
                        openOrder();
                    }
                });
        builder.setNeutralButton("Больше не предлагать",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int arg1) {
                        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);
                        SharedPreferences.Editor ed = sPref.edit();
                        // MYORDERTEMPLATE = 1 suppresses future save-as-template prompts. Like
                        // "later", it then clears the form and opens the orders list.
                        ed.putInt("MYORDERTEMPLATE", 1);
                        ed.commit();
                        clearForm();
                        openOrder();
                    }
                });
        builder.show();
    }

    private void openRatingActivity() {
        startActivity(new Intent(this, aRatingActivity.class));
    }

    /**
     * The list and its click handler are rebuilt every time dialogs 2, 3 and 4 are shown. The
     * handler then reads the arrays as they are at that moment, and the click position indexes the
     * array behind the adapter. Case 2 is the extra-cost list, 3 is payment methods, and 4 is
     * delivery options.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
            case 2:
                try {
                    ListView lv = new ListView(this);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            cUpCostItem mItem = upCostItemsArray.get(position);
                            mSelectedUpCostID = mItem.getID();
                            mSelectedUpCost = mItem.getTitle();
                            btnUpCostMenu.setText(mItem.getTitleBtn());

                            // A positive ID means an extra cost is selected: its description is
                            // shown and the arrow icon is removed. Zero or below hides the info
                            // and restores the arrow.
                            if (mSelectedUpCostID > 0) {
                                tvUpCostInfo.setVisibility(View.VISIBLE);
                                tvUpCostInfo.setText(mSelectedUpCost);
                                btnUpCostMenu.setCompoundDrawables(null, null, null, null);//left up right down
                            } else {
                                tvUpCostInfo.setVisibility(View.GONE);
                                Drawable icnCosts = getResources().getDrawable(R.drawable.arrows_right_br);
                                btnUpCostMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, icnCosts, null);//left up right down
                            }
                            dialog.dismiss();
                            // The route is re-analyzed and the screen scrolled down only after the
                            // dialog closes, so the cost reflects the new selection.
                            runThreadAnalizeRoute();
                            scrollViewHome.fullScroll(ScrollView.FOCUS_DOWN);
                        }
                    });
                    try {
                        lv.setAdapter(upCostItemsAdapter);
                    } catch (Exception e) {
                        // A failure while setting the adapter only shows a toast. The list is
                        // still set as the dialog content, but it will be empty.
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                    dialog.setContentView(lv);
                } catch (Exception e) {
                    showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case 3:
                try {
                    ListView lv = new ListView(this);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            cCreditCard mItem = creditCardsArray.get(position);
                            mSelectedTokenID = mItem.getID();
                            mSelectedToken = mItem.getTitle();

                            Drawable TYPE_PAY_BR = getResources().getDrawable(R.drawable.tenge_br);
                            Drawable TYPE_PAY_BR_RIGHT = getResources().getDrawable(R.drawable.arrow_down_g);
                            // The cash icon is the default. The checks below replace it: a
                            // positive ID shows a card, -2 shows Kaspi, and 0 opens the add-card
                            // form. The Drawable locals are never used.
                            setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.tenge_br, mSelectedToken);

                            if (mSelectedTokenID > 0) {
                                Drawable TYPE_PAY_BR_RIGHT_ = getResources().getDrawable(R.drawable.credit_card_br);
                                setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.credit_card_br, mSelectedToken);
                            }
                            //Kaspi
                            if (mSelectedTokenID == -2) {
                                Drawable TYPE_PAY_BR_RIGHT_ = getResources().getDrawable(R.drawable.kaspi_br);
                                setLinLayoutImgAndTxt("llSelectTypePay", R.drawable.kaspi_br, mSelectedToken);
                            }
                            // ID 0 is the "new card" entry. It opens the payment form, and its
                            // title is still shown as the selected token.
                            if (mSelectedTokenID == 0) {
                                openPayForm();
                            }
                            dialog.dismiss();
                        }
                    });
                    try {
                        lv.setAdapter(creditCardsAdapter);
                    } catch (Exception e) {
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                    dialog.setContentView(lv);
                } catch (Exception e) {
                    showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case 4:
                try {
                    ListView lv = new ListView(this);
                    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            cDeliveryItem mItem = deliveryItemsArray.get(position);
                            mSelectedDeliveryID = mItem.getID();
                            mSelectedDeliveryTitle = mItem.getTitle();

                            String mDeliveryItemTypeImg = "";
                            int mDeliveryItemTypeImgInt = 0;
                            // A positive delivery ID shows the cost description and picks the
                            // busket or box icon. Any other type keeps busket_br.
                            if (mSelectedDeliveryID > 0) {
                                tvDeliveryCostInfo.setVisibility(View.VISIBLE);
                                tvDeliveryCostInfo.setText(mItem.getCostDescr());

                                mDeliveryItemTypeImgInt = R.drawable.busket_br;
                                Drawable senDRV1 = getResources().getDrawable(R.drawable.busket_br);
                                Drawable senDRV11 = getResources().getDrawable(R.drawable.arrow_down_g);
                                mDeliveryItemTypeImg = mItem.getType();

                                switch (mDeliveryItemTypeImg) {
                                    case "busket":
                                        senDRV1 = getResources().getDrawable(R.drawable.busket_br);
                                        mDeliveryItemTypeImgInt = R.drawable.busket_br;
                                        break;
                                    case "box":
                                        senDRV1 = getResources().getDrawable(R.drawable.box_br);
                                        mDeliveryItemTypeImgInt = R.drawable.box_br;
                                        break;
                                }
                                setLinLayoutImgAndTxt("llSelectDeliveryItem", mDeliveryItemTypeImgInt, mSelectedDeliveryTitle);
                            } else {
                                tvDeliveryCostInfo.setVisibility(View.GONE);
                                tvDeliveryCostInfo.setText("");

                                // Even without a delivery, the default icon is busket_br. It is
                                // used for types other than "man" and "curier", although the
                                // unused drawable above is man_br.
                                mDeliveryItemTypeImgInt = R.drawable.busket_br;
                                Drawable senDRV1 = getResources().getDrawable(R.drawable.man_br);
                                Drawable senDRV11 = getResources().getDrawable(R.drawable.arrow_down_g);
                                mDeliveryItemTypeImg = mItem.getType();

                                // A null type would make this string switch throw. That is caught
                                // below and shown as a toast.
                                switch (mDeliveryItemTypeImg) {
                                    case "man":
                                        senDRV1 = getResources().getDrawable(R.drawable.man_br);
                                        mDeliveryItemTypeImgInt = R.drawable.man_br;
                                        break;
                                    case "curier":
                                        senDRV1 = getResources().getDrawable(R.drawable.curier_br);
                                        mDeliveryItemTypeImgInt = R.drawable.curier_br;
                                        break;
                                }
                                setLinLayoutImgAndTxt("llSelectDeliveryItem", mDeliveryItemTypeImgInt, mSelectedDeliveryTitle);
                            }
                            // Here the route is re-analyzed before the dialog is dismissed, the
                            // reverse of the order in case 2.
                            runThreadAnalizeRoute();
                            dialog.dismiss();
                        }
                    });
                    try {
                        lv.setAdapter(deliveryItemsAdapter);
                    } catch (Exception e) {
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                    dialog.setContentView(lv);
                } catch (Exception e) {
                    showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
        }
    }
}
