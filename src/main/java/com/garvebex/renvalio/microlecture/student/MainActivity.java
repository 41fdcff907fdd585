/*
 * Hosts the Capacitor web app. On creation it installs the splash screen, stores itself in a weak
 * static reference so other components can reach its bridge, locks orientation by screen size,
 * configures the bridge's WebView and appends an app tag to its user agent. Remote WebView
 * debugging starts off. Holding five or more fingers for at least 1.5 seconds flips a flag kept on
 * the activity, which toggles debugging and shows a toast.
 */
package com.garvebex.renvalio.microlecture.student;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Toast;

import androidx.core.splashscreen.SplashScreen;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;
import com.garvebex.renvalio.microlecture.util.DeviceUtils;

import java.lang.ref.WeakReference;

public class MainActivity extends BridgeActivity {
    private boolean debuggingEnabled = false; // 调试模式开关
    /**
     * Weak so that the static field does not keep a destroyed activity alive; readers must expect
     * null before onCreate runs or after the activity is collected.
     */
    private static WeakReference<MainActivity> sInstance;

    // 静态方法获取实例
    public static MainActivity getInstance() {
        return sInstance != null ? sInstance.get() : null;
    }

    // 获取Bridge
    public static Bridge getActiveBridge() {
        MainActivity instance = getInstance();
        // Returns null when no activity is reachable, so callers such as the payment result
        // handler must check before using the bridge.
        return instance != null ? instance.getBridge() : null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // 安装 Splash Screen，必须在 super.onCreate 之前
        SplashScreen.installSplashScreen(this);

        // 调用父类方法
        super.onCreate(savedInstanceState);

        // 保存实例
        sInstance = new WeakReference<>(this);
        // Phones are held in portrait and pads in landscape.
        applyOrientationLock();

        // 禁止 WebView 调试
        WebView.setWebContentsDebuggingEnabled(false);
        // 获取 WebView 并进行配置
        final WebView webView = getBridge().getWebView();
        WebSettings webSettings = webView.getSettings();
        // 设置触摸监听
        setupTouchListener(webView);

        // 1. 允许媒体自动播放（无需用户手势）
        webSettings.setMediaPlaybackRequiresUserGesture(false);

        // 2. 禁用缩放功能
        webSettings.setSupportZoom(false);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setDisplayZoomControls(false);

        webSettings.setJavaScriptEnabled(true);
        // Together with the wide viewport setting, this lays the page out at its viewport width
        // and scales it to fit the screen.
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT); // 使用默认缓存策略

        // 启用DOM存储，以便使用localStorage等
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);

        // 启用图片加载
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);

        // 禁用 WebView 的滚动条
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);

        // Set UA
        setUA(webView);
    }

    // 根据设备类型锁定屏幕方向
    private void applyOrientationLock() {
        String deviceType = DeviceUtils.getDeviceType();
        // Any value other than "pad", including "phone", locks portrait.
        if (!"pad".equals(deviceType)) {
            // 手机锁定竖向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else {
            // 平板锁定横向
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    // 设置WebView触摸事件监听器
    private void setupTouchListener(WebView webView) {
        webView.setOnTouchListener(new View.OnTouchListener() {
            // Holds the time of the latest pointer-down seen with five or more pointers, and it
            // carries over from one gesture to the next.
            private long downTime = 0L;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // 检查五指同时按压1.5秒
                int pointerCount = event.getPointerCount();
                float x = event.getX();
                float y = event.getY();

                // 获取视图尺寸
                int width = v.getWidth();
                int height = v.getHeight();

                // 判断触摸点是否在视图范围内
                boolean insideView = x < width && y < height;

                if (pointerCount >= 5 && insideView) {
                    switch (event.getActionMasked()) {
                        case MotionEvent.ACTION_DOWN:
                        case MotionEvent.ACTION_POINTER_DOWN:
                            // Each extra finger that goes down restarts the timer, so the 1.5
                            // seconds count from when the last finger lands.
                            downTime = System.currentTimeMillis();
                            break;
                        case MotionEvent.ACTION_UP:
                        case MotionEvent.ACTION_POINTER_UP:
                            // Example: the fifth finger lands at 200 ms and one finger lifts at
                            // 1800 ms, giving 1600 ≥ 1500, so debugging toggles; a lift at 1600 ms
                            // gives 1400 and does nothing.
                            if (System.currentTimeMillis() - downTime >= 1500) {
                                toggleDebugging();
                                // 触发点击事件
                                v.performClick();
                            }
                            break;
                    }
                }
                // Returning false leaves the event unconsumed, so the WebView still scrolls and
                // handles the touches as usual.
                return false;
            }
        });
    }

    // 切换调试模式
    private void toggleDebugging() {
        // The flag starts false to match the call in onCreate, so a recreated activity also starts
        // with debugging off.
        debuggingEnabled = !debuggingEnabled;
        // 设置 WebView 调试
        WebView.setWebContentsDebuggingEnabled(debuggingEnabled);

        String message = debuggingEnabled ? "调试模式已开启" : "调试模式已关闭";
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    // Set UA
    private void setUA(WebView webview) {
        // Example: a pad on version 1.0.1 gets " Android_pad_renvalio_microlecture_student/1.0.1"
        // appended. The leading space separates it from the existing agent string.
        String appendStr = String.format(" Android_%s_renvalio_%s/%s", DeviceUtils.getDeviceType(),
                BuildConfig.MICROLECTURE_APP, BuildConfig.VERSION_NAME);
        String originalUserAgent = webview.getSettings().getUserAgentString();
        // The tag is added to whatever agent string is current, so calling this twice would append
        // it twice.
        String userAgent = originalUserAgent + appendStr;

        // 设置新的 User-Agent
        webview.getSettings().setUserAgentString(userAgent);
    }
}
