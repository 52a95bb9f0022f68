/*
 * Carries the server base URL and secret key used for setup. Builder fixes both values and build()
 * copies them into a new InitParam; after that, only the base URL can change, through setBaseUrl.
 */
package com.lambda.common.event.core;

public final class InitParam {

    public static final class Builder {

        private final String baseUrl;
        private final String secretKey;

        /**
         * 构造函数
         *
         * @param baseUrl   服务器地址
         * @param secretKey 密钥
         */
        public Builder(String baseUrl, String secretKey) {
            this.baseUrl = baseUrl;
            this.secretKey = secretKey;
        }

        public Builder() {
            // The no-argument builder gives empty strings for both values, never null.
            this("", "");
        }

        public InitParam build() {
            return new InitParam(baseUrl, secretKey);
        }

    }

    /**
     * 服务器地址
     */
    private String baseUrl;
    /**
     * 密钥
     */
    private final String secretKey;

    private InitParam(String baseUrl, String secretKey) {
        this.baseUrl = baseUrl;
        this.secretKey = secretKey;
    }

    /**
     * @return 服务器地址
     */
    public String getBaseUrl() {
        return baseUrl;
    }

    /**
     * @return 密钥
     */
    public String getSecretKey() {
        return secretKey;
    }

    /**
     * 设置服务器地址
     *
     * @param baseUrl 服务器地址
     */
    public void setBaseUrl(String baseUrl) {
        // Only baseUrl can change after construction; secretKey is final and stays as it was at
        // build time.
        this.baseUrl = baseUrl;
    }

}
