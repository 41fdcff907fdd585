/*
 * Drives the video feed plugin the way the web page does, through WebPage.call, and checks what
 * appears natively. The feed is an overlay FrameLayout added as the last child of the activity's
 * content view, holding a vertical ViewPager2 of videos and controls. Everything plays through the
 * one player that SharedPlayerManager hands out. Each call returns the bridge's answers, so a test
 * sees immediate rejections and resolutions, while later events arrive through settle. The helpers
 * walk from the content view to the overlay and into the pager's RecyclerView.
 */
package com.renvalio.explorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.garvebex.renvalio.microlecture.student.WebPage;

import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class ExplorerPluginTest {
    /**
     * Three videos with the second chosen first, sound off, and margins of 10 and 20 that the
     * overlay scales by display density.
     */
    private static final String VIDEOS = "{\"videos\":["
            + "{\"id\":\"v1\",\"url\":\"https://media.test/1.mp4\",\"title\":\"第一课\",\"description\":\"一\"},"
            + "{\"id\":\"v2\",\"url\":\"https://media.test/2.mp4\",\"title\":\"第二课\",\"description\":\"二\"},"
            + "{\"id\":\"v3\",\"url\":\"https://media.test/3.mp4\",\"title\":\"第三课\",\"description\":\"三\"}],"
            + "\"initialIndex\":1,\"soundEnabled\":false,\"top\":10,\"bottom\":20}";

    /**
     * Each test gets a fresh app, and WebPage numbers its calls from 1, so the first call of a
     * test is always callback 1.
     */
    private WebPage page;

    @Before
    public void launch() throws Exception {
        page = WebPage.launch();
    }

    @After
    public void releasePlayer() {
        // The manager is a singleton that outlives each test's activity, so without this the next
        // test would get the player left from this one.
        SharedPlayerManager.getInstance().release();
    }

    @Test
    public void openShowsTheFeedOverThePageAndPlaysTheChosenVideo() throws Exception {
        // open answers nothing at once; the call stays pending until the feed is closed, as the
        // back-button test shows.
        assertTrue(page.call("ExplorerPlugin", "open", VIDEOS).isEmpty());

        FrameLayout container = container();
        float density = page.activity.getResources().getDisplayMetrics().density;
        FrameLayout.LayoutParams margins = (FrameLayout.LayoutParams) container.getLayoutParams();
        // Margins are given in dp, so at density 2 the top would be 20 px and the bottom 40 px.
        assertEquals((int) (10 * density), margins.topMargin);
        assertEquals((int) (20 * density), margins.bottomMargin);
        ViewPager2 pager = container.findViewById(R.id.viewPager);
        assertEquals(ViewPager2.ORIENTATION_VERTICAL, pager.getOrientation());
        assertEquals(3, pager.getAdapter().getItemCount());
        assertEquals(1, pager.getCurrentItem());
        // The pager starts on initialIndex 1, so page 1 is bound and pageView can reach its
        // holder.
        assertEquals("第二课", this.<TextView>pageView(1, R.id.titleText).getText().toString());
        assertEquals("二", this.<TextView>pageView(1, R.id.descriptionText).getText().toString());
        // soundEnabled false shows the muted glyph and sets the volume to 0.
        assertEquals("🔇", this.<TextView>overlayView(R.id.soundButtonText).getText().toString());
        assertPlaying("https://media.test/2.mp4", true);
        assertEquals(0f, player().getVolume(), 0f);
    }

    @Test
    public void openWithoutVideosIsRejected() throws Exception {
        // Both an empty list and a missing key are rejected. The content view keeps its single
        // original child, so no overlay was added.
        assertEquals("视频列表不能为空", WebPage.error(page.call("ExplorerPlugin", "open", "{\"videos\":[]}")));
        assertEquals("视频列表不能为空", WebPage.error(page.call("ExplorerPlugin", "open", "{}")));
        assertEquals(1, content().getChildCount());
    }

    @Test
    public void swipingReportsTheNewVideoAndPlaysIt() throws Exception {
        // The listener is registered first, as call 1, so change events reach the page under that
        // callback id.
        page.call("ExplorerPlugin", "addListener", "{\"eventName\":\"videoChanged\"}");
        page.call("ExplorerPlugin", "open", VIDEOS);

        // Jumping without animation selects page 2 at once; settle then delivers the event with
        // its index and the matching video id.
        this.<ViewPager2>overlayView(R.id.viewPager).setCurrentItem(2, false);
        List<String> sent = page.settle();

        JSONObject event = new JSONObject(sent.get(0)).getJSONObject("data");
        assertEquals(2, event.getInt("index"));
        assertEquals("v3", event.getString("videoId"));
        assertPlaying("https://media.test/3.mp4", true);

        // Back from the background before the next frame: the chosen video plays, not the one left.
        this.<ViewPager2>overlayView(R.id.viewPager).setCurrentItem(1, false);
        page.controller.pause().resume();
        assertPlaying("https://media.test/2.mp4", true);
    }

    @Test
    public void backButtonSendsClosedResolvesOpenAndReleasesThePlayer() throws Exception {
        page.call("ExplorerPlugin", "addListener", "{\"eventName\":\"closed\"}");
        page.call("ExplorerPlugin", "open", VIDEOS);
        // This player is kept for comparison after close, because closing releases it and the
        // manager then hands out a new instance.
        ExoPlayer player = player();

        overlayView(R.id.backButton).performClick();
        List<String> sent = page.settle();

        // The closed event comes first, on the listener's callback 1, with the index and id of the
        // video shown when the feed closed. The pending open on callback 2 then resolves with
        // success.
        JSONObject closed = new JSONObject(sent.get(0));
        assertEquals("1", closed.getString("callbackId"));
        assertEquals(1, closed.getJSONObject("data").getInt("lastIndex"));
        assertEquals("v2", closed.getJSONObject("data").getString("lastVideoId"));
        JSONObject opened = new JSONObject(sent.get(1));
        assertEquals("2", opened.getString("callbackId"));
        assertTrue(opened.getBoolean("success"));
        assertEquals(1, content().getChildCount());
        assertNotSame(player, player());
    }

    @Test
    public void soundButtonSwitchesTheVolume() throws Exception {
        page.call("ExplorerPlugin", "open", VIDEOS);
        View soundButton = overlayView(R.id.soundButton);

        // Each click flips between volume 1 with the speaker glyph and volume 0 with the muted
        // glyph.
        soundButton.performClick();
        assertEquals(1f, player().getVolume(), 0f);
        assertEquals("🔊", this.<TextView>overlayView(R.id.soundButtonText).getText().toString());
        soundButton.performClick();
        assertEquals(0f, player().getVolume(), 0f);
        assertEquals("🔇", this.<TextView>overlayView(R.id.soundButtonText).getText().toString());
    }

    @Test
    public void fullscreenPlaysTheSameVideoAndHandsBackPositionAndState() throws Exception {
        page.call("ExplorerPlugin", "open", VIDEOS);
        pageView(1, R.id.fullscreenButton).performClick();
        page.settle();

        // The fullscreen button starts FullscreenPlayerActivity for a result, with the shown
        // video's URL and the current sound state in the intent.
        ShadowActivity.IntentForResult started = shadowOf(page.activity).getNextStartedActivityForResult();
        Intent intent = started.intent;
        assertEquals(FullscreenPlayerActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("https://media.test/2.mp4", intent.getStringExtra(FullscreenPlayerActivity.EXTRA_VIDEO_URL));
        // The default of true makes this prove that the flag was set to false, not merely missing.
        assertFalse(intent.getBooleanExtra(FullscreenPlayerActivity.EXTRA_SOUND_ENABLED, true));
        // Robolectric does not start the activity itself, so it is built here from the captured
        // intent.
        ActivityController<FullscreenPlayerActivity> fullscreen = Robolectric.buildActivity(FullscreenPlayerActivity.class, intent).setup();
        Activity activity = fullscreen.get();
        assertEquals("第二课", ((TextView) activity.findViewById(R.id.titleText)).getText().toString());
        activity.findViewById(R.id.muteButton).performClick();
        // The fullscreen mute button changes the manager's player, so fullscreen plays on the same
        // player as the feed.
        assertEquals(1f, player().getVolume(), 0f);
        assertEquals(R.drawable.ic_sound_on, shadowOf(((ImageButton) activity.findViewById(R.id.muteButton)).getDrawable()).getCreatedFromResId());
        activity.findViewById(R.id.control_play_pause).performClick();
        assertTrue(player().getPlayWhenReady());
        player().seekTo(5000);
        // Exiting finishes with RESULT_OK and the player's position, here 5000 ms.
        activity.findViewById(R.id.exitFullscreenButton).performClick();

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(5000, result.getLongExtra(FullscreenPlayerActivity.RESULT_POSITION, 0));
        // Handing the result back to the main activity lets the feed take over the returned
        // position and play state.
        shadowOf(page.activity).receiveResult(intent, Activity.RESULT_OK, result);
        page.settle();

        // Nothing decodes here, so the player never reports playing: the overlay comes back paused.
        assertEquals(5000, player().getCurrentPosition());
        assertPlaying("https://media.test/2.mp4", false);
        // The pause icon shows while playback is paused. Tapping its parent, the page itself,
        // resumes playback and hides the icon.
        assertEquals(View.VISIBLE, pageView(1, R.id.pauseIcon).getVisibility());
        ((View) pageView(1, R.id.pauseIcon).getParent()).performClick();
        assertTrue(player().getPlayWhenReady());
        assertEquals(View.GONE, pageView(1, R.id.pauseIcon).getVisibility());
    }

    @Test
    public void hideReopenBackgroundAndClose() throws Exception {
        page.call("ExplorerPlugin", "open", VIDEOS);

        // hide resolves at once. It hides the overlay without removing it and pauses playback.
        assertTrue(new JSONObject(page.call("ExplorerPlugin", "hide", "{}").get(0)).getBoolean("success"));
        assertEquals(View.GONE, container().getVisibility());
        assertFalse(player().getPlayWhenReady());

        // open without videos succeeds here because a hidden feed exists to show again; with no
        // feed, the same call is rejected, as in openWithoutVideosIsRejected.
        assertTrue(new JSONObject(page.call("ExplorerPlugin", "open", "{}").get(0)).getBoolean("success"));
        assertEquals(View.VISIBLE, container().getVisibility());
        assertTrue(player().getPlayWhenReady());

        // While the feed is visible, activity pause and resume stop and restart playback.
        page.controller.pause();
        assertFalse(player().getPlayWhenReady());
        page.controller.resume();
        assertTrue(player().getPlayWhenReady());

        // close resolves at once and removes the overlay, leaving only the original child.
        assertTrue(new JSONObject(page.call("ExplorerPlugin", "close", "{}").get(0)).getBoolean("success"));
        assertEquals(1, content().getChildCount());
    }

    private void assertPlaying(String url, boolean playWhenReady) {
        // The current item's URI shows which video is loaded.
        assertEquals(url, player().getCurrentMediaItem().localConfiguration.uri.toString());
        assertEquals(playWhenReady, player().getPlayWhenReady());
    }

    private ExoPlayer player() {
        // This asks the manager each time, so a test sees whichever player is current rather than
        // one kept from earlier.
        return SharedPlayerManager.getInstance().getPlayer(page.activity);
    }

    private ViewGroup content() {
        return page.activity.findViewById(android.R.id.content);
    }

    private FrameLayout container() {
        // The overlay is the last child added to the content view, so right after open or hide
        // this is the feed's container.
        return (FrameLayout) content().getChildAt(content().getChildCount() - 1);
    }

    private <T extends View> T overlayView(int id) {
        return container().findViewById(id);
    }

    private <T extends View> T pageView(int position, int id) {
        // ViewPager2 holds its pages in an inner RecyclerView at child 0. For a position that is
        // not bound, findViewHolderForAdapterPosition returns null and this throws a
        // NullPointerException.
        RecyclerView pages = (RecyclerView) this.<ViewPager2>overlayView(R.id.viewPager).getChildAt(0);
        return pages.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }
}
