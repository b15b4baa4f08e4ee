/*
 * Fetches the first line of a URL on whatever thread runs it and, in two-URL mode, appends the
 * first line of a second URL. With a LoadInformationResultRunnable and Handler set, it stores the
 * result and parameter name in that runnable and posts it, so the result is handled on the
 * Handler's thread. The two-argument form has no callback and is used as a fire-and-forget
 * request, as the donation reports do. For the "donate" parameter the request is repeated until
 * the answer is "ok".
 */
package de.telvarex.bahnhoftafel;

import android.os.Handler;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class LoadUrl implements Runnable {
    private Handler callbackHandler;
    private String url;
    private String url2 = "http://www.server.example/bhf/zugtyp.php?";
    private String parameterName;
    private LoadInformationResultRunnable sRunnable;
    private boolean doppelUrl = false;

    public LoadUrl(String s, String param)
    {
    url = s;
    parameterName=param;
    }
    public LoadUrl(String s, String param, Handler mhandler, LoadInformationResultRunnable sRunnable)
    {
       this.url = s;
        parameterName=param;
        callbackHandler = mhandler;
        this.sRunnable = sRunnable;
        doppelUrl = false;
    }
    /**
     * The only constructor that turns on two-URL mode.
     */
    public LoadUrl(String s1, String s2, String param, Handler mhandler, LoadInformationResultRunnable sRunnable)
    {
        this.url = s1;
        this.url2 = s2;
        parameterName=param;
        callbackHandler = mhandler;
        this.sRunnable = sRunnable;
        doppelUrl = true;
    }


    public void run() {
        Log.d("BAHNTAFEL","LoadUrl startet"+url + " Parameter "+ parameterName);
        String result="";
        try {
            result = loadUrl(url).readLine();
            if(parameterName.matches("donate")){
                int zaehler = 1;
                // Retries while the answer is not "ok", with zaehler counting from 1 to 5: answers
                // "x", "x", "ok" stop after the third request, and six requests is the maximum. A
                // null line makes matches throw NullPointerException, which the catch below takes,
                // ending the retries.
                while(!result.matches("ok") && zaehler <=5){
                    result = loadUrl(url).readLine();
                    zaehler++;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        catch(NullPointerException npe)
        {
            npe.printStackTrace();
        }
        if(doppelUrl)
        {
            BufferedReader bd;
            try {
                bd = loadUrl(url2);
                String s = bd.readLine();
                // A missing second line leaves result unchanged; a null first result becomes ""
                // before the second line is appended.
                if (s != null) { result = (result == null ? "" : result) + s; }
            } catch (IOException e) {
                e.printStackTrace();
            }
            catch(NullPointerException npe)
            {
                npe.printStackTrace();
            }
        }
        // Normalizing to "" means the runnable never receives null.
        if(result==null)
        {result = "";}
            Log.d("WidgetConfig","LoadUrl Ergebnis "+ result);
        // The callback needs both sRunnable and callbackHandler; sRunnable alone set would fail at
        // post.
        if(sRunnable!=null) {
            if(result !=null)
            {
                sRunnable.setresult(result);
            }else{
                sRunnable.setresult("");
            }
            sRunnable.setparameterName(parameterName);
            callbackHandler.post(sRunnable);
        }
    }

        /**
         * Each failing step is only logged and leaves its variable null, so a bad URL or
         * connection ends in a NullPointerException at the next step. The caller, run, catches it.
         */
        private BufferedReader loadUrl (String s) {
            URL address = null;
            URLConnection uc = null;
            BufferedReader reader = null;
            try {
                address = new URL(s);
            } catch (MalformedURLException e) {
                e.printStackTrace();

            }

            try {
                uc = address.openConnection();
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                reader = new BufferedReader(new InputStreamReader(uc.getInputStream()));
            } catch (IOException e) {
                e.printStackTrace();

            }
            return reader;
        }

        public void setActivityCallbackHandler(Handler mHandler) {
            callbackHandler = mHandler;
        }

        public void setActivityRunnable(LoadInformationResultRunnable infores)
        {
            sRunnable = infores;
        }

    }
