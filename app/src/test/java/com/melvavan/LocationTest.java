/*
 * Exercises CoordsLocationPlugin's position lookup over cell, GPS, network-fix and
 * geolocation-service sources, all faked per test by the host harness, along with its correction
 * and city calls. Each test sets up the cell (country code, network code, area, cell id, region)
 * and any fixes before calling getCurPosition, because the plugin picks its source from the cell
 * at call time. The expected coordinates show which source won and whether the map offset was
 * applied. An exact match within 1e-9 means the value is raw; a shifted value checked with a wider
 * tolerance means it was corrected. The longer call timeouts cover the wait for a GPS fix.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;

import com.melvavan.service.location.LocationService;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.JauntwayTools;
import com.melvavan.util.MemberInfo;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowTelephonyManager;

/** Jobs 12 and 16-18: LocationService and CoordsLocationPlugin. */
public class LocationTest extends AppTest {
    /**
     * Fails the test unless the reply is OK, then unwraps the coords object in which every
     * position reply nests its latitude and longitude.
     */
    private JSONObject coords(PluginResult result) throws Exception {
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage()).getJSONObject("coords");
    }

    @Test
    public void aChineseCellIsLocatedByTheNetworkFixUncorrectedThenTheTimeZoneIsKnown() throws Exception {
        host = Host.launch();
        // Country code 460 takes the path where the network fix wins. GPS and network fixes are
        // both supplied, so the assertions prove which one was used.
        host.cell("460", "00", 4319, 12345, "cn");
        host.gps(31.2304, 121.4737);
        host.network(30.2741, 120.1551, "浙江省杭州市西湖区");
        JSONObject coords = coords(host.call("CoordsLocationPlugin", "getCurPosition", "[]"));
        // A tolerance of 1e-9 proves the network fix comes back exactly, with no map offset
        // applied.
        assertEquals(30.2741, coords.getDouble("latitude"), 1e-9);
        assertEquals(120.1551, coords.getDouble("longitude"), 1e-9);
        // After one second the time zone lookup for the fix has filled jsonCurTimezone, and
        // LocationService is no longer running.
        host.run(1000);
        assertEquals("Asia/Shanghai", JauntwayTools.jsonCurTimezone.getString("timeZoneId"));
        assertNull(host.service(LocationService.class));
    }

    @Test
    public void anotherCellIsLocatedByGpsAndTheFixIsCorrected() throws Exception {
        host = Host.launch();
        host.cell("454", "00", 100, 200, "hk");
        host.network(30.2741, 120.1551, "浙江省杭州市西湖区");
        // For country code 454 the GPS fix is expected even though a network fix is also
        // available.
        host.gps(31.2304, 121.4737);
        JSONObject coords = coords(host.call("CoordsLocationPlugin", "getCurPosition", "[]"));
        // The GPS fix is corrected: 31.2304 moves about 0.0020 south and 121.4737 about 0.0045
        // east.
        assertEquals(31.2304 - 0.0020, coords.getDouble("latitude"), 0.0008);
        assertEquals(121.4737 + 0.0045, coords.getDouble("longitude"), 0.0012);
    }

    @Test
    public void withoutAGpsFixIn15SecondsTheCellIsLocatedByTheGeolocationService() throws Exception {
        host = Host.launch();
        host.cell("440", "10", 1234, 5678, "jp");
        // With GPS switched off the cell goes to the geolocation service at once.
        assertEquals(35.681236, coords(host.call("CoordsLocationPlugin", "getCurPosition", "[]", 5000)).getDouble("latitude"), 1e-6);
        // A CDMA phone on eHRPD: its base station, network and system id make the cell.
        ShadowTelephonyManager phone = shadowOf((TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE));
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_EHRPD);
        CdmaCellLocation cdma = new CdmaCellLocation();
        // The arguments are base station 5678, latitude 0, longitude 0, system id 10 and network
        // id 1234. They mirror the GSM cell's id, network code and area above, so the same
        // longitude is expected.
        cdma.setCellLocationData(5678, 0, 0, 10, 1234);
        phone.setCellLocation(cdma);
        assertEquals(139.767125, coords(host.call("CoordsLocationPlugin", "getCurPosition", "[]", 5000)).getDouble("longitude"), 1e-6);

        // Back to the GSM cell, but now with GPS switched on and never producing a fix. The call
        // waits out the GPS window, hence the 25 s limit, and then falls back to the geolocation
        // service for the same answer.
        host.cell("440", "10", 1234, 5678, "jp");
        host.gpsOn();
        JSONObject coords = coords(host.call("CoordsLocationPlugin", "getCurPosition", "[]", 25000));
        assertEquals(35.681236, coords.getDouble("latitude"), 1e-6);
        assertEquals(139.767125, coords.getDouble("longitude"), 1e-6);
    }

    @Test
    public void offlineWithoutAFixBaiduAndTheFallbackAnswerAFailure() throws Exception {
        host = Host.launch();
        host.cell("460", "00", 4319, 12345, "cn");
        // With the host offline and no fix, the network lookup for a 460 cell cannot answer.
        host.online(false);
        PluginResult baidu = host.call("CoordsLocationPlugin", "getCurPosition", "[]", 5000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), baidu.getStatus());

        host.cell("440", "10", 1234, 5678, "jp");
        host.gpsOn();
        // For the other cell, both the GPS wait and the geolocation fallback fail while offline.
        PluginResult result = host.call("CoordsLocationPlugin", "getCurPosition", "[]", 25000);
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        // Neither failure counts as a fresh fix for the photos of the next minute.
        assertEquals(0, GPSUtil.curLocateTime);
    }

    @Test
    public void correctCurPositionMovesAPointInsideTheTableOnly() throws Exception {
        host = Host.launch();
        JSONObject inside = coords(host.call("CoordsLocationPlugin", "correctCurPosition",
                "[{\"latitude\":30.2741,\"longitude\":120.1551}]"));
        // A point inside the offset table's area moves about 0.0024 south and 0.0049 east.
        assertEquals(30.2741 - 0.0024, inside.getDouble("latitude"), 0.0008);
        assertEquals(120.1551 + 0.0049, inside.getDouble("longitude"), 0.0012);
        JSONObject south = coords(host.call("CoordsLocationPlugin", "correctCurPosition",
                "[{\"latitude\":10.7769,\"longitude\":106.7009}]"));
        // A point outside the table's area comes back unchanged to within 1e-9.
        assertEquals(10.7769, south.getDouble("latitude"), 1e-9);
        assertEquals(106.7009, south.getDouble("longitude"), 1e-9);
    }

    @Test
    public void saveCurCityinfoKeepsTheCityAndNeedsAllThreeKeys() throws Exception {
        host = Host.launch();
        assertEquals(PluginResult.Status.OK.ordinal(), host.call("CoordsLocationPlugin", "saveCurCityinfo",
                "[{\"cityName\":\"西安\",\"cityFullName\":\"中国陕西省西安市\",\"cityCode\":\"4\"}]").getStatus());
        assertEquals("西安", MemberInfo.cityName);
        assertEquals("中国陕西省西安市", MemberInfo.cityFullName);
        assertEquals("4", MemberInfo.cityCode);
        // Missing cityFullName makes the call fail with JSON_EXCEPTION. The MemberInfo fields are
        // not partly overwritten, so the previous city stays.
        assertEquals(PluginResult.Status.JSON_EXCEPTION.ordinal(), host.call("CoordsLocationPlugin", "saveCurCityinfo",
                "[{\"cityName\":\"成都\",\"cityCode\":\"5\"}]").getStatus());
        assertEquals("西安", MemberInfo.cityName);
    }
}
