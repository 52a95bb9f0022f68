/*
 * Immutable description of an HTTP request built through the nested Builder: build copies url,
 * method, headers and optional body into final fields, which are exposed through getters. The
 * Builder starts with GET, an empty header map and no body, and each setter returns the builder so
 * calls can be chained.
 */
package com.lambda.common.http;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Map;

import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;

public final class Request {

    @NonNull
    private final String url;
    @NonNull
    private final RequestMethod requestMethod;
    @Nullable
    private final Map<String, String> headers;
    @Nullable
    private final RequestBody requestBody;

    @NonNull
    public final String getUrl() {
        return this.url;
    }

    @NonNull
    public final RequestMethod getRequestMethod() {
        return this.requestMethod;
    }

    @Nullable
    public final Map<String, String> getHeaders() {
        return this.headers;
    }

    @Nullable
    public final RequestBody getRequestBody() {
        return this.requestBody;
    }

    private Request(String url,
                    RequestMethod requestMethod,
                    Map<String, String> headers,
                    RequestBody requestBody) {

        super();
        this.url = url;
        this.requestMethod = requestMethod;
        // The headers map is stored as given, so later changes to the caller's map show through
        // getHeaders.
        this.headers = headers;
        this.requestBody = requestBody;
    }

    public static final class Builder {

        private String url;
        @NonNull
        private RequestMethod requestMethod = RequestMethod.GET;
        @NonNull
        private Map<String, String> headers = MapsKt.emptyMap();
        private RequestBody requestBody;

        @NonNull
        public final Request build() {
            // url has no default, so build throws IllegalStateException until url() has been
            // called; new Builder().build() fails, while new Builder().url(u).build() yields a GET
            // request with no headers and no body.
            String url = this.url;
            if (url == null) {
                throw new IllegalStateException("Required value was null.");
            }
            return new Request(url, this.requestMethod, this.headers, this.requestBody);
        }

        @NonNull
        public final Builder headers(@NonNull Map<String, String> headers) {
            Intrinsics.checkNotNullParameter(headers, "headers");
            // Replaces rather than merges: calling headers twice keeps only the second map.
            this.headers = headers;
            return this;
        }

        @NonNull
        public final Builder requestBody(@Nullable RequestBody requestBody) {
            // Null is accepted and clears any body set earlier.
            this.requestBody = requestBody;
            return this;
        }

        @NonNull
        public final Builder method(@NonNull RequestMethod requestMethod) {
            Intrinsics.checkNotNullParameter(requestMethod, "requestMethod");
            this.requestMethod = requestMethod;
            return this;
        }

        @NonNull
        public final Builder url(@NonNull String url) {
            Intrinsics.checkNotNullParameter(url, "url");
            this.url = url;
            return this;
        }

        public Builder() {
            super();
        }
    }
}
