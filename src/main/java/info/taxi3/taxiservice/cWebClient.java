/*
 * Keeps each link a page follows inside the same WebView by loading it there and reporting it
 * handled.
 */
package info.taxi3.taxiservice;

import android.webkit.WebView;
import android.webkit.WebViewClient;

public class cWebClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) { // для открытия страницы в указанном WebView
        view.loadUrl(url);
        return true;
    }

}
