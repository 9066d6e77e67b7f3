/*
 * Checks StorageManager.getDatabaseFile when it has to move a database between the app's private
 * databases folder and the external location, and the move cannot succeed. In each test, block
 * turns the destination folder into a plain file. The source file must then still hold its
 * original text. The second test first sets the preferences so that the private database is the
 * one moved outward.
 */
package com.welvelia.android.storage;

import static org.junit.Assert.assertEquals;

import com.welvelia.android.common.BaseApplication;
import com.welvelia.android.storage.dirs.StoragePaths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The database moving between the private and the external location: a failed move keeps the data. */
@RunWith(RobolectricTestRunner.class)
public class StorageManagerTest {

    private final BaseApplication app = (BaseApplication) RuntimeEnvironment.getApplication();

    private static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    /** A plain file where the destination's folder should be: neither a rename nor a copy gets there. */
    private static void block(File dir) throws IOException {
        // listFiles() returns null when the folder is absent or not a directory, hence the empty
        // array; the folder is emptied first because File.delete fails on a non-empty directory.
        for (File f : dir.listFiles() == null ? new File[0] : dir.listFiles()) f.delete();
        dir.delete();
        // write recreates the parent folders, then puts a file at the folder's own path, so later
        // mkdirs or renames into it fail.
        write(dir, "not a folder");
    }

    @Test
    public void failedMoveToThePrivateLocationKeepsTheExternalDatabase() throws Exception {
        File external = StoragePaths.getDatabaseFile(app, "moved.db");
        write(external, "the data");
        File databases = app.getDatabasePath("moved.db").getParentFile();
        block(databases);
        // The returned file is ignored: only the source's content is checked.
        new StorageManager(app, app).getDatabaseFile("moved.db");
        databases.delete(); // the app's own database opens there when the test ends
        assertEquals("the data", read(external));
    }

    @Test
    public void failedMoveToTheExternalLocationKeepsThePrivateDatabase() throws Exception {
        // Turning off forced internal storage and marking external storage writable sends this
        // call down the private-to-external move.
        app.getSharedPreferences(app.getPackageName(), 0).edit()
                .putBoolean("ForceInternalStorage", false).putBoolean("ExternalStorageWriteable", true).commit();
        File local = app.getDatabasePath("moved.db");
        write(local, "the data");
        block(StoragePaths.getDatabasesDirectory(app));
        new StorageManager(app, app).getDatabaseFile("moved.db");
        assertEquals("the data", read(local));
    }
}
