/*
 * Receives broadcasts and keeps a WebView passed to its constructor; onReceive tests whether the
 * intent's action matches the location-providers-changed action.
 */
package de.telvarex.bahnhoftafel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

public class BroadcastReceiverMine extends BroadcastReceiver {
    private android.webkit.WebView myWebView;

    BroadcastReceiverMine(WebView _myWebView) {
        myWebView = _myWebView;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getAction().matches("android.location.PROVIDERS_CHANGED")) {

        }

    }
}
