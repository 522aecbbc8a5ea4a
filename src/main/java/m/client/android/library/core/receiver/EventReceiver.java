/*
 * Receives screen-on and screen-off broadcasts and calls the JavaScript onResume() or onPause() in
 * the current web view of the top activity, but only when that activity is a MainActivity.
 * AbstractActivity registers the shared AppConfig receiver in onStart and unregisters it in
 * onStop.
 */
package m.client.android.library.core.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import b4.ActivityStack;

import k4.Logger;
import k4.Logger2;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.view.MainActivity;

public class EventReceiver extends BroadcastReceiver {
	static String logTag = EventReceiver.class.getName();

	@Override
	public void onReceive(Context context, Intent intent) {
		Logger.print(intent.getAction());

		if(intent.getAction().equals(Intent.ACTION_SCREEN_ON)){
			Logger2.i(EventReceiver.logTag, "android.intent.action.SCREEN_ON");
			// Any exception is swallowed, for example a missing web view, so a broadcast never
			// crashes the app. In that case the page simply gets no call.
			try {
				Activity currentActivity = ActivityStack.getInstance().getTopActivity();
				// instanceof is already false for null, so the null test only repeats that guard.
				if (currentActivity != null && currentActivity instanceof MainActivity) {
					MainActivity aActivity = (MainActivity)currentActivity;
					MPWebView currentWebView = aActivity.getCurrentMPWebView() ;
					currentWebView.loadUrl("javascript:onResume();");
				}
			} catch(Exception e) {
			}
		} else if(intent.getAction().equals(Intent.ACTION_SCREEN_OFF)){
			Logger2.i(EventReceiver.logTag, "android.intent.action.SCREEN_OFF");
			try {
				Activity currentActivity = ActivityStack.getInstance().getTopActivity();
				if (currentActivity != null && currentActivity instanceof MainActivity) {
					MainActivity aActivity = (MainActivity)currentActivity;
					MPWebView currentWebView = aActivity.getCurrentMPWebView() ;
					currentWebView.loadUrl("javascript:onPause();");
				}
			} catch(Exception e) {
			}
		}
	}
}
