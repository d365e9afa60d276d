package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Objects;

/**
 * Main screen activity. It builds the numbered dialogs, routes view clicks, refreshes the
 * navigation header and profile state on resume, and keeps the route points, order attributes and
 * city selection that the rest of the screen reads.
 */
public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TextToSpeech.OnInitListener, cRoutePointsListAdapter.customButtonListener {

    SharedPreferences sp;

    int myYear;
    int myMonth;
    int myDay;
    int myHour;
    int myMinute;
    int setDate;
    int setTime;

    SharedPreferences sPref;

    String mPhone;
    String mName;

    /**
     * Dialog ids used with showDialog: 1 holds the extra order parameters, 2 to 4 are item menus
     * over mTokenCard, 5 picks the city and 6 picks the date and time. Any other id returns null.
     * The platform caches each dialog after its first creation, so the builders run once per id.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 1:

                AlertDialog.Builder builderOtherParams = new AlertDialog.Builder(aMainNavActivity.this, R.style.MyAlertDialogTheme);

                // The dialog cannot be dismissed by tapping outside, so a choice is confirmed only
                // through OK. mCheckedOrderAttributesItems is handed in as the live state and
                // changes as boxes are ticked, so the selection stays even if OK is never pressed.
                builderOtherParams.setCancelable(false)
                        .setMultiChoiceItems(mOrderAttributesName,  mCheckedOrderAttributesItems,
                                new DialogInterface.OnMultiChoiceClickListener(){
                                    public void onClick(DialogInterface dialog, int index, boolean checked)
                                    {
                                        mCheckedOrderAttributesItems[index] = checked;
                                    }
                                })

                        .setPositiveButton(getResources().getString(R.string.OK),  new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface di, int item) {
                                mSelectedOrderAttributesID = "";
                                boolean needComment = false;
                                String comments = "";


                                StringBuilder mOrderAttributesNamechecked = new StringBuilder();
                                StringBuilder mOrderAttributesIDchecked = new StringBuilder();

                                // mCheckedOrderAttributesItems is indexed with positions from
                                // mOrderAttributesArray, so both must hold the same items in the
                                // same order. A shorter flag array throws here.
                                for (int i = 0; i < mOrderAttributesArray.size(); i++) {
                                    cOrderAttribute itemOA = mOrderAttributesArray.get(i);
                                    if (mCheckedOrderAttributesItems[i]) {
                                        // Names are joined with a trailing "; " after each entry,
                                        // giving for example "A; B; ". IDs are joined only between
                                        // entries, giving "3;7". An empty selection leaves both
                                        // strings empty.
                                        mOrderAttributesNamechecked.append(itemOA.getName() + "; ");

                                        if (mOrderAttributesIDchecked.length() > 0) {
                                            mOrderAttributesIDchecked.append(";");
                                        }
                                        mOrderAttributesIDchecked.append(itemOA.getID());

                                        // Only attributes with a needComment value of exactly 1
                                        // add their text to the reminder. The texts are joined
                                        // with ";\n", and the reminder is shown once for all of
                                        // them.
                                        if (itemOA.getNeedComment() == 1) {
                                            needComment = true;
                                            if (comments.length() > 0)
                                                comments += ";\n";
                                            comments += itemOA.getComment();
                                        }
                                    }

                                }
                                if (needComment) {
                                    String message = "Оставьте комментарий:\n";
                                    message += comments;

                                    showToast(message, mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                                }


                                // The ID string and the name string are saved before the route
                                // analysis runs, so the analysis reads the new selection.
                                mSelectedOrderAttributesID  = mOrderAttributesIDchecked.toString();
                                tvOtherParams.setText(mOrderAttributesNamechecked);
                                mSelectedOrderAttributes = mOrderAttributesNamechecked.toString();

                                runThreadAnalizeRoute();

                                scrollViewHome.fullScroll(ScrollView.FOCUS_DOWN);

                            }
                        });
                AlertDialog alertDialogOtherParams = builderOtherParams.create();

                return alertDialogOtherParams;
            case 2:
                AlertDialog.Builder builderMenuPlusCost = new AlertDialog.Builder(this);
                builderMenuPlusCost.setTitle("Меню");
                builderMenuPlusCost.setItems(mTokenCard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                         }
                });
                builderMenuPlusCost.setCancelable(true);
                AlertDialog alertDialogMenuPlusCost = builderMenuPlusCost.create();
                return alertDialogMenuPlusCost;

            case 3:
                AlertDialog.Builder builderSelectTypePay = new AlertDialog.Builder(this);
                builderSelectTypePay.setTitle("Меню");
                builderSelectTypePay.setItems(mTokenCard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                         }
                });
                builderSelectTypePay.setCancelable(true);
                AlertDialog alertDialogSelectTypePay = builderSelectTypePay.create();
                return alertDialogSelectTypePay;

            case 4:
                AlertDialog.Builder builderSelectDeliveryItem = new AlertDialog.Builder(this);
                builderSelectDeliveryItem.setTitle("Меню");
                builderSelectDeliveryItem.setItems(mTokenCard, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                         }
                });
                builderSelectDeliveryItem.setCancelable(true);
                AlertDialog alertDialogSelectDeliveryItem = builderSelectDeliveryItem.create();
                return alertDialogSelectDeliveryItem;

            case 5:
                AlertDialog.Builder builderSelectCity = new AlertDialog.Builder(aMainNavActivity.this, R.style.MyAlertDialogTheme);
                builderSelectCity.setTitle("Ваш город...")
                        .setCancelable(true);

                // The preselected row is the last index whose ID equals mSelectedCityID. If
                // nothing matches, the first city is shown as checked. Objects.equals is used
                // because the IDs are boxed Integers, and == on those would compare references.
                int position = 0;
                for (int i = 0; i < mCitiesID.length; i++) {
                    if (Objects.equals(mSelectedCityID, mCitiesID[i]))
                        position = i;
                }
                // mCitiesName and mCitiesID are read by the same index, so they must stay
                // parallel. The city is reloaded and the threads restarted only when a different
                // ID is picked. Picking the current city only closes the dialog.
                builderSelectCity.setSingleChoiceItems(mCitiesName, position, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        if (!Objects.equals(mSelectedCityID, mCitiesID[item])) {
                            mSelectedCityID = mCitiesID[item];
                            mSelectedCity = mCitiesName[item];
                            reselectCity();
                            runAllThread();
                        }
                        dialog.dismiss();
                    }
                });
                AlertDialog alertDialogSelectCity = builderSelectCity.create();
                return alertDialogSelectCity;

            case 6:
                final View dialogView = View.inflate(this, R.layout.date_time_picker, null);
                final AlertDialog.Builder alertDialog = new AlertDialog.Builder(aMainNavActivity.this, R.style.MyAlertDialogTheme);

                final Calendar calendar = Calendar.getInstance();

                final DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                final TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                timePicker.setIs24HourView(true);

                // The earliest selectable date is the moment the dialog is first built. Because
                // the dialog is cached, this limit is not moved forward on later openings, and
                // only the "now" button resets it.
                datePicker.setMinDate(calendar.getTimeInMillis()); //сегодняшний день

                alertDialog.setNeutralButton("СЕЙЧАС", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The "now" button stores myMonth with Calendar's zero-based month and
                        // sets setDate and setTime to 0. The OK button stores a one-based month
                        // with the flags set to 1. Code reading myMonth must check setDate to know
                        // which form it holds.
                        Calendar cal = Calendar.getInstance();
                        myYear = cal.get(Calendar.YEAR);
                        myMonth = cal.get(Calendar.MONTH);
                        myDay = cal.get(Calendar.DAY_OF_MONTH);
                        myHour = cal.get(Calendar.HOUR_OF_DAY);
                        myMinute = cal.get(Calendar.MINUTE);
                        setDate = 0;
                        setTime = 0;

                        // The pickers are looked up again from dialogView here, and this does the
                        // same job as the final locals captured above.
                        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);

                        datePicker.init(myYear, myMonth, myDay, null);
                        datePicker.setMinDate(cal.getTimeInMillis()); //сегодняшний день

                        timePicker.setCurrentHour(myHour);
                        timePicker.setCurrentMinute(myMinute);

                        txtSelectDayAndTime.setText("сейчас");

                    }
                });

                alertDialog.setNegativeButton("ОТМЕНА", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

                alertDialog.setPositiveButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DatePicker datePicker = (DatePicker) dialogView.findViewById(R.id.date_picker);
                        TimePicker timePicker = (TimePicker) dialogView.findViewById(R.id.time_picker);
                        // This calendar is built but not read afterwards. The displayed and stored
                        // values come straight from the pickers.
                        Calendar calendar = new GregorianCalendar(datePicker.getYear(),
                                datePicker.getMonth(),
                                datePicker.getDayOfMonth(),
                                timePicker.getCurrentHour(),
                                timePicker.getCurrentMinute());

                        myYear = datePicker.getYear();
                        // DatePicker months are zero-based, so one is added before display. For
                        // example, a getMonth() of 2 becomes 3 and is shown as "03".
                        myMonth = datePicker.getMonth() + 1;
                        myDay = datePicker.getDayOfMonth();
                        String strMonth = String.valueOf(myMonth);
                        String strDay = String.valueOf(myDay);
                        if (myMonth < 10)
                            strMonth = "0" + String.valueOf(myMonth);
                        if (myDay < 10)
                            strDay = "0" + String.valueOf(myDay);
                        setDate = 1;

                        myHour = timePicker.getCurrentHour();
                        myMinute = timePicker.getCurrentMinute();
                        String strHour = String.valueOf(myHour);
                        String strMinute = String.valueOf(myMinute);
                        if (myHour < 10)
                            strHour = "0" + String.valueOf(myHour);
                        if (myMinute < 10)
                            strMinute = "0" + String.valueOf(myMinute);
                        setTime = 1;

                        // The display format is dd.MM.yyyy HH:mm with zero padding. For example,
                        // the 5th of March 2024 at 9:07 is shown as "05.03.2024 09:07".
                        txtSelectDayAndTime.setText(strDay + "." + strMonth + "." + myYear + " " + strHour + ":" + strMinute);

                    }
                });

                alertDialog.setView(dialogView);
                AlertDialog alert = alertDialog.create();
                return alert;
            default:
                return null;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onRestart() {
        super.onRestart();
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Both name and phone must be non-empty before the background checks run. Otherwise the
        // profile screen is opened on every resume until they are filled in.
        mName = sp.getString("Taxi_Service_Name", "");
        mPhone = sp.getString("Taxi_Service_Phone", "");

        tvNavName.setText(mName);
        tvNavPhoneNumber.setText(mPhone);

        // The phone is saved even when it is empty, before the profile check below runs.
        savePhoneToPref(mPhone);

        if ((mName.length() != 0) && (mPhone.length() != 0)) {

            runThreadCheckUsers();
            runThreadCheckImportantNews();

            // The notification setup below runs only when the stored push setting differs from the
            // in-memory value. With the setting unchanged, getFBToken is not called again.
            if (pushNotificationOn != sp.getBoolean("Taxi_Service_Push_Notification_On",false)) {


                pushNotificationOn = sp.getBoolean("Taxi_Service_Push_Notification_On", false);

                if (pushNotificationOn) {
                    boolean notificationEnabled = NotificationManagerCompat.from(aMainNavActivity.this).areNotificationsEnabled();
                    // When the system has notifications blocked, push stays off in memory even
                    // though the preference says on. Because the in-memory value now differs from
                    // the stored one again, the next resume repeats this branch.
                    if (!notificationEnabled)
                    {
                        pushNotificationOn = false;

                        sPref = getSharedPreferences(mainSettings.SHARED_PREF(), MODE_PRIVATE);

                        // the user is asked to allow notifications only once
                        Integer MYPUSHNOTIFICATIONASK = sPref.getInt("MYPUSHNOTIFICATIONASK", 0);
                        if (MYPUSHNOTIFICATIONASK == 0)
                        {
                            SharedPreferences.Editor ed = sPref.edit();
                            ed.putInt("MYPUSHNOTIFICATIONASK", 1);
                            // commit writes the flag synchronously before the message is shown, so
                            // a quick restart cannot ask a second time.
                            ed.commit();

                            showMessageAndAllowPush(getResources().getString(R.string.Attention), "Пожалуйста, разблокируйте получение уведомлений для приложения в настройках Вашего смартфона.", R.drawable.b_info_grey);

                        }

                    }
                }

                getFBToken();

            }

        }
        else {
                Intent intent = new Intent(this, aProfileActivity.class);
                startActivity(intent);
        }

        // The version check runs on every resume while needCheckVersion is true, whatever the
        // profile state is.
        if (needCheckVersion)
            runThreadCheckVersion();


    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.llSelectDeliveryItem:

                // Errors from opening these dialogs are shown to the user as a toast with the
                // exception message, and the screen keeps running.
                try {
                    dismissAllTooltips();
                    showDialog(4);
                } catch (Exception ex) {
                    showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }


                break;
            case R.id.llSelectTypePay:

                try {

                    dismissAllTooltips();
                    showDialog(3);

                } catch (Exception ex) {
                    showToast(ex.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.llSelectDayAndTime:

                showDialog(6);
                break;
            case R.id.btnCreateOrder:

                // An order needs both the first and the last route point to have an address. This
                // reads index 0 and size minus 1, so mRoutePointsArray must hold at least one
                // point. The non-short-circuit | evaluates both checks.
                if (((mRoutePointsArray.get(0).getFullName().length() == 0)) | (mRoutePointsArray.get(mRoutePointsArray.size() - 1).getFullName().length() == 0)) {
                    showToast(getString(R.string.noaddress), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    break;
                }

                // When the cost is 0 and a stored card is selected (mSelectedTokenID greater than
                // 0), the order is refused. & evaluates both sides, so costOrder and
                // mSelectedTokenID must be non-null, or unboxing throws.
                if ((costOrder == 0) & (mSelectedTokenID > 0)) {

                    showToast(getResources().getString(R.string.Pay_by_card_impossible), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());

                    break;
                }

                if (hasConnection(aMainNavActivity.this)) {
                    openOrderDialog();
                } else {
                    showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                }
                break;
            case R.id.btnUpCostMenu:
                needService = false;
                showDialog(2);

                break;
            case R.id.tvName:
                needService = false;
                Intent intent = new Intent(this, aProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.tvPhoneNumber:
                needService = false;
                intent = new Intent(this, aProfileActivity.class);
                startActivity(intent);
                break;
            case R.id.nav_header_name:
                needService = false;

                drawer.closeDrawer(GravityCompat.START);
                openProfile();

                break;
            case R.id.nav_header_phone:
                needService = false;

                drawer.closeDrawer(GravityCompat.START);
                openProfile();

                break;
            case R.id.tvNote:
                needService = false;
                PromptNote();
                break;
            case R.id.tvOtherParams:
                needService = false;
                showDialog(1);
                break;
            case R.id.tvUpCostInfo:
                needService = false;
                showDialog(2);
                break;
            case R.id.tvSkidkaInfo:

                // costSkidka must be non-null here, or toString throws.
                showToast("Скидка " + costSkidka.toString() + "₸. Учтена в итоговой стоимости.", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());

                break;
        }
    }

    private void setButtonImgAndTxt(Button button, @Nullable Drawable start, @Nullable Drawable top, @Nullable Drawable end, @Nullable Drawable bottom, String text) {
        button.setCompoundDrawablesWithIntrinsicBounds(start, top, end, bottom);
        // An empty text leaves the button's current label in place, and only the icons change.
        if (text.length() > 0)
            button.setText(text);
    }

    private void setLinLayoutImgAndTxt(String view, int image, String text) {
        // The view is chosen by its id name as a string. Any other name does nothing.
        switch (view) {
            case "llSelectTypePay":

                imgSelectTypePay.setImageResource(image);
                if (text.length() > 0)
                    txtSelectTypePay.setText(text);
                break;
            case "llSelectDeliveryItem":

                imgSelectDeliveryItem.setImageResource(image);
                if (text.length() > 0)
                    txtSelectDeliveryItem.setText(text);
                break;
        }
    }

    private String getFullAddress(String street, String house, String appartment) {
        String fullAddress = "";

        // Without a street the result is empty, even if a house or apartment is given. The
        // apartment is appended after "*", for example "Main St, 5*12", or "Main St*12" when there
        // is no house.
        if (street.length() > 0) {
            fullAddress = street;
            if (house.length() > 0)
                fullAddress += ", " + house;

            if (appartment.length() > 0)
                fullAddress += "*" + appartment;

        }

        return fullAddress;
    }

    /**
     * Resets the route to exactly two empty points, FROM first and TO last. The order-creation
     * check relies on this first-and-last layout. Any exception is swallowed, which can leave the
     * list cleared or only partly filled.
     */
    public void prepareAddressList(){

        try {

            mRoutePointsArray.clear();
            cRoutePoints aRoutePoints = new cRoutePoints();
            aRoutePoints.setName("");
            aRoutePoints.setStreet("");
            aRoutePoints.setHouse("");
            aRoutePoints.setPorch("");
            // The type is set to the literal string "null" here, not to a Java null.
            aRoutePoints.setType("null");
            aRoutePoints.setComment("");
            aRoutePoints.setDirection("FROM");
            aRoutePoints.setShowDel(false);
            aRoutePoints.setShowAdd(false);
            mRoutePointsArray.add(aRoutePoints);

            aRoutePoints = new cRoutePoints();
            aRoutePoints.setName("");
            aRoutePoints.setStreet("");
            aRoutePoints.setHouse("");
            aRoutePoints.setPorch("");
            aRoutePoints.setType("null");
            aRoutePoints.setComment("");
            aRoutePoints.setDirection("TO");
            aRoutePoints.setShowDel(false);
            aRoutePoints.setShowAdd(false);
            mRoutePointsArray.add(aRoutePoints);

            mRoutePointsAdapter.notifyDataSetChanged();

            setListViewHeightBasedOnItems(lvSelectedAddress);
        } catch (Exception ex) {
        }

    }

    cRoutePointsListAdapter mRoutePointsAdapter;
    ListView lvSelectedAddress;

    cMainSettings mainSettings;

    ImageView imgSelectTypePay;
    ImageView imgSelectDeliveryItem;
    TextView txtSelectTypePay;
    TextView txtSelectDeliveryItem;
    TextView txtSelectDayAndTime;

    /**
     * Boxed Integer fields start as null, so code that unboxes them needs them assigned first.
     */
    Integer costOrder;
    Integer costSkidka;
    TextView tvOtherParams;

    ScrollView scrollViewHome;

    /**
     * These Boolean fields are boxed, so they start as null. Unboxing one before it is assigned
     * throws. For example, the push comparison in onResume reads pushNotificationOn this way.
     */
    Boolean needService;

    Boolean pushNotificationOn;

    Boolean needCheckVersion;

    String[] mTokenCard;

    /*Массив для запроса списка элементов заказа (адреса и так далее)*/
    ArrayList<cRoutePoints> mRoutePointsArray;
    DrawerLayout drawer;

    TextView tvNavPhoneNumber;
    TextView tvNavName;

 /*Массив для запроса списка дополнительных параметров*/
    ArrayList<cOrderAttribute> mOrderAttributesArray;
    /**
     * mOrderAttributesName and mCheckedOrderAttributesItems are used by position together with
     * mOrderAttributesArray in dialog 1, so all three must be the same length.
     */
    String[] mOrderAttributesName;
    boolean[] mCheckedOrderAttributesItems;
    /**
     * Holds attribute IDs joined by ";", or an empty string when none are checked.
     */
    String mSelectedOrderAttributesID;
    String mSelectedOrderAttributes;

    Integer mSelectedCityID;
    String mSelectedCity;
    String[] mCitiesName;
    Integer[] mCitiesID;

    Integer mSelectedTokenID;

}
