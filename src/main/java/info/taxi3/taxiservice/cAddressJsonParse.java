/*
 * Fetches address suggestions matching a filter string with a blocking HTTP GET to
 * getaddresses.php, so it must run off the UI thread, as it does in cAddressAdapter's filter. The
 * single-line JSON reply's addresses array is turned into cAddress objects field by field.
 */
package info.taxi3.taxiservice;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class cAddressJsonParse {

    String IP_ADDRESS, MAIN_PATH;

    public cAddressJsonParse(String IP_ADDRESS, String MAIN_PATH) {
        this.IP_ADDRESS = IP_ADDRESS;
        this.MAIN_PATH = MAIN_PATH;
    }

    public List<cAddress> getParseJsonWCF(String filter) {
        List<cAddress> addresses = new ArrayList<>();
        JSONObject dataJsonObj;
        try {
            String result = null;
            String addrservice = "http://" + IP_ADDRESS + MAIN_PATH + "/getaddresses.php?filter=";
            // The filter is URL-encoded as UTF-8, so spaces and Cyrillic letters survive the query
            // string.
            URL url = new URL(addrservice + URLEncoder.encode(filter, "UTF-8"));
            URLConnection connection = url.openConnection();
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            result = in.readLine();
            in.close();
            dataJsonObj = new JSONObject(result);
            JSONArray jAddresses = dataJsonObj.getJSONArray("addresses");
            for(int i = 0; i < jAddresses.length(); i++)
            {
                JSONObject secObj = jAddresses.getJSONObject(i);
                cAddress addrItem = new cAddress();
                // A missing key throws and ends the loop. The kind value becomes the type that
                // drives formatting.
                addrItem.setType(secObj.getString("kind"));
                addrItem.setName(secObj.getString("name"));
                addrItem.setStreet(secObj.getString("street"));
                addrItem.setHouse(secObj.getString("house"));
                addrItem.setPorch(secObj.getString("porch"));
                addrItem.setComment(secObj.getString("comment"));
                addresses.add(addrItem);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return addresses;
    }


}
