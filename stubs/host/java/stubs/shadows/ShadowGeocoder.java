// Stand-in for the device's geocoding backend: the nearest places with a street in the stand-in server's data
// (stubs/server/server-data.txt, [places]), each as one address line "street house, city".
package stubs.shadows;

import static java.nio.charset.StandardCharsets.UTF_8;

import android.location.Address;
import android.location.Geocoder;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(Geocoder.class)
public class ShadowGeocoder {

    /**
     * Latitude and longitude are not range-checked here, unlike Android's Geocoder, which throws
     * IllegalArgumentException outside ±90 and ±180.
     */
    @Implementation
    protected List<Address> getFromLocation(double lat, double lon, int max) {
        Map<String, String> cities = new HashMap<>();
        List<String[]> places = new ArrayList<>();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ShadowGeocoder.class.getResourceAsStream("/stubs/server/server-data.txt"), UTF_8))) {
            String section = "";
            for (String line; (line = in.readLine()) != null; ) {
                String[] r = line.split("\\|", -1);
                if (line.startsWith("#")) continue;
                if (line.startsWith("[")) section = line;
                else if (section.equals("[cities]") && r.length > 1) cities.put(r[0], r[1]);
                else if (section.equals("[places]") && r.length > 8 && !r[3].isEmpty()) places.add(r);
            }
        } catch (Exception e) {
            // A read failure comes out unchecked here, whereas Android's Geocoder throws
            // IOException when its backend fails.
            throw new IllegalStateException(e);
        }
        double k = Math.cos(Math.toRadians(lat));
        return places.stream()
                .sorted(Comparator.comparingDouble(r -> Math.pow(Double.parseDouble(r[7]) - lat, 2)
                        + Math.pow((Double.parseDouble(r[8]) - lon) * k, 2)))
                .limit(max)
                .map(r -> {
                    Address address = new Address(Locale.getDefault());
                    address.setAddressLine(0, (r[3] + " " + r[4]).trim() + ", " + cities.get(r[0]));
                    return address;
                })
                .collect(Collectors.toList());
    }
}
