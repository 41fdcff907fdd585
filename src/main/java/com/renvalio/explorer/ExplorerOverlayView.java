/*
 * Full-screen black overlay that shows a vertically paged list of videos and reports navigation
 * back to a host through its Callback. setVideos stores the list, clamps the start index and
 * builds a new VideoAdapter and page listener. Each page selection then starts playback at that
 * position and reports the video id. The overlay also serves as the adapter's VideoPlayCallback,
 * forwarding fullscreen taps together with its own sound flag. Sound state lives here and is
 * pushed to the adapter on every change. Pause and resume calls do nothing until setVideos has
 * created an adapter.
 */
package com.renvalio.explorer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;
import androidx.viewpager2.widget.ViewPager2;

import java.util.ArrayList;
import java.util.List;

public class ExplorerOverlayView extends FrameLayout implements VideoAdapter.VideoPlayCallback {
    private static final String TAG = "ExplorerOverlayView";
    private VideoAdapter adapter;
    private ImageButton backButton;
    private Callback callback;
    /**
     * Index of the selected page; it is updated on each page selection and read by close, and it
     * can be -1 after setVideos with an empty list.
     */
    private int currentIndex;
    private FrameLayout soundButton;
    private TextView soundButtonText;
    /**
     * Defaults to on, and is copied into each new adapter and into every fullscreen request.
     */
    private boolean soundEnabled;
    private boolean showControls;
    private ViewPager2 viewPager;
    private ViewPager2.OnPageChangeCallback pageChangeCallback;
    private List<VideoItem> videoList;

    public interface Callback {
        void onClose(int lastIndex, String lastVideoId);

        void onFullscreenRequest(int index, String videoUrl, String videoTitle, long startPosition, boolean soundEnabled);

        void onVideoChanged(int index, String videoId);
    }

    public ExplorerOverlayView(Context context) {
        super(context);
        this.videoList = new ArrayList<>();
        this.currentIndex = 0;
        this.soundEnabled = true;
        this.showControls = true;
        init(context, true);
    }

    public ExplorerOverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.videoList = new ArrayList<>();
        this.currentIndex = 0;
        this.soundEnabled = true;
        this.showControls = true;
        init(context, true);
    }

    public ExplorerOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.videoList = new ArrayList<>();
        this.currentIndex = 0;
        this.soundEnabled = true;
        this.showControls = true;
        init(context, true);
    }

    /**
     * Only this constructor lets the caller hide the controls; the field is first set to true like
     * in the other constructors and then overwritten in init.
     */
    public ExplorerOverlayView(Context context, boolean showControls) {
        super(context);
        this.videoList = new ArrayList<>();
        this.currentIndex = 0;
        this.soundEnabled = true;
        this.showControls = true;
        init(context, showControls);
    }

    /**
     * Inflates the layout into this view, so the looked-up views exist only after this runs. With
     * controls hidden the top bar is set to GONE and no click listeners are attached, so the back
     * and sound buttons never react.
     */
    private void init(Context context, boolean showControls) {
        this.showControls = showControls;
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.activity_explorer, this, true);
        this.viewPager = findViewById(R.id.viewPager);
        this.backButton = findViewById(R.id.backButton);
        this.soundButton = findViewById(R.id.soundButton);
        this.soundButtonText = findViewById(R.id.soundButtonText);
        View topControlBar = findViewById(R.id.topControlBar);
        if (topControlBar != null) {
            topControlBar.setVisibility(showControls ? View.VISIBLE : View.GONE);
        }
        if (showControls) {
            setupButtons();
        }
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * The given list is stored as is. The start index is capped at the last position but not
     * raised from below: startIndex 5 with 3 videos gives 2, while an empty list gives -1. A fresh
     * adapter is built on each call.
     */
    public void setVideos(List<VideoItem> videos, int startIndex, boolean soundEnabled) {
        this.videoList = videos;
        this.currentIndex = Math.min(startIndex, videos.size() - 1);
        this.soundEnabled = soundEnabled;
        updateSoundButtonUI();
        setupViewPager();
    }

    private void setupViewPager() {
        this.adapter = new VideoAdapter(this.videoList, this);
        this.adapter.setSoundEnabled(this.soundEnabled);
        this.viewPager.setAdapter(this.adapter);
        this.viewPager.setOrientation(ViewPager2.ORIENTATION_VERTICAL);
        this.viewPager.setOffscreenPageLimit(1);
        // Playback starts here, before the page jump. The page listener is registered afterwards,
        // so the start index is not reported through onVideoChanged. A listener of an earlier
        // setVideos is removed first.
        this.adapter.playAt(this.currentIndex);
        this.viewPager.setCurrentItem(this.currentIndex, false);
        if (this.pageChangeCallback != null) {
            this.viewPager.unregisterOnPageChangeCallback(this.pageChangeCallback);
        }
        this.pageChangeCallback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                ExplorerOverlayView.this.currentIndex = position;
                Log.d(ExplorerOverlayView.TAG, "切换到视频: " + position);
                ExplorerOverlayView.this.adapter.playAt(position);
                // Asks ViewPager2 to rebind its pages after playback has moved to the new
                // position.
                ExplorerOverlayView.this.adapter.notifyDataSetChanged();
                // The size check skips the report when the position lies beyond the stored list.
                if (ExplorerOverlayView.this.callback != null && position < ExplorerOverlayView.this.videoList.size()) {
                    ExplorerOverlayView.this.callback.onVideoChanged(position, ExplorerOverlayView.this.videoList.get(position).getId());
                }
            }
        };
        this.viewPager.registerOnPageChangeCallback(this.pageChangeCallback);
    }

    private void setupButtons() {
        this.backButton.setOnClickListener(view -> close());
        this.soundButton.setOnClickListener(view -> toggleSound());
    }

    /**
     * Flips the shared flag and pushes it to the current adapter; later fullscreen requests carry
     * the new value.
     */
    private void toggleSound() {
        this.soundEnabled = !this.soundEnabled;
        this.adapter.setSoundEnabled(this.soundEnabled);
        updateSoundButtonUI();
        Log.d(TAG, "声音已" + (this.soundEnabled ? "开启" : "关闭"));
    }

    private void updateSoundButtonUI() {
        this.soundButtonText.setText(this.soundEnabled ? "🔊" : "🔇");
    }

    private void close() {
        if (this.callback != null) {
            // An out-of-range index, such as -1 after an empty list, is reported with an empty
            // video id instead of being read from the list.
            String videoId = (this.currentIndex < 0 || this.currentIndex >= this.videoList.size()) ? "" : this.videoList.get(this.currentIndex).getId();
            this.callback.onClose(this.currentIndex, videoId);
        }
    }

    @Override
    public void onVideoReady(int index, ExoPlayer player) {
        Log.d(TAG, "视频准备就绪: " + index);
    }

    @Override
    public void onVideoClick(int index) {
        Log.d(TAG, "点击视频: " + index);
    }

    @Override
    public void onFullscreenClick(int index, String url, String title, long currentPosition) {
        Log.d(TAG, "全屏点击: " + index + ", url=" + url);
        if (this.callback != null) {
            this.callback.onFullscreenRequest(index, url, title, currentPosition, this.soundEnabled);
        }
    }

    public void pausePlayback() {
        if (this.adapter != null) {
            this.adapter.pauseCurrentPlayback();
            Log.d(TAG, "已暂停当前播放");
        }
    }

    public void resumePlayback(long position) {
        resumePlayback(position, true);
    }

    /**
     * The user-paused flag is set to the inverse of shouldPlay before resumeCurrentPlayback runs
     * with the position; the one-argument form passes true, so it clears that flag.
     */
    public void resumePlayback(long position, boolean shouldPlay) {
        if (this.adapter != null) {
            this.adapter.setUserPaused(!shouldPlay);
            this.adapter.resumeCurrentPlayback(position);
            Log.d(TAG, "已恢复当前播放: " + position);
        }
    }

    public void release() {
        Log.d(TAG, "资源已释放");
    }
}
