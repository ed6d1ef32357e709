/*
 * Serves files under root as documents, handling only queries, opens and document creation.
 */
package com.android.externalstorage;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Stand-in for the system's external storage documents provider that the pickers hand out: a folder
 * on this machine, where document id "primary:PATH" is PATH under root. Not a DocumentsProvider: its
 * five-argument query is final and refuses, and Robolectric's resolver calls that one.
 */
public class ExternalStorageProvider extends ContentProvider {

    public static final String AUTHORITY = "com.android.externalstorage.documents";

    public File root = new File("target/storage");

    private File fileOf(Uri documentUri) {
        String docId = DocumentsContract.getDocumentId(documentUri);
        return new File(root, docId.substring(docId.indexOf(':') + 1));
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[]{DocumentsContract.Document.COLUMN_DISPLAY_NAME});
        File file = fileOf(uri);
        if (!"children".equals(uri.getLastPathSegment())) {
            cursor.addRow(new Object[]{file.getName()});
        } else if (file.isDirectory()) {
            for (String name : file.list()) {
                cursor.addRow(new Object[]{name});
            }
        }
        return cursor;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"android:createDocument".equals(method)) {
            return null;
        }
        Uri parent = extras.getParcelable(DocumentsContract.EXTRA_URI);
        String name = extras.getString(DocumentsContract.Document.COLUMN_DISPLAY_NAME);
        try {
            // Reuses an existing name and ignores the MIME type, unlike the system provider, which
            // picks a free name.
            new File(fileOf(parent), name).createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        Bundle out = new Bundle();
        out.putParcelable(DocumentsContract.EXTRA_URI,
                DocumentsContract.buildDocumentUri(AUTHORITY, DocumentsContract.getDocumentId(parent) + "/" + name));
        return out;
    }

    @Override
    public String getType(Uri uri) {
        // Always null here, while a real documents provider reports the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
