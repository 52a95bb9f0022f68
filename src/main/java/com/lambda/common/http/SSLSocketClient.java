/*
 * Provides TLS pieces for an HTTP client: an SSLSocketFactory whose trust decisions go to the
 * platform's default X509 trust manager, and the default HTTPS hostname verifier. Each call to
 * getSSLSocketFactory builds a fresh SSLContext, wrapping the trust manager found by
 * getPlatformTrustManager in an anonymous X509TrustManager that forwards every check to it. Errors
 * while building the context are printed and yield null, so callers must handle a null factory.
 */
package com.lambda.common.http;

import android.annotation.SuppressLint;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.jvm.internal.Intrinsics;

public final class SSLSocketClient {

    @SuppressLint("CustomX509TrustManager")
    private final X509TrustManager getX509TrustManager() throws GeneralSecurityException {
        final X509TrustManager platformTrustManager = getPlatformTrustManager();
        // Each method only null-checks its arguments and forwards them to the platform manager, so
        // a rejected chain raises the platform's CertificateException.
        return new X509TrustManager() {
            @Override
            public void checkClientTrusted(@NonNull X509Certificate[] chain, @NonNull String authType)
                    throws CertificateException {
                Intrinsics.checkNotNullParameter(chain, "chain");
                Intrinsics.checkNotNullParameter(authType, "authType");
                platformTrustManager.checkClientTrusted(chain, authType);
            }

            @Override
            public void checkServerTrusted(@NonNull X509Certificate[] chain, @NonNull String authType)
                    throws CertificateException {
                Intrinsics.checkNotNullParameter(chain, "chain");
                Intrinsics.checkNotNullParameter(authType, "authType");
                platformTrustManager.checkServerTrusted(chain, authType);
            }

            @NonNull
            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return platformTrustManager.getAcceptedIssuers();
            }
        };
    }

    // The system's default X509 trust manager
    private static X509TrustManager getPlatformTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // Initialising with a null KeyStore makes the factory use the system's default trusted
        // certificates.
        factory.init((KeyStore) null);
        for (TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                return (X509TrustManager) trustManager;
            }
        }
        // Reached only when the factory returned no X509TrustManager; the exception propagates out
        // of getX509TrustManager and is caught in getSSLSocketFactory.
        throw new KeyStoreException("No X509TrustManager available");
    }

    @NonNull
    public final HostnameVerifier getHostnameVerifier() {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    @Nullable
    public final SSLSocketFactory getSSLSocketFactory() {
        SSLSocketFactory ssfFactory = null;
        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            // A null key manager array means no client certificate is offered; only the wrapped
            // trust manager is installed.
            sc.init(null, new TrustManager[]{getX509TrustManager()}, new SecureRandom());
            ssfFactory = sc.getSocketFactory();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ssfFactory;
    }

    private SSLSocketClient() {
        super();
    }

    public final static SSLSocketClient INSTANCE = new SSLSocketClient();
}
