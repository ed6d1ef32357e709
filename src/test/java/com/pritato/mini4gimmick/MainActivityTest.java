package com.pritato.mini4gimmick;

import static com.android.externalstorage.ExternalStorageProvider.AUTHORITY;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.provider.DocumentsContract;

import com.android.externalstorage.ExternalStorageProvider;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kotlin.Pair;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;


/**
 * Exercises MainActivity under Robolectric against a documents provider rooted in a fresh
 * temporary folder. Each test calls a save or share method, then plays the picker through pick,
 * and checks the files under Download and the shared answers list. pick must follow the call that
 * starts the picker, since it consumes that pending start.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Rule
    public TemporaryFolder storage = new TemporaryFolder();

    private File download;

    private MainActivity activity;

    private final SaveExample.Answers answers = new SaveExample.Answers();

    @Before
    public void setUp() throws Exception {
        // Points the provider at the temporary root, so the id primary:Download maps to the folder
        // made next and each test starts empty.
        Robolectric.setupContentProvider(ExternalStorageProvider.class, AUTHORITY).root = storage.getRoot();
        download = storage.newFolder("Download");
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Hands the picker's answer back with picked as data, which may be null, and returns the
     * started request for its intent or request code.
     */
    private IntentForResult pick(int resultCode, Uri picked) {
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(started.intent, resultCode, new Intent().setData(picked));
        return started;
    }

    /**
     * Each file's bytes are its own name, so content shows which input landed under which name;
     * the answer exists only once the folder pick completes.
     */
    private Object saveFiles(String folderDocId, String... names) {
        ArrayList files = new ArrayList();
        for (String name : names) {
            files.add(new Pair(name, name.getBytes()));
        }
        activity.saveFiles(files, answers);
        pick(Activity.RESULT_OK, DocumentsContract.buildTreeDocumentUri(AUTHORITY, folderDocId));
        return answers.get(0);
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(download, name).toPath()));
    }

    @Test
    public void shareToHandsEveryUriAndTheCommonTypeToTheFactoryConsole() {
        List<Uri> uris = asList(Uri.parse("content://a/1"), Uri.parse("content://a/2"), Uri.parse("content://a/3"));
        Intent several = MainActivity.shareTo("p1", uris, asList("model/stl", "model/stl", "model/stl"));
        // Three URIs of one type go out as a multiple send with that type, each URI in both the
        // stream list and the clip data.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, several.getAction());
        assertEquals("model/stl", several.getType());
        assertEquals("p1", several.getStringExtra("com.example.factory_console.extra.PROJECT"));
        assertEquals("com.example.factory_console.ShareToRequest", several.getComponent().getClassName());
        assertEquals(uris, several.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
        for (int i = 0; i < 3; i++) {
            assertEquals(uris.get(i), several.getClipData().getItemAt(i).getUri());
        }

        Intent mixed = MainActivity.shareTo("p1", uris.subList(0, 2), asList("model/stl", "application/pdf"));
        // Differing types fall back to the wildcard type.
        assertEquals("*/*", mixed.getType());
        assertEquals(uris.get(1), mixed.getClipData().getItemAt(1).getUri());

        Intent one = MainActivity.shareTo("p1", uris.subList(0, 1), asList("model/stl"));
        // One URI uses a plain send with a single stream extra.
        assertEquals(Intent.ACTION_SEND, one.getAction());
        assertEquals(uris.get(0), one.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void saveFileWritesTheBytesIntoThePickedDocument() throws Exception {
        activity.saveFile("plan.dxf", "dxf".getBytes(), answers);
        Intent picker = pick(Activity.RESULT_OK, DocumentsContract.buildDocumentUri(AUTHORITY, "primary:Download/plan.dxf")).intent;

        assertEquals("application/dxf", picker.getType());
        assertEquals("plan.dxf", picker.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("dxf", read("plan.dxf"));
        Map result = (Map) answers.get(0);
        // Reads the map's first four values in order, so this relies on insertion order: count 1,
        // name, authority, document id.
        assertEquals(asList(1, "plan.dxf", AUTHORITY, "primary:Download/plan.dxf"),
                new ArrayList(result.values()).subList(0, 4));
        // With no resolve info registered, the third diagnostic line gives the picker as a dash.
        assertEquals("ピッカー: -", ((String) result.get("diagnostic")).split("\n")[2]);
    }

    @Test
    public void saveFilesWritesEveryFileUnderAUniqueName() throws Exception {
        Files.write(new File(download, "a.dxf").toPath(), "old".getBytes());
        ResolveInfo picker = new ResolveInfo();
        picker.nonLocalizedLabel = "Files";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), picker);
        Map result = (Map) saveFiles("primary:Download", "a.dxf", "a.dxf", "b.stl");

        // The existing a.dxf stays, so the new ones become a (1).dxf and a (2).dxf; count is the 3
        // written, not the 4 present.
        assertEquals(new HashSet<>(asList("a.dxf", "a (1).dxf", "a (2).dxf", "b.stl")), new HashSet<>(asList(download.list())));
        assertEquals("old", read("a.dxf"));
        assertEquals("a.dxf", read("a (2).dxf"));
        assertEquals(3, result.get("count"));
        assertEquals("Download", result.get("location"));
        assertTrue(((String) result.get("diagnostic")).contains("\nピッカー: Files\n"));
        // The tree URI with the folder's own document id appended, the colon encoded as %3A.
        assertEquals("content://" + AUTHORITY + "/tree/primary%3ADownload/document/primary%3ADownload", result.get("folderUri"));
    }

    @Test
    public void namingRules() {
        // Extensions match regardless of case; an unmapped or absent extension gives the
        // octet-stream type.
        assertEquals("application/pdf", MainActivity.getMimeType("REPORT.PDF"));
        assertEquals("application/octet-stream", MainActivity.getMimeType("notes.txt"));
        assertEquals("application/octet-stream", MainActivity.getMimeType("Makefile"));
        // Taken suffixes are skipped, and a name starting with a dot or lacking one gets the
        // suffix at its end.
        assertEquals("a (2).dxf", MainActivity.makeUniqueName("a.dxf", new HashSet<>(asList("a.dxf", "a (1).dxf"))));
        assertEquals(".profile (1)", MainActivity.makeUniqueName(".profile", new HashSet<>(asList(".profile"))));
        assertEquals("notes (1)", MainActivity.makeUniqueName("notes", new HashSet<>(asList("notes"))));
    }

    @Test
    public void errorPathsAnswerOnceAndOnlyTheirOwnRequest() {
        activity.saveFile("a.pdf", new byte[]{1}, answers);
        // A cancelled pick answers once with null; a later result for that request code adds
        // nothing.
        int request = pick(Activity.RESULT_CANCELED, null).requestCode;
        activity.onActivityResult(request, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(download)));
        assertEquals(asList((Object) null), answers);

        activity.saveFile("a.pdf", new byte[]{1}, answers);
        // A result for request code 1, treated here as foreign, answers nothing and leaves the
        // pending callback in place.
        activity.onActivityResult(1, Activity.RESULT_OK, new Intent());
        assertEquals(answers, activity.callback);

        answers.clear();
        // A tree whose folder doesn't exist ends in a save_failed error.
        assertTrue(((String) saveFiles("primary:Missing", "a.dxf")).startsWith("save_failed: "));
    }
}
