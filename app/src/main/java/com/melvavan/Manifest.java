/*
 * Exposes the app's custom permission name as a string constant.
 */
package com.melvavan;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE="com.melvavan.permission.JPUSH_MESSAGE";
    }
}
