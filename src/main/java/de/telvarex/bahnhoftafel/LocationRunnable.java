/*
 * Runnable base holding a Location and an Activity, set by the setters or the public fields, for a
 * subclass's run to use.
 */
package de.telvarex.bahnhoftafel;

import android.app.Activity;
import android.location.Location;

public abstract class LocationRunnable implements Runnable {
    public Location location;
    public Activity activity;

    public void setLocation(Location _location) {
        location = _location;
    }

    public void setActivity(Activity _activity) {
        activity = _activity;
    }
}
