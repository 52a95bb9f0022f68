/*
 * Uses the ContentProvider lifecycle as a startup hook: Android creates declared providers before
 * Application.onCreate, so onCreate here sets up the event and Adjust SDKs and then Firebase with
 * the application context. The provider serves no data, and each query or change method is a stub.
 */
package com.lambda.util.cocos;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public final class CocosUtilContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        Log.d(CocosUtil.TAG, "CocosUtil init!!!");

        Context context = getContext().getApplicationContext();
        EventUtil.INSTANCE.init(context);

        FirebaseUtil.INSTANCE.init(context);

        // Returning true tells the system the provider loaded.
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is stored, so delete and update report -1 instead of a row count.
        return -1;
    }

    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        return -1;
    }
}
