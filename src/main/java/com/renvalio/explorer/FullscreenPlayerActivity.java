/*
 * Plays one video URL in landscape full screen on the ExoPlayer owned by SharedPlayerManager, so
 * playback continues without a second player. onCreate reads the start state from intent extras,
 * binds its PlayerView to the shared player, and seeks and plays or pauses to match. The back
 * button, system back and exit button all finish through finishWithResult, which returns RESULT_OK
 * with the final position and whether playback was running. onDestroy removes only this activity's
 * listener and its view binding, and leaves the player for the overlay to keep using.
 */
package com.renvalio.explorer;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;

/**
 * FullscreenPlayerActivity - 全屏视频播放器
 * 使用共享播放器实例，支持无缝状态同步
 */
public class FullscreenPlayerActivity extends AppCompatActivity {

    /**
     * The EXTRA_ keys are filled by ExplorerPlugin when it starts this activity. The RESULT_ keys
     * are read back in ExplorerPlugin.handleFullscreenResult.
     */
    public static final String EXTRA_VIDEO_URL = "video_url";
    public static final String EXTRA_VIDEO_TITLE = "video_title";
    public static final String EXTRA_START_POSITION = "start_position";
    public static final String EXTRA_SOUND_ENABLED = "sound_enabled";
    public static final String EXTRA_IS_PLAYING = "is_playing";
    public static final String RESULT_POSITION = "result_position";
    public static final String RESULT_IS_PLAYING = "result_is_playing";

    private PlayerView playerView;
    private ImageButton backButton;
    private TextView titleText;
    private ImageButton muteButton;
    private ProgressBar loadingProgress;
    private ImageButton exitFullscreenButton;
    private ImageView centerPlayPause;
    private View topBar;

    private String videoUrl;
    private String videoTitle;
    private long startPosition = 0;
    private boolean soundEnabled = true;
    /**
     * Comes from EXTRA_IS_PLAYING and decides whether initPlayer calls play or pause.
     */
    private boolean shouldStartPlaying = true;

    private final SharedPlayerManager sharedPlayerManager = SharedPlayerManager.getInstance();

    /**
     * 3000 ms serves both as the controller's own timeout and as the delay before hideRunnable
     * runs.
     */
    private static final int AUTO_HIDE_DELAY = 3000;
    private Handler hideHandler = new Handler(Looper.getMainLooper());
    /**
     * A single Runnable instance lets removeCallbacks cancel a pending hide before a new one is
     * scheduled.
     */
    private Runnable hideRunnable = this::hideSystemUI;
    /**
     * Kept in a field so onDestroy can remove it, because the shared player outlives this
     * activity.
     */
    private Player.Listener fullscreenListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        
        getWindow().setFlags(
            WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN
        );
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The layout must be set before initViews looks up its views.
        setContentView(R.layout.activity_fullscreen_player);

        // The extras are read before initViews because it uses the title and the sound flag.
        videoUrl = getIntent().getStringExtra(EXTRA_VIDEO_URL);
        videoTitle = getIntent().getStringExtra(EXTRA_VIDEO_TITLE);
        startPosition = getIntent().getLongExtra(EXTRA_START_POSITION, 0);
        soundEnabled = getIntent().getBooleanExtra(EXTRA_SOUND_ENABLED, true);
        shouldStartPlaying = getIntent().getBooleanExtra(EXTRA_IS_PLAYING, true);

        initViews();
        initPlayer();
        hideSystemUI();
    }

    private void initViews() {
        playerView = findViewById(R.id.playerView);
        backButton = findViewById(R.id.backButton);
        titleText = findViewById(R.id.titleText);
        loadingProgress = findViewById(R.id.loadingProgress);
        topBar = findViewById(R.id.topBar);

        // These views live inside the PlayerView's controller layout, so they may be null, and
        // each use below is guarded.
        centerPlayPause = playerView.findViewById(R.id.control_play_pause);
        muteButton = playerView.findViewById(R.id.muteButton);
        exitFullscreenButton = playerView.findViewById(R.id.exitFullscreenButton);

        if (videoTitle != null) {
            titleText.setText(videoTitle);
        }

        backButton.setOnClickListener(v -> finishWithResult());

        if (muteButton != null) {
            updateMuteButtonUI();
            muteButton.setOnClickListener(v -> {
                // Only the local flag and the shared player's volume change; 1.0 means full volume
                // and 0.0 means muted.
                soundEnabled = !soundEnabled;
                sharedPlayerManager.setVolume(soundEnabled ? 1.0f : 0.0f);
                updateMuteButtonUI();
            });
        }

        if (exitFullscreenButton != null) {
            exitFullscreenButton.setOnClickListener(v -> finishWithResult());
        }

        playerView.setOnClickListener(v -> toggleControlsVisibility());

        if (centerPlayPause != null) {
            centerPlayPause.setOnClickListener(v -> {
                if (sharedPlayerManager.isPlaying()) {
                    sharedPlayerManager.pause();
                } else {
                    sharedPlayerManager.play();
                }
                updateCenterPlayPauseIcon();
            });
        }
    }

    private void initPlayer() {
        // attach unbinds any other PlayerView from the shared player first, so only this view
        // renders it.
        sharedPlayerManager.attach(playerView, this);
        
        playerView.setControllerShowTimeoutMs(AUTO_HIDE_DELAY);
        // With hide-on-touch off, taps reach toggleControlsVisibility instead of the controller's
        // built-in toggling.
        playerView.setControllerHideOnTouch(false);

        sharedPlayerManager.setVolume(soundEnabled ? 1.0f : 0.0f);
        
        fullscreenListener = new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                switch (state) {
                    case Player.STATE_IDLE:
                        loadingProgress.setVisibility(View.GONE);
                        break;
                    case Player.STATE_BUFFERING:
                        loadingProgress.setVisibility(View.VISIBLE);
                        break;
                    case Player.STATE_READY:
                        loadingProgress.setVisibility(View.GONE);
                        break;
                    // When playback ends, it seeks to 0 and plays again, so the video loops.
                    case Player.STATE_ENDED:
                        sharedPlayerManager.seekTo(0);
                        sharedPlayerManager.play();
                        break;
                }
                updateCenterPlayPauseIcon();
            }

            @Override
            public void onIsPlayingChanged(boolean isPlaying) {
                updateCenterPlayPauseIcon();
            }
        };
        
        // getPlayer builds a new player if the overlay released the old one. The listener then
        // receives state changes whatever path led here.
        sharedPlayerManager.getPlayer(this).addListener(fullscreenListener);

        if (videoUrl != null) {
            // setMediaIfNeeded skips reloading when the URL matches the media already loaded, so
            // the overlay's buffered media is reused. A position of 0 or less causes no seek.
            sharedPlayerManager.setMediaIfNeeded(this, videoUrl);
            if (startPosition > 0) {
                sharedPlayerManager.seekTo(startPosition);
            }
            if (shouldStartPlaying) {
                sharedPlayerManager.play();
            } else {
                sharedPlayerManager.pause();
            }
            updateCenterPlayPauseIcon();
        }
    }

    private void updateMuteButtonUI() {
        if (muteButton != null) {
            muteButton.setImageResource(soundEnabled ? R.drawable.ic_sound_on : R.drawable.ic_sound_off);
        }
    }

    private void hideSystemUI() {
        WindowInsetsControllerCompat windowInsetsController = WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView());
        if (windowInsetsController != null) {
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars());
            windowInsetsController.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        }
        // The top bar is hidden together with the system bars and controller, so
        // toggleControlsVisibility treats all three as one state.
        topBar.setVisibility(View.GONE);
        playerView.hideController();
    }

    private void showSystemUI() {
        topBar.setVisibility(View.VISIBLE);
        playerView.showController();
        // Cancelling before posting restarts the timer, so each show lasts the full
        // AUTO_HIDE_DELAY from the latest tap.
        hideHandler.removeCallbacks(hideRunnable);
        hideHandler.postDelayed(hideRunnable, AUTO_HIDE_DELAY);
    }

    private void toggleControlsVisibility() {
        // If either the top bar or the controller is showing, a tap hides everything. Otherwise it
        // shows both.
        if (topBar.getVisibility() == View.VISIBLE || playerView.isControllerFullyVisible()) {
            hideSystemUI();
        } else {
            showSystemUI();
        }
    }

    private void finishWithResult() {
        // 先暂停播放，再获取最终位置
        boolean wasPlaying = sharedPlayerManager.isPlaying();
        sharedPlayerManager.pause();
        
        Intent result = new Intent();
        result.putExtra(RESULT_POSITION, sharedPlayerManager.getCurrentPosition());
        result.putExtra(RESULT_IS_PLAYING, wasPlaying);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onBackPressed() {
        // The result is set before the activity finishes, or the caller would get RESULT_CANCELED.
        finishWithResult();
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // When the activity is finishing, finishWithResult has already paused. This pause covers
        // only going to the background or being covered.
        if (!isFinishing()) {
            // 暂停播放但不释放
            sharedPlayerManager.pause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        hideSystemUI();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        hideHandler.removeCallbacks(hideRunnable);
        // 只移除 listener，不释放播放器
        try {
            // getPlayer may build a new player if the shared one was released meanwhile. Any
            // exception here is ignored so detach below still runs.
            ExoPlayer p = sharedPlayerManager.getPlayer(this);
            if (fullscreenListener != null) {
                p.removeListener(fullscreenListener);
                fullscreenListener = null;
            }
        } catch (Exception e) {}
        
        // 在这里 detach，这样下一次 initPlayer -> attach 时才能正常工作
        // 但不释放 player
        sharedPlayerManager.detach(playerView);
    }

    private void updateCenterPlayPauseIcon() {
        // The icon reflects the shared player's actual state rather than the last button tap.
        if (centerPlayPause == null) return;
        boolean isPlaying = sharedPlayerManager.isPlaying();
        centerPlayPause.setImageResource(isPlaying ? R.drawable.ic_pause : R.drawable.ic_play);
    }
}
