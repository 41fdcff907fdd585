/*
 * Shows a native video-list overlay over the web content and controls it from JavaScript through
 * open, hide and close. open turns the "videos" array into VideoItem objects, keeps the call
 * alive, and posts showOverlayView to the main thread. showOverlayView places a margined
 * FrameLayout holding an ExplorerOverlayView inside the activity's content view. The overlay's
 * callback sends "closed" and "videoChanged" events and starts FullscreenPlayerActivity, whose
 * result handleFullscreenResult uses to resume the overlay. The three volatile fields are shared
 * between plugin methods and main-thread posts, and hideOverlayView clears them and releases the
 * shared player.
 */
package com.renvalio.explorer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResult;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * ExplorerPlugin - 视频浏览器插件
 * 
 * 使用原生覆盖视图显示视频列表
 */
@CapacitorPlugin(name = "ExplorerPlugin")
public class ExplorerPlugin extends Plugin {

    private static final String TAG = "ExplorerPlugin";
    
    /**
     * Set only by showOverlayView and cleared by hideOverlayView. While it is non-null, the
     * overlay exists, either visible or hidden by hide().
     */
    private volatile FrameLayout overlayContainer;
    private volatile ExplorerOverlayView explorerView;
    /**
     * Holds the kept-alive open call from open until resolveOpenCall. It is also the call handed
     * to startActivityForResult, so the fullscreen result reaches handleFullscreenResult.
     */
    private volatile PluginCall currentCall;

    /**
     * All view creation, removal and visibility changes are posted here because Android views must
     * be touched on the UI thread.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());

    @Override
    public void load() {
        super.load();
        Log.d(TAG, "ExplorerPlugin loaded");
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        if (explorerView != null) {
            explorerView.pausePlayback();
            Log.d(TAG, "App进入后台，已暂停视频播放");
        }
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        // The visibility check keeps an overlay hidden by hide() paused when the app returns to
        // the foreground.
        if (explorerView != null && overlayContainer != null && overlayContainer.getVisibility() == View.VISIBLE) {
            // App 回到前台且覆盖视图可见时，恢复播放
            explorerView.resumePlayback(0);
             Log.d(TAG, "App回到前台，已恢复视频播放");
        }
    }

    /**
     * 打开视频播放器
     */
    @PluginMethod
    public void open(PluginCall call) {
        Log.d(TAG, "=== 开始打开视频播放器（嵌入式） ===");

        // 如果已经显示，直接复用
        if ((overlayContainer != null && explorerView != null) || currentCall != null) {
            // The reuse path ignores every new argument (videos, index, margins) and resolves at
            // once, also while a first open's overlay is still being created. A first open instead
            // stays kept alive until the overlay closes.
            Log.d(TAG, "♻️ 复用现有播放器实例");
            
            // 确保容器可见并恢复播放
            mainHandler.post(() -> {
                if (overlayContainer != null) {
                    overlayContainer.setVisibility(View.VISIBLE);
                }
                if (explorerView != null) {
                    explorerView.resumePlayback(0);
                }
            });
            
            call.resolve();
            return;
        }

        // 获取参数
        JSArray videosJson = call.getArray("videos");
        // Rejecting here happens before currentCall is set, so a failed open leaves nothing kept
        // alive and a later open takes the normal path.
        if (videosJson == null || videosJson.length() == 0) {
            Log.e(TAG, "❌ 视频列表为空");
            call.reject("视频列表不能为空");
            return;
        }

        int initialIndex = call.getInt("initialIndex", 0);
        boolean soundEnabled = call.getBoolean("soundEnabled", true);
        boolean showControls = call.getBoolean("showControls", true);
        
        // 获取边距参数
        int topMargin = call.getInt("top", 0);
        int bottomMargin = call.getInt("bottom", 0);
        
        Log.d(TAG, "视频数量: " + videosJson.length());
        Log.d(TAG, "初始索引: " + initialIndex);
        Log.d(TAG, "声音开启: " + soundEnabled);

        Activity activity = getActivity();
        if (activity == null) {
            Log.e(TAG, "❌ Activity is null");
            call.reject("Activity is null");
            return;
        }

        try {
            // 解析视频列表
            List<VideoItem> videos = new ArrayList<>();
            // A JSONException from any element aborts the whole open in the catch below.
            // currentCall is assigned only after the loop, so a parse failure never leaves a
            // kept-alive call behind.
            for (int i = 0; i < videosJson.length(); i++) {
                JSONObject videoJson = videosJson.getJSONObject(i);
                VideoItem item = VideoItem.fromJson(videoJson);
                videos.add(item);
            }

            // 保存 call 引用（使用 keepAlive，在 close 时才 resolve）
            currentCall = call;
            // This keeps the call open after open() returns. It is resolved in onClose or close() and
            // is also the saved call for the fullscreen activity.
            call.setKeepAlive(true);

            // 在主线程创建覆盖视图
            mainHandler.post(() -> {
                // The lambda captures the locals, so the overlay is built with the values read on
                // this call even though it runs later on the main thread.
                showOverlayView(activity, videos, initialIndex, soundEnabled, showControls, topMargin, bottomMargin);
            });

            Log.d(TAG, "✅ 视频播放器已启动（嵌入式）");
        } catch (JSONException e) {
            Log.e(TAG, "❌ 解析视频列表失败: " + e.getMessage());
            call.reject("解析视频列表失败: " + e.getMessage());
        }
    }

    /**
     * 显示覆盖视图
     */
    private void showOverlayView(Activity activity, List<VideoItem> videos, int initialIndex,
                                  boolean soundEnabled, boolean showControls, int topDp, int bottomDp) {
        // 获取根容器
        ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
        
        // 如果已有旧容器，先移除
        if (overlayContainer != null) {
            // Removes a leftover container. In the normal path this field is null, because open
            // returns early through the reuse branch while an overlay exists.
            rootView.removeView(overlayContainer);
        }
        
        // 计算像素值
        float density = activity.getResources().getDisplayMetrics().density;
        // Converts dp to pixels and truncates the fraction. For example, 56 dp at density 2.75
        // gives 154.0, which becomes 154 px.
        int topMargin = (int) (topDp * density);
        int bottomMargin = (int) (bottomDp * density);
        
        // 创建新的覆盖容器
        overlayContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams containerLp = new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        );
        // The margins keep the web content above and below the overlay uncovered.
        containerLp.topMargin = topMargin;
        containerLp.bottomMargin = bottomMargin;
        overlayContainer.setLayoutParams(containerLp);
        
        // 创建 ExplorerOverlayView
        explorerView = new ExplorerOverlayView(activity, showControls);
        explorerView.setLayoutParams(new FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        ));
        
        explorerView.setCallback(new ExplorerOverlayView.Callback() {
            @Override
            public void onClose(int lastIndex, String lastVideoId) {
                // 隐藏覆盖视图
                hideOverlayView();
                
                // 通知 Web 端
                JSObject result = new JSObject();
                result.put("lastIndex", lastIndex);
                result.put("lastVideoId", lastVideoId);
                notifyListeners("closed", result);
                
                // 完成插件调用
                resolveOpenCall();
            }

            @Override
            public void onVideoChanged(int index, String videoId) {
                JSObject data = new JSObject();
                data.put("index", index);
                data.put("videoId", videoId);
                notifyListeners("videoChanged", data);
            }

            @Override
            public void onFullscreenRequest(int index, String videoUrl, String videoTitle, 
                                            long startPosition, boolean soundEnabled) {
                Log.d(TAG, "请求全屏播放: " + videoUrl);
                
                // 获取当前播放状态
                boolean isPlaying = SharedPlayerManager.getInstance().isPlaying();
                
                // 暂停视频并保存最终状态
                explorerView.pausePlayback();

                // 启动全屏 Activity
                Intent intent = new Intent(activity, FullscreenPlayerActivity.class);
                intent.putExtra(FullscreenPlayerActivity.EXTRA_VIDEO_URL, videoUrl);
                intent.putExtra(FullscreenPlayerActivity.EXTRA_VIDEO_TITLE, videoTitle);
                intent.putExtra(FullscreenPlayerActivity.EXTRA_START_POSITION, startPosition);
                intent.putExtra(FullscreenPlayerActivity.EXTRA_SOUND_ENABLED, soundEnabled);
                intent.putExtra(FullscreenPlayerActivity.EXTRA_IS_PLAYING, isPlaying);
                
                // Capacitor saves currentCall and later calls the method named
                // "handleFullscreenResult" with that call and the activity result.
                startActivityForResult(currentCall, intent, "handleFullscreenResult");
            }
        });
        
        // 初始化视频列表
        explorerView.setVideos(videos, initialIndex, soundEnabled);
        
        // 添加到容器
        overlayContainer.addView(explorerView);
        
        // 添加到根视图
        rootView.addView(overlayContainer);
        
        Log.d(TAG, "覆盖视图已显示");
    }

    /**
     * 隐藏覆盖视图
     */
    private void hideOverlayView() {
        // Posting lets close() and onClose call this from any thread. The null checks run inside
        // the post because the fields may change before it executes.
        mainHandler.post(() -> {
            if (overlayContainer != null) {
                Activity activity = getActivity();
                if (activity != null) {
                    ViewGroup rootView = activity.getWindow().getDecorView().findViewById(android.R.id.content);
                    rootView.removeView(overlayContainer);
                }
                if (explorerView != null) {
                    explorerView.release();
                    explorerView = null;
                }
                overlayContainer = null;
                
                // 释放共享播放器
                SharedPlayerManager.getInstance().release();
            }
            Log.d(TAG, "覆盖视图已隐藏");
        });
    }

    /**
     * 隐藏但不销毁
     */
    @PluginMethod
    public void hide(PluginCall call) {
        // Views and player stay alive, and the call resolves right away. The reuse path in open
        // makes the container visible again.
        mainHandler.post(() -> {
            if (explorerView != null) {
                // 暂停播放
                explorerView.pausePlayback();
            }

            if (overlayContainer != null) {
                overlayContainer.setVisibility(View.GONE);
            }
        });
        call.resolve();
    }

    /**
     * 关闭播放器
     */
    @PluginMethod
    public void close(PluginCall call) {
        // The kept-alive open call is resolved too. No "closed" event is sent.
        hideOverlayView();
        resolveOpenCall();
        call.resolve();
    }

    /**
     * Resolves and releases the kept-alive open call.
     */
    private void resolveOpenCall() {
        // The null check makes repeated calls no-ops, for example close() followed by a late
        // onClose.
        if (currentCall != null) {
            currentCall.resolve();
            // Releasing removes the saved call from the bridge now that it is resolved.
            currentCall.release(bridge);
            currentCall = null;
        }
    }

    /**
     * 处理全屏 Activity 返回结果
     */
    @ActivityCallback
    private void handleFullscreenResult(PluginCall savedCall, ActivityResult result) {
        int resultCode = result.getResultCode();
        Intent data = result.getData();
        
        Log.d(TAG, "全屏 Activity 返回, resultCode: " + resultCode);
        
        // If the activity returns no data, playback resumes from position 0 as playing.
        if (resultCode == Activity.RESULT_OK) {
            long position = 0;
            boolean isPlaying = true;
            if (data != null) {
                position = data.getLongExtra(FullscreenPlayerActivity.RESULT_POSITION, 0);
                isPlaying = data.getBooleanExtra(FullscreenPlayerActivity.RESULT_IS_PLAYING, true);
            }
            // These effectively final copies are needed because the lambda below cannot capture
            // the reassigned locals.
            long resultPosition = position;
            boolean resultIsPlaying = isPlaying;
            
            // 恢复播放（带退出全屏时的状态）
            mainHandler.post(() -> {
                if (explorerView != null) {
                    explorerView.resumePlayback(resultPosition, resultIsPlaying);
                }
            });
        } else {
            // 全屏未返回结果（例如被取消）
             mainHandler.post(() -> {
                if (explorerView != null) {
                    explorerView.resumePlayback(0);
                }
            });
        }
    }
}
