/*
 * Wraps Geocoder and LocationManager for an activity. getCity reverse-geocodes a location to the
 * name of its locality and returns "-1" when that fails. getLocation asks for one location update
 * and, when it arrives, stores the location and the activity in a LocationRunnable and posts it to
 * the caller's Handler.
 */
package de.telvarex.bahnhoftafel;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import java.io.IOException;
import java.util.List;

public class LocationHelper {

    private Activity activity;
    private String TAG = "BAHNTAFEL";
    LocationHelper(Activity act){
        activity = act;
    }

    /**
     * Returns "-1" when the coordinates could not be read, when no address comes back, or when the
     * locality is null or empty. An IOException from the Geocoder leaves list null, so list.size()
     * throws, the catch leaves city empty, and the result is "-1".
     */
    public String getCity(final Location location){
        final Geocoder geocoder = new Geocoder(activity.getApplicationContext());
        Log.d(TAG, "GETCITY");
        String latlng ="";
        List<Address> list = null;
            try {
                latlng = String.valueOf(location.getLatitude()) + "," + String.valueOf(location.getLongitude());
                list = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
            } catch (IOException e) {
                Log.e(TAG, "Fehler: Ermittlung der Adresse nicht möglich");
            }
            // latlng is built before geocoding, so it is empty only if reading the coordinates
            // failed.
            if (latlng.matches("")) {
                return "-1";
            }

            String city ="";
            try {
                if (list.size() > 0) {
                    city = list.get(0).getLocality();
                }
            }

            catch (NullPointerException e) {
                Log.e(TAG, "Error retrievieng city");
            }
            if(city==null || city.matches(""))
            {
            return "-1";
            }
            return city;
    }
    /**
     * Posts only when the GPS provider is enabled and fine-location permission is granted;
     * otherwise it returns without any callback. The criteria ask for coarse accuracy.
     */
    public void getLocation(Handler callbackHandler, LocationRunnable sRunnable){

        Log.d(TAG, "GETCITY");
        final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        if(locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)){
            try{
                LocationListener locationListener;
                if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_COARSE);
                    locationListener = new LocationListener() {
                        @Override
                        public void onLocationChanged(final Location location) {
                            // Removing the listener on the first fix keeps this to one delivery.
                            locationManager.removeUpdates(this);
                            sRunnable.setLocation(location);
                            sRunnable.setActivity(activity);
                            callbackHandler.post(sRunnable);
                        }

                        @Override
                        public void onStatusChanged(String s, int i, Bundle bundle) {
                        }

                        @Override
                        public void onProviderEnabled(String s) {
                        }

                        @Override
                        public void onProviderDisabled(String s) {
                        }
                    };
                    // A null looper delivers the callback on the calling thread's looper, so the
                    // caller needs one.
                    locationManager.requestSingleUpdate(criteria, locationListener, null);
                }

            }
            catch(Exception e)
            {
                // Any failure while requesting the update is only logged, and no callback follows.
                Log.e(TAG,String.valueOf(e.getMessage()));
                e.printStackTrace();
            }
        }
    }

}
