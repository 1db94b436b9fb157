/*
 * Handles updater messages: 999 downloads when the server version is higher, and any other message
 * installs the downloaded APK.
 */
package com.melvavan;

import android.os.Handler;
import android.os.Message;

class UpdateApkHandler extends Handler {
	
	public void handleMessage(Message msg) {
		super.handleMessage(msg);
		if (msg.what == 999) {
			if (ApkUpdateUtil.NEW_VERSION_CODE > ApkUpdateUtil.CURRENT_VERSION_CODE) {
				ApkUpdateUtil.doNewVersionUpdate();
			}
		} else {
			ApkUpdateUtil.installApk();
		}
	}

}
