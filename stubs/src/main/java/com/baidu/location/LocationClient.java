// Stand-in for the Baidu location SDK (a location service and device, not rebuilt): start() answers
// on the main looper with the device's network fix, Android's last known NETWORK_PROVIDER location
// and its "address" extra, or null when there is none, a moment after start() as the service
// answered; with a scan span it asks again every span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
    private LocationClientOption option = new LocationClientOption();
    private boolean started;

    private final Runnable scan = new Runnable() {
        @Override
        public void run() {
            if (!started) {
                return;
            }
            if (option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
            BDLocation fix = networkFix();
            for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
                listener.onReceiveLocation(fix);
            }
        }
    };

    public LocationClient(Context context) {
        this.context = context;
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    public void start() {
        started = true;
        handler.postDelayed(scan, 300);
    }

    public void stop() {
        started = false;
        handler.removeCallbacks(scan);
    }

    /** The offline fix comes from the same device data; the next scan reports it. */
    public void requestOfflineLocation() {
    }

    private BDLocation networkFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return null;
        }
        String address = location.getExtras() == null ? null : location.getExtras().getString("address");
        return new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                address, BDLocation.TypeNetWorkLocation);
    }
}
