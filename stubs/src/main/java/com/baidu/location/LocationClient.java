// Stand-in for the Baidu location SDK (a location service and device, not rebuilt): start() answers
// on the main looper with the device's network fix, Android's last known NETWORK_PROVIDER location
// and its "address" extra, or null when there is none, a moment after start() as the service
// answered; with a scan span it asks again every span until stop(). requestOfflineLocation()
// answers a moment later from the same data, and when there is no fix, with a failed one (latitude
// and longitude Double.MIN_VALUE, no address, TypeOffLineLocationFail).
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
            // Any span above 0 repeats here, while Baidu's client locates only once when the span
            // is under 1000 ms.
            if (option.scanSpan > 0) {
                handler.postDelayed(this, option.scanSpan);
            }
            answer(networkFix());
        }
    };

    private final Runnable offline = new Runnable() {
        @Override
        public void run() {
            if (started) {
                BDLocation fix = networkFix();
                answer(fix != null ? fix : new BDLocation(Double.MIN_VALUE, Double.MIN_VALUE, 0, null,
                        BDLocation.TypeOffLineLocationFail));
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
        handler.removeCallbacks(offline);
    }

    public void requestOfflineLocation() {
        handler.removeCallbacks(offline);
        handler.postDelayed(offline, 300);
    }

    private void answer(BDLocation fix) {
        for (BDLocationListener listener : new ArrayList<BDLocationListener>(listeners)) {
            listener.onReceiveLocation(fix);
        }
    }

    private BDLocation networkFix() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Only the network provider's last fix is read, whatever the options, while Baidu's client
        // can also answer with GPS fixes.
        Location location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        if (location == null) {
            return null;
        }
        String address = location.getExtras() == null ? null : location.getExtras().getString("address");
        return new BDLocation(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                address, BDLocation.TypeNetWorkLocation);
    }
}
