/*
 * Runs a donation screen backed by Google Play Billing in-app products. onCreate builds the
 * listeners in setupBillingStuff, builds and connects the BillingClient, then queries product
 * details, and setupButtonDialog wires four buttons to them. A click records a price label in
 * preis_button and launches the billing flow. purchasesUpdatedListener passes each returned
 * purchase to handlePurchase, which consumes it, stores the "donated" preference, reports profil
 * and preis_button to a donation URL on a background LoadUrl thread and closes the screen. The
 * field act is the activity used for toasts, visibility and the billing flow.
 */
package de.telvarex.bahnhoftafel;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class InAppBilling extends AppCompatActivity {

    /**
     * Product ids sent to querySkuDetailsAsync and compared in skuDetails_fromList and
     * getPreisfromSKU.
     */
    static final String ITEM_1 = "spende1";
    static final String ITEM_5 = "spende5neu";
    static final String ITEM_10 = "spende10";
    static final String ITEM_20 = "spende20";
    static final String ITEM_50 = "spende50";
    /**
     * Set by the one-argument constructor; when the system creates the activity through the
     * no-argument constructor it stays null until onCreate sets it to this.
     */
    Activity act;
    private String artikelID = "";
    /**
     * Price label of the last clicked button, "-1" until a click; it becomes the preis parameter
     * of the donation report.
     */
    private String preis_button = "-1";
    private BillingClient billinClient;
    private AcknowledgePurchaseResponseListener acknowledgePurchaseResponseListener;
    private PurchasesResponseListener purchasesResponseListener;
    private PurchasesUpdatedListener purchasesUpdatedListener;
    private boolean billingClientIsReady = false;
    private final static String TAG = "BAHNTAFEL_BILLING_NEW";
    /**
     * The client that onCreate builds and that every billing call in this class uses.
     */
    private BillingClient billingClient;
    /**
     * Read from the "profil" intent extra in onCreate and sent as the profil parameter of the
     * donation report; getStringExtra yields null when the extra is absent.
     */
    String profil = "";

    /**
     * Android needs a public no-argument constructor to create an activity.
     */
    public InAppBilling() {
    }

    public InAppBilling(Activity act) {
        this.act = act;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_billing);

        Intent intent = getIntent();
        profil = intent.getStringExtra("profil");
        Log.d(TAG, "oncreate AppBilling");
        // Without a passed-in activity the screen uses itself, so the toasts, setVisible and
        // launchBillingFlow calls below have an activity to work on.
        if (act == null) {
            Log.d(TAG, "act = null");
            this.act = this;
            Log.d(TAG, "act = null" + act.toString());
        }
        // Undoes the hiding that startPurchase applies.
        this.act.setVisible(true);

        //Es erfolgt die Initalisierung des PurchaseClients
        setupBillingStuff();

        //BillingClient wird angelegt
        Log.d(TAG, "Initialize BillingClient");
        this.billingClient = BillingClient.newBuilder(getApplicationContext()).setListener(purchasesUpdatedListener).enablePendingPurchases().build();

        //Hier wird nun versucht, mit dem BillingClient Verbindung aufzunehmen
        Log.d(TAG, "Billing startconnection");
        // Connection is asynchronous; products are queried only from the callback after an OK
        // setup.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                Log.d(TAG, "BillingClient setupFinished ResponseCode " + billingResult.getResponseCode() + billingResult.getDebugMessage());

                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d(TAG, "BillingSteupFinished, nun querInventoryAsync");
                    billingClientIsReady = true;

                    queryInventoryAsync();
                } else {
                    showErrorMessage(billingResult.getResponseCode() + " " + billingResult.getDebugMessage());
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                billingClient.startConnection(new BillingClientStateListener() {
                    @Override
                    public void onBillingSetupFinished(BillingResult billingResult) {
                        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                            billingClientIsReady = true;

                            //gibt es evtl. Produkte die zu acknowledgen sind?
                            billingClient.queryPurchasesAsync(
                                    BillingClient.SkuType.INAPP,
                                    purchasesResponseListener
                            );
                            queryInventoryAsync();
                        }
                    }

                    @Override
                    public void onBillingServiceDisconnected() {

                    }
                });
            }
        });

    }

    private void showErrorMessage(final String message) {
        Toast.makeText(act, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Assigns the three listeners that onCreate, the reconnect path and handlePurchase use.
     */
    private void setupBillingStuff() {
        Log.d(TAG, "SetupBillingStuff");
        purchasesUpdatedListener = new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(@NonNull BillingResult billingResult, @Nullable List<Purchase> purchases) {
                // An OK result with a purchase list handles each purchase in turn; USER_CANCELED
                // shows the cancel toast; any other code, and also OK with a null list, shows the
                // error toast.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                    for (Purchase purchase : purchases) {
                        handlePurchase(purchase);
                    }
                } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                    Toast.makeText(act, "Spendenvorgang abgebrochen", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(act, "Fehler bei Spendenvorgang", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Acknowledgement results are only logged.
        acknowledgePurchaseResponseListener = billingResult -> Log.d(TAG, " AcknowledgeResponse mit Responscode" + billingResult.getResponseCode());
        // On an OK purchases query it stores the "donated" preference, starts a report thread and
        // then blocks the calling thread for one second; other response codes do nothing.
        purchasesResponseListener = (billingResult, list) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                HelperClass hc = new HelperClass();
                hc.writePreferences("donated","true",getApplicationContext());
                // The "donate" parameter makes LoadUrl repeat the request until the server answers
                // "ok", with at most six requests.
                LoadUrl loadUrl = new LoadUrl("http://www.server.example/bhf/donate.php?profil="+ profil + "&preis=" + preis_button + "&v=Pro2", "donate");
                Thread ladeThread = new Thread(loadUrl);
                ladeThread.start();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Consuming the purchase makes the product buyable again. The consume callback runs the
     * success steps first, then acknowledges the purchase if needed.
     */
    private void handlePurchase(Purchase purchase) {
        Log.d(TAG,"Handle Purchase");
        ConsumeParams consumeParams =
                ConsumeParams.newBuilder()
                        .setPurchaseToken(purchase.getPurchaseToken())
                        .build();

        ConsumeResponseListener listener = (billingResult, s) -> {
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                // Handle the success of the consume operation.
                Log.d(TAG, "Wir haben die Spende erhalten");
                TextView vorschau = findViewById(R.id.billing_forward);
                vorschau.setVisibility(View.GONE);
                HelperClass hc = new HelperClass();
                // Uses the purchase's first SKU, so "spende10" gives "10".
                String preisfromsku = getPreisfromSKU(purchase.getSkus().get(0));
                hc.writePreferences("donated","true",getApplicationContext());

                // The log shows both preis_button and the SKU-derived price, but the request below
                // sends only preis_button.
                Log.d(TAG, "http://www.server.example/bhf/donate.php?profil=" + profil + "&v=Pro2Spende&preis=" + preis_button+ "&preisauto="+preisfromsku);
                LoadUrl loadUrl = new LoadUrl("http://www.server.example/bhf/donate.php?profil="+ profil + "&preis=" + preis_button + "&v=Pro2", "donate");
                Thread ladeThread = new Thread(loadUrl);
                ladeThread.start();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                Button button1 = findViewById(R.id.spende1Button);
                Button button5 = findViewById(R.id.spende5Button);
                Button button10 = findViewById(R.id.spende10Button);
                Button button20 = findViewById(R.id.spende20Button);
                button1.setClickable(true);
                button5.setClickable(true);
                button10.setClickable(true);
                button20.setClickable(true);

                // Inside the lambda, this is the enclosing activity, so the donation screen closes
                // after a successful consume.
                this.finish();
            } else {
                Log.e(TAG, "Bei der Spendenabwicklung ging etwas schief");
                // Handle any other error codes.
            }
            // This check runs whatever the consume result was. Only a PURCHASED purchase that is
            // not yet acknowledged is acknowledged, so a pending purchase is skipped.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams =
                            AcknowledgePurchaseParams.newBuilder()
                                    .setPurchaseToken(purchase.getPurchaseToken())
                                    .build();
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, acknowledgePurchaseResponseListener);
                }
            }
        };
        billingClient.consumeAsync(consumeParams, listener);
    }

    /**
     * Asks Play for the details of all five ids. The response code is not checked, and the
     * returned list goes straight to setupButtonDialog.
     */
    public void queryInventoryAsync() {

        Log.d(TAG, "QueryInventoryAsync_start");
        List<String> skuList = new ArrayList<>();
        skuList.add(ITEM_1);
        skuList.add(ITEM_5);
        skuList.add(ITEM_10);
        skuList.add(ITEM_20);
        skuList.add(ITEM_50);

        SkuDetailsParams.Builder params =
                SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);


        SkuDetailsResponseListener skuDetailsResponseListener = (billingResult, list) -> setupButtonDialog(list);

        billingClient.querySkuDetailsAsync(params.build(), skuDetailsResponseListener);
    }

    /**
     * Linear search that returns the first entry whose SKU matches item, or null if none does.
     * matches treats item as a regular expression, but the ids are plain letters and digits, so it
     * acts as equality here.
     */
    private SkuDetails skuDetails_fromList(String item, List<SkuDetails> list) {
        for (SkuDetails skuDetails : list) {
            if (skuDetails.getSku().matches(item)) {
                return skuDetails;
            }
        }
        return null;
    }

    /**
     * Enables four buttons, one each for ITEM_1 to ITEM_20. The SKU lookup runs inside each click
     * lambda at click time, so the catch below covers only failures while the buttons are being
     * wired.
     */
    public void setupButtonDialog(List<SkuDetails> skuDetails) {
        Log.d(TAG, "In-app Billing is set up OK, List of skuDetails " + skuDetails.size());

        Button button1 = findViewById(R.id.spende1Button);
        Button button5 = findViewById(R.id.spende5Button);
        Button button10 = findViewById(R.id.spende10Button);
        Button button20 = findViewById(R.id.spende20Button);
        try {
            button1.setEnabled(true);
            button1.setOnClickListener(v -> {
                // Set before startPurchase so the later report carries it. For ITEM_1 the label is
                // "3", the same value getPreisfromSKU returns for that id.
                preis_button = "3";
                startPurchase(skuDetails_fromList(ITEM_1, skuDetails));
            });

            button5.setEnabled(true);
            button5.setOnClickListener(v -> {
                preis_button = "5";
                startPurchase(skuDetails_fromList(ITEM_5, skuDetails));
            });

            button10.setEnabled(true);
            button10.setOnClickListener(v -> {
                preis_button = "10";
                startPurchase(skuDetails_fromList(ITEM_10, skuDetails));
            });

            button20.setEnabled(true);
            button20.setOnClickListener(v -> {
                preis_button = "20";
                startPurchase(skuDetails_fromList(ITEM_20, skuDetails));
            });
        } catch (NullPointerException e) {
            Log.e(TAG, "Problem beim ermitteln der SKuDetails");
        }
    }

    /**
     * Launches the Play purchase sheet over act, records the chosen SKU in artikelID and hides
     * act. The result arrives later through purchasesUpdatedListener.
     */
    public void startPurchase(SkuDetails skuDetails) {
        Activity newAct = act;
        Log.d(TAG, "Activity in startPurchase " + act.getTitle() + act.getLocalClassName());
        BillingFlowParams billingFlowParams =
                BillingFlowParams.newBuilder()
                        .setSkuDetails(skuDetails)
                        .build();

        BillingResult responseCode = billingClient.launchBillingFlow(newAct, billingFlowParams);
        Log.d(TAG, "startPurchase; launchBillingFlow response " + responseCode.getResponseCode() + " skuDetails" + skuDetails.getSku());
        artikelID = skuDetails.getSku();
        act.setVisible(false);
    }

    /**
     * Maps a product id to the same price label the buttons store, for example "spende5neu" to
     * "5", and returns "nix" for any other id.
     */
    private String getPreisfromSKU(String sku) {
        if (sku.matches(ITEM_1)) {
            return "3";
        } else if (sku.matches(ITEM_5)) {
            return "5";
        } else if (sku.matches(ITEM_10)) {
            return "10";
        } else if (sku.matches(ITEM_20)) {
            return "20";
        } else if (sku.matches(ITEM_50)) {
            return "50";
        }
        return "nix";
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    @Override
    public void onResume() {
        super.onResume();
        // Shows the activity again after startPurchase hid it for the billing flow.
        this.act.setVisible(true);
    }

}
