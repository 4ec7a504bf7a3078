/*
 * Checks under Robolectric that the activity, after its full start, has its splash texts, progress
 * bar and a splash image drawable, and a WebView with JavaScript on and an AndroidJs object
 * exposed to the page.
 */
package com.dorvavan.onitsuyo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GameCanvansActivityTest {

    @Test
    public void opensWithSplashAndJavascriptInterface() {
        GameCanvansActivity activity = Robolectric.setupActivity(GameCanvansActivity.class);
        assertTrue(activity.getApplication() instanceof MainApplication);
        assertNotNull(activity.msgTxt);
        assertNotNull(activity.progressTxt);
        assertNotNull(activity.progressBar);
        assertNotNull(activity.splashImage.getDrawable());
        WebView webView = activity.webView;
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The shadow returns the object registered under the name the page calls, so comparing its
        // class checks the right type answers it.
        assertEquals(AndroidJs.class, shadowOf(webView).getJavascriptInterface("AndroidJs").getClass());
    }
}
