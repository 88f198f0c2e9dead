package com.obbedor.wise.seller.shell;

import static com.obbedor.wise.seller.testing.BackendRule.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.obbedor.app.core.common.APPConstants;
import com.obbedor.app.core.db.DBHelper;
import com.obbedor.app.core.service.UpDateDataIntentService;
import com.obbedor.wise.seller.JoyinWiseApplication;
import com.obbedor.wise.seller.R;
import com.obbedor.wise.seller.activity.setting.UpdateDBActivity;
import com.obbedor.wise.seller.testing.BackendRule;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/**
 * Update the local database (settings): a tap checks the server again; while it is unreachable or
 * an upload still runs the screen only says so, otherwise it starts the sync service.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateDBTest {

    private static final String PHONE = "13900000022";

    @Rule
    public BackendRule backend = new BackendRule();

    @Test
    public void aTapStartsTheSyncOnlyWhenTheServerAnswersAndNoUploadRuns() throws Exception {
        // the server checks (the tap's, and any an earlier test's screen still starts) run in the
        // background when the test lets them, so that none changes the connection flag before the
        // tap has read it
        PausedExecutorService checks = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(checks);
        ShellTesting.registerAndLogIn(backend, PHONE);
        ActivityController<UpdateDBActivity> controller = Robolectric.buildActivity(UpdateDBActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UpdateDBActivity.class)).setup();
        UpdateDBActivity screen = controller.get();
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService() != null) {
            // services the login started
        }
        try {
            JoyinWiseApplication.setServer_can_connection(false);
            screen.findViewById(R.id.btnSyn).performClick();
            assertEquals("当前无法连接到服务器，请检查您的网络是否正常！", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
            checks.runAll();
            waitUntil("the server check", JoyinWiseApplication::isServer_can_connection);

            APPConstants.isUpLoadingOffLineData = true;
            screen.findViewById(R.id.btnSyn).performClick();
            assertEquals("后台正在同步，如有问题，请稍侯再试...", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

            APPConstants.isUpLoadingOffLineData = false;
            DBHelper.hasOffLineData = false;
            screen.findViewById(R.id.btnSyn).performClick();
            Intent sync = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(UpDateDataIntentService.class.getName(), sync.getComponent().getClassName());
            assertTrue(DBHelper.hasOffLineData);
        } finally {
            APPConstants.isUpLoadingOffLineData = false;
            DBHelper.hasOffLineData = false;
            controller.pause().stop().destroy();
            checks.shutdown();
        }
    }
}
