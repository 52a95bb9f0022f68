/*
 * Builds analytics events for app install, session start, session end and screen views, and hands
 * each one to AppEventQueue.INSTANCE as an AppEvent. Each method fills an Android Bundle, then
 * builds the AppEvent from a fresh random UUID string, the current wall-clock time in
 * milliseconds, the constant 1, the event name and AppUtils.isAppDebug(). Only the install event
 * keeps state: a boolean flag in the SPUtils store named after Event's simple class name.
 */
package com.lambda.common.event.core;

import android.os.Bundle;

import com.lambda.common.event.Event;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.Utils;

import java.util.UUID;

/**
 * 自动分析事件记录器
 * 用于记录应用程序的各种生命周期事件
 */
public final class AutomaticAnalyticsLogger {

    /**
     * Created once, eagerly; the private constructor leaves INSTANCE as the only way to call these
     * methods.
     */
    public static final AutomaticAnalyticsLogger INSTANCE = new AutomaticAnalyticsLogger();

    private AutomaticAnalyticsLogger() {

    }

    /**
     * 记录应用首次打开事件，只会被记录一次
     */
    public void logAppInstallEvent() {
        // A fresh store reads the default false here, so the first call goes on to log the event
        // and every call after that returns early.
        if (SPUtils.getInstance(Event.class.getSimpleName()).getBoolean("AppInstall", false)) {
            return;
        }
        // The flag is saved before the bundle is built and the event queued, so if anything below
        // throws, later calls still return early and the install event is never tried again.
        SPUtils.getInstance(Event.class.getSimpleName()).put("AppInstall", true);
        Bundle bundle = new Bundle();
        // PackageManager.getInstallerPackageName can return null when no installer is recorded,
        // and putString stores that null unchanged.
        bundle.putString("installer_vendor", Utils.getApp().getPackageManager().getInstallerPackageName
                (Utils.getApp().getPackageName()));
        AppEventQueue.INSTANCE.add(new AppEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), 1, "AppInstall", AppUtils.isAppDebug(), bundle));
    }

    /**
     * 记录应用程序会话开始事件
     *
     * @param sessionInfo 会话信息
     * @param screenInfo  屏幕信息
     */
    public void logSessionStart(SessionInfo sessionInfo, ScreenInfo screenInfo) {
        Bundle bundle = new Bundle();
        // Only the screen values are null-checked, so getSessionId() must return non-null or
        // toString() below throws a NullPointerException.
        UUID sessionId = sessionInfo.getSessionId();
        UUID screenId = screenInfo.getId();
        String screenName = screenInfo.getName();
        String screenTitle = screenInfo.getTitle();
        boolean isResumeFromBackground = sessionInfo.isResumeFromBackground();
        bundle.putString("session_id", sessionId.toString());
        // Missing screen values are sent as empty strings, so every key is always present in the
        // bundle.
        bundle.putString("screen_id", screenId != null ? screenId.toString() : "");
        bundle.putString("screen_name", screenName != null ? screenName : "");
        bundle.putString("screen_title", screenTitle != null ? screenTitle : "");
        bundle.putBoolean("is_resume_from_background", isResumeFromBackground);
        AppEventQueue.INSTANCE.add(new AppEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), 1, "SessionStart", AppUtils.isAppDebug(), bundle));
    }

    /**
     * 记录应用程序会话结束事件
     *
     * @param sessionInfo 会话信息
     * @param screenInfo  屏幕信息
     */
    public void logSessionEnd(SessionInfo sessionInfo, ScreenInfo screenInfo) {
        Bundle bundle = new Bundle();
        UUID sessionId = sessionInfo.getSessionId();
        UUID screenId = screenInfo.getId();
        String screenName = screenInfo.getName();
        String screenTitle = screenInfo.getTitle();
        // The duration here comes from the session; logScreenView instead takes it from the
        // screen.
        long duration = sessionInfo.getDuration();
        bundle.putString("session_id", sessionId.toString());
        bundle.putString("screen_id", screenId != null ? screenId.toString() : "");
        bundle.putString("screen_name", screenName != null ? screenName : "");
        bundle.putString("screen_title", screenTitle != null ? screenTitle : "");
        bundle.putLong("duration_ms", duration);
        AppEventQueue.INSTANCE.add(new AppEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), 1, "SessionEnd", AppUtils.isAppDebug(), bundle));
    }

    /**
     * 记录屏幕浏览事件
     *
     * @param sessionInfo 会话信息
     * @param screenInfo  屏幕信息
     */
    public void logScreenView(SessionInfo sessionInfo, ScreenInfo screenInfo) {
        Bundle bundle = new Bundle();
        UUID sessionId = sessionInfo.getSessionId();
        UUID screenId = screenInfo.getId();
        String screenName = screenInfo.getName();
        String screenTitle = screenInfo.getTitle();
        String screenUri = screenInfo.getUri();
        // The previous-screen values get the same null-to-empty mapping, so a screen whose getters
        // return null sends three empty prev_ values.
        UUID preScreenId = screenInfo.getPreId();
        String preScreenName = screenInfo.getPreName();
        String preScreenTitle = screenInfo.getPreTitle();
        long duration = screenInfo.getDuration();
        bundle.putString("session_id", sessionId.toString());
        bundle.putString("screen_id", screenId != null ? screenId.toString() : "");
        bundle.putString("screen_name", screenName != null ? screenName : "");
        bundle.putString("screen_title", screenTitle != null ? screenTitle : "");
        bundle.putString("screen_uri", screenUri != null ? screenUri : "");
        bundle.putString("prev_screen_id", preScreenId != null ? preScreenId.toString() : "");
        bundle.putString("prev_screen_name", preScreenName != null ? preScreenName : "");
        bundle.putString("prev_screen_title", preScreenTitle != null ? preScreenTitle : "");
        bundle.putLong("duration_ms", duration);
        AppEventQueue.INSTANCE.add(new AppEvent(UUID.randomUUID().toString(), System.currentTimeMillis(), 1, "ScreenView", AppUtils.isAppDebug(), bundle));
    }

}
