/*
 * Probes the server's status script, first over HTTPS and then over HTTP, and reports which scheme
 * answered. Before run is called, setActivityCallbackHandler and setActivityRunnable must supply
 * the Handler and the PHPTestResultRunnable. run writes the outcome into that runnable with
 * setLine and posts it to the handler, so the result is handled on the handler's thread. checkUrl
 * does each fetch and returns the first line of the reply.
 */
package de.telvarex.bahnhoftafel;

import android.os.Handler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class CheckServer implements Runnable {

    private MainActivity.PHPTestResultRunnable sRunnable;
    private Handler callbackHandler;

    public void run() {

        String returnCode = checkUrl("https://www.app-server.example/bhf/status.php");
        // Only a first line exactly equal to "ok" counts; a null line or any other text falls
        // through to the HTTP attempt, and then to "error".
        if ("ok".equals(returnCode)) {
            sRunnable.setLine("https");
        } else {
            returnCode = checkUrl("http://www.app-server.example/bhf/status.php");
            if ("ok".equals(returnCode)) {
                sRunnable.setLine("http");
            } else {
                sRunnable.setLine("error");
            }
        }
        callbackHandler.post(sRunnable);

    }


    private String checkUrl(String url) {
        URL erreichbar = null;
        try {
            erreichbar = new URL(url);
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

        return line;
    }


    public void setActivityCallbackHandler(Handler _callbackHandler) {
        callbackHandler = _callbackHandler;
    }

    public void setActivityRunnable(MainActivity.PHPTestResultRunnable _sRunnable) {
        sRunnable = _sRunnable;
    }

}
