/*
 * Central source of the app's fixed settings: server addresses, request paths, map coordinates,
 * order state codes, position and duration codes, and the preference names. Values that differ by
 * city are chosen from the city number saved in shared preferences. getSavedCity reads that number
 * again on every call of a city-dependent getter, so a changed city takes effect at once without a
 * new instance. City 1 selects the _PTR values, city 2 the _KKS values, and any other number
 * yields an empty string or zero.
 */
package info.taxi3.taxiservice;

import android.content.Context;
import android.content.SharedPreferences;

public class cMainSettings {
    private static final String ipADDRESS_KKS = "203.0.113.1";
    private static final String ipADDRESS_PTR = "203.0.113.2";
    private static final double lon_KKS = 69.404071;
    private static final double lat_KKS = 53.286847;
    private static final double lon_PTR = 69.138586;
    private static final double lat_PTR = 54.863005;
    private static final String userAGENT = "Mozilla/5.0";
    private static final String sharedPrefName = "MYSHAREDPREF";
    private static final String MY_CITY = "MYCITY";
    private static final String mainPath = "/mapp";
    private static final String notifPath = "/mapp/notif";
    private static final String payPath = "/mapp/pay";
    private static final int posCENTER = 1;
    private static final int posTOP = 0;
    private static final int posDOWN = 2;
    private static final int durationSHORT = 0;
    private static final int durationLONG = 1;
    /**
     * Order state codes per city. The two cities share some codes, such as 12, 7 and 8, and differ
     * on others, such as 41 against 50.
     */
    private static final int stateNoOutGoing_KKS = 41;
    private static final int stateClientNotOutGoing_KKS = 12;
    private static final int stateRobotClientOutGoing_KKS = 66;
    private static final int stateDiverAssignOrder_KKS = 7;
    private static final int stateDriverAssignOrderByTime_KKS = 8;
    private static final int stateOrderAssignByDriver_KKS = 67;
    private static final int stateNoOutGoing_PTR = 50;
    private static final int stateClientNotOutGoing_PTR = 12;
    private static final int stateRobotClientOutGoing_PTR = 89;
    private static final int stateDiverAssignOrder_PTR = 7;
    private static final int stateDriverAssignOrderByTime_PTR = 8;
    private static final int stateOrderAssignByDriver_PTR = 86;
    private static final Integer versionNumber=79;
    private static final String pmPath="market://details?id=info.taxi3.taxiservice";

    private static final String textToShare="Приложение Такси Троечка - заказ такси в Петропавловске и Кокшетау без звонка диспетчеру и ожидания в очереди! https://play.google.com/store/apps/details?id=info.taxi3.taxiservice";


    /**
     * Used only to open shared preferences through getSharedPreferences.
     */
    Context context;
    SharedPreferences sPref;
    /**
     * Last city read by getSavedCity. It is overwritten on each city-dependent call rather than
     * cached.
     */
    Integer savedCity;

    public cMainSettings(Context context){
        this.context = context;
    }

    /**
     * Reads the saved city under key MYCITY from the MYSHAREDPREF file, using 1 when no value is
     * stored. Any exception while reading, such as a null context or a non-integer stored under
     * that key, also falls back to 1.
     */
    void getSavedCity(){
        try {
            sPref = context.getSharedPreferences(SHARED_PREF(),Context.MODE_PRIVATE);
            savedCity = sPref.getInt(MY_CITY(),1);
        }
        catch(Exception e){
            savedCity=1;
        }
    }

    public Integer SAVED_CITY(){
        getSavedCity();
        return savedCity;
    }

    public String IP_ADDRESS(){
        getSavedCity();
        // For example, a saved city of 3 gives an empty string here.
        switch (savedCity){
            case 1: return IP_ADDRESS_PTR();
            case 2: return IP_ADDRESS_KKS();
            default: return "";
        }
    }

    public Integer VERSION_NUMBER(){
        return versionNumber;
    }

    public Integer POS_CENTER(){
        return posCENTER;
    }

    public Integer POS_DOWN(){
        return posDOWN;
    }

    public Integer POS_TOP(){
        return posTOP;
    }

    public Integer DUR_SHORT(){
        return durationSHORT;
    }

    public Integer DUR_LONG(){
        return durationLONG;
    }

    /**
     * Map coordinates for the saved city, read together with LON; any city other than 1 or 2 gives
     * 0.0.
     */
    public double LAT(){
        getSavedCity();
        switch (savedCity){
            case 1: return lat_PTR;
            case 2: return lat_KKS;
            default: return 0.0;
        }
    }

    public double LON(){
        getSavedCity();
        switch (savedCity){
            case 1: return lon_PTR;
            case 2: return lon_KKS;
            default: return 0.0;
        }
    }

    /**
     * Traced: with city 2 saved this returns 41, with city 1 it returns 50, and with nothing saved
     * the default city 1 also gives 50.
     */
    public int STATE_NO_OUT_GOING(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateNoOutGoing_PTR;
            case 2: return stateNoOutGoing_KKS;
            default: return 0;
        }
    }
    public int STATE_CLIENT_NOT_OUT_GOING(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateClientNotOutGoing_PTR;
            case 2: return stateClientNotOutGoing_KKS;
            default: return 0;
        }
    }
    public int STATE_ROBOT_CLIENT_OUT_GOING(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateRobotClientOutGoing_PTR;
            case 2: return stateRobotClientOutGoing_KKS;
            default: return 0;
        }
    }
    public int STATE_DRIVER_ASSIGN_ORDER(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateDiverAssignOrder_PTR;
            case 2: return stateDiverAssignOrder_KKS;
            default: return 0;
        }
    }
    public int STATE_DRIVER_ASSIGN_ORDER_BY_TIME(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateDriverAssignOrderByTime_PTR;
            case 2: return stateDriverAssignOrderByTime_KKS;
            default: return 0;
        }
    }
    public int STATE_ORDER_ASSIGN_BY_DRIVER(){
        getSavedCity();
        switch (savedCity){
            case 1: return stateOrderAssignByDriver_PTR;
            case 2: return stateOrderAssignByDriver_KKS;
            default: return 0;
        }
    }


    /**
     * These two return a fixed city's address whatever city is saved, unlike IP_ADDRESS.
     */
    public String IP_ADDRESS_KKS(){
        return ipADDRESS_KKS;
    }

    public String IP_ADDRESS_PTR(){
        return ipADDRESS_PTR;
    }
    public String MAIN_PATH(){
        return mainPath;
    }

    /**
     * getSavedCity also uses this as the preference key, so changing it loses access to cities
     * already saved.
     */
    public String MY_CITY(){
        return MY_CITY;
    }

    public String NOTIF_PATH(){
        return notifPath;
    }

    public String PAY_PATH(){
        return payPath;
    }

    public String PM_PATH(){
        return pmPath;
    }

    public String SHARED_PREF(){
        return sharedPrefName;
    }

    public String TEXT_TO_SHARE(){
        return textToShare;
    }
    public String USER_AGENT(){
        return userAGENT;}
}
