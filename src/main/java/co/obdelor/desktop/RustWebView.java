package co.obdelor.desktop;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebView;

/** The page's WebView. */
public class RustWebView extends WebView {
    public RustWebView(Context context) {
        super(context);
    }

    /** scheme://host[:port] of the main frame's current URL, or null before anything loaded. */
    public String getMainFrameOrigin() {
        String url = getUrl();
        if (url == null) return null;
        Uri uri = Uri.parse(url);
        return uri.getScheme() + "://" + uri.getHost() + (uri.getPort() == -1 ? "" : ":" + uri.getPort());
    }
}
