/*
 * Starts MainActivity under Robolectric and checks its WebView setup: JavaScript enabled, the
 * bundled page as the last loaded URL, and the activity itself registered as the Android
 * interface.
 */
package com.jalsaren.foodmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startShowsThePageWithTheBridge() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webView_home);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("file:///android_asset/index.html", shadowOf(webView).getLastLoadedUrl());
        // assertSame rather than assertEquals, so the bridge must be this very activity instance,
        // which CustomProtocolTest relies on when it fetches the bridge.
        assertSame(activity, shadowOf(webView).getJavascriptInterface("Android"));
    }
}
