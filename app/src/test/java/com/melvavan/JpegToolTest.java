/*
 * Drives JpegToolPlugin through the host harness the way the web layer would, with a signed-in
 * member and JPEGs written to the simulated SD card. Results are checked in three places: the
 * plugin's JSON reply, the files on disk, and the t_fragmentinfo and t_memberpic tables. Each test
 * launches its own host and signs in first, because the stored rows carry the member number set by
 * Travels.signIn. The avatar test steps the host by hand: getMemberSmallPic waits on the crop
 * screen and completes only once host.result or host.cancel delivers an answer for request code 3.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.melvavan.util.JauntwayTools;

import java.io.File;
import java.util.Map;
import java.util.concurrent.FutureTask;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 26-29: JpegToolPlugin (the camera folders' stop and start are in PhotoLibraryTest). */
public class JpegToolTest extends AppTest {
    @Test
    public void getSmallPicImportsAPhotoFile() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "5001");
        // The picked file sits under Download, outside the camera folder, so the test can show the
        // plugin moves it away rather than leaving it in place.
        File picked = Photos.jpeg(new File(Host.SD, "Download/picked.jpg"), 30.2590, 120.1500, System.currentTimeMillis());
        PluginResult result = host.call("JpegToolPlugin", "getSmallPic",
                "[{\"FilePath\":\"" + picked.getPath() + "\",\"phoneWidth\":720}]");
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONObject photo = new JSONObject(result.getMessage());
        // The original is moved, not copied: it is gone from Download and now sits in
        // jingweiPath's image folder under the name the reply gives.
        assertFalse(picked.exists());
        File moved = new File(JauntwayTools.jingweiPath + "/image/" + photo.getString("OrgPhotoName"));
        assertTrue(moved.isFile());
        assertTrue(new File(photo.getString("SmallPicPath")).isFile());
        assertEquals(540, photo.getInt("picHeight"));
        // The stored latitude carries the same southward map offset as other corrected EXIF
        // positions, within a tolerance of 0.0008.
        assertEquals(30.2590 - 0.0024, photo.getDouble("Latitude"), 0.0008);
        Map<String, String> row = Db.rows("select * from t_fragmentinfo where ID=?", photo.getString("id")).get(0);
        assertEquals("5001", row.get("MemberNo"));
        assertEquals(photo.getString("UniqueID"), row.get("UniqueID"));
        // PhotoPath holds only the folder, with a trailing slash, so the full picture path is
        // PhotoPath joined with OrgPhotoName.
        assertEquals(JauntwayTools.jingweiPath + "/image/", row.get("PhotoPath"));
        // The most recent broadcast must be the one that starts the local picture service again
        // after the import.
        assertEquals("com.melvavan.pic.LocalPicServiceStart", shadowOf(host.context).getBroadcastIntents()
                .get(shadowOf(host.context).getBroadcastIntents().size() - 1).getAction());
        // Once the import has returned, isPicScanning reports false.
        assertFalse(new JSONObject(host.call("JpegToolPlugin", "isPicScanning", "[]").getMessage())
                .getBoolean("isPicScanning"));
    }

    @Test
    public void theAvatarIsCroppedByTheSystemScreenAndItsPathStored() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "5002");
        File avatar = Photos.jpeg(new File(Host.SD, "Download/me.jpg"), null, null, System.currentTimeMillis());
        // Unlike call, start returns a FutureTask without waiting, so the test can inspect the
        // crop screen before any reply exists.
        FutureTask<PluginResult> crop = host.start("JpegToolPlugin", "getMemberSmallPic",
                "[{\"FilePath\":\"file:///" + avatar.getPath() + "\"}]");
        host.run(1000);
        ShadowActivity.IntentForResult screen = shadowOf(host.app).peekNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", screen.intent.getAction());
        assertEquals(3, screen.requestCode);
        // Still pending, because the plugin answers only after the crop activity's result arrives.
        assertFalse(crop.isDone());

        // Delivers a successful result for request code 3, with the avatar file as the cropped
        // picture.
        host.result(3, avatar);
        host.runUntil(crop::isDone, 5000);
        String path = new JSONObject(crop.get().getMessage()).getString("SmallPicPath");
        assertTrue(path.startsWith("file://") && path.endsWith("_mpic.JPG"));
        assertTrue(new File(path.substring("file://".length())).isFile());

        // It is called twice in a row so that the row count below can show a repeated save keeps a
        // single t_memberpic row.
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("JpegToolPlugin", "saveMemberSmallPicPath", "[]").getStatus());
        host.call("JpegToolPlugin", "saveMemberSmallPicPath", "[]");
        assertEquals(path, Db.value("select SmallPicPath from t_memberpic where memberNo='5002'"));
        assertEquals("1", Db.value("select count(*) from t_memberpic"));

        // The user backs out of the crop screen: the call ends, with no new avatar.
        FutureTask<PluginResult> cancelled = host.start("JpegToolPlugin", "getMemberSmallPic",
                "[{\"FilePath\":\"file:///" + avatar.getPath() + "\"}]");
        host.run(1000);
        // Cancelling request code 3 stands for the user backing out; the pending call must then
        // finish with ERROR.
        host.cancel(3);
        assertTrue(host.runUntil(cancelled::isDone, 5000));
        assertEquals(PluginResult.Status.ERROR.ordinal(), cancelled.get().getStatus());
    }
}
