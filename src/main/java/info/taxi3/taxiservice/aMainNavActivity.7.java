package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.drawerlayout.widget.DrawerLayout;
import com.google.android.material.navigation.NavigationView;
import java.util.ArrayList;

public class aMainNavActivity extends AppCompatActivity implements
        NavigationView.OnNavigationItemSelectedListener,
        View.OnClickListener,
        TextToSpeech.OnInitListener,
        cRoutePointsListAdapter.customButtonListener{

    cMainSettings mainSettings;

    //View
    DrawerLayout drawer;

    TextView btnUpCostMenu;


    ListView lvSelectedAddress;
    ScrollView scrollViewHome;
    View divider;
    LinearLayout llButtonsCost;

    TextView btnCost;

    TextView tvSkidkaInfo;
    TextView tvUpCostInfo;
    TextView tvNote;
    TextView tvOtherParams;
    TextView txtSelectDayAndTime;

    //Variable
    Runnable getUpCostItems;
    Runnable checkImportantNews;
    Runnable getTokenCard;
    Runnable getTooltips;

    cOrderTemplate myOrderTemplate;
    int setDate;
    int setTime;
    Boolean needCheckVersion;
    Integer costOrder;
    Integer countStops;
    boolean[] mCheckedOrderAttributesItems;
    String mSelectedOrderAttributesID;
    String mSelectedOrderAttributes;
    Integer mSelectedUpCostID;
    String mSelectedUpCost;

    //Adapter
    cRoutePointsListAdapter mRoutePointsAdapter;

    //Array
    ArrayList<cUpCostItem> upCostItemsArray;
    ArrayList<cRoutePoints> mRoutePointsArray;

    //Widgets
    TextView toastTV;


    Runnable checkUser;
    Runnable getSettings;
    Runnable getTemplates;
    Runnable getTemplate;
    Runnable checkVersionNumber;
    Runnable getOrderAttributesItems;
    Runnable getCities;
    Runnable runAnalizeRoute;
    Runnable runCreateOrder;
    Runnable runCreateOrderShortCut;
    Runnable runSaveTemplateOrder;
    Runnable getCurrentOrdersInfo;
    Runnable saveToken;
    Runnable getDeliveryItems;

    private void openPayForm(){
        try {
            Intent i = new Intent(aMainNavActivity.this, aPayActivity.class);
            i.putExtra("REASON", "NEWCARD");
            // Request code 1 identifies the result of adding a new card when it returns to this
            // activity.
            startActivityForResult(i, 1);
        }
        catch (Exception e){
            showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_LONG());
        }
    }

    /**
     * All runThread* helpers follow one rule: the worker starts only when a connection is present,
     * otherwise a short centred toast is shown and nothing runs.
     */
    private void runThreadAnalizeRoute(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(runAnalizeRoute)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadCreateOrder(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(runCreateOrder)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    /**
     * The template is stored before the thread starts because runCreateOrderShortCut reads it from
     * this field rather than taking a parameter.
     */
    private void runThreadCreateOrderShortCut(cOrderTemplate orderTemplate){
        if (hasConnection(aMainNavActivity.this)) { myOrderTemplate = orderTemplate; (new Thread(runCreateOrderShortCut)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadSaveTemplateOrder(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(runSaveTemplateOrder)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadCheckVersion(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(checkVersionNumber)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadCheckImportantNews(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(checkImportantNews)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadCheckUsers(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(checkUser)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetOrderAttributesItems(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getOrderAttributesItems)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetGetTokenCard(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getTokenCard)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetUpCostItems(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getUpCostItems)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetCities(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getCities)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    /**
     * Unlike the other starters, any exception here is swallowed, so a failure to start the
     * settings load is silent.
     */
    private void runThreadgetSettings(){
        try {
            if (hasConnection(aMainNavActivity.this)) { (new Thread(getSettings)).start(); }
            else
                showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
        catch (Exception e){
        }
    }

    private void runThreadgetTemplates(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getTemplates)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetTooltips(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getTooltips)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runSaveToken(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(saveToken)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetDeliveryItems(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getDeliveryItems)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetTemplate(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getTemplate)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    private void runThreadgetCurrentOrdersInfo(){
        if (hasConnection(aMainNavActivity.this)) { (new Thread(getCurrentOrdersInfo)).start(); }
        else
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
    }

    //Settings
    SharedPreferences sPref;

    /**
     * Returns 1 if any non-empty value was ever saved under this news key, 0 otherwise, including
     * when the key is absent.
     */
    private int loadNewsStatus(String news) {
        int result;
        sPref = getPreferences(MODE_PRIVATE);
        String savedText = sPref.getString(news, "");
        if (savedText.length() > 0)
        {
            result = 1;
        }
        else{
            result = 0;
        }
        return result;
    }

    /**
     * commit() writes synchronously, so a following loadNewsStatus already sees the value 1.
     */
    private void saveNewsStatus(String news) {
        sPref = getPreferences(MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(news, String.valueOf(1));
        ed.commit();
    }

    @Override
    public void onBackPressed() {
        try {
            if (drawer.isDrawerVisible(drawer)) {
                drawer.closeDrawer(Gravity.START);
            }
            else{
                openQuitDialog();
            }
            openQuitDialog();
        } catch (Exception e) {
            openQuitDialog();
        }
    }

    private void openQuitDialog(){
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(aMainNavActivity.this);
        quitDialog.setTitle(getResources().getString(R.string.Exit));
        quitDialog.setIcon(R.drawable.b_exit_grey);
        quitDialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                CloseApp();
            }
        });
        quitDialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        quitDialog.show();
    }

    private void openUpdateDialog(){
        AlertDialog.Builder quitDialog = new AlertDialog.Builder(aMainNavActivity.this);
        quitDialog.setTitle(getResources().getString(R.string.Attention));
        quitDialog.setMessage("Вы используете устаревшую версию приложения. Рекомендуем обновить. Сделать это сейчас?");
        quitDialog.setIcon(R.drawable.b_info_grey);
        quitDialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainSettings.PM_PATH()));
                startActivity(browserIntent);
            }
        });
        quitDialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { needCheckVersion = false; }
        });
        quitDialog.show();
    }

    private void openOrderDialog(){
        AlertDialog.Builder orderDialog = new AlertDialog.Builder(aMainNavActivity.this);
        orderDialog.setTitle("Оформить заказ?");
        orderDialog.setIcon(R.drawable.b_taxi_grey);
        orderDialog.setPositiveButton(getResources().getString(R.string.Yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                runThreadCreateOrder();
            }
        });
        orderDialog.setNegativeButton(getResources().getString(R.string.No), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        orderDialog.show();
    }

    private void openCriticalUpdateDialog(){
        AlertDialog.Builder criticalUpdateDialog = new AlertDialog.Builder(aMainNavActivity.this);
        criticalUpdateDialog.setTitle(getResources().getString(R.string.Attention));
        criticalUpdateDialog.setMessage("Работа в текущей версии невозможна. Необходимо обновить приложение.");
        // This dialog offers only Update or Exit, with no option to keep working in the current
        // version.
        criticalUpdateDialog.setPositiveButton("Обновить", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(mainSettings.PM_PATH()));
                startActivity(browserIntent);
            }
        });
        criticalUpdateDialog.setNegativeButton("Выйти", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { CloseApp(); }
        });
        criticalUpdateDialog.show();
    }

    private void showWarningDialog(String WarningMess, String title){
        AlertDialog.Builder warningDialog = new AlertDialog.Builder(aMainNavActivity.this);
        warningDialog.setIcon(R.drawable.b_info_grey);
        warningDialog.setTitle(title);
        warningDialog.setMessage(WarningMess);
        warningDialog.setNeutralButton(getResources().getString(R.string.OK), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) { }
        });
        warningDialog.show();
    }

    private void showMessageAndAllowPush(String title, String message, Integer iconID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(iconID)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // The dialog is dismissed first, then the system application
                                // settings are opened; if no activity handles that intent, the
                                // error is ignored.
                                dialog.cancel();

                                //go to sys settings
                                try{
                                    Intent pushSettingIntent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
                                    startActivity(pushSettingIntent);
                                }
                                catch (Exception e){
                                }
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    private void showMessage(String title, String message, Integer iconID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message)
                .setIcon(iconID)
                .setCancelable(false)
                .setNegativeButton(getResources().getString(R.string.OK),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Position 0 means top and 1 means centre; duration 0 means short and 1 means long. Any other
     * value leaves the Toast default for that setting.
     */
    private void showToast(String message, int position, int duration) {
        LayoutInflater inflater = getLayoutInflater();
        View view = inflater.inflate(R.layout.toast, null);
        Toast myToast = new Toast(aMainNavActivity.this);

        //position: 0 - top, 1 - center
        if (position == 0){
            myToast.setGravity(Gravity.TOP, 0, 0);
        }
        if (position == 1){
            myToast.setGravity(Gravity.CENTER, 0, 0);
        }
        //duration: 0 - short, 1 - long
        if (duration == 0){
            myToast.setDuration(Toast.LENGTH_SHORT);
        }
        if (duration == 1){
            myToast.setDuration(Toast.LENGTH_LONG);
        }

        // The layout R.layout.toast must contain a TextView with id TV1, or this throws.
        toastTV = (TextView) view.findViewById(R.id.TV1);
        toastTV.setText(message);

        myToast.setView(view);
        myToast.show();
    }

    //Отобразить заказ из шаблона
    private void showOrderFromTemplate(cOrderTemplate myOrderTemplate){
        // clearForm must run first: it resets countStops to 0, which the stop counting below adds
        // to.
        clearForm();

        mRoutePointsArray.clear();

        // The route always runs FROM, then up to three STOP points, then TO. Only stops can be
        // deleted from a template-built route.
        cRoutePoints mRoutePoints = new cRoutePoints();
        mRoutePoints.setName(myOrderTemplate.getAddress());
        mRoutePoints.setStreet("");
        mRoutePoints.setHouse("");
        mRoutePoints.setPorch("");
        mRoutePoints.setDirection("FROM");
        mRoutePoints.setType("point");
        mRoutePoints.setShowDel(false);
        mRoutePoints.setShowAdd(false);
        mRoutePointsArray.add(mRoutePoints);

        tvNote.setText(myOrderTemplate.getComment());

        //определить кол-во остановок
        if (myOrderTemplate.getStop1().length() > 0){
            countStops = countStops + 1;

            if (myOrderTemplate.getStop2().length() > 0){
                countStops = countStops + 1;

                if (myOrderTemplate.getStop3().length() > 0){
                    countStops = countStops + 1;
                }
            }
        }

        //остановка 1
        if (countStops > 0){
            mRoutePoints = new cRoutePoints();
            mRoutePoints.setName(myOrderTemplate.getStop1());
            mRoutePoints.setStreet("");
            mRoutePoints.setHouse("");
            mRoutePoints.setPorch("");
            mRoutePoints.setDirection("STOP1");
            mRoutePoints.setType("point");
            mRoutePoints.setShowDel(true);
            mRoutePoints.setShowAdd(false);
            mRoutePointsArray.add(mRoutePoints);
        }

        //остановка 2
        if (countStops > 1){
            mRoutePoints = new cRoutePoints();
            mRoutePoints.setName(myOrderTemplate.getStop2());
            mRoutePoints.setStreet("");
            mRoutePoints.setHouse("");
            mRoutePoints.setPorch("");
            mRoutePoints.setDirection("STOP2");
            mRoutePoints.setType("point");
            mRoutePoints.setShowDel(true);
            mRoutePoints.setShowAdd(false);
            mRoutePointsArray.add(mRoutePoints);
        }

        //остановка 3
        if (countStops > 2){
            mRoutePoints = new cRoutePoints();
            mRoutePoints.setName(myOrderTemplate.getStop3());
            mRoutePoints.setStreet("");
            mRoutePoints.setHouse("");
            mRoutePoints.setPorch("");
            mRoutePoints.setDirection("STOP3");
            mRoutePoints.setType("point");
            mRoutePoints.setShowDel(true);
            mRoutePoints.setShowAdd(false);
            mRoutePointsArray.add(mRoutePoints);
        }

        mRoutePoints = new cRoutePoints();
        mRoutePoints.setName(myOrderTemplate.getAddressdest());
        mRoutePoints.setStreet("");
        mRoutePoints.setHouse("");
        mRoutePoints.setPorch("");
        mRoutePoints.setDirection("TO");
        mRoutePoints.setType("point");
        // Three stops is the limit, so the add button moves off the destination and becomes delete
        // once it is reached.
        if (countStops == 3){
            mRoutePoints.setShowDel(true);
            mRoutePoints.setShowAdd(false);
        }
        else {
            mRoutePoints.setShowDel(false);
            mRoutePoints.setShowAdd(true);
        }

        mRoutePointsArray.add(mRoutePoints);

        mRoutePointsAdapter.notifyDataSetChanged();
        // The list sits inside a ScrollView, so its height is recomputed by hand after the data
        // changes.
        setListViewHeightBasedOnItems(lvSelectedAddress);

        // The surcharge selection is cleared so the cost estimate below is computed without one.
        mSelectedUpCostID = 0;
        tvUpCostInfo.setVisibility(View.GONE);

        //update images
        Drawable img = getResources().getDrawable(R.drawable.arrows_right_br);
        btnUpCostMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);

        // The button shows the title of the item flagged main == 1. If several items carry that
        // flag, the last one wins.
        for (cUpCostItem upCostItem : upCostItemsArray) {
            if (upCostItem.getMain() == 1){
                btnUpCostMenu.setText(upCostItem.getTitleBtn());
            }
        }

        //Расчитать предварительную стоимость
        runThreadAnalizeRoute();

        llButtonsCost.setVisibility(View.VISIBLE);
        divider.setVisibility(View.VISIBLE);

        scrollViewHome.fullScroll(ScrollView.FOCUS_DOWN);
    }

    //Очистить форму
    private void clearForm(){
        costOrder = 0;
        btnCost.setText("");

        tvNote.setText("");
        tvOtherParams.setText("");

        countStops = 0;

        tvUpCostInfo.setVisibility(View.GONE);
        tvSkidkaInfo.setVisibility(View.GONE);

        mSelectedUpCost = ""; mSelectedUpCostID = 0;

        mSelectedOrderAttributesID = ""; mSelectedOrderAttributes = "";
        // Every attribute check mark is cleared, but the array length is kept, so it stays aligned
        // with the loaded attribute list.
        for(int i = 0; i < mCheckedOrderAttributesItems.length; i++){
            mCheckedOrderAttributesItems[i] = false;
        }

        for(cUpCostItem upCostItem: upCostItemsArray){
            if (upCostItem.getMain() == 1){
                btnUpCostMenu.setText(upCostItem.getTitleBtn());

                // A main item with a positive ID gets no arrow icon; an ID of 0 or less shows the
                // arrow.
                if(upCostItem.getID() > 0){
                    btnUpCostMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                }
                else {
                    Drawable img = getResources().getDrawable(R.drawable.arrows_right_br);
                    btnUpCostMenu.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
                }
            }
        }

        llButtonsCost.setVisibility(View.GONE);
        divider.setVisibility(View.GONE);

        clearDeliveryItem();

        // A date and time of 0 together mean "now", which matches the label set below.
        setDate = 0;
        setTime = 0;

        txtSelectDayAndTime.setText("сейчас");

        // prepareAddressList runs last so the address list is rebuilt after all counters,
        // including countStops, are reset.
        prepareAddressList();
    }

}
