// Replacement for the Aliyun OSS Android client (see OSSClient): where the OSS service is.
package com.aliyun.android.oss.task;

public class Task {
    public static String OSS_END_POINT = "http://oss.aliyuncs.com";
    public static String OSS_HOST = "oss.aliyuncs.com";
}
