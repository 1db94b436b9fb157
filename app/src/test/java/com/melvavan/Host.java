/*
 * Plays the device around the app under Robolectric. launch finishes any previous Host, resets the
 * shared static state, sets up storage, media and location, and builds App. run and runUntil
 * advance time in STEP slices through step. Each step starts or destroys the services the app
 * asked for, delivers a waiting GPS fix once a listener exists, and idles the main looper while
 * real time passes. Plugin calls run on daemon threads while the caller keeps stepping. The phone
 * methods change Robolectric shadows and send the matching broadcasts, and finish stops services
 * and closes the database.
 */
package com.melvavan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import stubs.MediaStoreProvider;
import stubs.server.ReplacementServer;

/**
 * The Android host's part, played under Robolectric for the tests and the start runner: launches
 * App, creates the services the app starts (Robolectric only records startService), destroys the
 * ones it stops, runs the main looper along with real time, runs the page's plugin calls on worker
 * threads as Cordova did, and plays the phone (fixes, cells, Wi-Fi, connectivity, photos, screens).
 */
public class Host {
    /** The phone's SD card: one folder for the life of this JVM (the app keeps its paths in statics). */
    public static final File SD = new File(System.getProperty("java.io.tmpdir"),
            "melvavan-sd-" + java.util.UUID.randomUUID());
    /**
     * One step in milliseconds, used both for idling the looper and for the real sleep, so looper
     * time and wall time advance together.
     */
    private static final long STEP = 20;

    public final App app;
    public final Application context;
    /** Every service start the app asked for, in order. */
    public final List<Intent> started = new ArrayList<Intent>();
    /**
     * Live service controllers keyed by class name, in start order. There is one per service
     * class, reused for every later start of that class.
     */
    private final Map<String, ServiceController<? extends Service>> services =
            new LinkedHashMap<String, ServiceController<? extends Service>>();
    /**
     * A GPS fix held until the app registers for GPS updates, then delivered once.
     */
    private Location pendingGps;
    /**
     * online and wifi together decide what connectivity reports, as worked out in connectivity().
     */
    private boolean online = true;
    private boolean wifi = true;
    /**
     * Start id passed to each onStartCommand, counting up across all services.
     */
    private int startId;
    /**
     * The Host that launch returned last; the next launch finishes it.
     */
    private static Host current;
    /**
     * Whether any launch has run in this JVM, which decides if statics need resetting.
     */
    private static boolean launched;

    static {
        // The SD folder is removed when the JVM exits, on top of the wipe at each launch.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> delete(SD)));
    }

    private Host(boolean online) {
        // Connectivity is set before App is built, so the app sees the chosen state from its first
        // check.
        this.context = org.robolectric.RuntimeEnvironment.getApplication();
        this.online = online;
        connectivity();
        this.app = Robolectric.buildActivity(App.class).setup().get();
        // run(0) still takes one step, so services started during setup are created and the looper
        // idles once before the constructor returns.
        run(0);
    }

    /** Starts the server replacement if needed, sets up the phone and launches the app. */
    public static Host launch() throws Exception {
        return launch(true);
    }

    public static Host launch(boolean online) throws Exception {
        // The previous Host is finished first, so its services and timers cannot act on the new
        // app.
        if (current != null) {
            current.finish();
        }
        ReplacementServer.ensureRunning();
        // SD is wiped and recreated, so each launch starts with empty storage.
        delete(SD);
        SD.mkdirs();
        // Reset on every launch, so one test's value does not carry into the next.
        stubs.User.approves = false;
        // The first launch in a JVM already has fresh statics; every later launch resets them
        // through freshProcess.
        if (launched) {
            freshProcess();
        }
        launched = true;
        ShadowEnvironment.setExternalStorageDirectory(SD.toPath());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        new File(SD, "DCIM/Camera").mkdirs();
        for (File storage : new File[] { Environment.getDataDirectory(), SD }) {
            File disk = new File(System.getProperty("java.io.tmpdir"));
            // StatFs for the data folder and for SD reports the real temporary disk in 4096-byte
            // blocks, so a 100 GiB disk appears as 26214400 blocks.
            ShadowStatFs.registerStats(storage, (int) (disk.getTotalSpace() / 4096),
                    (int) (disk.getFreeSpace() / 4096), (int) (disk.getUsableSpace() / 4096));
        }
        // Registers MediaStoreProvider under the media store authority, so photo() inserts and the
        // app's queries both reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // GPS starts disabled; gps or gpsOn turn it on.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        current = new Host(online);
        return current;
    }

    /** The app's own state as a new process has it (the tests of a class share one JVM). */
    private static void freshProcess() {
        // Each static that the app changes at run time is set back here by hand. A static the app
        // gains and that is left out of this list carries over between tests.
        com.melvavan.util.MemberInfo.memberNo = "";
        com.melvavan.util.MemberInfo.memberID = "";
        com.melvavan.util.MemberInfo.cityName = "";
        com.melvavan.util.MemberInfo.cityFullName = "";
        com.melvavan.util.MemberInfo.cityCode = "1";
        com.melvavan.util.GPSUtil.curLat = 0;
        com.melvavan.util.GPSUtil.curLng = 0;
        com.melvavan.util.GPSUtil.curLocateTime = 0;
        com.melvavan.util.GPSUtil.address = "";
        com.melvavan.util.GPSUtil.cellWifiInfos = "";
        com.melvavan.util.JauntwayTools.jsonCurTimezone = null;
        com.zallario.TransportManager.clearList();
        // Private statics are set through ReflectionHelpers, because this class cannot reach them
        // directly.
        ReflectionHelpers.setStaticField(com.zallario.TransportManager.class, "cancelUploadTravelid", -1);
        ReflectionHelpers.setStaticField(com.melvavan.pic.FileScan.class, "checkTimezones", 1);
        ReflectionHelpers.setStaticField(com.melvavan.plugin.JpegToolPlugin.class, "checkTimezones", 1);
        // Dropping the DatabaseHelper instance makes the next getInstance build a new helper.
        ReflectionHelpers.setStaticField(com.galdeno.DatabaseHelper.class, "mInstance", null);
    }

    /** Lets the app run for the given time: services, the main looper, timers and threads. */
    public void run(long millis) {
        // SystemClock here is Robolectric's clock, which idleFor advances by STEP on each step.
        // The do-while always takes at least one step, and run(3000) takes about 150 steps.
        long end = SystemClock.uptimeMillis() + millis;
        do {
            step();
        } while (SystemClock.uptimeMillis() < end);
    }

    /** Runs until the condition holds or the time is up; tells whether it holds. */
    public boolean runUntil(Callable<Boolean> condition, long millis) throws Exception {
        long end = SystemClock.uptimeMillis() + millis;
        // The condition is checked before the first step, so one that already holds returns true
        // without running anything.
        while (!condition.call()) {
            if (SystemClock.uptimeMillis() >= end) {
                return false;
            }
            step();
        }
        return true;
    }

    private void step() {
        services();
        ShadowLocationManager locations = shadowOf(locationManager());
        // The fix is delivered only once a GPS listener is registered, so a fix set before the app
        // asks for one is not lost.
        if (pendingGps != null && !locations.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).isEmpty()) {
            Location fix = pendingGps;
            pendingGps = null;
            locations.simulateLocation(fix);
        }
        // Idling the main looper by STEP runs posted messages and delayed ones that are now due.
        // The real sleep gives worker threads and Timer tasks, which run on wall time, the chance
        // to progress.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(STEP));
        try {
            Thread.sleep(STEP);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void services() {
        // Robolectric only records startService. Each recorded intent is turned here into a create
        // the first time, then an onStartCommand with a new start id, and is also appended to
        // started.
        for (Intent intent; (intent = shadowOf(context).getNextStartedService()) != null;) {
            started.add(intent);
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = services.get(name);
            try {
                if (controller == null) {
                    // The intent's component class name must name a Service subclass on the test
                    // classpath.
                    controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                    services.put(name, controller);
                }
                controller.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        // Each recorded stopService destroys the matching controller. A stop for a service that
        // was never created is ignored.
        for (Intent intent; (intent = shadowOf(context).getNextStoppedService()) != null;) {
            ServiceController<? extends Service> controller = services.remove(intent.getComponent().getClassName());
            if (controller != null) {
                controller.destroy();
            }
        }
    }

    /** The running instance of a service the app started, or null. */
    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type.getName());
        // The lookup is keyed by exact class name, so asking for a superclass of the running
        // service finds nothing.
        return controller == null ? null : (T) controller.get();
    }

    /** A call of the page, on a worker thread as Cordova made it; the host keeps running meanwhile. */
    public FutureTask<PluginResult> start(final String service, final String action, final String args) {
        FutureTask<PluginResult> call = new FutureTask<PluginResult>(new Callable<PluginResult>() {
            @Override
            public PluginResult call() throws Exception {
                // The callback id is service followed by action. The call goes to pluginManager
                // directly on the worker, so the test thread stays free to step the host.
                return app.pluginManager.exec(service, action, new JSONArray(args), service + action);
            }
        });
        Thread worker = new Thread(call, service + "." + action);
        // Daemon threads let the JVM exit even when a call never returns.
        worker.setDaemon(true);
        worker.start();
        return call;
    }

    /** A call of the page and its result; null when it gives none within the time. */
    public PluginResult call(String service, String action, String args, long millis) throws Exception {
        final FutureTask<PluginResult> call = start(service, action, args);
        // The host keeps stepping while waiting, so a call that depends on services, the looper or
        // a location fix can finish.
        runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return call.isDone();
            }
        }, millis);
        services(); // the services the call started or stopped, in step before the next call
        // A call that threw surfaces from get as an ExecutionException.
        return call.isDone() ? call.get() : null;
    }

    public PluginResult call(String service, String action, String args) throws Exception {
        // Gives the call 30 s of stepping.
        return call(service, action, args, 30000);
    }

    // ---- the phone ----

    /** GPS on, and a fix for the app's next GPS request. */
    public void gps(double lat, double lng) {
        gpsOn();
        // GPS fixes carry 10 m accuracy, while network fixes carry 80 m.
        pendingGps = location(LocationManager.GPS_PROVIDER, lat, lng, 10);
    }

    /** GPS on, with no fix to give. */
    public void gpsOn() {
        shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    /** The network fix the phone reports (the Baidu stand-in reads it), with its address. */
    public void network(double lat, double lng, String address) {
        Location fix = location(LocationManager.NETWORK_PROVIDER, lat, lng, 80);
        // The address travels in the extras bundle that location() attached to the fix.
        fix.getExtras().putString("address", address);
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix);
    }

    /** The serving GSM cell. */
    public void cell(String mcc, String mnc, int lac, int cid, String iso) {
        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE));
        // The operator code is mcc followed by mnc, so "460" and "00" give "46000".
        telephony.setNetworkOperator(mcc + mnc);
        telephony.setNetworkCountryIso(iso);
        telephony.setNetworkType(TelephonyManager.NETWORK_TYPE_EDGE);
        GsmCellLocation location = new GsmCellLocation();
        location.setLacAndCid(lac, cid);
        telephony.setCellLocation(location);
    }

    /** Wi-Fi on and connected to the access point, or off (bssid null). */
    public void wifi(String bssid, int rssi, String ssid) {
        // A null bssid turns Wi-Fi off and leaves the old connection info in place.
        wifi = bssid != null;
        WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        manager.setWifiEnabled(wifi);
        if (wifi) {
            WifiInfo info = ShadowWifiInfo.newInstance();
            shadowOf(info).setBSSID(bssid);
            shadowOf(info).setRssi(rssi);
            shadowOf(info).setSSID(ssid);
            shadowOf(manager).setConnectionInfo(info);
        }
        context.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_WIFI_STATE,
                wifi ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED));
        // Wi-Fi state feeds connectivity, so connectivity is recomputed and broadcast after the
        // Wi-Fi change.
        connectivity();
    }

    /** Connectivity on or off, with its broadcast. */
    public void online(boolean on) {
        online = on;
        connectivity();
    }

    private void connectivity() {
        ShadowConnectivityManager manager = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        NetworkInfo wifiInfo = networkInfo(ConnectivityManager.TYPE_WIFI, "WIFI", online && wifi);
        NetworkInfo mobileInfo = networkInfo(ConnectivityManager.TYPE_MOBILE, "MOBILE", online && !wifi);
        manager.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifiInfo);
        manager.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobileInfo);
        // There is no active network when offline. Otherwise Wi-Fi is active when enabled and
        // mobile when not, so online with Wi-Fi off reports MOBILE connected and WIFI
        // disconnected.
        manager.setActiveNetworkInfo(!online ? null : wifi ? wifiInfo : mobileInfo);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private static NetworkInfo networkInfo(int type, String typeName, boolean connected) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(connected ? NetworkInfo.DetailedState.CONNECTED
                : NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, connected);
        // mTypeName is set by reflection so that getTypeName returns "WIFI" or "MOBILE".
        ReflectionHelpers.setField(info, "mTypeName", typeName);
        return info;
    }

    /** A JPEG taken with the camera: copied into DCIM/Camera and put in the media store. */
    public File photo(File jpeg) throws Exception {
        File target = new File(SD, "DCIM/Camera/" + jpeg.getName());
        // REPLACE_EXISTING lets a test add a file with the same name twice.
        Files.copy(jpeg.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContentValues values = new ContentValues();
        // Only the file path is put in the row; everything else about the image is left to the
        // provider.
        values.put(MediaStore.MediaColumns.DATA, target.getPath());
        context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        return target;
    }

    public void boot() {
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    }

    /** The screen the app started for the request returns RESULT_OK to App.onActivityResult. */
    public void result(int requestCode, File picture) {
        Intent data = new Intent();
        if (picture != null) {
            Bitmap bitmap = BitmapFactory.decodeFile(picture.getPath());
            // The picture is scaled to 300x300 and returned under the "data" extra, as a camera
            // returns a thumbnail.
            data.putExtra("data", Bitmap.createScaledBitmap(bitmap, 300, 300, true));
        }
        // The recorded start of that screen is taken off Robolectric's list, so the next result
        // pairs with the next request; its content is not checked.
        shadowOf(app).getNextStartedActivityForResult();
        // onActivityResult is protected, so it is called through reflection.
        ReflectionHelpers.callInstanceMethod(app, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_OK), ClassParameter.from(Intent.class, data));
    }

    /** The screen the app started for the request is cancelled: RESULT_CANCELED without data. */
    public void cancel(int requestCode) {
        shadowOf(app).getNextStartedActivityForResult();
        ReflectionHelpers.callInstanceMethod(app, "onActivityResult", ClassParameter.from(int.class, requestCode),
                ClassParameter.from(int.class, Activity.RESULT_CANCELED), ClassParameter.from(Intent.class, null));
    }

    /** The process ends: the services stop with their timers and threads, the database closes. */
    public void finish() {
        for (ServiceController<? extends Service> controller : services.values()) {
            // Walks the service's class and each superclass up to Service. Every Timer field is
            // cancelled and every Thread field is cleared before destroy, so no timer fires into
            // the next test.
            for (Class<?> type = controller.get().getClass(); type != Service.class; type = type.getSuperclass()) {
                for (Field field : type.getDeclaredFields()) {
                    try {
                        field.setAccessible(true);
                        if (field.get(controller.get()) instanceof Timer) {
                            ((Timer) field.get(controller.get())).cancel();
                        } else if (Thread.class.isAssignableFrom(field.getType())) {
                            field.set(controller.get(), null);
                        }
                    } catch (Exception e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
            controller.destroy();
        }
        services.clear();
        current = null;
        // Closes the shared helper's database; freshProcess drops the helper itself on the next
        // launch.
        com.galdeno.DatabaseHelper.getInstance(context).close();
    }

    private static void delete(File file) {
        // Children are deleted before their folder, because File.delete removes only empty
        // folders. listFiles is null for a plain file or a missing path.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static Location location(String provider, double lat, double lng, float accuracy) {
        Location fix = new Location(provider);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        fix.setAccuracy(accuracy);
        // The fix is stamped with the current wall time and the current elapsed time.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        // A fresh Bundle is attached, so network() can add the address to it.
        fix.setExtras(new android.os.Bundle());
        return fix;
    }
}
