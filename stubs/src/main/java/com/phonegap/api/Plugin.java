// Stand-in for Cordova 2.x's old plugin base name, kept by Cordova for PhoneGap plugins.
package com.phonegap.api;

public abstract class Plugin extends org.apache.cordova.api.Plugin {
}
