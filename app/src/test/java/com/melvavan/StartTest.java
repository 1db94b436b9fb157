/*
 * Launches the app through Host and checks what the launch leaves behind. That covers the page in
 * App.webView, the push settings, the folders, the database file with its version and tables, the
 * version constants, and the running LocalPicService with the offset table it read. Further tests
 * cover the dialog shown without network, the camera result for request code 3, and the boot
 * broadcast starting LocalPicService.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.jpush.android.api.JPushInterface;

import com.melvavan.pic.LocalPicService;
import com.melvavan.util.Constant;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1-3: the launch, the camera result and boot; the resources the launch reads. */
public class StartTest extends AppTest {
    @Test
    public void launchLoadsThePageInstallsTheDatabaseAndStartsThePhotoService() throws Exception {
        host = Host.launch();
        assertEquals("file:///android_asset/www/index.html", shadowOf(App.webView).getLastLoadedUrl());
        assertTrue(JPushInterface.initialized);
        assertEquals(new HashSet<Integer>(Arrays.asList(1, 2, 3, 4, 5, 6, 7)), JPushInterface.pushDays);
        assertEquals(10, JPushInterface.pushStartHour);
        assertEquals(22, JPushInterface.pushEndHour);
        assertTrue(new File(JauntwayTools.jingweiPath, "image").isDirectory());
        assertTrue(new File(Host.SD, "Jwei/data/jingweidata.db3").isFile());
        // Db.value returns text, so the schema version is compared as "20".
        assertEquals("20", Db.value("pragma user_version"));
        // SQLite's internal tables and android_metadata are excluded, the names sorted and joined
        // by group_concat, then split; the list comparison depends on that order.
        assertEquals(Arrays.asList("T_MemberInfo", "t_destinationinfo", "t_fragmentinfo", "t_memberpic",
                "t_travelsdetail", "t_travelsinfo", "v_fragmentinfo"), Arrays.asList(Db.value(
                "select group_concat(name) from (select name from sqlite_master where name not like 'sqlite%'"
                        + " and name<>'android_metadata' order by name)").split(",")));
        assertEquals(1, ApkUpdateUtil.CURRENT_VERSION_CODE);
        assertEquals("1.0", ApkUpdateUtil.CURRENT_VERSION_NAME);
        assertNotNull(host.service(LocalPicService.class));
        // The photo service read the offset table: every row the correction can read is there.
        assertEquals(710, GPSUtil.offsetFile.size());
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // An upgrade whose step fails (the column is already there) is not recorded as done.
        Db.exec("pragma user_version=19");
        com.galdeno.DatabaseHelper.getInstance(host.context).close();
        assertEquals("19", Db.value("pragma user_version"));
    }

    @Test
    public void launchWithoutNetworkAsksWhetherToContinue() throws Exception {
        // launch(false) starts the host without network.
        host = Host.launch(false);
        assertEquals("网络不给力,是否继续？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void cameraResultSavesThePictureAndTellsThePlugin() throws Exception {
        host = Host.launch();
        // Request code 3 with a fresh JPEG is the camera result; the saved copy's path is then
        // read from Constant.memberPicPath.
        host.result(3, Photos.jpeg(new File(Host.SD, "shot.jpg"), null, null, System.currentTimeMillis()));
        File saved = new File(Constant.memberPicPath);
        assertTrue(saved.getName().endsWith("_mpic.JPG"));
        assertEquals(new File(JauntwayTools.jingweiPath, "image"), saved.getParentFile());
        assertTrue(saved.length() > 0);
        // The last broadcast sent must have the JpegToolPlugin class name as its action.
        assertEquals("com.melvavan.plugin.JpegToolPlugin", shadowOf(host.context).getBroadcastIntents()
                .get(shadowOf(host.context).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void bootStartsThePhotoService() throws Exception {
        host = Host.launch();
        host.boot();
        // 200 ms of running lets the boot broadcast start the service; host.started records the
        // intents of started services.
        host.run(200);
        Intent last = host.started.get(host.started.size() - 1);
        assertEquals(Intent.ACTION_BOOT_COMPLETED, last.getAction());
        assertEquals(LocalPicService.class.getName(), last.getComponent().getClassName());
    }
}
