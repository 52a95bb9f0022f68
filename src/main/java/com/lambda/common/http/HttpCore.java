/*
 * Singleton facade whose one method rejects a null suffix and then stores it in Global as the
 * package name suffix.
 */
package com.lambda.common.http;

import androidx.annotation.NonNull;

import kotlin.jvm.internal.Intrinsics;

public final class HttpCore {

    public final void setPackageNameSuffix(@NonNull String suffix) {
        Intrinsics.checkNotNullParameter(suffix, "suffix");
        Global.INSTANCE.setPackageNamesSuffix(suffix);
    }

    private HttpCore() {
        super();
    }

    public static final HttpCore INSTANCE = new HttpCore();

}
