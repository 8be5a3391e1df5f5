// Stand-in for Apache Cordova's DroidGap, which no served Cordova has: an Activity
// whose content is one WebView, with the members that the app calls.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class DroidGap extends Activity {
	public static String TAG = "DroidGap";
	private WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		setContentView(webView);
	}

	public void loadUrl(String url) {
		webView.loadUrl(url);
	}
}
