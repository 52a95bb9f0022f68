package com.lambda.adorigin;

import android.app.Application;

import com.lambda.adorigin.entity.BaseRequestParams;
import com.lambda.adorigin.entity.InitParams;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.adorigin.http.HttpRequestHelper;
import com.lambda.adorigin.internal.SdkInternal;

/**
 * Attribution by the back end's conversion call.
 */
public final class AdOriginSdk {

    /**
     * The conversion call, relative to the base URL.
     */
    private static final String PATH_CONVERSION = "api/v1/conversion";

    private AdOriginSdk() {
    }

    /**
     * Sends the conversion request on its own thread, since sendToServer blocks through its
     * retries, and hands the parsed origin to the callback, or null once every try failed.
     */
    public static void init(Application application, InitParams params, SdkInternal.CallBack callBack) {
        SdkInternal.init(application, params, callBack);
        new Thread(() -> HttpRequestHelper.getInstance().sendToServer(PATH_CONVERSION,
                new BaseRequestParams.Builder().build().toMap(), new HttpRequestHelper.Callback() {
                    @Override
                    public void onSuccess(LambdaOrigin lambdaOrigin) {
                        callBack.onLambdaCallBack(lambdaOrigin);
                    }

                    @Override
                    public void onFailed() {
                        callBack.onLambdaCallBack(null);
                    }
                }), "adOrigin").start();
    }
}
