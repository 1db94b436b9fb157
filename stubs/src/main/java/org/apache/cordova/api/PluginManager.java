// Stand-in for the host side of Cordova 2.x's JavaScript bridge: reads the plugin registry
// res/xml/config.xml, makes each plugin once (on the main thread, where the activity is made) and
// runs a call of the web page against it.
package org.apache.cordova.api;

import android.app.Activity;
import android.content.res.XmlResourceParser;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.xmlpull.v1.XmlPullParser;

public class PluginManager {
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    public PluginManager(CordovaInterface cordova) {
        Activity activity = cordova.getActivity();
        int id = activity.getResources().getIdentifier("config", "xml", activity.getPackageName());
        XmlResourceParser xml = activity.getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                    Plugin plugin = (Plugin) Class.forName(xml.getAttributeValue(null, "value")).newInstance();
                    plugin.cordova = cordova;
                    plugins.put(xml.getAttributeValue(null, "name"), plugin);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** Runs one call of the page; Cordova made it on a worker thread, and so should the caller. */
    public PluginResult exec(String service, String action, JSONArray args, String callbackId) {
        Plugin plugin = plugins.get(service);
        if (plugin == null) {
            return new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION, service);
        }
        return plugin.execute(action, args, callbackId);
    }
}
