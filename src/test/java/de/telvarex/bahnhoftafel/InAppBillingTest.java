/*
 * Drives the donation screen that the main menu's donate entry opens, with billing set up so that
 * all four amount buttons are enabled. An unpaid flow leaves the donated preference unset and the
 * screen open. After BillingClient.payNextFlow, the purchase is saved as donated, the screen
 * finishes and the amount is reported to the server together with the profile.
 */
package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.android.billingclient.api.BillingClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest {
    private String profil;

    /** The donation screen as the menu's donate entry opens it, once billing is set up. */
    private InAppBilling donationScreen() throws Exception {
        MainActivity main = Host.startBoard();
        // Kept so the donation report URL can be built with the same profile the app sends.
        profil = main.loadPreferences("profil", "-1");
        main.findViewById(R.id.imageButton2).performClick();
        main.findViewById(R.id.textView3).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        InAppBilling screen = Robolectric.buildActivity(InAppBilling.class, intent).setup().get();
        // Idling runs the queued billing setup callbacks before the buttons are checked as
        // enabled.
        shadowOf(Looper.getMainLooper()).idle();
        for (int button : new int[]{R.id.spende1Button, R.id.spende5Button, R.id.spende10Button, R.id.spende20Button}) {
            assertTrue(screen.findViewById(button).isEnabled());
        }
        return screen;
    }

    @Test
    public void unpaidFlowIsCanceled() throws Exception {
        InAppBilling screen = donationScreen();
        screen.findViewById(R.id.spende5Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Spendenvorgang abgebrochen", ShadowToast.getTextOfLatestToast());
        assertEquals("-1", new HelperClass().loadPreferences("donated", "-1", Host.app()));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deliveredPurchaseIsConsumedAndReported() throws Exception {
        InAppBilling screen = donationScreen();
        // Makes the next purchase flow succeed; without it the flow ends cancelled, as
        // unpaidFlowIsCanceled shows.
        BillingClient.payNextFlow();
        screen.findViewById(R.id.spende10Button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, screen.findViewById(R.id.billing_forward).getVisibility());
        assertEquals("true", new HelperClass().loadPreferences("donated", "-1", Host.app()));
        assertTrue(screen.isFinishing());
        // preis=10 matches the spende10Button clicked above.
        String report = "http://www.server.example/bhf/donate.php?profil=" + profil + "&preis=10&v=Pro2";
        // The report is awaited rather than asserted at once: the test polls for up to 20 seconds
        // until the local server's answered list holds this exact URL.
        Host.idleUntil(report, () -> AppServerStandIn.answered.contains(report));
    }
}
