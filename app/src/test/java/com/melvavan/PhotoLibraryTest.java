/*
 * Checks how LocalPicService handles pictures that host.photo drops into the camera folder. That
 * covers t_fragmentinfo rows with thumbnails, corrected positions and local times, cell data kept
 * for locating later, cleanup after deleted pictures, and pausing the watch through
 * JpegToolPlugin. The work runs on background timers, so tests never read the table right away:
 * row() and host.runUntil poll until the expected state appears or the time limit passes. Fixes
 * from host.network and cells from host.cell are set before the photo arrives so the service finds
 * them when it handles it.
 */
package com.melvavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.melvavan.pic.LocalPicService;
import com.melvavan.service.location.LocationService;
import com.melvavan.util.GPSUtil;
import com.melvavan.util.MemberInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;

/** Jobs 4-6, 9 and 11: LocalPicService keeps the photo library; DataService locates photos by cell. */
public class PhotoLibraryTest extends AppTest {
    /**
     * Polls until exactly one row exists for the name, then returns it. If the time runs out, it
     * returns the first matching row, or null when there is none.
     */
    private Map<String, String> row(final String orgPhotoName, long millis) throws Exception {
        host.runUntil(() -> Db.value("select count(*) from t_fragmentinfo where OrgPhotoName=?", orgPhotoName).equals("1"), millis);
        return Db.rows("select * from t_fragmentinfo where OrgPhotoName=?", orgPhotoName).stream().findFirst().orElse(null);
    }

    /**
     * Cuts the file's modification time to whole seconds and formats it in the named zone, in the
     * same form as PhotoTime and RealTime.
     */
    private static String time(File file, String zone) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone(zone));
        return format.format(new Date(file.lastModified() / 1000 * 1000));
    }

    @Test
    public void newPhotosGetThumbnailsPositionsAndTheLocalTimeOfTheirPlace() throws Exception {
        host = Host.launch();
        host.network(30.2741, 120.1551, "浙江省杭州市西湖区");
        File withExif = host.photo(Photos.jpeg(new File(Host.SD, "in/west_lake.jpg"), 30.2590, 120.1500, 0));
        File withoutExif = host.photo(Photos.jpeg(new File(Host.SD, "in/no_gps.jpg"), null, null, 0));

        Map<String, String> exif = row("west_lake.jpg", 20000);
        Map<String, String> fix = row("no_gps.jpg", 20000);
        // The new pictures asked LocationService for a fix; the photo without EXIF took it.
        assertTrue(host.started.stream().anyMatch(i -> i.getComponent().getClassName().equals(LocationService.class.getName())));
        assertEquals(30.2741, Double.parseDouble(fix.get("Latitude")), 1e-9);
        assertEquals(120.1551, Double.parseDouble(fix.get("Longitude")), 1e-9);
        assertEquals("浙江省杭州市西湖区", fix.get("PhotoAddress"));
        // The EXIF position is moved by the map offset of the place (about 0.0025 south, 0.005 east).
        assertEquals(30.2590 - 0.0024, Double.parseDouble(exif.get("Latitude")), 0.0008);
        assertEquals(120.1500 + 0.0049, Double.parseDouble(exif.get("Longitude")), 0.0012);
        // Both kinds of photo get a thumbnail ending _s0.JPG, and PhotoPath is the camera folder
        // with a trailing slash.
        for (Map<String, String> row : new Map[] { exif, fix }) {
            assertTrue(new File(row.get("SmallPicPath")).isFile());
            assertTrue(row.get("SmallPicPath").endsWith("_s0.JPG"));
            assertEquals(Host.SD + "/DCIM/Camera/", row.get("PhotoPath"));
        }
        // PhotoTime for the EXIF photo is in the zone of the place where it was taken, while
        // RealTime is in the device's default zone.
        assertEquals(time(withExif, "Asia/Shanghai"), exif.get("PhotoTime"));
        assertEquals(time(withoutExif, TimeZone.getDefault().getID()), fix.get("RealTime"));
        // The fix's broadcast also set the current city from its address, and the service is stopped.
        assertEquals("杭州", MemberInfo.cityName);
        assertEquals("3", MemberInfo.cityCode);
        assertEquals(80, GPSUtil.accuracy, 0);
        assertNull(host.service(LocationService.class));
    }

    @Test
    public void aPhotoTakenInAnotherZoneGetsThatZonesTime() throws Exception {
        host = Host.launch();
        File tokyo = host.photo(Photos.jpeg(new File(Host.SD, "in/shibuya.jpg"), 35.6595, 139.7005, 0));
        Map<String, String> row = row("shibuya.jpg", 20000);
        assertEquals(time(tokyo, "Asia/Tokyo"), row.get("PhotoTime"));
        // Outside the offset table's area the position stays as the camera wrote it.
        assertEquals(35.6595, Double.parseDouble(row.get("Latitude")), 1e-4);
    }

    @Test
    public void thumbnailsSmallFilesAndOldPhotosAreTreatedAsTheScanSays() throws Exception {
        host = Host.launch();
        host.network(30.2741, 120.1551, "浙江省杭州市西湖区");
        // A name ending _s1.JPG marks a thumbnail, so the scan never stores it.
        host.photo(Photos.jpeg(new File(Host.SD, "in/copy_s1.JPG"), null, null, 0));
        File small = Photos.jpeg(new File(Host.SD, "in/small.jpg"), null, null, 0);
        // Cut or zero-padded to exactly 200000 bytes; the final count of 1 shows the scan left
        // this file out.
        Files.write(small.toPath(), Arrays.copyOf(Files.readAllBytes(small.toPath()), 200000));
        host.photo(small);
        File old = host.photo(Photos.jpeg(new File(Host.SD, "in/last_year.jpg"), null, null, 0));
        // Backdated ten minutes, well past the 61 s limit for borrowing the current fix.
        old.setLastModified(System.currentTimeMillis() - 10 * 60 * 1000);

        Map<String, String> oldRow = row("last_year.jpg", 20000);
        // The extra two seconds give the skipped files time to appear if they were going to,
        // before the count is checked.
        host.run(2000);
        // A photo older than 61 s does not borrow the current fix.
        assertEquals(0.0, Double.parseDouble(oldRow.get("Latitude")), 0);
        assertEquals("1", Db.value("select count(*) from t_fragmentinfo"));
    }

    @Test
    public void withoutAFixAPhotoKeepsItsCellAndANewConnectionLocatesIt() throws Exception {
        host = Host.launch();
        host.cell("460", "00", 4319, 12345, "cn");
        host.photo(Photos.jpeg(new File(Host.SD, "in/tunnel.jpg"), null, null, 0));
        Map<String, String> row = row("tunnel.jpg", 20000);
        assertEquals(0.0, Double.parseDouble(row.get("Latitude")), 0);
        // With no fix, the row keeps the cell as JSON in CellWifiInfo and its latitude stays 0.
        assertTrue(row.get("CellWifiInfo"), row.get("CellWifiInfo").contains("\"cellId\":12345"));

        // Dropping and restoring the connection is what triggers locating the rows that only have
        // cell data.
        host.online(false);
        host.run(1500);
        host.online(true);
        assertTrue(host.runUntil(() -> !"0".equals(Db.value("select Latitude from t_fragmentinfo where OrgPhotoName='tunnel.jpg'")), 15000));
        // The geolocation service knows the cell (Hangzhou); the position is moved by the map offset.
        assertEquals(30.2741 - 0.0024, Double.parseDouble(Db.value("select Latitude from t_fragmentinfo")), 0.0008);
        assertEquals(120.1551 + 0.0049, Double.parseDouble(Db.value("select Longitude from t_fragmentinfo")), 0.0012);
    }

    @Test
    public void aDeletedPictureLeavesNoRowThumbnailOrNameInATravel() throws Exception {
        host = Host.launch();
        File gone = host.photo(Photos.jpeg(new File(Host.SD, "in/blurred.jpg"), 30.2590, 120.1500, 0));
        host.photo(Photos.jpeg(new File(Host.SD, "in/sharp.jpg"), 30.2590, 120.1500, 0));
        File thumbnail = new File(row("blurred.jpg", 20000).get("SmallPicPath"));
        assertNotNull(row("sharp.jpg", 20000));
        // A travel row lists both pictures in LocalPicName, separated by a bar.
        Db.exec("insert into t_travelsinfo (LocalPicName, MemberNo) values ('blurred.jpg|sharp.jpg', '')");

        assertTrue(gone.delete());
        assertTrue(host.runUntil(() -> Db.value("select count(*) from t_fragmentinfo where OrgPhotoName='blurred.jpg'").equals("0"), 10000));
        assertFalse(thumbnail.exists());
        // Only the deleted picture's name is removed from the travel's list; the other name stays.
        assertEquals("sharp.jpg", Db.value("select LocalPicName from t_travelsinfo"));
        assertEquals("1", Db.value("select count(*) from t_fragmentinfo"));
    }

    @Test
    public void aStartDropsRowsWhosePictureIsGone() throws Exception {
        host = Host.launch();
        host.photo(Photos.jpeg(new File(Host.SD, "in/kept.jpg"), null, null, 0));
        assertNotNull(row("kept.jpg", 20000));
        // An orphan row whose file was never written to the camera folder.
        Db.exec("insert into t_fragmentinfo (PhotoPath, OrgPhotoName) values (?, 'lost.jpg')", Host.SD + "/DCIM/Camera/");

        // Stopping the service leads to a fresh start, and the row for lost.jpg, which has no
        // file, must be gone within ten seconds.
        host.context.stopService(new Intent(host.context, LocalPicService.class));
        assertTrue(host.runUntil(() -> Db.value("select count(*) from t_fragmentinfo where OrgPhotoName='lost.jpg'").equals("0"), 10000));
        assertEquals("1", Db.value("select count(*) from t_fragmentinfo"));
    }

    @Test
    public void watchingPausesOnStopObserverAndResumesAtOnceOnStartObserver() throws Exception {
        host = Host.launch();
        host.call("JpegToolPlugin", "stopObserver", "[]");
        host.run(200);
        // While paused, no new service is started and no row appears over eight seconds.
        int starts = host.started.size();
        host.photo(Photos.jpeg(new File(Host.SD, "in/paused.jpg"), null, null, 0));
        host.run(8000);
        assertEquals(starts, host.started.size());
        assertNull(Db.value("select OrgPhotoName from t_fragmentinfo"));

        host.call("JpegToolPlugin", "startObserver", "[]");
        host.run(200);
        host.photo(Photos.jpeg(new File(Host.SD, "in/resumed.jpg"), null, null, 0));
        assertNotNull(row("resumed.jpg", 10000));

        // Paused again after a start, watching still resumes by itself 40 s later.
        host.call("JpegToolPlugin", "stopObserver", "[]");
        // Waiting 41 s, just past the 40 s after which a pause ends by itself, lets later.jpg be
        // stored without calling startObserver.
        host.run(41000);
        host.photo(Photos.jpeg(new File(Host.SD, "in/later.jpg"), null, null, 0));
        assertNotNull(row("later.jpg", 10000));
    }
}
