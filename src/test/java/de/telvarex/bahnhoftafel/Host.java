package de.telvarex.bahnhoftafel;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import java.io.IOException;
import java.security.Permission;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/** The device's part under Robolectric, for the tests and the start: network, location, geocoder, WebView, server. */
public class Host {
    private static HttpServer server;

    /** A device's WebView keeps its page address and history on javascript: loads; every page load is kept here. */
    @Implements(WebView.class)
    public static class PageWebView extends ShadowWebView {
        final List<String> loads = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            if (!url.startsWith("javascript:")) {
                loads.add(url);
                super.loadUrl(url);
                pushEntryToHistory(url);
            }
        }

        @Implementation
        @Override
        protected void clearHistory() {
            super.clearHistory();
            if (getUrl() != null) {
                pushEntryToHistory(getUrl());
            }
        }
    }

    /** The device's geocoder: it names the place set by placeName. */
    @Implements(Geocoder.class)
    public static class PlaceGeocoder {
        static List<Address> places = Collections.emptyList();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return places;
        }

        @Resetter
        public static void reset() {
            places = Collections.emptyList();
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** The server stand-in, reached as the JVM's HTTP proxy. */
    static void useServer() throws IOException {
        if (server == null) {
            server = standin.AppServerStandIn.start(0);
        }
        useProxyPort(server.getAddress().getPort());
    }

    static void useProxyPort(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    static void connectNetwork() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    static void connectNetworkOff() {
        shadowOf(app().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void grantLocation() {
        shadowOf(app()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
    }

    static void placeName(String place) {
        Address address = new Address(Locale.GERMANY);
        address.setLocality(place);
        PlaceGeocoder.places = Collections.singletonList(address);
    }

    /** Starts the launcher activity of the manifest, as Android does. */
    static MainActivity launch() throws ClassNotFoundException {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<? extends MainActivity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(MainActivity.class);
        return Robolectric.buildActivity(launcher, intent).setup().get();
    }

    /** Runs the main thread until done holds, while the app's threads and the server work. */
    static void idleUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(5);
        } while (!done.getAsBoolean());
    }

    /** Gives one GPS fix once the app asks for one. */
    static void giveFix(double latitude, double longitude) throws InterruptedException {
        LocationManager locationManager = app().getSystemService(LocationManager.class);
        idleUntil("a location request", () -> !shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        shadowOf(locationManager).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start on a device with a network, location permission and a fix at Köln: returns once the board is loaded. */
    static MainActivity startBoard() throws Exception {
        return startBoard("Köln", 50.94, 6.96, main -> {
        });
    }

    /** The app's start with a fix at the given place; afterStep sees the app after its launch, the fix and the board's load. */
    static MainActivity startBoard(String place, double latitude, double longitude, Consumer<MainActivity> afterStep) throws Exception {
        useServer();
        connectNetwork();
        grantLocation();
        placeName(place);
        MainActivity main = launch();
        afterStep.accept(main);
        giveFix(latitude, longitude);
        afterStep.accept(main);
        idleUntil("the board home", () -> lastLoad(main).equals(main.getUrl()));
        afterStep.accept(main);
        return main;
    }

    /** GPS switched on or off: the system's PROVIDERS_CHANGED broadcast. */
    static void switchGps() {
        app().sendBroadcast(new Intent(LocationManager.PROVIDERS_CHANGED_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    static List<String> loads(MainActivity main) {
        return ((PageWebView) Shadow.extract(main.findViewById(R.id.webview))).loads;
    }

    static String lastLoad(MainActivity main) {
        List<String> loads = loads(main);
        return loads.isEmpty() ? "" : loads.get(loads.size() - 1);
    }

    static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Runs what may end the process, stops System.exit (even where the app catches what stops it) and tells whether it was reached. */
    @SuppressWarnings("removal")
    static boolean exits(Runnable run) {
        boolean[] reached = {false};
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission permission) {
            }

            @Override
            public void checkExit(int status) {
                reached[0] = true;
                throw new SecurityException("System.exit(" + status + ") stopped");
            }
        });
        try {
            run.run();
        } catch (SecurityException stopped) {
            // the process would have ended here
        } finally {
            System.setSecurityManager(null);
        }
        return reached[0];
    }
}
