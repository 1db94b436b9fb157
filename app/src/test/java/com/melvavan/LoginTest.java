/*
 * Covers LoginInfoPlugin: signing in and checking passwords against T_MemberInfo, app settings and
 * their effect on uploads and push, the version check and APK download, sign-out, and phone
 * information. Push state is read from the JPushInterface test fields alias and stopped. HTTP
 * answers are served from Travels.put, so every test registers server content before the call that
 * fetches it. loginout ends in System.exit, which the test turns into a catchable exception by
 * installing a SecurityManager for the duration of that call.
 */
package com.melvavan;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.text.format.Formatter;

import cn.jpush.android.api.JPushInterface;

import com.zallario.DataService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 19-25: LoginInfoPlugin. */
public class LoginTest extends AppTest {
    /**
     * Sign-in arguments for one fixed member with the password left as %s. Because the member is
     * the same each time, repeated sign-ins update a single row.
     */
    private static final String AMY = "[{\"memberID\":\"amy\",\"memberName\":\"Amy\",\"memberNo\":\"4001\",\"memberPwd\":\"%s\"}]";
    /**
     * Fails with the reply's message as the assertion text unless the status is OK, then parses
     * that message as JSON.
     */
    private JSONObject ok(PluginResult result) throws Exception {
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /**
     * Serves the given bytes from the update server under that file name for later HTTP fetches.
     */
    private static void put(String name, byte[] content) throws Exception {
        Travels.put("http://app.update-server.example/" + name, content);
    }

    @Test
    public void signingInRecordsTheMemberGivesAnonymousPhotosItsNumberAndSetsThePushAlias() throws Exception {
        host = Host.launch();
        // A photo stored before anyone signs in gets a UniqueID starting with an underscore.
        Map<String, String> anonymous = Travels.photos(host, "before_login.jpg").get(0);
        assertTrue(anonymous.get("UniqueID").startsWith("_"));

        JSONObject result = ok(host.call("LoginInfoPlugin", "loginInfo", String.format(AMY, "secret")));
        assertTrue(result.getBoolean("result"));
        assertEquals(Host.SD.getPath(), result.getString("sdDir"));
        assertEquals("secret", Db.value("select MemberPwd from T_MemberInfo where MemberID='amy' and MemberNo='4001'"));
        // Signing in claims the anonymous photo: MemberNo is set, and the member number is put in
        // front of both UniqueID and photoName.
        Map<String, String> photo = Db.rows("select * from t_fragmentinfo where ID=?", anonymous.get("ID")).get(0);
        assertEquals("4001", photo.get("MemberNo"));
        assertEquals("4001" + anonymous.get("UniqueID"), photo.get("UniqueID"));
        assertEquals("4001" + anonymous.get("photoName"), photo.get("photoName"));
        assertEquals("4001", JPushInterface.alias);
        assertFalse(JPushInterface.stopped);

        // A new password is kept; checkLogin accepts it and refuses the old one.
        ok(host.call("LoginInfoPlugin", "loginInfo", String.format(AMY, "changed")));
        // The second sign-in with a new password updates the existing member row instead of adding
        // one.
        assertEquals("1", Db.value("select count(*) from T_MemberInfo"));
        assertTrue(ok(host.call("LoginInfoPlugin", "checkLogin", "[{\"memberID\":\"amy\",\"memberPwd\":\"changed\"}]"))
                .getBoolean("result"));
        // The old password is refused with ERROR status and a result of false in the message.
        PluginResult wrong = host.call("LoginInfoPlugin", "checkLogin", "[{\"memberID\":\"amy\",\"memberPwd\":\"secret\"}]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), wrong.getStatus());
        assertFalse(new JSONObject(wrong.getMessage()).getBoolean("result"));
    }

    @Test
    public void anEmptyMemberIdSignsNobodyIn() throws Exception {
        host = Host.launch();
        PluginResult result = host.call("LoginInfoPlugin", "loginInfo",
                "[{\"memberID\":\"\",\"memberName\":\"\",\"memberNo\":\"4002\",\"memberPwd\":\"x\"}]");
        // An empty memberID stores no row and leaves MemberInfo.memberNo at its empty default.
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals("0", Db.value("select count(*) from T_MemberInfo"));
        assertEquals("", com.melvavan.util.MemberInfo.memberNo);
    }

    @Test
    public void settingsAreKeptAndTurnPushAndMobileUploadsOnOrOff() throws Exception {
        host = Host.launch();
        JSONObject defaults = ok(host.call("LoginInfoPlugin", "getAppConfig", "[]"));
        // Uploads go over Wi-Fi only until the setting is saved, as DataService does.
        assertEquals(0, defaults.getInt("wifiUpload"));
        // Defaults before any save: a round radius of 500 and version name 1.0.
        assertEquals(500, defaults.getInt("roundRadius"));
        assertEquals("1.0", defaults.getString("versionName"));

        ok(host.call("LoginInfoPlugin", "saveAppConfig", "[{\"wifiUpload\":1,\"roundRadius\":800,\"messagePush\":0}]"));
        // Saving wifiUpload 1 sets DataService.uploadNetworkType to 1 straight away, and
        // messagePush 0 stops push.
        assertEquals(1, DataService.uploadNetworkType);
        assertTrue(JPushInterface.stopped);
        JSONObject saved = ok(host.call("LoginInfoPlugin", "getAppConfig", "[]"));
        assertEquals(800, saved.getInt("roundRadius"));
        assertEquals(0, saved.getInt("messagePush"));
        // With push turned off in the settings, signing in stops push again.
        ok(host.call("LoginInfoPlugin", "saveAppConfig", "[{\"messagePush\":1}]"));
        assertFalse(JPushInterface.stopped);
        ok(host.call("LoginInfoPlugin", "saveAppConfig", "[{\"messagePush\":0}]"));
        // The flag is reset by hand so the next assertion sees only the effect of signing in.
        JPushInterface.stopped = false;
        ok(host.call("LoginInfoPlugin", "loginInfo", String.format(AMY, "secret")));
        assertTrue(JPushInterface.stopped);
    }

    @Test
    public void theUpdateServerTellsANewerVersionWhichIsDownloadedAndInstalled() throws Exception {
        host = Host.launch();
        // A verCode of 1 is not newer than the running app, so hasNewVersion is false.
        put("version.json", "[{\"verCode\":\"1\",\"verName\":\"1.0\",\"downloadUrl\":\"\",\"msg\":\"m\"}]".getBytes(StandardCharsets.UTF_8));
        assertFalse(ok(host.call("LoginInfoPlugin", "hasNewVersion", "[]")).getBoolean("hasNewVersion"));

        put("version.json", "[{\"verCode\":\"2\",\"verName\":\"1.1\",\"downloadUrl\":\"\",\"msg\":\"Faster sync\"}]"
                .getBytes(StandardCharsets.UTF_8));
        // Random bytes from a fixed seed give a 300000-byte APK body that can be compared byte for
        // byte after the download.
        byte[] apk = new byte[300000];
        new java.util.Random(7).nextBytes(apk);
        put("MelvaVan__release.apk", apk);
        JSONObject newer = ok(host.call("LoginInfoPlugin", "hasNewVersion", "[]"));
        assertTrue(newer.getBoolean("hasNewVersion"));
        assertEquals("1.1", newer.getString("NewVersionName"));
        assertEquals("Faster sync", newer.getString("Msg"));

        ok(host.call("LoginInfoPlugin", "updateVersion", "[]"));
        // The download continues after updateVersion returns. The test waits up to 15 s for the
        // activity to start finishing before reading the file.
        assertTrue(host.runUntil(() -> host.app.isFinishing(), 15000));
        File downloaded = new File(Environment.getExternalStorageDirectory(), "MelvaVan__release.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        // The install step opens the downloaded file with ACTION_VIEW and the Android package MIME
        // type.
        Intent install = shadowOf(host.app.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(downloaded.getPath(), install.getData().getPath());
    }

    @Test
    public void loginoutClosesTheApp() throws Exception {
        host = Host.launch();
        // Allows every permission except exit, which it turns into a SecurityException carrying
        // the status, for example "exit 0".
        SecurityManager exitTrap = new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        };
        String exit = null;
        // Installed only around the call; the finally block removes it so later code can exit
        // normally.
        System.setSecurityManager(exitTrap);
        try {
            FutureTask<PluginResult> call = host.start("LoginInfoPlugin", "loginout", "[]");
            host.runUntil(call::isDone, 5000);
            // get rethrows the trapped exit wrapped in an ExecutionException. If no exit happened,
            // exit stays null and the assertion below fails.
            call.get();
        } catch (ExecutionException e) {
            exit = e.getCause().getMessage();
        } finally {
            System.setSecurityManager(null);
        }
        assertEquals("exit 0", exit);
        assertTrue(host.app.isFinishing());
    }

    @Test
    public void phoneInfoGivesTheModelAndTheStorageSizes() throws Exception {
        host = Host.launch();
        JSONObject info = ok(host.call("LoginInfoPlugin", "getPhoneInfo", "[]"));
        assertEquals(android.os.Build.MODEL, info.getString("MODEL"));
        // The expected size is the temp folder's total space rounded down to whole 4096-byte
        // blocks; for example, 10000 bytes gives 8192.
        long disk = new File(System.getProperty("java.io.tmpdir")).getTotalSpace() / 4096 * 4096;
        // Phone memory and SD memory are expected to report the same formatted size.
        assertEquals(Formatter.formatFileSize(host.context, disk), info.getString("PMEMORY"));
        assertEquals(Formatter.formatFileSize(host.context, disk), info.getString("SDMEMORY"));
    }
}
