// Device stand-in for the system's MediaStore provider, which Robolectric does not have: keeps each
// inserted item's values and bytes in a folder, so that a saved picture or video can be seen.
package com.fenvalor.start;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DeviceMediaStore extends ContentProvider {

    /** The items in the gallery, in the order they were inserted. */
    public final List<ContentValues> items = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        items.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, items.size());
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        item(uri).putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        item(uri).clear();
        return 1;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) {
        try {
            return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bytes stored for the item at the index. */
    public File file(int index) {
        return new File(getContext().getCacheDir(), "device-media-store/" + (index + 1));
    }

    private File file(Uri uri) throws IOException {
        File file = file((int) ContentUris.parseId(uri) - 1);
        if (!file.getParentFile().isDirectory() && !file.getParentFile().mkdirs()) {
            throw new IOException("cannot create " + file.getParent());
        }
        return file;
    }

    private ContentValues item(Uri uri) {
        return items.get((int) ContentUris.parseId(uri) - 1);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
