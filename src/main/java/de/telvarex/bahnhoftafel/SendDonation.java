/*
 * Sends a donation request to a URL on a background thread and sends it again until the reply is
 * "ok" or five requests have gone out.
 */
package de.telvarex.bahnhoftafel;

import android.os.Handler;
import android.util.Log;

public class SendDonation 
 {

  private static final String TAG =
          "com.example.billing";

private String url="http://www.tafn.de/bhf/current.php?";
private  int count=0;
private Handler callbackHandler;
private LoadInformationResultRunnable runnable;
private String parameterName;

/**
 * Made in the constructor, so it is bound to the looper of the constructing thread and handed to
 * every LoadUrl.
 */
private final Handler messageHandler = new Handler();


public SendDonation(String lurl, String pParameterName) {
	this.url=lurl;
	this.parameterName=pParameterName;
}

 public void sendDonation()  {
	  Log.d("BAHNTAFEL","SendDonation startet"+this.url);

	 LoadUrl loadurl =new LoadUrl(this.url, "donate", this.messageHandler,new LoadInformationResultRunnable(this));
	 // runs the operation in a separate thread
	 new Thread(loadurl).start();
	 // Counts every request, the first included.
	 count++;
	 }


public void consumeResult(String Result)   {

	// matches needs the whole reply to be "ok", so "ok " counts as failure; with failures only,
	// requests go out at count 1 to 5 and then stop.
	if ( (count < 5) && ( ! Result.matches("ok") ))
		sendDonation();
}

public void setActivityCallbackHandler(Handler myCallbackHandler)
{
    this.callbackHandler=myCallbackHandler;

}

public void setActivityRunnable(LoadInformationResultRunnable callbackRunnable)
{
    this.runnable=callbackRunnable;

}


}
