package info.taxi3.taxiservice;
import android.content.SharedPreferences;
import android.os.Handler;
import android.speech.tts.TextToSpeech;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.google.android.material.navigation.NavigationView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class aMainNavActivity extends AppCompatActivity
        implements NavigationView.OnNavigationItemSelectedListener, View.OnClickListener, TextToSpeech.OnInitListener, cRoutePointsListAdapter.customButtonListener

{


    final int MENU_QUIT_ID = 1;
    final int MENU_PROFILE_ID = 0;
    TextView tvSkidkaInfo;
    TextView btnCost; ProgressBar pbHomeActivity; RelativeLayout rlLoading;
    ScrollView scrollViewHome;
    cMainSettings mainSettings;
    final int OP_OTHER = 0;
    final int OP_NOTE = 1;
    final String NAME = "Taxi_Service_Name";
    final  String PHONE = "Taxi_Service_Phone";
    final  String KEEP_SCREEN_ON = "Taxi_Service_Keep_Screen_On";
    final  String PUSH_NOTIFICATION_ON = "Taxi_Service_Push_Notification_On";
    SharedPreferences sPref;
    final String MY_PHONE_NUMBER = "MYPHONENUMBER";
    final String MY_REVIEW = "MYREVIEW";
    final String MY_ORDER_TEMPLATE = "MYORDERTEMPLATE";
    final String MY_COUNT_STARTS = "COUNTSTARTS";
    final String MY_PUSH_NOTIFICATION_ASK = "MYPUSHNOTIFICATIONASK";
    final String MY_TOOLTIPS = "MYTOOLTIPS";
    final String MY_CITY = "MYCITY";

    final int HOME_ACTIVITY = 1;
    String templateName = "";
    String mPhone = ""; String mName = "";


    Integer mIDOrder = 0;

    int setDate = 0, setTime = 0;

    String nameStateOrder = "";
    String token = "";
    TextView tvNote;


    int myYear, myHour, myMonth, myDay, myMinute;
    double  fromLat_SC = 0;
    double  fromLon_SC = 0;
    String fromAddress_SC = "";

    Boolean needOrder = false;
    Boolean needService = true;
    Boolean needCheckVersion = true;
    Boolean needClearForm = false;
    Boolean showTemplate = false;
    Boolean createOrder = false;
    Boolean keepScreenOn = true;
    Boolean pushNotificationOn = true;
    Integer costOrder = 0;
    Integer costOrderTemp = 0;
    Integer costSkidka = 0;
    Integer upCostOrder = 0;

    Integer countStops = 0;


    boolean[] mCheckedOrderAttributesItems = {};

    String[] mOrderAttributesName = {};
    String mSelectedOrderAttributesID = "";
    String mSelectedOrderAttributes = "";

    Integer mSelectedUpCostID = 0;
    String mSelectedUpCost = "";
    Integer mSelectedCityID = 0;
    String mSelectedCity = "";
    String[] mCitiesName = {};
    Integer[] mCitiesID = {};

    Integer idOrderTemplate = 0;
    Integer mSelectedTokenID = 0;
    String mSelectedToken = "";
    Integer mSelectedDeliveryID = 0;
    String mSelectedDeliveryTitle = "";

    String[] mTokenCard = {};
    Integer[] mTokenCardID = {};

    ArrayList<cCreditCard> creditCardsArray = new ArrayList<cCreditCard>();
    ArrayList<cDeliveryItem> deliveryItemsArray = new ArrayList<cDeliveryItem>();
    ArrayList<cOrderTemplate> ordersTemplatesArray = new ArrayList<cOrderTemplate>();
    ArrayList<cTooltips> tooltipsArray = new ArrayList<cTooltips>();
    ArrayList<cUpCostItem> upCostItemsArray = new ArrayList<cUpCostItem>();
    ArrayList<cRoutePoints> mRoutePointsArray = new ArrayList<cRoutePoints>();
    ArrayList<cSettings> settingsArray = new ArrayList<cSettings>();
    ArrayList<cOrderAttribute> mOrderAttributesArray = new ArrayList<cOrderAttribute>();

    cOrderTemplate myOrderTemplate;

    cRoutePoints mSelectedRoutePoints = new cRoutePoints(); int mSelectedRoutePointsPosition = -1;

    private final int IDD_LIST_ORDER_ATTRIBUTES = 1;
    private final int IDD_UP_COST = 2;
    private final int IDD_TOKEN_CARD = 3;
    private final int IDD_DELIVERY = 4;
    private final int IDD_CITIES = 5;
    private final int IDD_DAY_AND_TIME = 6;


    private final String  ACTION_CREATE_ORDER = "ACTION_CREATE_ORDER";
    private final String  ACTION_SHARE = "ACTION_SHARE";
    private final String  ACTION_CREATE_ORDER_FROM_TEMPLATE = "ACTION_CREATE_ORDER_FROM_TEMPLATE";




    //**************************************************************************************************************************************************
    //**************************************************************************************************************************************************
    //**************************************************************************************************************************************************
    // ПОТОКИ
    //**************************************************************************************************************************************************
    Handler h = new Handler();

    private int mCounter = 0;
    Runnable getSettings = new Runnable() {
        public void run() {

            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetSettings.php?test=test";

            Integer countSettings = 999; String name = ""; String value = "";
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countSettings = entity.getInt("count");

                settingsArray = new ArrayList<cSettings>();
                if (countSettings>0) {
                    entity = data.getJSONObject(1);
                    JSONArray card = entity.getJSONArray("settings");
                    for (int i = 0; i < card.length(); ++i) {
                        JSONObject rec = card.getJSONObject(i);
                        name = rec.getString("name");
                        value = rec.getString("value");

                        cSettings settings = new cSettings(name, value);
                        settingsArray.add(settings);
                    }
                    h.post(new Runnable() {
                        public void run() {
                            prepareSettings();
                        }
                    });

                } else {
                    h.post(new Runnable() {
                        public void run()
                        {
                            settingsArray = new ArrayList<cSettings>();
                            prepareSettings();
                        }
                    });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        settingsArray = new ArrayList<cSettings>();
                        prepareSettings();
                    }
                });
                e.printStackTrace();
            }
        }
    };



    Runnable getTemplate = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbHomeActivity.setVisibility(View.VISIBLE);
                }
            });


            final String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrderTemplate.php?id=" + idOrderTemplate;
            Integer res = 0;
            URLConnection c = null;
            final cOrderTemplate orderTemplate = new cOrderTemplate();
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                Integer countTemplates = entity.getInt("count");

                if (countTemplates>0) {
                    entity = data.getJSONObject(1);
                    JSONArray templates = entity.getJSONArray("templates");
                    for (int i = 0; i < templates.length(); ++i) {
                        JSONObject rec = templates.getJSONObject(i);
                        orderTemplate.setAddress(rec.getString("address"));
                        orderTemplate.setAddressdest(rec.getString("addressdest"));
                        orderTemplate.setStop1(rec.getString("stop1"));
                        orderTemplate.setStop2(rec.getString("stop2"));
                        orderTemplate.setStop3(rec.getString("stop3"));
                        orderTemplate.setOrderParams(rec.getString("order_params"));
                        orderTemplate.setPlus(rec.getInt("plus"));
                        orderTemplate.setComment(rec.getString("comment"));


                    }
                    h.post(new Runnable() {
                        public void run() {
                            if (showTemplate) {
                                showOrderFromTemplate(orderTemplate);
                            }
                            if(createOrder) {
                                runThreadCreateOrderShortCut(orderTemplate);
                            }
                            pbHomeActivity.setVisibility(View.GONE);
                        }
                    });

                } else {
                    h.post(new Runnable() {
                        public void run()
                        {
                            pbHomeActivity.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                    }
                });
                e.printStackTrace();
            }
        }
    };



    Runnable checkVersionNumber = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetVersionNumber.php";
            Integer countCities = 0;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                final Integer finalVersionNum = entity.getInt("version");

                entity = data.getJSONObject(1);
                final Integer finalCriticalUpd = entity.getInt("critical");

                h.post(new Runnable() {
                    public void run() {
                        if (finalVersionNum > mainSettings.VERSION_NUMBER()) {
                            if (finalCriticalUpd == 1) {
                                openCriticalUpdateDialog();
                            } else {
                                openUpdateDialog();
                            }
                        }
                    }
                });


            } catch (NullPointerException e) {
                h.post(new Runnable() {
                    public void run() {
                        showToast("Произошла непредвиденная ошибка", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable checkImportantNews = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetImportantNews.php";
            Integer countOrderAttributes = 0;
            Integer res = 0;
            URLConnection c = null;
            ArrayList<cOrderAttribute> mOrderAttributesArray = new ArrayList<cOrderAttribute>();
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray news = dataJsonObj.getJSONArray("news");

                for (int i = 0; i < news.length(); ++i) {
                    JSONObject rec = news.getJSONObject(i);
                    final String newsTitle = rec.getString("title");
                    final String newsCode = rec.getString("code");

                    h.post(new Runnable() {
                        public void run() {
                            if (loadNewsStatus(newsCode)==0) {
                                saveNewsStatus(newsCode);
                                showWarningDialog(newsTitle, "НОВОСТИ");
                            }
                        }
                    });
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    Runnable getTokenCard = new Runnable() {
        public void run() {

            h.post(new Runnable() {
                                     public void run() {
                                         pbHomeActivity.setVisibility(View.VISIBLE);
                                     }
                                 });
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.PAY_PATH() + "/GetTokenCard.php?phone=" + mPhone+"&list=2";

            Integer countCards = 999;
                    String token = "";
                    String cardNumber = "";
                    String cardType = "";
                    Integer idToken = 0;
                    Integer isMain = 0;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countCards = entity.getInt("count");

                creditCardsArray = new ArrayList<cCreditCard>();
                if (countCards>0) {
                    entity = data.getJSONObject(1);
                    JSONArray card = entity.getJSONArray("tokens");
                    for (int i = 0; i < card.length(); ++i) {
                        JSONObject rec = card.getJSONObject(i);
                        token = rec.getString("token");
                        cardNumber = rec.getString("card_number");
                        cardType = rec.getString("card_type");
                        idToken = rec.getInt("idtoken");
                        isMain = rec.getInt("is_main");

                        cCreditCard creditCard = new cCreditCard(idToken, cardNumber, cardType, token, isMain);
                        creditCardsArray.add(creditCard);
                    }
                    h.post(new Runnable() {
                        public void run() {
                            addCreditCards(creditCardsArray);
                            pbHomeActivity.setVisibility(View.GONE);
                            rlLoading.setVisibility(View.GONE);
                        }
                    });

                 } else {
                    h.post(new Runnable() {
                               public void run()
                               {
                                   creditCardsArray = new ArrayList<cCreditCard>();
                                   addCreditCards(creditCardsArray);
                                   pbHomeActivity.setVisibility(View.GONE);
                                   rlLoading.setVisibility(View.GONE);
                               }
                           });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run()
                           {
                               creditCardsArray = new ArrayList<cCreditCard>();
                               addCreditCards(creditCardsArray);
                               pbHomeActivity.setVisibility(View.GONE);
                               rlLoading.setVisibility(View.GONE);
                           }
                       });
                e.printStackTrace();
            }
        }
    };

    Runnable getOrderAttributesItems = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrderAttributes.php";
            Integer countOrderAttributes = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countOrderAttributes = entity.getInt("count");
                mOrderAttributesArray = new ArrayList<cOrderAttribute>();
                if (countOrderAttributes>0) {
                    JSONObject orderAttributes = data.getJSONObject(1);
                    cOrderAttribute orderAttribute;
                    JSONArray orderAttributesItems = orderAttributes.getJSONArray("attributes");
                    mOrderAttributesName = new String[orderAttributesItems.length()];
                    mCheckedOrderAttributesItems = new boolean[orderAttributesItems.length()];
                    for (int i = 0; i < orderAttributesItems.length(); ++i) {
                        JSONObject rec = orderAttributesItems.getJSONObject(i);
                        orderAttribute = new cOrderAttribute();
                        orderAttribute.setName(rec.getString("name"));
                        orderAttribute.setID(rec.getInt("id"));
                        orderAttribute.setNeedComment(rec.getInt("need_comment"));
                        orderAttribute.setComment(rec.getString("comment"));
                        mOrderAttributesArray.add(orderAttribute);
                        mOrderAttributesName[i] = orderAttribute.getName();
                        mCheckedOrderAttributesItems[i] = false;
                    }
                }

            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run()
                           {
                               mOrderAttributesArray = new ArrayList<cOrderAttribute>();
                           }
                       });
                e.printStackTrace();
            }
        }
    };

    Runnable saveToken = new Runnable() {
        public void run() {
            Integer idDevice = 0;
            Integer newTokenFlag = 0;
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.NOTIF_PATH() + "/save_fb_token.php?token=" + token+"&phone_number="+mPhone+"&type_app=Android"+"&push="+pushNotificationOn;
            try {
                URL u = new URL(urldata);
                URLConnection c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                in.readLine();
            } catch (Exception ere) {
            }
        }
    };


    Runnable getUpCostItems = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetUpCost.php";

            String title = ""; String name = ""; Integer id = 0; Integer main = 0; String type = "";

            Integer countUpCost = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countUpCost = entity.getInt("count");

                upCostItemsArray = new ArrayList<cUpCostItem>();
                if (countUpCost>0) {
                    final String[] mUpCostTitle = new String[countUpCost];
                    final Integer[] mUpCostid = new Integer[countUpCost];
                    cUpCostItem upCost;
                    JSONArray upCosts = data.getJSONObject(1).getJSONArray("params");
                    for (int i = 0; i < upCosts.length(); ++i) {
                        JSONObject rec = upCosts.getJSONObject(i);
                        title = rec.getString("title");
                        name = rec.getString("name");
                        id = rec.getInt("id");
                        main = rec.getInt("main");
                        type = rec.getString("type");
                        upCost = new cUpCostItem(id, name, title, type, main);
                        upCostItemsArray.add(upCost);
                    }
                    h.post(new Runnable() {
                        public void run() {
                            addUpCosts(upCostItemsArray);
                        }
                    });

                }
            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run() {
                               upCostItemsArray = new ArrayList<cUpCostItem>();
                               addUpCosts(upCostItemsArray);
                           }
                       });
                e.printStackTrace();
            }
        }
    };

    Runnable getCities = new Runnable() {
        public void run() {
            final String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetCities.php";
            Integer countCities = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countCities = entity.getInt("count");

                if (countCities>0) {
                    final String[] NameCities = new String[countCities];
                    final Integer[] IdCities  = new Integer[countCities];
                    entity = data.getJSONObject(1);
                    JSONArray cities = entity.getJSONArray("cities");
                    for (int i = 0; i < cities.length(); ++i) {
                        JSONObject rec = cities.getJSONObject(i);
                        String name = rec.getString("name");
                        Integer id = rec.getInt("id");
                        NameCities[i] = name;
                        IdCities[i] = id;
                    }
                    h.post(new Runnable() {
                        public void run() {
                            loadCitiesList(NameCities, IdCities);
                        }
                    });

                }
            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run() {
                               String[] NameCities = new String[0];
                               Integer[] IdCities  = new Integer[0];
                               loadCitiesList(NameCities, IdCities);
                           }
                       });
                e.printStackTrace();
            }
        }
    };


    Runnable getDeliveryItems = new Runnable() {
        public void run() {
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetDeliveryItems.php";

            String title = ""; String name = ""; String descr = "";String costDescr = ""; Integer id = 0; Integer main = 0; String type = "";
            Integer countDeliveryItems = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countDeliveryItems = entity.getInt("count");

                deliveryItemsArray = new ArrayList<cDeliveryItem>();
                if (countDeliveryItems>0) {
                    String[] mUpCostTitle = new String[countDeliveryItems];
                    String[] mUpCostName = new String[countDeliveryItems];
                    Integer[] mUpCostid = new Integer[countDeliveryItems];

                    cDeliveryItem deliveryItem;
                    JSONObject items = data.getJSONObject(1);
                    JSONArray orderAttributesItems = items.getJSONArray("params");
                    for (int i = 0; i < orderAttributesItems.length(); ++i) {
                        JSONObject rec = orderAttributesItems.getJSONObject(i);
                        title = rec.getString("title");
                        name = rec.getString("name");
                        descr = rec.getString("descr");
                        costDescr = rec.getString("costdescr");
                        type = rec.getString("type");
                        id = rec.getInt("id");
                        main = rec.getInt("main");

                        deliveryItem = new cDeliveryItem(id, title, name, descr, costDescr, type, main);
                        deliveryItemsArray.add(deliveryItem);
                    }
                    h.post(new Runnable() {
                        public void run() {
                            addDeliveryItems(deliveryItemsArray);
                        }
                    });

                }  else   {
                    addDeliveryItems(deliveryItemsArray);
                }

            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run() {
                               deliveryItemsArray = new ArrayList<cDeliveryItem>();
                               addDeliveryItems(deliveryItemsArray);
                           }
                       });
                e.printStackTrace();
            }
        }
    };


    Runnable runAnalizeRoute = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbHomeActivity.setVisibility(View.VISIBLE);
                }
            });

            String fromAddress, toAddress, stop1, stop2, stop3, orderParams;
            Integer countStops = 0;
            double stop1Lat = 0,  stop1Lon = 0,  stop2Lat = 0,  stop2Lon = 0,  stop3Lat = 0,  stop3Lon = 0,  fromLat = 0,  fromLon = 0,  toLat = 0,  toLon = 0;


            fromAddress = mRoutePointsArray.get(0).getFullName();
            toAddress = mRoutePointsArray.get(mRoutePointsArray.size()-1).getFullName();
            stop1 = "";
            stop2 = "";
            stop3 = "";

            orderParams = mSelectedOrderAttributesID;

            if (fromAddress.isEmpty() | toAddress.isEmpty()) {
                h.post(new Runnable() {
                    public void run() {
                        Integer cost_otherSize = Integer.parseInt(getString(R.string.nocost));
                        btnCost.setText(R.string.cost_say_driver); btnCost.setTextSize(cost_otherSize);
                        tvSkidkaInfo.setVisibility(View.GONE);
                        pbHomeActivity.setVisibility(View.GONE);
                    }
                });
                return;
            }


            fromLat = mRoutePointsArray.get(0).getLat();
            fromLon = mRoutePointsArray.get(0).getLon();

            toLat = mRoutePointsArray.get(mRoutePointsArray.size()-1).getLat();
            toLon = mRoutePointsArray.get(mRoutePointsArray.size()-1).getLon();

            if ((mRoutePointsArray.size() > 2) && (mRoutePointsArray.get(1).getFullName().length() > 0)) {
                countStops = countStops+1;
                stop1 = mRoutePointsArray.get(1).getFullAddress();
                stop1Lat = mRoutePointsArray.get(1).getLat();
                stop1Lon = mRoutePointsArray.get(1).getLon();
            } else {
                stop1= "";
                stop1Lat = 0;
                stop1Lon = 0;
            }

            if ((mRoutePointsArray.size() > 3) && (mRoutePointsArray.get(2).getFullName().length() > 0)) { countStops = countStops+1;
                stop2 = mRoutePointsArray.get(2).getFullName();
                stop2Lat = mRoutePointsArray.get(2).getLat();
                stop2Lon = mRoutePointsArray.get(2).getLon();
            } else {
                stop2= "";
                stop2Lat=0;
                stop2Lon=0;
            }


            if ((mRoutePointsArray.size() > 4) && (mRoutePointsArray.get(3).getFullName().length() > 0)) {
                countStops = countStops+1;
                stop3 = mRoutePointsArray.get(3).getFullName();
                stop3Lat = mRoutePointsArray.get(3).getLat();
                stop3Lon = mRoutePointsArray.get(3).getLon();
            } else {
                stop3= "";
            }

            if (mSelectedUpCostID>0) {
                if (orderParams.length()>0) {
                    orderParams = orderParams+";"+mSelectedUpCostID.toString();
                } else {
                    orderParams = mSelectedUpCostID.toString();
                }
            }

            if (mSelectedDeliveryID>0) {
                if (orderParams.length()>0) {
                    orderParams = orderParams+";"+mSelectedDeliveryID.toString();
                } else {
                    orderParams = mSelectedDeliveryID.toString();
                }
            }


            String addres_url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/AnalizeRouteUnion.php?phone=" + mPhone + "&order_params=" + orderParams + "&address=";

            Integer countData = 999; String resMsg; Integer resRes = 0; Integer resSum = 0; Integer resSumSkidka = 0; final String finalResMsg;
            URLConnection c = null;
            try {
                String param = URLEncoder.encode(fromAddress, "UTF-8") + "&stop1=" + URLEncoder.encode(stop1, "UTF-8") + "&stop2=" + URLEncoder.encode(stop2, "UTF-8") +  "&stop3=" + URLEncoder.encode(stop3, "UTF-8") + "&addressdest=" + URLEncoder.encode(toAddress, "UTF-8") + "";
                String paramCoord = "&address_lat=" + fromLat + "&address_lon=" + fromLon + "&stop_1_lat=" + stop1Lat + "&stop_1_lon=" + stop1Lon + "&stop_2_lat=" + stop2Lat + "&stop_2_lon=" + stop2Lon + "&stop_3_lat=" + stop3Lat + "&stop_3_lon=" + stop3Lon + "&address_dest_lat=" + toLat + "&address_dest_lon=" + toLon;

                String addressUTF = addres_url + param+paramCoord;

                URL u = new URL(addressUTF);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                Log.d("MyLog", "runAnalizeRoute: " + line);  // чтобы было видно в Logcat

                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject Params = data.getJSONObject(0);
                countData = Params.getInt("code");

                resMsg = ""; resRes = 0; resSum = 0; resSumSkidka = 0;

                for (int i = 1; i < data.length(); ++i) {
                    Params = data.getJSONObject(i);
                    switch (i) {
                        case 1:
                            resSum = Params.getInt("sum");
                            break;
                        case 2:
                            resSumSkidka = Params.getInt("sumskidka");
                            break;
                        case 3:
                            resMsg = Params.getString("message");
                            break;
                    }
                }

                if (countData == 0) {costOrder = resSumSkidka;costSkidka = resSum-resSumSkidka;} else {costOrder = 0;costSkidka = 0;}


                finalResMsg = resMsg;
                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        Integer cost_otherSize = Integer.parseInt(getString(R.string.nocost));
                        if (costOrder == 0) {
                            btnCost.setText(finalResMsg); btnCost.setTextSize(cost_otherSize);
                            tvSkidkaInfo.setVisibility(View.GONE);
                        } else {
                            Integer costSize = Integer.parseInt(getString(R.string.cost));//получение данных массива значений размеров текста
                            btnCost.setText(costOrder.toString() + " ₸"); btnCost.setTextSize(costSize);
                            if (costSkidka > 0) {tvSkidkaInfo.setText("-"+costSkidka.toString());tvSkidkaInfo.setVisibility(View.VISIBLE);} else {tvSkidkaInfo.setText("");tvSkidkaInfo.setVisibility(View.GONE);}
                        }
                        setTypePay();
                        scrollViewHome.fullScroll(View.FOCUS_DOWN);
                                    }
                });
            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        costOrder = 0;
                        costSkidka = 0;
                        Integer cost_otherSize = Integer.parseInt(getString(R.string.nocost));
                        btnCost.setText(R.string.cost_say_driver);
                        btnCost.setTextSize(cost_otherSize);
                        tvSkidkaInfo.setVisibility(View.GONE);
                    }
                });

                e.printStackTrace();
            }

        }
    };

    Runnable runCreateOrder = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbHomeActivity.setVisibility(View.VISIBLE);
                }
            });

            String fromAddress, toAddress, stop1, stop2, stop3, orderParams, comment;
            Integer countStops = 0;
            double stop1Lat = 0,  stop1Lon = 0,  stop2Lat = 0,  stop2Lon = 0,  stop3Lat = 0,  stop3Lon = 0,  fromLat = 0,  fromLon = 0,  toLat = 0,  toLon = 0;

            fromAddress = mRoutePointsArray.get(0).getFullName();
            toAddress = mRoutePointsArray.get(mRoutePointsArray.size()-1).getFullName();
            stop1 = "";
            stop2 = "";
            stop3 = "";

            orderParams = mSelectedOrderAttributesID;
            comment =tvNote.getText().toString();

            if (fromAddress.isEmpty() | toAddress.isEmpty()) {

                return;
            }

            fromLat = mRoutePointsArray.get(0).getLat();
            fromLon = mRoutePointsArray.get(0).getLon();

            toLat = mRoutePointsArray.get(mRoutePointsArray.size()-1).getLat();
            toLon = mRoutePointsArray.get(mRoutePointsArray.size()-1).getLon();

            if ((mRoutePointsArray.size() > 2) && (mRoutePointsArray.get(1).getFullName().length() > 0)) {
                countStops = countStops+1;
                stop1 = mRoutePointsArray.get(1).getFullName();
                stop1Lat = mRoutePointsArray.get(1).getLat();
                stop1Lon = mRoutePointsArray.get(1).getLon();
            } else {
                stop1= "";
            }

            if ((mRoutePointsArray.size() > 3) && (mRoutePointsArray.get(2).getFullName().length() > 0)) { countStops = countStops+1;
                stop2 = mRoutePointsArray.get(2).getFullName();
                stop2Lat = mRoutePointsArray.get(2).getLat();
                stop2Lon = mRoutePointsArray.get(2).getLon();
            } else {
                stop2= "";
            }


            if ((mRoutePointsArray.size() > 4) && (mRoutePointsArray.get(3).getFullName().length() > 0)) {
                countStops = countStops+1;
                stop3 = mRoutePointsArray.get(3).getFullName();
                stop3Lat = mRoutePointsArray.get(3).getLat();
                stop3Lon = mRoutePointsArray.get(3).getLon();
            } else {
                stop3= "";
            }

            if (mSelectedUpCostID>0) {
                if (orderParams.length()>0) {
                    orderParams = orderParams+";"+mSelectedUpCostID.toString();
                } else {
                    orderParams = mSelectedUpCostID.toString();
                }
            }

            if (mSelectedDeliveryID>0) {
                if (orderParams.length()>0) {
                    orderParams = orderParams+";"+mSelectedDeliveryID.toString();
                } else {
                    orderParams = mSelectedDeliveryID.toString();
                }
            }

            Integer savedMyTemplateFlag = sPref.getInt(MY_ORDER_TEMPLATE, 0);
            if ((fromLat+fromLon+stop1Lat+stop1Lon+stop2Lat+stop2Lon+stop3Lat+stop3Lon+toLat+toLon)>0) {savedMyTemplateFlag = 1;}
            final Integer finalSavedMyTemplate = savedMyTemplateFlag;

            final String addres_url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/CreateOrderUnion.php?phone=" + mPhone + "&order_params=" + orderParams + "&total_cost=" + costOrder.toString();

            final String resMsg; Integer resRes = 0; Integer resSum = 0; Integer resSumSkidka = 0; Integer orderIdRes = 0;
            URLConnection c = null;
            try {
                String addresUrlParam = addres_url;
                if (countStops>0) {
                    addresUrlParam = addresUrlParam + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&address=" + URLEncoder.encode(fromAddress, "UTF-8") + "&addressdest=" + URLEncoder.encode(toAddress, "UTF-8") + "&customer=" + URLEncoder.encode(mName, "UTF-8") + "&stop1=" + URLEncoder.encode(stop1, "UTF-8") + "&stop2=" + URLEncoder.encode(stop2, "UTF-8") + "&stop3=" + URLEncoder.encode(stop3, "UTF-8") + "&idtoken=" + mSelectedTokenID.toString();
                } else {
                    addresUrlParam = addresUrlParam + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&address=" + URLEncoder.encode(fromAddress, "UTF-8") + "&addressdest=" + URLEncoder.encode(toAddress, "UTF-8") + "&customer=" + URLEncoder.encode(mName, "UTF-8") + "&idtoken=" + mSelectedTokenID.toString();
                }
                String paramCoord = "&address_lat=" + fromLat + "&address_lon=" + fromLon + "&stop_1_lat=" + stop1Lat + "&stop_1_lon=" + stop1Lon + "&stop_2_lat=" + stop2Lat + "&stop_2_lon=" + stop2Lon + "&stop_3_lat=" + stop3Lat + "&stop_3_lon=" + stop3Lon + "&address_dest_lat=" + toLat + "&address_dest_lon=" + toLon;

                String addr = addresUrlParam+paramCoord;

                if (setDate==1) {
                    String year = (String.valueOf(myYear));
                    String month = String.valueOf(myMonth);
                    String day = String.valueOf(myDay);
                    if (myMonth<10) {month = "0"+String.valueOf(myMonth);}
                    if (myDay<10) {day = "0"+String.valueOf(myDay);}

                    String hour = String.valueOf(myHour);
                    String minute = String.valueOf(myMinute);
                    if (myHour<10) {hour = "0"+String.valueOf(myHour);}
                    if (myMinute<10) {minute = "0"+String.valueOf(myMinute);}
                    String second = "00";

                    addr =addr+"&source_time="+(year+month+day+hour+minute+second).toString();
                }
                String addressUTF = addr;
                URL u = new URL(addressUTF);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject Params = data.getJSONObject(0);
                final Integer finalResCode = Params.getInt("code");

                resMsg = ""; resRes = 0; resSum = 0; resSumSkidka = 0;
                String finalResMsg = resMsg;

                for (int i = 1; i < data.length(); ++i) {
                    Params = data.getJSONObject(i);
                    switch (i) {
                        case 1:
                            orderIdRes = Params.getInt("idorder");
                            break;
                        case 2:
                            finalResMsg = Params.getString("message");
                            break;
                    }
                }

                final String fStr=finalResMsg;
                if (finalResCode == 0) {
                    if (costOrder == 0) {
                        finalResMsg =  "Ваш заказ принят. Стоимость подскажет водитель. "+fStr;
                    } else {
                        finalResMsg =  "Ваш заказ принят. Стоимость ≈ "+costOrder.toString()+" тг. "+fStr;
                    }
                    mIDOrder = orderIdRes;
                } else {
                    finalResMsg =  "Ваш заказ не может быть принят. "+fStr;
                }
                final String finalResult = finalResMsg;

                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        if (finalResCode == 0) {
                            costOrderTemp = costOrder;
                            if (finalSavedMyTemplate == 0) {
                                clearForm();
                                openOrder();
                            } else {
                                clearForm();
                                openOrder();
                            }
                        } else {
                            showWarningDialog(finalResult, getResources().getString(R.string.ERROR));
                        }
                    }
                });



            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        showToast("Ошибка оформления заказа", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

                e.printStackTrace();
            }

        }
    };

    Runnable runCreateOrderShortCut = new Runnable() {
        public void run() {

            String fromAddress, toAddress, stop1, stop2, stop3, orderParams, comment;

            fromAddress = myOrderTemplate.getAddress();
            stop1 = myOrderTemplate.getStop1();
            stop2 = myOrderTemplate.getStop2();
            stop3 = myOrderTemplate.getStop3();
            toAddress = myOrderTemplate.getAddressdest();

            Integer selectedTokenID = -1;

            orderParams = myOrderTemplate.getOrderParams();
            comment =myOrderTemplate.getComment();


            final String addres_url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/CreateOrderUnion.php?phone=" + mPhone + "&order_params=" + orderParams + "&total_cost=" + costOrder;

            Integer countData = 999; Integer orderIdRes = 0; final String resMsg; Integer resRes = 0; Integer resSum = 0; Integer resSumSkidka = 0;
            URLConnection c = null;
            try {
                String addresUrlParam = addres_url;

                addresUrlParam = addresUrlParam + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&address=" + URLEncoder.encode(fromAddress, "UTF-8") + "&addressdest=" + URLEncoder.encode(toAddress, "UTF-8") + "&customer=" + URLEncoder.encode(mName, "UTF-8") + "&idtoken=" + selectedTokenID.toString();

                String paramCoord = "&source_lat="+fromLat_SC+"&source_lon="+fromLon_SC;

                String addr = addresUrlParam+paramCoord;

                URL u = new URL(addr);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject Params = data.getJSONObject(0);
                countData = Params.getInt("code");

                resMsg = ""; resRes = 0; resSum = 0; resSumSkidka = 0;
                String finalResMsg = resMsg;

                for (int i = 1; i < data.length(); ++i) {
                    Params = data.getJSONObject(i);
                    switch (i) {
                        case 1:
                            orderIdRes = Params.getInt("idorder");
                            break;
                        case 2:
                            finalResMsg = Params.getString("message");
                            break;
                    }
                }

                final String fStr=finalResMsg;
                final String finalResult;
                if (countData == 0) {
                    if (costOrder == 0) {
                        finalResult =  "Ваш заказ принят. Стоимость подскажет водитель. "+fStr;
                    } else {
                        finalResult =  "Ваш заказ принят. Стоимость ≈ "+costOrder.toString()+" тг. "+fStr;
                    }
                } else {
                    finalResult =  "Ваш заказ не может быть принят. "+fStr;
                }

                h.post(new Runnable() {
                    public void run() {
                        showToast(finalResult, mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });



            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        showToast("Ошибка оформления заказа: "+e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });

                e.printStackTrace();
            }

        }
    };

    Runnable runSaveTemplateOrder = new Runnable() {
        public void run() {
            h.post(new Runnable() {
                public void run() {
                    pbHomeActivity.setVisibility(View.VISIBLE);
                }
            });

            String fromAddress, toAddress, stop1, stop2, stop3, orderParams, comment;
            Integer countStops = 0;

            fromAddress = mRoutePointsArray.get(0).getFullAddress();
            toAddress = mRoutePointsArray.get(mRoutePointsArray.size()-1).getFullAddress();
            stop1 = "";
            stop2 = "";
            stop3 = "";


            orderParams = mSelectedOrderAttributesID;
            Integer upcostID = mSelectedUpCostID;
            comment =tvNote.getText().toString();

            if (fromAddress.isEmpty() | toAddress.isEmpty()) {
                return;
            }


            if ((mRoutePointsArray.size() > 2) && (mRoutePointsArray.get(1).getFullAddress().length() > 0)) {
                countStops = countStops+1;
                stop1 = mRoutePointsArray.get(1).getFullAddress();
            } else {
                stop1= "";
            }

            if ((mRoutePointsArray.size() > 3) && (mRoutePointsArray.get(2).getFullAddress().length() > 0)) { countStops = countStops+1;
                stop2 = mRoutePointsArray.get(2).getFullAddress();
            } else {
                stop2= "";
            }


            if ((mRoutePointsArray.size() > 4) && (mRoutePointsArray.get(3).getFullAddress().length() > 0)) {
                countStops = countStops+1;
                stop3 = mRoutePointsArray.get(3).getFullAddress();
            } else {
                stop3= "";
            }

            final String addres_url = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/SaveOrderTemplate.php?name_template="+URLEncoder.encode(String.valueOf(templateName))+"&phone=" + mPhone + "&order_params=" + orderParams + "&total_cost=" + costOrder;

            final String resMsg; Integer resRes = 0; Integer resSum = 0; Integer resSumSkidka = 0; Integer finalSavedID = 0;
            URLConnection c = null;
            try {

                String addresUrlParam = addres_url;

                addresUrlParam = addresUrlParam + "&comment=" + URLEncoder.encode(comment, "UTF-8") + "&address=" + URLEncoder.encode(fromAddress, "UTF-8") + "&addressdest=" + URLEncoder.encode(toAddress, "UTF-8") + "&customer=" + URLEncoder.encode(mName, "UTF-8") + "&stop1=" + URLEncoder.encode(stop1, "UTF-8") + "&stop2=" + URLEncoder.encode(stop2, "UTF-8") + "&stop3=" + URLEncoder.encode(stop3, "UTF-8");


                String addr = addresUrlParam;

                URL u = new URL(addr);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject Params = data.getJSONObject(0);
                final Integer finalResCode = Params.getInt("code");

                resMsg = ""; resRes = 0; resSum = 0; resSumSkidka = 0;
                String finalResMsg = resMsg;
                finalSavedID = 0;

                for (int i = 1; i < data.length(); ++i) {
                    Params = data.getJSONObject(i);
                    switch (i) {
                        case 1:
                            finalSavedID = Params.getInt("id");
                            break;
                        case 2:
                            finalResMsg = Params.getString("message");
                            break;
                    }
                }

                final String fStr=finalResMsg;

                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        showToast(fStr, mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                            if (needClearForm) {
                                clearForm();
                                openOrder();
                            }
                    }
                });

            } catch (Exception e) {
                h.post(new Runnable() {
                    public void run() {
                        pbHomeActivity.setVisibility(View.GONE);
                        showToast("Ошибка сохранения", mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                        if (needClearForm) {
                            clearForm();
                            openOrder();
                        }
                    }
                });

                e.printStackTrace();
            }

        }
    };

    Runnable getTooltips = new Runnable() {
        public void run() {
            final String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetTooltips.php";

            String title = ""; String type = ""; Integer show = 0;String nextShow = "";
            Integer countTooltips = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countTooltips = entity.getInt("count");


                tooltipsArray = new ArrayList<cTooltips>();
                if (countTooltips>0) {
                    entity = data.getJSONObject(1);
                    JSONArray tooltips = entity.getJSONArray("tooltips");
                    for (int i = 0; i < tooltips.length(); ++i) {
                        JSONObject rec = tooltips.getJSONObject(i);
                        title = rec.getString("title");
                        type = rec.getString("type");
                        show = rec.getInt("show");
                        nextShow = rec.getString("next_show");
                        cTooltips mTooltips = new cTooltips(title, type,show,nextShow);
                        tooltipsArray.add(mTooltips);
                    }
                    h.post(new Runnable() {
                        public void run() {
                        }
                    });

                } else {
                    h.post(new Runnable() {
                               public void run()
                               {
                                   tooltipsArray = new ArrayList<cTooltips>();
                               }
                           });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run()
                           {
                               tooltipsArray = new ArrayList<cTooltips>();
                           }
                       });
                e.printStackTrace();
            }
        }
    };


    Runnable getTemplates = new Runnable() {
        public void run() {
            final String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetOrderTemplates.php?phone="+mPhone;

            String template = ""; String description = ""; Integer id = 0;
            Integer countTemplates = 999;
            Integer res = 0;
            URLConnection c = null;
            try {
                URL u = new URL(urldata);
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject entity = data.getJSONObject(0);
                countTemplates = entity.getInt("count");


                ordersTemplatesArray = new ArrayList<cOrderTemplate>();
                if (countTemplates>0) {
                    entity = data.getJSONObject(1);
                    JSONArray templates = entity.getJSONArray("templates");
                    for (int i = 0; i < templates.length(); ++i) {
                        JSONObject rec = templates.getJSONObject(i);
                        template = rec.getString("template");
                        id = rec.getInt("id");
                        description = rec.getString("description");
                        cOrderTemplate mOrderTemplate = new cOrderTemplate(id, template, description);
                        ordersTemplatesArray.add(mOrderTemplate);
                    }
                    h.post(new Runnable() {
                        public void run() {
                            addOrdersTemplates(ordersTemplatesArray);
                        }
                    });

                } else {
                    h.post(new Runnable() {
                               public void run()
                               {
                                   ordersTemplatesArray = new ArrayList<cOrderTemplate>();
                                   addOrdersTemplates(ordersTemplatesArray);
                               }
                           });
                }
            } catch (Exception e) {
                h.post(new Runnable() {
                           public void run()
                           {
                               ordersTemplatesArray = new ArrayList<cOrderTemplate>();
                               addOrdersTemplates(ordersTemplatesArray);
                           }
                       });
                e.printStackTrace();
            }
        }
    };

    Runnable checkUser = new Runnable() {
        public void run() {
            if (mName.isEmpty() | mPhone.isEmpty()) {return;}
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/CheckUser.php?phone_number="+mPhone+"&name=";
            URLConnection c = null;
            try {
                URL u = new URL(urldata+URLEncoder.encode(mName, "UTF-8"));
                c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                in.readLine();
            } catch (Exception ere) {
                ere.printStackTrace();
            }
        }
    };

    Runnable getCurrentOrdersInfo = new Runnable() {
        public void run() {
            Integer countData = 0; Integer resCode = 0; Integer idOrder = 0;
            String urldata = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/getCurrentOrdersInfo.php?phone_number="+mPhone;
            try {
                URL u = new URL(urldata);
                URLConnection c = u.openConnection();
                BufferedReader in = new BufferedReader( new InputStreamReader(c.getInputStream()) );
                String line = in.readLine();
                JSONObject dataJsonObj = new JSONObject(line);
                JSONArray data = dataJsonObj.getJSONArray("data");

                JSONObject params = data.getJSONObject(0);
                final Integer finalResCode = params.getInt("count");

                mIDOrder = 0;
                if (finalResCode == 1) {
                    JSONObject dat = data.getJSONObject(1);
                    JSONArray orders = dat.getJSONArray("orders");
                    for (int i = 0; i < orders.length(); ++i) {
                        JSONObject rec = orders.getJSONObject(i);
                        idOrder = rec.getInt("id_order");
                        mIDOrder = idOrder;

                    }
                }

                h.post(new Runnable() {
                    public void run() {
                        if (finalResCode > 0 ) {
                            openOrder();
                        }}
                });

            } catch (NullPointerException e) {
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
