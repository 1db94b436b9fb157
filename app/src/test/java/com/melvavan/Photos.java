/*
 * Writes a 960x720 JPEG whose pixels are random colours seeded from the file name, so a given name
 * always gives the same picture and the noise keeps the file from compressing small. It then
 * optionally writes an EXIF GPS position and finally sets the file's modification time.
 */
package com.melvavan;

import android.media.ExifInterface;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Random;

import javax.imageio.ImageIO;

/** Test photos: JPEGs of camera size (over the scan's 300 KB floor), with or without an EXIF position. */
public class Photos {

    public static File jpeg(File file, Double lat, Double lng, long modified) throws Exception {
        BufferedImage image = new BufferedImage(960, 720, BufferedImage.TYPE_INT_RGB);
        Random random = new Random(file.getName().hashCode());
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                image.setRGB(x, y, random.nextInt(0x1000000));
            }
        }
        file.getParentFile().mkdirs();
        ImageIO.write(image, "jpg", file);
        // With lat null no GPS tags are written; lng is read only in this branch, so it must be
        // given whenever lat is.
        if (lat != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, dms(lat));
            exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, lat < 0 ? "S" : "N");
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, dms(lng));
            exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, lng < 0 ? "W" : "E");
            exif.saveAttributes();
        }
        // This runs last because saveAttributes rewrites the file, which would move its
        // modification time.
        file.setLastModified(modified);
        return file;
    }

    /**
     * Gives unsigned degrees, minutes and seconds as EXIF rationals, e.g. 31.23 gives d=31, m=13,
     * s=round(48*10000), "31/1,13/1,480000/10000"; the sign is carried by the REF tags.
     */
    private static String dms(double degrees) {
        degrees = Math.abs(degrees);
        int d = (int) degrees;
        int m = (int) ((degrees - d) * 60);
        long s = Math.round(((degrees - d) * 60 - m) * 60 * 10000);
        return d + "/1," + m + "/1," + s + "/10000";
    }
}
