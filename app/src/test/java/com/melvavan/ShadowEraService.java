/*
 * Robolectric shadow of Service whose startForeground reaches ShadowService only for a non-zero
 * id. An id of 0 is ignored entirely, so no notification is read and the service stays in the
 * background.
 */
package com.melvavan;

import android.app.Notification;
import android.app.Service;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowService;

/**
 * The host's Service of the app's era (target SDK 17): startForeground with id 0 leaves the service
 * in the background and takes no notification, as Android of that time did; Robolectric's own
 * shadow reads the missing notification.
 */
@Implements(Service.class)
public class ShadowEraService extends ShadowService {
    @Implementation
    @Override
    protected void startForeground(int id, Notification notification) throws Exception {
        if (id != 0) {
            super.startForeground(id, notification);
        }
    }
}
