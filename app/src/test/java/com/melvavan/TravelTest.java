/*
 * Exercises FragmentinfoFroNewPicPlugin's travel actions through call, which wraps one JSON
 * argument in an array, requires OK and parses the reply. The tests then read t_travelsinfo,
 * t_fragmentinfo and t_travelsdetail directly with Db. Travels.signIn and Travels.photos prepare a
 * member and photo rows first, and Travels.travel builds the travel JSON sent to saveTravelsInfo.
 * Descriptions contain braces and apostrophes, and the asserts require them stored unchanged.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** Jobs 30-34: FragmentinfoFroNewPicPlugin's travels and photos. */
public class TravelTest extends AppTest {
    private JSONObject call(String action, Object args) throws Exception {
        // args is concatenated into the array, so either a JSONObject or a ready JSON string
        // works.
        PluginResult result = host.call("FragmentinfoFroNewPicPlugin", action, "[" + args + "]");
        // The message is the assertion text, so a failing action shows its reason.
        assertEquals(result.getMessage(), PluginResult.Status.OK.ordinal(), result.getStatus());
        // An empty message yields null, for actions that reply with nothing.
        return result.getMessage().isEmpty() ? null : new JSONObject(result.getMessage());
    }

    private List<Map<String, String>> details(String travelUniqueId) {
        // Rows are ordered by PhotoDesc, not by insertion; tests index by that order.
        return Db.rows("select FragmentID, PhotoDesc from t_travelsdetail where TravelsID=? order by PhotoDesc", travelUniqueId);
    }

    @Test
    public void savingAndEditingALocalTravel() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "3001");
        List<Map<String, String>> photos = Travels.photos(host, "t1.jpg", "t2.jpg", "t3.jpg");
        // Only the first two photos go into the saved travel; the third is added later by the
        // edit.
        JSONObject travel = Travels.travel("3001", "Lake walk", 0, photos.subList(0, 2))
                .put("TravelDesc", "Took bus {9} to O'Brien's pier");
        JSONObject saved = call("saveTravelsInfo", travel);
        // The UniqueID from the save reply keys every later lookup and the update.
        String uniqueId = saved.getString("UniqueID");
        assertEquals(saved.getString("TravelsID"), Db.value("select TravelsID from t_travelsinfo where UniqueID=?", uniqueId));
        assertEquals("Lake walk", Db.value("select travelName from t_travelsinfo where UniqueID=?", uniqueId));
        assertEquals("Took bus {9} to O'Brien's pier", Db.value("select TravelDesc from t_travelsinfo where UniqueID=?", uniqueId));
        assertEquals(2, details(uniqueId).size());
        assertEquals("desc of t1.jpg", details(uniqueId).get(0).get("PhotoDesc"));
        // Saving marks each included photo IsPublish 1.
        assertEquals("1", Db.value("select IsPublish from t_fragmentinfo where OrgPhotoName='t2.jpg'"));

        // Edit: photo 1 described anew, photo 2 taken out, photo 3 added, the travel renamed.
        JSONArray fragments = Travels.travel("3001", "", 0, photos).getJSONArray("fragments");
        fragments.getJSONObject(0).put("OperationType", 3).put("PhotoDesc", "the boat at dawn");
        fragments.getJSONObject(1).put("OperationType", 2);
        fragments.getJSONObject(2).put("OperationType", 1).put("PhotoDesc", "O'Brien's pier {3}");
        // The update reuses the saved travel, so TravelDesc is unchanged, and it needs the saved
        // UniqueID and TravelsID.
        travel.put("fragments", fragments).put("UniqueID", uniqueId).put("TravelsID", saved.getInt("TravelsID"))
                .put("TravelName", "Lake walk at dawn").put("ServerFragmentInfoID", "");
        call("updateLocalTravelsInfo", travel);
        assertEquals("Lake walk at dawn", Db.value("select travelName from t_travelsinfo where UniqueID=?", uniqueId));
        List<Map<String, String>> details = details(uniqueId);
        // Two rows remain: photo 2 removed, photo 3 added.
        assertEquals(2, details.size());
        // "O'Brien's pier {3}" sorts before "the boat at dawn" because uppercase 'O' comes before
        // lowercase 't' under SQLite's default binary collation.
        assertEquals("O'Brien's pier {3}", details.get(0).get("PhotoDesc"));
        // The added detail's FragmentID is photo 3's UniqueID.
        assertEquals(photos.get(2).get("UniqueID"), details.get(0).get("FragmentID"));
        assertEquals("the boat at dawn", details.get(1).get("PhotoDesc"));
    }

    @Test
    public void aTravelFromTheServerIsStoredThenMerged() throws Exception {
        host = Host.launch();
        JSONArray fragments = new JSONArray();
        for (int i = 1; i <= 2; i++) {
            // FramentId is 70 + i, giving 71 and 72, the ids that ServerFragmentInfoID "71_72" and
            // TravelCover "71" refer to.
            fragments.put(new JSONObject().put("UniqueID", "3002_srv" + i).put("PhotoName", "3002_net" + i + ".JPG")
                    .put("MemberNo", "3002").put("PhotoType", 0).put("PhotoDesc", "net " + i).put("PhotoAddress", "上海")
                    .put("PhotoTime", "2026-10-0" + i + " 09:00:00").put("Longitude", 121.47).put("Latitude", 31.23)
                    .put("Source", 2).put("SmallPicPath", "http://oss.aliyuncs.com/jwimages/net" + i + "_s1.JPG")
                    .put("FramentId", 70 + i).put("OrgPhotoName", "").put("OperationType", 0).put("id", 0));
        }
        JSONObject travel = new JSONObject().put("UniqueID", "3002_trip").put("TravelsID", 55)
                .put("ServerFragmentInfoID", "71_72").put("LocalPicName", "").put("MemberNo", "3002")
                .put("TravelName", "Bund").put("TravelDesc", "Bus {9} to O'Brien's").put("TravelCover", "71").put("PublishTime", "2026-10-03 20:00:00")
                .put("PhotoCount", "2").put("BeginTime", "2026-10-01 09:00:00").put("EndTime", "2026-10-02 09:00:00")
                .put("TravelCoverFrom", "0").put("IsPublish", "1").put("CoverUrl", "").put("TravelStatus", "1")
                .put("TravelsTime", "1").put("fragments", fragments);
        // The first call stores the travel as new; TravelsID 55 is kept as ServerTravelID and
        // IsUpdate is set to 1.
        call("updateServerTravelsInfo", travel);
        assertEquals("55", Db.value("select ServerTravelID from t_travelsinfo where UniqueID='3002_trip'"));
        assertEquals("Bus {9} to O'Brien's", Db.value("select TravelDesc from t_travelsinfo where UniqueID='3002_trip'"));
        assertEquals("1", Db.value("select IsUpdate from t_travelsinfo where UniqueID='3002_trip'"));
        // The fragment's FramentId key lands in the FramentID column.
        assertEquals("72", Db.value("select FramentID from t_fragmentinfo where UniqueID='3002_srv2'"));
        assertEquals(2, details("3002_trip").size());

        // Sending the same UniqueID again merges: one travel row stays, it is renamed, and
        // fragment 2 with OperationType 2 leaves the details.
        fragments.getJSONObject(1).put("OperationType", 2);
        travel.put("TravelName", "The Bund by night");
        call("updateServerTravelsInfo", travel);
        assertEquals("1", Db.value("select count(*) from t_travelsinfo where UniqueID='3002_trip'"));
        assertEquals("The Bund by night", Db.value("select travelName from t_travelsinfo where UniqueID='3002_trip'"));
        assertEquals("3002_srv1", details("3002_trip").get(0).get("FragmentID"));
        assertEquals(1, details("3002_trip").size());

        // A new travel that cannot be stored (its server id is missing) is an error, not OK.
        travel.put("UniqueID", "3002_other").remove("TravelsID");
        // host.call is used directly because call would assert OK.
        PluginResult refused = host.call("FragmentinfoFroNewPicPlugin", "updateServerTravelsInfo", "[" + travel + "]");
        assertEquals(PluginResult.Status.ERROR.ordinal(), refused.getStatus());
        // The refused travel leaves no row behind.
        assertEquals("0", Db.value("select count(*) from t_travelsinfo where UniqueID='3002_other'"));
    }

    @Test
    public void readingTravelsAndChangingTheirStatus() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "3003");
        List<Map<String, String>> photos = Travels.photos(host, "r1.jpg", "r2.jpg");
        JSONObject saved = call("saveTravelsInfo", Travels.travel("3003", "Tea hills", 0, photos));
        String uniqueId = saved.getString("UniqueID");

        JSONArray unUploaded = call("getUnUploadTravels", "{\"MemberNo\":\"3003\"}").getJSONArray("data");
        assertEquals(1, unUploaded.length());
        assertEquals("Tea hills", unUploaded.getJSONObject(0).getString("travelName"));
        // idType 0 looks photos up by the numeric TravelsID from the save.
        JSONArray travelPhotos = call("getLocalTravelFragments", "{\"idType\":0,\"travelid\":" + saved.getInt("TravelsID") + "}")
                .getJSONArray("data");
        assertEquals(2, travelPhotos.length());
        assertEquals("desc of r1.jpg", travelPhotos.getJSONObject(0).getString("PhotoDesc"));
        assertEquals("Tea hills", call("getTravelByUniqueID", "{\"UniqueID\":\"" + uniqueId + "\"}")
                .getJSONObject("data").getString("travelName"));
        // Before it counts as uploaded, the lookup returns a null data.
        assertTrue(call("getUpLoadedTravelByUniqueID", "{\"UniqueID\":\"" + uniqueId + "\"}").isNull("data"));
        // UploadStatus 2 with a ServerTravelID makes the same travel found as uploaded.
        Db.exec("update t_travelsinfo set UploadStatus=2, ServerTravelID='9', IsUpdate=0 where UniqueID=?", uniqueId);
        assertEquals(9, call("getUpLoadedTravelByUniqueID", "{\"UniqueID\":\"" + uniqueId + "\"}")
                .getJSONObject("data").getInt("ServerTravelID"));

        // UploadStatus is reset to 0, so the travel would count as un-uploaded again; setting
        // TravelStatus to 2 is then expected to remove it from that list.
        Db.exec("update t_travelsinfo set UploadStatus=0 where UniqueID=?", uniqueId);
        call("modifyTravelStatus", "{\"UniqueID\":\"" + uniqueId + "\",\"status\":\"2\"}");
        assertEquals("2", Db.value("select TravelStatus from t_travelsinfo where UniqueID=?", uniqueId));
        assertEquals(0, call("getUnUploadTravels", "{\"MemberNo\":\"3003\"}").getJSONArray("data").length());
    }

    @Test
    public void oldUniqueIdsOfTheMembersTravelsAndPhotosAreRepairedWhenRead() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "3004");
        // One travel has an empty UniqueID and one lacks the member prefix before its underscore.
        Db.exec("insert into t_travelsinfo (MemberNo, UniqueID, travelName) values ('3004', '', 'empty id')");
        Db.exec("insert into t_travelsinfo (MemberNo, UniqueID, travelName) values ('3004', '_1700000000000', 'no member')");
        Db.exec("insert into t_fragmentinfo (MemberNo, UniqueID, PhotoTime, OrgPhotoName) values ('3004', '', '2026-01-02 03:04:05', 'a.jpg')");
        Db.exec("insert into t_fragmentinfo (MemberNo, UniqueID, PhotoTime, OrgPhotoName) values ('3004', '_1700000000001', '2026-01-02 03:04:06', 'b.jpg')");

        // Reading the member's travels repairs both: "_1700000000000" gains the prefix,
        // "3004_1700000000000", and the empty one gets "3004_" plus digits.
        call("getUnUploadTravels", "{\"MemberNo\":\"3004\"}");
        assertEquals("3004_1700000000000", Db.value("select UniqueID from t_travelsinfo where travelName='no member'"));
        assertTrue(Db.value("select UniqueID from t_travelsinfo where travelName='empty id'").matches("3004_\\d+"));
        // Even travelid 0 triggers the same repair for the member's photos.
        call("getLocalTravelFragments", "{\"idType\":0,\"travelid\":0}");
        assertEquals("3004_1700000000001", Db.value("select UniqueID from t_fragmentinfo where OrgPhotoName='b.jpg'"));
        assertTrue(Db.value("select UniqueID from t_fragmentinfo where OrgPhotoName='a.jpg'").matches("3004_\\d+"));
    }

    @Test
    public void photoCountLastCaptureTimeAndThePhotosOfAPeriod() throws Exception {
        host = Host.launch();
        Travels.signIn(host, "3005");
        List<Map<String, String>> photos = Travels.photos(host, "p1.jpg", "p2.jpg");
        // Only p1 is moved into the period queried below; p2 keeps its time from Travels.photos.
        Db.exec("update t_fragmentinfo set PhotoTime='2026-05-01 12:00:00' where OrgPhotoName='p1.jpg'");
        JSONObject count = call("getPhotosAndLastCaptureTime", "{}");
        assertEquals(2, count.getInt("Photos"));
        // The last capture time is expected to be p2's PhotoTime.
        assertEquals(photos.get(1).get("PhotoTime"), count.getString("LastCaptureTime"));

        JSONArray may = call("getLocalAllFragMengInfo", "{\"beginTime\":\"2026-05-01 00:00:00\","
                + "\"endTime\":\"2026-05-31 23:59:59\",\"phoneWidth\":720}").getJSONArray("data");
        assertEquals(1, may.length());
        assertEquals("p1.jpg", may.getJSONObject(0).getString("OrgPhotoName"));
        // 540 is 720 × 3/4, the height of a 4:3 picture such as 960x720 shown at phoneWidth 720.
        assertEquals(540, may.getJSONObject(0).getInt("picHeight"));
    }
}
