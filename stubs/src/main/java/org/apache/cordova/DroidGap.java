// Stand-in for Cordova 2.x's DroidGap: the activity that holds the page's WebView and the plugins.
package org.apache.cordova;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.PluginManager;

public class DroidGap extends Activity implements CordovaInterface {
    protected WebView appView;
    protected LinearLayout root;
    protected boolean keepRunning = true;
    public PluginManager pluginManager;

    public void init() {
        root = new LinearLayout(this);
        appView = new WebView(this);
        root.addView(appView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(root);
        pluginManager = new PluginManager(this);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            init();
        }
        appView.loadUrl(url);
    }

    public boolean getBooleanProperty(String name, boolean defaultValue) {
        Bundle extras = getIntent().getExtras();
        return extras == null ? defaultValue : extras.getBoolean(name, defaultValue);
    }

    public Context getContext() {
        return this;
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
