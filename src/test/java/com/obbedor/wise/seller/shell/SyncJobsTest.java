/*
 * Runs offline data sync against the backend and checks both the rows that arrive there and the
 * local state left behind. localDbWithOneChange writes a local SQLite file that holds one client
 * row and a version row marking it changed; openSync and the side menu start the check, and
 * runStartedSync then runs the sync service that the check started. The first test syncs twice,
 * once through the dialog and once through the menu, then deletes the user on the server so that
 * the upload and the check are refused. Static flags, the local database and the SynchronyUtil
 * singleton are all reset in finally so that later tests start clean. The second test holds
 * AsyncTasks on a paused executor to control when the online check runs.
 */
package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.obbedor.app.core.activity.BaseActivity;
import com.obbedor.app.core.bean.UserLoginInfo;
import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.common.AndroidUtil;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.main.MainWithFragmentsActivity;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;
import com.obbedor.wise.seller.activity.sync.SynchronyUtil;
import com.obbedor.wise.seller.activity.sync.view.SyncFailureDialog;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import stubs.backend.ShellActions;

/**
 * Data sync, as the open-sync dialog starts it: the server lets everything come down, so the sync
 * service uploads the rows changed offline and takes the server's rows and sync time; the side
 * menu's 数据同步 asks the server's check and syncs again; an upload or
 * check the server refuses leaves its message, and the refused check shows the failure dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncJobsTest {

    private static final String PHONE = "13900000023";

    @Rule
    public BackendRule backend = new BackendRule();

    /** The local database with one customer changed offline (version 1, not yet uploaded). */
    private static File localDbWithOneChange() {
        // The file sits where DBHelper opens the database, so the app reads these tables.
        File file = new File(DBHelper.getDbFilePath());
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        // Only the tables the sync touches are created: version records, clients and a system
        // config table.
        db.execSQL("create table CP_Data_Version_M (Id text, TableName text, KeyName text, KeyValue text, Version int)");
        db.execSQL("create table CP_Client_Info (ClientId text, ClientName text, IsEdit int)");
        db.execSQL("create table cp_sys_config_m (Key text, Value text)");
        db.execSQL("insert into CP_Client_Info values ('c1', '张三', 0)");
        // The version row points at client c1 by table, key name and key value with version 1;
        // this is what marks c1 as changed offline.
        db.execSQL("insert into CP_Data_Version_M values ('v1', 'CP_Client_Info', 'ClientId', 'c1', 1)");
        db.close();
        return file;
    }

    /** Opens the offline-sync question on the home screen and says yes. */
    private static void openSync(MainWithFragmentsActivity home) {
        SynchronyUtil.getInstance().showOpenSyncDialog(home);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("开启离线同步", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    /** Runs the sync service the check started, on its own thread as the system does. */
    private static void runStartedSync() {
        // A one-element array lets the polling lambda keep the intent it found, since a lambda can
        // assign only through an object it captured.
        Intent[] started = new Intent[1];
        // Each poll takes the next started service, so services of other classes are passed over
        // until the sync service's intent appears.
        waitUntil("the sync service", () -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null
                && UpDateDataIntentService.class.getName().equals(started[0].getComponent().getClassName()));
        // Runs the service's start command with flags 0 and start id 1 on the service built from
        // that intent.
        Robolectric.buildService(UpDateDataIntentService.class, started[0]).create().startCommand(0, 1);
    }

    private static SyncFailureDialog failureDialog() {
        // Polls until the newest dialog is a failure dialog and is on screen, since it appears
        // after a background check.
        waitUntil("the failure dialog", () -> ShadowDialog.getLatestDialog() instanceof SyncFailureDialog
                && ShadowDialog.getLatestDialog().isShowing());
        return (SyncFailureDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void syncUploadsTheOfflineRowsAndARefusalIsShown() throws Exception {
        Intent toHome = ShellTesting.registerAndLogIn(backend, PHONE);
        // Cleared before the local file is written, so the app opens the file below rather than an
        // earlier database.
        DBHelper.clearDB();
        File db = localDbWithOneChange();
        ActivityController<MainWithFragmentsActivity> controller =
                Robolectric.buildActivity(MainWithFragmentsActivity.class, toHome).setup();
        MainWithFragmentsActivity home = controller.get();
        try {
            // The empty loop drains services queued during login, so runStartedSync finds only
            // what the sync starts.
            while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
                // services the login started
            }
            openSync(home);
            runStartedSync();
            // Done once a sync time is recorded and the uploading flag is back to false.
            waitUntil("the sync time", () -> !AndroidUtil.getUpdateDBTime().isEmpty() && !APPConstants.isUpLoadingOffLineData);

            JsonObject row = backend.server().store().findFirst("SyncRow", r -> true);
            assertEquals("CP_Client_Info", row.get("TableName").getAsString());
            assertEquals("张三", row.getAsJsonObject("Row").get("ClientName").getAsString());
            // IsEdit was 0 locally but arrives as 1, so the upload marks the row as edited.
            assertEquals(1, row.getAsJsonObject("Row").get("IsEdit").getAsInt());
            // The local sync time equals the upload date the server recorded for the row.
            assertEquals(row.get("UploadDate").getAsString(), AndroidUtil.getUpdateDBTime());
            // After a successful upload the version table is emptied, so no change is left
            // pending.
            assertEquals(0, DBHelper.queryJSONArray("select * from CP_Data_Version_M", null).length());

            // 数据同步 from the side menu: the server's check passes and the next offline change goes up
            SQLiteDatabase local = SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
            local.execSQL("insert into CP_Client_Info values ('c2', '李四', 0)");
            // A second version row marks only c2 as changed, so exactly one more server row is
            // expected.
            local.execSQL("insert into CP_Data_Version_M values ('v2', 'CP_Client_Info', 'ClientId', 'c2', 1)");
            local.close();
            home.menuroot.findViewById(R.id.main_sliding_menu_sys).performClick();
            runStartedSync();
            // Two rows in total means c2 was added, and c1 was not sent again.
            waitUntil("the second sync", () -> backend.server().store().filter("SyncRow", r -> true).size() == 2
                    && !APPConstants.isUpLoadingOffLineData);

            // The account was removed on the server: the upload and the check are refused.
            backend.server().store().delete("User", UserLoginInfo.getInstances().getUserId());
            ActivityController<UpdateDBActivity> update = Robolectric.buildActivity(UpdateDBActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), UpdateDBActivity.class)).setup();
            // The sync screen's button starts the check once the account is gone.
            update.get().findViewById(R.id.btnSyn).performClick();
            runStartedSync();
            // The refusal is kept in BaseActivity.synError, which must end up holding the
            // backend's no-user message.
            waitUntil("the refused upload", () -> ShellActions.MSG_NO_USER.equals(BaseActivity.synError));

            // The sync screen is destroyed before the home dialog is opened, so the failure dialog
            // shows over home.
            update.pause().stop().destroy();
            openSync(home);
            SyncFailureDialog failed = failureDialog();
            assertEquals("同步失败！请检查您的网络后重试！", ((TextView) failed.findViewById(R.id.tv_tip)).getText().toString());
            // Retry is refused again and shows a new failure dialog rather than reusing the old
            // one, which the not-same assertion checks.
            failed.findViewById(R.id.ll_retry).performClick();
            Dialog again = failureDialog();
            assertNotSame(failed, again);
            again.dismiss();
        } finally {
            // Static flags outlive the test, so they are reset here even when an assertion fails.
            APPConstants.isUpLoadingOffLineData = false;
            DBHelper.hasOffLineData = false;
            DBHelper.clearDB();
            db.delete();
            // Also removes SQLite's rollback journal, which lies beside the database file.
            new File(db.getPath() + "-journal").delete();
            // The singleton's field is private, so reflection sets it to null, and the next use
            // creates a new instance.
            Field instance = SynchronyUtil.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
            controller.pause().stop().destroy();
        }
    }

    /** 列表说明's switch back to online mode follows the server check the tap starts, not the flag an earlier check left. */
    @Test
    public void switchToOnlineFollowsTheCheckTheTapStarts() throws Exception {
        // AsyncTasks submitted to this executor wait until runAll, so the check runs only after
        // the tap.
        org.robolectric.android.util.concurrent.PausedExecutorService checks = new org.robolectric.android.util.concurrent.PausedExecutorService();
        org.robolectric.shadows.ShadowPausedAsyncTask.overrideExecutor(checks);
        ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<com.obbedor.wise.seller.activity.sync.OfflineTipActivity> controller =
                Robolectric.buildActivity(com.obbedor.wise.seller.activity.sync.OfflineTipActivity.class).setup();
        try {
            // Set to false after setup, as an earlier failed check would leave it; the switch must
            // still happen because the check started by the tap passes.
            com.obbedor.wise.seller.JoyinWiseApplication.setServer_can_connection(false);
            controller.get().findViewById(R.id.btn_change_pattern).performClick();
            // Runs the queued check, the work that decides the switch.
            checks.runAll();
            // The screen finishes after switching and shows the online-mode toast checked next.
            waitUntil("the switch", () -> controller.get().isFinishing());
            assertEquals("已切换至在线模式", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            controller.pause().stop().destroy();
            checks.shutdown();
        }
    }
}
