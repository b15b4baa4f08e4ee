/*
 * Checks how the main activity drives its WebView. It covers the back key's order of closing the
 * menu, going back in history, returning home and ending the process. It also covers links turned
 * into mail intents, in-app loads or an outside browser, and load errors that hide the page and
 * offer retry or waiting. Certificate errors end in a cancelled load whichever button is pressed.
 * Back presses run inside Host.exits, so a System.exit is caught and reported as true.
 */
package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class MainActivityPageTest {
    private static final String IRIS = "https://iris.noncd.db.de/wbt/js/index.html?bhf=KK&typ=ab&style=ab";

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static WebViewClient client(MainActivity main) {
        return shadowOf(main.myWebView).getWebViewClient();
    }

    private static boolean back(MainActivity main) {
        // True means the press reached System.exit, that is, the app would have closed; the JVM
        // keeps running either way.
        return Host.exits(() -> main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
    }

    @Test
    public void backClosesTheMenuGoesBackOrHomeAndClosesAtHome() throws Exception {
        MainActivity main = Host.startBoard();
        String home = Host.lastLoad(main);
        // A fragment link on the home page adds a history entry, so the back steps below can be
        // counted.
        client(main).shouldOverrideUrlLoading(main.myWebView, home + "#8000207");
        main.setupMenu(null);
        // The first back only closes the open menu and leaves the page; the second back returns to
        // home.
        assertFalse(back(main));
        assertEquals(View.GONE, main.findViewById(R.id.meinMenu).getVisibility());
        assertEquals(home + "#8000207", main.myWebView.getUrl());
        assertFalse(back(main));
        assertEquals(home, main.myWebView.getUrl());

        // Back from the help page loads home, and back once home is shown ends the process.
        client(main).shouldOverrideUrlLoading(main.myWebView, "http://dep.example/bhf/hilfe.php?1&v=Pro2");
        assertFalse(back(main));
        assertEquals(home, Host.lastLoad(main));
        assertTrue(back(main));
    }

    @Test
    public void backWithoutHistoryReturnsHomeFromIrisAndClosesElsewhere() throws Exception {
        MainActivity main = Host.startBoard();
        String home = Host.lastLoad(main);
        client(main).shouldOverrideUrlLoading(main.myWebView, IRIS);
        // Host's clearHistory keeps the current page as the only entry, so back has nothing to go
        // back to. From an IRIS board it then loads home; elsewhere it ends the process.
        main.myWebView.clearHistory();
        assertFalse(back(main));
        assertEquals(home, Host.lastLoad(main));

        client(main).shouldOverrideUrlLoading(main.myWebView, "http://dep.example/bhf/impressum.php");
        main.myWebView.clearHistory();
        assertTrue(back(main));
    }

    @Test
    public void linksMailLoadOrOpenTheBrowser() throws Exception {
        MainActivity main = Host.startBoard();
        WebView webView = main.myWebView;
        // mailto links are consumed and turned into ACTION_SEND with the address, the subject and
        // the percent-decoded body.
        assertTrue(client(main).shouldOverrideUrlLoading(webView, "mailto:info@dep.example?subject=Hallo&body=Gute%20Fahrt"));
        Intent mail = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("info@dep.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Hallo", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Gute Fahrt", mail.getStringExtra(Intent.EXTRA_TEXT));

        // Other links are consumed too, but loaded in the same WebView.
        assertTrue(client(main).shouldOverrideUrlLoading(webView, IRIS));
        assertEquals(IRIS, webView.getUrl());

        // A new-window request takes the anchor under the touch from the hit test and opens it in
        // an outside browser with ACTION_VIEW.
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://www.example.org/"));
        shadowOf(webView).getWebChromeClient().onCreateWindow(webView, false, true, null);
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.example.org/", browser.getDataString());
    }

    @Test
    public void loadErrorHidesThePageAndOffersToRetry() throws Exception {
        MainActivity main = Host.startBoard();
        WebView webView = main.myWebView;
        // An error for an IRIS address leaves the page visible, and so does an error for a
        // subresource outside the main frame.
        client(main).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", IRIS);
        assertEquals(View.VISIBLE, webView.getVisibility());
        WebResourceRequest image = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse("http://dep.example/bhf/bild.png"); }
            public boolean isForMainFrame() { return false; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        client(main).onReceivedError(webView, image, new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        });
        assertEquals(View.VISIBLE, webView.getVisibility());

        String failed = "http://dep.example/bhf/hilfe.php?1&v=Pro2";
        // A failed load of the app's own page hides the WebView and shows the connection dialog.
        // Retry reloads exactly the failed URL and shows the page again.
        client(main).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failed);
        assertEquals(View.GONE, webView.getVisibility());
        AlertDialog dialog = Host.dialog();
        assertEquals("Es konnte keine Internetverbindung hergestellt werden.", Host.message(dialog).trim());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(failed, Host.lastLoad(main));
        assertEquals(View.VISIBLE, webView.getVisibility());

        client(main).onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "net::ERR_NAME_NOT_RESOLVED", failed);
        // The negative button, labelled warten, dismisses the dialog.
        assertEquals("warten", Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertFalse(Host.dialog().isShowing());
    }

    @Test
    public void certificateErrorIsShownAndTheLoadCancelled() throws Exception {
        MainActivity main = Host.startBoard();
        List<String> answers = new ArrayList<>();
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answers.add("proceed");
            }

            @Override
            public void cancel() {
                answers.add("cancel");
            }
        };
        SslCertificate certificate = new SslCertificate("dep.example", "ca.example", new Date(), new Date());
        // The error type picks the message: an untrusted CA and an expired certificate start
        // differently, under the same title.
        client(main).onReceivedSslError(main.myWebView, handler, new SslError(SslError.SSL_UNTRUSTED, certificate, IRIS));
        AlertDialog dialog = Host.dialog();
        assertEquals("SSL Certificate Error", String.valueOf(shadowOf(dialog).getTitle()));
        assertTrue(Host.message(dialog).startsWith("Der Zertifizierungsstelle wird nicht vertraut. Bitte"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        client(main).onReceivedSslError(main.myWebView, handler, new SslError(SslError.SSL_EXPIRED, certificate, IRIS));
        assertTrue(Host.message(Host.dialog()).startsWith("Das Zertifikat ist abgelaufen."));
        Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        // Both the positive and the negative button end in cancel; proceed is never called.
        assertEquals(List.of("cancel", "cancel"), answers);
    }
}
