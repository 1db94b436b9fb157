// Stand-in for Cordova 2.x's plugin base class: the web page calls execute(action, args, callbackId)
// through the PluginManager.
package org.apache.cordova.api;

import android.content.Intent;

import org.json.JSONArray;

public abstract class Plugin {
    /** The activity the plugin works in; the PluginManager sets it when it makes the plugin. */
    public CordovaInterface cordova;

    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}
