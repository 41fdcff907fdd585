/*
 * Binds VideoItem rows to item views and routes one shared ExoPlayer, held by SharedPlayerManager,
 * to whichever row is the current playing position. playAt records the target position,
 * onViewAttachedToWindow starts playback when that row's view attaches, and
 * onViewDetachedFromWindow stops it, with currentPlayingHolder tracking the holder that owns the
 * player. The adapter-wide soundEnabled and userPaused flags are read by a holder each time it
 * starts, so a mute or a pause carries over when playback moves to another row. Taps, fullscreen
 * requests and readiness are reported through VideoPlayCallback. The adapter must be attached to a
 * RecyclerView before playAt switches holders, because playAt looks up the new holder there.
 */
package com.renvalio.explorer;

import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.ui.PlayerView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * 视频列表适配器
 */
public class VideoAdapter extends RecyclerView.Adapter<VideoAdapter.VideoViewHolder> {
    
    /**
     * Kept as the reference passed in: rows are read from it by position in onBindViewHolder, and
     * its size is the item count.
     */
    private final List<VideoItem> videoList;
    private final VideoPlayCallback callback;
    /**
     * Applied as volume 1.0 or 0.0 every time a holder starts playback.
     */
    private boolean soundEnabled = true; // 是否启用声音
    /**
     * Adapter positions start at 0, so -1 means no row is selected and no attach starts playback
     * until playAt sets a position.
     */
    private int currentPlayingPosition = -1; // 当前正在播放的位置
    /**
     * Pause and resume act only through this holder and do nothing while it is null; it is cleared
     * when that holder's view detaches.
     */
    private VideoViewHolder currentPlayingHolder = null; // 当前正在播放的 ViewHolder
    /**
     * Shared by all holders: togglePlayPause writes it, startPlayback reads it to choose between
     * play and pause, and playAt clears it.
     */
    private boolean userPaused = false; // 用户是否手动暂停
    private final SharedPlayerManager sharedPlayerManager; // 共享播放器管理器
    /**
     * Captured in onAttachedToRecyclerView; playAt uses it to find the holder at the new position.
     */
    private RecyclerView recyclerView;
    
    /**
     * 视频播放回调接口
     */
    public interface VideoPlayCallback {
        /**
         * 点击视频时调用
         */
        void onVideoClick(int position);
        
        /**
         * 点击全屏按钮时调用
         */
        void onFullscreenClick(int position, String videoUrl, String title, long currentPosition);
        
        /**
         * 视频准备就绪时调用
         */
        void onVideoReady(int position, ExoPlayer player);
    }
    
    public VideoAdapter(List<VideoItem> videoList, VideoPlayCallback callback) {
        this.videoList = videoList;
        this.callback = callback;
        this.sharedPlayerManager = SharedPlayerManager.getInstance();
    }
    
    /**
     * 设置是否启用声音
     */
    public void setSoundEnabled(boolean enabled) {
        this.soundEnabled = enabled;
        // The live player changes volume at once, and the stored flag makes later startPlayback
        // calls apply the same volume again.
        sharedPlayerManager.setVolume(enabled ? 1.0f : 0.0f);
    }
    
    /**
     * 设置当前播放位置
     */
    public void playAt(int position) {
        // This records the target and clears the pause. The previous holder stops, and a holder
        // already attached at the target takes over, so resumeCurrentPlayback plays the target.
        // Otherwise playback begins when that position's view next attaches.
        this.currentPlayingPosition = position;
        this.userPaused = false;
        // Nothing is switched when the current holder already sits at the target.
        // findViewHolderForAdapterPosition returns null when the target row is not laid out, which
        // leaves currentPlayingHolder null until that view attaches.
        if (currentPlayingHolder != null && currentPlayingHolder.getBindingAdapterPosition() != position) {
            currentPlayingHolder.stopPlayback();
            currentPlayingHolder = (VideoViewHolder) recyclerView.findViewHolderForAdapterPosition(position);
        }
    }
    
    /**
     * 设置是否手动暂停
     */
    public void setUserPaused(boolean paused) {
        // Only the flag changes; it takes effect at the next startPlayback.
        this.userPaused = paused;
    }
    
    /**
     * 停止当前播放
     */
    public void pauseCurrentPlayback() {
        if (currentPlayingHolder != null) {
            // stopPlayback also detaches the view and drops the listener, so resuming has to go
            // back through startPlayback to reattach.
            currentPlayingHolder.stopPlayback();
        }
    }
    
    /**
     * 恢复当前播放
     */
    public void resumeCurrentPlayback(long fromPosition) {
        if (currentPlayingHolder != null) {
            // Zero or less keeps the player's current position; for example
            // resumeCurrentPlayback(15000) seeks to 15 s before starting. startPlayback still
            // honours userPaused.
            if (fromPosition > 0) {
                currentPlayingHolder.seekTo(fromPosition);
            }
            currentPlayingHolder.startPlayback(soundEnabled);
        }
    }
    
    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_video, parent, false);
        return new VideoViewHolder(view);
    }
    
    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        VideoItem item = videoList.get(position);
        holder.bind(item, position);
    }
    
    @Override
    public int getItemCount() {
        return videoList.size();
    }
    
    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }
    
    @Override
    public void onViewAttachedToWindow(@NonNull VideoViewHolder holder) {
        super.onViewAttachedToWindow(holder);
        
        int position = holder.getBindingAdapterPosition();
        
        // 只对当前播放位置的项目开始播放
        if (position == currentPlayingPosition) {
            // Recording the holder here is what lets pause, resume and detach reach it later.
            currentPlayingHolder = holder;
            holder.startPlayback(soundEnabled);
        }
    }
    
    @Override
    public void onViewDetachedFromWindow(@NonNull VideoViewHolder holder) {
        super.onViewDetachedFromWindow(holder);
        // Every detaching holder stops, but stopPlayback pauses the shared player only if this
        // holder's view still holds it.
        holder.stopPlayback();
        if (currentPlayingHolder == holder) {
            currentPlayingHolder = null;
        }
    }
    
    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        super.onViewRecycled(holder);
        // Drops this holder's listener and player view before reuse; the shared player itself
        // stays alive.
        holder.releasePlayerView();
    }
    
    /**
     * ViewHolder 类
     */
    class VideoViewHolder extends RecyclerView.ViewHolder {
        private final PlayerView playerView;
        private final TextView titleText;
        private final TextView descriptionText;
        private final ProgressBar loadingProgress;
        private final ImageView pauseIcon;
        private final SeekBar progressBar;
        private final TextView fullscreenButton;
        private VideoItem currentItem;
        private int currentPosition;
        private Player.Listener playerListener;
        /**
         * Runs on the main looper, so updateProgress can touch views directly.
         */
        private final Handler progressHandler = new Handler(Looper.getMainLooper());
        private final Runnable progressRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                // Reposts itself every 200 ms until stopProgressUpdates removes it.
                progressHandler.postDelayed(this, 200);
            }
        };
        
        public VideoViewHolder(@NonNull View itemView) {
            super(itemView);
            playerView = itemView.findViewById(R.id.playerView);
            titleText = itemView.findViewById(R.id.titleText);
            descriptionText = itemView.findViewById(R.id.descriptionText);
            loadingProgress = itemView.findViewById(R.id.loadingProgress);
            pauseIcon = itemView.findViewById(R.id.pauseIcon);
            progressBar = itemView.findViewById(R.id.progressBar);
            fullscreenButton = itemView.findViewById(R.id.fullscreenButton);
            
            // 禁用水平方向的拖动 (进度条只显示进度，不能手动拖动)
            progressBar.setEnabled(false);
            
            // 点击屏幕暂停/播放
            itemView.setOnClickListener(v -> {
                // The toggle runs first, so the callback sees the new play or pause state.
                togglePlayPause();
                if (callback != null) {
                    callback.onVideoClick(currentPosition);
                }
            });
            
            // 全屏按钮
            fullscreenButton.setOnClickListener(v -> {
                if (callback != null && currentItem != null) {
                    // Read from the shared player at click time so the fullscreen screen can
                    // continue from the same point.
                    long pos = sharedPlayerManager.getCurrentPosition();
                    callback.onFullscreenClick(currentPosition, currentItem.getUrl(), 
                        currentItem.getTitle(), pos);
                }
            });
        }
        
        /**
         * 切换播放/暂停
         */
        private void togglePlayPause() {
            ExoPlayer player = sharedPlayerManager.getPlayer(itemView.getContext());
            // userPaused is updated with the player so the choice is honoured when the next holder
            // starts.
            if (player.isPlaying()) {
                sharedPlayerManager.pause();
                userPaused = true;
                pauseIcon.setVisibility(View.VISIBLE);
            } else {
                sharedPlayerManager.play();
                userPaused = false;
                pauseIcon.setVisibility(View.GONE);
            }
        }
        
        /**
         * 更新进度条
         */
        private void updateProgress() {
            long duration = sharedPlayerManager.getDuration();
            if (duration > 0) {
                // Progress is scaled to thousandths of the duration, multiplied before dividing to
                // keep integer precision; for example 30,000 ms of 120,000 ms gives 30,000,000 /
                // 120,000 = 250. Nothing is set while the duration is unknown or zero.
                int progress = (int) ((sharedPlayerManager.getCurrentPosition() * 1000) / duration);
                progressBar.setProgress(progress);
            }
        }
        
        private void startProgressUpdates() {
            // Removing first keeps a single chain of callbacks, so calling start twice does not
            // double the update rate.
            progressHandler.removeCallbacks(progressRunnable);
            progressHandler.post(progressRunnable);
        }
        
        private void stopProgressUpdates() {
            progressHandler.removeCallbacks(progressRunnable);
        }
        
        /**
         * Binding touches no player; the stored item and position are used later by startPlayback
         * and the click listeners.
         */
        public void bind(VideoItem item, int position) {
            this.currentItem = item;
            this.currentPosition = position;
            
            // 设置文本
            titleText.setText(item.getTitle());
            descriptionText.setText(item.getDescription());
            
            // 隐藏 PlayerView 的控制器
            playerView.setUseController(false);
        }
        
        /**
         * 开始播放（使用共享播放器）
         */
        public void startPlayback(boolean withSound) {
            // Returns without touching the player when the holder is unbound or the item has no
            // URL.
            if (currentItem == null || currentItem.getUrl() == null) {
                return;
            }
            
            // 将 PlayerView 绑定到共享播放器
            sharedPlayerManager.attach(playerView, itemView.getContext());
            
            // 设置视频媒体源（如果需要）
            sharedPlayerManager.setMediaIfNeeded(itemView.getContext(), currentItem.getUrl());
            
            // 设置音量
            sharedPlayerManager.setVolume(withSound ? 1.0f : 0.0f);
            
            // 根据用户暂停状态决定是否播放
            if (!userPaused) {
                // Play and pause go to the shared player, so they affect whichever view it is
                // attached to, here this holder's view.
                sharedPlayerManager.play();
                pauseIcon.setVisibility(View.GONE);
            } else {
                sharedPlayerManager.pause();
                pauseIcon.setVisibility(View.VISIBLE);
            }
            
            // 启动进度条更新
            startProgressUpdates();
            
            // 监听播放状态
            ExoPlayer player = sharedPlayerManager.getPlayer(itemView.getContext());
            // The listener is registered once per start cycle; repeated startPlayback calls reuse
            // it and add no duplicates.
            if (playerListener == null) {
                playerListener = new Player.Listener() {
                    @Override
                    public void onPlaybackStateChanged(int state) {
                        switch (state) {
                            case Player.STATE_BUFFERING:
                                loadingProgress.setVisibility(View.VISIBLE);
                                break;
                            case Player.STATE_READY:
                                loadingProgress.setVisibility(View.GONE);
                                if (callback != null) {
                                    // Fires on every transition to READY, including after mid-play
                                    // buffering ends, so the callback may get the same position
                                    // several times.
                                    callback.onVideoReady(currentPosition, player);
                                }
                                break;
                            case Player.STATE_ENDED:
                                // 循环播放
                                sharedPlayerManager.seekTo(0);
                                sharedPlayerManager.play();
                                break;
                            case Player.STATE_IDLE:
                                // 播放器空闲
                                loadingProgress.setVisibility(View.GONE);
                                break;
                        }
                    }
                };
                player.addListener(playerListener);
            }
        }
        
        /**
         * 停止播放
         */
        public void stopPlayback() {
            // 暂停播放
            if (playerView.getPlayer() != null) {
                // Pausing only when this view holds the player means stopping a stale holder
                // leaves another row's playback running.
                sharedPlayerManager.pause();
            }
            
            // 移除监听器
            ExoPlayer player = sharedPlayerManager.getPlayer(itemView.getContext());
            if (playerListener != null) {
                player.removeListener(playerListener);
                // Nulling the field lets the next startPlayback register a fresh listener.
                playerListener = null;
            }
            
            // 解绑 PlayerView
            sharedPlayerManager.detach(playerView);
            
            // 停止进度条更新
            stopProgressUpdates();
        }
        
        /**
         * 释放 PlayerView 资源
         */
        public void releasePlayerView() {
            // Does the same cleanup as stopPlayback except pausing, since a recycled view may no
            // longer own the player.
            stopProgressUpdates();
            
            ExoPlayer player = sharedPlayerManager.getPlayer(itemView.getContext());
            if (playerListener != null) {
                player.removeListener(playerListener);
                playerListener = null;
            }
            
            // 解绑 PlayerView（但不释放共享播放器）
            sharedPlayerManager.detach(playerView);
        }
        
        /**
         * 跳转到指定位置
         */
        public void seekTo(long positionMs) {
            sharedPlayerManager.seekTo(positionMs);
        }
    }
}
