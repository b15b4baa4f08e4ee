/*
 * Runs on a Handler's thread after LoadUrl sets result and parameterName, and acts on the
 * MainActivity's WebView according to which request parameterName names. An empty result only
 * triggers a reload for "zugtyp" or "zugtypcountdown" and then returns. Otherwise matching names
 * store the line count, load result as a URL (adding "&typ=cd" in countdown mode) or open the
 * share intent, while several other names are only logged. A name that matches none of these,
 * other than "nichts", has its result loaded as a URL.
 */
package de.telvarex.bahnhoftafel;

import android.util.Log;

//Definition der Runneable für Informationen die an die Activity gereicht werden
 public class LoadInformationResultRunnable extends AbstractLoadInformationResultRunnable {
    String TAG ="BAHNTAFEL";
    /**
     * Sets ma, which the WebView and preference branches below use.
     */
    public LoadInformationResultRunnable(MainActivity ma)
    {
        super();
        this.ma = ma;
       }
    /**
     * Sets donate and leaves ma unset, so every branch guarded by ma != null is skipped.
     */
    public LoadInformationResultRunnable(SendDonation sd)
        {
            super();
            this.donate = sd;
           }

    public void run() {
        Log.d(TAG, "Loadinformation Runnable" + parameterName + "result: "+result);
        // Returns after the empty-result handling, so no branch below sees an empty string.
        if(result == null || result.equals("")) {
            if (result.matches("") && ma!=null &&parameterName.matches("zugtyp")) {
                Log.d(TAG, "InformationResultRunnable + Reloading");
                ma.myWebView.reload();
            }
            else {if (result.matches("") && ma!=null && parameterName.matches("zugtypcountdown")) {
                Log.d(TAG, "InformationResultRunnable + Reloading");
                // Loading the WebView's current URL again re-requests that page, the same effect
                // the "zugtyp" branch gets from reload.
                String currentUrl =  ma.myWebView.getUrl();
                ma.myWebView.loadUrl(currentUrl);
            } else {

            }}return; }

        // Records whether any known parameter name matched, which decides the fallback at the end.
        boolean ok = false;
         if(parameterName.matches("zeilen"))
        {
            // Results of length zero or one are not stored.
            if(result.length()> 1)
            {
                ma.writePreferences("connections",result);
                ma.setLineCount(result);
            }
            Log.d(TAG,"Zeilen " + result);
             ok=true;
        }
        if(parameterName.matches("zeilensetnew"))
        {
            if(result.length()> 1)
            {
                Log.d(TAG,"InformationResultRunnable + zeilensetnew" + result);
               // In countdown mode the suffix is appended, so a result ending in "?a=1" is loaded
               // as "?a=1&typ=cd".
               if(ma.countdown)
                {
                    result+="&typ=cd";
                }
                ma.myWebView.loadUrl(result);
            }
            Log.d(TAG,"Zeilen " + result);
            ok=true;
        }
        if(parameterName.matches("zugtyp"))
        {
                Log.d(TAG,"InformationResultRunnable + traintype" + result);
             //Verbindung mit Countdown? Wenn ja, typ an URL hängen
            try{
                Log.d(TAG,"TRaintype in Inforesult"+ma.countdown +" Ankunft? " + result.contains("style=an"));
                // A result containing "style=an" does not get the countdown suffix, even in
                // countdown mode.
                if(ma.countdown && !result.contains("style=an")){
                 result +="&typ=cd";
             }
                ma.myWebView.loadUrl(result);
            }
            catch (Exception e){Log.e(TAG,e.getMessage());}
        ok = true;
        }

        if(parameterName.matches("teilen"))
        {
                 ma.callShareIntent(result);
            ok = true;
        }
        //Vorlist ruft die Liste der Bahnhöfe ab
        if(parameterName.matches("bahnhofliste"))
        {
            Log.d(TAG,"Parameter Bahnhofliste");
            if(result.length()> 1) {
                Log.d("WidgetConfig","LoadInformationResultRunnable + result"+result);
            }
            Log.d(TAG,"Zeilen " + result);
            ok=true;
        }
        if(parameterName.matches("irisurl"))
        {
            Log.d(TAG,"Parameter Irisurl");
            if(result.length()> 1) {
            }
            Log.d(TAG,"Zeilen " + result);
            ok=true;
        }
        if(parameterName.matches("latlng"))
        {
            Log.d(TAG,"Parameter latlng");
            if(result.length()> 1) {
            }
            Log.d(TAG,"Zeilen " + result);
            ok=true;
        }
        if(parameterName.matches("verkehrsliste"))
        {
            Log.d(TAG,"Parameter verkehrsliste");
            if(result.length()> 1) {
            }
            Log.d(TAG,"Zeilen " + result);
            ok=true;
        }
        try {
            // Fallback for unmatched names: the result itself is taken as a URL to load, and a
            // NullPointerException here is ignored.
            if (ok == false && ma != null && !parameterName.matches("nichts")) {
                Log.d(TAG, "InformationResultRunnable + nichts" + result);
                ma.myWebView.loadUrl(result);
            }
        }
        catch(NullPointerException npe){}
    }
}
