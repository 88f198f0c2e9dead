// Stand-in for the China Merchants Bank keyboard SDK class cmb.pb.util.CMBKeyboardFunc (the SDK is
// not served by any registry).
package cmb.pb.util;

import android.app.Activity;
import android.webkit.WebView;

/**
 * Handles the bank's secure-keyboard calls made by its web pages.
 */
public class CMBKeyboardFunc {

    private final Activity activity;

    public CMBKeyboardFunc(Activity activity) {
        this.activity = activity;
    }

    /** Whether the URL was a keyboard call and has been handled. No call is handled here. */
    public boolean HandleUrlCall(WebView webView, String url) {
        return false;
    }
}
