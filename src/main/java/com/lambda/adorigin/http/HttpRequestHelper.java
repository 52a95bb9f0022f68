/*
 * Posts request parameters as a signed form body to a path under the SDK base URL and reports the
 * parsed result through a Callback. sendToServer resets the shared start time and retry counter,
 * then send makes one attempt. getEncryptionRequestContent runs the params through
 * RequestParam.buildParam and adds an MD5 sign over the key-sorted pairs, then the body is
 * written. A 200 reply whose data is marked attributed goes to onSuccess. Other outcomes log a
 * failure event and call retry, which sleeps and calls send again until the counter reaches 3,
 * while a socket timeout goes straight to onFailed. Everything blocks the calling thread, and the
 * counter and start time live on the one shared instance, so overlapping calls share them.
 */
package com.lambda.adorigin.http;

import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.lambda.adorigin.LogConstants;
import com.lambda.adorigin.entity.LambdaOrigin;
import com.lambda.adorigin.entity.ResponseData;
import com.lambda.adorigin.internal.SdkInternal;
import com.lambda.adorigin.utils.ALog;
import com.lambda.common.http.RequestParam;

import java.io.BufferedInputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpRequestHelper {

    /**
     * Assigned through double-checked locking in getInstance. volatile makes the constructed
     * instance visible to other threads once it is assigned.
     */
    private static volatile HttpRequestHelper INSTANCE;

    private int mRetryCount = 0;
    /**
     * Set once per sendToServer call, so the reported response time includes every failed attempt
     * and retry sleep.
     */
    private long mStartTime;

    private HttpRequestHelper() {
    }

    /**
     * Returns the lowercase hex MD5 of url followed by salt, 32 characters long, using the
     * platform default charset. A null or empty url, or any digest failure, gives an empty string.
     */
    private String encode(String url, String salt) {
        if (TextUtils.isEmpty(url)) {
            return "";
        } else {
            try {
                MessageDigest messageDigest = MessageDigest.getInstance("MD5");
                byte[] digest = messageDigest.digest((url + salt).getBytes(Charset.defaultCharset()));
                StringBuilder builder = new StringBuilder();

                for (byte b : digest) {
                    // Masking with 255 turns a signed byte into 0..255, so -1 becomes 255 and
                    // "ff". A value under 16, such as 10, gives "a", which is padded to "0a" so
                    // each byte takes two digits.
                    String hex = Integer.toHexString(b & 255);
                    if (hex.length() == 1) {
                        hex = "0" + hex;
                    }
                    builder.append(hex);
                }
                return builder.toString();
            } catch (Exception e) {
                e.printStackTrace();
                return "";
            }
        }
    }

    /**
     * buildParam first transforms the params using the secret key. The result is sorted by key
     * into key=value pairs joined with "&", so {b=2, a=1} becomes "a=1&b=2". The MD5 of that plus
     * salt is then stored as "sign", which is added after hashing and so is not part of its own
     * input.
     */
    private Map getEncryptionParams(Map params, String salt) {
        RequestParam requestParam = new RequestParam.Builder().build();
        Map encryptionParams = requestParam.buildParam(params, SdkInternal.params.getSecretKey());
        //按key排序后拼接，用于计算sign
        StringBuilder sb = new StringBuilder();
        // getAndSet returns true only for the first entry, so only that entry is written without a
        // leading "&".
        AtomicBoolean start = new AtomicBoolean(true);
        Map<String, String> sortedParams = new TreeMap<>(encryptionParams);
        for (Map.Entry<String, String> entry : sortedParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!start.getAndSet(false)) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(value);
        }
        String sign = encode(sb.toString(), salt);
        encryptionParams.put("sign", sign);
        return encryptionParams;
    }

    /**
     * 获取请求内容
     *
     * @return 带sign的表单格式请求内容
     */
    private String getEncryptionRequestContent(Map<String, String> params) {
        StringBuilder sb = new StringBuilder();
        AtomicBoolean start = new AtomicBoolean(true);
        // The body follows encryptionParams' own iteration order, not the sorted order used for
        // signing.
        Map<String, String> encryptionParams = getEncryptionParams(params, SdkInternal.params.getSecretKey());
        for (Map.Entry<String, String> entry : encryptionParams.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!start.getAndSet(false)) {
                sb.append("&");
            }
            sb.append(key);
            sb.append("=");
            sb.append(value);
        }
        // Logs the complete body, including sign.
        ALog.d("requestContent:" + sb.toString());
        return sb.toString();
    }

    public static HttpRequestHelper getInstance() {
        if (INSTANCE == null) {
            synchronized (HttpRequestHelper.class) {
                if (INSTANCE == null) {
                    INSTANCE = new HttpRequestHelper();
                }
            }
        }
        return INSTANCE;
    }

    /**
     * 上报请求失败埋点
     *
     * @param reason 失败原因
     */
    private void logFailEvent(String reason) {
        Bundle param = new Bundle();
        param.putString(LogConstants.PARAMS_REASON, reason);
        SdkInternal.logEvent(LogConstants.NAME_CONVERSION_REQ_FAIL, param);
    }

    private void retry(final String relativePath, final Map<String, String> params,
                       final Callback callback) {
        try {
            // The pre-increment makes the waits 5000, 10000 and 15000 ms for counter values 1, 2
            // and 3.
            Thread.sleep((++mRetryCount) * 5000L);
            send(relativePath, params, callback);
        } catch (InterruptedException e) {
            e.printStackTrace();
            Thread.currentThread().interrupt();
            callback.onFailed();
        }
    }

    /**
     * 以表单格式POST请求参数，成功归因时回调onSuccess，否则重试，最多3次
     */
    private void send(final String relativePath, final Map<String, String> params,
                      final Callback callback) {
        try {
            // Attempts run with the counter at 0, 1 and 2. After the third failure retry raises it
            // to 3 and sleeps, and this check then reports onFailed without sending another
            // request.
            if (mRetryCount >= 3) {
                callback.onFailed();
                return;
            }
            Uri originUri = Uri.parse(SdkInternal.params.getBaseUrl());
            // relativePath is appended as an already-encoded path, so any slashes in it are kept.
            Uri uri = Uri.withAppendedPath(originUri, relativePath);
            URL url = new URL(uri.toString());
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            // Connect and read each wait up to 30 seconds. Running out raises
            // SocketTimeoutException, which ends the whole call without a retry.
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);
            urlConnection.setRequestMethod("POST");
            urlConnection.setUseCaches(false);
            urlConnection.setDoOutput(true);
            String requestContent = getEncryptionRequestContent(params);
            byte[] dataBytes = requestContent.getBytes(StandardCharsets.UTF_8);
            urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            // getOutputStream opens the connection, so the body goes out before connect() below,
            // which then has no further effect. getResponseCode waits for the reply.
            urlConnection.getOutputStream().write(dataBytes);
            urlConnection.getOutputStream().close();
            urlConnection.connect();
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == 200) {
                // Taken once the status is known, before the body is read.
                long responseTime = System.currentTimeMillis();
                BufferedInputStream bis = new BufferedInputStream(urlConnection.getInputStream());
                byte[] buff = new byte[1024];
                StringBuilder stringBuilder = new StringBuilder();
                for (int readLength = 0; (readLength = bis.read(buff, 0, buff.length)) != -1; ) {
                    stringBuilder.append(new String(buff, 0, readLength, StandardCharsets.UTF_8));
                }
                bis.close();
                String response = stringBuilder.toString();
                ALog.d("response:" + response);
                // 将响应数据转换为Java对象
                Gson gson = new Gson();
                // An empty body makes Gson return null, and the getD call below then throws. That
                // case therefore lands in the general catch and is retried.
                ResponseData responseData = gson.fromJson(response, ResponseData.class);
                // A 200 reply still counts as a failure unless d is present and attributed is
                // true. Such replies are logged and retried.
                if (responseData.getD() != null && responseData.getD().getAttributed()) {
                    // 上报请求成功埋点
                    SdkInternal.logEvent(LogConstants.NAME_CONVERSION_REQ_SUC, new Bundle());
                    // 上报请求响应时间埋点
                    Bundle param = new Bundle();
                    // Milliseconds since sendToServer. For example, a failed first attempt, a 5000
                    // ms sleep and a second reply after 300 ms give a bit over 5300.
                    param.putLong("time", responseTime - mStartTime);
                    SdkInternal.logEvent(LogConstants.NAME_CONVERSION_RESP_TIME, param);
                    callback.onSuccess(responseData.getD());
                    // Returning here skips the retry call below.
                    return;
                } else {
                    // 上报请求失败埋点 conersion_fail
                    logFailEvent("conersion_fail");
                }
            } else {
                // 上报请求失败埋点 response_no200
                logFailEvent("response_no200");
            }
            // Reached both for a non-200 status and for an unattributed reply.
            retry(relativePath, params, callback);
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            // 上报请求失败埋点 network_error
            logFailEvent("network_error");
            callback.onFailed();// 回调至onFailed
        } catch (ConnectException e) {
            e.printStackTrace();
            // 上报请求失败埋点 network_error
            logFailEvent("network_error");
            // A refused or failed connection is retried like a bad reply.
            retry(relativePath, params, callback);
        } catch (Exception e) {
            e.printStackTrace();
            // 上报请求失败埋点 conersion_fail
            logFailEvent("conersion_fail");
            retry(relativePath, params, callback);
        }
    }

    /**
     * Resets the shared counter and start time before the first attempt. The call blocks for the
     * network round trips and retry sleeps, and the callback runs on the calling thread.
     */
    public void sendToServer(final String relativePath, final Map<String, String> params,
                             final Callback callback) {
        mStartTime = System.currentTimeMillis();
        mRetryCount = 0;
        send(relativePath, params, callback);
    }

    /**
     * Gets onSuccess with the response's data when it is attributed. Gets onFailed when attempts
     * run out, a timeout occurs or a retry wait is interrupted.
     */
    public interface Callback {
        void onSuccess(LambdaOrigin lambdaOrigin);

        void onFailed();
    }
}
