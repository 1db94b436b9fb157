/*
 * Checks that the app fetches destinations from the server when the table is empty or the last
 * fetch is old. It also checks how SearchDestPlugin lists hot destinations and searches by text.
 * Each test launches a fresh app and first waits, up to 10 s, until eight destinations are in
 * t_destinationinfo.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.melvavan.pic.LocalPicService;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.junit.Test;

/** Jobs 7, 14 and 15: destinations from the server, and SearchDestPlugin. */
public class DestinationTest extends AppTest {
    /**
     * Calls the plugin and requires status OK. It then joins the DestName of each entry in the
     * message's data array with commas, in their given order.
     */
    private String names(String action, String args) throws Exception {
        PluginResult result = host.call("SearchDestPlugin", action, args);
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        JSONArray data = new org.json.JSONObject(result.getMessage()).getJSONArray("data");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < data.length(); i++) {
            names.append(i == 0 ? "" : ",").append(data.getJSONObject(i).getString("DestName"));
        }
        return names.toString();
    }

    private void restartPhotoService() {
        // Stopping LocalPicService makes Host destroy it. The test relies on the app starting it
        // again during the 3 s run, which is when the age of the last fetch is checked again.
        host.context.stopService(new Intent(host.context, LocalPicService.class));
        host.run(3000);
    }

    @Test
    public void destinationsAreFetchedWhenEmptyOrOlderThan48Hours() throws Exception {
        host = Host.launch();
        assertTrue(host.runUntil(() -> "8".equals(Db.value("select count(*) from t_destinationinfo")), 10000));
        assertEquals("Hangzhou", Db.value("select DestEnglishName from t_destinationinfo where DestName='杭州'"));
        assertEquals("35.6762", Db.value("select DestCenterLat from t_destinationinfo where DestCode=7"));
        SharedPreferences dates = host.context.getSharedPreferences("jingwei_dateinfo", Context.MODE_PRIVATE);
        long fetched = dates.getLong("updateDestInfoDate", 0);
        // The stored fetch time is in seconds, and the 30 s margin covers the wait for the first
        // fetch.
        assertEquals(System.currentTimeMillis() / 1000, fetched, 30);

        long fiftyHoursAgo = fetched - 50 * 3600;
        // An hour-old fetch must not start a new one, so the stored value must stay exactly as
        // written.
        dates.edit().putLong("updateDestInfoDate", fetched - 3600).commit();
        restartPhotoService();
        assertEquals(fetched - 3600, dates.getLong("updateDestInfoDate", 0));

        // Fifty hours is past the 48-hour limit, so a new fetch must replace the value with a time
        // no earlier than the first fetch.
        dates.edit().putLong("updateDestInfoDate", fiftyHoursAgo).commit();
        restartPhotoService();
        assertTrue(dates.getLong("updateDestInfoDate", 0) >= fetched);
    }

    @Test
    public void hotDestinationsAndTheOnesWhoseShortNameStartsWithTheText() throws Exception {
        host = Host.launch();
        host.runUntil(() -> "8".equals(Db.value("select count(*) from t_destinationinfo")), 10000);
        assertEquals("北京,上海,杭州,东京", names("getHot", "[]"));
        // The text matches by the start of the short name, so "h" selects 杭州 and 黄山, in that
        // order.
        assertEquals("杭州,黄山", names("getAll", "[{\"sname\":\"h\"}]"));
        // A quote in the search text must still give status OK with an empty list.
        assertEquals("", names("getAll", "[{\"sname\":\"O'B\"}]"));
        // Arguments without sname must give status ERROR.
        assertEquals(PluginResult.Status.ERROR.ordinal(), host.call("SearchDestPlugin", "getAll", "[{}]").getStatus());
    }
}
