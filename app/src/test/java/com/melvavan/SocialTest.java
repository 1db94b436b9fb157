/*
 * Drives the SMSPlugin, QQSDKPlugin, SinaSDKPlugin and WXSendMsgPlugin plugins through a freshly
 * launched Host. The checks cover the intents the plugins start, the JSON they return, and what
 * WeiboAPI.posts, AsyncWeiboRunner.posts and WXAPIFactory.sent have recorded. Each test first runs
 * with stubs.User.approves false, then sets it true and repeats the path that needs approval.
 * Sign-ins go through signIn, which answers the screen a plugin opens for a result.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;

import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.weibo.sdk.android.api.WeiboAPI;
import com.weibo.sdk.android.net.AsyncWeiboRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 13 and 36-38: SMS, Tencent and Sina Weibo, WeChat. */
public class SocialTest extends AppTest {
    /**
     * getStatus returns an int, so statuses are compared by the enum's ordinal.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /** A sign-in call that waits for the screen it opens; the screen returns RESULT_OK. */
    private PluginResult signIn(String service, int requestCode) throws Exception {
        // start runs the call on its own; runUntil pumps the host until the call ends by itself or
        // a screen has been started for a result.
        FutureTask<PluginResult> call = host.start(service, "gotoAuth", "[]");
        host.runUntil(() -> call.isDone() || shadowOf(host.app).peekNextStartedActivityForResult() != null, 5000);
        // A still-open call is waiting on its screen, whose request code must match (8 here, 32973
        // for SinaSDKPlugin); result with a null file sends RESULT_OK back.
        if (!call.isDone()) {
            assertEquals(requestCode, shadowOf(host.app).peekNextStartedActivityForResult().requestCode);
            host.result(requestCode, null);
            host.runUntil(call::isDone, 5000);
        }
        // get blocks if the second runUntil gave up after 5000 ms with the call unfinished.
        return call.get();
    }

    @Test
    public void smsOpensTheComposerWithTextAndLinkOrTheDefaults() throws Exception {
        host = Host.launch();
        // content and url are joined directly, so the trailing space in content is what separates
        // text and link in sms_body.
        assertEquals(OK, host.call("SMSPlugin", "send", "[{\"content\":\"See my trip \",\"url\":\"http://t.example/1\"}]").getStatus());
        Intent sms = shadowOf(host.app).getNextStartedActivity();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("See my trip http://t.example/1", sms.getStringExtra("sms_body"));

        // Empty content and url make the plugin fall back to a default body, of which only the
        // start and the tab-led link at the end are checked.
        host.call("SMSPlugin", "send", "[{\"content\":\"\",\"url\":\"\"}]");
        String body = shadowOf(host.app).getNextStartedActivity().getStringExtra("sms_body");
        assertTrue(body.startsWith("亲，推荐一款旅游APP"));
        assertTrue(body.endsWith("\thttp://app.travelshare.example/webproject/home.jsp"));
    }

    @Test
    public void tencentWeiboSignsInThroughTheWebScreenOrTheClientAndPostsWithTheToken() throws Exception {
        host = Host.launch();
        // Not approved: no client, the web sign-in screen (request 8) comes back without a token.
        JSONObject anonymous = new JSONObject(signIn("QQSDKPlugin", 8).getMessage());
        assertEquals("", anonymous.getString("TOKEN"));
        // A token the plugin never issued is refused with ERROR.
        assertEquals(ERROR, host.call("QQSDKPlugin", "friendIDolList", "[{\"reqnum\":0,\"page\":1,\"token\":\"forged\"}]").getStatus());
        // The user backs out of the web sign-in screen.
        FutureTask<PluginResult> cancelled = host.start("QQSDKPlugin", "gotoAuth", "[]");
        host.runUntil(() -> shadowOf(host.app).peekNextStartedActivityForResult() != null, 5000);
        host.cancel(8);
        assertTrue(host.runUntil(cancelled::isDone, 5000));
        assertEquals(ERROR, cancelled.get().getStatus());

        stubs.User.approves = true;
        PluginResult signedIn = signIn("QQSDKPlugin", 8);
        assertEquals(OK, signedIn.getStatus());
        String token = new JSONObject(signedIn.getMessage()).getString("TOKEN");
        // stubs.User.signedIn confirms the returned TOKEN is one it issued, so forged tokens below
        // can be told apart.
        assertTrue(stubs.User.signedIn(token));
        assertEquals("weibo-user", new JSONObject(signedIn.getMessage()).getString("NICK"));

        assertEquals(OK, host.call("QQSDKPlugin", "publishWeibo",
                "[{\"content\":\"Lake\",\"picUrl\":\"http://oss.example/p.jpg\",\"token\":\"" + token + "\"}]").getStatus());
        // The last entry of WeiboAPI.posts is the post just made.
        assertEquals("Lake", WeiboAPI.posts.get(WeiboAPI.posts.size() - 1).getString("content"));
        assertEquals(ERROR, host.call("QQSDKPlugin", "publishWeibo",
                "[{\"content\":\"Lake\",\"picUrl\":\"http://oss.example/p.jpg\",\"token\":\"forged\"}]").getStatus());
        PluginResult friends = host.call("QQSDKPlugin", "friendIDolList", "[{\"reqnum\":0,\"page\":2,\"token\":\"" + token + "\"}]");
        assertEquals(OK, friends.getStatus());
        // Page 2 is expected to start at index 30 even though reqnum is 0.
        assertEquals(30, new JSONObject(friends.getMessage()).getJSONObject("data").getInt("startindex"));
    }

    @Test
    public void sinaWeiboSignsInThroughTheClientScreenAndPostsWithTheToken() throws Exception {
        host = Host.launch();
        // Without approval the Sina sign-in ends in ERROR, not in an empty TOKEN as with
        // QQSDKPlugin.
        assertEquals(ERROR, signIn("SinaSDKPlugin", 32973).getStatus());
        assertEquals(ERROR, host.call("SinaSDKPlugin", "publishWeibo", "[{\"content\":\"Hi\",\"token\":\"forged\"}]").getStatus());

        stubs.User.approves = true;
        PluginResult signedIn = signIn("SinaSDKPlugin", 32973);
        assertEquals(OK, signedIn.getStatus());
        JSONObject account = new JSONObject(signedIn.getMessage());
        assertTrue(stubs.User.signedIn(account.getString("TOKEN")));
        assertEquals("weibo-user", account.getString("NAME"));

        assertEquals(OK, host.call("SinaSDKPlugin", "publishWeibo",
                "[{\"content\":\"Tea hills\",\"token\":\"" + account.getString("TOKEN") + "\"}]").getStatus());
        JSONObject post = AsyncWeiboRunner.posts.get(AsyncWeiboRunner.posts.size() - 1);
        assertEquals("Tea hills", post.getString("status"));
        // The post carries the content under "status" and a fixed logo url, although the call gave
        // no picture.
        assertEquals("http://travel-app.example/images/logo.png", post.getString("url"));
        PluginResult friends = host.call("SinaSDKPlugin", "friendIDolList",
                "[{\"token\":\"" + account.getString("TOKEN") + "\",\"uid\":" + account.getString("UID") + "}]");
        assertEquals(OK, friends.getStatus());
        assertEquals(0, new JSONObject(friends.getMessage()).getJSONArray("users").length());
    }

    private static void ossPut(String key, File file) throws Exception {
        // Registers the file's bytes with Travels.put under the jwimages address formed from key.
        Travels.put("http://oss.aliyuncs.com/jwimages/" + key, Files.readAllBytes(file.toPath()));
    }

    private String share(String picUrl, String flag) {
        // youjiId 77 and domain feed the shared web address; flag picks the scene, "one" for a
        // chat and "allFriendsQ" for the timeline, as asserted below.
        return "[{\"picUrl\":\"" + picUrl + "\",\"youjiId\":\"77\",\"youjiName\":\"West Lake\",\"flag\":\"" + flag
                + "\",\"desc\":\"Boats\",\"domain\":\"http://oss.aliyuncs.com/jwimages/\"}]";
    }

    @Test
    public void weChatSharesATravelOrTheAppWithAThumbnail() throws Exception {
        host = Host.launch();
        File cover = Photos.jpeg(new File(Host.SD, "cover.jpg"), null, null, 0);
        ossPut("covers/77.jpg", cover);
        // The same JPEG bytes also sit under images/ic_house.png, so both addresses hold a
        // decodable picture.
        ossPut("images/ic_house.png", cover);
        // Without the WeChat client the share fails.
        assertEquals(ERROR, host.call("WXSendMsgPlugin", "send", share("http://oss.aliyuncs.com/jwimages/covers/77.jpg", "one")).getStatus());

        stubs.User.approves = true;
        assertEquals(OK, host.call("WXSendMsgPlugin", "send", share("http://oss.aliyuncs.com/jwimages/covers/77.jpg", "one")).getStatus());
        SendMessageToWX.Req chat = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneSession, chat.scene);
        // The address is domain + "youji.html?wx=" + youjiId, giving
        // ".../jwimages/youji.html?wx=77".
        assertEquals("http://oss.aliyuncs.com/jwimages/youji.html?wx=77", chat.message.mediaObject.webpageUrl);
        assertEquals("游记 : West Lake", chat.message.title);
        // The 960-pixel-wide cover is sent as a thumbnail decoded to 150 pixels wide.
        assertEquals(150, BitmapFactory.decodeByteArray(chat.message.thumbData, 0, chat.message.thumbData.length).getWidth());

        // The app to the timeline; a picture that is not a web address is replaced by the app icon.
        assertEquals(OK, host.call("WXSendMsgPlugin", "send", share("/sdcard/cover.jpg", "allFriendsQ")).getStatus());
        SendMessageToWX.Req timeline = WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1);
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, timeline.scene);
        // The timeline shares the app rather than the travel: domain +
        // "webproject/home.jsp?pt=wx", with youjiId unused.
        assertEquals("http://oss.aliyuncs.com/jwimages/webproject/home.jsp?pt=wx", timeline.message.mediaObject.webpageUrl);
        assertNotNull(timeline.message.thumbData);
        // An ftp address is not treated as a web picture either, yet the share still succeeds with
        // a thumbnail.
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("WXSendMsgPlugin", "send", share("ftp://x/y.jpg", "all")).getStatus());
        assertNotNull(WXAPIFactory.sent.get(WXAPIFactory.sent.size() - 1).message.thumbData);
        assertFalse(WXAPIFactory.sent.isEmpty());
    }
}
