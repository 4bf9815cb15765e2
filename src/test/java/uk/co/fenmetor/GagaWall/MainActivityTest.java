/*
 * Runs MainActivity under Robolectric and checks its WebView: the first load is help.html on the
 * client's host, ordinary links load in place, a twitter link becomes an ACTION_VIEW intent while
 * the view stays on help, and a load error shows an offline notice.
 */
package uk.co.fenmetor.GagaWall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;
    private WebView web;
    private WebViewClient webClient;
    private String helpPage;

    @Before
    public void start() {
        // setup() drives the activity through onCreate, so the client exists and the help page is
        // already loaded.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        web = activity.findViewById(R.id.webview);
        webClient = shadowOf(web).getWebViewClient();
        helpPage = "http://" + activity.client.getServerPrefix() + ".wallserver.example/help.html";
    }

    @Test
    public void showsHelpFromTheClientsAndroidHost() {
        // The prefix must be android followed by 1 to 19, so android0 or android20 fail.
        assertTrue(activity.client.getServerPrefix().matches("android([1-9]|1[0-9])"));
        assertEquals(helpPage, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void ordinaryLinkLoadsInTheSameView() {
        String link = "http://" + activity.client.getServerPrefix() + ".wallserver.example/walls.html";
        // True means the client took the link itself; the last loaded URL shows it reloaded the
        // link into the same view.
        assertTrue(webClient.shouldOverrideUrlLoading(web, link));
        assertEquals(link, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void twitterLinkGoesToTheSystem() {
        String link = "neon://twitter?status=my+wall";
        assertTrue(webClient.shouldOverrideUrlLoading(web, link));
        // The link reaches the activity through the handler's queue, so the main looper must run
        // before the started intent can be read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(link, intent.getDataString());
        assertEquals(helpPage, shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void loadErrorShowsTheOfflineNotice() {
        assertNull(shadowOf(web).getLastLoadData());
        webClient.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "no network", helpPage);
        assertEquals("Help not currently available due to lack of internet connectivity.", shadowOf(web).getLastLoadData().data);
    }
}
