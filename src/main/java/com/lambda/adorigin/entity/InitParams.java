/*
 * Immutable settings for the conversion call, made only through Builder: base URL, secret key and
 * debug flag are copied when build runs. Strings left unset stay empty and debug stays false.
 */
package com.lambda.adorigin.entity;

/**
 * Where the conversion call goes and how it is signed.
 */
public final class InitParams {

    private final String baseUrl;
    private final String secretKey;
    private final boolean isDebug;

    private InitParams(Builder builder) {
        baseUrl = builder.baseUrl;
        secretKey = builder.secretKey;
        isDebug = builder.isDebug;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public boolean isDebug() {
        return isDebug;
    }

    /**
     * Each setter returns the builder for chaining. Every build call makes a new, independent
     * InitParams from the builder's current values.
     */
    public static final class Builder {
        private String baseUrl = "";
        private String secretKey = "";
        private boolean isDebug;

        public Builder setBaseUrl(String baseUrl) {
            this.baseUrl = baseUrl;
            return this;
        }

        public Builder setSecretKey(String secretKey) {
            this.secretKey = secretKey;
            return this;
        }

        public Builder setIsDebug(boolean isDebug) {
            this.isDebug = isDebug;
            return this;
        }

        public InitParams build() {
            return new InitParams(this);
        }
    }
}
