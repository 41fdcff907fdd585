/*
 * Checks, under Robolectric, how the launched activity sets up its WebView and screen, and how a
 * long press with several fingers toggles debugging. Each test launches the app through WebPage,
 * which starts the manifest's launcher activity. The touch helpers send real multi-pointer
 * MotionEvents into the WebView and sleep between the press and the release, so the activity's own
 * timing decides whether a toast appears.
 */
package com.garvebex.renvalio.microlecture.student;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.pm.ActivityInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launchOnPhoneRegistersBothPluginsAndSetsUpTheWebView() throws Exception {
        WebPage page = WebPage.launch();
        WebSettings settings = page.webView.getSettings();
        // Default qualifiers describe a phone, so the user agent gets the phone suffix and the
        // screen is locked to portrait.
        assertTrue(settings.getUserAgentString().endsWith(" Android_phone_renvalio_microlecture_student/1.0.1"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.activity.getRequestedOrientation());
        assertNotNull(page.activity.getBridge().getPlugin("ExplorerPlugin"));
        assertNotNull(page.activity.getBridge().getPlugin("PaymentPlugin"));
        // Media may start without a user gesture, zoom is off and DOM storage is on.
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertFalse(settings.supportZoom());
        assertTrue(settings.getDomStorageEnabled());
    }

    @Test
    @Config(qualifiers = "xlarge")
    public void launchOnPadLocksLandscape() throws Exception {
        WebPage page = WebPage.launch();
        assertTrue(page.webView.getSettings().getUserAgentString().endsWith(" Android_pad_renvalio_microlecture_student/1.0.1"));
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.activity.getRequestedOrientation());
    }

    @Test
    public void fiveFingersHeldTogglesDebugging() throws Exception {
        WebPage page = WebPage.launch();
        hold(page, 5, 1500);
        // Each qualifying hold flips the mode, so a second identical hold shows the opposite
        // toast.
        assertEquals("调试模式已开启", ShadowToast.getTextOfLatestToast());
        hold(page, 5, 1500);
        assertEquals("调试模式已关闭", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void shorterHoldOrFewerFingersChangeNothing() throws Exception {
        WebPage page = WebPage.launch();
        // Neither hold shows any toast: with five fingers 1400 ms is too short, and four fingers
        // are too few even for 1500 ms.
        hold(page, 5, 1400);
        hold(page, 4, 1500);
        assertEquals(0, ShadowToast.shownToastCount());
    }

    /** Puts the fingers on the WebView, waits (the activity reads the wall clock), then lifts one. */
    private static void hold(WebPage page, int fingers, long millis) throws InterruptedException {
        // Robolectric's WebView ignores its layout and stays 0 x 0; on a device it fills its parent.
        View parent = (View) page.webView.getParent();
        // Copying the parent's width and height into the view's right and bottom edges gives it a
        // real size, so the pointers at y 10 and x 10 to 90 fall inside it.
        ReflectionHelpers.setField(page.webView, "mRight", parent.getWidth());
        ReflectionHelpers.setField(page.webView, "mBottom", parent.getHeight());
        touch(page, MotionEvent.ACTION_POINTER_DOWN, fingers);
        Thread.sleep(millis);
        touch(page, MotionEvent.ACTION_POINTER_UP, fingers);
    }

    private static void touch(WebPage page, int action, int fingers) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // Fingers are spaced 20 px apart, so five fingers land at x = 10, 30, 50, 70 and 90.
            coords[i].x = 10 + 20 * i;
            coords[i].y = 10;
        }
        long now = SystemClock.uptimeMillis();
        // The pointer index packed into the action is the last finger's: for five fingers, 4 is
        // shifted into the index bits. The event then reads as the fifth finger going down or up
        // while the other four stay down.
        page.webView.dispatchTouchEvent(MotionEvent.obtain(now, now,
                action | (fingers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT, fingers, properties, coords,
                0, 0, 1, 1, 0, 0, 0, 0));
    }
}
