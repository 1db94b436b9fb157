// Replacement for the Aliyun OSS Android client: uploadObject PUTs the file to
// Task.OSS_END_POINT/bucket/key, signed with the access id and key as OSS's REST API asks, and
// returns the ETag the service answers, or "" on failure.
package com.aliyun.android.oss;

import android.util.Base64;

import com.aliyun.android.oss.task.Task;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class OSSClient {
    private String accessId;
    private String accessKey;

    public void setAccessId(String accessId) {
        this.accessId = accessId;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String uploadObject(String bucket, String key, String localPath) {
        HttpURLConnection conn = null;
        InputStream in = null;
        try {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            String date = format.format(new Date());
            String contentType = "image/jpeg";
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(accessKey.getBytes("UTF-8"), "HmacSHA1"));
            String toSign = "PUT\n\n" + contentType + "\n" + date + "\n/" + bucket + "/" + key;
            String signature = Base64.encodeToString(mac.doFinal(toSign.getBytes("UTF-8")), Base64.NO_WRAP);

            conn = (HttpURLConnection) new URL(Task.OSS_END_POINT + "/" + bucket + "/" + key).openConnection();
            conn.setRequestMethod("PUT");
            conn.setDoOutput(true);
            conn.setRequestProperty("Date", date);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setRequestProperty("Authorization", "OSS " + accessId + ":" + signature);
            in = new FileInputStream(localPath);
            OutputStream out = conn.getOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            out.close();
            String etag = conn.getHeaderField("ETag");
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK && etag != null ? etag : "";
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
