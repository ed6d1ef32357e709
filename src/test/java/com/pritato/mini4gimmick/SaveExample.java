/*
 * Plays the picker's part for a real save: a single file is first created as an empty document in
 * Download, as a create-document picker would, while several files get the Download tree so
 * MainActivity creates them itself. Either way the first answer collected is printed.
 */
package com.pritato.mini4gimmick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import kotlin.Pair;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import unnamed.kn0;

/**
 * The README's example: saves the files of -Dfiles=PATH[,PATH...] through MainActivity (one with
 * saveFile, several with saveFiles) into Download on the stand-in provider over target/storage, and
 * prints the answer. The test command doesn't run it.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveExample {

    @Test
    public void save() throws Exception {
        String authority = ExternalStorageProvider.AUTHORITY;
        // The provider keeps its default root, so saved files stay under target/storage after the
        // run.
        File root = Robolectric.setupContentProvider(ExternalStorageProvider.class, authority).root;
        new File(root, "Download").mkdirs();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Answers answer = new Answers();
        // Without -Dfiles the property is null and split throws, failing the run.
        String[] paths = System.getProperty("files").split(",");
        Uri picked;
        if (paths.length == 1) {
            File file = new File(paths[0]);
            activity.saveFile(file.getName(), Files.readAllBytes(file.toPath()), answer);
            // Goes through the provider's createDocument call with the MIME type MainActivity
            // chose for its picker.
            picked = DocumentsContract.createDocument(activity.getContentResolver(),
                    DocumentsContract.buildDocumentUri(authority, "primary:Download"), activity.mimeType, file.getName());
        } else {
            ArrayList files = new ArrayList();
            for (String path : paths) {
                File file = new File(path);
                files.add(new Pair(file.getName(), Files.readAllBytes(file.toPath())));
            }
            activity.saveFiles(files, answer);
            picked = DocumentsContract.buildTreeDocumentUri(authority, "primary:Download");
        }
        // Must follow the save call, which is what starts the picker answered here.
        Intent picker = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(picked));
        System.out.println(answer.get(0));
    }

    /** What MainActivity answered, an error as its code and message. */
    public static final class Answers extends ArrayList<Object> implements kn0 {

        @Override
        public void d(Object result) {
            add(result);
        }

        @Override
        public void a(String code, String message, Object details) {
            // Details are dropped and the error flattened to code, colon, message, which
            // MainActivityTest matches with startsWith.
            add(code + ": " + message);
        }
    }
}
