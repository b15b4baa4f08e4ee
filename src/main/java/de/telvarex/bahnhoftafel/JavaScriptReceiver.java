/*
 * Gives a WebView page one JavaScript-callable method that forwards to
 * MainActivity.showSpendenDialog; the context and profile are only stored.
 */
package de.telvarex.bahnhoftafel;

import android.content.Context;
import android.webkit.JavascriptInterface;

public class JavaScriptReceiver {
    Context mContext;
    MainActivity act;
    String profil;
    JavaScriptReceiver(Context c, String inputprofil, MainActivity a) {
        mContext = c;
        profil = inputprofil;
        act= a;
    }

    @JavascriptInterface
    public void showSpendenDialog(){
        act.showSpendenDialog();
    }

}
