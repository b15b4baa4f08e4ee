/*
 * Exercises the main activity's slide-in menu after a full board start. It covers the menu
 * button's visibility, the place, feedback, donate, help and exit entries, and the board settings
 * (train type, fifty rows, countdown, arrival or departure) that matter on IRIS boards. Each
 * setting change is saved to preferences and reloads the board with a matching query; some changes
 * also call the server. The helpers click a view and drain the main looper, or poll through
 * Host.idleUntil until an awaited load or server call shows up.
 */
package de.telvarex.bahnhoftafel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Switch;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import standin.AppServerStandIn;

@RunWith(RobolectricTestRunner.class)
public class MainActivityMenuTest {
    /**
     * Board URL that the tests follow to reach the state where the train type, row and countdown
     * settings apply.
     */
    private static final String IRIS = "https://iris.noncd.db.de/wbt/js/index.html?bhf=KK&typ=ab&style=ab";

    private MainActivity main;
    private String profil;

    private void startBoard() throws Exception {
        main = Host.startBoard();
        profil = main.loadPreferences("profil", "-1");
    }

    private void openMenu() {
        main.findViewById(R.id.imageButton2).performClick();
        assertEquals(View.VISIBLE, main.findViewById(R.id.meinMenu).getVisibility());
    }

    private void click(int id) {
        click(main.findViewById(id));
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void followLink(String url) {
        // Goes through the WebViewClient as a tapped link would, so the activity's own URL
        // handling decides what gets loaded.
        shadowOf(main.myWebView).getWebViewClient().shouldOverrideUrlLoading(main.myWebView, url);
    }

    private String serverAnswer(String query) {
        // Expected reload after a setting change on the IRIS board: the same page with profil and
        // the query in place of bhf, followed by typ=ab&style=ab. For example, profile 12345 with
        // query &zugtyp=1 gives index.html?profil=12345&zugtyp=1&typ=ab&style=ab.
        return "https://iris.noncd.db.de/wbt/js/index.html?profil=" + profil + query + "&typ=ab&style=ab";
    }

    private void awaitLoad(String url) throws InterruptedException {
        Host.idleUntil(url, () -> Host.lastLoad(main).equals(url));
    }

    private static void awaitServerCall(String url) throws InterruptedException {
        // Server calls are checked against the URLs the local server has answered, not against the
        // WebView's loads.
        Host.idleUntil(url, () -> AppServerStandIn.answered.contains(url));
    }

    @Test
    public void menuButtonShowsOnceAnOwnPageIsLoadedAndTogglesThePanel() throws Exception {
        // Saved before the start. The assertions below expect type 1 to show Nah checked but
        // disabled and Fern unchecked, and 50 rows to tick the connections box.
        new HelperClass().writePreferences("type", "1", Host.app());
        new HelperClass().writePreferences("connections", "50", Host.app());
        startBoard();
        View button = main.findViewById(R.id.imageButton2);
        // A finished IRIS page keeps the menu button hidden; the app's own last load makes it
        // visible.
        shadowOf(main.myWebView).getWebViewClient().onPageFinished(main.myWebView, IRIS);
        assertEquals(View.GONE, button.getVisibility());
        shadowOf(main.myWebView).getWebViewClient().onPageFinished(main.myWebView, Host.lastLoad(main));
        assertEquals(View.VISIBLE, button.getVisibility());

        openMenu();
        CheckBox nah = main.findViewById(R.id.checkNah);
        assertTrue(nah.isChecked() && !nah.isEnabled());
        assertFalse(((CheckBox) main.findViewById(R.id.checkFern)).isChecked());
        assertTrue(((CheckBox) main.findViewById(R.id.checkConnections)).isChecked());
        button.performClick();
        assertEquals(View.GONE, main.findViewById(R.id.meinMenu).getVisibility());
        // The hardware menu key opens the same panel again after the button has closed it.
        main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
        assertEquals(View.VISIBLE, main.findViewById(R.id.meinMenu).getVisibility());
    }

    @Test
    public void placeAgainFindsTheNewPlace() throws Exception {
        startBoard();
        openMenu();
        // Renamed before the click so that the new fix is reported under Bonn.
        Host.placeName("Bonn");
        click(R.id.textView);
        // Asking for the place again first loads open.php, then waits for a fresh fix.
        assertTrue(Host.loads(main).contains("http://dep.example/bhf/open.php"));
        Host.giveFix(50.73, 7.1);
        assertEquals("http://dep.example/bhf/?" + profil + "&Bonn&50.73,7.1&v=Pro2", Host.lastLoad(main));
    }

    @Test
    public void feedbackWritesAMailOrSaysThereIsNoMailProgram() throws Exception {
        startBoard();
        openMenu();
        click(R.id.textView2);
        Intent mail = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("feedback@dep.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Nachricht von Profil " + profil, mail.getStringExtra(Intent.EXTRA_SUBJECT));

        // With activity checking on, nothing resolves the send intent, so the second click must
        // show the toast instead of starting a mail.
        shadowOf(Host.app()).checkActivities(true);
        click(R.id.textView2);
        assertEquals("Kein Mailprogramm gefunden", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void donateOpensTheDonationScreenExceptOnIrisBoards() throws Exception {
        startBoard();
        openMenu();
        click(R.id.textView3);
        Intent donation = shadowOf(main).getNextStartedActivity();
        assertEquals(InAppBilling.class.getName(), donation.getComponent().getClassName());
        assertEquals(profil, donation.getStringExtra("profil"));

        ((JavaScriptReceiver) shadowOf(main.myWebView).getJavascriptInterface("JSReceiver")).showSpendenDialog();
        assertEquals(profil, shadowOf(main).getNextStartedActivity().getStringExtra("profil"));

        followLink(IRIS);
        openMenu();
        // On an IRIS board the donate entry is not clickable.
        assertFalse(main.findViewById(R.id.textView3).isClickable());
    }

    @Test
    public void helpLoadsTheHelpPageAndIsGreyedThere() throws Exception {
        startBoard();
        openMenu();
        click(R.id.textView4);
        assertEquals("http://dep.example/bhf/hilfe.php?" + profil + "&v=Pro2", Host.lastLoad(main));
        openMenu();
        // The help entry greys out while help is the loaded page.
        assertFalse(main.findViewById(R.id.textView4).isClickable());
    }

    @Test
    public void exitAsksThenClearsAndEndsTheProcess() throws Exception {
        startBoard();
        String board = Host.lastLoad(main);
        openMenu();
        click(R.id.textView5);
        // Exit first loads nopen.php behind the question; answering no must restore the board that
        // was shown before.
        assertEquals("http://dep.example/bhf/nopen.php", Host.lastLoad(main));
        AlertDialog dialog = Host.dialog();
        assertEquals("Wollen Sie die App wirklich beenden?", Host.message(dialog));
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertEquals(board, main.myWebView.getUrl());

        click(R.id.textView5);
        Host.PageWebView webView = (Host.PageWebView) org.robolectric.shadow.api.Shadow.extract(main.myWebView);
        // The yes button reaches System.exit, which Host.exits intercepts. The WebView's cache
        // must already be cleared and the WebView destroyed by then.
        assertTrue(Host.exits(() -> click(Host.dialog().getButton(DialogInterface.BUTTON_POSITIVE))));
        assertTrue(webView.wasClearCacheCalled() && webView.wasDestroyCalled());
    }

    @Test
    public void trainTypesAreSavedAndLoadedOnIrisBoards() throws Exception {
        startBoard();
        followLink(IRIS);
        openMenu();
        CheckBox nah = main.findViewById(R.id.checkNah);
        CheckBox fern = main.findViewById(R.id.checkFern);
        // Checking Fern alone saves type 1, locks Nah and reloads with zugtyp=1. Unchecking it
        // returns to 0 with both boxes enabled. Checking Nah alone saves 2 and locks Fern.
        click(R.id.checkFern);
        assertFalse(nah.isEnabled());
        assertEquals("1", main.loadPreferences("type", "-1"));
        awaitLoad(serverAnswer("&zugtyp=1"));

        click(R.id.checkFern);
        assertTrue(nah.isEnabled() && fern.isEnabled());
        awaitLoad(serverAnswer("&zugtyp=0"));
        click(R.id.checkNah);
        assertFalse(fern.isEnabled());
        assertEquals("2", main.loadPreferences("type", "-1"));
        awaitLoad(serverAnswer("&zugtyp=2"));
    }

    @Test
    public void fiftyConnectionsJoinBothServerAnswers() throws Exception {
        startBoard();
        followLink(IRIS);
        openMenu();
        // Ticking saves 50 and unticking saves 20. zeilen is appended after zugtyp, which stays 0
        // because no train type was picked.
        click(R.id.checkConnections);
        assertEquals("50", main.loadPreferences("connections", "-1"));
        awaitLoad(serverAnswer("&zugtyp=0") + "&zeilen=50");
        click(R.id.checkConnections);
        assertEquals("20", main.loadPreferences("connections", "-1"));
        awaitLoad(serverAnswer("&zugtyp=0") + "&zeilen=20");
    }

    @Test
    public void countdownIsAddedAndRemovedOnDepartureBoards() throws Exception {
        startBoard();
        openMenu();
        // Countdown is hidden on the app's own board and shows once an IRIS board is loaded.
        assertEquals(View.GONE, main.findViewById(R.id.checkCountdown).getVisibility());
        main.setupMenu(null);
        followLink(IRIS);
        openMenu();
        assertEquals(View.VISIBLE, main.findViewById(R.id.checkCountdown).getVisibility());
        click(R.id.checkCountdown);
        // Countdown appends &typ=cd to the current board URL, saves true and reports active=1 to
        // the server.
        assertEquals(IRIS + "&typ=cd", Host.lastLoad(main));
        assertEquals("true", main.loadPreferences("countdown", "-1"));
        awaitServerCall("http://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=1");

        openMenu();
        click(R.id.checkFern);
        // The typ=cd suffix survives a train type change and ends up after the query.
        awaitLoad(serverAnswer("&zugtyp=1") + "&typ=cd");

        main.setupMenu(null);
        openMenu();
        // The saved countdown state is shown again when the menu is rebuilt.
        assertTrue(((CheckBox) main.findViewById(R.id.checkCountdown)).isChecked());
        click(R.id.checkCountdown);
        // Unticking drops the suffix and returns to the plain zugtyp=1 answer.
        assertEquals(serverAnswer("&zugtyp=1"), Host.lastLoad(main));
        assertEquals("false", main.loadPreferences("countdown", "-1"));
        awaitServerCall("http://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=0");
    }

    @Test
    public void arrivalAndDepartureSwitchTheBoard() throws Exception {
        startBoard();
        followLink(IRIS);
        openMenu();
        Switch anAb = main.findViewById(R.id.anAb);
        assertTrue(anAb.isChecked());
        assertEquals("Abfahrt", anAb.getText().toString());
        click(R.id.anAb);
        // Switching to arrival swaps both typ and style to an, relabels the switch, and makes
        // countdown invisible rather than gone.
        assertEquals("https://iris.noncd.db.de/wbt/js/index.html?bhf=KK&typ=an&style=an", Host.lastLoad(main));
        assertEquals("Ankunft", anAb.getText().toString());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.checkCountdown).getVisibility());

        main.setupMenu(null);
        openMenu();
        // The switch state persists across a menu rebuild, and switching back restores the
        // departure URL exactly.
        assertFalse(anAb.isChecked());
        click(R.id.anAb);
        assertEquals(IRIS, Host.lastLoad(main));
    }
}
