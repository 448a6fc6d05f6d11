/*
 * Exposes two image files from the app's assets to other apps through openAssetFile, while the
 * query, insert, update, delete and type methods only return null or zero. The last path segment
 * of the requested URI is used directly as the asset name, so the URI's path ends with the file
 * name itself.
 */
package com.sylato.fleksy.utils.notifications;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.Nullable;

import java.io.FileNotFoundException;
import java.io.IOException;

public class ShareContentProvider extends ContentProvider {

    @Override
    public boolean onCreate() {
        return false;
    }

    @Override
    @Nullable
    public Cursor query( Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder ) {
        return null;
    }

    @Override
    @Nullable
    public String getType( Uri uri ) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert( Uri uri, ContentValues values ) {
        return null;
    }

    @Override
    public int delete( Uri uri, String selection, String[] selectionArgs ) {
        return 0;
    }

    @Override
    public int update( Uri uri, ContentValues values, String selection, String[] selectionArgs ) {
        return 0;
    }

    @Override
    public AssetFileDescriptor openAssetFile( Uri uri, String mode ) throws FileNotFoundException {

        AssetManager assetManager = getContext().getAssets();

        String fileName = uri.getLastPathSegment();

        // Any name other than the two listed is refused with FileNotFoundException before the
        // asset manager is touched; the match ignores case, so "FreeFleksy.JPG" passes.
        if ( !fileName.equalsIgnoreCase( "freefleksy.jpg" ) && !fileName.equalsIgnoreCase( "new_fleksy.jpg" ) ) {
            throw new FileNotFoundException();
        }

        AssetFileDescriptor assetFileDescriptor = null;
        try {
            // An IOException is only printed here, so the caller receives null instead of an
            // exception.
            assetFileDescriptor = assetManager.openFd( fileName );
        } catch ( IOException e ) {
            e.printStackTrace();
        }

        return assetFileDescriptor;
    }
}
