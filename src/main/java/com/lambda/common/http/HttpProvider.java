/*
 * Content provider used as a startup hook: Android creates it when the app process starts, and
 * onCreate starts the Google and Huawei advertising id lookups. It exposes no data; every query,
 * insert, update, delete and getType call checks the uri for null and then returns null or zero.
 */
package com.lambda.common.http;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.jetbrains.annotations.NotNull;

import kotlin.jvm.internal.Intrinsics;

public final class HttpProvider extends ContentProvider {

    // Used only to start the advertising id lookups when the process starts
    @Override
    public boolean onCreate() {
        // Both init calls return after starting their threads, so onCreate does not wait for the
        // ids to arrive.
        GmsAdvertisingIdClientHelper.INSTANCE.init(getContext());
        HmsAdvertisingIdClientHelper.INSTANCE.init(getContext());
        return false;
    }

    @Override
    public int update(@NotNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public int delete(@NotNull Uri uri, String selection, String[] selectionArgs) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return 0;
    }

    @Override
    public Uri insert(@NotNull Uri uri, ContentValues values) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public String getType(@NotNull Uri uri) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }

    @Override
    public Cursor query(@NotNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Intrinsics.checkNotNullParameter(uri, "uri");
        return null;
    }
}
