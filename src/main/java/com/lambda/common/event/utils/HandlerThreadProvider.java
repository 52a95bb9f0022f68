/*
 * Initializer for ReferrerHelper's lazy handler thread: each invoke creates and starts a new
 * thread named "referrerHelper", so the lazy wrapper is what keeps it to one.
 */
package com.lambda.common.event.utils;

import android.os.HandlerThread;

import kotlin.jvm.functions.Function0;

import kotlin.jvm.internal.Lambda;

final class HandlerThreadProvider extends Lambda implements Function0 {
    public static final HandlerThreadProvider INSTANCE;

    HandlerThreadProvider() {
        super(0);
    }

    static {
        INSTANCE = new HandlerThreadProvider();
    }

    @Override
    public final HandlerThread invoke() {
        HandlerThread thread = new HandlerThread("referrerHelper");
        thread.start();
        return thread;
    }
}
