package com.garvebex.renvalio.microlecture.student;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.MessageHandler;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

/**
 * The app started under Robolectric as a phone starts it: the device has a WebView and has been up
 * for a while, the launcher activity comes from the manifest. It then plays the web page's part: it
 * posts messages to the bridge's {@code androidBridge} interface and collects what the bridge sends
 * back to the page through {@code window.Capacitor.fromNative(...)}.
 */
public class WebPage {
    private static final String FROM_NATIVE = "window.Capacitor.fromNative(";

    public final ActivityController<? extends Activity> controller;
    public final MainActivity activity;
    public final WebView webView;
    private final MessageHandler androidBridge;
    private String lastScript;
    private int callbackId;

    @SuppressWarnings("unchecked")
    private WebPage() throws ClassNotFoundException {
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        // A phone has been up for a while: the Alipay SDK refuses requests in the first seconds.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));

        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        controller = Robolectric.buildActivity(launcher, launch).setup();
        activity = (MainActivity) controller.get();
        webView = activity.getBridge().getWebView();
        androidBridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        settle();
    }

    public static WebPage launch() throws ClassNotFoundException {
        return new WebPage();
    }

    /** Calls a plugin method as the page does and returns the bridge's answers to the page. */
    public List<String> call(String pluginId, String methodName, String options) {
        return post("{\"callbackId\":\"" + (++callbackId) + "\",\"pluginId\":\"" + pluginId
                + "\",\"methodName\":\"" + methodName + "\",\"options\":" + options + "}");
    }

    /** The message of the page's first answer, a rejection. */
    public static String error(List<String> sent) throws Exception {
        return new JSONObject(sent.get(0)).getJSONObject("error").getString("message");
    }

    public List<String> post(String message) {
        androidBridge.postMessage(message);
        return settle();
    }

    /**
     * Runs the plugins' thread and the main looper, a frame of 16 ms at a time, until both are
     * quiet, and returns what the bridge sent to the page meanwhile.
     */
    public List<String> settle() {
        List<String> sent = new ArrayList<>();
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        for (int quiet = 0; quiet < 20; quiet++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if ("CapacitorPlugins".equals(looper.getThread().getName())) {
                    shadowOf(looper).idle();
                }
            }
            while (!main.isIdle()) {
                main.runOneTask();
                String script = shadowOf(webView).getLastEvaluatedJavascript();
                if (script != lastScript && script.startsWith(FROM_NATIVE)) {
                    sent.add(script.substring(FROM_NATIVE.length(), script.length() - 1));
                    quiet = 0;
                }
                lastScript = script;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(16));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return sent;
    }

    /** Starts the app and posts each line of the file named by the first argument. */
    public static void main(String[] args) {
        System.setProperty("page.messages", args[0]);
        Result result = new JUnitCore().run(Request.method(Start.class, "start"));
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Start {
        @Test
        public void start() throws Exception {
            WebPage page = launch();
            System.out.println("user agent: " + page.webView.getSettings().getUserAgentString());
            System.out.println("orientation: " + (page.activity.getRequestedOrientation()
                    == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? "portrait" : "landscape"));
            for (String line : Files.readAllLines(Paths.get(System.getProperty("page.messages")))) {
                if (line.isBlank()) {
                    continue;
                }
                System.out.println("> " + line);
                for (String answer : page.post(line)) {
                    System.out.println("< " + answer);
                }
            }
            // Answers that come later, such as Alipay's from its own thread.
            for (int i = 0; i < 25; i++) {
                for (String answer : page.settle()) {
                    System.out.println("< " + answer);
                }
            }
        }
    }
}
