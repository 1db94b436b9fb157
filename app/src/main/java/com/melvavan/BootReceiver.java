/*
 * Starts LocalPicService for any broadcast received, reusing the incoming intent retargeted to
 * that service.
 */
package com.melvavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.melvavan.pic.LocalPicService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        intent.setClass(context, LocalPicService.class);
        context.startService(intent);
    }
}
