/*
 * Logs through Android logcat and mirrors each formatted line into a background file writer. Call
 * init first: until then isDebug is false and every call is dropped, and ActionLog.logDir is
 * unset. Each e/i/w/d call formats the line, adds it to listLog, then schedules an async task that
 * moves the oldest buffered line into ActionLog.logQueue and starts a WriteThread when none is
 * running.
 */
package com.altator.gbapi.bean;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.altator.gbapi.BleUtils.ArtcBleConfig;
import com.altator.gbapi.utils.ActionLog;
import com.altator.gbapi.utils.WriteThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

/**
 * 日志打印
 */
public class ArtcBleLog {
    public static String TAG = "ArtcBLE";

    public static boolean isDebug = false;

    /**
     * Overwrites TAG only for a non-empty config tag, so an empty tag keeps the last one; the log
     * folder is Artc/Log under the app's external files directory.
     */
    public static void init(Context context, ArtcBleConfig config) {
        isDebug = config.debug;

        if (!TextUtils.isEmpty(config.tag)) {
            TAG = config.tag;
        }

        ActionLog.logDir = context.getExternalFilesDir("").getAbsolutePath() + "/Artc/Log";
    }

    // 获取日志标签对应的字符串
    private static String getSubTag(Object subTag) {
        // A String is used as is, a Number via String.valueOf (42 gives "42"), and any other
        // object gives its class's simple name, so callers can pass this.
        String sub;
        if (subTag instanceof String) {
            sub = (String) subTag;
        } else if (subTag instanceof Number) {
            sub = String.valueOf(subTag);
        } else {
            sub = subTag.getClass().getSimpleName();
        }
        return sub;
    }

    /**
     * Like i, w and d, this skips both formatting and file queuing when isDebug is false.
     */
    public static void e(Object subTag, String msg) {
        if (isDebug) {
            Log.e(TAG, buildMessge(getSubTag(subTag), msg));
        }
    }

    public static void i(Object subTag, String msg) {
        if (isDebug) {
            Log.i(TAG, buildMessge(getSubTag(subTag), msg));
        }
    }

    public static void w(Object subTag, String msg) {
        if (isDebug) {
            Log.w(TAG, buildMessge(getSubTag(subTag), msg));
        }
    }

    public static void d(Object subTag, String msg) {
        if (isDebug) {
            Log.d(TAG, buildMessge(getSubTag(subTag), msg));
        }
    }

    private static String buildMessge(String subTag, String tagContent) {
        // For subTag "Scan" and msg "start", this gives "[<current time>] Scan: start", and that
        // same string is returned for logcat.
        String s = String.format(Locale.CHINA, "[%s] %s: %s", getCurrentTime(), subTag, tagContent);

        try {
            // 将日志添加到列表中
            listLog.add(s + "\n");

            // Below API level 24 the line stays in listLog, because no task is scheduled to move
            // it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // 如果 Android 版本不低于 7.0，则将日志写入文件
                CompletableFuture.runAsync(() -> {
                    // Each call schedules one task that moves one entry, so the number of lines
                    // moved matches the number of lines logged.
                    if (listLog.size() > 0) {
                        // Taking the oldest line, queue insertion and the running check share the
                        // ActionLog lock, so each line is queued once, in order, and only one
                        // writer starts per check.
                        synchronized (ActionLog.class) {
                            ActionLog.logQueue.add(listLog.remove(0));

                            if (!WriteThread.running) {
                                new WriteThread().start();
                            }
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Synchronized, because callers on any thread add lines while the async tasks remove them.
     */
    private static final List<String> listLog = Collections.synchronizedList(new ArrayList<>());

    // 获取当前时间
    public static String getCurrentTime() {
        // A new formatter per call, so concurrent callers never share a SimpleDateFormat instance;
        // milliseconds follow a colon, as in 10:15:30:123.
        Date date = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS");
        return dateFormat.format(date);
    }
}
