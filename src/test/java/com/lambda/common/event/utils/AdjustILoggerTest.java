/*
 * Checks how AdjustILogger routes Adjust's log calls. Logcat under the Adjust tag is filtered by a
 * level, a production flag and a lock, while the log callback held by Event gets every message.
 * The logger is one shared instance, so each step sets the level it needs.
 */
package com.lambda.common.event.utils;

import static org.junit.Assert.*;

import android.util.Log;
import com.adjust.sdk.LogLevel;
import com.lambda.common.event.Event;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import kotlin.Unit;
import kotlin.jvm.functions.Function2;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AdjustILoggerTest {
    private static final AdjustILogger L = AdjustILogger.INSTANCE;

    /**
     * Returns priority:message for each Adjust line and clears the log, so each check sees only
     * the lines written since the previous one.
     */
    private static List<String> logcat() {
        List<String> out = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
            out.add(item.type + ":" + item.msg);
        }
        ShadowLog.clear();
        return out;
    }

    private static void logAll() {
        L.verbose("v%d", 1);
        L.debug("d");
        L.info("i%s", "x");
        L.warn("w");
        L.warnInProduction("p");
        L.error("e");
        L.Assert("a");
    }

    @Test
    public void logcatFollowsLevelAndProductionUntilLocked() {
        ShadowLog.clear();
        // At INFO outside production, verbose and debug are dropped and format arguments are
        // applied; warnInProduction logs as a warning and Assert as an error.
        L.setLogLevel(LogLevel.INFO, false);
        logAll();
        assertEquals(Arrays.asList(Log.INFO + ":ix", Log.WARN + ":w", Log.WARN + ":p", Log.ERROR + ":e", Log.ERROR + ":a"), logcat());

        // In production only warnInProduction reaches logcat, even at VERBOSE.
        L.setLogLevel(LogLevel.VERBOSE, true);
        logAll();
        assertEquals(Arrays.asList(Log.WARN + ":p"), logcat());

        L.setLogLevel(LogLevel.ERROR, false);
        // An unknown or null level string leaves the ERROR level and the non-production setting as
        // they were, as the later error line shows.
        L.setLogLevelString("nope", true);
        L.setLogLevelString(null, true);
        L.warnInProduction("p");
        L.error("e");
        assertEquals(Arrays.asList(Log.ERROR + ":e"), logcat());
        L.setLogLevelString("info", false);
        L.debug("d");
        L.info("i");
        assertEquals(Arrays.asList(Log.INFO + ":i"), logcat());

        L.setLogLevel(LogLevel.SUPRESS, true);
        // Once locked, later level changes are ignored and the suppressed level stays.
        L.lockLogLevel();
        L.setLogLevel(LogLevel.VERBOSE, false);
        logAll();
        assertTrue(logcat().isEmpty());
    }

    @Test
    public void callbackGetsEveryMessageWithItsTag() {
        List<String> got = new ArrayList<>();
        Function2<String, String, Unit> callback = (tag, msg) -> {
            got.add(tag + ":" + msg);
            return Unit.INSTANCE;
        };
        Event.INSTANCE.setLogAdjustEvent(callback);
        try {
            L.setLogLevel(LogLevel.SUPRESS, true);
            ShadowLog.clear();
            logAll();
            // The callback gets each formatted message with a one-letter level tag, whatever the
            // logcat level.
            assertEquals(Arrays.asList("v:v1", "d:d", "i:ix", "w:w", "w:p", "e:e", "e:a"), got);
            assertTrue(logcat().isEmpty());
            // A null argument array makes the call throw.
            assertThrows(NullPointerException.class, () -> L.error("x", (Object[]) null));
        } finally {
            // Cleared so the callback does not reach other tests.
            Event.INSTANCE.setLogAdjustEvent(null);
        }
    }
}
