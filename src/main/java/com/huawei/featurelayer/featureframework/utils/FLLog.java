/*
 * Thin wrappers over android.util.Log that prefix every tag with "FLTAG_" and return Log's result,
 * so a tag "SFM" logs under "FLTAG_SFM".
 */
package com.huawei.featurelayer.featureframework.utils;

import android.util.Log;

/**
 * 特性框架日志功能的封装
 */
public class FLLog {
    /**
     * 一级log TAG
     */
    private static final String TOP_LOG_TAG = "FLTAG";

    private static final String TAG_MESSAGE_CONNECTOR = "_";

    public static int v(String tag, String msg) {
        return Log.v(constructMessage(TOP_LOG_TAG, tag), msg);
    }

    public static int d(String tag, String msg) {
        return Log.d(constructMessage(TOP_LOG_TAG, tag), msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(constructMessage(TOP_LOG_TAG, tag), msg);
    }

    public static int w(String tag, String msg) {
        return Log.w(constructMessage(TOP_LOG_TAG, tag), msg);
    }

    /**
     * The throwable variants pass the exception to Log so its stack trace is logged as well.
     */
    public static int w(String tag, String msg, Throwable tr) {
        return Log.w(constructMessage(TOP_LOG_TAG, tag), msg, tr);
    }

    public static int e(String tag, String msg) {
        return Log.e(constructMessage(TOP_LOG_TAG, tag), msg);
    }

    public static int e(String tag, String msg, Throwable tr) {
        return Log.e(constructMessage(TOP_LOG_TAG, tag), msg, tr);
    }

    /**
     * The joined tag grows with the caller's tag; callers here use short ones such as "SFM" and
     * "SFVC".
     */
    private static String constructMessage(String topTag, String tag) {
        return topTag + TAG_MESSAGE_CONNECTOR + tag;
    }

    /**
     * Writes nothing and always returns 0, whatever is passed in.
     */
    public static int ignore(String tag, String msg, Throwable tr) {
        return 0;
    }
}
