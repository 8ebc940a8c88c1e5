/*
 * Holds the app's cloud-to-device message permission name as a constant.
 */
package com.payment.app;

public final class Manifest {
    /**  Permissions */
    public static final class permission {
        public static final String C2D_MESSAGE="com.payment.app.permission.C2D_MESSAGE";
    }
}
