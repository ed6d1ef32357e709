/*
 * Saves caller-supplied bytes through the system document pickers and builds share intents.
 * saveFile and saveFiles store the callback and pending data in fields, then launch either a
 * create-document picker or a folder-tree picker through openPicker. onActivityResult reads the
 * returned URI, writes the bytes, and hands a result map or an error to the stored callback.
 * Because every request shares the same fields, a second call made before a result arrives
 * replaces the first call's callback and data. The static helpers choose MIME types, avoid name
 * clashes and build a share intent, and buildDiagnostic assembles a multi-line report that is
 * logged and returned.
 */
package com.pritato.mini4gimmick;

import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.DocumentsContract;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kotlin.Pair;
import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import unnamed.iy;
import unnamed.kn0;

public final class MainActivity extends iy {

    public static final int STABLE = 0;

    /**
     * Both request codes are checked in onActivityResult, so any other code is passed to the
     * superclass untouched.
     */
    private static final int REQ_CREATE_FILE = 36001;

    private static final int REQ_OPEN_FOLDER = 36002;

    public kn0 callback;

    public byte[] pendingBytes;

    /**
     * Going by the casts in onActivityResult, each element is a kotlin Pair of a display name and
     * a byte array.
     */
    public ArrayList pendingFiles;

    public String mimeType = "application/octet-stream";

    /**
     * This holds the label of the activity that handles the last picker intent, or "-" when none
     * resolves, and it is shown in the diagnostic.
     */
    public String pickerLabel = "";

    /**
     * The MIME type derived from the name is used both as the intent type and as the type of the
     * document the picker creates.
     */
    public final void saveFile(String name, byte[] bytes, kn0 result) {
        this.callback = result;
        this.pendingBytes = bytes;
        this.mimeType = getMimeType(name);
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType(this.mimeType);
        intent.putExtra(Intent.EXTRA_TITLE, name);
        this.openPicker(intent, REQ_CREATE_FILE);
    }

    /**
     * No type or title is set, so the picker only returns a folder tree, and the file names are
     * resolved later against that folder's existing children.
     */
    public final void saveFiles(ArrayList files, kn0 result) {
        this.callback = result;
        this.pendingFiles = files;
        this.openPicker(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), REQ_OPEN_FOLDER);
    }

    private void openPicker(Intent intent, int requestCode) {
        // Flags of 0 give only the best match, which is the activity whose label is recorded
        // before launch.
        ResolveInfo picker = this.getPackageManager().resolveActivity(intent, 0);
        this.pickerLabel = picker == null ? "-" : picker.loadLabel(this.getPackageManager()).toString();
        this.startActivityForResult(intent, requestCode);
    }

    public static Intent shareTo(String project, List uris, List mimeTypes) {
        String type = !mimeTypes.isEmpty() && CollectionsKt.distinct(mimeTypes).size() == 1 ? (String) mimeTypes.get(0) : "*/*";
        Intent intent = new Intent(
		uris.size() > 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setClassName(
		"com.example.factory_console", "com.example.factory_console.ShareToRequest");
        intent.setType(type);
        intent.putExtra("com.example.factory_console.extra.PROJECT", project);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (uris.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, (Parcelable) uris.get(0));
        } else if (uris.size() > 1) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList(uris));
        }
        if (!uris.isEmpty()) {
            // The URIs also go into ClipData so that FLAG_GRANT_READ_URI_PERMISSION covers every
            // stream, not only EXTRA_STREAM.
            ClipData clip = ClipData.newRawUri("diag", (Uri) uris.get(0));
            int restCount = uris.size() - 1;

            // every uri after the first one becomes an extra clip item
            List rest;
			if (restCount <= 0) {
				rest = CollectionsKt.emptyList();
			} else if (restCount == 1) {
				// With exactly two URIs, the last element is the second one, so this matches the
				// loop below.
				rest = CollectionsKt.listOf(CollectionsKt.last(uris));
			} else {
				ArrayList tail = new ArrayList(restCount);
				for (int i = 1; i < uris.size(); ++i) {
					tail.add(uris.get(i));
				}

				rest = tail;
			}

            for (Uri item : (List<Uri>) rest) {
                clip.addItem(new ClipData.Item(item));
            }

            intent.setClipData(clip);
        }

        return intent;
    }

    public static String getMimeType(String name) {
		// Only the text after the last dot counts, so "a.b.PDF" gives "pdf". A name with no dot,
		// or one ending in a dot, gives "" and falls to the default type.
		int dot = name.lastIndexOf('.');
		String ext;
		if (dot == -1) {
			ext = "";
		} else {
			ext = name.substring(dot + 1);
		}

		switch (ext.toLowerCase(Locale.ROOT)) {
			case "dxf":
				return "application/dxf";
			case "pdf":
				return "application/pdf";
			case "png":
				return "image/png";
			case "stl":
				return "model/stl";
			case "json":
				return "application/json";
			default:
				return "application/octet-stream";
		}
	}

	/**
	 * For example, with "part.dxf" and "part (1).dxf" both taken, the counter stops at 2 and
	 * returns "part (2).dxf".
	 */
	public static String makeUniqueName(String name, Set taken) {
        if (!taken.contains(name)) {
            return name;
        } else {
            int dot = name.lastIndexOf('.');
            // Checking dot > 0 rather than >= 0 keeps a leading-dot name such as ".cfg" whole,
            // giving ".cfg (1)".
            String stem = dot > 0 ? name.substring(0, dot) : name;
            String ext = dot > 0 ? name.substring(dot) : "";

            int n;
            for (n = 1; taken.contains(stem + " (" + n + ")" + ext); ++n) {
            }

            return stem + " (" + n + ")" + ext;
        }
    }

    public final String buildDiagnostic(String kind, Uri returnedUri, String treeDocId, Uri firstSaved) {
        boolean isDoc = false;
        try {
            // Each lookup is guarded on its own, because getTreeDocumentId throws for a non-tree
            // URI such as the one a single-file save returns, and the field then stays "-".
            isDoc = DocumentsContract.isDocumentUri(this, returnedUri);
        } catch (Exception e) {
        }

        String treeId = "-";
        try {
            treeId = DocumentsContract.getTreeDocumentId(returnedUri);
        } catch (Exception e) {
        }

        // A limit of -1 means joinToString never truncates, so all eight lines are joined with
        // newlines.
        String diag = CollectionsKt.joinToString(ArraysKt.asList(new String[]{
		"種別: " + kind, 
		"端末: " + Build.MANUFACTURER + " " + Build.MODEL + " / Android " + Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")", 
		"ピッカー: " + this.pickerLabel, 
		"返却URI: " + returnedUri, 
		"isDocumentUri: " + isDoc, 
		"treeDocId: " + treeId, 
		"使ったフォルダdocId: " + (treeDocId != null ? treeDocId : "-"), 
		"書いたファイルURI: " + (firstSaved != null ? firstSaved : "-")
		}), "\n", "", "", -1, "...", null);
        Log.i("M4GSave", diag);
        return diag;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != REQ_CREATE_FILE && requestCode != REQ_OPEN_FOLDER) {
            super.onActivityResult(requestCode, resultCode, data);
            return;
        }
        // The callback and pending data are read into locals and cleared before any check, so a
        // cancelled or failed save cannot leak stale bytes into the next request.
        kn0 answer = this.callback;
        this.callback = null;
        byte[] bytes = this.pendingBytes;
        ArrayList files = this.pendingFiles;
        this.pendingBytes = null;
        this.pendingFiles = null;
        // With no stored callback there is nobody to answer, so the result is dropped after the
        // fields are cleared.
        if (answer == null) {
            return;
        }
        Uri uri = data != null ? data.getData() : null;
        // A cancelled picker or a missing URI answers with null rather than with an error.
        if (resultCode != RESULT_OK || uri == null) {
            answer.d(null);
            return;
        }
        try {
            if (requestCode == REQ_CREATE_FILE) {
                try (OutputStream out = this.getContentResolver().openOutputStream(uri)) {
                    out.write(bytes);
                }

                String location = null;
                boolean found = false;
                // The display name is preferred. If the provider returns no row, the last path
                // segment of the URI is used instead, and "" if even that is absent.
                try (Cursor cursor = this.getContentResolver().query(
                        uri, new String[]{"_display_name"}, null, null, null)) {
                    if (cursor != null && cursor.moveToFirst()) {
                        location = cursor.getString(0);
                        found = true;
                    }
                }
                if (!found) {
                    location = uri.getLastPathSegment();
                    if (location == null) {
                        location = "";
                    }
                }

                String docId;
                try {
                    // A URI that is not a document URI makes getDocumentId throw, so the docId is
                    // reported as "".
                    docId = DocumentsContract.getDocumentId(uri);
                } catch (Exception e) {
                    docId = "";
                }

                answer.d(MapsKt.mapOf(new Pair[]{
				new Pair("count", 1), 
				new Pair("location", location), 
				new Pair("authority", uri.getAuthority()), 
				new Pair("docId", docId), 
				new Pair("diagnostic", this.buildDiagnostic("saveFile", uri, null, null))
				}));
            } else {
                String treeDocId = DocumentsContract.getTreeDocumentId(uri);
				// A tree URI that already points to a document carries its own document id, and
				// that id replaces the tree root's id as the target folder.
				if (DocumentsContract.isDocumentUri(this, uri)) {
					treeDocId = DocumentsContract.getDocumentId(uri);
				}
				Uri folderUri = DocumentsContract.buildDocumentUriUsingTree(uri, treeDocId);
				Uri childrenUri = DocumentsContract.buildChildDocumentsUriUsingTree(uri, treeDocId);

				ArrayList existingNames = new ArrayList();
				try (Cursor cursor = this.getContentResolver().query(
						childrenUri, new String[]{"_display_name"}, null, null, null)) {
					if (cursor != null) {
						while (cursor.moveToNext()) {
							existingNames.add(cursor.getString(0));
						}
					}
				}

				// The set starts with the folder's current names, and each new name is added after
				// it is chosen, so duplicates inside the batch also get numbered suffixes.
				Set used = new LinkedHashSet(existingNames);
				int count = 0;
				Uri lastSaved = null;

				for (int i = 0; i < files.size(); ++i) {
					Pair entry = (Pair) files.get(i);
					String displayName = (String) entry.getFirst();
					byte[] bytesOfFile = (byte[]) entry.getSecond();
					String nameOnDisk = makeUniqueName(displayName, used);
					used.add(nameOnDisk);
					lastSaved = DocumentsContract.createDocument(
					this.getContentResolver(), folderUri, getMimeType(nameOnDisk), nameOnDisk);
					// A failed create stops the loop by throwing, so files already written stay in
					// place and the caller receives the error instead of a partial count.
					if (lastSaved == null) {
						throw new IllegalStateException(nameOnDisk + " を作れませんでした");
					}

					try (OutputStream out = this.getContentResolver().openOutputStream(lastSaved)) {
						out.write(bytesOfFile);
					}
					count++;
				}

				// the part of the tree id after the first ':' names the folder
				int colon = treeDocId.indexOf(':');
				// For example, "primary:Download/M4G" gives "Download/M4G", while an id with no
				// colon gives "" and falls back to a fixed label.
				String folderName = colon == -1 ? "" : treeDocId.substring(colon + 1);

				String docId = "";
				// When the list is empty the loop never runs, so lastSaved stays null, docId stays
				// "" and count is 0.
				if (lastSaved != null) {
					try {
						docId = DocumentsContract.getDocumentId(lastSaved);
					} catch (Exception e) {
					}
				}

				answer.d(MapsKt.mapOf(new Pair[]{
				new Pair("count", count), 
				new Pair("location", folderName.length() == 0 ? "ストレージ" : folderName), 
				new Pair("authority", uri.getAuthority()), 
				new Pair("docId", docId), 
				new Pair("folderUri", folderUri.toString()), 
				new Pair("diagnostic", this.buildDiagnostic("saveFiles", uri, treeDocId, lastSaved))
				}));
            }
        } catch (Exception e) {
            String message = e.getMessage();
            // Some exceptions carry no message, so the exception's toString is passed in that
            // case.
            answer.a("save_failed", message == null ? e.toString() : message, null);
        }
    }
}
