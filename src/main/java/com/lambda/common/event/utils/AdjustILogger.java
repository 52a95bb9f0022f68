/*
 * Adjust SDK logger that handles each message in two ways: it writes the message to logcat under
 * the "Adjust" tag when the stored level and environment allow it, and it forwards the formatted
 * text with a one-letter level code to the callback held by Event whenever one is set. The level
 * and production flag live in static fields set through setLogLevel or setLogLevelString, and
 * lockLogLevel freezes them. Any exception raised while formatting or forwarding is caught and
 * printed, so a log call never throws back into the caller.
 */
package com.lambda.common.event.utils;

import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

import com.adjust.sdk.ILogger;
import com.adjust.sdk.LogLevel;
import com.adjust.sdk.Util;
import com.lambda.common.event.Event;

import java.util.Locale;

public final class AdjustILogger implements ILogger {
    /**
     * Single shared instance; all state is static, so every reference sees the same level and
     * flags.
     */
    public static final AdjustILogger INSTANCE;
    /**
     * When true, every level method except warnInProduction skips logcat; forwarding to the Event
     * callback is not affected.
     */
    private static boolean isProductionEnvironment;
    /**
     * Null until a setter runs; the level checks read null as 0, which is below every Log
     * constant, so outside production every message reaches logcat.
     */
    private static LogLevel logLevel;
    /**
     * Once set by lockLogLevel it is never cleared, so both setters become no-ops for the rest of
     * the process.
     */
    private static boolean logLevelLocked;

    private static final String TAG;

    private AdjustILogger() {
    }

    static {
        INSTANCE = new AdjustILogger();
        TAG = "Adjust";
    }

    /**
     * Writes through Log.e because the check compares against Log.ASSERT (7), so any stored level
     * up to 7 passes, and the callback gets the "e" code, the same as error.
     */
    @Override
    public void Assert(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.ASSERT) {
                Log.e(TAG, Util.formatString(format, args));
            }

            // Forwarding runs whether or not logcat was written, so the callback also sees
            // messages filtered out above, even in production; the string is formatted a second
            // time for it.
            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("e", message);
            }
        } catch (Exception e) {
            // Catching here stops a bad format string or a failing callback from throwing into the
            // SDK code that logged.
            e.printStackTrace();
        }

    }

    /**
     * Gate is Log.DEBUG (3): with a stored level mapped to Log.INFO (4) the check 4 <= 3 fails, so
     * only the callback receives the "d" message.
     */
    @Override
    public void debug(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.DEBUG) {
                Log.d(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("d", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Passes for any stored level up to Log.ERROR (6), so only a higher level or the production
     * flag hides errors from logcat.
     */
    @Override
    public void error(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.ERROR) {
                Log.e(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("e", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Same flow at Log.INFO (4) with code "i"; a stored Log.DEBUG (3) level lets it through since
     * 3 <= 4.
     */
    @Override
    public void info(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.INFO) {
                Log.i(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("i", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * There is no unlock, so the final level must be set before this is called.
     */
    @Override
    public void lockLogLevel() {
        logLevelLocked = true;
    }

    /**
     * Level and production flag are replaced together, or both left as they are once locked.
     */
    @Override
    public void setLogLevel(LogLevel logLevel, boolean isProductionEnvironment) {
        if (!logLevelLocked) {
            AdjustILogger.logLevel = logLevel;
            AdjustILogger.isProductionEnvironment = isProductionEnvironment;
        }

    }

    @Override
    public void setLogLevelString(String logLevelString, boolean isProductionEnvironment) {
        if (logLevelString != null) {
            try {
                // Locale.ROOT keeps upper-casing independent of the device language, so "info"
                // becomes "INFO" for valueOf under any locale.
                // An unknown name makes valueOf throw IllegalArgumentException, which is dropped
                // and leaves the current level unchanged. A null string is ignored the same way.
                this.setLogLevel(LogLevel.valueOf(logLevelString.toUpperCase(Locale.ROOT)), isProductionEnvironment);
            } catch (IllegalArgumentException e) {
            }
        }

    }

    /**
     * Log.VERBOSE (2) is the lowest gate, so only a null level or one whose Android value is 2 or
     * less lets these messages reach logcat.
     */
    @Override
    public void verbose(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.VERBOSE) {
                Log.v(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("v", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void warn(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            // Same rule as the other levels: logcat only outside production and when the level
            // allows WARN.
            if (!isProductionEnvironment && (logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.WARN) {
                Log.w(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("w", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Only the level is checked here, so production builds still show it in logcat when the level
     * allows WARN; the callback gets "w", the same code as warn.
     */
    @Override
    public void warnInProduction(String format, Object... args) {
        Intrinsics.checkNotNullParameter(args, "args");

        try {
            // Logged regardless of the production flag
            if ((logLevel == null ? 0 : logLevel.getAndroidLogLevel()) <= Log.WARN) {
                Log.w(TAG, Util.formatString(format, args));
            }

            Function2 logAdjustEvent = Event.INSTANCE.getLogAdjustEvent();
            if (logAdjustEvent != null) {
                String message = Util.formatString(format, args);
                logAdjustEvent.invoke("w", message);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
