/*
 * Uploads local files to one fixed OSS bucket through a single lazily built client that getClient
 * shares across all calls, and reports each upload as 2 for success or 0 for failure.
 */
package com.zallario;

import com.aliyun.android.oss.OSSClient;
import com.aliyun.android.oss.task.Task;

/*
 * 此类的作用业务层直接暴露的类
 * */
public class OSSObj {
	// bucket
	public static final String ossBucket = "jwimages";

	// AK,是客户的识别标示
	private static final String ACCESS_ID = "YOUR_ACCESS_ID";
	// SK，是客户的密钥
	private static final String ACCESS_KEY = "YOUR_ACCESS_KEY";

	// OSS的客户端
	private static OSSClient _client = null;

	public static OSSClient getClient()
	{

		// The Task endpoint statics are set only here, before the first client is built, and later
		// calls reuse that client as it is.
		if(_client == null)
		{
			// 选择阿里的云盘的地区
			Task.OSS_END_POINT= "http://oss.aliyuncs.com";
			Task.OSS_HOST="oss.aliyuncs.com";
			_client = new OSSClient();
			_client.setAccessId(ACCESS_ID);
			_client.setAccessKey(ACCESS_KEY);
		}
		return _client;
	}
	/*
	 * 上传文件到OSS，成功返回2，失败返回0
	 * */
	public static int uploadFile(String ossPath, String localPath) {
		int retvalue = 2;
		try {
			OSSClient ossClient = getClient();

			String retxml = ossClient.uploadObject(ossBucket, ossPath, localPath);
			// An empty reply string counts as failure, as does any exception thrown during the
			// upload.
			if(retxml.equals("")) {
				retvalue = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			retvalue = 0;
		}
		return retvalue;
	}



}
