/*
 * Static helpers that each forward one platform call: reading from and measuring a media
 * InputReader, casting to it, creating a tracing-config builder or a file-system exception, and
 * setting gesture-exclusion rects on a time bar.
 */
package com.alipay.sdk.m.a0;

import android.media.MediaParser.InputReader;
import android.webkit.TracingConfig;

import androidx.media3.ui.DefaultTimeBar;

import java.io.IOException;
import java.nio.file.FileSystemException;
import java.util.List;

public final class ApiModelOutline {
    public static int m(InputReader inputReader, byte[] bArr, int i, int i2) throws IOException {
        return inputReader.read(bArr, i, i2);
    }

    public static long m(InputReader inputReader) {
        return inputReader.getLength();
    }

    /**
     * A non-null object of another type throws ClassCastException, while null passes through
     * unchanged.
     */
    public static InputReader m(Object obj) {
        return (InputReader) obj;
    }

    public static TracingConfig.Builder m() {
        return new TracingConfig.Builder();
    }

    public static FileSystemException m(String str) {
        return new FileSystemException(str);
    }

    public static void placeholder() {
    }

    public static void m(DefaultTimeBar defaultTimeBar, List list) {
        defaultTimeBar.setSystemGestureExclusionRects(list);
    }
}
