/*
 * Runs a station departure board that lives in a WebView. On create it shows a local loading page
 * and checks connectivity. A CheckServer worker on its own thread then picks the protocol, after
 * which saved preferences are loaded, a location is tried, and the board URL is loaded with
 * location, version and dark-mode parameters. A native drop-down menu (meinMenu) is kept in step
 * with the page's own menu through the page scripts toggle(), stayOpen() and isOpen(), and its
 * checkboxes and switch either rewrite the current URL or push settings to the server through
 * LoadUrl threads. Mutable fields such as url, latlng, traintype, lineCount, profil, secureProt,
 * countdown, cancelGPS and menu_show carry state between these asynchronous steps, and a
 * location-provider broadcast or refreshPlace reruns initializeNetwork.
 */
package de.telvarex.bahnhoftafel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.location.Address;
import android.location.Criteria;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ShareActionProvider;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.GestureDetectorCompat;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends AppCompatActivity
{
    /**
     * Set to null by the GPS receiver, refreshPlace, showNoInternetDialog and closeApp, and looked
     * up again by id in initializeNetwork; code that runs between those points must not use it.
     */
    public WebView myWebView;
    private final String TAG = "BAHNTAFEL";
    /**
     * Thread of the first CheckServer run; the 13-second watchdog in initializeNetwork calls
     * isAlive on it to decide whether a late answer must be ignored.
     */
    private Thread workthread;
    private Context context;
    private GestureDetectorCompat mDetector;
    /**
     * Base board URL built by create_App, extended with "&city" by the location callback and
     * replaced by the full URL in initializeWebView; the back key reloads it to return to the
     * board.
     */
    private String url = "";
    /**
     * "latitude,longitude" of the last fix, or empty when there is none; initializeWebView appends
     * it as a bare query segment after "&".
     */
    private String latlng="";
    /**
     * Tag for the fine-location permission request, matched again in onRequestPermissionsResult.
     */
    private final int MY_REQUEST_CODE_FOR_ACCESS_FINE_LOCATION = 555;
    private LinearLayout menu;
    private Menu meinMenu;
    /**
     * Created during construction on the UI thread, so it is bound to the main looper; it is
     * handed to CheckServer and LoadUrl as their callback handler.
     */
    private final Handler messageHandler = new Handler();
    /**
     * Becomes true once the location dialog has been built and shown; later calls to
     * showLocationDialog only show that same dialog again.
     */
    private boolean dialog = false;
    /**
     * Only the first initializeNetwork call runs the server check; every later call goes straight
     * to create_App with the protocol already chosen.
     */
    private boolean newStart = true;
    /**
     * "0" means both train groups, "1" only the nah group, "2" only the fern group; it stays null
     * until create_App or setTraintype sets it.
     */
    private String traintype;
    /**
     * Either "20" or "50" rows; "50" is what the connections checkbox shows as checked.
     */
    private String lineCount;
    private boolean menu_show = false;
    /**
     * Raised by a watchdog when the worker thread is still running at its deadline, so a result
     * that arrives later is dropped by PHPTestResultRunnable.
     */
    public boolean timeout = false;
    /**
     * Set by the first in-time server answer; the watchdogs report the server as down only while
     * it is still false.
     */
    public boolean reachable = false;
    /**
     * Stays "-1" until create_App loads or generates a profile id, which is then sent in every
     * server request.
     */
    private String profil = "-1";
    /**
     * True while setupMenu sets the arrival/departure switch itself, so a change listener attached
     * during an earlier menu opening does not rewrite and reload the URL.
     */
    private boolean automaticDepartArr = false;
    /**
     * Whether the countdown view is on; it is persisted, reported to the server, and appended to
     * board URLs as "&typ=cd".
     */
    public boolean countdown = false;
    private ViewTreeObserver.OnScrollChangedListener mOnScrollChangedListener;
    /**
     * Raw string returned by the page's isOpen() and compared with "true"; it is null until the
     * first evaluation, which the NullPointerException catches around its use rely on.
     */
    private String menu_open;
    private boolean dialogopen = false;
    private Activity activity;
    private AlertDialog locationDialog;
    private CheckServer worker;
    /**
     * Starts as "https", is lowered to "http" on KitKat and older in onCreate, and is then
     * overwritten by the server check result.
     */
    private String secureProt = "https";
    AlertDialog noInternetDialog;
    private boolean darkmode = false;
    /**
     * True once location lookup has been given up or declined; it hides the "refresh place" menu
     * item and stops the location callback from loading the page a second time.
     */
    private boolean cancelGPS = false;
    private LocationListener locationListener;
    private ShareActionProvider mShareActionProvider;

    private ArrayList motionevents;

    public void setTraintype(String traintype) {
        this.traintype = traintype;
    }
    public void setLineCount(String lineCount) {
        this.lineCount = lineCount;
    }
    /**
     * Order matters: the layout and dark-mode colours are set first, then the WebView and its
     * loading page, the GPS receiver and gesture detector, the protocol downgrade, and finally
     * initializeNetwork, which starts the asynchronous chain.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        //Nightmode prüfen
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) { Log.d(TAG,"Nightmode wird geprüft");
            // Masking uiMode with UI_MODE_NIGHT_MASK isolates the night bits from the other UI
            // mode flags before comparing them.
            int currentNightMode = getApplicationContext().getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
            if(currentNightMode == Configuration.UI_MODE_NIGHT_YES)
                {Log.d(TAG,"Nightmode aktiviert");
                 darkmode = true;
                 findViewById(R.id.imageButton2).setBackgroundResource(R.drawable.ic_menue_darkmode);
                 findViewById(R.id.activity_main).setBackgroundColor(Color.BLACK);
                }
        }
        // The menu button stays hidden until onLoad makes it visible again, so the menu cannot be
        // opened over the loading page.
        findViewById(R.id.imageButton2).setVisibility(View.GONE);
        myWebView = findViewById(R.id.webview);
        myWebView.setWebViewClient(new MyWebViewClient(this,myWebView));

        // A local animated page is shown while the server check and the location lookup run; the
        // dark variant matches the black background set above.
        if(darkmode)
             {myWebView.loadUrl("file:///android_asset/loadinggifb.html");}
        else
             {myWebView.loadUrl("file:///android_asset/loadinggif.html");}
        timeout = false;

        activity = this;
        context = getApplicationContext();
        // Registered here and again in onStart and onResume; those methods unregister first so the
        // receiver is never registered twice.
        registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));

        // Instantiate the gesture detector with an implementation of
        // GestureDetector.OnGestureListener
        mDetector = new GestureDetectorCompat(this,new MyGestureListener());
        menu = findViewById(R.id.meinMenu);

        // On the first create menu_open is still null, so the second condition throws a
        // NullPointerException, which the catch below absorbs after the protocol downgrade has
        // already happened.
        try
            { if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {Log.d(TAG,"Altes Handy+ " + Build.VERSION.SDK_INT );secureProt = "http";}
              if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && menu_open.matches("true")){ myWebView.loadUrl("javascript:stayOpen()"); }
            }
        catch(NullPointerException ne){}

        initializeNetwork();
    }

    /**
     * Any change of location providers resets the place: it clears url and latlng, closes the
     * location and no-internet dialogs, closes the menu, and reruns initializeNetwork, which after
     * the first start goes straight to create_App and a new location attempt.
     */
    private BroadcastReceiver mGpsSwitchStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().matches(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                //Reseten
                url = "";latlng="";
                if(locationDialog!=null){locationDialog.cancel();}
                TextView textView = findViewById(R.id.textView);
                // Flips the visibility of the "refresh place" menu entry each time providers
                // change.
                if (textView.getVisibility() == View.VISIBLE){ textView.setVisibility(View.GONE);  }
                else  { textView.setVisibility(View.VISIBLE);}
                // Allows the location callback to load the page again after a new fix.
                cancelGPS = false;
                if(noInternetDialog!=null)
                    { try { noInternetDialog.cancel();} catch(NullPointerException ne){} }

                LinearLayout ll = findViewById(R.id.meinMenu);
                ll.setVisibility(View.GONE);
                // The open page is requested before the reference is dropped; initializeNetwork
                // then finds the same view again by its id.
                myWebView.loadUrl(secureProt+"://dep.example/bhf/open.php");
                myWebView = null;
                initializeNetwork();

                }
            }
    };


    /**
     * Every touch passes through here before child views. A touch outside the menu's hit
     * rectangle, stretched 80 px below its bottom edge, closes the menu: with a bottom edge at
     * y=400, touches down to y=480 still count as inside.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
        { Rect rect = new Rect();
        menu.getHitRect(rect);
        rect.set(rect.left,rect.top,rect.right,rect.bottom+80);
        if (!rect.contains((int)(ev.getX()), (int)ev.getY())){
            if(menu_show)
                {
                   // The page is only asked to stay open when its last isOpen() answer was "true".
                   try {if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && menu_open.matches("true")){ myWebView.loadUrl("javascript:stayOpen()"); }}
                   catch(NullPointerException ne){}
                }
            menu_show = false;
            if(menu.getVisibility() == LinearLayout.VISIBLE)
              {
               // toggle() is called only when the native menu was visible, so the page menu's
               // state follows the native one.
               myWebView.loadUrl("javascript:toggle()");
               }
            menu.setVisibility(LinearLayout.GONE);
        }
        // The detector's return value is ignored and the event is always dispatched normally, so
        // the gesture listener cannot block touches.
        this.mDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }



    /**
     * Opens or closes the native menu. It always calls the page's toggle() first and asks isOpen()
     * asynchronously, so menu_open holds an answer that can arrive after this method has returned.
     * When opening, every item is synchronised with the current state and URL, its listeners are
     * attached again, and the menu is shown.
     */
    public void setupMenu(View v) {

        final LinearLayout ll = findViewById(R.id.meinMenu);

        myWebView.loadUrl("javascript:toggle()");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // evaluateJavascript hands back the JSON form of the result, so a boolean true arrives
            // as the string "true" that the other checks compare with.
            myWebView.evaluateJavascript("(function() { return isOpen(); })();", new ValueCallback<String>()
            {@Override public void onReceiveValue(String s)
             { menu_open = s;}
            });
        }
        if (!menu_show) {
            menu_show = true;
            final TextView textView = findViewById(R.id.textView);
            final TextView textView2 = findViewById(R.id.textView2);
            final TextView textView3 = findViewById(R.id.textView3);
            final TextView textView4 = findViewById(R.id.textView4);
            final TextView textView5 = findViewById(R.id.textView5);

            final CheckBox countdown_CheckBox = findViewById(R.id.checkCountdown);
            final CheckBox nah = findViewById(R.id.checkNah);
            final CheckBox fern = findViewById(R.id.checkFern);
            final CheckBox conn = findViewById(R.id.checkConnections);

            final Switch anab = findViewById(R.id.anAb);
            try{
                 // The only checked box is also disabled, so the last selected train group cannot
                 // be unchecked; a null traintype throws here and only the log entry below
                 // follows.
                 if (traintype.matches("0")) { nah.setChecked(true);
                                               fern.setChecked(true);
                                             } 
                 else if (traintype.matches("1")) { nah.setChecked(true);
                                                    nah.setEnabled(false);
                                                    fern.setChecked(false); 
                                                  }
                 else if (traintype.matches("2")) { nah.setChecked(false);
                                                    fern.setChecked(true);
                                                    fern.setEnabled(false); 
                                                  }
                 // matches tests the whole string, so only exactly "50" checks the connections
                 // box; "20" or anything else unchecks it.
                 if (lineCount.matches("50")) {
                    conn.setChecked(true);
                } else { conn.setChecked(false); }
               }
             catch(NullPointerException ne)
               { ne.printStackTrace();Log.e(TAG, "Fehler bei setzen der ZUgtypen"); }

            // The "refresh place" item is offered only while location lookup has not been
            // cancelled.
            if (!cancelGPS) {
                textView.setVisibility(View.VISIBLE);
                textView.setOnClickListener(new OnClickListener() 
                  {@Override
                      public void onClick(View v)
                         { refreshPlace(); }
                });
                // Setting the layout's own params again requests a new layout pass, so the changed
                // item visibility takes effect.
                ll.setLayoutParams(ll.getLayoutParams());
            }
            else {
                textView.setVisibility(View.GONE); 
                ll.setLayoutParams(ll.getLayoutParams());
            }

            // dispatchTouchEvent measures its hit rectangle on this field.
            menu = ll;
            // Sends feedback mail with the profile id in the subject; FLAG_ACTIVITY_NEW_TASK is
            // needed because the activity is started from the application context, and if no mail
            // app handles the intent the exception leads to the toast.
            textView2.setOnClickListener(new OnClickListener() 
            {public void onClick(View v) 
               {myWebView.clearHistory();
             try {
                         Intent emailIntent = new Intent(Intent.ACTION_SEND);
                         emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@dep.example"});
                         emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Nachricht von Profil " + profil + "");
                         emailIntent.setType("message/rfc822");
                         emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                         context.startActivity(emailIntent);
                         ll.setVisibility(View.GONE);
                         myWebView.loadUrl("javascript:toggle()");
                         menu_show = false;
                     }
              catch (Exception ex) {   Toast.makeText(context, "Kein Mailprogramm gefunden", Toast.LENGTH_SHORT).show(); }  }
            });

            // The arrival/departure switch appears only on pages of the board host. Its label and
            // state come from "&typ=an" in the URL, and automaticDepartArr is raised before
            // setChecked so that a listener attached earlier ignores the change.
            try {
                  if (!myWebView.getUrl().contains("https://iris.noncd.db.de") )
                     { anab.setVisibility(View.GONE); }
                  else
                     { anab.setVisibility(View.VISIBLE);
                     if (myWebView.getUrl().contains("&typ=an"))
                            { automaticDepartArr = true;
                            anab.setText("Ankunft"); anab.setChecked(false);}
                           else
                            {  automaticDepartArr = true;
                              anab.setText("Abfahrt");  anab.setChecked(true); }

                      anab.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                          @Override
                          public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                              // Example: switching to arrivals turns "...&typ=ab&style=ab&typ=cd"
                              // into "...&typ=an&style=an", removes the countdown marker and hides
                              // the countdown box; the resulting URL is loaded even when nothing
                              // was replaced.
                              if (!automaticDepartArr) {
                                  String tempurl = "";
                                  if (isChecked) {
                                      tempurl = myWebView.getUrl();
                                      anab.setText("Abfahrt");
                                      if (!tempurl.contains("&typ=ab")) {
                                          tempurl = tempurl.replaceAll("&typ=an", "&typ=ab");
                                          tempurl = tempurl.replaceAll("&style=an", "&style=ab");
                                          countdown_CheckBox.setVisibility(View.VISIBLE);
                                          countdown_CheckBox.setClickable(true);
                                      }
                                  } else {
                                      tempurl = myWebView.getUrl();
                                      anab.setText("Ankunft");
                                      if (!tempurl.contains("&typ=an")) {
                                          tempurl = tempurl.replaceAll("&typ=ab", "&typ=an");
                                          tempurl = tempurl.replaceAll("&style=ab", "&style=an");
                                          tempurl = replace_countdown_in_url(tempurl);
                                          countdown_CheckBox.setVisibility(View.INVISIBLE);
                                          countdown_CheckBox.setClickable(false);
                                          countdown_CheckBox.setChecked(false);
                                      }
                                  }
                                          myWebView.loadUrl(tempurl);
                                  }
                              }
                          });
                    // Lowered only after the programmatic setChecked calls above, so user taps
                    // from now on do reload the page.
                    automaticDepartArr = false;
                   }
            }
            catch (Exception e) { }

            // The donation item is enabled only outside the board host; the colour with alpha 0x4c
            // greys out its text when disabled.
            try { if (!myWebView.getUrl().contains("https://iris.noncd.db.de"))
                      { textView3.setTextColor(Color.parseColor("#ffffffff"));
                        textView3.setClickable(true);
                        textView3.setOnClickListener(new OnClickListener() 
                        { public void onClick(View v)
                            {ll.setVisibility(View.GONE);
                            myWebView.loadUrl("javascript:toggle()");
                            menu_show = false;
                             onSpendenClick();
                            }});
                        }
                    else { textView3.setTextColor(Color.parseColor("#4cffffff")); 
                           textView3.setClickable(false); }
                    }
            catch (Exception e) { textView3.setTextColor(Color.parseColor("#4cffffff"));
                                 textView3.setClickable(false); }

             // The countdown box is offered only on board pages in departure style; on every other
             // page it is hidden and the countdown flag is cleared.
             try { if (myWebView.getUrl().contains("https://iris.noncd.db.de"))
                          {  if(myWebView.getUrl().contains("&style=ab"))
                                { countdown_CheckBox.setTextColor(Color.parseColor("#ffffffff"));
                                 countdown_CheckBox.setVisibility(View.VISIBLE);
                                 countdown_CheckBox.setClickable(true);
                                 if(countdown){Log.d(TAG,"Countdown im Menu true"+countdown); countdown_CheckBox.setChecked(true);}
                                 else{countdown_CheckBox.setChecked(false);Log.d(TAG,"Countdown im Menu falsee"+countdown);}

                                 countdown_CheckBox.setOnClickListener(new OnClickListener()
                                 { public void onClick(View v)
                                       { ll.setVisibility(View.GONE);
                                         myWebView.loadUrl("javascript:toggle()");
                                         menu_show = false;
                                         // The menu is closed before the click is handled, so the
                                         // page reload in onCountDownClick starts with the menu
                                         // already shut.
                                         onCountDownClick(countdown_CheckBox); }});
                                 }
                                 else
                                 {countdown_CheckBox.setClickable(false);countdown_CheckBox.setChecked(false);countdown_CheckBox.setVisibility(View.GONE);countdown=false;}
                          }
                     else
                     {countdown_CheckBox.setClickable(false);countdown_CheckBox.setChecked(false);countdown_CheckBox.setVisibility(View.GONE);countdown=false;}
                     }
             catch (Exception e)
                     { countdown_CheckBox.setClickable(false); }

            // The help item is greyed out when the current URL already starts with the help page;
            // otherwise it opens help with the profile, the version tag and, in dark mode,
            // "&darkmode".
            try { if (myWebView.getUrl().length() >= 32)
                    { if (!myWebView.getUrl().substring(0, 32).equals(secureProt+"://dep.example/bhf/hilfe.php"))
                        { textView4.setTextColor(Color.parseColor("#ffffffff"));
                            textView4.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v)
                               {ll.setVisibility(View.GONE);
                                myWebView.loadUrl("javascript:toggle()");
                                menu_show = false;
                                myWebView.loadUrl(secureProt+"://dep.example/bhf/hilfe.php?" + profil + "&v=Pro2" + (darkmode ? "&darkmode" : ""));}});
                             }
                        else
                             { textView4.setTextColor(Color.parseColor("#4cffffff"));
                               textView4.setClickable(false); }
                      }
                    else { textView4.setTextColor(Color.parseColor("#ffffffff"));
                            textView4.setOnClickListener(new OnClickListener() 
                            {@Override public void onClick(View v)
                               {ll.setVisibility(View.GONE);
                                 myWebView.loadUrl("javascript:toggle()");
                                menu_show = false;
                                 if(darkmode){myWebView.loadUrl(secureProt+"://dep.example/bhf/hilfe.php?" + profil + "&v=Pro2&darkmode"); } else {myWebView.loadUrl(secureProt+"://dep.example/bhf/hilfe.php?" + profil + "&v=Pro2");}}   });
                         }
               }
              catch (Exception e) { }

            // Closing from the menu always asks for confirmation first.
            textView5.setOnClickListener(new OnClickListener() 
                {public void onClick(View v) 
                    { closeApp(true); }});

            // Both boxes are passed so the handler can judge the combination after the tap has
            // already toggled the clicked box.
            nah.setOnClickListener(new OnClickListener() 
                  { @Override  public void onClick(View v)
                       { onTraintypeClick(nah, fern, nah); }
                  });

            fern.setOnClickListener(new OnClickListener() 
                { @Override public void onClick(View v)
                     {onTraintypeClick(nah, fern, fern);}
                });

            conn.setOnClickListener(new OnClickListener() 
                  {   @Override public void onClick(View v)
                    { onConnectionsClick(conn); }
            });

            // The menu becomes visible only after every item and listener has been set up.
            ll.setVisibility(View.VISIBLE);
        }
        else
        {   if(menu_show)
                { myWebView.loadUrl("javascript:stayOpen()");}
            menu_show = false;
            ll.setVisibility(View.GONE);
            myWebView.loadUrl("javascript:toggle()");

        }
    }

    /**
     * Public entry point to the same donation screen that the menu item opens.
     */
    public void showSpendenDialog() {
    onSpendenClick();
    }

    /**
     * Starts InAppBilling with the profile id as an extra; any failure to start it is logged and
     * the user sees nothing.
     */
    private void onSpendenClick() {
        try { Intent i = new Intent(this, InAppBilling.class);
              i.putExtra("profil",profil);
              activity.startActivity(i);
            }
          catch (Exception ex){Log.e(TAG,"Exception  bei Aufruf von INAppBilling ");
              ex.printStackTrace();
          }
    }

    /**
     * When checked, the choice is persisted, "&typ=cd" is appended once, the server is told
     * active=1 on a background thread, and the new URL is loaded. When unchecked, the choice is
     * persisted and the marker is stripped through replace_countdown_in_url().
     */
    private void onCountDownClick(CheckBox checkbox) {

        String tempUrl =myWebView.getUrl();
        Log.d(TAG,"onCountDownClick start"+checkbox.isChecked());
        if (checkbox.isChecked())
        {   Log.d(TAG,"CD is checked + url "+tempUrl);
            countdown=true;
            writePreferences("countdown", "true");
            if (!tempUrl.contains("&typ=cd")) {
                tempUrl+="&typ=cd";
                Log.d(TAG, "Neue url "+tempUrl);
                new Thread(new LoadUrl(secureProt+"://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=1", "nichts", messageHandler, new LoadInformationResultRunnable(this))).start();
                myWebView.loadUrl(tempUrl);
            }
        }
        else
        {
            countdown=false;
            writePreferences("countdown", "false");
            replace_countdown_in_url();
        }
    }

    /**
     * String-only variant: it removes every "&typ=cd" without reloading or telling the server, and
     * it is used while switching to arrivals.
     */
    private String replace_countdown_in_url(String Url)
        {
        return Url.replaceAll("&typ=cd","");
        }
/**
 * Reloading variant: it acts only when the current URL carries the marker; it then reloads without
 * it and reports active=0 to the server.
 */
private void replace_countdown_in_url() {
        String temp = myWebView.getUrl();

                if(temp.contains("&typ=cd")){
                            temp = temp.replaceAll("&typ=cd","");
                            myWebView.loadUrl(temp);
                            new Thread(new LoadUrl(secureProt+"://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=0", "nichts", messageHandler, new LoadInformationResultRunnable(this))).start();
                                       }
    }

    /**
     * Runs after the click has toggled the box. Both checked gives "0" and enables both boxes;
     * only nah gives "1" and locks nah; only fern gives "2" and locks fern. With neither checked
     * it only shows a toast and reloads nothing.
     */
    private void onTraintypeClick(CheckBox nah, CheckBox fern, CheckBox selected) {
        if (nah.isChecked() && fern.isChecked()) {
            nah.setEnabled(true);
            fern.setEnabled(true);
            reloadTraintype("0");
        }
        else if (nah.isChecked() && !fern.isChecked()) {
            nah.setEnabled(false);
            reloadTraintype("1");
        }
        else if (!nah.isChecked() && fern.isChecked()) {
            fern.setEnabled(false);
            reloadTraintype("2");
        }
        else if (!nah.isChecked() && !fern.isChecked()) { //nicht erlaubt
            Toast.makeText(this, "Es kann nicht kein Typ ansgewÃ¤hlt werden", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Checked sends "50" rows, unchecked sends "20".
     */
    private void onConnectionsClick(CheckBox conn) {
        if (conn.isChecked()) {
            reloadLineCount("50");
        }
        else {
            reloadLineCount("20");
        }
    }

    /**
     * Stores the new count and builds two server URLs. On board host pages it uses the LoadUrl
     * variant that reports back through LoadInformationResultRunnable on messageHandler; on other
     * pages the request runs without a callback. The value is persisted only if nothing before it
     * throws.
     */
    private void reloadLineCount(String lineCount) {
      try{  Log.d(TAG, "reloadLineCount + Zeilen" + lineCount);
        this.lineCount = lineCount;
        String typeUrl = secureProt+"://dep.example/bhf/pro/current.php?profil=" + profil + "&zugtyp=" + traintype;
        String linesUrl = secureProt+"://dep.example/bhf/pro/current.php?profil=" + profil + "&zugtyp=" + traintype + "&zeilen=" + this.lineCount;

        // getUrl is null before any page has loaded, so the prefix check is skipped and the
        // callback-free request is used.
        if(myWebView.getUrl()!= null)
          { if(myWebView.getUrl().length()>24)
              { if(myWebView.getUrl().substring(0, 24).equals("https://iris.noncd.db.de"))
                   {
                     new Thread(new LoadUrl(typeUrl, linesUrl, "zeilensetnew", messageHandler, new LoadInformationResultRunnable(this))).start();
                   }
              else
                  { new Thread(new LoadUrl(linesUrl, "zeilensetnew")).start();}
              }
               else
                  { new Thread(new LoadUrl(linesUrl, "zeilensetnew")).start();
                  }
           }
        else
        { new Thread(new LoadUrl(linesUrl, "zeilensetnew")).start();}

        writePreferences("connections", this.lineCount);}

        catch(Exception e){
            Log.e(TAG,"Error reloadLineCount ");
            e.printStackTrace();

        }
    }

    /**
     * Does nothing when the selected type is unchanged. Otherwise it stores the type, adds the
     * countdown flag when active, chooses the callback or callback-free request in the same way as
     * reloadLineCount, and persists the type.
     */
    private void reloadTraintype(String traintype) {
        if (!this.traintype.equals(traintype)) {
            this.traintype = traintype;
            String typeUrl = secureProt+"://dep.example/bhf/pro/current.php?profil=" + profil + "&zugtyp=" + this.traintype;
            if(countdown){typeUrl+="&typc=cd";}
            if(myWebView.getUrl()!= null)
              { if(myWebView.getUrl().length()>24)
                  { if(myWebView.getUrl().substring(0, 24).equals("https://iris.noncd.db.de"))
                       {
                         new Thread(new LoadUrl(typeUrl, "zugtyp", messageHandler, new LoadInformationResultRunnable(this))).start();
                       }
                else
                    { new Thread(new LoadUrl(typeUrl, "zugtyp")).start();}
                 }
              else
                  { new Thread(new LoadUrl(typeUrl, "zugtyp")).start();
                  }
                    }
            else
            { new Thread(new LoadUrl(typeUrl, "zugtyp")).start();}
            writePreferences("type", this.traintype);
        }
    }

    /**
     * Splits at the first '#': "LINK#Central" shares the text "LINK" with the subject
     * "Bahnhofstafel teilen: Central"; without '#' the whole string is the text and the subject
     * has no suffix.
     */
    public void callShareIntent(String shareUrl)
        { Intent sendIntent = new Intent();
          sendIntent.setAction(Intent.ACTION_SEND);
          sendIntent.setType("text/plain");
         if(shareUrl.contains("#"))
            { int hashIndex = shareUrl.indexOf('#');
              String link =  shareUrl.substring(0,hashIndex);
              String subject =  shareUrl.substring(hashIndex+1);
              sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Bahnhofstafel teilen: "+subject);
              sendIntent.putExtra(Intent.EXTRA_TITLE, "FÃ¼r Whatsapp");
              sendIntent.putExtra(Intent.EXTRA_TEXT,link);
              startActivity(Intent.createChooser(sendIntent, "Wählen Sie ein Programm zum teilen"));
            }
         else
            {sendIntent.putExtra(Intent.EXTRA_SUBJECT,"Bahnhofstafel teilen");
             sendIntent.putExtra(Intent.EXTRA_TITLE, "Für Whatsapp");
             sendIntent.putExtra(Intent.EXTRA_TEXT,shareUrl);
             startActivity(Intent.createChooser(sendIntent, "Wählen Sie ein Programm zum teilen"));
            }
        }

    /**
     * Returns everything from the first "&bhf=" to the end, so "a?x=1&bhf=Ulm&y=2" gives
     * "&bhf=Ulm&y=2"; a URL without it gives "".
     */
    public String getStationfromUrl(String url){
    String temp="";
    String bahnhof="&bhf=";
    int pos=url.indexOf(bahnhof);

    if(pos>-1){
    temp=url.substring(pos);}
      return temp;
    }

    /**
     * The start index is indexOf(parameter)+parameter.length()-1, so the result begins at the
     * parameter's last character and ends before index pos-1; the caller must pass a pos that lies
     * after that start.
     */
    public String getParameterFromUrl(String url,String parameter,int pos){
        return url.substring(url.indexOf(parameter)+parameter.length()-1,pos-1);

    }

    /**
     * Non-cancellable dialog whose retry button reloads the given URL and makes the WebView
     * visible again.
     */
    public void NoInetDialog(final String url,int errorCode,CharSequence description){

        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setMessage("\nEs konnte keine Internetverbindung hergestellt werden.");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Erneut versuchen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myWebView.loadUrl(url);
                myWebView.setVisibility(View.VISIBLE);
                dialog.cancel();
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "schliessen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                closeApp(false);
            }
        });

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "warten", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        // getButton returns null until the dialog is shown, so the button colours can only be set
        // after show().
        try {
            alertDialog.show();
            alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5bc0de"));
            alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5bc0de"));
        }
        catch (Exception e){
            Log.e("BAHNTAFEL", String.valueOf(e.getLocalizedMessage()));
        }

    }

    /**
     * The server's close page is requested first and the menu is hidden. With dialog=true the user
     * confirms: "Ja" clears the cache and session cookie, destroys the WebView and ends the
     * process, while "abbrechen" navigates the WebView back. With false the same teardown runs
     * right away.
     */
    public void closeApp(final boolean dialog)
    {
        myWebView.loadUrl(secureProt+"://dep.example/bhf/nopen.php");
        LinearLayout ll = findViewById(R.id.meinMenu);
        ll.setVisibility(View.GONE);
        if(dialog)
          {
            AlertDialog alertDialog = new AlertDialog.Builder(this).create();
            alertDialog.setMessage("Wollen Sie die App wirklich beenden?");
            alertDialog.setCancelable(false);
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Ja", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                myWebView.clearCache(true);
                CookieManager.getInstance().removeSessionCookie();
                myWebView.destroy();
                myWebView = null;
                System.exit(0);}
            });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "abbrechen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                myWebView.goBack();
                }
            });
            try {
                    alertDialog.show();
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5bc0de"));
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5bc0de"));
            }
            catch (Exception e){
                Log.e("BAHNTAFEL", String.valueOf(e.getLocalizedMessage()));
            }
         }
        else
        { try {Thread.sleep(700);}
          catch (InterruptedException e) {e.printStackTrace();}
          myWebView.clearCache(true);
          CookieManager.getInstance().removeSessionCookie();
          myWebView.destroy();
          myWebView = null;
          System.exit(0);
        }
    }

    /**
     * The WebView's back/forward list is stored in the same bundle as the activity state.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        myWebView.saveState(outState);
    }

    /**
     * Makes sure a WebView reference exists and clears its history. Without a network it shows the
     * no-internet dialog. On the first call it starts the server check with a 13-second watchdog;
     * on later calls it goes straight to create_App.
     */
    public void initializeNetwork() {
           findViewById(R.id.imageButton2).setVisibility(View.GONE);
           if (myWebView == null) {myWebView = findViewById(R.id.webview);}
           myWebView.clearHistory();
           if(isNetworkAvailable()){
                 if(newStart) {newStart = false;
                    worker = new CheckServer();
                    worker.setActivityRunnable(new PHPTestResultRunnable());
                    worker.setActivityCallbackHandler(messageHandler);
                    workthread = new Thread(worker);
                    workthread.start();
                    // Report the server as unreachable if it has not answered in time
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (!reachable) {
                                if(workthread.isAlive()){timeout=true;}
                                NoPHPServer();
                            }
                        }
                    }, 13000);
                }
                else{create_App();}
            }
            else {
                showNoInternetDialog(); }
        }

    /**
     * Retry drops the WebView reference and reruns initializeNetwork, while close ends the app
     * without a confirmation dialog; the reference is kept in a field so the GPS receiver and
     * refreshPlace can cancel it.
     */
    public void showNoInternetDialog()
            {noInternetDialog = new AlertDialog.Builder(this).create();
            noInternetDialog.setMessage("Es konnte keine Internetverbindung hergestellt werden.");
            noInternetDialog.setCancelable(false);
            noInternetDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Erneut versuchen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    myWebView = null;
                    initializeNetwork();
                    dialog.cancel();}});
            noInternetDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "schliessen", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                    dialogopen=false;
                    closeApp(false);}});
            noInternetDialog.show();
            noInternetDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5bc0de"));
            noInternetDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5bc0de"));
    }

    /**
     * Loads traintype and lineCount with "-1" as a not-yet-saved marker and writes the defaults
     * "0" and "20" when missing. The profile id is then loaded or generated, the base URL is built
     * from the protocol, the server root and the profile, and getCity starts the location step,
     * which ends in initializeWebView.
     */
    public void create_App()
        { final HelperClass hc = new HelperClass();
        if (loadPreferences("type", "-1").matches("-1")) {
            traintype = "0";
            hc.writePreferences("type", "0",activity); }
        else { traintype = loadPreferences("type", "-1");  }
        if (loadPreferences("connections", "-1").matches("-1")) {
            lineCount = "20";
            hc.writePreferences("connections", "20",activity); }
        else {  lineCount = loadPreferences("connections", "-1"); }

        profil = loadPreferences("profil", "-1");

        // Any id shorter than 5 characters, including the "-1" default, is replaced by the current
        // time in milliseconds and persisted below, so later launches reuse the same id.
        if(profil.length()<5){Log.d(TAG,"zu kurzes Profil");profil = String.valueOf(new Date().getTime());}
        myWebView.clearHistory();
        url = "";
        latlng ="";
        url = secureProt+"://dep.example/bhf/?" + profil;
        writePreferences("profil", profil);
        loadPreferences("donated", "-1");
        getCity();
        }

    /**
     * With no active network getActiveNetworkInfo returns null, and the resulting exception is
     * reported as false.
     */
    private boolean isNetworkAvailable() {
        try {
            ConnectivityManager connectivityManager
                    = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
            return activeNetworkInfo.isConnected();
        } catch (Exception ex) { return false; }
    }

    /**
     * Reads and writes share one private preference file, so values written by writePreferences
     * are what loadPreferences returns.
     */
    public String loadPreferences(String preferenceName, String defaultValue) {
        SharedPreferences settings = getSharedPreferences("bahnhoftafel_PreferenceFile", MODE_PRIVATE);
        return settings.getString(preferenceName, defaultValue);
    }

    public void writePreferences(String preferenceName, String neuerwert) {
        SharedPreferences settings = getSharedPreferences("bahnhoftafel_PreferenceFile", MODE_PRIVATE);
        SharedPreferences.Editor editor = null;
        try { editor = settings.edit();
              editor.putString(preferenceName, neuerwert);
              // commit writes synchronously, and its boolean result is not checked.
              editor.commit(); }
              catch(Exception ex) { Log.e(TAG,"Fehler bei Preferences speichern"+ex.getCause());
              ex.printStackTrace();}
    }

    /**
     * Returns the stored board URL, not the WebView's current address.
     */
    public String getUrl(){
        return url;
    }

    /**
     * Runs with the worker's answer in line. A result that arrives after a watchdog raised timeout
     * is ignored entirely. Exactly "https" or "http" sets the protocol and continues with
     * create_App; "error" or a null line leads to the server error dialog when the network is up
     * and to the no-internet dialog when it is not; any other text only sets reachable.
     */
    public class PHPTestResultRunnable extends AbstractPHPTestResultRunnable {
        @Override
        public void run() {
           if(!timeout)
            {   reachable=true;
                if (line!=null) {

                    if(line.matches("https"))
                        {secureProt="https";
                         create_App(); }
                    else if(line.matches("http"))
                        {secureProt="http";
                         create_App(); }
                    else if(line.matches("error"))
                        { if(isNetworkAvailable())
                            { Log.e("BAHNTAFEL","PHP-Server not reachable");
                              NoPHPServer();
                            }
                          else { Log.e("BAHNTAFEL","PHP-Check: Network not reachable");
                                 showNoInternetDialog();
                            }
                        }
                  }
            else
                    {if(isNetworkAvailable())
                         { Log.e("BAHNTAFEL","PHP-Server not reachable");
                           NoPHPServer();
                         }
                    else{showNoInternetDialog();}
                     Log.e("BAHNTAFEL","PHPTESTRESULTRUNNABLE -> line ist null" );
                }
            }
        }
    }

    /**
     * Claims fling and scroll gestures; dispatchTouchEvent ignores the result, so the WebView
     * still scrolls.
     */
    class MyGestureListener extends GestureDetector.SimpleOnGestureListener
        { @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
               { return true; }
          @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distancex, float distancey)
               { return true; }
        }

    /**
     * Unregistering first, and ignoring the IllegalArgumentException when the receiver was not
     * registered, keeps it registered at most once.
     */
    @Override
    public void onStart()
        { super.onStart();
          try { unregisterReceiver(mGpsSwitchStateReceiver); } catch (IllegalArgumentException notRegistered) {}
          registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }

    @Override
    public void onResume()
        { super.onResume();
          try { unregisterReceiver(mGpsSwitchStateReceiver); } catch (IllegalArgumentException notRegistered) {}
          registerReceiver(mGpsSwitchStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        }

    /**
     * The receiver may already have been unregistered in onStop, so a failure here is only logged.
     */
    @Override
    public void onDestroy()
        {super.onDestroy();
        try{
             unregisterReceiver(mGpsSwitchStateReceiver);
           }
        catch (Exception e)
              { e.printStackTrace(); }
        }

    @Override
    public void onStop()
        {  super.onStop();
           unregisterReceiver(mGpsSwitchStateReceiver);
        }

    /**
     * Every key returns true, so no key reaches the default handling. Back first closes an open
     * menu or walks the WebView's history, leaves the app from the home page, and otherwise
     * reloads the board URL. Without history, board and help pages also return to the board URL
     * and all other pages close the app. The menu key toggles the native menu.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        try
           {LinearLayout mll = findViewById(R.id.meinMenu);
            if (keyCode == KeyEvent.KEYCODE_BACK)
                {   if (myWebView.canGoBack())
                      { String homeUrl= secureProt+"://dep.example/bhf/?";
                        if(myWebView.getUrl()!=null){
                         if(myWebView.getUrl().length()>25){
                            // URLs containing '#' come from the page's own navigation, so back
                            // either closes the open menu or steps back once and turns the
                            // countdown off.
                            if (myWebView.getUrl().contains("#"))
                               { //Menü schließen, falls offen
                                 if (mll.getVisibility() == View.VISIBLE)
                                    {mll.setVisibility(View.GONE);
                                     myWebView.loadUrl("javascript:toggle()");
                                     menu_show=false; }
                                    else { countdown = false;//Das ist die Verlaufsaufloesung
                                           Log.d(TAG,"Countdown ausschalten"+countdown);
                                           myWebView.goBack(); }
                               }
                            else if (menu_show)
                                   { if (menu_show)
                                        {mll.setVisibility(View.GONE);
                                         myWebView.loadUrl("javascript:toggle()");
                                         menu_show=false;
                                        }
                                    }
                                 else
                                   { if (myWebView.getUrl().substring(0, 25).equals(homeUrl))
                                        { closeApp(false); }
                              else if (myWebView.getUrl().substring(0, 24).equals(homeUrl))
                                        { closeApp(false); }
                              else if (!myWebView.getUrl().substring(0, 25).equals(homeUrl))
                                        { countdown = false;
                                          Log.d(TAG,"Countdown ausschalten"+countdown);
                                          if(menu_show){mll.setVisibility(View.GONE);myWebView.loadUrl("javascript:toggle()");menu_show=false;}
                                          ImageButton menuebtn = findViewById(R.id.imageButton2);
                                          if(menuebtn.getVisibility()==View.GONE){menuebtn.setVisibility(View.VISIBLE);}
                                          // Returns from a sub-page to the stored board URL and
                                          // shows the menu button again in case it was hidden.
                                          myWebView.loadUrl(url); }
                                  }
                          }
                        }
                      return true;
             }
             else if(myWebView.getUrl().contains("iris") || myWebView.getUrl().contains("hilfe"))//Countdown
                 { myWebView.loadUrl(url); }
             else { closeApp(false);}
            return true; }
    else if (keyCode == KeyEvent.KEYCODE_MENU) { setupMenu(findViewById(R.id.imageButton2)); return true; }
           } catch(Exception ne) { Log.e(TAG,String.valueOf(ne));}
        return true;
        }

    /**
     * Builds the final URL: a base "…?12345&Ulm" with latlng "48.4,10.0" and dark mode becomes
     * "…?12345&Ulm&48.4,10.0&v=Pro2&darkmode". It then installs the JavaScript bridge, pushes
     * train type, row count and countdown state to the server, loads the board and configures the
     * WebView.
     */
    public void initializeWebView(String url){
        myWebView.setVisibility(View.VISIBLE);
        if(!latlng.matches("")){url+="&"+latlng;}
        url +="&v=Pro2";
        if(darkmode){url +="&darkmode";}
        this.url = url;

        JavaScriptReceiver jsr = new JavaScriptReceiver(context,profil,this);
        myWebView.getSettings().setJavaScriptEnabled(true);
        // The page reaches JavaScriptReceiver under the name "JSReceiver"; JavaScript has to be
        // enabled first for the bridge to be usable.
        myWebView.addJavascriptInterface(jsr, "JSReceiver");
        if(darkmode)
          {
           Log.d(TAG,"darkmode: "+darkmode);
           myWebView.setBackgroundColor(Color.BLACK);
          }

        // The settings pages are loaded before the board URL, and the history is cleared around
        // the board load, so the back key does not step back into these requests.
        myWebView.loadUrl(secureProt+"://dep.example/bhf/pro/zugtyp.php?profil=" + profil + "&zugtyp=" + traintype);
        myWebView.loadUrl(secureProt+"://dep.example/bhf/pro/zeilen.php?profil=" + profil + "&zeilen=" + lineCount);
        if(countdown){
         myWebView.loadUrl(secureProt+"://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=1");
         }
        else{
        myWebView.loadUrl(secureProt+"://dep.example/bhf/pro/countdown.php?profil=" + profil + "&active=0");
         }
        myWebView.clearHistory();
        myWebView.loadUrl(url);
        Log.d(TAG,"nach loadUrl"+url);
        myWebView.clearHistory();
        myWebView.getSettings().setBuiltInZoomControls(true);
        myWebView.getSettings().setSupportZoom(true);
        myWebView.getSettings().setDisplayZoomControls(false);
        myWebView.getSettings().setSupportMultipleWindows(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        // LOAD_NO_CACHE makes every board load fetch fresh data from the network.
        myWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        // A request for a new window opens the link under the touch in an external ACTION_VIEW
        // activity; returning false means no new WebView window is created.
        myWebView.setWebChromeClient(new WebChromeClient()
        {@Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg)
           {  String url = view.getHitTestResult().getExtra();
              Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
              view.getContext().startActivity(i);
              return false; }});
        myWebView.clearHistory();
        }

    /**
     * Shows the menu button that initializeNetwork and onCreate hide.
     */
    public void onLoad() {
        findViewById(R.id.imageButton2).setVisibility(View.VISIBLE);
    }

    /**
     * Manual counterpart of the GPS receiver: it closes the menu, drops the WebView reference,
     * allows location again, cancels a no-internet dialog (the catch covers the case where none
     * was ever built), clears the coordinates and reruns initializeNetwork.
     */
    private void refreshPlace() {
        LinearLayout ll = findViewById(R.id.meinMenu);
        myWebView.clearHistory();
        myWebView.loadUrl(secureProt+"://dep.example/bhf/open.php");
        ll.setVisibility(View.GONE);
        myWebView.loadUrl("javascript:toggle()");
        myWebView = null;
        cancelGPS = false;
        try
            {noInternetDialog.cancel();}
        catch(NullPointerException ne){}
        latlng ="";
        initializeNetwork();
    }

    public void setMenuButtonVisibility(int visibility){
        findViewById(R.id.imageButton2).setVisibility(visibility);
    }

    /**
     * The first call builds the dialog; "Fortsetzen ohne GPS" sets cancelGPS and loads the board
     * without coordinates, and the settings button is added only when gpsoffenabled is true. Later
     * calls show the existing dialog again.
     */
    private void showLocationDialog(boolean gpsoffenabled)
        {if(!dialog)
            {   locationDialog = new AlertDialog.Builder (this).create();
                dialogopen = true;
                try
                    {if (!locationDialog.isShowing())
                        { locationDialog.setMessage("Der Standort wird ermittelt ...");
                            locationDialog.setCancelable(false);
                            if(gpsoffenabled){
                                locationDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "GPS aktivieren",
                                        new DialogInterface.OnClickListener()
                                          {public void onClick(DialogInterface dialog, int which)
                                             {startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                                              dialogopen=false;
                                              dialog.cancel();}} );
                         }
                    locationDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Fortsetzen ohne GPS",
                            new DialogInterface.OnClickListener()
                               {public void onClick(DialogInterface dialog, int which)
                                  {cancelGPS = true;
                                   dialogopen = false;
                                   initializeWebView(url);
                                   dialog.cancel();}});
                         // The dialog is not shown while the activity is finishing, since showing
                         // a window for a finishing activity can fail.
                         try {if (!activity.isFinishing()) locationDialog.show();}
                         catch(Exception ignored){}
                         // Set right after show, so even a failed show makes later calls reuse
                         // this dialog instance.
                         dialog = true;
                         locationDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5bc0de"));
                         if (gpsoffenabled) locationDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5bc0de"));
                        }
                      }
                     catch(NullPointerException npe)
                        { Log.e(TAG,"Fehler beim oDialog"); }
            }
        else
            {  try
                  {locationDialog.show();}
                catch(NullPointerException ne)
                   { ne.printStackTrace(); }
            }
        }

    /**
     * With GPS on, it shows the progress dialog and checks permissions. If permission is missing
     * it either gives up location and loads the board (rationale case) or requests permission,
     * whose result calls getCity again. With permission it requests one fine fix. With GPS off it
     * loads the board at once without coordinates.
     */
    public void getCity() {
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
            { showLocationDialog(false);
              try
                {Criteria aCriteria = new Criteria();
                 aCriteria.setAccuracy(Criteria.ACCURACY_FINE);
                                                                               // Check if we have a location permission
                 if (ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                     ActivityCompat.checkSelfPermission(MainActivity.this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                   { if(ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
                        { cancelGPS=true;
                          initializeWebView(url);
                        }
                     else{ActivityCompat.requestPermissions(MainActivity.this, new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION}, MY_REQUEST_CODE_FOR_ACCESS_FINE_LOCATION);}
                   }
                else
                {
                  // A single update with a null looper is delivered on the calling thread's
                  // looper, here the UI thread, so the callback may touch views and the dialog.
                  locationManager.requestSingleUpdate(aCriteria,new LocationListener()
                    { public void onLocationChanged(Location l)
                          {try
                             { Geocoder geocoder = new Geocoder(context);
                               List<Address> listAddresses = null;
                               try
                                 { latlng=String.valueOf(l.getLatitude()) + "," + String.valueOf(l.getLongitude());
                                   listAddresses = geocoder.getFromLocation(l.getLatitude(), l.getLongitude(), 1);
                                 }
                               catch (IOException e)
                                 { Log.e(TAG,"Fehler: Ermittlung der Adresse nicht möglich");}

                                 if(!latlng.matches(""))
                                    { String city = "";
                                      // Only the first address is requested; a null list from a
                                      // failed geocode throws here and leaves city empty.
                                      try { if (listAddresses.size() > 0) { city = listAddresses.get(0).getLocality();}}
                                      catch(NullPointerException ne){ Log.e(TAG,"Error retrievieng city");}
                                      // Example: a locality "Ulm" turns the base "…?12345" into
                                      // "…?12345&Ulm"; a null or empty locality adds nothing.
                                      if (city != null && !city.matches("")) { url += "&" + city; }
                                    }
                                else { cancelGPS=true; }
                                 try
                                 {if (locationDialog !=null && locationDialog.isShowing()) {  locationDialog.dismiss(); }}
                                 catch (IllegalArgumentException i) { Log.e(TAG,String.valueOf(i.getMessage()));}

                                 // If the user already chose to continue without GPS, the page was
                                 // loaded from the dialog, so it is not loaded a second time here.
                                 if(!cancelGPS){ initializeWebView(url); }
                              }
                            catch(NullPointerException nt)
                                { Log.e(TAG,nt.getStackTrace().toString()); nt.printStackTrace(); }

                          locationManager.removeUpdates(this);
                          try {locationDialog.dismiss();}
                          catch(Exception e) { Log.e(TAG,String.valueOf(e.getMessage())); }
                          locationManager.removeUpdates(this);
                    }
                    public void onStatusChanged(String s, int i, Bundle bundle) {}
                    public void onProviderEnabled(String s) { }
                    public void onProviderDisabled(String s) {}
                      }, null);
                }
                   }
               catch (Exception e)
                    { Log.e(TAG,String.valueOf(e.getMessage()));
                      Log.e(TAG,e.getStackTrace().toString());e.printStackTrace();}
          }
        else {cancelGPS = true; dialogopen=false; initializeWebView(url); }
    }


    /**
     * Checks only the fine permission; when it is missing it either falls back to loading without
     * location or requests it, and with permission it goes straight to getCity.
     */
    public void checkGPSPermission(){
        if (ContextCompat.checkSelfPermission(getApplicationContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED){
        if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, android.Manifest.permission.ACCESS_FINE_LOCATION))
           {  cancelGPS=true;
              initializeWebView(url);
           }
        else{
            ActivityCompat.requestPermissions(MainActivity.this,
                          new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
                          MY_REQUEST_CODE_FOR_ACCESS_FINE_LOCATION);    }
        } else { getCity(); }
    }

    /**
     * Any granted first result, for this request code or any other, restarts the location step
     * through getCity; a denial does nothing further.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
        { if(requestCode==MY_REQUEST_CODE_FOR_ACCESS_FINE_LOCATION)
            { if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) { getCity();
                                                                        }
            }
        else if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){getCity();}
        }

    /**
     * Shown only while the activity is not finishing. It first closes the location dialog;
     * "Beenden" finishes the activity, while "Wiederholen" clears timeout and starts a fresh
     * CheckServer with a 5-second watchdog that calls this method again if no answer has arrived.
     */
    public void NoPHPServer(){
        if(!activity.isFinishing()){
            try{locationDialog.dismiss();}catch(NullPointerException ne){
                Log.e("BAHNTAFEL","Problem closing AlterDialog");
                ne.printStackTrace();
            }
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        dialogopen=true;
        alertDialog.setMessage("Entschuldigung. Aktuell gibt es Probleme bei der Verbindung zum Bahnhofsserver. Wir arbeiten an dem Problem. Bitte versuchen Sie es später noch einmal");
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Beenden", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                dialogopen=false;
            dialog.cancel();}});

        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Wiederholen", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                      timeout = false;
                      // These locals shadow the fields, so the watchdog below checks only the new
                      // thread and the first attempt's thread is left alone.
                      CheckServer worker = new CheckServer();
                      worker.setActivityRunnable(new PHPTestResultRunnable());
                      worker.setActivityCallbackHandler(messageHandler);
                      final Thread workthread = new Thread(worker);
                      workthread.start();
                      new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run()
                            {if (!reachable){
                                  if(workthread.isAlive())
                                    {timeout=true;}
                                  NoPHPServer();
                                  }
                            }
                      }, 5000);

                dialog.cancel();
                dialogopen=false;}
        });
        try {
             alertDialog.show();
             alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.parseColor("#5bc0de"));
             alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.parseColor("#5bc0de"));
             // The WebView is hidden behind the error dialog; NoInetDialog's retry button makes it
             // visible again.
             myWebView.setVisibility(View.GONE);
             }
        catch (Exception e){
            Log.e("BAHNTAFEL", e.toString());
        }
        }
    }

    /**
     * Public pass-through so that other classes can navigate the board's WebView.
     */
    public void loadUrl(String url) {
    myWebView.loadUrl(url);
    }

    private void startGPSOffDialog() {
    }
}
