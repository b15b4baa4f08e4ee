/*
 * Reads, writes and removes string values in the app's private shared-preferences file, the same
 * file EXPORTPROFIL reads the profile from. Reading and writing each come as an Activity overload
 * and a Context overload with the same body. Each call opens the preferences anew, so the class
 * holds no state of its own.
 */
package de.telvarex.bahnhoftafel;

import static android.content.ContentValues.TAG;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class HelperClass {
    public String loadPreferences(String key ,String defaultvalue, Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("bahnhoftafel_PreferenceFile",
                Context.MODE_PRIVATE);
        // Returns defaultvalue when the key is absent; a key holding a non-string value makes
        // getString throw ClassCastException.
        return settings.getString(key, defaultvalue);

    }

    public String loadPreferences(String key ,String defaultvalue, Context context) {
        SharedPreferences settings = context.getSharedPreferences("bahnhoftafel_PreferenceFile",
                Context.MODE_PRIVATE);
        return settings.getString(key, defaultvalue);

    }


    public void writePreferences(String key , String value , Activity activity) {
        SharedPreferences settings = activity.getSharedPreferences("bahnhoftafel_PreferenceFile", // Name der Preferences
                Context.MODE_PRIVATE); // Modus
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            // commit writes to disk before returning, which blocks the caller; any exception is
            // logged and swallowed, so the caller gets no signal of a failed save.
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "FEhler bei Preferences speichern" + e.getCause());
            e.printStackTrace();
        }
    }

    public void writePreferences(String key , String value , Context context) {
        SharedPreferences settings = context.getSharedPreferences("bahnhoftafel_PreferenceFile", // Name der Preferences
                Context.MODE_PRIVATE); // Modus
        try {
            SharedPreferences.Editor editor = settings.edit();
            editor.putString(key, value);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "FEhler bei Preferences speichern" + e.getCause());
            e.printStackTrace();
        }
    }

    public void deletePreferences(String key , Context activity) {
        SharedPreferences settings = activity.getSharedPreferences("bahnhoftafel_PreferenceFile", // Name der Preferences
                Context.MODE_PRIVATE); // Modus
        try {
            SharedPreferences.Editor editor = settings.edit();
            // Removing a key that is absent leaves the file unchanged; a later loadPreferences for
            // that key then returns its default.
            editor.remove(key);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, "FEhler bei Preferences löschen" + e.getCause());
            e.printStackTrace();
        }
    }
}
