/*
 * Records a donation: alreadyDonated stores "donated" as "true" in the shared preferences, then
 * requests the server's donate script with the given profile value on a new thread.
 */
package de.telvarex.bahnhoftafel;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class AccountBusiness {

    /**
     * Returns null on every call.
     */
    public String getUsersEmailAdress() {
        return null;
    }

    public void alreadyDonated(String spendenProfil, Activity activity) {
        List skuList = new ArrayList<>();

        skuList.add("spende1");
        skuList.add("spende5");
        skuList.add("spende10");
        skuList.add("spende20");
        skuList.add("spende50");
        HelperClass helperClass = new HelperClass();
        helperClass.writePreferences("donated", "true", activity);

        LoadUrl loadurl = new LoadUrl("http://www.app-server.example/bhf/donate.php?profil=" + spendenProfil + "&v=Pro2", "Spende");

        new Thread(loadurl).start();

    }

}
