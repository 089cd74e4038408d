/*
 * Prints SDK messages under one tag, using a single shared Settings that init returns for chained
 * changes. print drops everything when the level is NONE; otherwise it adds an optional thread
 * line and the calling frames ahead of the message.
 */
package com.briledex.a07073sy.utils.logger;

import android.util.Log;

/**
 * SDK日志，setLogger控制是否输出
 */
public final class Logger {
    private static final String TAG = "Zq07073sy";
    private static final Settings settings = new Settings();

    private Logger() {
    }

    public static Settings init() {
        return settings;
    }

    public static void d(String message) {
        print(Log.DEBUG, message);
    }

    public static void log(String message) {
        print(Log.INFO, message);
    }

    private static void print(int priority, String message) {
        if (settings.logLevel == LogLevel.NONE) {
            return;
        }
        if (settings.showThreadInfo) {
            Log.println(priority, TAG, "Thread: " + Thread.currentThread().getName());
        }
        // Moves past the first Logger frame and every Logger frame after it. In
        // [Thread.getStackTrace, Logger.print, Logger.d, Zq07073syApi.init, ...] caller ends at 3,
        // and methodCount 2 prints frames 3 and 4. If no Logger frame is found, only the message
        // is printed.
        StackTraceElement[] trace = Thread.currentThread().getStackTrace();
        int caller = 0;
        while (caller < trace.length && !trace[caller].getClassName().equals(Logger.class.getName())) {
            caller++;
        }
        while (caller < trace.length && trace[caller].getClassName().equals(Logger.class.getName())) {
            caller++;
        }
        for (int i = 0; i < settings.methodCount && caller + i < trace.length; i++) {
            Log.println(priority, TAG, "at " + trace[caller + i]);
        }
        Log.println(priority, TAG, message);
    }

    public static final class Settings {
        private int methodCount = 2;
        private boolean showThreadInfo = true;
        private LogLevel logLevel = LogLevel.FULL;

        public Settings hideThreadInfo() {
            showThreadInfo = false;
            return this;
        }

        public Settings methodCount(int methodCount) {
            this.methodCount = methodCount;
            return this;
        }

        public Settings logLevel(LogLevel logLevel) {
            this.logLevel = logLevel;
            return this;
        }
    }
}
