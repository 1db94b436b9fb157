/*
 * Builds and inspects the state the upload tests need by driving the app only through its plugin
 * calls on a Host and reading its database through Db. A test signs a member in, takes photos and
 * gets back their t_fragmentinfo rows, turns those rows into the travel JSON the page would send,
 * and saves it to get the ids that later checks look up. The rows from photos must feed travel,
 * because travel copies their ID, UniqueID, photoName, PhotoTime, coordinate and SmallPicPath
 * columns by name. serverRecords, get and put reach the HTTP replacements behind the app.
 */
package com.melvavan;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/** Test helpers: a member signed in, photos in the library, a travel saved by the page; the server's records. */
public class Travels {

    /**
     * Sends the member as a one-element JSON array, so number 1001 gives memberID m1001 and
     * memberName M1001, always with password pw; the plugin's result is not read.
     */
    public static void signIn(Host host, String memberNo) throws Exception {
        host.call("LoginInfoPlugin", "loginInfo", "[{\"memberID\":\"m" + memberNo + "\",\"memberName\":\"M" + memberNo
                + "\",\"memberNo\":\"" + memberNo + "\",\"memberPwd\":\"pw\"}]");
    }

    /** Takes photos with the camera and waits until the library holds them; their rows. */
    public static List<Map<String, String>> photos(Host host, String... names) throws Exception {
        List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
        for (String name : names) {
            // Every photo is handed to the camera before any is waited on, each a JPEG under in/
            // on Host.SD with the same latitude 30.2590 and longitude 120.1500.
            host.photo(Photos.jpeg(new File(Host.SD, "in/" + name), 30.2590, 120.1500, 0));
        }
        for (final String name : names) {
            // The boolean from runUntil is ignored here, so a photo that never reaches the table
            // within the limit makes get(0) below throw IndexOutOfBoundsException; rows are
            // matched by original name, so duplicate names give the first matching row each time.
            host.runUntil(() -> !Db.rows("select * from t_fragmentinfo where OrgPhotoName=?", name).isEmpty(), 20000);
            rows.add(Db.rows("select * from t_fragmentinfo where OrgPhotoName=?", name).get(0));
        }
        return rows;
    }

    /** The travel the page saves with saveTravelsInfo, its photos given by their rows. */
    public static JSONObject travel(String memberNo, String name, int isPublish, List<Map<String, String>> photos)
            throws Exception {
        JSONArray fragments = new JSONArray();
        StringBuilder names = new StringBuilder();
        for (Map<String, String> photo : photos) {
            // One fragment per row; its PhotoDesc of "desc of" plus the original name is what
            // UploadTest later expects on the server, and FramentId and OperationType are fixed at
            // 0.
            fragments.put(new JSONObject().put("id", photo.get("ID")).put("UniqueID", photo.get("UniqueID"))
                    .put("PhotoName", photo.get("photoName")).put("MemberNo", memberNo).put("PhotoType", 0)
                    .put("PhotoDesc", "desc of " + photo.get("OrgPhotoName")).put("PhotoAddress", "西湖")
                    .put("PhotoTime", photo.get("PhotoTime")).put("Longitude", photo.get("Longitude"))
                    .put("Latitude", photo.get("Latitude")).put("Source", 1).put("SmallPicPath", photo.get("SmallPicPath"))
                    .put("FramentId", 0).put("OrgPhotoName", photo.get("OrgPhotoName")).put("OperationType", 0));
            // Original names joined by a bar, e.g. boat.jpg and pagoda.jpg give
            // boat.jpg|pagoda.jpg.
            names.append(names.length() == 0 ? "" : "|").append(photo.get("OrgPhotoName"));
        }
        // The cover is the first photo's ID, so an empty list throws IndexOutOfBoundsException;
        // counts and flags go as strings, e.g. two photos give PhotoCount "2".
        return new JSONObject().put("ServerFragmentInfoID", "").put("LocalPicName", names).put("MemberNo", memberNo)
                .put("TravelName", name).put("TravelDesc", "A day at the lake").put("TravelCover", photos.get(0).get("ID"))
                .put("PublishTime", "2026-12-15 10:00:00").put("PhotoCount", String.valueOf(photos.size()))
                .put("BeginTime", "2026-12-15 08:00:00").put("EndTime", "2026-12-15 18:00:00").put("TravelCoverFrom", "0")
                .put("IsPublish", String.valueOf(isPublish)).put("CoverUrl", "").put("TravelStatus", "1")
                .put("TravelsTime", "1").put("fragments", fragments);
    }

    /** Saves the travel through the page's call; its TravelsID and UniqueID. */
    public static JSONObject save(Host host, JSONObject travel) throws Exception {
        // The reply's message must be a JSON object, or the constructor throws JSONException.
        PluginResult result = host.call("FragmentinfoFroNewPicPlugin", "saveTravelsInfo", "[" + travel + "]");
        return new JSONObject(result.getMessage());
    }

    /** The records the backend replacement holds. */
    public static JSONObject serverRecords() throws Exception {
        return new JSONObject(get("http://app.server.example/_records"));
    }

    /** Stores content on a server replacement (update files, OSS objects) as a PUT. */
    public static void put(String url, byte[] content) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setRequestMethod("PUT");
        conn.setDoOutput(true);
        try (java.io.OutputStream out = conn.getOutputStream()) {
            out.write(content);
        }
        // Any answer other than 200 fails with IllegalStateException naming the URL and code.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            throw new IllegalStateException("PUT " + url + ": " + conn.getResponseCode());
        }
    }

    public static String get(String url) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // A non-200 answer gives null rather than an exception, which lets callers test whether an
        // object exists.
        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
            return null;
        }
        try (Scanner in = new Scanner(conn.getInputStream(), "UTF-8")) {
            // The \A delimiter makes the whole body a single token; an empty body has no token and
            // gives "".
            return in.useDelimiter("\\A").hasNext() ? in.next() : "";
        }
    }
}
