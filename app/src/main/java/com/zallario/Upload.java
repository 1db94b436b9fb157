/*
 * Sends one local image file as the raw body of an HTTP POST to the Upload path under
 * DataService.serverUrl, naming the file in a fileName query parameter. Every error is logged and
 * turned into the failure code. Both the file stream and the connection are released in finally.
 */
package com.zallario;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * 把图片上传到DataService.serverUrl：成功返回2，失败返回1
 */
public class Upload {

	public static int uploadFile(String localPath, String name) {
		HttpURLConnection conn = null;
		InputStream in = null;
		try {
			conn = (HttpURLConnection) new URL(DataService.serverUrl + "Upload?fileName="
					+ URLEncoder.encode(name, "UTF-8")).openConnection();
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setConnectTimeout(15000);
			conn.setRequestProperty("Content-Type", "image/jpeg");
			in = new FileInputStream(localPath);
			OutputStream out = conn.getOutputStream();
			byte[] buffer = new byte[8192];
			// The file is streamed in 8 KB chunks, so it is never held in memory whole. read
			// returns -1 at end of file, which ends the loop.
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			out.close();
			// Only status 200 counts as success. Any other status, other 2xx codes included,
			// returns 1.
			return conn.getResponseCode() == HttpURLConnection.HTTP_OK ? 2 : 1;
		} catch (Exception e) {
			e.printStackTrace();
			return 1;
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
