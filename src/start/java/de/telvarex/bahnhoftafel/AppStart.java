package de.telvarex.bahnhoftafel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/**
 * Starts the app as Android's launcher does, under Robolectric (its host here), on a device with a network, location
 * permission and one GPS fix whose place the geocoder names, with the server stand-in running. It prints each address
 * the WebView loads and each dialog shown, and ends once the board home is loaded. It is not one of the tests:
 * mvn -q test -Dtest=AppStart [-Dlat=50.94 -Dlng=6.96 -Dplace=Köln]
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    private int loadsPrinted = 0;
    private int dialogsPrinted = 0;

    private void print(MainActivity main) {
        List<String> loads = Host.loads(main);
        for (; loadsPrinted < loads.size(); loadsPrinted++) {
            System.out.println("loaded: " + loads.get(loadsPrinted));
        }
        List<android.app.Dialog> dialogs = ShadowDialog.getShownDialogs();
        for (; dialogsPrinted < dialogs.size(); dialogsPrinted++) {
            System.out.println("dialog: " + Host.message((android.app.AlertDialog) dialogs.get(dialogsPrinted)).trim());
        }
    }

    @Test
    public void start() throws Exception {
        Host.startBoard(System.getProperty("place", "Köln"), Double.parseDouble(System.getProperty("lat", "50.94")),
                Double.parseDouble(System.getProperty("lng", "6.96")), this::print);
    }
}
