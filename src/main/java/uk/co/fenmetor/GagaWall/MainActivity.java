/*
 * Shows the wall server's help page in the layout's WebView. onCreate builds the HTTP client from
 * the device's Android ID and loads help.html from the host the client names. The view's WebClient
 * gets the handler, so links it posts back go to the system as view intents.
 */
package uk.co.fenmetor.GagaWall;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.webkit.WebView;

public class MainActivity extends Activity {
	SyncHTTPClient	client;

	// WebClient sends twitter links here as arg1 29 with the URL in obj; the system opens them.
	Handler	hand = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Messages with any other arg1 are ignored.
			if(msg.arg1 == 29) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse((String) msg.obj)));
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		client = new SyncHTTPClient(Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));

		WebView	web = findViewById(R.id.webview);
		web.setWebViewClient(new WebClient(hand));
		web.loadUrl("http://" + client.getServerPrefix() + ".wallserver.example/help.html");
	}
}
