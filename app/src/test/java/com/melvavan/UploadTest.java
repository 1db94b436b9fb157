/*
 * Runs the app in a Host and checks what follows a save with IsPublish 1, comparing the
 * t_travelsinfo and t_fragmentinfo rows with the server replacement's records and stored objects.
 * Each test launches its own host, signs in a different member number, takes photos and saves a
 * travel through Travels. It then polls the database with runUntil until UploadStatus or IsPublish
 * reaches the awaited value, and asserts the result. The cases are a full upload with the
 * service's timer handling, refusals ending in a cancel and a later republish, a wait on a mobile
 * connection with its cancel, and the wifiUpload setting lifting that wait.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.zallario.DataService;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Job 10 and 35: DataService uploads published travels; the page reads and cancels the upload list. */
public class UploadTest extends AppTest {
    /**
     * Scans the records' travels array for a matching uniqueID; null means the server holds no
     * such travel, which several tests assert.
     */
    private JSONObject serverTravel(String uniqueId) throws Exception {
        JSONArray travels = Travels.serverRecords().getJSONArray("travels");
        for (int i = 0; i < travels.length(); i++) {
            if (travels.getJSONObject(i).getString("uniqueID").equals(uniqueId)) {
                return travels.getJSONObject(i);
            }
        }
        return null;
    }

    /**
     * The server's fragmentIDs and the local ServerFragmentInfoID hold ids joined by "_" in no
     * fixed order, so both sides are split and string-sorted: "12_7" gives [12, 7], since "12"
     * sorts before "7".
     */
    private static List<String> sorted(String ids) {
        List<String> list = new java.util.ArrayList<String>(java.util.Arrays.asList(ids.split("_")));
        java.util.Collections.sort(list);
        return list;
    }

    /**
     * The column name is spliced into the SQL text while the UniqueID is bound, so only fixed
     * column names should be passed.
     */
    private String travelColumn(String column, String uniqueId) {
        return Db.value("select " + column + " from t_travelsinfo where UniqueID=?", uniqueId);
    }

    @Test
    public void aPublishedTravelAndItsPhotosReachTheServerAndGetItsIds() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "1001");
        List<Map<String, String>> photos = Travels.photos(host, "boat.jpg", "pagoda.jpg");
        final String uniqueId = Travels.save(host, Travels.travel("1001", "West Lake", 1, photos)).getString("UniqueID");

        // UploadStatus "2" is the state the test treats as uploaded, for the travel here and for
        // each photo row below.
        assertTrue(host.runUntil(() -> "2".equals(travelColumn("UploadStatus", uniqueId)), 40000));
        JSONObject travel = serverTravel(uniqueId);
        // The id the server gave the travel must be kept locally as ServerTravelID.
        assertEquals(travel.getString("id"), travelColumn("ServerTravelID", uniqueId));
        assertEquals("West Lake", travel.getString("travelsName"));
        // The publish time reaches the server with its space turned into an underscore.
        assertEquals("2026-12-15_10:00:00", travel.getString("publishTime"));
        JSONArray fragments = Travels.serverRecords().getJSONArray("fragments");
        String ids = "";
        for (Map<String, String> photo : photos) {
            Map<String, String> row = Db.rows("select * from t_fragmentinfo where ID=?", photo.get("ID")).get(0);
            assertEquals("2", row.get("UploadStatus"));
            JSONObject fragment = null;
            // The last matching record wins; with none, fragment stays null and the next assertion
            // throws NullPointerException.
            for (int i = 0; i < fragments.length(); i++) {
                if (fragments.getJSONObject(i).getString("uniqueID").equals(row.get("UniqueID"))) {
                    fragment = fragments.getJSONObject(i);
                }
            }
            assertEquals(fragment.getString("id"), row.get("FramentID"));
            assertEquals("desc of " + photo.get("OrgPhotoName"), fragment.getString("PhotoDesc"));
            // Built in the same "_"-joined form as the server's list, e.g. "12" then "12_7".
            ids += (ids.isEmpty() ? "" : "_") + row.get("FramentID");
            // The second to fourth "_"-separated digit groups of photoName become the folder, e.g.
            // P_1_2_3_x.JPG gives 1/2/3/; a name that does not match stays unchanged.
            String day = row.get("photoName").replaceAll("^[^_]*_(\\d+)_(\\d+)_(\\d+)_.*", "$1/$2/$3/");
            String name = row.get("photoName").replace(".JPG", "");
            // Each photo must have three objects under jwimages on the OSS replacement: the
            // original and the _s1 and _s2 variants; Travels.get gives null for a missing one, and
            // the key is the failure message.
            for (String key : new String[] { name + ".JPG", name + "_s1.JPG", name + "_s2.JPG" }) {
                assertNotNull(key, Travels.get("http://oss.aliyuncs.com/jwimages/" + day + key));
            }
        }
        assertEquals(sorted(ids), sorted(travel.getString("fragmentIDs")));
        assertEquals(sorted(ids), sorted(travelColumn("ServerFragmentInfoID", uniqueId)));
        assertTrue(shadowOf(host.context).getBroadcastIntents().stream()
                .anyMatch(i -> "DataService_uploadFinishBroadcast".equals(i.getAction())));

        // A second start replaces the scan timer; a stop ends the timer and the upload thread.
        DataService service = host.service(DataService.class);
        // Reads the private field timerDealData by reflection, so renaming that field breaks this
        // test.
        Timer first = org.robolectric.util.ReflectionHelpers.getField(service, "timerDealData");
        host.context.startService(new Intent(host.context, DataService.class));
        host.run(100);
        Timer second = org.robolectric.util.ReflectionHelpers.getField(service, "timerDealData");
        host.context.stopService(new Intent(host.context, DataService.class));
        host.run(100);
        // A cancelled java.util.Timer throws IllegalStateException from schedule, so scheduling
        // serves as a probe; a timer still alive accepts the task and fail is reached.
        for (Timer timer : new Timer[] { first, second }) {
            try {
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                    }
                }, 60000);
                fail("the timer still runs");
            } catch (IllegalStateException cancelled) {
            }
        }
    }

    @Test
    public void aTravelTheServerRefusesIsRetriedAndCancelledAfterTheSixthFailure() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "1002");
        List<Map<String, String>> photos = Travels.photos(host, "fog.jpg");
        // The server answers "0": a travel record needs a name.
        JSONObject travel = Travels.travel("1002", "", 1, photos);
        JSONObject saved = Travels.save(host, travel);
        final String uniqueId = saved.getString("UniqueID");

        // Waits up to 60000 for the travel to be unpublished; after that it must be back to
        // UploadStatus "0", off the upload list and absent from the server.
        assertTrue(host.runUntil(() -> "0".equals(travelColumn("IsPublish", uniqueId)), 60000));
        assertEquals("0", travelColumn("UploadStatus", uniqueId));
        assertEquals(0, com.zallario.TransportManager.getUploadListJson().length());
        assertEquals(null, serverTravel(uniqueId));

        // Named and published again, the travel is uploaded.
        travel.remove("fragments");
        // The update omits the fragments and is keyed by the UniqueID and TravelsID that save
        // returned; IsPublish is still 1 from the first build, which is what publishes it again.
        travel.put("UniqueID", uniqueId).put("TravelsID", saved.getInt("TravelsID")).put("TravelName", "Fog");
        host.call("FragmentinfoFroNewPicPlugin", "updateLocalTravelsInfo", "[" + travel + "]");
        assertTrue(host.runUntil(() -> "2".equals(travelColumn("UploadStatus", uniqueId)), 40000));
        assertEquals("Fog", serverTravel(uniqueId).getString("travelsName"));
    }

    @Test
    public void onAMobileConnectionWifiOnlyWaitsAndTheWaitingTravelCanBeCancelled() throws Exception {
        host = Host.launch();
        // Called with these arguments, the host runs the app on the mobile connection that the
        // test name refers to.
        host.wifi(null, 0, null);
        Travels.signIn(host, "1003");
        List<Map<String, String>> photos = Travels.photos(host, "rain.jpg", "umbrella.jpg");
        // A photo row may hold no server id at all, not even 0.
        Db.exec("update t_fragmentinfo set FramentID=null where ID=?", photos.get(0).get("ID"));
        JSONObject saved = Travels.save(host, Travels.travel("1003", "Rainy day", 1, photos));
        // Eight thousand units of run time with nothing on the server shows that the upload is
        // held back.
        host.run(8000);
        assertEquals(null, serverTravel(saved.getString("UniqueID")));

        PluginResult status = host.call("FragmentinfoFroNewPicPlugin", "getUploadStatus", "[]");
        // The first entry is the waiting travel: id is the local TravelsID, and restCount 2 counts
        // both photos, including the one whose FramentID is null.
        JSONObject waiting = new JSONObject(status.getMessage()).getJSONArray("data").getJSONObject(0);
        assertEquals(saved.getInt("TravelsID"), waiting.getInt("id"));
        assertEquals("Rainy day", waiting.getString("title"));
        assertEquals(2, waiting.getInt("restCount"));

        PluginResult cancel = host.call("FragmentinfoFroNewPicPlugin", "cancelUpload",
                "[{\"id\":" + saved.getInt("TravelsID") + ",\"uptype\":\"1\"}]");
        // The plugin reports 1 for the cancel, and the travel then ends as after the refusals
        // above: off the upload list and with IsPublish "0".
        assertEquals(1, new JSONObject(cancel.getMessage()).getInt("data"));
        assertEquals(0, com.zallario.TransportManager.getUploadListJson().length());
        assertEquals("0", travelColumn("IsPublish", saved.getString("UniqueID")));
    }

    @Test
    public void allowingUploadsOnAnyNetworkUploadsOnTheMobileConnection() throws Exception {
        host = Host.launch();
        host.wifi(null, 0, null);
        Travels.signIn(host, "1004");
        final String uniqueId = Travels.save(host, Travels.travel("1004", "Hills", 1,
                Travels.photos(host, "hill.jpg"))).getString("UniqueID");
        host.run(5000);
        assertEquals(null, serverTravel(uniqueId));

        // Setting wifiUpload to 1 alone lets the waiting travel go out on the mobile connection,
        // with no new save.
        host.call("LoginInfoPlugin", "saveAppConfig", "[{\"wifiUpload\":1}]");
        assertTrue(host.runUntil(() -> "2".equals(travelColumn("UploadStatus", uniqueId)), 40000));
        assertNotNull(serverTravel(uniqueId));
    }
}
