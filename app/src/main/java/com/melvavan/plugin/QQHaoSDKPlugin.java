/*
 * Declares a plugin whose execute does nothing and returns null for every action.
 */
package com.melvavan.plugin;

import com.phonegap.api.Plugin;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class QQHaoSDKPlugin extends Plugin{

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		return null;
	}

}
