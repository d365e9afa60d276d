/*
 * Shows a list of news titles loaded from the server and, when a row is tapped, loads that item's
 * full text and shows it in a dialog. The getNews and getNew runnables run on new worker threads
 * and read one reply line over HTTP. They post every view change back through Handler h. The click
 * listener sets newsPosition before starting getNew; that index becomes the newsNum request
 * parameter and later picks the dialog title from the adapter. On failure the progress bar is
 * hidden and the exception message appears in a custom toast.
 */
package info.taxi3.taxiservice;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class aNewsActivity extends AppCompatActivity {

    cMainSettings mainSettings;

    private static final String TAG = "MyLog";

    ProgressBar pbNews;
    ListView lvNews;
    TextView toastTV;

    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread; the worker threads use it for every view update.
     */
    Handler h = new Handler();
    /**
     * Row index of the last tapped news item; written on the UI thread and read by the getNew
     * worker and by showFullNew.
     */
    Integer newsPosition = 0;
    Boolean showNews = false;

    /**
     * Backing list handed to newsAdapter; entries reach it only through the adapter in createNews.
     */
    ArrayList newsArray = new ArrayList();
    ArrayAdapter<String> newsAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        mainSettings = new cMainSettings(this);

        //получаем нужные элементы
        pbNews = (ProgressBar) findViewById(R.id.pbNews);

        lvNews = (ListView) findViewById(R.id.lvNews);

        // создаем  адаптер для списка новостей
        newsAdapter = new ArrayAdapter<String>(this, R.layout.news_item, R.id.tvNewsTitle, newsArray);

        lvNews.setAdapter(newsAdapter);

        lvNews.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Stored before the thread starts so the worker sees the tapped row; for example,
                // tapping the third title sends newsNum=2.
                newsPosition = position;
                Thread myThread = new Thread(getNew);
                myThread.start();
            }
        });

        ActionBar actionbar = getSupportActionBar();
        actionbar.setHomeButtonEnabled(true);
        actionbar.setDisplayShowCustomEnabled(true);
        actionbar.setDisplayHomeAsUpEnabled(true);

        // The title list is loaded once here; without a connection only a toast is shown and the
        // list stays empty.
        if (hasConnection(this)) {
            Thread myThread = new Thread(getNews);
            myThread.start();
        } else {
            showToast(getString(R.string.noconnection), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
        }
    }

    /**
     * Inflates the custom toast layout and maps position 0 to top and 1 to center, and duration 0
     * to short and 1 to long; any other value leaves the Toast default for that setting.
     */
    private void showToast(String string, int position, int duration) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast, null);

        Toast toast = new Toast(this);

        if (position == 0) toast.setGravity(Gravity.TOP, 0, 0);
        if (position == 1) toast.setGravity(Gravity.CENTER, 0, 0);

        if (duration == 0) toast.setDuration(Toast.LENGTH_SHORT);
        if (duration == 1) toast.setDuration(Toast.LENGTH_LONG);

        toastTV = (TextView) layout.findViewById(R.id.TV1);
        toastTV.setText(string);

        toast.setView(layout);

        toast.show();
    }

    protected void onResume() {
        super.onResume();
        // Re-read from the launching intent on each resume; defaults to false when the OPENNEWS
        // extra is absent.
        showNews = getIntent().getBooleanExtra("OPENNEWS", false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding any menu items.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Fixed variant that is always centered and long, with no position or duration arguments.
     */
    private void showToast(String string) {
        LayoutInflater inflater = getLayoutInflater();

        View layout = inflater.inflate(R.layout.toast, null);

        Toast toast = new Toast(this);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);

        toastTV = (TextView) layout.findViewById(R.id.TV1);
        toastTV.setText(string);

        toast.setView(layout);
        toast.show();
    }

    /**
     * Runs on the UI thread from getNew; the title is looked up in the adapter by newsPosition and
     * the body is the raw server line, and the OK button only closes the dialog.
     */
    private void showFullNew(String info) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setTitle(newsAdapter.getItem(newsPosition));
        dialog.setMessage(info);
        dialog.setNeutralButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        dialog.show();
    }

    /**
     * Appends each title, trimmed of surrounding whitespace, to the adapter without clearing
     * earlier entries, then refreshes the list.
     */
    private void createNews(ArrayList<String> response) {
        for (int i = 0; i < response.size(); i++) {
            newsAdapter.add(response.get(i).trim());
        }
        newsAdapter.notifyDataSetChanged();
    }

    Runnable getNews = new Runnable() {
        @Override
        public void run() {
            // показываем progress
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbNews.setVisibility(View.VISIBLE);
                }
            });

            // Host and base path come from cMainSettings.
            String data_link = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetNews.php";

            ArrayList newsList = new ArrayList();

            try {
                URL request_url = new URL(data_link);

                URLConnection connection = request_url.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // Only the first line of the reply is read, so the whole JSON object must arrive
                // on one line, shaped like {"news":[{"title":"..."},...]}.
                String lineResult = in.readLine();
                in.close();

                JSONObject jr = new JSONObject(lineResult);

                JSONArray jnews = jr.getJSONArray("news");

                // Titles are collected into a local list first so the adapter is touched only from
                // the posted UI runnable.
                for (int i = 0; i < jnews.length(); i++) {
                    JSONObject jnew = jnews.getJSONObject(i);
                    newsList.add(jnew.getString("title"));
                }
                h.post(new Runnable() {
                    @Override
                    public void run() {

                        // заполняем listview данными
                        createNews(newsList);

                        // убираем progress
                        pbNews.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                // Any failure, whether a network error or malformed JSON, hides the spinner and
                // shows the exception message.
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbNews.setVisibility(View.GONE);
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
                e.printStackTrace();
            }
        }
    };

    Runnable getNew = new Runnable() {
        @Override
        public void run() {
            // показываем progress
            h.post(new Runnable() {
                @Override
                public void run() {
                    pbNews.setVisibility(View.VISIBLE);
                }
            });

            // newsPosition is read here on the worker thread, after the click listener set it.
            String data_link = "http://" + mainSettings.IP_ADDRESS() + mainSettings.MAIN_PATH() + "/GetNew.php?newsNum=" + newsPosition;

            try {
                URL request_url = new URL(data_link);

                URLConnection connection = request_url.openConnection();

                BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                // The single reply line is shown unchanged as the dialog body; it is not parsed as
                // JSON.
                final String finalResult = in.readLine();
                in.close();

                h.post(new Runnable() {
                    @Override
                    public void run() {
                        // убираем progress
                        pbNews.setVisibility(View.GONE);

                        showFullNew(finalResult);
                    }
                });
            } catch (Exception e) {
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        pbNews.setVisibility(View.GONE);
                        showToast(e.getMessage(), mainSettings.POS_CENTER(), mainSettings.DUR_SHORT());
                    }
                });
                e.printStackTrace();
            }
        }
    };

    // если подключен к интернету
    public static boolean hasConnection(final Context context) {
        // Checks Wi-Fi, then mobile, then the active network, and returns true at the first one
        // that exists and is connected; it returns false only when all three are null or
        // disconnected.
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
}
