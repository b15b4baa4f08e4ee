/*
 * Covers the main activity's start sequence: a network check, contact with the server, a location
 * step with permission, GPS and geocoder, and finally the board home built from profile, place and
 * fix. It checks the defaults sent to the server on the way and the dark mode pages. It also
 * checks each branch that leaves the straight path: no network, an unreachable or silent server, a
 * missing place name, a permission that is requested or has a rationale due, and GPS off or
 * switched during use.
 */
package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MainActivityStartTest {

    private static String home(MainActivity main) {
        // Board home without place or fix: the saved profile after the ?. Tests append &place,
        // &lat,lng and &v=Pro2 as each case needs.
        return "http://dep.example/bhf/?" + main.loadPreferences("profil", "-1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startLoadsTheBoardHomeWithPlaceAndFix() throws Exception {
        MainActivity main = Host.startBoard();
        String profil = main.loadPreferences("profil", "-1");
        // With nothing saved, the start creates a profile of at least five characters.
        assertTrue(profil.length() >= 5);
        assertEquals("0", main.loadPreferences("type", "-1"));
        assertEquals("20", main.loadPreferences("connections", "-1"));
        List<String> loads = Host.loads(main);
        // Exact load order: the loading page, then the type, rows and countdown settings sent to
        // the server, then home with place Köln and fix 50.94,6.96.
        assertEquals(List.of("file:///android_asset/loadinggif.html",
                "http://dep.example/bhf/pro/zugtyp.php?profil=" + profil + "&zugtyp=0",
                "http://dep.example/bhf/pro/zeilen.php?profil=" + profil + "&zeilen=20",
                "http://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=0",
                home(main) + "&Köln&50.94,6.96&v=Pro2"), loads);
        assertEquals("Der Standort wird ermittelt ...", Host.message(Host.dialog()));
        // The location dialog has been dismissed by the time the board is loaded.
        assertFalse(Host.dialog().isShowing());
        assertTrue(shadowOf(main.myWebView).getJavascriptInterface("JSReceiver") instanceof JavaScriptReceiver);
    }

    @Test
    public void aSavedProfileIsKept() throws Exception {
        // A saved profile and type are reused rather than replaced; type 2 is sent as zugtyp=2.
        new HelperClass().writePreferences("profil", "1234567", Host.app());
        new HelperClass().writePreferences("type", "2", Host.app());
        MainActivity main = Host.startBoard();
        assertEquals("http://dep.example/bhf/?1234567&Köln&50.94,6.96&v=Pro2", Host.lastLoad(main));
        assertTrue(Host.loads(main).contains("http://dep.example/bhf/pro/zugtyp.php?profil=1234567&zugtyp=2"));
    }

    @Test
    @Config(qualifiers = "+night")
    public void darkModeShowsDarkPagesAndButton() throws Exception {
        MainActivity main = Host.startBoard();
        // Night mode picks the dark loading page, appends &darkmode after v=Pro2, and uses the
        // dark menu icon and a black background, also for the help page.
        assertEquals("file:///android_asset/loadinggifb.html", Host.loads(main).get(0));
        assertTrue(Host.lastLoad(main).endsWith("&v=Pro2&darkmode"));
        assertEquals(R.drawable.ic_menue_darkmode,
                shadowOf(main.findViewById(R.id.imageButton2).getBackground()).getCreatedFromResId());
        assertEquals(Color.BLACK, ((ColorDrawable) main.findViewById(R.id.activity_main).getBackground()).getColor());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_MENU, null);
        main.findViewById(R.id.textView4).performClick();
        assertEquals(home(main).replace("?", "hilfe.php?") + "&v=Pro2&darkmode", Host.lastLoad(main));
    }

    @Test
    public void noNetworkAsksToRetryOrClose() throws Exception {
        Host.useServer();
        // No network: the first dialog offers retry and close. Retry with the network back moves
        // on to the location dialog.
        Host.connectNetworkOff();
        MainActivity main = Host.launch();
        AlertDialog dialog = Host.dialog();
        assertEquals("Es konnte keine Internetverbindung hergestellt werden.", Host.message(dialog));
        Host.connectNetwork();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The location step shows a new dialog object, so the wait compares identity with the
        // first one.
        Host.idleUntil("the location step", () -> Host.dialog() != dialog);
        assertEquals("Der Standort wird ermittelt ...", Host.message(Host.dialog()));

        Host.connectNetworkOff();
        MainActivity again = Host.launch();
        assertTrue(Host.exits(() -> {
            Host.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            idle();
        }));
        assertTrue(Host.loads(again).contains("https://dep.example/bhf/nopen.php"));
    }

    private static AlertDialog serverDialogOf(MainActivity main) throws Exception {
        Host.idleUntil("the server dialog", () -> Host.dialog() != null);
        // A server problem hides the WebView and shows the apology dialog; its positive button
        // quits and its negative button retries.
        assertTrue(Host.message(Host.dialog()).startsWith("Entschuldigung. Aktuell gibt es Probleme"));
        assertEquals(View.GONE, main.myWebView.getVisibility());
        return Host.dialog();
    }

    private static void retryOnceTheServerAnswers(AlertDialog dialog) throws Exception {
        Host.useServer();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idleUntil("the location step", () -> Host.dialog() != dialog);
        assertEquals("Der Standort wird ermittelt ...", Host.message(Host.dialog()));
    }

    @Test
    public void unreachableServerOffersRetryAndExit() throws Exception {
        Host.connectNetwork();
        // Binding a port and closing it at once gives a port that nothing listens on, so proxied
        // requests are refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            Host.useProxyPort(closed.getLocalPort());
        }
        MainActivity quit = Host.launch();
        serverDialogOf(quit).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(quit.isFinishing());

        // A fresh launch hits the same dead port. Retry works after useServer points the proxy
        // back at the working server.
        retryOnceTheServerAnswers(serverDialogOf(Host.launch()));
    }

    @Test
    public void silentServerTimesOutAfter13SecondsAndRetryWorksOnceItAnswers() throws Exception {
        Host.connectNetwork();
        // This socket stays open and accepts connections in its backlog but never answers, so
        // requests hang until the app's own timeout.
        try (ServerSocket silent = new ServerSocket(0)) {
            Host.useProxyPort(silent.getLocalPort());
            MainActivity main = Host.launch();
            // Nothing at 12 seconds and the dialog at 13: the timeout follows the main looper's
            // clock, which idleFor advances.
            shadowOf(Looper.getMainLooper()).idleFor(12, TimeUnit.SECONDS);
            assertEquals(null, Host.dialog());
            shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
            AlertDialog dialog = serverDialogOf(main);
            // The activity's timeout flag is set once the 13 seconds have passed.
            assertTrue(main.timeout);
            retryOnceTheServerAnswers(dialog);
        }
    }

    @Test
    public void aPlaceWithoutNameStillLoadsTheBoard() throws Exception {
        // A null place name from the geocoder drops the place segment, leaving
        // home&lat,lng&v=Pro2.
        MainActivity main = Host.startBoard(null, 50.94, 6.96, started -> {
        });
        assertEquals(home(main) + "&50.94,6.96&v=Pro2", Host.lastLoad(main));
    }

    @Test
    public void permissionIsAskedAndTheFixUsedOnceGranted() throws Exception {
        Host.useServer();
        Host.connectNetwork();
        Host.placeName("Bonn");
        MainActivity main = Host.launch();
        // Without the permission the app requests it. The grant is simulated and passed back
        // through onRequestPermissionsResult before the fix arrives.
        Host.idleUntil("the permission request", () -> shadowOf(main).getLastRequestedPermission() != null);
        Host.grantLocation();
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        Host.giveFix(50.73, 7.1);
        assertEquals(home(main) + "&Bonn&50.73,7.1&v=Pro2", Host.lastLoad(main));
    }

    @Test
    public void rationaleGoesOnWithoutLocation() throws Exception {
        Host.useServer();
        Host.connectNetwork();
        // With a rationale due, the app skips location and loads home without place or fix.
        shadowOf(Host.app().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION, true);
        MainActivity main = Host.launch();
        Host.idleUntil("the board home", () -> Host.lastLoad(main).endsWith("&v=Pro2"));
        assertEquals(home(main) + "&v=Pro2", Host.lastLoad(main));
    }

    @Test
    public void continueWithoutGps() throws Exception {
        Host.useServer();
        Host.connectNetwork();
        Host.grantLocation();
        MainActivity main = Host.launch();
        // With no fix given, the location dialog's positive button goes on without GPS.
        Host.idleUntil("the location step", () -> Host.dialog() != null);
        Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(home(main) + "&v=Pro2", Host.lastLoad(main));
    }

    @Test
    public void gpsOffGoesStraightToTheBoard() throws Exception {
        // With GPS disabled there is no location dialog at all, and home loads without place or
        // fix.
        shadowOf(Host.app().getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        Host.useServer();
        Host.connectNetwork();
        MainActivity main = Host.launch();
        Host.idleUntil("the board home", () -> Host.lastLoad(main).endsWith("&v=Pro2"));
        assertEquals(home(main) + "&v=Pro2", Host.lastLoad(main));
        assertEquals(null, Host.dialog());
    }

    @Test
    public void gpsSwitchStartsAgainFromTheNetworkCheck() throws Exception {
        MainActivity main = Host.startBoard();
        main.setupMenu(null);
        Host.placeName("Bonn");
        // The providers-changed broadcast closes the menu, loads open.php once and waits for a new
        // fix, as a fresh start does.
        Host.switchGps();
        assertEquals(View.GONE, main.findViewById(R.id.meinMenu).getVisibility());
        assertEquals(1, Collections.frequency(Host.loads(main), "http://dep.example/bhf/open.php"));
        Host.giveFix(50.73, 7.1);
        assertEquals(home(main) + "&Bonn&50.73,7.1&v=Pro2", Host.lastLoad(main));
    }
}
