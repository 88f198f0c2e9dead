/*
 * Logs a new user in, makes sure the local database folder holds a known file, and drives the
 * upload screen against the test backend, then checks the object record the backend stored. When
 * the folder was empty, missing or had to be created, a first throwaway screen checks the no-file
 * message before the file is written. The finally block deletes the test file and, only if the
 * test created the folder, walks up deleting the folders it made.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.setting.UploadAllFileToOssForDebugActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

/**
 * Upload files (settings): the local database files go up one by one under "debug/date/sob/" and
 * the screen counts each file's progress up to 100%; with no file it says so.
 */
@RunWith(RobolectricTestRunner.class)
public class UploadFilesTest {

    private static final String PHONE = "13900000021";

    @Rule
    public BackendRule backend = new BackendRule();

    /**
     * Each call builds a fresh upload screen from an explicit intent and runs setup, so it is
     * created, started and resumed before any click.
     */
    private static ActivityController<UploadAllFileToOssForDebugActivity> open() {
        return Robolectric.buildActivity(UploadAllFileToOssForDebugActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UploadAllFileToOssForDebugActivity.class)).setup();
    }

    @Test
    public void theLocalDatabaseFilesAreUploaded() throws Exception {
        ShellTesting.registerAndLogIn(backend, PHONE);
        File dir = new File(DBHelper.PATH);
        // Listed before the folder is created or the test file written, so it reflects only what
        // was already there; it is null when the folder does not exist.
        File[] before = dir.listFiles();
        // True only when the folder was missing and mkdirs succeeded; this one flag decides both
        // whether the empty check runs and whether folders are removed at the end.
        boolean dirMade = !dir.exists() && dir.mkdirs();
        File db = new File(dir, "shell2_upload_test.db");
        try {
            // The empty message can only be seen while no file exists, so this runs only when the
            // folder held nothing, did not exist, or was just made.
            if (before == null || before.length == 0 || dirMade) {
                ActivityController<UploadAllFileToOssForDebugActivity> empty = open();
                empty.get().findViewById(R.id.btnSyn).performClick();
                assertEquals("没有发现文件", ((TextView) empty.get().findViewById(R.id.txtFileNames)).getText().toString());
                empty.pause().stop().destroy();
            }
            // Written after the empty check so the second screen finds at least this file; its
            // byte length is compared with the stored Size below.
            Files.write(db.toPath(), "local data".getBytes("UTF-8"));
            ActivityController<UploadAllFileToOssForDebugActivity> controller = open();
            UploadAllFileToOssForDebugActivity screen = controller.get();
            screen.findViewById(R.id.btnSyn).performClick();
            // The button hides and the list shows as soon as the click starts the upload, while
            // the progress text arrives later, hence the wait that follows.
            assertEquals(View.GONE, screen.findViewById(R.id.btnSyn).getVisibility());
            assertEquals(View.VISIBLE, screen.findViewById(R.id.sv_file_list).getVisibility());
            TextView names = (TextView) screen.findViewById(R.id.txtFileNames);
            waitUntil("the upload", () -> names.getText().toString().contains("shell2_upload_test.db 已上传100%"));

            // Found by the key's file-name suffix because the rest of the key is not computed
            // here; only its debug/ prefix is checked.
            JsonObject stored = backend.server().store().findFirst("OssObject",
                    r -> r.get("ObjectKey").getAsString().endsWith("/shell2_upload_test.db"));
            assertTrue(stored.get("ObjectKey").getAsString().startsWith("debug/"));
            assertEquals("shell2_upload_test.db", stored.get("FileName").getAsString());
            // "local data" is plain ASCII, so its 10 characters equal its 10 UTF-8 bytes and match
            // Size.
            assertEquals("local data".length(), stored.get("Size").getAsInt());
            controller.pause().stop().destroy();
        } finally {
            db.delete();
            if (dirMade) {
                // Walks up from the folder, deleting each one while delete succeeds; a folder that
                // is not empty refuses deletion and ends the walk.
                for (File d = dir; d != null && d.delete(); d = d.getParentFile()) {
                    // the folders made for the test
                }
            }
        }
    }
}
