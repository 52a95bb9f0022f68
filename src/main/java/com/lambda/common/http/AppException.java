/*
 * Checked exception that carries an integer code alongside its message; getC and getM read them
 * back. The message is also passed to Exception, so getMessage returns the same text, and omitted
 * values fall back to CODE_DEFAULT and MESSAGE_DEFAULT.
 */
package com.lambda.common.http;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class AppException extends Exception {

    public static final Companion Companion = new Companion();

    private final int code;
    private final String errorMessage;

    public static final String MESSAGE_DEFAULT = "";
    public static final int CODE_DEFAULT = -1;

    public int getC() {
        return code;
    }

    public String getM() {
        return errorMessage;
    }

    public AppException(int code, String errorMessage) {
        super(errorMessage);
        this.code = code;
        this.errorMessage = errorMessage;
    }

    public AppException() {
        this(CODE_DEFAULT, MESSAGE_DEFAULT);
    }

    // Bit 1 of mask selects the default code, bit 2 the default message
    public AppException(int code, String errorMessage, int mask, DefaultConstructorMarker marker) {
        // Example: mask 3 replaces both arguments, giving code -1 and MESSAGE_DEFAULT; mask 1
        // replaces only the code and keeps the given message.
        this((mask & 1) != 0 ? CODE_DEFAULT : code, (mask & 2) != 0 ? MESSAGE_DEFAULT : errorMessage);
    }

    public static final class Companion {
        private Companion() {
        }
    }

}
