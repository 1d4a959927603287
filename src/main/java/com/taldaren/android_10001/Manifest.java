/*
 * Declares the permission name as a string constant under this application package.
 */
package com.taldaren.android_10001;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.taldaren.android_10001.permission.C2D_MESSAGE";
    }
}
