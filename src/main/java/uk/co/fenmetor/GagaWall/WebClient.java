package uk.co.fenmetor.GagaWall;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebClient extends WebViewClient {
	Handler	hand_;
	public WebClient(Handler hand) {
		hand_ = hand;
	}
	
	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url){

	        Log.w("URL:", url);
		
		if(url.startsWith("neon://twitter")) {
			Message	mm = new Message();
			
				
			mm.arg1 = 29;
				
			mm.obj = url;
			hand_.sendMessage(mm);
			
		} else {
			view.loadUrl(url);			
		}

	    // Returning true stops the WebView from handling the URL itself.
	    return true;
	}

	@Override
	public void onReceivedError (WebView view, int errorCode, String description, 
					 String failingUrl) {
		Log.w("Error: ", "" + errorCode);
		view.loadData("Help not currently available due to lack of internet connectivity.", "text/html", "utf-8");
	}
}
