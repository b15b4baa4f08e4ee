/*
 * Sets up a WebView to open pages fully zoomed out with JavaScript on, and handles its navigation,
 * load errors, certificate errors and finished pages for the main activity. Main-frame load
 * failures hide the WebView and pass the failing URL, code and description to the activity's
 * NoInetDialog, unless the URL contains "iris". A finished page whose URL contains "dep.example"
 * triggers the activity's onLoad.
 */
package de.telvarex.bahnhoftafel;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.net.Uri;
import android.net.http.SslError;
import android.util.Log;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public class MyWebViewClient extends WebViewClient {

	final private String TAG = "WEBVIEWCLIENT";
	/**
	 * Only used to start the email activity, while mainActivity keeps a strong reference to the
	 * same activity for dialogs and callbacks.
	 */
	private final WeakReference<Activity> mActivityRef;
	private final MainActivity mainActivity;

    public MyWebViewClient(MainActivity mainActivity,WebView mWebView) {

        mActivityRef = new WeakReference<Activity>(mainActivity);
        this.mainActivity=mainActivity;

        WebSettings settings = mWebView.getSettings();

        // Initial scale 1 with overview mode and a wide viewport opens each page zoomed out to its
        // full width.
        mWebView.setInitialScale(1);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        settings.setJavaScriptEnabled(true);
    }
	
		
	/**
	 * Always returns true, so the WebView never navigates on its own: ordinary links are loaded
	 * explicitly into this view, and a mailto link is dropped when the activity is already gone.
	 */
	@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
	if (url.startsWith("mailto:")) {


	Activity activity = mActivityRef.get();
	if (activity != null) {
		MailTo mailTo = MailTo.parse(url);
		Intent i = newEmailIntent(activity, mailTo.getTo(), mailTo.getSubject(),
		mailTo.getBody(), mailTo.getCc());
		activity.startActivity(i);
		// Reloads the current page after the mail app has been started.
		view.reload(); return true;
		}
	}
	else {
		view.loadUrl(url); } return true;
	}

	/**
	 * Address and cc each become a one-element array, as EXTRA_EMAIL and EXTRA_CC take arrays; cc
	 * is left out when the link has none, and the message/rfc822 type marks the content as an
	 * email.
	 */
	private Intent newEmailIntent(Context context, String address, String subject,
	String body, String cc) { Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { address });
	intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
	intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
	if (cc != null) intent.putExtra(android.content.Intent.EXTRA_CC, new String[] { cc }); intent.setType("message/rfc822");
	return intent; }



	@Override
	public void onReceivedError(WebView view, WebResourceRequest request,WebResourceError error) {
			Log.d(TAG,"onReceivedError:" +error.getDescription());
		new ErrorListSites().getNoNetwork();
		Uri url=request.getUrl();
		// Sub-resource failures and URLs containing "iris" are only logged; just a failed main
		// page hides the view and shows the dialog.
		if (request.isForMainFrame() && ! url.toString().contains("iris") ) {
			view.setVisibility(View.GONE);

			mainActivity.NoInetDialog(url.toString(),error.getErrorCode(),
					error.getDescription());
		}
	}


	/**
	 * Older callback form with no frame information, so any failing URL without "iris" is handled
	 * like a main-frame failure.
	 */
	public void onReceivedError(WebView view, int errorCode,String description, String failingUrl) {
		new ErrorListSites().getNoNetwork();
		if (! failingUrl.contains("iris") ) {
			view.setVisibility(View.GONE);
			mainActivity.NoInetDialog(failingUrl,errorCode,description);
		}
		}
	
	public void onReceivedSslError(final WebView view,final SslErrorHandler
	handler, SslError error) {

	Log.d(TAG,"onReceivedSslError");
		AlertDialog mDialog = new
	AlertDialog.Builder(mainActivity).create();
		int primaryError = error.getPrimaryError();
		String message;

		// Tell the user about the certificate problem; the load is cancelled either way
		switch (primaryError) {
			case SslError.SSL_NOTYETVALID:
				message = "Das Zertifikat ist noch nicht gültig.";
				break;
			case SslError.SSL_EXPIRED:
				message = "Das Zertifikat ist abgelaufen."; break;
			case SslError.SSL_IDMISMATCH:
				message = "DEr Hostname stimmt nicht mit dem Zertifikat überein."; break;
			case SslError.SSL_UNTRUSTED:
				message = "Der Zertifizierungsstelle wird nicht vertraut.";
				break;
			default: message = "Zertifikatsfehler";
			break;
		}

		// Appended to every case, including the default message.
		message += " Bitte drücken Sie ok und laden die Bahnhofstafel erneut.";

		mDialog.setTitle("SSL Certificate Error");
		mDialog.setMessage(message);

		mDialog.setButton(AlertDialog.BUTTON_POSITIVE, "OK", new
			DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					Log.d("CHECK", "Button ok pressed"); handler.cancel();
				}
			});

		mDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "Cancel", new
		DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				Log.d("CHECK", "Button cancel pressed");
				handler.cancel();
		}
	});
	mDialog.show();
	}

	public void onPageFinished (WebView view, String
	url) {

	super.onPageFinished(view, url);

		try {
			// Any exception from onLoad is swallowed so it does not escape the WebView callback.
			if (url.contains("dep.example"))
				mainActivity.onLoad();
		}
		catch (Exception e) {};
	}
	
	
	}
