/*
 * Requests the status script over HTTP with a "nok" query, puts the first line of the reply into
 * the PHPTestResultRunnable and posts that runnable to the Handler; both must be set through the
 * two setters before run. Unlike the check in CheckServer, the line is passed on as read, without
 * comparing it to "ok".
 */
package de.telvarex.bahnhoftafel;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class CheckServer2 implements Runnable {


    private MainActivity.PHPTestResultRunnable sRunnable;
    private Handler callbackHandler;

    public void run() {

        URL erreichbar = null;

        try {
            erreichbar = new URL("http://www.app-server.example/bhf/status.php?nok");
        } catch (MalformedURLException e) {

            e.printStackTrace();
        }
        URLConnection connection = null;
        try {
            connection = erreichbar.openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(connection
                    .getInputStream()));
        } catch (IOException e) {

            e.printStackTrace();
        }

        String line = "";

        try {
            line = reader.readLine();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        // line stays empty if reading throws, or is null if the reply has no lines; either value
        // is passed on unchanged.
        sRunnable.setLine(line);



        callbackHandler.post(sRunnable);


    }



    public void setActivityCallbackHandler(Handler _callbackHandler) {
        callbackHandler = _callbackHandler;
    }

    public void setActivityRunnable(MainActivity.PHPTestResultRunnable _sRunnable) {
        sRunnable = _sRunnable;
    }

}
